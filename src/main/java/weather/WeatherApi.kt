package weather

/** What the weather service accepts. */
object WeatherApi {
    /**
     * The language codes the service can describe conditions in: a bare language, or
     * language_country for the variants it tells apart.
     */
    fun supportedLanguages(): List<String> = listOf(
        "af", "al", "ar", "az", "bg", "ca", "cz", "da", "de", "el", "en", "eu", "fa", "fi", "fr",
        "gl", "he", "hi", "hr", "hu", "id", "it", "ja", "kr", "la", "lt", "mk", "no", "nl", "pl",
        "pt", "pt_br", "ro", "ru", "sv", "se", "sk", "sl", "sp", "es", "sr", "th", "tr", "ua", "uk",
        "vi", "zh_cn", "zh_tw", "zu"
    )
}

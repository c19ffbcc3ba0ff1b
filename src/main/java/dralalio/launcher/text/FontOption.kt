package dralalio.launcher.text

/**
 * One row of the font picker: a font type ([StandardFontOption]) or an earlier imported font file
 * ([FontHistoryOption]).
 */
sealed class FontOption

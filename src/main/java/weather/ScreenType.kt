/*
 * Names each kind of screen laid over the home list, one constant per kind.
 */
package weather

/** The kind of a screen shown over the home list; the search bar routes its query by it. */
enum class ScreenType {
    SEARCH,
    SHORTCUT_PREVIEW,
    WIDGET_PREVIEW,
    WIDGET_PREVIEW_SECONDARY,
    CUSTOM_ICON
}

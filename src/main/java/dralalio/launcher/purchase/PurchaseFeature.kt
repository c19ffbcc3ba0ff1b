/*
 * Lists the places from which the purchase screen or a promotion can be opened.
 */
package dralalio.launcher.purchase

/** Where the user came from when the purchase screen or a promo was opened. */
enum class PurchaseFeature {
    UNKNOWN,
    DETAILS,
    SETTINGS,
    BOTTOM_HSI,
    FEATURE_PREVIEW
}

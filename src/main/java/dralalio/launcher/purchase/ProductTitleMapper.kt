/*
 * Maps a purchase record to its display title, which is its SKU.
 */
package dralalio.launcher.purchase

internal object ProductTitleMapper : (PurchaseRecord) -> CharSequence {
    override fun invoke(value: PurchaseRecord) = value.sku
}

/*
 * Builds the current promotion from remote config values. Any SKU value that is not set falls back
 * to the purchase model's default SKUs.
 */
package dralalio.launcher.purchase

import dralalio.launcher.core.AppComponent
import weather.Badge

/**
 * The current pro promotion, as remote config describes it: a banner text and, optionally, the
 * SKUs on offer during the promotion. Without a text there is no promotion.
 */
class PromoBannerProvider(private val appComponent: AppComponent, private val model: PurchaseModel) {

    /**
     * Read from remote config on each access, so a fetch that brings a new promotion shows at
     * once. Promotion SKUs that are not set fall back to the default SKUs.
     */
    val banner: PromoBanner?
        get() {
            val config = appComponent.remoteConfig
            // A missing or blank text returns null here, before any SKU is read.
            val text = config.getString("promo_banner_text")?.takeIf { it.isNotBlank() } ?: return null
            val defaults = model.getDefaultSkus()
            // Each period takes its promotion SKU if set, else the default; with only
            // promo_sku_sub set, monthly and lifetime stay at their defaults.
            val skus = PromoItem<String?>(
                config.getString("promo_sku_sub_monthly") ?: defaults.monthly,
                config.getString("promo_sku_sub") ?: defaults.yearly,
                config.getString("promo_sku_iap") ?: defaults.lifetime
            )
            // The promoted SKU is promo_sku, else the yearly promotion SKU, which already falls
            // back to the default yearly SKU.
            val promoted = config.getString("promo_sku") ?: skus.yearly ?: defaults.yearly
            // An unset promo_banner_promoted counts as true.
            return PromoBanner(
                appComponent.context,
                Badge(promoted),
                skus,
                text = text,
                isPromoted = config.getBoolean("promo_banner_promoted") ?: true
            )
        }
}

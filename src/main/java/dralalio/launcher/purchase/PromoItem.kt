package dralalio.launcher.purchase

/**
 * The three pro products on offer, one per billing period: usually their SKUs.
 */
class PromoItem<T>(val monthly: T, val yearly: T, val lifetime: T)

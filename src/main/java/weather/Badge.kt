package weather

/**
 * The mark a promotion puts on one product: the SKU it promotes.
 */
class Badge(val sku: String)

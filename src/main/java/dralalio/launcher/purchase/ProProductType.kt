/*
 * Names the two kinds of pro product a SKU can sell.
 */
package dralalio.launcher.purchase

/**
 * The kind of pro product a SKU sells: a one-time in-app purchase or a subscription.
 */
enum class ProProductType {
    PRO_IAP,
    PRO_SUB
}

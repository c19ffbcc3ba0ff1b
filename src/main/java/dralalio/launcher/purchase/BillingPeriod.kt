/*
 * Names the three billing periods a pro product can be sold with.
 */
package dralalio.launcher.purchase

/**
 * How often a pro product is billed, read from the last part of its SKU.
 */
enum class BillingPeriod {
    MONTHLY,
    YEARLY,
    LIFETIME
}

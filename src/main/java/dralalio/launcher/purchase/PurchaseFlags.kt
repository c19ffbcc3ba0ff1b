/*
 * Carries the purchase state handed to purchase listeners. Pro counts as unlocked when either the
 * one-time purchase or the subscription is active.
 */
package dralalio.launcher.purchase

/**
 * The purchase state as the verified purchase records give it: which pro products are active and
 * how the subscription stands.
 */
data class PurchaseFlags(
    val hasProIap: Boolean,
    val hasProSub: Boolean,
    val autoRenewing: Boolean,
    val hasExpired: Boolean,
    val noSubscription: Boolean
) {
    /** Pro is unlocked, by the one-time purchase or by an active subscription. */
    val isPro: Boolean get() = hasProIap || hasProSub

    /**
     * Gives the same answer as isPro.
     */
    fun isPurchased(): Boolean = isPro
}

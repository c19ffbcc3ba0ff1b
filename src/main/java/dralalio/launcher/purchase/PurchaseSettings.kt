package dralalio.launcher.purchase

/**
 * What the unlocked purchase screen offers for the purchase that unlocked pro.
 *
 * @property isSubscription pro comes from a monthly or yearly subscription, which can be managed
 * @property canChangePeriod the subscription may be switched between monthly and yearly now
 */
class PurchaseSettings(val isSubscription: Boolean, val canChangePeriod: Boolean)

/*
 * Holds one stored purchase and turns its flags bitmask into named tests, which isValid combines
 * into whether the row still counts as bought. As a PurchaseRecord it also provides describe and
 * isRecent, which toString and isNewPurchase rely on.
 */
package dralalio.launcher.purchase

/**
 * One row of the `Purchase` table: a purchase as billing reported it, the licence JWT the server
 * issued for it, and local state bits in [flags].
 *
 * Flag bits: 0x1 purchased, 0x2 acknowledged, 0x4 restored from the purchase history, 0x8 removed
 * (billing no longer reports it), 0x10 revoked (the server gave no JWT), 0x20 rejected by
 * verification, 0x40 auto-renewing, 0x80 ignored, 0x100 in a free trial, 0x200 pro unlocked.
 */
data class PurchaseEntity(
    override val purchaseToken: String,
    override val sku: String,
    override val purchaseTimeMillis: Long,
    override val orderId: String,
    val jwt: String?,
    val flags: Int
) : PurchaseRecord {

    /**
     * Another name for purchaseTimeMillis.
     */
    val purchaseTime: Long get() = purchaseTimeMillis

    /**
     * Each test masks a single bit: flags 0x3 make isPurchased and isAcknowledged true and every
     * other test false.
     */
    val isPurchased: Boolean get() = (flags and 0x1) != 0
    val isAcknowledged: Boolean get() = (flags and 0x2) != 0
    val isRestored: Boolean get() = (flags and 0x4) != 0
    val isRemoved: Boolean get() = (flags and 0x8) != 0
    val isRevoked: Boolean get() = (flags and 0x10) != 0
    val isRejected: Boolean get() = (flags and 0x20) != 0
    val isIgnored: Boolean get() = (flags and 0x80) != 0

    /**
     * Still counts as bought: purchased and neither removed, revoked nor ignored. Whether it also
     * unlocks pro is decided by [PurchaseEvaluator], which checks the licence JWT.
     */
    val isValid: Boolean get() = isPurchased && !isRemoved && !isRevoked && !isIgnored

    /** Made within the last hour, so the first verification of it counts as a new purchase. */
    val isNewPurchase: Boolean get() = isRecent()

    /** Orders paid through Google Play have an id starting with "GPA."; test orders do not. */
    val isTestPurchase: Boolean get() = !orderId.startsWith("GPA.")

    /**
     * The JWT itself is left out; only whether one is stored is shown. Flags print in hex, so
     * purchased, acknowledged and pro unlocked show as 0x203.
     */
    override fun toString(): String =
        "${describe()}\nsku: $sku\nflags: 0x${Integer.toHexString(flags)}\njwt: ${if (jwt != null) "yes" else "no"}"
}

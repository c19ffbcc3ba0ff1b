/*
 * Inserts the given purchase entities, then rewrites the flags of each stored entity, matched by
 * purchase token.
 */
package dralalio.launcher.purchase

internal class RestorePurchasesBlockContinuation(
    private val manager: PurchaseVerificationManager,
    private val purchases: List<PurchaseEntity>,
    private val storedPurchases: List<PurchaseEntity>,
) {
    suspend operator fun invoke() {
        manager.purchaseDao.insertAll(purchases)
        storedPurchases.forEach { purchase ->
            // Clear bit 0x10 and set bits 0x1, 0x2, 0x8 and 0x4
            val newFlags = purchase.flags and 0x10.inv() or
                1 or
                2 or
                8 or
                4
            manager.purchaseDao.updateFlags(purchase.purchaseToken, newFlags)
        }
    }
}

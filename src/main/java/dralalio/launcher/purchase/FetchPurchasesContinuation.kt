/*
 * Suspends to load all stored purchases through the manager's purchase DAO.
 */
package dralalio.launcher.purchase

internal class FetchPurchasesContinuation(
    private val manager: PurchaseVerificationManager,
) {
    suspend operator fun invoke() = manager.purchaseDao.getAll()
}

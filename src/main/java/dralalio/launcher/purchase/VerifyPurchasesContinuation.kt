package dralalio.launcher.purchase

internal class VerifyPurchasesContinuation(
    private val manager: PurchaseVerificationManager,
    private val purchases: List<PurchaseEntity>,
) {
    /**
     * The returned Boolean decides whether verification is started afterwards.
     */
    suspend operator fun invoke() = manager.verifyPurchases(purchases)
}

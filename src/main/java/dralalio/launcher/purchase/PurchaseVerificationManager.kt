/*
 * Keeps a local purchase table in step with what the billing client reports, and has each purchase
 * confirmed by a server that issues licence JWTs. refreshPurchases reads billing's current
 * purchases and syncDatabase merges them into the DAO. When that reports a change,
 * startPurchaseVerification retries refreshJwtAndAcknowledgePurchases, which fetches new JWTs
 * through updateJwt and acknowledges purchases with billing. Independently, the DAO observer set
 * up in init re-evaluates the records after every table change and publishes PurchaseFlags to
 * purchaseModel. The fields verificationInProgress, verified and lastError are shared between
 * these paths, and notifyStateChanged turns them into showWarning.
 */
package dralalio.launcher.purchase

import android.content.Context
import dralalio.launcher.core.AppComponent
import dralalio.launcher.core.DatabaseSnapshot
import dralalio.launcher.purchase.ProProductType as ProductType
import dralalio.launcher.purchase.PurchaseEntity as AccountPurchaseRecord
import dralalio.launcher.util.BRException
import dralalio.launcher.util.HttpException
import dralalio.launcher.util.PVException
import dralalio.launcher.util.SwitchCaseException
import dralalio.launcher.util.AppLauncher
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryRecord
import com.android.billingclient.api.PurchaseHistoryResponseListener
import com.auth0.android.jwt.JWT
import common.DebugSettings
import weather.ErrorLog
import weather.reportException
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import java.lang.ref.WeakReference
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Coroutines are started through appEnv.launch, and blocking DAO work is moved to Dispatchers.IO
 * with withContext.
 */
class PurchaseVerificationManager(
    private val appEnv: AppComponent,
    val purchaseModel: PurchaseModel,
    private val billingClient: BillingClient
) {
    internal val purchaseDao: PurchaseDao = appEnv.database.purchaseDao

    private val context: Context = appEnv.context

    /**
     * Last list read from billing; refreshPurchases compares new reads against it to skip syncs
     * when nothing changed.
     */
    private var purchases = emptyList<Purchase>()

    init {
        // The observer is registered with observeForever and is never removed here, so it reacts
        // to every table change for the life of this object, including the writes this class makes
        // itself.
        purchaseDao.observeAll().observeForever { records ->
            appEnv.launch {
                val evaluation = withContext(Dispatchers.Default) {
                    PurchaseEvaluator.evaluate(purchaseModel, appEnv, records)
                }
                // Expired records have their JWT cleared by sku. A forced refresh then resyncs
                // with billing, so verification can start again for them.
                if (evaluation.expired.isNotEmpty()) {
                    withContext(Dispatchers.IO) {
                        for (record in evaluation.expired) {
                            purchaseDao.setJwtForSku(record.sku, null)
                        }
                    }
                    refreshPurchases(true)
                }
                // The status is published even when nothing expired, so every table change is
                // reflected in purchaseModel.
                purchaseModel.setPurchaseStatus(buildStatus(evaluation))
                notifyStateChanged()
            }
        }
    }

    /**
     * Set while the retry loop in startPurchaseVerification runs; verified is set once the loop
     * has given up, or after four failures, which makes a warning possible.
     */
    var verificationInProgress = false
    var verified = false
    var authorizationFailed = false

    /**
     * Computed only by notifyStateChanged.
     */
    var showWarning = false
        private set

    /**
     * Held so that a new verification run cancels the previous one instead of running alongside
     * it.
     */
    private var verificationJob: Job? = null

    /**
     * Last verification failure. notifyStateChanged discards it whenever no warning is shown.
     */
    var lastError: PVException? = null

    /**
     * Returns an empty list while billing isn't ready. Otherwise it concatenates in-app purchases
     * and subscriptions, treating a null list as empty.
     */
    fun getPurchases(): List<Purchase> {
        if (!billingClient.isReady)
            return emptyList()
        val inapp = billingClient.queryPurchases(BillingClient.SkuType.INAPP).purchasesList
            ?: emptyList()
        val subs = billingClient.queryPurchases(BillingClient.SkuType.SUBS).purchasesList
            ?: emptyList()
        return inapp + subs
    }

    fun refreshPurchases(force: Boolean = false) {
        AppLauncher.checkMainThread()
        val pending = getPurchases()
        // List equality decides whether anything changed. force skips that check, for callers that
        // know the table or billing state moved.
        if (pending != purchases || force) {
            purchases = pending
            notifyPurchases(pending)
        }
    }

    /**
     * The sync runs on IO because syncDatabase uses blocking DAO calls; verification starts only
     * if the sync reported a change.
     */
    private fun notifyPurchases(purchases: List<Purchase>) {
        AppLauncher.checkMainThread()
        appEnv.launch {
            val changed = withContext(Dispatchers.IO) {
                syncDatabase(purchases)
            }
            if (changed)
                startPurchaseVerification()
        }
    }

    /**
     * Works from a snapshot instead of the DAO, and passes true as an extra argument to the
     * evaluator.
     */
    fun initialStatus(state: DatabaseSnapshot): PurchaseFlags {
        val evaluation = PurchaseEvaluator.evaluate(purchaseModel, appEnv, state.purchases, true)
        return buildStatus(evaluation)
    }

    /**
     * Retries up to six times. Delays after failures start at 1000 ms and double up to 16000 ms:
     * 1000, 2000, 4000, 8000, 16000. A rejection raises the delay to at least 6000 ms, and a
     * second rejection ends the loop.
     */
    fun startPurchaseVerification() {
        var retryDelay = 1000L
        var rejectedCount = 0
        var failureCount = 0
        verificationInProgress = true
        verified = false
        notifyStateChanged()
        verificationJob?.cancel()
        verificationJob = appEnv.launch {
            var happy = false
            // Success breaks out before the delay. A failure on the last pass still waits before
            // the loop ends.
            for (i in 0 until 6) {
                try {
                    withContext(Dispatchers.IO) {
                        refreshJwtAndAcknowledgePurchases()
                    }
                    happy = true
                    break
                } catch (pv: PVException) {
                    failureCount++
                    if (pv.isRejected) {
                        if (retryDelay < 6000L)
                            retryDelay = 6000L
                        // Give up after the second rejection.
                        if (++rejectedCount >= 2)
                            break
                    }
                    lastError = pv
                    // After four failures, verified is set early so notifyStateChanged can show
                    // the warning while retries continue.
                    if (failureCount >= 4) {
                        verified = true
                        notifyStateChanged()
                    }
                    // An unauthorized error raises authorizationFailed and verified around signOut
                    // and notifies observers, then resets both and notifies again. The loop goes
                    // on with cleared JWTs.
                    if (pv.isUnauthorized) {
                        authorizationFailed = true
                        verified = true
                        notifyStateChanged()
                        signOut()
                        authorizationFailed = false
                        verified = false
                        notifyStateChanged()
                    } else {
                        pv.reportException()
                    }
                }
                delay(retryDelay)
                // Example: after a rejection at 1000 ms the delay becomes 6000 ms, and the next
                // one is 12000 ms.
                retryDelay = (retryDelay * 2.0).toLong().coerceAtMost(16000L)
            }
            verificationInProgress = false
            if (happy)
                lastError = null
            else
                verified = true
            notifyStateChanged()
        }
    }

    /**
     * Forgets the licence JWTs after the server refused a login, so every purchase logs in afresh
     * on the next attempt and none counts until then.
     */
    private suspend fun signOut() = withContext(Dispatchers.IO) {
        // Clears by purchase token, unlike the expiry path in init, which clears by sku.
        for (record in purchaseDao.getAll()) {
            if (record.jwt != null) {
                purchaseDao.setJwt(record.purchaseToken, null)
            }
        }
    }

    /**
     * The preference flag is stored only when restorePurchasesSuspend returns true. A run that
     * finds nothing to restore is therefore repeated on the next call. Only BRException is caught
     * here.
     */
    fun restorePurchasesIfNeeded() {
        val pref = appEnv.preferences
        if (pref.getBoolean(RESTORED, false))
            return

        appEnv.launch {
            try {
                val rc = restorePurchasesSuspend()
                if (rc) {
                    val editor = appEnv.preferences.edit()
                    editor.putBoolean(RESTORED, true)
                    editor.apply()
                }
            } catch (e: BRException) {
                e.printStackTrace()
            }
        }
    }

    suspend fun restorePurchasesSuspend(): Boolean {
        val history = getPurchaseHistory()
        val records = withContext(Dispatchers.IO) {
            purchaseDao.getAll()
        }
        // A history entry counts as missing when no stored record has its sku; the comparison is
        // by sku, not by token.
        val missing = history
            .filter { entry -> records.none { it.sku == entry.sku } }
            .map { toRecord(it) }
        // Records flagged as removed get bit 0x08 cleared, so they take part in syncing and
        // verification again.
        val removed = records.filter { it.isRemoved }
        if (missing.isEmpty() && removed.isEmpty())
            return false
        withContext(Dispatchers.IO) {
            purchaseDao.insertAll(missing)
            for (record in removed) {
                purchaseDao.updateFlags(record.purchaseToken, record.flags and 8.inv())
            }
        }
        // Forced, because the table changed even if billing's list did not.
        refreshPurchases(true)
        return true
    }

    internal suspend fun getPurchaseHistory(): List<PurchaseHistoryRecord> {
        val inapp = queryPurchaseHistory(BillingClient.SkuType.INAPP)
        return inapp + queryPurchaseHistory(BillingClient.SkuType.SUBS)
    }

    /**
     * Bridges the callback API to a suspending call; the listener resumes the continuation once.
     */
    internal suspend fun queryPurchaseHistory(@BillingClient.SkuType type: String): List<PurchaseHistoryRecord> {
        return suspendCancellableCoroutine { cont ->
            billingClient.queryPurchaseHistoryAsync(
                type, AcknowledgeResponseListener(
                    cont
                )
            )
        }
    }

    /**
     * The continuation is held weakly, so if it has been collected the response is silently
     * dropped.
     */
    inner class AcknowledgeResponseListener(cont: CancellableContinuation<List<PurchaseHistoryRecord>>) :
        PurchaseHistoryResponseListener {
        private var completed = false
        private val continuation = WeakReference(cont)

        override fun onPurchaseHistoryResponse(
            billingResult: BillingResult,
            purchaseHistoryRecordList: MutableList<PurchaseHistoryRecord>?
        ) {
            // Later callbacks are ignored after the first, so the continuation is never resumed
            // twice.
            if (completed) return
            else {
                completed = true
            }
            when (billingResult.responseCode) {
                // A disconnect asks purchaseModel to reconnect but still fails this query with
                // BRException below.
                BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> purchaseModel.reconnect()
                BillingClient.BillingResponseCode.OK -> {
                    continuation.get()?.resume(purchaseHistoryRecordList ?: emptyList())
                    return
                }
                // These codes are not reported, but they still fail the query.
                BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE,
                BillingClient.BillingResponseCode.ERROR -> {
                }
                else -> BRException(billingResult).reportException()
            }
            continuation.get()?.resumeWithException(BRException(billingResult))
        }
    }

    companion object {
        /**
         * Preference key marking that a restore has already added or revived records.
         */
        private const val RESTORED = "dralalio.launcher.key.BPixDkGG9H"
    }

    /**
     * Must run off the main thread, since it reads the DAO directly and makes network calls
     * through updateJwt. It switches to Main only for acknowledgement.
     */
    internal suspend fun refreshJwtAndAcknowledgePurchases() {
        AppLauncher.checkBgThread()
        val records = purchaseDao.getAll()
        // Debug switch that fails every run with code 7 while any record exists.
        if (DebugSettings.simulateVerificationError && records.isNotEmpty()) {
            throw PVException(7, records.first(), RuntimeException("This is a test."))
        }
        val valid = records.filter { it.isPurchased && !it.isRemoved && !it.isRevoked }
        // Purchases without a JWT aren't acknowledged yet: they first get one in the loop below.
        // Restored records have no cached billing purchase to acknowledge.
        val toAcknowledge = valid.filter { !it.isAcknowledged && it.jwt != null && !it.isRestored }
        // The pass acknowledges first, then refreshes JWTs; both lists come from the same read of
        // the table.
        val toRefreshJwt = valid.filter { needsJwtRefresh(it) }
        if (toAcknowledge.isNotEmpty()) {
            withContext(Dispatchers.Main) {
                for (rm in toAcknowledge) {
                    acknowledgePurchase(rm)
                }
            }
        }
        if (toRefreshJwt.isEmpty())
            return
        val clientInfo = ClientInfo.create(context, appEnv.preferences)
        for (rm in toRefreshJwt) {
            val updated = updateJwt(rm, rm.jwt, clientInfo)
            // Acknowledges a purchase right after it first gets a valid JWT. rm is the record read
            // at the start, so acknowledgePurchase rechecks billing's live state.
            if (!rm.isAcknowledged && updated) {
                withContext(Dispatchers.Main) {
                    acknowledgePurchase(rm)
                }
            }
        }
    }

    /**
     * Looks up billing's current purchase by sku and acknowledges it only if billing reports it
     * purchased and not yet acknowledged. Restored records fail with code 6 and a sku billing
     * doesn't report fails with code 8.
     */
    internal suspend fun acknowledgePurchase(rm: AccountPurchaseRecord) {
        AppLauncher.checkMainThread()
        check(!rm.isRemoved)
        if (rm.isRestored)
            throw PVException(6, rm, RuntimeException("not cached"))
        val purchase = getPurchases().firstOrNull { it.sku == rm.sku }
            ?: throw PVException(8, rm, null)
        if (!purchase.isAcknowledged && purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            tryAcknowledgePurchase(purchase)
        }
    }

    /**
     * Resumes only after billing answers. On success it forces a resync so the stored acknowledged
     * bit follows billing; any other code fails with BRException.
     */
    internal suspend fun tryAcknowledgePurchase(purchase: Purchase) {
        check(!purchase.isAcknowledged && purchase.purchaseState == Purchase.PurchaseState.PURCHASED)
        suspendCancellableCoroutine<Unit> { cont ->
            val params = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.purchaseToken)
                .build()
            billingClient.acknowledgePurchase(params) { billingResult ->
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    refreshPurchases(true)
                    cont.resume(Unit)
                } else {
                    cont.resumeWithException(BRException(billingResult))
                }
            }
        }
    }

    /**
     * Must run on the main thread. The warning needs a pro status (or the debug switch), a
     * finished or failing verification, and a recorded error. Example: the first failure sets
     * lastError without notifying, so it survives until the next call here.
     */
    fun notifyStateChanged() {
        AppLauncher.checkMainThread()
        showWarning = (DebugSettings.simulateVerificationError || purchaseModel.getPurchaseStatus().isPro) &&
                verified && lastError != null
        if (!showWarning)
            lastError = null
        purchaseModel.updateWarningState()
    }

    /**
     * Pro flags come from active records only, and each can be switched off by debug settings.
     * noSubscription looks at all records, so an expired subscription still counts as having had
     * one.
     */
    private fun buildStatus(evaluation: PurchaseEvaluator.Evaluation): PurchaseFlags {
        val types = evaluation.active.map { purchaseModel.getProductType(it.sku) }
        val hasProIap = types.contains(ProductType.PRO_IAP) && !DebugSettings.disableProIap
        val hasProSub = types.contains(ProductType.PRO_SUB) && !DebugSettings.disableProSub
        // Bit 0x40 is the auto-renewing bit written by flagsOf.
        val autoRenewing = evaluation.active.any { (it.flags and 0x40) == 0x40 }
        val hasExpired = evaluation.expired.isNotEmpty()
        val noSubscription = evaluation.all.none { purchaseModel.getProductType(it.sku) == ProductType.PRO_SUB } ||
                DebugSettings.forceNoSubscription
        return PurchaseFlags(hasProIap, hasProSub, autoRenewing, hasExpired, noSubscription)
    }

    private fun matches(purchase: Purchase, rm: AccountPurchaseRecord): Boolean =
        purchase.purchaseToken == rm.purchaseToken

    /**
     * Bit 1 marks PURCHASED, 2 acknowledged and 0x40 auto-renewing; other purchase states give 0
     * for bit 1.
     */
    private fun flagsOf(purchase: Purchase): Int {
        var flags = if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) 1 else 0
        if (purchase.isAcknowledged)
            flags = flags or 2
        return if (purchase.isAutoRenewing) flags or 0x40 else flags
    }

    /**
     * History entries carry no order id, so it is stored as an empty string. The JWT starts null
     * and flags 15 sets bits 1, 2, 4 and 8.
     */
    private fun toRecord(record: PurchaseHistoryRecord): AccountPurchaseRecord =
        AccountPurchaseRecord(record.purchaseToken, record.sku, record.purchaseTime, "", null, 15)

    /**
     * Matches billing purchases to stored records by purchase token. It inserts new purchases,
     * flags vanished ones, and updates changed fields. Returns true when verification should run.
     */
    internal fun syncDatabase(purchases: List<Purchase>): Boolean {
        val records = purchaseDao.getAll()
        val matched = purchases.mapNotNull { purchase ->
            records.firstOrNull { matches(purchase, it) }?.let { Pair(purchase, it) }
        }
        val added = purchases.filter { purchase -> records.none { matches(purchase, it) } }
        // Stored records billing no longer lists; restored records are expected here, since they
        // came from history.
        val missing = records.filter { rm -> purchases.none { matches(it, rm) } }

        var changed: Boolean
        if (added.isNotEmpty()) {
            val newRecords = added.map { purchase ->
                AccountPurchaseRecord(
                    purchase.purchaseToken, purchase.sku, purchase.purchaseTime,
                    purchase.orderId, null, flagsOf(purchase)
                )
            }
            try {
                purchaseDao.insertAll(newRecords)
            } catch (e: Exception) {
                ErrorLog.log(e)
            }
            // A failed insert is logged, yet still counts as a change.
            changed = true
        } else {
            changed = false
        }

        for (rm in missing) {
            // A restored record counts as a change only while it is purchased, not removed and not
            // revoked, so it keeps being verified.
            if (rm.isRestored) {
                if (!rm.isPurchased || rm.isRemoved || rm.isRevoked)
                    continue
            } else {
                // No longer reported by billing: mark as removed.
                try {
                    purchaseDao.updateFlags(rm.purchaseToken, rm.flags or 8)
                } catch (e: Exception) {
                    ErrorLog.log(e)
                }
            }
            changed = true
        }

        for ((purchase, rm) in matched) {
            if (purchase.sku != rm.sku) {
                IllegalStateException("sku changed from: " + purchase.sku + " to " + rm.sku).reportException()
                try {
                    purchaseDao.updateSku(purchase.purchaseToken, purchase.sku)
                } catch (e: Exception) {
                    ErrorLog.log(e)
                }
                changed = true
            }
            if (purchase.orderId != rm.orderId) {
                try {
                    purchaseDao.updateOrderId(purchase.purchaseToken, purchase.orderId)
                } catch (e: Exception) {
                }
            }
            if (purchase.purchaseTime != rm.purchaseTimeMillis) {
                try {
                    purchaseDao.updatePurchaseTime(purchase.purchaseToken, purchase.purchaseTime)
                } catch (e: Exception) {
                    ErrorLog.log(e)
                }
            }
            val oldFlags = rm.flags
            // Bits 0x04 and 0x80 are kept, the rest comes from the billing state.
            val newFlags = (oldFlags and 0x84) or flagsOf(purchase)
            if (newFlags != oldFlags) {
                var updated = false
                try {
                    purchaseDao.updateFlags(purchase.purchaseToken, newFlags)
                    updated = true
                } catch (e: Exception) {
                }
                // Auto-renewal switching off is logged as a cancellation, only when the flags
                // write succeeded.
                if (updated && (newFlags and 0x40) != 0x40 && (oldFlags and 0x40) == 0x40) {
                    if ((newFlags and 0x100) == 0x100)
                        appEnv.analytics.logEvent("pro_sub_cancelled_free_trial")
                    appEnv.analytics.logEvent("pro_sub_cancelled")
                }
                changed = true
            }
            // A purchased record without bit 0x10 that needs a fresh JWT triggers verification
            // even if nothing else changed.
            if ((newFlags and 1) == 1 && (newFlags and 0x10) != 0x10 && needsJwtRefresh(rm))
                changed = true
            when (purchase.purchaseState) {
                Purchase.PurchaseState.PURCHASED -> if (!purchase.isAcknowledged) changed = true
                // A pending purchase loses its JWT, so it stops counting until it completes.
                Purchase.PurchaseState.PENDING -> if (rm.jwt != null) {
                    try {
                        purchaseDao.setJwt(purchase.purchaseToken, null)
                        changed = true
                    } catch (e: Exception) {
                        ErrorLog.log(e)
                    }
                }
                else -> SwitchCaseException(purchase.purchaseState).reportException()
            }
        }
        // Debug switch that always triggers verification.
        if (DebugSettings.simulateVerificationError)
            return true
        return changed
    }

    /**
     * Revoked, removed or unpurchased records never refresh. A missing, unparsable or incomplete
     * token always does. Outside its validity window a token refreshes even for a rejected record.
     * Inside the window a rejected record waits.
     */
    private fun needsJwtRefresh(rm: AccountPurchaseRecord): Boolean {
        if (rm.isRevoked || rm.isRemoved || !rm.isPurchased)
            return false
        // Restored records refresh on every pass until the server rejects them.
        if (rm.isRestored && !rm.isRejected)
            return true
        val jwt = rm.jwt ?: return true
        val token = try {
            JWT(jwt)
        } catch (e: Exception) {
            e.reportException()
            return true
        }
        val expiresAt = token.expiresAt?.time ?: return true
        val issuedAt = token.issuedAt?.time ?: return true
        val now = System.currentTimeMillis()
        if (issuedAt <= now && now <= expiresAt) {
            if (rm.isRejected)
                return false
            // Refresh once 80% of the token lifetime has passed.
            val refreshAt = (expiresAt - (expiresAt - issuedAt) * 0.19999999999999996).toLong()
            return now > refreshAt
        }
        return true
    }

    /**
     * Returns flags with 0x200 set once pro is unlocked and 0x100 tracking the free trial.
     * Analytics events are logged for a new purchase or a trial turning paid.
     */
    private fun computeProFlags(rm: AccountPurchaseRecord): Int {
        var flags = rm.flags
        val unlocked = (flags and 0x200) == 0x200
        // Already unlocked and not in a trial: nothing to check.
        if (unlocked && (flags and 0x100) != 0x100)
            return flags
        val analytics = appEnv.analytics
        if (purchaseModel.getProductType(rm.sku) == ProductType.PRO_IAP) {
            if (rm.isNewPurchase) {
                analytics.logEvent("pro_unlocked")
                analytics.logEvent("pro_paid")
                analytics.logEvent("pro_iap_paid")
            }
            flags = flags or 0x200
        } else if ((flags and 0x40) == 0x40) {
            val response = try {
                purchaseModel.fetchPurchaseInfo(appEnv.json, appEnv.httpClient, rm)
            } catch (e: PVException) {
                e.reportException()
                null
            }
            if (response != null) {
                val wasFreeTrial = (flags and 0x100) == 0x100
                val freeTrial = response.isFreeTrial
                val yearly = purchaseModel.getBillingPeriod(rm.sku) == BillingPeriod.YEARLY
                if (!unlocked) {
                    if (rm.isNewPurchase) {
                        if (freeTrial) {
                            analytics.logEvent("pro_sub_started_free_trial")
                            analytics.logEvent("pro_unlocked")
                        } else {
                            analytics.logEvent("pro_sub_paid")
                            if (yearly)
                                analytics.logEvent("pro_sub_yearly_paid")
                            analytics.logEvent("pro_paid")
                            analytics.logEvent("pro_unlocked")
                        }
                    }
                    flags = flags or 0x200
                } else if (wasFreeTrial && !freeTrial) {
                    // The free trial turned into a paid subscription.
                    analytics.logEvent("pro_sub_paid")
                    if (yearly)
                        analytics.logEvent("pro_sub_yearly_paid")
                    analytics.logEvent("pro_paid")
                }
                // The trial bit always follows the latest server answer.
                flags = if (freeTrial) flags or 0x100 else flags and 0x100.inv()
            }
        }
        return flags
    }

    /**
     * Returns true when a new JWT was stored and flags updated, and false when a restored record
     * got no JWT. Every failure leaves as PVException.
     */
    internal suspend fun updateJwt(rm: AccountPurchaseRecord, jwt: String?, clientInfo: ClientInfo.Data): Boolean {
        check(rm.isPurchased && !rm.isRemoved)
        try {
            val newJwt = PurchaseTokenFetcher.requestPurchaseToken(appEnv.json, appEnv.httpClient, rm, clientInfo.deviceId, clientInfo)
            // A restored purchase that got a JWT fails with code 10 when its sku type is unknown,
            // and with code 9 when the history query fails or lacks the sku.
            if (rm.isRestored && newJwt != null) {
                // A restored purchase must still be present in the purchase history.
                val skuType = purchaseModel.getSkuType(rm.sku)
                    ?: throw PVException(10, rm, null)
                val history = try {
                    queryPurchaseHistory(skuType)
                } catch (e: BRException) {
                    throw PVException(9, rm, e)
                }
                if (history.none { it.sku == rm.sku })
                    throw PVException(9, rm, null)
            }
            if (rm.jwt != newJwt)
                purchaseDao.setJwt(rm.purchaseToken, newJwt)
            // No JWT: a billing purchase fails with code 3, while a restored one is marked with
            // bit 0x10 and stops needing verification in syncDatabase.
            if (newJwt == null) {
                if (!rm.isRestored)
                    throw PVException(3, rm, HttpException(401))
                purchaseDao.updateFlags(rm.purchaseToken, rm.flags or 0x10)
                return false
            }
            var flags = computeProFlags(rm)
            // Success clears the rejection bit 0x20 that the catch below sets.
            if (rm.isRejected)
                flags = flags and 0x20.inv()
            if (flags != rm.flags)
                purchaseDao.updateFlags(rm.purchaseToken, flags)
            return true
        } catch (e: PVException) {
            // Covers PVExceptions from this method too. The bit is set on the flags read before
            // the call, so flag changes made earlier in this call are overwritten.
            if (e.isRejected)
                purchaseDao.updateFlags(rm.purchaseToken, rm.flags or 0x20)
            throw e
        } catch (e: CancellationException) {
            throw PVException(11, rm, e)
        } catch (e: Exception) {
            e.reportException()
            throw PVException(5, rm, e)
        }
    }

}

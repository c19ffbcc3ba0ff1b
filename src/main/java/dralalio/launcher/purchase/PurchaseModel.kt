/*
 * Tracks the launcher's Pro purchase state on top of the Play Billing library. It owns the
 * BillingClient and shares it with a verification manager and a connection wrapper. The current
 * PurchaseFlags sit in an atomic reference that setPurchaseStatus updates and passes on to
 * registered listeners. Purchase flows run as suspend calls that wait on a channel fed by
 * onPurchasesUpdated, and SKU detail queries reach coroutines through SkuDetailsListener. Product
 * IDs are dot-separated strings: the second, third and fourth fields give the product type and
 * billing period, and the leading number indexes a remote-config list of free-trial days. The
 * class also builds the purchase button and promotion prompts, opens the purchase screen, and
 * offers blocking HTTP helpers that turn transport and status failures into typed exceptions.
 */
package dralalio.launcher.purchase

import android.app.Activity
import android.content.ActivityNotFoundException
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import dralalio.launcher.R
import dralalio.launcher.backend.model.common.PurchaseInfoRequest
import dralalio.launcher.core.LauncherImpl
import dralalio.launcher.core.AppComponent
import dralalio.launcher.core.DatabaseSnapshot
import dralalio.launcher.purchase.ui.PurchaseProActivity
import dralalio.launcher.savesystem.SettingsListener
import dralalio.launcher.ui.BaseActivity
import dralalio.launcher.util.ActivityOptionsHelper
import dralalio.launcher.util.BRException
import dralalio.launcher.util.DialogUtil
import dralalio.launcher.util.ExternalLinks
import dralalio.launcher.util.HttpException
import dralalio.launcher.util.MediaTypes
import dralalio.launcher.util.PVException
import dralalio.launcher.util.ServerConnectionException
import dralalio.launcher.util.SwitchCaseException
import dralalio.launcher.util.AppLauncher
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import weather.ErrorHandler
import dralalio.launcher.util.FeatureFlags
import dralalio.launcher.purchase.BillingPeriod as PurchaseBillingPeriod
import dralalio.launcher.purchase.PurchaseFeature as PurchaseSource
import weather.PromptItem
import weather.PromptListener
import weather.PromptType as PromoType
import shared.applyLaunchFlags
import shared.boundsOnScreen
import shared.concatStrings
import weather.Logger.logException
import weather.Logger.logWarning

/**
 * Registers itself as the billing client's purchase listener, as the prompt source for three
 * prompt types and as a remote-config settings listener. Field order matters: later initializers
 * read the billing client, the verification manager and the snapshot-derived status.
 */
class PurchaseModel(val appComponent: AppComponent, snapshot: DatabaseSnapshot) :
        PurchasesUpdatedListener, PromptListener, SettingsListener {

    companion object

    /**
     * Flipped by toggleRestoring and cleared when a purchase flow returns OK; read only through
     * isRestoring.
     */
    private var restoring = false

    /**
     * Read only by shouldShowEvent, where it decides whether the PURCHASE_COMPLETE prompt is
     * shown.
     */
    private var showVerificationComplete = false

    private val purchaseDao = appComponent.database.purchaseDao
    private val remoteConfig = appComponent.remoteConfig
    private val context = appComponent.context

    /**
     * Built before purchases and billingConnection so both receive this same client;
     * setListener(this) routes every purchase update to onPurchasesUpdated.
     */
    private var billingClient: BillingClient = BillingClient.newBuilder(context)
            .enablePendingPurchases()
            .setListener(this)
            .build()

    /**
     * Receives this model and the shared client; its initialStatus seeds purchaseState below, so
     * it has to be constructed first.
     */
    private val purchases = PurchaseVerificationManager(appComponent, this, billingClient)
    /**
     * Channel() has no buffer, so trySend() in onPurchasesUpdated delivers a result only while
     * launchPurchaseFlow is suspended in receive(); a result that arrives with no receiver waiting
     * is dropped.
     */
    private val purchaseResults: Channel<BillingResult> by AppLauncher.lazyNone { Channel<BillingResult>() }
    /**
     * Notified only by updateWarningState; addChangeCallback keeps its entries unique.
     */
    private var changeCallbacks = ArrayList<ChangeCallback>()
    /**
     * Receives every new status passed to setPurchaseStatus; this is a plain list, so a listener
     * added twice through addListener is called twice.
     */
    private val dataSources = ArrayList<PurchaseListener>()

    /**
     * Atomic so that getAndSet in setPurchaseStatus can store the new value and detect a repeat in
     * one step; it starts from the status that the verification manager derives from the database
     * snapshot.
     */
    private val purchaseState = AtomicReference(purchases.initialStatus(snapshot))
    /**
     * Backs getPromoBanner; a null banner hides the home promotion and removes the banner-based
     * badges in getPurchaseButton.
     */
    private val promoBannerProvider = PromoBannerProvider(appComponent, this)

    /**
     * Registering for remote-config changes makes onSettingsChanged re-evaluate the PRO_PROMOTION
     * prompt whenever config values change.
     */
    init {
        remoteConfig.addListener(this)
    }

    /**
     * On each connection, in order: restore past purchases (once), refresh the promotion card, force a
     * purchase query, then verify purchases.
     */
    private val billingConnection = BillingConnection(appComponent, billingClient, appComponent.analytics) {
        purchases.restorePurchasesIfNeeded()
        appComponent.notificationHelper.notify(PromoType.PRO_PROMOTION, this)
        queryPurchases(true)
        purchases.startPurchaseVerification()
    }

    /**
     * Carries no data, so a receiver has to query this model for the new warning state.
     */
    fun interface ChangeCallback {
        fun onChanged()
    }

    /**
     * Gets the whole new flags value on each change, and once more at registration when
     * addListener is called with calledNow.
     */
    interface PurchaseListener {
        fun onPurchaseChanged(purchases: PurchaseFlags)
    }

    private fun isBillingReady(): Boolean {
        return billingClient.isReady
    }

    /**
     * A false result also starts a reconnect attempt, so a caller can retry later without
     * connecting on its own.
     */
    fun checkBillingReady(): Boolean {
        if (isBillingReady()) {
            return true
        }
        reconnect()
        return false
    }

    /**
     * Reads the DAO on the IO dispatcher and filters on the caller's dispatcher. singleOrNull
     * gives null when there is no valid subscription and also when there are several, for example
     * a valid monthly record and a valid yearly record.
     */
    suspend fun getActivePurchasePeriod(): PurchaseBillingPeriod? {
        val purchase = withContext(Dispatchers.IO) {
            purchaseDao.getAll()
        }.singleOrNull { v -> v.isValid && isSubscriptionSku(v.sku) }
        return if (purchase != null) getBillingPeriod(purchase.sku) else null
    }

    /**
     * The conditions short-circuit in order, so the banner, the preference and the billing state
     * are consulted only when the remote flag is on.
     */
    private fun isPromoShown(): Boolean {
        // Flag 4 of the onboarding flags is set once the promotion was opened.
        return remoteConfig.getBoolean("show_pro_promotion_in_home") == true
                && getPromoBanner() != null
                && (appComponent.preferences.getLong("dralalio.launcher.key.ONBOARDING_FLAGS", 0L) and 4L) != 4L
                && isBillingReady()
                && !getPurchaseStatus().isPro
    }

    /**
     * contains compares with equals, so adding the same callback twice leaves one entry, and it
     * fires once per updateWarningState.
     */
    fun addChangeCallback(callback: ChangeCallback) {
        if (!changeCallbacks.contains(callback)) {
            changeCallbacks.add(callback)
        }
    }

    /**
     * With calledNow set, the current state is delivered before registering. Unlike
     * addChangeCallback, duplicates are not filtered.
     */
    fun addListener(listener: PurchaseListener, calledNow: Boolean = false) {
        if (calledNow) {
            listener.onPurchaseChanged(getPurchaseStatus())
        }
        dataSources.add(listener)
    }

    /**
     * True only for IDs whose second field is sub and third is pro, such as 7.sub.pro.yearly;
     * malformed IDs give false.
     */
    private fun isSubscriptionSku(sku: String): Boolean {
        return getProductType(sku) == ProProductType.PRO_SUB
    }

    /**
     * Removes a single occurrence, so a listener added twice stays registered once.
     */
    fun removeListener(listener: PurchaseListener) {
        dataSources.remove(listener)
    }

    fun removeChangeCallback(callback: ChangeCallback) {
        changeCallbacks.remove(callback)
    }

    /**
     * Blocks the calling thread on execute(). It posts the purchase's sku and token as JSON and
     * maps failures to PVException codes: 0 for transport failures, 1 for HTTP 404, and 3 for any
     * other non-200 status, a missing body or an unreadable body.
     */
    @Throws(PVException::class)
    fun fetchPurchaseInfo(
            json: Json,
            client: OkHttpClient,
            le: PurchaseEntity
    ): PurchaseInfoResponse {
        val payload = json.encodeToString(
                PurchaseInfoRequest.serializer(),
                PurchaseInfoRequest(le.sku, le.purchaseToken)
        )
        val request = Request.Builder()
                .url(LicenceServer.url("https://purchases.example", "/api/purchase-info"))
                .post(payload.toRequestBody(MediaTypes.json))
                .build()

        // Both transport exception types become code 0 with the entity attached, so the caller can
        // tell which purchase failed.
        val response = try {
            client.newCall(request).execute()
        } catch (e1: IOException) {
            throw PVException(0, le, e1)
        } catch (e2: IllegalStateException) {
            throw PVException(0, le, e2)
        }
        // use closes the response on every path, including the throws for non-200 codes.
        response.use {
            val code = response.code
            // For example, a 404 gives PVException(1) and a 500 gives PVException(3).
            if (code != 200) {
                if (code != 404) {
                    throw PVException(3, le, HttpException(code))
                }
                throw PVException(1, le, HttpException(code))
            }
            try {
                // The body is closed by its own use block; a null body is turned into code 3
                // instead of a null return.
                return response.body?.use { body ->
                    json.decodeFromString(PurchaseInfoResponse.serializer(), body.string())
                } ?: throw PVException(3, le, RuntimeException("Empty response body"))
            } catch (e: SerializationException) {
                throw PVException(3, le, e)
            } catch (e: IOException) {
                throw PVException(3, le, e)
            }
        }
    }

    /**
     * On success the caller owns the open response and must close it. On a non-200 status the
     * response is closed here before HttpException is thrown, and transport failures become
     * ServerConnectionException with true as the first argument.
     */
    fun fetch(request: Request): Response {
        val response = try {
            appComponent.httpClient.newCall(request).execute()
        } catch (e: IOException) {
            throw ServerConnectionException(true, e)
        } catch (e: IllegalStateException) {
            throw ServerConnectionException(true, e)
        }

        if (response.code != 200) {
            val code = response.code
            response.close()
            throw HttpException(code)
        }

        return response
    }

    /**
     * Wraps fetch so the response is always closed. The body is read inside use, and parse
     * receives the whole body as one string; exceptions thrown by parse propagate unchanged.
     */
    fun <T> fetchAndParse(request: Request, parse: (String) -> T): T {
        return fetch(request).use { response ->
            val body = try {
                response.body?.string() ?: throw ServerConnectionException(true, null, "response body null")
            } catch (e: IOException) {
                throw ServerConnectionException(true, e)
            }
            parse(body)
        }
    }

    /**
     * The updated purchase list is ignored: only the result code reaches launchPurchaseFlow, which
     * then re-reads purchases through queryPurchases.
     */
    override fun onPurchasesUpdated(result: BillingResult, updatedPurchases: MutableList<Purchase>?) {
        purchaseResults.trySend(result)
    }

    /**
     * Any DAO failure is logged and reported as null, the same as having no valid purchase. For
     * example, valid records with times 300 and 100 give 100.
     */
    suspend fun queryForEarliestPurchaseDate(): Long? {
        return withContext(Dispatchers.IO) {
            var timestamp: Long? = null
            try {
                timestamp = purchaseDao.getAll()
                        .filter { p -> p.isValid }
                        .minByOrNull { p -> p.purchaseTime }
                        ?.purchaseTime
            } catch (e: Exception) {
                logException(e)
            }
            timestamp
        }
    }

    /**
     * The sku's leading number is a 1-based index into the remote list. With the default list,
     * 7.sub.pro.yearly reads element 6, which is 7, and 4.x reads 61. An ID without a dot or with
     * a non-numeric prefix gives null.
     */
    fun getFreeTrialDays(sku: String): Int? {
        val index = sku.indexOf(".")
        if (index == -1) {
            return null
        }
        val i: Int? = try {
            sku.substring(0, index).toInt()
        } catch (e: NumberFormatException) {
            logWarning(e, "invalid value: $sku")
            null
        }

        if (i != null) {
            // A null result from the config, for whatever reason, makes the whole result null.
            val integerList = remoteConfig.getIntList("free_trial_days_per_sku", "0,7,7,61,0,0,7")
            if (integerList != null) {
                // With a 7-element list, i = 8 gives null and i = 7 gives the last element.
                if (integerList.size < i) {
                    return null
                }
                return integerList[i - 1]
            }
        }
        return null
    }

    /**
     * getProductType guarantees at least four fields, so index 3 exists. The fourth field picks
     * the period, for example 5.sub.pro.monthly gives MONTHLY, and any other word gives null.
     */
    fun getBillingPeriod(productId: String): PurchaseBillingPeriod? {
        getProductType(productId) ?: return null

        return when (productId.split(".")[3]) {
            "lifetime" -> PurchaseBillingPeriod.LIFETIME
            "yearly" -> PurchaseBillingPeriod.YEARLY
            "monthly" -> PurchaseBillingPeriod.MONTHLY
            else -> null
        }
    }

    /**
     * Each remote string falls back on its own, so a config that sets only sku_sub still gets the
     * built-in monthly and lifetime IDs.
     */
    fun getDefaultSkus(): PromoItem<String> {
        val monthly = remoteConfig.getString("sku_sub_monthly") ?: "5.sub.pro.monthly"
        val yearly = remoteConfig.getString("sku_sub") ?: "7.sub.pro.yearly"
        val lifetime = remoteConfig.getString("sku_iap") ?: "6.iap.pro.lifetime"

        return PromoItem(monthly, yearly, lifetime)
    }

    /**
     * Passes no force argument, so the verification manager's own default applies, unlike
     * queryPurchases.
     */
    fun refreshPurchaseState() {
        purchases.refreshPurchases()
    }

    /**
     * Needs at least four dot fields with pro as the third. For example, 6.iap.pro.lifetime gives
     * PRO_IAP, 6.iap.lite.lifetime gives null, and sub.pro.yearly gives null because it has only
     * three fields.
     */
    fun getProductType(productId: String): ProProductType? {
        val parts = productId.split(".")
        if (parts.size < 4) {
            return null
        }

        if (parts[2] != "pro") {
            return null
        }

        return when (parts[1]) {
            "sub" -> ProProductType.PRO_SUB
            "iap" -> ProProductType.PRO_IAP
            else -> null
        }
    }

    /**
     * resetFlags(null, 16) finishes on the IO dispatcher before the forced query starts, so the
     * query sees the updated records.
     */
    fun refreshPurchases() {
        appComponent.launch {
            withContext(Dispatchers.IO) {
                purchaseDao.resetFlags(null, 16)
            }
            queryPurchases(true)
        }
    }

    /**
     * Returns the billing library's inapp and subs type strings, the same values querySkuDetails
     * sends; null for any ID that getProductType rejects.
     */
    fun getSkuType(productId: String): String? {
        return when (getProductType(productId) ?: return null) {
            ProProductType.PRO_IAP -> "inapp"
            ProProductType.PRO_SUB -> "subs"
        }
    }

    /**
     * With ignore set, a record gets 0x80 only when it is acknowledged, purchased, not yet
     * ignored, and either has no order ID or is a test purchase. A failure stops the loop and is
     * reported; records already updated stay updated, and the forced re-query still runs.
     */
    fun ignorePurchases(ignore: Boolean) {
        appComponent.launch {
            withContext(Dispatchers.IO) {
                try {
                    for (purchaseRecord in purchaseDao.getAll()) {
                        // && binds tighter than ||, so the last clause reads orderId != null &&
                        // !isTestPurchase: a record with an order ID is skipped unless it is a
                        // test purchase.
                        if (ignore && (!purchaseRecord.isAcknowledged || !purchaseRecord.isPurchased
                                        || purchaseRecord.isIgnored
                                        || purchaseRecord.orderId != null && !purchaseRecord.isTestPurchase)) {
                            continue
                        }
                        // 0x80 marks the purchase as ignored.
                        purchaseDao.updateFlags(purchaseRecord.purchaseToken, purchaseRecord.flags or 0x80)
                    }
                } catch (e: Exception) {
                    ErrorHandler.report(e)
                }
            }

            queryPurchases(true)
        }
    }

    /**
     * Flips the flag instead of setting it, so two calls cancel each other out.
     */
    fun toggleRestoring() {
        restoring = !restoring
    }

    fun isRestoring(): Boolean {
        return restoring
    }

    fun isVerified(): Boolean {
        return purchases.verified
    }

    fun isRefreshing(): Boolean {
        return purchases.verificationInProgress
    }

    /**
     * Only BRException is caught: a retryable one shows the no-network message and any other shows
     * the generic error. A successful restore and an empty one each show their own message.
     */
    fun restorePurchasesAndShowUserResult() {
        appComponent.launch {
            val text = try {
                if (purchases.restorePurchasesSuspend()) {
                    R.string.purchases_restored
                } else {
                    R.string.error_no_purchases_restored
                }
            } catch (e: BRException) {
                if (e.isRetryable()) {
                    R.string.error_no_network
                } else {
                    R.string.error_unknown
                }
            }

            Toast.makeText(context, text, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Reads the DAO on the caller's thread and returns one entry per stored record, null order IDs
     * included.
     */
    fun getOrderIds(): List<String?> {
        return purchaseDao.getAll().map { p -> p.orderId }
    }

    /**
     * Lets the notification helper ask shouldShowEvent again, because isPromoShown depends on
     * remote config.
     */
    override fun onSettingsChanged() {
        appComponent.notificationHelper.notify(PromoType.PRO_PROMOTION, this)
    }

    fun reconnect() {
        billingConnection.tryConnect()
    }

    /**
     * Links to the store's page for the one subscription found. When there is no subscription, or
     * more than one, it falls back to the general subscriptions page.
     */
    fun openSubscriptionSettings(view: View? = null) {
        val subscription = purchases.getPurchases().singleOrNull { p -> isSubscriptionSku(p.sku) }
        val productId: CharSequence? = subscription?.sku
        val url = if (productId.isNullOrEmpty()) {
            "https://play.google.com/store/account/subscriptions"
        } else {
            String.format("https://play.google.com/store/account/subscriptions?sku=%s&package=dralalio.launcher", productId)
        }
        ExternalLinks.openUrl(context, url, view)
    }

    /**
     * Among valid records that have an order ID, picks the one with the highest purchaseTime; for
     * example, times 100 and 300 give the order ID of the 300 record. Runs on the caller's thread.
     */
    fun getLatestOrderId(): String? {
        return appComponent.database.purchaseDao.getAll()
                .filter { p -> p.isValid && p.orderId != null }
                .maxByOrNull { p -> p.purchaseTime }
                ?.orderId
    }

    /**
     * An empty list returns at once without touching the billing client. Otherwise the coroutine
     * suspends until SkuDetailsListener resumes it with the details or a BRException. Cancelling
     * the caller does not cancel the billing request.
     */
    suspend fun querySkuDetails(
            skuList: List<String>,
            isSubscription: Boolean
    ): List<SkuDetails> {
        if (skuList.isEmpty()) {
            return emptyList()
        }
        return suspendCancellableCoroutine { cont ->
            val params = SkuDetailsParams.newBuilder()
                    .setSkusList(skuList)
                    .setType(if (isSubscription) "subs" else "inapp")
                    .build()
            billingClient.querySkuDetailsAsync(params, SkuDetailsListener(cont))
        }
    }

    fun getUpgradeText(): CharSequence {
        return context.getString(R.string.upgrade_to_pro)
    }

    /**
     * Must run on the main thread. It suspends on the purchaseResults channel until
     * onPurchasesUpdated delivers the flow's result. Only OK returns normally; every other code
     * ends in BRException, after a reconnect on SERVICE_DISCONNECTED, a re-query on
     * ITEM_ALREADY_OWNED, or a log entry for unexpected codes.
     */
    @Throws(BRException::class)
    suspend fun launchPurchaseFlow(activity: Activity, skuDetails: SkuDetails, oldPurchase: PurchaseEntity? = null) {
        AppLauncher.checkMainThread()
        val builder = BillingFlowParams.newBuilder()
        if (oldPurchase != null) {
            // Given an old purchase, the flow replaces it, passing its sku and token;
            // tryChangeSubscriptionPeriod uses this to switch periods.
            builder.setOldSku(oldPurchase.sku, oldPurchase.purchaseToken)
        }
        builder.setSkuDetails(skuDetails)
        val params = builder.build()

        billingClient.launchBillingFlow(activity, params)

        val result = purchaseResults.receive()
        when (result.responseCode) {
            BillingResponseCode.SERVICE_DISCONNECTED -> {
                logException(BRException(result))
                reconnect()
            }
            BillingResponseCode.OK -> {
                restoring = false
                // The forced query lets the verification manager pick up the new purchase.
                queryPurchases(true)
                return
            }
            // Cancelled flows and transient errors are not reported.
            BillingResponseCode.USER_CANCELED,
            BillingResponseCode.SERVICE_UNAVAILABLE,
            BillingResponseCode.ERROR -> {
            }
            // An already-owned item triggers a non-forced query, but the call still ends in
            // BRException.
            BillingResponseCode.ITEM_ALREADY_OWNED -> queryPurchases()
            else -> logException(BRException(result))
        }
        throw BRException(result)
    }

    /**
     * Switches a pro user between billing periods: monthly moves to the banner's yearly sku or the
     * default yearly one, and yearly moves to monthly. It ends silently for non-pro users, when
     * there is not exactly one valid subscription, or when no details come back for the new sku.
     * Runs in the activity's lifecycle scope.
     */
    fun tryChangeSubscriptionPeriod(component: LauncherImpl, activity: AppCompatActivity) {
        if (!component.purchaseHelper.getPurchaseStatus().isPro) {
            return
        }
        activity.lifecycleScope.launch {
            val oldPurchase = withContext(Dispatchers.IO) {
                purchaseDao.getAll()
            }.singleOrNull { v -> v.isValid && isSubscriptionSku(v.sku) } ?: return@launch
            val period = getBillingPeriod(oldPurchase.sku) ?: return@launch
            val newSku = when (period) {
                PurchaseBillingPeriod.MONTHLY -> getPromoBanner()?.skus?.yearly ?: getDefaultSkus().yearly
                PurchaseBillingPeriod.YEARLY -> getPromoBanner()?.skus?.monthly ?: getDefaultSkus().monthly
                else -> throw SwitchCaseException(period)
            }
            val skuList = listOf(newSku)
            val details = querySkuDetails(skuList, true)
            if (details.isEmpty()) {
                return@launch
            }
            try {
                launchPurchaseFlow(activity, details.first(), oldPurchase)
            } catch (e: BRException) {
                // The failure was already handled by launchPurchaseFlow.
            }
        }
    }

    /**
     * purchased picks the title and turns off quick purchase. For non-pro users the badge depends
     * on the config version and the banner: version 1 with a banner joins the offer strings,
     * version 2 with a banner shows the banner text, and otherwise the free-week line appears when
     * noSubscription is set.
     */
    fun getPurchaseButton(
            purchased: Boolean,
            source: PurchaseSource
    ): PromoButton {
        val purchaseState = getPurchaseStatus()
        val supported = !purchaseState.isPro

        // Evaluated on each click, not when the button is built, so config changes made in between
        // take effect. Quick purchase needs an unpurchased feature plus either the local feature
        // flag or the remote switch.
        val onClick = { anchor: View ->
            val quickPurchase = !purchased
                    && (FeatureFlags.quickPurchaseEnabled() || (remoteConfig.getBoolean("enable_quick_purchase") ?: false))
            if (quickPurchase) {
                showQuickPurchase(WeakReference(anchor), source)
            } else {
                openPurchaseScreen(anchor, source)
            }
        }

        // For pro users the button has no badge and logs nothing.
        if (!supported) {
            return PromoButton(context.getText(R.string.purchase_pro_title), null, onClick)
        }

        appComponent.analytics.logEvent("show_purchase_screen_button")
        // A missing config value means version 2; a remote value of 1 together with a banner gives
        // the joined-strings badge.
        val version = (remoteConfig.getLong("purchase_screen_button_version") ?: 2L).toInt()

        val resId = if (!purchased) R.string.purchase_pro_unlock_feature else R.string.purchase_pro_title

        val title = context.getString(resId)

        val promoBanner = getPromoBanner()
        val badge: CharSequence? = if (promoBanner != null && version == 1) {
            context.concatStrings(
                    R.string.concatenation_dot,
                    R.string.purchase_special_offer,
                    R.string.button_tap_to_learn_more
            )
        } else if (promoBanner != null && version == 2) {
            promoBanner.text
        } else if (purchaseState.noSubscription) {
            context.getString(R.string.sub_button_free_week)
        } else {
            null
        }

        return PromoButton(title, badge, onClick)
    }

    fun getLastError(): PVException? {
        return purchases.lastError
    }

    /**
     * Logs an opening event, plus a per-source event for non-pro users, then starts
     * PurchaseProActivity. With a view it passes the view's screen bounds and view-based options;
     * without one it uses the current activity with a slide animation, and only if the observer
     * supplies a live activity.
     */
    fun openPurchaseScreen(view: View?, source: PurchaseSource) {
        val analytics = appComponent.analytics
        val notPurchased = !getPurchaseStatus().isPro
        if (notPurchased) {
            analytics.logEvent("pro_activity_open")

            val callSite = when (source) {
                PurchaseSource.UNKNOWN -> null
                PurchaseSource.DETAILS -> "pro_activity_open_from_details"
                PurchaseSource.SETTINGS -> "hsi_open_settings"
                PurchaseSource.BOTTOM_HSI -> "pro_activity_open_from_bottom_hsi"
                PurchaseSource.FEATURE_PREVIEW -> "pro_activity_open_from_feature_preview"
            }
            if (callSite != null) {
                analytics.logEvent(callSite)
            }
        } else {
            analytics.logEvent("pro_activity_purchased_open")
        }

        if (view != null) {
            val intent = PurchaseProActivity.newIntent(context)
            applyLaunchFlags(intent)
            intent.sourceBounds = view.boundsOnScreen
            // Falls back to default options when none can be built from the view.
            val bundle = ActivityOptionsHelper.fromView(view) ?: ActivityOptionsHelper.defaultBundle(context)
            // Start failures are shown to the user instead of thrown, with a specific message when
            // no activity matches the intent.
            try {
                context.startActivity(intent, bundle)
            } catch (e: ActivityNotFoundException) {
                ErrorHandler.showActivityNotFound(context)
            } catch (e: Exception) {
                ErrorHandler.showError(context, e)
            }
        } else {
            appComponent.activityObserver.withActivity { activityReference ->
                val activity = activityReference.get()
                if (activity != null) {
                    val intent = PurchaseProActivity.newIntent(context)
                    intent.sourceBounds = null
                    activity.startActivity(intent)
                    activity.overridePendingTransition(
                            R.anim.slide_in_bottom,
                            R.anim.slide_out_top
                    )
                }
            }
        }
    }

    /**
     * Builds the three prompt types that shouldShowEvent answers for, and every button opens the
     * purchase screen. The promotion button also logs an event and enables flag 4 through the
     * host's subscription manager. Any other type throws SwitchCaseException.
     */
    override fun createPrompt(promoType: PromoType, params: PromptItem.DialogHandle): PromptItem {
        return when (promoType) {
            PromoType.PURCHASE_FAILED -> {
                PromptItem(
                        params,
                        titleString = R.string.purchase_failed,
                        iconDrawable = R.drawable.ic_error_outline_24dp,
                        action1Listener = { _, view ->
                            openPurchaseScreen(view, PurchaseSource.UNKNOWN)
                        }
                )
            }
            PromoType.PURCHASE_COMPLETE -> {
                PromptItem(
                        params,
                        titleString = R.string.purchase_verification_complete,
                        iconDrawable = R.drawable.ic_niagara_outlined_with_spark,
                        action1Listener = { _, view ->
                            openPurchaseScreen(view, PurchaseSource.UNKNOWN)
                        }
                )
            }
            PromoType.PRO_PROMOTION -> {
                val promoBanner = getPromoBanner()
                // Without a banner, the generic special-offer text is used.
                val title = promoBanner?.text ?: context.getText(R.string.purchase_special_offer)
                PromptItem(
                        params,
                        title = title,
                        action1String = R.string.button_more,
                        iconDrawable = R.drawable.ic_niagara_outlined_with_spark,
                        action1Listener = { prompt, view ->
                            appComponent.analytics.logEvent("open_pro_promotion_in_home")
                            prompt.host.launcher.subscriptionManager.enableFlag(4L)
                            openPurchaseScreen(view, PurchaseSource.UNKNOWN)
                        }
                )
            }
            else -> throw SwitchCaseException(promoType)
        }
    }

    /**
     * getAndSet compares with equals, so a value equal to the current one returns early, and
     * listeners and the promotion prompt are notified only on a real change. Listeners run on the
     * caller's thread in registration order.
     */
    fun setPurchaseStatus(v: PurchaseFlags) {
        if (purchaseState.getAndSet(v) == v) {
            return
        }
        val message = "E changed to: $v"
        for (listener in dataSources) {
            listener.onPurchaseChanged(v)
        }

        appComponent.notificationHelper.notify(PromoType.PRO_PROMOTION, this)
    }

    /**
     * force defaults to false. Connection setup, successful flows, ignorePurchases and
     * refreshPurchases pass true.
     */
    fun queryPurchases(force: Boolean = false) {
        purchases.refreshPurchases(force)
    }

    /**
     * Shows every stored record's toString, separated by blank lines, in a copyable dialog; the
     * activity supplies only the title string.
     */
    fun showPurchaseHistory(activity: Activity) {
        appComponent.launch {
            val title = activity.getString(R.string.dialog_debug_order_id)
            val text = withContext(Dispatchers.IO) {
                purchaseDao.getAll().joinToString("\n\n") { record -> record.toString() }
            }

            DialogUtil.showCopyDialog(appComponent, title, text)
        }
    }

    /**
     * The anchor is held weakly, so the dialog can receive null if the view has been released.
     * Nothing is shown unless the current activity is a BaseActivity.
     */
    private fun showQuickPurchase(weakReference: WeakReference<View>, source: PurchaseSource) {
        appComponent.activityObserver.withActivity { activityReference ->
            val activity = activityReference.get() as? BaseActivity
            if (activity != null) {
                QuickPurchaseDialog.show(activity, this, weakReference.get(), source)
            }
        }
    }

    /**
     * Re-evaluates the PURCHASE_FAILED prompt first, then fires each change callback in
     * registration order.
     */
    fun updateWarningState() {
        appComponent.notificationHelper.notify(PromoType.PURCHASE_FAILED, this)
        for (callback in changeCallbacks) {
            callback.onChanged()
        }
    }

    fun shouldShowWarning(): Boolean {
        return purchases.showWarning
    }

    fun getPromoBanner(): PromoBanner? {
        return promoBannerProvider.banner
    }

    /**
     * Answers for the same three types that createPrompt builds; any other type throws
     * SwitchCaseException.
     */
    override fun shouldShowEvent(promoType: PromoType): Boolean {
        return when (promoType) {
            PromoType.PURCHASE_FAILED -> shouldShowWarning()
            PromoType.PURCHASE_COMPLETE -> showVerificationComplete
            PromoType.PRO_PROMOTION -> isPromoShown()
            else -> throw SwitchCaseException(promoType)
        }
    }

    fun getPurchaseStatus(): PurchaseFlags {
        return purchaseState.get()
    }

    /**
     * text is the optional badge, where null means none; clickAction receives the tapped view,
     * which serves as the anchor.
     */
    class PromoButton(
            val title: CharSequence,
            val text: CharSequence?,
            val clickAction: (View) -> Unit)

    /**
     * Resumes the waiting querySkuDetails. OK delivers the list, or an empty list when the list is
     * null. Every other code resumes with BRException, after a reconnect on SERVICE_DISCONNECTED
     * and a log entry for codes other than SERVICE_UNAVAILABLE and ERROR.
     */
    inner class SkuDetailsListener(
            continuation: CancellableContinuation<List<SkuDetails>>
    ) : SkuDetailsResponseListener {
        /**
         * Held weakly so the listener does not keep the continuation reachable; if it has been
         * collected, the response is dropped.
         */
        private val reference = WeakReference(continuation)

        override fun onSkuDetailsResponse(result: BillingResult, list: MutableList<SkuDetails>?) {
            when (result.responseCode) {
                BillingResponseCode.SERVICE_DISCONNECTED -> {
                    reconnect()
                }

                BillingResponseCode.OK -> {
                    reference.get()?.resume(list ?: emptyList())
                    // return skips the exception resume below, so the continuation is resumed only
                    // once.
                    return
                }

                BillingResponseCode.SERVICE_UNAVAILABLE, BillingResponseCode.ERROR -> {
                }

                else -> {
                    logException(BRException(result))
                }
            }
            reference.get()?.resumeWithException(BRException(result))
        }
    }

}

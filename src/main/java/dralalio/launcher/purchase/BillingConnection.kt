/*
 * Keeps a billing client connected: construction starts an attempt, and the client returns setup
 * results to this listener. Each result goes through a channel to a coroutine that waits for it
 * and runs onConnected on success. After the retry block it logs an analytics event. A disconnect
 * schedules a new attempt, and an atomic flag lets only one attempt coroutine run at a time.
 */
package dralalio.launcher.purchase

import dralalio.launcher.util.AppLauncher
import dralalio.launcher.util.BRException
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import weather.ErrorReporter
import weather.Logger
import weather.PreferenceStore
import java.util.concurrent.atomic.AtomicBoolean

class BillingConnection(private val scope: CoroutineScope,
                        private val billingClient: BillingClient,
                        private val analytics: PreferenceStore,
                        private val onConnected: Runnable) : BillingClientStateListener {

    /**
     * The channel is unlimited, so trySend() from the setup callback never blocks or drops a
     * result.
     */
    private val updates = Channel<BillingResult>(Channel.UNLIMITED)
    /**
     * Set by getAndSet in tryConnect so only the first caller launches a coroutine; cleared when
     * that coroutine ends.
     */
    private val isConnecting = AtomicBoolean(false)

    init {
        tryConnect()
    }

    override fun onBillingSetupFinished(result: BillingResult) {
        // Hands the result to the coroutine suspended in updates.receive().
        updates.trySend(result)
    }

    fun tryConnect() {
        if (!billingClient.isReady && !isConnecting.getAndSet(true)) {
            scope.launch {
                AppLauncher.retryBillingOperation(times = 6, initialDelay = 4000) {
                    // On a later attempt the client may already be ready, so this reports success
                    // without starting another connection.
                    if (billingClient.isReady) {
                        onConnected.run()
                        return@retryBillingOperation
                    }
                    billingClient.startConnection(this@BillingConnection)
                    val update = updates.receive()
                    // Transient failures are only reported; a disconnect or an unexpected code fails the attempt
                    when (update.responseCode) {
                        BillingResponseCode.SERVICE_TIMEOUT,
                        BillingResponseCode.BILLING_UNAVAILABLE,
                        BillingResponseCode.DEVELOPER_ERROR -> Logger.logException(BRException(update))
                        BillingResponseCode.SERVICE_DISCONNECTED -> throw BRException(update)
                        BillingResponseCode.OK -> onConnected.run()
                        else -> throw BRException(update).apply { ErrorReporter.reportError(this) }
                    }
                }
                // The event name comes from isReady after the block, not from the last response
                // code.
                analytics.logEvent(
                        if (billingClient.isReady) "billing_connection_successful" else "billing_connection_failed")
                isConnecting.set(false)
            }
        }
    }

    override fun onBillingServiceDisconnected() {
        scope.launch {
            // After the 8000 ms wait, tryConnect does nothing if the client is ready or an attempt
            // is still running.
            delay(8000)
            tryConnect()
        }
    }

    companion object {
    }
}

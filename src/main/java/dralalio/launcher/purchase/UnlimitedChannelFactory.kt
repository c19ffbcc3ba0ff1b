/*
 * Each call returns a new unlimited-capacity channel, on which send never suspends.
 */
package dralalio.launcher.purchase

import com.android.billingclient.api.BillingResult
import kotlinx.coroutines.channels.Channel

internal object UnlimitedChannelFactory : () -> Channel<BillingResult> {
    override fun invoke() = Channel<BillingResult>(Channel.UNLIMITED)
}

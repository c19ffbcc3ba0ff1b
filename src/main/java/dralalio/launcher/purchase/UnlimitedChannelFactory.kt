package dralalio.launcher.purchase

import com.android.billingclient.api.hFFJVIMLpmjFfq2uCjgGbXZvAS7
import kotlinx.coroutines.channels.Channel

internal object UnlimitedChannelFactory : () -> Channel<hFFJVIMLpmjFfq2uCjgGbXZvAS7> {
    /**
     * With UNLIMITED capacity send never suspends, so the buffer can grow without bound.
     */
    override fun invoke() = Channel<hFFJVIMLpmjFfq2uCjgGbXZvAS7>(Channel.UNLIMITED)
}

/*
 * Adapts OkHttp's chain cleaning to Android's X509TrustManagerExtensions, which checks the server
 * chain against a hostname and returns the chain the platform trusted. buildIfSupported yields a
 * cleaner or null when the platform refuses the trust manager, and equality and hash follow the
 * identity of the wrapped trust manager.
 */
package weather

import android.net.http.X509TrustManagerExtensions
import java.security.cert.Certificate
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.X509TrustManager
import okhttp3.internal.tls.CertificateChainCleaner as ChainCleaner

class CertificateChainCleaner(
    private val trustManager: X509TrustManager,
    private val trustManagerExtensions: X509TrustManagerExtensions
) : ChainCleaner() {

    override fun clean(chain: List<Certificate>, hostname: String): List<Certificate> {
        // The unchecked cast assumes every element of the chain is an X509Certificate.
        @Suppress("UNCHECKED_CAST")
        val certArray: Array<X509Certificate> = (chain as List<X509Certificate>).toTypedArray()

        try {
            // "RSA" is passed as the auth type; the result is the chain the platform verified,
            // which need not match the input list.
            return trustManagerExtensions.checkServerTrusted(certArray, "RSA", hostname)
        } catch (e: CertificateException) {
            // A validation failure is rethrown as SSLPeerUnverifiedException with the original as
            // its cause, so callers see a TLS peer error.
            val exception = SSLPeerUnverifiedException(e.message)
            exception.initCause(e)
            throw exception
        }
    }

    override fun equals(other: Any?): Boolean {
        // Two cleaners are equal only when they wrap the very same trust manager instance, which
        // matches the identity hash below.
        return other is CertificateChainCleaner && other.trustManager === trustManager
    }

    override fun hashCode(): Int {
        return System.identityHashCode(trustManager)
    }

    companion object Companion {
        // Returns null where the platform does not support the extensions for this trust manager.
        fun buildIfSupported(trustManager: X509TrustManager): CertificateChainCleaner? {
            var extensions: X509TrustManagerExtensions? = null
            try {
                // The constructor throws IllegalArgumentException for an unsupported trust
                // manager, and that becomes a null result.
                extensions = X509TrustManagerExtensions(trustManager)
            } catch (ignored: IllegalArgumentException) {
                return null
            }

            return extensions?.let { CertificateChainCleaner(trustManager, it) }
        }
    }
}

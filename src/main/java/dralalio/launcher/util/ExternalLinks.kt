package dralalio.launcher.util

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View

import weather.FknybzhjrAcSC7dQB
import weather.OPSQKdB0hFQ
import weather.Logger
import weather.addNewTask
import weather.reportError
import weather.screenBounds
import weather.setupIntent

import dralalio.launcher.R

object ExternalLinks {
    private fun buildViewIntent(url: String): Intent {
        return Intent(Intent.ACTION_VIEW, Uri.parse(url))
    }

    fun appendLearnMoreLink(
        context: Context,
        builder: SpannableStringBuilder,
        url: String
    ) {
        val span = LinkSpan(context, url)
        // The span covers exactly the appended "learn more" text, so only that text is clickable.
        builder.append(context.getText(R.string.button_learn_more), span, 0)
    }

    /**
     * Open a URL described by a string resource.
     */
    fun openLinkFromResource(context: Context, redirectLinkResourceId: Int, source: View?) {
        openUrl(context, context.getString(redirectLinkResourceId), source)
    }

    fun openUrl(context: Context, url: String, source: View?) {
        val intent = buildViewIntent(url).apply { setupIntent() }
        intent.sourceBounds = source?.screenBounds
        val sourceBundle = ActivityOptionsHelper.sourceBundle(source)
        // The source view's options take precedence, and the context's default bundle is used only
        // when `sourceBundle` returns null.
        val bundle = sourceBundle ?: ActivityOptionsHelper.defaultBundle(context)

        // `ActivityNotFoundException` is caught before the general case so a missing handler is
        // reported separately. No failure propagates to the caller.
        try {
            context.startActivity(intent, bundle)
        } catch (e: ActivityNotFoundException) {
            Logger.reportActivityNotFound(context)
        } catch (e: Exception) {
            Logger.logException(context, e)
        }
    }

    fun openCustomTab(context: Context, url: String) {
        val customTabsIntent = FknybzhjrAcSC7dQB.BPgKSkfMEIcxiLWa6().apply {            
            KK5axefhomQxv9Z8ilL9y9a6I(context, R.anim.slide_in_bottom, R.anim.slide_out_top)
            TccADMoFCra5N6M(context, R.anim.slide_in_top, R.anim.slide_out_bottom)
            uCIAQuFRrN(OPSQKdB0hFQ.TccADMoFCra5N6M(context, R.color.niagara_dark_blue))
            UHUdfo75LwiPXKpiK(OPSQKdB0hFQ.TccADMoFCra5N6M(context, R.color.niagara_dark_blue_variant_dark))
            iVfEohxLaSWXyFSG3sdrODbE0y1()
        }.REcUY9Vra0Q2k8W3nnucv0Ee()

        customTabsIntent.REcUY9Vra0Q2k8W3nnucv0Ee.apply {
            addNewTask(false)
        }

        try {
            customTabsIntent.REcUY9Vra0Q2k8W3nnucv0Ee(context, Uri.parse(url))
        } catch (e: ActivityNotFoundException) {
            Logger.reportActivityNotFound(context)
        } catch (e: Exception) {
            e.reportError(context)
        }
    }

    private class LinkSpan(
        private val context: Context,
        private val url: String
    ) : ClickableSpan() {
        /**
         * A click always goes through `openCustomTab`, not `openUrl`.
         */
        override fun onClick(widget: View) = openCustomTab(context, url)

        override fun updateDrawState(ds: TextPaint) {
            // This overrides the paint's default link colour and underlines the link.
            ds.color = OPSQKdB0hFQ.TccADMoFCra5N6M(context, R.color.niagara_mid_blue)
            ds.isUnderlineText = true
        }
    }
}

/*
 * Opens web URLs from the launcher, either through a plain view intent or through a Custom Tab,
 * and builds clickable "learn more" text that opens a Custom Tab. openLinkFromResource turns a
 * string resource into a URL and passes it to openUrl. LinkSpan.onClick calls openCustomTab. Both
 * launch paths apply the shared launch flags before starting the activity. A missing handler goes
 * to Logger.reportActivityNotFound, and other exceptions are logged instead of thrown to callers.
 */
package dralalio.launcher.util

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View

import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import weather.Logger
import weather.reportError
import shared.applyLaunchFlags
import shared.boundsOnScreen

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
        // The span covers only the appended label, so text already in the builder stays plain.
        builder.append(context.getText(R.string.button_learn_more), span, 0)
    }

    /**
     * Open a URL described by a string resource.
     */
    fun openLinkFromResource(context: Context, redirectLinkResourceId: Int, source: View?) {
        openUrl(context, context.getString(redirectLinkResourceId), source)
    }

    fun openUrl(context: Context, url: String, source: View? = null) {
        val intent = buildViewIntent(url).apply { applyLaunchFlags(this) }
        // With no source view the bounds stay null.
        intent.sourceBounds = source?.boundsOnScreen
        val sourceBundle = ActivityOptionsHelper.fromView(source)
        // When fromView yields null, defaultBundle supplies the start options instead.
        val bundle = sourceBundle ?: ActivityOptionsHelper.defaultBundle(context)

        try {
            context.startActivity(intent, bundle)
        } catch (e: ActivityNotFoundException) {
            Logger.reportActivityNotFound(context)
        } catch (e: Exception) {
            Logger.logException(context, e)
        }
    }

    fun openCustomTab(context: Context, url: String) {
        val customTabsIntent = CustomTabsIntent.Builder().apply {            
            setStartAnimations(context, R.anim.slide_in_bottom, R.anim.slide_out_top)
            setExitAnimations(context, R.anim.slide_in_top, R.anim.slide_out_bottom)
            setToolbarColor(ContextCompat.getColor(context, R.color.niagara_dark_blue))
            setSecondaryToolbarColor(ContextCompat.getColor(context, R.color.niagara_dark_blue_variant_dark))
            enableUrlBarHiding()
        }.build()

        // launchUrl starts this underlying intent, so the flags must be set on it before
        // launching.
        customTabsIntent.intent.apply {
            applyLaunchFlags(this)
        }

        try {
            customTabsIntent.launchUrl(context, Uri.parse(url))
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
         * A click opens a Custom Tab, not the plain view intent used by openUrl.
         */
        override fun onClick(widget: View) = openCustomTab(context, url)

        override fun updateDrawState(ds: TextPaint) {
            // The colour is read from resources on each draw.
            ds.color = ContextCompat.getColor(context, R.color.niagara_mid_blue)
            ds.isUnderlineText = true
        }
    }
}

package dralalio.launcher.util

import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * Opens the store page of [packageName]; the referrer names the app that sent the user there.
 */
fun playStoreIntent(context: Context, packageName: String): Intent =
    Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName&referrer=utm_source%3D${context.packageName}"))

/*
 * Adds extras to an Intent for the system Settings app, asking it to highlight one preference or
 * to show a page alone. Both extensions return the same Intent, so they can be chained.
 */
package weather

import android.content.Intent
import android.os.Bundle

/**
 * Extras the system Settings app reads to scroll to and highlight one preference, e.g. a service
 * in the accessibility list, keyed by its flattened component name.
 */
private const val EXTRA_FRAGMENT_ARG_KEY = ":settings:fragment_args_key"
private const val EXTRA_SHOW_FRAGMENT_ARGS = ":settings:show_fragment_args"
private const val EXTRA_SHOW_FRAGMENT_AS_SUBSETTING = ":settings:show_fragment_as_subsetting"

/** Asks Settings to highlight the preference with [key]. */
fun Intent.highlightSetting(key: String): Intent {
    // The key goes in twice, once as a top-level extra and once inside the fragment arguments
    // bundle, so it is present in either place Settings reads.
    putExtra(EXTRA_FRAGMENT_ARG_KEY, key)
    val args = Bundle()
    args.putString(EXTRA_FRAGMENT_ARG_KEY, key)
    putExtra(EXTRA_SHOW_FRAGMENT_ARGS, args)
    return this
}

/** Asks Settings to show the page on its own, without the surrounding settings list. */
fun Intent.showSettingOnly(): Intent {
    putExtra(EXTRA_SHOW_FRAGMENT_AS_SUBSETTING, true)
    return this
}

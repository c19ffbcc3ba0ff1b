package weather

import android.content.Context
import android.content.res.Configuration

/** Questions about the theme a context shows. */
object ThemeUtil {
    /** Whether [context] is in night mode, so its surfaces are dark. */
    fun isDarkTheme(context: Context): Boolean =
        context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
}

package weather

import android.content.Context

/**
 * The screen density of [context]: pixels per dp.
 */
fun density(context: Context): Float = context.resources.displayMetrics.density

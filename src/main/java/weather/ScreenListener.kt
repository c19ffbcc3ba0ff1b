/*
 * A single-method interface, so a lambda that takes the activity can serve.
 */
package weather

import android.app.Activity

/**
 * A one-time request that the home screen hands to its activity, which finishes after it.
 */
fun interface ScreenListener {
    fun handle(activity: Activity)
}

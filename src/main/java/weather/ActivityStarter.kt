/*
 * Hands the intent and options unchanged to the given context's startActivity: no flags are added
 * and no exception is caught, so callers handle a missing activity.
 */
package weather

import android.content.Context
import android.content.Intent
import android.os.Bundle

/**
 * Starts activities for launcher items.
 */
object ActivityStarter {

    /**
     * Starts [intent] with the activity [options]; throws like Context.startActivity when there is
     * no matching activity.
     */
    fun start(context: Context, intent: Intent, options: Bundle?) {
        context.startActivity(intent, options)
    }
}

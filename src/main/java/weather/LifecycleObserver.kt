/*
 * Registers itself with the Application as soon as it is constructed and forwards only resumes and
 * pauses to activityObserver. The other lifecycle callbacks do nothing.
 */
package weather

import android.app.Activity
import android.app.Application
import android.os.Bundle
import dralalio.launcher.core.AppComponent

/**
 * Follows the lifecycle of every activity of the app and hands the resumes and pauses to the
 * component's activity observer, so the parts registered there know the activity in front.
 */
class LifecycleObserver(private val component: AppComponent) : Application.ActivityLifecycleCallbacks {

    /**
     * Each instance registers once, so a second instance would forward every resume and pause
     * twice. The cast requires the application context to be the Application.
     */
    init {
        (component.context.applicationContext as Application).registerActivityLifecycleCallbacks(this)
    }

    override fun onActivityResumed(activity: Activity) {
        component.activityObserver.onResume(activity)
    }

    override fun onActivityPaused(activity: Activity) {
        component.activityObserver.onPause(activity)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit

    override fun onActivityStarted(activity: Activity) = Unit

    override fun onActivityStopped(activity: Activity) = Unit

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit

    override fun onActivityDestroyed(activity: Activity) = Unit
}

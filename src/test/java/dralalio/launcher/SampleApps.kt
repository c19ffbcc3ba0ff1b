/*
 * Registers a launchable activity in the two places the launcher reads: the shadow package
 * manager, with labels and a MAIN/LAUNCHER intent filter, and the shadow LauncherApps, which also
 * announces the package as added. componentOf yields the default component install uses, so tests
 * can match started intents against it.
 */
package dralalio.launcher

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.IncrementalStatesInfo
import android.content.pm.LauncherActivityInfo
import android.content.pm.LauncherActivityInfoInternal
import android.content.pm.LauncherApps
import android.os.Process
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * Installs sample apps on the Robolectric device: a launcher activity named [label] in package
 * com.example.<label> (or as the component given), listed by the package manager and by LauncherApps.
 */
object SampleApps {
    fun componentOf(label: String): ComponentName {
        // For example "Mail" gives com.example.mail with activity com.example.mail.MainActivity.
        val packageName = "com.example." + label.lowercase()
        return ComponentName(packageName, "$packageName.MainActivity")
    }

    fun install(context: Context, label: String, component: ComponentName = componentOf(label)) {
        val packageName = component.packageName
        val packageManager = shadowOf(context.packageManager)
        // The label is set on both the activity and its application, so either lookup returns it.
        val activity = packageManager.addActivityIfNotPresent(component).apply {
            nonLocalizedLabel = label
            applicationInfo.nonLocalizedLabel = label
        }
        // MAIN with LAUNCHER is what makes the activity appear in queries for launchable apps.
        packageManager.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_LAUNCHER)
        })
        val user = Process.myUserHandle()
        // LauncherActivityInfo has no public constructor, so it is built by reflection from the
        // activity, an incremental state and the current user.
        val info = ReflectionHelpers.callConstructor(
            LauncherActivityInfo::class.java,
            ClassParameter.from(Context::class.java, context),
            ClassParameter.from(
                LauncherActivityInfoInternal::class.java,
                LauncherActivityInfoInternal(activity, IncrementalStatesInfo(false, 1f, 0L), user)
            )
        )
        val launcherApps = shadowOf(context.getSystemService(LauncherApps::class.java))
        launcherApps.addActivity(user, info)
        // Notifies registered LauncherApps callbacks that the package was added, so a running
        // launcher picks it up.
        launcherApps.notifyPackageAdded(packageName)
    }

}

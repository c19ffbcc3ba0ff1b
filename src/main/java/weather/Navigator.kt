/*
 * Turns the activity's callback-based permission requests into a suspending call.
 * requestPermission waits for an activity from the settings store's activity source, stores a
 * resume callback in pending under a new request code, and calls requestPermissions. The store
 * later calls onRequestPermissionsResult, which removes that callback and resumes the waiting
 * coroutine. The pending map is the only state the two paths share.
 */
package weather

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import dralalio.launcher.util.FeatureFlags
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Checks and requests runtime permissions through the activity in front. A request waits for the
 * activity's permission result, which [SettingsStore] hands on.
 */
class Navigator(private val context: Context, settingsStore: SettingsStore) : SettingsStore.ActivityListener {

    private val activitySource = settingsStore.getActivitySource()

    /** Waiting requests by request code. */
    private val pending = HashMap<Int, (Boolean, Boolean) -> Unit>()
    /**
     * Codes count up from 7100: the first request uses 7100 and the next 7101, so requests waiting
     * at the same time each have their own callback.
     */
    private var nextRequestCode = REQUEST_CODE_BASE

    /**
     * Registering in the constructor means results can reach this object as soon as it exists.
     */
    init {
        settingsStore.addListener(this)
    }

    fun hasPermission(permission: String): Boolean =
        !FeatureFlags.hasRuntimePermissions
                || context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    /**
     * Runtime permissions can only be asked for on Android M and later.
     */
    fun canRequest(): Boolean = FeatureFlags.hasRuntimePermissions

    /**
     * Asks for [permission] once an activity is in front and suspends until the user answered.
     * DENIED_FOREVER means the system no longer shows the request, so only the app settings help.
     */
    suspend fun requestPermission(permission: String): PermissionResult {
        // When runtime permissions are off, hasPermission is already true, so such a request is
        // reported GRANTED here.
        if (hasPermission(permission)) return PermissionResult.GRANTED
        if (!canRequest()) return PermissionResult.DENIED
        return suspendCancellableCoroutine { continuation ->
            activitySource.withActivity { reference ->
                val activity = reference.get()
                // A cleared activity reference ends the request as DENIED instead of leaving the
                // coroutine suspended.
                if (activity == null) {
                    continuation.resume(PermissionResult.DENIED)
                    return@withActivity
                }
                val requestCode = nextRequestCode++
                pending[requestCode] = { granted, showRationale ->
                    continuation.resume(
                        when {
                            granted -> PermissionResult.GRANTED
                            showRationale -> PermissionResult.DENIED
                            else -> PermissionResult.DENIED_FOREVER
                        }
                    )
                }
                // A cancelled caller drops its callback, so a late result finds no entry and is
                // reported as not handled.
                continuation.invokeOnCancellation { pending.remove(requestCode) }
                activity.requestPermissions(arrayOf(permission), requestCode)
            }
        }
    }

    override fun onRequestPermissionsResult(activity: Activity, requestCode: Int, permission: String, granted: Boolean): Boolean {
        // Codes this class did not issue, or that were already answered or cancelled, return
        // false.
        val callback = pending.remove(requestCode) ?: return false
        // A refusal for which the system still offers a rationale maps to DENIED; a refusal
        // without one maps to DENIED_FOREVER.
        val showRationale = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && activity.shouldShowRequestPermissionRationale(permission)
        callback(granted, showRationale)
        return true
    }

    /**
     * Activity and picker results are never claimed here.
     */
    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?): Boolean = false

    override fun onPickerAction(activity: Activity, requestCode: Int, resultCode: String, isClear: Boolean): Boolean = false

    companion object {
        private const val REQUEST_CODE_BASE = 7100
    }
}

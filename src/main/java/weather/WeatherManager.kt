package weather

import android.content.Context
import dralalio.launcher.MainActivity
import dralalio.launcher.R
import dralalio.launcher.dialog.ActionDialog
import dralalio.launcher.dialog.DialogHandle
import dralalio.launcher.dialog.ItemDialogModel
import dralalio.launcher.util.AppLauncher
import com.google.android.gms.location.u0jODueCaka8WSel7WPQwEgp2VN
import com.google.android.gms.tasks.OnSuccessListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.lang.ref.WeakReference
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

class WeatherManager (
    private val wm: MainActivity,
    private val context: Context,
) {
    private suspend fun openLocationChooserCoroutine(reference: WeakReference<Any?>) {
        // The availability check runs on the IO dispatcher, and the dialog is built only after it
        // returns, so the choice list reflects the result.
        val areGooglePlayServicesAvailable = withContext(Dispatchers.IO) {
            AppLauncher.areGooglePlayServicesAvailable(context)
        }
        val dlg = ItemDialogModel<Boolean>(wm, { item ->
            item.setTitle(R.string.dialog_weather_location_title)
            item.setMessage(R.string.weather_location_notice)
            // The automatic option (true) is offered only when Play Services are available. The
            // fixed option (false) is always listed.
            if (areGooglePlayServicesAvailable)
                item.addItem(true, R.string.weather_location_automatic)
            item.addItem(false, R.string.weather_location_fixed)
            // The disable button appears only once a location is stored.
            if (storedLocation != null)
                item.setDisableButton(isLocationDynamic)
            item.setActions(dismissOnSelect = true) { automatic ->
                chooseLocationAction(reference, automatic)
            }
        })
        wm.dialogs(dlg)
    }

    /**
     * A continuation may be resumed only once, so this listener must get at most one success
     * callback.
     */
    internal class LocationTaskListener(
        private val continuation: Continuation<u0jODueCaka8WSel7WPQwEgp2VN?>
    ) : OnSuccessListener<u0jODueCaka8WSel7WPQwEgp2VN?> {
        override fun onSuccess(result: u0jODueCaka8WSel7WPQwEgp2VN?) {
            continuation.resume(null)
        }
    }

    inner class FixedLocationDialog(private val reference: WeakReference<Any?>) {
        fun ActionDialog.Builder.configureFixedDialog() {
            setTitleRes(R.string.weather_location_fixed)
            setMessage(R.string.weather_location_fixed_message)
            // Okay goes to the permission check as a non-automatic choice.
            setPositiveButton(R.string.button_okay) { _, _ ->
                checkLocationPermission(reference, false)
            }
            setNegativeButton(R.string.weather_location_fixed_choose_manually) { _, _ ->
                showLocationRequiredDialog(reference)
            }
        }
    }

    inner class ForceLocationUpdateAction {
        val DialogHandle.applyFlagUpdate: Unit
            get() {
                wm.flags.setFlags(1024L)
            }

    }
}

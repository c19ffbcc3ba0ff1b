/*
 * Click handler that asks for calendar read permission in the dialog's coroutine scope and acts on
 * the answer: granted turns calendar events on if they were off, schedules a refresh and
 * dismisses; denied tells the calendar manager and dismisses.
 */
package weather

import android.Manifest
import android.view.View
import androidx.core.content.edit
import dralalio.launcher.dialog.DialogHandle
import kotlinx.coroutines.launch

internal class PermissionRequestLambda(private val dialog: EnableHomeEventsDialog) : (DialogHandle, View) -> Unit {
    override fun invoke(handle: DialogHandle, view: View) {
        handle.scope.launch {
            val navigator = handle.launcher.navigator
            // Any other result falls to the last branch, which keeps the dialog open and writes
            // nothing.
            when (navigator.requestPermission(Manifest.permission.READ_CALENDAR)) {
                PermissionResult.GRANTED -> {
                    if (!dialog.enabled) {
                        dialog.calendarManager.host.preferences.edit {
                            putBoolean("dralalio.launcher.key.CALENDAR_EVENTS_ENABLED", true)
                        }
                    }
                    dialog.calendarManager.host.alarm.scheduleRefresh(1)
                    handle.dismiss()
                }

                PermissionResult.DENIED -> {
                    dialog.calendarManager.onCalendarPermissionDenied()
                    handle.dismiss()
                }

                else -> Unit
            }
        }
    }
}

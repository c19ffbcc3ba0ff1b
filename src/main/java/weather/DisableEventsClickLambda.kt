/*
 * Click handler that switches calendar events off when the dialog reports them enabled, then
 * refreshes and dismisses.
 */
package weather

import android.view.View
import androidx.core.content.edit
import dralalio.launcher.dialog.DialogHandle

internal class DisableEventsClickLambda(private val dialog: EnableHomeEventsDialog) : (DialogHandle, View) -> Unit {
    override fun invoke(handle: DialogHandle, view: View) {
        if (dialog.enabled) {
            dialog.calendarManager.host.preferences.edit {
                putBoolean("dralalio.launcher.key.CALENDAR_EVENTS_ENABLED", false)
            }
        }
        // The refresh is scheduled whether or not the preference changed.
        dialog.calendarManager.host.alarm.scheduleRefresh(1)
        handle.dismiss()
    }
}

/*
 * Captures at construction whether events were on, and builds the dialog anew on each show through
 * the host's dialog manager. The content and the buttons are wired to lambda objects that hold
 * this dialog.
 */
package weather

import dralalio.launcher.R

/**
 * The dialog that turns the calendar events on the home screen on or off: a preview of the home
 * clock with the next event, a button that asks for the calendar permission and enables them, and
 * one that disables them.
 */
class EnableHomeEventsDialog(val calendarManager: CalendarManager) {

    /** Whether events were on when the dialog was built. */
    val enabled: Boolean = calendarManager.isEnabled

    fun show() {
        calendarManager.host.dialogManager.requestDialog {
            setTitleRes(R.string.pref_calendar_home_events)
            setMessageRes(R.string.pref_calendar_home_events_explanation)
            setContent(R.layout.dialog_content_home_events, EventTextLambda(this@EnableHomeEventsDialog))
            // Both buttons get the captured state, so a dialog object built before a change still
            // shows the old state.
            setEnableButton(enabled, PermissionRequestLambda(this@EnableHomeEventsDialog))
            setDisableButton(enabled, DisableEventsClickLambda(this@EnableHomeEventsDialog))
        }
    }
}

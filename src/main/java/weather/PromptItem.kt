/*
 * Carries a prompt's display data and its action callback. type and listener are lateinit and set
 * only by the companion build, so reading either on an item that build did not produce throws
 * UninitializedPropertyAccessException. A zero resource id means "none" for the title, the action
 * label and the icon, as PromptHsi reads them.
 */
package weather

import android.view.View
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import dralalio.launcher.core.LauncherComponent

/**
 * One prompt as the home screen shows it: a title (a string resource or a text), an optional
 * description, an icon and one action button. [PromptListener.createPrompt] builds it for the
 * host that shows it; [type] and [listener] tell which request it answers.
 */
class PromptItem(
    host: DialogHandle,
    @StringRes val titleString: Int = 0,
    val title: CharSequence? = null,
    val description: CharSequence? = null,
    @StringRes val action1String: Int = 0,
    @DrawableRes val iconDrawable: Int = 0,
    val action1Listener: (PromptItem, View) -> Unit
) {
    /** What shows this prompt: the handle that hears its outcome. */
    val host: DialogHandle = host

    /** The type this prompt was built for; set by [build]. */
    lateinit var type: PromptType
        private set

    /** The listener that built this prompt; set by [build]. */
    lateinit var listener: PromptListener
        private set

    /**
     * What shows the prompts: the launcher they belong to and the screens their actions open.
     */
    interface DialogHandle {
        val launcher: LauncherComponent

        /** Opens the screen where apps are hidden from the list. */
        fun showHideApps()

        /** Asks for the notification access that notification badges and previews need. */
        fun requestNotificationAccess()
    }

    companion object {
        /** Has [listener] build its prompt of [type] for [host], and marks it as theirs. */
        fun build(type: PromptType, listener: PromptListener, host: DialogHandle): PromptItem =
            listener.createPrompt(type, host).also {
                // Tagging after createPrompt means listeners do not set these fields themselves.
                // The type set here is what PromptHsi compares for row identity.
                it.type = type
                it.listener = listener
            }
    }
}

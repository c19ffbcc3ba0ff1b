/*
 * When start is called, shows one dialog with a title, a message and an okay button through the
 * component's dialog manager.
 */
package common

import dralalio.launcher.R
import dralalio.launcher.core.AppComponent

/**
 * The greeting of the "2020" command.
 */
class EasterEgg(private val component: AppComponent) {

    fun start() {
        component.dialogManager.requestDialog {
            setTitleRes(R.string.easter_egg_title)
            setMessageRes(R.string.easter_egg_message)
            setButtonsRes(R.string.button_okay)
        }
    }
}

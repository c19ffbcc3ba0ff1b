package dralalio.launcher.dialog

abstract class DialogModel {
    /**
     * Stays null until the dialog is first shown; then the style of the host that shows it.
     */
    var shownStyle: DialogStyle? = null

    abstract fun createPresenter(host: DialogHost): BaseDialog<*>

    open val shouldDismissOnBack get() = false
    open val isDismissAnimated get() = true
    open fun onDismissRequested() {}
    /** A transient dialog goes away when the screen changes under it. */
    open val isTransient get() = false
}

package dralalio.launcher.dialog

abstract class DialogModel {
    /**
     * Stays null until setHolder is called.
     */
    private var holder: DialogStyle? = null

    abstract fun createPresenter(host: DialogHost): BaseDialog<*>

    open val shouldDismissOnBack get() = false
    open val isDismissAnimated get() = true
    open fun onDismissRequested() {}

    fun setHolder(style: DialogStyle) { holder = style }

    fun getHolder(): DialogStyle? = holder
}

/*
 * Inflates the layout that a subclass names and attaches it to the host activity's root view, or
 * to whatever an overriding getContainer() returns.
 */
package dralalio.launcher.dialog

import android.view.ViewGroup

abstract class InflatingDialogBase<DM : DialogModel>(
    host: DialogHost,
    model: DM
) : BaseDialog<DM>(host, model) {

    private val inflater = host.activity.layoutInflater

    private val container = host.rootView

    protected open fun getContainer() = container

    protected abstract fun getLayoutResId(): Int

    fun inflateLayout(): ViewGroup {
        val view = inflater.inflate(getLayoutResId(), getContainer(), false)
        getContainer().addView(view)
        // The cast throws if the layout's top view is not a ViewGroup.
        return view as ViewGroup
    }

    protected fun getInflater() = inflater

}

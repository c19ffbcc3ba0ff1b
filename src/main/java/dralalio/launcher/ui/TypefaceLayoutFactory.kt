/*
 * Sits in front of the activity's own layout inflater factory: the delegate creates each view,
 * then every TextView gets its typeface replaced by the one fontManager resolves from the current
 * typeface. install attaches this factory to the activity's inflater only when no factory is set
 * yet, because an inflater accepts a factory only once. Otherwise install attaches nothing and
 * just asserts, when assertions are enabled, that the factory already there is this class.
 */
package dralalio.launcher.ui

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import androidx.core.view.LayoutInflaterCompat

import dralalio.launcher.util.LazyFactory

class TypefaceLayoutFactory(private val activity: BaseActivity) : LayoutInflater.Factory2 {
    private val delegate = activity.delegate as LayoutInflater.Factory2

    private val fontManagerLazy = LazyFactory.create {
        activity.component.fontManager
    }
    private val fontManager get() = fontManagerLazy.value

    override fun onCreateView(
        parent: View?, name: String, context: Context, attrs: AttributeSet?
    ): View? = delegate.onCreateView(parent, name, context, attrs)?.apply {
        if (this is TextView) {
            applyTypeface(this)
        }
    }

    override fun onCreateView(name: String, context: Context, attrs: AttributeSet?): View? =
        delegate.onCreateView(name, context, attrs)?.apply {
            if (this is TextView) {
                applyTypeface(this)
            }
        }

    private fun applyTypeface(view: TextView) {
        view.typeface = fontManager.resolveTypeface(view.typeface)
    }

    companion object {
        fun install(activity: BaseActivity): Unit = LayoutInflater.from(activity).let { inflater ->
            if (inflater.factory == null) {
                LayoutInflaterCompat.setFactory2(inflater, TypefaceLayoutFactory(activity))
            } else {
                assert(inflater.factory2 is TypefaceLayoutFactory)
            }
        }
    }
}

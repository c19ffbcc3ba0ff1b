/*
 * Shows an optional title and subtitle as one list row, turning string resource ids into text when
 * the item is built. Binding fills a dual-text holder and hides each view whose text is null or
 * empty. Equality adds both texts to the base item comparison, and that same equality decides
 * whether two items share a key.
 */
package weather

import android.view.View
import androidx.annotation.StringRes
import dralalio.launcher.core.LauncherImpl
import weather.HsiAdapter.DualTextViewHolder
import weather.HsiAdapter.HsiViewHolder

/**
 * A resource id of 0 leaves its text null, and text passed in directly skips the resource lookup.
 */
class DualTextItem(
    launcher: LauncherImpl,
    @StringRes titleRes: Int = 0,
    @StringRes subtitleRes: Int = 0,
    private val title: CharSequence? = if (titleRes != 0) launcher.context.resources.getString(titleRes) else null,
    private val subtitle: CharSequence? = if (subtitleRes != 0) launcher.context.resources.getString(subtitleRes) else null
) : ListItemBase(launcher, HsiAdapter.TYPE_DUAL_TEXT, 25769803781L) {
    private val visible = true

    override val isSelected: Boolean
        get() = visible

    override fun hasSameItemKey(other: ListItemBase): Boolean {
        return equals(other)
    }

    override fun bindContent(holder: HsiViewHolder) {
        // Throws IllegalArgumentException if given any other holder type.
        require(holder is DualTextViewHolder)
        val titleView = holder.titleView
        if (!title.isNullOrEmpty()) {
            titleView.visibility = View.VISIBLE
            titleView.text = title
        } else {
            titleView.visibility = View.GONE
        }
        val subtitleView = holder.subtitleView
        if (!subtitle.isNullOrEmpty()) {
            subtitleView.visibility = View.VISIBLE
            subtitleView.text = subtitle
        } else {
            subtitleView.visibility = View.GONE
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DualTextItem) return false
        if (!super.equals(other)) return false

        if (title != other.title) return false
        if (subtitle != other.subtitle) return false

        return true
    }

    override fun hashCode(): Int {
        // Hashes only the item key, not the texts.
        return itemKey.hashCode()
    }
}

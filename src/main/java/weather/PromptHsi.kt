/*
 * Binds a PromptItem into the adapter's prompt view holder, using position constant 2. Row
 * identity compares only the prompt type, so a rebuilt prompt of the same type counts as the same
 * row. Binding sets the icon, title, description and button, and clears or hides whatever the
 * prompt lacks.
 */
package weather

import android.view.View
import dralalio.launcher.core.LauncherImpl
import weather.HsiAdapter.HsiViewHolder

/**
 * A prompt (onboarding, update, purchase…) as a row at the top of the home list: its icon, title,
 * description and action button. The button runs the prompt's action.
 */
class PromptHsi(owner: LauncherImpl, val prompt: PromptItem) : ListItemBase(owner, POSITION) {

    /** A row stays the same row while it shows a prompt of the same type. */
    override fun hasSameItemKey(other: ListItemBase): Boolean =
        other is PromptHsi && other.prompt.type == prompt.type

    override fun bindContent(holder: HsiViewHolder) {
        // Only a PromptViewHolder has these views; any other holder throws
        // IllegalArgumentException.
        require(holder is HsiAdapter.PromptViewHolder)
        if (prompt.iconDrawable != 0) {
            holder.iconView.setImageResource(prompt.iconDrawable)
        } else {
            holder.iconView.setImageDrawable(null)
        }
        // A text title wins over the resource. With neither, the title is cleared.
        holder.titleView.text = prompt.title ?: if (prompt.titleString != 0) context.getText(prompt.titleString) else null
        holder.descriptionView.text = prompt.description
        holder.descriptionView.visibility = if (prompt.description.isNullOrEmpty()) View.GONE else View.VISIBLE
        // A zero action resource clears the label and hides the button, though the click listener
        // is still set.
        holder.actionButton.text = if (prompt.action1String != 0) context.getText(prompt.action1String) else null
        holder.actionButton.visibility = if (prompt.action1String != 0) View.VISIBLE else View.GONE
        holder.actionButton.setOnClickListener { prompt.action1Listener(prompt, it) }
    }

    private companion object {
        /** The adapter's prompt row. */
        const val POSITION = 2
    }
}

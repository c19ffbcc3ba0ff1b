/*
 * Shows a preview of a home tile widget. It inflates the tile layout without attaching it to the
 * parent, and keeps the secondary icon and the content text itself. The label and background are
 * handed to the WidgetPreview base.
 */
package dralalio.launcher.widget

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import dralalio.launcher.R
import dralalio.launcher.core.LauncherImpl
import weather.HsiListener
import weather.WidgetPreview

class HomeTileWidgetPreview(component: LauncherImpl, item: HsiListener, parent: ViewGroup) :
    WidgetPreview(
        component,
        item,
        LayoutInflater.from(parent.context).inflate(R.layout.home_tile_widget_preview_primary, parent, false),
        false
    ) {

    /**
     * Both views are looked up once, at construction; if the inflated layout lacks either id,
     * construction fails.
     */
    private val secondaryIconView: ImageView = itemView.findViewById(R.id.secondary_icon_image_view)
    private val contentTextView: TextView = itemView.findViewById(R.id.content_text_view)

    fun bindPreview(
        label: CharSequence,
        content: CharSequence,
        backgroundDrawable: Drawable?,
        iconDrawable: Drawable?
    ) {
        secondaryIconView.setImageDrawable(iconDrawable)
        contentTextView.text = content
        super.bindPreview(label, backgroundDrawable)
    }

    /**
     * Empties its own two views first, then resets the base content.
     */
    fun clearPreview() {
        secondaryIconView.setImageDrawable(null)
        contentTextView.text = ""
        super.setPreviewContent("", null)
    }
}

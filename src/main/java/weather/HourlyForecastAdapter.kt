/*
 * Shows hourly forecast rows. Each HourlyItem resolves its icon once and compares by timestamp for
 * identity and order, and by icon, texts and divider flag for content. The view holder binds these
 * fields and sends clicks to WeatherManager.openWeatherApp, while setItems swaps in a whole new
 * list.
 */
package weather

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import common.ItemListAdapter
import common.ItemModels.ItemModel
import dralalio.launcher.R
import dralalio.launcher.backend.model.common.HourlyWeatherDataPoint
import dralalio.launcher.dialog.ItemHolder

class HourlyForecastAdapter(
        private val context: Context,
        private val clickHandler: WeatherManager)
    : ItemListAdapter<HourlyForecastAdapter.HourlyItem>(HourlyItem::class.java, emptyList()) {

    fun getContext() = context

    override fun createViewHolder(view: View, viewType: Int) = HourlyViewHolder(view)

    fun setItems(list: List<HourlyItem>) {
        getItems().replaceAll(list)
    }

    open class HourlyItem(
            val timestamp: Long,
            context: Context,
            @DrawableRes private val iconRes: Int,
            val timeText: CharSequence,
            val description: CharSequence,
            point: HourlyWeatherDataPoint? = null)
        : ItemModel<HourlyItem> {

        var showDivider = false
        /**
         * Loaded eagerly when the item is built. The !! throws if the resource yields no drawable.
         */
        val icon: Drawable = context.getDrawable(iconRes)!!

        override val layoutRes get() = R.layout.weather_tile_hourly

        /**
         * Items at the same timestamp count as the same row even when their text or icon differs.
         */
        override fun areItemsTheSame(other: HourlyItem) = timestamp == other.timestamp

        override fun areContentsTheSame(other: HourlyItem): Boolean {
            if (this === other) {
                return true
            }
            if (timestamp != other.timestamp) { return false }
            if (iconRes != other.iconRes) { return false }
            if (timeText != other.timeText) { return false }
            if (description != other.description) { return false }
            // showDivider is mutable, so toggling it alone makes the contents differ and the row
            // rebind.
            return showDivider == other.showDivider
        }

        /**
         * Sorts by the timestamp difference narrowed to Int. For example, 7200 against 3600 gives
         * 3600, so the later item sorts after.
         */
        override fun compareTo(other: HourlyItem) = (timestamp - other.timestamp).toInt()
    }

    inner class HourlyViewHolder(view: View) : ItemHolder<HourlyItem>(view) {

        private val timeView: TextView = itemView.findViewById(R.id.time_text_view)
        private val iconView: ImageView = itemView.findViewById(R.id.icon_image_view)
        private val descriptionView: TextView = itemView.findViewById(R.id.description_text_view)
        private val dividerView: View = itemView.findViewById(R.id.day_divider)

        init {
            iconView.background = null
            // The clicked item is passed straight to the weather manager.
            setItemClickHandler(itemView) { clicked, _ ->
                clickHandler.openWeatherApp(clicked)
            }
        }

        override fun bind(item: HourlyItem) {
            timeView.text = item.timeText
            iconView.setImageDrawable(item.icon)
            descriptionView.text = item.description
            // GONE rather than INVISIBLE, so a hidden divider takes no space.
            dividerView.visibility = if (item.showDivider) View.VISIBLE else View.GONE
        }
    }
}

/*
 * Shows the purchase screen's promotion list as one plain TextView per row, built in code and
 * styled by item kind. Callers hand over a full list through setItems, which redraws every row.
 * Row ids come from each item's id, so ids must be unique within a list. Only the promotion row
 * and button rows respond to taps. Tapping the promotion asks the purchase model for the SKU's
 * details and starts the billing flow in the activity's lifecycle scope.
 */
package dralalio.launcher.purchase

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.core.LauncherImpl
import dralalio.launcher.util.BRException
import kotlinx.coroutines.launch

/**
 * The list of the locked purchase screen: the running promotion, pro benefits, upcoming features
 * under headers, and link buttons.
 */
class PromoAdapter(private val context: Context, private val component: LauncherImpl) :
    RecyclerView.Adapter<PromoAdapter.ItemHolder>() {

    /** How a benefit is marked: a pro benefit now, work in progress, or plain information. */
    enum class PromoCategory {
        BENEFIT,
        WIP,
        INFO
    }

    /**
     * Every row carries an id, used as its stable id, and the text it shows.
     */
    sealed class Item(val id: Int, val text: CharSequence)

    /** The promotion: tapping it starts the purchase of [sku]. */
    class Promo(id: Int, text: CharSequence, val icon: Drawable, val sku: String) : Item(id, text)

    class Benefit(id: Int, text: CharSequence, val category: PromoCategory) : Item(id, text)

    class Header(id: Int, text: CharSequence) : Item(id, text)

    class Button(id: Int, text: CharSequence, val onClick: () -> Unit) : Item(id, text)

    /** The adapter side of an item view: the holder that binds it. */
    interface Host {
        val holder: ItemHolder
    }

    /**
     * The row view is always a TextView, so the holder keeps it typed, and it reports itself as
     * its own Host.
     */
    inner class ItemHolder(val textView: TextView) : RecyclerView.ViewHolder(textView), Host {
        override val holder: ItemHolder get() = this

        /** The item shown; set before binding. */
        var item: Item? = null

        /** Shows [item] in [view]. */
        fun bind(view: View) {
            // Nothing is bound while no item has been set.
            val item = item ?: return
            val textView = view as TextView
            textView.text = item.text
            // Only the promotion shows an icon, at the start edge; other kinds clear any drawable
            // left by the item a recycled row showed before.
            textView.setCompoundDrawablesRelativeWithIntrinsicBounds(if (item is Promo) item.icon else null, null, null, null)
            // Upcoming features are shown dimmed.
            textView.alpha = if (item is Benefit && item.category == PromoCategory.WIP) 0.6f else 1f
            // Listeners are set or cleared on every bind, because a recycled view may still hold
            // the listener of its earlier item.
            when (item) {
                is Promo -> textView.setOnClickListener { buy(item.sku) }
                is Button -> textView.setOnClickListener { item.onClick() }
                else -> textView.setOnClickListener(null)
            }
            // Setting any listener, even null, makes the view clickable, so this line resets
            // clickability for the kinds that must not respond.
            textView.isClickable = item is Promo || item is Button
        }
    }

    private var items: List<Item> = emptyList()

    init {
        // Stable ids let RecyclerView keep rows matched to items across notifyDataSetChanged; the
        // call must come before any observer is registered, hence in init.
        setHasStableIds(true)
    }

    fun setItems(items: List<Item>) {
        this.items = items
        // The whole list is replaced, so every row is rebound.
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    override fun getItemId(position: Int) = items[position].id.toLong()

    /**
     * View types are 0 for a promotion, 1 for a benefit, 2 for a header and 3 for a button;
     * onCreateViewHolder only tests for 2.
     */
    override fun getItemViewType(position: Int) = when (items[position]) {
        is Promo -> 0
        is Benefit -> 1
        is Header -> 2
        is Button -> 3
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemHolder {
        val textView = TextView(parent.context)
        val density = parent.resources.displayMetrics.density
        val horizontal = (24 * density).toInt()
        // Headers get 20dp of vertical padding and other rows 12dp; at density 2 that is 40 or 24
        // pixels.
        val vertical = ((if (viewType == 2) 20 else 12) * density).toInt()
        textView.setPadding(horizontal, vertical, horizontal, vertical)
        textView.gravity = Gravity.CENTER_VERTICAL
        textView.compoundDrawablePadding = (16 * density).toInt()
        // Headers use 14sp bold text and the other rows 16sp.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, if (viewType == 2) 14f else 16f)
        if (viewType == 2) {
            textView.setTypeface(textView.typeface, Typeface.BOLD)
        }
        textView.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        return ItemHolder(textView)
    }

    override fun onBindViewHolder(holder: ItemHolder, position: Int) {
        // The item is stored on the holder before the holder is handed to PurchaseViewAction.
        holder.item = items[position]
        PurchaseViewAction(holder.textView, holder)
    }

    /**
     * Starts the billing flow for [sku]; a failed flow was already handled by the model.
     */
    private fun buy(sku: String) {
        // Billing needs an AppCompatActivity for its lifecycle scope and the flow; with any other
        // context the tap does nothing.
        val activity = context as? AppCompatActivity ?: return
        val model = component.purchaseHelper
        activity.lifecycleScope.launch {
            try {
                // A SKU that the model types as "subs" is queried as a subscription; an empty
                // result starts no flow.
                val details = model.querySkuDetails(listOf(sku), model.getSkuType(sku) == "subs")
                if (details.isNotEmpty()) {
                    model.launchPurchaseFlow(activity, details.first())
                }
            } catch (e: BRException) {
                // launchPurchaseFlow and querySkuDetails report the failure themselves.
            }
        }
    }
}

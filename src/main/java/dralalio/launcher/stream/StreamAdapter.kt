/*
 * Shows stream posts as RecyclerView tiles, newest first. Posts live in a SortedList whose
 * callback turns each insert, removal, move or change into the matching adapter notification, so
 * callers only need to edit posts. Each tile is a shared base layout with a type-specific layout
 * placed at its top. Vote tiles also bind their results view against the model.
 */
package dralalio.launcher.stream

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SortedList

import dralalio.launcher.R

import java.text.DateFormat
import java.util.Date

class StreamAdapter(
        private val model: StreamModel
) : RecyclerView.Adapter<StreamAdapter.StreamViewHolder>() {

    /**
     * The SortedList keeps items ordered by the callback's compare and reports every change
     * through that callback, which keeps the adapter in step.
     */
    val posts = SortedList(ClientPost::class.java, SortedListCallback())

    override fun onBindViewHolder(holder: StreamViewHolder, position: Int) {
        holder.titleView.text = posts[position].post.title
        holder.dateView.text = dateFormat.format(Date(posts[position].post.timestamp))
        // Only the final tile hides its separator: with 5 posts, position 4 is INVISIBLE and
        // positions 0 to 3 are VISIBLE.
        val lastTile = position == itemCount - 1
        holder.separatorLine.visibility = if (lastTile) { View.INVISIBLE } else { View.VISIBLE }

        if (holder is VoteViewHolder) {
            holder.resultsView.bind(posts[position], model)
        }
    }

    override fun getItemViewType(position: Int): Int {
        // The post's own type number is the view type, and onCreateViewHolder maps it to a layout.
        return posts[position].type
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StreamViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val tileView = inflater.inflate(R.layout.stream_tile_base, parent, false) as ViewGroup
        // view types: 1 chiplet, 2 article, 3 vote, 4 giveaway
        val layout = when (viewType) {
            1 -> R.layout.stream_tile_chiplet
            2 -> R.layout.stream_tile_article
            3 -> R.layout.stream_tile_vote
            4 -> R.layout.stream_tile_giveaway
            else -> throw IllegalArgumentException("Invalid PostType")
        }
        val childView = inflater.inflate(layout, tileView, false)
        // Index 0 places the type-specific content before the base views, which hold the date,
        // title and separator.
        tileView.addView(childView, 0)
        return when (viewType) {
            // Only type 3 gets a VoteViewHolder, the case that onBindViewHolder checks for.
            3 -> VoteViewHolder(tileView)
            else -> StreamViewHolder(tileView)
        }
    }

    override fun getItemCount(): Int {
        return posts.size()
    }

    inner class SortedListCallback : SortedList.Callback<ClientPost>() {

        override fun onInserted(position: Int, count: Int) {
            notifyItemRangeInserted(position, count)
        }

        override fun onRemoved(position: Int, count: Int) {
            notifyItemRangeRemoved(position, count)
        }

        override fun onMoved(fromPosition: Int, toPosition: Int) {
            notifyItemMoved(fromPosition, toPosition)
        }

        override fun onChanged(position: Int, count: Int) {
            notifyItemRangeChanged(position, count)
        }

        override fun compare(o1: ClientPost, o2: ClientPost): Int {
            val result = if (o1.post.timestamp < o2.post.timestamp) {
                -1
            } else if (o1.post.timestamp == o2.post.timestamp) {
                0
            } else {
                1
            }
            // Negating gives descending order: for timestamps 100 and 200 the result is -1,
            // negated to 1, so the post at 200 sorts first.
            return -result
        }

        override fun areContentsTheSame(oldItem: ClientPost, newItem: ClientPost): Boolean {
            // Matching titles and timestamps count as unchanged, so SortedList skips onChanged and
            // the tile is not rebound.
            return oldItem === newItem
                    || (oldItem.post.title == newItem.post.title
                     && oldItem.post.timestamp == newItem.post.timestamp)
        }

        override fun areItemsTheSame(item1: ClientPost, item2: ClientPost): Boolean {
            // Item identity relies on ClientPost's equals.
            return item1 == item2
        }
    }

    open class StreamViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val dateView = itemView.findViewById<TextView>(R.id.stream_date)
        val titleView = itemView.findViewById<TextView>(R.id.stream_title)
        val separatorLine = itemView.findViewById<View>(R.id.stream_separator_line)
    }

    class VoteViewHolder(view: View) : StreamAdapter.StreamViewHolder(view) {
        val resultsView = itemView.findViewById<VoteResultsView>(R.id.stream_vote_results)

    }

    companion object {
        /**
         * A date-only format in the default locale, shared by every tile.
         */
        private val dateFormat = DateFormat.getDateInstance()
    }

}

/*
 * Shows a poll for a stream post. bind adds one radio button per vote option to the sibling
 * stream_vote_items layout; a click records the vote through StreamModel, hides the buttons and
 * animates bars drawn by this view. Bar lengths come from VoteBarModel, built from the post's
 * voteData counts, which bind asks the model to fetch when absent. The view expects a FrameLayout
 * parent holding that items layout.
 */
package dralalio.launcher.stream

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.transition.Fade
import android.transition.TransitionManager
import android.util.AttributeSet
import android.util.SparseArray
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RadioButton
import dralalio.launcher.R
import dralalio.launcher.backend.model.common.VoteOption
import androidx.core.content.ContextCompat

class VoteResultsView : View {
    /**
     * The stroke is 24 dp thick with round caps, so each bar is drawn as a thick pill.
     */
    private val linePaint: Paint

    constructor(context: Context, attrs: AttributeSet) : this(context, attrs, 0)

    constructor(ctx: Context, attrs: AttributeSet, defStyleAttr: Int) : super(ctx, attrs, defStyleAttr) {

        linePaint = Paint().also {
            it.color = ContextCompat.getColor(ctx, R.color.stream_line)
            it.isAntiAlias = true
            it.strokeWidth = resources.displayMetrics.density * 24f
            it.strokeCap = Paint.Cap.ROUND
        }
    }

    /**
     * Resolved on first use, because parent is only set once this view has been added to a layout.
     */
    private val voteItemsLazy = lazy { findVoteItemsLayout() }
    /**
     * Maps each generated button id to its option; its size also sets how many rows onDraw divides
     * the height into.
     */
    private val optionsById = SparseArray<VoteOption>()

    private var currentPost: ClientPost? = null
    private var model: StreamModel? = null
    private var barModel = VoteBarModel()

    /**
     * The post is marked voted before the model call, so a later bind shows results; the animation
     * runs 600 ms per option, e.g. 1800 ms for three, after a 250 ms delay.
     */
    private fun onVoteOptionSelected(view: View) {
        val option = optionsById.get(view.id)
        currentPost?.let {
            it.voted = true
            model?.vote(it.post.id, option.id)
        }
        TransitionManager.beginDelayedTransition(parent as ViewGroup, Fade())
        getVoteItemsLayout().visibility = View.INVISIBLE
        visibility = View.VISIBLE
        val animator = ValueAnimator.ofFloat(0f, 1f)
        animator.duration = barModel.count * 600L
        animator.addUpdateListener { animation ->
            barModel.setProgress(animation.animatedValue as Float)
            invalidate()
        }
        animator.startDelay = 250L
        animator.start()
    }

    private fun findVoteItemsLayout(): LinearLayout {
        return ((parent) as FrameLayout).findViewById(R.id.stream_vote_items)
    }

    private fun getVoteItemsLayout(): LinearLayout {
        return voteItemsLazy.value
    }

    /**
     * Keeps voteData's index order, with the sum as the divisor for every bar: counts 2 and 6 give
     * total 8 and final lengths 0.25 and 0.75.
     */
    private fun rebuildBarModel() {
        val post = currentPost
        if (post != null) {
            val voteData = post.voteData
            if (voteData != null) {
                val voteCounts = IntArray(voteData.size())
                for (i in voteCounts.indices) {
                    voteCounts[i] = voteData.valueAt(i)
                }
                barModel = VoteBarModel(voteCounts, voteCounts.sum())
            }
        }
    }

    /**
     * Returns a reused tile to its voting state: no buttons, items layout shown, results hidden.
     */
    fun reset() {
        visibility = View.GONE
        currentPost = null
        optionsById.clear()
        getVoteItemsLayout().removeAllViews()
        getVoteItemsLayout().visibility = View.VISIBLE
    }

    override fun onDraw(canvas: Canvas) {
        // Each option gets two slots of height and bar i sits at slot 2i+1: 200 px with two
        // options puts bars at 50 and 150.
        val top = height.toFloat() / (optionsById.size() * 2)
        barModel.values.indices.forEach { i ->
            val fill = barModel.getBarLength(i)
            val y = top * (i * 2 + 1)
            val left = resources.displayMetrics.density * 16f
            // Bars start 16 dp from the left edge, and a bar at full share ends 16 dp from the
            // right edge.
            canvas.drawLine(left, y, left + fill * (width - 2 * left), y, linePaint)
        }
    }

    fun bind(post: ClientPost, streamModel: StreamModel) {
        reset()

        currentPost = post
        model = streamModel

        post.post.voteOptions?.forEach { opt ->
            val id = View.generateViewId()
            optionsById.put(id, opt)
            val view = RadioButton(context).apply {
                setId(id)
                text = opt.data.toString()
                setOnClickListener(this@VoteResultsView::onVoteOptionSelected)
            }
            getVoteItemsLayout().addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }

        // Known counts build the bars at once; otherwise the model is asked to load them.
        post.voteData?.let { rebuildBarModel() } ?: {
            streamModel.requestVotesForPost(post.post.id)
        }()
        // After a vote the tile keeps its results, drawn whole from the counts now held.
        if (post.voted) {
            getVoteItemsLayout().visibility = View.INVISIBLE
            visibility = View.VISIBLE
            // With two or more options, progress 1 puts every bar at its final length without
            // animating.
            barModel.setProgress(1f)
        }
    }

    class VoteBarModel(val values: IntArray = IntArray(0), private val total: Int = 0) {
        private val interpolator = AccelerateDecelerateInterpolator()
        private var progress = 0f

        val count: Int get() = values.size

        fun setProgress(progress: Float) {
            this.progress = progress
        }

        /**
         * With three options, steps is 2 and each bar lags by 0.25 of progress: at 0.5 the bars
         * are at 1, 0.5 and 0, and the last reaches 1 exactly at progress 1. The eased value is
         * then scaled by that option's share of the total.
         */
        fun getBarLength(i: Int): Float {
            val steps = values.size.toFloat() - 1
            // Each bar starts a little later than the previous one, so the bars grow one after another.
            val barProgress = (steps * (progress - (steps - 1) / (steps * steps) * i)).coerceIn(0f, 1f)
            return interpolator.getInterpolation(barProgress) * (values[i].toFloat() / total)
        }
    }
}

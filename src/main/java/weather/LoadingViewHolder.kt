/*
 * Builds the holder's view in code: a frame as wide as the list and as tall as its content, with
 * one progress bar centred in it.
 */
package weather

import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.core.LauncherImpl

/**
 * A row that shows progress while the content it stands for is loading.
 */
class LoadingViewHolder(launcher: LauncherImpl, listener: HsiListener, parent: ViewGroup) :
    HsiAdapter.HsiViewHolder(launcher, listener, FrameLayout(parent.context).apply {
        layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        /**
         * The bar keeps its own size, and the frame's height follows it because the frame wraps
         * its content.
         */
        addView(ProgressBar(parent.context), FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER
        ))
    })

/*
 * Answers from FeatureFlags.isAtLeastN alone; no user setting takes part.
 */
package weather

import dralalio.launcher.util.FeatureFlags

/**
 * Whether list items can be dragged out of their list: that needs View.startDragAndDrop, which
 * the platform has from Android N on.
 */
object DragSupport {
    fun isDragEnabled(): Boolean = FeatureFlags.isAtLeastN
}

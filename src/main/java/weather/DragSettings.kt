/*
 * A single shared instance that defers the check to DragSupport.isDragEnabled.
 */
package weather

/** Whether home list rows can be dragged out, e.g. onto another app. */
class DragSettings private constructor() {

    fun isEnabled(): Boolean = DragSupport.isDragEnabled()

    companion object {
        val current = DragSettings()
    }
}

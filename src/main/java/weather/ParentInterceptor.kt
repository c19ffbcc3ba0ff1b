package weather

/**
 * Lets the scrollbar keep the views around it from taking over a touch while it is dragged.
 */
fun interface ParentInterceptor {
    /**
     * With [visible] false, the parents may not intercept touches; true gives them back.
     */
    fun setForceVisible(visible: Boolean)
}

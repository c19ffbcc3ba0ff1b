package weather

/**
 * The place a picked widget goes to. It takes the new widget once it is bound (and configured).
 */
interface WidgetItemInfo : WidgetConsumer {
    /**
     * True when the widget takes the place of the favorites; the user is asked first.
     */
    val isReplacing: Boolean
}

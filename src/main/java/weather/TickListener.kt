package weather

/**
 * Receives the launcher's periodic ticks: one each time the launcher comes to the front (and on
 * the scheduler's period), with the current time, and a call when the ticks pause.
 */
interface TickListener {
    /** A tick at [time], in milliseconds. */
    fun onTick(time: Long)

    /** The launcher went to the background; no ticks come until it is back. */
    fun onPause()
}

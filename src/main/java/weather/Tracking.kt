/*
 * Keeps the depth and kind of the current screen in process-wide fields that any thread can read
 * for logs.
 */
package weather

/**
 * Which screen the user is on, for logs and error reports.
 */
object Tracking {

    /**
     * The current screen: [level] is how deep it lies below the home screen, [flags] which kind of
     * screen it is; [describe] puts both in one line.
     */
    object Session {
        /**
         * Volatile, so a reader on another thread sees the latest write. level and flags are
         * written separately, so describe may pair values from two different updates, as in
         * "screen(level=2, flags=0)".
         */
        @Volatile
        var level = 0
            private set

        @Volatile
        var flags = 0
            private set

        fun setLevel(level: Int) {
            this.level = level
        }

        fun setFlags(flags: Int) {
            this.flags = flags
        }

        fun describe(): String = "screen(level=$level, flags=$flags)"
    }
}

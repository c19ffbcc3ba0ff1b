package dralalio.launcher.util

/** Lazy values for objects used from one thread only, such as list items bound on the main thread. */
object LazyUtil {
    /** Computed on first use, without the lock that [lazy] takes by default. */
    fun <T> create(initializer: () -> T): Lazy<T> = lazy(LazyThreadSafetyMode.NONE, initializer)
}

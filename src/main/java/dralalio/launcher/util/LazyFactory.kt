package dralalio.launcher.util

/**
 * Creates lazily computed values.
 */
object LazyFactory {

    /**
     * A value computed by [initializer] on first access, once, even when several threads ask at the
     * same time.
     */
    fun <T> create(initializer: () -> T): Lazy<T> = lazy(LazyThreadSafetyMode.SYNCHRONIZED, initializer)
}

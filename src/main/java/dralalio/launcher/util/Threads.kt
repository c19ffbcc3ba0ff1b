package dralalio.launcher.util

import android.os.Looper

/**
 * Checks and helpers for code that must run on, or off, the main thread.
 */
object Threads {

    val isMainThread: Boolean get() = Looper.myLooper() == Looper.getMainLooper()

    fun assertMainThread() {
        check(isMainThread) { "Must be called on the main thread, not on ${Thread.currentThread().name}" }
    }

    fun assertBackgroundThread() {
        check(!isMainThread) { "Must not be called on the main thread" }
    }

    /**
     * A lazy value created on first use, which must happen on the main thread, so it needs no
     * lock.
     */
    fun <T> mainThreadLazy(initializer: () -> T): Lazy<T> = lazy(LazyThreadSafetyMode.NONE) {
        assertMainThread()
        initializer()
    }
}

package dralalio.launcher.util

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import java.util.concurrent.atomic.AtomicBoolean

/**
 * A lifecycle-aware observable that sends only new updates after subscription, used for events like
 * navigation and Snackbar messages.
 *
 *
 * This avoids a common problem with events: on configuration change (like rotation) an update
 * can be emitted if the observer is active. This LiveData only calls the observable if there's an
 * explicit call to emit().
 *
 *
 * Note that only one observer is going to be notified of changes.
 */
open class SingleLiveEvent<T> : MutableLiveData<T>() {
    private val observers = ArrayList<ObserverWrapper>(2)
    /**
     * Set by emit and cleared by the first wrapper to see it, so each value reaches only one
     * observer.
     */
    private val pending = AtomicBoolean(false)


    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
        hasActiveObservers()

        super.observe(owner, ObserverWrapper(observer).also { observers.add(it) })
    }


    override fun observeForever(observer: Observer<in T>) {
        hasActiveObservers()

        val wrapper = ObserverWrapper(observer)

        super.observeForever(wrapper)

        observers.add(wrapper)
    }


    override fun removeObserver(observer: Observer<in T>) {
        if (observer is ObserverWrapper) { observers.removeAll { it === observer }; super.removeObserver(observer); return }

        // Matches are gathered first and then removed, so the list is not changed while iterating.
        // Every wrapper of the observer goes.
        ArrayList<ObserverWrapper>().run {
            observers.forEach { if (it.observer == observer) add(it) }

            if (isNotEmpty()) {
                observers.removeAll(this)

                forEach { super.removeObserver(it) }
            }
        }
    }


    fun emit(value: T) {
        // Must be set before setValue so the dispatch inside it sees the flag. setValue requires
        // the main thread.
        pending.set(true)

        setValue(value)
    }


    inner class ObserverWrapper(val observer: Observer<in T>) : Observer<T> {
        override fun onChanged(t: T) {
            if (pending.compareAndSet(true, false)) {
                // Null values are never forwarded.
                if (t != null) observer.onChanged(t)

                // Clears the held value. This dispatch finds pending false, so every wrapper
                // ignores it.
                setValue(null)
            }
        }
    }
}

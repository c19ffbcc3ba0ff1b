/*
 * Keeps the active promotion cards by type and tells listeners when the set changes. notify hops
 * onto the main looper, asks the callbacks whether the card should show, and adds or removes it.
 * Listeners are then called after every post, even when nothing changed.
 */
package weather

import android.content.Context
import android.os.Handler

/**
 * Keeps the promotion cards (pro promotion, failed purchase…) that the home screen shows. A part
 * posts a card type with the callbacks that decide whether it shows and build it; the card stays
 * while its callbacks want it shown.
 */
class NotificationHelper(context: Context) {

    fun interface Listener {
        fun onPromosChanged()
    }

    private val handler = Handler(context.mainLooper)
    /**
     * Insertion-ordered, so posting a type that is already shown keeps its place in activePromos.
     */
    private val promos = LinkedHashMap<PromptType, PromptListener>()
    private val listeners = ArrayList<Listener>()

    /**
     * Shows, updates or withdraws the card of [type]. Runs on the main thread, where the cards
     * are read.
     */
    fun notify(type: PromptType, callbacks: PromptListener) {
        handler.post {
            if (callbacks.shouldShowEvent(type)) {
                promos[type] = callbacks
            } else {
                promos.remove(type)
            }
            // A copy is iterated, so a listener may add or remove listeners while it is being
            // called.
            for (listener in ArrayList(listeners)) {
                listener.onPromosChanged()
            }
        }
    }

    /** The cards to show, in the order they were first posted, with the callbacks that build them. */
    fun activePromos(): Map<PromptType, PromptListener> = LinkedHashMap(promos)

    fun addListener(listener: Listener) {
        listeners.add(listener)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }
}

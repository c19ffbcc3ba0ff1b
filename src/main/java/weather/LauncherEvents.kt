/*
 * Keeps one pending prompt per type, each with the listener that asked for it, and tells observers
 * when that set changes. Listeners are asked again through shouldShowEvent whenever requests are
 * added, pruned or read, so a listener that changes its mind drops out without withdrawing
 * explicitly.
 */
package weather

import dralalio.launcher.widget.ActivityObserver

/**
 * The queue of prompts (onboarding, changelog, update, set-as-home…) that parts of the launcher
 * ask to show. A request stays while its listener still wants it shown; the home screen takes the
 * current ones with [currentPrompts] and is told of changes through [addObserver].
 */
class LauncherEvents(private val activitySource: ActivityObserver) {

    fun interface Observer {
        fun onPromptsChanged()
    }

    /** Requests in the order they came, at most one per type. */
    private val requests = LinkedHashMap<PromptType, PromptListener>()
    private val observers = ArrayList<Observer>()

    /**
     * Asks for the prompt of [type], made by [listener]. A listener that no longer wants it shown
     * withdraws the request.
     */
    fun requestDialog(type: PromptType, listener: PromptListener) {
        val changed = if (listener.shouldShowEvent(type)) {
            // put returns the listener it replaced. A repeat request by the same listener changes
            // nothing and notifies no one, while a new type or a new listener for the type does.
            // Replacing keeps the type's original place in the order.
            requests.put(type, listener) !== listener
        } else {
            // Removes the entry only when the type is held by this very listener, so one listener
            // cannot withdraw another's request.
            requests.remove(type, listener)
        }
        if (changed) {
            notifyObservers()
        }
    }

    /**
     * Drops the requests whose listeners no longer want them and tells the observers about the
     * rest once an activity is in front.
     */
    fun showPending() {
        requests.entries.removeAll { (type, listener) -> !listener.shouldShowEvent(type) }
        if (requests.isNotEmpty()) {
            // Pruning by itself sends no notification, and an empty queue sends none at all.
            activitySource.withActivity { notifyObservers() }
        }
    }

    /** The prompts to show now, made by their listeners for [host]. */
    fun currentPrompts(host: PromptItem.DialogHandle): List<PromptItem> =
        requests.filter { (type, listener) -> listener.shouldShowEvent(type) }
            .map { (type, listener) -> PromptItem.build(type, listener, host) }

    fun addObserver(observer: Observer) {
        observers.add(observer)
    }

    fun removeObserver(observer: Observer) {
        observers.remove(observer)
    }

    private fun notifyObservers() {
        // Iterates over a copy so an observer may add or remove observers while being notified.
        for (observer in ArrayList(observers)) {
            observer.onPromptsChanged()
        }
    }
}

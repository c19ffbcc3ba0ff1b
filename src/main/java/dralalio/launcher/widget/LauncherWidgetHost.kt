package dralalio.launcher.widget

import android.appwidget.AppWidgetHost
import android.appwidget.AppWidgetProviderInfo
import android.content.Context
import android.os.DeadObjectException
import android.os.TransactionTooLargeException
import android.util.SparseArray
import dralalio.launcher.core.LauncherImpl
import dralalio.launcher.util.AppLauncher
import dralalio.launcher.util.FeatureFlags
import weather.ErrorReporter

/**
 * Widget host which keeps track of the views it creates and notifies listeners when providers change.
 */
class LauncherWidgetHost(private val component: LauncherImpl) :
    AppWidgetHost(component.context, 4354) {
    /**
     * Whether we're actively listening for AppWidget updates.
     * While not listening, new widget views are created deferred.
     */
    private var listening: Boolean = false
    private var hostVisible: Boolean = false
    /**
     * While false, becoming visible does not start listening.
     */
    private var listenEnabled: Boolean = true
    /**
     * Keyed by appWidgetId. Holds both real host views and deferred frames, so startListening can
     * find frames still waiting to load.
     */
    private val widgetViews = SparseArray<LauncherAppWidgetHostView>()
    private val listeners = ArrayList<ProvidersChangedListener>()

    fun addListener(listener: ProvidersChangedListener) {
        listeners.add(listener)
    }

    /**
     * Every view created through the base host is recorded under its id.
     */
    override fun onCreateView(
        context: Context,
        appWidgetId: Int,
        appWidget: AppWidgetProviderInfo?
    ): LauncherAppWidgetHostView {

        val view = LauncherAppWidgetHostView(component)
        widgetViews.put(appWidgetId, view)
        return view
    }

    fun removeListener(listener: ProvidersChangedListener) {
        listeners.remove(listener)
    }

    /**
     * The view of the widget that the home screen shows, or null while it shows none or the view
     * was not created yet.
     */
    fun currentWidget(): LauncherAppWidgetHostView? {
        val widget = component.launcherModel.getWidgets().firstOrNull() ?: return null
        return widgetViews.get(widget.widgetId)
    }

    public override fun clearViews() {
        super.clearViews()
        widgetViews.clear()
    }

    override fun deleteAppWidgetId(appWidgetId: Int) {
        super.deleteAppWidgetId(appWidgetId)
        widgetViews.remove(appWidgetId)
    }

    /**
     * Creates the view for a widget. While the host is not listening, a deferred frame is returned instead.
     */
    fun createWidgetView(
        context: Context,
        appWidgetId: Int,
        appWidget: AppWidgetProviderInfo
    ): LauncherAppWidgetHostView? {
        // While not listening, a deferred frame is registered under the id and returned.
        if (!listening) {
            val view = DeferredWidgetFrame(component)
            view.setAppWidget(appWidgetId, appWidget)
            widgetViews.put(appWidgetId, view)
            return view
        }
        try {
            return super.createView(context, appWidgetId, appWidget) as LauncherAppWidgetHostView
        } catch (e: Exception) {
            // On a recoverable failure, the view already registered for this id is reused, or a
            // new one is made. It is then reset and returned, not null. Other failures are
            // reported, and the method returns null.
            if (with(AppLauncher) { e.isTransactionFailure() }) {
                var view = widgetViews.get(appWidgetId)
                if (view == null) {
                    view = onCreateView(context, appWidgetId, appWidget)
                }
                view.setAppWidget(appWidgetId, appWidget)
                view.reset()
                return view
            }
            ErrorReporter.report(e)
        }

        return null
    }

    override fun onProviderChanged(appWidgetId: Int, appWidget: AppWidgetProviderInfo?) {
        super.onProviderChanged(appWidgetId, appWidget)
    }

    override fun onProvidersChanged() {
        if (!listeners.isEmpty()) {
            // The loop runs over a copy, so a listener may add or remove listeners during its
            // callback without a ConcurrentModificationException.
            for (listener in ArrayList(listeners)) {
                listener.onChanged()
            }
        }
    }

    override fun startListening() {
        // The flag is set before the call. When a binder failure or NullPointerException is
        // swallowed, the deferred frames below are loaded all the same.
        listening = true
        try {
            super.startListening()
        } catch (e: Exception) {
            if (e.cause is TransactionTooLargeException
                || e.cause is DeadObjectException
            ) {
                // Binder failures are ignored.
            } else if (e is NullPointerException) {
                // So is a NullPointerException.
            } else {
                throw RuntimeException(e)
            }
        }

        // Deferred frames are loaded once listening has started, also after an ignored failure.
        for (i in widgetViews.size() - 1 downTo 0) {
            val view = widgetViews.valueAt(i)
            if (view is DeferredWidgetFrame) {
                view.loadIfDeferred()
            }
        }
    }

    override fun stopListening() {
        // Cleared first, so later createWidgetView calls return deferred frames.
        listening = false
        try {
            super.stopListening()
        } catch (e: NullPointerException) {
        }

    }

    fun setHostVisible(visible: Boolean) {
        // Acts only when the feature flag is on and visibility actually changes. Hiding always
        // stops listening.
        if (FeatureFlags.widgetHostVisibility && hostVisible != visible) {
            hostVisible = visible
            if (visible) {
                if (listenEnabled) {
                    startListening()
                }
            } else {
                stopListening()
            }
        }
    }

    interface ProvidersChangedListener {
        fun onChanged()
    }

    companion object
}

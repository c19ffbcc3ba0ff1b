package dralalio.launcher.widget

import android.appwidget.AppWidgetProviderInfo
import weather.ErrorReporter
import weather.LoadingHandle
import weather.WidgetConsumer
import dralalio.launcher.util.EntityException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class WidgetManager {

	private suspend fun CoroutineScope.completeAddWidget(
		onAdded: WidgetConsumer,
		info: AppWidgetProviderInfo,
		widgetId: Int,
		holder: WidgetHolder?,
	) {
		try {
			val handle = LoadingHandle(core.reconfigurable())
			// Adding the widget runs on the IO dispatcher; the steps after it resume on the
			// caller's context.
			val widget = withContext(Dispatchers.IO) {
				core.addWidget(info, widgetId)
			}
			// the loading handle is only dismissed once the widget was added
			handle.dismiss()
			onAdded.accept(widget)
			core.widgetOptions.update()
			holder?.setWidgetId(widgetId)
		} catch(e : EntityException) {
			ErrorReporter.report(e, context)
		}
	}

}

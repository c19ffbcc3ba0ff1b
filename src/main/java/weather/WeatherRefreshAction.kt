/*
 * Handles a prompt item's refresh click by refreshing its host's weather provider.
 */
package weather

import android.view.View

object WeatherRefreshAction : (PromptItem, View) -> Unit {
    fun onRefreshClicked(prompt: PromptItem, view: View) {
        prompt.host.launcher.weather.provider.refresh()
    }

    /**
     * Lets the object itself serve as the callback.
     */
    override fun invoke(prompt: PromptItem, view: View) = onRefreshClicked(prompt, view)
}

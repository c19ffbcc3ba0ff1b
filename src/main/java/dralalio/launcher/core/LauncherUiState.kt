/*
 * Holds two LiveData flags that start false; views observe them and are told of each change.
 */
package dralalio.launcher.core

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

/**
 * What the home screen shows beyond its rows, as live values that views can follow: whether the
 * custom icon picker is open, and whether a list screen is still loading its rows. Set on the
 * main thread.
 */
class LauncherUiState {
    /**
     * Its getter returns it as MutableLiveData, so callers set it directly, unlike loading.
     */
    private val iconPickerActive = MutableLiveData(false)
    private val loading = MutableLiveData(false)

    /** True while the custom icon picker is shown. */
    fun iconPickerActive(): MutableLiveData<Boolean> = iconPickerActive

    /** True while a list screen loads its rows. */
    fun isLoading(): LiveData<Boolean> = loading

    fun setLoading(loading: Boolean) {
        // Setting value works only on the main thread; LiveData throws on any other thread.
        this.loading.value = loading
    }
}

package weather

import android.content.SharedPreferences
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent

/**
 * The apps the user picked as favorites, in their order. They are kept in the preferences as the
 * items' model keys ("type:id"), so they survive a restart of the launcher.
 */
class FavoritesStore(component: AppComponent) {

    private val preferences: SharedPreferences = component.preferences

    /** The title the favorites are shown under. */
    val label: CharSequence = component.context.getText(R.string.favorites_title)

    /** Replaces the favorites with [items], keeping their order; an empty list clears them. */
    fun setFavorites(items: List<ItemInfo>) {
        val value = items.joinToString(",") { "${it.info.type}:${it.info.id}" }
        preferences.edit().putString(KEY_FAVORITES, value).apply()
    }

    companion object {
        const val KEY_FAVORITES = "dralalio.launcher.key.FAVORITES"
    }
}

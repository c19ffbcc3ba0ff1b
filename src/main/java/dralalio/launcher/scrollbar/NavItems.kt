/*
 * Builds two fixed navigation items from app resources: a favorites entry with a star-outline icon
 * and an empty title, and a settings entry titled with the app name.
 */
package dralalio.launcher.scrollbar

import android.content.Context

import weather.ContextResources

import dralalio.launcher.R

class NavItems(context: Context) {
    val favoritesItem = TintedIconItem(
        baseIcon = ContextResources.getDrawable(context, R.drawable.ic_round_star_border_24dp),
        title = "",
        kind = ItemKind.FAVORITES
    )

    val settingsItem: NavItem = TintedIconItem(
        baseIcon = ContextResources.getDrawable(context, R.drawable.ic_circle_small_24dp),
        title = context.getString(R.string.app_name_untranslated),
        kind = ItemKind.SETTINGS,
        tintSource = ContextResources.getDrawable(context, R.drawable.ic_settings_24dp)
    )

}

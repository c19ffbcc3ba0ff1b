package weather

import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import dralalio.launcher.core.LauncherImpl

class FavoritesTile constructor(
        screen: LauncherImpl,
        private val listener: LauncherView?
) : ListTile(
        screen,
        TileKind.ADD_TO_FAVORITES,
        FavoritesStore(screen).label,
        true
) {

    private val actions = arrayOf<ListItemBase>(
            DualTextItem(
                    screen, R.string.pref_select_favorites, R.string.eight_favorites_recommended_long
            )
    )

    /**
     * The order matters: collapse, then save the selection, then close the listener, or dismiss
     * all dialogs when there is none.
     */
    private fun handleTap() {
        collapse()
        FavoritesStore(getAppComponent()).setFavorites(getSelectedItems())
        if (listener != null) {
            listener.close()
        } else {
            getAppComponent().dialogManager.dismissCurrent(false)
        }
    }

    private fun showNoFavoritesDialog(component: AppComponent) {
        component.dialogManager.showDialog { builder ->
            builder.setTitleRes(R.string.dialog_no_favorites_title)
            builder.setMessageRes(R.string.add_to_favorites_explanation)
            builder.setButtonsRes(R.string.dialog_no_favorites_positive)
            builder.setNegativeButtonRes(R.string.dialog_no_favorites_negative) { _, _ ->
                handleTap()
            }
        }
    }

    /**
     * When a listener is present, the tile is never offered.
     */
    override fun isAvailable() = if (listener != null) false else super.isAvailable()

    override fun getActions() = actions

    /**
     * An empty selection asks first. The dialog's negative button still saves the empty list
     * through handleTap.
     */
    override fun onItemsUpdated(list: List<ItemInfo>) {
        if (list.size != 0) {
            handleTap()
        } else {
            showNoFavoritesDialog(getAppComponent())
        }
    }

    override fun createSummary(): TileSummary {
        val size = getSelectedItems().size
        // size is passed twice: once to pick the plural form and once as the format argument.
        val text = context.resources.getQuantityString(R.plurals.select_apps, size, size)
        val text2 = context.getText(R.string.eight_favorites_recommended_short)
        val string = context.getString(R.string.concatenation_dot, text, text2)
        return TileSummary(string, maxLines = 1)
    }

    companion object
}

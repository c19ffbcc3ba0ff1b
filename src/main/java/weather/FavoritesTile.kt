/*
 * Lets the user pick favorite apps and saves them. A checkable dialog of non-hidden apps builds a
 * picked list, which is pushed into the tile's selected items on each change. A non-empty update
 * saves at once, while an empty one asks whether to pick apps or to save none. Saving collapses
 * the tile, stores the selection, refreshes the home screen, then closes either the listener or
 * the current dialog. The companion fills a scrollbar section index with favorite rows, or with
 * the tile's own row while there are no favorites.
 */
package weather

import android.view.View
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import dralalio.launcher.core.LauncherImpl
import dralalio.launcher.core.getCoreComponent
import dralalio.launcher.core.getFavoritesStore
import dralalio.launcher.dialog.ItemDialogModel
import dralalio.launcher.dialog.SelectionSheetAdapter
import dralalio.launcher.scrollbar.ScrollbarSectionIndex

/**
 * With a non-null listener the tile reports itself unavailable.
 */
class FavoritesTile constructor(
        screen: LauncherImpl,
        private val listener: LauncherView?
) : ListTile(
        screen,
        TileKind.ADD_TO_FAVORITES,
        screen.coreComponent.favoritesStore.label,
        true
) {

    /**
     * A single dual-text entry pairs the selection title with the long recommendation text.
     */
    private val actions = arrayOf<ListItemBase>(
            DualTextItem(
                    screen, R.string.pref_select_favorites, R.string.eight_favorites_recommended_long
            )
    )

    /**
     * Collapses before saving, then refreshes and closes. From the negative button of the
     * no-favorites dialog, getSelectedItems() is empty, so an empty favorites list is stored.
     */
    private fun handleTap() {
        collapse()
        getAppComponent().getCoreComponent().getFavoritesStore().setFavorites(getSelectedItems())
        // The home screen shows the new favorites.
        getAppComponent().launcherScreen.onPromptsChanged()
        if (listener != null) {
            listener.close()
        } else {
            getAppComponent().dialogManager.dismissCurrent(false)
        }
    }

    /**
     * The positive button reopens the selection, and the negative button saves the empty selection
     * through handleTap.
     */
    private fun showNoFavoritesDialog(component: AppComponent) {
        component.dialogManager.showDialog { builder ->
            builder.setTitleRes(R.string.dialog_no_favorites_title)
            builder.setMessageRes(R.string.add_to_favorites_explanation)
            builder.setButtonsRes(R.string.dialog_no_favorites_positive) { _, _ -> showSelection() }
            builder.setNegativeButtonRes(R.string.dialog_no_favorites_negative) { _, _ ->
                handleTap()
            }
        }
    }

    override fun isAvailable() = if (listener != null) false else super.isAvailable()

    override fun getActions() = actions

    /**
     * An empty list does not save yet but asks first, so no favorites are stored without that
     * answer.
     */
    override fun onItemsUpdated(list: List<ItemInfo>) {
        if (list.size != 0) {
            handleTap()
        } else {
            showNoFavoritesDialog(getAppComponent())
        }
    }

    /**
     * For example, with 3 selected the summary is the "select_apps" plural for 3 joined by
     * concatenation_dot to the short recommendation, kept to one line.
     */
    override fun createSummary(): TileSummary {
        val size = getSelectedItems().size
        val text = context.resources.getQuantityString(R.plurals.select_apps, size, size)
        val recommendation = context.getText(R.string.eight_favorites_recommended_short)
        val summary = context.getString(R.string.concatenation_dot, text, recommendation)
        return TileSummary(summary, maxLines = 1)
    }

    /**
     * Opens the list of apps to pick from, the favorites checked. Closing it saves the checked
     * apps in the order they were checked.
     */
    fun showSelection() {
        val launcher = getAppComponent()
        // A mutable copy of the stored favorites: checking appends to the end and unchecking
        // removes, which gives the check order.
        val picked = launcher.getCoreComponent().getFavoritesStore().getFavorites().toMutableList()
        // Hidden apps are not offered.
        val apps = launcher.launcherModel.getItems().filterNot { it is AppItem && it.isHidden }
        launcher.dialogManager.showDialog(ItemDialogModel<Int>(launcher) {
            setTitleRes(R.string.pref_select_favorites)
            setMessageRes(R.string.eight_favorites_recommended_long)
            // Each row gets its position in the dialog (items.size) and its index i among the
            // filtered apps, and it starts checked when the app is already picked.
            apps.forEachIndexed { i, app ->
                items += SelectionSheetAdapter.CheckableItem(
                    app.getLabel(), null, null, { _, checked -> if (checked) picked.add(app) else picked.remove(app) },
                    items.size, i, app in picked, ItemDialogModel.Indicator.CHECKBOX.layoutRes, false
                )
            }
            // Each change hands the current picked list to the tile's selection.
            setOnChangeListener { setSelectedItems(picked) }
        })
    }

    /**
     * The tile's row in the home list: what it offers and its summary. A tap opens the selection.
     */
    inner class Row : ListItemBase(getAppComponent(), HsiAdapter.TYPE_DUAL_TEXT) {
        override fun bindContent(holder: HsiAdapter.HsiViewHolder) {
            // Fails with IllegalArgumentException for any other holder type.
            require(holder is HsiAdapter.DualTextViewHolder)
            holder.titleView.text = context.getText(R.string.pref_select_favorites)
            holder.subtitleView.text = createSummary().text
            holder.subtitleView.visibility = View.VISIBLE
        }

        override fun onBindView(holder: HsiAdapter.HsiViewHolder, view: View) = showSelection()
    }

    companion object {
        /**
         * Adds the favorites' rows to [index], or the tile's row while there are none. Returns
         * the positions of the favorites' rows.
         */
        fun addRows(launcher: LauncherImpl, index: ScrollbarSectionIndex): IntRange {
            val favorites = launcher.favoritesStore.getFavorites()
            if (favorites.isEmpty()) {
                // Added only while no favorites exist and the tile reports itself available.
                FavoritesTile(launcher, null).takeIf { it.isAvailable() }?.let { index.addItem(it.Row()) }
            }
            // Taken after the tile's row is added, so the range covers only favorite rows. For
            // example, 4 items and 3 favorites give 4 until 7. With no favorites the range is
            // empty.
            val start = index.items.size
            // Outside the sections: the apps' sections further down hold these apps again.
            favorites.forEach { index.items.add(EntryRowItem(launcher, it)) }
            return start until index.items.size
        }
    }
}

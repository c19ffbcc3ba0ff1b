/*
 * Builds a dialog with one option per category of the screen, keyed by its index, with the
 * screen's current category preselected. Picking one calls showCategory with that index, and a
 * category without a name shows an empty title.
 */
package dralalio.launcher.icon

import dralalio.launcher.R
import dralalio.launcher.core.LauncherImpl
import dralalio.launcher.dialog.ItemDialogModel

/**
 * Lets the user narrow the icon list of [screen] to one of the icon pack's categories; the first
 * category holds every icon.
 */
class IconCategoryPicker(
    launcher: LauncherImpl,
    private val screen: SelectCustomIconScreen
) : ItemDialogModel<Int>(launcher, {
    setTitleRes(R.string.icon_pack_categories)
    screen.categories.forEachIndexed { index, category ->
        addOption(index, title = category.name ?: "")
    }
    setSelected(screen.selectedCategory)
    setDismissOnAction { selected ->
        selected.firstOrNull()?.let(screen::showCategory)
    }
})

/*
 * Builds and drives the icon pack chooser, either for the launcher-wide pack (when currentIcon is
 * null) or for one item's custom icon. showDialog lists every pack with an icon loaded on demand
 * by loadDrawable, then sends the confirmed choice either to openDotsDialog for a preview or
 * straight to selectItem. The names "~reset~", "~none~", "~more~" and "~dots~" are compared as
 * package names but get bundled drawables and their own selection branches. The preview's cancel
 * button reopens the chooser, and only pro users get an apply button that reaches selectItem.
 */
package dralalio.launcher.icon

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import dralalio.launcher.R
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.dialog.ItemDialogModel
import dralalio.launcher.ui.HomeActivity
import dralalio.launcher.util.ActivityOptionsHelper
import weather.AppItem
import common.BadgeDrawable
import androidx.core.content.ContextCompat
import weather.ItemInfo
import weather.awaitAnimation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class IconPackDialogFactory(
        private val component: LauncherComponent,
        private val packs: List<IconPackInfo>,
        private val iconPackManager: IconPackManager,
        private val currentIcon: ItemInfo?,
        private val packName: String) {

    private val context = component.context
    private val packageManager = context.packageManager
    /**
     * One shape renderer is created per factory and reused by every loadDrawable call for this
     * dialog.
     */
    private val iconShaper = component.iconLoader.createShapeRenderer()

    /**
     * Runs on Dispatchers.Default; the four special names get bundled drawables, and any other
     * name uses the installed app's icon.
     */
    internal suspend fun loadDrawable(pack: IconPackInfo): Drawable? {
        return withContext(Dispatchers.Default) {
            val drawable: Drawable = when (pack.packageName) {
                "~reset~" -> {
                    val icon = ContextCompat.getDrawable(context, R.drawable.ic_replay_24dp)!!
                    createBadgedIcon(context, icon)
                }
                "~none~" -> {
                    val icon = ContextCompat.getDrawable(context, R.drawable.ic_block_white_24dp)!!
                    createBadgedIcon(context, icon)
                }
                "~more~" -> {
                    val icon = ContextCompat.getDrawable(context, R.drawable.ic_get_app_24dp)!!
                    createBadgedIcon(context, icon)
                }
                "~dots~" -> {
                    val icon = ContextCompat.getDrawable(context, R.drawable.ic_dots_icon_pack)!!
                    // Unlike createBadgedIcon's two positional colors, the dots entry passes only
                    // a named white iconColor and an iconScale.
                    BadgeDrawable(context, icon,
                            iconColor = ContextCompat.getColor(context, R.color.white), iconScale = 0.7878788f)
                }
                else -> {
                    try {
                        packageManager.getApplicationIcon(pack.packageName)
                    } catch (ignored: PackageManager.NameNotFoundException) {
                        // This returns from the whole withContext block, so a package that is not
                        // installed yields null and skips the render step.
                        return@withContext null
                    }
                }
            }

            // reshapeNonAdaptiveIcons is read on each call, so the current setting applies to
            // every icon rendered.
            iconShaper.render(drawable, component.iconLoader.reshapeNonAdaptiveIcons())
        }
    }

    private fun createBadgedIcon(context: Context, drawable: Drawable): Drawable {
        return BadgeDrawable(context, drawable, ContextCompat.getColor(context, R.color.grey_900),
                ContextCompat.getColor(context, R.color.white))
    }

    /**
     * Checks run in a fixed order: "~more~" is handled before the null check, so it works in both
     * modes; a null item means the launcher-wide pack, where "~none~" becomes a null pack.
     */
    private fun selectItem(pack: IconPackInfo, item: ItemInfo?) {
        if (pack.packageName == "~more~") {
            iconPackManager.showGetMoreIconPacksDialog()
            return
        }

        if (item == null) {
            val selectedPack = if (pack.packageName != "~none~") pack else null
            component.iconLoader.setIconPack(component, selectedPack)
            return
        }

        if (pack.packageName == "~none~") {
            iconPackManager.setCustomIcon(item, NoIconPack)
            return
        }

        if (pack.packageName == "~reset~") {
            iconPackManager.resetIcon(item)

            component.analytics
                    .logEvent("reset_custom_icon")
            return
        }

        // A null result from getResourcesFor falls through to the two branches below.
        val resources = IconPackManager.getResourcesFor(component.context, pack.packageName)
        if (resources != null) {
            // Track usage of the icon pack
            val eventName = if (pack.packageName == packName)
                "custom_icon_default_pack"
            else
                "custom_icon_different_pack"
            component.analytics.logEvent(eventName)

            iconPackManager.applyIconPackIcon(item, IconPackData(component.context, resources, pack.packageName))
        } else if (pack.packageName == packName && item is AppItem) {
            // Reset icon only if it was loaded
            if (item.isLoaded()) {
                iconPackManager.resetIcon(item)

                component.analytics
                        .logEvent("reset_custom_icon")
            }
        } else {
            // For example, an item edited with a pack that is neither the default pack nor
            // loadable here is stored as an IconPackIconSource naming the package.
            iconPackManager.setCustomIcon(item, IconPackIconSource(pack.packageName))
        }
    }

    private fun openDotsDialog(pack: IconPackInfo, item: ItemInfo?) {
        val dotsPack = DotsIconPack(context)
        // The caller must pass the "~dots~" entry; any other pack throws IllegalArgumentException
        // here, after DotsIconPack is already built.
        require(pack.packageName == "~dots~")

        component.dialogManager.requestDialog {
            setTitleRes(R.string.icon_pack_dots)
            setCancelable()

            setContent(R.layout.dialog_content_dots_icon_pack) { dialog, view ->
                val contentWrapperView = view.findViewById<View>(R.id.content_wrapper)
                val headerTextView = view.findViewById<TextView>(R.id.header_text_view)
                val iconImageView = view.findViewById<ImageView>(R.id.icon_image_view)
                // Content starts invisible, and each pass of the loop below fades it in again.
                contentWrapperView.alpha = 0f

                dialog.scope.launch {
                    val dotsItems = withContext(Dispatchers.IO) {
                        val appDao = component.database.appDao

                        // Looks up the row for the launcher's own HomeActivity under the current
                        // user's serial, so the preview can open with the launcher itself.
                        val launcherItemId = appDao.findId(
                                context.packageName,
                                HomeActivity::class.java.name,
                                component.userProfiles.serialOf(component.userProfiles.userHandle)
                        )
                        // Without a row for the launcher's own activity, the list holds only the
                        // shuffled apps.
                        val dotsLauncherItem = launcherItemId?.let {
                            component.launcherModel.getItemById(it, true)
                        }
                        val dotsItems = ArrayList<ItemInfo>()
                        if (dotsLauncherItem != null) {
                            dotsItems.add(dotsLauncherItem)
                        }
                        // The apps are shuffled once, so each dialog cycles through them in one
                        // random order.
                        dotsItems.addAll(component.launcherModel.collectApps().shuffled())
                        dotsItems
                    }
                    // With nothing to show, the content simply stays at alpha 0.
                    if (dotsItems.isEmpty()) return@launch

                    // Each pass waits 600 ms, fades in over 300 ms, shows one item for 1200 ms,
                    // then waits for the fade-out; the modulo wraps, so with 3 items index 3 shows
                    // item 0 again. The loop ends only when dialog.scope is cancelled.
                    var dotsItemIndex = 0
                    while (true) {
                        delay(600L)
                        ActivityOptionsHelper.fadeIn(contentWrapperView, 300L)
                        val dotsItem = dotsItems[dotsItemIndex % dotsItems.size]
                        headerTextView.text = dotsItem.getLabel()
                        iconImageView.setImageDrawable(dotsPack.getColorIcon(dotsItem))
                        dotsItemIndex++
                        delay(1200L)
                        ActivityOptionsHelper.fadeOut(contentWrapperView).awaitAnimation()
                    }
                }
            }
            setMessageRes(R.string.icon_pack_dots_summary)
            // Non-pro users get a promo instead of an apply button, so they cannot apply the pack
            // from this dialog.
            if (component.purchaseHelper.getPurchaseStatus().isPro) {
                setButtonsRes(R.string.icon_pack_apply) { _, _ ->
                    selectItem(pack, item)
                }
            } else {
                setPromo(component.purchaseHelper)
            }
            // The qualified this reaches the factory's showDialog rather than a member of the
            // dialog builder receiver.
            setCancelButton { _, _ ->
                this@IconPackDialogFactory.showDialog()
            }
        }
    }

    fun showDialog() {
        component.dialogManager.showDialog(ItemDialogModel<IconPackInfo>(component) {
            // The title tells the launcher-wide chooser apart from editing a single item's icon.
            setTitleRes(if (currentIcon == null) R.string.pref_icon_pack else R.string.app_options_edit_icon)

            packs.forEach { pack ->
                val indicator = if (pack.packageName != "~more~") {
                    ItemDialogModel.Indicator.RADIO_BUTTON
                } else {
                    ItemDialogModel.Indicator.NO_INDICATOR
                }

                // An option is pre-checked only in launcher-wide mode, and only for the pack
                // matching packName; icons load lazily through the lambda.
                addOption(pack, title = pack.label,
                        iconLoader = { loadDrawable(pack) },
                        checked = currentIcon == null && pack.packageName == packName, indicator = indicator)
            }

            // "~more~" wins if it is among the selected items; otherwise exactly one item is
            // required in launcher-wide mode or when anything is selected, and an empty selection
            // while editing an item closes without any change.
            setDismissOnAction(actionCallback = { items ->
                val pack = items.firstOrNull { it.packageName == "~more~" } ?:
                        if (currentIcon == null || items.isNotEmpty()) {
                            require(items.size == 1)
                            items.first()
                        } else return@setDismissOnAction

                if (pack.packageName == "~none~" && packName == "~none~") {
                    // Picking "~none~" when the default pack is already "~none~" changes nothing.
                    return@setDismissOnAction
                }

                // Pro-only packs are previewed first, unless already the default pack
                // and a pro user edits a single icon
                if (pack.isProOnly && packName != "~dots~" &&
                        (!component.purchaseHelper.getPurchaseStatus().isPro || currentIcon == null)) {
                    openDotsDialog(pack, currentIcon)
                } else {
                    // For example, a pro user editing one item with a pro-only pack skips the
                    // preview and applies it directly.
                    selectItem(pack, currentIcon)
                }
            })
        })
    }
}

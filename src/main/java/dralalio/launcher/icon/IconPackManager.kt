/*
 * Manages which icon pack the launcher uses, finds the installed packs, builds the pack picker
 * list and stores custom icons for single items. Installed packs are found by querying activities
 * that answer each action in a resource string array. Model list updates and purchase changes can
 * clear the selected pack through setIconPack(launcher, null), either when its package is removed
 * or when the pack is no longer available. setCustomIcon works in a coroutine started from
 * launcher, updates app or shortcut storage on the IO dispatcher and records or removes the icon
 * row keyed by the selected pack name. The companion parses a pack's appfilter XML into an
 * IconSpec.
 */
package dralalio.launcher.icon

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.content.res.Resources
import android.net.Uri
import android.text.TextUtils
import android.util.ArrayMap
import android.util.Xml

import weather.AppItem
import weather.EventListenerBase
import weather.ItemBuilder
import weather.ItemInfo
import weather.SetCustomIconResult
import weather.report

import dralalio.launcher.R
import dralalio.launcher.core.LauncherImpl
import dralalio.launcher.purchase.PurchaseFlags
import dralalio.launcher.purchase.PurchaseModel
import dralalio.launcher.shortcut.ShortcutInfoItem
import dralalio.launcher.shortcut.ShortcutMapper
import dralalio.launcher.util.ExternalLinks
import dralalio.launcher.util.FeatureFlags
import dralalio.launcher.util.IconUploadScheduler
import dralalio.launcher.util.SwitchCaseException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory

import java.io.IOException

/**
 * Acts as both a model event listener and a purchase listener, so callbacks arrive from
 * launcherModel and purchaseHelper once the init block has registered it.
 */
class IconPackManager(private val launcher: LauncherImpl) : EventListenerBase(), PurchaseModel.PurchaseListener {
    private val context = launcher.context

    private val iconManager = launcher.iconLoader

    init {
        launcher.launcherModel.addListener(this)
        launcher.purchaseHelper.addListener(this, true)
    }

    /**
     * A null selection means no pack is set, so nothing is checked. For example, if the selected
     * package was uninstalled, firstOrNull returns null, isPackAvailable is false and the pack is
     * cleared. A pro-only pack is kept only while the purchase status reports pro.
     */
    private fun ensureSelectedPack(packs: List<IconPackInfo>, selectedPack: String?) {
        if (selectedPack == null) return

        val pack = packs.firstOrNull { it.packageName == selectedPack }
        val isPackAvailable = pack != null && (!pack.isProOnly || launcher.purchaseHelper.getPurchaseStatus().isPro)
        if (!isPackAvailable) {
            iconManager.setIconPack(launcher, null)
        }
    }

    /**
     * Returns the installed icon packs sorted by label, preceded by the built-in dots pack
     */
    private fun loadIconPacks(): MutableList<IconPackInfo> {
        // A set is used because one package can answer several launcher actions, and it relies on
        // IconPackInfo equality to drop those repeats.
        val packs = HashSet<IconPackInfo>()
        val manager = context.packageManager
        val infos = ArrayList<ResolveInfo>()

        // Icon packs are detected by the launcher intent actions they respond to.
        val launcherIntentActions = context.resources.getStringArray(R.array.icon_pack_launchers)
        for (action in launcherIntentActions) {
            val mainIntent = Intent(action)
            val launchables = manager.queryIntentActivities(
                    mainIntent,
                    PackageManager.GET_META_DATA
            )
            infos.addAll(launchables)
        }
        // Packages whose label is empty are skipped, so they never show up in the picker.
        for (info in infos) {
            val packageName = info.activityInfo.packageName
            try {
                val applicationInfo = manager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
                val applicationTitle = manager.getApplicationLabel(applicationInfo)
                if (!TextUtils.isEmpty(applicationTitle)) {
                    val pack = IconPackInfo(packageName, applicationTitle.toString())
                    packs.add(pack)
                }
            } catch (e: PackageManager.NameNotFoundException) {
                // We should never be here.
            }
        }
        val infoList = packs.toMutableList()
        // String.compareTo is case-sensitive, so a label "Zeta" sorts before "alpha".
        infoList.sortWith(Comparator { a, b -> a.label.compareTo(b.label) })
        val dotsPack = IconPackInfo("~dots~", context.getString(R.string.icon_pack_dots), true)
        // The dots entry is inserted after sorting so that it stays first, whatever the labels
        // are.
        infoList.add(0, dotsPack)

        return infoList
    }

    /**
     * Only AppItem entries are matched, by their owner's package. Shortcuts from the same package
     * do not count.
     */
    private fun containsPack(pack: String, list: List<ItemInfo>) = list.any {
        it is AppItem && it.getOwner().packageName == pack
    }

    /**
     * The list is reloaded here because a change in purchase status can make a pro-only selected
     * pack unavailable.
     */
    override fun onPurchaseChanged(purchases: PurchaseFlags) {
        val packs = loadIconPacks()
        ensureSelectedPack(packs, iconManager.getIconPackPackage())
    }

    fun applyIconPackIcon(item: ItemInfo, pack: IconPackData) {
        val screen = SelectCustomIconScreen(launcher, pack, item)
        launcher.launcherScreen.show(screen, rehidePersistent = true)
    }

    fun showGetMoreIconPacksDialog() {
        launcher.dialogManager.requestDialog {
            setTitleRes(R.string.dialog_title_get_more_icon_packs)
            setMessageRes(R.string.dialog_no_icon_pack_text)
            setButtonsRes(R.string.dialog_no_icon_pack_positive) { _, view ->
                val query = Uri.encode(context.getString(R.string.pref_icon_pack))
                val uri = "market://search?q=$query&c=apps"
                ExternalLinks.openUrl(context, uri, view)
            }
            setCancelButton()
        }
    }

    /**
     * Synthetic entries are prepended in order, so the last one added comes first. With an
     * AppItem, a selected pack and a stored custom icon, the list becomes [reset, none, dots,
     * sorted packs…, more]. With no item it becomes [none, dots, sorted packs…, more], because
     * reset needs an item.
     */
    fun showIconPackPicker(item: ItemInfo? = null) {
        val packs = loadIconPacks()
        val selectedPackFromPreferences = iconManager.getIconPackPackage()
        ensureSelectedPack(packs, selectedPackFromPreferences)

        // The none entry is offered for the global choice, or for an app item only while some pack
        // is selected. Its label differs between the two cases.
        if (item == null || (item is AppItem && selectedPackFromPreferences != null)) {
            val noneLabel = context.getString(if (item == null) R.string.icon_pack_none else R.string.edit_icon_no_icon_pack)
            val none = IconPackInfo("~none~", noneLabel)
            packs.add(0, none)
        }
        if (item != null && hasCustomIcon(item)) {
            val reset = IconPackInfo("~reset~", context.getString(R.string.edit_reset_icon))
            packs.add(0, reset)
        }

        val more = IconPackInfo("~more~", context.getString(R.string.dialog_button_get_more_icon_packs))
        packs.add(more)

        // "~none~" is passed as the current selection when no pack is stored, so the none entry
        // appears selected.
        IconPackDialogFactory(launcher, packs, this, item, selectedPackFromPreferences ?: "~none~").showDialog()
    }

    /** Whether [item] has a custom icon for the selected icon pack: one short read of the icon table. */
    private fun hasCustomIcon(item: ItemInfo): Boolean = runBlocking(Dispatchers.IO) {
        val model = item.getModel()
        // The lookup key is model id, type and pack name, with "~none~" used when no pack is set.
        // This matches the key that setCustomIcon writes under.
        launcher.database.getIconDao().getIconPayload(model.id, model.type, iconManager.getIconPackPackage() ?: "~none~") != null
    }

    /**
     * A null source means reset: no icon is built or saved, and the stored row for the current
     * pack is removed.
     */
    fun setCustomIcon(item: ItemInfo, source: IconSource?) {
        launcher.launch {
            withContext(Dispatchers.IO) {
                // Items are collected in result inside the IO block, and finish() is called on the
                // value that withContext returns.
                val result = SetCustomIconResult(launcher)
                val iconUploadHandler = launcher.database.getIconDao()

                // A resource name is recorded only for DrawableIconSource. For other sources it
                // stays null.
                val iconResourceName = (source as? DrawableIconSource)?.item?.name
                val selectedPackName = iconManager.getIconPackPackage() ?: "~none~"

                when (item) {
                    is AppItem -> {
                        val repository = AppIconRepository(launcher)

                        val builder = ItemBuilder(launcher)
                        // If the launcher activity cannot be resolved, the app branch saves
                        // nothing, but the removal and scheduling steps below still run.
                        val activityInfo = launcher.launcherApps.getLauncherActivity(item.componentInfo)
                        if (activityInfo != null) {
                            try {
                                // Without a stored repository record for this id, no icon is built
                                // or saved.
                                val info = repository.find(item.getModel().id)
                                if (info != null) {
                                    builder.build(activityInfo, info, source)
                                    repository.save(info)
                                    result.add(SetCustomIconResult.Item(item, info), false)
                                    if (source != null) {
                                        iconUploadHandler.saveIcon(item.getModel(), source.key, iconResourceName, info.bytes, info.hash, selectedPackName)
                                    }
                                }
                            } catch (e: Exception) {
                                // The exception is reported and swallowed, so upload scheduling
                                // and result finishing still happen.
                                e.report()
                            }
                        }
                    }
                    is ShortcutInfoItem -> {
                        val dao = launcher.database.shortcutDao
                        val owner = item.getOwner()
                        val mapper = ShortcutMapper(launcher)

                        try {
                            val entity = dao.getById(item.getModel().id)
                            if (entity != null) {

                                // Only an IconPackIconSource whose key resolves to an IconPack
                                // gives a shortcut icon. Any other case yields null, which
                                // applyIcon receives as a null fingerprint.
                                val drawable = when {
                                    source is IconPackIconSource -> {
                                        val spec = iconManager.resolveIconSpec(source.key)
                                        if (spec is IconPack) {
                                            spec.getShortcutIcon(entity)
                                        } else null
                                    }
                                    source is DrawableIconSource -> {
                                        source.drawable
                                    }
                                    else -> null
                                }

                                val fingerprint = drawable?.let {
                                    // The drawable is adapted for the shortcut owner's user before
                                    // it is fingerprinted, using the adaptive-icons feature flag.
                                    mapper.iconLoader.fingerprint(mapper.iconLoader.adapt(it, owner.user), FeatureFlags.adaptiveIcons)
                                }
                                mapper.applyIcon(entity, fingerprint, launcher.launcherApps)
                                dao.update(entity)
                                result.add(SetCustomIconResult.Shortcut(item, entity), false)
                                // A row is stored only when there is a source and a fingerprint
                                // was produced. A null drawable therefore records nothing.
                                if (source != null && fingerprint != null) {
                                    iconUploadHandler.saveIcon(item.getModel(), source.key, iconResourceName, fingerprint.bytes, fingerprint.hash, selectedPackName)
                                }
                            }
                        } catch (e: Exception) {
                            e.report()
                        }
                    }
                    else -> throw SwitchCaseException(item.toString())
                }

                if (source == null) {
                    iconUploadHandler.removeIconForLauncher(item.getModel(), selectedPackName)
                }
                // Upload is scheduled on every call, whether icons were set or reset.
                IconUploadScheduler.schedule(context)

                result
            }.finish()
        }
    }

    override fun onListsUpdated(
            appList: List<ItemInfo>,
            addedItems: List<ItemInfo>,
            removedItems: List<ItemInfo>
    ) {
        val selectedPack = iconManager.getIconPackPackage()
        if (selectedPack != null) {
            if (addedItems.isNotEmpty()) {
                containsPack(selectedPack, addedItems)
            }
            if (removedItems.isNotEmpty()) {
                // Removing any app that belongs to the selected pack's package clears the pack, so
                // a pack that was uninstalled is dropped at once.
                if (containsPack(selectedPack, removedItems)) {
                    iconManager.setIconPack(launcher, null)
                }
            }
        }
    }

    fun resetIcon(item: ItemInfo) {
        setCustomIcon(item, source = null)
    }

    /**
     * The label is read from a stored preference, and the "none" string is used when it has never
     * been stored.
     */
    fun getIconPackLabel(): String = launcher.preferences.getString("dralalio.launcher.key.ICON_PACK_LABEL", null)
            ?: context.getString(R.string.icon_pack_none)

    companion object {

        // Any failure, such as the package not being installed, gives null instead of an
        // exception.
        fun getResourcesFor(context: Context, packageName: String): Resources? = try {
            context.packageManager.getResourcesForApplication(packageName)
        } catch (ignored: Exception) {
            null
        }

        fun openIconPackXml(context: Context, res: Resources, packageName: String, name: String): XmlPullParser? = try {
            // An XML resource with this name is tried first. An identifier of 0 means there is
            // none, and the code falls back to assets/<name>.xml read as UTF-8.
            val identifier = res.getIdentifier(name, "xml", packageName)
            if (identifier != 0) {
                context.packageManager.getXml(packageName, identifier, null)
            } else {
                XmlPullParserFactory.newInstance().newPullParser().also {
                    it.setInput(res.assets.open(name + ".xml"), Xml.Encoding.UTF_8.toString())
                }
            }
        } catch (ignored: PackageManager.NameNotFoundException) {
            null
        } catch (e: IOException) {
            e.report()
            null
        } catch (e: XmlPullParserException) {
            e.report()
            null
        }

        // The first non-null of img, img0, img1, img2 and img3 is used. If none is present, the
        // result is null.
        private fun getImageAttribute(parser: XmlPullParser) =
                parser.getAttributeValue(null, "img")
                        ?: parser.getAttributeValue(null, "img0")
                        ?: parser.getAttributeValue(null, "img1")
                        ?: parser.getAttributeValue(null, "img2")
                        ?: parser.getAttributeValue(null, "img3")

        @Throws(IOException::class, XmlPullParserException::class)
        fun parseAppFilter(context: Context, packageName: String): IconSpec? {
            val res = getResourcesFor(context, packageName) ?: return null
            val appFilter = openIconPackXml(context, res, packageName, "appfilter")
            val iconPack = ArrayMap<String, String>()
            var backImage: String? = null
            var maskImage: String? = null
            var frontImage: String? = null
            var scaleFactor = 1f
            while (appFilter != null && appFilter.next() != XmlPullParser.END_DOCUMENT) {
                // Only start tags carry data here. Text, end tags and other events are skipped.
                if (appFilter.eventType != XmlPullParser.START_TAG) continue

                val name = appFilter.name ?: continue
                // Each tag is handled inside its own try. A bad tag, such as scale without a
                // factor attribute, is ignored and leaves the earlier value, so scale stays 1 if
                // it was not set before.
                try {
                    when (name) {
                        "iconback" -> backImage = getImageAttribute(appFilter)
                        "iconmask" -> maskImage = getImageAttribute(appFilter)
                        "iconupon" -> frontImage = getImageAttribute(appFilter)
                        "scale" -> scaleFactor = appFilter.getAttributeValue(null, "factor")!!.toFloat()
                        "item" -> {
                            val component = appFilter.getAttributeValue(null, "component")
                            val drawableName = appFilter.getAttributeValue(null, "drawable")
                            // An item needs both attributes. If a component appears twice, the
                            // later drawable replaces the earlier one.
                            if (drawableName != null && component != null) {
                                iconPack[component] = drawableName
                            }
                        }
                    }
                } catch (ignored: Exception) {
                }
            }
            // The images and scale passed here are the values from the last matching tag of each
            // kind.
            return IconSpec(context, res, packageName, iconPack, backImage, frontImage, maskImage, scaleFactor)
        }
    }
}

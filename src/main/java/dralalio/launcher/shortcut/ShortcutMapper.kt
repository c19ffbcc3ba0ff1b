/*
 * Builds ShortcutEntity records from three sources, namely system shortcut info, Sesame shortcuts
 * with their actions, and legacy install-shortcut intents, and then keeps their icon, label and
 * pin state in step. Each factory fills the constructor and then calls loadIcon, which picks a
 * drawable through resolveIcon and stores a fingerprint's bytes and hash. Bits in flags carry
 * state between methods: 0x40 marks an explicit icon that loadIcon leaves alone, 0x80 marks an
 * overridden label, and 0x100 marks a search shortcut. lookupId links each entity to an app row.
 * Lists are stored joined by newlines, so the validators reject values that already contain one.
 */
package dralalio.launcher.shortcut

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.AdaptiveIconDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Parcelable

import weather.AppSource
import weather.AppShortcutsCallback
import weather.BitmapIconDrawable
import weather.WidgetIcon as FolderDrawable
import weather.ContextResources as ResourceHelper
import weather.Sanitizer
import weather.StringUtils

import dralalio.launcher.R
import dralalio.launcher.core.CoreComponent
import dralalio.launcher.icon.IconLoader
import dralalio.launcher.icon.IconFingerprint
import dralalio.launcher.icon.IconManager
import dralalio.launcher.sesame.IconResolver
import dralalio.launcher.util.AppLauncher
import dralalio.launcher.util.AppLauncher.hasExtraOfType
import dralalio.launcher.util.EntityException
import dralalio.launcher.util.FeatureFlags
import dralalio.launcher.util.SwitchCaseException

import ninja.sesame.lib.bridge.v1.SesameShortcut
import ninja.sesame.lib.bridge.v1.ShortcutAction

class ShortcutMapper(private val core: CoreComponent) {
    private val context: Context = core.context
    /**
     * Read once at construction, so loadIcon fingerprints with this value, while fromInstallIntent
     * reads FeatureFlags.adaptiveIcons again on each call.
     */
    private val adaptiveIcons: Boolean = FeatureFlags.adaptiveIcons
    val iconLoader: IconLoader = IconLoader(context)
    /**
     * Every label write in this class recomputes normalizedLabel through this sanitizer.
     */
    private val sanitizer: Sanitizer = Sanitizer(core)

    /**
     * Dispatches on type: 0 uses the system shortcut info, so a null info gives null; 1 decodes
     * originalIcon; 2 is a search or link shortcut; 3 is a folder. Any other value throws
     * SwitchCaseException.
     */
    private fun resolveIcon(entity: ShortcutEntity, info: AppShortcutInfo?): Drawable? {
        return when(entity.type) {
            // The icon is requested at the display's density; a null info short-circuits to null,
            // which loadIcon treats as "no icon yet".
            0 -> info?.getIcon(context.resources.displayMetrics.densityDpi)
            1 -> IconManager.decodeBitmapIcon(entity.originalIcon)
            2 -> {
                val packageName = entity.packageName
                // fromShortcut sets 0x100 for quickSearch, tempDeepLink and suggestion types; for
                // example, flags 0x100 gives the tinted search icon, while flags 0 goes on to the
                // category check.
                val isSearch = entity.flags and 0x100 == 0x100

                if (isSearch) {
                    val icon = ResourceHelper.getDrawable(context, R.drawable.ic_search_24dp)
                    IconResolver.applyTintedFrame(core, icon, packageName)
                } else {
                    // categories is the newline-joined string, so a value holding several
                    // categories never equals "open" and is passed whole to getCategoryIcon.
                    val category = entity.categories
                    // With no category, or "open", the icon comes from iconRes parsed as a
                    // Uri.
                    if (category.isEmpty() || category == "open") {
                        // A null iconRes passes a null Uri; the label and package are passed as
                        // well.
                        IconResolver.resolveShortcutIcon(core, entity.iconRes?.let { Uri.parse(it) }, entity.label, packageName)
                    } else {
                        IconResolver.getCategoryIcon(core, category, packageName)
                    }
                }
            }
            // The folder icon uses only fixed resources and two colors, with no entity fields.
            3 -> FolderDrawable(context, ResourceHelper.getDrawable(context, R.drawable.ic_folder_24dp), ResourceHelper.getColor(context, R.color.niagara_dark_blue), ResourceHelper.getColor(context, R.color.background_light))
            else -> throw SwitchCaseException(entity.type)
        }
    }

    fun createEntity(info: AppShortcutInfo, isRestoring: Boolean, source: AppSource? = null, id: Int = 0): ShortcutEntity {
        AppLauncher.checkSerialNumber(info.userId)
        // The returned handle is not used here.
        core.userProfiles.handleOf(info.userId)

        val label = info.longLabel?.toString()
        val shortLabel = info.shortLabel?.toString() ?: ""
        val packageName = info.packageName
        val user = info.userId
        val className = info.activity?.className

        // Only restoring looks up an app ID, using the source first and then package plus class;
        // new entities start with 0.
        val appId = if (isRestoring) lookupId(source, packageName, className, user) else 0
        val shortcutId = info.id
        val sanitizedLabel = sanitizer.sanitize(shortLabel)
        // The long label is kept only when it differs: short "Mail" with long "Compose mail"
        // stores the long label, while "Mail" and "Mail" store null.
        val longLabel = if (shortLabel != label) label else null

        // Bit layout: 2 pinned, 4 removable, 8 disabled, 16 dynamic, 32 declared. For example, a
        // pinned dynamic shortcut gets 2 or 16 = 18.
        val flags = (if (info.isPinned) 2 else 0) or
                (if (!info.isEnabled) 8 else 0) or
                (if (info.isDynamic) 16 else 0) or
                (if (info.isDeletable) 4 else 0) or
                (if (info.isImmutable) 32 else 0)

        val rank = info.rank

        // Example: ["a", "b"] becomes "a\nb". A category that already holds a newline would make
        // the joined value ambiguous, so SeparatorValidator throws EntityException for it.
        val categories = info.categories.run { if (isEmpty()) "" else joinToString(separator = "\n", transform = SeparatorValidator) }
        // Each intent is serialized with toUri(0) before joining, and IntentUriValidator rejects
        // any URI that contains a newline.
        val intents = info.intents.run { if (isEmpty()) "" else joinToString(separator = "\n", transform = IntentUriValidator) }

        return ShortcutEntity(
                id,
                packageName, className, user,
                shortcutId, intents, categories,
                shortLabel, null, sanitizedLabel,
                flags,
                null, 0,
                info.timestamp, 0,
                appId, appId, 0,
                null, longLabel,
                rank
        ).apply {
            // The same info is passed on, because resolveIcon reads it for type 0.
            loadIcon(this, info)
        }
    }

    fun fromShortcut(shortcut: SesameShortcut, source: AppSource?, action: ShortcutAction, id: Int = 0): ShortcutEntity {
        val type = shortcut.type
        // App components are not shortcuts, so they are rejected before any lookup.
        if (type == "appComponent") {
            throw EntityException("Shortcut is an app")
        }

        val packageName = shortcut.packageName
        // unflattenFromString gives null for a malformed string; className is then null, and
        // lookupId skips its component step.
        val componentName = shortcut.componentName?.let { ComponentName.unflattenFromString(it) }?.className
        val appId = lookupId(source, packageName, componentName)
        // Search-like types get a normalized label and the 0x100 flag that resolveIcon checks.
        val isSearch = type == "quickSearch" || type == "tempDeepLink" || type == "suggestion"

        val shortLabel = shortcut.plainLabel.run {
            if (isSearch) {
                StringUtils.normalizeLabel(this)
            } else {
                this
            }
        }

        // The entity is bound to the current profile's serial, not to any user carried by the
        // shortcut.
        return ShortcutEntity(
                id,
                packageName ?: "", componentName, core.userProfiles.serialOf(core.userProfiles.userHandle),
                shortcut.type, action.intent.toUri(0), "",
                shortLabel, null, sanitizer.sanitize(shortLabel),
                if (isSearch) 0x100 else 0,
                null, 0,
                System.currentTimeMillis(), 2,
                appId, appId, 0,
                shortcut.iconUri?.toString(), null,
                0
        ).apply {
            loadIcon(this, null)
        }
    }

    fun fromInstallIntent(intent: Intent, id: Int = 0): ShortcutEntity {
        val installIntent: Intent?
        if (!intent.hasExtraOfType("android.intent.extra.shortcut.INTENT", Intent::class.java) ||
                !intent.hasExtraOfType("android.intent.extra.shortcut.ICON_RESOURCE", Intent.ShortcutIconResource::class.java) ||
                !intent.hasExtraOfType("android.intent.extra.shortcut.ICON", Bitmap::class.java)) {
            // Throws unless hasExtraOfType accepts all three extras.
            throw EntityException("shortcut intent invalid")
        } else {
            installIntent = intent.getParcelableExtra("android.intent.extra.shortcut.INTENT")
            if (installIntent == null) {
                throw EntityException("launch intent null")
            }
        }

        // The explicit component's package wins over the intent's package; if both are null, "" is
        // stored and lookupId returns 0.
        val packageName = installIntent.component?.packageName ?: installIntent.`package`
        val iconExtra = intent.getParcelableExtra<Parcelable?>("android.intent.extra.shortcut.ICON")
        val iconName: String?

        var drawable: Drawable? = null

        // A Bitmap extra takes priority; the icon resource is read only when the ICON extra is not
        // a Bitmap.
        if (iconExtra != null || intent.hasExtra("android.intent.extra.shortcut.ICON_RESOURCE")) {
            if (iconExtra is Bitmap) {
                iconName = null
                drawable = BitmapIconDrawable(iconExtra)
            } else {
                val iconResource = intent.getParcelableExtra<Parcelable?>("android.intent.extra.shortcut.ICON_RESOURCE")
                if (iconResource is Intent.ShortcutIconResource) {
                    iconName = iconResource.resourceName
                    val icon = iconLoader.loadResource(iconResource, 0)

                    // With adaptive icons on, an adaptive drawable is rasterized; if toBitmap
                    // yields null, drawable stays null.
                    drawable = if (FeatureFlags.adaptiveIcons && icon is AdaptiveIconDrawable) IconManager.toBitmap(icon)?.let { BitmapIconDrawable(it) } else icon
                } else {
                    iconName = null
                }
            }
        } else {
            iconName = null
        }

        // With no bitmap, preFetched is null, so the entity gets null bytes and a hash of 0.
        val preFetched = IconManager.toBitmap(drawable)?.let { IconFingerprint(it) }

        val user  = core.userProfiles.serialOf(core.userProfiles.userHandle)
        // A missing NAME extra throws, even after the icon work is done.
        val shortLabel = intent.getStringExtra("android.intent.extra.shortcut.NAME") ?: throw EntityException("shortcut doesn't have a label")

        val appId      = lookupId(null, packageName, null)
        // The flag is added before serialization so that the stored URI carries it; this changes
        // the Intent taken from the extras.
        installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        val intentUri: String
        try {
            // Serialization failures are rethrown as EntityException, so callers see only one
            // exception type.
            intentUri = installIntent.toUri(0)
        } catch (e: Exception) {
            throw EntityException("shortcut intent couldn't be serialized.")
        }

        return ShortcutEntity(
                id,
                packageName ?: "", null, user, "",
                intentUri,
                "", shortLabel, null, sanitizer.sanitize(shortLabel),
                0,
                preFetched?.bytes, preFetched?.hash ?: 0,
                System.currentTimeMillis(), 1,
                appId, appId, 0,
                iconName, null,
                0
        ).apply {
            // The pre-fetched bytes and hash survive only if loadIcon returns early; any resolved
            // drawable overwrites them.
            loadIcon(this, null)
        }
    }

    /**
     * With allowLazy true, an unresolved icon leaves iconBytes and iconColor unchanged; with
     * false, a tinted link icon is fingerprinted instead.
     */
    fun loadIcon(ent: ShortcutEntity, info: AppShortcutInfo?, allowLazy: Boolean = true) {
        // Entities whose icon was set explicitly (0x40) keep it.
        if (ent.flags and 0x40 == 0x40) {
            return
        }

        val icon = resolveIcon(ent, info) ?: if (allowLazy) {
            return
        } else {
            val icon = ResourceHelper.getDrawable(context, R.drawable.ic_link_24dp)
            IconResolver.applyTintedFrame(core, icon, ent.packageName)
        }
        // This uses the adaptiveIcons value captured at construction.
        val fingerprint = iconLoader.fingerprint(icon, adaptiveIcons)

        // The fingerprint hash is kept in iconColor next to the bytes; applyIcon and copyState
        // move the two together.
        ent.iconBytes = fingerprint.bytes
        ent.iconColor = fingerprint.hash
    }

    fun applyIcon(ent: ShortcutEntity, preFetched: IconFingerprint?, callbacks: AppShortcutsCallback) {
        // The old 0x40 bit must be read before flags is rewritten below, because the else branch
        // depends on it.
        val wasLazy = ent.flags and 0x40 == 0x40

        // Always apply the flags, even if no icon was given.
        ent.flags = if (preFetched != null) {
            ent.flags or 0x40
        } else {
            ent.flags and 0x40.inv()
        }

        // A null preFetched on an entity that had no explicit icon only clears the bit and changes
        // nothing else.
        if (preFetched != null) {
            ent.iconBytes = preFetched.bytes
            ent.iconColor = preFetched.hash
        } else if (wasLazy) {
            // The explicit icon was removed, so load the default icon in its place.
            val info = if (ent.type == 0 && FeatureFlags.pinnedIcons) {
                // Type 0 needs fresh system shortcut info, fetched through the callbacks with the
                // handle for the stored user serial.
                callbacks.getShortcut(ent.packageName, core.userProfiles.handleOf(ent.user), ent.shortcutId)
            } else {
                null
            }
            // 0x40 is already cleared at this point, so loadIcon does not return early.
            loadIcon(ent, info)
        }
    }

    /**
     * Lookup order: source, then package plus component, then the first ID for the package.
     * Returns 0 when none match or packageName is null.
     */
    private fun lookupId(source: AppSource? = null, packageName: String? = null, componentName: String? = null, user: Long = core.userProfiles.serialOf(core.userProfiles.userHandle)): Int {
        // Each step returns the first match, so a source hit wins even when packageName is null.
        val dao = core.database.appDao

        if (source != null) {
            // Check with the provided source first.
            val sourceUser = core.userProfiles.serialOf(source.user)
            // The source's own user serial is used here, not the user parameter.
            val id = dao.findId(source.packageName, source.className, sourceUser)
            if (id != null) {
                return id.toInt()
            }
        }

        if (packageName == null) {
            return 0
        }

        if (componentName != null) {
            // Look up by package and component name.
            val id = dao.findId(packageName, componentName, user)
            // findId gives a nullable number, which is narrowed with toInt.
            if (id != null) {
                return id.toInt()
            }
        }

        // Fall back to the first ID stored for the package.
        return dao.getByPackage(packageName, user).firstOrNull()?.id() ?: 0
    }

    /**
     * Example: "Mail" overridden to "Inbox" saves "Mail"; a second override to "Work" keeps
     * "Mail"; clearing restores "Mail" and drops the saved copy.
     */
    fun setLabelOverride(ent: ShortcutEntity, label: String?) {
        // 0x80 marks an overridden label; the original label is kept to restore it later.
        val hadOverride = ent.flags and 0x80 == 0x80
        val hasOverride = label != null
        if (hasOverride) {
            // The original is saved only on the first override, so later overrides do not replace
            // it with an earlier override.
            if (!hadOverride) {
                ent.originalLabel = ent.label
            }
            ent.label = label.toString()
        } else {
            if (!hadOverride) {
                // Clearing a label that was never overridden is a no-op, and the flags stay as
                // they are.
                return
            }
            // If no original was saved, the current label is kept.
            ent.label = ent.originalLabel ?: ent.label
            ent.originalLabel = null
        }
        ent.flags = if (hasOverride) {
            ent.flags or 0x80
        } else {
            ent.flags and 0x80.inv()
        }
        // The label is re-sanitized for both setting and clearing.
        ent.normalizedLabel = sanitizer.sanitize(ent.label)
    }

    fun copyState(from: ShortcutEntity, to: ShortcutEntity) {
        // Only entities with type 0 may be copied between; anything else throws
        // IllegalStateException.
        check(from.type == 0 && to.type == 0)

        val flags = from.flags
        to.fallbackAppId = from.fallbackAppId
        to.appId = from.appId
        // The id is copied too, so `to` takes over the identity of `from`.
        to.id = from.id

        val customIcon = flags and 0x40
        val customLabel = flags and 0x80
        // Bits are only added, never cleared; for example, from 0x62 and to 0x10 give 0x70, and
        // the pinned bit 2 is not copied.
        to.flags = to.flags or (flags and 0x20) or customIcon or customLabel
        // Icon and label values move only when `from` marks them as explicit; otherwise `to` keeps
        // its own.
        if (customIcon == 0x40) {
            to.iconBytes = from.iconBytes
            to.iconColor = from.iconColor
        }
        if (customLabel == 0x80) {
            to.label = from.label
            to.normalizedLabel = from.normalizedLabel
        }
        // These fields are copied whatever the flags.
        to.originalIcon = from.originalIcon
        to.usage = from.usage
        to.originalLabel = from.originalLabel
        to.originalIconColor = from.originalIconColor
    }

    /**
     * Only bit 2 of flags changes; every other bit is kept.
     */
    fun setPinned(ent: ShortcutEntity, pin: Boolean) {
        // Example: 18 unpinned gives 16, and 16 pinned gives 18.
        ent.flags = if (pin) {
            ent.flags or 2
        } else {
            ent.flags and 2.inv()
        }
    }

    /** Responsible for ensuring that the provided string does not contain separators. */
    private object SeparatorValidator: (String) -> CharSequence {
        override fun invoke(value: String): CharSequence {
            // Any newline fails, because newline is the list separator.
            if (value.contains("\n")) {
                throw EntityException("intent contains separator")
            }
            return value
        }
    }

    /** Responsible for ensuring that the provided Intent does not contain special separators. */
    private object IntentUriValidator: (Intent) -> CharSequence {
        override fun invoke(intent: Intent): CharSequence {
            // This is the same toUri(0) form that createEntity stores.
            val uri = intent.toUri(0)
            if (uri.contains("\n")) {
                throw EntityException("intent contains separator")
            }
            return uri
        }
    }
}

/*
 * Abstract base for launcher list items, holding a model, an owner package, bound display data and
 * a lazily loaded icon. Subclasses call bind to set the label, sort label, section, rank,
 * priority, position and initial icon, and they supply loadIcon. The icon is loaded on the IO
 * dispatcher by loadIconAsync, either directly or through setImageAsync, which hands the coroutine
 * job to an ImageTarget. Equality and hashing use only the model, and the companion chooses
 * between two comparators based on a boolean preference. Anything that reads the label, including
 * getId, toString and both comparators, needs bind to have run first.
 */
package weather

import android.content.Context
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import dralalio.launcher.core.LauncherImpl
import dralalio.launcher.dialog.DialogHandle
import dralalio.launcher.scrollbar.NavItem
import dralalio.launcher.util.ActivityOptionsHelper
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Suppress("MemberVisibilityCanBePrivate")
abstract class ItemInfo(
    private val launcher: AppComponent,
    private val owner: PackageUser,
    private val model: ItemOperation
) : ItemSource {
    protected val context: Context = launcher.context
    /**
     * label and sortLabel are set only by bind. Reading them earlier, including through toString
     * or getLabel, throws.
     */
    private lateinit var label: String
    private lateinit var sortLabel: String
    private var rank: Int = 0
    open lateinit var section: NavItem
        protected set
    /**
     * Priority and position are held in AtomicInteger, so single gets and sets are atomic without
     * locking.
     */
    private val priority = AtomicInteger()
    private val position = AtomicInteger()
    /**
     * This is the earliest time at which isRefreshDue returns true; starting at 0 makes the first
     * call with a non-negative time return true.
     */
    private var lastRefreshTime: Long = 0
    private var icon: Drawable? = null
    /**
     * Set by bind when it is given a non-null icon, and by loadIconAsync once loadIcon has run.
     */
    private var isLoaded = false

    override fun isLoaded(): Boolean = isLoaded

    abstract fun launch(
        activity: LauncherImpl,
        sourceView: View? = null,
        listItem: ListItemBase? = null,
        options: Bundle? = ActivityOptionsHelper.fromView(sourceView)
    )

    override fun getIcon(): Drawable? {
        return icon
    }

    fun getPriority(): Int = priority.get()

    fun getPosition(): Int = position.get()

    /**
     * A loaded item sets its image right away. Otherwise a coroutine is launched on launcher and
     * its job is given to the target, and the icon is only applied if that job is still active
     * after loading.
     */
    fun setImageAsync(target: ImageTarget) {
        if (isLoaded()) {
            target.setImage(getIcon())
        } else {
            val job = launcher.launch {
                loadIconAsync()

                if (isActive) {
                    target.setLoadedImage(getIcon())
                }
            }
            target.setJob(job)
        }
    }

    /**
     * The loaded flag is set even when loadIcon returns null, so a null icon is not loaded again
     * unless setLoaded(false) is called.
     */
    suspend fun loadIconAsync(): Drawable? {
        if (!isLoaded()) {
            setIcon(withContext(Dispatchers.IO) { loadIcon() })
            setLoaded(true)
        }
        return getIcon()
    }

    override fun getLabel(): CharSequence {
        return label
    }

    protected fun launchItem(activity: LauncherImpl, listItem: ListItemBase?) {
        // The launch is recorded under the owner's package name.
        activity.mostUsedApps.onAppLaunched(ownerId)
    }

    fun setPriority(value: Int) {
        priority.set(value)
    }

    fun getSortLabel(): String {
        return sortLabel
    }

    fun getOwner(): PackageUser = owner

    /**
     * This returns true at most once per window and pushes the next due time 30 * 60_000 =
     * 1,800,000 ahead. For example, a call at 1,000 returns true and sets 1,801,000, a call at
     * 1,000,000 then returns false, and a call at 1,801,000 returns true.
     */
    fun isRefreshDue(current: Long): Boolean {
        return if (current >= lastRefreshTime) {
            lastRefreshTime = current + 30 * 60_000
            true
        } else {
            false
        }
    }

    val modelType: Int get() {
        return model.type
    }

    override fun toString(): String {
        return "$label($model)"
    }

    open fun onInflate(activity: LauncherImpl, bounds: Rect?, extras: Bundle?) {
    }

    open fun onActivate(activity: LauncherImpl) {
        // By default activation is unsupported, so subclasses that can be activated must override
        // this.
        throw UnsupportedOperationException()
    }

    open val isRemovable: Boolean get() = false

    open fun isMovable(): Boolean = true

    open val isPersistable: Boolean get() {
        return false
    }

    protected fun getLauncher(): AppComponent = launcher

    /**
     * The id is the bound label, so two items with the same label share an id even when their
     * models differ.
     */
    fun getId(): String {
        return label
    }

    fun getModel(): ItemOperation {
        return model
    }

    /**
     * The item's model: its id and type.
     */
    val info: ItemOperation get() = model

    open fun setIcon(icon: Drawable?) {
        this.icon = icon
    }

    @Suppress("WeakerAccess")
    protected fun bind(
        modelId: Int,
        label: String,
        sortLabel: String,
        icon: Drawable?,
        rank: Int,
        section: NavItem,
        priority: Int,
        position: Int
    ) {
        // The modelId argument must match model.id, otherwise an IllegalArgumentException is thrown
        // before any field is set.
        require(modelId == model.id) { "id doesn't match: $modelId vs ${model.id}" }

        this.label = label
        this.sortLabel = sortLabel
        this.rank = rank
        this.section = section
        this.priority.set(priority)
        this.position.set(position)
        // Because setIcon is open, a subclass override runs here, and the loaded flag is read back
        // through getIcon afterwards. A null icon leaves the item to be loaded lazily.
        this.setIcon(icon)
        setLoaded(getIcon() != null)
    }

    protected fun openRemoveConfirmationDialog(
        messageRes: Int,
        action: (DialogHandle, View) -> Unit
    ) {
        // The icon is loaded before the dialog is requested, which may mean IO work, so the dialog
        // always has it available.
        launcher.launch {
            val icon = loadIconAsync()

            launcher.dialogManager.requestDialog {
                setTitle(label)
                setImage(icon, false)
                setMessageRes(messageRes)
                setButtonsRes(
                    R.string.button_okay,
                    action = action
                )
                setCancelButton()
            }
        }
    }

    abstract override fun loadIcon(): Drawable?

    open fun setLoaded(loaded: Boolean) {
        isLoaded = loaded
    }

    open val isLoadable: Boolean get() = true

    override val isHidden: Boolean get() = false

    open fun isSelectable(): Boolean = false

    open val isDraggable: Boolean get() = false

    /**
     * Equality and hashCode depend on model alone, so items with the same model are equal even if
     * their label, sort label or icon differ.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ItemInfo) return false

        return model == other.model
    }

    fun persist(): ItemInfo {
        // The model is validated before the isPersistable check.
        model.validate()
        check(isPersistable) { "ItemInfo can only be persisted if isPersistable is set to true" }

        return this
    }

    val ownerId: String get() {
        return owner.packageName
    }

    fun getRank(): Int = rank

    override fun hashCode(): Int {
        return model.hashCode()
    }

    companion object {
        private val defaultComparator = Comparator<ItemInfo> { a, b ->
            var result: Int = a.section.compareTo(b.section)

            if (result == 0) {
                result = a.sortLabel.compareTo(b.sortLabel)
            }

            if (result == 0) {
                // Ties on section and sort label fall back to model id, with the higher id sorting
                // first.
                result = b.model.id - a.model.id
            }

            result
        }

        fun getDefaultComparator() = defaultComparator

        /**
         * Orders by section, then higher priority first, then higher position first, then sort
         * label, and finally higher model id first.
         */
        private val smartSortComparator = Comparator<ItemInfo> { a, b ->
            var result = a.section.compareTo(b.section)

            if (result != 0) {
                result
            } else {
                // Example: priority 2 for a and 5 for b give 3, which is positive, so b sorts
                // first.
                result = b.getPriority() - a.getPriority()

                if (result != 0) {
                    result } else {
                    result = b.getPosition() - a.getPosition()

                    if (result != 0) {
                        result } else {
                        result = a.sortLabel.compareTo(b.sortLabel)

                        if (result != 0) {
                            result } else {
                            b.model.id - a.model.id
                        }
                    }
                }
            }
        }

        fun getSmartSortComparator() = smartSortComparator

        fun getSortComparator(launcher: AppComponent): Comparator<ItemInfo> {
            // When the preference is unset, smart sort is used.
            return if (launcher.preferences.getBoolean("dralalio.launcher.key.SMART_SORT", true)) {
                getSmartSortComparator()
            } else {
                getDefaultComparator()
            }
        }
    }
}

package dralalio.launcher.notification

import android.view.View

import weather.AbstractItem
import weather.ExpandableViewHolder
import weather.HsiAdapter.HsiViewHolder
import weather.HsiAdapter.NotificationViewHolder
import weather.HsiType
import weather.NotificationGroup
import weather.ListItemBase

import dralalio.launcher.scrollbar.NavItem

import dralalio.launcher.R

import dralalio.launcher.core.TileHost

class ExpandableNotificationItem(
    host: TileHost,
    group: NotificationGroup,
    notification: NotificationItem,
    hsiType: HsiType,
    hsiLevel: Int
) : AbstractItem(host, 4, hsiType, hsiLevel, group.adapterPosition, group.itemKey) {

    constructor(host: TileHost, item: AbstractItem, notification: NotificationItem) :
        this(host, item, notification, item.hsiType, item.hsiLevel)

    constructor(host: TileHost, group: NotificationGroup, notification: NotificationItem) :
        this(host, group, notification, HsiType.NONE, 0)

    val group: NotificationGroup
    val notification: NotificationItem
    private var viewType: Int

    init {
        // Another ExpandableNotificationItem can't serve as the group; passing one throws.
        if (group is ExpandableNotificationItem) {
            throw RuntimeException()
        }
        this.group = group
        this.notification = notification
        // The view type starts from the group's and is cached here, so setViewType updates both
        // copies.
        this.viewType = group.viewType
        this.flags = this.flags or 1
    }

    override fun onEvent(position: Int, event: Int) {
        // Event 16 is dropped when the notification says to ignore it; all other events reach
        // onClick.
        if (event == 16) {
            if (notification.shouldIgnore(host, false)) {
                return
            }
        }
        callbacks.onClick(position)
        // The rows of the app's notifications show under this row while it is expanded.
        host.launcherScreen.refreshNotifications()
    }

    /** The row stands where its app's row stands in the home list now. */
    override fun getAdapterPosition(): Int = group.adapterPosition

    /** The row sits in its app's section. */
    override val navItem: NavItem
        get() = (group as? AppRow)?.row?.navItem ?: super.navItem

    /**
     * The rows of the app's notifications, shown under this row while it is expanded: one
     * [NotificationRowItem] a notification, in the order of the app's queue.
     */
    fun notificationRows(): List<ListItemBase> {
        val queue = host.notificationManager.listener?.registry?.getGroup(notification.user) ?: return emptyList()
        return queue.getItems().mapIndexed { index, item ->
            NotificationRowItem(host, item, item.getOrCreateState(), index, false, false)
        }
    }

    override fun setViewType(viewType: Int) {
        group.viewType = viewType
        this.viewType = viewType
    }

    override fun onViewClick(holder: HsiViewHolder, view: View) {
        when (view.id) {
            R.id.expand_button -> {
                // The expand button expects an ExpandableViewHolder; any other holder fails the
                // cast.
                val expandableHolder = holder as ExpandableViewHolder
                host.tiles.onExpandChanged(adapterPosition)
            }
            else -> super.onViewClick(holder, view)
        }
    }

    override fun bindViewHolder(holder: HsiViewHolder) {
        // Fails with IllegalArgumentException before super binds anything.
        require(holder is NotificationViewHolder)

        super.bindViewHolder(holder)
        notification.bindContent(adapterPosition, holder)
    }

    override fun getViewType() = viewType

    fun toggleExpanded(holder: HsiViewHolder) {
        notification.bindTitle(holder as NotificationViewHolder)
    }

}

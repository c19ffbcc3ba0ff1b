/*
 * A home-list row for one notification, which does its work through its NotificationItem
 * presenter. The presenter binds the row into a notification view holder, starts drags and opens
 * content. Rows are compared by the presenter's key, flags and position, so the list can tell a
 * moved row from a changed one.
 */
package dralalio.launcher.notification

import android.view.View
import dralalio.launcher.core.LauncherImpl
import dralalio.launcher.util.FeatureFlags
import weather.DragSettings
import weather.HsiAdapter.HsiViewHolder
import weather.HsiAdapter.NotificationViewHolder
import weather.ItemIds
import weather.ItemType
import weather.ListItemBase
import weather.NotificationListItem
import weather.TileManager

/**
 * Every instance takes a new id from ItemIds.shared, so rows are matched by hasSameItemKey, which
 * compares the presenters' keys, and not by that id.
 */
class NotificationRowItem(core: LauncherImpl, override val presenter: NotificationItem, val state: NotificationContent, private val index: Int, private val passive: Boolean, private val selected: Boolean) : ListItemBase(core, 5, ItemIds.shared.next()), NotificationListItem {
  /** Set once, in init; see [setExtraFlags]. */
  private var extraFlagsValue = 0

  override val extraFlags: Int
    get() = extraFlagsValue

  init {
    // Extra flags are fixed at construction from whether the presenter is selectable then.
    setExtraFlags(if (presenter.isSelectable()) 3 else 0)
  }

  override fun startDrag(holder: HsiViewHolder, view: View): Boolean {
    // A drag starts only when both the flag and the drag setting are on. Otherwise false reports
    // that none started.
    if (FeatureFlags.smartFlag && DragSettings.current.isEnabled()) {
      presenter.startDrag(view)
      return true
    }
    return false
  }

  override fun onDimensionsChanged(width: Int, height: Int) {
    // Only the width reaches the tiles, and only when the presenter asks for a resize.
    if (presenter.shouldResize(owner, false)) {
      owner.tiles.updateWidth(width)
    }
  }

  override fun getItemType(): ItemType {
    return ItemType.NOTIFICATION
  }

  override fun getIndex(): Int {
    return index
  }

  override fun hasSameItemKey(other: ListItemBase): Boolean {
    if (this === other) return true
    if (other !is NotificationRowItem) return false
    return presenter.hasSameKey(other.presenter)
  }

  override fun hasSameFlagsAndPosition(other: ListItemBase): Boolean {
    // Throws IllegalArgumentException unless other is also a NotificationRowItem.
    require(other is NotificationRowItem)
    // Flags are compared first; position is checked only when they match.
    if (!presenter.hasSameFlags(other.presenter)) return false
    return presenter.hasSamePosition(other.presenter)
  }

  override fun onBindView(holder: HsiViewHolder, view: View) {
    // Passive items never open content.
    if (passive) return

    if (presenter.openContent(owner, view)) {
      // With no expanded row the open request is dropped.
      val expandedPosition = owner.tiles.expandedPosition.takeIf { it != TileManager.NO_POSITION } ?: return
      // The tiles take the expanded position before the home list refreshes its notifications.
      owner.tiles.onExpandChanged(expandedPosition)
      owner.launcherScreen.refreshNotifications()
    }
  }

  override fun bindContent(holder: HsiViewHolder) {
    // The holder must be a NotificationViewHolder; any other holder type fails the cast with a
    // ClassCastException.
    presenter.bind(owner, holder as NotificationViewHolder, selected)
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is NotificationRowItem) return false
    // The base class must also match. hashCode combines the same two parts.
    if (!super.equals(other)) return false

    // Presenters are compared with their own equals, and hashCode below mixes in the same value.
    if (presenter != other.presenter) return false

    return true
  }

  private fun setExtraFlags(flags: Int) {
    extraFlagsValue = flags
  }

  override fun hashCode(): Int {
    var result = super.hashCode()
    result = 31 * result + presenter.hashCode()
    return result
  }
}

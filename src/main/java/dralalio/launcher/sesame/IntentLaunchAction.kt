package dralalio.launcher.sesame

import android.content.Intent
import android.os.Bundle
import android.view.View
import dralalio.launcher.core.LauncherImpl
import dralalio.launcher.scrollbar.NavItem
import weather.LaunchItemBase
import weather.ListItemBase

class IntentLaunchAction(screen: LauncherImpl, private val intent: Intent) : LaunchItemBase(screen, 10) {
  override var section: NavItem = NavItem.none
    protected set

  /**
   * Ignores the view, item and bundle: it always starts the intent given at construction through
   * the screen's context.
   */
  override fun launch(screen: LauncherImpl, view: View, item: ListItemBase, bundle: Bundle?) {
    screen.context.startActivity(intent)
  }
}

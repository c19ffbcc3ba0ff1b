package dralalio.launcher.sesame

import android.content.Intent
import android.os.Bundle
import android.view.View
import dralalio.launcher.core.ScreenComponent
import dralalio.launcher.scrollbar.NavItem
import dralalio.launcher.util.AppLauncher
import weather.LaunchItemBase
import weather.ListItemBase

class IntentLaunchAction(screen: ScreenComponent, private val intent: Intent) : LaunchItemBase(screen, 10) {
  override var sizeSpec: NavItem = NavItem.empty()
    protected set

  /**
   * Ignores the view, item and bundle: it always starts the intent given at construction through
   * AppLauncher.
   */
  override fun launch(screen: ScreenComponent, view: View, item: ListItemBase, bundle: Bundle?) {
    AppLauncher.launch(screen.context, intent)
  }
}

package weather

import android.view.View
import dralalio.launcher.core.LauncherImpl

/** A notification row with an expand button (`R.id.expand_button`) that shows its whole content. */
open class ExpandableViewHolder(launcher: LauncherImpl, listener: HsiListener, view: View) :
    HsiAdapter.NotificationViewHolder(launcher, listener, view)

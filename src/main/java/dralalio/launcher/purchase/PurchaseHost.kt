package dralalio.launcher.purchase

import dralalio.launcher.core.LauncherImpl
import dralalio.launcher.purchase.ui.PurchaseProActivity

/**
 * What the purchase screen's backgrounds get from the screen that shows them.
 */
interface PurchaseHost {
    /** The purchase screen. */
    val activity: PurchaseProActivity

    /** The app's component; its purchaseHelper is the purchase model. */
    val component: LauncherImpl

    /** The promotion running now, if any. */
    val banner: PromoBanner?
}

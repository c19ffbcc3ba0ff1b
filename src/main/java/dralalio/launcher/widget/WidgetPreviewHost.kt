/*
 * Lets preview rows reach what they need from their screen without depending on it: the package
 * manager, the label normalizer, the target a picked widget is bound into, and the bounds of a
 * preview's height.
 */
package dralalio.launcher.widget

import android.content.pm.PackageManager
import weather.Sanitizer
import weather.WidgetItemInfo

/**
 * The widget picker screen as its preview rows see it: where a picked widget goes, the range of
 * preview heights, and what the labels need.
 */
interface WidgetPreviewHost {
    fun packageManager(): PackageManager

    /**
     * Makes the form of a label that the list sorts and searches by.
     */
    fun textNormalizer(): Sanitizer

    /**
     * Where a widget picked on this screen goes.
     */
    fun bindTarget(): WidgetItemInfo

    fun minPreviewHeight(): Int

    fun maxPreviewHeight(): Int
}

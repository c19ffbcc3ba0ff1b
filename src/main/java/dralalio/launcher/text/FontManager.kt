package dralalio.launcher.text

import dralalio.launcher.R
import dralalio.launcher.core.LauncherContext
import dralalio.launcher.dialog.ItemDialogModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

class FontManager {

    fun openFontChooser(activity: LauncherContext) {
        activity.launch {
            val customFonts = withContext(Dispatchers.IO) {
                var fonts: List<File>? = null
                try {
                    if (customFontDir.exists()) {
                        val files = customFontDir.listFiles()
                        if (files != null) {
                            fonts = files.toList()
                        }
                    }
                } catch (e: SecurityException) {
                    // an unreadable font folder counts as empty
                }
                // A missing folder, a null listing or a SecurityException all give an empty list.
                fonts ?: emptyList()
            }
            openFontChooserInternal(activity, customFonts, FontTypeOption(fontType)) { holder ->
                require(holder is FontListAdapter.Holder.CustomFontHolder)
                // Custom rows are bound from the same list the chooser shows.
                bindCustomFontItem(holder, activity, customFonts)
            }
        }
    }

    private fun openFontChooserInternal(
        activity: LauncherContext,
        customFonts: List<File>,
        selected: FontTypeOption,
        bindCustomFont: (ItemDialogModel<FontOption>.ItemHolder) -> Unit
    ) {
        // Types 1 and 3 are actions rather than fonts, so they open their own screens and return
        // before anything is applied.
        val onFontChosen: (FontOption) -> Unit = chosen@{ option ->
            if (option is FontTypeOption) {
                when (option.type) {
                    // hybrid mode settings
                    1 -> {
                        activity.dialogManager.show {
                            title(R.string.font_hybrid_mode)
                            message(R.string.font_hybrid_summary_mode)
                            toggle(activity.switchColors, hybridMode) { _, checked ->
                                hybridMode = checked
                            }
                            // Closing the hybrid mode dialog reopens the chooser, so the user goes
                            // back to the font list.
                            onDismiss { _, _ ->
                                openFontChooser(activity)
                            }
                        }
                        return@chosen
                    }
                    // import a custom font
                    3 -> {
                        importCustomFont(activity)
                        return@chosen
                    }
                }
            }
            // Choosing the option that was selected when the list opened does nothing, so the
            // require below never sees an unchanged type.
            if (selected == option) {
                return@chosen
            }
            activity.launch {
                // let the chooser close before the font is applied
                delay(300)
                when (option) {
                    is FontTypeOption -> {
                        val newType = option.type
                        // This throws if the type did not change.
                        require(fontType != newType)
                        fontType = newType
                        applyFont()
                    }

                    is CustomFontOption -> {
                        if (launcher.features.customFontsEnabled()) {
                            setCustomFont(option.file)
                        } else {
                            showCustomFontUnavailable(activity)
                        }
                    }
                }
            }
        }
        showFontList(activity, customFonts, selected, bindCustomFont, onFontChosen)
    }
}

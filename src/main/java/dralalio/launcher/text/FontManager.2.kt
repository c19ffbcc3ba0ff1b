package dralalio.launcher.text

import android.content.Intent
import android.text.SpannableStringBuilder
import dralalio.launcher.R
import dralalio.launcher.core.LauncherHost
import dralalio.launcher.ui.BaseActivity
import dralalio.launcher.util.ExternalLinks
import java.lang.ref.WeakReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FontManager {
    fun openFontChooser(launcher: LauncherHost) {
        scope.launch {
            // Fonts load on the IO dispatcher so disk work stays off the caller's thread. The
            // sheet opens only once loading finishes, back in the scope's context.
            val list = withContext(Dispatchers.IO) {
                loadFonts()
            }
            launcher.dialogs.show(
                FontPickerDialog.FontSheet(launcher) {
                    setFonts(list)
                }
            )
        }
    }

    fun openCustomFontDialog(launcher: LauncherHost) {
        launcher.dialogs.show(
            FontPickerDialog.FontSheet(launcher) {
                setTitleRes(R.string.font_add_custom_font)
                setCancelable()
                val builder = SpannableStringBuilder()
                builder.append(this@FontManager.context.getString(R.string.font_add_custom_font_summary))
                // The space keeps the summary and the appended link from running together.
                builder.append(' ')
                ExternalLinks.appendLearnMoreLink(
                    this@FontManager.context,
                    builder,
                    "https://help.fonts.example/article/79-custom-fonts"
                )
                setMessage(builder, true)
                // The file-picker action appears only when the purchase check passes. Otherwise
                // the negative action goes through purchaseHelper instead.
                if (purchaseState.getNiagaraPro().isPurchased()) {
                    setPositiveAction(R.string.font_add_custom_font_button) { _, _ ->
                        activityProvider.withActivity { reference: WeakReference<BaseActivity> ->
                            // Let the user pick a font file; the result arrives under request code 5404
                            reference.get()?.startActivityForResult(
                                Intent(Intent.ACTION_GET_CONTENT)
                                    .addCategory(Intent.CATEGORY_OPENABLE)
                                    .setType("*/*"),
                                5404
                            )
                        }
                    }
                } else {
                    setNegativeAction(launcher.purchaseHelper)
                }
                // Cancelling reopens the font chooser instead of just closing this sheet.
                setCancelButton { _, _ ->
                    openFontChooser(launcher)
                }
                // Unchecking also returns to the chooser. Checking leaves this sheet open.
                setCheckedChangeAction { _, isChecked ->
                    if (!isChecked) {
                        openFontChooser(launcher)
                    }
                }
            }
        )
    }

    fun openNiagaraProFontDialog(launcher: LauncherHost) {
        scope.launch {
            val appList = withContext(Dispatchers.IO) {
                // toList() builds the list while still on the IO dispatcher, so the sheet receives
                // a finished list.
                launcher.appModel.appCache.getAppList().toList()
            }
            launcher.dialogs.show(
                FontPickerDialog.FontSheet(launcher) {
                    setApps(appList)
                }
            )
        }
    }
}

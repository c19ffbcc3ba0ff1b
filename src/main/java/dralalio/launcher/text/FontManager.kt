/*
 * Keeps the launcher's font choice in SharedPreferences and turns it into a FontSet of typefaces
 * that text views draw from through resolveTypeface. The stored font type, custom file name and
 * hybrid flag are read again on each access. Every change is therefore written with saveFontType
 * or saveFileName and followed by restartAfterFontChange, which rebuilds fontSet and recreates the
 * home activity or restarts the app. A picker dialog lists the bundled choices plus the files in
 * the fonts directory. Imported files arrive through onActivityResult and are copied, checked by
 * loading them, trimmed against count and size limits, and then applied. A stored custom type is
 * honored only while the purchase status is pro; otherwise the default set is used.
 */
package dralalio.launcher.text

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.TypedArray
import android.text.SpannableStringBuilder
import android.view.View
import android.graphics.Typeface
import android.net.Uri
import android.widget.Toast
import androidx.core.content.res.ResourcesCompat
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import dralalio.launcher.dialog.DialogHost
import dralalio.launcher.purchase.PurchaseModel
import dralalio.launcher.util.AppLauncher
import dralalio.launcher.util.ExternalLinks
import dralalio.launcher.util.FeatureFlags
import dralalio.launcher.util.IdentifierFormatter
import dralalio.launcher.util.SwitchCaseException
import weather.Logger
import weather.RestartMode
import weather.SettingsStore
import java.io.File
import java.io.IOException
import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Manages custom font selection, import, caching, and hybrid-mode settings.
 *
 * The app ships with bundled Work Sans and Josefin Sans typefaces. Users can also import
 * their own font files, which are kept in [fontDir]; the least recently modified ones are
 * removed when more than 9 other fonts or 4 MB would be stored. The active typefaces are
 * cached in [FontSet].
 */
class FontManager(
    private val scope: AppComponent,
    private val context: Context,
    private val preferences: SharedPreferences,
    private val purchaseState: PurchaseModel,
    private val settingsStore: SettingsStore
) : SettingsStore.ActivityListener {

    /**
     * Snapshot of the currently active font typefaces. Recomputed when the font
     * selection changes.
     */
    lateinit var fontSet: FontSet

    /**
     * Migration must run before the first reload so that a moved legacy font is already the stored
     * custom font when fontSet is built. The listener is registered last, after fontSet is
     * initialized.
     */
    init {
        migrateLegacyFont()
        reloadFontSet()
        settingsStore.addListener(this)
    }

    /**
     * Picks the typeface for a text view: the boolean at index 0 of [shapeAppearanceAttrs]
     * and the boldness of [preAppliedTypeface] select the variant.
     */
    fun resolveTypeface(
        preAppliedTypeface: Typeface?,
        shapeAppearanceAttrs: TypedArray? = null
    ): Typeface {
        // A null attribute array, or a missing value at index 0, counts as not a label. A null
        // typeface counts as not bold.
        val isLabel = shapeAppearanceAttrs?.getBoolean(0, false) ?: false
        val isBold = preAppliedTypeface?.isBold ?: false
        return fontSet.pickTypeface(isLabel, isBold)
    }

    /**
     * This reads the filtered fontType getter, so a stored custom type without pro shows the
     * default name. Any unexpected stored integer throws SwitchCaseException.
     */
    fun getFontDisplayName(): String = when (val fontType = fontType) {
        FONT_TYPE_SYSTEM -> context.getString(R.string.font_name_system)
        FONT_TYPE_DEFAULT_V2 -> context.getString(R.string.font_name_default_v2)
        FONT_TYPE_NIAGARA_PRO -> context.getString(R.string.font_family_niagara_pro)
        // For example, the file "Roboto.ttf" is shown as the sanitized form of "Roboto". A null or
        // empty stored name shows the fallback string instead.
        FONT_TYPE_CUSTOM -> customFontFileName
            ?.takeIf { it.isNotEmpty() }
            ?.let(::sanitizeName)
            ?: context.getString(R.string.font_name_fallback)
        else -> throw SwitchCaseException(fontType)
    }

    private fun getSystemTypeface(): Typeface = Typeface.DEFAULT

    /**
     * The !! turns a null result from getFont into a NullPointerException, so each bundled font
     * resource used here must exist.
     */
    private fun getWorkSansTypeface(): Typeface =
        ResourcesCompat.getFont(context, R.font.work_sans)!!

    private fun getWorkSansMediumTypeface(): Typeface =
        ResourcesCompat.getFont(context, R.font.work_sans_medium)!!

    private fun getJosefinSansTypeface(): Typeface =
        ResourcesCompat.getFont(context, R.font.josefin_sans)!!

    private fun getJosefinSansBoldTypeface(): Typeface =
        ResourcesCompat.getFont(context, R.font.josefin_sans_bold)!!

    private fun getJosefinSansRegularTypeface(): Typeface =
        ResourcesCompat.getFont(context, R.font.josefin_sans_regular)!!

    private fun getJosefinSansLightTypeface(): Typeface =
        ResourcesCompat.getFont(context, R.font.josefin_sans_light)!!

    /**
     * Rebuild the cached [FontSet] from current preference state.
     * Called at init and whenever font type/filename/hybrid-mode changes.
     */
    private fun reloadFontSet() {
        // Each call replaces the whole snapshot. Callers holding the old FontSet keep the old
        // typefaces until they read fontSet again.
        fontSet = loadFontSet()
    }

    private fun loadFontSet(): FontSet {
        val fontType = fontType

        // A custom type whose file is missing or cannot be loaded falls through all the checks
        // below and ends at the default Work Sans and Josefin Sans set.
        if (fontType == FONT_TYPE_CUSTOM && purchaseState.getPurchaseStatus().isPro) {
            val customFontFileName = customFontFileName
            if (customFontFileName != null) {
                val typeface = loadTypeface(File(fontDir, customFontFileName))
                val boldTypeface = Typeface.create(typeface, Typeface.BOLD)

                if (typeface != null) {
                    val labelTypeface = when {
                        // With hybrid mode on, Work Sans fills the first slot, which pickTypeface
                        // returns for text that is neither a label nor bold. All other slots use
                        // the custom typeface, except that headings get its bold variant.
                        isHybridModeEnabled() -> getWorkSansTypeface()
                        else -> typeface
                    }
                    // The light slot is omitted, so it defaults to the secondary slot, which holds
                    // the custom typeface.
                    return FontSet(labelTypeface, typeface, typeface, boldTypeface, typeface)
                }
            }
        }

        if (fontType == FONT_TYPE_SYSTEM) {
            val systemTypeface = getSystemTypeface()
            // The slots are filled as follows: first, primary and secondary use Typeface.DEFAULT,
            // heading uses sans-serif-medium and book uses sans-serif-light. Light defaults to the
            // secondary slot, which is Typeface.DEFAULT.
            return FontSet(
                systemTypeface, systemTypeface, systemTypeface,
                Typeface.create("sans-serif-medium", Typeface.NORMAL),
                Typeface.create("sans-serif-light", Typeface.NORMAL)
            )
        }

        if (fontType == FONT_TYPE_NIAGARA_PRO) {
            // Only the first slot uses Work Sans; every other slot uses a Josefin Sans weight. In
            // the default set below, Work Sans Medium and Work Sans also take the primary and book
            // slots.
            return FontSet(
                getWorkSansTypeface(),
                getJosefinSansTypeface(),
                getJosefinSansTypeface(),
                getJosefinSansBoldTypeface(),
                getJosefinSansRegularTypeface(),
                getJosefinSansLightTypeface()
            )
        }

        // Default fonts: Work Sans + Josefin Sans
        return FontSet(
            getWorkSansTypeface(),
            getWorkSansMediumTypeface(),
            getJosefinSansTypeface(),
            getJosefinSansBoldTypeface(),
            getWorkSansTypeface(),
            getJosefinSansLightTypeface()
        )
    }

    /**
     * Always returns false, so picker actions are never consumed here.
     */
    override fun onPickerAction(
        activity: Activity,
        requestCode: Int,
        resultCode: String,
        isClear: Boolean
    ): Boolean = false

    override fun onActivityResult(
        activity: Activity,
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ): Boolean {
        // Returning false leaves results for other request codes to other listeners.
        if (requestCode != REQUEST_SELECT_FONT) {
            return false
        }
        // A cancelled or failed pick is still consumed, but nothing changes.
        if (resultCode != Activity.RESULT_OK) {
            return true
        }
        // A missing intent or URI counts as a failed import and shows the invalid-font toast.
        val isImportSuccess = data?.data?.let(::importFontFromUri) ?: false
        if (isImportSuccess) {
            scope.launch {
                settingsStore.getAppRestarter().restart(RestartMode.RECREATE_HOME_ACTIVITY)
            }
        } else {
            Toast.makeText(
                activity,
                R.string.error_font_invalid,
                Toast.LENGTH_SHORT
            ).show()
        }
        return true
    }

    /**
     * The directory is not created here. Only copyFontStream creates it, and migrateLegacyFont
     * relies on File.copyTo creating missing parent directories.
     */
    private val fontDir: File get() = File(context.filesDir, "fonts")

    private val customFontFileName: String?
        get() = preferences.getString(KEY_CUSTOM_FONT_FILE_NAME, null)

    /** Reads the display name and size of the picked document, or null if unavailable. */
    private fun queryFileInfo(uri: Uri): FileInfo? {
        return try {
            // The query asks for all columns. Only the display name and size are read, by their
            // column names.
            val cursor = context.contentResolver.query(uri, null, null, null, null) ?: return null
            cursor.use {
                if (it.moveToFirst()) {
                    FileInfo(
                        it.getString(it.getColumnIndex("_display_name")),
                        it.getLong(it.getColumnIndex("_size"))
                    )
                } else {
                    null
                }
            }
        } catch (e: SecurityException) {
            // A revoked or missing permission for the URI fails quietly. Any other failure is
            // logged before returning null.
            null
        } catch (e: Exception) {
            Logger.logException(e)
            null
        }
    }

    private fun importFontFromUri(uri: Uri): Boolean {
        val fileInfo = queryFileInfo(uri) ?: return false
        // Files above 8,000,000 bytes are refused before anything is read. With that check passed,
        // a file larger than the 4,000,000-byte cache total can still be kept, because eviction
        // then deletes every other font.
        if (fileInfo.size > FONT_MAX_FILE_SIZE) {
            return false
        }
        val inputStream = context.contentResolver.openInputStream(uri) ?: return false
        val fileName = fileInfo.name ?: return false
        return copyAndImport(inputStream, fileName)
    }

    private fun loadTypeface(file: File): Typeface? {
        if (!file.exists()) {
            return null
        }
        return try {
            // Getting back the shared Typeface.DEFAULT object is treated as a failed load. Runtime
            // exceptions from parsing also yield null.
            Typeface.createFromFile(file).takeIf { it !== Typeface.DEFAULT }
        } catch (e: RuntimeException) {
            null
        }
    }

    private fun setHybridModeEnabled(enabled: Boolean) {
        // Setting the current value again does nothing, which avoids a needless restart.
        if (enabled == isHybridModeEnabled()) return
        val editor = preferences.edit()
        editor.putBoolean(KEY_CUSTOM_FONT_USE_HYBRID_MODE, enabled)
        // In commit-immediately mode the write is synchronous, so it is finished before
        // restartAfterFontChange restarts the app.
        if (shouldCommitImmediately()) {
            editor.commit()
        } else {
            editor.apply()
        }
        restartAfterFontChange()
    }

    /**
     * A missing key counts as enabled, so hybrid mode starts out on.
     */
    private fun isHybridModeEnabled(): Boolean =
        preferences.getBoolean(KEY_CUSTOM_FONT_USE_HYBRID_MODE, true)

    /** Moves the legacy single custom font file into the fonts directory, then removes the old preference. */
    private fun migrateLegacyFont() {
        // The old key is removed at the end even when copying fails, so the migration is attempted
        // only once.
        if (!preferences.contains(KEY_CUSTOM_FONT_NAME)) {
            return
        }
        val legacyFile = File(context.filesDir, "launcher_font.ttf")
        // A legacy name of "MyFont" becomes "MyFont.ttf". A missing value becomes
        // "customFont.ttf".
        val fileName = "${preferences.getString(KEY_CUSTOM_FONT_NAME, null) ?: "customFont"}.ttf"
        val targetFile = File(fontDir, fileName)
        try {
            if (legacyFile.exists()) {
                // copyTo does not overwrite, so an existing target file throws and is caught
                // below. The legacy file is deleted only after the copy has succeeded.
                legacyFile.copyTo(targetFile)
                legacyFile.delete()
                val editor = preferences.edit()
                editor.putString(KEY_CUSTOM_FONT_FILE_NAME, fileName)
                saveFontType(FONT_TYPE_CUSTOM)
                editor.apply()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        val editor = preferences.edit()
        editor.remove(KEY_CUSTOM_FONT_NAME)
        editor.apply()
    }

    /**
     * Font cache limits, enforced before a new font file is kept.
     * 1. Clear an oversized current font file
     * 2. Delete the least recently modified fonts while there are more than FONT_CACHE_MAX_COUNT
     *    others or the total size exceeds FONT_CACHE_MAX_SIZE_BYTES
     * 3. If a deletion fails, delete the new file and return false
     */
    private fun evictOldFonts(file: File): Boolean {
        // When the stored custom font exceeds 1,000,000 bytes and cannot be deleted, eviction
        // stops here and reports failure.
        if (!clearOversizedFont()) {
            return false
        }
        if (!file.exists()) {
            return false
        }

        val fileSize = file.length()

        while (true) {
            // The directory is listed again on every pass, so each deletion is reflected in the
            // next count. A null listing (missing directory or I/O error) ends the loop as
            // success.
            val fonts = fontDir.listFiles()?.filter { it != file }
            if (fonts.isNullOrEmpty()) {
                return true
            }
            val totalFontSize = fonts.sumOf { it.length() }

            // Example: 10 other fonts totalling 3,000,000 bytes plus a new 500,000-byte file. Ten
            // is more than 9, so the oldest is deleted. If that leaves 9 fonts of 2,700,000 bytes,
            // then 2,700,000 plus 500,000 fits and the loop stops.
            if (fonts.size <= FONT_CACHE_MAX_COUNT &&
                totalFontSize + fileSize <= FONT_CACHE_MAX_SIZE_BYTES
            ) {
                return true
            }

            val isDeleted = try {
                // The list is non-empty here, so minByOrNull always finds a file. The stored
                // current custom font can be evicted as well, because only the new file is
                // excluded.
                fonts.minByOrNull { it.lastModified() }?.delete() == true
            } catch (e: SecurityException) {
                false
            }
            if (!isDeleted) {
                file.delete()
                return false
            }
        }
    }

    /** Deletes the current custom font file if it exceeds [FONT_MAX_STORED_SIZE]. */
    private fun clearOversizedFont(): Boolean {
        val fileName = customFontFileName
        if (fileName != null) {
            val file = File(fontDir, fileName)
            // The length is compared with the stored-size limit, not the import limit, so an older
            // font between 1,000,000 and 8,000,000 bytes is removed at the next import.
            if (file.exists() && file.length() > FONT_MAX_STORED_SIZE) {
                return file.delete()
            }
        }
        return true
    }

    @Throws(IOException::class)
    private fun copyFontStream(inputStream: InputStream, fileName: String): Boolean {
        // When the status is not pro, require throws IllegalArgumentException. copyAndImport
        // catches it, logs it and reports failure.
        require(purchaseState.getPurchaseStatus().isPro)
        // mkdir creates only the last directory level; the app's files directory is its parent.
        fontDir.mkdir()
        // Only the last path segment is used, so the name cannot point outside the fonts directory
        val targetFile = File(fontDir, File(fileName).name)

        // An existing file with the same name is overwritten. Both streams are closed even if the
        // copy throws.
        inputStream.use { input ->
            targetFile.outputStream().use { output ->
                input.copyTo(output)
            }
        }
        // An unreadable file is removed at once, so the directory holds only files that loaded as
        // fonts when they were imported.
        if (loadTypeface(targetFile) == null) {
            targetFile.delete()
            return false
        }
        // On failure, evictOldFonts has already deleted the new file wherever a font deletion
        // failed.
        if (!evictOldFonts(targetFile)) {
            return false
        }
        applyFontFile(targetFile)
        return true
    }

    /** Catches and logs any exception from the copy/validation pipeline. */
    private fun copyAndImport(inputStream: InputStream, fileName: String): Boolean {
        return try {
            // Any exception from the copy or the checks, including a failed require, becomes false
            // here. The caller then shows the invalid-font toast.
            copyFontStream(inputStream, fileName)
        } catch (e: Exception) {
            Logger.logException(e)
            false
        }
    }

    private fun applyFontFile(file: File) {
        // Files from listFiles and from copyFontStream are both built from the same fonts path, so
        // the check passes for them. Any other location throws.
        require(file.parentFile == fontDir)
        require(purchaseState.getPurchaseStatus().isPro)
        try {
            // Stamping the current time makes this the newest file. Eviction then deletes it last,
            // and the history list sorts it first.
            file.setLastModified(System.currentTimeMillis())
        } catch (e: Exception) {
            Logger.logException(e)
        }
        // The name is saved before the type, so the custom type never points at a stale name once
        // both writes are done.
        saveFileName(file.name)
        saveFontType(FONT_TYPE_CUSTOM)
        restartAfterFontChange()
    }

    private fun saveFileName(fileName: String) {
        val editor = preferences.edit()
        editor.putString(KEY_CUSTOM_FONT_FILE_NAME, fileName)
        if (shouldCommitImmediately()) {
            editor.commit()
        } else {
            editor.apply()
        }
    }

    private fun saveFontType(fontType: Int) {
        // Only the custom type needs pro here. Niagara Pro is gated by its dialog, not by this
        // check.
        require(fontType != FONT_TYPE_CUSTOM || purchaseState.getPurchaseStatus().isPro)
        val editor = preferences.edit()
        editor.putInt(KEY_FONT_TYPE, fontType)
        if (shouldCommitImmediately()) {
            editor.commit()
        } else {
            editor.apply()
        }
    }

    /** Rebuilds the font set and asks the home activity to recreate, or restarts the app
     *  when preferences are committed immediately. */
    private fun restartAfterFontChange() {
        // The whole app restarts without reloading fontSet here. In the other branch fontSet is
        // rebuilt first, so the recreated home activity reads the new typefaces.
        if (shouldCommitImmediately()) {
            with(AppLauncher) { context.restartApp() }
            return
        }
        reloadFontSet()
        scope.launch {
            settingsStore.getAppRestarter().restart(RestartMode.RECREATE_HOME_ACTIVITY)
        }
    }

    private val fontType: Int
        get() {
            val storedType = preferences.getInt(KEY_FONT_TYPE, FONT_TYPE_DEFAULT_V2)
            // A custom choice saved while pro is treated as the default once the purchase status
            // is no longer pro. The stored value itself is kept, so the custom font returns if pro
            // is restored.
            if (storedType == FONT_TYPE_CUSTOM && !purchaseState.getPurchaseStatus().isPro) {
                return FONT_TYPE_DEFAULT_V2
            }
            return storedType
        }

    /** True when preferences must be committed synchronously and the app restarted. */
    private fun shouldCommitImmediately(): Boolean =
        FeatureFlags.isDebug && !FeatureFlags.isRelease

    /** Opens the font picker. */
    fun openFontPicker(host: DialogHost) {
        // The directory is listed on the IO dispatcher. The dialog is then shown from the scope's
        // own context after withContext returns.
        scope.launch {
            val customFonts = withContext(Dispatchers.IO) {
                var fonts: List<File>? = null
                try {
                    if (fontDir.exists()) {
                        // Files are not filtered here. populateFontPreferences skips any file that
                        // no longer loads as a font.
                        val files = fontDir.listFiles()
                        if (files != null) {
                            fonts = files.toList()
                        }
                    }
                } catch (e: SecurityException) {
                    // an unreadable font folder counts as empty
                }
                fonts ?: emptyList()
            }
            showFontPickerDialog(host, customFonts)
        }
    }

    private fun showFontPickerDialog(host: DialogHost, customFonts: List<File>) {
        scope.dialogManager.showDialog(FontPickerDialog.FontSheet(scope) {
            // The builder receiver is cast to FontOptionItem, and populateFontPreferences fills it
            // in.
            populateFontPreferences(this as FontPickerDialog.FontSheet.FontOptionItem, host, customFonts)
        })
    }

    /** Builds the font picker dialog with system, default, Niagara, current custom and earlier custom fonts. */
    private fun populateFontPreferences(
        sheet: FontPickerDialog.FontSheet.FontOptionItem,
        host: DialogHost,
        fontFiles: List<File>
    ) {
        sheet.setTitleRes(R.string.pref_font)
        sheet.addOption(
            StandardFontOption(FONT_TYPE_SYSTEM),
            R.string.font_name_system,
            typeface = getSystemTypeface()
        )
        val defaultOption = StandardFontOption(FONT_TYPE_DEFAULT_V2)
        sheet.addOption(
            defaultOption,
            R.string.font_name_default_v2,
            subtitle = context.getString(
                R.string.concatenation_colon,
                context.getString(R.string.font_primary_font),
                context.getString(R.string.font_name_work_sans)
            ),
            typeface = getWorkSansMediumTypeface()
        )
        val niagaraOption = StandardFontOption(FONT_TYPE_NIAGARA_PRO)
        sheet.addOption(
            niagaraOption,
            R.string.font_family_niagara_pro,
            subtitle = context.getString(
                R.string.concatenation_colon,
                context.getString(R.string.font_primary_font),
                context.getString(R.string.font_name_josefin_sans)
            ),
            typeface = getJosefinSansTypeface()
        )

        // Built from the filtered fontType, so without pro the default option is marked as
        // selected.
        val currentOption = StandardFontOption(fontType)
        val customFontFileName = customFontFileName
        // The current custom font gets its own row only when it is the active type and its file is
        // in the listing. If it is missing, no row is marked for the custom type.
        val customSelectedFile = if (fontType == FONT_TYPE_CUSTOM) {
            fontFiles.firstOrNull { it.name == customFontFileName }
        } else null

        // History fonts are sorted newest first only when a current custom file exists. Otherwise
        // the files keep the order listFiles returned.
        val historyFonts = if (customSelectedFile != null) {
            fontFiles
                .filter { it != customSelectedFile }
                .sortedByDescending { it.lastModified() }
        } else {
            fontFiles
        }

        if (customSelectedFile != null) {
            val subtitle = context.getString(
                R.string.concatenation_hybrid_font,
                context.getString(R.string.font_hybrid_mode),
                context.getString(
                    if (isHybridModeEnabled()) R.string.state_enabled
                    else R.string.state_disabled
                ),
                context.getString(R.string.button_tap_to_change)
            )
            sheet.addOption(
                StandardFontOption(FONT_TYPE_CUSTOM),
                title = getFontDisplayName(),
                subtitle = subtitle,
                typeface = fontSet.pickTypeface(false, true)
            )
        }

        if (historyFonts.isNotEmpty()) {
            for (historyFile in historyFonts) {
                // Files that fail to load are left out of the sheet. The removal hint still
                // appears whenever the listing had any history file.
                loadTypeface(historyFile)?.let { typeface ->
                    val cleanupListener = RemoveClickHandler(
                        historyFile, host
                    )
                    sheet.addOption(
                        FontHistoryOption(historyFile),
                        title = sanitizeName(historyFile.name),
                        typeface = typeface,
                        onLongClick = cleanupListener::onRemoveClick
                    )
                }
            }
            sheet.setMessageRes(R.string.font_remove_hint)
        }

        sheet.setSelected(currentOption)
        // The handler gets the option that was selected when the sheet opened, so it can ignore a
        // tap on that same option.
        sheet.setDismissOnAction(ChooserResultHandler(host, currentOption))
        // The button opens the add-font dialog whether or not the purchase is pro. That dialog
        // decides between the file picker and the purchase offer.
        sheet.addButton(R.string.font_add_custom_font) {
            confirmFontChange(host)
        }
    }

    /** Opens the dialog for adding a custom font. */
    private fun confirmFontChange(host: DialogHost) {
        scope.dialogManager.requestDialog {
            setTitleRes(R.string.font_add_custom_font)
            // The summary text and the learn-more link are joined with a single space in one
            // spannable message.
            val builder = SpannableStringBuilder()
            builder.append(this@FontManager.context.getString(R.string.font_add_custom_font_summary))
            builder.append(' ')
            ExternalLinks.appendLearnMoreLink(
                this@FontManager.context,
                builder,
                "https://help.fonts.example/article/79-custom-fonts"
            )
            setMessage(builder, true)
            // The file-picker action appears only when the purchase check passes. Otherwise
            // the positive action offers the purchase instead.
            if (purchaseState.getPurchaseStatus().isPro) {
                setButtonsRes(R.string.font_add_custom_font_button) { _, _ ->
                    // Let the user pick a font file; the result arrives under request code 5404
                    host.activity.startActivityForResult(
                        Intent(Intent.ACTION_GET_CONTENT)
                            .addCategory(Intent.CATEGORY_OPENABLE)
                            .setType("*/*"),
                        REQUEST_SELECT_FONT
                    )
                }
            } else {
                setPromo(purchaseState)
            }
            // Both cancelling and unchecking go back to the font picker, so the user is not left
            // without a dialog.
            setCancelButton { _, _ ->
                openFontPicker(host)
            }
            setCheckedChangeAction { _, isChecked ->
                if (!isChecked) {
                    openFontPicker(host)
                }
            }
        }
    }

    /** Shows hybrid mode: the custom font everywhere except the labels, which keep Work Sans. */
    private fun openHybridModeDialog(host: DialogHost) {
        scope.dialogManager.requestDialog {
            setTitleRes(R.string.font_hybrid_mode)
            setMessageRes(R.string.font_hybrid_summary_mode)
            // The checkbox shows the current state and a change is saved at once.
            setShowCheckbox()
            setImage(null, isHybridModeEnabled())
            // Each toggle calls setHybridModeEnabled, which saves the flag and triggers a restart
            // when the value changes.
            setCheckedChangeAction { _, checked ->
                setHybridModeEnabled(checked)
            }
            setCancelButton { _, _ ->
                openFontPicker(host)
            }
        }
    }

    /** Shows the Niagara Pro font family and applies it when the purchase allows. */
    private fun openNiagaraProFontDialog(host: DialogHost) {
        scope.dialogManager.requestDialog {
            setTitleRes(R.string.font_family_niagara_pro)
            setMessageRes(R.string.font_niagara_neo_summary)
            if (purchaseState.getPurchaseStatus().isPro) {
                setButtonsRes(R.string.font_apply) { _, _ ->
                    if (fontType != FONT_TYPE_NIAGARA_PRO) {
                        scope.launch {
                            delay(300)
                            saveFontType(FONT_TYPE_NIAGARA_PRO)
                            restartAfterFontChange()
                        }
                    }
                }
            } else {
                setPromo(purchaseState)
            }
            setCancelButton { _, _ ->
                openFontPicker(host)
            }
        }
    }

    /**
     * Handles the option chosen in the font picker. The custom font row opens the hybrid mode
     * settings and Niagara Pro opens its own dialog; these return before anything is applied.
     */
    private inner class ChooserResultHandler(
        private val host: DialogHost,
        private val selected: FontOption
    ) : (Collection<FontOption>) -> Unit {
        override fun invoke(chosen: Collection<FontOption>) {
            // Only the first chosen option is used; an empty collection does nothing.
            val option = chosen.firstOrNull() ?: return
            if (option is StandardFontOption) {
                when (option.fontType) {
                    // hybrid mode settings
                    FONT_TYPE_CUSTOM -> {
                        openHybridModeDialog(host)
                        return
                    }
                    FONT_TYPE_NIAGARA_PRO -> {
                        // Tapping Niagara Pro while it is already active neither reopens its
                        // dialog nor changes anything.
                        if (fontType != FONT_TYPE_NIAGARA_PRO) {
                            openNiagaraProFontDialog(host)
                        }
                        return
                    }
                }
            }
            // Re-choosing the option that was selected when the sheet opened changes nothing.
            if (selected == option) {
                return
            }
            scope.launch {
                // let the chooser close before the font is applied
                delay(300)
                when (option) {
                    is StandardFontOption -> {
                        val newType = option.fontType
                        // The earlier equality check has already returned for the selected option,
                        // so a differing type is expected here. The require throws inside the
                        // coroutine if the stored type matches anyway.
                        require(fontType != newType)
                        saveFontType(newType)
                        restartAfterFontChange()
                    }

                    is FontHistoryOption -> {
                        // Switching to an earlier font needs pro. Without it the add-font dialog
                        // opens, offering the purchase.
                        if (purchaseState.getPurchaseStatus().isPro) {
                            // applyFontFile moves the file to newest, stores it as the current
                            // font and restarts.
                            option.file?.let(::applyFontFile)
                        } else {
                            confirmFontChange(host)
                        }
                    }
                }
            }
        }
    }

    /** Long-pressing an earlier custom font offers to delete its file. */
    private inner class RemoveClickHandler(
        private val file: File,
        private val screen: DialogHost
    ) {
        fun onRemoveClick(view: View): Boolean {
            // Deletion is confirmed first. Either button reopens the picker, so the list is read
            // again and shows the removal.
            scope.dialogManager.requestDialog {
                setTitle(sanitizeName(file.name))
                setMessageRes(R.string.font_remove_confirm_message)
                setButtonsRes(R.string.button_okay) { _, _ ->
                    try {
                        // Only the file is deleted; the stored file name is left unchanged. If the
                        // deleted file was the active font, loadFontSet falls back to the default
                        // set at the next reload.
                        file.delete()
                    } catch (ex: Exception) {
                        Logger.logException(ex)
                    }
                    openFontPicker(screen)
                }
                setCancelButton { _, _ ->
                    openFontPicker(screen)
                }
            }
            // Returning true consumes the long click.
            return true
        }
    }

    /**
     * Only the last extension is removed: "a.b.ttf" gives "a.b". A name without a dot is returned
     * whole.
     */
    private fun stripExtension(value: String): String =
        value.substringBeforeLast(".")

    private fun sanitizeName(fileName: String?): String {
        // Null and blank names give an empty string, not the formatter's output.
        if (fileName == null || fileName.isBlank()) {
            return ""
        }
        return IdentifierFormatter.splitWords(stripExtension(fileName), true).toString()
    }

    companion object {
        /**
         * These integers are what is stored under KEY_FONT_TYPE. Changing a value changes what
         * saved preferences mean.
         */
        private const val FONT_TYPE_SYSTEM = 0
        private const val FONT_TYPE_CUSTOM = 1
        private const val FONT_TYPE_DEFAULT_V2 = 2
        private const val FONT_TYPE_NIAGARA_PRO = 3

        /**
         * Sizes are decimal byte counts. The import limit is 8,000,000, an existing stored font is
         * kept up to 1,000,000, and the cache allows 9 other files and 4,000,000 bytes in total.
         */
        private const val FONT_MAX_FILE_SIZE: Long = 8_000_000L
        private const val FONT_MAX_STORED_SIZE: Long = 1_000_000L
        private const val FONT_CACHE_MAX_COUNT: Int = 9
        private const val FONT_CACHE_MAX_SIZE_BYTES: Long = 4_000_000L
        private const val REQUEST_SELECT_FONT: Int = 5404

        /**
         * Renaming these keys would orphan the values already saved on devices.
         */
        private const val KEY_FONT_TYPE = "dralalio.launcher.key.FONT_TYPE"
        private const val KEY_CUSTOM_FONT_FILE_NAME = "dralalio.launcher.key.CUSTOM_FONT_FILE_NAME"
        private const val KEY_CUSTOM_FONT_USE_HYBRID_MODE = "dralalio.launcher.key.CUSTOM_FONT_USE_HYBRID_MODE"
        private const val KEY_CUSTOM_FONT_NAME = "dralalio.launcher.key.CUSTOM_FONT_NAME"
    }

    /**
     * The six slots are read only through pickTypeface, getBookTypeface and getDisplayTypeface.
     * The second parameter in particular is never the default typeface for ordinary text.
     */
    class FontSet(
        private val labelTypeface: Typeface,
        private val primaryTypeface: Typeface,
        private val secondaryTypeface: Typeface,
        private val headingTypeface: Typeface,
        private val bookTypeface: Typeface,
        private val lightTypeface: Typeface = secondaryTypeface
    ) {
        fun getBookTypeface(): Typeface = bookTypeface

        /**
         * Label and bold gives headingTypeface; label only gives secondaryTypeface; bold only
         * gives primaryTypeface; neither gives labelTypeface.
         */
        fun pickTypeface(isLabel: Boolean, isBold: Boolean): Typeface = when {
            isLabel -> when {
                isBold -> headingTypeface
                else -> secondaryTypeface
            }
            isBold -> primaryTypeface
            else -> labelTypeface
        }

        /**
         * Returns the light slot, which falls back to secondaryTypeface when the set was built
         * without one.
         */
        fun getDisplayTypeface(): Typeface = lightTypeface
    }

    /**
     * The name comes from the display-name column and may be null. importFontFromUri rejects a
     * null name.
     */
    class FileInfo(val name: String?, val size: Long)
}

/*
 * Wraps an optional font file as a FontOption variant.
 */
package dralalio.launcher.text

import java.io.File

/**
 * The file may be null; equality follows the file.
 */
data class FontHistoryOption(val file: File?) : FontOption()

/*
 * Wraps the TextClassificationManager looked up once from a context by of(); getClassifier reads
 * the manager's current classifier on each call and falls back to the no-op classifier when the
 * service lookup returned null.
 */
package weather

import android.content.Context
import android.view.textclassifier.TextClassificationManager
import android.view.textclassifier.TextClassifier

/**
 * Gives access to the system's text classifier, which finds dates, addresses, phone numbers and
 * the like in text and suggests actions for them.
 */
class ClassifierHolder private constructor(private val manager: TextClassificationManager?) {

    /** The system classifier, or [TextClassifier.NO_OP] where there is none. */
    fun getClassifier(): TextClassifier = manager?.textClassifier ?: TextClassifier.NO_OP

    companion object {
        fun of(context: Context): ClassifierHolder =
            ClassifierHolder(context.getSystemService(TextClassificationManager::class.java))
    }
}

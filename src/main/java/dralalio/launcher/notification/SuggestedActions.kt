package dralalio.launcher.notification

import android.app.RemoteAction
import android.content.Context
import android.os.Build
import android.view.textclassifier.TextClassifier
import androidx.core.app.RemoteActionCompat
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import android.view.textclassifier.TextClassification as ActionRequest
import weather.ClassifierHolder
import android.view.textclassifier.TextLinks as SuggestionResult

object SuggestedActions {

    /**
     * 返回从通知文本里识别出的动作列表，最多两个。
     */
    fun suggestActions(text: CharSequence, referenceTime: Long, context: Context): List<NotificationActionInfo> {
        // Empty text returns no actions without calling the classifier.
        if (text.isEmpty()) {
            return emptyList()
        }

        val classifier = ClassifierHolder.of(context).getClassifier()
        // 文本截断到分类器支持的最大长度。
        val compatText = if (text.length > classifier.maxLength()) text.subSequence(0, classifier.maxLength()) else text

        val suggestRequest = SuggestionResult.Request.Builder(compatText)
            .setReferenceTime(referenceTime)
            .build()

        // Any classifier failure is treated as "no suggestions".
        val suggestions = try {
            classifier.suggestSpans(suggestRequest)
        } catch (e: Exception) {
            // eat any exception.
            null
        }

        val result = suggestions?.spans

        if (result.isNullOrEmpty()) {
            return emptyList()
        }

        val actions = ArrayList<NotificationActionInfo>(2)
        // 需要返回唯一的结果，不要重复。
        val resultTitles = ArrayList<String>(2)

        // 按照分数排序
        for (span in result.sortedByDescending { if (it.size == 0) 0f else it.score(it.getText(0)) }) {
            if (span.size == 0) {
                continue
            }

            val text = span.getText(0)
            if (text != "") {
                // Only scores strictly above 0.9 pass.
                if (span.score(text) <= 0.9) {
                    continue
                }

                // Deduplicates by span text, so two spans with the same text give one action.
                if (resultTitles.contains(text)) {
                    continue
                }

                // The span is cut out and classified on its own, so a span at 10..15 becomes a
                // 5-character text with range 0..5.
                val params =
                    ActionRequest.Request.Builder(compatText.subSequence(span.start, span.end), 0, span.end - span.start)
                        .setEventTime(referenceTime)
                        .build()

                val suggested = classifier.classify(params).actions.firstOrNull()
                if (suggested != null) {
                    val action = NotificationActionInfo.from(suggested, context)
                    actions.add(action)
                    resultTitles.add(text)

                    if (actions.size >= 2) {
                        break
                    }
                }
            }
        }

        return actions
    }
}

// The platform's text classifier under the names used above.

private fun TextClassifier.maxLength(): Int = maxGenerateLinksTextLength

private fun TextClassifier.suggestSpans(request: SuggestionResult.Request): SuggestionResult = generateLinks(request)

private fun TextClassifier.classify(request: ActionRequest.Request): ActionRequest = classifyText(request)

private val SuggestionResult.spans: Collection<SuggestionResult.TextLink>
    get() = links

/** The number of entity types found for the span. */
private val SuggestionResult.TextLink.size: Int
    get() = entityCount

/** The entity type at [index], by decreasing confidence. */
private fun SuggestionResult.TextLink.getText(index: Int): String = getEntity(index)

private fun SuggestionResult.TextLink.score(entity: String): Float = getConfidenceScore(entity)

private fun zonedTime(millis: Long): ZonedDateTime =
    ZonedDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault())

/** Relative dates in the text ("tomorrow") are read against [millis], where the platform allows. */
private fun SuggestionResult.Request.Builder.setReferenceTime(millis: Long): SuggestionResult.Request.Builder =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) setReferenceTime(zonedTime(millis)) else this

private fun ActionRequest.Request.Builder.setEventTime(millis: Long): ActionRequest.Request.Builder =
    setReferenceTime(zonedTime(millis))

/** A suggested action as a notification action. */
private fun NotificationActionInfo.Companion.from(action: RemoteAction, context: Context): NotificationActionInfo =
    NotificationActionInfo.fromRemoteAction(RemoteActionCompat.createFromRemoteAction(action), context)

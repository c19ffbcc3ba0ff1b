/*
 * Turns notification text into at most two suggested actions using the platform text classifier.
 * The text is truncated and split into entity spans by generateLinks, and the spans are visited by
 * the confidence of their top entity. Each accepted span is classified on its own, and its first
 * action is converted with NotificationActionInfo.from. zonedTime and the setReferenceTime
 * extension pass the notification time into both requests.
 */
package dralalio.launcher.notification

import android.app.RemoteAction
import android.content.Context
import android.os.Build
import androidx.core.app.RemoteActionCompat
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import android.view.textclassifier.TextClassification
import weather.ClassifierHolder
import android.view.textclassifier.TextLinks

object SuggestedActions {

    /**
     * 返回从通知文本里识别出的动作列表，最多两个。
     */
    fun suggestActions(text: CharSequence, referenceTime: Long, context: Context): List<NotificationActionInfo> {
        if (text.isEmpty()) {
            return emptyList()
        }

        val classifier = ClassifierHolder.of(context).getClassifier()
        // 文本截断到分类器支持的最大长度。
        val compatText = if (text.length > classifier.maxGenerateLinksTextLength) text.subSequence(0, classifier.maxGenerateLinksTextLength) else text

        val suggestRequest = TextLinks.Request.Builder(compatText)
            .setReferenceTime(referenceTime)
            .build()

        // A failing classifier yields no actions rather than an error.
        val suggestions = try {
            classifier.generateLinks(suggestRequest)
        } catch (e: Exception) {
            // eat any exception.
            null
        }

        val result = suggestions?.links

        if (result.isNullOrEmpty()) {
            return emptyList()
        }

        val actions = ArrayList<NotificationActionInfo>(2)
        // 需要返回唯一的结果，不要重复。
        val entityTypes = ArrayList<String>(2)

        // 按照分数排序
        for (span in result.sortedByDescending { if (it.entityCount == 0) 0f else it.getConfidenceScore(it.getEntity(0)) }) {
            if (span.entityCount == 0) {
                continue
            }

            val entityType = span.getEntity(0)
            if (entityType != "") {
                // Only scores above 0.9 pass. For example, spans phone 0.95, phone 0.93 and
                // address 0.8 give one phone action, because the second phone is a duplicate and
                // the address scores too low.
                if (span.getConfidenceScore(entityType) <= 0.9) {
                    continue
                }

                // Deduplicates by entity type, so two spans of the same type give one action.
                if (entityTypes.contains(entityType)) {
                    continue
                }

                // Classifies the span's text by itself, covering its whole range.
                val params =
                    TextClassification.Request.Builder(compatText.subSequence(span.start, span.end), 0, span.end - span.start)
                        .setReferenceTime(zonedTime(referenceTime))
                        .build()

                val suggested = classifier.classifyText(params).actions.firstOrNull()
                if (suggested != null) {
                    val action = NotificationActionInfo.from(suggested, context)
                    actions.add(action)
                    // A type is recorded only when it produced an action, so a later span of the
                    // same type is still tried if this one gave none.
                    entityTypes.add(entityType)

                    if (actions.size >= 2) {
                        break
                    }
                }
            }
        }

        return actions
    }
}

/**
 * Converts epoch milliseconds to a time in the device's default zone.
 */
private fun zonedTime(millis: Long): ZonedDateTime =
    ZonedDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault())

/** Relative dates in the text ("tomorrow") are read against [millis], where the platform allows. */
private fun TextLinks.Request.Builder.setReferenceTime(millis: Long): TextLinks.Request.Builder =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) setReferenceTime(zonedTime(millis)) else this

/** A suggested action as a notification action. */
private fun NotificationActionInfo.Companion.from(action: RemoteAction, context: Context): NotificationActionInfo =
    NotificationActionInfo.fromRemoteAction(RemoteActionCompat.createFromRemoteAction(action), context)

/*
 * Holds the identifying fields of a purchase and derives a printable label and a one-hour recency
 * check from them.
 */
package dralalio.launcher.purchase

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

interface PurchaseRecord {
    val sku: String
    val purchaseToken: String
    val orderId: String
    val purchaseTimeMillis: Long

    fun describe(): String {
        val dateFormat = SimpleDateFormat("yy.MM.dd-HH:mm-z", Locale.ROOT)
        dateFormat.timeZone = TimeZone.getTimeZone("GMT")
        val date = dateFormat.format(purchaseTimeMillis)
        // An empty order id prints as unknown, so no id with time 0 gives
        // unknown--70.01.01-00:00-GMT.
        val orderId = if (this.orderId.isEmpty()) "unknown" else this.orderId
        return "$orderId--$date"
    }

    // true if the purchase was made within the last hour
    fun isRecent(): Boolean {
        val now = System.currentTimeMillis()
        val diff = now - purchaseTimeMillis
        // Both bounds are inclusive; a future purchase time gives a negative diff and false.
        return 0 <= diff && 60 * 60 * 1000 >= diff
    }
}

/*
 * Sorts stored purchase records into those that unlock pro now and those whose licence has run
 * out, by comparing each record's JWT expiry with the current time. Some records fall into neither
 * list: those that are not valid, those whose SKU the model maps to no product type, and those
 * with no JWT. So do records whose JWT is unreadable or has no expiry.
 */
package dralalio.launcher.purchase

import com.auth0.android.jwt.JWT
import dralalio.launcher.core.AppComponent
import weather.Logger

/**
 * Decides which stored purchases unlock pro. A purchase counts only while it is valid, sells a
 * known pro product and holds a licence JWT from the server that has not expired; billing alone
 * is not enough.
 */
object PurchaseEvaluator {

    /**
     * [active] unlock pro now; [expired] are valid purchases whose JWT has run out, so it must be
     * fetched again; [all] are every record given.
     */
    class Evaluation(
        val all: List<PurchaseEntity>,
        val active: List<PurchaseEntity>,
        val expired: List<PurchaseEntity>
    )

    /**
     * [atStart] is set for the evaluation of the database snapshot at start, before logging is set
     * up, so an unreadable JWT is not logged then; it still does not count.
     */
    fun evaluate(
        model: PurchaseModel,
        component: AppComponent,
        records: List<PurchaseEntity>,
        atStart: Boolean = false
    ): Evaluation {
        /**
         * One clock reading is used for every record, so all of them are judged against the same
         * moment.
         */
        val now = System.currentTimeMillis()
        val active = ArrayList<PurchaseEntity>()
        val expired = ArrayList<PurchaseEntity>()
        for (record in records) {
            if (!record.isValid || model.getProductType(record.sku) == null) {
                continue
            }
            val jwt = record.jwt ?: continue
            // An unreadable token and a token with no exp claim both yield null, and the record is
            // skipped.
            val expiresAt = try {
                JWT(jwt).expiresAt?.time
            } catch (e: Exception) {
                if (!atStart) {
                    Logger.logException(e, "unreadable licence JWT of ${record.sku} in ${component.context.packageName}")
                }
                null
            } ?: continue
            // A JWT that expires exactly now counts as expired: with now at 1000 and expiresAt at
            // 1000, the record goes to expired.
            if (now < expiresAt) {
                active.add(record)
            } else {
                expired.add(record)
            }
        }
        /**
         * all is the input list as given, skipped records included.
         */
        return Evaluation(records, active, expired)
    }
}

/*
 * Declares the reads and writes of stored purchase rows. Most updates pick a row by its purchase
 * token, setJwtForSku picks rows by SKU, and resetFlags touches every row. Rows can be read once
 * as a list or watched as LiveData.
 */
package dralalio.launcher.purchase

import androidx.lifecycle.LiveData

/**
 * Room DAO of the `Purchase` table; [PurchaseDaoImpl] is its implementation.
 */
abstract class PurchaseDao {

    abstract fun getAll(): List<PurchaseEntity>

    abstract fun observeAll(): LiveData<List<PurchaseEntity>>

    abstract fun insertAll(purchases: List<PurchaseEntity>)

    abstract fun setJwt(token: String, jwt: String?)

    abstract fun setJwtForSku(sku: String, jwt: String?)

    abstract fun updateSku(token: String, sku: String)

    abstract fun updateOrderId(token: String, orderId: String)

    abstract fun updatePurchaseTime(token: String, purchaseTime: Long)

    abstract fun updateFlags(token: String, flags: Int)

    /** Sets the same jwt and flags on every row. */
    abstract fun resetFlags(jwt: String?, flags: Int)
}

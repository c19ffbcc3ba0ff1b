/*
 * Shows the purchase screen: a full-size container for the background screen, with a sheet of
 * purchase buttons laid over its bottom. The activity listens to the purchase model, and each
 * reported state goes through show. show runs in the lifecycle scope and waits for the previous
 * change, so backgrounds are swapped one at a time. After each layout the locked background is
 * told the sheet's height, and the unlocked one gets PurchaseSettings read from the model. Start
 * and stop are passed on to whichever background is current.
 */
package dralalio.launcher.purchase.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import dralalio.launcher.R
import dralalio.launcher.dialog.DialogStyle
import dralalio.launcher.purchase.BillingPeriod
import dralalio.launcher.purchase.PromoBanner
import dralalio.launcher.purchase.PurchaseFlags
import dralalio.launcher.purchase.PurchaseHost
import dralalio.launcher.purchase.PurchaseModel
import dralalio.launcher.purchase.PurchaseSettings
import dralalio.launcher.ui.BaseActivity
import dralalio.launcher.util.BRException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The purchase screen. While pro is locked it shows [ProLockedBackground] with a sheet of purchase
 * buttons at the bottom; once the purchase model reports pro, [ProUnlockedBackground] replaces it.
 */
class PurchaseProActivity : BaseActivity(), PurchaseHost, PurchaseModel.PurchaseListener {

    override val activity: PurchaseProActivity get() = this

    /**
     * Read anew from the model on each access.
     */
    override val banner: PromoBanner? get() = component.purchaseHelper.getPromoBanner()

    /** The purchase screen shows none of the launcher's dialogs. */
    override val dialogStyle: DialogStyle get() = DialogStyle.NONE

    /** Holds the background screen; the purchase sheet lies over its bottom. */
    lateinit var rootContainer: FrameLayout
        private set

    private lateinit var sheet: SheetView
    /**
     * Null until the first purchase state arrives.
     */
    private var background: PurchaseBackground? = null
    /**
     * The last change started by show; the next change joins it first.
     */
    private var showing: Job? = null
    /**
     * True between onStart and onStop, so a background created while the screen is visible still
     * gets started.
     */
    private var started = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // BaseActivity finishes at once while the launcher has not booted.
        if (isFinishing) {
            return
        }
        rootContainer = FrameLayout(this)
        sheet = createSheet()
        val content = FrameLayout(this)
        content.addView(rootContainer, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // Added after the container, the sheet draws on top of it.
        content.addView(sheet, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        setContentView(content)
        // The locked list keeps its last items above the sheet.
        sheet.addOnLayoutChangeListener { view, _, _, _, _, _, _, _, _ ->
            background?.onStateChanged(if (view.visibility == View.VISIBLE) view.height else 0)
        }
        // Registers for purchase changes; onDestroy removes the listener.
        component.purchaseHelper.addListener(this, true)
    }

    override fun onPurchaseChanged(purchase: PurchaseFlags) {
        // Only whether pro is unlocked decides which background shows.
        show(purchase.isPro)
    }

    /**
     * Replaces the background when the pro state differs from the one shown; the old one finishes
     * its exit animation first. Changes are handled one after the other.
     */
    private fun show(pro: Boolean) {
        // Each launch captures the job before it and joins it. Changes therefore apply in arrival
        // order even while an exit animation suspends.
        val previous = showing
        showing = lifecycleScope.launch {
            previous?.join()
            val current = background
            // Nothing changes when the background already matches: a locked screen told again that
            // it is locked keeps its background.
            if (current != null && (current is ProUnlockedBackground) == pro) {
                return@launch
            }
            // The old background is destroyed and its animation awaited before the next background
            // is made.
            current?.destroyAndWaitForAnimation()
            val next = if (pro) ProUnlockedBackground(this@PurchaseProActivity, loadSettings()) else ProLockedBackground(this@PurchaseProActivity)
            background = next
            // The purchase sheet shows only while pro is locked.
            sheet.visibility = if (pro) View.GONE else View.VISIBLE
            next.onCreateSuspend()
            // onStart may already have passed, so a background made while the screen is started is
            // started here.
            if (started) {
                next.onStart()
            }
            next.startAnimation()
        }
    }

    private suspend fun loadSettings(): PurchaseSettings {
        val model = component.purchaseHelper
        val period = model.getActivePurchasePeriod()
        // Only the monthly and yearly periods count as subscriptions; lifetime, or no active
        // period, does not.
        val isSubscription = period == BillingPeriod.MONTHLY || period == BillingPeriod.YEARLY
        // Changing the period also needs billing to be ready, and for a non-subscription the &&
        // stops before checkBillingReady is called.
        return PurchaseSettings(isSubscription, isSubscription && model.checkBillingReady())
    }

    /**
     * One button per product on offer (the promotion's SKUs, else the defaults) and one that
     * restores earlier purchases.
     */
    private fun createSheet(): SheetView {
        val model = component.purchaseHelper
        val defaults = model.getDefaultSkus()
        // The banner is read once, when the sheet is built, so a promotion that starts later does
        // not change these buttons.
        val skus = banner?.skus
        // Each product uses the promotion's SKU when it is non-null and the default otherwise.
        val products = listOf(
            R.string.purchase_button_monthly to (skus?.monthly ?: defaults.monthly),
            R.string.purchase_button_yearly to (skus?.yearly ?: defaults.yearly),
            R.string.purchase_button_lifetime to (skus?.lifetime ?: defaults.lifetime)
        )
        val buttons = LinearLayout(this)
        buttons.orientation = LinearLayout.VERTICAL
        val padding = (16 * resources.displayMetrics.density).toInt()
        buttons.setPadding(padding, padding, padding, padding)
        // Each button's listener captures its own SKU.
        for ((label, sku) in products) {
            val button = Button(this)
            button.setText(label)
            button.setOnClickListener { buy(sku) }
            buttons.addView(button, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        val restore = Button(this)
        restore.setText(R.string.purchase_button_restore)
        // The model restores the purchases and shows the user the result itself.
        restore.setOnClickListener { model.restorePurchasesAndShowUserResult() }
        buttons.addView(restore, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        val sheet = SheetView(this)
        sheet.addView(buttons, ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        return sheet
    }

    /**
     * Starts the billing flow for [sku]; when it does not end in a purchase the model has already
     * handled the failure.
     */
    private fun buy(sku: String) {
        val model = component.purchaseHelper
        lifecycleScope.launch {
            try {
                // A SKU that the model types as "subs" is queried as a subscription; when no
                // details come back, no flow starts.
                val details = model.querySkuDetails(listOf(sku), model.getSkuType(sku) == "subs")
                if (details.isNotEmpty()) {
                    model.launchPurchaseFlow(this@PurchaseProActivity, details.first())
                }
            } catch (e: BRException) {
                // Reported by the model; the screen stays locked.
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Set before the current background is started, so show also starts any background it
        // creates from now on.
        started = true
        background?.onStart()
    }

    override fun onStop() {
        started = false
        // The background stops before the activity does, the reverse of the order in onStart.
        background?.onStop()
        super.onStop()
    }

    override fun onDestroy() {
        // Pairs with addListener in onCreate.
        component.purchaseHelper.removeListener(this)
        super.onDestroy()
    }

    companion object {
        /**
         * Builds the intent that opens this screen; it carries no extras.
         */
        fun newIntent(context: Context) = Intent(context, PurchaseProActivity::class.java)
    }
}

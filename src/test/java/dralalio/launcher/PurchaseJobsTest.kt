/*
 * Drives the pro purchase logic through the running launcher: each test starts the launcher
 * process, opens the purchase screen through purchaseHelper as the settings entry does, and checks
 * that pro stays locked on the model, in the stored purchase records and on screen. A licence
 * server is started before each test and closed after it, and the purchases that billing reports
 * are reset to empty, so a purchase injected by one test does not carry into the next. The helpers
 * settle the looper, find buttons by label depth first, read the purchase DAO on the IO dispatcher
 * and poll the verification until it gives up.
 */
package dralalio.launcher

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.lifecycle.lifecycleScope
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import dralalio.launcher.backend.licence.LicenceServerStandIn
import dralalio.launcher.core.LauncherImpl
import dralalio.launcher.purchase.BillingPeriod
import dralalio.launcher.purchase.ProProductType
import dralalio.launcher.purchase.PurchaseFeature
import dralalio.launcher.purchase.ui.PurchaseProActivity
import dralalio.launcher.purchase.ui.SheetView
import com.google.android.material.shape.MaterialShapeDrawable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * The pro check: the launcher starts as it does on a device, and the purchase screen and the
 * purchase model say whether pro is unlocked. Billing (stand-in) sells nothing and the licence
 * server (stand-in, started here) refuses every purchase, so pro must stay locked.
 */
@RunWith(RobolectricTestRunner::class)
class PurchaseJobsTest {
    private lateinit var licenceServer: LicenceServerStandIn

    @Before
    fun startLicenceServer() {
        licenceServer = LicenceServerStandIn.start()
    }

    @After
    fun stop() {
        // The injected purchase lists are static, so both product types are emptied for the next
        // test.
        BillingClient.setPurchasesForTest(BillingClient.SkuType.INAPP, emptyList())
        BillingClient.setPurchasesForTest(BillingClient.SkuType.SUBS, emptyList())
        licenceServer.close()
    }

    @Test
    fun withoutPurchaseTheLauncherIsNotProAndThePurchaseScreenIsLocked() {
        val component = startLauncher()
        assertFalse(component.purchaseHelper.getPurchaseStatus().isPro)

        val screen = openPurchaseScreen(component)
        assertLocked(screen)
        // The sheet is filled with the theme's background colour and edged with the secondary one.
        val sheet = screen.window.decorView.findViewById<ViewGroup>(android.R.id.content).let { (it.getChildAt(0) as ViewGroup).getChildAt(1) }
        val drawable = (sheet as SheetView).background as MaterialShapeDrawable
        // obtainStyledAttributes indexes results by position in the array: 0 is
        // backgroundColorSecondary and 1 is backgroundColor, so the fill is compared with index 1
        // and the stroke with index 0.
        val colors = screen.obtainStyledAttributes(intArrayOf(R.attr.backgroundColorSecondary, R.attr.backgroundColor))
        assertEquals(colors.getColor(1, 0), drawable.fillColor?.defaultColor)
        assertEquals(colors.getColor(0, 0), drawable.strokeColor?.defaultColor)
        // The TypedArray is recycled once both colours have been read.
        colors.recycle()
    }

    @Test
    fun aPurchaseFlowEndsUnpaidAndNothingUnlocks() {
        val component = startLauncher()
        val screen = openPurchaseScreen(component)

        buttonLabelled(screen.window.decorView, screen.getString(R.string.purchase_button_lifetime)).performClick()
        settle()

        // The flow ended (billing answered) instead of waiting for a result forever.
        assertTrue(screen.lifecycleScope.coroutineContext[Job]!!.children.none { it.isActive })
        // A flow that was never paid leaves no stored purchase record.
        assertTrue(records(component).isEmpty())
        assertFalse(component.purchaseHelper.getPurchaseStatus().isPro)
        assertLocked(screen)
    }

    @Test
    fun aPurchaseTheLicenceServerRefusesDoesNotUnlockPro() {
        val token = "test-purchase-token"
        val json = """{"orderId":"GPA.0000-0000","packageName":"dralalio.launcher","productId":"6.iap.pro.lifetime",""" +
                """"purchaseTime":${System.currentTimeMillis()},"purchaseState":0,"purchaseToken":"$token","acknowledged":false}"""
        val component = startLauncher()
        // A purchase made while the launcher runs: billing reports it, and the launcher queries
        // as its purchase flow does on success, stores it and asks the licence server.
        BillingClient.setPurchasesForTest(BillingClient.SkuType.INAPP, listOf(Purchase(json, "signature")))
        // Queries the way a successful purchase flow does, which stores the record and starts
        // verification.
        component.purchaseHelper.queryPurchases(true)
        settle()
        val record = records(component).single()
        assertEquals(token, record.purchaseToken)
        assertTrue("the verification did not end refused", verificationEndsRefused(component))
        // No jwt is stored on the record after the refusal.
        assertNull(records(component).single().jwt)
        assertFalse(component.purchaseHelper.getPurchaseStatus().isPro)
        assertLocked(openPurchaseScreen(component))
    }

    @Test
    fun productIdsGiveTheirTypePeriodAndTrialDays() {
        val model = startLauncher().purchaseHelper
        // The product ids are split on dots: the leading number, iap or sub, the tier and the
        // period.
        assertEquals(ProProductType.PRO_IAP, model.getProductType("6.iap.pro.lifetime"))
        assertEquals("subs", model.getSkuType("7.sub.pro.yearly"))
        // A lite tier and an id without a period segment both give no product type.
        assertNull(model.getProductType("7.sub.lite.yearly"))
        assertNull(model.getProductType("7.sub.pro"))
        assertEquals(BillingPeriod.MONTHLY, model.getBillingPeriod("5.sub.pro.monthly"))
        // The leading number picks a 1-based entry of the trial days list "0,7,7,61,0,0,7".
        assertEquals(7, model.getFreeTrialDays("7.sub.pro.yearly"))
        assertEquals(0, model.getFreeTrialDays("5.sub.pro.monthly"))
        assertNull(model.getFreeTrialDays("8.sub.pro.yearly"))
        assertNull(model.getFreeTrialDays("x.sub.pro.yearly"))
    }

    private fun startLauncher(): LauncherImpl = LauncherProcess.start().second

    /** Opens the purchase screen the way the settings entry does. */
    private fun openPurchaseScreen(component: LauncherImpl): PurchaseProActivity {
        // No activity is passed, so the screen is started through the application context and
        // captured below.
        component.purchaseHelper.openPurchaseScreen(null, PurchaseFeature.SETTINGS)
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(PurchaseProActivity::class.java.name, intent.component?.className)
        // Robolectric records but does not launch the intent, so the activity is built from it
        // here.
        val screen = Robolectric.buildActivity(PurchaseProActivity::class.java, intent).setup().get()
        settle()
        // The screen stayed open; a finishing screen would leave nothing to check.
        assertFalse(screen.isFinishing)
        return screen
    }

    private fun assertLocked(screen: PurchaseProActivity) {
        // Locked means the product list is present, the card is absent and the monthly button is
        // visible.
        assertNotNull(screen.rootContainer.findViewById<View>(R.id.recycler_view))
        assertNull(screen.rootContainer.findViewById<View>(R.id.card_view))
        assertTrue(buttonLabelled(screen.window.decorView, screen.getString(R.string.purchase_button_monthly)).isShown)
    }

    private fun buttonLabelled(view: View, label: String): Button {
        if (view is Button && view.text.toString() == label) return view
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                // Each child is searched in turn; a miss throws and the loop moves on, so the
                // first match in depth-first order is returned.
                return try {
                    buttonLabelled(view.getChildAt(i), label)
                } catch (e: NoSuchElementException) {
                    continue
                }
            }
        }
        // Reached when neither this view nor any child matched; the caller sees this exception
        // when nothing matches.
        throw NoSuchElementException(label)
    }

    /** The stored purchases, read off the main thread as the DAO requires. */
    private fun records(component: LauncherImpl) = runBlocking(Dispatchers.IO) { component.database.purchaseDao.getAll() }

    private fun settle() = LauncherProcess.settle()

    /**
     * Runs the verification with its retry waits (main looper time) until it has given up: no
     * longer in progress and marked verified, which only a failed run leaves behind.
     */
    private fun verificationEndsRefused(component: LauncherImpl): Boolean {
        // At most 600 rounds of 20 ms real sleep and one second of main looper time: about 12 s of
        // wall time and ten minutes of looper time for the retry waits to run.
        repeat(600) {
            Thread.sleep(20)
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
            val model = component.purchaseHelper
            // Both conditions must hold in the same round; a run still in progress is not taken as
            // a result.
            if (!model.isRefreshing() && model.isVerified()) return true
        }
        return false
    }
}

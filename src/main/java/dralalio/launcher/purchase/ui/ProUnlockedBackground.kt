/*
 * Shows the screen for a user who already holds the pro purchase: a card that springs up out of a
 * cover, the earliest purchase date, and buttons for managing or changing a subscription and
 * opening a features page. The constructor wires the views and click handlers from the settings.
 * The lifecycle callbacks start and stop the tilt controller and the card's shadow spring. The two
 * suspending animation methods run the entry and exit sequences, each step waiting for its spring
 * or fade to finish before the next starts.
 */
package dralalio.launcher.purchase.ui

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import weather.ErrorReporter
import androidx.dynamicanimation.animation.DynamicAnimation as PhysicsAnimation
import androidx.dynamicanimation.animation.SpringAnimation as SpringAnimator
import weather.awaitAnimation
import weather.awaitEnd
import dralalio.launcher.util.ActivityOptionsHelper
import weather.awaitEnd as awaitFinish
import weather.configureSpring
import weather.density
import util.applyWindowInsets as doOnApplyWindowInsets
import dralalio.launcher.R
import dralalio.launcher.purchase.BillingPeriod
import dralalio.launcher.purchase.PurchaseHost
import dralalio.launcher.purchase.PurchaseSettings
import dralalio.launcher.util.ExternalLinks
import dralalio.launcher.util.ViewAnimations
import java.text.SimpleDateFormat
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ProUnlockedBackground(host: PurchaseHost, settings: PurchaseSettings)
    : PurchaseBackground(host, R.layout.purchase_activity_unlocked) {

    /**
     * Set only after the date text has been written, so a later onCreate skips the query once one
     * load has finished.
     */
    private var dateLoaded = false
    /**
     * Guards the shadow spring: raiseCard starts it only when this is false, and resetShadow
     * cancels it only when this is true, so repeated onStart calls do not restart a running
     * spring.
     */
    private var animationRunning = false

    private val cardView = view.findViewById<View>(R.id.card_view)
    private val cardCover = view.findViewById<View>(R.id.card_cover)
    private val purchaseDateText = view.findViewById<TextView>(R.id.purchase_date_text)
    private val manageSubButton = view.findViewById<TextView>(R.id.manage_sub_button)
    private val changeSubPeriodButton = view.findViewById<TextView>(R.id.change_sub_period_button)
    private val discoverFeaturesButton = view.findViewById<TextView>(R.id.discover_features_button)
    private val headerTextView = view.findViewById<TextView>(R.id.header_text_view)
    private val tiltController = ViewTiltController(activity, cardView, view)

    // Animations
    private val coverElevation = SpringAnimator(cardCover, ViewAnimations.elevation).apply {
        configureSpring(10f, 0.75f)
    }
    private val cardTranslation = SpringAnimator(cardView, PhysicsAnimation.TRANSLATION_Y, 0f).apply {
        configureSpring(50f, 0.85f)
    }
    private val cardShadow = SpringAnimator(cardView, PhysicsAnimation.TRANSLATION_Y, 0f).apply {
        configureSpring(2f, 0f)
    }

    init {
        cardCover.elevation = 0f
        // Keep the manage button above the navigation bar
        manageSubButton.doOnApplyWindowInsets { view, insets, _, _ ->
            val params = view.layoutParams as ViewGroup.MarginLayoutParams
            // Replaces the margin with the bottom system inset rather than adding to it.
            params.bottomMargin = insets.systemWindowInsetBottom
            view.layoutParams = params
        }
        if (settings.isSubscription) {
            manageSubButton.visibility = View.VISIBLE
            manageSubButton.setOnClickListener {
                model.openSubscriptionSettings()
            }
            // The period button is shown only for subscriptions whose settings allow a period
            // change.
            val changeButton = changeSubPeriodButton.takeIf { settings.canChangePeriod }
            if (changeButton != null) {
                changeButton.visibility = View.VISIBLE
                activity.lifecycleScope.launch {
                    val period = model.getActivePurchasePeriod()
                    // Any other period maps to 0, which leaves the button's layout text unchanged.
                    val label = when (period) {
                        BillingPeriod.MONTHLY -> R.string.sub_button_upgrade_to_yearly
                        BillingPeriod.YEARLY -> R.string.sub_button_downgrade_to_monthly
                        else -> 0
                    }
                    if (label != 0) {
                        changeButton.setText(label)
                    }
                }
                changeButton.setOnClickListener {
                    model.tryChangeSubscriptionPeriod(host.component, activity)
                }
            }
        }
        discoverFeaturesButton.setOnClickListener {
            ExternalLinks.openUrl(activity, "https://help.launcher.example/article/40-pro-features", it)
        }
    }

    override suspend fun onCreate() {
        tiltController.start()
        loadPurchaseDate()
        // The camera distance is tied to the card's current pixel width, e.g. a 400 px card gets
        // 3200.
        cardView.cameraDistance = cardView.width * 8f
        super.onCreate()
    }

    override fun onStart() {
        super.onStart()
        tiltController.start()
        raiseCard()
    }

    override fun onStop() {
        super.onStop()
        tiltController.stop()
        resetShadow()
    }

    private fun loadPurchaseDate() {
        if (dateLoaded) return
        // dateLoaded stays false until this coroutine finishes, so a second onCreate before then
        // starts another query.
        activity.launch {
            val time = model.queryForEarliestPurchaseDate()
            val date = try {
                SimpleDateFormat.getDateInstance().format(time)
            } catch (e: IllegalArgumentException) {
                ErrorReporter.report(e, "Cannot format $time")
                null
            }
            purchaseDateText.text = activity.getString(R.string.purchase_pro_date, date)
            dateLoaded = true
        }
    }

    private fun resetShadow() {
        if (!animationRunning) return
        animationRunning = false
        cardShadow.cancel()
    }

    private fun raiseCard() {
        if (animationRunning) return
        animationRunning = true
        // The spring starts 20 dp away in pixels (density 2 gives 40 px) and settles at 0.
        cardShadow.setStartValue(density(activity) * 20f)
        cardShadow.animateToFinalPosition(0f)
    }

    override suspend fun destroyAndWaitForAnimation() {
        ActivityOptionsHelper.fadeOut(headerTextView)
        ActivityOptionsHelper.fadeOut(purchaseDateText)
        ActivityOptionsHelper.fadeOut(discoverFeaturesButton)
        resetShadow()
        val currentTranslation = cardView.translationY
        // Slide the card back down onto the cover
        val targetTranslation = cardCover.y - cardView.y + currentTranslation
        cardTranslation.animateToFinalPosition(targetTranslation)
        cardTranslation.awaitFinish()

        // The card is hidden only after it has reached the cover, then the cover drops and fades
        // before the base class finishes.
        cardView.visibility = View.GONE
        coverElevation.animateToFinalPosition(0f)
        coverElevation.awaitFinish()

        ActivityOptionsHelper.fadeOut(cardCover).awaitAnimation()
        super.destroyAndWaitForAnimation()
    }

    override suspend fun startAnimation() {
        // The cover must be faded in and raised before the card appears, since the card's start
        // position is read from the cover's y.
        ActivityOptionsHelper.fadeIn(cardCover).awaitAnimation()

        coverElevation.animateToFinalPosition(activity.resources.getDimension(R.dimen.elevation_pro_background))
        coverElevation.awaitEnd()

        // Start the card on top of the cover and keep everything above it
        cardView.translationY = cardCover.y - cardView.y
        val elevation = cardView.elevation
        // Gives the cover and the texts the card's elevation as translation Z so they are not
        // drawn under the card.
        cardCover.translationZ = elevation
        headerTextView.translationZ = elevation
        purchaseDateText.translationZ = elevation
        manageSubButton.translationZ = elevation
        changeSubPeriodButton.translationZ = elevation
        discoverFeaturesButton.translationZ = elevation
        cardView.visibility = View.VISIBLE
        cardTranslation.animateToFinalPosition(0f)
        cardTranslation.awaitEnd()

        // The shadow spring starts only once the card has settled. The date, the header and the
        // features button then fade in about 1.2 s apart, and only the last fade is awaited.
        raiseCard()
        SpringAnimator(purchaseDateText, PhysicsAnimation.ALPHA).apply {
            configureSpring(10f)
        }.animateToFinalPosition(1f)
        delay(1200)

        SpringAnimator(headerTextView, PhysicsAnimation.ALPHA).apply {
            configureSpring(10f)
        }.animateToFinalPosition(1f)
        delay(1200)

        val featuresFade = SpringAnimator(discoverFeaturesButton, PhysicsAnimation.ALPHA).apply {
            configureSpring(10f)
        }
        featuresFade.animateToFinalPosition(1f)
        featuresFade.awaitEnd()
    }

    companion object
}

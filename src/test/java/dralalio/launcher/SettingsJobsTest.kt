/*
 * Drives the settings screen end to end under Robolectric: LauncherProcess starts the launcher,
 * and views are found by their shown text rather than by id. Each test first opens settings over
 * the home controller kept in home. The component field lets assertions read state the screen does
 * not show, such as preferences, dialogs, the scrollbar controller and the purchase status. The
 * stream test also runs a StreamServerStandIn for the whole test and polls it, because a vote goes
 * through that server before the tile changes.
 */
package dralalio.launcher

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.backend.stream.StreamServerStandIn
import dralalio.launcher.core.LauncherImpl
import dralalio.launcher.settings.SettingsActivity
import dralalio.launcher.stream.StreamActivity
import dralalio.launcher.stream.StreamAdapter
import dralalio.launcher.ui.HomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * The settings job, from a long press on the FAB: the rows of the root page, a switch whose change
 * the home screen follows, a pro-only switch refused while unpaid, and the stream screen that a
 * row opens.
 */
@RunWith(RobolectricTestRunner::class)
class SettingsJobsTest {
    /**
     * Both fields are assigned in openSettings, so each test must call it before reading them.
     * Home is restarted later so that it reads the changed preferences again.
     */
    private lateinit var home: ActivityController<HomeActivity>
    private lateinit var component: LauncherImpl

    /** Starts the launcher and opens the settings as the user does, with the home screen behind. */
    private fun openSettings(): ActivityController<SettingsActivity> {
        // LauncherProcess.start returns the home controller and the launcher component as a pair,
        // and both are kept for the test body.
        LauncherProcess.start().let { (controller, launcher) -> home = controller; component = launcher }
        return LauncherProcess.openSettings(home)
    }

    /**
     * Collects every TextView below view, depth-first in child order. Subclasses such as Switch
     * and RadioButton are collected too, which is what lets callers cast a found view to those
     * types. The one list is passed down the recursion and returned.
     */
    private fun texts(view: View, out: MutableList<TextView> = ArrayList()): List<TextView> {
        if (view is TextView) out.add(view)
        if (view is ViewGroup) for (i in 0 until view.childCount) texts(view.getChildAt(i), out)
        return out
    }

    /**
     * Returns the first TextView, in that depth-first order, whose text equals text exactly, so
     * when a text appears twice the earlier view wins. When nothing matches, the error lists every
     * text on screen so the failure can be read.
     */
    private fun textView(activity: Activity, text: String): TextView =
        texts(activity.window.decorView).firstOrNull { it.text.toString() == text }
            ?: throw AssertionError("no \"$text\" in " + texts(activity.window.decorView).map { it.text })

    /** Clicks the settings row titled [title]. */
    private fun clickRow(settings: SettingsActivity, title: Int): TextView {
        // The row itself, the title's parent, gets the click. For a switch row the view found is
        // the Switch itself, because its own text is the title, which is why callers may cast the
        // returned view.
        val titleView = textView(settings, settings.getString(title))
        (titleView.parent as View).performClick()
        // Lets the work posted by the click run before the caller looks at the screen.
        LauncherProcess.settle()
        return titleView
    }

    @Test
    fun rowsShowAndTheScrollbarSwitchReachesHome() {
        val settings = openSettings()
        val activity = settings.get()
        // Each lookup throws when its title is missing, so this loop is the assertion that all
        // fifteen root rows are shown.
        listOf(
            R.string.pref_icon_pack, R.string.icon_shape, R.string.pref_font, R.string.pref_add_shortcut,
            R.string.pref_weather, R.string.dialog_weather_location_title, R.string.weather_units_title,
            R.string.pref_calendar_home_events, R.string.pref_search_gesture, R.string.pref_sesame_integration,
            R.string.pref_lock_screen_gesture, R.string.pref_hide_status_bar, R.string.pref_hide_scrollbar,
            R.string.purchase_pro_title, R.string.pref_stream
        ).forEach { textView(activity, activity.getString(it)) }
        // With no location stored yet, the weather location row shows its "none" summary.
        textView(activity, activity.getString(R.string.pref_weather_location_summary_none))

        clickRow(activity, R.string.weather_units_title)
        textView(activity, activity.getString(R.string.weather_units_metric))
        // Closes the units dialog without choosing, so that the next row click reaches the
        // settings screen and not the dialog.
        component.dialogManager.dismissCurrent(false)

        // The visibility holder is taken before the switch flips. Its value starts true, and the
        // test expects false only after home has come back.
        val visibility = component.scrollbarController.getVisibilityData()
        assertEquals(true, visibility.value)
        val switch = clickRow(activity, R.string.pref_hide_scrollbar) as Switch
        assertTrue(switch.isChecked)
        // Leaving settings, then restarting and resuming the home controller, is what makes home
        // read the changed preference, so the two assertions below come after that round trip.
        activity.onBackPressed()
        home.restart().resume()
        LauncherProcess.settle()
        assertTrue(component.preferences.getBoolean("dralalio.launcher.key.HIDE_SCROLLBAR_IN_HOME", false))
        assertEquals(false, visibility.value)
    }

    @Test
    fun unpaidUserGetsTheUpgradeDialogAndTheLockSwitchStaysOff() {
        val activity = openSettings().get()
        // A fresh launcher is unpaid, because no purchase is given in this test.
        assertFalse(component.purchaseHelper.getPurchaseStatus().isPro)

        val switch = clickRow(activity, R.string.pref_lock_screen_gesture) as Switch
        // The refused switch opens an upgrade dialog titled with the feature's own name, instead
        // of changing any state.
        assertNotNull("no upgrade dialog", activity.dialog)
        assertEquals(activity.getString(R.string.pref_lock_screen_gesture),
            activity.findViewById<TextView>(R.id.dialog_title).text.toString())
        // While unpaid, both the switch and the stored preference must stay false.
        assertFalse(switch.isChecked)
        assertFalse(component.preferences.getBoolean("dralalio.launcher.key.LOCK_SCREEN_ACTION_ENABLED", false))
    }

    @Test
    fun streamRowShowsThePostsAndAVoteIsCounted() {
        StreamServerStandIn.start().use { server ->
            server.addPost("""{"id":1,"title":"Article","type":"article","proOnly":false,"timestamp":3000}""")
            server.addPost("""{"id":2,"title":"Favourite shape?","type":"vote","proOnly":false,"timestamp":2000,""" +
                    """"voteOptions":[{"id":81,"data":"Round"},{"id":82,"data":"Square"},{"id":83,"data":"None"}]}""")
            server.addPost("""{"id":3,"title":"Giveaway","type":"giveaway","proOnly":true,"timestamp":1000}""")
            // Seeds the counts on post 2: option 81 has 5 votes, 82 has 2 and 83 has 1.
            mapOf(81 to 5, 82 to 2, 83 to 1).forEach { (option, count) -> server.setVotes(2, option, count) }

            val settings = openSettings().get()
            clickRow(settings, R.string.pref_stream)
            // Robolectric records the intent the row starts instead of launching the activity, so
            // the test builds StreamActivity from that intent itself.
            val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
            assertEquals(StreamActivity::class.java.name, intent.component?.className)
            val stream = Robolectric.buildActivity(StreamActivity::class.java, intent).setup().get()
            // The stream screen's content view is the RecyclerView itself, the first child of
            // android.R.id.content.
            val list = stream.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as RecyclerView
            // One ten-second deadline covers both waits below, so the vote wait gets only the time
            // the load left over.
            val deadline = System.currentTimeMillis() + 10_000
            // Posts load asynchronously. The loop settles until the vote's three radio buttons are
            // bound or the deadline passes, and the assertions then report whatever was reached.
            do LauncherProcess.settle() while (options(list).size < 3 && System.currentTimeMillis() < deadline)
            val titles = shownTexts(list)
            listOf("Article", "Favourite shape?", "Giveaway").forEach { assertTrue(titles.toString(), it in titles) }
            assertEquals(3, options(list).size)

            // A vote for Square, option 82, should raise its count on the server from 2 to 3,
            // while the other options stay at 5 and 1.
            options(list).first { "Square" in it.text }.performClick()
            do LauncherProcess.settle() while (server.votes(2)[82] != 3 && System.currentTimeMillis() < deadline)
            // One more settle after the server count changes, so that the tile receives the counts
            // it asks for again.
            LauncherProcess.settle()
            assertEquals(mapOf(81 to 5, 82 to 3, 83 to 1), server.votes(2))
            // The tile's results are drawn from the counts asked for again after the vote.
            val posts = (list.adapter as StreamAdapter).posts
            // posts is read by index up to its size. The entry for post id 2 must then hold 3 for
            // option 82, the same count the server now has.
            val vote = (0 until posts.size()).map { posts[it] }.first { it.post.id == 2 }
            assertEquals(3, vote.voteData?.get(82))
            assertEquals(3, options(list).size)
            // The tile keeps showing the results after the counts came back.
            assertEquals(View.VISIBLE, list.findViewById<View>(R.id.stream_vote_results).visibility)
        }
    }

    /**
     * A RecyclerView is not laid out here unless the test does it. Measuring and laying it out at
     * exactly 1080 by 4000 pixels binds rows for all three posts before their views are searched.
     */
    private fun layOut(list: RecyclerView) {
        list.measure(
            View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY)
        )
        list.layout(0, 0, 1080, 4000)
    }

    private fun shownTexts(list: RecyclerView): List<String> {
        layOut(list)
        return texts(list).map { it.text.toString() }
    }

    /**
     * Keeps only the RadioButtons, which are the vote tile's options, so three bound options give
     * a size of 3.
     */
    private fun options(list: RecyclerView): List<RadioButton> {
        layOut(list)
        return texts(list).filterIsInstance<RadioButton>()
    }
}

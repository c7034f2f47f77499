/*
 * Drives HomeActivity under Robolectric through its fragments, drawer, tab badge, clipboard check,
 * options menu, drawer links with and without handling apps, and the rating prompt. Tests seed and
 * read the app's facebook-downloader preferences directly. They advance the paused main looper
 * with idle and settle, and take started intents from the shadow application. tearDown stops Koin
 * and shuts the server, which only copiedLink starts.
 */
package com.drasavik.facebook

import android.content.*
import android.os.Looper
import android.text.Spanned
import android.text.style.*
import android.widget.*
import androidx.core.content.edit
import androidx.core.view.GravityCompat.START
import com.afollestad.materialdialogs.*
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.customview.getCustomView
import com.drasavik.facebook.ui.BadgeSpan
import com.drasavik.facebook.ui.downloads.DownloadsFragment
import com.drasavik.facebook.ui.facebook.FacebookFragment
import com.drasavik.facebook.ui.home.*
import com.fbvideodownloader.instantdownloader.hdvideo.R
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.liulishuo.okdownload.OkDownloadProvider
import kotlinx.android.synthetic.main.activity_home.*
import okhttp3.mockwebserver.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.core.context.stopKoin
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import java.time.Duration

/** Home screen, copied link, menu, drawer, rating prompt. */
@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    private val app = RuntimeEnvironment.getApplication()
    private val pref = app.getSharedPreferences("facebook-downloader", 0)
    private val server = MockWebServer()

    @After
    fun tearDown() = stopKoin().also { server.shutdown() }

    /**
     * Advances the main looper clock by ms and runs whatever falls due; 0 runs only the tasks due
     * now.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun dialog() = ShadowDialog.getLatestDialog() as MaterialDialog?
    private fun press(d: MaterialDialog?) { d!!.getActionButton(WhichButton.POSITIVE).performClick(); idle() }
    /**
     * Takes the next queued started intent, so each call moves on; gives null when none is left.
     */
    private fun started() = shadowOf(app).nextStartedActivity
    private fun rated() = pref.getBoolean("rated", false)
    // Robolectric never draws, so the drawer's slide is stepped as drawing would step it.
    private fun settle(a: HomeActivity) = repeat(40) { a.drawerLayout.computeScroll(); idle(20) }

    /**
     * Checks both tabs' fragments, progressBar2 GONE (8), one recorded opening, the navigation
     * button opening the drawer, and a BadgeSpan on tab 1 only while loading.
     */
    @Test
    fun homeScreen() {
        val a = startHome()
        assertEquals(listOf(FacebookFragment::class, DownloadsFragment::class), a.supportFragmentManager.fragments.map { it::class })
        assertEquals(8, a.progressBar2.visibility)
        assertEquals(1L, pref.getLong("open_times", 0))
        (a.toolbar.getChildAt(0) as ImageButton).performClick() // its navigation button
        settle(a)
        assertTrue(a.drawerLayout.isDrawerOpen(START))
        for (on in listOf(true, false)) {
            a.getViewModel<HomeViewModel>().isLoading.value = on
            val t = a.tablayout.getTabAt(1)!!.text as Spanned
            // The badge is one extra leading character, so tab 1's text is 2 characters long while
            // loading and 1 otherwise.
            assertEquals(if (on) 2 else 1, t.length)
            assertEquals(on, t.getSpans(0, 2, ImageSpan::class.java).any { it is BadgeSpan && t.getSpanStart(it) == 0 })
        }
    }

    @Test
    fun copiedLink() {
        // served here, for FacebookFragment's fetch
        server.start()
        // An empty 200 answer to the page fetch.
        server.enqueue(MockResponse())
        val link = server.url("/facebook.com/v").toString()
        Robolectric.setupContentProvider(OkDownloadProvider::class.java)
        val c = Robolectric.buildActivity(HomeActivity::class.java).setup()
        idle(3000)
        val vm = c.get().getViewModel<HomeViewModel>()
        val seen = mutableListOf<String>()
        vm.copiedLink.observeForever { seen += it }
        // rejected (no facebook.com, not a URL), accepted, repeated
        for (s in listOf("https://example.com/v", "facebook.com/v", link, link)) {
            app.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("", s))
            // Pausing and resuming makes the activity read the clipboard again.
            c.pause().resume()
        }
        // The two rejected strings leave a single empty value, and the repeated link is not posted
        // again.
        assertEquals(listOf("", link), seen)
    }

    /**
     * The remove-ad item shows for a free user and hides once is_free_user is false. The
     * menu_instagram item first shows a dialog and opens its link on the positive button.
     */
    @Test
    fun optionsMenu() {
        val a = startHome()
        val menu = a.toolbar.menu
        assertTrue(menu.findItem(R.id.menu_remove_ad).isVisible)
        a.onOptionsItemSelected(menu.findItem(R.id.menu_instagram))
        press(dialog())
        assertTrue(started().dataString!!.contains("instasaver"))
        pref.edit { putBoolean("is_free_user", false) }
        a.invalidateOptionsMenu()
        idle()
        assertFalse(menu.findItem(R.id.menu_remove_ad).isVisible)
    }

    // Drawer item to a part of the link it opens: in the store, or elsewhere.
    private val store = mapOf(R.id.menu_rate_us to "id=com.fbvideo", R.id.menu_download_more_app to "pub:",
        R.id.menu_tiktok_downloader to "tiktok", R.id.menu_clap_to_find to "clap",
        R.id.menu_battery_saver to "battery", R.id.menu_radio to "radio", R.id.menu_instagram to "instasaver")
    /**
     * Items that open a link outside the store; share carries its text in EXTRA_TEXT, which the
     * check also reads.
     */
    private val other = mapOf(R.id.menu_share to "hdvideo", R.id.menu_privacy to "privacy",
        R.id.menu_feedback to "mailto:", R.id.menu_translate to "translate")

    @Test
    fun drawerWithApps() {
        val pm = shadowOf(app.packageManager)
        val cn = ComponentName("a", "a.A")
        // One registered activity, a.A, handles SEND text/plain and SENDTO mailto, with
        // CATEGORY_DEFAULT, which an implicit startActivity needs to match.
        pm.addActivityIfNotPresent(cn)
        // share and mail need an app; links start anyway
        for (f in listOf(IntentFilter(Intent.ACTION_SEND, "text/plain"), IntentFilter(Intent.ACTION_SENDTO).apply { addDataScheme("mailto") }))
            pm.addIntentFilterForActivity(cn, f.apply { addCategory(Intent.CATEGORY_DEFAULT) })
        val a = startHome()
        // Each item is picked from an opened, settled drawer; the started intent must carry the
        // expected part, and the drawer must be closed.
        for ((id, data) in store + other) {
            a.drawerLayout.openDrawer(START)
            settle(a)
            a.navigationView.menu.performIdentifierAction(id, 0)
            settle(a)
            val i = started()
            assertTrue(data in (i.dataString ?: i.getStringExtra(Intent.EXTRA_TEXT))!!)
            assertFalse(a.drawerLayout.isDrawerOpen(START))
        }
        // Help opens a dialog whose custom view shows the how-to steps.
        a.navigationView.menu.performIdentifierAction(R.id.menu_help, 0)
        assertEquals(app.getString(R.string.how_to_use_steps), (dialog()!!.getCustomView() as TextView).text.toString())
    }

    @Test
    fun drawerWithoutApps() {
        // With this set, startActivity throws for intents no activity resolves. Store items must
        // then only toast that the store is missing, and other items start nothing and show no
        // toast.
        shadowOf(app).checkActivities(true)
        val a = startHome()
        for (id in store.keys + other.keys) {
            ShadowToast.reset()
            a.navigationView.menu.performIdentifierAction(id, 0)
            assertNull(started())
            assertEquals(if (id in store) "Couldn't find PlayStore on your device" else null, ShadowToast.getTextOfLatestToast())
        }
    }

    /** Starts home with [open] open times (after onCreate) and 2 downloads. */
    private fun rating(open: Long, style: String = "1", rated: Boolean = false): MaterialDialog? {
        ShadowDialog.reset()
        // open_times is seeded one lower because onCreate adds one, as homeScreen shows: rating(8)
        // stores 7 and the activity sees 8.
        pref.edit { clear(); putLong("open_times", open - 1); putLong("downloads_count", 2); putBoolean("rated", rated) }
        FirebaseRemoteConfig.getInstance().run { serve("rating_dialog_style", style); activateFetched() }
        val a = startHome()
        val f = HomeActivity::class.java.getDeclaredField("skipNextAd")
        // The private skipNextAd flag, read by reflection, must be set exactly when a rating
        // dialog appeared.
        assertEquals(dialog() != null, f.apply { isAccessible = true }.getBoolean(a))
        return dialog()
    }

    /**
     * Already rated, or at 4 openings, there is no dialog. At 8 openings with style 1 or 7, the
     * positive button opens the market link and stores rated. With interval 0 there is none.
     */
    @Test
    fun ratingDueOrNot() {
        assertNull(rating(3, rated = true))
        assertNull(rating(4))
        for (s in listOf("1", "7")) {
            press(rating(8, s))
            assertTrue(started().dataString!!.startsWith("market://details") && rated())
        }
        FirebaseRemoteConfig.getInstance().serve("rating_dialog_after_open_times", "0")
        assertNull(rating(3)) // no interval: no dialog
    }

    /**
     * Style 2 asks yes or no: yes brings a different dialog without storing rated, and that
     * dialog's positive button starts an activity and stores rated. Style 3 takes points.
     */
    @Test
    fun ratingYesNoAndPoints() {
        val y = rating(3, "2")
        press(y) // yes: the thank-you dialog
        assertFalse(y == dialog() || rated())
        press(dialog())
        assertTrue(started() != null && rated())
        // points: Send stores rated; from 7 up the store is offered
        for (p in 6..7) {
            val d = rating(3, "3")!!
            d.getCustomView().findViewWithTag<TextView>("$p").performClick()
            press(d)
            assertTrue(rated())
            // Only at 7 does Send lead to another dialog; the test then presses its positive
            // button to start an activity.
            assertEquals(p == 7, dialog() != d)
        }
        press(dialog())
        assertNotNull(started())
    }
}

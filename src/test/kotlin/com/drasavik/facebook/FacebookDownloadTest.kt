/*
 * Drives the link-to-download path against a local MockWebServer. setUp installs a dispatcher that
 * serves small pages and a throttled 300,000-byte video. Each test copies a link, starts the home
 * screen and polls with waitFor until the file and its Downloads row settle. tearDown calls
 * stopKoin so the next test's application can start Koin again.
 */
package com.drasavik.facebook

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.ImageView
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import com.drasavik.facebook.ui.home.HomeActivity
import com.drasavik.facebook.ui.home.HomeViewModel
import com.drasavik.facebook.util.AppStorage
import com.fbvideodownloader.instantdownloader.hdvideo.R
import com.liulishuo.okdownload.OkDownloadProvider
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration
import java.util.concurrent.TimeUnit.MILLISECONDS

/**
 * A copied link of a page served here: FacebookFragment reads the video address out of the page,
 * okdownload fetches it into the download folder and the Downloads tab shows the row.
 */
@RunWith(RobolectricTestRunner::class)
class FacebookDownloadTest {
    /**
     * Byte i holds i % 251, so bytes 250 and 251 are 250 and 0, and a chunk saved at a wrong
     * offset fails assertArrayEquals. At 30,000 bytes per 100 ms, the body takes about a second to
     * serve.
     */
    private val video = ByteArray(300_000) { (it % 251).toByte() }
    private val server = MockWebServer()
    private val base get() = "http://127.0.0.1:${server.port}"
    /**
     * Keyed by the link's last path segment. Page 1 offers hd and sd, and the hd address is
     * expected. Page sd offers sd_src and og:video, and sd is expected. Page og's &amp; must come
     * back as &. Page none has no address.
     */
    private val pages: Map<String, String> get() = mapOf(
        "1" to "<title>My clip</title><script>x={hd_src:\"$base/hd.mp4\",sd_src:\"$base/sd.mp4\"}</script>",
        "sd" to "<title>Sd</title><script>{sd_src:\"$base/sd.mp4\"}</script>" +
            "<meta property=\"og:video\" content=\"$base/og.mp4\" />",
        "og" to "<title>Og</title><meta property=\"og:video\" content=\"$base/og.mp4?a=1&amp;b=2\" />",
        "none" to "<title>Text only</title>",
        "broken" to "<title>Broken</title><script>{hd_src:\"$base/broken.mp4\"}</script>"
    )

    @Before
    fun setUp() {
        // Order matters: a path ending in cut is dropped before anything else, HEAD gets only a
        // length, and broken.mp4 is tried before the general .mp4 case that would also match it.
        // Other paths serve a page by their last segment, and an unknown segment throws in
        // getValue.
        server.setDispatcher(object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.path
                return when {
                    path.endsWith("cut") -> MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START)
                    // okdownload asks HEAD for the length; the server answers it without a body.
                    request.method == "HEAD" -> MockResponse().setHeader("Content-Length", video.size)
                    // Part of the throttled body is sent, then the connection drops, so this
                    // download never reaches full length.
                    path.endsWith("broken.mp4") -> MockResponse().setBody(Buffer().write(video))
                        .throttleBody(30_000, 100, MILLISECONDS).setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY)
                    // Slow enough, as a real video is, for the row to be bound while it runs.
                    path.contains(".mp4") -> MockResponse().setBody(Buffer().write(video)).throttleBody(30_000, 100, MILLISECONDS)
                    else -> MockResponse().setBody(pages.getValue(path.substringAfterLast('/')))
                }
            }
        })
        server.start()
        // okdownload checks the free space before it writes; Robolectric reports none by default.
        ShadowStatFs.registerStats(AppStorage.getDownloadFolder(), 1000, 1000, 1000)
    }

    @After
    fun tearDown() {
        server.shutdown()
        stopKoin()
    }

    /**
     * The path holds facebook.com/video and ends in the page key, which the dispatcher uses to
     * pick the page.
     */
    private fun copy(page: String) {
        val clipboard = RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("link", "$base/facebook.com/video/$page"))
    }

    private fun HomeActivity.model() = ViewModelProviders.of(this).get(HomeViewModel::class.java)

    /**
     * Polls for up to 10 s of real time. Each round advances the paused main looper by 20 ms and
     * sleeps 20 ms so okdownload's threads and the server can progress. On timeout it returns
     * quietly, and the assertions that follow fail.
     */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
    }

    private val HomeActivity.list get() = findViewById<RecyclerView>(R.id.recyclerView)!!
    /**
     * Looks only at the list's first child, which the tests take as the newest download; gives
     * null while no row is shown.
     */
    private fun HomeActivity.row(id: Int) = list.getChildAt(0)?.findViewById<View>(id)
    /**
     * The resource id the action icon was created from, or null if the row, view or drawable is
     * missing.
     */
    private fun HomeActivity.icon() = (row(R.id.ivAction) as ImageView?)?.drawable?.let { shadowOf(it).createdFromResId }

    /**
     * Page 1 has both qualities: the hd address wins, the file takes the page title and one
     * download is counted.
     */
    @Test
    fun copiedLinkDownloadsTheVideoIntoTheDownloadsTab() {
        copy("1")
        val activity = startHome()
        val file = File(AppStorage.getDownloadFolder(), "My clip.mp4")
        // The last progress hides the status; the end, posted after it, sets the play icon.
        waitFor { file.length() == video.size.toLong() && activity.icon() == R.drawable.ic_play_arrow_white_24dp }
        assertArrayEquals(video, file.readBytes())
        assertEquals("$base/hd.mp4", activity.model().downloads.value!![0].url)
        assertEquals(View.GONE, activity.row(R.id.tvStatus)!!.visibility)
        assertEquals(View.VISIBLE, activity.row(R.id.btnRepost)!!.visibility)
        assertEquals(R.drawable.ic_play_arrow_white_24dp, activity.icon())
        assertEquals(1L, activity.model().preferences.getLong("downloads_count", 0))
        assertEquals(false, activity.model().isLoading.value)
    }

    /**
     * A body cut short must end with the download icon and no repost button, never the play icon.
     */
    @Test
    fun brokenDownloadIsNotOfferedToPlay() {
        copy("broken")
        val a = startHome()
        waitFor { a.row(R.id.btnRepost)?.visibility == View.GONE } // bound while it runs
        waitFor { a.row(R.id.tvStatus)!!.visibility == View.GONE } // the end
        assertEquals(View.GONE, a.row(R.id.btnRepost)!!.visibility)
        assertEquals(R.drawable.ic_file_download_white_24dp, a.icon())
    }

    /**
     * Twelve older files let the list scroll; the new row starts at position 0, with its holder
     * tracked by the download listener.
     */
    @Test
    fun rowScrolledAwayFromItsDownloadLeavesIt() {
        repeat(12) { File(AppStorage.getDownloadFolder(), "old $it.mp4").writeText("") }
        copy("1")
        val a = startHome()
        val holders = a.model().downloadListener.holders
        waitFor { holders.isNotEmpty() }
        val h = holders.values.single()
        // Scrolled down, the row's holder is taken for an older video, which has no task.
        for (i in 0..200) if (h.adapterPosition <= 0) a.list.scrollBy(0, 20)
        // The loop stops once the holder is bound past position 0, while -1 (no position) keeps it
        // scrolling; the listener must then have dropped the holder.
        assertTrue(h.adapterPosition > 0)
        assertFalse(h in holders.values)
    }

    /**
     * Page none and the cut link each give a no-video toast, sd and og each add one download, a
     * repeated og adds nothing, and recreation does not count the last link again.
     */
    @Test
    fun eachNewLinkTakesTheBestAddressOfItsPage() {
        copy("none")
        // okdownload takes its context from this provider, so the provider must exist before the
        // activity.
        Robolectric.setupContentProvider(OkDownloadProvider::class.java)
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup()
        val model = home.get().model()
        // The user comes back to the app with the link at hand.
        fun comeBackWith(page: String) {
            copy(page)
            home.pause().resume()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            waitFor { model.isLoading.value == false }
        }
        waitFor { model.isLoading.value == false }
        comeBackWith("cut")
        // One toast comes from page none at start and one from the cut link.
        assertEquals(2, ShadowToast.shownToastCount())
        assertEquals(home.get().getString(R.string.no_video_found), ShadowToast.getTextOfLatestToast())
        waitFor { model.downloads.value != null } // the Downloads tab's listing
        assertEquals(listOf<Any>(), model.downloads.value)
        comeBackWith("sd")
        comeBackWith("og")
        comeBackWith("og")
        // Newest first; the second og link added no entry.
        assertEquals(listOf("$base/og.mp4?a=1&b=2", "$base/sd.mp4"), model.downloads.value!!.map { it.url })
        assertEquals(2L, model.preferences.getLong("downloads_count", 0))
        // Turned, the activity is made anew and hands the last link over again.
        home.recreate()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        waitFor { model.isLoading.value == false }
        assertEquals(2L, model.preferences.getLong("downloads_count", 0))
    }
}

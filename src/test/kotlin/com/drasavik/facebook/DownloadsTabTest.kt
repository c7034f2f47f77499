/*
 * Exercises the Downloads tab against real files in AppStorage's download folder. It covers
 * listing order and filtering, the empty state, delete, play, repost, share and export to gallery.
 * ScanShadow replaces the media scanner so scanned paths are recorded. addApp registers activities
 * that accept video sends, so intent resolution is tested both with a receiver and without one.
 */
package com.drasavik.facebook

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.View.MeasureSpec.EXACTLY
import android.view.View.MeasureSpec.makeMeasureSpec
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import com.drasavik.facebook.ui.downloads.DownloadsFragment
import com.drasavik.facebook.ui.home.HomeActivity
import com.drasavik.facebook.ui.home.HomeViewModel
import com.drasavik.facebook.ui.videocontroller.VideoControllerActivity
import com.drasavik.facebook.util.AppStorage
import com.fbvideodownloader.instantdownloader.hdvideo.R
import kotlinx.android.synthetic.main.activity_video_controller.*
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVideoView
import java.io.File

/** Robolectric's scanner keeps no client; this one records the paths and answers the client. */
@Implements(MediaScannerConnection::class)
class ScanShadow {
    companion object {
        /**
         * Shared by all tests through the companion; tearDown clears it.
         */
        val paths = mutableListOf<String>()

        @JvmStatic @Implementation
        fun scanFile(c: Context, p: Array<String>, t: Array<String>?, l: MediaScannerConnection.OnScanCompletedListener?) {
            paths += p
            // The listener runs on another thread that is joined, so onScanCompleted has finished
            // when scanFile returns but has not run on the main thread; only the first path is
            // reported to it.
            Thread { l?.onScanCompleted(p[0], null) }.apply { start(); join() }
        }
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ScanShadow::class])
class DownloadsTabTest {
    /**
     * The main looper's shadow, idled by hand after clicks and in open's wait.
     */
    private val main = shadowOf(Looper.getMainLooper())

    @After
    fun tearDown() {
        stopKoin()
        ScanShadow.paths.clear()
        // FileProvider caches its roots per process; each test has another external folder.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
    }

    private fun mp4(name: String, age: Long) = File(AppStorage.getDownloadFolder(), name).apply {
        // A fixed base keeps the order exact: old.mp4 gets 1 599 999 998 000 and new.mp4 gets 1
        // 599 999 999 000, so new.mp4 is the newer.
        writeText("x"); setLastModified(1_600_000_000_000 - age)
    }

    /** Home after the tab's 1 s delay, once the io thread's list is delivered on the main thread. */
    private fun open(): Pair<HomeActivity, RecyclerView> {
        val a = startHome()
        val vm = a.getViewModel<HomeViewModel>()
        // Up to 250 rounds of 20 ms, about 5 s, waiting for the io thread's result to be posted;
        // each idle delivers any post.
        repeat(250) { if (vm.downloads.value == null) { Thread.sleep(20); main.idle() } }
        val f = a.supportFragmentManager.fragments.filterIsInstance<DownloadsFragment>().first()
        val rv = f.view!!.findViewById<RecyclerView>(R.id.recyclerView)
        // An exact 1080 by 1920 measure and layout makes the list create and bind its rows, so
        // row() finds their view holders.
        rv.measure(makeMeasureSpec(1080, EXACTLY), makeMeasureSpec(1920, EXACTLY))
        rv.layout(0, 0, 1080, 1920)
        return a to rv
    }

    /**
     * The !! fails the test if position i has not been laid out.
     */
    private fun RecyclerView.row(i: Int) = findViewHolderForAdapterPosition(i)!!.itemView

    private fun addApp(pkg: String, cls: String) {
        val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        val c = ComponentName(pkg, cls)
        pm.addActivityIfNotPresent(c)
        // Without the DEFAULT category, implicit activity intents would not resolve to this
        // filter.
        pm.addIntentFilterForActivity(c, IntentFilter(Intent.ACTION_SEND, "video/*").apply { addCategory(Intent.CATEGORY_DEFAULT) })
    }

    /**
     * The expected FileProvider uri: the provider's authority, the external root name, then the
     * folder and file name.
     */
    private fun uri(f: File) = Uri.parse("content://com.fbvideodownloader.instantdownloader.hdvideo.provider/external/FacebookDownloader/${f.name}")

    @Test
    fun listsMp4FilesNewestFirstWithTitles() {
        // note.txt checks that files other than .mp4 are left out.
        mp4("old.mp4", 2000); mp4("new.mp4", 1000); mp4("note.txt", 0)
        val (a, rv) = open()
        val list = a.getViewModel<HomeViewModel>().downloads.value!!
        assertEquals(listOf("new.mp4", "old.mp4"), list.map { it.title })
        assertEquals(2, rv.adapter!!.itemCount)
        assertEquals("new.mp4", rv.row(0).findViewById<TextView>(R.id.tvTitle).text.toString())
        assertEquals(View.VISIBLE, rv.visibility)
        // empty_view is a sibling of the list under the same parent.
        assertEquals(View.GONE, (rv.parent as View).findViewById<View>(R.id.empty_view).visibility)
    }

    @Test
    fun emptyFolderShowsEmptyView() {
        val (a, rv) = open()
        assertEquals(listOf<Any>(), a.getViewModel<HomeViewModel>().downloads.value)
        // When there are no rows, the list is INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, rv.visibility)
        assertEquals(View.VISIBLE, (rv.parent as View).findViewById<View>(R.id.empty_view).visibility)
    }

    @Test
    fun deleteRemovesRowAndFile() {
        val f = mp4("a.mp4", 0)
        val (a, rv) = open()
        rv.row(0).findViewById<View>(R.id.btnDelete).performClick()
        // idle lets the delete's posted work finish before the checks.
        main.idle()
        assertEquals(0, rv.adapter!!.itemCount)
        assertFalse(f.exists())
        // Deleting also hands the path to the media scanner.
        assertEquals(listOf(f.absolutePath), ScanShadow.paths)
    }

    @Test
    fun rowAndCoverPlayTheVideo() {
        val f = mp4("a.mp4", 0)
        val (a, rv) = open()
        rv.row(0).performClick()
        val i = shadowOf(a).nextStartedActivity
        // VIDEO_PATH carries a file uri, not a plain path.
        assertEquals("file://" + f.absolutePath, i.getStringExtra("VIDEO_PATH"))
        rv.row(0).findViewById<View>(R.id.ivVideoCover).performClick()
        // The cover starts the same player activity as the row.
        assertEquals(i.component, shadowOf(a).nextStartedActivity.component)
        // The player is built from the very intent that the row sent.
        val player = Robolectric.buildActivity(VideoControllerActivity::class.java, i).setup().get()
        val v = shadowOf(player.videoView)
        assertEquals("file://" + f.absolutePath, v.videoURIString)
        // START means the activity called start on the video view.
        assertEquals(ShadowVideoView.START, v.currentVideoState)
    }

    @Test
    fun repostGoesToComposerOrToasts() {
        val f = mp4("a.mp4", 0)
        val (a, rv) = open()
        val repost = rv.row(0).findViewById<View>(R.id.btnRepost)
        addApp("other.app", "other.app.Send")
        repost.performClick()
        // Only other.app accepts the send, so no activity starts and a toast is shown instead.
        assertNull(shadowOf(a).nextStartedActivity)
        assertEquals("Facebook hasn't been installed", ShadowToast.getTextOfLatestToast())
        addApp("com.facebook.katana", "com.facebook.composer.shareintent.Share")
        repost.performClick()
        val i = shadowOf(a).nextStartedActivity
        // The composer is targeted by an explicit component, not picked through a chooser.
        assertEquals("com.facebook.composer.shareintent.Share", i.component!!.className)
        assertEquals(uri(f), i.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
    }

    @Test
    fun shareAndMoreMenuShareAndExport() {
        val f = mp4("a.mp4", 0)
        val (a, rv) = open()
        rv.row(0).findViewById<View>(R.id.btnShare).performClick()
        // With no app to take a video send, share starts nothing.
        assertNull(shadowOf(a).nextStartedActivity)
        addApp("other.app", "other.app.Send")
        rv.row(0).findViewById<View>(R.id.btnShare).performClick()
        val i = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, i.action)
        assertEquals("video/*", i.type)
        assertEquals(uri(f), i.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
        rv.row(0).findViewById<View>(R.id.btnMore).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        // The popup's listener is called directly, without showing the menu or tapping it.
        val click = shadowOf(popup).onMenuItemClickListener
        click.onMenuItemClick(popup.menu.findItem(R.id.menu_share_action))
        assertEquals(uri(f), shadowOf(a).nextStartedActivity.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
        click.onMenuItemClick(popup.menu.findItem(R.id.menu_export_to_gallery))
        // idle runs the export's posted work before the scan and the toast are checked.
        main.idle()
        assertEquals(listOf(f.absolutePath), ScanShadow.paths)
        assertEquals("Exported to gallery", ShadowToast.getTextOfLatestToast())
    }
}

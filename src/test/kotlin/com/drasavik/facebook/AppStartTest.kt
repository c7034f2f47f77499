/*
 * Boots the real App and HomeActivity under Robolectric with native graphics. It checks the two
 * tabs and the hidden progress bar, then prints the toolbar title, each tab's fragment class and
 * the visible page's texts. Last it saves a PNG of the window. startHome, a top-level function
 * here, is also used by the package's other test classes.
 */
package com.drasavik.facebook

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.drasavik.facebook.ui.home.HomeActivity
import com.liulishuo.okdownload.OkDownloadProvider
import kotlinx.android.synthetic.main.activity_home.*
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The app's start, as the README runs it: App from the manifest, then the launcher activity; it
 * prints the home screen and writes target/home.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    @After
    fun tearDown() {
        // Koin's global context outlives a test; without stopKoin, the next App start would find
        // it already started.
        stopKoin()
    }

    @Test
    fun appStartsAndHomeShowsBothTabs() {
        assertTrue(RuntimeEnvironment.getApplication() is App)
        val activity = startHome()
        assertEquals(2, activity.tablayout.tabCount)
        assertEquals(View.GONE, activity.progressBar2.visibility)

        println("Toolbar: ${activity.toolbar.title}")
        for (i in 0 until activity.tablayout.tabCount) {
            println("Tab $i: ${activity.pagerAdapter().getItem(i).javaClass.simpleName}")
        }
        val page = activity.viewpager.getChildAt(activity.viewpager.currentItem)
        println("Visible page: ${texts(page).joinToString(" | ")}")
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The path is relative to the working directory, and outputStream does not create target,
        // so that folder must exist.
        File("target/home.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/home.png")
    }

    private fun HomeActivity.pagerAdapter() = viewpager.adapter as androidx.fragment.app.FragmentPagerAdapter

    /**
     * Depth-first in child order: a TextView adds its text, a group adds its children's texts, any
     * other view adds nothing. A LinearLayout holding TextView "A" and a FrameLayout with TextView
     * "B" gives [A, B].
     */
    private fun texts(view: View): List<CharSequence> = when (view) {
        is TextView -> listOf(view.text)
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> listOf()
    }
}

/**
 * Does the host's part that Robolectric leaves out (okdownload's content provider), launches
 * HomeActivity and lets the main looper run through its delayed set-up.
 */
fun startHome(): HomeActivity {
    Robolectric.setupContentProvider(OkDownloadProvider::class.java)
    val activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
    // Three seconds of looper time run the delayed posts, the Downloads tab's 1 s load included,
    // without real waiting.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
    return activity
}

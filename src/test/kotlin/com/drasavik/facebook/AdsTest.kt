/*
 * Drives the app's ad flows under Robolectric: interstitial spacing and reload, full-screen ads on
 * resume, the exit sheet and native ad binding. Each test starts with cleared ad managers and a
 * loads counter fed by a Timber tree. idle advances the main looper so that posted ad callbacks
 * run. Behaviour is switched through the shared preferences and through remote config values
 * served by the test.
 */
package com.drasavik.facebook

import android.content.*
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.*
import android.widget.*
import androidx.core.content.edit
import androidx.lifecycle.MutableLiveData
import com.drasavik.facebook.ui.home.HomeActivity
import com.drasavik.facebook.ui.home.HomeViewModel
import com.drasavik.facebook.util.NativeAds
import com.fbvideodownloader.instantdownloader.hdvideo.R
import com.google.android.gms.ads.*
import com.google.android.gms.ads.formats.*
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.liulishuo.okdownload.OkDownloadProvider
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.core.context.stopKoin
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import timber.log.Timber
import java.time.Duration

/** Interstitial, full-screen ad on resume, exit sheet, native ads. */
@RunWith(RobolectricTestRunner::class)
class AdsTest {
    val app = RuntimeEnvironment.getApplication()
    val prefs = app.getSharedPreferences("facebook-downloader", Context.MODE_PRIVATE)
    /**
     * These are getters, not vals, so each access sees the instance rebuilt after reset.
     */
    val native get() = NativeAdManager.getInstance()
    val inter get() = InterstitialAdManager.getInstance()
    /**
     * Counts log messages that are exactly loadInterstitial, so load attempts are counted through
     * InterstitialAdManager's logging.
     */
    var loads = 0
    var done = 0
    /**
     * Adds one to done on every finish, so a test can tell a callback run at once from one that
     * waits for the ad to close.
     */
    val cb = object : InterstitialAdManager.Callback { override fun onFinished() { done++ } }
    /**
     * The headline carried by the ads loaded in these tests; bound views are compared against it.
     */
    val ad = "Test Ad: Google Ads"
    /**
     * Put in front of every clipped text and removed by link(), so clip("a") reads back as "a".
     */
    val fb = "file:///facebook.com/"

    /**
     * Moves the main looper's clock ahead by s seconds and runs what becomes due; idle() runs only
     * what is due now.
     */
    fun idle(s: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(s))
    /**
     * Serves the value and activates it, so reads see it at once.
     */
    fun serve(k: String, v: String) = FirebaseRemoteConfig.getInstance().run { serve(k, v); activateFetched() }
    fun clip(s: String) = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
        .setPrimaryClip(ClipData.newPlainText("", fb + s))
    /**
     * Reads the current copiedLink; the !! fails the test if no link was ever set.
     */
    fun HomeActivity.link() = getViewModel<HomeViewModel>().copiedLink.value!!.removePrefix(fb)
    fun loadNative() = native.adLoader.loadAd(AdRequest.Builder().build())
    fun View.text(id: Int) = findViewById<TextView>(id).text
    fun View.click(id: Int) = findViewById<View>(id).performClick()
    fun View.box() = findViewById<FrameLayout>(R.id.native_ad_container)
    /**
     * Sets the given class's static field named instance to null by reflection.
     */
    fun reset(c: Class<*>) = c.getDeclaredField("instance").run { isAccessible = true; set(null, null) }

    @Before
    fun setUp() {
        // App.onCreate has only posted its native load into this manager: clear older ads.
        native.adCount = 0
        // The two slots are swapped by reflection for empty LiveData, so their value is null until
        // this test loads an ad.
        for (f in listOf("oddAds", "evenAds")) NativeAdManager::class.java.getDeclaredField(f)
            .run { isAccessible = true; set(native, MutableLiveData<UnifiedNativeAd>()) }
        reset(InterstitialAdManager::class.java)
        Timber.plant(object : Timber.Tree() { override fun log(p: Int, t: String?, m: String, x: Throwable?) { if (m == "loadInterstitial") loads++ } })
    }

    @After
    fun tearDown() {
        // noFill is static and would carry into the next test if left set; uprootAll removes this
        // test's counting tree.
        stopKoin(); Timber.uprootAll(); MobileAds.noFill = false
        reset(NativeAdManager::class.java); reset(InterstitialAdManager::class.java)
    }

    @Test
    fun interstitialShowsOnceIntervalPassed() {
        startHome()
        // On the first show the time is stored at once, but the callback waits until idle lets the
        // ad close.
        inter.showInterstitial(cb)
        assertEquals(0, done)
        assertTrue(prefs.getLong(KEY_TIME_LAST_INTERSTITIAL_OPENED, 0) > 0)
        idle()
        assertEquals(1, done)
        assertTrue(inter.isLoaded()) // reloaded after close
        inter.showInterstitial(cb) // interval not passed: skipped
        assertEquals(2, done)
        // A time 61 000 ms back puts the last open past the interval, so this show uses the loaded
        // ad and nothing is loaded after it.
        prefs.edit { putLong(KEY_TIME_LAST_INTERSTITIAL_OPENED, System.currentTimeMillis() - 61_000) }
        inter.showInterstitial(cb)
        assertFalse(inter.isLoaded())
    }

    @Test
    fun interstitialPaidUserAndFailedLoad() {
        startHome()
        prefs.edit { putBoolean("is_free_user", false) }
        inter.showInterstitial(cb) // no ad, the callback at once
        assertEquals(1, done)
        prefs.edit { putBoolean("is_free_user", true) }
        inter.showInterstitial(cb)
        MobileAds.noFill = true
        // Zeroed here so only the loads after this ad closes are counted.
        loads = 0
        idle()
        assertEquals(2, done)
        assertEquals(2, loads) // reload after close, retried once
        MobileAds.noFill = false
        // With no ad loaded the callback runs at once and no load starts, so loads stays 2.
        inter.showInterstitial(cb)
        idle()
        assertEquals(3, done)
        assertEquals(2, loads)
        assertFalse(inter.isLoaded())
    }

    @Test
    fun resumeShowsLoadedInterstitialThenChecksClipboard() {
        // The served flag turns on full-screen ads when the activity resumes.
        serve("show_fullscreen_ad_on_resume", "true")
        // Three seconds before the activity starts lets the interstitial load requested at app
        // start finish.
        idle(3)
        prefs.edit { putLong("open_times", 4) } // the rating dialog shows on this open
        clip("a")
        Robolectric.setupContentProvider(OkDownloadProvider::class.java)
        val c = Robolectric.buildActivity(HomeActivity::class.java).setup()
        assertTrue(inter.isLoaded()) // skipped after the rating dialog
        assertEquals("a", c.get().link())
        clip("b")
        // Resume shows the loaded interstitial first, and the clipboard is read only once it
        // closes, so the link stays "a" until idle.
        c.pause().resume()
        assertFalse(inter.isLoaded())
        assertEquals("a", c.get().link())
        idle()
        assertEquals("b", c.get().link())
    }

    @Test
    fun resumeWithoutInterstitialShowsNativeAdDialog() {
        serve("show_fullscreen_ad_on_resume", "true")
        // Without the earlier idle, no interstitial is ready on resume, so the native-ad dialog is
        // shown.
        clip("a")
        Robolectric.setupContentProvider(OkDownloadProvider::class.java)
        val c = Robolectric.buildActivity(HomeActivity::class.java).setup()
        idle(3)
        val a = c.get()
        fun dialog() = a.supportFragmentManager.findFragmentByTag("FullscreenAdDialogFragment")
        val d = dialog()!!
        assertEquals(ad, d.view!!.text(R.id.ad_headline))
        // The dialog's own load request filled the even slot.
        assertNotNull(native.evenAds.value)
        // The clipboard has not been read yet; the dialog's callback reads it on close.
        assertEquals("", a.link())
        d.view!!.click(R.id.btnCloseAd)
        idle()
        assertEquals("a", a.link())
        val odd = native.oddAds.value
        loadNative()
        idle()
        assertNotSame(odd, native.oddAds.value) // third ad: odd again
        c.pause().resume()
        idle()
        assertNull(dialog()) // within full_screen_ad_interval of the last one
    }

    @Test
    fun exitSheetShowsEvenAdThenFinishes() {
        val a = startHome()
        // startHome put the first ad into the odd slot; this one goes to the even slot, which the
        // exit sheet shows.
        loadNative()
        idle()
        a.onBackPressed()
        idle()
        // The sheet can be found by its tag only after idle commits the fragment.
        val s = a.supportFragmentManager.findFragmentByTag("ExitAppDialogFragment")!!
        assertEquals(ad, s.view!!.box().getChildAt(0).text(R.id.ad_headline))
        s.view!!.click(R.id.btnExit)
        idle()
        // btnExit both dismisses the sheet and finishes the activity.
        assertFalse(s.isAdded)
        assertTrue(a.isFinishing)
    }

    @Test
    fun exitWithoutEvenAdFinishesAndPaidSheetHasNoAd() {
        val a = startHome()
        // With no even ad yet, back finishes at once and shows no sheet.
        a.onBackPressed()
        assertTrue(a.isFinishing)
        loadNative()
        // Now a paying user with an even ad loaded: the sheet still opens, but its container stays
        // empty.
        prefs.edit { putBoolean("is_free_user", false) }
        val b = startHome()
        b.onBackPressed()
        idle()
        val s = b.supportFragmentManager.findFragmentByTag("ExitAppDialogFragment")!!
        assertEquals(0, s.view!!.box().childCount)
    }

    @Test
    fun nativeAdFillsContainerOnlyWhenEnabled() {
        val a = startHome()
        // The placeholder child shows that the ad replaces what the container held instead of
        // being added beside it.
        val box = FrameLayout(a).apply { addView(View(a)) }
        NativeAds.loadAd(a, box)
        idle()
        assertEquals(1, box.childCount)
        val v = box.getChildAt(0)
        assertEquals(ad, v.text(R.id.ad_headline))
        // With native ads turned off, the ad view already there is left untouched.
        serve("show_native_ads", "false")
        NativeAds.loadAd(a, box)
        idle()
        assertSame(v, box.getChildAt(0))
    }

    @Test
    fun bindAdViewHidesMissingIconRatingAdvertiser() {
        val card = LayoutInflater.from(app).inflate(R.layout.unified_native_advanced_ad, null)
        val icon = object : NativeAd.Image() { override fun getDrawable() = ColorDrawable() }
        fun bind(ad: UnifiedNativeAd) = NativeAds.bindAdView(ad, card.findViewById(R.id.unified_adview), true)
        fun shown() = listOf(R.id.ad_app_icon, R.id.ad_stars, R.id.ad_advertiser).map { card.findViewById<View>(it).visibility }
        // With no icon, rating or advertiser, the icon is GONE, and the stars and advertiser are
        // INVISIBLE so they keep their space.
        bind(UnifiedNativeAd("h", "b", "c", null, null, null))
        assertEquals(listOf(View.GONE, View.INVISIBLE, View.INVISIBLE), shown())
        bind(UnifiedNativeAd("h", "b", "c", icon, 4.0, "adv"))
        // The same card is bound again with all three set, so visibility must be reset in both
        // directions.
        assertEquals(List(3) { View.VISIBLE }, shown())
        assertEquals(4f, card.findViewById<RatingBar>(R.id.ad_stars).rating)
        assertEquals("adv", card.text(R.id.ad_advertiser))
    }
}

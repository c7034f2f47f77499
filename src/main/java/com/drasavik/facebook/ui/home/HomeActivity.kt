/*
 * Runs the app's home screen: a tabbed pager, a side drawer, an options menu, a promotion banner,
 * fullscreen ads and a clipboard link check. onCreate wires the views, sets the pager adapter and
 * the download-tab badge observer after short coroutine delays, counts launches in sharedPref and
 * sets skipNextAd. onResume shows an interstitial, hands the decision to InterstitialAdObserver,
 * or goes straight to checkClipboard; the ad paths call checkClipboard from their close callbacks.
 * loadCampaignConfig fills promotionInfo from remote config, and the remove-ad menu item and
 * showSaleOffDialog read it.
 */
package com.drasavik.facebook.ui.home

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.format.DateUtils
import android.text.style.ImageSpan
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.URLUtil
import android.widget.Toast
import androidx.core.app.ShareCompat
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.lifecycle.Observer
import androidx.viewpager.widget.ViewPager
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.fbvideodownloader.instantdownloader.hdvideo.R
import com.google.android.material.navigation.NavigationView
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.drasavik.facebook.InterstitialAdManager
import com.drasavik.facebook.KEY_TIME_LAST_INTERSTITIAL_OPENED
import com.drasavik.facebook.NativeAdManager
import com.drasavik.facebook.model.CampaignInfo
import com.drasavik.facebook.ui.BadgeSpan
import com.drasavik.facebook.ui.FullscreenAdDialog
import com.drasavik.facebook.ui.base.BaseActivity
import com.drasavik.facebook.ui.rating.RatingDialog
import com.drasavik.facebook.ui.sheet.ExitAppSheet
import com.drasavik.facebook.ui.sheet.SaleOffSheet
import com.drasavik.facebook.ui.util.isFreeUser
import kotlinx.android.synthetic.main.activity_home.*
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.koin.androidx.viewmodel.ext.android.viewModel
import timber.log.Timber
import java.util.concurrent.TimeUnit

class HomeActivity : BaseActivity(), NavigationView.OnNavigationItemSelectedListener {

    private val viewModel: HomeViewModel by viewModel()

    /**
     * While true, the next chance to show a fullscreen ad on resume is skipped and the flag is
     * cleared. onCreate overwrites the initial value with the result of RatingDialog.showIfEligible.
     */
    private var skipNextAd = true

    /**
     * Created in onCreate but only attached to the pager inside the delayed coroutine, so the
     * pager has no adapter for the first 300 ms.
     */
    private lateinit var pagerAdapter: HomePagerAdapter
    private lateinit var firebaseAnalytics: FirebaseAnalytics
    /**
     * Assigned in onCreate after the coroutine is launched. It must be set before
     * loadCampaignConfig, hidePromotion or InterstitialAdObserver read it, since reading an unset
     * lateinit throws.
     */
    private lateinit var sharedPref: SharedPreferences

    /**
     * Stays null until loadCampaignConfig parses a non-empty campaign_configuration. While it is
     * null, the remove-ad menu item goes straight to the premium page and showSaleOffDialog does
     * nothing.
     */
    private var promotionInfo: CampaignInfo? = null

    /**
     * Nullable result of the service lookup; when null, checkClipboard reads nothing and sets no
     * link.
     */
    private var clipboardManager: ClipboardManager? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)

        setSupportActionBar(toolbar)

        pagerAdapter = HomePagerAdapter(this, supportFragmentManager)
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)

        toolbar.title = ""
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        toolbar.setNavigationOnClickListener {
            drawerLayout.openDrawer(GravityCompat.START)
        }

        navigationView.setNavigationItemSelectedListener(this)
        // Keeps up to three pages on each side of the current one alive, so switching tabs does
        // not rebuild their fragments.
        viewpager.offscreenPageLimit = 3
        viewpager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            // When page index 2 becomes current, tab index 2 is selected explicitly as well.
            override fun onPageSelected(position: Int) {
                if (position == 2)
                    tablayout.getTabAt(2)?.select()
            }

            override fun onPageScrollStateChanged(state: Int) {
            }

        })

        promotionView.setOnClickListener {
            showSaleOffDialog()
        }

        btnClosePromotion.setOnClickListener {
            hidePromotion()
        }

        tablayout.setupWithViewPager(viewpager)


        // Runs on uiScope, which BaseActivity supplies. The delays let the activity draw
        // progressBar2 before the adapter builds the pages.
        uiScope.launch {
            // delay loading screen
            delay(300)

            // tablayout was linked to the pager earlier with no adapter, so the tabs are filled
            // from this adapter only now.
            viewpager.adapter = pagerAdapter
            progressBar2.visibility = View.GONE

            // The observer is registered 500 ms later so the tabs already exist when getTabAt(1)
            // is called; if tab 1 is missing, the update is skipped.
            delay(500)
            viewModel.isLoading.observe(this@HomeActivity, Observer<Boolean> { isRunning ->
                // set badge
                val tab = tablayout.getTabAt(1)

                // Download icon sized to its intrinsic bounds. ImageSpan needs bounds set, or it
                // would draw with zero size.
                val drawableCompat = ContextCompat.getDrawable(this@HomeActivity, R.drawable.ic_file_download_white_24dp)!!
                drawableCompat.setBounds(0, 0, drawableCompat.intrinsicWidth, drawableCompat.intrinsicHeight)

                tab?.let {
                    if (isRunning) {
                        // Two-character text: index 0 carries the 20×20 red BadgeSpan and index 1
                        // carries the download icon, so the badge draws to the left of the icon
                        // while isLoading is true.
                        val changeTabContentSpannableString = SpannableString("  ")
                        changeTabContentSpannableString.setSpan(ImageSpan(drawableCompat), 1, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        val drawable = ContextCompat.getDrawable(this@HomeActivity, R.drawable.red_badge)
                        drawable?.setBounds(0,0, 20, 20)
                        val imageSpan = BadgeSpan(drawable!!)
                        changeTabContentSpannableString.setSpan(imageSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

                        tab.text = changeTabContentSpannableString
                    }
                    else {
                        // One character carrying only the download icon, which removes the badge
                        // when isLoading turns false.
                        val changeTabContentSpannableString = SpannableString(" ")
                        changeTabContentSpannableString.setSpan(ImageSpan(drawableCompat), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

                        tab.text = changeTabContentSpannableString
                    }
                }
            })


        }

        // log home screen
        firebaseAnalytics.setCurrentScreen(this, "HomeActivity", null)

        // show interstitial ad
        if (!FirebaseRemoteConfig.getInstance().getBoolean("show_fullscreen_ad_on_resume")) {
            // Runs only when show_fullscreen_ad_on_resume is off. In that case a single
            // interstitial is requested at creation with no callback; when the flag is on,
            // onResume handles ads instead.
            InterstitialAdManager.getInstance().showInterstitial(null)
        }

        // open times
        sharedPref = getSharedPreferences("facebook-downloader", Context.MODE_PRIVATE)

        // Launch counter: each run of onCreate reads open_times (0 if absent), adds one and writes
        // it back asynchronously with apply().
        var openTimes = sharedPref.getLong("open_times", 0)
        openTimes += 1

        val sharedPrefEditor = sharedPref.edit()
        sharedPrefEditor.putLong("open_times", openTimes)
        sharedPrefEditor.apply()

        // The Boolean returned by RatingDialog.showIfEligible replaces the initial true. A true
        // result makes the next ad chance in onResume or InterstitialAdObserver be skipped once.
        skipNextAd = RatingDialog.showIfEligible(this)

        clipboardManager = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?

    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_home, menu)
        // Reads the inherited preferences rather than sharedPref. With no stored value, the
        // default true keeps the remove-ad item visible.
        menu!!.findItem(R.id.menu_remove_ad).isVisible = preferences.getBoolean("is_free_user", true)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // A promotion that is missing or expired goes to the premium page; an active one opens the
        // sale sheet, which may itself return without showing.
        if (item!!.itemId == R.id.menu_remove_ad) {
            if (promotionInfo != null) {
                if (promotionInfo!!.isExpired()) {
                    redirectToGoPremiumPage()
                } else {
                    showSaleOffDialog()
                }
            } else {
                redirectToGoPremiumPage()
            }
        } else if (item.itemId == R.id.menu_instagram) {
            MaterialDialog(this)
                .title(R.string.instasaver)
                .message(R.string.instagram_saver_dialog_promote)
                .positiveButton(R.string.install)
                .negativeButton(R.string.cancel)
                .positiveButton {
                    val playStoreUrl = "https://play.google.com/store/apps/details?id=com.instasaver.fast.downloader&referrer=utm_source%3Dfbvd%26utm_campaign%3Din-app"
                    openPlayStoreLink(playStoreUrl)
                    FirebaseAnalytics.getInstance(this).logEvent("instasaver", null)
                }
                .show()
        }

        return super.onOptionsItemSelected(item)
    }

    private fun showSaleOffDialog() {

        promotionInfo?.let {
            // Returns silently when the campaign has expired or either price from BaseActivity is
            // still null, so the sheet never shows without both prices.
            if(it.isExpired() || originalSkuDetails == null || productSkuDetails == null) return

            val saleOffSheetFragment = SaleOffSheet()
            saleOffSheetFragment.show(supportFragmentManager, "SaleOffFragment")

            // These values are set after show(). show() only commits a fragment transaction, and
            // that transaction runs later on the main thread, after these assignments.
            saleOffSheetFragment.originalPrice = originalSkuDetails!!.priceText
            saleOffSheetFragment.realPrice = productSkuDetails!!.priceText
            saleOffSheetFragment.discountInfo = it
            saleOffSheetFragment.onPurchase = {
                redirectToGoPremiumPage()
            }

        }

    }


    override fun onResume() {
        super.onResume()

        // There are three outcomes. If the ad is not loaded, observe oddAds and return, and
        // checkClipboard then runs from the observer or its dialog's callback. If it is loaded and
        // skipNextAd is set, clear it and fall through to checkClipboard. If it is loaded and not
        // skipped, show the interstitial and defer checkClipboard until onAdClosed.
        if (isFreeUser() && FirebaseRemoteConfig.getInstance().getBoolean("show_fullscreen_ad_on_resume")) {
            if (!InterstitialAdManager.getInstance().isLoaded()) {
                NativeAdManager.getInstance().oddAds.observe(this, InterstitialAdObserver(this))
                return
            } else {
                if (skipNextAd) {
                    skipNextAd = false
                }else{
                    InterstitialAdManager.getInstance().showInterstitial(object : InterstitialAdManager.Callback {
                        override fun onFinished() {
                            checkClipboard()
                        }
                    })
                    return
                }
            }
        }

        checkClipboard()

    }

    /**
     * Takes the first clip item and accepts it only when its text is non-empty, passes
     * URLUtil.isValidUrl and contains facebook.com. For example, a full https link to a
     * facebook.com page passes, while "facebook.com/x" fails because it has no scheme.
     * viewModel.isNewCopiedLink then decides whether copiedLink is updated.
     */
    private fun checkClipboard() {
        val primaryClip: ClipData? = clipboardManager?.primaryClip

        if (primaryClip != null && primaryClip.itemCount > 0) {
            val item: ClipData.Item? = primaryClip.getItemAt(0)
            if (item != null && item.text != null && item.text.toString().isNotEmpty()
                && URLUtil.isValidUrl(item.text.toString()) && item.text.toString().contains("facebook.com")
            ) {

                if (viewModel.isNewCopiedLink(item.text.toString())) {
                    viewModel.copiedLink.value = item.text.toString()
                }

            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Removes every oddAds observer tied to this activity. Without it, each resume that finds
        // no loaded interstitial would add another InterstitialAdObserver.
        NativeAdManager.getInstance().oddAds.removeObservers(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        viewModel.isLoading.removeObservers(this)
    }

    /**
     *  HANDLE NAVIGATION ITEM CLICK EVENT
     * */
    override fun onNavigationItemSelected(menuItem: MenuItem): Boolean {

        // Any item closes the drawer afterwards, and the method returns true so the item counts as
        // handled.
        when (menuItem.itemId) {
            R.id.menu_rate_us -> {
                try {
                    val i = Intent(Intent.ACTION_VIEW)
                    i.data = Uri.parse("market://details?id=com.fbvideodownloader.instantdownloader.hdvideo")
                    i.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    startActivity(i)
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(this, "Couldn't find PlayStore on your device", Toast.LENGTH_SHORT).show()
                }
            }

            R.id.menu_share -> {
                val shareIntent = ShareCompat.IntentBuilder.from(this)
                    .setType("text/plain")
                    .setText("https://play.google.com/store/apps/details?id=com.fbvideodownloader.instantdownloader.hdvideo")
                    .intent
                // Unlike the try/catch branches, share and feedback check resolveActivity first,
                // and do nothing when no app can take the intent.
                if (shareIntent.resolveActivity(packageManager) != null) {
                    startActivity(shareIntent)
                }
            }

            R.id.menu_privacy -> {
                try {
                    val i = Intent(Intent.ACTION_VIEW)
                    i.data = Uri.parse("https://privacy.example/fb-video-downloader")
                    i.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    startActivity(i)
                } catch (ignored: ActivityNotFoundException) {
                }

            }

            R.id.menu_help -> {
                MaterialDialog(this).show {
                    title(R.string.how_to_use)
                    customView(R.layout.dialog_how_to_use_logged_in)
                    positiveButton(text = "OK")
                }
            }

            R.id.menu_feedback -> {
                // ACTION_SENDTO with a mailto: URI limits the handlers to mail apps. The extras
                // supply the recipient, a fixed subject and a body with manufacturer, model,
                // device and SDK level.
                val gmailIntent = Intent(Intent.ACTION_SENDTO)
                gmailIntent.data = Uri.parse("mailto:") // only email apps should handle this

                gmailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf("feedback@mail.example"))
                gmailIntent.putExtra(Intent.EXTRA_SUBJECT, "[Feedback]Video Downloader for Facebook")
                gmailIntent.putExtra(
                    Intent.EXTRA_TEXT,
                    "Device Info:" + Build.MANUFACTURER + " " + Build.MODEL + " " + Build.DEVICE + "\n Android version: " + Build.VERSION.SDK_INT
                )

                if (gmailIntent.resolveActivity(packageManager) != null) {
                    startActivity(gmailIntent)
                }
            }

            R.id.menu_translate -> {
                FirebaseAnalytics.getInstance(this).logEvent("translate_our_app", null)

                try {
                    val i = Intent(Intent.ACTION_VIEW)
                    i.data = Uri.parse("https://translate.example/collaboration/project?id=000000")
                    i.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    startActivity(i)
                } catch (ignored: ActivityNotFoundException) {
                }
            }

            R.id.menu_download_more_app -> {
                try {
                    val i = Intent(Intent.ACTION_VIEW)
                    i.data = Uri.parse("market://search?q=pub:ExamplePublisher")
                    i.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    startActivity(i)
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(this, "Couldn't find PlayStore on your device", Toast.LENGTH_SHORT).show()
                }
            }

            R.id.menu_tiktok_downloader -> {
                val playStoreUrl = "https://play.google.com/store/apps/details?id=com.example.tiktok.video.downloader&referrer=utm_source%3Dfbvd%26utm_campaign%3Din-app"
                openPlayStoreLink(playStoreUrl)
                FirebaseAnalytics.getInstance(this).logEvent("tiktok_downloader", null)
            }

            R.id.menu_clap_to_find -> {
                val playStoreUrl = "https://play.google.com/store/apps/details?id=com.example.claptofind&referrer=utm_source%3Dfbvd%26utm_campaign%3Din-app"
                openPlayStoreLink(playStoreUrl)
                FirebaseAnalytics.getInstance(this).logEvent("clap_to_find", null)
            }

            R.id.menu_battery_saver -> {
                val playStoreUrl = "https://play.google.com/store/apps/details?id=com.sample.power_battery&referrer=utm_source%3Dfbvd%26utm_campaign%3Din-app"
                openPlayStoreLink(playStoreUrl)
                FirebaseAnalytics.getInstance(this).logEvent("battery_saver", null)
            }

            R.id.menu_radio -> {
                val playStoreUrl = "https://play.google.com/store/apps/details?id=com.radio.simple.free&referrer=utm_source%3Dfbvd%26utm_campaign%3Din-app"
                openPlayStoreLink(playStoreUrl)
                FirebaseAnalytics.getInstance(this).logEvent("radio", null)
            }

            R.id.menu_instagram -> {
                val playStoreUrl = "https://play.google.com/store/apps/details?id=com.instasaver.fast.downloader&referrer=utm_source%3Dfbvd%26utm_campaign%3Din-app"
                openPlayStoreLink(playStoreUrl)
                FirebaseAnalytics.getInstance(this).logEvent("instasaver", null)
            }
        }

        drawerLayout.closeDrawers()

        return true
    }

    /**
     * Opens a store URL with ACTION_VIEW in a new task; if no activity can handle it, a toast is
     * shown instead.
     */
    private fun openPlayStoreLink(url: String) {
        try {
            val i = Intent(Intent.ACTION_VIEW)
            i.data = Uri.parse(url)
            i.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(i)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this, "Couldn't find PlayStore on your device", Toast.LENGTH_SHORT).show()
        }

    }

    /**
     * THESE CODE TO SHOW EXIT DIALOG
     * */
    override fun onBackPressed() {
        // Exits at once while evenAds holds no value. Otherwise the activity finishes only when
        // ExitAppSheet invokes exitAction.
        if (NativeAdManager.getInstance().evenAds.value == null) {
            finish()
            return
        }
        val exitAppSheetFragment = ExitAppSheet()
        exitAppSheetFragment.exitAction = {
            finish()
        }
        exitAppSheetFragment.show(supportFragmentManager, "ExitAppDialogFragment")
    }

    /**
     * Campaign JSON needs the keys discount_percent, original_price_product_id and
     * expiration_date. A malformed string or a missing key makes JSONObject throw JSONException,
     * which is not caught here.
     */
    override fun loadCampaignConfig() {
        val config = FirebaseRemoteConfig.getInstance().getString("campaign_configuration")
        Timber.d("Campaign Info --> $config")
        if (TextUtils.isEmpty(config)) {
            return
        }

        val jsonObject = JSONObject(config)
        val discountPercent = jsonObject.getInt("discount_percent")
        val originalPriceProductId = jsonObject.getString("original_price_product_id")
        val expirationDate = jsonObject.getString("expiration_date")

        promotionInfo = CampaignInfo(discountPercent, originalPriceProductId, expirationDate)


        // Hidden timestamp, 0 if the banner was never closed. Example: closed at 10:00 and checked
        // at 10:20 gives 20 min < 30, so the banner stays hidden; checked at 10:31, an unexpired
        // campaign shows it again.
        val lastTime = sharedPref.getLong("hided_promotion_time", 0)
        if (promotionInfo!!.isExpired() || System.currentTimeMillis() - lastTime < TimeUnit.MINUTES.toMillis(30)) {
            promotionView.visibility = View.GONE
            return
        }

        promotionView.visibility = View.VISIBLE

    }

    /**
     * Records when the user closed the banner; loadCampaignConfig keeps it hidden for 30 minutes
     * after this time.
     */
    private fun hidePromotion() {
        promotionView.visibility = View.GONE
        val sharedPrefEditor = sharedPref.edit()
        sharedPrefEditor.putLong("hided_promotion_time", System.currentTimeMillis())
        sharedPrefEditor.apply()
    }

    /**
     * onChanged runs on every oddAds emission and ignores the emitted value. The decision uses
     * only elapsed time and skipNextAd.
     */
    private class InterstitialAdObserver<T>(private val activity: HomeActivity) : Observer<T> {

        /**
         * KEY_TIME_LAST_INTERSTITIAL_OPENED is in milliseconds and is cut to whole seconds by
         * integer division, then compared with full_screen_ad_interval as seconds. Example: with
         * an interval of 60 and the last open 59 999 ms ago, that gives 59 s < 60, so only
         * checkClipboard runs. With no stored time, the gap counts from 0 and is always large
         * enough.
         */
        override fun onChanged(t: T) {
            val lastTimeOpenInterstitial = activity.sharedPref.getLong(KEY_TIME_LAST_INTERSTITIAL_OPENED, 0)
            val secondsSinceLastOpen = (System.currentTimeMillis() - lastTimeOpenInterstitial) / DateUtils.SECOND_IN_MILLIS
            val fullscreenAdInterval = FirebaseRemoteConfig.getInstance().getLong("full_screen_ad_interval")

            if (secondsSinceLastOpen >= fullscreenAdInterval) {
                try {
                    // A pending skip uses up this chance. It clears the flag and checks the
                    // clipboard without showing FullscreenAdDialog.
                    if (activity.skipNextAd) {
                        activity.skipNextAd = false
                        activity.checkClipboard()
                        return
                    }

                    val fullscreenAdDialogFragment = FullscreenAdDialog()
                    // The clipboard check waits until the dialog calls back, so the link prompt
                    // does not appear under the ad.
                    fullscreenAdDialogFragment.callback = { activity.checkClipboard() }
                    fullscreenAdDialogFragment.show(activity.supportFragmentManager, "FullscreenAdDialogFragment")
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }

            } else {
                activity.checkClipboard()
            }
        }
    }
}

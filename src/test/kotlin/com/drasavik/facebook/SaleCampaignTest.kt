/*
 * Checks the sale campaign that Firebase Remote Config describes as JSON: when the promotion
 * banner shows, what the sale-off sheet prints, and how remove-ads purchases switch is_free_user.
 * campaign serves the config, BillingProcessor.serve sets each product's price and bought state,
 * and idle runs the billing callbacks posted to the main looper. tearDown clears those products,
 * since BillingProcessor keeps them in its companion object across tests.
 */
package com.drasavik.facebook

import android.os.Looper
import android.view.View
import com.anjlab.android.iab.v3.BillingProcessor
import com.drasavik.facebook.ui.base.BaseActivity.Companion.PRODUCT_REMOVE_ADS
import com.drasavik.facebook.ui.home.HomeActivity
import com.drasavik.facebook.ui.sheet.SaleOffSheet
import com.fbvideodownloader.instantdownloader.hdvideo.R
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import kotlinx.android.synthetic.main.activity_home.*
import kotlinx.android.synthetic.main.fragment_sale_off.*
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.util.Date

private const val ORIGINAL = "com.fbvd.original_price"
private const val FULL_PRICE = "com.fbvd.full_price_2025"
private const val MIN = 60_000L

@RunWith(RobolectricTestRunner::class)
class SaleCampaignTest {
    private val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("facebook-downloader", 0)

    @After
    fun tearDown() {
        BillingProcessor.serve(PRODUCT_REMOVE_ADS, null, false)
        BillingProcessor.serve(ORIGINAL, null, false)
        BillingProcessor.serve(FULL_PRICE, null, false)
        stopKoin()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * When days is given, expiration_date is that many days from now in dd-MM-yyyy; 7 means now
     * plus 7 × 86,400,000 ms. Null days uses date as it is, and an empty date serves an empty
     * config.
     */
    private fun campaign(days: Int?, date: String = "", original: String = ORIGINAL) {
        val d = days?.let { SimpleDateFormat("dd-MM-yyyy").format(Date(System.currentTimeMillis() + it * 86_400_000L)) } ?: date
        FirebaseRemoteConfig.getInstance().apply {
            serve("campaign_configuration", if (d.isEmpty()) "" else
                """{"discount_percent":30,"original_price_product_id":"$original","expiration_date":"$d"}""")
            activateFetched()
        }
    }

    private fun HomeActivity.sheet() = supportFragmentManager.findFragmentByTag("SaleOffFragment") as SaleOffSheet?

    private fun HomeActivity.removeAd() {
        shadowOf(this).clickMenuItem(R.id.menu_remove_ad)
        idle()
    }

    private fun HomeActivity.banner() = promotionView.visibility

    @Test
    fun bannerShowsAndCloses() {
        campaign(7)
        val a = startHome()
        assertEquals(View.VISIBLE, a.banner())
        a.btnClosePromotion.performClick()
        assertEquals(View.GONE, a.banner())
        // Closing stores the close time, which must lie within the last minute.
        assertTrue(System.currentTimeMillis() - prefs.getLong("hided_promotion_time", 0) < MIN)
    }

    @Test
    fun bannerBranches() {
        campaign(7)
        val a = startHome()
        // Stores a close time t milliseconds in the past.
        val hide = { t: Long -> prefs.edit().putLong("hided_promotion_time", System.currentTimeMillis() - t).commit() }
        // Each row is config date, time since closing and expected visibility (8 GONE, 0 VISIBLE).
        // An expired date and an unparsable one hide the banner. A live campaign closed 10 minutes
        // ago stays hidden, and at 40 minutes it shows. An empty config leaves it showing.
        for ((c, closed, v) in listOf(Triple("1-1-2019", 0L, 8), Triple("soon", 0L, 8),
                Triple(null, 10 * MIN, 8), Triple(null, 40 * MIN, 0), Triple("", 40 * MIN, 0))) {
            hide(closed)
            if (c == null) campaign(7) else campaign(null, c)
            // Rereads the config on the already started activity.
            a.loadCampaignConfig()
            assertEquals("$c $closed", v, a.banner())
        }
        // The empty config kept the live campaign: without details the menu item does nothing
        BillingProcessor.serve(PRODUCT_REMOVE_ADS, null, true)
        a.removeAd()
        assertTrue(prefs.getBoolean("is_free_user", true))
    }

    @Test
    fun saleOffSheetShowsPricesAndPurchases() {
        // Both prices are present: the sheet shows the original product's price, the remove-ads
        // price and the 30 from discount_percent. A bought product then closes the sheet and
        // clears is_free_user.
        campaign(7)
        BillingProcessor.serve(PRODUCT_REMOVE_ADS, "$1.99", false)
        BillingProcessor.serve(ORIGINAL, "$2.99", false)
        val a = startHome()
        a.promotionView.performClick()
        idle()
        val s = a.sheet()!!
        assertEquals("Original price: $2.99", s.tvOriginalPrice.text.toString())
        assertEquals("$1.99", s.tvRealPrice.text.toString())
        assertEquals("30% off", s.tvDiscountPercent.text.toString())
        assertTrue(s.tvExpiration.text.startsWith("Expires on: "))
        BillingProcessor.serve(PRODUCT_REMOVE_ADS, "$1.99", true)
        s.btnPurchase.performClick()
        // Runs the posted onProductPurchased, after which the sheet is gone.
        idle()
        assertNull(a.sheet())
        assertFalse(prefs.getBoolean("is_free_user", true))
        // A campaign naming its own original-price product shows that product's price
        campaign(7, original = FULL_PRICE)
        BillingProcessor.serve(FULL_PRICE, "$8.99", false)
        val b = startHome()
        b.promotionView.performClick()
        idle()
        assertEquals("Original price: $8.99", b.sheet()!!.tvOriginalPrice.text.toString())
    }

    /**
     * With only the remove-ads price, neither the banner nor the menu opens the sheet; once the
     * original price is served, a new activity's menu does.
     */
    @Test
    fun saleOffSheetFromMenuNeedsBothDetails() {
        campaign(7)
        BillingProcessor.serve(PRODUCT_REMOVE_ADS, "$1.99", false)
        val a = startHome()
        a.promotionView.performClick()
        a.removeAd()
        assertNull(a.sheet())
        BillingProcessor.serve(ORIGINAL, "$2.99", false)
        val b = startHome()
        b.removeAd()
        assertNotNull(b.sheet())
    }

    @Test
    fun removeAdsPurchase() {
        // Unbought, the purchase ends in the user-cancelled error and nothing changes. Bought, the
        // user is no longer free and the item hides. The loaded interstitial then stays loaded
        // after showInterstitial.
        val a = startHome()
        a.removeAd()
        assertTrue(prefs.getBoolean("is_free_user", true))
        assertTrue(a.toolbar.menu.findItem(R.id.menu_remove_ad).isVisible)
        BillingProcessor.serve(PRODUCT_REMOVE_ADS, null, true)
        a.removeAd()
        assertFalse(prefs.getBoolean("is_free_user", true))
        assertFalse(a.toolbar.menu.findItem(R.id.menu_remove_ad).isVisible)
        val m = InterstitialAdManager.getInstance()
        assertTrue(m.isLoaded())
        m.showInterstitial(null)
        assertTrue(m.isLoaded())
    }

    @Test
    fun expiredCampaignGoesToPurchase() {
        // A campaign that expired a day ago gives no sheet: the menu goes straight to purchase.
        campaign(-1)
        BillingProcessor.serve(PRODUCT_REMOVE_ADS, "$1.99", false)
        BillingProcessor.serve(ORIGINAL, "$2.99", false)
        val a = startHome()
        BillingProcessor.serve(PRODUCT_REMOVE_ADS, "$1.99", true)
        a.removeAd()
        assertNull(a.sheet())
        assertFalse(prefs.getBoolean("is_free_user", true))
    }
}

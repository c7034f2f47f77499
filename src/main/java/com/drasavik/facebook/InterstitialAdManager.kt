package com.drasavik.facebook

import android.content.SharedPreferences
import android.text.format.DateUtils
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.drasavik.facebook.ui.util.isFreeUser
import timber.log.Timber

/**
 * Process-wide holder for the one interstitial and its show throttle.
 */
class InterstitialAdManager {

    internal var ad: InterstitialAd? = null
    internal var pendingCallback: Callback? = null
    internal var preferences: SharedPreferences? = null
    internal var loadFailed = false

    companion object {
        private var instance: InterstitialAdManager? = null

        /**
         * Created lazily on the first call, without locking.
         */
        fun getInstance(): InterstitialAdManager {
            if (instance == null) {
                instance = InterstitialAdManager()
            }

            return instance!!
        }
    }

    interface Callback {
        fun onFinished()
    }

    fun loadInterstitial() {
        ad?.apply {
            Timber.d("loadInterstitial")
            loadAd(AdRequest.Builder().addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB").build())
        }
    }

    fun isLoaded() = ad?.isLoaded() ?: false

    /**
     * The callback runs at once when no ad is shown, or after close when one is. Preferences or ad
     * still null, or a user who is not free, show no ad.
     */
    fun showInterstitial(callback: Callback?) {
        val preferences = preferences ?: run { callback?.onFinished(); return }

        if (!preferences.isFreeUser() || ad == null) {
            //Supported only Free User
            callback?.onFinished()
            return
        }

        if (isLoaded()) {
            val lastOpen: Long = preferences.getLong(KEY_TIME_LAST_INTERSTITIAL_OPENED, 0)
            // For example, a last open 90 000 ms ago gives 90 seconds, so with an interval of 120
            // the ad is skipped. A missing key reads as 0, which gives a huge gap.
            val secondsSinceLastOpen = (System.currentTimeMillis() - lastOpen) / DateUtils.SECOND_IN_MILLIS

            //full_screen_ad_interval is ADD interval times in seconds
            if (secondsSinceLastOpen < FirebaseRemoteConfig.getInstance().getLong("full_screen_ad_interval")) {
                //Too many ads
                callback?.onFinished()
                return
            }

            // Kept so that onAdClosed can run it once the ad is dismissed.
            pendingCallback = callback
            ad!!.show()
        } else {
            // After a failed retry, no new load starts here until a load succeeds or an ad opens.
            if (!loadFailed) {
                loadInterstitial() //Not loaded, try to load again
            }

            //No Ads
            callback?.onFinished()
        }
    }

}

internal const val KEY_TIME_LAST_INTERSTITIAL_OPENED = "last_time_interstitial_opened"

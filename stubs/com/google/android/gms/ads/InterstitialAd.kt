// Stand-in for the Google Mobile Ads SDK class InterstitialAd: fills each request with a test ad, asynchronously (can't be reached here).
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper

class InterstitialAd(context: Context) {
    var adUnitId: String? = null
    var adListener: AdListener? = null
    private var loaded = false
    private val main = Handler(Looper.getMainLooper())

    /**
     * Loads without adUnitId; the SDK's loadAd throws when it is unset.
     */
    fun loadAd(request: AdRequest) {
        main.post {
            if (MobileAds.noFill) adListener?.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL)
            else {
                loaded = true
                adListener?.onAdLoaded()
            }
        }
    }

    fun isLoaded(): Boolean = loaded

    fun show() {
        if (!loaded) return
        loaded = false
        adListener?.onAdOpened()
        main.post { adListener?.onAdClosed() }
    }
}

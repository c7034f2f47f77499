/*
 * Updates the shared InterstitialAdManager on ad events. Closing runs and clears the pending
 * callback, then loads the next ad. A load failure retries only once, until a load or an open
 * clears loadFailed. Opening stores the time that showInterstitial compares against its interval.
 */
package com.drasavik.facebook

import androidx.core.content.edit
import com.google.android.gms.ads.AdListener
import timber.log.Timber

class InterstitialAdListener(
    private val manager: InterstitialAdManager
) : AdListener() {

    override fun onAdClosed() {
        super.onAdClosed()
        manager.pendingCallback?.onFinished()
        manager.pendingCallback = null
        manager.loadInterstitial() //Load again
    }

    override fun onAdFailedToLoad(errorCode: Int) {
        super.onAdFailedToLoad(errorCode)
        Timber.d("onAdFailedToLoad:$errorCode")
        if (!manager.loadFailed) {
            manager.loadInterstitial() //Load again
            manager.loadFailed = true
        }
    }

    override fun onAdOpened() {
        super.onAdOpened()
        manager.loadFailed = false
        // The !! holds because App sets preferences before it creates the ad this listener is
        // attached to.
        manager.preferences!!.edit {
            putLong(KEY_TIME_LAST_INTERSTITIAL_OPENED, System.currentTimeMillis())
        }
    }

    override fun onAdLoaded() {
        super.onAdLoaded()
        Timber.d("onAdLoaded")
        manager.loadFailed = false
    }

}

/*
 * Counts each delivered native ad and posts it by parity: count 1 goes to oddAds, count 2 to
 * evenAds, count 3 to oddAds again, and so on.
 */
package com.drasavik.facebook

import com.google.android.gms.ads.formats.UnifiedNativeAd
import timber.log.Timber

class NativeAdListener(private val manager: NativeAdManager) : UnifiedNativeAd.OnUnifiedNativeAdLoadedListener {
    override fun onUnifiedNativeAdLoaded(nativeAd: UnifiedNativeAd) {
        Timber.d("NativeAd received")

        ++manager.adCount
        when (manager.adCount % 2) {
            0 -> manager.evenAds.value = nativeAd
            1 -> manager.oddAds.value = nativeAd
        }
    }
}

/*
 * Holds process-wide native ad state in a lazily created singleton: the loader App builds at
 * start, a running count of received ads, and two LiveData that NativeAdListener fills in turn.
 */
package com.drasavik.facebook

import androidx.lifecycle.MutableLiveData
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.formats.UnifiedNativeAd

class NativeAdManager {

    companion object {
        private var instance: NativeAdManager? = null

        fun getInstance(): NativeAdManager {
            if (instance == null) {
                instance = NativeAdManager()
            }

            return instance!!
        }
    }

    lateinit var adLoader: AdLoader
    var adCount: Int = 0

    val oddAds = MutableLiveData<UnifiedNativeAd>()
    val evenAds = MutableLiveData<UnifiedNativeAd>()
}

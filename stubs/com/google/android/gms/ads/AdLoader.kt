// Stand-in for the Google Mobile Ads SDK class AdLoader: fills each native ad request with a test ad, asynchronously (can't be reached here).
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.formats.NativeAdOptions
import com.google.android.gms.ads.formats.UnifiedNativeAd

class AdLoader private constructor(
    private val listener: UnifiedNativeAd.OnUnifiedNativeAdLoadedListener?,
    private val adListener: AdListener?
) {
    /**
     * Never reads the request; only MobileAds.noFill decides between failure and the fixed ad.
     */
    fun loadAd(request: AdRequest) {
        Handler(Looper.getMainLooper()).post {
            if (MobileAds.noFill) adListener?.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL)
            else {
                listener?.onUnifiedNativeAdLoaded(
                    UnifiedNativeAd("Test Ad: Google Ads", "This is a test native ad.", "Install", null, null, null))
                adListener?.onAdLoaded()
            }
        }
    }

    class Builder(context: Context, adUnitId: String) {
        private var listener: UnifiedNativeAd.OnUnifiedNativeAdLoadedListener? = null
        private var adListener: AdListener? = null

        fun forUnifiedNativeAd(listener: UnifiedNativeAd.OnUnifiedNativeAdLoadedListener): Builder =
            apply { this.listener = listener }
        fun withAdListener(adListener: AdListener): Builder = apply { this.adListener = adListener }
        /**
         * The options are dropped, unlike in the SDK's builder.
         */
        fun withNativeAdOptions(options: NativeAdOptions): Builder = this
        fun build(): AdLoader = AdLoader(listener, adListener)
    }
}

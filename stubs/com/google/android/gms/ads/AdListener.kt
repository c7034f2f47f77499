// Stand-in for the Google Mobile Ads SDK class AdListener: ad lifecycle callbacks (can't be reached here).
package com.google.android.gms.ads

/**
 * The SDK's AdListener is abstract and also has onAdLeftApplication.
 */
open class AdListener {
    open fun onAdClosed() {}
    open fun onAdFailedToLoad(errorCode: Int) {}
    open fun onAdOpened() {}
    open fun onAdLoaded() {}
    open fun onAdImpression() {}
    open fun onAdClicked() {}
}

/*
 * Only onAdFailedToLoad is overridden, so every other ad event keeps AdListener's default
 * handling, and the failure's error code goes to the debug log.
 */
package com.drasavik.facebook

import com.google.android.gms.ads.AdListener
import timber.log.Timber

/**
 * The native ad loader's listener. Loaded ads reach NativeAdListener; a failure is only logged, and
 * the next request is made by whoever needs the next ad.
 */
class NativeAdListenerAdapter : AdListener() {
    override fun onAdFailedToLoad(errorCode: Int) {
        Timber.d("Native ad failed to load: $errorCode")
    }
}

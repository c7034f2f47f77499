// Stand-in for the Google Mobile Ads SDK class MobileAds: initialisation of the ad service (can't be reached here).
package com.google.android.gms.ads

import android.content.Context
import android.util.Log

object MobileAds {
    /** Tests only: while true every ad request fails with AdRequest.ERROR_CODE_NO_FILL. */
    @JvmStatic var noFill: Boolean = false

    /**
     * Only logs; the SDK starts its services here.
     */
    @JvmStatic fun initialize(context: Context, appId: String) {
        Log.d("MobileAds", "initialize $appId")
    }
}

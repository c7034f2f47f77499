// Stand-in for the Google Mobile Ads SDK class AdRequest: an ad request (can't be reached here).
package com.google.android.gms.ads

class AdRequest private constructor() {
    class Builder {
        /**
         * The id is ignored; the SDK's builder marks that device for test ads.
         */
        fun addTestDevice(id: String): Builder = this
        fun build(): AdRequest = AdRequest()
    }

    companion object {
        const val ERROR_CODE_NO_FILL = 3
    }
}

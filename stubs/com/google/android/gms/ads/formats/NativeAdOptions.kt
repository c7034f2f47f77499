// Stand-in for the Google Mobile Ads SDK class NativeAdOptions: native ad options (can't be reached here).
package com.google.android.gms.ads.formats

import com.google.android.gms.ads.VideoOptions

/**
 * The video options are kept but never read, whereas the SDK applies them to loaded ads.
 */
class NativeAdOptions private constructor(private val videoOptions: VideoOptions?) {
    class Builder {
        private var videoOptions: VideoOptions? = null
        fun setVideoOptions(videoOptions: VideoOptions): Builder = apply { this.videoOptions = videoOptions }
        fun build(): NativeAdOptions = NativeAdOptions(videoOptions)
    }
}

// Stand-in for the Google Mobile Ads SDK class VideoOptions: video ad options (can't be reached here).
package com.google.android.gms.ads

class VideoOptions private constructor(private val startMuted: Boolean) {
    class Builder {
        private var startMuted = true
        fun setStartMuted(startMuted: Boolean): Builder = apply { this.startMuted = startMuted }
        fun build(): VideoOptions = VideoOptions(startMuted)
    }
}

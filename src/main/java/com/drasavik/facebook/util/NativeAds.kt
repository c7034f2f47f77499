/*
 * Loads an AdMob unified native ad when a remote-config flag allows it and shows the ad inside a
 * FrameLayout the caller supplies. loadAd builds an AdLoader. Its loaded-listener inflates the ad
 * layout, passes it to bindAdView to fill in the assets, and then swaps it into the container.
 * bindAdView is public, so callers that hold their own UnifiedNativeAdView can fill it directly.
 * Load failures and impressions are only logged.
 */
package com.drasavik.facebook.util

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import com.fbvideodownloader.instantdownloader.hdvideo.R
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.formats.MediaView
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import com.google.android.gms.ads.formats.NativeAdOptions
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.VideoOptions
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import timber.log.Timber

/**
 * Holds no state of its own; all of its behaviour lives in the companion object.
 */
class NativeAds {

    companion object NativeAdLoader {
        /**
         * Public entry point; it passes an empty callback, so nothing runs after the ad is shown.
         */
        fun loadAd(context: Context, layout: FrameLayout?) {
            loadAd(context, layout) {}
        }

        private fun loadAd(context: Context, layout: FrameLayout?, onAdLoaded: () -> Unit) {
            // Returns before making any request when show_native_ads is false in Remote Config; a
            // missing key also reads as false.
            if (!FirebaseRemoteConfig.getInstance().getBoolean("show_native_ads")) return

            val adId = context.getString(R.string.native_ad_id)
            val builder = AdLoader.Builder(context, adId)
            // Runs for each loaded ad. A null layout drops the ad silently, but the request is
            // still sent even though there is nowhere to show the result.
            builder.forUnifiedNativeAd(UnifiedNativeAd.OnUnifiedNativeAdLoadedListener { nativeAd -> // Show the ad.
                if (layout == null) return@OnUnifiedNativeAdLoadedListener

                val adView = LayoutInflater.from(context).inflate(
                    R.layout.unified_native_advanced_ad,
                    null
                )
                // Passes false for large, so the media view is attached rather than hidden.
                bindAdView(nativeAd, adView.findViewById(R.id.unified_adview), false)
                // Clears the container first, so repeated loads into the same layout replace the
                // old ad instead of stacking ads.
                layout.removeAllViews()
                layout.addView(adView)
                // Called only after the ad view is in the container.
                onAdLoaded()
            })
            val videoOptions = VideoOptions.Builder().setStartMuted(true).build()
            val adOptions = NativeAdOptions.Builder().setVideoOptions(videoOptions).build()

            builder.withNativeAdOptions(adOptions)
            builder.withAdListener(object : AdListener() {
                // errorCode is only logged. Nothing retries, and the container keeps whatever it
                // showed before.
                override fun onAdFailedToLoad(errorCode: Int) {
                    Timber.d("onAdFailedToLoad Native Advanced: $errorCode")
                }

                override fun onAdImpression() {
                    super.onAdImpression()
                    Timber.d("onAdImpression")
                }
            }).build().loadAd(
                AdRequest.Builder().addTestDevice("3C5CE0F3DD46684A14111FE2DDAEEB58").build()
            )
        }

        /**
         * Populates a [UnifiedNativeAdView] object with data from a given
         * native ad.
         *
         * @param nativeAd the object containing the ad's assets
         * @param adView the view to be populated
         * @param large true to hide the media view instead of attaching it.
         */
        fun bindAdView(nativeAd: UnifiedNativeAd?, adView: UnifiedNativeAdView, large: Boolean) {
            // A null ad leaves the view untouched, including its visibility.
            if (nativeAd == null) return

            val mediaView = adView.findViewById<MediaView>(R.id.ad_media)
            if (large) {
                mediaView.visibility = View.GONE
            } else {
                adView.mediaView = mediaView
            }
            // Each asset view is registered on adView before setNativeAd. The casts below throw
            // ClassCastException if the layout uses other widget types for these ids.
            adView.headlineView = adView.findViewById(R.id.ad_headline)
            adView.bodyView = adView.findViewById(R.id.ad_body)
            adView.callToActionView = adView.findViewById(R.id.ad_call_to_action)
            adView.iconView = adView.findViewById(R.id.ad_app_icon)
            adView.starRatingView = adView.findViewById(R.id.ad_stars)
            adView.advertiserView = adView.findViewById(R.id.ad_advertiser)
            (adView.headlineView as TextView).text = nativeAd.headline
            (adView.bodyView as TextView).text = nativeAd.body
            (adView.callToActionView as Button).text = nativeAd.callToAction
            // A missing icon gives up its space (GONE). A missing rating or advertiser keeps its
            // space (INVISIBLE).
            if (nativeAd.icon == null) {
                adView.iconView.visibility = View.GONE
            } else {
                (adView.iconView as ImageView).setImageDrawable(
                    nativeAd.icon.drawable
                )
                adView.iconView.visibility = View.VISIBLE
            }
            if (nativeAd.starRating == null) {
                adView.starRatingView.visibility = View.INVISIBLE
            } else {
                (adView.starRatingView as RatingBar).rating =
                    nativeAd.starRating!!.toFloat()
                adView.starRatingView.visibility = View.VISIBLE
            }
            if (nativeAd.advertiser == null) {
                adView.advertiserView.visibility = View.INVISIBLE
            } else {
                (adView.advertiserView as TextView).text = nativeAd.advertiser
                adView.advertiserView.visibility = View.VISIBLE
            }

            adView.visibility = View.VISIBLE
            // Called last, after every asset view is filled and registered.
            adView.setNativeAd(nativeAd)
        }
    }

}

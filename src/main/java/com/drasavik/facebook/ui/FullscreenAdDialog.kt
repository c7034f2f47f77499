/*
 * Puts whatever ad is in oddAds when the view is made into ad_container and stores the open time
 * in the shared preferences. It then asks the shared loader for one more native ad, so a later
 * screen can have a fresh one. However the dialog is closed, by its button or otherwise, onDismiss
 * runs the callback.
 */
package com.drasavik.facebook.ui

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.edit
import androidx.fragment.app.DialogFragment
import com.fbvideodownloader.instantdownloader.hdvideo.R
import com.google.android.gms.ads.AdRequest
import com.drasavik.facebook.KEY_TIME_LAST_INTERSTITIAL_OPENED
import com.drasavik.facebook.NativeAdManager
import com.drasavik.facebook.util.NativeAds
import kotlinx.android.synthetic.main.dialog_fullscreen_ad.*

/**
 * Shows the loaded native ad of NativeAdManager.oddAds over the whole screen, and asks for the
 * next ad. The callback runs when the dialog closes.
 */
class FullscreenAdDialog : DialogFragment() {
    // The caller sets this before showing. It is not saved with the fragment, so a dialog that the
    // system recreates runs the empty default.
    var callback: () -> Unit = {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Material_Light_NoActionBar_Fullscreen)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_fullscreen_ad, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The card is inflated against ad_container only for its layout params; with attachToRoot
        // false it is added after binding.
        val adView = layoutInflater.inflate(R.layout.unified_native_advanced_ad, ad_container, false)
        NativeAds.bindAdView(NativeAdManager.getInstance().oddAds.value, adView.findViewById(R.id.unified_adview), false)
        ad_container.addView(adView)
        // The open time spaces full-screen ads, as it does for the interstitial.
        requireContext().getSharedPreferences("facebook-downloader", Context.MODE_PRIVATE).edit {
            putLong(KEY_TIME_LAST_INTERSTITIAL_OPENED, System.currentTimeMillis())
        }
        btnCloseAd.setOnClickListener { dismiss() }

        // The next ad is requested as soon as this one is shown, so it can be ready before the
        // dialog closes.
        NativeAdManager.getInstance().adLoader
            .loadAd(AdRequest.Builder().addTestDevice("3CC2D11BDFC3A2CD389C78F275672BDA").build())
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        callback()
    }
}

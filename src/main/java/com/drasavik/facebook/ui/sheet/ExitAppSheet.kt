package com.drasavik.facebook.ui.sheet

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.fbvideodownloader.instantdownloader.hdvideo.R
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import com.drasavik.facebook.NativeAdManager
import com.drasavik.facebook.ui.util.isFreeUser
import com.drasavik.facebook.util.NativeAds
import kotlinx.android.synthetic.main.bottom_sheet_exit_app.*

class ExitAppSheet : BaseBottomSheet() {
    // Defaults to a no-op, so a tap on exit without setting this only calls dismiss().
    var exitAction: () -> Unit = {}

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.bottom_sheet_exit_app, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Free users see the loaded native ad above the exit button
        if (isFreeUser()) {
            // Both the loaded ad and activity must be non-null; otherwise the container keeps its
            // layout content unchanged.
            if (NativeAdManager.getInstance().evenAds.value != null && activity != null) {
                val adView = LayoutInflater
                    .from(context)
                    .inflate(R.layout.unified_native_advanced_ad, null)
                val unifiedAdView = adView.findViewById<UnifiedNativeAdView>(R.id.unified_adview)
                NativeAds.bindAdView(NativeAdManager.getInstance().evenAds.value, unifiedAdView, false)
                // Clearing first keeps exactly one ad view in the container if this runs again.
                native_ad_container.removeAllViews()
                native_ad_container.addView(adView)
            }
        }

        // dismiss() is called before exitAction runs.
        btnExit.setOnClickListener {
            dismiss()
            exitAction()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}

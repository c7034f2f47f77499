// Stand-in for the Google Mobile Ads SDK class UnifiedNativeAd: a loaded native ad's assets (can't be reached here).
package com.google.android.gms.ads.formats;

public class UnifiedNativeAd {
    public interface OnUnifiedNativeAdLoadedListener {
        void onUnifiedNativeAdLoaded(UnifiedNativeAd ad);
    }

    private final String headline, body, callToAction, advertiser;
    private final NativeAd.Image icon;
    private final Double starRating;

    /**
     * Public here; the SDK's UnifiedNativeAd is abstract and comes only from an AdLoader.
     */
    public UnifiedNativeAd(String headline, String body, String callToAction,
                           NativeAd.Image icon, Double starRating, String advertiser) {
        this.headline = headline;
        this.body = body;
        this.callToAction = callToAction;
        this.icon = icon;
        this.starRating = starRating;
        this.advertiser = advertiser;
    }

    public String getHeadline() { return headline; }
    public String getBody() { return body; }
    public String getCallToAction() { return callToAction; }
    public NativeAd.Image getIcon() { return icon; }
    public Double getStarRating() { return starRating; }
    public String getAdvertiser() { return advertiser; }
}

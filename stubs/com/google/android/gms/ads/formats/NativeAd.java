// Stand-in for the Google Mobile Ads SDK class NativeAd: holds the native ad Image type (can't be reached here).
package com.google.android.gms.ads.formats;

import android.graphics.drawable.Drawable;

public class NativeAd {
    /**
     * The SDK's Image also gives getUri and getScale.
     */
    public abstract static class Image {
        public abstract Drawable getDrawable();
    }
}

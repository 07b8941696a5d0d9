// Stand-in for the Google Mobile Ads SDK's NativeAd (an ad service; its AAR is not served). A
// test or the start supplies the ad that an ad server would.
package com.google.android.gms.ads.nativead;

import android.graphics.drawable.Drawable;

import com.google.android.gms.ads.MediaContent;

public abstract class NativeAd {
    public abstract String getHeadline();

    public abstract String getBody();

    public abstract String getCallToAction();

    public abstract Image getIcon();

    public abstract MediaContent getMediaContent();

    public abstract Double getStarRating();

    public abstract static class Image {
        public abstract Drawable getDrawable();
    }
}

/*
 * Stand-in for the Google Mobile Ads SDK, which no registry here serves: only what MainActivity
 * calls. It shows no ads and reaches no network.
 */
package com.google.android.gms.ads;

import android.content.Context;

/** A banner's size: the stand-in's banners fill their container's width. */
public final class AdSize {
    private final int height;

    private AdSize(int height) {
        this.height = height;
    }

    /** The stand-in's anchored banner is the standard 50 dp high. */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize(50);
    }

    /** In dp. */
    public int getHeight() {
        return height;
    }
}

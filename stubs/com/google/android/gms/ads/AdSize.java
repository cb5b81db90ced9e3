// Stand-in for the Google Mobile Ads SDK, an ad service that is not rebuilt here.
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);

    final int width;
    final int height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** Gives "320x50_as" for BANNER: width, "x", height, then "_as". */
    @Override
    public String toString() {
        return width + "x" + height + "_as";
    }
}

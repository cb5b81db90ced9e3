// Stand-in for the Google Mobile Ads SDK, an ad service that is not rebuilt here.
// It always answers that ad tracking is not limited.
package com.google.android.gms.ads.identifier;

import android.content.Context;

public final class AdvertisingIdClient {

    public static Info getAdvertisingIdInfo(Context context) {
        return new Info();
    }

    public static final class Info {

        public boolean isLimitAdTrackingEnabled() {
            return false;
        }
    }
}

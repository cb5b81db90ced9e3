// Stand-in for the Google Mobile Ads SDK, an ad service that is not rebuilt here.
package com.google.android.gms.ads.mediation;

import android.location.Location;

import java.util.Date;
import java.util.Set;

public interface MediationAdRequest {

    Location getLocation();

    Set<String> getKeywords();

    Date getBirthday();

    int getGender();
}

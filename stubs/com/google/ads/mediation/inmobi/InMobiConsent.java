// Stand-in for the InMobi mediation adapter, an ad service that is not rebuilt here.
package com.google.ads.mediation.inmobi;

import org.json.JSONObject;

public final class InMobiConsent {

    public static void updateGDPRConsent(JSONObject consentObject) {
    }
}

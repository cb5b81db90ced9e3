// Stand-in for an ad mediation adapter, a service that is not rebuilt here.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}

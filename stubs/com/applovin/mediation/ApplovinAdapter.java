// Stand-in for the AppLovin mediation adapter, an ad service that is not rebuilt here.
package com.applovin.mediation;

public final class ApplovinAdapter {
}

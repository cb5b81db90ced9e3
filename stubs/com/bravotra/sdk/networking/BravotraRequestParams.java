// Stand-in for the Bravotra SDK, an ad mediation service that is not rebuilt here.
// The parameters are kept as a map from name to value.
package com.bravotra.sdk.networking;

import java.util.HashMap;

@SuppressWarnings("serial")
public final class BravotraRequestParams extends HashMap<String, Object> {

    public void a(String name, double value) {
        put(name, value);
    }

    public void p(String name, String value) {
        put(name, value);
    }

    public void f(String name, int value) {
        put(name, value);
    }
}

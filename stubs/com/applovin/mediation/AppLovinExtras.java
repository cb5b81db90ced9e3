// Stand-in for the AppLovin mediation adapter, an ad service that is not rebuilt here.
package com.applovin.mediation;

import android.os.Bundle;

public final class AppLovinExtras {

    public static final class Builder {
        private final Bundle extras = new Bundle();

        public Builder setMuteAudio(boolean muteAudio) {
            extras.putBoolean("mute_audio", muteAudio);
            return this;
        }

        public Bundle build() {
            return extras;
        }
    }
}

// Stand-in for Meta Audience Network's AudienceNetworkAds (com.facebook.ads): SDK start-up, nothing to start here.
package com.facebook.ads;

import android.content.Context;
import android.util.Log;

public final class AudienceNetworkAds {
    private AudienceNetworkAds() {
    }

    public static InitSettingsBuilder buildInitSettings(Context context) {
        return new InitSettingsBuilder();
    }

    public static final class InitSettingsBuilder {
        private InitSettingsBuilder() {
        }

        public void initialize() {
            Log.i("AudienceNetworkAds", "Stand-in initialised: no ad network, every request ends in no fill");
        }
    }
}

// Stand-in for Google Mobile Ads' MobileAds (com.google.android.gms.ads): SDK start-up, nothing to start here.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public final class MobileAds {
    private MobileAds() {
    }

    public static void initialize(Context context) {
        Log.i("MobileAds", "Stand-in initialised: no ad network, every request ends in no fill");
    }
}

// Stand-in for Play services' GoogleApiAvailability (com.google.android.gms.common, from play-services-base).
// The stand-ins in stubs/ are this app's Play services, so they are always reported available.
// ConnectionResult itself comes from play-services-basement, which play-services-tasks brings along.
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability instance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}

// Stand-in for Play services' FusedLocationProviderClient (com.google.android.gms.location). There is no
// fused location provider here, so it never has a fix: the last location is a successful null, and
// callers fall back to the platform LocationManager.
package com.google.android.gms.location;

import android.app.Activity;
import android.location.Location;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FusedLocationProviderClient {
    FusedLocationProviderClient(Activity activity) {
    }

    public Task<Location> getLastLocation() {
        return Tasks.forResult(null);
    }
}

// Stand-in for the Maps SDK's MarkerOptions (com.google.android.gms.maps.model): where a marker goes.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    LatLng position;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }
}

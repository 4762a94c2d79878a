// Stand-in for the Maps SDK's Marker (com.google.android.gms.maps.model): a marker kept by the map, not drawn.
package com.google.android.gms.maps.model;

public final class Marker {
    final LatLng position;

    public Marker(MarkerOptions options) {
        this.position = options.position;
    }
}

// Stand-in for the Maps SDK's GoogleMap (com.google.android.gms.maps). There is no map renderer here: the
// map keeps its markers, camera, style and tile overlays, and draws nothing.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    private final UiSettings uiSettings = new UiSettings();
    final List<Marker> markers = new ArrayList<>();
    final List<TileOverlay> tileOverlays = new ArrayList<>();
    CameraUpdate camera;
    MapStyleOptions style;

    GoogleMap() {
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public void moveCamera(CameraUpdate update) {
        camera = update;
    }

    /** Returns whether the style was taken; null goes back to the default style. */
    public boolean setMapStyle(MapStyleOptions style) {
        this.style = style;
        return true;
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        TileOverlay overlay = new TileOverlay(options);
        tileOverlays.add(overlay);
        return overlay;
    }
}

// Stand-in for the Maps SDK's TileOverlay (com.google.android.gms.maps.model): an overlay kept by the map,
// not drawn.
package com.google.android.gms.maps.model;

public final class TileOverlay {
    final UrlTileProvider tileProvider;
    final float transparency;
    private boolean visible = true;

    public TileOverlay(TileOverlayOptions options) {
        this.tileProvider = options.tileProvider;
        this.transparency = options.transparency;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}

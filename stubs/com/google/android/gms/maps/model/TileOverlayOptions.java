// Stand-in for the Maps SDK's TileOverlayOptions (com.google.android.gms.maps.model).
package com.google.android.gms.maps.model;

public final class TileOverlayOptions {
    UrlTileProvider tileProvider;
    float transparency;

    /**
     * Takes only a UrlTileProvider here, where the SDK accepts any TileProvider.
     */
    public TileOverlayOptions tileProvider(UrlTileProvider tileProvider) {
        this.tileProvider = tileProvider;
        return this;
    }

    /** 0 is opaque, 1 fully transparent. */
    public TileOverlayOptions transparency(float transparency) {
        if (transparency < 0f || transparency > 1f) {
            throw new IllegalArgumentException("Transparency must be in the range [0..1]");
        }
        this.transparency = transparency;
        return this;
    }
}

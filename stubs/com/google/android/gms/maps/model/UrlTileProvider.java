// Stand-in for the Maps SDK's UrlTileProvider (com.google.android.gms.maps.model): tiles of a given pixel
// size found by URL. Nothing draws here, so no tile is fetched.
package com.google.android.gms.maps.model;

import java.net.URL;

public abstract class UrlTileProvider {
    final int width;
    final int height;

    public UrlTileProvider(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public abstract URL getTileUrl(int x, int y, int zoom);
}

// Stand-in for the Maps SDK's MapView (com.google.android.gms.maps): a view that holds one GoogleMap and
// draws no map, as there is no map renderer here, only one plain sea-blue area. Usable from a layout xml.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private final GoogleMap map = new GoogleMap();

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0xFF1E4F8A);
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    /** The map is handed over later on the main looper. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }
}

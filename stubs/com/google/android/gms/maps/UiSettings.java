// Stand-in for the Maps SDK's UiSettings (com.google.android.gms.maps): gesture and toolbar switches.
package com.google.android.gms.maps;

public final class UiSettings {
    boolean zoomGesturesEnabled = true;
    boolean scrollGesturesEnabled = true;
    boolean tiltGesturesEnabled = true;
    boolean rotateGesturesEnabled = true;
    private boolean mapToolbarEnabled = true;

    UiSettings() {
    }

    /**
     * Only stores the flags, and nothing here reads them; the SDK turns those map gestures off.
     */
    public void setAllGesturesEnabled(boolean enabled) {
        zoomGesturesEnabled = enabled;
        scrollGesturesEnabled = enabled;
        tiltGesturesEnabled = enabled;
        rotateGesturesEnabled = enabled;
    }

    public boolean isMapToolbarEnabled() {
        return mapToolbarEnabled;
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
    }
}

// Stand-in for Google Analytics for Android's Tracker (com.google.android.gms.analytics): a tracker made
// from a configuration resource; it sends nothing.
package com.google.android.gms.analytics;

public class Tracker {
    private final int configResId;

    Tracker(int configResId) {
        this.configResId = configResId;
    }

    @Override
    public String toString() {
        return "Tracker{config=0x" + Integer.toHexString(configResId) + "}";
    }
}

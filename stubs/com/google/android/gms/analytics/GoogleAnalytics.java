// Stand-in for Google Analytics for Android's GoogleAnalytics (com.google.android.gms.analytics): hands out
// trackers; nothing is sent anywhere.
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /** configResId names the tracker's configuration xml. */
    public Tracker newTracker(int configResId) {
        return new Tracker(configResId);
    }
}

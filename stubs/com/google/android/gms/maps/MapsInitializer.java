// Stand-in for the Maps SDK's MapsInitializer (com.google.android.gms.maps). No renderer is loaded here;
// the callback hears the renderer that was asked for (LATEST when none was), on the main looper.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

public final class MapsInitializer {
    public enum Renderer {
        LEGACY,
        LATEST
    }

    public interface OnMapsSdkInitializedCallback {
        void onMapsSdkInitialized(Renderer renderer);
    }

    private MapsInitializer() {
    }

    public static synchronized int initialize(Context context, Renderer preferredRenderer, final OnMapsSdkInitializedCallback callback) {
        final Renderer renderer = preferredRenderer != null ? preferredRenderer : Renderer.LATEST;
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(() -> callback.onMapsSdkInitialized(renderer));
        }
        return ConnectionResult.SUCCESS;
    }
}

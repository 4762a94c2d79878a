/*
 * Contract for a ready interstitial: expiry, readiness and showing it.
 */
package ads;

import android.app.Activity;

public interface LoadedAd {
    boolean isExpired();
    void show(Activity activity);
    boolean isLoaded();
}

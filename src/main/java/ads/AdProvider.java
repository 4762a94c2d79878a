/*
 * Base for every ad source. Its defaults fail an interstitial load at once and show no banner, so
 * a subclass overrides only what it supports.
 */
package ads;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

public abstract class AdProvider {

    public AdClickListener clickListener;
    public AdTracker tracker = new NoOpAdTracker();

    public void load(Activity activity, AdCallback<LoadedAd> callback) {
        callback.onFailed();
    }

    public void showBanner(Activity activity, @NonNull ViewGroup group, @NonNull Runnable runner) {
    }

    /**
     * Does nothing when no listener is set.
     */
    public void notifyClick(Context context, AdType type) {
        if (this.clickListener != null) {
            this.clickListener.onAdClicked(context, this, type);
        }
    }

    public interface AdCallback<T> {
        void onLoaded(T loaded);
        void onFailed();
    }

}

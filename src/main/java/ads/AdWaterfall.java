/*
 * Holds an ordered list of ad providers and falls back from one to the next until an ad loads or
 * the list runs out. Each interstitial or banner request copies the list when it starts and walks
 * its own copy, so later additions do not change a request that is already running. Optional
 * shuffling reorders the shared list itself before each request. A lazily created singleton gives
 * one shared instance.
 */
package ads;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.facebook.ads.AudienceNetworkAds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AdWaterfall {
    public static AdWaterfall instance;
    public List<AdProvider> providers = new ArrayList<>();
    public boolean shuffleEnabled = false;

    @NonNull
    public static AdWaterfall getInstance() {
        if (instance == null) {
            instance = new AdWaterfall();
        }
        return instance;
    }

    // Tries each provider in turn until one delivers an interstitial.
    public void load(final Activity activity, final AdProvider.AdCallback<LoadedAd> callback) {
        if (shuffleEnabled) {
            Collections.shuffle(this.providers);
        }

        AdProvider.AdCallback<LoadedAd> chainCallback = new AdProvider.AdCallback<LoadedAd>() {

            List<AdProvider> remaining = new ArrayList<>(AdWaterfall.this.providers);

            @Override
            public void onLoaded(LoadedAd loadedAd) {
                callback.onLoaded(loadedAd);
            }

            @Override
            public void onFailed() {
                if (!remaining.isEmpty()) {
                    remaining.remove(0).load(activity, this);
                } else {
                    callback.onFailed();
                }
            }
        };
        // Starting with onFailed reuses the advance step to try the first provider, and with no
        // providers the caller gets onFailed at once.
        chainCallback.onFailed();
    }

    public void initialize(Context context) {
        AdMobProvider.initializeMobileAds(context);
        AudienceNetworkAds.buildInitSettings(context).initialize();
    }

    // Tries each provider in turn; hides the container when none can fill it.
    public void showBanner(final Activity activity, final ViewGroup group) {
        if (this.shuffleEnabled) {
            Collections.shuffle(this.providers);
        }

        group.setVisibility(View.VISIBLE);

        final Runnable runnable = new Runnable() {

            List<AdProvider> remaining = new ArrayList<>(AdWaterfall.this.providers);

            @Override
            public void run() {
                if (!remaining.isEmpty()) {
                    // Each provider receives this runnable and calls it on failure, which advances
                    // to the next entry until the container is hidden.
                    remaining.remove(0).showBanner(activity, group, this);
                } else {
                    group.setVisibility(View.GONE);
                }
            }
        };
        runnable.run();
    }

    public AdWaterfall addProvider(AdProvider provider) {
        providers.add(provider);
        return this;
    }
}

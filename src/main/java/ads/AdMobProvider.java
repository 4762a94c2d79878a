/*
 * Supplies interstitials and banners through the Google Mobile Ads SDK, using the ids held by its
 * parent class. An interstitial load reports its result only through the given callback, wrapping
 * the ad with its load time so callers can check its age later. A banner sizes its container
 * first, then swaps in the view on success or clears the container and runs the fallback runnable
 * on failure, which lets a waterfall move on. Banner clicks go to the shared click listener.
 */
package ads;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

public class AdMobProvider extends IdAdProvider {
    @Override
    public void load(final Activity activity, final AdCallback<LoadedAd> callback) {

        // A blank id throws instead of calling onFailed, so a waterfall calling this does not
        // advance to the next provider.
        if (TextUtils.isEmpty(this.interstitialId)) {
            throw new IllegalStateException("NO AD ID SET!");
        }

        InterstitialAdLoadCallback loadCallback = new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                callback.onLoaded(new AdMobLoadedAd(interstitialAd));
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                callback.onFailed();
            }
        };

        // The result arrives later through the callback above, not as a return value.
        InterstitialAd.load(activity, this.interstitialId, this.buildRequest(), loadCallback);
    }

    @Override
    public void showBanner(final Activity activity, @NonNull final ViewGroup group, @NonNull final Runnable runnable) {
        if (TextUtils.isEmpty(this.bannerId)) {
            throw new IllegalStateException("NO AD ID SET!");
        }

        AdSize size = this.getAdSize(activity);
        // Height is reserved before any ad loads; for example, a 50 dp adaptive size on a
        // density-2 screen reserves 100 px.
        group.getLayoutParams().height = size.getHeightInPixels(activity);
        group.setLayoutParams(group.getLayoutParams());

        final AdView adView = new AdView(activity);
        adView.setAdSize(size);
        adView.setAdUnitId(this.bannerId);

        adView.loadAd(this.buildRequest());
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                // Clearing before the fallback hands the next provider an empty container, and
                // clearing on load keeps only this ad shown.
                group.removeAllViews();
                runnable.run();
            }

            @Override
            public void onAdLoaded() {
                group.removeAllViews();
                group.addView(adView);
            }

            @Override
            public void onAdClicked() {
                notifyClick(activity, AdType.Banner);
            }
        });
    }

    public final AdSize getAdSize(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        // Pixels are converted to density-independent units for the adaptive size call; for
        // example, 1080 px at density 2.625 gives 411 dp after truncation.
        int width = (int)(outMetrics.widthPixels / outMetrics.density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, width);
    }

    public final AdRequest buildRequest() {
        return new AdRequest.Builder().build();
    }

    public static void initializeMobileAds(Context context) {
        MobileAds.initialize(context);
    }

    /**
     * Wraps a loaded interstitial with the wall-clock time it was created, which drives the expiry
     * check.
     */
    public static class AdMobLoadedAd implements LoadedAd {
        public InterstitialAd ad;
        public long loadTime;

        public AdMobLoadedAd(InterstitialAd ad) {
            this.ad = ad;
            this.loadTime = System.currentTimeMillis();
        }

        @Override
        public void show(Activity activity) {
            this.ad.show(activity);
        }

        @Override
        public boolean isExpired() {
            long timeFromStart = System.currentTimeMillis() - this.loadTime;
            // Ads older than 15 minutes report expired.
            long maxAge = 15 * DateUtils.MINUTE_IN_MILLIS;
            // The comparison is strict, so an ad exactly 15 minutes old still counts as fresh.
            return timeFromStart > maxAge;
        }

        @Override
        public boolean isLoaded() {
            return this.ad != null;
        }
    }

}

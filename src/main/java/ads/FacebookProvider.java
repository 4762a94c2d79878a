/*
 * Supplies interstitials and banners through the Audience Network SDK, using the ids from its
 * parent class. Interstitial loading first checks the Facebook app's installed state and reports
 * failure through the callback when that check fails, so a waterfall moves on. Load results and
 * clicks come back through SDK listeners and are passed to the callback and the shared click
 * listener. Banners are added to the container before they load, and on error the container is
 * cleared and the fallback runnable runs.
 */
package ads;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.facebook.ads.AbstractAdListener;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;

public class FacebookProvider extends IdAdProvider {

    @Override
    public void load(final Activity activity, final AdCallback<LoadedAd> callback) {
        if (TextUtils.isEmpty(this.interstitialId)) {
            throw new IllegalStateException("NO AD ID SET!");
        }

        // Skip when the Facebook app is missing or disabled.
        try {
            ApplicationInfo info = activity.getPackageManager().getApplicationInfo("com.facebook.katana", 0);
            if (!info.enabled) {
                callback.onFailed();
                return;
            }
        } catch (Throwable throwable) {
            callback.onFailed();
            return;
        }

        InterstitialAd ad = new InterstitialAd(activity, this.interstitialId);
        InterstitialAd.InterstitialAdLoadConfigBuilder config = ad.buildLoadAdConfig();
        AbstractAdListener listener = new AbstractAdListener() {
            @Override
            public void onAdClicked(Ad ad) {
                notifyClick(activity, AdType.Interstitial);
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // The SDK hands back the base Ad type, which is cast to the interstitial this
                // listener was attached to.
                callback.onLoaded(new FacebookLoadedAd((InterstitialAd)ad));
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                callback.onFailed();
            }
        };
        ad.loadAd(config.withAdListener(listener).build());
    }

    @Override
    public void showBanner(final Activity activity, @NonNull final ViewGroup group, @NonNull final Runnable runnable) {
        if (TextUtils.isEmpty(this.bannerId)) {
            throw new IllegalStateException("NO AD ID SET!");
        }

        AdView adView = new AdView(activity, this.bannerId, AdSize.BANNER_HEIGHT_50);
        // Unlike the AdMob banner, this view goes in before loading, so an empty 50 dp strip can
        // sit in the container until an error clears it.
        group.addView(adView);

        AdView.AdViewLoadConfigBuilder config = adView.buildLoadAdConfig();
        AdListener listener = new EmptyFacebookListener() {

            @Override
            public void onError(Ad ad, AdError adError) {
                group.removeAllViews();
                runnable.run();
            }

            @Override
            public void onAdClicked(Ad ad) {
                notifyClick(activity, AdType.Banner);
            }
        };
        adView.loadAd(config.withAdListener(listener).build());
    }

    public static class FacebookLoadedAd implements LoadedAd {
        public InterstitialAd ad;
        public long loadTime;

        public FacebookLoadedAd(InterstitialAd ad) {
            this.ad = ad;
            this.loadTime = System.currentTimeMillis();
        }

        /**
         * The ad expires once it is older than 15 minutes, or once the SDK reports it invalidated.
         */
        @Override
        public boolean isExpired() {
            long timeFromStart = System.currentTimeMillis() - this.loadTime;
            long maxAge = 15 * DateUtils.MINUTE_IN_MILLIS;
            if (timeFromStart > maxAge) {
                return true;
            }

            InterstitialAd ad = this.ad;
            return ad != null && ad.isAdInvalidated();
        }

        @Override
        public void show(Activity activity) {
            this.ad.show();
        }

        @Override
        public boolean isLoaded() {
            return this.ad.isAdLoaded();
        }
    }


    /**
     * Supplies empty loaded and impression handlers, so banner listeners override only the methods
     * they use.
     */
    public abstract static class EmptyFacebookListener implements AdListener {
        @Override
        public void onAdLoaded(Ad ad) {
        }

        @Override
        public void onLoggingImpression(Ad ad) {
        }
    }
}

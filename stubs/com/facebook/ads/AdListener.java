// Stand-in for Meta Audience Network's AdListener (com.facebook.ads): ad events, each optional.
package com.facebook.ads;

public interface AdListener {
    default void onError(Ad ad, AdError adError) {
    }

    default void onAdLoaded(Ad ad) {
    }

    default void onAdClicked(Ad ad) {
    }

    default void onLoggingImpression(Ad ad) {
    }
}

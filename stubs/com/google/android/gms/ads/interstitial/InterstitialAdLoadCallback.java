/*
 * Stand-in for the ad SDK (com.google.android.gms.ads): the interstitial load callback.
 */
package com.google.android.gms.ads.interstitial;

public abstract class InterstitialAdLoadCallback {

    public void onAdLoaded(InterstitialAd ad) {
    }

    public void onAdFailedToLoad() {
    }
}

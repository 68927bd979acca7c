/*
 * Stand-in for the ad SDK's interstitial (com.google.android.gms.ads): no ad is served, so a load
 * reports failure and nothing is shown, unless a test serves one with serve(ad); then each load
 * delivers it a moment later on the main thread, as the real SDK loads in the background.
 */
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

public abstract class InterstitialAd {

    private static InterstitialAd served;

    public abstract void show(Activity activity);

    public static void serve(InterstitialAd ad) {
        served = ad;
    }

    public static void load(Context context, String adUnitId, AdRequest request,
                            InterstitialAdLoadCallback callback) {
        InterstitialAd ad = served;
        if (ad == null) {
            callback.onAdFailedToLoad();
        } else {
            new Handler(Looper.getMainLooper()).post(() -> callback.onAdLoaded(ad));
        }
    }
}

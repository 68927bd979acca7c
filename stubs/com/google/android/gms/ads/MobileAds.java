/*
 * Stand-in for the ad SDK (com.google.android.gms.ads): starts nothing and serves no ads.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    public static void initialize(Context context) {
    }

    public static void setRequestConfiguration(RequestConfiguration configuration) {
    }
}

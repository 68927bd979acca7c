/*
 * Stand-in for the ad SDK (com.google.android.gms.ads), which no registry here serves: only the
 * members the app calls. It loads no ads.
 */
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}

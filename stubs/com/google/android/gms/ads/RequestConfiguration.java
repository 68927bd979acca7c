/*
 * Stand-in for the ad SDK (com.google.android.gms.ads): the request configuration the app sets.
 * No ad is served, so the test device ids have no effect.
 */
package com.google.android.gms.ads;

import java.util.List;

public class RequestConfiguration {

    public static class Builder {
        public Builder setTestDeviceIds(List<String> ids) {
            return this;
        }

        public RequestConfiguration build() {
            return new RequestConfiguration();
        }
    }
}

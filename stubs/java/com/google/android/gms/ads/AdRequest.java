package com.google.android.gms.ads;

import com.google.android.gms.ads.mediation.admob.AdMobExtras;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Mobile Ads' AdRequest (Google Play services ads are not rebuilt here):
 * holds what the app puts into a request; nothing is sent anywhere.
 */
public final class AdRequest {

    public static final String DEVICE_ID_EMULATOR = "B3EEABB8EE11C2BE770B684D95219ECB";

    /** No ad: the answer of every load, as no ad network is reached. */
    static final int ERROR_CODE_NO_FILL = 3;

    private final List<String> testDevices;
    private final AdMobExtras extras;

    private AdRequest(Builder builder) {
        testDevices = new ArrayList<>(builder.testDevices);
        extras = builder.extras;
    }

    public static final class Builder {

        private final List<String> testDevices = new ArrayList<>();
        private AdMobExtras extras;

        public Builder addTestDevice(String deviceId) {
            testDevices.add(deviceId);
            return this;
        }

        public Builder addNetworkExtras(AdMobExtras extras) {
            this.extras = extras;
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }

    @Override
    public String toString() {
        return "AdRequest{testDevices=" + testDevices + ", extras=" + (extras != null ? extras.getExtras() : null) + "}";
    }
}

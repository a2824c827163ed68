package com.google.android.gms.ads.mediation.admob;

import android.os.Bundle;

/**
 * Stand-in for Google Mobile Ads' AdMobExtras (Google Play services ads are not rebuilt here):
 * the extra parameters (here the ad colours) that a request carries.
 */
public final class AdMobExtras {

    private final Bundle extras;

    public AdMobExtras(Bundle extras) {
        this.extras = extras;
    }

    public Bundle getExtras() {
        return extras;
    }
}

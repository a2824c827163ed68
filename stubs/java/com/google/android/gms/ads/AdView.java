package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;
import android.view.View;

/**
 * Stand-in for Google Mobile Ads' AdView (Google Play services ads are not rebuilt here): a plain
 * empty View that fetches and shows nothing.
 */
public class AdView extends View {

    private String adUnitId;
    private AdSize adSize;

    public AdView(Context context) {
        super(context);
    }

    /** Takes the banner's height, as the real view does, whatever its layout params ask for. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = adSize == null ? 0 : Math.round(adSize.height * getResources().getDisplayMetrics().density);
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), height);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void loadAd(AdRequest request) {
        // There is no check here; the real view throws IllegalStateException when loadAd runs
        // before the ad size and ad unit ID are set.
        Log.i("Ads", "No " + adSize + " banner for " + adUnitId + ": ads are not served here. " + request);
    }

    /** Nothing runs in the background to pause. */
    public void pause() {
    }

    /** Nothing to resume. */
    public void resume() {
    }

    /** Nothing is held. */
    public void destroy() {
    }
}

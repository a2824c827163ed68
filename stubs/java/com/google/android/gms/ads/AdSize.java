package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' AdSize (Google Play services ads are not rebuilt here):
 * the banner sizes the app picks, in dp; -1 width means the full width.
 */
public final class AdSize {

    public static final AdSize FULL_BANNER = new AdSize(468, 60);
    /**
     * The height is fixed at 50 dp here; the real smart banner's height is automatic, 32, 50 or 90
     * dp by screen height.
     */
    public static final AdSize SMART_BANNER = new AdSize(-1, 50);

    private final int width;
    final int height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}

package com.amazon.device.ads;

/**
 * Stand-in for Amazon Mobile Ads' AdSize (Amazon's ad service is not rebuilt here): the banner
 * sizes the app picks, in dp.
 */
public final class AdSize {

    public static final AdSize SIZE_300x50 = new AdSize(300, 50);
    public static final AdSize SIZE_728x90 = new AdSize(728, 90);

    private final int width;
    private final int height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}

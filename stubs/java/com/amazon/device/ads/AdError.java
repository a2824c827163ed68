package com.amazon.device.ads;

/**
 * Stand-in for Amazon Mobile Ads' AdError (Amazon's ad service is not rebuilt here).
 */
public final class AdError {

    private final String message;

    AdError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "AdError{" + message + "}";
    }
}

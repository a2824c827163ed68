package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' Status (Google Play services are not rebuilt here): the
 * outcome of a call; codes 0 and below are success.
 */
public final class Status implements Result {

    public static final int SUCCESS = 0;
    public static final int CANCELED = 16;
    public static final int API_NOT_CONNECTED = 17;

    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public boolean isSuccess() {
        return statusCode <= SUCCESS;
    }

    @Override
    public Status getStatus() {
        return this;
    }

    @Override
    public String toString() {
        return "Status{statusCode=" + statusCode + "}";
    }
}

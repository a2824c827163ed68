package com.google.android.vending.licensing;

/**
 * Stand-in for the Google Play licensing library's Policy (the licence server is not rebuilt
 * here): the answers a check can give, and where the checker hands each answer.
 */
public interface Policy {

    int LICENSED = 0x0100;
    int NOT_LICENSED = 0x0231;
    int RETRY = 0x0123;

    /**
     * Takes only the response code, whereas the library's Policy also receives the response data
     * and has allowAccess().
     */
    void processServerResponse(int response);
}

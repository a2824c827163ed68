package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' Api (Google Play services are not rebuilt here): names a
 * service that a GoogleApiClient is built for.
 */
public final class Api {

    /**
     * Holds only a name, unlike the library's generic Api, which also carries a client builder and
     * a client key.
     */
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}

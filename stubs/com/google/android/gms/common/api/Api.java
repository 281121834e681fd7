// Stand-in for Google Play services' Api (com.google.android.gms.common.api, in play-services-base,
// which is not served here): names an API a GoogleApiClient is built for (LocationServices.API).
package com.google.android.gms.common.api;

/**
 * Keeps only a name; Google's Api also takes a client builder and a client key.
 */
public final class Api {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}

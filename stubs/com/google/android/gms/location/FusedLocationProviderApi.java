// Stand-in for Google Play services location's FusedLocationProviderApi (see LocationRequest), the
// older GoogleApiClient form that Onboarding uses through LocationServices.FusedLocationApi. It works
// like FusedLocationProviderClient and, like Google's, wants a connected client. The calls return
// nothing here (Google's return a PendingResult, which no caller reads).
package com.google.android.gms.location;

import android.location.Location;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Google's interface also has overloads taking a LocationCallback or a PendingIntent, which are
 * absent here.
 */
public interface FusedLocationProviderApi {
    Location getLastLocation(GoogleApiClient client);

    void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener);

    void removeLocationUpdates(GoogleApiClient client, LocationListener listener);
}

// Stand-in for Google Play services location's LocationServices (see LocationRequest): the entry points
// to the fused provider and the settings check, all handing on to Android's LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public final class LocationServices {
    public static final Api API = new Api("LocationServices.API");

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi() {
        @Override
        public Location getLastLocation(GoogleApiClient client) {
            return client(client).lastKnownLocation();
        }

        // In this stub the update methods return nothing, while Play services returns a
        // PendingResult of Status from both requestLocationUpdates and removeLocationUpdates.
        @Override
        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
            client(client).register(listener, request, Looper.myLooper(), listener::onLocationChanged);
        }

        @Override
        public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            client(client).unregister(listener);
        }

        private FusedLocationProviderClient client(GoogleApiClient client) {
            if (!client.isConnected()) {
                throw new IllegalStateException("the GoogleApiClient must be connected first");
            }
            return new FusedLocationProviderClient(client.getContext());
        }
    };

    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }

    public static SettingsClient getSettingsClient(Context context) {
        return new SettingsClient(context);
    }
}

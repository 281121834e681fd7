// Stand-in for Google Play services location's FusedLocationProviderClient (see LocationRequest): hands
// on to Android's LocationManager, so a location set on the device (a GPS or network fix, or
// Robolectric's ShadowLocationManager.simulateLocation) reaches the app. Updates come from every
// provider except the passive one, at most as often as the request's fastest interval; the last
// location is the newest last-known fix of any provider. Tasks are the real play-services-tasks ones.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

public class FusedLocationProviderClient {
    /** The platform listener registered for each callback or LocationListener, shared by all clients. */
    private static final Map<Object, android.location.LocationListener> REGISTERED = new HashMap<>();

    private final LocationManager manager;

    FusedLocationProviderClient(Context context) {
        this.manager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public Task<Location> getLastLocation() {
        // The task is already complete when returned; Google's client completes its task later,
        // once Play services answers.
        return Tasks.forResult(lastKnownLocation());
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        // Only the request's fastest interval reaches LocationManager; its priority and interval
        // are not used, whereas Google's fused provider honours the priority.
        register(callback, request, looper, location -> callback.onLocationResult(LocationResult.create(Collections.singletonList(location))));
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        unregister(callback);
        return Tasks.forResult(null);
    }

    Location lastKnownLocation() {
        Location newest = null;
        for (String provider : manager.getAllProviders()) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return newest;
    }

    /** A second request with the same key replaces the first, as with Google's provider. */
    void register(Object key, LocationRequest request, Looper looper, Consumer<Location> receiver) {
        unregister(key);
        android.location.LocationListener listener = receiver::accept;
        Looper target = looper != null ? looper : Looper.myLooper();
        for (String provider : manager.getAllProviders()) {
            if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                manager.requestLocationUpdates(provider, request.getFastestInterval(), 0f, listener, target);
            }
        }
        synchronized (REGISTERED) {
            REGISTERED.put(key, listener);
        }
    }

    void unregister(Object key) {
        android.location.LocationListener listener;
        synchronized (REGISTERED) {
            listener = REGISTERED.remove(key);
        }
        if (listener != null) {
            manager.removeUpdates(listener);
        }
    }
}

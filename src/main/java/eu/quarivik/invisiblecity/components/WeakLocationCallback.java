/*
 * Forwards each location result to a wrapped LocationCallback that is held only through a weak
 * reference, so registering this wrapper does not keep the wrapped callback reachable; once that
 * callback is collected, results are dropped.
 */
package eu.quarivik.invisiblecity.components;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

import java.lang.ref.WeakReference;

public class WeakLocationCallback extends LocationCallback {
    private WeakReference<LocationCallback> callback;

    public WeakLocationCallback(LocationCallback callback){
        this.callback = new WeakReference<>(callback);
    }

    @Override
    public void onLocationResult(LocationResult locationResult) {
        super.onLocationResult(locationResult);

        if(callback!=null && callback.get() != null) {
            callback.get().onLocationResult(locationResult);
        }
    }
}

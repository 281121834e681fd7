// Stand-in for Google Play services location's SettingsClient (see LocationRequest): checks the device's
// own location switches through Android's LocationManager. A high-accuracy request needs GPS, others
// GPS or the network provider; otherwise the task fails with an ApiException (status 8502,
// SETTINGS_CHANGE_UNAVAILABLE: the stand-in has no dialog to offer).
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class SettingsClient {
    private final Context context;

    SettingsClient(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Both outcomes come back as already finished tasks; Google's client finishes its task later,
     * after asking Play services.
     */
    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        for (LocationRequest locationRequest : request.requests) {
            boolean met = locationRequest.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY ? gps : (gps || network);
            if (!met) {
                return Tasks.forException(new ApiException(new Status(8502)));
            }
        }
        return Tasks.forResult(new LocationSettingsResponse());
    }
}

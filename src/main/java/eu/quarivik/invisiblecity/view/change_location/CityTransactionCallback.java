/*
 * Runs after the city transaction commits. It schedules CityUpdateRunnable to run 100 ms later and
 * then closes the Realm opened for the response. The name and id arrays are the same objects the
 * transaction filled in.
 */
package eu.quarivik.invisiblecity.view.change_location;

import android.os.Handler;

import eu.quarivik.invisiblecity.helpers.RealmUtils;

import io.realm.Realm;

class CityTransactionCallback implements Realm.Transaction.OnSuccess {
    final CityResponseListener responseListener;
    final String[] cityName;
    final int[] cityId;
    final Realm realm;

    /* package */ CityTransactionCallback(CityResponseListener responseListener, String[] cityName, int[] cityId, Realm realm) {
        this.responseListener = responseListener;
        this.cityName = cityName;
        this.cityId = cityId;
        this.realm = realm;
    }

    @Override
    public void onSuccess() {
        // A Handler created without arguments uses the current thread's looper, which for this
        // callback is the thread that started the transaction.
        Handler handler = new Handler();
        handler.postDelayed(new CityUpdateRunnable(this), 100);
        RealmUtils.closeRealm(realm);
    }
}

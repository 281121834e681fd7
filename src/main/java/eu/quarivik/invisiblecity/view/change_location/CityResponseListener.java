/*
 * Handles the nearby-city JSON in an async Realm transaction on its own Realm instance. If the
 * "data" object is present, City.fromJson parses it: a city carrying a deletion time is removed
 * from Realm, and any other city is upserted with its name and id copied out. After the
 * transaction commits, CityTransactionCallback receives those values, and on an error it is
 * printed, reported and the Realm is closed.
 */
package eu.quarivik.invisiblecity.view.change_location;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import eu.quarivik.invisiblecity.data.City;
import eu.quarivik.invisiblecity.helpers.RealmUtils;

import com.android.volley.Response;

import io.realm.Realm;
import io.realm.RealmQuery;

import org.json.JSONException;
import org.json.JSONObject;

class CityResponseListener implements Response.Listener<JSONObject> {
    final Activity_ChangeLocation activity;

    /* package */ CityResponseListener(Activity_ChangeLocation activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(final JSONObject response) {
        // One-element arrays let the transaction body write values that the success callback reads
        // later, since the captured locals must be final.
        final City[] city = {null};
        final String[] cityName = {null};
        final int[] cityId = {-1};

        // Each response opens its own Realm, which the success callback or the error callback
        // closes.
        final Realm realm = Realm.getDefaultInstance();
        realm.executeTransactionAsync(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                try {
                    // If "data" is missing or null, the transaction commits with no changes;
                    // cityName stays null and the closest row is not updated.
                    if (response.has("data") && !response.isNull("data")) {
                        JSONObject jsonCity = response.getJSONObject("data");

                        //Fetch/update the closest city
                        city[0] = City.fromJson(realm, jsonCity);
                        if (city[0] != null) {
                            // For a deleted city, the stored copy is looked up by id and removed;
                            // cityName stays null, so the row is not changed.
                            if (city[0].getDeletedAt() != null) {
                                //City is deleted, delete it from Realm as well
                                RealmQuery<City> query = realm.where(City.class);
                                query.equalTo("id", city[0].getCityId());
                                city[0] = query.findFirst();
                                if (city[0] != null) {
                                    //If it exists, delete it
                                    city[0].deleteFromRealm();
                                }
                            } else {
                                /**
                                 * Copy the name and ID of the city so they can be passed to the adapter
                                 * */
                                cityName[0] = city[0].getName();
                                cityId[0] = city[0].getCityId();
                                // Inserts the city or overwrites the stored copy with the same
                                // key, so repeated lookups do not create duplicates.
                                realm.copyToRealmOrUpdate(city[0]);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    realm.cancelTransaction();//Rollback
                }
            }
        }, new CityTransactionCallback(this, cityName, cityId, realm), new Realm.Transaction.OnError() {
            @Override
            public void onError(Throwable error) {
                error.printStackTrace();
                // The Realm is closed here because the success callback, which would otherwise
                // close it, does not run.
                FirebaseCrashlytics.getInstance().recordException(error);
                RealmUtils.closeRealm(realm);
            }
        });
    }

}

/*
 * Stores cities as Realm objects and keeps the local copy in step with the server's city list.
 * loadCities builds the first page URL from the last sync time kept on the SystemUser record, and
 * fetchCities sends it through the shared request queue. Each response is written in one async
 * transaction, where fromJson merges every JSON record into an existing or new City and deleted or
 * inactive cities are removed. The success callback then fetches the next page, and after the last
 * page resetSelectedCity stores the new sync time. The user's selected city, held both on
 * SystemUser and in Main_Application's static fields, is cleared when its city is removed or,
 * after a first sync, not found.
 */
package eu.quarivik.invisiblecity.data;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.blankj.utilcode.util.Utils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import eu.quarivik.invisiblecity.Main_Application;
import eu.quarivik.invisiblecity.event.bus.BusEvent;
import eu.quarivik.invisiblecity.event.bus.EventBus;
import eu.quarivik.invisiblecity.event.bus.EventSource;
import eu.quarivik.invisiblecity.event.bus.EventType;
import eu.quarivik.invisiblecity.model.request.PageInfo;
import eu.quarivik.invisiblecity.components.RequestManager;
import eu.quarivik.invisiblecity.helpers.DateUtils;
import eu.quarivik.invisiblecity.helpers.RealmUtils;
import eu.quarivik.invisiblecity.helpers.StringUtils;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmQuery;
import io.realm.exceptions.RealmException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class City extends RealmObject {

    /**
     * Server id of the city; fromJson and the sync look stored cities up by it through the "id"
     * field name.
     */
    private int id;
    private String name;
    /**
     * Lowercased copy of name passed through StringUtils.normalize, filled by fromJson.
     */
    private String searchName;
    private String country;
    private String zip;
    private double latitude;
    private double longitude;
    private String state;
    /**
     * Kept as text; the constructor starts it at "0".
     */
    private String sortOrder;
    private Date createdAt;
    private Date updatedAt;
    /**
     * Null while the city is live; the sync deletes the stored city once a record arrives with a
     * deleted_at.
     */
    private Date deletedAt;
    /**
     * Starts true; fromJson sets it from the server's integer.
     */
    private boolean active;


    /**
     * Base for both the sync URL and the nearby URL; each appends its query after the trailing
     * "?".
     */
    public static String getCitiesUrl() {
        return Main_Application.getServerUrl() + "/cities?";
    }

    public static String getCitiesQueryUrl() {
        // The sync time is appended right after ">=", so with a stored "0" the URL ends in
        // "limit=100&updated_at>=0".
        return City.getCitiesUrl() + "limit=100&updated_at>=";
    }

    /**
     * Reads the time that resetSelectedCity stored on the first SystemUser record. It returns "0"
     * when no SystemUser exists or Realm throws, and loadCities takes "0" to mean no sync has
     * finished yet.
     */
    private static String getLastSyncTimestamp() {
        String result = "0";
        Realm realm = null;
        try {
            realm = Realm.getDefaultInstance();
            SystemUser systemUser = realm.where(SystemUser.class).findFirst();
            if (systemUser != null) {
                result = systemUser.getCitiesRequestTime();
            }
        } catch (RealmException e) {
            e.printStackTrace();
        } finally {
            // The Realm instance is closed on every path, including after a RealmException.
            RealmUtils.closeRealm(realm);
        }
        return result;
    }

    /**
     * Runs after the last page of a sync. Only while the stored sync time is still "0", that is
     * after a first full sync, it checks that the selected city id names a stored city; if not, it
     * clears the selection on SystemUser and Main_Application. It then writes the current time
     * from DateUtils.formatLondonNow as the new sync time, so later loads ask only for changes
     * since then.
     */
    private static void resetSelectedCity() {
        Realm realm = Realm.getDefaultInstance();
        // The Realm opened above stays open until the transaction's success or error callback
        // closes it.
        realm.executeTransactionAsync(localRealm -> {
            SystemUser systemUser = localRealm.where(SystemUser.class).findFirst();
            if(systemUser == null){
                // With no SystemUser record yet, a new one is built here and saved by
                // copyToRealmOrUpdate at the end of the transaction.
                systemUser = new SystemUser();
            }
            if(systemUser.getCitiesRequestTime().equals("0")) {
                int cityId = SystemUser.getCityIdOrCreate(Utils.getApp());
                if (cityId != 0) {
                    RealmQuery<City> cityRealmQuery = localRealm.where(City.class);
                    cityRealmQuery.equalTo("id", cityId);
                    City city = cityRealmQuery.findFirst();
                    if (city == null) {
                        systemUser.setTermsAcceptedValue(true);
                        systemUser.setSelectedCityValue("");
                        Main_Application.cityName = "";
                        systemUser.setCityIdValue(0);
                        Main_Application.cityId = 0;
                    }
                }
            }
            systemUser.setCitiesRequestTimeFromJson(DateUtils.formatLondonNow());
            localRealm.copyToRealmOrUpdate(systemUser);
        }, () -> { RealmUtils.closeRealm(realm); }, (e) -> { RealmUtils.closeRealm(realm);});
    }


    public double getLatitude() {
        return realmGetLatitude();
    }

    public double getLongitude() {
        return realmGetLongitude();
    }

    public String getName() {
        return realmGetName();
    }

    public String getSortOrder() {
        return realmGetSortOrder();
    }

    public boolean isActive() {
        return realmGetActive();
    }


    /**
     * New cities start with no dates, sort order "0" and active, so a record synced without those
     * keys counts as live.
     */
    public City() {
        setCreatedAt(null);
        setUpdatedAt(null);
        setDeletedAt(null);
        setSortOrder("0");
        setActive(true);
    }

    /**
     * The apply methods only forward to the plain setters; fromJson uses them to fill a City.
     */
    public void applyCityId(final int cityId) {
        setCityId(cityId);
    }

    public void applyLatitude(final double latitude) {
        setLatitude(latitude);
    }

    public void applyLongitude(final double longitude) {
        setLongitude(longitude);
    }

    public void applyDeletedAt(final Date deletedAt) {
        setDeletedAt(deletedAt);
    }

    public void applyUpdatedAt(final Date updatedAt) {
        setUpdatedAt(updatedAt);
    }

    public void applyCountry(final String country) {
        setCountry(country);
    }

    public void applyName(final String name) {
        setName(name);
    }

    public void applySearchName(final String searchName) {
        setSearchName(searchName);
    }

    public void applyState(final String state) {
        setState(state);
    }

    public void applySortOrder(final String sortOrder) {
        setSortOrder(sortOrder);
    }

    public void applyZip(final String zip) {
        setZip(zip);
    }

    public Date getDeletedAt() {
        return realmGetDeletedAt();
    }

    public int getCityId() {
        return realmGetId();
    }

    /**
     * Merges one server record into a City. When the JSON has an id, the City already stored under
     * that id in the given realm is reused; otherwise a new unmanaged City gets that id. A reused
     * City changes in place, so the realm must be in a write transaction, as it is in fetchCities.
     * Only keys that are present and non-null overwrite fields, so a partial record keeps the
     * stored values; deleted_at is the exception and is reset to null when absent. On a
     * JSONException the City filled so far is returned.
     */
    public static City fromJson(Realm realm, JSONObject jsonObject) {
        City city = null;
        try {
            if (jsonObject.has("id") && !jsonObject.isNull("id")) {
                RealmQuery<City> cityRealmQuery = realm.where(City.class);
                cityRealmQuery.equalTo("id", jsonObject.getInt("id"));
                city = cityRealmQuery.findFirst();
                if (city == null) {
                    city = new City();
                    city.applyCityId(jsonObject.getInt("id"));
                }
            }
            if (jsonObject.has("name") && !jsonObject.isNull("name")) {
                city.applyName(jsonObject.getString("name"));
                // For a name such as "Zürich" the search name is "zürich" passed through
                // StringUtils.normalize.
                city.applySearchName(StringUtils.normalize(jsonObject.getString("name").toLowerCase()));
            }
            if (jsonObject.has("country") && !jsonObject.isNull("country")) {
                city.applyCountry(jsonObject.getString("country"));
            }
            if (jsonObject.has("latitude") && !jsonObject.isNull("latitude")) {
                // getString also yields the text of a numeric JSON value, so latitude and
                // longitude may arrive as numbers or as strings.
                city.applyLatitude(Double.parseDouble(jsonObject.getString("latitude")));
            }
            if (jsonObject.has("longitude") && !jsonObject.isNull("longitude")) {
                city.applyLongitude(Double.parseDouble(jsonObject.getString("longitude")));
            }
            if (jsonObject.has("state") && !jsonObject.isNull("state")) {
                city.applyState(jsonObject.getString("state"));
            }
            if (jsonObject.has("zip") && !jsonObject.isNull("zip")) {
                city.applyZip(jsonObject.getString("zip"));
            }

            // The pattern has no zone, so times are read in the device's default time zone.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // One ParseException skips the remaining date fields of this record, but active is
            // still read after the catch.
            try {
                if (jsonObject.has("created_at") && !jsonObject.isNull("created_at")) {
                    city.applyCreatedAt(df.parse(jsonObject.getString("created_at")));
                }
                if (jsonObject.has("updated_at") && !jsonObject.isNull("updated_at")) {
                    city.applyUpdatedAt(df.parse(jsonObject.getString("updated_at")));
                }
                if (jsonObject.has("deleted_at") && !jsonObject.isNull("deleted_at")) {
                    city.applyDeletedAt(df.parse(jsonObject.getString("deleted_at")));
                } else {
                    // A stored City whose new record carries no deleted_at counts as not deleted
                    // again.
                    city.applyDeletedAt(null);
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
            if (jsonObject.has("active") && !jsonObject.isNull("active")) {
                // Only the integer 1 means active; 0 or any other number makes the city inactive.
                city.applyActive((1 == jsonObject.getInt("active")));
            }

        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        return city;
    }

    public void applyActive(final boolean active) {
        setActive(active);
    }

    public void applyCreatedAt(final Date createdAt) {
        setCreatedAt(createdAt);
    }

    /**
     * Requests one page of cities and, from the transaction's success callback, the next page, so
     * a sync runs as a chain of requests on the shared queue. A null or empty nextPageUrl falls
     * back to the query URL plus the last sync time, without the extra filters that loadCities
     * adds. On a network error, a City ERROR event carrying senderName is posted to the EventBus.
     */
    private static void fetchCities(final Context context, final String nextPageUrl, final String senderName) {

        String url = ((nextPageUrl == null) || (nextPageUrl != null && nextPageUrl.equals(""))
                ? City.getCitiesQueryUrl() + City.getLastSyncTimestamp() : nextPageUrl);

        // Uri.encode leaves %, &, /, comma, dot, colon, ?, = and + as they are, so the URL
        // structure and any existing escapes stay intact. Other characters are percent-encoded;
        // for example, the brackets in "deleted_at=[null]" become %5B and %5D.
        final String urlEncoded = Uri.encode(url,"%&/,.:?=+");

        Request<JSONObject> request = new JsonObjectRequest(Request.Method.GET, urlEncoded, null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(final JSONObject response) {
                final boolean[] firstCity = {false};
                android.util.Log.d("TEST", "response: " + response.toString());
                // This Realm is opened on the response thread and closed by the transaction's
                // success or error callback.
                Realm realm = Realm.getDefaultInstance();
                // A one-element array, so the async transaction can hand the parsed page info to
                // the success callback, which runs after the commit.
                final PageInfo[] pageInfo = {null};
                realm.executeTransactionAsync(localRealm -> {
                    try {
                        if (response.has("data") && !response.isNull("data")) {
                            JSONObject data = response.getJSONObject("data");
                            pageInfo[0] = PageInfo.parse(data);
                            // The city list sits in data.data; the outer data object is also what
                            // PageInfo.parse reads.
                            JSONArray cityArr = data.getJSONArray("data");
                            for (int i = 0; i < cityArr.length(); i++) {
                                firstCity[0] = true;
                                City city = City.fromJson(localRealm, cityArr.getJSONObject(i));
                                if (city != null) {
                                    // A live, active city is inserted or updated. A deleted or
                                    // inactive city is removed locally if it is stored; if it was
                                    // the user's selected city, the selection on SystemUser and
                                    // Main_Application is cleared first.
                                    if (city.getDeletedAt() == null && city.isActive()) {
                                        localRealm.copyToRealmOrUpdate(city);
                                    } else {

                                        RealmQuery<City> realmQuery = localRealm.where(City.class);
                                        realmQuery.equalTo("id",city.getCityId());
                                        City existingCity = realmQuery.findFirst();
                                        if(existingCity != null){
                                            SystemUser systemUser = localRealm.where(SystemUser.class).findFirst();
                                            if ((systemUser != null) && (systemUser.getCityId() == existingCity.getCityId())) {
                                                systemUser.setTermsAcceptedValue(true);
                                                systemUser.setSelectedCityValue("");
                                                systemUser.setCityIdValue(0);
                                                Main_Application.cityName = "";
                                                Main_Application.cityId = 0;

                                                localRealm.copyToRealmOrUpdate(systemUser);
                                            }
                                            existingCity.deleteFromRealm();
                                        }
                                    }

                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A JSON error cancels the transaction, so this page's cities are not
                        // written.
                        localRealm.cancelTransaction();
                    }
                }, () -> {
                    RealmUtils.closeRealm(realm);
                    // With no page info nothing more happens; a next page URL continues the chain,
                    // and a null one ends the sync by storing the sync time.
                    if (pageInfo[0] != null) {
                        if (pageInfo[0].getNext_page_url() != null) {
                            City.fetchCities(context, pageInfo[0].getNext_page_url(), senderName);
                        } else {
                            City.resetSelectedCity();
                        }
                    }
                }, (e) -> { RealmUtils.closeRealm(realm);});
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(error);
                EventBus.post(new BusEvent(EventSource.City, EventType.ERROR, null, senderName));
            }
        });
        // Caching is off, so each page is fetched from the server.
        request.setShouldCache(false);
        // Times out after 12000 ms with no retries and no backoff, so a slow page goes straight to
        // the error listener.
        request.setRetryPolicy(new DefaultRetryPolicy(12000, 0, 0.0F));
        RequestManager.getInstance(context).addToQueue(request);
    }

    /**
     * For latitude 52.5 and longitude 13.4 this gives the server URL plus
     * "/cities?lat=52.5&long=13.4&active=1"; doubles are written in Java's default form.
     */
    public static String getNearbyCitiesUrl(final double latitude, final double longitude) {
        return City.getCitiesUrl() + "lat=" + latitude + "&long=" + longitude + "&active=1";
    }

    /**
     * Starts a sync for senderName. While the stored time is "0", the first request also asks only
     * for cities with a null deleted_at and active=1, so no removed cities are downloaded when
     * none are stored. Later syncs ask for every city updated since the stored time, so deletions
     * and deactivations arrive as well. Only the first page carries these extra filters; later
     * pages use the server's next page URL.
     */
    public static void loadCities(final Context context, final String senderName) {

        if (City.getLastSyncTimestamp().equals("0")) {
                City.fetchCities(context, City.getCitiesQueryUrl() + City.getLastSyncTimestamp() + "&deleted_at=[null]&active=1", senderName);
        } else {
            City.fetchCities(context, City.getCitiesQueryUrl() + City.getLastSyncTimestamp(), senderName);
        }
    }

    /**
     * Raw accessors and setters over the persisted fields; the public get and apply methods above
     * forward to them.
     */
    public int realmGetId() {
        return id;
    }

    public double realmGetLatitude() {
        return latitude;
    }

    public void setCityId(int cityId) {
        this.id = cityId;
    }

    public double realmGetLongitude() {
        return longitude;
    }

    public String realmGetName() {
        return name;
    }

    public Date realmGetCreatedAt() {
        return createdAt;
    }

    public Date realmGetDeletedAt() {
        return deletedAt;
    }

    public String realmGetCountry() {
        return country;
    }

    public String realmGetZip() {
        return zip;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public String realmGetState() {
        return state;
    }

    public Date realmGetUpdatedAt() {
        return updatedAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setDeletedAt(Date deletedAt) {
        this.deletedAt = deletedAt;
    }

    public String realmGetSearchName() {
        return searchName;
    }

    public void setSearchName(String searchName) {
        this.searchName = searchName;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    public boolean realmGetActive() {
        return active;
    }

    public String realmGetSortOrder() {
        return sortOrder;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public void setSortOrder(String sortOrder) {
        this.sortOrder = sortOrder;
    }
}

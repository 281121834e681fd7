/*
 * Maps venue records from the server's JSON into a Realm-persisted Venue and keeps the local Realm
 * in step with the server. Network methods queue Volley GET requests through RequestManager. Each
 * response handler opens the default Realm and parses items with fromJson inside
 * executeTransactionAsync, deleting rows whose deleted_at is set and upserting the rest, then
 * closes the Realm in the success or error callback. Callers learn the outcome through EventBus
 * events addressed by an eventReceiver string. Venue sync is incremental: fetchVenuesByCity reads
 * a stored timestamp, fetchVenuePage follows next-page links, and markUpdated stores a new
 * timestamp after the last page.
 */
package eu.quarivik.invisiblecity.data;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import eu.quarivik.invisiblecity.Main_Application;
import eu.quarivik.invisiblecity.components.RequestManager;
import eu.quarivik.invisiblecity.event.bus.BusEvent;
import eu.quarivik.invisiblecity.event.bus.EventBus;
import eu.quarivik.invisiblecity.event.bus.EventSource;
import eu.quarivik.invisiblecity.event.bus.EventType;
import eu.quarivik.invisiblecity.helpers.DateUtils;
import eu.quarivik.invisiblecity.helpers.RealmUtils;
import eu.quarivik.invisiblecity.helpers.StringUtils;
import eu.quarivik.invisiblecity.model.request.PageInfo;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.exceptions.RealmException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Venue Data Access Object
 */
@SuppressWarnings("unused")
public class Venue extends RealmObject {

    /**
     * Realm primary key, stored under the field name "id"; every equalTo("id", ...) query and each
     * copyToRealmOrUpdate call match rows by it, so two payloads with the same id update one row
     * instead of adding a second.
     */
    @PrimaryKey
    private int id;
    /**
     * Filled from the JSON "utc" value parsed as an integer string; a value that does not parse
     * becomes 0.
     */
    private int utc;
    private String city;
    private String country;

    private String coverUrl;
    private String description;
    private String link;
    private String name;
    private String email;
    private String phone;
    private String profilePic;
    private String street;
    private String zip;
    private String website;
    /**
     * Lowercased venue name passed through StringUtils.normalize in fromJson, kept beside name so
     * lookups can match on a normalized form.
     */
    private String searchName;
    private long timestamp;
    /**
     * Set by fromJson from "has_errors": "0" or an empty string gives false, any other non-null
     * value gives true.
     */
    private boolean hasErrors;
    private int cityId;
    //todo check is this field is in use
    private boolean favorite;
    /**
     * Copied from "event_count" and paired with hasEvents, which fromJson derives from the same
     * number.
     */
    private int eventCount;

    /**
     * The three dates are parsed in fromJson with the pattern yyyy-MM-dd HH:mm:ss in the device's
     * default time zone; a non-null deletedAt makes the sync methods delete the stored row instead
     * of saving it.
     */
    private Date updatedAt;
    private Date createdAt;
    private Date deletedAt;

    /**
     * Coordinates arrive as strings or numbers and are read through getString before
     * Double.parseDouble; a value that does not parse leaves the previous coordinate untouched.
     */
    private double latitude;
    private double longitude;
    /**
     * fromJson turns "quarivik" into a flag: the string "0" or a JSON null gives false, anything
     * else gives true.
     */
    private boolean quarivik;

    /**
     * Derived, not sent: true only when event_count is above zero.
     */
    private boolean hasEvents;

    /**
     * Realm needs this public no-argument constructor; it also sets the defaults that a venue new
     * to the database carries before fromJson fills it, so a freshly parsed venue starts as not
     * favourite, not deleted and with no events.
     */
    public Venue() {
        setDeletedAt(null);
        setFavorite(false);
        setEventCount(0);
        setHasEvents(false);
    }

    public Date getDeletedAt() {
        return deletedAt;
    }

    public String getDescription() {
        return description;
    }

    public String getEmail() {
        return email;
    }

    /**
     * Exposes the primary key field "id" under a different accessor name; queries still have to
     * use the string "id".
     */
    public int getVenueId() {
        return id;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public String getProfilePic() {
        return profilePic;
    }

    public String getStreet() {
        return street;
    }

    public String getWebsite() {
        return website;
    }

    /**
     * Only fetchFollowedVenues, markFavorite and unfavorite change this flag, and fromJson never
     * touches it, so a stored venue keeps its favourite state across syncs.
     */
    public boolean isFavorite() {
        return favorite;
    }

    public boolean getHasEvents() {
        return hasEvents;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setQuarivik(boolean quarivik) {
        this.quarivik = quarivik;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    public void setVenueId(int venueId) {
        this.id = venueId;
    }

    public void setUtc(int utc) {
        this.utc = utc;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setProfilePic(String profilePic) {
        this.profilePic = profilePic;
    }

    public void setSearchName(String searchName) {
        this.searchName = searchName;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    @Override
    public String toString() {
        // Builds a one-line debug description; null fields appear as the text "null".
        return  "Venue: " + getName() + " - " + getVenueId() + " - " + getCity() + " - " + getCoverUrl() + " - " + getLatitude() + " - " + getLongitude();
    }

    public String getCity() {
        return city;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    /**
     * Compares the JSON key to the enum constant's exact Java name, case-sensitive; for example
     * "cityId" matches VenueField.cityId but "city_id" does not. A null jsonName throws
     * NullPointerException.
     */
    public static boolean matchesField(String jsonName, VenueField field) {
        return jsonName.equals(field.name());
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public void setDeletedAt(Date deletedAt) {
        this.deletedAt = deletedAt;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public void setHasEvents(boolean hasEvents) {
        this.hasEvents = hasEvents;
    }

    public void setHasErrors(boolean hasErrors) {
        this.hasErrors = hasErrors;
    }

    /**
     * Given a JSON-object, extract data with into a Venue and return it.
     *
     * @param json JSON-object
     * @return Venue (maybe)
     */
    public static Venue fromJson(Realm realm, JSONObject json) {
        // Stays null when the JSON has no usable id, so callers must null-check the result.
        Venue venue = null;
        try {
            if (json.has("id") && !json.isNull("id")) {
                // Reuses the stored row when one exists so that fields absent from this payload
                // (favorite, or any key not sent) keep their stored values; only an unknown id
                // creates a new unmanaged Venue. Writing to a found row needs an open write
                // transaction, which every caller in this class provides.
                venue = realm.where(Venue.class).equalTo("id", json.getInt("id")).findFirst();
                if (venue == null) {
                    venue = new Venue();
                    venue.setVenueId(json.getInt("id"));
                }

                if (json.has("name") && !json.isNull("name")) {
                    // An empty name is still stored; it is only logged to Crashlytics as a
                    // breadcrumb with the venue id.
                    if(json.get("name").equals("")) {
                        FirebaseCrashlytics.getInstance().log("[VENUE_WARNING]push: venue id: " + json.getInt("id") + " does not have a name");
                    }
                    venue.setName(json.getString("name"));
                    venue.setSearchName(StringUtils.normalize(json.getString("name").toLowerCase()));
                }


                if (json.has("email") && !json.isNull("email")) {
                    venue.setEmail(json.getString("email"));
                }
                // For most optional text fields a missing key leaves the old value, while an
                // explicit JSON null clears it to an empty string; name, email, city and country
                // are the exception, where null also leaves the old value.
                if (json.has("description")) {
                    if (!json.isNull("description")) {
                        venue.setDescription(json.getString("description"));
                    } else {
                        venue.setDescription("");
                    }
                }
                if (json.has("phone")) {
                    if (!json.isNull("phone")) {
                        venue.setPhone(json.getString("phone"));
                    } else {
                        venue.setPhone("");
                    }
                }
                if (json.has("website")) {
                    if (!json.isNull("website")) {
                        venue.setWebsite(json.getString("website"));
                    } else {
                        venue.setWebsite("");
                    }
                }
                if (json.has("link")) {
                    if (!json.isNull("link")) {
                        venue.setLink(json.getString("link"));
                    } else {
                        venue.setLink("");
                    }
                }

                if (json.has("latitude") && !json.isNull("latitude")) {
                    try {
                        venue.setLatitude(Double.parseDouble(json.getString("latitude")));
                    } catch (NumberFormatException e) {
                        // The log line repeats id, name and the raw value so the bad coordinate
                        // can be traced; the exception is recorded but parsing goes on with the
                        // next field.
                        FirebaseCrashlytics.getInstance().log("venue id: " + json.getInt("id") + " - venue name: " + venue.getName() + " - lat: " + json.getString("latitude"));
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
                if (json.has("longitude") && !json.isNull("longitude")) {
                    try {
                        venue.setLongitude(Double.parseDouble(json.getString("longitude")));
                    } catch (NumberFormatException e) {
                        FirebaseCrashlytics.getInstance().log("venue id: " + json.getInt("id") + " - venue name: " + venue.getName() + " - long: " + json.getString("longitude"));
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
                if (json.has("street")) {
                    if (!json.isNull("street")) {
                        venue.setStreet(json.getString("street"));
                    } else {
                        venue.setStreet("");
                    }
                }
                if (json.has("zip")) {
                    if (!json.isNull("zip")) {
                        venue.setZip(json.getString("zip"));
                    } else {
                        venue.setZip("");
                    }
                }

                // A new formatter per call keeps each parse independent, since SimpleDateFormat
                // instances are not thread-safe and fromJson runs on Realm background threads.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                // All three dates share one try: if created_at fails to parse, updated_at and
                // deleted_at are skipped for this payload and keep their previous values.
                try {
                    if(json.has("created_at") && !json.isNull("created_at")) {
                        venue.setCreatedAt(format.parse(json.getString("created_at")));
                    }
                    if(json.has("updated_at") && !json.isNull("updated_at")) {
                        venue.setUpdatedAt(format.parse(json.getString("updated_at")));
                    }
                    // A missing or null deleted_at resets deletedAt to null, so a venue the server
                    // restores becomes visible again and is saved rather than deleted.
                    if(json.has("deleted_at") && !json.isNull("deleted_at")) {
                        venue.setDeletedAt(format.parse(json.getString("deleted_at")));
                    } else {
                        venue.setDeletedAt(null);
                    }
                } catch (ParseException pE) {
                    pE.printStackTrace();
                }

                if (json.has("quarivik")) {
                    if (!json.isNull("quarivik")) {
                        // Compared as text, so both the string "0" and the number 0 (read back
                        // through getString) mean false.
                        if(json.getString("quarivik").equals("0")) {
                            venue.setQuarivik(false);
                        } else {
                            venue.setQuarivik(true);
                        }
                    } else {
                        venue.setQuarivik(false);
                    }
                }
                if (json.has("city") && !json.isNull("city")) {
                    venue.setCity(json.getString("city"));
                }
                if (json.has("city_id") && !json.isNull("city_id")) {
                    venue.setCityId(json.getInt("city_id"));
                }
                if (json.has("country") && !json.isNull("country")) {
                    venue.setCountry(json.getString("country"));
                }
                if (json.has("cover_url")) {
                    if (!json.isNull("cover_url")) {
                        venue.setCoverUrl(json.getString("cover_url"));
                    } else {
                        venue.setCoverUrl("");
                    }
                }
                if (json.has("profile_pic")) {
                    if (!json.isNull("profile_pic")) {
                        venue.setProfilePic(json.getString("profile_pic"));
                    } else {
                        venue.setProfilePic("");
                    }
                }
                // Read as a string and parsed so that both "2" and 2 are accepted; for example
                // "abc" ends up as 0.
                if(json.has("utc") && !json.isNull("utc")) {
                    try {
                        venue.setUtc(Integer.parseInt(json.getString("utc")));
                    } catch (NumberFormatException nfE) {
                        venue.setUtc(0);
                    }
                }
                if(json.has("has_errors") && !json.isNull("has_errors")) {
                    if(json.getString("has_errors").equals("0") || json.getString("has_errors").equals("")) {
                        venue.setHasErrors(false);
                    } else {
                        venue.setHasErrors(true);
                    }
                }

                // A numeric count sets both fields, e.g. 3 gives eventCount 3 and hasEvents true,
                // 0 gives hasEvents false; a JSON null only clears hasEvents and leaves the old
                // count.
                if(json.has("event_count")) {
                    if(!json.isNull("event_count")) {
                        venue.setEventCount(json.getInt("event_count"));
                        if(json.getInt("event_count") > 0) {
                            venue.setHasEvents(true);
                        } else {
                            venue.setHasEvents(false);
                        }
                    } else {
                        venue.setHasEvents(false);
                    }
                }

            }
        } catch (JSONException json_ex) {
            // A JSON error midway is only printed; the venue, with whatever fields were already
            // set, is still returned and will be saved by the caller.
            json_ex.printStackTrace();
        }
        return venue;
    }

    public void setCityId(int cityId) {
        this.cityId = cityId;
    }

    public void setEventCount(int eventCount) {
        this.eventCount = eventCount;
    }

    public static String getVenuesUrl() {
        // Base URL of the venue endpoint that all venue queries in this class append parameters
        // to.
        return Main_Application.getServerUrl() + "/venues";
    }

    /**
     * Loads a single venue by id and upserts or deletes it locally, then tells eventReceiver to
     * refresh.
     */
    public static void fetchVenue(Context context, int venueId, String eventReceiver) {
        Request<JSONObject> request = new com.android.volley.toolbox.JsonObjectRequest(Request.Method.GET,
                getVenuesUrl() + "?id=" + venueId,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // A Realm instance is opened on the thread running onResponse and must be
                        // closed in both the success and the error callbacks of the async
                        // transaction; the worker thread gets its own instance as realm1.
                        Realm realm = Realm.getDefaultInstance();
                        realm.executeTransactionAsync(realm1 -> {
                            try {
                                if (response.has("data") && !response.isNull("data")) {

                                    JSONObject responseData = response.getJSONObject("data");
                                    // The payload is paged: the outer "data" object wraps an inner
                                    // "data" array of venue objects, even for a single id.
                                    JSONArray jArray = responseData.getJSONArray("data");
                                    for (int i = 0; i < jArray.length(); ++i) {

                                        Venue venue = Venue.fromJson(realm1, jArray.getJSONObject(i));
                                        if (venue != null) {
                                            // A venue flagged deleted on the server is removed
                                            // from the database by id rather than stored; if it
                                            // was never stored there is nothing to remove.
                                            if (venue.getDeletedAt() != null) {
                                                Venue v = realm1.where(Venue.class)
                                                        .equalTo("id", venue.getVenueId())
                                                        .findFirst();
                                                if (v != null) {
                                                    v.deleteFromRealm();
                                                }
                                            } else {
                                                realm1.copyToRealmOrUpdate(venue);
                                            }
                                        }
                                    }

                                }
                            } catch (JSONException json_ex) {
                                json_ex.printStackTrace();
                                // Rolls back every write made for this response when the JSON
                                // structure is unexpected.
                                realm1.cancelTransaction();
                            }
                        },
                        () -> {
                                    RealmUtils.closeRealm(realm);
                                },
                                error -> {
                                    error.printStackTrace();
                                    FirebaseCrashlytics.getInstance().recordException(error);
                                    RealmUtils.closeRealm(realm);
                        });
                        // The REFRESH event is posted on a fixed 1000 ms timer that is not tied to
                        // the transaction's completion, so listeners are notified after that delay
                        // whether or not the write has finished.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Actions to do after 1 seconds
                                EventBus.post(new BusEvent(EventSource.Venue, EventType.REFRESH, null, eventReceiver, null));
                            }
                        }, 1000);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (error != null && error.networkResponse != null) {
                            Log.i("test", "error in request: " + error.networkResponse.statusCode);
                        }
                        // Only an error whose class is exactly TimeoutError is reported as
                        // TIMEOUT_ERROR; a null error or any other failure, including subclasses
                        // of TimeoutError, is posted as a plain ERROR.
                        if (error != null && error.getClass().equals(TimeoutError.class)) {
                            EventBus.post(new BusEvent(EventSource.Venue, EventType.TIMEOUT_ERROR, null, eventReceiver, null));
                        } else {
                            EventBus.post(new BusEvent(EventSource.Venue, EventType.ERROR, null, eventReceiver, null));
                        }
                    }
                });
        // Volley's response cache is disabled so each fetch reflects the server's current data.
        request.setShouldCache(false);
        RequestManager.getInstance(context).addToQueue(request);

    }

    /**
     * Fetches one page of venues and chains itself on each next_page_url until the last page, then
     * records the sync time through markUpdated. The one-element array lets the lambdas replace
     * the PageInfo even though a captured local must stay effectively final.
     */
    private static void fetchVenuePage(Context context, String url, String eventReceiver, int dataSourceIndex, boolean ignoreDublicates) {
        PageInfo[] currentPageInfo = new PageInfo[] { new PageInfo() };
        currentPageInfo[0].setCurrent_page_url(url);

        Request<JSONObject> venueRequest = new com.android.volley.toolbox.JsonObjectRequest(Request.Method.GET,
                currentPageInfo[0].getCurrent_page_url(),
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Realm realm = Realm.getDefaultInstance();
                        realm.executeTransactionAsync(realm1 -> {
                            try {
                                if (response.has("data") && !response.isNull("data")) {
                                    JSONObject responseData = response.getJSONObject("data");
                                    // PageInfo is taken from the outer "data" object of this
                                    // response; the request URL is put back on it because
                                    // PageInfo.parse builds a new object.
                                    currentPageInfo[0] = PageInfo.parse(responseData);
                                    currentPageInfo[0].setCurrent_page_url(url);
                                    JSONArray jArray = responseData.getJSONArray("data");
                                    for (int i = 0; i < jArray.length(); ++i) {
                                        Venue v = Venue.fromJson(realm1, jArray.getJSONObject(i));
                                        if (v != null) {
                                            if (v.getDeletedAt() != null) {
                                                Venue venue = realm1.where(Venue.class)
                                                        .equalTo("id", v.getVenueId())
                                                        .findFirst();
                                                if (venue != null) {
                                                    venue.deleteFromRealm();
                                                }
                                            } else {
                                                realm1.copyToRealmOrUpdate(v);
                                            }
                                        }
                                    }
                                }
                            } catch (JSONException json_ex) {
                                json_ex.printStackTrace();
                                realm1.cancelTransaction();
                            }
                        },
                        () -> {
                                    RealmUtils.closeRealm(realm);
                                    // Runs after the page's writes are committed, so the next page
                                    // starts only once this one is stored; a failed transaction
                                    // goes to the error callback instead and stops the chain
                                    // without marking the data source updated.
                                    if (currentPageInfo[0] != null) {
                                        if (currentPageInfo[0].getNext_page_url() != null) {
                                            // Later pages pass false so they go through enqueue
                                            // rather than the tag check used for the first
                                            // request.
                                            Venue.fetchVenuePage(context, currentPageInfo[0].getNext_page_url(), eventReceiver, dataSourceIndex, false);
                                        } else {
                                            Venue.markUpdated(dataSourceIndex);
                                        }
                                    }
                                },
                                error -> {
                                    error.printStackTrace();
                                    FirebaseCrashlytics.getInstance().recordException(error);
                                    RealmUtils.closeRealm(realm);
                        });
                        // Read right after the async transaction is queued, so the event carries
                        // whichever PageInfo the array holds at that moment, which can still be
                        // the initial one that only has the request URL.
                        PageInfo pageInfo = currentPageInfo[0];
                        new Handler().postDelayed(() -> {
                                    // Actions to do after 1 seconds
                                    EventBus.post(new BusEvent(EventSource.Venue, EventType.REFRESH, null, eventReceiver, pageInfo));
                                },
                                1000);
                    }
                },
                error -> {
                            if (error != null) {
                                com.android.volley.NetworkResponse networkResponse = error.networkResponse;
                            }
                            // Same timeout test as fetchVenue, but the event also carries the
                            // current PageInfo so the receiver knows which page failed.
                            if (error != null && error.getClass().equals(TimeoutError.class)) {
                                EventBus.post(new BusEvent(EventSource.Venue, EventType.TIMEOUT_ERROR, null, eventReceiver, currentPageInfo[0]));
                            } else {
                                EventBus.post(new BusEvent(EventSource.Venue, EventType.ERROR, null, eventReceiver, currentPageInfo[0]));
                            }
                        });
        venueRequest.setShouldCache(false);
        // The first page of a sync is tagged with eventReceiver and added through
        // addToQueueIfNotTagged; continuation pages always go through enqueue with the same tag.
        if(ignoreDublicates) {
            RequestManager.getInstance(context).addToQueueIfNotTagged(venueRequest, eventReceiver);
        } else {
            RequestManager.getInstance(context).enqueue(venueRequest, eventReceiver);
        }
    }

    /**
     * Public entry for loading a further page of a venue's events when the caller already has the
     * page URL, such as a next-page link from PageInfo.
     */
    public static void fetchVenueEventsPage(Context context, String url, String eventReceiver, int index) {
        fetchEventPage(context, url, eventReceiver, index);
    }

    /**
     * Constant names match the Java field names of Venue, not the snake_case JSON keys read in
     * fromJson; matchesField compares against these names exactly. facebook_id has no matching
     * field in this class.
     */
    public enum VenueField {
        name,
        searchName,
        email,
        description,
        phone,
        facebook_id,
        website,
        link,
        coverUrl,
        profilePic,
        latitude,
        longitude,
        street,
        zip,
        quarivik,
        createdAt,
        updatedAt,
        deletedAt,
        country,
        city,
        utc,
        hasErrors,
        favorite,
        cityId,
        eventCount,
        hasEvents
    }

    /**
     * Downloads the venues the current user follows and stores them marked as favourites. The user
     * query parameter comes from SystemUser.getServerIdOrCreate, evaluated once when the URL is
     * built.
     */
    public static void fetchFollowedVenues(Context context) {
        Request<JSONArray> followedRequest = new com.android.volley.toolbox.JsonArrayRequest(Request.Method.GET,
                                Main_Application.getServerUrl()
                                        + "/follow?user="
                                        + SystemUser.getServerIdOrCreate(context.getApplicationContext()),
                                null,
                                        new Response.Listener<JSONArray>() {
                                            @Override
                                            public void onResponse(JSONArray response) {
                                                Realm realm = Realm.getDefaultInstance();
                                                realm.executeTransactionAsync(realm1 -> {
                                                            // This endpoint returns a bare JSON array rather
                                                            // than the paged data wrapper; a JSONException on
                                                            // one item only skips that item.
                                                            for (int i = 0; i < response.length(); ++i) {
                                                                try {
                                                                    Venue v = Venue.fromJson(realm1, response.getJSONObject(i));
                                                                    if (v != null) {
                                                                        if (v.getDeletedAt() != null) {
                                                                            Venue venue = realm1.where(Venue.class)
                                                                                    .equalTo("id", v.getVenueId())
                                                                                    .findFirst();
                                                                            if (venue != null) {
                                                                                venue.deleteFromRealm();
                                                                            }
                                                                        } else {
                                                                            // Set before the upsert so a followed venue new to
                                                                            // the database is inserted already marked as a
                                                                            // favourite.
                                                                            v.setFavorite(true);
                                                                            realm1.copyToRealmOrUpdate(v);
                                                                        }
                                                                    }
                                                                } catch (JSONException e) {
                                                                    e.printStackTrace();
                                                                }
                                                            }

                                                            // set system user to be registered once they get following venues
                                                            if (SystemUser.getServerIdOrCreate(context) >= 0) {
                                                                SystemUser user = realm1.where(SystemUser.class)
                                                                        .equalTo("id", 0)
                                                                        .findFirst();
                                                                if (user != null) {
                                                                    user.setRegisteredValue(true);
                                                                } else {
                                                                    SystemUser
                                                                            .getServerIdOrCreate(
                                                                                    context);
                                                                }

                                                            } else {
                                                                SystemUser
                                                                        .getServerIdOrCreate(
                                                                                context);
                                                            }

                                                        },
                                                        () -> {
                                                            RealmUtils.closeRealm(realm);
                                                        },
                                                        error -> {
                                                            // Failures of the write and of the request are not
                                                            // reported to any listener; the Realm is still
                                                            // closed here.
                                                            RealmUtils.closeRealm(realm);
                                                        });
                                            }
                                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {

                            }
                        });
        followedRequest.setShouldCache(false);
        // Queued under the fixed tag "REQUESTFOLLOWED" rather than a caller-supplied receiver.
        RequestManager.getInstance(context).enqueue(followedRequest, "REQUESTFOLLOWED");
    }

    public static void markFavorite(Venue venue) {
        // The id is copied to a plain int first because a Realm-managed object cannot be read from
        // the background thread that runs the async transaction.
        int venueID = venue.getVenueId();
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransactionAsync(realm1 -> {
            // Works on a freshly queried copy in the worker's Realm; the Venue passed in is used
            // only for its id.
            Venue venueRealm = realm1.where(Venue.class)
                    .equalTo("id", venueID)
                    .findFirst();

            venueRealm.setFavorite(true);
        },
        () -> {
            RealmUtils.closeRealm(realm);
        },
        error -> {
            error.printStackTrace();
            RealmUtils.closeRealm(realm);
        });
    }

    /**
     * Mirror of markFavorite: looks up the stored venue by id on the worker thread and clears its
     * favourite flag.
     */
    public static void unfavorite(Venue venue) {
        int venueID = venue.getVenueId();

        Realm realm = Realm.getDefaultInstance();
        realm.executeTransactionAsync(realm1 -> {
            Venue venueFromRealm = realm1.where(Venue.class)
                    .equalTo("id", venueID)
                    .findFirst();
            venueFromRealm.setFavorite(false);
        },
        () -> {
            RealmUtils.closeRealm(realm);
        },
        error -> {
            error.printStackTrace();
            RealmUtils.closeRealm(realm);
        });
    }

    /**
     * Stores the time of the last completed venue sync so the next fetchVenuesByCity asks only for
     * newer changes. An id of 0 stands for the all-venues sync, whose timestamp lives on the first
     * SystemUser row; any other id writes to that City row.
     */
    private static void markUpdated(int cityID) {
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransactionAsync(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                if (cityID != 0) {
                    City cityRealm = realm.where(City.class)
                            .equalTo("id", cityID)
                            .findFirst();
                    if (cityRealm != null) {
                        // The timestamp comes from DateUtils.formatLondonNow and is kept by City
                        // as its sort order; fetchVenuesByCity later reads it back with
                        // getSortOrder and sends it as the updated_at lower bound.
                        cityRealm.applySortOrder(DateUtils.formatLondonNow());
                        realm.copyToRealmOrUpdate(cityRealm);
                    }
                } else {
                    SystemUser user = realm.where(SystemUser.class)
                            .findFirst();
                    if (user != null) {
                        user.setPlanetEarthRequestTimeValue(DateUtils.formatLondonNow());
                        realm.copyToRealmOrUpdate(user);
                    }
                }
            }
        },
        () -> {
            RealmUtils.closeRealm(realm);
        },
        error -> {
            // A failed write leaves the old timestamp, so the next sync repeats from the earlier
            // point rather than skipping changes.
            RealmUtils.closeRealm(realm);
        });
    }

    /**
     * Starts an incremental venue sync for one city, or for all venues when cityID is 0, by
     * turning the stored timestamp into an updated_at filter.
     */
    public static void fetchVenuesByCity(Context context, int cityID, String eventReceiver) {
        // "0" is the fallback when no City or SystemUser row is found or the read throws, which
        // makes the request cover every update.
        String sortOrder = "0";
        Realm realm = null;
        try {
            realm = Realm.getDefaultInstance();
            if (cityID != 0) {
                City city = realm.where(City.class)
                        .equalTo("id", cityID)
                        .findFirst();
                if (city != null) {
                    sortOrder = city.getSortOrder();
                }
            } else {
                SystemUser user = realm.where(SystemUser.class)
                        .findFirst();
                if (user != null) {
                    sortOrder = user.getPlanetEarthRequestTime();
                }
            }
        } catch (RealmException realmEx) {
            realmEx.printStackTrace();
        } finally {
            // The Realm is opened only for this read and closed in finally before any request is
            // queued.
            RealmUtils.closeRealm(realm);
        }

        String deletedFlag = "";
        if (sortOrder.equals("0")) { // nothing fetched yet: only request venues that are not deleted
            deletedFlag = "&deleted_at=[null]";
        }
        // For example, cityID 7 with nothing stored yields getVenuesUrl() +
        // "?city_id=7&limit=100&deleted_at=[null]&updated_at>=0"; cityID 0 uses limit 300 and no
        // city filter.
        String requestUrl = (cityID != 0 ?
                    (getVenuesUrl() + "?city_id=" + cityID + "&limit=100" + deletedFlag + "&updated_at>=" + sortOrder) :
                    (getVenuesUrl() + "?limit=300" + deletedFlag + "&updated_at>=" + sortOrder));

        // cityID doubles as the data-source index, so markUpdated later stamps the same City row
        // or SystemUser that the timestamp was read from.
        fetchVenuePage(context, requestUrl, eventReceiver, cityID, true);
    }

    /**
     * Loads one page of events into Event rows, tagging each with the venue context and index so
     * lists can select them. Unlike fetchVenuePage it does not follow next-page links and posts
     * its events from inside the write transaction.
     */
    private static void fetchEventPage(Context context, String url, String eventReceiver, int dataSourceIndex) {
        PageInfo[] currentPageInfo = new PageInfo[] { new PageInfo() };
        currentPageInfo[0].setCurrent_page_url(url);

        Request<JSONObject> venueRequest = new com.android.volley.toolbox.JsonObjectRequest(Request.Method.GET,
                currentPageInfo[0].getCurrent_page_url(),
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Realm realm = Realm.getDefaultInstance();
                        realm.executeTransactionAsync(realm1 -> {
                                    try {
                                        if (response.has("data") && !response.isNull("data")) {
                                            JSONObject responseData = response.getJSONObject("data");
                                            currentPageInfo[0] = PageInfo.parse(responseData);
                                            currentPageInfo[0].setCurrent_page_url(url);
                                            if (currentPageInfo[0] != null) {
                                                // Posted on the worker thread before the events are
                                                // written, so receivers get the page metadata even
                                                // if later parsing fails.
                                                EventBus.post(new BusEvent(EventSource.Venue_Events, EventType.UPDATE_PAGE_INFO, eventReceiver, eventReceiver, currentPageInfo[0]));
                                            }
                                            JSONArray jArray = responseData.getJSONArray("data");
                                            int badEventCount = 0;
                                            for (int i = 0; i < jArray.length(); ++i) {
                                                Event e = Event.fromJson(realm1, jArray.getJSONObject(i));
                                                if (e == null) continue;
                                                // The tag is VENUE_EVENT followed by the index, e.g.
                                                // "VENUE_EVENT3" for dataSourceIndex 3, which keeps
                                                // pages loaded for different venue lists apart.
                                                Event.addTag(e, Event.ContextType.VENUE_EVENT.name() + dataSourceIndex);
                                                // Hidden, erroneous, ended and deleted events are
                                                // counted as unusable; they are still stored or
                                                // deleted as usual below.
                                                if (e.isHidden() || e.isHasErrors() || Event.hasEnded(e) || e.getDeletedAt() != null) {
                                                    ++badEventCount;
                                                }
                                                if (e != null) {
                                                    if (e.getDeletedAt() != null) {
                                                        Event storedEvent = realm1.where(Event.class)
                                                                .equalTo("id", e.getId())
                                                                .findFirst();
                                                        if (storedEvent != null) {
                                                            storedEvent.deleteFromRealm();
                                                        }
                                                    } else {
                                                        realm1.copyToRealmOrUpdate(e);
                                                    }
                                                }
                                            }
                                            // When at most five items on the page are usable,
                                            // total_items is set to 0. For example 15 items with
                                            // 10 bad gives 10 >= 10, so the page is treated as
                                            // having nothing more to show; with 9 bad it is not;
                                            // an empty array gives 0 >= -5 and is zeroed too.
                                            if (badEventCount >= jArray.length() - 5) {
                                                currentPageInfo[0].setTotal_items(0);
                                            }
                                        }
                                    } catch (JSONException json_ex) {
                                        // Unlike the venue fetches, the transaction is not
                                        // cancelled here, so events written before the error are
                                        // kept and REFRESH is still posted.
                                        json_ex.printStackTrace();
                                    }
                                    if (currentPageInfo[0] != null) {
                                        EventBus.post(new BusEvent(EventSource.Venue_Events, EventType.REFRESH, eventReceiver, eventReceiver, currentPageInfo[0]));
                                    }
                                },
                                () -> {
                                    RealmUtils.closeRealm(realm);
                                },
                                error -> {
                                    error.printStackTrace();
                                    FirebaseCrashlytics.getInstance().recordException(error);
                                    RealmUtils.closeRealm(realm);
                                });
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Every failure, timeouts included, is reported as a plain ERROR carrying
                        // the PageInfo known so far.
                        EventBus.post(new BusEvent(EventSource.Venue_Events, EventType.ERROR, null, eventReceiver, currentPageInfo[0]));
                    }
                });
        venueRequest.setShouldCache(false);
        // 12-second timeout with zero retries and no backoff, so a slow request fails once instead
        // of being repeated.
        venueRequest.setRetryPolicy(new DefaultRetryPolicy(12000, 0, 0f));
        RequestManager.getInstance(context).enqueue(venueRequest, eventReceiver);
    }

    /**
     * Builds the first-page URL for a venue's events, 15 per page, sorted by start time and then
     * name.
     */
    public static void fetchVenueEvents(Context context, int venueId, String eventReceiver, int dataSourceIndex) {

        String requestUrl = Event.eventsEndpoint()
                + "?venues_id[]="
                + venueId
                + "&limit=15&order_by=start_time,asc|name,asc";
        // The end_time lower bound asks the server only for events that have not yet ended, using
        // the time format from DateUtils.formatNow.
        requestUrl += "&end_time>=" + DateUtils.formatNow();
        fetchEventPage(context, requestUrl, eventReceiver, dataSourceIndex);
    }
}

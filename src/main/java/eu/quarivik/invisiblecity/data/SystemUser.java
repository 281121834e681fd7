/*
 * Keeps the app's single local user record in Realm and keeps it in step with the backend user
 * account. A record is first created locally with sentinel defaults (server id -1, city_id -1).
 * createUser then posts random credentials to /users, and fromJson merges the response's oauth
 * tokens and user data into that record; updateUser sends later changes such as push token and
 * city as a PATCH to /users/self. The static helpers open and close their own default Realm
 * instance, and many of them call createUser whenever no record or no server id is found, so many
 * calls can end in a network request. The notification mode also sets
 * Main_Application.targetServer, and city changes are mirrored into Main_Application.cityName and
 * cityId.
 */
package eu.quarivik.invisiblecity.data;

import android.content.Context;
import android.util.Log;

import com.android.volley.VolleyError;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonObject;

import eu.quarivik.invisiblecity.Main_Application;
import eu.quarivik.invisiblecity.components.RequestManager;
import eu.quarivik.invisiblecity.crypto.AesEncryptor;
import eu.quarivik.invisiblecity.helpers.RealmUtils;
import eu.quarivik.invisiblecity.model.request.TokenRefresher;
import eu.quarivik.invisiblecity.network.ApiCallback;
import eu.quarivik.invisiblecity.network.ApiRequest;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;

import io.reactivex.schedulers.Schedulers;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.exceptions.RealmException;

import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Realm model for the one local user. Code looks it up either with findFirst or by id 0, and the
 * no-arg constructor sets id 0, so both lookups reach the same record while the only record has id
 * 0.
 */
public class SystemUser extends RealmObject {
    private int id;
    private String appUserId;
    private String selectedCity;
    /**
     * Locally chosen city id, written by updateCity and 0 by default; pushCityId sends nothing
     * while the stored value is 0.
     */
    private int cityId;
    private boolean active;
    private String planetEarthRequestTime;
    private String citiesRequestTime;
    private boolean registered;
    private boolean termsAccepted;
    /**
     * Id of the backend account, -1 until a createUser response supplies data.id; callers treat
     * any negative value as "no account yet" and go through createUser.
     */
    private int serverId;
    private String name;
    private Date created_at;
    private Date updated_at;
    private String push_token;
    private String email;
    /**
     * OAuth values are copied from the oauth object of server responses by fromJson; access_token
     * becomes the Bearer token in updateUser, and refresh_token is handed to TokenRefresher on a
     * 421.
     */
    private String refresh_token;
    private String token_type;
    private long expires_in;
    private String access_token;
    private int role_id;
    /**
     * City id as last reported by the server in data.city_id, -1 when unknown; updateCity compares
     * a new choice against this value, not against the locally chosen cityId.
     */
    private int city_id;
    private boolean onboardingDone;
    private boolean notificationsEnabled;

    /**
     * Gives every field a non-null starting value except the two dates: id 0 is what the
     * id-filtered queries look for, -1 marks server id, role, city_id and expires_in as not yet
     * known, and both request times start at "0".
     */
    public SystemUser() {
        setLocalId(0);
        setAppUserId("");
        setSelectedCity("");
        setCityId(0);
        setActive(true);
        setPlanetEarthRequestTime("0");
        setCitiesRequestTime("0");
        setRegistered(false);
        setTermsAccepted(false);
        setServerId(-1);
        setName("");
        setCreated_at((Date)null);
        setUpdated_at((Date)null);
        setPush_token("");
        setCity_id(-1);
        setOnboardingDone(false);
        setNotificationsEnabled(false);
        setRefresh_token("");
        setToken_type("");
        setExpires_in(-1);
        setAccess_token("");
        setRole_id(-1);
        setEmail("");
    }

    /**
     * Returns the stored refresh token, or "" when there is no record or Realm throws; the field
     * is read before the finally block closes the instance, because a managed object cannot be
     * read after its Realm is closed.
     */
    public static String getRefreshToken() {
        Realm realm = null;
        String refreshToken = "";

        try {
            realm = Realm.getDefaultInstance();
            SystemUser user = realm.where(SystemUser.class).findFirst();
            if(user != null) {
                refreshToken = user.refresh_token;
            }
        } catch (RealmException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);

        } finally {
            RealmUtils.closeRealm(realm);
        }

        return refreshToken;
    }


    /**
     * Runs on the RxJava io scheduler so the Realm read and request setup stay off the caller's
     * thread. With no record it only starts account creation and the new token is not sent.
     * Otherwise it sends the token only when it differs from the stored one: stored "" and new
     * "abc" sends {"push_token":"abc"} through updateUser, which stores the token once the server
     * answers.
     */
    public static void updatePushToken(String newToken) {
        io.reactivex.Completable.fromRunnable(() -> {
            Realm realm = null;
            try {
                realm = Realm.getDefaultInstance();
                SystemUser systemUser = realm.where(SystemUser.class).findFirst();

                if (systemUser == null) {
                    createUser(Main_Application.instance);
                } else if (systemUser.getPushToken() != null && !systemUser.getPushToken().equals(newToken)) {
                    JSONObject postUserParams = new JSONObject();

                    try {
                        postUserParams.put("push_token", newToken);
                        updateUser(Main_Application.instance, postUserParams);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } catch (RealmException e) {
                e.printStackTrace();
            } finally {
                RealmUtils.closeRealm(realm);
            }
        }).subscribeOn(Schedulers.io()).subscribe();
    }

    public String getPlanetEarthRequestTime() {
        return planetEarthRequestTime;
    }

    public String getPushToken() {
        return push_token;
    }

    public int getServerId() {
        return serverId;
    }

    public int getCityId() {
        return cityId;
    }

    /**
     * Returns city_id, the server-reported city, not cityId, the local choice returned by
     * getCityId.
     */
    public int getCurrentCityId() {
        return city_id;
    }

    public String getSelectedCity() {
        return selectedCity;
    }

    public String getAppUserId() {
        return appUserId;
    }

    public boolean isTermsAccepted() {
        return termsAccepted;
    }

    public boolean isActive() {
        return active;
    }

    public String getAccessToken() {
        return access_token;
    }

    public String getCitiesRequestTime() {
        return citiesRequestTime;
    }

    public boolean isRegistered() {
        return registered;
    }

    public boolean isOnboardingDone() {
        return onboardingDone;
    }

    public boolean isNotificationsEnabled() {
        return notificationsEnabled;
    }

    /**
     * Each of the *Value and *FromJson wrappers in this class only delegates to the matching field
     * setter, with no conversion or checks.
     */
    public void setCreatedAtValue(Date created_at) {
        setCreated_at(created_at);
    }

    public void setUpdatedAtValue(Date updated_at) {
        setUpdated_at(updated_at);
    }

    public void setTermsAcceptedValue(boolean termsAccepted) {
        setTermsAccepted(termsAccepted);
    }

    public void setCityIdValue(int cityId) {
        setCityId(cityId);
    }

    public void setRegisteredValue(boolean registered) {
        setRegistered(registered);
    }

    public void setServerIdFromJson(int serverId) {
        setServerId(serverId);
    }

    public void setNotificationsEnabledValue(boolean notificationsEnabled) {
        setNotificationsEnabled(notificationsEnabled);
    }

    public void setAccessTokenFromJson(String access_token) {
        setAccess_token(access_token);
    }

    public void setCitiesRequestTimeFromJson(String citiesRequestTime) {
        setCitiesRequestTime(citiesRequestTime);
    }

    public void setEmailFromJson(String email) {
        setEmail(email);
    }

    public void setNameFromJson(String name) {
        setName(name);
    }

    public void setPlanetEarthRequestTimeValue(String planetEarthRequestTime) {
        setPlanetEarthRequestTime(planetEarthRequestTime);
    }

    public void setPushTokenFromJson(String push_token) {
        setPush_token(push_token);
    }

    public void setRefreshTokenFromJson(String refresh_token) {
        setRefresh_token(refresh_token);
    }

    public void setSelectedCityValue(String selectedCity) {
        setSelectedCity(selectedCity);
    }

    public void setTokenTypeFromJson(String token_type) {
        setToken_type(token_type);
    }

    public void setAppUserIdValue(String app_user_token) {
        setAppUserId(app_user_token);
    }


    /**
     * serverId is printed twice, under uniqueServerID and serverID, and the OAuth tokens and
     * appUserId are left out.
     */
    @Override
    public String toString() {
        return "SystemUser{" +
                "id=" + id +
                ", uniqueServerID='" + getServerId() + '\'' +
                ", selectedCity='" + selectedCity + '\'' +
                ", planetEarthRequestTime='" + planetEarthRequestTime + '\'' +
                ", citiesRequestTime='" + citiesRequestTime + '\'' +
                ", serverID=" + serverId +
                ", name='" + name + '\'' +
                ", created_at=" + created_at +
                ", updated_at=" + updated_at +
                ", push_token=" + push_token +
                ", email=" + email +
                '}';
    }

    /**
     * Returns the stored cityId, or 0 when there is no record. In that case it also queues an
     * asynchronous insert of a default record, and the returned value does not wait for that
     * write.
     */
    public static int getCityIdOrCreate(Context context) {
        int cityId = 0;
        Realm realm = null;
        try {
            realm = Realm.getDefaultInstance();
            SystemUser systemUser = realm.where(SystemUser.class).findFirst();
            if (systemUser != null)
                cityId = systemUser.getCityId();
            else
                realm.executeTransactionAsync(transactionRealm -> {
                    SystemUser systemUserL = new SystemUser();
                    systemUserL.setSelectedCityValue("");
                    systemUserL.setCityIdValue(0);
                    transactionRealm.copyToRealmOrUpdate(systemUserL);
                });


        } catch (RealmException e) {
            e.printStackTrace();
        } finally {
            RealmUtils.closeRealm(realm);
        }

        return cityId;
    }


    /**
     * Returns the server id only when one is already stored. Otherwise it returns -1 and calls
     * createUser, whose result arrives later over the network: on a fresh install the first call
     * yields -1, and a call made after the POST response is stored yields the id.
     */
    public static int getServerIdOrCreate(Context context) {
        int serverId = -1;
        Realm realm = null;
        try {
            realm = Realm.getDefaultInstance();
            final SystemUser systemUser = realm.where(SystemUser.class).findFirst();
            if (systemUser != null) {
                // A record with a negative serverId exists locally, but no account response has
                // been stored into it yet.
                if (systemUser.getServerId() < 0) {
                    createUser(context);
                } else {
                    serverId = systemUser.getServerId();
                }
            } else {
                createUser(context);
            }

        } catch (RealmException e) {
            e.printStackTrace();
        } finally {
            RealmUtils.closeRealm(realm);
        }

        return serverId;
    }

    /**
     * Mode 2 enables notifications and selects target server 2; any other value, such as 0 or 1,
     * disables them and selects server 1. The transaction runs synchronously on the calling
     * thread. Without a record with id 0, a new default record is written that carries only this
     * setting.
     */
    public static void updateNotificationMode(int notificationsMode) {
        Realm realm = null;
        try {
            realm = Realm.getDefaultInstance();
            RealmQuery<SystemUser> query = realm.where(SystemUser.class);
            query.equalTo("id", 0);
            SystemUser systemUser = query.findFirst();

            if (systemUser != null) {
                // systemUser belongs to this same Realm, so the setter inside the transaction
                // already persists the change.
                realm.executeTransaction(transactionRealm -> {
                    if (notificationsMode == 2) {
                        systemUser.setNotificationsEnabledValue(true);
                        Main_Application.targetServer = 2;
                    } else {
                        systemUser.setNotificationsEnabledValue(false);
                        Main_Application.targetServer = 1;
                    }
                    transactionRealm.copyToRealmOrUpdate(systemUser);
                });
            } else {
                realm.executeTransaction(transactionRealm -> {
                    SystemUser systemUserL = new SystemUser();
                    if (notificationsMode == 2) {
                        systemUserL.setNotificationsEnabledValue(true);
                        Main_Application.targetServer = 2;
                    } else {
                        systemUserL.setNotificationsEnabledValue(false);
                        Main_Application.targetServer = 1;
                    }
                    transactionRealm.copyToRealmOrUpdate(systemUserL);
                });
            }


        } catch (RealmException e) {
            e.printStackTrace();
        } finally {
            RealmUtils.closeRealm(realm);
        }

    }

    /**
     * Sends city_id to the server from the io scheduler, and only when the stored cityId is not 0.
     * Called from updateCity's success callback, the check sees the value just written. With no
     * record it starts account creation instead of sending.
     */
    public static void pushCityId(int cityId) {
        io.reactivex.Completable.fromRunnable(() -> {
            Realm realm = null;
            try {
                realm = Realm.getDefaultInstance();
                SystemUser systemUser = realm.where(SystemUser.class).findFirst();

                if (systemUser == null) {
                    createUser(Main_Application.instance);
                } else if (systemUser.getCityId() != 0) {
                    JSONObject postUserParams = new JSONObject();

                    try {
                        postUserParams.put("city_id", cityId);
                        updateUser(Main_Application.instance, postUserParams);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } catch (RealmException e) {
                e.printStackTrace();
            } finally {
                RealmUtils.closeRealm(realm);
            }
        }).subscribeOn(Schedulers.io()).subscribe();
    }

    public void setExpiresInFromJson(long expires_in) {
        setExpires_in(expires_in);
    }

    public void setRoleIdFromJson(int role_id) {
        setRole_id(role_id);
    }

    public void setActiveValue(boolean active) {
        setActive(active);
    }

    public void setCurrentCityIdValue(int current_city_id) {
        setCity_id(current_city_id);
    }

    public void setOnboardingDoneValue(boolean onboardingDone) {
        setOnboardingDone(onboardingDone);
    }

    /**
     * Startup entry point. With an existing record it restores Main_Application.targetServer from
     * the stored notification flag, using the same 2 and 1 mapping as updateNotificationMode. It
     * then asks for the server id, which itself starts account creation when none is stored.
     */
    public static void ensureUserReady(Context context) {
        final Realm realm = Realm.getDefaultInstance();
        RealmQuery<SystemUser> query = realm.where(SystemUser.class);
        query.equalTo("id", 0);
        SystemUser systemUser = query.findFirst();
        if (systemUser != null) {
            if (systemUser.isNotificationsEnabled())
                Main_Application.targetServer = 2;
            else
                Main_Application.targetServer = 1;

            // Favoritos só se já houver serverId (user já existe no backend)
            if (getServerIdOrCreate(context.getApplicationContext()) >= 0 && !systemUser.isRegistered())
                Venue.fetchFollowedVenues(context.getApplicationContext());
            // This method has no finally block, so the instance is closed by hand here and in the
            // async callbacks below.
            RealmUtils.closeRealm(realm);
            return;
        }

        // Primeira execução: cria o user LOCAL primeiro (rápido, sem rede)
        realm.executeTransactionAsync(tx -> tx.copyToRealmOrUpdate(new SystemUser()), () -> {
            // Both callbacks go on to getServerIdOrCreate, so even a failed local insert leads to
            // createUser, which also handles the case where no record exists.
            RealmUtils.closeRealm(realm);
            // Cria no backend em seguida
            getServerIdOrCreate(context.getApplicationContext());
        }, err -> {
            RealmUtils.closeRealm(realm);
            getServerIdOrCreate(context.getApplicationContext());
        });
    }

    
    /**
     * For each venue marked favorite locally, sends a request to /venues/{id}/follow, tagged
     * VENUE_{id}_FOLLOW_UNFOLLOW. The success handler only logs. An error unfavorites the venue
     * locally unless the response is a 400, so a 400 keeps the local favorite while a timeout or a
     * 500 removes it.
     */
    private static void syncFavoriteVenues(Context context) {
        Realm realm = null;

        try {
            realm = Realm.getDefaultInstance();

            RealmQuery<Venue> query = realm.where(Venue.class);
            query.equalTo("favorite", true);
            RealmResults<Venue> venuesList = query.findAll();
            List<Venue> venues = new ArrayList<>(venuesList);


            for (Venue venue : venues) {

                ApiRequest<String> savedVenuesRequest = new ApiRequest<>(context, new ApiCallback<String>() {
                    @Override
                    public void onSuccess(String response) {
                        Log.i("TEST", "test1");

                    }

                    @Override
                    public void onError(VolleyError error) {
                        NetworkResponse networkResponse = error.networkResponse;
                        if (networkResponse != null) {
                            if (networkResponse.statusCode != 400) {
                                Venue.unfavorite(venue);
                            }
                        } else {

                            Venue.unfavorite(venue);


                        }
                    }
                });
                savedVenuesRequest.performRequest(1, Main_Application.getProductionServerUrl() + "/venues/" + venue.getVenueId() + "/follow", "VENUE_" + venue.getVenueId() + "_FOLLOW_UNFOLLOW", null);
            }


        } catch (RealmException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        } finally {
            RealmUtils.closeRealm(realm);
        }
    }

    /**
     * Has the same side effect as getServerIdOrCreate: a false result also starts account
     * creation.
     */
    public static boolean hasServerId(Context context) {
        return getServerIdOrCreate(context) >= 0;
    }

    /**
     * Returns the stored city name, or "" when there is no record (a default record is then queued
     * asynchronously). It returns null only when a RealmException is caught before either
     * assignment.
     */
    public static String getSelectedCityOrCreate(Context context) {
        Realm realm = null;
        String selectedCity = null;

        try {
            realm = Realm.getDefaultInstance();

            SystemUser systemUser = realm.where(SystemUser.class).findFirst();
            if (systemUser != null)
                selectedCity = systemUser.getSelectedCity();
            else {
                selectedCity = "";
                realm.executeTransactionAsync(transactionRealm -> {
                    SystemUser systemUserL = new SystemUser();
                    systemUserL.setSelectedCityValue("");
                    systemUserL.setCityIdValue(0);
                    transactionRealm.copyToRealmOrUpdate(systemUserL);
                });
            }

        } catch (RealmException e) {
            e.printStackTrace();
        } finally {
            RealmUtils.closeRealm(realm);
        }

        return selectedCity;
    }

    /**
     * Writes asynchronously and creates a default record when none exists; the caller's instance
     * stays open until the success or error callback closes it.
     */
    public static void updateTermsAccepted(boolean termsAccepted) {
        final Realm realm = Realm.getDefaultInstance();
        realm.executeTransactionAsync(transactionRealm -> {
            SystemUser systemUser = transactionRealm.where(SystemUser.class).findFirst();
            if (systemUser == null) {
                // A new object like this one is only persisted by the copyToRealmOrUpdate call
                // below.
                systemUser = new SystemUser();
            }
            systemUser.setTermsAcceptedValue(termsAccepted);

            transactionRealm.copyToRealmOrUpdate(systemUser);

        }, () -> {
            RealmUtils.closeRealm(realm);
        }, error -> {
            RealmUtils.closeRealm(realm);
        });
    }

    /**
     * True only for a present, non-null value, so a response with "name": null leaves the stored
     * name as it is instead of reading the null.
     */
    private static boolean hasJsonKey(JSONObject json, String key) {
        return json.has(key) && !json.isNull(key);
    }

    /**
     * Merges a server response into the record with id 0, or into a new unmanaged record when none
     * exists, which the caller must persist (createUser does so with copyToRealmOrUpdate). Fields
     * absent from the response keep their current values, except city_id, which is set to -1
     * whenever data has no readable integer city_id: {"data":{"id":42}} sets serverId 42 and
     * city_id -1. A found record is managed, so this must run inside a transaction.
     */
    public static SystemUser fromJson(Realm realm, JSONObject json) {
        RealmQuery<SystemUser> query = realm.where(SystemUser.class);
        query.equalTo("id", 0);

        SystemUser systemUser = query.findFirst();

        if (systemUser == null)
            systemUser = new SystemUser();

        try {

            if (hasJsonKey(json, "oauth")) {
                JSONObject oauth = json.getJSONObject("oauth");
                if (hasJsonKey(oauth, "refresh_token"))
                    systemUser.setRefresh_token(oauth.getString("refresh_token"));
                if (hasJsonKey(oauth, "token_type"))
                    systemUser.setToken_type(oauth.getString("token_type"));
                if (hasJsonKey(oauth, "expires_in"))
                    systemUser.setExpires_in(oauth.getLong("expires_in"));
                if (hasJsonKey(oauth, "access_token"))
                    systemUser.setAccess_token(oauth.getString("access_token"));
            }

            if (hasJsonKey(json, "data")) {
                JSONObject data = json.getJSONObject("data");
                if (hasJsonKey(data, "id"))
                    systemUser.setServerId(data.getInt("id"));
                if (hasJsonKey(data, "role_id")) {
                    systemUser.setRole_id(data.getInt("role_id"));
                }
                // The pattern names no zone, so timestamps are read in the device's default time
                // zone. Both parses share one try block.
                SimpleDateFormat dbFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                try {
                    if (data.has("created_at"))
                        systemUser.setCreatedAtValue(dbFormatter.parse(data.getString("created_at")));

                    if (data.has("updated_at"))
                        systemUser.setUpdatedAtValue(dbFormatter.parse(data.getString("updated_at")));

                } catch (ParseException e) {
                    e.printStackTrace();
                }

                int cityId;

                // getInt throws for a missing, null or non-numeric value, and each of these cases
                // becomes -1.
                try {
                    cityId = data.getInt("city_id");
                } catch (JSONException e) {

                    cityId = -1;
                }
                systemUser.setCurrentCityIdValue(cityId);

                if (hasJsonKey(data, "email"))
                    systemUser.setEmailFromJson(data.getString("email"));
                if (hasJsonKey(data, "name"))
                    systemUser.setNameFromJson(data.getString("name"));
            }

        } catch (JSONException e) {
            // A JSONException here, such as oauth not being an object, abandons the remaining
            // fields, and the partly updated record is still returned.
            e.printStackTrace();
        }

        return systemUser;
    }

    /**
     * Sets the flag on record id 0 in an async transaction. With no such record nothing is stored,
     * and account creation is started instead from inside the transaction on Realm's background
     * thread.
     */
    public static void updateOnboardingDone(Context context, boolean onboardingDone) {
        final Realm realm = Realm.getDefaultInstance();
        realm.executeTransactionAsync(transactionRealm -> {
            RealmQuery<SystemUser> query = transactionRealm.where(SystemUser.class);
            query.equalTo("id", 0);
            SystemUser systemUser = query.findFirst();
            if (systemUser != null) {
                systemUser.setOnboardingDoneValue(onboardingDone);
                transactionRealm.copyToRealmOrUpdate(systemUser);
            } else getServerIdOrCreate(context.getApplicationContext());

        }, () -> {
            RealmUtils.closeRealm(realm);
        }, error -> {
            RealmUtils.closeRealm(realm);
        });
    }

    /**
     * Sets id, the value that fromJson, updateNotificationMode, ensureUserReady,
     * updateOnboardingDone and updateActive filter on (0).
     */
    public void setLocalId(int localId) {
        this.id = localId;
    }

    public void setExpires_in(long expires_in) {
        this.expires_in = expires_in;
    }

    public void setAccess_token(String access_token) {
        this.access_token = access_token;
    }

    public void setCreated_at(Date created_at) {
        this.created_at = created_at;
    }

    public void setTermsAccepted(boolean termsAccepted) {
        this.termsAccepted = termsAccepted;
    }

    public void setRole_id(int role_id) {
        this.role_id = role_id;
    }

    public void setCitiesRequestTime(String citiesRequestTime) {
        this.citiesRequestTime = citiesRequestTime;
    }

    public void setUpdated_at(Date updated_at) {
        this.updated_at = updated_at;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setCityId(int cityId) {
        this.cityId = cityId;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setRegistered(boolean registered) {
        this.registered = registered;
    }

    public void setPush_token(String push_token) {
        this.push_token = push_token;
    }

    public void setRefresh_token(String refresh_token) {
        this.refresh_token = refresh_token;
    }

    public void setSelectedCity(String selectedCity) {
        this.selectedCity = selectedCity;
    }

    public void setToken_type(String token_type) {
        this.token_type = token_type;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNotificationsEnabled(boolean notificationsEnabled) {
        this.notificationsEnabled = notificationsEnabled;
    }

    public void setServerId(int serverId) {
        this.serverId = serverId;
    }

    public void setPlanetEarthRequestTime(String planetEarthRequestTime) {
        this.planetEarthRequestTime = planetEarthRequestTime;
    }

    public void setOnboardingDone(boolean onboardingDone) {
        this.onboardingDone = onboardingDone;
    }

    public void setAppUserId(String app_user_token) {
        this.appUserId = app_user_token;
    }

    public void setCity_id(int city_id) {
        this.city_id = city_id;
    }

    /**
     * Uses the caller's Realm and leaves it open; returns false when no record exists.
     */
    public static boolean isOnboardingDoneFor(Realm realm) {
        final SystemUser sys = realm.where(SystemUser.class).findFirst();
        return sys != null && sys.isOnboardingDone();
    }

    /**
     * Registers a new backend account only when there is no record or no server id. The email,
     * password and app user id are three separate random UUIDs made on each call, so the 422
     * branch, which calls this method again, posts a new identity. The POST response is merged by
     * fromJson in an async transaction, the app user id is stored with it, and favorite venues are
     * synced after that.
     */
    public static void createUser(Context context) {
        Realm realm = null;
        final String usedToken = UUID.randomUUID().toString();
        final String usedPassword = UUID.randomUUID().toString();


        try {
            realm = Realm.getDefaultInstance();
            SystemUser systemUser = realm.where(SystemUser.class).findFirst();
            if (systemUser == null || systemUser.getServerId() <= -1) {
                final String email = UUID.randomUUID().toString();
                JsonObject header = new JsonObject();

                // Seconds since the epoch, taken once here; getHeaders reuses this captured value,
                // so every header build for this request carries the same timestamp.
                header.addProperty("timestamp", System.currentTimeMillis() / 1000);
                final String headerJson = header.toString();
                JSONObject postUserParams = new JSONObject();

                try {
                    postUserParams.put("email", email);
                    postUserParams.put("password", usedPassword);

                    // Volley delivers both listeners on the main thread, where the async
                    // transaction below is started.
                    Request<JSONObject> userRequest = new com.android.volley.toolbox.JsonObjectRequest(Request.Method.POST, Main_Application.getProductionServerUrl() + "/users", postUserParams, response -> {
                        Log.i("test", "success in request user creation");
                        final Realm realmL = Realm.getDefaultInstance();
                        realmL.executeTransactionAsync(transactionRealm -> {
                            SystemUser user = SystemUser.fromJson(transactionRealm, response);
                            // Keeps the UUID sent as ic-user-app-id, so later updateUser headers
                            // carry the same app user id.
                            user.setAppUserIdValue(usedToken);
                            transactionRealm.copyToRealmOrUpdate(user);
                        }, () -> {
                            // Runs only after the account record has been committed.
                            syncFavoriteVenues(context);
                            RealmUtils.closeRealm(realmL);
                        }, error -> {
                            RealmUtils.closeRealm(realmL);
                            FirebaseCrashlytics.getInstance().recordException(error);

                        });

                    }, error -> {
                        if (error.networkResponse != null) {
                            error.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(error);
                            switch (error.networkResponse.statusCode) {
                                // 422 rebuilds the whole request with fresh UUIDs; other statuses
                                // only log the status and body.
                                case 422:
                                    SystemUser.createUser(context);
                                    break;
                                default:
                                    Log.d("test", "error in request user creation: " + error.networkResponse.statusCode);
                                    try {
                                        String body = new String(error.networkResponse.data, "UTF-8");
                                        Log.d("test", "error in request user creation: " + body);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    break;
                            }
                        } else {
                            Log.d("test", "error in request user creation (null response): " + error.networkResponse);
                        }
                    }) {
                        @Override
                        public Map<String, String> getHeaders() {
                            Map<String, String> headers = new HashMap<>();
                            // The header value is the encrypted {"timestamp":...} JSON built
                            // above.
                            headers.put("Authentication", AesEncryptor.Companion.encrypt(headerJson));
                            headers.put("Accept", "application/json");
                            headers.put("Content-Type", "application/x-www-form-urlencoded");
                            headers.put("ic-client", "android-app");
                            headers.put("ic-client-version", "v1.54.139");
                            headers.put("ic-user-app-id", usedToken);
                            headers.put("ic-system", "android");
                            return headers;
                        }
                    };
                    userRequest.setShouldCache(false);
                    // 12000 ms timeout, 1 retry, backoff multiplier 0: at most two attempts, each
                    // with a 12 s timeout.
                    userRequest.setRetryPolicy(new DefaultRetryPolicy(12000, 1, 0.0F));
                    RequestManager.getInstance(context).addToQueueIfNotTagged(userRequest, "CREATE_USER_REQUEST");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        } catch (RealmException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        } finally {
            RealmUtils.closeRealm(realm);
        }
    }


    /**
     * Sends the given fields as a PATCH to /users/self once a server id is stored; otherwise the
     * fields are dropped and createUser runs instead. On success the response is merged by
     * fromJson, and any push_token in the sent fields is stored, because updatePushToken compares
     * new tokens against that stored value.
     */
    public static void updateUser(Context context, JSONObject postUserParams) {

        Realm realm = null;
        try {
            realm = Realm.getDefaultInstance();
            SystemUser systemUser = realm.where(SystemUser.class).findFirst();
            if (systemUser != null && systemUser.getServerId() > -1) {


                Log.d("JSON_SENT", "CREATED_JSON: " + postUserParams);

                Request<JSONObject> userRequest = new com.android.volley.toolbox.JsonObjectRequest(Request.Method.PATCH, Main_Application.getProductionServerUrl() + "/users/self", postUserParams, response -> {
                    Log.d("test", "success in request user update");

                    final Realm realmL = Realm.getDefaultInstance();
                    realmL.executeTransactionAsync(transactionRealm -> {
                        SystemUser user = SystemUser.fromJson(transactionRealm, response);
                        try {
                            if (postUserParams.has("push_token")) {
                                user.setPushTokenFromJson(postUserParams.getString("push_token"));

                            }


                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }, () -> {

                        RealmUtils.closeRealm(realmL);
                        Log.i("TEST", "updated user sucess ");

                    }, error -> {

                        RealmUtils.closeRealm(realmL);
                        FirebaseCrashlytics.getInstance().recordException(error);
                        Log.i("TEST", "updated user error " + error.getMessage());

                    });


                }, error -> {
                    if (error.networkResponse != null) {
                        error.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(error);

                        switch (error.networkResponse.statusCode) {
                            case 421:
                                // Re-run this update through the token refresher
                                Class<?>[] types = TokenRefresher.copyClasses(new Class<?>[]{Context.class, JSONObject.class});
                                Object[] params = TokenRefresher.copyObjects(context, postUserParams);
                                try {
                                    // getMethod finds only public methods with exactly this
                                    // signature; renaming updateUser or changing its parameters
                                    // makes it throw NoSuchMethodException, and the refresh is
                                    // then never started.
                                    Method method = SystemUser.class.getMethod("updateUser", types);
                                    TokenRefresher.refreshToken(context, SystemUser.getRefreshToken(), method, params);
                                } catch (NoSuchMethodException e) {
                                    e.printStackTrace();
                                }
                                break;
                        }
                        // Logged for every status, including after a 421 refresh has been started.
                        Log.d("test", "error in request user update: " + error.networkResponse.statusCode);
                    } else {
                        Log.d("test", "error in request user update (null response): " + error.networkResponse);
                    }
                }) {
                    @Override
                    public Map<String, String> getHeaders() {
                        HashMap<String, String> headers = new HashMap<>();
                        Realm realm = null;
                        try {
                            realm = Realm.getDefaultInstance();
                            SystemUser systemUser = realm.where(SystemUser.class).findFirst();

                            if (systemUser != null) {
                                headers.put("Accept", "application/json");
                                headers.put("Content-Type", "application/json");
                                headers.put("ic-client", "android-app");
                                headers.put("ic-client-version", "v1.54.139");
                                headers.put("ic-user-app-id", systemUser.appUserId);
                                headers.put("ic-system", "android");
                                headers.put("Authorization", "Bearer " + systemUser.access_token);
                            }

                        } catch (RealmException e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(e);
                        } finally {

                            RealmUtils.closeRealm(realm);
                        }
                        Log.i("Headers: ", "push_token update headers: " + headers.keySet());

                        return headers;
                    }
                };
                userRequest.setShouldCache(false);
                userRequest.setRetryPolicy(new DefaultRetryPolicy(12000, 1, 0.0F));


                RequestManager.getInstance(context).addToQueue(userRequest);

            } else {
                SystemUser.createUser(context);
            }
        } catch (RealmException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);

        } finally {
            RealmUtils.closeRealm(realm);
        }
    }


    /**
     * Also mirrors the city into Main_Application.cityName and cityId. userBefore is read before the
     * write, and its server-reported city_id decides whether to push. A cityId of 0 is never
     * pushed. The push runs after both success and error.
     */
    public static void updateCity(int cityId, String selectedCity) {
        // userBefore may be a managed object of this instance, and a callback reads it, so
        // closeRealm comes last in both callbacks.
        final Realm realm = Realm.getDefaultInstance();
        SystemUser storedUser = realm.where(SystemUser.class).findFirst();
        // Without a record the server's city is unknown (-1, as in a new record), so the city is pushed.
        SystemUser userBefore = storedUser != null ? storedUser : new SystemUser();
        realm.executeTransactionAsync(transactionRealm -> {
            // A found record is managed, so its setters persist without copyToRealmOrUpdate; only
            // the new record in the else branch needs the copy.
            SystemUser systemUser = transactionRealm.where(SystemUser.class).findFirst();
            if (systemUser != null) {
                systemUser.setSelectedCityValue(selectedCity);
                Main_Application.cityName = selectedCity;
                systemUser.setCityIdValue(cityId);
                Main_Application.cityId = cityId;
            } else {
                SystemUser systemUserL = new SystemUser();
                systemUserL.setCityIdValue(cityId);
                Main_Application.cityId = cityId;
                systemUserL.setSelectedCityValue(selectedCity);
                Main_Application.cityName = selectedCity;
                transactionRealm.copyToRealmOrUpdate(systemUserL);
            }
        }, () -> {


            Log.i("TESTTEST", "city - " + cityId + "city server" + userBefore.getCurrentCityId());
            // With a server city_id of 5, updateCity(7, name) pushes 7, while updateCity(5, name)
            // and updateCity(0, name) push nothing.
            if (cityId != userBefore.getCurrentCityId() && cityId != 0) {
                SystemUser.pushCityId(cityId);

            }

            RealmUtils.closeRealm(realm);
        }, error -> {

            if (cityId != userBefore.getCurrentCityId() && cityId != 0) {
                SystemUser.pushCityId(cityId);

            }

            RealmUtils.closeRealm(realm);
        });
    }

    /**
     * Follows the same pattern as updateOnboardingDone, for the active flag: when there is no
     * record with id 0, nothing is stored and account creation starts instead.
     */
    public static void updateActive(Context context, boolean active) {
        final Realm realm = Realm.getDefaultInstance();
        realm.executeTransactionAsync(transactionRealm -> {
            RealmQuery<SystemUser> query = transactionRealm.where(SystemUser.class);
            query.equalTo("id", 0);
            SystemUser systemUser = query.findFirst();
            if (systemUser != null) {
                systemUser.setActiveValue(active);
                transactionRealm.copyToRealmOrUpdate(systemUser);
            } else getServerIdOrCreate(context.getApplicationContext());

        }, () -> {
            RealmUtils.closeRealm(realm);
        }, error -> {
            RealmUtils.closeRealm(realm);
        });
    }
}

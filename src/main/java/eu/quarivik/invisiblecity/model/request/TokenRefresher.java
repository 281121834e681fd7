/*
 * Exchanges a refresh token for new credentials by POSTing an OAuth refresh-token grant to the
 * server's /oauth/token/ endpoint through the shared request queue. On success, an asynchronous
 * Realm transaction writes the response's "data" object into the SystemUser with id 0. Once that
 * transaction commits, the caller-supplied Method is invoked reflectively on the context. HTTP or
 * Realm failures are printed and reported to Crashlytics, and the Method is then not invoked.
 * copyClasses and copyObjects return their varargs as new arrays.
 */
package eu.quarivik.invisiblecity.model.request;

import android.content.Context;

import com.android.volley.VolleyError;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import eu.quarivik.invisiblecity.Main_Application;
import eu.quarivik.invisiblecity.components.RequestManager;
import eu.quarivik.invisiblecity.data.SystemUser;
import eu.quarivik.invisiblecity.helpers.RealmUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;

import io.realm.Realm;
import io.realm.RealmQuery;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

public class TokenRefresher {
    private static boolean hasValue(JSONObject json, String value) {
        return json.has(value) && !json.isNull(value);
    }

    /**
     * Makes a shallow copy: the array is new but holds the same Class objects. With no arguments
     * it returns an empty array, and copyClasses(String.class, int.class) has length 2.
     */
    public static Class[] copyClasses(Class...in) {
        Class[] out = new Class[in.length];

        for (int i = 0; i < in.length; i++) {
            out[i] = in[i];
        }

        return out;
    }

    public static Object[] copyObjects(Object...in) {
        Object[] out = new Object[in.length];

        for (int i = 0; i < in.length; i++) {
            out[i] = in[i];
        }

        return out;
    }

    /**
     * args is passed unchanged to Method.invoke, so it must match m's parameters. The method
     * returns as soon as the request is queued, and all later work happens in the callbacks.
     */
    public static void refreshToken(Context context, final String token, final Method m, final Object[] args) {
        try {
            JSONObject params = new JSONObject();
            params.put("grant_type", "refresh_token");
            params.put("refresh_token", token);

            // 1 is the POST request method
            Request<JSONObject> refreshTokenRequest = new com.android.volley.toolbox.JsonObjectRequest(
                    1, Main_Application.getServerUrl() + "/oauth/token/", params,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(final JSONObject response) {
                            // The transaction's success and error callbacks both close this
                            // instance, so each outcome releases it exactly once.
                            final Realm realm = Realm.getDefaultInstance();;

                            realm.executeTransactionAsync(transactionRealm -> {
                                RealmQuery<SystemUser> systemUserQuery = transactionRealm.where(SystemUser.class);

                                // The lookup is for the row with id 0. If none exists, a new
                                // unmanaged SystemUser is filled and then saved.
                                systemUserQuery.equalTo("id", Integer.valueOf(0));

                                SystemUser systemUser = systemUserQuery.findFirst();
                                if (systemUser == null) {
                                    systemUser = new SystemUser();
                                }

                                try {
                                    // A key that is absent leaves the stored value as it was. A
                                    // JSONException keeps the fields set before it, and the object
                                    // is still saved.
                                    if (hasValue(response,"data")) {
                                        JSONObject dataJSONData = response.getJSONObject("data");

                                        if (hasValue(dataJSONData,"refresh_token")) {
                                            systemUser.setRefreshTokenFromJson(dataJSONData.getString("refresh_token"));
                                        }

                                        if (hasValue(dataJSONData,"token_type")) {
                                            systemUser.setTokenTypeFromJson(dataJSONData.getString("token_type"));
                                        }

                                        if (hasValue(dataJSONData,"expires_in")) {
                                            systemUser.setExpiresInFromJson(dataJSONData.getLong("expires_in"));
                                        }

                                        if (hasValue(dataJSONData,"access_token")) {
                                            systemUser.setAccessTokenFromJson(dataJSONData.getString("access_token"));
                                        }
                                    }
                                } catch (JSONException ex) {
                                    ex.printStackTrace();
                                }
                                transactionRealm.copyToRealmOrUpdate(systemUser);
                            }, () -> {
                                RealmUtils.closeRealm(realm);

                                try {
                                    // m runs only after the commit, so it can read the new token
                                    // from Realm. For a static m the context receiver is ignored,
                                    // and an exception thrown inside m arrives as
                                    // InvocationTargetException and is only printed.
                                    m.invoke(context, args);
                                } catch (IllegalAccessException e) {
                                    e.printStackTrace();
                                } catch (InvocationTargetException e) {
                                    e.printStackTrace();
                                }
                            }, error -> {
                                RealmUtils.closeRealm(realm);

                                error.printStackTrace();

                                FirebaseCrashlytics.getInstance().recordException(error);
                            });
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {

                            // Network and HTTP failures are printed and reported, and m is never
                            // invoked.
                            error.printStackTrace();

                            FirebaseCrashlytics.getInstance().recordException(error);

                            NetworkResponse response = error.networkResponse;

                            if (response != null) {
                                int statusCode = response.statusCode;
                            }
                        }
                    }) {

            };

            // With caching turned off, every refresh reaches the server instead of a cached
            // response.
            refreshTokenRequest.setShouldCache(false);
            // Each attempt has a 12000 ms timeout, and one retry is allowed. The backoff
            // multiplier of 0 keeps that retry at the same timeout.
            refreshTokenRequest.setRetryPolicy(new DefaultRetryPolicy(12000, 1, 0.0F));

            RequestManager.getInstance(context).addToQueue(refreshTokenRequest);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}

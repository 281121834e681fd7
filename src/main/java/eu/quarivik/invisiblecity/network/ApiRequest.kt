/*
 * Sends Volley requests with auth headers and passes the result to an ApiCallback, renewing the
 * OAuth access token when the server answers 421. performRequest uses a string request when there
 * is no body and a JSON-object request otherwise. Both read their headers from the stored
 * SystemUser at send time, so a repeated request carries the new token. On 421 an error listener
 * calls refreshAccessToken, which fetches a token, stores it in Realm and then calls
 * performRequest again. The shared refreshing flag lets requests with a body wait for a refresh
 * already running.
 */
package eu.quarivik.invisiblecity.network

import android.content.Context
import android.util.Log
import com.android.volley.VolleyError
import com.google.firebase.crashlytics.FirebaseCrashlytics
import eu.quarivik.invisiblecity.Main_Application
import eu.quarivik.invisiblecity.components.RequestManager
import eu.quarivik.invisiblecity.data.SystemUser
import eu.quarivik.invisiblecity.helpers.RealmUtils
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import io.realm.Realm
import io.realm.exceptions.RealmException
import java.util.concurrent.ExecutionException
import org.json.JSONException
import org.json.JSONObject

class ApiRequest<T>(
  val context: Context,
  private val callback: ApiCallback<T>
) {

  /**
   * Headers come from the first SystemUser row on each send. With no user, the user id is empty
   * and Authorization is just "Bearer ". If Realm throws, the headers set so far are still
   * returned. The Realm is closed either way.
   */
  private fun buildHeaders(): Map<String, String> {
    var realm: Realm? = null
    val headers = HashMap<String, String>()
    try {
      realm = Realm.getDefaultInstance()
      val user = realm.where(SystemUser::class.java).findFirst()
      headers["Accept"] = "application/json"
      headers["Content-Type"] = "application/json"
      headers["ic-client"] = "android-app"
      headers["ic-client-version"] = "v1.54.139"
      headers["ic-user-app-id"] = user?.appUserId ?: ""
      headers["ic-system"] = "android"
      headers["Authorization"] = "Bearer " + (user?.accessToken ?: "")
    } catch (e: RealmException) {
      e.printStackTrace()
      FirebaseCrashlytics.getInstance().recordException(e)
    } finally {
      RealmUtils.closeRealm(realm)
    }
    return headers
  }

  fun performRequest(method: Int, url: String, tag: String, body: JSONObject?) {
    // A null body selects a StringRequest whose listener refreshes on each 421. A body selects a
    // JsonObjectRequest whose listener joins a refresh already running.
    val request = if (body == null) {
      object : StringRequest(method, url, Response.Listener<String> { response: String? ->
        Log.d(tag, "Response: $response")
        /**
         * The cast is unchecked under erasure, so T must be String here and JSONObject in the
         * branch below. A mismatch fails only where the callback uses the value.
         */
        callback.onSuccess(response as T)
      }, RefreshRetryErrorListener(method, url, tag, body)) {
        // Request headers
        override fun getHeaders(): Map<String, String> {
          return buildHeaders()
        }
      }
    } else {
      object : com.android.volley.toolbox.JsonObjectRequest(method, url, body, Response.Listener<JSONObject> { response: JSONObject? ->
        Log.d(tag, "Response: $response")
        callback.onSuccess(response as T)
      }, ThrottledRefreshErrorListener(method, url, tag, body)) {
        // Request headers
        override fun getHeaders(): Map<String, String> {
          return buildHeaders()
        }
      }
    }
    // Volley neither stores nor serves cached responses, so each call reaches the server.
    request.setShouldCache(false)
    RequestManager.getInstance(context.applicationContext).enqueue(request, tag)
  }

  /**
   * Sets refreshing at the start. It is cleared when building the body fails, when the fetch
   * fails, or when the Realm write finishes.
   */
  private fun refreshAccessToken(context: Context, refreshToken: String, onRefreshed: () -> Unit) {
    refreshing = true
    val future = com.android.volley.toolbox.RequestFuture.newFuture<JSONObject>()
    try {
      val body = JSONObject()
      body.put("grant_type", "refresh_token")
      body.put("refresh_token", refreshToken)
      body.put("client_id", "YOUR_CLIENT_ID")
      body.put("client_secret", "YOUR_CLIENT_SECRET")
      // Method 1 is Volley's POST. The future is both listener and error listener, so get() below
      // returns the JSON or throws.
      val request = com.android.volley.toolbox.JsonObjectRequest(
        1, Main_Application.getProductionServerUrl() + "/oauth/token/",
        body, future, future
      )
      request.setShouldCache(false)
      // 12 s timeout and one retry. A multiplier of 0 keeps the retry's timeout at 12 s.
      request.setRetryPolicy(DefaultRetryPolicy(12000, 1, 0f))
      RequestManager.getInstance(context).addToQueue(request)
    } catch (e: JSONException) {
      e.printStackTrace()
      refreshing = false
      return
    }
    // Waited for off the main thread: Volley delivers the token response on the main thread.
    io.reactivex.Completable.fromRunnable(Runnable {
    try {
      // Blocks until the token request has finished
      val response = future.get()
      // executeTransactionAsync delivers its callbacks on the calling thread, which needs a
      // Looper, so the write starts from the main thread.
      android.os.Handler(android.os.Looper.getMainLooper()).post {
      val realm = Realm.getDefaultInstance()
      realm.executeTransactionAsync(Realm.Transaction { transactionRealm: Realm ->
        var user = transactionRealm.where(SystemUser::class.java).findFirst()
        // With no stored user, a new one is created and filled.
        if (user == null) user = SystemUser()
        try {
          // Only keys that are present and non-null are copied. If parsing throws midway, the
          // fields already set are kept and the user is still saved.
          if (response.hasNonNullField("data")) {
            val data = response.getJSONObject("data")
            if (data.hasNonNullField("refresh_token")) {
              user.setRefreshTokenFromJson(data.getString("refresh_token"))
            }
            if (data.hasNonNullField("token_type")) {
              user.setTokenTypeFromJson(data.getString("token_type"))
            }
            if (data.hasNonNullField("expires_in")) {
              user.setExpiresInFromJson(data.getLong("expires_in"))
            }
            if (data.hasNonNullField("access_token")) {
              user.setAccessTokenFromJson(data.getString("access_token"))
            }
          }
        } catch (e: JSONException) {
          e.printStackTrace()
        }
        transactionRealm.copyToRealmOrUpdate(user)
      }, RefreshSuccessCallback(realm, onRefreshed), RefreshErrorCallback(realm))
      }
    } catch (e: Exception) {
      // ExecutionException wraps the VolleyError from the future, and that cause is what the
      // callback receives. Only these two kinds are reported.
      if (e is ExecutionException || e is InterruptedException) {
        val volleyError = VolleyError(e.cause)
        refreshing = false
        // The 421 was not passed on: the caller learns here that its request was not repeated.
        android.os.Handler(android.os.Looper.getMainLooper()).post { callback.onError(volleyError) }
      }
    }
    }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).subscribe()
  }

  /**
   * A key mapped to JSON null counts as absent, so a null value never overwrites a stored token.
   */
  private fun JSONObject.hasNonNullField(key: String): Boolean {
    return this.has(key) && !this.isNull(key)
  }

  private class RefreshSuccessCallback internal constructor(
    private val realm: Realm,
    private val onRefreshed: () -> Unit
  ) : Realm.Transaction.OnSuccess {

    /**
     * The flag is cleared before onRefreshed, so the repeated request finds no refresh running and
     * reads the new token in its headers.
     */
    override fun onSuccess() {
      RealmUtils.closeRealm(realm)
      refreshing = false
      onRefreshed()
    }
  }

  private class RefreshErrorCallback internal constructor(
    private val realm: Realm
  ) : Realm.Transaction.OnError {

    /**
     * onRefreshed does not run here, so the original request is not repeated; the error is only
     * recorded.
     */
    override fun onError(error: Throwable) {
      RealmUtils.closeRealm(realm)
      refreshing = false
      FirebaseCrashlytics.getInstance().recordException(error)
    }
  }

  /**
   * Used for requests without a body. It does not check refreshing, so each 421 starts its own
   * token request.
   */
  private inner class RefreshRetryErrorListener(
    private val method: Int,
    private val url: String,
    private val tag: String,
    private val body: JSONObject?
  ) : Response.ErrorListener {

    override fun onErrorResponse(error: VolleyError) {
      // Status 421: the access token has to be refreshed before retrying
      if (error != null && error.networkResponse != null && error.networkResponse.statusCode == 421) {
        val refreshToken = SystemUser.getRefreshToken()
        refreshAccessToken(context, refreshToken) { performRequest(method, url, tag, body) }
      }
      Log.d(tag, "Error.Response", error)
      // A 421 is not passed on: the callback gets the answer of the repeated request, as with a body.
      if (error?.networkResponse?.statusCode != 421) callback.onError(error)
    }
  }

  /**
   * Used for requests with a body. On 421 it waits for a refresh that is already running instead
   * of starting another.
   */
  private inner class ThrottledRefreshErrorListener(
    private val method: Int,
    private val url: String,
    private val tag: String,
    private val body: JSONObject?
  ) : Response.ErrorListener {

    override fun onErrorResponse(error: VolleyError) {
      // Status 421: the access token has to be refreshed before retrying
      if (error != null && error.networkResponse != null && error.networkResponse.statusCode == 421) {
        if (refreshing) {
          // Wait up to 30 seconds for the running refresh, then retry
          io.reactivex.Completable.fromRunnable(Runnable {
            // If the running refresh ends after 4.5 s, the check after the fifth sleep sees the
            // flag false, so the retry goes out about 5 s later. If the flag never clears, the
            // retry goes out after 30 sleeps anyway.
            var count = 0
            while (count < 30 && refreshing) {
              Thread.sleep(1000)
              count++
            }
            performRequest(method, url, tag, body)
          })
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .subscribe()
        } else {
          val refreshToken = SystemUser.getRefreshToken()
          refreshAccessToken(context, refreshToken) { performRequest(method, url, tag, body) }
        }
      } else {
        Log.d(tag, "Error.Response", error)
        callback.onError(error)
      }
    }
  }

  companion object {

    // Set while an access token refresh is in progress
    @Volatile
    var refreshing = false
  }
}

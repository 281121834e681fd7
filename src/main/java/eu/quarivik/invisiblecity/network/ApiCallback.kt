/*
 * Receives the outcome of an ApiRequest: a result or Volley's error.
 */
package eu.quarivik.invisiblecity.network

import com.android.volley.VolleyError

interface ApiCallback<T> {
  fun onSuccess(result: T)
  fun onError(error: VolleyError)
}

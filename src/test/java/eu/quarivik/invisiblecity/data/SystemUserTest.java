/*
 * These tests exercise SystemUser's account calls and ApiRequest's token refresh against the
 * backend. Results are observed in the store and through every request the app's Volley queue
 * finishes. recordRequests waits for the user record and adds a RequestFinishedListener, and count
 * tallies the finished requests by url ending. createAccount, the first step of most tests,
 * returns once the record has a server id and an access token. The token tests expire tokens on
 * the server and then count the retried requests and refresh requests.
 */
package eu.quarivik.invisiblecity.data;

import static org.junit.Assert.*;
import static java.nio.charset.StandardCharsets.UTF_8;

import android.app.Application;
import android.util.Base64;

import backend.BackendServer;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;

import eu.quarivik.invisiblecity.AppTestCase;
import eu.quarivik.invisiblecity.Main_Application;
import eu.quarivik.invisiblecity.components.RequestManager;
import eu.quarivik.invisiblecity.network.ApiCallback;
import eu.quarivik.invisiblecity.network.ApiRequest;

import io.realm.Realm;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** The app's account on the backend: creation, updates, and the refresh of an expired access token. */
@RunWith(RobolectricTestRunner.class)
public class SystemUserTest extends AppTestCase {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Realm realm = Realm.getDefaultInstance();
    /** Every request the app's queue finished. */
    private final List<Request<?>> requests = Collections.synchronizedList(new ArrayList<>());
    /**
     * The same listener instance is removed in stopRecording, so it doesn't keep recording after
     * its test.
     */
    private final RequestQueue.RequestFinishedListener<Object> recorder = requests::add;

    @Before
    public void recordRequests() {
        // The result is not asserted, because tests that delete the record go on without it.
        waitFor(() -> user() != null, 2000);
        RequestManager.getInstance(app).getRequestQueue().addRequestFinishedListener(recorder);
    }

    @After
    public void stopRecording() {
        RequestManager.getInstance(app).getRequestQueue().removeRequestFinishedListener(recorder);
    }

    private SystemUser user() {
        return realm.where(SystemUser.class).findFirst();
    }

    private long count(String urlEnd) {
        // Streams over a copy so that requests finishing meanwhile can't disturb the iteration.
        // endsWith("/api/v2/users") matches account creation but not "/users/self".
        return new ArrayList<>(requests).stream().filter(r -> r.getUrl().endsWith(urlEnd)).count();
    }

    private void createAccount() {
        SystemUser.createUser(app);
        // A server id of 0 or more and a non-empty access token together mean the backend has
        // answered the create request.
        assertTrue(waitFor(() -> user().getServerId() >= 0 && !user().getAccessToken().isEmpty(), 5000));
    }

    @Test
    public void createUserSendsOneEncryptedRequestAndStoresTheAccount() throws Exception {
        SystemUser.createUser(app);
        SystemUser.createUser(app); // the first is still pending under its tag: not sent again
        assertTrue(waitFor(() -> user().getServerId() >= 0, 5000));
        // Waits so that a second create request, had one been sent, would have finished before the
        // counting.
        settle(300);

        assertEquals(1, count("/api/v2/users"));
        assertFalse(user().getAccessToken().isEmpty());
        assertFalse(SystemUser.getRefreshToken().isEmpty());

        // Authentication: Base64 JSON of iv, value and an HMAC of base64(iv) + base64(value), all under the app's key
        Map<String, String> headers = requests.stream().filter(r -> r.getUrl().endsWith("/users")).findFirst().get().getHeaders();
        // The header carries the same app user id that the store holds.
        assertEquals(user().getAppUserId(), headers.get("ic-user-app-id"));
        JSONObject payload = new JSONObject(new String(decode(headers.get("Authentication")), UTF_8));
        SecretKeySpec key = new SecretKeySpec("DEFAULT_KEY_PLACEHOLDER_32_BYTES".getBytes(UTF_8), "AES");
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(key);
        // The MAC covers the base64 strings of iv and value joined together, not the decoded
        // bytes.
        byte[] expected = mac.doFinal((payload.getString("iv") + payload.getString("value")).getBytes(UTF_8));
        // %064x pads the hex to 64 digits, because BigInteger drops leading zero bytes. A MAC
        // starting with byte 0x0a would otherwise lose its leading 0.
        assertEquals(String.format("%064x", new BigInteger(1, expected)), payload.getString("mac"));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(decode(payload.getString("iv"))));
        JSONObject plain = new JSONObject(new String(cipher.doFinal(decode(payload.getString("value"))), UTF_8));
        // The timestamp is in seconds and must lie within 60 of the current time.
        assertEquals(System.currentTimeMillis() / 1000.0, plain.getLong("timestamp"), 60);
    }

    private static byte[] decode(String base64) {
        // NO_WRAP decodes without expecting line breaks in the text.
        return Base64.decode(base64, Base64.NO_WRAP);
    }

    @Test
    public void updateUserWithAnExpiredTokenRefreshesItAndRetriesOnce() throws Exception {
        createAccount();
        String oldToken = user().getAccessToken();
        // Tokens expire on the server only; the stored access token is unchanged, so the next
        // request is rejected.
        BackendServer.expireAccessTokens();

        // Both fields are sent in one update, and the wait below is on the push token.
        SystemUser.updateUser(app, new JSONObject().put("push_token", "push-1").put("city_id", 2));
        assertTrue(waitFor(() -> "push-1".equals(user().getPushToken()), 5000));
        settle(300);

        // City 2 is read from the stored user, which takes it from the server's answer to the
        // retry.
        assertEquals(2, user().getCurrentCityId()); // from the server's answer to the retry
        assertNotEquals(oldToken, user().getAccessToken());
        // Two requests to /users/self: the rejected first one and the retry sent with the
        // refreshed token.
        assertEquals(2, count("/users/self"));
        assertEquals(1, count("/oauth/token/"));
    }

    @Test
    public void apiRequestWithAnExpiredTokenRefreshesItAndRetries() {
        createAccount();
        BackendServer.expireAccessTokens();
        List<Object> results = new ArrayList<>();
        // Method 1 is POST in Volley's numbering. Successes add the body text and errors add the
        // HTTP status, so results holds both kinds.
        new ApiRequest<String>(app, new ApiCallback<String>() {
            @Override
            public void onSuccess(String result) {
                results.add(result);
            }

            @Override
            public void onError(VolleyError error) {
                results.add(error.networkResponse.statusCode);
            }
        }).performRequest(1, Main_Application.getProductionServerUrl() + "/venues/11/follow", "FOLLOW_11", null);

        // The wait is for a String, so an error status added earlier does not end it.
        assertTrue(waitFor(() -> results.stream().anyMatch(r -> r instanceof String), 5000));
        assertTrue(results.get(results.size() - 1).toString().contains("ok"));
        // The refresh runs once, and only the retried follow succeeds.
        assertEquals(1, count("/oauth/token/"));
    }

    @Test
    public void apiRequestWhoseTokenRefreshFailsReportsAnError() {
        createAccount();
        BackendServer.expireAccessTokens();
        // A stored refresh token the server doesn't accept, so the refresh itself fails.
        realm.executeTransaction(r -> user().setRefresh_token("revoked"));
        List<VolleyError> errors = new ArrayList<>();
        new ApiRequest<String>(app, new ApiCallback<String>() {
            @Override
            public void onSuccess(String result) {
            }

            @Override
            public void onError(VolleyError error) {
                errors.add(error);
            }
        }).performRequest(1, Main_Application.getProductionServerUrl() + "/venues/11/follow", "FOLLOW_11", null);

        // Passes once any error reaches onError within 5 s.
        assertTrue(waitFor(() -> !errors.isEmpty(), 5000));
    }

    /** The store before the app's user record is written, as a push token or a city may find it. */
    private void deleteUser() {
        // Removes every SystemUser record in one transaction.
        realm.executeTransaction(r -> r.where(SystemUser.class).findAll().deleteAllFromRealm());
    }

    @Test
    public void accountMadeBeforeTheLocalRecordIsStored() {
        deleteUser();
        SystemUser.createUser(app);
        // createUser writes a new record even when none exists, and the server id fills in that
        // record.
        assertTrue(waitFor(() -> user() != null && user().getServerId() >= 0, 5000));
        assertFalse(SystemUser.getRefreshToken().isEmpty());
    }

    @Test
    public void cityPickedBeforeTheLocalRecordIsStoredAndPushed() {
        deleteUser();
        SystemUser.updateCity(1, "Berlin");
        // the push after the write makes the account
        assertTrue(waitFor(() -> user() != null && user().getServerId() >= 0, 5000));
        // The city id and name come from updateCity's own write.
        assertEquals(1, user().getCityId());
        assertEquals("Berlin", user().getSelectedCity());
    }

    @Test
    public void newAccountFollowsLocalFavoritesAndFollowedVenuesComeBack() {
        realm.executeTransaction(r -> {
            // Both venues are favorites before the account exists.
            for (int id : new int[]{11, 15}) { // 15 is deleted on the server
                Venue venue = new Venue();
                venue.setVenueId(id);
                venue.setFavorite(true);
                r.copyToRealmOrUpdate(venue);
            }
        });
        // Creating the account sends a follow for each local favorite.
        createAccount();
        assertTrue(waitFor(() -> !venue(15).isFavorite(), 5000)); // the 404 drops the local favorite
        assertTrue(venue(11).isFavorite());

        // Clearing the flag locally lets fetchFollowedVenues show that the server still holds the
        // follow.
        realm.executeTransaction(r -> venue(11).setFavorite(false));
        Venue.fetchFollowedVenues(app);
        // Waiting also for isRegistered makes the check cover the user record as well as the
        // venue.
        assertTrue(waitFor(() -> venue(11).isFavorite() && user().isRegistered(), 5000));
        // The name comes from the server, since the local copy was stored with only its id.
        assertEquals("Spreeufer Club", venue(11).getName());
        assertFalse(venue(15).isFavorite());
    }

    private Venue venue(int id) {
        return realm.where(Venue.class).equalTo("id", id).findFirst();
    }
}

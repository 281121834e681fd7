/*
 * Tests the city picker Activity_ChangeLocation and how a picked, moved or deleted city reaches
 * the stored user, Main_Application's static city fields, the backend and the main screen. Picker
 * screens are built directly by picker; rows reads the list as text (a row without the city text
 * view reads "footer"), and assertRows and click drive the list by those texts. Realm writes
 * through write stand in for syncs, simulated locations feed the closest-city row, and
 * backendCityId asks the backend itself which city it holds for the account. After each test only
 * the main screen of the deleted-city test is closed; pickers are left as they are.
 */
package eu.quarivik.invisiblecity.view.change_location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import backend.BackendServer;

import com.afollestad.materialdialogs.MaterialDialog;

import eu.quarivik.invisiblecity.AppTestCase;
import eu.quarivik.invisiblecity.BaseActivity;
import eu.quarivik.invisiblecity.Main_Application;
import eu.quarivik.invisiblecity.R;
import eu.quarivik.invisiblecity.data.City;
import eu.quarivik.invisiblecity.data.SystemUser;

import io.realm.Realm;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class ChangeLocationTest extends AppTestCase {
    /**
     * The location row and the Planet Earth row always lead the list, whatever the search or the
     * stored cities.
     */
    private static final String LOCATION_OFF = "Closest city: Location is off", EARTH = "Planet Earth";
    /**
     * The unfiltered list: the two fixed rows, then the backend's three cities by name.
     */
    private static final String[] ALL = {LOCATION_OFF, EARTH, "Berlin", "Hamburg", "Mountain View"};

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set only by the deleted-city test; stays null elsewhere, so closeMainScreen does nothing.
     */
    private ActivityController<BaseActivity> main;

    /** The main screen's lists stay registered for the app's events until it is destroyed. */
    @After
    public void closeMainScreen() {
        if (main != null) {
            main.close();
        }
    }

    /** waitFor with the main looper's clock keeping pace, so the app's delayed posts run too. */
    private static boolean until(BooleanSupplier condition) {
        // Returns false on timeout instead of failing, so callers wrap it in assertTrue or follow
        // it with an assertEquals.
        return waitFor(condition, 5000);
    }

    /**
     * Runs the change in one transaction on the default Realm, which commits it or cancels it if
     * the change throws, then closes that instance.
     */
    private static void write(Consumer<Realm> change) {
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(change::accept);
        realm.close();
    }

    /** The city of the app's account on the backend, from the user it returns for an update that changes nothing. */
    private static int backendCityId() {
        // A one-slot array, because the lambda below must store the token and a lambda cannot
        // assign a local.
        String[] token = new String[1];
        // Used for its side effect: the lambda copies the stored user's access token into the
        // array.
        userIs(u -> (token[0] = u.getAccessToken()) != null);
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(Main_Application.getProductionServerUrl() + "/users/self").openConnection();
            // An empty JSON body changes nothing, but the response still carries the whole user,
            // including city_id.
            c.setRequestMethod("PATCH");
            c.setRequestProperty("Authorization", "Bearer " + token[0]);
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write("{}".getBytes(StandardCharsets.UTF_8));
            }
            // optInt gives 0 when data has no city_id; any failure, from the connection to the
            // JSON, becomes an AssertionError.
            return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("data").optInt("city_id");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The extra's name serves as both key and value; null adds no extra, and the tests pass only
     * "TUTORIAL".
     */
    private static Activity_ChangeLocation picker(String extra) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Activity_ChangeLocation.class);
        if (extra != null) {
            intent.putExtra(extra, extra);
        }
        return Robolectric.buildActivity(Activity_ChangeLocation.class, intent).setup().get();
    }

    private static CharSequence text(View view) {
        // Null for any view that is not a TextView; String.valueOf later turns that into the text
        // "null".
        return view instanceof TextView ? ((TextView) view).getText() : null;
    }

    private static List<String> rows(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.changelocation_city_list);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.viewholder_changelocation_city_text);
            // The footer row has no city text view, so it is listed as "footer".
            texts.add(text == null ? "footer" : text.getText().toString());
        }
        return texts;
    }

    private static void assertRows(Activity activity, String... expected) {
        List<String> want = Arrays.asList(expected);
        // The wait's result is ignored; the assertEquals after it gives a message with both lists
        // when the wait timed out.
        until(() -> rows(activity).equals(want));
        assertEquals(want, rows(activity));
    }

    private static void click(Activity activity, String row) {
        RecyclerView list = activity.findViewById(R.id.changelocation_city_list);
        // rows and getChildAt share one index, since both walk the attached children in order;
        // settle(200) lets the work the click posts run.
        list.getChildAt(rows(activity).indexOf(row)).performClick();
        settle(200);
    }

    private void createBackendUser() {
        SystemUser.createUser(app);
        // Nothing is sent to the backend until the user has a server id, so tests that check the
        // backend wait for one first.
        assertTrue(until(() -> userIs(u -> u.getServerId() > 0)));
    }

    @Test
    public void citiesLoadFilterAndPickedCityIsStoredAndSentToBackend() {
        createBackendUser();
        Activity_ChangeLocation picker = picker(null);
        assertRows(picker, ALL);

        EditText search = picker.findViewById(R.id.searchbar_cancel_search_input);
        search.setText("xyz");
        assertRows(picker, LOCATION_OFF, EARTH, "footer");
        search.setText(" HAM");
        assertRows(picker, LOCATION_OFF, EARTH, "Hamburg");

        click(picker, "Hamburg");
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertTrue(picker.isFinishing());
        assertTrue(until(() -> userIs(u -> u.getCityId() == 2 && u.getSelectedCity().equals("Hamburg"))));
        assertEquals("Hamburg", Main_Application.cityName);
        assertEquals(2, Main_Application.cityId);
        // Polled, because the update reaches the backend after the picker has finished.
        assertTrue("city sent to the backend", until(() -> backendCityId() == 2));

        Activity_ChangeLocation again = picker(null);
        assertRows(again, ALL);
        click(again, "Hamburg");
        assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());
        assertTrue(again.isFinishing());
    }

    @Test
    public void aRowMovedByANewlyStoredCityPicksItsOwnCity() {
        Activity_ChangeLocation picker = picker(null);
        assertRows(picker, ALL);
        // a city stored as a later sync stores it, listed before Berlin
        write(r -> r.copyToRealmOrUpdate(city(6, "Aachen")));
        assertRows(picker, LOCATION_OFF, EARTH, "Aachen", "Berlin", "Hamburg", "Mountain View");

        click(picker, "Berlin");
        assertTrue(until(() -> userIs(u -> u.getCityId() == 1 && u.getSelectedCity().equals("Berlin"))));
    }

    /** An active city as a sync stores it. */
    private static City city(int id, String name) {
        City city = new City();
        city.setCityId(id);
        city.setName(name);
        // The lowercase search name is what the picker's search matches against.
        city.setSearchName(name.toLowerCase());
        return city;
    }

    private void locatedNearBerlin() {
        locatedAt(52.51, 13.39);
    }

    private void locatedAt(double latitude, double longitude) {
        // Both location permissions are granted before the location is simulated, which sets the
        // last known location and notifies listeners.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        // The fix is stamped with the current time, so it counts as recent.
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
    }

    @Test
    public void closestCityFromLocationIsPickedAndFromTutorialOpensMainScreen() {
        createBackendUser();
        locatedNearBerlin();
        Activity_ChangeLocation picker = picker("TUTORIAL");
        assertRows(picker, "Closest city: Berlin", EARTH, "Berlin", "Hamburg", "Mountain View");

        click(picker, "Closest city: Berlin");
        assertTrue(until(() -> userIs(u -> u.getCityId() == 1 && u.getSelectedCity().equals("Berlin"))));
        Intent next = shadowOf(picker).getNextStartedActivity();
        assertEquals(BaseActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(picker.isFinishing());
    }

    @Test
    public void aDeviceFarFromEveryCityIsOfferedTheNearestOne() {
        locatedAt(35.68, 139.69); // Tokyo
        assertRows(picker(null), "Closest city: Mountain View", EARTH, "Berlin", "Hamburg", "Mountain View");
    }

    @Test
    public void backendDownShowsErrorRowAndTappingItRetries() throws IOException {
        locatedNearBerlin();
        BackendServer.stop();
        Activity_ChangeLocation picker = picker(null);
        String error = "Closest city: no internet";
        boolean errorShown = until(() -> rows(picker).equals(Arrays.asList(error, EARTH)));
        // until returns rather than throws, so the server is always started again before the
        // assertion can fail.
        BackendServer.start(BackendServer.DEFAULT_PORT);
        assertTrue("no cities and the error row", errorShown);

        click(picker, error);
        assertTrue(until(() -> rows(picker).get(0).equals("Closest city: Berlin")));
        assertFalse("the error row picks nothing", picker.isFinishing());
    }

    @Test
    public void cityDeletedOnServerIsClearedOnSyncAndMainScreenWarnsOnceAndListsPlanetEarth() {
        assertTrue(until(() -> SystemUser.hasServerId(app))); // the account's answer stores the user again
        // The user and the static fields are set to match, as they would be after a start with
        // that city stored.
        write(r -> {
            SystemUser user = r.where(SystemUser.class).findFirst();
            user.setCityIdValue(5);
            user.setSelectedCityValue("Bonn");
        });
        Main_Application.cityName = "Bonn";
        Main_Application.cityId = 5;
        main = Robolectric.buildActivity(BaseActivity.class).setup();
        picker(null); // its sync brings the live cities only, Bonn is deleted
        assertTrue(until(() -> userIs(u -> u.getCityId() == 0 && u.getSelectedCity().isEmpty() && u.isTermsAccepted())));
        assertEquals("", Main_Application.cityName);
        assertEquals(0, Main_Application.cityId);

        // Pause then resume replays a return to the main screen.
        main.pause().resume(); // back from the picker
        // Counts showing MaterialDialogs whose custom content view's text contains "no longer
        // listed"; exactly one.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d.isShowing() && d instanceof MaterialDialog
                && String.valueOf(text(((MaterialDialog) d).getView().getContentLayout().getCustomView())).contains("no longer listed")).count());
        assertEquals(EARTH, ((TextView) main.get().findViewById(R.id.base_toolbar_city_title)).getText().toString());
        assertTrue("warned once", until(() -> userIs(u -> !u.isTermsAccepted())));
        RecyclerView list = main.get().findViewById(R.id.fragment_main_list);
        assertTrue("Planet Earth's first page, not Bonn's nothing", waitFor(() -> list.getAdapter().getItemCount() == 12, 8000));
        // the drawer's venues are every city's too, as after a Planet Earth pick
        ((DrawerLayout) main.get().findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        RecyclerView venues = main.get().findViewById(R.id.navigation_venues_list_venues);
        // Venues of Hamburg, Berlin and Mountain View must all be present.
        assertTrue(waitFor(() -> names(venues).containsAll(List.of("Hafenbuehne", "Kulturhaus Mitte", "Shoreline Hall")), 8000));
    }
}

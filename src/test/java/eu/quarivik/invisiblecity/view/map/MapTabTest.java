/*
 * Drives the map tab of BaseActivity under Robolectric against the local BackendServer and checks
 * the map's markers and its info window. Every test first calls openMap. It waits for the stored
 * SystemUser and City rows, makes city 1 Berlin, builds BaseActivity, clicks the second bottom tab
 * and catches the GoogleMap of the nested SupportMapFragment in the map field. The helpers
 * markers, marker and windowTitles then read that map and the view tree of mapWindow, with find
 * doing the tree walk. Markers are compared only by their LatLng and collected into a set, so
 * their order and any markers sharing a position do not count.
 */
package eu.quarivik.invisiblecity.view.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import backend.BackendServer;

import eu.quarivik.invisiblecity.AppTestCase;
import eu.quarivik.invisiblecity.BaseActivity;
import eu.quarivik.invisiblecity.Main_Application;
import eu.quarivik.invisiblecity.R;
import eu.quarivik.invisiblecity.data.City;
import eu.quarivik.invisiblecity.data.Event;
import eu.quarivik.invisiblecity.data.EventLocation;
import eu.quarivik.invisiblecity.data.SystemUser;
import eu.quarivik.invisiblecity.filter.ListScope;
import eu.quarivik.invisiblecity.view.event.Activity_Event;

import io.realm.Realm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The main screen's map page against the backend stand-in's Berlin venues and events (seed.json). */
@RunWith(RobolectricTestRunner.class)
public class MapTabTest extends AppTestCase {

    /**
     * Expected marker positions; markers() and marker() compare by LatLng equality, so these must
     * match the coordinates the app gives its markers exactly.
     */
    private static final LatLng KULTURHAUS = new LatLng(52.5219, 13.4132);
    private static final LatLng SPREEUFER = new LatLng(52.5005, 13.4421);
    private static final LatLng LAB = new LatLng(52.5306, 13.3830);

    private BaseActivity activity;
    /**
     * The child fragment under R.id.main_map inside MapTabFragment; windowTitles and find search
     * its view for the info window's pages, cards and dots.
     */
    private Fragment mapWindow;
    /**
     * Filled by the getMapAsync callback in openMap and read only after openMap has waited for it.
     */
    private GoogleMap map;

    @Test
    public void mapShowsTheEventPlacesAndAMarkersWindowOpensItsEvents() {
        openMap();
        // Set equality, so an extra marker anywhere fails this as much as a missing one.
        assertTrue(waitFor(() -> markers().equals(new HashSet<>(Arrays.asList(KULTURHAUS, SPREEUFER, LAB))), 8000));
        // A delta of 0 requires the camera zoom to be exactly 13.
        assertEquals(13f, map.getCameraPosition().zoom, 0f);

        // a place with several events: its window is as wide as its 250dp cards and as high as
        // their texts, not the whole map, with the page dots under them
        map.performMarkerClick(marker(KULTURHAUS));
        assertTrue(waitFor(() -> windowTitles().size() > 1, 5000));
        List<View> pagers = new ArrayList<>(), dates = new ArrayList<>();
        find(mapWindow.getView(), R.id.viewholder_infoview_viewpager_pager, pagers);
        View pager = pagers.get(0), dots = mapWindow.getView().findViewById(R.id.viewholder_infoview_dots_indicator);
        // 250dp in pixels, rounded as here: at density 1.0 this is 250 px, at 2.0 it is 500 px,
        // and the pager must have exactly that width.
        int cardWidth = Math.round(250 * activity.getResources().getDisplayMetrics().density);
        assertTrue(waitFor(() -> pager.getWidth() == cardWidth && dots.getHeight() > 0, 5000));
        find(pager, R.id.viewholder_maps_infowindow_date_text, dates);
        // The pager must end exactly at the lowest bottom edge among its date texts; getBottom is
        // measured in each date view's own parent, so this compares against the card layout, not
        // the screen.
        assertEquals(pager.getHeight(), dates.stream().mapToInt(View::getBottom).max().getAsInt());

        // Clicking a second marker must replace the window's pages with that place's events.
        map.performMarkerClick(marker(LAB));
        // The first page of events has the Lab's workshop; its exhibition is on the second page.
        assertTrue(waitFor(() -> windowTitles().equals(List.of("Kids Workshop")), 5000));
        TextView loadMore = activity.findViewById(R.id.fragment_map_main_text_ballon);
        loadMore.performClick();
        // List equality, so the second page's event must come after the first page's, not merely
        // be present.
        assertTrue(waitFor(() -> windowTitles().equals(Arrays.asList("Kids Workshop", "Autumn Exhibition")), 5000));
        assertTrue(waitFor(() -> loadMore.getText().toString().equals("All events loaded"), 5000));

        List<View> cards = new ArrayList<>();
        find(mapWindow.getView(), R.id.viewholder_maps_infowindow_container, cards);
        cards.get(0).performClick();
        // The click starts Activity_Event through the shadow; getIntExtra falls back to 0, so a
        // missing EVENT_OBJECT extra fails instead of passing.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Activity_Event.class.getName(), opened.getComponent().getClassName());
        assertEquals(1030, opened.getIntExtra("EVENT_OBJECT", 0));
    }

    @Test
    public void searchLeavesOnlyTheMatchingPlacesOnTheMap() {
        openMap();
        assertTrue(waitFor(() -> markers().size() == 3, 8000));
        ((EditText) activity.findViewById(R.id.base_toolbar_search_input)).setText("workshop");
        // Typing in the toolbar search must reduce the markers to exactly the Lab's position.
        assertTrue(waitFor(() -> markers().equals(Set.of(LAB)), 8000));
    }

    @Test
    public void placesDeletedTogetherLeaveTheMapTogether() {
        openMap();
        assertTrue(waitFor(() -> markers().size() == 3, 8000));
        // one transaction drops two places that neighbour in the map's results
        Realm realm = Realm.getDefaultInstance();
        // Walks a copy of the results, so the rows deleted inside the loop do not change the list
        // being iterated; the exact double comparison keeps only rows at LAB's latitude.
        realm.executeTransaction(r -> {
            for (EventLocation place : new ArrayList<>(r.where(EventLocation.class).findAll())) {
                if (place.getLatitude() != LAB.latitude) {
                    place.deleteFromRealm();
                }
            }
        });
        realm.close();
        // Both deleted places must disappear, leaving the Lab as the only marker.
        assertTrue(waitFor(() -> markers().equals(Set.of(LAB)), 5000));
    }

    @Test
    public void backFromSavedModeASavedEventLeavesAllPlacesOnTheMap() {
        openMap();
        assertTrue(waitFor(() -> markers().size() == 3, 8000));
        View lantern = activity.findViewById(R.id.base_toolbar_lantern);
        // The first click must switch to ListScope.SAVED, and the lantern must be enabled again
        // before the second click is sent.
        lantern.performClick();
        assertTrue(waitFor(() -> Main_Application.mode == ListScope.SAVED && lantern.isEnabled(), 5000));
        lantern.performClick();
        assertTrue(waitFor(() -> Main_Application.mode == ListScope.ALL && markers().size() == 3, 8000));

        Realm realm = Realm.getDefaultInstance();
        // Sets a reminder on stored event 1030 while the map is back in ALL mode; userIsSaving
        // then waits for the flag to reach Realm.
        Event.scheduleReminder(activity, realm.where(Event.class).equalTo("id", 1030).findFirst(), "TEST");
        realm.close();
        assertTrue(waitFor(() -> userIsSaving(1030), 5000));
        // Gives the map time to react to the change before the count is checked once, without
        // polling.
        settle(1000);
        assertEquals(3, markers().size());
    }

    @Test
    public void aFailedLoadMoreWithNoPlacesShownCanBeTriedAgain() throws Exception {
        openMap();
        TextView loadMore = activity.findViewById(R.id.fragment_map_main_text_ballon);
        assertTrue(waitFor(() -> markers().size() == 3 && loadMore.getText().toString().equals("Load more"), 8000));
        // With the server down, a new search cannot load, so the map must end up empty while still
        // offering "Load more".
        BackendServer.stop();
        try {
            ((EditText) activity.findViewById(R.id.base_toolbar_search_input)).setText("zzz");
            assertTrue(waitFor(() -> markers().isEmpty() && loadMore.getText().toString().equals("Load more"), 8000));
            loadMore.performClick();
            // A failed load must leave the button at "Load more" rather than at "All events
            // loaded", so it can be pressed again.
            assertTrue(waitFor(() -> loadMore.getText().toString().equals("Load more"), 8000));
        } finally {
            // Restarted in finally, so the server is back on DEFAULT_PORT even when an assertion
            // above fails.
            BackendServer.start(BackendServer.DEFAULT_PORT);
        }
        // The retry now reaches the server and finishes the list.
        loadMore.performClick();
        assertTrue(waitFor(() -> loadMore.getText().toString().equals("All events loaded"), 8000));
    }

    /** Berlin, chosen from the synced cities as the city picker does, then the main screen's map tab. */
    private void openMap() {
        // The SystemUser row must exist before cities are loaded and the user's city is changed.
        assertTrue(waitFor(() -> stored(SystemUser.class), 5000));
        City.loadCities(Main_Application.instance, "TEST");
        assertTrue(waitFor(() -> stored(City.class), 5000));
        // Selects city 1 as Berlin and waits until Main_Application.cityId reflects it, so the map
        // opens on Berlin's places.
        SystemUser.updateCity(1, "Berlin");
        assertTrue(waitFor(() -> Main_Application.cityId == 1, 5000));
        activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.list_map_bottom_tabs)).getChildAt(0)).getChildAt(1).performClick();
        // If no MapTabFragment is attached, mapWindow stays null and the next line fails with a
        // NullPointerException; if several are attached, the last one wins.
        for (Fragment page : activity.getSupportFragmentManager().getFragments()) {
            if (page instanceof MapTabFragment) {
                mapWindow = page.getChildFragmentManager().findFragmentById(R.id.main_map);
            }
        }
        ((SupportMapFragment) mapWindow.getChildFragmentManager().findFragmentById(R.id.mapFragment)).getMapAsync(m -> map = m);
        assertTrue(waitFor(() -> map != null, 5000));
    }

    /** Whether the stored event has its reminder set. */
    private static boolean userIsSaving(int eventId) {
        Realm realm = Realm.getDefaultInstance();
        Event event = realm.where(Event.class).equalTo("id", eventId).findFirst();
        // An event missing from Realm counts as not saved.
        boolean saved = event != null && event.isReminderSet();
        realm.close();
        return saved;
    }

    private static boolean stored(Class<? extends io.realm.RealmModel> type) {
        Realm realm = Realm.getDefaultInstance();
        boolean stored = realm.where(type).findFirst() != null;
        realm.close();
        return stored;
    }

    private Set<LatLng> markers() {
        Set<LatLng> places = new HashSet<>();
        for (Marker marker : map.getMarkers()) {
            places.add(marker.getPosition());
        }
        return places;
    }

    private Marker marker(LatLng place) {
        for (Marker marker : map.getMarkers()) {
            if (marker.getPosition().equals(place)) {
                return marker;
            }
        }
        // Fails the test and names the position, instead of returning null to the click.
        throw new AssertionError("no marker at " + place);
    }

    /** The event titles on the pages of the info window shown over the map. */
    private List<String> windowTitles() {
        List<View> views = new ArrayList<>();
        find(mapWindow.getView(), R.id.viewholder_maps_infowindow_title, views);
        List<String> titles = new ArrayList<>();
        for (View view : views) {
            titles.add(((TextView) view).getText().toString());
        }
        return titles;
    }

    /**
     * Depth-first and pre-order: a view is added before its children, so the lists follow the view
     * tree's order, and windowTitles relies on that order.
     */
    private static void find(View view, int id, List<View> found) {
        if (view.getId() == id) {
            found.add(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            find(((ViewGroup) view).getChildAt(i), id, found);
        }
    }
}

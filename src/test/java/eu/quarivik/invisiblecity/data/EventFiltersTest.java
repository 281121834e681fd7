/*
 * For each time filter, search text and started setting, the test compares two sets of event ids:
 * those the local store query keeps, and those the server returns for the url built from the same
 * filter. The first test stores both pages of the unfiltered list and marks venue 11 a favorite,
 * so that FOLLOWED has something to match. It then runs seven filters twice each through check.
 * check builds the url and runs Event.queryEvents, and served follows next_page_url until it is
 * null to collect every id. The second test checks the map's tomorrow query, identifying places by
 * latitude.
 */
package eu.quarivik.invisiblecity.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import eu.quarivik.invisiblecity.AppTestCase;
import eu.quarivik.invisiblecity.Main_Application;

import io.realm.Realm;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Date;
import java.util.Set;
import java.util.TreeSet;

/**
 * The lists show the stored events that pass Event.applyEventFilters; the server picks them by the
 * query Event.buildEventsUrl writes. For every filter both must select the same events.
 */
@RunWith(RobolectricTestRunner.class)
public class EventFiltersTest extends AppTestCase {

    /**
     * Opened inside each test, so emptyStore closes the instance the test used before the base
     * class empties the store.
     */
    private Realm realm;

    @After
    @Override
    public void emptyStore() {
        realm.close();
        super.emptyStore();
    }

    @Test
    public void theServersAnswerToEachFiltersQueryIsWhatTheLocalFilterKeeps() throws Exception {
        realm = Realm.getDefaultInstance();
        // Every Berlin event stored, as the list stores its pages.
        String all = Event.buildEventsUrl(Main_Application.instance, realm, "TEST", 1, Event.TimeFilter.ALL, "", false);
        // Appending &page=2 fetches the other 9 events, so waiting for a count of 19 means both
        // pages are stored.
        Event.fetchEventsFromUrl(Main_Application.instance, all + "&page=2", "TEST");
        assertTrue(waitFor(() -> realm.where(Event.class).count() == 19, 8000));
        // The favorite is written only after all 19 events are stored, and every check then runs
        // with it in place.
        realm.executeTransaction(r -> {
            Venue club = new Venue();
            club.setVenueId(11);
            club.setFavorite(true);
            r.copyToRealmOrUpdate(club);
        });

        // Seven filters with each started value give 14 comparisons, and any one of them fails the
        // test.
        for (boolean started : new boolean[]{false, true}) {
            check(Event.TimeFilter.ALL, "", started);
            check(Event.TimeFilter.TODAY, "", started);
            check(Event.TimeFilter.TOMORROW, "", started);
            check(Event.TimeFilter.FOLLOWED, "", started);
            // setCustom returns the filter that is passed on. day(0) to day(0) is a range of today
            // alone, and the next line sets it to days 2 through 3.
            check(Event.TimeFilter.CUSTOM.setCustom(day(0), day(0)), "", started);
            check(Event.TimeFilter.CUSTOM.setCustom(day(2), day(3)), "", started);
            check(Event.TimeFilter.ALL, "music", started);
        }
    }

    @Test
    public void theMapsTomorrowLeavesOutAPlaceWhoseEventsComeLater() {
        realm = Realm.getDefaultInstance();
        String all = Event.buildEventsUrl(Main_Application.instance, realm, "TEST", 1, Event.TimeFilter.ALL, "", false);
        Event.fetchEventsFromUrl(Main_Application.instance, all + "&page=2", "TEST");
        // the Kulturhaus has its open stage tomorrow; the Lab's workshop is in three days
        assertTrue(waitFor(() -> realm.where(Event.class).count() == 19 && tomorrowsPlaces().contains(52.5219), 8000));
        assertFalse(tomorrowsPlaces().contains(52.5306));
    }

    /** The latitudes of the places the map shows for tomorrow, as its page asks for them. */
    private Set<Double> tomorrowsPlaces() {
        Set<Double> places = new TreeSet<>();
        // The arguments are page 1, TOMORROW, no search text and started false. The TreeSet merges
        // places that share a latitude.
        for (EventLocation place : EventLocation.buildEventQuery(realm, 1, Event.TimeFilter.TOMORROW, "", false).findAll()) {
            places.add(place.getLatitude());
        }
        return places;
    }

    private void check(Event.TimeFilter filter, String search, boolean started) throws Exception {
        // The url is built with the same page, filter, search and started values that queryEvents
        // gets on the next lines.
        String url = Event.buildEventsUrl(Main_Application.instance, realm, "TEST", 1, filter, search, started);
        Set<Integer> local = new TreeSet<>();
        for (Event event : Event.queryEvents(realm, 1, filter, search, started).findAll()) {
            local.add(event.getId());
        }
        // The message names the failing case, for example "TODAY '' started=true". Comparing
        // TreeSets ignores order and repeated ids.
        assertEquals(filter + " '" + search + "' started=" + started, served(url), local);
    }

    /** The ids of the events the server answers to the url, over all its pages. */
    private static Set<Integer> served(String url) throws Exception {
        Set<Integer> ids = new TreeSet<>();
        // The loop ends when a page's next_page_url is null. Ids that appear on two pages are
        // counted once.
        for (String page = url; page != null; ) {
            String body;
            try (InputStream in = new URL(page).openStream()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            // The expected answer shape is {"data": {"data": [events], "next_page_url": ...}}. A
            // page without these keys throws a JSONException and fails the test.
            JSONObject data = new JSONObject(body).getJSONObject("data");
            JSONArray events = data.getJSONArray("data");
            for (int i = 0; i < events.length(); i++) {
                ids.add(events.getJSONObject(i).getInt("id"));
            }
            // isNull is true both when the key is missing and when it holds JSON null, and either
            // case ends the loop.
            page = data.isNull("next_page_url") ? null : data.getString("next_page_url");
        }
        return ids;
    }

    /**
     * Keeps the current time of day. For example, day(2) called at 15:00 gives 15:00 two days
     * later, and Calendar.add rolls over into the next month when needed.
     */
    private static Date day(int fromToday) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, fromToday);
        return day.getTime();
    }
}

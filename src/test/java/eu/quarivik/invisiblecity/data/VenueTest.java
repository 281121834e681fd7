/*
 * These tests check that Venue's fetch calls write the server's venues and events into the store.
 * A city sync is marked done when the city's sort order changes from "0", and a city-0 sync when
 * the user's planet-earth request time does. Setting an old sort order makes the next sync ask for
 * changes since then, which removes venues deleted on the server. The venue event tests reuse
 * EventTest's local server to serve a trimmed page.
 */
package eu.quarivik.invisiblecity.data;

import static org.junit.Assert.*;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import eu.quarivik.invisiblecity.AppTestCase;

import io.realm.Realm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/** Venue.fetchVenuesByCity: a city's venues, or all venues for city 0, synced since the last time. */
@RunWith(RobolectricTestRunner.class)
public class VenueTest extends AppTestCase {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Realm realm = Realm.getDefaultInstance();

    private List<Integer> venueIds() {
        return realm.where(Venue.class).findAll().stream().map(Venue::getVenueId).sorted().collect(Collectors.toList());
    }

    private City berlin() {
        return realm.where(City.class).equalTo("id", 1).findFirst();
    }

    @Test
    public void venuesOfACitySyncAndLaterDeletionsReachTheStore() {
        // City 1 is stored first so that berlin() finds it and the sync has a record to stamp.
        realm.executeTransaction(r -> {
            City city = new City();
            city.applyCityId(1);
            r.copyToRealmOrUpdate(city);
        });
        Venue.fetchVenuesByCity(app, 1, "TEST");
        assertTrue(waitFor(() -> !berlin().getSortOrder().equals("0"), 5000));
        // The list is sorted in venueIds, so the order of the server's answer doesn't matter.
        assertEquals(Arrays.asList(10, 11, 12), venueIds()); // Berlin's live venues; 15 is deleted

        // a copy of 15 kept from before its deletion goes once the sync asks for changes since then
        realm.executeTransaction(r -> {
            Venue venue = new Venue();
            venue.setVenueId(15);
            r.copyToRealmOrUpdate(venue);
            // A sort order set to an old time makes the sync fetch the changes since then,
            // including the deletion of 15.
            berlin().applySortOrder("2000-01-01 00:00:00");
        });
        Venue.fetchVenuesByCity(app, 1, "TEST");
        assertTrue(waitFor(() -> !venueIds().contains(15), 5000));
        assertEquals(Arrays.asList(10, 11, 12), venueIds());
    }

    @Test
    public void cityZeroSyncsEveryLiveVenueAndMarksTheUser() {
        // The user record must exist, because a city-0 sync stamps the user rather than a city.
        assertTrue(waitFor(() -> realm.where(SystemUser.class).findFirst() != null, 2000));
        Venue.fetchVenuesByCity(app, 0, "TEST");
        assertTrue(waitFor(() -> !realm.where(SystemUser.class).findFirst().getPlanetEarthRequestTime().equals("0"), 5000));
        assertEquals(Arrays.asList(10, 11, 12, 13, 14), venueIds());
    }

    @Test
    public void aVenueEventsPageItemWithoutAnIdLeavesTheOtherEventsStored() throws Exception {
        // Venue 12's events, with the first item's id removed.
        HttpServer server = EventTest.serve(0, EventTest.answerWithout(Event.eventsEndpoint() + "?venues_id[]=12", "id"));
        try {
            Venue.fetchVenueEventsPage(app, EventTest.url(server), "TEST", 0);
            // Venue 12 has two events, as the last test's count shows. A count of 1 means only the
            // item without an id was skipped.
            assertTrue(waitFor(() -> realm.where(Event.class).count() == 1, 5000));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aVenueEventsPageLeavesNoStoreOpenOnItsWritingThread() {
        Venue.fetchVenueEvents(app, 12, "TEST", 0);
        assertTrue(waitFor(() -> realm.where(Event.class).count() == 2, 5000));
        // the next transaction on that thread gets the same instance, closed once it ends
        Realm[] writer = new Realm[1];
        // The async transaction runs on a background thread; the instance it receives is kept so
        // its closing can be checked.
        realm.executeTransactionAsync(r -> writer[0] = r);
        assertTrue(waitFor(() -> writer[0] != null && writer[0].isClosed(), 5000));
    }
}

/*
 * Drives City.loadCities against the backend's seed cities and reads the outcome from the store:
 * syncFrom sets the user's last request time, starts a sync and waits until that time changes,
 * which marks a finished sync. The failure test swaps in a bare socket server that answers one
 * connection per sync, listens on the event bus, and restores the backend afterwards.
 */
package eu.quarivik.invisiblecity.data;

import static org.junit.Assert.*;
import static java.nio.charset.StandardCharsets.UTF_8;

import android.app.Activity;
import android.app.Application;

import backend.BackendServer;

import eu.quarivik.invisiblecity.AppTestCase;
import eu.quarivik.invisiblecity.event.bus.*;

import io.realm.Realm;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/** City.loadCities: the first sync, later syncs since the last one, and failed syncs. */
@RunWith(RobolectricTestRunner.class)
public class CityTest extends AppTestCase {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Realm realm = Realm.getDefaultInstance();

    @Before
    public void localUser() {
        // The app creates the local user on startup, and every sync writes its request time there.
        assertTrue(waitFor(() -> user() != null, 2000));
    }

    private SystemUser user() {
        return realm.where(SystemUser.class).findFirst();
    }

    private List<Integer> cityIds() {
        // Sorted, so the comparison ignores store order.
        return realm.where(City.class).findAll().stream().map(City::getCityId).sorted().collect(Collectors.toList());
    }

    private static String utcHoursAgo(int hours) {
        // The request time's text form, in UTC.
        return LocalDateTime.now(ZoneOffset.UTC).minusHours(hours).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    private void syncFrom(String since) {
        // Sets the time the sync asks for changes since; the first-sync test passes "0".
        realm.executeTransaction(r -> user().setCitiesRequestTimeFromJson(since));
        City.loadCities(app, "TEST");
        // A sync that never changes the time makes this wait fail the test.
        assertTrue(waitFor(() -> !since.equals(user().getCitiesRequestTime()), 5000));
    }

    @Test
    public void firstSyncStoresOnlyLiveCities() {
        syncFrom("0");
        assertEquals(Arrays.asList(1, 2, 3), cityIds()); // not inactive Leipzig (4) nor deleted Bonn (5)
        assertEquals("Berlin", realm.where(City.class).equalTo("id", 1).findFirst().getName());
    }

    @Test
    public void laterSyncAppliesWhatChangedSinceTheLastOne() {
        // stored by an older sync: Berlin under an old name, Leipzig and Bonn (since deactivated and deleted); Bonn chosen
        realm.executeTransaction(r -> {
            for (Object[] c : new Object[][]{{1, "Old Berlin"}, {4, "Leipzig"}, {5, "Bonn"}}) {
                City city = new City();
                city.applyCityId((Integer) c[0]);
                city.applyName((String) c[1]);
                r.copyToRealmOrUpdate(city);
            }
            user().setCityIdValue(5);
            user().setSelectedCityValue("Bonn");
        });
        syncFrom(utcHoursAgo(48)); // the server's cities changed a day ago
        assertEquals(Arrays.asList(1, 2, 3), cityIds());
        assertEquals("Berlin", realm.where(City.class).equalTo("id", 1).findFirst().getName());
        // The chosen city was deleted, so the user's choice is cleared.
        assertEquals(0, user().getCityId());
        assertEquals("", user().getSelectedCity());

        // synced since then: nothing the server has is newer, so the local city stays as it is
        realm.executeTransaction(r -> r.where(City.class).equalTo("id", 2).findFirst().applyName("Mine"));
        syncFrom(utcHoursAgo(2));
        assertEquals("Mine", realm.where(City.class).equalTo("id", 2).findFirst().getName());
    }

    @Test
    public void failedSyncPostsAnErrorAndKeepsTheStore() throws Exception {
        // Records every event the listener receives.
        List<BusEvent> events = Collections.synchronizedList(new ArrayList<>());
        EventListener listener = events::add;
        EventBus.register(listener, new Registration(Robolectric.buildActivity(Activity.class).setup().get(),
                Collections.singletonList(NotificationScope.Generic)));
        BackendServer.stop(); // in its place, a server with one answer per sync
        // Takes the backend's port on loopback, so the app's requests reach it unchanged.
        try (ServerSocket server = new ServerSocket(BackendServer.DEFAULT_PORT, 50, InetAddress.getLoopbackAddress())) {
            // accept() throws after 5 s if the app sends no request.
            server.setSoTimeout(5000);
            // First a server error, then a success whose body cannot be read as the city list.
            for (String[] reply : new String[][]{{"500 Error", "{}"}, {"200 OK", "{\"data\":{\"data\":\"broken\"}}"}}) {
                City.loadCities(app, "TEST");
                try (Socket client = server.accept()) {
                    // Reads the request before answering; its content is not checked.
                    client.getInputStream().read(new byte[4096]);
                    // Connection: close ends the answer when the socket closes, so no length
                    // header is needed.
                    client.getOutputStream().write(("HTTP/1.1 " + reply[0] + "\r\nConnection: close\r\n\r\n" + reply[1]).getBytes(UTF_8));
                }
                settle(500);
            }
        } finally {
            // Restarts the backend even when a step fails, for the tests after this one.
            BackendServer.start(BackendServer.DEFAULT_PORT);
            EventBus.unregister(listener);
        }
        // the server error reaches the screens; the unreadable page is rolled back
        assertEquals(1, events.stream().filter(e -> e.getSource() == EventSource.City && e.getType() == EventType.ERROR
                && "TEST".equals(e.getMessage())).count());
        // Neither sync stored any city.
        assertEquals(Collections.emptyList(), cityIds());
        // The request time keeps its starting "0", so the next sync asks for the same period
        // again.
        assertEquals("0", user().getCitiesRequestTime());
    }
}

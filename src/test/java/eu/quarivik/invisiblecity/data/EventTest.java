/*
 * These tests drive Event's fetch calls and check what ends up in the store and on the event bus.
 * A listener registered in Generic scope collects every posted BusEvent, and awaitPosted returns
 * the n-th one after checking that its source is Event and its tag is TEST. fetchBerlin first
 * stores a saved event and then loads both pages, leaving 19 stored events for the merge and
 * cleanup tests. serve, url and answerWithout answer a fetch from a local HttpServer with a
 * trimmed copy of the real backend's answer; VenueTest reuses them.
 */
package eu.quarivik.invisiblecity.data;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Application;

import backend.BackendServer;

import com.sun.net.httpserver.HttpServer;

import eu.quarivik.invisiblecity.AppTestCase;
import eu.quarivik.invisiblecity.event.bus.*;
import eu.quarivik.invisiblecity.model.request.PageInfo;

import io.realm.Realm;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/** Event.fetchEventsFromUrl merging the pages of a list into the store, and Event.cleanupOldEvents. */
@RunWith(RobolectricTestRunner.class)
public class EventTest extends AppTestCase {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Realm realm = Realm.getDefaultInstance();
    /**
     * A synchronized list, so the listener's adds and waitFor's reads from the test don't race.
     */
    private final List<BusEvent> posted = Collections.synchronizedList(new ArrayList<>());
    /**
     * Kept in a field so that stopListening unregisters the same instance that listen registered.
     */
    private final EventListener listener = posted::add;

    @Before
    public void listen() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Generic scope is one of the scopes the bus notifies, as EventBusTest checks.
        EventBus.register(listener, new Registration(activity, Collections.singletonList(NotificationScope.Generic)));
    }

    @After
    public void stopListening() {
        EventBus.unregister(listener);
    }

    /**
     * count is 1-based: awaitPosted(2) waits for at least two events and returns posted.get(1).
     * The test fails if they don't arrive within 5 s.
     */
    private BusEvent awaitPosted(int count) {
        assertTrue(waitFor(() -> posted.size() >= count, 5000));
        BusEvent last = posted.get(count - 1);
        assertEquals(EventSource.Event, last.getSource());
        assertEquals("TEST", last.getMessage());
        return last;
    }

    private Event event(int id) {
        return realm.where(Event.class).equalTo("id", id).findFirst();
    }

    /** Berlin's coming events, 19 of them in two pages, merged with a saved one stored before. */
    private void fetchBerlin() {
        // Event 1005 is stored beforehand with an old title and a reminder set, so the fetch has
        // to merge into an existing record.
        realm.executeTransaction(r -> {
            Event saved = new Event();
            saved.updateId(1005);
            saved.updateTitle("Old title");
            saved.updateReminderSet(true);
            r.copyToRealmOrUpdate(saved);
        });
        // The returned url is not used; the call itself fetches page 1. Each page posts two bus
        // events, the second one carrying the PageInfo.
        Event.buildEventsUrl(app, realm, "TEST", 1, Event.TimeFilter.ALL, "", false);
        PageInfo first = awaitPosted(2).getPageInfo();
        assertEquals(19, first.getTotal_items());
        // The count is 10, not 11, because the pre-saved 1005 is on the first page and is merged
        // into its record rather than stored beside it.
        assertEquals(10, realm.where(Event.class).count());

        Event.fetchEventsFromUrl(app, first.getNext_page_url(), "TEST");
        // The fourth event belongs to the second page, and its null next_page_url marks it as the
        // last page.
        assertNull(awaitPosted(4).getPageInfo().getNext_page_url());
        assertEquals(19, realm.where(Event.class).count());
    }

    @Test
    public void pagesMergeIntoTheStoredEvents() {
        fetchBerlin();
        // The title comes from the server, while the reminder flag set locally survives the merge.
        assertEquals("Poetry Slam", event(1005).getTitle());
        assertTrue(event(1005).isReminderSet());
        assertEquals("|GLOBAL_EVENT|", event(1030).getTags());
    }

    @Test
    public void cleanupDropsEndedEventsAndUnsavedLocations() {
        fetchBerlin();
        realm.executeTransaction(r -> {
            Event ended = new Event();
            ended.updateId(999);
            // Ended one minute ago, and stored only locally, so the server's pages never bring it
            // back.
            ended.updateEndTime(new Date(System.currentTimeMillis() - 60000));
            r.copyToRealmOrUpdate(ended);
        });
        // The cleanup runs asynchronously, so the waitFor below polls for all of its effects at
        // once.
        Event.cleanupOldEvents();
        // the store shows a transaction's writes before it ends: wait for all of them
        assertTrue(waitFor(() -> event(999) == null && realm.where(Event.class).equalTo("favorite", true).count() == 0
                && realm.where(Event.class).equalTo("contexts", "").count() == 19, 5000));

        // 19 events are left: only the ended 999 is removed, and every fetched event stays.
        assertEquals(19, realm.where(Event.class).count());
        assertEquals(0, realm.where(Event.class).equalTo("favorite", true).count());
        // The tags stored from the server page are reset to the empty string.
        assertEquals("", event(1030).getTags());
        // only the place of the saved event keeps its location
        assertEquals(1, realm.where(EventLocation.class).count());
        // The remaining location is the one whose backlinked events include 1005, the event with a
        // reminder.
        assertNotNull(realm.where(EventLocation.class).findFirst().realmGetEvents().where().equalTo("id", 1005).findFirst());
    }

    /** Answers every request with the body, on the port (0: a free one), as a backend may answer. */
    static HttpServer serve(int port, String body) throws IOException {
        // Binds to loopback only. A backlog of 0 leaves the queue length to the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            // Every path and method gets the same body with status 200 and an exact
            // Content-Length.
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return server;
    }

    static String url(HttpServer server) {
        // Built from the port actually bound, so callers that passed 0 get the port the system
        // chose. The path is fixed, although the server answers any path.
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/events";
    }

    /** The backend's answer to the url, its first event without the field. */
    static String answerWithout(String url, String field) throws Exception {
        // Asks the real backend and removes the field from the first item of data.data only,
        // leaving every other event and key unchanged.
        try (InputStream in = new URL(url).openStream()) {
            JSONObject answer = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            answer.getJSONObject("data").getJSONArray("data").getJSONObject(0).remove(field);
            return answer.toString();
        }
    }

    @Test
    public void anEventWithoutAnEndTimeIsStoredFromItsPage() throws Exception {
        // The answer is taken from the backend before the local server starts, and it carries
        // event 1005 without end_time.
        HttpServer server = serve(0, answerWithout(Event.eventsEndpoint() + "?id=1005", "end_time"));
        try {
            Event.fetchEventsFromUrl(app, url(server), "TEST");
            assertTrue(waitFor(() -> event(1005) != null, 5000));
        } finally {
            // Stopped with no delay, even when the wait fails.
            server.stop(0);
        }
        assertEquals("Poetry Slam", event(1005).getTitle());
    }

    @Test
    public void anEventWithoutAnEndTimeIsStoredWhenFetchedByItsId() throws Exception {
        String answer = answerWithout(Event.eventsEndpoint() + "?id=1005", "end_time");
        BackendServer.stop(); // the event is asked of the app's own server
        // Listening on the backend's port, so fetchEventById reaches this server.
        HttpServer server = serve(BackendServer.DEFAULT_PORT, answer);
        try {
            Event.fetchEventById(app, 1005, "TEST");
            assertTrue(waitFor(() -> event(1005) != null, 5000));
        } finally {
            server.stop(0);
            // Restarted in finally so that later tests find the backend running.
            BackendServer.start(BackendServer.DEFAULT_PORT);
        }
    }

    @Test
    public void serverErrorReachesTheListeners() {
        // The backend answers limit=0 with an error, which reaches the listener as the only posted
        // event.
        Event.fetchEventsFromUrl(app, Event.eventsEndpoint() + "?limit=0", "TEST");
        BusEvent error = awaitPosted(1);
        assertEquals(EventType.ERROR, error.getType());
        assertNull(error.getPageInfo());
    }
}

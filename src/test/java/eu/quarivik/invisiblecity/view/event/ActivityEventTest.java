/*
 * Tests the event detail screen Activity_Event: the page for one event, the venue follow button
 * and its backend effect, swiping through a page of events loaded from the main list, where a
 * footer loads the next page, opening by push or object extras, refreshing an expired token, the
 * external intents for ticket, call, calendar and share with their no-app dialogs, and the per-row
 * map views. Screens go through start, which keeps their controllers for closeScreens.
 * openFromList fetches the event into Realm first and builds the intent the list would build;
 * openFromFirstCard goes through the real main screen instead. stored and placeOf read the event
 * back from Realm for comparison.
 */
package eu.quarivik.invisiblecity.view.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.provider.CalendarContract;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import backend.BackendServer;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import eu.quarivik.invisiblecity.AppTestCase;
import eu.quarivik.invisiblecity.BaseActivity;
import eu.quarivik.invisiblecity.MapsActivity;
import eu.quarivik.invisiblecity.R;
import eu.quarivik.invisiblecity.data.Event;
import eu.quarivik.invisiblecity.data.SystemUser;
import eu.quarivik.invisiblecity.eventlist.EventViewHolder;
import eu.quarivik.invisiblecity.filter.ListScope;
import eu.quarivik.invisiblecity.model.request.PageInfo;

import io.realm.Realm;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ActivityEventTest extends AppTestCase {

    /**
     * The Robolectric application: context for intents and the shadow whose started-activity queue
     * nextStarted pops.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every controller started in a test, including the main screen of openFromFirstCard, so
     * closeScreens tears all of them down.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();

    private Activity_Event start(Intent intent) {
        ActivityController<Activity_Event> controller = Robolectric.buildActivity(Activity_Event.class, intent).setup();
        started.add(controller);
        return controller.get();
    }

    /** Closes the screens, so they take no events of later tests. */
    @After
    public void closeScreens() {
        started.forEach(controller -> controller.pause().stop().destroy());
    }

    /** The event as the list stores it, opened with the extras EventListFragment.onEventSelected puts. */
    private Activity_Event openFromList(int eventId) {
        // The fetch stores the event asynchronously; the wait below holds until stored sees both
        // its times.
        Event.fetchEventById(app, eventId, "TEST");
        assertTrue(waitFor(() -> stored(eventId) != null, 5000));
        // The id goes under both the ListScope.ALL key and EVENT_ID, with the ALL time filter, an
        // empty search, not one-off, and an empty PageInfo wrapped by Parceler.
        Intent intent = new Intent(app, Activity_Event.class)
                .putExtra(ListScope.ALL.toString(), eventId)
                .putExtra("DATE_CODE", Event.TimeFilter.ALL)
                .putExtra("SEARCH_CODE", "")
                .putExtra("ISONEOFF_CODE", false)
                .putExtra("EVENT_ID", eventId)
                .putExtra("PAGEINFO_OBJECT", Parcels.wrap(PageInfo.class, new PageInfo()));
        return start(intent);
    }

    /**
     * Start and end of the stored event as the page writes them; null while it is not stored, or
     * still being written (the store's writes are seen before they commit).
     */
    private static String stored(int eventId) {
        // Each call opens and closes its own Realm instance, so it can be polled from waitFor.
        Realm realm = Realm.getDefaultInstance();
        Event event = realm.where(Event.class).equalTo("id", eventId).findFirst();
        // Default locale with a 24-hour clock; start and end are joined by an en dash, matching
        // the page's date line.
        SimpleDateFormat format = new SimpleDateFormat("EEE, MMM d, HH:mm");
        String times = event == null || event.getStartTime() == null || event.getEndTime() == null ? null : format.format(event.getStartTime()) + " – " + format.format(event.getEndTime());
        realm.close();
        return times;
    }

    @Test
    public void showsTheEventAndFollowsItsVenueOnTheBackend() {
        assertTrue(waitFor(() -> SystemUser.hasServerId(app), 5000));
        Activity_Event activity = openFromList(1005);
        assertTrue(waitFor(() -> text(activity, R.id.activity_detail_event_title).equals("Poetry Slam"), 5000));
        assertEquals("Kulturhaus Mitte", text(activity, R.id.viewholder_event_detail_event_venue));
        assertEquals("Open list, sign up at the door.", text(activity, R.id.viewholder_event_detail_event_description));
        // The date line must equal what stored formats from the same Realm record.
        assertEquals(stored(1005), text(activity, R.id.viewholder_event_detail_event_date));

        View follow = activity.findViewById(R.id.viewholder_event_detail_event_venue_follow);
        assertTrue(waitFor(() -> follow.getVisibility() == View.VISIBLE, 5000));
        assertEquals("Follow", text(activity, R.id.viewholder_event_detail_event_venue_follow_text));
        follow.performClick();
        // The text changes at once, before the backend answers.
        assertEquals("Unfollow", text(activity, R.id.viewholder_event_detail_event_venue_follow_text));
        int user = SystemUser.getServerIdOrCreate(app);
        assertTrue(waitFor(() -> followed(user).contains("\"id\":10"), 5000));
        // The button is disabled while the follow request is out and enabled once it has been
        // answered.
        assertTrue(waitFor(follow::isEnabled, 5000));
    }

    @Test
    public void swipingOntoTheFooterShowsTheFirstEventOfTheNextPage() {
        RecyclerView list = openFromFirstCard();
        Activity_Event page = (Activity_Event) list.getContext();
        list.scrollToPosition(9);
        settle(200);
        list.smoothScrollToPosition(10); // the footer, which loads the next page

        LinearLayoutManager layout = (LinearLayoutManager) list.getLayoutManager();
        // More than 11 items means the next page has arrived; position 10 fully visible means the
        // swipe ended there.
        assertTrue(waitFor(() -> list.getAdapter().getItemCount() > 11 && layout.findFirstCompletelyVisibleItemPosition() == 10, 10000));
        Realm realm = Realm.getDefaultInstance();
        // The page's own query: city 1, every time, empty search, not one-off, favorites only, in
        // the event sort order; index 10 is the eleventh event.
        String eleventh = Event.queryEvents(realm, 1, Event.TimeFilter.ALL, "", false).equalTo("favorite", true)
                .sort(Event.sortFields(), Event.sortOrders()).findAll().get(10).getTitle();
        realm.close();
        assertTrue(waitFor(() -> text(page, R.id.activity_detail_event_title).equals(eleventh), 5000));
    }

    @Test
    public void opensJustThatEventAsPushAndMapOpenIt() {
        Event.fetchEventById(app, 1000, "TEST");
        Event.fetchEventById(app, 1005, "TEST");
        // Event 1000 is stored too, so a page listing more than the opened event would show it.
        assertTrue(waitFor(() -> stored(1000) != null && stored(1005) != null, 5000));
        for (String key : new String[]{"EVENT_PUSH_ID", "EVENT_OBJECT"}) {
            Activity_Event activity = start(new Intent(app, Activity_Event.class).putExtra(ListScope.ALL.name(), 1005).putExtra(key, 1005));
            assertTrue(waitFor(() -> text(activity, R.id.activity_detail_event_title).equals("Poetry Slam"), 5000));
            RecyclerView list = activity.findViewById(R.id.activity_detail_event_list);
            assertEquals(2, list.getAdapter().getItemCount()); // the event and the footer
        }
    }

    /** Refreshing on the main thread would wait there for ever on its own answer: the timeout ends that. */
    @Test(timeout = 20000)
    public void anExpiredTokenIsRefreshedAndTheFollowSentAgain() {
        assertTrue(waitFor(() -> SystemUser.hasServerId(app), 5000));
        Activity_Event activity = openFromList(1005);
        View follow = activity.findViewById(R.id.viewholder_event_detail_event_venue_follow);
        assertTrue(waitFor(() -> follow.getVisibility() == View.VISIBLE, 5000));
        // The stored access token now fails; the follow must refresh it and send the follow again
        // without showing a dialog.
        BackendServer.expireAccessTokens();
        follow.performClick();
        int user = SystemUser.getServerIdOrCreate(app);
        assertTrue(waitFor(() -> followed(user).contains("\"id\":10") && follow.isEnabled(), 5000));
        assertEquals("Unfollow", text(activity, R.id.viewholder_event_detail_event_venue_follow_text));
        // An empty dialogText means no error dialog was shown.
        assertEquals("", dialogText());
    }

    @Test
    public void ticketCallCalendarAndShareStartTheirAppsOrSayThereIsNone() {
        Activity_Event activity = openFromList(1040);
        assertTrue(waitFor(() -> text(activity, R.id.activity_detail_event_title).equals("City Festival"), 5000));

        activity.findViewById(R.id.viewholder_event_detail_event_getticket_button).performClick();
        Intent ticket = nextStarted();
        assertEquals(Intent.ACTION_VIEW, ticket.getAction());
        assertEquals("https://tickets.example/1040", ticket.getDataString());

        View call = activity.findViewById(R.id.activity_event_call_button);
        // The call button gets its listener only after the event's phone number is known, so the
        // test waits for it.
        assertTrue(waitFor(call::hasOnClickListeners, 5000));
        call.performClick();
        Intent dial = nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+49 30 1234567", dial.getDataString());

        activity.findViewById(R.id.activity_event_calendar_button).performClick();
        Intent calendar = nextStarted();
        assertEquals(Intent.ACTION_INSERT, calendar.getAction());
        assertEquals("City Festival", calendar.getStringExtra(CalendarContract.Events.TITLE));

        activity.findViewById(R.id.activity_event_share_button).performClick();
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("City Festival\n"));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("/events/1040"));
        Uri image = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared image goes out as a content URI of the app's FileProvider authority.
        assertEquals("eu.quarivik.invisiblecity.fileProvider", image.getAuthority());

        shadowOf(app).checkActivities(true); // no app takes them now
        activity.findViewById(R.id.viewholder_event_detail_event_getticket_button).performClick();
        assertTrue(waitFor(() -> dialogText().equals("There is no browser on this device to open the link."), 2000));
        activity.findViewById(R.id.activity_event_calendar_button).performClick();
        assertTrue(waitFor(() -> dialogText().equals("There is no calendar app on this device."), 2000));
    }

    @Test
    public void anUnknownEventShowsTheNoEventDialogThatClosesTheScreen() {
        Intent intent = new Intent(app, Activity_Event.class)
                .putExtra(ListScope.ALL.toString(), 999)
                .putExtra("EVENT_OBJECT", 999);
        Activity_Event activity = start(intent);
        assertTrue(waitFor(() -> dialogText().equals("This event is no longer available."), 2000));
        ShadowDialog.getLatestDialog().dismiss();
        // Lets the work posted by the dismiss run before the screen is checked.
        settle(100);
        assertTrue(activity.isFinishing());
    }

    /** The page opened from the main list's first card: its swipe list holds the city's first page. */
    private RecyclerView openFromFirstCard() {
        // Berlin is chosen, the main screen loads twelve items, the card at child index 1 is
        // tapped, and the started intent is replayed to build the page, whose list must hold
        // eleven items.
        chooseBerlin();
        ActivityController<BaseActivity> main = Robolectric.buildActivity(BaseActivity.class).setup();
        started.add(main);
        RecyclerView cards = main.get().findViewById(R.id.fragment_main_list);
        assertTrue(waitFor(() -> cards.getChildCount() > 1 && cards.getAdapter().getItemCount() == 12, 8000));
        ((EventViewHolder) cards.getChildViewHolder(cards.getChildAt(1))).eventContainer.performClick();
        // The intent the main screen started is popped and used to build the page, so the page
        // gets exactly the extras the card put.
        Activity_Event page = start(shadowOf(main.get()).getNextStartedActivity());
        RecyclerView list = page.findViewById(R.id.activity_detail_event_list);
        assertTrue(waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 11, 5000));
        return list;
    }

    /** The map of the row's own map view. */
    private static GoogleMap mapOf(EventDetailViewHolder row) {
        // A one-slot array lets the callback of getMapAsync hand back the map; the wait fails the
        // test when no map arrives within two seconds.
        GoogleMap[] map = new GoogleMap[1];
        row.mapView.getMapAsync(m -> map[0] = m);
        assertTrue(waitFor(() -> map[0] != null, 2000));
        return map[0];
    }

    private static LatLng placeOf(int eventId) {
        Realm realm = Realm.getDefaultInstance();
        Event event = realm.where(Event.class).equalTo("id", eventId).findFirst();
        LatLng place = new LatLng(event.getLatitude(), event.getLongitude());
        realm.close();
        return place;
    }

    @Test
    public void rowsBoundBeforeTheirMapsArriveEachShowTheirOwnEventOnTheirMap() {
        RecyclerView list = openFromFirstCard();
        list.scrollToPosition(2);
        settle(300);
        list.scrollBy(list.getWidth() / 2, 0); // the fourth event (Open Stage) is bound
        list.scrollBy(list.getWidth(), 0); // and the fifth (Vinyl Night, at another venue) before either map is there
        settle(300);
        for (int position : new int[]{3, 4}) {
            EventDetailViewHolder row = (EventDetailViewHolder) list.findViewHolderForAdapterPosition(position);
            List<LatLng> markers = new ArrayList<>();
            mapOf(row).getMarkers().forEach(marker -> markers.add(marker.getPosition()));
            assertEquals(List.of(placeOf(row.eventId)), markers);
        }
    }

    @Test
    public void tappingTheShownEventsMapAfterTheNextRowIsBoundOpensTheShownEvent() {
        RecyclerView list = openFromFirstCard();
        EventDetailViewHolder shown = (EventDetailViewHolder) list.findViewHolderForAdapterPosition(0);
        GoogleMap map = mapOf(shown);
        // Waits for the shown row's marker before the swipe, so the marker belongs to the shown
        // event.
        assertTrue(waitFor(() -> !map.getMarkers().isEmpty(), 2000));
        list.scrollBy(list.getWidth() / 3, 0); // a swipe begins: the next event is bound
        settle(200);

        map.performMapClick(map.getMarkers().get(0).getPosition());
        Intent opened = nextStarted();
        assertEquals(MapsActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(shown.eventId, opened.getIntExtra("EVENT_ID", 0));
    }

    /** The next activity the app started, waiting for the delay the app starts it after. */
    private Intent nextStarted() {
        // The array lets the condition both store and test the popped intent;
        // getNextStartedActivity removes it from the queue, so each call returns a new intent.
        Intent[] started = new Intent[1];
        assertTrue(waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null, 5000));
        return started[0];
    }
}

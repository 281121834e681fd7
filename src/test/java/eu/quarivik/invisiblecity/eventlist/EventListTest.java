/*
 * These tests drive the main screen's event list with Robolectric against the backend's Berlin
 * events. Each test calls open to pick Berlin and build BaseActivity, then acts as a user would:
 * date tabs, the calendar dialog, the search field and the retry footer. shownWhen then waits
 * until the list's titles meet a condition. cards binds every item of view type 1 into a fresh
 * EventViewHolder, so it reads every card's text whether or not that row is laid out. Tests that
 * stop BackendServer rely on emptyStore to start it again.
 */
package eu.quarivik.invisiblecity.eventlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import backend.BackendServer;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;

import eu.quarivik.invisiblecity.AppTestCase;
import eu.quarivik.invisiblecity.BaseActivity;
import eu.quarivik.invisiblecity.R;
import eu.quarivik.invisiblecity.data.Venue;
import eu.quarivik.invisiblecity.listing.calendar.CalendarDialogFragment;

import io.realm.Realm;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TreeSet;
import java.util.function.Predicate;

/**
 * The main screen's event list against the backend stand-in's Berlin events (seed.json): Late Jazz
 * Session (under way), Poetry Slam (in 30 min), Open Stage (days 1-6 at 19:30), Vinyl Night (day 2
 * at 22:00 for 5 h, weekly), Kids Workshop (day 3), City Festival (day 12-14), Autumn Exhibition
 * (day 40): 19 events, 10 a page.
 */
@RunWith(RobolectricTestRunner.class)
public class EventListTest extends AppTestCase {

    /**
     * Set by open; every test calls open before reading the screen.
     */
    private BaseActivity activity;

    /**
     * Emptying the store posts a Realm delivery that Robolectric drops at the test's end; the main
     * thread's Realm, left open by this test's screen, would then never deliver again. And the
     * backend is back even when a test that stops it fails.
     */
    @After
    @Override
    public void emptyStore() {
        super.emptyStore();
        try {
            // Started after the store is emptied. The checked IOException becomes an
            // AssertionError because emptyStore can't throw it.
            BackendServer.start(BackendServer.DEFAULT_PORT);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void mainScreenShowsTheCitysEventsAndTheNextPageAtTheEnd() {
        open();
        // The first page holds 10 events.
        assertTrue(shownWhen(t -> t.size() == 10));
        assertEquals("Late Jazz Session @ Spreeufer Club", cards().get(0));

        RecyclerView list = activity.findViewById(R.id.fragment_main_list);
        // the first card starts below the whole top bar, one-off row and separator included, and
        // an event without a cover shows the placeholder
        View separator = activity.findViewById(R.id.base_activity_toolbar_separator);
        // Child 1, not child 0, is taken as the first event card.
        assertTrue(waitFor(() -> top(list.getChildAt(1)) >= top(separator) + separator.getHeight(), 5000));
        EventViewHolder first = (EventViewHolder) list.getChildViewHolder(list.getChildAt(1));
        assertTrue(waitFor(() -> first.eventImage.getDrawable() != null, 5000));
        // Scrolls by 200 px at most 100 times and stops once the end is reached, which loads the
        // second page.
        for (int i = 0; i < 100 && list.canScrollVertically(1); i++) {
            list.scrollBy(0, 200);
        }
        // 19 cards, with both pages loaded.
        assertTrue(shownWhen(t -> t.size() == 19));
        // A TreeSet of titles ignores order and repeats: the 19 events have 7 titles, Open Stage
        // alone appearing on days 1 through 6.
        assertEquals(new TreeSet<>(Arrays.asList("Late Jazz Session", "Poetry Slam", "Open Stage", "Vinyl Night",
                "Kids Workshop", "City Festival", "Autumn Exhibition")), new TreeSet<>(shown()));
    }

    @Test
    public void dateTabsShowTheirDaysEventsAndFollowedTheFollowedVenues() {
        open();
        tab(2); // Today
        // Today shows the event under way, but not Open Stage, which starts on day 1, nor Vinyl
        // Night, which starts on day 2.
        assertTrue(shownWhen(t -> t.contains("Late Jazz Session") && !t.contains("Open Stage") && !t.contains("Vinyl Night")));
        tab(3); // Tomorrow: the first Open Stage only, nothing of day 2 and later
        assertTrue(shownWhen(t -> t.indexOf("Open Stage") >= 0 && t.indexOf("Open Stage") == t.lastIndexOf("Open Stage")
                && !t.contains("Vinyl Night") && !t.contains("Kids Workshop")));
        tab(0); // Followed, nothing followed yet
        assertTrue(shownWhen(List::isEmpty));
        assertTrue(waitFor(() -> errorText().startsWith("No events for these dates.") && errorShown(), 5000));

        // Tab 1 is chosen first so that tapping tab 0 after the venue becomes a favorite selects
        // Followed again.
        tab(1);
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(r -> {
            Venue lab = new Venue();
            lab.setVenueId(12);
            lab.setFavorite(true);
            r.copyToRealmOrUpdate(lab);
        });
        realm.close();
        tab(0);
        // Exactly venue 12's two events, in this order.
        assertTrue(shownWhen(t -> t.equals(Arrays.asList("Kids Workshop", "Autumn Exhibition"))));
    }

    @Test
    public void chosenDatesAndTheStartedToggleNarrowTheList() throws Exception {
        open();
        pickDates(12, 13);
        // Days 12 and 13 fall within City Festival's days 12 to 14 and within no other event's
        // days.
        assertTrue(shownWhen(t -> t.equals(List.of("City Festival"))));
        // the selected "Choose dates" tab opens the calendar again. Day 3: Vinyl Night of day 2 runs past midnight into it; the toggle keeps only what starts that day.
        pickDates(3);
        // Vinyl Night starts on day 2 at 22:00 and lasts 5 h, so it ends at 03:00 on day 3. Kids
        // Workshop and that day's Open Stage at 19:30 start on day 3.
        assertTrue(shownWhen(t -> t.equals(Arrays.asList("Vinyl Night", "Kids Workshop", "Open Stage"))));
        activity.findViewById(R.id.base_toolbar_oneoff_toggle).performClick();
        // With the started toggle on, Vinyl Night drops out because it began the day before.
        assertTrue(shownWhen(t -> t.equals(Arrays.asList("Kids Workshop", "Open Stage"))));
    }

    @Test
    public void searchShowsTheMatchesOrTheNoMatchText() {
        open();
        EditText search = activity.findViewById(R.id.base_toolbar_search_input);
        // an event of the second page, not stored yet: one request, logged once
        long searches = searchesLogged();
        search.setText("autumn");
        assertTrue(shownWhen(t -> t.equals(List.of("Autumn Exhibition"))));
        settle(500);
        // Exactly one more SEARCH_EVENT is logged for the search.
        assertEquals(searches + 1, searchesLogged());
        search.setText("JAZZ");
        // The match ignores case: "JAZZ" finds "Late Jazz Session".
        assertTrue(shownWhen(t -> t.equals(List.of("Late Jazz Session"))));
        search.setText("spreeufer"); // the venue's name
        // The venue's name matches nine events, with Late Jazz Session first and Vinyl Night last
        // at index 8.
        assertTrue(shownWhen(t -> t.size() == 9 && t.get(0).equals("Late Jazz Session") && t.lastIndexOf("Vinyl Night") == 8));
        search.setText("no such thing");
        assertTrue(shownWhen(List::isEmpty));
        assertTrue(waitFor(() -> errorText().startsWith("No events match your search.") && errorShown(), 5000));
    }

    @Test
    public void backendDownShowsRetryWhichLoadsOnceItIsBack() throws Exception {
        BackendServer.stop();
        open();
        // With the backend down, the error text reads Retry, and the footer image is the button
        // tapped to reload.
        assertTrue(waitFor(() -> errorText().equals("Retry") && errorShown(), 8000));
        View retry = activity.findViewById(R.id.fragment_main_list_event_footer_image);
        assertEquals(View.VISIBLE, retry.getVisibility());

        BackendServer.start(BackendServer.DEFAULT_PORT);
        retry.performClick();
        assertTrue(shownWhen(t -> t.size() == 10));
        // The error container hides once the first page has loaded.
        assertTrue(waitFor(() -> !errorShown(), 5000));
    }

    /** A backend that takes the request and never answers: the list's request times out. */
    @Test
    public void aWeakConnectionsRetryLoadsTheFirstPageAgain() throws Exception {
        BackendServer.stop();
        // The socket is bound but never accepts, so the request finds no answer and times out.
        try (ServerSocket silent = new ServerSocket()) {
            // Set before bind so the port the backend just freed can be bound again at once.
            silent.setReuseAddress(true);
            silent.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), BackendServer.DEFAULT_PORT));
            open();
            // Allows up to 60 s, enough for the request's timeout to run out.
            assertTrue(waitFor(() -> errorText().equals("Your connection is weak. Try again.") && errorShown(), 60000));
        }
        // The try has closed the silent socket by this point, so the backend can bind its port.
        BackendServer.start(BackendServer.DEFAULT_PORT);
        activity.findViewById(R.id.fragment_main_list_event_footer_image).performClick();
        assertTrue(shownWhen(t -> t.size() == 10));
    }

    /** Berlin as the user's city, then the main screen. */
    private void open() {
        chooseBerlin();
        // Berlin is chosen before the activity is built, so the screen starts with it.
        activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
    }

    /** A date tab as the user taps it. */
    private void tab(int index) {
        // The clickable tabs are children of the tab view's first child. Index 0 is Followed, 2
        // Today, 3 Tomorrow and 4 Choose dates.
        ViewGroup strip = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.base_toolbar_dates_tabs)).getChildAt(0);
        strip.getChildAt(index).performClick();
    }

    /** "Choose dates", then the days (from today) tapped in the calendar and "Done". */
    private void pickDates(int... days) throws ReflectiveOperationException {
        tab(4);
        // Lets the dialog show before it is looked up by its tag.
        settle(50);
        CalendarDialogFragment dialog = (CalendarDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("calendar");
        MaterialCalendarView calendar = dialog.getDialog().findViewById(R.id.calendar_dialog_calendar);
        for (int day : days) {
            Calendar date = Calendar.getInstance();
            date.add(Calendar.DAY_OF_MONTH, day);
            // Moves the calendar to the date's month and then lets it lay out, so that a day view
            // for the date exists.
            calendar.setCurrentDate(date);
            settle(50);
            dayView(calendar, CalendarDay.from(date)).performClick();
        }
        dialog.getDialog().findViewById(R.id.calendar_dialog_finish_button).performClick();
    }

    /** The calendar's (package-private) DayView of the date. */
    private static View dayView(View view, CalendarDay date) throws ReflectiveOperationException {
        // Matched by simple name because the class is package-private. Only shown views count, so
        // copies of the date on pages that aren't shown are skipped.
        if (view.getClass().getSimpleName().equals("DayView") && view.isShown()) {
            java.lang.reflect.Method getDate = view.getClass().getMethod("getDate");
            // setAccessible is needed because the method's class is not public.
            getDate.setAccessible(true);
            return date.equals(getDate.invoke(view)) ? view : null;
        }
        View found = null;
        // Depth-first search that stops at the first match; null when no shown day view has the
        // date.
        for (int i = 0; found == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found = dayView(((ViewGroup) view).getChildAt(i), date);
        }
        return found;
    }

    private long searchesLogged() {
        // Counts only the SEARCH_EVENT entries among the analytics events logged.
        return FirebaseAnalytics.getInstance(activity).getLoggedEvents().stream().filter(e -> e.name.equals("SEARCH_EVENT")).count();
    }

    private static int top(View view) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        // The y coordinate of the view's top edge in window coordinates.
        return location[1];
    }

    private boolean shownWhen(Predicate<List<String>> condition) {
        // Polls for up to 8 s, a longer wait than the 5 s used elsewhere.
        return waitFor(() -> condition.test(shown()), 8000);
    }

    /** The titles of the cards the list shows, in order. */
    private List<String> shown() {
        List<String> titles = new ArrayList<>();
        for (String card : cards()) {
            // Cuts at " @ ", so "Poetry Slam @ a venue" gives "Poetry Slam".
            titles.add(card.substring(0, card.indexOf(" @ ")));
        }
        return titles;
    }

    /** Each card bound as the list binds it: "title @ venue". */
    private List<String> cards() {
        RecyclerView list = activity.findViewById(R.id.fragment_main_list);
        RecyclerView.Adapter adapter = list.getAdapter();
        List<String> cards = new ArrayList<>();
        // Gives an empty list while the adapter is not set.
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            // Only items of view type 1 are event cards; the other rows are skipped.
            if (adapter.getItemViewType(i) == 1) {
                // A fresh holder for each item, so reading the cards does not touch the rows on
                // screen.
                EventViewHolder holder = (EventViewHolder) adapter.createViewHolder(list, 1);
                adapter.bindViewHolder(holder, i);
                cards.add(holder.titleText.getText() + " @ " + holder.locationText.getText());
            }
        }
        return cards;
    }

    private String errorText() {
        return ((TextView) activity.findViewById(R.id.fragment_main_list_error_texts)).getText().toString();
    }

    private boolean errorShown() {
        // Visibility is read from the container, not from the text view itself.
        return activity.findViewById(R.id.fragment_main_list_error_texts_container).getVisibility() == View.VISIBLE;
    }
}

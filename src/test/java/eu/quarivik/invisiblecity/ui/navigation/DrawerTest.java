/*
 * Drives the main screen's navigation drawer under Robolectric against the local backend, checking
 * the venue list and the strip beside it, search filtering, follow toggling by long press, retry
 * after a failed load, a city pick while the drawer is open, and the About page's outgoing
 * intents. Every screen is built through start, which records its controller so closeScreens can
 * tear it down after the test. Helpers inherited from AppTestCase (waitFor, names, followed, text,
 * dialogText, chooseBerlin, userIs) read or wait on app state. Backend outages are made by
 * stopping BackendServer, and a finally block always starts it again, so a failed assertion never
 * leaves later steps or tests without a server.
 */
package eu.quarivik.invisiblecity.ui.navigation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import backend.BackendServer;

import eu.quarivik.invisiblecity.AppTestCase;
import eu.quarivik.invisiblecity.BaseActivity;
import eu.quarivik.invisiblecity.Main_Application;
import eu.quarivik.invisiblecity.R;
import eu.quarivik.invisiblecity.data.SystemUser;
import eu.quarivik.invisiblecity.filter.ListScope;
import eu.quarivik.invisiblecity.view.navigationview.navigationview.about.Activity_Quarivik_Venue;
import eu.quarivik.invisiblecity.view.venue.Activity_Venue;
import eu.quarivik.invisiblecity.view.web.SimpleWebViewer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** The drawer of the main screen: the city's venues (page 1) and About (page 0). */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest extends AppTestCase {

    /**
     * The Robolectric application: the context for every intent built here, and the shadow whose
     * queue of started activities the tests pop.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Controllers of every screen a test started, in start order, so that closeScreens reaches all
     * of them, including viewer and venue screens started from intents.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();

    /**
     * Builds the screen for the intent, records its controller and returns it, so callers that
     * need the live activity later can call get() again.
     */
    private ActivityController<?> start(Class<? extends Activity> screen, Intent intent) {
        // setup() runs create, start, postCreate and resume and makes the activity visible, so its
        // views can be found and clicked at once.
        ActivityController<?> controller = Robolectric.buildActivity(screen, intent).setup();
        started.add(controller);
        return controller;
    }

    /** Closes the screens, so they take no events of later tests. */
    @After
    public void closeScreens() {
        // The calls follow the lifecycle order; JUnit makes a new test instance for each test, so
        // the list never carries controllers over from an earlier one.
        started.forEach(controller -> controller.pause().stop().destroy());
    }

    /** The main screen in Berlin with its drawer open. */
    private Activity openDrawerInBerlin() {
        // The city is chosen before the screen is built, so the screen loads Berlin from its first
        // frame instead of needing a pick like pickCity.
        chooseBerlin();
        Activity activity = start(BaseActivity.class, new Intent(app, BaseActivity.class)).get();
        // the drawer slides open as it is drawn, which this host does not do: open it at once
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        return activity;
    }

    /**
     * Berlin lists three venues sorted by name and one in the strip; a long press follows one and
     * moves it to the top; a search hides the strip; a tap opens that venue's own screen.
     */
    @Test
    public void listsTheCityVenuesFollowedFirstFiltersThemAndOpensOne() {
        // A follow is sent for the account's server id, so the test waits until the app holds one
        // before it opens anything.
        assertTrue(waitFor(() -> SystemUser.hasServerId(app), 5000));
        Activity activity = openDrawerInBerlin();
        RecyclerView venues = activity.findViewById(R.id.navigation_venues_list_venues);
        RecyclerView strip = activity.findViewById(R.id.navigation_venues_list_quarivik_venues);
        // Up to ten seconds, because the first load goes to the backend; the order is alphabetical
        // before anything is followed.
        assertTrue(waitFor(() -> names(venues).equals(List.of("Kulturhaus Mitte", "Quarivik Lab", "Spreeufer Club")), 10000));
        assertEquals(List.of("Quarivik Lab"), names(strip));

        // a long press follows a venue, which then leads the list
        row(venues, "Spreeufer Club").performLongClick();
        // Returns the id the wait above already saw, so no new account is made; followed(user)
        // reads the backend's list for that id, and 11 is the long-pressed venue's id, as the
        // second test's click shows.
        int user = SystemUser.getServerIdOrCreate(app);
        assertTrue(waitFor(() -> followed(user).contains("\"id\":11"), 5000));
        // The followed venue now leads, and the other two keep their alphabetical order behind it.
        assertTrue(waitFor(() -> names(venues).equals(List.of("Spreeufer Club", "Kulturhaus Mitte", "Quarivik Lab")), 5000));

        ((EditText) activity.findViewById(R.id.searchbar_search_input)).setText("kultur");
        assertTrue(waitFor(() -> names(venues).equals(List.of("Kulturhaus Mitte")), 5000));
        // INVISIBLE, not GONE: the strip keeps its space while a search runs.
        assertEquals(View.INVISIBLE, strip.getVisibility());

        row(venues, "Kulturhaus Mitte").performClick();
        // getNextStartedActivity pops the oldest intent recorded since the last pop, so each call
        // in these tests sees the next screen started.
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Activity_Venue.class.getName(), opened.getComponent().getClassName());
        // The venue id travels under the key ListScope.ALL.toString(); the default 0 would mean
        // the extra was missing.
        assertEquals(10, opened.getIntExtra(ListScope.ALL.toString(), 0));
    }

    @Test
    public void unfollowingTheTopOfTwoFollowedVenuesListsEachOnceAndFollowedRowsAndPartnerTilesOpen() {
        assertTrue(waitFor(() -> SystemUser.hasServerId(app), 5000));
        Activity activity = openDrawerInBerlin();
        RecyclerView venues = activity.findViewById(R.id.navigation_venues_list_venues);
        assertTrue(waitFor(() -> names(venues).size() == 3, 10000));
        row(venues, "Spreeufer Club").performLongClick();
        // followedNames reads which rows show the saved icon, which reflects the backend's answer
        // rather than the press alone.
        assertTrue(waitFor(() -> followedNames(venues).equals(List.of("Spreeufer Club")), 5000));
        row(venues, "Kulturhaus Mitte").performLongClick();
        assertTrue(waitFor(() -> followedNames(venues).equals(List.of("Kulturhaus Mitte", "Spreeufer Club")), 5000));

        // a press is not taken while the venue's follow request is on its way: press again until it is
        assertTrue(waitFor(() -> row(venues, "Kulturhaus Mitte").performLongClick(), 5000));
        // Both conditions are checked in one wait, so a list that is briefly right while the icons
        // are still stale does not pass.
        assertTrue(waitFor(() -> names(venues).equals(List.of("Spreeufer Club", "Kulturhaus Mitte", "Quarivik Lab"))
                && followedNames(venues).equals(List.of("Spreeufer Club")), 5000));

        // no status-bar view here: the rows open their venue without the shared element
        row(venues, "Spreeufer Club").performClick();
        // Each tap starts one activity; popping it straight away leaves the queue empty for the
        // strip tap that follows.
        assertEquals(11, shadowOf(app).getNextStartedActivity().getIntExtra(ListScope.ALL.toString(), 0));
        ((RecyclerView) activity.findViewById(R.id.navigation_venues_list_quarivik_venues)).getChildAt(0).performClick();
        assertEquals(12, shadowOf(app).getNextStartedActivity().getIntExtra(ListScope.ALL.toString(), 0));
    }

    @Test
    public void aFailedFirstLoadOffersARetryThatLoadsTheVenues() throws Exception {
        BackendServer.stop();
        // Declared before the try so it is usable after the finally; if openDrawerInBerlin throws,
        // the exception ends the test, so the variable is always set below.
        Activity activity;
        try {
            activity = openDrawerInBerlin();
            TextView empty = activity.findViewById(R.id.navigation_venues_empty_text);
            assertTrue(waitFor(() -> empty.getText().toString().equals("Retry"), 10000));
        } finally {
            BackendServer.start(BackendServer.DEFAULT_PORT);
        }
        // Clicks the container, not the text, so the whole empty area takes the tap.
        activity.findViewById(R.id.navigation_venues_empty_retry_container).performClick();
        RecyclerView venues = activity.findViewById(R.id.navigation_venues_list_venues);
        assertTrue(waitFor(() -> names(venues).size() == 3, 10000));
        assertEquals(View.GONE, activity.findViewById(R.id.navigation_venues_empty_container).getVisibility());
    }

    @Test
    public void aCityPickedAfterAFailedPlanetEarthLoadIsShownLoadingNotWithoutVenues() throws Exception {
        // userIs(user -> true) only waits for a stored user to exist, whatever its fields hold.
        assertTrue(waitFor(() -> userIs(user -> true), 5000));
        BaseActivity activity;
        TextView empty;
        List<String> shown = new ArrayList<>();
        BackendServer.stop();
        try {
            // No city is chosen first, so the first load is for the stored user's city as it
            // stands.
            activity = (BaseActivity) start(BaseActivity.class, new Intent(app, BaseActivity.class)).get();
            ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
            empty = activity.findViewById(R.id.navigation_venues_empty_text);
            assertTrue(waitFor(() -> empty.getText().toString().equals("Retry"), 10000));
        } finally {
            BackendServer.start(BackendServer.DEFAULT_PORT);
        }
        // The watcher is added after the failure, so it records only the texts shown from the city
        // pick onward.
        empty.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable text) {
                shown.add(text.toString());
            }
        });
        // City id 1 with the name Berlin, as the picker would store it.
        pickCity(activity, 1, "Berlin");
        RecyclerView venues = activity.findViewById(R.id.navigation_venues_list_venues);
        assertTrue(waitFor(() -> names(venues).size() == 3, 10000));
        // shown.toString() is the message, so a failing assertion prints every text recorded.
        assertTrue(shown.toString(), shown.contains("Loading venues…"));
        assertFalse(shown.toString(), shown.contains("No venues in Berlin yet."));
    }

    @Test
    public void aSearchClearedRightAfterACityPickListsTheNewCitysVenues() {
        Activity activity = openDrawerInBerlin();
        RecyclerView venues = activity.findViewById(R.id.navigation_venues_list_venues);
        RecyclerView strip = activity.findViewById(R.id.navigation_venues_list_quarivik_venues);
        // Both lists must have loaded before the search, so the later waits see the new city's
        // data and not the tail of the first load.
        assertTrue(waitFor(() -> names(venues).size() == 3 && names(strip).size() == 1, 10000));
        ((EditText) activity.findViewById(R.id.searchbar_search_input)).setText("kultur");
        assertTrue(waitFor(() -> names(venues).equals(List.of("Kulturhaus Mitte")), 5000));

        pickCity(activity, 2, "Hamburg");
        // cleared before the main looper hands the new city's venues to the lists
        activity.findViewById(R.id.searchbar_clear_icon).performClick();
        // Hamburg has a single venue and nothing in the strip, so the expected lists are a
        // one-element list and an empty list.
        assertTrue(waitFor(() -> names(venues).equals(List.of("Hafenbuehne")), 10000));
        assertEquals(List.of(), names(strip));
    }

    @Test
    public void aboutSharesTheAppMailsUsAndShowsThePrivacyPolicyAndTheMakersOwnVenue() {
        Activity activity = start(BaseActivity.class, new Intent(app, BaseActivity.class)).get();

        activity.findViewById(R.id.fragment_navigation_about_share_text).performClick();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        // The share goes through a chooser that wraps the ACTION_SEND intent under EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(app.getString(R.string.share_app_content), share.getStringExtra(Intent.EXTRA_TEXT));

        activity.findViewById(R.id.fragment_navigation_about_contact_text).performClick();
        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The mailto URI carries no address; the recipient is in EXTRA_EMAIL instead.
        assertEquals("mailto:", mail.getDataString());
        assertArrayEquals(new String[]{"contact@sample-vendor.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        activity.findViewById(R.id.fragment_navigation_about_privacypolicy_text).performClick();
        Intent policy = shadowOf(app).getNextStartedActivity();
        assertEquals(SimpleWebViewer.class.getName(), policy.getComponent().getClassName());
        Activity viewer = start(SimpleWebViewer.class, policy).get();
        assertEquals("Privacy policy", text(viewer, R.id.simple_web_viewer_title));
        WebView page = viewer.findViewById(R.id.simple_web_viewer_webview);
        // The shadow records the URL of the last loadUrl call, so this checks what the viewer
        // loaded, not just the intent.
        assertEquals("https://www.sample-vendor.example/privacypolicy/", shadowOf(page).getLastLoadedUrl());

        activity.findViewById(R.id.fragment_navigation_about_about_text).performClick();
        Intent about = shadowOf(app).getNextStartedActivity();
        assertEquals(Activity_Quarivik_Venue.class.getName(), about.getComponent().getClassName());
        ActivityController<?> venue = start(Activity_Quarivik_Venue.class, about); // its screen may start again
        assertTrue(waitFor(() -> text(venue.get(), R.id.activity_venue_toolbar_title).equals("Quarivik Lab"), 10000));
        // Checked right after the title wait: once the title shows, the loading view is already
        // gone.
        assertEquals(View.GONE, venue.get().findViewById(R.id.activity_venue_quarivik_loading).getVisibility());
        assertTrue(waitFor(() -> text(venue.get(), R.id.viewholder_detail_venue_location_text).equals("Werkstattweg 1"), 10000));
    }

    @Test
    public void contactWithoutAnEmailAppSaysSo() {
        Activity activity = start(BaseActivity.class, new Intent(app, BaseActivity.class)).get();
        // With checkActivities(true), startActivity throws ActivityNotFoundException when nothing
        // resolves the intent, and the app answers with the dialog read below.
        shadowOf(app).checkActivities(true); // no app takes the mail
        activity.findViewById(R.id.fragment_navigation_about_contact_text).performClick();
        assertEquals("There is no email app on this device.", dialogText());
    }

    /** The city picked in the city picker, as it returns to the main screen. */
    private static void pickCity(Activity activity, int id, String name) {
        activity.findViewById(R.id.base_toolbar_city_container).performClick();
        // getNextStartedActivityForResult also records the request code, which receiveResult looks
        // up by the same intent.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        SystemUser.updateCity(id, name);
        assertTrue(waitFor(() -> Main_Application.cityId == id, 5000));
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, null);
    }

    /** The names of the rows marked as followed, in order. */
    private static List<String> followedNames(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(R.id.viewholder_navigation_venues_list_venues_saved_icon).getVisibility() == View.VISIBLE) {
                names.add(nameOf(list.getChildAt(i)).getText().toString());
            }
        }
        return names;
    }

    /**
     * Returns the row's clickable container, not its root view; fails with an AssertionError when
     * no attached row shows the name.
     */
    private static View row(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView shown = nameOf(list.getChildAt(i)); // a separator row keeps the hidden name of its last venue
            // The visibility check skips separator rows, whose hidden name would otherwise match a
            // venue twice.
            if (shown.getVisibility() == View.VISIBLE && shown.getText().toString().equals(name)) {
                return list.getChildAt(i).findViewById(R.id.viewholder_navigation_venues_list_venues_container);
            }
        }
        throw new AssertionError("no row " + name);
    }
}

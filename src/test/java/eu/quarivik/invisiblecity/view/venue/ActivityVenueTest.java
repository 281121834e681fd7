/*
 * Opens Activity_Venue under Robolectric for a fetched venue, a venue written into Realm and an
 * unknown id, and checks the screen's header, event list, footers, description expansion, follow
 * toggle and no-venue dialog. open builds each screen with the venue id under the key
 * ListScope.ALL.toString() and records its controller in started. After each test, closeScreens
 * takes every recorded screen through pause, stop and destroy. The first test needs the local
 * BackendServer both to store venue 10 and to confirm its follows. The last one needs no stored
 * venue at all.
 */
package eu.quarivik.invisiblecity.view.venue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import eu.quarivik.invisiblecity.AppTestCase;
import eu.quarivik.invisiblecity.R;
import eu.quarivik.invisiblecity.data.SystemUser;
import eu.quarivik.invisiblecity.data.Venue;
import eu.quarivik.invisiblecity.filter.ListScope;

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

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ActivityVenueTest extends AppTestCase {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit 4 makes a new instance for each test method, so this list only ever holds the screens
     * of the running test.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();

    /** The venue page for a venue id, as the drawer and the event page open it. */
    private Activity_Venue open(int venueId) {
        // The venue id travels as an int extra under the name of ListScope.ALL, the key open uses
        // for every screen.
        Intent intent = new Intent(app, Activity_Venue.class).putExtra(ListScope.ALL.toString(), venueId);
        ActivityController<Activity_Venue> controller = Robolectric.buildActivity(Activity_Venue.class, intent).setup();
        started.add(controller);
        return controller.get();
    }

    /** Closes the screens, so they take no events of later tests. */
    @After
    public void closeScreens() {
        started.forEach(controller -> controller.pause().stop().destroy());
    }

    @Test
    public void showsTheVenueWithItsEventsAndFollowsAndUnfollowsIt() {
        // The user's server id must exist before the venue is fetched and before follows are
        // checked.
        assertTrue(waitFor(() -> SystemUser.hasServerId(app), 5000));
        // Stores venue 10 in Realm, and storedVenue then waits for that row.
        Venue.fetchVenue(app, 10, "TEST"); // as the drawer has stored it
        assertTrue(waitFor(() -> storedVenue(10), 5000));
        Activity_Venue activity = open(10);
        assertTrue(waitFor(() -> text(activity, R.id.activity_venue_toolbar_title).equals("Kulturhaus Mitte"), 10000));
        assertTrue(waitFor(() -> text(activity, R.id.viewholder_detail_venue_location_text).equals("Alexanderstrasse 7"), 10000));

        // header, Poetry Slam, six evenings of Open Stage, City Festival (not the deleted reading), footer
        RecyclerView list = activity.findViewById(R.id.activity_detail_venue_list);
        // The adapter can still be null while the screen binds, hence the null check before the
        // count.
        assertTrue(waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 10, 10000));
        // Scrolling first makes the RecyclerView create the holder at position 1, so
        // findViewHolderForAdapterPosition does not return null.
        list.scrollToPosition(1);
        assertTrue(waitFor(() -> list.findViewHolderForAdapterPosition(1) != null, 10000));
        View card = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Poetry Slam", ((TextView) card.findViewById(R.id.viewholder_main_listmap_event_title_text)).getText().toString());
        // no status-bar view here: the card opens its event without the shared element
        card.findViewById(R.id.viewholder_main_listmap_event_container).performClick();
        // getIntExtra falls back to 0, so a missing EVENT_OBJECT extra fails the check.
        assertEquals(1005, shadowOf(activity).getNextStartedActivity().getIntExtra("EVENT_OBJECT", 0));
        // Position 9 is the last of the ten items, where the footer text appears.
        list.scrollToPosition(9);
        assertTrue(waitFor(() -> text(activity, R.id.viewholder_detail_venue_list_event_footer_text).equals("No more events"), 10000));

        int user = SystemUser.getServerIdOrCreate(app);
        View toggle = activity.findViewById(R.id.activity_venue_bottom_tab_location_container);
        toggle.performClick();
        // Requires both the server's list of followed venues to contain venue 10 and the button
        // text to change to "Unfollow".
        assertTrue(waitFor(() -> followed(user).contains("\"id\":10") && text(activity, R.id.activity_venue_bottom_tab_lantern_text).equals("Unfollow"), 5000));
        // A second click sent during the animation would come too early, so the test waits before
        // toggling back.
        settle(500); // the toggle waits for its animation too
        toggle.performClick();
        assertTrue(waitFor(() -> !followed(user).contains("\"id\":10") && text(activity, R.id.activity_venue_bottom_tab_lantern_text).equals("Follow"), 5000));
    }

    @Test
    public void aVenueWithoutEventsShowsTheEmptyFooterAndALongDescriptionShowsMore() throws Exception {
        // A venue with no events and a description of six lines, more than the four lines shown
        // while collapsed.
        JSONObject json = new JSONObject("{\"id\":99,\"name\":\"Empty Hall\",\"city_id\":1,"
                + "\"description\":\"One\\nTwo\\nThree\\nFour\\nFive\\nSix\"}");
        Realm realm = Realm.getDefaultInstance();
        // Inserts the parsed venue, or overwrites a stored row with the same id.
        realm.executeTransaction(r -> r.copyToRealmOrUpdate(Venue.fromJson(r, json)));
        realm.close();
        Activity_Venue activity = open(99);
        RecyclerView list = activity.findViewById(R.id.activity_detail_venue_list);
        assertTrue(waitFor(() -> list.getAdapter() != null, 10000));
        // With no events the list has only a header and a footer, so position 1 is the footer.
        list.scrollToPosition(1);
        assertTrue(waitFor(() -> text(activity, R.id.viewholder_detail_venue_list_event_footer_text).equals("This venue has no upcoming events."), 10000));

        list.scrollToPosition(0);
        TextView description = activity.findViewById(R.id.viewholder_detail_venue_description_text);
        assertTrue(waitFor(() -> description.getMaxLines() == 4, 5000));
        activity.findViewById(R.id.viewholder_detail_venue_showmore_container).performClick();
        // Show more must lift the limit to 1000 lines, after which all six lines are laid out.
        assertTrue(waitFor(() -> description.getMaxLines() == 1000 && description.getLineCount() == 6, 5000));
    }

    @Test
    public void anUnknownVenueShowsTheNoVenueDialogThatClosesTheScreen() {
        Activity_Venue activity = open(12345);
        // Id 12345 has no stored venue, so the screen must show its no-venue dialog.
        assertTrue(waitFor(() -> dialogText().equals("This venue is no longer available."), 2000));
        ShadowDialog.getLatestDialog().dismiss();
        settle(100);
        // Dismissing the dialog must finish the activity.
        assertTrue(activity.isFinishing());
    }

    private static boolean storedVenue(int venueId) {
        Realm realm = Realm.getDefaultInstance();
        boolean found = realm.where(Venue.class).equalTo("id", venueId).findFirst() != null;
        realm.close();
        return found;
    }
}

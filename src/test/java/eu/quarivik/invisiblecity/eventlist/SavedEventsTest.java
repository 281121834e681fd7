/*
 * Drives the event list in a Robolectric activity, taps a lantern on a card or on the event page,
 * and then checks the Realm store and the shadow AlarmManager. Every test begins with openList,
 * which fills the activity and list fields that all the helpers read, so no helper can run before
 * it. The card helper scrolls through the list one position at a time until a bound
 * EventViewHolder shows the wanted title. The saved and start helpers read the event row straight
 * from the default Realm. A saved event holds one RTC_WAKEUP alarm aimed at NotificationPublisher,
 * and unsaving the event removes that alarm.
 */
package eu.quarivik.invisiblecity.eventlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import eu.quarivik.invisiblecity.AppTestCase;
import eu.quarivik.invisiblecity.BaseActivity;
import eu.quarivik.invisiblecity.Main_Application;
import eu.quarivik.invisiblecity.R;
import eu.quarivik.invisiblecity.broadcasts.NotificationPublisher;
import eu.quarivik.invisiblecity.data.Event;
import eu.quarivik.invisiblecity.filter.ListScope;
import eu.quarivik.invisiblecity.view.event.Activity_Event;

import io.realm.Realm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;
import java.util.function.Function;

/** The lantern on an event card saves the event with a reminder; the top bar's lantern lists the saved ones. */
@RunWith(RobolectricTestRunner.class)
public class SavedEventsTest extends AppTestCase {

    /**
     * Set by openList and reused by the helpers, since alarms() reads the AlarmManager through it.
     */
    private BaseActivity activity;
    private RecyclerView list;

    private void openList() {
        // setup() runs the activity through create, start and resume, so the list fragment is
        // attached before the view lookup that follows.
        activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        list = activity.findViewById(R.id.fragment_main_list);
        // More than five items means the first page of events has loaded. waitFor polls for up to
        // 15 seconds, and the assert fails if the list never fills.
        assertTrue(waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 5, 15000));
    }

    @Test
    public void lanternOnCardSavesEventWithReminderHourBeforeStartAndSecondTapUnsaves() {
        openList();
        lantern("Harbour Concert").performClick();
        // Saving happens asynchronously, so the test polls the store until event 2000 has its
        // reminder flag set.
        assertTrue(waitFor(() -> saved(2000), 5000));

        List<ShadowAlarmManager.ScheduledAlarm> alarms = alarms();
        assertEquals(1, alarms.size());
        assertEquals(AlarmManager.RTC_WAKEUP, alarms.get(0).type);
        // The trigger time is the start time minus 3,600,000 ms, which is one hour. For example, a
        // start at 20:00:00 gives a trigger at 19:00:00.
        assertEquals(start(2000) - 3600000L, alarms.get(0).triggerAtTime);
        // getSavedIntent returns the intent wrapped by the alarm's PendingIntent, so its target
        // and extras can be checked.
        Intent intent = shadowOf(alarms.get(0).operation).getSavedIntent();
        assertEquals(NotificationPublisher.class.getName(), intent.getComponent().getClassName());
        assertEquals(2000, intent.getIntExtra(NotificationPublisher.EXTRA_NOTIFICATION_ID, 0));

        // The card is looked up again because the earlier holder may have been rebound. The second
        // tap on the same lantern toggles the save off.
        lantern("Harbour Concert").performClick();
        assertTrue(waitFor(() -> !saved(2000), 5000));
        // Unsaving cancels the alarm as well as clearing the flag in the store.
        assertTrue(alarms().isEmpty());
    }

    @Test
    public void topBarLanternListsOnlySavedEventsAndUnsavingEmptiesIt() {
        openList();
        lantern("Tech Meetup").performClick();
        assertTrue(waitFor(() -> saved(3000), 5000));

        // The toolbar lantern switches Main_Application.mode to SAVED synchronously, which is why
        // the mode is asserted at once with no wait.
        activity.findViewById(R.id.base_toolbar_lantern).performClick();
        assertEquals(ListScope.SAVED, Main_Application.mode);
        // the header and the one saved event, no footer
        assertTrue(waitFor(() -> list.getAdapter().getItemCount() == 2, 5000));
        // Unsaving from inside the saved list removes that card, which leaves only the header.
        lantern("Tech Meetup").performClick();
        assertTrue(waitFor(() -> list.getAdapter().getItemCount() == 1, 5000));
        TextView empty = activity.findViewById(R.id.fragment_main_list_error_texts);
        assertEquals(activity.getString(R.string.empty_visible_events), empty.getText().toString());

        // A second tap on the toolbar lantern toggles back to ALL, and the full list loads again.
        activity.findViewById(R.id.base_toolbar_lantern).performClick();
        assertEquals(ListScope.ALL, Main_Application.mode);
        assertTrue(waitFor(() -> list.getAdapter().getItemCount() > 5, 5000));
    }

    @Test
    public void lanternOnEventPageSavesEventWithReminderAndSecondTapUnsaves() {
        openList();
        card("Harbour Concert").eventContainer.performClick();
        // Robolectric records a started activity instead of launching it, so the intent is taken
        // from the shadow and used to build the page.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        Activity_Event page = Robolectric.buildActivity(Activity_Event.class, opened).setup().get();
        TextView title = page.findViewById(R.id.activity_detail_event_title);
        // The event page fills its title asynchronously, so the test waits for it before tapping.
        assertTrue(waitFor(() -> "Harbour Concert".contentEquals(title.getText()), 5000));

        page.findViewById(R.id.activity_event_lantern_button).performClick();
        assertTrue(waitFor(() -> saved(2000), 5000));
        // The page's lantern schedules the same one-hour-early alarm as the card's lantern does.
        assertEquals(start(2000) - 3600000L, alarms().get(0).triggerAtTime);
        // the page turns to the saved colour
        assertTrue(waitFor(() -> title.getCurrentTextColor() == page.getColor(R.color.saved_purple), 5000));

        page.findViewById(R.id.activity_event_lantern_button).performClick();
        assertTrue(waitFor(() -> !saved(2000), 5000));
        assertTrue(alarms().isEmpty());
        // Unsaving on the page turns the title back to the not-saved colour.
        assertTrue(waitFor(() -> title.getCurrentTextColor() == page.getColor(R.color.not_saved_green), 5000));
    }

    @Test
    public void eventStartedOverAnHourAgoIsSavedWithoutAlarmAndOneWithinTheHourIsRemindedAtOnce() {
        openList();
        // started 60 minutes before the backend: the cutoff is an hour before now
        lantern("Late Jazz Session").performClick();
        // The event is saved, but because its reminder time has already passed, no alarm is
        // scheduled.
        assertTrue(waitFor(() -> saved(1000), 5000));
        assertTrue(alarms().isEmpty());

        // starts in 30 minutes: the hour before its start has begun, so the alarm is due already
        lantern("Poetry Slam").performClick();
        assertTrue(waitFor(() -> saved(1005), 5000));
        assertEquals(1, alarms().size());
        // For example, a start 30 minutes from now gives a trigger 30 minutes in the past.
        // AlarmManager delivers an RTC alarm with a past trigger right away.
        assertEquals(start(1005) - 3600000L, alarms().get(0).triggerAtTime);
        assertTrue(alarms().get(0).triggerAtTime < System.currentTimeMillis());
    }

    private View lantern(String title) {
        // Returns the lantern button on the bottom tab of the matching card.
        return card(title).bottomTabLanternButton;
    }

    /** The card with this title, scrolled into view. */
    private EventViewHolder card(String title) {
        // Position 0 is the header, so the search starts at 1. The item count is read on every
        // pass, and the method throws if no card matches.
        for (int p = 1; p < list.getAdapter().getItemCount(); p++) {
            final int position = p;
            list.scrollToPosition(p);
            // scrollToPosition lays out lazily, so the helper waits up to a second for the holder.
            // If none appears, the null holder fails the instanceof check and is skipped.
            waitFor(() -> list.findViewHolderForAdapterPosition(position) != null, 1000);
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(p);
            // contentEquals compares the CharSequence text directly, with no toString needed.
            if (holder instanceof EventViewHolder && title.contentEquals(((EventViewHolder) holder).titleText.getText())) {
                return (EventViewHolder) holder;
            }
        }
        throw new AssertionError("no card " + title);
    }

    private List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        // Lists the alarms still pending on the shadow of the activity's AlarmManager.
        return shadowOf(activity.getSystemService(AlarmManager.class)).getScheduledAlarms();
    }

    /** What the store holds for the event with this id, read by the function; null when it holds none. */
    private static <T> T stored(int id, Function<Event, T> read) {
        // Opens a Realm on the calling thread and always closes it in finally, so repeated polling
        // inside waitFor does not leave instances open.
        Realm realm = Realm.getDefaultInstance();
        try {
            Event event = realm.where(Event.class).equalTo("id", id).findFirst();
            // Returns null when no row exists. start unboxes this result into a long, so it must
            // be called only for an event that is stored.
            return event == null ? null : read.apply(event);
        } finally {
            realm.close();
        }
    }

    private static boolean saved(int id) {
        // Boolean.TRUE.equals treats a missing row, which gives null, as not saved.
        return Boolean.TRUE.equals(stored(id, Event::isReminderSet));
    }

    private static long start(int id) {
        // The start time in epoch milliseconds, the same unit as the alarm's triggerAtTime.
        return stored(id, e -> e.getStartTime().getTime());
    }
}

/*
 * Follows one reminder end to end: fetches event 2000 from the backend, schedules its reminder,
 * fires the alarm through the AlarmManager shadow, checks the notification and its channel, opens
 * the event page from its tap intent, then dismisses the reminder. The test's Realm stays open
 * throughout, so the managed event reflects each asynchronous change.
 */
package eu.quarivik.invisiblecity.broadcasts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import eu.quarivik.invisiblecity.AppTestCase;
import eu.quarivik.invisiblecity.R;
import eu.quarivik.invisiblecity.data.Event;
import eu.quarivik.invisiblecity.view.event.Activity_Event;

import io.realm.Realm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** A saved event's alarm posts the "starts soon" notification, whose tap opens the event page. */
@RunWith(RobolectricTestRunner.class)
public class NotificationPublisherTest extends AppTestCase {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void firedReminderPostsStartsSoonNotificationThatOpensTheEventAndUnsavingRemovesIt() {
        Event.fetchEventById(context, 2000, "TEST");
        Realm realm = Realm.getDefaultInstance();
        // The fetch stores the event asynchronously, so the query repeats until it appears.
        assertTrue(waitFor(() -> realm.where(Event.class).equalTo("id", 2000).findFirst() != null, 10000));
        Event event = realm.where(Event.class).equalTo("id", 2000).findFirst();
        Event.scheduleReminder(context, event, "TEST");
        // The flag reaches the store later, so it is polled through the live object.
        assertTrue(waitFor(event::isReminderSet, 5000));

        ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
        // Fires the alarm just scheduled without waiting for its time.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // The notification is posted under the event's id, 2000.
        assertTrue(waitFor(() -> shadowOf(manager).getNotification(2000) != null, 5000));
        Notification notification = shadowOf(manager).getNotification(2000);
        assertEquals("Starts soon", shadowOf(notification).getContentTitle().toString());
        assertEquals("Harbour Concert", shadowOf(notification).getContentText().toString());
        assertEquals(context.getString(R.string.notifications_channel_name_local_aboutstart),
                manager.getNotificationChannel(notification.getChannelId()).getName().toString());

        // The page a tap opens is read from the pending intent's saved intent.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Activity_Event.class.getName(), tap.getComponent().getClassName());
        Activity_Event page = Robolectric.buildActivity(Activity_Event.class, tap).setup().get();
        TextView title = page.findViewById(R.id.activity_detail_event_title);
        assertTrue(waitFor(() -> "Harbour Concert".contentEquals(title.getText()), 5000));

        Event.dismissReminder(context, event, "TEST");
        // Checked at once: dismissReminder itself removes the notification, while the flag below
        // clears later.
        assertNull(shadowOf(manager).getNotification(2000));
        assertTrue(waitFor(() -> !event.isReminderSet(), 5000));
        // Closes the Realm opened above.
        realm.close();
    }
}

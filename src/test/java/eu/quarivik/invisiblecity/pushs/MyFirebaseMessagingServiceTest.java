/*
 * Feeds RemoteMessages to MyFirebaseMessagingService and checks the posted notifications through
 * Robolectric's shadow NotificationManager. push builds a message from key-value pairs. posted
 * finds a notification by its channel id, used as the tag, together with its numeric id, and fails
 * if it is absent. Notification ids come from the stored NotificationCounter, so tests count ids
 * from 3 in posting order, and one test sets the counter just below its wrap. The token tests
 * check that a new token ends up on the stored SystemUser, whether the backend account already
 * exists or is created later. stored, storedToken and serverId each open and close their own
 * Realm.
 */
package eu.quarivik.invisiblecity.pushs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import backend.BackendServer;

import com.google.firebase.messaging.RemoteMessage;

import eu.quarivik.invisiblecity.AppTestCase;
import eu.quarivik.invisiblecity.BaseActivity;
import eu.quarivik.invisiblecity.R;
import eu.quarivik.invisiblecity.data.Event;
import eu.quarivik.invisiblecity.data.NotificationCounter;
import eu.quarivik.invisiblecity.data.SystemUser;
import eu.quarivik.invisiblecity.data.Venue;
import eu.quarivik.invisiblecity.notifications.Channels;
import eu.quarivik.invisiblecity.view.event.Activity_Event;
import eu.quarivik.invisiblecity.view.venue.Activity_Venue;

import io.realm.Realm;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/** Pushes become notifications that open their target; a new push token reaches the backend user. */
@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest extends AppTestCase {

    /**
     * The Robolectric application, which shares its NotificationManager with the service.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = context.getSystemService(NotificationManager.class);
    private MyFirebaseMessagingService service;

    @Before
    public void startService() {
        // create() runs onCreate, and @Before builds a new service for every test.
        service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
    }

    @Test
    public void eachPushTypePostsItsNotificationOpeningItsTarget() {
        // notification ids come from the counter, starting at 3
        push("type", "EVENT", "object_id", "2000", "title", "Tonight", "body", "Brass at sunset");
        push("type", "VENUE", "object_id", "13", "title", "New venue", "body", "Hafenbuehne");
        push("type", "GENERIC", "title", "Hello", "body", "News");
        push("type", "TASK", "title", "Task", "body", "Do it");
        // A second event push, used to show that each notification keeps its own event id.
        push("type", "EVENT", "object_id", "1005", "title", "Later", "body", "Open list");

        // Id 3 belongs to the first push, and it lands in the general channel.
        Notification event = posted(Channels.CHANNEL_ID_GENERAL, 3);
        assertEquals("Tonight", shadowOf(event).getContentTitle().toString());
        assertEquals("Brass at sunset", shadowOf(event).getContentText().toString());
        assertEquals("General", manager.getNotificationChannel(Channels.CHANNEL_ID_GENERAL).getName().toString());
        Intent eventTap = shadowOf(event.contentIntent).getSavedIntent();
        assertEquals(Activity_Event.class.getName(), eventTap.getComponent().getClassName());
        // The event id reaches the page as the EVENT_PUSH_ID extra.
        assertEquals(2000, eventTap.getIntExtra("EVENT_PUSH_ID", 0));
        // the event is fetched when the push arrives, so the tap shows it
        assertTrue(waitFor(() -> stored(Event.class, 2000), 10000));
        // The page is built from the tap intent, as if the notification had been opened.
        Activity_Event page = Robolectric.buildActivity(Activity_Event.class, eventTap).setup().get();
        TextView title = page.findViewById(R.id.activity_detail_event_title);
        assertTrue(waitFor(() -> "Harbour Concert".contentEquals(title.getText()), 5000));

        // The venue push takes id 4 in the venue channel, and its object id goes into the ALL
        // extra.
        Intent venueTap = shadowOf(posted(Channels.CHANNEL_ID_VENUE, 4).contentIntent).getSavedIntent();
        assertEquals(Activity_Venue.class.getName(), venueTap.getComponent().getClassName());
        assertEquals(13, venueTap.getIntExtra("ALL", 0));
        assertEquals("Venues", manager.getNotificationChannel(Channels.CHANNEL_ID_VENUE).getName().toString());
        // The venue is also fetched into the store when its push arrives.
        assertTrue(waitFor(() -> stored(Venue.class, 13), 10000));

        // Ids 5 and 6 are the generic and task pushes, and both of them open BaseActivity.
        for (int id = 5; id <= 6; id++) {
            Intent tap = shadowOf(posted(Channels.CHANNEL_ID_GENERAL, id).contentIntent).getSavedIntent();
            assertEquals(BaseActivity.class.getName(), tap.getComponent().getClassName());
        }
        // each event notification opens its own event
        assertEquals(1005, shadowOf(posted(Channels.CHANNEL_ID_GENERAL, 7).contentIntent).getSavedIntent().getIntExtra("EVENT_PUSH_ID", 0));
        // Five pushes leave five notifications, since each one received a distinct id and none
        // replaced another.
        assertEquals(5, shadowOf(manager).size());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPushWithAProviderShowsTheProvidersPictureRoundForAnArtist() throws Exception {
        File picture = new File(context.getCacheDir(), "artist.png");
        // A solid red 200 by 200 square, written as a PNG whose path becomes the provider's image.
        Bitmap square = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        square.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            square.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Firebase hands every data value over as a string, the provider's JSON object too
        Bundle data = bundle("type", "GENERIC", "title", "Ada live", "body", "Tonight",
                "provider", "{\"type\":\"ARTIST\",\"name\":\"Ada\",\"image\":\"" + picture.getPath() + "\"}");
        // The intent goes through the service's own handling of a messaging event, as the platform
        // would deliver it, instead of calling onMessageReceived directly.
        service.onStartCommand(new Intent("com.google.firebase.MESSAGING_EVENT").putExtras(data), 0, 1);
        // On this path the notification is not posted at once, so the test waits for it.
        assertTrue(waitFor(() -> shadowOf(manager).size() == 1, 10000));
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        // An artist provider sends the notification to the artists channel.
        assertEquals(Channels.CHANNEL_ID_ARTISTS, shown.getChannelId());
        Bitmap icon = ((BitmapDrawable) shown.getLargeIcon().loadDrawable(context)).getBitmap();
        assertEquals(Color.RED, icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2));
        // The centre stays red while the corner is fully transparent. This shows the square
        // picture was cut to a round shape, because a square's corner lies outside the circle
        // drawn inside it.
        assertEquals(0, Color.alpha(icon.getPixel(0, 0)));
    }

    @Test
    public void pushWithoutDataPostsNothingAndUnknownTypeFallsBackToGeneric() {
        // A message that carries only sender and message id has no data, so nothing is posted.
        service.onMessageReceived(new RemoteMessage(bundle("from", "sender", "google.message_id", "m0")));
        assertEquals(0, shadowOf(manager).size());

        push("type", "PROMO", "title", "Sale", "body", "Half price");
        // An unknown type is posted like a generic push: general channel, id 3, opening
        // BaseActivity.
        Intent tap = shadowOf(posted(Channels.CHANNEL_ID_GENERAL, 3).contentIntent).getSavedIntent();
        assertEquals(BaseActivity.class.getName(), tap.getComponent().getClassName());
    }

    @Test
    public void notificationIdsWrapAfterTenThousand() {
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(r -> {
            NotificationCounter counter = new NotificationCounter();
            // With the counter at 9999, the next push gets id 10000 and the one after wraps to 2.
            counter.setCounter(9999);
            r.copyToRealmOrUpdate(counter);
        });
        realm.close();
        // Pushes with no type go to the general channel.
        push("title", "One");
        push("title", "Two");
        assertEquals("One", shadowOf(posted(Channels.CHANNEL_ID_GENERAL, 10000)).getContentTitle().toString());
        assertEquals("Two", shadowOf(posted(Channels.CHANNEL_ID_GENERAL, 2)).getContentTitle().toString());
    }

    @Test
    public void newTokenIsSentToTheBackendUserAndStored() {
        createBackendUser();
        // Creating the backend user first means the token can be sent immediately.
        service.onNewToken("token-1");
        assertTrue(waitFor(() -> "token-1".equals(storedToken()), 10000));

        // an expired access token is refreshed and the update sent again
        BackendServer.expireAccessTokens();
        service.onNewToken("token-2");
        assertTrue(waitFor(() -> "token-2".equals(storedToken()), 10000));
    }

    @Test
    public void tokenArrivingBeforeTheBackendUserExistsIsSentOnceItIsCreated() {
        // the app has stored its local user at start; the backend account is not made yet
        assertTrue(waitFor(() -> storedToken() != null, 5000));
        service.onNewToken("token-early");
        // This waits until the backend account exists and the user has a server id.
        assertTrue(waitFor(() -> serverId() >= 0, 10000));
        // Idles the main looper through 30 simulated seconds, so that work delayed on it after the
        // account is created gets to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(waitFor(() -> "token-early".equals(storedToken()), 10000));
    }

    private void createBackendUser() {
        // Starts the backend sign-up. serverId() turns non-negative once the account is made.
        SystemUser.ensureUserReady(context);
        assertTrue(waitFor(() -> serverId() >= 0, 10000));
    }

    private void push(String... data) {
        service.onMessageReceived(new RemoteMessage(bundle(data)));
    }

    /**
     * The pairs must come in an even number, or reading pairs[i + 1] overflows the array. The
     * message id changes with the pair count.
     */
    private static Bundle bundle(String... pairs) {
        Bundle bundle = new Bundle();
        bundle.putString("google.message_id", "m" + pairs.length);
        for (int i = 0; i < pairs.length; i += 2) {
            bundle.putString(pairs[i], pairs[i + 1]);
        }
        return bundle;
    }

    private Notification posted(String channel, int id) {
        // The service posts each notification with its channel id as the tag, so lookups use
        // channel and id together.
        Notification notification = shadowOf(manager).getNotification(channel, id);
        if (notification == null) {
            throw new AssertionError("no notification " + channel + " " + id);
        }
        return notification;
    }

    private static boolean stored(Class<? extends io.realm.RealmModel> type, int id) {
        Realm realm = Realm.getDefaultInstance();
        try {
            // The row is looked up by its id field, whatever the model type is.
            return realm.where(type).equalTo("id", id).findFirst() != null;
        } finally {
            realm.close();
        }
    }

    /** The stored user's push token; null while no user is stored. */
    private static String storedToken() {
        Realm realm = Realm.getDefaultInstance();
        try {
            SystemUser user = realm.where(SystemUser.class).findFirst();
            return user == null ? null : user.getPushToken();
        } finally {
            realm.close();
        }
    }

    private static int serverId() {
        Realm realm = Realm.getDefaultInstance();
        try {
            SystemUser user = realm.where(SystemUser.class).findFirst();
            // Returns -1 while no user is stored, the same value the app keeps for a missing
            // server id.
            return user == null ? -1 : user.getServerId();
        } finally {
            realm.close();
        }
    }
}

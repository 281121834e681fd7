/*
 * Turns Firebase Cloud Messaging data messages into system notifications and keeps the stored
 * user's push token matched to the token FCM issues. onMessageReceived passes any message with a
 * data payload to showNotification. showNotification parses it into an AppNotification, ensures
 * its channel exists, builds the tap PendingIntent, loads the provider icon and an optional big
 * picture with blocking Glide calls, and posts it under an id from NotificationCounter. onNewToken
 * checks through ensureUserExists for a stored user with a server id, then calls updateToken and
 * later syncUser. Each Realm access opens the default instance and closes it in a finally block.
 */
package eu.quarivik.invisiblecity.pushs;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.blankj.utilcode.util.ConvertUtils;
import com.blankj.utilcode.util.ImageUtils;
import com.bumptech.glide.Glide;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import eu.quarivik.invisiblecity.BaseActivity;
import eu.quarivik.invisiblecity.Main_Application;
import eu.quarivik.invisiblecity.R;
import eu.quarivik.invisiblecity.data.Event;
import eu.quarivik.invisiblecity.data.NotificationCounter;
import eu.quarivik.invisiblecity.data.SystemUser;
import eu.quarivik.invisiblecity.data.Venue;
import eu.quarivik.invisiblecity.filter.ListScope;
import eu.quarivik.invisiblecity.helpers.RealmUtils;
import eu.quarivik.invisiblecity.notifications.AppNotification;
import eu.quarivik.invisiblecity.notifications.Channels;
import eu.quarivik.invisiblecity.notifications.Provider;
import eu.quarivik.invisiblecity.view.event.Activity_Event;
import eu.quarivik.invisiblecity.view.venue.Activity_Venue;

import io.realm.Realm;
import io.realm.exceptions.RealmException;

import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Log.i("push", remoteMessage.getMessageId());

        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            // showNotification catches every Exception and AssertionError and records them in
            // Crashlytics, so a malformed payload does not escape this callback.
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());

            showNotification(remoteMessage);
        }

        remoteMessage.getNotification();
    }

    /**
     * When no user with a server id is stored yet, ensureUserExists starts creating one and
     * updateToken is postponed by 30 seconds. In both branches syncUser runs 30 seconds after
     * updateToken. Both delays are posted to the main looper, so updateToken and syncUser run on
     * the main thread.
     */
    @Override
    public void onNewToken(final String token) {
        super.onNewToken(token);
        Log.i("TEST", "test started in onnewtoken");
        // Check that user exists.
        if (!ensureUserExists()) {
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                updateToken(token);
                new Handler(Looper.getMainLooper()).postDelayed(this::syncUser, 30000);
            }, 30000);
        } else {
            updateToken(token);
            new Handler(Looper.getMainLooper()).postDelayed(this::syncUser, 30000);
        }
    }

    /**
     * Sends the token to the backend through SystemUser.updateUser only when a stored user exists
     * and its saved token is null or different. With no stored user nothing is sent. JSON or Realm
     * failures are printed, and the Realm is still closed in finally.
     */
    public void updateToken(final String token) {
        Realm realm = null;
        Log.i("TEST", "test going to update token");
        try {
            realm = Realm.getDefaultInstance();
            SystemUser user = realm.where(SystemUser.class).findFirst();
            if (user != null) {
                Log.i("TEST", "test going to update token - user is not null");
                if (user.getPushToken() == null ||
                        (user.getPushToken() != null && !user.getPushToken().equals(token))) {
                    Log.i("TEST", "test going to update token - we have a different token");
                    // Stored token is missing or differs from the current FCM token, update it.
                    JSONObject params = new JSONObject();
                    try {
                        params.put("push_token", token);
                        SystemUser.updateUser(Main_Application.instance, params);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (RealmException e) {
            e.printStackTrace();
        } finally {
            RealmUtils.closeRealm(realm);
        }
    }

    /**
     * <p>Check if {@linkplain SystemUser} exists on the backend (has a server id) and create it if it doesn't.</p>
     *
     * @return true if the user already existed, false otherwise.
     */
    public boolean ensureUserExists() {
        Realm realm = null;
        try {
            realm = Realm.getDefaultInstance();
            // Try to retrieve existing user. With a server id, user exists, nothing to do.
            SystemUser user = realm.where(SystemUser.class).findFirst();
            // A negative server id counts as not yet created on the backend. For example, a stored
            // user with id -1 triggers createUser, and the method then returns false.
            if (user == null || user.getServerId() < 0) {
                // User doesn't exist yet, create it.
                SystemUser.createUser(getApplicationContext());
            } else {
                return true;
            }
        } catch (RealmException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        } finally {
            RealmUtils.closeRealm(realm);
        }
        // Reached both after starting creation and after a RealmException, so false also covers a
        // failed lookup.
        return false;
    }

    /**
     * Intents that differ only in extras count as the same PendingIntent, so an event or venue
     * notification takes its object's id as request code and opens its own event or venue.
     */
    public PendingIntent createPendingIntent(AppNotification notification) {
        switch (notification.getType()) {

            case GENERIC:
                Intent genericIntent = new Intent(this, BaseActivity.class);
                // GENERIC and the default case both use request code 0 with BaseActivity.
                // FLAG_UPDATE_CURRENT makes a matching existing PendingIntent take the new
                // intent's extras rather than creating another.
                return PendingIntent.getActivity(this, 0, genericIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            case EVENT:
                Event.fetchEventById(this, notification.getObject_id(), "MAIN_APPLICATION_TAG_REQUESTS");
                Intent eventIntent = new Intent(this, Activity_Event.class);
                eventIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // The id goes under ListScope.ALL's name and again under EVENT_PUSH_ID, while the
                // venue case below sets only the ListScope key.
                eventIntent.putExtra(ListScope.ALL.name(), notification.getObject_id());
                eventIntent.putExtra("EVENT_PUSH_ID", notification.getObject_id());
                return PendingIntent.getActivity(this, notification.getObject_id(), eventIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            case VENUE:
                Venue.fetchVenue(this, notification.getObject_id(), "MAIN_APPLICATION_TAG_REQUESTS");
                Intent venueIntent = new Intent(this, Activity_Venue.class);
                // Unlike the event intent, which uses SINGLE_TOP, the venue intent combines
                // NEW_TASK with MULTIPLE_TASK, so each tap opens the venue screen in a new task.
                venueIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                venueIntent.putExtra(ListScope.ALL.toString(), notification.getObject_id());
                return PendingIntent.getActivity(this, notification.getObject_id(), venueIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            default:
                Intent announcementIntent = new Intent(this, BaseActivity.class);
                announcementIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                return PendingIntent.getActivity(this, 0, announcementIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
    }

    /**
     * Push the stored user's city id.
     */
    public void syncUser() {
        Realm realm = null;
        try {
            realm = Realm.getDefaultInstance();
            SystemUser user = realm.where(SystemUser.class).findFirst();
            // Does nothing when no user is stored. Realm errors go to Crashlytics instead of being
            // thrown.
            if (user != null) {
                SystemUser.pushCityId(user.getCityId());
            }
        } catch (RealmException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        } finally {
            RealmUtils.closeRealm(realm);
        }
    }

    private void showNotification(RemoteMessage remoteMessage) {
        try {
            // The FCM data map holds only strings, so every value reaches AppNotification as a
            // JSON string.
            JSONObject jsonObject = new JSONObject(remoteMessage.getData());
            AppNotification notification = new AppNotification(jsonObject);

            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // The channel id is used to create the channel, to build the notification, as the
            // counter key, and as the notify tag.
            String channelId = Channels.getChannelID(notification);
            //ensure channel exists
            ensureNotificationChannel(notificationManager, channelId);

            PendingIntent pendingIntent = createPendingIntent(notification);

            // Title and body of the notification.
            String title = notification.getTitle();
            String body = notification.getBody();

            // Load provider's image if he has any
            Bitmap providerIcon = null;
            if (notification.getProvider() != null) {
                // Glide's submit().get() blocks and cannot run on the main thread.
                // FirebaseMessagingService delivers onMessageReceived off the main thread, so this
                // call is allowed here.
                providerIcon = loadProviderBitmap(notification.getProvider());
            }

            // Default notification sound.
            Uri ringtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            // notification builder
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setLargeIcon(providerIcon)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setAutoCancel(true)
                    .setSound(ringtone)
                    .setContentIntent(pendingIntent);

            // continue custom builder by attaching the appropriate style
            if (notification.getImageURL() != null) {
                // notification has an image, so we will create a large picture style notification.
                applyBigPictureStyle(builder, notification.getImageURL(), providerIcon, title, body);
            } else {
                // apply simple text style
                applyTextStyle(builder, title, body);
            }

            // generate a new notification id and try display the notification
            int notificationId = NotificationCounter.getNextCount(channelId);
            // A negative id or a null manager skips posting without any error.
            if (notificationId > -1 && notificationManager != null) {
                // The channel id is passed as the tag. Notifications from different channels with
                // equal numeric ids therefore do not replace each other.
                notificationManager.notify(channelId, notificationId, builder.build());
            }
        } catch (AssertionError assertionError) {
            // AssertionError is an Error, not an Exception, so it needs its own catch. Both paths
            // log the raw payload before recording the throwable.
            FirebaseCrashlytics.getInstance().log("[PUSH_WARNING]push: " + remoteMessage.getData().toString());
            FirebaseCrashlytics.getInstance().recordException(assertionError);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().log("[PUSH_WARNING]push: " + remoteMessage.getData().toString());
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }


    /**
     * Channels exist only from API 26, and below that NotificationCompat ignores the builder's
     * channel id. An existing channel is left unchanged, so it keeps the title and importance it
     * was created with.
     */
    public void ensureNotificationChannel(NotificationManager notificationManager, String channelId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (notificationManager != null && notificationManager.getNotificationChannel(channelId) == null) {
                NotificationChannel notificationChannel = new NotificationChannel(channelId, Channels.getChannelTitle(this, channelId), NotificationManager.IMPORTANCE_HIGH);
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
    }

    /**
     * Artists get a circular icon and venues a rounded square with 16dp corners; both are scaled
     * to 108dp square. Any other provider gets the launcher icon at its loaded size. Returns null
     * when a load is interrupted or fails, and setLargeIcon then receives null.
     */
    public Bitmap loadProviderBitmap(Provider provider) {
        try {
            Bitmap bitmap = null;
            if (provider.isArtist()) {
                // the provider is an artist, so he will be placed within a circle
                bitmap = Glide.with(this)
                        .asBitmap()
                        .load(provider.getImage_url())
                        .submit()
                        .get();
                bitmap = ImageUtils.toRound(scaleBitmap(bitmap, ConvertUtils.dp2px(108), ConvertUtils.dp2px(108)));

            } else if (provider.isVenue()) {
                // the provider is a venue, so he will be placed within a rounded bounds
                bitmap = Glide.with(this)
                        .asBitmap()
                        .load(provider.getImage_url())
                        .submit()
                        .get();
                bitmap = ImageUtils.toRoundCorner(scaleBitmap(bitmap, ConvertUtils.dp2px(108), ConvertUtils.dp2px(108)), ConvertUtils.dp2px(16));

            } else {
                bitmap = Glide.with(this)
                        .asBitmap()
                        .load(R.mipmap.ic_launcher)
                        .submit()
                        .get();
            }

            return bitmap;
        } catch (InterruptedException | ExecutionException e) {
            return null;
        }
    }

    private void applyTextStyle(NotificationCompat.Builder builder, String title, String body) {
        NotificationCompat.BigTextStyle textStyle = new NotificationCompat.BigTextStyle();
        textStyle.setBigContentTitle(title);
        textStyle.bigText(body);
        builder.setStyle(textStyle);
    }

    /**
     * Loads the picture with a blocking Glide call. On failure the text style is applied instead,
     * so the notification still appears without the image. The provider icon becomes the large
     * icon in the expanded view.
     */
    private void applyBigPictureStyle(NotificationCompat.Builder builder, String url, Bitmap icon, String title, String body) {
        try {
            // load the remote image synchronously
            Bitmap image = Glide.with(this).asBitmap()
                    .load(url)
                    .submit()
                    .get();
            NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();
            style.setBigContentTitle(title);
            style.setSummaryText(body);
            style.bigPicture(image);
            style.bigLargeIcon(icon);
            builder.setStyle(style);
        } catch (InterruptedException | ExecutionException e) {
            // initiate default text style if any exception occur
            applyTextStyle(builder, title, body);
        }
    }

    /**
     * Stretches the bitmap to exactly the requested size, scaling x and y independently, so the
     * aspect ratio is not kept. For example, with a 324-pixel target, a 648x324 source gets
     * factors 0.5 and 1.0. Returns null for a null or zero-sized input.
     */
    public Bitmap scaleBitmap(Bitmap bitmap, int wantedWidth, int wantedHeight) {
        if (isInvalidBitmap(bitmap)) {
            return null;
        }

        Bitmap output = Bitmap.createBitmap(wantedWidth, wantedHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Matrix m = new Matrix();
        m.setScale((float) wantedWidth / bitmap.getWidth(), (float) wantedHeight / bitmap.getHeight(), 0, 0);
        canvas.setMatrix(m);
        // FILTER_BITMAP_FLAG makes the scaled drawing use bilinear filtering instead of
        // nearest-pixel sampling.
        canvas.drawBitmap(bitmap, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG));
        return output;
    }

    /**
     * A zero width or height would make the scale factors in scaleBitmap infinite.
     */
    private static boolean isInvalidBitmap(Bitmap bitmap) {
        return bitmap == null || bitmap.getWidth() == 0 || bitmap.getHeight() == 0;
    }
}

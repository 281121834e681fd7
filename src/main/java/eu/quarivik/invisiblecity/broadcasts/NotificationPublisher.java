/*
 * Schedules event reminders as exact alarms and posts them when the alarm fires.
 * scheduleNotification wraps a prebuilt Notification, usually from buildNotification, and its id
 * in a broadcast PendingIntent whose request code is that id. When AlarmManager delivers that
 * broadcast, onReceive makes sure the notification channel exists, attaches a tap intent that
 * opens Activity_Event for the same id, and shows the notification. cancelNotification rebuilds
 * the same PendingIntent to drop the alarm and also removes a notification already on screen. The
 * channel id string appears in both buildNotification and onReceive and has to stay identical in
 * both places.
 */
package eu.quarivik.invisiblecity.broadcasts;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import eu.quarivik.invisiblecity.R;
import eu.quarivik.invisiblecity.filter.ListScope;
import eu.quarivik.invisiblecity.data.Event;
import eu.quarivik.invisiblecity.view.event.Activity_Event;

/**
 * Class that handles reminders for individual events (if user sets reminder)
 */

public class NotificationPublisher extends BroadcastReceiver {
    public static String EXTRA_NOTIFICATION_ID = "notification-id";
    public static String EXTRA_NOTIFICATION = "notification";
    /**
     * Used only as the channel's display name when onReceive first creates the channel; onReceive
     * overwrites it with the localized string before that point, so the initial value does not
     * reach the channel.
     */
    public static String CHANNEL_NAME = "Culture";

    /**
     * Schedules reminder for user
     * @param context used to get app context
     * @param notification new notification that has to be set
     * @param notificationId id of event associated with notification
     * @param millisStart long value of milis for new notification
     */
    public static void scheduleNotification(Context context, Notification notification, int notificationId, long millisStart) {
        Intent notificationIntent = new Intent(context, NotificationPublisher.class);
        notificationIntent.putExtra(EXTRA_NOTIFICATION_ID, notificationId);
        notificationIntent.putExtra(EXTRA_NOTIFICATION, notification);

        // The request code is the event id, so each event gets its own pending broadcast.
        // Scheduling again for the same id matches the existing one, and FLAG_UPDATE_CURRENT swaps
        // in the new notification, so the alarm is replaced rather than duplicated.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP treats millisStart as wall-clock epoch milliseconds and wakes the device.
        // From API 23 the idle-allowing variant lets the alarm fire during Doze; API 19 to 22 need
        // setExact because plain set may be deferred there; before API 19 plain set is already
        // exact.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, millisStart, pendingIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, millisStart, pendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, millisStart, pendingIntent);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        CHANNEL_NAME = context.getString(R.string.notifications_channel_name_local_aboutstart);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is created only when it is absent, so settings the user changed on an
        // existing channel are kept. The id must match setChannelId in buildNotification, because
        // on API 26 and later a notification posted to a missing channel is not shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager.getNotificationChannel("INVISIVLE_CULTURE_NOTIFICATIONS") == null) {
            NotificationChannel channel = new NotificationChannel("INVISIVLE_CULTURE_NOTIFICATIONS", CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
        }

        Notification notification = intent.getParcelableExtra(NotificationPublisher.EXTRA_NOTIFICATION);
        // A missing id falls back to 0, which is then used both as the notification id and as the
        // event id in the tap intent.
        int id = intent.getIntExtra(NotificationPublisher.EXTRA_NOTIFICATION_ID, 0);

        // The tap intent carries the id under both the ListScope.SAVED key and EVENT_ID, together
        // with the ALL time filter and an empty search string.
        Intent notificationIntent = new Intent(context, Activity_Event.class);
        notificationIntent.putExtra(ListScope.SAVED.toString(), id);
        notificationIntent.putExtra("EVENT_ID", id);
        notificationIntent.putExtra("DATE_CODE", Event.TimeFilter.ALL);
        notificationIntent.putExtra("SEARCH_CODE", "");
        notificationIntent.putExtra("NOTIFICATIONPUBLISHER", "NOTIFICATIONPUBLISHER");
        // Using the id as the request code keeps the tap intents of different reminders apart.
        notification.contentIntent = PendingIntent.getActivity(context, id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Posting with the same id replaces an earlier reminder for that event, and this is the id
        // that cancelNotification removes.
        notificationManager.notify(id, notification);
    }

    public static void cancelNotification(Context context, Notification notification, int notificationId) {
        Intent notificationIntent = new Intent(context, NotificationPublisher.class);
        notificationIntent.putExtra(EXTRA_NOTIFICATION_ID, notificationId);
        notificationIntent.putExtra(EXTRA_NOTIFICATION, notification);

        // This must match the PendingIntent from scheduleNotification, with the same target class
        // and request code. Extras take no part in that matching, so the notification argument
        // only changes what FLAG_UPDATE_CURRENT stores.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notificationId);
    }

    /**
     * Builds the reminder that onReceive later shows: a fixed title, the event title as its text
     * and the event start time as its timestamp.
     */
    public static Notification buildNotification(Context context, Event event) {
        Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        Notification.Builder builder = new Notification.Builder(context);
        builder.setContentTitle(context.getString(R.string.notification_soon))
                .setContentText(event.getTitle())
                .setSmallIcon(R.drawable.ic_notification)
                .setLargeIcon(icon)
                .setSound(soundUri)
                .setWhen(event.getStartTime().getTime());

        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            builder.setShowWhen(true);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setColor(androidx.core.content.ContextCompat.getColor(context, R.color.saved_purple));
        }

        // Auto-cancel removes the notification once the user taps it.
        builder.setAutoCancel(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId("INVISIVLE_CULTURE_NOTIFICATIONS");
        }
        return builder.build();
    }
}

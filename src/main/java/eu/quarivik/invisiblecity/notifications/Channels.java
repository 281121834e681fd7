/*
 * Maps a notification to one of four channel ids and turns a channel id or string resource into
 * the displayed channel title. getChannelID picks only the venue, artists or general channel; the
 * absent channel id is only recognised by getChannelTitle.
 */
package eu.quarivik.invisiblecity.notifications;

import android.content.Context;

import androidx.annotation.StringRes;

import eu.quarivik.invisiblecity.R;

public class Channels {

    /*NOTIFICATION CHANNELS CONSTS*/
    public static final String CHANNEL_ID_GENERAL = "INVISIVLE_GENERAL_NOTIFICATIONS";
    public static final String CHANNEL_ID_ARTISTS = "INVISIVLE_ARTISTS_NOTIFICATIONS";
    public static final String CHANNEL_ID_VENUE = "INVISIVLE_VENUE_NOTIFICATIONS";
    public static final String CHANNEL_ID_ABSENT = "INVISIVLE_ABSENT_NOTIFICATIONS";

    @StringRes
    public static int CHANNEL_TITLE_GENERAL = R.string.notifications_channel_name_general_notifications;
    @StringRes
    public static int CHANNEL_TITLE_ARTISTS = R.string.notifications_channel_name_artists_notifications;
    @StringRes
    public static int CHANNEL_TITLE_VENUE = R.string.notifications_channel_name_venues_notifications;
    @StringRes
    public static int CHANNEL_TITLE_ABSENT = R.string.notifications_channel_name_local_absent;

    public static String getChannelID(AppNotification remoteNotification){
        String id;
        // VENUE type takes precedence over the provider. A VENUE notification from an artist goes
        // to the venue channel, an EVENT from an artist goes to the artists channel, and any
        // notification with a null provider goes to the general channel.
        if(remoteNotification.getType() == AppNotification.AppNotificationType.VENUE)
            id = CHANNEL_ID_VENUE;
        else if(remoteNotification.getProvider() != null &&
                remoteNotification.getProvider().isArtist())
            id = CHANNEL_ID_ARTISTS;
        else
            id = CHANNEL_ID_GENERAL;
        return id;
    }

    /**
     * Takes a string resource id directly, such as one of the CHANNEL_TITLE fields.
     */
    public static String getChannelTitle(Context context, int resID){
        return context.getString(resID);
    }

    public static String getChannelTitle(Context context, String id){
        String title;
        // A switch on a String throws NullPointerException when id is null. Any unknown id gives
        // an empty title.
        switch(id){
            case CHANNEL_ID_GENERAL:
                title = context.getString(CHANNEL_TITLE_GENERAL);
                break;
            case CHANNEL_ID_VENUE:
                title = context.getString(CHANNEL_TITLE_VENUE);
                break;
            case CHANNEL_ID_ARTISTS:
                title = context.getString(CHANNEL_TITLE_ARTISTS);
                break;
            case CHANNEL_ID_ABSENT:
                title = context.getString(CHANNEL_TITLE_ABSENT);
                break;
            default:
                title = "";
        }
        return title;
    }
}

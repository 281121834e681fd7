/*
 * Stores one event as a Realm row and holds the static helpers that load, filter and act on
 * events. Loading goes through fetchEventsFromUrl or fetchEventById. Each Volley response is
 * written in an async Realm transaction, where fromJson merges every JSON item into the stored row
 * with the same id. The item is then tagged GLOBAL_EVENT and either deleted, or saved and added to
 * or removed from EventLocation, with a REFRESH BusEvent posted before and after the writes.
 * buildEventsUrl and applyEventFilters express the same city, time-window, favourite-venue and
 * search choices, the first as server query parameters and the second as a local RealmQuery. The
 * calendar, share, browser and dialer helpers start their intent 50 ms later on the main looper,
 * and cleanupOldEvents prunes rows and resets the flags and tags that each load sets.
 */
package eu.quarivik.invisiblecity.data;

import android.app.Activity;
import android.app.Notification;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.provider.CalendarContract;
import android.util.Log;

import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;

import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.blankj.utilcode.util.FileUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import eu.quarivik.invisiblecity.AnalyticsTracker;
import eu.quarivik.invisiblecity.Main_Application;
import eu.quarivik.invisiblecity.R;
import eu.quarivik.invisiblecity.broadcasts.NotificationPublisher;
import eu.quarivik.invisiblecity.components.RequestManager;
import eu.quarivik.invisiblecity.event.bus.BusEvent;
import eu.quarivik.invisiblecity.event.bus.EventBus;
import eu.quarivik.invisiblecity.event.bus.EventSource;
import eu.quarivik.invisiblecity.event.bus.EventType;
import eu.quarivik.invisiblecity.helpers.CacheUtils;
import eu.quarivik.invisiblecity.helpers.DateUtils;
import eu.quarivik.invisiblecity.helpers.RealmUtils;
import eu.quarivik.invisiblecity.helpers.StringUtils;
import eu.quarivik.invisiblecity.model.request.PageInfo;
import eu.quarivik.invisiblecity.dialog.DialogFactory;

import com.android.volley.Request;
import com.android.volley.Response;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Event extends RealmObject {
    /**
     * Time-window choices for both the local query and the server URL. Enum constants are single
     * shared instances, so start and end live on the constant for the whole process, and every
     * caller sees the values set last.
     */
    public enum TimeFilter {
        FOLLOWED, ALL, TODAY, TOMORROW, CUSTOM;
        public Date start;
        public Date end;

        TimeFilter() {
        }

        /**
         * The two dates passed here are not stored; start and end only change through setStart,
         * setEnd or setCustom.
         */
        TimeFilter(Date start, Date end) {
        }

        public Date getStart() {
            return start;
        }

        public Date getEnd() {
            return end;
        }

        public void setStart(Date start) {
            this.start = start;
        }

        public void setEnd(Date end) {
            this.end = end;
        }

        /**
         * Writes the dates onto the constant this is invoked on and returns CUSTOM.
         * applyEventFilters and buildEventsUrl read the bounds from CUSTOM itself, so the dates
         * only take effect when this is invoked on CUSTOM.
         */
        public TimeFilter setCustom(Date start, Date end) {
            this.start = start;
            this.end = end;
            return CUSTOM;
        }
    }

    // Prefixes stored in the "contexts" field to mark where an event was loaded from
    public enum ContextType {
        /**
         * The tag strings are the constant names; VENUE_EVENT gets a venue id appended, as in
         * VENUE_EVENT42, while GLOBAL_EVENT is used alone.
         */
        GLOBAL_EVENT,
        VENUE_EVENT
    }

    /**
     * Server id. Every lookup in this class (fromJson, reminders, deletions) matches rows with
     * equalTo("id").
     */
    private int id;
    private int city_id;
    /**
     * Filled from the event_id JSON key, separately from id.
     */
    private int eventId;
    private String name;
    private String description;
    private String country;
    private String city;
    private String street;
    private String zip;
    private double latitude;
    private double longitude;
    /**
     * Field names such as start_time, end_time, hidden, has_errors, city_id, venue_id, contexts
     * and reminderSet appear as strings in the Realm queries below, so renaming a field means
     * changing those strings too.
     */
    private Date start_time;
    private Date end_time;
    private Date updatedTime;
    private Date createdAt;
    private Date updatedAt;
    /**
     * Rows with hidden or has_errors set are left out of every local query and are removed from
     * EventLocation when fetched.
     */
    private boolean hidden;
    private boolean has_errors;
    /**
     * fromJson sets this to true for every event it parses, and cleanupOldEvents resets it to
     * false on all rows.
     */
    private boolean favorite;
    private boolean canceled;
    /**
     * Tags are stored each wrapped in pipes and simply concatenated, e.g.
     * "|GLOBAL_EVENT||VENUE_EVENT42|", which lets removeTag cut out exactly one "|tag|" piece.
     */
    private String contexts;
    private String category;
    private String coverUrl;
    private String venuesName;
    /**
     * The search_* fields hold lowercased, normalized copies of name, venue name, description and
     * category, and the search clause in applyEventFilters matches against them.
     */
    private String search_name;
    private String search_venues_name;
    private String search_description;
    private String search_category;
    /**
     * Set by scheduleReminder and cleared by dismissReminder. cleanupOldEvents spares these rows
     * from its size cap, and it keeps EventLocation rows that still link to one.
     */
    private boolean reminderSet;
    private Integer venue_id;
    /**
     * A non-null value marks the event as deleted on the server, and the fetch handlers then
     * delete the stored row instead of saving it.
     */
    private Date deletedAt;
    private String publicUrl;
    /**
     * Boxed copy of id, written only when fromJson creates a new row.
     */
    private Integer idValue;
    private String ticketUri;
    /**
     * Passed unchanged to the calendar insert intent as its time zone.
     */
    private String timezone;

    /**
     * Starting tags at "" rather than null means addTag and removeTag take their non-null branch
     * on new objects, and deletedAt starts as "not deleted".
     */
    public Event() {
        setDeletedAt(null);
        setTags("");
        setPublicUrl("");
    }

    /**
     * Base for every request URL built here; query strings are appended to it with "?".
     */
    public static String eventsEndpoint() {
        return Main_Application.getServerUrl() + "/events";
    }

    /**
     * Example: tags "|GLOBAL_EVENT||VENUE_EVENT7|" with tag VENUE_EVENT7 become "|GLOBAL_EVENT|".
     * The contains test is a plain substring check, and the actual removal only matches the full
     * piped form. A null tag field is reset to "".
     */
    public static void removeTag(Event event, String tag) {
        if (event.getTags() != null) {
            if (event.getTags().contains(tag))
                event.updateTags(event.getTags().replace("|" + tag + "|", ""));
        } else
            event.updateTags("");
    }

    /**
     * Appends the piped form only when the tag text is not already found in the string, so calling
     * it twice leaves one copy, e.g. "" plus GLOBAL_EVENT gives "|GLOBAL_EVENT|". A null tag field
     * is replaced by just this tag.
     */
    public static void addTag(Event event, String tag) {
        if (event.getTags() != null) {
            if (!event.getTags().contains(tag))
                event.updateTags(event.getTags() + "|" + tag + "|");
        } else
            event.updateTags("|" + tag + "|");
    }

    /**
     * Clears the reminder flag on the stored row, then cancels the event's notification and logs
     * the unsave. The Realm write runs on a background instance, so only the int id is captured; a
     * managed Event cannot be used from another thread.
     */
    public static void dismissReminder(final Context context, final Event event, String source) {
        final boolean[] ok = {true};
        final int eventId = event.getId();
        final Realm realmInstance = Realm.getDefaultInstance();

        // Re-queries by id inside the transaction because the passed event may belong to a
        // different Realm instance or be unmanaged. If no row matches, nothing is written.
        realmInstance.executeTransactionAsync(realm -> {
            RealmQuery<Event> realmQuery = realm.where(Event.class);
            realmQuery.equalTo("id", Integer.valueOf(eventId));

            Event event1 = realmQuery.findFirst();

            if (event1 != null) {
                event1.updateReminderSet(false);

                realm.copyToRealmOrUpdate(event1);
            }
        }, () -> RealmUtils.closeRealm(realmInstance), error -> {
            ok[0] = false;
            RealmUtils.closeRealm(realmInstance);
        });

        // The flag is read right after the transaction is queued; the error callback that clears
        // it is delivered later on the calling thread's looper.
        if (ok[0]) {
            Notification notification = NotificationPublisher.buildNotification(context, event);

            // The notification is rebuilt from the event and cancelled under the event id, the
            // same id scheduleReminder schedules under.
            NotificationPublisher.cancelNotification(context, notification, event.getId());

            AnalyticsTracker.Companion.getValue().logEventUnsave();
        }
    }

    /**
     * Mirror of dismissReminder. It sets reminderSet to true in a background transaction keyed by
     * id, then schedules the local notification and logs the save.
     */
    public static void scheduleReminder(final Context context, final Event event, String source) {
        final boolean[] ok = {true};
        final int eventId = event.getId();
        final Realm realmInstance = Realm.getDefaultInstance();

        realmInstance.executeTransactionAsync(realm -> {
            RealmQuery<Event> realmQuery = realm.where(Event.class);
            realmQuery.equalTo("id", Integer.valueOf(eventId));

            Event event1 = realmQuery.findFirst();

            if (event1 != null) {
                event1.updateReminderSet(true);

                realm.copyToRealmOrUpdate(event1);
            }
        }, () -> RealmUtils.closeRealm(realmInstance), error -> {
            ok[0] = false;
            RealmUtils.closeRealm(realmInstance);
        });

        if (ok[0]) {
            Notification notification = NotificationPublisher.buildNotification(context, event);

            Calendar calendar = Calendar.getInstance();

            // The cutoff is one hour before now. Only events starting after it get a notification:
            // with now 18:00, a 17:30 start is after 17:00 and is scheduled, while a 16:45 start
            // is skipped.
            calendar.add(Calendar.HOUR_OF_DAY, -1);

            if (event.getStartTime().after(calendar.getTime())) {
                // The trigger time is the millisecond value of DateUtils.hourBefore applied to the
                // start time, and the event id is the key that dismissReminder later cancels.
                NotificationPublisher.scheduleNotification(context, notification, event.getId(), DateUtils.hourBefore(event.getStartTime()).getTimeInMillis());
            }

            AnalyticsTracker.Companion.getValue().logEventSave();
        }
    }

    /**
     * Prefills a calendar insert with title, description, street, start and end in milliseconds,
     * and the event's time zone. The user confirms the entry in the calendar app.
     */
    public static void addToCalendar(final Activity activity, final Event event) {
        final Intent intent = new Intent(Intent.ACTION_INSERT)
                .setType("vnd.android.cursor.item/event")
                .putExtra(CalendarContract.Events.TITLE, event.getTitle())
                .putExtra(CalendarContract.Events.DESCRIPTION, event.getDescription())
                .putExtra(CalendarContract.Events.EVENT_LOCATION, event.getStreet())
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, event.getStartTime().getTime())
                .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, event.getEndTime().getTime())
                .putExtra(CalendarContract.Events.EVENT_TIMEZONE, event.getTimezone());

        // The start is posted 50 ms later on the main looper, so it runs on the UI thread even
        // when this is called from elsewhere.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            try {
                activity.startActivity(intent);

                AnalyticsTracker.Companion.getValue().logCalendarAction();
            } catch (ActivityNotFoundException e) {
                // The dialog is shown only while the activity is still alive; the exception is
                // recorded to Crashlytics in either case.
                if (activity != null && !activity.isFinishing()) {
                    DialogFactory.createNoCalendarDialog(activity).show();
                }

                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }, 50);
    }

    /**
     * Downloads the cover image in the background, copies it into a temp file, and shares it
     * through a FileProvider URI together with formatted text. The execute arguments are
     * positional: params[0] is the cover URL and params[1] the title.
     */
    public static void shareEvent(final Activity activity, final Event event) {
        new AsyncTask<String, Void, File>() {
            @Override
            protected File doInBackground(String... params) {
                File file = null;

                try {
                    // The temp file is named after the title plus ".jpg", so events with the same
                    // title use the same file name.
                    file = CacheUtils.tempFile(params[1] + ".jpg");

                    // Glide's submit(...).get() blocks this background thread until the
                    // original-size download finishes. The replace listener answers true, so an
                    // existing file at the destination is overwritten.
                    FileUtils.copy(
                            Glide.with(activity)
                                    .download(params[0])
                                    .submit(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL).get(),
                            file,
                            (srcFile, destFile) -> true
                    );
                } catch (InterruptedException exception) {
                    exception.printStackTrace();
                } catch (ExecutionException exception) {
                    exception.printStackTrace();
                }

                return file;
            }

            @Override
            protected void onPostExecute(File file) {
                // Sharing happens only when a file object came back; with none, the call ends
                // silently.
                if (file != null) {
                    Uri fileUri = FileProvider.getUriForFile(
                            activity.getApplicationContext(),
                            "eu.quarivik.invisiblecity.fileProvider",
                            file
                    );

                    // The share text passes the title, the start as "EEE, MMM d, HH:mm", latitude
                    // and longitude as strings, and the public URL into the share_event_content
                    // resource.
                    ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(activity);

                    builder.setType("image/jpg");
                    builder.setChooserTitle(activity.getBaseContext().getString(R.string.share_event_share_screen_title, event.getTitle()));
                    builder.setText(activity.getBaseContext().getString(R.string.share_event_content,
                            event.getTitle(),
                            DateUtils.formatDate(event.getStartTime(), "EEE, MMM d, HH:mm"),
                            event.getLatitude() + "",
                            event.getLongitude() + "",
                            event.getPublicUrl()));
                    builder.setStream(fileUri);

                    Intent intent = builder.createChooserIntent();
                    // The read grant lets the receiving app open the FileProvider URI of the
                    // image.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        activity.startActivity(intent);

                        AnalyticsTracker.Companion.getValue().logShare();
                    }, 50);
                }
            }
        }.execute(event.getCoverUrl(), event.getTitle());
    }

    /**
     * Opens the URL in whatever app handles ACTION_VIEW, and logs a ticket action only after the
     * start succeeds. When no handler exists, the no-browser dialog appears if the activity is
     * alive, and the exception goes to Crashlytics.
     */
    public static void openUrl(final Activity activity, String url) {
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            try {
                activity.startActivity(intent);

                AnalyticsTracker.Companion.getValue().logGetTicket();
            } catch (ActivityNotFoundException e) {
                if (activity != null && !activity.isFinishing()) {
                    DialogFactory.createNoBrowserDialog(activity).show();
                }

                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }, 50);
    }

    /**
     * The number is prefixed with "tel:" and opened with ACTION_DIAL, which fills the dialer
     * without placing a call. Handling of a missing app matches openUrl.
     */
    public static void dialPhone(final Activity activity, String number) {
        final Intent intent = new Intent(Intent.ACTION_DIAL);

        intent.setData(Uri.parse("tel:" + number));

        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            try {
                activity.startActivity(intent);

                AnalyticsTracker.Companion.getValue().logPhone();
            } catch (ActivityNotFoundException e) {
                if (activity != null && !activity.isFinishing()) {
                    DialogFactory.createNoPhoneDialog(activity).show();
                }

                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }, 50);
    }

    /**
     * Index-aligned with sortOrders: start_time ascending, then name ascending. This is the same
     * order requested from the server as order_by=start_time,asc|name,asc.
     */
    public static String[] sortFields() {
        return new String[]{"start_time", "name"};
    }

    public static Sort[] sortOrders() {
        return new Sort[]{Sort.ASCENDING, Sort.ASCENDING};
    }

    /**
     * Starts a fresh query on Event and lets applyEventFilters add all conditions. The caller runs
     * findAll and applies any sorting.
     */
    public static RealmQuery<Event> queryEvents(Realm realm, int cityId, TimeFilter timeFilter, String search, boolean includeStarted) {
        RealmQuery<Event> realmQuery = realm.where(Event.class);

        applyEventFilters(realm, realmQuery, cityId, timeFilter, search, includeStarted);

        return realmQuery;
    }

    public static RealmQuery<Event> queryVenueEvents(Realm realm, Venue venue) {
        RealmQuery<Event> realmQuery = realm.where(Event.class);

        // Visible rows whose contexts contain VENUE_EVENT followed by the venue id. The match is a
        // substring test on the tag string.
        realmQuery.equalTo("hidden", Boolean.FALSE).equalTo("has_errors", Boolean.FALSE).contains("contexts", ContextType.VENUE_EVENT.name() + venue.getVenueId());

        return realmQuery;
    }

    /**
     * Strips one venue's tag from every stored event in a background transaction. The events stay
     * stored; they just stop matching queryVenueEvents for that venue.
     */
    public static void removeVenueEventTags(int venueId) {
        final Realm realmInstance = Realm.getDefaultInstance();

        realmInstance.executeTransactionAsync(realm -> {
            RealmResults<Event> realmQuery = realm.where(Event.class).findAll();

            for (Event event : realmQuery) {
                removeTag(event, ContextType.VENUE_EVENT.name() + venueId);
                realm.copyToRealmOrUpdate(event);
            }
        }, () -> RealmUtils.closeRealm(realmInstance), error -> RealmUtils.closeRealm(realmInstance));
    }

    /**
     * Merges one JSON item into the stored row with the same id, or into a new unmanaged Event
     * when none exists. Keys missing from the JSON keep the stored values. It returns null when id
     * is missing or null. Stored rows are managed, so this must run inside a Realm write
     * transaction, which both fetch handlers provide.
     */
    public static Event fromJson(Realm realm, JSONObject json) {
        Event event = null;

        try {
            if (json.has("id") && !json.isNull("id")) {
                RealmQuery<Event> eventQuery = realm.where(Event.class);

                eventQuery.equalTo("id", Integer.valueOf(json.getInt("id")));

                event = eventQuery.findFirst();

                // A new row gets both id and idValue from the JSON id; later merges leave idValue
                // unchanged.
                if (event == null) {
                    event = new Event();
                    event.updateId(json.getInt("id"));
                    event.updateIdValue(json.getInt("id"));
                }

                if (json.has("event_id") && !json.isNull("event_id"))
                    event.updateEventId(json.getInt("event_id"));

                // A present but null name clears both the title and its search copy to "", while a
                // missing name keeps the stored values. Description, ticket_uri, street and zip
                // follow the same present-null-clears rule.
                if (json.has("name")) {
                    if (!json.isNull("name")) {
                        event.updateTitle(json.getString("name"));
                        event.applySearchName(StringUtils.normalize(json.getString("name").toLowerCase()));
                    } else {
                        event.updateTitle("");
                        event.applySearchName("");
                    }
                }

                // Category, and the keys below with the same has-and-not-null test, are only ever
                // overwritten with values; a JSON null leaves the stored value.
                if (json.has("category") && !json.isNull("category")) {
                    event.updateCategory(json.getString("category"));
                    event.updateSearchCategory(StringUtils.normalize(json.getString("category").toLowerCase()));
                }

                if (json.has("description")) {
                    if (!json.isNull("description")) {
                        event.updateDescription(json.getString("description"));
                        event.applySearchDescription(StringUtils.normalize(json.getString("description").toLowerCase()));
                    } else {
                        event.updateDescription("");
                        event.applySearchDescription("");
                    }
                }

                if (json.has("is_canceled")) {
                    if (!json.isNull("is_canceled"))
                        event.updateCanceled(Boolean.valueOf(json.getString("is_canceled")));
                    else
                        event.updateCanceled(false);
                }

                if (json.has("ticket_uri")) {
                    if (!json.isNull("ticket_uri"))
                        event.applyTicketUri(json.getString("ticket_uri"));
                    else
                        event.applyTicketUri("");
                }

                if (json.has("timezone") && !json.isNull("timezone"))
                    event.applyTimezone(json.getString("timezone"));

                if (json.has("country") && !json.isNull("country"))
                    event.updateCountry(json.getString("country"));

                if (json.has("city_id") && !json.isNull("city_id"))
                    event.updateCityId(json.getInt("city_id"));

                if (json.has("city") && !json.isNull("city"))
                    event.updateCity(json.getString("city"));

                // Reading through getString and parseDouble accepts both a numeric and a quoted
                // coordinate. Non-numeric text raises NumberFormatException and goes up to the
                // caller.
                if (json.has("latitude") && !json.isNull("latitude"))
                    event.updateLatitude(Double.parseDouble(json.getString("latitude")));

                if (json.has("longitude") && !json.isNull("longitude"))
                    event.updateLongitude(Double.parseDouble(json.getString("longitude")));

                if (json.has("street")) {
                    if (!json.isNull("street"))
                        event.applyStreet(json.getString("street"));
                    else
                        event.applyStreet("");
                }

                if (json.has("zip")) {
                    if (!json.isNull("zip"))
                        event.applyZip(json.getString("zip"));
                    else
                        event.applyZip("");
                }

                // Event times use the T-separated pattern with no zone, so they are read in the
                // device's default time zone.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

                // One try covers all three times, so a bad start_time also skips end_time and
                // updated_time, but the parsing after this block still runs.
                try {
                    if (json.has("start_time") && !json.isNull("start_time"))
                        event.updateStartTime(sdf.parse(json.getString("start_time")));

                    if (json.has("end_time") && !json.isNull("end_time"))
                        event.updateEndTime(sdf.parse(json.getString("end_time")));

                    if (json.has("updated_time") && !json.isNull("updated_time"))
                        event.updateUpdatedTime(sdf.parse(json.getString("updated_time")));
                } catch (ParseException pe) {
                    Log.e("exception", "EXC-Date -> " + event.getTitle() + " - id = " + event.getId());

                    pe.printStackTrace();
                }

                // Record timestamps use a space-separated pattern, which differs from the event
                // times above.
                sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                try {
                    if (json.has("created_at") && !json.isNull("created_at"))
                        event.updateCreatedAt(sdf.parse(json.getString("created_at")));

                    if (json.has("updated_at") && !json.isNull("updated_at"))
                        event.updateUpdatedAt(sdf.parse(json.getString("updated_at")));

                    // deleted_at is reset to null when absent as well as when null, so a later
                    // response without it brings back a row that was marked deleted.
                    if (json.has("deleted_at") && !json.isNull("deleted_at"))
                        event.updateDeletedAt(sdf.parse(json.getString("deleted_at")));
                    else
                        event.updateDeletedAt(null);
                } catch (ParseException pe) {
                    pe.printStackTrace();
                }

                if (json.has("cover_url")) {
                    if (!json.isNull("cover_url"))
                        event.updateCoverUrl(json.getString("cover_url"));
                    else
                        event.updateCoverUrl(null);
                }

                if (json.has("venues_id") && !json.isNull("venues_id"))
                    event.updateVenueId(json.getInt("venues_id"));

                if (json.has("venues_name") && !json.isNull("venues_name")) {
                    event.applyVenuesName(json.getString("venues_name"));
                    event.applySearchVenuesName(StringUtils.normalize(json.getString("venues_name").toLowerCase()));
                }

                // Any non-zero int hides the event, and a present null also hides it. When the key
                // is absent, the stored flag stays as it was.
                if (json.has("hidden")) {
                    if (!json.isNull("hidden")) {
                        if (json.getInt("hidden") == 0)
                            event.updateHidden(false);
                        else
                            event.updateHidden(true);
                    } else
                        event.updateHidden(true);
                }

                // has_errors becomes true for any non-zero int; a null or missing key keeps the
                // stored flag.
                if (json.has("has_errors") && !json.isNull("has_errors")) {
                    if (json.getInt("has_errors") == 0)
                        event.updateHasErrors(false);
                    else
                        event.updateHasErrors(true);
                }

                // Set to true on every parse, so after a load this flag marks the rows touched
                // since cleanupOldEvents last reset it.
                event.updateFavorite(true);

                if (json.has("public_url") && !json.isNull("public_url"))
                    event.updatePublicUrl(json.getString("public_url"));
            }
        } catch (JSONException exception) {
            // A JSON type error stops the merge where it happened; the partly updated event is
            // still returned to the caller.
            exception.printStackTrace();
        }

        return event;
    }

    /**
     * Adds the visibility, city, time-window, favourite-venue and search conditions to the given
     * query, each ANDed after the previous one. cityId 0 means any city. search must not be null,
     * because it is compared with equals. The realm is used only to look up favourite venues for
     * FOLLOWED.
     */
    public static RealmQuery<Event> applyEventFilters(Realm realm, RealmQuery<Event> realmQuery, int cityId, TimeFilter timeFilter, String search, boolean includeStarted) {
        realmQuery = realmQuery.equalTo("hidden", Boolean.FALSE).equalTo("has_errors", Boolean.FALSE);

        if (cityId != 0)
            realmQuery = realmQuery.equalTo("city_id", Integer.valueOf(cityId));

        // With includeStarted, ALL asks for start from today's midnight and end not yet passed.
        // Without it, ALL asks for start still ahead, or start already passed with a non-null end
        // that has not yet passed.
        if (timeFilter == TimeFilter.ALL) {
            if (includeStarted) {
                realmQuery = realmQuery.greaterThanOrEqualTo("start_time", DateUtils.startOfToday());
                realmQuery = realmQuery.greaterThanOrEqualTo("end_time", DateUtils.now());
            } else {
                realmQuery = realmQuery.beginGroup().greaterThanOrEqualTo("start_time", DateUtils.now()).or().beginGroup().lessThanOrEqualTo("start_time", DateUtils.now()).isNotNull("end_time").greaterThanOrEqualTo("end_time", DateUtils.now()).endGroup().endGroup();
            }
        } else if (timeFilter == TimeFilter.TODAY) {
            if (includeStarted) {
                // Start must fall within today and the end must be non-null and not yet passed.
                realmQuery = realmQuery.between("start_time", DateUtils.startOfToday(), DateUtils.endOfToday());
                realmQuery = realmQuery.isNotNull("end_time").greaterThanOrEqualTo("end_time", DateUtils.now());
            } else {
                // Either the start is between now and the end of today, or the start is at or
                // before the end of today with a non-null end not yet passed, which covers events
                // already running.
                realmQuery = realmQuery.beginGroup().between("start_time", DateUtils.now(), DateUtils.endOfToday()).or().beginGroup().lessThanOrEqualTo("start_time", DateUtils.endOfToday()).isNotNull("end_time").greaterThanOrEqualTo("end_time", DateUtils.now()).endGroup().endGroup();
            }
        } else if (timeFilter == TimeFilter.TOMORROW) {
            if (includeStarted) {
                // Only the start time is checked here: any event starting tomorrow matches.
                realmQuery = realmQuery.between("start_time", DateUtils.startOfTomorrow(), DateUtils.endOfTomorrow());
            } else {
                // The second branch also admits events that started earlier but run into tomorrow,
                // i.e. start at or before the end of tomorrow and end at or after tomorrow's
                // start.
                realmQuery = realmQuery.beginGroup().between("start_time", DateUtils.startOfTomorrow(), DateUtils.endOfTomorrow()).or().beginGroup().lessThanOrEqualTo("start_time", DateUtils.endOfTomorrow()).isNotNull("end_time").greaterThanOrEqualTo("end_time", DateUtils.startOfTomorrow()).endGroup().endGroup();
            }
        } else if (timeFilter == TimeFilter.CUSTOM) {
            if (timeFilter.getStart() != null && timeFilter.getEnd() != null) {
                Date now;

                // The effective "now" is the later of the current time and midnight of the range
                // start. Example: with a Friday-to-Sunday range on Wednesday 10:00 it is Friday
                // 00:00; on Saturday 10:00 it is Saturday 10:00.
                if (DateUtils.now().after(DateUtils.startOfDay(timeFilter.getStart())))
                    now = DateUtils.now();
                else
                    now = DateUtils.startOfDay(timeFilter.getStart());

                if (includeStarted) {
                    // Start must lie between midnight of the range start and the end of the
                    // range's last day, and the end must be non-null and not before the effective
                    // now.
                    realmQuery = realmQuery.between("start_time", DateUtils.startOfDay(timeFilter.getStart()), DateUtils.endOfDay(timeFilter.getEnd()));
                    realmQuery = realmQuery.isNotNull("end_time").greaterThanOrEqualTo("end_time", now);
                } else {
                    // Either the start lies between the effective now and the end of the last day,
                    // or an event that started earlier is still running at the effective now.
                    realmQuery = realmQuery.beginGroup().between("start_time", now, DateUtils.endOfDay(timeFilter.getEnd())).or().beginGroup().lessThanOrEqualTo("start_time", DateUtils.endOfDay(timeFilter.getEnd())).isNotNull("end_time").greaterThanOrEqualTo("end_time", now).endGroup().endGroup();
                }
            } else {
                // Without both bounds the query is narrowed to id -1, so it only returns a row
                // stored with that id.
                realmQuery = realmQuery.equalTo("id", Integer.valueOf(-1));
            }
        } else if (timeFilter == TimeFilter.FOLLOWED) {
            // FOLLOWED uses the same time rules as ALL and then narrows them to events at
            // favourite venues.
            if (includeStarted) {
                realmQuery = realmQuery.greaterThanOrEqualTo("start_time", DateUtils.startOfToday());
                realmQuery = realmQuery.greaterThanOrEqualTo("end_time", DateUtils.now());
            } else {
                realmQuery = realmQuery.beginGroup().greaterThanOrEqualTo("start_time", DateUtils.now()).or().beginGroup().lessThanOrEqualTo("start_time", DateUtils.now()).isNotNull("end_time").greaterThanOrEqualTo("end_time", DateUtils.now()).endGroup().endGroup();
            }

            RealmQuery<Venue> realmQuery2 = realm.where(Venue.class);

            realmQuery2 = realmQuery2.equalTo("favorite", Boolean.TRUE);

            RealmResults<Venue> venues = realmQuery2.findAll();
            // One slot larger than the venue count, e.g. favourites 4 and 9 give {0, 4, 9}.
            Integer[] venuesId = new Integer[venues.size() + 1];

            // Index 0 holds a placeholder id so the list is never empty
            venuesId[0] = 0;

            for (int i = 0; i < venues.size(); i++)
                venuesId[i + 1] = venues.get(i).getVenueId();

            realmQuery = realmQuery.in("venue_id", venuesId);
        }

        // Each search field is matched as a substring of the lowercased, normalized search text,
        // and any one of the four fields matching is enough.
        if (!search.equals("")) {
            realmQuery = realmQuery.beginGroup().contains("search_name", StringUtils.normalize(search).toLowerCase()).or().contains("search_description", StringUtils.normalize(search).toLowerCase()).or().contains("search_category", StringUtils.normalize(search).toLowerCase()).or().contains("search_venues_name", StringUtils.normalize(search).toLowerCase()).endGroup();
        }

        return realmQuery;
    }

    /**
     * Builds the server URL for the same choices as applyEventFilters, starts fetchEventsFromUrl
     * with it, and returns it. CUSTOM without both bounds is not fetched, and its returned URL
     * holds only the city, search and order_by parts.
     */
    public static String buildEventsUrl(Context context, Realm realm, String contextSource, int cityId, TimeFilter timeFilter, String search, boolean includeStarted) {
        StringBuilder stringBuilder = new StringBuilder(Event.eventsEndpoint() + "?");

        if (cityId != 0) {
            stringBuilder.append("city_id=");
            stringBuilder.append(cityId);
        }

        if (!search.equals("")) {
            if (!stringBuilder.toString().endsWith("?"))
                stringBuilder.append("&");

            stringBuilder.append("search=");
            // Only the search text is URL-encoded, e.g. "jazz bar" becomes "jazz%20bar"; the other
            // parameters are appended as they are.
            stringBuilder.append(Uri.encode(search));
        }

        // After order_by the builder no longer ends with "?", so each filter branch below adds "&"
        // before its first parameter. Example: city 3, search "jazz bar", ALL without
        // includeStarted gives
        // "...?city_id=3&search=jazz%20bar&order_by=start_time,asc|name,asc&end_time>=" plus the
        // formatted current time.
        if (!stringBuilder.toString().endsWith("?")) {
            stringBuilder.append("&");
            stringBuilder.append("order_by=start_time,asc|name,asc");
        } else
            stringBuilder.append("order_by=start_time,asc|name,asc");

        if (timeFilter == TimeFilter.ALL) {
            if (!stringBuilder.toString().endsWith("?"))
                stringBuilder.append("&");

            if (includeStarted) {
                stringBuilder.append("start_time>=");
                stringBuilder.append(DateUtils.startOfTodayString());

                stringBuilder.append("&end_time>=");
                stringBuilder.append(DateUtils.formatNow());
            } else {
                stringBuilder.append("end_time>=");
                stringBuilder.append(DateUtils.formatNow());
            }

            // The URL passed here is the same string this method returns, and contextSource
            // becomes the source tag of both the request and its BusEvents.
            Event.fetchEventsFromUrl(context, stringBuilder.toString(), contextSource);
        } else if (timeFilter == TimeFilter.TODAY) {
            if (!stringBuilder.toString().endsWith("?"))
                stringBuilder.append("&");

            if (includeStarted) {
                stringBuilder.append("start_time>=");
                stringBuilder.append(DateUtils.startOfTodayString());

                stringBuilder.append("&start_time<=");
                stringBuilder.append(DateUtils.endOfTodayString());

                stringBuilder.append("&end_time>=");
                stringBuilder.append(DateUtils.formatNow());
            } else {
                stringBuilder.append("start_time<=");
                stringBuilder.append(DateUtils.endOfTodayString());

                stringBuilder.append("&end_time>=");
                stringBuilder.append(DateUtils.formatNow());
            }

            Event.fetchEventsFromUrl(context, stringBuilder.toString(), contextSource);
        } else if (timeFilter == TimeFilter.TOMORROW) {
            if (!stringBuilder.toString().endsWith("?"))
                stringBuilder.append("&");

            if (includeStarted) {
                stringBuilder.append("start_time>=");
                stringBuilder.append(DateUtils.startOfTomorrowString());

                stringBuilder.append("&start_time<=");
                stringBuilder.append(DateUtils.endOfTomorrowString());

                stringBuilder.append("&end_time>=");
                stringBuilder.append(DateUtils.startOfTomorrowString());
            } else {
                stringBuilder.append("start_time<=");
                stringBuilder.append(DateUtils.endOfTomorrowString());

                stringBuilder.append("&end_time>=");
                stringBuilder.append(DateUtils.startOfTomorrowString());
            }

            Event.fetchEventsFromUrl(context, stringBuilder.toString(), contextSource);
        } else if (timeFilter == TimeFilter.CUSTOM) {
            if (timeFilter.getStart() != null && timeFilter.getEnd() != null) {
                if (!stringBuilder.toString().endsWith("?"))
                    stringBuilder.append("&");

                if (includeStarted) {
                    // When the range began before now, the end bound is the current time;
                    // otherwise it is midnight of the range start, matching the effective now in
                    // applyEventFilters.
                    if (DateUtils.now().after(DateUtils.startOfDay(timeFilter.getStart()))) {
                        stringBuilder.append("start_time>=");
                        stringBuilder.append(DateUtils.formatStartOfDay(timeFilter.getStart()));

                        stringBuilder.append("&start_time<=");
                        stringBuilder.append(DateUtils.formatEndOfDay(timeFilter.getEnd()));

                        stringBuilder.append("&end_time>=");
                        stringBuilder.append(DateUtils.formatNow());
                    } else {
                        stringBuilder.append("start_time>=");
                        stringBuilder.append(DateUtils.formatStartOfDay(timeFilter.getStart()));

                        stringBuilder.append("&start_time<=");
                        stringBuilder.append(DateUtils.formatEndOfDay(timeFilter.getEnd()));

                        stringBuilder.append("&end_time>=");
                        stringBuilder.append(DateUtils.formatStartOfDay(timeFilter.getStart()));
                    }
                } else {
                    if (DateUtils.now().after(DateUtils.startOfDay(timeFilter.getStart()))) {
                        stringBuilder.append("start_time<=");
                        stringBuilder.append(DateUtils.formatEndOfDay(timeFilter.getEnd()));

                        stringBuilder.append("&end_time>=");
                        stringBuilder.append(DateUtils.formatNow());
                    } else {
                        stringBuilder.append("start_time<=");
                        stringBuilder.append(DateUtils.formatEndOfDay(timeFilter.getEnd()));

                        stringBuilder.append("&end_time>=");
                        stringBuilder.append(DateUtils.formatStartOfDay(timeFilter.getStart()));
                    }
                }

                Event.fetchEventsFromUrl(context, stringBuilder.toString(), contextSource);
            }
        } else if (timeFilter == TimeFilter.FOLLOWED) {
            if (!stringBuilder.toString().endsWith("?"))
                stringBuilder.append("&");

            if (includeStarted) {
                stringBuilder.append("start_time>=");
                stringBuilder.append(DateUtils.startOfTodayString());

                stringBuilder.append("&end_time>=");
                stringBuilder.append(DateUtils.formatNow());
            } else {
                stringBuilder.append("end_time>=");
                stringBuilder.append(DateUtils.formatNow());
            }

            RealmQuery<Venue> realmQuery2 = realm.where(Venue.class);

            realmQuery2 = realmQuery2.equalTo("favorite", Boolean.TRUE);

            RealmResults<Venue> venues = realmQuery2.findAll();

            // With no favourite venues, a single venues_id[]=0 is sent, mirroring the 0
            // placeholder in the local query. Otherwise one venues_id[] entry is sent per
            // favourite.
            if (venues.isEmpty()) {
                stringBuilder.append("&");
                stringBuilder.append("venues_id[]=");
                stringBuilder.append("0");
            } else {
                for (int i = 0; i < venues.size(); i++) {
                    stringBuilder.append("&");
                    stringBuilder.append("venues_id[]=");
                    stringBuilder.append(venues.get(i).getVenueId());
                }
            }

            Event.fetchEventsFromUrl(context, stringBuilder.toString(), contextSource);
        }

        return stringBuilder.toString();
    }

    /**
     * Loads one event by id with the same storage steps as fetchEventsFromUrl. The two differ in
     * the threshold for overriding total_items and in error handling.
     */
    public static void fetchEventById(final Context context, int eventId, final String source) {
        final String url = new StringBuilder(Event.eventsEndpoint() + "?id=" + eventId).toString();


        // A one-element array lets the listeners below replace the PageInfo, which a plain local
        // variable captured by an inner class could not allow.
        final PageInfo pageInfo[] = new PageInfo[]{new PageInfo()};

        pageInfo[0].setCurrent_page_url(url);

        com.android.volley.Request<JSONObject> jsonRequest = new com.android.volley.toolbox.JsonObjectRequest(Request.Method.GET, pageInfo[0].getCurrent_page_url(), null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                final Realm realmInstance = Realm.getDefaultInstance();

                // The whole response is written in one background transaction, and the instance
                // opened here is closed on both outcomes.
                realmInstance.executeTransactionAsync(realm -> {
                    try {
                        if (response.has("data") && !response.isNull("data")) {
                            JSONObject data = response.getJSONObject("data");

                            // The response nests a paging object under "data", and that object's
                            // own "data" array holds the events.
                            pageInfo[0] = PageInfo.parse(data);

                            pageInfo[0].setCurrent_page_url(url);

                            // The first REFRESH carries the page info before any rows are written;
                            // the second, after the loop, follows the writes.
                            EventBus.post(new BusEvent(EventSource.Event, EventType.REFRESH, null, source, pageInfo[0]));

                            JSONArray jsonArray = data.getJSONArray("data");
                            int excluded = 0;

                            for (int i = 0; i < jsonArray.length(); i++) {
                                // fromJson may return a managed row or a new unmanaged Event; both
                                // are tagged and judged the same way.
                                Event event = Event.fromJson(realm, jsonArray.getJSONObject(i));
                                if (event == null) continue;

                                Event.addTag(event, ContextType.GLOBAL_EVENT.name());

                                boolean passed = true;

                                // Hidden, erroneous, ended or deleted events count as excluded;
                                // except for deleted ones they are still stored, only removed from
                                // EventLocation.
                                if (event.isHidden() || event.isHasErrors() || hasEnded(event) || event.getDeletedAt() != null) {
                                    passed = false;

                                    excluded++;
                                }

                                if (event != null) {
                                    // A deleted event is looked up again by id and removed when
                                    // present. An unmanaged object from fromJson was never stored,
                                    // so in that case nothing is removed.
                                    if (event.getDeletedAt() != null) {
                                        RealmQuery<Event> realmQuery = realm.where(Event.class);

                                        realmQuery.equalTo("id", Integer.valueOf(event.getId()));

                                        Event event1 = realmQuery.findFirst();

                                        if (event1 != null)
                                            event1.deleteFromRealm();
                                    } else {
                                        // event is replaced by what copyToRealmOrUpdate returns, and
                                        // EventLocation receives that returned object rather than
                                        // the one from fromJson.
                                        event = realm.copyToRealmOrUpdate(event);

                                        if (passed)
                                            EventLocation.addEvent(realm, event);
                                        else
                                            EventLocation.removeEvent(realm, event);
                                    }
                                }
                            }

                            // The total is overridden only when every item was excluded. Example:
                            // 3 of 3 excluded sets total_items to 0, while 2 of 3 keeps the parsed
                            // total.
                            if (excluded >= jsonArray.length())
                                pageInfo[0].setTotal_items(jsonArray.length() - excluded);

                            // Search analytics fire only for first-page URLs, i.e. those without
                            // "page=". A non-empty search parameter logs the search; URLs without
                            // "search=" log a no-search.
                            if (pageInfo[0] != null && !pageInfo[0].getCurrent_page_url().contains("page=")) {
                                if (pageInfo[0].getCurrent_page_url().contains("search=")) {
                                    Uri uri = Uri.parse(url);
                                    String search = uri.getQueryParameter("search");

                                    if (search != null && !search.equals("")) {
                                        AnalyticsTracker.Companion.getValue().logSearch(search);
                                    }
                                } else {
                                    AnalyticsTracker.Companion.getValue().logNoSearch();
                                }
                            }

                            EventBus.post(new BusEvent(EventSource.Event, EventType.REFRESH, null, source, pageInfo[0]));
                        }
                    } catch (JSONException exception) {
                        exception.printStackTrace();

                        // A JSON error rolls back every write made for this response before the
                        // error callback closes the instance.
                        realm.cancelTransaction();
                    }
                }, () -> RealmUtils.closeRealm(realmInstance), error -> {
                    error.printStackTrace();

                    RealmUtils.closeRealm(realmInstance);
                });
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Only an exact TimeoutError yields TIMEOUT_ERROR with the current page info;
                // every other error, including subclasses, yields ERROR with no page info.
                if (error != null && error.getClass().equals(TimeoutError.class))
                    EventBus.post(new BusEvent(EventSource.Event, EventType.TIMEOUT_ERROR, null, source, pageInfo[0]));
                else
                    EventBus.post(new BusEvent(EventSource.Event, EventType.ERROR, null, source, null));
            }
        }) {
            @Override
            public Priority getPriority() {
                return Priority.HIGH;
            }
        };

        jsonRequest.setShouldCache(false);
        // 18 second timeout, no retries and no backoff; with caching off, each call goes to the
        // network.
        jsonRequest.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(18000, 0, 0f));

        // RequestManager receives the request with source as its tag.
        RequestManager.getInstance(context).enqueue(jsonRequest, source);
    }

    /**
     * Loads one page of events from a URL built by buildEventsUrl or a paging URL. It stores each
     * item through fromJson, posts REFRESH before and after the writes, and reports timeouts and
     * other errors on the event bus.
     */
    public static void fetchEventsFromUrl(final Context context, final String url, final String source) {
        final PageInfo pageInfo[] = new PageInfo[]{new PageInfo()};

        pageInfo[0].setCurrent_page_url(url);

        com.android.volley.Request<JSONObject> jsonRequest = new com.android.volley.toolbox.JsonObjectRequest(Request.Method.GET, pageInfo[0].getCurrent_page_url(), null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("test", "response: " + response);

                final Realm realmInstance = Realm.getDefaultInstance();

                realmInstance.executeTransactionAsync(realm -> {
                    try {
                        if (response.has("data") && !response.isNull("data")) {
                            JSONObject data = response.getJSONObject("data");

                            pageInfo[0] = PageInfo.parse(data);

                            pageInfo[0].setCurrent_page_url(url);

                            EventBus.post(new BusEvent(EventSource.Event, EventType.REFRESH, null, source, pageInfo[0]));

                            JSONArray jsonArray = data.getJSONArray("data");

                            Log.i("Server Events", "size: " + jsonArray.length());

                            int excluded = 0;

                            for (int i = 0; i < jsonArray.length(); i++) {
                                Event event = Event.fromJson(realm, jsonArray.getJSONObject(i));
                                if (event == null) continue;

                                Event.addTag(event, ContextType.GLOBAL_EVENT.name());

                                boolean passed = true;

                                // Each excluded event is logged with the reason flags, including
                                // the end time compared with now.
                                if (event.isHidden() || event.isHasErrors() || hasEnded(event) || event.getDeletedAt() != null) {
                                    passed = false;

                                    excluded++;

                                    Log.i("Server Not passed", event.getId() + " - " + event.getTitle() + " - " + event.isHidden() + " - " + event.isHasErrors() + " - (" + hasEnded(event) + "-> " + event.getEndTime() + " before " + DateUtils.now() + ") - " + (event.getDeletedAt() != null));
                                }

                                if (event != null) {
                                    if (event.getDeletedAt() != null) {
                                        RealmQuery<Event> realmQuery = realm.where(Event.class);

                                        realmQuery.equalTo("id", Integer.valueOf(event.getId()));

                                        Event event1 = realmQuery.findFirst();

                                        if (event1 != null)
                                            event1.deleteFromRealm();
                                    } else {
                                        // event is replaced by what copyToRealmOrUpdate returns, and
                                        // EventLocation receives that returned object rather than
                                        // the one from fromJson.
                                        event = realm.copyToRealmOrUpdate(event);

                                        if (passed)
                                            EventLocation.addEvent(realm, event);
                                        else
                                            EventLocation.removeEvent(realm, event);
                                    }
                                }
                            }

                            // Here the override starts once the excluded count is within 5 of the
                            // page size. Example: 20 items with 16 excluded meets 16 >= 15 and
                            // sets total_items to 4, while 14 excluded keeps the server total.
                            if (excluded >= jsonArray.length() - 5)
                                pageInfo[0].setTotal_items(jsonArray.length() - excluded);

                            if (pageInfo[0] != null && !pageInfo[0].getCurrent_page_url().contains("page=")) {
                                if (pageInfo[0].getCurrent_page_url().contains("search=")) {
                                    Uri uri = Uri.parse(url);
                                    String search = uri.getQueryParameter("search");

                                    if (search != null && !search.equals("")) {
                                        AnalyticsTracker.Companion.getValue().logSearch(search);
                                    }
                                } else {
                                    AnalyticsTracker.Companion.getValue().logNoSearch();
                                }
                            }

                            EventBus.post(new BusEvent(EventSource.Event, EventType.REFRESH, null, source, pageInfo[0]));
                        }
                    } catch (JSONException exception) {
                        exception.printStackTrace();

                        realm.cancelTransaction();
                    }
                }, () -> RealmUtils.closeRealm(realmInstance), error -> {
                    error.printStackTrace();

                    RealmUtils.closeRealm(realmInstance);
                });
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Unlike fetchEventById, every error here is also printed and recorded to
                // Crashlytics before the bus post.
                error.printStackTrace();

                FirebaseCrashlytics.getInstance().recordException(error);

                if (error.getClass().equals(TimeoutError.class))
                    EventBus.post(new BusEvent(EventSource.Event, EventType.TIMEOUT_ERROR, null, source, pageInfo[0]));
                else
                    EventBus.post(new BusEvent(EventSource.Event, EventType.ERROR, null, source, null));
            }
        }) {
            @Override
            public Priority getPriority() {
                return Priority.HIGH;
            }
        };

        jsonRequest.setShouldCache(false);
        jsonRequest.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(18000, 0, 0f));

        RequestManager.getInstance(context).enqueue(jsonRequest, source);
    }

    /**
     * Ended means end_time before now; an event already under way has not ended.
     * Nor has one without an end time.
     */
    public static boolean hasEnded(Event event) {
        // The comparison is strict, so an end equal to now is not ended, consistent with the ">=
        // now" bounds in the queries.
        if (event.getEndTime() != null && event.getEndTime().before(DateUtils.now()))
            return true;

        return false;
    }

    /**
     * The realmGet* accessors read the fields directly; the public get and is methods below
     * delegate to them.
     */
    public int realmGetId() {
        return id;
    }

    public Date realmGetUpdatedAt() {
        return updatedAt;
    }

    public double realmGetLatitude() {
        return latitude;
    }

    public double realmGetLongitude() {
        return longitude;
    }

    public String realmGetName() {
        return name;
    }

    public Date realmGetCreatedAt() {
        return createdAt;
    }

    public Date realmGetDeletedAt() {
        return deletedAt;
    }

    public String realmGetCountry() {
        return country;
    }

    public Date realmGetStartTime() {
        return start_time;
    }

    public String realmGetZip() {
        return zip;
    }

    public int realmGetCityId() {
        return city_id;
    }

    public String realmGetDescription() {
        return description;
    }

    public boolean realmGetHasErrors() {
        return has_errors;
    }

    public String realmGetSearchDescription() {
        return search_description;
    }

    public String realmGetVenuesName() {
        return venuesName;
    }

    public Date realmGetUpdatedTime() {
        return updatedTime;
    }

    public boolean realmGetReminderSet() {
        return reminderSet;
    }

    public String realmGetCoverUrl() {
        return coverUrl;
    }

    public String realmGetCity() {
        return city;
    }

    public String realmGetStreet() {
        return street;
    }

    public String realmGetSearchName() {
        return search_name;
    }

    public String realmGetSearchVenuesName() {
        return search_venues_name;
    }

    public String realmGetCategory() {
        return category;
    }

    public String realmGetContexts() {
        return contexts;
    }

    public Date realmGetEndTime() {
        return end_time;
    }

    public Integer realmGetIdValue() {
        return idValue;
    }

    public Integer realmGetVenueId() {
        return venue_id;
    }

    public int realmGetEventId() {
        return eventId;
    }

    public boolean realmGetCanceled() {
        return canceled;
    }

    public boolean realmGetHidden() {
        return hidden;
    }

    public boolean realmGetFavorite() {
        return favorite;
    }

    public String realmGetTicketUri() {
        return ticketUri;
    }

    public String realmGetTimezone() {
        return timezone;
    }

    public String realmGetPublicUrl() {
        return publicUrl;
    }

    public String realmGetSearchCategory() {
        return search_category;
    }

    /**
     * Tags live in the contexts field, the column that queryVenueEvents searches.
     */
    public String getTags() {
        return realmGetContexts();
    }

    public String getCoverUrl() {
        return realmGetCoverUrl();
    }

    public Date getDeletedAt() {
        return realmGetDeletedAt();
    }

    public String getDescription() {
        return realmGetDescription();
    }

    public Date getEndTime() {
        return realmGetEndTime();
    }

    public String getPublicUrl() {
        return realmGetPublicUrl();
    }

    public int getId() {
        return realmGetId();
    }

    public Integer getIdValue() {
        return realmGetIdValue();
    }

    public double getLatitude() {
        return realmGetLatitude();
    }

    public double getLongitude() {
        return realmGetLongitude();
    }

    /**
     * The title is stored in the name column, which the sort fields and the search copy use.
     */
    public String getTitle() {
        return realmGetName();
    }

    public Date getStartTime() {
        return realmGetStartTime();
    }

    public String getStreet() {
        return realmGetStreet();
    }

    public String getTicketUri() {
        return realmGetTicketUri();
    }

    public String getTimezone() {
        return realmGetTimezone();
    }

    public int getVenueId() {
        return realmGetVenueId();
    }

    public String getVenuesName() {
        return realmGetVenuesName();
    }

    public boolean isReminderSet() {
        return realmGetReminderSet();
    }

    public boolean isHasErrors() {
        return realmGetHasErrors();
    }

    public boolean isHidden() {
        return realmGetHidden();
    }

    public String getCity() {
        return realmGetCity();
    }

    public int getCityId() {
        return realmGetCityId();
    }

    /**
     * The set* methods assign fields with no checks. On a managed row they must run inside a write
     * transaction.
     */
    public void setId(int id) {
        this.id = id;
    }

    public void setCityId(int cityId) {
        this.city_id = cityId;
    }

    public void setEventId(int eventId) {
        this.eventId = eventId;
    }

    public void setTitle(String title) {
        this.name = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setStartTime(Date startTime) {
        this.start_time = startTime;
    }

    public void setEndTime(Date endTime) {
        this.end_time = endTime;
    }

    public void setUpdatedTime(Date updatedTime) {
        this.updatedTime = updatedTime;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public void setHasErrors(boolean hasErrors) {
        this.has_errors = hasErrors;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    /**
     * The tag string is stored as given; addTag and removeTag rely on the pipe-wrapped format.
     */
    public void setTags(String tags) {
        this.contexts = tags;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public void setVenuesName(String venuesName) {
        this.venuesName = venuesName;
    }

    public void setSearchName(String searchName) {
        this.search_name = searchName;
    }

    public void setSearchVenuesName(String searchVenuesName) {
        this.search_venues_name = searchVenuesName;
    }

    public void setSearchDescription(String searchDescription) {
        this.search_description = searchDescription;
    }

    public void setSearchCategory(String searchCategory) {
        this.search_category = searchCategory;
    }

    public void setReminderSet(boolean reminderSet) {
        this.reminderSet = reminderSet;
    }

    public void setVenueId(Integer venueId) {
        this.venue_id = venueId;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public void setDeletedAt(Date deletedAt) {
        this.deletedAt = deletedAt;
    }

    public void setCanceled(boolean canceled) {
        this.canceled = canceled;
    }

    public void setPublicUrl(String publicUrl) {
        this.publicUrl = publicUrl;
    }

    public void setIdValue(Integer idValue) {
        this.idValue = idValue;
    }

    public void setTicketUri(String ticketUri) {
        this.ticketUri = ticketUri;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    /**
     * The update* and apply* methods forward to the matching setter; fromJson and the other
     * helpers write through them.
     */
    public void updateId(int id) {
        setId(id);
    }

    public void updateCityId(int cityId) {
        setCityId(cityId);
    }

    public void updateEventId(int eventId) {
        setEventId(eventId);
    }

    public void updateTitle(String title) {
        setTitle(title);
    }

    public void updateDescription(String description) {
        setDescription(description);
    }

    public void updateCountry(String country) {
        setCountry(country);
    }

    public void updateCity(String city) {
        setCity(city);
    }

    public void updateLatitude(double latitude) {
        setLatitude(latitude);
    }

    public void updateLongitude(double longitude) {
        setLongitude(longitude);
    }

    public void updateStartTime(Date startTime) {
        setStartTime(startTime);
    }

    public void updateEndTime(Date endTime) {
        setEndTime(endTime);
    }

    public void updateUpdatedTime(Date updatedTime) {
        setUpdatedTime(updatedTime);
    }

    public void updateCreatedAt(Date createdAt) {
        setCreatedAt(createdAt);
    }

    public void updateUpdatedAt(Date updatedAt) {
        setUpdatedAt(updatedAt);
    }

    public void updateHidden(boolean hidden) {
        setHidden(hidden);
    }

    public void updateHasErrors(boolean hasErrors) {
        setHasErrors(hasErrors);
    }

    public void updateFavorite(boolean favorite) {
        setFavorite(favorite);
    }

    public void updateTags(String tags) {
        setTags(tags);
    }

    public void updateCategory(String category) {
        setCategory(category);
    }

    public void updateCoverUrl(String coverUrl) {
        setCoverUrl(coverUrl);
    }

    public void applyVenuesName(String venuesName) {
        setVenuesName(venuesName);
    }

    public void applySearchName(String searchName) {
        setSearchName(searchName);
    }

    public void applySearchVenuesName(String searchVenuesName) {
        setSearchVenuesName(searchVenuesName);
    }

    public void applySearchDescription(String searchDescription) {
        setSearchDescription(searchDescription);
    }

    public void updateSearchCategory(String searchCategory) {
        setSearchCategory(searchCategory);
    }

    public void updateReminderSet(boolean reminderSet) {
        setReminderSet(reminderSet);
    }

    /**
     * Takes an int and boxes it into the nullable venue_id field.
     */
    public void updateVenueId(int venueId) {
        setVenueId(venueId);
    }

    public void applyStreet(String street) {
        setStreet(street);
    }

    public void applyZip(String zip) {
        setZip(zip);
    }

    public void updateDeletedAt(Date deletedAt) {
        setDeletedAt(deletedAt);
    }

    public void updatePublicUrl(String publicUrl) {
        setPublicUrl(publicUrl);
    }

    public void updateIdValue(Integer idValue) {
        setIdValue(idValue);
    }

    public void updateCanceled(boolean canceled) {
        setCanceled(canceled);
    }

    @Override
    public String toString() {
        // Fields that were never set appear as "null" in this text.
        return "Event: " + getTitle() + " - " + getId() + " - " + getCity() + " - " + getCoverUrl() + " - " + getLatitude() + " - " + getLongitude();
    }

    public void applyTicketUri(String ticketUri) {
        setTicketUri(ticketUri);
    }

    public void applyTimezone(String timezone) {
        setTimezone(timezone);
    }

    /**
     * Prunes stored events in one background transaction. It removes events whose end is at or
     * before now, and removes all reminder-free events when there are more than 500 of them. It
     * then removes locations with no reminder event, and resets favorite and tags on the remaining
     * rows.
     */
    public static void cleanupOldEvents() {
        Realm realmInstance = Realm.getDefaultInstance();

        realmInstance.executeTransactionAsync(realm -> {
            RealmResults<Event> realmQuery = realm.where(Event.class).findAll();
            // Uses less-than-or-equal, so an event ending exactly now is deleted here although
            // hasEnded still treats it as not ended.
            RealmResults<Event> realmQuery1 = realmQuery.where().lessThanOrEqualTo("end_time", DateUtils.now()).findAll();

            if (realmQuery1 != null)
                realmQuery1.deleteAllFromRealm();

            RealmResults<Event> realmQuery2 = realmQuery.where().equalTo("reminderSet", Boolean.FALSE).findAll();

            // The cap removes every reminder-free row, not just the surplus: 501 such rows are all
            // deleted, while 500 are all kept.
            if (realmQuery2.size() > 500)
                realmQuery2.deleteAllFromRealm();

            Boolean[] favorites = new Boolean[]{true};
            // Removes each EventLocation in which none of the linked events has reminderSet true,
            // including locations whose event list is empty.
            RealmResults<EventLocation> realmQuery3 = realm.where(EventLocation.class).not().in("events.reminderSet", favorites).findAll();

            realmQuery3.deleteAllFromRealm();

            for (Event event : realmQuery) {
                event.updateFavorite(false);

                // Tags are emptied, so queryVenueEvents matches nothing until a fetch tags events
                // again.
                clearTags(event);

                realm.copyToRealmOrUpdate(event);
            }
        }, () -> RealmUtils.closeRealm(realmInstance), error -> RealmUtils.closeRealm(realmInstance));
    }

    /**
     * Resets to "" rather than null, so later addTag calls append to an empty string.
     */
    public static void clearTags(Event event) {
        event.updateTags("");
    }
}

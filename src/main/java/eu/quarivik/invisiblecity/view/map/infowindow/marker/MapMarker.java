/*
 * Builds, on the first countEvents(), a query for the stored location whose coordinates equal the
 * marker's position, narrows it with Event.applyEventFilters and the mode filter, and keeps the
 * results open with a listener. The listener, countEvents() and reset() all end in count(), which
 * splits the results into progress and max. The marker owns its Realm and results, so dispose()
 * must run before it is dropped, and calls must come from the thread that opened the Realm. The
 * info window fields are fixed at construction; only state changes later.
 */
package eu.quarivik.invisiblecity.view.map.infowindow.marker;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

import eu.quarivik.invisiblecity.Main_Application;
import eu.quarivik.invisiblecity.data.Event;
import eu.quarivik.invisiblecity.data.EventLocation;
import eu.quarivik.invisiblecity.filter.ListScope;
import eu.quarivik.invisiblecity.helpers.RealmUtils;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;

/**
 * One event location on the map: its info window (position, offset, window fragment, state) and the
 * counts of the events there that pass the filter bundle ("DATE_CODE", "SEARCH_CODE",
 * "ISONEOFF_CODE") in the current mode. The counts come from live results opened on first use and
 * followed by a change listener until dispose().
 */
public class MapMarker implements ClusterItem {

    public enum State { SHOWING, HIDDEN }

    /** Pixels the window is moved from the point above the marker: x to the right, y upwards. */
    public static class InfoWindowOffset {
        private final int x;
        private final int y;

        public InfoWindowOffset(int x, int y) {
            this.x = x;
            this.y = y;
        }

        public int getX() {
            return x;
        }

        public int getY() {
            return y;
        }
    }

    private final LatLng position;
    private final Bundle queryArgs;
    private final InfoWindowOffset offset;
    private final Fragment windowFragment;
    private State state = State.HIDDEN;

    /**
     * Opened lazily by countEvents() and closed by dispose(); null means no Realm is held.
     */
    private Realm realm;
    /**
     * Null before the first query, after dispose(), or when no location matches the position;
     * count() reads null as zero events.
     */
    private RealmResults<Event> events;
    private int progress;
    private int max;

    public MapMarker(LatLng position, Bundle queryArgs, InfoWindowOffset offset, Fragment windowFragment) {
        this.position = position;
        this.queryArgs = queryArgs;
        this.offset = offset;
        this.windowFragment = windowFragment;
    }

    /** Counts the events at this location, querying them first if that has not been done yet. */
    public int countEvents() {
        if (events == null) {
            if (realm == null) {
                realm = Realm.getDefaultInstance();
            }
            RealmQuery<EventLocation> locationQuery = realm.where(EventLocation.class);
            // Exact double equality: a location matches only if its stored coordinates equal the
            // marker's position exactly.
            locationQuery.equalTo("latitude", position.latitude);
            locationQuery.equalTo("longitude", position.longitude);
            // If several locations share these coordinates, only the first one's events are
            // counted.
            EventLocation location = locationQuery.findFirst();
            // With no location, events stays null, the counts become zero, and the next
            // countEvents() queries again.
            if (location != null) {
                RealmQuery<Event> query = location.getEvents().where();
                // The city is Main_Application.cityId as it is at this moment; counting a changed
                // city needs reset().
                Event.applyEventFilters(realm, query, Main_Application.cityId,
                        (Event.TimeFilter) queryArgs.getSerializable("DATE_CODE"),
                        queryArgs.getString("SEARCH_CODE"),
                        queryArgs.getBoolean("ISONEOFF_CODE"));
                // In ALL mode only favorite global events count; otherwise only events with a
                // reminder, so there progress always equals the size and max is 0.
                if (Main_Application.mode == ListScope.ALL) {
                    query.equalTo("favorite", true);
                    query.contains("contexts", Event.ContextType.GLOBAL_EVENT.name());
                } else {
                    query.equalTo("reminderSet", true);
                }
                events = query.findAll();
                // Keeps the counts current as stored events change, until dispose() closes the
                // results.
                events.addChangeListener(results -> count());
            }
        }
        // Runs on every call, also when the results already exist.
        count();
        return getCount();
    }

    /** Queries the events at this location again (the time filters move with the clock) and counts them. */
    public void reset() {
        // Closing first makes countEvents() open a new Realm and query instead of reusing the old
        // results.
        dispose();
        countEvents();
    }

    private void count() {
        // Example: 5 matching events, 2 of them with reminderSet, give progress 2, max 3 and
        // getCount() 5.
        progress = events == null ? 0 : (int) events.where().equalTo("reminderSet", true).count();
        max = events == null ? 0 : events.size() - progress;
    }

    /** Saved events at this location. */
    public int getProgress() {
        return progress;
    }

    /** Not-saved events at this location. */
    public int getMax() {
        return max;
    }

    public int getCount() {
        return progress + max;
    }

    /** Drops the results' listener and the Realm; counts stay as last seen until the next countEvents() or reset(). */
    public void dispose() {
        RealmUtils.closeRealmResults(events);
        events = null;
        RealmUtils.closeRealm(realm);
        realm = null;
    }

    @Override
    public LatLng getPosition() {
        return position;
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public String getSnippet() {
        return null;
    }

    public InfoWindowOffset getOffset() {
        return offset;
    }

    public Fragment getWindowFragment() {
        return windowFragment;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }
}

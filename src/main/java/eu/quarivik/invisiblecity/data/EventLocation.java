/*
 * Groups events by exact coordinates into Realm records whose id joins latitude and longitude as
 * text, and builds the queries that select those groups. addEvent and removeEvent keep one group's
 * event list in step with a single event. Both must run inside a write transaction, since they
 * write with copyToRealmOrUpdate. buildEventQuery turns a city, a time filter, a search text and
 * the includeStarted switch into conditions on the linked events' fields.
 */
package eu.quarivik.invisiblecity.data;

import eu.quarivik.invisiblecity.helpers.DateUtils;
import eu.quarivik.invisiblecity.helpers.StringUtils;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.util.Date;

public class EventLocation extends RealmObject {
    /**
     * Text key built from the two doubles: 48.2 and 16.37 give "48.2-16.37", and a negative
     * longitude gives two dashes, as in "51.5--0.12".
     */
    private String id;
    private double latitude;
    private double longitude;
    private RealmList<Event> events;

    public EventLocation() {
        // Each new location starts with an empty list, so addEvent can append to it at once.
        setEvents( (new RealmList<>() ));
    }

    public void applyId(final String id) {
        setId(id);
    }

    public void applyLatitude(final double latitude) {
        setLatitude(latitude);
    }

    public void applyLongitude(final double longitude) {
        setLongitude(longitude);
    }

    public RealmList<Event> getEvents() {
        return realmGetEvents();
    }

    public double getLatitude() {
        return realmGetLatitude();
    }

    public double getLongitude() {
        return realmGetLongitude();
    }

    /**
     * Finds the location under the event's coordinate id and adds the event if no event with the
     * same id is listed yet. When no location exists, a new one is made that holds only this
     * event. Two events share a location only when their coordinates print to the same text.
     */
    public static void addEvent(Realm realm, Event event) {

        EventLocation eventLocation;


        String id = event.getLatitude() + "-" + event.getLongitude();

        RealmQuery<EventLocation> query = realm.where(EventLocation.class);
        query.equalTo("id", id);
        eventLocation = query.findFirst();



        if (eventLocation != null) {
            // Checked by event id, so adding the same event twice leaves a single entry.
            if (!eventLocation.containsEvent(event.getId())) {
                eventLocation.realmGetEvents().add(event);
            }
        } else {
            eventLocation = new EventLocation();
            eventLocation.applyId(id);
            eventLocation.applyLatitude(event.getLatitude());
            eventLocation.applyLongitude(event.getLongitude());
            eventLocation.realmGetEvents().add(event);
        }

        // Saves the new location; a stored one was already changed in place by the append.
        realm.copyToRealmOrUpdate(eventLocation);
    }

    /**
     * Takes the event out of the list at its coordinates, provided an event with that id is listed
     * there. The location record stays even when its list becomes empty. The event's coordinates
     * must match those used when it was added; otherwise no location is found and nothing changes.
     */
    public static void removeEvent(Realm realm, Event event) {

        String id = event.getLatitude() + "-" + event.getLongitude();
        RealmQuery<EventLocation> query = realm.where(EventLocation.class);
        query.equalTo("id", id);
        EventLocation eventLocation = query.findFirst();

        if ((eventLocation != null) && eventLocation.containsEvent(event.getId())) {
            eventLocation.realmGetEvents().remove(event);
            realm.copyToRealmOrUpdate(eventLocation);
        }
    }

    /**
     * Looks the id up with a query on this location's own event list, not on all events.
     */
    private boolean containsEvent(int eventId) {

        boolean contains = false;
        RealmQuery<Event> realmQuery = realmGetEvents().where();
        realmQuery.equalTo("id", eventId);
        Event event = realmQuery.findFirst();
        if (event != null) {
            contains = true;
        }
        return contains;
    }

    /**
     * Conditions are on the linked events' fields. search must not be null; an empty string leaves
     * out the text conditions. includeStarted switches each time filter to its own set of bounds.
     */
    public static RealmQuery<EventLocation> buildEventQuery(Realm realm, int cityId, Event.TimeFilter timeFilter, String search, boolean includeStarted) {

        // Hidden events and events with errors are left out whatever the other arguments are.
        RealmQuery<EventLocation> realmQuery = realm.where(EventLocation.class);
        realmQuery.equalTo("events.hidden", false);
        realmQuery.equalTo("events.has_errors", false);

        // A cityId of 0 adds no city condition.
        if (cityId != 0) {
            realmQuery.equalTo("events.city_id", cityId);
        }

        // With includeStarted, an event must start today or later and end no earlier than now.
        // Otherwise it must start from now on, or have started already with a set end still ahead.
        if (timeFilter == Event.TimeFilter.ALL) {
            if (includeStarted) {
                realmQuery.greaterThanOrEqualTo("events.start_time", DateUtils.startOfToday());
                realmQuery.greaterThanOrEqualTo("events.end_time", DateUtils.now());
            } else {
                realmQuery.beginGroup();
                realmQuery.greaterThanOrEqualTo("events.start_time", DateUtils.now());
                realmQuery.or();
                realmQuery.beginGroup();
                realmQuery.lessThanOrEqualTo("events.start_time", DateUtils.now());
                realmQuery.isNotNull("events.end_time");
                realmQuery.greaterThanOrEqualTo("events.end_time", DateUtils.now());
                realmQuery.endGroup();
                realmQuery.endGroup();
            }
        } else if (timeFilter == Event.TimeFilter.TODAY) {
            // With includeStarted, an event must start within today and have a set end that has
            // not passed. Otherwise it must start within today, or start by the end of today with
            // a set end at or after now.
            if (includeStarted) {
                realmQuery.greaterThanOrEqualTo("events.start_time", DateUtils.startOfToday());
                realmQuery.lessThanOrEqualTo("events.start_time", DateUtils.endOfToday());
                realmQuery.isNotNull("events.end_time");
                realmQuery.greaterThanOrEqualTo("events.end_time", DateUtils.now());
            } else {
                realmQuery.beginGroup();
                realmQuery.greaterThanOrEqualTo("events.start_time", DateUtils.startOfToday());
                realmQuery.lessThanOrEqualTo("events.start_time", DateUtils.endOfToday());
                realmQuery.or();
                realmQuery.beginGroup();
                realmQuery.lessThanOrEqualTo("events.start_time", DateUtils.endOfToday());
                realmQuery.isNotNull("events.end_time");
                realmQuery.greaterThanOrEqualTo("events.end_time", DateUtils.now());
                realmQuery.endGroup();
                realmQuery.endGroup();
            }
        } else if (timeFilter == Event.TimeFilter.TOMORROW) {
            if (includeStarted) {
                realmQuery.greaterThanOrEqualTo("events.start_time", DateUtils.startOfTomorrow());
                // The includeStarted tomorrow bounds come only from the start and end of tomorrow; now
                // is not used.
                realmQuery.lessThanOrEqualTo("events.start_time", DateUtils.endOfTomorrow());
            } else {
                // An event must start within tomorrow, or start by the end of tomorrow with a set
                // end no earlier than the start of tomorrow, so longer events that overlap
                // tomorrow count too.
                realmQuery.beginGroup();
                realmQuery.greaterThanOrEqualTo("events.start_time", DateUtils.startOfTomorrow());
                realmQuery.lessThanOrEqualTo("events.start_time", DateUtils.endOfTomorrow());
                realmQuery.or();
                realmQuery.beginGroup();
                realmQuery.lessThanOrEqualTo("events.start_time", DateUtils.endOfTomorrow());
                realmQuery.isNotNull("events.end_time");
                realmQuery.greaterThanOrEqualTo("events.end_time", DateUtils.startOfTomorrow());
                realmQuery.endGroup();
                realmQuery.endGroup();
            }
        } else if (timeFilter == Event.TimeFilter.CUSTOM) {

            // Both dates are needed; without them the query asks for event id -1 instead of a date
            // range.
            if ((timeFilter.getStart() != null) && (timeFilter.getEnd() != null)) {
                // The range starts at the later of now and midnight of the start day: a start day
                // in the past gives now, and one next week gives that day's midnight.
                Date startFilter = DateUtils.now().after(DateUtils.startOfDay(timeFilter.getStart())) ? DateUtils.now() : DateUtils.startOfDay(timeFilter.getStart());
                if (includeStarted) {
                    // Uses only the lower bound: any event ending at or after the range start
                    // matches, with no limit from the end day.
                    realmQuery.greaterThanOrEqualTo("events.end_time", startFilter);
                } else {
                    // An event must start within the range, or start by the end of the end day
                    // with a set end at or after the range start.
                    realmQuery.beginGroup();
                    realmQuery.greaterThanOrEqualTo("events.start_time", startFilter);
                    realmQuery.lessThanOrEqualTo("events.start_time", DateUtils.endOfDay(timeFilter.getEnd()));
                    realmQuery.or();
                    realmQuery.beginGroup();
                    realmQuery.lessThanOrEqualTo("events.start_time", DateUtils.endOfDay(timeFilter.getEnd()));
                    realmQuery.isNotNull("events.end_time");
                    realmQuery.greaterThanOrEqualTo("events.end_time", startFilter);
                    realmQuery.endGroup();
                    realmQuery.endGroup();
                }
            } else {
                realmQuery.equalTo("events.id", -1);
            }
        } else if (timeFilter == Event.TimeFilter.FOLLOWED) {
            // The time bounds are the same as for ALL; the venue condition below is added on top.
            if (includeStarted) {
                realmQuery.greaterThanOrEqualTo("events.start_time", DateUtils.startOfToday());
                realmQuery.greaterThanOrEqualTo("events.end_time", DateUtils.now());
            } else {
                realmQuery.beginGroup();
                realmQuery.greaterThanOrEqualTo("events.start_time", DateUtils.now());
                realmQuery.or();
                realmQuery.beginGroup();
                realmQuery.lessThanOrEqualTo("events.start_time", DateUtils.now());
                realmQuery.isNotNull("events.end_time");
                realmQuery.greaterThanOrEqualTo("events.end_time", DateUtils.now());
                realmQuery.endGroup();
                realmQuery.endGroup();
            }
            // Venue ids come from every Venue marked favorite.
            RealmQuery<Venue> subQuery = realm.where(Venue.class);
            subQuery.equalTo("favorite", true);

            RealmResults<Venue> venues = subQuery.findAll();
            Integer[] venueIds = new Integer[(venues.size() + 1)];

            // a leading 0 keeps the id list from being empty
            venueIds[0] = 0;
            for (int i = 0; i < venues.size(); i++) {
                // With favorites 7 and 9 the list becomes [0, 7, 9]; with none it is [0].
                venueIds[i + 1] = venues.get(i).getVenueId();
            }
            realmQuery.in("events.venue_id", venueIds);
        }

        // A non-empty search requires the normalized, lowercased text to appear in at least one of
        // an event's four search fields. This group is joined to the earlier conditions by AND.
        if (!search.equals("")) {
            realmQuery.beginGroup();
            realmQuery.contains("events.search_name", StringUtils.normalize(search).toLowerCase());
            realmQuery.or();
            realmQuery.contains("events.search_description", StringUtils.normalize(search).toLowerCase());
            realmQuery.or();
            realmQuery.contains("events.search_category", StringUtils.normalize(search).toLowerCase());
            realmQuery.or();
            realmQuery.contains("events.search_venues_name", StringUtils.normalize(search).toLowerCase());
            realmQuery.endGroup();
        }

        return realmQuery;
    }

    /**
     * Raw accessors and setters used by the wrappers above.
     */
    public RealmList<Event> realmGetEvents() {
        return this.events;
    }

    public String realmGetId() {
        return this.id;
    }

    public double realmGetLatitude() {
        return this.latitude;
    }

    public double realmGetLongitude() {
        return this.longitude;
    }



    public void setEvents(RealmList<Event> events) {
        this.events = events;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

}

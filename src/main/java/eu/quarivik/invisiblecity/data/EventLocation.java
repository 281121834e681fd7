package eu.quarivik.invisiblecity.data;

import eu.quarivik.invisiblecity.helpers.DateUtils;
import eu.quarivik.invisiblecity.helpers.StringUtils;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.util.Date;

/**
 * Groups events that share exactly the same coordinates, so that they share one map location.
 */
public class EventLocation extends RealmObject {
    private String id;
    private double latitude;
    private double longitude;
    private RealmList<Event> events;

    /**
     * Starts with an empty list, so adding never meets a null list.
     */
    public EventLocation() {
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

    public static void addEvent(Realm realm, Event event) {

        EventLocation eventLocation;


        // The key is the two doubles joined by "-". For 45.5 and 9.2 it is "45.5-9.2", and for
        // 45.5 and -9.2 it is "45.5--9.2". Coordinates that differ in any digit give separate
        // locations.
        String id = event.getLatitude() + "-" + event.getLongitude();

        RealmQuery<EventLocation> query = realm.where(EventLocation.class);
        query.b("id", id);
        eventLocation = query.g();



        if (eventLocation != null) {
            // Checked by event id so that storing the same event again adds no duplicate.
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

        realm.b(eventLocation);
    }

    public static void removeEvent(Realm realm, Event event) {

        String id = event.getLatitude() + "-" + event.getLongitude();
        RealmQuery<EventLocation> query = realm.where(EventLocation.class);
        query.b("id", id);
        EventLocation eventLocation = query.g();

        // The location itself is kept even when its list ends up empty.
        if ((eventLocation != null) && eventLocation.containsEvent(event.getId())) {
            eventLocation.realmGetEvents().remove(event);
            realm.b(eventLocation);
        }
    }

    /**
     * Compares by event id, not by object identity.
     */
    private boolean containsEvent(int eventId) {

        boolean contains = false;
        RealmQuery<Event> realmQuery = realmGetEvents().where();
        realmQuery.a("id", eventId);
        Event event = realmQuery.g();
        if (event != null) {
            contains = true;
        }
        return contains;
    }

    /**
     * Conditions are on the linked events' fields. search must not be null; an empty string leaves
     * out the text conditions. canceled switches each time filter to its own set of bounds.
     */
    public static RealmQuery<EventLocation> buildEventQuery(Realm realm, int cityId, Event.TimeFilter timeFilter, String search, boolean canceled) {

        RealmQuery<EventLocation> realmQuery = realm.where(EventLocation.class);
        realmQuery.a("events.hidden", false);
        realmQuery.a("events.has_errors", false);

        if (cityId != 0) {
            realmQuery.a("events.city_id", cityId);
        }

        if (timeFilter == Event.TimeFilter.ALL) {
            if (canceled) {
                realmQuery.a("events.start_time", DateUtils.startOfToday());
                realmQuery.a("events.end_time", DateUtils.now());
            } else {
                realmQuery.b();
                realmQuery.a("events.start_time", DateUtils.now());
                realmQuery.j();
                realmQuery.b();
                realmQuery.b("events.start_time", DateUtils.now());
                realmQuery.a("events.end_time");
                realmQuery.a("events.end_time", DateUtils.now());
                realmQuery.d();
                realmQuery.d();
            }
        } else if (timeFilter == Event.TimeFilter.TODAY) {
            if (canceled) {
                realmQuery.a("events.start_time", DateUtils.startOfToday());
                realmQuery.b("events.start_time", DateUtils.endOfToday());
                realmQuery.a("events.end_time");
                realmQuery.a("events.end_time", DateUtils.now());
            } else {
                realmQuery.b();
                realmQuery.a("events.start_time", DateUtils.startOfToday());
                realmQuery.b("events.start_time", DateUtils.endOfToday());
                realmQuery.j();
                realmQuery.b();
                realmQuery.b("events.start_time", DateUtils.endOfToday());
                realmQuery.a("events.end_time");
                realmQuery.a("events.end_time", DateUtils.now());
                realmQuery.d();
                realmQuery.d();
            }
        } else if (timeFilter == Event.TimeFilter.TOMORROW) {
            if (canceled) {
                realmQuery.a("events.start_time", DateUtils.startOfTomorrow());
                // The cancelled tomorrow bounds come only from the start and end of tomorrow; now
                // is not used.
                realmQuery.b("events.start_time", DateUtils.endOfTomorrow());
            } else {
                realmQuery.b();
                realmQuery.a("events.start_time", DateUtils.startOfTomorrow());
                realmQuery.j();
                realmQuery.b();
                realmQuery.b("events.start_time", DateUtils.endOfTomorrow());
                realmQuery.a("events.end_time");
                realmQuery.a("events.end_time", DateUtils.startOfTomorrow());
                realmQuery.d();
                realmQuery.d();
            }
        } else if (timeFilter == Event.TimeFilter.CUSTOM) {

            if ((timeFilter.getStart() != null) && (timeFilter.getEnd() != null)) {
                // Uses the later of now and the start of the chosen first day, so a range that
                // began earlier is cut at the current moment. At 15:00 on the 10th, a start on the
                // 10th gives 15:00, and a start on the 12th gives 00:00 on the 12th.
                Date startFilter = DateUtils.now().after(DateUtils.startOfDay(timeFilter.getStart())) ? DateUtils.now() : DateUtils.startOfDay(timeFilter.getStart());
                if (canceled) {
                    realmQuery.a("events.end_time", startFilter);
                } else {
                    realmQuery.b();
                    realmQuery.a("events.start_time", startFilter);
                    realmQuery.b("events.start_time", DateUtils.endOfDay(timeFilter.getEnd()));
                    realmQuery.j();
                    realmQuery.b();
                    realmQuery.b("events.start_time", DateUtils.endOfDay(timeFilter.getEnd()));
                    realmQuery.a("events.end_time");
                    realmQuery.a("events.end_time", startFilter);
                    realmQuery.d();
                    realmQuery.d();
                }
            } else {
                // Reached only when the custom range lacks a start or an end. No date bounds are
                // applied then, only the id -1 condition.
                realmQuery.a("events.id", -1);
            }
        } else if (timeFilter == Event.TimeFilter.FOLLOWED) {
            if (canceled) {
                realmQuery.a("events.start_time", DateUtils.startOfToday());
                realmQuery.a("events.end_time", DateUtils.now());
            } else {
                realmQuery.b();
                realmQuery.a("events.start_time", DateUtils.now());
                realmQuery.j();
                realmQuery.b();
                realmQuery.b("events.start_time", DateUtils.now());
                realmQuery.a("events.end_time");
                realmQuery.a("events.end_time", DateUtils.now());
                realmQuery.d();
                realmQuery.d();
            }
            // Favourite venues are read on every call. With favourites 7 and 9 the id list is {0,
            // 7, 9}.
            RealmQuery<Venue> subQuery = realm.where(Venue.class);
            subQuery.a("favorite", true);

            RealmResults<Venue> venues = subQuery.e();
            Integer[] venueIds = new Integer[(venues.size() + 1)];

            // a leading 0 keeps the id list from being empty
            venueIds[0] = 0;
            for (int i = 0; i < venues.size(); i++) {
                venueIds[i + 1] = venues.get(i).getVenueId();
            }
            realmQuery.a("events.venue_id", venueIds);
        }

        if (!search.equals("")) {
            realmQuery.b();
            // Each searched field gets the same normalized, lower-cased term.
            realmQuery.a("events.search_name", StringUtils.normalize(search).toLowerCase());
            realmQuery.j();
            realmQuery.a("events.search_description", StringUtils.normalize(search).toLowerCase());
            realmQuery.j();
            realmQuery.a("events.search_category", StringUtils.normalize(search).toLowerCase());
            realmQuery.j();
            realmQuery.a("events.search_venues_name", StringUtils.normalize(search).toLowerCase());
            realmQuery.d();
        }

        return realmQuery;
    }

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

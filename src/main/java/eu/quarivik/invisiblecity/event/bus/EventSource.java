/*
 * Origins a BusEvent can record; Dispatcher never inspects them.
 */
package eu.quarivik.invisiblecity.event.bus;

public enum EventSource {
    Event, City, Venue, Venue_Events
}

/*
 * Actions a BusEvent can announce; Dispatcher delivers every type alike.
 */
package eu.quarivik.invisiblecity.event.bus;

public enum EventType {
    SAVE, UNSAVE, ERROR, REFRESH, RESTART, TIMEOUT_ERROR, UPDATE_PAGE_INFO
}

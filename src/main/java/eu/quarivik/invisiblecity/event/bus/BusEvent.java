/*
 * Value object carried through the event bus. It records the event's source and type, an untyped
 * payload, a message and optional paging info. No setters exist, so every field is fixed once a
 * constructor has run.
 */
package eu.quarivik.invisiblecity.event.bus;

import eu.quarivik.invisiblecity.model.request.PageInfo;

public class BusEvent {

    private EventSource source;

    private EventType type;

    private Object data;

    private String message;

    private PageInfo pageInfo;

    /**
     * Leaves pageInfo null, so getPageInfo returns null for events built with this constructor.
     */
    public BusEvent(EventSource source, EventType type, Object data, String message) {
        this.source = source;
        this.type = type;
        this.data = data;
        this.message = message;
    }

    public EventType getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }

    public PageInfo getPageInfo() {
        return pageInfo;
    }

    public EventSource getSource() {
        return source;
    }

    public BusEvent(EventSource source, EventType type, Object data, String message, PageInfo pageInfo) {
        this.source = source;
        this.type = type;
        this.data = data;
        this.message = message;
        this.pageInfo = pageInfo;
    }
}

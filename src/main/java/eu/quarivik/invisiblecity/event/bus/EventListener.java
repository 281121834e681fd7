/*
 * Callback that Dispatcher runs on the registered activity's UI thread.
 */
package eu.quarivik.invisiblecity.event.bus;

public interface EventListener {
    void onEvent(BusEvent event);
}

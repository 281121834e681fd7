package eu.quarivik.invisiblecity.event.bus;

// Thread-safe entry point that forwards events of the application to the Dispatcher
public class EventBus {
    /**
     * Each call holds the EventBus class lock and then Dispatcher's own, always in that order.
     */
    public static synchronized void register(EventListener listener, Registration registration)
    {
        Dispatcher.register(listener, registration);
    }

    public static synchronized void unregister(final EventListener listener)
    {
        Dispatcher.unregister(listener);
    }

    public static synchronized void post(final BusEvent event)
    {
        Dispatcher.dispatch(event);
    }
}

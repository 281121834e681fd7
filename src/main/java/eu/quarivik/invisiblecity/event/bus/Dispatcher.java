/*
 * Holds the process-wide listener registry and delivers events to it. Listeners are keyed by weak
 * references, so the map alone does not keep a listener alive, and entries whose referent has been
 * collected are dropped during the next dispatch. Each method is synchronized on the class, so
 * registration, removal and delivery never interleave.
 */
package eu.quarivik.invisiblecity.event.bus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Dispatcher {

    protected static final Map<WeakReference<EventListener>, Registration> listeners = new ConcurrentHashMap<>();

    public static synchronized void register(EventListener listener, Registration registration) {
        // The keys are scanned instead of looked up because WeakReference keeps identity equality,
        // so a fresh reference to the same listener never matches an existing key.
        for (WeakReference<EventListener> listenerWeakReference : listeners.keySet()) {
            // Matching uses == rather than equals. Registering the same listener again returns
            // early and keeps the first Registration.
            if (listenerWeakReference.get() == listener) {
                return;
            }
        }
        listeners.put(new WeakReference<>(listener), registration);
    }

    public static synchronized void unregister(EventListener listener) {
        WeakReference<EventListener> found = null;
        for (WeakReference<EventListener> listenerWeakReference : listeners.keySet()) {
            if (listener == listenerWeakReference.get()) {
                found = listenerWeakReference;
                break;
            }
        }
        if (found != null) {
            listeners.remove(found);
        }
    }

    public static synchronized void dispatch(BusEvent event) {
        List<WeakReference<EventListener>> invalidReferences = null;

        for (WeakReference<EventListener> weakListener : listeners.keySet()) {
            final EventListener listener = weakListener.get();
            if (listener == null) {
                if (invalidReferences == null) {
                    invalidReferences = new ArrayList<>(listeners.size());
                }
                invalidReferences.add(weakListener);
            } else {
                // Only the Generic and All scopes deliver, and the event's own type and source are
                // not checked. onEvent runs later on the activity's UI thread, after dispatch has
                // returned.
                for (NotificationScope target : listeners.get(weakListener).getTargets()) {
                    if (target == NotificationScope.Generic || target == NotificationScope.All) {
                        listeners
                                .get(weakListener)
                                .getActivity()
                                .runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onEvent(event);
                                    }
                                });
                    }
                }
            }
        }
        // Dead keys are removed after the loop has finished instead of during iteration.
        if (invalidReferences != null) {
            listeners.keySet().removeAll(invalidReferences);
        }
    }
}

/*
 * These tests check EventBus delivery to a listener. post sends a RESTART event from the Event
 * source and runs the main looper until it is idle, so any delivery happens before the asserts.
 * The tests cover registering twice, unregistering, and registering with scopes that are not
 * notified. tearDown unregisters the listener so its registration ends with the test.
 */
package eu.quarivik.invisiblecity.event.bus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EventBusTest {

    private final List<BusEvent> received = new ArrayList<>();
    private final EventListener listener = received::add;

    @After
    public void tearDown() {
        EventBus.unregister(listener);
    }

    private BusEvent post() {
        BusEvent event = new BusEvent(EventSource.Event, EventType.RESTART, null, "TEST");
        EventBus.post(event);
        // Runs what the post queued on the main looper; until then, received could still be empty.
        shadowOf(Looper.getMainLooper()).idle();
        return event;
    }

    @Test
    public void postedEventReachesRegisteredListenerOnlyUntilUnregistered() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EventBus.register(listener, new Registration(activity, Collections.singletonList(NotificationScope.Generic)));
        // registering again keeps a single delivery
        EventBus.register(listener, new Registration(activity, Collections.singletonList(NotificationScope.Generic)));

        BusEvent event = post();
        // Two registrations of the same listener still give exactly one delivery.
        assertEquals(1, received.size());
        assertSame(event, received.get(0));

        EventBus.unregister(listener);
        post();
        // Still 1 after unregistering: the second post reaches no one.
        assertEquals(1, received.size());
    }

    @Test
    public void onlyGenericAndAllScopesAreNotified() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EventBus.register(listener, new Registration(activity,
                Arrays.asList(NotificationScope.Specific, NotificationScope.UserNotification)));
        post();
        // Neither Specific nor UserNotification scope receives the Generic post.
        assertEquals(0, received.size());
    }
}

/*
 * Each request asks the backend for one city and records its name, or the name with " failed", in
 * answered, so the tests can see which requests came back.
 */
package eu.quarivik.invisiblecity.components;

import static org.junit.Assert.*;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;

import eu.quarivik.invisiblecity.AppTestCase;
import eu.quarivik.invisiblecity.Main_Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Requests the app sends under a tag: no second one while the first is pending, and cancelling by tag. */
@RunWith(RobolectricTestRunner.class)
public class RequestManagerTest extends AppTestCase {

    private final RequestManager manager = RequestManager.getInstance(RuntimeEnvironment.getApplication());
    private final List<String> answered = new ArrayList<>();

    private Request<String> request(String name) {
        return new StringRequest(Request.Method.GET, Main_Application.getServerUrl() + "/cities?limit=1",
                response -> answered.add(name), error -> answered.add(name + " failed"));
    }

    @Test
    public void aTaggedRequestIsSentAgainOnlyAfterThePendingOneFinished() {
        manager.addToQueueIfNotTagged(request("first"), "SYNC");
        // Dropped: a SYNC request is still pending.
        manager.addToQueueIfNotTagged(request("second"), "SYNC");
        manager.addToQueueIfNotTagged(request("other"), "OTHER");
        assertTrue(waitFor(() -> answered.size() == 2, 3000));
        // Extra time lets a dropped request show up if it had been sent after all.
        settle(300);
        assertTrue(answered.containsAll(Arrays.asList("first", "other")) && answered.size() == 2);

        // The first SYNC request has finished, so the tag is free again.
        manager.addToQueueIfNotTagged(request("third"), "SYNC");
        assertTrue(waitFor(() -> answered.contains("third"), 3000));
    }

    @Test
    public void cancelByTagDropsOnlyThatTagAndFreesIt() {
        manager.enqueue(request("list 1"), "LIST");
        manager.enqueue(request("list 2"), "LIST");
        manager.enqueue(request("other"), "OTHER");
        // Cancels both LIST requests before they are answered; OTHER is untouched.
        manager.cancelByTag("LIST");
        assertTrue(waitFor(() -> answered.contains("other"), 3000));
        settle(300);
        // Neither cancelled request produced an answer or a failure.
        assertEquals(Arrays.asList("other"), answered);

        // Accepted although LIST was in use before: cancelling freed the tag.
        manager.addToQueueIfNotTagged(request("list 3"), "LIST");
        assertTrue(waitFor(() -> answered.contains("list 3"), 3000));
    }
}

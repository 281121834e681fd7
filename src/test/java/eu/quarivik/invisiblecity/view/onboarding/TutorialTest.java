/*
 * Checks the onboarding screens under Robolectric: Tutorial's slides and its done button, and
 * Onboarding's city lookup on the denial path and after a failed backend call. Onboarding is
 * driven through its ActivityController step by step, so that a result or a restart can arrive
 * between stop and resume, as when the user comes back from another screen. The backend test stops
 * BackendServer and restarts it on DEFAULT_PORT in a finally block, so the later tests find it
 * running.
 */
package eu.quarivik.invisiblecity.view.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import backend.BackendServer;

import eu.quarivik.invisiblecity.AppTestCase;
import eu.quarivik.invisiblecity.R;
import eu.quarivik.invisiblecity.view.change_location.Activity_ChangeLocation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class TutorialTest extends AppTestCase {

    @Test
    public void slidesPageThroughToDoneWhichOpensCityPickerForResult() {
        Tutorial tutorial = Robolectric.buildActivity(Tutorial.class).setup().get();
        View skip = tutorial.findViewById(R.id.intro_skip);
        TextView done = tutorial.findViewById(R.id.intro_done);
        assertEquals(View.GONE, done.getVisibility());

        // Each skip click must move the pager one page, and settle lets the page change finish
        // before its index is read.
        skip.performClick();
        settle(100);
        assertEquals(1, tutorial.getPager().getCurrentItem());
        assertEquals(View.GONE, done.getVisibility());
        skip.performClick();
        settle(100);
        assertEquals(2, tutorial.getPager().getCurrentItem());
        // On the third slide, skip hides and done appears in its place with its final label.
        assertEquals(View.GONE, skip.getVisibility());
        assertEquals(View.VISIBLE, done.getVisibility());
        assertEquals("Let's start", done.getText().toString());

        done.performClick();
        IntentForResult picker = shadowOf(tutorial).getNextStartedActivityForResult();
        assertEquals(Activity_ChangeLocation.class.getName(), picker.intent.getComponent().getClassName());
        assertEquals("TUTORIAL", picker.intent.getStringExtra("TUTORIAL"));
        // The city picker must be started for a result under request code 10000 and carry the
        // TUTORIAL extra.
        assertEquals(10000, picker.requestCode);
    }

    /** The first-run screen that finds the closest city (in the manifest; nothing starts it). */
    @Test
    public void aDenialOpensTheCityPickerOnceAndShowsTheCityPickedThere() {
        ActivityController<Onboarding> onboarding = Robolectric.buildActivity(Onboarding.class).setup();
        // The latest dialog is the location prompt; its negative button takes the denial path.
        ShadowDialog.getLatestDialog().findViewById(R.id.md_button_negative).performClick(); // "Not now"
        IntentForResult picker = shadowOf(onboarding.get()).getNextStartedActivityForResult();
        assertEquals(Activity_ChangeLocation.class.getName(), picker.intent.getComponent().getClassName());

        // The order copies a return from the picker: stop, change the stored city, restart,
        // deliver RESULT_OK and only then resume.
        onboarding.pause().stop();
        chooseBerlin(); // picked there
        onboarding.restart();
        shadowOf(onboarding.get()).receiveResult(picker.intent, Activity.RESULT_OK, null);
        onboarding.resume();
        settle(200);
        // Exactly one dialog over the whole test, and no second picker, so the denial must not
        // prompt or open the picker again after the result.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertNull(shadowOf(onboarding.get()).getNextStartedActivityForResult());
        assertEquals("Berlin", text(onboarding.get(), R.id.onboarding_text_box));
        onboarding.pause().stop().destroy();
    }

    @Test
    public void aClosestCityNotFoundIsLookedForAgainWhenTheScreenComesBack() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        // Grants both location permissions and posts a fresh GPS fix, so the lookup has a position
        // without asking.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(52.51);
        here.setLongitude(13.39);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);

        BackendServer.stop();
        ActivityController<Onboarding> onboarding;
        try {
            // Built while the server is down, so the closest-city request must fail and show its
            // message; the variable is assigned only once, so the lambdas below may capture it.
            onboarding = Robolectric.buildActivity(Onboarding.class).setup();
            assertTrue(waitFor(() -> text(onboarding.get(), R.id.onboarding_text_box).equals("Could not find the closest city."), 8000));
        } finally {
            BackendServer.start(BackendServer.DEFAULT_PORT);
        }
        // A full stop and restart cycle must start the lookup again, which now reaches the server.
        onboarding.pause().stop().restart().resume();
        assertTrue(waitFor(() -> text(onboarding.get(), R.id.onboarding_text_box).equals("Closest city: Berlin"), 8000));
        onboarding.pause().stop().destroy();
    }
}

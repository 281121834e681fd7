package eu.quarivik.invisiblecity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import eu.quarivik.invisiblecity.data.SystemUser;
import eu.quarivik.invisiblecity.view.onboarding.Tutorial;

import io.realm.Realm;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest extends AppTestCase {

    private final List<ActivityController<?>> screens = new ArrayList<>();

    private <T extends Activity> T open(Class<T> type) {
        ActivityController<T> screen = Robolectric.buildActivity(type).setup();
        screens.add(0, screen);
        return screen.get();
    }

    private static boolean userIs(Predicate<SystemUser> test) {
        Realm realm = Realm.getDefaultInstance();
        try {
            SystemUser user = realm.where(SystemUser.class).findFirst();
            return user != null && test.test(user);
        } finally {
            realm.close();
        }
    }

    @After
    public void closeScreens() {
        screens.forEach(ActivityController::close);
        // The map's markers keep the main thread's Realm open; closed here, it cannot carry a
        // change delivery lost with this test's looper queue into the next test.
        settle(300);
        Realm leftover = Realm.getDefaultInstance();
        while (!leftover.isClosed()) {
            leftover.close();
        }
    }

    /** The screen the splash opens once its timer fires. */
    private Intent redirect() {
        ShadowActivity splash = shadowOf(open(Launcher.class));
        assertTrue(waitFor(() -> splash.peekNextStartedActivity() != null, 8000));
        return splash.getNextStartedActivity();
    }

    @Test
    public void firstRunCreatesUserAndOpensTutorialThenMainScreenOnceInactive() {
        assertEquals(Tutorial.class.getName(), redirect().getComponent().getClassName());
        assertTrue("user created on the backend", waitFor(() -> userIs(u -> u.getServerId() > 0), 5000));

        // Reaching the main screen ends the first run.
        open(BaseActivity.class);
        assertTrue(waitFor(() -> userIs(u -> !u.isActive()), 5000));
        assertEquals(BaseActivity.class.getName(), redirect().getComponent().getClassName());
    }
}

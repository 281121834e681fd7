/*
 * Runs the Launcher splash against the backend: a first run creates the user and opens the
 * tutorial, an inactive user gets the main screen, an unreadable store ends without endless
 * retries, and a server switch finishing after the splash is destroyed starts nothing. redirect()
 * builds a fresh splash each time and returns the first activity it starts.
 */
package eu.quarivik.invisiblecity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import eu.quarivik.invisiblecity.view.onboarding.Tutorial;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest extends AppTestCase {

    /**
     * Set only by the first-run test; the others leave it null.
     */
    private ActivityController<BaseActivity> main;

    /** The main screen's lists stay registered for the app's events until it is destroyed. */
    @After
    public void closeMainScreen() {
        if (main != null) {
            main.close();
        }
    }

    /** The screen the splash opens once its timer fires. */
    private static Intent redirect() {
        // A new splash each call, so the redirect reflects the user stored at that moment.
        ShadowActivity splash = shadowOf(Robolectric.buildActivity(Launcher.class).setup().get());
        assertTrue(waitFor(() -> splash.peekNextStartedActivity() != null, 8000));
        return splash.getNextStartedActivity();
    }

    @Test
    public void firstRunCreatesUserAndOpensTutorialThenMainScreenOnceInactive() {
        assertEquals(Tutorial.class.getName(), redirect().getComponent().getClassName());
        assertTrue("user created on the backend", waitFor(() -> userIs(u -> u.getServerId() > 0), 5000));

        // Reaching the main screen ends the first run.
        main = Robolectric.buildActivity(BaseActivity.class).setup();
        // The main screen marks the user inactive asynchronously, so the second splash is built
        // only after that is stored.
        assertTrue(waitFor(() -> userIs(u -> !u.isActive()), 5000));
        assertEquals(BaseActivity.class.getName(), redirect().getComponent().getClassName());
    }

    /** A store whose schema version is newer than the configuration's cannot be opened with it. */
    @Test
    public void aStoreThatStillCannotBeOpenedAfterItsDeletionIsCheckedOnceMoreOnly() {
        ActivityController<Launcher> splash = Robolectric.buildActivity(Launcher.class).setup();
        // Creates the file with schema version 2 and closes it, so the default configuration's
        // version 1 cannot open it.
        RealmConfiguration newer = new RealmConfiguration.Builder().name("unreadable.realm").schemaVersion(2).build();
        Realm.getInstance(newer).close();
        Realm.setDefaultConfiguration(new RealmConfiguration.Builder().name("unreadable.realm").schemaVersion(1).build());
        try {
            splash.get().checkTutorialState(); // returns, where a check without end overflowed the stack
        } finally {
            // Restores the app's configuration and deletes the file, so later tests open their own
            // store.
            Realm.setDefaultConfiguration(Main_Application.realmConfig);
            Realm.deleteRealm(newer);
            splash.destroy();
        }
    }

    @Test
    public void leavingTheSplashWhileTheServerSwitchIsOnItsWayOpensNothingLater() {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction(); // the switch's transaction waits for this one
        Intent intent = new Intent(Main_Application.instance, Launcher.class).putExtra("TARGET_SERVER", 1);
        // The extra asks the splash to switch to server 1.
        ActivityController<Launcher> splash = Robolectric.buildActivity(Launcher.class, intent).setup();
        // The splash is destroyed while the switch is still blocked.
        splash.pause().stop().destroy();
        realm.commitTransaction();
        realm.close();

        settle(1500); // the switch ends after the splash is gone
        assertNull(shadowOf(splash.get()).peekNextStartedActivity());
    }
}

/*
 * Writes a Realm file at an older schema version on a worker thread, then opens the app's default
 * configuration so that the app's migration runs, and checks what survived. upgrade first waits
 * for the app's startup user and for its queued async writes. It then deletes the store and fills
 * it through a configuration that has the default file name but the older schema version. The
 * previous-version test also checks that the migration resets the server id, the current city and
 * the push token. After that the app signs the user up again and obtains new tokens.
 */
package eu.quarivik.invisiblecity.migrations;

import static org.junit.Assert.*;

import eu.quarivik.invisiblecity.AppTestCase;
import eu.quarivik.invisiblecity.Main_Application;
import eu.quarivik.invisiblecity.data.Event;
import eu.quarivik.invisiblecity.data.SystemUser;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** A store of the previous schema version, opened by the app: migrated, its data kept in the new form. */
@RunWith(RobolectricTestRunner.class)
public class AppRealmMigrationTest extends AppTestCase {

    @Test
    public void previousVersionStoreKeepsItsDataAndItsUserSignsUpAgain() throws Exception {
        // One version below the current one, so only the last migration step runs.
        upgrade(Main_Application.schemaVersion - 1, r -> {
            SystemUser user = new SystemUser(); // signed up with the backend before its OAuth tokens
            user.setServerId(42);
            user.setCurrentCityIdValue(1);
            user.setPushTokenFromJson("old-token");
            user.setSelectedCityValue("Berlin");
            user.setCityIdValue(1);
            // The rows are written through the old-version Realm passed in by upgrade.
            r.copyToRealmOrUpdate(user);
            Event saved = new Event();
            saved.updateId(1005);
            saved.updateReminderSet(true);
            r.copyToRealmOrUpdate(saved);
        });

        Realm realm = Realm.getDefaultInstance();
        SystemUser user = realm.where(SystemUser.class).findFirst();
        assertEquals("Berlin", user.getSelectedCity());
        assertEquals(1, user.getCityId());
        // The saved event keeps its reminder flag across the migration.
        assertTrue(realm.where(Event.class).equalTo("id", 1005).findFirst().isReminderSet());
        // the old account is dropped, so that push token and city go to the new one
        assertEquals(-1, user.getServerId());
        assertEquals(-1, user.getCurrentCityId());
        assertEquals("", user.getPushToken());

        // Right after migration the app no longer sees a server id.
        assertFalse(SystemUser.hasServerId(RuntimeEnvironment.getApplication()));
        // The test waits up to 5 seconds for the app to sign up again, which gives a non-negative
        // server id and a non-empty access token.
        assertTrue(waitFor(() -> user.getServerId() >= 0 && !user.getAccessToken().isEmpty(), 5000));
    }

    /**
     * A store of the schema version holding the rows, opened by the app on a thread of its own, which
     * has no instance of the app's store open yet; its failure is thrown.
     */
    private static void upgrade(long version, Realm.Transaction rows) throws Exception {
        // Waits for the user the app writes at startup, so that write is finished before the file
        // is deleted.
        assertTrue(waitFor(() -> Realm.getDefaultInstance().where(SystemUser.class).findFirst() != null, 2000));
        // the app's first writes, still queued, would open the emptied store at the new version
        boolean[] written = {false};
        // The one-element array lets the lambda report back. The success callback runs only after
        // this empty transaction commits.
        Realm.getDefaultInstance().executeTransactionAsync(r -> { }, () -> written[0] = true, null);
        assertTrue(waitFor(() -> written[0], 5000));
        // submit(...).get() blocks until the worker finishes and rethrows its failure wrapped in
        // an ExecutionException.
        ExecutorService thread = Executors.newSingleThreadExecutor();
        try {
            thread.submit(() -> {
                // The builder sets no name, so this is the default file, now at the given older
                // version.
                RealmConfiguration previous = new RealmConfiguration.Builder().schemaVersion(version).build();
                // The current file is removed first, so that opening it creates a fresh store at
                // the old version.
                Realm.deleteRealm(previous);
                Realm old = Realm.getInstance(previous);
                old.executeTransaction(rows);
                // The old instance is closed before the same file is opened under the app's newer
                // configuration.
                old.close();
                // Opening the default configuration here runs the app's migration on this thread,
                // so any migration error surfaces from get().
                Realm.getDefaultInstance().close();
                return null;
            }).get();
        } finally {
            thread.shutdown();
        }
    }

    @Test
    public void firstVersionStoreWithoutAUserOpens() throws Exception {
        // Version 0 with no user row, so the migration has to cope when SystemUser is absent.
        upgrade(0, r -> {
            Event saved = new Event();
            saved.updateId(1005);
            saved.updateReminderSet(true);
            r.copyToRealmOrUpdate(saved);
        });
        assertTrue(Realm.getDefaultInstance().where(Event.class).equalTo("id", 1005).findFirst().isReminderSet());
    }

    @Test
    public void version6StoreWhoseCitiesWereNeverRequestedOpens() throws Exception {
        upgrade(6, r -> {
            SystemUser user = new SystemUser();
            // A null cities request time is the case this version's migration has to carry
            // through.
            user.setCitiesRequestTime(null);
            user.setSelectedCityValue("Berlin");
            r.copyToRealmOrUpdate(user);
        });
        assertEquals("Berlin", Realm.getDefaultInstance().where(SystemUser.class).findFirst().getSelectedCity());
    }
}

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

/** A store of the previous schema version, opened by the app: migrated, its data kept in the new form. */
@RunWith(RobolectricTestRunner.class)
public class AppRealmMigrationTest extends AppTestCase {

    @Test
    public void previousVersionStoreKeepsItsDataAndItsUserSignsUpAgain() throws Exception {
        assertTrue(waitFor(() -> Realm.getDefaultInstance().where(SystemUser.class).findFirst() != null, 2000));
        // on a thread of its own, which has no instance of the app's store open yet
        Thread upgrade = new Thread(() -> {
            RealmConfiguration previous = new RealmConfiguration.Builder().schemaVersion(Main_Application.schemaVersion - 1).build();
            Realm.deleteRealm(previous);
            Realm old = Realm.getInstance(previous);
            old.executeTransaction(r -> {
                SystemUser user = new SystemUser(); // signed up with the backend before its OAuth tokens
                user.setServerId(42);
                user.setCurrentCityIdValue(1);
                user.setPushTokenFromJson("old-token");
                user.setSelectedCityValue("Berlin");
                user.setCityIdValue(1);
                r.copyToRealmOrUpdate(user);
                Event saved = new Event();
                saved.updateId(1005);
                saved.updateReminderSet(true);
                r.copyToRealmOrUpdate(saved);
            });
            old.close();
            Realm.getDefaultInstance().close();
        });
        upgrade.start();
        upgrade.join();

        Realm realm = Realm.getDefaultInstance();
        SystemUser user = realm.where(SystemUser.class).findFirst();
        assertEquals("Berlin", user.getSelectedCity());
        assertEquals(1, user.getCityId());
        assertTrue(realm.where(Event.class).equalTo("id", 1005).findFirst().isReminderSet());
        // the old account is dropped, so that push token and city go to the new one
        assertEquals(-1, user.getServerId());
        assertEquals(-1, user.getCurrentCityId());
        assertEquals("", user.getPushToken());

        assertFalse(SystemUser.hasServerId(RuntimeEnvironment.getApplication()));
        assertTrue(waitFor(() -> user.getServerId() >= 0 && !user.getAccessToken().isEmpty(), 5000));
    }
}

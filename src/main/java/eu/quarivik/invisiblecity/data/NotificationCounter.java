/*
 * Hands out notification numbers from a single stored counter record with id 0, which the first
 * call creates. getNextCount reads and advances the counter inside a synchronous transaction on
 * the default Realm and returns the new value.
 */
package eu.quarivik.invisiblecity.data;

import eu.quarivik.invisiblecity.helpers.RealmUtils;
import eu.quarivik.invisiblecity.notifications.Channels;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmQuery;
import io.realm.exceptions.RealmException;

public class NotificationCounter extends RealmObject {
    private int id;
    private int counter;

    public NotificationCounter() {
        setId(0);
        // A new record starts at 2, so the first number handed out is 3.
        setCounter(2);
    }

    /**
     * channelId must not be null. Numbers run from 3 up to 10000, then wrap to 2 and count on.
     * The absent-notifications channel always gets 1, which the counter never yields, and does
     * not touch the stored count.
     */
    public static int getNextCount(String channelId){

        if(channelId.equals(Channels.CHANNEL_ID_ABSENT)){
            return 1;
        }
        Realm realm = null;
        // Stays -1 if Realm throws before the transaction stores a value, and the caller then
        // receives -1.
        final int[] result = {-1};
        try {
            realm = Realm.getDefaultInstance();
            RealmQuery<NotificationCounter> query = realm.where(NotificationCounter.class);
            query.equalTo("id", 0);
            NotificationCounter notificationCounter = query.findFirst();

            if(notificationCounter != null) {
                // Reading and writing happen in one transaction. A stored 10000 yields 2 and the
                // next call 3; a stored 41 yields 42.
                realm.executeTransaction(r -> {

                    result[0] = notificationCounter.getCounter();
                    if (result[0] >= 10000) {
                        result[0] = 2;
                        notificationCounter.applyCounter(result[0]);
                    } else {
                        result[0] = result[0] + 1;
                        notificationCounter.applyCounter(result[0]);
                    }
                    r.copyToRealmOrUpdate(notificationCounter);
                });
            } else {
                // With no record yet, a fresh one at 2 is advanced to 3 and stored under id 0.
                realm.executeTransaction(r -> {
                    NotificationCounter counter = new NotificationCounter();
                    result[0] = counter.getCounter();
                    if (result[0] >= 10000) {
                        result[0] = 2;
                        counter.applyCounter(result[0]);
                    } else {
                        result[0] = result[0] + 1;
                        counter.applyCounter(result[0]);
                    }
                    r.copyToRealmOrUpdate(counter);
                });
            }
        } catch (RealmException e) {
            e.printStackTrace();
        } finally {
            RealmUtils.closeRealm(realm);
        }
        return result[0];
    }

    private void applyCounter(final int counter) {
        setCounter(counter);
    }

    private int getCounter() {
        return realmGetCounter();
    }

    public int realmGetCounter() {
        return this.counter;
    }

    public int realmGetId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setCounter(int counter) {
        this.counter = counter;
    }
}

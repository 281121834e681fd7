/*
 * Stand-in for io.realm.RealmObject of Realm Java (io.realm:realm-android-library 10.18.0), the base
 * of the app's model classes, part of an in-process Realm stand-in: Realm's storage engine is native
 * and cannot run on this JVM. Only what the app calls is here.
 *
 * A model object is unmanaged (new Event()), a stored row object (see Store), or a handle returned by
 * findFirstAsync: a separate instance that mirrors its row, loaded and refreshed on its Realm's
 * thread, as Realm's own objects from findFirstAsync are.
 */
package io.realm;

public abstract class RealmObject implements RealmModel {
    /** The table of a managed object; null while unmanaged. */
    transient Store.Table realmTable;
    transient boolean realmDeleted;
    transient boolean realmHandle;
    transient boolean realmLoaded = true;
    /** A handle's row (null when the query found none). */
    transient RealmObject realmTarget;
    /** The Realm that made a handle. */
    transient Realm realmOwner;

    /** False once the row is deleted, and for a handle not yet loaded or whose query found nothing. */
    public final boolean isValid() {
        if (realmHandle) return realmLoaded && realmTarget != null && !realmTarget.realmDeleted;
        return !realmDeleted;
    }

    public boolean isManaged() {
        return realmTable != null;
    }

    public final boolean isLoaded() {
        return realmLoaded;
    }

    public final void deleteFromRealm() {
        if (realmTable == null) throw new IllegalArgumentException("Object not managed by Realm, so it cannot be removed.");
        if (!isValid()) throw new IllegalStateException("Object is no longer valid to operate on. Was it deleted by another thread?");
        // No write transaction is checked here, unlike Realm, which throws IllegalStateException
        // when an object is deleted outside one.
        realmTable.store.delete(realmTable, realmHandle ? realmTarget : this);
    }

    /** The listener is called on this thread after commits that change this object's fields or delete it. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public final <E extends RealmModel> void addChangeListener(RealmObjectChangeListener<E> listener) {
        if (listener == null) throw new IllegalArgumentException("Listener should not be null");
        if (realmTable == null) throw new IllegalArgumentException("Cannot add a listener to an unmanaged RealmObject.");
        Realm realm = realm();
        if (realm == null) throw new IllegalStateException("This object's Realm is not open on this thread.");
        realm.watch(this).listeners.add((RealmObjectChangeListener) listener);
    }

    public final void removeAllChangeListeners() {
        if (realmTable == null) throw new IllegalArgumentException("Cannot remove listeners from an unmanaged RealmObject.");
        Realm realm = realm();
        if (realm != null) realm.unwatch(this);
    }

    private Realm realm() {
        return realmHandle ? realmOwner : Realm.openOnThisThread(realmTable.store);
    }
}

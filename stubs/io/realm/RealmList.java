/*
 * Stand-in for io.realm.RealmList of Realm Java (io.realm:realm-android-library 10.18.0), part of an
 * in-process Realm stand-in: Realm's storage engine is native and cannot run on this JVM. Only what
 * the app calls is here.
 *
 * Unmanaged (new RealmList<>()) it is a plain list. The list of a stored row is managed: objects
 * added to it are stored (upsert by key) and it holds the stored rows; remove(Object) and indexOf
 * match rows, not instances; deleted rows leave it.
 */
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class RealmList<E> extends AbstractList<E> {
    final List<E> items = new ArrayList<>();
    /** The store of a managed list; null while unmanaged. */
    final Store store;
    private final Class<E> type;
    /** Element class of a list added by the migration (its items are DynamicRealmObject). */
    protected String className;

    public RealmList() {
        this(null, null, null);
    }

    RealmList(Store store, Class<E> type, String className) {
        this.store = store;
        this.type = type;
        this.className = className;
    }

    @Override
    public E get(int location) {
        return items.get(location);
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    @SuppressWarnings("unchecked")
    public void add(int location, E object) {
        // No write transaction is needed here, unlike Realm, which throws IllegalStateException
        // when a managed list is changed outside one.
        if (store != null && type != null && object instanceof RealmObject) object = (E) store.upsert((RealmObject) object);
        items.add(location, object);
        if (store != null) store.version++;
    }

    @Override
    public E remove(int location) {
        E removed = items.remove(location);
        if (store != null) store.version++;
        return removed;
    }

    @Override
    public boolean remove(Object object) {
        int index = indexOf(object);
        if (index < 0) return false;
        remove(index);
        return true;
    }

    @Override
    public int indexOf(Object object) {
        if (store == null) return super.indexOf(object);
        Object row = type != null ? store.rowOf(object) : object;
        for (int i = 0; i < items.size(); i++) if (items.get(i) == row) return i;
        return -1;
    }

    @Override
    public boolean contains(Object object) {
        return indexOf(object) >= 0;
    }

    /** A query over the objects in this list (managed lists only, as in Realm). */
    public RealmQuery<E> where() {
        if (store == null) throw new UnsupportedOperationException("This method is only available in managed mode.");
        if (type != null) return new RealmQuery<>(Realm.openOnThisThread(store), type, store.table(type), () -> new ArrayList<>(items));
        return new RealmQuery<>(null, null, store.table(className, null), () -> {
            List<Object> rows = new ArrayList<>();
            for (E item : items) rows.add(((DynamicRealmObject) item).row);
            return rows;
        });
    }
}

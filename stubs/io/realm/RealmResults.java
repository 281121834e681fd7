/*
 * Stand-in for io.realm.RealmResults of Realm Java (io.realm:realm-android-library 10.18.0), part of
 * an in-process Realm stand-in: Realm's storage engine is native and cannot run on this JVM. Only
 * what the app calls is here.
 *
 * A live list: it runs its query again whenever its Realm shows a newer version (after each commit
 * is delivered on the Realm's Looper thread; at once on the writing thread and on threads without a
 * Looper). Listeners get State.INITIAL after an async load, then a change set after each commit that
 * inserted, deleted, moved or modified rows of it. Iterators walk a snapshot, so rows may be written
 * while iterating.
 */
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class RealmResults<E> extends AbstractList<E> {
    private final RealmQuery<E> query;
    private final RealmQuery.Selection selection;
    private final List<Object> listeners = new ArrayList<>();
    private List<Object> rows = Collections.emptyList();
    /** The rows the listeners last saw. */
    private List<Object> delivered = Collections.emptyList();
    private long version;
    private boolean loaded;

    RealmResults(RealmQuery<E> query, RealmQuery.Selection selection, boolean async) {
        this.query = query;
        this.selection = selection;
        if (async && query.realm != null && query.realm.handler != null) {
            query.realm.handler.post(this::load);
        } else {
            reload();
            loaded = true;
        }
    }

    private long currentVersion() {
        return query.realm != null ? query.realm.version() : query.table.store.version;
    }

    private void reload() {
        version = currentVersion();
        rows = selection.evaluate();
    }

    private List<Object> rows() {
        if (loaded && version != currentVersion()) reload();
        return rows;
    }

    private void load() {
        if (query.realm.isClosed()) return;
        reload();
        loaded = true;
        delivered = rows;
        for (Object listener : new ArrayList<>(listeners)) call(listener, ChangeSets.initial());
    }

    /** After a commit, on the Realm's thread: tells the listeners what changed since they last heard. */
    void deliver(Set<Object> changedRows) {
        if (!loaded || listeners.isEmpty()) return;
        List<Object> now = rows();
        ChangeSets.Collection changes = ChangeSets.diff(delivered, now, changedRows);
        delivered = now;
        if (changes.isEmpty()) return;
        for (Object listener : new ArrayList<>(listeners)) call(listener, changes);
    }

    @SuppressWarnings("unchecked")
    private void call(Object listener, OrderedCollectionChangeSet changes) {
        if (!listeners.contains(listener)) return;
        if (listener instanceof OrderedRealmCollectionChangeListener) {
            ((OrderedRealmCollectionChangeListener<RealmResults<E>>) listener).onChange(this, changes);
        } else {
            ((RealmChangeListener<RealmResults<E>>) listener).onChange(this);
        }
    }

    public void addChangeListener(OrderedRealmCollectionChangeListener<RealmResults<E>> listener) {
        addListener(listener);
    }

    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        addListener(listener);
    }

    private void addListener(Object listener) {
        // No Looper is required here, unlike Realm, which throws IllegalStateException when a
        // listener is added on a thread without one.
        if (listener == null) throw new IllegalArgumentException("Listener should not be null");
        if (listeners.isEmpty()) {
            query.realm.listenedResults.add(this);
            if (loaded) delivered = rows();
        }
        listeners.add(listener);
    }

    public void removeAllChangeListeners() {
        listeners.clear();
        if (query.realm != null) query.realm.listenedResults.removeIf(results -> results == this);
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** A query over the rows of these results. */
    public RealmQuery<E> where() {
        return new RealmQuery<>(query.realm, query.type, query.table, () -> new ArrayList<>(rows()));
    }

    public boolean deleteAllFromRealm() {
        List<Object> all = new ArrayList<>(rows());
        // No write transaction is needed here, unlike Realm, which throws IllegalStateException
        // when rows are deleted outside one.
        for (Object row : all) query.table.store.delete(query.table, row);
        return !all.isEmpty();
    }

    @Override
    public E get(int location) {
        return query.wrap(rows().get(location));
    }

    @Override
    public int size() {
        return rows().size();
    }

    @Override
    public Iterator<E> iterator() {
        List<E> snapshot = new ArrayList<>();
        for (Object row : rows()) snapshot.add(query.wrap(row));
        return Collections.unmodifiableList(snapshot).iterator();
    }

    /** By row: an object from findFirstAsync, or an unmanaged one with the same key, finds its row. */
    @Override
    public int indexOf(Object object) {
        Object row = object instanceof DynamicRealmObject ? ((DynamicRealmObject) object).row : query.table.store.rowOf(object);
        List<Object> current = rows();
        for (int i = 0; i < current.size(); i++) if (current.get(i) == row) return i;
        return -1;
    }

    @Override
    public boolean contains(Object object) {
        return indexOf(object) >= 0;
    }
}

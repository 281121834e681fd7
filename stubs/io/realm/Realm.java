/*
 * Stand-in for io.realm.Realm of Realm Java (io.realm:realm-android-library 10.18.0), part of an
 * in-process Realm stand-in: Realm's storage engine is native and cannot run on this JVM. Only what
 * the app calls is here, written from its callers.
 *
 * Data lives in memory per configuration name for the life of the process (see Store). As in Realm,
 * there is one reference-counted instance per thread and configuration; write transactions are
 * serialized; listeners run on the Looper of the thread that registered them, after commits. Async
 * transactions run on one background thread and report on the caller's Looper (on the background
 * thread when the caller has none).
 */
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.realm.exceptions.RealmException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Realm {
    private static volatile RealmConfiguration defaultConfiguration;
    private static final ThreadLocal<Map<String, Realm>> OPEN = ThreadLocal.withInitial(HashMap::new);
    private static final ExecutorService ASYNC = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "realm-async-transactions");
        thread.setDaemon(true);
        return thread;
    });

    final RealmConfiguration configuration;
    final Store store;
    /** Null on a thread without a Looper: nothing is delivered there, results are re-read on access. */
    final Handler handler;
    private final Map<String, Realm> threadRealms;
    private int references;
    private boolean closed;
    private Store.Snapshot transaction;
    /** The store version this Realm shows; it moves on when notifications are delivered. */
    private long shownVersion;
    final List<RealmResults<?>> listenedResults = new ArrayList<>();
    private final Map<RealmObject, Watch> watched = new IdentityHashMap<>();
    private final Set<Object> pendingChanges = Collections.newSetFromMap(new IdentityHashMap<>());
    private boolean deliveryPosted;

    public interface Transaction {
        void execute(Realm realm);

        interface OnSuccess {
            void onSuccess();
        }

        interface OnError {
            void onError(Throwable error);
        }
    }

    private Realm(RealmConfiguration configuration, Store store, Map<String, Realm> threadRealms) {
        this.configuration = configuration;
        this.store = store;
        this.threadRealms = threadRealms;
        Looper looper = Looper.myLooper();
        this.handler = looper != null ? new Handler(looper) : null;
        this.shownVersion = store.version;
    }

    public static synchronized void init(Context context) {
        // The context is ignored, so a null one is accepted here, while Realm throws
        // IllegalArgumentException for a null context.
        if (defaultConfiguration == null) defaultConfiguration = new RealmConfiguration.Builder().build();
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        if (configuration == null) throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        defaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        RealmConfiguration configuration = defaultConfiguration;
        if (configuration == null) throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        return getInstance(configuration);
    }

    /** The open instance of this thread for the configuration's name (one more reference), or a new one. */
    public static Realm getInstance(RealmConfiguration configuration) {
        // A null configuration fails here with a NullPointerException, while Realm throws
        // IllegalArgumentException.
        Map<String, Realm> open = OPEN.get();
        // An open instance is reused here even when its configuration differs from the one passed,
        // while Realm throws IllegalArgumentException for a different configuration of the same
        // file.
        Realm realm = open.get(configuration.name);
        if (realm == null || realm.closed) {
            Store store = Store.open(configuration);
            realm = new Realm(configuration, store, open);
            open.put(configuration.name, realm);
            store.realms.add(realm);
        }
        realm.references++;
        return realm;
    }

    /** Removes every row and the stored schema version of the configuration. */
    public static boolean deleteRealm(RealmConfiguration configuration) {
        // Rows are wiped here even while instances are open, while Realm throws
        // IllegalStateException when the Realm is still open.
        Store store = Store.named(configuration.name);
        store.writeLock.lock();
        try {
            store.wipe();
            store.changed(Collections.emptySet());
        } finally {
            store.writeLock.unlock();
        }
        return true;
    }

    static Realm openOnThisThread(Store store) {
        for (Realm realm : OPEN.get().values()) if (realm.store == store && !realm.closed) return realm;
        return null;
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        Store.Table table = store.table(clazz);
        return new RealmQuery<>(this, clazz, table, table::rows);
    }

    /** Upsert by primary key; returns the stored object. Objects in its lists are stored too. */
    @SuppressWarnings("unchecked")
    public <E extends RealmModel> E copyToRealmOrUpdate(E object) {
        if (object == null) throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        return (E) store.upsert((RealmObject) object);
    }

    public void deleteAll() {
        store.deleteAll();
    }

    public void beginTransaction() {
        if (transaction != null) throw new IllegalStateException("The Realm is already in a write transaction.");
        store.writeLock.lock();
        transaction = store.snapshot();
    }

    public void commitTransaction() {
        if (transaction == null) throw new IllegalStateException("Changes cannot be committed outside of a transaction.");
        Set<Object> changes = store.changesSince(transaction);
        transaction = null;
        try {
            store.changed(changes);
        } finally {
            store.writeLock.unlock();
        }
    }

    /** Puts back every row and value as they were at beginTransaction. */
    public void cancelTransaction() {
        if (transaction == null) throw new IllegalStateException("Changes cannot be cancelled outside of a transaction.");
        store.restore(transaction);
        transaction = null;
        try {
            store.changed(Collections.emptySet());
        } finally {
            store.writeLock.unlock();
        }
    }

    public boolean isInTransaction() {
        return transaction != null;
    }

    /** Runs the transaction on this thread; if it throws, its writes are cancelled and the exception passed on. */
    public void executeTransaction(Transaction transaction) {
        if (transaction == null) throw new IllegalArgumentException("Transaction should not be null");
        beginTransaction();
        try {
            transaction.execute(this);
            commitTransaction();
        } catch (Throwable e) {
            if (isInTransaction()) cancelTransaction();
            throw e;
        }
    }

    public void executeTransactionAsync(Transaction transaction) {
        executeTransactionAsync(transaction, null, null);
    }

    /**
     * Runs the transaction on the background thread with that thread's own instance. If the body
     * throws, or leaves no transaction to commit (it called cancelTransaction), its writes are
     * cancelled and onError gets the exception; otherwise onSuccess runs, after this thread's
     * listeners have seen the commit.
     */
    public void executeTransactionAsync(final Transaction transaction, final Transaction.OnSuccess onSuccess,
                                        final Transaction.OnError onError) {
        if (transaction == null) throw new IllegalArgumentException("Transaction should not be null");
        // When callbacks are given on a thread without a Looper, they run on the background thread
        // here, while Realm throws IllegalStateException.
        final Handler callbacks = Looper.myLooper() != null ? new Handler(Looper.myLooper()) : null;
        final RealmConfiguration configuration = this.configuration;
        ASYNC.execute(() -> {
            Throwable failure = null;
            Realm realm = Realm.getInstance(configuration);
            try {
                realm.beginTransaction();
                transaction.execute(realm);
                realm.commitTransaction();
            } catch (Throwable e) {
                failure = e;
            } finally {
                if (realm.isInTransaction()) realm.cancelTransaction();
                realm.close();
            }
            final Throwable error = failure;
            Runnable report = () -> {
                if (error == null) {
                    if (onSuccess != null) onSuccess.onSuccess();
                } else if (onError != null) {
                    onError.onError(error);
                } else {
                    new RealmException("Async transaction failed", error).printStackTrace();
                }
            };
            if (callbacks != null) callbacks.post(report);
            else report.run();
        });
    }

    public boolean isClosed() {
        return closed;
    }

    /** Drops one reference; the last one closes the instance and drops its listeners. */
    public void close() {
        // No thread check is made here, while Realm throws IllegalStateException when an instance
        // is closed from another thread.
        if (closed || --references > 0) return;
        if (transaction != null) cancelTransaction();
        closed = true;
        listenedResults.clear();
        watched.clear();
        synchronized (threadRealms) {
            threadRealms.remove(configuration.name, this);
        }
        store.realms.remove(this);
    }

    /** Shows the latest data now and calls the listeners that it concerns. */
    public void refresh() {
        // This also runs inside a write transaction, while Realm throws IllegalStateException when
        // refresh is called from within one.
        deliver();
    }

    /** The version results of this instance show: the latest while writing or without a Looper. */
    long version() {
        return handler == null || transaction != null ? store.version : shownVersion;
    }

    /** Called by the store after a commit on any thread. */
    void changed(Set<Object> rows) {
        if (handler == null) return;
        synchronized (pendingChanges) {
            pendingChanges.addAll(rows);
            if (deliveryPosted) return;
            deliveryPosted = true;
        }
        handler.post(this::deliver);
    }

    private void deliver() {
        Set<Object> changes = Collections.newSetFromMap(new IdentityHashMap<>());
        synchronized (pendingChanges) {
            changes.addAll(pendingChanges);
            pendingChanges.clear();
            deliveryPosted = false;
        }
        if (closed) return;
        shownVersion = store.version;
        for (RealmResults<?> results : new ArrayList<>(listenedResults)) results.deliver(changes);
        for (Map.Entry<RealmObject, Watch> entry : new ArrayList<>(watched.entrySet())) {
            if (watched.get(entry.getKey()) == entry.getValue()) entry.getValue().deliver(entry.getKey());
        }
    }

    Watch watch(RealmObject object) {
        return watched.computeIfAbsent(object, o -> new Watch(o));
    }

    Watch watching(RealmObject object) {
        return watched.get(object);
    }

    void unwatch(RealmObject object) {
        watched.remove(object);
    }

    /** The object listeners of one object, and the field values they last saw. */
    static final class Watch {
        final List<RealmObjectChangeListener<RealmModel>> listeners = new ArrayList<>();
        Object[] seen;
        private boolean deletedReported;

        Watch(RealmObject object) {
            seen = Store.values(object);
        }

        /** The first call after load, with no change set. */
        void loaded(RealmObject object) {
            seen = Store.values(object);
            for (RealmObjectChangeListener<RealmModel> listener : new ArrayList<>(listeners)) listener.onChange(object, null);
        }

        void deliver(RealmObject object) {
            if (!object.realmLoaded || deletedReported) return;
            RealmObject row = object.realmHandle ? object.realmTarget : object;
            if (row == null) return;
            ObjectChangeSet changes;
            if (row.realmDeleted) {
                deletedReported = true;
                changes = ChangeSets.object(true, new String[0]);
            } else {
                if (object.realmHandle) Store.copyFields(row, object);
                Object[] now = Store.values(object);
                String[] fields = Store.changedFields(object, seen, now);
                seen = now;
                if (fields.length == 0) return;
                changes = ChangeSets.object(false, fields);
            }
            for (RealmObjectChangeListener<RealmModel> listener : new ArrayList<>(listeners)) listener.onChange(object, changes);
        }
    }
}

/*
 * Stand-in for io.realm.DynamicRealm of Realm Java (io.realm:realm-android-library 10.18.0), part of
 * an in-process Realm stand-in: Realm's storage engine is native and cannot run on this JVM. Only what
 * the app's migration calls is here: it works on the rows the stand-in holds, by class name.
 */
package io.realm;

public class DynamicRealm {
    private final Store store;

    DynamicRealm(Store store) {
        this.store = store;
    }

    public RealmSchema getSchema() {
        return new RealmSchema(store);
    }

    public RealmQuery<DynamicRealmObject> where(String className) {
        Store.Table table = store.table(className, null);
        return new RealmQuery<>(null, null, table, table::rows);
    }

    /**
     * No write transaction is required here, while Realm throws IllegalStateException when objects
     * are created outside one.
     */
    public DynamicRealmObject createObject(String className, Object primaryKeyValue) {
        Store.Table table = store.table(className, null);
        return new DynamicRealmObject(table, table.newRow(primaryKeyValue));
    }
}

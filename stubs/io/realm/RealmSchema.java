/*
 * Stand-in for io.realm.RealmSchema of Realm Java (io.realm:realm-android-library 10.18.0), part of an
 * in-process Realm stand-in: Realm's storage engine is native and cannot run on this JVM. Only what
 * the app's migration calls is here. The stand-in keeps no old schema to compare with: every class
 * name is answered, and a class with no model class holds its rows as field maps.
 */
package io.realm;

public class RealmSchema {
    private final Store store;

    RealmSchema(Store store) {
        this.store = store;
    }

    public RealmObjectSchema get(String className) {
        return new RealmObjectSchema(store.table(className, null));
    }

    public RealmObjectSchema create(String className) {
        // Creating a class that already exists succeeds here, unlike Realm, which throws
        // IllegalArgumentException.
        return new RealmObjectSchema(store.table(className, null));
    }
}

/*
 * Part of the in-process stand-in for Realm Java (io.realm:realm-android-library 10.18.0): Realm's
 * storage engine is native and cannot run on this JVM. Only what the app calls is here.
 */
package io.realm;

public interface OrderedRealmCollectionChangeListener<T> {
    void onChange(T t, OrderedCollectionChangeSet changeSet);
}

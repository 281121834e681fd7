/*
 * Part of the in-process stand-in for Realm Java (io.realm:realm-android-library 10.18.0): Realm's
 * storage engine is native and cannot run on this JVM. Only what the app calls is here.
 */
package io.realm;

/** What changed on one object: the Java names of its changed fields, or that it was deleted. */
public interface ObjectChangeSet {
    boolean isDeleted();

    String[] getChangedFields();

    boolean isFieldChanged(String fieldName);
}

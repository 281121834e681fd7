/*
 * Part of the in-process stand-in for Realm Java (io.realm:realm-android-library 10.18.0): Realm's
 * storage engine is native and cannot run on this JVM. Only what the app calls is here.
 */
package io.realm;

/**
 * Changes of a RealmResults since its listeners were last called: deletions are indices in the old
 * list, insertions and changes indices in the new one (apply deletions from the end first).
 */
public interface OrderedCollectionChangeSet {
    enum State { INITIAL, UPDATE, ERROR }

    State getState();

    int[] getDeletions();

    int[] getInsertions();

    int[] getChanges();

    Range[] getDeletionRanges();

    Range[] getInsertionRanges();

    Range[] getChangeRanges();

    Throwable getError();

    class Range {
        public final int startIndex;
        public final int length;

        public Range(int startIndex, int length) {
            this.startIndex = startIndex;
            this.length = length;
        }

        @Override
        public String toString() {
            return "startIndex: " + startIndex + ", length: " + length;
        }
    }
}

/*
 * Part of the in-process stand-in for Realm Java (io.realm:realm-android-library 10.18.0): Realm's
 * storage engine is native and cannot run on this JVM. Builds the change sets given to listeners.
 */
package io.realm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class ChangeSets {
    private ChangeSets() {
    }

    static ObjectChangeSet object(boolean deleted, String[] fields) {
        return new ObjectChangeSet() {
            public boolean isDeleted() {
                return deleted;
            }

            public String[] getChangedFields() {
                return fields.clone();
            }

            public boolean isFieldChanged(String fieldName) {
                return Arrays.asList(fields).contains(fieldName);
            }
        };
    }

    static Collection initial() {
        return new Collection(OrderedCollectionChangeSet.State.INITIAL, new int[0], new int[0], new int[0]);
    }

    /**
     * Rows are compared by identity. Rows kept in both lists in the same relative order (the
     * longest such run) stay; every other old row is a deletion and every other new row an
     * insertion, so moves show as a deletion plus an insertion. Kept rows in {@code changed} are
     * changes.
     */
    static Collection diff(List<Object> before, List<Object> after, Set<Object> changed) {
        Map<Object, Integer> oldIndex = new IdentityHashMap<>();
        for (int i = 0; i < before.size(); i++) oldIndex.put(before.get(i), i);
        int[] old = new int[after.size()];
        for (int j = 0; j < after.size(); j++) old[j] = oldIndex.getOrDefault(after.get(j), -1);
        boolean[] keptNew = longestIncreasingRun(old);
        boolean[] keptOld = new boolean[before.size()];
        List<Integer> insertions = new ArrayList<>(), changes = new ArrayList<>(), deletions = new ArrayList<>();
        for (int j = 0; j < after.size(); j++) {
            if (!keptNew[j]) insertions.add(j);
            else {
                keptOld[old[j]] = true;
                if (changed.contains(after.get(j))) changes.add(j);
            }
        }
        for (int i = 0; i < before.size(); i++) if (!keptOld[i]) deletions.add(i);
        return new Collection(OrderedCollectionChangeSet.State.UPDATE, ints(deletions), ints(insertions), ints(changes));
    }

    /** Marks the positions of a longest strictly increasing subsequence of the non-negative values. */
    private static boolean[] longestIncreasingRun(int[] values) {
        int n = values.length;
        int[] tails = new int[n], previous = new int[n];
        int length = 0;
        for (int j = 0; j < n; j++) {
            if (values[j] < 0) continue;
            int lo = 0, hi = length;
            while (lo < hi) {
                int mid = (lo + hi) >>> 1;
                if (values[tails[mid]] < values[j]) lo = mid + 1; else hi = mid;
            }
            previous[j] = lo > 0 ? tails[lo - 1] : -1;
            tails[lo] = j;
            if (lo == length) length++;
        }
        boolean[] kept = new boolean[n];
        for (int j = length > 0 ? tails[length - 1] : -1; j >= 0; j = previous[j]) kept[j] = true;
        return kept;
    }

    private static int[] ints(List<Integer> list) {
        return list.stream().mapToInt(Integer::intValue).toArray();
    }

    static final class Collection implements OrderedCollectionChangeSet {
        private final State state;
        private final int[] deletions, insertions, changes;

        Collection(State state, int[] deletions, int[] insertions, int[] changes) {
            this.state = state;
            this.deletions = deletions;
            this.insertions = insertions;
            this.changes = changes;
        }

        boolean isEmpty() {
            return deletions.length == 0 && insertions.length == 0 && changes.length == 0;
        }

        public State getState() {
            return state;
        }

        public int[] getDeletions() {
            return deletions.clone();
        }

        public int[] getInsertions() {
            return insertions.clone();
        }

        public int[] getChanges() {
            return changes.clone();
        }

        public Range[] getDeletionRanges() {
            return ranges(deletions);
        }

        public Range[] getInsertionRanges() {
            return ranges(insertions);
        }

        public Range[] getChangeRanges() {
            return ranges(changes);
        }

        public Throwable getError() {
            return null;
        }

        /** Runs of consecutive indices: {1, 2, 3, 7} gives (1, 3) and (7, 1). */
        private static Range[] ranges(int[] indices) {
            List<Range> ranges = new ArrayList<>();
            for (int i = 0; i < indices.length; ) {
                int start = i;
                while (i + 1 < indices.length && indices[i + 1] == indices[i] + 1) i++;
                ranges.add(new Range(indices[start], ++i - start));
            }
            return ranges.toArray(new Range[0]);
        }
    }
}

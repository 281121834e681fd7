/*
 * Stand-in for io.realm.RealmQuery of Realm Java (io.realm:realm-android-library 10.18.0), part of an
 * in-process Realm stand-in: Realm's storage engine is native and cannot run on this JVM. Only the
 * conditions the app calls are here.
 *
 * Field names are the Java field names of the model classes; a name the class lacks throws
 * IllegalArgumentException, as in Realm. A path through a list field ("events.start_time") holds
 * when ANY object in the list satisfies that one condition. Conditions are joined by AND; or()
 * starts an alternative inside the current group; not() negates the next condition or group.
 */
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.function.Supplier;

public class RealmQuery<E> {
    final Realm realm;                // null for DynamicRealm queries
    final Class<E> type;              // null for DynamicRealm queries: rows come as DynamicRealmObject
    final Store.Table table;
    private final Supplier<List<Object>> source;
    /** Open groups; each is a list of alternatives (or), each a list of conditions (and). */
    private final Deque<List<List<Predicate<Object>>>> groups = new ArrayDeque<>();
    private final Deque<Boolean> groupNegated = new ArrayDeque<>();
    private boolean negateNext;
    private Comparator<Object> order;

    RealmQuery(Realm realm, Class<E> type, Store.Table table, Supplier<List<Object>> source) {
        this.realm = realm;
        this.type = type;
        this.table = table;
        this.source = source;
        groups.push(newGroup());
    }

    private static List<List<Predicate<Object>>> newGroup() {
        List<List<Predicate<Object>>> group = new ArrayList<>();
        group.add(new ArrayList<>());
        return group;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return where(fieldName, v -> Objects.equals(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return where(fieldName, v -> same(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Double value) {
        return where(fieldName, v -> same(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return where(fieldName, v -> Objects.equals(v, value));
    }

    public RealmQuery<E> in(String fieldName, Integer[] values) {
        return where(fieldName, v -> Arrays.stream(values).anyMatch(value -> same(v, value)));
    }

    public RealmQuery<E> in(String fieldName, Boolean[] values) {
        return where(fieldName, v -> Arrays.asList(values).contains(v));
    }

    public RealmQuery<E> contains(String fieldName, String value) {
        return contains(fieldName, value, Case.SENSITIVE);
    }

    public RealmQuery<E> contains(String fieldName, String value, Case casing) {
        if (casing == Case.INSENSITIVE) {
            String lower = value.toLowerCase(Locale.ROOT);
            return where(fieldName, v -> v instanceof String && ((String) v).toLowerCase(Locale.ROOT).contains(lower));
        }
        return where(fieldName, v -> v instanceof String && ((String) v).contains(value));
    }

    public RealmQuery<E> greaterThan(String fieldName, int value) {
        return where(fieldName, v -> v != null && compare(v, value) > 0);
    }

    public RealmQuery<E> greaterThan(String fieldName, Date value) {
        return where(fieldName, v -> v != null && compare(v, value) > 0);
    }

    public RealmQuery<E> greaterThanOrEqualTo(String fieldName, Date value) {
        return where(fieldName, v -> v != null && compare(v, value) >= 0);
    }

    public RealmQuery<E> lessThan(String fieldName, int value) {
        return where(fieldName, v -> v != null && compare(v, value) < 0);
    }

    public RealmQuery<E> lessThan(String fieldName, Date value) {
        return where(fieldName, v -> v != null && compare(v, value) < 0);
    }

    public RealmQuery<E> lessThanOrEqualTo(String fieldName, Date value) {
        return where(fieldName, v -> v != null && compare(v, value) <= 0);
    }

    /** Both ends included. */
    public RealmQuery<E> between(String fieldName, Date from, Date to) {
        return where(fieldName, v -> v != null && compare(v, from) >= 0 && compare(v, to) <= 0);
    }

    public RealmQuery<E> isNotNull(String fieldName) {
        return where(fieldName, Objects::nonNull);
    }

    public RealmQuery<E> beginGroup() {
        groups.push(newGroup());
        groupNegated.push(negateNext);
        negateNext = false;
        return this;
    }

    public RealmQuery<E> endGroup() {
        if (groupNegated.isEmpty()) throw new UnsupportedOperationException("There is no open group to end.");
        Predicate<Object> group = matcher(groups.pop());
        negateNext = groupNegated.pop();
        return add(group);
    }

    public RealmQuery<E> or() {
        groups.peek().add(new ArrayList<>());
        return this;
    }

    public RealmQuery<E> not() {
        negateNext = true;
        return this;
    }

    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        return sort(new String[]{fieldName}, new Sort[]{sortOrder});
    }

    public RealmQuery<E> sort(String fieldName1, Sort sortOrder1, String fieldName2, Sort sortOrder2) {
        return sort(new String[]{fieldName1, fieldName2}, new Sort[]{sortOrder1, sortOrder2});
    }

    /** Nulls sort first in ascending order. */
    public RealmQuery<E> sort(String[] fieldNames, Sort[] sortOrders) {
        if (fieldNames.length != sortOrders.length) throw new IllegalArgumentException("Number of fields and sort orders do not match.");
        Comparator<Object> order = (a, b) -> 0;
        for (int i = 0; i < fieldNames.length; i++) {
            String field = fieldNames[i];
            check(field);
            Comparator<Object> byField = (a, b) -> compare(table.get(a, field), table.get(b, field));
            order = order.thenComparing(sortOrders[i] == Sort.DESCENDING ? byField.reversed() : byField);
        }
        this.order = order;
        return this;
    }

    public long count() {
        return selection().evaluate().size();
    }

    public E findFirst() {
        List<Object> rows = selection().evaluate();
        return rows.isEmpty() ? null : wrap(rows.get(0));
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(this, selection(), false);
    }

    /** Results that load on this thread's Looper; their listeners first get State.INITIAL. */
    public RealmResults<E> findAllAsync() {
        // On a thread whose Realm has no Handler, these results load at once here, unlike Realm,
        // which throws IllegalStateException for an async query on a thread without a Looper.
        return new RealmResults<>(this, selection(), true);
    }

    /**
     * A new object at once, not yet loaded. It loads on this thread's Looper, mirroring the first
     * matching row (isValid() false when none); its listeners are then called with a null change
     * set, and later with the fields changed by each commit.
     */
    @SuppressWarnings("unchecked")
    public E findFirstAsync() {
        Selection selection = selection();
        RealmObject handle = table.newInstance();
        handle.realmTable = table;
        handle.realmHandle = true;
        handle.realmLoaded = false;
        handle.realmOwner = realm;
        Runnable load = () -> {
            if (realm.isClosed()) return;
            List<Object> rows = selection.evaluate();
            handle.realmTarget = rows.isEmpty() ? null : (RealmObject) rows.get(0);
            if (handle.realmTarget != null) Store.copyFields(handle.realmTarget, handle);
            handle.realmLoaded = true;
            Realm.Watch watch = realm.watching(handle);
            if (watch != null) watch.loaded(handle);
        };
        // Without a Handler the load runs at once and the handle comes back already loaded, unlike
        // Realm, which throws IllegalStateException for an async query on a thread without a
        // Looper.
        if (realm.handler != null) realm.handler.post(load);
        else load.run();
        return (E) handle;
    }

    @SuppressWarnings("unchecked")
    E wrap(Object row) {
        return type != null ? (E) row : (E) new DynamicRealmObject(table, row);
    }

    private RealmQuery<E> where(String path, Predicate<Object> test) {
        check(path);
        return add(row -> any(row, path, test));
    }

    private RealmQuery<E> add(Predicate<Object> condition) {
        if (negateNext) condition = condition.negate();
        negateNext = false;
        List<List<Predicate<Object>>> group = groups.peek();
        group.get(group.size() - 1).add(condition);
        return this;
    }

    /** A field's value, or through a list field the values of its objects: does any pass the test? */
    private boolean any(Object row, String path, Predicate<Object> test) {
        int dot = path.indexOf('.');
        Object value = table.get(row, dot < 0 ? path : path.substring(0, dot));
        if (dot < 0) return test.test(value);
        if (value instanceof List) {
            for (Object item : (List<?>) value) if (any(item, path.substring(dot + 1), test)) return true;
            return false;
        }
        return value != null && any(value, path.substring(dot + 1), test);
    }

    /** Model classes only: each name on the path must be a field, and all but the last a link. */
    private void check(String path) {
        // Paths of DynamicRealm queries go unchecked here, unlike Realm, which throws
        // IllegalArgumentException for an unknown field name there too.
        if (type == null) return;
        Class<?> current = type;
        String[] names = path.split("\\.");
        for (int i = 0; i < names.length; i++) {
            Field field = Store.fields(current).get(names[i]);
            if (field == null) {
                throw new IllegalArgumentException("Invalid query: field '" + names[i] + "' not found in class '"
                        + current.getSimpleName() + "'.");
            }
            if (i < names.length - 1) {
                current = Store.linkedType(field);
                if (!RealmObject.class.isAssignableFrom(current)) {
                    throw new IllegalArgumentException("Invalid query: field '" + names[i] + "' in class '"
                            + field.getDeclaringClass().getSimpleName() + "' is not a link.");
                }
            }
        }
    }

    private static Predicate<Object> matcher(List<List<Predicate<Object>>> alternatives) {
        List<List<Predicate<Object>>> copy = new ArrayList<>();
        for (List<Predicate<Object>> conditions : alternatives) copy.add(new ArrayList<>(conditions));
        return row -> copy.stream().anyMatch(conditions -> conditions.stream().allMatch(c -> c.test(row)));
    }

    private static boolean same(Object value, Object expected) {
        if (value instanceof Number && expected instanceof Number) return compare(value, expected) == 0;
        return Objects.equals(value, expected);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static int compare(Object a, Object b) {
        if (a == null || b == null) return a == null ? (b == null ? 0 : -1) : 1;
        if (a instanceof Number && b instanceof Number) {
            if (a instanceof Double || a instanceof Float || b instanceof Double || b instanceof Float) {
                return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
            }
            return Long.compare(((Number) a).longValue(), ((Number) b).longValue());
        }
        return ((Comparable) a).compareTo(b);
    }

    /** The query as it stands now, unaffected by conditions added later. */
    Selection selection() {
        return new Selection(source, matcher(groups.peekLast()), order);
    }

    static final class Selection {
        private final Supplier<List<Object>> source;
        private final Predicate<Object> filter;
        private final Comparator<Object> order;

        Selection(Supplier<List<Object>> source, Predicate<Object> filter, Comparator<Object> order) {
            this.source = source;
            this.filter = filter;
            this.order = order;
        }

        List<Object> evaluate() {
            List<Object> rows = new ArrayList<>();
            for (Object row : source.get()) if (filter.test(row)) rows.add(row);
            if (order != null) rows.sort(order);
            return rows;
        }
    }
}

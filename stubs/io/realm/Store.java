/*
 * Part of the in-process stand-in for Realm Java (io.realm:realm-android-library 10.18.0): Realm's
 * storage engine is native and cannot run on this JVM. This class is the stand-in's own storage: the
 * objects of one configuration name, kept in memory for the life of the process.
 *
 * Each stored row is ONE instance of its model class (a "row object"), shared by every thread; the
 * fields of that instance are the row's values, read and written by reflection. Writes (setters on
 * row objects, copyToRealmOrUpdate, deletes) change the row objects at once, so other threads can
 * read them before commit (the stand-in has no isolation between threads); a cancelled transaction
 * puts back the values it took at begin. Classes the migration creates that have no model class
 * keep their rows as maps, and fields the migration adds that a model class lacks are kept beside
 * the row object ("extras").
 */
package io.realm;

import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

final class Store {
    private static final Map<String, Store> STORES = new HashMap<>();
    private static final Map<Class<?>, Map<String, Field>> FIELDS = new ConcurrentHashMap<>();

    final ReentrantLock writeLock = new ReentrantLock();
    final List<Realm> realms = new CopyOnWriteArrayList<>();
    private final Map<String, Table> tables = new LinkedHashMap<>();
    private volatile long schemaVersion = -1;
    /** Raised by every write, so results know when to evaluate their query again. */
    volatile long version;

    static Store named(String name) {
        synchronized (STORES) {
            return STORES.computeIfAbsent(name, n -> new Store());
        }
    }

    /** The store of a configuration, first migrated when its stored schema version is older. */
    static Store open(RealmConfiguration config) {
        Store store = named(config.name);
        if (store.schemaVersion == config.schemaVersion) return store;
        store.writeLock.lock();
        try {
            long stored = store.schemaVersion;
            if (stored > config.schemaVersion) {
                throw new IllegalArgumentException("Provided schema version " + config.schemaVersion
                        + " is less than last set version " + stored + ".");
            }
            if (stored >= 0 && stored < config.schemaVersion) {
                if (config.deleteRealmIfMigrationNeeded) {
                    store.wipe();
                } else if (config.migration == null) {
                    throw new IllegalStateException("Migration is required: schema version " + stored
                            + " is stored and " + config.schemaVersion + " configured, but no migration is set.");
                } else {
                    config.migration.migrate(new DynamicRealm(store), stored, config.schemaVersion);
                    store.changed(Collections.emptySet());
                }
            }
            store.schemaVersion = config.schemaVersion;
        } finally {
            store.writeLock.unlock();
        }
        return store;
    }

    synchronized Table table(String name, Class<?> type) {
        Table table = tables.get(name);
        if (table == null) tables.put(name, table = new Table(this, name));
        if (table.type == null && type != null) table.setType(type);
        return table;
    }

    Table table(Class<?> type) {
        return table(type.getSimpleName(), type);
    }

    /** The Java fields of a model class (declared up to RealmObject), by name. */
    static Map<String, Field> fields(Class<?> type) {
        return FIELDS.computeIfAbsent(type, t -> {
            Map<String, Field> fields = new LinkedHashMap<>();
            for (Class<?> c = t; c != null && c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if ((f.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) != 0 || f.isSynthetic()) continue;
                    f.setAccessible(true);
                    fields.putIfAbsent(f.getName(), f);
                }
            }
            return fields;
        });
    }

    /** The element class of a RealmList field, or the class of a link field. */
    static Class<?> linkedType(Field field) {
        if (RealmList.class.isAssignableFrom(field.getType())) {
            return (Class<?>) ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
        }
        return field.getType();
    }

    static Object read(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static void write(Field field, Object object, Object value) {
        try {
            field.set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The values of an object's fields, lists as copies of their contents. */
    static Object[] values(Object object) {
        Collection<Field> fields = fields(object.getClass()).values();
        Object[] values = new Object[fields.size()];
        int i = 0;
        for (Field f : fields) {
            Object value = read(f, object);
            values[i++] = value instanceof RealmList ? new ListValue((RealmList<?>) value) : value;
        }
        return values;
    }

    static String[] changedFields(Object object, Object[] before, Object[] after) {
        List<String> changed = new ArrayList<>();
        int i = 0;
        for (String name : fields(object.getClass()).keySet()) {
            if (!java.util.Objects.equals(before[i], after[i])) changed.add(name);
            i++;
        }
        return changed.toArray(new String[0]);
    }

    static void copyFields(Object from, Object to) {
        for (Field f : fields(from.getClass()).values()) write(f, to, read(f, from));
    }

    /** The stored row an object stands for: a handle's row, or the row with an unmanaged object's key. */
    Object rowOf(Object object) {
        if (!(object instanceof RealmObject)) return object;
        RealmObject o = (RealmObject) object;
        if (o.realmHandle) return o.realmTarget;
        if (o.realmTable != null) return o;
        Table table = table(o.getClass());
        Object key = table.key(o);
        Object row = key == null ? null : table.byKey.get(key);
        return row != null ? row : o;
    }

    /** copyToRealmOrUpdate: the row with the object's primary key gets all its values, or is created. */
    RealmObject upsert(RealmObject object) {
        if (object.realmHandle) object = object.realmTarget;
        Table table = table(object.getClass());
        RealmObject row = null;
        if (object.realmTable == table && !object.realmDeleted) row = object;
        Object key = table.key(object);
        if (row == null && key != null) row = (RealmObject) table.byKey.get(key);
        // When the class has no key, so key is null, a fresh row is inserted here. Realm's
        // copyToRealmOrUpdate instead throws IllegalArgumentException for a class without a
        // primary key. Upserting the same keyless unmanaged object twice therefore adds two rows.
        if (row == null) row = (RealmObject) table.insert(table.newInstance(), key);
        for (Field f : table.fields.values()) {
            Object value = read(f, object);
            if (value instanceof RealmList) value = managedList(row, f, (RealmList<?>) value);
            else if (value instanceof RealmObject) value = upsert((RealmObject) value);
            write(f, row, value);
        }
        version++;
        return row;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private RealmList<?> managedList(RealmObject row, Field field, RealmList<?> source) {
        List<Object> items = new ArrayList<>();
        for (Object item : source) items.add(item instanceof RealmObject ? upsert((RealmObject) item) : item);
        RealmList list = (RealmList) read(field, row);
        if (list == null || list.store != this) list = new RealmList(this, linkedType(field), null);
        list.items.clear();
        list.items.addAll(items);
        return list;
    }

    /** Removes a row, and every link to it from the lists of other rows. */
    void delete(Table table, Object row) {
        synchronized (this) {
            removeIdentical(table.rows, row);
            Object key = table.key(row);
            if (key != null && table.byKey.get(key) == row) table.byKey.remove(key);
            table.extras.remove(row);
            // Only RealmList fields are scanned. A single link field that points at the deleted
            // row keeps pointing at it, unlike Realm, which sets such links to null.
            for (Table t : tables.values()) {
                for (Field f : t.fields.values()) {
                    if (!RealmList.class.isAssignableFrom(f.getType())) continue;
                    for (Object r : t.rows) {
                        RealmList<?> list = (RealmList<?>) read(f, r);
                        if (list != null) list.items.removeIf(item -> item == row);
                    }
                }
            }
        }
        if (row instanceof RealmObject) ((RealmObject) row).realmDeleted = true;
        version++;
    }

    synchronized void deleteAll() {
        for (Table table : tables.values()) {
            for (Object row : table.rows) if (row instanceof RealmObject) ((RealmObject) row).realmDeleted = true;
            table.rows.clear();
            table.byKey.clear();
            table.extras.clear();
        }
        version++;
    }

    /** Realm.deleteRealm: no rows, no schema additions and no stored schema version. */
    synchronized void wipe() {
        // No check is made for open Realms of this store. Realm.deleteRealm, unlike this, throws
        // IllegalStateException while an instance of the configuration is open.
        deleteAll();
        for (Table table : tables.values()) {
            table.dynamicFields.clear();
            table.listTargets.clear();
        }
        schemaVersion = -1;
    }

    /** Tells every open Realm of this store that these rows changed (listeners run on their threads). */
    void changed(Set<Object> rows) {
        version++;
        for (Realm realm : realms) realm.changed(rows);
    }

    private static void removeIdentical(List<Object> list, Object item) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i) == item) {
                list.remove(i);
                return;
            }
        }
    }

    /** The rows and values at the start of a transaction, to put back on cancel and to find what changed. */
    static final class Snapshot {
        final Map<Table, List<Object>> rows = new HashMap<>();
        final Map<Object, Object[]> values = new IdentityHashMap<>();
    }

    synchronized Snapshot snapshot() {
        Snapshot snapshot = new Snapshot();
        for (Table table : tables.values()) {
            if (table.type == null) continue;
            snapshot.rows.put(table, new ArrayList<>(table.rows));
            for (Object row : table.rows) snapshot.values.put(row, values(row));
        }
        return snapshot;
    }

    synchronized void restore(Snapshot snapshot) {
        for (Table table : tables.values()) {
            if (table.type == null) continue;
            for (Object row : table.rows) {
                if (!snapshot.values.containsKey(row)) ((RealmObject) row).realmDeleted = true;
            }
            table.rows.clear();
            table.byKey.clear();
            for (Object row : snapshot.rows.getOrDefault(table, Collections.emptyList())) {
                Object[] values = snapshot.values.get(row);
                int i = 0;
                for (Field f : table.fields.values()) {
                    Object value = values[i++];
                    if (value instanceof ListValue) {
                        ListValue list = (ListValue) value;
                        list.list.items.clear();
                        list.list.items.addAll(list.items);
                        value = list.list;
                    }
                    write(f, row, value);
                }
                ((RealmObject) row).realmDeleted = false;
                table.insert(row, table.key(row));
            }
        }
        version++;
    }

    /** Rows inserted, deleted or modified since the snapshot, and rows whose lists hold a modified row. */
    synchronized Set<Object> changesSince(Snapshot snapshot) {
        Set<Object> changed = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Table table : tables.values()) {
            if (table.type == null) continue;
            for (Object row : table.rows) {
                Object[] before = snapshot.values.get(row);
                if (before == null || !Arrays.equals(before, values(row))) changed.add(row);
            }
        }
        for (Object row : snapshot.values.keySet()) if (((RealmObject) row).realmDeleted) changed.add(row);
        Set<Object> linking = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Table table : tables.values()) {
            for (Field f : table.fields.values()) {
                if (!RealmList.class.isAssignableFrom(f.getType())) continue;
                for (Object row : table.rows) {
                    RealmList<?> list = (RealmList<?>) read(f, row);
                    if (list != null && list.items.stream().anyMatch(changed::contains)) linking.add(row);
                }
            }
        }
        changed.addAll(linking);
        return changed;
    }

    /** A list field's value in a snapshot: the list and a copy of its contents (equal by contents). */
    static final class ListValue {
        final RealmList<Object> list;
        final List<Object> items;

        @SuppressWarnings("unchecked")
        ListValue(RealmList<?> list) {
            this.list = (RealmList<Object>) list;
            this.items = new ArrayList<>(list.items);
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof ListValue && items.equals(((ListValue) other).items);
        }

        @Override
        public int hashCode() {
            return items.hashCode();
        }
    }

    /** The rows of one class. */
    static final class Table {
        final Store store;
        final String name;
        Class<?> type;
        Map<String, Field> fields = Collections.emptyMap();
        String primaryKey;
        final List<Object> rows = new ArrayList<>();
        final Map<Object, Object> byKey = new HashMap<>();
        final Map<Object, Map<String, Object>> extras = new IdentityHashMap<>();
        final Map<String, Class<?>> dynamicFields = new HashMap<>();
        final Map<String, String> listTargets = new HashMap<>();

        Table(Store store, String name) {
            this.store = store;
            this.name = name;
        }

        /** The key is the field marked @PrimaryKey, else the field named id. */
        void setType(Class<?> type) {
            this.type = type;
            this.fields = fields(type);
            for (Field f : fields.values()) if (f.isAnnotationPresent(PrimaryKey.class)) primaryKey = f.getName();
            if (primaryKey == null && fields.containsKey("id")) primaryKey = "id";
        }

        List<Object> rows() {
            synchronized (store) {
                return new ArrayList<>(rows);
            }
        }

        Object key(Object row) {
            return primaryKey == null ? null : get(row, primaryKey);
        }

        RealmObject newInstance() {
            try {
                Constructor<?> constructor = type.getDeclaredConstructor();
                constructor.setAccessible(true);
                return (RealmObject) constructor.newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create " + type.getName(), e);
            }
        }

        Object insert(Object row, Object key) {
            synchronized (store) {
                if (row instanceof RealmObject) ((RealmObject) row).realmTable = this;
                rows.add(row);
                if (key != null) byKey.put(key, row);
            }
            store.version++;
            return row;
        }

        /** A new row with this primary key (DynamicRealm.createObject). */
        Object newRow(Object key) {
            Object row = type != null ? newInstance() : new HashMap<String, Object>();
            if (primaryKey == null) primaryKey = "id";
            set(row, primaryKey, key);
            return insert(row, key);
        }

        @SuppressWarnings("unchecked")
        private Map<String, Object> extrasOf(Object row) {
            if (row instanceof Map) return (Map<String, Object>) row;
            synchronized (store) {
                return extras.computeIfAbsent(row, r -> new HashMap<>());
            }
        }

        /** A field's value: the model's Java field, else a field the migration added (default if unset). */
        Object get(Object row, String field) {
            if (row instanceof DynamicRealmObject) row = ((DynamicRealmObject) row).row;
            Field f = row instanceof Map ? null : fields(row.getClass()).get(field);
            if (f != null) return read(f, row);
            Map<String, Object> values = extrasOf(row);
            if (values.containsKey(field)) return values.get(field);
            Class<?> declared = dynamicFields.get(field);
            if (declared == boolean.class) return false;
            if (declared == int.class || declared == long.class) return declared == int.class ? (Object) 0 : (Object) 0L;
            if (declared == double.class) return 0.0;
            return null;
        }

        void set(Object row, String field, Object value) {
            Field f = row instanceof Map ? null : fields(row.getClass()).get(field);
            if (f != null) write(f, row, value);
            else extrasOf(row).put(field, value);
            store.version++;
        }

        /** A list field the migration added, held beside the row. */
        @SuppressWarnings("unchecked")
        RealmList<DynamicRealmObject> dynamicList(Object row, String field) {
            return (RealmList<DynamicRealmObject>) extrasOf(row).computeIfAbsent(field,
                    f -> new RealmList<DynamicRealmObject>(store, null, listTargets.get(f)));
        }
    }
}

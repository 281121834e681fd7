/*
 * Stand-in for io.realm.RealmObjectSchema of Realm Java (io.realm:realm-android-library 10.18.0), part
 * of an in-process Realm stand-in: Realm's storage engine is native and cannot run on this JVM. Only
 * what the app's migration calls is here. Fields it adds are read with their type's default until
 * written; adding a field the model class already has changes nothing.
 */
package io.realm;

public class RealmObjectSchema {
    private final Store.Table table;

    RealmObjectSchema(Store.Table table) {
        this.table = table;
    }

    public RealmObjectSchema addField(String fieldName, Class<?> fieldType) {
        table.dynamicFields.put(fieldName, fieldType);
        return this;
    }

    public RealmObjectSchema addPrimaryKey(String fieldName) {
        table.primaryKey = fieldName;
        return this;
    }

    public RealmObjectSchema setNullable(String fieldName, boolean nullable) {
        // Both arguments are ignored and nothing changes, unlike Realm, which makes the field
        // nullable or required and throws IllegalArgumentException for a field the class lacks.
        return this;
    }

    public RealmObjectSchema addRealmListField(String fieldName, RealmObjectSchema objectSchema) {
        table.dynamicFields.put(fieldName, RealmList.class);
        table.listTargets.put(fieldName, objectSchema.table.name);
        return this;
    }

    /** Drops the values the migration kept for the field (a model class's own field stays). */
    public RealmObjectSchema removeField(String fieldName) {
        table.dynamicFields.remove(fieldName);
        synchronized (table.store) {
            for (java.util.Map<String, Object> values : table.extras.values()) values.remove(fieldName);
        }
        return this;
    }
}

/*
 * Stand-in for io.realm.DynamicRealmObject of Realm Java (io.realm:realm-android-library 10.18.0),
 * part of an in-process Realm stand-in: Realm's storage engine is native and cannot run on this JVM.
 * Only what the app's migration calls is here. It reads and writes a stored row by field name: the
 * model's Java field when the class has one, else a field the migration added (kept beside the row).
 */
package io.realm;

import java.util.Date;

public class DynamicRealmObject extends RealmObject {
    final Store.Table table;
    final Object row;

    DynamicRealmObject(Store.Table table, Object row) {
        this.table = table;
        this.row = row;
    }

    @SuppressWarnings("unchecked")
    public <E> E get(String fieldName) {
        return (E) table.get(row, fieldName);
    }

    public int getInt(String fieldName) {
        return ((Number) table.get(row, fieldName)).intValue();
    }

    public double getDouble(String fieldName) {
        return ((Number) table.get(row, fieldName)).doubleValue();
    }

    public String getString(String fieldName) {
        return (String) table.get(row, fieldName);
    }

    public RealmList<DynamicRealmObject> getList(String fieldName) {
        return table.dynamicList(row, fieldName);
    }

    /**
     * Values are stored here with no check against the field's type, while Realm throws
     * IllegalArgumentException on a mismatch.
     */
    public void set(String fieldName, Object value) {
        table.set(row, fieldName, value);
    }

    public void setBoolean(String fieldName, boolean value) {
        table.set(row, fieldName, value);
    }

    public void setInt(String fieldName, int value) {
        table.set(row, fieldName, value);
    }

    public void setDouble(String fieldName, double value) {
        table.set(row, fieldName, value);
    }

    public void setString(String fieldName, String value) {
        table.set(row, fieldName, value);
    }

    public void setDate(String fieldName, Date value) {
        table.set(row, fieldName, value);
    }
}

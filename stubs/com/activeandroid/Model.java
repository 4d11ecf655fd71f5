package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.annotation.Column;

import java.lang.reflect.Field;

/**
 * Stand-in for ActiveAndroid's Model: a row of its class's table (see ActiveAndroid). save()
 * inserts a new object and updates one that is already stored.
 */
public abstract class Model {

    private Long id;

    public final Long save() {
        String table = ActiveAndroid.tableName(getClass());
        ContentValues values = new ContentValues();
        try {
            for (Field f : ActiveAndroid.columns(getClass())) {
                String column = f.getAnnotation(Column.class).name();
                Object value = f.get(this);
                if (value == null) {
                    values.putNull(column);
                } else if (value instanceof Boolean) {
                    values.put(column, (Boolean) value ? 1 : 0);
                } else if (value instanceof Double || value instanceof Float) {
                    values.put(column, ((Number) value).doubleValue());
                } else if (value instanceof Number) {
                    values.put(column, ((Number) value).longValue());
                } else if (value instanceof byte[]) {
                    values.put(column, (byte[]) value);
                } else {
                    values.put(column, value.toString());
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        SQLiteDatabase db = ActiveAndroid.getDatabase();
        if (id == null) {
            id = db.insert(table, null, values);
        } else {
            db.update(table, values, "Id=?", new String[]{String.valueOf(id)});
        }
        return id;
    }

    /** Fills this object from the current row of a query on its table. */
    public final void loadFromCursor(Cursor cursor) {
        id = cursor.getLong(cursor.getColumnIndex("Id"));
        try {
            for (Field f : ActiveAndroid.columns(getClass())) {
                int index = cursor.getColumnIndex(f.getAnnotation(Column.class).name());
                if (index < 0 || cursor.isNull(index)) {
                    continue;
                }
                Class<?> t = f.getType();
                if (t == String.class) {
                    f.set(this, cursor.getString(index));
                } else if (t == int.class || t == Integer.class) {
                    f.set(this, cursor.getInt(index));
                } else if (t == long.class || t == Long.class) {
                    f.set(this, cursor.getLong(index));
                } else if (t == boolean.class || t == Boolean.class) {
                    f.set(this, cursor.getInt(index) != 0);
                } else if (t == double.class || t == Double.class) {
                    f.set(this, cursor.getDouble(index));
                } else if (t == float.class || t == Float.class) {
                    f.set(this, cursor.getFloat(index));
                } else if (t == byte[].class) {
                    f.set(this, cursor.getBlob(index));
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}

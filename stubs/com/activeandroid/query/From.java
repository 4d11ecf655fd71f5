package com.activeandroid.query;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for ActiveAndroid's From: the table and conditions of a Select or Delete. Conditions
 * take "?" placeholders whose values are passed as arguments, never written into the SQL.
 */
public final class From {

    private final Class<? extends Model> type;
    private final boolean delete;
    private final StringBuilder where = new StringBuilder();
    private final List<Object> args = new ArrayList<Object>();

    From(Class<? extends Model> type, boolean delete) {
        this.type = type;
        this.delete = delete;
    }

    public From where(String clause, Object... args) {
        return and(clause, args);
    }

    public From and(String clause, Object... args) {
        if (where.length() > 0) {
            where.append(" AND ");
        }
        where.append('(').append(clause).append(')');
        for (Object arg : args) {
            this.args.add(arg);
        }
        return this;
    }

    /** Runs the query: a Select returns the matching rows as models, a Delete an empty list. */
    @SuppressWarnings("unchecked")
    public <T extends Model> List<T> execute() {
        String table = ActiveAndroid.tableName(type);
        SQLiteDatabase db = ActiveAndroid.getDatabase();
        String clause = where.length() > 0 ? where.toString() : null;
        String[] values = new String[args.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = String.valueOf(args.get(i));
        }
        List<T> rows = new ArrayList<T>();
        if (delete) {
            db.delete(table, clause, values);
            return rows;
        }
        Cursor cursor = db.query(table, null, clause, values, null, null, "Id");
        try {
            while (cursor.moveToNext()) {
                Model row = type.newInstance();
                row.loadFromCursor(cursor);
                rows.add((T) row);
            }
        } catch (InstantiationException e) {
            throw new IllegalStateException(type + " needs a public no-argument constructor", e);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(type + " needs a public no-argument constructor", e);
        } finally {
            cursor.close();
        }
        return rows;
    }
}

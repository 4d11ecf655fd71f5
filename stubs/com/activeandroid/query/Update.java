package com.activeandroid.query;

import com.activeandroid.Model;

/**
 * Stand-in for ActiveAndroid's Update: starts an UPDATE of a model's table.
 */
public final class Update {

    private final Class<? extends Model> type;

    public Update(Class<? extends Model> table) {
        this.type = table;
    }

    /** The SET part, e.g. "endTime=?,status=?", with its values. */
    public Set set(String set, Object... args) {
        return new Set(type, set, args);
    }
}

// Stand-in for ActiveAndroid (not served here): UPDATE of a model's table.
package com.activeandroid.query;

import com.activeandroid.Cache;
import com.activeandroid.Model;

public final class Update {
    private final Class<? extends Model> type;

    public Update(Class<? extends Model> table) {
        type = table;
    }

    public Set set(String set, Object... args) {
        return new Set(this, set, args);
    }

    Class<? extends Model> getType() {
        return type;
    }

    public String toSql() {
        return "UPDATE " + Cache.getTableName(type);
    }
}

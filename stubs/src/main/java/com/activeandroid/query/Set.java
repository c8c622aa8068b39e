// Stand-in for ActiveAndroid (not served here): the SET and WHERE of an UPDATE; execute notifies the table's URI.
package com.activeandroid.query;

import com.activeandroid.Cache;
import com.activeandroid.Model;
import com.activeandroid.SqlValues;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Set {
    private final Update update;
    private final String set;
    private final List<Object> setArguments;
    private final StringBuilder where = new StringBuilder();
    private final List<Object> whereArguments = new ArrayList<>();

    Set(Update update, String set, Object... args) {
        this.update = update;
        this.set = set;
        setArguments = new ArrayList<>(Arrays.asList(args));
    }

    public Set where(String clause, Object... args) {
        if (where.length() > 0) {
            where.append(" AND ");
        }
        where.append(clause);
        whereArguments.addAll(Arrays.asList(args));
        return this;
    }

    public String toSql() {
        return update.toSql() + " SET " + set + (where.length() > 0 ? " WHERE " + where : "");
    }

    public Object[] getArguments() {
        List<Object> all = new ArrayList<>(setArguments);
        all.addAll(whereArguments);
        Object[] result = new Object[all.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = SqlValues.toSqlValue(all.get(i));
        }
        return result;
    }

    public void execute() {
        Cache.openDatabase().execSQL(toSql(), getArguments());
        Model.notifyChange(update.getType(), null);
    }
}

// Stand-in for ActiveAndroid (not served here): the FROM part of a query and its clauses, run on the app's database.
package com.activeandroid.query;

import android.database.Cursor;

import com.activeandroid.Cache;
import com.activeandroid.Model;
import com.activeandroid.SqlValues;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class From {
    private final Class<? extends Model> type;
    private final String head;
    private final boolean select;
    private final StringBuilder joins = new StringBuilder();
    private final StringBuilder where = new StringBuilder();
    private final List<Object> arguments = new ArrayList<>();
    private String groupBy;
    private String orderBy;
    private String limit;
    private String offset;

    From(Class<? extends Model> type, String head, boolean select) {
        this.type = type;
        this.head = head;
        this.select = select;
    }

    From addJoin(String join) {
        joins.append(' ').append(join);
        return this;
    }

    public Join join(Class<? extends Model> table) {
        return new Join(this, "JOIN " + Cache.getTableName(table));
    }

    public Join innerJoin(Class<? extends Model> table) {
        return new Join(this, "INNER JOIN " + Cache.getTableName(table));
    }

    /**
     * Clauses of repeated calls are joined with AND; the same query is returned.
     */
    public From where(String clause, Object... args) {
        if (where.length() > 0) {
            where.append(" AND ");
        }
        where.append(clause);
        arguments.addAll(Arrays.asList(args));
        return this;
    }

    public From and(String clause, Object... args) {
        return where(clause, args);
    }

    public From groupBy(String group) {
        groupBy = group;
        return this;
    }

    public From orderBy(String order) {
        orderBy = order;
        return this;
    }

    public From limit(int limit) {
        this.limit = String.valueOf(limit);
        return this;
    }

    public From offset(int offset) {
        this.offset = String.valueOf(offset);
        return this;
    }

    public String toSql() {
        StringBuilder sql = new StringBuilder(head).append(" FROM ").append(Cache.getTableName(type)).append(joins);
        if (where.length() > 0) {
            sql.append(" WHERE ").append(where);
        }
        if (groupBy != null) {
            sql.append(" GROUP BY ").append(groupBy);
        }
        if (orderBy != null) {
            sql.append(" ORDER BY ").append(orderBy);
        }
        if (limit != null || offset != null) {
            sql.append(" LIMIT ").append(limit != null ? limit : "-1");
        }
        if (offset != null) {
            sql.append(" OFFSET ").append(offset);
        }
        return sql.toString();
    }

    public String[] getArguments() {
        String[] result = new String[arguments.size()];
        for (int i = 0; i < result.length; i++) {
            Object value = SqlValues.toSqlValue(arguments.get(i));
            result[i] = value == null ? null : value.toString();
        }
        return result;
    }

    /**
     * Runs a SELECT and returns its models, or runs a DELETE, notifies the table's URI and
     * returns null.
     */
    @SuppressWarnings("unchecked")
    public <T extends Model> List<T> execute() {
        if (!select) {
            Cache.openDatabase().execSQL(toSql(), getArguments());
            Model.notifyChange(type, null);
            return null;
        }
        List<T> result = new ArrayList<>();
        try (Cursor cursor = Cache.openDatabase().rawQuery(toSql(), getArguments())) {
            while (cursor.moveToNext()) {
                // Each row gives a new instance in this stub, where ActiveAndroid reuses the model
                // its entity cache holds for that row's id.
                T model = (T) type.getDeclaredConstructor().newInstance();
                model.loadFromCursor(cursor);
                result.add(model);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return result;
    }

    public <T extends Model> T executeSingle() {
        if (select) {
            limit(1);
        }
        List<T> result = execute();
        return result == null || result.isEmpty() ? null : result.get(0);
    }

    /**
     * The number of rows the query gives (of groups, where it groups).
     */
    public int count() {
        try (Cursor cursor = Cache.openDatabase().rawQuery("SELECT COUNT(*) FROM (" + toSql() + ")", getArguments())) {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }

    public boolean exists() {
        try (Cursor cursor = Cache.openDatabase().rawQuery("SELECT EXISTS(" + toSql() + ")", getArguments())) {
            return cursor.moveToFirst() && cursor.getInt(0) != 0;
        }
    }
}

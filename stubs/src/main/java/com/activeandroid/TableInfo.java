// Stand-in for ActiveAndroid (not served here): table name, id column and column fields of a model.
package com.activeandroid;

import android.text.TextUtils;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class TableInfo {
    private final String tableName;
    private final String idName;
    private final Map<Field, String> columns = new LinkedHashMap<>();

    TableInfo(Class<? extends Model> type) {
        Table table = type.getAnnotation(Table.class);
        tableName = table != null ? table.name() : type.getSimpleName();
        idName = table != null ? table.id() : "Id";
        try {
            columns.put(Model.class.getDeclaredField("mId"), idName);
        } catch (NoSuchFieldException e) {
            throw new IllegalStateException(e);
        }
        // Superclass columns first, so a table holds the columns of all its parents.
        List<Class<?>> hierarchy = new ArrayList<>();
        for (Class<?> c = type; c != null && c != Model.class; c = c.getSuperclass()) {
            hierarchy.add(0, c);
        }
        for (Class<?> c : hierarchy) {
            for (Field field : c.getDeclaredFields()) {
                Column column = field.getAnnotation(Column.class);
                if (column != null) {
                    field.setAccessible(true);
                    columns.put(field, TextUtils.isEmpty(column.name()) ? field.getName() : column.name());
                }
            }
        }
    }

    public String getTableName() {
        return tableName;
    }

    public String getIdName() {
        return idName;
    }

    public Collection<Field> getFields() {
        return columns.keySet();
    }

    public String getColumnName(Field field) {
        return columns.get(field);
    }

    String createTableSql() {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(tableName).append(" (")
                .append(idName).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Map.Entry<Field, String> entry : columns.entrySet()) {
            Column column = entry.getKey().getAnnotation(Column.class);
            if (column == null) {
                continue;
            }
            // Model-typed fields get a plain INTEGER column here with no REFERENCES clause, so
            // onUpdate and onDelete have no effect, and NOT NULL carries no ON CONFLICT action,
            // unlike ActiveAndroid's column definitions.
            sql.append(", ").append(entry.getValue()).append(' ').append(sqlType(entry.getKey().getType()));
            if (column.notNull()) {
                sql.append(" NOT NULL");
            }
            if (column.unique()) {
                sql.append(" UNIQUE ON CONFLICT ").append(column.onUniqueConflict().name());
            }
        }
        return sql.append(')').toString();
    }

    java.util.List<String> createIndexSql() {
        java.util.List<String> result = new ArrayList<>();
        for (Map.Entry<Field, String> entry : columns.entrySet()) {
            Column column = entry.getKey().getAnnotation(Column.class);
            if (column != null && column.index()) {
                result.add("CREATE INDEX IF NOT EXISTS index_" + tableName + "_" + entry.getValue()
                        + " ON " + tableName + " (" + entry.getValue() + ")");
            }
        }
        return result;
    }

    private static String sqlType(Class<?> type) {
        if (type == String.class || type.isEnum()) {
            return "TEXT";
        }
        if (type == Float.class || type == float.class || type == Double.class || type == double.class) {
            return "REAL";
        }
        if (type == byte[].class) {
            return "BLOB";
        }
        return "INTEGER";
    }
}

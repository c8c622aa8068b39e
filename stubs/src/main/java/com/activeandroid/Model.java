// Stand-in for ActiveAndroid (not served here): a row of a model's table; save and delete notify the table's content URI.
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;

import com.activeandroid.content.ContentProvider;
import com.activeandroid.query.Select;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

public abstract class Model {
    private Long mId = null;

    public Model() {
    }

    public final Long getId() {
        return mId;
    }

    /**
     * Inserts the row when it has no id yet, otherwise updates it.
     */
    public Long save() {
        TableInfo info = Cache.getTableInfo(getClass());
        ContentValues values = new ContentValues();
        try {
            for (Field field : info.getFields()) {
                String column = info.getColumnName(field);
                if (column.equals(info.getIdName())) {
                    continue;
                }
                putValue(values, column, SqlValues.toSqlValue(field.get(this)));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        if (mId == null) {
            mId = Cache.openDatabase().insert(info.getTableName(), null, values);
        } else {
            Cache.openDatabase().update(info.getTableName(), values, info.getIdName() + "=?",
                    new String[]{mId.toString()});
        }
        notifyChange(getClass(), mId);
        return mId;
    }

    public void delete() {
        TableInfo info = Cache.getTableInfo(getClass());
        Cache.openDatabase().delete(info.getTableName(), info.getIdName() + "=?", new String[]{String.valueOf(mId)});
        notifyChange(getClass(), mId);
    }

    /**
     * Fills the fields from the current row; a column name that appears twice (a join) is read
     * from its first appearance.
     */
    @SuppressWarnings("unchecked")
    public void loadFromCursor(Cursor cursor) {
        TableInfo info = Cache.getTableInfo(getClass());
        List<String> columns = Arrays.asList(cursor.getColumnNames());
        try {
            for (Field field : info.getFields()) {
                int index = columns.indexOf(info.getColumnName(field));
                if (index < 0) {
                    continue;
                }
                Class<?> type = field.getType();
                // Short, byte and char fields match no branch below and keep their value in this
                // stub, unlike ActiveAndroid, which has branches for them; a Model field is always
                // fetched by a new query here, where ActiveAndroid first looks in its entity
                // cache.
                if (cursor.isNull(index)) {
                    if (!type.isPrimitive()) {
                        field.set(this, null);
                    }
                } else if (type == String.class) {
                    field.set(this, cursor.getString(index));
                } else if (type == Long.class || type == long.class) {
                    field.set(this, cursor.getLong(index));
                } else if (type == Integer.class || type == int.class) {
                    field.set(this, cursor.getInt(index));
                } else if (type == Boolean.class || type == boolean.class) {
                    field.set(this, cursor.getInt(index) != 0);
                } else if (type == Float.class || type == float.class) {
                    field.set(this, cursor.getFloat(index));
                } else if (type == Double.class || type == double.class) {
                    field.set(this, cursor.getDouble(index));
                } else if (type == byte[].class) {
                    field.set(this, cursor.getBlob(index));
                } else if (type.isEnum()) {
                    field.set(this, Enum.valueOf((Class<Enum>) type, cursor.getString(index)));
                } else if (Model.class.isAssignableFrom(type)) {
                    Class<? extends Model> modelType = (Class<? extends Model>) type;
                    field.set(this, new Select().from(modelType)
                            .where(Cache.getTableInfo(modelType).getIdName() + "=?", cursor.getLong(index))
                            .executeSingle());
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    protected <T extends Model> List<T> getMany(Class<T> type, String foreignKey) {
        return new Select().from(type)
                .where(Cache.getTableName(type) + "." + foreignKey + "=?", getId())
                .execute();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Model) || obj.getClass() != getClass()) {
            return false;
        }
        Model other = (Model) obj;
        return mId != null && mId.equals(other.mId);
    }

    @Override
    public int hashCode() {
        return mId == null ? System.identityHashCode(this) : mId.hashCode();
    }

    public static void notifyChange(Class<? extends Model> type, Long id) {
        Cache.getContext().getContentResolver().notifyChange(ContentProvider.createUri(type, id), null);
    }

    private static void putValue(ContentValues values, String column, Object value) {
        if (value == null) {
            values.putNull(column);
        } else if (value instanceof Long) {
            values.put(column, (Long) value);
        } else if (value instanceof Integer) {
            values.put(column, (Integer) value);
        } else if (value instanceof Float) {
            values.put(column, (Float) value);
        } else if (value instanceof Double) {
            values.put(column, (Double) value);
        } else if (value instanceof byte[]) {
            values.put(column, (byte[]) value);
        } else {
            values.put(column, value.toString());
        }
    }
}

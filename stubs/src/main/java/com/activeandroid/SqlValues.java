// Stand-in for ActiveAndroid (not served here): how a field value is stored and bound in SQLite.
package com.activeandroid;

public final class SqlValues {
    private SqlValues() {
    }

    /**
     * Booleans become 1 or 0, enums their name, models their row id, shorts and bytes integers.
     */
    public static Object toSqlValue(Object value) {
        if (value instanceof Boolean) {
            return ((Boolean) value) ? 1L : 0L;
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        if (value instanceof Model) {
            return ((Model) value).getId();
        }
        if (value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        return value;
    }
}

// Stand-in for ActiveAndroid (not served here): a JOIN of a query, completed by its ON clause.
package com.activeandroid.query;

public final class Join {
    private final From from;
    private final String sql;

    Join(From from, String sql) {
        this.from = from;
        this.sql = sql;
    }

    public From on(String on) {
        return from.addJoin(sql + " ON " + on);
    }
}

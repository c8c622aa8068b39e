// Stand-in for ActiveAndroid (not served here): SELECT, all columns or the given ones.
package com.activeandroid.query;

import android.text.TextUtils;

import com.activeandroid.Model;

public final class Select {
    private final String[] columns;

    public Select() {
        columns = null;
    }

    public Select(String... columns) {
        this.columns = columns;
    }

    public From from(Class<? extends Model> table) {
        return new From(table, "SELECT " + (columns == null || columns.length == 0 ? "*" : TextUtils.join(", ", columns)), true);
    }
}

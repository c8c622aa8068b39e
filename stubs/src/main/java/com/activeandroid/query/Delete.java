// Stand-in for ActiveAndroid (not served here): DELETE.
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Delete {
    public From from(Class<? extends Model> table) {
        return new From(table, "DELETE", false);
    }
}

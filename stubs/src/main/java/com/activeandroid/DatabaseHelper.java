// Stand-in for ActiveAndroid (not served here): opens the application's database; tables are made per model by Cache.
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Unlike ActiveAndroid's, this creates no tables and runs no migrations.
 */
final class DatabaseHelper extends SQLiteOpenHelper {
    DatabaseHelper(Context context, String name, int version) {
        super(context, name, null, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}

// Stand-in for ActiveAndroid (not served here): set-up, tear-down and transactions of the app's SQLite database.
package com.activeandroid;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public final class ActiveAndroid {
    private static final String DEFAULT_DB_NAME = "Application.db";

    private ActiveAndroid() {
    }

    /**
     * The database name and version come from the manifest's meta-data AA_DB_NAME and AA_DB_VERSION.
     */
    public static void initialize(Context context) {
        String name = DEFAULT_DB_NAME;
        int version = 1;
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            if (metaData != null) {
                name = metaData.getString("AA_DB_NAME", name);
                version = metaData.getInt("AA_DB_VERSION", version);
            }
        } catch (PackageManager.NameNotFoundException ignored) {
            // the defaults serve
        }
        // Unlike the library, which finds the app's Model classes and creates their tables when
        // the database is first made, this creates no table here.
        Cache.initialize(context, name, version);
    }

    public static void dispose() {
        Cache.dispose();
    }

    public static void beginTransaction() {
        Cache.openDatabase().beginTransaction();
    }

    public static void setTransactionSuccessful() {
        Cache.openDatabase().setTransactionSuccessful();
    }

    public static void endTransaction() {
        Cache.openDatabase().endTransaction();
    }

    public static boolean inTransaction() {
        return Cache.isInitialized() && Cache.openDatabase().inTransaction();
    }
}

// Stand-in for ActiveAndroid (not served here): the application context, the open database and the table infos.
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.Map;

public final class Cache {
    private static Context context;
    private static DatabaseHelper helper;
    private static final Map<Class<? extends Model>, TableInfo> tableInfos = new HashMap<>();

    private Cache() {
    }

    static synchronized void initialize(Context appContext, String databaseName, int version) {
        if (helper != null) {
            return;
        }
        context = appContext.getApplicationContext() != null ? appContext.getApplicationContext() : appContext;
        helper = new DatabaseHelper(context, databaseName, version);
    }

    static synchronized void dispose() {
        if (helper != null) {
            helper.close();
        }
        helper = null;
        tableInfos.clear();
        context = null;
    }

    static synchronized boolean isInitialized() {
        return helper != null;
    }

    public static Context getContext() {
        return context;
    }

    public static synchronized SQLiteDatabase openDatabase() {
        return helper.getWritableDatabase();
    }

    public static String getTableName(Class<? extends Model> type) {
        return getTableInfo(type).getTableName();
    }

    /**
     * Tables are created the first time a model class is used.
     */
    public static synchronized TableInfo getTableInfo(Class<? extends Model> type) {
        TableInfo info = tableInfos.get(type);
        if (info == null) {
            // Any model class gets its info here on demand, unlike the library, whose lookup only
            // knows the models gathered at initialization.
            info = new TableInfo(type);
            SQLiteDatabase db = openDatabase();
            db.execSQL(info.createTableSql());
            for (String index : info.createIndexSql()) {
                db.execSQL(index);
            }
            tableInfos.put(type, info);
        }
        return info;
    }
}

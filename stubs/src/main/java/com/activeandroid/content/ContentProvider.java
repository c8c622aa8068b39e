// Stand-in for ActiveAndroid (not served here): the provider whose URIs name model tables and rows, for change notifications.
package com.activeandroid.content;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.activeandroid.Cache;
import com.activeandroid.Model;

public class ContentProvider extends android.content.ContentProvider {

    /**
     * content://&lt;package&gt;/&lt;table&gt;[/&lt;id&gt;]; the table's URI is the ancestor of its rows'.
     */
    public static Uri createUri(Class<? extends Model> type, Long id) {
        Uri.Builder builder = new Uri.Builder().scheme("content")
                .authority(Cache.getContext().getPackageName())
                .appendPath(Cache.getTableName(type).toLowerCase());
        if (id != null) {
            builder.appendPath(id.toString());
        }
        return builder.build();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * In this stub queries give null and inserts, updates and deletes change nothing, unlike
     * ActiveAndroid's provider, which runs them on model tables.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}

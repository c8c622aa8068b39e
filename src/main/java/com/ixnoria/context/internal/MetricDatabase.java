/*
 * Stores batches of events as encrypted SQLite rows, each with a "count" column and a "data" blob
 * holding one JSON array of events. Writers either insert a new row or decrypt the newest row,
 * append events and rewrite it whole. Readers take the oldest rows in ascending "_id" order and
 * merge their arrays into one flat array; deleteFirstRows later removes rows in that same order.
 * Any exception from encryption or decryption becomes null, which callers turn into -1 or an empty
 * array. All methods share the database handle, tableName and encryptor.
 */
package com.ixnoria.context.internal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Maintain the SQLite metric DB, designed to be used by {@link com.ixnoria.context.internal.EventManager}
 */
final class MetricDatabase extends SQLiteOpenHelper {

    static final String TAG = MetricDatabase.class.getSimpleName();


    /**
     * Snapshot of one table row as read by getLastRow and getFirstRows; metricCount is the stored
     * "count" column, not a count taken from the decrypted data.
     */
    static final class Row {
        public final int id;
        public final int metricCount;
        public final byte[] data;

        /**
         * Returned by getLastRow when the query finds no row, so callers check isEmpty instead of
         * null.
         */
        public static final Row EMPTY = new Row(0, 0, null);

        public Row(final int id, final int metricCount, final byte[] data) {
            this.id = id;
            this.metricCount = metricCount;
            this.data = data;
        }

        /**
         * All three fields must match the sentinel; a real row with null data but a nonzero id is
         * not empty.
         */
        public boolean isEmpty() {
            return id == 0 && metricCount == 0 && data == null;
        }
    }

    //-------------------------------------------------------------------------//
    
    
    private Context context;
    
    /**
     * Names the table used by every query, update, delete and drop in this class.
     */
    private String tableName;
    /**
     * Writes and deletes go through this handle, while the queries open their own through
     * getReadableDatabase().
     */
    private SQLiteDatabase database;
    private PassphraseCipher encryptor;


    @Override
    public void onCreate(SQLiteDatabase db) {
        // The open helper calls this when the database file is first created; here it only logs.
        AcxLog.logWithThread(TAG, String.format("[metric,db] onCreate()."));
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change, up or down, drops the table and with it every stored event before
        // calling onCreate.
        AcxLog.logWithThread(TAG,
                String.format("[metric,db] onUpdate from %d to %d (all data destroyed).", oldVersion, newVersion));

        // delete everything
        db.execSQL("DROP TABLE IF EXISTS " + tableName);
        onCreate(db);

    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        AcxLog.logWithThread(TAG,
                String.format("[metric,db] onDowngrade from %d to %d (all data destroyed).", oldVersion, newVersion));

        // delete everything
        db.execSQL("DROP TABLE IF EXISTS " + tableName);
        onCreate(db);
    }


    protected MetricDatabase() {
        super((Context) null, (String) null, 0, (SQLiteDatabase.OpenParams) null);
    }

    /**
     * Called from EventBuffer.clear after deleteAllRows; the SQLException from the drop is
     * swallowed so that close and the file delete still run.
     */
    public void deleteDatabase() {
        AcxLog.logWithThread(TAG, String.format("[metric,db] delete database."));

        // delete the table first, then drop the database
        try {
            database.execSQL("DROP TABLE IF EXISTS " + tableName);
        } catch (SQLException e) {
            // suppress the drop table exception and continue
            AcxLog.logWithThread(TAG, "drop failed.");
        }
        database.close();
        // The delete result is only logged and never reported to the caller.
        if (context.deleteDatabase("Ixnoria.db")) {
            AcxLog.logWithThread(TAG, "[metric,db] delete database -> successful.");
        } else {
            AcxLog.logWithThread(TAG, "[metric,db] delete database -> failed.");
        }
    }

    /**
     * Returns -1 for an empty list or failed encryption, otherwise the insert's row id, which
     * SQLite also sets to -1 on failure; EventBuffer.flushToDatabase treats any negative value as
     * failure and keeps its events in memory.
     */
    public long insertMetrics(final List<JsonSerializable> metricList) {
        Preconditions.checkNotNull(metricList, "metricList");

        final long rowId;

        if (metricList.isEmpty()) {
            AcxLog.logWithThread(TAG, "[metric,db] WARNING, requested to insert 0 rows, abort.");
            rowId = -1;
        } else {

            // toJsonArray throws when any event fails to serialize, so this count always equals
            // the length of the stored array.
            int metricCount = metricList.size();
            final JSONArray jArr = toJsonArray(metricList);

            // The whole batch becomes one encrypted blob, so three events give one row with count
            // 3.
            final byte[] encryptedData = encrypt(jArr.toString());

            if (encryptedData == null) {
                AcxLog.logInfo(TAG, "[metric,db] WARNING, encrypting the row failed, abort.");
                rowId = -1;
            } else {
                ContentValues values = new ContentValues();
                values.put("count", metricCount);
                values.put("data",	encryptedData);

                // Row ID of the newly inserted row, or -1 if an error occurred
                AcxLog.logWithThread(TAG,
                        String.format("[metric,db] inserting %d rows.", metricList.size()));
                rowId = database.insert(tableName, null, values);
            }
        }
        return rowId;
    }

    /**
     * appendMetricsJson skips events whose toJson throws, so a length mismatch means something was
     * dropped; throwing IllegalStateException here keeps a row's count from disagreeing with its
     * data.
     */
    private JSONArray toJsonArray(final List<JsonSerializable> metricList) {
        Preconditions.assertNotNull(metricList, "metricList");

        final JSONArray jArr = buildJsonArray(metricList);

        if (jArr.length() != metricList.size()) {
            throw new IllegalStateException("input metricList size and output jArr length must match.");
        }
        return jArr;
    }

    private static JSONArray buildJsonArray(final List<JsonSerializable> metricList) {
        Preconditions.assertNotNull(metricList, "metricList");

        final JSONArray jArr = new JSONArray();
        appendMetricsJson(jArr, metricList);
        return jArr;
    }

    /**
     * Appends in list order to the given array and returns that same array; failing items are
     * logged and skipped.
     */
    private static JSONArray appendMetricsJson(JSONArray jArr, List<JsonSerializable> metricList) {
        Preconditions.assertNotNull(jArr, "jArr");
        Preconditions.assertNotNull(metricList, "metricList");

        for (JsonSerializable metric : metricList) {
            try {
                jArr.put(metric.toJson());
            } catch (JSONException e) {
                AcxLog.logError(TAG, "[metric,db] WARNING, error while parsing JSON item: " + metric.toString());
            }
        }

        return jArr;
    }


    /**
     * @param metricList list of metrics to be appended to the last row.
     * @return the number of rows affected or -1 if encryption failed
     */
    public int appendToLastRow(final List<JsonSerializable> metricList) {
        // Rewrites the newest row with old plus new events, and the stored count becomes the new
        // array length: a row holding 4 events plus 3 new ones is saved with count 7. Returns the
        // update count, which is 0 when no row matched, or -1 when encryption failed.
        Preconditions.checkNotNull(metricList, "metricList");

        // STEP 1. load
        final Row row = getLastRow();

        // STEP 2. decrypt & append
        final JSONArray jArr = decryptRows(row.isEmpty() ? null : row.data);
        // The stored count and the decrypted length differ when decryption fell back to an empty
        // array, which makes the log useful for spotting corrupt rows.
        AcxLog.logWithThread(TAG,
                String.format("[metric,db] appendToLastRow(): #newEvents=%d, lastRow:(id=%d metricCount=%d actualCount=%d)",
                        metricList.size(), row.id, row.metricCount, jArr.length()
                ));

        // STEP 3. append more events
        appendMetricsJson(jArr, metricList);

        // STEP 4. update the whole row. on failure, means persistence failure.
        final int rows = updateRow(row.id, jArr);

        return rows;
    }

    /**
     * @return last row in this table, identified by autoincrement column "_id"
     */
    private Row getLastRow() {
        final Row result;

        final String table = tableName;
        final String[] columns = { "_id", "count", "data" };
        final String selection = null;
        final String[] selectionArgs = null;
        final String groupBy = null;
        final String having = null;
        // Descending "_id" with limit 1 selects the most recently inserted row.
        final String orderBy = "_id DESC";
        final String limit = "1";

        Cursor c = this.getReadableDatabase()
                .query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);

        // A null or empty cursor gives Row.EMPTY, and the cursor is closed on both paths.
        if (c != null && c.getCount() > 0) {
            if (c.getCount() > 1) {
                AcxLog.logWithThread(TAG,
                        String.format("[metric,db] getLastRow() WARNING, returned more than 1 row. #row=%d", c.getCount()));

            }

            c.moveToFirst();

            // getColumnIndexOrThrow throws IllegalArgumentException if the table lacks the column.
            final int id = c.getInt(c.getColumnIndexOrThrow("_id"));
            final int metricCount = c.getInt(c.getColumnIndexOrThrow("count"));
            final byte[] data = c.getBlob(c.getColumnIndexOrThrow("data"));
            result = new Row(id, metricCount, data);
            c.close();
        } else {
            AcxLog.logWithThread(TAG, "[metric,db] getLastRow() WARNING, last row is empty.");
            if (c != null) {
                c.close();
            }
            result = Row.EMPTY;
        }

        return result;
    }

    /**
     * Each failure path (empty blob, failed decryption, unparsable JSON) returns an empty array
     * instead of throwing, so a corrupt row reads as zero events.
     */
    private JSONArray decryptRows(byte[] encryptedData) {
        Preconditions.assertNotNull(encryptedData, "encryptedData");

        final JSONArray jArr;
        if (encryptedData.length == 0) {
            // no data
            AcxLog.logInfo(TAG, "[metric,db] WARNING, decrypting an empty, return empty.");
            jArr = new JSONArray();
        } else {
            // decrypt
            final String rawData = decrypt(encryptedData);
            if (rawData == null) {
                AcxLog.logInfo(TAG, "[metric,db] WARNING, decryption failed, assuming empty.");
                jArr = new JSONArray();
            } else {

                try {
                    jArr = new JSONArray(rawData);
                } catch (JSONException ex) {
                    AcxLog.logInfo(TAG, "[metric,db] WARNING, creating a JSON array failed, return empty.");
                    return new JSONArray();
                }
            }
        }
        return jArr;
    }

    /**
     * Encrypts the full array again and sets count to its length; returns -1 if encryption fails,
     * otherwise the number of rows updated.
     */
    private int updateRow(final int rowId, final JSONArray jArr) {
        Preconditions.assertNotNull(jArr, "jArr");

        // wrap the JSON array in
        final byte[] data = encrypt(jArr.toString());
        if (data == null) {
            return -1;
        } else {

            final String tableName = this.tableName;

            final ContentValues contentValues = new ContentValues();
            contentValues.put("count",	jArr.length());
            contentValues.put("data", 	data);

            final String whereClause = "_id=?";
            // The id is bound as a string argument rather than joined into the clause.
            final String[] whereArgs = { String.valueOf(rowId) };

            AcxLog.logWithThread(TAG, String.format("[metric,db] updateRow(): rowId=%d metricCount=%d",
                    rowId, jArr.length()));

            // The number of rows affected
            final int updateCount = database.update(tableName, contentValues, whereClause, whereArgs);
            return updateCount;
        }
    }

    /**
     * Returns the count column of the newest row, or 0 for an empty table;
     * EventBuffer.computeLastRowCount uses it, and a result of 0 makes flushToDatabase insert a
     * new row instead of appending.
     */
    public int getLastRowEventCount() {
        final String table = tableName;
        final String[] columns = { "_id", "count" };
        final String selection = null;
        final String[] selectionArgs = null;
        final String groupBy = null;
        final String having = null;
        final String orderBy = "_id DESC";
        final String limit = "1";

        int eventCount = 0;
        Cursor c = this.getReadableDatabase()
                .query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);

        if (c != null && c.getCount() > 0) {
            if (c.getCount() > 1) {
                AcxLog.logWithThread(TAG, "[metric,db] getEventCountOfLastRow(): WARNING, returned more than 1 row. #row=" + c.getCount());
            }

            c.moveToFirst();
            eventCount = c.getInt(c.getColumnIndexOrThrow("count"));
            c.close();
        } else {
            if (c != null) {
                c.close();
            }
        }

        return eventCount;
    }


    /**
     * peek from database JSON rows of metric data.
     */
    public JSONArray getFirstRowsJson(final int limit) {
        // checkPositive rejects a limit of zero or less. The oldest rows are decrypted and
        // flattened in order: with limit 2 and rows holding 3 and 2 events, the result has 5
        // entries. EventBuffer.peek compares that length with maxEventsPerRow * peekLimit to
        // decide whether to add events from memory.
        Preconditions.checkPositive(limit, "limit");

        JSONArray jArr = new JSONArray();
        final List<Row> rows = getFirstRows(limit);
        for (Row row: rows) {
            final JSONArray rowJArr = decryptRows(row.data);
            for (int i=0; i<rowJArr.length(); i++) {
                try {
                    jArr.put( rowJArr.get(i) );
                } catch (JSONException ex) {
                    AcxLog.logWithThread(TAG, "[metric,db] WARNING, getFirstRowsJsonArray(): json error, skip.");
                }
            }
        }

        return jArr;
    }

    /**
     * ordered by insertion time.
     */
    private List<Row> getFirstRows(final int limit) {
        final String table = tableName;
        final String[] columns = { "_id", "count", "data" };
        final String selection = null;
        final String[] selectionArgs = null;
        final String groupBy = null;
        final String having = null;
        // Oldest first, the same order deleteFirstRows uses, so a delete with the same limit
        // removes the rows that were read.
        final String orderBy = "_id ASC";
        final String sqlLimit = String.valueOf(limit);

        Cursor c = this.getReadableDatabase()
                .query(table, columns, selection, selectionArgs, groupBy, having, orderBy, sqlLimit);

        List<Row> rows = new ArrayList<Row>();
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();

            // The do-while is entered only after getCount() > 0 and moveToFirst, so the first row
            // is always read.
            do {
                final int id = c.getInt(c.getColumnIndexOrThrow("_id"));
                final int metricCount = c.getInt(c.getColumnIndexOrThrow("count"));
                final byte[] data = c.getBlob(c.getColumnIndexOrThrow("data"));
                final Row row = new Row(id, metricCount, data);

                rows.add(row);
            } while (c.moveToNext());
            c.close();
        } else {
            if (c != null) {
                c.close();
            }
        }

        return rows;
    }

    public int deleteFirstRows(final int limit) {

        final String tableName = this.tableName;
        // The subquery picks up to limit of the oldest "_id" values, and the limit is formatted
        // straight into the SQL.
        final String whereClause = String.format(Locale.US, "%s IN (SELECT + %s from %s ORDER BY %s ASC LIMIT %s)",
                "_id", "_id", tableName, "_id", String.valueOf(limit));
        final String[] whereArgs = null;

        // The count can be below limit when fewer rows exist; EventBuffer.deletePeekRows only logs
        // it.
        int deleteCount = database.delete(tableName, whereClause, whereArgs);
        return deleteCount;
    }

    public int deleteAllRows() {

        final String tableName = this.tableName;
        // A where clause of "1" matches every row, and delete then returns how many were removed.
        final String whereClause = "1";
        final String[] whereArgs = null;

        int deleteCount = database.delete(tableName, whereClause, whereArgs);
        return deleteCount;
    }


    private byte[] encrypt(final String data) {
        byte[] result;
        try {
            // Any exception becomes null, which insertMetrics and updateRow report as -1.
            result = encryptor.encrypt(data);
        } catch (Exception ex) {
            AcxLog.logWithThread(TAG, "[metric,db] WARNING, encryption failed.");
            result = null;
        }
        return result;
    }

    private String decrypt(final byte[] data) {
        String result;
        try {
            // A null result here makes decryptRows return an empty array for that row.
            result = encryptor.decrypt(data);
        } catch (Exception ex) {
            AcxLog.logWithThread(TAG, "[metric,db] WARNING, decryption failed.");
            result = null;
        }
        return result;
    }


}

package com.ixnoria.context.internal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * RawDataBackupDb builds the raw data db. 
 */
final class RawDataBackupDb extends SQLiteOpenHelper {
	/**
	 * Tag passed to every AcxLog call from this class.
	 */
	static final String TAG = RawDataBackupDb.class.getSimpleName();
	private final Context context;
	private final SQLiteDatabase database;
	private int jsonErrorCount = 0;

	public RawDataBackupDb(Context context) {
		// Schema version 1; changing the version in either direction runs onUpgrade, which drops
		// all stored data.
		super(context, "RawDataBackup.db", null, 1);
		Preconditions.checkNotNull(context, "context");
		this.context = context;		
		// Opens the writable database eagerly, so construction can fail on disk or I/O errors and
		// runs onCreate the first time.
		database = getWritableDatabase();
        AcxLog.logWithThread(TAG, String.format("[rawdata,db] construct."));
	}


	@Override
	public void onCreate(final SQLiteDatabase sqliteDb) {
	    AcxLog.logWithThread(TAG, String.format("[rawdata,db] onCreate()."));
		createTable(sqliteDb);
	}

	private void createTable(final SQLiteDatabase sqliteDb) {
		// Each table row holds a whole batch of records as one encrypted JSON array; row_count
		// caches the array length so counts can be read without decrypting.
		final String sql = String.format("CREATE TABLE IF NOT EXISTS %s (%s INTEGER PRIMARY KEY, %s INTEGER NOT NULL, %s TEXT NOT NULL);",	
	    	"raw_data_backup",
			"_id",
			"row_count",
			"data"
		);

		try {
			sqliteDb.execSQL(sql);
		} catch (SQLException e) {
	        AcxLog.logError(TAG, "[rawdata,db] creating table failed: " + e.getMessage());
		}
	}

	@Override
	public void onUpgrade(final SQLiteDatabase sqliteDb, final int oldVersion, final int newVersion) {
	    AcxLog.logWithThread(TAG, String.format("[rawdata,db] onUpdate from %d to %d (all data destroyed).", oldVersion, newVersion));
		// destroy old data
		sqliteDb.execSQL("DROP TABLE IF EXISTS raw_data_backup");
		onCreate(sqliteDb);
	}


	@Override
	public void onDowngrade(final SQLiteDatabase sqliteDb, final int oldVersion, final int newVersion) {
	    AcxLog.logWithThread(TAG, String.format("[rawdata,db] onDowngrade from %d to %d (all data destroyed).", oldVersion, newVersion));
		// A downgrade handles data the same way as an upgrade: the table is dropped and created
		// again.
		onUpgrade(sqliteDb, oldVersion, newVersion);
	}

	/**
	 * Delete all rows in db.
	 */
	public void deleteAllRows() {
	    AcxLog.logWithThread(TAG, String.format("[rawdata,db] delete all rows."));
		database.delete("raw_data_backup", null, null);
	}

	/**
	 * Inserts all rawdata rows into the database as a single encrypted db row. 
	 * @return the row id of the inserted db row, or -1 on failure. 
	 */
    public long insertRows(final List<LocationRecord> rawDataRowList) {
        Preconditions.checkNotNull(rawDataRowList, "rawDataRowList");
        
        final SQLiteDatabase db = database;
        final long insertCount;
        if (rawDataRowList.isEmpty()) {
            AcxLog.logWithThread(TAG, "[rawdata,db] WARNING, requested to insert 0 rows, abort.");
            insertCount = -1L;
        } else {
            // The count is taken before JSON conversion, so records skipped in fillJsonArray would
            // make row_count differ from the array; toJsonArray throws in that case.
            final int rowCount = rawDataRowList.size();
            final JSONArray jArr = toJsonArray (rawDataRowList);
            final String encryptedData= encryptData(jArr.toString());
            if (encryptedData == null) {
                AcxLog.logInfo(TAG, "[rawdata,db] encrypting the row failed, abort.");
                insertCount = -1L;
            } else {
                // Create a new map of values, where column names are the keys
                final ContentValues values = new ContentValues();
                values.put("row_count", rowCount);
                values.put("data", encryptedData);
    
                // Insert the new row, returning the primary key value of the new row
                AcxLog.logWithThread(TAG, String.format("[rawdata,db] inserting %d rows.", rawDataRowList.size()));
                insertCount = db.insert("raw_data_backup", null, values);
            }
        }
        return insertCount;
    }
    
    private JSONArray toJsonArray(List<LocationRecord> rawDataRowList) {
        Preconditions.assertNotNull(rawDataRowList, "rawDataRowList");

        final JSONArray jArr = buildJsonArray(rawDataRowList);

        // Any record that failed JSON conversion makes the batch fail as a whole, rather than
        // storing a count that does not match its data.
        if (jArr.length() != rawDataRowList.size()) {
            throw new IllegalStateException("input rawDataRowList size and output jArr length must match.");
        }
        
        return jArr;
    }

    // Converts all the rows into a JSONArray, ready for encryption.
    private static JSONArray buildJsonArray(final List<LocationRecord> rawDataRowList) {
        Preconditions.assertNotNull(rawDataRowList, "rawDataRowList");

        final JSONArray jArr = new JSONArray(); 

        fillJsonArray(jArr, rawDataRowList);
        
        return jArr;
    }

    /**
     * Appends to the given array and returns that same array; rows whose toJson throws are logged
     * and skipped.
     */
    private static JSONArray fillJsonArray(JSONArray jArr, List<LocationRecord> rawDataRowList) {
        Preconditions.assertNotNull(jArr, "jArr");
        Preconditions.assertNotNull(rawDataRowList, "rawDataRowList");
        
        for (final LocationRecord rawDataRow : rawDataRowList) {
            try {
                final JSONObject jObj = rawDataRow.toJson();
                jArr.put(jObj);
            } catch (JSONException e) {
                // skip this row, but keep processing other rows. 
                AcxLog.logError(TAG, "[rawdata,db] WARNING, error while parsing JSON item: " + rawDataRow.toString());
            }
        }
        return jArr;
    }

    /**
     * Find total row count of all db rows.
     */
    public int getTotalRowCount() {
        int rowCount = 0;
        final Cursor cursor;
        
        // Define a projection that specifies which columns from the database
        // you will actually use after this query.
        final String[] projection = {
            "_id"
        };
        
        // Query the table, with no selection and no grouping    
        final String selection = null;
        final String[] selectionArgs = null;
        final String groupBy = null;
        final String having = null;
        final String sortOrder = null;
        
        try {
            SQLiteDatabase db = getReadableDatabase();
            cursor = db.query(
                    "raw_data_backup",      // The table to query
                    projection,             // The columns to return
                    selection,              // The columns for the WHERE clause
                    selectionArgs,          // The values for the WHERE clause
                    groupBy,                // don't group the rows
                    having,                 // don't filter by row groups
                    sortOrder               // The sort order
                    );
            
            if ((cursor == null) || (cursor.getCount() <= 0)) {
                if (cursor != null) {
                    cursor.close();
                }
            } else {
                rowCount = cursor.getCount();
                cursor.close();       
            }
        } catch (SQLiteException e) {
            AcxLog.logInfo(TAG, "[rawdata,db] getTotalRowCount: " + e.getMessage());
            rowCount = 0;
        } 
        
        return rowCount;
    }


    /**
     * Returns the size of the database file in bytes.
     */
    public long getDatabaseSize() {
        File f = context.getDatabasePath("RawDataBackup.db");
        return f.length();
    }
    
    
    /**
     * returns the rawdata row count of first N db rows;
     */
    public int getRawDataRowCountOfFirstRows(int nDbRow) {
        final String sortOrder = "_id ASC";        
        return countRawDataRows(nDbRow, sortOrder);
    }

    /**
     * Same as above, over the last nDbRow batches.
     */
    public int getRawDataRowCountOfLastRows(int nDbRow) {
        final String sortOrder = "_id DESC";        
        return countRawDataRows(nDbRow, sortOrder);
    }
    
    private int countRawDataRows(int nDbRow, String sortOrder) {      
        int rawDataRowCount = 0;
        int dbRowCount = 0;
        
        final Cursor cursor;

        // Define a projection that specifies which columns from the database
        // you will actually use after this query.
        final String[] projection = {
            "_id", 
            "row_count" 
        };

        // Query the table, with no selection and no grouping    
        final String selection = null;
        final String[] selectionArgs = null;
        final String groupBy = null;
        final String having = null;
        final String limit = String.valueOf(nDbRow);
        
        try {
            SQLiteDatabase db = getReadableDatabase();
            cursor = db.query(
                    "raw_data_backup",      // The table to query
                    projection,             // The columns to return
                    selection,              // The columns for the WHERE clause
                    selectionArgs,          // The values for the WHERE clause
                    groupBy,                // don't group the rows
                    having,                 // don't filter by row groups
                    sortOrder,              // The sort order
                    limit                   // at most nDbRow rows
                    );

            // count the number of rows. 
            dbRowCount = cursor.getCount();
            if ((cursor == null) || (dbRowCount <= 0)) {
                if (cursor != null) {
                    cursor.close();
                }
            } else {
                // safety net below
                if (dbRowCount > nDbRow) {
                    AcxLog.logWithThread(TAG, "[rawdata,db] getRawDataRowCountOfLastNDbRows: WARNING, #rows>"+nDbRow+", #row="+dbRowCount);
                }
                
                if (cursor.moveToFirst()) {
                    do {
                        int rawDataRowCountPerDbRow  = cursor.getInt(cursor.getColumnIndexOrThrow("row_count")); 
                        rawDataRowCount += rawDataRowCountPerDbRow;     
                    } while (cursor.moveToNext());
                }
                
                AcxLog.logWithThread(TAG, "[rawdata,db] getRawDataRowCountOfLastNDbRows: #rows="+dbRowCount+", #rawdata="+rawDataRowCount);
                cursor.close();       
            }
        } catch (SQLiteException e) {
            AcxLog.logInfo(TAG, "[rawdata,db] getRawDataRowCountOfLastNDbRows: " + e.getMessage());
            rawDataRowCount = 0;
        } 
        
        return rawDataRowCount;
    }

    /**
     * Decrypts the last row from db and appends [rawDataRowList] to it. Then updates the last row 
     * in db with the encrypted result.
     * @return the number of db rows updated, or -1 if encryption failed. 
     */
    public int appendToLastRow(List<LocationRecord> rawDataRowList) {
        Preconditions.checkNotNull(rawDataRowList, "rawDataRowList");

        final DbRow row = getLastRow();
        // Data that cannot be decrypted or parsed becomes an empty array, and the appended batch
        // then replaces the old contents.
        final String encryptedRowData = row.isEmpty() ? null : row.encryptedData;
        final JSONArray jArr = decryptToJsonArray(encryptedRowData);
        
        AcxLog.logWithThread(TAG, String.format("[rawdata,db] appendToLastRow(): #newRows=%d, lastRow:(id=%d rowCount=%d actualCount=%d)", 
            rawDataRowList.size(), 
            row.rowId,
            row.rowCount,
            jArr.length()
        ));
        final JSONArray updatedJArr = fillJsonArray(jArr, rawDataRowList);
        final int updateCount = updateRow(row.rowId, updatedJArr);

        return updateCount;
    }    

    private JSONArray decryptToJsonArray(String encryptedData) {
        // Callers pass null for an empty last row; the null and empty branch below maps that case
        // to an empty array.
        Preconditions.assertNotNull(encryptedData, "encryptedData");

        final String decryptedData;
        JSONArray jArr; 

        if (encryptedData == null || encryptedData.isEmpty()) {
            jArr = new JSONArray();
        } else {
            decryptedData = decryptData(encryptedData);
            if (decryptedData == null) {
                AcxLog.logInfo(TAG, "[rawdata,db] WARNING, decryption failed, assuming empty.");
                jArr = new JSONArray();
            } else {
                try {
                    jArr = new JSONArray(decryptedData);
                } catch (JSONException e) {
                    jArr = new JSONArray();
                }
            }
        }

        return jArr;
    }

    /**
     * Returns the row with the highest id, or DbRow.EMPTY when the table is empty or the query
     * fails.
     */
    private DbRow getLastRow() {
        DbRow lastDbRow;        
        final Cursor cursor;
    
        // Define a projection that specifies which columns from the database
        // you will actually use after this query.
        final String[] projection = {
            "_id", 
            "row_count", 
            "data"
        };
    
        // Query the table, with no selection and no grouping    
        final String selection = null;
        final String[] selectionArgs = null;
        final String groupBy = null;
        final String having = null;
        final String sortOrder = "_id DESC";
        final String limit = "1";
        
        try {
            SQLiteDatabase db = getReadableDatabase();
            cursor = db.query(
                    "raw_data_backup",      // The table to query
                    projection,             // The columns to return
                    selection,              // The columns for the WHERE clause
                    selectionArgs,          // The values for the WHERE clause
                    groupBy,                // don't group the rows
                    having,                 // don't filter by row groups
                    sortOrder,              // The sort order
                    limit                   // only one row
                    );
            
            if ((cursor == null) || (cursor.getCount() <= 0)) {
                if (cursor != null) {
                    cursor.close();
                }
                lastDbRow = DbRow.EMPTY;
            } else {
                // LIMIT 1 should make this unreachable; it is only a log line.
                if (cursor.getCount() > 1) {
                    AcxLog.logWithThread(TAG, "[rawdata,db] getLastRow() WARNING, #rows>1, #row="+cursor.getCount());
                }   
                
                cursor.moveToFirst();
                final int rowId = cursor.getInt(cursor.getColumnIndexOrThrow("_id")); 
                final int rowCount = cursor.getInt(cursor.getColumnIndexOrThrow("row_count"));
                final String encryptedData = cursor.getString(cursor.getColumnIndexOrThrow("data"));
                lastDbRow = new DbRow(rowId, rowCount, encryptedData);
                cursor.close();       
            }
        } catch (SQLiteException e) {
            AcxLog.logInfo(TAG, "[rawdata,db] getLastRow: " + e.getMessage());
            lastDbRow = DbRow.EMPTY;
        } 
        
        return lastDbRow;
    }


    /**
     * Updates a row in db having this ({@code rowId},...) and changes its rowCount 
     * to the number of rows in [jArr] and changes its encryptedData to encrypt([jArr]).
     * @param rowId the ID of the row to be updated. 
     * @param jArr the new json array object of rows that will replace this db row.
     * @return the number of rows modified, or -1 if encryption failed. 
     */
    private int updateRow(int rowId, JSONArray jArr) {
        Preconditions.assertNotNull(jArr, "jArr");
        final String encryptedRowData = encryptData(jArr.toString());
        final int updatedCount;
        
        if (encryptedRowData == null) {
            updatedCount = -1;
        } else {
            ContentValues values = new ContentValues();
            // row_count is reset to the actual array length, which fixes any stale count.
            values.put("row_count", jArr.length());
            values.put("data", encryptedRowData);
            final String selection = "_id=?";
            final String[] selectionArgs = new String[] { String.valueOf(rowId) };
            
            AcxLog.logWithThread(TAG, String.format("[rawdata,db] updateRow(): rowId=%d rowCount=%d", rowId, jArr.length()));
    
            updatedCount = database.update("raw_data_backup", values, selection, selectionArgs);
        }
                
        return updatedCount;
    }
    
    /**
     * returns the rawdata rows of the first N db rows in JSONArray. 
     * @param limit number of db rows to read, starting from the first row. 
     */
    public JSONArray getFirstRowsJsonArray(int limit) {
        Preconditions.checkPositive(limit, "limit");
        final JSONArray jArr = new JSONArray();
        // Reset per call so the count describes this read only.
        jsonErrorCount = 0;
        
        final List<DbRow> rows = getFirstRowDataBackupRows(limit);
        for (DbRow row : rows) {
            JSONArray rowJArr = decryptToJsonArray(row.encryptedData);        
            for (int i = 0; i < rowJArr.length(); i++) {
                try {
                    jArr.put(rowJArr.get(i));
                } catch (JSONException e) {
                    AcxLog.logWithThread(TAG, "[rawdata,db] getFirstRowsJsonArray(): json error, countJsonError="+jsonErrorCount);
                    jsonErrorCount++;
                }
            }
        }
        
        return jArr;
    }

    /** 
     * returns a list of first N db rows. 
     */
    private List<DbRow> getFirstRowDataBackupRows(int limit) {
        final Cursor cursor;

        // Define a projection that specifies which columns from the database
        // you will actually use after this query.
        final String[] projection = {
            "_id", 
            "row_count", 
            "data"
        };

        // Query the table, with no selection and no grouping    
        final String selection = null;
        final String[] selectionArgs = null;
        final String groupBy = null;
        final String having = null;
        final String sortOrder = "_id ASC"; // ascending order
        final String limitInString = String.valueOf(limit);

        final List<DbRow> rows = new ArrayList<DbRow>();
        
        try {
            SQLiteDatabase db = getReadableDatabase();
            cursor = db.query(
                    "raw_data_backup",      // The table to query
                    projection,             // The columns to return
                    selection,              // The columns for the WHERE clause
                    selectionArgs,          // The values for the WHERE clause
                    groupBy,                // don't group the rows
                    having,                 // don't filter by row groups
                    sortOrder,              // The sort order
                    limitInString           // at most limit rows
                    );
            
            if ((cursor == null) || (cursor.getCount() <= 0)) {
                if (cursor != null) {
                    cursor.close();
                }
            } else {               
                cursor.moveToFirst();
                do {
                    int rowId = cursor.getInt(cursor.getColumnIndexOrThrow("_id")); 
                    int rowCount = cursor.getInt(cursor.getColumnIndexOrThrow("row_count"));
                    String encryptedData = cursor.getString(cursor.getColumnIndexOrThrow("data"));                    
                    final DbRow row = new DbRow(rowId, rowCount, encryptedData);
                    rows.add(row);
                } while (cursor.moveToNext());
                cursor.close();       
            }
        } catch (SQLiteException e) {
            AcxLog.logInfo(TAG, "[rawdata,db] getFirstRowDataBackupRowList: " + e.getMessage());
        } 

        return rows;
    }

    public int getJsonErrorCount() {
        return this.jsonErrorCount;
    }
    
    /** 
     * Deletes the first N rows in db. 
     */
    public int deleteFirstRows(int limit) {
        // The "+" before the column is a unary plus on the value and does not change which ids are
        // selected.
        final String whereClause = String.format(Locale.US, "%s IN (SELECT + %s from %s ORDER BY %s ASC LIMIT %s)",        
                "_id",        
                "_id",
                "raw_data_backup",
                "_id",
                String.valueOf(limit) // number of rows to delete starting from the first row.
                );
        final String[] whereArgs = null;
        final int deletedRowCount = database.delete("raw_data_backup", whereClause, whereArgs);
        
        return deletedRowCount;
    }
    
    /**
     * Returns the rawdata row count of the first rows from db.  
     * @param limit number of rows to be counted starting from the first row from db. 
     * @return the rawdata row count of the first rows from db.
     */
    public int getRawDataRowCountOfFirstNRows(int limit) {
        final Cursor cursor;

        // Define a projection that specifies which columns from the database
        // you will actually use after this query.
        final String[] projection = {
            "_id", 
            "row_count" 
        };

        // Query the table, with no selection and no grouping    
        final String selection = String.format(Locale.US, "%s IN (SELECT + %s from %s ORDER BY %s ASC LIMIT %s)",        
            "_id",        
            "_id",
            "raw_data_backup",
            "_id",
            String.valueOf(limit) // number of rows to count starting from the first row.
        );        
        final String[] selectionArgs = null;
        final String groupBy = null;
        final String having = null;
        final String sortOrder = "_id DESC";

        int rawDataRowCount = 0;
        
        try {
            SQLiteDatabase db = getReadableDatabase();
            cursor = db.query(
                    "raw_data_backup",      // The table to query
                    projection,             // The columns to return
                    selection,              // The columns for the WHERE clause
                    selectionArgs,          // The values for the WHERE clause
                    groupBy,                // don't group the rows
                    having,                 // don't filter by row groups
                    sortOrder               // The sort order
                    );
            
            if ((cursor != null) && (cursor.moveToFirst())) {
                do {
                    final int rawDataRowCountPerDbRow  = cursor.getInt(cursor.getColumnIndexOrThrow("row_count")); 
                    rawDataRowCount += rawDataRowCountPerDbRow;     
                } while (cursor.moveToNext());
            }
            
            // Throws if the cursor is null, because the close is outside the null check.
            cursor.close();       
        } catch (SQLiteException e) {
            AcxLog.logInfo(TAG, "[rawdata,db] getRawDataRowCountOfFirstRows: " + e.getMessage());
        } 
        
        return rawDataRowCount;
    }

    /**
     * Deletes all rows. 
     * @return the number of rows deleted. 
     */
    public int deleteEveryRow() {
        // Passing "1" instead of null makes delete return the number of rows removed, not 0.
        final String whereClause = "1"; // "where 1" means every row will be deleted.
        final String[] whereArgs = null; 
        int deletedCount = database.delete("raw_data_backup", whereClause, whereArgs);        
        return deletedCount;
    }

    /**
     * Encrypts the data String. It uses {@link PrefKeyEncrypter}. 
     * @return the encrypted String, or null on failure. 
     */
    private String encryptData(String data) {
        Preconditions.assertNotNull(data, "data");
        final String encryptedData;
        if (data.isEmpty()) {
            AcxLog.logWithThread(TAG, "[rawdata,db] encryptData(): warning, encrypting empty string.");
        }
        try {
            encryptedData = PrefKeyEncrypter.encrypt(context, data);
            if  ( null == encryptedData){
                AcxLog.logWithThread(TAG, String.format("[rawdata,db] encryptData(): original=%d bytes, failed.", 
                    data.getBytes().length));
            } else {
                AcxLog.logWithThread(TAG, String.format("[rawdata,db] encryptData(): original=%d bytes, encrypted=%d bytes", 
                    data.getBytes().length, 
                    encryptedData.getBytes().length));
            }
        } catch (Exception e) {
            AcxLog.logWithThread(TAG, String.format("[rawdata,db] encryptData(): failed=%s", e.getMessage()));
            return null;
        }

        return encryptedData;
    }

    /**
     * Decrypts the encryptedData String. It uses {@link PrefKeyEncrypter}. 
     * @return the decrypted String, or null on failure. 
     */
    private String decryptData(String encryptedData) {
        Preconditions.assertNotNull(encryptedData, "encryptedData");
        final String decryptedData;
        if (encryptedData.isEmpty()) {
            AcxLog.logWithThread(TAG, "[rawdata,db] decryptData(): WARNING, decrypting empty string.");
        }
        try {
            decryptedData = PrefKeyEncrypter.decrypt(context, encryptedData);
            if (null == decryptedData) {
                AcxLog.logWithThread(TAG, String.format("[rawdata,db] decryptData(): original=%d bytes, failed.", 
                    encryptedData.getBytes().length));                
            } else {
                AcxLog.logWithThread(TAG, String.format("[rawdata,db] decryptData(): encrypted=%d bytes, decrypted=%d bytes",
                    encryptedData.getBytes().length,
                    decryptedData.getBytes().length));       
            }
        } catch (Exception e) {
            AcxLog.logWithThread(TAG, String.format("[rawdata,db] decryptData(): failed=%s", e.getMessage()));
            return null;
        }

        return decryptedData;
    }

    // DbRow captures a single raw data db row. 
    // Database row schema: _id INTEGER PRIMARY KEY, 
    //                      row_count INTEGER NOT NULL, 
    //                      data TEXT NOT NULL
    static final class DbRow {
        public static final DbRow EMPTY = new DbRow(0, 0, "");

        public final int rowId;
        public final int rowCount;
        public final String encryptedData;
        
        public DbRow(int rowId, int rowCount, String encryptedData) {
            this.rowId = rowId;
            this.rowCount = rowCount;
            this.encryptedData = encryptedData;
        }

        public boolean isEmpty() {
            return rowId == 0 && rowCount == 0 && encryptedData.isEmpty();
        }
    }
}

/*
 * Stores SDK log rows in one SQLite table and hands them out in batches for upload.
 * initializeDbHelper creates a single process-wide instance, and getInstance returns it.
 * fetchSavedLogs joins the matching rows into one string, records their ids and closes a gate so
 * no second batch goes out. deleteSucceededLogs then removes those ids and reopens the gate, while
 * resetLogPublishSwitch reopens it and keeps the rows. The gate and the id list are shared state,
 * guarded by the instance monitor.
 */
package com.ralvevan.beaconplusbasesdk.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.ralvevan.beaconplusbasesdk.logging.Log;
import com.ralvevan.beaconplusbasesdk.logging.LogMetaData;

import java.util.ArrayList;
import java.util.List;

public class DBHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "bp_base_sdk.db";
    private static final int DATABASE_VERSION = 1;

    /**
     * Double-checked singleton, volatile so a thread that sees it non-null also sees a fully built
     * helper; getInstance returns null until initializeDbHelper has run.
     */
    private static volatile DBHelper mInstance;

    /**
     * Gate for the fetch and delete cycle: false while a fetched batch waits for
     * deleteSucceededLogs or resetLogPublishSwitch.
     */
    private boolean canSendLogs = true;
    /**
     * Ids of the rows returned by the last fetch, in LogId order.
     */
    private final List<Long> mSucceededLogs = new ArrayList<>();

    private DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(Log.TableSchema.getCreateTableQuery());
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

    }

    public static void initializeDbHelper(Context context) {
        if (mInstance == null) {
            synchronized (DBHelper.class) {
                if (mInstance == null) {
                    mInstance = new DBHelper(context);
                }
            }
        }
    }

    public static DBHelper getInstance() {
        return mInstance;
    }

    private SQLiteDatabase initWritableDatabase() {
        SQLiteDatabase db;
        try {
            db = getWritableDatabase();
        } catch (SQLiteException sqLiteException) {
            Logger.printStackTrace(sqLiteException);
            db = null;
        }

        return db;
    }

    private SQLiteDatabase initReadableDatabase() {
        SQLiteDatabase db;
        try {
            db = getReadableDatabase();
        } catch (SQLiteException sqLiteException) {
            Logger.printStackTrace(sqLiteException);
            db = null;
        }

        return db;
    }

    /**
     * Returns null when the database cannot be opened or the query throws; the caller owns a
     * non-null cursor and must close it.
     */
    private Cursor rawQuery(String query, String[] args) {
        Cursor c = null;

        SQLiteDatabase db = initReadableDatabase();
        if (db != null) {
            try {
                c = db.rawQuery(query, args);
                Logger.i("DBHelper:rawQuery()", query);
            } catch (Exception e) {
                Logger.printStackTrace(e);
            }
        }
        return c;
    }

    /**
     * With the gate open, returns the matching messages, each preceded by a newline, prefixed by
     * device metadata for type 0; with the gate closed or no matching rows, returns an empty
     * string.
     */
    public String fetchSavedLogs(long deploymentId, int logType) {

        synchronized (this) {
            if (canSendLogs) {
                canSendLogs = false;

                StringBuilder msg = new StringBuilder();
                // Rows of the given deployment and rows stored with deployment 0 both match:
                // deploymentId 7 and logType 0 select type-0 rows of deployment 7 or 0, lowest
                // LogId first.
                String query = "SELECT *  FROM " + Log.TableSchema.getTableName() +
                        " WHERE (" + Log.TableSchema.DeploymentId.getColumnName() + " = ? OR " + Log.TableSchema.DeploymentId.getColumnName() + " = 0) " +
                        "AND " + Log.TableSchema.LogType.getColumnName() + " = ?" +
                        " ORDER BY " + Log.TableSchema.LogId.getColumnName();
                Cursor c = rawQuery(query, new String[]{String.valueOf(deploymentId), String.valueOf(logType)});
                if (c != null && c.moveToFirst()) {
                    // Logs of type 0 are prefixed with the device metadata
                    if (logType == 0) {
                        msg.append(new LogMetaData().getLogMessage());
                    }
                    do {
                        msg.append("\n").append(c.getString(Log.TableSchema.LogMessage.getColumnIndex()));
                        // Recording the ids lets deleteSucceededLogs remove exactly the rows just
                        // returned, even if new rows arrive meanwhile.
                        mSucceededLogs.add(c.getLong(Log.TableSchema.LogId.getColumnIndex()));
                    } while (c.moveToNext());

                    c.close();
                    String finalMsg = msg.toString();

                    Logger.i("fetchSavedLogs(" + deploymentId + ")", "Log : " + finalMsg);

                    return finalMsg;

                } else {
                    // Nothing was returned, so the gate reopens here; otherwise later fetches
                    // would return empty until a delete or reset.
                    canSendLogs = true;
                    if (c != null) {
                        c.close();
                    }
                }
            }
            return "";
        }
    }

    /**
     * Deletes each recorded id inside one transaction, then reopens the gate and forgets the ids;
     * with no recorded ids it only reopens the gate.
     */
    public void deleteSucceededLogs() {
        synchronized (this) {
            int rowsAffected = 0;

            getWritableDatabase().beginTransaction();
            for (long id : mSucceededLogs) {
                rowsAffected += getWritableDatabase().delete(Log.TableSchema.getTableName(),
                        Log.TableSchema.LogId.getColumnName() + " = ?", new String[]{String.valueOf(id)});
            }
            Logger.i("deleteSucceededLogs()", "Rows affected : " + rowsAffected);
            getWritableDatabase().setTransactionSuccessful();
            getWritableDatabase().endTransaction();

            canSendLogs = true;
            mSucceededLogs.clear();
        }
    }

    /**
     * Reopens the gate without deleting, so the next fetch returns the same rows again.
     */
    public void resetLogPublishSwitch() {
        synchronized (this) {
            canSendLogs = true;
            mSucceededLogs.clear();
        }
    }

    /**
     * Empties each listed table (only the log table) in one transaction and does nothing if the
     * database cannot be opened; the gate and id list stay as they are.
     */
    public void cleanUp() {
        ArrayList<String> tables = new ArrayList<>();
        tables.add(Log.TableSchema.getTableName());

        SQLiteDatabase db = initWritableDatabase();
        if (db == null) {
            return;
        }
        db.beginTransaction();

        for (String table : tables) {
            int deleteRows = db.delete(table, null, null);
            Logger.i("DBHelper:cleanUp()", "Deleted #" + deleteRows + " from " + table);
        }

        db.setTransactionSuccessful();
        db.endTransaction();
    }
}

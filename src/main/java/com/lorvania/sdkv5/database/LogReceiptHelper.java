/*
 * An SQLiteOpenHelper over one table. onCreate builds it, createLogReceipt inserts a LogReceipt's
 * five fields as a new row, and getLogReceipt looks a row up by signature. The database file opens
 * lazily on the first read or write.
 */
package com.lorvania.sdkv5.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The SQLite log of receipts kept for a later confirmation, one row a receipt.
 */
public class LogReceiptHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "lorvania_receipts.db";
    /**
     * Raising this number makes onUpgrade drop and recreate the table, losing every receipt kept
     * in it.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_LOG_RECEIPT = "log_receipt";

    public LogReceiptHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The id autoincrements and signature carries no unique constraint, so logging the same
        // receipt twice stores two rows.
        db.execSQL("CREATE TABLE " + TABLE_LOG_RECEIPT + " (id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "response_data TEXT, state TEXT, target TEXT, signature TEXT, time_stamp TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_LOG_RECEIPT);
        onCreate(db);
    }

    public long createLogReceipt(LogReceipt logReceipt) {
        ContentValues values = new ContentValues();
        values.put("response_data", logReceipt.getResponseData());
        values.put("state", logReceipt.getState());
        values.put("target", logReceipt.getTarget());
        values.put("signature", logReceipt.getSignature());
        values.put("time_stamp", logReceipt.getTimeStamp());
        // insert returns the new row id, or -1 when the row could not be written.
        return getWritableDatabase().insert(TABLE_LOG_RECEIPT, null, values);
    }

    /**
     * The receipt with this signature, or an empty one (all fields "") when none is kept.
     */
    public LogReceipt getLogReceipt(String signature) {
        // Only the first matching row is read when several share a signature. With no ORDER BY,
        // SQL does not fix which of them comes first.
        Cursor cursor = getReadableDatabase().query(TABLE_LOG_RECEIPT,
                new String[]{"response_data", "state", "target", "signature", "time_stamp"},
                "signature = ?", new String[]{signature}, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                return new LogReceipt(cursor.getString(0), cursor.getString(1), cursor.getString(2),
                        cursor.getString(3), cursor.getString(4));
            }
            // Not found is signalled by empty fields rather than null, so callers test the fields,
            // for example an empty signature.
            return new LogReceipt("", "", "", "", "");
        } finally {
            cursor.close();
        }
    }
}

/*
 * Keeps the downloaded tours in one SQLite table, which the nested open helper creates the first
 * time the database file is opened. Adding or replacing a tour stamps it with the current UTC time
 * and marks it up to date. The update flag can then be set for one tour or cleared for all, and
 * read back as a list of ids. Every row read returns its columns as text in the order of COLUMNS,
 * so callers index rows by that order. Each manager holds one open connection until close is
 * called.
 */
package com.minenix.balado.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The downloaded tours: one row per tour with its id, the date it was stored (UTC), whether the server
 * has a newer version ("1") or not ("0"), and the tour's JSON as the server gave it.
 * Rows are read as lists in that column order.
 */
public class BaladoDatabaseManager {

    private static final String DATABASE_NAME = "balado.db";
    /**
     * onUpgrade does nothing, so raising this number would leave an existing table exactly as it
     * is.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_TOURS = "tours";
    private static final String COLUMN_ID = "id";
    private static final String COLUMN_DATE = "date";
    private static final String COLUMN_UPDATE_AVAILABLE = "update_available";
    private static final String COLUMN_JSON = "json";
    /**
     * Fixes both the columns every query reads and each value's position in a row list: id 0, date
     * 1, update flag 2, JSON 3.
     */
    private static final String[] COLUMNS = {COLUMN_ID, COLUMN_DATE, COLUMN_UPDATE_AVAILABLE, COLUMN_JSON};

    private final SQLiteDatabase db;

    public BaladoDatabaseManager(Context context) {
        // The application context outlives any activity passed in, and getWritableDatabase runs
        // the helper's onCreate when the file does not exist yet.
        db = new Helper(context.getApplicationContext()).getWritableDatabase();
    }

    public void close() {
        db.close();
    }

    public ArrayList<ArrayList<Object>> getAllRowsAsArrays() {
        ArrayList<ArrayList<Object>> rows = new ArrayList<>();
        // With no selection, every stored tour comes back; the cursor closes when the block ends,
        // even on an exception.
        try (Cursor cursor = db.query(TABLE_TOURS, COLUMNS, null, null, null, null, null)) {
            while (cursor.moveToNext()) {
                rows.add(toRow(cursor));
            }
        }
        return rows;
    }

    /**
     * The tour's row, or an empty list when the tour is not stored.
     */
    public ArrayList<Object> getTourRowAsArray(int id) {
        // The id is passed as a bound argument against the TEXT primary key, so at most one row
        // can match.
        try (Cursor cursor = db.query(TABLE_TOURS, COLUMNS, COLUMN_ID + " = ?", new String[]{String.valueOf(id)}, null, null, null)) {
            return cursor.moveToFirst() ? toRow(cursor) : new ArrayList<>();
        }
    }

    public void toursAddRow(String id, String json) {
        ContentValues values = stored(json);
        values.put(COLUMN_ID, id);
        // CONFLICT_REPLACE turns a second add of the same id into a replacement, so storing a tour
        // again resets its date and clears its update flag.
        db.insertWithOnConflict(TABLE_TOURS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Stores a newer version of the tour, which is then up to date.
     */
    public void toursUpdateRow(String id, String json) {
        // Unlike toursAddRow, this changes nothing when no row has this id.
        db.update(TABLE_TOURS, stored(json), COLUMN_ID + " = ?", new String[]{id});
    }

    public void toursDeleteRow(String id) {
        db.delete(TABLE_TOURS, COLUMN_ID + " = ?", new String[]{id});
    }

    public void clearUpdateAvailableFields() {
        ContentValues values = new ContentValues();
        values.put(COLUMN_UPDATE_AVAILABLE, "0");
        // A null where clause sets the flag to "0" on every row.
        db.update(TABLE_TOURS, values, null, null);
    }

    public void updateAvailableUpdateField(String id, String value) {
        ContentValues values = new ContentValues();
        // The value is stored as given; getAllUpdateAvailable counts only rows whose flag is
        // exactly "1".
        values.put(COLUMN_UPDATE_AVAILABLE, value);
        db.update(TABLE_TOURS, values, COLUMN_ID + " = ?", new String[]{id});
    }

    /**
     * The ids of the tours that have a newer version on the server.
     */
    public ArrayList<String> getAllUpdateAvailable() {
        ArrayList<String> ids = new ArrayList<>();
        try (Cursor cursor = db.query(TABLE_TOURS, new String[]{COLUMN_ID}, COLUMN_UPDATE_AVAILABLE + " = ?", new String[]{"1"}, null, null, null)) {
            while (cursor.moveToNext()) {
                ids.add(cursor.getString(0));
            }
        }
        return ids;
    }

    private static ContentValues stored(String json) {
        ContentValues values = new ContentValues();
        // Each call makes a fresh formatter, since SimpleDateFormat is not thread-safe; the fixed
        // pattern and UTC zone make stored dates sort as text in time order.
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        values.put(COLUMN_DATE, utc.format(new Date()));
        // A newly stored version counts as current until the flag is set again.
        values.put(COLUMN_UPDATE_AVAILABLE, "0");
        values.put(COLUMN_JSON, json);
        return values;
    }

    private static ArrayList<Object> toRow(Cursor cursor) {
        ArrayList<Object> row = new ArrayList<>();
        for (int i = 0; i < COLUMNS.length; i++) {
            // Each column, the id included, is read with getString, so every element is a String
            // despite the Object type.
            row.add(cursor.getString(i));
        }
        return row;
    }

    private static class Helper extends SQLiteOpenHelper {

        Helper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The TEXT primary key on id is what lets CONFLICT_REPLACE in toursAddRow replace an
            // existing row.
            db.execSQL("CREATE TABLE " + TABLE_TOURS + " (" + COLUMN_ID + " TEXT PRIMARY KEY, " + COLUMN_DATE + " TEXT, "
                    + COLUMN_UPDATE_AVAILABLE + " TEXT NOT NULL DEFAULT '0', " + COLUMN_JSON + " TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}

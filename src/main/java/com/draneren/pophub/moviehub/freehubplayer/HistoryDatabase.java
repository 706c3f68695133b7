/*
 * Keeps a watch history in SQLite with one row per videoId, ordered by when each was last watched.
 * addHistory inserts an unseen stream stamped with the current time, or refreshes the date of a
 * stream already present. After an insert, if the table holds more than 100 rows, the row with the
 * oldest date is deleted, so the table stays at 100 rows once full. getHistory returns the rows
 * newest first as maps keyed stream, thumbnail and title, and clearHistory empties the table.
 */
package com.draneren.pophub.moviehub.freehubplayer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class HistoryDatabase extends SQLiteOpenHelper {

    public HistoryDatabase(Context context) {
        // A separate database file per package name, distinct from the favorites file.
        super(context, context.getApplicationContext().getPackageName() + "_history.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE history(id INTEGER PRIMARY KEY AUTOINCREMENT,date INTEGER,videoId TEXT,thumbnail TEXT,titleVid TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS history");
    }

    /**
     * Takes the database to query from the caller so addHistory can reuse its open handle, and
     * returns true as soon as one row with this videoId exists.
     */
    public boolean hasHistoryEntry(SQLiteDatabase db, String stream) {
        String query = "SELECT id FROM history WHERE videoId = ? LIMIT 1";
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(query, new String[]{String.valueOf(stream)});
            if (cursor != null && cursor.moveToFirst())
                return true;
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return false;
    }

    /**
     * Example: with 100 rows stored, watching a new stream inserts row 101, countEntries returns
     * 101, and the row with the smallest date is deleted, leaving 100. Rewatching a stored stream
     * changes only its date.
     */
    public void addHistory(String stream, String thumbnail, String title) {
        try {
            SQLiteDatabase readable = this.getReadableDatabase();
            SQLiteDatabase writable = this.getWritableDatabase();
            if (!hasHistoryEntry(readable, stream)) {
                ContentValues values = new ContentValues();
                values.put("videoId", stream);
                values.put("thumbnail", thumbnail);
                values.put("titleVid", title);
                // Stored in epoch milliseconds; getHistory and removeOldestEntry both order by
                // this value.
                values.put("date", System.currentTimeMillis());
                readable.insert("history", null, values);
                int count = countEntries(readable);
                if (count > 100)
                    removeOldestEntry(writable);
            } else {
                updateHistoryDate(writable, stream);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public ArrayList<HashMap<String, String>> getHistory() {
        SQLiteDatabase db = this.getReadableDatabase();
        ArrayList<HashMap<String, String>> entries = new ArrayList<>();
        Cursor history = null;
        try {
            // Orders by date rather than id, so a rewatched entry moves to the top of the list.
            history = db.rawQuery("SELECT * FROM history ORDER BY date DESC", null);
            if (history != null && history.moveToFirst()) {
                while (!history.isAfterLast()) {
                    HashMap<String, String> row = new HashMap<>();
                    row.put("stream", history.getString(history.getColumnIndex("videoId")));
                    row.put("thumbnail", history.getString(history.getColumnIndex("thumbnail")));
                    row.put("title", history.getString(history.getColumnIndex("titleVid")));
                    entries.add(row);
                    history.moveToNext();
                }
            }
        } finally {
            if (history != null)
                history.close();
        }
        return entries;
    }

    private void updateHistoryDate(SQLiteDatabase db, String stream) {
        db.execSQL("UPDATE history SET date = ? WHERE videoId = ?", new Object[]{System.currentTimeMillis(), String.valueOf(stream)});
    }

    private void removeOldestEntry(SQLiteDatabase db) {
        // The subquery picks a single row with the smallest date, so if several rows share that
        // date only one of them is deleted.
        String query = "DELETE FROM history WHERE id IN (SELECT id FROM history ORDER BY date ASC LIMIT 1)";
        db.execSQL(query);
    }

    /**
     * Returns 0 when counting throws, which never triggers trimming; the long count is cast to
     * int.
     */
    private int countEntries(SQLiteDatabase db) {
        long count = 0;
        try {
            count = DatabaseUtils.queryNumEntries(db, "history");
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return (int) count;
    }


    /**
     * Deletes all rows but keeps the table, and returns false only when an SQLException is thrown.
     */
    public boolean clearHistory() {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            String query = "delete from " + "history";
            db.execSQL(query);
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

}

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

/**
 * History keeps one row per videoId, ordered by the last view time and trimmed to about 100 rows.
 */
public class HistoryDatabase extends SQLiteOpenHelper {

    public HistoryDatabase(Context c) {
        super(c, c.getApplicationContext().getPackageName() + "_history.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase c) {
        c.execSQL("CREATE TABLE history(id INTEGER PRIMARY KEY AUTOINCREMENT,date INTEGER,videoId TEXT,thumbnail TEXT,titleVid TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase c, int v1, int v2) {
        c.execSQL("DROP TABLE IF EXISTS history");
    }

    /**
     * Takes the caller's handle so addHistory can check and insert on the same database.
     */
    public boolean hasHistoryEntry(SQLiteDatabase c, String stream) {
        String q = "SELECT id FROM history WHERE videoId = ? LIMIT 1";
        Cursor cur = null;
        try {
            cur = c.rawQuery(q, new String[]{String.valueOf(stream)});
            if (cur != null && cur.moveToFirst())
                return true;
        } finally {
            if (cur != null)
                cur.close();
        }
        return false;
    }

    /**
     * A new video is inserted with the current time. A video already present only has its date
     * refreshed, so it moves to the top of getHistory without adding a row.
     */
    public void addHistory(String stream, String thumbnail, String title) {
        try {
            SQLiteDatabase c = this.getReadableDatabase();
            SQLiteDatabase ddb = this.getWritableDatabase();
            if (!hasHistoryEntry(c, stream)) {
                ContentValues v = new ContentValues();
                v.put("videoId", stream);
                v.put("thumbnail", thumbnail);
                v.put("titleVid", title);
                v.put("date", System.currentTimeMillis());
                c.insert("history", null, v);
                // Trimming runs only after an insert and removes one row per call, so 101 rows go
                // back to 100.
                int count = countEntries(c);
                if (count > 100)
                    removeOldestEntry(ddb);
            } else {
                updateHistoryDate(ddb, stream);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public ArrayList<HashMap<String, String>> getHistory() {
        SQLiteDatabase c = this.getReadableDatabase();
        ArrayList<HashMap<String, String>> temp = new ArrayList<>();
        Cursor history = null;
        try {
            // Ordering by date rather than id puts re-watched videos first.
            history = c.rawQuery("SELECT * FROM history ORDER BY date DESC", null);
            if (history != null && history.moveToFirst()) {
                while (!history.isAfterLast()) {
                    HashMap<String, String> m = new HashMap<>();
                    m.put("stream", history.getString(history.getColumnIndex("videoId")));
                    m.put("thumbnail", history.getString(history.getColumnIndex("thumbnail")));
                    m.put("title", history.getString(history.getColumnIndex("titleVid")));
                    temp.add(m);
                    history.moveToNext();
                }
            }
        } finally {
            if (history != null)
                history.close();
        }
        return temp;
    }

    private void updateHistoryDate(SQLiteDatabase c, String stream) {
        c.execSQL("UPDATE history SET date = ? WHERE videoId = ?", new Object[]{System.currentTimeMillis(), String.valueOf(stream)});
    }

    private void removeOldestEntry(SQLiteDatabase c) {
        // The subquery picks the single id with the smallest date. When dates tie, SQLite may pick
        // any one of them.
        String query = "DELETE FROM history WHERE id IN (SELECT id FROM history ORDER BY date ASC LIMIT 1)";
        c.execSQL(query);
    }

    /**
     * Returns 0 when counting fails, which skips the trim.
     */
    private int countEntries(SQLiteDatabase c) {
        long count = 0;
        try {
            count = DatabaseUtils.queryNumEntries(c, "history");
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return (int) count;
    }


    /**
     * Empties the table but keeps it. Returns false only when SQLException is thrown.
     */
    public boolean clearHistory() {
        try {
            SQLiteDatabase c = this.getWritableDatabase();
            String q = "delete from " + "history";
            c.execSQL(q);
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

}

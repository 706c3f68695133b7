package com.draneren.pophub.moviehub.freehubplayer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Favorites live in one SQLite table per app package. Rows are not deduplicated here, so callers
 * check isFavorite first if they want one row per video.
 */
public class FavoriteDatabase extends SQLiteOpenHelper {

    public FavoriteDatabase(Context c) {
        // The file name comes from the package name, so a package "a.b" uses "a.b_favorite.db" at
        // schema version 1.
        super(c, c.getApplicationContext().getPackageName() + "_favorite.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase c) {
        // The id AUTOINCREMENT column records insertion order, which getFavorites uses for
        // newest-first listing. This class never writes date.
        c.execSQL("CREATE TABLE favorite(id INTEGER PRIMARY KEY AUTOINCREMENT,date INTEGER,videoId TEXT,thumbnail TEXT,titleVid TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase c, int i, int v) {
        c.execSQL("DROP TABLE IF EXISTS favorite");
    }

    /**
     * True only means no SQLException was thrown; the row id returned by insert is not checked.
     */
    public boolean insertFavorite(String stream, String thumbnail, String title) {
        try {
            SQLiteDatabase c = this.getReadableDatabase();
            ContentValues v = new ContentValues();
            v.put("videoId", stream);
            v.put("thumbnail", thumbnail);
            v.put("titleVid", title);
            c.insert("favorite", null, v);
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Each map has the keys "stream", "thumbnail" and "title". The list is empty when the table is
     * empty or the query throws.
     */
    public ArrayList<HashMap<String, String>> getFavorites() {
        SQLiteDatabase c = this.getReadableDatabase();
        ArrayList<HashMap<String, String>> temp = new ArrayList<>();
        Cursor history = null;
        try {
            history = c.rawQuery("SELECT * FROM favorite ORDER BY id DESC", null);
            if (history != null && history.moveToFirst()) {
                while (!history.isAfterLast()) {
                    HashMap<String, String> m = new HashMap<>();
                    m.put("stream", history.getString(history.getColumnIndex("videoId")));
                    m.put("thumbnail", history.getString(history.getColumnIndex("thumbnail")));
                    m.put("title", history.getString(history.getColumnIndex("titleVid")));
                    temp.add(m);
                    history.moveToNext();
                    System.out.println(m.keySet());
                }
            }
        } catch (Exception e) {
            System.out.print(e);
        } finally {
            if (history != null)
                history.close();
        }
        return temp;
    }

    public boolean isFavorite(String stream) {
        String q = "SELECT id FROM favorite WHERE videoId = ? LIMIT 1";
        SQLiteDatabase c = this.getReadableDatabase();
        Cursor cur = null;
        try {
            // String.valueOf turns a null argument into the text "null", which is then matched
            // literally.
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
     * This deletes every row with that videoId, so duplicate inserts are removed together.
     */
    public void removeFavorite(String stream) {
        SQLiteDatabase c = this.getWritableDatabase();
        c.execSQL("DELETE FROM favorite WHERE videoId = ?", new Object[]{String.valueOf(stream)});
    }
}

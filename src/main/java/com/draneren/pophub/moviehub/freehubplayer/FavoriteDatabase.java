/*
 * Stores favorited videos in one SQLite table and serves them to list screens. insertFavorite adds
 * a row, isFavorite and removeFavorite match rows by the videoId column, and getFavorites returns
 * every row newest first. Each row comes back as a map keyed stream, thumbnail and title, the keys
 * FavoriteListAdapter reads when binding.
 */
package com.draneren.pophub.moviehub.freehubplayer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class FavoriteDatabase extends SQLiteOpenHelper {

    public FavoriteDatabase(Context context) {
        // The file name is built from the package name, so each installed package keeps its own
        // favorites file; the schema is version 1.
        super(context, context.getApplicationContext().getPackageName() + "_favorite.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // insertFavorite never fills the date column, so getFavorites orders rows by the
        // autoincrement id instead.
        db.execSQL("CREATE TABLE favorite(id INTEGER PRIMARY KEY AUTOINCREMENT,date INTEGER,videoId TEXT,thumbnail TEXT,titleVid TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS favorite");
    }

    /**
     * Duplicates are not checked, so favoriting the same stream twice stores two rows. False comes
     * only from an SQLException, because SQLiteDatabase.insert reports a failed insert by
     * returning -1 rather than by throwing.
     */
    public boolean insertFavorite(String stream, String thumbnail, String title) {
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            ContentValues values = new ContentValues();
            values.put("videoId", stream);
            values.put("thumbnail", thumbnail);
            values.put("titleVid", title);
            db.insert("favorite", null, values);
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
    }

    public ArrayList<HashMap<String, String>> getFavorites() {
        SQLiteDatabase db = this.getReadableDatabase();
        ArrayList<HashMap<String, String>> favorites = new ArrayList<>();
        Cursor cursor = null;
        try {
            // Descending id puts the most recently added favorite first.
            cursor = db.rawQuery("SELECT * FROM favorite ORDER BY id DESC", null);
            if (cursor != null && cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    HashMap<String, String> row = new HashMap<>();
                    // The map keys differ from the column names: videoId is exposed as stream and
                    // titleVid as title.
                    row.put("stream", cursor.getString(cursor.getColumnIndex("videoId")));
                    row.put("thumbnail", cursor.getString(cursor.getColumnIndex("thumbnail")));
                    row.put("title", cursor.getString(cursor.getColumnIndex("titleVid")));
                    favorites.add(row);
                    cursor.moveToNext();
                    System.out.println(row.keySet());
                }
            }
        } catch (Exception e) {
            System.out.print(e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return favorites;
    }

    public boolean isFavorite(String stream) {
        String query = "SELECT id FROM favorite WHERE videoId = ? LIMIT 1";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        try {
            // The stream is bound as an argument rather than written into the SQL text, and one
            // matching row is enough to return true.
            cursor = db.rawQuery(query, new String[]{String.valueOf(stream)});
            if (cursor != null && cursor.moveToFirst())
                return true;
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return false;
    }

    public void removeFavorite(String stream) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Deletes every row with this videoId, including duplicates left by repeated inserts.
        db.execSQL("DELETE FROM favorite WHERE videoId = ?", new Object[]{String.valueOf(stream)});
    }
}

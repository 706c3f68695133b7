package com.draneren.pophub.moviehub.freehubplayer;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The sign-in check of every screen.
 */
public class Core {

    /**
     * True while the stored "auth" token has an "expire" time (seconds) still to come, as
     * AppPrefs.saveAuth stores them.
     */
    public static boolean signed(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        return !prefs.getString("auth", "").isEmpty()
                && prefs.getLong("expire", 0) > System.currentTimeMillis() / 1000;
    }
}

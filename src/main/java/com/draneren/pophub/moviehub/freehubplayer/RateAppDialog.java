/*
 * Shows a rate-the-app prompt from its constructor once the configured interval has passed since
 * the stored rate time, unless the user already chose Rate. Showing the prompt restarts the timer.
 * Rate turns the prompt off for good and opens the store page, while Close only dismisses.
 */
package com.draneren.pophub.moviehub.freehubplayer;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

public class RateAppDialog {

    public RateAppDialog(final Context con) {
        final AppPrefs prefs        = new AppPrefs(con);
        if (prefs.isRateShow()) {
            long now            = System.currentTimeMillis();
            Long rateAfter      = prefs.getRateTime();
            int rateTime       = con.getResources().getInteger(R.integer.rate_time);
            // The comparison is in milliseconds, like the stored stamp. Because the constructor of
            // AppPrefs seeds rateTime, the first prompt can come no sooner than rate_time after
            // that first construction.
            if (now > rateAfter + rateTime) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(con);
                builder.setView(R.layout.rate_me);
                builder.setPositiveButton(con.getResources().getString(R.string.rate), (dialog, which) -> onRateClick(prefs, con, dialog, which));
                builder.setNeutralButton(con.getResources().getString(R.string.close), (dialog, which) -> onCancelClick(dialog, which));

                final AlertDialog dialog = builder.create();
                try {
                    dialog.show();
                    // The timer restarts only when show did not throw; on failure the prompt is
                    // tried again on the next construction.
                    prefs.setRateTime();
                } catch (Exception e) {e.printStackTrace();}
            }
        }
    }

    private static void onRateClick(AppPrefs prefs, Context con, DialogInterface dialog, int which) {
        prefs.setRateShow(false);
        // Tries the store app's market URI first and falls back to the web store page; a failure
        // of the fallback is not caught.
        try {con.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + con.getPackageName())));}
        catch (ActivityNotFoundException anfe) {
            con.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + con.getPackageName())));
        }
    }

    private static void onCancelClick(DialogInterface dialog, int which) { dialog.dismiss(); } }

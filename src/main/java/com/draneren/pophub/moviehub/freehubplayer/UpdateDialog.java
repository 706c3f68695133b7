/*
 * Shows an update prompt built from an ApiResponse, no more often than the rate_time resource
 * allows. All the work happens in the constructor. It compares the current time with the value
 * stored in AppPrefs and, once enough time has passed, builds a dialog with the response message.
 * The update button opens the response URL, and the later button dismisses the dialog. The stored
 * value is refreshed only after show() returns, so a show that throws leaves it unchanged for the
 * next attempt.
 */
package com.draneren.pophub.moviehub.freehubplayer;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

public class UpdateDialog {

    public UpdateDialog(final Context context, final ApiResponse response) {

        AppPrefs prefs = new AppPrefs(context);
        long now = System.currentTimeMillis();
        long lastShown = prefs.getAvailable();
        int rateTime = context.getResources().getInteger(R.integer.rate_time);

        // Both sides are in milliseconds. With rate_time 60000 and a stored 1000, the dialog
        // appears once now passes 61000.
        if (now > lastShown + rateTime) {
            AlertDialog.Builder adb = new AlertDialog.Builder(context);
            adb.setMessage(response.message);
            adb.setPositiveButton(context.getResources().getString(R.string.update), (dialog, which) -> openStore(context, response, dialog, which));
            adb.setNeutralButton(context.getResources().getString(R.string.later), UpdateDialog::dismissDialog);
            AlertDialog ad = adb.create();

            try {
                ad.show();
                prefs.setAvailable();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    private static void openStore(final Context context, final ApiResponse response, DialogInterface dialog, int which) {

        try {
            // With no app able to open the URL, the exception is only printed and the user sees
            // nothing.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(response.url)));
        } catch (android.content.ActivityNotFoundException anfe) {
            // the same link would fail again
            anfe.printStackTrace();
        }
    }

    private static void dismissDialog(DialogInterface dialog, int which){
        dialog.dismiss();
    }
}

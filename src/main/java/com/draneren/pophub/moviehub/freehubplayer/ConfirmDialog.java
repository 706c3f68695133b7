/*
 * AlertDialog.Builder that sends its positive and neutral button taps to one Listener and can
 * block keys or cancellation. setListener must be called before any button is tapped, because both
 * handlers call the listener without a null check.
 */
package com.draneren.pophub.moviehub.freehubplayer;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;

public class ConfirmDialog extends AlertDialog.Builder {

    public interface Listener{
        void onPositive();
        void onNeutral();
    }

    /**
     * Read when a button is tapped, not when the button is added, so it may be set after
     * addPositiveButton or addNeutralButton.
     */
    private Listener listener;

    public ConfirmDialog(Context context){
        super(context);
    }

    public void addPositiveButton(String text){
        setPositiveButton(text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The dialog is dismissed before the callback runs, so the listener runs with the
                // dialog already closing.
                dialog.dismiss();
                listener.onPositive();
            }
        });
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setDialogMessage(String message){
        setMessage(message);
    }

    public void addNeutralButton(String text){
        setNeutralButton(text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Same order as the positive button: dismiss first, then notify.
                listener.onNeutral();
            }
        });
    }

    // Swallows every key event so the dialog can't be dismissed by keys.
    public void blockKeys(){
        setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                return true;
            }
        });
    }

    /**
     * With false, back presses and outside touches no longer cancel the dialog; after blockKeys
     * the back key is consumed anyway.
     */
    public void setDismissible(boolean value){
        setCancelable(value);
    }
}

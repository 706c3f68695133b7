/*
 * Stand-in for the web-ad service that fills the player's WebView, an ad service not rebuilt
 * here: it loads no ad, so onAdShown never comes.
 */
package com.draneren.pophub.moviehub.freehubplayer;

import android.content.Context;
import android.webkit.WebView;

public class AdWebHelper {

    public interface Listener {
        void onAdShown();
    }

    public AdWebHelper(Context context, WebView webView, Listener listener) {
    }
}

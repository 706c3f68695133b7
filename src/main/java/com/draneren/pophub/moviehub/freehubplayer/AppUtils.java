/*
 * Gathers small helpers over Android services (connectivity, toasts, clipboard, display size) and
 * the app's package-named preferences file. fetchAccount ties these together: it reads the
 * "domain" URL and the request headers from the same preferences, sends an uncached GET, parses
 * the body into ApiResponse with Gson and passes the result to the AccountCallback. Keys that were
 * never stored are read as empty strings. Parse and network failures both reach the callback as
 * null.
 */
package com.draneren.pophub.moviehub.freehubplayer;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.StringRequestListener;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Helpers shared by the screens and adapters. The stored values are read from the preferences
 * file that AppPrefs writes.
 */
public class AppUtils {

    public interface AccountCallback {
        /**
         * Receives null when the account could not be loaded or parsed.
         */
        void onAccountLoaded(ApiResponse response);
    }

    /**
     * Returns false when the connectivity service is missing or no network is active. A connected
     * network does not prove that the backend can be reached.
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * The stored "apikey" and "auth" token, sent with every backend request.
     */
    public static Map<String, String> buildHeaders(Context context) {
        SharedPreferences prefs = prefs(context);
        Map<String, String> headers = new HashMap<>();
        // Missing keys are still sent, as empty values, rather than left out.
        headers.put("apikey", prefs.getString("apikey", ""));
        headers.put("auth", prefs.getString("auth", ""));
        return headers;
    }

    public static int getScreenWidth() {
        // Uses the system resources, so no Context is needed. The value is in pixels.
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    /**
     * 999 stays "999", 1500 gives "1.5K" and 2300000 gives "2.3M".
     */
    public static String formatCount(int count) {
        // Negative counts also take this branch and print unchanged.
        if (count < 1000) {
            return String.valueOf(count);
        } else if (count < 1000000) {
            // Locale.US keeps the decimal point a dot on every device. Rounding is half-up, so
            // 1250 gives "1.3K".
            return String.format(Locale.US, "%.1fK", count / 1000f);
        }
        return String.format(Locale.US, "%.1fM", count / 1000000f);
    }

    public static void copyToClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            // The copied text also serves as the clip's label.
            clipboard.setPrimaryClip(ClipData.newPlainText(text, text));
        }
    }

    /**
     * Loads the account answer from the URL stored under "domain".
     */
    public static void fetchAccount(Context context, final AccountCallback callback) {
        // Skipping the cache means each call fetches the account afresh.
        AndroidNetworking.get(prefs(context).getString("domain", ""))
                .addHeaders(buildHeaders(context))
                .doNotCacheResponse()
                .build()
                .getAsString(new StringRequestListener() {
                    @Override
                    public void onResponse(String response) {
                        ApiResponse account = null;
                        try {
                            account = new Gson().fromJson(response, ApiResponse.class);
                        } catch (JsonSyntaxException e) {
                            // A malformed body leaves account null, so the callback is still
                            // called once.
                            e.printStackTrace();
                        }
                        callback.onAccountLoaded(account);
                    }

                    @Override
                    public void onError(ANError error) {
                        // Network and HTTP errors give the same null as a parse failure, so
                        // callers cannot tell the two apart.
                        callback.onAccountLoaded(null);
                    }
                });
    }

    /**
     * Ends the app: every screen of its task closes.
     */
    public static void exitApp(Activity activity) {
        // Finishes this activity and those below it in the task that share its affinity.
        activity.finishAffinity();
    }

    /**
     * The closing slide, the reverse of the one that opened the screen.
     */
    public static void closePlayer(Activity activity) {
        // A transition only applies right after finish() or startActivity, so callers must call
        // this immediately after one of them.
        activity.overridePendingTransition(R.anim.from_left, R.anim.to_right);
    }

    private static SharedPreferences prefs(Context context) {
        // This is the file that Core.signed reads, so headers and the sign-in check use the same
        // stored values.
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }
}

/*
 * Runs at startup and fetches the config without auth headers, since none may be stored yet. The
 * body is parsed twice, once by Gson for saveConfig and once as a JSONObject for applyConfig.
 * Success, a parse failure and a network error all end in openHome, and the last two also show the
 * connection toast.
 */
package com.draneren.pophub.moviehub.freehubplayer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.StringRequestListener;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The start: loads the config document from R.string.config_url, stores it, then opens the home
 * screen. Without a config the home screen's gates decide what shows.
 */
public class Launcher extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AndroidNetworking.get(getString(R.string.config_url))
                .doNotCacheResponse()
                .build()
                .getAsString(new StringRequestListener() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            AppPrefs prefs = new AppPrefs(Launcher.this);
                            // saveConfig runs before the JSONObject parse, so when only the second
                            // parse fails, the typed config is already stored.
                            prefs.saveConfig(new Gson().fromJson(response, AppConfig.class));
                            prefs.applyConfig(new JSONObject(response));
                        } catch (JSONException | JsonSyntaxException e) {
                            e.printStackTrace();
                            AppUtils.showToast(Launcher.this, getString(R.string.connection_error));
                        }
                        openHome();
                    }

                    @Override
                    public void onError(ANError error) {
                        AppUtils.showToast(Launcher.this, getString(R.string.connection_error));
                        openHome();
                    }
                });
    }

    private void openHome() {
        startActivity(new Intent(this, MainPage.class));
        // Finishing takes the launcher off the back stack, so Back from home does not return here.
        finish();
    }
}

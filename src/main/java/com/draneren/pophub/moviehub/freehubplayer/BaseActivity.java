package com.draneren.pophub.moviehub.freehubplayer;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Every screen extends this. Each onCreate makes the AdManager that the screen and its adapters
 * share.
 */
public class BaseActivity extends AppCompatActivity {
    public static AdManager adManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adManager = new AdManager(this);
    }
}

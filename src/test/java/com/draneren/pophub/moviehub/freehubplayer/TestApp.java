package com.draneren.pophub.moviehub.freehubplayer;

import com.facebook.soloader.SoLoader;

/** The app under Robolectric, where SoLoader finds no native library folder: it runs in test mode. */
public class TestApp extends App {
    @Override
    public void onCreate() {
        SoLoader.setInTestMode();
        super.onCreate();
    }
}

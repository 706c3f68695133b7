/*
 * Reads only the top level of the Downloads folder, without subfolders. A file counts as a video
 * when its extension maps to a "video/" type in URLConnection's table. The list is built once in
 * onCreate and does not refresh.
 */
package com.draneren.pophub.moviehub.freehubplayer;

import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;

import java.io.File;
import java.io.FileFilter;
import java.net.URLConnection;

/**
 * Lists the video files in the public Downloads folder, where the app's downloads land. A tap
 * plays one in XPlayer.
 */
public class LocalMovie extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.history);
        // adManager is created in super.onCreate, so this must come after it.
        adManager.addBannerAd(findViewById(R.id.adView));
        adManager.loadInterstitial();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ((AppCompatTextView) toolbar.findViewById(R.id.toolbarText)).setText(R.string.menu_local);

        // listFiles returns null when the folder is missing or cannot be read, which is why the
        // adapter gets an empty array instead.
        File[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                .listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File file) {
                        String type = URLConnection.guessContentTypeFromName(file.getName());
                        // An unknown extension gives a null type, so the file is left out.
                        return file.isFile() && type != null && type.startsWith("video/");
                    }
                });
        RecyclerView recyclerView = findViewById(R.id.recyclerViewX);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new LocalMovieAdapter(this, adManager, files == null ? new File[0] : files));
    }
}

/*
 * Shows stored favorites as a vertical list, behind the same connectivity, sign-in and settings
 * gates used by the player screen. Ads load before the gates, the toolbar is set up only after
 * passing the sign-in and pipe checks, and the list only after the download check, so the screen
 * can show a toolbar with no list. Navigation away through home, search or back goes through an
 * interstitial check first, and a shown ad stops the navigation.
 */
package com.draneren.pophub.moviehub.freehubplayer;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Favorites screen: a FavoriteListAdapter backed by FavoriteDatabase. Tapping the toolbar or its title
 * scrolls back to the top.
 */
public class MusicFavorite extends BaseActivity {
    private String title;
    private FavoriteListAdapter adapter;
    private FavoriteDatabase favoriteStore;
    private RecyclerView recyclerView;
    private Toolbar toolbar;
    private AppCompatTextView titleText;
    private Resources resources;
    private Context context;
    private AppPrefs settings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.history);
        this.context = this;
        this.settings = new AppPrefs(this);
        this.resources = getResources();
        // The banner and the interstitial are set up before any gate, so ads appear even when the
        // screen stops early.
        LinearLayout adFrameBanner = findViewById(R.id.adView);
        adManager.addBannerAd(adFrameBanner);
        adManager.loadInterstitial();
        if (!AppUtils.isOnline(this)) {
            AppUtils.showToast(this.context, getResources().getString(R.string.connection_error));
            return;
        }
        if (!Core.signed(this)) {
            AppUtils.showToast(this.context, getResources().getString(R.string.unauth));
            return;
        }
        // Unlike the other gates, this one returns without a toast.
        if (settings.isPipe()) {
            return;
        }
        setupToolbar();
        // title is never assigned before this point, so the toolbar shows the app name.
        if (this.title == null) {
            this.title = getString(R.string.app_name);
        }
        updateTitle();
        // The toolbar is already in place here, so with downloads off the screen keeps its toolbar
        // but gets no list.
        if (!settings.isDownload()) {
            AppUtils.showToast(this.context, getResources().getString(R.string.unauth));
            return;
        }
        setupList();
    }

    private void setupToolbar() {
        this.toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(this.toolbar);
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setDisplayShowTitleEnabled(true);
            supportActionBar.setHomeAsUpIndicator(ContextCompat.getDrawable(this, R.drawable.ic_arrow_back));
            supportActionBar.setDisplayShowHomeEnabled(true);
            supportActionBar.setDisplayShowCustomEnabled(true);
            supportActionBar.setDisplayUseLogoEnabled(false);
            supportActionBar.setElevation(0.0f);
            supportActionBar.setHomeButtonEnabled(false);
        }
        // The title view is looked up inside the toolbar rather than the whole layout.
        this.titleText = this.toolbar.findViewById(R.id.toolbarText);
        if (this.toolbar != null) {
            this.toolbar.setPadding(0, 0, 0, 0);
            this.toolbar.setContentInsetsAbsolute(0, 0);
        }
        // A toolbar tap jumps straight to the top, while a tap on the title text scrolls there
        // smoothly; both first give an interstitial a chance.
        this.toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MusicFavorite.adManager.showInterstitialIfDue();
                // the list only exists when downloads are allowed
                if (MusicFavorite.this.recyclerView != null) {
                    MusicFavorite.this.recyclerView.scrollToPosition(0);
                }
            }
        });
        this.titleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MusicFavorite.adManager.showInterstitialIfDue();
                if (MusicFavorite.this.recyclerView != null) {
                    MusicFavorite.this.recyclerView.smoothScrollToPosition(0);
                }
            }
        });
        updateTitle();
    }

    private void updateTitle() {
        if (this.titleText != null) {
            this.titleText.setText(this.title);
        }
    }

    /**
     * The database is created here, after every gate has passed, and shared with the adapter.
     */
    private void setupList() {
        this.favoriteStore = new FavoriteDatabase(this);
        this.recyclerView = findViewById(R.id.recyclerViewX);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        this.adapter = new FavoriteListAdapter(this, adManager, this.favoriteStore);
        this.recyclerView.setAdapter(this.adapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        // The search menu uses the same settings checks as onCreate, so it appears only when the
        // list could be built.
        if(!settings.isPipe()&&settings.isDownload()) {
            menuInflater.inflate(R.menu.menu_main, menu);
            menu.findItem(R.id.searchs).setIcon(ContextCompat.getDrawable(this, R.drawable.ic_search));
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent pageIntent = null;
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Home closes the screen only when no interstitial was shown.
            if (!adManager.showInterstitialIfDue()) {
                finish();
            }
        } else if (id == R.id.searchs) {
            pageIntent = new Intent(this, MainSearch.class);
        }
        // For home, pageIntent stays null and short-circuits this check, so no second interstitial
        // check runs; search opens only when no ad shows.
        if (!(pageIntent == null || adManager.showInterstitialIfDue())) {
            startActivity(pageIntent);
            overridePendingTransition(R.anim.from_right, R.anim.to_left);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back leaves with a slide animation unless an interstitial is shown instead.
        if (!adManager.showInterstitialIfDue()) {
            finish();
            overridePendingTransition(R.anim.from_left, R.anim.to_right);
        }
    }
}

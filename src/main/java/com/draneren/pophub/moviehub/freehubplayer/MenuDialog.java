/*
 * Menu dialog that reports the user's choice to OnMenuItemListener as an integer code. The two
 * home buttons send 0 and 5, and local videos, favorites, history and exit send 1 to 4. Which
 * parts are wired depends on AppPrefs: when isPipe is false and isDownload is true, the dialog
 * also shows a horizontal content list from getContents and binds the home buttons; otherwise only
 * the four category buttons are bound. Picking a content item opens MainCategory with the item
 * serialized as JSON. A scroll listener on the content list calls loadMore, gated by the loading
 * and hasMore flags.
 */
package com.draneren.pophub.moviehub.freehubplayer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.widget.LinearLayoutCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.StringRequestListener;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.List;

///
/// custom dialog handling
///

public class MenuDialog extends AppCompatDialog {
    /**
     * Load modes decide how loadedCount advances after a successful page: MODE_INITIAL adds the
     * number of items received, while MODE_NEXT and MODE_PREV add one.
     */
    private static int MODE_INITIAL = 0;
    private static int MODE_NEXT = 1;
    private static int MODE_PREV = 2;
    private final Context context;
    private final OnMenuItemListener listener;
    private final AppPrefs prefs;
    private final AdManager adController;
    private Gson gson;
    private StaggeredGridLayoutManager layoutManager;
    /**
     * Gates further page fetches: set true after a non-empty page and false after an empty or
     * unparsable one.
     */
    private boolean hasMore = false;
    /**
     * True while a request is in flight, so repeated scroll events do not start overlapping
     * fetches.
     */
    private boolean loading = false;
    private int loadMode = 0;
    /**
     * Appended as a decimal number to baseUrl to form each request URL; with loadedCount 20 the
     * URL is baseUrl followed by 20.
     */
    private int loadedCount = 0;
    private String baseUrl = null;
    RelativeLayout localVideosButton, favoritesButton, historyButton, exitButton, homeButton, homeMainButton;


    public MenuDialog(Context context, AdManager adController, OnMenuItemListener listener) {
        super(context);
        this.context = context;
        this.listener = listener;
        this.adController = adController;
        this.prefs = new AppPrefs(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because window features cannot be requested once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_menu);
        if (!prefs.isPipe()) {
            gson = new Gson();
            LinearLayoutCompat recyclerLayout = findViewById(R.id.recyclerLayout);
            LinearLayoutCompat layoutPreferen = findViewById(R.id.layoutPreferen);
            // The home buttons are looked up only here, so bindHomeButtons may run only in this
            // branch and only after these lookups.
            homeButton = findViewById(R.id.homes);
            homeMainButton = findViewById(R.id.homemainx);
            if (prefs.isDownload()) {
                if (layoutPreferen != null)
                    layoutPreferen.setVisibility(View.VISIBLE);
                if (recyclerLayout != null)
                    recyclerLayout.setVisibility(View.VISIBLE);
                setupContentList();
                bindHomeButtons();
                bindCategoryButtons();
            } else
                bindCategoryButtons();
        } else
            bindCategoryButtons();
    }

    /**
     * Both handlers notify the listener and then dismiss the dialog.
     */
    private void bindHomeButtons() {
        homeMainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onItemSelected(5);
                dismiss();
            }
        });
        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onItemSelected(0);
                dismiss();
            }
        });
    }

    /**
     * Looks up its own buttons, so it can run in every branch of onCreate. In pipe mode the dialog
     * stays open after a selection.
     */
    private void bindCategoryButtons() {
        historyButton = findViewById(R.id.history);
        localVideosButton = findViewById(R.id.localvideos);
        favoritesButton = findViewById(R.id.favoritex);
        exitButton = findViewById(R.id.exitx);
        localVideosButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemSelected(1);
                if (!prefs.isPipe())
                    dismiss();
            }
        });
        favoritesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemSelected(2);
                if (!prefs.isPipe())
                    dismiss();
            }
        });
        historyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemSelected(3);
                if (!prefs.isPipe())
                    dismiss();
            }
        });
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemSelected(4);
                if (!prefs.isPipe())
                    dismiss();
            }
        });
    }

    /**
     * A single-row horizontal staggered grid; the layout manager is kept in a field because the
     * scroll listener reads its positions.
     */
    private void setupContentList() {
        RecyclerView recyclerContent = findViewById(R.id.recyclerContent);
        ContentAdapter rvAdapter;
        layoutManager = new StaggeredGridLayoutManager(1,
                StaggeredGridLayoutManager.HORIZONTAL);
        recyclerContent.setLayoutManager(layoutManager);
        rvAdapter = new ContentAdapter(prefs.getContents(), new ContentAdapter.ContentClickListener() {
            @Override
            public void onContentClick(Content content) {
                // Opens MainCategory only when no interstitial is shown; gson is created in
                // onCreate before this list is set up.
                if (!adController.showInterstitialIfDue()) {
                    Intent intent = new Intent(context, MainCategory.class);
                    intent.putExtra("snippedContent", gson.toJson(content));
                    context.startActivity(intent);
                    dismiss();
                }
            }
        });
        recyclerContent.setAdapter(rvAdapter);
        recyclerContent.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                int[] firstVisibleItems = layoutManager.
                        findFirstVisibleItemPositions(null);
                int pastVisibleItems = 0;
                // With a span count of 1, the first entry is the first visible position of the
                // only span; it stays 0 when none is reported.
                if (firstVisibleItems != null && firstVisibleItems.length > 0) {
                    pastVisibleItems = firstVisibleItems[0];
                }

                // Fetches when the view is within three items of the end. With 4 visible, first
                // visible 13 and 20 items, 4+13+3=20 >= 20 fires; with first visible 12 the sum is
                // 19 and nothing happens.
                if ((visibleItemCount + pastVisibleItems + 3) >= totalItemCount && hasMore) {
                    if (!loading) {
                        loadMore();
                    }
                }

            }

        });
    }

    private void loadMore() {
        // Set before the request so scroll events during the fetch are ignored.
        loading = true;
        AndroidNetworking.get(baseUrl + loadedCount)
                .addHeaders(AppUtils.buildHeaders(context))
                .doNotCacheResponse().build()
                .getAsString(new StringRequestListener() {
                    @Override
                    public void onResponse(String response) {
                        // Both flags are reset first, and hasMore becomes true again only when the
                        // body parses to a non-empty array.
                        loading = false;
                        hasMore = false;
                        try {
                            VideoItem vid[] = gson.fromJson(response, VideoItem[].class);
                            if (vid != null && vid.length > 0) {
                                hasMore = true;
                                // Example: in MODE_INITIAL a page of 10 items moves loadedCount
                                // from 0 to 10, so the next URL ends in 10.
                                if (loadMode == MODE_INITIAL) {
                                    loadedCount = loadedCount + vid.length;
                                } else if (loadMode == MODE_NEXT) {
                                    loadedCount = loadedCount + 1;
                                } else if (loadMode == MODE_PREV) {
                                    loadedCount = loadedCount + 1;
                                }
                                List<VideoItem> list = new ArrayList<>();
                                for (VideoItem item : vid) {
                                    list.add(item);
                                }
                            }
                        } catch (IllegalStateException | JsonSyntaxException e) {
                            // A malformed body is logged and stops further paging.
                            e.printStackTrace();
                            hasMore = false;
                        }
                    }

                    @Override
                    public void onError(ANError error) {
                        Log.d("e333", error.getErrorCode() + "");
                        loading = false;
                        // Error code 0 with at least one page already loaded keeps paging enabled,
                        // so a later scroll retries. Any other code, or no page yet, stops paging.
                        if (error.getErrorCode() == 0 && loadedCount > 0) {
                            hasMore = true;
                        } else {
                            hasMore = false;
                        }
                    }
                });
    }

    /**
     * The int passed is one of the fixed codes 0 to 5 set by the button handlers.
     */
    public interface OnMenuItemListener {

        void onItemSelected(int position);

    }

}

/*
 * Shows a list of stored history entries and lets the user wipe them, behind several access
 * checks. onCreate adds a banner and preloads an interstitial first. It then builds the toolbar
 * only when the device is online, Core.signed passes and accessChecker.isPipe() is false, and
 * builds the list only when isDownload() is also true. Whether the list was built (adapter and
 * recyclerView non-null) decides if the menu gets its delete action and if toolbar taps scroll.
 * Menu actions, dialog buttons and back first call adManager.showInterstitialIfDue() and drop the
 * action when it returns true.
 */
package com.draneren.pophub.moviehub.freehubplayer;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

public class MusicHistory extends BaseActivity {

    private Context context ;
    private AppPrefs accessChecker ;
    private Resources resources ;
    /**
     * Null unless setupRecyclerView ran; onCreateOptionsMenu uses this to decide whether to add
     * the delete action.
     */
    private HistoryListAdapter adapter ;
    /**
     * Null when the access checks stop onCreate early, which is why the toolbar click handlers
     * test it.
     */
    private RecyclerView recyclerView ;

    /**
     * Assigned only by the fallback in onCreate; it holds no value while setupToolbar runs.
     */
    private String title ;
    private AppCompatTextView titleText ;
    private Toolbar toolbar;

    /**
     * Created in setupRecyclerView and handed to the adapter, so clearing it here changes what the
     * adapter shows after refresh.
     */
    private HistoryDatabase historyStore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.history);
        context = this ;
        accessChecker = new AppPrefs(this) ;
        resources = getResources();

        // Ads are set up before any check, so they load even when the screen shows only a toast.
        LinearLayout adContainer = findViewById(R.id.adView);
        adManager.addBannerAd(adContainer);
        adManager.loadInterstitial();

        // Checks run in order and the first failure shows its toast and leaves toolbar and list
        // unbuilt; when isPipe() is true nothing is built and no toast is shown.
        if (!AppUtils.isOnline(this)){
            AppUtils.showToast(context, getResources().getString(R.string.connection_error));
        } else if (!Core.signed(this)) {
            AppUtils.showToast(context, getResources().getString(R.string.unauth));
        } else if (!accessChecker.isPipe()) {
            setupToolbar();
            if (title == null) {
                title = getString(R.string.local_history);
            }
            // setupToolbar already called updateTitle before title was assigned, so this second
            // call is the one that puts the text on screen.
            updateTitle();

            if (accessChecker.isDownload()) {
                setupRecyclerView();
            } else {
                AppUtils.showToast(context, getResources().getString(R.string.unauth));
            }
        }
    }

    /**
     * Makes the toolbar the support action bar with a back-arrow up indicator, then finds the
     * title view inside it; both the toolbar and its title scroll the list to the top on tap.
     */
    private void setupToolbar() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setHomeAsUpIndicator(ContextCompat.getDrawable(this, R.drawable.ic_arrow_back));
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setElevation(0);
            actionBar.setHomeButtonEnabled(false);
        }
        titleText = toolbar.findViewById(R.id.toolbarText);
        if (toolbar != null){
            toolbar.setPadding(0, 0, 0, 0);
            toolbar.setContentInsetsAbsolute(0, 0);
        }

        // The interstitial attempt does not block the scroll: the list jumps to the top whatever
        // showInterstitialIfDue() returns.
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adManager.showInterstitialIfDue();
                // the list only exists when history access is granted
                if (recyclerView != null) {
                    recyclerView.scrollToPosition(0);
                }
            }
        });
        // Same as the toolbar tap, but scrolls smoothly instead of jumping.
        titleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adManager.showInterstitialIfDue();
                if (recyclerView != null) {
                    recyclerView.smoothScrollToPosition(0);
                }
            }
        });

        updateTitle();
    }

    /**
     * Does nothing until setupToolbar has found titleText.
     */
    private void updateTitle(){
        if (titleText != null) {
            titleText.setText(title);
        }
    }

    /**
     * Vertical, not reversed; the adapter gets the ad manager and the same store this activity
     * later clears.
     */
    private void setupRecyclerView() {
        historyStore = new HistoryDatabase(this);
        recyclerView = findViewById(R.id.recyclerViewX);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new HistoryListAdapter(this, adManager, historyStore);
        recyclerView.setAdapter(adapter);
    }

    /**
     * The store is cleared before the refresh so the adapter's refresh runs against the emptied
     * store.
     */
    private void reloadHistory(){
        historyStore.clearHistory();
        adapter.refresh();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // The clear action appears only when onCreate built the list.
        if (adapter != null) {
            inflater.inflate(R.menu.menu_main, menu);
            // The item with id searchs is reused as the clear action and shown with a delete icon;
            // selecting it opens showClearDialog.
            menu.findItem(R.id.searchs).setIcon(ContextCompat.getDrawable(this, R.drawable.ic_delete));
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // For both handled items, a shown interstitial swallows the tap and the user must tap
        // again; super is still called in every case.
        switch (id){
            case android.R.id.home:
                if (adManager.showInterstitialIfDue()) {
                    break;
                }else {
                    finish();
                }
                break;
            case R.id.searchs:
                if (adManager.showInterstitialIfDue()) {
                    break;
                }else {
                    showClearDialog();
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds a confirm dialog with a neutral cancel and a positive clear button; either button
     * does nothing but let the interstitial show when one is due.
     */
    private void showClearDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setNeutralButton(resources.getString(R.string.cancle), (dialog, id) -> {
            if (adManager.showInterstitialIfDue()) return;
            dialog.dismiss();
        });
        builder.setPositiveButton(resources.getString(R.string.clear_data), (dialog, which) -> {
            if (adManager.showInterstitialIfDue()) return;
            reloadHistory();
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        // Returns true for every key, so no key reaches the dialog's own handling; back dismisses
        // only when no interstitial was shown.
        alertDialog.setOnKeyListener((di, keyCode, keyEvent) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (adManager.showInterstitialIfDue()) return true;
                di.dismiss();
            }
            return true;
        });
        // Skips showing when the activity is finishing or destroyed, so no dialog window is
        // attached to an activity that is going away.
        if (!isDestroyed() && !isFinishing() ) {
           alertDialog.show();
        }
    }

    @Override
    public void onBackPressed() {
        // A shown interstitial consumes this back press; otherwise the screen closes with the
        // left-to-right slide, which applies because it is set right after finish.
        if (adManager.showInterstitialIfDue()) {
            return;
        }
        finish();
        overridePendingTransition(R.anim.from_left, R.anim.to_right);
    }
}

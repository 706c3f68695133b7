/*
 * Binds VideoItem records as compact rows with a thumbnail, a title and a view count. A tap goes
 * through handleItemClick, and a long press opens a popup menu with favorite, copy, open-with,
 * browser and download actions. When an AdManager is present, each action first asks
 * showInterstitialIfDue and runs only if no ad was shown. In expanded mode a tap hands the video
 * to the ClickCallback. Otherwise playVideo starts the player, and only when Core.signed allows
 * it. The resources field is set in onCreateViewHolder, which the toast-showing handlers depend
 * on.
 */
package com.draneren.pophub.moviehub.freehubplayer;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.LinearLayoutCompat;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

public class MoreVideosAdapter extends RecyclerView.Adapter<MoreVideosAdapter.MoreViewHolder> {

    private final Context context;
    private final ClickCallback clickCallback;
    private ArrayList<VideoItem> items;
    private final FavoriteDatabase favorites;
    private final AppPrefs prefs;
    /**
     * Chooses between the callback and the player, but only on the path where an AdManager exists.
     */
    private boolean expanded = false;
    private Resources resources;
    /**
     * May be null; each use checks it first.
     */
    private AdManager adManager;
    /**
     * Null when the context is not an Activity. It is used for the player transition.
     */
    private Activity activity;


    public class MoreViewHolder extends RecyclerView.ViewHolder {

        private final RelativeLayout rootLayout;
        private final SimpleDraweeView thumbnail;
        private final AppCompatTextView titleView;
        private final AppCompatTextView viewerView;
        private final LinearLayoutCompat layout;

        private MoreViewHolder(View view) {
            super(view);
            rootLayout = view.findViewById(R.id.root);
            layout = view.findViewById(R.id.layoutCompat);
            thumbnail = view.findViewById(R.id.thumb);
            titleView = view.findViewById(R.id.title);
            viewerView = view.findViewById(R.id.viewer);
        }
    }

    public MoreVideosAdapter(Context context, final AdManager adManager, final ClickCallback clickCallback) {
        this.context = context;
        this.adManager = adManager;
        this.clickCallback = clickCallback;
        this.prefs = new AppPrefs(context);
        items = new ArrayList<>();
        favorites = new FavoriteDatabase(context);
        try {
            this.activity = (Activity) context;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    public void setExpanded(boolean value) {
        expanded = value;
    }

    @Override
    public MoreViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_videos_more, parent, false);
        this.resources = context.getResources();
        return new MoreViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MoreViewHolder holder, int index) {
        final VideoItem item = items.get(index);
        // Read from prefs on every bind; its imageUrl prefixes image paths that do not start with
        // "http".
        HostedConfig config = prefs.getHosted();
        final String image;

        if(item.images.startsWith("http")){
            image = item.images;
        }else{
            image = config.imageUrl + item.images;
        }

        final String title = item.title;
        final String streamUrl = item.url;

        holder.titleView.setText(title);
        holder.viewerView.setText(AppUtils.formatCount(item.views) + " view");
        holder.thumbnail.setImageURI(image);
        // On a 1080 px wide screen the thumbnail is 270 px wide and 154 px tall, using integer
        // division.
        holder.thumbnail.getLayoutParams().width = AppUtils.getScreenWidth() / 4;
        holder.thumbnail.getLayoutParams().height = AppUtils.getScreenWidth() / 7;
        holder.thumbnail.setPadding(0, 0, 0, 0);
        holder.rootLayout.setOnClickListener((v) -> handleItemClick(title, streamUrl, image, v));
        final PopupMenu popupMenu = new PopupMenu(context, holder.layout);
        popupMenu.getMenuInflater().inflate(R.menu.menu_channel, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener((menuItem) -> handleMenuItem(streamUrl, image, item, menuItem));
        // When prefs.isPipe() is true, the popup menu is built but no long press opens it.
        if (!prefs.isPipe()) {
            holder.rootLayout.setOnLongClickListener((v) -> showMenu(popupMenu, v));
        }
    }

    private void handleItemClick(String title, String streamUrl, String image, View v) {

        // Any exception from the callback or from starting the player is only printed, so the tap
        // ends with nothing visible.
        try {
            if (adManager != null) {
                if (!adManager.showInterstitialIfDue()) {
                    // Expanded rows pass title, stream and image to the callback instead of
                    // opening the player.
                    if (expanded) {
                        clickCallback.onAction(title, streamUrl, image);
                    } else {
                        playVideo(title, streamUrl, image);
                    }
                }
            } else {
                // With no AdManager the player always starts, whatever expanded says.
                playVideo(title, streamUrl, image);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private boolean handleMenuItem(String streamUrl, String image, VideoItem item, MenuItem menuItem) {

        // Every id returns true, so the click is always reported as handled.
        switch (menuItem.getItemId()) {
            case R.id.addFavo:
                if (adManager != null) {
                    if (!adManager.showInterstitialIfDue()) {
                        // The stream URL is the favorite key, so adding the same stream again
                        // shows the failure toast instead of inserting.
                        if (!favorites.isFavorite(streamUrl)) {
                            favorites.insertFavorite(streamUrl, image, item.title);
                            AppUtils.showToast(context, resources.getString(R.string.add_favorite_succes));
                        } else {
                            AppUtils.showToast(context, resources.getString(R.string.add_favorite_failed));
                        }
                    }
                } else {
                    if (!favorites.isFavorite(streamUrl)) {
                        favorites.insertFavorite(streamUrl, image, item.title);
                        AppUtils.showToast(context, resources.getString(R.string.add_favorite_succes));
                    } else {
                        AppUtils.showToast(context, resources.getString(R.string.add_favorite_failed));
                    }
                }
                break;
            case R.id.copyLink:
                if (adManager != null) {
                    if (!adManager.showInterstitialIfDue()) {
                        AppUtils.copyToClipboard(context, streamUrl);
                    }
                } else {
                    AppUtils.copyToClipboard(context, streamUrl);
                }
                break;
            case R.id.downWiith:
                if (adManager != null) {
                    if (!adManager.showInterstitialIfDue()) {
                        openWithChooser(item);
                    }
                } else {
                    openWithChooser(item);
                }
                break;
            case R.id.openEx:
                if (adManager != null) {
                    if (!adManager.showInterstitialIfDue()) {
                        openInBrowser(item);
                    }
                } else {
                    openInBrowser(item);
                }
                break;
            case R.id.channel:
                if (adManager != null) {
                    if (!adManager.showInterstitialIfDue()) {
                        downloadVideo(item);
                    }
                } else {
                    downloadVideo(item);
                }
                break;
        }
        return true;
    }

    /**
     * Returning true consumes the long press, so its release does not also count as a tap.
     */
    private static boolean showMenu(PopupMenu popupMenu, View v) {
        popupMenu.show();
        return true;
    }

    private void playVideo(String title, String streamUrl, String image) {
        // When Core.signed returns false, the tap does nothing.
        if (Core.signed(context)) {
            Intent intent = new Intent(context, MediaPlayer.class);
            intent.putExtra("stream", streamUrl);
            intent.putExtra("title", title);
            intent.putExtra("thumbnail", image);
            // A non-Activity context starts the player in a task of its own.
            if (activity == null) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            if (activity != null) {
                activity.overridePendingTransition(R.anim.from_right, R.anim.to_left);
            }
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void addItems(final List<VideoItem> newItems) {
        // Appending 5 items to 12 reports rows 12 to 16 as inserted.
        final int positionStart = items.size();
        final int itemCount = newItems.size();
        items.addAll(newItems);
        notifyItemRangeInserted(positionStart, itemCount);
    }

    public void clearItems() {
        // The same list object is emptied in place, and every position is reported changed.
        items.clear();
        notifyDataSetChanged();
    }

    private void downloadVideo(final VideoItem item) {
        // A missing or disabled downloads provider means nothing is queued and no message is
        // shown.
        if (isDownloadManagerEnabled()) {
            final DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            if (downloadManager != null) {
                final String url = item.url;
                final String title = item.title + ".mp4";
                final DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                request.setTitle(title);
                request.setDescription(context.getResources().getString(R.string.app_name) + " " + context.getPackageName());
                request.setVisibleInDownloadsUi(true);
                // The file lands in the public Downloads folder as the title plus ".mp4".
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "/" + title);
                downloadManager.enqueue(request);
            }
        }
    }

    private void openWithChooser(final VideoItem item) {
        final String url = item.url;
        try {
            final Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            intent.setType("application/octet-stream");
            intent.setDataAndType(Uri.parse(url), "video/*");
            context.startActivity(Intent.createChooser(intent, resources.getString(R.string.app_name)));
        } catch (android.content.ActivityNotFoundException
                | NullPointerException
                | IllegalArgumentException ignored) {
            AppUtils.showToast(context, resources.getString(R.string.no_apps));
        }
    }

    private void openInBrowser(final VideoItem item) {
        final String url = item.url;
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        try {
            context.startActivity(intent);
        } catch (android.content.ActivityNotFoundException ignored) {
            AppUtils.showToast(context, resources.getString(R.string.no_apps));
        }
    }

    private boolean isDownloadManagerEnabled() {
        // Returns false when the downloads provider package is absent or disabled by the system or
        // the user, and true otherwise.
        final PackageManager packageManager = context.getPackageManager();
        try {
            packageManager.getPackageInfo("com.android.providers.downloads", 0);
            int state = packageManager.getApplicationEnabledSetting("com.android.providers.downloads");
            if (state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                    || state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER) {
                return false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Receives the title, stream URL and resolved image URL when a row is tapped in expanded mode
     * and no ad was shown.
     */
    public interface ClickCallback {
        void onAction(final String title, final String streamUrl, final String image);
    }
}

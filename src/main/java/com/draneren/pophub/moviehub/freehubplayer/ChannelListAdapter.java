/*
 * Binds a growing list of VideoItem records to RecyclerView cards and routes taps to the player, a
 * popup menu of actions, or an interstitial ad. onBindViewHolder resolves the thumbnail URL,
 * chooses a large or small card by position, and wires the tap and popup menu. The long press and
 * the options button are wired only when prefs allow it. When an ad is shown, the action the tap
 * asked for does not run, and the user must tap again. The resources field is only set in
 * onCreateViewHolder, so the toast-showing menu handlers depend on a holder having been created
 * first.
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
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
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

public class ChannelListAdapter extends RecyclerView.Adapter<ChannelListAdapter.ChannelViewHolder>{

    private final Context context;
    /**
     * Not final, because clearItems swaps in a new list.
     */
    private ArrayList<VideoItem> items;
    private final FavoriteDatabase favorites;
    /**
     * Stays null when the context is not an Activity. It is used for the slide transition after
     * starting the player.
     */
    private Activity activity;
    private final AppPrefs prefs;
    /**
     * Read once in the constructor; its imageUrl prefixes image paths that are not already URLs.
     */
    private final HostedConfig serverConfig;
    /**
     * Null until the first onCreateViewHolder call.
     */
    private Resources resources;
    private final AdManager adManager;

    public class ChannelViewHolder extends RecyclerView.ViewHolder {
        private final RelativeLayout rootLayout;
        private final SimpleDraweeView thumbnail;
        private final AppCompatTextView typeView;
        private final AppCompatTextView titleView;
        private final AppCompatTextView durationView;
        private final AppCompatTextView ratingView;
        private final AppCompatTextView viewersView;
        private final AppCompatImageView optionsButton;
        private final RelativeLayout adapterLayout;

        private ChannelViewHolder(View view) {
            super(view);
            rootLayout = view.findViewById(R.id.root);
            thumbnail = view.findViewById(R.id.thumbnails);
            typeView = view.findViewById(R.id.types);
            titleView = view.findViewById(R.id.titles);
            durationView = view.findViewById(R.id.durasis);
            ratingView = view.findViewById(R.id.ratings);
            viewersView = view.findViewById(R.id.viewers);
            optionsButton = view.findViewById(R.id.options);
            adapterLayout = view.findViewById(R.id.reAdapter);
        }
    }

    public ChannelListAdapter(Context context, AdManager adManager) {
        this.context = context;
        this.adManager = adManager;
        this.prefs = new AppPrefs(context);
        this.serverConfig = prefs.getHosted();
        items = new ArrayList<>();
        favorites = new FavoriteDatabase(context);
        // A failed cast only prints the stack trace and leaves activity null.
        try {
            this.activity = (Activity) context;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    public ChannelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.simon_adapter, parent, false);
        this.resources = context.getResources();
        return new ChannelViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ChannelViewHolder holder, int index) {
        final VideoItem item = items.get(index);

        final String image;
        // Any value beginning with "http" (including "https") is used as is. Otherwise the
        // configured prefix is added, so imageUrl "X/" and images "a.jpg" give "X/a.jpg".
        if(item.images.startsWith("http")){
            image = item.images;
        }else{
            image = serverConfig.imageUrl + item.images;
        }

        final String streamUrl = item.url;

        holder.thumbnail.setImageURI(image);

        // Every 15th item is shown as a large card with details
        if (index % 15 == 0) {
            // Holders are reused across positions, so each branch sets the sizes and visibilities
            // it relies on. On a 1080 px wide screen the large thumbnail is 360 px tall, against
            // 180 px in the small branch.
            holder.thumbnail.getLayoutParams().height = AppUtils.getScreenWidth() / 3;
            holder.thumbnail.setPadding(0, 0, 0, 0);
            holder.optionsButton.getLayoutParams().width = AppUtils.getScreenHeight() / 12;
            holder.optionsButton.getLayoutParams().height = AppUtils.getScreenHeight() / 12;
            // Type and rating text are still filled in, but both views stay hidden on the large
            // card.
            holder.typeView.setVisibility(View.GONE);
            holder.typeView.setText(item.category);
            holder.titleView.setText(item.title);
            holder.durationView.setText(item.duration);
            holder.ratingView.setVisibility(View.GONE);
            holder.ratingView.setText(item.rating);
            holder.viewersView.setText(AppUtils.formatCount(item.views) + " view");
            holder.adapterLayout.setBackground(ContextCompat.getDrawable(context, R.drawable.bgadapter));
            holder.durationView.setVisibility(View.VISIBLE);
            holder.titleView.setVisibility(View.VISIBLE);
            holder.viewersView.setVisibility(View.VISIBLE);
            holder.optionsButton.setVisibility(View.VISIBLE);
            holder.adapterLayout.setVisibility(View.VISIBLE);
        } else {
            holder.thumbnail.getLayoutParams().height = AppUtils.getScreenWidth() / 6;
            holder.thumbnail.setPadding(3, 3, 3, 3);
            // Small cards hide the details area and the view count, showing only the padded
            // thumbnail.
            holder.adapterLayout.setVisibility(View.GONE);
            holder.viewersView.setVisibility(View.GONE);
        }

        holder.rootLayout.setOnClickListener(v -> openPlayer(streamUrl, item, image, v));

        // A new menu is built on every bind and anchored to this row, so its handler always
        // carries the item bound at this position.
        final PopupMenu popupMenu = new PopupMenu(context, holder.rootLayout);
        popupMenu.getMenuInflater().inflate(R.menu.menu_channel, popupMenu.getMenu());

        popupMenu.setOnMenuItemClickListener(menuItem -> handleMenuItem(streamUrl, image, item, menuItem));

        // Outside this condition no listener is attached here for the options button or the long
        // press.
        if (!prefs.isPipe() && prefs.isDownload()) {
            holder.optionsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // If an ad is shown, the menu does not open on this tap.
                    if (!adManager.showInterstitialIfDue())
                        popupMenu.show();
                }
            });

            holder.rootLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    popupMenu.show();
                    // Returning true consumes the long press, so its release does not also open
                    // the player.
                    return true;
                }
            });
        }
    }

    private void openPlayer(String streamUrl, VideoItem item, String image, View v) {
        // An ad that is shown takes the place of opening the player on this tap.
        if (!adManager.showInterstitialIfDue()) {
            Intent intent = new Intent(context, MediaPlayer.class);
            intent.putExtra("stream", streamUrl);
            intent.putExtra("title", item.title);
            intent.putExtra("thumbnail", image);
            // A non-Activity context starts the player in a task of its own.
            if (activity == null) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The stream URL, title and resolved thumbnail URL travel as extras under the keys
            // "stream", "title" and "thumbnail".
            context.startActivity(intent);

            if (activity != null) {
                // The transition is applied straight after startActivity, which is where
                // overridePendingTransition takes effect.
                activity.overridePendingTransition(R.anim.from_right, R.anim.to_left);
            }
        }
    }

    private boolean handleMenuItem(String streamUrl, String image, VideoItem item, MenuItem menuItem) {
        // All five actions follow the same pattern: an interstitial check when an AdManager
        // exists, and the action only if no ad was shown. Every id, including unmatched ones,
        // returns true to mark the click handled.
        switch (menuItem.getItemId()) {
            case R.id.addFavo:
                if (adManager != null) {
                    if (!adManager.showInterstitialIfDue()) {
                        // Favorites are keyed by stream URL, so adding the same stream twice shows
                        // the failure toast and inserts nothing.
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

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void addItems(final List<VideoItem> newItems) {
        // With 20 items and 10 new ones, rows 20 to 29 are reported as inserted, so existing rows
        // are not rebound.
        final int positionStart = items.size();
        final int itemCount = newItems.size();
        items.addAll(newItems);
        notifyItemRangeInserted(positionStart, itemCount);
    }

    public void clearItems() {
        // A fresh list replaces the old one, and every position is reported changed.
        items = new ArrayList<>();
        notifyDataSetChanged();
    }

    private void downloadVideo(final VideoItem item) {
        // If the downloads provider is missing or disabled, nothing is queued and no message is
        // shown.
        if (isDownloadManagerEnabled()) {
            final DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            if (downloadManager != null) {
                final String url = item.url;
                // A title "Clip" gives the file Downloads/Clip.mp4, and the same text is used as
                // the notification title.
                final String title = item.title + ".mp4";
                final DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                // Either mobile data or Wi-Fi may carry the download.
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                request.setTitle(title);
                request.setDescription(context.getResources().getString(R.string.app_name) + " " + context.getPackageName());
                request.setVisibleInDownloadsUi(true);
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
            // The same toast covers a missing app, a null URL and a rejected intent.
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
        // Returns true when the system downloads provider is installed and not disabled by the
        // system or the user. A missing package returns false.
        final PackageManager packageManager = context.getPackageManager();
        try {
            packageManager.getPackageInfo("com.android.providers.downloads", 0);
            int state = packageManager.getApplicationEnabledSetting("com.android.providers.downloads");
            if (state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                    || state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER) {
                return false;
            }
        } catch (PackageManager.NameNotFoundException ignored) {
            ignored.printStackTrace();
            return false;
        }
        return true;
    }


}

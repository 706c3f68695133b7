/*
 * Shows a growing list of VideoItem cards and routes taps to playback, favorites, download,
 * clipboard, chooser or browser actions. appendItems adds pages at the end, and clearItems empties
 * the list. Each bind resolves the thumbnail URL against the stored hosted image base and wires a
 * tap to MediaPlayer. When prefs enable download and disable pipe, it also wires a popup menu.
 * Most actions first call AdManager.showInterstitialIfDue and run only when it returns false.
 */
package com.draneren.pophub.moviehub.freehubplayer;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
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

public class VideoListAdapter extends RecyclerView.Adapter<VideoListAdapter.VideoHolder> {

    private final Context context;
    private final AppPrefs prefs;
    private ArrayList<VideoItem> items;
    private Activity activity;
    private Resources resources;
    /**
     * Opened once per adapter and used for the favorite check and insert, keyed by stream URL.
     */
    private final FavoriteDatabase favorites;
    /**
     * handleMenuItem runs actions directly when this is null, but playVideo and the menu-button
     * click call it without a check, so those paths need a non-null guard.
     */
    private final AdManager guard;

    public VideoListAdapter(Context context, AdManager adsHelper) {
        this.context=context;
        guard = adsHelper;
        prefs = new AppPrefs(context);
        items = new ArrayList<>();
        favorites = new FavoriteDatabase(context);
        // A context that is not an Activity leaves activity null, which makes playVideo launch in
        // a new task without a transition.
        try{
            activity = (Activity) context;
        }catch (ClassCastException e){
            e.printStackTrace();
        }
    }

    @Override
    public VideoHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateHolder(parent, viewType); }

    @Override
    public void onBindViewHolder(VideoHolder holder, int position) {
        bindHolder(holder, position); }

    @Override
    public int getItemCount() {
        return items.size(); }

    public class VideoHolder extends RecyclerView.ViewHolder {
        private final RelativeLayout root; private final RelativeLayout container; private final SimpleDraweeView thumbnail;
        private final AppCompatTextView type, title, duration, rating, viewers; private final AppCompatImageView menuButton;
        private VideoHolder(View itemView) {
            super(itemView);
            root = itemView.findViewById(R.id.root);
            container = itemView.findViewById(R.id.reAdapter);
            thumbnail = itemView.findViewById(R.id.thumbnails);
            type = itemView.findViewById(R.id.types);
            title = itemView.findViewById(R.id.titles);
            duration = itemView.findViewById(R.id.durasis);
            rating = itemView.findViewById(R.id.ratings);
            viewers = itemView.findViewById(R.id.viewers);
            menuButton = itemView.findViewById(R.id.options); } }

    public VideoHolder inflateHolder(ViewGroup parent, int type) {
        View view = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.simon_adapter, parent, false);
        // Only set here, and read by the menu toasts and openChooser, which run after some holder
        // has been inflated.
        resources = context.getResources();
        return new VideoHolder(view);
    }

    public void bindHolder(VideoHolder viewHolder, int position) {
        // getHosted parses the stored JSON on every bind. Relative image paths get the hosted
        // imageUrl prefix; for example, base img/ and a.jpg give img/a.jpg, while values starting
        // with http pass through. A null images value or a missing hosted config throws here.
        final VideoItem item  = items.get(position); String thumbnailUrl = item.images; final HostedConfig hosted = prefs.getHosted();
        if (!item.images.startsWith("http")) thumbnailUrl = hosted.imageUrl + item.images; final String streamUrl = item.url;
        viewHolder.thumbnail.setImageURI(thumbnailUrl);
        viewHolder.type.setText(item.category);
        // Duration and viewers are always hidden, and the container's background and visibility
        // are reset on every bind because holders are recycled.
        viewHolder.duration.setVisibility(View.GONE);
        viewHolder.viewers.setVisibility(View.GONE);
        viewHolder.title.setText(item.title);
        viewHolder.rating.setText(item.rating);
        // The menu button is a square one twelfth of the screen height (1920 gives 160 pixels),
        // and the thumbnail is one third of the screen width high (1080 gives 360).
        viewHolder.menuButton.getLayoutParams().width = AppUtils.getScreenHeight() / 12;
        viewHolder.menuButton.getLayoutParams().height = AppUtils.getScreenHeight() / 12;
        viewHolder.thumbnail.getLayoutParams().height = AppUtils.getScreenWidth() / 3;
        viewHolder.thumbnail.setPadding(0,0,0,0);
        viewHolder.container.setBackground(ContextCompat.getDrawable(context, R.drawable.bgadapter));
        viewHolder.container.setVisibility(View.VISIBLE);

        final String img = thumbnailUrl;
        viewHolder.root.setOnClickListener(v -> playVideo(item,img,v));
        // A new PopupMenu is built on each bind, anchored to this holder's button, and the
        // listeners below capture it.
        final PopupMenu menu = new PopupMenu(context, viewHolder.menuButton);
        menu.getMenuInflater().inflate(R.menu.menu_channel, menu.getMenu());
        menu.setOnMenuItemClickListener(mItem -> handleMenuItem(streamUrl,img,item,mItem));
	    // Only when download is on and pipe is off does the menu get listeners; otherwise none are
	    // set here, so a recycled holder keeps whatever listeners an earlier bind set.
	    if(!prefs.isPipe() && prefs.isDownload()) {
		    viewHolder.menuButton.setOnClickListener(new View.OnClickListener() {
			    @Override
			    public void onClick(View v) {
				    // When an interstitial is shown, the menu stays closed for this tap.
				    if (!guard.showInterstitialIfDue()) {
					    menu.show();
				    }
			    }
		    });
		    viewHolder.root.setOnLongClickListener(new View.OnLongClickListener() {
			    @Override
			    public boolean onLongClick(View v) {
				    menu.show();
				    // consumed, so the release does not also start playback
				    return true;
			    }
		    });
	    }
    }

	/**
	 * The stream extra is the raw item url and the thumbnail is the resolved URL from bind;
	 * nothing launches if an ad was shown.
	 */
	private void playVideo(VideoItem item, String thumbnail, View v){
		if(!guard.showInterstitialIfDue()) {
			final Intent player = new Intent(context, MediaPlayer.class);
			player.putExtra("stream", item.url);
			player.putExtra("title", item.title);
			player.putExtra("thumbnail", thumbnail);
			// A non-Activity context starts the player in a task of its own.
			if (activity == null) player.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(player);
			if(activity != null)
				activity.overridePendingTransition(R.anim.from_right, R.anim.to_left);
		}
	}

	/**
	 * Each action runs directly when guard is null, otherwise only when no interstitial was shown.
	 * The method returns true for every id, including unknown ones, so every click counts as
	 * handled.
	 */
	private boolean handleMenuItem(String streamUrl, String thumbnail, VideoItem video, MenuItem item) {
		switch (item.getItemId()) {
			case R.id.addFavo:
				if(guard != null) {
					if(!guard.showInterstitialIfDue()) {
						// A stream URL already saved shows the failure toast instead of inserting
						// a duplicate.
						if (!favorites.isFavorite(streamUrl)) {
							favorites.insertFavorite(streamUrl, thumbnail, video.title);
							AppUtils.showToast(context, resources.getString(R.string.add_favorite_succes));
						} else
						AppUtils.showToast(context, resources.getString(R.string.add_favorite_failed));
					}
				} else  {
					if (!favorites.isFavorite(streamUrl)) {
						favorites.insertFavorite(streamUrl, thumbnail, video.title);
						AppUtils.showToast(context, resources.getString(R.string.add_favorite_succes));
					} else
					AppUtils.showToast(context, resources.getString(R.string.add_favorite_failed));
				}
				break;
			case R.id.channel:
				if(guard != null) {
					if(!guard.showInterstitialIfDue()) {
						downloadVideo(video);
					}
				} else  downloadVideo(video);
				break;
			case R.id.copyLink:
				if(guard != null) {
					if(!guard.showInterstitialIfDue()) {
						AppUtils.copyToClipboard(context, streamUrl);
					}
				} else AppUtils.copyToClipboard(context, streamUrl);
				break;
			case R.id.downWiith:
				if(guard != null) {
					if(!guard.showInterstitialIfDue()) {
						openChooser(video);
					}
				} else  openChooser(video);
				break;
			case R.id.openEx: if(guard != null) {
				if(!guard.showInterstitialIfDue()) {
					openInBrowser(video);
				}
			} else openInBrowser(video);
			break;
		}
		return true;
	}

	/**
	 * Only the new range is notified; for example, 10 existing plus 5 new items signals positions
	 * 10 to 14. The elements are added to items, not the passed list kept.
	 */
	public void appendItems(List<VideoItem> streamItemList) {
		int currentCount = items.size();
		int dataCount    = streamItemList.size();
		items.addAll(streamItemList);
		notifyItemRangeInserted(currentCount, dataCount);
	}

	public void clearItems() {
		// Swaps in an empty list and redraws everything.
		items = new ArrayList<>();
		notifyDataSetChanged();
	}

	private void downloadVideo(VideoItem item) {
		// Does nothing when the system download provider is missing or disabled, or when the
		// service is unavailable.
		if(isDownloadEnabled()) {
			DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
			if(manager != null) {
				String url = item.url;
				// The file name is the title plus .mp4; for example, Clip becomes Clip.mp4 in the
				// public Downloads directory.
				String fileName = item.title + ".mp4";

				DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
				// Wi-Fi or mobile data may be used, and a notification shows on completion;
				// enqueue hands the job to the system, and this method does not wait.
				request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
				request.allowScanningByMediaScanner();
				request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
				request.setTitle(fileName);
				request.setDescription(context.getResources().getString(R.string.app_name) + " " + context.getPackageName());
				request.setVisibleInDownloadsUi(true);
				request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "/" + fileName);
				manager.enqueue(request);
			}
		}
	}

	private void openChooser(VideoItem item){

		String url = item.url;
		try {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));
			intent.setType("application/octet-stream");
			intent.setDataAndType(Uri.parse(url), "video/*");
			context.startActivity(Intent.createChooser(intent, resources.getString(R.string.app_name)));
		} catch (ActivityNotFoundException | NullPointerException | IllegalArgumentException ex) {
			AppUtils.showToast(context, resources.getString(R.string.no_apps));
		}
	}

	private void openInBrowser(VideoItem item) {
		String url = item.url;
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		try {
			context.startActivity(i);
		} catch (ActivityNotFoundException ex) {
			AppUtils.showToast(context, resources.getString(R.string.no_apps));
		}
	}

	/**
	 * Checks the system download provider package: true only when it is installed and not disabled
	 * by the user or the system; a missing package gives false.
	 */
	private boolean isDownloadEnabled() {
		PackageManager pm = context.getPackageManager();
		try{
			pm.getPackageInfo("com.android.providers.downloads", 0);
			int state = pm.getApplicationEnabledSetting("com.android.providers.downloads");
			// The default and enabled states both count as enabled.
			if(state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER || state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
				return false;
			} else  {
				return true;
			}
		} catch (PackageManager.NameNotFoundException e) {e.printStackTrace();}
		return false;
	}
}

/*
 * Shows watch-history rows loaded from HistoryDatabase as string maps keyed stream, thumbnail and
 * title. A row tap may first show an interstitial through AdManager. If no ad was shown and
 * Core.signed passes, the tap opens MediaPlayer with the three values as extras. refresh reloads
 * the whole list from the database and redraws all rows.
 */
package com.draneren.pophub.moviehub.freehubplayer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.LinearLayoutCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.HashMap;

public class HistoryListAdapter extends RecyclerView.Adapter<HistoryListAdapter.HistoryViewHolder> {

    private final Context context;
    private final AdManager guard;
    /**
     * Replaced as a whole by refresh and never changed in place.
     */
    private ArrayList<HashMap<String,String>> items;
    private AppPrefs prefs;
    private Resources resources;
    private final HistoryDatabase dataSource;
    private Activity activity;

    public HistoryListAdapter(Context context, AdManager adsHelper, HistoryDatabase source) {
        this.context=context;
        this.guard=adsHelper;
        prefs = new AppPrefs(context);
        dataSource = source;
        items = this.dataSource.getHistory();
        // A context that is not an Activity leaves activity null, and play uses that to choose a
        // new-task launch and skip the transition.
        try {
            activity = (Activity) context;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    public HistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(HistoryViewHolder holder, int position) {
         bindHolder(holder, position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class HistoryViewHolder extends RecyclerView.ViewHolder {
        private final RelativeLayout root;
        private final LinearLayoutCompat layout;
        private final SimpleDraweeView thumb;
        private final AppCompatTextView title, viewer;

        private HistoryViewHolder(View itemView) {
            super(itemView);
            root = itemView.findViewById(R.id.root);
            layout = itemView.findViewById(R.id.layoutCompat);
            thumb = itemView.findViewById(R.id.thumb);
            title = itemView.findViewById(R.id.title);
            viewer = itemView.findViewById(R.id.viewer);
        }
    }

    public HistoryViewHolder inflateHolder(ViewGroup parent, int type) {
        View view = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.adapter_videos_more, parent, false);
        resources = context.getResources();
        return new HistoryViewHolder(view);
    }

    public void bindHolder(HistoryViewHolder viewHolder, int position) {
       HashMap<String,String> item  = items.get(position);
        String stream  = item.get("stream");
        String thumbnail  = item.get("thumbnail");
        String title    = item.get("title");
        // Sizes come from the screen width on every bind; for example, 1080 pixels wide gives 270
        // by 154 (1080 / 7 rounded down).
        viewHolder.thumb.getLayoutParams().width = AppUtils.getScreenWidth() / 4;
        viewHolder.thumb.getLayoutParams().height = AppUtils.getScreenWidth() / 7;
        viewHolder.thumb.setPadding(0,0,0,0);
        viewHolder.title.setText(title);
        viewHolder.thumb.setImageURI(thumbnail);
        // The lambda captures this row's values, so a recycled holder gets a new listener for its
        // current item on each bind.
        viewHolder.root.setOnClickListener(v -> tryPlay(stream,thumbnail,title,v));
    }

	/**
	 * When guard reports that it showed an interstitial, this tap does not play, and playback does
	 * not resume after the ad. A null guard plays directly, and any exception, including one from
	 * play, is only logged.
	 */
	private void tryPlay(String stream, String thumb, String title, View v){
        try{
            if(guard != null){
                if(!guard.showInterstitialIfDue()){
                    play(stream,thumb,title);
                }
            } else {
                play(stream,thumb,title);
            }
        }catch (Exception e){ e.printStackTrace();}
    }

    private void play(String streamUrl, String thumbnail, String title){
        // When Core.signed returns false, the tap does nothing.
        if(Core.signed(context)){
            final Intent player = new Intent(context, MediaPlayer.class);
            player.putExtra("stream",streamUrl);
            player.putExtra("thumbnail",thumbnail);
            player.putExtra("title",title);
            // A non-Activity context starts the player in a task of its own.
            if(activity == null) player.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(player);
            if(activity != null)
            activity.overridePendingTransition(R.anim.from_right, R.anim.to_left);
        }
    }

    /**
     * Re-reads the full history and redraws every row.
     */
    public void refresh(){
        items = dataSource.getHistory();
        notifyDataSetChanged();
    }
}

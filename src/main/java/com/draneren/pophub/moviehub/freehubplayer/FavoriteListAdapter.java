/*
 * Shows the stored favorites in a RecyclerView and lets the user delete or play each one. The list
 * is read once from FavoriteDatabase in the constructor and then kept in memory. Deleting removes
 * the database rows first and then the in-memory entry, so the two stay in step. The delete button
 * and the row click both call AdManager.showInterstitialIfDue first, and their action runs only
 * when it returns false. Playing opens MediaPlayer with the stream, title and thumbnail as extras.
 */
package com.draneren.pophub.moviehub.freehubplayer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.HashMap;

public class FavoriteListAdapter extends RecyclerView.Adapter<FavoriteListAdapter.FavoriteViewHolder> {
 
    private final Context context;
    private final AppPrefs prefs;
    private final FavoriteDatabase database;
    private final AdManager adController;
    /**
     * Snapshot taken in the constructor: favorites added to the database later do not appear until
     * a new adapter is built.
     */
    private ArrayList<HashMap<String, String>> items;
    private Resources resources;
    /**
     * Null when the context is not an Activity, in which case no slide transition is applied after
     * starting the player.
     */
    private Activity activity;

    public FavoriteListAdapter(Context context, AdManager adController, FavoriteDatabase database) {
        this.items = database.getFavorites();
        this.context = context;
        this.adController = adController;
        this.database = database;
        this.prefs = new AppPrefs(context);
        try {
            this.activity = (Activity) context;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    public FavoriteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.simon_adapter, parent, false);
        resources = context.getResources();
        return new FavoriteViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final FavoriteViewHolder holder, int position) {
        // Indexes items by the holder's adapter position rather than by the position argument.
        final int adapterPosition = holder.getAdapterPosition();
        HashMap<String, String> model = items.get(adapterPosition);
        final String stream = model.get("stream");
        final String title = model.get("title");
        final String thumbnail = model.get("thumbnail");
        // Sizes are recomputed from the screen on every bind. The thumbnail is a third of the
        // screen height, and the delete icon is a fourteenth of the screen width on each side,
        // which is 77 pixels on a 1080-pixel-wide screen.
        holder.thumbnail.getLayoutParams().height = AppUtils.getScreenHeight() / 3;
        holder.thumbnail.setPadding(0, 0, 0, 0);
        holder.container.setBackground(ContextCompat.getDrawable(context, R.drawable.bgadapter));
        holder.container.setVisibility(View.VISIBLE);
        holder.optionsButton.getLayoutParams().width = AppUtils.getScreenWidth() / 14;
        holder.optionsButton.getLayoutParams().height = AppUtils.getScreenWidth() / 14;
        holder.optionsButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_delete));
        holder.optionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When this returns true the tap does nothing else, so the user must tap again to
                // delete.
                if(!adController.showInterstitialIfDue()){
                    // the position may have shifted since binding
                    int currentPosition = holder.getAdapterPosition();
                    if (currentPosition != RecyclerView.NO_POSITION) {
                        // The stream captured at bind time still names the row's database entries
                        // even after the row has moved.
                        removeItem(stream, currentPosition);
                    }
                }

            }
        });
        holder.title.setText(title);
        // SimpleDraweeView loads the image from the stored URI string.
        holder.thumbnail.setImageURI(thumbnail);
        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!adController.showInterstitialIfDue()){
                    Intent intent = new Intent(context, MediaPlayer.class);
                    intent.putExtra("stream", stream);
                    intent.putExtra("title", title);
                    intent.putExtra("thumbnail", thumbnail);
                    // A non-Activity context starts the player in a task of its own.
                    if(activity == null){intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);}
                    context.startActivity(intent);
                    if(activity != null){activity.overridePendingTransition(R.anim.from_right,R.anim.to_left);}
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Removes every database row for the stream, then the list entry at the given position. An
     * out-of-range position is only logged, and the database delete has already happened by then.
     */
    private void removeItem(String stream, int adapterPosition) {
        database.removeFavorite(stream);
        try {
            items.remove(adapterPosition);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        // An empty list or removal of the first row triggers a full refresh, and any other
        // position uses notifyItemRemoved so the row animates out. For example, removing position
        // 2 of 5 animates, while removing position 0 redraws every row.
        if (getItemCount() == 0 || adapterPosition == 0) {
            notifyDataSetChanged();
        } else {
            notifyItemRemoved(adapterPosition);
        }
    }

    /**
     * Caches the views of one inflated row so they are looked up once per holder rather than on
     * every bind.
     */
    public class FavoriteViewHolder extends RecyclerView.ViewHolder {
        private final RelativeLayout root, container;
        private final SimpleDraweeView thumbnail;
        private final AppCompatTextView title, type, duration, rating, views;
        private final AppCompatImageView optionsButton;

        private FavoriteViewHolder(View v) {
            super(v);
            root = v.findViewById(R.id.root);
            container = v.findViewById(R.id.reAdapter);
            optionsButton = v.findViewById(R.id.options);
            thumbnail = v.findViewById(R.id.thumbnails);
            title = v.findViewById(R.id.titles);
            duration = v.findViewById(R.id.durasis);
            views = v.findViewById(R.id.viewers);
            type = v.findViewById(R.id.types);
            rating = v.findViewById(R.id.ratings);
        }
    }
}

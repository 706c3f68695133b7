package com.draneren.pophub.moviehub.freehubplayer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;

public class LocalMovieAdapter extends RecyclerView.Adapter<LocalMovieAdapter.LocalMovieViewHolder> {

    /**
     * Rows follow the array's order, and its length is the item count.
     */
    private final File[] files;
    private final Context context;
    private final AdManager adManager;
    private Activity activity;

    public LocalMovieAdapter(Context context, AdManager adManager, File[] files) {
        this.files = files;
        this.context = context;
        this.adManager = adManager;
        try {
            // A failed cast is only logged and leaves activity null, so the click then skips the
            // fade transition.
            this.activity = (Activity) context;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    public LocalMovieViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.local_movie_adapter, parent, false);
        return new LocalMovieViewHolder(v);
    }

    @Override
    public void onBindViewHolder(LocalMovieViewHolder holder, int position) {
        File file = files[position];
        final String stream = file.getAbsolutePath();
        final String title = file.getName();
        holder.title.setText(title);
        holder.thumbnail.setImageURI(Uri.fromFile(new File(stream)));
        // Built once per bind and captured by the listener, so each row hands its own file to the
        // player.
        final PlayStream vid = new PlayStream();
        vid.title = title;
        vid.url = "file://" + stream;
        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!adManager.showInterstitialIfDue()){
                    Bundle b = new Bundle();
                    b.putSerializable("playStream", vid);
                    Intent i = new Intent(context, XPlayer.class);
                    i.putExtras(b);
                    // A non-Activity context starts the player in a task of its own.
                    if(activity == null){i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);}
                    context.startActivity(i);
                    if(activity != null){activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);}
                }

            }
        });
    }

    @Override
    public int getItemCount() {
        return files.length;
    }

    public class LocalMovieViewHolder extends RecyclerView.ViewHolder {
        private final SimpleDraweeView thumbnail;
        private final AppCompatTextView title;
        private final RelativeLayout root;

        private LocalMovieViewHolder(View v) {
            super(v);
            thumbnail = v.findViewById(R.id.thumbnail);
            title = v.findViewById(R.id.title);
            root = v.findViewById(R.id.root);
        }
    }

}

/*
 * Shows a fixed array of Content entries as thumbnail-and-title rows and passes the tapped entry
 * to a ContentClickListener. Rows are bound by array index, and each row's click handler keeps the
 * entry bound at that time.
 */
package com.draneren.pophub.moviehub.freehubplayer;

import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.facebook.drawee.view.SimpleDraweeView;

public class ContentAdapter extends RecyclerView.Adapter<ContentAdapter.ContentViewHolder> {

    public interface ContentClickListener {
        void onContentClick(final Content content);
    }

    /**
     * The array reference is stored as passed, and its length sets the row count.
     */
    private final Content[] items;
    private final ContentClickListener listener;

    public class ContentViewHolder extends RecyclerView.ViewHolder {
        private final LinearLayout rootLayout;
        private final SimpleDraweeView thumbnail;
        private final AppCompatTextView titleView;

        private ContentViewHolder(View view) {
            super(view);
            rootLayout = view.findViewById(R.id.root);
            thumbnail = view.findViewById(R.id.thumb);
            titleView = view.findViewById(R.id.title);
        }
    }

    public ContentAdapter(final Content[] items, final ContentClickListener listener) {
        this.items = items;
        this.listener = listener;
    }

    @Override
    public ContentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_content, parent, false);
        return new ContentViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ContentViewHolder holder, int index) {
        final Content item = items[index];
        // The icon string goes straight to the image view as a URI, with no prefix added.
        holder.thumbnail.setImageURI(item.icon);
        holder.titleView.setText(item.title);
        holder.rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener given at construction must be non-null, or this tap throws
                // NullPointerException.
                listener.onContentClick(item);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.length;
    }
}

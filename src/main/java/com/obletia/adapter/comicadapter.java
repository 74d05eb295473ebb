/*
 * Shows list_comic entries in a RecyclerView: each bound row gets the title, a cover loaded by
 * Glide, a completed mark shown only for finished comics, and a tap that starts vwcomic with id,
 * title and cover. The adapter keeps the list it was given, so callers that change it through
 * getComicList must notify the adapter themselves.
 */
package com.obletia.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.obletia.R;
import com.obletia.activity.vwcomic;
import com.obletia.list.list_comic;

import java.util.List;

/**
 * Comic grid: cover, title and a mark on comics read to the end. A tap opens the reader.
 */
public class comicadapter
    extends
    RecyclerView.Adapter<comicadapter.holder> {

    private final Context context;
    /**
     * The same list object the caller passed; item count and binding read it directly.
     */
    private final List<list_comic> comicList;

    public comicadapter(Context context, List<list_comic> comicList) {
        this.context = context;
        this.comicList = comicList;
    }

    /**
     * The live list: load-more appends to it, then notifies.
     */
    public List<list_comic> getComicList() {
        return comicList;
    }

    @Override
    public holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_comic, parent, false);
        return new holder(view);
    }

    @Override
    public void onBindViewHolder(holder holder, int position) {
        list_comic item = comicList.get(position);
        holder.title.setText(item.getTitle());
        // Set on every bind because recycled holders keep the last state; GONE frees the mark's
        // space.
        holder.completed.setVisibility(item.isCompleted() ? View.VISIBLE : View.GONE);
        // centerCrop fills the cover view, cropping what overflows.
        Glide.with(holder.cover.getContext()).load(item.getCover()).centerCrop().into(holder.cover);
        // Replaced on every bind, so a recycled row opens the comic it now shows.
        holder.itemView.setOnClickListener(v -> context.startActivity(new Intent(context, vwcomic.class)
            .putExtra("comicID", item.getId())
            .putExtra("title", item.getTitle())
            .putExtra("cover", item.getCover())));
    }

    @Override
    public int getItemCount() {
        return comicList.size();
    }

    public static class holder
        extends
        RecyclerView.ViewHolder {
        ImageView cover;
        TextView title;
        TextView completed;

        public holder(View itemView) {
            super(itemView);
            cover = itemView.findViewById(R.id.cover);
            title = itemView.findViewById(R.id.title);
            // The list_comic layout must contain views with ids cover, title and completed.
            completed = itemView.findViewById(R.id.completed);
        }
    }
}

/*
 * Fills a banner carousel from list_banner entries: onCreateHolder inflates the list_banner row,
 * and onBindView sets title and cover and attaches a tap that starts vwcomic with the entry's id,
 * title and cover as the comicID, title and cover extras.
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
import com.obletia.list.list_banner;
import com.youth.banner.adapter.BannerAdapter;

import java.util.List;

/**
 * Home banner: cover and title of each entry. A tap opens the reader.
 */
public class banneradapter
    extends
    BannerAdapter<list_banner, banneradapter.holder> {

    /**
     * Used only to start vwcomic when a banner is tapped.
     */
    private final Context context;

    public banneradapter(List<list_banner> bannerList, Context context) {
        super(bannerList);
        this.context = context;
    }

    @Override
    public holder onCreateHolder(ViewGroup parent, int viewType) {
        // Inflated against parent for its layout params but not attached to it.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_banner, parent, false);
        return new holder(view);
    }

    @Override
    public void onBindView(holder holder, list_banner item, int position, int size) {
        holder.title.setText(item.getTitle());
        // centerCrop fills the cover view, cropping what overflows.
        Glide.with(holder.cover.getContext()).load(item.getCover()).centerCrop().into(holder.cover);
        // The listener is replaced on every bind, so a reused holder opens the entry it now shows.
        holder.itemView.setOnClickListener(v -> context.startActivity(new Intent(context, vwcomic.class)
            .putExtra("comicID", item.getId())
            .putExtra("title", item.getTitle())
            .putExtra("cover", item.getCover())));
    }

    public static class holder
        extends
        RecyclerView.ViewHolder {
        ImageView cover;
        TextView title;

        public holder(View itemView) {
            super(itemView);
            // The list_banner layout must contain views with ids cover and title.
            cover = itemView.findViewById(R.id.cover);
            title = itemView.findViewById(R.id.title);
        }
    }
}

/*
 * Binds each reading-history record to a row that shows the title, chapter, page number and
 * last-read time, and loads the cover with Glide. Each row handles two taps. Tapping the row opens
 * vwcomic with the comic's ID, title and cover as extras. Tapping the delete icon passes the row's
 * current position to the listener set through setOnItemDeleteListener. The adapter reads the
 * supplied list directly and never removes items itself, so whoever handles deletes must change
 * that list and notify the adapter.
 */
package com.obletia.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.obletia.R;
import com.obletia.activity.vwcomic;
import com.obletia.list.list_history;

import java.util.List;

public class historyadapter
    extends
    RecyclerView.Adapter<historyadapter.holder> {

    private final Context context;
    private final List<list_history> historyList;
    /**
     * Stays null until a listener is set; while null, taps on the delete icon do nothing.
     */
    private OnItemDeleteListener deleteListener;

    public interface OnItemDeleteListener {
        void onDelete(int position);
    }

    public void setOnItemDeleteListener(OnItemDeleteListener listener) {
        this.deleteListener = listener;
    }

    public historyadapter(Context context, List<list_history> historyList) {
        this.context = context;
        this.historyList = historyList;
    }

    @Override
    public holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_history, parent, false);
        return new holder(view);
    }

    @Override
    public void onBindViewHolder(holder holder, int position) {
        list_history item = historyList.get(position);
        holder.title.setText(item.getComicTitle());
        holder.chaptername.setText("阅读至：" + item.getChapterName());
        // The stored image position is shown plus one, so a saved position of 4 reads as page 5.
        holder.imagepos.setText("第" + (item.getImagePosition() + 1) + "页");
        holder.readtime.setText(item.getLastReadTimeStr());

        Glide.with(holder.cover.getContext())
            .load(item.getComicCover())
            .centerCrop()
            .transition(DrawableTransitionOptions.withCrossFade())
            .into(holder.cover);

        // Each bind replaces both listeners, so a recycled holder always acts on the item it was
        // last bound to, not an earlier one.
        holder.gohistory.setOnClickListener(v -> {
            Intent intent = new Intent(context, vwcomic.class)
                .putExtra("comicID", item.getComicID())
                .putExtra("title", item.getComicTitle())
                .putExtra("cover", item.getComicCover());
            context.startActivity(intent);
        });

        holder.deleteBtn.setOnClickListener(v -> {
            if (deleteListener != null) {
                // The position is read when the tap happens rather than taken from the bind,
                // because earlier removals may have shifted this row. NO_POSITION means the row is
                // being removed or has no layout position yet, so the tap is dropped.
                int adapterPosition = holder.getAdapterPosition();
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    deleteListener.onDelete(adapterPosition);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return historyList.size();
    }

    /**
     * Looks up the row's views once when the holder is created, so binding only sets values.
     */
    public static class holder
        extends
        RecyclerView.ViewHolder {
        LinearLayout gohistory;
        ImageView cover;
        TextView title;
        TextView chaptername;
        TextView imagepos;
        TextView readtime;
        ImageView deleteBtn;

        public holder(View itemView) {
            super(itemView);
            gohistory = itemView.findViewById(R.id.gohistory);
            cover = itemView.findViewById(R.id.cover);
            title = itemView.findViewById(R.id.title);
            chaptername = itemView.findViewById(R.id.chaptername);
            imagepos = itemView.findViewById(R.id.imagepos);
            readtime = itemView.findViewById(R.id.readtime);
            deleteBtn = itemView.findViewById(R.id.delete_btn);
        }
    }
}

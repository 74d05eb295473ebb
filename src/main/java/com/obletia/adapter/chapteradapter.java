package com.obletia.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obletia.R;
import com.obletia.activity.main;
import com.obletia.activity.vwcomic;
import com.obletia.list.list_chapter;

import java.util.List;

/**
 * Chapter sheet of the reader. The chapter being read (vwcomic.chaptercheck) is drawn in the theme
 * color; a tap loads the tapped chapter in its place and records it as the reading position.
 */
public class chapteradapter
    extends
    RecyclerView.Adapter<chapteradapter.holder> {

    private final Context context;
    private final List<list_chapter> chapterList;

    public chapteradapter(Context context, List<list_chapter> chapterList) {
        this.context = context;
        this.chapterList = chapterList;
    }

    @Override
    public holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_chapter, parent, false);
        return new holder(view);
    }

    @Override
    public void onBindViewHolder(holder holder, int position) {
        list_chapter item = chapterList.get(position);
        holder.name.setText(item.getName());
        holder.name.setTextColor(Color.parseColor(position == vwcomic.chaptercheck ? main.Appcolor : "#212121"));
        holder.name.setOnClickListener(v -> {
            int index = holder.getAdapterPosition();
            vwcomic.chaptercheck = index;
            notifyDataSetChanged();
            vwcomic.loadcomicimages(context, item.getId(), false);
            ((vwcomic) context).updateProgressFromAdapter(index, item.getId(), item.getName());
        });
    }

    @Override
    public int getItemCount() {
        return chapterList.size();
    }

    public static class holder
        extends
        RecyclerView.ViewHolder {
        TextView name;

        public holder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.name);
        }
    }
}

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
import com.obletia.list.list_sort;

import java.util.List;

/**
 * Category row. The chosen category (main.sortcheck) is drawn in the theme color; a tap chooses
 * another and reloads page 1.
 */
public class sortadapter
    extends
    RecyclerView.Adapter<sortadapter.holder> {

    private final Context context;
    private final List<list_sort> sortList;

    public sortadapter(Context context, List<list_sort> sortList) {
        this.context = context;
        this.sortList = sortList;
    }

    @Override
    public holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_sort, parent, false);
        return new holder(view);
    }

    @Override
    public void onBindViewHolder(holder holder, int position) {
        list_sort item = sortList.get(position);
        holder.name.setText(item.getName());
        holder.name.setTextColor(Color.parseColor(position == checked() ? main.Appcolor : "#212121"));
        holder.name.setOnClickListener(v -> {
            choose(item.getId(), holder.getAdapterPosition());
            notifyDataSetChanged();
            main.loadcomic(context, false);
        });
    }

    /**
     * The index drawn as chosen.
     */
    protected int checked() {
        return main.sortcheck;
    }

    protected void choose(String id, int index) {
        main.sort = id;
        main.sortcheck = index;
    }

    @Override
    public int getItemCount() {
        return sortList.size();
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

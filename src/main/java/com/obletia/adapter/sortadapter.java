/*
 * Draws a row of list_sort names and lets one be chosen. Binding colors the entry at checked() in
 * main.Appcolor and the rest #212121; a tap calls choose and then redraws every row. Subclasses
 * reuse the binding and replace only checked and choose, so the chosen index lives in static
 * fields outside the adapter.
 */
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

    protected final Context context;
    /**
     * The wildcard lets subclasses pass a list of a list_sort subtype, as chapteradapter does with
     * list_chapter.
     */
    private final List<? extends list_sort> sortList;
    private final int layout;

    public sortadapter(Context context, List<list_sort> sortList) {
        this(context, sortList, R.layout.list_sort);
    }

    /**
     * Lets subclasses supply another row layout; it must contain a TextView with id name.
     */
    protected sortadapter(Context context, List<? extends list_sort> sortList, int layout) {
        this.context = context;
        this.sortList = sortList;
        this.layout = layout;
    }

    @Override
    public holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        return new holder(view);
    }

    @Override
    public void onBindViewHolder(holder holder, int position) {
        list_sort item = sortList.get(position);
        holder.name.setText(item.getName());
        // main.Appcolor must be a string Color.parseColor accepts, such as "#RRGGBB"; otherwise
        // binding throws IllegalArgumentException.
        holder.name.setTextColor(Color.parseColor(position == checked() ? main.Appcolor : "#212121"));
        holder.name.setOnClickListener(v -> {
            // getAdapterPosition reads the position at tap time rather than the one captured at
            // bind.
            choose(item, holder.getAdapterPosition());
            // Rebinds every row, so the previous choice loses the theme color and the new one gets
            // it.
            notifyDataSetChanged();
        });
    }

    /**
     * The index drawn as chosen.
     */
    protected int checked() {
        return main.sortcheck;
    }

    /**
     * Makes the tapped entry the chosen one and loads what it stands for.
     */
    protected void choose(list_sort item, int index) {
        // The id and index are stored before loadcomic is called.
        main.sort = item.getId();
        main.sortcheck = index;
        main.loadcomic(context, false);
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

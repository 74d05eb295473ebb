/*
 * Reuses sortadapter's row binding, but tracks the choice in main.tagcheck and on a tap stores the
 * tag id and index before reloading through main.loadcomic.
 */
package com.obletia.adapter;

import android.content.Context;

import com.obletia.activity.main;
import com.obletia.list.list_sort;

import java.util.List;

/**
 * Tag grid: as the category row, but choosing main.tag and main.tagcheck.
 */
public class tagadapter
    extends
    sortadapter {

    public tagadapter(Context context, List<list_sort> tagList) {
        super(context, tagList);
    }

    @Override
    protected int checked() {
        return main.tagcheck;
    }

    @Override
    protected void choose(list_sort item, int index) {
        main.tag = item.getId();
        main.tagcheck = index;
        main.loadcomic(context, false);
    }
}

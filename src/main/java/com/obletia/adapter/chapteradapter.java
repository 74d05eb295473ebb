package com.obletia.adapter;

import android.content.Context;

import com.obletia.R;
import com.obletia.activity.vwcomic;
import com.obletia.list.list_chapter;
import com.obletia.list.list_sort;

import java.util.List;

/**
 * Chapter sheet of the reader: as the category row, but the chosen entry is the chapter being read
 * (vwcomic.chaptercheck), and a tap loads that chapter in place and records it as the position.
 */
public class chapteradapter
    extends
    sortadapter {

    public chapteradapter(Context context, List<list_chapter> chapterList) {
        super(context, chapterList, R.layout.list_chapter);
    }

    @Override
    protected int checked() {
        return vwcomic.chaptercheck;
    }

    @Override
    protected void choose(list_sort item, int index) {
        vwcomic.chaptercheck = index;
        vwcomic.loadcomicimages(context, item.getId(), false);
        ((vwcomic) context).updateProgressFromAdapter(index, item.getId(), item.getName());
    }
}

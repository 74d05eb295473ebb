/*
 * Shows one comic page per row in a zoomable PhotoView and preloads the next page. Each bind fills
 * the loading view with the loading drawable and loads the page at its original size through
 * Glide, using disk and memory caching. When a following item exists, it is preloaded into the
 * same caches so it is ready when scrolled to. A tap on a page toggles the reader's header and
 * footer by flipping the static vwcomic.controlShow flag and sliding both layouts, so this
 * visibility state is shared with that activity.
 */
package com.obletia.adapter;

import static com.bumptech.glide.request.target.Target.SIZE_ORIGINAL;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.obletia.R;
import com.obletia.activity.main;
import com.obletia.activity.vwcomic;
import com.obletia.list.list_img;
import com.obletia.util.AnimationUtils;
import com.github.chrisbanes.photoview.PhotoView;

import java.util.List;

/**
 * 图片适配器
 * 
 * 1. 使用 Glide 按原始尺寸加载图片，启用磁盘和内存缓存
 * 2. 预加载下一页图片，提升翻页体验
 */
public class imgadapter
    extends
    RecyclerView.Adapter<imgadapter.holder> {

    private final List<list_img> imgList;
    private final Context context;

    public imgadapter(Context context, List<list_img> imgList) {
        this.context = context;
        this.imgList = imgList;
    }

    @Override
    public holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_img, parent, false);
        return new holder(view);
    }

    @Override
    public void onBindViewHolder(holder holder, int position) {
        Glide.with(holder.loading.getContext())
            .load(R.drawable.loading)
            .into(holder.loading);

        // 单击控制显示/隐藏
        holder.pic.setOnClickListener(v -> {
            // The shared flag decides the direction, and each branch updates it together with the
            // animation, so the flag and the bars stay in step: visible bars slide out and the
            // flag becomes false.
            if (vwcomic.controlShow) {
                vwcomic.controlShow = false;
                AnimationUtils.slideOutToTop(vwcomic.headlayout);
                AnimationUtils.slideOutToBottom(vwcomic.footerlayout);
            } else {
                vwcomic.controlShow = true;
                AnimationUtils.slideInFromTop(vwcomic.headlayout);
                AnimationUtils.slideInFromBottom(vwcomic.footerlayout);
            }
        });

        main.log("加载图片：" + imgList.get(position).getImg());

        // 核心加载逻辑
        Glide.with(holder.pic.getContext())
            .load(imgList.get(position).getImg())
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .skipMemoryCache(false) // 使用内存缓存
            .override(SIZE_ORIGINAL, SIZE_ORIGINAL) // 按原始尺寸加载
            .dontTransform() // 不做变换
            .priority(Priority.HIGH) // 标记为高优先级
            .into(holder.pic);

        // 预加载下一页图片
        int nextPos = position + 1;
        // Prevents preloading past the last page: with 10 pages, binding position 9 gives nextPos
        // 10, which is skipped.
        if (nextPos < imgList.size()) {
            main.log("预加载图片：" + imgList.get(nextPos).getImg());
            // The preload goes through the adapter's context rather than a row view, so it is not
            // tied to a view that may be rebound. It requests the original size, as the main load
            // does.
            Glide.with(context)
                .load(imgList.get(nextPos).getImg())
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .skipMemoryCache(false)
                .priority(Priority.HIGH) // 预加载也使用高优先级
                .preload(SIZE_ORIGINAL, SIZE_ORIGINAL);
        }
    }

    @Override
    public int getItemCount() {
        return imgList.size();
    }

    /**
     * Caches the loading indicator and the zoomable page view once per row.
     */
    public static class holder
        extends
        RecyclerView.ViewHolder {
        ImageView loading;
        PhotoView pic;

        public holder(View itemView) {
            super(itemView);
            loading = itemView.findViewById(R.id.loading);
            pic = itemView.findViewById(R.id.pic);
        }
    }
}

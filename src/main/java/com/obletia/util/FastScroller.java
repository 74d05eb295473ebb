/*
 * Draws a theme-colored rounded thumb at a height proportional to the attached RecyclerView's
 * scroll offset and redraws when that list scrolls. Touches map the finger's Y to an adapter
 * position and jump there through the LinearLayoutManager. setRecyclerView must be called before
 * it draws or reacts to touch.
 */
package com.obletia.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obletia.R;

/**
 * A thumb beside a list that shows the list's scroll position; dragging it scrolls the list.
 */
public class FastScroller extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * 40 dp in pixels, e.g. density 3.0 gives 120 px.
     */
    private final float thumbHeight;
    private RecyclerView recyclerView;
    /**
     * One listener instance, so it can be removed from a previously attached list.
     */
    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            invalidate();
        }
    };

    public FastScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(ContextCompat.getColor(context, R.color.theme));
        thumbHeight = 40 * getResources().getDisplayMetrics().density;
    }

    /**
     * May be called again for the same list; the scroll listener is attached only once.
     */
    public void setRecyclerView(RecyclerView recyclerView) {
        // Detaches from the old list first, so it no longer triggers redraws.
        if (this.recyclerView != null) this.recyclerView.removeOnScrollListener(scrollListener);
        this.recyclerView = recyclerView;
        recyclerView.addOnScrollListener(scrollListener);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (recyclerView == null) return;
        // The scrollable distance; 0 when all content fits, and then the thumb stays at the top.
        int range = recyclerView.computeVerticalScrollRange() - recyclerView.computeVerticalScrollExtent();
        float fraction = range > 0 ? recyclerView.computeVerticalScrollOffset() / (float) range : 0f;
        // E.g. offset 300 of range 1200 gives 0.25; in a 1000 px view with a 120 px thumb, top =
        // 0.25 × 880 = 220.
        float top = fraction * (getHeight() - thumbHeight);
        // The thumb spans the middle half of the width, with a corner radius of a quarter width.
        float radius = getWidth() / 4f;
        canvas.drawRoundRect(getWidth() / 4f, top, getWidth() * 3 / 4f, top + thumbHeight, radius, radius, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false when nothing is attached or the view has no height lets the touch pass
        // on.
        if (recyclerView == null || recyclerView.getAdapter() == null || getHeight() == 0) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // Keeps the bottom sheet from taking the drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                int count = recyclerView.getAdapter().getItemCount();
                // Finger Y as a fraction of the height, clamped to 0..1; with 50 items at
                // mid-height it scrolls to round(0.5 × 49) = 25. The layout manager must be a
                // LinearLayoutManager, else the cast throws ClassCastException.
                float fraction = Math.max(0f, Math.min(1f, event.getY() / getHeight()));
                ((LinearLayoutManager) recyclerView.getLayoutManager())
                    .scrollToPositionWithOffset(Math.round(fraction * (count - 1)), 0);
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Lets the parent intercept again once the drag ends.
                getParent().requestDisallowInterceptTouchEvent(false);
                return true;
            default:
                // Other actions are consumed too, so the gesture stays with this view.
                return true;
        }
    }
}

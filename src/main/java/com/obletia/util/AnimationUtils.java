/*
 * Moves a view vertically by its own height over 250 ms: slideOut animates away and then hides it,
 * slideIn shows it at the offset and animates back to 0.
 */
package com.obletia.util;

import android.view.View;

/**
 * Slides the reader's bars out of view (leaving them gone) and back in (leaving them visible).
 */
public class AnimationUtils {
    private static final long DURATION = 250L;

    public static void slideOutToTop(View view) {
        // Uses the current height, so the view must be laid out; at height 0 it doesn't move.
        slideOut(view, -view.getHeight());
    }

    public static void slideOutToBottom(View view) {
        slideOut(view, view.getHeight());
    }

    public static void slideInFromTop(View view) {
        slideIn(view, -view.getHeight());
    }

    public static void slideInFromBottom(View view) {
        slideIn(view, view.getHeight());
    }

    private static void slideOut(View view, float to) {
        // Cancelling first drops a pending slide-in, so it can't finish after this.
        view.animate().cancel();
        view.animate().translationY(to).setDuration(DURATION).withEndAction(() -> view.setVisibility(View.GONE));
    }

    private static void slideIn(View view, float from) {
        // Cancelling drops a pending slide-out's end action, so it can't hide the view after it
        // slides back in.
        view.animate().cancel();
        view.setVisibility(View.VISIBLE);
        view.setTranslationY(from);
        view.animate().translationY(0).setDuration(DURATION);
    }
}

/*
 * Stand-in for PhotoView (com.github.chrisbanes.photoview), which no registry here serves: a plain
 * image view usable from a layout, without pinch zoom.
 */
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class PhotoView extends ImageView {

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

package com.obletia.util;

import android.content.Context;
import android.content.res.Resources;

public class NavigationBarUtil {

    /**
     * The system navigation bar's height in px; 0 where the device shows none.
     */
    public static int getNavigationBarHeightPx(Context context) {
        Resources res = context.getResources();
        int show = res.getIdentifier("config_showNavigationBar", "bool", "android");
        if (show > 0 && !res.getBoolean(show)) return 0;
        int id = res.getIdentifier("navigation_bar_height", "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }
}

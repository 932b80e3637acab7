package com.mi.misupport.utils;

import android.content.Context;
import android.content.res.Resources;

import com.mi.misupport.base.GlobalData;

public class DisplayUtils {

    /**
     * The app's display width in pixels.
     */
    public static int getScreenWidth() {
        return GlobalData.app().getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * The system status bar height in pixels, 0 if the system names none.
     */
    public static int getStatusBarHeight(Context context) {
        Resources res = context.getResources();
        int id = res.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }
}

/*
 * Static helpers that read the app label's resource id, resolve a string resource and read the
 * R.integer.ad_type value.
 */
package com.mivorio.dev614087.app999467;

import android.content.Context;

/**
 * The app's name and its ad type.
 */
public class AppTitles {

    /**
     * The string resource of the app's label.
     */
    public static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * A resId of 0 makes getString throw Resources.NotFoundException.
     */
    public static String getAppName(Context context, int resId) {
        return context.getString(resId);
    }

    /**
     * The ad type set in R.integer.ad_type (0: no ads).
     */
    public static int getAdType(Context context) {
        return context.getResources().getInteger(R.integer.ad_type);
    }
}

/*
 * Resolves colours and style ids from a context's theme, or from a theme built by loadTheme, so
 * callers can colour views to match a themed area such as a toolbar.
 */
package com.mivorio.dev614087.app999467;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Colours and styles read from the app's themes.
 */
public class ThemeUtils {

    /**
     * The resource id (a style or theme) the context's theme gives the attribute, 0 if none.
     */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows attribute references down to the final resource, so resourceId is
        // the resource the reference chain ends at.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The context's theme with the given style laid over it (e.g. the toolbar theme).
     */
    public static Resources.Theme loadTheme(Context context, int styleRes) {
        Resources.Theme theme = context.getResources().newTheme();
        // setTo copies the context's theme first, so the style is laid over it rather than over an
        // empty theme. force true lets the style override attributes the theme already sets.
        theme.setTo(context.getTheme());
        theme.applyStyle(styleRes, true);
        return theme;
    }

    /**
     * The theme's colour for controls (colorControlNormal).
     */
    public static int getControlColor(Resources.Theme theme) {
        TypedArray a = theme.obtainStyledAttributes(new int[]{R.attr.colorControlNormal});
        int color = a.getColor(0, Color.BLACK);
        // recycle hands the TypedArray back for reuse, so it must come after the last read.
        a.recycle();
        return color;
    }

    /**
     * The colour as the theme shows an inactive control: faded by the theme's disabledAlpha.
     */
    public static int getInactiveControlColor(Resources.Theme theme, int color) {
        TypedArray a = theme.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
        float alpha = a.getFloat(0, 1f);
        a.recycle();
        // Only the alpha changes. An opaque colour (alpha 255) with a disabledAlpha of 0.5 gets
        // round(127.5) = 128. A theme without disabledAlpha falls back to 1, so the colour is
        // returned as is.
        return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * The colour the context's theme gives the attribute.
     */
    public static int getAttrColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        // A missing attribute falls back to black, as in getControlColor.
        int color = a.getColor(0, Color.BLACK);
        a.recycle();
        return color;
    }
}

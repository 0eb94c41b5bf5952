package com.obvilin.arijitsinghbest2019;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resource ids from a context's theme.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    // the resource id an attribute points to, or 0 when the theme does not set it
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    public static Context themed(Context context, int themeId) {
        return new ContextThemeWrapper(context, themeId);
    }

    // the theme's primary text colour
    public static int getActiveColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    // the active colour at half its alpha
    public static int getInactiveColor(Context context, int activeColor) {
        return Color.argb(Color.alpha(activeColor) / 2, Color.red(activeColor),
                Color.green(activeColor), Color.blue(activeColor));
    }

    // the colour an attribute points to (the default colour of a colour list), or black
    public static int resolveColor(Context context, int attr) {
        TypedArray array = context.obtainStyledAttributes(new int[]{attr});
        try {
            return array.getColor(0, Color.BLACK);
        } finally {
            array.recycle();
        }
    }
}

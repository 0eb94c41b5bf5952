package com.obvilin.arijitsinghbest2019;

import android.content.Context;

/**
 * The app's accent colour and label.
 */
public final class AppLabel {

    private AppLabel() {
    }

    // the theme's colorAccent
    public static int resolve(Context context) {
        return ThemeUtils.resolveColor(context, R.attr.colorAccent);
    }

    // the app's label; the accent colour is not applied
    public static CharSequence getText(Context context, int accentColor) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager());
    }
}

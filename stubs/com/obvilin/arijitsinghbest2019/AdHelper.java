/*
 * Stand-in: the ad service is not rebuilt. This shows no ad; it only hides the ad's place.
 */
package com.obvilin.arijitsinghbest2019;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdHelper {

    private AdHelper() {
    }

    // hides the layout an ad would fill
    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    public static void resetAdState() {
    }
}

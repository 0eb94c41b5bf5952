/*
 * Stand-in, not library code: no real support library holds a class named
 * android.support.v4.view.g. Written from the callers in Audio576426: it swaps a menu item's
 * icon for a spinning progress wheel and back.
 */
package android.support.v4.view;

import android.view.MenuItem;
import android.view.View;

import com.obvilin.arijitsinghbest2019.R;

public final class g {

    private g() {
    }

    // stops the refresh spinner: the item shows its icon again
    public static void a(MenuItem item) {
        item.setActionView((View) null);
    }

    // starts the refresh spinner in place of the item's icon
    public static void b(MenuItem item) {
        item.setActionView(R.layout.refresh_progress);
    }
}

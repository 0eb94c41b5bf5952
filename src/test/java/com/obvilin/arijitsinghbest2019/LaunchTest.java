/*
 * Launches the app through the Host harness and checks the state it opens in: all track titles are
 * rendered, the action bar shows the activity title, play is shown and pause hidden, the elapsed
 * time reads 0:00 and the title slot holds the no-track string.
 */
package com.obvilin.arijitsinghbest2019;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherOpensTheTrackListInTheNoTrackState() {
        Host host = new Host();
        Audio576426 activity = host.launch();

        String[] titles = activity.getResources().getStringArray(R.array.Audio576426_track_titles);
        String screen = host.screen();
        for (String title : titles) {
            // The whole screen text is the failure message, so a missing title shows what was
            // rendered instead.
            assertTrue(screen, screen.contains(title));
        }
        assertEquals(activity.getString(R.string.Audio576426_activity_title),
                String.valueOf(activity.getSupportActionBar().getTitle()));
        assertTrue(host.isShown(R.id.play));
        assertFalse(host.isShown(R.id.pause));
        assertEquals("0:00", host.text(R.id.time_current));
        assertEquals(activity.getString(R.string.no_track), host.text(R.id.track_title));
    }
}

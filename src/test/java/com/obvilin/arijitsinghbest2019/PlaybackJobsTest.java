/*
 * Drives playback through the launched activity's controls and checks the result both on screen
 * and in the AudioService that the Host harness exposes. Each test starts from a fresh launch made
 * in the @Before method. The tests move time with host.advance and let queued work run with
 * host.settle, so positions are compared in milliseconds of advanced time. Shuffle is made
 * predictable by overwriting the playlist's shuffleOrder before moving.
 */
package com.obvilin.arijitsinghbest2019;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * Playback from the app's start (play, pause, stop, previous, next, seek, shuffle, repeat and the
 * row actions): every track is a five-second shadow media file.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackJobsTest {

    private Host host;
    private Audio576426 activity;

    @Before
    public void launch() {
        host = new Host();
        activity = host.launch();
    }

    /**
     * Asked of the harness at each call rather than kept in a field, so the j6 test, which
     * restarts and relaunches, reads the service that exists after the relaunch.
     */
    private AudioService service() {
        return host.service(AudioService.class);
    }

    @Test
    public void j2TappingARowPlaysItAndTheTimeMoves() {
        // Row 1 is the second track. The screen dump's track, time and play/pause lines are
        // matched as exact substrings, newline included.
        host.tapRow(1);

        assertEquals(AudioService.State.Playing, service().getState());
        String screen = host.screen();
        assertTrue(screen, screen.contains("track: Track Two\n"));
        assertTrue(screen, screen.contains("time: 0:00 / 0:05\n"));
        assertTrue(screen, screen.contains("play: hidden, pause: shown\n"));

        // Starting at 0, advancing 2000 ms gives the label 0:02.
        host.advance(2000);
        assertEquals("0:02", host.text(R.id.time_current));
    }

    @Test
    public void j3PauseBlinksPlayResumesAndStopBlanks() {
        // With nothing chosen, play starts the first track, as the title check shows.
        host.click(R.id.play);
        assertEquals("Track One", host.text(R.id.track_title));
        host.advance(1000);

        host.click(R.id.pause);
        assertEquals(AudioService.State.Paused, service().getState());
        assertTrue(host.isShown(R.id.play));
        assertFalse(host.isShown(R.id.pause));
        View time = activity.findViewById(R.id.time_current);
        boolean blinked = false;
        // Samples the label at 500, 1000, 1500 and 2000 ms and stops at the first sample where it
        // is not visible. The blink passes only if it hides at one of those four points.
        for (int i = 0; i < 4 && !blinked; i++) {
            host.advance(500);
            blinked = time.getVisibility() != View.VISIBLE;
        }
        assertTrue("paused time blinks", blinked);
        // The position is read while paused. On resume it must be at least this value and less
        // than 500 ms past it.
        int pausedAt = service().getCurrentPosition();

        host.click(R.id.play);
        assertEquals(AudioService.State.Playing, service().getState());
        int resumedAt = service().getCurrentPosition();
        assertTrue("resumes where it paused", resumedAt >= pausedAt && resumedAt < pausedAt + 500);
        assertTrue(host.isShown(R.id.pause));

        // Stop is a menu item. Afterwards the title is empty, not the no-track string shown at
        // launch, and the bar and label are back at zero.
        host.chooseMenuItem(R.id.stop);
        assertEquals(AudioService.State.Stopped, service().getState());
        assertEquals("", host.text(R.id.track_title));
        assertEquals(0, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress());
        assertEquals("0:00", host.text(R.id.time_current));
    }

    @Test
    public void j4NextAndPreviousMoveThePlayingTrack() {
        // From row 0, next moves to index 1 and previous back to Track One, and playback keeps
        // running across both moves.
        host.tapRow(0);

        host.click(R.id.next);
        assertEquals("Track Two", host.text(R.id.track_title));
        assertEquals(1, service().getPlaylist().getCurrentIndex());
        assertTrue(service().isPlaying());

        host.click(R.id.prev);
        assertEquals("Track One", host.text(R.id.track_title));
        assertTrue(service().isPlaying());
    }

    @Test
    public void j5DraggingTheSeekBarSeeks() {
        host.tapRow(2);
        SeekBar bar = activity.findViewById(R.id.seekbar);
        // The seekbar max equals the track length in ms (5000 here), so progress values are
        // positions in ms.
        assertEquals(5000, bar.getMax());

        // Calls the listener directly with fromUser true, as a drag would. settle then lets the
        // seek reach the service before the position, bar and label are read.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 3000, true);
        host.settle();

        assertEquals(3000, service().getCurrentPosition());
        assertEquals(3000, bar.getProgress());
        assertEquals("0:03", host.text(R.id.time_current));
    }

    @Test
    public void j6ShufflePlaysInShuffleOrderAndIsKeptAcrossARestart() {
        // The shuffle indicator switches the mode and builds a shuffle order with one entry per
        // track, 3 here.
        host.click(R.id.indicator_shuffle);
        Playlist playlist = service().getPlaylist();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
        assertEquals(3, playlist.shuffleOrder.size());

        // A fixed order replaces the random one. From index 2, next gives 0 (Track One), then 1
        // (Track Two).
        playlist.shuffleOrder = Arrays.asList(2, 0, 1);
        host.tapRow(2);
        host.click(R.id.next);
        assertEquals("Track One", host.text(R.id.track_title));
        host.click(R.id.next);
        assertEquals("Track Two", host.text(R.id.track_title));

        // After a restart and relaunch the mode is still SHUFFLE. The menu item then sets it back
        // to SEQUENTIAL.
        host.restart();
        host.launch();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        host.chooseMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service().getShuffleMode());
    }

    @Test
    public void j7RepeatOneReplaysAllWrapsOffStopsAfterTheLast() {
        // Each indicator click moves the mode: ONE_TRACK, then ALL_TRACKS, then OFF. At 5100 ms,
        // just past the 5000 ms track, ONE_TRACK replays index 1, ALL_TRACKS wraps from the last
        // row to Track One, and OFF stops with play shown.
        host.click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
        host.tapRow(1);
        host.advance(5100);
        assertEquals(1, service().getPlaylist().getCurrentIndex());
        assertEquals(AudioService.State.Playing, service().getState());

        host.click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
        host.tapRow(2);
        host.advance(5100);
        assertEquals("Track One", host.text(R.id.track_title));

        host.click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, service().getRepeatMode());
        host.tapRow(2);
        host.advance(5100);
        assertEquals(AudioService.State.Stopped, service().getState());
        assertTrue(host.isShown(R.id.play));
    }

    @Test
    public void j12RowMenuPlaysRestartsPausesAndStops() {
        // Each action is picked from row 0's long-press menu and its result asserted true. After
        // 2000 ms of play, restart must bring the position back under 500 ms.
        assertTrue(host.chooseContextItem(0, R.string.audio_context_menu_play));
        assertEquals(AudioService.State.Playing, service().getState());
        host.advance(2000);

        assertTrue(host.chooseContextItem(0, R.string.audio_context_menu_restart));
        assertTrue(service().getCurrentPosition() < 500);

        assertTrue(host.chooseContextItem(0, R.string.audio_context_menu_pause));
        assertEquals(AudioService.State.Paused, service().getState());

        assertTrue(host.chooseContextItem(0, R.string.audio_context_menu_stop));
        assertEquals(AudioService.State.Stopped, service().getState());
    }
}

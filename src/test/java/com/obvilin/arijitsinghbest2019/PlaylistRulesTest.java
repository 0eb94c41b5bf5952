/*
 * Tests Playlist navigation directly on small playlists built with PlaylistExpander, then how
 * AudioService handles failing tracks and a play request whose playlist is still to load, then a
 * round trip through PlaylistLoader's file format. next and previous return the new index, or -1
 * when there is none, and the tests read getCurrentIndex to show where the selection stays. The
 * service tests build the service with Robolectric, drive it with start intents, listen for its
 * local broadcasts and idle the main looper so posted work runs before the assertions.
 */
package com.obvilin.arijitsinghbest2019;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Playlist moves under each shuffle and repeat mode, the service's handling of a track that
 * fails, a play request for a playlist still to load, and the loader's file format.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {

    /**
     * Passes the same strings for all three text arrays of addTracks and types every track REMOTE.
     * With no uris the playlist is empty.
     */
    private static Playlist playlist(String id, String... uris) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, "folder");
        String[] types = new String[uris.length];
        Arrays.fill(types, "REMOTE");
        return expander.addTracks(uris, uris, uris, types).build();
    }

    /**
     * Tracks a, b and c at indexes 0 to 2. The first test relies on a new playlist being
     * sequential with repeat off.
     */
    private static Playlist three() {
        return playlist("p", "a", "b", "c");
    }

    @Test
    public void sequentialRepeatOffStopsAtBothEnds() {
        Playlist p = three();
        // With no selection, next gives 0. At the last index, both manual and automatic next give
        // -1 and leave the selection on 2. previous walks back to 0 and then gives -1 without
        // moving.
        assertEquals("no selection: next is the first", 0, p.next(Playlist.Advance.MANUAL));
        assertEquals(1, p.next(Playlist.Advance.AUTOMATIC));
        assertEquals(2, p.next(Playlist.Advance.MANUAL));
        assertEquals(-1, p.next(Playlist.Advance.MANUAL));
        assertEquals(-1, p.next(Playlist.Advance.AUTOMATIC));
        assertEquals("the selection stays on the last", 2, p.getCurrentIndex());
        assertEquals(1, p.previous());
        assertEquals(0, p.previous());
        assertEquals(-1, p.previous());
        assertEquals(0, p.getCurrentIndex());
    }

    @Test
    public void repeatAllWrapsBothWays() {
        Playlist p = three();
        // Under repeat all, next from 2 wraps to 0, and previous from 0 wraps to 2.
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(2);
        assertEquals(0, p.next(Playlist.Advance.AUTOMATIC));
        assertEquals(2, p.previous());
    }

    @Test
    public void repeatOneReplaysAtTheEndButManualNextMoves() {
        Playlist p = three();
        // Repeat one holds the track only for AUTOMATIC advance: from 2 it returns 2, while a
        // MANUAL next from 0 still moves to 1.
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        p.setCurrentIndex(2);
        assertEquals(2, p.next(Playlist.Advance.AUTOMATIC));
        p.setCurrentIndex(0);
        assertEquals(1, p.next(Playlist.Advance.MANUAL));
    }

    @Test
    public void shuffleFollowsShuffleOrder() {
        Playlist p = three();
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // shuffle() must fill shuffleOrder with a permutation of 0..2, checked by sorting a copy.
        p.shuffle();
        List<Integer> sorted = new ArrayList<>(p.shuffleOrder);
        java.util.Collections.sort(sorted);
        assertEquals("a permutation of the indexes", Arrays.asList(0, 1, 2), sorted);

        // With order 2,0,1, next follows the order rather than the indexes: 2, then 0, then 1,
        // then -1 at its end. previous from 1 gives 0, the entry before it in the order. Under
        // repeat all, next from 1, last in the order, wraps to 2, the first.
        p.shuffleOrder = Arrays.asList(2, 0, 1);
        assertEquals(2, p.next(Playlist.Advance.MANUAL));
        assertEquals(0, p.next(Playlist.Advance.AUTOMATIC));
        assertEquals(1, p.next(Playlist.Advance.AUTOMATIC));
        assertEquals(-1, p.next(Playlist.Advance.AUTOMATIC));
        assertEquals(0, p.previous());
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(1);
        assertEquals(2, p.next(Playlist.Advance.AUTOMATIC));
    }

    @Test
    public void invalidIndexHasNoItem() {
        Playlist p = three();
        // Indexes outside 0..2 give null items, nothing is current before a selection, -1 is not a
        // current index, and next on an empty playlist is -1.
        assertNull(p.getItem(3));
        assertNull(p.getItem(-1));
        assertFalse(p.isValidIndex(3));
        assertNull(p.getCurrentItem());
        assertFalse(p.isCurrentIndex(-1));
        assertEquals(-1, playlist("empty").next(Playlist.Advance.MANUAL));
    }

    @Test
    public void aTrackThatFailsIsReportedAndSkippedUntilAllHaveFailed() {
        Host host = new Host();
        // Adds "bad" to the harness's failing-media list. The test expects this to cover both bad
        // uris but not the good one.
        host.failingMedia.add("bad");
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        final List<String> errors = new ArrayList<>();
        // The service's error broadcast with the default category; each message extra is collected
        // in the order received.
        IntentFilter filter = new IntentFilter("com.obvilin.arijitsinghbest2019.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent.getStringExtra("com.obvilin.arijitsinghbest2019.extra.ERROR_MESSAGE"));
            }
        }, filter);

        // Playing index 0 of bad1 then good broadcasts one error naming bad1, then plays good,
        // which counts as streaming.
        service.setPlaylist(playlist("p", "http://x/bad1", "http://x/good"));
        play(service, 0);
        assertEquals(Arrays.asList("Unable to play http://x/bad1"), errors);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("http://x/good", service.getNowPlayingText());
        assertTrue(service.isStreaming());

        errors.clear();
        Playlist bad = playlist("q", "http://x/bad1", "http://x/bad2");
        // Both tracks fail under repeat all. Both errors are reported, then the service stops
        // rather than wrapping back, leaving the position at -1.
        bad.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        service.setPlaylist(bad);
        // retryCount is a field of the service, set to 0 here so the second playlist starts with
        // no retries counted.
        service.retryCount = 0;
        play(service, 0);
        assertEquals(2, errors.size());
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void playForAPlaylistNotHeldLoadsItFirst() {
        Application app = RuntimeEnvironment.getApplication();
        // Built only for its effect on the test environment; the instance is not kept.
        new Host();
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        Intent load = Audio576426_PlaylistManager.createLoadIntent(app, "x.json");
        // Asks for index 1 of playlist "p" with a PendingIntent for the load. The service holds no
        // such playlist, so it starts that load service and stays Stopped.
        Intent intent = new Intent(service.getPlayAction())
                .putExtra("com.obvilin.arijitsinghbest2019.extra.TRACK_INDEX", 1)
                .putExtra("com.obvilin.arijitsinghbest2019.extra.PLAYLIST_ID", "p")
                .putExtra("com.obvilin.arijitsinghbest2019.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(app, 0, load, 0));
        service.onStartCommand(intent, 0, 1);
        assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());
        assertEquals(AudioService.State.Stopped, service.getState());

        // Two playlists are reported as loaded, one with another id, before "p". After the looper
        // idles, the request has played index 1, "b".
        AudioService.onPlaylistLoaded(playlist("other", "a", "b"));
        AudioService.onPlaylistLoaded(three());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("b", service.getNowPlayingText());
    }

    @Test
    public void loaderReadsBackWhatItWrote() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        // Fields are set to values that differ from what three() gives, written with
        // PlaylistLoader, and read back. All fields are compared in one list, so a mismatch shows
        // every value.
        Playlist p = three();
        p.title = "T";
        p.description = "D";
        p.extras = "E";
        p.version = 3;
        p.flags = 5;
        p.expiresAt = 7;
        p.type = Playlist.Type.MANUAL;
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        p.state = AudioService.State.Paused;
        p.shuffleOrder = Arrays.asList(1, 2, 0);
        p.setCurrentIndex(2);
        AudioItem item = p.getItem(1);
        item.album = "Al";
        item.artist = "Ar";
        item.year = "1999";
        item.type = AudioItem.Type.LIVE_STREAM;

        // The loader stamps the write time, which must fall between before and the end of the
        // load.
        long before = System.currentTimeMillis();
        try (DataOutputStream out = new DataOutputStream(context.openFileOutput("p.json", 0))) {
            new Playlist.PlaylistLoader(p).write(out);
        }
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "p.json");
        // The Playlist is rebuilt from the loader; the trailing 2 in the expected list checks that
        // the current index survives.
        Playlist back = new Playlist(loader, context);

        assertEquals(Playlist.PlaylistLoader.LoaderState.DONE, loader.state);
        assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
        assertEquals(Arrays.asList(p.id, p.title, p.name, p.description, p.folder, p.remoteName,
                p.extras, p.version, p.flags, p.expiresAt, p.lastModified, p.type, p.shuffleMode,
                p.repeatMode, p.state, p.shuffleOrder, p.items, 2),
                Arrays.asList(back.id, back.title, back.name, back.description, back.folder,
                        back.remoteName, back.extras, back.version, back.flags, back.expiresAt,
                        back.lastModified, back.type, back.shuffleMode, back.repeatMode, back.state,
                        back.shuffleOrder, back.items, back.getCurrentIndex()));
    }

    @Test
    public void loaderErrors() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        try {
            // A missing file surfaces as FileNotFoundException. Unparsable JSON surfaces as
            // IOException and leaves the loader in ERROR state.
            loader.load(context, "missing.json");
            fail();
        } catch (FileNotFoundException expected) {
            // the manager reports NOT_FOUND
        }
        try (FileOutputStream out = context.openFileOutput("bad.json", 0)) {
            out.write("{not json".getBytes("UTF-8"));
        }
        loader = new Playlist.PlaylistLoader();
        try {
            loader.load(context, "bad.json");
            fail();
        } catch (IOException expected) {
            // the manager reports ERROR_LOADING
        }
        assertEquals(Playlist.PlaylistLoader.LoaderState.ERROR, loader.state);
    }

    /**
     * Sends a play intent for index, then idles the main looper so work the service posted runs
     * before the caller asserts.
     */
    private static void play(AudioService service, int index) {
        service.onStartCommand(new Intent(service.getPlayAction())
                .putExtra("com.obvilin.arijitsinghbest2019.extra.TRACK_INDEX", index), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }
}

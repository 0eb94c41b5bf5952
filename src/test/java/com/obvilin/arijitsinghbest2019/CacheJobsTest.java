/*
 * Drives the download cache end to end through the app's own screen. Each test starts a local HTTP
 * server with serve, writes a playlist of remote tracks and launches the app with launchWith, then
 * picks entries from row 0's long-press menu. It checks the cache service's state, the files on
 * disk, what the shadow player was given and how many requests reached the server. The server, its
 * request counter and the served bytes are static and shared with CacheRulesTest. The handler
 * reads audio only when a request arrives, so launchWith must fill it before anything is
 * downloaded.
 */
package com.obvilin.arijitsinghbest2019;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The download cache from the app's start: the playlist holds remote tracks on a local server,
 * and the long-press menu downloads, plays, cancels and deletes their cached copies.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheJobsTest {

    /**
     * Asset folder holding the track that launchWith reads into audio; the playlist expander is
     * given the same folder.
     */
    static final String FOLDER = "Audio576426/playlist_1016927_873070_576426";
    /**
     * Set by launchWith on every launch and read by the server's handler when a request arrives,
     * so the served bytes are whatever was read last.
     */
    static byte[] audio;
    static HttpServer server;
    /**
     * Counts every request since the current server was created; tests assert 1 to show that a
     * later step was answered from the cache.
     */
    static final AtomicInteger requests = new AtomicInteger();
    /**
     * Each data source the shadow player was asked to prepare, in order, so the last entry is the
     * most recently played source.
     */
    final List<DataSource> played = new CopyOnWriteArrayList<>();

    /**
     * Serves /track.ogg (an asset track), /slow.ogg (160 KB at 4 KB per 100 ms), /page.ogg (an
     * HTML page) and /broken.ogg (HTTP 500).
     */
    static String serve(String path) throws Exception {
        // Only the first call in a test creates a server; later calls reuse it and just build
        // another URL.
        if (server == null) {
            requests.set(0);
            // Port 0 lets the system choose a free port, which is read back when the URL is built.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            // A pool of threads, so a slow response that sleeps between chunks does not hold up
            // other requests to the same server.
            server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
            server.createContext("/", exchange -> {
                requests.incrementAndGet();
                String name = exchange.getRequestURI().getPath();
                boolean slow = name.equals("/slow.ogg");
                // /slow.ogg gets 40 × 4096 = 163840 zero bytes; every other path except /page.ogg
                // gets the asset audio, including /broken.ogg.
                byte[] body = name.equals("/page.ogg") ? "<html>login</html>".getBytes("UTF-8")
                        : slow ? new byte[40 * 4096] : audio;
                exchange.getResponseHeaders().set("Content-Type",
                        name.equals("/page.ogg") ? "text/html; charset=utf-8" : "audio/ogg");
                // Only /broken.ogg gets status 500; the declared length is always the full body
                // length.
                exchange.sendResponseHeaders(name.equals("/broken.ogg") ? 500 : 200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    // Chunks of 4096 bytes, flushed one by one, the last one shorter when needed.
                    // For /slow.ogg that is 40 chunks with a 100 ms pause after each, about four
                    // seconds in all, which leaves the cancel test time to act.
                    for (int i = 0; i < body.length; i += 4096) {
                        out.write(body, i, Math.min(4096, body.length - i));
                        out.flush();
                        if (slow) {
                            Thread.sleep(100);
                        }
                    }
                } catch (Exception ignored) {
                    // the client hung up
                }
            });
            server.start();
        }
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @After
    public void stopServer() {
        // Clearing the field makes the next test's serve create a new server and reset the request
        // count.
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** Saves a playlist of remote tracks as the playlist manager does, then opens the app. */
    Host launchWith(String... uris) throws Exception {
        Host host = new Host();
        // Set after Host's own provider, so here every source reports 5000 ms and is recorded;
        // Host's failingMedia list has no effect in these tests.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(5000, 0);
        });
        // Reads the whole asset into memory, so the server sends exactly these bytes and tests can
        // compare a cached file with them.
        try (InputStream in = host.app.getAssets().open(FOLDER + "/track1.ogg")) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
            audio = bytes.toByteArray();
        }
        // Each URI gets the title "Remote i" and the type REMOTE; the same titles array is passed
        // twice to addTracks.
        String[] titles = new String[uris.length];
        String[] types = new String[uris.length];
        for (int i = 0; i < uris.length; i++) {
            titles[i] = "Remote " + i;
            types[i] = "REMOTE";
        }
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio576426.class.getName(), FOLDER);
        expander.type = Playlist.Type.AUTOMATIC;
        expander.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        expander.repeatMode = Playlist.RepeatMode.OFF;
        Playlist playlist = expander.addTracks(uris, titles, titles, types).build();
        // Mode 0 is MODE_PRIVATE, which overwrites the file. The playlist must be on disk before
        // launch so the app reads it at start.
        try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput("Audio576426_playlist.json", 0))) {
            new Playlist.PlaylistLoader(playlist).write(out);
        }
        host.launch();
        return host;
    }

    /**
     * Returns null if Host has not created the service yet.
     */
    static AudioCacheService cache(Host host) {
        return host.service(AudioCacheService.class);
    }

    /** Long-presses row 0 and picks an entry without waiting for the work it starts. */
    static void chooseNow(Host host, int titleRes) {
        // Works like Host.chooseContextItem, but calls pump instead of settle and throws when no
        // entry has the title.
        ContextMenuBuilder menu = host.contextMenu(0);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (host.activity.getString(titleRes).contentEquals(item.getTitle())) {
                host.activity.onContextItemSelected(item);
                host.pump();
                return;
            }
        }
        throw new AssertionError("no menu entry " + host.activity.getString(titleRes));
    }

    @Test
    public void downloadAndPlayCachesTheTrackThenPlaysTheCachedFile() throws Exception {
        String url = serve("/track.ogg");
        Host host = launchWith(url);

        // chooseContextItem settles, so the download and the playback it leads to have finished
        // before the checks run.
        assertTrue(host.chooseContextItem(0, R.string.audio_context_menu_download_and_play));

        String path = cache(host).getItemPath(url);
        assertTrue(cache(host).isItemCached(url));
        assertTrue(java.util.Arrays.equals(audio, Files.readAllBytes(new File(path).toPath())));
        assertTrue(host.service(AudioService.class).isPlaying());
        // The player was given the cached file's path, not the remote URL.
        assertEquals(DataSource.toDataSource(path), played.get(played.size() - 1));
        assertEquals("Remote 0", host.text(R.id.track_title));
    }

    @Test
    public void downloadLeavesTheTrackCachedWithoutPlaying() throws Exception {
        String url = serve("/track.ogg");
        Host host = launchWith(url);

        assertTrue(host.chooseContextItem(0, R.string.audio_context_menu_download));

        assertTrue(cache(host).isItemCached(url));
        assertEquals(CacheItem.State.DOWNLOADED, cache(host).getItem(url).state);
        // The file holds every byte served, not just part of them.
        assertEquals(audio.length, new File(cache(host).getItemPath(url)).length());
        assertFalse(host.service(AudioService.class).isPlaying());
    }

    @Test
    public void cancelStopsASlowDownload() throws Exception {
        String url = serve("/slow.ogg");
        Host host = launchWith(url);
        chooseNow(host, R.string.audio_context_menu_download);
        String path = cache(host).getItemPath(url);
        File part = new File(path + ".part");
        // Polls for up to 10 s in 20 ms steps until the .part file has data, so the cancel arrives
        // in the middle of the download; pump hands on any main-thread work each time round.
        long deadline = System.currentTimeMillis() + 10000;
        while (part.length() == 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            host.pump();
        }
        // At about four seconds per body, the download is still running at this point.
        assertEquals(CacheItem.State.DOWNLOADING, cache(host).getItem(url).state);

        chooseNow(host, R.string.audio_context_menu_cancel_download);
        // Waits for the download to stop after the cancel.
        host.settle();

        assertEquals(CacheItem.State.CANCELLED, cache(host).getItem(url).state);
        assertFalse(cache(host).isItemCached(url));
        assertFalse(new File(path).exists());
        assertFalse(part.exists());
    }

    @Test
    public void deleteDownloadRemovesTheFile() throws Exception {
        String url = serve("/track.ogg");
        Host host = launchWith(url);
        host.chooseContextItem(0, R.string.audio_context_menu_download);
        File file = new File(cache(host).getItemPath(url));
        assertTrue(file.exists());

        assertTrue(host.chooseContextItem(0, R.string.audio_context_menu_delete_download));

        assertFalse(file.exists());
        assertFalse(cache(host).isItemCached(url));
        // Deleting a download returns the entry to READY; the entry itself is kept.
        assertEquals(CacheItem.State.READY, cache(host).getItem(url).state);
    }

    @Test
    public void theCacheSurvivesARestart() throws Exception {
        String url = serve("/track.ogg");
        Host host = launchWith(url);
        host.chooseContextItem(0, R.string.audio_context_menu_download);
        String path = cache(host).getItemPath(url);

        // restart destroys the activity and services and clears the statics, so the next launch
        // can only read what was stored.
        host.restart();
        assertTrue(new File(host.app.getFilesDir(), "audio_cache.dat").exists());
        host.launch();

        assertTrue(cache(host).isItemCached(url));
        assertEquals(path, cache(host).getItemPath(url));
        // Only the first download reached the server.
        assertEquals(1, requests.get());
        // the player takes the cached file, not the server
        host.tapRow(0);
        assertEquals(DataSource.toDataSource(path), played.get(played.size() - 1));
    }
}

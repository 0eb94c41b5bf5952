/*
 * Covers the track info dialog and the stream metadata fetch behind it. serve starts an HTTP
 * server on a free local port that answers a status page at /7.html and returns a stream URL on
 * that server. fetch runs MetadataFetchTask against such a URL and returns what its callback
 * received. trackInfo opens the dialog from a row's long-press menu and waits out the progress
 * dialog. launchWithSavedItemAt0 rewrites the saved playlist so row 0 becomes a live stream or a
 * remote item, and RingtoneTest uses it too.
 */
package com.obvilin.arijitsinghbest2019;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.json.JSONObject;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * One server at a time. stopServer closes it after each test, and tests that start a second
     * server call it first.
     */
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Serves body (HTTP 200) or a 404 (body null) at /7.html and returns a stream URL on that server. */
    private String serve(final String body) throws Exception {
        // Port 0 lets the system pick a free port, which is read back from getAddress to build the
        // URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = body == null ? new byte[0] : body.getBytes("UTF-8");
            // Only /7.html with a non-null body gets 200 and the body. Every other path, and every
            // request when body is null, gets 404, where length -1 means no body.
            boolean found = body != null && "/7.html".equals(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(found ? 200 : 404, found ? bytes.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(found ? bytes : new byte[0]);
            }
        });
        server.start();
        // The URL ends in /;stream.mp3. The tests expect the fetch to reach /7.html on the same
        // host and port, which is the only path answered with content.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    /** Runs MetadataFetchTask as the activity does and returns what reached the callback. */
    private static StreamMetadata fetch(String streamUrl) throws Exception {
        // After waiting up to 10 s for the background work, the main looper is idled so a callback
        // posted there has run before the result is read.
        final AtomicReference<StreamMetadata> result = new AtomicReference<>();
        MetadataFetchTask task = new MetadataFetchTask(result::set);
        task.execute(new String[]{streamUrl}).get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return result.get();
    }

    /**
     * Starts the app, then starts it again from its saved playlist with row 0 turned into an item
     * of the given type at uri, as a saved list brings in remote items and live streams.
     */
    static Host launchWithSavedItemAt0(String type, String uri) throws Exception {
        Host host = new Host();
        host.launch();
        // The first launch and restart leave a saved file. Its first item's type and uri are
        // replaced before the second launch reads it.
        host.restart();
        File saved = new File(host.app.getFilesDir(), "Audio576426_playlist.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
        json.getJSONArray("items").getJSONObject(0).put("type", type).put("uri", uri);
        try (FileOutputStream out = new FileOutputStream(saved)) {
            out.write(json.toString().getBytes("UTF-8"));
        }
        host.launch();
        return host;
    }

    /**
     * Long-presses a row, picks Track info, sees the progress dialog, then returns the info dialog.
     * Robolectric's removeDialog only forgets a dialog without dismissing it, and its showDialog
     * prepares a dialog only when it creates it, so each test asks once per activity.
     */
    private static Dialog trackInfo(Host host, int row) {
        // Selects the item whose title matches the Track info string. The progress dialog must be
        // showing at once; after settle its id maps to no dialog and the latest dialog is the info
        // one.
        ContextMenuBuilder menu = host.contextMenu(row);
        String title = host.activity.getString(R.string.audio_context_menu_track_info);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (title.contentEquals(item.getTitle())) {
                host.activity.onContextItemSelected(item);
            }
        }
        int progressId = shadowOf(host.activity).getLastShownDialogId();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        host.settle();
        assertNull(shadowOf(host.activity).getDialogById(progressId));
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        // Prints the three text fields on one line, with newlines shown as " / ", as a trace in
        // the test output.
        System.out.println("track info: " + text(info, R.id.title_text).replace("\n", " / ") + " | "
                + text(info, R.id.shoutcast_text).replace("\n", " / ") + " | " + text(info, R.id.description_text));
        return info;
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A field that is not visible counts as empty text.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    @Test
    public void trackInfoShowsTheTrackTitleAndDescriptionAndKeepsThemOnRotation() {
        Host host = new Host();
        host.launch();

        Dialog info = trackInfo(host, 1);

        // For an asset track the shoutcast field is hidden and the artist heading is gone.
        assertEquals("Track Two", text(info, R.id.title_text));
        assertEquals("A middle tone, four seconds long.", text(info, R.id.description_text));
        assertEquals("", text(info, R.id.shoutcast_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_heading).getVisibility());

        // Robolectric keeps shown dialogs apart from the activity's managed ones, so the check is
        // on the saved state the recreated screen reopens the dialog from.
        host.controller.recreate();
        Audio576426 rotated = host.controller.get();
        assertTrue(rotated.showingTrackInfo);
        assertEquals("Track Two", rotated.trackInfoTitle);
    }

    @Test
    public void liveStreamInfoAddsTheSongAndTheServerStats() throws Exception {
        // Row 0 becomes a live stream on the local server. The title gains the song after a blank
        // line, and the stats start with the online status, include listeners formatted with 12
        // and 10, and end with bitrate 128.
        Host host = launchWithSavedItemAt0("LIVE_STREAM", serve("<html><body>12,1,40,100,10,128,Live Song</body></html>"));

        Dialog info = trackInfo(host, 0);

        assertEquals("Track One\n\nLive Song", text(info, R.id.title_text));
        assertEquals("A low tone, three seconds long.", text(info, R.id.description_text));
        String stats = text(info, R.id.shoutcast_text);
        Audio576426 activity = host.activity;
        assertTrue(stats, stats.startsWith(activity.getString(R.string.metadata_status_online)));
        assertTrue(stats, stats.contains(activity.getString(R.string.metadata_current_listeners, 12, 10)));
        assertTrue(stats, stats.endsWith(activity.getString(R.string.metadata_bitrate, 128)));
    }

    @Test
    public void statusPageGivesListenersBitrateAndTitleWithCommas() throws Exception {
        // The body is split on commas into current listeners, status, peak, max, unique and
        // bitrate. Everything after the sixth comma is kept whole as the title, commas included.
        StreamMetadata m = fetch(serve("<html><body>12,1,40,100,10,128,Song A, Live</body></html>"));
        assertEquals(12, m.currentListeners);
        assertEquals(1, m.status);
        assertEquals(40, m.peakListeners);
        assertEquals(100, m.maxListeners);
        assertEquals(10, m.uniqueListeners);
        assertEquals(128, m.bitrate);
        assertEquals("Song A, Live", m.getSongTitle());
    }

    @Test
    public void shortOrGarbledPageOrMissingPageGivesEmpty() throws Exception {
        // Three fields only, a non-number in the first field, and a 404 each give the shared
        // empty() instance; assertSame checks identity, not just equal content.
        assertSame(StreamMetadata.empty(), fetch(serve("<html><body>12,1,40</body></html>")));
        stopServer();
        assertSame(StreamMetadata.empty(), fetch(serve("<html><body>x,1,40,100,10,128,Song</body></html>")));
        stopServer();
        assertSame(StreamMetadata.empty(), fetch(serve(null)));
    }

    @Test
    public void serverDownGivesEmpty() throws Exception {
        // The URL is taken while the server runs, then the server is stopped and cleared so @After
        // does not stop it again. Fetching from the closed port also gives empty().
        String url = serve("<html><body>12,1,40,100,10,128,Song</body></html>");
        stopServer();
        server = null;
        assertSame(StreamMetadata.empty(), fetch(url));
    }
}

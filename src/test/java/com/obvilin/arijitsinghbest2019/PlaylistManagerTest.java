/*
 * Checks how the playlist manager loads, expands and saves the playlist file in the app's files
 * folder, as launches and restarts drive it. savedAndEdited launches once so the file exists, then
 * rewrites it with a chosen age, current index 1 and a changed first title. The next launch shows
 * whether the file was read as written or rebuilt from the track arrays, and readSaved parses the
 * file back for the assertions.
 */
package com.obvilin.arijitsinghbest2019;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/**
 * The playlist manager loads, expands and saves the playlist as the app's start drives it.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * JUnit makes a new test instance for each test, so every test gets its own harness.
     */
    private final Host host = new Host();

    /**
     * The file the manager writes in the app's files directory.
     */
    private File saved() {
        return new File(host.app.getFilesDir(), "Audio576426_playlist.json");
    }

    private JSONObject readSaved() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(saved().toPath()), "UTF-8"));
    }

    /** Starts the app once so it saves its playlist, then gives the saved file another age and titles. */
    private void savedAndEdited(long age) throws Exception {
        host.launch();
        host.restart();
        JSONObject json = readSaved();
        // The timestamp becomes now minus age in ms, and index 1 marks Track Two as current.
        json.put("timestamp", System.currentTimeMillis() - age).put("currentIndex", 1);
        json.getJSONArray("items").getJSONObject(0).put("title", "Edited");
        try (FileOutputStream out = new FileOutputStream(saved())) {
            out.write(json.toString().getBytes("UTF-8"));
        }
    }

    @Test
    public void firstStartExpandsTheTrackArraysAndSavesThem() throws Exception {
        Audio576426 activity = host.launch();

        // After the first launch the status is SAVED. The file holds the activity's class name as
        // id, the asset folder, and one item per entry of the track-files array, with each item's
        // uri taken from that array.
        assertEquals(PlaylistStatus.SAVED, Audio576426_PlaylistManager.getStatus(activity));
        JSONObject json = readSaved();
        assertEquals(Audio576426.class.getName(), json.getString("id"));
        assertEquals("Audio576426/playlist_1016927_873070_576426", json.getString("folder"));
        String[] files = activity.getResources().getStringArray(R.array.Audio576426_track_files);
        assertEquals(files.length, json.getJSONArray("items").length());
        assertEquals(files[0], json.getJSONArray("items").getJSONObject(0).getString("uri"));
    }

    @Test
    public void aFreshFileLoadsAsWrittenWithItsCurrentTrack() throws Exception {
        savedAndEdited(60 * 60 * 1000L);
        host.launch();

        String screen = host.screen();
        assertTrue(screen, screen.contains("row 0: Edited\n"));
        assertTrue(screen, screen.contains("row 1: \u25B6 Track Two\n"));
    }

    @Test
    public void aStaleFileIsExpandedAgain() throws Exception {
        // At two days old the file is rebuilt from the arrays, so row 0 is Track One again and the
        // rewritten file holds that title. The staleness limit therefore lies between one hour and
        // two days.
        savedAndEdited(2 * 86400000L);
        host.launch();

        String screen = host.screen();
        assertTrue(screen, screen.contains("row 0: Track One\n"));
        assertEquals("Track One", readSaved().getJSONArray("items").getJSONObject(0).getString("title"));
    }

    @Test
    public void refreshExpandsAgainAndStopsTheSpinner() throws Exception {
        // At age 0 the file loads as edited, and refresh must rebuild it anyway.
        savedAndEdited(0);
        host.launch();
        assertTrue(host.screen().contains("row 0: Edited\n"));

        MenuItem refresh = ((Toolbar) host.activity.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.refresh);

        // While the reload runs the menu item carries an action view, the spinner. settle lets the
        // reload finish, which clears it.
        shadowOf(host.activity).clickMenuItem(R.id.refresh);
        assertNotNull(refresh.getActionView());
        host.settle();

        assertTrue(host.screen().contains("row 0: Track One\n"));
        assertNull(refresh.getActionView());
    }

    @Test
    public void stoppingTheScreenSavesThePlaylist() throws Exception {
        host.launch();
        host.tapRow(2);

        // Pausing and then stopping the activity writes the file, and the saved currentIndex is
        // the tapped row 2.
        host.controller.pause().stop();
        host.settle();

        assertEquals(2, readSaved().getInt("currentIndex"));
    }

    @Test
    public void aLoadWithoutAFileNameIsAnError() {
        host.launch();

        // A load intent with an empty file name leaves the status at ERROR_LOADING.
        host.app.startService(Audio576426_PlaylistManager.createLoadIntent(host.app, ""));
        host.settle();

        assertEquals(PlaylistStatus.ERROR_LOADING, Audio576426_PlaylistManager.getStatus(host.activity));
    }
}

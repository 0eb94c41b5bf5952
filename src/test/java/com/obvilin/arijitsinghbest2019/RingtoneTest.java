/*
 * Checks setting a track as ringtone, notification or alarm sound from a row's long-press menu.
 * granted gives the app the two write permissions and records each answer the ringtone service
 * broadcasts. eachSoundType then verifies, through RingtoneManager and the media store, that each
 * default points at a row of the right kind whose file is a byte-for-byte copy of the asset. The
 * other tests cover removed storage, a live stream and a failing download, where a toast or an
 * ERROR answer appears and no default is set.
 */
package com.obvilin.arijitsinghbest2019;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    /**
     * Prefix shared by the service's actions and its message extra; RINGTONE_SET, ERROR and
     * MESSAGE are appended to it.
     */
    private static final String SERVICE = "com.obvilin.arijitsinghbest2019.SetRingtoneService.";

    /** The service's answers, in order. */
    private final List<Intent> answers = new ArrayList<>();

    /** Grants what the user grants and listens for the service's answers. */
    private Host granted(Host host) {
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_SETTINGS);
        // Only the two answer actions with the default category are collected, in arrival order,
        // so answers.get(0) is the first reply.
        IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
        filter.addAction(SERVICE + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent);
            }
        }, filter);
        return host;
    }

    private static Host launched() {
        Host host = new Host();
        host.launch();
        return host;
    }

    @Test
    public void eachSoundTypeCopiesTheTrackAndMakesItTheDefault() throws Exception {
        Host host = granted(launched());

        // Rows 0, 1 and 2 become ringtone, notification and alarm in turn. Three RINGTONE_SET
        // answers are expected, one per request.
        assertTrue(host.chooseContextItem(0, R.string.audio_context_menu_ringtone));
        assertTrue(host.chooseContextItem(1, R.string.audio_context_menu_notification_sound));
        assertTrue(host.chooseContextItem(2, R.string.audio_context_menu_alarm_sound));

        assertEquals(3, answers.size());
        for (Intent answer : answers) {
            assertEquals(SERVICE + "RINGTONE_SET", answer.getAction());
        }
        assertDefaultIsCopy(host, RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.AudioColumns.IS_RINGTONE,
                "Ringtones", "Track One", "track1");
        assertDefaultIsCopy(host, RingtoneManager.TYPE_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION, "Notifications", "Track Two", "track2");
        assertDefaultIsCopy(host, RingtoneManager.TYPE_ALARM, MediaStore.Audio.AudioColumns.IS_ALARM,
                "Alarms", "Track Three", "track3");
    }

    /** The default sound of that type is a media row of that kind whose file is a copy of the asset. */
    private static void assertDefaultIsCopy(Host host, int type, String kindColumn, String folder,
            String title, String asset) throws Exception {
        // The default uri for the type is queried for its file path, title and kind flag, and the
        // flag must be 1.
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
        File copy;
        try (Cursor row = host.app.getContentResolver().query(sound, new String[]{MediaStore.MediaColumns.DATA,
                MediaStore.MediaColumns.TITLE, kindColumn}, null, null, null)) {
            assertTrue(row.moveToFirst());
            copy = new File(row.getString(0));
            assertEquals(title, row.getString(1));
            assertEquals(1, row.getInt(2));
        }
        // The copy lies in a folder named after the kind and its name starts with the asset's base
        // name. Its bytes must equal the .ogg asset, read in 8 KB chunks.
        assertEquals(folder, copy.getParentFile().getName());
        assertTrue(copy.getName(), copy.getName().startsWith(asset));
        try (InputStream in = host.app.getAssets().open("Audio576426/playlist_1016927_873070_576426/" + asset + ".ogg")) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
            assertArrayEquals(bytes.toByteArray(), Files.readAllBytes(copy.toPath()));
        }
    }

    @Test
    public void withoutExternalStorageAToastSaysSoAndNothingIsSet() {
        Host host = granted(launched());
        // Storage is marked removed after launch, so the request toasts the no-storage message
        // with the sound's name filled in, and no answer arrives.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);

        assertTrue(host.chooseContextItem(0, R.string.audio_context_menu_notification_sound));

        assertEquals(host.activity.getString(R.string.unable_to_set_no_external_storage,
                host.activity.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
        assertTrue(answers.isEmpty());
    }

    @Test
    public void aLiveStreamCannotBeASound() throws Exception {
        // Row 0 becomes a live stream; asking for it as the alarm sound gives a toast naming the
        // alarm sound and no service answer.
        Host host = granted(TrackInfoTest.launchWithSavedItemAt0("LIVE_STREAM", "http://127.0.0.1:9/;"));

        assertTrue(host.chooseContextItem(0, R.string.audio_context_menu_alarm_sound));

        assertEquals(host.activity.getString(R.string.unable_to_set_live_stream,
                host.activity.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
        assertTrue(answers.isEmpty());
    }

    @Test
    public void aDownloadThatFailsAnswersWithError() throws Exception {
        // nothing listens on port 9 of this machine, so the copy fails
        Host host = granted(TrackInfoTest.launchWithSavedItemAt0("REMOTE", "http://127.0.0.1:9/song.mp3"));

        // Exactly one ERROR answer with a non-empty MESSAGE extra arrives, and the ringtone
        // default stays null.
        assertTrue(host.chooseContextItem(0, R.string.audio_context_menu_ringtone));

        assertEquals(1, answers.size());
        assertEquals(SERVICE + "ERROR", answers.get(0).getAction());
        assertTrue(answers.get(0).getStringExtra(SERVICE + "MESSAGE").length() > 0);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
    }
}

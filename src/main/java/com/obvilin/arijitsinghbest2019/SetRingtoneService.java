/*
 * Runs one request at a time on the IntentService worker thread. onHandleIntent checks the item
 * and picks the shared folder and MediaStore flags from the sound type. On Android 10 and later it
 * adds the MediaStore row first and writes through it; older versions write the file first and
 * then add a row pointing at its path. openAudio supplies the source stream, and copy drains and
 * closes it. The default sound is set only after both succeed, and each failure it checks sends
 * one error broadcast and returns at once.
 */
package com.obvilin.arijitsinghbest2019;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies its audio into the
 * shared folder for that sound type, adds the copy to MediaStore and sets it as the default. It
 * answers with the local broadcast RINGTONE_SET, or ERROR with a MESSAGE extra when a step fails.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.obvilin.arijitsinghbest2019.SetRingtoneService.";
    private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    private static final String EXTRA_MESSAGE = PREFIX + "MESSAGE";
    private static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    private static final String ACTION_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        if (item == null || item.uri == null || item.uri.length() == 0) {
            sendError(getString(R.string.set_ringtone_error_no_item));
            return;
        }

        String directoryType;
        // Any value other than notification or alarm, including a missing one, uses the ringtones
        // folder.
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                directoryType = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directoryType = Environment.DIRECTORY_ALARMS;
                break;
            default:
                directoryType = Environment.DIRECTORY_RINGTONES;
                break;
        }
        // The name comes from the uri's last path segment: a remote uri ending in /music/song.mp3
        // and the asset uri "song.mp3" both give "song.mp3"; an empty segment gives "audio".
        String fileName = Uri.parse(item.uri).getLastPathSegment();
        if (fileName == null || fileName.length() == 0) {
            fileName = "audio";
        }
        // The type is looked up from the name's extension, so "song.mp3" gives audio/mpeg; a name
        // without a known extension gives null and the fallback below.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(fileName));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        // Both stay null until their step happens, which tells the catch block what to remove.
        Uri uri = null;
        File file = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Android 10 MediaStore names the file itself: the row is added with the
                // sound type's shared folder, then the copy is written through it.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directoryType);
                // The row exists before any audio is written, so a failed copy leaves a row that
                // the catch block deletes.
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    sendError(getString(R.string.set_ringtone_error_media_store));
                    return;
                }
                copy(openAudio(item, folder), getContentResolver().openOutputStream(uri));
            } else {
                // Before Android 10 the file is written straight into the public folder, and
                // MediaStore is told its path afterwards.
                File directory = Environment.getExternalStoragePublicDirectory(directoryType);
                //noinspection ResultOfMethodCallIgnored
                directory.mkdirs();
                file = new File(directory, fileName);
                InputStream in = openAudio(item, folder);
                copy(in, new FileOutputStream(file));
                String path = file.getAbsolutePath();
                values.put(MediaStore.MediaColumns.DATA, path);
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(path), values);
                if (uri == null) {
                    sendError(getString(R.string.set_ringtone_error_media_store));
                    return;
                }
            }
        } catch (IOException e) {
            // nothing half-copied is left behind
            if (uri != null) {
                // Deleting the row also drops the file MediaStore created for it.
                getContentResolver().delete(uri, null, null);
            } else if (file != null) {
                //noinspection ResultOfMethodCallIgnored
                file.delete();
            }
            sendError(getString(R.string.set_ringtone_error_copy, String.valueOf(e.getMessage())));
            return;
        }
        try {
            // When this fails, the copy and its MediaStore row remain.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (RuntimeException e) {
            // SecurityException without the WRITE_SETTINGS right
            sendError(getString(R.string.set_ringtone_error_default, String.valueOf(e.getMessage())));
            return;
        }
        Intent done = new Intent(ACTION_RINGTONE_SET);
        // A receiver's IntentFilter must list CATEGORY_DEFAULT as well, since every category of
        // the intent has to be in the filter for it to match.
        done.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }

    /**
     * An asset is read from folder/uri in the package. A remote item is read from the download
     * cache when its file is there, otherwise from its URL.
     */
    private InputStream openAudio(AudioItem item, String folder) throws IOException {
        // With folder "songs" and uri "a.mp3" the asset path is "songs/a.mp3"; without a folder
        // the uri is used as it is.
        if (item.isAsset()) {
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        String cachedPath = AudioService.getCachedPath(item.uri);
        if (cachedPath != null) {
            return new FileInputStream(cachedPath);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
        // A connect or read timeout throws an IOException, which the caller reports as a copy
        // error.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        int code = connection.getResponseCode();
        // Any code other than 200 fails, with the code in the message, e.g. "HTTP 404".
        if (code != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("HTTP " + code);
        }
        return connection.getInputStream();
    }

    /**
     * Always closes both streams, the output first, and still closes the input when writing or
     * closing the output throws.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            // read returns -1 at end of stream and may fill only part of the buffer, so each write
            // sends only count bytes.
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            try {
                out.close();
            } finally {
                in.close();
            }
        }
    }

    /**
     * Errors go out as a local broadcast only, so they reach receivers in this app's process.
     */
    private void sendError(String message) {
        Intent error = new Intent(ACTION_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(EXTRA_MESSAGE, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(error);
    }
}

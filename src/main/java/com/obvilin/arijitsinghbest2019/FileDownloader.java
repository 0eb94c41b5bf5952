/*
 * As an IntentService, requests queue and run one at a time in onHandleIntent on a worker thread.
 * onStartCommand runs first on the main thread, so a CANCEL can mark its URI before its own turn
 * in the queue comes. Each download request checks the cancel set before starting, after each
 * buffer read and once more after the body ends. Every result is built by broadcast, which copies
 * the request's extras onto it so that receivers can match the result to its request.
 */
package com.obvilin.arijitsinghbest2019;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, and reports DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED or ERROR by local broadcast with the request's extras. The file is written
 * under a temporary name and renamed when complete, so a partial file never looks cached.
 */
public class FileDownloader extends IntentService {
    /**
     * A CANCEL request needs only EXTRA_FROM_URI; it returns before TO_PATH is read.
     */
    static final String ACTION_CANCEL = "com.obvilin.arijitsinghbest2019.FileDownloader.action.CANCEL";
    static final String BROADCAST_DOWNLOADING = "com.obvilin.arijitsinghbest2019.FileDownloader.broadcast.DOWNLOADING";
    static final String BROADCAST_PROGRESS = "com.obvilin.arijitsinghbest2019.FileDownloader.broadcast.PROGRESS";
    static final String BROADCAST_DOWNLOADED = "com.obvilin.arijitsinghbest2019.FileDownloader.broadcast.DOWNLOADED";
    static final String BROADCAST_CANCELLED = "com.obvilin.arijitsinghbest2019.FileDownloader.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.obvilin.arijitsinghbest2019.FileDownloader.broadcast.ERROR";
    static final String EXTRA_FROM_URI = "com.obvilin.arijitsinghbest2019.extra.FROM_URI";
    static final String EXTRA_TO_PATH = "com.obvilin.arijitsinghbest2019.extra.TO_PATH";
    static final String EXTRA_ACCEPT_HEADER = "com.obvilin.arijitsinghbest2019.extra.ACCEPT_HEADER";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.obvilin.arijitsinghbest2019.extra.UNACCEPTABLE_MIME_TYPES";
    static final String EXTRA_PROGRESS_BYTES = "com.obvilin.arijitsinghbest2019.extra.PROGRESS_BYTES";
    static final String EXTRA_TOTAL_BYTES = "com.obvilin.arijitsinghbest2019.extra.TOTAL_BYTES";
    static final String EXTRA_ERROR_MESSAGE = "com.obvilin.arijitsinghbest2019.extra.ERROR_MESSAGE";

    /**
     * PROGRESS is sent at most once per this many milliseconds, and the first read always sends
     * one because lastProgress starts at 0.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /**
     * URIs whose download is to stop. CANCEL adds its URI on the main thread; the running or a
     * queued download of that URI takes it out and stops, and the CANCEL request itself clears it
     * when its turn comes, so a later download of the URI runs.
     */
    private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    private LocalBroadcastManager localBroadcast;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcast = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String url = intent.getStringExtra(EXTRA_FROM_URI);
            if (url != null) {
                // The concurrent set lets the worker thread see and remove this mark while it is
                // reading.
                cancelled.add(url);
            }
        }
        // CANCEL is still queued. onHandleIntent clears its URI when it comes up.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // This is skipped without a broadcast, since there are no request extras to report with.
        if (intent == null) {
            return;
        }
        String url = intent.getStringExtra(EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            if (url != null) {
                cancelled.remove(url);
            }
            return;
        }
        String path = intent.getStringExtra(EXTRA_TO_PATH);
        // A missing or empty URI or path is reported as ERROR before any network work starts.
        if (url == null || url.length() == 0 || path == null || path.length() == 0) {
            sendError(intent, "no uri or path");
            return;
        }
        // A cancel that arrived before this request started stops it here with CANCELLED, and no
        // connection is opened.
        if (cancelled.remove(url)) {
            send(broadcast(BROADCAST_CANCELLED, intent));
            return;
        }
        send(broadcast(BROADCAST_DOWNLOADING, intent));

        File target = new File(path);
        File temp = new File(path + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Fifteen seconds are allowed to connect and thirty between reads; a timeout surfaces
            // as an IOException and becomes ERROR.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Only 2xx counts. For example, a 404 sends ERROR with "HTTP 404 " followed by the
            // URL.
            if (code < 200 || code >= 300) {
                sendError(intent, "HTTP " + code + " " + url);
                return;
            }
            // A refused type, such as an HTML error page, is not saved as audio.
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            String type = connection.getContentType();
            if (type != null && unacceptable != null) {
                // Parameters after ';' are dropped and the case is folded, so "Text/HTML;
                // charset=utf-8" becomes "text/html" before the lookup; the list must therefore
                // hold lower-case types.
                String mimeType = type.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptable.contains(mimeType)) {
                    sendError(intent, mimeType + " " + url);
                    return;
                }
            }
            // This is -1 when the server sends no length, and it is only passed on in PROGRESS.
            long total = connection.getContentLength();
            File dir = target.getParentFile();
            // If the folder cannot be made, opening temp throws an IOException, which is reported
            // as ERROR.
            if (dir != null) {
                //noinspection ResultOfMethodCallIgnored
                dir.mkdirs();
            }
            long bytes = 0;
            long lastProgress = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(temp);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // The check comes before each write, so a cancel stops the download within one
                    // 8 KB read; remove also consumes the mark, so a later request for the URI is
                    // not stopped.
                    if (cancelled.remove(url)) {
                        // The stream is closed before delete so the partial file can be removed;
                        // the finally below closes it again, which FileOutputStream allows.
                        out.close();
                        //noinspection ResultOfMethodCallIgnored
                        temp.delete();
                        send(broadcast(BROADCAST_CANCELLED, intent));
                        return;
                    }
                    out.write(buffer, 0, count);
                    bytes += count;
                    long now = System.currentTimeMillis();
                    if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgress = now;
                        send(broadcast(BROADCAST_PROGRESS, intent)
                                .putExtra(EXTRA_PROGRESS_BYTES, bytes)
                                .putExtra(EXTRA_TOTAL_BYTES, total));
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // a cancel that came with the last bytes still counts
            if (cancelled.remove(url)) {
                //noinspection ResultOfMethodCallIgnored
                temp.delete();
                send(broadcast(BROADCAST_CANCELLED, intent));
                return;
            }
            //noinspection ResultOfMethodCallIgnored
            target.delete();
            // If the rename fails, ERROR names the path and the finally block removes the temp
            // file, while the old target is already gone.
            if (!temp.renameTo(target)) {
                sendError(intent, "rename failed: " + path);
                return;
            }
            send(broadcast(BROADCAST_DOWNLOADED, intent));
        } catch (IOException e) {
            // Some IOExceptions carry no message; toString then gives at least the class name.
            sendError(intent, e.getMessage() != null ? e.getMessage() : e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // This removes the temp file after any early return or exception, such as an error
            // mid-read; after a successful rename it no longer exists.
            if (temp.exists()) {
                //noinspection ResultOfMethodCallIgnored
                temp.delete();
            }
        }
    }

    // The result carries every extra of the request (AUTOPLAY, AUTOPLAY_INTENT, AUDIO_CACHE_FILENAME...).
    private Intent broadcast(String action, Intent request) {
        Intent localIntent = new Intent(action);
        // Receivers' filters must list CATEGORY_DEFAULT, since every category on the intent has to
        // be in the filter for it to match.
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (request.getExtras() != null) {
            localIntent.putExtras(request.getExtras());
        }
        return localIntent;
    }

    private void sendError(Intent request, String message) {
        send(broadcast(BROADCAST_ERROR, request).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void send(Intent localIntent) {
        // LocalBroadcastManager delivers only to receivers registered within this app's process.
        localBroadcast.sendBroadcast(localIntent);
    }
}

package com.obvilin.arijitsinghbest2019;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCacheMap) to that file in the
 * app's files, as JSON, and answers SAVED or ERROR. It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    static final String EXTRA_FILENAME = "com.obvilin.arijitsinghbest2019.extra.FILENAME";
    static final String BROADCAST_SAVED = "com.obvilin.arijitsinghbest2019.AudioCacheSaver.broadcast.SAVED";
    static final String BROADCAST_ERROR = "com.obvilin.arijitsinghbest2019.AudioCacheSaver.broadcast.ERROR";

    private final int notificationId = NotificationIdGenerator.next();

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // started with startForegroundService, so it must enter the foreground at once
        startForeground(notificationId, foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        String action = BROADCAST_ERROR;
        if (map != null) {
            try {
                write(this, fileName, map);
                action = BROADCAST_SAVED;
            } catch (IOException | JSONException ignored) {
            }
        }
        Intent localIntent = new Intent(action);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }

    // The notification a cache service shows while it works in the foreground (channel audio_cache).
    static Notification foregroundNotification(Context context) {
        return new NotificationCompat.Builder(context.getApplicationContext(), "audio_cache")
                .setContentTitle(context.getString(R.string.app_name))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    /**
     * Writes map as JSON to fileName in the app's files. It is written under a temporary name
     * first, so a failed write leaves the previous file whole.
     */
    static void write(Context context, String fileName, AudioCacheMap map) throws IOException, JSONException {
        JSONArray items = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : map.items.entrySet()) {
            CacheItem item = entry.getValue();
            items.put(new JSONObject()
                    .put("url", entry.getKey())
                    .put("state", item.state.name())
                    .put("cached", item.cached)
                    .put("path", item.path)
                    .put("fileName", item.fileName)
                    .put("progress", item.progress));
        }
        String tempName = fileName + ".tmp";
        OutputStream out = context.openFileOutput(tempName, Context.MODE_PRIVATE);
        try {
            out.write(new JSONObject().put("items", items).toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
        File target = context.getFileStreamPath(fileName);
        //noinspection ResultOfMethodCallIgnored
        target.delete();
        if (!context.getFileStreamPath(tempName).renameTo(target)) {
            throw new IOException("cannot rename " + tempName);
        }
    }
}

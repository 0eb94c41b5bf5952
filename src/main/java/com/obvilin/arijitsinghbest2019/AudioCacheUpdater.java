package com.obvilin.arijitsinghbest2019;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Records a finished download (KEY, PATH) in the cache file AUDIO_CACHE_FILENAME, which is not the
 * one the cache service has bound: the file's map is loaded when it is not registered, the entry
 * is marked downloaded and the file is saved. It answers SAVED (with KEY, PATH and the autoplay
 * extras of the request) or ERROR. It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    static final String ACTION_SET_DOWNLOADED = "com.obvilin.arijitsinghbest2019.AudioCacheUpdater.action.SET_DOWNLOADED";
    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.obvilin.arijitsinghbest2019.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_KEY = "com.obvilin.arijitsinghbest2019.extra.KEY";
    static final String EXTRA_PATH = "com.obvilin.arijitsinghbest2019.extra.PATH";
    static final String BROADCAST_SAVED = "com.obvilin.arijitsinghbest2019.AudioCacheUpdater.broadcast.SAVED";
    static final String BROADCAST_ERROR = "com.obvilin.arijitsinghbest2019.AudioCacheUpdater.broadcast.ERROR";

    private final int notificationId = NotificationIdGenerator.next();

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // started with startForegroundService, so it must enter the foreground at once
        startForeground(notificationId, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        String action = BROADCAST_ERROR;
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null) {
                map = getFileStreamPath(fileName).exists()
                        ? AudioCacheLoader.read(this, fileName) : new AudioCacheMap(null);
                AudioCacheService.registerCacheMap(fileName, map);
            }
            map.setPath(key, path);
            map.setFlag(key, true);
            map.setState(key, CacheItem.State.DOWNLOADED);
            AudioCacheSaver.write(this, fileName, map);
            action = BROADCAST_SAVED;
        } catch (IOException | JSONException ignored) {
        }
        Intent localIntent = new Intent(action);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // every extra of the request, KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT among them
        localIntent.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }
}

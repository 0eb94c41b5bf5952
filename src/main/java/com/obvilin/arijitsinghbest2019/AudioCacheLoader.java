/*
 * Loads a saved download cache on the IntentService worker thread. onHandleIntent checks the
 * requested name, parses the file with read, hands the map to AudioCacheService and answers
 * through LocalBroadcastManager, so only receivers in this app hear it. The MERGE_AND_DELETE flag
 * is copied from the request into the answer unchanged; this class does not act on it.
 * AudioCacheUpdater also calls read directly when no map is registered for its file.
 */
package com.obvilin.arijitsinghbest2019;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * Reads the cache file FILENAME into a new map and registers it under that name
 * (AudioCacheService.registerCacheMap). It answers LOADED, FILE_NOT_FOUND or ERROR with FILENAME
 * and MERGE_AND_DELETE echoed.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * This is the same string as AudioCacheSaver.EXTRA_FILENAME, so requests and answers of both
     * services carry the name under one key.
     */
    static final String EXTRA_FILENAME = "com.obvilin.arijitsinghbest2019.extra.FILENAME";
    static final String EXTRA_MERGE_AND_DELETE = "com.obvilin.arijitsinghbest2019.extra.MERGE_AND_DELETE";
    static final String BROADCAST_LOADED = "com.obvilin.arijitsinghbest2019.AudioCacheLoader.broadcast.LOADED";
    static final String BROADCAST_FILE_NOT_FOUND = "com.obvilin.arijitsinghbest2019.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    static final String BROADCAST_ERROR = "com.obvilin.arijitsinghbest2019.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        String action;
        // A missing or empty name goes straight to ERROR, and the answer then carries that null or
        // empty FILENAME.
        if (fileName == null || fileName.length() == 0) {
            action = BROADCAST_ERROR;
        } else if (!getFileStreamPath(fileName).exists()) {
            action = BROADCAST_FILE_NOT_FOUND;
        } else {
            try {
                // read runs first, so when parsing throws, registerCacheMap is never called for
                // this file.
                AudioCacheService.registerCacheMap(fileName, read(this, fileName));
                action = BROADCAST_LOADED;
            } catch (IOException | JSONException e) {
                action = BROADCAST_ERROR;
            }
        }
        Intent localIntent = new Intent(action);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, fileName);
        // A request without the flag is answered with false.
        localIntent.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }

    // Reads a file written by AudioCacheSaver.write into a new map without listeners.
    static AudioCacheMap read(Context context, String fileName) throws IOException, JSONException {
        // The map gets no delete listener, and entries go straight into items rather than through
        // setState, so no status callback fires while loading.
        AudioCacheMap map = new AudioCacheMap(null);
        JSONArray items = new JSONObject(Playlist.PlaylistLoader.readText(context, fileName)).getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            JSONObject json = items.getJSONObject(i);
            CacheItem item = CacheItem.empty();
            // A missing state falls back to NONE; a present one must spell a State constant
            // exactly.
            item.state = CacheItem.State.valueOf(json.optString("state", CacheItem.State.NONE.name()));
            item.cached = json.optBoolean("cached");
            item.path = json.optString("path");
            item.fileName = json.optString("fileName");
            item.progress = json.optInt("progress");
            // url is the one required field: getString throws JSONException when it is absent,
            // which turns the whole load into ERROR. When a url appears twice, the later entry
            // wins.
            map.items.put(json.getString("url"), item);
        }
        return map;
    }
}

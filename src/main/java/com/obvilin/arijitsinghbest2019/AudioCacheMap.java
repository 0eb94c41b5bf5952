package com.obvilin.arijitsinghbest2019;

import android.os.Environment;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The download cache: one CacheItem per URL. The map is read from background tasks as well as
 * the main thread, so its entries sit in a ConcurrentHashMap.
 */
public class AudioCacheMap {

    public interface EntryDeleteCallback {
        void onEntryDeleted(String key, String path, boolean success);
    }

    // shared map for "no cache"; listeners are never attached to it
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public CacheStatusListener.StatusCallback statusListener;
    public EntryDeleteCallback deleteListener;
    // read and written by AudioCacheLoader and AudioCacheSaver
    final ConcurrentHashMap<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

    public AudioCacheMap(EntryDeleteCallback deleteListener) {
        this.deleteListener = deleteListener;
    }

    public boolean contains(String key) {
        return key != null && items.containsKey(key);
    }

    /**
     * The entry for key, or a new empty item that is not in the map.
     */
    public CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.State getState(String key) {
        return getItem(key).state;
    }

    public void setState(String key, CacheItem.State state) {
        CacheItem item = obtain(key);
        if (item != null) {
            item.state = state;
            CacheStatusListener.StatusCallback callback = statusListener;
            if (callback != null) {
                callback.onStatusChanged(key, state);
            }
        }
    }

    public boolean isCached(String key) {
        return getItem(key).cached;
    }

    public void setFlag(String key, boolean cached) {
        CacheItem item = obtain(key);
        if (item != null) {
            item.cached = cached;
        }
    }

    public String getPath(String key) {
        return getItem(key).path;
    }

    public void setPath(String key, String path) {
        CacheItem item = obtain(key);
        if (item != null) {
            item.path = path != null ? path : "";
            item.fileName = path != null ? new File(path).getName() : "";
        }
    }

    // the saved playback position of the item
    public void setProgress(String key, int progress) {
        CacheItem item = obtain(key);
        if (item != null) {
            item.progress = progress;
        }
    }

    /**
     * A path in the cache directory for url. The name is the last segment of the url, made safe
     * for a file name, with a number added when a file or another entry already has that name.
     */
    public String createPath(String url) {
        String name = url;
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.length() == 0 || name.startsWith(".")) {
            name = "audio" + name;
        }
        int dot = name.lastIndexOf('.');
        String stem = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File dir = new File(getDirectory());
        File file = new File(dir, name);
        for (int n = 1; file.exists() || isPathTaken(file.getAbsolutePath(), url); n++) {
            file = new File(dir, stem + "-" + n + extension);
        }
        return file.getAbsolutePath();
    }

    // app-specific external storage; the activity checks the external storage state before use
    public String getDirectory() {
        return Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/Android/data/com.obvilin.arijitsinghbest2019/cache/audio";
    }

    /**
     * Adds the entries of other whose keys this map lacks. Entries already here are kept.
     */
    public void merge(AudioCacheMap other) {
        if (other != null && other != this) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                items.putIfAbsent(entry.getKey(), entry.getValue());
            }
        }
    }

    private CacheItem obtain(String key) {
        if (key == null) {
            return null;
        }
        CacheItem item = items.get(key);
        if (item == null) {
            CacheItem created = CacheItem.empty();
            item = items.putIfAbsent(key, created);
            if (item == null) {
                item = created;
            }
        }
        return item;
    }

    private boolean isPathTaken(String path, String url) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(url) && path.equals(entry.getValue().path)) {
                return true;
            }
        }
        return false;
    }
}

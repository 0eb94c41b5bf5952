package com.obvilin.arijitsinghbest2019;

/**
 * One entry of an AudioCacheMap: the download state of a URL, whether its file is in the cache,
 * where the file lives and the saved playback position.
 */
public class CacheItem {

    public enum State {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public volatile State state = State.NONE;
    public volatile boolean cached;
    // full path of the cached file
    public volatile String path = "";
    // name of the cached file inside the cache directory
    public volatile String fileName = "";
    // saved playback position in milliseconds
    public volatile int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}

package com.obvilin.arijitsinghbest2019;

/**
 * Implemented by owners of cache maps. StatusCallback hears of every state change of an entry.
 */
public interface CacheStatusListener {

    interface StatusCallback {
        void onStatusChanged(String key, CacheItem.State status);
    }
}

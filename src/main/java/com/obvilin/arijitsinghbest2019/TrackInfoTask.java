package com.obvilin.arijitsinghbest2019;

import android.os.AsyncTask;

/**
 * A background read of what the track info dialog shows. P is what execute takes: a stream or
 * item URL, or an asset's file descriptor. The result reaches the callback on the UI thread,
 * unless the task was cancelled.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, StreamMetadata> {

    public interface Callback {
        void onTrackInfo(StreamMetadata metadata);
    }

    private final Callback callback;

    TrackInfoTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        if (callback != null) {
            callback.onTrackInfo(metadata != null ? metadata : StreamMetadata.empty());
        }
    }
}

package com.obvilin.arijitsinghbest2019;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the title tag of a track at a URL. No title, or a source that cannot be read, gives
 * StreamMetadata.empty().
 */
public class ItemInfoTask extends TrackInfoTask<String> {

    public ItemInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected StreamMetadata doInBackground(String... urls) {
        if (urls == null || urls.length == 0 || urls[0] == null || urls[0].length() == 0) {
            return StreamMetadata.empty();
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return StreamMetadata.withTitle(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
        } catch (RuntimeException e) {
            return StreamMetadata.empty();
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }
}

/*
 * Looks up the title of one audio file packed with the app. The task takes only the first
 * descriptor it is given and reads it by offset and length with a MediaMetadataRetriever. The
 * callback passed to the constructor goes to the TrackInfoTask base.
 */
package com.obvilin.arijitsinghbest2019;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the title tag of an asset opened with AssetManager.openFd. No title gives
 * StreamMetadata.empty(). The descriptor is closed afterwards.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected StreamMetadata doInBackground(AssetFileDescriptor... descriptors) {
        // A missing array, an empty array or a null first entry ends early, before anything is
        // opened that would need closing.
        if (descriptors == null || descriptors.length == 0 || descriptors[0] == null) {
            return StreamMetadata.empty();
        }
        AssetFileDescriptor afd = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An asset descriptor can point into the app's package file, so the offset and length
            // are what limit the read to this one asset.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return StreamMetadata.withTitle(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
        } catch (RuntimeException e) {
            return StreamMetadata.empty();
        } finally {
            // Each close is guarded on its own, so a failing release still lets the descriptor
            // close.
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
            try {
                afd.close();
            } catch (IOException ignored) {
            }
        }
    }
}

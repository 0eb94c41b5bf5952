/*
 * doInBackground deletes each path in turn and folds the outcomes into one boolean, which
 * onPostExecute hands to the callback. A path with no file counts as success, so only an existing
 * file that fails to delete makes the result false.
 */
package com.obvilin.arijitsinghbest2019;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the UI thread and reports on the UI thread whether every file is gone.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleted(boolean successful);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected final Boolean doInBackground(String... paths) {
        boolean successful = true;
        for (String path : paths) {
            File file = new File(path);
            if (file.exists() && !file.delete()) {
                successful = false;
            }
        }
        return successful;
    }

    @Override
    protected final void onPostExecute(Boolean successful) {
        // A null callback is allowed, and the result is then dropped.
        if (callback != null) {
            callback.onDeleted(successful);
        }
    }
}

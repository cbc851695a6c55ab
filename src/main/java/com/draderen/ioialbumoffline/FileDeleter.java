/*
 * One-shot AsyncTask: execute it with a path, and the callback receives true only when File.delete
 * removed the file.
 */
package com.draderen.ioialbumoffline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and reports the result on the main thread.
 */
final class FileDeleter extends AsyncTask<String, Void, Boolean> {
    interface Callback {
        void onComplete(boolean success);
    }

    private final Callback callback;

    FileDeleter(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; executing with no argument throws here.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onComplete(deleted);
    }
}

/*
 * Runs file deletion on the AsyncTask background thread and hands one combined result back to the
 * listener on the main thread.
 */
package com.dralerio.lagugalauromantis;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the given paths off the main thread and tells the listener, on the main
 * thread, whether every one of them was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteResultListener {
        void onResult(boolean result);
    }

    private final DeleteResultListener listener;

    public FileDeleteTask(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean result = true;
        for (String path : paths) {
            // &= does not short-circuit, so every path is tried even after one fails; with no
            // paths the result stays true.
            result &= new File(path).delete();
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // A null listener is allowed and just drops the result.
        if (listener != null) {
            listener.onResult(result);
        }
    }
}

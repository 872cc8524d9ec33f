/*
 * Reads a track's tags on the AsyncTask background thread and hands the array, or null on failure,
 * to the listener on the main thread through deliver from TrackInfoTask. The tags are read by
 * readTags from TrackInfoTask once the retriever has its source.
 */
package com.dralerio.lagugalauromantis;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track from a file path, or from an http(s) URL.
 */
public class FileMetadataTask extends TrackInfoTask<String, String[]> {

    private final TrackInfoTask.Listener listener;

    public FileMetadataTask(TrackInfoTask.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(String... params) {
        String uri = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // http and https go through the overload that takes request headers; the empty map
            // adds no headers.
            if (uri.startsWith("http://") || uri.startsWith("https://"))
                retriever.setDataSource(uri, new HashMap<String, String>());
            else
                retriever.setDataSource(uri);
            return readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                // Released in finally so the retriever's native resources are freed on success and
                // on failure alike.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        deliver(listener, tags);
    }
}

/*
 * Reads a bundled track's tags off the UI path. doInBackground uses only the first descriptor
 * passed. It points a MediaMetadataRetriever at that descriptor's offset and length within the
 * asset file and reads the tags through readTags. The retriever and the descriptor are always
 * freed afterwards. onPostExecute hands the tag array, or null when reading failed, to the
 * listener given at construction through deliver.
 */
package com.dralerio.lagugalauromantis;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled track from the AssetFileDescriptor it is executed with, and closes
 * the descriptor.
 */
public class AssetFileMetadataTask extends TrackInfoTask<AssetFileDescriptor, String[]> {

    private final TrackInfoTask.Listener listener;

    public AssetFileMetadataTask(TrackInfoTask.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                    afd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Runs on success and on failure alike, so the retriever's native resources and the
            // asset descriptor never outlive the task.
            try {
                retriever.release();
                afd.close();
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

/*
 * Base for background tasks that fetch what a track-info dialog shows, and shared helpers for the
 * tag case. A subclass reads the four tags with readTags from a MediaMetadataRetriever, and
 * deliver passes them, or four nulls when reading failed, to a Listener in one fixed order.
 */
package com.dralerio.lagugalauromantis;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Background fetch of the information shown in a track-info dialog. The screens keep the running
 * task so that cancelling the waiting dialog can stop it with cancel(true).
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {

    /** Receives the tags of a track on the main thread; each may be null. */
    public interface Listener {
        void onTrackInfoReady(String title, String artist, String album, String year);
    }

    /** Title, artist, album and year of the retriever's data source, in that order. */
    static String[] readTags(MediaMetadataRetriever retriever) {
        // extractMetadata returns null for a tag the file lacks, so any entry can be null.
        return new String[] {
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR) };
    }

    /** Hands the tags read by a subclass (null when reading failed) to the listener. */
    static void deliver(Listener listener, String[] tags) {
        // A failed read still reaches the listener, with all four values null, so the dialog is
        // never left waiting.
        if (tags == null)
            tags = new String[4];
        listener.onTrackInfoReady(tags[0], tags[1], tags[2], tags[3]);
    }
}

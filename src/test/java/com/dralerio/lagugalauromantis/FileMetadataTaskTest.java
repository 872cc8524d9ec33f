/*
 * Checks that the file and asset metadata tasks read title, artist, album and year through
 * MediaMetadataRetriever and report them to the listener, with Robolectric's shadow retriever
 * seeded for one data source per test. run starts a task, waits up to ten seconds for its
 * background work, then idles the main looper so the result callback runs and fills received. Each
 * test seeds tags or an exception for a path or asset descriptor and compares the four values.
 */
package com.dralerio.lagugalauromantis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class FileMetadataTaskTest {

    /**
     * Values from the last callback in title, artist, album, year order; stays null if the
     * listener never ran.
     */
    private String[] received;

    private final TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
        @Override
        public void onTrackInfoReady(String title, String artist, String album, String year) {
            received = new String[] { title, artist, album, year };
        }
    };

    @SafeVarargs
    private final <P> String[] run(TrackInfoTask<P, ?> task, P... params) throws Exception {
        task.execute(params);
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return received;
    }

    /**
     * Tags are taken in key order title, artist, album, year, so at least four must be given.
     */
    private static void addTags(DataSource source, String... tags) {
        int[] keys = { MediaMetadataRetriever.METADATA_KEY_TITLE,
                MediaMetadataRetriever.METADATA_KEY_ARTIST,
                MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_YEAR };
        for (int i = 0; i < keys.length; i++)
            ShadowMediaMetadataRetriever.addMetadata(source, keys[i], tags[i]);
    }

    @Test
    public void readsTheTagsOfAFile() throws Exception {
        String path = "/sdcard/Music/song.mp3";
        addTags(DataSource.toDataSource(path), "Song", "Singer", "Album", "2001");

        assertArrayEquals(new String[] { "Song", "Singer", "Album", "2001" },
                run(new FileMetadataTask(listener), path));
    }

    @Test
    public void anUnreadableFileGivesNulls() throws Exception {
        String path = "/sdcard/Music/broken.mp3";
        // The exception is raised when the retriever is given this path; the task then reports
        // four nulls, which is what new String[4] holds.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path),
                new IllegalArgumentException("broken"));

        assertArrayEquals(new String[4], run(new FileMetadataTask(listener), path));
    }

    @Test
    public void readsTheTagsOfABundledTrackAndClosesItsDescriptor() throws Exception {
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets()
                .openFd("Audio585495/playlist_0/a.wav");
        // The data source is keyed on the descriptor, offset and length, so the task must pass the
        // retriever these same three values for the tags to be found.
        addTags(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                afd.getLength()), "A", "Band", "First", "1999");

        assertArrayEquals(new String[] { "A", "Band", "First", "1999" },
                run(new AssetFileMetadataTask(listener), afd));
        // The task closed the asset's file descriptor once it had read the tags.
        assertFalse(afd.getFileDescriptor().valid());
    }
}

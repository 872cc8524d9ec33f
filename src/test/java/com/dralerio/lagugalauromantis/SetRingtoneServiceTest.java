/*
 * Drives SetRingtoneService by calling onHandleIntent directly with a bundled track, then checks
 * its whole effect: the copied file, the media-store delete and insert, the system setting and the
 * single local broadcast that reports success or error. A provider registered under the "media"
 * authority records every insert and delete instead of storing them, and a local receiver collects
 * the broadcasts. Both are put in place in setUp before the service is created, and each test then
 * calls setSound once and reads those records.
 */
package com.dralerio.lagugalauromantis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Every action and extra key is built from this prefix plus a suffix, so intents and
     * broadcasts only line up while it matches the keys the service reads and sends.
     */
    private static final String PREFIX = "com.example.lagugalauromantis.SetRingtoneService.";
    /**
     * Asset folder the track is read from; the alarm test opens FOLDER/a.wav to compare its size
     * with the copy.
     */
    private static final String FOLDER = "Audio585495/playlist_0";

    private SetRingtoneService service;
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * JUnit makes a new test instance for each test, so these lists start empty every time.
     */
    private final MediaStoreProvider mediaStore = new MediaStoreProvider();

    /** The host's media store: keeps the rows inserted and the selections deleted. */
    static class MediaStoreProvider extends ContentProvider {
        final List<Uri> insertUris = new ArrayList<>();
        final List<ContentValues> rows = new ArrayList<>();
        final List<String> deletes = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        /**
         * Returns the uri with the row count as its id, so the first insert gets id 1, which the
         * alarm test expects in the broadcast.
         */
        @Override public Uri insert(Uri uri, ContentValues values) {
            insertUris.add(uri);
            rows.add(values);
            return ContentUris.withAppendedId(uri, rows.size());
        }
        /**
         * Records the selection and its first argument joined by a space, for example "_data=? "
         * followed by the path; it assumes at least one argument.
         */
        @Override public int delete(Uri uri, String selection, String[] args) {
            deletes.add(selection + " " + args[0]);
            return 0;
        }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() {
        // Registered before the service is set up, so every media-store call the service makes
        // lands in this provider.
        ShadowContentResolver.registerProviderInternal("media", mediaStore);
        service = Robolectric.setupService(SetRingtoneService.class);
        // One receiver takes both the success and the error action, so broadcasts holds every
        // report in the order it arrived.
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /**
     * onHandleIntent runs on the test thread instead of going through startService; idling the
     * main looper afterwards delivers the local broadcasts, which LocalBroadcastManager posts
     * there.
     */
    private void setSound(String uri, int type) {
        Intent intent = new Intent(service, SetRingtoneService.class)
                .putExtra(PREFIX + "AUDIO_ITEM",
                        new AudioItem(uri, AudioItem.TrackType.ASSET, "Track A", ""))
                .putExtra(PREFIX + "AUDIO_FOLDER", FOLDER)
                .putExtra(PREFIX + "RINGTONE_TYPE", type);
        service.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Type 4 must produce an alarm-only row and set ALARM_ALERT while leaving RINGTONE unset.
     */
    @Test
    public void setsABundledTrackAsTheAlarmSound() throws Exception {
        setSound("a.wav", 4);

        File copy = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_ALARMS), "a.wav");
        InputStream asset = service.getAssets().open(FOLDER + "/a.wav");
        assertTrue(copy.isFile());
        // The test takes available() as the asset's full length, so equal sizes mean the copy is
        // complete.
        assertEquals(asset.available(), copy.length());
        asset.close();

        String path = copy.getAbsolutePath();
        // The service must delete by _data for the copied path, recorded here as the selection
        // plus its argument.
        assertEquals("_data=? " + path, mediaStore.deletes.get(0));
        assertEquals(MediaStore.Audio.Media.getContentUriForPath(path), mediaStore.insertUris.get(0));
        ContentValues row = mediaStore.rows.get(0);
        assertEquals(path, row.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals("Track A", row.getAsString(MediaStore.MediaColumns.TITLE));
        assertEquals("audio/x-wav", row.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertTrue(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
        assertFalse(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        assertFalse(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));

        assertEquals(1, broadcasts.size());
        Intent done = broadcasts.get(0);
        assertEquals(PREFIX + "RINGTONE_SET", done.getAction());
        assertEquals(4, done.getIntExtra(PREFIX + "RINGTONE_TYPE", 0));
        Uri uri = done.getParcelableExtra(PREFIX + "RINGTONE_URI");
        // Id 1 comes from the provider's row count after the first insert.
        assertEquals(ContentUris.withAppendedId(mediaStore.insertUris.get(0), 1), uri);
        assertEquals(uri.toString(), Settings.System.getString(service.getContentResolver(),
                Settings.System.ALARM_ALERT));
        assertNull(Settings.System.getString(service.getContentResolver(),
                Settings.System.RINGTONE));
    }

    /**
     * A track missing from the assets must give only an ERROR broadcast whose message names the
     * sound for type 2, with no row inserted and no notification setting written.
     */
    @Test
    public void aMissingTrackIsReportedAsAnError() {
        setSound("missing.wav", 2);

        assertEquals(1, broadcasts.size());
        assertEquals(PREFIX + "ERROR", broadcasts.get(0).getAction());
        assertEquals(service.getString(R.string.unable_to_set_sound,
                service.getString(R.string.notification_sound)),
                broadcasts.get(0).getStringExtra(PREFIX + "ERROR_MESSAGE"));
        assertTrue(mediaStore.rows.isEmpty());
        assertNull(Settings.System.getString(service.getContentResolver(),
                Settings.System.NOTIFICATION_SOUND));
    }
}

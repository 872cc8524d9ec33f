/*
 * Runs on the IntentService worker thread, one intent at a time, and turns a track into the
 * device's default ringtone, notification or alarm sound. It picks a public folder from the
 * requested type, copies the track there from an asset, a URL or a local file, adds a media store
 * row flagged for that type, and hands the new row's uri to RingtoneManager. Any IOException or
 * RuntimeException along the way ends in one error broadcast whose text names the kind of sound.
 * Nothing is kept between intents.
 */
package com.dralerio.lagugalauromantis;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * An {@link IntentService} that copies a track to the shared ringtone, notification or alarm
 * folder, registers it with the media store and makes it the default sound of that type. The
 * outcome is a local broadcast, {@link #BROADCAST_RINGTONE_SET} or {@link #BROADCAST_ERROR}.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Shared start of every extra and broadcast action below, so they differ from other apps'
     * names.
     */
    private static final String PREFIX = "com.example.lagugalauromantis.SetRingtoneService.";

    /** The {@link AudioItem} to use. */
    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    /** Asset folder of a bundled track; its file is AUDIO_FOLDER + "/" + uri. */
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    /** RingtoneManager.TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) or TYPE_ALARM (4). */
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    /** The media store uri of the new default sound, in RINGTONE_SET. */
    public static final String EXTRA_RINGTONE_URI = PREFIX + "RINGTONE_URI";
    /** Text for the user, in ERROR. */
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";

    /** Sent with RINGTONE_TYPE and RINGTONE_URI once the sound is set. */
    public static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    /** Sent with ERROR_MESSAGE when the sound could not be set. */
    public static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // With no type extra the track becomes the ringtone; the folder, flags and error text
        // below all follow this same value.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(this);
        try {
            // Notification and alarm get their own folders; any other type value, including an
            // unknown one, goes to the ringtones folder.
            File dir = Environment.getExternalStoragePublicDirectory(
                    type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : Environment.DIRECTORY_RINGTONES);
            // The result of mkdirs is not checked; if the folder still does not exist, opening the
            // output file throws and the error broadcast is sent.
            dir.mkdirs();
            File file = new File(dir, item.isRemote() ? Uri.parse(item.uri).getLastPathSegment()
                    : new File(item.uri).getName());
            // copy closes both streams itself, so the input opened here is not left open when the
            // copy fails.
            copy(open(item, folder), file);

            String path = file.getAbsolutePath();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, path);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // The MIME type comes from the file extension, e.g. "mp3" gives "audio/mpeg"; an
            // unknown extension puts null in the column.
            values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(path)));
            // Exactly one of the three flags is true, the one matching the chosen type; with an
            // unknown type none is set.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE,
                    type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                    type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            // The path decides which media store table the row goes into.
            Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
            // A row left by an earlier copy of the same file is replaced.
            getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?",
                    new String[] { path });
            // A null uri means the row was not stored; it is turned into an IOException so the
            // error path runs.
            Uri ringtoneUri = getContentResolver().insert(contentUri, values);
            if (ringtoneUri == null)
                throw new IOException("Not added to the media store: " + path);
            // Only runs after the row exists, because the default sound must point at a media
            // store uri, not at the file.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, ringtoneUri);

            // The caller gets back both the type it asked for and the uri now set as that default.
            broadcaster.sendBroadcast(new Intent(BROADCAST_RINGTONE_SET)
                    .putExtra(EXTRA_RINGTONE_TYPE, type)
                    .putExtra(EXTRA_RINGTONE_URI, ringtoneUri));
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            // Uses the same type-to-name mapping as the folder choice, so the message always names
            // the sound that failed.
            broadcaster.sendBroadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE,
                    getString(R.string.unable_to_set_sound, getString(
                            type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound
                            : type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound
                            : R.string.ringtone))));
        }
    }

    /** A bundled track from the assets, a remote one over HTTP, or else a local file. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        // Asset tracks are read relative to the given folder; a null or empty folder reads
        // item.uri from the assets root, e.g. folder "songs" and uri "a.mp3" give "songs/a.mp3".
        if (item.isAsset())
            return getAssets().open(folder != null && folder.length() > 0
                    ? folder + "/" + item.uri : item.uri);
        // Remote tracks are streamed straight from the URL; no status code or content type is
        // checked.
        if (item.isRemote())
            return new URL(item.uri).openStream();
        return new FileInputStream(item.uri);
    }

    /**
     * Copies the whole stream into the file, replacing its contents, and closes the output and
     * then the input even when a read or write throws.
     */
    private static void copy(InputStream in, File file) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1)
                out.write(buffer, 0, count);
        } finally {
            out.close();
            in.close();
        }
    }
}

/*
 * Marks one download as finished in a cache file without disturbing the current cache.
 * onHandleIntent checks the action and the three extras. It takes the map registered under the
 * file name, or loads a fresh one from the file. It then sets the key's file name, downloaded flag
 * and status, and saves the whole map. The request's extras are echoed back in one local
 * broadcast. onDestroy, on the main thread, can cancel a load still running on the worker thread
 * through the volatile cacheTask.
 */
package com.dralerio.lagugalauromantis;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that records a finished download in a cache file other than the
 * current one: {@link #ACTION_SET_DOWNLOADED} marks KEY downloaded to PATH in the cache named by
 * AUDIO_CACHE_FILENAME (its registered map, else the file) and saves that file. The outcome,
 * SAVED, CANCELLED or ERROR, is a local broadcast carrying the extras of the request.
 * <p>
 * It is started with ContextCompat.startForegroundService, so from Android 8 it runs in the
 * foreground while it works.
 */
public class AudioCacheUpdater extends IntentService {

    /**
     * Any other action, like a missing or empty extra, ends in an ERROR broadcast with nothing
     * changed.
     */
    static final String ACTION_SET_DOWNLOADED = "com.example.lagugalauromantis.AudioCacheUpdater.action.SET_DOWNLOADED";

    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.example.lagugalauromantis.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_KEY = "com.example.lagugalauromantis.extra.KEY";
    static final String EXTRA_PATH = "com.example.lagugalauromantis.extra.PATH";

    static final String BROADCAST_PREFIX = "com.example.lagugalauromantis.AudioCacheUpdater.broadcast.";
    static final String BROADCAST_SAVED = BROADCAST_PREFIX + "SAVED";
    static final String BROADCAST_CANCELLED = BROADCAST_PREFIX + "CANCELLED";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Differs from AudioCacheSaver's id, so each service posts its own foreground notification.
     */
    private static final int NOTIFICATION_ID = 0x5a7f;

    /** Cancelled by onDestroy, so a load still running when the service goes away stops. */
    private volatile CacheLoadTask cacheTask;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Goes foreground before the intent is queued, as startForegroundService requires, on
        // every start.
        AudioCacheSaver.showForeground(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Cancelling makes load stop early and the request end as CANCELLED.
        if (cacheTask != null) {
            cacheTask.cancel();
            cacheTask = null;
        }
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // ERROR is the default. It stands when the request is malformed or when loading or saving
        // throws an IOException.
        String action = BROADCAST_ERROR;
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        if (ACTION_SET_DOWNLOADED.equals(intent.getAction()) &&
                filename != null && filename.length() > 0 &&
                key != null && key.length() > 0 &&
                path != null && path.length() > 0) {
            // A fresh signal per request, so a cancel aimed at one request never affects a later
            // one.
            CacheLoadTask signal = new CancelSignal();
            cacheTask = signal;
            try {
                // The registered map is preferred so the live map, and its status listener, see
                // the change at once.
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                if (map == null) {
                    // The loaded map has no delete listener, so files of entries trimmed during
                    // load are deleted without notice.
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                    try {
                        // Any IOException other than a missing file, such as a file that is not a
                        // cache file, skips the save and ends in ERROR, so that file is not
                        // overwritten.
                        map.load(this, filename, signal);
                    } catch (FileNotFoundException e) {
                        // the cache file was never saved: it starts with this entry
                    }
                }
                // A cancelled request changes and writes nothing.
                if (signal.isCancelled()) {
                    action = BROADCAST_CANCELLED;
                } else {
                    // Only the file name is kept; the map rebuilds the full path from
                    // getDirectory. A path ending in "/audio_cache/a-1f.mp3" stores "a-1f.mp3".
                    map.setFilename(key, new File(path).getName());
                    map.setDownloaded(key, true);
                    // On a registered map, this also notifies its status listener.
                    map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                    // save rewrites the whole file from the map, including entries loaded from it.
                    map.save(this, filename);
                    action = BROADCAST_SAVED;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent resultValue = new Intent(action);
        resultValue.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras, including the file name and key, come back with the result for
        // receivers to match.
        if (intent.getExtras() != null) {
            resultValue.putExtras(intent.getExtras());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultValue);
    }
}

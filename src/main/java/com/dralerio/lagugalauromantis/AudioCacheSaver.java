/*
 * Persists one registered cache map away from the main thread. Each start command first puts the
 * service in the foreground, then IntentService queues the intent for onHandleIntent on its worker
 * thread. onHandleIntent looks the map up by file name in AudioCacheService, saves it under the
 * same name, and sends exactly one local broadcast per request. showForeground is shared with
 * AudioCacheUpdater.
 */
package com.dralerio.lagugalauromantis;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * An {@link IntentService} that writes the cache map registered with {@link AudioCacheService}
 * under FILENAME to that file, and reports SAVED, CANCELLED (no map is registered under the name,
 * so there is nothing to save) or ERROR as a local broadcast carrying FILENAME.
 * <p>
 * It is started with ContextCompat.startForegroundService, so from Android 8 it runs in the
 * foreground while it works.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * The same extra names the file in the request and in the result broadcast, so receivers can
     * match results to the files they asked for.
     */
    static final String EXTRA_FILENAME = "com.example.lagugalauromantis.extra.FILENAME";

    static final String BROADCAST_PREFIX = "com.example.lagugalauromantis.AudioCacheSaver.broadcast.";
    static final String BROADCAST_SAVED = BROADCAST_PREFIX + "SAVED";
    static final String BROADCAST_CANCELLED = BROADCAST_PREFIX + "CANCELLED";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Differs from AudioCacheUpdater's notification id, so each service posts its own foreground
     * notification.
     */
    private static final int NOTIFICATION_ID = 0x5a7e;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called before the intent is queued, so startForeground follows every
        // startForegroundService call, even when a request is already running.
        showForeground(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    /** Started with startForegroundService, the cache's worker services run in the foreground. */
    static void showForeground(Service service, int notificationId) {
        // Below Android 8 a started service need not be in the foreground, so no notification is
        // shown there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            service.startForeground(notificationId, new NotificationCompat.Builder(service, "audio_cache")
                    .setSmallIcon(android.R.drawable.stat_notify_sync)
                    .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                    .build());
        }
    }

    @Override
    public void onDestroy() {
        // true also removes the notification once the queue is empty and the service stops.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // A null map means nothing is registered under the name, so the default CANCELLED stands.
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String action = BROADCAST_CANCELLED;
        if (map != null) {
            try {
                map.save(this, filename);
                action = BROADCAST_SAVED;
            } catch (IOException e) {
                e.printStackTrace();
                action = BROADCAST_ERROR;
            }
        }
        // The broadcast goes out on every path, so a waiting receiver always hears back.
        Intent resultValue = new Intent(action);
        resultValue.addCategory(Intent.CATEGORY_DEFAULT);
        resultValue.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultValue);
    }
}

package com.dralerio.lagugalauromantis;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass that loads an audio cache file on a 
 * separate handler thread and reports the outcome as local broadcasts.
 */
public class AudioCacheLoader extends IntentService {

    private static final String ACTION_PREFIX = 
            "com.example.lagugalauromantis.AudioCacheLoader.";

    /**
     * Cancels the running cache load and stops the service.
     */
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    
    /** parameter key giving the name of the cache file to load */
    public final static String EXTRA_FILENAME = 
            "com.example.lagugalauromantis.extra.FILENAME";

    static final String BROADCAST_PREFIX = ACTION_PREFIX
            + "broadcast.";

    /** Broadcast result code for a failed action (generic failure). */
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    /**
     * Broadcast event execution result code for a cancelled load of an audio cache.
     */
    public static final String BROADCAST_CANCELLED = BROADCAST_PREFIX + "CANCELLED";
    /** Broadcast event execution result code for a file not found failure. */
    public static final String BROADCAST_FILE_NOT_FOUND = BROADCAST_PREFIX + "FILE_NOT_FOUND";
    /**
     * Broadcast event execution result code for a completed load; the loaded cache has been
     * registered with {@link AudioCacheService}.
     */
    public static final String BROADCAST_LOADED = BROADCAST_PREFIX + "LOADED";

    /**
     * Replaced for every handled intent. onStartCommand() and onDestroy() cancel whichever one is
     * current.
     */
    private volatile CacheLoadTask cacheTask;

    private LocalBroadcastManager broadcaster;

    /** Creates an AudioCacheLoader service */
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancels a load still in progress when the service is destroyed.
        if (cacheTask != null) {
            cacheTask.cancel();
            cacheTask = null;
        }
        super.onDestroy();
    }

    /**
     * Loads the cache file named by {@link #EXTRA_FILENAME}, which is mandatory, and registers
     * it with {@link AudioCacheService}.
     * <p>
     * The outcome is broadcast as one of the <code>BROADCAST_*</code> actions, carrying the
     * extras of the incoming intent.
     * 
     * @param intent the intent to handle
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Intent resultValue;
        String path = intent.getStringExtra(EXTRA_FILENAME);
        // A missing or empty file name falls through to BROADCAST_ERROR.
        if (path != null && path.length() > 0) {
            // A fresh signal per intent, so a cancel of an earlier load does not carry over. The
            // worker keeps its own reference, as onDestroy() clears the field.
            final CacheLoadTask task = new CancelSignal();
            cacheTask = task;
            try {
                AudioCacheMap audioCache;
                audioCache = 
                        new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                audioCache.load(this, path, task);
                // A cancelled load is never registered; it is reported with the incoming extras
                // plus the file name.
                if (task.isCancelled()) {
                    resultValue = new Intent();
                    resultValue.setAction(BROADCAST_CANCELLED);
                    resultValue.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) {
                        Bundle extras = intent.getExtras();
                        resultValue.putExtras(extras);
                    }
                    resultValue.putExtra(EXTRA_FILENAME, path);
                    broadcaster.sendBroadcast(resultValue);
                    return;
                } 
                
                // Only a complete, uncancelled load is registered.
                AudioCacheService.registerCache(path, audioCache);
                
                resultValue = new Intent();
                resultValue.setAction(BROADCAST_LOADED);
                resultValue.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    Bundle extras = intent.getExtras();
                    resultValue.putExtras(extras);
                }                            
                broadcaster.sendBroadcast(resultValue);
                
                // Returns so that each intent gets exactly one of the four broadcasts.
                return;
                
            } catch (FileNotFoundException e) {
                resultValue = new Intent();
                resultValue.setAction(BROADCAST_FILE_NOT_FOUND);
                resultValue.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent == null) {
                    broadcaster.sendBroadcast(resultValue);
                } else {
                    Bundle extras = intent.getExtras();
                    resultValue.putExtras(extras);
                    broadcaster.sendBroadcast(resultValue);
                }
                return;
            } catch (IOException e) {
                // Any other IOException falls through to the generic BROADCAST_ERROR.
                e.printStackTrace();
            }
        }
        resultValue = new Intent();
        resultValue.setAction(BROADCAST_ERROR);
        resultValue.addCategory(Intent.CATEGORY_DEFAULT);
        // A cancel intent that reaches here carries no extras.
        if (intent == null || intent.getExtras() == null) {
            broadcaster.sendBroadcast(resultValue);
        } else {
            Bundle extras = intent.getExtras();
            resultValue.putExtras(extras);
            broadcaster.sendBroadcast(resultValue);
        }
    } 
    
    /**
     * Handles {@link #ACTION_CANCEL} immediately on the main thread by cancelling the running
     * load and stopping the service; every intent is then passed on to the default handling.
     * 
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
    	    String action = intent.getAction();
    		if (action != null && action.equals(ACTION_CANCEL)) {
        		if (cacheTask != null) {
        			// Runs on the main thread, so it can signal a load the worker thread is still
        			// running.
        			cacheTask.cancel();
        		}
        		// Stops the service even if other intents are still queued.
        		stopSelf();
        	}
    	}
    	return super.onStartCommand(intent, flags, startId);
    }

}

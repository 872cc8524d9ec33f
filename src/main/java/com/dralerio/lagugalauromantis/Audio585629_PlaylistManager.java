package com.dralerio.lagugalauromantis;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous playlist 
 * requests on a separate handler thread. Results are reported as local 
 * broadcasts.
 * <p/>
 * Supports:
 * <ul>
 * <li> ACTION_LOAD - loads a playlist from a file
 * <li> ACTION_SAVE - saves the current playlist to a file
 * <li> ACTION_EXPAND - builds a play list from separate resource arrays for
 * track file names, titles, descriptions, and types
 * </ul>
 */
public class Audio585629_PlaylistManager extends IntentService {

	/**
	 * Action and broadcast names are built from this prefix, but the extra keys use EXTRA_PREFIX,
	 * which differs from it; senders must use the constants here rather than rebuild the strings.
	 */
	private static final String ACTION_PREFIX = 
	        "com.dralerio.lagugalauromantis.Audio585629" + ".PlaylistManager.";
	
	private static final String EXTRA_PREFIX = 
	        "com.dralerio.lagugalauromantis.PlaylistManager." + "extra.";
	
	/**
	 * Name of the shared preferences holding the last status.
	 */
	private static final String PREFERENCES_NAME = 
	        "com.dralerio.lagugalauromantis.Audio585629.PlaylistManager";
	
	/**
	 * The static initializers below call this. ACTION_PREFIX is a compile-time constant, so it is
	 * already set when they run.
	 */
	public static String getActionPrefix() {
	    return ACTION_PREFIX;
	}
	
	/**
	 * Load a playlist from the file given in {@link #EXTRA_FILENAME} and make
	 * it the current playlist. This is an asynchronous activity.
	 */
	public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	
	/**
	 * Save the current playlist under the file name given in 
	 * {@link #EXTRA_FILENAME}. This is an asynchronous activity.
	 */
	public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	
	/**
	 * Builds a playlist from the current playlist and the track resource 
	 * arrays, and optionally saves it afterwards. 
	 */
	public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    
	/**
     * Cancel the running load or expansion.
     */
	public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	
    /**
     * Broadcast event should be heard by UI listeners when a playlist has been
     * loaded.
     */
    public final static String PLAYLIST_LOADED = getActionPrefix() + "broadcast." + "PLAYLIST_LOADED";

    /**
     * Broadcast event should be heard by UI listeners when a playlist has NOT
     * been loaded, for example because the stored one is stale or missing.
     */
    public final static String PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast." + "PLAYLIST_NOT_LOADED";
    /**
     * Playlist status code extra is sent along with failed playlist broadcasts
     * to distinguish between states such as cancellation vs. actual error.  
     */
    public final static String EXTRA_STATUS = 
        EXTRA_PREFIX + "STATUS";
    /**
     * Broadcast event should be heard by UI listeners when a playlist has been
     * expanded.
     */
    public final static String PLAYLIST_EXPANDED = getActionPrefix() + "broadcast." + "PLAYLIST_EXPANDED";
    /**
     * Broadcast event should be heard by UI listeners when a playlist has been 
     * saved. 
     */
    public final static String PLAYLIST_SAVED = getActionPrefix() + "broadcast." + "PLAYLIST_SAVED";
    /**
     * Broadcast event should be heard by UI listeners whenever a load, expand 
     * or save fails or is cancelled. 
     */
    public final static String ERROR = getActionPrefix() + "broadcast." + "ERROR";    
    /**
     * Extra parameter key for the playlist file name: the source during 
     * loading and the destination during saving. 
     */
    public final static String EXTRA_FILENAME = 
            EXTRA_PREFIX + "FILENAME";
    /**
     * Playlist ID extra sent along with playlist broadcasts. 
     */
    public final static String EXTRA_PLAYLIST_ID = 
            EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * Parameter key for the maximum age in milliseconds of a stored playlist
     * for {@link #ACTION_LOAD}; older ones are reported as stale. Zero or less
     * means no limit.
     */
    public final static String EXTRA_MAX_AGE_MILLISECS = 
            EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    
    /**
     * The EXPAND resource ids are read with a default of 0 when absent.
     */
    public final static String EXTRA_FILES_RES_ID = 
            EXTRA_PREFIX + "FILES_RES_ID";
    public final static String EXTRA_TITLES_RES_ID = 
            EXTRA_PREFIX + "TITLES_RES_ID";

    public final static String EXTRA_DESCRIPTIONS_RES_ID = 
            EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    
    public final static String EXTRA_TRACK_TYPES_RES_ID = 
            EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    /**
     * Honoured only when EXTRA_FILENAME is not the empty string. A null file name passes that
     * check, and savePlaylist then reports ERROR_SAVING.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Static, so it is shared with callers and outlives any one service instance within the
     * process.
     */
    private static Playlist currentPlaylist;
    
    /**
     * These fields are volatile because onStartCommand() and onDestroy() run on the main thread
     * while onHandleIntent() runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * Once set by ACTION_CANCEL, this stays true for this service instance, so every later intent
     * queued to it reports as cancelled. A new instance starts with false.
     */
    private volatile boolean cancelled;
    
    private LocalBroadcastManager broadcaster;
    
    /**
     * In-memory copy of the last status written to the preferences. onDestroy() reads it on the
     * main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Creates an ACTION_LOAD intent for the given playlist file, without any
     * age limit on the stored playlist.
     * @param context the controlling wrapper context
     * @param fileName the playlist file to load
     */
    static Intent createLoadIntent(Context context,
            final String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, 
                Audio585629_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // 0 disables the age check and overrides the one-day default applied in onHandleIntent().
        intent.putExtra(Audio585629_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * Loads the given playlist file and updates the status accordingly.
     * @param path the playlist file
     * @param maxAgeMilliseconds maximum accepted age of the stored playlist;
     *             zero or less for no limit
     * @return the loaded playlist, or null if it is missing, stale or could
     *             not be loaded
     */
    private Playlist loadPlaylist(String path, long maxAgeMilliseconds) {
        Playlist result = null;
        // Kept in a field so that ACTION_CANCEL and onDestroy() can mark it cancelled from the
        // main thread.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The age is measured from before the load started.
                long now = System.currentTimeMillis();
                loader.load(this, path);
                // If the loader reports cancelled or failed without throwing, the result stays
                // null and the status is left as the caller set it.
                if (! loader.isCancelled() && ! loader.isFailed()) {
                    long age = now - loader.timestamp; 
                    // A timestamp in the future (age < 0) also counts as stale when a limit is
                    // set. Example: with a limit of 86400000 and a timestamp 90000000 ms before
                    // now, the age of 90000000 exceeds the limit, giving STALE.
                    if (maxAgeMilliseconds > 0 && (age < 0L || age > maxAgeMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Only an accepted playlist is passed on to AudioService.
                        AudioService.notifyPlaylistLoaded(result);
                    }
                } 
                
            } catch (FileNotFoundException ex) {
                // This catch must stay ahead of IOException, since FileNotFoundException is its
                // subclass.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }
    
    /**
     * Reads the last status of the playlist manager from the shared 
     * preferences.
     * @param contextWrapper may not be null (presumed)
     * @return the stored status, or UNKNOWN if none is stored
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = 
                contextWrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        // The stored status persists across process restarts. It may therefore still read LOADING
        // or EXPANDING if the process ended mid-operation.
        if (settings != null && settings.contains("STATUS")) {
            String value = settings.getString("STATUS", 
                    PlaylistStatus.UNKNOWN.name());
            // A stored name that is no longer a PlaylistStatus constant makes valueOf throw
            // IllegalArgumentException.
            result = PlaylistStatus.valueOf(value);
        }
        return result;
    }
    
    /**
     * @return  the current playlist (never loads or caches)
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * Sets the current playlist
     * @param value the playlist to set
     */
    static void setCurrentPlaylist(Playlist value) {
        Audio585629_PlaylistManager.currentPlaylist = value;
    }
    
    /**
     * @param contextWrapper a caller's context
     * @return true if the expanding state is encountered in the 
     * playlist manager context.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    /**
     * @param contextWrapper a caller's context
     * @return true if either the expanding or loading state is encountered in 
     * the playlist manager context.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts as loading too.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    /**
     * @param contextWrapper a caller's context
     * @return true if either the saving or expanding state is encountered in 
     * the playlist manager context.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts as saving too, since an expansion may end with a save.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
	 * Issues a broadcast event when a playlist has just been saved.
	 * @param path path where saved
	 */
	private void broadcastSaved(String path) {
	    Intent resultValue;
	    resultValue = new Intent();
	    resultValue.setAction(PLAYLIST_SAVED);
	    resultValue.addCategory(Intent.CATEGORY_DEFAULT);
	    resultValue.putExtra(EXTRA_FILENAME, path);
	    broadcaster.sendBroadcast(resultValue);
	}
	
	/**
	 * Updates the playlist status and stores it in the shared preferences.
	 * @param status sets playlist manager playlist status object 
	 */
	private void setStatus(PlaylistStatus status) {
	    this.status = status;
	    // commit() writes synchronously, so this blocks the calling thread. It is only called from
	    // the worker thread.
	    writeStatus("STATUS", this.status);
	}
	
	/**
	 * Stores a status under the given key in the shared preferences.
	 * @param key the preference key
	 * @param value the status to store
	 */
	private void writeStatus(String key, PlaylistStatus value) {
        SharedPreferences settings = 
                getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                // Stored by enum name and parsed back by readStatus() with valueOf, so renaming a
                // constant invalidates stored values.
                editor.putString(key, value.name());
                editor.commit();
            }
        }
	}
	
	/**
	 * Issues a broadcast event when a playlist could not be loaded, carrying
	 * the current status.
	 * @param path path to the relevant playlist
	 */
    private void broadcastNotLoaded(String path) {
	    Intent resultValue;
	    resultValue = new Intent();
	    resultValue.setAction(PLAYLIST_NOT_LOADED);
	    resultValue.addCategory(Intent.CATEGORY_DEFAULT);
	    // The status sent here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when the
	    // loader failed or was cancelled without an exception.
	    resultValue.putExtra(EXTRA_STATUS, status.name());
	    resultValue.putExtra(EXTRA_FILENAME, path);
	    broadcaster.sendBroadcast(resultValue);
	}
	
	/**
	 * Issues an error event carrying the current status.
	 * @param path Path to the relevant playlist, may be null
	 * @param playlistId the relevant playlist ID, may be null
	 */
	private void broadcastError(String path, String playlistId) {
        Intent resultValue;
        resultValue = new Intent();
        resultValue.setAction(ERROR);
        resultValue.addCategory(Intent.CATEGORY_DEFAULT);
        resultValue.putExtra(EXTRA_STATUS, status.name());
        // Null path and ID are left out rather than sent as null extras.
        if (path != null) {
            resultValue.putExtra(EXTRA_FILENAME, path);
        }
        if (playlistId != null) {
            resultValue.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(resultValue);
	}

    /**
	 * Makes the playlist current and broadcasts that it has been loaded.
	 * @param playlist the loaded playlist
	 * @param path path of the playlist file
	 * @param playlistId the playlist ID
	 */
	private void broadcastLoaded(Playlist playlist, String path, String playlistId) {
        // A null playlist changes nothing and sends nothing.
        if (playlist != null) {
            // The current playlist is replaced before the broadcast, so receivers calling
            // getCurrentPlaylist() see the new one.
            Audio585629_PlaylistManager.setCurrentPlaylist(playlist);
            Intent resultValue;
            resultValue = new Intent();
            resultValue.setAction(PLAYLIST_LOADED);
            resultValue.addCategory(Intent.CATEGORY_DEFAULT);
            resultValue.putExtra(EXTRA_FILENAME, path);
            resultValue.putExtra(EXTRA_PLAYLIST_ID, playlistId);
            broadcaster.sendBroadcast(resultValue);
        }
	}

    public Audio585629_PlaylistManager() {
        super("Audio585629_PlaylistManager");
    }
    
    @Override
    public void onCreate() {
        // runs first, then onHandleIntent()
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    @Override
    public void onDestroy() {
        // unless saving, cancel a running or pending load
        if (status != PlaylistStatus.SAVING 
           && loader != null 
           && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        // cancel a running or pending expansion
        if (builder != null 
           && (builder.isRunning() || builder.isPending())) {
            builder.cancel();
        }
        super.onDestroy();
    }
    /**
     * Processes an incoming intent.
     * <p>
     * ACTION:
     * <ul>
     * <li>ACTION_LOAD - loads the playlist named by EXTRA_FILENAME, accepting
     * it only if not older than EXTRA_MAX_AGE_MILLISECS (one day by default)
     * <li>ACTION_SAVE - saves the current playlist under EXTRA_FILENAME
     * <li>ACTION_EXPAND - builds a play list from the current playlist and
     * separate resource arrays for track file names, titles, descriptions, 
     * and types; saves it under EXTRA_FILENAME if requested
     * </ul>
     * Failures and cancellations are reported through the ERROR broadcast.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Runs on the worker thread, one intent at a time, in arrival order.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String path = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                long maxAgeMilliSeconds = 
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
                                86400000L);
                // A null or empty file name is reported as ERROR_LOADING without touching the
                // loader.
                if (path != null && ! "".equals(path)) {
                    Playlist playlist = loadPlaylist(path, maxAgeMilliSeconds);
                    // && binds tighter than ||. The builder may remain from an earlier
                    // ACTION_EXPAND in this instance, so its cancellation also makes this load
                    // report as cancelled.
                    if ((cancelled 
                        || loader != null 
                            && loader.isCancelled()) 
                            || builder != null 
                                && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(path, null);
                        return;
                    }
                    // A null playlist that was not cancelled means missing, stale or failed; the
                    // status set in loadPlaylist tells these apart.
                    if (playlist != null) {
                        broadcastLoaded(playlist, path, playlist.id);
                    } else {
                        broadcastNotLoaded(path);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(path, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist source = Audio585629_PlaylistManager.getCurrentPlaylist();
                // Expansion starts from the current playlist. Without one, the error broadcast
                // carries no file name or ID.
                if (source == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = source.id;
                Playlist result = null;
                int filesResId = 
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = 
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = 
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = 
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String path = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterDone = 
                        ! "".equals(path) 
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, 
                                false);
                
                // A cancel that arrived before this intent is handled skips the build entirely.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, source.id);
                    return;
                } else if (source != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        builder = new 
                                Playlist.PlaylistBuilder(source.id, 
                                    source.title);
                        if (builder != null) {
                            String[] files = 
                                    resources.getStringArray(filesResId);
                            String[] titles = 
                                    resources.getStringArray(titlesResId);
                            String[] descriptions = 
                                    resources.getStringArray(descriptionsResId);
                            String[] trackTypes = 
                                    resources.getStringArray(trackTypesResId);
                            // Reads the volatile field once and sets the metadata on that one
                            // builder.
                            Playlist.PlaylistBuilder currentBuilder = builder;
                            // Copies the source metadata so the expanded playlist keeps it.
                            currentBuilder.description = source.description;
                            currentBuilder.category = source.category;
                            currentBuilder.author = source.author;
                            currentBuilder.coverImage = source.coverImage;
                            result = currentBuilder.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel may arrive while the build runs, so it is checked afterwards; any
                // result built meanwhile is dropped.
                if (builder != null && builder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    if (result != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the source playlist. The expanded one becomes
                        // current only in broadcastExpanded().
                        AudioService.notifyPlaylistExpanded(source);
                        if (result != null) {
                            broadcastExpanded(result, result.id);
                        }
                        // savePlaylist then overwrites EXPANDED with SAVING, then SAVED or
                        // ERROR_SAVING, and replaces the loader field.
                        if (saveAfterDone) {
                            savePlaylist(result, path);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                Playlist current = Audio585629_PlaylistManager.getCurrentPlaylist();
                String path = intent.getStringExtra(EXTRA_FILENAME);
                // A null current playlist or missing file name is reported by savePlaylist as
                // ERROR_SAVING.
                savePlaylist(current, path);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand()
            }
        }
    }
    /**
     * Makes the expanded playlist current and broadcasts that it has been
     * expanded.
     */
    private void broadcastExpanded(Playlist playlist, String playlistId) {
        Intent resultValue;
        if (playlist!= null) {
            resultValue = new Intent();
            resultValue.setAction(PLAYLIST_EXPANDED);
            resultValue.addCategory(Intent.CATEGORY_DEFAULT);
            // Made current before the broadcast, as in broadcastLoaded().
            Audio585629_PlaylistManager.setCurrentPlaylist(playlist);
            resultValue.putExtra(EXTRA_PLAYLIST_ID, playlistId);
            broadcaster.sendBroadcast(resultValue);
        }
    }

    /**
     * Saves the playlist to the given file.
     * @param playlist the playlist to save
     * @param path the destination file
     */
    private void savePlaylist(Playlist playlist, String path) {
        // The error broadcast omits the file name when it is null.
        if (playlist == null || path == null || "".equals(path)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(path, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Reuses the loader field. onDestroy() relies on the SAVING status to leave this
            // loader alone.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, path);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(path);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(path, null);
                }
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued. This lets a cancel reach a load or
     * expansion the worker thread is still busy with.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
    	    if (ACTION_CANCEL.equals(intent.getAction())) {
        		this.cancelled = true;
        		if (loader != null) {
        			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        		}
        		if (builder != null) {
        		    builder.cancel();
        		}
        		// stopSelf() without a start id stops the service even with intents still queued.
        		stopSelf();
        	}
    	}
    	// The CANCEL intent is still queued; onHandleIntent() does nothing for it.
    	return super.onStartCommand(intent, flags, startId);
    }
}

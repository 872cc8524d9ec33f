/*
 * Keeps an in-memory map of audio entries keyed by source URI, hands the slow work to background
 * services, and reports each outcome through local broadcasts. Requests arrive as start commands
 * or as direct calls through the binder. Downloads go to FileDownloader, snapshots to
 * AudioCacheSaver and AudioCacheLoader, and downloads that belong to another cache file go to
 * AudioCacheUpdater. Four receivers registered in onCreate take the result broadcasts back, update
 * item status, and count down activeDownloads; when it reaches zero the map is saved and the
 * foreground notification is removed. The cache counts as dirty while lastChangeTime is later than
 * lastSaveTime, and a static registry maps cache filenames to maps so that switching files can
 * reuse a map still in memory.
 */
package com.dralerio.lagugalauromantis;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The CacheSession methods work on whichever map is current in cache. When cache is null, as after
 * onDestroy, getters return empty strings, false or CacheItem.empty(), and setters do nothing.
 */
public class AudioCacheService extends Service implements CacheSession {
  LocalBroadcastManager localBroadcastManager;
  private NotificationManager notificationManager;
  private NotificationCompat.Builder notificationBuilder;
  /**
   * Counts downloads started by enqueueDownload whose result has not been handled yet.
   * showForeground adds one and each result handler takes one off; the count is clamped at zero,
   * and that is the moment the map is saved and the foreground notification dropped.
   */
  private int activeDownloads;

  /**
   * Set on every status change of the current map and after each load or merge. hasChanged
   * compares it with lastSaveTime.
   */
  private long lastChangeTime;
  private long lastSaveTime;
  /**
   * Start time of the save in flight. It becomes lastSaveTime only when the saver reports SAVED
   * for savingFilename, so a cancelled or failed save leaves lastSaveTime unchanged.
   */
  private long savingTime;

  private AudioCacheSaverReceiver saverReceiver;
  /**
   * Name whose save is running, or empty. startSaver refuses a second save for the same name, and
   * the saver receiver ignores results for any other name.
   */
  private String savingFilename;

  private AudioCacheLoaderReceiver loaderReceiver;
  /**
   * Name whose plain load is running, or empty. loadFile refuses a second load of the same name,
   * and the loader receiver matches ERROR, FILE_NOT_FOUND and CANCELLED results against it.
   */
  private String loadingFilename;

  private FileDownloaderReceiver downloaderReceiver;
  /**
   * Keys of downloads started here or reported as running. The set is set back to null whenever it
   * becomes empty, so isPending tests for null first.
   */
  private Set<String> pendingDownloads;

  private AudioCacheUpdaterReceiver updaterReceiver;

  /**
   * Cache file the map in cache belongs to; empty until setCurrentFile first runs. It is the
   * default name for SAVE_CACHE and LOAD_CACHE, and it is stamped on each download request so the
   * results can be matched to this file.
   */
  private String currentFilename = "";
  /**
   * Read by the saver receiver, which loads a non-empty value once the running save ends and then
   * clears it. loadFile clears it when it loads that same name directly.
   */
  private String pendingFilename = "";

  /**
   * Turns the map's file-deletion reports into a DELETED broadcast or an error broadcast with a
   * readable message. switchCache and the loader receiver attach it to each map they adopt.
   */
  private AudioCacheMap.FileDeleteListener mapDeleteListener = new AudioCacheMap.FileDeleteListener() {

    @Override
    public final void onFileDeleted(String key, String path, boolean success) {
      if (success) {
        broadcastDeleted(key, path);
      }
      else {
        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
      }
    }

  };

  /**
   * Built when the service object is constructed. onCreate replaces it only if it is null or
   * AudioCacheMap.EMPTY. statusListener is declared below and is still null while this initializer
   * runs, so the map gets that listener in onCreate.
   */
  private AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), mapDeleteListener);

  /**
   * Bridges status changes of the current map to the rest of the app. Without it attached,
   * hasChanged would stay false and no STATUS_CHANGE broadcasts would be sent.
   */
  private CacheSession.StatusListener statusListener = new CacheSession.StatusListener() {

    @Override
    public final void onStatusChanged(String key, CacheItem.CacheState status) {
      // Marks the cache dirty before anything else, so a later saveCache sees the change.
      lastChangeTime = System.currentTimeMillis();

      Intent intent = new Intent();
      intent.setAction("com.example.lagugalauromantis.AudioCache.broadcast.STATUS_CHANGE");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // The state travels as its enum name, e.g. "DOWNLOADING", next to the key in FILE.
      intent.putExtra("com.example.lagugalauromantis.extra.STATUS", status.name());
      intent.putExtra("com.example.lagugalauromantis.extra.FILE", key);
      localBroadcastManager.sendBroadcast(intent);

      if (externalStatusListener != null) {
        externalStatusListener.onStatusChanged(key, status);
      }
    }

  };

  @Override
  public IBinder onBind(Intent intent) {
    // Each bind gets a new LocalBinder around this same instance, so bound clients and start
    // commands share one map and one set of counters.
    return new LocalBinder<>(this);
  }


  @Override
  public void onCreate() {
    super.onCreate();
    // Obtained first, because every receiver registration below and every broadcast helper depends
    // on it.
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    // Set up here, before any enqueueDownload or deleteCache call can ask
    // ConnectivityChecker.isAvailable().
    ConnectivityChecker.init(getApplicationContext());
    notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
    // Notification channels exist only from API 26. On older versions the channel id given to
    // NotificationCompat.Builder is ignored.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // The id must match the one in buildNotification. The channel is low importance, hidden on
      // the lock screen, and has no badge, lights or vibration, which suits a silent progress
      // notification.
      NotificationChannel channel = new NotificationChannel("audio_cache",
          getString(R.string.audio_manager_notification_channel),
          NotificationManager.IMPORTANCE_LOW);
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);
      notificationManager.createNotificationChannel(channel);
    }
    if (cache == null || cache == AudioCacheMap.EMPTY) {
      cache = new AudioCacheMap(getDefaultCacheSize(), mapDeleteListener);
    }
    // Attaching the listener here is what makes status changes mark the cache dirty and reach
    // broadcasts.
    cache.statusListener = statusListener;
    // Each receiver is registered only while its field is null. onDestroy unregisters all four and
    // nulls the fields, so registrations stay paired.
    if (downloaderReceiver == null) {
      // Listens for all five FileDownloader results, including PROGRESS, which feeds the
      // notification bar.
      IntentFilter intentFilter = new IntentFilter("com.example.lagugalauromantis.FileDownloader.broadcast.DOWNLOADED");
      intentFilter.addAction("com.example.lagugalauromantis.FileDownloader.broadcast.DOWNLOADING");
      intentFilter.addAction("com.example.lagugalauromantis.FileDownloader.broadcast.PROGRESS");
      intentFilter.addAction("com.example.lagugalauromantis.FileDownloader.broadcast.CANCELLED");
      intentFilter.addAction("com.example.lagugalauromantis.FileDownloader.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null) {
        localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
      }
    }
    if (saverReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.example.lagugalauromantis.AudioCacheSaver.broadcast.SAVED");
      intentFilter.addAction("com.example.lagugalauromantis.AudioCacheSaver.broadcast.CANCELLED");
      intentFilter.addAction("com.example.lagugalauromantis.AudioCacheSaver.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      if (saverReceiver != null) {
        localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
        // Cleared so the first startSaver call is not mistaken for a repeat of a running save.
        savingFilename = "";
      }
    }
    if (loaderReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.example.lagugalauromantis.AudioCacheLoader.broadcast.LOADED");
      intentFilter.addAction("com.example.lagugalauromantis.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      intentFilter.addAction("com.example.lagugalauromantis.AudioCacheLoader.broadcast.CANCELLED");
      intentFilter.addAction("com.example.lagugalauromantis.AudioCacheLoader.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      if (loaderReceiver != null) {
        localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
        // Cleared so the first loadFile call is not mistaken for a repeat of a running load.
        loadingFilename = "";
      }
    }
    if (updaterReceiver == null) {
      // Results of AudioCacheUpdater requests, sent for downloads that belong to a cache file
      // other than the current one.
      IntentFilter intentFilter = new IntentFilter("com.example.lagugalauromantis.AudioCacheUpdater.broadcast.SAVED");
      intentFilter.addAction("com.example.lagugalauromantis.AudioCacheUpdater.broadcast.CANCELLED");
      intentFilter.addAction("com.example.lagugalauromantis.AudioCacheUpdater.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      if (updaterReceiver != null) {
        localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
      }
    }
  }

  @Override
  public void onDestroy() {
    // Receivers are unregistered before the final save, so a saver result that arrives after this
    // point is not handled by this instance.
    if (downloaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (saverReceiver != null) {
      localBroadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFilename = "";
    }
    if (loaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFilename = "";
    }
    if (updaterReceiver != null) {
      localBroadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }
    // Starts a save of currentFilename only if something changed since the last confirmed save.
    saveCache();
    if (cache != null) {
      // A map may stay in the static cacheRegistry after this service is gone. Detaching the
      // listeners stops it from calling back into the destroyed service.
      cache.statusListener = null;
      cache.deleteListener = null;
    }
    cache = null;
    super.onDestroy();
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startID) {
    // Precondition: the intent and its action are non-null, because the action is dereferenced
    // directly. Actions are matched by exact string, and an unknown action does nothing.
    String action = intent.getAction();
    if (action.equals("com.example.lagugalauromantis.AudioCache.action.START")) {
    }
    else if (action.equals("com.example.lagugalauromantis.AudioCache.action.SAVE_CACHE")) {
      String filename = intent.getStringExtra("com.example.lagugalauromantis.extra.FILENAME");
      // A missing or empty FILENAME falls back to currentFilename. After setCurrentFile("a"), a
      // SAVE_CACHE with no extra saves "a". If both are empty, startSaver's checks make the
      // request a no-op.
      if ((filename == null || filename.length() == 0) &&
          currentFilename != null && currentFilename.length() > 0) {
        filename = currentFilename;
      }
      // With ONLY_IF_CHANGED set, the save runs only while hasChanged() is true; without it, the
      // save is unconditional.
      if (!intent.getBooleanExtra("com.example.lagugalauromantis.extra.ONLY_IF_CHANGED", false) || hasChanged()) {
        saveFile(filename);
      }
    }
    else if (action.equals("com.example.lagugalauromantis.AudioCache.action.LOAD_CACHE")) {
      String filename = intent.getStringExtra("com.example.lagugalauromantis.extra.FILENAME");
      if ((filename == null || filename.length() == 0) &&
          currentFilename != null && currentFilename.length() > 0) {
        filename = currentFilename;
      }
      // The same fallback as SAVE_CACHE; loadFile drops the request if that name is already
      // loading or the name is empty.
      loadFile(filename);
    }
    else if (action.equals("com.example.lagugalauromantis.AudioCache.action.SET_ITEM")) {
    }
    else if (action.equals("com.example.lagugalauromantis.AudioCache.action.DOWNLOAD")) {
      // A missing FROM_URI reaches enqueueDownload as null, which then returns false without doing
      // any work.
      enqueueDownload(intent.getStringExtra("com.example.lagugalauromantis.extra.FROM_URI"),
          intent.getBooleanExtra("com.example.lagugalauromantis.extra.OVERWRITE", false),
          intent.getBooleanExtra("com.example.lagugalauromantis.extra.AUTOPLAY", false),
          intent.getParcelableExtra("com.example.lagugalauromantis.extra.AUTOPLAY_INTENT"));
    }
    else if (action.equals("com.example.lagugalauromantis.AudioCache.action.DELETE")) {
      deleteCache(intent.getStringExtra("com.example.lagugalauromantis.extra.FROM_URI"));
    }
    // START_NOT_STICKY keeps the system from recreating the service with a null intent after the
    // process is killed.
    return Service.START_NOT_STICKY;
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
  }

  @Override
  public boolean onUnbind(Intent intent) {
    // Returning true makes the system call onRebind rather than onBind when clients bind again
    // after all have unbound.
    return true;
  }






  /**
   * Optional second receiver of status changes, called after the STATUS_CHANGE broadcast has been
   * sent.
   */
  private CacheSession.StatusListener externalStatusListener;



  /**
   * Capacity given to each new AudioCacheMap. The field initializer, onCreate and switchCache all
   * use it, so every map this service creates has the same size.
   */
  static int getDefaultCacheSize() {
    return 1024;
  }

  /**
   * Static, so maps outlive a single service instance. It is a ConcurrentHashMap, which cannot
   * hold null keys or values; registerCache screens for both.
   */
  private static Map<String, AudioCacheMap> cacheRegistry;

  /**
   * A null map removes the entry, so this call also unregisters. A null or empty filename is
   * ignored. The map is created lazily on the first registration.
   */
  public static void registerCache(String filename, AudioCacheMap map) {
    if (filename != null && filename.length() > 0) {
      if (cacheRegistry == null) {
        cacheRegistry = new ConcurrentHashMap<>();
      }
      if (cacheRegistry != null) {
        if (map != null) {
          cacheRegistry.put(filename, map);
        }
        else {
          cacheRegistry.remove(filename);
        }
      }
    }
  }

  /**
   * Returns null for a null or empty name, for a name that was never registered, or before
   * anything has been registered.
   */
  public static AudioCacheMap getCacheMap(String filename) {
    if (filename != null && filename.length() > 0 &&
        cacheRegistry != null) {
      return cacheRegistry.get(filename);
    }
    return null;
  }


  /**
   * Reads a per-file flag from the service's private preferences, stored under "notfound_" plus
   * the name, e.g. "notfound_a". markNotFound sets it after a merge load has consumed the file or
   * has found no file, and loadAndMerge checks it so the same name is not merged again.
   */
  private static boolean isNotFound(Context context, String filename) {
    boolean returnValue = false;
    if (filename != null && filename.length() > 0) {
      SharedPreferences sp = context.getSharedPreferences("AudioCacheService",
          Context.MODE_PRIVATE);
      if (sp != null) {
        returnValue = sp.getBoolean("notfound_" + filename, false);
      }
    }
    return returnValue;
  }


  /**
   * Error broadcasts carry the text in ERROR_MESSAGE and the key or file name in FILE.
   * broadcastError sends the same action with an empty FILE and no message.
   */
  void broadcastErrorMessage(String filename, String message) {
    Intent intent = new Intent();
    intent.setAction("com.example.lagugalauromantis.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.example.lagugalauromantis.extra.ERROR_MESSAGE", message);
    intent.putExtra("com.example.lagugalauromantis.extra.FILE", filename);
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Sent after a plain load or a merge has been applied, with the name in FILENAME.
   */
  void broadcastLoaded(String filename) {
    Intent intent = new Intent();
    intent.setAction("com.example.lagugalauromantis.AudioCache.broadcast.LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.example.lagugalauromantis.extra.FILENAME", filename);
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * FROM_URI holds the cache key and TO_PATH the local file. The DOWNLOADED and ALREADY_IN_CACHE
   * broadcasts both use this pair.
   */
  void broadcastDownloaded(String key, String path) {
    Intent intent = new Intent();
    intent.setAction("com.example.lagugalauromantis.AudioCache.broadcast.DOWNLOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.example.lagugalauromantis.extra.FROM_URI", key);
    intent.putExtra("com.example.lagugalauromantis.extra.TO_PATH", path);
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Sent by enqueueDownload when the key is cached and its file exists, in place of starting a
   * download.
   */
  private void broadcastAlreadyCached(String key, String path) {
    Intent intent = new Intent();
    intent.setAction("com.example.lagugalauromantis.AudioCache.broadcast.ALREADY_IN_CACHE");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.example.lagugalauromantis.extra.FROM_URI", key);
    intent.putExtra("com.example.lagugalauromantis.extra.TO_PATH", path);
    localBroadcastManager.sendBroadcast(intent);
  }

  void broadcastDeleted(String key, String path) {
    Intent intent = new Intent();
    intent.setAction("com.example.lagugalauromantis.AudioCache.broadcast.DELETED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.example.lagugalauromantis.extra.FROM_URI", key);
    intent.putExtra("com.example.lagugalauromantis.extra.TO_PATH", path);
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Shared by the saver and loader receivers when their matching request is cancelled.
   */
  void broadcastCancelled(String filename) {
    Intent intent = new Intent();
    intent.setAction("com.example.lagugalauromantis.AudioCache.broadcast.CANCELLED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.example.lagugalauromantis.extra.FILENAME", filename);
    localBroadcastManager.sendBroadcast(intent);
  }

  void broadcastError() {
    Intent intent = new Intent();
    intent.setAction("com.example.lagugalauromantis.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.example.lagugalauromantis.extra.FILE", "");
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * apply updates the in-memory preferences at once and writes to disk in the background, so
   * isNotFound sees the flag immediately.
   */
  private static void markNotFound(Context context, String filename) {
    if (filename != null && filename.length() > 0) {
      SharedPreferences sp = context.getSharedPreferences("AudioCacheService",
          Context.MODE_PRIVATE);
      if (sp != null) {
        SharedPreferences.Editor editor = sp.edit();
        if (editor != null) {
          editor.putBoolean("notfound_" + filename, true);
          editor.apply();
        }
      }
    }
  }

  /**
   * Registers the map under the current name even when startSaver then skips the save because that
   * name is already saving, so switchCache can find the map again later.
   */
  private void saveCurrent() {
    registerCache(currentFilename, cache);
    saveFile(currentFilename);
  }

  /**
   * Saves to currentFilename only when the cache is dirty. onDestroy calls it, and so does every
   * handler at the point where activeDownloads returns to zero.
   */
  private void saveCache() {
    if (hasChanged()) {
      System.currentTimeMillis();
      startSaver(currentFilename, cache);
    }
  }

  /**
   * Saves the current map under any given name, without the dirty check. This lets SAVE_CACHE
   * write the current entries to a file other than currentFilename.
   */
  private void saveFile(String filename) {
    startSaver(filename, cache);
  }

  /**
   * Starts AudioCacheLoader for a plain load. The LOADED result is applied only if the name is
   * still currentFilename at that point.
   */
  final void loadFile(String filename) {
    if (filename != null && filename.length() > 0 &&
        !filename.equals(loadingFilename)) {
      Intent intent = new Intent(this, AudioCacheLoader.class);
      intent.putExtra("com.example.lagugalauromantis.extra.FILENAME", filename);
      loadingFilename = filename;
      startService(intent);
      if (filename.equals(pendingFilename)) {
        pendingFilename = "";
      }
    }
  }

  /**
   * Requests a load with MERGE_AND_DELETE. The request is skipped for an empty name, for a name
   * flagged as not found, or for the current file. Precondition: filename is non-null, since its
   * length is read before any null check.
   */
  public final void loadAndMerge(String filename) {
    if (filename.length() > 0 &&
        !isNotFound(this, filename) &&
        !filename.equals(currentFilename)) {
      Intent intent = new Intent(this, AudioCacheLoader.class);
      intent.putExtra("com.example.lagugalauromantis.extra.FILENAME", filename);
      intent.putExtra("com.example.lagugalauromantis.extra.MERGE_AND_DELETE", true);
      startService(intent);
    }
  }

  /**
   * Only the filename goes in the intent. The map itself is made reachable first by registering it
   * under that name.
   */
  private void startSaver(String filename, AudioCacheMap map) {
    if (filename != null && filename.length() > 0 &&
        map != null &&
        !filename.equals(savingFilename)) {
      Intent intent = new Intent(this, AudioCacheSaver.class);
      registerCache(filename, map);
      intent.putExtra("com.example.lagugalauromantis.extra.FILENAME", filename);
      savingFilename = filename;
      // Captured at the start, so the save covers changes up to this moment.
      savingTime = System.currentTimeMillis();
      // ContextCompat uses startForegroundService on API 26 and later and plain startService
      // before that.
      ContextCompat.startForegroundService(this, intent);
    }
  }

  /**
   * A filename with no registered map gets a fresh map that is filled from disk asynchronously. A
   * registered map is reused with this service's listeners reattached. Current entries are merged
   * into the fresh or reused map only when mergeCurrent is set.
   */
  private void switchCache(String filename, boolean mergeCurrent) {
    // The first switch to a name finds nothing here, so it takes the fresh-map branch. The LOADED
    // handler then calls back with the same name and reaches the reuse branch.
    AudioCacheMap filemap = getCacheMap(filename);
    if (filemap == null) {
      AudioCacheMap previous = cache;
      cache = new AudioCacheMap(getDefaultCacheSize(), mapDeleteListener);
      cache.statusListener = statusListener;
      if (mergeCurrent && previous != null) {
        cache.mergeFrom(previous);
      }
      registerCache(filename, cache);
      // Registering before loadFile lets the later LOADED handler find this same object through
      // getCacheMap.
      loadFile(filename);
    }
    else {
      filemap.deleteListener = mapDeleteListener;
      filemap.statusListener = statusListener;
      // Testing filemap against cache keeps a map from being merged into itself when the current
      // map is already the registered one.
      if (mergeCurrent && cache != null && filemap != cache) {
        filemap.mergeFrom(cache);
      }
      cache = filemap;
    }
    // The LOADED handler compares incoming names with this value, so an asynchronous load result
    // is applied only while its file is still current.
    currentFilename = filename;
  }


  /**
   * Example: a change at 1000 ms and a save started at 900 ms and confirmed give lastSaveTime 900,
   * which is below 1000, so the cache stays dirty.
   */
  private boolean hasChanged() {
    return lastChangeTime > lastSaveTime;
  }

  /**
   * With the same name, nothing happens. On the first choice of a file (currentFilename empty),
   * entries made before any file was chosen are merged into the new file's map. Switching from
   * file "a" to "b" registers and saves "a", then moves to "b" without merging. With cache null,
   * the switch runs without saving. Precondition: filename is non-null.
   */
  public final void setCurrentFile(String filename) {
    if (filename.length() > 0) {
      if (cache != null) {
        if (filename.equals(currentFilename)) {
          return;
        }
        if (currentFilename == null || currentFilename.length() <= 0) {
          switchCache(filename, true);
          return;
        }
        saveCurrent();
      }
      switchCache(filename, false);
    }
  }

  /**
   * Downloads without overwrite, without autoplay and without an autoplay intent.
   */
  public final boolean download(String key) {
    return enqueueDownload(key, false, false, null);
  }

  /**
   * Acts only on items that are QUEUED or DOWNLOADING. The map's status is not changed here; the
   * CANCELLED result broadcast from FileDownloader updates it later.
   */
  public final void cancelDownload(String key) {
    if (cache != null && key != null && key.length() > 0) {
      CacheItem.CacheState status = cache.getStatus(key);
      if (status == CacheItem.CacheState.QUEUED ||
          status == CacheItem.CacheState.DOWNLOADING) {
        Intent intent = new Intent("com.example.lagugalauromantis.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
        intent.putExtra("com.example.lagugalauromantis.extra.FROM_URI", key);
        intent.putExtra("com.example.lagugalauromantis.extra.TIMESTAMP", System.currentTimeMillis());
        intent.putExtra("com.example.lagugalauromantis.extra.AUDIO_CACHE_FILENAME", currentFilename);
        startService(intent);
      }
    }
  }

  /**
   * The builder is created once and reused, so each progress update changes only the text and the
   * bar. setOnlyAlertOnce keeps the updates after the first one silent.
   */
  private NotificationCompat.Builder buildNotification() {
    if (notificationBuilder == null) {
      notificationBuilder =
          new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
              .setContentTitle(getString(R.string.status_downloading))
              .setCategory(Notification.CATEGORY_SERVICE)
              .setSmallIcon(android.R.drawable.stat_sys_download)
              .setTicker("")
              .setOnlyAlertOnce(true)
              .setOngoing(true)
              .setShowWhen(false);
    }
    return notificationBuilder;
  }

  /**
   * startForeground with the same notification id replaces the posted notification, so any number
   * of downloads share one notification.
   */
  private void showForeground(Notification notification) {
    activeDownloads++;
    startForeground(R.id.audio_download_notification, notification);
  }

  /**
   * Returns true when the key is already pending, when it is cached with an existing file and
   * overwrite is false, or when a new download has been started. Returns false for a null cache, a
   * null or empty key, or no connectivity.
   */
  public final boolean enqueueDownload(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayPendingIntent) {
    // A pending key returns here, so it is not requested twice and activeDownloads is not raised
    // twice.
    if (isPending(key)) {
      return true;
    }
    if (cache != null && key != null && key.length() > 0) {
      // A cached entry whose file has disappeared falls through to a fresh download.
      if (!overwrite && cache.isCached(key)) {
        String path = cache.getLocalPath(key);
        File file = new File(path);
        if (file.exists()) {
          cache.setStatus(key, CacheItem.CacheState.READY);
          broadcastAlreadyCached(key, path);
          return true;
        }
      }
      if (ConnectivityChecker.isAvailable()) {
        cache.setStatus(key, CacheItem.CacheState.QUEUED);
        File directory = new File(cache.getDirectory());
        // The result of mkdirs is not checked; a directory that already exists is fine.
        directory.mkdirs();
        String filename = cache.createFilename(key);
        // TO_PATH below is read from the map after setFilename, so it reflects the filename just
        // stored.
        cache.setFilename(key, filename);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.example.lagugalauromantis.extra.FROM_URI", key);
        intent.putExtra("com.example.lagugalauromantis.extra.TO_PATH", cache.getLocalPath(key));
        intent.putExtra("com.example.lagugalauromantis.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.example.lagugalauromantis.extra.AUTOPLAY", autoplay);
        // Lets the downloader receiver tell results for this file (fromCurrent) from results for a
        // file that has since been switched away from.
        intent.putExtra("com.example.lagugalauromantis.extra.AUDIO_CACHE_FILENAME", currentFilename);
        intent.putExtra("com.example.lagugalauromantis.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayPendingIntent != null) {
          intent.putExtra("com.example.lagugalauromantis.extra.AUTOPLAY_INTENT", autoplayPendingIntent);
        }
        intent.putExtra("com.example.lagugalauromantis.extra.OVERWRITE", false);
        // Together with ACCEPT_HEADER, the downloader is asked for audio, and HTML responses are
        // listed as unacceptable.
        ArrayList<String> unacceptables = new ArrayList<>();
        unacceptables.add("text/html");
        intent.putStringArrayListExtra("com.example.lagugalauromantis.extra.UNACCEPTABLE_MIME_TYPES", unacceptables);
        // The foreground notification is raised only for a download that starts; each one adds one
        // to activeDownloads, which its result broadcast counts down.
        showForeground(buildNotification()
            .setContentText("")
            .build());
        startService(intent);
        // The DOWNLOADING handler calls markPending again; the set ignores the duplicate.
        markPending(key);
        return true;
      }
    }
    return false;
  }


  /**
   * An ArraySet is created lazily on the first key, and the result handlers set the field back to
   * null once the set is empty.
   */
  private void markPending(String key) {
    if (pendingDownloads == null) {
      pendingDownloads = new ArraySet<>();
    }
    pendingDownloads.add(key);
  }

  final boolean isPending(String key) {
    return pendingDownloads != null && key != null &&
        pendingDownloads.contains(key);
  }

  /**
   * Requires connectivity and a cached entry. Returns true as soon as a deletion has been started
   * or the entry has been reset, before the asynchronous result arrives, and also when the stored
   * path is empty.
   */
  public final boolean deleteCache(String key) {
    if (cache != null && key != null && key.length() > 0 &&
        ConnectivityChecker.isAvailable() && cache.isCached(key)) {
      final String path = cache.getLocalPath(key);
      if (path != null && path.length() > 0) {
        File file = new File(path);
        if (file.exists()) {
          // FileDeleteTask deletes off the calling thread. Its listener resets the entry and
          // broadcasts DELETED only if the delete succeeded.
          FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {

            @Override
            public final void onResult(boolean result) {
              if (result) {
                cache.setDownloaded(key, false);
                cache.setStatus(key, CacheItem.CacheState.READY);
                broadcastDeleted(key, path);
              } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
              }
            }

          });
          task.execute(path);
        } else {
          // The file is already gone, so the entry is reset at once and no DELETED broadcast is
          // sent.
          cache.setDownloaded(key, false);
          cache.setStatus(key, CacheItem.CacheState.READY);
        }
      }
      return true;
    }
    return false;
  }

  /**
   * This accessor and the ones below delegate to the current map and return neutral values when
   * cache is null.
   */
  public final String getCachePath() {
    if (cache != null) {
      return cache.getDirectory();
    }
    return "";
  }

  public final boolean hasItem(String key) {
    if (cache != null) {
      return cache.contains(key);
    }
    return false;
  }

  public final String getFilePath(String key) {
    if (cache != null) {
      return cache.getFilePath(key);
    }
    return "";
  }

  public final String getLocalPath(String key) {
    if (cache != null) {
      return cache.getLocalPath(key);
    }
    return "";
  }

  public final boolean isCached(String key) {
    if (cache != null) {
      return cache.isCached(key);
    }
    return false;
  }

  public final void setItemValue(String key, int value) {
    if (cache != null) {
      cache.setValue(key, value);
    }
  }

  public final void setItemValueWithStatus(String key, int value, CacheItem.CacheState status) {
    if (cache != null) {
      cache.setValueAndStatus(key, value, status);
    }
  }

  public final void setItemStatus(String key, CacheItem.CacheState status) {
    if (cache != null) {
      cache.setStatus(key, status);
    }
  }

  /**
   * The flag is the map's downloaded mark, the same one the DOWNLOADED handler sets to true.
   */
  public final void setItemFlag(String key, boolean flag) {
    if (cache != null) {
      cache.setDownloaded(key, flag);
    }
  }

  public final CacheItem getCacheItem(String key) {
    if (cache != null) {
      return cache.getItem(key);
    }
    return CacheItem.empty();
  }


  /**
   * Handles FileDownloader results. A result counts for this service when its AUDIO_CACHE_FILENAME
   * equals currentFilename or when the key exists in the current map. Apart from forwarding
   * DOWNLOADED to AudioCacheUpdater, a result that matches neither only leaves the map untouched.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {

    public FileDownloaderReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      String originFilename = intent.getStringExtra("com.example.lagugalauromantis.extra.AUDIO_CACHE_FILENAME");
      // Example: with currentFilename "a", a result stamped "a" is fromCurrent, and one stamped
      // "b" is not.
      boolean fromCurrent = (originFilename != null &&
          originFilename.equals(currentFilename));
      if ("com.example.lagugalauromantis.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        String key = intent.getStringExtra("com.example.lagugalauromantis.extra.FROM_URI");
        if (key != null && key.length() > 0) {
          if (fromCurrent ||
              cache.contains(key)) {
            String path = intent.getStringExtra("com.example.lagugalauromantis.extra.TO_PATH");
            cache.setStatus(key, CacheItem.CacheState.DOWNLOADING);
            // A download seen first through this broadcast is still tracked as pending, so its
            // later result counts down activeDownloads.
            markPending(key);

            Intent bintent = new Intent();
            bintent.setAction("com.example.lagugalauromantis.AudioCache.broadcast.DOWNLOADING");
            bintent.addCategory(Intent.CATEGORY_DEFAULT);
            bintent.putExtra("com.example.lagugalauromantis.extra.FROM_URI", key);
            bintent.putExtra("com.example.lagugalauromantis.extra.TO_PATH", path);
            localBroadcastManager.sendBroadcast(bintent);
          }
        }
      }
      if ("com.example.lagugalauromantis.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        String key = intent.getStringExtra("com.example.lagugalauromantis.extra.FROM_URI");
        if (key != null && key.length() > 0) {
          if (fromCurrent ||
              cache.contains(key)) {
            String path = intent.getStringExtra("com.example.lagugalauromantis.extra.TO_PATH");
            // The downloaded mark is set before the status change, so listeners of the DOWNLOADED
            // status see the item already marked.
            cache.setDownloaded(key, true);
            cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            boolean autoplay = intent.getBooleanExtra("com.example.lagugalauromantis.extra.AUTOPLAY", false);
            if (autoplay) {
              PendingIntent autoplayPendingIntent = intent.getParcelableExtra("com.example.lagugalauromantis.extra.AUTOPLAY_INTENT");
              if (autoplayPendingIntent != null) {
                try {
                  // A PendingIntent that has been cancelled throws CanceledException, which is
                  // swallowed so the rest of the result is still handled.
                  autoplayPendingIntent.send();
                }
                catch (PendingIntent.CanceledException e) {

                }
              }
            }
            // Read before the key is removed from pendingDownloads, which would otherwise make
            // isPending false.
            boolean wasPending = fromCurrent || isPending(key);
            if (pendingDownloads != null) {
              pendingDownloads.remove(key);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            broadcastDownloaded(key, path);
            if (wasPending) {
              // Example: two downloads give activeDownloads 2. The first result brings it to 1 and
              // the notification stays. The second brings it to 0, which saves the map and removes
              // the notification.
              activeDownloads--;
              if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveCache();
                stopForeground(true);
              }
            }
          }
          if (!fromCurrent) {
            // the download belongs to another cache file, so that file is updated separately
            String path = intent.getStringExtra("com.example.lagugalauromantis.extra.TO_PATH");
            if (originFilename != null && originFilename.length() > 0 &&
                key != null && key.length() > 0 &&
                path != null && path.length() > 0) {
              Intent i = new Intent("com.example.lagugalauromantis.AudioCacheUpdater.action.SET_DOWNLOADED",
                  null,
                  getApplicationContext(),
                  AudioCacheUpdater.class);
              if (intent != null) {
                // All downloader extras are copied into the updater request, including AUTOPLAY
                // and AUTOPLAY_INTENT, and then the file name, key and path are set explicitly.
                i.putExtras(intent.getExtras());
              }
              i.putExtra("com.example.lagugalauromantis.extra.AUDIO_CACHE_FILENAME", originFilename);
              i.putExtra("com.example.lagugalauromantis.extra.KEY", key);
              i.putExtra("com.example.lagugalauromantis.extra.PATH", path);
              // Runs as a foreground-service start, the same way startSaver launches the saver.
              ContextCompat.startForegroundService(AudioCacheService.this, i);
            }
          }
        }
      } else if ("com.example.lagugalauromantis.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String key = intent.getStringExtra("com.example.lagugalauromantis.extra.FROM_URI");
        if (key != null && key.length() > 0) {
          if (fromCurrent ||
              cache.contains(key)) {

            // Both counts default to 0 when absent. They are narrowed to int because setProgress
            // takes ints.
            long progress = intent.getLongExtra("com.example.lagugalauromantis.extra.PROGRESS_BYTES", 0);
            long length = intent.getLongExtra("com.example.lagugalauromantis.extra.TOTAL_BYTES", 0);
            String path = intent.getStringExtra("com.example.lagugalauromantis.extra.TO_PATH");
            // Only the last path segment is shown. "dir/song.mp3" gives "song.mp3"; a path with no
            // '/' is split on '\\', and a path with neither separator is shown whole.
            String filename = "";
            if (path != null) {
              filename = path;
              int index = filename.lastIndexOf('/');
              if (index < 0) {
                index = filename.lastIndexOf('\\');
              }
              if (index >= 0) {
                filename = filename.substring(index + 1);
              }
            }
            Notification notification = buildNotification().setContentText(filename)
                .setProgress((int) length, (int) progress, false)
                .build();
            // Uses the same id as startForeground, so the foreground notification is updated in
            // place.
            notificationManager.notify(R.id.audio_download_notification, notification);
          }
        }
      } else if ("com.example.lagugalauromantis.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String key = intent.getStringExtra("com.example.lagugalauromantis.extra.FROM_URI");
        if (key != null && key.length() > 0) {
          if (fromCurrent ||
              cache.contains(key)) {
            // The status is set for any matching key, but the countdown below applies only to this
            // file's downloads or to keys still pending.
            cache.setStatus(key, CacheItem.CacheState.CANCELLED);
            if (fromCurrent || isPending(key)) {
              if (pendingDownloads != null) {
                pendingDownloads.remove(key);
                if (pendingDownloads.isEmpty()) {
                  pendingDownloads = null;
                }
              }
              // Same countdown as DOWNLOADED: reaching zero saves the map and drops the
              // notification.
              activeDownloads--;
              if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveCache();
                stopForeground(true);
              }
            }
          }
        }
      } else if ("com.example.lagugalauromantis.FileDownloader.broadcast.ERROR".equals(action)) {
        String key = intent.getStringExtra("com.example.lagugalauromantis.extra.FROM_URI");
        if (key != null && key.length() > 0) {
          if (fromCurrent ||
              cache.contains(key)) {
            // The item's status becomes ERROR before the broadcast, so listeners of STATUS_CHANGE
            // hear about it first.
            cache.setStatus(key, CacheItem.CacheState.ERROR);
            String message = intent.getStringExtra("com.example.lagugalauromantis.extra.ERROR_MESSAGE");
            if (message != null && message.length() > 0) {
              Intent bintent = new Intent();
              bintent.setAction("com.example.lagugalauromantis.AudioCache.broadcast.ERROR");
              bintent.addCategory(Intent.CATEGORY_DEFAULT);
              // The downloader's message travels in the ERROR_MESSAGE extra and the key in FILE, as
              // in broadcastErrorMessage. Without a message, a generic error with an empty FILE is
              // sent.
              bintent.putExtra("com.example.lagugalauromantis.extra.ERROR_MESSAGE", message);
              bintent.putExtra("com.example.lagugalauromantis.extra.FILE", key);
              localBroadcastManager.sendBroadcast(bintent);
            }
            else {
              broadcastError();
            }
            if (fromCurrent || isPending(key)) {
              if (pendingDownloads != null) {
                pendingDownloads.remove(key);
                if (pendingDownloads.isEmpty()) {
                  pendingDownloads = null;
                }
              }
              // Same countdown as DOWNLOADED, run only for this file's downloads or for keys still
              // pending.
              activeDownloads--;
              if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveCache();
                stopForeground(true);
              }
            }
          }
        }
      }
    }
  }

  /**
   * Matches saver results against savingFilename and ignores the rest. Each of the three outcomes
   * clears savingFilename so the next save can start, then loads pendingFilename if one is set.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {

    public AudioCacheSaverReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.example.lagugalauromantis.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        String filename = intent.getStringExtra("com.example.lagugalauromantis.extra.FILENAME");
        if (filename != null && filename.equals(savingFilename)) {
          // A change made while the save was in flight keeps the cache dirty.
          lastSaveTime = savingTime;
          Intent bintent = new Intent();
          bintent.setAction("com.example.lagugalauromantis.AudioCache.broadcast.SAVED");
          bintent.addCategory(Intent.CATEGORY_DEFAULT);
          bintent.putExtra("com.example.lagugalauromantis.extra.FILENAME", filename);
          localBroadcastManager.sendBroadcast(bintent);
          savingFilename = "";
          if (pendingFilename != null && pendingFilename.length() > 0) {
            loadFile(pendingFilename);
            pendingFilename = "";
          }
        }
      }
      else if ("com.example.lagugalauromantis.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        String filename = intent.getStringExtra("com.example.lagugalauromantis.extra.FILENAME");
        if (filename != null && filename.equals(savingFilename)) {
          broadcastCancelled(filename);
          savingFilename = "";
          if (pendingFilename != null && pendingFilename.length() > 0) {
            loadFile(pendingFilename);
            pendingFilename = "";
          }
        }
      }
      else if ("com.example.lagugalauromantis.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        String filename = intent.getStringExtra("com.example.lagugalauromantis.extra.FILENAME");
        if (filename != null && filename.equals(savingFilename)) {
          // A failed save is reported with the generic error, which carries an empty FILE.
          broadcastError();
          savingFilename = "";
          if (pendingFilename != null && pendingFilename.length() > 0) {
            loadFile(pendingFilename);
            pendingFilename = "";
          }
        }
      }
    }
  }

  /**
   * Handles loader results. A plain LOADED is applied only to the current file. A merge LOADED
   * folds the current entries into the loaded map and removes the loaded file.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {

    public AudioCacheLoaderReceiver() {}

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.example.lagugalauromantis.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        String filename = intent.getStringExtra("com.example.lagugalauromantis.extra.FILENAME");
        if (filename != null && filename.length() > 0) {
          if (intent.getBooleanExtra("com.example.lagugalauromantis.extra.MERGE_AND_DELETE", false)) {
            boolean notify = false;
            if (filename.length() > 0 && !filename.equals(currentFilename)) {
              // If no map is registered for this name, nothing is merged and no LOADED broadcast
              // follows.
              AudioCacheMap filemap = getCacheMap(filename);
              if (filemap != null) {
                if (filemap != null) {
                  filemap.deleteListener = mapDeleteListener;
                  filemap.statusListener = statusListener;
                  if (filemap != cache && cache != null) {
                    filemap.mergeFrom(cache);
                  }
                  cache = filemap;
                  // Stored under currentFilename, so the merged map replaces the current file's
                  // entry while the current name is kept.
                  registerCache(currentFilename, cache);
                }
                // getFileStreamPath resolves the name inside the app's private files directory.
                File file = getFileStreamPath(filename);
                final String path = file.getAbsolutePath();
                if (file.exists()) {
                  FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {

                    @Override
                    public final void onResult(boolean result) {
                      // the merged file is gone either way from this service's view
                    }

                  });
                  task.execute(path);
                }
                // Flagging the name keeps loadAndMerge from requesting it again, and unregistering
                // it drops its map from memory.
                markNotFound(AudioCacheService.this, filename);
                if (filename.length() > 0 && cacheRegistry != null) {
                  cacheRegistry.remove(filename);
                }
                notify = true;
              }
            }
            if (notify) {
              // Marks the merged entries as unsaved, so the next saveCache writes them.
              lastChangeTime = System.currentTimeMillis();
              broadcastLoaded(filename);
            }
          }
          else {
            if (filename.equals(currentFilename)) {
              // Adopts whatever map is registered under the name. If that is a different object
              // from cache, the current entries are merged into it; if it is cache itself, nothing
              // is merged.
              switchCache(filename, true);
              if (filename.equals(pendingFilename)) {
                pendingFilename = "";
              }
              lastChangeTime = System.currentTimeMillis();
              broadcastLoaded(filename);
              // loadingFilename is cleared here only when the name was current. A LOADED result
              // for another name leaves it set.
              loadingFilename = "";
            }
          }
        }
      }
      else if ("com.example.lagugalauromantis.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        String filename = intent.getStringExtra("com.example.lagugalauromantis.extra.FILENAME");
        if (intent.getBooleanExtra("com.example.lagugalauromantis.extra.MERGE_AND_DELETE", false)) {
        }
        else if (filename != null && filename.equals(loadingFilename)) {
          broadcastError();
          loadingFilename = "";
        }
      }
      else if ("com.example.lagugalauromantis.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        String filename = intent.getStringExtra("com.example.lagugalauromantis.extra.FILENAME");
        if (intent.getBooleanExtra("com.example.lagugalauromantis.extra.MERGE_AND_DELETE", false)) {
          // A missing merge file is flagged, so loadAndMerge does not request it again.
          markNotFound(AudioCacheService.this, filename);
        }
        else if (filename != null && filename.equals(loadingFilename)) {
          broadcastError();
          loadingFilename = "";
        }
      }
      else if ("com.example.lagugalauromantis.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        String filename = intent.getStringExtra("com.example.lagugalauromantis.extra.FILENAME");
        // A cancelled plain load is reported only for the name being loaded, and then clears it.
        if (filename != null && filename.equals(loadingFilename)) {
          broadcastCancelled(filename);
          loadingFilename = "";
        }
      }
    }
  }

  /**
   * Handles results of AudioCacheUpdater requests. Only keys still pending count down
   * activeDownloads, so a download the DOWNLOADED handler has already counted down is not counted
   * twice.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

    public AudioCacheUpdaterReceiver() {

    }

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.example.lagugalauromantis.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        final String key = intent.getStringExtra("com.example.lagugalauromantis.extra.KEY");
        if (key != null && key.length() > 0) {
          final String path = intent.getStringExtra("com.example.lagugalauromantis.extra.PATH");
          boolean autoplay = intent.getBooleanExtra("com.example.lagugalauromantis.extra.AUTOPLAY", false);
          // Same autoplay handling as the DOWNLOADED handler, using the extras carried through the
          // updater request.
          if (autoplay) {
            PendingIntent autoplayPendingIntent = intent.getParcelableExtra("com.example.lagugalauromantis.extra.AUTOPLAY_INTENT");
            if (autoplayPendingIntent != null) {
              try {
                autoplayPendingIntent.send();
              }
              catch (PendingIntent.CanceledException e) {

              }
            }
          }
          // The DOWNLOADED broadcast is sent either way. Pending keys also leave the set and count
          // down, and reaching zero saves the map and drops the notification.
          if (isPending(key)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(key);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            broadcastDownloaded(key, path);
            activeDownloads--;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveCache();
              stopForeground(true);
            }
          }
          else {
            broadcastDownloaded(key, path);
          }
        }
      }
      else if ("com.example.lagugalauromantis.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        // A cancelled update sends no broadcast of its own. It only releases a pending key and its
        // share of activeDownloads.
        final String key = intent.getStringExtra("com.example.lagugalauromantis.extra.KEY");
        if (key != null && key.length() > 0 &&
            isPending(key)) {
          if (pendingDownloads != null) {
            pendingDownloads.remove(key);
            if (pendingDownloads.isEmpty()) {
              pendingDownloads = null;
            }
          }
          activeDownloads--;
          if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveCache();
            stopForeground(true);
          }
        }
      }
      else if ("com.example.lagugalauromantis.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        // A failed update is handled the same way as a cancelled one: no broadcast, only the
        // pending key released and counted down.
        final String key = intent.getStringExtra("com.example.lagugalauromantis.extra.KEY");
        if (key != null && key.length() > 0 &&
            isPending(key)) {
          if (pendingDownloads != null) {
            pendingDownloads.remove(key);
            if (pendingDownloads.isEmpty()) {
              pendingDownloads = null;
            }
          }
          activeDownloads--;
          if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveCache();
            stopForeground(true);
          }
        }
      }
    }

  }

}

/*
 * Drives the audio cache service through Robolectric, with tracks served over loopback by an
 * HttpServer. The service's started intents are pulled from the application shadow with next() and
 * run synchronously with handle(), or on a worker thread when a download must be caught
 * mid-transfer. Broadcasts land in a list through a LocalBroadcastManager receiver and are read
 * back with got() and statuses(). Asynchronous work is awaited by idling the main looper in a
 * polling loop, and every test gets a fresh server, latch, broadcast manager and service from
 * setUp.
 */
package com.dralerio.lagugalauromantis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** AudioCacheService driven as the host would, downloads served on loopback. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Shared start of the actions and extras the cache services send and read.
     */
    private static final String P = "com.example.lagugalauromantis.";
    /**
     * Forty thousand zero bytes; the tests check only the length that arrives.
     */
    private static final byte[] SONG = new byte[40000];

    private Application app;
    private HttpServer server;
    private String base;
    /**
     * Holds /slow.mp3 halfway through its body until counted down, so a download can be seen while
     * it is still running.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Intents already drained from the shadow but not yet claimed by next(), kept in the order
     * they were started.
     */
    private final List<Intent> started = new ArrayList<>();
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port, which is then read back to build base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", ex -> send(ex, "audio/mpeg", SONG, false));
        // An HTML reply under an audio name, used to make the downloader reject the content type.
        server.createContext("/page.mp3", ex -> send(ex, "text/html; charset=utf-8", "<html/>".getBytes(), false));
        server.createContext("/slow.mp3", ex -> send(ex, "audio/mpeg", SONG, true));
        // A pooled executor lets /slow.mp3 block on the latch without holding up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter();
        for (String a : new String[] {"STATUS_CHANGE", "ERROR", "LOADED", "DOWNLOADED", "ALREADY_IN_CACHE",
                "DELETED", "CANCELLED", "SAVED"}) {
            filter.addAction(P + "AudioCache.broadcast." + a);
        }
        // An intent's categories must all be in the filter, so adding DEFAULT lets broadcasts that
        // carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The singleton outlives a test with every receiver of its services: each test gets a new one.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // The service is created but given no start command; each test drives it through its
        // methods.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        // Releases any handler still blocked on /slow.mp3 so server.stop does not wait on it.
        release.countDown();
        server.stop(0);
    }

    /**
     * Sends the declared length, writes the first half and flushes, then for a slow reply waits up
     * to five seconds before the rest; with 40000 bytes, 20000 arrive at once and 20000 after the
     * wait.
     */
    private void send(HttpExchange ex, String type, byte[] body, boolean slow) throws java.io.IOException {
        ex.getResponseHeaders().add("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body, 0, body.length / 2);
        out.flush();
        try {
            if (slow) {
                release.await(5, TimeUnit.SECONDS);
            }
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        out.write(body, body.length / 2, body.length - body.length / 2);
        out.close();
    }

    /** The first not yet taken intent started for cls, or null. */
    private Intent next(Class<?> cls) {
        // Drains every newly started intent into started first, so an intent for another class
        // stays queued for a later call.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            started.add(i);
        }
        for (Intent i : started) {
            if (i.getComponent().getClassName().equals(cls.getName())) {
                // The list is changed while it is being iterated, but the method returns at once,
                // so iteration does not continue.
                started.remove(i);
                return i;
            }
        }
        return null;
    }

    /** Hands the intent to a new instance of its IntentService, then delivers the broadcasts. */
    private void handle(Intent intent) throws Exception {
        Class<?> cls = Class.forName(intent.getComponent().getClassName());
        // onHandleIntent is protected, so it is called by reflection on the test thread; the work
        // therefore finishes before idle() delivers the broadcasts it posted.
        ServiceController<?> c = Robolectric.buildService(cls.asSubclass(android.app.Service.class), intent).create();
        Method m = cls.getDeclaredMethod("onHandleIntent", Intent.class);
        m.setAccessible(true);
        m.invoke(c.get(), intent);
        idle();
        c.destroy();
    }

    private void idle() {
        // LocalBroadcastManager delivers on the main looper, so broadcasts reach the receiver only
        // when it is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void await(Callable<Boolean> done) throws Exception {
        // Polls for about five seconds (500 rounds of 10 ms), idling each round so broadcasts
        // posted from worker threads are delivered.
        for (int i = 0; i < 500; i++) {
            idle();
            if (done.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    private List<Intent> got(String action) {
        List<Intent> list = new ArrayList<>();
        for (Intent i : broadcasts) {
            if (i.getAction().equals(P + "AudioCache.broadcast." + action)) {
                list.add(i);
            }
        }
        return list;
    }

    private List<String> statuses() {
        List<String> list = new ArrayList<>();
        for (Intent i : got("STATUS_CHANGE")) {
            list.add(i.getStringExtra(P + "extra.STATUS"));
        }
        return list;
    }

    /**
     * download returns true once the request is accepted; the FileDownloader intent it starts is
     * then run to completion.
     */
    private String downloadSong() throws Exception {
        String url = base + "/song.mp3";
        assertTrue(service.download(url));
        handle(next(FileDownloader.class));
        return url;
    }

    @Test
    public void downloadsRemoteTrackIntoTheCache() throws Exception {
        String url = downloadSong();
        // A fresh download reports exactly these three states, in this order.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses());
        File file = new File(service.getLocalPath(url));
        // A full length shows that both halves of the reply were written to the file.
        assertEquals(SONG.length, file.length());
        assertTrue(file.getName().endsWith(".mp3"));
        assertEquals(file.getPath(), got("DOWNLOADED").get(0).getStringExtra(P + "extra.TO_PATH"));
        assertTrue(service.isCached(url));
    }

    @Test
    public void downloadAndPlaySendsTheAutoplayIntentWhenDone() throws Exception {
        Intent play = new Intent(P + "audio.action.PLAY", null, app, AudioService.class);
        service.enqueueDownload(base + "/song.mp3", false, true, PendingIntent.getService(app, 1, play, 0));
        // The play intent is held back while the download is queued; it is sent only after the
        // downloader finishes.
        assertEquals(null, next(AudioService.class));
        handle(next(FileDownloader.class));
        assertEquals(P + "audio.action.PLAY", next(AudioService.class).getAction());
    }

    @Test
    public void cancelStopsQueuedAndRunningDownloads() throws Exception {
        String queued = base + "/song.mp3";
        service.download(queued);
        service.cancelDownload(queued);
        Intent download = next(FileDownloader.class);
        // Download and cancel were started in that order, so they come out of next() in the same
        // order.
        Intent cancel = next(FileDownloader.class);
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, cancel).create().get();
        // The cancel reaches the downloader through onStartCommand before the queued download is
        // handled, so that download ends CANCELLED.
        downloader.onStartCommand(cancel, 0, 1);
        downloader.onHandleIntent(download);
        idle();
        assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(queued).state);

        String running = base + "/slow.mp3";
        service.download(running);
        FileDownloader slow = Robolectric.buildService(FileDownloader.class).create().get();
        Intent slowDownload = next(FileDownloader.class);
        // The slow download runs on its own thread, because onHandleIntent blocks until the server
        // sends the second half.
        Thread worker = new Thread(() -> slow.onHandleIntent(slowDownload));
        worker.start();
        // Waits until the first half has arrived and the item shows DOWNLOADING, so the cancel
        // hits a running transfer.
        await(() -> service.getCacheItem(running).state == CacheItem.CacheState.DOWNLOADING);
        service.cancelDownload(running);
        slow.onStartCommand(next(FileDownloader.class), 0, 1);
        // Lets the server finish; the downloader must still end CANCELLED and must delete the
        // partial file.
        release.countDown();
        worker.join(5000);
        idle();
        assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(running).state);
        assertFalse(new File(service.getLocalPath(running)).exists());
    }

    @Test
    public void deleteCacheRemovesTheFile() throws Exception {
        String url = downloadSong();
        File file = new File(service.getLocalPath(url));
        assertTrue(service.deleteCache(url));
        // The deletion is not run through handle() here, so the test polls until the DELETED
        // broadcast arrives.
        await(() -> !got("DELETED").isEmpty());
        assertFalse(file.exists());
        assertFalse(service.isCached(url));
        // Deleting the file keeps the item in the map, back in the READY state.
        assertEquals(CacheItem.CacheState.READY, service.getCacheItem(url).state);
    }

    @Test
    public void keyCachedWithItsFileIsAlreadyInCache() throws Exception {
        String url = downloadSong();
        assertTrue(service.download(url));
        // A cached key whose file exists is answered with ALREADY_IN_CACHE at once: no downloader
        // starts and no foreground notification is shown.
        idle();
        assertEquals(null, next(FileDownloader.class));
        assertEquals(null, shadowOf(service).getLastForegroundNotification());
        assertEquals(service.getLocalPath(url), got("ALREADY_IN_CACHE").get(0).getStringExtra(P + "extra.TO_PATH"));
        assertEquals(CacheItem.CacheState.READY, service.getCacheItem(url).state);
    }

    @Test
    public void htmlOrHttpErrorEndsInError() throws Exception {
        // page.mp3 fails on its text/html type; missing.mp3 has no context, so the server answers
        // 404.
        for (String path : new String[] {"/page.mp3", "/missing.mp3"}) {
            String url = base + path;
            service.download(url);
            handle(next(FileDownloader.class));
            assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(url).state);
            assertFalse(new File(service.getLocalPath(url)).exists());
        }
        List<Intent> errors = got("ERROR");
        // The errors arrive in loop order, and each message names its cause: the content type or
        // the status code.
        assertTrue(errors.get(0).getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        assertTrue(errors.get(1).getStringExtra(P + "extra.ERROR_MESSAGE").contains("404"));
    }

    @Test
    public void saveCacheThenLoadCacheRoundTrips() throws Exception {
        String f = "roundtrip_cache.dat", key = base + "/song.mp3";
        // Switching the current file starts an AudioCacheLoader for it, which is run next.
        service.setCurrentFile(f);
        handle(next(AudioCacheLoader.class));
        service.setItemValueWithStatus(key, 42, CacheItem.CacheState.PAUSED);
        service.setItemFlag(key, true);
        // SAVE_CACHE starts an AudioCacheSaver; its intent is taken before the change that follows
        // is made.
        service.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE"), 0, 1);
        Intent first = next(AudioCacheSaver.class);
        // a change while the save is in flight keeps the cache dirty once it is SAVED
        Thread.sleep(2);
        // This change comes after the save was requested but before it runs; the reloaded item
        // below shows STOPPED, and the next ONLY_IF_CHANGED request still starts a saver.
        service.setItemStatus(key, CacheItem.CacheState.STOPPED);
        handle(first);
        assertEquals(f, got("SAVED").get(0).getStringExtra(P + "extra.FILENAME"));

        Intent onlyIfChanged = new Intent(P + "AudioCache.action.SAVE_CACHE")
                .putExtra(P + "extra.ONLY_IF_CHANGED", true);
        service.onStartCommand(onlyIfChanged, 0, 2);
        // started in the foreground, as startForegroundService requires from Android 8
        AudioCacheSaver saver = Robolectric.buildService(AudioCacheSaver.class, next(AudioCacheSaver.class))
                .create().startCommand(0, 1).get();
        assertEquals("audio_cache", shadowOf(saver).getLastForegroundNotification().getChannelId());
        await(() -> got("SAVED").size() == 2);
        service.onStartCommand(onlyIfChanged, 0, 3);
        // Once that save has run, a further ONLY_IF_CHANGED request starts no saver.
        assertEquals(null, next(AudioCacheSaver.class));

        controller.destroy();
        // With null registered for f, the new service below has to get its items by loading the
        // saved file.
        AudioCacheService.registerCache(f, null);
        AudioCacheService other = Robolectric.buildService(AudioCacheService.class).create().get();
        other.onStartCommand(new Intent(P + "AudioCache.action.LOAD_CACHE").putExtra(P + "extra.FILENAME", f), 0, 1);
        handle(next(AudioCacheLoader.class));
        other.setCurrentFile(f);
        // f was just loaded by LOAD_CACHE, so making it current starts no second loader.
        assertEquals(null, next(AudioCacheLoader.class));
        CacheItem item = other.getCacheItem(key);
        assertEquals(42, item.value);
        assertEquals(CacheItem.CacheState.STOPPED, item.state);
        assertTrue(item.downloaded);
    }

    @Test
    public void downloadStampedWithAnotherCacheFileGoesThroughTheUpdater() throws Exception {
        String a = "updater_a.dat", url = base + "/song.mp3";
        service.setCurrentFile(a);
        service.download(url);
        // The download was stamped with updater_a.dat before the current file changed to
        // updater_b.dat.
        service.setCurrentFile("updater_b.dat");
        Intent download = next(FileDownloader.class);
        handle(download);
        // Its result is routed through an AudioCacheUpdater, which records it in updater_a.dat;
        // that is checked by loading the file into a separate map.
        handle(next(AudioCacheUpdater.class));
        assertEquals(url, got("DOWNLOADED").get(0).getStringExtra(P + "extra.FROM_URI"));
        // The first argument is the map's entry limit, as the size-limit test below shows.
        AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.load(app, a, new CancelSignal());
        assertTrue(saved.isCached(url));
        assertEquals(download.getStringExtra(P + "extra.TO_PATH"), saved.getLocalPath(url));
    }

    @Test
    public void loadAndMergeFoldsTheOlderIndexIntoTheCurrentFile() throws Exception {
        String index = "merge_index.dat", oldKey = base + "/old.mp3", newKey = base + "/new.mp3";
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setFilename(oldKey, "old.mp3");
        old.setDownloaded(oldKey, true);
        // The older index is written to disk with one downloaded entry, to be merged later.
        old.save(app, index);
        service.setItemValue(newKey, 5);
        service.setCurrentFile("merge_current.dat");
        handle(next(AudioCacheLoader.class));
        // The merge starts a loader of its own; after it runs, the old key is cached and the new
        // key keeps its value of 5.
        service.loadAndMerge(index);
        handle(next(AudioCacheLoader.class));
        assertTrue(service.isCached(oldKey));
        assertEquals(5, service.getCacheItem(newKey).value);
        assertEquals(index, got("LOADED").get(0).getStringExtra(P + "extra.FILENAME"));
        // The merged index file is deleted afterwards, so a second merge finds nothing and starts
        // no loader.
        await(() -> !app.getFileStreamPath(index).exists());
        service.loadAndMerge(index);
        assertEquals(null, next(AudioCacheLoader.class));
    }

    /** Cancels and destroys itself as soon as it opens the file, as a cancel arriving mid-load does. */
    public static class CancelledMidLoad extends AudioCacheLoader {
        @Override
        public java.io.FileInputStream openFileInput(String name) throws java.io.FileNotFoundException {
            // The cancel and the destroy happen after the load has begun but before the file is
            // read.
            onStartCommand(new Intent(ACTION_CANCEL), 0, 2);
            onDestroy();
            return super.openFileInput(name);
        }
    }

    @Test
    public void aLoadCancelledWhileItRunsIsReportedAsCancelled() throws Exception {
        String f = "cancelled_cache.dat";
        // An empty map is saved so the file exists and openFileInput is reached.
        new AudioCacheMap(10, null).save(app, f);
        service.setCurrentFile(f);
        Intent load = next(AudioCacheLoader.class);
        CancelledMidLoad loader = Robolectric.buildService(CancelledMidLoad.class, load).create().get();
        loader.onHandleIntent(load);
        idle();
        assertEquals(f, got("CANCELLED").get(0).getStringExtra(P + "extra.FILENAME"));
        // A bare cancel intent handled after the load has ended must finish without throwing.
        loader.onHandleIntent(new Intent(AudioCacheLoader.ACTION_CANCEL));
    }

    @Test
    public void sizeLimitDeletesFilesOfDroppedEntries() throws Exception {
        List<String> deleted = new ArrayList<>();
        // With a limit of two, adding a third entry evicts the oldest; the listener receives the
        // key, the file path and whether deletion succeeded.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, ok) -> deleted.add(key + " " + path + " " + ok));
        File dir = new File(map.getDirectory());
        dir.mkdirs();
        List<File> files = new ArrayList<>();
        for (String key : new String[] {"k1", "k2", "k3"}) {
            // File names come from the map's own createFilename, inside its directory, so eviction
            // deletes the real files.
            File file = new File(dir, map.createFilename(base + "/" + key + ".mp3"));
            assertTrue(file.createNewFile());
            files.add(file);
            map.setFilename(key, file.getName());
        }
        assertFalse(map.contains("k1"));
        assertTrue(map.contains("k3"));
        // Only k1 was dropped; its file is gone while k2's file remains.
        assertEquals(Collections.singletonList("k1 " + files.get(0).getPath() + " true"), deleted);
        assertFalse(files.get(0).exists());
        assertTrue(files.get(1).exists());
    }

    @Test
    public void downloadsNeedANetworkAndAnUnmeteredOneToRunOnTheirOwn() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected mobile network counts as available but does not allow downloads; only Wi-Fi
        // does.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(ConnectivityChecker.isAvailable());
        assertFalse(ConnectivityChecker.isDownloadAllowed());
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(ConnectivityChecker.isDownloadAllowed());
        shadowOf(cm).setActiveNetworkInfo(null);
        // With no active network, download refuses at once: it returns false, starts no downloader
        // and shows no foreground notification.
        assertFalse(service.download(base + "/song.mp3"));
        assertEquals(null, next(FileDownloader.class));
        assertEquals(null, shadowOf(service).getLastForegroundNotification());
    }
}

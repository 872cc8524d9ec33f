/*
 * Downloads a URL to a file on the IntentService's single worker thread, one queued request after
 * another, and reports each stage as a local broadcast. onStartCommand runs on the main thread and
 * records cancels in cancelTimes, a concurrent map the worker reads before starting and after
 * every read, so a cancel reaches a download already in progress. Every broadcast copies all
 * extras of the request, so a receiver can match it by FROM_URI, TO_PATH or TIMESTAMP.
 */
package com.dralerio.lagugalauromantis;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An {@link IntentService} that downloads FROM_URI to TO_PATH over HTTP, one request at a time,
 * and reports DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR as local broadcasts that
 * carry the extras of the request.
 */
public class FileDownloader extends IntentService {

    /**
     * A CANCEL intent carries FROM_URI and may carry TIMESTAMP; without TIMESTAMP the current time
     * is used, which cancels every request for that URI started so far.
     */
    static final String ACTION_CANCEL = "com.example.lagugalauromantis.FileDownloader.action.CANCEL";

    static final String BROADCAST_PREFIX = "com.example.lagugalauromantis.FileDownloader.broadcast.";
    static final String BROADCAST_DOWNLOADING = BROADCAST_PREFIX + "DOWNLOADING";
    static final String BROADCAST_PROGRESS = BROADCAST_PREFIX + "PROGRESS";
    static final String BROADCAST_DOWNLOADED = BROADCAST_PREFIX + "DOWNLOADED";
    static final String BROADCAST_CANCELLED = BROADCAST_PREFIX + "CANCELLED";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    static final String EXTRA_FROM_URI = "com.example.lagugalauromantis.extra.FROM_URI";
    static final String EXTRA_TO_PATH = "com.example.lagugalauromantis.extra.TO_PATH";
    static final String EXTRA_ACCEPT_HEADER = "com.example.lagugalauromantis.extra.ACCEPT_HEADER";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.example.lagugalauromantis.extra.UNACCEPTABLE_MIME_TYPES";
    static final String EXTRA_TIMESTAMP = "com.example.lagugalauromantis.extra.TIMESTAMP";
    static final String EXTRA_PROGRESS_BYTES = "com.example.lagugalauromantis.extra.PROGRESS_BYTES";
    static final String EXTRA_TOTAL_BYTES = "com.example.lagugalauromantis.extra.TOTAL_BYTES";
    static final String EXTRA_ERROR_MESSAGE = "com.example.lagugalauromantis.extra.ERROR_MESSAGE";

    /** At most one PROGRESS broadcast per this many milliseconds. */
    private static final long PROGRESS_INTERVAL = 500;

    /**
     * The time of the latest CANCEL per URI. A download requested (TIMESTAMP) at or before it is
     * cancelled, whether it is running or still queued; later requests for the URI are not.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    /**
     * Set in onCreate, which runs before any intent reaches onHandleIntent.
     */
    private LocalBroadcastManager broadcaster;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Handles {@link #ACTION_CANCEL} at once on the main thread, so it reaches the download the
     * worker thread is running; every intent then goes on to the queue.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A CANCEL without FROM_URI is ignored; put replaces any earlier time for the URI, so only
        // the latest cancel time counts.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            if (uri != null) {
                cancelTimes.put(uri, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
            }
        }
        // The cancel intent is queued too; onHandleIntent drops it, but passing every intent on
        // lets IntentService stop itself by start id as usual.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // CANCEL was already applied in onStartCommand.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String uri = intent.getStringExtra(EXTRA_FROM_URI);
        String path = intent.getStringExtra(EXTRA_TO_PATH);
        // A request with no TIMESTAMP gets 0, which is at or before any recorded cancel time, so
        // any CANCEL for its URI cancels it.
        long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        if (uri == null || uri.length() == 0 || path == null || path.length() == 0) {
            broadcastError(intent, "Nothing to download");
            return;
        }
        // Checked before DOWNLOADING, so a request cancelled while still queued sends only
        // CANCELLED.
        if (isCancelled(uri, timestamp)) {
            broadcast(BROADCAST_CANCELLED, intent);
            return;
        }
        broadcast(BROADCAST_DOWNLOADING, intent);
        File file = new File(path);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Integer division keeps only 2xx codes: 206 / 100 is 2 and passes, 304 / 100 is 3 and
            // becomes an ERROR.
            if (code / 100 != 2) {
                broadcastError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (contentType != null && unacceptable != null) {
                // Parameters are cut and case lowered, e.g. "Audio/MPEG; charset=x" becomes
                // "audio/mpeg", so the list must hold lower-case types without parameters.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptable.contains(mimeType)) {
                    broadcastError(intent, "Unacceptable content type " + mimeType);
                    return;
                }
            }
            // getContentLength gives -1 when the length is unknown or does not fit an int, so
            // TOTAL_BYTES is then 0 and receivers must read 0 as unknown.
            long total = Math.max(0, connection.getContentLength());
            long done = 0;
            // Starting at 0 makes the first chunk always send a PROGRESS.
            long lastProgress = 0;
            boolean cancelled = false;
            InputStream in = connection.getInputStream();
            // FileOutputStream truncates a file already at TO_PATH.
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[16384];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    // Checked after each read and before writing, so a cancel takes effect within
                    // one 16384-byte buffer and the chunk just read is not written.
                    if (isCancelled(uri, timestamp)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    long now = System.currentTimeMillis();
                    // With a progress at 1000 ms and reads at 1200 and 1500 ms, only the read at
                    // 1500 broadcasts.
                    if (now - lastProgress >= PROGRESS_INTERVAL) {
                        lastProgress = now;
                        Intent progress = result(BROADCAST_PROGRESS, intent);
                        progress.putExtra(EXTRA_PROGRESS_BYTES, done);
                        progress.putExtra(EXTRA_TOTAL_BYTES, total);
                        broadcaster.sendBroadcast(progress);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (cancelled) {
                // The partial file is removed so a cancelled download leaves nothing at TO_PATH.
                file.delete();
                broadcast(BROADCAST_CANCELLED, intent);
                return;
            }
            // No final PROGRESS is sent, so the last PROGRESS can show fewer bytes than were
            // written.
            broadcast(BROADCAST_DOWNLOADED, intent);
        } catch (IOException e) {
            // Any IOException, from connecting, reading or writing, deletes the partial file and
            // reports the exception's text as ERROR_MESSAGE.
            file.delete();
            broadcastError(intent, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private boolean isCancelled(String uri, long timestamp) {
        Long cancelTime = cancelTimes.get(uri);
        // A URI never cancelled has no entry and is never cancelled; e.g. a cancel at 5000 stops
        // requests stamped 5000 or earlier but not one stamped 5001.
        return cancelTime != null && timestamp <= cancelTime;
    }

    private Intent result(String action, Intent intent) {
        Intent resultValue = new Intent(action);
        // IntentFilter matching needs every category of the intent in the filter, so receivers'
        // filters must list CATEGORY_DEFAULT to get these broadcasts.
        resultValue.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent.getExtras() != null) {
            resultValue.putExtras(intent.getExtras());
        }
        return resultValue;
    }

    private void broadcast(String action, Intent intent) {
        broadcaster.sendBroadcast(result(action, intent));
    }

    private void broadcastError(Intent intent, String message) {
        Intent error = result(BROADCAST_ERROR, intent);
        error.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcaster.sendBroadcast(error);
    }
}

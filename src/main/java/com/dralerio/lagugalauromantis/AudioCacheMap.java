/*
 * Keeps per-track cache state in memory and on disk. Entries are made or changed through the
 * setters, which all go through edit, and trim keeps the count within maxSize. load and save move
 * the whole map to or from a JSON file. mergeFrom folds a newer map into this one. createFilename
 * and the path getters link each key to a file under getDirectory. Every read or write of items
 * holds this object's monitor, and the two listeners are read once into a local before each call.
 */
package com.dralerio.lagugalauromantis;

import android.content.Context;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache: one {@link CacheItem} per track URI, oldest first. Beyond maxSize entries the
 * oldest are dropped, their downloaded files deleted and deleteListener told. The map is read and
 * changed from the main thread and from worker threads, so every access holds its lock.
 * <p>
 * A cache file is a JSON array in the app's private files, one object per entry.
 */
public class AudioCacheMap {

    /** Told about each file deleted because its entry was dropped by the size limit. */
    public interface FileDeleteListener {
        /**
         * path is the full path built from getDirectory and the entry's file name; success is the
         * result of File.delete, so false means the file was still there.
         */
        void onFileDeleted(String key, String path, boolean success);
    }

    /** Shared placeholder for "no map yet"; it is never written to. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * Both listeners are volatile, so a listener set on one thread is seen by workers that change
     * the map.
     */
    public volatile CacheSession.StatusListener statusListener;
    public volatile FileDeleteListener deleteListener;

    private final int maxSize;
    /**
     * Insertion order is the age order trim relies on. Putting a key that is already present keeps
     * its old place, so only remove-then-put, as mergeFrom does, makes an entry newest again.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int maxSize, FileDeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    /**
     * Fills the map from the cache file, stopping early once signal is cancelled.
     *
     * @throws java.io.FileNotFoundException when the file does not exist
     * @throws IOException when it cannot be read or is not a cache file
     */
    public void load(Context ctx, String filename, CacheLoadTask signal) throws IOException {
        // A missing file throws FileNotFoundException from here, before anything is read;
        // AudioCacheUpdater relies on that to start an empty map.
        InputStream in = ctx.openFileInput(filename);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[8192];
            int count;
            // The cancel check runs after each chunk, so a cancelled load stops reading without
            // parsing a partial file.
            while ((count = in.read(buffer)) > 0 && !signal.isCancelled()) {
                bytes.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        // After a cancel during reading, the map is left exactly as it was.
        if (signal.isCancelled()) {
            return;
        }
        try {
            JSONArray entries = new JSONArray(new String(bytes.toByteArray(), UTF8));
            // Entries are applied one at a time, each under its own lock. A cancel or a bad entry
            // partway through leaves the earlier entries in the map.
            for (int i = 0; i < entries.length() && !signal.isCancelled(); i++) {
                JSONObject entry = entries.getJSONObject(i);
                CacheItem item = new CacheItem();
                // An unknown state name makes valueOf throw IllegalArgumentException, which is
                // turned into the IOException below.
                item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
                item.value = entry.getInt("value");
                item.downloaded = entry.getBoolean("downloaded");
                // localFile may be absent from the object; it then reads as "", which everywhere
                // here means no file.
                item.localFile = entry.optString("localFile", "");
                synchronized (this) {
                    items.put(entry.getString("key"), item);
                    // Trimming per entry keeps only the last maxSize entries of a long file. With
                    // maxSize 2 and entries a, b, c in the file, a is dropped when c is added, and
                    // a's file is deleted.
                    trim();
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Not a cache file: " + filename, e);
        }
    }

    /** Writes every entry to the cache file, replacing it. */
    public void save(Context ctx, String filename) throws IOException {
        String text;
        // The JSON text is built under the lock, but the file is written after the lock is
        // released, so disk I/O never blocks other threads using the map.
        synchronized (this) {
            try {
                JSONArray entries = new JSONArray();
                for (Map.Entry<String, CacheItem> e : items.entrySet()) {
                    CacheItem item = e.getValue();
                    entries.put(new JSONObject().put("key", e.getKey())
                            .put("state", item.state.name())
                            .put("value", item.value)
                            .put("downloaded", item.downloaded)
                            .put("localFile", item.localFile));
                }
                text = entries.toString();
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
        // MODE_PRIVATE replaces any earlier contents of the file instead of appending.
        OutputStream out = ctx.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            out.write(text.getBytes(UTF8));
        } finally {
            out.close();
        }
    }

    /**
     * Takes in the entries of other, which are the newer ones: their state and value win. An
     * entry of other that never had a local file keeps this map's file and downloaded flag.
     */
    public void mergeFrom(AudioCacheMap other) {
        // Other's entries are copied under other's lock, then applied under this map's lock. The
        // two locks are never held together, so two maps merging into each other cannot deadlock.
        List<Map.Entry<String, CacheItem>> newer = new ArrayList<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> e : other.items.entrySet()) {
                newer.add(new AbstractMap.SimpleEntry<>(e.getKey(), copy(e.getValue())));
            }
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : newer) {
                CacheItem item = e.getValue();
                // The remove moves the key to the newest end when the put follows.
                CacheItem old = items.remove(e.getKey());
                // When the newer entry names its own file, that file and its downloaded flag win
                // over this map's.
                if (old != null && item.localFile.length() == 0) {
                    item.localFile = old.localFile;
                    item.downloaded = old.downloaded;
                }
                items.put(e.getKey(), item);
            }
            // One trim after all entries, so the oldest are dropped only once the merged order is
            // final.
            trim();
        }
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = items.get(key);
        // A key with no entry reads as NONE, not null.
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized void setStatus(String key, CacheItem.CacheState status) {
        // edit creates the entry when missing. The listener is then called while this map's lock
        // is still held, so it sees the new state.
        edit(key).state = status;
        notifyStatus(key, status);
    }

    public synchronized void setValue(String key, int value) {
        // A value change alone sends no status notification.
        edit(key).value = value;
    }

    public synchronized void setValueAndStatus(String key, int value, CacheItem.CacheState status) {
        CacheItem item = edit(key);
        item.value = value;
        item.state = status;
        notifyStatus(key, status);
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        edit(key).downloaded = downloaded;
    }

    public synchronized void setFilename(String key, String filename) {
        edit(key).localFile = filename;
    }

    /** True when the key's file was downloaded. */
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        // A key with no entry counts as not cached.
        return item != null && item.downloaded;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /** A copy of the key's entry, or {@link CacheItem#empty()} when it has none. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A copy is returned, so a caller's changes never reach the map outside the lock.
        return item != null ? copy(item) : CacheItem.empty();
    }

    /**
     * The path of the key's local file. Anything that is not a key with a local file is taken for
     * a file name in the cache directory (the screens pass {@link CacheItem#localFile}).
     */
    public synchronized String getLocalPath(String key) {
        CacheItem item = items.get(key);
        // For a key whose entry has localFile "song-ab12.mp3", the result is the directory plus
        // "/song-ab12.mp3". For "song-ab12.mp3" passed as the key itself, which has no entry, the
        // result is the same path.
        String name = (item != null && item.localFile.length() > 0) ? item.localFile : key;
        return getDirectory() + "/" + name;
    }

    /** The path of the key's local file, or "" when it has none. */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        // Unlike getLocalPath, a key with no file gives "", which callers test with length()
        // before using it.
        return (item != null && item.localFile.length() > 0) ? getDirectory() + "/" + item.localFile : "";
    }

    /** The directory downloaded files go to, in the app's folder on external storage. */
    public String getDirectory() {
        // The path is built each time from the current external storage root, so it follows
        // whatever getExternalStorageDirectory reports.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.dralerio.lagugalauromantis/files/audio_cache").getPath();
    }

    /**
     * A file name for the key's download: the last path segment made safe, a hash of the whole
     * key so different URIs with the same name do not share a file, and the original extension.
     */
    public String createFilename(String key) {
        String name = key;
        // end marks where the path stops. It is the first '?' or '#' found, or the whole length
        // when neither occurs.
        int end = name.length();
        for (char c : new char[] {'?', '#'}) {
            int index = name.indexOf(c);
            if (index >= 0 && index < end) {
                end = index;
            }
        }
        name = name.substring(name.lastIndexOf('/', end - 1) + 1, end);
        String extension = "";
        int dot = name.lastIndexOf('.');
        // Only a suffix of 1 to 5 letters or digits counts as an extension. "My Song.mp3" splits
        // into "My Song" and ".mp3". For "a.tar.gz" only ".gz" is kept. A longer suffix stays in
        // the name, where its dot becomes "_".
        if (dot >= 0 && name.substring(dot + 1).matches("[A-Za-z0-9]{1,5}")) {
            extension = name.substring(dot);
            name = name.substring(0, dot);
        }
        // Anything but letters, digits, '_' and '-' becomes '_', so "My Song" becomes "My_Song".
        name = name.replaceAll("[^A-Za-z0-9_-]", "_");
        if (name.length() > 40) {
            name = name.substring(0, 40);
        }
        // The name is capped at 40 characters before the hash, so the result is at most 40 + 1 +
        // hash length + extension. The example gives "My_Song-" followed by the hash and ".mp3".
        return name + "-" + hash(key) + extension;
    }

    private static String hash(String key) {
        try {
            // The first 8 digest bytes become 16 lowercase hex characters; "%02x" on a byte prints
            // a negative value as its unsigned two digits.
            byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes(UTF8));
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 8; i++) {
                sb.append(String.format("%02x", digest[i]));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Only reached when the platform lacks the digest; the fallback is at most 8 hex
            // characters.
            return Integer.toHexString(key.hashCode());
        }
    }

    private static CacheItem copy(CacheItem item) {
        // Copies all four fields one by one, so the copy shares no state with the entry it came
        // from.
        CacheItem c = new CacheItem();
        c.localFile = item.localFile;
        c.state = item.state;
        c.downloaded = item.downloaded;
        c.value = item.value;
        return c;
    }

    private void notifyStatus(String key, CacheItem.CacheState status) {
        // Read once, so a listener cleared by another thread between the test and the call is
        // never called as null.
        CacheSession.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    /** The key's entry, created (newest) when missing; the caller holds the lock. */
    private CacheItem edit(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            // A new key goes to the newest end; the trim that follows can only drop older entries
            // unless maxSize is below 1.
            items.put(key, item);
            trim();
        }
        return item;
    }

    /** Drops the oldest entries beyond maxSize, deleting their files; the caller holds the lock. */
    private void trim() {
        Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
        // The iterator starts at the oldest entry, and the loop stops as soon as the size is back
        // within maxSize.
        while (items.size() > maxSize && it.hasNext()) {
            Map.Entry<String, CacheItem> e = it.next();
            // The entry is removed before its file is touched, so a failed delete still leaves the
            // map within its limit.
            it.remove();
            String localFile = e.getValue().localFile;
            if (localFile.length() > 0) {
                File file = new File(getDirectory(), localFile);
                // When the file is already gone, the entry is dropped without a listener call.
                if (file.exists()) {
                    boolean success = file.delete();
                    FileDeleteListener listener = deleteListener;
                    if (listener != null) {
                        listener.onFileDeleted(e.getKey(), getDirectory() + "/" + localFile, success);
                    }
                }
            }
        }
    }
}

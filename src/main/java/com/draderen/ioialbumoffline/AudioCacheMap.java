/*
 * Keeps one record of download state per URL for a single cache file and moves the records to and
 * from JSON. Setters create a record on first use through item. Getters fall back to a throwaway
 * default, so a lookup never adds an entry. setStatus also forwards each change to statusListener
 * when one is set. read and write convert between the map and a JSON object keyed by URL, and
 * merge folds another map's records into this one.
 */
package com.draderen.ioialbumoffline;

import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache of one cache file: a CacheItem for each URL. Downloaded files are kept in the
 * app's cache folder (java.io.tmpdir, which Android points at the app's cache directory).
 */
final class AudioCacheMap {
    /**
     * A shared map with no delete listener; any setter called on it adds records to this one
     * shared instance.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    interface DeleteListener {
        void onDeleteResult(String fromUri, String toPath, boolean deleted);
    }

    DeleteListener deleteListener;
    CacheListener.StatusListener statusListener;
    /**
     * A ConcurrentHashMap, so gets, puts and the iteration in write may run on several threads
     * without a ConcurrentModificationException.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

    AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio").getAbsolutePath();
    }

    /**
     * Get-or-create: returns the stored record, first adding a fresh default record when the URL
     * has none.
     */
    private CacheItem item(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    /**
     * Unlike item, this never stores anything. An unknown URL gets a new default record (READY,
     * progress 0, not cached, empty filename), so changes made to that record are lost.
     */
    CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        return (item != null) ? item : CacheItem.empty();
    }

    CacheItem.Status getStatus(String fromUri) {
        return getItem(fromUri).status;
    }

    void setStatus(String fromUri, CacheItem.Status status) {
        item(fromUri).status = status;
        if (statusListener != null) {
            statusListener.setStatus(fromUri, status);
        }
    }

    void setProgress(String fromUri, int progress) {
        item(fromUri).progress = progress;
    }

    void setCacheFlag(String fromUri, boolean cached) {
        item(fromUri).cached = cached;
    }

    void setFilename(String fromUri, String filename) {
        item(fromUri).filename = filename;
    }

    boolean isInCache(String fromUri) {
        return getItem(fromUri).cached;
    }

    /**
     * In the cache, with its file still on disk.
     */
    boolean isDownloaded(String fromUri) {
        // Both checks are needed, because a record can still say cached after its file has gone
        // from disk.
        return isInCache(fromUri) && new File(getCachedPath(fromUri)).exists();
    }

    /**
     * The path of the URL's file in the cache folder, or "" when it has no file name yet.
     */
    String getCachedPath(String fromUri) {
        // The empty default filename is what gives an unknown or unnamed URL an empty path.
        String filename = getItem(fromUri).filename;
        return filename.length() > 0 ? new File(getDirectory(), filename).getPath() : "";
    }

    /**
     * A name made from the URL's hash and file name that no file in the cache folder has yet.
     */
    String createFilename(String fromUri) {
        // Example: a URL whose hashCode is 255 and whose guessed name is song.mp3 gives
        // ff-song.mp3. While names are taken it tries 1-ff-song.mp3, 2-ff-song.mp3 and so on. A
        // negative hash shows as eight hex digits, for example -1 gives ffffffff.
        String name = Integer.toHexString(fromUri.hashCode()) + "-" + URLUtil.guessFileName(fromUri, null, null);
        String filename = name;
        for (int n = 1; new File(getDirectory(), filename).exists(); n++) {
            filename = n + "-" + name;
        }
        return filename;
    }

    /**
     * Takes in the other map's items; where both have a URL, the other map's item wins.
     */
    void merge(AudioCacheMap other) {
        // Record objects are shared, not copied, so a later change made through either map shows
        // in both.
        items.putAll(other.items);
    }

    void write(File file) throws IOException {
        try {
            // Each value holds the status as its enum name, plus progress, cached and filename;
            // read requires exactly these four keys.
            JSONObject json = new JSONObject();
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                json.put(entry.getKey(), new JSONObject().put("status", item.status.name())
                        .put("progress", item.progress).put("cached", item.cached).put("filename", item.filename));
            }
            // FileOutputStream truncates the file, so the whole map replaces the file's old
            // content.
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException e) {
            // JSON errors are wrapped so that callers handle a single exception type.
            throw new IOException(e);
        }
    }

    /**
     * @throws java.io.FileNotFoundException when there is no such file
     */
    void read(File file) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // A missing file fails here, before any parsing; that is what lets AudioCacheLoader report
        // it separately.
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
        }
        try {
            // Records are put into this map, replacing any record with the same URL and leaving
            // other records in place. Records put before a failing entry stay.
            JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONObject value = json.getJSONObject(key);
                CacheItem item = new CacheItem();
                // valueOf throws IllegalArgumentException for an unknown status name, and a
                // missing key throws JSONException; both are rethrown below as IOException.
                item.status = CacheItem.Status.valueOf(value.getString("status"));
                item.progress = value.getInt("progress");
                item.cached = value.getBoolean("cached");
                item.filename = value.getString("filename");
                items.put(key, item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}

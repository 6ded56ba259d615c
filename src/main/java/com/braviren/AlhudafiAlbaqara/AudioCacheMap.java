/*
 * Keeps one audio cache as an insertion-ordered map from download URI to CacheItem, bounded by a
 * capacity fixed at construction. Writes go through obtainItem, which creates missing items and
 * evicts the oldest one along with its file; reads return copies or plain values. load and save
 * move the items to and from a private JSON file, and mergeFrom folds one map into another. Every
 * method that touches items holds the map's own lock, and the listeners are volatile so they can
 * be swapped from any thread.
 */
package com.braviren.AlhudafiAlbaqara;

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
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The items of one audio cache, keyed by download URI, in the order they were added. It holds at
 * most its capacity: past that the eldest item goes and its file is deleted. Every call locks the
 * map, since savers read it on a worker thread while the main thread writes it.
 */
public class AudioCacheMap implements CacheInterface {

    /**
     * Told when the file of an item that had to go was deleted, or could not be.
     */
    public interface FileDeleteListener {
        void onFileDeleted(String key, String filePath, boolean isDeleted);
    }

    /**
     * A shared map that stands for no cache. Nothing writes to it.
     */
    static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(0, null);

    /**
     * Called inside the map's lock, during an eviction.
     */
    volatile FileDeleteListener deleteListener;
    /**
     * Set by the owner; read once per status change, outside the lock.
     */
    volatile CacheInterface.StatusListener statusListener;
    /**
     * Largest number of items kept; adding one more evicts the eldest.
     */
    private final int capacity;
    /**
     * The default LinkedHashMap order is insertion order, so reading an item never makes it
     * younger; the eldest is the first key added.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int capacity, FileDeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * Returns the item for the key, adding a new one when there is none. Past the capacity the
     * eldest item is dropped and its file deleted.
     */
    private synchronized CacheItem obtainItem(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            // Example: with capacity 2 holding a and b, adding c gives size 3, so a is dropped.
            if (items.size() > capacity) {
                Map.Entry<String, CacheItem> eldest = items.entrySet().iterator().next();
                items.remove(eldest.getKey());
                String fileName = eldest.getValue().fileName;
                File file = new File(getCacheDirectory(), fileName);
                // An item with no file name, or whose file is already gone, is removed silently,
                // with no listener call.
                if ((fileName.length() > 0) && file.exists()) {
                    boolean isDeleted = file.delete();
                    if (deleteListener != null) {
                        deleteListener.onFileDeleted(eldest.getKey(), file.getPath(), isDeleted);
                    }
                }
            }
        }
        return item;
    }

    @Override
    public synchronized CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        // A copy, so a caller can't change the map's item outside the lock.
        return (item != null) ? new CacheItem(item) : CacheItem.empty();
    }

    @Override
    public synchronized boolean containsItem(String fromUri) {
        return items.containsKey(fromUri);
    }

    @Override
    public synchronized boolean hasCachedFile(String fromUri) {
        CacheItem item = items.get(fromUri);
        return (item != null) && item.hasCachedFile();
    }

    @Override
    public synchronized String getFilePath(String fromUri) {
        String fileName = getFileName(fromUri);
        // A full path only for an item that has a file name.
        return (fileName.length() > 0) ? new File(getCacheDirectory(), fileName).getPath() : "";
    }

    @Override
    public synchronized String getFileName(String fromUri) {
        CacheItem item = items.get(fromUri);
        return (item != null) ? item.fileName : "";
    }

    /**
     * The map is made without a Context, so its files live in the app's folder of the device's
     * external storage rather than in its private one.
     */
    @Override
    public String getCacheDirectory() {
        // Computed anew on each call from external storage; it reads no fields, so it needs no
        // lock.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/cache/audio").getPath();
    }

    @Override
    public synchronized void setItemSize(String key, int length) {
        // Creates the item if it is missing, which can evict the eldest.
        obtainItem(key).size = length;
    }

    @Override
    public void setItemStatus(String key, CacheItem.Status status) {
        // Passes -1, so a plain status change also clears the recorded position.
        setItemStatusAt(key, -1, status);
    }

    @Override
    public void setItemStatusAt(String key, int position, CacheItem.Status status) {
        synchronized (this) {
            CacheItem item = obtainItem(key);
            item.status = status;
            item.position = position;
        }
        // Told outside the lock, since listeners broadcast.
        CacheInterface.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    @Override
    public synchronized void setItemPersisted(String key, boolean persistent) {
        obtainItem(key).persisted = persistent;
    }

    /**
     * Records the key's file. Only its name is kept: every map shares one cache directory.
     */
    synchronized void setItemPath(String key, String file) {
        // Only the last segment is kept: "/x/cache/audio/abc.mp3" gives "abc.mp3".
        obtainItem(key).fileName = new File(file).getName();
    }

    /**
     * A file name for the key that is the same each time, so a file already downloaded for it is
     * found again: the MD5 of the key, with the extension of the key's last segment.
     */
    String generateFileName(String key) {
        // The text after the last '/'; a key ending in '/' gives an empty name, and so no
        // extension.
        String name = key.substring(key.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        // An extension is kept only when it is a dot plus 1 to 5 word characters: "a/b/surah.mp3"
        // keeps ".mp3", while "surah.mp3?x=1" and "file.abcdefg" keep none.
        String extension = ((dot >= 0) && name.substring(dot).matches("\\.\\w{1,5}")) ? name.substring(dot) : "";
        try {
            StringBuilder builder = new StringBuilder();
            // MD5 yields 16 bytes, so the name is 32 hex digits before the extension.
            for (byte b : MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8))) {
                // %02x prints each byte as two hex digits, taking negative bytes as unsigned.
                builder.append(String.format("%02x", b));
            }
            return builder + extension;
        } catch (NoSuchAlgorithmException e) {
            // Wraps the checked exception so callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Takes in the other map's items. Where both hold a key, an item with a downloaded file wins
     * over one without, and otherwise this map's item stays.
     */
    void mergeFrom(AudioCacheMap other) {
        LinkedHashMap<String, CacheItem> otherItems = new LinkedHashMap<>();
        // The other map is copied under its own lock first, and this one is locked afterwards, so
        // the two locks are never held together.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                otherItems.put(entry.getKey(), new CacheItem(entry.getValue()));
            }
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : otherItems.entrySet()) {
                CacheItem item = items.get(entry.getKey());
                // Example: both hold key k. If ours has no persisted file and theirs has one,
                // theirs replaces ours; if both or neither have files, ours stays.
                if ((item == null) || (!item.hasCachedFile() && entry.getValue().hasCachedFile())) {
                    // obtainItem keeps the capacity; put then replaces the item in its place.
                    obtainItem(entry.getKey());
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * Adds the items saved in the app's private file of that name. Throws FileNotFoundException
     * when there is no such file, and another IOException when it can't be read.
     */
    void load(Context context, String fileName) throws IOException {
        // openFileInput throws FileNotFoundException when the file is missing; try-with-resources
        // closes the stream on every path.
        try (InputStream in = context.openFileInput(fileName)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, count);
            }
            // The whole file is parsed as one array, before the lock is taken.
            JSONArray array = new JSONArray(bytes.toString("UTF-8"));
            synchronized (this) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    CacheItem item = new CacheItem();
                    item.fileName = object.getString("file");
                    item.size = object.getInt("size");
                    // An unknown status name makes valueOf throw IllegalArgumentException, which
                    // is caught below.
                    item.status = CacheItem.Status.valueOf(object.getString("status"));
                    item.persisted = object.getBoolean("persisted");
                    item.position = object.getInt("position");
                    // Items parsed before a bad entry stay in the map. An existing key takes the
                    // saved item but keeps its place in the order.
                    items.put(object.getString("key"), item);
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            // Both parse failures become one IOException, so callers report them as a read error.
            throw new IOException("Not an audio cache: " + fileName, e);
        }
    }

    /**
     * Writes the items, as a JSON array in their order, to the app's private file of that name.
     */
    void save(Context context, String fileName) throws IOException {
        JSONArray array = new JSONArray();
        try {
            // Only building the JSON holds the lock; the file write below runs without it, so
            // writers aren't held up by disk I/O.
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    // These keys must match the ones load reads back.
                    array.put(new JSONObject()
                            .put("key", entry.getKey())
                            .put("file", item.fileName)
                            .put("size", item.size)
                            .put("status", item.status.name())
                            .put("persisted", item.persisted)
                            .put("position", item.position));
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // MODE_PRIVATE replaces any previous contents of the file.
        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        }
    }
}

/*
 * Declares the per-key reads and writes of an audio cache keyed by download URI, so callers can
 * use a single map or the service's working map alike. The string getters return empty strings
 * rather than null.
 */
package com.braviren.AlhudafiAlbaqara;

/**
 * The item calls offered both by {@link AudioCacheMap} and by {@link AudioCacheService}, which
 * hands them on to its working map.
 */
public interface CacheInterface {

    /**
     * Told each time an item's status is set.
     */
    interface StatusListener {
        void onStatusChanged(String fromUri, CacheItem.Status status);
    }

    /**
     * Returns a copy of the item for the key, or {@link CacheItem#empty()} when there is none.
     */
    CacheItem getItem(String fromUri);

    /**
     * True for any item, even one with no file yet.
     */
    boolean containsItem(String fromUri);

    /**
     * True when the key's item names a file that holds a whole download.
     */
    boolean hasCachedFile(String fromUri);

    /**
     * Full path of the key's file inside the cache directory, or empty when it has none.
     */
    String getFilePath(String fromUri);

    /**
     * Just the name; getFilePath adds the cache directory to it.
     */
    String getFileName(String fromUri);

    String getCacheDirectory();

    void setItemSize(String key, int length);

    void setItemStatus(String key, CacheItem.Status status);

    /**
     * Sets the status and records the item's position with it.
     */
    void setItemStatusAt(String key, int position, CacheItem.Status status);

    /**
     * persisted feeds hasCachedFile together with the file name.
     */
    void setItemPersisted(String key, boolean persistent);
}

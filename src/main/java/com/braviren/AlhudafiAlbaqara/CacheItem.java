/*
 * A plain, mutable record of one cache entry. AudioCacheMap owns the live instances and hands out
 * copies made with the copy constructor, and its load and save map each field to a JSON key.
 */
package com.braviren.AlhudafiAlbaqara;

/**
 * One entry of an {@link AudioCacheMap}: the file kept for a key (a download's URI) and where its
 * download stands.
 */
public class CacheItem {

    /**
     * Where an item's download stands.
     */
    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    /**
     * Name of the file inside the cache directory, or empty when none was given yet.
     */
    public String fileName = "";
    /**
     * Set through setItemSize; 0 until then.
     */
    public int size;
    public Status status = Status.READY;
    /**
     * True once the file holds a whole download.
     */
    public boolean persisted;
    /**
     * The position recorded by the last setItemStatusAt, or -1.
     */
    public int position = -1;

    CacheItem() {
    }

    /**
     * Copies every field, so the copy can be changed without touching the map's item; a new field
     * must be added here too.
     */
    CacheItem(CacheItem other) {
        fileName = other.fileName;
        size = other.size;
        status = other.status;
        persisted = other.persisted;
        position = other.position;
    }

    /**
     * The answer for a key with no item: a new item, so a caller that changes it changes nothing
     * else.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * True when the item names a file that holds a whole download.
     */
    boolean hasCachedFile() {
        // The null check covers a fileName set to null directly, since the field is public.
        return persisted && (fileName != null) && (fileName.length() > 0);
    }
}

/*
 * Applies one finished download to a cache other than the working one, then writes that cache back
 * to disk. It uses the map registered under AUDIO_CACHE_FILENAME if there is one, so unsaved
 * changes in memory are kept. Otherwise it reads the saved file into a fresh map, or starts empty.
 * It then sets the item's path, persisted flag and DOWNLOADED status, saves, and broadcasts the
 * outcome.
 */
package com.braviren.AlhudafiAlbaqara;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that records a finished download in the cache it was started for, when that is
 * no longer the working one, and saves that cache's file. It is started as a foreground service,
 * so it enters the foreground at once.
 */
public class AudioCacheUpdater extends CacheWorkerService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * SET_DOWNLOADED marks KEY as downloaded and persisted at PATH in the cache named
     * AUDIO_CACHE_FILENAME: the registered map, else the one in its file, else a new one. The
     * SAVED, ERROR or CANCELLED broadcast carries the start intent's extras.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action returns before the foreground step and sends nothing.
        if ((intent == null) || !"com.example.AlhudafiAlbaqara.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        startForeground(R.id.audio_cache_updater_notification);
        String cacheFileName = intent.getStringExtra("com.example.AlhudafiAlbaqara.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.example.AlhudafiAlbaqara.extra.KEY");
        // ERROR is the default, kept when a read or the save throws.
        Intent broadcastIntent = new Intent("com.example.AlhudafiAlbaqara.AudioCacheUpdater.broadcast.ERROR");
        try {
            AudioCacheMap cache = AudioCacheService.getCache(cacheFileName);
            if (cache == null) {
                cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                try {
                    // Only a missing file is tolerated; other read errors reach the outer catch
                    // and end in ERROR.
                    cache.load(this, cacheFileName);
                } catch (FileNotFoundException e) {
                    // Not saved yet: the new map starts it.
                }
            }
            if (this.cancelled) {
                broadcastIntent = new Intent("com.example.AlhudafiAlbaqara.AudioCacheUpdater.broadcast.CANCELLED");
            } else {
                // Path and persisted flag are set before the status, so a status listener told of
                // DOWNLOADED already finds both in place.
                cache.setItemPath(key, intent.getStringExtra("com.example.AlhudafiAlbaqara.extra.PATH"));
                cache.setItemPersisted(key, true);
                cache.setItemStatus(key, CacheItem.Status.DOWNLOADED);
                // Saves even when the map is the registered one, so the file matches memory.
                cache.save(this, cacheFileName);
                broadcastIntent = new Intent("com.example.AlhudafiAlbaqara.AudioCacheUpdater.broadcast.SAVED");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        stopForeground(true);
        broadcast(broadcastIntent, intent);
    }
}

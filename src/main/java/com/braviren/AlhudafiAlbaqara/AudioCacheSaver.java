/*
 * Saves a registered audio cache on a worker thread. It looks the map up by FILENAME in
 * AudioCacheService, writes it with AudioCacheMap.save, leaves the foreground and broadcasts the
 * outcome.
 */
package com.braviren.AlhudafiAlbaqara;

import android.content.Intent;

import java.io.IOException;

/**
 * IntentService that writes the cache registered under FILENAME to the app's private file of that
 * name. It is started as a foreground service, so it enters the foreground at once.
 */
public class AudioCacheSaver extends CacheWorkerService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Broadcasts SAVED, or ERROR when no cache is registered under the name or the write fails,
     * or CANCELLED; each carries FILENAME.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        startForeground(R.id.audio_cache_saver_notification);
        String filename = intent.getStringExtra("com.example.AlhudafiAlbaqara.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        // ERROR is the default, kept when no cache is registered or save throws.
        Intent broadcastIntent = new Intent("com.example.AlhudafiAlbaqara.AudioCacheSaver.broadcast.ERROR");
        // A cancel seen here skips the write; once save has started it runs to the end.
        if (this.cancelled) {
            broadcastIntent = new Intent("com.example.AlhudafiAlbaqara.AudioCacheSaver.broadcast.CANCELLED");
        } else if (cache != null) {
            try {
                cache.save(this, filename);
                broadcastIntent = new Intent("com.example.AlhudafiAlbaqara.AudioCacheSaver.broadcast.SAVED");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Leaves the foreground and removes its notification before reporting.
        stopForeground(true);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Unlike broadcast(), only FILENAME is copied from the start intent.
        broadcastIntent.putExtra("com.example.AlhudafiAlbaqara.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }
}

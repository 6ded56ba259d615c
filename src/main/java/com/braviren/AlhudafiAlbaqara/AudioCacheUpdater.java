package com.braviren.AlhudafiAlbaqara;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that records a finished download in the cache it was started for, when that is
 * no longer the working one, and saves that cache's file. It is started as a foreground service,
 * so it enters the foreground at once.
 */
public class AudioCacheUpdater extends IntentService {
    /**
     * Set by onDestroy on the main thread and read by the update on the worker thread.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        this.cancelled = true;
        super.onDestroy();
    }

    /**
     * SET_DOWNLOADED marks KEY as downloaded and persisted at PATH in the cache named
     * AUDIO_CACHE_FILENAME: the registered map, else the one in its file, else a new one. The
     * SAVED, ERROR or CANCELLED broadcast carries the start intent's extras.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if ((intent == null) || !"com.example.AlhudafiAlbaqara.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        startForeground(R.id.audio_cache_updater_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
        String cacheFileName = intent.getStringExtra("com.example.AlhudafiAlbaqara.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.example.AlhudafiAlbaqara.extra.KEY");
        Intent broadcastIntent = new Intent("com.example.AlhudafiAlbaqara.AudioCacheUpdater.broadcast.ERROR");
        try {
            AudioCacheMap cache = AudioCacheService.getCache(cacheFileName);
            if (cache == null) {
                cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                try {
                    cache.load(this, cacheFileName);
                } catch (FileNotFoundException e) {
                    // Not saved yet: the new map starts it.
                }
            }
            if (this.cancelled) {
                broadcastIntent = new Intent("com.example.AlhudafiAlbaqara.AudioCacheUpdater.broadcast.CANCELLED");
            } else {
                cache.setItemPath(key, intent.getStringExtra("com.example.AlhudafiAlbaqara.extra.PATH"));
                cache.setItemPersisted(key, true);
                cache.setItemStatus(key, CacheItem.Status.DOWNLOADED);
                cache.save(this, cacheFileName);
                broadcastIntent = new Intent("com.example.AlhudafiAlbaqara.AudioCacheUpdater.broadcast.SAVED");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        stopForeground(true);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtras(intent);
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }
}

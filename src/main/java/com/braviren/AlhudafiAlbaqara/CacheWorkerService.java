/*
 * Base class for the cache and download workers. IntentService runs onHandleIntent for each start
 * intent in turn on a single worker thread. This class adds a shared local broadcast manager and a
 * cancel flag raised on destroy. It also adds helpers to enter the foreground and to send results.
 */
package com.braviren.AlhudafiAlbaqara;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * IntentService that does one job for AudioCacheService on its worker thread and reports the
 * result as a local broadcast. Destroying the service cancels the running job.
 */
abstract class CacheWorkerService extends IntentService {
    /**
     * Set by onDestroy on the main thread and read by the job on the worker thread.
     */
    protected volatile boolean cancelled;
    protected LocalBroadcastManager broadcastManager;

    CacheWorkerService(String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set in onCreate, before any intent is handled, so onHandleIntent can rely on it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Set before super.onDestroy, so a job still running sees it at its next check.
        this.cancelled = true;
        super.onDestroy();
    }

    /**
     * For a service started with startForegroundService, which must enter the foreground at once.
     */
    protected void startForeground(int id) {
        // The notification carries only the system sync icon, on the "audio_cache" channel.
        startForeground(id, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
    }

    /**
     * Sends the result in category DEFAULT, with the start intent's extras.
     */
    protected void broadcast(Intent broadcastIntent, Intent startIntent) {
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // putExtras copies all the start intent's extras, so receivers can match a result to the
        // request behind it.
        broadcastIntent.putExtras(startIntent);
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }
}

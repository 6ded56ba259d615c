/*
 * Runs a background service that keeps the in-memory map of audio cache items for the selected
 * cache file, starts downloads, deletions, loads and saves through other services, and reports the
 * outcomes as local broadcasts. Requests arrive as start intents handled by onStartCommand or as
 * direct calls through the binder. Results from the downloader, loader, saver and updater services
 * come back as local broadcasts, caught by four inner receivers that onCreate registers and
 * onDestroy removes. The field cache is the active map shared by all these paths, and a static
 * name-to-map registry lets other components find a map by its file name. Change and save
 * timestamps decide when a save is due, and a pending-download set plus a counter keep the
 * foreground notification up until the last tracked download ends.
 */
package com.braviren.AlhudafiAlbaqara;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that asynchronously lazily manages {@link AudioCacheMap}.
 */

public class AudioCacheService extends Service implements CacheInterface {

    /**
     * Static registry of maps keyed by cache file name, shared by every instance of this service
     * and by any caller of getCache. It is created lazily on the first registration with a
     * non-empty name, so it can still be null, and getCache checks for that.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * Name of the cache file whose map is active in cache. It is empty until switchCache sets it.
     * Download intents carry this name so that their results can later be matched to the active
     * cache.
     */
    String currentFileName = "";
    /**
     * Name of the file a loader run is working on, or empty when none is. While it is set,
     * loadCache skips a repeat request for the same name. The loader receiver clears it on LOADED,
     * on CANCELLED, and on a tracked error or missing file.
     */
    private String loadingFileName;
    /**
     * Name of the file a saver run is working on, or empty when none is. startSaving skips a
     * repeat save of this name, and each saver outcome that matches it clears it.
     */
    private String savingFileName;
    /**
     * Name of a cache file waiting to be loaded. Each saver outcome loads it and then clears it,
     * and loadCache also clears it when that name is the one being loaded.
     */
    private String pendingFileName = "";
    /**
     * Keys of downloads this service started or has seen begin, whose end has not yet been
     * handled. The set is null whenever it is empty, which is why isPending checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Set on every status change and after each applied load. hasUnsavedChanges compares it with
     * lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Taken from saveStartTime when the matching SAVED broadcast arrives, not from the finish
     * time. Example: a save starts at 1000 ms, a status changes at 1200 and the save ends at 1500.
     * lastSaveTime becomes 1000, and because 1200 > 1000 the change still counts as unsaved.
     */
    private long lastSaveTime;
    private long saveStartTime;
    private NotificationManager notificationManager;

    /**
     * The four receivers are null when not registered. onCreate and onDestroy use that null to
     * register and unregister each one exactly once.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    LocalBroadcastManager localBroadcastManager;

    /**
     * Each call counts one more active download and puts the service in the foreground under the
     * shared notification id. onDownloadFinished lowers the count and leaves the foreground once
     * it reaches zero.
     */
    private void showNotification(Notification notification) {
        activeDownloadCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Built lazily and reused, so progress updates keep changing the same notification.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Creates the builder on the first call only. Its "audio_cache" channel id matches the channel
     * that onCreate registers on Android O and later. Once-only alerting and no timestamp keep the
     * frequent progress updates quiet.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Size value passed to every new AudioCacheMap that this service creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Shared delete listener attached to every map this service adopts. A successful delete
     * becomes a DELETED broadcast. A failure becomes an ERROR broadcast whose message names the
     * file path.
     */
    private AudioCacheMap.FileDeleteListener deleteListener = new AudioCacheMap.FileDeleteListener() {
        @Override
        public void onFileDeleted(String key, String filePath, boolean isDeleted) {
            if (isDeleted) {
                broadcastDeleted(key, filePath);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };

    /**
     * This simple cache map decouples cache management
     * details from {@link AudioCacheService} functionalities.
     */
    AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), deleteListener);

    /**
     * Registers a cache in the map of caches that currently exist in memory.
     * A cache is inserted when it is created (by
     * {@link AudioCacheService#switchCache(String, boolean)}),
     * and removed when the corresponding file is deleted.
     *
     * @param filename  name of the cache file
     * @param cacheMap  map of items of cached and cachable files, or null to unregister
     */
    public static void registerCache(String filename, AudioCacheMap cacheMap) {
        // A null or empty name is ignored in both directions, so a blank name neither registers
        // nor unregisters anything.
        if ((filename != null) && (filename.length() > 0)) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            // Passing null removes the entry instead of storing it, because ConcurrentHashMap
            // rejects null values with a NullPointerException.
            if (cacheMap != null) {
                caches.put(filename, cacheMap);
            } else {
                caches.remove(filename);
            }
        }
    }

    /**
     * Gets the {@link AudioCacheMap} of map of items of cached and cachable files.
     *
     * @param filename  filename of the audio cache to get
     * @return  map of items of cached and cachable files,
     *          iff there is one that is registered for the given name.
     *          Otherwise null.
     *
     * @see AudioCacheService#registerCache(String, AudioCacheMap)
     */
    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap cache = null;
        // Returns null for a blank name, for an unregistered name, and before any map has been
        // registered at all.
        if ((filename != null) && (filename.length() > 0) && (caches != null)) {
            cache = caches.get(filename);
        }
        return cache;
    }

    /**
     * Additional listener for changes in a cached item's status.
     */
    private CacheInterface.StatusListener externalListener;
    /**
     * Wraps every status change of the active map in three steps. It stamps lastChangeTime so that
     * saveIfChanged or an ONLY_IF_CHANGED request will write the map. It broadcasts STATUS_CHANGE.
     * Then it forwards the change to externalListener if one is set.
     */
    private CacheInterface.StatusListener statusListener = new CacheInterface.StatusListener() {
        @Override
        public void onStatusChanged(String fromUri, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatus(fromUri, status);
            if (externalListener != null) {
                externalListener.onStatusChanged(fromUri, status);
            }
        }
    };

    /**
     * Writes a "notfound_" flag for the file name into the private "AudioCacheService"
     * preferences; for a file named "cache1" the key is "notfound_cache1". apply() writes the flag
     * asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Only the file name travels in the saver intent, so the map is first registered under that
     * name to make it reachable through getCache. A second save of a name already being saved is
     * skipped. saveStartTime is recorded just before the start so that the SAVED handler can date
     * the save.
     */
    private void startSaving(String filename, AudioCacheMap cache) {
        if ((filename != null) && (filename.length() > 0)) {
            if ((cache != null) && !filename.equals(savingFileName)) {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
                registerCache(filename, cache);
                intent.putExtra("com.example.AlhudafiAlbaqara.extra.FILENAME", filename);
                savingFileName = filename;
                saveStartTime = System.currentTimeMillis();
                // On Android O and later the platform expects the started service to call
                // startForeground shortly after being started this way.
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Saves the active map under the given name, which does not have to be currentFileName.
     */
    final void saveCache(String filename) {
        startSaving(filename, cache);
    }

    /**
     * Handles a loaded file that is flagged merge-and-delete. The map registered under that name
     * absorbs the active map's items, becomes the active map, and is re-registered under
     * currentFileName. The old file is then deleted in the background and flagged not-found.
     * Returns false for a blank name, for the current name, or when no map is registered under the
     * name.
     */
    private boolean mergeCache(String filename) {
        boolean merged = false;
        if ((filename != null) && (filename.length() > 0) && !filename.equals(currentFileName)) {
            AudioCacheMap otherCache = getCache(filename);
            if (otherCache != null) {
                // The listeners move onto the adopted map first, so its deletes and status changes
                // reach this service's broadcasts.
                otherCache.deleteListener = deleteListener;
                otherCache.statusListener = statusListener;
                // The merge runs only when there is an active map and it is a different object
                // from the adopted one.
                if ((otherCache != cache) && (cache != null)) {
                    otherCache.mergeFrom(cache);
                }
                cache = otherCache;
                // After this, saves of currentFileName and getCache(currentFileName) both find the
                // merged map.
                registerCache(currentFileName, cache);
                File file = getFileStreamPath(filename);
                String path = file.getAbsolutePath();
                if (file.exists()) {
                    // The delete result is ignored here. The file only needs to be gone; nothing
                    // is broadcast for it.
                    FileDeleteTask.DeleteCallback callback = new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleteFinished(boolean success) {
                        }
                    };
                    FileDeleteTask deleteTask = new FileDeleteTask(callback);
                    deleteTask.execute(path);
                }
                markNotFound(this, filename);
                // caches is non-null at this point because getCache returned a map from it.
                caches.remove(filename);
                merged = true;
            }
        }
        return merged;
    }

    @Override
    public int onStartCommand(Intent startIntent, int flags, int startId) {
        // Dispatches on the intent's action by exact string comparison, reading the intent and its
        // action directly. START only keeps the service created, and SET_ITEM is accepted without
        // effect. START_NOT_STICKY keeps the system from restarting the service with a null intent
        // after it is killed.
        final String action = startIntent.getAction();
        if (!action.equals("com.example.AlhudafiAlbaqara.AudioCache.action.START")) {
            if (action.equals("com.example.AlhudafiAlbaqara.AudioCache.action.SAVE_CACHE")) {
                String filename = startIntent.getStringExtra("com.example.AlhudafiAlbaqara.extra.FILENAME");
                // A blank FILENAME extra falls back to currentFileName when that is set. Otherwise
                // the blank name reaches startSaving, which ignores it.
                if (((filename == null) || (filename.length() == 0)) && (currentFileName != null) && (currentFileName.length() > 0)) {
                    filename = currentFileName;
                }
                final boolean onlyIfChanged = startIntent.getBooleanExtra("com.example.AlhudafiAlbaqara.extra.ONLY_IF_CHANGED", false);
                // With ONLY_IF_CHANGED, the save runs only if a change is newer than the last
                // completed save. Without it, every request saves, subject to startSaving's
                // duplicate check.
                if (!onlyIfChanged || hasUnsavedChanges()) {
                    saveCache(filename);
                }
            } else if (action.equals("com.example.AlhudafiAlbaqara.AudioCache.action.LOAD_CACHE")) {
                String filename = startIntent.getStringExtra("com.example.AlhudafiAlbaqara.extra.FILENAME");
                // Uses the same fallback as the save branch. loadCache then ignores blank names
                // and names already being loaded.
                if (((filename == null) || (filename.length() == 0)) && (currentFileName != null) && (currentFileName.length() > 0)) {
                    filename = currentFileName;
                }
                loadCache(filename);
            } else if (action.equals("com.example.AlhudafiAlbaqara.AudioCache.action.SET_ITEM")) {
                // nothing to do
            } else if (action.equals("com.example.AlhudafiAlbaqara.AudioCache.action.DOWNLOAD")) {
                String fromUri = startIntent.getStringExtra("com.example.AlhudafiAlbaqara.extra.FROM_URI");
                boolean overwrite = startIntent.getBooleanExtra("com.example.AlhudafiAlbaqara.extra.OVERWRITE", false);
                boolean autoplay = startIntent.getBooleanExtra("com.example.AlhudafiAlbaqara.extra.AUTOPLAY", false);
                // Optional PendingIntent handed on to startDownload. The downloader receives it
                // and returns it in its DOWNLOADED broadcast, where it is fired if autoplay was
                // requested.
                PendingIntent autoplayAction = startIntent.getParcelableExtra("com.example.AlhudafiAlbaqara.extra.AUTOPLAY_INTENT");
                startDownload(fromUri, overwrite, autoplay, autoplayAction);
            } else if (action.equals("com.example.AlhudafiAlbaqara.AudioCache.action.DELETE")) {
                String fromUri = startIntent.getStringExtra("com.example.AlhudafiAlbaqara.extra.FROM_URI");
                delete(fromUri);
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when a client binds again after all
        // clients have unbound.
        return true;
    }

    // Service methods ================================================================

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder constructed around this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. The channel has low importance, no
        // lights, vibration or badge, and is hidden on the lock screen, so progress updates stay
        // quiet. Its id must equal the one used in getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The field initializer already creates a map. This replaces it only when it is null or
        // the shared EMPTY_CACHE, then attaches statusListener, which the initializer does not
        // set.
        if ((cache == null) || (cache == AudioCacheMap.EMPTY_CACHE)) {
            cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }
        cache.statusListener = statusListener;
        // Each receiver is registered once, guarded by its null check, on the local broadcast
        // manager, so only in-process broadcasts sent through that manager reach it. Resetting the
        // loading and saving names together with their receivers means no stale name blocks the
        // first load or save.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.AlhudafiAlbaqara.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.AlhudafiAlbaqara.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.AlhudafiAlbaqara.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.AlhudafiAlbaqara.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.AlhudafiAlbaqara.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.AlhudafiAlbaqara.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.AlhudafiAlbaqara.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.AlhudafiAlbaqara.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, filter);
            savingFileName = "";
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.AlhudafiAlbaqara.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.AlhudafiAlbaqara.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.AlhudafiAlbaqara.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.AlhudafiAlbaqara.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFileName = "";
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.AlhudafiAlbaqara.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.AlhudafiAlbaqara.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.AlhudafiAlbaqara.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Unregisters the receivers before saveIfChanged runs. The result of that final save
        // therefore reaches no receiver in this instance.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFileName here means the final save below is started even if an
            // earlier save of the same name is still running.
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Starts a save of the active map under currentFileName only if some change is newer than
        // the last completed save.
        saveIfChanged();
        // Detaching the listeners stops a map that is still held in the static registry from
        // calling into this destroyed service. With cache set to null, the public accessors return
        // their empty defaults.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Sets the size recorded for a cached item.
     */
    public final void setItemSize(String key, int length) {
        // Like the other item setters, this does nothing once cache is null after onDestroy.
        if (cache != null) {
            cache.setItemSize(key, length);
        }
    }

    /**
     * Forwards a status for the given key and position to the active map. The call is ignored when
     * there is no map.
     */
    public final void setItemStatusAt(String key, int position, CacheItem.Status status) {
        if (cache != null) {
            cache.setItemStatusAt(key, position, status);
        }
    }

    public final void setItemStatus(String key, CacheItem.Status status) {
        if (cache != null) {
            cache.setItemStatus(key, status);
        }
    }

    /**
     * Broadcasts a change in a cached item's status.
     */
    private void broadcastStatus(String file, CacheItem.Status status) {
        // Receivers get the status as its enum constant name, such as "DOWNLOADED", and the item
        // key in the FILE extra.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.AlhudafiAlbaqara.AudioCache.broadcast.STATUS_CHANGE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.AlhudafiAlbaqara.extra.STATUS", status.name());
        broadcastIntent.putExtra("com.example.AlhudafiAlbaqara.extra.FILE", file);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent both for downloads finishing in the active cache and for downloads that the updater has
     * recorded in another cache file.
     */
    final void broadcastDownloaded(String key, String filePath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.AlhudafiAlbaqara.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.AlhudafiAlbaqara.extra.FROM_URI", key);
        broadcastIntent.putExtra("com.example.AlhudafiAlbaqara.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Marks whether a cached item's file is persisted.
     *
     * @param key        item key
     * @param persistent whether the item is persisted
     */
    public final void setItemPersisted(String key, boolean persistent) {
        if (cache != null) {
            cache.setItemPersisted(key, persistent);
        }
    }

    /**
     * Receives {@link FileDownloader} events.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A downloader event is acted on when it names the current cache file or when its key
            // is already in the active map. DOWNLOADED events for another cache file are also
            // forwarded to the updater service.
            String action = intent.getAction();
            String cacheFilename = intent.getStringExtra("com.example.AlhudafiAlbaqara.extra.AUDIO_CACHE_FILENAME");
            // Compares the sender's cache name with currentFileName at the moment the event
            // arrives. A download started before a cache switch no longer counts as current.
            final boolean isCurrentCache = (cacheFilename != null) && cacheFilename.equals(currentFileName);
            // This is a separate if, outside the else-if chain below. An action equals at most one
            // of these strings, so the split changes nothing.
            if ("com.example.AlhudafiAlbaqara.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.AlhudafiAlbaqara.extra.FROM_URI");
                if ((fromUri != null) && fromUri.length() > 0) {
                    if (isCurrentCache || cache.containsItem(fromUri)) {
                        String filePath = intent.getStringExtra("com.example.AlhudafiAlbaqara.extra.TO_PATH");
                        cache.setItemStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        // The key is added to pending even when another component started the
                        // download, so its end triggers onDownloadFinished. That method's counter
                        // is clamped at zero.
                        addPendingDownload(fromUri);
                        broadcastDownloading(fromUri, filePath);
                    }
                }
            }
            if ("com.example.AlhudafiAlbaqara.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.AlhudafiAlbaqara.extra.FROM_URI");
                if ((fromUri != null) && fromUri.length() > 0) {
                    if (isCurrentCache || cache.containsItem(fromUri)) {
                        String filePath = intent.getStringExtra("com.example.AlhudafiAlbaqara.extra.TO_PATH");
                        cache.setItemPersisted(fromUri, true);
                        cache.setItemStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.example.AlhudafiAlbaqara.extra.AUTOPLAY", false);
                        // The autoplay action fires only when the flag is true and a PendingIntent
                        // came with the event. A cancelled PendingIntent is skipped silently.
                        if (autoplay) {
                            PendingIntent autoplayAction = intent.getParcelableExtra("com.example.AlhudafiAlbaqara.extra.AUTOPLAY_INTENT");
                            if (autoplayAction != null) {
                                try {
                                    autoplayAction.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // found must be computed before removePendingDownload runs, because the
                        // removal makes isPending return false.
                        boolean found = (isCurrentCache || isPending(fromUri));
                        removePendingDownload(fromUri);
                        broadcastDownloaded(fromUri, filePath);
                        // Only downloads that this service tracks, or that belong to the current
                        // cache, end a share of the foreground count.
                        if (found) {
                            onDownloadFinished();
                        }
                    }
                    // A download for another cache file is handed to the updater service to be
                    // recorded in that file, even when the key is absent from the active map. A
                    // null or blank cache name is dropped by sendSetDownloaded.
                    if (!isCurrentCache) {
                        String filePath = intent.getStringExtra("com.example.AlhudafiAlbaqara.extra.TO_PATH");
                        sendSetDownloaded(cacheFilename, fromUri, filePath, intent);
                    }
                }
            } else if ("com.example.AlhudafiAlbaqara.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.AlhudafiAlbaqara.extra.FROM_URI");
                if ((fromUri != null) && fromUri.length() > 0) {
                    if (isCurrentCache || cache.containsItem(fromUri)) {
                        // Missing byte counts default to 0, and a total of 0 gives an empty
                        // progress bar.
                        long progress = intent.getLongExtra("com.example.AlhudafiAlbaqara.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.example.AlhudafiAlbaqara.extra.TOTAL_BYTES", 0);
                        String file = "";
                        String filePath = intent.getStringExtra("com.example.AlhudafiAlbaqara.extra.TO_PATH");
                        if (filePath != null) {
                            // The notification shows only the file's base name; "/data/x/a.mp3"
                            // gives "a.mp3".
                            file = baseName(filePath);
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(file)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        // Posting under the same id used by startForeground updates the foreground
                        // notification in place instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.example.AlhudafiAlbaqara.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.AlhudafiAlbaqara.extra.FROM_URI");
                if ((fromUri != null) && fromUri.length() > 0) {
                    if (isCurrentCache || cache.containsItem(fromUri)) {
                        cache.setItemStatus(fromUri, CacheItem.Status.CANCELLED);
                        // Like the ERROR branch below, this ends tracking only for current-cache
                        // or pending downloads. Each of those calls onDownloadFinished once.
                        if (isCurrentCache || isPending(fromUri)) {
                            removePendingDownload(fromUri);
                            onDownloadFinished();
                        }
                    }
                }
            } else if ("com.example.AlhudafiAlbaqara.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.AlhudafiAlbaqara.extra.FROM_URI");
                if ((fromUri != null) && fromUri.length() > 0) {
                    if (isCurrentCache || cache.containsItem(fromUri)) {
                        cache.setItemStatus(fromUri, CacheItem.Status.ERROR);
                        // A non-empty downloader message is forwarded as the FILE extra of an
                        // ERROR broadcast. Without a message, broadcastError sends an empty FILE
                        // instead.
                        String errorMessage = intent.getStringExtra("com.example.AlhudafiAlbaqara.extra.ERROR_MESSAGE");
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.example.AlhudafiAlbaqara.AudioCache.broadcast.ERROR");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.example.AlhudafiAlbaqara.extra.FILE", errorMessage);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            broadcastError();
                        }
                        if (isCurrentCache || isPending(fromUri)) {
                            removePendingDownload(fromUri);
                            onDownloadFinished();
                        }
                    }
                }
            }
        }
    }

    final boolean isPending(String key) {
        // A null key or an absent set gives false.
        return (pendingDownloads != null) && (key != null) && pendingDownloads.contains(key);
    }

    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            // The set is created on first use. An ArraySet keeps the few expected keys in compact
            // arrays.
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    private void removePendingDownload(String key) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(key);
            // The set goes back to null when emptied, which matches isPending's null check.
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * Generic failure signal. Its FILE extra is empty and it carries no message.
     */
    final void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.AlhudafiAlbaqara.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.AlhudafiAlbaqara.extra.FILE", "");
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Failure tied to one item. The message travels in ERROR_MESSAGE and the key in FILE.
     */
    final void broadcastErrorMessage(String file, String error) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.AlhudafiAlbaqara.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.AlhudafiAlbaqara.extra.ERROR_MESSAGE", error);
        broadcastIntent.putExtra("com.example.AlhudafiAlbaqara.extra.FILE", file);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns the part of a path after its last '/' (or, failing that, '\').
     */
    private static String baseName(String filePath) {
        // The backslash is searched only when the path has no '/'. For example, "/a/b/c.mp3" gives
        // "c.mp3", "x\\y.ogg" gives "y.ogg", "song" stays "song", and a trailing '/' gives "".
        if (filePath == null) {
            return "";
        }
        int sep = filePath.lastIndexOf('/');
        if (sep < 0) {
            sep = filePath.lastIndexOf('\\');
        }
        if (sep >= 0) {
            filePath = filePath.substring(sep + 1);
        }
        return filePath;
    }

    private void broadcastDownloading(String key, String filePath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.AlhudafiAlbaqara.AudioCache.broadcast.DOWNLOADING");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.AlhudafiAlbaqara.extra.FROM_URI", key);
        broadcastIntent.putExtra("com.example.AlhudafiAlbaqara.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.AlhudafiAlbaqara.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.AlhudafiAlbaqara.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastCancelled(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.AlhudafiAlbaqara.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.AlhudafiAlbaqara.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Starts the loader for a name unless it is blank or already loading. loadingFileName is set
     * before startService so that a repeat request arriving before the result is skipped. The
     * loaded map is applied later by AudioCacheLoaderReceiver.
     */
    final void loadCache(String filename) {
        if ((filename != null) && (filename.length() > 0) && !filename.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.example.AlhudafiAlbaqara.extra.FILENAME", filename);
            loadingFileName = filename;
            startService(intent);
            if (filename.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
    }

    /**
     * Switches the cache used by this {@link AudioCacheService}.
     *
     * @param autoSave  whether the items of the current cache are merged into the cache switched to
     */
    final void switchCache(String filename, boolean autoSave) {
        // If no map is registered under the name, a fresh empty map becomes active at once and is
        // registered, and a load is started to fill it; the old active map's items are not carried
        // over in that case. Otherwise the registered map is adopted and, when autoSave is set,
        // absorbs the old map's items. currentFileName is set last in both cases.
        AudioCacheMap newCache = getCache(filename);
        if (newCache == null) {
            cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
            cache.statusListener = statusListener;
            registerCache(filename, cache);
            loadCache(filename);
        } else {
            newCache.deleteListener = deleteListener;
            newCache.statusListener = statusListener;
            if (autoSave && (cache != null) && (newCache != cache)) {
                newCache.mergeFrom(cache);
            }
            cache = newCache;
        }
        currentFileName = filename;
    }

    /**
     * Raised once per shown download notification and lowered by onDownloadFinished. It never
     * stays below zero.
     */
    private int activeDownloadCount;

    /**
     * When the last counted download ends, the map is saved if it has changed.
     * stopForeground(true) then also removes the progress notification.
     */
    private void onDownloadFinished() {
        activeDownloadCount--;
        if (activeDownloadCount <= 0) {
            activeDownloadCount = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Returns true when the key is already pending, is served from an existing file, or a new
     * download was started. Returns false for a blank key, when there is no map, or when the
     * network is unavailable. Example: a cached key whose file still exists, with overwrite false,
     * is reported ALREADY_IN_CACHE and returns true without any network use.
     */
    public final boolean startDownload(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        boolean started = false;
        if (isPending(key)) {
            started = true;
        } else {
            if ((cache != null) && (key != null) && (key.length() > 0)) {
                boolean skipDownload = false;
                // If the item records a file that is gone from disk, the key falls through to a
                // fresh download.
                if (!overwrite && cache.hasCachedFile(key)) {
                    String existingPath = cache.getFilePath(key);
                    if (new File(existingPath).exists()) {
                        cache.setItemStatus(key, CacheItem.Status.READY);
                        broadcastAlreadyInCache(key, existingPath);
                        started = true;
                        skipDownload = true;
                    }
                }
                if (!skipDownload && NetworkUtil.isNetworkAvailable()) {
                    // Shown before queueing, so each started download raises activeDownloadCount
                    // exactly once.
                    showNotification(getNotificationBuilder().setContentText("").build());
                    cache.setItemStatus(key, CacheItem.Status.QUEUED);
                    // mkdirs returns false when the directory already exists, so its result is not
                    // checked.
                    new File(cache.getCacheDirectory()).mkdirs();
                    // The new file name is recorded in the item before the intent is built, so
                    // TO_PATH reads the new path.
                    String file = cache.generateFileName(key);
                    cache.setItemPath(key, file);
                    Intent downloadIntent = new Intent(AudioCacheService.this, FileDownloader.class);
                    downloadIntent.putExtra("com.example.AlhudafiAlbaqara.extra.FROM_URI", key);
                    downloadIntent.putExtra("com.example.AlhudafiAlbaqara.extra.TO_PATH", cache.getFilePath(key));
                    downloadIntent.putExtra("com.example.AlhudafiAlbaqara.extra.ACCEPT_HEADER", "audio/*");
                    downloadIntent.putExtra("com.example.AlhudafiAlbaqara.extra.AUTOPLAY", autoplay);
                    // currentFileName travels with the request so the downloader receiver can
                    // later tell whether the result belongs to the active cache.
                    downloadIntent.putExtra("com.example.AlhudafiAlbaqara.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    downloadIntent.putExtra("com.example.AlhudafiAlbaqara.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        downloadIntent.putExtra("com.example.AlhudafiAlbaqara.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    // The downloader is always told not to overwrite. The overwrite argument only
                    // decides whether an existing cached file is reused above.
                    downloadIntent.putExtra("com.example.AlhudafiAlbaqara.extra.OVERWRITE", false);
                    ArrayList<String> unacceptableContentTypes = new ArrayList<>();
                    unacceptableContentTypes.add("text/html");
                    downloadIntent.putStringArrayListExtra("com.example.AlhudafiAlbaqara.extra.UNACCEPTABLE_MIME_TYPES", unacceptableContentTypes);
                    startService(downloadIntent);
                    // The key is marked pending only after the service start, so isPending stays
                    // false for a download that was never started.
                    addPendingDownload(key);
                    started = true;
                }
            }
        }
        return started;
    }

    /**
     * Plain download without overwrite or autoplay.
     */
    public final boolean download(String key) {
        return startDownload(key, false, false, null);
    }

    public final boolean delete(final String fromUri) {
        boolean result = false;
        // Requires a recorded cached file and an available network connection. Otherwise the
        // method returns false and nothing changes.
        if ((cache != null) && (fromUri != null) && (fromUri.length() > 0) && NetworkUtil.isNetworkAvailable() && cache.hasCachedFile(fromUri)) {
            final String path = cache.getFilePath(fromUri);
            if ((path != null) && (path.length() > 0)) {
                File file = new File(path);
                if (file.exists()) {
                    // Runs after the asynchronous delete and uses whatever map cache refers to at
                    // that time, none after onDestroy.
                    FileDeleteTask.DeleteCallback callback = deleted -> {
                        if (deleted) {
                            if (cache != null) {
                                cache.setItemPersisted(fromUri, false);
                                cache.setItemStatus(fromUri, CacheItem.Status.READY);
                            }
                            broadcastDeleted(fromUri, path);
                        } else {
                            broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                        }
                    };
                    FileDeleteTask deleteTask = new FileDeleteTask(callback);
                    deleteTask.execute(path);
                } else {
                    // A file already missing from disk clears the item's record at once, and no
                    // DELETED broadcast is sent.
                    cache.setItemPersisted(fromUri, false);
                    cache.setItemStatus(fromUri, CacheItem.Status.READY);
                }
            }
            // Returns true once the checks pass, even if the recorded path was blank and nothing
            // was done.
            result = true;
        }
        return result;
    }

    public final CacheItem getItem(String fromUri) {
        // Like the accessors below, this falls back to an empty value once cache is null after
        // onDestroy.
        return (cache != null) ? cache.getItem(fromUri) : CacheItem.empty();
    }

    public final boolean containsItem(String fromUri) {
        return (cache != null) && cache.containsItem(fromUri);
    }

    public final boolean hasCachedFile(String fromUri) {
        return (cache != null) && cache.hasCachedFile(fromUri);
    }

    public final String getFilePath(String fromUri) {
        return (cache != null) ? cache.getFilePath(fromUri) : "";
    }

    public final String getFileName(String fromUri) {
        return (cache != null) ? cache.getFileName(fromUri) : "";
    }

    public final String getCacheDirectory() {
        return (cache != null) ? cache.getCacheDirectory() : "";
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Applies loader results. Merge-and-delete loads fold into the active map. A normal
            // load is applied only if it is for currentFileName. Cancellations and errors are
            // reported only for the name still recorded in loadingFileName.
            String action = intent.getAction();
            if ("com.example.AlhudafiAlbaqara.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.example.AlhudafiAlbaqara.extra.FILENAME");
                if ((filename != null) && (filename.length() > 0)) {
                    // Merge-and-delete loads leave loadingFileName untouched, and a failed merge
                    // sends nothing.
                    final boolean mergeAndDelete = intent.getBooleanExtra("com.example.AlhudafiAlbaqara.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        if (mergeCache(filename)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else  if (filename.equals(currentFileName)) {
                        // Adopts the map registered under the current name. Because autoSave is
                        // true, that map absorbs the items of whichever map was active meanwhile,
                        // if it is a different one.
                        switchCache(filename, true);
                        if (filename.equals(pendingFileName)) {
                            pendingFileName = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFileName = "";
                    } else if (filename.equals(loadingFileName)) {
                        // A result for a file that is no longer current only frees the loading
                        // slot.
                        loadingFileName = "";
                    }
                }
            } else if ("com.example.AlhudafiAlbaqara.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.AlhudafiAlbaqara.extra.FILENAME");
                if ((filename != null) && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            } else if ("com.example.AlhudafiAlbaqara.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.example.AlhudafiAlbaqara.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("com.example.AlhudafiAlbaqara.extra.MERGE_AND_DELETE", false);
                // A missing merge source is only flagged in preferences, and nothing is broadcast.
                if (mergeAndDelete) {
                     markNotFound(AudioCacheService.this, filename);
                } else if ((filename != null) && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            } else if ("com.example.AlhudafiAlbaqara.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.AlhudafiAlbaqara.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("com.example.AlhudafiAlbaqara.extra.MERGE_AND_DELETE", false);
                // Errors from merge-and-delete loads are dropped without any broadcast.
                if (!mergeAndDelete) {
                    if ((filename != null) && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Each saver outcome that matches savingFileName frees the saving slot and then starts
            // any load waiting in pendingFileName.
            String action = intent.getAction();
            if ("com.example.AlhudafiAlbaqara.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.example.AlhudafiAlbaqara.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFileName)) {
                    // Dating the save by its start time keeps changes made during the save counted
                    // as unsaved, as in the example at lastSaveTime.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(filename);
                    savingFileName = "";
                    if ((pendingFileName != null) && (pendingFileName.length() > 0)) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.example.AlhudafiAlbaqara.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.AlhudafiAlbaqara.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if ((pendingFileName != null) && (pendingFileName.length() > 0)) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.example.AlhudafiAlbaqara.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.AlhudafiAlbaqara.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if ((pendingFileName != null) && (pendingFileName.length() > 0)) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Handles the updater's results. A recorded download fires its autoplay action and
            // broadcasts DOWNLOADED whether or not it was pending. Only a pending one also ends
            // its share of the foreground count.
            if ("com.example.AlhudafiAlbaqara.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.AlhudafiAlbaqara.extra.KEY");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    String filePath = intent.getStringExtra("com.example.AlhudafiAlbaqara.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.example.AlhudafiAlbaqara.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayAction = intent.getParcelableExtra("com.example.AlhudafiAlbaqara.extra.AUTOPLAY_INTENT");
                        if (autoplayAction != null) {
                            try {
                                autoplayAction.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    if (isPending(fromUri)) {
                        removePendingDownload(fromUri);
                        broadcastDownloaded(fromUri, filePath);
                        onDownloadFinished();
                    } else {
                        broadcastDownloaded(fromUri, filePath);
                    }
                }
            } else if ("com.example.AlhudafiAlbaqara.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.AlhudafiAlbaqara.extra.KEY");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    // Cancellations and errors from the updater only end tracking; no broadcast
                    // reports them.
                    if (isPending(fromUri)) {
                        removePendingDownload(fromUri);
                        onDownloadFinished();
                    }
                }
            } else if ("com.example.AlhudafiAlbaqara.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.AlhudafiAlbaqara.extra.KEY");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isPending(fromUri)) {
                        removePendingDownload(fromUri);
                        onDownloadFinished();
                    }
                }
            }
        }
    }

    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.AlhudafiAlbaqara.AudioCache.broadcast.SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.AlhudafiAlbaqara.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDeleted(String key, String filePath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.AlhudafiAlbaqara.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.AlhudafiAlbaqara.extra.FROM_URI", key);
        broadcastIntent.putExtra("com.example.AlhudafiAlbaqara.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastAlreadyInCache(String key, String filePath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.AlhudafiAlbaqara.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.AlhudafiAlbaqara.extra.FROM_URI", key);
        broadcastIntent.putExtra("com.example.AlhudafiAlbaqara.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private boolean hasUnsavedChanges() {
        // The comparison is strict, so a change stamped in the same millisecond a save started
        // counts as saved. Both times start at 0, so nothing is saved before the first change.
        return (lastChangeTime > lastSaveTime);
    }

    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaving(currentFileName, cache);
        }
    }

    private void sendSetDownloaded(String cacheFileName, String key, String path, Intent intent) {
        // All three values must be non-empty, otherwise nothing is sent.
        if ((cacheFileName != null && !cacheFileName.isEmpty()) &&
                (key != null && !key.isEmpty()) &&
                (path != null) && !path.isEmpty()) {
            Intent serviceIntent = new Intent("com.example.AlhudafiAlbaqara.AudioCacheUpdater.action.SET_DOWNLOADED",
                    null, getApplicationContext(), AudioCacheUpdater.class);
            if (intent != null) {
                // Copies every extra of the downloader's broadcast, then sets the cache name, KEY
                // and PATH on top of them.
                serviceIntent.putExtras(intent.getExtras());
            }
            serviceIntent.putExtra("com.example.AlhudafiAlbaqara.extra.AUDIO_CACHE_FILENAME", cacheFileName);
            serviceIntent.putExtra("com.example.AlhudafiAlbaqara.extra.KEY", key);
            serviceIntent.putExtra("com.example.AlhudafiAlbaqara.extra.PATH", path);
            // On Android O and later this start also obliges the updater to call startForeground
            // shortly after.
            ContextCompat.startForegroundService(this, serviceIntent);
        }
    }

}

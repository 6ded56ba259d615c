/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each request records its progress as a
 * PlaylistStatus, both in a field and in private shared preferences, so the static query helpers
 * can read the last status from any context. The playlist that was loaded or expanded is kept in a
 * static field, which the EXPAND and SAVE actions then use as their input. An expand or save
 * therefore acts on whatever an earlier load, expand or setCurrentPlaylist left there. A CANCEL
 * intent is handled in onStartCommand on the main thread: it marks the running file or expander
 * cancelled, so the request in progress ends with a CANCELLED status.
 */
package com.braviren.AlhudafiAlbaqara;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1607184900_000b286609_PlaylistManager extends IntentService {
    /**
     * Shared by every instance and read through the static accessors; it is replaced after a
     * successful load or expand and serves as the input for EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    /**
     * Held in a field, like playlistFile, so that onStartCommand and onDestroy on the main thread
     * can cancel work that the worker thread is doing; both are volatile for that reason.
     */
    private volatile Playlist.Expander expander;
    private volatile Playlist.PlaylistFile playlistFile;
    /**
     * Set only by a CANCEL in onStartCommand and never cleared, so once set, any later request
     * handled by this instance sees it.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last status written to preferences; sendError and the not-loaded broadcast put
     * its name in their extras.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1607184900_000b286609_PlaylistManager() {
        super("Audioplayer_1607184900_000b286609_PlaylistManager");
    }

    /**
     * Builds a LOAD intent for this service; the zero max age makes loadPlaylist accept a file of
     * any age, where a missing extra would default to one day.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent("com.appauthor.AlhudafiAlbaqara.Audioplayer_1607184900_000b286609.PlaylistManager.action.LOAD", null, context, Audioplayer_1607184900_000b286609_PlaylistManager.class);
        intent.putExtra("com.appauthor.AlhudafiAlbaqara.PlaylistManager.extra.FILENAME", fileName);
        // A maximum age of 0 disables the staleness check.
        intent.putExtra("com.appauthor.AlhudafiAlbaqara.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the file loaded, was not cancelled and is young enough;
     * otherwise null with NOT_FOUND, ERROR_LOADING or STALE stored. A FAILED file also stores
     * ERROR_LOADING; on cancel the status stays LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        // Stored in the field before loading so a cancel from onStartCommand or onDestroy can mark
        // this file CANCELLED while load runs.
        this.playlistFile = new Playlist.PlaylistFile();
        try {
            // The time is taken before loading, so the time spent reading the file does not count
            // toward its age.
            long currentTime = System.currentTimeMillis();
            this.playlistFile.load(this, fileName);
            if (this.playlistFile.state == Playlist.PlaylistFile.FileState.FAILED) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            if (this.playlistFile.isCancelled() || this.playlistFile.state == Playlist.PlaylistFile.FileState.FAILED) {
                return null;
            }
            // Example: with a max age of one day (86,400,000 ms), a file stamped two hours earlier
            // passes. A timestamp in the future gives a negative age and is STALE unless
            // maxAgeMillis is 0 or less.
            long age = currentTime - this.playlistFile.timestamp;
            if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                Playlist playlist = new Playlist(this.playlistFile, this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told about the new playlist before onHandleIntent publishes it
                // and sends PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            }
            setStatus(PlaylistStatus.STALE);
            return null;
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return null;
    }

    /**
     * Reads only the preference that setStatus writes, so it needs no reference to a running
     * service; valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
     * constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.appauthor.AlhudafiAlbaqara.Audioplayer_1607184900_000b286609.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            return PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return PlaylistStatus.UNKNOWN;
    }

    public static String getActionPrefix() {
        return "com.appauthor.AlhudafiAlbaqara.Audioplayer_1607184900_000b286609.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty name. Then SAVED is stored and PLAYLIST_SAVED is
     * broadcast. Otherwise, or if save throws IOException, ERROR_SAVING is stored and ERROR is
     * broadcast with the file name.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            this.playlistFile = new Playlist.PlaylistFile(playlist);
            try {
                this.playlistFile.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                sendPlaylistSaved(fileName);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendError(fileName, null);
    }

    /**
     * Every status change goes through here so the field and the stored preference stay in step.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        saveStatus("STATUS", playlistStatus);
    }

    private void sendPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.appauthor.AlhudafiAlbaqara.Audioplayer_1607184900_000b286609.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.appauthor.AlhudafiAlbaqara.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously on the worker thread, so a getStatus call made after setStatus
     * returns already sees the new value.
     */
    private void saveStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences sharedPreferences = getSharedPreferences("com.appauthor.AlhudafiAlbaqara.Audioplayer_1607184900_000b286609.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(key, playlistStatus.name());
                edit.commit();
            }
        }
    }

    /**
     * Takes the current status name, so setStatus must run first to record what failed; the file
     * name and playlist id are added only when non-null.
     */
    private void sendError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.appauthor.AlhudafiAlbaqara.Audioplayer_1607184900_000b286609.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.appauthor.AlhudafiAlbaqara.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("com.appauthor.AlhudafiAlbaqara.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.appauthor.AlhudafiAlbaqara.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * This helper and the two below compare the persisted status, so they report the last state
     * written even when no request is running.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because every broadcast helper and onHandleIntent send through it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A destroyed service marks an unfinished load as cancelled but leaves a file being saved
        // alone; a pending or running expander is cancelled as well.
        if (this.status != PlaylistStatus.SAVING && this.playlistFile != null
                && (this.playlistFile.state == Playlist.PlaylistFile.FileState.PENDING
                || this.playlistFile.state == Playlist.PlaylistFile.FileState.RUNNING)) {
            this.playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
        if (this.expander != null && (this.expander.state == Playlist.Expander.ExpanderState.PENDING
                || this.expander.state == Playlist.Expander.ExpanderState.RUNNING)) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;
        if (intent != null) {
            String action = intent.getAction();
            if ("com.appauthor.AlhudafiAlbaqara.Audioplayer_1607184900_000b286609.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.appauthor.AlhudafiAlbaqara.PlaylistManager.extra.FILENAME");
                // Defaults to one day when the extra is missing; createLoadIntent always sends 0.
                long maxAgeMillis = intent.getLongExtra("com.appauthor.AlhudafiAlbaqara.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(fileName, null);
                    return;
                }
                Playlist loaded = loadPlaylist(fileName, maxAgeMillis);
                // Checked before the null result because loadPlaylist returns null on cancel
                // without storing a status; this branch turns that into CANCELLED_LOADING and an
                // ERROR broadcast.
                if (this.cancelled || (this.playlistFile != null && this.playlistFile.isCancelled())
                        || (this.expander != null && this.expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendError(fileName, null);
                    return;
                } else if (loaded != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction("com.appauthor.AlhudafiAlbaqara.Audioplayer_1607184900_000b286609.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Published before the broadcast so receivers can read it through
                    // getCurrentPlaylist.
                    currentPlaylist = loaded;
                    loadedIntent.putExtra("com.appauthor.AlhudafiAlbaqara.PlaylistManager.extra.FILENAME", fileName);
                    loadedIntent.putExtra("com.appauthor.AlhudafiAlbaqara.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
                    this.broadcastManager.sendBroadcast(loadedIntent);
                } else {
                    // The status sent here is NOT_FOUND, STALE or ERROR_LOADING, as loadPlaylist
                    // left it.
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction("com.appauthor.AlhudafiAlbaqara.Audioplayer_1607184900_000b286609.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra("com.appauthor.AlhudafiAlbaqara.PlaylistManager.extra.STATUS", this.status.name());
                    notLoadedIntent.putExtra("com.appauthor.AlhudafiAlbaqara.PlaylistManager.extra.FILENAME", fileName);
                    this.broadcastManager.sendBroadcast(notLoadedIntent);
                    return;
                }
            } else if ("com.appauthor.AlhudafiAlbaqara.Audioplayer_1607184900_000b286609.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expands whatever playlist was last loaded, expanded or set through
                // setCurrentPlaylist.
                playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    boolean saveAfterExpanding = false;
                    // The four string-array resource ids are required; a missing extra leaves 0,
                    // which getStringArray cannot resolve.
                    int filesResId = intent.getIntExtra("com.appauthor.AlhudafiAlbaqara.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.appauthor.AlhudafiAlbaqara.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.appauthor.AlhudafiAlbaqara.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.appauthor.AlhudafiAlbaqara.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String fileName = intent.getStringExtra("com.appauthor.AlhudafiAlbaqara.PlaylistManager.extra.FILENAME");
                    // Example: the flag is true and fileName is null, so the check against the
                    // empty string still passes. saveAfterExpanding becomes true, and savePlaylist
                    // later reports ERROR_SAVING.
                    if (!"".equals(fileName) && intent.getBooleanExtra("com.appauthor.AlhudafiAlbaqara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                        saveAfterExpanding = true;
                    }
                    Playlist expanded = null;
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, playlist.id);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Assigned to the field before tracks are added, so a CANCEL arriving
                            // meanwhile can reach it.
                            this.expander = new Playlist.Expander(playlist.id, playlist.title);
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // Metadata is copied from the current playlist so the expanded one
                            // keeps its author, description, artwork and options.
                            this.expander.author = playlist.author;
                            this.expander.description = playlist.description;
                            this.expander.artwork = playlist.artwork;
                            this.expander.options = playlist.options;
                            expanded = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                    // Checked after building because a cancel can arrive while tracks are being
                    // added.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, playlistId);
                        return;
                    }
                    if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService hears first, then currentPlaylist is replaced and
                        // PLAYLIST_EXPANDED is sent; any save that follows stores the expanded
                        // playlist.
                        AudioService.onPlaylistExpanded(expanded);
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction("com.appauthor.AlhudafiAlbaqara.Audioplayer_1607184900_000b286609.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expanded;
                        expandedIntent.putExtra("com.appauthor.AlhudafiAlbaqara.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        this.broadcastManager.sendBroadcast(expandedIntent);
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, fileName);
                        }
                        return;
                    }
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, playlistId);
                    return;
                }
                // Reached only when there is no current playlist, so the error carries neither a
                // file name nor an id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendError(null, null);
            } else if ("com.appauthor.AlhudafiAlbaqara.Audioplayer_1607184900_000b286609.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING itself for valid input; setting it here first still
                // records SAVING when the input is rejected and ERROR_SAVING follows.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.appauthor.AlhudafiAlbaqara.PlaylistManager.extra.FILENAME"));
            } else if ("com.appauthor.AlhudafiAlbaqara.Audioplayer_1607184900_000b286609.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread when the intent arrives, while an earlier request may still be
        // running on the worker. The flags let that request see the cancel, and stopSelf then asks
        // the system to stop the service, which leads to onDestroy.
        if (intent != null && "com.appauthor.AlhudafiAlbaqara.Audioplayer_1607184900_000b286609.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistFile != null) {
                this.playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        // super still queues the CANCEL intent, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}

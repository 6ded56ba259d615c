/*
 * Runs Audioplayer_1607184900_000b286609_PlaylistManager the way Android does: a fresh instance is
 * built and created for each intent, which is passed straight to onHandleIntent. Results are read
 * from the last local broadcast, and from the manager's static methods (current playlist, status,
 * loading and expanding queries), which hold state from one instance to the next. The tests cover
 * expanding, saving and loading back, the failure statuses of a load, cancelling, and expanding or
 * saving with no playlist.
 */
package com.braviren.AlhudafiAlbaqara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The playlist manager as Android runs it: built, created, then handed each intent.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private Application app;
    /**
     * Every matching local broadcast in arrival order; tests index into it to check broadcasts
     * other than the last.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // Registers for the manager's five events under its action prefix followed by
        // "broadcast.".
        for (String event : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(Audioplayer_1607184900_000b286609_PlaylistManager.getActionPrefix() + "broadcast." + event);
        }
        // A filter must list every category an intent carries, so broadcasts sent with
        // CATEGORY_DEFAULT still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    /**
     * A new, created instance on each call, so nothing held in an instance carries over; only the
     * static state does.
     */
    private static Audioplayer_1607184900_000b286609_PlaylistManager manager() {
        return Robolectric.buildIntentService(Audioplayer_1607184900_000b286609_PlaylistManager.class).create().get();
    }

    /**
     * Builds prefix + "action." + name with a FILENAME extra; null is passed for CANCEL, which
     * needs no file.
     */
    private static Intent action(String name, String fileName) {
        Intent intent = new Intent(Audioplayer_1607184900_000b286609_PlaylistManager.getActionPrefix() + "action." + name);
        intent.putExtra("com.appauthor.AlhudafiAlbaqara.PlaylistManager.extra.FILENAME", fileName);
        return intent;
    }

    /**
     * Hands the intent to a new manager and returns the last broadcast, as "EVENT STATUS".
     */
    private String handle(Intent intent) {
        manager().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        // Throws if the manager broadcast nothing at all, since get(-1) is out of range.
        Intent last = broadcasts.get(broadcasts.size() - 1);
        // Keeps the text after the last dot: "...broadcast.PLAYLIST_NOT_LOADED" with STATUS
        // "STALE" gives "PLAYLIST_NOT_LOADED STALE", and a broadcast without STATUS gives the
        // event alone.
        String event = last.getAction().substring(last.getAction().lastIndexOf('.') + 1);
        String status = last.getStringExtra("com.appauthor.AlhudafiAlbaqara.PlaylistManager.extra.STATUS");
        return (status != null) ? event + " " + status : event;
    }

    @Test
    public void expandedPlaylistIsSavedAndLoadedBack() {
        Audioplayer_1607184900_000b286609_PlaylistManager.setCurrentPlaylist(new Playlist.Expander("albaqara", "Al-Baqara").build());
        Intent expand = action("EXPAND", "expanded.json");
        expand.putExtra("com.appauthor.AlhudafiAlbaqara.PlaylistManager.extra.FILES_RES_ID", R.array.playlist_files);
        expand.putExtra("com.appauthor.AlhudafiAlbaqara.PlaylistManager.extra.TITLES_RES_ID", R.array.playlist_titles);
        expand.putExtra("com.appauthor.AlhudafiAlbaqara.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
        expand.putExtra("com.appauthor.AlhudafiAlbaqara.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.playlist_track_types);
        expand.putExtra("com.appauthor.AlhudafiAlbaqara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        assertEquals("PLAYLIST_SAVED", handle(expand));
        assertEquals("albaqara", broadcasts.get(0).getStringExtra("com.appauthor.AlhudafiAlbaqara.PlaylistManager.extra.PLAYLIST_ID"));
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1607184900_000b286609_PlaylistManager.getStatus(app));
        assertEquals(1, AudioService.playlist.tracks.size());

        Audioplayer_1607184900_000b286609_PlaylistManager.setCurrentPlaylist(null);
        assertEquals("PLAYLIST_LOADED", handle(Audioplayer_1607184900_000b286609_PlaylistManager.createLoadIntent(app, "expanded.json")));
        assertEquals("albaqara", broadcasts.get(2).getStringExtra("com.appauthor.AlhudafiAlbaqara.PlaylistManager.extra.PLAYLIST_ID"));
        Playlist loaded = Audioplayer_1607184900_000b286609_PlaylistManager.getCurrentPlaylist();
        assertEquals("Al-Baqara", loaded.title);
        assertEquals(1, loaded.tracks.size());
        assertEquals(app.getResources().getStringArray(R.array.playlist_files)[0], loaded.tracks.get(0).file);
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1607184900_000b286609_PlaylistManager.getStatus(app));
        assertFalse(Audioplayer_1607184900_000b286609_PlaylistManager.isLoadingOrExpanding(app));
    }

    @Test
    public void loadReportsMissingStaleUnreadableAndUnnamedFiles() throws Exception {
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", handle(Audioplayer_1607184900_000b286609_PlaylistManager.createLoadIntent(app, "missing.json")));

        Audioplayer_1607184900_000b286609_PlaylistManager.setCurrentPlaylist(new Playlist.Expander("old", "Old").build());
        assertEquals("PLAYLIST_SAVED", handle(action("SAVE", "old.json")));
        Thread.sleep(20);
        Intent load = action("LOAD", "old.json");
        load.putExtra("com.appauthor.AlhudafiAlbaqara.PlaylistManager.extra.MAX_AGE_MILLISECS", 10L);
        assertEquals("PLAYLIST_NOT_LOADED STALE", handle(load));

        try (FileOutputStream out = app.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", handle(Audioplayer_1607184900_000b286609_PlaylistManager.createLoadIntent(app, "bad.json")));
        assertEquals("ERROR ERROR_LOADING", handle(Audioplayer_1607184900_000b286609_PlaylistManager.createLoadIntent(app, "")));
    }

    @Test
    public void cancelReachingStartCommandCancelsTheLoad() {
        Audioplayer_1607184900_000b286609_PlaylistManager manager = manager();
        manager.onStartCommand(action("CANCEL", null), 0, 1);
        manager.onHandleIntent(Audioplayer_1607184900_000b286609_PlaylistManager.createLoadIntent(app, "missing.json"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("CANCELLED_LOADING", broadcasts.get(0).getStringExtra("com.appauthor.AlhudafiAlbaqara.PlaylistManager.extra.STATUS"));
    }

    @Test
    public void expandAndSaveWithoutPlaylistFail() {
        Audioplayer_1607184900_000b286609_PlaylistManager.setCurrentPlaylist(null);
        assertEquals("ERROR ERROR_EXPANDING", handle(action("EXPAND", "none.json")));
        assertFalse(Audioplayer_1607184900_000b286609_PlaylistManager.isExpanding(app));
        assertEquals("ERROR ERROR_SAVING", handle(action("SAVE", "none.json")));
        assertEquals(PlaylistStatus.ERROR_SAVING, Audioplayer_1607184900_000b286609_PlaylistManager.getStatus(app));
        assertFalse(Audioplayer_1607184900_000b286609_PlaylistManager.isSavingOrExpanding(app));
    }
}

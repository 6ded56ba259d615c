/*
 * Drives AudioCacheService through a Robolectric service controller, a local broadcast receiver
 * and a loopback HTTP server that answers every request with eight fixed bytes. Each test starts
 * and binds a service and calls it directly or through onStartCommand. It then runs by hand the
 * worker services the cache asked to start (FileDownloader, AudioCacheLoader, AudioCacheSaver,
 * AudioCacheUpdater) and checks files, item statuses and broadcasts. The main looper is paused, so
 * broadcasts only arrive after idle(), and work finished on another thread is polled with
 * waitFor(). After each test every started controller is destroyed and the server is stopped.
 */
package com.braviren.AlhudafiAlbaqara;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * AudioCacheService as Android runs it. The services it starts are recorded by Robolectric, and
 * each test plays the host's part by running them from their intents.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Body of every HTTP answer and content of the fake cached files, so a download can be checked
     * byte for byte against it.
     */
    private static final byte[] AUDIO = {1, 2, 3, 4, 5, 6, 7, 8};

    private Application app;
    /**
     * Every matching local broadcast in arrival order; broadcast(event) filters it, and tests
     * clear it so that index 0 means the first event since then.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    /**
     * LocalBroadcastManager outlives a test, so every service started is destroyed after it.
     */
    private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
    private HttpServer server;

    /**
     * Registers for the seven cache events, then starts the HTTP server that stands in for the
     * audio host.
     */
    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String event : new String[]{"STATUS_CHANGE", "DELETED", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction("com.example.AlhudafiAlbaqara.AudioCache.broadcast." + event);
        }
        // A filter must list every category an intent carries, so this lets broadcasts sent with
        // CATEGORY_DEFAULT match as well as those with none.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Port 0 lets the system pick a free port, which url() reads back; a backlog of 0 means
        // the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Paths ending in .html are answered as text/html, which the download must reject;
            // anything else is answered as audio/mpeg, both with the same 8 bytes.
            boolean html = exchange.getRequestURI().getPath().endsWith(".html");
            exchange.getResponseHeaders().add("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(200, AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(AUDIO);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        // Stops the server at once, with no grace period for open exchanges.
        server.stop(0);
        for (ServiceController<AudioCacheService> service : services) {
            service.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Starts the service with the START action (start id 1) and returns the instance behind its
     * binder, so tests can call its methods directly.
     */
    private AudioCacheService startService() {
        Intent start = new Intent("com.example.AlhudafiAlbaqara.AudioCache.action.START");
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class, start).create().startCommand(0, 1);
        // Recorded so that tearDown destroys it; see the comment on the services field.
        services.add(controller);
        ServiceBinder<?> binder = (ServiceBinder<?>) controller.get().onBind(new Intent(app, AudioCacheService.class));
        return (AudioCacheService) binder.getService();
    }

    /**
     * Sends one action with one string extra to the same service instance (start id 2), then
     * drains the looper so that broadcasts posted on it are received.
     */
    private void command(AudioCacheService service, String action, String extra, String value) {
        Intent intent = new Intent("com.example.AlhudafiAlbaqara.AudioCache.action." + action);
        intent.putExtra("com.example.AlhudafiAlbaqara.extra." + extra, value);
        service.onStartCommand(intent, 0, 2);
        idle();
    }

    /**
     * Runs everything queued on the paused main looper, including local broadcast delivery.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs on the main looper until the condition holds, for work that finishes on another thread.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 500 times 10 ms, about 5 seconds, draining the looper each time; the final
        // assert fails the test when the condition never holds, instead of hanging.
        for (int i = 0; (i < 500) && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Takes the next started service's intent, checks its class, and runs it as the host would.
     */
    private void runNextService(Class<? extends IntentService> serviceClass) {
        // Pops the oldest start intent recorded by Robolectric; null means the service started
        // nothing.
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull(intent);
        assertEquals(serviceClass.getName(), intent.getComponent().getClassName());
        // handleIntent runs onHandleIntent on the test thread, so the work is finished when this
        // returns; idle() then delivers what it broadcast.
        Robolectric.buildIntentService(serviceClass, intent).create().handleIntent().destroy();
        idle();
    }

    /**
     * Returns the received intents for one event, in arrival order.
     */
    private List<Intent> broadcast(String event) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals("com.example.AlhudafiAlbaqara.AudioCache.broadcast." + event)) {
                found.add(intent);
            }
        }
        return found;
    }

    private static String extra(Intent intent, String name) {
        return intent.getStringExtra("com.example.AlhudafiAlbaqara.extra." + name);
    }

    @Test
    public void startedAndBoundServiceSetsItemsAndBroadcastsTheirStatus() {
        AudioCacheService service = startService();
        NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(notificationManager.getNotificationChannel("audio_cache"));

        service.setItemStatusAt("track", 4, CacheItem.Status.DOWNLOADING);
        idle();
        assertTrue(service.containsItem("track"));
        assertEquals(CacheItem.Status.DOWNLOADING, service.getItem("track").status);
        assertEquals(4, service.getItem("track").position);
        assertFalse(service.hasCachedFile("track"));
        Intent change = broadcast("STATUS_CHANGE").get(0);
        assertEquals("DOWNLOADING", extra(change, "STATUS"));
        assertEquals("track", extra(change, "FILE"));
    }

    @Test
    public void deleteRemovesTheCachedFileAndResetsItsItem() throws Exception {
        AudioCacheService service = startService();
        File file = new File(service.getCacheDirectory(), "track.mp3");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), AUDIO);
        service.cache.setItemPath("track", file.getPath());
        service.setItemPersisted("track", true);
        service.setItemStatus("track", CacheItem.Status.DOWNLOADED);

        command(service, "DELETE", "FROM_URI", "track");
        waitFor(() -> !broadcast("DELETED").isEmpty());
        assertFalse(file.exists());
        assertEquals(file.getPath(), extra(broadcast("DELETED").get(0), "TO_PATH"));
        assertEquals(CacheItem.Status.READY, service.getItem("track").status);
        assertFalse(service.hasCachedFile("track"));

        broadcasts.clear();
        assertFalse(service.delete("track"));
        assertFalse(service.delete("unknown"));
        idle();
        assertTrue(broadcasts.isEmpty());
    }

    @Test
    public void cachePastItsCapacityDeletesTheEldestFile() throws Exception {
        AudioCacheService service = startService();
        File file = new File(service.getCacheDirectory(), "eldest.mp3");
        File folder = new File(service.getCacheDirectory(), "folder");
        new File(folder, "inside").mkdirs();
        Files.write(file.toPath(), AUDIO);
        service.cache.setItemPath("eldest", file.getPath());
        service.cache.setItemPath("folder", folder.getPath());
        for (int i = 2; i < AudioCacheService.defaultCacheSize(); i++) {
            service.setItemSize("item" + i, i);
        }
        assertTrue(file.exists());

        service.setItemSize("one more", 1);
        idle();
        assertFalse(file.exists());
        assertFalse(service.containsItem("eldest"));
        assertEquals(file.getPath(), extra(broadcast("DELETED").get(0), "TO_PATH"));

        // A folder that is not empty can't be deleted.
        service.setItemSize("two more", 2);
        idle();
        assertFalse(service.containsItem("folder"));
        assertEquals(app.getString(R.string.unable_to_delete_file, folder.getPath()), extra(broadcast("ERROR").get(0), "ERROR_MESSAGE"));
    }

    @Test
    public void downloadFetchesTheFileIntoTheCacheAndSendsAutoplay() throws Exception {
        AudioCacheService service = startService();
        String key = url("/surah.mp3");
        Intent download = new Intent("com.example.AlhudafiAlbaqara.AudioCache.action.DOWNLOAD");
        download.putExtra("com.example.AlhudafiAlbaqara.extra.FROM_URI", key);
        download.putExtra("com.example.AlhudafiAlbaqara.extra.AUTOPLAY", true);
        // The PendingIntent is sent as an ordinary app broadcast, not a local one, so it is
        // checked through shadowOf(app).getBroadcastIntents() rather than the receiver.
        download.putExtra("com.example.AlhudafiAlbaqara.extra.AUTOPLAY_INTENT",
                PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(download, 0, 2);
        runNextService(FileDownloader.class);

        String path = service.getFilePath(key);
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(key).status);
        assertTrue(service.hasCachedFile(key));
        assertEquals(path, extra(broadcast("DOWNLOADED").get(0), "TO_PATH"));
        assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());

        // Asking again for a cached key still returns true, but broadcasts ALREADY_IN_CACHE with
        // the same path, starts no downloader and leaves the foreground state stopped.
        assertTrue(service.download(key));
        idle();
        assertEquals(path, extra(broadcast("ALREADY_IN_CACHE").get(0), "TO_PATH"));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void htmlAnswerEndsInErrorAndLeavesNoFile() throws Exception {
        AudioCacheService service = startService();
        String key = url("/page.html");
        assertTrue(service.download(key));
        runNextService(FileDownloader.class);

        assertFalse(new File(service.getFilePath(key)).exists());
        assertEquals(CacheItem.Status.ERROR, service.getItem(key).status);
        assertTrue(extra(broadcast("ERROR").get(0), "FILE").contains("text/html"));
    }

    @Test
    public void downloadForAnotherCacheIsRecordedInThatCachesFile() throws Exception {
        AudioCacheService service = startService();
        service.switchCache("first", false);
        // Drops the start recorded by switchCache, so that the next recorded start is the
        // downloader.
        shadowOf(app).clearStartedServices();
        String key = url("/other.mp3");
        assertTrue(service.download(key));
        Intent download = shadowOf(app).getNextStartedService();
        // The download was started for "first": it ends once "second" is current.
        service.switchCache("second", false);
        shadowOf(app).clearStartedServices();
        Robolectric.buildIntentService(FileDownloader.class, download).create().handleIntent();
        idle();
        runNextService(AudioCacheUpdater.class);

        // A separate map loaded from the "first" file shows the item was written to that file, not
        // merely set in the service's current cache.
        AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.load(app, "first");
        assertEquals(CacheItem.Status.DOWNLOADED, saved.getItem(key).status);
        assertTrue(saved.hasCachedFile(key));
        assertEquals(key, extra(broadcast("DOWNLOADED").get(0), "FROM_URI"));
    }

    @Test
    public void cacheIsSavedAndLoadedBackByName() throws Exception {
        AudioCacheService service = startService();
        service.switchCache("saved", false);
        runNextService(AudioCacheLoader.class);
        broadcasts.clear();
        service.setItemStatus("track", CacheItem.Status.DOWNLOADED);
        command(service, "SAVE_CACHE", "FILENAME", "saved");
        runNextService(AudioCacheSaver.class);
        assertTrue(app.getFileStreamPath("saved").exists());
        assertEquals("saved", extra(broadcast("SAVED").get(0), "FILENAME"));

        // Nothing has changed since the save, so a SAVE_CACHE with ONLY_IF_CHANGED starts no
        // saver.
        Intent onlyIfChanged = new Intent("com.example.AlhudafiAlbaqara.AudioCache.action.SAVE_CACHE");
        onlyIfChanged.putExtra("com.example.AlhudafiAlbaqara.extra.ONLY_IF_CHANGED", true);
        service.onStartCommand(onlyIfChanged, 0, 3);
        assertNull(shadowOf(app).getNextStartedService());

        // With null registered under "saved", the second service's switch to it starts an
        // AudioCacheLoader, which reads back the DOWNLOADED status saved above.
        AudioCacheService.registerCache("saved", null);
        AudioCacheService other = startService();
        other.switchCache("saved", false);
        runNextService(AudioCacheLoader.class);
        assertEquals("saved", extra(broadcast("LOADED").get(0), "FILENAME"));
        assertEquals(CacheItem.Status.DOWNLOADED, other.getItem("track").status);

        // Loading a file that was never written ends in exactly one ERROR broadcast.
        command(other, "LOAD_CACHE", "FILENAME", "missing");
        runNextService(AudioCacheLoader.class);
        assertEquals(1, broadcast("ERROR").size());
    }

    @Test
    public void mergeAndDeleteBringsAnotherSavedCacheIn() throws Exception {
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setItemStatus("from other", CacheItem.Status.DOWNLOADED);
        other.save(app, "other");
        AudioCacheService service = startService();
        service.setItemStatus("own", CacheItem.Status.READY);

        Intent load = new Intent(app, AudioCacheLoader.class);
        load.putExtra("com.example.AlhudafiAlbaqara.extra.FILENAME", "other");
        load.putExtra("com.example.AlhudafiAlbaqara.extra.MERGE_AND_DELETE", true);
        Robolectric.buildIntentService(AudioCacheLoader.class, load).create().handleIntent();
        idle();
        assertEquals("other", extra(broadcast("LOADED").get(0), "FILENAME"));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem("from other").status);
        assertTrue(service.containsItem("own"));
        assertNull(AudioCacheService.getCache("other"));
        waitFor(() -> !app.getFileStreamPath("other").exists());
    }
}

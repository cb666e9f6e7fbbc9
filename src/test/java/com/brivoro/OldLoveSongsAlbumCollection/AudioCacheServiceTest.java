/*
 * Tests the audio cache service under Robolectric, which only records startService calls, so each
 * worker service (FileDownloader, AudioCacheSaver, AudioCacheLoader, AudioCacheUpdater) runs only
 * when a test calls run() on its recorded intent. Work therefore advances one explicit step at a
 * time, and started() shows whether a step was requested at all. Before each test, a local HTTP
 * server starts serving a short song, an HTML page, a slow stream and 404s, and it records the
 * Accept header of each request. Results are checked through broadcasts, which catchBroadcasts
 * collects into lists and await polls. Every controller built goes into controllers, so tearDown
 * destroys them all before stopping the server.
 */
package com.brivoro.OldLoveSongsAlbumCollection;

import static com.brivoro.OldLoveSongsAlbumCollection.TestSupport.await;
import static com.brivoro.OldLoveSongsAlbumCollection.TestSupport.catchBroadcasts;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.brivoro.OldLoveSongsAlbumCollection.CacheItem.CacheStatus;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** AudioCacheService's jobs, with each service it starts run from the intent it recorded. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix of the intent extra keys; tests append names such as FROM_URI, TO_PATH or AUTOPLAY.
     */
    private static final String X = "com.brivoro.OldLoveSongsAlbumCollection.extra.";
    /**
     * Body served for /song.mp3; downloaded files are compared byte for byte with it.
     */
    private static final byte[] SONG = "not music, just bytes".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds each service controller a test builds, including workers started by run(), so that
     * tearDown can destroy every one.
     */
    private final List<ServiceController<?>> controllers = new ArrayList<>();
    private HttpServer server;
    /**
     * Written on the server's handler thread and read on the test thread, hence volatile; each
     * request overwrites it.
     */
    private volatile String accept;

    @Before
    public void setUp() throws IOException {
        server = TestSupport.startServer(exchange -> {
            String path = exchange.getRequestURI().getPath();
            accept = exchange.getRequestHeaders().getFirst("Accept");
            if (path.equals("/song.mp3")) {
                TestSupport.reply(exchange, 200, "audio/mpeg", SONG);
            } else if (path.equals("/page.html")) {
                TestSupport.reply(exchange, 200, "text/html; charset=utf-8", "<html/>".getBytes());
            } else if (path.equals("/slow.mp3")) { // 1 KB chunks for seconds, unless cut off
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                // A length of 0 makes the server send the body in chunks of unknown total length.
                exchange.sendResponseHeaders(200, 0);
                try (OutputStream out = exchange.getResponseBody()) {
                    // 250 chunks of 1024 bytes with a 20 ms pause each, so at least 5 seconds in
                    // all; the cancel test cancels within that time.
                    for (int i = 0; i < 250; i++) {
                        out.write(new byte[1024]);
                        out.flush();
                        Thread.sleep(20);
                    }
                } catch (IOException | InterruptedException e) {
                    // the client went away
                }
            } else {
                // Any other path, such as /missing.mp3, gets a 404 with a plain-text body.
                TestSupport.reply(exchange, 404, "text/plain", "no".getBytes());
            }
        });
    }

    @After
    public void tearDown() {
        // Destroys the requesting service and every worker run during the test.
        for (ServiceController<?> controller : controllers) {
            controller.destroy();
        }
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }

    private String url(String path) { return TestSupport.url(server, path); }

    /** A created and started cache service whose current cache file is key. */
    private AudioCacheService cacheService(Intent intent, String key) {
        // The key is set after onCreate and before onStartCommand, so the start intent is handled
        // while that cache file is current.
        ServiceController<AudioCacheService> controller =
                Robolectric.buildService(AudioCacheService.class, intent).create();
        controllers.add(controller);
        // A null key leaves the current cache unset; the load test relies on this because its
        // start intent names the file itself.
        if (key != null) {
            controller.get().setCurrentKey(key);
        }
        return controller.startCommand(0, 1).get();
    }

    /**
     * Starts with a plain ACTION_START, so the service does no job of its own until the test asks.
     */
    private AudioCacheService cacheService(String key) { return cacheService(new Intent(AudioCacheService.ACTION_START), key); }

    /** Runs the next recorded start of cls (earlier starts of other services are dropped). */
    private void run(Class<? extends Service> cls) {
        Intent intent;
        // Each getNextStartedService call removes one recorded start, so starts of other classes
        // met before cls are lost. If the queue runs out first, the assertion fails and names cls.
        do {
            intent = shadowOf(app).getNextStartedService();
            assertTrue("no start of " + cls.getSimpleName(), intent != null);
        } while (!intent.getComponent().getClassName().equals(cls.getName()));
        controllers.add(Robolectric.buildService(cls, intent).create().startCommand(0, 1));
    }

    /** Whether any start recorded and not yet run is of cls; forgets them all. */
    private boolean started(Class<? extends Service> cls) {
        // Uses |= rather than returning early, so the loop checks every recorded start before all
        // of them are cleared. A later call therefore sees only starts made since this one.
        boolean found = false;
        for (Intent intent : shadowOf(app).getAllStartedServices()) {
            found |= intent.getComponent().getClassName().equals(cls.getName());
        }
        shadowOf(app).clearStartedServices();
        return found;
    }

    /** Downloads url into the current cache through FileDownloader; returns the file's path. */
    private String download(AudioCacheService service, String url) throws Exception {
        // Registered before startDownload so the DOWNLOADED broadcast cannot be missed.
        List<Intent> done = catchBroadcasts(app, AudioCacheService.BROADCAST_DOWNLOADED);
        assertTrue(service.startDownload(url));
        run(FileDownloader.class);
        await(() -> !done.isEmpty());
        // Asks for the path only after the DOWNLOADED broadcast, when the finished file has been
        // recorded.
        return service.getFilePath(url);
    }

    @Test
    public void downloadSavesFileFlagsItemPlaysAndSavesCache() throws Exception {
        String url = url("/song.mp3");
        // An immutable broadcast with action test.PLAY that the service is expected to fire when
        // AUTOPLAY is set.
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        Intent intent = new Intent(AudioCacheService.ACTION_DOWNLOAD)
                .putExtra(X + "FROM_URI", url).putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", play);
        // One list catches both actions in order: size 1 after the download, size 2 after the
        // save.
        List<Intent> caught = catchBroadcasts(app, AudioCacheService.BROADCAST_DOWNLOADED, AudioCacheService.BROADCAST_SAVED);

        // Here the download request is the start intent itself, so no startDownload call is made.
        AudioCacheService service = cacheService(intent, "dl.cache");
        run(FileDownloader.class);
        await(() -> caught.size() == 1);

        File file = new File(caught.get(0).getStringExtra(X + "TO_PATH"));
        // The file is named after the URL's last path segment and placed in the cache directory.
        assertEquals(new File(service.getCacheDirectory(), "song.mp3"), file);
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
        assertEquals("audio/*", accept);
        assertEquals(CacheStatus.DOWNLOADED, service.getItem(url).status);
        assertTrue(service.getItem(url).flag);
        // The autoplay PendingIntent is expected to be the first broadcast the app sent.
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());

        run(AudioCacheSaver.class); // the last download ended
        await(() -> caught.size() == 2);
        // The saved cache file in the app's private files is read as text and must contain the
        // URL.
        assertTrue(new String(Files.readAllBytes(app.getFileStreamPath("dl.cache").toPath())).contains(url));
    }

    @Test
    public void cachedFileIsNotDownloadedAgain() throws Exception {
        AudioCacheService service = cacheService("again.cache");
        String path = download(service, url("/song.mp3"));
        List<Intent> caught = catchBroadcasts(app, AudioCacheService.BROADCAST_ALREADY_IN_CACHE);

        // A URL already in the cache still returns true, but it is answered with ALREADY_IN_CACHE
        // instead of a new download.
        assertTrue(service.startDownload(url("/song.mp3")));
        // Runs the main looper so the broadcast reaches the receiver before caught is read.
        ShadowLooper.idleMainLooper();
        assertEquals(path, caught.get(0).getStringExtra(X + "TO_PATH"));
        assertFalse(started(FileDownloader.class));
    }

    @Test
    public void aRequestThatStartsNoDownloadLeavesTheLastDownloadToSaveTheCache() throws Exception {
        AudioCacheService service = cacheService("count.cache");
        // An empty URL is refused. The saver start after the one real download shows that the
        // refused request is not counted as a download still running.
        assertFalse(service.startDownload(""));
        download(service, url("/song.mp3"));
        assertTrue(started(AudioCacheSaver.class));
    }

    @Test
    public void cancelStopsRunningDownloadAndRemovesPartialFile() throws Exception {
        AudioCacheService service = cacheService("cancel.cache");
        String url = url("/slow.mp3");
        // Waiting for DOWNLOADING makes the cancel arrive while /slow.mp3 is still streaming.
        List<Intent> downloading = catchBroadcasts(app, AudioCacheService.BROADCAST_DOWNLOADING);
        List<Intent> cancelled = catchBroadcasts(app, FileDownloader.BROADCAST_CANCELLED);
        assertTrue(service.startDownload(url));
        run(FileDownloader.class);
        await(() -> !downloading.isEmpty());

        // Cancelling records a CANCEL start of FileDownloader, which the next line runs.
        service.cancelDownload(url);
        run(FileDownloader.class); // the CANCEL
        // Waits for both the CANCELLED broadcast and the item's CANCELLED status before checking
        // them.
        await(() -> !cancelled.isEmpty() && service.getItem(url).status == CacheStatus.CANCELLED);
        // The cancel broadcast names the cache file the download belonged to.
        assertEquals("cancel.cache", cancelled.get(0).getStringExtra(X + "AUDIO_CACHE_FILENAME"));
        // The partial file at the item's path must be gone.
        assertFalse(new File(service.getFilePath(url)).exists());
    }

    @Test
    public void deleteRemovesCachedFile() throws Exception {
        AudioCacheService service = cacheService("delete.cache");
        String url = url("/song.mp3");
        String path = download(service, url);
        List<Intent> deleted = catchBroadcasts(app, AudioCacheService.BROADCAST_DELETED);

        // Returns true for a cached item and then broadcasts DELETED with the file's path.
        assertTrue(service.deleteItem(url));
        await(() -> !deleted.isEmpty());
        assertEquals(path, deleted.get(0).getStringExtra(X + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.containsFile(url));
    }

    @Test
    public void saveOnlyIfChangedThenLoadInNewService() throws Exception {
        // The .invalid host is never contacted: the item's state is set directly.
        String url = "http://example.invalid/kept.mp3";
        AudioCacheService first = cacheService("kept.cache");
        // Sets priority 7 and status DOWNLOADED so both can be checked after a save and reload.
        first.setItemState(url, 7, CacheStatus.DOWNLOADED);
        List<Intent> saved = catchBroadcasts(app, AudioCacheService.BROADCAST_SAVED);
        // With ONLY_IF_CHANGED, a save is started only if the cache changed since the last save.
        Intent save = new Intent(AudioCacheService.ACTION_SAVE_CACHE).putExtra(X + "ONLY_IF_CHANGED", true);

        // Calls onStartCommand directly with new start ids 2 and 3, as Android would for later
        // starts.
        first.onStartCommand(save, 0, 2);
        run(AudioCacheSaver.class);
        await(() -> saved.size() == 1);
        first.onStartCommand(save, 0, 3); // nothing changed since
        // The second request started no saver.
        assertFalse(started(AudioCacheSaver.class));

        controllers.remove(0).destroy(); // a new process: only the file is left
        // Clears the in-memory cache held statically for this key, so the new service has to read
        // the file.
        AudioCacheService.putCache("kept.cache", null);
        List<Intent> loaded = catchBroadcasts(app, AudioCacheLoader.BROADCAST_LOADED);
        // The LOAD_CACHE intent names the file through FILENAME, so no current key is set first.
        AudioCacheService second = cacheService(
                new Intent(AudioCacheService.ACTION_LOAD_CACHE).putExtra(X + "FILENAME", "kept.cache"), null);
        run(AudioCacheLoader.class);
        await(() -> !loaded.isEmpty());
        second.setCurrentKey("kept.cache"); // found in memory, no second load
        assertFalse(started(AudioCacheLoader.class));
        assertEquals(CacheStatus.DOWNLOADED, second.getItem(url).status);
        // Priority 7 survived the round trip through the file.
        assertEquals(7, second.getItem(url).priority);
    }

    @Test
    public void switchingKeysKeepsCachesAndRequestLoadMergesAndDeletes() throws Exception {
        String url = "http://example.invalid/one.mp3";
        AudioCacheService service = cacheService("one.cache");
        service.setItemStatus(url, CacheStatus.DOWNLOADED);
        List<Intent> saved = catchBroadcasts(app, AudioCacheService.BROADCAST_SAVED);

        // Switching to two.cache has the old cache saved by AudioCacheSaver.
        service.setCurrentKey("two.cache"); // saves one.cache
        run(AudioCacheSaver.class);
        await(() -> saved.size() == 1);
        // The URL belongs to one.cache, so it is not available while two.cache is current.
        assertFalse(service.isAvailable(url));
        // Drops the recorded starts so the check below sees only starts from switching back.
        shadowOf(app).clearStartedServices();
        service.setCurrentKey("one.cache"); // back, from memory
        assertFalse(started(AudioCacheLoader.class));
        assertEquals(CacheStatus.DOWNLOADED, service.getItem(url).status);

        service.setCurrentKey("two.cache");
        // Gives two.cache an item of its own, so the merge can be seen to keep it.
        service.setItemStatus(url + "2", CacheStatus.ERROR);
        List<Intent> loaded = catchBroadcasts(app, AudioCacheService.BROADCAST_LOADED);
        // Loads one.cache into the current two.cache; the file is then deleted, which the next
        // await waits for.
        service.requestLoad("one.cache");
        run(AudioCacheLoader.class);
        await(() -> !loaded.isEmpty() && !app.getFileStreamPath("one.cache").exists());
        assertEquals(CacheStatus.DOWNLOADED, service.getItem(url).status); // merged with two.cache
        assertEquals(CacheStatus.ERROR, service.getItem(url + "2").status);
        // After the merge, no in-memory cache is kept under one.cache.
        assertNull(AudioCacheService.getCache("one.cache"));
        service.requestLoad("one.cache"); // marked not found
        assertFalse(started(AudioCacheLoader.class));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedByUpdater() throws Exception {
        AudioCacheService service = cacheService("a.cache");
        String url = url("/song.mp3");
        List<Intent> fetched = catchBroadcasts(app, FileDownloader.BROADCAST_DOWNLOADED);
        List<Intent> updated = catchBroadcasts(app, AudioCacheUpdater.BROADCAST_SAVED);
        List<Intent> done = catchBroadcasts(app, AudioCacheService.BROADCAST_DOWNLOADED);
        assertTrue(service.startDownload(url));
        // The key switches after the download is requested and before FileDownloader runs, so the
        // finished file belongs to a.cache rather than the current cache.
        service.setCurrentKey("b.cache");

        run(FileDownloader.class);
        await(() -> !fetched.isEmpty());
        // The service holds back its own DOWNLOADED broadcast until AudioCacheUpdater has recorded
        // the file.
        assertTrue(done.isEmpty());
        run(AudioCacheUpdater.class);
        await(() -> !updated.isEmpty() && !done.isEmpty());

        assertEquals(url, done.get(0).getStringExtra(X + "FROM_URI"));
        // b.cache is current, so the URL is not available there.
        assertFalse(service.isAvailable(url));
        // A separate map, max size 10 with no listener, reads a.cache straight from its file.
        AudioCacheMap file = new AudioCacheMap(10, null);
        file.load(app, "a.cache");
        assertTrue(file.containsFile(url));
        assertEquals(CacheStatus.DOWNLOADED, file.getItem(url).status);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void boundServiceAnswersAndBroadcastsStatusChanges() throws Exception {
        String url = "http://example.invalid/x.mp3";
        AudioCacheService service = cacheService("bound.cache");
        // The binder is cast unchecked to LocalBinder to reach the running service.
        AudioCacheService bound = ((LocalBinder<AudioCacheService>) service.onBind(new Intent())).getService();
        List<Intent> changes = catchBroadcasts(app, AudioCacheService.BROADCAST_STATUS_CHANGE);

        bound.setItemStatus(url, CacheStatus.QUEUED);
        await(() -> !changes.isEmpty());
        // EXTRA_STATUS holds the CacheStatus name as a string.
        assertEquals("QUEUED", changes.get(0).getStringExtra(AudioCacheService.EXTRA_STATUS));
        assertEquals(url, changes.get(0).getStringExtra(AudioCacheService.EXTRA_FILE));
        assertEquals(CacheStatus.QUEUED, bound.getItem(url).status);
    }

    @Test
    public void htmlAnswersHttpErrorsAndOfflineFail() throws Exception {
        AudioCacheService service = cacheService("errors.cache");
        List<Intent> errors = catchBroadcasts(app, AudioCacheService.BROADCAST_ERROR);
        // The first path is served as text/html and the second answers 404. Each must end in ERROR
        // with no file left behind.
        for (String path : new String[] {"/page.html", "/missing.mp3"}) {
            String url = url(path);
            assertTrue(service.startDownload(url));
            run(FileDownloader.class);
            await(() -> service.getItem(url).status == CacheStatus.ERROR);
            assertFalse(new File(service.getFilePath(url)).exists());
        }
        // errors holds one broadcast per path in loop order: the HTML reply first, then the 404.
        assertTrue(errors.get(0).getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).contains("text/html"));
        assertTrue(errors.get(1).getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).contains("404"));

        // With no active network, startDownload returns false and records no FileDownloader start.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(service.startDownload(url("/song.mp3")));
        assertFalse(started(FileDownloader.class));
    }

    @Test
    public void pastMaxSizeLeastRecentlyUsedFileIsDeleted() throws Exception {
        List<String> told = new ArrayList<>();
        // A max size of 2, with a listener that records the key, path and deleted flag of each
        // item it evicts.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, deleted) -> told.add(key + " " + path + " " + deleted));
        // The map's cache directory is created by hand because the files are written directly,
        // without FileDownloader.
        new File(map.getCacheDirectory()).mkdirs();
        String[] urls = {"http://h/a/song.mp3", "http://h/b/song.mp3", "http://h/c/song.mp3"};
        File[] files = new File[3];
        for (int i = 0; i < 3; i++) {
            // All three URLs end in song.mp3, so each gets its own path from createPartialPath.
            map.setItemPath(urls[i], map.createPartialPath(urls[i]));
            files[i] = new File(map.getFilePath(urls[i]));
            Files.write(files[i].toPath(), SONG); // a name of its own: no file is overwritten
            // The item is flagged as complete only after its file exists.
            map.setItemFlag(urls[i], true);
            if (i == 1) {
                // Touching a after b is added makes b the least recently used. When c is added,
                // the map holds three items with a max of 2, so b is evicted.
                map.getItem(urls[0]); // now b is the least recently used
            }
        }
        assertEquals(1, told.size());
        // The listener saw b's URL and file with deleted true.
        assertEquals(urls[1] + " " + files[1] + " true", told.get(0));
        assertFalse(files[1].exists());
        assertTrue(files[0].exists() && files[2].exists());
        assertFalse(map.isAvailable(urls[1]));
    }
}

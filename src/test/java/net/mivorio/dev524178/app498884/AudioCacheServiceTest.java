/*
 * Drives AudioCacheService through Robolectric the way the screens use it. It starts and binds the
 * service, sends it DOWNLOAD, DELETE and cancel requests, and checks the resulting broadcasts,
 * item states and files on disk. A recorder collects the local broadcasts of interest into
 * broadcasts. The await method polls a condition while idling the main looper; each service start
 * the app requests meanwhile becomes a Robolectric controller for the matching worker, so
 * downloads run on the workers' own threads. setUp serves a seeded track from a temporary folder
 * on port 8765, and tearDown releases the gate, destroys every controller and drops the registered
 * cache map.
 */
package net.mivorio.dev524178.app498884;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import net.mivorio.dev524178.stubs.ContentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * The audio cache as the screens use it: AudioCacheService started and bound, its intents, and the
 * FileDownloader, loader, saver and updater it starts run by their intents against local servers.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Package prefix from which every action, extra and component name in these intents is built.
     */
    private static final String P = "net.mivorio.dev524178.app498884.";
    /**
     * Passed to setCacheFile; the same name keys the cache map that registerCacheMap and
     * getCacheMap reach, which tearDown and the restart step clear.
     */
    private static final String CACHE_FILE = "Audio72774_cache.dat";
    /**
     * Only starts whose component class name matches one of these become controllers in
     * startWorker; any other start is just recorded.
     */
    private static final List<Class<? extends Service>> WORKERS = Arrays.<Class<? extends Service>>asList(
            FileDownloader.class, AudioCacheLoader.class, AudioCacheSaver.class, AudioCacheUpdater.class);

    /**
     * JUnit deletes this folder after each test, so the served remote folder never carries over
     * between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every recorded broadcast in arrival order; last and count scan it, and a timeout prints it.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Start requests for services outside WORKERS, such as the autoplay PLAY aimed at
     * AudioService, kept for assertions.
     */
    private final List<Intent> otherServices = new ArrayList<>();
    /**
     * One controller per worker class name, reused for later starts until that service stops
     * itself.
     */
    private final Map<String, ServiceController<? extends Service>> workers = new HashMap<>();
    /**
     * Every cache service built in a test; caches.get(0) is the one that receives the DOWNLOAD and
     * DELETE commands.
     */
    private final List<ServiceController<AudioCacheService>> caches = new ArrayList<>();
    /**
     * Holds the /slow.mp3 handler after three mebibytes; counting it down in tearDown lets a
     * still-blocked server thread finish instead of waiting out its ten seconds.
     */
    private final CountDownLatch slowBodyGate = new CountDownLatch(1);
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private ContentServer contentServer;
    private HttpServer pageServer;
    private byte[] track;
    /**
     * One shared counter, so every startCommand to a cache or worker service gets a new,
     * increasing start id.
     */
    private int startId;

    @Before
    public void setUp() throws IOException {
        // 300 KiB from a fixed seed: the content is identical on every run, and a byte-for-byte
        // match proves the cached file is the served one.
        track = new byte[300 * 1024];
        new Random(4).nextBytes(track);
        File remote = folder.newFolder("remote");
        Files.write(new File(remote, "track.mp3").toPath(), track);
        contentServer = new ContentServer(8765, remote);
        contentServer.start();
        IntentFilter filter = new IntentFilter();
        // Every category on an intent must appear in the filter, so adding CATEGORY_DEFAULT lets
        // broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : new String[] {"AudioCache.broadcast.SAVED", "AudioCache.broadcast.LOADED",
                "AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.DELETED", "AudioCache.broadcast.ERROR",
                "AudioCacheLoader.broadcast.FILE_NOT_FOUND", "FileDownloader.broadcast.PROGRESS",
                "FileDownloader.broadcast.CANCELLED"}) {
            filter.addAction(P + action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        // Released first, so a handler blocked in the gate can finish before its server is stopped
        // below.
        slowBodyGate.countDown();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        for (ServiceController<AudioCacheService> cache : caches) {
            cache.destroy();
        }
        for (ServiceController<? extends Service> worker : workers.values()) {
            worker.destroy();
        }
        // The map is registered under the cache file's name on the class itself, so without
        // clearing it here the next test would start with this test's entries.
        AudioCacheService.registerCacheMap(CACHE_FILE, null);
        contentServer.stop();
        if (pageServer != null) {
            pageServer.stop(0);
        }
    }

    @Test
    public void downloadIsCachedSavedAndLoadedBackByANewService() throws Exception {
        String uri = "http://localhost:8765/track.mp3";
        AudioCacheService cache = startCacheService();
        cache.setCacheFile(CACHE_FILE);
        // With no saved cache file yet the loader reports FILE_NOT_FOUND; waiting for it settles
        // the cache before anything is downloaded.
        await(P + "AudioCacheLoader.broadcast.FILE_NOT_FOUND");

        // AudioService is not in WORKERS, so when the cache fires this PendingIntent the PLAY
        // start ends up in otherServices, where the assertion below finds it.
        Intent play = new Intent(P + "audio.action.PLAY").setClassName(app, P + "AudioService");
        Intent download = new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", uri).putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", PendingIntent.getService(app, 1, play, PendingIntent.FLAG_IMMUTABLE));
        caches.get(0).withIntent(download).startCommand(0, ++startId);
        // SAVED arrives only after the download finished and the saver wrote the cache file, so
        // the assertions below see the final item.
        await(P + "AudioCache.broadcast.SAVED");

        String path = cache.getItemPath(uri);
        assertTrue(cache.isItemCached(uri));
        // The item's file lies directly in the cache directory, not in a subfolder.
        assertEquals(new File(cache.getCacheDirectory()), new File(path).getParentFile());
        assertArrayEquals(track, Files.readAllBytes(new File(path).toPath()));
        assertEquals(P + "audio.action.PLAY", otherServices.get(0).getAction());
        // A download of a cached item downloads nothing, saves the cache and ends the notification.
        download(uri);
        // A second SAVED with no new download shows the cached request went straight to saving.
        await(() -> count(P + "AudioCache.broadcast.SAVED") == 2);
        assertTrue(shadowOf(caches.get(0).get()).isForegroundStopped());

        // A new process has no map registered: the new service reads the saved file.
        caches.get(0).destroy();
        AudioCacheService.registerCacheMap(CACHE_FILE, null);
        AudioCacheService loaded = startCacheService();
        loaded.setCacheFile(CACHE_FILE);
        // LOADED, not FILE_NOT_FOUND, shows the loader found and read the file the earlier saver
        // wrote.
        await(P + "AudioCache.broadcast.LOADED");
        assertTrue(loaded.isItemCached(uri));
        // The same path after reloading shows the saved map keeps each item's file location.
        assertEquals(path, loaded.getItemPath(uri));
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String uri = "http://localhost:8765/track.mp3";
        AudioCacheService cache = startCacheService();
        cache.setCacheFile(CACHE_FILE);
        await(P + "AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        download(uri);
        // Waiting for DOWNLOADED is enough here because the delete below needs only the file on
        // disk.
        await(P + "AudioCache.broadcast.DOWNLOADED");
        String path = cache.getItemPath(uri);
        assertTrue(new File(path).exists());

        caches.get(0).withIntent(new Intent(P + "AudioCache.action.DELETE", null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", uri)).startCommand(0, ++startId);
        // The service is gone before the delete finishes; the cache file's map still records it.
        caches.get(0).destroy();
        // await keeps idling the main looper and starting the workers the delete asks for, so
        // DELETED still arrives after the service is destroyed.
        await(P + "AudioCache.broadcast.DELETED");
        assertFalse(new File(path).exists());
        assertFalse(AudioCacheService.getCacheMap(CACHE_FILE).isCached(uri));
    }

    @Test
    public void htmlAnswerEndsInError() throws Exception {
        // This server answers /track.mp3 with an HTML page sent as text/html, so the download
        // receives a page instead of audio.
        String uri = "http://localhost:" + startPageServer() + "/track.mp3";
        AudioCacheService cache = startCacheService();
        download(uri);
        Intent error = await(P + "AudioCache.broadcast.ERROR");
        assertEquals(uri, error.getStringExtra(P + "extra.FILE"));
        // The first argument is the failure message, so a failing run shows the actual error text.
        assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE"), error.getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.State.ERROR, cache.getItem(uri).state);
        // An empty cache directory shows the HTML body was not kept as a cached file.
        assertEquals(0, new File(cache.getCacheDirectory()).list().length);
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        String uri = "http://localhost:" + startPageServer() + "/slow.mp3";
        AudioCacheService cache = startCacheService();
        download(uri);
        // Waits for a PROGRESS with more than zero bytes, so the cancel hits a transfer in
        // progress while the server is held at the gate after three mebibytes.
        await(() -> {
            Intent progress = last(P + "FileDownloader.broadcast.PROGRESS");
            return progress != null && progress.getLongExtra(P + "extra.PROGRESS_BYTES", 0) > 0;
        });

        cache.cancelDownload(uri);
        await(P + "FileDownloader.broadcast.CANCELLED");
        // Lets the server write its remaining five mebibytes or notice that the downloader hung
        // up, so the blocked download can return.
        slowBodyGate.countDown();
        // The downloader broadcasts CANCELLED again once its download has returned, then takes
        // the queued CANCEL request off its queue without acting on it.
        await(() -> count(P + "FileDownloader.broadcast.CANCELLED") == 2);
        // IntentService names its worker thread "IntentService[" plus the service name; idling
        // that thread's looper handles whatever is still queued on FileDownloader before the
        // assertions.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals("IntentService[FileDownloader]")) {
                shadowOf(looper).idle();
            }
        }
        // Delivers any broadcasts the idled worker posted, so a late ERROR or DOWNLOADED would be
        // seen by the checks below.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(last(P + "AudioCache.broadcast.ERROR"));
        assertEquals(CacheItem.State.CANCELLED, cache.getItem(uri).state);
        assertFalse(cache.isItemCached(uri));
        assertEquals(0, new File(cache.getCacheDirectory()).list().length);
        assertNull(last(P + "AudioCache.broadcast.DOWNLOADED"));
    }

    /**
     * Builds, creates and starts the service with START, records its controller, then binds it:
     * the LocalBinder's serviceReference yields the instance the tests call directly, as a screen
     * would.
     */
    private AudioCacheService startCacheService() {
        Intent start = new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class);
        ServiceController<AudioCacheService> controller =
                Robolectric.buildService(AudioCacheService.class, start).create().startCommand(0, ++startId);
        caches.add(controller);
        return (AudioCacheService) ((LocalBinder<?>) controller.get().onBind(start)).serviceReference.get();
    }

    /**
     * Always goes to caches.get(0), the first service started in the test.
     */
    private void download(String uri) {
        caches.get(0).withIntent(new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", uri)).startCommand(0, ++startId);
    }

    /**
     * Serves /track.mp3 as an HTML page, and /slow.mp3 as 8 MiB of audio whose last 5 MiB wait
     * for slowBodyGate.
     */
    private int startPageServer() throws IOException {
        // Port 0 lets the system pick a free loopback port, which the method returns for building
        // the URLs.
        pageServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A pooled executor keeps the /slow.mp3 handler, while it waits at the gate, from blocking
        // other requests.
        pageServer.setExecutor(Executors.newCachedThreadPool());
        pageServer.createContext("/track.mp3", exchange -> {
            byte[] page = "<html><body>Not found</body></html>".getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        pageServer.createContext("/slow.mp3", exchange -> {
            byte[] mebibyte = new byte[1024 * 1024];
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Announces the full 8 MiB as the content length, so the downloader expects more than
            // arrives before the gate opens.
            exchange.sendResponseHeaders(200, 8 * mebibyte.length);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < 8; i++) {
                    // After three mebibytes (i is 0, 1, 2) the handler waits up to ten seconds for
                    // the gate, then writes the last five.
                    if (i == 3) {
                        slowBodyGate.await(10, TimeUnit.SECONDS);
                    }
                    out.write(mebibyte);
                }
            } catch (IOException | InterruptedException e) {
                // The downloader hung up.
            } finally {
                exchange.close();
            }
        });
        pageServer.start();
        return pageServer.getAddress().getPort();
    }

    /**
     * Returns the most recent broadcast with this action, once at least one has arrived.
     */
    private Intent await(String action) throws Exception {
        await(() -> last(action) != null);
        return last(action);
    }

    /**
     * Runs the main looper and the worker services the app starts until done is true.
     */
    private void await(Callable<Boolean> done) throws Exception {
        // Ten-second deadline; on timeout, fail reports every broadcast received so far.
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out; broadcasts: " + broadcasts);
            }
            // Runs pending main-thread work, including the delivery of queued local broadcasts,
            // before the condition is checked again.
            shadowOf(Looper.getMainLooper()).idle();
            Intent started;
            // Each start the app requested since the last pass is handed to startWorker until the
            // shadow application's queue is empty.
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                startWorker(started);
            }
            // The short sleep gives the worker threads and the HTTP server threads time to
            // progress between passes.
            Thread.sleep(5);
        }
    }

    private void startWorker(Intent intent) {
        for (Class<? extends Service> type : WORKERS) {
            if (type.getName().equals(intent.getComponent().getClassName())) {
                ServiceController<? extends Service> worker = workers.get(type.getName());
                // A service that stopped itself is created anew, as Android does.
                if (worker == null || shadowOf(worker.get()).isStoppedBySelf()) {
                    worker = Robolectric.buildService(type, intent).create();
                    workers.put(type.getName(), worker);
                }
                // Each start gets a fresh start id; an IntentService queues the intent for its
                // worker thread.
                worker.withIntent(intent).startCommand(0, ++startId);
                return;
            }
        }
        otherServices.add(intent);
    }

    /**
     * Scans the whole list and keeps the latest match; returns null when no broadcast with that
     * action was seen.
     */
    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            if (action.equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    private int count(String action) {
        int count = 0;
        for (Intent intent : broadcasts) {
            if (action.equals(intent.getAction())) {
                count++;
            }
        }
        return count;
    }
}

/*
 * Tests the download cache through the AudioCacheService binder against a local HttpServer whose
 * answers depend on the path and on the Accept header. Work the service hands to started services
 * is run by delivering each recorded startService intent to one instance per service class, with
 * the main looper idled in the same polling loop. The tests cover saving and reloading the cache
 * file across service instances, deleting an item, and making sure failed, cancelled or replaced
 * downloads leave no file behind. The release latch keeps the /slow response streaming until a
 * test or the teardown lets it finish.
 */
package com.obritra.Adan.beautiful;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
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
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The download cache through the bound AudioCacheService, its started services run as the app starts them. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Written once per response, or repeatedly for /slow. A finished /track.mp3 file must contain
     * exactly these bytes.
     */
    private static final byte[] TRACK = "ID3 not really an mp3".getBytes();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name, so a second intent for the same service reaches the instance created
     * for the first.
     */
    private final Map<String, Service> started = new HashMap<>();
    /**
     * Counted down in teardown as well as in the test, so a /slow handler still running always
     * ends.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which base then records.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        // A cached pool lets a /slow response keep its thread while other requests are served.
        server.setExecutor(pool);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // The latch is released before the server stops, so a streaming /slow handler leaves its
        // loop. shutdownNow then interrupts any handler still waiting on it.
        release.countDown();
        server.stop(0);
        pool.shutdownNow();
    }

    private void serve(HttpExchange exchange) throws java.io.IOException {
        String path = exchange.getRequestURI().getPath();
        boolean audio = "audio/*".equals(exchange.getRequestHeaders().getFirst("Accept"));
        // /page is labelled as HTML, so the cache gets a 200 response with a non-audio type and is
        // expected to report ERROR.
        exchange.getResponseHeaders().set("Content-Type", path.equals("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
        // A length of 0 makes HttpServer send the body chunked, so /slow can stream without a
        // declared size.
        exchange.sendResponseHeaders(audio && !path.equals("/missing") ? 200 : 404, 0);
        OutputStream out = exchange.getResponseBody();
        try {
            // "/slow" keeps sending until the client goes away or the test ends.
            do {
                out.write(TRACK);
                out.flush();
            } while (path.equals("/slow") && !release.await(20, TimeUnit.MILLISECONDS));
        } catch (InterruptedException ignored) {
        } finally {
            exchange.close();
        }
    }

    /**
     * Calls onBind directly and takes the service from the returned ServiceBinder, without a
     * ServiceConnection or the looper.
     */
    private static AudioCacheService bind(ServiceController<AudioCacheService> controller) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AudioCacheService.class);
        return (AudioCacheService) ((ServiceBinder) controller.get().onBind(intent)).getService();
    }

    /** Hands each started-service intent to the running instance of its class, as the system does. */
    @SuppressWarnings("unchecked")
    private void runStartedServices() throws Exception {
        // Drains every pending started-service intent, including ones started while earlier
        // intents were handled.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            String name = next.getComponent().getClassName();
            if (!started.containsKey(name)) {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(name);
                started.put(name, Robolectric.buildService(type, next).create().get());
            }
            // The start id is the number of distinct service classes seen so far, not a count of
            // intents.
            started.get(name).onStartCommand(next, 0, started.size());
        }
    }

    private void await(BooleanSupplier done) throws Exception {
        // At most 1000 rounds of 10 ms, about ten seconds. Each round runs started services and
        // idles the main looper before checking the condition again.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private boolean broadcastSent(String action) {
        // Looks at every broadcast sent so far, so once an action has been sent this stays true
        // for the rest of the test.
        return shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> action.equals(i.getAction()));
    }

    private String download(AudioCacheService cache, String path) throws Exception {
        String uri = base + path;
        // The call must accept the request. The wait then ends on any state after QUEUED and
        // DOWNLOADING, so callers check for DOWNLOADED or ERROR themselves.
        assertTrue(cache.startDownload(uri, false, false));
        await(() -> cache.getStatus(uri) != CacheState.QUEUED && cache.getStatus(uri) != CacheState.DOWNLOADING);
        return uri;
    }

    @Test
    public void downloadedTrackIsSavedAndLoadedBackByANewService() throws Exception {
        ServiceController<AudioCacheService> first = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService cache = bind(first);
        cache.scheduleLoad("Test_cache.dat");
        await(() -> broadcastSent("com.obritra.Adan.beautiful.AudioCache.broadcast.LOADED"));

        String uri = download(cache, "/track.mp3");
        assertEquals(CacheState.DOWNLOADED, cache.getStatus(uri));
        assertTrue(cache.isCached(uri));
        String path = cache.getFilePath(uri);
        assertArrayEquals(TRACK, Files.readAllBytes(new File(path).toPath()));

        first.destroy();
        // Destroying the service must save the cache file. The save is only seen once the SAVED
        // broadcast has gone out through the started services.
        await(() -> broadcastSent("com.obritra.Adan.beautiful.AudioCacheSaver.broadcast.SAVED"));
        AudioCacheService reloaded = bind(Robolectric.buildService(AudioCacheService.class).create());
        // A new instance knows nothing of the URI until it loads the same file name, and then it
        // reports the same path.
        assertFalse(reloaded.contains(uri));
        reloaded.scheduleLoad("Test_cache.dat");
        await(() -> reloaded.isCached(uri));
        assertEquals(CacheState.DOWNLOADED, reloaded.getStatus(uri));
        assertEquals(path, reloaded.getFilePath(uri));
    }

    @Test
    public void deleteRemovesTheFileAndResetsTheItem() throws Exception {
        AudioCacheService cache = bind(Robolectric.buildService(AudioCacheService.class).create());
        String uri = download(cache, "/track.mp3");
        File file = new File(cache.getFilePath(uri));
        assertTrue(file.exists());

        assertTrue(cache.deleteItem(uri));
        await(() -> !cache.isCached(uri));
        assertFalse(file.exists());
        // Deleting moves the item back to READY rather than removing it, and the file on disk is
        // gone.
        assertEquals(CacheState.READY, cache.getStatus(uri));
        assertTrue(broadcastSent("com.obritra.Adan.beautiful.AudioCache.broadcast.DELETED"));
    }

    @Test
    public void failedCancelledOrReplacedDownloadLeavesNoStrayFile() throws Exception {
        AudioCacheService cache = bind(Robolectric.buildService(AudioCacheService.class).create());
        // Both the HTML-typed response and the 404 must end as ERROR with no file at the path the
        // cache reports.
        for (String path : new String[] {"/page", "/missing"}) {
            String uri = download(cache, path);
            assertEquals(CacheState.ERROR, cache.getStatus(uri));
            assertFalse(cache.isCached(uri));
            assertFalse(new File(cache.getFilePath(uri)).exists());
        }

        String uri = base + "/slow";
        cache.startDownload(uri, false, false);
        await(() -> cache.getStatus(uri) == CacheState.DOWNLOADING);
        // The latch is still closed, so /slow is mid-stream when the download is cancelled.
        cache.cancelDownload(uri);
        await(() -> cache.getStatus(uri) == CacheState.CANCELLED);
        assertFalse(cache.isCached(uri));
        assertFalse(new File(cache.getFilePath(uri)).exists());

        // A repeat request replaces the running download: only its own path ends up cached.
        cache.startDownload(uri, false, false);
        await(() -> cache.getStatus(uri) == CacheState.DOWNLOADING);
        File replaced = new File(cache.getFilePath(uri));
        // The second request is made while the first download is still running on the path saved
        // as replaced.
        cache.startDownload(uri, false, false);
        // The new request's started-service intent is delivered before the latch opens, so the
        // replacement starts before the stream can finish.
        runStartedServices();
        release.countDown();
        await(() -> cache.getStatus(uri) == CacheState.DOWNLOADED);
        assertTrue(new File(cache.getFilePath(uri)).exists());
        assertFalse(replaced.exists());
    }
}

/*
 * Tests that three background loaders hand their results to a listener. MetadataLoadTask reads
 * tags through an asset file descriptor, NetworkTrackInfoTask reads them from a URL, and
 * TrackInfoAsyncTask parses a stream server's status page. A local HttpServer, started before and
 * stopped after each test, serves that page. Results collect in delivered, and finish waits for
 * the background work and then drains the main looper, where delivery happens.
 */
package com.obritra.Adan.beautiful;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Listener results in arrival order; each test reads index 0.
     */
    private final List<Object> delivered = new ArrayList<>();
    private HttpServer server;
    private String streamUrl;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which the URLs below read back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // The page is served with 200 only to a User-Agent starting with Mozilla and with 500
            // otherwise, so the status test passes only if TrackInfoAsyncTask sends a
            // browser-style agent.
            boolean browser = exchange.getRequestHeaders().getFirst("User-Agent").startsWith("Mozilla");
            // The expected fields are, in order: current listeners 12, status 1, peak 40, max 100,
            // unique 9, bitrate 128, then the title. The title holds a comma, so everything after
            // the sixth comma must stay one field.
            byte[] body = ("<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                    + "12,1,40,100,9,128,Artist - Song, Live</body></html>").getBytes("UTF-8");
            exchange.sendResponseHeaders(browser ? 200 : 500, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Nothing is served at /stream; the status tests pass only if the task requests /7.html on
        // the same host and port.
        streamUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Order matters: get waits for doInBackground, but the result is posted to the main looper and
     * reaches the listener only when idle runs.
     */
    private void finish(AsyncTask<?, ?, ?> task) throws Exception {
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void assetTagsReachListenerWithAlbumArtistForMissingArtist() throws Exception {
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("Audio74990/adan_1.ogg");
        // The shadow serves tags only for a DataSource equal to the one the task hands the
        // retriever, that is, the same descriptor, offset and length.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        // Only album artist is set, so getArtist returning it shows the fallback when the artist
        // tag is missing.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "Muezzin");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2016");
        MetadataLoadTask task = new MetadataLoadTask(delivered::add);
        task.execute(afd);
        finish(task);
        TrackInfo info = (TrackInfo) delivered.get(0);
        assertEquals("Muezzin", info.getArtist());
        assertEquals("2016", info.getYear());
    }

    @Test
    public void remoteFileTagsReachListener() throws Exception {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/adan.ogg";
        DataSource source = DataSource.toDataSource(url, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, "Adhan");
        NetworkTrackInfoTask task = new NetworkTrackInfoTask(delivered::add);
        finish(task.execute(url));
        assertEquals("Adhan", ((TrackInfo) delivered.get(0)).getGenre());
    }

    @Test
    public void streamStatusComesFromTheServersStatusPage() throws Exception {
        finish(new TrackInfoAsyncTask(delivered::add).execute(streamUrl));
        StreamInfo info = (StreamInfo) delivered.get(0);
        assertEquals(1, info.getStatus());
        assertEquals(12, info.getCurrentListeners());
        assertEquals(9, info.getUniqueListeners());
        assertEquals(40, info.getPeakListeners());
        assertEquals(100, info.getMaxListeners());
        assertEquals(128, info.getBitrate());
        assertEquals("Artist - Song, Live", info.getSongTitle());
    }

    @Test
    public void failingServerGivesEmptyStreamInfo() throws Exception {
        // The status page is replaced by a bare 500 with no body (-1 means no body in HttpServer).
        server.removeContext("/7.html");
        server.createContext("/7.html", exchange -> {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        finish(new TrackInfoAsyncTask(delivered::add).execute(streamUrl));
        // assertSame requires the shared StreamInfo.empty() instance itself, not just an equal
        // object.
        assertSame(StreamInfo.empty(), delivered.get(0));
    }

    @Test
    public void cancelledTaskDeliversNothing() throws Exception {
        TrackInfoAsyncTask task = new TrackInfoAsyncTask(delivered::add);
        task.execute(streamUrl).get();
        // The background work is already done, but delivery is still queued. AsyncTask checks for
        // cancellation when it finishes on the main thread, so cancelling now still stops the
        // listener call.
        task.cancel(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, delivered.size());
    }
}

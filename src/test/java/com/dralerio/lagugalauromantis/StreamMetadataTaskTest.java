/*
 * Runs StreamMetadataTask against a local HTTP server whose status and body each test sets, and
 * checks both the request the task makes and the ShoutcastMetadata it hands back. The handler
 * records the path and User-Agent of every request. fetch sets the reply, starts the task, waits
 * for its background work and then idles the main looper, so the listener's result is in received
 * before it is returned.
 */
package com.dralerio.lagugalauromantis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StreamMetadataTaskTest {

    private HttpServer server;
    /**
     * volatile because the server's handler thread reads status and body and writes the path and
     * agent, while the test thread does the reverse.
     */
    private volatile int status;
    private volatile String body;
    private volatile String requestedPath;
    private volatile String userAgent;
    private ShoutcastMetadata received;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, which fetch reads back through getAddress to
        // build the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                requestedPath = exchange.getRequestURI().getPath();
                userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
                byte[] bytes = body.getBytes("UTF-8");
                exchange.sendResponseHeaders(status, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private ShoutcastMetadata fetch(int status, String body) throws Exception {
        this.status = status;
        this.body = body;
        // Cleared first, so a listener that never fires leaves null rather than the result of an
        // earlier fetch.
        received = null;
        StreamMetadataTask task = new StreamMetadataTask(new StreamMetadataTask.Listener() {
            @Override
            public void onMetadataReady(ShoutcastMetadata metadata) {
                received = metadata;
            }
        });
        // The stream URL is given, yet the first test expects the request to go to /7.html on the
        // same host and port.
        task.execute("http://127.0.0.1:" + server.getAddress().getPort() + "/live;stream.mp3");
        // get waits only for the background work; onPostExecute is posted to the main looper,
        // hence the idle that follows.
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return received;
    }

    @Test
    public void readsTheStatusPageOfTheStreamServer() throws Exception {
        // The body's comma-separated fields map in order to current, status, peak, max and unique
        // listeners and bitrate, and everything after the sixth comma, commas included, must
        // become the song title.
        ShoutcastMetadata m = fetch(200, "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\">"
                + "</head><body>12,1,45,100,10,128,Artist - Song, Part 2, Live</body></html>");

        assertEquals("/7.html", requestedPath);
        assertTrue(userAgent, userAgent.startsWith("Mozilla/"));
        assertEquals(12, m.currentListeners);
        assertEquals(1, m.serverStatus);
        assertEquals(45, m.peakListeners);
        assertEquals(100, m.maxListeners);
        assertEquals(10, m.uniqueListeners);
        assertEquals(128, m.bitrate);
        assertEquals("Artist - Song, Part 2, Live", m.getSongTitle());
    }

    @Test
    public void failedRequestOrUnreadablePageGivesTheEmptyInstance() throws Exception {
        // Each failure must return the very same empty() object, checked by identity: a 500
        // status, a page with no number list, and a first field that is not a number.
        assertSame(ShoutcastMetadata.empty(), fetch(500, "<body>1,1,1,1,1,128,Song</body>"));
        assertSame(ShoutcastMetadata.empty(), fetch(200, "<html><body>Not a status</body></html>"));
        assertSame(ShoutcastMetadata.empty(), fetch(200, "<body>a,1,1,1,1,128,Song</body>"));
    }
}

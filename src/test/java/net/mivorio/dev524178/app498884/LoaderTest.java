/*
 * Runs Loader against a loopback HttpServer and records what its Callback reports. load starts the
 * task and polls up to 500 times at 10 ms, idling the main looper so the callbacks run, until
 * onLoaded sets a result. The single test changes the server's status code and finally stops the
 * server, checking the error type and whether the HTML body was kept in each case.
 */
package net.mivorio.dev524178.app498884;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * The error kinds of a live stream's status page read that the screens tell apart (the status line
 * itself is read through a screen in Audio72777Test).
 */
@RunWith(RobolectricTestRunner.class)
public class LoaderTest {
    private String errorHtml;
    private int errorType;
    private LoadResult loaded;

    /**
     * Gives up after about five seconds; tests must reset loaded to null first, or the loop ends
     * immediately.
     */
    private void load(String streamUrl) throws InterruptedException {
        new Loader(new Loader.Callback() {
            @Override
            public void onLoadError(String html, int type) {
                errorHtml = html;
                errorType = type;
            }

            @Override
            public void onLoaded(LoadResult result) {
                loaded = result;
            }
        }).execute(streamUrl);
        for (int i = 0; i < 500 && loaded == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void errorsKeepTheHtmlOnlyWhenTheServerAnswered() throws Exception {
        // A one-element array, so the handler lambda reads a status code the test can change
        // between loads.
        final int[] code = {404};
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The server answers only /7.html; the body reaching onLoadError therefore shows Loader
        // fetched that page for the /stream URL.
        server.createContext("/7.html", exchange -> {
            byte[] body = "<html><body>not a status</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(code[0], body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        String url = "http://localhost:" + server.getAddress().getPort() + "/stream";
        try {
            load(url);
            assertEquals(-3, errorType);
            assertEquals("<html><body>not a status</body></html>", errorHtml);
            // On an error, onLoaded still receives the shared empty result, which is also what
            // ends the polling loop.
            assertSame(LoadResult.empty(), loaded);

            code[0] = 200;
            loaded = null;
            load(url);
            // A 200 answer whose body is not a status gives type -1, still keeping the HTML.
            assertEquals(-1, errorType);
            assertEquals("<html><body>not a status</body></html>", errorHtml);
        } finally {
            server.stop(0);
        }

        loaded = null;
        load(url);
        // With the server stopped there is no answer: type -2, and the null overwrites the HTML
        // kept from the previous load.
        assertEquals(-2, errorType);
        assertNull(errorHtml);
        assertSame(LoadResult.empty(), loaded);
    }
}

package net.mivorio.dev524178.stubs;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ContentServerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ContentServer server;
    private String base;
    private byte[] audio;

    @Before
    public void startServer() throws IOException {
        audio = new byte[3000];
        for (int i = 0; i < audio.length; i++) audio[i] = (byte) i;
        Files.write(new File(folder.getRoot(), "tone.mp3").toPath(), audio);
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        base = "http://localhost:" + port;
        server = new ContentServer(port, folder.getRoot());
        server.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
        in.close();
        return out.toByteArray();
    }

    private String get(String path) throws IOException {
        return new String(read(new URL(base + path).openStream()), "UTF-8");
    }

    private String listenersNow() throws IOException {
        return get("/7.html").replaceAll(".*<body>([^,]*),.*", "$1");
    }

    @Test
    public void servesFileAndFeedPointingBackAtIt() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(base + "/tone.mp3").openConnection();
        assertEquals("audio/mpeg", connection.getContentType());
        assertEquals(audio.length, connection.getContentLength());
        assertArrayEquals(audio, read(connection.getInputStream()));

        String feed = get("/feed.rss");
        assertTrue(feed, feed.contains("<title>tone</title>"));
        assertTrue(feed, feed.contains("<enclosure url=\"" + base + "/tone.mp3\" length=\"3000\" type=\"audio/mpeg\"/>"));
    }

    @Test
    public void statusPageCountsLiveStreamListeners() throws Exception {
        assertEquals("<html><body>0,1,0,32,0,128,tone</body></html>", get("/7.html"));

        HttpURLConnection stream = (HttpURLConnection) new URL(base + "/stream").openConnection();
        InputStream in = stream.getInputStream();
        byte[] start = new byte[audio.length + 10];
        for (int n = 0; n < start.length; ) n += in.read(start, n, start.length - n);
        assertEquals(audio[9], start[audio.length + 9]);
        assertEquals("1", listenersNow());

        stream.disconnect();
        long deadline = System.currentTimeMillis() + 5000;
        while (!listenersNow().equals("0") && System.currentTimeMillis() < deadline) Thread.sleep(50);
        assertTrue(get("/7.html"), get("/7.html").startsWith("<html><body>0,1,1,32,0,128,"));
    }
}

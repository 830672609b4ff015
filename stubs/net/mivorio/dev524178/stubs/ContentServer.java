/*
 * Local stand-in for the remote servers the app talks to: the web servers its remote tracks and downloads come from,
 * the podcast host whose RSS feed the playlist expander turns into tracks, and the Shoutcast (v1) server of its live
 * stream with that server's /7.html status page. None of those can be reached here, so this one small JDK-only server
 * does their work on localhost, from the audio files of one folder:
 *   /<file name>  the file, with Content-Length and Content-Type
 *   /feed.rss     an RSS 2.0 feed, one item per audio file, its enclosure pointing back at this server
 *   /stream       the folder's first audio file sent in a loop at a steady rate until the client leaves
 *   /7.html       CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE computed from the live stream connections
 * Start: java stubs/net/mivorio/dev524178/stubs/ContentServer.java 8765 src/main/assets/audio
 */
package net.mivorio.dev524178.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serves one folder's audio files on the loopback address with the JDK HttpServer: the plain
 * files, an RSS feed built from the sorted audio list, a looped and paced stream, and a status
 * line. Stream handlers record their client in the shared listener list under the object's lock,
 * and /7.html reads that list. stop ends every stream loop by clearing running.
 */
public class ContentServer implements AutoCloseable {

    static final int BYTES_PER_SECOND = 16000;
    static final int TICKS_PER_SECOND = 10;
    static final int MAX_LISTENERS = 32;

    private final int port;
    private final File folder;
    private final List<InetAddress> listeners = new ArrayList<>();
    private int peakListeners;
    private volatile boolean running;
    private HttpServer server;
    private ExecutorService executor;

    public ContentServer(int port, File folder) {
        this.port = port;
        this.folder = folder;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        File folder = new File(args.length > 1 ? args[1] : "src/main/assets/audio");
        if (!folder.isDirectory()) {
            System.err.println("Not a folder: " + folder.getAbsolutePath());
            System.exit(2);
        }
        new ContentServer(port, folder).start();
        System.out.println("ContentServer: " + folder.getAbsolutePath() + " on http://localhost:" + port
                + "/ (/<file>, /feed.rss, /stream, /7.html)");
    }

    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (IOException e) {
                // the client went away
            } finally {
                exchange.close();
            }
        });
        running = true;
        server.start();
    }

    public synchronized void stop() {
        running = false;
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    @Override
    public void close() {
        stop();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/feed.rss")) {
            send(exchange, "application/rss+xml; charset=utf-8", feed().getBytes("UTF-8"));
        } else if (path.equals("/7.html")) {
            send(exchange, "text/html; charset=utf-8",
                    ("<html><body>" + statusLine() + "</body></html>").getBytes("UTF-8"));
        } else if (path.equals("/stream") && streamSource() != null) {
            stream(exchange, streamSource());
        } else {
            File file = new File(folder, path.substring(1));
            if (path.lastIndexOf('/') != 0 || !file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", mimeType(file.getName()));
            if ("HEAD".equals(exchange.getRequestMethod())) {
                exchange.getResponseHeaders().set("Content-Length", Long.toString(file.length()));
                exchange.sendResponseHeaders(200, -1);
                return;
            }
            exchange.sendResponseHeaders(200, file.length());
            try (OutputStream out = exchange.getResponseBody()) {
                Files.copy(file.toPath(), out);
            }
        }
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static String mimeType(String name) {
        String lower = name.toLowerCase();
        if (lower.endsWith(".mp3")) return "audio/mpeg";
        if (lower.endsWith(".wav")) return "audio/wav";
        if (lower.endsWith(".ogg")) return "audio/ogg";
        return "application/octet-stream";
    }

    private List<File> audioFiles() {
        List<File> result = new ArrayList<>();
        File[] files = folder.listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                if (file.isFile() && mimeType(file.getName()).startsWith("audio/")) {
                    result.add(file);
                }
            }
        }
        return result;
    }

    private File streamSource() {
        for (File file : audioFiles()) {
            if (file.length() > 0) return file;
        }
        return null;
    }

    private static String baseName(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    private String url(String path) {
        try {
            return new URI("http", null, "localhost", port, path, null, null).toASCIIString();
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(path, e);
        }
    }

    private static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private String feed() {
        StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\">\n<channel>\n")
                .append("<title>").append(xml(folder.getName())).append("</title>\n")
                .append("<link>").append(url("/")).append("</link>\n")
                .append("<description>Audio files of ").append(xml(folder.getName())).append("</description>\n");
        for (File file : audioFiles()) {
            rss.append("<item>\n<title>").append(xml(baseName(file))).append("</title>\n")
                    .append("<description>").append(xml(file.getName())).append(", ").append(file.length())
                    .append(" bytes</description>\n")
                    .append("<guid>").append(xml(url("/" + file.getName()))).append("</guid>\n")
                    .append("<enclosure url=\"").append(xml(url("/" + file.getName())))
                    .append("\" length=\"").append(file.length())
                    .append("\" type=\"").append(mimeType(file.getName())).append("\"/>\n</item>\n");
        }
        return rss.append("</channel>\n</rss>\n").toString();
    }

    private synchronized String statusLine() {
        File source = streamSource();
        return listeners.size() + "," + (source != null ? 1 : 0) + "," + peakListeners + "," + MAX_LISTENERS + ","
                + new HashSet<>(listeners).size() + "," + (BYTES_PER_SECOND * 8 / 1000) + ","
                + (source != null ? baseName(source) : "");
    }

    private synchronized void addListener(InetAddress address) {
        listeners.add(address);
        peakListeners = Math.max(peakListeners, listeners.size());
    }

    private synchronized void removeListener(InetAddress address) {
        listeners.remove(address);
    }

    private void stream(HttpExchange exchange, File source) throws IOException {
        byte[] audio = Files.readAllBytes(source.toPath());
        exchange.getResponseHeaders().set("Content-Type", mimeType(source.getName()));
        exchange.getResponseHeaders().set("icy-name", baseName(source));
        exchange.getResponseHeaders().set("icy-br", Integer.toString(BYTES_PER_SECOND * 8 / 1000));
        // Answers with an HTTP 200 status line and icy- headers, where a Shoutcast v1 server
        // answers "ICY 200 OK". It also never inserts icy-metaint metadata, even when the client
        // sends Icy-MetaData: 1.
        exchange.sendResponseHeaders(200, 0);
        InetAddress address = exchange.getRemoteAddress().getAddress();
        // Listeners are counted but never refused: MAX_LISTENERS appears only in /7.html, while
        // Shoutcast turns clients away once its maximum is reached.
        addListener(address);
        try (OutputStream out = exchange.getResponseBody()) {
            byte[] chunk = new byte[BYTES_PER_SECOND / TICKS_PER_SECOND];
            long started = System.nanoTime();
            int position = 0;
            for (long tick = 0; running; tick++) {
                for (int i = 0; i < chunk.length; i++) {
                    chunk[i] = audio[position];
                    position = (position + 1) % audio.length;
                }
                out.write(chunk);
                out.flush();
                // Sends 16000 bytes per second as ten 1600-byte chunks and reports 128 kbit/s
                // whatever the file's own bitrate, where Shoutcast relays a stream at its source's
                // rate.
                long wait = started + (tick + 1) * 1000000000L / TICKS_PER_SECOND - System.nanoTime();
                if (wait > 0) {
                    Thread.sleep(wait / 1000000L, (int) (wait % 1000000L));
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            removeListener(address);
        }
    }
}

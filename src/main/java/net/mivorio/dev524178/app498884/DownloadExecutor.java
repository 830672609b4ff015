package net.mivorio.dev524178.app498884;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URI into a file on the calling thread. The data goes to a ".part" file next to the
 * target, which is renamed to the target only when the whole body has arrived, so a failed or
 * cancelled download leaves no file behind.
 */
final class DownloadExecutor {
    interface DownloadListener {
        /**
         * The response's length in bytes, 0 when the server does not give it.
         */
        void setTotalBytes(long totalBytes);

        /**
         * How many bytes are read between two calls of shouldCancel.
         */
        int getChunkSize();

        /**
         * Called before the first byte, after every chunk and at the end; true stops the
         * download.
         */
        boolean shouldCancel(long downloadedBytes);
    }

    private DownloadExecutor() {
    }

    /**
     * Sends acceptMimeType (when not null) as the Accept header. A response that is not 2xx, or
     * whose type is one of unacceptableMimeTypes, is refused with an IOException. A cancel returns
     * normally.
     */
    static void execute(String fromUri, File file, String acceptMimeType, Collection<String> unacceptableMimeTypes,
                        DownloadListener listener) throws IOException {
        URLConnection connection = new URL(fromUri).openConnection();
        File partFile = new File(file.getPath() + ".part");
        boolean complete = false;
        try {
            if (acceptMimeType != null) {
                connection.setRequestProperty("Accept", acceptMimeType);
            }
            if (connection instanceof HttpURLConnection) {
                HttpURLConnection http = (HttpURLConnection) connection;
                int code = http.getResponseCode();
                if (code < 200 || code > 299) {
                    throw new IOException("HTTP " + code + " " + http.getResponseMessage() + ": " + fromUri);
                }
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                for (String unacceptable : unacceptableMimeTypes) {
                    if (mimeType.equalsIgnoreCase(unacceptable)) {
                        throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
                    }
                }
            }
            listener.setTotalBytes(Math.max(connection.getContentLength(), 0));

            File parent = partFile.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partFile);
            boolean cancelled;
            long downloaded = 0;
            try {
                byte[] buffer = new byte[16 * 1024];
                cancelled = listener.shouldCancel(0);
                long nextPoll = listener.getChunkSize();
                int count;
                while (!cancelled && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    downloaded += count;
                    if (downloaded >= nextPoll) {
                        cancelled = listener.shouldCancel(downloaded);
                        nextPoll = downloaded + listener.getChunkSize();
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (cancelled || listener.shouldCancel(downloaded)) {
                return;
            }
            if (!partFile.renameTo(file)) {
                throw new IOException("Unable to write " + file.getAbsolutePath());
            }
            complete = true;
        } finally {
            if (!complete) {
                partFile.delete();
            }
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
    }
}

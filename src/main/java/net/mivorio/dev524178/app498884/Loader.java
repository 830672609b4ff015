package net.mivorio.dev524178.app498884;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's Shoutcast (v1) status page, /7.html on the stream's server, into a
 * LoadResult. Errors: -1 the page holds no status line, -3 the server answered with an HTTP
 * error (both keep the page's html), -2 the page could not be read (no html). A Callback hears
 * of an error through onLoadError, then gets LoadResult.empty(); an OnMetadataLoadCallback gets
 * onMetadataError.
 */
class Loader extends MetadataTask<String> {

    interface Callback {
        void onLoadError(String html, int errorType);

        void onLoaded(LoadResult result);
    }

    private final Callback loadCallback;
    private String html;
    private int errorType;

    Loader(OnMetadataLoadCallback callback) {
        super(callback, null);
        loadCallback = null;
    }

    Loader(Callback callback) {
        super(null, null);
        loadCallback = callback;
    }

    @Override
    protected Object doInBackground(String... streamUrls) {
        try {
            URL url = new URL(streamUrls[0]);
            HttpURLConnection connection = (HttpURLConnection) new URL(url.getProtocol(), url.getHost(), url.getPort(),
                    "/7.html").openConnection();
            // Shoutcast servers answer a player's user agent with the stream instead of the page.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                int code = connection.getResponseCode();
                html = read(code < 400 ? connection.getInputStream() : connection.getErrorStream());
                if (code != HttpURLConnection.HTTP_OK) {
                    errorType = -3;
                    return new IOException("HTTP " + code);
                }
            } finally {
                connection.disconnect();
            }
            LoadResult result = LoadResult.parse(html.replaceAll("<[^>]*>", "").trim());
            if (result == null) {
                errorType = -1;
                return new IOException("No status line");
            }
            return result;
        } catch (IOException e) {
            errorType = -2;
            html = null;
            return e;
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null)
            return "";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; )
                out.write(buffer, 0, n);
        } finally {
            in.close();
        }
        return out.toString("UTF-8");
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result instanceof LoadResult) {
            if (loadCallback != null)
                loadCallback.onLoaded((LoadResult) result);
            else
                callback.onMetadataLoaded((LoadResult) result);
        } else if (loadCallback != null) {
            loadCallback.onLoadError(html, errorType);
            loadCallback.onLoaded(LoadResult.empty());
        } else {
            callback.onMetadataError((Exception) result);
        }
    }
}

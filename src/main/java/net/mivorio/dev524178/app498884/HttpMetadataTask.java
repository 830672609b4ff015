package net.mivorio.dev524178.app498884;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote track from its http(s) URL.
 */
class HttpMetadataTask extends MetadataTask<String> {

    HttpMetadataTask(OnMetadataLoadCallback callback) {
        super(callback, null);
    }

    HttpMetadataTask(TagCallback callback) {
        super(null, callback);
    }

    @Override
    protected Object doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (Exception e) {
            return e;
        } finally {
            release(retriever);
        }
    }
}

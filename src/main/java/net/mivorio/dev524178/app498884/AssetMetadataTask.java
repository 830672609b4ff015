/*
 * Background read of the tags of a track packed in the app's assets: the task points a
 * MediaMetadataRetriever at the descriptor's slice and returns either the tags from readTags or
 * the exception as its result. Each constructor fills one of MetadataTask's two callback slots and
 * leaves the other null.
 */
package net.mivorio.dev524178.app498884;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track in the app's assets; the descriptor is closed when done, also on failure.
 */
class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {

    AssetMetadataTask(OnMetadataLoadCallback callback) {
        super(callback, null);
    }

    AssetMetadataTask(TagCallback callback) {
        super(null, callback);
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... fds) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length confine the read to this asset's region of the descriptor's file.
            retriever.setDataSource(fds[0].getFileDescriptor(), fds[0].getStartOffset(), fds[0].getLength());
            return readTags(retriever);
        } catch (Exception e) {
            return e;
        } finally {
            release(retriever);
            try {
                fds[0].close();
            } catch (IOException e) {
                // The descriptor is of no further use.
            }
        }
    }
}

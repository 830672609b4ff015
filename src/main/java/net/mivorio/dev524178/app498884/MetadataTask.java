/*
 * Base for AsyncTasks that read a track's tags with a MediaMetadataRetriever on the background
 * thread and report them on the main thread. Subclasses supply doInBackground and return either
 * the TrackInfo or the Exception that stopped them. readTags and release are static helpers for
 * that background work. onPostExecute then sends the result to whichever of the two callbacks was
 * given.
 */
package net.mivorio.dev524178.app498884;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A background read of a track's metadata, which a screen keeps so it can cancel it. For the tag
 * readers, the tags go to a TagCallback as a TrackInfo (null on failure), or to an
 * OnMetadataLoadCallback, which gets LoadResult.empty() because a file has no stream status, or
 * the failure.
 */
abstract class MetadataTask<P> extends AsyncTask<P, Void, Object> {

    final OnMetadataLoadCallback callback;
    /**
     * Takes precedence over callback in onPostExecute, so callback is used only when this is null.
     */
    final TagCallback tagCallback;

    MetadataTask(OnMetadataLoadCallback callback, TagCallback tagCallback) {
        this.callback = callback;
        this.tagCallback = tagCallback;
    }

    /**
     * The tags of the retriever's source as a TrackInfo.
     */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        // extractMetadata gives null for a tag the source lacks, so any TrackInfo field may be
        // null.
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // Nothing is left to read from it.
        }
    }

    /**
     * result is the TrackInfo read, or the Exception that stopped the read.
     */
    @Override
    protected void onPostExecute(Object result) {
        // Any result other than a TrackInfo counts as a failure and becomes null here, so a
        // TagCallback cannot tell failure from other cases.
        TrackInfo info = (result instanceof TrackInfo) ? (TrackInfo) result : null;
        if (tagCallback != null)
            tagCallback.onTrackInfoLoaded(info);
        else if (info != null)
            callback.onMetadataLoaded(LoadResult.empty());
        else
            callback.onMetadataError((Exception) result);
    }
}

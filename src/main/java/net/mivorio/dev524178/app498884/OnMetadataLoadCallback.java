/*
 * Callback pair for a metadata load: a LoadResult on success, the exception on failure.
 */
package net.mivorio.dev524178.app498884;

/**
 * Receives the result of a track-info load on the main thread.
 */
interface OnMetadataLoadCallback {
    void onMetadataLoaded(LoadResult result);

    void onMetadataError(Exception e);
}

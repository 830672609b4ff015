/*
 * A one-method callback interface, so a lambda can receive tag results.
 */
package net.mivorio.dev524178.app498884;

/**
 * Receives a track's tags on the main thread; null when they could not be read.
 */
interface TagCallback {
    void onTrackInfoLoaded(TrackInfo trackInfo);
}

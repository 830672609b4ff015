/*
 * Declares one callback taking an entry id and its new state.
 */
package net.mivorio.dev524178.app498884;

/**
 * Told of every status an AudioCacheMap entry is given.
 */
public interface StatusListener {
    void onStatusChanged(String id, CacheItem.State status);
}

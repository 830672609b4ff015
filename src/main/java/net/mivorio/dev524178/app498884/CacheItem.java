package net.mivorio.dev524178.app498884;

/**
 * One entry of the audio cache: where the file of a remote URI is kept, its size, whether it is
 * in the cache, and the state of its download or playback.
 */
public class CacheItem {
    public enum State {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, NONE, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public String path = "";
    public String fileName = "";
    public int size;
    public boolean cached;
    public State state = State.NONE;

    /**
     * A new item that is not in the cache and has no path.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}

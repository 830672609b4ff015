package net.mivorio.dev524178.app498884;

/**
 * What a client of the bound AudioCacheService can ask of the cache. Ids are the remote URIs.
 */
public interface IAudioCache {
    CacheItem getItem(String id);

    boolean deleteItem(String id);

    String getItemPath(String id);

    String getItemFileName(String id);

    String getCacheDirectory();

    boolean isItemCached(String id);

    boolean isItemPresent(String id);

    void setItemFlag(String id, boolean flag);

    void setItemStatus(String id, CacheItem.State status);

    void setItemSize(String id, int size);

    void setItemSizeAndStatus(String id, int size, CacheItem.State status);

    boolean queueDownload(String id);

    void cancelDownload(String id);
}

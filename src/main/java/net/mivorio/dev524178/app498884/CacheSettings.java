package net.mivorio.dev524178.app498884;

/**
 * The audio cache's settings. The app has no settings screen for them: cached files are used,
 * and queued tracks are not downloaded again without being asked.
 */
final class CacheSettings {

    private CacheSettings() {
    }

    static boolean isCachingEnabled() {
        return true;
    }

    static boolean isAutoDownloadEnabled() {
        return false;
    }
}

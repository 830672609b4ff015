package net.mivorio.dev524178.app498884;

import android.content.Context;

import java.io.File;

/**
 * Where the audio cache keeps its files: a folder in the app's cache storage, known once
 * AudioCacheService has been created. Caching is enabled from then on.
 */
final class AudioCacheSettings {
    private static volatile String directory = "";

    private AudioCacheSettings() {
    }

    static void init(Context context) {
        directory = new File(context.getCacheDir(), "audio").getAbsolutePath();
    }

    static boolean isEnabled() {
        return directory.length() > 0;
    }

    static String getDirectory() {
        return directory;
    }
}

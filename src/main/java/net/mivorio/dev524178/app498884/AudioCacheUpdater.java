/*
 * Requests are handled one at a time on the IntentService worker thread, after onStartCommand has
 * put the service in the foreground with the saver's notification. The registered map is used when
 * there is one, so the running cache and its status listener see the change. The file is rewritten
 * in full from whichever map was used.
 */
package net.mivorio.dev524178.app498884;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks the entry extra.KEY of the cache file extra.AUDIO_CACHE_FILENAME as
 * downloaded to extra.PATH and writes that file, then broadcasts SAVED, or ERROR, with the
 * request's extras. The map registered under the name is updated when there is one, otherwise the
 * file is read first. It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("net.mivorio.dev524178.app498884.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("net.mivorio.dev524178.app498884.extra.KEY");
        String path = intent.getStringExtra("net.mivorio.dev524178.app498884.extra.PATH");
        String result = "net.mivorio.dev524178.app498884.AudioCacheUpdater.broadcast.SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null) {
                // A map read here has no delete listener and is not registered; it only serves to
                // rewrite the file.
                map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                try {
                    map.read(this, fileName);
                } catch (FileNotFoundException e) {
                    // No file yet: it is written with this entry alone.
                }
            }
            // Path and flag are set before the status, so the status listener that setStatus calls
            // already sees the entry cached at its path. A new key is added as the newest entry.
            map.setPath(key, path);
            map.setFlag(key, true);
            map.setStatus(key, CacheItem.State.DOWNLOADED);
            // An IOException from reading a malformed file or from writing gives ERROR; with a
            // malformed file nothing is written.
            map.write(this, fileName);
        } catch (IOException e) {
            e.printStackTrace();
            result = "net.mivorio.dev524178.app498884.AudioCacheUpdater.broadcast.ERROR";
        }
        Intent notification = new Intent(result);
        notification.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras go back, so a receiver can tell which key and path the result is for.
        notification.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(notification);
    }
}

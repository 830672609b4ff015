/*
 * Runs as an IntentService, so load requests are handled one at a time on its worker thread. A
 * fresh map sized by AudioCacheService.defaultCacheSize is filled from the file and registered
 * under the file name only when the whole read succeeds. The outcome goes out as a local broadcast
 * that receivers match to their request through the returned extras.
 */
package net.mivorio.dev524178.app498884;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app-private cache file named by extra.FILENAME into a new AudioCacheMap, registers it
 * with AudioCacheService under that name and broadcasts LOADED, or FILE_NOT_FOUND or ERROR. The
 * request's extras (MERGE_AND_DELETE among them) go back with the broadcast.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("net.mivorio.dev524178.app498884.extra.FILENAME");
        String result;
        // No delete listener is given, so entries dropped for capacity while reading report their
        // file deletions to no one.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try {
            map.read(this, fileName);
            AudioCacheService.registerCacheMap(fileName, map);
            result = "net.mivorio.dev524178.app498884.AudioCacheLoader.broadcast.LOADED";
        } catch (FileNotFoundException e) {
            result = "net.mivorio.dev524178.app498884.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException e) {
            // A malformed line also ends here: the partly filled map is not registered and ERROR
            // is sent.
            e.printStackTrace();
            result = "net.mivorio.dev524178.app498884.AudioCacheLoader.broadcast.ERROR";
        }
        Intent notification = new Intent(result);
        notification.addCategory(Intent.CATEGORY_DEFAULT);
        notification.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(notification);
    }
}

/*
 * An IntentService started in the foreground. onStartCommand posts the notification before the
 * request is queued; the worker thread then writes the map AudioCacheService holds for the file
 * name and broadcasts the outcome locally.
 */
package net.mivorio.dev524178.app498884;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the AudioCacheMap registered with AudioCacheService under extra.FILENAME to the
 * app-private file of that name, then broadcasts SAVED, or ERROR, with the file name. It is
 * started as a foreground service and shows a notification while it runs.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification of the saver and the updater, on AudioCacheService's channel.
     */
    static Notification buildNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called before super, so the service is in the foreground before its intent is queued.
        // AudioCacheUpdater uses the same notification id, so the two services share one
        // notification.
        startForeground(R.id.audio_cache_notification, buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("net.mivorio.dev524178.app498884.extra.FILENAME");
        String result = "net.mivorio.dev524178.app498884.AudioCacheSaver.broadcast.ERROR";
        // With no map registered under the name there is nothing to write, and ERROR is broadcast.
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        if (map != null) {
            try {
                map.write(this, fileName);
                result = "net.mivorio.dev524178.app498884.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent notification = new Intent(result);
        notification.addCategory(Intent.CATEGORY_DEFAULT);
        // Only the file name is sent back, not the request's other extras as in the loader and
        // updater.
        notification.putExtra("net.mivorio.dev524178.app498884.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(notification);
    }
}

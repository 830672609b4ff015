/*
 * Runs an Android service that holds the in-memory audio cache map for the current cache file and
 * coordinates the loader, saver, updater and downloader services through local broadcasts. Callers
 * start work through onStartCommand actions or the IAudioCache methods. Each request launches a
 * helper service, and the four inner receivers react to that helper's result broadcasts: they
 * update currentCache, clear the loadingFileName, savingFileName and pendingFileName markers, and
 * re-broadcast AudioCache events to listeners. Maps are shared by file name through the static
 * sCacheMaps registry; startSaving, for example, registers the map there and puts only the name in
 * the saver's intent. Downloads keep the service in the foreground, with foregroundCount and
 * pendingDownloads tracking the outstanding ones, and when the count reaches zero the cache is
 * saved if it changed and the notification is removed.
 */
package net.mivorio.dev524178.app498884;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements IAudioCache by delegating item queries and updates to currentCache. Each accessor
 * reads the field afresh, so a switchToFile or merge takes effect on the next call.
 */
public class AudioCacheService extends Service implements IAudioCache {

    /**
     * Handles results from AudioCacheLoader. A LOADED broadcast comes either from a
     * merge-and-delete load started by mergeCacheFile or from a normal load started by
     * startLoading. A cancel or failure matters only when it names the file in loadingFileName, so
     * results for a load that was abandoned are ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev524178.app498884.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("net.mivorio.dev524178.app498884.extra.FILENAME");
                // A missing or empty file name makes the whole broadcast a no-op.
                if (fileName != null && fileName.length() > 0) {
                    // Merge path: the map loaded for the other file takes in the current cache's
                    // entries and becomes currentCache, registered under currentFileName, and the
                    // other file's saved copy is deleted.
                    if (intent.getBooleanExtra("net.mivorio.dev524178.app498884.extra.MERGE_AND_DELETE", false)) {
                        boolean merged = false;
                        if (fileName.length() > 0) {
                            // A merge-mode load of the current file itself is skipped, because it
                            // would merge the live map into itself and delete the live file.
                            if (!fileName.equals(currentFileName)) {
                                // The loaded map is looked up by name in the static registry. If
                                // no map is registered under the name, nothing is merged, nothing
                                // is deleted and no LOADED is broadcast.
                                AudioCacheMap cacheMap = getCacheMap(fileName);
                                if (cacheMap != null) {
                                    // Merge the current cache into the loaded one and delete the loaded file.
                                    if (cacheMap != null) {
                                        // The listeners move to the loaded map, so its status
                                        // changes and deletions keep reaching this service's
                                        // broadcasts once it becomes currentCache.
                                        cacheMap.deleteListener = deleteCallback;
                                        cacheMap.statusListener = statusCallback;
                                        // mergeFrom copies from the outgoing currentCache into the
                                        // loaded map. The identity check keeps a map from being
                                        // merged into itself.
                                        if (cacheMap != currentCache && currentCache != null) {
                                            cacheMap.mergeFrom(currentCache);
                                        }
                                        currentCache = cacheMap;
                                        // The merged map now stands for the current file, so a
                                        // later save of currentFileName writes the merged entries.
                                        AudioCacheService.registerCacheMap(currentFileName, currentCache);
                                    }
                                    // getFileStreamPath resolves the name inside the app's private
                                    // files directory, and that is the copy that is deleted.
                                    File cacheFile = AudioCacheService.this.getFileStreamPath(fileName);
                                    String cacheFilePath = cacheFile.getAbsolutePath();
                                    if (cacheFile.exists()) {
                                        // The delete result is not used: the file is marked not
                                        // found below whatever the outcome.
                                        FileDeleteTask.FileDeleteCallback callback = new FileDeleteTask.FileDeleteCallback() {
                                            @Override
                                            public void onDeleteFinished(boolean success) {
                                            }
                                        };
                                        FileDeleteTask task = new FileDeleteTask(callback);
                                        task.execute(cacheFilePath);
                                    }
                                    // Mark the file as not found so it is not merged again.
                                    AudioCacheService.markFileNotFound(AudioCacheService.this, fileName);
                                    // Dropping the registry entry for the merged file makes a
                                    // later getCacheMap for that name return null. switchToFile
                                    // would then start a fresh load instead of reusing this map.
                                    if (sCacheMaps != null) {
                                        sCacheMaps.remove(fileName);
                                    }
                                    merged = true;
                                }
                            }
                        }
                        // Only a merge that actually happened stamps lastChangeTime, which makes
                        // hasChangedSinceSave true so that the next saveIfChanged writes the
                        // merged cache.
                        if (merged) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(currentFileName)) {
                        // If a map is registered under this name, switchToFile makes it
                        // currentCache and, because merge is set, copies in the entries held by
                        // the map used while loading. If none is registered, a fresh empty map is
                        // installed, and the startLoading inside switchToFile does nothing because
                        // loadingFileName still equals this name.
                        switchToFile(fileName, true);
                        // A load deferred behind a save may be the very one that just finished.
                        // Clearing it stops the saver receiver from loading the same file again.
                        if (fileName.equals(pendingFileName)) {
                            pendingFileName = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        // loadingFileName is cleared last, so that switchToFile above still sees
                        // the name as loading and does not restart the loader.
                        loadingFileName = "";
                    }
                }
            }
            else if ("net.mivorio.dev524178.app498884.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Cancellation is forwarded only for the load in progress. Clearing the marker
                // lets the same file be requested again.
                String fileName = intent.getStringExtra("net.mivorio.dev524178.app498884.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }
            else if ("net.mivorio.dev524178.app498884.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("net.mivorio.dev524178.app498884.extra.FILENAME");
                // A missing merge source is remembered in preferences so that mergeCacheFile skips
                // it later. A missing file for a normal load only sends a generic error and frees
                // loadingFileName.
                if (intent.getBooleanExtra("net.mivorio.dev524178.app498884.extra.MERGE_AND_DELETE", false)) {
                    // Mark the file as not found to prevent future merge attempts.
                    AudioCacheService.markFileNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
            else if ("net.mivorio.dev524178.app498884.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("net.mivorio.dev524178.app498884.extra.FILENAME");
                // Errors from merge-and-delete loads produce no broadcast. Only a failure of the
                // tracked normal load is reported.
                if (!intent.getBooleanExtra("net.mivorio.dev524178.app498884.extra.MERGE_AND_DELETE", false)) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results for the file in savingFileName. Each of the three outcomes
     * clears savingFileName and then starts any load held in pendingFileName, so a deferred load
     * runs however the save ends.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev524178.app498884.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("net.mivorio.dev524178.app498884.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Only a successful save advances lastSaveTime. After a cancel or an error,
                    // hasChangedSinceSave stays true and the next saveIfChanged tries again.
                    lastSaveTime = System.currentTimeMillis();
                    Intent notification = new Intent();
                    notification.setAction("net.mivorio.dev524178.app498884.AudioCache.broadcast.SAVED");
                    notification.addCategory(Intent.CATEGORY_DEFAULT);
                    notification.putExtra("net.mivorio.dev524178.app498884.extra.FILENAME", fileName);
                    localBroadcast.sendBroadcast(notification);
                    // startSaving refuses a name equal to savingFileName, so the marker must be
                    // cleared before another save of this file can start.
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoading(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            else if ("net.mivorio.dev524178.app498884.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("net.mivorio.dev524178.app498884.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoading(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            else if ("net.mivorio.dev524178.app498884.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("net.mivorio.dev524178.app498884.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoading(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for entries written into a cache file other than the
     * current one; that updater is started from the DOWNLOADED branch of FileDownloaderReceiver.
     * The KEY extra holds the entry's source URI.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev524178.app498884.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("net.mivorio.dev524178.app498884.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("net.mivorio.dev524178.app498884.extra.PATH");
                    // Auto-play once the entry has been saved.
                    if (intent.getBooleanExtra("net.mivorio.dev524178.app498884.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("net.mivorio.dev524178.app498884.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                // A cancelled PendingIntent is ignored, and the rest of the
                                // handling still runs.
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // If the key is still pending, this result ends that download. The key leaves
                    // the set, the set is reset to null when it empties and is recreated by
                    // addPendingDownload, and one foreground slot is released.
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // Broadcast the fact that the download completed.
                        broadcastDownloaded(key, path);
                        // Done, so we can stop using a notification.
                        foregroundCount -= 1;
                        // Clamping at zero keeps unmatched terminal broadcasts from driving the
                        // count negative. At zero the cache is saved if it changed and the
                        // download notification is removed.
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // This is a notification that an item has already been downloaded.
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("net.mivorio.dev524178.app498884.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("net.mivorio.dev524178.app498884.extra.KEY");
                // A cancelled update releases the slot only when the key is pending, and sends
                // nothing to listeners.
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    // Done and cancelled, so we can stop using a notification.
                    foregroundCount -= 1;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if ("net.mivorio.dev524178.app498884.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("net.mivorio.dev524178.app498884.extra.KEY");
                // A failed update behaves like a cancelled one: the slot is released only for a
                // pending key, and no error is broadcast.
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    // Done with an error, so we can stop using a notification.
                    foregroundCount -= 1;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts. A broadcast is acted on when its AUDIO_CACHE_FILENAME
     * names the current cache file or when currentCache already holds the URI.
     * currentCacheFileMatches also lets a terminal result release a foreground slot even without a
     * pending entry.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFileName = intent.getStringExtra("net.mivorio.dev524178.app498884.extra.AUDIO_CACHE_FILENAME");
            // The comparison is against the file name queueDownload stored when the download was
            // queued. After a setCacheFile switch, an older download no longer matches and falls
            // back to the contains check.
            boolean currentCacheFileMatches = cacheFileName != null && cacheFileName.equals(currentFileName);

            if ("net.mivorio.dev524178.app498884.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("net.mivorio.dev524178.app498884.extra.FROM_URI");
                // DOWNLOADING marks the item and adds it to pendingDownloads. The set ignores a
                // URI already present, so a download that queueDownload already added is not
                // counted twice.
                if (fromUri != null && fromUri.length() > 0 && (currentCacheFileMatches || currentCache.contains(fromUri))) {
                    String path = intent.getStringExtra("net.mivorio.dev524178.app498884.extra.TO_PATH");
                    currentCache.setStatus(fromUri, CacheItem.State.DOWNLOADING);
                    addPendingDownload(fromUri);
                    // Re-broadcast the fact that a file is being downloaded.
                    Intent notification = new Intent();
                    notification.setAction("net.mivorio.dev524178.app498884.AudioCache.broadcast.DOWNLOADING");
                    notification.addCategory(Intent.CATEGORY_DEFAULT);
                    notification.putExtra("net.mivorio.dev524178.app498884.extra.FROM_URI", fromUri);
                    notification.putExtra("net.mivorio.dev524178.app498884.extra.TO_PATH", path);
                    localBroadcast.sendBroadcast(notification);
                }
            }
            if ("net.mivorio.dev524178.app498884.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("net.mivorio.dev524178.app498884.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // On completion the entry is flagged as cached and marked DOWNLOADED before
                    // listeners are told, so a listener that queries the item sees its final
                    // state.
                    if (currentCacheFileMatches || currentCache.contains(fromUri)) {
                        String path = intent.getStringExtra("net.mivorio.dev524178.app498884.extra.TO_PATH");
                        currentCache.setFlag(fromUri, true);
                        currentCache.setStatus(fromUri, CacheItem.State.DOWNLOADED);
                        if (intent.getBooleanExtra("net.mivorio.dev524178.app498884.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("net.mivorio.dev524178.app498884.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Read before the entry is removed below, because removal would make
                        // isPendingDownload false. The value decides whether this broadcast
                        // releases a foreground slot.
                        boolean pendingDownload = currentCacheFileMatches || isPendingDownload(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // Broadcast the fact that the download completed.
                        broadcastDownloaded(fromUri, path);
                        // Done and already downloaded, so we can stop using a notification.
                        if (pendingDownload) {
                            foregroundCount -= 1;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // The entry belongs to another cache file: update that saved file so the
                    // entry is available next time it is loaded.
                    if (!currentCacheFileMatches) {
                        String path = intent.getStringExtra("net.mivorio.dev524178.app498884.extra.TO_PATH");
                        // The updater is started only when the cache file name, the URI and the
                        // path are all non-empty.
                        if (cacheFileName != null && !cacheFileName.isEmpty() && fromUri != null && !fromUri.isEmpty() && path != null && !path.isEmpty()) {
                            // Update the saved cache entry in the background.
                            Intent updaterService = new Intent("net.mivorio.dev524178.app498884.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All of the downloader's extras, including any autoplay flag and
                                // PendingIntent, are copied onto the updater intent; the three
                                // extras below are then set over them.
                                updaterService.putExtras(intent.getExtras());
                            }
                            updaterService.putExtra("net.mivorio.dev524178.app498884.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                            updaterService.putExtra("net.mivorio.dev524178.app498884.extra.KEY", fromUri);
                            updaterService.putExtra("net.mivorio.dev524178.app498884.extra.PATH", path);
                            // ContextCompat.startForegroundService uses startForegroundService on
                            // API 26 and later, which requires AudioCacheUpdater to call
                            // startForeground soon after it starts.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterService);
                        }
                    }
                }
            }
            else if ("net.mivorio.dev524178.app498884.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("net.mivorio.dev524178.app498884.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (currentCacheFileMatches || currentCache.contains(fromUri))) {
                    // Missing byte counts default to 0.
                    long progress = intent.getLongExtra("net.mivorio.dev524178.app498884.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("net.mivorio.dev524178.app498884.extra.TOTAL_BYTES", 0);

                    String message;
                    String path = intent.getStringExtra("net.mivorio.dev524178.app498884.extra.TO_PATH");
                    // Show only the file name part of the path.
                    if (path == null) {
                        message = "";
                    } else {
                        message = path;
                        // Example: for the path /data/cache/a.mp3 the last slash is at index 11,
                        // so the text becomes a.mp3. A backslash is tried only when there is no
                        // forward slash, and a path with neither is shown whole.
                        int slashInd = message.lastIndexOf('/');
                        if (slashInd < 0) {
                            slashInd = message.lastIndexOf('\\');
                        }
                        if (slashInd >= 0) {
                            slashInd += 1;
                            message = message.substring(slashInd);
                        }
                    }

                    // The counts are cast to int for setProgress, so byte counts above
                    // Integer.MAX_VALUE wrap. The text and progress stay on the shared builder for
                    // the next notification built from it.
                    Notification progressNotification = getDownloadNotificationBuilder()
                            .setContentText(message)
                            .setProgress((int) total, (int) progress, false)
                            .build();

                    // Posting under the id given to startForeground replaces the foreground
                    // notification in place.
                    notificationManager.notify(R.id.audio_download_notification, progressNotification);
                }
            }
            else if ("net.mivorio.dev524178.app498884.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("net.mivorio.dev524178.app498884.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (currentCacheFileMatches || currentCache.contains(fromUri))) {
                    // The status becomes CANCELLED whenever the item is relevant. The pending
                    // entry and the foreground slot are released only when the file matches or the
                    // URI is pending.
                    currentCache.setStatus(fromUri, CacheItem.State.CANCELLED);
                    if (currentCacheFileMatches || isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // Done and cancelled, so we can stop using a notification.
                        foregroundCount -= 1;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("net.mivorio.dev524178.app498884.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("net.mivorio.dev524178.app498884.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (currentCacheFileMatches || currentCache.contains(fromUri))) {
                    currentCache.setStatus(fromUri, CacheItem.State.ERROR);
                    // Broadcast the fact that there was an error while downloading the file.
                    String errorMessage = intent.getStringExtra("net.mivorio.dev524178.app498884.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        broadcastErrorMessage(fromUri, errorMessage);
                    } else {
                        broadcastError();
                    }
                    if (currentCacheFileMatches || isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // Done with an error, so we can stop using a notification.
                        foregroundCount -= 1;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Each receiver is non-null exactly while it is registered with localBroadcast: onCreate
     * creates and registers it, and onDestroy unregisters it and sets it to null.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Name of the cache file currentCache belongs to. It stays empty until setCacheFile first
     * switches, and it is the default for SAVE_CACHE and LOAD_CACHE.
     */
    private String currentFileName = "";
    /**
     * File a save is running for, or empty. While it is set, startSaving drops a second save of
     * the same name.
     */
    private String savingFileName;
    /**
     * File a normal load is running for, or empty. Loader broadcasts for other names are ignored.
     */
    private String loadingFileName;
    /**
     * A load to start once the running save finishes. The saver receiver starts it and clears the
     * field.
     */
    private String pendingFileName = "";
    /**
     * Compared with lastSaveTime by hasChangedSinceSave: a newer change stamp means unsaved edits.
     * Both start at 0, so nothing counts as changed until a status change or a merge.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Number of outstanding foreground requests. It is raised in startForegroundWithNotification,
     * lowered by each terminal download broadcast, or at once by queueDownload when it queues
     * nothing, and never goes below zero; at zero the cache is saved and the notification removed.
     */
    private int foregroundCount;
    /**
     * URIs whose download was queued or reported as DOWNLOADING and has not yet ended. The field
     * is null rather than an empty set when nothing is pending.
     */
    private Set<String> pendingDownloads;

    /**
     * Static registry from cache file name to its map, shared by every instance of the service and
     * created lazily by registerCacheMap. A ConcurrentHashMap permits access from several threads.
     */
    private static Map<String, AudioCacheMap> sCacheMaps;
    LocalBroadcastManager localBroadcast;

    /**
     * Extra listener that, when non-null, is called after each STATUS_CHANGE broadcast.
     */
    private StatusListener listener;

    /**
     * Attached to every map that becomes currentCache. A delete driven by the map is reported as
     * DELETED on success, or otherwise as an ERROR carrying the localized message.
     */
    private AudioCacheMap.CacheDeleteListener deleteCallback = new AudioCacheMap.CacheDeleteListener() {
        @Override
        public void onDeleteResult(String id, String path, boolean success) {
            if (success) {
                broadcastDeleted(id, path);
            } else {
                broadcastErrorMessage(id, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Field initializers run in declaration order, so deleteCallback is already set here but
     * statusCallback, declared below, is still null; onCreate attaches the status listener
     * afterwards.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(1024, deleteCallback);

    /**
     * Each status change on the attached map stamps lastChangeTime, so any change makes the cache
     * count as unsaved. The change is re-broadcast as STATUS_CHANGE with the state's enum name and
     * the item id.
     */
    private StatusListener statusCallback = new StatusListener() {
        @Override
        public void onStatusChanged(String id, CacheItem.State status) {
            lastChangeTime = System.currentTimeMillis();
            Intent notification = new Intent();
            notification.setAction("net.mivorio.dev524178.app498884.AudioCache.broadcast.STATUS_CHANGE");
            notification.addCategory(Intent.CATEGORY_DEFAULT);
            notification.putExtra("net.mivorio.dev524178.app498884.extra.STATUS", status.name());
            notification.putExtra("net.mivorio.dev524178.app498884.extra.FILE", id);
            localBroadcast.sendBroadcast(notification);
            if (listener != null) {
                listener.onStatusChanged(id, status);
            }
        }
    };

    public AudioCacheService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new LocalBinder built around this service instance.
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // localBroadcast must exist first, because every receiver registers through it and every
        // callback sends through it.
        localBroadcast = LocalBroadcastManager.getInstance(this);
        AudioCacheSettings.init(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. On older versions NotificationCompat
        // ignores the channel id given to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance, with no lights, vibration or badge and no lock-screen content, so
            // repeated progress updates stay quiet.
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // A missing map, or the shared AudioCacheMap.EMPTY instance, is replaced with a fresh map
        // so that this service does not write into EMPTY.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteCallback);
        }
        currentCache.statusListener = statusCallback;

        // The null checks mean each receiver is created and registered once per instance.
        if (downloaderReceiver == null) {
            IntentFilter downloadedFilter = new IntentFilter("net.mivorio.dev524178.app498884.FileDownloader.broadcast.DOWNLOADED");
            downloadedFilter.addAction("net.mivorio.dev524178.app498884.FileDownloader.broadcast.DOWNLOADING");
            downloadedFilter.addAction("net.mivorio.dev524178.app498884.FileDownloader.broadcast.PROGRESS");
            downloadedFilter.addAction("net.mivorio.dev524178.app498884.FileDownloader.broadcast.CANCELLED");
            downloadedFilter.addAction("net.mivorio.dev524178.app498884.FileDownloader.broadcast.ERROR");
            downloadedFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcast.registerReceiver(downloaderReceiver, downloadedFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter saved = new IntentFilter("net.mivorio.dev524178.app498884.AudioCacheSaver.broadcast.SAVED");
            saved.addAction("net.mivorio.dev524178.app498884.AudioCacheSaver.broadcast.CANCELLED");
            saved.addAction("net.mivorio.dev524178.app498884.AudioCacheSaver.broadcast.ERROR");
            saved.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcast.registerReceiver(saverReceiver, saved);
                // The busy markers start out null and are reset to empty here, when their receiver
                // is registered, so the first save or load compares against an empty name.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaded = new IntentFilter("net.mivorio.dev524178.app498884.AudioCacheLoader.broadcast.LOADED");
            loaded.addAction("net.mivorio.dev524178.app498884.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaded.addAction("net.mivorio.dev524178.app498884.AudioCacheLoader.broadcast.CANCELLED");
            loaded.addAction("net.mivorio.dev524178.app498884.AudioCacheLoader.broadcast.ERROR");
            loaded.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcast.registerReceiver(loaderReceiver, loaded);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("net.mivorio.dev524178.app498884.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("net.mivorio.dev524178.app498884.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("net.mivorio.dev524178.app498884.AudioCacheUpdater.broadcast.ERROR");

            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcast.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Unregister the receivers.
        if (downloaderReceiver != null) {
            localBroadcast.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcast.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            localBroadcast.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            localBroadcast.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The save is requested after the receivers are gone, so this instance never receives the
        // saver's result broadcast.
        saveIfChanged();

        // The listeners are detached before the map is dropped, because the map may stay in
        // sCacheMaps after this service is gone.
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent's action; an unknown action does nothing. START_NOT_STICKY means
     * that, if the system kills the service, it is not restarted with a null intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("net.mivorio.dev524178.app498884.AudioCache.action.START")) {
            // Starting the service needs no further work.
        } else if (action.equals("net.mivorio.dev524178.app498884.AudioCache.action.SAVE_CACHE")) {
            // Save the audio cache to a file.
            String filename = intent.getStringExtra("net.mivorio.dev524178.app498884.extra.FILENAME");
            // A missing name falls back to currentFileName. If both are empty, startSaving ignores
            // the request.
            if (filename == null || filename.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    filename = currentFileName;
                }
            }
            // With ONLY_IF_CHANGED set, the save runs only when lastChangeTime is newer than
            // lastSaveTime. Without it, the save is always requested.
            if (!intent.getBooleanExtra("net.mivorio.dev524178.app498884.extra.ONLY_IF_CHANGED", false) || hasChangedSinceSave()) {
                saveCacheFile(filename);
            }
        } else if (action.equals("net.mivorio.dev524178.app498884.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("net.mivorio.dev524178.app498884.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }
            // startLoading ignores an empty name and a name already being loaded.
            startLoading(fileName);
        } else if (action.equals("net.mivorio.dev524178.app498884.AudioCache.action.SET_ITEM")) {
            // Item updates are not handled here.
        } else if (action.equals("net.mivorio.dev524178.app498884.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("net.mivorio.dev524178.app498884.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("net.mivorio.dev524178.app498884.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("net.mivorio.dev524178.app498884.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("net.mivorio.dev524178.app498884.extra.AUTOPLAY_INTENT");
            // Any PendingIntent extra is passed on unchanged with the download.
            this.queueDownload(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("net.mivorio.dev524178.app498884.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("net.mivorio.dev524178.app498884.extra.FROM_URI");
            deleteItem(fromUri);
        }

        return START_NOT_STICKY;
    }

    /**
     * Registers the map under fileName in sCacheMaps and puts only the name in AudioCacheSaver's
     * intent. A request for the file already being saved is dropped, not queued, and an empty name
     * or null map is ignored.
     */
    private void startSaving(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0 && map != null && !fileName.equals(savingFileName)) {
            Intent saverService = new Intent(this, AudioCacheSaver.class);
            AudioCacheService.registerCacheMap(fileName, map);
            saverService.putExtra("net.mivorio.dev524178.app498884.extra.FILENAME", fileName);
            savingFileName = fileName;
            ContextCompat.startForegroundService(AudioCacheService.this, saverService);
        }
    }

    /**
     * A null map removes the entry, and a null or empty name is ignored. A later registration
     * under the same name replaces the earlier map.
     */
    public static void registerCacheMap(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0) {
            if (sCacheMaps == null) {
                sCacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (sCacheMaps != null) {
                if (map != null) {
                    sCacheMaps.put(fileName, map);
                } else {
                    sCacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, before anything has been registered, or when no map is
     * registered under the name.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        AudioCacheMap map = null;
        if (fileName != null && fileName.length() > 0) {
            if (sCacheMaps != null) {
                map = sCacheMaps.get(fileName);
            }
        }
        return map;
    }

    /**
     * Reads the flag that markFileNotFound writes, under the key "notfound_" plus the file name in
     * the AudioCacheService preferences, defaulting to false.
     */
    private static boolean isFileNotFound(Context context, String fileName) {
        boolean notFound = false;
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + fileName, false);
            }
        }
        return notFound;
    }

    /**
     * apply writes to disk asynchronously, but the in-memory preferences hold the flag at once, so
     * an immediate isFileNotFound returns true.
     */
    private static void markFileNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Capacity used when onCreate replaces a missing map; it equals the 1024 used by the field
     * initializer and by switchToFile.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Registers the map before saving, so the registry names it under currentFileName even when
     * startSaving drops the request as a duplicate.
     */
    private void saveCurrentCache() {
        AudioCacheService.registerCacheMap(currentFileName, currentCache);
        saveCacheFile(currentFileName);
    }

    /**
     * Example: a change at time 5000 after a save at 4000 gives true. A save completing at 6000
     * makes it false until the next change.
     */
    private boolean hasChangedSinceSave() {
        return (lastChangeTime > lastSaveTime);
    }

    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            startSaving(currentFileName, currentCache);
        }
    }

    /**
     * Makes the map registered under fileName current. If none is registered, an empty map is
     * installed and registered, the file is loaded, and the old map is replaced whatever merge
     * says. With merge set and a registered map, the outgoing currentCache's entries are copied
     * into it; without merge they are left behind. currentFileName changes in every case.
     */
    private void switchToFile(String fileName, boolean merge) {
        AudioCacheMap map = getCacheMap(fileName);
        if (map == null) {
            // Not loaded yet: start with an empty cache and load the file.
            currentCache = new AudioCacheMap(1024, deleteCallback);
            currentCache.statusListener = statusCallback;
            AudioCacheService.registerCacheMap(fileName, currentCache);
            startLoading(fileName);
        } else {
            map.deleteListener = deleteCallback;
            map.statusListener = statusCallback;
            if (merge && currentCache != null && map != currentCache) {
                map.mergeFrom(currentCache);
            }
            currentCache = map;
        }
        currentFileName = fileName;
    }

    /**
     * The broadcast helpers send through localBroadcast only. Each adds CATEGORY_DEFAULT, so a
     * receiver's filter must list that category, since every category on an intent has to appear
     * in the filter for a match.
     */
    final void broadcastLoaded(String fileName) {
        Intent notification = new Intent();
        notification.setAction("net.mivorio.dev524178.app498884.AudioCache.broadcast.LOADED");
        notification.addCategory(Intent.CATEGORY_DEFAULT);
        notification.putExtra("net.mivorio.dev524178.app498884.extra.FILENAME", fileName);
        localBroadcast.sendBroadcast(notification);
    }

    final void broadcastDownloaded(String fromUri, String path) {
        Intent notification = new Intent();
        notification.setAction("net.mivorio.dev524178.app498884.AudioCache.broadcast.DOWNLOADED");
        notification.addCategory(Intent.CATEGORY_DEFAULT);
        notification.putExtra("net.mivorio.dev524178.app498884.extra.FROM_URI", fromUri);
        notification.putExtra("net.mivorio.dev524178.app498884.extra.TO_PATH", path);
        localBroadcast.sendBroadcast(notification);
    }

    final void broadcastDeleted(String fromUri, String path) {
        Intent notification = new Intent();
        notification.setAction("net.mivorio.dev524178.app498884.AudioCache.broadcast.DELETED");
        notification.addCategory(Intent.CATEGORY_DEFAULT);
        notification.putExtra("net.mivorio.dev524178.app498884.extra.FROM_URI", fromUri);
        notification.putExtra("net.mivorio.dev524178.app498884.extra.TO_PATH", path);
        localBroadcast.sendBroadcast(notification);
    }

    /**
     * Sent by queueDownload instead of DOWNLOADED when the cached file exists, so a cache hit is
     * reported with a different action from a finished download.
     */
    private void broadcastAlreadyInCache(String fromUri, String path) {
        Intent notification = new Intent();
        notification.setAction("net.mivorio.dev524178.app498884.AudioCache.broadcast.ALREADY_IN_CACHE");
        notification.addCategory(Intent.CATEGORY_DEFAULT);
        notification.putExtra("net.mivorio.dev524178.app498884.extra.FROM_URI", fromUri);
        notification.putExtra("net.mivorio.dev524178.app498884.extra.TO_PATH", path);
        localBroadcast.sendBroadcast(notification);
    }

    final void broadcastCancelled(String fileName) {
        Intent notification = new Intent();
        notification.setAction("net.mivorio.dev524178.app498884.AudioCache.broadcast.CANCELLED");
        notification.addCategory(Intent.CATEGORY_DEFAULT);
        notification.putExtra("net.mivorio.dev524178.app498884.extra.FILENAME", fileName);
        localBroadcast.sendBroadcast(notification);
    }

    /**
     * Generic error with an empty FILE extra and no ERROR_MESSAGE. broadcastErrorMessage uses the
     * same action with both extras set.
     */
    final void broadcastError() {
        Intent notification = new Intent();
        notification.setAction("net.mivorio.dev524178.app498884.AudioCache.broadcast.ERROR");
        notification.addCategory(Intent.CATEGORY_DEFAULT);
        notification.putExtra("net.mivorio.dev524178.app498884.extra.FILE", "");
        localBroadcast.sendBroadcast(notification);
    }

    final void broadcastErrorMessage(String file, String message) {
        Intent notification = new Intent();
        notification.setAction("net.mivorio.dev524178.app498884.AudioCache.broadcast.ERROR");
        notification.addCategory(Intent.CATEGORY_DEFAULT);
        notification.putExtra("net.mivorio.dev524178.app498884.extra.ERROR_MESSAGE", message);
        notification.putExtra("net.mivorio.dev524178.app498884.extra.FILE", file);
        localBroadcast.sendBroadcast(notification);
    }

    /**
     * Built once and reused. The builder keeps its values between builds, so each caller sets its
     * own content text before building. The channel id matches the channel created in onCreate.
     */
    private NotificationCompat.Builder getDownloadNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Always saves currentCache whatever name is given. A SAVE_CACHE request naming another file
     * therefore writes the current map to that file and registers it under that name.
     */
    private void saveCacheFile(final String fileName) {
        startSaving(fileName, currentCache);
    }

    /**
     * Starts AudioCacheLoader for a normal load and records the name in loadingFileName. Repeated
     * calls for the same name while it loads do nothing. Unlike the saver, the loader is started
     * with startService, not as a foreground service.
     */
    final void startLoading(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (!fileName.equals(loadingFileName)) {
                Intent loaderService = new Intent(this, AudioCacheLoader.class);
                loaderService.putExtra("net.mivorio.dev524178.app498884.extra.FILENAME", fileName);
                loadingFileName = fileName;
                startService(loaderService);

                if (fileName.equals(pendingFileName)) {
                    pendingFileName = "";
                }
            }
        }
    }

    /**
     * Skipped for an empty name, for the current file, and for a file earlier marked not found;
     * the name must not be null. The load carries MERGE_AND_DELETE and leaves loadingFileName
     * alone, so it can run alongside a normal load.
     */
    public final void mergeCacheFile(String fileName) {
        if (fileName.length() > 0 && !isFileNotFound(this, fileName) && !fileName.equals(currentFileName)) {
            // Load the file so that it gets merged into the current cache and then deleted.
            Intent loaderService = new Intent(this, AudioCacheLoader.class);
            loaderService.putExtra("net.mivorio.dev524178.app498884.extra.FILENAME", fileName);
            loaderService.putExtra("net.mivorio.dev524178.app498884.extra.MERGE_AND_DELETE", true);
            startService(loaderService);
        }
    }

    /**
     * Same name: returns at once. No current name yet: entries gathered so far are merged into the
     * new file's map. Otherwise the current cache is saved under its old name and the switch
     * happens without merging; a null currentCache skips the save. Example: with current file a
     * and a call for b, a is saved, then b is loaded or reused on its own. The name must not be
     * null.
     */
    public final void setCacheFile(String fileName) {
        if (fileName.length() > 0) {
            if (currentCache != null) {
                if (fileName.equals(currentFileName)) {
                    return;
                }
                if (currentFileName == null || currentFileName.length() <= 0) {
                    switchToFile(fileName, true);
                    return;
                }
                saveCurrentCache();
            }
            switchToFile(fileName, false);
        }
    }

    @Override
    public final CacheItem getItem(String id) {
        // currentCache is read once into a local, so the whole call uses one map. After onDestroy
        // an empty item is returned.
        AudioCacheMap itemMap = currentCache;
        if (itemMap == null) {
            return CacheItem.empty();
        }
        return itemMap.getItem(id);
    }

    @Override
    public final boolean deleteItem(String id) {
        if (id == null || id.length() == 0) {
            return false;
        }
        AudioCacheMap itemMap = currentCache;
        if (itemMap == null || !AudioCacheSettings.isEnabled()) {
            return false;
        }
        if (!itemMap.isCached(id)) {
            return false;
        }
        final String toPath = itemMap.getPath(id);
        if (toPath == null || toPath.length() == 0) {
            return true;
        }

        // If the file is already gone, the entry is reset to not cached and READY at once.
        // Otherwise FileDeleteTask deletes it, and the callback resets the entry and broadcasts
        // the result.
        File file = new File(toPath);
        if (file.exists()) {
            final String fromUri = id;
            FileDeleteTask.FileDeleteCallback callback = new FileDeleteTask.FileDeleteCallback() {
                @Override
                public void onDeleteFinished(boolean success) {
                    if (success) {
                        // The itemMap captured above, which stays set after onDestroy or a switch
                        // of cache file.
                        itemMap.setFlag(fromUri, false);
                        itemMap.setStatus(fromUri, CacheItem.State.READY);
                        broadcastDeleted(fromUri, toPath);
                    } else {
                        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
                    }
                }
            };
            FileDeleteTask task = new FileDeleteTask(callback);
            task.execute(toPath);
        } else {
            itemMap.setFlag(id, false);
            itemMap.setStatus(id, CacheItem.State.READY);
        }

        return true;
    }

    /**
     * These accessors return an empty string or false when currentCache is null, which in this
     * service happens only after onDestroy.
     */
    @Override
    public final String getItemPath(String id) {
        String path = "";
        if (currentCache != null) {
            path = currentCache.getPath(id);
        }
        return path;
    }

    @Override
    public final String getItemFileName(String id) {
        String fileName = "";
        if (currentCache != null) {
            fileName = currentCache.getFileName(id);
        }
        return fileName;
    }

    @Override
    public final String getCacheDirectory() {
        String dirPath = "";
        if (currentCache != null) {
            dirPath = currentCache.getDirectory();
        }
        return dirPath;
    }

    @Override
    public final boolean isItemCached(String id) {
        boolean cached = false;
        if (currentCache != null) {
            cached = currentCache.isCached(id);
        }
        return cached;
    }

    @Override
    public final boolean isItemPresent(String id) {
        boolean present = false;
        if (currentCache != null) {
            present = currentCache.contains(id);
        }
        return present;
    }

    /**
     * The setters below do nothing after onDestroy.
     */
    @Override
    public final void setItemFlag(String id, boolean flag) {
        AudioCacheMap itemMap = currentCache;
        if (itemMap != null) {
            itemMap.setFlag(id, flag);
        }
    }

    @Override
    public final void setItemStatus(String id, CacheItem.State status) {
        AudioCacheMap itemMap = currentCache;
        if (itemMap != null) {
            itemMap.setStatus(id, status);
        }
    }

    @Override
    public final void setItemSize(String id, int size) {
        AudioCacheMap itemMap = currentCache;
        if (itemMap != null) {
            itemMap.setSize(id, size);
        }
    }

    @Override
    public final void setItemSizeAndStatus(String id, int size, CacheItem.State status) {
        AudioCacheMap itemMap = currentCache;
        if (itemMap != null) {
            itemMap.setSizeAndStatus(id, size, status);
        }
    }

    /**
     * Returns true when the URI is already pending, already cached with its file present, or newly
     * queued. Returns false for an empty URI, after onDestroy, or when caching is disabled. Every
     * call past the pending check enters the foreground and releases that slot again below unless
     * the URI is left pending, so each queued download holds one slot.
     */
    public final boolean queueDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPendingDownload(fromUri)) {
            return true;
        }

        // startForeground needs a notification, and the content text is reset because the shared
        // builder may still carry a previous file name.
        Notification notification = getDownloadNotificationBuilder()
                .setContentText("")
                .build();

        startForegroundWithNotification(notification);

        boolean started = false;
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            boolean cached = false;
            // With overwrite set, the cached check is skipped, so the file is fetched again.
            if (!overwrite) {
                cached = currentCache.isCached(fromUri);
            }
            if (cached) {
                String path = currentCache.getPath(fromUri);

                // Double-check whether this item is really in the cache.
                File file = new File(path);
                // If the recorded file is gone, started stays false and the item is downloaded
                // again.
                if (file.exists()) {
                    currentCache.setStatus(fromUri, CacheItem.State.READY);
                    // Re-broadcast the fact that the file is in the cache.
                    broadcastAlreadyInCache(fromUri, path);
                    started = true;
                }
            }
            // Reached when the item is not cached, when overwrite was set, or when its file was
            // missing. Nothing is queued while caching is disabled.
            if (!started && AudioCacheSettings.isEnabled()) {
                currentCache.setStatus(fromUri, CacheItem.State.QUEUED);

                // Create the download directory if needed.
                File dir = new File(currentCache.getDirectory());
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                // createPath derives the target path and setPath stores it, so the downloader gets
                // the same path the map now holds.
                String path = currentCache.createPath(fromUri);
                currentCache.setPath(fromUri, path);

                Intent downloadService = new Intent(this, FileDownloader.class);
                downloadService.putExtra("net.mivorio.dev524178.app498884.extra.FROM_URI", fromUri);
                downloadService.putExtra("net.mivorio.dev524178.app498884.extra.TO_PATH", currentCache.getPath(fromUri));
                // The downloader is asked for audio and told to reject text/html.
                // AUDIO_CACHE_FILENAME lets later broadcasts be matched to this cache file; after
                // a switch, the DOWNLOADED branch uses it to update that saved file instead.
                downloadService.putExtra("net.mivorio.dev524178.app498884.extra.ACCEPT_HEADER", "audio/*");
                downloadService.putExtra("net.mivorio.dev524178.app498884.extra.AUTOPLAY", autoplay);
                downloadService.putExtra("net.mivorio.dev524178.app498884.extra.AUDIO_CACHE_FILENAME",
                        currentFileName);
                downloadService.putExtra("net.mivorio.dev524178.app498884.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloadService.putExtra("net.mivorio.dev524178.app498884.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                downloadService.putExtra("net.mivorio.dev524178.app498884.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                downloadService.putStringArrayListExtra("net.mivorio.dev524178.app498884.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                startService(downloadService);
                // Marking the URI pending keeps the foreground slot taken above, and makes a
                // repeat call return early.
                addPendingDownload(fromUri);
                started = true;
            }
        }
        // Only a queued download ends in a broadcast that releases its foreground slot, so any
        // other outcome releases it here.
        if (!isPendingDownload(fromUri)) {
            foregroundCount -= 1;
            if (foregroundCount <= 0) {
                foregroundCount = 0;
                saveIfChanged();
                stopForeground(true);
            }
        }

        return started;
    }

    /**
     * The count is raised before startForeground. Repeat calls reuse the same id, so the
     * notification is replaced rather than added.
     */
    private void startForegroundWithNotification(Notification notification) {
        foregroundCount += 1;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Creates the set lazily; adding a URI already present has no effect.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * False for a null URI or when nothing is pending.
     */
    final boolean isPendingDownload(String fromUri) {
        boolean pending = false;
        if (pendingDownloads != null) {
            if (fromUri != null) {
                pending = pendingDownloads.contains(fromUri);
            }
        }
        return pending;
    }

    @Override
    public final boolean queueDownload(final String id) {
        return queueDownload(id, false, false, null);
    }

    @Override
    public final void cancelDownload(final String id) {
        if (currentCache != null && id != null && id.length() > 0) {
            CacheItem.State status = currentCache.getStatus(id);
            if (status == CacheItem.State.QUEUED || status == CacheItem.State.DOWNLOADING) {
                Intent cancelIntent = new Intent("net.mivorio.dev524178.app498884.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("net.mivorio.dev524178.app498884.extra.FROM_URI", id);
                cancelIntent.putExtra("net.mivorio.dev524178.app498884.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("net.mivorio.dev524178.app498884.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
                startService(cancelIntent);
            }
        }
    }
}

/*
 * Runs playlist load, expand and save requests one at a time on IntentService's worker thread.
 * Callers send intents whose action names the operation. Results go out as local broadcasts, and
 * each status change is also written to private SharedPreferences under the key "STATUS", so other
 * components can poll it through readStatus. A cancel intent is handled in onStartCommand on the
 * main thread, which marks the running loader or expander cancelled. A process-wide static field
 * holds the current playlist: it is set when a load or expand is broadcast, read by expand and
 * save, and replaced by each of those broadcasts.
 */
package net.mivorio.dev524178.app498884;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous
 * playlist operations in a service on a separate handler thread.
 */
public class Audio72774_PlaylistManager extends IntentService {

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel these while
     * onHandleIntent is using them on the worker thread. The same field holds a reader during a
     * load and a writer during a save.
     */
    private volatile Playlist.FileLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Once set by a cancel intent, this stays true for this service instance, so later load and
     * expand requests in the same instance report a cancelled status.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status passed to setStatus; the error and not-loaded broadcasts
     * report it as EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives any one service instance and is shared with every caller in the
     * process through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Serves both as the SharedPreferences file name and as the base of the action and broadcast
     * names. Extra keys use the separate prefix below, which getActionPrefix does not cover.
     */
    private static final String PLAYLIST_MANAGER_OBJECT
            = "net.mivorio.dev524178.app498884.Audio72774.PlaylistManager";
    private static final String PLAYLIST_MANAGER_EXTRA_PREFIX
            = "net.mivorio.dev524178.app498884.PlaylistManager.extra.";

    private static final String PLAYLIST_MANAGER_ACTION_PREFIX = PLAYLIST_MANAGER_OBJECT + ".action.";
    private static final String PLAYLIST_MANAGER_BROADCAST_PREFIX = PLAYLIST_MANAGER_OBJECT + ".broadcast.";

    private static final String ACTION_LOAD = PLAYLIST_MANAGER_ACTION_PREFIX + "LOAD";
    private static final String ACTION_EXPAND = PLAYLIST_MANAGER_ACTION_PREFIX + "EXPAND";
    private static final String ACTION_SAVE = PLAYLIST_MANAGER_ACTION_PREFIX + "SAVE";
    private static final String ACTION_CANCEL = PLAYLIST_MANAGER_ACTION_PREFIX + "CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = PLAYLIST_MANAGER_BROADCAST_PREFIX + "ERROR";
    private static final String EXTRA_STATUS = PLAYLIST_MANAGER_EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = PLAYLIST_MANAGER_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = PLAYLIST_MANAGER_EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILENAME = PLAYLIST_MANAGER_EXTRA_PREFIX + "FILENAME";

    public Audio72774_PlaylistManager() {
        super("Audio72774_PlaylistManager");
    }

    /**
     * Get the text prefix of this service's actions and broadcasts.
     * @return the prefix
     */
    public static String getActionPrefix() {
        // Both the action prefix and the broadcast prefix start with this string, so a receiver
        // can use it to match either kind.
        return PLAYLIST_MANAGER_OBJECT + ".";
    }

    /**
     * Creates an intent that makes this service load a playlist,
     * without checking the playlist's age.
     *
     * @param filename local file name to load.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio72774_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the age check in loadPlaylist, which only applies a positive
        // limit. An intent without this extra gets a one-day limit instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        // The answer comes from the persisted status, so it reflects the last status written by
        // any instance of the service, even after that instance has stopped.
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.EXPANDING;
    }

    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = cw.getSharedPreferences(PLAYLIST_MANAGER_OBJECT, Context.MODE_PRIVATE);
        // A missing key yields UNKNOWN. A stored value must be a PlaylistStatus constant name, as
        // written by saveStatus.
        if (sp != null && sp.contains("STATUS")) {
            String status = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            readStatus = PlaylistStatus.valueOf(status);
        }
        return readStatus;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is a writer, and it is left running so the file is not left
        // half written. A loader that is only reading is marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isStarted() || loader.isRunning())) {
            // Stop loading but if saving let it run to completion.
            loader.state = Playlist.FileLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isStarted() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as soon as the intent arrives, whereas onHandleIntent would
        // only see it after the job now running. The intent is still passed to super and later
        // reaches onHandleIntent as a no-op.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.FileLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * @param intent the Intent supplied in {@link Context#startService(android.content.Intent)},
     *               normally with {@link #ACTION_LOAD}
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before any file work, so polling components see the load in
                // progress.
                setStatus(PlaylistStatus.LOADING);
                final Playlist playlist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the max age is one day.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        AlarmManager.INTERVAL_DAY);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // Covers both a missing and an empty filename; filename may be null here, and
                    // broadcastError then leaves the extra out.
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked after loading and overrides whatever status
                    // loadPlaylist set. A cancelled expander left from an earlier expand in the
                    // same instance also counts as a cancel.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // Loaded.
                        broadcastPlaylistLoaded(playlist, filename);
                    } else {
                        // Not loaded, e.g. stale or not found.
                        broadcastPlaylistNotLoaded(filename);
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Needs a playlist already published by an earlier load or expand broadcast, or by
                // setCurrentPlaylist.
                final Playlist curPlaylist = getCurrentPlaylist();
                if (curPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final boolean saveAfterExpanding;
                final Playlist playlist;
                final String playlistId = curPlaylist.id;
                final int filesResId;
                final int titlesResId;
                final int descriptionsResId;
                final int trackTypesResId;
                final String filename;
                // Each resource id names a string array; the four arrays are passed together to
                // addTracks as the file, title, description and track-type lists.
                filesResId = intent
                        .getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResId = intent
                        .getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsResId = intent
                        .getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResId = intent
                        .getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);

                // An empty filename disables saving. A null filename with the flag set still
                // reaches savePlaylist, which then reports ERROR_SAVING.
                saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(
                        EXTRA_SAVE_AFTER_EXPANDING, false);

                // The check comes before the build, so a cancel that arrived earlier skips
                // expanding entirely.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, curPlaylist.id);
                    playlist = null;
                } else {
                    final Resources res = getResources();
                    if (res == null) {
                        playlist = null;
                    } else {
                        expander = new Playlist.PlaylistExpander(curPlaylist.id, curPlaylist.title);
                        if (expander != null) {
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);
                            // The new playlist keeps the current playlist's id, title, creator,
                            // image, annotation, info and owner class; only its tracks come from
                            // the resource arrays.
                            expander.creator = curPlaylist.creator;
                            expander.image = curPlaylist.image;
                            expander.annotation = curPlaylist.annotation;
                            expander.info = curPlaylist.info;
                            expander.ownerClassName = curPlaylist.ownerClassName;
                            playlist = expander
                                    .addTracks(files, titles,
                                            descriptions, trackTypes)
                                    .build();
                        } else {
                            playlist = null;
                        }
                    }
                }

                // The expander's own flag is checked first, because a cancel can arrive while
                // build() is running and still return a playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Tell the AudioService there's a new playlist.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        broadcastPlaylistExpanded(playlist);
                    }
                    if (saveAfterExpanding) {
                        // Runs on the same worker thread, so status goes from EXPANDED through
                        // SAVING to SAVED or ERROR_SAVING before the next queued intent is
                        // handled.
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // The current playlist is the one saved.
                Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null current playlist or a missing filename ends in ERROR_SAVING inside
                // savePlaylist.
                savePlaylist(playlist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do in onHandleIntent - everything done in onStartCommand.
            }
        }
    }

    /**
     * Loads the playlist from the given file.
     *
     * @param filename                   - filename to load.
     * @param maxAgeOfPlaylistMillisecs  If positive and the playlist is older than this,
     *                                   or dated in the future, then return null.
     */
    private Playlist loadPlaylist(
            String filename,
            long maxAgeOfPlaylistMillisecs) {
        loader = new Playlist.FileLoader();
        if (loader == null) {
            return null;
        }
        Playlist playlist = null;
        try {
            // The time is taken before reading, so the time spent reading does not add to the
            // playlist's age.
            final long nowMillis = System.currentTimeMillis();
            loader.read(this, filename);
            // A cancelled or failed read leaves the status at LOADING and returns null.
            if (!loader.isCancelled() && !loader.isFailed()) {
                long ageMillisecs = nowMillis - loader.timestampMillis;
                // A timestamp in the future gives a negative age and counts as stale. For example,
                // with now at 5,000,000, a timestamp of 1,000,000 and a limit of 3,600,000, the
                // age of 4,000,000 is over the limit, so the result is STALE and null.
                if (maxAgeOfPlaylistMillisecs > 0
                        && (ageMillisecs < 0 || ageMillisecs > maxAgeOfPlaylistMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // Tell the AudioService there's a new playlist.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    private void setStatus(PlaylistStatus status) {
        // The field is set before the SharedPreferences write, so broadcasts sent right after this
        // call report the same status.
        this.status = status;
        // Save status in SharedPreferences, so other components can check it.
        saveStatus("STATUS", status);
    }

    /**
     * Save a status in this service's SharedPreferences.
     *
     * @param key   the key to use when saving
     * @param value the status to save
     */
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences sp = getSharedPreferences(
                PLAYLIST_MANAGER_OBJECT,
                Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString(key, value.name());
                // commit writes synchronously, so the new status is stored before the broadcast
                // that follows is sent.
                spe.commit();
            }
        }
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current playlist is set before sending, so a receiver that calls getCurrentPlaylist
        // gets this playlist.
        Audio72774_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the reason set by loadPlaylist, such as STALE or NOT_FOUND, or LOADING when the
        // read was cancelled or failed without an exception.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        Audio72774_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is always sent; the filename and playlist id are added only when known, so
        // receivers must allow for either being absent.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A missing playlist or filename is reported as ERROR_SAVING before any file is touched.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces any earlier loader with one holding this playlist for writing. With status
        // SAVING, onDestroy leaves this writer running.
        loader = new Playlist.FileLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
            // The saved broadcast carries only the filename; the playlist itself stays in the
            // static current-playlist field.
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

}

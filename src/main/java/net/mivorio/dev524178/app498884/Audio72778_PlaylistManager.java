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
 * IntentService that loads, expands and saves the shared {@link Playlist} and keeps its status in
 * shared preferences.
 *
 * @see Playlist
 */
public class Audio72778_PlaylistManager extends IntentService {

    /**
     * Preferences file that holds the last stored status, so other components can read it through
     * getStatus without binding to the service.
     */
    private static final String PREFS_NAME = "net.mivorio.dev524178.app498884.Audio72778.PlaylistManager";

    /**
     * Key under which setStatus stores the PlaylistStatus constant name.
     */
    private static final String PREF_PLAYLIST_STATUS = "STATUS";

    /** Local broadcast to announce successful playlist saving. */
    public static final String BROADCAST_PLAYLIST_SAVED =
            "net.mivorio.dev524178.app498884.Audio72778.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /** Local broadcast to announce successful playlist loading. */
    public static final String BROADCAST_PLAYLIST_LOADED =
            "net.mivorio.dev524178.app498884.Audio72778.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /** Local broadcast to announce unsuccessful playlist loading. */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "net.mivorio.dev524178.app498884.Audio72778.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /** Local broadcast to announce successful playlist expanding. */
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "net.mivorio.dev524178.app498884.Audio72778.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /** Local broadcast to announce any error in operation */
    public static final String BROADCAST_ERROR =
            "net.mivorio.dev524178.app498884.Audio72778.PlaylistManager.broadcast.ERROR";

    /** Intent action for loading a Playlist. */
    public final static String ACTION_LOAD = "net.mivorio.dev524178.app498884.Audio72778.PlaylistManager.action.LOAD";

    /** Intent action for expanding a Playlist. */
    public final static String ACTION_EXPAND =
            "net.mivorio.dev524178.app498884.Audio72778.PlaylistManager.action.EXPAND";

    /** Intent action for saving a Playlist. */
    public final static String ACTION_SAVE = "net.mivorio.dev524178.app498884.Audio72778.PlaylistManager.action.SAVE";

    /** Intent action for cancelling current Playlist task. */
    public final static String ACTION_CANCEL =
            "net.mivorio.dev524178.app498884.Audio72778.PlaylistManager.action.CANCEL";

    /** Extra tag representing the relative or absolute path to a {@link Playlist} file. */
    private static final String EXTRA_FILENAME = "net.mivorio.dev524178.app498884.PlaylistManager.extra.FILENAME";

    /** Extra tag representing the max age to use before reloading a {@link Playlist}. */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "net.mivorio.dev524178.app498884.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Extra tag representing whether a newly expanded {@link Playlist} should be saved to
     * {@link #EXTRA_FILENAME}.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "net.mivorio.dev524178.app498884.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** Extra tag representing an embedded status string describing a Playlist state. */
    private static final String EXTRA_STATUS = "net.mivorio.dev524178.app498884.PlaylistManager.extra.STATUS";

    /** Extra tag representing an embedded unique id string describing a {@link Playlist}. */
    private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev524178.app498884.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Resource id of a string array of track files used when expanding. It must be present: 0 is
     * never a valid resource id, and getStringArray throws for it.
     */
    private static final String EXTRA_FILES_RES_ID =
            "net.mivorio.dev524178.app498884.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID =
            "net.mivorio.dev524178.app498884.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "net.mivorio.dev524178.app498884.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "net.mivorio.dev524178.app498884.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Volatile because onHandleIntent writes it on the worker thread while onDestroy and
     * onStartCommand read it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** A reference to the current Playlist instance. */
    private static Playlist sharedPlaylist = null;

    /** A reference to the current Playlist loader instance. */
    private volatile Playlist.FileLoader loader;

    /** A reference to the current Playlist expander instance. */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set by a cancel request on the main thread and read by the worker thread. It is never reset,
     * so every later task handled by this instance is treated as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Set in onCreate, before any intent reaches onStartCommand or onHandleIntent.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Builds an explicit intent for loading a {@link Playlist}, containing the relative or absolute path to a
     * {@link Playlist} file.
     * 
     * @param context the context
     * @param playlistFilename the playlist filename, a relative or absolute path.
     * @return Intent load intent ready for use as a parameter to
     *         {@link android.content.Context#startService} or {@link android.app.IntentService#onHandleIntent}
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        // Explicit intent, so only this service receives it.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio72778_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        // A max age of 0 turns off the age check, so a playlist loaded through this intent is
        // never rejected as stale.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Every ACTION_ and BROADCAST_ constant starts with this prefix. The EXTRA_ keys use a
     * different prefix and do not match it.
     */
    public static String getActionPrefix() {
        return "net.mivorio.dev524178.app498884.Audio72778.PlaylistManager.";
    }

    /**
     * IntentService needs a name for its worker thread.
     */
    public Audio72778_PlaylistManager() {
        super("Audio72778_PlaylistManager");
    }

    /**
     * Load a Playlist from the given file.
     * 
     * @param playlistFilename The playlist filename, a relative or absolute path.
     * @param maxAge The max age to use before reloading a Playlist. Zero means ignore age checking.
     * @return The loaded playlist, or null if it could not be loaded or is stale.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAge) {
        // Kept in a field so onStartCommand and onDestroy can cancel a load that is still running.
        loader = new Playlist.FileLoader();
        if (loader != null) {
            Playlist playlist = null;
            PlaylistStatus newStatus = null;
            try {
                // Taken before loading, so the time the load takes does not count toward the
                // playlist's age.
                long now = System.currentTimeMillis();
                loader.read(this, playlistFilename);
                if (loader.isCancelled() || loader.isFailed()) {
                    // On cancel or failure this returns null without touching the status, which
                    // stays LOADING from the caller.
                    return playlist;
                }
                // Example: maxAge 86,400,000 ms and a timestamp 2 hours old give age 7,200,000 ms,
                // so the playlist is FRESH. A timestamp in the future gives a negative age, which
                // counts as stale unless maxAge is 0 or less.
                long age = now - loader.timestampMillis;
                if (maxAge <= 0L || (age >= 0L && age <= maxAge)) {
                    playlist = loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    newStatus = PlaylistStatus.STALE;
                }
            } catch (FileNotFoundException e) {
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e1) {
                e1.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }
            if (newStatus != null) {
                setStatus(newStatus);
            }
            return playlist;
        }
        return null;
    }

    /**
     * Get the current status of the Playlist.
     * 
     * @param contextWrapper the context
     * @return PlaylistStatus the Playlist status
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null && sp.contains(PREF_PLAYLIST_STATUS)) {
            // The stored text must name a PlaylistStatus constant, because valueOf throws for any
            // other string.
            status = PlaylistStatus.valueOf(sp.getString(PREF_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Local broadcast that a Playlist has been saved successfully.
     */
    private void broadcastPlaylistSaved(String playlistFilename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Local broadcast that a Playlist task has produced an error.
     */
    private void broadcastError(String playlistFilename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the current status, so callers must call setStatus before broadcasting. Receivers
        // learn the reason for the error from this extra.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (playlistFilename != null) {
            intent.putExtra(EXTRA_FILENAME, playlistFilename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Save state information, usually about a task being currently handled by IntentService.
     * 
     * @param key The state key
     * @param taskStatus The state value
     */
    private void storeStatus(String key, PlaylistStatus taskStatus) {
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor e = sp.edit();
            if (e != null) {
                e.putString(key, taskStatus.name());
                // commit writes synchronously, so a getStatus call made right after this already
                // sees the new value.
                e.commit();
            }
        }
    }

    /**
     * Stores a reference to a new Playlist.
     */
    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    /**
     * Save a Playlist to the given path.
     * 
     * @param playlistToSave The playlist to save.
     * @param playlistFilename The playlist filename, a relative or absolute path.
     */
    private void savePlaylist(Playlist playlistToSave, String playlistFilename) {
        // A null playlist, or a null or empty filename, skips saving and falls through to
        // ERROR_SAVING.
        if (playlistToSave != null && playlistFilename != null && !"".equals(playlistFilename)) {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the field, but onDestroy does not cancel it while the status is SAVING.
            loader = new Playlist.FileLoader(playlistToSave);
            if (loader == null) {
                return;
            }
            try {
                loader.write(this, playlistFilename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(playlistFilename);
                // Returning here keeps a successful save from reaching the error path below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached when the arguments are invalid, when no loader could be created, or when save
        // throws IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFilename, null);
    }

    /**
     * Stores a reference to the status.
     * 
     * @param taskStatus The Playlist status
     */
    private void setStatus(PlaylistStatus taskStatus) {
        status = taskStatus;
        // Sets the field first and the preference second, so broadcasts and getStatus report the
        // same value.
        storeStatus(PREF_PLAYLIST_STATUS, taskStatus);
    }

    /**
     * Provides a reference to the shared Playlist.
     * 
     * @return Playlist
     */
    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    /**
     * Can be used by activities to determine if expanding is in progress and wait for completion.
     * 
     * @param contextWrapper The context
     * @return boolean True if expanding is in progress, false otherwise
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * Can be used by activities to determine if loading or expanding is in progress and wait for
     * completion.
     * 
     * @param contextWrapper The context
     * @return boolean True if loading or expanding is in progress, false otherwise
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Can be used by activities to determine if saving or expanding is in progress and wait for
     * completion.
     * 
     * @param contextWrapper The context
     * @return boolean True if saving or expanding is in progress, false otherwise
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left to finish, so a write in progress is not abandoned.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isStarted() || loader.isRunning()) {
                loader.state = Playlist.FileLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isStarted() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {

            final String action = intent.getAction();

            // An unrecognised action leaves 0, which matches no case, so the intent is ignored.
            int actionInt = 0x00000000;
            if (ACTION_LOAD.equals(action)) {
                actionInt = 0x00000001;
            } else if (ACTION_EXPAND.equals(action)) {
                actionInt = 0x00000002;
            } else if (ACTION_SAVE.equals(action)) {
                actionInt = 0x00000003;
            } else if (ACTION_CANCEL.equals(action)) {
                actionInt = 0x00000004;
            }
            switch (actionInt) {
                case 0x00000001: {
                    // Stored before the filename is checked, so isLoadingOrExpanding reports true
                    // while this task runs.
                    setStatus(PlaylistStatus.LOADING);

                    String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                    long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);

                    Playlist loadedPlaylist = null;

                    if (playlistFilename == null || "".equals(playlistFilename)) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                        broadcastError(playlistFilename, null);
                        return;
                    } else {
                        loadedPlaylist = loadPlaylist(playlistFilename, maxAgeMilliSecs);
                    }
                    // Cancellation can arrive on the main thread while the load runs, so it is
                    // checked only after loading returns.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                        return;
                    }
                    Intent bIntent;
                    if (loadedPlaylist == null) {
                        bIntent = new Intent();
                        bIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing was loaded: STALE, NOT_FOUND,
                        // ERROR_LOADING, or LOADING when the loader failed.
                        bIntent.putExtra(EXTRA_STATUS, status.name());
                        bIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                        broadcastManager.sendBroadcast(bIntent);
                    } else {
                        if (loadedPlaylist != null) {
                            bIntent = new Intent();
                            bIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast, so receivers calling
                            // getSharedPlaylist see the new playlist.
                            sharedPlaylist = loadedPlaylist;
                            bIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                            bIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            broadcastManager.sendBroadcast(bIntent);
                        }
                    }
                    return;
                }
                case 0x00000002: {
                    setStatus(PlaylistStatus.EXPANDING);

                    // A local copy, so a concurrent setSharedPlaylist cannot change the playlist
                    // during expansion.
                    final Playlist playlist = sharedPlaylist;
                    String currentPlaylistId = null;
                    if (playlist != null) {
                        currentPlaylistId = playlist.id;
                        boolean saveAfterExpanding = false;
                        String[] fileArray = null;
                        String[] titleArray = null;
                        String[] descArray = null;
                        String[] typeArray = null;
                        Playlist expandedPlaylist = null;

                        int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                        int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                        int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                        int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                        String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                        // An empty filename turns off saving after expansion.
                        if (!"".equals(playlistFilename)) {
                            saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                        }
                        if (cancelled) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlist.id);
                        } else {
                            Resources resources = null;
                            if (playlist != null) {
                                resources = getResources();
                            }
                            if (resources != null) {
                                // The expander starts with the id and title of the current
                                // playlist, so the expanded playlist keeps the same id.
                                expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                                if (expander != null) {
                                    fileArray = resources.getStringArray(filesResId);
                                    titleArray = resources.getStringArray(titlesResId);
                                    descArray = resources.getStringArray(descriptionsResId);
                                    typeArray = resources.getStringArray(typesResId);
                                    expander.annotation = playlist.annotation;
                                    expander.creator = playlist.creator;
                                    expander.image = playlist.image;
                                    expander.info = playlist.info;
                                    expander.ownerClassName = playlist.ownerClassName;
                                    expandedPlaylist =
                                            expander.addTracks(fileArray, titleArray, descArray, typeArray).build();
                                }
                            }
                        }
                        // Checked after build, because onStartCommand or onDestroy may cancel the
                        // expander while it runs.
                        if (expander != null && expander.isCancelled()) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, currentPlaylistId);
                        } else {
                            if (expandedPlaylist != null) {
                                setStatus(PlaylistStatus.EXPANDED);

                                AudioService.onPlaylistExpanded(expandedPlaylist);
                                if (expandedPlaylist != null) {
                                    Intent bIntent = new Intent();
                                    bIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                    bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                    // Replaced before the broadcast, so receivers see the expanded
                                    // playlist.
                                    sharedPlaylist = expandedPlaylist;
                                    bIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                    broadcastManager.sendBroadcast(bIntent);
                                }
                                // Runs after the EXPANDED broadcast. The status then moves on to
                                // SAVING and finally to SAVED or ERROR_SAVING.
                                if (saveAfterExpanding) {
                                    savePlaylist(expandedPlaylist, playlistFilename);
                                }
                            } else {
                                setStatus(PlaylistStatus.ERROR_EXPANDING);
                                broadcastError(null, currentPlaylistId);
                            }
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                    return;
                }
                case 0x00000003: {
                    // SAVING is stored before savePlaylist validates its arguments, and
                    // savePlaylist stores it again.
                    setStatus(PlaylistStatus.SAVING);
                    savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                    return;
                }
                // Cancellation is handled in onStartCommand, so nothing is left to do when the
                // queued intent arrives here.
                case 0x00000004: {
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here on the main thread, because in onHandleIntent the cancel would wait
            // behind the task it is meant to stop.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.FileLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stops the service, so onDestroy runs and cancels whatever loader or expander is
                // still pending or running.
                stopSelf();
            }
        }
        // The super call still queues every intent, cancel included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}

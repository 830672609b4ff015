/*
 * Runs playlist work for the app on the single background thread of an IntentService: loading a
 * playlist file, expanding the shared current playlist with tracks listed in string-array
 * resources, and saving it back to a file. Each action intent is handled in order by
 * onHandleIntent, which records progress in a PlaylistStatus that setStatus keeps both in a field
 * and in SharedPreferences, so other components can query it through readStatus and the is…
 * helpers. The loaded or expanded playlist is kept in a static field shared with callers, passed
 * to AudioService, and announced with local broadcasts carrying the extras declared here. A cancel
 * intent is intercepted in onStartCommand on the main thread, so it can flag and stop a loader or
 * expander that the worker thread is still running.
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
 * An {@link IntentService} subclass for handling requests to load, expand or save a playlist in a background thread.
 */
public class Audio72780_PlaylistManager extends IntentService {

    private static final String ACTION_PREFIX
            = "net.mivorio.dev524178.app498884.Audio72780.PlaylistManager.";
    /**
     * Action to load a playlist file
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    /**
     * Action to expand the current playlist from resource arrays
     */
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    /**
     * Action to save the current playlist to a file
     */
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    /**
     * Action to cancel a running operation
     */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_PREFIX
            = "net.mivorio.dev524178.app498884.PlaylistManager.";

    /**
     * Extra keys are package-visible so that callers building request intents and receivers
     * reading the broadcasts use the same names as this service.
     */
    static final String EXTRA_DESCRIPTIONS_RES_ID
            = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_FILENAME
            = EXTRA_PREFIX + "extra.FILENAME";
    static final String EXTRA_FILES_RES_ID
            = EXTRA_PREFIX + "extra.FILES_RES_ID";
    static final String EXTRA_MAX_AGE_MILLISECS
            = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID
            = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING
            = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS
            = EXTRA_PREFIX + "extra.STATUS";
    static final String EXTRA_TITLES_RES_ID
            = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID
            = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    private static final String BROADCAST_PREFIX
            = "net.mivorio.dev524178.app498884.Audio72780.PlaylistManager.broadcast.";
    /**
     * Default action to broadcast when a playlist has been expanded
     */
    static final String BROADCAST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    /**
     * Default action to broadcast when a playlist has been loaded
     */
    static final String BROADCAST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    /**
     * Default action to broadcast when a playlist has not been loaded
     */
    static final String BROADCAST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    /**
     * Default action to broadcast when a playlist error occurs
     */
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    /**
     * Default action to broadcast when a playlist has been saved successfully
     */
    static final String BROADCAST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    /**
     * The status is kept under one key in a private preferences file, so it can be read from any
     * Context in the app even when this service is not running.
     */
    private static final String PREFS_NAME = "net.mivorio.dev524178.app498884.Audio72780.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";
    /**
     * Mirrors the last value written to preferences; read by the broadcast helpers to put the
     * current status into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static so that the playlist survives between service instances and is visible to
     * getCurrentPlaylist callers; replaced only after a successful load or expansion, or by
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Set on the main thread by onStartCommand and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    /**
     * Holds whichever FileLoader was last created for reading or writing, so onStartCommand and
     * onDestroy can mark it cancelled.
     */
    private volatile Playlist.FileLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcastManager;

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so the file is accepted
     * however old it is; without the extra, onHandleIntent would fall back to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent pmIntent = new Intent(
                ACTION_LOAD,
                null, context,
                Audio72780_PlaylistManager.class);
        pmIntent.putExtra(EXTRA_FILENAME, filename);
        pmIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return pmIntent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    public Audio72780_PlaylistManager() {
        super(Audio72780_PlaylistManager.class.getSimpleName());
    }

    /**
     * Returns the playlist only when the read finished without being cancelled or failing and the
     * file is fresh enough; every other path returns null with the status set to STALE, NOT_FOUND
     * or ERROR_LOADING, or left unchanged when the loader was cancelled or failed without
     * throwing.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist pl = null;
        loader = new Playlist.FileLoader();
        if (loader != null) {
            try {
                final long now = System.currentTimeMillis();// we only need ms resolution
                loader.read(this, filename);
                if (!loader.isCancelled()
                        && !loader.isFailed()) {
                    // The time is taken before the read, so read time does not count towards the
                    // age.
                    final long ageMillis = now - loader.timestampMillis;
                    // A negative age means the file timestamp lies after the start of the read.
                    // Example: with maxAgeMillis 86,400,000 (one day) and a timestamp 90,000,000
                    // ms before now, ageMillis exceeds the limit and the status becomes STALE.
                    if (maxAgeMillis > 0L
							&& (ageMillis < 0L || ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return pl;
                    }
                    pl = loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the new playlist before onHandleIntent stores it
                    // in currentPlaylist and broadcasts BROADCAST_LOADED.
                    AudioService.onPlaylistLoaded(pl);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return pl;
    }

    /**
     * Save the given playlist with the specified filename
     *
     * @param currentPlaylist the playlist to save
     * @param filename        the name of the file to save it to
     */
    private void savePlaylist(Playlist currentPlaylist, String filename) {
        // Never assigned, so the error broadcast from this method carries no playlist ID extra.
        String playlistId = null;
        if (currentPlaylist != null
                && filename != null
                && !"".equals(filename)) {
            // A null playlist or a null or empty filename skips the write and ends in ERROR_SAVING
            // below.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.FileLoader(currentPlaylist);
            if (loader == null) {
                return;
            }

            try {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here keeps the success path from falling through to the error status
                // and broadcast.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, playlistId);
    }

    /**
     * Status changes go through here so the field and the stored preference stay equal.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writePreference(PREFS_KEY_STATUS, status);
    }

    private void writePreference(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus call made right after setStatus
                // already sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * The status name is taken from the field, so callers must call setStatus before this to
     * report the right error.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent pbIntent = new Intent();
        pbIntent.setAction(BROADCAST_ERROR);
        pbIntent.addCategory(Intent.CATEGORY_DEFAULT);
        pbIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            pbIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            pbIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(pbIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent pbIntent = new Intent();
        pbIntent.setAction(BROADCAST_SAVED);
        pbIntent.addCategory(Intent.CATEGORY_DEFAULT);
        pbIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(pbIntent);
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; a stored value is always a
     * PlaylistStatus name written by writePreference, so valueOf can resolve it.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus value = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null
                && settings.contains(PREFS_KEY_STATUS)) {
            value = PlaylistStatus.valueOf(settings.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return value;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

	/* package */ static void setCurrentPlaylist(Playlist currentPlaylist) {
         Audio72780_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * These checks read the stored status, not a live flag, so they reflect the last status
     * written by any instance of this service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Needed before any broadcast helper runs, since every broadcast goes through this
        // manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is writing during SAVING is left running; a loader that is started or
        // reading is marked cancelled so its read stops.
        if (status != PlaylistStatus.SAVING
                && loader != null
                && (loader.isStarted()
                || loader.isRunning())
                ) {
            loader.state = Playlist.FileLoader.LoaderState.CANCELLED;
        }
        if (expander != null
                && (expander.isStarted()
                || expander.isRunning())
                ) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Requests arrive one at a time on the worker thread, so only one of these actions runs at
        // a time.
        if (intent != null) {
            final String action = intent.getAction();
            Playlist pl;
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the file may be at most one day old; createLoadIntent passes 0
                // to disable the check.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);

                if (filename == null
                        || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    pl = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result, so a cancel reported by
                    // onStartCommand wins even if a playlist was built.
                    if (cancelled
                            || (loader != null
                            && loader.isCancelled())
                            || (expander != null
                            && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (pl != null) {
                            if (pl != null) {
                                Intent pbIntent = new Intent();
                                pbIntent.setAction(BROADCAST_LOADED);
                                pbIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The shared playlist is replaced before receivers of
								// BROADCAST_LOADED are notified, so they can read it through
								// getCurrentPlaylist.
								currentPlaylist = pl;
                                pbIntent.putExtra(EXTRA_FILENAME, filename);
                                pbIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                                broadcastManager.sendBroadcast(pbIntent);
                            }
                        } else {
                            Intent pbIntent = new Intent();
                            pbIntent.setAction(BROADCAST_NOT_LOADED);
                            pbIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells receivers why nothing was loaded, for example STALE
                            // or NOT_FOUND.
                            pbIntent.putExtra(EXTRA_STATUS, status.name());
                            pbIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(pbIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion needs a playlist from an earlier load or from setCurrentPlaylist;
                // without one it fails at once with ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                pl = null;
                final Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String playlistId = (currentPlaylist != null)
                            ? currentPlaylist.id
                            : null;
                    int filesResId = 0;
                    int titlesResId = 0;
                    int descrsResId = 0;
                    int typesResId = 0;
                    String filename = null;
                    boolean doSave = false;
                    // Load playlist info that does NOT change at runtime
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descrsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving is requested only when the flag is set and the filename is not empty;
                    // a null filename still passes this test, and savePlaylist then reports
                    // ERROR_SAVING.
                    doSave = (!"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // Load static playlist info into expander
                    Resources res = null;
                    // A cancel that arrived before expansion starts skips the resource reads
                    // entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, ((currentPlaylist != null)
							    ? currentPlaylist.id
							    : null));
                    } else if (currentPlaylist != null
                            && (res = getResources()) != null) {
                        expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                        if (expander != null) {
                            // Each ID must name an existing string array; getStringArray throws
                            // Resources.NotFoundException otherwise, and this method does not
                            // catch it.
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descrs = res.getStringArray(descrsResId);
                            String[] types = res.getStringArray(typesResId);
                            // Save static playlist info into expander for transfer to playlist
                            expander.creator = currentPlaylist.creator;
                            expander.image = currentPlaylist.image;
                            expander.info = currentPlaylist.info;
                            expander.annotation = currentPlaylist.annotation;
                            expander.ownerClassName = currentPlaylist.ownerClassName;
                            // Expand current playlist
                            pl = expander
                                    .addTracks(files, titles, descrs, types)
                                    .build();
                        }
                    }


                    // Checked first so that a cancel that arrived during addTracks or build is
                    // reported even if a playlist came back.
                    if (expander != null
                            && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (pl != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist before the static field is
                        // switched to it.
                        AudioService.onPlaylistExpanded(pl);
                        if (pl != null) {
                            Intent pbIntent = new Intent();
                            pbIntent.setAction(BROADCAST_EXPANDED);
                            pbIntent.addCategory(Intent.CATEGORY_DEFAULT);
						    Audio72780_PlaylistManager.currentPlaylist = pl;
                            pbIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                            broadcastManager.sendBroadcast(pbIntent);
                        }
                        // Saving runs only after receivers have been told about the expansion, and
                        // its outcome is reported through its own SAVED or error broadcast.
                        if (doSave) {
                            savePlaylist(pl, filename);
                        }
                    } else {
                        // Reached when resources were unavailable or the expander produced no
                        // playlist.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current at the moment this request is handled,
                // including one set by an earlier expansion.
                savePlaylist(getCurrentPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel can reach a loader
        // or expander that onHandleIntent is still running.
        if (intent != null
                && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.FileLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping the service also leads to onDestroy, which cancels any loader or expander
            // that is still active.
            stopSelf();
        }
        // The cancel intent is still queued by the superclass, but onHandleIntent does nothing for
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}

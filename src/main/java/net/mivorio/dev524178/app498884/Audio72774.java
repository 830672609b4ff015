package net.mivorio.dev524178.app498884;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio72774 extends MivorioActivity
        implements View.OnClickListener, TrackListAdapter.OnTrackClickListener, TrackListAdapter.OnTrackMenuListener {
    private static boolean featureEnabled = true;
    /**
     * Static, so one helper serves every instance of this screen; isParentReachable is its only
     * user in this class.
     */
    private static MivorioActivity.ActivityThemeHelper activityHelper = new MivorioActivity.ActivityThemeHelper();

    /**
     * refreshTrackList installs a TrackListAdapter here, and playTrack and the service connection
     * cast the adapter back to that type.
     */
    protected RecyclerView recyclerView;
    /**
     * Kept so saveListIndex can read the first fully visible row and restoreListIndex can scroll
     * back to it.
     */
    protected LinearLayoutManager layoutManager;

    // PlaylistManager:
    private Playlist playlist;

    // AudioService:
    private AudioService audioService;
    /**
     * Set as soon as bindService is called, before onServiceConnected arrives. onStart checks it
     * so a second bind is not issued while one is pending, and onStop unbinds when either this or
     * serviceBound is set.
     */
    private boolean bindRequested;
    /**
     * Each receiver field is null while unregistered. onStart creates and registers a receiver
     * only when its field is null, and onStop unregisters it and clears the field, so
     * registrations stay paired.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    // AudioCacheService:
    private boolean cacheBound;
    private IAudioCache cacheServiceBinding;
    /**
     * Set by cacheServiceConnection. Most cache actions check it for null and then start
     * AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;

    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean configChanging;
    /**
     * True when the track resources call for expansion through the playlist manager instead of
     * being built in place. It gates the load in onCreate, the save in onStop and the status check
     * in onRestart, and it is carried across recreation in the saved state.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is saved and restored with
     * the instance state.
     */
    private boolean needRefreshAction;
    /**
     * Records that the refresh progress was requested before the refresh menu item existed, so
     * that onCreateOptionsMenu can expand the action once the item is there.
     */
    private boolean progressWhenReady;
    private LocalBroadcastManager broadcastManager;
    /**
     * Asks for track 0 to start once both the service and the playlist are available; whichever of
     * onServiceConnected and refreshTrackList acts on it clears it.
     */
    private boolean autoPlayPending;

    /**
     * The view of dialog 2, inflated in onCreateDialog and read by onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * True while dialog 2 should be on screen. Both dialog buttons clear it, and a restored true
     * value makes onCreate load the cached playlist with a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * The track whose info is being fetched. It is saved as a parcelable, so a recreated screen
     * can restart the request when dialog 3 is prepared again.
     */
    AudioItem pendingTrackItem;
    /**
     * The loader that is running for the info request, if any. Cancelling the progress dialog or
     * destroying the screen cancels it and clears this field.
     */
    MetadataTask currentMetadataTask;
    /**
     * The uri of the last live-stream status page whose load failed. isNewHtml returns false for
     * that uri, so the info dialog opens with no new request.
     */
    volatile String lastBadHtml;
    /**
     * The texts shown in dialog 2. applyTrackInfo writes them, onPrepareDialog reads them, and the
     * instance state carries them across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The scroll offset of the dialog's scroll view. It is captured on save, reapplied after the
     * description is set, and reset to 0 for each newly loaded track.
     */
    int trackInfoScrollY;

    private int toolbarColor;
    private int displayRotation = -1;
    /**
     * The index from the AutoPlayTrack extra on a fresh start, or -1 for none. It is consumed
     * once, by onServiceConnected or refreshTrackList, whichever first sees both the service and
     * the playlist.
     */
    private int autoPlayTrack = -1;

    /**
     * One Toast is reused, and showToast replaces its text on each call.
     */
    private Toast toast = null;

    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when that item is
     * removed. expandRefreshAction and collapseRefreshAction test it before touching the action
     * view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Reread from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;

    /**
     * applyColors replaces both tints. activeTint colours the transport controls and the time
     * texts, and inactiveTint colours the shuffle and repeat icons when their mode is off.
     */
    private int activeTint = 0xdfffffff;
    private int inactiveTint = 0xdfffffff;

    /**
     * True from onServiceConnected until onServiceDisconnected or onStop. playTrack uses it to
     * decide between binding and just refreshing the UI.
     */
    private boolean serviceBound = false;

    /**
     * The last text given to setTrackTitleText. It is saved with the state and compared with the
     * no_track string to decide whether a new title may overwrite it.
     */
    private String statusText;

    /**
     * Toggled by each blink tick; a tick shows the time view when this is true and hides it
     * otherwise.
     */
    private boolean blinkVisible = false;

    /**
     * These flags gate both the context-menu entries and their handlers, so an entry that is not
     * offered is also ignored if selected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * True if we will show a Share icon in the action bar
     */
    private boolean shareActionEnabled = true;

    /**
     * A value of -1 means no request. The pair is held across the rationale dialog, the system
     * settings screen and the permission result, and each of those paths resets both values to -1
     * when the request ends.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Resolved once in onCreate while still -1, and used to look up the app name for the default
     * share text.
     */
    int themeId = -1;

    /**
     * Created with the activity on the main thread, so the runnables posted through it run there.
     * The metadata callbacks use it to reach the dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * Lower-cases the literal, giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Playback UI updates and most service commands depend on this check. The service must be
     * bound and hold a playlist that isSame as this screen's playlist; otherwise the controls show
     * idle and AudioServiceReceiver ignores the broadcasts.
     */
    private boolean isPlaylistInService() {
        return (audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist()));
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio72774_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Each tick flips the current-time view between visible and invisible. blinkVisible starts
     * false, so the first tick hides the time and the second shows it. The timer starts on Paused,
     * and stopBlink ends it and leaves the time visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * A negative position carries no row and is ignored.
     */
    @Override
    public void onTrackClick(int position) {
        if (position < 0)
            return;

        playTrack(position);
        final String actionName = getEventName();
        final String eventName = getActivityTitleForAnalytics();
    }

    /**
     * Polls the service once a second while it plays. The runnable reposts itself only when
     * isPlaying is true, so pausing or stopping ends the loop after at most one more tick.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPos = audioService.getPosition();
                    // A position of -1 means the service reports none; the bar still receives the
                    // value, while the text reads 0:00.
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormatter.format(seekPos));
                    } else {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Joins this screen's playlist with the service's playlist when the bind completes, and then
     * starts any pending auto-play.
     */
    private ServiceConnection playlistConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries the service through a reference that may yield null, which the
            // later null checks allow for.
            LocalBinder binder = (LocalBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();
            // A service left paused on this playlist starts the blink again, because onStop
            // stopped it.
            if (audioService != null && isPlaylistInService() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null)
                    blinkTimer.start();
            }

            // If the service has no tracks, it is given this playlist from the start. If the
            // service already plays an identical playlist, this screen adopts the service's
            // instance so both sides share one current index and order. A different playlist in
            // the service is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setKeepPosition(false);
                } else if (playlist.isSame(servicePlaylist)) {
                    // The playlists match; use the service's instance.
                    playlist = servicePlaylist;
                    audioService.resumePosition = 0;
                    audioService.setKeepPosition(false);
                    // The adapter is pointed at the adopted instance so the rows reflect the
                    // service's state.
                    TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }

                // An explicit index wins over the pending start of track 0. Both markers are
                // cleared, so a later refreshTrackList does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The icons come from the saved preferences, which onCreate may have read before the
            // service was reachable.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the bound flag is cleared here; audioService keeps its last value.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }

    };

    /**
     * Sets the primary cache file first and then merges this screen's own cache file into it, so
     * the merge targets the file just chosen.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            audioCacheService.setCacheFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Audio72774_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheServiceBinding = null;
        }

    };

    /**
     * Builds the controls and list, restores the instance state, and then either starts an
     * asynchronous playlist load, builds the playlist from resources, or waits for a manager that
     * is already busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio72774_activity_title);

        // The music controls come from a stub. setInflatedId(View.NO_ID) lets the inflated layout
        // keep its own id, which onToolbarSwatchReady looks up as R.id.music_controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are kept in fields so updatePlayPauseButtons can switch their
        // visibility; every control sends its clicks to onClick.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Rows have a fixed size, and layoutManager is kept for saving and restoring the scroll
        // position.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = AppInfo.getThemeId(this);
        }

        // When set, this keeps the cached-playlist load below from using its one-day max age.
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved request means the activity was recreated mid-load. restoringTrackInfo
            // then prevents the cached-playlist load from passing its one-day max age.
            if (pendingTrackItem != null)
                restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The restored title is shown at once, so it stays on screen before the service
            // reconnects and sends new text.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            // Restores a refresh progress that was requested before the menu existed;
            // onCreateOptionsMenu expands it.
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        // Only a fresh start acts on the extras; a recreated screen has already played the track.
        if (intent != null && savedInstanceState == null) {
            // -1 means no auto-play was requested.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            final boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Cleared on every create; only an explicit AutoPlayTrack index can start playback from
        // this method.
        autoPlayPending = false;
        // When the manager is not already working on this playlist, the resources decide between
        // loading, which replies by broadcast, and building the playlist synchronously here.
        if (!Audio72774_PlaylistManager.isExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio72774_track_types, R.array.Audio72774_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // One day. When the track info dialog or a pending track request is being restored,
                // 0 is passed instead.
                startPlaylistLoad(
                        (!showingTrackInfo && !restoringTrackInfo)
                        ? AlarmManager.INTERVAL_DAY : 0);
            } else {
                // The resources are turned into a playlist in place; the path matches the one
                // expandPlaylist uses, so both routes yield the same playlist identity.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Audio72774/playlist_498884_524178_72774";
                Playlist.PlaylistExpander resourceExpander = playlistExpander.fromResources(this, R.array.Audio72774_track_files,
                        R.array.Audio72774_track_titles,
                        R.array.Audio72774_track_descriptions,
                        R.array.Audio72774_track_types);
                // The modes come from the saved preferences, so a rebuilt list keeps the user's
                // choice.
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();

                // The service is usually not yet bound at this point, so any auto-play waits for
                // onServiceConnected.
                refreshTrackList();

            }
        } else {
            // Only a fresh start recomputes these flags; a recreated screen keeps the values
            // restored above.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio72774_track_types, R.array.Audio72774_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The menu does not exist yet, so this only records that progress should appear once
            // it is built.
            if (Audio72774_PlaylistManager.isLoadingOrExpanding(this)) {
                expandRefreshAction();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adView = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adView);

        // The rotation is recorded only when a default display is available; otherwise it stays
        // -1.
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 asks applyColors to derive the tints from the toolbar theme, until
        // onToolbarSwatchReady supplies a real text colour.
        applyColors(-1);

    }

    /**
     * Sends the LOAD action with the playlist file name and the max age, passed through unchanged;
     * onCreate passes a day or 0, and onRestart passes a day. PlaylistManagerReceiver handles the
     * broadcasts that follow.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("net.mivorio.dev524178.app498884.Audio72774.PlaylistManager.action.LOAD", null, this,
                Audio72774_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev524178.app498884.PlaylistManager.extra.FILENAME", "Audio72774_playlist.json");
        intent.putExtra("net.mivorio.dev524178.app498884.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Registered in onStart for the two SetRingtoneService actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // No feedback is shown for either result.
            if ("net.mivorio.dev524178.app498884.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("net.mivorio.dev524178.app498884.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies the playlists that the manager loads or expands, starts an expansion when loading
     * fails, and ends the refresh progress on an expansion error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("net.mivorio.dev524178.app498884.Audio72774.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is computed before the playlist field is replaced, so it compares the
                // service's playlist with the old local one. A service with no playlist or the
                // same playlist takes the new one; a service playing something else keeps it.
                boolean resetPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService
                        .getPlaylist().isSame(playlist)));
                // The saved modes override whatever the loaded file carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio72774_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The playlist field already points at the loaded playlist here, which
                    // mergePlaylist relies on when it compares playlists.
                    mergePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A loaded playlist is written back at once. The expanded case below skips
                    // this because its EXPAND request already asked for a save.
                    savePlaylist();
                    if (resetPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    // The full UI refresh and the blink check run only on load, where the service
                    // may already be paused on this playlist.
                    updatePlaybackUi();
                    if (audioService != null && isPlaylistInService()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null)
                                blinkTimer.start();
                        }
                    }
                }
            } else if ("net.mivorio.dev524178.app498884.Audio72774.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt from the resources.
                expandPlaylist();
            } else if ("net.mivorio.dev524178.app498884.Audio72774.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean resetPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService
                        .getPlaylist().isSame(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio72774_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (resetPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // Progress ends even when the manager supplied no playlist.
                collapseRefreshAction();

            } else if ("net.mivorio.dev524178.app498884.Audio72774.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.mivorio.dev524178.app498884.Audio72774.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must be one of PlaylistStatus's names for valueOf; only
                // ERROR_EXPANDING changes the UI.
                final String statusString = intent.getStringExtra("net.mivorio.dev524178.app498884.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            collapseRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    @SuppressWarnings("unused")
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reflects the service's broadcasts in the controls, but only while the service holds this
     * screen's playlist; broadcasts for any other playlist return at once.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlaylistInService()) {
                return;
            }
            if ("net.mivorio.dev524178.app498884.broadcast.STATE_CHANGED".equals(action)) {
                final String statusString = intent.getStringExtra("net.mivorio.dev524178.app498884.extra.STATE");
                @SuppressWarnings("unused")
                final int type = intent.getIntExtra("net.mivorio.dev524178.app498884.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlaybackState constant for valueOf.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(statusString);
                switch (newState) {
                    // During preparation the pause button already shows and the bar restarts at 0,
                    // so the controls answer before audio begins.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // updatePlaybackUi reads the duration and restarts progressUpdater, which
                    // stopped while not playing.
                    case Playing:

                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();

                        break;

                    // A pause leaves the bar where it is and starts the blink on the time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;

                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // A stopped track clears the title unless the title already reads
                        // no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                }
                // The rows are redrawn because they show the playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();

            } else if ("net.mivorio.dev524178.app498884.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing extra moves the bar to 0.
                    int seekPos = intent.getIntExtra("net.mivorio.dev524178.app498884.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }
            } else if ("net.mivorio.dev524178.app498884.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty or missing text shows no_track. A stopped service blanks the title instead
                // of showing the new text, unless no_track is already displayed; for example,
                // after Stopped set the title to "", a later text "Song" is also turned into "".
                String nowPlayingText = intent.getStringExtra("net.mivorio.dev524178.app498884.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);
                else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitleText(nowPlayingText);
            } else if ("net.mivorio.dev524178.app498884.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.mivorio.dev524178.app498884.broadcast.ERROR".equals(action)) {
                // The error message replaces the title; a null message leaves the title as it is.
                final String statusString = intent.getStringExtra("net.mivorio.dev524178.app498884.extra.ERROR_MESSAGE");
                if (statusString != null)
                    setTrackTitleText(statusString);
            }
        }
    }

    /**
     * onStop clears seekBar, so the view is looked up again before use.
     */
    private void resetSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * Binds the service once per start, registers the receivers, and shows the idle state until
     * the connection callback fills in real values.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested keeps a second onStart, or playTrack, from issuing another bind before the
        // first one connects.
        if (!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;

                Intent intent = new Intent("net.mivorio.dev524178.app498884.audio.action.START", null, this,
                        AudioService.class);
                intent.putExtra("net.mivorio.dev524178.app498884.extra.PLAYER_TYPE", 0);
                bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // The receivers use LocalBroadcastManager, so only broadcasts sent inside this process
        // reach them.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev524178.app498884.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev524178.app498884.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev524178.app498884.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev524178.app498884.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev524178.app498884.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev524178.app498884.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev524178.app498884.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev524178.app498884.Audio72774.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev524178.app498884.Audio72774.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev524178.app498884.Audio72774.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev524178.app498884.Audio72774.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev524178.app498884.Audio72774.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Until the service connects, isPlaylistInService is false, so this shows the idle
        // controls.
        updatePlaybackUi();
    }

    /**
     * True only when the external storage state is MEDIA_MOUNTED; setAsRingtone requires it.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Shows the current playlist in the list, restores the scroll position and consumes any
     * pending auto-play.
     */
    private void refreshTrackList() {
        if (recyclerView == null)
            return;

        // The first call creates the adapter with this screen as its click and menu listener;
        // later calls only swap the playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio72774));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        restoreListIndex();

        // Now handle auto-play, if any.
        if (playlist != null && audioService != null) {
            // Auto-play interrupts nothing: it starts only if the service is stopped, or paused on
            // a different playlist. For example, a paused service holding this same playlist keeps
            // its position, and the request is still dropped.
            if (autoPlayTrack >= 0) {
                boolean equalPlaylists = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !equalPlaylists)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean equalPlaylists = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !equalPlaylists)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Sets the seek bar, times, title and buttons from the service, or shows idle values when the
     * service is absent or holds another playlist.
     */
    private void updatePlaybackUi() {
        // The bar is looked up again on every call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Idle view: the bar is disabled at 0, both times read 0:00 and the title reads
            // no_track.
            if (audioService == null || !isPlaylistInService()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                seekBar.setEnabled(true);

                // The duration and position are known only once a track is loaded; before that the
                // bar just sits at 0.
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when no real title is shown, so
                    // an error or status text from a broadcast is kept.
                    if (trackTitleView == null
                            || statusText == null
                            || statusText.equals(getString(R.string
                            .no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int seekPos = audioService.getPosition();
                    String pos = "";
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        pos = TimeFormatter.format(seekPos);
                    } else {
                        seekBar.setProgress(0);
                        pos = "0:00";
                    }
                    setCurrentTimeText(pos);

                    // A duration of -1 shows 0:00.
                    int trackLength = audioService.getDuration();
                    setTotalTimeText((trackLength != -1) ? TimeFormatter.format(trackLength) : "0:00");
                    // While playing, progressUpdater takes over the bar a second later.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek, and only when the service still plays this playlist; the
                // time text follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {

                            if (isPlaylistInService())
                                audioService.seekTo(progress);

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });
                // The final button state comes from the service.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Saves the list position, and playback state for the playlist, on every pause.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListIndex();
        configChanging = false;
    }

    /**
     * On return to an expandable playlist, the manager's stored status decides what happens:
     * EXPANDED rebuilds the list from resources, SAVED reloads the file with a one-day max age,
     * and any other status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onRestart();
            PlaylistStatus status = Audio72774_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(AlarmManager.INTERVAL_DAY);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Each key here is read back in onCreate; the key names must match there.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending request is stored only when one exists, so a restored null means no request.
        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // last stored offset is written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Runs when the activity is kept across a configuration change; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Reloads the content ad into the same container that onCreate filled.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adView = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adView);
    }

    /**
     * Saves the playlist when possible, stops background work, ends the binding and the receivers,
     * and drops cached views so the next start looks everything up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        // The save is skipped while the manager is saving or expanding.
        if (playlistExpandable) {
            if (!Audio72774_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Cancelling ends the background loop at its next item check.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // bindRequested is reset together with serviceBound, so the next onStart binds again. A
        // pending bind is undone too.
        if (serviceBound || bindRequested) {
            unbindService(playlistConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // These lookups are repeated lazily by setTrackTitleText and updatePlaybackUi.
        trackTitleView = null;
        seekBar = null;
        // Any refresh progress is cleared, so the menu shows no progress that nothing will end.
        collapseRefreshAction();
        // A paused service starts the blink again when the next start reconnects.
        stopBlink();
    }

    /**
     * Stops any running metadata loader before the activity goes away.
     */
    @Override
    public void onDestroy() {
        if (currentMetadataTask != null) {
            currentMetadataTask.cancel(true);
            currentMetadataTask = null;
        }
        pendingTrackItem = null;

        // The service reference is dropped before the superclass finishes destruction.
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * -1 means no background colour was found, and the controls keep their colour; the text colour
     * is passed on as is.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarBackgroundColor, int textColor) {
        if (toolbarBackgroundColor != -1) {
            toolbarColor = toolbarBackgroundColor;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null)
                musicControlsLayout.setBackgroundColor(toolbarColor);
        }
        applyColors(textColor);
    }

    /**
     * Computes activeTint and inactiveTint and applies them to every control.
     */
    private void applyColors(int textColor) {
        // -1 asks for the text colour that ThemeUtils derives from the toolbar theme's colour; if
        // the theme attribute does not resolve, activeTint keeps its last value.
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                int themeColor = ThemeUtils.getThemeColor(this, toolbarTheme);
                activeTint = ThemeUtils.getTextColor(themeColor);
            }
        } else {
            activeTint = textColor;
        }
        // inactiveTint starts equal to activeTint and is dimmed against the theme colour only when
        // the toolbar theme resolves.
        inactiveTint = activeTint;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            int themeColor = ThemeUtils.getThemeColor(this, toolbarTheme);
            inactiveTint = ThemeUtils.getDimmedColor(themeColor, activeTint);
        }
        // The transport buttons and time texts take the active tint, while shuffle and repeat
        // start with the inactive one until their update methods set the tint from the mode.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }
        ImageView prevImageView = (ImageView) findViewById(R.id.prev);
        if (prevImageView != null) {
            prevImageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImageView = (ImageView) findViewById(R.id.next);
        if (nextImageView != null) {
            nextImageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImageView != null) {
            shuffleImageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            repeatImageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Turns each control into a service intent or a local playlist change.
     */
    @Override
    public void onClick(View v) {
        if (v == null)
            return;
        int id = v.getId();

        if (id == R.id.play) {

            if (audioService != null) {
                // Play hands this playlist to the service first, so the button always plays this
                // screen's list from its current index, or index 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                intent.putExtra("net.mivorio.dev524178.app498884.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("net.mivorio.dev524178.app498884.extra.PLAYER_TYPE", 0);
                startService(intent);

                final String actionName = getEventName();
                final String eventName = getActivityTitleForAnalytics();
            }

        } else if (id == R.id.pause) {

            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }

        } else if (id == R.id.stop) {

            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }

        } else if (id == R.id.prev) {

            // When the service holds this playlist, it moves the track; otherwise only the local
            // index moves and the rows are redrawn, without playback.
            if (isPlaylistInService()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.next) {

            if (isPlaylistInService()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.PlaylistAddMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles through OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Shows exactly one of the two buttons, when it exists: pause only while playing this screen's
     * playlist, and play otherwise.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPlayIndicator = playing && isPlaylistInService();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPlayIndicator)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPlayIndicator)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing until the time view has been found; otherwise it stops the timer and leaves the
     * time visible.
     */
    private void stopBlink() {
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Brings the cache states of the playlist's items in line with the cached files and the player.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * doInBackground reads owner's fields from a background thread, so owner must be set
         * before the task runs.
         */
        Audio72774 owner;

        /**
         * Returns true when any cache entry changed, so the rows need a redraw.
         */
        @Override
        protected final Boolean doInBackground(Void... dummy) {
            boolean refreshNeeded = false;
            // Nothing is synced without both a playlist and a cache service.
            if (owner.playlist != null && owner.audioCacheService != null) {
                final boolean cachingEnabled = CacheSettings.isCachingEnabled();
                final boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

                // With a service, playback states are synced as well as cache flags; without one,
                // the loop further down only matches the flags to the files.
                if (owner.audioService != null) {
                    boolean isPlaylist = owner.playlist.isSame(owner.audioService.getPlaylist());
                    // When the service holds another playlist, the current item comes from
                    // AudioItem.empty(), which the isSameAs checks below compare against.
                    AudioItem currentItem = isPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    for (int i = 0, count = owner.playlist.size(); i < count; i++) {
                        // Checked per item, so cancelling in onStop ends the loop quickly.
                        if (isCancelled())
                            break;

                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean currentlySelectedItemSyncedToService = item.isSameAs(currentItem);
                            if (!owner.audioCacheService.isItemPresent(uri)) {
                            } else {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                                // A flagged entry whose file is gone, or whose caching is
                                // disabled, loses its flag.
                                if (cacheItem.cached) {
                                    final boolean fileCached = cachingEnabled && owner.isFileCached(cacheItem.fileName);
                                    if (!fileCached) {
                                        owner.audioCacheService.setItemFlag(uri, false);
                                        refreshNeeded = true;
                                    }
                                } else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                    // A finished download is flagged if its file exists; otherwise
                                    // it is set back to NONE.
                                    final boolean fileCached = cachingEnabled && owner.isFileCached(cacheItem.fileName);
                                    if (fileCached) {
                                        owner.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.State.NONE);
                                    }
                                    refreshNeeded = true;
                                }
                                // The state is read from the entry fetched above.
                                final CacheItem.State state = cacheItem.state;
                                // With auto-download on, queued cacheable tracks that are not live
                                // streams are queued again.
                                if (autoDownloadEnabled && state == CacheItem.State.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        owner.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if (state == CacheItem.State.PLAYING || state == CacheItem.State.STREAMING) {
                                    // A row still marked as playing or streaming becomes STOPPED
                                    // unless it is the item the service is currently on.
                                    if (!isPlaylist || !currentlySelectedItemSyncedToService) {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.State.STOPPED);
                                        refreshNeeded = true;
                                    }
                                }
                            }
                            // The service's current item is marked STREAMING or PLAYING while
                            // audio runs and PAUSED while paused; when it is stopped, its state is
                            // left unchanged.
                            if (isPlaylist && currentlySelectedItemSyncedToService) {
                                boolean isPlaying = owner.audioService.isPlaying();
                                if (isPlaying) {
                                    if (owner.audioService.isStreaming())
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.State.STREAMING);
                                    else
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.State.PLAYING);
                                    refreshNeeded = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setItemStatus(uri, CacheItem.State.PAUSED);
                                    refreshNeeded = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only cache flags are matched to the files on disk;
                    // entries not present in the cache are skipped.
                    for (int i = 0, count = owner.playlist.size(); i < count; i++) {
                        if (isCancelled())
                            break;

                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (!owner.audioCacheService.isItemPresent(uri))
                                continue;

                            CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                            if (cacheItem.cached) {
                                final boolean fileCached = cachingEnabled && owner.isFileCached(cacheItem.fileName);
                                if (fileCached)
                                    continue;

                                owner.audioCacheService.setItemFlag(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.State.DOWNLOADED)
                                    continue;

                                final boolean fileCached = cachingEnabled && owner.isFileCached(cacheItem.fileName);
                                if (fileCached)
                                    owner.audioCacheService.setItemFlag(uri, true);
                                else
                                    owner.audioCacheService.setItemStatus(uri, CacheItem.State.NONE);
                            }
                            refreshNeeded = true;
                        }
                    }
                }
            } else if (owner.playlist != null) {
                if (owner.audioCacheService != null) {
                }
            }
            return refreshNeeded;
        }

        /**
         * Redraws the rows only for a task that was not cancelled and that changed something.
         */
        @Override
        protected final void onPostExecute(Boolean result) {
            if (!isCancelled() && result) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {

        }
    }

    /**
     * False for null and for the uri whose status page last failed; for example, after a failure
     * on uri U, isNewHtml(U) is false and isNewHtml(V) is true.
     */
    private boolean isNewHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * True only when the cache service is available, the name is non-empty and the file exists in
     * the cache directory.
     */
    private boolean isFileCached(String filename) {
        boolean result = false;
        if (audioCacheService != null && filename != null && filename.length() > 0) {
            File f = new File(audioCacheService.getCacheDirectory() + "/" + filename);
            result = f.exists();
        }
        return result;
    }

    /**
     * Empty or null text shows nothing.
     */
    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Applies a shuffle mode to the local and service playlists, saves it in the preferences, and
     * optionally confirms it with a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        boolean shuffleMode = mode == Playlist.ShuffleMode.SHUFFLE;
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (shuffleMode)
                playlist.shuffle();
        }
        // The service's playlist takes the mode too. It is shuffled again only when there is no
        // local playlist or hasSameOrder reports a different order from the local one.
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (shuffleMode && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);

        // commit writes the preference synchronously before returning.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * Callers set the playlist field to the loaded playlist before this call, so the comparisons
     * below test the service's playlist against it.
     */
    private void mergePlaylist(Playlist loadedPlaylist) {
        // Hands loadedPlaylist to the service, keeping the current
        // position and the playback state of the service's playlist.
        Playlist servicePlaylist = null;
        if (audioService == null)
            return;
        if (loadedPlaylist == null)
            return;
        // A service with no playlist simply receives the loaded one.
        servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            // Playlist.verify() is called before the service's playlist is compared with this
            // screen's.
            Playlist.verify();
            // A service playlist that does not match is kept only if it is not the same as the
            // loaded list. If it is the same, the service's current position is carried over into
            // the loaded copy.
            if (!servicePlaylist.matches(playlist)) {
                if (!servicePlaylist.isSame(loadedPlaylist)) {
                    return;
                }
                // Uses the service playlist's index when that slot holds the item the service
                // plays; otherwise the item is searched in the loaded list, first as an item and
                // then by uri.
                final int svcIndex = servicePlaylist.getCurrentIndex();
                boolean isCurrentItem = false;
                if (svcIndex != -1) {
                    final AudioItem svcItem = servicePlaylist.getItem(svcIndex);
                    final AudioItem audioSvcItem = audioService.getCurrentItem();
                    isCurrentItem = AudioItem.areSame(svcItem, audioSvcItem);
                }
                int index = -1;
                if (isCurrentItem) {
                    index = svcIndex;
                } else {
                    AudioItem audioSvcItem = audioService.getCurrentItem();
                    if (audioSvcItem != null) {
                        // For example, a service playing an item now at index 5 of the loaded list
                        // moves the loaded current index to 5; an item not found leaves -1, which
                        // the validity check ignores.
                        index = loadedPlaylist.indexOf(audioSvcItem);
                        if (index == -1)
                            index = loadedPlaylist.indexOfUri(audioSvcItem.uri);
                    }
                }
                if (loadedPlaylist.isValidIndex(index)) // Guard against an index outside the playlist
                    loadedPlaylist.setCurrentIndex(index);
            }
            // The loaded playlist records the service's playback state before it replaces the
            // service's playlist.
            loadedPlaylist.playerState = audioService.getState();
        }
        audioService.setPlaylist(loadedPlaylist);
        audioService.resumePosition = 0;
    }

    /**
     * statusText is recorded even when the view cannot be found, so it can still be saved and
     * compared.
     */
    private void setTrackTitleText(String s) {
        statusText = s;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(s);
    }

    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Like setCurrentTimeText, finds the view on first use and ignores the text when the view does
     * not exist.
     */
    private void setTotalTimeText(String s) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(s);
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(timeText);
    }

    /**
     * Plays the track at index through the service, and binds first when the service is not bound
     * yet.
     */
    private void playTrack(int index) {
        // Call to indicate current index in playlist
        if (playlist != null)
            playlist.setCurrentIndex(index);

        AudioItem item = null;

        // The item comes from the adapter; without an adapter or an item nothing plays, although
        // the local index has already moved.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
            item = ((TrackListAdapter) adapter).getItem(index);

        if (item != null) {
            // Each start hands this playlist to the service and resets the resume position, so a
            // tapped row always starts from the beginning.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                audioService.setKeepPosition(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("net.mivorio.dev524178.app498884.extra.TRACK_INDEX", index);

                startService(intent);

                // The title view is looked up again on the next title update.
                trackTitleView = null;

                // When not bound, the same play intent is used to bind, and onServiceConnected
                // refreshes the UI once the bind completes.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Each entry's item id is the row position, so onContextItemSelected knows the track; the
     * group id tells the action apart: 6 info, 1 ringtone, 2 notification, 3 alarm and 4 share.
     */
    @Override
    public void onCreateTrackContextMenu(final ContextMenu menu, final int position) {
        if (playlist == null)
            return;

        // Positions outside the playlist get no menu.
        boolean validPosition = playlist.isValidIndex(position);
        if (!validPosition)
            return;

        AudioItem item = playlist.getItem(position);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info); // Show track info
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry appears only on devices with a phone radio.
        if (ringtoneMenuEnabled && isCellularPhone()) {
            menu.add(1, // GroupId
                    position, // Menu item ItemId
                    0 // Order
                    , R.string.audio_context_menu_ringtone // Text to use for the item
            );
        }
        if (notificationMenuEnabled) {
            menu.add(2, // GroupId
                    position, // Menu item ItemId
                    0 // Order
                    , R.string.audio_context_menu_notification_sound // Text to use for the item
            );
        }

        if (alarmMenuEnabled) {
            menu.add(3, // GroupId
                    position, // Menu item ItemId
                    0 // Order
                    , R.string.audio_context_menu_alarm_sound // Text to use for the item
            );
        }

        if (shareMenuEnabled) {
            menu.add(4, // GroupId
                    position, // Menu item ItemId
                    0 // Order
                    , R.string.audio_context_menu_share // Text to use for the item
            );
        }
    }

    /**
     * Carries out the context-menu action chosen for the row whose position is the item id.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();

        // An item id of -1 carries no row position, so the superclass handles it.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();

        if (groupId != 6) {
            // Without a playlist the item is null, and each group below checks for null before
            // using it.
            AudioItem item = (playlist != null) ? playlist.getItem(itemId) : null;

            if (groupId == 1) {
                if (ringtoneMenuEnabled) {
                    // Ringtone, notification and alarm all require write-settings access before
                    // the storage permission is asked for; the number passed selects the sound
                    // type.
                    if (canWriteSettings()) {
                        requestStoragePermission(1, itemId); // 1=RingTone
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
            } else if (groupId == 2) {
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, itemId); // 2=Notification
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
            } else if (groupId == 3) {
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, itemId); // 3=Alarm
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
            } else if (groupId == 4) {
                if (shareMenuEnabled) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        if (item != null) {
                            // An empty description falls back to the app name in listening_to.
                            String description = describeTrack(item);
                            if (description.length() == 0)
                                description = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, themeId));

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
            } else if (groupId == 11) {
                // Cache and play: a PLAY intent for AudioService carries the track index, the
                // playlist id, the manager prefix, a title and a PendingIntent for reloading the
                // playlist file; the cache download uses it to start playback once done.
                final boolean cacheable = item != null && item.isCacheable();
                if (item != null && cacheable && !item.type.isLiveStream()) {
                    int pendingIntentRequestCode = IdGenerator.nextId();

                    Playlist currentPlaylist = playlist;
                    String trackCaption = item.title;

                    Intent playbackIntent = new Intent("net.mivorio.dev524178.app498884.audio.action.PLAY", null, this, AudioService.class);
                    playbackIntent.putExtra("net.mivorio.dev524178.app498884.extra.TRACK_INDEX", itemId);
                    playbackIntent.putExtra("net.mivorio.dev524178.app498884.extra.PLAYER_TYPE", 0);
                    if (currentPlaylist != null) {
                        playbackIntent.putExtra("net.mivorio.dev524178.app498884.extra.PLAYLIST_ID", currentPlaylist.id);
                    }
                    playbackIntent.putExtra("net.mivorio.dev524178.app498884.extra.PLAYLIST_MANAGER_PREFIX", Audio72774_PlaylistManager.getActionPrefix());
                    if (trackCaption != null && !trackCaption.isEmpty())
                        playbackIntent.putExtra("net.mivorio.dev524178.app498884.extra.TITLE", trackCaption);

                    Intent playlistLoadIntent = Audio72774_PlaylistManager.createLoadIntent(this, "Audio72774_playlist.json");
                    playbackIntent.putExtra("net.mivorio.dev524178.app498884.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), playlistLoadIntent, 0));

                    PendingIntent autoPlayIntent = PendingIntent.getService(this, pendingIntentRequestCode, playbackIntent, 0);
                    // The download goes to the cache service directly when it is connected, and
                    // otherwise through a DOWNLOAD intent that carries the same auto-play
                    // PendingIntent.
                    if (autoPlayIntent != null) {
                        if (audioCacheService != null) {
                            // Use audio cache service to cache and play.
                            audioCacheService.queueDownload(item.uri, false, true, autoPlayIntent);
                        } else {
                            // Start service to cache and play.
                            Intent serviceIntent = new Intent("net.mivorio.dev524178.app498884.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("net.mivorio.dev524178.app498884.extra.FROM_URI", item.uri);
                            serviceIntent.putExtra("net.mivorio.dev524178.app498884.extra.AUTOPLAY", true);
                            serviceIntent.putExtra("net.mivorio.dev524178.app498884.extra.AUTOPLAY_INTENT", autoPlayIntent);

                            startService(serviceIntent);
                        }
                    } else
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                }
            } else if (groupId == 12) {
                // Cache only: cacheable tracks that are not live streams are queued, with AUTOPLAY
                // false when an intent is used.
                final boolean cacheable = item != null && item.isCacheable();
                if (item != null && cacheable && !item.type.isLiveStream()) {

                    if (audioCacheService != null) {
                        audioCacheService.queueDownload(item.uri);
                    } else {
                        // Start service to cache
                        Intent serviceIntent = new Intent("net.mivorio.dev524178.app498884.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("net.mivorio.dev524178.app498884.extra.FROM_URI", item.uri);
                        serviceIntent.putExtra("net.mivorio.dev524178.app498884.extra.AUTOPLAY", false);
                        startService(serviceIntent);
                    }

                }
            } else if (groupId == 13) {
                // A download can be cancelled only through a connected cache service.
                if (item != null) {
                    if (audioCacheService != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
            } else if (groupId == 19) {
                // A delete goes to the cache service directly when connected, and otherwise
                // through a DELETE intent.
                if (item != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteItem(item.uri);
                    } else {
                        // Start service to delete from cache
                        Intent serviceIntent = new Intent("net.mivorio.dev524178.app498884.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("net.mivorio.dev524178.app498884.extra.FROM_URI", item.uri);
                        startService(serviceIntent);
                    }
                }
            } else if (groupId == 14 || groupId == 15) {
                playTrack(itemId);
            } else if (groupId == 16) {
                // Pause and stop act only when the row is the current track of the service's copy
                // of this playlist.
                if (audioService != null) {
                    boolean available = playlist != null && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                    if (available) {
                        audioService.resumePosition = 0;
                        audioService.setKeepPosition(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
            } else if (groupId == 17) {
                if (audioService != null) {
                    boolean available = playlist != null && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                    if (available) {
                        audioService.resumePosition = 0;
                        audioService.setKeepPosition(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
            } else if (groupId == 18) {
                // Restart: the current track seeks to 0; for any row, a connected cache service
                // gets its stored size set to 0. The rows are redrawn when either happened.
                if (audioService != null && playlist != null) {
                    boolean available = false;
                    available = playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);

                    if (available) {
                        audioService.resumePosition = 0;
                        audioService.setKeepPosition(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getItemUri(itemId), 0);
                        }
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getItemUri(itemId), 0);
                            available = true;
                        }
                    }
                    if (available) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            } else { // Other menu groups
                return super.onContextItemSelected(menuItem);
            }
            final String actionName = getEventName();
        } else {
            if (playlist != null) {
                AudioItem trackItem = playlist.getItem(itemId);
                if (trackItem != null) {
                    pendingTrackItem = trackItem;
                    // Dialog 3 shows progress, and its onPrepareDialog starts the load for
                    // pendingTrackItem.
                    showDialog(3); // Show "Getting track info..." dialog
                }
            }
        }

        // Every handled group reports true, so the system does not pass the item on.
        return true;
    }

    /**
     * The pending values are stored first, because the rationale dialog and
     * onRequestPermissionsResult read them later. position is the track and
     * requestCode the sound type 1, 2 or 3.
     */
    private void requestStoragePermission(int requestCode, int position) {
        // The values are stored first because the rationale dialog, onActivityResult and
        // onRequestPermissionsResult read them later.
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        // When the permission is missing, a rationale dialog runs first if the system asks for
        // one; otherwise the request goes straight to the system with the sound type as the
        // request code.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission not yet granted by user.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        // The request code is the stored sound type, matching the
                                        // cases in onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(Audio72774.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    case Dialog.BUTTON_NEGATIVE:
                                    // Any button other than OK ends the request and clears the
                                    // stored values.
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission already granted.
            switch (requestCode) {
                // With the permission already granted, the sound is set at once and the stored
                // values are cleared.
                case 1:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by which; the cancel listener covers
     * dismissal by back or by an outside tap.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Keeps the share item in the action bar or removes it, and keeps the refresh item only when
     * needRefreshAction is set.
     */
    @Override
    @SuppressWarnings("SimplifiableIfStatement")
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is captured so expandRefreshAction can show progress on it; progress
        // requested before this point is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
                expandRefreshAction();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        boolean keepUsingSuperMethod = false;
        return (super.onCreateOptionsMenu(inflater, menu, keepUsingSuperMethod));
    }

    /**
     * Only the three RingtoneManager types are accepted; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int type) {
        int strRes;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                strRes = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                strRes = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                strRes = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(strRes);
    }

    /**
     * Below API 23 there is no write-settings permission, so this returns true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Stores the pending values, then offers to open the system write-settings screen for this
     * package; onActivityResult continues with request code 50.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.mivorio.dev524178.app498884"));
                                startActivityForResult(intent, 50);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * After the settings screen, a granted permission continues with the storage step for the
     * stored track and type; a refusal clears them. Any other request code only reaches the
     * superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) { // From requestWriteSettingsPermission
            if (canWriteSettings()) { // Got permission
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    requestStoragePermission(pendingRequestCode, pendingTrackIndex);
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Uses the stored track index for the sound type named by the request code. An empty
     * grantResults array sets nothing, and the stored values are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: // Ringtone
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2: // Notification sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3: // Alarm
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Checks storage, playlist, item, stream type and device kind, then asks SetRingtoneService to
     * install the item; the outcome comes back as a broadcast to SetRingtoneReceiver.
     */
    private void setAsRingtone(int position, int type) {
        if (isExternalStorageMounted()) { // External storage is available
            AudioItem item = null;
            if (playlist != null) {
                item = (playlist.isValidIndex(position)) ? playlist.getItem(position) : null;
                if (item != null) {
                    // A live stream cannot be used, and the toast names the sound type that was
                    // refused.
                    if (item.type.isLiveStream()) { // Live streams can't be used as ringtones.
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        boolean cellularPhone = isCellularPhone();
                        // A device without a phone radio may still set notification and alarm
                        // sounds, but not a ringtone.
                        if (!cellularPhone && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                            serviceIntent.putExtra("net.mivorio.dev524178.app498884.SetRingtoneService.AUDIO_ITEM", item);
                            serviceIntent.putExtra("net.mivorio.dev524178.app498884.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            serviceIntent.putExtra("net.mivorio.dev524178.app498884.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(serviceIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * True unless the telephony service reports PHONE_TYPE_NONE; it is also true when no telephony
     * service is returned.
     */
    private boolean isCellularPhone() {
        boolean cellular = true;
        TelephonyManager telephonyService = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyService != null && telephonyService.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            cellular = false;
        return cellular;
    }

    /**
     * Checks the submenu entries that match the saved shuffle and repeat modes before the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Get current shuffle mode & select proper menu item
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = (mode == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem subItem = subMenu.findItem(id);
                if (subItem != null)
                    subItem.setChecked(true);
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // OFF and any other repeat mode select the off entry.
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem subItem = subMenu.findItem(id);
                if (subItem != null)
                    subItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Runs the options menu actions; items left unhandled go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        boolean handled = false;
        switch (item.getItemId()) {
            // This item only shows the no_current_track toast.
            case R.id.goto_current_track:

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;
            case R.id.refresh:

                // The list position is saved before the list is rebuilt from the resources.
                saveListIndex();
                expandPlaylist();

                final String actionName = getEventName();
                final String eventName = getActivityTitleForAnalytics();

                handled = true;
                break;

            // The shuffle cases leave handled false, so the item is also passed to the superclass.
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;

            // Repeat items are handled only when a playlist exists.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            // Share prefers the service's now-playing text and uri, then the local current track,
            // and finally the app name.
            case R.id.share:
                String description = "";
                if (audioService != null && audioService.isTrackLoaded()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    // For example, now-playing text "Song" with a shareable uri U gives
                    // listening_to("Song") followed by " U"; a uri that is not shareable leaves
                    // only the text.
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (description.length() > 0)
                            description += " ";
                        description += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    description = describeTrack(playlist.getCurrentItem());
                }
                if (description.length() == 0)
                    description = getString(R.string.listening_to,
                            AppInfo.getAppName(this, themeId));

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, description);

                startActivity(shareIntent);

                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }

        // Anything not handled above goes to the superclass.
        if (!handled)
            handled = super.onOptionsItemSelected(item);

        return handled;
    }

    /**
     * Builds "title (album, year, artist) uri", leaving out missing parts. For example, T, A, Y
     * and R give "T (A, Y, R)". With no title, the uri alone is used. A non-empty result goes
     * through the listening_to string; an empty one is left for the caller's fallback.
     */
    private String describeTrack(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String year = item.year;
                String artist = item.artist;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                // The parentheses are added only when at least one of album, year or artist is
                // present.
                if (hasAlbum || hasYear || hasArtist) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                    } else if (hasYear) {
                        title += year;
                        if (hasArtist)
                            title += ", " + artist;
                    } else if (hasArtist) {
                        title += artist;
                    }
                    title += ")";
                }
                description = title;
                if (item.hasShareableUri()) {
                    if (description.length() > 0)
                        description += " ";
                    description += item.uri;
                }
            } else {
                // Without a title, the uri is used as is when it is non-empty; otherwise the
                // description stays empty.
                String url = item.uri;
                if (url != null && url.length() > 0)
                    description = item.uri;
            }
        }
        if (description.length() > 0)
            description = getString(R.string.listening_to, description);
        return description;
    }

    /**
     * Dialog 2 shows the track info and dialog 3 shows progress while it loads; other ids go to
     * the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result;
        switch (id) {
            case 2:
                LayoutInflater li = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView = li.inflate(R.layout.audio_track_info, null);
                // Closing the dialog either way clears showingTrackInfo, so the dialog is not
                // brought back after recreation.
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                result = builder.create();
                break;
            case 3:
                ProgressDialog progDialog = new ProgressDialog(this);
                result = progDialog;
                progDialog.setMessage(getString(R.string.getting_track_info));
                progDialog.setIndeterminate(true);
                // Cancelling while a loader runs stops it, forgets the request and removes the
                // dialog, so a later showDialog(3) builds it afresh.
                progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (currentMetadataTask != null) {
                            currentMetadataTask.cancel(true);
                            currentMetadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                result = super.onCreateDialog(id);
        }
        return result;
    }

    /**
     * Fills dialog 2 from the stored fields, or starts the metadata load for dialog 3.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        TextView tv;
        View headingView;
        View lineView;
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        // An empty or missing title shows track_has_no_title.
                        tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }

                    headingView = trackInfoView.findViewById(R.id.artist_heading);
                    lineView = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each section, artist, album, year, stream status and description, shows its
                    // heading, rule and text only when its value is non-empty, and hides all three
                    // otherwise.
                    final boolean hasArtist = (trackInfoArtist != null && trackInfoArtist.length() > 0);
                    if (hasArtist) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    final boolean hasAlbum = (trackInfoAlbum != null && trackInfoAlbum.length() > 0);
                    if (hasAlbum) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    final boolean hasYear = (trackInfoYear != null && trackInfoYear.length() > 0);
                    if (hasYear) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    final boolean hasShoutcastText = (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0);
                    if (hasShoutcastText) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    final boolean hasDescription = trackInfoDescription != null && trackInfoDescription.length() > 0;
                    if (hasDescription) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new text has been laid
                                // out; scrolling at once would use the old content height.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                AudioItem item = pendingTrackItem;
                if (item != null) {
                    // Live streams: query the server's status page.
                    if (item.type.isLiveStream()) {
                        // A live stream whose status page last failed opens the dialog with an
                        // empty result instead of requesting the page again.
                        final boolean needNewHtml = isNewHtml(item.uri);

                        if (!needNewHtml) {
                            showTrackInfo(item, LoadResult.empty());
                        } else {
                            pendingTrackItem = item;

                            // The loader's callback calls showTrackInfo on success and on failure,
                            // and records the failing uri on failure.
                            TrackInfoLoadCallback callback = new TrackInfoLoadCallback(this, item);

                            Loader loaderTask = new Loader(callback);
                            currentMetadataTask = loaderTask;

                            loaderTask.execute(new String[]{item.uri});
                        }
                    } else {
                        pendingTrackItem = item;
                        TrackInfoMetadataCallback callback = new TrackInfoMetadataCallback(this, item);
                        // Asset tracks are read through an asset file descriptor, and other tracks
                        // over HTTP.
                        if (item.isAsset()) {
                            AssetMetadataTask loaderTask = new AssetMetadataTask(callback);
                            currentMetadataTask = loaderTask;

                            try {
                                String assetName = item.uri;
                                // A dialog restored before the playlist has loaded again reads no folder.
                                String folder = playlist != null ? playlist.folder : null;
                                // A non-empty playlist folder prefixes the asset name; for
                                // example, folder "a" and uri "b.mp3" open "a/b.mp3".
                                if (folder != null && !"".equals(folder))
                                    assetName = folder + "/" + assetName;
                                loaderTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                            } catch (IOException e) {
                                // An asset that cannot be opened still shows the dialog, filled
                                // from the item alone, through TrackInfoErrorRunnable.
                                e.printStackTrace();
                                currentMetadataTask = null;
                                pendingTrackItem = null;

                                if (handler != null)
                                    handler.post(new TrackInfoErrorRunnable(this, item));
                            }
                        } else {
                            HttpMetadataTask loaderTask = new HttpMetadataTask(callback);
                            currentMetadataTask = loaderTask;

                            loaderTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Without a pending item there is nothing to load, so the progress dialog is
                    // removed.
                    if (handler != null)
                        handler.post(new ResetTrackInfoRunnable(this));
                }
                break;
        }
    }


    /**
     * Shows the repeat-one icon for ONE_TRACK and the repeat icon otherwise; ONE_TRACK and
     * ALL_TRACKS end with the active tint and OFF with the inactive one.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            switch (mode) {
                case ONE_TRACK:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatImage.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int primaryColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    repeatImage.setColorFilter(primaryColor);
                    repeatImage.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                default:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the repeat mode to the service and the local playlist, updates the icon, saves the
     * mode, and shows an optional toast; the menu path passes null for no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * SHUFFLE keeps the current drawable and changes only its tint; any other mode shows the
     * shuffle icon with the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleImage = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImage.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleImage.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImage.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One private preferences file holds both the shuffle and the repeat mode.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev524178.app498884.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A missing key yields SEQUENTIAL; the stored value must be a ShuffleMode name for valueOf.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String stringVal = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(stringVal);
        }
        return result;
    }

    /**
     * A missing key yields OFF; the stored value must be a RepeatMode name for valueOf.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String stringVal = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(stringVal);
        }
        return result;
    }

    /**
     * The fallbacks apply only when getSavedShuffleMode returns null, which happens only if
     * getPrefs yields null; a missing key already gives SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = getSavedShuffleMode();
        if (result == null) {
            if (playlist != null)
                result = playlist.shuffleMode;
            else if (audioService != null)
                result = audioService.getShuffleMode();
            else
                result = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return result;
    }

    /**
     * As with shuffle, a missing key gives OFF, so the fallbacks run only without a preferences
     * object.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = getSavedRepeatMode();
        if (result == null) {
            if (playlist != null)
                result = playlist.repeatMode;
            else if (audioService != null)
                result = audioService.getRepeatMode();
            else
                result = Playlist.RepeatMode.OFF;
        }
        return result;
    }

    /**
     * Reads the activity's own preferences, not the file from getPrefs; with no saved value the
     * list scrolls to row 0.
     */
    private void restoreListIndex() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            final int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, together with the
     * playlist's player state and current index.
     */
    private void saveListIndex() {
        if (layoutManager != null) {
            final int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs == null) {
            } else {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor == null) {
                } else {
                    editor.putInt("listIndex", (listIndex != RecyclerView.NO_POSITION) ? listIndex : 0);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The static current playlist is set before the SAVE intent is sent, so it is in place when
     * the manager handles the request.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev524178.app498884.Audio72774.PlaylistManager.action.SAVE", null, this,
                Audio72774_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev524178.app498884.PlaylistManager.extra.FILENAME", "Audio72774_playlist.json");
        Audio72774_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Sets an empty playlist with the shared path and the saved modes as the manager's current
     * playlist, then sends EXPAND with the resource ids, the file name and a request to save
     * afterwards. PLAYLIST_EXPANDED or ERROR ends the progress shown here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev524178.app498884.Audio72774.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio72774_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Audio72774/playlist_498884_524178_72774";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        Audio72774_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("net.mivorio.dev524178.app498884.PlaylistManager.extra.FILES_RES_ID", R.array.Audio72774_track_files);
        intent.putExtra("net.mivorio.dev524178.app498884.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio72774_track_titles);
        intent.putExtra("net.mivorio.dev524178.app498884.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio72774_track_descriptions);
        intent.putExtra("net.mivorio.dev524178.app498884.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio72774_track_types);
        intent.putExtra("net.mivorio.dev524178.app498884.PlaylistManager.extra.FILENAME", "Audio72774_playlist.json");
        intent.putExtra("net.mivorio.dev524178.app498884.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        expandRefreshAction();
    }

    /**
     * Without the menu item yet, the request is stored in progressWhenReady for
     * onCreateOptionsMenu.
     */
    private void expandRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * The flag is cleared even without a menu item, so a stored request does not expand the action
     * later.
     */
    private void collapseRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * The request has ended: no task runs and no track waits for its info.
     */
    void clearTrackInfo() {
        currentMetadataTask = null;
        pendingTrackItem = null;
    }

    /**
     * New track info starts at the top of the dialog.
     */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * The info dialog is built afresh for each track.
     */
    void prepareTrackInfoDialog() {
        removeDialog(2);
    }

    /**
     * The request state is cleared straight away on the calling thread, while the dialog work is
     * posted to the handler.
     */
    void showTrackInfo(final AudioItem item, final LoadResult result) {
        currentMetadataTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    // The progress dialog is removed before dialog 2 is filled and shown;
                    // trackInfoScrollY returns to 0 so the new info starts at the top.
                    removeDialog(3);
                    applyTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog fields for item. An empty result is recognised by identity with
     * LoadResult.empty(), and it fills only the title and description.
     */
    private void applyTrackInfo(AudioItem item, LoadResult result) {
        if (result != null && result != LoadResult.empty()) {
            String lineSeparator = System.getProperty("line.separator");

            // A non-empty song title goes under the track title after a blank line; for example,
            // "Radio" and "Tune" give "Radio", a blank line, then "Tune".
            trackInfoTitle = (result.getSongTitle().length() > 0)
                    ? item.title + lineSeparator + lineSeparator + result.getSongTitle()
                    : item.title;

            StringBuilder sb = new StringBuilder();
            // Five lines: online or offline from a non-zero streamStatus, then current and unique
            // listeners, peak listeners, maximum listeners and bitrate.
            sb.append(getString((result.streamStatus != 0) ?
                    R.string.metadata_status_online : R.string.metadata_status_offline));
            sb.append(lineSeparator);
            sb.append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners));
            sb.append(lineSeparator);
            sb.append(getString(R.string.metadata_peak_listeners, result.peakListeners));
            sb.append(lineSeparator);
            sb.append(getString(R.string.metadata_max_listeners, result.maxListeners));
            sb.append(lineSeparator);
            sb.append(getString(R.string.metadata_bitrate, result.bitrate));

            trackInfoShoutcast = sb.toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always cleared, so those sections stay hidden in dialog 2.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";

        trackInfoDescription = item.description;
    }

    /**
     * Callback for live-stream status loads; both outcomes end in showTrackInfo, so the dialog
     * always opens.
     */
    private static class TrackInfoLoadCallback implements OnMetadataLoadCallback {
        Audio72774 owner;
        AudioItem item;

        TrackInfoLoadCallback(Audio72774 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public void onMetadataLoaded(LoadResult result) {
            owner.showTrackInfo(item, result);
        }

        /**
         * The failing uri is recorded before the dialog opens with an empty result.
         */
        @Override
        public void onMetadataError(Exception e) {
            // Remember the failing status page so it isn't requested again.
            owner.lastBadHtml = item.uri;
            owner.showTrackInfo(item, LoadResult.empty());
        }

    }

    /**
     * Callback for asset and HTTP metadata loads; a failure clears the request and posts
     * TrackInfoErrorRunnable.
     */
    private static class TrackInfoMetadataCallback implements OnMetadataLoadCallback {
        Audio72774 owner;
        AudioItem item;

        TrackInfoMetadataCallback(Audio72774 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public void onMetadataLoaded(LoadResult result) {
            owner.showTrackInfo(item, result);
        }

        @Override
        public void onMetadataError(Exception e) {
            owner.currentMetadataTask = null;
            owner.pendingTrackItem = null;
            if (owner.handler != null) {
                owner.handler.post(new TrackInfoErrorRunnable(owner, item));
            }
        }
    }

    /**
     * Posted when no track is pending; it only removes the progress dialog.
     */
    private static class ResetTrackInfoRunnable implements Runnable {
        Audio72774 owner;

        ResetTrackInfoRunnable(Audio72774 owner) {
            this.owner = owner;
        }

        public void run() {
            owner.removeDialog(3);
        }
    }

    /**
     * Removes the progress dialog and shows dialog 2 filled from the item alone, since
     * applyTrackInfo treats a null result like an empty one.
     */
    private static class TrackInfoErrorRunnable implements Runnable {
        Audio72774 owner;
        AudioItem item;

        TrackInfoErrorRunnable(Audio72774 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public void run() {
            owner.removeDialog(3);

            owner.applyTrackInfo(item, null);

            owner.trackInfoScrollY = 0;

            owner.showingTrackInfo = true;

            owner.showDialog(2);
        }
    }

}

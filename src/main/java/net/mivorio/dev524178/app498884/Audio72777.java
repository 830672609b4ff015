/*
 * Screen that lists a playlist in a RecyclerView, drives the bound AudioService through start
 * intents and keeps its controls in step with the service's broadcasts. The playlist is built from
 * resource arrays, or, when expandable, comes from Audio72777_PlaylistManager, which loads,
 * expands and saves it through a static slot and answers by broadcast. onStart binds the service
 * and registers both receivers, and onStop undoes all three. isPlaylistInService gates the
 * controls, so a service busy with another playlist leaves this screen showing no track.
 * Context-menu items lead to a permission chain ending in SetRingtoneService, to sharing, or to
 * the track info dialogs.
 */
package net.mivorio.dev524178.app498884;

import android.app.AlarmManager;
import android.app.Dialog;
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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * The Audio72777 player screen: the same jobs as Audio72774 on its own playlist, with its
 * Audio72777_StreamStatusCallback, _TrackTagsCallback, _ItemTrackInfoRunnable and _TrackInfoFailedRunnable classes
 * as its track-info callbacks.
 */
public class Audio72777 extends MivorioActivity
        implements View.OnClickListener, TrackListAdapter.OnTrackClickListener, TrackListAdapter.OnTrackMenuListener {

    /**
     * Prefix of the action, extra and broadcast names this screen sends and filters on; broadcasts
     * only reach the receivers when their names are built from the same text.
     */
    private static final String P = "net.mivorio.dev524178.app498884.";
    /**
     * Extras for Audio72777_PlaylistManager are named with this, so every intent sent to the
     * manager below uses it for MAX_AGE_MILLISECS, FILENAME and the resource ids.
     */
    private static final String EXTRA = P + "PlaylistManager.extra.";
    /**
     * Load, save and expand all name this one file, so the manager reads back what it last wrote
     * for this screen.
     */
    private static final String PLAYLIST_FILE = "Audio72777_playlist.json";
    /**
     * Request codes 1, 2 and 3 of the ringtone flow, in this order.
     */
    private static final int[] RINGTONE_TYPES = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
            RingtoneManager.TYPE_ALARM};

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Null until the resource build or the manager's broadcast supplies a list. After
     * onServiceConnected or a merge it can be the same instance the service holds, so cursor and
     * mode changes made here reach the service too.
     */
    private Playlist playlist;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so it can still
     * point at the service after onStop unbinds; serviceBound tells whether the connection is
     * live.
     */
    private AudioService audioService;
    private boolean serviceBound;
    /**
     * True from a bindService call until onStop unbinds; onServiceDisconnected leaves it set.
     */
    private boolean bindRequested;
    private LocalBroadcastManager broadcastManager;

    /**
     * Whether the resource arrays describe a list the manager must build; it decides between
     * loading through the manager and building from resources, and whether onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * Read by onCreateOptionsMenu to keep or drop the refresh item, and saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Set when the spinner is asked for before the menu exists; onCreateOptionsMenu expands it
     * then.
     */
    private boolean progressWhenReady;
    private MenuItem refreshMenuItem;
    /**
     * -1 means no auto-play track; the value comes from the AutoPlayTrack extra.
     */
    private int autoPlayTrack = -1;

    /**
     * Inflated anew in onCreateDialog(2); prepareTrackInfoDialog removes the dialog, so each
     * opening gets a fresh view.
     */
    private View trackInfoView;
    /**
     * This flag and the fields below are package-private because the Audio72777_ callback and
     * runnable classes write them directly; all are saved in onSaveInstanceState so an open info
     * dialog or a pending load survives recreation.
     */
    boolean showingTrackInfo;
    /**
     * The track whose info the next preparation of dialog 3 loads; null makes that preparation
     * post the failure runnable instead.
     */
    AudioItem pendingTrackItem;
    /**
     * Non-null while a metadata load runs; cancelling dialog 3 and onDestroy both cancel it with
     * interruption allowed.
     */
    MetadataTask currentMetadataTask;
    /**
     * volatile so a value written from the thread that delivers a Loader error is seen by the main
     * thread's next isNewHtml check.
     */
    volatile String lastBadHtml;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset applied when dialog 2 is prepared; new track info resets it to 0.
     */
    int trackInfoScrollY;

    /**
     * Looked up lazily by setTrackTitleText. onStop and playTrack set it to null, which
     * updatePlaybackUi takes as leave to replace any text on screen with the service's now-playing
     * text.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    /**
     * The text last put in the title; it is saved across recreation and compared with no_track to
     * tell a status or error message from the empty state.
     */
    private String statusText;
    private boolean blinkVisible;
    /**
     * Both tints start at the same value, so until applyColors resolves a theme colour the off
     * indicators look like the on ones.
     */
    private int activeTint = 0xdfffffff;
    private int inactiveTint = 0xdfffffff;
    /**
     * Created on first use and reused by showToast.
     */
    private Toast toast;

    /**
     * -1 means no pending permission flow. Every path that ends the flow resets both fields to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Only read by share, which passes it to AppInfo.getAppName.
     */
    private int themeId = -1;

    /**
     * Created while the activity is built, so it is tied to the main thread and posted runnables
     * run there.
     */
    private final Handler handler = new Handler();

    /**
     * Gate for almost every control update: true only with a service, a playlist, and
     * Playlist.isSame judging the service's list to be this one.
     */
    private boolean isPlaylistInService() {
        return (audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist()));
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad() {
        // The superclass step runs first; AdManager then empties and hides the content ad layout.
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Blinks the current-time view while playback is paused.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the view between visible and invisible; stopBlink forces it back to
            // visible, so a stopped blink never leaves the time hidden.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reschedules itself every 1000 ms only while the service is playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                // A position of -1 shows 0:00 in the label while the seek bar, which clamps its
                // progress, rests at its start.
                int seekPos = audioService.getPosition();
                seekBar.setProgress(seekPos);
                currentTimeView.setText(seekPos != -1 ? TimeFormatter.format(seekPos) : "0:00");
                // The loop ends itself once playback stops; updatePlaybackUi starts it again when
                // the next Playing broadcast arrives.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * One connection object serves both onStart and playTrack, so the single unbindService in
     * onStop releases whichever bind was made.
     */
    private ServiceConnection playlistConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // An empty service playlist takes ours; an equal one replaces ours so the list shows
            // the service's instance and its current index.
            audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
            // updatePlaybackUi here runs before the reconciliation below, so it judges the
            // playlist the service already had; the shuffle and repeat icons are redrawn from the
            // preferences at the end.
            serviceBound = true;
            updatePlaybackUi();
            if (isPlaylistInService() && audioService.getState() == AudioService.PlaybackState.Paused)
                blinkTimer.start();

            // With no playlist here yet nothing is reconciled; the manager's later broadcast hands
            // the list over through mergePlaylist.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setKeepPosition(false);
                } else if (playlist.isSame(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.resumePosition = 0;
                    audioService.setKeepPosition(false);
                    ((TrackListAdapter) recyclerView.getAdapter()).setPlaylist(servicePlaylist);
                }
                // A pending auto-play runs here when the connection arrives after the playlist;
                // refreshTrackList covers the other order. Both paths reset autoPlayTrack, so the
                // track starts once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag changes: audioService keeps its reference, and bindRequested stays
            // true, so onStart does not bind again while the binding waits for the service to
            // return.
            serviceBound = false;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched before onStart registers the receivers on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio72777_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps its own id, which onToolbarSwatchReady looks up.
            stub.setInflatedId(View.NO_ID);
            stub.inflate();
        }
        // All six controls share onClick, which tells them apart by view id.
        for (int id : new int[]{R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat})
            findViewById(id).setOnClickListener(this);
        currentTimeView = (TextView) findViewById(R.id.time_current);
        totalTimeView = (TextView) findViewById(R.id.time_total);
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek, and only when the service holds this playlist.
                if (fromUser && audioService != null) {
                    if (isPlaylistInService())
                        audioService.seekTo(progress);
                    // The label follows the drag even when the service holds another playlist,
                    // though no seek is sent then.
                    currentTimeView.setText(TimeFormatter.format(progress));
                }
            }
        });

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Adapter changes do not alter the RecyclerView's own size, so it can skip remeasuring
        // itself when rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The manifest theme is kept only for the app name in share text.
        themeId = AppInfo.getThemeId(this);

        // True when the saved state had an open info dialog or a track still waiting for info; it
        // shortens the load's max age to 0 below.
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            // Keys must match onSaveInstanceState exactly; a missing key reads as false, null or
            // 0, the same as a fresh screen.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored status or error message is shown at once, so it survives rotation.
            if (statusText != null)
                setTrackTitleText(statusText);
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            restoringTrackInfo = showingTrackInfo || pendingTrackItem != null;
        }
        // Only a fresh start acts on the extra; a recreated screen has already played the track.
        if (savedInstanceState == null)
            autoPlayTrack = getIntent().getIntExtra("AutoPlayTrack", -1);

        // While the manager is expanding, no new load is started; only the spinner is restored.
        if (!Audio72777_PlaylistManager.isExpanding(this)) {
            // Playlist.isExpandable judges from the type and file arrays whether the manager must
            // build the list; that picks between an asynchronous load answered by broadcast and an
            // immediate build from the four arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio72777_track_types, R.array.Audio72777_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // One day, or 0 while the track info dialog or a pending request is being restored.
                startPlaylistLoad(restoringTrackInfo ? 0 : AlarmManager.INTERVAL_DAY);
            } else {
                // The immediate path shows the list at once and is never saved, since onStop and
                // onRestart only act on expandable playlists.
                playlist = newExpander().fromResources(this, R.array.Audio72777_track_files,
                        R.array.Audio72777_track_titles,
                        R.array.Audio72777_track_descriptions,
                        R.array.Audio72777_track_types).build();
                refreshTrackList();
            }
        } else {
            // A recreated screen keeps its restored flags; a fresh one works them out but starts
            // no load, since the manager is busy and will broadcast its result.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio72777_track_types, R.array.Audio72777_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The spinner shows only while the manager still loads or expands; the menu usually
            // does not exist yet, so this just sets progressWhenReady.
            if (Audio72777_PlaylistManager.isLoadingOrExpanding(this))
                expandRefreshAction();
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 takes the text colour from the toolbar theme until onToolbarSwatchReady supplies one.
        applyColors(-1);
    }

    private Playlist.PlaylistExpander newExpander() {
        // Every list built here carries the same path, source and owner class, and takes its
        // shuffle and repeat modes from the shared preferences at the time of the call.
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Audio72777/playlist_498884_524178_72777";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        return playlistExpander;
    }

    private void startPlaylistLoad(long maxAgeMillis) {
        // The manager is started, not bound; it answers with a PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED broadcast to playlistManagerReceiver. onCreate passes 0 while
        // restoring track info, and a day otherwise.
        Intent intent = Audio72777_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The playlist is passed through the manager's static slot, so it is set before startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent(Audio72777_PlaylistManager.getActionPrefix() + "action.SAVE", null, this,
                Audio72777_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", PLAYLIST_FILE);
        Audio72777_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The manager expands an empty playlist from the resource arrays and saves the result itself.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(Audio72777_PlaylistManager.getActionPrefix() + "action.EXPAND", null,
                getApplicationContext(), Audio72777_PlaylistManager.class);
        // An empty list from newExpander goes into the slot; the resource ids below tell the
        // manager what to fill it with.
        Audio72777_PlaylistManager.setCurrentPlaylist(newExpander().build());
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio72777_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio72777_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio72777_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio72777_track_types);
        intent.putExtra(EXTRA + "FILENAME", PLAYLIST_FILE);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until PLAYLIST_EXPANDED arrives or an ERROR broadcast reports
        // ERROR_EXPANDING.
        expandRefreshAction();
    }

    private final BroadcastReceiver playlistManagerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both receivers run on the main thread, since LocalBroadcastManager delivers through
            // the main looper.
            final String action = intent.getAction();
            final String broadcast = Audio72777_PlaylistManager.getActionPrefix() + "broadcast.";
            // A list read from file and an expanded one take the same path; saving and the
            // playback refresh happen only for a loaded one.
            final boolean loaded = (broadcast + "PLAYLIST_LOADED").equals(action);
            if (loaded || (broadcast + "PLAYLIST_EXPANDED").equals(action)) {
                // Worked out before the playlist field is replaced, against the old playlist.
                boolean resetPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService
                        .getPlaylist().isSame(playlist)));
                // The result comes through the manager's static slot, not the intent; a null slot
                // leaves the current list alone but still stops an expansion spinner.
                Playlist loadedPlaylist = Audio72777_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The user's current shuffle and repeat choice overrides whatever the file or
                    // the expansion stored.
                    playlist.repeatMode = getRepeatMode();
                    playlist.shuffleMode = getShuffleMode();
                    // mergePlaylist gives the new list to the service, keeping the playing track
                    // where the lists are the same, before the rows and icons redraw.
                    mergePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIcon(playlist.shuffleMode);
                    updateRepeatIcon(playlist.repeatMode);
                    // An expanded playlist is saved by the manager (SAVE_AFTER_EXPANDING).
                    if (loaded)
                        savePlaylist();
                    // resetPlaying was judged against the old list; when it holds, the new list is
                    // handed over again and resumePosition reset, after mergePlaylist may already
                    // have done so.
                    if (resetPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    if (loaded) {
                        updatePlaybackUi();
                        if (isPlaylistInService() && audioService.getState() == AudioService.PlaybackState.Paused)
                            blinkTimer.start();
                    }
                }
                if (!loaded)
                    collapseRefreshAction();
            } else if ((broadcast + "PLAYLIST_NOT_LOADED").equals(action)) {
                // No saved playlist could be loaded, so it is built from the resources instead.
                expandPlaylist();
            } else if ((broadcast + "ERROR").equals(action)) {
                final String statusString = intent.getStringExtra(EXTRA + "STATUS");
                // Only an expansion error stops the spinner; other statuses leave it running.
                // valueOf throws for a STATUS string that names no PlaylistStatus constant.
                if (statusString != null && PlaylistStatus.valueOf(statusString) == PlaylistStatus.ERROR_EXPANDING)
                    collapseRefreshAction();
            }
        }
    };

    /**
     * Every broadcast is ignored while the service is playing a different playlist.
     */
    private final BroadcastReceiver audioServiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlaylistInService())
                return;
            if ((P + "broadcast.STATE_CHANGED").equals(action)) {
                // The STATE extra must name a PlaybackState constant for valueOf.
                switch (AudioService.PlaybackState.valueOf(intent.getStringExtra(P + "extra.STATE"))) {
                    case Preparing:
                        // Preparing shows the new title and the pause button and rewinds the bar
                        // before the duration is known.
                        setTrackTitleText(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlink();
                        resetSeekBar();
                        break;
                    case Playing:
                        // Playing runs the full refresh, which also restarts the progress loop.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        // Paused keeps the seek position and starts the time blink, which every
                        // other state stops.
                        updatePlayPauseButtons(false);
                        blinkTimer.start();
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // The title is blanked on stop unless it shows the no-track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitleText("");
                        break;
                }
                // Every state change redraws all rows.
                recyclerView.getAdapter().notifyDataSetChanged();
            } else if ((P + "broadcast.POSITION_CHANGED").equals(action)) {
                // A missing position extra reads as 0.
                int seekPos = intent.getIntExtra(P + "extra.SEEK_POSITION", 0);
                seekBar.setProgress(seekPos);
                currentTimeView.setText(TimeFormatter.format(seekPos));
            } else if ((P + "broadcast.NOW_PLAYING_TEXT_CHANGED").equals(action)) {
                String nowPlayingText = intent.getStringExtra(P + "extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; a stopped service keeps the blank title the
                // Stopped case left, unless no_track is on screen.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);
                else if (audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    nowPlayingText = "";
                setTrackTitleText(nowPlayingText);
            } else if ((P + "broadcast.ERROR").equals(action)) {
                // A message kept in statusText stays until trackTitleView is cleared, since
                // updatePlaybackUi otherwise only replaces the no_track text.
                final String message = intent.getStringExtra(P + "extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitleText(message);
            }
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        // bindRequested stops a second bindService while the first connection is still pending.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent(P + "audio.action.START", null, this, AudioService.class);
            intent.putExtra(P + "extra.PLAYER_TYPE", 0);
            bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered on every start and removed in onStop, so broadcasts sent while
        // stopped are missed; updatePlaybackUi below catches up from the service's current state.
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "ERROR"})
            filter.addAction(P + "broadcast." + name);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(audioServiceReceiver, filter);

        filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR"})
            filter.addAction(Audio72777_PlaylistManager.getActionPrefix() + "broadcast." + name);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(playlistManagerReceiver, filter);

        updatePlaybackUi();
    }

    /**
     * On return to the activity, a playlist the manager has expanded is requested again; a saved
     * one is reloaded with the one-day max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed; any status besides EXPANDED or SAVED does
        // nothing here.
        if (playlistExpandable) {
            PlaylistStatus status = Audio72777_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                startPlaylistLoad(AlarmManager.INTERVAL_DAY);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position is saved on every pause so refreshTrackList can restore it, also in
        // a later instance of the screen.
        saveListIndex();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written only when set, so onCreate reads null otherwise.
        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll is captured only while dialog 2 is showing; otherwise the key is absent and
        // reads back as 0.
        if (showingTrackInfo && trackInfoView != null)
            outState.putInt("TrackInfoScrollY", trackInfoView.findViewById(R.id.scrollview).getScrollY());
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

    @Override
    public void onStop() {
        super.onStop();
        // Skipped while the manager is saving or expanding, so no second save of the same file starts.
        if (playlistExpandable && !Audio72777_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // bindService was called in both cases, so unbinding is needed even while the connection
        // is pending; clearing both flags lets the next onStart bind again.
        if (serviceBound || bindRequested) {
            unbindService(playlistConnection);
            serviceBound = false;
            bindRequested = false;
        }
        broadcastManager.unregisterReceiver(audioServiceReceiver);
        broadcastManager.unregisterReceiver(playlistManagerReceiver);
        // The next updatePlaybackUi shows the service's now-playing text again.
        trackTitleView = null;
        collapseRefreshAction();
        // A paused service starts the blink again when the next start reconnects.
        stopBlink();
    }

    @Override
    public void onDestroy() {
        // A running metadata load is cancelled, with interruption allowed, and the request fields
        // are cleared before the superclass tears the screen down.
        if (currentMetadataTask != null) {
            currentMetadataTask.cancel(true);
            currentMetadataTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * -1 means no swatch background, so the controls keep their current background.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarBackgroundColor, int textColor) {
        if (toolbarBackgroundColor != -1) {
            View musicControlsLayout = findViewById(R.id.music_controls);
            if (musicControlsLayout != null)
                musicControlsLayout.setBackgroundColor(toolbarBackgroundColor);
        }
        applyColors(textColor);
    }

    /**
     * -1 means the text colour is taken from the toolbar theme. The shuffle and repeat indicators
     * get a dimmed tint when off.
     */
    private void applyColors(int textColor) {
        // A toolbarTheme of 0 skips every theme lookup: activeTint then changes only through
        // textColor, and inactiveTint equals activeTint.
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        int themeColor = (toolbarTheme != 0) ? ThemeUtils.getThemeColor(this, toolbarTheme) : 0;
        if (textColor != -1)
            activeTint = textColor;
        else if (toolbarTheme != 0)
            activeTint = ThemeUtils.getTextColor(themeColor);
        inactiveTint = (toolbarTheme != 0) ? ThemeUtils.getDimmedColor(themeColor, activeTint) : activeTint;
        // The four transport buttons and three text views take activeTint; the shuffle and repeat
        // icons are tinted by their own update methods.
        for (int id : new int[]{R.id.play, R.id.pause, R.id.prev, R.id.next})
            ((ImageView) findViewById(id)).setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        for (int id : new int[]{R.id.track_title, R.id.time_current, R.id.time_total})
            ((TextView) findViewById(id)).setTextColor(activeTint);
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Creates the adapter once and later only swaps its playlist, then restores the scroll
     * position. Auto-play never interrupts playback nor restarts a paused track of this list.
     */
    private void refreshTrackList() {
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio72777));
        else
            ((TrackListAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
        // Restores the row saved by saveListIndex, or row 0 when none was saved.
        layoutManager.scrollToPosition(getPreferences(Context.MODE_PRIVATE).getInt("listIndex", 0));

        if (playlist != null && audioService != null && autoPlayTrack >= 0) {
            if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSame(audioService.getPlaylist())))
                playTrack(autoPlayTrack);
            // autoPlayTrack is cleared even when nothing starts, so a skipped request is dropped,
            // not retried.
            autoPlayTrack = -1;
        }
    }

    /**
     * findFirstCompletelyVisibleItemPosition returns -1 when no row fits fully; that is saved as 0.
     */
    private void saveListIndex() {
        final int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        // commit writes synchronously, so the index is stored before onPause returns.
        getPreferences(Context.MODE_PRIVATE).edit().putInt("listIndex", (listIndex != -1) ? listIndex : 0).commit();
    }

    /**
     * Disables the controls and shows the no-track state when there is no service or the service
     * plays another playlist.
     */
    private void updatePlaybackUi() {
        if (!isPlaylistInService()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            currentTimeView.setText("0:00");
            totalTimeView.setText("0:00");
            setTrackTitleText(getString(R.string.no_track));
            stopBlink();
            if (recyclerView.getAdapter() != null)
                recyclerView.getAdapter().notifyDataSetChanged();
            return;
        }
        seekBar.setEnabled(true);
        // Controls stay enabled while no track is loaded; only the bar rests at 0.
        if (audioService.isTrackLoaded()) {
            // The maximum is set before the progress so the position is not clamped to the last track.
            seekBar.setMax(audioService.getDuration());
            // Status and error messages on screen are kept; only the no-track text is replaced.
            if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                setTrackTitleText(audioService.getNowPlayingText());
            int seekPos = audioService.getPosition();
            seekBar.setProgress((seekPos != -1) ? seekPos : 0);
            currentTimeView.setText((seekPos != -1) ? TimeFormatter.format(seekPos) : "0:00");
            int trackLength = audioService.getDuration();
            totalTimeView.setText((trackLength != -1) ? TimeFormatter.format(trackLength) : "0:00");
            // Starts the once-a-second progress loop, which ends itself when playback stops.
            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000);
        } else {
            seekBar.setProgress(0);
        }
        // The play or pause button follows the service's actual state.
        updatePlayPauseButtons(audioService.isPlaying());
    }

    private void resetSeekBar() {
        seekBar.setProgress(0);
        currentTimeView.setText("0:00");
    }

    /**
     * The pause button appears only while playing this activity's playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlaylistInService();
        findViewById(R.id.play).setVisibility(showPause ? View.GONE : View.VISIBLE);
        findViewById(R.id.pause).setVisibility(showPause ? View.VISIBLE : View.GONE);
    }

    private void stopBlink() {
        blinkTimer.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    /**
     * Also stores the text in statusText, which is compared against the no-track message and saved
     * across recreation.
     */
    private void setTrackTitleText(String s) {
        statusText = s;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        trackTitleView.setText(s);
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onTrackClick(int position) {
        if (position >= 0)
            playTrack(position);
    }

    /**
     * The index is set first, so the service receives the playlist already pointing at the track.
     */
    private void playTrack(int index) {
        if (playlist == null)
            return;
        playlist.setCurrentIndex(index);
        // setCurrentIndex runs even for an index this check rejects; such an index sends nothing
        // to the service.
        if (playlist.isValidIndex(index) && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setKeepPosition(false);
            // The service's own play action names the intent, and TRACK_INDEX tells it which
            // track.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(P + "extra.TRACK_INDEX", index);
            startService(intent);
            // Cleared so the next title update shows the now-playing text.
            trackTitleView = null;
            // Without a live connection the same intent also binds, and onServiceConnected
            // refreshes the controls; otherwise they are refreshed now.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.play) {
            // Play hands this playlist to the service and starts at its current index.
            if (audioService != null) {
                // Unlike playTrack, keepPosition is left as it is here.
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra(P + "extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra(P + "extra.PLAYER_TYPE", 0);
                startService(intent);
            }
        } else if (id == R.id.pause) {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        } else if (id == R.id.prev || id == R.id.next) {
            // When the service plays another playlist, prev and next only move this list's cursor.
            if (isPlaylistInService()) {
                String action = (id == R.id.prev) ? audioService.getPreviousAction() : audioService.getNextAction();
                startService(new Intent(action, null, this, audioService.getClass()));
            } else if (playlist != null) {
                if (id == R.id.prev)
                    playlist.previous();
                else
                    playlist.next(Playlist.PlaylistAddMode.MANUAL);
                // Only the highlighted row moves; Play later starts at this cursor, since it sends
                // the list's current index.
                recyclerView.getAdapter().notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Any mode besides SEQUENTIAL counts as on, so a tap turns it off.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // Each tap cycles OFF, ONE_TRACK, ALL_TRACKS.
            switch (getRepeatMode()) {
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
     * One Toast is reused, so rapid taps replace the text instead of queueing toasts.
     */
    private void showToast(String toastText) {
        // Null or empty text shows nothing, which the menu items use to change modes silently.
        if (toastText != null && toastText.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            toast.setText(toastText);
            toast.show();
        }
    }

    /**
     * Shuffles the local playlist, and the service playlist too when their orders differ.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        // Example: with both references on one instance, playlist.shuffle() runs, hasSameOrder
        // then holds, and the service list is not shuffled a second time. Turning shuffle off only
        // sets the mode; no order is restored.
        boolean shuffle = mode == Playlist.ShuffleMode.SHUFFLE;
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (shuffle)
                playlist.shuffle();
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (shuffle && (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
                servicePlaylist.shuffle();
        }
        updateShuffleIcon(mode);
        // Stored in the preference file shared by the audio screens, so newExpander and the icons
        // read the same choice later.
        getPrefs().edit().putString("PLAYLIST_MODE", mode.name()).commit();
        showToast(toastText);
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        // The service is told through setRepeatMode; the local list only gets its field set.
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIcon(mode);
        getPrefs().edit().putString("REPEAT_MODE", mode.name()).commit();
        showToast(toastText);
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        shuffleImage.setImageResource(R.drawable.ic_shuffle_black_24dp);
        // The image is set every time; only the tint tells shuffle on from off.
        shuffleImage.setColorFilter((mode == Playlist.ShuffleMode.SHUFFLE) ? activeTint : inactiveTint, PorterDuff.Mode.SRC_IN);
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        // ONE_TRACK gets the repeat-one icon; OFF keeps the plain icon with the dimmed tint.
        repeatImage.setImageResource((mode == Playlist.RepeatMode.ONE_TRACK)
                ? R.drawable.ic_repeat_one_black_24dp : R.drawable.ic_repeat_black_24dp);
        repeatImage.setColorFilter((mode == Playlist.RepeatMode.OFF) ? inactiveTint : activeTint, PorterDuff.Mode.SRC_IN);
    }

    /**
     * A named preference file shared by all audio screens for the shuffle and repeat modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev524178.app498884.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // valueOf throws for a stored string that names no constant; an absent key means
        // SEQUENTIAL.
        return Playlist.ShuffleMode.valueOf(getPrefs().getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }

    private Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    /**
     * Hands a loaded playlist to the service, keeping the service's current track and state when
     * the service's playlist is the same one.
     */
    private void mergePlaylist(Playlist loadedPlaylist) {
        if (audioService == null || loadedPlaylist == null)
            return;
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            // matches and isSame are two levels of likeness: a matching list is handed over with
            // only the player state copied, a list that is the same but does not match first gets
            // the playing track's index, and any other leaves the service alone.
            if (!servicePlaylist.matches(loadedPlaylist)) {
                // A service playlist with another identity belongs to something else.
                if (!servicePlaylist.isSame(loadedPlaylist))
                    return;
                // The playing item is looked up in the new playlist, first as an item, then by uri.
                final int svcIndex = servicePlaylist.getCurrentIndex();
                final AudioItem playingItem = audioService.getCurrentItem();
                int index = -1;
                // Example: the service sits at index 3 playing item X. If the service list's item
                // 3 is X, index 3 is kept; otherwise X is looked up in the loaded list, and -1
                // leaves the loaded cursor untouched.
                if (svcIndex != -1 && AudioItem.areSame(servicePlaylist.getItem(svcIndex), playingItem)) {
                    index = svcIndex;
                } else if (playingItem != null) {
                    index = loadedPlaylist.indexOf(playingItem);
                    if (index == -1)
                        index = loadedPlaylist.indexOfUri(playingItem.uri);
                }
                if (loadedPlaylist.isValidIndex(index))
                    loadedPlaylist.setCurrentIndex(index);
            }
            // The loaded list carries over the service's current playback state.
            loadedPlaylist.playerState = audioService.getState();
        }
        // A service with no playlist skips every check and takes the loaded list as it is.
        audioService.setPlaylist(loadedPlaylist);
        audioService.resumePosition = 0;
    }

    @Override
    public void onCreateTrackContextMenu(final ContextMenu menu, final int position) {
        // An invalid position adds no items, so the menu stays empty.
        if (playlist == null || !playlist.isValidIndex(position))
            return;
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Track info is only offered for an existing item; group and position are read back in
            // onContextItemSelected.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Ringtone is only offered when the device counts as a phone; setAsRingtone checks the
        // same again.
        if (isCellularPhone())
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        // Notification, alarm and share are offered for every valid position, even when the item
        // itself is null.
        menu.add(4, position, 0, R.string.audio_context_menu_share);
    }

    /**
     * Items carry the track position as their id and the action as their group: 1 ringtone,
     * 2 notification, 3 alarm, 4 share, 6 track info.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        final int groupId = menuItem.getGroupId();
        // Example: group 2 with item id 7 sets track 7 as the notification sound once the
        // permissions allow it.
        if (itemId == -1 || groupId < 1 || groupId == 5 || groupId > 6)
            return super.onContextItemSelected(menuItem);

        // Looked up here for share and track info only; the sound groups look the item up again in
        // setAsRingtone after the permission steps.
        AudioItem item = (playlist != null) ? playlist.getItem(itemId) : null;
        if (groupId <= 3) {
            // WRITE_SETTINGS first, then the storage permission; the request code is the group.
            if (canWriteSettings())
                requestStoragePermission(groupId, itemId);
            else
                requestWriteSettingsPermission(groupId, itemId);
        } else if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        } else if (groupId == 4) {
            // share turns an empty description into the listening_to text with the app label.
            share(describeTrack(item));
        } else {
            // Preparing dialog 3 starts the track info load.
            pendingTrackItem = item;
            showDialog(3);
        }
        return true;
    }

    private void share(String description) {
        if (description.length() == 0)
            description = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, description);
        startActivity(shareIntent);
    }

    /**
     * Builds "title (album, year, artist) uri", leaving out missing parts; with no title, the uri
     * alone. A non-empty result goes through the listening_to string; an empty one is left for
     * the caller's fallback.
     */
    private String describeTrack(AudioItem item) {
        String description = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                StringBuilder details = new StringBuilder();
                // Example: title Song, album A, no year, artist B gives Song (A, B), followed by a
                // space and the uri when the item's uri is shareable.
                for (String part : new String[]{item.album, item.year, item.artist}) {
                    if (part != null && part.length() > 0)
                        details.append((details.length() > 0) ? ", " : "").append(part);
                }
                description = (details.length() > 0) ? item.title + " (" + details + ")" : item.title;
                if (item.hasShareableUri())
                    description += " " + item.uri;
            } else if (item.uri != null) {
                description = item.uri;
            }
        }
        return description.length() > 0 ? getString(R.string.listening_to, description) : description;
    }

    /**
     * position is the track, requestCode the sound type 1, 2 or 3; both are kept for the dialog
     * and onRequestPermissionsResult.
     */
    private void requestStoragePermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        final String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
        // Already granted: the sound is set at once and the pending fields cleared, since no
        // result callback follows.
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
            setAsRingtone(position, RINGTONE_TYPES[requestCode - 1]);
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
            // The positive button asks the system with the stored code, so
            // onRequestPermissionsResult can map it back to a sound type.
            showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (which == Dialog.BUTTON_POSITIVE) {
                        ActivityCompat.requestPermissions(Audio72777.this, new String[]{permission}, pendingRequestCode);
                    } else {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
            });
        } else {
            // The answer arrives in onRequestPermissionsResult with this code; example: code 3
            // maps through RINGTONE_TYPES[2] to TYPE_ALARM.
            ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
        }
    }

    /**
     * Opens the system settings page for this package; onActivityResult with request code 50
     * then continues to the storage permission.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        // The flow's code and track are stored before the dialog so the settings round trip can
        // resume them.
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == Dialog.BUTTON_POSITIVE) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:net.mivorio.dev524178.app498884"));
                    startActivityForResult(intent, 50);
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
        });
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener) {
        // Both buttons share one listener that tells them apart by which; back or a tap outside
        // goes to the cancel listener, which ends the pending flow.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                })
                .create().show();
    }

    /**
     * Below API 23, WRITE_SETTINGS is granted at install.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is not used; the permission is read again.
        if (requestCode == 50) {
            // Both pending values must still be set; they are not saved across recreation, so a
            // screen rebuilt while the settings page was open starts at -1 and drops the flow.
            if (canWriteSettings() && pendingRequestCode != -1 && pendingTrackIndex != -1) {
                requestStoragePermission(pendingRequestCode, pendingTrackIndex);
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        // The superclass also receives the result, request code 50 included.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Codes 1 to 3 are this screen's sound requests; any other code goes to the superclass.
        if (requestCode >= 1 && requestCode <= 3) {
            // The track comes from pendingTrackIndex, not from the code. An empty grantResults, as
            // for an interrupted request, counts as denied.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setAsRingtone(pendingTrackIndex, RINGTONE_TYPES[requestCode - 1]);
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Cleared on every result, granted or not, so a later request starts clean.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private String getRingtoneTypeLabel(int type) {
        // Any type besides ringtone and notification gets the alarm label.
        return getString((type == RingtoneManager.TYPE_RINGTONE) ? R.string.ringtone
                : (type == RingtoneManager.TYPE_NOTIFICATION) ? R.string.notification_sound : R.string.alarm_sound);
    }

    /**
     * Checks storage, playlist, position, not a live stream, and a telephony radio for ringtones;
     * each failure shows its own toast.
     */
    private void setAsRingtone(int position, int type) {
        AudioItem item = (playlist != null && playlist.isValidIndex(position)) ? playlist.getItem(position) : null;
        // Checks run in this order and the first failure wins; example: a live stream with no
        // storage mounted reports the storage problem.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        } else if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        } else if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        } else if (!isCellularPhone() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        } else {
            // The item, the playlist folder and the sound type travel to SetRingtoneService as
            // extras.
            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
            serviceIntent.putExtra(P + "SetRingtoneService.AUDIO_ITEM", item);
            serviceIntent.putExtra(P + "SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            serviceIntent.putExtra(P + "SetRingtoneService.RINGTONE_TYPE", type);
            startService(serviceIntent);
        }
    }

    /**
     * Counts as cellular unless the telephony service reports PHONE_TYPE_NONE.
     */
    private boolean isCellularPhone() {
        TelephonyManager telephonyService = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service also counts as cellular.
        return telephonyService == null || telephonyService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem shareItem = menu.findItem(R.id.share);
        // Share is always in the bar, with its own icon.
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareItem.setIcon(R.drawable.ic_share_black_24dp);
        // The refresh item is only kept for expandable playlists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed starts now.
            if (progressWhenReady)
                expandRefreshAction();
        } else {
            // Without an expandable list the refresh item is removed, and no spinner can be shown.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The checked radio items are set from the preferences each time the menu opens, so they
        // follow taps on the indicators too.
        SubMenu subMenu = menu.findItem(R.id.shuffle_mode).getSubMenu();
        subMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                ? R.id.shuffle_mode_off : R.id.shuffle_mode_on).setChecked(true);
        Playlist.RepeatMode mode = getRepeatMode();
        subMenu = menu.findItem(R.id.repeat_mode).getSubMenu();
        subMenu.findItem((mode == Playlist.RepeatMode.ONE_TRACK) ? R.id.repeat_mode_single
                : (mode == Playlist.RepeatMode.ALL_TRACKS) ? R.id.repeat_mode_all : R.id.repeat_mode_off).setChecked(true);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This item only shows a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // The scroll position is saved first so the refreshed list returns to it.
                saveListIndex();
                expandPlaylist();
                break;
            // handled is false for the shuffle items, so the superclass also receives them.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
            case R.id.repeat_mode_single:
            case R.id.repeat_mode_all:
                // Without a playlist the repeat items are not handled here and go to the
                // superclass, changing no mode.
                handled = playlist != null;
                if (handled) {
                    setRepeatMode((item.getItemId() == R.id.repeat_mode_off) ? Playlist.RepeatMode.OFF
                            : (item.getItemId() == R.id.repeat_mode_single) ? Playlist.RepeatMode.ONE_TRACK
                            : Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            case R.id.share:
                // Prefers the track loaded in the service, then this playlist's current item.
                String description = "";
                if (audioService != null && audioService.isTrackLoaded()) {
                    // Example: now playing X with a shareable uri U gives the listening_to text
                    // for X, a space and U; with no_track as the title, only U.
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        description = getString(R.string.listening_to, title);
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri())
                        description += ((description.length() > 0) ? " " : "") + audioItem.uri;
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    description = describeTrack(playlist.getCurrentItem());
                }
                share(description);
                break;
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                break;
            default:
                handled = false;
        }
        // Unhandled items, the shuffle ones included, also reach the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * When the menu item does not exist yet, progressWhenReady remembers the request.
     */
    private void expandRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    private void collapseRefreshAction() {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        // Also drops any spinner request made before the menu existed.
        progressWhenReady = false;
    }

    /**
     * Dialog 2 shows the track info and dialog 3 the loading progress.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            // Inflated without a parent, since the AlertDialog hosts it.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // OK and cancel both clear the flag, so a recreated screen does not
                            // reopen the dialog.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
        } else if (id == 3) {
            // Indeterminate, since a metadata load gives no progress to report.
            ProgressDialog progDialog = new ProgressDialog(this);
            progDialog.setMessage(getString(R.string.getting_track_info));
            progDialog.setIndeterminate(true);
            // Cancelling only stops and removes anything when a load is running.
            progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    if (currentMetadataTask != null) {
                        currentMetadataTask.cancel(true);
                        clearTrackInfo();
                        removeDialog(3);
                    }
                }
            });
            return progDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled only while showingTrackInfo is set; each line hides together with its
        // heading when its text is empty or null.
        if (id == 2 && showingTrackInfo && trackInfoView != null) {
            ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(
                    (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
            showTrackInfoLine(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
            showTrackInfoLine(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
            showTrackInfoLine(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
            showTrackInfoLine(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
            showTrackInfoLine(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            // Posted so the scroll applies after layout; trackInfoScrollY survives recreation.
            scrollView.post(new Runnable() {
                public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                }
            });
        } else if (id == 3) {
            // The load starts whenever dialog 3 is prepared, for the track chosen from the context
            // menu or restored from the saved state.
            final AudioItem item = pendingTrackItem;
            if (item == null) {
                // Posted rather than run, so the failure handling runs after this prepare call
                // returns.
                handler.post(new Audio72777_TrackInfoFailedRunnable(this));
            } else if (item.type.isLiveStream()) {
                // The server's status page, unless it is the one that failed last.
                if (isNewHtml(item.uri)) {
                    Loader loader = new Loader(new Audio72777_StreamStatusCallback(this, item));
                    currentMetadataTask = loader;
                    loader.execute(item.uri);
                } else {
                    // Skipping the load shows the title and description without any server status.
                    showTrackInfo(item, LoadResult.empty());
                }
            } else if (item.isAsset()) {
                // Asset tracks live under the playlist folder when one is set. A dialog restored
                // before the playlist has loaded again reads no folder.
                String folder = playlist != null ? playlist.folder : null;
                // Example: folder music and uri a.mp3 open music/a.mp3; a null or empty folder
                // opens a.mp3.
                String assetName = (folder != null && !"".equals(folder)) ? folder + "/" + item.uri : item.uri;
                try {
                    // openFd throws for an asset that is missing or stored compressed; the catch
                    // then shows the item's own info without tags.
                    AssetFileDescriptor descriptor = getAssets().openFd(assetName);
                    AssetMetadataTask task = new AssetMetadataTask(new Audio72777_TrackTagsCallback(this, item));
                    currentMetadataTask = task;
                    task.execute(descriptor);
                } catch (IOException e) {
                    e.printStackTrace();
                    handler.post(new Audio72777_ItemTrackInfoRunnable(this, item));
                }
            } else {
                // Any other track has its uri read by HttpMetadataTask.
                HttpMetadataTask task = new HttpMetadataTask(new Audio72777_TrackTagsCallback(this, item));
                currentMetadataTask = task;
                task.execute(item.uri);
            }
        }
    }

    private void showTrackInfoLine(int headingId, int lineId, int textId, String text) {
        // Null and empty text both hide the heading, line and text views.
        int visibility = (text != null && text.length() > 0) ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView textView = (TextView) trackInfoView.findViewById(textId);
        textView.setText(text);
        textView.setVisibility(visibility);
    }

    /**
     * False for null and for the html that Audio72777_StreamStatusCallback kept from the status page that failed
     * last.
     */
    private boolean isNewHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Ends the finished request, then shows the info on the main thread, whatever thread
     * delivers the result.
     */
    void showTrackInfo(final AudioItem item, final LoadResult result) {
        // Clearing happens at once on the calling thread, so a cancel of dialog 3 in between finds
        // no task.
        clearTrackInfo();
        // Order inside: close dialog 3, set the fields, reset the scroll, set the flag, remove
        // dialog 2, then show it, so dialog 2 is created and prepared with the new values.
        handler.post(new Runnable() {
            public void run() {
                removeDialog(3);
                applyTrackInfo(item, result);
                updateTrackInfoViews();
                showingTrackInfo = true;
                prepareTrackInfoDialog();
                showDialog(2);
            }
        });
    }

    /**
     * LoadResult.empty() is compared by identity; any other result is the stream server's status.
     */
    private void applyTrackInfo(AudioItem item, LoadResult result) {
        // The item's own title and an empty status are the baseline that an empty or null result
        // leaves in place.
        trackInfoTitle = item.title;
        trackInfoShoutcast = "";
        if (result != null && result != LoadResult.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // Example: item title Radio and song title Tune give Radio, a blank line, then Tune.
            if (result.getSongTitle().length() > 0)
                trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
            // streamStatus 0 reads as offline and anything else as online; listener counts and
            // bitrate follow on separate lines.
            trackInfoShoutcast = getString((result.streamStatus != 0)
                    ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + lineSeparator + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                    + lineSeparator + getString(R.string.metadata_peak_listeners, result.peakListeners)
                    + lineSeparator + getString(R.string.metadata_max_listeners, result.maxListeners)
                    + lineSeparator + getString(R.string.metadata_bitrate, result.bitrate);
        }
        // applyTrackInfo never fills artist, album or year, so those lines stay hidden whenever
        // the info comes this way.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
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
        // Removing it makes the next showDialog(2) call onCreateDialog again, which inflates a new
        // trackInfoView.
        removeDialog(2);
    }
}

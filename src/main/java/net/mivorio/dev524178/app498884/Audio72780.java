/*
 * Plays a fixed or expandable audio playlist on a screen with a track list, transport buttons and
 * a seek bar, working with a bound player service and a playlist manager service. onCreate either
 * builds a static playlist from resource arrays or asks the playlist manager to load the saved
 * one. The manager's LOADED, NOT_LOADED and EXPANDED broadcasts then replace the playlist field
 * and pass it to the player through syncServicePlaylist. onStart binds the player and registers
 * three local receivers, and onStop saves the playlist, unbinds and unregisters them, so the two
 * must stay paired. Player broadcasts and a one-second progressRunnable keep the title, times,
 * seek bar and play/pause buttons in step, while context-menu groups drive track info dialogs,
 * ringtone setting behind permission checks, sharing and cache actions.
 */
package net.mivorio.dev524178.app498884;

import android.Manifest;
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

/**
 * The activity is its own click listener for the control buttons wired in onCreate. It also
 * listens for clicks and context-menu requests from the TrackListAdapter made in refreshList, so
 * onClick, onTrackClick and onCreateTrackContextMenu all receive their events here.
 */
public class Audio72780 extends MivorioActivity implements View.OnClickListener, TrackListAdapter.OnTrackClickListener, TrackListAdapter.OnTrackMenuListener {
    private static boolean flag = true;

    /**
     * A single helper shared by every instance; in this class only isParentReachable uses it.
     */
    private static MivorioActivity.ActivityThemeHelper themeHelper = new MivorioActivity.ActivityThemeHelper();

    /**
     * -1 means not yet read. onCreate fills it from AppInfo, and both share fallbacks pass it to
     * AppInfo.getAppName.
     */
    int themeId = -1;
    protected RecyclerView recyclerView;
    private AudioService audioService;
    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives. onStart binds only when both are false and onStop unbinds when either is true, so
     * one connection is never bound twice. The show* flags start true and gate both the
     * context-menu entries and their handlers. needRefreshAction decides whether the refresh menu
     * item is kept. startProgressWhenReady holds a refresh-animation request until that item
     * exists.
     */
    private boolean retainingInstance, serviceBound, serviceBinding,
            showRingtoneItem = true, showNotificationItem = true, showAlarmItem = true,
            showShareItem = true, showShareAction = true, cacheBound, blinkVisible = false,
            playFirstPending, needRefreshAction, startProgressWhenReady, playlistExpandable;
    /**
     * Created with the activity, so posted runnables run on the thread that built it. Metadata
     * callbacks post through it before they touch dialogs or fields shown in them.
     */
    private final Handler handler = new Handler();
    /**
     * True while the info dialog (id 2) is open. It is saved across recreation and cleared by that
     * dialog's OK button or by cancelling it.
     */
    boolean showingTrackInfo;
    /**
     * autoPlayTrack is a track index from the launch intent, or -1 for none. pendingPermissionType
     * is 1, 2 or 3 (ringtone, notification, alarm) and pendingTrackIndex is the track. All three
     * are -1 when nothing waits.
     */
    private int autoPlayTrack = -1, pendingPermissionType = -1, pendingTrackIndex = -1;

    /**
     * The last text passed to setTrackTitle. Several paths compare it with the no_track string to
     * decide whether to overwrite the title, and it is saved across recreation.
     */
    private String statusText;

    /**
     * These views are looked up lazily and then cached. onStop and playTrack drop trackTitleView
     * so that the next lookup finds it again.
     */
    private TextView trackTitleView, currentTimeView, totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton, pauseButton;
    private int lastRotation = -1;
    private IAudioCache cacheApi;
    private AudioCacheService cacheService;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private MenuItem refreshItem;
    /**
     * Refreshed from the podcast preferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private CacheSyncTask cacheSyncTask;
    /**
     * One Toast is reused, so a new message replaces the text of the previous one instead of
     * creating another toast each time.
     */
    private Toast toast = null;
    /**
     * These are starting values only. applyThemeColors replaces primaryColor and inactiveTint, and
     * onToolbarSwatchReady sets toolbarColor.
     */
    private int primaryColor = 0xDFFFFFFF, inactiveTint = 0xDFFFFFFF, toolbarColor;

    /**
     * Holds the content inflated for dialog 2 in onCreateDialog. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * The vertical scroll of the info dialog's scroll view. It is reset to 0 whenever new info
     * arrives and restored after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear;
    /**
     * trackInfoShoutcast holds the stream status lines for live streams and is empty for file
     * tracks, which hides its section in the dialog.
     */
    String trackInfoShoutcast, trackInfoDescription;
    /**
     * The running metadata lookup, if any. The progress dialog's cancel listener and onDestroy
     * cancel it through this reference.
     */
    MetadataTask metadataTask;
    /**
     * Uri of the last live stream whose status page failed; isNewHtml uses it to skip another
     * request. It is written from the loader's error callback, and volatile makes each write
     * visible to other threads.
     */
    volatile String lastBadHtml;
    /**
     * The item whose info is being fetched. It is set before showDialog(3) and saved across
     * recreation, so a restored progress dialog restarts the lookup for it.
     */
    AudioItem trackInfoItem;
    /**
     * The list the screen shows. Playlist manager broadcasts replace it as a whole, and
     * onServiceConnected may swap in the service's equal playlist object.
     */
    private Playlist playlist;

    /**
     * Used by saveListPosition and restoreListPosition to keep the scroll position of the track
     * list.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * True if the phone this app is running on has any form of telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager phone = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present, so the ringtone entry and the
        // ringtone check in setRingtone stay enabled in that case.
        return (phone == null || phone.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Maps a RingtoneManager type to the display name used in setRingtone's toasts. Any other
     * value throws, so callers pass only the three constants.
     */
    private String getRingtoneTypeName(int type) {
        int stringResId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(stringResId);
    }

    /**
     * Builds "title (artist, album, year)" with the missing parts left out, then adds the uri for
     * streams. Example: title "Song", artist "Band", year "1999" gives "Song (Band, 1999)"; title
     * "Song" with only album "LP" gives "Song (LP)". With no title the uri alone is used; with
     * neither, the text stays empty for the caller's fallback.
     */
    private String getListeningToText(AudioItem item) {
        String text = "";
        if ((item != null) && (item.title != null) && (item.title.length() > 0)) {
            text = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = ((artist != null) && (artist.length() > 0));
            boolean hasAlbum = ((album != null) && (album.length() > 0));
            boolean hasYear = ((year != null) && (year.length() > 0));
            if (hasArtist || hasAlbum || hasYear) {
                text += " (";
                if (hasArtist) {
                    text += artist;
                    if (hasAlbum) {
                        text += ", " + album;
                    }
                    if (hasYear) {
                        text += ", " + year;
                    }
                } else {
                    if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                }
                text += ")";
            }
            // A shareable uri is appended after the bracketed part. For example, title "Song" with
            // a shareable uri gives "Song", a space, then the uri.
            if (item.hasShareableUri()) {
                if (text.length() > 0) {
                    text += " ";
                }
                text += item.uri;
            }
        } else if ((item != null) && (item.uri != null) && (item.uri.length() > 0)) {
            text = item.uri;
        }
        // The result is wrapped in the listening_to format only when something was found. An empty
        // result comes back unwrapped, so callers test length() == 0 to pick their fallback.
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    /**
     * The request has ended: no task runs and no track waits for its info.
     */
    void clearTrackInfo() {
        metadataTask = null;
        trackInfoItem = null;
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
     * Called from the live-stream loader callback with its result, and directly with
     * LoadResult.empty() for a uri already known to fail. The task and item fields are cleared at
     * once, and the dialog work is posted to the handler.
     */
    void showTrackInfo(final AudioItem item, final LoadResult result) {
        metadataTask = null;
        trackInfoItem = null;
        if (handler != null) {
            // Posting runs the dialog swap on the handler's thread after the current callback has
            // returned.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removes the progress dialog (id 3) before dialog 2 is filled and shown, so
                    // the two never stay up together.
                    removeDialog(3);
                    String text = "", lineBreak = System.getProperty("line.separator");
                    // A null result or the empty marker, compared by identity, leaves only the
                    // item title. The status text stays empty, so onPrepareDialog hides that
                    // section.
                    if ((result == null) || (result == LoadResult.empty())) {
                        trackInfoTitle = item.title;
                    } else {
                        String streamName = result.getSongTitle();

                        // For example, station title "Radio" and song "Tune" give "Radio", two
                        // line breaks, then "Tune". An empty song title leaves just "Radio".
                        if (streamName.length() > 0) {
                            trackInfoTitle = item.title + lineBreak + lineBreak + streamName;
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Any non-zero streamStatus value reads as online.
                        String statusText = getString((result.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        text = statusText + lineBreak;
                        // The current listeners line formats two values, current and unique
                        // listeners, into the one string resource.
                        text += getString(R.string.metadata_current_listeners, result.currentListeners,
                                result.uniqueListeners)
                                + lineBreak;
                        text += getString(R.string.metadata_peak_listeners, result.peakListeners) + lineBreak;
                        text += getString(R.string.metadata_max_listeners, result.maxListeners) + lineBreak;
                        text += getString(R.string.metadata_bitrate, result.bitrate);
                    }

                    trackInfoShoutcast = text;
                    // Artist, album and year are blanked so that values left over from an earlier
                    // file track do not appear for a stream.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) goes through onPrepareDialog, which reads the fields set just
                    // above.
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * The manager receives the playlist through its static setter rather than in the intent. The
     * intent carries only the SAVE action and the file name, which is the same name the load and
     * expand requests use.
     */
    private void savePlaylistToFile() {
        Intent service = new Intent("net.mivorio.dev524178.app498884.Audio72780.PlaylistManager.action.SAVE", null, this,
                Audio72780_PlaylistManager.class);
        service.putExtra("net.mivorio.dev524178.app498884.PlaylistManager.extra.FILENAME", "Audio72780_playlist.json");
        Audio72780_PlaylistManager.setCurrentPlaylist(playlist);
        startService(service);
    }

    /**
     * The age limit travels as an extra. onCreate passes 0 while track info is showing or pending
     * and one day otherwise, and onRestart always passes one day. The answer comes back as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second one triggers an expansion.
     */
    private void requestLoadPlaylist(long maxAgeMillis) {
        Intent service = new Intent("net.mivorio.dev524178.app498884.Audio72780.PlaylistManager.action.LOAD", null, this,
                Audio72780_PlaylistManager.class);
        service.putExtra("net.mivorio.dev524178.app498884.PlaylistManager.extra.FILENAME", "Audio72780_playlist.json");
        service.putExtra("net.mivorio.dev524178.app498884.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(service);
    }

    /**
     * The seek bar is looked up again on every call because onStop clears it. When the service
     * holds this playlist, the bar is enabled and filled from the service and the play/pause
     * buttons follow its state. Otherwise the controls are reset to the no-track state.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    // The bar's maximum is the track duration, so progress values are the same
                    // millisecond-style positions the service reports and seekTo accepts.
                    seekBar.setMax(audioService.getDuration());
                    // The service's title is used only when the view is not cached yet, no text
                    // was set, or the no_track placeholder is showing. Other text, such as an
                    // error message set from a broadcast, is left in place.
                    if ((trackTitleView == null) || (statusText == null)
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getPosition();
                    // A position of -1 means the service has none to report, and the screen shows
                    // 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int d = audioService.getDuration();
                    setTotalTimeText((d != -1) ? TimeFormatter.format(d) : "0:00");

                    if (audioService.isPlaying()) {
                        // This starts the once-a-second chain: progressRunnable keeps reposting
                        // itself while the service is playing.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }

                } else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on each refresh. Only drags by the user seek the
                // player, and only while the service still holds this playlist. The time label
                // follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
                        if ((fromUser) && (audioService != null)) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(value);
                            }
                            setCurrentTimeText(TimeFormatter.format(value));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                // The list is redrawn so rows reflect that this playlist is no longer the one
                // playing.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * True only when the service and the playlist both exist and playlist.isSame reports the
     * service's list as the same one. Most playback UI updates, and the whole
     * AudioServiceReceiver, are gated on this.
     */
    private boolean isPlayingCurrentPlaylist() {
        return ((audioService != null) && (playlist != null) && playlist.isSame(audioService.getPlaylist()));
    }

    private void setTrackTitle(String title) {
        // statusText is recorded even when the view is missing, so later comparisons and the saved
        // state still see the text.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds a shell playlist with the path, the saved modes and this class as owner, then hands
     * it over through the static setter. The four resource array ids go in the intent so the
     * manager can build the tracks, and it is asked to save the list afterwards. The answer
     * arrives as PLAYLIST_EXPANDED or ERROR, and both stop the refresh animation started here.
     */
    private void requestExpandPlaylist() {
        Intent service = new Intent("net.mivorio.dev524178.app498884.Audio72780.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio72780_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio72780/playlist_498884_524178_72780";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio72780_PlaylistManager.setCurrentPlaylist(expander.build());
        service.putExtra("net.mivorio.dev524178.app498884.PlaylistManager.extra.FILES_RES_ID", R.array.Audio72780_track_files);
        service.putExtra("net.mivorio.dev524178.app498884.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio72780_track_titles);
        service.putExtra("net.mivorio.dev524178.app498884.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio72780_track_descriptions);
        service.putExtra("net.mivorio.dev524178.app498884.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio72780_track_types);
        service.putExtra("net.mivorio.dev524178.app498884.PlaylistManager.extra.FILENAME", "Audio72780_playlist.json");
        service.putExtra("net.mivorio.dev524178.app498884.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(service);
        startRefreshAnimation();
    }

    private void showToast(String msg) {
        // Null or empty messages are ignored, so callers can pass an optional message straight
        // through.
        if ((msg != null) && (msg.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * On the first call the adapter is created; later calls only swap its playlist. The scroll
     * position is restored, then one pending autoplay request is handled once both the playlist
     * and the service are present.
     */
    private void refreshList() {
        if (recyclerView == null) {

            return;
        }

        if (recyclerView.getAdapter() == null) {

            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio72780));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                final boolean samePlaylist = playlist.isSame(audioService.getPlaylist());
                // A track is started only when the service is preparing, or paused on a different
                // playlist. For example, a service paused on this same playlist is not restarted.
                // autoPlayTrack is cleared either way, so the request is used once.
                if ((audioService.getState() == AudioService.PlaybackState.Preparing) || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (playFirstPending) {
                final boolean samePlaylist = playlist.isSame(audioService.getPlaylist());
                if ((audioService.getState() == AudioService.PlaybackState.Preparing) || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                // Neither request is pending, so playFirstPending needs no reset.
                return;
            }
            playFirstPending = false;
        }
    }

    private void restoreListPosition() {
        // Restore the saved position in the list of tracks.
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // "listIndex" is written by saveListPosition. It defaults to 0, the top of the list,
            // when nothing was saved.
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // The first fully visible row is saved. -1, meaning no row is fully visible, is stored
            // as 0.
            int firstCompletelyVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisible == -1) {
                firstCompletelyVisible = 0;
            }

            // Save the position in the list of tracks.
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstCompletelyVisible);
                    if (playlist != null) {
                        // The player state name and current index are saved next to the scroll
                        // position. commit writes synchronously before onPause returns.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }

    }

    /**
     * Before onCreateOptionsMenu has found the refresh item, the request is only remembered in
     * startProgressWhenReady, and onCreateOptionsMenu starts the animation once the item exists.
     * The flag is saved across recreation.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        // The pending flag is cleared even when there is no item, so a later menu creation does
        // not start a stale animation.
        startProgressWhenReady = false;
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color;
            // SHUFFLE tints the icon with primaryColor. SEQUENTIAL and any other value restore the
            // plain shuffle icon and use inactiveTint.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    color = inactiveTint;
                    indicator.setImageDrawable(getResources().getDrawable(
                            net.mivorio.dev524178.app498884.R.drawable.ic_shuffle_black_24dp));
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    color = inactiveTint;
                    indicator.setImageDrawable(getResources().getDrawable(
                            net.mivorio.dev524178.app498884.R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Updates the activity's playlist first, shuffling it for SHUFFLE, then the service's
     * playlist, then the indicator, the saved preference and an optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioServicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is shuffled only when hasSameOrder reports that it does not
                // already match the activity's list, so one list is not shuffled twice.
                if ((playlist == null) || !audioServicePlaylist.hasSameOrder(playlist)) {
                    audioServicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);
        // Save the shuffle mode in preferences.
        final SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under PLAYLIST_MODE, where loadSavedShuffleMode reads it back.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            // Falls back to OFF when nothing is stored. valueOf throws if the stored text is not a
            // RepeatMode name. null is returned only when the preferences object is null.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            // Falls back to SEQUENTIAL when nothing is stored. As with repeat mode, an unknown
            // stored name makes valueOf throw.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The saved preference wins whenever preferences exist. The playlist, then the service,
        // then SEQUENTIAL are used only when the load returned null.
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Same order as getShuffleMode: the saved value first, then the playlist, the service and
        // finally OFF.
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color;
            // ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain repeat icon, both
            // tinted primaryColor. OFF and any other value show the plain icon in inactiveTint.
            switch (repeatMode) {
                case OFF:
                    color = inactiveTint;
                    indicator.setImageDrawable(getResources().getDrawable(
                            net.mivorio.dev524178.app498884.R.drawable.ic_repeat_black_24dp));
                    break;
                case ONE_TRACK:
                    color = primaryColor;
                    indicator.setImageDrawable(getResources().getDrawable(
                            net.mivorio.dev524178.app498884.R.drawable.ic_repeat_one_black_24dp));
                    break;
                case ALL_TRACKS:
                    color = primaryColor;
                    indicator.setImageDrawable(getResources().getDrawable(
                            net.mivorio.dev524178.app498884.R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    break;
                default:
                    color = inactiveTint;
                    indicator.setImageDrawable(getResources().getDrawable(
                            net.mivorio.dev524178.app498884.R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service is updated first so playback follows at once. Then come the playlist field, the
     * indicator, the REPEAT_MODE preference and an optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        final SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = false;
        // Pause is shown only when playing and the service holds this playlist, so playback of
        // another playlist shows the play button here. Exactly one of the two buttons is visible
        // after each call.
        if (isPlaying && isPlayingCurrentPlaylist()) {
            showPause = true;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Marks the index as current in the playlist, then fetches the row's item from the adapter. It
     * returns early when there is no adapter or no item at that index.
     */
    private void playTrack(final int index) {
        // Let the playlist know the current track.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;

        if (item == null) {

            return;
        }

        if (audioService != null) {
            // The playlist is handed to the service, and the resume position is reset to 0 so the
            // track starts from the beginning. The play intent then carries the index.
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setKeepPosition(false);
            final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("net.mivorio.dev524178.app498884.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Clearing the cached view makes refreshPlaybackUi's trackTitleView == null test pass,
            // so the title is taken from the service for the new track.
            trackTitleView = null;
            // When already bound, the UI is refreshed at once. Otherwise the binding's
            // onServiceConnected refreshes it later.
            if (serviceBound) {
                refreshPlaybackUi();
            } else {
                // Bind to the service so the current playlist can be sent over.
                serviceBinding = true;
                // Binding will start the service if necessary.
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }

    }

    private boolean isNewHtml(String html) {
        // Only one failing uri is remembered, so a second failing stream replaces the first and
        // the first will be tried again.
        return (html != null) && !html.equals(lastBadHtml);
    }

    /**
     * Sets the sound for a request code once storage permission is available, asking for it if needed.
     *
     * @param requestType 1 for ringtone, 2 for notification sound, 3 for alarm sound
     */
    private void startSetSound(int requestType, int index) {
        // The pending values are stored first, so the permission callbacks know which sound and
        // which track to set once the user answers.
        pendingPermissionType = requestType;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, a confirm dialog shows first. Its OK button asks for the
            // permission using pendingPermissionType as the request code, which
            // onRequestPermissionsResult switches on.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio72780.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // The request code is the sound type, 1, 2 or 3, matching the cases in
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            return;
        }
        // Storage permission is already held, so the sound is set at once and the pending values
        // are cleared.
        switch (requestType) {
            case 1:
                setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Checks run in this order: storage mounted, playlist present, valid index, not a live stream,
     * and telephony for the ringtone type. Each failure shows a toast and returns. Only after all
     * checks pass does SetRingtoneService get the item, the playlist folder and the type.
     */
    private void setRingtone(int index, int type) {
        // Check storage availability.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG)
                    .show();
            return;
        }

        AudioItem item = null;
        if (playlist != null) {
            // An index of -1, as after the pending values were cleared, fails isValidIndex and
            // ends with the could-not-get-item toast.
            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // Live streams cannot be used for ringtones, etc.
        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // A ringtone requires telephony.
        if (!hasTelephony()) {
            // Without telephony only the ringtone type is refused; notification and alarm sounds
            // still go through.
            if (type == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }
        }

        // Fire off a service to actually set the ringtone.
        Intent service = new Intent(this, SetRingtoneService.class);
        service.putExtra("net.mivorio.dev524178.app498884.SetRingtoneService.AUDIO_ITEM", item);
        service.putExtra("net.mivorio.dev524178.app498884.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        service.putExtra("net.mivorio.dev524178.app498884.SetRingtoneService.RINGTONE_TYPE", type);
        startService(service);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio72780_activity_title);

        // Inflate the music controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        //Click listeners for buttons
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Initialize buttons for playlist indicators.
        ImageButton indicator = (ImageButton) findViewById(R.id.prev);
        if (indicator != null) {
            indicator.setOnClickListener(this);
        }
        indicator = (ImageButton) findViewById(R.id.next);
        if (indicator != null) {
            indicator.setOnClickListener(this);
        }
        indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            indicator.setOnClickListener(this);
        }
        indicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            indicator.setOnClickListener(this);
        }

        // The layout must provide R.id.recycler: setHasFixedSize here and several later calls use
        // recyclerView without a null test.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = AppInfo.getThemeId(this);
        }
        // This local shadows the field. It also turns true when a lookup was in progress, meaning
        // a saved trackInfoItem, and is used only to choose the load age below.
        boolean showingTrackInfo = false;

        // Restore state.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            // These keys must match the ones written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                showingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        // Only a fresh start acts on the extras; a recreated screen has already played the track.
        if (intent != null && savedInstanceState == null) {
            // -1 means no autoplay. refreshList or onServiceConnected, whichever first sees both a
            // playlist and a service, uses it and clears it.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Nothing asks to play the first track at creation, so only autoPlayTrack can start
        // playback after a fresh create.
        playFirstPending = false;

        // While the manager is busy loading or expanding, no new request is started. Only the
        // refresh action and the animation are set up.
        if (!Audio72780_PlaylistManager.isLoadingOrExpanding(this)) {
            // Whether the playlist is expandable is read from the track type and track file
            // resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio72780_track_types,
                    R.array.Audio72780_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Ask the playlist manager to load the current list of tracks.
                long ageMillis = 0;
                // For example, a fresh start with no dialog passes 1000 * 60 * 60 * 24 =
                // 86,400,000 ms. While the info dialog is showing or a lookup is pending, it
                // passes 0.
                if (!this.showingTrackInfo && !showingTrackInfo) {
                    ageMillis = 1000 * 60 * 60 * 24;
                }
                requestLoadPlaylist(ageMillis);

            } else {
                // Build a static playlist from the track resources.

                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio72780/playlist_498884_524178_72780";
                expander = expander.fromResources(this, R.array.Audio72780_track_files, R.array.Audio72780_track_titles,
                        R.array.Audio72780_track_descriptions, R.array.Audio72780_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();

                playlist = expander.build();

                refreshList();
            }
        } else {
            // Only a fresh start recomputes these. After recreation, the saved playlistExpandable
            // and needRefreshAction values are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio72780_track_types,
                        R.array.Audio72780_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion already running when the screen appears shows the refresh animation, or
            // defers it until the menu exists.
            if (Audio72780_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Initialize the ad banner.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Initialize the rotation indicator.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to resolve colours from the toolbar theme. onToolbarSwatchReady
        // calls it again later with a real colour.
        applyThemeColors(-1);

    }

    @Override
    public void onStart() {

        super.onStart();
        // The player type preference is read again on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the player service, starting it if necessary.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            final Intent startIntent = new Intent("net.mivorio.dev524178.app498884.audio.action.START", null, this,
                    AudioService.class);
            startIntent.putExtra("net.mivorio.dev524178.app498884.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Register to receive messages from the player service
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev524178.app498884.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev524178.app498884.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev524178.app498884.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev524178.app498884.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev524178.app498884.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            // Register to receive messages from the ringtone setting service.
            IntentFilter filter = new IntentFilter("net.mivorio.dev524178.app498884.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev524178.app498884.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Register to receive messages from the playlist manager service.
            IntentFilter filter = new IntentFilter(
                    "net.mivorio.dev524178.app498884.Audio72780.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev524178.app498884.Audio72780.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev524178.app498884.Audio72780.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev524178.app498884.Audio72780.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev524178.app498884.Audio72780.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // This runs before the new connection arrives. audioService is cleared only in onDestroy,
        // so after a restart it uses the reference kept from the last connection, and on a first
        // start it shows the no-track state.
        refreshPlaybackUi();
    }


    @Override
    protected void onRestart() {

        super.onRestart();

        // Only expandable playlists are refreshed. EXPANDED status asks for a new expansion, SAVED
        // reloads with a one-day age limit, and any other status does nothing here.
        if (playlistExpandable) {
            AdManager.onRestart();
            PlaylistStatus status = Audio72780_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                requestExpandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long ageLimit = 1000 * 60 * 60 * 24;
                requestLoadPlaylist(ageLimit);
            }
        }

    }

    @Override
    public void onStop() {

        super.onStop();

        if (playlistExpandable) {
            // The playlist is saved only when the manager is not already saving or expanding, so a
            // save does not overlap a running operation.
            if (!Audio72780_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistToFile();
            }
        }

        if (cacheSyncTask != null) {
            // A running cache sync is cancelled. The task checks isCancelled between items and
            // skips the redraw once cancelled.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds a completed or a pending connection. serviceBinding is cleared too, so onStart
        // binds again.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
        // A paused service starts the blink again when the next start reconnects.
        stopBlink();

    }

    @Override
    public void onDestroy() {
        // The lookup is cancelled so its callback finds no pending task. audioService is dropped
        // last, after the service was already unbound in onStop.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onResume() {

        super.onResume();

    }


    @Override
    public void onPause() {

        super.onPause();

        // The list position is saved on every pause, so restoreListPosition brings the list back
        // to the same row after a reload or recreation.
        saveListPosition();

        // retainingInstance is set by onRetainCustomNonConfigurationInstance during a
        // configuration change and reset here at each pause.
        retainingInstance = false;

    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // The parcelable is written only while a lookup runs, so onCreate's getParcelable returns
        // null otherwise.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the dialog is showing.
        // Otherwise no value is written and restore uses the default 0.
        if (showingTrackInfo && (trackInfoView != null)) {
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);

    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is either pinned to the toolbar with its icon, or removed from the menu
        // entirely.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(net.mivorio.dev524178.app498884.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists. A request remembered by
        // startRefreshAnimation now starts, because the item finally exists.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Initialize the shuffle mode submenu checkbox.
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
        // Each time the menu opens, the submenu entry matching the saved shuffle mode is checked.
        if (modeItem != null) {
            SubMenu subMenu = modeItem.getSubMenu();
            if (subMenu != null) {

                Playlist.ShuffleMode currentMode = getShuffleMode();
                int id = (currentMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }

            }
        }
        modeItem = menu.findItem(R.id.repeat_mode);
        if (modeItem != null) {
            SubMenu subMenu = modeItem.getSubMenu();
            if (subMenu != null) {
                // Same for repeat mode: ONE_TRACK and ALL_TRACKS map to their entries, and any
                // other value checks "off".
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }

            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            // This entry only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.share: {
                String msg = "";
                // With a loaded track the message comes from the service. For example, now-playing
                // "Song" with a shareable item gives listening_to("Song"), a space, then the
                // item's uri. The no_track placeholder is not quoted.
                if ((audioService != null) && audioService.isTrackLoaded()) {
                    String trackName = audioService.getNowPlayingText();
                    if ((trackName != null) && (trackName.length() > 0)
                            && !trackName.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, trackName);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.hasShareableUri()) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += audioItem.uri;
                    }
                } else {
                    // Without a loaded track, the playlist's current item is described through
                    // getListeningToText, provided an index is set.
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        msg = getListeningToText(playlist.getCurrentItem());
                    }
                }
                // When nothing was found, the message falls back to listening_to with the app
                // name.
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(intent);

                handled = true;
                break;
            }

            // The shuffle entries leave handled false, so the item is also passed to
            // super.onOptionsItemSelected.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Repeat entries act and count as handled only when a playlist is loaded.
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.refresh:
                // The list position is saved before the refresh, so it can be restored after the
                // new list arrives.
                saveListPosition();
                requestExpandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;


        }
        return handled || super.onOptionsItemSelected(item);
    }


    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 shows track info. Each section's heading, divider and text are shown together
        // when its text is non-empty, and hidden together otherwise.
        if (id == 2) {

            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty or null title shows the track_has_no_title string instead of a
                    // blank line.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll happens after the new description is laid out;
                            // the view has no content height to scroll within before that.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }

            }
        } else if (id == 3) {
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // Live streams query their status page with a Loader, unless isNewHtml reports the
                // uri as the last one that failed.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        trackInfoItem = item;
                        Loader loader = new Loader(new Loader.Callback() {
                            // A status page that answered with an error or no status line is not asked again.
                            @Override public void onLoadError(String html, int errorType) {
                                if (errorType == -3 || errorType == -1)
                                    lastBadHtml = item.uri;
                            }
                            @Override
                            public void onLoaded(LoadResult result) {
                                showTrackInfo(item, result);
                            }
                        });
                        // The loader is kept in metadataTask so that cancelling the progress
                        // dialog or onDestroy can cancel it.
                        metadataTask = loader;
                        loader.execute(item.uri);
                    } else {
                        // A uri known to fail skips the network, and the dialog shows just the
                        // title and description.
                        showTrackInfo(item, LoadResult.empty());
                    }
                } else {
                    trackInfoItem = item;

                    // Item fields win whenever they are non-empty, and tags fill only the gaps.
                    // For example, an item titled "A" with no artist, whose tags give artist "B",
                    // shows "A" and "B".
                    TagCallback completedAction = new TagCallback() {
                        @Override
                        public void onTrackInfoLoaded(final TrackInfo metadata) {
                            // The task and item are cleared as soon as the callback fires, before
                            // the posted dialog work runs.
                            metadataTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        if (metadata != null) {
                                            String title = item.title;
                                            if ((title == null) || (title.length() == 0)) {
                                                title = metadata.title;
                                            }

                                            String artist = item.artist;
                                            if ((artist == null) || (artist.length() == 0)) {
                                                artist = metadata.artist;
                                            }

                                            String album = item.album;
                                            if ((album == null) || (album.length() == 0)) {
                                                album = metadata.album;
                                            }

                                            String year = item.year;
                                            if ((year == null) || (year.length() == 0)) {
                                                year = metadata.year;
                                            }

                                            String description = item.description;
                                            if ((description == null) || (description.length() == 0)) {
                                                description = metadata.description;
                                            }

                                            trackInfoTitle = title;

                                            trackInfoArtist = artist;

                                            trackInfoAlbum = album;

                                            trackInfoYear = year;

                                            trackInfoShoutcast = "";

                                            trackInfoDescription = description;

                                            trackInfoScrollY = 0;

                                            showingTrackInfo = true;

                                            showDialog(2);

                                        } else {
                                            // No tags: the info still opens with the item's own title and description.
                                            new Audio72780_ItemTrackInfoRunnable(Audio72780.this, item).run();
                                        }
                                    }
                                });
                            }
                        }
                    };

                    // Asset tracks are read through an AssetFileDescriptor; other tracks are
                    // fetched over HTTP from their uri.
                    if (item.isAsset()) {

                        AssetMetadataTask mt = new AssetMetadataTask(completedAction);
                        metadataTask = mt;
                        try {
                            String uri = item.uri;
                            // A dialog restored before the playlist has loaded again reads no folder.
                            String folder = playlist != null ? playlist.folder : null;
                            // For example, folder "music" and uri "a.mp3" open "music/a.mp3". A
                            // null or empty folder opens the uri as it is.
                            if ((folder != null) && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(uri);
                            mt.execute(fd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);

                                        trackInfoTitle = item.title;

                                        trackInfoArtist = item.artist;

                                        trackInfoAlbum = item.album;

                                        trackInfoYear = item.year;

                                        trackInfoShoutcast = "";

                                        trackInfoDescription = item.description;

                                        trackInfoScrollY = 0;

                                        showingTrackInfo = true;

                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    } else {
                        HttpMetadataTask task = new HttpMetadataTask(completedAction);
                        metadataTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                // With no item there is nothing to fetch. The removal is posted, so it runs after
                // onPrepareDialog returns.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            // The progress dialog can be cancelled. Cancelling stops the task and removes the
            // dialog, so the next showDialog(3) builds a fresh one.
            case 3:
                // Create a cancelable progress dialog.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            // The inflated content is kept in trackInfoView for onPrepareDialog and
            // onSaveInstanceState. Both OK and cancel clear showingTrackInfo, so a closed dialog
            // is not restored.
            case 2:
                final LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(net.mivorio.dev524178.app498884.R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The item id is the track position (see onCreateTrackContextMenu); -1 is passed to super.
        int position = item.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        // The group id picks the action. Groups 6, 1, 2, 3 and 4 match the entries added in
        // onCreateTrackContextMenu; any group not listed goes to super.
        switch (item.getGroupId()) {

            // Track info: the item is stored before showDialog(3), because onPrepareDialog reads
            // it from the field.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            case 1:
                // The write-settings permission, needed from Android M on, is checked first.
                // Storage permission is then checked inside startSetSound.
                if (showRingtoneItem) {
                    if (canWriteSettings()) {
                        startSetSound(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;

            case 2:
                if (showNotificationItem) {
                    if (canWriteSettings()) {
                        startSetSound(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;

            case 3:
                if (showAlarmItem) {
                    if (canWriteSettings()) {
                        startSetSound(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;

            case 4:
                // A share message for the chosen track, falling back to the app name when the item
                // yields no text. Error toasts cover a missing item or a missing playlist.
                if (showShareItem) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String msg = getListeningToText(audioItem);
                            if (msg.length() == 0) {
                                msg = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, msg);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case 14:
            // Both groups play the chosen track.
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 17:
                if ((audioService != null) && (playlist != null)) {
                    // Stop (17), pause (16) and restart (18) touch the service only when it holds
                    // this playlist and isCurrentIndex allows the position.
                    boolean isCurrent = (playlist.isSame(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position));
                    if (isCurrent) {
                        audioService.resumePosition = 0;
                        audioService.setKeepPosition(false);
                        final Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;

            // Pause is sent only for the track the service is playing from this playlist, and the
            // resume position is reset first.
            case 16:
                if ((audioService != null) && (playlist != null)) {
                    boolean isCurrent = (playlist.isSame(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position));
                    if (isCurrent) {
                        audioService.resumePosition = 0;
                        audioService.setKeepPosition(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;

            // Deletes the item's cache entry, directly when the cache service is bound and through
            // a DELETE intent otherwise.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("net.mivorio.dev524178.app498884.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("net.mivorio.dev524178.app498884.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;

            // Cancelling a download needs a bound cache service; without one this does nothing.
            case 13:
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // For the current track, the player seeks to 0 and, with a cache service, the cached
            // size is reset. For any other track only the size is reset. The list is redrawn only
            // when something changed.
            case 18:
                if ((audioService != null) && (playlist != null)) {
                    boolean isCurrent = (playlist.isSame(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position));
                    boolean updated = false;
                    if (isCurrent) {
                        audioService.resumePosition = 0;
                        audioService.setKeepPosition(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getItemUri(position), 0);
                        }
                        updated = true;
                    } else if (cacheService != null) {
                        cacheService.setItemSize(playlist.getItemUri(position), 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Only cacheable, non-live items are downloaded. The intent path sets AUTOPLAY to
            // false, so the download only stores the file.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.queueDownload(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("net.mivorio.dev524178.app498884.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("net.mivorio.dev524178.app498884.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("net.mivorio.dev524178.app498884.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;

            // A download that plays the track when it finishes. A PendingIntent for the play
            // action carries the index, the playlist id, the manager's action prefix, the title
            // and a nested PendingIntent that reloads the saved playlist file.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own code from IdGenerator.nextId.
                        // PendingIntents that differ only in extras and share a request code would
                        // match one another.
                        int requestCode = IdGenerator.nextId();
                        Playlist pl = playlist;
                        String title = audioItem.title;
                        Intent playLocal = new Intent("net.mivorio.dev524178.app498884.audio.action.PLAY", null, this,
                                AudioService.class);
                        playLocal.putExtra("net.mivorio.dev524178.app498884.extra.TRACK_INDEX", position);
                        playLocal.putExtra("net.mivorio.dev524178.app498884.extra.PLAYER_TYPE", 0);
                        if (pl != null) {
                            playLocal.putExtra("net.mivorio.dev524178.app498884.extra.PLAYLIST_ID", pl.id);
                        }
                        playLocal.putExtra("net.mivorio.dev524178.app498884.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio72780_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            playLocal.putExtra("net.mivorio.dev524178.app498884.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio72780_PlaylistManager.createLoadIntent(this,
                                "Audio72780_playlist.json");
                        playLocal.putExtra("net.mivorio.dev524178.app498884.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

                        PendingIntent playIntent = PendingIntent.getService(this, requestCode, playLocal, 0);
                        if (playIntent != null) {
                            if (cacheService != null) {
                                // The bound cache service gets the play PendingIntent directly.
                                // Otherwise it travels as AUTOPLAY_INTENT in a DOWNLOAD intent.
                                cacheService.queueDownload(audioItem.uri, false, true, playIntent);
                            } else {
                                Intent downloadIntent = new Intent("net.mivorio.dev524178.app498884.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("net.mivorio.dev524178.app498884.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("net.mivorio.dev524178.app498884.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("net.mivorio.dev524178.app498884.extra.AUTOPLAY_INTENT", playIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);

        }
        return true;

    }


    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                case R.id.play:
                    if (audioService != null) {
                        // Play starts at the playlist's current index, or at 0 when there is no
                        // playlist.
                        int index = 0;

                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                        final Intent intent = new Intent(audioService.getPlayAction(), null, this,
                                audioService.getClass());
                        if (playlist != null) {
                            index = playlist.getCurrentIndex();
                        }
                        intent.putExtra("net.mivorio.dev524178.app498884.extra.TRACK_INDEX", index);

                        intent.putExtra("net.mivorio.dev524178.app498884.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.prev:
                    // When the service plays this playlist, previous and next go to the service.
                    // Otherwise only the playlist's cursor moves and the list is redrawn.
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.next(Playlist.PlaylistAddMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                // The shuffle button toggles between SEQUENTIAL and SHUFFLE, based on the saved
                // mode.
                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
                    // with a toast naming the new mode.
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                    }
                    break;

            }
        }

    }

    @Override
    public void onTrackClick(int index) {
        // Negative indexes, such as -1 for a click with no row position, are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id is the track index and its group id is the action, matching the switch
     * in onContextItemSelected. An invalid index or a missing playlist leaves the menu empty.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if ((playlist != null) && playlist.isValidIndex(index)) {
            final AudioItem item = playlist.getItem(index);
            String s;
            if (item != null) {
                menu.setHeaderTitle(item.title);
                s = getString(R.string.audio_context_menu_track_info);
                menu.add(6, index, 0, s);
            } else {
                s = getString(R.string.audio_context_menu_title);
                menu.setHeaderTitle(s);
            }

            // The ringtone entry needs both the flag and telephony, while setRingtone re-checks
            // telephony only for the ringtone type.
            if ((showRingtoneItem && hasTelephony())) {
                s = getString(R.string.audio_context_menu_ringtone);
                menu.add(1, index, 0, s);
            }

            if (showNotificationItem) {
                s = getString(R.string.audio_context_menu_notification_sound);
                menu.add(2, index, 0, s);
            }

            if (showAlarmItem) {
                s = getString(R.string.audio_context_menu_alarm_sound);
                menu.add(3, index, 0, s);
            }

            if (showShareItem) {
                s = getString(R.string.audio_context_menu_share);
                menu.add(4, index, 0, s);
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int statusBarColor, int actionBarColor) {

        // A status bar colour of -1 leaves the controls' background untouched. The action bar
        // colour, -1 included, goes on to applyThemeColors.
        if (statusBarColor != -1) {
            toolbarColor = statusBarColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(actionBarColor);

    }

    private boolean canWriteSettings() {
        // Before Android M the write-settings permission is granted at install, so the check
        // passes.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    /**
     * The pending values are kept for onActivityResult. OK opens the system write-settings screen
     * for this package with request code 50, and cancel or dismiss clears them.
     */
    private void requestWriteSettingsPermission(final int requestType, final int index) {
        pendingPermissionType = requestType;
        pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.mivorio.dev524178.app498884"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }

        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * The same listener handles both buttons, and each caller switches on which button was
     * pressed.
     */
    private void showConfirmDialog(String rationale, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(rationale)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Code 50 comes back from the write-settings screen. If writing is now allowed, the
            // pending request goes on to startSetSound's storage check. The pending values are not
            // saved in the instance state, so after recreation they are -1 and nothing is set.
            case 50:
                // Back from the write settings screen.
                if (canWriteSettings()) {
                    if ((pendingPermissionType != -1) && (pendingTrackIndex != -1)) {
                        startSetSound(pendingPermissionType, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the sound types that startSetSound passed. A denial sets
        // nothing, and the pending values are cleared for every code.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    private void applyThemeColors(int colorActionBar) {
        int primaryCandidate = colorActionBar;
        // -1 means no swatch colour: the text colour of the toolbar theme is used. If that
        // attribute is missing, primaryColor keeps its previous value.
        if (primaryCandidate == -1) {
            int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                primaryCandidate = ThemeUtils.getTextColor(ThemeUtils.getThemeColor(this, resId));
                primaryColor = primaryCandidate;
            }
        } else {
            primaryColor = primaryCandidate;
        }

        // inactiveTint is a dimmed colour worked out from the toolbar theme and primaryColor.
        // Without a toolbar theme it equals primaryColor.
        inactiveTint = primaryColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveTint = ThemeUtils.getDimmedColor(ThemeUtils.getThemeColor(this, toolbarTheme), primaryColor);
        }

        ImageView icon = (ImageView) findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(primaryColor);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(primaryColor);
        }

        icon = (ImageView) findViewById(R.id.prev);
        if (icon != null) {
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.next);
        if (icon != null) {
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Update the shuffle and repeat indicators.
        icon = (ImageView) findViewById(R.id.indicator_shuffle);
        // Shuffle and repeat start with inactiveTint. updateShuffleIndicator and
        // updateRepeatIndicator re-tint them for the active modes.
        if (icon != null) {
            icon.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null) {
            icon.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        currentTimeView = (TextView) findViewById(R.id.time_total);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(primaryColor);
        }

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio72780_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // The "material" key is passed to the helper shared by all instances.
        return themeHelper.isParentReachable(this, "material");
    }

    /**
     * Hands a newly loaded playlist to the player service, keeping the current track where possible.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Callers assign the playlist field before calling, so here playlist and newPlaylist are
        // the same list. When the service's list does not match it, the service is left alone
        // unless isSame links the two.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.verify();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSame(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when its item is the one playing. Otherwise the
                    // playing item is looked up in the new list, first as an item and then by uri.
                    // For example, if the service is at index 2 holding A but playing B, and B
                    // sits at index 4 in the new list, then p becomes 4.
                    int p = servicePlaylist.getCurrentIndex();
                    if ((p == -1) || !AudioItem.areSame(servicePlaylist.getItem(p), audioService.getCurrentItem())) {
                        AudioItem ai = audioService.getCurrentItem();
                        if (ai != null) {
                            p = newPlaylist.indexOf(ai);
                            if (p == -1) {
                                p = newPlaylist.indexOfUri(ai.uri);
                            }
                        } else {
                            p = -1;
                        }
                    }
                    // An index not found, -1, is not applied, and the new list keeps its own
                    // current index.
                    if (newPlaylist.isValidIndex(p)) {
                        newPlaylist.setCurrentIndex(p);
                    }
                }
                // The new list takes the player's state, so saveListPosition stores the service's
                // state.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached when the service has no playlist yet or the match above went through.
            // Wherever this class hands a playlist to the service, it also resets the service's
            // resume position to 0.
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Receives the playlist manager's results. Each loaded or expanded list replaces the playlist
     * field and keeps the modes the user saved.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev524178.app498884.Audio72780.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                boolean initPlaylist = true;
                // Worked out before the field is replaced, so it compares the service's list with
                // the one shown until now. It is true when a service exists and holds no list or
                // that same list.
                if ((audioService == null)
                        || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSame(playlist))) {
                    initPlaylist = false;
                }

                // The saved modes are read before the new list arrives and applied to it, so a
                // load does not reset shuffle or repeat.
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist receivedPlaylist = Audio72780_PlaylistManager.getCurrentPlaylist();
                if (receivedPlaylist != null) {
                    playlist = receivedPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is saved again at once, through the same SAVE request onStop
                    // makes.
                    savePlaylistToFile();
                    if (initPlaylist) {
                        // initPlaylist being true implies audioService is not null.
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    refreshPlaybackUi();
                    if ((audioService != null) && isPlayingCurrentPlaylist()) {
                        // A paused player restarts the time blink that onStop stopped.
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("net.mivorio.dev524178.app498884.Audio72780.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {

                // With no saved playlist available, the list is built from resources instead.
                requestExpandPlaylist();

            } else if ("net.mivorio.dev524178.app498884.Audio72780.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {

                boolean initPlaylist = true;
                if ((audioService == null)
                        || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSame(playlist))) {
                    initPlaylist = false;
                }

                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist receivedPlaylist = Audio72780_PlaylistManager.getCurrentPlaylist();
                if (receivedPlaylist != null) {
                    playlist = receivedPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (initPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                // Stopped even when no list was received, so the animation never stays on after an
                // expansion ends.
                stopRefreshAnimation();

            } else if ("net.mivorio.dev524178.app498884.Audio72780.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {

            } else if ("net.mivorio.dev524178.app498884.Audio72780.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("net.mivorio.dev524178.app498884.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus. Only
                    // ERROR_EXPANDING changes the screen, by stopping the animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev524178.app498884.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("net.mivorio.dev524178.app498884.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder hands out the service through serviceReference, which works only inside this
            // process.
            audioService = (AudioService) ((LocalBinder) binder).serviceReference.get();
            // serviceBinding stays true as well; onStop clears both flags together.
            serviceBound = true;

            refreshPlaybackUi();
            if ((audioService != null) && isPlayingCurrentPlaylist()
                    && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // If the service already holds an equal non-empty playlist, the activity adopts that
            // same object, so both sides share one list. If the service has no list or an empty
            // one, it gets the activity's. A different non-empty list is left alone.
            if ((playlist != null) && (audioService != null)) {
                Playlist pl = audioService.getPlaylist();
                if ((pl != null) && (pl.size() != 0)) {
                    if (playlist.isSame(pl)) {
                        playlist = pl;
                        audioService.resumePosition = 0;
                        audioService.setKeepPosition(false);
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(pl);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setKeepPosition(false);
                }

                // Unlike refreshList, a pending autoplay starts here without checking the player
                // state, then both requests are cleared.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    playTrack(0);
                    playFirstPending = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }


        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared here.
            serviceBound = false;
        }
    };

    /* Stops the blinking of the current time and shows it again. */
    private void stopBlink() {

        // Both the timer and a cached time view are needed. If the view was never looked up,
        // nothing is restored.
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Handles the player service's broadcasts. Every action is ignored unless the service holds
     * this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            AudioService.PlaybackState state;
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {

                return;
            }
            if ("net.mivorio.dev524178.app498884.broadcast.STATE_CHANGED".equals(action)) {

                String stateStr = intent.getStringExtra("net.mivorio.dev524178.app498884.extra.STATE");
                intent.getIntExtra("net.mivorio.dev524178.app498884.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or is not a PlaybackState name.
                state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    case Playing:
                        // A full refresh restarts the progress chain and fills the duration for
                        // the playing track.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;

                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Paused leaves the position shown and makes the elapsed time blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();

                        // On stop, a real title is cleared to empty, while the no_track
                        // placeholder stays.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }

                // The list is redrawn after each state change so rows can show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev524178.app498884.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar != null) {
                    int position = intent.getIntExtra("net.mivorio.dev524178.app498884.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("net.mivorio.dev524178.app498884.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String s = intent.getStringExtra("net.mivorio.dev524178.app498884.extra.NOW_PLAYING_TEXT");
                // Empty text shows the placeholder. While stopped, a non-placeholder title is
                // blanked, which matches the Stopped case above.
                if ((s == null) || (s.length() == 0)) {
                    s = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                    if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        s = "";
                    }
                }
                setTrackTitle(s);
            } else if ("net.mivorio.dev524178.app498884.broadcast.TRACK_CHANGED".equals(action)) {


            } else if ("net.mivorio.dev524178.app498884.broadcast.ERROR".equals(action)) {

                String errorMessage = intent.getStringExtra("net.mivorio.dev524178.app498884.extra.ERROR_MESSAGE");
                // A player error message replaces the title, and refreshPlaybackUi then keeps it
                // until the placeholder returns.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Each tick toggles the elapsed time between visible and INVISIBLE. INVISIBLE keeps its layout
     * space, so the controls do not shift while it blinks.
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


    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Preferences shared by the audio activities.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("net.mivorio.dev524178.app498884.AudioActivity", Context.MODE_PRIVATE);
    }

    private boolean isCacheFilePresent(String fileName) {
        // False without a bound cache service or a file name. Otherwise it tests whether the file
        // at the cache service's path for that name exists.
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(cacheService.getItemPath(fileName)).exists();
    }

    /**
     * Reconciles the cache service's records with the playlist and the player state in the
     * background. It returns whether anything changed, and onPostExecute then redraws the list
     * unless the task was cancelled. The activity field must be set before execute, since
     * doInBackground reads through it.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio72780 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object object) {
            Boolean b = (Boolean) object;
            if (!isCancelled() && b && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                // Both settings are read once per run and apply to every item.
                boolean cacheEnabled = CacheSettings.isCachingEnabled();
                boolean queueCacheItems = CacheSettings.isAutoDownloadEnabled();
                AudioItem ci;
                boolean isCurrentPlaylist;
                if (activity.audioService != null) {
                    isCurrentPlaylist = activity.playlist.isSame(activity.audioService.getPlaylist());
                    // The playing item counts only when the service holds this playlist; otherwise
                    // AudioItem.empty() is used. The status checks below test isCurrentPlaylist
                    // first.
                    ci = (isCurrentPlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int max = activity.playlist.size();
                    for (int i = 0; i < max; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem pi = activity.playlist.getItem(i);
                        if (pi == null) {
                            continue;
                        }
                        String itemUri = pi.uri;
                        boolean isCurrentItem = pi.isSameAs(ci);
                        if (activity.cacheService.isItemPresent(itemUri)) {
                            CacheItem item = activity.cacheService.getItem(itemUri);
                            // A cached flag survives only while caching is on and the file exists.
                            // A DOWNLOADED record without the flag becomes cached if its file is
                            // present, and is reset to NONE otherwise. For example, with caching
                            // disabled every cached item loses its flag.
                            if (item.cached) {
                                boolean cacheEnabledAndDownloaded = cacheEnabled
                                        && activity.isCacheFilePresent(item.fileName);
                                if (!cacheEnabledAndDownloaded) {
                                    activity.cacheService.setItemFlag(itemUri, false);
                                    changed = true;
                                }
                            } else if (item.state == CacheItem.State.DOWNLOADED) {
                                boolean cacheEnabledAndDownloaded = cacheEnabled
                                        && activity.isCacheFilePresent(item.fileName);
                                if (cacheEnabledAndDownloaded) {
                                    activity.cacheService.setItemFlag(itemUri, true);
                                } else {
                                    activity.cacheService.setItemStatus(itemUri, CacheItem.State.NONE);
                                }
                                changed = true;
                            }

                            // This state comes from the record fetched before the updates above,
                            // so an item just reset still follows its earlier state in this pass.
                            CacheItem.State state = item.state;
                            // With auto-download on, queued cacheable non-live items are handed to
                            // the download queue again.
                            if (queueCacheItems && (state == CacheItem.State.QUEUED)) {
                                if (pi.isCacheable() && !pi.type.isLiveStream()) {
                                    activity.cacheService.queueDownload(pi.uri);
                                }
                            } else if ((state == CacheItem.State.PLAYING)
                                    || (state == CacheItem.State.STREAMING)) {
                                if (!isCurrentPlaylist || !isCurrentItem) {
                                    // The item is no longer the one being played.
                                    activity.cacheService.setItemStatus(itemUri, CacheItem.State.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The playing item's record follows the player: PAUSED when paused,
                        // STREAMING or PLAYING while playing. A stopped player leaves it
                        // unchanged.
                        if (isCurrentPlaylist && isCurrentItem) {
                            if (!activity.audioService.isPlaying()) {
                                if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(itemUri, CacheItem.State.PAUSED);
                                    changed = true;
                                }
                            } else {
                                CacheItem.State stateToSet = activity.audioService.isStreaming()
                                        ? CacheItem.State.STREAMING : CacheItem.State.PLAYING;
                                activity.cacheService.setItemStatus(itemUri, stateToSet);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player service only the cached and downloaded records are
                    // reconciled; play states are left alone.
                    int max = activity.playlist.size();
                    for (int i = 0; i < max; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem pi = activity.playlist.getItem(i);
                        if (pi == null) {
                            continue;
                        }
                        String itemUri = pi.uri;
                        if (activity.cacheService.isItemPresent(itemUri)) {
                            CacheItem item = activity.cacheService.getItem(itemUri);
                            if (item.cached) {
                                boolean cacheEnabledAndDownloaded = cacheEnabled
                                        && activity.isCacheFilePresent(item.fileName);
                                if (!cacheEnabledAndDownloaded) {
                                    activity.cacheService.setItemFlag(itemUri, false);
                                    changed = true;
                                }
                            } else if (item.state == CacheItem.State.DOWNLOADED) {
                                boolean cacheEnabledAndDownloaded = cacheEnabled
                                        && activity.isCacheFilePresent(item.fileName);
                                if (cacheEnabledAndDownloaded) {
                                    activity.cacheService.setItemFlag(itemUri, true);
                                } else {
                                    activity.cacheService.setItemStatus(itemUri, CacheItem.State.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService csm = activity.cacheService;
            }
            return changed;
        }
    }

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((LocalBinder) binder).serviceReference.get();
            cacheBound = true;
            // The shared cache file is set first, and then this activity's own cache file is
            // merged into it.
            cacheService.setCacheFile("audio_cache.dat");
            cacheService.mergeCacheFile("Audio72780_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // cacheService keeps its last reference; only the flag and cacheApi are reset.
            cacheBound = false;
            cacheApi = null;
        }
    };

    /* Updates the seek bar and the elapsed time once a second while the player is active. */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public void run() {
            if ((audioService != null) && (seekBar != null)) {
                // A position of -1 shows 0:00.
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                // The chain stops once playback stops. The next refreshPlaybackUi while playing
                // starts it again.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };


}

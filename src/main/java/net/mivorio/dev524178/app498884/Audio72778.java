/*
 * Shows a list of tracks and plays them through a bound audio service. The playlist is built
 * straight from resource arrays, or, when it is expandable, loaded or expanded by a playlist
 * manager service. That service hands the playlist back through a static shared slot and announces
 * it with a local broadcast. Playback state flows the other way: button presses and menu choices
 * become intents to the audio service, and its state broadcasts update the seek bar, times, title
 * and buttons. onStart binds and registers the receivers, and onStop undoes both and saves an
 * expandable playlist.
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
import android.content.res.Resources;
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

/*
 *  The main audio activity.
 */
public class Audio72778 extends MivorioActivity
		implements View.OnClickListener,
		TrackListAdapter.OnTrackClickListener, TrackListAdapter.OnTrackMenuListener {

	private static boolean defaultFlag = true;

	/**
	 * One helper is shared by every instance; isParentReachable asks it about this activity with
	 * the "material" key.
	 */
	private static MivorioActivity.ActivityThemeHelper parentChecker = new MivorioActivity.ActivityThemeHelper();

	// Current toolbar color
	private int toolbarColor;

	/**
	 * -1 means not yet fetched. onCreate loads the app's theme id.
	 */
	int themeId = -1;

	// Audio Service reference
	private AudioService audioService;
	/**
	 * Created and registered in onStart, then unregistered and set back to null in onStop; onStart
	 * uses null to mean "not registered yet", so each start registers exactly one receiver.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	// The current status message
	private String statusText;
	// Android 6.0 permissions
	private int pendingPermissionRequest = -1;
	/**
	 * Together with pendingPermissionRequest this records which ringtone type and track wait for a
	 * permission; -1 in either means nothing waits. The pair must survive the rationale dialog,
	 * the system prompt and the write-settings screen, and every outcome of those resets both to
	 * -1.
	 */
	private int pendingTrackIndex = -1;
	/**
	 * Replaced in onStart from PodcastPreferences, so this starting value only holds before the
	 * first start.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Assigned from R.id.recycler in onCreate; onClick, playTrack, refreshPlaybackUi and the
	 * receivers call getAdapter on it directly, so they rely on onCreate having run first.
	 */
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Can be replaced by the service's own instance in onServiceConnected when both describe the
	 * same playlist, and by the manager's shared playlist on the loaded and expanded broadcasts.
	 */
	private Playlist playlist;
	private TextView titleView;

	// UI controls
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * A single Toast is reused by showToast, so a new mode message replaces the one on screen
	 * instead of queueing behind it.
	 */
	private Toast toast = null;

	// AudioCacheService reference
	private IAudioCache cacheSession;
	/**
	 * Set only by cacheConnection; while it is null the download and delete actions fall back to
	 * startService intents aimed at AudioCacheService instead of direct calls.
	 */
	private AudioCacheService cacheService;
	/**
	 * Cancelled and cleared in onStop so a sync does not outlive the visible screen.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * ARGB with alpha 0xDF; applyToolbarColors replaces both values from the toolbar theme. Active
	 * controls use defaultColor, while shuffle and repeat use inactiveTint when their mode is off.
	 */
	private int defaultColor = 0xDFFFFFFF;
	private int inactiveTint = 0xDFFFFFFF;

	// Service connections
	private boolean serviceBound = false;
	/**
	 * True from bindService until the connection callback; onStart binds only when neither flag is
	 * set, and onStop unbinds when either is set, so one bind is never left behind or repeated.
	 */
	private boolean serviceStarting = false;
	private boolean cacheBound = false;

	/**
	 * These flags gate both the context-menu entries added in onCreateTrackContextMenu and the
	 * matching handlers in onContextItemSelected.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Comes from Playlist.isExpandable on the track type and file arrays and is kept in the saved
	 * state; it decides whether onStop saves the playlist and whether onRestart reloads or expands
	 * it.
	 */
	private boolean playlistExpandable;

	// Broadcast receivers
	private LocalBroadcastManager broadcastManager;

	// Misc state
	private boolean blinkOn = false;
	/**
	 * Created with the activity, so posted runnables run on the main thread; metadata callbacks
	 * use it to move dialog work there.
	 */
	private final Handler handler = new Handler();
	/**
	 * Uri of a live stream whose status page failed; isNewHtml skips fetching it again. It is
	 * saved under "LastBad7Html" and written from a loader callback.
	 */
	volatile String lastBadHtml;
	private int lastRotation = -1;
	/**
	 * Launch extra "AutoPlayTrack", -1 for none. It is consumed once, by refreshPlaylistAdapter or
	 * onServiceConnected, whichever first has both a playlist and the service.
	 */
	private int autoPlayTrack = -1;
	private boolean autoPlayFirst;
	/**
	 * True while the track info dialog is up; saved across recreation, and it forces a fresh
	 * playlist load (maxAge 0) in onCreate.
	 */
	boolean showingTrackInfo;
	/**
	 * Set when a configuration instance is retained and reset to false on the next onPause.
	 */
	private boolean retaining;

	// Seekbar & timers
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	/**
	 * The runnable flips the current-time label between visible and invisible on each tick, so a
	 * paused track shows a blinking time; stopTimeBlink stops it and leaves the label visible.
	 */
	private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	// Update progress
	private Runnable progressUpdater = new Runnable() {
		// Reposts itself every 1000 ms only while the service reports playing, so the loop ends by
		// itself after a pause or stop; refreshPlaybackUi starts it.
		@Override
		public void run() {
			if (audioService != null && seekBar != null) {
				final int pos = audioService.getPosition();
				// -1 means the service has no position to report; the label then reads 0:00 rather
				// than a formatted time.
				if (pos != -1) {
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				}
				else {
					seekBar.setProgress(pos);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(this, 1000);
				}
			}
		}
	};

	// Build the status message for a given audio item
	private String buildNowPlayingText(AudioItem item) {
		// The tags that are present are joined with ", " in the order artist, album, year inside
		// parentheses after the title, and a shareable uri is appended after a space. For example,
		// title Song, artist A, no album, year 1999 gives "Song (A, 1999)". Without a title only
		// the uri is used, and a non-empty result is wrapped in the listening_to string.
		String trackName = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				final String artist = item.artist;
				final String album = item.album;
				final String year = item.year;
				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", ";
							title += album;
						}
						if (hasYear) {
							title += ", ";
							title += year;
						}
					} else if (hasAlbum) {
						title += album;
						if (hasYear) {
							title += ", ";
							title += year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				// The title is known to be non-empty here, so the space always separates the uri
				// from the text before it.
				if (item.hasShareableUri()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
				trackName = title;
			} else {
				final String data = item.uri;
				if (data != null && data.length() > 0) {
					trackName = item.uri;
				}
			}
		}
		// An empty name is left for the caller's fallback.
		return trackName.length() > 0 ? getString(R.string.listening_to, trackName) : trackName;
	}

	private void loadPlaylistIfStale(long maxAge) {
		// Asks the manager service to load the saved json playlist, passing the age limit in
		// milliseconds; callers use 24 hours, or 0 when track info has to be shown again. The
		// answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
		Intent intent = new Intent("net.mivorio.dev524178.app498884.Audio72778.PlaylistManager.action.LOAD", null, this, Audio72778_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev524178.app498884.PlaylistManager.extra.FILENAME", "Audio72778_playlist.json");
		intent.putExtra("net.mivorio.dev524178.app498884.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * The request code and track are stored first, so the rationale dialog and
	 * onRequestPermissionsResult can finish the job later.
	 */
	private void requestStoragePermissionThenSet(int requestCode, int trackIndex) {
		pendingPermissionRequest = requestCode;
		pendingTrackIndex = trackIndex;
		// There are three paths. With the permission granted, the sound is set at once. Without it
		// and with a rationale due, a dialog explains first. Without it and no rationale, the
		// system prompt is shown, and onRequestPermissionsResult answers it under requestCode.
		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The stored request code is reused here; it equals the
								// requestCode parameter because both were set together above.
								ActivityCompat.requestPermissions(Audio72778.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Declining, or any button other than OK, drops the pending
								// request so a later result cannot act on a stale track.
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
					}
				};
				showPermissionDialog(message, listener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// Each request code maps to one RingtoneManager sound type; an unknown code sets
			// nothing but still clears the pending pair.
			switch (requestCode) {
				case PERMISSION_RINGTONE_REQUEST:
					setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case PERMISSION_NOTIFICATION_REQUEST:
					setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case PERMISSION_ALARM_REQUEST:
					setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingPermissionRequest = -1;
			pendingTrackIndex = -1;
		}
	}

	// Hand the selected track to the ringtone service
	private void setRingtone(int position, int soundType) {
		// The checks run in order: external storage mounted, a playlist present, a valid index,
		// not a live stream, and telephony for the ringtone type. Each failure shows its own long
		// toast. On success SetRingtoneService gets the item, the playlist folder and the type,
		// and reports back through RINGTONE_SET or ERROR broadcasts.
		if (isStorageMounted()) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
						return;
					}
					// Only the ringtone type needs a phone radio; notification and alarm sounds
					// can still be set on devices without one.
					if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("net.mivorio.dev524178.app498884.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("net.mivorio.dev524178.app498884.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("net.mivorio.dev524178.app498884.SetRingtoneService.RINGTONE_TYPE", soundType);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
	}

	private String getSoundTypeName(int soundType) {
		// The only callers pass the three types from setRingtone, so the IllegalArgumentException
		// branch is not reached from this activity.
		final String name;
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return name;
	}

	private void setTitleText(String str) {
		// statusText is kept even when the view is missing, because the no_track comparisons and
		// the saved state read it. The view is looked up lazily and cached until onStop or
		// playTrack clears it.
		statusText = str;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(str);
		}
	}

	// ==== Playlist expander ====

	private void expandPlaylist() {
		// A playlist is built from the expander's path, modes and owner class only, without the
		// resource arrays used in onCreate, and is put in the manager's shared slot before EXPAND
		// is started. The resource arrays and file name go in the intent, and SAVE_AFTER_EXPANDING
		// asks for the result to be saved. The outcome arrives as a PLAYLIST_EXPANDED or ERROR
		// broadcast.
		Intent intent = new Intent("net.mivorio.dev524178.app498884.Audio72778.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio72778_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio72778/playlist_498884_524178_72778";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleModeOrDefault();
		expander.repeatMode = getRepeatModeOrDefault();
		expander.ownerClassName = getClass().getName();
		Audio72778_PlaylistManager.setSharedPlaylist(expander.build());
		intent.putExtra("net.mivorio.dev524178.app498884.PlaylistManager.extra.FILES_RES_ID", R.array.Audio72778_track_files);
		intent.putExtra("net.mivorio.dev524178.app498884.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio72778_track_titles);
		intent.putExtra("net.mivorio.dev524178.app498884.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio72778_track_descriptions);
		intent.putExtra("net.mivorio.dev524178.app498884.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio72778_track_types);
		intent.putExtra("net.mivorio.dev524178.app498884.PlaylistManager.extra.FILENAME", "Audio72778_playlist.json");
		intent.putExtra("net.mivorio.dev524178.app498884.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// Starts the refresh spinner now, or marks it for onCreateOptionsMenu when the menu does
		// not exist yet.
		showRefreshAction();
	}

	// Show the current playlist in the list and handle a pending auto play
	private void refreshPlaylistAdapter() {
		if (playlistView == null) {
			return;
		}
		// The adapter is created on the first call only; later calls hand it the new playlist so
		// the view keeps its layout manager and scroll handling.
		if (playlistView.getAdapter() == null) {
			final TrackListAdapter adapter =
					new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio72778);
			playlistView.setAdapter(adapter);
		} else {
			final TrackListAdapter adapter = (TrackListAdapter) playlistView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		// Auto play needs both a playlist and the service; without either, autoPlayTrack and
		// autoPlayFirst stay set for onServiceConnected to honour.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				final boolean isCurrentPlaylist = playlist.isSame(audioService.getPlaylist());
				// Plays only when the service is stopped, or paused on a different playlist, so
				// running playback and a paused track of this same list are never interrupted.
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
					playTrack(autoPlayTrack);
				}
				// Cleared even when the track was not played, so the launch request acts at most
				// once.
				autoPlayTrack = -1;
			} else if (autoPlayFirst) {
				final boolean isCurrentPlaylist = playlist.isSame(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
					playTrack(0);
				}
			} else {
				return;
			}
			autoPlayFirst = false;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// If we came back from writing permission we can now write settings, so try again
		if (requestCode == 50) {
			// 50 is the request code requestWriteSettingsPermission uses for the system settings
			// screen. canWriteSettings is checked again instead of relying on resultCode; if it
			// now passes, the storage step runs for the stored request, and otherwise the request
			// is dropped.
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
					requestStoragePermissionThenSet(pendingPermissionRequest, pendingTrackIndex);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			final int id = v.getId();
			// The service gets this playlist and a zero resume position, and the play intent
			// carries the playlist's current index, or 0 with no playlist, so the highlighted
			// track is the one started.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					final Intent intent =
							new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("net.mivorio.dev524178.app498884.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("net.mivorio.dev524178.app498884.extra.PLAYER_TYPE", 0);
					startService(intent);

					final String eventName = getEventName();
					final String title = getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					final Intent intent =
							new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					final Intent intent =
							new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// With the service on this playlist the service itself skips. Otherwise only the
				// local current index moves and the list redraws, and nothing starts playing.
				if (isPlayingCurrentPlaylist()) {
					final Intent intent =
							new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					final RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					final Intent intent =
							new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.next(Playlist.PlaylistAddMode.MANUAL);
					final RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between two modes, while repeat cycles OFF, then ONE_TRACK, then
				// ALL_TRACKS, then back to OFF, each with a toast naming the new mode.
				if (getShuffleModeOrDefault() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				final Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
				if (repeatMode == Playlist.RepeatMode.OFF) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				} else if (repeatMode == Playlist.RepeatMode.ONE_TRACK) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				} else if (repeatMode == Playlist.RepeatMode.ALL_TRACKS) {
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// onCreateTrackContextMenu stores the track position as the item id and the action as the group
		// id. Groups 1 to 4 and 6 come from that menu; groups 11 to 19 are handled here as well.
		// An id of -1 goes to the superclass.
		final int position = item.getItemId();
		if (position != -1) {
			final int id = item.getGroupId();
			if (id == 1) {
				// A ringtone needs two grants: system-settings write access first, which goes
				// through the settings screen and onActivityResult when missing, then storage
				// permission through requestStoragePermissionThenSet.
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestStoragePermissionThenSet(PERMISSION_RINGTONE_REQUEST, position);
					} else {
						requestWriteSettingsPermission(PERMISSION_RINGTONE_REQUEST, position);
					}
				}
			} else if (id == 2) {
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestStoragePermissionThenSet(PERMISSION_NOTIFICATION_REQUEST, position);
					} else {
						requestWriteSettingsPermission(PERMISSION_NOTIFICATION_REQUEST, position);
					}
				}
			} else if (id == 3) {
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestStoragePermissionThenSet(PERMISSION_ALARM_REQUEST, position);
					} else {
						requestWriteSettingsPermission(PERMISSION_ALARM_REQUEST, position);
					}
				}
			} else if (id == 4) {
				if (shareEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						final AudioItem ai = playlist.getItem(position);
						if (ai != null) {
							// Uses the same text as the info line, falling back to the app name
							// when the item yields an empty name.
							String trackName = buildNowPlayingText(ai);
							if (trackName.length() == 0) {
								trackName = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
							}

							shareIntent = new Intent(android.content.Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, trackName);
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
			} else if (id == 6) {
				// The item is parked in pendingItem; showing DIALOG_GET_TRACK_INFO runs
				// onPrepareDialog, which starts the fetch for it.
				if (playlist != null) {
					final AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null) {
						pendingItem = selectedItem;
						showDialog(DIALOG_GET_TRACK_INFO);
					}
				}
			} else {
				Intent intent;
				final boolean isCurrentPlaylistAndTrack;
				switch (id) {
					case 11:
						if (playlist != null) {
							final AudioItem trackItem = playlist.getItem(position);
							if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
								// Each PendingIntent gets a fresh request code. Two PendingIntents
								// with the same request code and an equal intent resolve to one
								// object whose extras are kept, so unique codes keep this track's
								// index and title.
								final int pid = IdGenerator.nextId();

								final Playlist pl = playlist;
								final String trackName = trackItem.title;
								final Intent playIntent = new Intent(
										"net.mivorio.dev524178.app498884.audio.action.PLAY",
										null,
										this, AudioService.class
								);
								playIntent.putExtra("net.mivorio.dev524178.app498884.extra.TRACK_INDEX", position);
								playIntent.putExtra("net.mivorio.dev524178.app498884.extra.PLAYER_TYPE", 0);
								if (pl != null) {
									playIntent.putExtra("net.mivorio.dev524178.app498884.extra.PLAYLIST_ID", pl.id);
								}
								playIntent.putExtra("net.mivorio.dev524178.app498884.extra.PLAYLIST_MANAGER_PREFIX", Audio72778_PlaylistManager.getActionPrefix());
								if (trackName != null && !trackName.isEmpty()) {
									playIntent.putExtra("net.mivorio.dev524178.app498884.extra.TITLE", trackName);
								}

								// The play intent carries a PendingIntent that loads this
								// activity's playlist file, along with the playlist id and the
								// manager action prefix.
								final Intent loadIntent = Audio72778_PlaylistManager.createLoadIntent(this, "Audio72778_playlist.json");
								final int loadId = IdGenerator.nextId();
								final PendingIntent loadPending = PendingIntent.getService(this, loadId, loadIntent, 0);
								playIntent.putExtra("net.mivorio.dev524178.app498884.extra.PLAYLIST_LOAD_INTENT", loadPending);

								final PendingIntent afterDownloadIntent = PendingIntent.getService(this, pid, playIntent, 0);
								// If PendingIntent wasn't null, queue the download
								if (afterDownloadIntent != null) {
									// Without a bound cache service the download request goes in
									// as an intent with autoplay on. Otherwise it is queued
									// directly with the same after-download intent.
									if (cacheService == null) {
										intent = new Intent("net.mivorio.dev524178.app498884.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										intent.putExtra("net.mivorio.dev524178.app498884.extra.FROM_URI", trackItem.uri);
										intent.putExtra("net.mivorio.dev524178.app498884.extra.AUTOPLAY", true);
										intent.putExtra("net.mivorio.dev524178.app498884.extra.AUTOPLAY_INTENT", afterDownloadIntent);
										startService(intent);
									} else {
										cacheService.queueDownload(trackItem.uri, false, true, afterDownloadIntent);
									}

									final String eventName = getEventName();
									final String title = getActivityTitleForAnalytics();
								} else {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}
							}
						}
						break;
					case 12:
						if (playlist != null) {
							AudioItem trackItem = playlist.getItem(position);
							if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
								// The intent is built only in the unbound branch; the bound branch
								// queues directly and breaks out before startService.
								if (cacheService == null) {
									intent = new Intent("net.mivorio.dev524178.app498884.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("net.mivorio.dev524178.app498884.extra.FROM_URI", trackItem.uri);
									intent.putExtra("net.mivorio.dev524178.app498884.extra.AUTOPLAY", false);
								} else {
									cacheService.queueDownload(trackItem.uri);
									break;
								}
								startService(intent);
							}
						}
						break;
					case 13:
						// Cancelling needs the bound cache service; with no binding this action
						// does nothing.
						if (playlist != null && cacheService != null) {
							AudioItem trackItem = playlist.getItem(position);
							if (trackItem != null) {
								cacheService.cancelDownload(trackItem.uri);
							}
						}
						break;
					case 14:
					case 15:
						playTrack(position);
						getEventName();
						getActivityTitleForAnalytics();
						break;
					case 16:
						if (audioService != null && playlist != null) {
							// Pause, stop and restart act only when the service is on this
							// playlist and this row is its current track. Resume position and
							// keep-position are reset first so the next play starts fresh.
							isCurrentPlaylistAndTrack = playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
							if (isCurrentPlaylistAndTrack) {
								audioService.resumePosition = 0;
								audioService.setKeepPosition(false);
								intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
								startService(intent);
							}
						}
						break;
					case 17:
						if (audioService != null && playlist != null) {
							isCurrentPlaylistAndTrack = playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
							if (isCurrentPlaylistAndTrack) {
								audioService.resumePosition = 0;
								audioService.setKeepPosition(false);
								intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
								startService(intent);
							}
						}
						break;
					case 18:
						if (audioService != null && playlist != null) {
							boolean updateListView = false;
							isCurrentPlaylistAndTrack = playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
							if (isCurrentPlaylistAndTrack) {
								audioService.resumePosition = 0;
								audioService.setKeepPosition(false);
								// Restarting seeks the current track to 0; for any track the
								// cached size record is reset to 0 when the cache service is
								// bound, and then the list redraws.
								audioService.seekTo(0);
								if (cacheService != null) {
									cacheService.setItemSize(playlist.getItemUri(position), 0);
								}
								updateListView = true;
							} else {
								if (cacheService != null) {
									cacheService.setItemSize(playlist.getItemUri(position), 0);
									updateListView = true;
								}
							}
							if (updateListView) {
								final RecyclerView.Adapter adapter = playlistView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							}
						}
						break;
					case 19:
						if (playlist != null) {
							AudioItem trackItem = playlist.getItem(position);
							if (trackItem != null) {
								if (cacheService == null) {
									intent = new Intent("net.mivorio.dev524178.app498884.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("net.mivorio.dev524178.app498884.extra.FROM_URI", trackItem.uri);
								} else {
									cacheService.deleteItem(trackItem.uri);
									break;
								}
								startService(intent);
							}
						}
						break;
					default:
						// Unknown group ids go to the superclass, while ids 1 to 4 and 6 return
						// true even when their action is disabled.
						return super.onContextItemSelected(item);
				}
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/*
	 *  Initialization
	 */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Obtained before onStart, which registers every receiver through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Initialize the title bar
		setToolbarTitle(R.string.Audio72778_activity_title);

		// Inflate the music controls
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// View.NO_ID lets the inflated root keep the id from its own layout.
			// onToolbarSwatchReady looks up R.id.music_controls after this.
			viewStub.setInflatedId(View.NO_ID);
			View inflated = viewStub.inflate();
			if (inflated == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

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

		// Setup playlist view
		playlistView = (RecyclerView) findViewById(R.id.recycler);
		// Row changes never resize the RecyclerView itself, so it can skip measuring on adapter
		// updates.
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		// Loaded once; the app name used for share text depends on it.
		if (themeId == -1) {
			themeId = AppInfo.getThemeId(this);
		}

		// Get the state we were saved in
		boolean restoreTrackInfo;
		if (savedInstanceState != null) {
			restoreTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoreTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// A saved pending item means a metadata fetch was in flight, so the playlist is
			// reloaded immediately (maxAge 0) to let the info dialog find its data again.
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				restoreTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// The saved status text is put back on the title so the line is not blank until the
			// service reconnects.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTitleText(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			restoreTrackInfo = false;
		}

		// Read the launch extras
		final Intent intent = getIntent();
		// Only a fresh start acts on the extras; a recreated screen has already played the track.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// Always false here, so only the launch extra can trigger auto play.
		autoPlayFirst = false;

		// Setup a playlist if needed
		if (!Audio72778_PlaylistManager.isLoadingOrExpanding(this)) {
			// An expandable playlist is fetched asynchronously, so the refresh action is marked
			// needed. 24 * 60 * 60 * 1000 = 86,400,000 ms, a one-day limit, dropped to 0 when
			// track info must be restored.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio72778_track_types, R.array.Audio72778_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				long maxAge = 24 * 60 * 60 * 1000;
				if (showingTrackInfo || restoreTrackInfo) {
					maxAge = 0;
				}
				loadPlaylistIfStale(maxAge);
			} else {
				// A fixed playlist is built synchronously from the four resource arrays and shown
				// at once, and no manager broadcast is expected for it.
				final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio72778/playlist_498884_524178_72778";
				final Playlist.PlaylistExpander filled = expander.fromResources(this, R.array.Audio72778_track_files, R.array.Audio72778_track_titles, R.array.Audio72778_track_descriptions, R.array.Audio72778_track_types);
				filled.source = Playlist.PlaylistSource.AUTOMATIC;
				filled.shuffleMode = getShuffleModeOrDefault();
				filled.repeatMode = getRepeatModeOrDefault();
				filled.ownerClassName = getClass().getName();
				playlist = filled.build();
				refreshPlaylistAdapter();
			}
		} else {
			// While the manager is still loading or expanding, a fresh start recomputes the flags,
			// while a recreated screen keeps the values restored above; the pending broadcast
			// delivers the playlist later.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio72778_track_types, R.array.Audio72778_track_files);
				needRefresh = playlistExpandable;
			}
			if (Audio72778_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Volume keys then change the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));

		// Get the initial screen rotation
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		// Records the display rotation at creation time.
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// Use the default colors
		applyToolbarColors(-1);
	}

	// Restores saved position
	private void restoreListPosition() {
		// Reads "listIndex" from this activity's private preferences, the value saveListPosition
		// writes, with 0 as the default, and scrolls there.
		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			final int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	// ==== Track info dialog ====
	// Dialog layout
	private View trackInfoView;
	/**
	 * The dialog's text lives in these fields, not only in its views, so onSaveInstanceState can
	 * keep it and onPrepareDialog can fill a rebuilt dialog. pendingItem is the track whose
	 * metadata is being fetched, and metadataTask is that fetch.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem pendingItem;
	MetadataTask metadataTask;
	/**
	 * Set when the refresh spinner was requested before the options menu existed;
	 * onCreateOptionsMenu starts it once the refresh item is found.
	 */
	private boolean startProgressWhenReady;

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO:
				LayoutInflater factory = LayoutInflater.from(this);
				// The inflated layout is kept so onPrepareDialog can fill it each time the dialog
				// is shown.
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Both closing paths clear the flag so a later recreation does not
								// bring the dialog back.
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
			case DIALOG_GET_TRACK_INFO:
				// Setup a dialog to let the user know that the track info is being fetched
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling stops the fetch and removes the dialog, so the next request
						// builds a fresh progress dialog.
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GET_TRACK_INFO);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// When sharing is on, the share action always shows in the toolbar with the share icon;
		// otherwise it is removed.
		if (shareMenuEnabled) {
			final MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only while a reload is possible; refreshItem stays null
		// otherwise, which makes showRefreshAction fall back to the flag.
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// Load the ad
		AdManager.loadContentAd(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override // MivorioActivity
	public void onDestroy() {
		// Kill any metadata task in progress
		if (metadataTask != null) {
			// The running fetch is cancelled and the pending item dropped so no callback shows a
			// dialog after destruction.
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;

		// Only the reference is cleared here; unbinding already happened in onStop.
		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.share:
				String musicUrl = "";

				// Share text prefers the service's now-playing text, unless it is the no_track
				// placeholder, plus the shareable uri. Without a loaded track it is built from the
				// playlist's current item, and it falls back to the app name when still empty.
				if (audioService != null && audioService.isTrackLoaded()) {
					String trackName = audioService.getNowPlayingText();
					if (trackName != null && trackName.length() > 0
							&& !trackName.equals(getString(R.string.no_track))) {
						musicUrl = getString(R.string.listening_to, trackName);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasShareableUri()) {
						if (musicUrl.length() > 0) {
							musicUrl += " ";
						}
						musicUrl += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					musicUrl = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (musicUrl.length() == 0) {
					musicUrl = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
				}

				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, musicUrl);
				startActivity(intent);
				handled = true;
				break;
			case R.id.refresh:
				// The list position is saved first, so restoreListPosition returns to the same row
				// once the expanded playlist arrives.
				saveListPosition();
				expandPlaylist();
				final String eventName = getEventName();
				final String laName = getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			case R.id.shuffle_mode_off:
				// These two leave handled false, so after the mode change the item is also passed
				// to the superclass.
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				// Repeat items count as handled only when a playlist exists.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
		}
		if (handled) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Keeps the scroll position, player state and current index for the next
		// restoreListPosition.
		saveListPosition();

		retaining = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_TRACK_INFO:
				// Each of the artist, album, year, status and description sections has a heading,
				// a line and a text view. All three are shown when the value is non-empty and
				// hidden otherwise. The title is always shown, with a placeholder when empty.
				if (showingTrackInfo && trackInfoView != null) {
					View titleHeading;
					View titleLine;
					TextView titleText;

					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							textView.setText(trackInfoTitle);
						} else {
							textView.setText(getString(R.string.track_has_no_title));
						}
					}

					titleHeading = trackInfoView.findViewById(R.id.artist_heading);
					titleLine = trackInfoView.findViewById(R.id.artist_line);
					titleText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (titleHeading != null) {
							titleHeading.setVisibility(View.VISIBLE);
						}
						if (titleLine != null) {
							titleLine.setVisibility(View.VISIBLE);
						}
						if (titleText != null) {
							titleText.setText(trackInfoArtist);
							titleText.setVisibility(View.VISIBLE);
						}
					} else {
						if (titleHeading != null) {
							titleHeading.setVisibility(View.GONE);
						}
						if (titleLine != null) {
							titleLine.setVisibility(View.GONE);
						}
						if (titleText != null) {
							titleText.setVisibility(View.GONE);
						}
					}

					titleHeading = trackInfoView.findViewById(R.id.album_heading);
					titleLine = trackInfoView.findViewById(R.id.album_line);
					titleText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (titleHeading != null) {
							titleHeading.setVisibility(View.VISIBLE);
						}
						if (titleLine != null) {
							titleLine.setVisibility(View.VISIBLE);
						}
						if (titleText != null) {
							titleText.setText(trackInfoAlbum);
							titleText.setVisibility(View.VISIBLE);
						}
					} else {
						if (titleHeading != null) {
							titleHeading.setVisibility(View.GONE);
						}
						if (titleLine != null) {
							titleLine.setVisibility(View.GONE);
						}
						if (titleText != null) {
							titleText.setVisibility(View.GONE);
						}
					}

					titleHeading = trackInfoView.findViewById(R.id.year_heading);
					titleLine = trackInfoView.findViewById(R.id.year_line);
					titleText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (titleHeading != null) {
							titleHeading.setVisibility(View.VISIBLE);
						}
						if (titleLine != null) {
							titleLine.setVisibility(View.VISIBLE);
						}
						if (titleText != null) {
							titleText.setText(trackInfoYear);
							titleText.setVisibility(View.VISIBLE);
						}
					} else {
						if (titleHeading != null) {
							titleHeading.setVisibility(View.GONE);
						}
						if (titleLine != null) {
							titleLine.setVisibility(View.GONE);
						}
						if (titleText != null) {
							titleText.setVisibility(View.GONE);
						}
					}

					titleHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					titleLine = trackInfoView.findViewById(R.id.shoutcast_line);
					titleText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (titleHeading != null) {
							titleHeading.setVisibility(View.VISIBLE);
						}
						if (titleLine != null) {
							titleLine.setVisibility(View.VISIBLE);
						}
						if (titleText != null) {
							titleText.setText(trackInfoShoutcast);
							titleText.setVisibility(View.VISIBLE);
						}
					} else {
						if (titleHeading != null) {
							titleHeading.setVisibility(View.GONE);
						}
						if (titleLine != null) {
							titleLine.setVisibility(View.GONE);
						}
						if (titleText != null) {
							titleText.setVisibility(View.GONE);
						}
					}

					titleHeading = trackInfoView.findViewById(R.id.description_heading);
					titleLine = trackInfoView.findViewById(R.id.description_line);
					titleText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (titleHeading != null) {
							titleHeading.setVisibility(View.VISIBLE);
						}
						if (titleLine != null) {
							titleLine.setVisibility(View.VISIBLE);
						}
						if (titleText != null) {
							titleText.setText(trackInfoDescription);
							titleText.setVisibility(View.VISIBLE);
							// Posted so the saved offset is applied after the new text has been
							// laid out, when the scroll range is known.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (titleHeading != null) {
							titleHeading.setVisibility(View.GONE);
						}
						if (titleLine != null) {
							titleLine.setVisibility(View.GONE);
						}
						if (titleText != null) {
							titleText.setVisibility(View.GONE);
						}
					}
				}
				break;
			case DIALOG_GET_TRACK_INFO:
				final AudioItem requestedItem = pendingItem;
				if (requestedItem != null) {
					// Live streams fetch a status page through Loader unless the same uri failed
					// before, in which case the dialog opens with an empty result. Other items
					// read tags from an asset file descriptor or over HTTP, and each path ends in
					// showTrackInfo.
					if (requestedItem.type.isLiveStream()) {
						if (isNewHtml(requestedItem.uri)) {
							pendingItem = requestedItem;
							final Loader.Callback callback = new Loader.Callback() {
								// A status page that answered with an error or no status line is not asked again.
								@Override public void onLoadError(String html, int errorType) {
									if (errorType == -3 || errorType == -1)
										lastBadHtml = requestedItem.uri;
								}
								@Override
								public void onLoaded(final LoadResult result) {
									showTrackInfo(requestedItem, result);
								}
							};
							final Loader loader = new Loader(callback);
							metadataTask = loader;
							loader.execute(new String[]{requestedItem.uri});
						} else {
							showTrackInfo(requestedItem, LoadResult.empty());
						}
					} else {
						pendingItem = requestedItem;
						final OnMetadataLoadCallback callback = new OnMetadataLoadCallback() {
							@Override
							public void onMetadataLoaded(final LoadResult metadata) {
								showTrackInfo(requestedItem, metadata);
							}
							@Override public void onMetadataError(Exception e) { showTrackInfo(requestedItem, LoadResult.empty()); }
						};
						if (requestedItem.isAsset()) {
							metadataTask = new AssetMetadataTask(callback);
							try {
								String assetName = requestedItem.uri;
								// Assets are opened relative to the playlist folder when one is
								// set. Folder f and uri a.mp3 give f/a.mp3. A dialog restored before
								// the playlist has loaded again reads no folder.
								final String prefix = playlist != null ? playlist.folder : null;
								if (prefix != null && !"".equals(prefix)) {
									assetName = prefix + "/" + assetName;
								}
								((AssetMetadataTask) metadataTask).execute(getAssets().openFd(assetName));
							} catch (IOException e) {
								// A missing asset clears the request, and the posted runnable
								// removes the progress dialog and names the track in a toast after
								// onPrepareDialog has returned.
								e.printStackTrace();
								metadataTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(DIALOG_GET_TRACK_INFO);
											Toast.makeText(
													Audio72778.this,
													getString(R.string.unable_to_get_metadata, requestedItem.title),
													Toast.LENGTH_LONG).show();
										}
									});
								}
							}
						} else {
							metadataTask = new HttpMetadataTask(callback);
							((HttpMetadataTask) metadataTask).execute(new String[]{requestedItem.uri});
						}
					}
				} else {
					// With no item, as after a restore that lost it, the progress dialog is
					// removed on the next main-thread turn.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_GET_TRACK_INFO);
							}
						});
					}
				}
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Check the shuffle mode
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu submenu = shuffleItem.getSubMenu();
			if (submenu != null) {
				// Checks the submenu entry that matches the current mode; repeat starts at off so
				// any unlisted mode shows as off.
				int shuffleId = getShuffleModeOrDefault() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem item = submenu.findItem(shuffleId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		// Check the repeat mode
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu submenu = repeatItem.getSubMenu();
			if (submenu != null) {
				final Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
				int repeatId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ALL_TRACKS:
						repeatId = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						repeatId = R.id.repeat_mode_single;
						break;
				}
				MenuItem item = submenu.findItem(repeatId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_RINGTONE_REQUEST:
				// On a grant the stored track index is used, since the system result carries only
				// the request code. The pending pair is cleared afterwards whatever the result or
				// code.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case PERMISSION_NOTIFICATION_REQUEST:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case PERMISSION_ALARM_REQUEST:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// EXPANDED means the list was built but not yet reloaded from file, so it is expanded
		// again. SAVED means a file exists, so it is reloaded if older than one day. Other
		// statuses do nothing.
		if (playlistExpandable) {
			AdManager.onRestart();
			PlaylistStatus status = Audio72778_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				final long maxAge = 24 * 60 * 60 * 1000;
				loadPlaylistIfStale(maxAge);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override // MivorioActivity
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated with a retained instance; onPause resets the
		// flag.
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Save the task we have pending if we have one
		if (pendingItem != null) {
			// Keys written here are the ones onCreate reads. The scroll offset comes from the live
			// view and is saved only while the dialog is showing.
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);

		// Save the state of the track info dialog
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
		outState.putBoolean("NeedRefreshAction", needRefresh);

		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		// The player type preference is read on each start.
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service
		if (!serviceBound && !serviceStarting) {
			// Binding with BIND_AUTO_CREATE creates the service if needed; serviceStarting blocks
			// a second bind until onServiceConnected sets serviceBound.
			serviceStarting = true;
			final Intent intent = new Intent("net.mivorio.dev524178.app498884.audio.action.START", null, this, AudioService.class);
			intent.putExtra("net.mivorio.dev524178.app498884.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Register the broadcast receivers
		if (audioServiceReceiver == null) {
			final IntentFilter filter = new IntentFilter("net.mivorio.dev524178.app498884.broadcast.STATE_CHANGED");
			filter.addAction("net.mivorio.dev524178.app498884.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("net.mivorio.dev524178.app498884.broadcast.POSITION_CHANGED");
			filter.addAction("net.mivorio.dev524178.app498884.broadcast.TRACK_CHANGED");
			filter.addAction("net.mivorio.dev524178.app498884.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			final IntentFilter filter = new IntentFilter("net.mivorio.dev524178.app498884.SetRingtoneService.RINGTONE_SET");
			filter.addAction("net.mivorio.dev524178.app498884.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			final IntentFilter filter = new IntentFilter("net.mivorio.dev524178.app498884.Audio72778.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("net.mivorio.dev524178.app498884.Audio72778.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("net.mivorio.dev524178.app498884.Audio72778.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("net.mivorio.dev524178.app498884.Audio72778.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("net.mivorio.dev524178.app498884.Audio72778.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Updates controls with whatever service reference is held now; onServiceConnected runs it
		// again once the binding completes.
		refreshPlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();

		// The playlist is handed to the manager for saving unless a save or expansion is already
		// running.
		if (playlistExpandable && !Audio72778_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbind from the audio service, or undo a bind still pending
		if (serviceBound || serviceStarting) {
			// A bind still pending is undone as well, since bindService was already called for it.
			unbindService(audioConnection);
			serviceBound = false;
			serviceStarting = false;
		}

		// Unregister the broadcast receivers
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Views are looked up again after the next start.
		titleView = null;
		seekBar = null;
		hideRefreshAction();
		// A paused service starts the blink again when the next start reconnects.
		stopTimeBlink();
	}

	// Receives state changes broadcast by the audio service
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Every broadcast is ignored while the service is unbound or on another playlist, so a
		 * different screen's playback never changes these controls.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("net.mivorio.dev524178.app498884.broadcast.STATE_CHANGED".equals(action)) {
				final String playbackStateName = intent.getStringExtra("net.mivorio.dev524178.app498884.extra.STATE");
				final int playerTypeValue = intent.getIntExtra(
						"net.mivorio.dev524178.app498884.extra.PLAYER_TYPE", 0
				);
				// The STATE extra must hold the name of a PlaybackState constant.
				switch (AudioService.PlaybackState.valueOf(playbackStateName)) {
					case Preparing:
						// On Preparing the pause button shows, the title takes the service's text
						// and the bar and time reset to zero.
						if (audioService != null) {
							setTitleText(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						stopTimeBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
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
						stopTimeBlink();
						// On Stopped the title is blanked unless it already shows the no_track
						// placeholder.
						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							setTitleText("");
						}
						break;

					case Playing:
						// On Playing a full refresh runs, which also restarts the once-a-second
						// progress updates.
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;

					case Paused:
						updatePlayPauseButtons(false);
						if (blinkHandler != null) {
							blinkHandler.start();
						}
						break;

					default:
						break;
				}
				// The list redraws after any state change so the row markers follow playback.
				final RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("net.mivorio.dev524178.app498884.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					final int seekPosition = intent.getIntExtra("net.mivorio.dev524178.app498884.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}

			} else if ("net.mivorio.dev524178.app498884.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Change the title
				String msg =
						intent.getStringExtra("net.mivorio.dev524178.app498884.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track, and while the service is stopped a real title is
				// blanked, matching the Stopped branch.
				if (msg == null || msg.length() == 0) {
					msg = getString(R.string.no_track);
				} else if (audioService != null
						&& audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null
						&& !statusText.equals(getString(R.string.no_track))) {
					msg = "";
				}
				setTitleText(msg);
			} else if ("net.mivorio.dev524178.app498884.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("net.mivorio.dev524178.app498884.broadcast.ERROR".equals(action)) {
				final String msg =
						intent.getStringExtra("net.mivorio.dev524178.app498884.extra.ERROR_MESSAGE");
				if (msg != null) {
					setTitleText(msg);
				}
			}
		}

	}

	// Called when the cache service broadcasts a state change
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	// Called when a track is selected in the playlist
	@Override
	public void onTrackClick(int position) {
		// Negative positions are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		final String eventName = getEventName();
		final String title = getActivityTitleForAnalytics();
	}

	// MivorioActivity override
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	// MivorioActivity override
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio72778_activity_title);
	}

	// MivorioActivity override
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	// MivorioActivity override
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	// MivorioActivity override
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	// MivorioActivity override
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	// MivorioActivity override
	@Override
	protected boolean isParentReachable() {
		// Whether the parent screen can be reached is decided by the shared helper.
		return parentChecker.isParentReachable(this, "material");
	}

	// MivorioActivity override
	@Override
	public String[] getParentClassNamesArray() {
		final Resources res = this.getResources();
		return res.getStringArray(R.array.activity_000_classes);
	}

	// MivorioActivity override
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		// -1 means no swatch color; the controls keep their background and only the text and icon
		// colors are reapplied.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			final LinearLayout controlsLayout =
					(LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
		return;
	}

	/*
	 *  Media control
	 */

	// Populate the context menu for a selected track
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		// Each entry uses the action as its group id and the row position as its item id, and
		// onContextItemSelected reads them back that way. No entries are added for an invalid
		// position.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// The track info entry appears only when the row has an item.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	// Refresh the play/pause buttons
	private void updatePlayPauseButtons(final boolean isPlaying) {
		// Exactly one of the two buttons is visible; pause shows only while playing and only when
		// the service is on this playlist.
		final boolean showPlay = isPlaying && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPlay) {
				playButton.setVisibility(android.view.View.GONE);
			} else {
				playButton.setVisibility(android.view.View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPlay) {
				pauseButton.setVisibility(android.view.View.VISIBLE);
			} else {
				pauseButton.setVisibility(android.view.View.GONE);
			}
		}
	}

	/*
	 *  States
	 */

	// Return true if the given html is not the same html we got an error for
	private boolean isNewHtml(String html) {
		// A null uri counts as not new, so it is never fetched. With lastBadHtml "u", "u" gives
		// false and "v" gives true.
		return (html != null && !html.equals(lastBadHtml));
	}

	// True if the cache service has the named file on disk
	private boolean cachedFileExists(String fileName) {
		// The path is the cache directory plus "/" plus the file name; an unbound service or an
		// empty name gives false.
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getCacheDirectory() + "/" + fileName).exists();
	}

	// The request has ended: no task runs and no track waits for its info
	void clearTrackInfo() {
		metadataTask = null;
		pendingItem = null;
	}

	// New track info starts at the top of the dialog
	void updateTrackInfoViews() {
		trackInfoScrollY = 0;
	}

	// The info dialog is built afresh for each track
	void prepareTrackInfoDialog() {
		removeDialog(DIALOG_TRACK_INFO);
	}

	// Show the track info dialog for the given item
	void showTrackInfo(final AudioItem trackItem, final LoadResult metadata) {
		// The request is cleared at once, while the dialog work is posted because the loader and
		// metadata callbacks call in here.
		metadataTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GET_TRACK_INFO);
					String shoutcast = "";
					// Only the shared empty instance counts as no data; any other result adds the
					// song title and the status lines.
					if (metadata == null || metadata == LoadResult.empty()) {
						trackInfoTitle = trackItem.title;
					} else {
						final String BR = System.getProperty("line.separator");
						final String songTitle = metadata.getSongTitle();
						// The stream's song title goes two line breaks below the track title.
						// Empty song text leaves the track title alone.
						if (songTitle.length() > 0) {
							trackInfoTitle = trackItem.title + BR + BR + songTitle;
						} else {
							trackInfoTitle = trackItem.title;
						}

						// A non-zero streamStatus shows as online, followed by one line each for
						// listeners, peak, maximum and bitrate.
						final String status = getString(
								metadata.streamStatus != 0
										? R.string.metadata_status_online
										: R.string.metadata_status_offline);
						shoutcast =
								status + BR + getString(
										R.string.metadata_current_listeners,
										metadata.currentListeners,
										metadata.uniqueListeners) + BR + getString(
										R.string.metadata_peak_listeners,
										metadata.peakListeners) + BR + getString(
										R.string.metadata_max_listeners,
										metadata.maxListeners) + BR + getString(
										R.string.metadata_bitrate,
										metadata.bitrate);
					}
					trackInfoShoutcast = shoutcast;

					// Clear the tag fields
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";

					trackInfoDescription = trackItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(trackItem.uri);
				}
			});
		}
	}

	// Whether the refresh action is needed in the options menu
	private boolean needRefresh;
	/**
	 * Null until onCreateOptionsMenu finds the refresh item, and again when the item is removed.
	 */
	private MenuItem refreshItem;

	// Dialog ids
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GET_TRACK_INFO = 3;

	// Pending permissions request codes
	private static final int PERMISSION_RINGTONE_REQUEST = 1;
	private static final int PERMISSION_NOTIFICATION_REQUEST = 2;
	private static final int PERMISSION_ALARM_REQUEST = 3;

	// Brings the cache records of the playlist tracks in line with the files and the player
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
		/**
		 * Must be set before execute; doInBackground reads the activity's playlist and services
		 * from the worker thread.
		 */
		Audio72778 activity;

		@Override
		protected Object doInBackground(Object[] params) {
			boolean needUpdate = false;
			if (activity.playlist != null && activity.cacheService != null) {
				// When caching is off, every cached file counts as missing. That
				// downgrades DOWNLOADED records to NONE and clears the cached flags.
				boolean cachingEnabled = CacheSettings.isCachingEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				// With the service bound, each track's cache record is checked against the disk. A
				// QUEUED track is requeued when auto-download is on. A PLAYING or STREAMING record
				// is set to STOPPED unless it is the service's current track. The current track is
				// then set to STREAMING, PLAYING or PAUSED.
				if (activity.audioService != null) {
					final boolean isCurrentPlaylist =
							activity.playlist.isSame(activity.audioService.getPlaylist());
					final AudioItem currentTrack =
							isCurrentPlaylist
									? activity.audioService.getCurrentItem()
									: AudioItem.empty();
					final int count = activity.playlist.size();
					for (int i = 0; i < count; i++) {
						// Cancellation is checked before each track, so onStop can end a long list
						// early.
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							final String playlistTrackUri = item.uri;
							final boolean trackIsCurrentPlaylistAndTrack =
									item.isSameAs(currentTrack);
							final boolean cacheContainsUri =
									activity.cacheService.isItemPresent(playlistTrackUri);
							CacheItem cacheItem;
							if (cacheContainsUri) {
								// Check cached tracks that we may have sync issues with
								cacheItem = activity.cacheService.getItem(playlistTrackUri);
								// A cached record whose file is really gone is marked uncached.
								// If the file still exists, the record is left as it is.
								if (cacheItem.cached) {
									// This track is flagged cached, update the record if the file isn't actually
									// there
									boolean fileExists = false;
									if (cachingEnabled && activity.cachedFileExists(cacheItem.fileName)) {
										fileExists = true;
									}
									// A record flagged cached whose file is gone has its flag
									// turned off. A DOWNLOADED record is flagged when its file
									// exists and set back to NONE when it does not.
									if (!fileExists) {
										activity.cacheService.setItemFlag(playlistTrackUri, false);
										needUpdate = true;
									}
								} else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
									// This track we thought was downloaded, check if in fact it is
									boolean fileExists = false;
									if (cachingEnabled && activity.cachedFileExists(cacheItem.fileName)) {
										fileExists = true;
									}
									if (fileExists) {
										activity.cacheService.setItemFlag(playlistTrackUri, true);
									} else {
										activity.cacheService.setItemStatus(playlistTrackUri, CacheItem.State.NONE);
									}
									needUpdate = true;
								}

								CacheItem.State cacheState = cacheItem.state;
								if (autoDownload && cacheState == CacheItem.State.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										activity.cacheService.queueDownload(item.uri);
									}
								} else if (cacheState == CacheItem.State.PLAYING
										|| cacheState == CacheItem.State.STREAMING) {
									// A playing or streaming record for any track other than the
									// service's current one is left from earlier playback and
									// becomes STOPPED.
									if (!isCurrentPlaylist || !trackIsCurrentPlaylistAndTrack) {
										activity.cacheService.setItemStatus(playlistTrackUri, CacheItem.State.STOPPED);
										needUpdate = true;
									}
								}
							}

							if (isCurrentPlaylist) {
								// If this is the track in the audioService and the audioService is playing, make sure
								// the cache state reflects this
								if (trackIsCurrentPlaylistAndTrack) {
									if (activity.audioService.isPlaying()) {
										if (activity.audioService.isStreaming()) {
											activity.cacheService.setItemStatus(
													playlistTrackUri,
													CacheItem.State.STREAMING);
											needUpdate = true;
										} else {
											activity.cacheService.setItemStatus(
													playlistTrackUri,
													CacheItem.State.PLAYING);
											needUpdate = true;
										}
									} else if (activity.audioService.isPaused()) {
										activity.cacheService.setItemStatus(
												playlistTrackUri,
												CacheItem.State.PAUSED);
										needUpdate = true;
									}
								}
							}
						}
					}
				} else {
					// Make sure that tracks that are already in the cache
					// reflect their downloaded state
					final int count = activity.playlist.size();
					// Without the service only the two disk checks run, since there is no current
					// track to compare against.
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							final String trackUri = item.uri;
							final boolean cacheContainsUri =
									activity.cacheService.isItemPresent(trackUri);
							CacheItem cacheItem;
							if (cacheContainsUri) {
								cacheItem = activity.cacheService.getItem(trackUri);
								if (cacheItem.cached) {
									// This track is flagged cached, update the record if the file isn't actually
									// there
									boolean fileExists = false;
									if (cachingEnabled && activity.cachedFileExists(cacheItem.fileName)) {
										fileExists = true;
									}
									if (!fileExists) {
										activity.cacheService.setItemFlag(trackUri, false);
										needUpdate = true;
									}
								} else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
									// This track we thought was downloaded, check if in fact it is
									boolean fileExists = false;
									if (cachingEnabled && activity.cachedFileExists(cacheItem.fileName)) {
										fileExists = true;
									}
									if (fileExists) {
										activity.cacheService.setItemFlag(trackUri, true);
									} else {
										activity.cacheService.setItemStatus(trackUri, CacheItem.State.NONE);
									}
									needUpdate = true;
								}
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					AudioCacheService cacheService = activity.cacheService;
				}
			}
			// Returned boxed; onPostExecute casts it back to Boolean.
			return needUpdate;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object result) {
			final Boolean needUpdate = (Boolean) result;
			// The list redraws only when a record changed and the task was not cancelled.
			if (!isCancelled() && needUpdate && activity.playlistView != null) {
				final RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

	}

	// Hand a newly loaded playlist to the audio service, keeping its current track
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Callers have already replaced playlist with newPlaylist. When the service's playlist
		// does not match, the new one is handed over only if it is the same playlist, and its
		// current index is set to the service's track. That index comes from the service's own
		// index when it still points at the playing item, otherwise from a search by item and then
		// by uri. For example, a track at service index 3 found by uri at 5 becomes current index
		// 5.
		if (audioService != null && newPlaylist != null) {
			final Playlist audioServicePlaylist = audioService.getPlaylist();
			if (audioServicePlaylist != null) {
				Playlist.verify();
				if (!audioServicePlaylist.matches(playlist)) {
					if (!audioServicePlaylist.isSame(newPlaylist)) {
						// A service playing a different playlist keeps it.
						return;
					}
					int newPosition = audioServicePlaylist.getCurrentIndex();
					if (newPosition == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(newPosition), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							newPosition = newPlaylist.indexOf(item);
							if (newPosition == -1) {
								newPosition = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							newPosition = -1;
						}
					}
					if (newPlaylist.isValidIndex(newPosition)) {
						newPlaylist.setCurrentIndex(newPosition);
					}
				}
				// The service's playback state travels with the playlist it receives.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.resumePosition = 0;
		}
	}

	/**
	 * Turns the manager's load, expand and error broadcasts into playlist swaps, adapter updates
	 * and spinner changes.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			boolean serviceCurrent;
			final String action = intent.getAction();
			final Playlist.RepeatMode repeatMode;
			final Playlist.ShuffleMode shuffleMode;
			final Playlist newPlaylist;
			if ("net.mivorio.dev524178.app498884.Audio72778.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced: the service counts as current when it
				// holds no playlist or the same one as the old list.
				serviceCurrent = (
						audioService != null && (
								audioService.getPlaylist() == null
										|| audioService.getPlaylist().isSame(playlist)
						)
				);
				repeatMode = getRepeatModeOrDefault();
				shuffleMode = getShuffleModeOrDefault();
				newPlaylist = Audio72778_PlaylistManager.getSharedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					// The saved shuffle and repeat preferences win over the modes stored with the
					// loaded file.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIcon(getShuffleModeOrDefault());
					updateRepeatIcon(getRepeatModeOrDefault());

					// Save any changes that were made
					savePlaylist();

					if (serviceCurrent) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
					refreshPlaybackUi();
					// Reconnecting to a paused track of this playlist resumes the blinking time.
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkHandler != null) {
							blinkHandler.start();
						}
					}
				}
			} else if ("net.mivorio.dev524178.app498884.Audio72778.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With nothing to load, the playlist is expanded from the resource arrays.
				expandPlaylist();
			} else if ("net.mivorio.dev524178.app498884.Audio72778.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				serviceCurrent = (
						audioService != null && (
								audioService.getPlaylist() == null
										|| audioService.getPlaylist().isSame(playlist)
						)
				);
				repeatMode = getRepeatModeOrDefault();
				shuffleMode = getShuffleModeOrDefault();
				newPlaylist = Audio72778_PlaylistManager.getSharedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIcon(getShuffleModeOrDefault());
					updateRepeatIcon(getRepeatModeOrDefault());
					if (serviceCurrent) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}
				// Expansion ends the refresh spinner, and the save was already requested in the
				// expand intent.
				hideRefreshAction();
			} else if ("net.mivorio.dev524178.app498884.Audio72778.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("net.mivorio.dev524178.app498884.Audio72778.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String statusString =
						intent.getStringExtra("net.mivorio.dev524178.app498884.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// The STATUS extra must name a PlaylistStatus constant; only a failed
					// expansion changes the UI by stopping the spinner.
					final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
					}
				}
			}
		}
	}

	// Sent by SetRingtoneService when ringtone setting is complete
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("net.mivorio.dev524178.app498884.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("net.mivorio.dev524178.app498884.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	private void setCurrentTimeText(String str) {
		// The time label is looked up once and cached.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(str);
		}
	}

	//
	// Menu helpers
	//

	// Update the shuffle icon and colors
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			int tint;
			// SEQUENTIAL and unknown modes reset the icon and use the dimmed tint. SHUFFLE keeps
			// the current drawable and only switches to the active color.
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					tint = inactiveTint;
					break;
				case SHUFFLE:
					tint = defaultColor;
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					tint = inactiveTint;
					break;
			}
			shuffleButton.setColorFilter(tint, android.graphics.PorterDuff.Mode.SRC_IN);
		}
	}

	// Set the shuffle mode of the audio service and playlist and update
	// the UI
	private void setShuffleMode(final Playlist.ShuffleMode newMode, final String message) {
		// Update the playlist
		if (playlist != null) {
			playlist.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE) {
				// Shuffling is applied to the local playlist at once.
				playlist.shuffle();
			}
		}

		// Update the Audio Service
		Playlist audioServicePlaylist = null;
		if (audioService != null) {
			audioServicePlaylist = audioService.getPlaylist();
		}
		if (audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE) {
				// The service's playlist is shuffled only when its order differs from the local
				// one; if it is the same instance it was already shuffled above.
				if (playlist == null || !audioServicePlaylist.hasSameOrder(playlist)) {
					audioServicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(newMode);

		// Save the shuffle mode preference
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				// The mode is stored by enum name under PLAYLIST_MODE, which getSavedShuffleMode
				// reads back; commit writes synchronously.
				ed.putString(PREF_PLAYLIST_MODE, newMode.name());
				ed.commit();
			}
		}

		// Show any messages that need to be showed
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	// Update the repeat icon and colors
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			int iconId;
			int tint;
			// ONE_TRACK uses the repeat-one icon, and the other modes use the plain repeat icon;
			// only OFF and unknown modes take the dimmed tint.
			switch (repeatMode) {
				case OFF:
					iconId = R.drawable.ic_repeat_black_24dp;
					tint = inactiveTint;
					break;
				case ALL_TRACKS:
					iconId = R.drawable.ic_repeat_black_24dp;
					repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					tint = defaultColor;
					break;
				case ONE_TRACK:
					iconId = R.drawable.ic_repeat_one_black_24dp;
					tint = defaultColor;
					break;
				default:
					iconId = R.drawable.ic_repeat_black_24dp;
					tint = inactiveTint;
					break;
			}
			repeatIcon.setImageDrawable(getResources().getDrawable(iconId));
			repeatIcon.setColorFilter(tint, android.graphics.PorterDuff.Mode.SRC_IN);
		}
	}

	// Set the play mode of the audio service & playlist and update the UI
	private void setRepeatMode(final Playlist.RepeatMode newMode, final String message) {
		// Update the audio service
		if (audioService != null) {
			// The service, the local playlist, the icon and the stored preference are all updated,
			// so each later lookup of the mode agrees.
			audioService.setRepeatMode(newMode);
		}

		// Update the playlist
		if (playlist != null) {
			playlist.repeatMode = newMode;
		}

		updateRepeatIcon(newMode);

		// Save the preference
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(PREF_REPEAT_MODE, newMode.name());
				ed.commit();
			}
		}

		// Show any messages that need to be showed
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	//
	// Helpers
	//

	private void showToast(String msg) {
		// Empty or null messages show nothing.
		if (msg != null && msg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	private void setTotalTimeText(String str) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(str);
		}
	}

	// Apply custom colors to the controls
	private void applyToolbarColors(int textColor) {
		final PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;
		// -1 means the text color comes from the toolbar theme; when the theme attribute does not
		// resolve, defaultColor keeps its previous value. The inactive tint is a dimmed version
		// derived from the theme and defaultColor.
		if (textColor == -1) {
			final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				textColor = ThemeUtils.getTextColor(ThemeUtils.getThemeColor(this, toolbarTheme));
				defaultColor = textColor;
			}
		} else {
			defaultColor = textColor;
		}

		inactiveTint = defaultColor;
		final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveTint = ThemeUtils.getDimmedColor(ThemeUtils.getThemeColor(this, toolbarTheme), defaultColor);
		}

		ImageView image;

		// Play, pause, previous, next and both time and title texts use the active color. Shuffle
		// and repeat start dimmed until their icon updates run.
		image = (ImageView) findViewById(R.id.play);
		if (image != null) {
			image.setColorFilter(defaultColor, tintMode);
		}
		image = (ImageView) findViewById(R.id.pause);
		if (image != null) {
			image.setColorFilter(defaultColor, tintMode);
		}

		TextView text = (TextView) findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(defaultColor);
		}
		text = (TextView) findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(defaultColor);
		}

		image = (ImageView) findViewById(R.id.prev);
		if (image != null) {
			image.setColorFilter(defaultColor, tintMode);
		}
		image = (ImageView) findViewById(R.id.next);
		if (image != null) {
			image.setColorFilter(defaultColor, tintMode);
		}

		image = (ImageView) findViewById(R.id.indicator_shuffle);
		if (image != null) {
			image.setColorFilter(inactiveTint, tintMode);
		}
		image = (ImageView) findViewById(R.id.indicator_repeat);
		if (image != null) {
			image.setColorFilter(inactiveTint, tintMode);
		}

		text = (TextView) findViewById(R.id.time_total);
		if (text != null) {
			text.setTextColor(defaultColor);
		}
	}

	//
	// Utility
	//

	// Get the shared preferences for the audio activity
	private SharedPreferences getPrefs() {
		// A named preferences file shared by name, separate from the activity-private file that
		// holds the list position.
		return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	}

	// Save the list position
	private void saveListPosition() {
		if (layoutManager != null) {
			// The first fully visible row is saved, or 0 when none is fully visible. The
			// playlist's player state and current index are saved alongside.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}

			final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				final SharedPreferences.Editor ed = prefs.edit();
				if (ed != null) {
					ed.putInt("listIndex", listIndex);

					if (playlist != null) {
						ed.putString("playerState", playlist.playerState.name());
						ed.putInt("currentTrack", playlist.getCurrentIndex());
					}

					ed.commit();
				}
			}
		}
	}

	/**
	 * Returns the current shuffle mode that makes sense for audioService and playlist
	 */
	private Playlist.ShuffleMode getShuffleModeOrDefault() {
		// The stored preference comes first and defaults to SEQUENTIAL when never written; the
		// playlist and service values are consulted only when no preferences object is returned.
		Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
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

	/**
	 * Returns the current repeat mode that makes sense for audioService and playlist
	 */
	private Playlist.RepeatMode getRepeatModeOrDefault() {
		// Works the same way as the shuffle lookup, with OFF as the stored default.
		Playlist.RepeatMode repeatMode = getSavedRepeatMode();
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

	// Preferences
	// Get the saved play mode preference
	private Playlist.RepeatMode getSavedRepeatMode() {
		// The stored string must be a RepeatMode constant name, which setRepeatMode guarantees by
		// writing name().
		SharedPreferences prefs = getPrefs();
		return prefs != null
				? Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()))
				: null;
	}

	// Get the saved shuffle preference
	private Playlist.ShuffleMode getSavedShuffleMode() {
		SharedPreferences prefs = getPrefs();
		return prefs != null
				? Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()))
				: null;
	}

	// True if playlist is the same one audioService is using
	private boolean isPlayingCurrentPlaylist() {
		// Compared with isSame on the service's playlist, so an unbound service or no playlist
		// gives false.
		return audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist());
	}

	// Returns true if we can write settings
	private boolean canWriteSettings() {
		boolean result = true;
		// System-settings write access needs a runtime check only from API 23 on; older versions
		// always allow it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	// Returns true if they have telephony
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony, so only a reported phone type of
		// NONE disables ringtones.
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private static boolean isStorageMounted() {
		final String state = Environment.getExternalStorageState();
		// Only the fully mounted state counts; read-only media fails.
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	private void requestWriteSettingsPermission(int requestCode, int position) {
		// The pending pair is stored before the dialog so onActivityResult knows what to resume.
		pendingPermissionRequest = requestCode;
		pendingTrackIndex = position;

		final String message = getString(R.string.write_settings_permission_request);
		final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// Send the user to the settings page
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// Opens this package's write-settings page; request code 50 sends the
						// return to onActivityResult.
						intent.setData(Uri.parse("package:net.mivorio.dev524178.app498884"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
		};

		showPermissionDialog(message, listener, cancelListener);
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		// One listener serves both buttons and tells them apart by the which argument.
		builder
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	private void showRefreshAction() {
		// Expanding the action view shows the progress spinner. Without the menu item the flag
		// defers it to onCreateOptionsMenu.
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshAction() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		// The deferred request is cleared too, so a menu created later does not start a finished
		// spinner.
		startProgressWhenReady = false;
	}

	// Refresh the seek bar, times and buttons from the audio service
	private void refreshPlaybackUi() {
		// The seek bar is looked up on every call because onStop clears the cached reference.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// The bar is live only when the service plays this playlist. Otherwise everything
			// resets to zero, the buttons show play and the title reads no_track.
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.isTrackLoaded()) {
					// The bar's range is the track duration, so positions from the service map
					// straight onto progress.
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when none is shown or it shows the no_track
					// placeholder, so error messages stay visible.
					if (titleView == null || statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						setTitleText(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					position = audioService.getDuration();
					setTotalTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// Replaced on each refresh; only user drags seek, and only when the service is on
				// this playlist.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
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
				setTitleText(getString(R.string.no_track));
				stopTimeBlink();
				final RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private static String getEventName() {
		// Always returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	// ==== Preferences constants ====
	private static final String PREFS_NAME = "net.mivorio.dev524178.app498884.AudioActivity";

	/**
	 * Keys inside PREFS_NAME holding enum names for the repeat and shuffle modes.
	 */
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

	// ==== Service connections ====

	// Audio service connection
	private ServiceConnection audioConnection = new ServiceConnection() {
		// Sets the service reference, refreshes the controls, restarts blinking for a paused track
		// and reconciles playlists. A service with no playlist or an empty one takes this one. A
		// service holding the same playlist lends its instance to the activity and adapter, so
		// both share index and state. A different playlist is left alone. Pending auto play then
		// runs, and the mode icons are updated.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Get the service
			audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
			serviceBound = true;

			// Update the seekbar
			refreshPlaybackUi();

			// Start the blinking if we're connecting in paused state
			if (audioService != null && isPlayingCurrentPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkHandler != null) {
					blinkHandler.start();
				}
			}

			// Set the audio service to use our playlist
			if (playlist != null && audioService != null) {
				final Playlist audioServicePlaylist = audioService.getPlaylist();
				if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;

					// Reset the player
					audioService.setKeepPosition(false);
				} else if (playlist.isSame(audioServicePlaylist)) {
					playlist = audioServicePlaylist;
					// Reset the player
					audioService.resumePosition = 0;
					audioService.setKeepPosition(false);
					TrackListAdapter adapter = (TrackListAdapter) playlistView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(audioServicePlaylist);
					}
				}

				// Check if we should auto play
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);

					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrack(0);

					autoPlayFirst = false;
				}
			}

			// Update our UI
			updateShuffleIcon(getShuffleModeOrDefault());
			updateRepeatIcon(getRepeatModeOrDefault());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	// Cache service connection
	private ServiceConnection cacheConnection = new ServiceConnection() {
		// The common cache file is set before this activity's own cache file is merged into it.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
			cacheBound = true;
			cacheService.setCacheFile("audio_cache.dat");
			cacheService.mergeCacheFile("Audio72778_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			cacheSession = null;
		}
	};

	// ==== Activity ====

	// Start playing a track in the playlist
	private void playTrack(int position) {
		// The index is set before the service gets the playlist, so the service and the list agree
		// on the track to play.
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		final TrackListAdapter adapter = (TrackListAdapter) playlistView.getAdapter();
		final AudioItem item = adapter != null ? adapter.getItem(position) : null;
		// Nothing is sent without the bound service or a row item at that position.
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.resumePosition = 0;
			audioService.setKeepPosition(false);

			Intent intent = new Intent
					(audioService.getPlayAction(), null, Audio72778.this, audioService.getClass());
			intent.putExtra("net.mivorio.dev524178.app498884.extra.TRACK_INDEX", position);
			startService(intent);

			titleView = null;

			// When not yet bound, the play intent is also used to bind, and onServiceConnected
			// finishes the UI update.
			if (serviceBound) {
				refreshPlaybackUi();
			} else {
				serviceStarting = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	// Stop blinking the current time and leave it visible
	private void stopTimeBlink() {
		// The blink is stopped only once the time view has been looked up.
		if (blinkHandler != null && currentTimeView != null) {
			blinkHandler.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	// Save the current playlist if possible
	private void savePlaylist() {
		// Hand the playlist to the manager service to save
		Intent intent = new Intent("net.mivorio.dev524178.app498884.Audio72778.PlaylistManager.action.SAVE", null, this, Audio72778_PlaylistManager.class);
		// The playlist goes into the manager's shared slot before SAVE starts; the manager answers
		// with a PLAYLIST_SAVED broadcast.
		intent.putExtra("net.mivorio.dev524178.app498884.PlaylistManager.extra.FILENAME", "Audio72778_playlist.json");
		Audio72778_PlaylistManager.setSharedPlaylist(playlist);
		startService(intent);
	}

}

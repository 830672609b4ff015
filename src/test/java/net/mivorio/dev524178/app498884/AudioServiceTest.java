/*
 * Drives AudioService as the screens bind and command it: a Robolectric controller creates the
 * service, its LocalBinder yields the instance, and send hands each intent to onStartCommand and
 * idles the main looper so the resulting broadcasts arrive before any assertion. The receiver
 * turns each broadcast into one string (the action suffix followed by its state, now-playing text
 * or error message), so tests compare whole ordered sequences. ShadowMediaPlayer is set to report
 * every source as one second long, which lets idleFor step playback past a track's end. A fresh
 * three-track playlist owned by the Audio72774 screen is built before each test.
 */
package net.mivorio.dev524178.app498884;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "net.mivorio.dev524178.app498884.";
    /**
     * Class name of the screen that owns the test playlist; the notification's content intent must
     * target it.
     */
    private static final String OWNER = P + "Audio72774";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Flattened broadcasts in arrival order; takeReceived returns and clears them.
     */
    private final List<String> received = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Strips P plus "broadcast.", so a state broadcast reads, for example, "STATE_CHANGED
            // Playing".
            String name = intent.getAction().substring((P + "broadcast.").length());
            if (intent.hasExtra(P + "extra.STATE"))
                name += " " + intent.getStringExtra(P + "extra.STATE");
            if (intent.hasExtra(P + "extra.NOW_PLAYING_TEXT"))
                name += " " + intent.getStringExtra(P + "extra.NOW_PLAYING_TEXT");
            if (intent.hasExtra(P + "extra.ERROR_MESSAGE"))
                name += " " + intent.getStringExtra(P + "extra.ERROR_MESSAGE");
            received.add(name);
        }
    };

    @Before
    public void setUp() {
        // The host's decoder: every track lasts one second and is prepared at once.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"})
            filter.addAction(P + "broadcast." + action);
        // Broadcasts carrying CATEGORY_DEFAULT match only if the filter lists that category too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Test/playlist", "Test tracks");
        // The owner class name becomes the component of the intent the notification opens, checked
        // in the first test.
        expander.ownerClassName = OWNER;
        // The four arrays are parallel: index 0 is an asset track, 1 a remote file and 2 a stream,
        // with the title at the same index.
        playlist = expander.addTracks(
                new String[]{"audio/chime_a.wav", "http://localhost:8765/chime_g.wav", "http://localhost:8765/stream"},
                new String[]{"Chime in A", "Chime in G", "Chime Radio"},
                new String[]{"", "", ""},
                new String[]{"asset", "remote", "stream"}).build();

        // Bound as the screens bind it, with the START intent.
        Intent start = new Intent(P + "audio.action.START", null, app, AudioService.class);
        // Created but never started through the controller; send calls onStartCommand on the bound
        // instance instead.
        controller = Robolectric.buildService(AudioService.class, start).create();
        LocalBinder<?> binder = (LocalBinder<?>) controller.get().onBind(start);
        service = (AudioService) binder.serviceReference.get();
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    /**
     * A trackIndex below zero leaves out TRACK_INDEX, as the pause, next, previous and stop
     * commands are sent.
     */
    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        if (trackIndex >= 0)
            intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
        send(intent);
    }

    private void send(Intent intent) {
        // Direct call with start id 1 every time; idling afterwards runs the media player
        // callbacks and delivers broadcasts.
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clearing after the copy means each assertion sees only the broadcasts since the previous
     * call.
     */
    private List<String> takeReceived() {
        List<String> copy = new ArrayList<>(received);
        received.clear();
        return copy;
    }

    private static List<String> list(String... names) {
        return Arrays.asList(names);
    }

    @Test
    public void playPauseNextStop_broadcastInOrderAndShowTheOwnersNotification() {
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 0);
        assertEquals(list("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Chime in A", "STATE_CHANGED Preparing",
                "STATE_CHANGED Playing"), takeReceived());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);

        // The notification opens the playlist's screen, telling it where it was opened from.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // getSavedIntent reveals the intent wrapped in the PendingIntent, so its target and extras
        // can be checked.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(OWNER, open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));

        send(service.getPauseAction(), -1);
        assertEquals(list("STATE_CHANGED Paused"), takeReceived());
        // Playing the paused track resumes it rather than loading it again.
        send(service.getPlayAction(), 0);
        assertEquals(list("STATE_CHANGED Playing"), takeReceived());

        send(service.getNextAction(), -1);
        assertEquals(list("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Chime in G", "STATE_CHANGED Preparing",
                "STATE_CHANGED Playing"), takeReceived());
        // Track 1 has the http URL, which is why the service reports streaming after moving to it.
        assertTrue(service.isStreaming());
        send(service.getPreviousAction(), -1);
        assertEquals(0, playlist.getCurrentIndex());
        // The broadcasts from going back are not checked, only discarded so the stop check starts
        // clean.
        takeReceived();

        send(service.getStopAction(), -1);
        assertEquals(list("STATE_CHANGED Stopped"), takeReceived());
        // A stopped service reports position -1.
        assertEquals(-1, service.getPosition());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void endOfTrack_followsTheRepeatMode() {
        service.setPlaylist(playlist);
        // OFF: on to the next track, and after the last one playback stops.
        send(service.getPlayAction(), 1);
        // 1100 ms passes the one-second end of track 1; with repeat OFF, playback moves to track 2
        // and keeps playing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        takeReceived();
        // Track 2 started near the 1000 ms mark and is 100 ms in; another 1000 ms takes it past
        // its end, and as the last track it stops playback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(list("STATE_CHANGED Stopped"), takeReceived());

        // ONE_TRACK: the track plays again from its start.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 0);
        takeReceived();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(0, playlist.getCurrentIndex());
        // Replaying the same track sends only POSITION_CHANGED: no TRACK_CHANGED and no state
        // change.
        assertEquals(list("POSITION_CHANGED"), takeReceived());

        // ALL_TRACKS: after the last track comes the first.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Index 2 is the last track, so its end tests the wrap back to index 0.
        send(service.getPlayAction(), 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    /**
     * The PLAY that a download's autoplay sends, for a playlist the service may not hold.
     */
    private Intent playFromDownload() {
        // The load intent is wrapped in a PendingIntent so the service can ask the playlist
        // manager to load the file itself.
        Intent load = Audio72774_PlaylistManager.createLoadIntent(app, "Audio72774_playlist.json");
        // The extras identify the playlist by id and manager prefix and give the title to show
        // while the service waits for it.
        return new Intent(P + "audio.action.PLAY", null, app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 1)
                .putExtra(P + "extra.PLAYLIST_ID", playlist.id)
                .putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Audio72774_PlaylistManager.getActionPrefix())
                .putExtra(P + "extra.TITLE", "Chime in G")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
    }

    /**
     * Handles the load intent the service sent, as the playlist manager's worker thread does.
     */
    private void runLoadIntent() {
        // Takes the start the service requested by sending the PendingIntent; handleIntent runs it
        // synchronously, and idling delivers the manager's broadcasts.
        Robolectric.buildIntentService(Audio72774_PlaylistManager.class, shadowOf(app).getNextStartedService())
                .create().handleIntent().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playForAPlaylistNotHeld_loadsItThroughItsManagerAndPlaysWhenItArrives() throws Exception {
        // Writes the playlist under the file name the load intent carries, so the manager can find
        // it.
        new Playlist.FileLoader(playlist).write(app, "Audio72774_playlist.json");
        send(playFromDownload());
        assertNull(service.getPlaylist());
        // While waiting, only the title from the PLAY extras is broadcast.
        assertEquals(list("NOW_PLAYING_TEXT_CHANGED Chime in G"), takeReceived());

        runLoadIntent();
        assertEquals(playlist.id, service.getPlaylist().id);
        // Index 1 comes from the TRACK_INDEX extra of the earlier PLAY, kept until the playlist
        // arrived.
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals(list("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Chime in G", "STATE_CHANGED Preparing",
                "STATE_CHANGED Playing"), takeReceived());
    }

    @Test
    public void playForAPlaylistItsManagerDoesNotFind_endsTheWaitWithAnError() {
        // No playlist file was written in this test, so the manager's load fails.
        send(playFromDownload());
        runLoadIntent();
        assertEquals(list("NOW_PLAYING_TEXT_CHANGED Chime in G", "ERROR Unable to load the playlist for Chime in G"),
                takeReceived());
        // The wait is over, so the playlist arriving later is not played.
        AudioService.onPlaylistLoaded(playlist);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(service.getPlaylist());
    }

    @Test
    public void trackThatCannotBeOpened_broadcastsErrorAndStops() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Test/missing", "Missing");
        service.setPlaylist(expander.addTracks(new String[]{"audio/missing.wav"}, new String[]{"Missing"},
                new String[]{""}, new String[]{"asset"}).build());
        send(service.getPlayAction(), 0);
        List<String> got = takeReceived();
        // Only the last two broadcasts are checked: the stop, followed by an error naming the
        // track's title.
        assertEquals("STATE_CHANGED Stopped", got.get(got.size() - 2));
        assertEquals("ERROR Unable to play Missing", got.get(got.size() - 1));
        assertFalse(service.isTrackLoaded());
    }
}

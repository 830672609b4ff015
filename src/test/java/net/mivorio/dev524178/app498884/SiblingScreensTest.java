/*
 * Each test launches screens through AndroidHost, with the stub server started before and stopped
 * after every test, so remote tracks and the feed resolve to localhost:8765. Helpers read the
 * track adapter from the recycler, wait until Audio72780 has grown to five items, open a row's
 * info dialog through onContextItemSelected, and read dialog text. Tests that recreate an activity
 * or replace the host check which state carries over: the service's cursor, the saved playlist
 * file, and the notification's open intent.
 */
package net.mivorio.dev524178.app498884;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import net.mivorio.dev524178.stubs.ContentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

/**
 * Audio72778 and Audio72780 started from their launcher entries, on the paths where they differ from
 * Audio72774: the playlist expanded from a podcast feed through its manager, a live stream's status page,
 * a remote track's tags, read or not, and a saved playlist loaded again in a new process.
 */
@RunWith(RobolectricTestRunner.class)
public class SiblingScreensTest {
    /**
     * JUnit makes a new instance per test, so each test gets a fresh server on the same port;
     * stopping it in stopServer frees the port for the next test.
     */
    private final ContentServer server = new ContentServer(8765, new File("src/main/assets/audio"));
    private AndroidHost host;

    @Before
    public void startServer() throws Exception {
        server.start();
        host = new AndroidHost();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static TrackListAdapter tracks(Activity screen) {
        // Returns null until the screen has set its adapter, which is why the waits check for null
        // first.
        return (TrackListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
    }

    private Audio72780 expandedAudio72780() throws Exception {
        // launch returns an ActivityController, and get() returns its activity.
        Audio72780 screen = host.<Audio72780>launch("Audio72780").get();
        // The feed's four files, then the asset entry.
        host.await(() -> tracks(screen) != null && tracks(screen).getItemCount() == 5);
        return screen;
    }

    /** Picks "track info" for the row, as its context menu does, and returns the info dialog. */
    private Dialog trackInfo(Activity screen, int position) throws Exception {
        // The row position travels as the menu item's id.
        screen.onContextItemSelected(new RoboMenu(screen).add(6, position, 0, "info"));
        // A dialog shown without the title_text view does not end the wait, so this returns only
        // the info dialog.
        host.await(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void podcastPlaylistIsExpandedThroughItsManagerAndRefreshExpandsItAgain() throws Exception {
        Audio72780 screen = expandedAudio72780();
        AudioItem first = tracks(screen).getItem(0);
        assertEquals("http://localhost:8765/chime_a.wav", first.uri);
        // By the time expansion is done, the manager has stored the playlist and reports SAVED.
        assertEquals(PlaylistStatus.SAVED, Audio72780_PlaylistManager.readStatus(screen));

        shadowOf(screen).clickMenuItem(R.id.refresh);
        // Refresh builds new item objects, so the wait compares by reference; it ends even though
        // the first URI is unchanged.
        host.await(() -> tracks(screen).getItem(0) != first);
        assertEquals(5, tracks(screen).getItemCount());
    }

    @Test
    public void liveStreamInfoComesFromTheServerStatusPage() throws Exception {
        Audio72778 screen = host.<Audio72778>launch("Audio72778").get();

        Dialog dialog = trackInfo(screen, 2);

        assertTrue(text(dialog, R.id.title_text).startsWith("Chime Radio"));
        // The status text must begin with the online status string resource.
        assertTrue(text(dialog, R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
    }

    @Test
    public void autoPlayTrackPlaysOnceAndNotAgainWhenTheScreenIsRecreated() throws Exception {
        Intent intent = host.launcherIntent("Audio72778").putExtra("AutoPlayTrack", 1);
        ActivityController<Audio72778> controller = Robolectric.buildActivity(Audio72778.class, intent).setup();
        // Lets the pending work reach the service before its cursor is read.
        host.run();
        AudioService service = host.service(AudioService.class);
        assertEquals(1, service.getPlaylist().getCurrentIndex());

        // The user plays another track, then turns the device.
        ((RecyclerView) controller.get().findViewById(R.id.recycler)).findViewHolderForAdapterPosition(0).itemView.performClick();
        host.run();
        controller.recreate();
        host.run();
        assertEquals(0, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void remoteTrackInfoShowsArtistAlbumAndYearFromItsTags() throws Exception {
        String uri = "http://localhost:8765/chime_c.wav";
        // The tags are registered before launch, keyed by the URI the feed gives the track at row
        // 1.
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Bells");
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Chimes");
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        Audio72780 screen = expandedAudio72780();

        Dialog dialog = trackInfo(screen, 1);

        assertEquals("The Bells", text(dialog, R.id.artist_text));
        // The feed names the album (its channel, the server's folder); the track's own fields win over its tags.
        assertEquals("audio", text(dialog, R.id.album_text));
        assertEquals("2024", text(dialog, R.id.year_text));
    }

    @Test
    public void trackInfoOfAnAssetAskedJustBeforeTheScreenIsRecreatedShowsOnceItsPlaylistIsBack() throws Exception {
        ActivityController<Audio72780> controller = host.launch("Audio72780");
        host.await(() -> tracks(controller.get()) != null && tracks(controller.get()).getItemCount() == 5);
        // Item 4 is the asset entry that follows the four feed items.
        AudioItem asset = tracks(controller.get()).getItem(4);

        // Info is requested and the screen is recreated at once, before the info dialog can
        // appear.
        controller.get().onContextItemSelected(new RoboMenu(controller.get()).add(6, 4, 0, "info"));
        controller.recreate();
        // Android then restores the progress dialog that was showing, before the playlist is loaded
        // again; Robolectric's activity shadow keeps its dialogs to itself, so this is done here.
        Audio72780 screen = controller.get();
        // onPrepareDialog receives the dialog that onCreateDialog builds for the same id, in the
        // create-then-prepare order that restoration uses.
        screen.onPrepareDialog(3, screen.onCreateDialog(3));
        host.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        // The title is compared with the item read before recreation, since the new screen holds a
        // reloaded playlist.
        assertEquals(asset.title, text(ShadowDialog.getLatestDialog(), R.id.title_text));
    }

    @Test
    public void trackInfoOfATrackWhoseTagsCannotBeReadShowsTheTracksOwnTitleAndDescription() throws Exception {
        // The exception is keyed to the row-2 track's data source, so reading tags fails for that
        // track only.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("http://localhost:8765/chime_e.wav"),
                new IllegalArgumentException("The decoder cannot read it"));
        Audio72780 screen = expandedAudio72780();
        AudioItem item = tracks(screen).getItem(2);

        Dialog dialog = trackInfo(screen, 2);

        assertEquals(item.title, text(dialog, R.id.title_text));
        assertEquals(item.description, text(dialog, R.id.description_text));
    }

    @Test
    public void playlistSavedOnOneDayAndLoadedInANewProcessOpensItsScreenFromTheNotification() throws Exception {
        Audio72780 dayOne = expandedAudio72780();
        // Waits for SAVED before finishing, so the file exists for the next host to load.
        host.await(() -> Audio72780_PlaylistManager.readStatus(dayOne) == PlaylistStatus.SAVED);
        dayOne.finish();

        // Day two, a new process with its own services: the screen loads the saved file, and a track is tapped.
        host = new AndroidHost();
        Audio72780 screen = expandedAudio72780();
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        host.run();

        AudioService service = host.service(AudioService.class);
        // Takes the foreground notification's content PendingIntent and reads back the Intent it
        // wraps.
        Intent open = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(Audio72780.class.getName(), open.getComponent().getClassName());
        // The intent carries fromNotification set to true.
        assertTrue(open.getBooleanExtra("fromNotification", false));
    }
}

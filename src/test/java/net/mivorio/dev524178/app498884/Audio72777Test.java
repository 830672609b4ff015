/*
 * Tests the Audio72777 screen against a local ContentServer on port 8765. The server serves the
 * app's audio assets folder; it starts before each test and stops after it. Track-info tests hand
 * the screen a context-menu item directly and await the info dialog. The last test awaits the
 * playlist's expansion and saving.
 */
package net.mivorio.dev524178.app498884;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import net.mivorio.dev524178.stubs.ContentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

/**
 * Audio72777 started from its launcher entry: track info through its own Audio72777_StreamStatusCallback and
 * Audio72777_TrackTagsCallback, which no sibling screen uses.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio72777Test {
    private final ContentServer server = new ContentServer(8765, new File("src/main/assets/audio"));
    private AndroidHost host;
    private Audio72777 screen;

    @Before
    public void launch() throws Exception {
        server.start();
        host = new AndroidHost();
        screen = host.<Audio72777>launch("Audio72777").get();
        // Waits until the screen has given its list an adapter, which the tests then read.
        host.await(() -> list().getAdapter() != null);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private RecyclerView list() {
        return screen.findViewById(R.id.recycler);
    }

    /** Picks "track info" for the row, as its context menu does, and returns the info dialog. */
    private Dialog trackInfo(int position) throws Exception {
        // Group 6, with the row position as the item id, is how this screen identifies its
        // track-info menu item.
        screen.onContextItemSelected(new RoboMenu(screen).add(6, position, 0, "info"));
        host.await(() -> screen.showingTrackInfo);
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void liveStreamInfoComesFromTheServerStatusPage() throws Exception {
        Dialog dialog = trackInfo(2);

        // The stub's status line: no listeners, online, peak 0, at most 32, none unique, 128 kbit/s, its first file.
        String lines = System.lineSeparator() + System.lineSeparator();
        // The title joins the stream's name and its current file with a blank line between them.
        assertEquals("Chime Radio" + lines + "chime_a", text(dialog, R.id.title_text));
        assertTrue(text(dialog, R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
        // The status text starts with the online line and ends with max listeners and then
        // bitrate, separated by the platform line separator.
        assertTrue(text(dialog, R.id.shoutcast_text).endsWith(screen.getString(R.string.metadata_max_listeners, 32)
                + System.lineSeparator() + screen.getString(R.string.metadata_bitrate, 128)));
    }

    @Test
    public void assetTrackInfoShowsTheTagsOfTheAsset() throws Exception {
        // The device's decoder, which reads the tags of any asset this test opens.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // Only the artist tag is set; the title and description come from the item itself.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Bells");

        Dialog dialog = trackInfo(1);

        assertEquals("Chime in G", text(dialog, R.id.title_text));
        assertEquals("The Bells", text(dialog, R.id.artist_text));
        assertEquals("A falling bell tone in G, from the app", text(dialog, R.id.description_text));
    }

    @Test
    public void itsManagerExpandsThePlaylistAndTheScreenShowsIt() throws Exception {
        // The two assets and the stream, then the feed's four files.
        host.await(() -> list().getAdapter().getItemCount() == 7);
        // Index 3 is the first feed file, after the two assets and the stream.
        assertEquals("http://localhost:8765/chime_a.wav", ((TrackListAdapter) list().getAdapter()).getItem(3).uri);
        // Polls until the manager reports the expanded playlist as SAVED.
        host.await(() -> Audio72777_PlaylistManager.getStatus(screen) == PlaylistStatus.SAVED);
    }
}

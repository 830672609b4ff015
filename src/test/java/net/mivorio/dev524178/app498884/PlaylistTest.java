/*
 * Robolectric tests of Playlist and AudioItem cover five cases: a playlist built from a screen's
 * resource arrays, one expanded from a podcast feed served by the local stub ContentServer, one
 * written to and read back from an app-private JSON file, cursor movement under each repeat and
 * shuffle mode, and an AudioItem copied through a Parcel. Two helpers supply the playlists.
 * screenExpander returns a configured but unbuilt expander, so a test decides whether to build or
 * cancel it. tracks makes a synthetic playlist of asset entries that needs no network.
 */
package net.mivorio.dev524178.app498884;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Parcel;

import net.mivorio.dev524178.stubs.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Package prefix joined to a screen name to form the owner class name that
     * playlist.ownerClassName is checked against.
     */
    private static final String P = "net.mivorio.dev524178.app498884.";
    private static final Playlist.PlaylistAddMode MANUAL = Playlist.PlaylistAddMode.MANUAL;

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Sets path and ownerClassName before fromResources and returns the expander unbuilt, so the
     * caller can build it or cancel it first. It always reads the Audio72780 arrays; the screen
     * argument only names the path and the owner.
     */
    private Playlist.PlaylistExpander screenExpander(String screen) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.path = screen + "/playlist";
        expander.ownerClassName = P + screen;
        return expander.fromResources(context, R.array.Audio72780_track_files, R.array.Audio72780_track_titles,
                R.array.Audio72780_track_descriptions, R.array.Audio72780_track_types);
    }

    /**
     * Each entry's file, title and description are the same string, so a count of 3 gives
     * audio/0.wav, audio/1.wav and audio/2.wav, all of type "asset". The cursor starts at index 0,
     * which the cursor test relies on.
     */
    private static Playlist tracks(int count, Playlist.RepeatMode repeatMode) {
        String[] files = new String[count];
        String[] types = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "audio/" + i + ".wav";
            types[i] = "asset";
        }
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("list", "List");
        expander.repeatMode = repeatMode;
        return expander.addTracks(files, files, files, types).build();
    }

    @Test
    public void screenPlaylistIsBuiltFromItsResourceArrays() {
        // Audio72774's arrays hold no expandable entry, so the build keeps the listed tracks as
        // they are. Note that isExpandable takes types before files, the reverse of fromResources.
        assertFalse(Playlist.isExpandable(context, R.array.Audio72774_track_types, R.array.Audio72774_track_files));
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.path = "Audio72774/playlist";
        Playlist playlist = expander.fromResources(context, R.array.Audio72774_track_files,
                R.array.Audio72774_track_titles, R.array.Audio72774_track_descriptions,
                R.array.Audio72774_track_types).build();

        assertEquals(4, playlist.size());
        assertEquals("Audio72774/playlist", playlist.id);
        assertEquals(0, playlist.getCurrentIndex());
        AudioItem first = playlist.getItem(0);
        assertEquals("audio/chime_a.wav", first.uri);
        assertEquals("Chime in A", first.title);
        // The asset entry is neither shareable nor cacheable, while the remote entry at index 3 is
        // both, and is not a live stream.
        assertTrue(first.isAsset() && !first.hasShareableUri() && !first.isCacheable());
        AudioItem remote = playlist.getItem(3);
        assertTrue(remote.isCacheable() && remote.hasShareableUri() && !remote.type.isLiveStream());
    }

    @Test
    public void podcastEntryIsExpandedFromTheFeed() throws Exception {
        // Audio72780 does hold an expandable entry, so building it reads the feed.
        assertTrue(Playlist.isExpandable(context, R.array.Audio72780_track_types, R.array.Audio72780_track_files));
        Playlist playlist;
        // The stub server serves the assets/audio folder on port 8765 only inside this block, and
        // it must be running while build() runs.
        try (ContentServer server = new ContentServer(8765, new File("src/main/assets/audio"))) {
            server.start();
            playlist = screenExpander("Audio72780").build();
        }
        String[] chimes = {"chime_a", "chime_c", "chime_e", "chime_g"};
        // The four feed items plus the remaining entry give five. Feed items come first, at
        // indices 0 to 3, each a REMOTE track named by its bare file name, with album "audio".
        assertEquals(chimes.length + 1, playlist.size());
        for (int i = 0; i < chimes.length; i++) {
            AudioItem item = playlist.getItem(i);
            assertEquals(AudioItem.TrackType.REMOTE, item.type);
            assertEquals("http://localhost:8765/" + chimes[i] + ".wav", item.uri);
            assertEquals(chimes[i], item.title);
            assertEquals("audio", item.album);
        }
        assertEquals(P + "Audio72780", playlist.ownerClassName);

        // With the server gone the feed cannot be read; a cancelled expander fetches nothing.
        Playlist.PlaylistExpander offline = screenExpander("Audio72780");
        // A failed fetch yields null without setting the cancelled flag, so isCancelled tells
        // failure apart from cancellation.
        assertNull(offline.build());
        assertFalse(offline.isCancelled());
        Playlist.PlaylistExpander cancelled = screenExpander("Audio72780");
        // Cancelling before build makes build return null and sets isCancelled.
        cancelled.cancel();
        assertNull(cancelled.build());
        assertTrue(cancelled.isCancelled());
    }

    @Test
    public void savedPlaylistLoadsBackWithItsAge() throws Exception {
        Playlist playlist = tracks(5, Playlist.RepeatMode.ALL_TRACKS);
        playlist.setCurrentIndex(3);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // The playlist is shuffled before it is written, so the loaded copy must keep the shuffled
        // order as well as the items, as hasSameOrder checks below.
        playlist.shuffle();
        // The time is taken just before the write, so the stored timestamp must fall between it
        // and the moment of reading.
        long before = System.currentTimeMillis();
        new Playlist.FileLoader(playlist).write(context, "Audio72774_playlist.json");

        Playlist.FileLoader loader = new Playlist.FileLoader();
        loader.read(context, "Audio72774_playlist.json");
        assertFalse(loader.isFailed());
        assertTrue(loader.timestampMillis >= before && loader.timestampMillis <= System.currentTimeMillis());
        Playlist loaded = loader.toPlaylist(context);
        assertTrue(loaded.matches(playlist) && loaded.hasSameOrder(playlist));
        assertEquals(3, loaded.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);

        // A file that does not exist is thrown as FileNotFoundException rather than reported
        // through isFailed.
        try {
            new Playlist.FileLoader().read(context, "missing.json");
            fail("a missing playlist file must be reported as not found");
        } catch (FileNotFoundException expected) {
        }
        // A truncated JSON document makes the read fail quietly: no exception escapes and isFailed
        // turns true.
        FileOutputStream out = context.openFileOutput("broken.json", Context.MODE_PRIVATE);
        out.write("{\"timestamp\": 1".getBytes("UTF-8"));
        out.close();
        Playlist.FileLoader broken = new Playlist.FileLoader();
        broken.read(context, "broken.json");
        assertTrue(broken.isFailed());
        Playlist.FileLoader cancelled = new Playlist.FileLoader();
        // A loader already in the CANCELLED state still reads without throwing, but toPlaylist
        // then returns null.
        cancelled.state = Playlist.FileLoader.LoaderState.CANCELLED;
        cancelled.read(context, "Audio72774_playlist.json");
        assertNull(cancelled.toPlaylist(context));
    }

    @Test
    public void cursorFollowsRepeatAndShuffleModes() {
        // With OFF, previous at index 0 returns false, next moves from 0 to 1, and next at the
        // last index returns false and stays at 1.
        Playlist off = tracks(2, Playlist.RepeatMode.OFF);
        assertFalse(off.previous());
        assertTrue(off.next(MANUAL));
        assertFalse(off.next(MANUAL));
        assertEquals(1, off.getCurrentIndex());

        // ALL_TRACKS wraps both ways: previous from 0 goes to the last index, 2, and next from
        // there wraps back to 0.
        Playlist all = tracks(3, Playlist.RepeatMode.ALL_TRACKS);
        assertTrue(all.previous());
        assertEquals(2, all.getCurrentIndex());
        assertTrue(all.next(MANUAL));
        assertEquals(0, all.getCurrentIndex());

        // A manual step leaves a repeated track.
        Playlist one = tracks(2, Playlist.RepeatMode.ONE_TRACK);
        assertTrue(one.next(MANUAL));
        assertEquals(1, one.getCurrentIndex());

        // Shuffled, the items keep their places; the play order starts at the current track and
        // reaches every other track once before it comes round again.
        Playlist shuffled = tracks(10, Playlist.RepeatMode.ALL_TRACKS);
        shuffled.setCurrentIndex(4);
        shuffled.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        shuffled.shuffle();
        Playlist sequential = tracks(10, Playlist.RepeatMode.OFF);
        // matches compares items regardless of order, while hasSameOrder compares their order, so
        // this asserts that the same ten items now play in a different order.
        assertTrue(shuffled.matches(sequential) && !shuffled.hasSameOrder(sequential));
        Set<Integer> visited = new HashSet<>();
        // Nine steps from index 4 over ten tracks must visit each of the other nine indices
        // exactly once. The tenth step returns to 4, and previous then goes back to the last index
        // visited, so previous also follows the shuffled order.
        for (int i = 0; i < 9; i++) {
            shuffled.next(MANUAL);
            visited.add(shuffled.getCurrentIndex());
        }
        int last = shuffled.getCurrentIndex();
        assertEquals(9, visited.size());
        assertFalse(visited.contains(4));
        shuffled.next(MANUAL);
        assertEquals(4, shuffled.getCurrentIndex());
        shuffled.previous();
        assertEquals(last, shuffled.getCurrentIndex());
    }

    @Test
    public void audioItemSurvivesAParcel() {
        // A STREAM item must still report a live stream after the copy. The album is set after the
        // constructor so that it is covered too.
        AudioItem item = new AudioItem(AudioItem.TrackType.STREAM, "http://localhost:8765/stream", "Live", "Chimes");
        item.album = "audio";
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(item, 0);
        // Rewinds to the start of the written data; without this the read would begin past the
        // parcelable.
        parcel.setDataPosition(0);
        AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
        parcel.recycle();
        assertTrue(copy.isSameAs(item) && copy.type.isLiveStream());
        assertEquals("Chimes", copy.description);
        assertEquals("audio", copy.album);
    }
}

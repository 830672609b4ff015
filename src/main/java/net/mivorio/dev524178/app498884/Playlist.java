/*
 * Holds an ordered list of AudioItem tracks plus a parallel index array for shuffled play order,
 * and moves a current index through them with step(), honouring shuffle and repeat modes.
 * PlaylistExpander builds a Playlist from resource string arrays and fetches RSS podcast feeds
 * over HTTP in build(). FileLoader serialises a Playlist to and from a JSON file in app-private
 * storage, saving and restoring the order array and current index directly. Both helpers expose a
 * volatile state so another thread can watch progress or cancel, and a static counter records how
 * many Playlist objects the process has constructed.
 */
package net.mivorio.dev524178.app498884;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A screen's list of tracks with a current position (-1 for none), its shuffle and repeat modes
 * and the state of the player playing it. The item list keeps its order; shuffling changes only a
 * separate play order that {@link #next} and {@link #previous} follow under
 * {@link ShuffleMode#SHUFFLE}.
 */
public class Playlist {

    /**
     * SEQUENTIAL steps through list indices and ignores the order array; SHUFFLE steps through the
     * order array.
     */
    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    /**
     * Only OFF changes step(): it stops at either end, while ONE_TRACK and ALL_TRACKS both wrap
     * around.
     */
    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    /**
     * AUTOMATIC: built by the app itself from a screen's resource arrays.
     */
    public enum PlaylistSource {AUTOMATIC}

    /**
     * MANUAL: the user asked for the step.
     */
    public enum PlaylistAddMode {MANUAL}

    private static final String TAG = "Playlist";
    /**
     * Counts every Playlist constructor call in the process, from any thread; it is never reset
     * and is read only by verify().
     */
    private static final AtomicInteger builtCount = new AtomicInteger();

    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Only stored here; FileLoader does not save it, so a loaded playlist starts Stopped.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /**
     * The id is the expander's path; playlists with the same id are the same playlist.
     */
    public String id, folder, title, creator, image, annotation, info;
    /**
     * Class name of the screen that owns the playlist; the playback notification opens it.
     */
    public String ownerClassName;

    /**
     * Held as the list passed in; order is sized from it in the constructor, so the two only fit
     * while the list keeps its size.
     */
    private final List<AudioItem> items;
    /**
     * Starts as the identity 0..size-1 and shuffle() only swaps entries; under SHUFFLE, order[p]
     * is the list index played at play position p.
     */
    private final int[] order;
    /**
     * A list index, not a play position, or -1 when there is no current track.
     */
    private int currentIndex;

    Playlist(List<AudioItem> items) {
        this.items = items;
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++)
            order[i] = i;
        // Example: three items give order {0,1,2} and current index 0; an empty list gives an
        // empty order and -1.
        currentIndex = items.isEmpty() ? -1 : 0;
        builtCount.incrementAndGet();
    }

    /**
     * Same identity (id), whatever the tracks, order or position.
     */
    public boolean isSame(Playlist other) {
        // Two distinct playlists with null ids are never the same, even with identical contents.
        return other != null && (other == this || (id != null && id.equals(other.id)));
    }

    /**
     * The same playlist holding the same tracks at the same indices, so an index in one is valid
     * in the other.
     */
    public boolean matches(Playlist other) {
        // The sizes are compared first, so every index in the loop is valid in both playlists.
        if (!isSame(other) || other.size() != size())
            return false;
        for (int i = 0; i < size(); i++) {
            if (!AudioItem.areSame(getItem(i), other.getItem(i)))
                return false;
        }
        return true;
    }

    /**
     * The same shuffled play order.
     */
    public boolean hasSameOrder(Playlist other) {
        // Compares the arrays element by element, and does so even under SEQUENTIAL, where step()
        // ignores them.
        return other != null && Arrays.equals(order, other.order);
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        // Out-of-range indices, including -1, give null instead of throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An index outside the list clears the position to -1.
     */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // False for -1 even when currentIndex is -1.
        return isValidIndex(index) && index == currentIndex;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * @return the index of the first track that {@link AudioItem#isSameAs} the item, or -1
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // The first match wins, so a later duplicate is never returned.
            if (items.get(i).isSameAs(item))
                return i;
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri matches nothing, not even tracks whose uri is null.
            if (uri != null && uri.equals(items.get(i).uri))
                return i;
        }
        return -1;
    }

    /**
     * Moves back one track in play order. At the first track, OFF stays put while ONE_TRACK and
     * ALL_TRACKS wrap to the last.
     *
     * @return true if the position moved
     */
    public boolean previous() {
        return step(-1);
    }

    /**
     * Moves on one track in play order. A MANUAL step moves on in every repeat mode (ONE_TRACK
     * only replays a track that ends by itself). At the last track, OFF stays put while ONE_TRACK
     * and ALL_TRACKS wrap to the first.
     *
     * @return true if the position moved
     */
    public boolean next(PlaylistAddMode mode) {
        return step(1);
    }

    /**
     * Without a current track either direction goes to the first track in play order.
     */
    private boolean step(int delta) {
        final int count = items.size();
        // With no tracks, the index stays as it is.
        if (count == 0)
            return false;
        // Finds the play position of the current track by scanning, since order maps position to
        // index and not back; it stays -1 when currentIndex is -1.
        int position = -1;
        for (int p = 0; p < count; p++) {
            if (playOrder(p) == currentIndex)
                position = p;
        }
        // Example: count 4, SEQUENTIAL, current 3, delta +1 gives target 4.
        int target = (position == -1) ? 0 : position + delta;
        if (target < 0 || target >= count) {
            // Under OFF the position does not change at either end.
            if (repeatMode == RepeatMode.OFF)
                return false;
            // Example: target 4 with count 4 wraps to (4+4)%4=0, and previous() from position 0
            // gives -1, which wraps to (-1+4)%4=3; adding count keeps the remainder non-negative.
            target = (target + count) % count;
        }
        // The play position is mapped back to a list index, so currentIndex always holds an item
        // index.
        currentIndex = playOrder(target);
        return true;
    }

    private int playOrder(int position) {
        return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    /**
     * Makes a new random play order starting at the current track, so all the others follow it
     * once before the order repeats.
     */
    public void shuffle() {
        Random random = new Random();
        // A Fisher–Yates shuffle: each pass swaps slot i with a random slot in 0..i, which makes
        // every order equally likely.
        for (int i = order.length - 1; i > 0; i--)
            swap(i, random.nextInt(i + 1));
        // The current track's slot is then swapped to position 0. For example, {2,0,1} with
        // current 1 becomes {1,0,2}. With currentIndex -1 nothing matches and the order stays as
        // shuffled.
        for (int p = 0; p < order.length; p++) {
            if (order[p] == currentIndex)
                swap(0, p);
        }
    }

    private void swap(int i, int j) {
        int t = order[i];
        order[i] = order[j];
        order[j] = t;
    }

    /**
     * True when an entry of a screen's arrays is a podcast feed, which only the expander can
     * turn into tracks.
     */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        final Resources res = context.getResources();
        final String[] types = res.getStringArray(typesArrayRes);
        final String[] files = res.getStringArray(filesArrayRes);
        // Entries are paired by index only up to the shorter array, and an empty file string does
        // not count.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (trackType(types[i]) == AudioItem.TrackType.PODCAST && files[i].length() > 0)
                return true;
        }
        return false;
    }

    /**
     * Logs how many playlists this process has built, to trace the copies handed between
     * screens, managers and the service.
     */
    static void verify() {
        Log.d(TAG, "Playlists built: " + builtCount.get());
    }

    private static AudioItem.TrackType trackType(String name) {
        // Trims and upper-cases with Locale.US, so " podcast" becomes PODCAST whatever the device
        // language; a name that matches no TrackType makes valueOf throw IllegalArgumentException.
        return AudioItem.TrackType.valueOf(name.trim().toUpperCase(Locale.US));
    }

    /**
     * Builds a playlist from a screen's track arrays: one track per entry, except that a podcast
     * entry's file is a feed URL, fetched in {@link #build()} and replaced by one REMOTE track per
     * feed item. {@link #cancel()} may be called from another thread.
     */
    public static class PlaylistExpander {
        /**
         * Becomes the built playlist's id.
         */
        public String path;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        /**
         * Copied to the playlist; SHUFFLE also shuffles it once at build time.
         */
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName, creator, image, annotation, info;
        private final String title;
        /**
         * Entries in the order they were added; podcast entries stay here and are replaced only in
         * expand()'s output list.
         */
        private final List<AudioItem> entries = new ArrayList<>();
        /**
         * Written by the building thread and read by others through isStarted and isRunning, hence
         * volatile.
         */
        private volatile FileLoader.LoaderState state = FileLoader.LoaderState.STARTED;
        /**
         * Set by cancel() from any thread; build, expand and the feed loop poll it.
         */
        private volatile boolean cancelled;
        /**
         * The feed connection currently open, or null, so cancel() can reach it from another
         * thread.
         */
        private volatile HttpURLConnection connection;

        /**
         * For a screen's own playlist, titled with the screen's title.
         */
        public PlaylistExpander(Context context) {
            // path starts null, so unless it is set later the playlist's id is null and isSame()
            // matches it only by identity.
            this(null, context instanceof Activity ? String.valueOf(((Activity) context).getTitle()) : null);
        }

        public PlaylistExpander(String id, String title) {
            this.path = id;
            this.title = title;
        }

        public PlaylistExpander fromResources(Context context, int filesArrayRes, int titlesArrayRes,
                                              int descriptionsArrayRes, int typesArrayRes) {
            final Resources res = context.getResources();
            return addTracks(res.getStringArray(filesArrayRes), res.getStringArray(titlesArrayRes),
                    res.getStringArray(descriptionsArrayRes), res.getStringArray(typesArrayRes));
        }

        /**
         * Adds one entry per file, with the title, description and type at the same index.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Iterates by the files array's length, so titles, descriptions and types need at
            // least that many entries or the index goes out of bounds.
            for (int i = 0; i < files.length; i++)
                entries.add(new AudioItem(trackType(types[i]), files[i], titles[i], descriptions[i]));
            return this;
        }

        /**
         * Fetches the feeds, so call it off the main thread when an entry is a podcast.
         *
         * @return the playlist, or null when cancelled or a feed could not be read
         */
        public Playlist build() {
            // The state goes STARTED, then RUNNING, then DONE, FAILED or CANCELLED; a cancel
            // before this point skips expand entirely.
            state = FileLoader.LoaderState.RUNNING;
            final Playlist playlist = cancelled ? null : expand();
            // Cancellation wins over failure: a read broken by cancel() makes expand return null,
            // and the state becomes CANCELLED rather than FAILED.
            state = (playlist != null) ? FileLoader.LoaderState.DONE
                    : cancelled ? FileLoader.LoaderState.CANCELLED : FileLoader.LoaderState.FAILED;
            return playlist;
        }

        private Playlist expand() {
            final List<AudioItem> items = new ArrayList<>();
            try {
                // Feeds are fetched one after another, so each feed's tracks take their entry's
                // place in the list.
                for (AudioItem entry : entries) {
                    if (entry.type == AudioItem.TrackType.PODCAST)
                        items.addAll(readFeed(entry.uri));
                    else
                        items.add(entry);
                }
            } catch (IOException | XmlPullParserException e) {
                // One unreadable feed discards the whole playlist rather than dropping just that
                // entry.
                Log.w(TAG, "Cannot expand " + path, e);
                return null;
            }
            // A cancel during a feed read can leave a partial list; this check keeps it from
            // becoming a playlist.
            if (cancelled)
                return null;
            // Non-podcast tracks are the same AudioItem objects as in entries.
            final Playlist playlist = new Playlist(items);
            playlist.id = path;
            playlist.title = title;
            playlist.creator = creator;
            playlist.image = image;
            playlist.annotation = annotation;
            playlist.info = info;
            playlist.ownerClassName = ownerClassName;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // Shuffled after the modes are copied, with the current index (0, or -1 when empty)
            // moved to play position 0.
            if (shuffleMode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
            return playlist;
        }

        /**
         * Reads an RSS feed: each item with an enclosure becomes a REMOTE track, its album the
         * channel's title.
         */
        private List<AudioItem> readFeed(String feedUrl) throws IOException, XmlPullParserException {
            final List<AudioItem> tracks = new ArrayList<>();
            // openConnection does not connect yet; the network is first used at getInputStream.
            final HttpURLConnection conn = (HttpURLConnection) new URL(feedUrl).openConnection();
            // Published before the cancelled check, so a cancel() racing with this method either
            // finds the connection or is seen here.
            connection = conn;
            if (cancelled)
                return tracks;
            try {
                // Each limit is 15 s: one for connecting and one for each blocking read.
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                final InputStream in = conn.getInputStream();
                final XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser detect it from the stream itself.
                parser.setInput(in, null);
                String channelTitle = null;
                AudioItem item = null;
                int event;
                // Stops at the document's end or at the first event after a cancel, returning what
                // it gathered; expand() then discards it.
                while (!cancelled && (event = parser.next()) != XmlPullParser.END_DOCUMENT) {
                    final String name = parser.getName();
                    if (event == XmlPullParser.END_TAG && "item".equals(name)) {
                        // Only items whose enclosure supplied a url are kept.
                        if (item.uri != null)
                            tracks.add(item);
                        item = null;
                    } else if (event == XmlPullParser.START_TAG) {
                        if ("item".equals(name)) {
                            item = new AudioItem(AudioItem.TrackType.REMOTE, null, null, null);
                            // Items read before the channel title was seen get a null album.
                            item.album = channelTitle;
                        } else if (item == null) {
                            // Outside any item, only the first title is kept as the channel's
                            // title.
                            if ("title".equals(name) && channelTitle == null)
                                channelTitle = parser.nextText();
                        } else if ("enclosure".equals(name)) {
                            // A later enclosure in the same item replaces the earlier url.
                            item.uri = parser.getAttributeValue(null, "url");
                        } else if ("title".equals(name)) {
                            // nextText consumes up to the element's end tag, so the loop never
                            // sees that END_TAG.
                            item.title = parser.nextText();
                        } else if ("description".equals(name)) {
                            item.description = parser.nextText();
                        }
                    }
                }
            } finally {
                // Cleared first, so a cancel() after this point finds no connection to close.
                connection = null;
                conn.disconnect();
            }
            return tracks;
        }

        public boolean isStarted() {
            // True only until build() first runs.
            return state == FileLoader.LoaderState.STARTED;
        }

        public boolean isRunning() {
            return state == FileLoader.LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            // Reflects cancel() even before build() runs, unlike state.
            return cancelled;
        }

        /**
         * Stops {@link #build()} from another thread; an open feed connection is closed so that a
         * blocked read ends at once.
         */
        public void cancel() {
            // Set before connection is read, pairing with readFeed's publish-then-check so at
            // least one side sees the other.
            cancelled = true;
            final HttpURLConnection conn = connection;
            if (conn != null)
                conn.disconnect();
        }
    }

    /**
     * Writes a playlist with its save time as JSON to an app-private file, and reads it back.
     * Setting {@link #state} to CANCELLED from another thread stops a read.
     */
    public static class FileLoader {

        /**
         * Shared with PlaylistExpander; finish() never overwrites CANCELLED, so it stays once set.
         */
        public enum LoaderState {STARTED, RUNNING, DONE, FAILED, CANCELLED}

        /**
         * Public and volatile so another thread can set CANCELLED; read() polls it before each
         * chunk.
         */
        public volatile LoaderState state = LoaderState.STARTED;
        /**
         * When the playlist was written.
         */
        public long timestampMillis;
        /**
         * The playlist to write, or the one read; read() replaces it only on success.
         */
        private Playlist playlist;

        /**
         * For reading; write() needs the playlist from the other constructor.
         */
        public FileLoader() {
        }

        public FileLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * A missing file throws FileNotFoundException; content that is no playlist leaves the
         * loader failed.
         */
        public void read(Context context, String filename) throws IOException {
            // A loader cancelled beforehand returns without opening the file, leaving state
            // CANCELLED.
            if (isCancelled())
                return;
            state = LoaderState.RUNNING;
            final StringBuilder text = new StringBuilder();
            try {
                // openFileInput reads by name from the app's private files directory; its
                // FileNotFoundException is an IOException and is caught below.
                final Reader reader = new InputStreamReader(context.openFileInput(filename), "UTF-8");
                try {
                    final char[] buffer = new char[4096];
                    for (int n; (n = reader.read(buffer)) != -1; ) {
                        // Checked after each read of up to 4096 chars; returning here closes the
                        // reader and leaves state CANCELLED and playlist unchanged.
                        if (isCancelled())
                            return;
                        text.append(buffer, 0, n);
                    }
                } finally {
                    reader.close();
                }
            } catch (IOException e) {
                // Marks FAILED (unless cancelled) before rethrowing, so callers get both the
                // exception and isFailed().
                finish(LoaderState.FAILED);
                throw e;
            }
            try {
                final JSONObject json = new JSONObject(text.toString());
                // timestamp, tracks, type, shuffleMode, repeatMode, order and currentIndex are
                // required and throw JSONException when missing; every other field falls back to
                // null.
                timestampMillis = json.getLong("timestamp");
                final JSONArray tracks = json.getJSONArray("tracks");
                final List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < tracks.length(); i++) {
                    final JSONObject t = tracks.getJSONObject(i);
                    // A type string that names no TrackType throws IllegalArgumentException, which
                    // is caught below as bad content.
                    final AudioItem item = new AudioItem(AudioItem.TrackType.valueOf(t.getString("type")),
                            t.optString("uri", null), t.optString("title", null), t.optString("description", null));
                    item.album = t.optString("album", null);
                    item.year = t.optString("year", null);
                    item.artist = t.optString("artist", null);
                    items.add(item);
                }
                final Playlist p = new Playlist(items);
                p.id = json.optString("id", null);
                p.folder = json.optString("folder", null);
                p.title = json.optString("title", null);
                p.creator = json.optString("creator", null);
                p.image = json.optString("image", null);
                p.annotation = json.optString("annotation", null);
                p.info = json.optString("info", null);
                p.ownerClassName = json.optString("ownerClassName", null);
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                final JSONArray order = json.getJSONArray("order");
                // The saved order needs at least one int per track, or getInt throws; extra
                // entries are ignored.
                for (int i = 0; i < p.order.length; i++)
                    p.order[i] = order.getInt(i);
                // An index outside the restored list clears the position to -1 through
                // setCurrentIndex.
                p.setCurrentIndex(json.getInt("currentIndex"));
                // Assigned only after every field has parsed, so a failed parse leaves the
                // previous playlist.
                playlist = p;
                finish(LoaderState.DONE);
            } catch (JSONException | IllegalArgumentException e) {
                Log.w(TAG, "Not a playlist: " + filename, e);
                finish(LoaderState.FAILED);
            }
        }

        public void write(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            boolean written = false;
            try {
                // Taken before serialising and kept in timestampMillis even if the write then
                // fails.
                timestampMillis = System.currentTimeMillis();
                final JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    // Android's JSONObject.put removes a key whose value is null, so null fields
                    // are written as missing keys and optString gives null back on read.
                    tracks.put(new JSONObject().put("type", item.type.name()).put("uri", item.uri)
                            .put("title", item.title).put("description", item.description)
                            .put("album", item.album).put("year", item.year).put("artist", item.artist));
                }
                final JSONArray order = new JSONArray();
                // The order is saved even under SEQUENTIAL, so a later switch to SHUFFLE resumes
                // the same order.
                for (int index : playlist.order)
                    order.put(index);
                final String text = new JSONObject().put("timestamp", timestampMillis)
                        .put("id", playlist.id).put("folder", playlist.folder).put("title", playlist.title)
                        .put("creator", playlist.creator).put("image", playlist.image)
                        .put("annotation", playlist.annotation).put("info", playlist.info)
                        .put("ownerClassName", playlist.ownerClassName)
                        .put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
                        .put("order", order).put("currentIndex", playlist.currentIndex)
                        .put("tracks", tracks).toString();
                // MODE_PRIVATE replaces any existing file of that name and keeps it private to the
                // app.
                final OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(text.getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                written = true;
            } catch (JSONException e) {
                // Wrapped so callers handle a single IOException type; the finally block still
                // marks FAILED.
                throw new IOException(e);
            } finally {
                // Runs on every exit: a thrown error leaves FAILED and success leaves DONE, unless
                // cancelled.
                finish(written ? LoaderState.DONE : LoaderState.FAILED);
            }
        }

        /**
         * @return the playlist that was read, or null if none was
         */
        public Playlist toPlaylist(Context context) {
            // Null until a read() succeeds when the loader was built without a playlist.
            return playlist;
        }

        private void finish(LoaderState end) {
            // A cancel made while running stays visible after the method ends.
            if (state != LoaderState.CANCELLED)
                state = end;
        }

        public boolean isStarted() {
            return state == LoaderState.STARTED;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }
    }
}

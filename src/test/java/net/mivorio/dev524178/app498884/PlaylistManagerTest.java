/*
 * Drives the four screens' playlist manager IntentServices with the intents their screens send.
 * Action and extra names are built from the package prefix and the screen name, each manager class
 * is found by reflection, and handle runs one intent synchronously, idles the main looper and
 * returns the broadcasts, each reduced to its last action segment plus its STATUS extra. Each
 * manager also stores a status in SharedPreferences named after it, which status reads.
 * setPlaylist and getPlaylist route to each manager's static playlist accessors, so tests can hand
 * over or inspect the playlist a manager works on.
 */
package net.mivorio.dev524178.app498884;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import net.mivorio.dev524178.stubs.ContentServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The four playlist managers, each driven by the intents its screen sends.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String P = "net.mivorio.dev524178.app498884.";
    /**
     * Each test repeats its steps for every screen, passing the screen name as the assertion
     * message to show which one failed.
     */
    private static final String[] SCREENS = {"Audio72774", "Audio72777", "Audio72778", "Audio72780"};

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver registered in setUp; handle copies and clears it, while the cancel
     * test reads it directly.
     */
    private final List<String> received = new ArrayList<>();

    @Before
    public void setUp() {
        AndroidHost.newProcess();
        IntentFilter filter = new IntentFilter();
        // The same five broadcast names are registered for each screen's own action prefix.
        for (String screen : SCREENS) {
            for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"})
                filter.addAction(P + screen + ".PlaylistManager.broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps the text after the last dot, so a full action reduces to a name such as
                // PLAYLIST_NOT_LOADED.
                String name = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
                String status = intent.getStringExtra(P + "PlaylistManager.extra.STATUS");
                received.add(status != null ? name + " " + status : name);
            }
        }, filter);
    }

    private static Class<? extends IntentService> manager(String screen) throws ClassNotFoundException {
        // Screen "Audio72774" maps to class P + "Audio72774_PlaylistManager"; asSubclass fails if
        // that class is not an IntentService.
        return Class.forName(P + screen + "_PlaylistManager").asSubclass(IntentService.class);
    }

    private Intent intent(String screen, String action) throws ClassNotFoundException {
        // Each screen gets its own file, such as "Audio72774_playlist.json", so the screens' loads
        // and saves never share a file.
        return new Intent(P + screen + ".PlaylistManager.action." + action, null, app, manager(screen))
                .putExtra(P + "PlaylistManager.extra.FILENAME", screen + "_playlist.json");
    }

    private Intent expandIntent(String screen) throws ClassNotFoundException {
        Intent intent = intent(screen, "EXPAND");
        for (String array : new String[]{"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}) {
            // Array resource names follow screen + "_track_" + files, titles, descriptions or
            // types; getIdentifier yields 0 for a name that is not found.
            String name = screen + "_track_" + (array.equals("TRACK_TYPES") ? "types" : array.toLowerCase());
            intent.putExtra(P + "PlaylistManager.extra." + array + "_RES_ID",
                    app.getResources().getIdentifier(name, "array", app.getPackageName()));
        }
        // With saving after expansion, one EXPAND intent yields two broadcasts: PLAYLIST_EXPANDED,
        // then PLAYLIST_SAVED.
        return intent.putExtra(P + "PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    }

    /**
     * Handles the intent as the manager's worker thread does, and returns the broadcasts it sent.
     */
    private List<String> handle(Intent intent) throws ClassNotFoundException {
        // The manager class comes from the intent's component, so handle serves all four screens.
        Robolectric.buildIntentService(Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class),
                intent).create().handleIntent().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        List<String> copy = new ArrayList<>(received);
        received.clear();
        return copy;
    }

    private String status(String screen) {
        return app.getSharedPreferences(P + screen + ".PlaylistManager", Context.MODE_PRIVATE).getString("STATUS", null);
    }

    private static void setPlaylist(String screen, Playlist playlist) {
        if (screen.equals("Audio72774"))
            Audio72774_PlaylistManager.setCurrentPlaylist(playlist);
        else if (screen.equals("Audio72777"))
            Audio72777_PlaylistManager.setCurrentPlaylist(playlist);
        else if (screen.equals("Audio72778"))
            Audio72778_PlaylistManager.setSharedPlaylist(playlist);
        else
            Audio72780_PlaylistManager.setCurrentPlaylist(playlist);
    }

    private static Playlist getPlaylist(String screen) {
        if (screen.equals("Audio72774"))
            return Audio72774_PlaylistManager.getCurrentPlaylist();
        if (screen.equals("Audio72777"))
            return Audio72777_PlaylistManager.getCurrentPlaylist();
        if (screen.equals("Audio72778"))
            return Audio72778_PlaylistManager.getSharedPlaylist();
        return Audio72780_PlaylistManager.getCurrentPlaylist();
    }

    private static List<String> list(String... names) {
        return Arrays.asList(names);
    }

    @Test
    public void loadMissing_expandAndSave_thenLoadFreshAndStale() throws Exception {
        // Created but not started or bound; it only holds the playlist whose replacement the test
        // checks.
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        // Serves the app's audio assets on port 8765; try-with-resources stops it even when an
        // assertion fails.
        try (ContentServer server = new ContentServer(8765, new File("src/main/assets/audio"))) {
            server.start();
            for (String screen : SCREENS) {
                // No playlist file exists yet, so LOAD reports NOT_FOUND in both the broadcast and
                // the stored status.
                assertEquals(screen, list("PLAYLIST_NOT_LOADED NOT_FOUND"), handle(intent(screen, "LOAD")));
                assertEquals(screen, "NOT_FOUND", status(screen));

                // The screen hands over an empty playlist, which the manager fills from its arrays.
                Playlist.PlaylistExpander empty = new Playlist.PlaylistExpander(app);
                empty.path = screen + "/test";
                setPlaylist(screen, empty.build());
                // The running playback service holds the playlist and is handed the expanded one.
                service.setPlaylist(getPlaylist(screen));
                assertEquals(screen, list("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), handle(expandIntent(screen)));
                assertEquals(screen, "SAVED", status(screen));
                Playlist expanded = getPlaylist(screen);
                // assertSame proves the service received the very playlist the manager now holds,
                // not a copy.
                assertSame(screen, expanded, service.getPlaylist());
                assertEquals(screen + "/test", expanded.id);
                int files = app.getResources().getStringArray(expandIntent(screen)
                        .getIntExtra(P + "PlaylistManager.extra.FILES_RES_ID", 0)).length;
                // At least as many tracks as the files array has entries.
                assertTrue(screen, expanded.size() >= files);

                setPlaylist(screen, null);
                assertEquals(screen, list("PLAYLIST_LOADED"), handle(intent(screen, "LOAD")
                        .putExtra(P + "PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L)));
                assertEquals(screen, "FRESH", status(screen));
                assertTrue(screen, expanded.matches(getPlaylist(screen)));

                // Sleeping 5 ms makes the file older than the 1 ms maximum age used next, so that
                // load reports STALE.
                Thread.sleep(5);
                assertEquals(screen, list("PLAYLIST_NOT_LOADED STALE"), handle(intent(screen, "LOAD")
                        .putExtra(P + "PlaylistManager.extra.MAX_AGE_MILLISECS", 1L)));
                assertEquals(screen, "STALE", status(screen));
            }
        }
    }

    @Test
    public void cancel_turnsLaterWorkIntoCancelled() throws Exception {
        for (String screen : SCREENS) {
            IntentServiceController<? extends IntentService> controller =
                    Robolectric.buildIntentService(manager(screen), intent(screen, "LOAD")).create();
            // CANCEL is acted on as it arrives, before the intents queued ahead of it are handled.
            controller.get().onStartCommand(intent(screen, "CANCEL"), 0, 1);
            controller.handleIntent();
            setPlaylist(screen, new Playlist.PlaylistExpander(screen + "/test", "Test").build());
            Intent expand = expandIntent(screen);
            // Reuses the controller's own intent by swapping in the EXPAND action and extras, so
            // the second handleIntent runs the expansion on the same instance that saw the cancel.
            controller.getIntent().setAction(expand.getAction()).replaceExtras(expand);
            controller.handleIntent().destroy();
            shadowOf(Looper.getMainLooper()).idle();
            // A cancelled expansion also ends as ERROR_EXPANDING, which is what stops the screen's spinner.
            assertEquals(screen, list("ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING", "ERROR ERROR_EXPANDING"),
                    received);
            assertEquals(screen, "ERROR_EXPANDING", status(screen));
            received.clear();
        }
    }

    @Test
    public void saveOrExpandWithoutAPlaylist_reportsTheError() throws Exception {
        for (String screen : SCREENS) {
            // With no playlist handed over, both SAVE and EXPAND have nothing to work on and must
            // report an error status.
            setPlaylist(screen, null);
            assertEquals(screen, list("ERROR ERROR_SAVING"), handle(intent(screen, "SAVE")));
            assertEquals(screen, "ERROR_SAVING", status(screen));
            assertEquals(screen, list("ERROR ERROR_EXPANDING"), handle(expandIntent(screen)));
            assertEquals(screen, "ERROR_EXPANDING", status(screen));
        }
    }
}

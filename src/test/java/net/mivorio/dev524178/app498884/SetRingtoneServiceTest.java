/*
 * Tests of SetRingtoneService send it the same extras a screen sends and listen for its local
 * broadcast reply. setUp registers a receiver that records each reply's action without its prefix.
 * setSound runs the intent service synchronously and pops the newest reply. assertSoundSet checks
 * the new default sound's media store row, and compares its bytes with the source file. Successful
 * copies come from an asset and from the stub server; failures come from an asset that is not
 * there and from a server that is not running.
 */
package net.mivorio.dev524178.app498884;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import net.mivorio.dev524178.stubs.ContentServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Prefix shared by the extra keys and by both broadcast actions.
     */
    private static final String P = "net.mivorio.dev524178.app498884.SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Replies in arrival order; entries are only added when the main looper runs.
     */
    private final List<String> received = new ArrayList<>();

    @Before
    public void setUp() {
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Strips the prefix, so an action ending in ".ERROR" is stored as "ERROR".
                received.add(intent.getAction().substring(P.length()));
            }
        }, filter());
    }

    /**
     * Index 0 is an asset that exists, index 1 is a remote track that answers only while the stub
     * server runs, and index 2 is an asset file absent from the assets folder.
     */
    private Playlist playlist() {
        return new Playlist.PlaylistExpander("Test/playlist", "Test").addTracks(
                new String[]{"audio/chime_a.wav", "http://localhost:8765/chime_g.wav", "audio/missing.wav"},
                new String[]{"Chime in A", "Chime in G", "Missing"},
                new String[]{"", "", ""},
                new String[]{"asset", "remote", "asset"}).build();
    }

    /**
     * Starts the service with the intent the screens send, and returns the broadcast it answers with.
     */
    private String setSound(Playlist playlist, int index, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(P + "AUDIO_ITEM", playlist.getItem(index));
        intent.putExtra(P + "AUDIO_FOLDER", playlist.folder);
        intent.putExtra(P + "RINGTONE_TYPE", type);
        // The whole service lifecycle runs on the test thread. The reply is only delivered once
        // the main looper idles, so the idle must come before reading. If no reply came,
        // remove(-1) throws and the test fails.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        return received.remove(received.size() - 1);
    }

    /**
     * The default sound of the type is a media store entry in the type's shared folder, holding the
     * track's bytes and flagged as that kind of sound only.
     */
    private void assertSoundSet(int type, String directory, String fileName, String flag) throws Exception {
        // The default URI must name an existing row, otherwise moveToFirst fails the assertion.
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        ContentResolver resolver = app.getContentResolver();
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        try (Cursor row = resolver.query(sound, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            // The relative path is stored with a trailing slash, for example the ringtones folder
            // name followed by "/".
            assertEquals(directory + "/", row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)));
            // IS_PENDING 0 means the entry was published once writing finished.
            assertEquals(0, row.getInt(row.getColumnIndexOrThrow(MediaStore.MediaColumns.IS_PENDING)));
            // Exactly the one expected flag is 1 and the other two are 0; the column name is the
            // assertion message.
            for (String column : flags)
                assertEquals(column, column.equals(flag) ? 1 : 0, row.getInt(row.getColumnIndexOrThrow(column)));
        }
        // Both asset and remote copies are checked against the file in src/main/assets/audio, the
        // folder the stub server also serves.
        byte[] expected = Files.readAllBytes(new File("src/main/assets/audio", fileName).toPath());
        ByteArrayOutputStream copied = new ByteArrayOutputStream();
        try (InputStream in = resolver.openInputStream(sound)) {
            for (int b; (b = in.read()) != -1; )
                copied.write(b);
        }
        assertArrayEquals(expected, copied.toByteArray());
    }

    @Test
    public void setsRingtoneNotificationAndAlarmSound() throws Exception {
        Playlist playlist = playlist();
        try (ContentServer server = new ContentServer(8765, new File("src/main/assets/audio"))) {
            server.start();
            assertEquals("RINGTONE_SET", setSound(playlist, 0, RingtoneManager.TYPE_RINGTONE));
            assertSoundSet(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, "chime_a.wav",
                    MediaStore.Audio.AudioColumns.IS_RINGTONE);

            assertEquals("RINGTONE_SET", setSound(playlist, 1, RingtoneManager.TYPE_NOTIFICATION));
            assertSoundSet(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "chime_g.wav",
                    MediaStore.Audio.AudioColumns.IS_NOTIFICATION);

            // Track 0 is reused to show that one track can also become a second type's sound, in
            // that type's own folder with its own flag.
            assertEquals("RINGTONE_SET", setSound(playlist, 0, RingtoneManager.TYPE_ALARM));
            assertSoundSet(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, "chime_a.wav",
                    MediaStore.Audio.AudioColumns.IS_ALARM);
        }
    }

    @Test
    public void trackThatCannotBeCopied_broadcastsErrorAndLeavesTheDefault() {
        // The missing asset, then the remote track while no server answers.
        assertEquals("ERROR", setSound(playlist(), 2, RingtoneManager.TYPE_RINGTONE));
        // No server is started in this test, so fetching the remote track fails.
        assertEquals("ERROR", setSound(playlist(), 1, RingtoneManager.TYPE_ALARM));
        // Both defaults stay null, so a failed copy sets nothing.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    private static IntentFilter filter() {
        // Matches the two replies the service can send, RINGTONE_SET and ERROR.
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }
}

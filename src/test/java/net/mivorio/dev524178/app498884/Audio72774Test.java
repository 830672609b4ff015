/*
 * End-to-end tests of the Audio72774 screen, driving the real AudioService through AndroidHost.
 * Each test clicks views, options-menu items or context-menu entries. It then runs the host, so
 * queued service intents and posted main-thread work finish before it checks service state, view
 * visibility, toasts, dialogs and started intents. The expected values depend on the app's
 * built-in playlist, whose rows 0 to 3 are the chimes in A, C, E and G; the one in G comes from
 * the local server.
 */
package net.mivorio.dev524178.app498884;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.view.Window;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

/**
 * Audio72774 started from its launcher entry, with its playback service bound as Android binds it.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio72774Test {
    private AndroidHost host;
    private ActivityController<Audio72774> controller;
    private Audio72774 activity;
    /**
     * The instance AndroidHost created for the bind, so assertions see the same state the screen
     * controls.
     */
    private AudioService service;

    @Before
    public void launch() throws Exception {
        host = new AndroidHost();
        controller = host.launch("Audio72774");
        activity = controller.get();
        service = host.service(AudioService.class);
    }

    private View row(int position) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Scrolling first makes sure the row is laid out; findViewHolderForAdapterPosition returns
        // null for rows without a bound holder.
        list.scrollToPosition(position);
        // Idling the looper lets the scroll and its layout pass happen.
        host.run();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.run();
    }

    private void menu(int id) {
        // Dispatches the options-menu item as if the user had picked it.
        shadowOf(activity).clickMenuItem(id);
        host.run();
    }

    /** Long-presses the row and picks the context menu item with the given title. */
    private void contextMenu(int position, int titleRes) {
        // ContextMenuBuilder is the framework's own menu class, used so that createContextMenu
        // fills a real menu.
        ContextMenu menu = new ContextMenuBuilder(activity);
        // This calls the row's OnCreateContextMenuListener, which the adapter forwards to the
        // screen's OnTrackMenuListener.
        row(position).createContextMenu(menu);
        String title = activity.getString(titleRes);
        for (int i = 0; i < menu.size(); i++) {
            // Items are matched by title, because the test does not know the item ids the screen
            // assigns.
            if (title.equals(menu.getItem(i).getTitle().toString())) {
                // Delivered as the window delivers a context-menu selection, which reaches the
                // activity's onContextItemSelected.
                activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, menu.getItem(i));
                host.run();
                return;
            }
        }
        throw new AssertionError("No context menu item " + title);
    }

    private String trackInfoDialogText() throws Exception {
        // Uses await rather than a single run, because the info may be ready only after work on
        // another thread.
        host.await(() -> activity.showingTrackInfo);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Joined as title|description, so one assertion covers both fields.
        return ((TextView) dialog.findViewById(R.id.title_text)).getText() + "|"
                + ((TextView) dialog.findViewById(R.id.description_text)).getText();
    }

    @Test
    public void tappingATrackPlaysIt() {
        // Row 1 is Chime in C.
        row(1).performClick();
        host.run();

        assertTrue(service.isPlaying());
        assertEquals("Chime in C", service.getCurrentItem().title);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void controlsPlayPauseAndMoveThroughTheTracks() {
        // Play with no track chosen starts the first track, Chime in A.
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals("Chime in A", service.getCurrentItem().title);

        click(R.id.next);
        assertEquals("Chime in C", service.getCurrentItem().title);
        // prev from the second track goes back to the first.
        click(R.id.prev);
        assertEquals("Chime in A", service.getCurrentItem().title);

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());

        // The paused time blinks until the user leaves the screen.
        View time = activity.findViewById(R.id.time_current);
        // After destroy, two half-second steps would catch any blink phase; the view stays visible
        // in both, so the blinking stopped in its shown state.
        controller.pause().stop().destroy();
        for (int i = 0; i < 2; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertEquals(View.VISIBLE, time.getVisibility());
        }
    }

    @Test
    public void draggingTheSeekBarSeeksTheTrack() {
        click(R.id.play);
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // The maximum equals the 120000 ms duration that AndroidHost makes the media player
        // report.
        assertEquals(120000, seekBar.getMax());

        // fromUser is true, as it is for a drag by the user.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 61000, true);
        host.run();

        // 61000 ms truncates to 61 s, which m:ss formatting shows as 1:01.
        assertEquals(61, service.getPosition() / 1000);
        assertEquals("1:01", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFollowTheirButtonsAndMenus() {
        // One tap turns shuffle on and announces it in a toast; the menu item then turns it off
        // directly.
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());

        // Successive taps step from one track to all tracks; the menu then sets OFF directly.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        menu(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
    }

    @Test
    public void shareSendsThePlayingTrack() {
        // Playing row 0 gives the service a current item to share.
        row(0).performClick();
        host.run();
        menu(R.id.share);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, chooser.getAction());
        // The shared text wraps the service's now-playing text in the listening_to string.
        assertEquals(activity.getString(R.string.listening_to, service.getNowPlayingText()),
                chooser.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(service.getNowPlayingText().contains("Chime in A"));
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() {
        // Nothing has played in this test, so no track is current.
        menu(R.id.goto_current_track);

        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoOfAnAssetShowsTheTrack() throws Exception {
        contextMenu(0, R.string.audio_context_menu_track_info);

        // Row 0 is the asset Chime in A.
        assertEquals("Chime in A|A falling bell tone in A, from the app", trackInfoDialogText());
    }

    @Test
    public void failedTrackInfoShowsTheItemsOwnFields() throws Exception {
        // Reading metadata from row 3's server URL throws, so the dialog has to fall back on the
        // item's own title and description.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("http://localhost:8765/chime_g.wav"),
                new IllegalArgumentException("unreachable"));

        contextMenu(3, R.string.audio_context_menu_track_info);

        assertEquals("Chime in G|A falling bell tone in G, from the server", trackInfoDialogText());
    }

    @Test
    public void notificationSoundAsksForBothPermissionsThenSetsIt() {
        // The system's settings page: this app may not change system settings until the user allows it.
        AppOpsManager appOps = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
        // MODE_ERRORED makes the app lack permission to write settings, so the screen first
        // explains and offers the settings page.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        contextMenu(2, R.string.audio_context_menu_notification_sound);

        AlertDialog settingsDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button of that dialog opens the system settings page for a result.
        settingsDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        // Simulates the user allowing the setting before coming back.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        // A RESULT_OK return leads the screen to request WRITE_EXTERNAL_STORAGE next.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        int requestCode = shadowOf(activity).getLastRequestedPermission().requestCode;
        // The permission is granted in the shadow and also reported through the callback, as the
        // system does both, so any later permission check also passes.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(requestCode, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});

        Intent set = null;
        // Other services may have started meanwhile, so the loop drains the whole queue and keeps
        // the last SetRingtoneService intent.
        for (Intent intent; (intent = shadowOf(host.app).getNextStartedService()) != null; ) {
            if (SetRingtoneService.class.getName().equals(intent.getComponent().getClassName()))
                set = intent;
        }
        assertNotNull(set);
        // The -1 default makes a missing extra fail the assertion.
        assertEquals(RingtoneManager.TYPE_NOTIFICATION,
                set.getIntExtra("net.mivorio.dev524178.app498884.SetRingtoneService.RINGTONE_TYPE", -1));
        AudioItem item = set.getParcelableExtra("net.mivorio.dev524178.app498884.SetRingtoneService.AUDIO_ITEM");
        // Row 2 is Chime in E, a file rather than a live stream.
        assertEquals("Chime in E", item.title);
        assertFalse(item.type.isLiveStream());
    }
}

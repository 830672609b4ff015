/*
 * onHandleIntent runs on the IntentService worker thread, one intent at a time. It reads the item,
 * asset folder and ringtone kind from the extras, asks copyToSharedStorage for a media store uri
 * and, when one comes back, makes it the system default for that kind. copyToSharedStorage picks
 * the target folder and media columns from the kind, opens the source as an asset or a URL stream,
 * and writes it either through a pending media store row (Android 10+) or to a file that is then
 * inserted. Every failure ends in the same ERROR broadcast, sent through LocalBroadcastManager to
 * this process only.
 */
package net.mivorio.dev524178.app498884;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track (an asset or a remote file) to the shared ringtones, notifications or alarms
 * folder, registers it in the media store and makes it the default sound of that kind. It then
 * broadcasts RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Prefix that keeps these extra and action names unique to this service.
     */
    private static final String PREFIX = "net.mivorio.dev524178.app498884.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        // Names the worker thread that IntentService creates.
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Nothing is broadcast for a null intent.
        if (intent == null)
            return;
        final AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        final String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // Defaults to a phone ringtone when the sender gives no kind.
        final int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Uri soundUri = null;
        // A missing item or uri skips straight to the ERROR broadcast.
        if (item != null && item.uri != null) {
            try {
                soundUri = copyToSharedStorage(item, folder, type);
                // The default is set only when the media store returned a uri; a null uri also
                // leads to ERROR.
                if (soundUri != null)
                    RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
            } catch (IOException | RuntimeException e) {
                // The media store refuses what it cannot take, and the system settings a default
                // sound the app may not set (WRITE_SETTINGS not granted), with a runtime exception.
                e.printStackTrace();
                // Reset so a failure after the copy, such as refused settings, still reports
                // ERROR.
                soundUri = null;
            }
        }
        Intent result = new Intent(soundUri != null ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
        // Filter matching requires every category of the intent, so receivers must list
        // CATEGORY_DEFAULT in their IntentFilter.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * From Android 10 on, the media store makes the file in the shared folder and the track is
     * written through it; before, the track is copied into the folder and then registered.
     *
     * @return the track's media store uri, or null when the media store refuses it
     */
    private Uri copyToSharedStorage(AudioItem item, String folder, int type) throws IOException {
        final String directory;
        // Any kind other than notification or alarm, TYPE_ALL included, goes to the ringtones
        // folder.
        if (type == RingtoneManager.TYPE_NOTIFICATION)
            directory = Environment.DIRECTORY_NOTIFICATIONS;
        else if (type == RingtoneManager.TYPE_ALARM)
            directory = Environment.DIRECTORY_ALARMS;
        else
            directory = Environment.DIRECTORY_RINGTONES;
        // For example, "sounds/bell.mp3" gives the file name "bell.mp3".
        final String fileName = Uri.parse(item.uri).getLastPathSegment();
        final ContentValues values = new ContentValues();
        // The file name stands in for a missing title.
        values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : fileName);
        // The type comes from the extension, e.g. "mp3" gives audio/mpeg; an unknown extension
        // leaves the MIME column unset.
        final String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(fileName));
        if (mimeType != null)
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        // Only the flag for the chosen kind is true, and IS_MUSIC is false, so the sound is not
        // listed as music.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        final ContentResolver resolver = getContentResolver();
        // Asset items are read from the assets folder, prefixed by folder when one is given (e.g.
        // "sounds" and "bell.mp3" give "sounds/bell.mp3"); other items are downloaded from their
        // uri.
        final InputStream in = item.isAsset()
                ? getAssets().open(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri)
                : new URL(item.uri).openStream();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
                // The row stays pending, hidden from other apps, until IS_PENDING is set back to 0
                // after the copy.
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                final Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // A refused insert returns null, which the caller reports as ERROR.
                if (uri == null)
                    return null;
                try {
                    // copy() closes the media store stream whether or not the copy succeeds.
                    copy(in, resolver.openOutputStream(uri));
                } catch (IOException e) {
                    // Removes the half-written row before rethrowing, so no broken sound is left
                    // in the media store.
                    resolver.delete(uri, null, null);
                    throw e;
                }
                values.clear();
                values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                // Clearing IS_PENDING publishes the finished file.
                resolver.update(uri, values, null, null);
                return uri;
            }
            final File dir = Environment.getExternalStoragePublicDirectory(directory);
            // Creates the shared folder when missing; failure aborts with an IOException.
            if (!dir.isDirectory() && !dir.mkdirs())
                throw new IOException("Cannot create " + dir);
            final File file = new File(dir, fileName);
            // FileOutputStream replaces any existing file of the same name.
            copy(in, new FileOutputStream(file));
            // Before Android 10, the DATA column tells the media store where the file lies.
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            // insert may return null, which the caller reports as ERROR.
            return resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
        } finally {
            // The source stream is closed on every path, including the early null return.
            in.close();
        }
    }

    /**
     * Closes only out; in stays open for the caller to close.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            final byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; )
                out.write(buffer, 0, n);
        } finally {
            out.close();
        }
    }
}

/*
 * Downloads the file named by a request intent's source URI to a path on the IntentService worker
 * thread, and reports each stage as a local broadcast that carries the request's own extras.
 * onHandleIntent reads the extras, then downloadFile resolves the target file, holds a Wi-Fi lock
 * and hands the transfer to DownloadExecutor with a DownloadProgressListener that broadcasts
 * progress and polls for cancellation. A CANCEL action is handled in onStartCommand on the main
 * thread, before the intent is queued, by setting the volatile cancelled flags on the service and
 * on the current listener when the URI and timestamp match the download in progress. broadcaster
 * is set in onCreate, and every broadcast relies on it.
 */
package net.mivorio.dev524178.app498884;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    public FileDownloader() {
        // The name is given to the IntentService worker thread.
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags a running transfer so the listener's next shouldCancel call returns true.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals("net.mivorio.dev524178.app498884.FileDownloader.action.CANCEL")) {
                final String fromUri = intent.getStringExtra("net.mivorio.dev524178.app498884.extra.FROM_URI");
                // ensure this is for the current download
                final long timestamp = intent.getLongExtra("net.mivorio.dev524178.app498884.extra.TIMESTAMP", 0);
                // A zero timestamp on either side matches anything; otherwise a cancel stamped at
                // or after the current download matches, e.g. current 1000: a cancel with 900 is
                // ignored, with 1000 or 1200 it applies.
                final boolean sameTimestamp = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;
                // A cancel without FROM_URI cancels whatever is running, even when idle; one with
                // a URI must equal the current sourceUri, so an empty URI or no active download
                // never matches.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.sourceUri) && sameTimestamp)) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    broadcastCancelled(this.sourceUri, intent);
                    stopSelf();
                }
            }
        }
        // Still runs for CANCEL intents and queues them; onHandleIntent drops them.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        // A CANCEL request was handled in onStartCommand and has nothing to download.
        if ("net.mivorio.dev524178.app498884.FileDownloader.action.CANCEL".equals(intent.getAction()))
        {
            return;
        }
        // Stored in volatile fields so onStartCommand on the main thread can compare a cancel
        // against the download now running on the worker thread.
        this.sourceUri = intent.getStringExtra("net.mivorio.dev524178.app498884.extra.FROM_URI");
        this.timestamp = intent.getLongExtra("net.mivorio.dev524178.app498884.extra.TIMESTAMP", 0);

        final String destinationPath = intent.getStringExtra("net.mivorio.dev524178.app498884.extra.TO_PATH");
        final String acceptedMimeType = intent.getStringExtra("net.mivorio.dev524178.app498884.extra.ACCEPT_HEADER");
        final ArrayList<String> unacceptableMimeTypes =
                intent.getStringArrayListExtra("net.mivorio.dev524178.app498884.extra.UNACCEPTABLE_MIME_TYPES");
        // Defaults to true, so an existing file is replaced unless the caller passes false.
        final boolean overwrite = intent.getBooleanExtra("net.mivorio.dev524178.app498884.extra.OVERWRITE", true);

        // Missing parameters are reported as an ERROR broadcast with a localized message rather
        // than thrown.
        if (sourceUri == null || destinationPath == null)
        {
            broadcastError(this.sourceUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        final File downloadedFile = downloadFile(this.sourceUri, destinationPath, acceptedMimeType,
                unacceptableMimeTypes, overwrite, intent);

        // Checked after downloadFile returns, so a cancel during the transfer yields CANCELLED
        // instead of DOWNLOADED even though a file was returned.
        if (cancelled)
        {
            broadcastCancelled(this.sourceUri, intent);
            return;
        }

        // null here means downloadFile already broadcast an IOException as ERROR, so nothing more
        // is sent.
        if (downloadedFile != null)
        {
            broadcastDownloaded(this.sourceUri, downloadedFile.getAbsolutePath(), intent);
        }
    }

    /**
     * Returns the resolved target file, either the existing one when overwrite is false or the one
     * just written, and null after an IOException, which it reports itself. An
     * IllegalArgumentException for an unguessable name propagates out of onHandleIntent uncaught.
     */
    private File downloadFile(final String fromUri, final String toPath, final String acceptedMimeType,
                              final Collection<String> unacceptableMimeTypes, final boolean overwrite,
                              final Intent originalIntent)
    {
        if (fromUri == null || toPath == null)
        {
            return null;
        }

        // toPath may be a folder or a file name
        File file = new File(toPath);
        if (file.isDirectory())
        {
            // file name to use is not given; determine it from the URL
            final String guessedName = URLUtil.guessFileName(fromUri, null, null);
            if (guessedName == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            // E.g. toPath /sdcard/Download with a URL ending in /report.pdf gives
            // /sdcard/Download/report.pdf.
            file = new File(file, guessedName);
        }

        // The existing file is returned untouched, so the caller gets DOWNLOADED without any
        // DOWNLOADING or PROGRESS broadcast.
        if (!overwrite && file.exists())
        {
            return file;
        }

        final WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock lock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try
        {
            if (lock != null)
            {
                // Not reference-counted, so the single release in finally frees it whatever
                // happened to acquire.
                lock.setReferenceCounted(false);
                try {
                    lock.acquire();
                }
                catch (UnsupportedOperationException e)
                {
                    // A failed acquire is only logged; the download goes on without the lock.
                    e.printStackTrace();
                }
            }

            final String filename = file.getAbsolutePath();
            broadcastDownloading(fromUri, filename, originalIntent);
            // The listener gets a copy of the request intent for its PROGRESS broadcasts, and is
            // kept in a field so the main-thread cancel paths can reach it.
            progressListener = new DownloadProgressListener(fromUri, new Intent(originalIntent));
            // A cancel that came before the listener existed.
            progressListener.cancelled = cancelled;

            // The Wi-Fi lock is held only around this call; an IOException from it becomes an
            // ERROR broadcast below.
            DownloadExecutor.execute(fromUri, file, acceptedMimeType, unacceptableMimeTypes, progressListener);
            return file;
        }
        catch (final IOException e)
        {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), originalIntent);
            return null;
        }
        finally
        {
            // isHeld skips release when the acquire failed.
            if (lock != null && lock.isHeld())
            {
                lock.release();
            }
        }
    }

    /**
     * Bridges DownloadExecutor callbacks to PROGRESS broadcasts and to the service's cancellation
     * state; cancelled is volatile because the main thread writes it while the worker thread reads
     * it.
     */
    final class DownloadProgressListener implements DownloadExecutor.DownloadListener
    {
        private String uri;
        private long totalBytes;
        private Intent originalIntent;
        volatile boolean cancelled;

        DownloadProgressListener(String uri, Intent originalIntent)
        {
            this.uri = uri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final void setTotalBytes(long totalBytes)
        {
            this.totalBytes = totalBytes;
        }

        /**
         * Larger of 5% of the total and 2 MiB: 100,000,000 bytes gives 5,000,000; 10 MB gives
         * 2,097,152; before setTotalBytes, totalBytes is 0, so 2 MiB.
         */
        @Override
        public final int getChunkSize()
        {
            // at least 2 MB per chunk or 5 percent of total size; whichever is bigger
            return Math.max((int)(0.05 * totalBytes), 2 * 1024 * 1024);
        }

        /**
         * Called with the bytes transferred so far; progress is broadcast only while not
         * cancelled, and the returned flag is what the executor sees.
         */
        @Override
        public final boolean shouldCancel(final long downloadedBytes)
        {
            if (!cancelled)
            {
                broadcastProgress(uri, downloadedBytes, totalBytes, originalIntent);
            }
            return cancelled;
        }
    }

    /**
     * Each broadcast helper copies the request's extras first and then overwrites FROM_URI and its
     * own keys, so receivers can match a broadcast to their request by any extra they sent, such
     * as TIMESTAMP.
     */
    private void broadcastDownloading(final String fromUri, final String toPath, final Intent originalIntent)
    {
        final Intent intent = new Intent();
        intent.setAction("net.mivorio.dev524178.app498884.FileDownloader.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
        {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("net.mivorio.dev524178.app498884.extra.FROM_URI", fromUri);
        // Overwrites the requested TO_PATH with the resolved absolute path, which differs when a
        // directory was given.
        intent.putExtra("net.mivorio.dev524178.app498884.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastProgress(final String fromUri, final long downloadedBytes, final long totalBytes,
                                   final Intent originalIntent)
    {
        final Intent intent = new Intent();
        intent.setAction("net.mivorio.dev524178.app498884.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
        {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("net.mivorio.dev524178.app498884.extra.FROM_URI", fromUri);
        intent.putExtra("net.mivorio.dev524178.app498884.extra.PROGRESS_BYTES", downloadedBytes);
        intent.putExtra("net.mivorio.dev524178.app498884.extra.TOTAL_BYTES", totalBytes);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastDownloaded(final String fromUri, final String toPath, final Intent originalIntent)
    {
        final Intent intent = new Intent();
        intent.setAction("net.mivorio.dev524178.app498884.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
        {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("net.mivorio.dev524178.app498884.extra.FROM_URI", fromUri);
        intent.putExtra("net.mivorio.dev524178.app498884.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastError(final String fromUri, final String errorMessage, final Intent originalIntent)
    {
        final Intent intent = new Intent();
        intent.setAction("net.mivorio.dev524178.app498884.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
        {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("net.mivorio.dev524178.app498884.extra.FROM_URI", fromUri);
        intent.putExtra("net.mivorio.dev524178.app498884.extra.ERROR_MESSAGE", errorMessage);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastCancelled(final String fromUri, final Intent originalIntent)
    {
        final Intent intent = new Intent();
        intent.setAction("net.mivorio.dev524178.app498884.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
        {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("net.mivorio.dev524178.app498884.extra.FROM_URI", fromUri);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Set in onCreate; used from the worker thread and, via broadcastCancelled, from the main
     * thread.
     */
    LocalBroadcastManager broadcaster;
    private volatile String sourceUri;
    private volatile long timestamp;
    /**
     * Written by onStartCommand and onDestroy on the main thread, read on the worker thread.
     */
    private volatile boolean cancelled;
    /**
     * Listener of the latest download, so cancel paths can flag it; null until the first download
     * starts.
     */
    DownloadProgressListener progressListener;
}

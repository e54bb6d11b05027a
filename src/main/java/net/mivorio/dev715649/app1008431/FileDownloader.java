/*
 * Runs downloads one at a time on the IntentService worker thread and reports each step as a local
 * broadcast. onHandleIntent reads the source URI and target path from a start intent. downloadFile
 * resolves the target file, holds a Wi-Fi lock and hands the fetch to FileFetcher with a
 * ProgressCallback, and a downloaded or error broadcast follows. A cancel intent is acted on at
 * once in onStartCommand on the main thread, which sets the shared destroyed and cancelled flags
 * that the worker checks.
 */
package net.mivorio.dev715649.app1008431;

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

    /**
     * Assigned in onCreate, which runs before any intent is delivered, so every broadcast method
     * can use it.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Callback for the current fetch, replaced on each download; the main thread flips its
     * cancelled flag to stop progress reports.
     */
    ProgressCallback progressListener;
    /**
     * The worker writes these in onHandleIntent and the main thread reads them in onStartCommand
     * to match cancels, hence volatile.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Set by a matching cancel or by onDestroy, and checked after the fetch to suppress the
     * downloaded and error broadcasts.
     */
    private volatile boolean destroyed;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Cancel an in-progress download
            final String action = intent.getAction();
            // A cancel must be handled here because onStartCommand runs on the main thread; queued
            // behind the running download, it would only reach the worker after the fetch ended.
            if (action != null && action.equals("net.mivorio.dev715649.app1008431.FileDownloader.action.CANCEL")) {
                String cancelFromUri = intent.getStringExtra("net.mivorio.dev715649.app1008431.extra.FROM_URI");
                long cancelTimestamp = intent.getLongExtra("net.mivorio.dev715649.app1008431.extra.TIMESTAMP", 0);
                // A zero on either side skips the check. Otherwise the cancel must not predate the
                // running download: with a running timestamp of 1000, a cancel stamped 900 is
                // ignored and one stamped 1000 or later applies.
                boolean isTimestampValid = cancelTimestamp == 0 || timestamp == 0 ||
                        cancelTimestamp >= timestamp;
                // Because && binds tighter than ||, a cancel with no URI stops whatever is
                // running. An empty URI never matches, and any other URI must equal the current
                // one and pass the timestamp check.
                if (cancelFromUri == null || cancelFromUri.length() > 0 &&
                        cancelFromUri.equals(fromUri) && isTimestampValid) {
                    destroyed = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    // Broadcast a cancelled event
                    broadcastCancelled(fromUri, intent);
                    // Stopping leads to onDestroy, which sets the same flags again.
                    stopSelf();
                }
            }
        }
        // The superclass queues every intent, cancels included, and onHandleIntent skips cancels
        // when it reaches them.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ("net.mivorio.dev715649.app1008431.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // Handled in onStartCommand; queued only so that IntentService stops in order.
            return;
        }
        fromUri = intent.getStringExtra("net.mivorio.dev715649.app1008431.extra.FROM_URI");
        timestamp = intent.getLongExtra("net.mivorio.dev715649.app1008431.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("net.mivorio.dev715649.app1008431.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("net.mivorio.dev715649.app1008431.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("net.mivorio.dev715649.app1008431.extra.UNACCEPTABLE_MIME_TYPES");
        // Without this extra an existing file is replaced.
        boolean overwrite = intent.getBooleanExtra("net.mivorio.dev715649.app1008431.extra.OVERWRITE", true);
        // The error broadcast may carry a null FROM_URI when that extra was absent.
        if (fromUri == null || toPath == null) {
            // Broadcast an error event
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        File result = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // A cancel can land while the fetch is still running or after it ends. In that case it is
        // never reported as downloaded; onStartCommand has already broadcast it as cancelled.
        if (destroyed) {
            return;
        }
        // A null result means the fetch threw and the error has already been broadcast. When
        // overwrite is off, an existing file also lands here and is reported as downloaded without
        // being fetched.
        if (result != null) {
            // Broadcast a finished event
            broadcastDownloaded(fromUri, result.getAbsolutePath(), intent);
        }
    }

    private File downloadFile(String fromUri, String toPath,
                              String acceptHeader, Collection<String> unacceptableMimeTypes,
                              boolean overwrite, Intent originalIntent) {
        if (fromUri == null || toPath == null) {
            return null;
        }
        File result = new File(toPath);
        // For a directory target the file name is guessed from the URI; for example, a URI ending
        // in report.pdf gives toPath/report.pdf.
        if (result.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            result = new File(result, filename);
        }
        // Returning the existing file skips the lock, the broadcasts and the fetch.
        if (!overwrite && result.exists()) {
            return result;
        }
        WifiManager.WifiLock wifiLock = ((WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            if (wifiLock != null) {
                // Without reference counting, the single release in finally frees the lock however
                // it was acquired.
                wifiLock.setReferenceCounted(false);
                try {
                    // If acquiring the lock is unsupported, the download still goes ahead without
                    // it.
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            // Broadcast a started/in-progress event
            broadcastDownloading(fromUri, result.getAbsolutePath(), originalIntent);

            // Each download gets a fresh callback, with its own cancelled flag and a copy of the
            // start intent for the extras it broadcasts.
            progressListener = new ProgressCallback(fromUri, new Intent(originalIntent));
            FileFetcher.download(fromUri, result, acceptHeader, unacceptableMimeTypes, progressListener);
            // Reached only when the fetch returns without throwing.
            return result;

        } catch (IOException e) {
            e.printStackTrace();

            // Broadcast an error event, unless the download was cancelled: onStartCommand has
            // reported that, and a cancelled fetch often ends in an error.
            if (!destroyed) {
                broadcastError(fromUri, e.getMessage(), originalIntent);
            }
        } finally {
            // Checking isHeld avoids releasing a lock whose acquire failed.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        return null;
    }

    private void broadcastDownloading(String fromUri, String toPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev715649.app1008431.FileDownloader.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            // The caller's extras are copied first so that the FROM_URI and TO_PATH put after them
            // win; receivers see the resolved absolute path, not a directory they passed in.
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("net.mivorio.dev715649.app1008431.extra.FROM_URI", fromUri);
        intent.putExtra("net.mivorio.dev715649.app1008431.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }
    private void broadcastDownloaded(String fromUri, String toPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev715649.app1008431.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("net.mivorio.dev715649.app1008431.extra.FROM_URI", fromUri);
        intent.putExtra("net.mivorio.dev715649.app1008431.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }
    private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev715649.app1008431.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // A start with nothing to download may carry no extras.
        if (originalIntent != null && originalIntent.getExtras() != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("net.mivorio.dev715649.app1008431.extra.FROM_URI", fromUri);
        intent.putExtra("net.mivorio.dev715649.app1008431.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(intent);
    }
    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev715649.app1008431.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // A cancel-everything intent may carry no extras.
        if (originalIntent != null && originalIntent.getExtras() != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("net.mivorio.dev715649.app1008431.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Turns fetch progress into PROGRESS broadcasts and reports the cancelled flag back to the
     * fetcher.
     */
    final class ProgressCallback implements FileFetcher.DownloadListener {
        private String fromUri;
        private long totalBytes;
        private Intent originalIntent;
        boolean cancelled;
        ProgressCallback(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        /**
         * Five percent of the total, but never below 2 MB: 100 MB gives 5 MB, while 10 MB gives
         * about 0.5 MB, which rises to 2 MB, as does an unknown total of zero.
         */
        @Override
        public final int getProgressInterval() {
            // 5% of the total size, but at least 2 MB
            return Math.max((int)(totalBytes * 0.05), 2 * 1024 * 1024);
        }
        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
        /**
         * Once cancelled, progress is no longer broadcast, and the flag is returned to the fetcher
         * on each call.
         */
        @Override
        public final boolean onProgress(long downloadedBytes) {
            if (!cancelled) {
                Intent intent = new Intent();
                intent.setAction("net.mivorio.dev715649.app1008431.FileDownloader.broadcast.PROGRESS");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    intent.putExtras(originalIntent.getExtras());
                }
                intent.putExtra("net.mivorio.dev715649.app1008431.extra.FROM_URI", fromUri);
                intent.putExtra("net.mivorio.dev715649.app1008431.extra.PROGRESS_BYTES", downloadedBytes);
                intent.putExtra("net.mivorio.dev715649.app1008431.extra.TOTAL_BYTES", totalBytes);
                broadcastManager.sendBroadcast(intent);
            }
            return cancelled;
        }
    }
}

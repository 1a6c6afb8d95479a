/*
 * Runs queued download requests one at a time on the IntentService worker thread, and reports each
 * stage as a local broadcast that carries the request's own extras plus the source URI.
 * onHandleIntent reads the request, and downloadFile resolves the target file, holds a Wi-Fi lock
 * and hands the transfer to Downloader with a ProgressListener. A DOWNLOADED, ERROR or CANCELLED
 * broadcast follows. A CANCEL action is caught in onStartCommand on the main thread, which sets
 * the cancel flags shared with the worker and with the listener.
 */
package com.mivorio.dev614087.app1003296;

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
     * Set in onCreate and used for every broadcast here, including the listener's progress
     * updates, so it exists before any intent is handled.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * URI and timestamp of the request in progress: written by the worker thread and read by
     * onStartCommand to decide whether a CANCEL applies to it.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Set by onStartCommand or onDestroy; the worker checks it after downloadFile returns, to send
     * CANCELLED instead of DOWNLOADED.
     */
    private volatile boolean cancelled;
    private volatile boolean cancelBroadcast; // the cancel has told the listeners already
    /**
     * Listener of the latest download, kept as a field so that onStartCommand and onDestroy can
     * reach its cancelled flag from outside the worker thread.
     */
    ProgressListener progressListener;

    /**
     * Returns the written file, or null if either argument is null or the transfer throws
     * IOException. Throws IllegalArgumentException when a directory is given and no name can be
     * guessed.
     */
    private File downloadFile(final String uriString, final String filePath, final String acceptHeaderContents, final Collection<String> unacceptableMimeTypes,
                              final boolean overwrite, final Intent originalIntent) {
        File file = null;
        if ((uriString != null) && (filePath != null)) {
            file = new File(filePath);

            // A directory target gets the name guessed from the URI appended, so for example a URI
            // ending in /report.pdf with the directory /sdcard/dl gives /sdcard/dl/report.pdf.
            if (file.isDirectory()) {
                final String fileName = URLUtil.guessFileName(uriString, null, null);
                if (fileName == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                } else {
                    file = new File(file, fileName);
                }
            }

            // With overwrite false and an existing file, the lock and the broadcasts are skipped,
            // but the existing file is still returned and then reported as downloaded.
            if (overwrite || !file.exists()) {
                WifiManager.WifiLock wifiLock = null;
                try {
                    final WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
                    if (wifiLock != null) {
                        // Without reference counting, the one release in finally undoes the
                        // acquire.
                        wifiLock.setReferenceCounted(false);
                        try {
                            wifiLock.acquire();
                        } catch (final UnsupportedOperationException uoe) {
                            uoe.printStackTrace();
                        }
                    }

                    // notify that download is starting
                    final String toPath = file.getAbsolutePath();
                    final Intent intent = new Intent();
                    intent.setAction("com.mivorio.dev614087.app1003296.FileDownloader.broadcast.DOWNLOADING");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The request's extras are copied first, so the FROM_URI and TO_PATH put
                    // afterwards replace any same-named values. TO_PATH then holds the resolved
                    // file path, not the directory that was requested.
                    if (originalIntent != null) {
                        intent.putExtras(originalIntent.getExtras());
                    }
                    intent.putExtra("com.mivorio.dev614087.app1003296.extra.FROM_URI", uriString);
                    intent.putExtra("com.mivorio.dev614087.app1003296.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(intent);

                    // send progress updates while downloading
                    progressListener = new ProgressListener(uriString, new Intent(originalIntent));
                    // Blocks until the transfer ends; cancel state reaches Downloader through the
                    // listener's onProgress return value.
                    Downloader.download(uriString, file, acceptHeaderContents, unacceptableMimeTypes, progressListener);
                } catch (final IOException e) {
                    e.printStackTrace();
                    broadcastError(uriString, e.getMessage(), originalIntent);
                    file = null;
                } finally {
                    if (wifiLock != null) {
                        if (wifiLock.isHeld()) {
                            wifiLock.release();
                        }
                    }
                }
            }
        }
        return file;
    }

    private void broadcastCancelled(final String uriString, final Intent originalIntent) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev614087.app1003296.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent);
        }
        intent.putExtra("com.mivorio.dev614087.app1003296.extra.FROM_URI", uriString);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for transfer failures and for requests that lack FROM_URI or TO_PATH, in which case
     * uriString can be null.
     */
    private void broadcastError(final String uriString, final String errorMessage, final Intent originalIntent) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev614087.app1003296.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent);
        }
        intent.putExtra("com.mivorio.dev614087.app1003296.extra.FROM_URI", uriString);
        intent.putExtra("com.mivorio.dev614087.app1003296.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks any transfer still running as cancelled, and passes that on to its listener so the
        // next progress callback reports it.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if ("com.mivorio.dev614087.app1003296.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return; // handled in onStartCommand
        }
        fromUri = intent.getStringExtra("com.mivorio.dev614087.app1003296.extra.FROM_URI");
        // A missing TIMESTAMP reads as 0, which onStartCommand treats as matching any cancel.
        timestamp = intent.getLongExtra("com.mivorio.dev614087.app1003296.extra.TIMESTAMP", 0);
        final String toPath = intent.getStringExtra("com.mivorio.dev614087.app1003296.extra.TO_PATH");
        final String acceptHeaderContents = intent.getStringExtra("com.mivorio.dev614087.app1003296.extra.ACCEPT_HEADER");
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev614087.app1003296.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwriting is the default when the extra is absent.
        final boolean overwriteExistingFile = intent.getBooleanExtra("com.mivorio.dev614087.app1003296.extra.OVERWRITE", true);

        if ((fromUri != null) && (toPath != null)) {
            final File downloadedFile = downloadFile(fromUri, toPath, acceptHeaderContents, unacceptableMimeTypes, overwriteExistingFile, intent);
            // cancelBroadcast means onStartCommand has already sent CANCELLED, so it is not sent
            // twice. A cancel that came only from onDestroy is still reported here.
            if (cancelled) {
                if (!cancelBroadcast) {
                    broadcastCancelled(fromUri, intent);
                }
            } else if (downloadedFile != null) {
                // notify of download completion and path of downloaded file
                final String filePath = downloadedFile.getAbsolutePath();
                final Intent newIntent = new Intent();
                newIntent.setAction("com.mivorio.dev614087.app1003296.FileDownloader.broadcast.DOWNLOADED");
                newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    newIntent.putExtras(intent.getExtras());
                }
                newIntent.putExtra("com.mivorio.dev614087.app1003296.extra.FROM_URI", fromUri);
                newIntent.putExtra("com.mivorio.dev614087.app1003296.extra.TO_PATH", filePath);
                broadcastManager.sendBroadcast(newIntent);
            }
        } else {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((action != null) && action.equals("com.mivorio.dev614087.app1003296.FileDownloader.action.CANCEL")) {
                final String uriString = intent.getStringExtra("com.mivorio.dev614087.app1003296.extra.FROM_URI");
                final long extraTimestamp = intent.getLongExtra("com.mivorio.dev614087.app1003296.extra.TIMESTAMP", 0);
                // A cancel matches when either stamp is 0 or when the cancel is not older than the
                // request. For example, a cancel stamped 1000 matches a request stamped 900 but
                // not one stamped 1200.
                final boolean isValidTimestamp = (extraTimestamp == 0) || (timestamp == 0) || (extraTimestamp >= timestamp);

                // A CANCEL without FROM_URI stops whatever is running. Otherwise the URI must be
                // non-empty, equal fromUri and pass the timestamp check. stopSelf then leads to
                // onDestroy.
                if ((uriString == null) || ((uriString.length() > 0) && uriString.equals(fromUri) && isValidTimestamp)) {
                    cancelBroadcast = true; // set first: the download's thread reads it once it sees cancelled
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    broadcastCancelled(fromUri, intent);
                    stopSelf();
                }
            }
        }
        // Every intent, CANCEL included, goes to super and is queued for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    public FileDownloader() {
        super("FileDownloader");
    }

    /*
     * Implementation of the DownloadCallback interface
     */
    final class ProgressListener implements Downloader.DownloadCallback {
        /**
         * Stays 0 until setTotalBytes is called, so the buffer size is 2097152 until then.
         */
        private long totalBytes;
        private String fromUri;
        private Intent originalIntent;
        /**
         * Set from the main thread by onStartCommand and onDestroy, and read on the worker in
         * onProgress.
         */
        boolean cancelled;

        ProgressListener(final String fromUri, final Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        // 5% of the total size, but at least 2 MiB
        @Override
        public final int getBufferSize() {
            // For example, a total of 100000000 bytes gives 5000000, which is above the floor,
            // while 10000000 bytes gives 500000, so 2097152 is used.
            return Math.max((int) (0.05d * totalBytes), 2097152);
        }

        @Override
        public final void setTotalBytes(final long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(final long progressBytes) {
            if (!cancelled) {
                broadcastDownloadProgress(fromUri, progressBytes, totalBytes, originalIntent);
            }
            // No PROGRESS broadcast is sent once cancelled, and the flag itself is returned to
            // Downloader.
            return cancelled;
        }

        private void broadcastDownloadProgress(final String uriString, final long progressBytes, final long totalBytes,
                                               final Intent originalIntent) {
            final Intent intent = new Intent();
            intent.setAction("com.mivorio.dev614087.app1003296.FileDownloader.broadcast.PROGRESS");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            if (originalIntent != null) {
                intent.putExtras(originalIntent.getExtras());
            }
            intent.putExtra("com.mivorio.dev614087.app1003296.extra.FROM_URI", uriString);
            intent.putExtra("com.mivorio.dev614087.app1003296.extra.PROGRESS_BYTES", progressBytes);
            intent.putExtra("com.mivorio.dev614087.app1003296.extra.TOTAL_BYTES", totalBytes);
            broadcastManager.sendBroadcast(intent);
        }
    }
}

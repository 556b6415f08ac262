/*
 * Runs queued file downloads on the IntentService worker thread, one intent at a time, and reports
 * each stage as a broadcast carrying the source URI: downloading, progress, downloaded, cancelled
 * or error. Cancel intents are handled on the main thread in onStartCommand, which sets the shared
 * cancelled flags on the service and on the current ProgressListener. The worker checks the
 * service flag after the transfer, and the listener hands its flag back to HttpDownloader on each
 * progress callback. onHandleIntent reads the extras, downloadFile resolves the target file, holds
 * a Wi-Fi lock and runs the transfer, and the outcome decides which final broadcast goes out.
 */
package com.mivorio.dev540217.app748421;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    public static final String BROADCAST_ACTION_DOWNLOADING = "com.mivorio.dev540217.app748421.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_ACTION_PROGRESS = "com.mivorio.dev540217.app748421.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_ACTION_CANCELLED = "com.mivorio.dev540217.app748421.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ACTION_DOWNLOADED = "com.mivorio.dev540217.app748421.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_ACTION_ERROR = "com.mivorio.dev540217.app748421.FileDownloader.broadcast.ERROR";

    private static final String ACTION_CANCEL = "com.mivorio.dev540217.app748421.FileDownloader.action.CANCEL";

    private static final String EXTRA_FROM_URI = "com.mivorio.dev540217.app748421.extra.FROM_URI";
    private static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev540217.app748421.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev540217.app748421.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_TO_PATH = "com.mivorio.dev540217.app748421.extra.TO_PATH";
    static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev540217.app748421.extra.PROGRESS_BYTES";
    static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev540217.app748421.extra.TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev540217.app748421.extra.ERROR_MESSAGE";
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev540217.app748421.extra.OVERWRITE";
    public static final String EXTRA_AUTOPLAY = "com.mivorio.dev540217.app748421.extra.AUTOPLAY";

    /**
     * Volatile because the worker thread writes fromUri and reads cancelled, while the main thread
     * does the reverse in onStartCommand and onDestroy. The worker clears cancelled as each
     * download begins.
     */
    private volatile String fromUri;
    private volatile boolean cancelled;
    /**
     * Listener of the download in progress, replaced at the start of each transfer; the main
     * thread sets its cancelled flag so a running transfer learns of a cancel on its next progress
     * callback.
     */
    volatile ProgressListener listener;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                // A cancel with no URI stops whatever is downloading, while one with a URI stops
                // only if it equals the current fromUri. For example, cancelling "b" while "a"
                // downloads changes nothing, and an empty URI never matches.
                String uri = intent.getStringExtra(EXTRA_FROM_URI);

                if (uri == null || (uri.length() > 0 && uri.equals(this.fromUri))) {
                    cancelled = true;
                    if (listener != null) {
                        listener.cancelled = true;
                    }

                    // The cancelled broadcast goes out here at once, on the main thread, without
                    // waiting for the worker to reach its next progress callback.
                    broadcastCancelled(this.fromUri);
                }
            }
        }

        // Every intent, cancel ones included, is still passed on to the worker queue;
        // onHandleIntent then skips cancel intents.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Flagging cancel when the service is destroyed lets a running transfer see it on its next
        // progress callback.
        cancelled = true;
        if (listener != null) {
            listener.cancelled = true;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // A cancel of an earlier download ends with it; the queued downloads still run.
        cancelled = false;
        // Stored in the field so onStartCommand can match a cancel by URI against the download now
        // running.
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // overwrite defaults to true, so an intent without this extra replaces an existing file.
        final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (fromUri != null && toPath != null) {
            final File result = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite);
            // Cancel is checked before the result, so a download cancelled partway reports
            // cancelled even if a file came back; a null result means downloadFile has already
            // broadcast the error.
            if (cancelled) {
                broadcastCancelled(fromUri);
            } else if (result != null) {
                boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                broadcastDownloaded(fromUri, result, autoplay);
            }
        } else {
            // With a missing URI or target path nothing is downloaded; the error carries fromUri,
            // which may be null.
            broadcastError(fromUri, getString(R.string.error_invalid_parameters));
        }
    }

    /**
     * Returns the target file, or null after an IOException, for which an error broadcast has
     * already been sent.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite) {
        File toFile = null;

        if (fromUri != null && toPath != null) {
            toFile = new File(toPath);

            // When toPath names an existing directory, the file name comes from the URL; for
            // example, directory /sdcard/Music and a URL ending in /song.mp3 give
            // /sdcard/Music/song.mp3.
            if (toFile.isDirectory()) {
                final String filename = URLUtil.guessFileName(fromUri, null, null);
                if (filename != null) {
                    toFile = new File(toFile, filename);
                } else {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
            }

            // With overwrite off, an existing file is returned as is and no connection is made, so
            // the caller reports it as downloaded.
            if (!overwrite && toFile.exists()) {
                return toFile;
            }

            //acquire wifi lock
            final WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            final WifiManager.WifiLock wl = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

            try {
                if (wl != null) {
                    // Not reference counted, so the single release in the finally block frees the
                    // lock.
                    wl.setReferenceCounted(false);
                    try {
                        // A device that refuses the lock only logs the exception, and the download
                        // goes on without it.
                        wl.acquire();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }

                final String fullToPath = toFile.getAbsolutePath();
                // The downloading broadcast carries the absolute path, which differs from toPath
                // when a file name was appended.
                broadcastDownloading(fromUri, fullToPath);

                // A fresh listener for each download starts with a byte total of zero and a clear
                // cancelled flag.
                listener = new ProgressListener(fromUri);
                if (fromUri == null) {
                    throw new IllegalArgumentException("spec cannot be null");
                }
                final HttpURLConnection con = HttpDownloader.openConnection(fromUri, acceptHeader, null, 30000, 60000);
                if (con != null) {
                    // A response whose type is in the unacceptable list is dropped and turned into
                    // a FileNotFoundException, so it takes the same error-broadcast path as other
                    // IO failures.
                    if (unacceptableMimeTypes != null && HttpDownloader.hasUnacceptableType(con, unacceptableMimeTypes)) {
                        con.disconnect();
                        throw new FileNotFoundException("Unacceptable content-type.");
                    } else {
                        HttpDownloader.download(con, toFile, listener);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                broadcastError(fromUri, e.getMessage());
                return null;
            } finally {
                // Released in finally, so the lock is let go after success, after the early return
                // on an IOException, and when a runtime exception escapes.
                if(wl != null && wl.isHeld()) {
                    wl.release();
                }
            }
        }

        return toFile;
    }

    private void broadcastCancelled(final String fromUri) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_CANCELLED);
        intent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    private void broadcastDownloading(final String fromUri, final String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        sendBroadcast(intent);
    }

    private void broadcastDownloaded(final String fromUri, final File result, boolean autoplay) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, result.getAbsolutePath());
        intent.putExtra(EXTRA_AUTOPLAY, autoplay);
        sendBroadcast(intent);
    }

    private void broadcastError(final String fromUri, final String message) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        sendBroadcast(intent);
    }

    /**
     * Bridges HttpDownloader callbacks to progress broadcasts: onBytesWritten adds to a running
     * total, and onProgress broadcasts the reported bytes with that total and returns whether a
     * cancel was requested.
     */
    private final class ProgressListener implements HttpDownloader.TransferListener {
        private String fromUri;
        private long totalBytes;
        volatile boolean cancelled;

        ProgressListener(String fromUri) {
            this.fromUri = fromUri;
        }

        @Override
        public final boolean onProgress(long bytes) {
            if (!cancelled) {
                broadcastProgressUpdate(fromUri, bytes, totalBytes);
            }
            // Returning the flag is how a cancel from the main thread reaches the transfer; once
            // the flag is set, no further progress broadcasts go out.
            return cancelled;
        }

        @Override
        public final void onBytesWritten(long len) {
            // totalBytes is the sum of every len written so far; writes of 4096 and 1024 bytes
            // make it 5120.
            totalBytes += len;
        }
    }

    private void broadcastProgressUpdate(String fromUri, long bytes, long totalBytes) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
        intent.putExtra(FileDownloader.EXTRA_PROGRESS_BYTES, bytes);
        intent.putExtra(FileDownloader.EXTRA_TOTAL_BYTES, totalBytes);
        sendBroadcast(intent);
    }
}

package com.mivorio.dev137436.app239225;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} subclass for downloading files. Once complete, it broadcasts the result
 * via local broadcast.
 * <p/>
 * Actions:
 * <ul>
 * <li>{@link #ACTION_CANCEL}: Cancel the current download.
 * </ul>
 * <p/>
 * Extras in:
 * <ul>
 * <li>{@link #EXTRA_FROM_URI}: The URI to download the file from.
 * <li>{@link #EXTRA_TIMESTAMP}: Time the intent was created.
 * <li>{@link #EXTRA_TO_PATH}: The path to save file to including the filename.
 * <li>{@link #EXTRA_ACCEPT_HEADER}: The contents of the Accept headers.
 * <li>{@link #EXTRA_UNACCEPTABLE_MIME_TYPES}: An array of mime types that if the response from the
 * server is one of these mime types causes the download to abort.
 * <li>{@link #EXTRA_OVERWRITE}: True if the downloaded file should overwrite any existing file with
 * the same location and false to leave the existing file in position and simply return it without
 * downloading.
 * </ul>
 * <p/>
 * Broadcast actions out:
 * <ul>
 * <li>{@link #BROADCAST_PROGRESS}: Regularly sent to update the progress of the download.
 * <li>{@link #BROADCAST_DOWNLOADING}: Sent just before the download starts.
 * <li>{@link #BROADCAST_DOWNLOADED}: Sent after successful completion of the download.
 * <li>{@link #BROADCAST_CANCELLED}: Sent after the download is cancelled.
 * <li>{@link #BROADCAST_ERROR}: Sent when an error occurred.
 * </ul>
 * Extras out (in addition to all extras that came in):
 * <ul>
 * <li>{@link #EXTRA_FROM_URI}: The URI the file was downloaded from.
 * <li>{@link #EXTRA_TO_PATH}: The path to the downloaded file including filename.
 * <li>{@link #EXTRA_ERROR_MESSAGE} (error): A message detailing the nature of the error that
 * occurred.
 * <li>{@link #EXTRA_PROGRESS_BYTES} (progress): How many bytes have been download so far.
 * <li>{@link #EXTRA_TOTAL_BYTES} (progress): The total number of bytes that will be downloaded.
 * </ul>
 */
public class FileDownloader extends IntentService {
    public static final String ACTION_CANCEL = "com.mivorio.dev137436.app239225.FileDownloader.action.CANCEL";
    public static final String EXTRA_FROM_URI = "com.mivorio.dev137436.app239225.extra.FROM_URI";
    public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev137436.app239225.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev137436.app239225.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_TIMESTAMP = "com.mivorio.dev137436.app239225.extra.TIMESTAMP";
    public static final String EXTRA_TO_PATH = "com.mivorio.dev137436.app239225.extra.TO_PATH";
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev137436.app239225.extra.OVERWRITE";
    public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev137436.app239225.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev137436.app239225.extra.TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev137436.app239225.extra.ERROR_MESSAGE";
    public static final String BROADCAST_PROGRESS = "com.mivorio.dev137436.app239225.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev137436.app239225.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev137436.app239225.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev137436.app239225.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev137436.app239225.FileDownloader.broadcast.ERROR";

    /**
     * Written by onStartCommand and onDestroy on the main thread and read by onHandleIntent on the
     * worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    private volatile String fromUri;
    /**
     * Zero means no timestamp was supplied; cancel requests then match regardless of age.
     */
    private volatile long timestamp;
    LocalBroadcastManager broadcastManager;
    ProgressBroadcaster progressListener; // Needed to cancel an active download.

    public FileDownloader() {
        super("FileDownloader");

    }

    /**
     * Download the file at the specified URL saving it at toPath.
     *
     * @param fromUri         The URI of the file to download.
     * @param toPath          Where to save the file including the filename.
     * @param acceptHeader    Accept header string (null for default).
     * @param mimeTypesToFail If content-type is one of these mime types consider the download a failure and cancel
     * @param overwrite       If true any existing file is overwritten. If false any existing file is returned and no
     *                        download is started.
     * @param intent          Intent being processed.
     * @return The downloaded file or null if the download failed.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader,
                              Collection<String> mimeTypesToFail, boolean overwrite, Intent intent) {
        if (fromUri == null || toPath == null) {
            return null;
        }

        // If it's a directory append suggested filename.
        File toFile = new File(toPath);
        // When toPath is a directory the filename is guessed from the download URI, since no
        // content type is passed.
        if (toFile.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename != null) {
                toFile = new File(toFile, filename);
            } else {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
        }

        // If file already exists return it if overwriting disabled.
        if (!overwrite && toFile.exists()) {
            return toFile;
        }

        // Hold a WiFi lock while downloading.
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

        File result = null;

        try {
            // Lock the WiFi connection.
            if (wifiLock != null) {
                // Not reference counted, so a single release in finally frees it however many
                // times acquire ran.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();

                } catch (UnsupportedOperationException ex) {
                    // The download goes on without the lock.
                    ex.printStackTrace();
                }
            }

            String filePath = toFile.getAbsolutePath();

            // Broadcast the downloading status.
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_DOWNLOADING);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                broadcastIntent.putExtras(intent.getExtras());
            }
            broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
            broadcastIntent.putExtra(EXTRA_TO_PATH, filePath);
            broadcastManager.sendBroadcast(broadcastIntent);

            // Create broadcast instance so other threads can cancel its progress.
            progressListener = new ProgressBroadcaster(fromUri, new Intent(intent));

            // Download the file.
            // Connect timeout 30 s and read timeout 60 s.
            HttpURLConnection connection = DownloadHelper.openConnection(fromUri,
                    acceptHeader, null, 30000, 60000);
            if (connection != null) {
                if (mimeTypesToFail != null
                        && DownloadHelper.hasContentType(connection, mimeTypesToFail)) {
                    // Thrown as an IOException so the catch below reports it through the error
                    // broadcast.
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
                DownloadHelper.saveToFile(connection, toFile, progressListener);
                result = toFile;
            } else {
                // No connection, so nothing was written: reported as an error.
                broadcastError(fromUri, getString(R.string.error_unable_to_start_download), intent);
            }

        } catch (IOException ex) {
            ex.printStackTrace();
            broadcastError(fromUri, ex.getMessage(), intent);

        } finally {
            // Released in finally so a failed download never keeps the radio locked.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        return result;
    }

    private void broadcastCancelled(String fromUri, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marking both flags stops the running transfer at its next progress callback when the
        // service is torn down.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction())) return; // handled in onStartCommand
        cancelled = false;
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> mimeTypesToFail = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrite defaults to true, so an existing file is replaced unless the caller says
        // otherwise.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File file = downloadFile(fromUri, toPath, acceptHeader, mimeTypesToFail, overwrite, intent);
        // The cancelled check comes first, because a cancelled transfer may still return a file.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
        } else if (file != null) {
            // Broadcast the file path.
            String filePath = file.getAbsolutePath();
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_DOWNLOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                broadcastIntent.putExtras(intent.getExtras());
            }
            broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
            broadcastIntent.putExtra(EXTRA_TO_PATH, filePath);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
        // Else download has already broadcast an error message.
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals(ACTION_CANCEL)) {
                    // Cancel the current download.
                    String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                    long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                    // A cancel only applies to the current download if it was created no earlier
                    // than it; a zero on either side skips the age check.
                    boolean intentIsCurrent = this.timestamp == 0 || timestamp == 0 || timestamp >= this.timestamp;
                    // A null URI cancels whatever is running; an empty URI never matches, so it
                    // cancels nothing.
                    if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && intentIsCurrent)) {
                        cancelled = true;
                        if (progressListener != null) {
                            progressListener.cancelled = true;
                        }
                        // onHandleIntent broadcasts CANCELLED once downloadFile returns; the queued
                        // downloads still run.
                    }
                }
            }
        }
        // Cancel intents still go to the superclass, which queues them; onHandleIntent skips them.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Provides callback methods on the major events when downloading a file.
     * In this case it broadcasts the progress information.
     */
    final class ProgressBroadcaster implements DownloadHelper.DownloadProgressListener {
        private String fromUri;
        private Intent intent;
        private long total;
        /**
         * Set from the main thread and read by onProgress on the worker thread to tell the helper
         * to stop, hence volatile.
         */
        volatile boolean cancelled;

        ProgressBroadcaster(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        /**
         * Buffer size to use for the download.
         *
         * @return Buffer size for the download stream: 5% of the total size, but at least 2MB.
         */
        @Override
        public final int getBufferSize() {
            // Five percent of the total with a 2 MB floor: a 100 MB file gives 5 MB, a 10 MB file
            // gives 2 MB. Total is zero until setTotal runs.
            return Math.max((int) (0.05 * total), 2097152);
        }

        @Override
        public final boolean onProgress(long progress) {
            if (!cancelled) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PROGRESS);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    broadcastIntent.putExtras(intent.getExtras());
                }
                broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
                broadcastIntent.putExtra(EXTRA_PROGRESS_BYTES, progress);
                broadcastIntent.putExtra(EXTRA_TOTAL_BYTES, this.total);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
            // Returning true asks the helper to abort the transfer.
            return cancelled;
        }

        @Override
        public final void setTotal(long bytes) {
            total = bytes;
        }
    }
}

/*
 * Downloads one file per request in an IntentService and reports each stage as a local broadcast:
 * DOWNLOADING, PROGRESS, then DOWNLOADED, ERROR or CANCELLED. onHandleIntent reads the request
 * extras on the worker thread and calls downloadFile, which holds a Wi-Fi lock while
 * HttpFileFetcher writes the file and feeds byte counts to a DownloadProgressListener. Cancel
 * requests arrive through onStartCommand on the main thread and set cancel flags that the worker
 * reads, so the fields the two threads share are volatile. Broadcasts copy the extras of the
 * intent that triggered them, then write the standard keys over them.
 */
package com.tortavex.suara.kicau.master.burung.pleci.mp3.offline;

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
     * Set in onCreate; every broadcast goes through this in-process manager, so only receivers
     * registered in this app get the events.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Replaced for each download in downloadFile; onStartCommand and onDestroy set its cancelled
     * flag so its next onProgress call returns true.
     */
    DownloadProgressListener progressListener;

    /**
     * Request time of the download now running, 0 when the request had none; a cancel stamped
     * earlier than this is ignored.
     */
    private volatile long timestamp;
    /**
     * Service-wide cancel flag, set from the main thread and read by the worker after downloadFile
     * returns.
     */
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file, or the existing one untouched, with no DOWNLOADING broadcast, when
     * overwrite is false and it exists. Returns null on a null argument or after an IOException,
     * which is also broadcast as ERROR. A directory target whose file name cannot be guessed
     * throws IllegalArgumentException instead.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, final Intent extras) {
        if (fromUri == null || toPath == null) return null;
        File toFile = new File(toPath);
        // A directory target gets a file name guessed from the source address.
        if (toFile.isDirectory()) {
            String toFileName = URLUtil.guessFileName(fromUri, null, null);
            if (toFileName == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            toFile = new File(toFile, toFileName);
        }
        if (overwrite || !toFile.exists()) {
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
            try {
                if (wifiLock != null) {
                    // Not reference counted, so the single release in the finally block frees the
                    // lock however acquire went.
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        // A lock that cannot be acquired is logged and the download goes on
                        // without it.
                        e.printStackTrace();
                    }
                }

                // Send the downloading broadcast
                Intent downloading = new Intent();
                downloading.setAction("com.tortavex.suara.kicau.master.burung.pleci.mp3.offline.FileDownloader.broadcast.DOWNLOADING");
                downloading.addCategory(Intent.CATEGORY_DEFAULT);
                if (extras != null) downloading.putExtras(extras.getExtras());
                downloading.putExtra("com.tortavex.suara.kicau.master.burung.pleci.mp3.offline.extra.FROM_URI", fromUri);
                downloading.putExtra("com.tortavex.suara.kicau.master.burung.pleci.mp3.offline.extra.TO_PATH", toFile.getAbsolutePath());
                broadcastManager.sendBroadcast(downloading);

                // A fresh listener per download holds a copy of the request intent, so its
                // progress broadcasts carry the same extras.
                progressListener = new DownloadProgressListener(fromUri, new Intent(extras));
                HttpFileFetcher.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressListener);
            } catch (IOException e) {
                e.printStackTrace();
                broadcastError(fromUri, e.getMessage(), extras);
                // Null tells onHandleIntent not to send DOWNLOADED, since the error was already
                // broadcast.
                toFile = null;
            } finally {
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        } else {
            // File already downloaded, and overwrite not enabled.
            return toFile;
        }
        return toFile;
    }

    private void broadcastCancelled(String fromUri, final Intent extras) {
        Intent cancelled = new Intent();
        cancelled.setAction("com.tortavex.suara.kicau.master.burung.pleci.mp3.offline.FileDownloader.broadcast.CANCELLED");
        cancelled.addCategory(Intent.CATEGORY_DEFAULT);
        if (extras != null) cancelled.putExtras(extras.getExtras());
        cancelled.putExtra("com.tortavex.suara.kicau.master.burung.pleci.mp3.offline.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(cancelled);
    }

    private void broadcastError(String fromUri, String errorMessage, final Intent extras) {
        Intent error = new Intent();
        error.setAction("com.tortavex.suara.kicau.master.burung.pleci.mp3.offline.FileDownloader.broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        if (extras != null) error.putExtras(extras.getExtras());
        error.putExtra("com.tortavex.suara.kicau.master.burung.pleci.mp3.offline.extra.FROM_URI", fromUri);
        error.putExtra("com.tortavex.suara.kicau.master.burung.pleci.mp3.offline.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(error);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stopping the service mid-download, as stopSelf after a cancel does, flags both the
        // worker and the running listener.
        cancelled = true;
        if (progressListener != null) progressListener.cancelled = true;
        super.onDestroy();
    }

    /**
     * Source of the current or most recent download, written by the worker and compared by
     * onStartCommand against a cancel's FROM_URI.
     */
    volatile private String fromUri;

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel request was handled in onStartCommand and is no download.
        if ("com.tortavex.suara.kicau.master.burung.pleci.mp3.offline.FileDownloader.action.CANCEL".equals(intent.getAction())) return;
        fromUri = intent.getStringExtra("com.tortavex.suara.kicau.master.burung.pleci.mp3.offline.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.tortavex.suara.kicau.master.burung.pleci.mp3.offline.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.tortavex.suara.kicau.master.burung.pleci.mp3.offline.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.tortavex.suara.kicau.master.burung.pleci.mp3.offline.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.tortavex.suara.kicau.master.burung.pleci.mp3.offline.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true, so an existing file is fetched again unless the caller
        // passes false.
        boolean overwrite = intent.getBooleanExtra("com.tortavex.suara.kicau.master.burung.pleci.mp3.offline.extra.OVERWRITE", true);

        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File toFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // Cancel is checked first, so a transfer that finished after a cancel still reports
        // CANCELLED rather than DOWNLOADED.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
        } else if (toFile != null) {
            Intent downloaded = new Intent();
            downloaded.setAction("com.tortavex.suara.kicau.master.burung.pleci.mp3.offline.FileDownloader.broadcast.DOWNLOADED");
            downloaded.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) downloaded.putExtras(intent.getExtras());
            downloaded.putExtra("com.tortavex.suara.kicau.master.burung.pleci.mp3.offline.extra.FROM_URI", fromUri);
            downloaded.putExtra("com.tortavex.suara.kicau.master.burung.pleci.mp3.offline.extra.TO_PATH", toFile.getAbsolutePath());
            broadcastManager.sendBroadcast(downloaded);
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while
     * onHandleIntent is still busy with a download.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.tortavex.suara.kicau.master.burung.pleci.mp3.offline.FileDownloader.action.CANCEL")) {
                boolean proceed = true;
                String cancelUri = intent.getStringExtra("com.tortavex.suara.kicau.master.burung.pleci.mp3.offline.extra.FROM_URI");
                long cancelTime = intent.getLongExtra("com.tortavex.suara.kicau.master.burung.pleci.mp3.offline.extra.TIMESTAMP", 0);
                // Example: a cancel stamped 1000 against a download stamped 2000 predates that
                // request and is ignored; either stamp being 0 skips the check.
                if (cancelTime != 0 && timestamp != 0 && cancelTime < timestamp) {
                    proceed = false;
                }
                // A null FROM_URI cancels whatever is running; an empty one cancels nothing;
                // otherwise it must equal the current source and pass the time check.
                if (cancelUri == null || (cancelUri.length() > 0 && cancelUri.equals(fromUri) && proceed)) {
                    cancelled = true;
                    if (progressListener != null) progressListener.cancelled = true;
                    broadcastCancelled(fromUri, intent);
                    stopSelf();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Progress sink for one download, wired to HttpFileFetcher's callback interface; it broadcasts
     * byte counts and hands the cancel flag back to the fetcher.
     */
    private final class DownloadProgressListener implements HttpFileFetcher.ProgressCallback {

        private String fromUri;
        private Intent intent;
        private long totalBytes;
        boolean cancelled;

        DownloadProgressListener(String fromUri, final Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public final int getBufferSize() {
            // Example: a 100 MiB total gives 5,242,880 bytes (5%); 10 MiB gives 524,288, so the
            // 2,097,152-byte floor wins; before setTotalBytes the total is 0 and the floor
            // applies.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);    // Every 5%, 2MB min.
        }

        @Override
        public final boolean onProgress(long progressBytes) {

            if (!cancelled) {
                Intent progress = new Intent();
                progress.setAction("com.tortavex.suara.kicau.master.burung.pleci.mp3.offline.FileDownloader.broadcast.PROGRESS");
                progress.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) progress.putExtras(intent.getExtras());
                progress.putExtra("com.tortavex.suara.kicau.master.burung.pleci.mp3.offline.extra.FROM_URI", fromUri);
                progress.putExtra("com.tortavex.suara.kicau.master.burung.pleci.mp3.offline.extra.PROGRESS_BYTES", progressBytes);
                progress.putExtra("com.tortavex.suara.kicau.master.burung.pleci.mp3.offline.extra.TOTAL_BYTES", totalBytes);
                FileDownloader.this.broadcastManager.sendBroadcast(progress);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            // Sets the total used in PROGRESS broadcasts and in the buffer size; it stays 0 until
            // called.
            this.totalBytes = totalBytes;
        }
    }

}

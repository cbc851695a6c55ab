/*
 * Downloads a file from a URI to a local path on the IntentService worker thread and reports each
 * stage as a local broadcast: downloading, progress, downloaded, error or cancelled, each carrying
 * the request's extras. onHandleIntent reads the request extras, and downloadFile resolves the
 * target file, holds a Wi-Fi lock and hands the transfer to FileFetcher with a ProgressListener. A
 * cancel action arriving through onStartCommand on the main thread, or onDestroy, raises volatile
 * cancelled flags on both the service and the current listener, which the worker then observes.
 * The fields fromUri and timestamp record the running request so that a cancel can be matched
 * against it.
 */
package com.draderen.ioialbumoffline;

import android.app.IntentService;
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
     * Written on the main thread by a matching cancel or by onDestroy, and read on the worker
     * thread after the download; volatile so the worker sees the change.
     */
    private volatile boolean cancelled;
    /**
     * The URI and timestamp of the request being handled, kept so onStartCommand can tell whether
     * a cancel targets it.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    private LocalBroadcastManager broadcastManager;
    /**
     * Listener of the current download; it is replaced for each request and reached from the main
     * thread to flag cancellation.
     */
    volatile ProgressListener progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * The request's extras are copied first and FROM_URI is set afterwards, so the explicit value
     * overrides any copy from the request.
     */
    private void sendCancelledBroadcast(String fromUri, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction("com.example.ioialbumoffline.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null)
            intent.putExtras(requestIntent);
        intent.putExtra("com.example.ioialbumoffline.extra.FROM_URI", fromUri);

        broadcastManager.sendBroadcast(intent);
    }

    private void sendErrorBroadcast(String fromUri, String errorMessage, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction("com.example.ioialbumoffline.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null)
            intent.putExtras(requestIntent);
        intent.putExtra("com.example.ioialbumoffline.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.ioialbumoffline.extra.ERROR_MESSAGE", errorMessage);

        broadcastManager.sendBroadcast(intent);

    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel is handled in onStartCommand; its queued intent has nothing to download.
        if ("com.example.ioialbumoffline.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return;
        this.fromUri = intent.getStringExtra("com.example.ioialbumoffline.extra.FROM_URI");
        // A missing TIMESTAMP reads as 0, which onStartCommand treats as matching any cancel.
        this.timestamp = intent.getLongExtra("com.example.ioialbumoffline.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.example.ioialbumoffline.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.example.ioialbumoffline.extra.ACCEPT_HEADER");
        ArrayList<String> mimeTypesList = intent.getStringArrayListExtra("com.example.ioialbumoffline.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwriting is the default when the extra is absent.
        boolean overwrite = intent.getBooleanExtra("com.example.ioialbumoffline.extra.OVERWRITE", true);

        if (fromUri == null || toPath == null) {
            sendErrorBroadcast(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        // downloadFile returns null after an IOException, having already sent the error broadcast,
        // so only the cancelled and downloaded outcomes remain to report.
        File file = downloadFile(fromUri, toPath, acceptHeader, mimeTypesList, overwrite, intent);

        // Checked before the file result, so a download stopped partway never reports DOWNLOADED.
        if (cancelled) {
            sendCancelledBroadcast(fromUri, intent);
            return;
        }

        if (file != null) {
            String path = file.getAbsolutePath();

            Intent downloaded = new Intent();
            downloaded.setAction("com.example.ioialbumoffline.FileDownloader.broadcast.DOWNLOADED");
            downloaded.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null)
                downloaded.putExtras(intent.getExtras());
            downloaded.putExtra("com.example.ioialbumoffline.extra.FROM_URI", fromUri);
            downloaded.putExtra("com.example.ioialbumoffline.extra.TO_PATH", path);

            broadcastManager.sendBroadcast(downloaded);

        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // This runs on the main thread while the worker may still be downloading; raising both
        // flags makes the listener report cancellation on its next progress call.
        this.cancelled = true;

        if (progressListener != null)
            progressListener.cancelled = true;

        super.onDestroy();
    }

    private File downloadFile(
            String fromUri,
            String toPath,
            String acceptHeader,
            Collection<String> unacceptableMimeTypes,
            boolean overwrite,
            Intent requestIntent
    ) {
        if (fromUri == null || toPath == null)
            return null;

        File file = new File(toPath);
        // When the target is a directory, the file name is guessed from the URI; for example, a
        // URI ending in /photo.jpg gives photo.jpg inside that directory.
        if (file.isDirectory()) {
            String fileName = URLUtil.guessFileName(fromUri, null, null);
            if (fileName == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));

            file = new File(file, fileName);
        }

        // With overwriting off, an existing file counts as done without fetching, and
        // onHandleIntent still reports it as downloaded.
        if (!overwrite && file.exists()) {
            return file;
        }


        WifiManager.WifiLock wifiLock = null;

        try {
            WifiManager wifiManager = ((WifiManager)getApplicationContext().getSystemService(WIFI_SERVICE));
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
            if (wifiLock != null) {
                // Because the lock is not reference counted, the single release in finally frees
                // it.
                wifiLock.setReferenceCounted(false);

                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            Intent downloading = new Intent();
            downloading.setAction("com.example.ioialbumoffline.FileDownloader.broadcast.DOWNLOADING");
            downloading.addCategory(Intent.CATEGORY_DEFAULT);
            if (requestIntent != null)
                downloading.putExtras(requestIntent.getExtras());
            downloading.putExtra("com.example.ioialbumoffline.extra.FROM_URI", fromUri);
            downloading.putExtra("com.example.ioialbumoffline.extra.TO_PATH", file.getAbsolutePath());
            broadcastManager.sendBroadcast(downloading);

            // The listener gets its own copy of the request intent; storing it in the field lets
            // onStartCommand and onDestroy reach it.
            progressListener = new ProgressListener(fromUri, new Intent(requestIntent));
            // A cancel that came before this listener existed set only the service's flag.
            if (cancelled)
                progressListener.cancelled = true;

            FileFetcher.download(fromUri, file, acceptHeader, unacceptableMimeTypes, progressListener);

        } catch (IOException e) {
            e.printStackTrace();
            sendErrorBroadcast(fromUri, e.getMessage(), requestIntent);
            return null;
        } finally {
            // Released in finally, so the lock is freed after success, an IOException or an
            // unchecked exception alike.
            if (wifiLock != null && wifiLock.isHeld())
                wifiLock.release();
        }

        return file;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.example.ioialbumoffline.FileDownloader.action.CANCEL")) {
                String fromUri = intent.getStringExtra("com.example.ioialbumoffline.extra.FROM_URI");
                long timestamp = intent.getLongExtra("com.example.ioialbumoffline.extra.TIMESTAMP", 0);
                // A cancel matches when either timestamp is 0 or the cancel is not older than the
                // running request; for example, with a running request stamped 100, a cancel
                // stamped 90 is ignored while one stamped 100 or 120 applies.
                boolean timestampMatches = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;
                // Because && binds tighter than ||, a cancel with no FROM_URI stops whatever is
                // running, while one with a URI must be non-empty, equal the current URI and pass
                // the timestamp test.
                if (fromUri == null || fromUri.length() > 0 && fromUri.equals(this.fromUri) && timestampMatches) {
                    cancelled = true;
                    if (progressListener != null)
                        progressListener.cancelled = true;
                    sendCancelledBroadcast(this.fromUri, intent);
                    stopSelf();
                }
            }
        }

        // Every intent, cancels included, is passed to the superclass and queued, which is why
        // onHandleIntent skips the cancel action.
        return super.onStartCommand(intent, flags, startId);
    }

    private final class ProgressListener implements FileFetcher.ProgressCallback {

        private String fromUri;
        private Intent requestIntent;
        private long totalBytes;
        volatile boolean cancelled;

        ProgressListener(String fromUri, Intent requestIntent){
            this.fromUri = fromUri;
            this.requestIntent = requestIntent;
        }

        @Override
        public final int getProgressStep() {
            // The step is 5% of the total but at least 2 MiB (2,097,152 bytes): a 100 MiB file
            // gives 5,242,880, a 10 MiB file gives 524,288 so 2 MiB wins, and before setTotalBytes
            // is called the total is 0, giving 2 MiB.
            return Math.max((int)(totalBytes * 0.05), 2048 * 1024);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, no further progress broadcasts are sent.
            if(!cancelled) {
                Intent intent = new Intent();
                intent.setAction("com.example.ioialbumoffline.FileDownloader.broadcast.PROGRESS");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (requestIntent != null) {
                    intent.putExtras(requestIntent.getExtras());
                }

                intent.putExtra("com.example.ioialbumoffline.extra.FROM_URI", fromUri);
                intent.putExtra("com.example.ioialbumoffline.extra.PROGRESS_BYTES", progressBytes);
                intent.putExtra("com.example.ioialbumoffline.extra.TOTAL_BYTES", totalBytes);

                broadcastManager.sendBroadcast(intent);
            }

            // Returns the cancelled flag, so the caller learns on each progress call whether to
            // stop.
            return this.cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }
}

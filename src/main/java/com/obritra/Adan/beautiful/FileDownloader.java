/*
 * Keeps running Download threads in a map keyed by source URI, touched only on the main thread.
 * Each start command cancels the running download for its URI and, unless it is a cancel, starts a
 * new thread. A thread broadcasts DOWNLOADING, streams the response into the file and broadcasts
 * the outcome. It then posts back to the main thread to leave the map, and the service stops
 * whenever the map is empty.
 */
package com.obritra.Adan.beautiful;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Downloads FROM_URI into TO_PATH with an HTTP GET, one worker thread per request, so that a CANCEL
 * request can stop a running download. A new request for a URI replaces the running one, whose
 * target path the cache no longer holds. The outcome goes out as DOWNLOADING, then DOWNLOADED,
 * CANCELLED or ERROR broadcasts. A file that was not completed is deleted.
 */
public class FileDownloader extends Service {
    private static final String ACTION_CANCEL = "com.obritra.Adan.beautiful.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.obritra.Adan.beautiful.FileDownloader.broadcast.";
    private static final String EXTRA = "com.obritra.Adan.beautiful.extra.";

    /**
     * Created on the main thread, so finished() runs its map updates there.
     */
    private final Handler handler = new Handler();
    /** Running downloads by source URI; only touched on the main thread. */
    private final Map<String, Download> downloads = new HashMap<String, Download>();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String from = intent.getStringExtra(EXTRA + "FROM_URI");
        boolean cancel = ACTION_CANCEL.equals(intent.getAction());
        // A replaced download is cancelled with report false, so only an explicit CANCEL makes it
        // broadcast CANCELLED.
        Download running = downloads.remove(from);
        if (running != null) running.cancel(cancel);
        // A request without FROM_URI starts nothing.
        if (!cancel && from != null) {
            Download download = new Download(intent);
            downloads.put(from, download);
            download.start();
        }
        if (downloads.isEmpty()) stopSelf();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void finished(final String from, final Download download) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Removes the entry only if it still maps to this thread, so a replaced download
                // finishing late does not drop its successor.
                if (downloads.get(from) == download) downloads.remove(from);
                if (downloads.isEmpty()) stopSelf();
            }
        });
    }

    private final class Download extends Thread {
        private final Intent request;
        /**
         * volatile because cancel writes it on the main thread while the worker loop reads it.
         */
        private volatile boolean cancelled;
        /** False when a newer request replaced this one: its outcome is not reported. */
        private volatile boolean report = true;

        Download(Intent request) {
            this.request = request;
        }

        /** The copy loop stops at its next read; the interrupt ends a read that honours it. */
        void cancel(boolean report) {
            this.report = report;
            cancelled = true;
            interrupt();
        }

        private Intent reply(String name) {
            Intent intent = new Intent(BROADCAST + name);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Every reply carries FROM_URI, so receivers can tell which download it concerns.
            intent.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
            return intent;
        }

        @Override
        public void run() {
            String to = request.getStringExtra(EXTRA + "TO_PATH");
            try {
                sendBroadcast(reply("DOWNLOADING").putExtra(EXTRA + "TO_PATH", to));
                download(new File(to));
                // AUTOPLAY is copied from the request and defaults to false.
                sendBroadcast(reply("DOWNLOADED").putExtra(EXTRA + "TO_PATH", to)
                        .putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false)));
            } catch (IOException e) {
                // Every failure, cancel included, deletes the partial file at TO_PATH.
                new File(to).delete();
                // A cancel is told apart by the flag, not the exception, since an interrupted read
                // may throw something other than the loop's "Cancelled".
                if (cancelled) {
                    if (report) sendBroadcast(reply("CANCELLED"));
                } else {
                    sendBroadcast(reply("ERROR").putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
                }
            } finally {
                // Runs on every path, so the map entry is cleared after errors too.
                finished(request.getStringExtra(EXTRA + "FROM_URI"), this);
            }
        }

        private void download(File file) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(request.getStringExtra(EXTRA + "FROM_URI")).openConnection();
            try {
                String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
                if (accept != null) connection.setRequestProperty("Accept", accept);
                // getResponseCode sends the request. Any status but 200, such as 206 or 304,
                // becomes an IOException.
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + code);
                String type = connection.getContentType();
                ArrayList<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
                // Only the media type before any parameters is compared, lower-cased: "Audio/MPEG;
                // charset=x" becomes "audio/mpeg". The refused list must therefore hold lower-case
                // types.
                if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase())) {
                    throw new IOException("Unacceptable MIME type " + type);
                }
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    // cancelled is checked before each read, so a cancel between chunks stops
                    // after at most one more 8192-byte write.
                    for (int n; !cancelled && (n = in.read(buffer)) >= 0; ) {
                        out.write(buffer, 0, n);
                    }
                    // Turns a cancelled copy into an exception, so run() takes the failure path
                    // and deletes the partial file.
                    if (cancelled) throw new IOException("Cancelled");
                } finally {
                    out.close();
                    in.close();
                }
            } finally {
                // Runs even when the status or MIME check throws before any stream is opened.
                connection.disconnect();
            }
        }
    }
}

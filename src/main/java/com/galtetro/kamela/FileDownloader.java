/*
 * Download requests are handled one at a time on the IntentService worker thread, while
 * onStartCommand records each CANCEL on the main thread as it arrives. The two threads share only
 * cancelTimes, which is checked before connecting and before writing each buffer. broadcastIntent
 * copies the request's extras into every report so receivers can match it to their request.
 */
package com.galtetro.kamela;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to the file TO_PATH, one request at a time, and broadcasts
 * DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR, each with the request's extras.
 * A response of a type in UNACCEPTABLE_MIME_TYPES is refused. A failed or cancelled download
 * leaves no file behind.
 */
public class FileDownloader extends IntentService {
    private static final String CANCEL = "com.galtetro.kamela.FileDownloader.action.CANCEL";
    /**
     * Bytes read between two PROGRESS broadcasts.
     */
    private static final int PROGRESS_STEP = 16384;

    /**
     * The time of the latest CANCEL for each address. A download of that address requested at
     * or before that time is cancelled, whether it is queued or running.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    private LocalBroadcastManager broadcaster;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL reaches the download that
     * runs now and those queued before it. onHandleIntent ignores the queued CANCEL.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && CANCEL.equals(intent.getAction())) {
            // A CANCEL without TIMESTAMP uses Long.MAX_VALUE, which every request's timestamp is
            // at or below; a later CANCEL for the same address replaces the stored time.
            cancelTimes.put(intent.getStringExtra("com.galtetro.kamela.extra.FROM_URI"),
                    intent.getLongExtra("com.galtetro.kamela.extra.TIMESTAMP", Long.MAX_VALUE));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String fromUri, long timestamp) {
        Long cancelTime = cancelTimes.get(fromUri);
        // A cancel at 1000 stops requests stamped 999 or 1000 but not 1001; no entry means no
        // cancel.
        return cancelTime != null && timestamp <= cancelTime;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (CANCEL.equals(intent.getAction())) return;
        String fromUri = intent.getStringExtra("com.galtetro.kamela.extra.FROM_URI");
        // A request without TIMESTAMP reads as 0, so any recorded cancel for its address covers
        // it.
        long timestamp = intent.getLongExtra("com.galtetro.kamela.extra.TIMESTAMP", 0);
        File file = new File(intent.getStringExtra("com.galtetro.kamela.extra.TO_PATH"));

        // Checked before connecting, so a request cancelled while queued opens no connection and
        // leaves any file at TO_PATH untouched.
        if (isCancelled(fromUri, timestamp)) {
            broadcast(intent, "CANCELLED");
            return;
        }

        HttpURLConnection connection = null;
        boolean cancelled = false;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra("com.galtetro.kamela.extra.ACCEPT_HEADER");
            // Must be set before getContentType below, which opens the connection and sends the
            // request.
            if (accept != null) connection.setRequestProperty("Accept", accept);

            String type = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra("com.galtetro.kamela.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the lowercased media type is compared: "Text/HTML; charset=UTF-8" checks as
            // "text/html", so list entries must be lowercase. The file is not yet opened here, so
            // nothing is written.
            if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase())) {
                broadcastError(intent, "Unacceptable type " + type);
                return;
            }

            broadcast(intent, "DOWNLOADING");
            // -1 when the server gives no length; then progress is reported only in steps and any
            // body size is accepted.
            long total = connection.getContentLength();
            long bytes = 0;
            long reported = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    // The buffer just read is dropped, so a cancel takes effect within one read.
                    if (isCancelled(fromUri, timestamp)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, n);
                    bytes += n;
                    // With full 8192-byte reads and a total of 40000, reports come at 16384, 32768
                    // and 40000, the last one on reaching the total.
                    if (bytes - reported >= PROGRESS_STEP || bytes == total) {
                        reported = bytes;
                        broadcastProgress(intent, bytes, total);
                    }
                }
            }
            if (cancelled) {
                file.delete();
                broadcast(intent, "CANCELLED");
            } else {
                // A body shorter than the announced length goes to the catch below, which deletes
                // the file and broadcasts ERROR instead of DOWNLOADED.
                if (total >= 0 && bytes < total) throw new IOException("Incomplete: " + bytes + " of " + total + " bytes");
                broadcast(intent, "DOWNLOADED");
            }
        } catch (IOException e) {
            // Covers connecting, reading, writing and the length check alike, so no partial file
            // stays at TO_PATH.
            file.delete();
            broadcastError(intent, e.toString());
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * The broadcast of the given kind, carrying all the request's extras.
     */
    private Intent broadcastIntent(Intent request, String kind) {
        Intent broadcast = new Intent("com.galtetro.kamela.FileDownloader.broadcast." + kind);
        // A receiver's IntentFilter must include CATEGORY_DEFAULT, since every category of the
        // intent has to be in the filter for it to match.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(request);
        return broadcast;
    }

    private void broadcast(Intent request, String kind) {
        broadcaster.sendBroadcast(broadcastIntent(request, kind));
    }

    private void broadcastProgress(Intent request, long bytes, long total) {
        Intent broadcast = broadcastIntent(request, "PROGRESS");
        broadcast.putExtra("com.galtetro.kamela.extra.PROGRESS_BYTES", bytes);
        broadcast.putExtra("com.galtetro.kamela.extra.TOTAL_BYTES", total);
        broadcaster.sendBroadcast(broadcast);
    }

    private void broadcastError(Intent request, String message) {
        Intent broadcast = broadcastIntent(request, "ERROR");
        broadcast.putExtra("com.galtetro.kamela.extra.ERROR_MESSAGE", message);
        broadcaster.sendBroadcast(broadcast);
    }
}

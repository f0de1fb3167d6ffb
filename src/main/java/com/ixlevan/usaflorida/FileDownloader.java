/*
 * Fetches an audio URL into a file of the cache folder, writing to a sibling temporary file and
 * renaming it over the target only when the whole body has arrived, so a partial download never
 * sits at the target path. Requests reach onStartCommand on the main thread and are then handled
 * one by one in onHandleIntent on the worker thread. The cancelled set is the only state shared
 * between the two threads. A CANCEL request is added to the set in onStartCommand and removed in
 * onHandleIntent, which lets it stop the running download and any earlier queued one for that URL.
 */
package com.ixlevan.usaflorida;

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
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads the FROM_URI extra into the TO_PATH file of the cache folder on the worker thread,
 * one request at a time. It reports DOWNLOADING, PROGRESS and then DOWNLOADED, CANCELLED or ERROR
 * as local broadcasts that carry the request's extras.
 */
public class FileDownloader extends IntentService {
    /**
     * Set in onCreate, so broadcasts can only be sent after the service has been created.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * URLs named by CANCEL requests. A URL leaves the set when its CANCEL request reaches the
     * worker thread, after every download queued before it has been stopped.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Every broadcast carries all of the request's extras, so a receiver can tell which FROM_URI
     * and TO_PATH it concerns.
     */
    private Intent createBroadcast(String action, Intent inputIntent) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(inputIntent.getExtras());
        return intent;
    }

    private void broadcast(String action, Intent inputIntent) {
        this.broadcaster.sendBroadcast(this.createBroadcast(action, inputIntent));
    }

    @Override
    protected void onHandleIntent(Intent inputIntent) {
        String fromUri = inputIntent.getStringExtra("com.ixlevan.usaflorida.extra.FROM_URI");
        // When the CANCEL reaches the worker thread, every earlier request for this URL has
        // already been handled. Removing the URL lets later requests for it download again.
        if ("com.ixlevan.usaflorida.FileDownloader.action.CANCEL".equals(inputIntent.getAction())) {
            this.cancelled.remove(fromUri);
            return;
        }
        // This request was queued before a CANCEL that has not yet reached the worker, so it ends
        // without opening a connection.
        if (this.cancelled.contains(fromUri)) {
            this.broadcast("com.ixlevan.usaflorida.FileDownloader.broadcast.CANCELLED", inputIntent);
            return;
        }

        File toFile = new File(inputIntent.getStringExtra("com.ixlevan.usaflorida.extra.TO_PATH"));
        // Files are only ever renamed into place when complete, so one already there is kept.
        if (!inputIntent.getBooleanExtra("com.ixlevan.usaflorida.extra.OVERWRITE", false) && toFile.exists()) {
            this.broadcast("com.ixlevan.usaflorida.FileDownloader.broadcast.DOWNLOADED", inputIntent);
            return;
        }
        this.broadcast("com.ixlevan.usaflorida.FileDownloader.broadcast.DOWNLOADING", inputIntent);

        // For example, a target of a.mp3 is written as a.mp3.tmp.
        File tempFile = new File(toFile.getPath() + ".tmp");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = inputIntent.getStringExtra("com.ixlevan.usaflorida.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Only 2xx codes pass. For example, 404 / 100 = 4 and 304 / 100 = 3 both throw.
            if (connection.getResponseCode() / 100 != 2) {
                throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
            }
            // an HTML page in place of the audio file is an error
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable =
                    inputIntent.getStringArrayListExtra("com.ixlevan.usaflorida.extra.UNACCEPTABLE_MIME_TYPES");
            if (contentType != null && unacceptable != null
                    && unacceptable.contains(contentType.split(";")[0].trim())) {
                throw new IOException(contentType);
            }

            // This is -1 when the server sends no length, and that value is passed on as
            // TOTAL_BYTES.
            long totalBytes = connection.getContentLength();
            long progressBytes = 0;
            // Starting from zero makes the first chunk always send a report.
            long lastProgressTime = 0;
            boolean stopped = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(tempFile);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // The check runs only after a read returns, so a stalled read delays the
                    // cancel. The chunk already read is dropped.
                    if (this.cancelled.contains(fromUri)) {
                        stopped = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    progressBytes += count;

                    // at most two progress reports a second
                    long now = System.currentTimeMillis();
                    if (now - lastProgressTime >= 500) {
                        lastProgressTime = now;
                        Intent intent = this.createBroadcast(
                                "com.ixlevan.usaflorida.FileDownloader.broadcast.PROGRESS", inputIntent);
                        intent.putExtra("com.ixlevan.usaflorida.extra.PROGRESS_BYTES", progressBytes);
                        intent.putExtra("com.ixlevan.usaflorida.extra.TOTAL_BYTES", totalBytes);
                        this.broadcaster.sendBroadcast(intent);
                    }
                }
            } finally {
                out.close();
                in.close();
            }

            // The URL stays in the set until its CANCEL is handled, so later queued requests for
            // it are also cancelled.
            if (stopped) {
                tempFile.delete();
                this.broadcast("com.ixlevan.usaflorida.FileDownloader.broadcast.CANCELLED", inputIntent);
                return;
            }
            // The old target is removed first so that an OVERWRITE request can replace it. A
            // rename that still fails is reported as an error.
            toFile.delete();
            if (!tempFile.renameTo(toFile)) {
                throw new IOException(toFile.getPath());
            }
            this.broadcast("com.ixlevan.usaflorida.FileDownloader.broadcast.DOWNLOADED", inputIntent);
        } catch (IOException e) {
            e.printStackTrace();
            tempFile.delete();

            Intent intent = this.createBroadcast(
                    "com.ixlevan.usaflorida.FileDownloader.broadcast.ERROR", inputIntent);
            intent.putExtra("com.ixlevan.usaflorida.extra.ERROR_MESSAGE",
                    this.getString(R.string.unable_to_download_file, fromUri));
            this.broadcaster.sendBroadcast(intent);
        } finally {
            // This also runs on the early return of a stopped download.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * This runs on the main thread before super queues the intent for the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A CANCEL is recorded here on the main thread, because the worker thread may be inside
        // the download it stops.
        if ("com.ixlevan.usaflorida.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // A cancel for a URL that is not downloading still stays in the set until its own
            // CANCEL reaches the worker.
            this.cancelled.add(intent.getStringExtra("com.ixlevan.usaflorida.extra.FROM_URI"));
        }

        return super.onStartCommand(intent, flags, startId);
    }
}

/*
 * Marks one key in an audio cache map file as downloaded. It loads the map from the named file,
 * sets the key's path, entry flag and DOWNLOADED status, then saves the map back. The result is
 * reported as a local SAVED, CANCELLED or ERROR broadcast that carries the request's extras.
 * onStartCommand runs on the main thread: it counts pending requests, shows a foreground
 * notification on Android O and later, and on CANCEL cancels the task in the volatile cacheTask.
 * onHandleIntent processes queued requests one at a time on the worker thread. A labelled block
 * lets every early failure exit to the shared pending decrement, which removes the notification
 * when no request remains.
 */
package com.ixlevan.usaflorida;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {
    private static String channelId = "audio_cache";
    private static int notificationId = R.id.audio_cache_save_notification;

    private LocalBroadcastManager broadcaster;
    private volatile CancellableTask cacheTask;
    private boolean foreground;
    private int pending;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Sent when the load or the save finds its task cancelled.
     */
    private void broadcastCancelled(Intent inputIntent) {
        Intent intent = new Intent();
        intent.setAction("com.ixlevan.usaflorida.AudioCacheUpdater.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (inputIntent != null) {
            intent.putExtras(inputIntent.getExtras());
        }
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * Sent for a missing or empty extra, for a load IOException other than a missing file, and for
     * a save IOException.
     */
    private void broadcastError(Intent inputIntent) {
        Intent intent = new Intent();
        intent.setAction("com.ixlevan.usaflorida.AudioCacheUpdater.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (inputIntent != null && inputIntent.getExtras() != null) {
            intent.putExtras(inputIntent.getExtras());
        }
        this.broadcaster.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        this.broadcaster = LocalBroadcastManager.getInstance(this);

        NotificationManager notificationMgr = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId,
                    this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationMgr.createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // A local copy means the null check and cancel act on one task even if the worker thread
        // changes cacheTask in between.
        CancellableTask task = this.cacheTask;
        if (task != null) {
            task.cancel();
            this.cacheTask = null;
        }

        if (this.foreground) {
            this.stopForeground(true);
            this.foreground = false;
        }

        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param inputIntent The value passed to {@link
     *                    Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent inputIntent) {
        // Every exit from this block still leaves the foreground state below.
        handled:
        if (inputIntent != null) {
            final String action = inputIntent.getAction();
            if ("com.ixlevan.usaflorida.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action)) {
                String filename = inputIntent.getStringExtra("com.ixlevan.usaflorida.extra.AUDIO_CACHE_FILENAME");
                // Filename, key and path are all required; the first one missing or empty sends
                // ERROR and skips the rest.
                if (filename == null || filename.length() == 0) {
                    this.broadcastError(inputIntent);
                    break handled;
                }
                String key = inputIntent.getStringExtra("com.ixlevan.usaflorida.extra.KEY");
                if (key == null || key.length() == 0) {
                    this.broadcastError(inputIntent);
                    break handled;
                }
                String path = inputIntent.getStringExtra("com.ixlevan.usaflorida.extra.PATH");
                if (path == null || path.length() == 0) {
                    this.broadcastError(inputIntent);
                    break handled;
                }

                // A new map for each request, so nothing carries over from earlier requests except
                // what the file holds.
                AudioCacheMap audioCacheMap = new AudioCacheMap();

                CancellableTask loadTask = new CancelCheck();
                // Published before the load so a CANCEL handled on the main thread can stop it.
                this.cacheTask = loadTask;
                try {
                    audioCacheMap.load(this, filename, loadTask);

                    // The load returns normally when cancelled; the flag decides whether to stop
                    // before writing anything.
                    if (loadTask.isCancelled()) {
                        this.broadcastCancelled(inputIntent);
                        this.cacheTask = null;
                        break handled;
                    }
                    this.cacheTask = null;
                }
                catch (FileNotFoundException e) {
                }
                catch (IOException e) {
                    e.printStackTrace();
                    this.broadcastError(inputIntent);
                    this.cacheTask = null;
                    break handled;
                }

                // Reached after a successful load, or with the empty map when the file is not
                // found, because FileNotFoundException is swallowed.
                audioCacheMap.setPath(key, path);
                audioCacheMap.setEntryFlag(key, true);
                audioCacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);

                if (filename != null && filename.length() > 0) {
                    CancellableTask saveTask = new CancelCheck();
                    this.cacheTask = saveTask;
                    try {
                        // Writes the updated map back to the same file it was loaded from.
                        audioCacheMap.save(this, filename, saveTask);

                        // A save that returns with the flag set is reported as CANCELLED, not
                        // SAVED.
                        if (saveTask.isCancelled()) {
                            this.broadcastCancelled(inputIntent);
                            break handled;
                        }
                        this.cacheTask = null;

                        Intent intent = new Intent();
                        intent.setAction("com.ixlevan.usaflorida.AudioCacheUpdater.broadcast.SAVED");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        if (inputIntent != null) {
                            intent.putExtras(inputIntent.getExtras());
                        }
                        this.broadcaster.sendBroadcast(intent);
                        break handled;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // Reached only after a save IOException, since filename was already checked as
                // non-empty.
                this.broadcastError(inputIntent);
            }
            else if ("com.ixlevan.usaflorida.AudioCacheUpdater.action.CANCEL".equals(action)) {

            }
        }

        // Ends foreground once no further request is queued; the next onStartCommand posts the
        // notification again.
        synchronized (this) {
            // A queued CANCEL request passes through the empty CANCEL branch above and only
            // releases its pending count here.
            if (--this.pending == 0 && this.foreground) {
                this.stopForeground(true);
                this.foreground = false;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        synchronized (this) {
            // Counted before the action is read, under the same lock as the decrement in
            // onHandleIntent.
            this.pending++;
        }
        if (intent != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification notification =
                        new NotificationCompat.Builder(this.getApplicationContext(), channelId)
                                .setContentTitle(this.getString(R.string.audio_notification_saving))
                                .setContentText("")
                                .setCategory(Notification.CATEGORY_SERVICE)
                                .setSmallIcon(R.drawable.ic_save_white_24dp)
                                .setShowWhen(false)
                                .build();

                this.foreground = true;
                this.startForeground(this.notificationId, notification);
            }

            String action = intent.getAction();
            if (action != null && action.equals("com.ixlevan.usaflorida.AudioCacheUpdater.action.CANCEL")) {
                // The same local-copy pattern as onDestroy, since the worker thread may replace
                // cacheTask at any moment.
                CancellableTask task = this.cacheTask;
                if (task != null) {
                    task.cancel();
                }

                this.stopForeground(true);
                this.foreground = false;

                // The CANCEL intent still falls through to super and is queued, so its pending
                // increment is matched in onHandleIntent.
                this.stopSelf();
            }
        }

        // The superclass queues the intent for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }
}

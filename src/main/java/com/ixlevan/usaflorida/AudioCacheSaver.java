/*
 * Saves an in-memory AudioCacheMap, found by the file name in a request, to that file on the
 * IntentService worker thread. Each outcome is reported as a local SAVED, CANCELLED or ERROR
 * broadcast. onStartCommand runs on the main thread: it counts the request in pending, on Android
 * O and later shows a low-importance foreground notification, and handles CANCEL at once. A
 * CancelCheck held in the volatile cacheTask lets that main-thread cancel reach a save running on
 * the worker. onHandleIntent decrements pending under the same lock and drops the notification
 * when the count reaches zero.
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

import java.io.IOException;

public class AudioCacheSaver extends IntentService {
    /**
     * The same channel and notification ids are used by AudioCacheUpdater.
     */
    private static String channelId = "audio_cache";
    private static int notificationId = R.id.audio_cache_save_notification;

    private LocalBroadcastManager broadcaster;
    /**
     * Written by the worker thread in onHandleIntent and read on the main thread in onStartCommand
     * and onDestroy, so it must stay volatile.
     */
    private volatile CancellableTask cacheTask;
    /**
     * True only while a startForeground notification is shown, which happens on Android O and
     * later.
     */
    private boolean foreground;
    /**
     * Number of requests accepted by onStartCommand and not yet finished in onHandleIntent;
     * changed only while holding this instance's lock.
     */
    private int pending;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        this.broadcaster = LocalBroadcastManager.getInstance(this);

        NotificationManager notificationMgr = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O; on older versions the service never
        // enters the foreground, so no channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId,
                    this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            // Hidden on the lock screen, with no badge, light or vibration, so the progress notice
            // stays silent.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationMgr.createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // Sets the cancel flag so a save still running on the worker thread can stop early.
        if (this.cacheTask != null) {
            this.cacheTask.cancel();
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
        Intent intent;
        String file = inputIntent.getStringExtra("com.ixlevan.usaflorida.extra.FILENAME");
        // Returns null when no map is known for this name, which leads to the ERROR broadcast
        // below.
        AudioCacheMap audioCacheMap = AudioCacheService.findCacheMap(file);

        boolean saved = false;
        if (audioCacheMap != null && file != null && file.length() > 0) {
            // Each request gets a fresh task, published before save starts so that a CANCEL
            // arriving on the main thread cancels this save.
            CancellableTask task = new CancelCheck();
            this.cacheTask = task;
            try {
                audioCacheMap.save(this, file, task);
                // The save returns normally even when cancelled, so only the task flag tells an
                // aborted save from a finished one.
                if (task.isCancelled()) {
                    intent = new Intent();
                    intent.setAction("com.ixlevan.usaflorida.AudioCacheSaver.broadcast.CANCELLED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (inputIntent != null) {
                        intent.putExtras(inputIntent.getExtras());
                    }
                    this.broadcaster.sendBroadcast(intent);
                } else {
                    intent = new Intent();
                    intent.setAction("com.ixlevan.usaflorida.AudioCacheSaver.broadcast.SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (inputIntent != null) {
                        intent.putExtras(inputIntent.getExtras());
                    }
                    this.broadcaster.sendBroadcast(intent);
                }
                // A cancelled save counts as handled too, so ERROR is sent only for a missing map,
                // an empty name or an IOException.
                saved = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (!saved) {
            intent = new Intent();
            intent.setAction("com.ixlevan.usaflorida.AudioCacheSaver.broadcast.ERROR");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            if (inputIntent != null && inputIntent.getExtras() != null) {
                intent.putExtras(inputIntent.getExtras());
            }
            this.broadcaster.sendBroadcast(intent);
        }

        // Ends foreground once no further request is queued; onStartCommand posts the
        // notification again for a later one.
        synchronized (this) {
            // Example: two requests queued gives pending 2; after the first finishes it is 1 and
            // the notification stays; after the second it is 0 and the notification is removed.
            if (--this.pending == 0 && this.foreground) {
                this.stopForeground(true);
                this.foreground = false;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        synchronized (this) {
            // Counted before the action is examined, under the same lock as the decrement in
            // onHandleIntent.
            this.pending++;
        }
        if (intent != null) {
            // Each request posts the notification again; startForeground with the same id replaces
            // it.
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
            // CANCEL is acted on here on the main thread, so it can interrupt a save the worker
            // thread is running.
            if (action != null && action.equals("com.ixlevan.usaflorida.AudioCacheSaver.action.CANCEL")) {
                if (this.cacheTask != null) {
                    this.cacheTask.cancel();
                }

                this.stopForeground(true);
                this.foreground = false;

                // Returns without calling super, so this CANCEL intent is never queued for
                // onHandleIntent; onDestroy then clears cacheTask.
                this.stopSelf();
                return START_NOT_STICKY;
            }
        }

        // The superclass queues the intent for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }
}

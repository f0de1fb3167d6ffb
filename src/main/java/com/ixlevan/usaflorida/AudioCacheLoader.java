package com.ixlevan.usaflorida;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file named by the FILENAME extra into a new map on the worker thread and
 * registers it with AudioCacheService under that name, then reports LOADED, FILE_NOT_FOUND,
 * CANCELLED or ERROR as a local broadcast that carries the request's extras.
 */
public class AudioCacheLoader extends IntentService {
    private LocalBroadcastManager broadcaster;
    private volatile CancellableTask cacheTask;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Signals cancellation to any load still running on the worker thread.
        CancellableTask task = this.cacheTask;
        if (task != null) {
            task.cancel();
            this.cacheTask = null;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent inputIntent) {
        String file = inputIntent.getStringExtra("com.ixlevan.usaflorida.extra.FILENAME");

        String action = "com.ixlevan.usaflorida.AudioCacheLoader.broadcast.ERROR";
        if (file != null && file.length() > 0) {
            AudioCacheMap audioCacheMap = new AudioCacheMap();
            CancellableTask task = new CancelCheck();
            this.cacheTask = task;
            try {
                audioCacheMap.load(this, file, task);
                // A map loaded only in part is never registered.
                if (task.isCancelled()) {
                    action = "com.ixlevan.usaflorida.AudioCacheLoader.broadcast.CANCELLED";
                } else {
                    AudioCacheService.registerCacheMap(file, audioCacheMap);
                    action = "com.ixlevan.usaflorida.AudioCacheLoader.broadcast.LOADED";
                }
            } catch (FileNotFoundException e) {
                action = "com.ixlevan.usaflorida.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
            } catch (IOException e) {
                e.printStackTrace();
            }
            this.cacheTask = null;
        }

        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (inputIntent.getExtras() != null) {
            intent.putExtras(inputIntent.getExtras());
        }
        this.broadcaster.sendBroadcast(intent);
    }
}

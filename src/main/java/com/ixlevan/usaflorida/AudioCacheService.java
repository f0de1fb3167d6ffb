/*
 * Holds the in-memory audio cache map for one named cache file and hands the file work to the
 * AudioCacheLoader, AudioCacheSaver, FileDownloader and AudioCacheUpdater services, then reacts to
 * the local broadcasts they send back. Clients either bind and call startDownload, deleteEntry,
 * setCurrentFile or loadInBackground, or start the service with an action that onStartCommand
 * dispatches. Every status change in the active map goes through statusListener, which stamps
 * lastChangeTime and rebroadcasts it as STATUS_CHANGE. Each download start raises foregroundCount
 * under a foreground notification, and each finish, cancel or error for a pending key lowers it.
 * When the count reaches zero, the map is saved if it changed since the last save and the
 * notification is dropped. A static filename-to-map registry lets the loader and saver services
 * reach the same map objects, and the saving and loading name fields make repeat requests for the
 * file already in progress do nothing.
 */
package com.ixlevan.usaflorida;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Listens for download broadcasts from FileDownloader.
 * Also triggers loading and saving of the cache files via AudioCacheLoader and AudioCacheSaver.
 */
public class AudioCacheService extends Service implements CacheLoadState {

  // name of the file currently being manipulated in cacheMap
  // Assigned only in switchToFile()
  // Used to filter broadcasts based on whether the file we're
  // interested in is loaded.
  private String currentFileName = "";

  // keep track of which files are actively downloading.
  private Set<String> pendingDownloads;
  /**
   * Obtained in onCreate; progress updates are posted through it under the same id that
   * startForeground uses, so they replace the foreground notification rather than adding a second
   * one.
   */
  private NotificationManager notificationManager;
  /**
   * Built lazily once by getNotificationBuilder and reused, so each progress update only changes
   * the content text and the progress bar.
   */
  private NotificationCompat.Builder notificationBuilder;
  /**
   * Raised once per startDownload call that gets past the isPending check, and lowered by early
   * returns and by each terminal download event for a pending key. It is clamped at zero, and
   * reaching zero removes the foreground notification.
   */
  private int foregroundCount;  // number of download notification requests

  /**
   * Set by startLoading and cleared when the loader reports LOADED, CANCELLED, ERROR or
   * FILE_NOT_FOUND for that name; startLoading ignores a second request for the same name while it
   * is set.
   */
  private String loadingFileName;  // used to avoid duplication of parallel loads

  // the name of the file that is currently being saved (so we don't get double saves)
  private String savingFileName;

  // if a request is made to save one file, then to load another file before the
  // first file is completed, this is our "on deck" storage space
  private String pendingFileName = "";

  // reports deleted files, or an error when a file could not be deleted
  private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
    @Override
    public void onFileDeleted(String cacheKey, String path, boolean success) {
      // A successful delete is reported as a DELETED broadcast carrying the key and path; a
      // failure becomes an ERROR broadcast with a localized message naming the path.
      if (success) {
        broadcastDeleted(cacheKey, path);
      } else {
        broadcastErrorMessage(cacheKey,
            getString(R.string.unable_to_delete_file, path));
      }
    }
  };

  /**
   * The active map for currentFileName, created with defaultCacheCapacity(). switchToFile, merge
   * loads and onCreate replace it, and onDestroy sets it to null, which is why the delegating
   * methods check it for null.
   */
  private AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheCapacity(), deleteListener);

  /**
   * Called by statusListener after the STATUS_CHANGE broadcast has been sent, and only when it is
   * non-null.
   */
  private CacheLoadState.StatusListener listener;  // an outside client's status listener

  // timestamps used to detect unsaved changes
  private long lastChangeTime;  // last time something happened that generated a STATUS_CHANGE
  /**
   * Set only when the saver reports SAVED for savingFileName. hasUnsavedChanges compares it with
   * lastChangeTime: a change at 1000 ms and a save at 900 ms count as unsaved.
   */
  private long lastSaveTime;    // last time the cache was saved to disk

  // repository for cacheMaps to be used by AudioCacheLoader and AudioCacheSaver
  private static Map<String, AudioCacheMap> cacheMaps;

  /**
   * All four receivers are created and registered once in onCreate, and unregistered and nulled in
   * onDestroy.
   */
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;

  /**
   * Assigned in onCreate; every broadcast helper and receiver registration uses it, so none of
   * them may run before onCreate.
   */
  LocalBroadcastManager broadcastManager;

  // Receiver instance for receiving broadcasts from AudioCacheSaver
  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Routes saver outcomes by action. Each handler ignores broadcasts whose FILENAME differs
      // from savingFileName, so the result of a save this instance did not start leaves its state
      // untouched.
      String action = intent.getAction();

      if ("com.ixlevan.usaflorida.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        onSaved(intent);

      } else if ("com.ixlevan.usaflorida.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        onCancelled(intent);

      } else if ("com.ixlevan.usaflorida.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        onError(intent);
      }
    }

    // Handler for the CANCELLED broadcast
    private void onCancelled(final Intent intent) {
      String fileName = intent.getStringExtra("com.ixlevan.usaflorida.extra.FILENAME");
      // Clearing savingFileName lets a later save of the same file go ahead, because startSaving
      // refuses a name equal to savingFileName.
      if (fileName != null && fileName.equals(savingFileName)) {
        broadcastCancelled(fileName);
        savingFileName = "";

        // if there's a pending file to load, start loading it
        if (pendingFileName != null && pendingFileName.length() > 0) {
          // A load held back while a save was running is started once the save has ended, whether
          // it was cancelled, failed or succeeded.
          startLoading(pendingFileName);
          pendingFileName = "";
        }
      }
    }

    // Handler for the ERROR broadcast
    private void onError(final Intent intent) {
      String fileName = intent.getStringExtra("com.ixlevan.usaflorida.extra.FILENAME");
      // broadcastError sends ERROR with an empty FILE extra, so listeners learn only that the save
      // failed, not which file it was.
      if (fileName != null && fileName.equals(savingFileName)) {
        broadcastError();
        savingFileName = "";

        // if there's a pending file to load, start loading it
        if (pendingFileName != null && pendingFileName.length() > 0) {
          startLoading(pendingFileName);
          pendingFileName = "";
        }
      }
    }

    // Handler for the SAVED broadcast
    private void onSaved(final Intent intent) {
      String fileName = intent.getStringExtra("com.ixlevan.usaflorida.extra.FILENAME");
      if (fileName != null && fileName.equals(savingFileName)) {
        // Stamped before forwarding, so any status change after this moment makes
        // hasUnsavedChanges true again.
        lastSaveTime = System.currentTimeMillis();

        // forward the broadcast for listeners that care whether the cache has been saved
        Intent localIntent = new Intent();
        // Re-sent under this service's own AudioCache action, so listeners only need to register
        // for AudioCache broadcasts, not for the saver's.
        localIntent.setAction("com.ixlevan.usaflorida.AudioCache.broadcast.SAVED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.ixlevan.usaflorida.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(localIntent);
        savingFileName = "";

        // if there's a pending file to load, start loading it
        if (pendingFileName != null && pendingFileName.length() > 0) {
          startLoading(pendingFileName);
          pendingFileName = "";
        }
      }
    }
  }

  // Receiver instance for receiving broadcasts from AudioCacheLoader.
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Routes loader outcomes by action. MERGE_AND_DELETE marks loads started by
      // loadInBackground; loads without it are plain loads tracked through loadingFileName.
      String action = intent.getAction();

      if ("com.ixlevan.usaflorida.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        onLoaded(intent);

      } else if ("com.ixlevan.usaflorida.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        onFileNotFound(intent);

      } else if ("com.ixlevan.usaflorida.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        onCancelled(intent);

      } else if ("com.ixlevan.usaflorida.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        onError(intent);
      }
    }

    private void onFileNotFound(Intent intent) {
      String fileName = intent.getStringExtra("com.ixlevan.usaflorida.extra.FILENAME");
      boolean appendAndDelete = intent.getBooleanExtra("com.ixlevan.usaflorida.extra.MERGE_AND_DELETE", false);
      // For a background merge load, the missing file is flagged in preferences so that
      // loadInBackground skips it on later calls.
      if (appendAndDelete) {
        markNotFound(AudioCacheService.this, fileName);

      } else {

        // this is the registered load option
        if (fileName != null && fileName.equals(loadingFileName)) {
          // A plain load of the tracked file becomes a generic error, and clearing loadingFileName
          // allows the same file to be requested again.
          broadcastError();
          loadingFileName = "";
        }
      }
    }

    // Handler for the LOADED broadcast
    private void onLoaded(final Intent intent) {
      final String fileName = intent.getStringExtra("com.ixlevan.usaflorida.extra.FILENAME");
      if (fileName == null || fileName.length() == 0) {
        return;
      }

      // The merge path folds another cache file into the active one; the plain path applies a load
      // only when it is for currentFileName.
      boolean appendAndDelete = intent.getBooleanExtra("com.ixlevan.usaflorida.extra.MERGE_AND_DELETE", false);
      if (appendAndDelete) {
        boolean appended = false;
        // The current file is never merged into itself. The null and length checks repeat the
        // guard above.
        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
          // check if the cacheMap exists, and if so, then get the most recent copy
          AudioCacheMap appendCacheMap = findCacheMap(fileName);
          // The merge goes ahead only when the registry holds a map under fileName; otherwise
          // appended stays false and no LOADED broadcast is sent.
          if (appendCacheMap != null) {

            // re-establish delete and status listeners
            appendCacheMap.deleteListener = deleteListener;
            appendCacheMap.statusListener = statusListener;

            // The entries of the active map are merged into the loaded map, which then becomes the
            // active map and is registered under currentFileName.
            if (appendCacheMap != cacheMap && cacheMap != null) {
              appendCacheMap.mergeFrom(cacheMap);
            }

            cacheMap = appendCacheMap;

            // put currentFileName back in the repo instead of the merged file name
            registerCacheMap(currentFileName, cacheMap);
            appended = true;

            // Since we loaded it into memory and merged it,
            // we can delete the merged file.
            File appendFile = getFileStreamPath(fileName);
            // The deletion runs in the background and its result is ignored, because the callback
            // body is empty.
            final String appendFilePath = appendFile.getAbsolutePath();
            if (appendFile.exists()) {
              FileDeleter.DeleteCallback callback = new FileDeleter.DeleteCallback() {
                @Override
                public void onDeleteResult(boolean result) {
                }
              };
              FileDeleter fileDeleter = new FileDeleter(callback);
              fileDeleter.execute(new String[]{appendFilePath});
            }

            // Flagging the merged file keeps loadInBackground from loading it again, now that its
            // entries live in the current file.
            markNotFound(AudioCacheService.this, fileName);

            // Now that we're done with this file, remove it from the map
            if (fileName != null && fileName.length() > 0) {
              if (cacheMaps != null) {
                // The merged file's registry entry is dropped, so findCacheMap(fileName) no longer
                // returns the map that now belongs to currentFileName.
                cacheMaps.remove(fileName);
              }
            }
          }  // cacheMap != null
        }

        if (appended) {
          // Stamping a change makes the next saveIfChanged write the merged result under
          // currentFileName.
          lastChangeTime = System.currentTimeMillis();
          broadcastLoaded(fileName);
        }

      } else {  // plain load
        // switchToFile(fileName, true) takes whatever map is registered under fileName and merges
        // the previous active map into it. For example, setCurrentFile("b") with nothing
        // registered first installs an empty interim map; when LOADED "b" arrives, entries
        // recorded in that interim map are merged into the registered map.
        if (fileName.equals(currentFileName)) {
          switchToFile(fileName, true);
          if (fileName.equals(pendingFileName)) {
            pendingFileName = "";
          }
          lastChangeTime = System.currentTimeMillis();
          broadcastLoaded(fileName);
        }
        // Cleared even when currentFileName has moved on in the meantime, so a later load of this
        // name is not blocked.
        if (fileName.equals(loadingFileName)) {
          loadingFileName = "";  // done
        }
      }
    }

    // Handler for the CANCELLED broadcast
    private void onCancelled(final Intent intent) {
      final String fileName = intent.getStringExtra("com.ixlevan.usaflorida.extra.FILENAME");
      // A cancel is forwarded only for the load this instance is tracking; others are ignored.
      if (fileName != null && fileName.equals(loadingFileName)) {
        broadcastCancelled(fileName);
        loadingFileName = "";
      }
    }

    // Handler for the ERROR broadcast
    private void onError(final Intent intent) {
      // Errors from background merge loads are dropped; only a failure of the tracked plain load
      // is broadcast.
      boolean appendAndDelete = intent.getBooleanExtra("com.ixlevan.usaflorida.extra.MERGE_AND_DELETE", false);
      if (!appendAndDelete) {
        String fileName = intent.getStringExtra("com.ixlevan.usaflorida.extra.FILENAME");
        if (fileName != null && fileName.equals(loadingFileName)) {
          broadcastError();
          loadingFileName = "";
        }
      }
    }
  }

  // Receiver instance for receiving broadcasts from FileDownloader
  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Downloads carry the cache file they were started for. Events for another file are acted on
      // locally only when the active map also has the key loaded.
      String action = intent.getAction();

      // if the cache file name attached to the download matches currentFileName,
      // we can shortcut the cache lookups.
      // if it is different, then we'll have to do the cache
      // lookup, and forward the result for that cache file.
      String cacheFileName = intent.getStringExtra("com.ixlevan.usaflorida.extra.AUDIO_CACHE_FILENAME");
      boolean fileMatch = (cacheFileName != null && cacheFileName.equals(currentFileName));

      if ("com.ixlevan.usaflorida.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        String path = intent.getStringExtra("com.ixlevan.usaflorida.extra.FROM_URI");
        // Skips empty paths, and downloads that belong to another cache file and whose key the
        // active map has not loaded.
        if (path == null || path.length() <= 0 || (!fileMatch && !cacheMap.isLoaded(path))) {
          return;
        }

        String toPath = intent.getStringExtra("com.ixlevan.usaflorida.extra.TO_PATH");
        cacheMap.setStatus(path, CacheItem.CacheState.DOWNLOADING);
        // Adding to the set is idempotent, so a key already marked by startDownload is still
        // counted once by isPending.
        markPending(path);

        // forward the broadcast to local listeners
        Intent localIntent = new Intent();
        localIntent.setAction("com.ixlevan.usaflorida.AudioCache.broadcast.DOWNLOADING");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.ixlevan.usaflorida.extra.FROM_URI", path);
        localIntent.putExtra("com.ixlevan.usaflorida.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(localIntent);
      }

      if ("com.ixlevan.usaflorida.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        String path = intent.getStringExtra("com.ixlevan.usaflorida.extra.FROM_URI");
        if (path == null || path.length() <= 0) {
          return;
        }

        if (fileMatch || cacheMap.isLoaded(path)) {
          String localPath = intent.getStringExtra("com.ixlevan.usaflorida.extra.TO_PATH");
          // The entry flag is set true here and set false by deleteEntry after the local file is
          // removed.
          cacheMap.setEntryFlag(path, true);
          cacheMap.setStatus(path, CacheItem.CacheState.DOWNLOADED);

          // if auto-play was requested, send the PendingIntent containing the audio-play intent
          boolean autoPlay = intent.getBooleanExtra("com.ixlevan.usaflorida.extra.AUTOPLAY", false);
          if (autoPlay) {
            // The PendingIntent supplied by the original caller is fired once the file is in
            // place; a cancelled PendingIntent is ignored.
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.ixlevan.usaflorida.extra.AUTOPLAY_INTENT");
            if (autoPlayIntent != null) {
              try {
                autoPlayIntent.send();
              } catch (PendingIntent.CanceledException e) {
                // nothing we can do
              }
            }
          }

          // ensure the foreground notification is decremented
          boolean needDecrement = fileMatch || isPending(path);

          // remove all pending download status for this file, since it is complete!
          if (pendingDownloads != null) {
            // needDecrement is taken above, before this removal, because isPending(path) turns
            // false once the key is gone.
            pendingDownloads.remove(path);
            if (pendingDownloads.isEmpty()) {
              // An empty set is replaced by null; markPending recreates it, and isPending treats
              // null as empty.
              pendingDownloads = null;
            }
          }

          broadcastDownloaded(path, localPath);
          if (needDecrement) {
            // At zero the map is saved if it changed and stopForeground(true) removes the
            // notification. Clamping keeps an extra terminal event from driving the count
            // negative.
            foregroundCount--;
            if (foregroundCount <= 0) {
              foregroundCount = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }

        // if this download is for a different cache file, we need to tell that one too
        if (!fileMatch) {
          // A download started for another cache file is passed to AudioCacheUpdater so it is
          // recorded there too. This runs even when the active map also had the key and was
          // updated above.
          String localPath = intent.getStringExtra("com.ixlevan.usaflorida.extra.TO_PATH");
          if (cacheFileName != null && cacheFileName.length() > 0
              && path != null && path.length() > 0
              && localPath != null && localPath.length() > 0) {
            Intent updaterIntent = new Intent("com.ixlevan.usaflorida.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                getApplicationContext(), AudioCacheUpdater.class);
            if (intent != null) {
              // Copying all original extras keeps AUTOPLAY and AUTOPLAY_INTENT, so the updater's
              // SAVED broadcast can trigger autoplay. The three putExtra calls below then override
              // the file name, key and path.
              updaterIntent.putExtras(intent.getExtras());  // copy details from original download
            }
            updaterIntent.putExtra("com.ixlevan.usaflorida.extra.AUDIO_CACHE_FILENAME", cacheFileName);  // override
            updaterIntent.putExtra("com.ixlevan.usaflorida.extra.KEY", path);
            updaterIntent.putExtra("com.ixlevan.usaflorida.extra.PATH", localPath);
            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
          }
        }
        return;
      }

      if ("com.ixlevan.usaflorida.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String path = intent.getStringExtra("com.ixlevan.usaflorida.extra.FROM_URI");
        // Progress for keys the active map does not track is not shown.
        if (path == null || path.length() <= 0 || (!fileMatch && !cacheMap.isLoaded(path))) {
          return;
        }

        long progressBytes = intent.getLongExtra("com.ixlevan.usaflorida.extra.PROGRESS_BYTES", 0);
        long totalBytes = intent.getLongExtra("com.ixlevan.usaflorida.extra.TOTAL_BYTES", 0);
        String localPath = intent.getStringExtra("com.ixlevan.usaflorida.extra.TO_PATH");

        // Keeps only the last path segment, split on '/' or, when there is no '/', on '\'. For
        // example, "/x/cache/a.mp3" becomes "a.mp3"; a name with neither separator is used whole.
        String filename = "";
        if (localPath != null) {
          filename = localPath;
          int pos = filename.lastIndexOf('/');
          if (pos < 0) {
            pos = filename.lastIndexOf('\\');
          }
          if (pos >= 0) {
            filename = filename.substring(pos + 1);
          }
        }

        // Byte counts are cast to int because setProgress takes int values; the progress bar is
        // determinate, since the last argument is false.
        Notification notify = getNotificationBuilder()
            .setContentText(filename)
            .setProgress((int) totalBytes, (int) progressBytes, false)
            .build();

        notificationManager.notify(
            R.id.audio_download_notification,
            notify);
      }

      if ("com.ixlevan.usaflorida.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String path = intent.getStringExtra("com.ixlevan.usaflorida.extra.FROM_URI");
        if (path != null && path.length() > 0 && (fileMatch || cacheMap.isLoaded(path))) {
          // The entry is marked CANCELLED even when this service did not count the download; the
          // count is lowered only for the current file or a pending key.
          cacheMap.setStatus(path, CacheItem.CacheState.CANCELLED);

          // ensure the foreground notification is decremented
          if (fileMatch || isPending(path)) {

            // remove all pending download status for this file
            if (pendingDownloads != null) {
              pendingDownloads.remove(path);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }

            foregroundCount--;
            if (foregroundCount <= 0) {
              foregroundCount = 0;
              saveIfChanged();
              stopForeground(true);
            }

          }
        }
      }

      if ("com.ixlevan.usaflorida.FileDownloader.broadcast.ERROR".equals(action)) {
        String path = intent.getStringExtra("com.ixlevan.usaflorida.extra.FROM_URI");
        // Errors for untracked keys are ignored, the same as the DOWNLOADING and PROGRESS filters.
        if (path == null || path.length() <= 0 || (!fileMatch && !cacheMap.isLoaded(path))) {
          return;
        }

        cacheMap.setStatus(path, CacheItem.CacheState.ERROR);

        String errMsg = intent.getStringExtra("com.ixlevan.usaflorida.extra.ERROR_MESSAGE");
        // A downloader-supplied message is forwarded with FILE set to the key; without one, the
        // generic error with an empty FILE is sent.
        if (errMsg != null && errMsg.length() > 0) {

          // forward the error message to local listeners
          Intent localIntent = new Intent();
          localIntent.setAction("com.ixlevan.usaflorida.AudioCache.broadcast.ERROR");
          localIntent.addCategory(Intent.CATEGORY_DEFAULT);
          localIntent.putExtra("com.ixlevan.usaflorida.extra.ERROR_MESSAGE", errMsg);
          localIntent.putExtra("com.ixlevan.usaflorida.extra.FILE", path);
          broadcastManager.sendBroadcast(localIntent);
        } else {
          broadcastError();
        }

        // ensure the foreground notification is decremented
        if (fileMatch || isPending(path)) {

          // remove all pending download status for this file
          if (pendingDownloads != null) {
            pendingDownloads.remove(path);
            if (pendingDownloads.isEmpty()) {
              pendingDownloads = null;
            }
          }

          foregroundCount--;
          if (foregroundCount <= 0) {
            foregroundCount = 0;
            saveIfChanged();
            stopForeground(true);
          }
        }
      }
    }
  }

  // Receiver instance for receiving broadcasts from AudioCacheUpdater
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // SAVED means the updater recorded a download into another cache file. Autoplay fires here
      // because the updater intent carries the original download's extras.
      if ("com.ixlevan.usaflorida.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        String key = intent.getStringExtra("com.ixlevan.usaflorida.extra.KEY");
        if (key != null && key.length() > 0) {

          String localPath = intent.getStringExtra("com.ixlevan.usaflorida.extra.PATH");

          // if auto-play was requested, send the PendingIntent containing the audio-play intent
          boolean autoPlay = intent.getBooleanExtra("com.ixlevan.usaflorida.extra.AUTOPLAY", false);
          if (autoPlay) {
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.ixlevan.usaflorida.extra.AUTOPLAY_INTENT");
            if (autoPlayIntent != null) {
              try {
                autoPlayIntent.send();
              } catch (PendingIntent.CanceledException e) {
                // nothing we can do
              }
            }
          }

          // DOWNLOADED is broadcast in both branches; the pending set and foregroundCount change
          // only when this service counted the key.
          if (isPending(key)) {

            // remove all pending download status for this file, since it is complete!
            if (pendingDownloads != null) {
              pendingDownloads.remove(key);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }

            broadcastDownloaded(key, localPath);

            // ensure the foreground notification is decremented
            foregroundCount--;
            if (foregroundCount <= 0) {
              foregroundCount = 0;
              saveIfChanged();
              stopForeground(true);
            }
          } else {
            // not a notification we were waiting for. forward it along
            broadcastDownloaded(key, localPath);
          }
        }

      } else if ("com.ixlevan.usaflorida.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        String key = intent.getStringExtra("com.ixlevan.usaflorida.extra.KEY");
        // Cancels and errors from the updater only release the foreground count for keys this
        // service marked pending; otherwise nothing happens.
        if (key != null && key.length() > 0
            && isPending(key)) {

          // remove all pending download status for this file
          if (pendingDownloads != null) {
            pendingDownloads.remove(key);
            if (pendingDownloads.isEmpty()) {
              pendingDownloads = null;
            }
          }

          foregroundCount--;
          if (foregroundCount <= 0) {
            foregroundCount = 0;
            saveIfChanged();
            stopForeground(true);
          }
        }

      } else if ("com.ixlevan.usaflorida.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        String key = intent.getStringExtra("com.ixlevan.usaflorida.extra.KEY");
        if (key != null && key.length() > 0
            && isPending(key)) {

          // remove all pending download status for this file
          if (pendingDownloads != null) {
            pendingDownloads.remove(key);
            if (pendingDownloads.isEmpty()) {
              pendingDownloads = null;
            }
          }

          foregroundCount--;
          if (foregroundCount <= 0) {
            foregroundCount = 0;
            saveIfChanged();
            stopForeground(true);
          }
        }
      }
    }
  }

  /**
   * Creates the set on first use, since it is nulled whenever it empties.
   */
  private void markPending(String key) {
    if (pendingDownloads == null) {
      pendingDownloads = new ArraySet<>();
    }
    pendingDownloads.add(key);
  }

  /**
   * Null-safe membership test: a null set or a null key gives false.
   */
  final boolean isPending(String key) {
    return pendingDownloads != null
        && key != null
        && pendingDownloads.contains(key);
  }

  /**
   * Uses the "audio_cache" channel created in onCreate on Android O and later; there the builder's
   * channel id must match an existing channel.
   */
  private NotificationCompat.Builder getNotificationBuilder() {
    String channelId = "audio_cache";

    if (notificationBuilder == null) {

      // Ongoing, with no timestamp, and alerting only once, so frequent progress updates replace
      // the text silently.
      notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), channelId)
          .setContentTitle(getString(R.string.status_downloading))
          .setCategory(Notification.CATEGORY_SERVICE)
          .setSmallIcon(android.R.drawable.stat_sys_download)
          .setTicker("")
          .setOnlyAlertOnce(true)
          .setOngoing(true)
          .setShowWhen(false);
    }

    return notificationBuilder;
  }

  /**
   * Each call adds one to foregroundCount. Repeated startForeground calls with the same id replace
   * the notification rather than stacking.
   */
  private void showForegroundNotification(Notification notification) {
    foregroundCount++;
    startForeground(
        R.id.audio_download_notification,
        notification);
  }

  /**
   * Undoes one showForegroundNotification for downloads that never started; unlike the terminal
   * handlers, it does not save the map.
   */
  private void releaseForegroundNotification() {
    foregroundCount--;
    if (foregroundCount <= 0) {
      foregroundCount = 0;
      stopForeground(true);
    }
  }

  /**
   * Ignores an empty name, a null map, or a save of the file already being saved. The map is
   * registered first so the saver service can reach it through findCacheMap under the FILENAME
   * extra.
   */
  private void startSaving(String filename, AudioCacheMap saveMap) {
    if (filename == null || filename.length() <= 0 || saveMap == null || filename.equals(savingFileName)) {
      return;
    }
    Intent intent = new Intent(this, AudioCacheSaver.class);

    registerCacheMap(filename, saveMap);

    intent.putExtra("com.ixlevan.usaflorida.extra.FILENAME", filename);

    // remember our in-progress save so we can track completion
    savingFileName = filename;

    ContextCompat.startForegroundService(this, intent);
  }

  /**
   * Saves the active map under the given name; a null or empty name does nothing.
   */
  private void saveCache(String filename) {  startSaving(filename, cacheMap);  }

  /**
   * Does nothing for an empty name or a repeat of the load in progress. The loader is started as
   * an ordinary service, not as a foreground one like the saver.
   */
  final void startLoading(String filename) {
    if (filename == null || filename.length() <= 0
        || filename.equals(loadingFileName)) {
      return;
    }

    Intent intent = new Intent(this, AudioCacheLoader.class);

    intent.putExtra("com.ixlevan.usaflorida.extra.FILENAME", filename);

    // remember our in-progress load so we can track completion
    loadingFileName = filename;

    // Only the name is sent; the result arrives later through AudioCacheLoaderReceiver.
    startService(intent);

    if (filename.equals(pendingFileName)) {
      pendingFileName = "";
    }
  }

  private void switchToFile(String filename, boolean merge) {
    // Either a fresh map is created and filled from disk, or an already registered map for
    // filename is adopted.
    AudioCacheMap newCacheMap = findCacheMap(filename);

    if (newCacheMap == null) {
      AudioCacheMap oldCacheMap = cacheMap;
      // With merge set, the old active map's entries carry into the fresh map, so they survive
      // until the disk copy arrives and is merged in onLoaded.
      cacheMap = new AudioCacheMap(defaultCacheCapacity(), deleteListener);
      if (merge && oldCacheMap != null) {
        cacheMap.mergeFrom(oldCacheMap);
      }
      cacheMap.statusListener = statusListener;
      registerCacheMap(filename, cacheMap);
      // Requested after registration, so the registry already holds the interim map under
      // filename.
      startLoading(filename);

    } else
    {

      // re-establish delete and status listeners
      newCacheMap.deleteListener = deleteListener;
      // Listeners are reattached, because a registered map may have had them cleared by an earlier
      // onDestroy.
      newCacheMap.statusListener = statusListener;

      // Merging is skipped when both are the same object; otherwise a map would be merged into
      // itself.
      if (merge && cacheMap != null && newCacheMap != cacheMap) {
        newCacheMap.mergeFrom(cacheMap);
      }
      cacheMap = newCacheMap;
    }
    // Set last. In the onLoaded path filename already equals currentFileName, so this assignment
    // changes nothing there.
    currentFileName = filename;
  }

  // strict delegation to the active cacheMap
  @Override
  public final void setEntryFlag(String key, boolean flag) {
    // This and the delegating methods below forward to the active map and fall back to a neutral
    // value when cacheMap is null, which happens only after onDestroy.
    if (cacheMap != null) {
      cacheMap.setEntryFlag(key, flag);
    }
  }

  @Override
  public final void setEntryInt(String key, int intVal) {
    if (cacheMap != null) {
      cacheMap.setEntryInt(key, intVal);
    }
  }

  @Override
  public final void setEntryIntAndStatus(String key, int intVal, CacheItem.CacheState status) {
    if (cacheMap != null) {
      cacheMap.setEntryIntAndStatus(key, intVal, status);
    }
  }

  @Override
  public final void setStatus(String key, CacheItem.CacheState status) {
    if (cacheMap != null) {
      cacheMap.setStatus(key, status);
    }
  }

  @Override
  public final CacheItem getCacheItem(String key) {
    if (cacheMap != null) {
      return cacheMap.getCacheItem(key);
    }
    // A placeholder item is returned instead of null while no map is active.
    return CacheItem.empty();
  }

  @Override
  public final boolean isLoaded(String key) {
    if (cacheMap != null) {
      return cacheMap.isLoaded(key);
    }
    return false;
  }

  @Override
  public final boolean isCached(String urlPath) {
    if (cacheMap != null) {
      return cacheMap.isCached(urlPath);
    }
    return false;
  }

  @Override
  public final String getLocalPath(String urlPath) {
    if (cacheMap != null) {
      return cacheMap.getLocalPath(urlPath);
    }
    return "";
  }

  @Override
  public final String getTempPath(String urlPath) {
    if (cacheMap != null) {
      return cacheMap.getTempPath(urlPath);
    }
    return "";
  }


  /**
   * The capacity passed to every AudioCacheMap this service creates.
   */
  static int defaultCacheCapacity() {
    return 1024;
  }

  @Override
  public String getCacheDirectory() {
    if (cacheMap != null) {
      return cacheMap.getDirectory();
    }
    return "";
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Each bind returns a new binder wrapping this service instance.
    return new ServiceBinder<>(this);
  }

  // this status listener will handle some broadcasting,
  // but also forward to the main StatusListener if there is one
  private CacheLoadState.StatusListener
      statusListener = new CacheLoadState.StatusListener() {
    // Attached to every map the service makes active. Stamping lastChangeTime here is what lets
    // hasUnsavedChanges detect any change to entry status.
    @Override
    public void onStatusChanged(String key, CacheItem.CacheState newState) {
      // record the timestamp so we know whether the cache needs saving
      lastChangeTime = System.currentTimeMillis();

      // broadcast the change
      Intent intent = new Intent();
      intent.setAction("com.ixlevan.usaflorida.AudioCache.broadcast.STATUS_CHANGE");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.ixlevan.usaflorida.extra.STATUS", newState.name());
      intent.putExtra("com.ixlevan.usaflorida.extra.FILE", key);
      // The broadcast is sent before the outside listener is called, so broadcast receivers and
      // the listener see the same state name.
      broadcastManager.sendBroadcast(intent);

      // forward the call
      if (listener != null) {
        listener.onStatusChanged(key, newState);
      }
    }
  };


  /**
   * This and the following helpers send LocalBroadcastManager intents under AudioCache actions
   * with CATEGORY_DEFAULT, matching the filters used for the service's own receivers.
   */
  final void broadcastDownloaded(String path, String localPath) {
    Intent localIntent = new Intent();
    localIntent.setAction("com.ixlevan.usaflorida.AudioCache.broadcast.DOWNLOADED");
    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    localIntent.putExtra("com.ixlevan.usaflorida.extra.FROM_URI", path);
    localIntent.putExtra("com.ixlevan.usaflorida.extra.TO_PATH", localPath);
    broadcastManager.sendBroadcast(localIntent);
  }

  final void broadcastDeleted(String path, String deletedPath) {
    Intent localIntent = new Intent();
    localIntent.setAction("com.ixlevan.usaflorida.AudioCache.broadcast.DELETED");
    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    localIntent.putExtra("com.ixlevan.usaflorida.extra.FROM_URI", path);
    localIntent.putExtra("com.ixlevan.usaflorida.extra.TO_PATH", deletedPath);
    broadcastManager.sendBroadcast(localIntent);
  }

  final void broadcastLoaded(String filename) {
    Intent localIntent = new Intent();
    localIntent.setAction("com.ixlevan.usaflorida.AudioCache.broadcast.LOADED");
    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    localIntent.putExtra("com.ixlevan.usaflorida.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(localIntent);
  }

  final void broadcastCancelled(String filename) {
    Intent localIntent = new Intent();
    localIntent.setAction("com.ixlevan.usaflorida.AudioCache.broadcast.CANCELLED");
    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    localIntent.putExtra("com.ixlevan.usaflorida.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(localIntent);
  }

  /**
   * The FILE extra is empty, so listeners can tell this generic error apart from
   * broadcastErrorMessage, which names the file or URL.
   */
  final void broadcastError() {
    Intent localIntent = new Intent();
    localIntent.setAction("com.ixlevan.usaflorida.AudioCache.broadcast.ERROR");
    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    localIntent.putExtra("com.ixlevan.usaflorida.extra.FILE", "");
    broadcastManager.sendBroadcast(localIntent);
  }

  final void broadcastErrorMessage(String fileOrUrl, String errorMessage) {
    Intent localIntent = new Intent();
    localIntent.setAction("com.ixlevan.usaflorida.AudioCache.broadcast.ERROR");
    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    localIntent.putExtra("com.ixlevan.usaflorida.extra.ERROR_MESSAGE", errorMessage);
    localIntent.putExtra("com.ixlevan.usaflorida.extra.FILE", fileOrUrl);
    broadcastManager.sendBroadcast(localIntent);
  }

  /**
   * Sent by startDownload when an entry is cached and its local file exists, in place of starting
   * a download.
   */
  private void broadcastAlreadyInCache(String fromUri, String toPath) {
    Intent localIntent = new Intent();
    localIntent.setAction("com.ixlevan.usaflorida.AudioCache.broadcast.ALREADY_IN_CACHE");
    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    localIntent.putExtra("com.ixlevan.usaflorida.extra.FROM_URI", fromUri);
    localIntent.putExtra("com.ixlevan.usaflorida.extra.TO_PATH", toPath);
    broadcastManager.sendBroadcast(localIntent);
  }

  /**
   * The static registry shared by every instance and by the loader and saver services. An empty
   * name is ignored, a null map removes the entry, and ConcurrentHashMap allows access from
   * several threads at once.
   */
  public static void registerCacheMap(String filename, AudioCacheMap map) {
    if (filename != null && filename.length() > 0) {
      if (cacheMaps == null) {
        cacheMaps = new ConcurrentHashMap<>();
      }
      if (cacheMaps != null) {
        if (map != null) {
          cacheMaps.put(filename, map);
        } else {
          cacheMaps.remove(filename);
        }
      }
    }
  }

  /**
   * Returns null for an empty name, before any map has been registered, or when the name has no
   * entry.
   */
  public static AudioCacheMap findCacheMap(String filename) {
    if (filename != null && filename.length() > 0) {
      if (cacheMaps != null) {
        return cacheMaps.get(filename);
      }
    }
    return null;
  }

  /**
   * Writes "notfound_" plus the file name into the private "AudioCacheService" preferences;
   * apply() writes to disk in the background.
   */
  private static void markNotFound(Context context, String filename) {
    if (filename != null && filename.length() > 0) {
      final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          String filename_flag = "notfound_" + filename;
          editor.putBoolean(filename_flag, true);
          editor.apply();
        }
      }
    }
  }

  /**
   * Always saves under currentFileName, and startSaving ignores an empty name, so nothing is
   * written before a file has been chosen.
   */
  private void saveIfChanged() {
    if (hasUnsavedChanges()) {
      startSaving(currentFileName, cacheMap);
    }
  }

  /**
   * Example: a change at 2000 ms after a save at 1500 ms returns true; a save at 2500 ms makes it
   * false.
   */
  private boolean hasUnsavedChanges() {
    return lastChangeTime > lastSaveTime;
  }

  @Override
  public void onCreate() {
    super.onCreate();

    broadcastManager = LocalBroadcastManager.getInstance(this);
    notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

    // Notification channels exist only from Android O; the channel is low importance, hidden on
    // the lock screen, and has no badge, lights or vibration.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      final String channelId = "audio_cache";
      NotificationChannel channel = new NotificationChannel(channelId,
          getString(R.string.audio_manager_notification_channel),
          NotificationManager.IMPORTANCE_LOW);

      // Configure the notification channel.
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);
      notificationManager.createNotificationChannel(channel);
    }

    // Ensures a usable map whether the field initializer ran or the map is the EMPTY sentinel,
    // then attaches statusListener so changes are stamped and broadcast.
    if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
      cacheMap = new AudioCacheMap(defaultCacheCapacity(), deleteListener);
    }

    cacheMap.statusListener = statusListener;

    // register a receiver for local broadcasts from AudioCacheSaver
    if (saverReceiver == null) {
      IntentFilter localFilter = new IntentFilter("com.ixlevan.usaflorida.AudioCacheSaver.broadcast.SAVED");
      localFilter.addAction("com.ixlevan.usaflorida.AudioCacheSaver.broadcast.CANCELLED");
      localFilter.addAction("com.ixlevan.usaflorida.AudioCacheSaver.broadcast.ERROR");
      localFilter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      if (saverReceiver != null) {
        broadcastManager.registerReceiver(saverReceiver, localFilter);
        // The in-progress names are reset when the receivers are registered, so no save or load is
        // considered running at start.
        savingFileName = "";
      }
    }

    // register a receiver for local broadcasts from AudioCacheLoader
    if (loaderReceiver == null) {
      IntentFilter localFilter = new IntentFilter("com.ixlevan.usaflorida.AudioCacheLoader.broadcast.LOADED");
      localFilter.addAction("com.ixlevan.usaflorida.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      localFilter.addAction("com.ixlevan.usaflorida.AudioCacheLoader.broadcast.CANCELLED");
      localFilter.addAction("com.ixlevan.usaflorida.AudioCacheLoader.broadcast.ERROR");
      localFilter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      if (loaderReceiver != null) {
        broadcastManager.registerReceiver(loaderReceiver, localFilter);
        loadingFileName = "";
      }
    }

    // register a receiver for local broadcasts from FileDownloader
    if (downloaderReceiver == null) {
      IntentFilter localFilter = new IntentFilter("com.ixlevan.usaflorida.FileDownloader.broadcast.DOWNLOADED");
      localFilter.addAction("com.ixlevan.usaflorida.FileDownloader.broadcast.DOWNLOADING");
      localFilter.addAction("com.ixlevan.usaflorida.FileDownloader.broadcast.PROGRESS");
      localFilter.addAction("com.ixlevan.usaflorida.FileDownloader.broadcast.CANCELLED");
      localFilter.addAction("com.ixlevan.usaflorida.FileDownloader.broadcast.ERROR");
      localFilter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null) {
        broadcastManager.registerReceiver(downloaderReceiver, localFilter);
      }
    }

    // register a receiver for local broadcasts from AudioCacheUpdater
    if (updaterReceiver == null) {
      IntentFilter localFilter = new IntentFilter("com.ixlevan.usaflorida.AudioCacheUpdater.broadcast.SAVED");
      localFilter.addAction("com.ixlevan.usaflorida.AudioCacheUpdater.broadcast.CANCELLED");
      localFilter.addAction("com.ixlevan.usaflorida.AudioCacheUpdater.broadcast.ERROR");
      localFilter.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      if (updaterReceiver != null) {
        broadcastManager.registerReceiver(updaterReceiver, localFilter);
      }
    }
  }

  /**
   * Receivers are removed first so no broadcast arrives during teardown. saveIfChanged runs while
   * cacheMap is still set, and the listeners are then detached from the map, which stays in the
   * static registry.
   */
  @Override
  public void onDestroy() {
    if (downloaderReceiver != null) {
      broadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (saverReceiver != null) {
      broadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFileName = "";
    }
    if (loaderReceiver != null) {
      broadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFileName = "";
    }
    if (updaterReceiver != null) {
      broadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }

    saveIfChanged();
    if (cacheMap != null) {
      cacheMap.statusListener = null;
      cacheMap.deleteListener = null;
    }
    cacheMap = null;
    super.onDestroy();
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
  }

  /**
   * Dispatches start actions; START and SET_ITEM do nothing. START_NOT_STICKY means the system
   * does not recreate the service after killing it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String action = intent.getAction();
    if (action.equals("com.ixlevan.usaflorida.AudioCache.action.START")) {
      // nothing involved
    } else if (action.equals("com.ixlevan.usaflorida.AudioCache.action.SAVE_CACHE")) {
      final String filename = intent.
          getStringExtra("com.ixlevan.usaflorida.extra.FILENAME");
      // Falls back to currentFileName when no FILENAME extra is given; when both are empty saveAs
      // is null and saveCache does nothing.
      String saveAs = (filename != null && filename.length() > 0) ?
          filename :
            (currentFileName != null && currentFileName.length() > 0) ?
                currentFileName : null;

      final boolean onlyIfModified =
          intent.getBooleanExtra("com.ixlevan.usaflorida.extra.ONLY_IF_CHANGED", false);

      // With ONLY_IF_CHANGED set, the save runs only when hasUnsavedChanges is true; otherwise it
      // always runs.
      if (!onlyIfModified || hasUnsavedChanges()) {
        saveCache(saveAs);
      }

    } else if (action.equals("com.ixlevan.usaflorida.AudioCache.action.LOAD_CACHE")) {
      String filename = intent.
              getStringExtra("com.ixlevan.usaflorida.extra.FILENAME");
      final String loadAs = (filename != null && filename.length() > 0) ?
              filename :
              (currentFileName != null && currentFileName.length() > 0) ?
                      currentFileName : null;

      // Uses the same fallback to currentFileName; startLoading ignores a null name.
      startLoading(loadAs);

    }  else if (action.equals("com.ixlevan.usaflorida.AudioCache.action.SET_ITEM")) {
      // nothing involved
    } else if (action.equals("com.ixlevan.usaflorida.AudioCache.action.DOWNLOAD")) {
      final String fromUri = intent.
          getStringExtra("com.ixlevan.usaflorida.extra.FROM_URI");
      final boolean overwrite = intent.
          getBooleanExtra("com.ixlevan.usaflorida.extra.OVERWRITE", false);
      final boolean autoplay = intent.
          getBooleanExtra("com.ixlevan.usaflorida.extra.AUTOPLAY", false);
      final PendingIntent autoPlayIntent = intent.
          getParcelableExtra("com.ixlevan.usaflorida.extra.AUTOPLAY_INTENT");
      startDownload(fromUri, overwrite, autoplay, autoPlayIntent);
    } else if (action.equals("com.ixlevan.usaflorida.AudioCache.action.DELETE")) {
      String fromUri = intent.
          getStringExtra("com.ixlevan.usaflorida.extra.FROM_URI");
      deleteEntry(fromUri);
    }

    return START_NOT_STICKY;
  }

  /**
   * Plain download with no overwrite and no autoplay.
   */
  public final boolean download(String fromUrlOrUri) {
    return startDownload(fromUrlOrUri, false, false, null);
  }

  /**
   * Returns true when the download is already pending, the file is already cached, or a download
   * was started; returns false for a bad argument, no active map, or a download not allowed by
   * NetworkState.
   */
  public final boolean startDownload(
      String fromUrlOrUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {

    // A repeat request for a pending key returns before the count is raised, so each key is
    // counted once.
    if (isPending(fromUrlOrUri)) {
      return true;  // the download was started previously
    }

    // show a foreground notification for this download;
    // it will be replaced when the progress notification arrives.
    Notification notification = getNotificationBuilder()
        .setContentText("")
        .build();

    // The notification is shown and foregroundCount raised before the argument, cache and network
    // checks. Calls that return early below lower the count again.
    showForegroundNotification(notification);

    // Each early return below calls releaseForegroundNotification to cancel the increment just
    // made.
    if (cacheMap == null || fromUrlOrUri == null || fromUrlOrUri.length() <= 0) {
      releaseForegroundNotification();
      return false;
    }

    // unless overwriting, use the already cached file if it exists
    if (!overwrite && cacheMap.isCached(fromUrlOrUri)) {

      String localPath = cacheMap.getLocalPath(fromUrlOrUri);

      // An entry that claims to be cached but whose file is missing falls through and is
      // downloaded again.
      if (new File(localPath).exists()) {
        cacheMap.setStatus(fromUrlOrUri, CacheItem.CacheState.READY);

        // broadcast that it's already cached
        broadcastAlreadyInCache(fromUrlOrUri, localPath);

        releaseForegroundNotification();
        return true;
      }
    }

    // The network check comes after the cache check, so cached files are reported even when
    // downloads are not allowed.
    if (!NetworkState.isDownloadAllowed()) {
      releaseForegroundNotification();
      return false;
    }
    // Setting QUEUED fires statusListener, which stamps a change and broadcasts STATUS_CHANGE.
    cacheMap.setStatus(fromUrlOrUri, CacheItem.CacheState.QUEUED);

    // if the output directory doesn't exist, create it
    new File(cacheMap.getDirectory()).mkdirs();

    // create a temp file path to download into
    String tempPath = cacheMap.createTempPath(fromUrlOrUri);
    // The temp path is stored in the entry, while the downloader receives the final local path as
    // TO_PATH.
    cacheMap.setTempPath(fromUrlOrUri, tempPath);

    Intent intent = new Intent(this, FileDownloader.class);

    intent.putExtra("com.ixlevan.usaflorida.extra.FROM_URI", fromUrlOrUri);
    intent.putExtra("com.ixlevan.usaflorida.extra.TO_PATH", cacheMap.getLocalPath(fromUrlOrUri));
    intent.putExtra("com.ixlevan.usaflorida.extra.ACCEPT_HEADER", "audio/*");
    intent.putExtra("com.ixlevan.usaflorida.extra.AUTOPLAY", autoplay);
    // Tags the download with the file that was current when it started; the receiver compares this
    // with currentFileName to decide whether to route the result through AudioCacheUpdater.
    intent.putExtra("com.ixlevan.usaflorida.extra.AUDIO_CACHE_FILENAME", currentFileName);
    intent.putExtra("com.ixlevan.usaflorida.extra.TIMESTAMP", System.currentTimeMillis());
    if (autoplayIntent != null) {
      intent.putExtra("com.ixlevan.usaflorida.extra.AUTOPLAY_INTENT", autoplayIntent);
    }
    intent.putExtra("com.ixlevan.usaflorida.extra.OVERWRITE", false);

    // reject downloads that come back as HTML pages
    ArrayList<String> mimeTypes = new ArrayList<>();
    // Responses with a text/html MIME type are listed as unacceptable to the downloader.
    mimeTypes.add("text/html");
    intent.putStringArrayListExtra("com.ixlevan.usaflorida.extra.UNACCEPTABLE_MIME_TYPES",
        mimeTypes);

    startService(intent);
    // Marked after the downloader is started; the DOWNLOADED, CANCELLED and ERROR handlers use
    // this mark to lower foregroundCount.
    markPending(fromUrlOrUri);

    return true;
  }

  /**
   * Returns false without a map, with an empty key, when NetworkState disallows downloads, or when
   * the key is not cached. Otherwise it returns true before any background deletion has finished.
   */
  public final boolean deleteEntry(String filePathOrUrl) {

    if (cacheMap == null ||
        filePathOrUrl == null || filePathOrUrl.length() <= 0 ||
            !NetworkState.isDownloadAllowed()  || !cacheMap.isCached(filePathOrUrl)) {
      return false;
    }

    final String localPath = cacheMap.getLocalPath(filePathOrUrl);
    if (localPath != null && localPath.length() > 0) {

      // delete the file in the background
      if (new File(localPath).exists()) {
        final String key = filePathOrUrl;
        FileDeleter.DeleteCallback callback = new FileDeleter.DeleteCallback() {
          @Override
          public void onDeleteResult(boolean result) {
            // Runs when the background delete completes: the entry flag is cleared and the status
            // reset to READY before DELETED is broadcast.
            if (result) {
              cacheMap.setEntryFlag(key, false);
              cacheMap.setStatus(key, CacheItem.CacheState.READY);
              broadcastDeleted(key, localPath);
            } else {
              broadcastErrorMessage(key,
                  getString(R.string.unable_to_delete_file, localPath));
            }
          }
        };
        FileDeleter fileDeleter = new FileDeleter(callback);
        fileDeleter.execute(new String[]{localPath});
      } else {
        // When the file is already gone, the entry is reset at once and no DELETED broadcast is
        // sent.
        cacheMap.setEntryFlag(filePathOrUrl, false);
        cacheMap.setStatus(filePathOrUrl, CacheItem.CacheState.READY);
      }

    }
    return true;
  }

  // loads another cache file and merges it into the current one, then deletes it
  public final void loadInBackground(String fileName) {
    // The notfound_ flag set by markNotFound after a merge or a missing file keeps the same file
    // from being loaded again.
    if (fileName.length() > 0) {
      boolean notFound = false;

      // if the file has already been merged or failed to load, then don't re-load.
      if (fileName.length() > 0) {
        final SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs != null) {
          String filename_flag = "notfound_" + fileName;
          notFound = prefs.getBoolean(filename_flag, false);
        }
      }

      if (!notFound) {
        // The current file is not loaded as a merge source; the result comes back through onLoaded
        // with MERGE_AND_DELETE set.
        if (!fileName.equals(currentFileName)) {
          Intent intent = new Intent(this, AudioCacheLoader.class);

          intent.putExtra("com.ixlevan.usaflorida.extra.FILENAME", fileName);
          intent.putExtra("com.ixlevan.usaflorida.extra.MERGE_AND_DELETE", true);

          startService(intent);
        }
      }
    }
  }

  // switches to another cache file, saving the current one first
  public final void setCurrentFile(String fileName) {
    // On the first choice of file, the existing map is merged into the new one. Later switches
    // register and save the old file first and switch without merging, so the files stay separate.
    if (fileName.length() > 0) {
      if (cacheMap != null) {
        if (fileName.equals(currentFileName)) {
          return;
        }
        if (currentFileName == null || currentFileName.length() <= 0) {
          switchToFile(fileName, true);
          return;
        }
        registerCacheMap(currentFileName, cacheMap);
        saveCache(currentFileName);
      }
      // Also reached when cacheMap is null, and then a fresh map is created for fileName.
      switchToFile(fileName, false);
    }
  }

  @Override
  public boolean onUnbind(Intent intent) {
    // Returning true asks the system to call onRebind when clients bind again.
    return true;
  }

  // cancel a queued or running download
  public final void cancelDownload(String urlPath) {
    // Only QUEUED or DOWNLOADING entries are cancelled; the outcome comes back as a FileDownloader
    // CANCELLED broadcast, which sets the status and releases the foreground count.
    if (cacheMap != null && urlPath != null && urlPath.length() > 0) {
      CacheItem.CacheState state = cacheMap.getStatus(urlPath);

      if ((state == CacheItem.CacheState.QUEUED) ||
          (state == CacheItem.CacheState.DOWNLOADING)) {

        Intent cancelIntent =
            new Intent("com.ixlevan.usaflorida.FileDownloader.action.CANCEL", null,
                getApplicationContext(), FileDownloader.class);
        cancelIntent.putExtra("com.ixlevan.usaflorida.extra.FROM_URI", urlPath);
        final long currentTime = System.currentTimeMillis();
        cancelIntent.putExtra("com.ixlevan.usaflorida.extra.TIMESTAMP", currentTime);
        cancelIntent.putExtra("com.ixlevan.usaflorida.extra.AUDIO_CACHE_FILENAME", currentFileName);
        startService(cancelIntent);
      }
    }
  }

}

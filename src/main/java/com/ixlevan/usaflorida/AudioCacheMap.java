package com.ixlevan.usaflorida;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The entries of one cache file, keyed by track URL, in least recently used order. When the map
 * grows past its capacity the oldest entry is dropped and its downloaded file deleted.
 * Access is synchronized: the cache service changes the map on the main thread and the stations'
 * cache-sync tasks on theirs, while AudioCacheSaver writes it on its worker thread.
 */
public class AudioCacheMap {

  /**
   * Told of each file deleted when its entry is dropped, and whether the delete succeeded.
   */
  public interface DeleteListener {
    void onFileDeleted(String cacheKey, String path, boolean success);
  }

  static final AudioCacheMap EMPTY = new AudioCacheMap();

  DeleteListener deleteListener;
  CacheLoadState.StatusListener statusListener;

  private final int capacity;
  private final LinkedHashMap<String, CacheItem> items;

  public AudioCacheMap() {
    this(AudioCacheService.defaultCacheCapacity(), null);
  }

  public AudioCacheMap(int capacity, DeleteListener deleteListener) {
    this.capacity = capacity;
    this.deleteListener = deleteListener;
    this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
      @Override
      protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
        if (size() <= AudioCacheMap.this.capacity) {
          return false;
        }
        File file = new File(getDirectory(), eldest.getValue().fileName);
        if (file.exists()) {
          boolean success = file.delete();
          if (AudioCacheMap.this.deleteListener != null) {
            AudioCacheMap.this.deleteListener.onFileDeleted(eldest.getKey(), file.getPath(), success);
          }
        }
        return true;
      }
    };
  }

  // the entry for a key, created with its own file name when there is none
  private CacheItem entry(String key) {
    CacheItem item = items.get(key);
    if (item == null) {
      item = new CacheItem();
      // the hash keeps apart tracks whose URLs end in the same name
      String name = Uri.parse(key).getLastPathSegment();
      item.fileName = Integer.toHexString(key.hashCode()) + (name != null ? "_" + name : "");
      items.put(key, item);
    }
    return item;
  }

  /**
   * Copies every entry of the other map into this one; the other map's entries win.
   */
  public void mergeFrom(AudioCacheMap other) {
    Map<String, CacheItem> copy;
    synchronized (other) {
      copy = new LinkedHashMap<>(other.items);
    }
    synchronized (this) {
      items.putAll(copy);
    }
  }

  public synchronized boolean isLoaded(String key) {
    return items.containsKey(key);
  }

  public synchronized void setEntryFlag(String key, boolean flag) {
    entry(key).pinned = flag;
  }

  public synchronized void setEntryInt(String key, int intVal) {
    entry(key).progress = intVal;
  }

  public synchronized void setEntryIntAndStatus(String key, int intVal, CacheItem.CacheState status) {
    entry(key).progress = intVal;
    setStatus(key, status);
  }

  public synchronized void setStatus(String key, CacheItem.CacheState status) {
    entry(key).state = status;
    if (statusListener != null) {
      statusListener.onStatusChanged(key, status);
    }
  }

  public synchronized CacheItem.CacheState getStatus(String key) {
    CacheItem item = items.get(key);
    return (item != null) ? item.state : CacheItem.CacheState.NONE;
  }

  public synchronized CacheItem getCacheItem(String key) {
    CacheItem item = items.get(key);
    return (item != null) ? item : CacheItem.empty();
  }

  // true once the entry's file has been downloaded
  public synchronized boolean isCached(String key) {
    CacheItem item = items.get(key);
    return item != null && item.pinned;
  }

  /**
   * The full path of a key's file in the cache folder. The stations also pass an entry's fileName
   * here: a name that is not a key is taken as the name of a file in the folder.
   */
  public synchronized String getLocalPath(String keyOrFileName) {
    CacheItem item = items.get(keyOrFileName);
    return new File(getDirectory(), (item != null) ? item.fileName : keyOrFileName).getPath();
  }

  // records a file downloaded elsewhere for the key
  public synchronized void setPath(String key, String path) {
    entry(key).fileName = new File(path).getName();
  }

  // FileDownloader writes into this path and renames it to the local path when done
  public String createTempPath(String key) {
    return getLocalPath(key) + ".tmp";
  }

  public synchronized void setTempPath(String key, String path) {
    entry(key).tempPath = path;
  }

  public synchronized String getTempPath(String key) {
    CacheItem item = items.get(key);
    return (item != null) ? item.tempPath : "";
  }

  /**
   * The cache folder, inside the app's cache directory: Android sets java.io.tmpdir to that
   * directory in every app process, so no Context is needed here.
   */
  public String getDirectory() {
    return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
  }

  /**
   * Reads the named file from the app's files folder into this map. A missing file throws
   * FileNotFoundException. A cancelled load stops between entries.
   */
  public void load(Context context, String fileName, CancellableTask task) throws IOException {
    DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)));
    try {
      for (int count = in.readInt(); count > 0 && !task.isCancelled(); --count) {
        String key = in.readUTF();
        CacheItem item = new CacheItem();
        item.fileName = in.readUTF();
        item.state = CacheItem.CacheState.valueOf(in.readUTF());
        item.pinned = in.readBoolean();
        item.progress = in.readInt();
        synchronized (this) {
          items.put(key, item);
        }
      }
    } finally {
      in.close();
    }
  }

  /**
   * Writes this map to the named file in the app's files folder. The data goes to a temporary
   * file first, which replaces the old file only when the save was not cancelled.
   */
  public void save(Context context, String fileName, CancellableTask task) throws IOException {
    Map<String, CacheItem> copy;
    synchronized (this) {
      copy = new LinkedHashMap<>(items);
    }
    File file = context.getFileStreamPath(fileName);
    File temp = new File(file.getPath() + ".tmp");
    DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)));
    try {
      out.writeInt(copy.size());
      for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
        if (task.isCancelled()) {
          break;
        }
        CacheItem item = entry.getValue();
        out.writeUTF(entry.getKey());
        out.writeUTF(item.fileName);
        out.writeUTF(item.state.name());
        out.writeBoolean(item.pinned);
        out.writeInt(item.progress);
      }
    } finally {
      out.close();
    }
    if (task.isCancelled()) {
      temp.delete();
    } else if (!temp.renameTo(file)) {
      throw new IOException("Unable to replace " + file);
    }
  }
}

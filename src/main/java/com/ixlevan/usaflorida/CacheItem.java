package com.ixlevan.usaflorida;

/**
 * One entry of an AudioCacheMap, keyed by the track's URL: the track's download or playback
 * state, the name of its file in the cache folder and whether that file is downloaded.
 */
public class CacheItem {

  public enum CacheState {
    NONE,
    QUEUED,
    DOWNLOADING,
    DOWNLOADED,
    READY,
    CANCELLED,
    ERROR,
    PLAYING,
    STREAMING,
    PAUSED,
    STOPPED
  }

  public CacheState state = CacheState.NONE;

  // name of the track's file in the cache folder (see AudioCacheMap.getLocalPath)
  public String fileName = "";

  // set when the file has been downloaded, cleared when it is deleted
  public boolean pinned;

  // the stored playback progress of the track
  int progress;

  // the file a running download writes into
  String tempPath = "";

  public static CacheItem empty() {
    return new CacheItem();
  }
}

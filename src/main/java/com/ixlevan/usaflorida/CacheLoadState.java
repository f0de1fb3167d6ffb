package com.ixlevan.usaflorida;

/**
 * Access to the entries of the cache file in use, keyed by track URL.
 */
public interface CacheLoadState {

  /**
   * Told of every state set on an entry, with the entry's key.
   */
  interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheState newState);
  }

  void setEntryFlag(String key, boolean flag);

  void setEntryInt(String key, int intVal);

  void setEntryIntAndStatus(String key, int intVal, CacheItem.CacheState status);

  void setStatus(String key, CacheItem.CacheState status);

  CacheItem getCacheItem(String key);

  boolean isLoaded(String key);

  boolean isCached(String urlPath);

  String getLocalPath(String urlPath);

  String getTempPath(String urlPath);

  String getCacheDirectory();
}

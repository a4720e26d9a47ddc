/*
 * Per-URI cache bookkeeping: file paths, the downloaded flag, progress and status, plus one status
 * listener. AudioCacheMap implements it over an in-memory map.
 */
package com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru;

/**
 * The audio cache's items, each under the URI that it was downloaded from.
 */
public interface CacheStore
{
  boolean contains(String uri);

  /**
   * Returns a new path under getDirectory() on every call.
   */
  String createFilePath(String uri);

  String getDirectory();

  String getFilePath(String uri);

  CacheItem getItem(String uri);

  CacheItem.CacheItemStatus getStatus(String uri);

  /**
   * In AudioCacheMap this is the file path plus ".tmp", or empty when no path is set.
   */
  String getTempPath(String uri);

  /**
   * True once the item's file has been downloaded.
   */
  boolean isCached(String uri);

  void setDownloaded(String uri, boolean downloaded);

  void setFilePath(String uri, String filePath);

  /**
   * The listener is told of every status change.
   */
  void setListener(CacheStatusListener listener);

  void setProgress(String uri, int progress);

  void setProgress(String uri, int progress, CacheItem.CacheItemStatus status);

  void setStatus(String uri, CacheItem.CacheItemStatus status);
}

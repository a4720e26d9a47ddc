/*
 * A plain mutable record with public fields; a new item has an empty path, is not downloaded, has
 * progress zero and has status NONE.
 */
package com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru;

/**
 * One cached file: where it is, whether it has been downloaded, and how far a download got.
 */
public class CacheItem
{
  public enum CacheItemStatus
  {
    NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
  }

  public String filePath = "";
  public boolean downloaded;
  public int progress;
  public CacheItemStatus status = CacheItemStatus.NONE;

  /**
   * An item that is in no store.
   */
  public static CacheItem empty()
  {
    return new CacheItem();
  }
}

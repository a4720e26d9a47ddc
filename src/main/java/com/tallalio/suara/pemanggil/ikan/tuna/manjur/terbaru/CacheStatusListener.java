/*
 * Callback that receives the new status of one URI's cache item.
 */
package com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru;

public interface CacheStatusListener
{
  void onStatusChanged(String uri, CacheItem.CacheItemStatus status);
}

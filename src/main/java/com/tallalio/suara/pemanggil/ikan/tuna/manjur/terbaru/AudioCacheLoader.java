/*
 * Loads a saved audio cache map from the app's private files in an IntentService and announces the
 * outcome by broadcast. onDestroy sets a volatile flag on the main thread, and the worker checks
 * it only after the whole file has been read. A late cancel therefore throws away a finished map;
 * it does not cut the read short.
 */
package com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads FILENAME, written by AudioCacheSaver, back into an AudioCacheMap on a worker thread, and
 * replies with an AudioCacheLoader broadcast: LOADED with the map under AUDIO_CACHE, ERROR when
 * the file is missing or unreadable, or CANCELLED when the service is destroyed while it reads.
 */
public class AudioCacheLoader extends IntentService
{
  private static final String EXTRA = "com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru.extra.";

  private volatile boolean cancelled;

  public AudioCacheLoader()
  {
    super("AudioCacheLoader");
  }

  @Override
  public void onDestroy()
  {
    this.cancelled = true;
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    String filename = intent.getStringExtra(EXTRA + "FILENAME");
    Intent reply = new Intent();
    reply.addCategory(Intent.CATEGORY_DEFAULT);
    // The reply carries the requested file name in every outcome, so a receiver can match it to
    // its request.
    reply.putExtra(EXTRA + "FILENAME", filename);
    String result;
    try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename))))
    {
      AudioCacheMap map = AudioCacheMap.read(in);
      if (this.cancelled)
        result = "CANCELLED";
      else
      {
        result = "LOADED";
        reply.putExtra(EXTRA + "AUDIO_CACHE", map);
      }
    }
    catch (IOException e)
    {
      result = "ERROR";
    }
    // The action ends with the outcome word, and only a LOADED reply has the AUDIO_CACHE extra.
    reply.setAction("com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru.AudioCacheLoader.broadcast." + result);
    sendBroadcast(reply);
  }
}

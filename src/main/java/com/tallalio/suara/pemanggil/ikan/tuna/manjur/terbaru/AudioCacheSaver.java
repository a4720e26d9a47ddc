/*
 * Saves an audio cache map that arrives in an intent to the app's private files. It writes
 * FILENAME.tmp and renames it over FILENAME only when the write finished and no destroy came in.
 * onDestroy sets the volatile flag on the main thread, and the worker reads it once, after the
 * stream has closed.
 */
package com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map to FILENAME among the app's private files on a worker thread, and
 * replies with an AudioCacheSaver broadcast: SAVED, ERROR, or CANCELLED when the service is
 * destroyed while it writes. The map goes to a temporary file first, so a failed or cancelled save
 * leaves the previous file whole.
 */
public class AudioCacheSaver extends IntentService
{
  private static final String EXTRA = "com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru.extra.";

  private volatile boolean cancelled;

  public AudioCacheSaver()
  {
    super("AudioCacheSaver");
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
    AudioCacheMap map = intent.getParcelableExtra(EXTRA + "AUDIO_CACHE");
    String tempName = filename + ".tmp";
    String result = "SAVED";
    try
    {
      try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(tempName, MODE_PRIVATE))))
      {
        map.write(out);
      }
      if (this.cancelled)
        result = "CANCELLED";
      else if (!getFileStreamPath(tempName).renameTo(getFileStreamPath(filename)))
        throw new IOException("Unable to rename " + tempName + " to " + filename);
    }
    catch (IOException e)
    {
      e.printStackTrace();
      result = "ERROR";
    }
    // The temporary file is deleted after every outcome. After a successful rename it no longer
    // exists, so this matters only for a cancel or an error.
    deleteFile(tempName);
    Intent reply = new Intent("com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru.AudioCacheSaver.broadcast." + result);
    reply.addCategory(Intent.CATEGORY_DEFAULT);
    // The reply names the file in every outcome, so replies for different files can be told apart.
    reply.putExtra(EXTRA + "FILENAME", filename);
    sendBroadcast(reply);
  }
}

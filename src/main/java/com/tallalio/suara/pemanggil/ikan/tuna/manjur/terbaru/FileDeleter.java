/*
 * Deletes files on a new thread for each execute call, then hands the combined result to a
 * callback on the main looper.
 */
package com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru;

import android.os.Handler;
import android.os.Looper;

import java.io.File;

/**
 * Deletes files on a background thread, then reports on the main thread whether all of them were
 * deleted.
 */
public class FileDeleter
{
  public interface DeleteCallback
  {
    void onResult(boolean success);
  }

  private final DeleteCallback callback;
  private final Handler handler = new Handler(Looper.getMainLooper());

  public FileDeleter(DeleteCallback callback)
  {
    this.callback = callback;
  }

  public void execute(final String... paths)
  {
    new Thread(() ->
    {
      boolean success = true;
      for (String path : paths)
        success &= new File(path).delete();
      final boolean result = success;
      this.handler.post(() -> this.callback.onResult(result));
    }).start();
  }
}

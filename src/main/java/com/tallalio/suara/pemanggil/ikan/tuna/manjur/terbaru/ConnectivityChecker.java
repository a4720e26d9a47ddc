/*
 * Static helper that reports whether any network is connected right now, using a context stored
 * once by init.
 */
package com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network. AudioCacheService hands it the app's context
 * when it is created.
 */
public final class ConnectivityChecker
{
  private static Context context;

  static void init(Context context)
  {
    // Only the application context is kept, so the static field holds no activity or service.
    // isConnected needs init to have run first.
    ConnectivityChecker.context = context.getApplicationContext();
  }

  public static boolean isConnected()
  {
    ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo info = manager.getActiveNetworkInfo();
    return (info != null) && (info.isConnected());
  }
}

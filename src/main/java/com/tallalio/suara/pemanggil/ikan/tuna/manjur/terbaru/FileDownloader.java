/*
 * Fetches one URL per intent into a local file in an IntentService. Non-200 replies and listed
 * content types are refused before any bytes are written. Every broadcast carries FROM_URI, and
 * its action ends with the stage reached. onDestroy sets a volatile flag on the main thread, and
 * the copy loop checks it before each read, so a cancel stops within one buffer and the partial
 * file is then removed.
 */
package com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI over HTTP into TO_PATH on a worker thread, and replies with FileDownloader
 * broadcasts: DOWNLOADING, then DOWNLOADED, ERROR, or CANCELLED when the service is destroyed
 * before the file is complete or TO_PATH exists and OVERWRITE is false.
 */
public class FileDownloader extends IntentService
{
  private static final String EXTRA = "com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru.extra.";
  private static final String BROADCAST = "com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru.FileDownloader.broadcast.";

  private volatile boolean cancelled;

  public FileDownloader()
  {
    super("FileDownloader");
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
    String uri = intent.getStringExtra(EXTRA + "FROM_URI");
    String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
    String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
    boolean autoplay = intent.getBooleanExtra(EXTRA + "AUTOPLAY", false);
    ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
    File file = new File(toPath);
    // This check runs before any network access, so an existing file with OVERWRITE false costs no
    // request.
    if ((!intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) && (file.exists()))
    {
      sendBroadcast(reply("CANCELLED", uri));
      return;
    }
    HttpURLConnection connection = null;
    try
    {
      connection = (HttpURLConnection)new URL(uri).openConnection();
      if (accept != null)
        connection.setRequestProperty("Accept", accept);
      int code = connection.getResponseCode();
      // Any code other than 200 goes to the catch block and ends as an ERROR broadcast that
      // carries this message.
      if (code != HttpURLConnection.HTTP_OK)
        throw new IOException("HTTP " + code + " from " + uri);
      // UNACCEPTABLE_MIME_TYPES entries must be lower case and carry no parameters to match:
      // "Audio/MPEG; charset=x" is looked up as "audio/mpeg". A missing content type is never
      // rejected.
      String type = connection.getContentType();
      // A content type is compared without its parameters, such as charset.
      if ((type != null) && (unacceptable != null) && (unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))))
        throw new IOException("Unacceptable content type " + type + " from " + uri);
      // DOWNLOADING is sent only after the status and type checks pass, and before the output file
      // is opened.
      sendBroadcast(reply("DOWNLOADING", uri).putExtra(EXTRA + "TO_PATH", toPath));
      byte[] buffer = new byte[8192];
      try (InputStream in = connection.getInputStream(); OutputStream out = new BufferedOutputStream(new FileOutputStream(file)))
      {
        int count;
        // cancelled is tested before each read, so a cancel ends the copy between buffers. Both
        // streams close when the block exits, in either case.
        while ((!this.cancelled) && ((count = in.read(buffer)) != -1))
          out.write(buffer, 0, count);
      }
      if (this.cancelled)
      {
        file.delete();
        sendBroadcast(reply("CANCELLED", uri));
        return;
      }
      sendBroadcast(reply("DOWNLOADED", uri).putExtra(EXTRA + "TO_PATH", toPath).putExtra(EXTRA + "AUTOPLAY", autoplay));
    }
    catch (IOException e)
    {
      // Whatever is at TO_PATH is deleted here, so no partial file survives an error.
      file.delete();
      sendBroadcast(reply("ERROR", uri).putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
    }
    finally
    {
      if (connection != null)
        connection.disconnect();
    }
  }

  private static Intent reply(String action, String uri)
  {
    Intent intent = new Intent(BROADCAST + action);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA + "FROM_URI", uri);
    return intent;
  }
}

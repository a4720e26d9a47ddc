/*
 * Runs an Android service that keeps a per-URI audio cache store and drives downloads, deletions,
 * saves and loads of that store through other services and broadcasts. Requests come in as
 * start-command actions or as direct calls to its public methods. Each request hands work to
 * FileDownloader, FileDeleter, AudioCacheSaver or AudioCacheLoader, and the matching inner
 * receiver turns their result broadcasts into store updates and AudioCache broadcasts. Saves and
 * loads are tracked by flags and file names, and a load asked for during a save waits in
 * pendingFileName. Status changes reported by the store go out both as STATUS_CHANGE broadcasts
 * and to one optional listener. After onDestroy the store is null, and the CacheStore methods
 * return neutral defaults.
 */
package com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements CacheStore by passing each call to cacheStore, so callers can use the service as the
 * store itself. A load replaces that object and onDestroy drops it, which is why every
 * pass-through checks it for null.
 */
public class AudioCacheService extends Service
  implements CacheStore
{
  /**
   * Name of the file the current store was loaded from. It stays empty until a load succeeds, and
   * onDestroy saves back to it; since saveCache ignores empty names, no load means no save on
   * shutdown.
   */
  String cacheFileName = "";
  /**
   * Starts as a fresh map. AudioCacheLoaderReceiver replaces the whole object with the loaded one,
   * and onDestroy sets it to null.
   */
  CacheStore cacheStore = new AudioCacheMap();
  private final Handler handler = new Handler();
  /**
   * The single external listener given through setListener. It is not handed to the store; the
   * store instead gets an internal listener that broadcasts first and then calls this one.
   */
  private CacheStatusListener listener;
  private AudioCacheLoaderReceiver loaderReceiver;
  private boolean loading;
  /**
   * Name of the load in flight, or empty when none is running. loadCache ignores a repeat request
   * for this name, and the loader receiver drops result broadcasts that carry any other name.
   */
  private String loadingFileName;
  /**
   * A load requested while a save was running, or empty when there is none. Only the latest
   * request is kept, because each new deferred request overwrites it.
   */
  String pendingFileName = "";
  private AudioCacheSaverReceiver saverReceiver;
  private boolean saving;
  /**
   * Name of the save in flight. A second save to the same name is ignored until the saver receiver
   * clears it. A save to another name starts at once and takes over this field, so the first
   * save's result is then dropped.
   */
  private String savingFileName;
  private FileDownloaderReceiver downloaderReceiver;

  /**
   * Sends a generic ERROR broadcast with an empty FILE extra and no message. It is used for
   * failures that carry no detail.
   */
  final void broadcastError()
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru.AudioCache.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru.extra.FILE", "");
    sendBroadcast(localIntent);
  }

  /**
   * Returns false and does nothing unless the store exists, the URI is non-empty,
   * ConnectivityChecker reports a connection and the URI is cached. Every other case returns true,
   * even when the stored path is empty and nothing changes. True only means the request was taken;
   * for an existing file the outcome comes later as a DELETED or ERROR broadcast.
   */
  public final boolean deleteCachedFile(final String uri)
  {
    boolean result = true;
    if ((this.cacheStore != null) && (uri != null) && (uri.length() > 0) && (ConnectivityChecker.isConnected()) && (this.cacheStore.isCached(uri)))
    {
      final String filePath = this.cacheStore.getFilePath(uri);
      if ((filePath != null) && (filePath.length() > 0))
      {
        File localFile = new File(filePath);
        if (localFile.exists())
        {
          FileDeleter localFileDeleter = new FileDeleter(new FileDeleter.DeleteCallback()
          {
            @Override
            public final void onResult(boolean success)
            {
              // On success the entry stays in the store but is marked not downloaded and READY, so
              // a later startDownload fetches it again. The DELETED broadcast carries both the URI
              // and the removed path.
              if (success)
              {
                AudioCacheService.this.cacheStore.setDownloaded(uri, false);
                AudioCacheService.this.cacheStore.setStatus(uri, CacheItem.CacheItemStatus.READY);
                Intent localIntent = new Intent();
                localIntent.setAction("com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru.AudioCache.broadcast.DELETED");
                localIntent.addCategory("android.intent.category.DEFAULT");
                localIntent.putExtra("com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru.extra.FROM_URI", uri);
                localIntent.putExtra("com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru.extra.TO_PATH", filePath);
                AudioCacheService.this.sendBroadcast(localIntent);
              }
              else
              {
                // On failure the entry is left unchanged, and listeners get an ERROR broadcast
                // with a localized message that names the path.
                String message = AudioCacheService.this.getString(R.string.unable_to_delete_file, filePath);
                Intent localIntent = new Intent();
                localIntent.setAction("com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru.AudioCache.broadcast.ERROR");
                localIntent.addCategory("android.intent.category.DEFAULT");
                localIntent.putExtra("com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru.extra.ERROR_MESSAGE", message);
                localIntent.putExtra("com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru.extra.FILE", uri);
                AudioCacheService.this.sendBroadcast(localIntent);
              }
            }
          });
          // The method returns true right after starting the deleter. Success or failure is
          // reported only through the callback above.
          localFileDeleter.execute(new String[] { filePath });
          return result;
        }
        // The file is already gone, so only the entry is reset, at once and without any broadcast.
        this.cacheStore.setDownloaded(uri, false);
        this.cacheStore.setStatus(uri, CacheItem.CacheItemStatus.READY);
        return result;
      }
      return result;
    }
    return false;
  }

  /**
   * Asks AudioCacheLoader to read the named file; the new store arrives later through
   * AudioCacheLoaderReceiver. An empty name, a missing store, or a repeat of the load already in
   * flight is ignored.
   */
  final void loadCache(String filename)
  {
    if ((filename != null) && (filename.length() > 0) && (this.cacheStore != null) && (!filename.equals(this.loadingFileName)))
    {
      // While a save runs, the load waits in pendingFileName; the saver receiver starts it.
      if (this.saving)
      {
        this.pendingFileName = filename;
        return;
      }
      Intent localIntent = new Intent(this, AudioCacheLoader.class);
      localIntent.putExtra("com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru.extra.FILENAME", filename);
      this.loading = true;
      this.loadingFileName = filename;
      startService(localIntent);
      // If this name was the deferred one, it no longer waits.
      if (filename.equals(this.pendingFileName))
        this.pendingFileName = "";
    }
  }

  /**
   * Passes the store to AudioCacheSaver as an extra, and the result comes back through
   * AudioCacheSaverReceiver. The cast needs cacheStore to be an AudioCacheMap, which is the type
   * this service creates and loads. This method does not check loading, so a save can start while
   * a load is in flight.
   */
  final void saveCache(String filename)
  {
    if ((filename != null) && (filename.length() > 0) && (this.cacheStore != null) && (!filename.equals(this.savingFileName)))
    {
      Intent localIntent = new Intent(this, AudioCacheSaver.class);
      localIntent.putExtra("com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru.extra.AUDIO_CACHE", (AudioCacheMap)this.cacheStore);
      localIntent.putExtra("com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru.extra.FILENAME", filename);
      this.saving = true;
      this.savingFileName = filename;
      startService(localIntent);
    }
  }

  /**
   * Returns true when the file is already on disk (an ALREADY_IN_CACHE broadcast is sent) or when
   * a download was started. Returns false for a missing store, an empty URI, or no connection.
   * Example: overwrite false, isCached true, but the file was removed from disk; exists() is
   * false, so with a connection the entry goes QUEUED and FileDownloader is started.
   */
  public final boolean startDownload(String uri, boolean overwrite, boolean autoplay)
  {
    boolean result = true;
    if ((this.cacheStore != null) && (uri != null) && (uri.length() > 0))
    {
      if ((!overwrite) && (this.cacheStore.isCached(uri)))
      {
        String filePath = this.cacheStore.getFilePath(uri);
        File localFile = new File(filePath);
        if (localFile.exists())
        {
          // Resetting to READY replaces any earlier status, such as ERROR or CANCELLED, for a file
          // that is in fact present.
          this.cacheStore.setStatus(uri, CacheItem.CacheItemStatus.READY);
          Intent localIntent1 = new Intent();
          localIntent1.setAction("com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru.AudioCache.broadcast.ALREADY_IN_CACHE");
          localIntent1.addCategory("android.intent.category.DEFAULT");
          localIntent1.putExtra("com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru.extra.FROM_URI", uri);
          localIntent1.putExtra("com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru.extra.TO_PATH", filePath);
          localIntent1.putExtra("com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru.extra.AUTOPLAY", autoplay);
          sendBroadcast(localIntent1);
          return result;
        }
      }
      if (ConnectivityChecker.isConnected())
      {
        this.cacheStore.setStatus(uri, CacheItem.CacheItemStatus.QUEUED);
        File directory = new File(this.cacheStore.getDirectory());
        // mkdirs returns false when the directory already exists, and that result is ignored.
        directory.mkdirs();
        // A fresh path is created and stored on every download, replacing any earlier path for
        // this URI. The TO_PATH extra reads it back from the store.
        String filePath = this.cacheStore.createFilePath(uri);
        this.cacheStore.setFilePath(uri, filePath);
        Intent localIntent = new Intent(this, FileDownloader.class);
        localIntent.putExtra("com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru.extra.FROM_URI", uri);
        localIntent.putExtra("com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru.extra.TO_PATH", this.cacheStore.getFilePath(uri));
        localIntent.putExtra("com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru.extra.ACCEPT_HEADER", "audio/*");
        localIntent.putExtra("com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru.extra.AUTOPLAY", autoplay);
        // The downloader always gets OVERWRITE false. The caller's overwrite flag only decides
        // whether the cache check above is skipped.
        localIntent.putExtra("com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru.extra.OVERWRITE", false);
        ArrayList<String> mimeTypes = new ArrayList<String>();
        mimeTypes.add("text/html");
        localIntent.putStringArrayListExtra("com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
        startService(localIntent);
        return result;
      }
    }
    return false;
  }

  /**
   * This and each CacheStore method below pass through to cacheStore. When it is null after
   * onDestroy, they return a neutral value instead: false, an empty string, CacheItem.empty() or
   * status NONE. The setters then do nothing.
   */
  @Override
  public final boolean contains(String uri)
  {
    boolean bool = false;
    if (this.cacheStore != null)
      bool = this.cacheStore.contains(uri);
    return bool;
  }

  @Override
  public final String createFilePath(String uri)
  {
    String str = "";
    if (this.cacheStore != null)
      str = this.cacheStore.createFilePath(uri);
    return str;
  }

  @Override
  public final String getDirectory()
  {
    String str = "";
    if (this.cacheStore != null)
      str = this.cacheStore.getDirectory();
    return str;
  }

  @Override
  public final String getFilePath(String uri)
  {
    String str = "";
    if (this.cacheStore != null)
      str = this.cacheStore.getFilePath(uri);
    return str;
  }

  @Override
  public final CacheItem getItem(String uri)
  {
    CacheItem localCacheItem;
    if (this.cacheStore != null)
      localCacheItem = this.cacheStore.getItem(uri);
    else
      localCacheItem = CacheItem.empty();
    return localCacheItem;
  }

  @Override
  public final CacheItem.CacheItemStatus getStatus(String uri)
  {
    CacheItem.CacheItemStatus localCacheItemStatus;
    if (this.cacheStore != null)
      localCacheItemStatus = this.cacheStore.getStatus(uri);
    else
      localCacheItemStatus = CacheItem.CacheItemStatus.NONE;
    return localCacheItemStatus;
  }

  @Override
  public final String getTempPath(String uri)
  {
    String str = "";
    if (this.cacheStore != null)
      str = this.cacheStore.getTempPath(uri);
    return str;
  }

  @Override
  public final boolean isCached(String uri)
  {
    boolean bool = false;
    if (this.cacheStore != null)
      bool = this.cacheStore.isCached(uri);
    return bool;
  }

  @Override
  public IBinder onBind(Intent intent)
  {
    // Each bind gets a new ServiceBinder that wraps this service.
    return new ServiceBinder<>(this);
  }

  @Override
  public void onCreate()
  {
    // Initialized first, because startDownload and deleteCachedFile query ConnectivityChecker.
    ConnectivityChecker.init(this);
    // A null store or the shared EMPTY instance is replaced, so the service starts with a store of
    // its own.
    if ((this.cacheStore == null) || (this.cacheStore == AudioCacheMap.EMPTY))
      this.cacheStore = new AudioCacheMap();
    // Forwards each status change reported by the store as a STATUS_CHANGE broadcast, then to the
    // external listener if one is set.
    this.cacheStore.setListener(new CacheStatusListener()
    {
      @Override
      public final void onStatusChanged(String uri, CacheItem.CacheItemStatus status)
      {
        AudioCacheService.this.broadcastStatus(uri, status);
        if (AudioCacheService.this.listener != null)
          AudioCacheService.this.listener.onStatusChanged(uri, status);
      }
    });
    IntentFilter filter;
    // Each receiver is registered only if it is not already present. The save and load flags and
    // names are reset together with their receiver's registration.
    if (this.downloaderReceiver == null)
    {
      filter = new IntentFilter("com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru.FileDownloader.broadcast.DOWNLOADING");
      filter.addAction("com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru.FileDownloader.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.downloaderReceiver = new FileDownloaderReceiver();
      if (this.downloaderReceiver != null)
        registerAppReceiver(this.downloaderReceiver, filter);
    }
    if (this.saverReceiver == null)
    {
      filter = new IntentFilter("com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru.AudioCacheSaver.broadcast.SAVED");
      filter.addAction("com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru.AudioCacheSaver.broadcast.CANCELLED");
      filter.addAction("com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru.AudioCacheSaver.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.saverReceiver = new AudioCacheSaverReceiver();
      if (this.saverReceiver != null)
      {
        registerAppReceiver(this.saverReceiver, filter);
        this.saving = false;
        this.savingFileName = "";
      }
    }
    if (this.loaderReceiver == null)
    {
      filter = new IntentFilter("com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru.AudioCacheLoader.broadcast.LOADED");
      filter.addAction("com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru.AudioCacheLoader.broadcast.CANCELLED");
      filter.addAction("com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru.AudioCacheLoader.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.loaderReceiver = new AudioCacheLoaderReceiver();
      if (this.loaderReceiver != null)
      {
        registerAppReceiver(this.loaderReceiver, filter);
        this.loading = false;
        this.loadingFileName = "";
      }
    }
  }

  /**
   * From TIRAMISU on, the overload with a flag is used. RECEIVER_NOT_EXPORTED limits these
   * receivers to broadcasts sent from within this app, and older versions use the plain overload.
   */
  private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
  {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
      registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    else
      registerReceiver(receiver, filter);
  }

  /**
   * Receivers are unregistered before the final save, so that save's SAVED, CANCELLED or ERROR
   * broadcast reaches no receiver of this instance. Clearing savingFileName first also keeps
   * saveCache from skipping a save whose name matches the one last in flight.
   */
  @Override
  public void onDestroy()
  {
    if (this.downloaderReceiver != null)
    {
      unregisterReceiver(this.downloaderReceiver);
      this.downloaderReceiver = null;
    }
    if (this.saverReceiver != null)
    {
      unregisterReceiver(this.saverReceiver);
      this.saverReceiver = null;
      this.saving = false;
      this.savingFileName = "";
    }
    if (this.loaderReceiver != null)
    {
      unregisterReceiver(this.loaderReceiver);
      this.loaderReceiver = null;
      this.loading = false;
      this.loadingFileName = "";
    }
    saveCache(this.cacheFileName);
    // The listener is detached and the store dropped only after saveCache has read the store into
    // its intent.
    if (this.cacheStore != null)
      this.cacheStore.setListener(null);
    this.cacheStore = null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    String str = intent.getAction();
    // Every path returns START_NOT_STICKY, so the system does not restart the service with a
    // null intent after killing it. The START action matches no branch and only makes sure
    // onCreate has run.
    if (!str.equals("com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru.AudioCache.action.START")) 
    	if (str.equals("com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru.AudioCache.action.SAVE_CACHE"))
    	      {
    	        // SAVE_CACHE and LOAD_CACHE both fall back to the same default file name when
    	        // FILENAME is missing or empty.
    	        str = intent.getStringExtra("com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru.extra.FILENAME");
    	        if ((str == null) || (str.length() == 0))
    	          str = "com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru_cache.dat";
    	        saveCache(str);
    	      }
    	      else if (str.equals("com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru.AudioCache.action.LOAD_CACHE"))
    	      {
    	        str = intent.getStringExtra("com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru.extra.FILENAME");
    	        if ((str == null) || (str.length() == 0))
    	          str = "com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru_cache.dat";
    	        loadCache(str);
    	      }
    	      else if (!str.equals("com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru.AudioCache.action.SET_ITEM"))
    	        if (str.equals("com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru.AudioCache.action.DOWNLOAD"))
    	        {
    	          // A SET_ITEM action matches the check above and does nothing. DOWNLOAD and
    	          // DELETE read the URI from FROM_URI, missing booleans default to false, and
    	          // their boolean results are ignored.
    	          str = intent.getStringExtra("com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru.extra.FROM_URI");
    	          boolean overwrite = intent.getBooleanExtra("com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru.extra.OVERWRITE", false);
    	          boolean autoplay = intent.getBooleanExtra("com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru.extra.AUTOPLAY", false);
    	          startDownload(str, overwrite, autoplay);
    	        }
    	        else if (str.equals("com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru.AudioCache.action.DELETE"))
    	        {
    	          str = intent.getStringExtra("com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru.extra.FROM_URI");
    	          deleteCachedFile(str);
    	        }
    return START_NOT_STICKY;
  }

  @Override
  public boolean onUnbind(Intent intent)
  {
    // Returning true makes the system call onRebind, not onBind, when clients bind again later.
    return true;
  }

  @Override
  public final void setDownloaded(String uri, boolean downloaded)
  {
    if (this.cacheStore != null)
      this.cacheStore.setDownloaded(uri, downloaded);
  }

  @Override
  public final void setFilePath(String uri, String filePath)
  {
    if (this.cacheStore != null)
      this.cacheStore.setFilePath(uri, filePath);
  }

  @Override
  public final void setListener(CacheStatusListener listener)
  {
    // Only stored here; the store's own listener, set in onCreate or after a load, reads this
    // field on each change.
    this.listener = listener;
  }

  @Override
  public final void setProgress(String uri, int progress)
  {
    if (this.cacheStore != null)
      this.cacheStore.setProgress(uri, progress);
  }

  @Override
  public final void setProgress(String uri, int progress, CacheItem.CacheItemStatus status)
  {
    if (this.cacheStore != null)
      this.cacheStore.setProgress(uri, progress, status);
  }

  @Override
  public final void setStatus(String uri, CacheItem.CacheItemStatus status)
  {
    if (this.cacheStore != null)
      this.cacheStore.setStatus(uri, status);
  }

  /**
   * Used for cancelled loads and cancelled saves alike, and receivers can tell them apart only by
   * the file name.
   */
  final void broadcastCancelled(String filename)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru.AudioCache.broadcast.CANCELLED");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru.extra.FILENAME", filename);
    sendBroadcast(localIntent);
  }

  final void broadcastStatus(String uri, CacheItem.CacheItemStatus status)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru.AudioCache.broadcast.STATUS_CHANGE");
    localIntent.addCategory("android.intent.category.DEFAULT");
    // The status is sent as its enum constant name, for example DOWNLOADING, not as an enum
    // object.
    localIntent.putExtra("com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru.extra.STATUS", status.name());
    localIntent.putExtra("com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru.extra.FILE", uri);
    sendBroadcast(localIntent);
  }

  /**
   * Turns FileDownloader progress and result broadcasts into store updates and AudioCache
   * broadcasts. A broadcast for a URI the current store does not contain is ignored, for example
   * after a load has replaced the store.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      String uri;
      // This first check is a separate if, not part of the chain below. An action equals only one
      // constant, so at most one branch runs.
      if ("com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru.FileDownloader.broadcast.DOWNLOADING".equals(action))
      {
        uri = intent.getStringExtra("com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru.extra.FROM_URI");
        if ((uri != null) && (uri.length() > 0) && (AudioCacheService.this.cacheStore.contains(uri)))
        {
          String path = intent.getStringExtra("com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru.extra.TO_PATH");
          AudioCacheService.this.cacheStore.setStatus(uri, CacheItem.CacheItemStatus.DOWNLOADING);
          Intent localIntent = new Intent();
          localIntent.setAction("com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru.AudioCache.broadcast.DOWNLOADING");
          localIntent.addCategory("android.intent.category.DEFAULT");
          localIntent.putExtra("com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru.extra.FROM_URI", uri);
          localIntent.putExtra("com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru.extra.TO_PATH", path);
          AudioCacheService.this.sendBroadcast(localIntent);
        }
      }
      if ("com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru.FileDownloader.broadcast.DOWNLOADED".equals(action))
      {
        uri = intent.getStringExtra("com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru.extra.FROM_URI");
        if ((uri != null) && (uri.length() > 0) && (AudioCacheService.this.cacheStore.contains(uri)))
        {
          String path = intent.getStringExtra("com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru.extra.TO_PATH");
          // Both the downloaded flag and the status are set. AUTOPLAY is copied from the incoming
          // broadcast and defaults to false.
          AudioCacheService.this.cacheStore.setDownloaded(uri, true);
          AudioCacheService.this.cacheStore.setStatus(uri, CacheItem.CacheItemStatus.DOWNLOADED);
          boolean autoplay = intent.getBooleanExtra("com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru.extra.AUTOPLAY", false);
          Intent localIntent = new Intent();
          localIntent.setAction("com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru.AudioCache.broadcast.DOWNLOADED");
          localIntent.addCategory("android.intent.category.DEFAULT");
          localIntent.putExtra("com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru.extra.FROM_URI", uri);
          localIntent.putExtra("com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru.extra.TO_PATH", path);
          localIntent.putExtra("com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru.extra.AUTOPLAY", autoplay);
          AudioCacheService.this.sendBroadcast(localIntent);
        }
      }
      else if ("com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru.FileDownloader.broadcast.CANCELLED".equals(action))
      {
        uri = intent.getStringExtra("com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru.extra.FROM_URI");
        // A cancel only changes the status; no AudioCache broadcast is sent here.
        if ((uri != null) && (uri.length() > 0) && (AudioCacheService.this.cacheStore.contains(uri)))
          AudioCacheService.this.cacheStore.setStatus(uri, CacheItem.CacheItemStatus.CANCELLED);
      }
      else if ("com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru.FileDownloader.broadcast.ERROR".equals(action))
      {
        uri = intent.getStringExtra("com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru.extra.FROM_URI");
        if ((uri != null) && (uri.length() > 0) && (AudioCacheService.this.cacheStore.contains(uri)))
        {
          AudioCacheService.this.cacheStore.setStatus(uri, CacheItem.CacheItemStatus.ERROR);
          String message = intent.getStringExtra("com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru.extra.ERROR_MESSAGE");
          // Without a message, the generic error is sent instead, and its FILE extra is empty
          // rather than this URI.
          if ((message != null) && (message.length() > 0))
          {
            Intent localIntent = new Intent();
            localIntent.setAction("com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru.AudioCache.broadcast.ERROR");
            localIntent.addCategory("android.intent.category.DEFAULT");
            localIntent.putExtra("com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru.extra.ERROR_MESSAGE", message);
            localIntent.putExtra("com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru.extra.FILE", uri);
            AudioCacheService.this.sendBroadcast(localIntent);
          }
          else
            AudioCacheService.this.broadcastError();
        }
      }
    }
  }

  /**
   * Handles AudioCacheLoader results for the load named in loadingFileName. LOADED swaps in the
   * loaded store, while CANCELLED and ERROR only report the outcome and clear the in-flight load,
   * leaving the current store as it was.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      
      String filename;
      if ("com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru.AudioCacheLoader.broadcast.LOADED".equals(action))
      {
        filename = intent.getStringExtra("com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru.extra.FILENAME");
        // Results for any name other than the load in flight are dropped, so a stale result cannot
        // replace the store.
        if ((filename != null) && (filename.equals(AudioCacheService.this.loadingFileName)))
        {
          AudioCacheService.this.cacheFileName = filename;
          // The whole store is replaced by the one in the broadcast. The listener was set on the
          // previous object, so it is attached again below. Recording cacheFileName makes
          // onDestroy save back to this file.
          AudioCacheService.this.cacheStore = ((AudioCacheMap)intent.getParcelableExtra("com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru.extra.AUDIO_CACHE"));
          // A deferred request for the same file is now satisfied, so it is cleared.
          if (filename.equals(AudioCacheService.this.pendingFileName))
            AudioCacheService.this.pendingFileName = "";
          AudioCacheService.this.cacheStore.setListener(new CacheStatusListener()
          {
            @Override
            public final void onStatusChanged(String uri, CacheItem.CacheItemStatus status)
            {
              AudioCacheService.this.broadcastStatus(uri, status);
              if (AudioCacheService.this.listener != null)
                AudioCacheService.this.listener.onStatusChanged(uri, status);
            }
          });
          Intent localIntent = new Intent();
          localIntent.setAction("com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru.AudioCache.broadcast.LOADED");
          localIntent.addCategory("android.intent.category.DEFAULT");
          localIntent.putExtra("com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru.extra.FILENAME", filename);
          AudioCacheService.this.sendBroadcast(localIntent);
          AudioCacheService.this.loading = false;
          AudioCacheService.this.loadingFileName = "";
        }
      }
      else if ("com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru.AudioCacheLoader.broadcast.CANCELLED".equals(action))
      {
        filename = intent.getStringExtra("com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru.extra.FILENAME");
        if ((filename != null) && (filename.equals(AudioCacheService.this.loadingFileName)))
        {
          // Only the in-flight load is cleared. The earlier store stays in use, and cacheFileName
          // is not changed.
          AudioCacheService.this.broadcastCancelled(filename);
          AudioCacheService.this.loading = false;
          AudioCacheService.this.loadingFileName = "";
        }
      }
      else if ("com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru.AudioCacheLoader.broadcast.ERROR".equals(action))
      {
        filename = intent.getStringExtra("com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru.extra.FILENAME");
        if ((filename != null) && (filename.equals(AudioCacheService.this.loadingFileName)))
        {
          // The generic error carries no file name, so listeners cannot tell which load failed.
          AudioCacheService.this.broadcastError();
          AudioCacheService.this.loading = false;
          AudioCacheService.this.loadingFileName = "";
        }
      }
    }
  }

  /**
   * Handles AudioCacheSaver results for the save named in savingFileName. All three outcomes clear
   * the in-flight save and then start any load that was deferred while it ran.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      
      String filename ;
      if ("com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru.AudioCacheSaver.broadcast.SAVED".equals(action))
      {
        filename = intent.getStringExtra("com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru.extra.FILENAME");
        if ((filename != null) && (filename.equals(AudioCacheService.this.savingFileName)))
        {
          Intent localIntent = new Intent();
          localIntent.setAction("com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru.AudioCache.broadcast.SAVED");
          localIntent.addCategory("android.intent.category.DEFAULT");
          localIntent.putExtra("com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru.extra.FILENAME", filename);
          AudioCacheService.this.sendBroadcast(localIntent);
          // saving must be false before loadCache is called, or the pending load would be deferred
          // again and never start. Example: a save of a.dat is running and LOAD_CACHE for b.dat
          // sets pendingFileName to b.dat; on SAVED, saving becomes false and loadCache(b.dat)
          // starts the loader.
          AudioCacheService.this.saving = false;
          AudioCacheService.this.savingFileName = "";
          if ((AudioCacheService.this.pendingFileName != null) && (AudioCacheService.this.pendingFileName.length() > 0))
          {
            AudioCacheService.this.loadCache(AudioCacheService.this.pendingFileName);
            AudioCacheService.this.pendingFileName = "";
          }
        }
      }
      else if ("com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru.AudioCacheSaver.broadcast.CANCELLED".equals(action))
      {
        filename = intent.getStringExtra("com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru.extra.FILENAME");
        if ((filename != null) && (filename.equals(AudioCacheService.this.savingFileName)))
        {
          // A cancelled save still releases a deferred load, just as a successful one does.
          AudioCacheService.this.broadcastCancelled(filename);
          AudioCacheService.this.saving = false;
          AudioCacheService.this.savingFileName = "";
          if ((AudioCacheService.this.pendingFileName != null) && (AudioCacheService.this.pendingFileName.length() > 0))
          {
            AudioCacheService.this.loadCache(AudioCacheService.this.pendingFileName);
            AudioCacheService.this.pendingFileName = "";
          }
        }
      }
      else if ("com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru.AudioCacheSaver.broadcast.ERROR".equals(action))
      {
        filename = intent.getStringExtra("com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru.extra.FILENAME");
        if ((filename != null) && (filename.equals(AudioCacheService.this.savingFileName)))
        {
          // A failed save likewise releases a deferred load. The file on disk may then hold an
          // older store than the one being replaced.
          AudioCacheService.this.broadcastError();
          AudioCacheService.this.saving = false;
          AudioCacheService.this.savingFileName = "";
          if ((AudioCacheService.this.pendingFileName != null) && (AudioCacheService.this.pendingFileName.length() > 0))
          {
            AudioCacheService.this.loadCache(AudioCacheService.this.pendingFileName);
            AudioCacheService.this.pendingFileName = "";
          }
        }
      }
    }
  }
}

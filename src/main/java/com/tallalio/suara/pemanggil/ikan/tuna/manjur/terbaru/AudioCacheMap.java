/*
 * Keeps per-URI cache records in insertion order and turns them into one byte format, used both
 * for the cache file and for parcels. Every setter goes through item(), which creates a record on
 * first use. Getters fall back to a detached empty record and never add entries. Only real status
 * changes reach the single listener, and write does not store the listener, so a map rebuilt by
 * read or from a parcel starts without one.
 */
package com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * A CacheStore over a map of URI to CacheItem. It is Parcelable so that it can cross intents to
 * the saver and back from the loader; the listener stays behind.
 */
public class AudioCacheMap
  implements CacheStore, Parcelable
{
  public static final AudioCacheMap EMPTY = new AudioCacheMap();

  /**
   * LinkedHashMap keeps insertion order, so write emits records in the order their URIs were first
   * set, and read rebuilds that order.
   */
  private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
  private CacheStatusListener listener;

  /**
   * The item for a URI, added when the store lacks it: the service's receivers skip URIs that the
   * store does not contain.
   */
  private CacheItem item(String uri)
  {
    CacheItem item = this.items.get(uri);
    if (item == null)
    {
      item = new CacheItem();
      this.items.put(uri, item);
    }
    return item;
  }

  @Override
  public boolean contains(String uri)
  {
    return this.items.containsKey(uri);
  }

  @Override
  public String createFilePath(String uri)
  {
    // The URI is ignored, so two calls for the same URI give different random names. Nothing is
    // recorded until setFilePath is called with the result.
    return new File(getDirectory(), UUID.randomUUID().toString()).getPath();
  }

  /**
   * The store has no context to ask, so it uses java.io.tmpdir, which Android sets to the app's
   * cache directory.
   */
  @Override
  public String getDirectory()
  {
    return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
  }

  @Override
  public String getFilePath(String uri)
  {
    return getItem(uri).filePath;
  }

  @Override
  public CacheItem getItem(String uri)
  {
    CacheItem item = this.items.get(uri);
    // An absent URI gets a new CacheItem on each call, so changing its fields leaves the map
    // untouched; values are stored only through the setters.
    return item != null ? item : CacheItem.empty();
  }

  @Override
  public CacheItem.CacheItemStatus getStatus(String uri)
  {
    return getItem(uri).status;
  }

  @Override
  public String getTempPath(String uri)
  {
    String filePath = getFilePath(uri);
    // Example: a path ending in audio_cache/ab12 gives audio_cache/ab12.tmp. An item with no path,
    // including an unknown URI, gives an empty string rather than ".tmp".
    return filePath.length() > 0 ? filePath + ".tmp" : "";
  }

  @Override
  public boolean isCached(String uri)
  {
    return getItem(uri).downloaded;
  }

  @Override
  public void setDownloaded(String uri, boolean downloaded)
  {
    item(uri).downloaded = downloaded;
  }

  @Override
  public void setFilePath(String uri, String filePath)
  {
    item(uri).filePath = filePath;
  }

  @Override
  public void setListener(CacheStatusListener listener)
  {
    this.listener = listener;
  }

  @Override
  public void setProgress(String uri, int progress)
  {
    item(uri).progress = progress;
  }

  @Override
  public void setProgress(String uri, int progress, CacheItem.CacheItemStatus status)
  {
    // Progress is stored before the status, so a listener told of the new status can already read
    // the new progress.
    setProgress(uri, progress);
    setStatus(uri, status);
  }

  @Override
  public void setStatus(String uri, CacheItem.CacheItemStatus status)
  {
    CacheItem item = item(uri);
    // Setting the same status again does nothing, so the listener hears only real transitions. A
    // URI not yet in the map is still added in that case.
    if (item.status != status)
    {
      item.status = status;
      if (this.listener != null)
        this.listener.onStatusChanged(uri, status);
    }
  }

  /**
   * The cache file: the number of items, then each item's URI, path, downloaded flag, progress and
   * status name.
   */
  void write(DataOutputStream out) throws IOException
  {
    out.writeInt(this.items.size());
    for (Map.Entry<String, CacheItem> entry : this.items.entrySet())
    {
      CacheItem item = entry.getValue();
      out.writeUTF(entry.getKey());
      // writeUTF throws UTFDataFormatException, an IOException, for a string longer than 65535
      // encoded bytes.
      out.writeUTF(item.filePath);
      out.writeBoolean(item.downloaded);
      out.writeInt(item.progress);
      out.writeUTF(item.status.name());
    }
  }

  static AudioCacheMap read(DataInputStream in) throws IOException
  {
    AudioCacheMap map = new AudioCacheMap();
    int count = in.readInt();
    for (int i = 0; i < count; i++)
    {
      // item() inserts the URI, so a URI repeated in the stream keeps its first position and takes
      // the values of its last record.
      CacheItem item = map.item(in.readUTF());
      item.filePath = in.readUTF();
      item.downloaded = in.readBoolean();
      item.progress = in.readInt();
      // valueOf needs an exact constant name and throws IllegalArgumentException, not an
      // IOException, for any other string.
      item.status = CacheItem.CacheItemStatus.valueOf(in.readUTF());
    }
    return map;
  }

  @Override
  public int describeContents()
  {
    return 0;
  }

  /**
   * The parcel carries the same bytes as the cache file, so the two cannot drift apart.
   */
  @Override
  public void writeToParcel(Parcel dest, int flags)
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try
    {
      write(new DataOutputStream(bytes));
    }
    catch (IOException e)
    {
      // Writing to a ByteArrayOutputStream cannot fail on its own, so an IOException here comes
      // from write, such as a string that is too long.
      throw new IllegalStateException(e);
    }
    dest.writeByteArray(bytes.toByteArray());
  }

  public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>()
  {
    @Override
    public AudioCacheMap createFromParcel(Parcel source)
    {
      try
      {
        // createByteArray reads back the length-prefixed array that writeByteArray stored.
        return read(new DataInputStream(new ByteArrayInputStream(source.createByteArray())));
      }
      catch (IOException e)
      {
        throw new IllegalStateException(e);
      }
    }

    @Override
    public AudioCacheMap[] newArray(int size)
    {
      return new AudioCacheMap[size];
    }
  };
}

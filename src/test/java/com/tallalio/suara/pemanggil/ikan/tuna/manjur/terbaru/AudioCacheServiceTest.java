/*
 * Runs AudioCacheService under Robolectric against a loopback HTTP server, driving it through the
 * same intents Android would deliver. Each test starts a fresh service, sends action intents, then
 * runs any services those intents start. It checks the files, cache entries and broadcasts that
 * result. Downloads and saves may finish on other threads, so results are read by polling the
 * recorded broadcasts rather than in a fixed order. The Accept headers the server records show
 * whether a request actually reached the network.
 */
package com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;
import com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru.CacheItem.CacheItemStatus;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
  /**
   * Actions and broadcasts share the "AudioCache." prefix, but extras use a shorter prefix without
   * it, so each key must be built from the matching constant.
   */
  private static final String ACTION = "com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru.AudioCache.action.";
  private static final String BROADCAST = "com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru.AudioCache.broadcast.";
  private static final String EXTRA = "com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru.extra.";

  private Application app;
  private HttpServer server;
  private String base;
  /**
   * One entry per HTTP request, in arrival order, so its size counts the downloads that really hit
   * the server.
   */
  private final List<String> acceptHeaders = new ArrayList<String>();
  private ServiceController<AudioCacheService> controller;
  private AudioCacheService service;

  @Before
  public void setUp() throws Exception
  {
    app = RuntimeEnvironment.getApplication();
    // The loopback HTTP server that downloads reach: a path ending in .html is served as text/html.
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", exchange ->
    {
      acceptHeaders.add(exchange.getRequestHeaders().getFirst("Accept"));
      String path = exchange.getRequestURI().getPath();
      // The body echoes the request path, so "/one.mp3" is served as "audio of /one.mp3", which
      // the download test compares with the saved file.
      byte[] body = ("audio of " + path).getBytes(UTF_8);
      exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    base = "http://localhost:" + server.getAddress().getPort() + "/";
    // Every test begins with a service that has already been created and given the START command.
    start();
  }

  @After
  public void tearDown()
  {
    server.stop(0);
  }

  private void start()
  {
    // The service is created and then started with startId 1, as Android would for a first start
    // request.
    controller = Robolectric.buildService(AudioCacheService.class, new Intent(ACTION + "START")).create().startCommand(0, 1);
    service = controller.get();
  }

  private static Intent action(String name, String extra, String value)
  {
    return new Intent(ACTION + name).putExtra(EXTRA + extra, value);
  }

  /** Hands the intent to the service, then runs the services that it starts. */
  private void send(Intent intent) throws Exception
  {
    // Calling onStartCommand directly keeps the work on the test thread; the startId is always 1
    // because the service's stop logic is not under test here.
    service.onStartCommand(intent, 0, 1);
    runStartedServices();
  }

  /**
   * Runs each started service as Android would, its onHandleIntent standing for its worker
   * thread, then delivers the broadcasts that it sent.
   */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  private void runStartedServices() throws Exception
  {
    // onHandleIntent is protected, so reflection is needed to reach it, and invoking
    // IntentService's method still dispatches to each subclass's override.
    Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
    handle.setAccessible(true);
    Intent next;
    // The loop keeps draining the queue because a handled intent may start further services.
    while ((next = shadowOf(app).getNextStartedService()) != null)
    {
      Class started = Class.forName(next.getComponent().getClassName());
      // Each started intent gets a newly created instance of its own class, and its work runs
      // synchronously before the next intent is taken.
      handle.invoke(Robolectric.buildService(started, next).create().get(), next);
      // Broadcasts are posted to the main looper, so idling it delivers them before the next
      // service runs.
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  /** The last broadcast of this action, waiting for work that runs on another thread. */
  private Intent awaitBroadcast(String action, String uri) throws InterruptedException
  {
    // Up to 500 rounds with a 10 ms sleep, about five seconds in all, before giving up with null.
    for (int i = 0; i < 500; i++)
    {
      shadowOf(Looper.getMainLooper()).idle();
      List<Intent> sent = shadowOf(app).getBroadcastIntents();
      // Searching from the newest broadcast returns the latest match, and a null uri accepts any
      // URI.
      for (int j = sent.size() - 1; j >= 0; j--)
        if (sent.get(j).getAction().equals(BROADCAST + action) && (uri == null || uri.equals(sent.get(j).getStringExtra(EXTRA + "FROM_URI"))))
          return sent.get(j);
      Thread.sleep(10);
    }
    return null;
  }

  /** The actions of the AudioCache broadcasts sent so far. */
  private List<String> actions()
  {
    List<String> actions = new ArrayList<String>();
    for (Intent intent : shadowOf(app).getBroadcastIntents())
      if (intent.getAction().startsWith(BROADCAST))
        actions.add(intent.getAction().substring(BROADCAST.length()));
    return actions;
  }

  private String download(String uri) throws Exception
  {
    send(action("DOWNLOAD", "FROM_URI", uri));
    // Waiting for DOWNLOADED with this exact URI keeps a different download's broadcast from
    // satisfying the wait.
    Intent downloaded = awaitBroadcast("DOWNLOADED", uri);
    assertNotNull(downloaded);
    return downloaded.getStringExtra(EXTRA + "TO_PATH");
  }

  @Test
  public void boundServiceReachesTheStoreAndReportsStatusChanges()
  {
    @SuppressWarnings("unchecked")
    CacheStore store = ((ServiceBinder<AudioCacheService>)service.onBind(new Intent(ACTION + "START"))).getService();
    // The binder hands back the service object itself, which also serves as the CacheStore.
    assertSame(service, store);
    List<String> heard = new ArrayList<String>();
    store.setListener((uri, status) -> heard.add(uri + " " + status));
    store.setStatus(base + "a.mp3", CacheItemStatus.READY);
    assertTrue(store.contains(base + "a.mp3"));
    assertEquals(CacheItemStatus.READY, store.getItem(base + "a.mp3").status);
    // The listener receives the URI and the status name joined by a space.
    assertEquals(List.of(base + "a.mp3 READY"), heard);
    // setStatus broadcasts synchronously, so STATUS_CHANGE is already the first broadcast
    // recorded.
    Intent change = shadowOf(app).getBroadcastIntents().get(0);
    assertEquals(BROADCAST + "STATUS_CHANGE", change.getAction());
    assertEquals("READY", change.getStringExtra(EXTRA + "STATUS"));
    assertEquals(base + "a.mp3", change.getStringExtra(EXTRA + "FILE"));
  }

  @Test
  public void downloadFetchesEachUriIntoTheCacheAndThenFindsItThere() throws Exception
  {
    for (String name : new String[] { "one.mp3", "two.mp3" })
    {
      String path = download(base + name);
      assertEquals("audio of /" + name, new String(Files.readAllBytes(new File(path).toPath()), UTF_8));
      assertTrue(service.isCached(base + name));
      assertEquals(CacheItemStatus.DOWNLOADED, service.getStatus(base + name));
    }
    assertEquals(List.of("audio/*", "audio/*"), acceptHeaders);
    // The first download yields two status changes before DOWNLOADING, then a third before
    // DOWNLOADED.
    assertEquals(List.of("STATUS_CHANGE", "STATUS_CHANGE", "DOWNLOADING", "STATUS_CHANGE", "DOWNLOADED"),
        actions().subList(0, 5));

    String path = service.getFilePath(base + "one.mp3");
    send(action("DOWNLOAD", "FROM_URI", base + "one.mp3"));
    // A URI that is already cached is answered inside send without starting a download, so the
    // newest broadcast can be read without waiting.
    Intent found = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
    assertEquals(BROADCAST + "ALREADY_IN_CACHE", found.getAction());
    assertEquals(path, found.getStringExtra(EXTRA + "TO_PATH"));
    // The count staying at two proves no new HTTP request was made for the cached URI.
    assertEquals(2, acceptHeaders.size());
  }

  @Test
  public void htmlResponseIsRefusedAsAnError() throws Exception
  {
    // The server labels .html paths as text/html, which the service rejects even though the status
    // is 200.
    send(action("DOWNLOAD", "FROM_URI", base + "page.html"));
    Intent error = awaitBroadcast("ERROR", null);
    assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
    assertEquals(base + "page.html", error.getStringExtra(EXTRA + "FILE"));
    assertEquals(CacheItemStatus.ERROR, service.getStatus(base + "page.html"));
    assertFalse(service.isCached(base + "page.html"));
    // The refused download leaves no file at the path the service would have used.
    assertFalse(new File(service.getFilePath(base + "page.html")).exists());
  }

  @Test
  public void downloadWhileOfflineOrWithoutUriChangesNothing()
  {
    // A null active network makes the device appear offline.
    shadowOf((ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    assertFalse(service.startDownload(base + "one.mp3", false, false));
    // An empty URI is refused even before connectivity matters.
    assertFalse(service.startDownload("", false, false));
    assertFalse(service.contains(base + "one.mp3"));
    // Neither refusal starts a service, sends a broadcast or adds a cache entry.
    assertNull(shadowOf(app).getNextStartedService());
    assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
  }

  @Test
  public void deleteRemovesTheCachedFileOrReportsWhyItCannot() throws Exception
  {
    String uri = base + "one.mp3";
    String path = download(uri);
    send(action("DELETE", "FROM_URI", uri));
    Intent deleted = awaitBroadcast("DELETED", uri);
    assertEquals(path, deleted.getStringExtra(EXTRA + "TO_PATH"));
    assertFalse(new File(path).exists());
    // Deleting returns the entry to READY rather than removing it, while it stops counting as
    // cached.
    assertEquals(CacheItemStatus.READY, service.getStatus(uri));
    assertFalse(service.isCached(uri));

    // A directory that is not empty cannot be deleted.
    String busy = base + "busy.mp3";
    // A directory is created at the path the service would use, and a child inside it makes it
    // non-empty, so the delete fails.
    File directory = new File(service.createFilePath(busy));
    assertTrue(new File(directory, "inside").mkdirs());
    service.setFilePath(busy, directory.getPath());
    service.setDownloaded(busy, true);
    send(action("DELETE", "FROM_URI", busy));
    Intent error = awaitBroadcast("ERROR", null);
    // The error text is the unable_to_delete_file string formatted with the directory's path.
    assertEquals(app.getString(R.string.unable_to_delete_file, directory.getPath()), error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
    assertEquals(busy, error.getStringExtra(EXTRA + "FILE"));
    assertTrue(service.isCached(busy));
  }

  @Test
  public void savedCacheLoadsBackIntoTheService() throws Exception
  {
    service.setFilePath("a", "/cache/a");
    service.setDownloaded("a", true);
    service.setStatus("a", CacheItemStatus.DOWNLOADED);
    // Item b only ever gets progress and a status, so the save must also cope with entries that
    // have no file path.
    service.setProgress("b", 40, CacheItemStatus.ERROR);
    send(action("SAVE_CACHE", "FILENAME", "cache.dat"));
    assertEquals("cache.dat", awaitBroadcast("SAVED", null).getStringExtra(EXTRA + "FILENAME"));

    // Destroying the service and starting a new one proves the data comes back from the file
    // rather than from memory.
    controller.destroy();
    start();
    send(action("LOAD_CACHE", "FILENAME", "cache.dat"));
    assertNotNull(awaitBroadcast("LOADED", null));
    CacheItem a = service.getItem("a");
    assertEquals("/cache/a " + true + " DOWNLOADED", a.filePath + " " + a.downloaded + " " + a.status);
    assertEquals(40, service.getItem("b").progress);
    assertEquals(CacheItemStatus.ERROR, service.getStatus("b"));
    // On a device the store crosses intents as a parcel.
    Parcel parcel = Parcel.obtain();
    ((AudioCacheMap)service.cacheStore).writeToParcel(parcel, 0);
    // The parcel must be rewound to its start before it can be read back.
    parcel.setDataPosition(0);
    AudioCacheMap copy = AudioCacheMap.CREATOR.createFromParcel(parcel);
    assertEquals("/cache/a " + true + " 40 ERROR", copy.getFilePath("a") + " " + copy.isCached("a") + " " + copy.getItem("b").progress + " " + copy.getStatus("b"));
    // The loaded store reports its status changes too.
    service.setStatus("b", CacheItemStatus.READY);
    // Status changes in the loaded store still broadcast, so loading keeps the broadcasting
    // behaviour in place.
    assertEquals("STATUS_CHANGE", actions().get(actions().size() - 1));
  }

  @Test
  public void loadOfAMissingFileIsAnError() throws Exception
  {
    send(action("LOAD_CACHE", "FILENAME", "missing.dat"));
    // A missing file produces a single ERROR broadcast and nothing else.
    assertEquals(List.of("ERROR"), actions());
  }

  @Test
  public void loadDuringASaveWaitsForTheSaveToEnd() throws Exception
  {
    service.setStatus("a", CacheItemStatus.READY);
    // Both commands reach the service before any started service runs, so the save is still
    // pending when the load arrives.
    service.onStartCommand(action("SAVE_CACHE", "FILENAME", "pending.dat"), 0, 1);
    service.onStartCommand(action("LOAD_CACHE", "FILENAME", "pending.dat"), 0, 2);
    // The load is deferred by remembering its file name instead of starting at once.
    assertEquals("pending.dat", service.pendingFileName);
    // The only queued service is the saver; the load has not been started yet.
    assertEquals(AudioCacheSaver.class.getName(), shadowOf(app).peekNextStartedService().getComponent().getClassName());
    runStartedServices();
    List<String> actions = actions();
    // SAVED must appear, and it must come before LOADED.
    assertTrue(actions.indexOf("SAVED") >= 0 && actions.indexOf("SAVED") < actions.indexOf("LOADED"));
    // After the deferred load runs, the pending name is reset to an empty string.
    assertEquals("", service.pendingFileName);
  }

  @Test
  public void destroySavesTheStoreToTheFileThatWasLoaded() throws Exception
  {
    send(action("SAVE_CACHE", "FILENAME", "kept.dat"));
    send(action("LOAD_CACHE", "FILENAME", "kept.dat"));
    service.setFilePath("c", "/cache/c");
    // Destroying the service starts a save to kept.dat, the file last loaded, which
    // runStartedServices then performs.
    controller.destroy();
    runStartedServices();

    start();
    send(action("LOAD_CACHE", "FILENAME", "kept.dat"));
    // The entry added after loading survives, so the save on destroy wrote the store back to that
    // same file.
    assertEquals("/cache/c", service.getFilePath("c"));
  }
}

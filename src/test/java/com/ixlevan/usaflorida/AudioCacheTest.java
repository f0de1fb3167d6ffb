/*
 * Tests the audio cache service against a stub radio server: one test downloads a track under a
 * foreground notification, checks its bytes and saved state, has a second service read that state
 * back from the cache file after the in-memory maps are cleared, and then deletes the track; the
 * other shows that an HTML response ends in ERROR with no file left. The services are driven
 * through Robolectric controllers, and the services the code itself starts only run when
 * runStartedServices pumps them, so each command is followed by that call or by a polling loop on
 * the main looper.
 */
package com.ixlevan.usaflorida;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

  /**
   * Both services in the first test use this one name, which is how the second service finds what
   * the first one saved.
   */
  private static final String CACHE_FILE = "audio_cache.dat";

  private StubRadioServer server;
  private String baseUrl;
  /**
   * Every controller created is kept here so that stop() can destroy it, including the second
   * service of the first test.
   */
  private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();

  @Before
  public void startServer() throws Exception {
    server = new StubRadioServer(0);
    server.start();
    // The URL takes the port the server reports after it has started, because it was built with 0
    // instead of a fixed port.
    baseUrl = "http://localhost:" + server.getPort() + "/Radio97913/";
  }

  /**
   * The services are destroyed so that their receivers leave the local broadcast manager, which
   * outlives the test.
   */
  @After
  public void stop() {
    for (ServiceController<AudioCacheService> controller : services) {
      controller.destroy();
    }
    server.stop();
  }

  private ServiceController<AudioCacheService> createCacheService() {
    ServiceController<AudioCacheService> controller =
        Robolectric.buildService(AudioCacheService.class).create();
    services.add(controller);
    return controller;
  }

  /**
   * Does the system's part for every service the code started: each runs its intent on its own
   * worker thread, and the local broadcasts it sends are delivered on the main looper.
   */
  private static void runStartedServices() throws Exception {
    Application application = RuntimeEnvironment.getApplication();
    for (;;) {
      // The looper is idled before the queue is read so that broadcasts from the previous service,
      // and any service they start, are handled first.
      shadowOf(Looper.getMainLooper()).idle();
      Intent intent = shadowOf(application).getNextStartedService();
      if (intent == null) {
        return;
      }
      Class<? extends Service> type =
          Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
      // Each started intent gets a fresh instance of its service, created and started with id 1;
      // the wait then allows up to 1000 × 10 ms, about ten seconds, for it to stop itself, so that
      // a download has finished before the next intent is taken.
      Service service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
      for (int wait = 0; !shadowOf(service).isStoppedBySelf() && wait < 1000; wait++) {
        Thread.sleep(10);
      }
    }
  }

  private static byte[] readAll(InputStream in) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    // read returns -1 only at the end of the stream, so a read of zero bytes just writes nothing
    // and the loop goes on.
    for (int count; (count = in.read(buffer)) != -1; ) {
      out.write(buffer, 0, count);
    }
    return out.toByteArray();
  }

  /**
   * The intent names AudioCacheService explicitly and has no data; the URL travels only in the
   * FROM_URI extra.
   */
  private static Intent cacheIntent(String action, String url) {
    Intent intent = new Intent(action, null, RuntimeEnvironment.getApplication(), AudioCacheService.class);
    intent.putExtra("com.ixlevan.usaflorida.extra.FROM_URI", url);
    return intent;
  }

  @Test
  public void downloadsSavesReloadsAndDeletesATrack() throws Exception {
    String url = baseUrl + "track.wav";
    ServiceController<AudioCacheService> controller = createCacheService();
    AudioCacheService service = controller.get();
    service.setCurrentFile(CACHE_FILE);
    // This runs whatever creation or setCurrentFile may have started, so the download below begins
    // from a settled state.
    runStartedServices();

    controller.withIntent(cacheIntent("com.ixlevan.usaflorida.AudioCache.action.DOWNLOAD", url))
        .startCommand(0, 1);
    // The notification id is checked before runStartedServices, so startCommand itself must put
    // the service in the foreground.
    assertEquals(R.id.audio_download_notification, shadowOf(service).getLastForegroundNotificationId());
    runStartedServices();

    CacheItem item = service.getCacheItem(url);
    assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
    assertTrue(item.pinned);
    File track = new File(service.getLocalPath(url));
    try (InputStream in = new URL(url).openStream()) {
      // The expected bytes come from a fresh request to the same server, so the test does not
      // depend on the content of track.wav.
      assertArrayEquals(readAll(in), Files.readAllBytes(track.toPath()));
    }
    assertTrue(shadowOf(service).isForegroundStopped());
    // the finished download saved the cache file
    assertTrue(service.getFileStreamPath(CACHE_FILE).exists());

    // a new process holds no maps: the new service reads the states back from the file
    AudioCacheService.registerCacheMap(CACHE_FILE, null);
    ServiceController<AudioCacheService> controller2 = createCacheService();
    AudioCacheService service2 = controller2.get();
    service2.setCurrentFile(CACHE_FILE);
    runStartedServices();
    assertEquals(CacheItem.CacheState.DOWNLOADED, service2.getCacheItem(url).state);
    assertTrue(service2.getCacheItem(url).pinned);
    // The path built from the saved fileName must match the one built from the URL before the
    // restart.
    assertEquals(track.getPath(), service2.getLocalPath(service2.getCacheItem(url).fileName));
    // asked again for the track it holds, it ends its notification all the same
    controller2.withIntent(cacheIntent("com.ixlevan.usaflorida.AudioCache.action.DOWNLOAD", url))
        .startCommand(0, 2);
    runStartedServices();
    assertTrue(shadowOf(service2).isForegroundStopped());

    // Start ids go on from 2 to 3, one higher for each command to this service.
    controller2.withIntent(cacheIntent("com.ixlevan.usaflorida.AudioCache.action.DELETE", url))
        .startCommand(0, 3);
    // the file is deleted in the background and the result comes back on the main looper
    for (int wait = 0; service2.getCacheItem(url).pinned && wait < 1000; wait++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertFalse(track.exists());
    assertFalse(service2.getCacheItem(url).pinned);
    // A deleted track is not dropped from the map; its item goes back to READY.
    assertEquals(CacheItem.CacheState.READY, service2.getCacheItem(url).state);
  }

  /**
   * The service refuses downloads that come back as HTML pages.
   */
  @Test
  public void anHtmlPageIsAnError() throws Exception {
    String url = baseUrl + "7.html";
    ServiceController<AudioCacheService> controller = createCacheService();
    controller.get().setCurrentFile(CACHE_FILE);
    controller.withIntent(cacheIntent("com.ixlevan.usaflorida.AudioCache.action.DOWNLOAD", url))
        .startCommand(0, 1);
    runStartedServices();

    assertEquals(CacheItem.CacheState.ERROR, controller.get().getCacheItem(url).state);
    // The local path is still computed for the failed URL, and no file may be present there.
    assertFalse(new File(controller.get().getLocalPath(url)).exists());
  }
}

/*
 * Drives StreamInfoTask against two local servers: the stub radio server for stream URLs, and a
 * loopback HttpServer that answers with whatever page holds at request time. fetch runs the task,
 * blocks on its result, then idles the main looper so the listener's callbacks fill reports and
 * info. The tests check how a status page's fields are read and which error codes come back for a
 * bad page, a missing page and a stopped server.
 */
package com.ixlevan.usaflorida;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * StreamInfoTask against the stub radio server, and its reading of status pages that a real server
 * could send.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
   private StubRadioServer radioServer;
   private HttpServer pageServer;
   /**
    * Set by each test before fetch; the handler reads it on every request.
    */
   private String page;

   /**
    * What the task reported, in order: "error <url> <code>" and "info".
    */
   private final List<String> reports = new ArrayList<String>();
   /**
    * The last parsed info; stays null when the task reports none.
    */
   private TrackInfo2 info;

   @Before
   public void startServers() throws Exception
   {
      radioServer = new StubRadioServer(0);
      radioServer.start();

      // Port 0 picks a free loopback port; pageUrl reads it back.
      pageServer = HttpServer.create(
         new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
      pageServer.createContext("/", new HttpHandler()
      {
         @Override
         public void handle(HttpExchange exchange) throws java.io.IOException
         {
            // The length sent is the byte count, so non-ASCII pages keep a correct Content-Length.
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
         }
      });
      pageServer.start();
   }

   @After
   public void stopServers()
   {
      radioServer.stop();
      pageServer.stop(0);
   }

   private void fetch(String streamUrl) throws Exception
   {
      StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.DataListener()
      {
         @Override
         public void onTrackInfo(TrackInfo2 trackInfo)
         {
            reports.add("info");
            info = trackInfo;
         }

         @Override
         public void onError(String url, int code)
         {
            reports.add("error " + url + " " + code);
         }
      });

      task.execute(streamUrl);
      // get waits for the background work; the callbacks are posted to the main looper, so idle is
      // needed before reading reports.
      task.get();
      Shadows.shadowOf(Looper.getMainLooper()).idle();
   }

   private String pageUrl()
   {
      return "http://localhost:" + pageServer.getAddress().getPort() + "/";
   }

   @Test
   public void songTitleKeepsItsCommasAndTagsMayBeUpperCase() throws Exception
   {
      // From 3,0,9,500,2,128,… the first field is currentListeners 3, the second online 0, the
      // fifth uniqueListeners 2 and the sixth bitrate 128; everything after the sixth comma is the
      // title, commas kept. The tags are upper case.
      page = "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>" +
         "<BODY>3,0,9,500,2,128,Artist, The - Song, Part 2</BODY></HTML>";

      fetch(pageUrl());

      assertEquals(0, info.online);
      assertEquals(3, info.currentListeners);
      assertEquals(2, info.uniqueListeners);
      assertEquals(128, info.bitrate);
      assertEquals("Artist, The - Song, Part 2", info.getSongTitle());
   }

   @Test
   public void pageThatIsNoStatusPageIsCodeMinusOne() throws Exception
   {
      // The fifth field is "two", not a number, so an error -1 comes first, then an info report
      // with null.
      page = "<html><body>3,1,9,500,two,128,Song</body></html>";

      fetch(pageUrl());

      assertEquals("error " + pageUrl() + " -1", reports.get(0));
      assertEquals("info", reports.get(1));
      assertNull(info);
   }

   @Test
   public void missingStatusPageIsCodeMinusThree() throws Exception
   {
      // The stub server's Radio97914 stream has no status page, which gives -3.
      String stream = "http://localhost:" + radioServer.getPort() + "/Radio97914/stream";

      fetch(stream);

      assertEquals("error " + stream + " -3", reports.get(0));
      assertNull(info);
   }

   @Test
   public void unreachableServerIsCodeMinusTwo() throws Exception
   {
      String stream = "http://localhost:" + radioServer.getPort() + "/Radio97913/stream";
      // Stopping the server first makes the connection fail, which gives -2.
      radioServer.stop();

      fetch(stream);

      assertEquals("error " + stream + " -2", reports.get(0));
      assertNull(info);
   }
}

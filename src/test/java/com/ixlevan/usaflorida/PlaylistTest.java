/*
 * Tests building, saving and loading a Playlist, the expansion of .pls and .m3u entries served by
 * a local HTTP server, and moving between tracks under the repeat and shuffle modes. playlistOf is
 * the common builder: it runs the expander over the URLs it is given, so any playlist file among
 * them is fetched before build returns, and build returns null when a fetch fails.
 */
package com.ixlevan.usaflorida;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
   private static Playlist playlistOf(String... files)
   {
      String[] texts = new String[files.length];
      String[] types = new String[files.length];
      for (int i = 0; i < files.length; i++)
      {
         texts[i] = "Track " + i;
         // Only the .wav suffix decides the type: "a.wav" is a file and any other URL a stream;
         // the title "Track i" fills both text arrays.
         types[i] = files[i].endsWith(".wav") ? "file" : "stream";
      }
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Radio97913", "Radio");
      return expander.expand(files, texts, texts, types).build();
   }

   /**
    * What the manager's LOAD rests on: a saved list comes back with its save time, and a missing
    * file (NOT_FOUND) is told apart from a file that holds no playlist (failed, no exception).
    */
   @Test
   public void savedPlaylistLoadsBackWithItsSaveTime() throws Exception
   {
      Context context = RuntimeEnvironment.getApplication();
      Playlist playlist = playlistOf("http://localhost/a/stream", "http://localhost/a/track.wav");
      // The repeat mode is changed before saving so the load can show it was saved.
      playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;

      // Taken just before the save, so the saved timestamp must lie between this and the time read
      // after loading.
      long before = System.currentTimeMillis();
      new Playlist.PlaylistLoader(playlist).save(context, "Radio97913_playlist.json");

      Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
      loader.load(context, "Radio97913_playlist.json");
      Playlist loaded = loader.getPlaylist(context);

      assertFalse(loader.hasFailed());
      assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
      assertTrue(loaded.isSameAs(playlist));
      assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
      assertTrue(loaded.getItem(0).type.isLiveStream());
      assertTrue(loaded.getItem(1).isSameAs(playlist.getItem(1)));
      assertFalse(loaded.getItem(1).type.isLiveStream());

      try
      {
         new Playlist.PlaylistLoader().load(context, "missing.json");
         // This is reached only if loading a missing file returns instead of throwing
         // FileNotFoundException.
         fail();
      }
      catch (FileNotFoundException expected)
      {
      }

      OutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE);
      // "{}" is valid JSON with no playlist in it, so load returns normally and only hasFailed
      // shows the failure.
      out.write("{}".getBytes(StandardCharsets.UTF_8));
      out.close();
      Playlist.PlaylistLoader badLoader = new Playlist.PlaylistLoader();
      badLoader.load(context, "bad.json");
      assertTrue(badLoader.hasFailed());
   }

   /**
    * A station whose arrays name a .pls stream goes through EXPAND; EXPAND turns each .pls or .m3u
    * stream into the streams it names; a playlist file that cannot be fetched fails the expansion,
    * and a cancelled expander gives no playlist.
    */
   @Test
   public void expandResolvesPlaylistFilesIntoStreams() throws Exception
   {
      // The real station arrays for Radio97913 must contain an entry that needs expansion.
      assertTrue(Playlist.isExpandable(RuntimeEnvironment.getApplication(),
         R.array.Radio97913_track_types, R.array.Radio97913_track_files));

      // Port 0 lets the system choose a free port, which base then reads back from the server's
      // address.
      HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
      server.createContext("/a/", exchange ->
      {
         String path = exchange.getRequestURI().getPath();
         // The .pls body names a relative "stream" and the .m3u body an absolute URL, so the
         // asserts below show that a relative entry is resolved against the .pls URL.
         String body = path.endsWith(".pls") ? "[playlist]\nNumberOfEntries=1\nFile1=stream\n"
            : "#EXTM3U\nhttp://localhost/b/stream\n";
         byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
         // Any path containing "missing" gets a 404 with the same body.
         exchange.sendResponseHeaders(path.contains("missing") ? 404 : 200, bytes.length);
         exchange.getResponseBody().write(bytes);
         exchange.close();
      });
      server.start();
      String base = "http://localhost:" + server.getAddress().getPort() + "/a/";
      try
      {
         Playlist playlist = playlistOf(base + "stream.pls", base + "stream.m3u", base + "t.wav");

         // Three entries go in and three come out, since each playlist file here names one stream.
         assertEquals(3, playlist.size());
         assertEquals(base + "stream", playlist.getUri(0));
         assertTrue(playlist.getItem(0).type.isLiveStream());
         assertEquals("http://localhost/b/stream", playlist.getUri(1));
         assertEquals(base + "t.wav", playlist.getUri(2));

         // One playlist file that cannot be fetched makes the whole build null.
         assertNull(playlistOf(base + "missing.pls"));
      }
      finally
      {
         server.stop(0);
      }

      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "name");
      expander.cancel();
      // The expander was cancelled before expand ran, so build gives null.
      assertNull(expander.expand(new String[] { base + "stream.pls" }, new String[] { "" },
         new String[] { "" }, new String[] { "stream" }).build());
      assertTrue(expander.isCancelled());
   }

   /**
    * Next and Prev: repeat OFF stops at the ends, ALL_TRACKS wraps, ONE_TRACK repeats only when a
    * track ends, and shuffle moves to another track.
    */
   @Test
   public void nextAndPreviousFollowRepeatAndShuffle()
   {
      Playlist playlist = playlistOf("a.wav", "b.wav", "c.wav");
      playlist.setCurrentIndex(2);
      // With the repeat mode playlistOf leaves in place, next from the last index returns false
      // and stays at 2.
      assertFalse(playlist.next(Playlist.AdvanceReason.MANUAL));
      assertEquals(2, playlist.getCurrentIndex());

      playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
      // ALL_TRACKS wraps forwards from 2 to 0, and previous then wraps back from 0 to 2.
      assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
      assertEquals(0, playlist.getCurrentIndex());
      assertTrue(playlist.previous());
      assertEquals(2, playlist.getCurrentIndex());

      playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
      // Under ONE_TRACK, an AUTOMATIC advance keeps index 2, while a MANUAL one from 0 moves on to
      // 1.
      playlist.next(Playlist.AdvanceReason.AUTOMATIC);
      assertEquals(2, playlist.getCurrentIndex());
      playlist.setCurrentIndex(0);
      playlist.next(Playlist.AdvanceReason.MANUAL);
      assertEquals(1, playlist.getCurrentIndex());

      playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
      // Twenty random moves: each must land on a valid index other than the one before, which
      // three tracks always make possible.
      for (int i = 0; i < 20; i++)
      {
         int before = playlist.getCurrentIndex();
         playlist.next(Playlist.AdvanceReason.MANUAL);
         assertTrue(playlist.isValidIndex(playlist.getCurrentIndex()));
         assertFalse(playlist.isCurrentIndex(before));
      }
   }
}

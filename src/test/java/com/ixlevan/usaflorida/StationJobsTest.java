/*
 * Runs each station's jobs under Robolectric, one parameterized run per station name found in
 * launcher.xml. A fresh AppHost per test owns the app, the stub server, the bound audio and cache
 * services and the list of started actions; tearDown shuts it down. Helpers look up per-station
 * resources by name built from the station (station + "_track_titles", station +
 * "_activity_title"), read the rows of the open activity's list, and click or pick menu items,
 * each followed by settle so queued work finishes before an assert. Tests cover playlist load,
 * expand and save, playback, modes, sharing, track info dialogs, caching and rotation.
 */
package com.ixlevan.usaflorida;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The jobs of every station the launcher lists (or of those named by -Dstations=97913,97915),
 * each run from the launcher. The test does the host's part: it hands the bound services to the
 * stations, runs every service the code starts, and serves the streams from the stub radio
 * server. Background tasks run on the main thread, so each step settles before the next.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationJobsTest
{
   /**
    * name "{0}" labels each run with its station, e.g. Radio97913.
    */
   @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
   public static Collection<Object[]> stations() throws Exception
   {
      // contains is a substring test, so -Dstations=97913,97915 keeps both stations; an empty
      // property keeps every station listed.
      String only = System.getProperty("stations", "");
      // Matches element text such as >com.ixlevan.usaflorida.Radio97913<, where group 1 is
      // Radio97913 and group 2 is 97913; the path is relative, so the run must start in the module
      // directory.
      Matcher matcher = Pattern.compile(">com\\.ixlevan\\.usaflorida\\.(Radio(979\\d\\d))<").matcher(
         new String(Files.readAllBytes(Paths.get("src/main/res/values/launcher.xml")),
            StandardCharsets.UTF_8));
      List<Object[]> stations = new ArrayList<>();

      while (matcher.find())
      {
         // A name listed twice in launcher.xml gives two runs of the same station.
         if (only.isEmpty() || only.contains(matcher.group(2)))
         {
            stations.add(new Object[] { matcher.group(1) });
         }
      }

      return stations;
   }

   /**
    * The station's class name, e.g. Radio97913; it prefixes resource names, the playlist file name
    * and the PlaylistManager actions.
    */
   private final String station;
   private AppHost host;
   private Application app;
   private Activity activity;

   public StationJobsTest(String station)
   {
      this.station = station;
   }

   @Before
   public void setUp() throws Exception
   {
      host = new AppHost();
      app = host.app;
   }

   @After
   public void tearDown()
   {
      host.shutdown();
   }

   private String url(String file)
   {
      return AppHost.url(station, file);
   }

   /**
    * getIdentifier gives 0 for a missing name, and getString or getStringArray then throws
    * Resources.NotFoundException, so a station lacking a resource fails loudly.
    */
   private int id(String name, String type)
   {
      return app.getResources().getIdentifier(name, type, app.getPackageName());
   }

   private String[] trackTitles()
   {
      return app.getResources().getStringArray(id(station + "_track_titles", "array"));
   }

   private void settle() throws Exception
   {
      host.settle();
   }

   private void open() throws Exception
   {
      // Opens the station by its title text, the same text the launcher lists.
      activity = host.open(app.getString(id(station + "_activity_title", "string")));
   }

   private RecyclerView.ViewHolder row(int position)
   {
      return AppHost.row(activity, position);
   }

   private List<String> rowTitles()
   {
      List<String> titles = new ArrayList<>();

      for (int position = 0; position < AppHost.rowCount(activity); position++)
      {
         titles.add(text(row(position).itemView, R.id.row_title));
      }

      return titles;
   }

   /**
    * The item of a track's context menu, as the station builds it, whose title is the string
    * named.
    */
   private MenuItem contextItem(int position, String titleName)
   {
      // Building the menu through the row's own createContextMenu gives the items exactly as the
      // station's listener adds them.
      ContextMenu menu = new ContextMenuBuilder(activity);
      row(position).itemView.createContextMenu(menu);

      for (int i = 0; i < menu.size(); i++)
      {
         // Matches by resolved title text rather than item id, so the lookup works whatever ids
         // each station uses.
         if (app.getString(id(titleName, "string")).equals(menu.getItem(i).getTitle().toString()))
         {
            return menu.getItem(i);
         }
      }

      throw new AssertionError("no context menu item " + titleName);
   }

   private void click(int viewId) throws Exception
   {
      activity.findViewById(viewId).performClick();
      // settle after the click lets started services and background tasks finish before the caller
      // asserts.
      settle();
   }

   private void option(int itemId) throws Exception
   {
      // RoboMenuItem carries only the id here, so the station's handler must branch on the id
      // alone.
      activity.onOptionsItemSelected(new RoboMenuItem(itemId));
      settle();
   }

   private String text(View root, int viewId)
   {
      return ((TextView) root.findViewById(viewId)).getText().toString();
   }

   private boolean shows(int viewId)
   {
      return activity.findViewById(viewId).getVisibility() == View.VISIBLE;
   }

   private String preference(String name, String key)
   {
      // Returns null when the key was never written.
      return app.getSharedPreferences(name, Context.MODE_PRIVATE).getString(key, null);
   }

   @Test
   public void upReturnsToTheLauncher() throws Exception
   {
      open();

      // Sends the action bar's Up item; the station must launch MainActivity and finish itself.
      activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL,
         new RoboMenuItem(android.R.id.home));

      assertEquals(MainActivity.class.getName(),
         shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
      assertTrue(activity.isFinishing());
   }

   /**
    * No saved playlist: LOAD fails, so it is expanded from the track arrays (the stream's .pls is
    * fetched) and saved; the next visit loads the saved one; Refresh expands it again.
    */
   @Test
   public void loadsExpandsSavesAndRefreshesItsPlaylist() throws Exception
   {
      // Each station's PlaylistManager actions carry its own prefix, e.g.
      // com.ixlevan.usaflorida.Radio97913.PlaylistManager.action.LOAD.
      String prefix = "com.ixlevan.usaflorida." + station + ".PlaylistManager.action.";
      List<String> titles = java.util.Arrays.asList(trackTitles());

      open();
      assertEquals(titles, rowTitles());
      // startedActions is in startService order, so LOAD must have been tried before the
      // expansion.
      assertTrue(host.startedActions.indexOf(prefix + "LOAD") <
         host.startedActions.indexOf(prefix + "EXPAND"));
      // Closing the screen and settling lets the save complete before the file is checked.
      host.close();
      settle();
      assertTrue(app.getFileStreamPath(station + "_playlist.json").exists());

      // Cleared so the second visit's actions are checked alone.
      host.startedActions.clear();
      open();
      assertEquals(titles, rowTitles());
      assertTrue(host.startedActions.contains(prefix + "LOAD"));
      assertFalse(host.startedActions.contains(prefix + "EXPAND"));

      // Refresh expands again even though a saved playlist now exists, and the list stays the
      // same.
      option(R.id.refresh);
      assertTrue(host.startedActions.contains(prefix + "EXPAND"));
      assertEquals(titles, rowTitles());
   }

   /**
    * A saved file that holds no playlist is reported as ERROR_LOADING, not as a load that never
    * ends.
    */
   @Test
   public void reportsASavedFileThatHoldsNoPlaylistAsALoadError() throws Exception
   {
      String prefix = "com.ixlevan.usaflorida." + station + ".PlaylistManager.";
      final List<String> statuses = new ArrayList<>();
      IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
      {
         @Override
         public void onReceive(Context context, Intent intent)
         {
            // The status extra uses the shared PlaylistManager namespace, not the station's
            // prefix.
            statuses.add(
               intent.getStringExtra("com.ixlevan.usaflorida.PlaylistManager.extra.STATUS"));
         }
      }, filter);
      // The file exists and is valid JSON, yet holds no playlist.
      try (OutputStream out = app.openFileOutput(station + "_playlist.json", Context.MODE_PRIVATE))
      {
         out.write("{}".getBytes(StandardCharsets.UTF_8));
      }

      // Starts the station's PlaylistManager directly, its class named station +
      // "_PlaylistManager", bypassing the activity.
      Intent load = new Intent(prefix + "action.LOAD", null, app,
         Class.forName("com.ixlevan.usaflorida." + station + "_PlaylistManager"));
      load.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME",
         station + "_playlist.json");
      load.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      app.startService(load);
      settle();

      // singletonList requires exactly one broadcast, so a repeated or missing report fails.
      assertEquals(Collections.singletonList("ERROR_LOADING"), statuses);
   }

   /**
    * A fresh station plays its first track at once; a tap plays another.
    */
   @Test
   public void playsPausesStopsAndSkipsThroughTheAudioService() throws Exception
   {
      String[] titles = trackTitles();
      View screen;
      open();
      screen = activity.getWindow().getDecorView();
      // Opening alone must start the first track, with no tap.
      assertEquals(AudioService.PlaybackState.Playing, host.audio.get().getState());
      assertEquals(titles[0], text(screen, R.id.track_title));

      row(1).itemView.performClick();
      settle();
      assertEquals(AudioService.PlaybackState.Playing, host.audio.get().getState());
      assertEquals(titles[1], text(screen, R.id.track_title));
      assertTrue(shows(R.id.pause));
      assertFalse(shows(R.id.play));
      // The audio service's foreground notification must follow the current track's title.
      assertEquals(titles[1], shadowOf(shadowOf(host.audio.get()).getLastForegroundNotification())
         .getContentTitle());

      click(R.id.pause);
      assertEquals(AudioService.PlaybackState.Paused, host.audio.get().getState());
      assertTrue(shows(R.id.play));

      click(R.id.play);
      assertEquals(AudioService.PlaybackState.Playing, host.audio.get().getState());

      // From track 1, prev goes to track 0 and next returns to track 1.
      click(R.id.prev);
      assertEquals(titles[0], text(screen, R.id.track_title));
      click(R.id.next);
      assertEquals(titles[1], text(screen, R.id.track_title));

      click(R.id.stop);
      assertEquals(AudioService.PlaybackState.Stopped, host.audio.get().getState());
      assertTrue(shows(R.id.play));
      // Stop resets the elapsed time to 0:00 as well as the state.
      assertEquals("0:00", text(screen, R.id.time_current));
   }

   @Test
   public void keepsShuffleAndRepeatAndGoesToTheCurrentTrack() throws Exception
   {
      // Shuffle and repeat are kept in this preferences file, under PLAYLIST_MODE and REPEAT_MODE.
      String audioPreferences = "com.ixlevan.usaflorida.AudioActivity";
      open();

      option(R.id.repeat_mode_all);
      assertEquals("ALL_TRACKS", preference(audioPreferences, "REPEAT_MODE"));
      option(R.id.shuffle_mode_on);
      assertEquals("SHUFFLE", preference(audioPreferences, "PLAYLIST_MODE"));
      option(R.id.shuffle_mode_off);
      assertEquals("SEQUENTIAL", preference(audioPreferences, "PLAYLIST_MODE"));

      // Each tap of the indicator flips SEQUENTIAL and SHUFFLE and toasts the new state.
      click(R.id.indicator_shuffle);
      assertEquals(app.getString(id("audio_shuffle_is_on", "string")),
         ShadowToast.getTextOfLatestToast());
      assertEquals("SHUFFLE", preference(audioPreferences, "PLAYLIST_MODE"));
      click(R.id.indicator_shuffle);
      assertEquals(app.getString(id("audio_shuffle_is_off", "string")),
         ShadowToast.getTextOfLatestToast());
      assertEquals("SEQUENTIAL", preference(audioPreferences, "PLAYLIST_MODE"));

      // Repeat was set to ALL_TRACKS above; one tap on its indicator turns it to OFF.
      click(R.id.indicator_repeat);
      assertEquals(app.getString(id("repeat_is_off", "string")),
         ShadowToast.getTextOfLatestToast());
      assertEquals("OFF", preference(audioPreferences, "REPEAT_MODE"));

      option(R.id.goto_current_track);
      // Only checks that some toast appeared.
      assertNotNull(ShadowToast.getTextOfLatestToast());
   }

   @Test
   public void sharesATrackAndTheStation() throws Exception
   {
      String[] titles = trackTitles();
      open();

      // Sharing from row 1's context menu sends ACTION_SEND whose text contains that track's
      // title.
      activity.onContextItemSelected(contextItem(1, "audio_context_menu_share"));
      Intent share = shadowOf(activity).getNextStartedActivity();
      assertEquals(Intent.ACTION_SEND, share.getAction());
      assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(titles[1]));

      row(0).itemView.performClick();
      settle();
      // After row 0 plays, the options Share text is exactly listening_to formatted with its
      // title, a space, then the stream URL.
      option(R.id.share);
      share = shadowOf(activity).getNextStartedActivity();
      assertEquals(Intent.ACTION_SEND, share.getAction());
      assertEquals(app.getString(id("listening_to", "string"), titles[0]) + " " + url("stream"),
         share.getStringExtra(Intent.EXTRA_TEXT));
   }

   /**
    * Asks for a track's info from its context menu; returns the info dialog's content. Robolectric
    * prepares a managed dialog only when it creates it, where Android prepares it on every show, so
    * an info dialog shown before is dropped first.
    */
   private View trackInfo(int position) throws Exception
   {
      activity.removeDialog(2);
      activity.onContextItemSelected(contextItem(position, "audio_context_menu_track_info"));
      settle();
      Dialog dialog = ShadowDialog.getLatestDialog();
      assertTrue(dialog.isShowing());
      return dialog.findViewById(R.id.scrollview);
   }

   /**
    * A live stream shows its server's status page; a file shows its tags; an asset the app lacks
    * shows its own title and no earlier tags, or the station's toast; a server with no status
    * page gives no status, and its page is not asked for again once the server is back.
    */
   @Test
   public void showsTrackInfo() throws Exception
   {
      String[] titles = trackTitles();
      // A saved three-item playlist (a stream, a file and a bare asset path) is loaded on open
      // instead of being expanded from the track arrays.
      new Playlist.PlaylistLoader(new Playlist.PlaylistExpander(station, station).expand(
         new String[] { url("stream"), url("track.wav"), "jingles/foghorn_sting.mp3" },
         new String[] { titles[0], titles[1], "Foghorn" }, new String[] { "", "", "Sting" },
         new String[] { "stream", "file", "file" }).build()).save(app, station + "_playlist.json");
      // The shadow retriever gives these tags only for the track.wav URL, so the asset must not
      // show them.
      ShadowMediaMetadataRetriever.addMetadata(url("track.wav"),
         MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
      ShadowMediaMetadataRetriever.addMetadata(url("track.wav"),
         MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
      open();

      View info = trackInfo(0);
      assertTrue(text(info, R.id.title_text).startsWith(titles[0]));
      assertTrue(text(info, R.id.title_text).contains(station + " tone"));
      assertTrue(text(info, R.id.shoutcast_text).contains(
         app.getString(id("metadata_status_online", "string"))));

      info = trackInfo(1);
      assertEquals(titles[1], text(info, R.id.title_text));
      assertEquals("The Artist", text(info, R.id.artist_text));
      assertEquals("The Album", text(info, R.id.album_text));

      // Dialog 2 is the info dialog; dropping it and clearing toasts lets the asset's own result
      // be seen.
      activity.removeDialog(2);
      ShadowToast.reset();
      activity.onContextItemSelected(contextItem(2, "audio_context_menu_track_info"));
      settle();
      // Dialog 3, the progress dialog, must not be left showing after the asset request.
      Dialog progress = shadowOf(activity).getDialogById(3);
      assertTrue(progress == null || !progress.isShowing());
      Dialog asset = shadowOf(activity).getDialogById(2);
      if (asset == null)
      {
         assertNotNull(ShadowToast.getTextOfLatestToast());
      }
      else
      {
         info = asset.findViewById(R.id.scrollview);
         assertTrue(asset.isShowing());
         assertEquals("Foghorn", text(info, R.id.title_text));
         assertFalse(text(info, R.id.artist_text).contains("The Artist"));
         assertFalse(text(info, R.id.album_text).contains("The Album"));
      }

      // Replaces the stub server on its fixed port with one that answers 404 to every path, so the
      // stream has no status page.
      host.server.stop();
      HttpServer noStatusPage = HttpServer.create(new InetSocketAddress(StubRadioServer.PORT), 0);
      noStatusPage.createContext("/", exchange ->
      {
         exchange.sendResponseHeaders(404, -1);
         exchange.close();
      });
      noStatusPage.start();
      info = trackInfo(0);
      // Stopped right after the request so the port is free for the restarted stub server.
      noStatusPage.stop(0);
      assertEquals(titles[0], text(info, R.id.title_text));
      assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());

      // Stored back in host.server, the field stopped above, so the host again holds a live
      // server.
      host.server = AppHost.startServer();
      info = trackInfo(0);
      assertEquals(titles[0], text(info, R.id.title_text));
   }

   /**
    * The progress dialog shown again with no track left to read for closes with
    * unable_to_get_track_info; Radio97912, which has no error piece, closes it without a word.
    */
   @Test
   public void failsToGetTrackInfoWithNoTrack() throws Exception
   {
      open();

      // Shows the progress dialog directly, with no track chosen.
      activity.showDialog(3);
      settle();

      // Radio97912 must show no toast at all, so null is expected for it.
      assertEquals(station.equals("Radio97912") ? null :
         app.getString(id("unable_to_get_track_info", "string")),
         ShadowToast.getTextOfLatestToast());
   }

   /**
    * Download and delete reach the audio cache as the station's code sends them, and the list
    * shows each track's cache state, also while a track streams.
    */
   @Test
   public void cachesATrackAndShowsItsState() throws Exception
   {
      open();
      assertEquals("Streaming", text(row(0).itemView, R.id.row_cache_state));

      // The asserts show that a context item with id 1 pins track.wav when its group is 12 and
      // unpins it when its group is 19.
      RoboMenuItem download = new RoboMenuItem(1);
      download.setGroupId(12);
      activity.onContextItemSelected(download);
      settle();
      assertTrue(host.cache.get().getCacheItem(url("track.wav")).pinned);

      click(R.id.pause);
      // After pausing, the streaming row reads Paused, while the downloaded track stays pinned.
      assertEquals("Downloaded", text(row(1).itemView, R.id.row_cache_state));
      assertEquals("Paused", text(row(0).itemView, R.id.row_cache_state));
      assertTrue(host.cache.get().getCacheItem(url("track.wav")).pinned);

      RoboMenuItem delete = new RoboMenuItem(1);
      delete.setGroupId(19);
      activity.onContextItemSelected(delete);
      settle();
      assertFalse(host.cache.get().getCacheItem(url("track.wav")).pinned);
   }

   /**
    * After a rotation the track info dialog shows again with the same fields.
    */
   @Test
   public void keepsItsDialogAcrossRotation() throws Exception
   {
      open();
      String title = text(trackInfo(0), R.id.title_text);

      // rotate returns a new activity instance, which must restore the info dialog from saved
      // state.
      activity = host.rotate();

      Dialog dialog = shadowOf(activity).getDialogById(2);
      assertTrue(dialog.isShowing());
      assertEquals(title, text(dialog.findViewById(R.id.scrollview), R.id.title_text));
   }
}

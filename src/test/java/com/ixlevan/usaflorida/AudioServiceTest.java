/*
 * Tests AudioService playback on Robolectric's media player shadow, using two registered
 * two-second tracks and a receiver that records each STATE_CHANGED or ERROR local broadcast as a
 * string in events. The tests call onStartCommand directly and then idle the main looper, which
 * runs the work the service has posted; idleFor also moves the fake clock on, so that a track
 * reaches its end. The assertions compare the whole recorded sequence, so any change in the number
 * or order of state broadcasts breaks them.
 */
package com.ixlevan.usaflorida;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
   private static final String FIRST = "http://localhost/Radio97913/first.wav";
   private static final String LAST = "http://localhost/Radio97913/last.wav";
   /**
    * This is the duration given to each MediaInfo, so idling for TRACK_MILLIS + 100 passes exactly
    * one track end.
    */
   private static final int TRACK_MILLIS = 2000;

   private final List<String> events = new ArrayList<>();
   private Application application;
   private AudioService service;
   private Playlist playlist;

   @Before
   public void setUp()
   {
      application = RuntimeEnvironment.getApplication();
      ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FIRST),
         new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
      ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LAST),
         new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));

      // Both items have the type "file", so neither counts as a live stream.
      playlist = new Playlist.PlaylistExpander("com.ixlevan.usaflorida.Radio97913", "Radio")
         .expand(new String[] { FIRST, LAST }, new String[] { "First", "Last" },
            new String[] { "", "" }, new String[] { "file", "file" })
         .build();

      IntentFilter filter = new IntentFilter("com.ixlevan.usaflorida.broadcast.STATE_CHANGED");
      filter.addAction("com.ixlevan.usaflorida.broadcast.ERROR");
      // With DEFAULT in the filter, broadcasts that carry that category still match, since every
      // category of an intent must be in the filter.
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      LocalBroadcastManager.getInstance(application).registerReceiver(new BroadcastReceiver()
      {
         @Override
         public void onReceive(Context context, Intent intent)
         {
            String state = intent.getStringExtra("com.ixlevan.usaflorida.extra.STATE");
            // A STATE extra is recorded as it is, and otherwise the error message, so events holds
            // state names and error text in the order they arrived.
            events.add((state != null) ? state :
               intent.getStringExtra("com.ixlevan.usaflorida.extra.ERROR_MESSAGE"));
         }
      }, filter);

      service = Robolectric.buildService(AudioService.class).create().get();
   }

   private void start(String action, int trackIndex)
   {
      service.onStartCommand(new Intent(action).putExtra(
         "com.ixlevan.usaflorida.extra.TRACK_INDEX", trackIndex), 0, 1);
      // Every request uses start id 1, and the idle runs the preparation the service posts.
      shadowOf(Looper.getMainLooper()).idle();
   }

   /**
    * At a track's end ONE_TRACK plays it again, while OFF stops after the last track.
    */
   @Test
   public void trackEndRepeatsOneTrackAndStopsAfterLastTrack()
   {
      service.setPlaylist(playlist);
      service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
      // Index 1 is the last track, which is what makes OFF stop once it ends.
      start(service.getPlayAction(), 1);

      // 2100 ms of fake time covers one 2000 ms track end, so the list holds Preparing and Playing
      // for the start and once more for the single replay.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TRACK_MILLIS + 100));

      assertEquals(List.of("Preparing", "Playing", "Preparing", "Playing"), events);
      assertEquals(LAST, service.getCurrentItem().uri);

      service.setRepeatMode(Playlist.RepeatMode.OFF);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TRACK_MILLIS + 100));

      assertTrue(service.isStopped());
      assertEquals("Stopped", events.get(events.size() - 1));
   }

   @Test
   public void unplayableTrackStopsAndBroadcastsError()
   {
      // The shadow makes setting FIRST as the data source throw, so index 0 fails to prepare and
      // the error text is formatted with its title "First".
      ShadowMediaPlayer.addException(DataSource.toDataSource(FIRST), new IOException());
      service.setPlaylist(playlist);

      start(service.getPlayAction(), 0);

      assertEquals(List.of("Preparing", "Stopped",
         application.getString(R.string.unable_to_play_track, "First")), events);
   }

   /**
    * A play request for a playlist the service does not hold sends its load intent, and the
    * playlist that the manager then loads starts the requested track.
    */
   @Test
   public void playRequestForAnotherPlaylistWaitsForItsManager()
   {
      // The load intent names the station's manager class by string, and the service is given no
      // playlist in this test.
      Intent loadIntent =
         new Intent("com.ixlevan.usaflorida.Radio97913.PlaylistManager.action.LOAD")
            .setClassName(application, "com.ixlevan.usaflorida.Radio97913_PlaylistManager");
      Intent playIntent = new Intent(service.getPlayAction())
         .putExtra("com.ixlevan.usaflorida.extra.TRACK_INDEX", 1)
         .putExtra("com.ixlevan.usaflorida.extra.PLAYLIST_ID", playlist.id)
         .putExtra("com.ixlevan.usaflorida.extra.PLAYLIST_LOAD_INTENT",
            PendingIntent.getService(application, 0, loadIntent, 0));

      service.onStartCommand(playIntent, 0, 1);
      shadowOf(Looper.getMainLooper()).idle();

      // Sending the PendingIntent shows up as a started service, and the service stays stopped
      // until a playlist arrives.
      assertEquals(loadIntent.getAction(),
         shadowOf(application).getNextStartedService().getAction());
      assertTrue(service.isStopped());

      // onPlaylistLoaded is static and is handed the playlist whose id the play intent named, so
      // the waiting request for index 1 starts LAST.
      AudioService.onPlaylistLoaded(playlist);
      shadowOf(Looper.getMainLooper()).idle();

      assertTrue(service.isPlaying());
      assertEquals(LAST, service.getCurrentItem().uri);
   }
}

package com.ixlevan.usaflorida;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a station's playlist with MediaPlayer. Stations bind to it to hand over their playlist and
 * read its state, and start it with the play, pause, stop, next and previous actions. Every change
 * goes out on the local broadcast manager, and an ongoing notification shows while a track is
 * loaded.
 */
public class AudioService extends Service
   implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
      MediaPlayer.OnErrorListener
{
   /**
    * Broadcast by name in the STATE extra of STATE_CHANGED; receivers read it back with valueOf.
    */
   public enum PlaybackState
   {
      Preparing,
      Playing,
      Paused,
      Stopped
   }

   private static final String ACTION_PLAY = "com.ixlevan.usaflorida.audio.action.PLAY";
   private static final String ACTION_PAUSE = "com.ixlevan.usaflorida.audio.action.PAUSE";
   private static final String ACTION_STOP = "com.ixlevan.usaflorida.audio.action.STOP";
   private static final String ACTION_NEXT = "com.ixlevan.usaflorida.audio.action.NEXT";
   private static final String ACTION_PREVIOUS = "com.ixlevan.usaflorida.audio.action.PREVIOUS";

   private static final String EXTRA_TRACK_INDEX = "com.ixlevan.usaflorida.extra.TRACK_INDEX";
   private static final String EXTRA_PLAYER_TYPE = "com.ixlevan.usaflorida.extra.PLAYER_TYPE";
   private static final String EXTRA_PLAYLIST_ID = "com.ixlevan.usaflorida.extra.PLAYLIST_ID";
   private static final String EXTRA_PLAYLIST_LOAD_INTENT =
      "com.ixlevan.usaflorida.extra.PLAYLIST_LOAD_INTENT";
   private static final String EXTRA_STATE = "com.ixlevan.usaflorida.extra.STATE";
   private static final String EXTRA_SEEK_POSITION = "com.ixlevan.usaflorida.extra.SEEK_POSITION";
   private static final String EXTRA_NOW_PLAYING_TEXT =
      "com.ixlevan.usaflorida.extra.NOW_PLAYING_TEXT";
   private static final String EXTRA_ERROR_MESSAGE = "com.ixlevan.usaflorida.extra.ERROR_MESSAGE";

   private static final String BROADCAST_STATE_CHANGED =
      "com.ixlevan.usaflorida.broadcast.STATE_CHANGED";
   private static final String BROADCAST_POSITION_CHANGED =
      "com.ixlevan.usaflorida.broadcast.POSITION_CHANGED";
   private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
      "com.ixlevan.usaflorida.broadcast.NOW_PLAYING_TEXT_CHANGED";
   private static final String BROADCAST_TRACK_CHANGED =
      "com.ixlevan.usaflorida.broadcast.TRACK_CHANGED";
   private static final String BROADCAST_ERROR = "com.ixlevan.usaflorida.broadcast.ERROR";

   private static final String CHANNEL_ID = "audio_player";
   private static final int NOTIFICATION_ID = 1;

   /**
    * The running service, for the static calls of the playlist managers. Set in onCreate and
    * cleared in onDestroy.
    */
   private static AudioService instance;

   /**
    * The playlist a manager loaded last. A play request for its id takes it without loading again;
    * an expansion of the same playlist makes it out of date.
    */
   private static volatile Playlist loadedPlaylist;

   /**
    * Set by the station that hands over a playlist or a play request, and sent with every
    * STATE_CHANGED broadcast.
    */
   int playerType;

   private LocalBroadcastManager broadcastManager;
   private MediaPlayer mediaPlayer;
   private Playlist playlist;
   private AudioItem currentItem;
   private PlaybackState state = PlaybackState.Stopped;

   /**
    * A play request for a playlist the service does not hold waits here until its manager has
    * loaded it. A station that hands over its own playlist clears autoPlay, which drops the
    * request.
    */
   private boolean autoPlay;
   private String pendingPlaylistId;
   private int pendingTrackIndex;

   /**
    * Called by a PlaylistManager on its worker thread with a playlist it loaded. A play request
    * waiting for this playlist then starts on the main thread.
    */
   static void onPlaylistLoaded(final Playlist loaded)
   {
      loadedPlaylist = loaded;

      new Handler(Looper.getMainLooper()).post(new Runnable()
      {
         @Override
         public void run()
         {
            if (instance != null)
            {
               instance.playPending(loaded);
            }
         }
      });
   }

   /**
    * Called by a PlaylistManager with the playlist as it was before an expansion. The expanded
    * list replaces it, so a loaded copy of it is no longer handed to play requests.
    */
   static void onPlaylistExpanded(Playlist expanded)
   {
      Playlist loaded = loadedPlaylist;

      if ((loaded != null) && loaded.isSameAs(expanded))
      {
         loadedPlaylist = null;
      }
   }

   @Override
   public void onCreate()
   {
      super.onCreate();

      instance = this;
      broadcastManager = LocalBroadcastManager.getInstance(this);

      // NotificationChannel exists only from API 26.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
      {
         NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
            getString(R.string.audio_manager_notification_channel),
            NotificationManager.IMPORTANCE_LOW);

         channel.setShowBadge(false);

         NotificationManager notificationManager =
            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
         notificationManager.createNotificationChannel(channel);
      }
   }

   @Override
   public void onDestroy()
   {
      releasePlayer();
      stopForeground(true);

      if (instance == this)
      {
         instance = null;
      }

      super.onDestroy();
   }

   @Override
   public IBinder onBind(Intent intent)
   {
      playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);

      return new ServiceBinder<>(this);
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      String action = intent.getAction();

      if (ACTION_PLAY.equals(action))
      {
         playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
         onPlayRequest(intent);
      }
      else if (ACTION_PAUSE.equals(action))
      {
         pause();
      }
      else if (ACTION_STOP.equals(action))
      {
         stop();
      }
      else if (ACTION_NEXT.equals(action))
      {
         if ((playlist != null) && playlist.next(Playlist.AdvanceReason.MANUAL))
         {
            startTrack(playlist.getCurrentIndex());
         }
      }
      else if (ACTION_PREVIOUS.equals(action))
      {
         if ((playlist != null) && playlist.previous())
         {
            startTrack(playlist.getCurrentIndex());
         }
      }

      return START_NOT_STICKY;
   }

   public String getPlayAction()
   {
      return ACTION_PLAY;
   }

   public String getPauseAction()
   {
      return ACTION_PAUSE;
   }

   public String getStopAction()
   {
      return ACTION_STOP;
   }

   public String getNextAction()
   {
      return ACTION_NEXT;
   }

   public String getPreviousAction()
   {
      return ACTION_PREVIOUS;
   }

   public Playlist getPlaylist()
   {
      return playlist;
   }

   /**
    * Takes the playlist as it is, current index and modes included; a playing track goes on.
    */
   public void setPlaylist(Playlist playlist)
   {
      this.playlist = playlist;
   }

   public void setAutoPlay(boolean autoPlay)
   {
      this.autoPlay = autoPlay;
   }

   public void setRepeatMode(Playlist.RepeatMode mode)
   {
      if (playlist != null)
      {
         playlist.repeatMode = mode;
      }
   }

   public Playlist.ShuffleMode getShuffleMode()
   {
      return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
   }

   /**
    * The track last started; it stays after a stop and is null only before the first track and
    * after reset.
    */
   public AudioItem getCurrentItem()
   {
      return currentItem;
   }

   public PlaybackState getState()
   {
      return state;
   }

   public boolean isPlaying()
   {
      return state == PlaybackState.Playing;
   }

   public boolean isPaused()
   {
      return state == PlaybackState.Paused;
   }

   public boolean isStopped()
   {
      return state == PlaybackState.Stopped;
   }

   /**
    * True from the start of a track until it is stopped: preparing, playing or paused.
    */
   public boolean hasTrack()
   {
      return state != PlaybackState.Stopped;
   }

   /**
    * True when the current track comes over the network rather than from the app's assets.
    */
   public boolean isStreaming()
   {
      return (currentItem != null) && currentItem.isRemote();
   }

   /**
    * Playback position in milliseconds, or -1 when no track has been prepared.
    */
   public int getPosition()
   {
      if ((mediaPlayer != null) &&
          ((state == PlaybackState.Playing) || (state == PlaybackState.Paused)))
      {
         return mediaPlayer.getCurrentPosition();
      }

      return -1;
   }

   /**
    * The current track's title, or its uri when it has none; empty while no track is loaded.
    */
   public String getNowPlayingText()
   {
      if (!hasTrack())
      {
         return "";
      }

      String title = currentItem.title;

      return ((title != null) && (title.length() > 0)) ? title : currentItem.uri;
   }

   /**
    * Stops the current track and forgets it, as when its cached copy is being removed.
    */
   public void reset()
   {
      stop();
      currentItem = null;
   }

   /**
    * A request for another playlist than the one held takes the playlist a manager loaded last
    * when its id matches; otherwise the request's load intent asks the manager to load it, and
    * playPending starts the track once it arrives.
    */
   private void onPlayRequest(Intent intent)
   {
      int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
      String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);

      if ((playlistId != null) && ((playlist == null) || !playlistId.equals(playlist.id)))
      {
         Playlist loaded = loadedPlaylist;

         if ((loaded != null) && playlistId.equals(loaded.id))
         {
            playlist = loaded;
         }
         else
         {
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);

            if (loadIntent != null)
            {
               autoPlay = true;
               pendingPlaylistId = playlistId;
               pendingTrackIndex = index;

               try
               {
                  loadIntent.send();
               }
               catch (PendingIntent.CanceledException e)
               {
                  autoPlay = false;
               }
            }

            return;
         }
      }

      play(index);
   }

   private void playPending(Playlist loaded)
   {
      if (autoPlay && (loaded != null) && loaded.id.equals(pendingPlaylistId))
      {
         autoPlay = false;
         playlist = loaded;
         play(pendingTrackIndex);
      }
   }

   /**
    * Resumes the track at index when it is the paused one and leaves it alone when it is already
    * playing or preparing; any other track starts from the beginning. An index outside the
    * playlist plays the first track.
    */
   private void play(int index)
   {
      if ((playlist == null) || (playlist.size() == 0))
      {
         return;
      }

      if (!playlist.isValidIndex(index))
      {
         index = 0;
      }

      AudioItem item = playlist.getItem(index);

      if (hasTrack() && item.isSameAs(currentItem))
      {
         playlist.setCurrentIndex(index);

         if (state == PlaybackState.Paused)
         {
            mediaPlayer.start();
            setState(PlaybackState.Playing);
            showNotification();
         }

         return;
      }

      startTrack(index);
   }

   /**
    * The track goes out as TRACK_CHANGED and NOW_PLAYING_TEXT_CHANGED after the Preparing state,
    * and plays once onPrepared is called.
    */
   private void startTrack(int index)
   {
      releasePlayer();

      playlist.setCurrentIndex(index);
      currentItem = playlist.getItem(index);

      setState(PlaybackState.Preparing);
      broadcast(new Intent(BROADCAST_TRACK_CHANGED));
      broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
         .putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
      showNotification();

      mediaPlayer = new MediaPlayer();
      mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
      mediaPlayer.setOnPreparedListener(this);
      mediaPlayer.setOnCompletionListener(this);
      mediaPlayer.setOnErrorListener(this);

      try
      {
         if (currentItem.isAsset())
         {
            // Asset paths are relative to the playlist folder when one is set.
            String assetPath = currentItem.uri;
            String folder = playlist.folder;

            if ((folder != null) && (folder.length() > 0))
            {
               assetPath = folder + "/" + assetPath;
            }

            AssetFileDescriptor afd = getAssets().openFd(assetPath);

            try
            {
               mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                  afd.getLength());
            }
            finally
            {
               afd.close();
            }
         }
         else
         {
            mediaPlayer.setDataSource(currentItem.uri);
         }

         mediaPlayer.prepareAsync();
      }
      catch (IOException | IllegalArgumentException | IllegalStateException e)
      {
         fail();
      }
   }

   private void pause()
   {
      if (state == PlaybackState.Playing)
      {
         mediaPlayer.pause();
         setState(PlaybackState.Paused);
         broadcast(new Intent(BROADCAST_POSITION_CHANGED)
            .putExtra(EXTRA_SEEK_POSITION, getPosition()));
         showNotification();
      }
   }

   /**
    * Ends the started service; a bound station keeps it alive and can play again.
    */
   private void stop()
   {
      releasePlayer();

      if (state != PlaybackState.Stopped)
      {
         setState(PlaybackState.Stopped);
      }

      stopForeground(true);
      stopSelf();
   }

   /**
    * Stopped goes out before ERROR, so the error message is the title the station keeps.
    */
   private void fail()
   {
      String name = getNowPlayingText();

      stop();

      broadcast(new Intent(BROADCAST_ERROR)
         .putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play_track, name)));
   }

   @Override
   public void onPrepared(MediaPlayer player)
   {
      if ((player == mediaPlayer) && (state == PlaybackState.Preparing))
      {
         player.start();
         setState(PlaybackState.Playing);
         showNotification();
      }
   }

   /**
    * Goes on as the playlist's repeat and shuffle modes say, and stops after the last track.
    */
   @Override
   public void onCompletion(MediaPlayer player)
   {
      if ((playlist != null) && playlist.next(Playlist.AdvanceReason.AUTOMATIC))
      {
         startTrack(playlist.getCurrentIndex());
      }
      else
      {
         stop();
      }
   }

   @Override
   public boolean onError(MediaPlayer player, int what, int extra)
   {
      fail();

      return true;
   }

   private void releasePlayer()
   {
      if (mediaPlayer != null)
      {
         mediaPlayer.release();
         mediaPlayer = null;
      }
   }

   /**
    * The held playlist carries the state too; the playlist adapter marks its current row by it.
    */
   private void setState(PlaybackState newState)
   {
      state = newState;

      if (playlist != null)
      {
         playlist.playbackState = newState;
      }

      broadcast(new Intent(BROADCAST_STATE_CHANGED)
         .putExtra(EXTRA_STATE, newState.name())
         .putExtra(EXTRA_PLAYER_TYPE, playerType));
   }

   private void broadcast(Intent intent)
   {
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastManager.sendBroadcast(intent);
   }

   /**
    * A tap opens the station that owns the playlist (its id is the activity's class name), marked
    * as coming from the notification so the station does not auto-play.
    */
   private void showNotification()
   {
      NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
         .setSmallIcon((state == PlaybackState.Paused) ?
            android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
         .setContentTitle(getNowPlayingText())
         .setCategory(Notification.CATEGORY_SERVICE)
         .setOngoing(true)
         .setShowWhen(false);

      if ((playlist != null) && (playlist.id != null))
      {
         Intent stationIntent = new Intent().setClassName(this, playlist.id)
            .putExtra("fromNotification", true);

         builder.setContentIntent(
            PendingIntent.getActivity(this, 0, stationIntent, 0));
      }

      startForeground(NOTIFICATION_ID, builder.build());
   }
}

/*
 * Shows one station's playlist in a RecyclerView, lets the user play, pause, stop and step through
 * it, and keeps the controls, time label and title in step with a bound playback service. The
 * playlist is either built at once from resource arrays or loaded and expanded by the playlist
 * manager service. That service returns its result through a static slot and local broadcasts,
 * which PlaylistManagerReceiver turns into the playlist field, the adapter and the service's
 * playlist. The playlist, audioService and cacheService fields are shared by the service
 * connections, the three receivers and CacheSyncTask, which checks cache entries against the disk
 * and the playback state. onStart binds both services and registers the receivers, and onStop
 * saves, cancels the cache pass, unbinds and unregisters, so each pair must stay balanced. Context
 * menu groups start track info lookups, ringtone setting behind two permission steps, sharing,
 * downloads and cache actions.
 */
package com.ixlevan.usaflorida;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Radio97913 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
   private static boolean defaultEnabled = true;
   /**
    * One checker is shared by every instance of this activity; isParentReachable passes it the
    * activity and the "material" key on each call.
    */
   private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

   /**
    * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions and
    * unregistered in onStop, so it only hears results while the activity is started.
    */
   public class SetRingtoneReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if (!"com.ixlevan.usaflorida.SetRingtoneService.RINGTONE_SET".equals(action))
         {
            "com.ixlevan.usaflorida.SetRingtoneService.ERROR".equals(action);
         }
      }
   }

   /**
    * Turns the playback service's STATE_CHANGED, POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED,
    * TRACK_CHANGED and ERROR broadcasts into changes to the controls. Because of the early return
    * below, state from a different playlist never moves this screen's seek bar, time label or
    * title.
    */
   public class AudioServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         // Ignore this broadcast if we aren't playing the playlist.
         if (!isPlayingPlaylist())
         {
            return;
         }

         if ("com.ixlevan.usaflorida.broadcast.STATE_CHANGED".equals(action))
         {
            String stateName =
               intent.getStringExtra("com.ixlevan.usaflorida.extra.STATE");
            intent.getIntExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 0);

            // Enum.valueOf needs the STATE extra to be the exact name of a PlaybackState constant;
            // a missing extra or an unknown name throws here instead of reaching the default
            // branch.
            switch (AudioService.PlaybackState.valueOf(stateName))
            {
               // A new track is starting, so the title is taken from the service, the pause button
               // is shown and the seek bar and time label go back to zero before any position
               // arrives.
               case Preparing:
               {
                  if (audioService != null)
                  {
                     String trackTitle = audioService.getNowPlayingText();

                     setTrackTitle(trackTitle);
                  }

                  updatePlayPauseButtons(true);

                  // Blinking belongs only to the Paused state. Every other state stops it and
                  // forces the label visible, because the last blink tick may have left the label
                  // INVISIBLE.
                  if ((blinkTask != null) && (currentTimeView != null))
                  {
                     blinkTask.stop();
                     currentTimeView.setVisibility(View.VISIBLE);
                  }

                  if (seekBar != null)
                  {
                     seekBar.setProgress(0);
                  }

                  setTimeText("0:00");

                  break;
               }

               case Stopped:
               {
                  // onStop drops the seekBar reference, so it is looked up again here before it is
                  // reset to zero.
                  if (seekBar == null)
                  {
                     seekBar = (SeekBar)
                        findViewById(R.id.seekbar);
                  }

                  if (seekBar != null)
                  {
                     seekBar.setProgress(0);
                  }

                  setTimeText("0:00");
                  updatePlayPauseButtons(false);

                  if ((blinkTask != null) && (currentTimeView != null))
                  {
                     blinkTask.stop();
                     currentTimeView.setVisibility(View.VISIBLE);
                  }

                  if (statusText != null)
                  {
                     // The title is cleared only when it shows something other than the no_track
                     // text. A stopped player therefore keeps that message but loses the stale
                     // name of the last track.
                     if (!statusText.equals(getString(R.string.no_track)))
                     {
                        setTrackTitle("");
                     }
                  }
                  break;
               }

               case Playing:
               {
                  // updatePlaybackUi also reposts progressUpdater, so the time label starts
                  // ticking again once playback resumes.
                  updatePlaybackUi();
                  updatePlayPauseButtons(true);

                  if ((blinkTask != null) && (currentTimeView != null))
                  {
                     blinkTask.stop();
                     currentTimeView.setVisibility(View.VISIBLE);
                  }

                  break;
               }

               case Paused:
               {
                  updatePlayPauseButtons(false);
                  // While paused the time label blinks; Preparing, Stopped and Playing stop the
                  // blink again.
                  if (blinkTask != null)
                  {
                     blinkTask.start();
                  }

                  break;
               }

               default:
                  break;
            }

            // After every state change a fresh CacheSyncTask checks each row's cache status. Any
            // earlier pass is cancelled first so only one runs at a time, and no pass runs while
            // the cache service is unbound.
            if (cacheService != null)
            {
               if (cacheTask != null)
               {
                  cacheTask.cancel(true);
               }
               cacheTask = new CacheSyncTask();
               // The task reads playlist, audioService and cacheService through this reference
               // inside doInBackground, so radio must be set before execute is called.
               cacheTask.radio = Radio97913.this;
               cacheTask.execute();
            }

            // recyclerView is set in onCreate, before onStart registers this receiver, so it is
            // not null here. Redrawing every row moves the marker for the playing track and its
            // state.
            RecyclerView.Adapter adapter =
               recyclerView.getAdapter();

            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
         else if ("com.ixlevan.usaflorida.broadcast.POSITION_CHANGED".equals(action))
         {
            // With no seek bar found, only the time label follows the reported position; both
            // paths format the same SEEK_POSITION value, which defaults to 0 when missing.
            if (seekBar != null)
            {
               int position =
                  intent.getIntExtra("com.ixlevan.usaflorida.extra.SEEK_POSITION", 0);

               seekBar.setProgress(position);
               setTimeText(TimeFormatter.format(position));
            }
            else
            {
               int position =
                  intent.getIntExtra("com.ixlevan.usaflorida.extra.SEEK_POSITION", 0);

               setTimeText(TimeFormatter.format(position));
            }
         }
         else if ("com.ixlevan.usaflorida.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
         {
            String nowPlayingText = intent.getStringExtra("com.ixlevan.usaflorida.extra.NOW_PLAYING_TEXT");

            // Non-empty text is shown as given unless the service is stopped and the title is not
            // already the no_track text, in which case an empty title is shown. For example,
            // "Track A" arriving while stopped clears the title, and a null or empty text shows
            // no_track.
            if ((nowPlayingText != null) && (nowPlayingText.length() != 0))
            {
               if (audioService != null)
               {
                  AudioService.PlaybackState state = audioService.getState();
                  if (state == AudioService.PlaybackState.Stopped)
                  {
                     if (statusText != null)
                     {
                        if (!statusText.equals(getString(R.string.no_track)))
                        {
                           nowPlayingText = "";
                        }
                     }
                  }
               }
            }
            else
            {
               nowPlayingText = getString(R.string.no_track);
            }

            setTrackTitle(nowPlayingText);
         }
         else if ("com.ixlevan.usaflorida.broadcast.TRACK_CHANGED".equals(action))
         {
         }
         else if ("com.ixlevan.usaflorida.broadcast.ERROR".equals(action))
         {
            String errorText =
               intent.getStringExtra("com.ixlevan.usaflorida.extra.ERROR_MESSAGE");

            // The error text takes the title slot until the next now-playing or state broadcast
            // replaces it. A broadcast with no message leaves the title as it was.
            if (errorText != null)
            {
               setTrackTitle(errorText);
            }
         }
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
      }
   }

   /**
    * Handles the playlist manager's answers to LOAD, EXPAND and SAVE requests. The new playlist is
    * not carried in the intent; it is read from Radio97913_PlaylistManager's static
    * current-playlist slot.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if ("com.ixlevan.usaflorida.Radio97913.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
         {
            // Worked out before the playlist field is replaced: true when the service plays a
            // playlist isSameAs the old one, or holds no playlist at all, and false when
            // audioService is null. Only then is the service switched to the new list.
            boolean isPlaying = false;
            if (audioService != null)
            {
               Playlist currentPlaylist = audioService.getPlaylist();
               if (currentPlaylist != null)
               {
                  if (currentPlaylist.isSameAs(playlist))
                  {
                     isPlaying = true;
                  }
               }
               else
               {
                  isPlaying = true;
               }
            }

            // The loaded list always starts with repeat OFF from getRepeatModeDefault and with the
            // shuffle mode from getShuffleMode, whatever modes were stored in the file.
            Playlist.RepeatMode r = getRepeatModeDefault();
            Playlist.ShuffleMode s = getShuffleMode();

            Playlist updatedPlaylist = Radio97913_PlaylistManager.getCurrentPlaylist();

            if (updatedPlaylist != null)
            {
               playlist = updatedPlaylist;
               playlist.repeatMode = r;
               playlist.shuffleMode = s;

               // When the service already plays an equivalent list, this keeps the playing track
               // selected at its new index before the adapter is updated.
               syncPlaylistWithService(playlist);

               updateAdapter();
               savePlaylist();

               // isPlaying can only be true when audioService was non-null above, so this call
               // always has a service.
               if (isPlaying)
               {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = PLAYER_TYPE;
               }

               updatePlaybackUi();

               // A rebuilt list after a load would otherwise leave the time label steady while the
               // service is paused, so blinking is resumed here.
               if ((audioService != null) && (isPlayingPlaylist()))
               {
                  if (audioService.getState() ==
                        AudioService.PlaybackState.Paused)
                  {
                     if (blinkTask != null)
                     {
                        blinkTask.start();
                     }
                  }
               }
            }
         }
         else if ("com.ixlevan.usaflorida.Radio97913.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
         {
            // No usable saved copy came back, so the playlist is built again from the resource
            // arrays through an EXPAND request.
            expandPlaylist();
         }
         else if ("com.ixlevan.usaflorida.Radio97913.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
         {
            // Handled like PLAYLIST_LOADED except that nothing is saved here, since expandPlaylist
            // already asks the manager to save after expanding. The refresh spinner is hidden even
            // when no playlist came back.
            boolean isPlaying = false;
            if (audioService != null)
            {
               Playlist currentPlaylist = audioService.getPlaylist();
               if (currentPlaylist != null)
               {
                  if (currentPlaylist.isSameAs(playlist))
                  {
                     isPlaying = true;
                  }
               }
               else
               {
                  isPlaying = true;
               }
            }

            Playlist.RepeatMode r = getRepeatModeDefault();
            Playlist.ShuffleMode s = getShuffleMode();

            Playlist updatedPlaylist = Radio97913_PlaylistManager.getCurrentPlaylist();

            if (updatedPlaylist != null)
            {
               playlist = updatedPlaylist;
               playlist.repeatMode = r;
               playlist.shuffleMode = s;

               syncPlaylistWithService(playlist);

               updateAdapter();

               if (isPlaying)
               {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = PLAYER_TYPE;
               }
            }

            // Expansion has ended, whether it produced a playlist or not.
            hideRefreshAction();
         }
         else if ("com.ixlevan.usaflorida.Radio97913.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
         {
         }
         else if ("com.ixlevan.usaflorida.Radio97913.PlaylistManager.broadcast.ERROR".equals(action))
         {
            // This extra key has no Radio97913 segment, unlike the action names.
            // PlaylistStatus.valueOf throws if the value is not a constant name.
            String statusIndicator =
               intent.getStringExtra(
                  "com.ixlevan.usaflorida.PlaylistManager.extra.STATUS");

            if (statusIndicator != null)
            {
               PlaylistStatus status =
                  PlaylistStatus.valueOf(statusIndicator);

               // Only a failed expansion hides the spinner; any other error status leaves the menu
               // as it is.
               switch (status)
               {
                  case ERROR_EXPANDING:
                  {
                     hideRefreshAction();
                     break;
                  }

                  default:
                     break;
               }
            }
         }
      }
   }

   /**
    * -1 means no station has been chosen. onCreate replaces it with StationNames' default id,
    * which the share actions use when no track text is available.
    */
   int stationId = -1;

   /**
    * The last text given to setTrackTitle. It is saved and restored with the instance state and
    * compared with the no_track string to decide whether to clear the title.
    */
   String statusText;

   private int controlsBackgroundColor;
   private AudioService audioService;
   private AudioCacheService cacheService;
   private AudioServiceReceiver audioServiceReceiver;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   private LocalBroadcastManager localBroadcastManager;
   private CacheSyncTask cacheTask;
   private View trackInfoView;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   AudioItem pendingTrackItem;
   TrackInfoTask trackInfoTask;
   /**
    * Saved and restored under the "LastBad7Html" key. isNewHtml compares live stream URLs against
    * it before info is fetched.
    */
   volatile String lastBadUrl;
   /**
    * True when the resource arrays describe tracks that the manager must expand. It decides
    * whether onCreate and onRestart go through the manager and whether onStop saves the list.
    */
   private boolean playlistExpandable;
   /**
    * Set only on a fresh start not opened from the notification, and cleared after the first
    * auto-play attempt made with a bound service.
    */
   private boolean autoPlayFirst;
   private boolean retainingInstance;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   private MenuItem refreshMenuItem;
   /**
    * Records that the refresh spinner was wanted before the options menu existed;
    * onCreateOptionsMenu starts it once the refresh item is found.
    */
   private boolean progressWhenReady;
   /**
    * Keeps the refresh item in the options menu. It is set when the playlist is expandable and is
    * saved with the instance state.
    */
   private boolean refreshNeeded;
   /**
    * True from the moment the track info dialog is shown until it is confirmed or cancelled. While
    * true, onSaveInstanceState also stores the dialog's scroll offset.
    */
   boolean showingTrackInfo;
   private Playlist playlist;

   private CacheLoadState cacheLoadState;

   /**
    * Name passed to setCurrentFile once the cache service connects; loadInBackground is given a
    * station-specific name instead.
    */
   private static final String CACHE_FILE = "audio_cache.dat";

   private SeekBar seekBar;

   /**
    * Request codes 1 to 3 match context menu groups 1 to 3 and choose the RingtoneManager type in
    * setRingtoneWithPermission and onRequestPermissionsResult.
    */
   private static final int CHECK_WRITE_EXTERNAL_STORAGE_PERMISSION_RINGTONE =
      1;
   private static final int CHECK_WRITE_EXTERNAL_STORAGE_PERMISSION_NOTIFICATION =
      2;
   private static final int CHECK_WRITE_EXTERNAL_STORAGE_PERMISSION_ALARM = 3;
   /**
    * Request code for the system WRITE_SETTINGS screen; onActivityResult uses it to resume the
    * ringtone flow.
    */
   private static final int OPEN_APP_DETAILS_FROM_MANAGE_WRITE_SETTINGS = 50;

   /**
    * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
    */
   private static final int DIALOG_TRACK_INFO = 2;
   private static final int DIALOG_GETTING_TRACK_INFO = 3;

   /**
    * Context menu group for track info. As with every group here, the item id carries the playlist
    * position.
    */
   private static final int MENU_GROUP_TRACK_INFO = 6;

   /**
    * -1 means nothing is pending. These two fields carry a ringtone request across the permission
    * dialogs, the settings screen and the system prompt, which all answer later through other
    * callbacks.
    */
   private int pendingRequestCode = -1;
   private int pendingPosition = -1;

   private TextView currentTimeView;
   private TextView trackTitleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   private ImageButton stopButton;
   /**
    * Refreshed from PodcastPreferences on every onStart.
    */
   private PlayerType playerType = PlayerType.STREAM;

   private static final String PREF_LISTINDEX = "listIndex";

   private Toast toast = null;

   /**
    * Written to audioService.playerType and into play intents each time this screen hands the
    * service a playlist or a command.
    */
   private static final int PLAYER_TYPE = 3;

   private int themeColor = -536870913;
   private int toolbarTextColor = -536870913;

   /**
    * serviceBound is true only between onServiceConnected and an unbind or disconnect.
    */
   private boolean serviceBound = false;
   /**
    * serviceBindRequested covers the gap after bindService returns and before onServiceConnected
    * runs.
    */
   private boolean serviceBindRequested = false;

   /**
    * Holds bindService's return value, so a bind that fails stays false and the next onStart tries
    * again.
    */
   private boolean cacheBound;

   /**
    * These three start false and are not set anywhere else in this class, so the ringtone,
    * notification and alarm menu items are not added and groups 1 to 3 do nothing when selected.
    */
   private boolean ringtoneEnabled = false;
   private boolean notificationEnabled = false;
   private boolean alarmEnabled = false;

   /**
    * shareEnabled controls the per-track share menu item and its handler; shareVisible decides
    * whether the toolbar share action stays in the options menu.
    */
   private boolean shareEnabled = true;
   private boolean shareVisible = true;

   /**
    * Flipped on every blink tick so the time label alternates between visible and invisible.
    */
   private boolean blinkOn = false;

   /**
    * Created while the activity is constructed on the main thread, so runnables posted here run on
    * the UI thread.
    */
   private final Handler handler = new Handler();
   /**
    * The display rotation read in onCreate; -1 until then.
    */
   private int rotation = -1;

   /**
    * Track index from the AutoPlayTrack intent extra, or -1 for none. It is cleared after one
    * attempt in updateAdapter or onServiceConnected.
    */
   private int autoPlayTrack = -1;

   /**
    * Connects this screen to the playback service. Each connection refreshes the controls, resumes
    * blinking if the service is paused on this playlist, settles which playlist object the two
    * sides share, and then makes the single pending auto-play attempt.
    */
   private ServiceConnection playbackConnection = new ServiceConnection()
   {
      @Override
      public void onServiceConnected(ComponentName className,
                                     IBinder service)
      {
         // serviceRef.get() may return null, which is why audioService is checked again before use
         // below.
         audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
         serviceBound = true;

         // updatePlaybackUi does nothing unless the service is already on this playlist, so it
         // only refreshes a screen that returns to a running track.
         updatePlaybackUi();

         if (audioService != null)
         {
            if (isPlayingPlaylist())
            {
               if (audioService.getState() ==
                     AudioService.PlaybackState.Paused)
               {
                  if (blinkTask != null)
                  {
                     blinkTask.start();
                  }
               }
            }
         }

         // The service's playlist is replaced only when it has none or an empty one. A different
         // non-empty playlist in the service is left alone and keeps playing.
         if (playlist != null)
         {
            if (audioService != null)
            {
               Playlist currentPlaylist =
                  audioService.getPlaylist();

               // For example, a service with 0 tracks gets this screen's list with auto-play off,
               // so nothing starts before the user or the checks below ask for it.
               if ((currentPlaylist == null) || (currentPlaylist.size() == 0))
               {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = PLAYER_TYPE;
                  audioService.setAutoPlay(false);
               }
               else if (playlist.isSameAs(currentPlaylist))
               {
                  // When both lists are the same, this screen adopts the service's own object.
                  // Index and state changes made by the service then show in the rows without
                  // copying, and the adapter is pointed at that object.
                  playlist = currentPlaylist;
                  audioService.playerType = PLAYER_TYPE;
                  audioService.setAutoPlay(false);

                  PlaylistAdapter adapter =
                     (PlaylistAdapter) recyclerView.getAdapter();

                  if (adapter != null)
                  {
                     adapter.setPlaylist(currentPlaylist);
                  }
               }

               // A track requested through the AutoPlayTrack extra wins over auto-playing the
               // first track. As in updateAdapter, it starts only when the service is stopped, or
               // paused on a different playlist. Both flags are reset so this fires once. It waits
               // for the connection because playTrack needs audioService.
               boolean canAutoPlay = audioService.isStopped() ||
                  ((audioService.isPaused()) && (!playlist.isSameAs(currentPlaylist)));

               if (autoPlayTrack >= 0)
               {
                  if (canAutoPlay)
                  {
                     playTrack(autoPlayTrack);
                  }
                  autoPlayTrack = -1;
                  autoPlayFirst = false;
               }
               else if (autoPlayFirst)
               {
                  if (canAutoPlay)
                  {
                     playTrack(0);
                  }
                  autoPlayFirst = false;
               }
            }
         }
      }

      // Only called when the service's process goes away without an unbind. serviceBindRequested
      // stays set, so onStop still unbinds.
      @Override
      public void onServiceDisconnected(ComponentName className)
      {
         serviceBound = false;
         audioService = null;
      }
   };

   /**
    * Connects to the cache service, points it at its cache file, starts loading the entries in the
    * background and gives the service to the adapter so rows can show download state.
    */
   private ServiceConnection cacheConnection = new ServiceConnection()
   {
      @Override
      public void onServiceConnected(ComponentName className,
                                     IBinder service)
      {
         cacheService =
            (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
         cacheBound = true;

         // setCurrentFile is called before loadInBackground.
         cacheService.setCurrentFile(CACHE_FILE);
         cacheService.loadInBackground("Radio97913_cache.dat");

         // recyclerView is set in onCreate, which runs before the bind in onStart, so it is not
         // null here.
         PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

         if (adapter != null)
         {
            adapter.setCacheService(cacheService);
         }
      }

      @Override
      public void onServiceDisconnected(ComponentName className)
      {
         // Clearing cacheService here stops later CacheSyncTask runs and makes the context menu
         // fall back to service intents.
         cacheService = null;
         cacheLoadState = null;
      }
   };

   /**
    * Background pass that checks each playlist row's cache entry against the disk and the current
    * playback state. It returns a Boolean telling whether anything changed, and onPostExecute
    * redraws the list only in that case.
    */
   final class CacheSyncTask extends AsyncTask<Object, Void, Object>
   {
      /**
       * The owning activity. Its fields are read from the worker thread, so the pass sees whatever
       * the UI thread last wrote.
       */
      Radio97913 radio;

      @Override
      protected final void onCancelled()
      {
      }

      @Override
      protected final Object doInBackground(Object[] items)
      {
         boolean modified = false;
         // All three references are read once at the start. A service that disconnects during the
         // pass does not affect this run.
         Playlist playlist = radio.playlist;
         AudioService audioService = radio.audioService;
         AudioCacheService cache = radio.cacheService;

         if ((playlist != null) && (cache != null))
         {
            // fileExists below checks only the disk, so an item flagged complete is flagged
            // incomplete again only when its file is gone. With downloading disallowed,
            // queued items are not queued again.
            boolean downloadAllowed = NetworkState.isDownloadAllowed();

            // With a playback service, each row also has its PLAYING, STREAMING or PAUSED status
            // set. Without one, only the disk checks in the else branch run.
            if (audioService != null)
            {
               boolean isPlayingPlaylist =
                  playlist.isSameAs(
                     audioService.getPlaylist());

               // When the service plays another playlist, the comparison below is made against
               // AudioItem.empty() rather than against a track from that other list.
               AudioItem currentTrackItem = (isPlayingPlaylist) ?
                  audioService.getCurrentItem() : AudioItem.empty();

               int count = playlist.size();

               // isCancelled is checked before each row, so cancel(true) from onStop or a newer
               // state change ends the pass between rows.
               for (int i = 0; (i < count) && (!isCancelled()); ++i)
               {
                  AudioItem item = playlist.getItem(i);

                  if (item != null)
                  {
                     String itemUri = item.uri;
                     boolean isCurrentTrack = item.isSameAs(currentTrackItem);

                     // Rows the cache has not loaded are skipped here, though the current track
                     // still gets its playback status below.
                     if (cache.isLoaded(itemUri))
                     {
                        CacheItem cacheItem = cache.getCacheItem(itemUri);

                        // A pinned entry loses its flag only when its file is missing. A pinned
                        // entry whose file still exists is not counted as a change.
                        if (cacheItem.pinned)
                        {
                           boolean fileExists =
                              radio.cachedFileExists(cacheItem.fileName);

                           if (!fileExists)
                           {
                              cache.setEntryFlag(itemUri, false);
                              modified = true;
                           }
                        }
                        else
                        {
                           // An unpinned DOWNLOADED entry goes back to NONE when its file is gone,
                           // or is flagged when the file is still there. Either result counts as a
                           // change.
                           if (cacheItem.state ==
                                 CacheItem.CacheState.DOWNLOADED)
                           {
                              boolean fileExists =
                                 radio.cachedFileExists(cacheItem.fileName);

                              if (!fileExists)
                              {
                                 cache.setStatus(itemUri,
                                    CacheItem.CacheState.NONE);
                              }
                              else
                              {
                                 cache.setEntryFlag(itemUri, true);
                              }

                              modified = true;
                           }
                        }

                        CacheItem.CacheState cacheItemState =
                           cacheItem.state;

                        // Items still waiting are queued again, but only remote non-live tracks
                        // and only when downloading is allowed.
                        if ((downloadAllowed) &&
                            (cacheItemState == CacheItem.CacheState.QUEUED))
                        {
                           if (item.isRemote())
                           {
                              if (!item.type.isLiveStream())
                              {
                                 cache.download(item.uri);
                              }
                           }
                        }
                        else if ((cacheItemState ==
                                      CacheItem.CacheState.PLAYING) ||
                                 (cacheItemState ==
                                     CacheItem.CacheState.STREAMING))
                        {
                           // For example, an entry still marked STREAMING from an earlier track,
                           // or from another playlist, becomes STOPPED once it is no longer the
                           // service's current item.
                           if (!isPlayingPlaylist || !isCurrentTrack)
                           {
                              cache.setStatus(itemUri,
                                  CacheItem.CacheState.STOPPED);
                              modified = true;
                           }
                        }
                     }

                     // The current track's status is set on every pass without comparing it to the
                     // old value, so a playing or paused service always makes the pass report a
                     // change.
                     if (isPlayingPlaylist && isCurrentTrack)
                     {
                        if (audioService.isPlaying())
                        {
                           if (audioService.isStreaming())
                           {
                              cache.setStatus(itemUri,
                                 CacheItem.CacheState.STREAMING);
                           }
                           else
                           {
                              cache.setStatus(itemUri,
                                 CacheItem.CacheState.PLAYING);
                           }

                           modified = true;
                        }
                        else if (audioService.isPaused())
                        {
                           cache.setStatus(itemUri,
                              CacheItem.CacheState.PAUSED);

                           modified = true;
                        }
                     }
                  }
               }
            }
            else
            {
               // Only the disk checks run here; no entry is moved to a playback status without a
               // service.
               int count = playlist.size();

               for (int i = 0; (i < count) && (!isCancelled()); ++i)
               {
                  AudioItem item = playlist.getItem(i);

                  if (item != null)
                  {
                     String itemUri = item.uri;

                     if (cache.isLoaded(itemUri))
                     {
                        CacheItem cacheItem =
                           cache.getCacheItem(itemUri);

                        if (cacheItem.pinned)
                        {
                           boolean fileExists =
                              radio.cachedFileExists(cacheItem.fileName);

                           if (!fileExists)
                           {
                              cache.setEntryFlag(itemUri, false);
                              modified = true;
                           }
                        }
                        else
                        {
                           if (cacheItem.state ==
                                 CacheItem.CacheState.DOWNLOADED)
                           {
                              boolean fileExists =
                                 radio.cachedFileExists(cacheItem.fileName);

                              if (!fileExists)
                              {
                                 cache.setStatus(itemUri,
                                    CacheItem.CacheState.NONE);
                              }
                              else
                              {
                                 cache.setEntryFlag(itemUri, true);
                              }

                              modified = true;
                           }
                        }
                     }
                  }
               }
            }
         }
         else if (playlist != null)
         {
            AudioCacheService cacheService = radio.cacheService;
         }

         // Autoboxed to Boolean; onPostExecute casts it back.
         return modified;
      }

      @Override
      protected final void onPostExecute(Object result)
      {
         Boolean modified = (Boolean) result;

         // Runs on the UI thread. A cancelled pass, or one that changed nothing, leaves the list
         // alone to avoid needless redraws.
         if (!isCancelled() && (modified))
         {
            if (radio.recyclerView != null)
            {
               RecyclerView.Adapter adapter =
                  radio.recyclerView.getAdapter();

               if (adapter != null)
               {
                  adapter.notifyDataSetChanged();
               }
            }
         }
      }
   }

   /**
    * Moves the seek bar and time label once per second while the service plays. It stops
    * rescheduling itself once isPlaying is false, and onStop removes it from currentTimeView's
    * queue.
    */
   private Runnable progressUpdater = new Runnable()
   {
      @Override
      public void run()
      {
         if (audioService != null)
         {
            if (seekBar != null)
            {
               int position =
                  audioService.getPosition();

               // -1 is the service's "no position" value, shown as 0:00.
               if (position != -1)
               {
                  seekBar.setProgress(position);
                  setTimeText(TimeFormatter.format(position));
               }
               else
               {
                  seekBar.setProgress(position);
                  setTimeText("0:00");
               }

               // Posted on the seek bar in this branch; updatePlaybackUi and onStop use
               // currentTimeView's queue.
               if (audioService.isPlaying())
               {
                  seekBar.postDelayed(progressUpdater, 1000);
               }
            }
            else
            {
               // Update position ourselves.
               int position =
                  audioService.getPosition();

               if (position != -1)
               {
                  setTimeText(TimeFormatter.format(position));
               }
               else
               {
                  setTimeText("0:00");
               }

               if (audioService.isPlaying())
               {
                  currentTimeView.postDelayed(progressUpdater, 1000);
               }
            }
         }
      }
   };

   /**
    * Each tick shows the time label if blinkOn was true and hides it otherwise, then flips
    * blinkOn, so successive ticks alternate. Only the Paused state starts it.
    */
   private BlinkTimer blinkTask =
      new BlinkTimer(new Runnable()
      {
         @Override
         public void run()
         {
            if (currentTimeView != null)
            {
               // A tick that runs before currentTimeView is first looked up changes nothing.
               currentTimeView.setVisibility((blinkOn) ?
                  View.VISIBLE : View.INVISIBLE);
               blinkOn = !blinkOn;
            }
         }
      });

   /**
    * Private preferences file holding the PLAYLIST_MODE and REPEAT_MODE values written by
    * setShuffleMode and setRepeatMode.
    */
   private SharedPreferences getAudioPreferences()
   {
      SharedPreferences preferences =
         getSharedPreferences("com.ixlevan.usaflorida.AudioActivity",
            Context.MODE_PRIVATE);

      return preferences;
   }

   /**
    * Sets the shuffle mode on this screen's playlist and on the service's, which may be the same
    * object, stores it as PLAYLIST_MODE, and shows the message as a toast when it is not empty.
    */
   private void setShuffleMode(Playlist.ShuffleMode mode,
                               String message)
   {
      if (playlist != null)
      {
         playlist.shuffleMode = mode;
      }

      // Stays null when the service is unbound, in which case only the local playlist and the
      // preference change.
      Playlist servicePlaylist = null;

      if (audioService != null)
      {
         servicePlaylist = audioService.getPlaylist();
      }

      if (servicePlaylist != null)
      {
         servicePlaylist.shuffleMode = mode;
      }

      SharedPreferences preferences = getAudioPreferences();

      if (preferences != null)
      {
         SharedPreferences.Editor editor =
            preferences.edit();

         if (editor != null)
         {
            // commit writes synchronously on the UI thread and its boolean result is not checked.
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
         }
      }

      if ((message != null) && (message.length() > 0))
      {
         showToast(message);
      }
   }
   /**
    * Like setShuffleMode, but the service is told through setRepeatMode and the value is stored as
    * REPEAT_MODE.
    */
   private void setRepeatMode(Playlist.RepeatMode mode,
                              String message)
   {
      if (audioService != null)
      {
         // Called even when the service plays a different playlist.
         audioService.setRepeatMode(mode);
      }

      if (playlist != null)
      {
         playlist.repeatMode = mode;
      }

      SharedPreferences preferences = getAudioPreferences();

      if (preferences != null)
      {
         SharedPreferences.Editor editor =
            preferences.edit();

         if (editor != null)
         {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
         }
      }

      if ((message != null) && (message.length() > 0))
      {
         showToast(message);
      }
   }

   private Playlist.ShuffleMode getShuffleMode()
   {
      Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;

      if (mode == null)
      {
         if (playlist != null)
         {
            mode = playlist.shuffleMode;
         }
         else if (audioService != null)
         {
            mode = audioService.getShuffleMode();
         }
         else
         {
            mode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }

      return mode;
   }

   /**
    * Always OFF, so loaded and expanded playlists start with repeat off whatever REPEAT_MODE
    * holds.
    */
   private Playlist.RepeatMode getRepeatModeDefault()
   {
      return Playlist.RepeatMode.OFF;
   }

   /**
    * Builds the share text. Example: title "Song", artist "A", no album, year "1999" gives "Song
    * (A, 1999)", and a URL item then gets a space plus its URI appended. With no title only the
    * URI is used, and a null item gives an empty description. A non-empty result is wrapped in the
    * listening_to string; an empty one is returned as it is.
    */
   private String describeTrack(AudioItem item)
   {
      String trackInfo = "";

      if (item != null)
      {
         String title = item.title;

         // With no title the URI stands alone, for both local and remote items, and the artist,
         // album and year are not used.
         if ((title == null) || (title.length() <= 0))
         {
            if (item.uri != null)
            {
               if (item.uri.length() > 0)
               {
                  trackInfo = item.uri;
               }
            }
         }
         else
         {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;

            boolean hasArtist = (artist != null && (artist.length() > 0));
            boolean hasAlbum = (album != null && (album.length() > 0));
            boolean hasYear = (year != null && (year.length() > 0));

            boolean hasMetadata = false;

            if (hasArtist || hasAlbum || hasYear)
            {
               hasMetadata = true;
            }

            trackInfo = title;

            // Only the parts that are present go inside the parentheses. For example, no artist,
            // album "B" and no year give "Song (B)".
            if (hasMetadata)
            {
               trackInfo = title + " (";

               // Parts appear in the order artist, album, year, joined by ", ".
               if (hasArtist)
               {
                  trackInfo += artist;
                  if (hasAlbum)
                  {
                     trackInfo += ", " + album;
                  }

                  if (hasYear)
                  {
                     trackInfo += ", " + year;
                  }
               }
               else if (hasAlbum)
               {
                  trackInfo += album;
                  if (hasYear)
                  {
                     trackInfo += ", " + year;
                  }
               }
               else if (hasYear)
               {
                  trackInfo += year;
               }

               trackInfo += ")";
            }

            if (item.isRemote())
            {
               // The title is non-empty in this branch, so a space always separates it from the
               // appended URI.
               trackInfo += (trackInfo.length() > 0) ? " " : "";
               trackInfo += item.uri;
            }
         }
      }

      // Callers test for the empty result and fall back to the station name.
      String listeningTo = (trackInfo.length() > 0) ?
         getString(R.string.listening_to, trackInfo) : "";

      return listeningTo;
   }

   /**
    * Tints the play, pause and stop icons and colours the title and time text. -1 asks for the
    * toolbar theme's text colour; any other value is used as given.
    */
   private void applyThemeColors(int themeColorValue)
   {
      // If the theme attribute is not set, getThemeResId returns 0 and themeColor keeps its
      // previous value, which is the field's starting value on the first call.
      if (themeColorValue == -1)
      {
         int toolbarTheme =
            ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

         if (toolbarTheme != 0)
         {
            this.themeColor = ThemeUtils.getTextColor(
               ThemeUtils.getThemedContext(this, toolbarTheme));
         }
      }
      else
      {
         this.themeColor = themeColorValue;
      }

      // The toolbar text colour starts as the theme colour and becomes the theme's accent colour
      // when a toolbar theme exists.
      this.toolbarTextColor = this.themeColor;

      int toolbarTheme =
         ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

      if (toolbarTheme != 0)
      {
         this.toolbarTextColor =
            ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme),
               this.themeColor);
      }

      // Each view lookup may fail in a layout that lacks that id; a missing view is skipped.
      ImageView playIcon =
         (ImageView) this.findViewById(R.id.play);

      if (playIcon != null)
      {
         playIcon.setColorFilter(this.themeColor,
            PorterDuff.Mode.SRC_IN);
      }

      ImageView pauseIcon =
         (ImageView) this.findViewById(R.id.pause);

      if (pauseIcon != null)
      {
         pauseIcon.setColorFilter(this.themeColor,
            PorterDuff.Mode.SRC_IN);
      }

      TextView trackTitle =
         (TextView) this.findViewById(R.id.track_title);

      if (trackTitle != null)
      {
         trackTitle.setTextColor(this.themeColor);
      }

      TextView timeText =
         (TextView) this.findViewById(R.id.time_current);

      if (timeText != null)
      {
         timeText.setTextColor(this.themeColor);
      }
      
      ImageView stopIcon =
         (ImageView) this.findViewById(R.id.stop);

      if (stopIcon != null)
      {
         stopIcon.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * Asks the manager to rebuild the playlist from the four resource arrays. The outcome arrives
    * as a PLAYLIST_EXPANDED or ERROR broadcast, and the refresh spinner stays up until then.
    */
   private void expandPlaylist()
   {
      Intent intent =
         new Intent("com.ixlevan.usaflorida.Radio97913.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Radio97913_PlaylistManager.class);

      Playlist.PlaylistExpander expander =
         new Playlist.PlaylistExpander(this);

      // Path and source describe the expanded list; repeat is fixed at OFF, as for loaded
      // playlists.
      expander.path = "Radio97913/radio_playlist_1";
      expander.source = Playlist.PlaylistSource.AUTOMATIC;

      expander.shuffleMode = getShuffleMode();
      expander.repeatMode = Playlist.RepeatMode.OFF;
      expander.ownerClassName = this.getClass().getName();

      // The empty shell is published through the manager's static slot before the EXPAND request
      // goes out; PlaylistManagerReceiver later reads the result from the same slot.
      Radio97913_PlaylistManager.setCurrentPlaylist(expander.build());

      // Resource array ids are sent instead of contents.
      intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILES_RES_ID",
         R.array.Radio97913_track_files);
      intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.TITLES_RES_ID",
         R.array.Radio97913_track_titles);
      intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
         R.array.Radio97913_track_descriptions);
      intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.TRACK_TYPES_RES_ID",
         R.array.Radio97913_track_types);

      intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME",
         "Radio97913_playlist.json");

      // The manager saves the result itself, which is why the EXPANDED handler does not call
      // savePlaylist.
      intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

      startService(intent);
      // If the options menu does not exist yet, this only records that the spinner is wanted.
      showRefreshAction();
   }

   /**
    * Asks the manager to load Radio97913_playlist.json. The answer comes back as PLAYLIST_LOADED
    * or PLAYLIST_NOT_LOADED.
    */
   private void loadPlaylist(long maxAgeInMillisecs)
   {
      Intent intent =
         new Intent("com.ixlevan.usaflorida.Radio97913.PlaylistManager.action.LOAD",
            null, this, Radio97913_PlaylistManager.class);

      intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME",
         "Radio97913_playlist.json");

      // Callers pass 86400000 ms, which is 24 × 60 × 60 × 1000, or 24 hours, and onCreate passes 0
      // while a track info dialog is open or being fetched.
      intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.MAX_AGE_MILLISECS",
         maxAgeInMillisecs);

      startService(intent);
   }

   /**
    * Publishes this screen's playlist through the manager's static slot, then asks the manager to
    * write it to Radio97913_playlist.json.
    */
   private void savePlaylist()
   {
      Intent intent =
         new Intent("com.ixlevan.usaflorida.Radio97913.PlaylistManager.action.SAVE",
            null, this, Radio97913_PlaylistManager.class);

      intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME",
         "Radio97913_playlist.json");

      // The static slot must hold the list before the SAVE request is sent, as with
      // expandPlaylist.
      Radio97913_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

   // Hands the given playlist to the audio service, keeping the playing
   // track selected when the service already plays an equivalent playlist.
   private void syncPlaylistWithService(Playlist newPlaylist)
   {
      if ((audioService != null) && (newPlaylist != null))
      {
         Playlist currentPlaylist = audioService.getPlaylist();

         if (currentPlaylist != null)
         {
            // When the service's playlist equals this screen's current field, the index remap is
            // skipped and only the playback state is copied.
            if (!currentPlaylist.equals(playlist))
            {
               // A service playing an unrelated playlist is left untouched: this returns before
               // setPlaylist, so the new list does not replace it.
               if (!currentPlaylist.isSameAs(newPlaylist))
               {
                  return;
               }

               int playingTrackIndex = currentPlaylist.getCurrentIndex();

               // The service's index is kept only when the item at that index is the service's
               // current item. Otherwise the current item is searched for in the new list, first
               // as an item and then by URI.
               if ((playingTrackIndex == -1) ||
                   !AudioItem.areSame(currentPlaylist.getItem(playingTrackIndex),
                      audioService.getCurrentItem()))
               {
                  AudioItem currentTrack = audioService.getCurrentItem();

                  if (currentTrack != null)
                  {
                     playingTrackIndex = newPlaylist.indexOf(currentTrack);

                     if (playingTrackIndex == -1)
                     {
                        playingTrackIndex = newPlaylist.indexOfUri(currentTrack.uri);
                     }
                  }
                  else
                  {
                     playingTrackIndex = -1;
                  }
               }

               // For example, a track at index 3 of the old list found at index 5 of the new one
               // makes 5 current. A result of -1 leaves the new list's own index.
               if (newPlaylist.isValidIndex(playingTrackIndex))
               {
                  newPlaylist.setCurrentIndex(playingTrackIndex);
               }
            }

            // Copying the state lets rows drawn from the new list show the right play or pause
            // status.
            newPlaylist.playbackState = audioService.getState();
         }

         // The service is always given newPlaylist unless the early return above was taken.
         audioService.setPlaylist(newPlaylist);
         audioService.playerType = PLAYER_TYPE;
      }
   }

   /**
    * False with no cache service or an empty name; otherwise the file at the cache service's local
    * path is checked on disk. CacheSyncTask calls this from its worker thread.
    */
   private boolean cachedFileExists(String fileName)
   {
      return (cacheService != null) && (fileName != null) && (fileName.length() > 0) &&
             new File(cacheService.getLocalPath(fileName)).exists();
   }

   /**
    * Exactly one of play and pause is shown. Pause is shown only when asked for and the service is
    * on this playlist, so another playlist's playback always leaves play visible here.
    */
   private void updatePlayPauseButtons(boolean showPause)
   {
      boolean pauseVisible =
         (showPause && (isPlayingPlaylist())) ? true : false;

      if (playButton == null)
      {
         playButton = (ImageButton)
            findViewById(R.id.play);
      }

      if (playButton != null)
      {
         if (pauseVisible)
         {
            playButton.setVisibility(View.GONE);
         }
         else
         {
            playButton.setVisibility(View.VISIBLE);
         }
      }

      if (pauseButton == null)
      {
         pauseButton = (ImageButton)
            findViewById(R.id.pause);
      }

      if (pauseButton != null)
      {
         if (pauseVisible)
         {
            pauseButton.setVisibility(View.VISIBLE);
         }
         else
         {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   /**
    * Means the service's playlist isSameAs this one, not that audio is sounding; it stays true
    * while paused or stopped.
    */
   private boolean isPlayingPlaylist()
   {
      return (audioService != null) && (playlist != null) &&
             playlist.isSameAs(audioService.getPlaylist());
   }

   /**
    * Makes index current, hands the playlist to the service and sends the play action with
    * TRACK_INDEX through startService, so playback does not depend on the binding. Nothing is sent
    * without a bound service or when the adapter has no item at that index.
    */
   private void playTrack(int index)
   {
      if (playlist != null)
      {
         playlist.setCurrentIndex(index);
      }

      PlaylistAdapter adapter =
         (PlaylistAdapter) recyclerView.getAdapter();

      AudioItem item = null;

      // The item comes from the adapter, not from the playlist, so nothing plays before
      // updateAdapter has set an adapter.
      if (adapter != null)
      {
         item = (AudioItem) adapter.getItem(index);
      }

      if (item != null)
      {
         if (audioService != null)
         {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE;
            audioService.setAutoPlay(false);

            // startService keeps the service running after onStop unbinds.
            Intent startIntent =
               new Intent(audioService.getPlayAction(),
                  null, this, audioService.getClass());
            startIntent.putExtra("com.ixlevan.usaflorida.extra.TRACK_INDEX", index);

            startService(startIntent);
            // Dropping the view reference makes updatePlaybackUi fetch the now-playing text again,
            // because it only sets the title while trackTitleView is null.
            trackTitleView = null;

            // With no binding yet, the same intent is used to bind, and the UI is refreshed when
            // the connection arrives instead.
            if (!serviceBound)
            {
               serviceBindRequested = true;

               bindService(startIntent, playbackConnection,
                  Context.BIND_AUTO_CREATE);
            }
            else
            {
               updatePlaybackUi();
            }
         }
      }
   }

   /**
    * Does nothing unless the service is on this playlist. Otherwise it sets the title when the
    * view reference was dropped, shows the position, restarts the one-second updater while playing
    * and picks the play or pause button.
    */
   private void updatePlaybackUi()
   {
      if ((audioService != null) && (isPlayingPlaylist()))
      {
         // A service without a track shows 0:00 and leaves the title alone.
         if (audioService.hasTrack())
         {
            if (trackTitleView == null)
            {
               String trackTitle = audioService.getNowPlayingText();
               setTrackTitle(trackTitle);
            }

            int position = audioService.getPosition();

            if (position != -1)
            {
               setTimeText(TimeFormatter.format(position));
            }
            else
            {
               setTimeText("0:00");
            }

            // removeCallbacks runs first so repeated calls never leave two updaters ticking at
            // once.
            if ((audioService.isPlaying()) &&
                (currentTimeView != null))
            {
               currentTimeView.removeCallbacks(progressUpdater);
               currentTimeView.postDelayed(progressUpdater, 1000);
            }
         }
         else
         {
            setTimeText("0:00");
         }

         updatePlayPauseButtons(audioService.isPlaying());
      }
   }

   /**
    * Fills the track info fields from the item and optional stream info, then shows
    * DIALOG_TRACK_INFO; onPrepareDialog copies the fields into the views. Task and pending item
    * are cleared first, and the dialog work is posted to the handler so it runs on the UI thread.
    */
   void showTrackInfo(final AudioItem item, final TrackInfo2 info)
   {
      this.trackInfoTask = null;
      this.pendingTrackItem = null;

      if (this.handler != null)
      {
         // The progress dialog is removed inside the posted runnable, just before the result
         // dialog is shown.
         this.handler.post(new Runnable()
         {
            @Override
            public void run()
            {
               removeDialog(DIALOG_GETTING_TRACK_INFO);

               String shoutcastInfo = "";

               // A null info, or the TrackInfo2.empty() instance compared by reference, gives the
               // plain item title and no listener statistics.
               if ((info == null) || (info == TrackInfo2.empty()))
               {
                  trackInfoTitle = item.title;
               }
               else
               {
                  // The song title follows after one blank line. For example, title "Morning" with
                  // song "X - Y" gives "Morning", an empty line, then "X - Y"; an empty song title
                  // leaves just "Morning".
                  String eol = System.getProperty("line.separator");

                  int songTitleLength = info.getSongTitle().length();

                  trackInfoTitle = (songTitleLength > 0) ?
                     item.title + eol + eol + info.getSongTitle() : item.title;

                  // Five lines: status, current and unique listeners, peak, max, and bitrate. Any
                  // online value other than 0 reads as online.
                  shoutcastInfo = getString(
                     (info.online != 0) ?
                        R.string.metadata_status_online :
                        R.string.metadata_status_offline) + eol +
                     getString(
                        R.string.metadata_current_listeners,
                        info.currentListeners, info.uniqueListeners) + eol +
                     getString(R.string.metadata_peak_listeners,
                        info.peakListeners) + eol +
                     getString(R.string.metadata_max_listeners,
                        info.maxListeners) + eol +
                     getString(R.string.metadata_bitrate,
                        info.bitrate);
               }

               // Artist, album and year are cleared, so their sections are hidden in the dialog.
               trackInfoShoutcast = shoutcastInfo;
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = item.description;
               trackInfoScrollY = 0;
               showingTrackInfo = true;

               // trackInfoScrollY was reset to 0 above, so a freshly shown dialog opens at the
               // top.
               showDialog(DIALOG_TRACK_INFO);
               isNewHtml(item.uri);
            }
         });
      }
   }

   /**
    * statusText is updated even when the view cannot be found, so the text is still saved and
    * restored.
    */
   private void setTrackTitle(String prompt)
   {
      statusText = prompt;

      if (trackTitleView == null)
      {
         trackTitleView = (TextView)
            findViewById(R.id.track_title);
      }

      if (trackTitleView != null)
      {
         trackTitleView.setText(prompt);
      }
   }

   /**
    * The view is looked up on first use, and again after onStop drops nothing here; a layout
    * without time_current makes this a no-op.
    */
   private void setTimeText(String text)
   {
      if (currentTimeView == null)
      {
         currentTimeView = (TextView)
            findViewById(R.id.time_current);
      }

      if (currentTimeView != null)
      {
         currentTimeView.setText(text);
      }
   }

   /**
    * Scroll offset of the track info dialog, saved while it shows and applied in onPrepareDialog
    * by a posted scrollTo.
    */
   int trackInfoScrollY;

   @Override
   protected String getActivityTypeForAnalytics()
   {
      return "Radio";
   }

   @Override
   protected String getActivityTitleForAnalytics()
   {
      return getString(R.string.Radio97913_activity_title);
   }

   @Override
   protected boolean getHandleCustomWindowColor()
   {
      return false;
   }

   @Override
   protected boolean isDetailActivity()
   {
      return false;
   }

   @Override
   protected void onUserLeaveHint()
   {

   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      return (super.onPrepareOptionsMenu(menu));
   }

   /**
    * For an expandable playlist the list is refreshed from the manager's status: EXPANDED triggers
    * a new expansion and SAVED loads the file with a 24-hour max age. Any other status does
    * nothing.
    */
   @Override
   protected void onRestart()
   {
      super.onRestart();

      if (this.playlistExpandable)
      {
         AdManager.refresh();

         PlaylistStatus result =
            Radio97913_PlaylistManager.getStatus(this);

         // getStatus reads the manager's stored status for this context.
         if (result == PlaylistStatus.EXPANDED)
         {
            expandPlaylist();
         }
         else if (result == PlaylistStatus.SAVED)
         {
            loadPlaylist(86400000L);
         }
      }
   }

   @Override
   protected boolean isParentReachable()
   {
      // Asks the shared checker whether the parent screen can be reached, under the "material"
      // key.
      return parentChecker.isReachable(this, "material");
   }

   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }

   @Override
   protected boolean isToolbarEnabled()
   {
      return true;
   }

   @Override
   public String[] getParentClassNamesArray()
   {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected void setContentView()
   {
      setContentView(R.layout.audio_main);
   }

   /**
    * Builds the screen in a fixed order: controls, click listeners, list, restored state,
    * auto-play decision, then the playlist request or direct build, and finally rotation and
    * colours. The playback service is not bound until onStart, so auto-play usually happens in
    * onServiceConnected.
    */
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      localBroadcastManager = LocalBroadcastManager.getInstance(this);
      setToolbarTitle(R.string.Radio97913_activity_title);

      // The stub is replaced with radio_controls. With NO_ID the inflated root keeps whatever id
      // its own layout gives it.
      ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
      if (stub != null)
      {
         stub.setLayoutResource(R.layout.radio_controls);
         // NO_ID leaves the inflated root's own id in place.
         stub.setInflatedId(View.NO_ID);
         View inflated = stub.inflate();
         if (inflated == null)
         {
            stub.setVisibility(View.GONE);
         }
      }

      // Each button is optional; a layout without one simply gets no listener for it.
      if (playButton == null)
      {
         playButton = (ImageButton)
            findViewById(R.id.play);
      }
      if (playButton != null)
      {
         playButton.setOnClickListener(this);
      }
      if (pauseButton == null)
      {
         pauseButton = (ImageButton)
            findViewById(R.id.pause);
      }
      if (pauseButton != null)
      {
         pauseButton.setOnClickListener(this);
      }
      if (stopButton == null)
      {
         stopButton = (ImageButton)
            findViewById(R.id.stop);
      }
      if (stopButton != null)
      {
         stopButton.setOnClickListener(this);
      }

      this.recyclerView =
         (RecyclerView)findViewById(R.id.recycler);

      final RecyclerView r = this.recyclerView;
      // Row changes do not resize the RecyclerView itself.
      r.setHasFixedSize(true);

      this.layoutManager =
         new LinearLayoutManager(this);

      r.setLayoutManager(this.layoutManager);

      // stationId starts at -1, so a new activity always takes the default station.
      if (this.stationId == -1)
      {
         this.stationId = StationNames.getDefaultId(this);
      }

      boolean gettingTrackInfo = false;

      // Each key read here must match the one written in onSaveInstanceState.
      if (savedInstanceState != null)
      {
         showingTrackInfo =
            savedInstanceState.getBoolean("ShowingTrackInfo");

         lastBadUrl =
            savedInstanceState.getString("LastBad7Html");

         pendingTrackItem =
            (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

         // A saved pending item means a track info fetch was under way when the activity was
         // destroyed.
         if (pendingTrackItem != null)
         {
            gettingTrackInfo = true;
         }

         this.trackInfoTitle =
            savedInstanceState.getString("TrackInfoTitle");

         this.trackInfoAlbum =
            savedInstanceState.getString("TrackInfoAlbum");

         this.trackInfoArtist =
            savedInstanceState.getString("TrackInfoArtist");

         this.trackInfoYear =
            savedInstanceState.getString("TrackInfoYear");

         this.trackInfoShoutcast =
            savedInstanceState.getString("TrackInfoShoutcast");

         this.trackInfoDescription =
            savedInstanceState.getString("TrackInfoDescription");

         this.trackInfoScrollY =
            savedInstanceState.getInt("TrackInfoScrollY", 0);

         this.statusText =
            savedInstanceState.getString("StatusText");

         // The saved title is shown at once instead of waiting for a service broadcast.
         if (this.statusText != null)
         {
            this.setTrackTitle(this.statusText);
         }

         this.progressWhenReady = (savedInstanceState.getBoolean(
             "StartProgressWhenActionReady"));

         this.refreshNeeded =
             (savedInstanceState.getBoolean(
                "NeedRefreshAction"));

         this.playlistExpandable =
            savedInstanceState.getBoolean(
                "PlaylistIsExpandable");
      }

      boolean fromNotification = false;

      // An intent with no AutoPlayTrack extra gives -1, meaning no track was asked for.
      Intent intent = this.getIntent();
      if (intent != null)
      {
         this.autoPlayTrack =
            intent.getIntExtra("AutoPlayTrack", -1);
         fromNotification =
            intent.getBooleanExtra("fromNotification", false);
      }

      // Auto-play only on a fresh start that didn't come from the notification.
      this.autoPlayFirst = (savedInstanceState == null) && (!fromNotification);
      // A restored or notification start drops any AutoPlayTrack request along with auto-play.
      if (!this.autoPlayFirst)
      {
         this.autoPlayTrack = -1;
      }

      // When the manager is idle, an expandable playlist is requested from it and any other
      // playlist is built here from the arrays. When the manager is busy, its running request is
      // left to finish and its broadcast updates the list.
      if (!Radio97913_PlaylistManager.isLoadingOrExpanding(this))
      {
         this.playlistExpandable =
            Playlist.isExpandable(this,
               R.array.Radio97913_track_types,
               R.array.Radio97913_track_files);

         if (this.playlistExpandable)
         {
            this.refreshNeeded = true;

            // 86400000 ms is 24 hours.
            long timeout = 86400000L;

            if (showingTrackInfo || gettingTrackInfo)
            {
               timeout = 0L;
            }

            this.loadPlaylist(timeout);
         }
         else
         {
            // A non-expandable playlist is built straight from the four resource arrays with
            // repeat OFF, and no manager round trip is needed.
            Playlist.PlaylistExpander expander =
               new Playlist.PlaylistExpander(this);

            expander.path = "Radio97913/radio_playlist_1";

            expander =
               expander.addTracks(this,
                  R.array.Radio97913_track_files,
                  R.array.Radio97913_track_titles,
                  R.array.Radio97913_track_descriptions,
                  R.array.Radio97913_track_types);

            expander.source = Playlist.PlaylistSource.AUTOMATIC;
            expander.shuffleMode = getShuffleMode();
            expander.repeatMode = Playlist.RepeatMode.OFF;
            expander.ownerClassName = this.getClass().getName();

            playlist = expander.build();

            // audioService is still null this early, so auto-play waits for onServiceConnected.
            updateAdapter();
         }
      }
      else
      {
         // After a restore, playlistExpandable and refreshNeeded come from the saved state
         // instead.
         if (savedInstanceState == null)
         {
            this.refreshNeeded = this.playlistExpandable =
               Playlist.isExpandable(this,
                  R.array.Radio97913_track_types,
                  R.array.Radio97913_track_files);
         }

         // Shows the spinner for an expansion that is still running, such as one started before a
         // rotation.
         if (Radio97913_PlaylistManager.isExpanding(this))
         {
            this.showRefreshAction();
         }
      }

      // Volume keys then adjust music volume while this screen is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      AdManager.loadContentAd(this,
            (LinearLayout) findViewById(R.id.contentAdLayout));

      WindowManager wm = (WindowManager)
         this.getSystemService(Context.WINDOW_SERVICE);

      Display display = wm.getDefaultDisplay();

      if (display != null)
      {
         this.rotation = display.getRotation();
      }
      
      // -1 takes the text colour from the toolbar theme; onToolbarSwatchReady may colour the
      // controls again later.
      this.applyThemeColors(-1);
   }

   /**
    * Managed dialogs: each is built once per id here, then filled in onPrepareDialog every time it
    * is shown, until removeDialog discards it.
    */
   @Override
   protected Dialog onCreateDialog(int id)
   {
      Dialog dialog;

      switch (id)
      {
         case DIALOG_TRACK_INFO:
         {
            // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
            // read its scroll position.
            trackInfoView =
               LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            dialog = new AlertDialog.Builder(this)
               .setTitle(R.string.track_info_dialog_title)
               .setView(trackInfoView)
               .setPositiveButton(android.R.string.ok,
                  new DialogInterface.OnClickListener()
               {
                  @Override
                  public void onClick(DialogInterface dialogInterface, int which)
                  {
                     showingTrackInfo = false;
                  }
               })
               .setOnCancelListener(new DialogInterface.OnCancelListener()
               {
                  @Override
                  public void onCancel(DialogInterface dialogInterface)
                  {
                     showingTrackInfo = false;
                  }
               })
               .create();
            break;
         }

         // Showing this dialog is what starts the info fetch, in onPrepareDialog.
         case DIALOG_GETTING_TRACK_INFO:
         {
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;

            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
               @Override
               public void onCancel(DialogInterface dialogInterface)
               {
                  // Cancelling stops the running fetch and clears the pending item. With no task
                  // running, the dialog only dismisses.
                  if (trackInfoTask != null)
                  {
                     trackInfoTask.cancel(true);
                     trackInfoTask = null;
                     pendingTrackItem = null;
                     removeDialog(DIALOG_GETTING_TRACK_INFO);
                  }
               }
            });
            break;
         }

         default:
         {
            dialog = super.onCreateDialog(id);
            break;
         }
      }

      return dialog;
   }

   /**
    * Writes every key that onCreate reads back, so the two key lists must stay in step.
    */
   @Override
   public void onSaveInstanceState(Bundle state)
   {
      super.onSaveInstanceState(state);

      // Only written while a fetch is pending, so onCreate's null check can tell that a fetch was
      // under way.
      if (pendingTrackItem != null)
      {
         state.putParcelable("GettingTrackInfo",
            pendingTrackItem);
      }
      state.putString("LastBad7Html", lastBadUrl);
      state.putBoolean("ShowingTrackInfo", showingTrackInfo);

      // The scroll offset is only saved while the dialog shows; otherwise the key is missing and
      // onCreate restores 0.
      if (showingTrackInfo)
      {
         if (trackInfoView != null)
         {
            final View infoView = trackInfoView;
            View scrollView = infoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
               trackInfoScrollY = scrollView.getScrollY();
               state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
         }
      }

      state.putString("TrackInfoTitle", trackInfoTitle);
      state.putString("TrackInfoAlbum", trackInfoAlbum);
      state.putString("TrackInfoArtist", trackInfoArtist);
      state.putString("TrackInfoYear", trackInfoYear);
      state.putString("TrackInfoShoutcast", trackInfoShoutcast);
      state.putString("TrackInfoDescription", trackInfoDescription);

      state.putBoolean("StartProgressWhenActionReady",
         progressWhenReady);

      state.putBoolean("NeedRefreshAction",
         refreshNeeded);

      state.putBoolean("PlaylistIsExpandable",
         playlistExpandable);

      state.putString("StatusText", statusText);
   }

   @Override
   protected void onRestoreInstanceState(Bundle state)
   {
      super.onRestoreInstanceState(state);
   }

   @Override
   public void onResume()
   {
      super.onResume();
   }

   /**
    * The list scroll position and playback summary are written on every pause, so they survive a
    * process kill.
    */
   @Override
   public void onPause()
   {
      super.onPause();

      saveListPosition();
      retainingInstance = false;
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {
      retainingInstance = true;

      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Cancels a running info fetch and stops blinking. The bindings are already released in onStop,
    * so only the reference is dropped here.
    */
   @Override
   public void onDestroy()
   {
      if (this.trackInfoTask != null)
      {
         this.trackInfoTask.cancel(true);
         this.trackInfoTask = null;
      }

      pendingTrackItem = null;
      audioService = null;
      blinkTask.stop();

      super.onDestroy();
   }

   @Override
   public void onDelayedAdLoad()
   {
      super.onDelayedAdLoad();

      AdManager.loadContentAd(this,
            (LinearLayout) findViewById(R.id.contentAdLayout));
   }

   /**
    * A swatch of -1 leaves the controls' background as it was. The text colour goes to
    * applyThemeColors either way, where -1 again means use the theme.
    */
   @Override
   protected void onToolbarSwatchReady(int swatchColor, int textColor)
   {
      if (swatchColor != -1)
      {
         controlsBackgroundColor = swatchColor;

         LinearLayout controls =
            (LinearLayout) findViewById(R.id.music_controls);

         if (controls != null)
         {
            controls.setBackgroundColor(controlsBackgroundColor);
         }
      }

      applyThemeColors(textColor);
   }

   /**
    * True for a non-null URL that differs from lastBadUrl; null always gives false.
    */
   private boolean isNewHtml(String publicUrl)
   {
      boolean isNew =
         ((publicUrl != null) && (!publicUrl.equals(this.lastBadUrl)));

      return isNew;
   }

   /**
    * One Toast is reused, so quick repeated mode changes replace the text instead of queueing
    * several toasts.
    */
   private void showToast(String text)
   {
      if ((text != null) && (text.length() > 0))
      {
         // The toast is made with empty text and its text is set each time below.
         if (toast == null)
         {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }

         if (toast != null)
         {
            toast.setText(text);
            toast.show();
         }
      }
   }

   /**
    * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
    */
   @Override
   public final void onItemClick(int position)
   {
      if (position < 0)
      {
         return;
      }

      playTrack(position);

      getAnalyticsEvent();
      getActivityTitleForAnalytics();
   }

   /**
    * First step of the ringtone flow on devices that need WRITE_SETTINGS. The request code and
    * position are kept while the user visits the system settings screen, and onActivityResult
    * picks them up.
    */
   private void requestWriteSettingsPermission(int requestCode,
                                               int position)
   {
      pendingRequestCode = requestCode;
      pendingPosition = position;

      showPermissionDialog(getString(R.string.write_settings_permission_request),
         new DialogInterface.OnClickListener()
      {
         @Override
         public void onClick(DialogInterface dialog, int which)
         {
            switch (which)
            {
               case DialogInterface.BUTTON_POSITIVE:
               {
                  // Opens the system WRITE_SETTINGS page for this app; its result returns under
                  // request code 50.
                  Intent intent =
                     new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                  Uri uri = Uri.parse("package:com.ixlevan.usaflorida");
                  intent.setData(uri);
                  startActivityForResult(intent, OPEN_APP_DETAILS_FROM_MANAGE_WRITE_SETTINGS);
                  break;
               }

               // Any other answer drops the pending request.
               case DialogInterface.BUTTON_NEGATIVE:
               default:
               {
                  pendingRequestCode = -1;
                  pendingPosition = -1;
                  break;
               }
            }
         }
      },
      new DialogInterface.OnCancelListener()
      {
         @Override
         public void onCancel(DialogInterface dialogInterface)
         {
            pendingRequestCode = -1;
            pendingPosition = -1;
         }
      });
   }

   /**
    * Second gate after WRITE_SETTINGS: the storage runtime permission. Callers pass the playlist
    * position, and it travels on to setRingtone as that method's position
    * argument. requestCodeForPermissions (1, 2 or 3) is what picks the RingtoneManager type. Both
    * values are parked in the pending fields first, because the rationale dialog and the system
    * prompt answer later through other callbacks.
    */
   private void setRingtoneWithPermission(int requestCodeForPermissions,
                                          int position)
   {
      pendingRequestCode = requestCodeForPermissions;
      pendingPosition = position;

      if (ContextCompat.checkSelfPermission(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
             PackageManager.PERMISSION_GRANTED)
      {
         if (ActivityCompat.
             shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
         {
            // Show an explanation to the user *asynchronously* -- don't block
            // this thread waiting for the user's response! After the user
            // sees the explanation, try again to request the permission.

            showPermissionDialog(getString(R.string.file_save_permission_request),
                  new DialogInterface.OnClickListener()
            {
               @Override
               public void onClick(DialogInterface dialog, int which)
               {
                  switch (which)
                  {
                     case DialogInterface.BUTTON_POSITIVE:
                     {
                        // Uses the field, not the parameter; it still holds the same code unless
                        // another request has replaced it since.
                        ActivityCompat.
                              requestPermissions(Radio97913.this,
                                      new String[]
                                        { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                      pendingRequestCode);

                        break;
                     }

                     case DialogInterface.BUTTON_NEGATIVE:
                     default:
                     {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                        break;
                     }
                  }
               }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
               public void onCancel(DialogInterface dialogInterface)
               {
                  pendingRequestCode = -1;
                  pendingPosition = -1;
               }
            });
         }
         else
         {
            // No explanation needed; request the permission.
            ActivityCompat.
                requestPermissions(this,
                        new String[]
                        { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCodeForPermissions);

            // The result is passed to onRequestPermissionsResult.
         }
      }
      else
      {
         // Permission has already been granted.
         int ringtoneTypeToHandle = -1;

         // Codes 1, 2 and 3 map to TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM. Any other code
         // sets nothing but still clears the pending fields.
         switch (requestCodeForPermissions)
         {
            case CHECK_WRITE_EXTERNAL_STORAGE_PERMISSION_RINGTONE:
            {
               ringtoneTypeToHandle = RingtoneManager.TYPE_RINGTONE;
               setRingtone(position, ringtoneTypeToHandle);
               break;
            }

            case CHECK_WRITE_EXTERNAL_STORAGE_PERMISSION_NOTIFICATION:
            {
               ringtoneTypeToHandle = RingtoneManager.TYPE_NOTIFICATION;
               setRingtone(position, ringtoneTypeToHandle);
               break;
            }

            case CHECK_WRITE_EXTERNAL_STORAGE_PERMISSION_ALARM:
            {
               ringtoneTypeToHandle = RingtoneManager.TYPE_ALARM;
               setRingtone(position, ringtoneTypeToHandle);
               break;
            }
         }

         pendingRequestCode = -1;
         pendingPosition = -1;
      }
   }

   /**
    * Answers requests made with codes 1 to 3. pendingPosition still holds the playlist
    * position stored before the prompt. An empty grantResults array, as when the prompt is
    * interrupted, sets nothing. Both pending fields are cleared on every path, so a later request
    * cannot reuse a stale position.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode,
                                          String[] permissions,
                                          int[] grantResults)
   {
      switch (requestCode)
      {
         case CHECK_WRITE_EXTERNAL_STORAGE_PERMISSION_RINGTONE:
         {
            if ((grantResults.length > 0) &&
                (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            {
               setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         }

         case CHECK_WRITE_EXTERNAL_STORAGE_PERMISSION_NOTIFICATION:
         {
            if ((grantResults.length > 0) &&
                (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            {
               setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         }

         case CHECK_WRITE_EXTERNAL_STORAGE_PERMISSION_ALARM:
         {
            if ((grantResults.length > 0) &&
                (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            {
               setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
            }
            break;
         }

         default:
         {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
         }
      }

      pendingRequestCode = -1;
      pendingPosition = -1;
   }

   /**
    * The same listener serves both buttons and tells them apart by the which argument; cancelling,
    * for example with back, goes to cancelListener.
    */
   private void showPermissionDialog(String message,
                                     DialogInterface.OnClickListener listener,
                                     DialogInterface.OnCancelListener cancelListener)
   {
      AlertDialog.Builder builder =
         new AlertDialog.Builder(this);

      builder.setMessage(message).
              setPositiveButton(android.R.string.ok, listener).
              setNegativeButton(android.R.string.cancel, listener).
              setOnCancelListener(cancelListener).
              create().
              show();
   }

   /**
    * resultCode is not checked; write permission is checked again with canWriteSettings. All
    * codes, including 50, are passed on to super afterwards.
    */
   @Override
   public void onActivityResult(int requestCode,
                                int resultCode,
                                Intent data)
   {
      switch (requestCode)
      {
         case OPEN_APP_DETAILS_FROM_MANAGE_WRITE_SETTINGS:
         {
            // With permission now granted and a request still pending, the flow goes on to the
            // storage permission step.
            if (canWriteSettings())
            {
               if (pendingRequestCode != -1 &&
                   pendingPosition != -1)
               {
                  setRingtoneWithPermission(pendingRequestCode, pendingPosition);
               }
            }
            else
            {
               pendingRequestCode = -1;
               pendingPosition = -1;
            }
         }

         break;
      }

      // Called for every request code.
      super.onActivityResult(requestCode, resultCode, data);
   }

   /**
    * Before API 23 the WRITE_SETTINGS permission is granted at install, so true is returned there
    * without asking.
    */
   private boolean canWriteSettings()
   {
      boolean canWrite = false;

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      {
         canWrite = Settings.System.canWrite(this);
      }
      else
      {
         canWrite = true;
      }

      return canWrite;
   }

   /**
    * The item id is the playlist position and the group picks the action. Ids of -1 and unknown
    * groups go to super, and every handled group returns true.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item)
   {
      // onCreateItemContextMenu adds every item with the row position as its id.
      int position = item.getItemId();

      if (position == -1)
      {
         return super.onContextItemSelected(item);
      }

      int groupId = item.getGroupId();

      // The fetch itself starts in onPrepareDialog once the progress dialog shows.
      if (groupId == MENU_GROUP_TRACK_INFO)
      {
         if (playlist != null)
         {
            final AudioItem trackItem =
               playlist.getItem(position);

            if (trackItem != null)
            {
               pendingTrackItem = trackItem;
               showDialog(DIALOG_GETTING_TRACK_INFO);
            }
         }

         return true;
      }

      switch (groupId)
      {
         // Devices without write settings access go through the settings screen first, and all
         // devices then go through the storage permission step.
         case 1: // ringtone
         {
            if (ringtoneEnabled)
            {
               if (canWriteSettings())
               {
                  setRingtoneWithPermission(
                     CHECK_WRITE_EXTERNAL_STORAGE_PERMISSION_RINGTONE, position);
               }
               else
               {
                  requestWriteSettingsPermission(
                     CHECK_WRITE_EXTERNAL_STORAGE_PERMISSION_RINGTONE, position);
               }
            }

            break;
         }

         case 2: // notification sound
         {
            if (notificationEnabled)
            {
               if (canWriteSettings())
               {
                  setRingtoneWithPermission(
                     CHECK_WRITE_EXTERNAL_STORAGE_PERMISSION_NOTIFICATION, position);
               }
               else
               {
                  requestWriteSettingsPermission(
                     CHECK_WRITE_EXTERNAL_STORAGE_PERMISSION_NOTIFICATION, position);
               }
            }

            break;
         }

         case 3: // alarm sound
         {
            if (alarmEnabled)
            {
               if (canWriteSettings())
               {
                  setRingtoneWithPermission(
                     CHECK_WRITE_EXTERNAL_STORAGE_PERMISSION_ALARM, position);
               }
               else
               {
                  requestWriteSettingsPermission(
                     CHECK_WRITE_EXTERNAL_STORAGE_PERMISSION_ALARM, position);
               }
            }

            break;
         }

         // A track with neither title nor URI falls back to the station name, so the shared text
         // is never empty.
         case 4: // share this item
         {
            if (shareEnabled)
            {
               Intent sendIntent = null;

               if (this.playlist != null)
               {
                  AudioItem audioItem = this.playlist.getItem(position);

                  if (audioItem != null)
                  {
                     String actionBody = describeTrack(audioItem);

                     // describeTrack returns an empty string for an item with neither title nor
                     // URI.
                     if (actionBody.length() == 0)
                     {
                        actionBody = getString(R.string.listening_to,
                           StationNames.getName(this,
                              this.stationId));
                     }

                     sendIntent = new Intent(Intent.ACTION_SEND);
                     sendIntent.setType("text/plain");
                     sendIntent.putExtra(Intent.EXTRA_TEXT, actionBody);
                  }
                  else
                  {
                     Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                  }
               }
               else
               {
                  Toast.makeText(this,
                     R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }

               if (sendIntent != null)
               {
                  startActivity(sendIntent);
               }
            }

            break;
         }

         // Only remote tracks that are not live streams can be downloaded. A PendingIntent that
         // plays the track is handed to the cache service together with the download request.
         case 11: // download and play
         {
            if (this.playlist != null)
            {
               AudioItem audioItem = this.playlist.getItem(position);

               if ((audioItem != null) && audioItem.isRemote() &&
                   !audioItem.type.isLiveStream())
               {
                  // Each PendingIntent gets its own request code from IdGenerator.next(), since
                  // PendingIntents that differ only in extras would otherwise be the same one.
                  int playRequestCode = IdGenerator.next();
                  // The play intent carries the track index, player type, playlist id, the
                  // manager's action prefix, the title if present, and a PendingIntent that loads
                  // Radio97913_playlist.json.
                  Playlist currentPlaylist = this.playlist;
                  String title = audioItem.title;

                  Intent playIntent =
                     new Intent("com.ixlevan.usaflorida.audio.action.PLAY", null,
                        this, AudioService.class);

                  playIntent.putExtra("com.ixlevan.usaflorida.extra.TRACK_INDEX", position);
                  playIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", PLAYER_TYPE);

                  if (currentPlaylist != null)
                  {
                     playIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYLIST_ID",
                        currentPlaylist.id);
                  }

                  playIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYLIST_MANAGER_PREFIX",
                     Radio97913_PlaylistManager.getActionPrefix());

                  if ((title != null) && !title.isEmpty())
                  {
                     playIntent.putExtra("com.ixlevan.usaflorida.extra.TITLE", title);
                  }

                  // The load request also gets its own IdGenerator request code, separate from the
                  // play intent's.
                  Intent loadIntent =
                     Radio97913_PlaylistManager.createLoadIntent(this,
                        "Radio97913_playlist.json");

                  playIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYLIST_LOAD_INTENT",
                     PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                  PendingIntent pendingPlay =
                     PendingIntent.getService(this, playRequestCode, playIntent, 0);

                  if (pendingPlay != null)
                  {
                     // A bound cache service is called directly; otherwise the same request goes
                     // out as a DOWNLOAD intent with AUTOPLAY set and the PendingIntent attached.
                     if (cacheService != null)
                     {
                        cacheService.startDownload(audioItem.uri, false, true, pendingPlay);
                     }
                     else
                     {
                        Intent serviceIntent =
                           new Intent(
                              "com.ixlevan.usaflorida.AudioCache.action.DOWNLOAD", null,
                              this.getApplicationContext(),
                              AudioCacheService.class);

                        serviceIntent.
                           putExtra("com.ixlevan.usaflorida.extra.FROM_URI",
                              audioItem.uri);

                        serviceIntent.
                           putExtra("com.ixlevan.usaflorida.extra.AUTOPLAY", true);

                        serviceIntent.
                           putExtra("com.ixlevan.usaflorida.extra.AUTOPLAY_INTENT",
                              pendingPlay);

                        startService(serviceIntent);
                     }

                     getAnalyticsEvent();
                     getActivityTitleForAnalytics();
                  }
                  else
                  {
                     Toast.makeText(this,
                        R.string.error_unable_to_start_audio_service,
                        Toast.LENGTH_LONG).show();
                  }
               }
            }

            break;
         }

         // As group 11 but with AUTOPLAY false and no play intent.
         case 12: // download
         {
            if (this.playlist != null)
            {
               AudioItem audioItem = this.playlist.getItem(position);

               if ((audioItem != null) && audioItem.isRemote() &&
                   !audioItem.type.isLiveStream())
               {
                  if (cacheService == null)
                  {
                     Intent serviceIntent =
                        new Intent(
                           "com.ixlevan.usaflorida.AudioCache.action.DOWNLOAD", null,
                           this.getApplicationContext(),
                           AudioCacheService.class);

                     serviceIntent.
                        putExtra("com.ixlevan.usaflorida.extra.FROM_URI",
                           audioItem.uri);

                     serviceIntent.
                        putExtra("com.ixlevan.usaflorida.extra.AUTOPLAY", false);

                     startService(serviceIntent);
                  }
                  else
                  {
                     cacheService.download(audioItem.uri);
                  }
               }
            }

            break;
         }

         // Cancelling needs the bound cache service; without it nothing happens.
         case 13:
         {
            if ((this.playlist != null) && (cacheService != null))
            {
               AudioItem audioItem =
                  this.playlist.getItem(position);

               if (audioItem != null)
               {
                  cacheService.cancelDownload(audioItem.uri);
               }
            }

            break;
         }

         // Both groups play the row at once, like a tap on it.
         case 14:
         case 15: // play now
         {
            playTrack(position);

            getAnalyticsEvent();
            getActivityTitleForAnalytics();

            break;
         }

         // Pause and stop act only when the row is the current track of the playlist the service
         // is playing, so they never stop another playlist's audio.
         case 16: // pause
         {
            if ((audioService != null) && (playlist != null) &&
                playlist.isSameAs(audioService.getPlaylist()) &&
                playlist.isCurrentIndex(position))
            {
               audioService.playerType =
                  PLAYER_TYPE;
               audioService.setAutoPlay(false);

               startService(new Intent(audioService.getPauseAction(),
                  null, this, audioService.getClass()));
            }

            break;
         }

         case 17: // stop
         {
            if ((audioService != null) && (playlist != null) &&
                playlist.isSameAs(audioService.getPlaylist()) &&
                playlist.isCurrentIndex(position))
            {
               audioService.playerType =
                  PLAYER_TYPE;
               audioService.setAutoPlay(false);

               startService(new Intent(audioService.getStopAction(),
                  null, this, audioService.getClass()));
            }

            break;
         }

         // Resets the service when the row is the current track and sets the row's cache entry to
         // 0 whether it is current or not. The list is redrawn only if one of these happened.
         case 18:
         {
            if ((audioService != null) && (playlist != null))
            {
               boolean changed = false;

               if (playlist.isSameAs(audioService.getPlaylist()) &&
                   playlist.isCurrentIndex(position))
               {
                  audioService.playerType =
                     PLAYER_TYPE;
                  audioService.setAutoPlay(false);

                  audioService.reset();

                  if (cacheService != null)
                  {
                     cacheService.setEntryInt(playlist.getUri(position), 0);
                  }

                  changed = true;
               }
               else if (cacheService != null)
               {
                  cacheService.setEntryInt(playlist.getUri(position), 0);
                  changed = true;
               }

               if (changed)
               {
                  RecyclerView.Adapter adapter =
                     recyclerView.getAdapter();

                  if (adapter != null)
                  {
                     adapter.notifyDataSetChanged();
                  }
               }
            }

            break;
         }

         // Deleting goes straight to the bound cache service, or as a DELETE intent when it is not
         // bound.
         case 19: // delete
         {
            if (this.playlist != null)
            {
               AudioItem audioItem = this.playlist.getItem(position);

               if (audioItem != null)
               {
                  if (cacheService == null)
                  {
                     Intent serviceIntent =
                        new Intent(
                           "com.ixlevan.usaflorida.AudioCache.action.DELETE", null,
                           this.getApplicationContext(),
                           AudioCacheService.class);

                     serviceIntent.
                        putExtra("com.ixlevan.usaflorida.extra.FROM_URI",
                           audioItem.uri);

                     startService(serviceIntent);
                  }
                  else
                  {
                     cacheService.deleteEntry(audioItem.uri);
                  }
               }
            }

            break;
         }

         default:
         {
            return super.onContextItemSelected(item);
         }
      }

      return true;
   }

   /**
    * Ringtone files need mounted external storage; any other state, such as read-only, counts as
    * unavailable.
    */
   private static boolean isExternalStorageMounted()
   {
      boolean canUseFileSystem = false;

      if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
      {
         canUseFileSystem = true;
      }

      return canUseFileSystem;
   }

   /**
    * Gives "radio_event".
    */
   private static String getAnalyticsEvent()
   {
      return "Radio".toLowerCase() + "_event";
   }

   /**
    * Checks in order: mounted storage, a playlist, a valid position, not a live stream, and a
    * phone radio when TYPE_RINGTONE is set. Each failure shows a long toast. Only then is the
    * item, folder and type sent to SetRingtoneService, whose outcome is broadcast to
    * SetRingtoneReceiver.
    */
   private void setRingtone(int position, int ringtoneType)
   {
      if (isExternalStorageMounted())
      {
         if (this.playlist != null)
         {
            AudioItem audioItem = null;

            if (this.playlist.isValidIndex(position))
            {
               audioItem = this.playlist.getItem(position);
            }

            if (audioItem != null)
            {
               if (audioItem.type.isLiveStream())
               {
                  Toast.makeText(this,
                     getString(R.string.unable_to_set_live_stream,
                        getRingtoneTypeName(ringtoneType)),
                        Toast.LENGTH_LONG).show();
               }
               else
               {
                  // Devices without a phone radio can still set notification and alarm sounds;
                  // only the ringtone is refused.
                  if ((!hasCellularRadio()) &&
                      (ringtoneType == RingtoneManager.TYPE_RINGTONE))
                  {
                     Toast.makeText(this,
                         R.string.unable_to_set_ringtone_on_wifi,
                         Toast.LENGTH_LONG).show();
                  }
                  else
                  {
                     // Callers only pass the three RingtoneManager types, which
                     // getRingtoneTypeName accepts; any other value would throw there on an error
                     // path.
                     Intent setRingtoneIntent =
                         new Intent(this, SetRingtoneService.class);

                     // AudioItem implements Parcelable.
                     setRingtoneIntent.putExtra("com.ixlevan.usaflorida.SetRingtoneService.AUDIO_ITEM",
                        audioItem);

                     setRingtoneIntent.putExtra("com.ixlevan.usaflorida.SetRingtoneService.AUDIO_FOLDER",
                        this.playlist.folder);

                     setRingtoneIntent.putExtra("com.ixlevan.usaflorida.SetRingtoneService.RINGTONE_TYPE",
                        ringtoneType);

                     startService(setRingtoneIntent);
                  }
               }
            }
            else
            {
               Toast.makeText(this,
                  R.string.error_could_not_get_selected_item,
                      Toast.LENGTH_LONG).show();
            }
         }
         else
         {
            Toast.makeText(this,
               R.string.error_no_playlist,
                  Toast.LENGTH_LONG).show();
         }
      }
      else
      {
         Toast.makeText(this,
             getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)),
                       Toast.LENGTH_LONG).show();
      }
   }


   /**
    * Reports a radio unless the telephony service exists and reports PHONE_TYPE_NONE. A missing
    * TelephonyManager therefore counts as having one.
    */
   private boolean hasCellularRadio()
   {
      TelephonyManager telephonyManager =
         (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

      boolean hasCellularRadio = true;

      if ((telephonyManager != null) &&
          (telephonyManager.getPhoneType() ==
              TelephonyManager.PHONE_TYPE_NONE))
      {
         hasCellularRadio = false;
      }

      return hasCellularRadio;
   }

   /**
    * Only the three RingtoneManager types have names; any other value throws
    * IllegalArgumentException.
    */
   private String getRingtoneTypeName(int type)
   {
      String name;

      switch (type)
      {
         case RingtoneManager.TYPE_RINGTONE:
         {
            name = getString(R.string.ringtone);
            break;
         }

         case RingtoneManager.TYPE_NOTIFICATION:
         {
            name = getString(R.string.notification_sound);
            break;
         }

         case RingtoneManager.TYPE_ALARM:
         {
            name = getString(R.string.alarm_sound);
            break;
         }

         default:
         {
            throw(new IllegalArgumentException("Invalid type: " + type));
         }
      }

      return name;
   }

   /**
    * Creates the adapter on the first call and swaps in the new playlist afterwards, then restores
    * the saved scroll position. With a bound service it also makes the single auto-play attempt,
    * using the same rule as onServiceConnected.
    */
   private void updateAdapter()
   {
      if (this.recyclerView == null)
      {
         return;
      }

      if (this.recyclerView.getAdapter() == null)
      {
         PlaylistAdapter adapter =
            new PlaylistAdapter(this,
               this, this, this.playlist,
                  R.layout.audio_list_row_radio97913);

         adapter.setCacheService(cacheService);
         this.recyclerView.setAdapter(adapter);
      }
      else
      {
         PlaylistAdapter adapter =
            (PlaylistAdapter) this.recyclerView.getAdapter();

         if (adapter != null)
         {
            adapter.setPlaylist(playlist);
         }
      }

      // Runs after the adapter has its rows, so the saved index can be scrolled to.
      restoreListPosition();

      // Without a bound service the flags are left set so onServiceConnected can act on them.
      if (this.playlist != null)
      {
         if (audioService != null)
         {
            if (autoPlayTrack < 0)
            {
               if (autoPlayFirst)
               {
                  boolean isPlayingPlaylist =
                     (playlist.isSameAs(audioService.getPlaylist()));

                  if (audioService.isStopped() ||
                      ((audioService.isPaused()) && (!isPlayingPlaylist)))
                  {
                     playTrack(0);
                  }

                  autoPlayFirst = false;
               }
            }
            else
            {
               boolean isPlayingPlaylist =
                  (playlist.isSameAs(audioService.getPlaylist()));

               if (audioService.isStopped() ||
                   ((audioService.isPaused()) && (!isPlayingPlaylist)))
               {
                  playTrack(autoPlayTrack);
               }

               autoPlayTrack = -1;
               autoPlayFirst = false;
            }
         }
      }
   }

   /**
    * Handles the control buttons. Play, pause and stop go to the service as actions; previous and
    * next do so only while the service plays this playlist, and otherwise just move this list's
    * selection and redraw it.
    */
   @Override
   public void onClick(View v)
   {
      if (v == null)
      {
         return;
      }

      switch (v.getId())
      {
         // Play always hands this playlist to the service first, replacing whatever it held.
         case R.id.play:
         {
            if (audioService != null)
            {
               audioService.setPlaylist(playlist);
               audioService.playerType =
                  PLAYER_TYPE;
               Intent intent =
                  new Intent(audioService.getPlayAction(), null,
                     this, audioService.getClass());

               // Starts at the playlist's current index, or at 0 when there is no playlist.
               int playlistPosition = 0;

               if (playlist != null)
               {
                  playlistPosition = playlist.getCurrentIndex();
               }

               intent.putExtra("com.ixlevan.usaflorida.extra.TRACK_INDEX", playlistPosition);
               intent.putExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", PLAYER_TYPE);

               startService(intent);

               getAnalyticsEvent();
               getActivityTitleForAnalytics();
            }

            break;
         }

         case R.id.pause:
         {
            if (audioService != null)
            {
               Intent intent =
                  new Intent(audioService.getPauseAction(),
                     null, this, audioService.getClass());

               startService(intent);
            }

            break;
         }

         case R.id.stop:
         {
            if (audioService != null)
            {
               Intent intent =
                  new Intent(audioService.getStopAction(),
                     null, this, audioService.getClass());

               startService(intent);
            }

            break;
         }

         // When the service plays another playlist, only the local selection moves and nothing
         // starts playing.
         case R.id.prev:
         {
            if (isPlayingPlaylist())
            {
               Intent intent =
                  new Intent(audioService.getPreviousAction(),
                     null, this, audioService.getClass());

               startService(intent);
            }
            else
            {
               if (playlist != null)
               {
                  playlist.previous();

                  RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();

                  if (adapter != null)
                  {
                     adapter.notifyDataSetChanged();
                  }
               }
               else
               {
                  Toast.makeText(this,
                          R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
            }

            break;
         }

         case R.id.next:
         {
            if (isPlayingPlaylist())
            {
               Intent intent =
                  new Intent(audioService.getNextAction(),
                     null, this, audioService.getClass());

               startService(intent);
            }
            else
            {
               if (playlist != null)
               {
                  playlist.next(Playlist.AdvanceReason.MANUAL);

                  RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();

                  if (adapter != null)
                  {
                     adapter.notifyDataSetChanged();
                  }
               }
               else
               {
                  Toast.makeText(this,
                    R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
            }

            break;
         }

         // Each tap toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new mode.
         case R.id.indicator_shuffle:
         {
            Playlist.ShuffleMode shuffleMode =
               (playlist != null) ? playlist.shuffleMode : getShuffleMode();

            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
            {
               setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                  getString(R.string.audio_shuffle_is_on));
            }
            else
            {
               setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                  getString(R.string.audio_shuffle_is_off));
            }

            break;
         }

         // Each tap moves one step through OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no
         // playlist the cycle starts from OFF.
         case R.id.indicator_repeat:
         {
            Playlist.RepeatMode repeatMode =
                (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

            switch (repeatMode)
            {
               case OFF:
               {
                  setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                      getString(R.string.repeating_current_song));
                  break;
               }

               case ONE_TRACK:
               {
                  setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                      getString(R.string.repeating_all_songs));
                  break;
               }

               case ALL_TRACKS:
               {
                  setRepeatMode(Playlist.RepeatMode.OFF,
                      getString(R.string.repeat_is_off));
                  break;
               }

               default:
                  break;
            }

            break;
         }
      }

      return;
   }

   /**
    * Binds both services and registers the three receivers; onStop undoes each step, so they stay
    * paired.
    */
   @Override
   public void onStart()
   {
      super.onStart();

      playerType = PodcastPreferences.getPlayerType(this);

      // bindService is asynchronous, and serviceBindRequested stops a second bind from being
      // issued before onServiceConnected runs. onStop unbinds and resets both flags once a bind
      // was requested.
      if (!serviceBound && !serviceBindRequested)
      {
         serviceBindRequested = true;

         Intent bindIntent =
            new Intent("com.ixlevan.usaflorida.audio.action.START", null,
               this, AudioService.class);

         bindIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE",
            PLAYER_TYPE);

         bindService(bindIntent, playbackConnection,
            Context.BIND_AUTO_CREATE);
      }

      // cacheBound stays false if bindService fails, so the next onStart tries again.
      if (!cacheBound)
      {
         cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection,
            Context.BIND_AUTO_CREATE);
      }

      // onStop unregisters and nulls each receiver, so each start registers a fresh one.
      if (this.audioServiceReceiver == null)
      {
         IntentFilter serviceFilter =
            new IntentFilter("com.ixlevan.usaflorida.broadcast.STATE_CHANGED");
         serviceFilter.addAction("com.ixlevan.usaflorida.broadcast.NOW_PLAYING_TEXT_CHANGED");
         serviceFilter.addAction("com.ixlevan.usaflorida.broadcast.POSITION_CHANGED");
         serviceFilter.addAction("com.ixlevan.usaflorida.broadcast.TRACK_CHANGED");
         serviceFilter.addAction("com.ixlevan.usaflorida.broadcast.ERROR");
         serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);

         this.audioServiceReceiver = new AudioServiceReceiver();

         if (this.audioServiceReceiver != null)
         {
            this.localBroadcastManager.registerReceiver(
               this.audioServiceReceiver, serviceFilter);
         }
      }

      if (this.ringtoneReceiver == null)
      {
         IntentFilter ringtoneFilter =
            new IntentFilter("com.ixlevan.usaflorida.SetRingtoneService.RINGTONE_SET");
         ringtoneFilter.addAction("com.ixlevan.usaflorida.SetRingtoneService.ERROR");
         ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

         this.ringtoneReceiver = new SetRingtoneReceiver();

         if (this.ringtoneReceiver != null)
         {
            this.localBroadcastManager.registerReceiver(
               this.ringtoneReceiver, ringtoneFilter);
         }
      }

      if (this.playlistReceiver == null)
      {
         IntentFilter playlistFilter =
            new IntentFilter("com.ixlevan.usaflorida.Radio97913.PlaylistManager.broadcast.PLAYLIST_LOADED");
         playlistFilter.
            addAction("com.ixlevan.usaflorida.Radio97913.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         playlistFilter.
            addAction("com.ixlevan.usaflorida.Radio97913.PlaylistManager.broadcast.PLAYLIST_SAVED");
         playlistFilter.
            addAction("com.ixlevan.usaflorida.Radio97913.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         playlistFilter.
            addAction("com.ixlevan.usaflorida.Radio97913.PlaylistManager.broadcast.ERROR");
         playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

         this.playlistReceiver = new PlaylistManagerReceiver();

         if (this.playlistReceiver != null)
         {
            this.localBroadcastManager.registerReceiver(
               this.playlistReceiver, playlistFilter);
         }
      }

      // Refreshes the controls at once if a service connection is still present; a new connection
      // refreshes them again in onServiceConnected.
      updatePlaybackUi();
   }

   /**
    * Saves an expandable playlist, cancels the cache pass, unbinds both services, unregisters the
    * receivers, stops the progress updater and drops cached views. The unbind covers a bind that
    * was only requested, since that also needs releasing.
    */
   @Override
   public void onStop()
   {
      super.onStop();

      // No save is started while the manager is already saving or expanding.
      if (this.playlistExpandable)
      {
         if (!Radio97913_PlaylistManager.isSavingOrExpanding(this))
         {
            this.savePlaylist();
         }
      }

      // A cache pass left running could update the list after the activity has stopped.
      if (this.cacheTask != null)
      {
         this.cacheTask.cancel(true);
         this.cacheTask = null;
      }

      // Binds that were requested but not yet connected are also released.
      if (serviceBound || serviceBindRequested)
      {
         unbindService(playbackConnection);
         serviceBound = false;
         serviceBindRequested = false;
      }

      if (cacheBound)
      {
         unbindService(cacheConnection);
         cacheBound = false;
      }

      if (this.audioServiceReceiver != null)
      {
         this.localBroadcastManager.unregisterReceiver(
            this.audioServiceReceiver);
         this.audioServiceReceiver = null;
      }
      if (this.ringtoneReceiver != null)
      {
         this.localBroadcastManager.unregisterReceiver(
            this.ringtoneReceiver);
         this.ringtoneReceiver = null;
      }
      if (this.playlistReceiver != null)
      {
         this.localBroadcastManager.unregisterReceiver(
            this.playlistReceiver);
         this.playlistReceiver = null;
      }

      // Stops the one-second updater queued on the time label.
      if (currentTimeView != null)
      {
         currentTimeView.removeCallbacks(progressUpdater);
      }

      // Dropping the references makes the next setTrackTitle and Stopped broadcast look the views
      // up again, and makes updatePlaybackUi reload the title.
      this.trackTitleView = null;
      this.seekBar = null;
      this.hideRefreshAction();
   }

   /**
    * Activity.getPreferences keys the file by this activity's class, so these values are separate
    * from the shared audio preferences.
    */
   private SharedPreferences getPreferences()
   {
      return getPreferences(MODE_PRIVATE);
   }

   /**
    * A missing value restores position 0.
    */
   private void restoreListPosition()
   {
      SharedPreferences prefs =
         getPreferences();

      if (prefs != null)
      {
         int index =
            prefs.getInt(PREF_LISTINDEX, 0);

         if (this.layoutManager != null)
         {
            this.layoutManager.scrollToPosition(index);
         }
      }
   }

   /**
    * Stores the first fully visible row along with the playlist's playback state name and current
    * index.
    */
   private void saveListPosition()
   {
      LinearLayoutManager layoutManager =
         this.layoutManager;

      if (layoutManager != null)
      {
         int listIndex =
            layoutManager.findFirstCompletelyVisibleItemPosition();

         // NO_POSITION, which is -1, comes back when no row is fully visible, and is stored as 0.
         if (listIndex == RecyclerView.NO_POSITION)
         {
            listIndex = 0;
         }

         SharedPreferences prefs = getPreferences();
         if (prefs != null)
         {
            // Save the current audio playback state.
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
               editor.putInt(PREF_LISTINDEX,
                  listIndex);

               if (playlist != null)
               {
                  editor.putString("playerState",
                     playlist.playbackState.name());
                  editor.putInt("currentTrack",
                     playlist.getCurrentIndex());
               }

               editor.commit();
            }
         }
      }
   }

   /**
    * With the refresh item in place, its action view is expanded now; otherwise progressWhenReady
    * asks onCreateOptionsMenu to do it later.
    */
   private void showRefreshAction()
   {
      boolean startWhenReady = true;

      if (this.refreshMenuItem != null)
      {
         startWhenReady = false;
         MenuItemCompat.expandActionView(this.refreshMenuItem);
      }

      this.progressWhenReady = startWhenReady;
   }

   /**
    * Collapses the spinner and clears any deferred request for it.
    */
   private void hideRefreshAction()
   {
      if (this.refreshMenuItem != null)
      {
         MenuItemCompat.collapseActionView(this.refreshMenuItem);
      }

      this.progressWhenReady = false;
   }

   /**
    * Builds the long-press menu for a row. Every item uses the row position as its id and an
    * action number as its group, which onContextItemSelected decodes. Positions outside the
    * playlist give an empty menu.
    */
   @Override
   public final void onCreateItemContextMenu(ContextMenu menu, int position)
   {
      if (playlist != null)
      {
         if (playlist.isValidIndex(position))
         {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
               final String displayLabel = item.title;
               menu.setHeaderTitle(displayLabel);

               // A row with a null item gets only the generic title and no track info entry.
               menu.add(MENU_GROUP_TRACK_INFO,
                      position,
                      Menu.NONE,
                      R.string.audio_context_menu_track_info);
            }
            else
            {
               menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone radio, matching the check in setRingtone.
            if (ringtoneEnabled)
            {
               if (hasCellularRadio())
               {
                  menu.add(1,
                     position, Menu.NONE,
                     R.string.audio_context_menu_ringtone);
               }
            }

            if (notificationEnabled)
            {
               menu.add(2,
                  position, Menu.NONE,
                  R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled)
            {
               menu.add(3,
                  position, Menu.NONE,
                  R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled)
            {
               menu.add(4,
                   position, Menu.NONE,
                   R.string.audio_context_menu_share);
            }
         }
      }
   }

   /**
    * Keeps the share action only when shareVisible and the refresh item only when refreshNeeded. A
    * spinner asked for before the menu existed is started here.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      final MenuInflater inflater =
         getMenuInflater();

      inflater.inflate(R.menu.radio_list_options_menu, menu);

      if (shareVisible)
      {
         final MenuItem item =
            menu.findItem(R.id.share);

         if (item != null)
         {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            if (item != null)
            {
               item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               item.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else
      {
         menu.removeItem(R.id.share);
      }

      boolean startWhenReady = false;

      // A request stored by showRefreshAction before the menu existed is carried out now that the
      // item can be found.
      if (this.refreshNeeded)
      {
         this.refreshMenuItem =
              menu.findItem(R.id.refresh);

         startWhenReady =
            this.progressWhenReady;
         if (startWhenReady)
         {
            this.showRefreshAction();
         }
      }
      else
      {
         this.refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   /**
    * Repeat items need a playlist to count as handled. Refresh saves the scroll position before
    * expanding. Shuffle items leave handled false, so they also go on to super.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      boolean handled = false;

      switch (item.getItemId())
      {
         case R.id.repeat_mode_off:
         {
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
               handled = true;
            }

            break;
         }

         case R.id.repeat_mode_single:
         {
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               handled = true;
            }

            break;
         }

         case R.id.repeat_mode_all:
         {
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               handled = true;
            }

            break;
         }

         // The position is saved first so updateAdapter can scroll back to it after the rebuilt
         // list arrives.
         case R.id.refresh:
         {
            this.saveListPosition();
            this.expandPlaylist();

            getAnalyticsEvent();
            getActivityTitleForAnalytics();

            handled = true;
            break;
         }

         // The shuffle items change the mode without a toast.
         case R.id.shuffle_mode_off:
         {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
         }

         case R.id.shuffle_mode_on:
         {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
         }

         // Shares the service's now-playing text whenever the service has a track, even one from
         // another playlist, followed by the URI for remote items. Otherwise it describes this
         // playlist's current item, and if that is empty it names the station.
         case R.id.share:
         {
            String name = "";

            // For example, now-playing text "Jazz Hour" from a remote stream gives the
            // listening_to string around "Jazz Hour", then a space and the stream URI.
            if ((audioService != null) && (audioService.hasTrack()))
            {
               String nowPlayingText = audioService.getNowPlayingText();
               if ((nowPlayingText != null) && (nowPlayingText.length() > 0) &&
                   (!nowPlayingText.equals(getString(R.string.no_track))))
               {
                  name = getString(R.string.listening_to, nowPlayingText);
               }

               AudioItem audioItem =
                  audioService.getCurrentItem();

               if (audioItem != null)
               {
                  if (audioItem.isRemote())
                  {
                     if (name.length() > 0)
                     {
                        name += " ";
                     }

                     name += audioItem.uri;
                  }
               }
            }
            else if (playlist != null)
            {
               // An index of -1 means no current item, and the text stays empty.
               if (playlist.getCurrentIndex() != -1)
               {
                  AudioItem audioItem =
                     playlist.getCurrentItem();

                  name = describeTrack(audioItem);
               }
            }

            // The station name fallback keeps the shared text from ever being empty.
            if (name.length() == 0)
            {
               name = getString(R.string.listening_to,
                  StationNames.getName(this,
                     this.stationId));
            }

            Intent sendIntent =
               new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, name);
            startActivity(sendIntent);

            handled = true;
            break;
         }

         // This only shows a toast and does not scroll.
         case R.id.goto_current_track:
         {
            Toast.makeText(this,
               R.string.no_current_track, Toast.LENGTH_LONG).show();

            handled = true;
            break;
         }

         case R.id.stop:
         {
            if (audioService != null)
            {
                Intent intent =
                   new Intent(audioService.getStopAction(),
                      null, this, audioService.getClass());

                startService(intent);
            }

            handled = true;
            break;
         }
      }

      if (handled)
      {
         return true;
      }

      return super.onOptionsItemSelected(item);
   }

   /**
    * For DIALOG_TRACK_INFO it copies the saved fields into the dialog view. For
    * DIALOG_GETTING_TRACK_INFO it starts the fetch whose callbacks end in showTrackInfo.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog)
   {
      super.onPrepareDialog(id, dialog);

      switch(id)
      {
         case DIALOG_TRACK_INFO:
         {
            // The view is filled only while showingTrackInfo is true and the view has been
            // inflated.
            if (!showingTrackInfo)
            {
               break;
            }

            if (trackInfoView == null)
            {
               break;
            }

            final View infoView = this.trackInfoView;

            TextView titleText =
               (TextView) infoView.findViewById(R.id.title_text);

            if (titleText != null)
            {
               titleText.setText(
                  ((trackInfoTitle == null) || (trackInfoTitle.length() == 0)) ?
                     getString(R.string.track_has_no_title) :
                        trackInfoTitle);
            }

            View artistLabel = infoView.findViewById(R.id.artist_heading);
            View artistLine = infoView.findViewById(R.id.artist_line);
            TextView artistText =
               (TextView) infoView.findViewById(R.id.artist_text);
            // Each section, with its heading and divider line, shows only when its text is
            // non-empty, and is hidden otherwise.
            if ((trackInfoArtist == null) || (trackInfoArtist.length() == 0))
            {
               if (artistLabel != null)
               {
                  artistLabel.setVisibility(View.GONE);
               }

               if (artistLine != null)
               {
                  artistLine.setVisibility(View.GONE);
               }

               if (artistText != null)
               {
                  artistText.setVisibility(View.GONE);
               }
            }
            else
            {
               if (artistLabel != null)
               {
                  artistLabel.setVisibility(View.VISIBLE);
               }

               if (artistLine != null)
               {
                  artistLine.setVisibility(View.VISIBLE);
               }

               if (artistText != null)
               {
                  artistText.setText(trackInfoArtist);
                  artistText.setVisibility(View.VISIBLE);
               }
            }

            View albumLabel = infoView.findViewById(R.id.album_heading);
            View albumLine = infoView.findViewById(R.id.album_line);
            TextView albumText =
               (TextView) infoView.findViewById(R.id.album_text);
            if ((trackInfoAlbum == null) || (trackInfoAlbum.length() == 0))
            {
               if (albumLabel != null)
               {
                  albumLabel.setVisibility(View.GONE);
               }
               if (albumLine != null)
               {
                  albumLine.setVisibility(View.GONE);
               }
               if (albumText != null)
               {
                  albumText.setVisibility(View.GONE);
               }
            }
            else
            {
               if (albumLabel != null)
               {
                  albumLabel.setVisibility(View.VISIBLE);
               }
               if (albumLine != null)
               {
                  albumLine.setVisibility(View.VISIBLE);
               }
               if (albumText != null)
               {
                  albumText.setText(trackInfoAlbum);
                  albumText.setVisibility(View.VISIBLE);
               }
            }

            View yearLabel = infoView.findViewById(R.id.year_heading);
            View yearLine = infoView.findViewById(R.id.year_line);
            TextView yearText =
               (TextView) infoView.findViewById(R.id.year_text);
            if ((trackInfoYear == null) || (trackInfoYear.length() == 0))
            {
               if (yearLabel != null)
               {
                  yearLabel.setVisibility(View.GONE);
               }
               if (yearLine != null)
               {
                  yearLine.setVisibility(View.GONE);
               }
               if (yearText != null)
               {
                  yearText.setVisibility(View.GONE);
               }
            }
            else
            {
               if (yearLabel != null)
               {
                  yearLabel.setVisibility(View.VISIBLE);
               }
               if (yearLine != null)
               {
                  yearLine.setVisibility(View.VISIBLE);
               }
               if (yearText != null)
               {
                  yearText.setText(trackInfoYear);
                  yearText.setVisibility(View.VISIBLE);
               }
            }

            View shoutcastLabel =
               infoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText =
               (TextView) infoView.findViewById(R.id.shoutcast_text);
            if ((trackInfoShoutcast == null) ||
                (trackInfoShoutcast.length() == 0))
            {
               if (shoutcastLabel != null)
               {
                  shoutcastLabel.setVisibility(View.GONE);
               }
               if (shoutcastLine != null)
               {
                  shoutcastLine.setVisibility(View.GONE);
               }
               if (shoutcastText != null)
               {
                  shoutcastText.setVisibility(View.GONE);
               }
            }
            else
            {
               if (shoutcastLabel != null)
               {
                  shoutcastLabel.setVisibility(View.VISIBLE);
               }
               if (shoutcastLine != null)
               {
                  shoutcastLine.setVisibility(View.VISIBLE);
               }
               if (shoutcastText != null)
               {
                  shoutcastText.setText(trackInfoShoutcast);
                  shoutcastText.setVisibility(View.VISIBLE);
               }
            }
            View descriptionLabel =
               infoView.findViewById(R.id.description_heading);
            View descriptionLine =
               infoView.findViewById(R.id.description_line);
            TextView descriptionText =
               (TextView) infoView.findViewById(R.id.description_text);
            if ((trackInfoDescription == null) ||
                (trackInfoDescription.length() == 0))
            {
               if (descriptionLabel != null)
               {
                  descriptionLabel.setVisibility(View.GONE);
               }
               if (descriptionLine != null)
               {
                  descriptionLine.setVisibility(View.GONE);
               }
               if (descriptionText != null)
               {
                  descriptionText.setVisibility(View.GONE);
               }
            }
            else
            {
               if (descriptionLabel != null)
               {
                  descriptionLabel.setVisibility(View.VISIBLE);
               }
               if (descriptionLine != null)
               {
                  descriptionLine.setVisibility(View.VISIBLE);
               }
               if (descriptionText != null)
               {
                  descriptionText.setText(trackInfoDescription);
                  descriptionText.setVisibility(View.VISIBLE);

                  // The saved offset is applied only when a description is present.
                  final ScrollView scrollView =
                     (ScrollView) infoView.findViewById(R.id.scrollview);
                  if (scrollView != null)
                  {
                     // Posted so the scroll happens after the new text has been laid out;
                     // scrolling at once would be clamped to the old content height.
                     scrollView.post(new Runnable()
                     {
                        @Override
                        public void run()
                        {
                           scrollView.
                              scrollTo(0, Radio97913.this.trackInfoScrollY);
                        }
                     });
                  }
               }
            }

            break;
         }

         // Starts the fetch that fits the item: a StreamInfoTask for a live stream with a new URL,
         // an AssetMetadataTask for an asset, and a StreamMetadataTask for anything else. The task
         // is kept in trackInfoTask so cancelling the dialog or onDestroy can stop it.
         case DIALOG_GETTING_TRACK_INFO:
         {
            // Reached, for example, when the dialog is shown again with no pending item.
            if (pendingTrackItem == null)
            {
               if (this.handler != null)
               {
                  this.handler.post(new Radio97913ErrorRunnable(this));
               }

               // No track item. Cancel the request.
               break;
            }

            // Copied to a final local so the anonymous runnable below can use it.
            final AudioItem item = pendingTrackItem;

            // For a live stream, info is fetched only when the URL differs from lastBadUrl;
            // otherwise the dialog opens with empty info.
            if (item.type.isLiveStream())
            {
               // This is a live stream.

               if (this.isNewHtml(item.uri))
               {
                  this.pendingTrackItem = item;

                  // The listener receives both this activity and the item.
                  StreamInfoTask task =
                     new StreamInfoTask(new Radio97913StreamInfoListener(this, item));

                  this.trackInfoTask = task;
                  task.execute(new String[] { item.uri });
               }
               else
               {
                  // A URL equal to lastBadUrl is not fetched again, and the dialog opens with the
                  // item's own title and description.
                  showTrackInfo(item, TrackInfo2.empty());
               }
            }
            else
            {
               this.pendingTrackItem = item;

               TrackInfoCallback listener = new Radio97913TrackInfoCallback(this, item);

               // Assets are read from the APK through a file descriptor instead of a URI.
               if (item.isAsset())
               {
                  // This is an Android Asset File.
                  AssetMetadataTask task =
                     new AssetMetadataTask(listener);

                  this.trackInfoTask = task;

                  try
                  {
                     String assetsFile =
                        item.uri;

                     // For example, folder "tracks" and URI "a.mp3" open "tracks/a.mp3". A null or
                     // empty folder opens the URI as it is.
                     String folder = (playlist != null) ? playlist.folder : null;
                     if ((folder != null) && (!"".equals(folder)))
                     {
                        assetsFile = folder + "/" + assetsFile;
                     }

                     // openFd throws IOException for a missing asset, or one stored compressed in
                     // the APK.
                     AssetFileDescriptor afd = this.getAssets().openFd(assetsFile);

                     task.execute(new AssetFileDescriptor[] { afd });
                  }
                  catch(IOException e)
                  {
                     // On failure the task and pending item are cleared and the dialog shows the
                     // item with empty info instead of waiting forever.
                     e.printStackTrace();

                     this.trackInfoTask = null;
                     this.pendingTrackItem = null;

                     if (this.handler != null)
                     {
                        this.handler.post(new Runnable()
                        {
                           @Override
                           public void run()
                           {
                              removeDialog(DIALOG_GETTING_TRACK_INFO);

                              showTrackInfo(item, TrackInfo2.empty());
                           }
                        });
                     }
                  }
               }
               else
               {
                  // A remote track that is not a live stream has its metadata read from its URI.
                  StreamMetadataTask task =
                     new StreamMetadataTask(listener);

                  this.trackInfoTask = task;
                  task.execute(new String[] { item.uri });
               }
            }

            break;
         }
      }
   }
}

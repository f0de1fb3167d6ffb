/*
 * Runs a radio station screen. It shows a playlist in a RecyclerView, binds to AudioService for
 * playback and to AudioCacheService for per-track download state, and listens for local broadcasts
 * from both services and from Radio97918_PlaylistManager. onCreate either builds the playlist from
 * resource arrays or asks the manager to load a saved JSON copy. The manager's LOADED and EXPANDED
 * broadcasts then hand over a playlist, which is lined up with the service's copy. onStart binds
 * both services and registers three receivers, and onStop undoes each of those steps, so the two
 * methods must stay balanced. Player commands go out as startService intents, and state changes
 * come back as broadcasts that drive the buttons, the time text and the cache entries.
 */
package com.ixlevan.usaflorida;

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

/**
 * Acts as the click listener for the transport buttons and the shuffle and repeat indicators. It
 * also receives the adapter's row-click and row-context-menu callbacks, so one instance owns every
 * user action on this screen.
 */
public class Radio97918 extends AndromoActivity
   implements View.OnClickListener,
      PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
   //-----------
   // Constants
   //-----------

   private static final int TRACK_INFO_DIALOG = 2;
   /**
    * Dialog ids for the showDialog, onCreateDialog and onPrepareDialog cycle. The track-info
    * context item shows TASK_PROGRESS_DIALOG; preparing that dialog starts a metadata task;
    * showTrackInfo then removes it and shows TRACK_INFO_DIALOG.
    */
   private static final int TASK_PROGRESS_DIALOG = 3;

   /**
    * Player-type value written to audioService.playerType and to the EXTRA_PLAYER extra whenever
    * this screen hands the service a playlist or a start command.
    */
   private static final int SERVICE_PLAYLIST_TYPE_RADIO = 3;
   /**
    * Request code for the system write-settings screen opened by requestWriteSettingsPermission.
    * It must differ from the ringtone group ids 1 to 3, because those are reused as
    * runtime-permission request codes.
    */
   private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;

   /**
    * Context-menu group ids. The group id selects the action in onContextItemSelected, and the
    * menu item id carries the playlist position. Types 1 to 3 also serve as the request code of
    * the storage-permission request, so onRequestPermissionsResult can tell which sound type was
    * asked for.
    */
   private static final int CONTEXT_GROUP_RINGTONE_TYPE = 1;
   private static final int CONTEXT_GROUP_NOTIFICATION_TYPE = 2;
   private static final int CONTEXT_GROUP_ALARM_TYPE = 3;
   private static final int CONTEXT_GROUP_SHARE_TYPE = 4;
   private static final int CONTEXT_GROUP_TRACK_INFO_TYPE = 6;
   private static final int CONTEXT_GROUP_DOWNLOAD_AND_PLAY_TYPE = 11;
   private static final int CONTEXT_GROUP_DOWNLOAD_TYPE = 12;
   private static final int CONTEXT_GROUP_CANCEL_DOWNLOAD_TYPE = 13;
   private static final int CONTEXT_GROUP_PLAY_TYPE = 14;
   private static final int CONTEXT_GROUP_PLAY_LARGE_TYPE = 15;
   private static final int CONTEXT_GROUP_PAUSE_TYPE = 16;
   private static final int CONTEXT_GROUP_STOP_TYPE = 17;
   private static final int CONTEXT_GROUP_REMOVE_TYPE = 18;
   private static final int CONTEXT_GROUP_DELETE_TYPE = 19;

   /**
    * Intent actions sent to AudioService and AudioCacheService. The cache actions are used only
    * when the cache service is not bound; when it is bound, the same work is done by direct method
    * calls.
    */
   private static final String ACTION_START = "com.ixlevan.usaflorida.audio.action.START";
   private static final String ACTION_PLAY = "com.ixlevan.usaflorida.audio.action.PLAY";
   private static final String ACTION_CACHE_DOWNLOAD = "com.ixlevan.usaflorida.AudioCache.action.DOWNLOAD";
   private static final String ACTION_CACHE_DELETE = "com.ixlevan.usaflorida.AudioCache.action.DELETE";

   /**
    * Broadcast actions from the player. They arrive through LocalBroadcastManager at
    * AudioServiceReceiver, which drops all of them unless the service is holding this screen's
    * playlist.
    */
   private static final String ACTION_STATE_BROADCAST = "com.ixlevan.usaflorida.broadcast.STATE_CHANGED";
   private static final String ACTION_NPT_BROADCAST = "com.ixlevan.usaflorida.broadcast.NOW_PLAYING_TEXT_CHANGED";
   private static final String ACTION_POS_BROADCAST = "com.ixlevan.usaflorida.broadcast.POSITION_CHANGED";
   private static final String ACTION_TRACK_BROADCAST = "com.ixlevan.usaflorida.broadcast.TRACK_CHANGED";
   private static final String ACTION_ERROR = "com.ixlevan.usaflorida.broadcast.ERROR";

   /**
    * Actions and extras for SetRingtoneService. setRingtoneFromItem sends the item, its playlist
    * folder and a RingtoneManager type, and SetRingtoneReceiver listens for the two result
    * broadcasts.
    */
   private static final String ACTION_RINGTONE_SET = "com.ixlevan.usaflorida.SetRingtoneService.RINGTONE_SET";
   private static final String ACTION_RINGTONE_SVC_ERROR = "com.ixlevan.usaflorida.SetRingtoneService.ERROR";
   private static final String EXTRA_AUDIO_ITEM = "com.ixlevan.usaflorida.SetRingtoneService.AUDIO_ITEM";
   private static final String EXTRA_AUDIO_FOLDER = "com.ixlevan.usaflorida.SetRingtoneService.AUDIO_FOLDER";
   private static final String EXTRA_RINGTONE_TYPE = "com.ixlevan.usaflorida.SetRingtoneService.RINGTONE_TYPE";

   /**
    * Extras shared with the player and the cache service. EXTRA_PLAYLIST_LOAD_INTENT carries a
    * PendingIntent that lets the player ask the playlist manager to reload this screen's JSON
    * file.
    */
   private static final String EXTRA_TRACK = "com.ixlevan.usaflorida.extra.TRACK_INDEX";
   private static final String EXTRA_PLAYER = "com.ixlevan.usaflorida.extra.PLAYER_TYPE";
   private static final String EXTRA_PLAYLIST_ID = "com.ixlevan.usaflorida.extra.PLAYLIST_ID";
   private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.ixlevan.usaflorida.extra.PLAYLIST_MANAGER_PREFIX";
   private static final String EXTRA_TITLE = "com.ixlevan.usaflorida.extra.TITLE";
   private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.ixlevan.usaflorida.extra.PLAYLIST_LOAD_INTENT";
   private static final String EXTRA_FROM_URI = "com.ixlevan.usaflorida.extra.FROM_URI";
   private static final String EXTRA_AUTOPLAY = "com.ixlevan.usaflorida.extra.AUTOPLAY";
   private static final String EXTRA_AUTOPLAY_INTENT = "com.ixlevan.usaflorida.extra.AUTOPLAY_INTENT";
   private static final String EXTRA_STATE = "com.ixlevan.usaflorida.extra.STATE";
   private static final String EXTRA_SEEK_POSITION = "com.ixlevan.usaflorida.extra.SEEK_POSITION";
   private static final String EXTRA_NOW_PLAYING_TEXT = "com.ixlevan.usaflorida.extra.NOW_PLAYING_TEXT";
   private static final String EXTRA_ERROR_MESSAGE = "com.ixlevan.usaflorida.extra.ERROR_MESSAGE";

   /**
    * Plain extra names read from the launching intent in onCreate. AutoPlayTrack picks a track to
    * start, and fromNotification suppresses automatic playback.
    */
   private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
   private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

   /**
    * Actions understood by Radio97918_PlaylistManager and the broadcasts it sends back.
    * PlaylistManagerReceiver handles LOADED, NOT_LOADED, EXPANDED, SAVED and ERROR.
    */
   private static final String ACTION_PLAYLIST_LOAD = "com.ixlevan.usaflorida.Radio97918.PlaylistManager.action.LOAD";
   private static final String ACTION_PLAYLIST_SAVE = "com.ixlevan.usaflorida.Radio97918.PlaylistManager.action.SAVE";
   private static final String ACTION_PLAYLIST_EXPAND = "com.ixlevan.usaflorida.Radio97918.PlaylistManager.action.EXPAND";
   private static final String ACTION_PLAYLIST_LOADED = "com.ixlevan.usaflorida.Radio97918.PlaylistManager.broadcast.PLAYLIST_LOADED";
   private static final String ACTION_PLAYLIST_NOT_LOADED = "com.ixlevan.usaflorida.Radio97918.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
   private static final String ACTION_PLAYLIST_SAVED = "com.ixlevan.usaflorida.Radio97918.PlaylistManager.broadcast.PLAYLIST_SAVED";
   private static final String ACTION_PLAYLIST_EXPANDED = "com.ixlevan.usaflorida.Radio97918.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
   private static final String ACTION_PLAYLIST_ERROR = "com.ixlevan.usaflorida.Radio97918.PlaylistManager.broadcast.ERROR";
   private static final String EXTRA_PLAYLIST_FILENAME = "com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME";
   private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlevan.usaflorida.PlaylistManager.extra.MAX_AGE_MILLISECS";
   private static final String EXTRA_FILES_RES_ID = "com.ixlevan.usaflorida.PlaylistManager.extra.FILES_RES_ID";
   private static final String EXTRA_TITLES_RES_ID = "com.ixlevan.usaflorida.PlaylistManager.extra.TITLES_RES_ID";
   private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlevan.usaflorida.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlevan.usaflorida.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlevan.usaflorida.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
   private static final String EXTRA_PLAYLIST_STATUS = "com.ixlevan.usaflorida.PlaylistManager.extra.STATUS";

   /**
    * Bundle keys written in onSaveInstanceState and read back in onCreate. They keep the
    * track-info dialog, the pending lookup, the status text and the refresh-menu state across
    * recreation.
    */
   private static final String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
   private static final String BUNDLE_LAST_BAD7_HTML = "LastBad7Html";
   private static final String BUNDLE_GETTING_TRACK_INFO = "GettingTrackInfo";
   private static final String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";
   private static final String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
   private static final String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
   private static final String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";
   private static final String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
   private static final String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
   private static final String BUNDLE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
   private static final String BUNDLE_LEFT_TITLE = "StatusText";
   private static final String BUNDLE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
   private static final String BUNDLE_NEED_REFRESH_ACTION = "NeedRefreshAction";
   private static final String BUNDLE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

   /**
    * Preference keys. The shuffle and repeat modes go into the named file from getPrefs. The list
    * scroll index, player state and current index go into getPreferences(0), a separate store
    * private to this activity.
    */
   private static final String APP_PREF_KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
   private static final String APP_PREF_KEY_REPEAT_MODE = "REPEAT_MODE";
   private static final String APP_PREF_KEY_LIST_INDEX = "listIndex";
   private static final String APP_PREF_KEY_PLAYER_STATE = "playerState";
   private static final String APP_PREF_KEY_CURRENT_INDEX = "currentTrack";

   private static final String ACTIVITY_TYPE_RADIO = "Radio";

   private static boolean sharedFlag = true;

   /**
    * Static, so one checker is shared by every instance. isParentReachable uses it.
    */
   private static ParentChecker parentChecker = new ParentChecker();

   /**
    * -1 means no station chosen. onCreate replaces it with StationNames.getDefaultId, and the
    * share actions use it for the fallback "listening to" text.
    */
   int stationId = -1;

   private int toolbarColor;

   /**
    * Hold a ringtone request across the permission dialog, the system settings screen and the
    * permission callback. When both are -1, nothing is pending. Every deny, cancel or completion
    * path resets both.
    */
   private int pendingType = -1;
   private int pendingIndex = -1;

   private PlayerType streamMode = PlayerType.STREAM;

   /**
    * Contents of the track-info dialog. showTrackInfo fills them, onPrepareDialog copies them into
    * the views, and they are saved and restored so the dialog can be rebuilt after recreation.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   int trackInfoScrollY;
   boolean showingTrackInfo;
   private View trackInfoView;
   /**
    * The running metadata lookup. Cancelling the progress dialog cancels it, and so does
    * onDestroy. showTrackInfo clears it when a result arrives.
    */
   TrackInfoTask infoTask;
   /**
    * The uri that isNewBadHtml compares against. Live streams matching it skip the network lookup.
    * It is volatile, so every thread reads the latest write.
    */
   volatile String lastBadUrl;
   /**
    * The item whose info is being fetched. While it is non-null it is saved in the bundle, and
    * onCreate treats a restored value as a lookup in progress.
    */
   AudioItem pendingInfoItem;

   /**
    * playlistExpandable says whether the playlist comes from the manager. needRefresh decides
    * whether the refresh menu item is kept. refreshSpinning records a spinner start that was asked
    * for before the menu existed.
    */
   private boolean playlistExpandable;
   private boolean needRefresh;
   private boolean refreshSpinning;
   private MenuItem refreshMenuItem;

   /**
    * One-shot autoplay request. Whichever of onServiceConnected and refreshPlaylistView first has
    * both a playlist and a bound service consumes it. autoPlayTrack (0 or more) takes precedence
    * over autoPlayPending, which means play from track 0.
    */
   private boolean autoPlayPending;
   private int autoPlayTrack = -1;

   /**
    * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
    */
   private boolean configChanging;

   /**
    * One Toast reused by showToast, so a new message replaces the text on screen instead of
    * queueing another toast.
    */
   private Toast toast = null;

   private int textColor = -536870913;
   private int accentColor = -536870913;

   /**
    * serviceBinding covers the gap between bindService and onServiceConnected, so onStart does not
    * bind twice. Both flags are cleared on unbind or disconnect.
    */
   private boolean serviceBound = false;
   private boolean serviceBinding = false;
   private AudioServiceReceiver audioServiceReceiver;
   private SetRingtoneReceiver setRingtoneReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;
   private LocalBroadcastManager localBroadcastManager;
   private Playlist playlist;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   private AudioService audioService;

   private AudioCacheService audioCacheService;
   private boolean cacheBound;
   private CacheLoadState cacheLoadState;
   /**
    * At most one sync runs at a time. Each player state broadcast cancels the previous task before
    * starting a new one, and onStop cancels it.
    */
   private CacheSyncTask cacheSyncTask;

   /**
    * Gates for the context-menu entries and their handlers. Each context action checks its flag
    * again before acting.
    */
   private boolean canSetRingtone = false;
   private boolean canSetNotification = false;
   private boolean canSetAlarm = false;
   private boolean canShare = true;
   private boolean showShareButton = true;

   private ImageButton playButton;
   private ImageButton pauseButton;
   private ImageButton stopButton;

   private TextView trackTitleView;
   private TextView currentTimeView;
   private SeekBar seekBar;

   private String statusText;

   private boolean titleBlinkOn = false;
   /**
    * Blinks the time text while playback is paused. Each tick sets the view's visibility from
    * titleBlinkOn and then flips the flag, so the view alternates between visible and invisible.
    */
   private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
      @Override public final void run()
      {
         if (currentTimeView != null)
         {
            currentTimeView.setVisibility(
               titleBlinkOn ? TextView.VISIBLE : TextView.INVISIBLE);
            titleBlinkOn = !titleBlinkOn;
         }
      }
   });
   /**
    * Created with the activity on the main thread, so the runnables posted by showTrackInfo and
    * onPrepareDialog run on the UI thread even when a background task callback posts them.
    */
   private final Handler handler = new Handler();

   /**
    * Display rotation recorded in onCreate.
    */
   private int lastRotation = -1;

   //--------------------------
   // ServiceConnection objects
   //--------------------------

   private ServiceConnection playerConnection = new ServiceConnection()
   {
      // Runs once the player binding completes. It adopts the service, refreshes the controls,
      // settles which playlist object both sides use, and then consumes any pending autoplay
      // request.
      @Override public final void onServiceConnected(ComponentName className,
         IBinder service)
      {
         // The binder wraps a reference to the service, and get() may yield null, which is why the
         // steps below check audioService again.
         audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
         serviceBound = true;

         // Sync the controls before anything else, so the title, time and buttons show what the
         // service is already doing.
         syncPlayerUi();

         // A service paused on this playlist restarts the blinking time display, as a Paused
         // broadcast would.
         if (audioService != null && isPlayingThisPlaylist() &&
            audioService.getState() == AudioService.PlaybackState.Paused)
         {
            if (progressBlinker != null)
               progressBlinker.start();
         }

         if (playlist != null && audioService != null)
         {
            Playlist svcPlaylist = audioService.getPlaylist();

            // An empty service is given this screen's playlist, with autoplay off so it does not
            // start on its own.
            if (svcPlaylist == null || svcPlaylist.size() == 0)
            {
               // If the service has no playlist or an empty one, give it ours.

               audioService.setPlaylist(playlist);
               audioService.playerType = SERVICE_PLAYLIST_TYPE_RADIO;
               audioService.setAutoPlay(false);
            }
            else if (playlist.isSameAs(svcPlaylist))
            {
               // Use the service's copy of the playlist.

               playlist = svcPlaylist;
               audioService.playerType = SERVICE_PLAYLIST_TYPE_RADIO;
               audioService.setAutoPlay(false);

               PlaylistAdapter adapter = (PlaylistAdapter)
                  recyclerView.getAdapter();
               if (adapter != null)
                  adapter.setPlaylist(svcPlaylist);
            }

            // Autoplay never interrupts listening. It is allowed when the service is stopped, or
            // when it is paused on a different playlist. Example: paused on this same playlist
            // gives false, so nothing starts.
            boolean canAutoPlay = audioService.isStopped() ||
               (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
            // Both autoplay flags are cleared whether or not playback began, so a later reconnect
            // does not replay the launch request.
            if (autoPlayTrack >= 0)
            {
               if (canAutoPlay)
                  playTrackAt(autoPlayTrack);
               autoPlayTrack = -1;
               autoPlayPending = false;
            }

            else if (autoPlayPending)
            {
               if (canAutoPlay)
                  playTrackAt(0);
               autoPlayPending = false;
            }
         }
      }

      // Called only when the service connection is lost unexpectedly. Clearing the flag lets the
      // next onStart bind again.
      @Override public final void onServiceDisconnected(
         ComponentName className)
      {
         serviceBound = false;
         audioService = null;
      }
   };

   /**
    * Cache service binding. On connect it names the cache file, starts a background load of this
    * screen's cache file and gives the service to the adapter so rows can show download state.
    */
   private ServiceConnection cacheConnection = new ServiceConnection()
   {
      @Override public final void onServiceConnected(ComponentName className,
         IBinder service)
      {
         audioCacheService =
            (AudioCacheService)((ServiceBinder)service).serviceRef.get();
         cacheBound = true;

         audioCacheService.setCurrentFile("audio_cache.dat");
         audioCacheService.loadInBackground("Radio97918_cache.dat");

         // The adapter may not exist yet. In that case refreshPlaylistView passes
         // audioCacheService when it creates the adapter.
         PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
         if (adapter != null)
            adapter.setCacheService(audioCacheService);
      }

      @Override public final void onServiceDisconnected(
         ComponentName className)
      {
         // Dropping the service makes isCachedFilePresent return false and sends the context
         // actions down their startService paths.
         audioCacheService = null;
         cacheLoadState = null;
      }
   };

   //------------------------
   // Event and text builders
   //------------------------

   private String buildNowPlayingText(AudioItem item)
   {
      // Builds "title (year, artist, description)", leaving out empty parts, and appends the uri
      // for remote items. Example: title "Song", year "1999", no artist, description "Live" gives
      // "Song (1999, Live)"; if the item is remote, " " plus its uri follows. A null item gives
      // the empty string.
      String nowPlayingText = "";

      if (item != null)
      {
         boolean hasYear = false, hasContributor = false, hasDescription = false;
         String otherInfo = "";

         String title = item.title;
         String year = item.year;
         String contributor = item.artist;
         String description = item.description;

         if (title != null && title.length() > 0)
         {
            if (year != null && year.length() > 0)
               hasYear = true;
            if (contributor != null && contributor.length() > 0)
               hasContributor = true;
            if (description != null && description.length() > 0)
               hasDescription = true;

            // Parentheses are added only when at least one detail exists. A bare title stays as it
            // is, for example "Song" rather than "Song ()".
            if (hasYear || hasContributor || hasDescription)
            {
               otherInfo = title + " (";
               if (hasYear)
               {
                  otherInfo += year;
                  if (hasContributor)
                  {
                     otherInfo += ", " + contributor;
                     if (hasDescription)
                        otherInfo += ", " + description;
                  }
                  else
                  {
                     if (hasDescription)
                        otherInfo += ", " + description;
                  }
               }
               else
               {
                  if (hasContributor)
                  {
                     otherInfo += contributor;
                     if (hasDescription)
                        otherInfo += ", " + description;
                  }
                  else
                  {
                     if (hasDescription)
                        otherInfo += description;
                  }
               }
               otherInfo += ")";
            }
            else
               otherInfo = title;

            // For remote items, append the item's URI.

            if (item.isRemote())
            {
               if (otherInfo.length() > 0)
                  nowPlayingText = otherInfo + " " + item.uri;
               else
                  nowPlayingText = otherInfo + item.uri;
            }
            else
               nowPlayingText = otherInfo;
         }
         else
         {
            // Without a title, fall back on the URI.

            String uri = item.uri;
            // With no title, the result is the uri alone. With neither a title nor a uri, the text
            // stays empty and the caller falls back to the station name.
            if (uri != null && uri.length() > 0)
               nowPlayingText = item.uri;
         }
      }

      // A non-empty result is wrapped in R.string.listening_to; an empty one is returned as is.
      String result = (nowPlayingText.length() > 0 ?
         getString(R.string.listening_to, nowPlayingText) : "");
      return result;
   }

   //-----------------
   // Utility methods
   //-----------------

   private void setRingtoneWithPermission(int type, int index)
   {
      // Second permission step for setting a sound, after write-settings access. It records the
      // request in pendingType and pendingIndex, then either sets the sound at once or asks for
      // external storage write access. The answer arrives in onRequestPermissionsResult.
      int permissionCheck;

      // Recorded before any asynchronous path, because the dialog listeners and the permission
      // callback read these fields rather than the arguments.
      pendingType = type;
      pendingIndex = index;

      permissionCheck = ContextCompat.checkSelfPermission(Radio97918.this,
         android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

      if (permissionCheck != PackageManager.PERMISSION_GRANTED)
      {
         // If we do not have permission to write to the external storage
         // directory, we first check to see if we should show an explanation.

         if (ActivityCompat.shouldShowRequestPermissionRationale(Radio97918.this,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
         {
            DialogInterface.OnClickListener clickListener =
               new DialogInterface.OnClickListener()
            {
               @Override public final void onClick(DialogInterface dialog,
                  int which)
               {
                  switch (which)
                  {
                     case DialogInterface.BUTTON_POSITIVE:
                        // The request code is the group type, so onRequestPermissionsResult can
                        // choose ringtone, notification or alarm.
                        ActivityCompat.requestPermissions(Radio97918.this,
                           new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                           pendingType);
                        break;
                     case DialogInterface.BUTTON_NEGATIVE:
                     default:
                        // Negative and any other button abandon the request.
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                  }
               }
            };

            DialogInterface.OnCancelListener cancelListener =
               new DialogInterface.OnCancelListener()
            {
               @Override public final void onCancel(DialogInterface dialog)
               {
                  // Dismissing the dialog without a button also abandons the request.
                  pendingType = -1;
                  pendingIndex = -1;
               }
            };

            String alertText = getString(R.string.file_save_permission_request);
            showPermissionDialog(alertText, clickListener, cancelListener);
         }
         else
         {
            // No explanation needed, so go ahead and request the permission.

            ActivityCompat.requestPermissions(Radio97918.this,
               new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
               type);
         }
      }
      else
      {
         // We already have permission, so set the ringtone.

         switch (type)
         {
            // Maps the menu group to the matching RingtoneManager type. An unknown type does
            // nothing but still clears the pending fields.
            case CONTEXT_GROUP_RINGTONE_TYPE:
               setRingtoneFromItem(index, RingtoneManager.TYPE_RINGTONE);
               break;
            case CONTEXT_GROUP_NOTIFICATION_TYPE:
               setRingtoneFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
               break;
            case CONTEXT_GROUP_ALARM_TYPE:
               setRingtoneFromItem(index, RingtoneManager.TYPE_ALARM);
               break;
            default:
               break;
         }
         pendingType = -1;
         pendingIndex = -1;
      }
   }

   /**
    * Asks the playlist manager to load the saved JSON playlist, with a maximum age in
    * milliseconds. The answer comes back as a LOADED, NOT_LOADED or ERROR broadcast. onCreate
    * passes 0 while track info is shown or being restored, and otherwise 86,400,000 (24 hours).
    */
   private void requestPlaylistLoad(long refreshTimeMillis)
   {
      Intent loadIntent = new Intent(ACTION_PLAYLIST_LOAD, null,
         this, Radio97918_PlaylistManager.class);
      loadIntent.putExtra(EXTRA_PLAYLIST_FILENAME, "Radio97918_playlist.json");
      loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, refreshTimeMillis);
      startService(loadIntent);
   }

   /**
    * Completion path for every metadata lookup, which may run off the UI thread. It clears the
    * in-progress markers at once, then on the UI thread drops the progress dialog, fills the
    * trackInfo fields and shows the info dialog.
    */
   void showTrackInfo(final AudioItem item, final TrackInfo2 info)
   {
      infoTask = null;
      pendingInfoItem = null;
      if (handler != null)
      {
         handler.post(new Runnable() {
            @Override public final void run()
            {
               removeDialog(TASK_PROGRESS_DIALOG);

               // Without stream info, only the item's own title is shown and the stream-details
               // section stays empty.
               if (info == null || info == TrackInfo2.empty())
               {
                  trackInfoTitle = item.title;
                  trackInfoShoutcast = "";
               }
               else
               {
                  String eol = System.getProperty("line.separator");

                  StringBuilder tempTitle = new StringBuilder();
                  // A non-empty song title goes under the station title after a blank line.
                  // Example: item "Station" and song "Tune" give "Station", an empty line, then
                  // "Tune".
                  if (info.getSongTitle().length() > 0)
                     tempTitle.append(item.title).append(eol).append(eol).append(info.getSongTitle());
                  else
                     tempTitle.append(item.title);
                  trackInfoTitle = tempTitle.toString();

                  StringBuilder sb = new StringBuilder();
                  // Five lines of stream statistics: online or offline status (a non-zero online
                  // flag counts as online), current and unique listeners, peak, maximum, and
                  // bitrate.
                  sb.append(getString(info.online != 0 ?
                     R.string.metadata_status_online : R.string.metadata_status_offline));
                  sb.append(eol);
                  sb.append(getString(R.string.metadata_current_listeners,
                     info.currentListeners, info.uniqueListeners));
                  sb.append(eol);
                  sb.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
                  sb.append(eol);
                  sb.append(getString(R.string.metadata_max_listeners, info.maxListeners));
                  sb.append(eol);
                  sb.append(getString(R.string.metadata_bitrate, info.bitrate));
                  trackInfoShoutcast = sb.toString();
               }

               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = item.description;
               // A new result always opens scrolled to the top. Only a restored dialog uses a
               // saved scroll position.
               trackInfoScrollY = 0;

               showingTrackInfo = true;
               // The fields must be set before showDialog, because onPrepareDialog reads them to
               // fill the views.
               showDialog(TRACK_INFO_DIALOG);
               isNewBadHtml(item.uri);
            }
         });
      }
   }

   /**
    * Applies a shuffle mode to this screen's playlist and to the service's playlist (they may be
    * the same object), stores the enum name under PLAYLIST_MODE and shows the message when it is
    * non-empty. Menu callers pass null to stay silent.
    */
   private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
   {
      if (playlist != null)
         playlist.shuffleMode = mode;

      Playlist svcPlaylist = (audioService != null ?
         audioService.getPlaylist() : null);
      if (svcPlaylist != null)
         svcPlaylist.shuffleMode = mode;

      SharedPreferences sharedPrefs = getPrefs();
      if (sharedPrefs != null)
      {
         SharedPreferences.Editor editor = sharedPrefs.edit();
         if (editor != null)
         {
            editor.putString(APP_PREF_KEY_PLAYLIST_MODE, mode.name());
            editor.commit();
         }
      }

      if (message != null && message.length() > 0)
         showToast(message);
   }

   /**
    * Repeat mode goes to the service through its setter and to this screen's playlist field, then
    * is stored under REPEAT_MODE. A null or empty message means no toast.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String message)
   {
      if (audioService != null)
         audioService.setRepeatMode(mode);

      // Also store the mode in our own playlist.

      if (playlist != null)
         playlist.repeatMode = mode;

      SharedPreferences sharedPrefs = getPrefs();
      if (sharedPrefs != null)
      {
         SharedPreferences.Editor editor = sharedPrefs.edit();
         if (editor != null)
         {
            editor.putString(APP_PREF_KEY_REPEAT_MODE, mode.name());
            editor.commit();
         }
      }

      if (message != null && message.length() > 0)
         showToast(message);
   }

   /**
    * True when the uri is non-null and differs from lastBadUrl. A null uri gives false. While
    * lastBadUrl is null, any non-null uri counts as new.
    */
   private boolean isNewBadHtml(String resourceURI)
   {
      boolean result = false;
      if (resourceURI != null)
      {
         if (!resourceURI.equals(lastBadUrl))
            result = true;
      }
      return result;
   }

   /**
    * Maps the cache entry's file name to a local path through the cache service and checks that
    * the file exists. It is false when the cache service is unbound or the name is null or empty.
    * CacheSyncTask calls it from its background thread.
    */
   private boolean isCachedFilePresent(String path)
   {
      return audioCacheService != null && path != null && path.length() > 0 &&
         new File(audioCacheService.getLocalPath(path)).exists();
   }

   /**
    * Shows the pause button while playing and the play button otherwise. Playing counts only when
    * the service holds this playlist, so another list's playback shows play here.
    */
   private void updatePlayPauseButtons(boolean playing)
   {
      playing = playing && isPlayingThisPlaylist();

      if (playButton == null)
         playButton = (ImageButton)findViewById(R.id.play);
      if (playButton != null)
      {
         if (playing)
            playButton.setVisibility(View.GONE);
         else
            playButton.setVisibility(View.VISIBLE);
      }

      if (pauseButton == null)
         pauseButton = (ImageButton)findViewById(R.id.pause);
      if (pauseButton != null)
      {
         if (playing)
            pauseButton.setVisibility(View.VISIBLE);
         else
            pauseButton.setVisibility(View.GONE);
      }
   }

   /**
    * Asks the manager to write the current playlist to the JSON file. The playlist is not put in
    * the intent; it is placed in the manager's static slot, which is set before the intent is
    * sent.
    */
   private void savePlaylist()
   {
      Intent saveIntent = new Intent(ACTION_PLAYLIST_SAVE, null,
         this, Radio97918_PlaylistManager.class);
      saveIntent.putExtra(EXTRA_PLAYLIST_FILENAME, "Radio97918_playlist.json");
      Radio97918_PlaylistManager.setLoadedPlaylist(playlist);
      startService(saveIntent);
   }

   /**
    * Finds the time view on first use, so callers can run before or after the controls stub is
    * inflated. A missing view is ignored.
    */
   private void setCurrentTime(String curPos)
   {
      if (currentTimeView == null)
         currentTimeView = (TextView)findViewById(R.id.time_current);
      if (currentTimeView != null)
         currentTimeView.setText(curPos);
   }

   /**
    * First permission step for setting a sound. It explains the need, then opens the system
    * write-settings page for this package. onActivityResult checks access again and continues with
    * pendingType and pendingIndex.
    */
   private void requestWriteSettingsPermission(int type, int index)
   {
      pendingType = type;
      pendingIndex = index;

      // Show an explanatory dialog.

      DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
      {
         @Override public final void onClick(DialogInterface dialog, int which)
         {
            switch (which)
            {
               case DialogInterface.BUTTON_POSITIVE:
                  Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  settingsIntent.setData(Uri.parse("package:com.ixlevan.usaflorida"));
                  startActivityForResult(settingsIntent,
                     WRITE_SETTINGS_PERMISSION_REQUEST);
                  break;
               case DialogInterface.BUTTON_NEGATIVE:
               default:
                  pendingType = -1;
                  pendingIndex = -1;
                  break;
            }
         }
      };

      DialogInterface.OnCancelListener cancelListener =
         new DialogInterface.OnCancelListener()
      {
         @Override public final void onCancel(DialogInterface dialog)
         {
            pendingType = -1;
            pendingIndex = -1;
         }
      };

      String alertText = getString(R.string.write_settings_permission_request);
      showPermissionDialog(alertText, clickListener, cancelListener);
   }

   /**
    * Both buttons report to the same listener, which tells them apart by the which argument.
    * Cancelling reports to the separate cancel listener.
    */
   private void showPermissionDialog(String message,
      DialogInterface.OnClickListener listener,
      DialogInterface.OnCancelListener cancelListener)
   {
      // Both buttons report to the same listener.
      new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
         .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
   }

   /**
    * Empty or null messages are ignored. The toast is created once and then only gets new text.
    */
   private void showToast(String message)
   {
      if (message != null && message.length() > 0)
      {
         if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         if (toast != null)
         {
            toast.setText(message);
            toast.show();
         }
      }
   }

   /**
    * Colours the transport controls. A color of -1 means using the toolbar theme's text colour; if
    * the theme attribute is missing, textColor keeps its previous value. The accent colour
    * defaults to the text colour and is then derived from the theme when one exists.
    */
   private void applyToolbarTheme(int color)
   {
      if (color == -1)
      {
         int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
         if (themeResId != 0)
            textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
      }
      else
         textColor = color;

      accentColor = textColor;
      int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (toolbarThemeResId != 0)
         accentColor = ThemeUtils.getAccentColor(
            ThemeUtils.getThemedContext(this, toolbarThemeResId), textColor);

      ImageView play = (ImageView)findViewById(R.id.play);
      if (play != null)
         play.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

      ImageView pause = (ImageView)findViewById(R.id.pause);
      if (pause != null)
         pause.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

      TextView title = (TextView)findViewById(R.id.track_title);
      if (title != null)
         title.setTextColor(textColor);

      TextView time = (TextView)findViewById(R.id.time_current);
      if (time != null)
         time.setTextColor(textColor);

      ImageView stop = (ImageView)findViewById(R.id.stop);
      if (stop != null)
         stop.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
   }

   //---------------
   // Event methods
   //---------------

   @Override public final void onCreateItemContextMenu(ContextMenu menu,
      int position)
   {
      // An invalid position leaves the menu empty. Each entry is added with group id as the action
      // and item id as the position, which onContextItemSelected decodes.
      if (playlist == null  ||  !playlist.isValidIndex(position))
         return;

      AudioItem item = playlist.getItem(position);
      if (item != null)
      {
         menu.setHeaderTitle(item.title);
         menu.add(CONTEXT_GROUP_TRACK_INFO_TYPE, position, 0,
            R.string.audio_context_menu_track_info);
      }
      else
         menu.setHeaderTitle(R.string.audio_context_menu_title);

      // Setting a ringtone needs a phone radio, so devices whose phone type is NONE never see that
      // entry.
      if (canSetRingtone && hasTelephony())
      {
         menu.add(CONTEXT_GROUP_RINGTONE_TYPE, position, 0,
            R.string.audio_context_menu_ringtone);
      }

      if (canSetNotification)
      {
         menu.add(CONTEXT_GROUP_NOTIFICATION_TYPE, position, 0,
            R.string.audio_context_menu_notification_sound);
      }

      if (canSetAlarm)
      {
         menu.add(CONTEXT_GROUP_ALARM_TYPE, position, 0,
            R.string.audio_context_menu_alarm_sound);
      }

      if (canShare)
      {
         menu.add(CONTEXT_GROUP_SHARE_TYPE, position, 0,
            R.string.audio_context_menu_share);
      }
   }

   /**
    * Decodes a context choice: the item id is the playlist index and the group id is the action.
    * An id of -1 and unknown groups go to super. Every handled group returns true even when its
    * guard skips the work.
    */
   @Override public boolean onContextItemSelected(MenuItem item)
   {
      int index = item.getItemId();
      if (index == -1)
         return super.onContextItemSelected(item);

      int type = item.getGroupId();

      switch (type)
      {
         case CONTEXT_GROUP_PLAY_TYPE:
         case CONTEXT_GROUP_PLAY_LARGE_TYPE:
            playTrackAt(index);

            buildEventName();
            getActivityTitleForAnalytics();
            break;

         // Each sound type first checks write-settings access (always granted before Android M),
         // then the storage permission inside setRingtoneWithPermission.
         case CONTEXT_GROUP_RINGTONE_TYPE:
            if (canSetRingtone)
            {
               if (canWriteSettings())
                  setRingtoneWithPermission(CONTEXT_GROUP_RINGTONE_TYPE,
                     index);
               else
                  requestWriteSettingsPermission(
                     CONTEXT_GROUP_RINGTONE_TYPE, index);
            }
            break;

         case CONTEXT_GROUP_NOTIFICATION_TYPE:
            if (canSetNotification)
            {
               if (canWriteSettings())
                  setRingtoneWithPermission(CONTEXT_GROUP_NOTIFICATION_TYPE,
                     index);
               else
                  requestWriteSettingsPermission(
                     CONTEXT_GROUP_NOTIFICATION_TYPE, index);
            }
            break;

         case CONTEXT_GROUP_ALARM_TYPE:
            if (canSetAlarm)
            {
               if (canWriteSettings())
                  setRingtoneWithPermission(CONTEXT_GROUP_ALARM_TYPE, index);
               else
                  requestWriteSettingsPermission(CONTEXT_GROUP_ALARM_TYPE,
                     index);
            }
            break;

         // Shares the item's now-playing text. If that text comes out empty, the station name
         // fills the "listening to" template.
         case CONTEXT_GROUP_SHARE_TYPE:
         {
            if (canShare)
            {
               AudioItem ai;

               if (playlist != null)
               {
                  ai = playlist.getItem(index);
                  if (ai != null)
                  {
                     String shareText = buildNowPlayingText(ai);
                     if (shareText.length() == 0)
                        shareText = getString(R.string.listening_to, StationNames.getName(this, stationId));

                     Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                     shareIntent.setType("text/plain");
                     shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                     startActivity(shareIntent);
                  }
                  else
                  {
                     Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                  }
               }
               else
               {
                  Toast.makeText(this, R.string.error_no_playlist,
                     Toast.LENGTH_LONG).show();
               }
            }
            break;
         }

         // Storing the item and showing the progress dialog is enough: onPrepareDialog picks up
         // pendingInfoItem and starts the right lookup task.
         case CONTEXT_GROUP_TRACK_INFO_TYPE:
         {
            if (playlist != null)
            {
               AudioItem ai = playlist.getItem(index);
               if (ai != null)
               {
                  pendingInfoItem = ai;
                  showDialog(TASK_PROGRESS_DIALOG);
               }
            }
            break;
         }

         // Downloads a remote, non-live item and starts it when the download finishes. It builds
         // the player's start intent (index, player type, playlist id, manager prefix, title and a
         // pending reload of the playlist JSON) and wraps it in a PendingIntent that the cache
         // service fires afterwards.
         case CONTEXT_GROUP_DOWNLOAD_AND_PLAY_TYPE:
         {
            if (playlist != null)
            {
               AudioItem ai = playlist.getItem(index);
               if (ai != null && ai.isRemote() && !ai.type.isLiveStream())
               {
                  // Separate IdGenerator request codes keep the play and load PendingIntents
                  // apart. Reusing a request code with an equal intent would give back the same
                  // PendingIntent.
                  int requestCode = IdGenerator.next();
                  Playlist pl = playlist;
                  String title = ai.title;

                  Intent playIntent = new Intent(ACTION_PLAY, null, this, AudioService.class);
                  playIntent.putExtra(EXTRA_TRACK, index);
                  playIntent.putExtra(EXTRA_PLAYER, SERVICE_PLAYLIST_TYPE_RADIO);
                  if (pl != null)
                     playIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                  playIntent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX,
                     Radio97918_PlaylistManager.getActionPrefix());
                  if (title != null && !title.isEmpty())
                     playIntent.putExtra(EXTRA_TITLE, title);

                  Intent loadIntent = Radio97918_PlaylistManager.createLoadIntent(this,
                     "Radio97918_playlist.json");
                  playIntent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT,
                     PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                  PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode,
                     playIntent, 0);
                  if (autoplayIntent != null)
                  {
                     // A bound cache service starts the download directly. Otherwise an intent
                     // with the autoplay flag and the PendingIntent starts the service.
                     if (audioCacheService != null)
                        audioCacheService.startDownload(ai.uri, false, true, autoplayIntent);
                     else
                     {
                        Intent downloadIntent = new Intent(ACTION_CACHE_DOWNLOAD, null,
                           getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra(EXTRA_FROM_URI, ai.uri);
                        downloadIntent.putExtra(EXTRA_AUTOPLAY, true);
                        downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                        startService(downloadIntent);
                     }

                     buildEventName();
                     getActivityTitleForAnalytics();
                  }
                  else
                  {
                     Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                        Toast.LENGTH_LONG).show();
                  }
               }
            }
            break;
         }

         // Plain download of a remote, non-live item, with no autoplay. The cache service is
         // called directly when bound and started by intent otherwise.
         case CONTEXT_GROUP_DOWNLOAD_TYPE:
         {
            if (playlist != null)
            {
               AudioItem ai = playlist.getItem(index);
               if (ai != null && ai.isRemote() && !ai.type.isLiveStream())
               {
                  if (audioCacheService == null)
                  {
                     Intent downloadIntent = new Intent(ACTION_CACHE_DOWNLOAD, null,
                        getApplicationContext(), AudioCacheService.class);
                     downloadIntent.putExtra(EXTRA_FROM_URI, ai.uri);
                     downloadIntent.putExtra(EXTRA_AUTOPLAY, false);
                     startService(downloadIntent);
                  }
                  else
                     audioCacheService.download(ai.uri);
               }
            }
            break;
         }

         // Cancelling a download needs the bound cache service. Otherwise nothing happens.
         case CONTEXT_GROUP_CANCEL_DOWNLOAD_TYPE:
         {
            if (playlist != null && audioCacheService != null)
            {
               AudioItem ai = playlist.getItem(index);
               if (ai != null)
                  audioCacheService.cancelDownload(ai.uri);
            }
            break;
         }

         // Pause and stop act only when the service holds this playlist and the chosen row is its
         // current track. Other rows are ignored.
         case CONTEXT_GROUP_PAUSE_TYPE:
         {
            if (audioService != null && playlist != null &&
               playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
            {
               audioService.playerType = SERVICE_PLAYLIST_TYPE_RADIO;
               audioService.setAutoPlay(false);
               startService(new Intent(audioService.getPauseAction(), null, this,
                  audioService.getClass()));
            }
            break;
         }

         case CONTEXT_GROUP_STOP_TYPE:
         {
            if (audioService != null && playlist != null &&
               playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
            {
               audioService.playerType = SERVICE_PLAYLIST_TYPE_RADIO;
               audioService.setAutoPlay(false);
               startService(new Intent(audioService.getStopAction(), null, this,
                  audioService.getClass()));
            }
            break;
         }

         // When the row is the current track of the playing list, the player is reset first. In
         // both paths the cache entry's integer is set to 0, and the list is redrawn only if
         // something was changed.
         case CONTEXT_GROUP_REMOVE_TYPE:
         {
            if (audioService != null && playlist != null)
            {
               boolean removed = false;

               if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
               {
                  audioService.playerType = SERVICE_PLAYLIST_TYPE_RADIO;
                  audioService.setAutoPlay(false);
                  audioService.reset();
                  if (audioCacheService != null)
                     audioCacheService.setEntryInt(playlist.getUri(index), 0);
                  removed = true;
               }
               else if (audioCacheService != null)
               {
                  audioCacheService.setEntryInt(playlist.getUri(index), 0);
                  removed = true;
               }

               if (removed)
               {
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null)
                     adapter.notifyDataSetChanged();
               }
            }
            break;
         }

         // Deletes the cached copy, directly when the cache service is bound and through an
         // ACTION_CACHE_DELETE intent otherwise.
         case CONTEXT_GROUP_DELETE_TYPE:
         {
            if (playlist != null)
            {
               AudioItem ai = playlist.getItem(index);
               if (ai != null)
               {
                  if (audioCacheService == null)
                  {
                     Intent deleteIntent = new Intent(ACTION_CACHE_DELETE, null,
                        getApplicationContext(), AudioCacheService.class);
                     deleteIntent.putExtra(EXTRA_FROM_URI, ai.uri);
                     startService(deleteIntent);
                  }
                  else
                     audioCacheService.deleteEntry(ai.uri);
               }
            }
            break;
         }

         default:
            return super.onContextItemSelected(item);
      }

      return true;
   }

   /**
    * Negative positions come from rows no longer in the adapter and are ignored.
    */
   @Override public final void onItemClick(int index)
   {
      if (index < 0)
         return;

      playTrackAt(index);

      buildEventName();
      getActivityTitleForAnalytics();
   }

   @Override protected void setContentView()
   {
      setContentView(R.layout.audio_main);
   }

   /**
    * Transport and indicator clicks. Prev and next go to the service only when it holds this
    * playlist. Otherwise they just move this playlist's current index and redraw the list, without
    * starting playback.
    */
   @Override public void onClick(View view)
   {
      if (view != null)
      {
         switch (view.getId())
         {
            case R.id.prev:
            {
               if (isPlayingThisPlaylist())
               {
                  Intent prevIntent = new Intent(audioService.getPreviousAction(),
                     null, this, audioService.getClass());
                  startService(prevIntent);
               }
               else if (playlist != null)
               {
                  playlist.previous();
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null)
                     adapter.notifyDataSetChanged();
               }
               else
               {
                  Toast.makeText(this, R.string.error_no_playlist,
                     Toast.LENGTH_LONG).show();
               }
               break;
            }

            // Play hands this playlist to the service and starts at its current index, or at 0 if
            // there is no playlist. With no bound service, the click does nothing.
            case R.id.play:
            {
               if (audioService != null)
               {
                  int track = 0;

                  audioService.setPlaylist(playlist);
                  audioService.playerType = SERVICE_PLAYLIST_TYPE_RADIO;

                  Intent startIntent = new Intent(audioService.getPlayAction(),
                     null, this, audioService.getClass());

                  if (playlist != null)
                     track = playlist.getCurrentIndex();
                  startIntent.putExtra(EXTRA_TRACK, track);
                  startIntent.putExtra(EXTRA_PLAYER, SERVICE_PLAYLIST_TYPE_RADIO);
                  startService(startIntent);

                  buildEventName();
                  getActivityTitleForAnalytics();
               }
               break;
            }

            case R.id.pause:
            {
               if (audioService != null)
               {
                  Intent pauseIntent = new Intent(audioService.getPauseAction(),
                     null, this, audioService.getClass());
                  startService(pauseIntent);
               }
               break;
            }

            case R.id.stop:
            {
               if (audioService != null)
               {
                  Intent stopIntent = new Intent(audioService.getStopAction(),
                     null, this, audioService.getClass());
                  startService(stopIntent);
               }
               break;
            }

            case R.id.next:
            {
               if (isPlayingThisPlaylist())
               {
                  Intent nextIntent = new Intent(audioService.getNextAction(),
                     null, this, audioService.getClass());
                  startService(nextIntent);
               }
               else if (playlist != null)
               {
                  playlist.next(Playlist.AdvanceReason.MANUAL);
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null)
                     adapter.notifyDataSetChanged();
               }
               else
               {
                  Toast.makeText(this, R.string.error_no_playlist,
                     Toast.LENGTH_LONG).show();
               }
               break;
            }

            // Toggles shuffle. The current mode comes from the playlist, or from getPlaylistMode
            // when there is none.
            case R.id.indicator_shuffle:
            {
               if ((playlist != null ? playlist.shuffleMode : getPlaylistMode()) ==
                  Playlist.ShuffleMode.SEQUENTIAL)
               {
                  // Currently in sequential mode, so shuffle.

                  setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                     getString(R.string.audio_shuffle_is_on));
               }
               else
               {
                  // Currently in shuffle mode, so sequential.

                  setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                     getString(R.string.audio_shuffle_is_off));
               }

               break;
            }

            // Cycles the repeat mode OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, each with a
            // toast. Without a playlist the cycle starts from OFF.
            case R.id.indicator_repeat:
            {
               Playlist.RepeatMode repeatMode = (playlist != null ?
                  playlist.repeatMode : Playlist.RepeatMode.OFF);

               switch (repeatMode)
               {
                  case OFF:
                     setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                     break;
                  case ONE_TRACK:
                     setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                     break;
                  case ALL_TRACKS:
                     setRepeatMode(Playlist.RepeatMode.OFF,
                        getString(R.string.repeat_is_off));
                     break;
                  default:
                     break;
               }

               break;
            }
         }
      }
   }

   @Override public void onDelayedAdLoad()
   {
      super.onDelayedAdLoad();
      AdManager.loadContentAd(this,
         (LinearLayout)findViewById(R.id.contentAdLayout));
   }

   /**
    * handled starts as true. Cases that set it to false (the shuffle items, and repeat items when
    * there is no playlist) still run their effect and then also pass the item to super.
    */
   @Override public boolean onOptionsItemSelected(final MenuItem item)
   {
      boolean handled = true;
      final int id = item.getItemId();

      switch (id)
      {
         case R.id.stop:
            if (audioService != null)
            {
               Intent stopIntent = new Intent(audioService.getStopAction(),
                  null, this, audioService.getClass());
               startService(stopIntent);
            }
            break;

         case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;

         case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;

         case R.id.repeat_mode_off:
            if (playlist != null)
               setRepeatMode(Playlist.RepeatMode.OFF, null);
            else
               handled = false;
            break;

         case R.id.repeat_mode_single:
            if (playlist != null)
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            else
               handled = false;
            break;

         case R.id.repeat_mode_all:
            if (playlist != null)
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            else
               handled = false;
            break;

         case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track,
               Toast.LENGTH_LONG).show();
            break;

         // Share prefers the service's now-playing text unless it is the "no track" string, and
         // adds the uri of a remote current item. Without a service track it describes the
         // playlist's current item. Empty text falls back to the station name.
         case R.id.share:
         {
            String shareText = "";

            if (audioService != null  &&  audioService.hasTrack())
            {
               String playing;
               AudioItem ai;

               playing = audioService.getNowPlayingText();
               if (playing != null && playing.length() > 0)
                  if (!playing.equals(getString(R.string.no_track)))
                     shareText = getString(R.string.listening_to, playing);

               ai = audioService.getCurrentItem();
               if (ai != null  &&  ai.isRemote())
               {
                  if (shareText.length() > 0)
                     shareText += " ";
                  shareText += ai.uri;
               }
            }
            else if (playlist != null)
            {
               // No active service track; use the playlist's current item,
               // even though it might not be playing.

               if (playlist.getCurrentIndex() != -1)
                  shareText = buildNowPlayingText(playlist.getCurrentItem());
            }

            if (shareText.length() == 0)
               shareText = getString(R.string.listening_to, StationNames.getName(this, stationId));

            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
            startActivity(shareIntent);
            break;
         }

         // Saves the scroll position, then asks the manager to rebuild the playlist. The spinner
         // stays until the EXPANDED or ERROR broadcast.
         case R.id.refresh:
            saveListIndex();
            expandPlaylist();

            buildEventName();
            getActivityTitleForAnalytics();
            break;

         default:
            handled = false;
            break;
      }

      return handled || super.onOptionsItemSelected(item);
   }

   /**
    * Returning from the write-settings page checks access again rather than trusting the result
    * code. If access was granted and a request is pending, the flow continues to the
    * storage-permission step; otherwise the request is dropped.
    */
   @Override public void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST)
      {
         if (canWriteSettings())
         {
            if (pendingType != -1 && pendingIndex != -1)
               setRingtoneWithPermission(pendingType, pendingIndex);
         }
         else
         {
            pendingType = -1;
            pendingIndex = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   /**
    * The request code is the sound type from setRingtoneWithPermission. A grant sets the sound for
    * pendingIndex. Denials and other codes do nothing here, and the pending request is cleared in
    * every case.
    */
   @Override public void onRequestPermissionsResult(int requestCode,
      String permissions[], int[] grantResults)
   {
      switch (requestCode)
      {
         case CONTEXT_GROUP_RINGTONE_TYPE:
         {
            if (grantResults.length > 0
                  && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               setRingtoneFromItem(pendingIndex,
                  RingtoneManager.TYPE_RINGTONE);
            }
            break;
         }

         case CONTEXT_GROUP_NOTIFICATION_TYPE:
         {
            if (grantResults.length > 0
                  && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               setRingtoneFromItem(pendingIndex,
                  RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         }

         case CONTEXT_GROUP_ALARM_TYPE:
         {
            if (grantResults.length > 0
                  && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               setRingtoneFromItem(pendingIndex,
                  RingtoneManager.TYPE_ALARM);
            }
            break;
         }

         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }

      pendingType = -1;
      pendingIndex = -1;
   }

   @Override public void onBackPressed()
   {
      super.onBackPressed();
   }

   //-----------------------------
   // Action methods and callbacks
   //-----------------------------

   final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
   {
      /**
       * Must be set before execute. doInBackground and onPostExecute read the playlist and both
       * services through it.
       */
      Radio97918 activity;

      /**
       * A cancelled run never touches the UI. A run that changed any entry redraws every row.
       */
      @Override protected final void onPostExecute(Boolean result)
      {
         if (isCancelled())
            return;

         if (result)
         {
            if (activity.recyclerView != null)
            {
               RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
               if (adapter != null)
                  adapter.notifyDataSetChanged();
            }
         }
      }

      /**
       * Checks the cache entries of this playlist against the files on disk and against the
       * player's state. It reads the playlist and both services once at the start, and stops
       * between items when cancelled. Returns true if any entry was written.
       */
      @Override protected final Boolean doInBackground(Void... params)
      {
         boolean didChange = false;
         Playlist playlist = activity.playlist;
         AudioService audioService = activity.audioService;
         AudioCacheService audioCacheService = activity.audioCacheService;

         if (playlist == null || audioCacheService == null)
            return didChange;

         // The network flag is read once per run, so one pass sees a consistent view.
         boolean canQueue =
            NetworkState.isDownloadAllowed();

         // Rule for offline entries: keep the flag only while the file still exists; otherwise
         // clear it. Rule for online entries: a DOWNLOADED entry is promoted to offline if its file
         // is present, and is reset to NONE otherwise.
         // Online entries in any other state are left alone.
         if (audioService == null)
         {
            // The player isn't bound; only check that cached files are
            // still present.

            int count = playlist.size();
            // Example without a bound player: a pinned entry whose file still exists is skipped; a
            // pinned entry with a missing file is unpinned; an unpinned DOWNLOADED entry is pinned
            // or reset according to the file; other unpinned states are skipped.
            for (int i = 0; i < count; ++i)
            {
               if (isCancelled())
                  break;

               AudioItem item = playlist.getItem(i);
               if (item != null)
               {
                  String path = item.uri;
                  if (audioCacheService.isLoaded(path))
                  {
                     CacheItem cacheItem =
                        audioCacheService.getCacheItem(path);

                     if (cacheItem.pinned)
                     {
                        if (activity.isCachedFilePresent(cacheItem.fileName))
                           continue;
                        audioCacheService.setEntryFlag(path, false);
                     }
                     else
                     {
                        if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                           continue;
                        if (activity.isCachedFilePresent(cacheItem.fileName))
                           audioCacheService.setEntryFlag(path, true);
                        else
                           audioCacheService.setStatus(path,
                              CacheItem.CacheState.NONE);
                     }
                     // Reached only when an entry was written in one of the branches above.
                     didChange = true;
                  }
               }
            }
         }
         else
         {
            // The playlist exists, the cache service is loaded, and the
            // audio player is bound.

            boolean playing = playlist.isSameAs(
               audioService.getPlaylist());
            // When the player holds another list, no item of this list can match
            // AudioItem.empty(), so isCurrentItem is false for every row.
            AudioItem item = (playing ?
               audioService.getCurrentItem() : AudioItem.empty());

            int count = playlist.size();
            for (int i = 0; i < count; ++i)
            {
               if (isCancelled())
                  break;

               AudioItem audioItem = playlist.getItem(i);
               if (audioItem != null)
               {
                  String path = audioItem.uri;
                  boolean isCurrentItem = audioItem.isSameAs(item);

                  if (audioCacheService.isLoaded(path))
                  {
                     CacheItem cacheItem =
                        audioCacheService.getCacheItem(path);

                     // If an item was downloaded but the linked file has
                     // disappeared, update its entry.

                     if (cacheItem.pinned)
                     {
                        if (!activity.isCachedFilePresent(cacheItem.fileName))
                        {
                           audioCacheService.setEntryFlag(path, false);
                           didChange = true;
                        }
                     }
                     else
                     {
                        if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                        {
                           if (activity.isCachedFilePresent(cacheItem.fileName))
                              audioCacheService.setEntryFlag(path, true);
                           else
                              audioCacheService.setStatus(path,
                                 CacheItem.CacheState.NONE);
                           didChange = true;
                        }
                     }

                     // If an item was queued, kick off a download of it.

                     CacheItem.CacheState cs = cacheItem.state;
                     // Queued entries start downloading only when the network allows it. Live
                     // streams and local items stay queued.
                     if (canQueue && (cs == CacheItem.CacheState.QUEUED))
                     {
                        // Don't bother to download bad items.
                        if (audioItem.isRemote() && !audioItem.type.isLiveStream())
                           audioCacheService.download(audioItem.uri);
                     }

                     // If an item is marked playing or streaming but isn't
                     // the current item of this playlist, set it to
                     // "stopped".

                     else if ((cs == CacheItem.CacheState.PLAYING || cs == CacheItem.CacheState.STREAMING)
                        && (!playing || !isCurrentItem))
                     {
                        audioCacheService.setStatus(path, CacheItem.CacheState.STOPPED);
                        didChange = true;
                     }
                  }

                  // The current row copies the player's state: STREAMING or PLAYING while playing,
                  // PAUSED while paused. In any other player state the entry is left as it is.
                  if (playing && isCurrentItem)
                  {
                     CacheItem.CacheState newState = null;

                     if (audioService.isPlaying())
                     {
                        if (audioService.isStreaming())
                           newState = CacheItem.CacheState.STREAMING;
                        else
                           newState = CacheItem.CacheState.PLAYING;
                     }
                     else if (audioService.isPaused())
                        newState = CacheItem.CacheState.PAUSED;

                     if (newState != null)
                     {
                        audioCacheService.setStatus(path, newState);
                        didChange = true;
                     }
                  }
               }
            }
         }

         return didChange;
      }

      @Override protected final void onCancelled()
      { }
   }

   //---------------
   // Lifecycle API
   //---------------

   @Override public void onCreate(Bundle savedInstanceState)
   {
      // Builds the screen. It inflates the radio controls, wires the buttons, restores saved
      // state, decides autoplay, and then either asks the manager for the playlist or builds it
      // from resource arrays.
      super.onCreate(savedInstanceState);

      // Obtained here because onStart registers the receivers with it.
      localBroadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Radio97918_activity_title);

      // Inflate the audio controls in the music_controls ViewStub.

      ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
      // With NO_ID, the inflated view keeps the id from its own layout. If inflation yields
      // nothing, the stub is hidden.
      if (controls != null)
      {
         controls.setLayoutResource(R.layout.radio_controls);
         controls.setInflatedId(View.NO_ID);
         View inflated = controls.inflate();
         if (inflated == null)
            controls.setVisibility(View.GONE);
      }

      if (playButton == null)
         playButton = (ImageButton)findViewById(R.id.play);
      if (playButton != null)
         playButton.setOnClickListener(this);

      if (pauseButton == null)
         pauseButton = (ImageButton)findViewById(R.id.pause);
      if (pauseButton != null)
         pauseButton.setOnClickListener(this);

      if (stopButton == null)
         stopButton = (ImageButton)findViewById(R.id.stop);
      if (stopButton != null)
         stopButton.setOnClickListener(this);

      // Later code calls recyclerView.getAdapter() without a null check, so this view must exist
      // in audio_main.
      recyclerView = (RecyclerView)findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      if (stationId == -1)
         stationId = StationNames.getDefaultId(this);

      boolean restoringTrackInfo = false;
      // Restores the dialog fields, the pending lookup, the status text and the refresh-menu
      // flags. A dialog that was showing, or a lookup in progress, sets restoringTrackInfo.
      if (savedInstanceState != null)
      {
         // Put any saved state back.

         showingTrackInfo = savedInstanceState.getBoolean(BUNDLE_SHOWING_TRACK_INFO);
         if (showingTrackInfo)
            restoringTrackInfo = true;

         lastBadUrl = savedInstanceState.getString(BUNDLE_LAST_BAD7_HTML);
         pendingInfoItem = (AudioItem)savedInstanceState.getParcelable(BUNDLE_GETTING_TRACK_INFO);
         if (pendingInfoItem != null)
            restoringTrackInfo = true;

         trackInfoTitle = savedInstanceState.getString(BUNDLE_TRACK_INFO_TITLE);
         trackInfoAlbum = savedInstanceState.getString(BUNDLE_TRACK_INFO_ALBUM);
         trackInfoArtist = savedInstanceState.getString(BUNDLE_TRACK_INFO_ARTIST);
         trackInfoYear = savedInstanceState.getString(BUNDLE_TRACK_INFO_YEAR);
         trackInfoShoutcast = savedInstanceState.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
         trackInfoDescription = savedInstanceState.getString(BUNDLE_TRACK_INFO_DESCRIPTION);
         trackInfoScrollY = savedInstanceState.getInt(BUNDLE_TRACK_INFO_SCROLL_Y, 0);

         statusText = savedInstanceState.getString(BUNDLE_LEFT_TITLE);
         if (statusText != null)
            setTrackTitle(statusText);

         refreshSpinning = savedInstanceState.getBoolean(BUNDLE_START_PROGRESS_WHEN_ACTION_READY);
         needRefresh = savedInstanceState.getBoolean(BUNDLE_NEED_REFRESH_ACTION);
         playlistExpandable = savedInstanceState.getBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE);
      }

      // If we were called via an intent and it includes an extra,
      // capture the track number to be played.

      boolean fromNotification = false;
      Intent intent = getIntent();
      if (intent != null)
      {
         // Example: a fresh launch with AutoPlayTrack 3 plays track 3 once the service and
         // playlist are ready. A launch from the notification, or any recreation with a saved
         // bundle, clears both autoplay flags, so rotating never restarts playback.
         autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
         fromNotification = intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
      }

      autoPlayPending = (savedInstanceState == null &&
         !fromNotification ? true : false);
      if (!autoPlayPending)
         autoPlayTrack = -1;

      // While the manager is idle, an expandable playlist is requested from it, with max age 0
      // while track info is involved. A fixed playlist is built here from the four resource arrays
      // and shown at once.
      if (!Radio97918_PlaylistManager.isLoadingOrExpanding(this))
      {
         playlistExpandable = Playlist.isExpandable(this,
            R.array.Radio97918_track_types, R.array.Radio97918_track_files);
         if (playlistExpandable)
         {
            needRefresh = true;
            requestPlaylistLoad(
               (!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L));
         }
         else
         {
            // The playlist can't be expanded, so build it here.

            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.path =
               "Radio97918/radio_playlist_5";
            expander = expander.addTracks(this,
                  R.array.Radio97918_track_files,
                  R.array.Radio97918_track_titles,
                  R.array.Radio97918_track_descriptions,
                  R.array.Radio97918_track_types);
            expander.source = Playlist.PlaylistSource.AUTOMATIC;
            expander.shuffleMode = getPlaylistMode();
            expander.repeatMode = Playlist.RepeatMode.OFF;
            expander.ownerClassName = Radio97918.this.getClass().getName();
            playlist = expander.build();

            refreshPlaylistView();
         }
      }
      else
      {
         // While the manager is still busy, a fresh start works out needRefresh itself, and a
         // restored one keeps the bundle values. A running expansion shows the spinner.
         if (savedInstanceState == null)
         {
            playlistExpandable = Playlist.isExpandable(this,
               R.array.Radio97918_track_types, R.array.Radio97918_track_files);
            needRefresh = playlistExpandable;
         }

         // If the playlist manager is already expanding, show the
         // refresh spinner.
         if (Radio97918_PlaylistManager.isExpanding(this))
            startRefreshSpinner();
      }

      // Let the volume keys control the music stream.

      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      AdManager.loadContentAd(this,
         (LinearLayout)findViewById(R.id.contentAdLayout));

      // The display can be missing, so the rotation stays -1 in that case.
      Display d = ((WindowManager)getSystemService(
         Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (d != null)
         lastRotation = d.getRotation();

      // -1 selects the theme's text colour until onToolbarSwatchReady supplies a real swatch.
      applyToolbarTheme(-1);
   }

   @Override public boolean onPrepareOptionsMenu(Menu menu)
   {
      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * The share item is pinned to the toolbar or removed. The refresh item exists only when
    * needRefresh is set; a spinner requested earlier (refreshSpinning) is started now that the
    * item exists.
    */
   @Override public boolean onCreateOptionsMenu(Menu menu)
   {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.radio_list_options_menu, menu);

      if (showShareButton)
      {
         MenuItem share = menu.findItem(R.id.share);
         if (share != null)
         {
            share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            if (share != null)
            {
               share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               share.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else
         menu.removeItem(R.id.share);

      if (needRefresh)
      {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (refreshSpinning)
            startRefreshSpinner();
      }
      else
      {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   /**
    * Dialogs are created once per id and then reused. The progress dialog is removed after each
    * lookup, so the next request builds a new one.
    */
   @Override protected Dialog onCreateDialog(int id)
   {
      Dialog dlg = null;

      switch (id)
      {
         case TASK_PROGRESS_DIALOG:
         {
            ProgressDialog progress = new ProgressDialog(this);
            dlg = progress;
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            // Cancelling the progress dialog stops the running task and clears the lookup state.
            // With no task, cancelling only closes the dialog.
            progress.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
               @Override public final void onCancel(DialogInterface dialog)
               {
                  if (infoTask != null)
                  {
                     infoTask.cancel(true);
                     infoTask = null;
                     pendingInfoItem = null;
                     removeDialog(TASK_PROGRESS_DIALOG);
                  }
               }
            });
            break;
         }

         case TRACK_INFO_DIALOG:
         {
            LayoutInflater inflater = LayoutInflater.from(this);
            // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read its
            // scroll position.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

            dlg = new android.support.v7.app.AlertDialog.Builder(this).
               setTitle(R.string.track_info_dialog_title).
               setView(trackInfoView).
               setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
               {
                  @Override public final void onClick(DialogInterface dialog, int which)
                  {
                     // Clearing the flag on OK or cancel stops a recreated activity from showing
                     // the dialog again.
                     showingTrackInfo = false;
                  }
               }).
               setOnCancelListener(new DialogInterface.OnCancelListener()
               {
                  @Override public final void onCancel(DialogInterface dialog)
                  {
                     showingTrackInfo = false;
                  }
               }).
               create();
            break;
         }

         default:
            dlg = super.onCreateDialog(id);
      }

      return dlg;
   }

   /**
    * For the progress dialog, starts the lookup that fits pendingInfoItem. For the info dialog,
    * copies the trackInfo fields into the views, hiding each section whose value is empty.
    */
   @Override protected void onPrepareDialog(int id, Dialog dialog)
   {
      super.onPrepareDialog(id, dialog);

      switch (id)
      {
         case TASK_PROGRESS_DIALOG:
         {
            if (pendingInfoItem != null)
            {
               AudioItem ai = pendingInfoItem;
               // Live streams query stream statistics, unless the uri equals lastBadUrl, in which
               // case empty info is shown at once.
               if (ai.type.isLiveStream())
               {
                  // A live stream whose uri equals lastBadUrl skips the network lookup and shows
                  // empty info at once.
                  if (isNewBadHtml(ai.uri))
                  {
                     pendingInfoItem = ai;
                     StreamInfoDataListener cb = new StreamInfoDataListener(this, ai);
                     StreamInfoTask task = new StreamInfoTask(cb);
                     infoTask = task;
                     task.execute(ai.uri);
                  }
                  else
                     showTrackInfo(ai, TrackInfo2.empty());
               }
               else
               {
                  pendingInfoItem = ai;
                  TrackInfoResultCallback cb = new TrackInfoResultCallback(this, ai);
                  // Asset items are opened from the APK, inside the playlist folder when there is
                  // one. Example: folder "music" and uri "a.mp3" open "music/a.mp3". A failed open
                  // clears the lookup and posts ShowTrackInfoRunnable instead.
                  if (ai.isAsset())
                  {
                     AssetMetadataTask task = new AssetMetadataTask(cb);
                     infoTask = task;
                     try
                     {
                        String assetPath = ai.uri;

                        String audioFolder = (playlist != null ? playlist.folder : null);
                        if (audioFolder != null && !"".equals(audioFolder))
                           assetPath = audioFolder + "/" + assetPath;

                        task.execute(getAssets().openFd(assetPath));
                     }
                     catch (IOException openEx)
                     {
                        openEx.printStackTrace();
                        infoTask = null;
                        pendingInfoItem = null;
                        if (handler != null)
                           handler.post(new ShowTrackInfoRunnable(this, ai));
                     }
                  }
                  else
                  {
                     // Other items, such as remote files, are read from their uri by a stream
                     // metadata task.
                     StreamMetadataTask task = new StreamMetadataTask(cb);
                     infoTask = task;
                     task.execute(ai.uri);
                  }
               }
            }
            else
            {
               // A progress dialog with no item to look up, for example one restored without a
               // saved item, posts the error runnable.
               if (handler != null)
                  handler.post(new TrackInfoErrorRunnable(this));
            }
            break;
         }

         case TRACK_INFO_DIALOG:
         {
            if (!showingTrackInfo)
               break;

            if (trackInfoView == null)
               break;

            TextView value;

            value = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (value != null)
            {
               // An empty title shows a "no title" placeholder instead of a blank line.
               value.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                  trackInfoTitle : getString(R.string.track_has_no_title));
            }

            // Each optional section is a heading, a divider line and a value. All three are shown
            // together or hidden together.
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            value = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
               if (heading != null)
                  heading.setVisibility(View.VISIBLE);
               if (line != null)
                  line.setVisibility(View.VISIBLE);
               if (value != null)
               {
                  value.setText(trackInfoArtist);
                  value.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (heading != null)
                  heading.setVisibility(View.GONE);
               if (line != null)
                  line.setVisibility(View.GONE);
               if (value != null)
                  value.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            value = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
               if (heading != null)
                  heading.setVisibility(View.VISIBLE);
               if (line != null)
                  line.setVisibility(View.VISIBLE);
               if (value != null)
               {
                  value.setText(trackInfoAlbum);
                  value.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (heading != null)
                  heading.setVisibility(View.GONE);
               if (line != null)
                  line.setVisibility(View.GONE);
               if (value != null)
                  value.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            value = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
               if (heading != null)
                  heading.setVisibility(View.VISIBLE);
               if (line != null)
                  line.setVisibility(View.VISIBLE);
               if (value != null)
               {
                  value.setText(trackInfoYear);
                  value.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (heading != null)
                  heading.setVisibility(View.GONE);
               if (line != null)
                  line.setVisibility(View.GONE);
               if (value != null)
                  value.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            value = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
               if (heading != null)
                  heading.setVisibility(View.VISIBLE);
               if (line != null)
                  line.setVisibility(View.VISIBLE);
               if (value != null)
               {
                  value.setText(trackInfoShoutcast);
                  value.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (heading != null)
                  heading.setVisibility(View.GONE);
               if (line != null)
                  line.setVisibility(View.GONE);
               if (value != null)
                  value.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            value = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
               if (heading != null)
                  heading.setVisibility(View.VISIBLE);
               if (line != null)
                  line.setVisibility(View.VISIBLE);
               if (value != null)
               {
                  value.setText(trackInfoDescription);
                  value.setVisibility(View.VISIBLE);

                  // Restore the scroll position once the view has been laid out.

                  final ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                  // Posted so that the scroll happens after layout. Scrolling before the text is
                  // measured would have no effect.
                  if (sv != null)
                  {
                     sv.post(new Runnable() {
                        @Override public final void run()
                        {
                           sv.scrollTo(0, trackInfoScrollY);
                        }
                     });
                  }
               }
            }
            else
            {
               if (heading != null)
                  heading.setVisibility(View.GONE);
               if (line != null)
                  line.setVisibility(View.GONE);
               if (value != null)
                  value.setVisibility(View.GONE);
            }

            break;
         }
      }
   }

   /**
    * Refreshes the stream mode, binds the player (with ACTION_START and the radio player type)
    * unless a bind is already done or in progress, binds the cache service, registers the three
    * receivers once each, and syncs the controls.
    */
   @Override public void onStart()
   {
      super.onStart();

      streamMode = PodcastPreferences.getPlayerType(this);

      // If the service is not bound or in the process of binding, bind to
      // it now.

      if (!serviceBound && !serviceBinding)
      {
         serviceBinding = true;

         Intent bindIntent = new Intent(ACTION_START, null,
            this, AudioService.class);
         bindIntent.putExtra(EXTRA_PLAYER, SERVICE_PLAYLIST_TYPE_RADIO);
         bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
      }

      // cacheBound takes bindService's return value, so a failed bind is tried again on the next
      // start.
      if (!cacheBound)
         cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection,
            Context.BIND_AUTO_CREATE);

      if (audioServiceReceiver == null)
      {
         IntentFilter filter = new IntentFilter(ACTION_STATE_BROADCAST);
         filter.addAction(ACTION_NPT_BROADCAST);
         filter.addAction(ACTION_POS_BROADCAST);
         filter.addAction(ACTION_TRACK_BROADCAST);
         filter.addAction(ACTION_ERROR);
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null)
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }

      if (setRingtoneReceiver == null)
      {
         IntentFilter filter = new IntentFilter(ACTION_RINGTONE_SET);
         filter.addAction(ACTION_RINGTONE_SVC_ERROR);
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         setRingtoneReceiver = new SetRingtoneReceiver();
         if (setRingtoneReceiver != null)
            localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }

      if (playlistManagerReceiver == null)
      {
         IntentFilter filter = new IntentFilter(ACTION_PLAYLIST_LOADED);
         filter.addAction(ACTION_PLAYLIST_NOT_LOADED);
         filter.addAction(ACTION_PLAYLIST_SAVED);
         filter.addAction(ACTION_PLAYLIST_EXPANDED);
         filter.addAction(ACTION_PLAYLIST_ERROR);
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistManagerReceiver = new PlaylistManagerReceiver();
         if (playlistManagerReceiver != null)
            localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }

      // Covers the case where the service is already bound, because onServiceConnected will not
      // fire again.
      syncPlayerUi();

   }

   @Override public void onResume()
   {
      super.onResume();
   }

   @Override public void onPause()
   {
      super.onPause();

      // The scroll position is saved on every pause, so restoreListIndex can come back to it.
      saveListIndex();

      configChanging = false;
   }

   /**
    * Undoes onStart in reverse. It saves an expandable playlist unless the manager is busy, stops
    * the cache sync, unbinds even a bind still in progress, unregisters the receivers and stops
    * the time updates.
    */
   @Override public void onStop()
   {
      super.onStop();

      if (playlistExpandable  &&
          !Radio97918_PlaylistManager.isSavingOrExpanding(this))
      {
         savePlaylist();
      }

      if (cacheSyncTask != null)
      {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }

      if (serviceBound || serviceBinding)
      {
         unbindService(playerConnection);
         serviceBound = false;
         serviceBinding = false;
      }

      if (cacheBound)
      {
         unbindService(cacheConnection);
         cacheBound = false;
      }

      if (audioServiceReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }

      if (setRingtoneReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
         setRingtoneReceiver = null;
      }

      if (playlistManagerReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
         playlistManagerReceiver = null;
      }

      if (currentTimeView != null)
         currentTimeView.removeCallbacks(progressUpdater);

      // Cleared so the next sync finds these views again and resets the title.
      trackTitleView = null;
      seekBar = null;

      stopRefreshSpinner();
   }

   /**
    * Cancels any metadata lookup and stops the blinker, so no callback reaches a destroyed
    * activity.
    */
   @Override public void onDestroy()
   {
      if (infoTask != null)
      {
         infoTask.cancel(true);
         infoTask = null;
      }

      pendingInfoItem = null;
      audioService = null;
      progressBlinker.stop();

      super.onDestroy();
   }

   /**
    * Coming back to an expandable playlist reads the manager's last status. EXPANDED triggers a
    * new expansion, and SAVED a load with a 24-hour maximum age.
    */
   @Override protected void onRestart()
   {
      super.onRestart();

      if (playlistExpandable)
      {
         AdManager.refresh();

         PlaylistStatus status = Radio97918_PlaylistManager.readStatus(this);
         if (status == PlaylistStatus.EXPANDED)
            expandPlaylist();
         else if (status == PlaylistStatus.SAVED)
            requestPlaylistLoad(86400000L);
      }
   }

   /**
    * The dialog scroll offset is captured only while the info dialog is showing. Otherwise the
    * field keeps its last value.
    */
   @Override public void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);

      if (pendingInfoItem != null)
         outState.putParcelable(BUNDLE_GETTING_TRACK_INFO, pendingInfoItem);
      outState.putString(BUNDLE_LAST_BAD7_HTML, lastBadUrl);

      outState.putBoolean(BUNDLE_SHOWING_TRACK_INFO, showingTrackInfo);
      if (showingTrackInfo)
      {
         if (trackInfoView != null)
         {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null)
            {
               trackInfoScrollY = sv.getScrollY();
               outState.putInt(BUNDLE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
         }
      }
      outState.putString(BUNDLE_TRACK_INFO_TITLE, trackInfoTitle);
      outState.putString(BUNDLE_TRACK_INFO_ALBUM, trackInfoAlbum);
      outState.putString(BUNDLE_TRACK_INFO_ARTIST, trackInfoArtist);
      outState.putString(BUNDLE_TRACK_INFO_YEAR, trackInfoYear);
      outState.putString(BUNDLE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
      outState.putString(BUNDLE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

      outState.putBoolean(BUNDLE_START_PROGRESS_WHEN_ACTION_READY, refreshSpinning);
      outState.putBoolean(BUNDLE_NEED_REFRESH_ACTION, needRefresh);
      outState.putBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

      outState.putString(BUNDLE_LEFT_TITLE, statusText);
   }

   @Override protected void onRestoreInstanceState(Bundle savedInstanceState)
   {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override public Object onRetainCustomNonConfigurationInstance()
   {
      configChanging = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override protected void onUserLeaveHint()
   { }

   /**
    * A swatch colour of -1 leaves the controls background unchanged. The text colour is applied
    * either way.
    */
   @Override protected void onToolbarSwatchReady(int primary,
      int textColor)
   {
      if (primary != -1)
      {
         toolbarColor = primary;

         LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
         if (controls != null)
            controls.setBackgroundColor(toolbarColor);
      }

      applyToolbarTheme(textColor);
   }

   @Override protected boolean getHandleCustomWindowColor()
   {
      return false;
   }

   @Override protected String getActivityTitleForAnalytics()
   {
      return getString(R.string.Radio97918_activity_title);
   }

   @Override protected boolean isToolbarEnabled()
   {
      return true;
   }

   @Override protected boolean isDetailActivity()
   {
      return false;
   }

   @Override public String[] getParentClassNamesArray()
   {
      return getResources().getStringArray(
         R.array.activity_000_classes);
   }

   @Override protected boolean isParentReachable()
   {
      return parentChecker.isReachable(this, "material");
   }

   @Override protected String getActivityTypeForAnalytics()
   {
      return ACTIVITY_TYPE_RADIO;
   }

   //-------------------------------
   // Event producer/consumer helper
   //-------------------------------

   private static String buildEventName()
   {
      // Returns "radio_event".
      return "Radio".toLowerCase() + "_event";
   }

   //---------------------------
   // Playlist and player helper
   //---------------------------

   private Playlist.ShuffleMode getPlaylistMode()
   {
      // Source of the shuffle mode used when building and loading playlists and as the toggle's
      // fallback. With sm set to SEQUENTIAL, that is the value returned.
      Playlist.ShuffleMode sm = Playlist.ShuffleMode.SEQUENTIAL;
      if (sm == null)
      {
         if (playlist != null)
            sm = playlist.shuffleMode;
         else if (audioService != null)
            sm = audioService.getShuffleMode();
         else
            sm = Playlist.ShuffleMode.SEQUENTIAL;
      }
      return sm;
   }

   /**
    * Gives the manager an empty playlist with this screen's path, source, modes and owner through
    * its static slot, plus the ids of the track resource arrays. The manager then fills the
    * playlist and saves it to the JSON file. The spinner starts here and stops on EXPANDED or
    * ERROR_EXPANDING.
    */
   private void expandPlaylist()
   {
      Intent expandIntent = new Intent(ACTION_PLAYLIST_EXPAND, null,
         getApplicationContext(), Radio97918_PlaylistManager.class);

      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.path =
         "Radio97918/radio_playlist_5";
      expander.source = Playlist.PlaylistSource.AUTOMATIC;
      expander.shuffleMode = getPlaylistMode();
      expander.repeatMode = Playlist.RepeatMode.OFF;
      expander.ownerClassName = Radio97918.this.getClass().getName();
      Radio97918_PlaylistManager.setLoadedPlaylist(expander.build());

      expandIntent.putExtra(EXTRA_FILES_RES_ID, R.array.Radio97918_track_files);
      expandIntent.putExtra(EXTRA_TITLES_RES_ID, R.array.Radio97918_track_titles);
      expandIntent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Radio97918_track_descriptions);
      expandIntent.putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Radio97918_track_types);
      expandIntent.putExtra(EXTRA_PLAYLIST_FILENAME, "Radio97918_playlist.json");
      expandIntent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
      startService(expandIntent);

      startRefreshSpinner();
   }

   /**
    * Creates the adapter on first use, or points the existing one at the current playlist. It
    * restores the scroll position, then consumes any autoplay request under the same rule as
    * onServiceConnected: only when the service is stopped, or paused on another list.
    */
   private void refreshPlaylistView()
   {
      if (recyclerView == null)
         return;

      if (recyclerView.getAdapter() == null)
      {
         PlaylistAdapter adapter = new PlaylistAdapter(this,
            Radio97918.this, Radio97918.this, playlist, R.layout.audio_list_row_radio97918);
         adapter.setCacheService(audioCacheService);
         recyclerView.setAdapter(adapter);
      }
      else
      {
         PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
         if (adapter != null)
            adapter.setPlaylist(playlist);
      }

      restoreListIndex();

      if (playlist != null && audioService != null)
      {
         if (autoPlayTrack >= 0)
         {
            Playlist svcPlaylist = audioService.getPlaylist();
            boolean match = playlist.isSameAs(svcPlaylist);
            if (audioService.isStopped() ||
                (audioService.isPaused() && !match))
               playTrackAt(autoPlayTrack);
            autoPlayTrack = -1;
         }
         else if (autoPlayPending)
         {
            Playlist svcPlaylist = audioService.getPlaylist();
            boolean match = playlist.isSameAs(svcPlaylist);
            if (audioService.isStopped() ||
                (audioService.isPaused() && !match))
               playTrackAt(0);
         }
         else
            return;

         autoPlayPending = false;
      }
   }

   /**
    * Named preferences file holding the shuffle and repeat modes. It is separate from the
    * getPreferences(0) store used for the list index.
    */
   private SharedPreferences getPrefs()
   {
      return getSharedPreferences(
         "com.ixlevan.usaflorida.AudioActivity", 0);
   }

   /**
    * A missing key scrolls to row 0.
    */
   private void restoreListIndex()
   {
      SharedPreferences sharedPrefs = getPreferences(0);
      if (sharedPrefs != null)
      {
         int listIndex = sharedPrefs.getInt(APP_PREF_KEY_LIST_INDEX, 0);
         if (layoutManager != null)
            layoutManager.scrollToPosition(listIndex);
      }
   }

   /**
    * Stores the first fully visible row, or 0 when none is fully visible. When a playlist exists,
    * it also stores its playback state name and current index.
    */
   private void saveListIndex()
   {
      if (layoutManager != null)
      {
         int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (listIndex == RecyclerView.NO_POSITION)
            listIndex = 0;

         SharedPreferences sharedPrefs = getPreferences(0);
         if (sharedPrefs != null)
         {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null)
            {
               editor.putInt(APP_PREF_KEY_LIST_INDEX, listIndex);
               if (playlist != null)
               {
                  editor.putString(APP_PREF_KEY_PLAYER_STATE,
                     playlist.playbackState.name());
                  editor.putInt(APP_PREF_KEY_CURRENT_INDEX,
                     playlist.getCurrentIndex());
               }
               editor.commit();
            }
         }
      }
   }

   /**
    * True when the service holds a playlist equivalent to this one. It does not check whether
    * audio is actually playing.
    */
   private boolean isPlayingThisPlaylist()
   {
      boolean playing = false;

      if (audioService != null && playlist != null)
         playing = playlist.isSameAs(audioService.getPlaylist());

      return playing;
   }


   /**
    * Before Android M no runtime write-settings grant exists, so access is assumed.
    */
   private boolean canWriteSettings()
   {
      return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
         Settings.System.canWrite(this) : true);
   }

   /**
    * Defaults to true when no telephony manager is available. Only a reported phone type of NONE
    * gives false.
    */
   private boolean hasTelephony()
   {
      boolean result = true;

      TelephonyManager telManager = (TelephonyManager)
         getSystemService(TELEPHONY_SERVICE);
      if (telManager != null)
         if (telManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            result = false;

      return result;
   }

   private static boolean isExternalStorageMounted()
   {
      boolean result = false;

      String state = Environment.getExternalStorageState();
      if (Environment.MEDIA_MOUNTED.equals(state))
         result = true;

      return result;
   }

   /**
    * If the menu is not created yet, refreshSpinning stays true and onCreateOptionsMenu starts the
    * spinner later. Once the item exists, it is expanded and the flag is cleared.
    */
   private void startRefreshSpinner()
   {
      refreshSpinning = true;
      if (refreshMenuItem != null)
      {
         android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
         refreshSpinning = false;
      }
   }

   private void stopRefreshSpinner()
   {
      if (refreshMenuItem != null)
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
      refreshSpinning = false;
   }

   /**
    * Runs only when the service holds this playlist. The title is refreshed only after
    * trackTitleView was cleared, by playTrackAt or onStop. A position of -1 shows "0:00". While
    * playing, one progress update is queued a second later, after removing any already queued.
    */
   private void syncPlayerUi()
   {
      if (audioService != null && isPlayingThisPlaylist())
      {
         if (audioService.hasTrack())
         {
            if (trackTitleView == null)
               setTrackTitle(audioService.getNowPlayingText());

            int pos = audioService.getPosition();
            String curPos = (pos != -1 ?
               TimeFormatter.format(pos) : "0:00");
            setCurrentTime(curPos);

            if (audioService.isPlaying())
            {
               if (currentTimeView != null)
               {
                  currentTimeView.removeCallbacks(progressUpdater);
                  currentTimeView.postDelayed(progressUpdater, 1000);
               }
            }
         }
         else
            setCurrentTime("0:00");

         updatePlayPauseButtons(audioService.isPlaying());
      }
   }

   /**
    * Gives the display name used in error toasts. Types other than ringtone, notification and
    * alarm throw IllegalArgumentException.
    */
   private String getRingtoneTypeName(int type)
   {
      String name = "";

      switch (type)
      {
         case RingtoneManager.TYPE_RINGTONE:
            name = getString(R.string.ringtone);
            break;

         case RingtoneManager.TYPE_NOTIFICATION:
            name = getString(R.string.notification_sound);
            break;

         case RingtoneManager.TYPE_ALARM:
            name = getString(R.string.alarm_sound);
            break;

         default:
            throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
      }

      return name;
   }

   /**
    * statusText is kept for the saved bundle and for the "no track" checks in the broadcast
    * handler.
    */
   private void setTrackTitle(String text)
   {
      statusText = text;

      if (trackTitleView == null)
         trackTitleView = (TextView)findViewById(R.id.track_title);
      if (trackTitleView != null)
         trackTitleView.setText(text);
   }

   /**
    * Moves this playlist's current index, then reads the item through the adapter. With an item
    * and a bound service, it hands over the playlist and sends a play intent. Without a service,
    * only the index changes.
    */
   private void playTrackAt(int index)
   {
      if (playlist != null)
         playlist.setCurrentIndex(index);

      PlaylistAdapter adapter = (PlaylistAdapter)
         recyclerView.getAdapter();
      AudioItem ai = (adapter != null ? (AudioItem)adapter.getItem(index) : null);

      if (ai != null && audioService != null)
      {
         audioService.setPlaylist(playlist);

         audioService.playerType = SERVICE_PLAYLIST_TYPE_RADIO;
         audioService.setAutoPlay(false);

         Intent playIntent = new Intent(audioService.getPlayAction(),
            null, this, audioService.getClass());
         playIntent.putExtra(EXTRA_TRACK, index);
         startService(playIntent);

         trackTitleView = null;
         // If the player is not bound yet, the play intent also binds it, and onServiceConnected
         // later syncs the controls.
         if (!serviceBound)
         {
            serviceBinding = true;
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
         }
         else
            syncPlayerUi();
      }
   }

   /**
    * Checks in order: mounted storage, a playlist, a valid index, not a live stream, and telephony
    * for ringtones only (notification and alarm sounds work without it). Each failed check shows
    * its own toast. The work itself goes to SetRingtoneService.
    */
   private void setRingtoneFromItem(int index, int type)
   {
      if (!isExternalStorageMounted())
      {
         Toast.makeText(Radio97918.this,
            getString(R.string.unable_to_set_no_external_storage,
               getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
         return;
      }

      if (playlist != null)
      {
         AudioItem selectedItem = null;

         if (playlist.isValidIndex(index))
            selectedItem = playlist.getItem(index);

         // If the selected item can't be obtained, issue an error toast.

         if (selectedItem != null)
         {
            if (selectedItem.type.isLiveStream())
            {
               Toast.makeText(Radio97918.this,
                  getString(R.string.unable_to_set_live_stream,
                     getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            }
            else if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE)
            {
               Intent setIntent = new Intent(Radio97918.this, SetRingtoneService.class);
               setIntent.putExtra(EXTRA_AUDIO_ITEM, selectedItem);
               setIntent.putExtra(EXTRA_AUDIO_FOLDER, playlist.folder);
               setIntent.putExtra(EXTRA_RINGTONE_TYPE, type);
               startService(setIntent);
            }
            else
            {
               Toast.makeText(Radio97918.this,
                  R.string.unable_to_set_ringtone_on_wifi,
                  Toast.LENGTH_LONG).show();
            }
         }
         else
         {
            Toast.makeText(Radio97918.this, R.string.error_could_not_get_selected_item,
               Toast.LENGTH_LONG).show();
         }
      }
      else
      {
         Toast.makeText(Radio97918.this, R.string.error_no_playlist,
            Toast.LENGTH_LONG).show();
      }
   }

   //-----------
   // Runnables
   //-----------

   private Runnable progressUpdater = new Runnable()
   {
      // Refreshes the position once and queues itself again after one second for as long as the
      // service reports playing. A position of -1 shows "0:00". The seek bar is used when one has
      // been found; otherwise only the time text is updated.
      @Override public void run()
      {
         if (audioService != null)
         {
            int pos;

            if (seekBar != null)
            {
               pos = audioService.getPosition();
               if (pos != -1)
               {
                  seekBar.setProgress(pos);
                  String curPos = TimeFormatter.format(pos);
                  setCurrentTime(curPos);
               }
               else
               {
                  seekBar.setProgress(pos);
                  setCurrentTime("0:00");
               }

               if (audioService.isPlaying())
                  seekBar.postDelayed(progressUpdater, 1000);
            }
            else
            {
               pos = audioService.getPosition();
               if (pos != -1)
               {
                  String curPos = TimeFormatter.format(pos);
                  setCurrentTime(curPos);
               }
               else
                  setCurrentTime("0:00");

               if (audioService.isPlaying())
                  currentTimeView.postDelayed(progressUpdater, 1000);
            }
         }
      }
   };

   //------------------
   // Broadcast classes
   //------------------

   public class AudioCacheServiceReceiver
      extends BroadcastReceiver
   {
      @Override public void onReceive(Context context, Intent intent)
      {
      }
   }

   /**
    * Applies playlist-manager results. LOADED and EXPANDED install the manager's playlist,
    * NOT_LOADED starts an expansion, and an expansion error stops the spinner.
    */
   public class PlaylistManagerReceiver
      extends BroadcastReceiver
   {
      @Override public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if (ACTION_PLAYLIST_LOADED.equals(action))
         {
            // Take over the playlist the manager has loaded.

            boolean playerHasPlaylist =
               (audioService != null && (audioService.getPlaylist() == null ||
               audioService.getPlaylist().isSameAs(playlist)));

            // A loaded playlist always starts with repeat off and the current shuffle mode.
            Playlist.RepeatMode rm = Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode sm = getPlaylistMode();

            Playlist loaded = Radio97918_PlaylistManager.getLoadedPlaylist();
            if (loaded != null)
            {
               playlist = loaded;
               playlist.repeatMode = rm;
               playlist.shuffleMode = sm;

               syncLoadedPlaylist(playlist);
               refreshPlaylistView();
               // The loaded list is written back so the saved file stays current.
               savePlaylist();

               if (playerHasPlaylist)
               {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = SERVICE_PLAYLIST_TYPE_RADIO;
               }
               syncPlayerUi();

               if (audioService != null && isPlayingThisPlaylist())
               {
                  if (audioService.getState() == AudioService.PlaybackState.Paused)
                     if (progressBlinker != null)
                        progressBlinker.start();
               }
            }
            return;
         }
         else if (ACTION_PLAYLIST_NOT_LOADED.equals(action))
         {
            // No saved playlist could be loaded, so rebuild it.
            expandPlaylist();
         }
         else if (ACTION_PLAYLIST_EXPANDED.equals(action))
         {
            // Take over the playlist the manager has expanded.

            boolean playerHasPlaylist =
               (audioService != null && (audioService.getPlaylist() == null ||
               audioService.getPlaylist().isSameAs(playlist)));

            Playlist.RepeatMode rm = Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode sm = getPlaylistMode();

            Playlist loaded = Radio97918_PlaylistManager.getLoadedPlaylist();
            if (loaded != null)
            {
               playlist = loaded;
               playlist.repeatMode = rm;
               playlist.shuffleMode = sm;

               // No save follows here, because expandPlaylist asked the manager to save after
               // expanding.
               syncLoadedPlaylist(playlist);
               refreshPlaylistView();

               if (playerHasPlaylist)
               {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = SERVICE_PLAYLIST_TYPE_RADIO;
               }
            }

            stopRefreshSpinner();
            return;
         }
         else if (ACTION_PLAYLIST_SAVED.equals(action))
         {
            return;
         }
         else if (ACTION_PLAYLIST_ERROR.equals(action))
         {
            String playlistStatus = intent.getStringExtra(
               EXTRA_PLAYLIST_STATUS);
            if (playlistStatus != null)
            {
               // Enum.valueOf throws for a name that is not a PlaylistStatus. Only ERROR_EXPANDING
               // has an effect.
               PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);

               switch (status)
               {
                  case ERROR_EXPANDING:
                     stopRefreshSpinner();
                     break;
                  default:
                     break;
               }
            }
         }
      }

      //
      // Private helpers
      //

      private void syncLoadedPlaylist(Playlist loaded)
      {
         // Called after playlist has been replaced by loaded. A service playing an unrelated list
         // is left alone. Otherwise the new list's current index is aligned with the track the
         // service is playing, and the list is handed to the service with its playback state.
         if (audioService != null && loaded != null)
         {
            Playlist svcList = audioService.getPlaylist();
            if (svcList != null)
            {

               if (!svcList.equals(playlist))
               {
                  // Leave the service alone unless it is playing this list.

                  if (!svcList.isSameAs(loaded))
                     return;

                  // Match the new list's current item to the track the
                  // service is playing.

                  int svcIndex = svcList.getCurrentIndex();

                  // Example: the service list's index 4 no longer matches its current item, so the
                  // item is searched in the loaded list by identity and then by uri. If it is
                  // found at 2, the loaded list's index becomes 2; if it is not found, the index
                  // is left unchanged.
                  if (svcIndex == -1 || !AudioItem.areSame(
                     svcList.getItem(svcIndex), audioService.getCurrentItem()))
                  {
                     AudioItem ai = audioService.getCurrentItem();
                     if (ai != null)
                     {
                        svcIndex = loaded.indexOf(ai);
                        if (svcIndex == -1)
                           svcIndex = loaded.indexOfUri(ai.uri);
                     }
                     else
                        svcIndex = -1;
                  }

                  if (loaded.isValidIndex(svcIndex))
                     loaded.setCurrentIndex(svcIndex);
               }

               loaded.playbackState = audioService.getState();
            }

            audioService.setPlaylist(loaded);
            audioService.playerType = SERVICE_PLAYLIST_TYPE_RADIO;
         }
      }
   }

   public class SetRingtoneReceiver
      extends BroadcastReceiver
   {
      @Override public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if (ACTION_RINGTONE_SET.equals(action))
         {  }
         else if (ACTION_RINGTONE_SVC_ERROR.equals(action))
         {  }
      }
   }

   /**
    * Updates the controls from player broadcasts, but only while the service holds this playlist.
    */
   public class AudioServiceReceiver
      extends BroadcastReceiver
   {
      @Override public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if (!isPlayingThisPlaylist())
         {
            // Ignore all output if this playlist is not the one being
            // played.
            return;
         }

         if (ACTION_STATE_BROADCAST.equals(action))
         {
            String playerState = intent.getStringExtra(EXTRA_STATE);
            intent.getIntExtra(EXTRA_PLAYER, 0);

            // The state extra must be a PlaybackState name, because valueOf throws on null or
            // unknown text.
            switch (AudioService.PlaybackState.valueOf(playerState))
            {
               // Preparing shows the new title, the pause button and a steady time of "0:00"
               // before playback begins.
               case Preparing:
                  if (audioService != null)
                     setTrackTitle(audioService.getNowPlayingText());
                  updatePlayPauseButtons(true);

                  if (progressBlinker != null && currentTimeView != null)
                  {
                     progressBlinker.stop();
                     currentTimeView.setVisibility(TextView.VISIBLE);
                  }

                  if (seekBar != null)
                     seekBar.setProgress(0);
                  setCurrentTime("0:00");
                  break;

               case Playing:
                  syncPlayerUi();
                  updatePlayPauseButtons(true);

                  if (progressBlinker != null && currentTimeView != null)
                  {
                     progressBlinker.stop();
                     currentTimeView.setVisibility(TextView.VISIBLE);
                  }
                  break;

               case Paused:
                  updatePlayPauseButtons(false);
                  if (progressBlinker != null)
                     progressBlinker.start();
                  break;

               // Stopped resets the seek bar and time, shows the play button and stops blinking.
               // The title is blanked unless it already reads "no track".
               case Stopped:
                  if (seekBar == null)
                     seekBar = (SeekBar)findViewById(R.id.seekbar);
                  if (seekBar != null)
                     seekBar.setProgress(0);
                  setCurrentTime("0:00");

                  updatePlayPauseButtons(false);

                  if (progressBlinker != null && currentTimeView != null)
                  {
                     progressBlinker.stop();
                     currentTimeView.setVisibility(TextView.VISIBLE);
                  }

                  // Don't erase "No track" when the player is stopped;
                  // erase only other text.
                  if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                     setTrackTitle("");
                  break;

               default:
                  break;
            }

            // Each state change starts a new cache sync, cancelling any run still in progress, so
            // the rows show the new state.
            if (audioCacheService != null)
            {
               if (cacheSyncTask != null)
               {
                  cacheSyncTask.cancel(true);
               }
               cacheSyncTask = new CacheSyncTask();
               cacheSyncTask.activity = Radio97918.this;
               cacheSyncTask.execute();
            }

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
               adapter.notifyDataSetChanged();
         }
         else if (ACTION_POS_BROADCAST.equals(action))
         {
            int newPos;

            // Positions move the seek bar when one exists. A missing extra counts as 0.
            if (seekBar != null)
            {
               newPos = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
               seekBar.setProgress(newPos);
               setCurrentTime(TimeFormatter.format(newPos));
            }
            else
            {
               newPos = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
               setCurrentTime(TimeFormatter.format(newPos));
            }
         }
         else if (ACTION_NPT_BROADCAST.equals(action))
         {
            String nowPlayingText = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
            // Empty now-playing text becomes the "no track" string. Real text is suppressed while
            // the player is stopped and the title shows something other than "no track".
            if (nowPlayingText == null || nowPlayingText.length() == 0)
            {
               nowPlayingText = getString(R.string.no_track);
            }
            else
            {
               if (audioService != null)
               {
                  AudioService.PlaybackState ps = audioService.getState();
                  if (ps == AudioService.PlaybackState.Stopped &&
                     statusText != null &&
                     !statusText.equals(getString(R.string.no_track)))
                  {
                     // Same as above when playback is stopped.
                     nowPlayingText = "";
                  }
               }
            }
            setTrackTitle(nowPlayingText);
         }
         else if (ACTION_TRACK_BROADCAST.equals(action))
         { }
         else if (ACTION_ERROR.equals(action))
         {
            // Player errors replace the title. A null message leaves the title unchanged.
            String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
            if (errorMessage != null)
               setTrackTitle(errorMessage);
         }
      }
   }

}

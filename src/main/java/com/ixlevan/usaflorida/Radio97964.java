/*
 * An Android screen that lists a radio station's tracks and drives playback through a bound audio
 * service and a bound audio cache service. The track list comes from one of two places. onCreate
 * builds it directly from resource arrays, or it asks the playlist manager service to load or
 * expand it, and the answer returns as a local broadcast to PlaylistManagerReceiver. That receiver
 * installs the list, hands it to the audio service when appropriate and refreshes the rows.
 * onStart binds both services and registers three local receivers, and onStop saves, unbinds and
 * unregisters them in turn. AudioServiceReceiver reacts only while the service holds this
 * playlist, updating title, time and buttons and starting a CacheSyncTask. Context-menu actions
 * are encoded as group id plus track index, and track info goes through a progress dialog that
 * starts the fetch and a result dialog.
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

public class Radio97964 extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  private static boolean enabled = true;
  /**
   * Shared by every instance of this screen; isParentReachable asks it about the "material"
   * parent.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

  /**
   * Codes 1 to 3 are used both as runtime permission request codes and as the pendingRequestCode
   * that picks the tone type, in requestToneWriteAccess and onRequestPermissionsResult. Code 50 is
   * used only as the activity-result code for the system write-settings screen.
   */
  private static final int REQUEST_CODE_WRITE_SETTINGS_FOR_RINGTONE = 1;
  private static final int REQUEST_CODE_WRITE_SETTINGS_FOR_NOTIFICATION = 2;
  private static final int REQUEST_CODE_WRITE_SETTINGS_FOR_ALARM = 3;
  private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

  /**
   * Ids for the managed dialogs. Showing the progress dialog makes onPrepareDialog start the info
   * fetch, and showTrackInfo later swaps it for the result dialog.
   */
  private static final int TRACK_INFO_DIALOG_ID      = 2;
  private static final int TRACK_INFO_PROGRESS_ID    = 3;

  /**
   * Bundle keys written by onSaveInstanceState and read back by onCreate. Changing a value here
   * means state saved under the old key is no longer found.
   */
  private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
  private static final String STATE_LAST_HTML_URL = "LastBad7Html";
  private static final String STATE_PENDING_INFO_TRACK = "GettingTrackInfo";
  private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
  private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
  private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
  private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
  private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
  private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
  private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
  private static final String STATE_STATUS_TEXT  = "StatusText";
  private static final String STATE_START_REFRESH_PROGRESS = "StartProgressWhenActionReady";
  private static final String STATE_NEED_REFRESH = "NeedRefreshAction";
  private static final String STATE_IS_EXPANDABLE = "PlaylistIsExpandable";

  /**
   * Keys in the activity's own preferences (getPreferences(0)), written by saveListPosition.
   * Within this class, only SAVED_LIST_ITEM is read back, by restoreListPosition.
   */
  private static final String SAVED_LIST_ITEM = "listIndex";
  private static final String SAVED_PLAYER_STATE = "playerState";
  private static final String SAVED_CURRENT_TRACK = "currentTrack";

  /**
   * Actions sent with startService to Radio97964_PlaylistManager by loadPlaylist, savePlaylist and
   * startPlaylistExpansion. Its answers arrive as the broadcasts registered in onStart.
   */
  public static final String BROADCAST_MANAGER_LOAD_INTENT   = "com.ixlevan.usaflorida.Radio97964.PlaylistManager.action.LOAD";
  public static final String BROADCAST_MANAGER_SAVE_INTENT   = "com.ixlevan.usaflorida.Radio97964.PlaylistManager.action.SAVE";
  public static final String BROADCAST_MANAGER_EXPAND_INTENT = "com.ixlevan.usaflorida.Radio97964.PlaylistManager.action.EXPAND";

  private int toolbarColor;
  private String statusText;
  private AudioService audioService;
  private AudioServiceReceiver receiver;
  /**
   * Set from the bindService result in onStart and again in onServiceConnected. It is cleared only
   * in onStop, after unbinding, so a disconnect alone does not stop onStop from unbinding.
   */
  private boolean cacheBound;
  private AudioCacheService cacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver plReceiver;
  private LocalBroadcastManager broadcastManager;
  /**
   * At most one sync runs at a time, because each STATE_CHANGED broadcast cancels the previous
   * task before starting a new one.
   */
  private CacheSyncTask cacheTask;
  /**
   * Inflated once in onCreateDialog and reused by onPrepareDialog to fill its fields and by
   * onSaveInstanceState to read the scroll offset.
   */
  private View trackInfoView;

  /**
   * Track info dialog contents, filled by applyTrackInfo and saved in the Bundle, so a recreated
   * activity can show the dialog again without refetching.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;

  /**
   * The item whose info is being fetched. It is set before the progress dialog is shown, cleared
   * by showTrackInfo, by a cancel or by a failed asset open, and saved in the Bundle so onCreate
   * knows a fetch was pending.
   */
  AudioItem pendingTrack;
  TrackInfoTask infoTask;
  /**
   * Compared with an item's uri by isDifferentHtml and kept across recreation. Being volatile, a
   * read sees the latest write from any thread.
   */
  volatile String lastHtmlUrl;

  /**
   * True when the track resources need the playlist manager. It decides whether onCreate loads
   * through the manager, whether onStop saves and whether onRestart reloads.
   */
  private boolean playlistExpandable;
  /**
   * Set only on a fresh launch that did not come from the notification. It is consumed by
   * whichever of onServiceConnected or updateList first has both a playlist and a service.
   */
  private boolean autoPlayPending;
  private boolean retainingInstance;
  protected RecyclerView trackList;
  protected LinearLayoutManager listLayoutManager;
  /**
   * refreshItem stays null until onCreateOptionsMenu keeps the refresh action.
   * refreshProgressPending remembers a start request made before that, and needRefresh decides
   * whether the action exists at all.
   */
  private MenuItem refreshItem;
  private boolean refreshProgressPending;
  private boolean needRefresh;
  boolean showingTrackInfo;
  private Playlist playlist;
  private CacheLoadState cacheLoadState;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;

  /**
   * -1 means not resolved yet; onCreate replaces it with StationNames.getDefaultId before it is used
   * for share text.
   */
  int stationId = -1;
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;
  private PlayerType playerMode = PlayerType.STREAM;
  private Toast toast = null;
  /**
   * applyThemeColors replaces these values, except that the text colour keeps its initial value
   * when applyThemeColors(-1) finds no toolbar_theme attribute.
   */
  private int toolbarTextColor = -536870913;
  private int toolbarIconColor = -536870913;
  /**
   * serviceBinding marks a bind that was requested, connected or not. onStart binds only when both
   * flags are clear, and onStop unbinds when either is set, so a bind still in flight is undone
   * too.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  /**
   * Each flag gates both the context-menu entry in onCreateItemContextMenu and its handler in
   * onContextItemSelected.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  /**
   * shareAllowed gates the context-menu share entry. shareVisible keeps or removes the toolbar
   * share action.
   */
  private boolean shareAllowed = true;
  private boolean shareVisible = true;
  private boolean timeBlinkVisible = false;
  /**
   * Created with the activity, so posted runnables run on the thread that built it. showTrackInfo
   * and onPrepareDialog use it to defer dialog changes.
   */
  private final Handler handler = new Handler();
  private int lastRotation = -1;
  /**
   * Track index from the launch intent's "AutoPlayTrack" extra, read only when there is no saved
   * state. -1 means no explicit track.
   */
  private int autoPlayTrackIndex = -1;

  /**
   * Binding callback for the audio service. On connect it decides whether the service's playlist
   * or this screen's playlist wins, then runs any pending autoplay.
   */
  private ServiceConnection playerConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {
      // The binder is a ServiceBinder whose serviceRef yields the service. Later code still checks
      // audioService for null before using it.
      audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
      serviceBound = true;
      // Runs before the playlist hand-off below. It only refreshes when the service already holds
      // this same list, for example after rotation while playing.
      updatePlaybackUi();

      if (audioService != null && isCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
        startBlinking();

      if (playlist != null && audioService != null)
      {
        Playlist svcPl = audioService.getPlaylist();

        // If the service already holds this playlist, adopt its instance instead of replacing it.
        if (svcPl != null && svcPl.size() != 0)
        {
          if (playlist.isSameAs(svcPl))
          {
            playlist = svcPl;
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null)
              adapter.setPlaylist(svcPl);
          }
        }
        else
        {
          // The service has no playlist or an empty one, so this screen's list is installed. When
          // the service holds a different non-empty list, neither branch runs, and that list stays
          // until a play action installs this one.
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
        }

        // An explicit track from the launch intent takes precedence over plain autoplay from the
        // start. As in updateList, playback starts only when the service reports stopped, or when
        // it is paused on another list. Both flags are cleared so updateList does not start
        // playback a second time.
        boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
        if (autoPlayTrackIndex >= 0)
        {
          if (canAutoPlay)
            playTrack(autoPlayTrackIndex);
          autoPlayTrackIndex = -1;
          autoPlayPending = false;
          return;
        }

        if (autoPlayPending)
        {
          if (canAutoPlay)
            playTrack(0);
          autoPlayPending = false;
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
      // The reference is dropped too; serviceBinding stays set, so onStop still unbinds.
      serviceBound = false;
      audioService = null;
    }
  };

  /**
   * Binding callback for the cache service. On connect it selects the cache file, starts loading
   * this screen's cache file in the background and hands the service to the adapter so rows can
   * show cache state.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {
      cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      cacheBound = true;
      cacheService.setCurrentFile("audio_cache.dat");
      cacheService.loadInBackground("Radio97964_cache.dat");

      // If the adapter does not exist yet, updateList passes cacheService when it creates it.
      PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
      if (adapter != null)
        adapter.setCacheService(cacheService);
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
      // cacheBound is left set, so onStop still unbinds.
      cacheService = null;
      cacheLoadState = null;
    }
  };

  // Toggles the elapsed time visibility while playback is paused.
  private BlinkTimer blinker = new BlinkTimer(new Runnable()
  {
    @Override
    public void run()
    {
      if (currentTimeView != null)
      {
        // The flag starts false, so the first tick hides the time and flips the flag, and the next
        // tick shows it again. stopBlinking forces the view visible whenever blinking stops.
        if (timeBlinkVisible)
          currentTimeView.setVisibility(View.VISIBLE);
        else
          currentTimeView.setVisibility(View.INVISIBLE);
        timeBlinkVisible = !timeBlinkVisible;
      }
    }
  });

  /**
   * Polls the service position once a second while playing. It reposts itself only while
   * isPlaying() is true, so it stops on pause or stop until updatePlaybackUi starts it again. -1
   * from getPosition means no position, and the time then reads 0:00.
   */
  private Runnable progressRunnable = new Runnable()
  {
    @Override
    public void run()
    {
      if (audioService != null)
      {
        if (seekBar != null)
        {
          int position = audioService.getPosition();
          if (position != -1)
          {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
          }
          else
          {
            seekBar.setProgress(position);
            setCurrentTime("0:00");
          }
          if (audioService.isPlaying())
            seekBar.postDelayed(this, 1000L);
          return;
        }

        // Without a seek bar, only the time text is updated, and the repost goes onto the time
        // view itself.
        int position = audioService.getPosition();
        if (position != -1)
          setCurrentTime(TimeFormatter.format(position));
        else
          setCurrentTime("0:00");
        if (audioService.isPlaying())
          currentTimeView.postDelayed(this, 1000L);
      }
    }
  };

  /**
   * Builds the share text for an item. With a non-empty title, any of album, artist and year are
   * added in that order inside parentheses. For example, with no album, artist "Band" and year
   * "1999" the result is "Song (Band, 1999)", and with all three empty it is just "Song". Remote
   * items get a space and their uri appended. With no title, the uri alone is used, and a null
   * item or empty title and uri give "".
   */
  private String getArtistAlbumYear(AudioItem item)
  {
    String trackDetails = "";
    if (item != null)
    {
      String title = item.title;
      if (title != null && title.length() > 0)
      {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;

        boolean hasAlbum = (album != null && album.length() > 0);
        boolean hasArtist = (artist != null && artist.length() > 0);
        boolean hasYear = (year != null && year.length() > 0);

        if (hasAlbum || hasArtist || hasYear)
        {
          String details = title + " (";

          if (hasAlbum)
          {
            details += album;
            if (hasArtist)
              details += ", " + artist;
            if (hasYear)
              details += ", " + year;
          }
          else if (!hasArtist)
          {
            if (hasYear)
              details += year;
          }
          else
          {
            details += artist;
            if (hasYear)
              details += ", " + year;
          }
          title = details + ")";
        }

        // Title is non-empty at this point, so a remote item always reads "title uri".
        if (item.isRemote())
          trackDetails = (title.length() > 0 ? title + " " : title) + item.uri;
        else
          trackDetails = title;
      }
      else if (item.uri != null && item.uri.length() > 0)
      {
        trackDetails = item.uri;
      }
    }
    return trackDetails;
  }

  /**
   * Wraps a non-empty description in the listening_to resource; this is used as share text. An
   * empty description stays empty, so the callers fall back to the station name.
   */
  String describeTrack(AudioItem item)
  {
    String trackDetails = getArtistAlbumYear(item);

    return trackDetails.length() > 0 ? getString(R.string.listening_to, trackDetails) : "";
  }

  /**
   * Stores the request code and track index before anything else, because the dialog buttons,
   * onRequestPermissionsResult and onActivityResult all read them back. With storage permission
   * granted, the tone is set at once. Otherwise either a rationale dialog asks first or the system
   * request is made directly.
   */
  void requestToneWriteAccess(int requestCode, int trackIndex)
  {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    // The literal is the storage write permission name. The result of the request goes to
    // onRequestPermissionsResult under the same code.
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
    {
      boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE");
      if (showRationale)
      {
        String msg = getString(R.string.file_save_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
              case DialogInterface.BUTTON_POSITIVE:
              {
                String[] permissions = new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"};
                ActivityCompat.requestPermissions(Radio97964.this, permissions, pendingRequestCode);
                break;
              }
              case DialogInterface.BUTTON_NEGATIVE:
              default:
              {
                // Clearing both values on Cancel, on any other button or on dismissal keeps a
                // later permission result from acting on a stale track.
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
                break;
              }
            }
          }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        };
        showConfirmDialog(msg, listener, cancelListener);
        return;
      }
      String[] permissions = new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"};
      ActivityCompat.requestPermissions(this, permissions, requestCode);
      return;
    }

    // An unknown code sets nothing, but the pending values are still cleared below.
    switch (requestCode)
    {
      case REQUEST_CODE_WRITE_SETTINGS_FOR_RINGTONE:
        setAsTone(trackIndex, RingtoneManager.TYPE_RINGTONE);
        break;
      case REQUEST_CODE_WRITE_SETTINGS_FOR_NOTIFICATION:
        setAsTone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case REQUEST_CODE_WRITE_SETTINGS_FOR_ALARM:
        setAsTone(trackIndex, RingtoneManager.TYPE_ALARM);
        break;
      default:
        break;
    }
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Asks the playlist manager to load the saved JSON list. The age limit is passed through
   * unchanged: onCreate passes 0 while track info is showing or pending, and otherwise one day.
   * The reply is a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
   */
  private void loadPlaylist(long maxAgeMillisecs)
  {
    Intent playlistIntent = new Intent(BROADCAST_MANAGER_LOAD_INTENT, null, this, Radio97964_PlaylistManager.class);
    playlistIntent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", "Radio97964_playlist.json");
    playlistIntent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
    startService(playlistIntent);
  }

  /**
   * Clears the task and the pending track at once, then posts the dialog swap to the handler. The
   * swap therefore runs after the current callback has returned, including when onPrepareDialog
   * itself calls this for a live stream.
   */
  void showTrackInfo(final AudioItem item, final TrackInfo2 info)
  {
    infoTask = null;
    pendingTrack = null;

    if (handler != null)
    {
      handler.post(new Runnable()
      {
        @Override
        public void run()
        {
          // removeDialog drops the managed progress dialog, so the next info request builds a
          // fresh one with its cancel listener.
          removeDialog(TRACK_INFO_PROGRESS_ID);
          applyTrackInfo(item, info);
          // A new result always opens scrolled to the top. Only a recreated activity restores a
          // saved offset.
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(TRACK_INFO_DIALOG_ID);
          isDifferentHtml(item.uri);
        }
      });
    }
  }

  /**
   * Fills the fields that onPrepareDialog shows. TrackInfo2.empty() is compared by identity and
   * means no stream data; in that case only the title is set and the stream section stays empty,
   * which hides it. Artist, album and year are always cleared here, so their rows are hidden. The
   * description comes from the playlist item, not from the fetched info.
   */
  private void applyTrackInfo(AudioItem item, TrackInfo2 info)
  {
    String shoutcast;
    if (info != null && info != TrackInfo2.empty())
    {
      String nl = System.getProperty("line.separator");
      // A non-empty song title is appended to the title after a blank line.
      if (info.getSongTitle().length() > 0)
        trackInfoTitle = item.title + nl + nl + info.getSongTitle();
      else
        trackInfoTitle = item.title;

      // online != 0 picks the online string. The five lines are joined with the platform line
      // separator.
      shoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
          getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + nl +
          getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + nl +
          getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + nl +
          getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
    }
    else
    {
      trackInfoTitle = item.title;
      shoutcast = "";
    }
    trackInfoShoutcast = shoutcast;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * Applies the shuffle mode to this screen's list and to the service's list, which may be the
   * same object. It then stores the mode name under PLAYLIST_MODE in the shared preferences file.
   * The toolbar indicator passes a toast message, and the options menu passes null, so those
   * changes are silent.
   */
  private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
  {
    if (playlist != null)
      playlist.shuffleMode = mode;

    Playlist servicePlaylist;
    if (audioService != null)
      servicePlaylist = audioService.getPlaylist();
    else
      servicePlaylist = null;
    if (servicePlaylist != null)
      servicePlaylist.shuffleMode = mode;

    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0)
      showToast(message);
  }

  /**
   * Same pattern as setPlaylistMode, except that the service is updated through setRepeatMode
   * rather than through its playlist field.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message)
  {
    if (audioService != null)
      audioService.setRepeatMode(mode);

    if (playlist != null)
      playlist.repeatMode = mode;

    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0)
      showToast(message);
  }

  /**
   * Both buttons share one listener, which tells them apart by the which argument.
   */
  private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
  {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Pause is shown only while playing and while the service holds this screen's list. For example,
   * if the service is playing another list, the play button stays visible here.
   */
  private void updatePlayPauseButtons(boolean playing)
  {
    boolean showPause = playing && isCurrentPlaylist();

    if (playButton == null)
      playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null)
      playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);

    if (pauseButton == null)
      pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null)
      pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
  }

  /**
   * Resolves a cache file name through the cache service and checks that the file exists on disk.
   * It returns false with no bound service or an empty name, and CacheSyncTask calls it from its
   * background thread.
   */
  private boolean cacheFileExists(String localPath)
  {
    return cacheService != null && localPath != null && localPath.length() > 0 &&
        new File(cacheService.getLocalPath(localPath)).exists();
  }

  /**
   * True when the uri is non-null and differs from lastHtmlUrl. While lastHtmlUrl is null, any
   * non-null uri counts as different.
   */
  private boolean isDifferentHtml(String uri)
  {
    return (uri != null && !uri.equals(lastHtmlUrl));
  }

  /**
   * From Android 6.0, writing system settings needs the user to allow it on a system screen. OK
   * opens that screen for this package with code 50. onActivityResult then re-checks and, when
   * allowed, continues into requestToneWriteAccess with the stored values.
   */
  void requestWriteSettingsPermission(final int requestCode, final int trackIndex)
  {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;

    String msg = getString(R.string.write_settings_permission_request);
    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
          case DialogInterface.BUTTON_POSITIVE:
          {
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.ixlevan.usaflorida"));
            startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
            break;
          }
          case DialogInterface.BUTTON_NEGATIVE:
          default:
          {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
            break;
          }
        }
      }
    };
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
    {
      @Override
      public void onCancel(DialogInterface dialog)
      {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    };
    showConfirmDialog(msg, listener, cancelListener);
  }

  // Hands a freshly loaded playlist to the service, keeping its current track if it is the same list.
  private void syncServicePlaylist(Playlist loadedPlaylist)
  {
    if (audioService != null && loadedPlaylist != null)
    {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        // When the service's list is a different object and not the same list as the loaded one,
        // the service is left alone, because it is playing something else.
        if (!servicePlaylist.equals(playlist))
        {
          if (!servicePlaylist.isSameAs(loadedPlaylist))
            return;

          int trackIndex = servicePlaylist.getCurrentIndex();
          // The saved current index is stale when it is -1 or points at an item other than the one
          // the service plays. The item is then looked up by identity and then by uri. For
          // example, if the service plays uri X at old index 4 and the loaded list holds X at
          // index 2, index 2 becomes current.
          if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
          {
            AudioItem item = audioService.getCurrentItem();
            if (item != null)
            {
              trackIndex = loadedPlaylist.indexOf(item);
              if (trackIndex == -1)
                trackIndex = loadedPlaylist.indexOfUri(item.uri);
            }
            else
              trackIndex = -1;
          }
          if (loadedPlaylist.isValidIndex(trackIndex))
            loadedPlaylist.setCurrentIndex(trackIndex);
        }

        // The playback state is copied so the rows can show it. When the service has no list at
        // all, the loaded list is still installed below.
        loadedPlaylist.playbackState = audioService.getState();
      }

      audioService.setPlaylist(loadedPlaylist);
      audioService.playerType = 3;
    }
  }

  /**
   * A single Toast is reused, so quick successive messages replace the text instead of queuing
   * behind each other.
   */
  private void showToast(String msg)
  {
    if (msg != null && msg.length() > 0)
    {
      if (toast == null)
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (toast != null)
      {
        toast.setText(msg);
        toast.show();
      }
    }
  }

  /**
   * A textColor of -1 means derive the colour from the toolbar theme, and any other value is used
   * as given. onCreate passes -1, and onToolbarSwatchReady passes the swatch text colour. The
   * play, pause and stop icons and the title and time texts are then tinted.
   */
  private void applyThemeColors(int textColor)
  {
    if (textColor == -1)
    {
      int attr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (attr != 0)
      {
        textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attr));
        toolbarTextColor = textColor;
      }
    }
    else
    {
      toolbarTextColor = textColor;
    }

    toolbarIconColor = toolbarTextColor;
    int attr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (attr != 0)
      toolbarIconColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, attr), toolbarTextColor);

    ImageView button = (ImageView)findViewById(R.id.play);
    if (button != null)
      button.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);

    button = (ImageView)findViewById(R.id.pause);
    if (button != null)
      button.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);

    TextView title = (TextView)findViewById(R.id.track_title);
    if (title != null)
      title.setTextColor(toolbarTextColor);

    title = (TextView)findViewById(R.id.time_current);
    if (title != null)
      title.setTextColor(toolbarTextColor);

    button = (ImageView)findViewById(R.id.stop);
    if (button != null)
      button.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
  }

  /**
   * Checks in order: external storage is mounted, a playlist exists, the index is valid, the item
   * is not a live stream, and for ringtones the device has a phone radio. Each failure shows its
   * own toast. On success, SetRingtoneService gets the item, the playlist folder and the tone
   * type.
   */
  private void setAsTone(int trackIndex, int type)
  {
    if (!isExternalStorageMounted())
    {
      // getToneTypeName accepts only the ringtone, notification and alarm types and throws for any
      // other.
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getToneTypeName(type)), Toast.LENGTH_LONG).show();
      return;
    }

    if (playlist == null)
    {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }

    AudioItem item;
    if (playlist.isValidIndex(trackIndex))
      item = playlist.getItem(trackIndex);
    else
      item = null;

    if (item == null)
    {
      Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      return;
    }

    if (item.type.isLiveStream())
    {
      Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getToneTypeName(type)), Toast.LENGTH_LONG).show();
      return;
    }

    if (!hasCellService() && type == RingtoneManager.TYPE_RINGTONE)
    {
      Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
      return;
    }

    Intent intent = new Intent(this, SetRingtoneService.class);
    intent.putExtra("com.ixlevan.usaflorida.SetRingtoneService.AUDIO_ITEM", item);
    intent.putExtra("com.ixlevan.usaflorida.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
    intent.putExtra("com.ixlevan.usaflorida.SetRingtoneService.RINGTONE_TYPE", type);
    startService(intent);
  }

  private void setCurrentTime(String formattedTime)
  {
    if (currentTimeView == null)
      currentTimeView = (TextView)findViewById(R.id.time_current);

    if (currentTimeView != null)
      currentTimeView.setText(formattedTime);
  }

  /**
   * Marks the track current on this screen's list first, so the service receives the list with
   * that index. Nothing is sent when the adapter has no item at that index or there is no service.
   * trackTitleView is dropped so updatePlaybackUi reads the new now-playing text.
   */
  private void playTrack(int trackIndex)
  {
    if (playlist != null)
      playlist.setCurrentIndex(trackIndex);

    PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
    if ((adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null) != null && audioService != null)
    {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoPlay(false);
      Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      playIntent.putExtra("com.ixlevan.usaflorida.extra.TRACK_INDEX", trackIndex);
      startService(playIntent);
      trackTitleView = null;

      // When the connection flag is clear but a service reference remains, the play intent is also
      // used to bind again, and onServiceConnected refreshes the UI instead.
      if (!serviceBound)
      {
        serviceBinding = true;
        bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      updatePlaybackUi();
    }
  }

  /**
   * statusText is saved in the Bundle and compared with the no_track string by the broadcast
   * handlers.
   */
  private void setTrackTitle(String title)
  {
    statusText = title;

    if (trackTitleView == null)
      trackTitleView = (TextView)findViewById(R.id.track_title);

    if (trackTitleView != null)
      trackTitleView.setText(title);
  }

  private String getToneTypeName(int type)
  {
    int resId;
    if (type != RingtoneManager.TYPE_ALARM)
    {
      switch (type)
      {
        case RingtoneManager.TYPE_RINGTONE:
          resId = R.string.ringtone;
          break;
        case RingtoneManager.TYPE_NOTIFICATION:
          resId = R.string.notification_sound;
          break;
        default:
          throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
      }
    }
    else
      resId = R.string.alarm_sound;
    return getString(resId);
  }

  private static String analyticsEventName()
  {
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * Stores an empty playlist skeleton, with the same path and modes as onCreate, as the manager's
   * loaded playlist. It then sends the EXPAND action with the four resource array ids, the file
   * name and SAVE_AFTER_EXPANDING. The reply is PLAYLIST_EXPANDED, or ERROR with ERROR_EXPANDING,
   * and both stop the refresh animation started here.
   */
  private void startPlaylistExpansion()
  {
    Intent playlistIntent = new Intent(BROADCAST_MANAGER_EXPAND_INTENT, null, getApplicationContext(), Radio97964_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    // Folder, id and modes match the values onCreate uses when no expansion is needed.
    expander.path = "Radio97964/radio_playlist_47";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = currentPlaylistMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.ownerClassName = getClass().getName();
    Radio97964_PlaylistManager.setLoadedPlaylist(expander.build());

    playlistIntent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILES_RES_ID", R.array.Radio97964_track_files);
    playlistIntent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio97964_track_titles);
    playlistIntent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio97964_track_descriptions);
    playlistIntent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio97964_track_types);
    playlistIntent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", "Radio97964_playlist.json");
    playlistIntent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(playlistIntent);
    startRefreshAnimation();
  }

  /**
   * Creates the adapter the first time, passing cacheService, which may still be null, and
   * afterwards only swaps its playlist. It then restores the scroll position and runs pending
   * autoplay with the same rules as onServiceConnected. Without a service, the autoplay flags stay
   * set for onServiceConnected.
   */
  private void updateList()
  {
    if (trackList == null)
      return;

    if (trackList.getAdapter() == null)
    {
      trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio97964));
      ((PlaylistAdapter) trackList.getAdapter()).setCacheService(cacheService);
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
      if (adapter != null)
        adapter.setPlaylist(playlist);
    }

    restoreListPosition();

    if (playlist != null && audioService != null)
    {
      if (autoPlayTrackIndex >= 0)
      {
        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
        // Playback starts only when the service reports stopped, or when it is paused on another
        // list. A pause on this same list is left alone.
        if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
          playTrack(autoPlayTrackIndex);
        // The explicit index is consumed even when playback was not started, so it never fires
        // twice.
        autoPlayTrackIndex = -1;
      }
      else
      {
        if (!autoPlayPending)
          return;

        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
          playTrack(0);
      }

      autoPlayPending = false;
    }
  }

  /**
   * A shared preferences file for playback modes, separate from the activity-private preferences
   * that hold the list position.
   */
  private SharedPreferences getPrefs()
  {
    return getSharedPreferences("com.ixlevan.usaflorida.AudioActivity", MODE_PRIVATE);
  }

  /**
   * Starts from SEQUENTIAL. The playlist's mode and then the service's mode are consulted only
   * when that start value is null.
   */
  private Playlist.ShuffleMode currentPlaylistMode()
  {
    Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
    if (mode == null)
    {
      if (playlist != null)
        mode = playlist.shuffleMode;
      else if (audioService != null)
        mode = audioService.getShuffleMode();
      else
        mode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return mode;
  }

  /**
   * Scrolls to the saved first visible row, or to row 0 when nothing was saved.
   */
  private void restoreListPosition()
  {
    SharedPreferences prefs = getPreferences(0);
    if (prefs != null)
    {
      int listPosition = prefs.getInt(SAVED_LIST_ITEM, 0);
      if (listLayoutManager != null)
        listLayoutManager.scrollToPosition(listPosition);
    }
  }

  /**
   * Saves the first fully visible row, or 0 when no row is fully visible (-1). It runs from
   * onPause and before a manual refresh.
   */
  private void saveListPosition()
  {
    if (listLayoutManager != null)
    {
      int index = listLayoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == -1)
        index = 0;

      SharedPreferences prefs = getPreferences(0);
      if (prefs != null)
      {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
        {
          editor.putInt(SAVED_LIST_ITEM, index);
          if (playlist != null)
          {
            editor.putString(SAVED_PLAYER_STATE, playlist.playbackState.name());
            editor.putInt(SAVED_CURRENT_TRACK, playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Forces the time view visible so it never stays hidden after a blink cycle ends.
   */
  private void stopBlinking()
  {
    if (blinker != null && currentTimeView != null)
    {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * The gate for most playback UI here: true only when the service's playlist is the same list as
   * this screen's.
   */
  private boolean isCurrentPlaylist()
  {
    return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
  }

  /**
   * Below Android 6.0 the write-settings permission needs no runtime grant, so this returns true.
   */
  boolean canWriteSettings()
  {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      return Settings.System.canWrite(this);
    return true;
  }

  private void resetSeekBar()
  {
    if (seekBar == null)
      seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null)
      seekBar.setProgress(0);
    setCurrentTime("0:00");
  }

  /**
   * A null TelephonyManager counts as having service. PHONE_TYPE_NONE, for example on a Wi-Fi-only
   * tablet, returns false, which hides the ringtone entry and makes setAsTone refuse.
   */
  boolean hasCellService()
  {
    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  private static boolean isExternalStorageMounted()
  {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * Expands the refresh item's action view while the playlist manager works.
   */
  private void startRefreshAnimation()
  {
    boolean pending;
    if (refreshItem != null)
    {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
      pending = false;
    }
    else
    {
      // The menu isn't ready yet; start once onCreateOptionsMenu() runs.
      pending = true;
    }
    refreshProgressPending = pending;
  }

  private void stopRefreshAnimation()
  {
    if (refreshItem != null)
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    // Clears the pending flag even without a menu, so a later onCreateOptionsMenu does not start a
    // stale animation.
    refreshProgressPending = false;
  }

  private void startBlinking()
  {
    if (blinker != null)
      blinker.start();
  }

  /**
   * Does nothing unless the service holds this screen's list. The title is read only when
   * trackTitleView is null, that is, after onStop or playTrack. The progress poller is removed
   * before it is reposted so only one copy runs.
   */
  private void updatePlaybackUi()
  {
    if (audioService != null && isCurrentPlaylist())
    {
      if (audioService.hasTrack())
      {
        if (trackTitleView == null)
          setTrackTitle(audioService.getNowPlayingText());

        int position = audioService.getPosition();
        setCurrentTime(position != -1 ? TimeFormatter.format(position) : "0:00");

        if (audioService.isPlaying() && currentTimeView != null)
        {
          currentTimeView.removeCallbacks(progressRunnable);
          currentTimeView.postDelayed(progressRunnable, 1000L);
        }
      }
      else
      {
        setCurrentTime("0:00");
      }

      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  /**
   * Hands the current list to the manager through its static slot before sending SAVE.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent(BROADCAST_MANAGER_SAVE_INTENT, null, this, Radio97964_PlaylistManager.class);
    intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", "Radio97964_playlist.json");
    Radio97964_PlaylistManager.setLoadedPlaylist(playlist);
    startService(intent);
  }

  /**
   * Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
   */
  @Override
  public void onItemClick(int itemIndex)
  {
    if (itemIndex < 0)
      return;

    playTrack(itemIndex);
    analyticsEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Each entry uses its group id for the action and its item id for the track index, which
   * onContextItemSelected decodes. The groups are 6 for info, 1 for ringtone, 2 for notification
   * sound, 3 for alarm sound and 4 for share.
   */
  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int trackIndex)
  {
    if (playlist != null && playlist.isValidIndex(trackIndex))
    {
      AudioItem item = playlist.getItem(trackIndex);
      if (item != null)
      {
        menu.setHeaderTitle(item.title);
        menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
      }
      else
        menu.setHeaderTitle(R.string.audio_context_menu_title);

      if (ringtoneAllowed && hasCellService())
        menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);

      if (notificationAllowed)
        menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);

      if (alarmAllowed)
        menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);

      if (shareAllowed)
        menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
    }
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Radio97964_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Radio";
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  /**
   * Parent activity class names come from the activity_000_classes resource array.
   */
  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected boolean isParentReachable()
  {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  /**
   * Only code 50 is handled here. When writing settings is now allowed and a tone request is
   * pending, the flow continues into the storage permission step. Otherwise the pending request is
   * dropped.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == REQUEST_CODE_WRITE_SETTINGS)
    {
      if (canWriteSettings())
      {
        if (pendingRequestCode != -1 && pendingTrackIndex != -1)
          requestToneWriteAccess(pendingRequestCode, pendingTrackIndex);
      }
      else
      {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * Play installs this screen's list and sends its current index, or 0 with no list. Previous and
   * next go to the service only when it holds this list. Otherwise they just move this list's
   * current index and redraw the rows, without starting playback.
   */
  @Override
  public void onClick(View view)
  {
    if (view == null)
      return;

    int id = view.getId();
    if (id == R.id.play)
    {
      if (audioService != null)
      {
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        playIntent.putExtra("com.ixlevan.usaflorida.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
        playIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 3);
        startService(playIntent);
        analyticsEventName();
        getActivityTitleForAnalytics();
      }
    }
    else if (id == R.id.pause)
    {
      if (audioService != null)
        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
    }
    else if (id == R.id.stop)
    {
      if (audioService != null)
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
    }
    else if (id == R.id.prev)
    {
      if (isCurrentPlaylist())
      {
        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
        return;
      }
      if (playlist != null)
      {
        playlist.previous();
        RecyclerView.Adapter adapter = trackList.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
    else if (id == R.id.next)
    {
      if (isCurrentPlaylist())
      {
        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        return;
      }
      if (playlist != null)
      {
        playlist.next(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = trackList.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
    else if (id == R.id.indicator_shuffle)
    {
      // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast for the new state.
      if ((playlist != null ? playlist.shuffleMode : currentPlaylistMode()) == Playlist.ShuffleMode.SEQUENTIAL)
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      else
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    }
    else if (id == R.id.indicator_repeat)
    {
      // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no playlist it counts as
      // OFF, so the next mode is ONE_TRACK.
      Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
      switch (repeatMode)
      {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;
        default:
          break;
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int trackIndex = item.getItemId();
    // The item id is the track index and the group id is the action, as set in
    // onCreateItemContextMenu. An id of -1 is not one of these items and goes to super.
    if (trackIndex == -1)
      return super.onContextItemSelected(item);

    int groupId = item.getGroupId();
    // Info stores the item and shows the progress dialog, and onPrepareDialog then starts the
    // fetch.
    if (groupId == 6) // INFO.
    {
      if (playlist != null)
      {
        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem != null)
        {
          pendingTrack = audioItem;
          showDialog(TRACK_INFO_PROGRESS_ID);
        }
      }
      return true;
    }

    switch (groupId)
    {
      case 1: // RINGTONE.
      {
        if (ringtoneAllowed)
        {
          if (canWriteSettings())
            requestToneWriteAccess(REQUEST_CODE_WRITE_SETTINGS_FOR_RINGTONE, trackIndex);
          else
            requestWriteSettingsPermission(REQUEST_CODE_WRITE_SETTINGS_FOR_RINGTONE, trackIndex);
        }
        break;
      }
      case 2: // NOTIFICATION SOUND.
      {
        if (notificationAllowed)
        {
          if (canWriteSettings())
            requestToneWriteAccess(REQUEST_CODE_WRITE_SETTINGS_FOR_NOTIFICATION, trackIndex);
          else
            requestWriteSettingsPermission(REQUEST_CODE_WRITE_SETTINGS_FOR_NOTIFICATION, trackIndex);
        }
        break;
      }
      case 3: // ALARM SOUND.
      {
        if (alarmAllowed)
        {
          if (canWriteSettings())
            requestToneWriteAccess(REQUEST_CODE_WRITE_SETTINGS_FOR_ALARM, trackIndex);
          else
            requestWriteSettingsPermission(REQUEST_CODE_WRITE_SETTINGS_FOR_ALARM, trackIndex);
        }
        break;
      }
      case 4: // SHARE.
      {
        if (shareAllowed)
        {
          Intent shareIntent = null;
          if (playlist != null)
          {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null)
            {
              // An empty description falls back to the station name for stationId.
              String title = describeTrack(audioItem);
              if (title.length() == 0)
                title = getString(R.string.listening_to, StationNames.getName(this, stationId));

              shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, title);
            }
            else
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
          else
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

          if (shareIntent != null)
            startActivity(shareIntent);
        }
        break;
      }
      // Download and play applies only to remote items that are not live streams. The play intent
      // carries the track, the playlist id, the manager's action prefix, the title and a pending
      // load intent for the playlist file. It is wrapped in a PendingIntent, and the download is
      // started on the bound cache service or, without one, through a DOWNLOAD intent.
      case 11: // DOWNLOAD AND PLAY
      {
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(trackIndex);

          // Only allow download/play of cacheable sources that are not live.
          if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
          {
            // Intents that differ only in extras match the same PendingIntent, so a new request
            // code for each call keeps earlier ones from being reused with old extras.
            int requestCode = IdGenerator.next();
            Playlist sourceList = playlist;
            String title = audioItem.title;
            Intent playIntent = new Intent("com.ixlevan.usaflorida.audio.action.PLAY", null, this, AudioService.class);
            playIntent.putExtra("com.ixlevan.usaflorida.extra.TRACK_INDEX", trackIndex);
            playIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 3);
            if (sourceList != null)
              playIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYLIST_ID", sourceList.id);
            playIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYLIST_MANAGER_PREFIX", Radio97964_PlaylistManager.getActionPrefix());
            if (title != null && !title.isEmpty())
              playIntent.putExtra("com.ixlevan.usaflorida.extra.TITLE", title);

            Intent loadIntent = Radio97964_PlaylistManager.createLoadIntent(this, "Radio97964_playlist.json");
            playIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

            // Plays the track once it has been downloaded.
            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
            if (pendingIntent != null)
            {
              if (cacheService != null)
              {
                cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
              }
              else
              {
                Intent cacheIntent = new Intent("com.ixlevan.usaflorida.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("com.ixlevan.usaflorida.extra.FROM_URI", audioItem.uri);
                cacheIntent.putExtra("com.ixlevan.usaflorida.extra.AUTOPLAY", true);
                cacheIntent.putExtra("com.ixlevan.usaflorida.extra.AUTOPLAY_INTENT", pendingIntent);
                startService(cacheIntent);
              }
              analyticsEventName();
              getActivityTitleForAnalytics();
            }
            else
            {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
        }
        break;
      }
      // Plain download uses the same remote, non-live check but no play intent: the bound service
      // downloads directly, or a DOWNLOAD intent is sent with AUTOPLAY false.
      case 12: // DOWNLOAD
      {
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(trackIndex);
          if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
          {
            if (cacheService == null)
            {
              Intent intent = new Intent("com.ixlevan.usaflorida.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.ixlevan.usaflorida.extra.FROM_URI", audioItem.uri);
              intent.putExtra("com.ixlevan.usaflorida.extra.AUTOPLAY", false);
              startService(intent);
            }
            else
            {
              cacheService.download(audioItem.uri);
            }
          }
        }
        break;
      }
      // Delete needs a bound cache service and does nothing without one.
      case 13: // DELETE
      {
        if (playlist != null && cacheService != null)
        {
          AudioItem audioItem = playlist.getItem(trackIndex);
          if (audioItem != null)
            cacheService.deleteEntry(audioItem.uri);
        }
        break;
      }
      case 14: // PLAY
      case 15: // RESUME
      {
        playTrack(trackIndex);
        analyticsEventName();
        getActivityTitleForAnalytics();
        break;
      }
      case 16: // PAUSE
      {
        // Pause and stop act only when the service holds this list and the chosen row is its
        // current track.
        if (audioService != null && playlist != null
            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
        {
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        break;
      }
      case 17: // STOP
      {
        if (audioService != null && playlist != null
            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
        {
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        break;
      }
      // When the row is the service's current track, the service is reset too. In either case, 0
      // is written through setEntryInt for the track's uri when a cache service is bound. The rows
      // are redrawn only if something was written or reset.
      case 18: // RESET
      {
        if (audioService != null && playlist != null)
        {
          boolean updated = false;
          if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
          {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            audioService.reset();
            if (cacheService != null)
              cacheService.setEntryInt(playlist.getUri(trackIndex), 0);
            updated = true;
          }
          else if (cacheService != null)
          {
            cacheService.setEntryInt(playlist.getUri(trackIndex), 0);
            updated = true;
          }
          if (updated)
          {
            RecyclerView.Adapter adapter = trackList.getAdapter();
            if (adapter != null)
              adapter.notifyDataSetChanged();
          }
        }
        break;
      }
      // Without a bound cache service, removal is sent as a DELETE intent to the cache service.
      case 19: // UNDOWNLOAD AND REMOVE
      {
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(trackIndex);
          if (audioItem != null)
          {
            if (cacheService == null)
            {
              Intent intent = new Intent("com.ixlevan.usaflorida.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.ixlevan.usaflorida.extra.FROM_URI", audioItem.uri);
              startService(intent);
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
        return super.onContextItemSelected(item);
    }

    return true;
  }

  /**
   * Sets the toolbar title, inflates the controls layout into the stub and wires play, pause and
   * stop. It sets up the list and the station id, then restores the Bundle and reads the autoplay
   * extras. It then builds or requests the playlist and finishes with volume stream, ads, rotation
   * and colours.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Radio97964_activity_title);

    // Replace ViewStub with custom layout.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null)
    {
      stub.setLayoutResource(R.layout.radio_controls);
      // NO_ID lets the inflated layout keep its own root id instead of taking one from the stub.
      stub.setInflatedId(View.NO_ID);
      View controlsView = stub.inflate();
      if (controlsView == null)
        stub.setVisibility(View.GONE);
    }

    if (playButton == null)
      playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null)
      playButton.setOnClickListener(this);

    if (pauseButton == null)
      pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null)
      pauseButton.setOnClickListener(this);

    if (stopButton == null)
      stopButton = (ImageButton) findViewById(R.id.stop);
    if (stopButton != null)
      stopButton.setOnClickListener(this);

    trackList = (RecyclerView) findViewById(R.id.recycler);
    trackList.setHasFixedSize(true);

    listLayoutManager = new LinearLayoutManager(this);
    trackList.setLayoutManager(listLayoutManager);

    if (stationId == -1)
      stationId = StationNames.getDefaultId(this);

    boolean getTrackInfoPending = false;
    if (savedInstanceState != null)
    {
      showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);

      lastHtmlUrl = savedInstanceState.getString(STATE_LAST_HTML_URL);
      pendingTrack = (AudioItem) savedInstanceState.getParcelable(STATE_PENDING_INFO_TRACK);

      // A saved pending track means a fetch was interrupted, which also makes the load below use
      // an age limit of 0.
      getTrackInfoPending = (pendingTrack != null);

      trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
      trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
      trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
      trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
      trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
      trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
      trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);

      statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
      if (statusText != null)
        setTrackTitle(statusText);

      refreshProgressPending = savedInstanceState.getBoolean(STATE_START_REFRESH_PROGRESS);
      needRefresh = savedInstanceState.getBoolean(STATE_NEED_REFRESH);
      playlistExpandable = savedInstanceState.getBoolean(STATE_IS_EXPANDABLE);
    }

    boolean fromNotification = false;
    Intent intent = getIntent();
    if (intent != null)
    {
      // getIntExtra yields -1 when the extra is absent, and a recreated activity ignores the extra
      // so rotation does not start playback again.
      autoPlayTrackIndex = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    }

    autoPlayPending = ((savedInstanceState == null) && !fromNotification);

    // When the manager is already loading or expanding, no second request is sent. A fresh create
    // recomputes the expandable flag, while a recreated one keeps the restored values.
    if (!Radio97964_PlaylistManager.isLoadingOrExpanding(this))
    {
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio97964_track_types, R.array.Radio97964_track_files);

      if (playlistExpandable)
      {
        needRefresh = true;
        loadPlaylist(showingTrackInfo || getTrackInfoPending ? 0L : 86400000L); // One day in milliseconds.
      }
      else
      {
        // Non-expandable tracks are built directly from the four resource arrays, with no round
        // trip through the manager.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio97964/radio_playlist_47";
        Playlist.PlaylistExpander filled = expander.addTracks(this, R.array.Radio97964_track_files,
            R.array.Radio97964_track_titles, R.array.Radio97964_track_descriptions, R.array.Radio97964_track_types);
        filled.source = Playlist.PlaylistSource.AUTOMATIC;
        filled.shuffleMode = currentPlaylistMode();
        filled.repeatMode = Playlist.RepeatMode.OFF;
        filled.ownerClassName = getClass().getName();
        playlist = filled.build();

        updateList();
      }
    }
    else
    {
      if (savedInstanceState == null)
        needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio97964_track_types, R.array.Radio97964_track_files);

      // Show refreshing progress if we are currently expanding the playlist.
      if (Radio97964_PlaylistManager.isExpanding(this))
        startRefreshAnimation();
    }

    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null)
      lastRotation = display.getRotation();
    applyThemeColors(-1);
  }

  /**
   * Builds the two managed dialogs. OK or cancel on the info dialog clears showingTrackInfo, so a
   * recreated activity does not show it again. Cancelling the progress dialog cancels a running
   * fetch and removes the dialog, but does nothing once the task has already been cleared.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog;

    switch (id)
    {
      case TRACK_INFO_DIALOG_ID:
      {
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

        dialog = new android.support.v7.app.AlertDialog.Builder(this)
          .setTitle(R.string.track_info_dialog_title)
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
              showingTrackInfo = false;
            }
          })
          .setOnCancelListener(new DialogInterface.OnCancelListener()
          {
            @Override
            public void onCancel(DialogInterface dialog)
            {
              showingTrackInfo = false;
            }
          })
          .create();
        break;
      }
      case TRACK_INFO_PROGRESS_ID:
      {
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            if (infoTask != null)
            {
              infoTask.cancel(true);
              infoTask = null;
              pendingTrack = null;
              removeDialog(TRACK_INFO_PROGRESS_ID);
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
   * The share action is either forced onto the toolbar with its icon or removed. The refresh
   * action is kept only when needRefresh is set, and an animation requested earlier starts as soon
   * as the item exists.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);

    if (shareVisible)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if (shareItem != null)
        {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
      menu.removeItem(R.id.share);

    if (needRefresh)
    {
      refreshItem = menu.findItem(R.id.refresh);

      // A refresh was requested before the action existed; start the animation now.
      if (refreshProgressPending)
        startRefreshAnimation();
    }
    else
    {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * Cancels a running info fetch so its result is not delivered to a destroyed screen. Unbinding
   * already happened in onStop.
   */
  @Override
  public void onDestroy()
  {
    if (infoTask != null)
    {
      infoTask.cancel(true);
      infoTask = null;
    }
    pendingTrack = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled;

    switch (item.getItemId())
    {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;

      case R.id.refresh:
      {
        saveListPosition();
        startPlaylistExpansion();
        analyticsEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      }

      case R.id.repeat_mode_all:
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        else
          handled = false;
        break;

      case R.id.repeat_mode_off:
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        else
          handled = false;
        break;

      case R.id.repeat_mode_single:
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        else
          handled = false;
        break;

      // Prefers the service's now-playing text unless it is the no_track placeholder, and appends
      // the uri when the current item is remote. Without a service track, it describes this list's
      // current item. An empty result falls back to the station name. The service text is used
      // even when the service is playing another list.
      case R.id.share:
      {
        String title = "";
        if (audioService != null && audioService.hasTrack())
        {
          String trackTitle = audioService.getNowPlayingText();
          if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
            title = getString(R.string.listening_to, trackTitle);

          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.isRemote())
          {
            if (title.length() > 0)
              title += " ";
            title += currentItem.uri;
          }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1)
        {
          title = describeTrack(playlist.getCurrentItem());
        }

        if (title.length() == 0)
          title = getString(R.string.listening_to, StationNames.getName(this, stationId));

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, title);
        startActivity(shareIntent);
        handled = true;
        break;
      }

      // handled stays false for the shuffle items, so super.onOptionsItemSelected also receives
      // them.
      case R.id.shuffle_mode_off:
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;

      case R.id.shuffle_mode_on:
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;

      case R.id.stop:
        if (audioService != null)
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        handled = true;
        break;

      default:
        handled = false;
        break;
    }

    return handled || super.onOptionsItemSelected(item);
  }

  @Override
  public void onPause()
  {
    super.onPause();
    // The list position is saved on every pause, so restoreListPosition finds it on the next
    // updateList.
    saveListPosition();
    retainingInstance = false;
  }

  /**
   * For the info dialog, each of the five sections shows its heading, divider and text only when
   * the text is non-empty, and otherwise hides all three. For the progress dialog, it starts the
   * fetch that fits the pending item.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);

    if (id == TRACK_INFO_DIALOG_ID)
    {
      if (showingTrackInfo && trackInfoView != null)
      {
        TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (titleText != null)
        {
          String msg = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
          titleText.setText(msg);
        }

        boolean hasArtist = (trackInfoArtist != null && trackInfoArtist.length() > 0);
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
        if (hasArtist)
        {
          if (artistHeading != null)
            artistHeading.setVisibility(View.VISIBLE);
          if (artistLine != null)
            artistLine.setVisibility(View.VISIBLE);
          if (artistText != null)
          {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (artistHeading != null)
            artistHeading.setVisibility(View.GONE);
          if (artistLine != null)
            artistLine.setVisibility(View.GONE);
          if (artistText != null)
            artistText.setVisibility(View.GONE);
        }

        boolean hasAlbum = (trackInfoAlbum != null && trackInfoAlbum.length() > 0);
        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
        if (hasAlbum)
        {
          if (albumHeading != null)
            albumHeading.setVisibility(View.VISIBLE);
          if (albumLine != null)
            albumLine.setVisibility(View.VISIBLE);
          if (albumText != null)
          {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (albumHeading != null)
            albumHeading.setVisibility(View.GONE);
          if (albumLine != null)
            albumLine.setVisibility(View.GONE);
          if (albumText != null)
            albumText.setVisibility(View.GONE);
        }

        boolean hasYear = (trackInfoYear != null && trackInfoYear.length() > 0);
        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
        if (hasYear)
        {
          if (yearHeading != null)
            yearHeading.setVisibility(View.VISIBLE);
          if (yearLine != null)
            yearLine.setVisibility(View.VISIBLE);
          if (yearText != null)
          {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (yearHeading != null)
            yearHeading.setVisibility(View.GONE);
          if (yearLine != null)
            yearLine.setVisibility(View.GONE);
          if (yearText != null)
            yearText.setVisibility(View.GONE);
        }

        boolean hasShoutcast = (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0);
        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if (hasShoutcast)
        {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.VISIBLE);
          if (shoutcastLine != null)
            shoutcastLine.setVisibility(View.VISIBLE);
          if (shoutcastText != null)
          {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.GONE);
          if (shoutcastLine != null)
            shoutcastLine.setVisibility(View.GONE);
          if (shoutcastText != null)
            shoutcastText.setVisibility(View.GONE);
        }

        boolean hasDescription = (trackInfoDescription != null && trackInfoDescription.length() > 0);
        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
        if (hasDescription)
        {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(View.VISIBLE);
          if (descriptionLine != null)
            descriptionLine.setVisibility(View.VISIBLE);
          if (descriptionText != null)
          {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);

            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
              // Posted so the scroll runs after the dialog has laid out the new text. Scrolling
              // earlier would be limited by the old content height.
              scrollView.post(new Runnable()
              {
                @Override
                public void run()
                {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
        else
        {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(View.GONE);
          if (descriptionLine != null)
            descriptionLine.setVisibility(View.GONE);
          if (descriptionText != null)
            descriptionText.setVisibility(View.GONE);
        }
      }
    }
    else if (id == TRACK_INFO_PROGRESS_ID)
    {
      // Get track info for previously selected track.
      final AudioItem item = pendingTrack;

      if (item != null)
      {
        // Live streams are queried by StreamInfoTask only when the uri differs from lastHtmlUrl.
        // Otherwise the result dialog opens at once with empty stream info.
        if (item.type.isLiveStream())
        {
          if (isDifferentHtml(item.uri))
          {
            pendingTrack = item;

            StreamInfoTask task = new StreamInfoTask(new Radio97964StreamInfoListener(this, item));
            infoTask = task;
            task.execute(new String[] {item.uri});
            return;
          }
          showTrackInfo(item, TrackInfo2.empty());
          return;
        }

        pendingTrack = item;

        TrackInfoCallback listener = new Radio97964TrackInfoCallback(this, item);

        if (item.isAsset())
        {
          AssetMetadataTask task = new AssetMetadataTask(listener);
          infoTask = task;
          try
          {
            String assetName = item.uri;
            String folderName = playlist != null ? playlist.folder : null;
            // For example, folder "Radio97964" and uri "a.mp3" give "Radio97964/a.mp3", and a null
            // or empty folder gives "a.mp3".
            String assetPath = (folderName != null && !"".equals(folderName)) ? folderName + "/" + assetName : assetName;
            // openFd throws for assets stored compressed in the package, and the catch then clears
            // the task and the pending track before posting the fallback.
            task.execute(new AssetFileDescriptor[] {getAssets().openFd(assetPath)});
            return;
          }
          catch (IOException e)
          {
            e.printStackTrace();
            infoTask = null;
            pendingTrack = null;
            if (handler != null)
            {
              handler.post(new Radio97964ShowInfoRunnable(this, item));
            }
            return;
          }
        }

        // Any other item, neither live nor an asset, has its metadata read from its uri by
        // StreamMetadataTask.
        StreamMetadataTask task = new StreamMetadataTask(listener);
        infoTask = task;
        task.execute(new String[] {item.uri});
        return;
      }

      // With no pending track, the progress dialog is closed with a toast.
      if (handler != null)
      {
        handler.post(new Radio97964ErrorRunnable(this));
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * The track comes from pendingTrackIndex stored before the request, not from the result. An
   * empty grantResults, as from an interrupted request, counts as denied. The pending values are
   * cleared in every case.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
      case REQUEST_CODE_WRITE_SETTINGS_FOR_RINGTONE:
      {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          setAsTone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        break;
      }
      case REQUEST_CODE_WRITE_SETTINGS_FOR_NOTIFICATION:
      {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          setAsTone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
      }
      case REQUEST_CODE_WRITE_SETTINGS_FOR_ALARM:
      {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          setAsTone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        break;
      }
      default:
      {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
      }
    }
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Runs only for expandable lists, after a stop. An EXPANDED status triggers a new expansion,
   * SAVED reloads with the one-day limit, and any other status does nothing.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();

    if (playlistExpandable)
    {
      AdManager.refresh();
      PlaylistStatus status = Radio97964_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        startPlaylistExpansion();
        return;
      }
      if (status == PlaylistStatus.SAVED)
        loadPlaylist(86400000L); // One day in milliseconds.
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onResume()
  {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * The scroll offset is read from the live dialog only while it is showing. Otherwise the key is
   * not written, and onCreate reads it back as 0.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);

    if (pendingTrack != null)
      outState.putParcelable(STATE_PENDING_INFO_TRACK, pendingTrack);

    outState.putString(STATE_LAST_HTML_URL, lastHtmlUrl);

    outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null)
    {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
      }
    }
    outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
    outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
    outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
    outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
    outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
    outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

    outState.putBoolean(STATE_START_REFRESH_PROGRESS, refreshProgressPending);
    outState.putBoolean(STATE_NEED_REFRESH, needRefresh);
    outState.putBoolean(STATE_IS_EXPANDABLE, playlistExpandable);
    outState.putString(STATE_STATUS_TEXT, statusText);
  }

  /**
   * Binds the audio service with the START action, stores the cache bind result, and registers
   * each receiver once on LocalBroadcastManager, so only in-process broadcasts arrive.
   * updatePlaybackUi here uses whatever service reference remains, which stays null until the
   * first connection.
   */
  @Override
  public void onStart()
  {
    super.onStart();

    playerMode = PodcastPreferences.getPlayerType(this);

    if (!serviceBound && !serviceBinding)
    {
      serviceBinding = true;
      Intent intent = new Intent("com.ixlevan.usaflorida.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 3);
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }

    if (!cacheBound)
      cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

    if (receiver == null)
    {
      IntentFilter filter = new IntentFilter("com.ixlevan.usaflorida.broadcast.STATE_CHANGED");
      filter.addAction("com.ixlevan.usaflorida.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.ixlevan.usaflorida.broadcast.POSITION_CHANGED");
      filter.addAction("com.ixlevan.usaflorida.broadcast.TRACK_CHANGED");
      filter.addAction("com.ixlevan.usaflorida.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      receiver = new AudioServiceReceiver();
      if (receiver != null)
        broadcastManager.registerReceiver(receiver, filter);
    }

    if (ringtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.ixlevan.usaflorida.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.ixlevan.usaflorida.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null)
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
    }

    if (plReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.ixlevan.usaflorida.Radio97964.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.ixlevan.usaflorida.Radio97964.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.ixlevan.usaflorida.Radio97964.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.ixlevan.usaflorida.Radio97964.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.ixlevan.usaflorida.Radio97964.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      plReceiver = new PlaylistManagerReceiver();
      if (plReceiver != null)
        broadcastManager.registerReceiver(plReceiver, filter);
    }

    updatePlaybackUi();
  }

  /**
   * The list is saved before unbinding, unless the manager is already saving or expanding. Cached
   * title and seek bar views are dropped so the next updatePlaybackUi reads the title afresh. The
   * refresh animation is stopped and its pending flag cleared.
   */
  @Override
  public void onStop()
  {
    super.onStop();

    if (playlistExpandable && !Radio97964_PlaylistManager.isSavingOrExpanding(this))
      savePlaylist();

    if (cacheTask != null)
    {
      cacheTask.cancel(true);
      cacheTask = null;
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

    if (receiver != null)
    {
      broadcastManager.unregisterReceiver(receiver);
      receiver = null;
    }

    if (ringtoneReceiver != null)
    {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if (plReceiver != null)
    {
      broadcastManager.unregisterReceiver(plReceiver);
      plReceiver = null;
    }

    stopBlinking();
    if (currentTimeView != null)
      currentTimeView.removeCallbacks(progressRunnable);

    trackTitleView = null;
    seekBar = null;

    stopRefreshAnimation();
  }

  @Override
  protected void onToolbarSwatchReady(int iconColor, int textColor)
  {
    // An iconColor of -1 leaves the controls background unchanged, and applyThemeColors then
    // handles a textColor of -1 by reading the theme.
    if (iconColor != -1)
    {
      toolbarColor = iconColor;

      // Reset the music player control background color.
      LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
      if (layout != null)
        layout.setBackgroundColor(toolbarColor);
    }

    applyThemeColors(textColor);
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.ixlevan.usaflorida.SetRingtoneService.RINGTONE_SET".equals(action))
      {
      }
      else if ("com.ixlevan.usaflorida.SetRingtoneService.ERROR".equals(action))
      {
      }
    }
  }

  /**
   * Handles the playlist manager's replies. A loaded list is installed with repeat OFF and the
   * current shuffle mode, synced to the service, shown and saved again. A missing saved list
   * triggers expansion. An expanded list is installed the same way without saving here, since the
   * expand request asked the manager to save.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.ixlevan.usaflorida.Radio97964.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Computed before playlist is replaced, so it compares the service's list with the list
        // this screen showed before the load.
        boolean transferPlaylist = (audioService != null) && (audioService.getPlaylist() == null ||
                                                               audioService.getPlaylist().isSameAs(playlist));
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = currentPlaylistMode();
        Playlist loadedPlaylist = Radio97964_PlaylistManager.getLoadedPlaylist();
        if (loadedPlaylist != null)
        {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          updateList();
          savePlaylist();

          if (transferPlaylist)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }

          updatePlaybackUi();
          if (audioService != null && isCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
            startBlinking();
        }
      }
      else if ("com.ixlevan.usaflorida.Radio97964.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        startPlaylistExpansion();
      }
      else if ("com.ixlevan.usaflorida.Radio97964.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        boolean transferPlaylist = (audioService != null) && (audioService.getPlaylist() == null ||
                                                               audioService.getPlaylist().isSameAs(playlist));
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = currentPlaylistMode();
        Playlist loadedPlaylist = Radio97964_PlaylistManager.getLoadedPlaylist();
        if (loadedPlaylist != null)
        {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          updateList();

          if (transferPlaylist)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        // The animation stops even when the manager's loaded playlist is null.
        stopRefreshAnimation();
      }
      else if ("com.ixlevan.usaflorida.Radio97964.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
      }
      else if ("com.ixlevan.usaflorida.Radio97964.PlaylistManager.broadcast.ERROR".equals(action))
      {
        String status = intent.getStringExtra("com.ixlevan.usaflorida.PlaylistManager.extra.STATUS");
        if (status != null)
        {
          // The status extra is a PlaylistStatus name, and only ERROR_EXPANDING changes the UI.
          PlaylistStatus error = PlaylistStatus.valueOf(status);
          switch (error)
          {
            case ERROR_EXPANDING:
              stopRefreshAnimation();
              break;
            default:
              break;
          }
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
   * Ignores every broadcast unless the service holds this screen's list. State changes update
   * title, time, buttons and blinking, then restart the cache sync and redraw the rows. Position
   * and now-playing broadcasts update the time and title.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if (!isCurrentPlaylist())
        return;

      if ("com.ixlevan.usaflorida.broadcast.STATE_CHANGED".equals(action))
      {
        String stateString = intent.getStringExtra("com.ixlevan.usaflorida.extra.STATE");
        intent.getIntExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 0);
        switch (AudioService.PlaybackState.valueOf(stateString))
        {
          case Preparing:
            if (audioService != null)
              setTrackTitle(audioService.getNowPlayingText());
            updatePlayPauseButtons(true);
            stopBlinking();
            if (seekBar != null)
              seekBar.setProgress(0);
            setCurrentTime("0:00");
            break;

          case Stopped:
            resetSeekBar();
            updatePlayPauseButtons(false);
            stopBlinking();
            // Clears the title unless it already shows the no_track placeholder.
            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
              setTrackTitle("");
            break;

          case Playing:
            updatePlaybackUi();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;

          case Paused:
            updatePlayPauseButtons(false);
            startBlinking();
            break;

          default:
            break;
        }

        if (cacheService != null)
        {
          // Cancelling the previous task makes its onPostExecute skip the redraw, so only the
          // newest sync refreshes the rows.
          if (cacheTask != null)
          {
            cacheTask.cancel(true);
          }
          cacheTask = new CacheSyncTask();
          cacheTask.owner = Radio97964.this;
          cacheTask.execute();
        }

        RecyclerView.Adapter adapter = trackList.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else if ("com.ixlevan.usaflorida.broadcast.POSITION_CHANGED".equals(action))
      {
        if (seekBar != null)
        {
          int millisecs = intent.getIntExtra("com.ixlevan.usaflorida.extra.SEEK_POSITION", 0);
          seekBar.setProgress(millisecs);
          setCurrentTime(TimeFormatter.format(millisecs));
        }
        else
        {
          // The seek position extra is in milliseconds and defaults to 0 when absent.
          int millisecs = intent.getIntExtra("com.ixlevan.usaflorida.extra.SEEK_POSITION", 0);
          setCurrentTime(TimeFormatter.format(millisecs));
        }
      }
      else if ("com.ixlevan.usaflorida.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        // Null or empty text becomes the no_track placeholder. A real title arriving while the
        // service is stopped and a real title is already shown is blanked instead.
        String nowPlaying = intent.getStringExtra("com.ixlevan.usaflorida.extra.NOW_PLAYING_TEXT");
        if (nowPlaying != null && nowPlaying.length() != 0)
        {
          if (audioService != null &&
              audioService.getState() == AudioService.PlaybackState.Stopped &&
              statusText != null && !statusText.equals(getString(R.string.no_track)))
            nowPlaying = "";
        }
        else
          nowPlaying = getString(R.string.no_track);
        setTrackTitle(nowPlaying);
      }
      else if ("com.ixlevan.usaflorida.broadcast.TRACK_CHANGED".equals(action))
      {
      }
      else if ("com.ixlevan.usaflorida.broadcast.ERROR".equals(action))
      {
        // Service errors are shown in place of the track title.
        String msg = intent.getStringExtra("com.ixlevan.usaflorida.extra.ERROR_MESSAGE");
        if (msg != null)
          setTrackTitle(msg);
      }
    }
  }

  // Reconciles the cache entries of the playlist's tracks with the files on disk and the player state.
  final class CacheSyncTask extends AsyncTask<Object[], Void, Boolean>
  {
    /**
     * Set before execute. doInBackground reads the owner's playlist, service and cache service
     * from the background thread.
     */
    Radio97964 owner;

    @Override
    protected Boolean doInBackground(Object[]... params)
    {
      boolean changed = false;
      Playlist playlist = owner.playlist;
      AudioService audioService = owner.audioService;

      if (playlist != null && owner.cacheService != null)
      {
        boolean downloadAllowed = NetworkState.isDownloadAllowed();

        if (audioService != null)
        {
          // Four passes per loaded entry. Pinned entries whose file is gone lose the flag.
          // Unpinned DOWNLOADED entries get the flag if the file exists, and otherwise fall back
          // to NONE. QUEUED remote, non-live items are downloaded when the network allows it.
          // PLAYING or STREAMING on any row other than the service's current one becomes STOPPED.
          boolean trackInPlaylist = playlist.isSameAs(audioService.getPlaylist());
          // AudioItem.empty() as the current item means no row matches when the service plays
          // another list.
          AudioItem currentItem = trackInPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

          int trackCount = playlist.size();
          for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); ++trackIndex)
          {
            AudioItem item = playlist.getItem(trackIndex);
            if (item == null)
              continue;

            String uri = item.uri;

            boolean isCurrent = item.isSameAs(currentItem);
            if (owner.cacheService.isLoaded(uri))
            {
              CacheItem entry = owner.cacheService.getCacheItem(uri);
              // Validate file system entries.
              if (entry.pinned)
              {
                if (!owner.cacheFileExists(entry.fileName))
                {
                  owner.cacheService.setEntryFlag(uri, false);
                  changed = true;
                }
              }
              else if (entry.state == CacheItem.CacheState.DOWNLOADED)
              {
                if (owner.cacheFileExists(entry.fileName))
                  owner.cacheService.setEntryFlag(uri, true);
                else
                  owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                // changed is set whenever an unpinned downloaded entry is seen, even if its flag
                // was already set, so the rows are redrawn.
                changed = true;
              }

              // Validate playback states.
              CacheItem.CacheState state = entry.state;
              if (downloadAllowed && state == CacheItem.CacheState.QUEUED)
              {
                if (item.isRemote() && !item.type.isLiveStream())
                  owner.cacheService.download(item.uri);
              }
              else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!trackInPlaylist || !isCurrent))
              {
                owner.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                changed = true;
              }
            }

            // The current row mirrors the service: STREAMING or PLAYING while playing, PAUSED
            // while paused, and unchanged in any other state. For example, if the service streams
            // track 3 and track 1 still reads PLAYING, track 3 becomes STREAMING and track 1
            // becomes STOPPED.
            if (trackInPlaylist && isCurrent)
            {
              CacheItem.CacheState cacheState;
              if (audioService.isPlaying())
                cacheState = audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
              else if (audioService.isPaused())
                cacheState = CacheItem.CacheState.PAUSED;
              else
                continue;

              owner.cacheService.setStatus(uri, cacheState);
              changed = true;
            }
          }
        }
        else
        {
          // Without a service, only the file checks run, and playback states are left untouched.
          int trackCount = playlist.size();
          for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); ++trackIndex)
          {
            AudioItem item = playlist.getItem(trackIndex);
            if (item == null)
              continue;

            String uri = item.uri;
            if (owner.cacheService.isLoaded(uri))
            {
              CacheItem entry = owner.cacheService.getCacheItem(uri);
              if (entry.pinned)
              {
                if (owner.cacheFileExists(entry.fileName))
                  continue;
                owner.cacheService.setEntryFlag(uri, false);
              }
              else
              {
                if (entry.state != CacheItem.CacheState.DOWNLOADED)
                  continue;
                if (owner.cacheFileExists(entry.fileName))
                  owner.cacheService.setEntryFlag(uri, true);
                else
                  owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
              }
              changed = true;
            }
          }
        }
      }
      else if (playlist != null)
      {
        AudioCacheService service = owner.cacheService;
      }

      return changed;
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
      // The rows are redrawn only when the sync changed something and was not cancelled.
      if (!isCancelled() && result && owner.trackList != null)
      {
        RecyclerView.Adapter adapter = owner.trackList.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }

    @Override
    protected void onCancelled()
    {
    }
  }
}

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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
import java.lang.ref.WeakReference;

public class Radio97949 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
  /**
   * Set in audioConnection.onServiceConnected and cleared on disconnect and in onDestroy; nearly
   * every method checks it for null before talking to the service directly.
   */
  private AudioService audioService;
  /**
   * serviceBound turns true only once the connection arrives, while serviceBinding is raised just
   * before bindService; onStart tests both so a bind still in flight is not repeated, and onStop
   * unbinds when either is set.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  /**
   * Holds the return value of bindService, so it is true as soon as the bind was accepted, before
   * cacheConnection has delivered the service.
   */
  private boolean cacheBound;
  private AudioCacheService audioCacheService;
  private CacheLoadState cacheLoadState;

  private Playlist playlist;
  /**
   * Refreshed from PodcastPreferences each time onStart runs.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * Last background colour given by onToolbarSwatchReady, also painted behind the music controls.
   */
  private int toolbarColor;
  private SeekBar seekBar;

  private TextView trackTitleView;
  private TextView currentTimeView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  /**
   * -1 means no station chosen yet; onCreate then takes StationNames.getDefaultId, and the station
   * name is the share text fallback.
   */
  int stationId = -1;

  /**
   * The url compared by isNewHtml; a live stream whose uri equals it skips the network lookup and
   * shows empty info. It is kept in the Bundle under the "LastBad7Html" key.
   */
  volatile String lastBadUrl;
  private View trackInfoView;
  // Track info texts are kept so the info dialog can be filled in onPrepareDialog() and restored after a restart
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Vertical scroll of the info dialog; onSaveInstanceState reads it from the scroll view, and
   * onPrepareDialog scrolls back to it when a description is shown.
   */
  int trackInfoScrollY;

  /**
   * The running metadata task, cancelled by onDestroy and by cancelling the progress dialog, and
   * cleared by the listener callbacks once they report.
   */
  TrackInfoTask infoTask;
  /**
   * The item whose info is being fetched; it is non-null while progress dialog 3 is meant to be
   * up, and it is parcelled into the Bundle so the lookup restarts after a restore.
   */
  AudioItem gettingTrackInfoItem;
  /**
   * True from the moment info dialog 2 is shown until its OK button or a cancel clears it; saved
   * so a restored activity knows the dialog was open.
   */
  boolean showingTrackInfo;

  /**
   * The ringtone, notification and alarm flags start false, so onCreateItemContextMenu adds no
   * such entries; share starts true.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = true;
  /**
   * Decides in onCreateOptionsMenu whether the share action is pinned to the toolbar or removed.
   */
  private boolean shareMenuVisible = true;
  /**
   * Tint for the control icons and texts as ARGB; applyToolbarTheme replaces it with the theme's
   * or the swatch's text colour.
   */
  private int controlColor = 0xDFFFFFFF;
  private int controlColorAlt = 0xDFFFFFFF;
  /**
   * Both hold -1 when nothing is waiting; they carry the chosen sound type (1, 2 or 3) and row
   * across a permission request or a trip to the system settings screen, and every exit path
   * resets them.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;
  /**
   * One Toast is reused by showToast so a new message replaces the shown text instead of queueing
   * another toast.
   */
  private Toast toast = null;

  /**
   * Flipped by each blinkTimer tick; it says whether the next tick shows or hides the time text.
   */
  private boolean timeBlinkVisible = false;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  /**
   * At most one cache sync runs; a new state change cancels the old task first, and onStop cancels
   * it.
   */
  private CacheSyncTask cacheTask;
  /**
   * Created with the activity on the main thread, so runnables posted to it from the metadata
   * tasks run on the UI thread where dialogs may be touched.
   */
  private final Handler handler = new Handler();
  private LocalBroadcastManager broadcastManager;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Set only for a fresh launch that did not come from a notification; the first chance to play
   * with a connected service clears it.
   */
  private boolean autoPlayOnStart;
  /**
   * True when the track arrays need expanding by the playlist manager; it gates saving in onStop
   * and reloading in onRestart.
   */
  private boolean playlistExpandable;
  /**
   * Decides whether the refresh action stays in the options menu.
   */
  private boolean needRefreshAction;
  /**
   * Raised when a configuration-change instance is retained and lowered again in onPause.
   */
  private boolean retainingInstance;
  /**
   * Remembers that the refresh spinner was asked for before the menu item existed, so
   * onCreateOptionsMenu can start it.
   */
  private boolean startProgressOnReady;
  private MenuItem refreshMenuItem;
  private String statusText;

  /**
   * Display rotation when the activity was created.
   */
  private int lastRotation = -1;
  /**
   * Track index from the "AutoPlayTrack" extra, or -1; it is consumed once, either when the
   * service connects or when the playlist adapter is refreshed.
   */
  private int autoPlayTrackIndex = -1;
  private static boolean defaultEnabled = true;
  /**
   * Shared across instances; isParentReachable asks it whether the parent screen can be reached.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

  @Override
  public void onDestroy() {
    if (infoTask != null) {
      infoTask.cancel(true);
      infoTask = null;
    }

    gettingTrackInfoItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Radio97949_activity_title);

    // Replace empty ViewStub with chosen music_control layout
    final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

    if (stub != null) {
      stub.setLayoutResource(R.layout.radio_controls);
      stub.setInflatedId(View.NO_ID);
      View inflated = stub.inflate();

      if (inflated == null) {
        stub.setVisibility(View.GONE);
      }
    }

    // Initialize control buttons after the stub is loaded
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }

    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }

    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    
    if (stopButton == null) {
      stopButton = (ImageButton)findViewById(R.id.stop);
    }

    if (stopButton != null) {
      stopButton.setOnClickListener(this);
    }

    // The list has a fixed size and a vertical linear layout; the adapter is attached later in
    // refreshPlaylistAdapter once a playlist exists.
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (stationId == -1)
      stationId = StationNames.getDefaultId(this);
    
    boolean showTrackInfo = false;

    // These keys mirror the ones written in onSaveInstanceState; a restored status text is shown
    // again at once so the title survives rotation.
    if (savedInstanceState != null) {
      showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = showTrackInfo;
      lastBadUrl = savedInstanceState.getString("LastBad7Html");
      gettingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      // A lookup that was in progress when state was saved counts as showing info, which makes the
      // playlist load below run with a maximum age of 0.
      if (gettingTrackInfoItem != null)
        showTrackInfo = true;

      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null)
        setTrackTitle(statusText);

      startProgressOnReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    boolean fromNotification = false;
    Intent intent = getIntent();

    if (intent != null) {
      // The extra is read only on a fresh launch, so a rotation does not ask for the same track
      // again.
      autoPlayTrackIndex = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    }

    // Auto-play only when launched fresh and not from a notification
    autoPlayOnStart = (savedInstanceState == null && !fromNotification);

    // When the manager is idle, an expandable track list is loaded through the manager, and a
    // plain one is built here. For example, with info showing the load runs with max age 0;
    // otherwise with DateUtils.DAY_IN_MILLIS, one day.
    if (!Radio97949_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio97949_track_types, R.array.Radio97949_track_files);

      if (playlistExpandable) {
        needRefreshAction = true;
        schedulePlaylistLoad((showingTrackInfo || showTrackInfo) ? 0 : DateUtils.DAY_IN_MILLIS);
      } else {
        // Builds the playlist from the four resource arrays, in the order files, titles,
        // descriptions, types, sequential and without repeat, owned by this class, and shows it at
        // once.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio97949/radio_playlist_34";
        Playlist.PlaylistExpander tracks = expander.addTracks(this,
            R.array.Radio97949_track_files,
            R.array.Radio97949_track_titles,
            R.array.Radio97949_track_descriptions,
            R.array.Radio97949_track_types);
        tracks.source = Playlist.PlaylistSource.AUTOMATIC;
        tracks.shuffleMode = getPlaylistMode();
        tracks.repeatMode = Playlist.RepeatMode.OFF;
        tracks.ownerClassName = getClass().getName();
        playlist = tracks.build();
        refreshPlaylistAdapter();
      }
    } else {
      // The manager is already busy, so the result arrives later as a broadcast; only a fresh
      // start derives the flags here, and a running expansion shows the refresh spinner.
      if (savedInstanceState == null) {
        playlistExpandable = needRefreshAction = Playlist.isExpandable(this, R.array.Radio97949_track_types, R.array.Radio97949_track_files);
      }

      if (Radio97949_PlaylistManager.isExpanding(this))
        startRefreshAnimation();
    }

    // Makes the hardware volume keys change the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

    if (display != null)
      lastRotation = display.getRotation();

    // -1 tells applyToolbarTheme to take the text colour from the toolbar theme, because no swatch
    // is known yet.
    applyToolbarTheme(-1);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    
    inflater.inflate(R.menu.radio_list_options_menu, menu);
    
    if (shareMenuVisible) {
      MenuItem item = menu.findItem(R.id.share);
      
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);

      if (startProgressOnReady)
        startRefreshAnimation();
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;

    switch (item.getItemId()) {
      case R.id.refresh:
        saveListState();
        expandPlaylist();
        getEventTag();
        getActivityTitleForAnalytics();
        handled = true;

        break;
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;

        break;
      case R.id.stop:
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }

        handled = true;

        break;
      // The shuffle entries leave handled false, so the item is still passed to the base class
      // after the mode is set.
      case R.id.shuffle_mode_off:
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.shuffle_mode_on:
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }

        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }

        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }

        break;
      case R.id.share:
        // Share what the service is playing, otherwise the playlist's current item
        String nowPlaying = "";

        if (audioService != null && audioService.hasTrack()) {
          String titleText = audioService.getNowPlayingText();

          if (titleText != null && titleText.length() > 0 && !titleText.equals(getString(R.string.no_track)))
            nowPlaying = getString(R.string.listening_to, titleText);

          AudioItem currentItem = audioService.getCurrentItem();

          if (currentItem != null && currentItem.isRemote()) {
            if (nowPlaying.length() > 0)
              nowPlaying = nowPlaying + " ";

            nowPlaying = nowPlaying + currentItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          nowPlaying = formatNowPlaying(playlist.getCurrentItem());
        }

        // With nothing else to share, the station name from stationId is used.
        if (nowPlaying.length() == 0)
          nowPlaying = getString(R.string.listening_to, StationNames.getName(this, stationId));

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
        startActivity(sendIntent);
        handled = true;

        break;
    }

    if (!handled) {
      return super.onOptionsItemSelected(item);
    }

    return true;
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    if (gettingTrackInfoItem != null)
      outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);

    outState.putString("LastBad7Html", lastBadUrl);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    // The scroll offset is read from the live view only while the info dialog shows; otherwise the
    // last stored value is written.
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);

      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }

    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", startProgressOnReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  public void onPause() {
    super.onPause();

    saveListState();
    retainingInstance = false;
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Radio97949_PlaylistManager.readStatus(this);

      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        schedulePlaylistLoad(DateUtils.DAY_IN_MILLIS);
      }
    }
  }

  @Override
  public void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;

      Intent intent = new Intent("com.ixlevan.usaflorida.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 3);
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }

    // cacheBound takes the bind result, so a refused bind is retried on the next onStart.
    if (!cacheBound)
      cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

    // Receivers are created only when null; onStop unregisters them and sets them back to null,
    // which keeps register and unregister calls paired.
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.ixlevan.usaflorida.broadcast.STATE_CHANGED");
      filter.addAction("com.ixlevan.usaflorida.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.ixlevan.usaflorida.broadcast.POSITION_CHANGED");
      filter.addAction("com.ixlevan.usaflorida.broadcast.TRACK_CHANGED");
      filter.addAction("com.ixlevan.usaflorida.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();

      if (audioServiceReceiver != null)
        broadcastManager.registerReceiver(audioServiceReceiver, filter);
    }

    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.ixlevan.usaflorida.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.ixlevan.usaflorida.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();

      if (ringtoneReceiver != null)
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
    }

    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.ixlevan.usaflorida.Radio97949.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.ixlevan.usaflorida.Radio97949.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.ixlevan.usaflorida.Radio97949.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.ixlevan.usaflorida.Radio97949.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.ixlevan.usaflorida.Radio97949.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();

      if (playlistReceiver != null)
        broadcastManager.registerReceiver(playlistReceiver, filter);
    }

    // Before the service connects this does nothing, because updateNowPlayingUi needs the service
    // and a matching playlist.
    updateNowPlayingUi();
  }

  @Override
  public void onStop() {
    super.onStop();
    if (playlistExpandable && !Radio97949_PlaylistManager.isSavingOrExpanding(this))
      savePlaylist();

    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    // A completed or pending binding is released. Both flags are reset so onStart() binds again.
    if (serviceBound || serviceBinding) {
      unbindService(audioConnection);
      serviceBound = false;
      serviceBinding = false;
    }

    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
    }

    if (audioServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // The progress updates and the blinking stop; onServiceConnected() starts them again.
    stopTimeBlink();
    if (currentTimeView != null)
      currentTimeView.removeCallbacks(progressUpdater);

    // Dropping the cached views makes the next setTrackTitle look the title view up again, and a
    // null seekBar makes progressUpdater fall back to the time-text branch.
    trackTitleView = null;
    seekBar = null;
    stopRefreshAnimation();
  }

  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    if (backgroundColor != -1) {
      toolbarColor = backgroundColor;

      LinearLayout parent = (LinearLayout)findViewById(R.id.music_controls);

      if (parent != null)
        parent.setBackgroundColor(toolbarColor);
    }

    applyToolbarTheme(textColor);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);

        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);

        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);

        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);

      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if (ringtoneAllowed && hasCellularPhone())
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

      if (notificationAllowed)
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

      if (alarmAllowed)
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

      if (shareAllowed)
        menu.add(4, position, 0, R.string.audio_context_menu_share);
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int position = item.getItemId();

    if (position == -1)
      return super.onContextItemSelected(item);

    switch (item.getGroupId()) {
      // Without WRITE_SETTINGS the dialog sends the user to the system screen first, and
      // onActivityResult resumes the set with the stored pair.
      case 1:
        // Ringtone sound
        if (ringtoneAllowed) {
          if (canWriteSettings()) {
            startRingtoneSet(1, position);
          } else {
            showWriteSettingsDialog(1, position);
          }
        }

        break;
      case 2:
        // Notification sound
        if (notificationAllowed) {
          if (canWriteSettings()) {
            startRingtoneSet(2, position);
          } else {
            showWriteSettingsDialog(2, position);
          }
        }

        break;
      case 3:
        // Alarm sound
        if (alarmAllowed) {
          if (canWriteSettings()) {
            startRingtoneSet(3, position);
          } else {
            showWriteSettingsDialog(3, position);
          }
        }

        break;
      case 4:
        // Share
        if (shareAllowed) {
          // A row with an item shares its formatted text, or the station name when that text is
          // empty; otherwise a toast names the missing playlist or item.
          Intent sendIntent = null;
          int resId = 0;

          if (playlist != null) {
            AudioItem track = playlist.getItem(position);

            if (track != null) {
              String nowPlaying = formatNowPlaying(track);

              if (nowPlaying.length() == 0)
                nowPlaying = getString(R.string.listening_to, StationNames.getName(this, stationId));

              sendIntent = new Intent(Intent.ACTION_SEND);
              sendIntent.setType("text/plain");
              sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
            } else {
              resId = R.string.error_could_not_get_selected_item;
            }
          } else {
            resId = R.string.error_no_playlist;
          }

          if (sendIntent != null) {
            startActivity(sendIntent);
          } else {
            Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
          }
        }

        break;
      case 11:
        // Play from cache
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);

          // Only remote, non-live items can be cached. The play intent is wrapped as a
          // PendingIntent and handed to the cache service, which fires it once the download is
          // ready.
          if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
            // A fresh request code per PendingIntent keeps the system from matching it with an
            // earlier one for another track.
            int requestCode = IdGenerator.next();

            Playlist currentPlaylist = playlist;
            String title = audioItem.title;

            Intent playIntent = new Intent("com.ixlevan.usaflorida.audio.action.PLAY", null, this, AudioService.class);
            playIntent.putExtra("com.ixlevan.usaflorida.extra.TRACK_INDEX", position);
            playIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 3);

            if (currentPlaylist != null)
              playIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYLIST_ID", currentPlaylist.id);

            playIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYLIST_MANAGER_PREFIX", Radio97949_PlaylistManager.getPrefix());

            if (title != null && !title.isEmpty())
              playIntent.putExtra("com.ixlevan.usaflorida.extra.TITLE", title);

            // The wrapped load intent lets the audio service reload the saved playlist file if it
            // runs without this activity.
            Intent loadIntent = Radio97949_PlaylistManager.createLoadIntent(this, "Radio97949_playlist.json");
            playIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

            // A bound cache service is called directly; otherwise a DOWNLOAD command with autoplay
            // and the play intent reaches the cache service through startService.
            if (playPendingIntent != null) {
              if (audioCacheService != null) {
                audioCacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
              } else {
                Intent cacheServiceCommand = new Intent("com.ixlevan.usaflorida.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                cacheServiceCommand.putExtra("com.ixlevan.usaflorida.extra.FROM_URI", audioItem.uri);
                cacheServiceCommand.putExtra("com.ixlevan.usaflorida.extra.AUTOPLAY", true);
                cacheServiceCommand.putExtra("com.ixlevan.usaflorida.extra.AUTOPLAY_INTENT", playPendingIntent);
                startService(cacheServiceCommand);
              }

              getEventTag();
              getActivityTitleForAnalytics();
            } else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
        }

        break;
      case 12:
        // Download (create cache file)
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);

          // A plain download uses the same remote, non-live rule, but with autoplay off and no
          // play intent.
          if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
            Intent cacheServiceCommand;

            if (audioCacheService != null) {
              audioCacheService.download(audioItem.uri);
            } else {
              cacheServiceCommand = new Intent("com.ixlevan.usaflorida.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              cacheServiceCommand.putExtra("com.ixlevan.usaflorida.extra.FROM_URI", audioItem.uri);
              cacheServiceCommand.putExtra("com.ixlevan.usaflorida.extra.AUTOPLAY", false);
              startService(cacheServiceCommand);
            }
          }
        }

        break;
      case 13:
        // Retry download
        if (playlist != null && audioCacheService != null) {
          AudioItem audioItem = playlist.getItem(position);

          if (audioItem != null)
            audioCacheService.download(audioItem.uri);
        }

        break;
      case 14:
      case 15:
        // Play the track
        playTrack(position);
        getEventTag();
        getActivityTitleForAnalytics();

        break;
      case 16:
        // Pause the current track
        if (audioService != null && playlist != null &&
            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
          audioService.playerType = 3;
          audioService.setAutoPlay(false);

          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }

        break;
      case 17:
        // Stop the current track
        if (audioService != null && playlist != null &&
            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
          audioService.playerType = 3;
          audioService.setAutoPlay(false);

          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }

        break;
      case 18:
        if (audioService != null && playlist != null) {
          boolean canUpdate = false;

          // Sets the row's stored position back to 0. If it is the service's current track,
          // the service is reset first. The rows are redrawn only when a reset was
          // actually made.
          if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            audioService.reset();

            if (audioCacheService != null)
              audioCacheService.setEntryInt(playlist.getUri(position), 0);

            canUpdate = true;
          } else if (audioCacheService != null) {
            audioCacheService.setEntryInt(playlist.getUri(position), 0);
            canUpdate = true;
          }

          if (canUpdate) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null)
              adapter.notifyDataSetChanged();
          }
        }

        break;
      case 19:
        // Remove from cache
        if (playlist != null) {
          // Deletes the cache entry for the row's uri, directly or with a DELETE command when the
          // cache service is not bound.
          AudioItem audioItem = playlist.getItem(position);

          if (audioItem != null) {
            if (audioCacheService != null) {
              audioCacheService.deleteEntry(audioItem.uri);
            } else {
              Intent cacheServiceCommand = new Intent("com.ixlevan.usaflorida.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              cacheServiceCommand.putExtra("com.ixlevan.usaflorida.extra.FROM_URI", audioItem.uri);
              startService(cacheServiceCommand);
            }
          }
        }

        break;
      case 6:
        // Get track info
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);

          if (audioItem != null) {
            // NOTE: this will call onPrepareDialog() immediately after onCreateDialog() and prior to this method
            // returning!
            gettingTrackInfoItem = audioItem;
            showDialog(3);
          }
        }

        break;
      default:
        return super.onContextItemSelected(item);
    }

    return true;
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;

    switch (id) {
      case 2:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

        dialog = new android.support.v7.app.AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            })
            .create();

        break;
      case 3:
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling the progress cancels the lookup and removes the dialog, so the next
        // showDialog(3) builds a new one and onPrepareDialog starts a new task.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (infoTask != null) {
              infoTask.cancel(true);
              infoTask = null;
              gettingTrackInfoItem = null;
              removeDialog(3);
            }
          }
        });

        break;
      default:
        dialog = super.onCreateDialog(id);
        break;
    }

    return dialog;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    if (id == 2) {
      // Each of the artist, album, year, stream status and description sections shows its heading,
      // rule and text only when its text is non-empty and hides all three otherwise; the title
      // falls back to track_has_no_title.
      if (showingTrackInfo && trackInfoView != null) {
        TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);

        if (titleText != null)
          titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
              trackInfoTitle : getString(R.string.track_has_no_title));

        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (artistHeading != null)
            artistHeading.setVisibility(View.VISIBLE);

          if (artistLine != null)
            artistLine.setVisibility(View.VISIBLE);

          if (artistText != null) {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeading != null)
            artistHeading.setVisibility(View.GONE);

          if (artistLine != null)
            artistLine.setVisibility(View.GONE);

          if (artistText != null)
            artistText.setVisibility(View.GONE);
        }

        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (albumHeading != null)
            albumHeading.setVisibility(View.VISIBLE);

          if (albumLine != null)
            albumLine.setVisibility(View.VISIBLE);

          if (albumText != null) {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        } else {
          if (albumHeading != null)
            albumHeading.setVisibility(View.GONE);

          if (albumLine != null)
            albumLine.setVisibility(View.GONE);

          if (albumText != null)
            albumText.setVisibility(View.GONE);
        }

        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (yearHeading != null)
            yearHeading.setVisibility(View.VISIBLE);

          if (yearLine != null)
            yearLine.setVisibility(View.VISIBLE);

          if (yearText != null) {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        } else {
          if (yearHeading != null)
            yearHeading.setVisibility(View.GONE);

          if (yearLine != null)
            yearLine.setVisibility(View.GONE);

          if (yearText != null)
            yearText.setVisibility(View.GONE);
        }

        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.VISIBLE);

          if (shoutcastLine != null)
            shoutcastLine.setVisibility(View.VISIBLE);

          if (shoutcastText != null) {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        } else {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.GONE);

          if (shoutcastLine != null)
            shoutcastLine.setVisibility(View.GONE);

          if (shoutcastText != null)
            shoutcastText.setVisibility(View.GONE);
        }

        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(View.VISIBLE);

          if (descriptionLine != null)
            descriptionLine.setVisibility(View.VISIBLE);

          if (descriptionText != null) {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);

            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
              // The scroll is posted because the description was just set and the scroll view has
              // not laid it out yet, so an immediate scrollTo would be clamped.
              scrollView.post(new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(View.GONE);

          if (descriptionLine != null)
            descriptionLine.setVisibility(View.GONE);

          if (descriptionText != null)
            descriptionText.setVisibility(View.GONE);
        }
      }
    } else if (id == 3) {
      AudioItem itemCopy = gettingTrackInfoItem;

      if (itemCopy != null) {
        // A live stream is looked up over the network unless its uri equals lastBadUrl, in which
        // case empty info is shown at once. Files and assets use a metadata task whose result goes
        // through TrackInfoListener.
        if (itemCopy.type.isLiveStream()) {
          if (isNewHtml(itemCopy.uri)) {
            gettingTrackInfoItem = itemCopy;
            StreamInfoTask streamTask = new StreamInfoTask(new Radio97949StreamInfoListener(this, itemCopy));
            infoTask = streamTask;
            streamTask.execute(itemCopy.uri);
          } else {
            showTrackInfo(itemCopy, TrackInfo2.empty());
          }
        } else {
          gettingTrackInfoItem = itemCopy;
          TrackInfoListener infoListener = new TrackInfoListener(this, itemCopy);

          if (itemCopy.isAsset()) {
            AssetMetadataTask assetTask = new AssetMetadataTask(infoListener);
            infoTask = assetTask;

            try {
              String fileName = itemCopy.uri;
              // Assets are opened inside the playlist's folder; for example folder "music" and uri
              // "a.mp3" open "music/a.mp3", and an empty folder uses the uri alone.
              String audioPath = (playlist != null) ? playlist.folder : null;

              if (audioPath != null && !"".equals(audioPath))
                fileName = audioPath + "/" + fileName;

              AssetFileDescriptor afd = getAssets().openFd(fileName);
              assetTask.execute(afd);
            } catch (IOException e) {
              e.printStackTrace();

              // When the asset cannot be opened the lookup state is cleared and a runnable is
              // posted to show what can be shown without metadata.
              infoTask = null;
              gettingTrackInfoItem = null;

              if (handler != null)
                handler.post(new Radio97949ShowInfoRunnable(this, itemCopy));
            }
          } else {
            StreamMetadataTask metaTask = new StreamMetadataTask(infoListener);
            infoTask = metaTask;
            metaTask.execute(itemCopy.uri);
          }
        }
      } else {
        // With no item to look up, for example after a restore where none was saved, the progress
        // dialog is removed on the next loop pass and a toast says no track info could be had.
        if (handler != null)
          handler.post(new Radio97949ErrorRunnable(this));
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (pendingRequestCode != -1 && pendingTrackIndex != -1)
          startRingtoneSet(pendingRequestCode, pendingTrackIndex);
      } else {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onClick(View v) {
    if (v != null) {
      int viewId = v.getId();
      
      if (viewId == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.ixlevan.usaflorida.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 3);
          startService(intent);

          getEventTag();
          getActivityTitleForAnalytics();
        }
      } else if (viewId == R.id.pause) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
      } else if (viewId == R.id.stop) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
      } else if (viewId == R.id.prev) {
        if (isPlaylistPlaying()) {
          Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(intent);
        } else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();

          if (adapter != null)
            adapter.notifyDataSetChanged();
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (viewId == R.id.next) {
        if (isPlaylistPlaying()) {
          Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(intent);
        } else if (playlist != null) {
          playlist.next(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();

          if (adapter != null)
            adapter.notifyDataSetChanged();
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (viewId == R.id.indicator_shuffle) {
        // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new mode.
        if ((playlist != null ? playlist.shuffleMode : getPlaylistMode()) == Playlist.ShuffleMode.SEQUENTIAL)
          setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        else
          setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      } else if (viewId == R.id.indicator_repeat) {
        // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; for example a playlist on
        // ONE_TRACK moves to ALL_TRACKS with the repeating_all_songs toast. With no playlist it
        // starts from OFF.
        switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
        }
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio97949_activity_title);
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();

    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    // Asks the shared parent checker with the "material" key whether the parent screen can be
    // reached.
    return parentChecker.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  /**
   * Stores the choice first so the permission callbacks can find it. Without storage permission a
   * rationale dialog or a direct request follows, using the sound type as request code; with it
   * the type maps straight to a RingtoneManager type and the pending pair is cleared.
   */
  private void startRingtoneSet(int type, int position) {
    pendingRequestCode = type;
    pendingTrackIndex = position;

    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
        PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(Radio97949.this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        });
      } else {
        ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
      }
    } else {
      // Request codes 1, 2 and 3 map to ringtone, notification and alarm sound types
      switch (type) {
        case 1:
          setItemAsSound(position, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setItemAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setItemAsSound(position, RingtoneManager.TYPE_ALARM);
          break;
      }

      pendingRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * The manager loads the saved playlist file only if it is younger than maxAgeMillis; for example
   * 0 demands a fresh copy, while DateUtils.DAY_IN_MILLIS accepts one up to a day old.
   */
  private void schedulePlaylistLoad(long maxAgeMillis) {
    Intent loadIntent = new Intent("com.ixlevan.usaflorida.Radio97949.PlaylistManager.action.LOAD", null, this, Radio97949_PlaylistManager.class);
    loadIntent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", "Radio97949_playlist.json");
    loadIntent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(loadIntent);
  }

  /**
   * We keep a reference to the audioService so we can query it directly when something's missing from a broadcast
   * or when controlling the audioService is done directly instead of through a service command.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      // The binder carries a reference to the service; the playlist step below runs only when that
      // reference still yields a service.
      audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
      serviceBound = true;
      updateNowPlayingUi();

      // Blink the time text while paused
      if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
        startTimeBlink();

      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();

        // A service with an empty or missing playlist gets this one, while a matching one replaces
        // the local object so both sides share it.
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          if (playlist.isSameAs(servicePlaylist)) {
            // Take over the service's playlist
            playlist = servicePlaylist;

            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null)
              adapter.setPlaylist(servicePlaylist);
          }
        } else {
          // Hand the current playlist to the service
          audioService.setPlaylist(playlist);

          audioService.playerType = 3;
          audioService.setAutoPlay(false);
        }

        // Auto-play happens at most once. A requested track index wins over plain auto-start, and
        // both flags are cleared so a later reconnect does not restart playback. A track starts
        // only if the service is stopped, or paused on another playlist.
        boolean canStart = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));

        if (autoPlayTrackIndex >= 0) {
          if (canStart)
            playTrack(autoPlayTrackIndex);
          autoPlayTrackIndex = (-1);
          autoPlayOnStart = false;
        } else if (autoPlayOnStart) {
          if (canStart)
            playTrack(0);
          autoPlayOnStart = false;
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      serviceBound = false;
      audioService = null;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      // The cache service is told its current file and asked to load this screen's cache data in
      // the background; an adapter that already exists gets the service so rows can show cache
      // state.
      audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
      cacheBound = true;
      audioCacheService.setCurrentFile("audio_cache.dat");
      audioCacheService.loadInBackground("Radio97949_cache.dat");

      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

      if (adapter != null)
        adapter.setCacheService(audioCacheService);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // After a disconnect the cache calls fall back to startService commands, because
      // audioCacheService is null.
      audioCacheService = null;
      cacheLoadState = null;
    }
  };

  /**
   * Turns audio service broadcasts into UI updates, but drops them all unless the service plays
   * this screen's playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if (!isPlaylistPlaying())
        return;

      if ("com.ixlevan.usaflorida.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra("com.ixlevan.usaflorida.extra.STATE");
        intent.getIntExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 0);

        // The state name must match a PlaybackState constant; Enum.valueOf throws for an unknown
        // or missing name.
        switch (AudioService.PlaybackState.valueOf(stateName)) {
          case Stopped:
            resetProgress();
            updateControlVisibility(false);
            stopTimeBlink();

            // A stop clears the title unless it already reads no_track, so a stopped screen does
            // not keep the last song name.
            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
              setTrackTitle("");

            break;
          case Preparing:
            if (audioService != null) {
              String title = audioService.getNowPlayingText();
              setTrackTitle(title);
            }

            updateControlVisibility(true);
            stopTimeBlink();

            if (seekBar != null)
              seekBar.setProgress(0);

            // Preparing resets the seek bar and shows "0:00" until position broadcasts arrive.
            setTimeText("0:00");

            break;
          case Playing:
            updateNowPlayingUi();
            updateControlVisibility(true);
            stopTimeBlink();
            break;
          case Paused:
            updateControlVisibility(false);
            startTimeBlink();
            break;
        }

        // Any state change can alter cache flags, so a new sync runs; owner is set before execute
        // because the task reads the activity through it.
        if (audioCacheService != null) {
          if (cacheTask != null)
            cacheTask.cancel(true);
          cacheTask = new CacheSyncTask();
          cacheTask.owner = Radio97949.this;
          cacheTask.execute();
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if (adapter != null)
          adapter.notifyDataSetChanged();
      } else if ("com.ixlevan.usaflorida.broadcast.POSITION_CHANGED".equals(action)) {

        if (seekBar != null) {
          // The position is in milliseconds and feeds both the seek bar and the formatted time
          // text.
          int position = intent.getIntExtra("com.ixlevan.usaflorida.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setTimeText(TimeFormatter.format(position));
        } else {
          int position = intent.getIntExtra("com.ixlevan.usaflorida.extra.SEEK_POSITION", 0);
          setTimeText(TimeFormatter.format(position));
        }
      } else if ("com.ixlevan.usaflorida.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlayingText = intent.getStringExtra("com.ixlevan.usaflorida.extra.NOW_PLAYING_TEXT");

        // An empty text becomes no_track; a stopped service blanks the text unless the title
        // already reads no_track.
        if (nowPlayingText == null || nowPlayingText.length() == 0) {
          nowPlayingText = getString(R.string.no_track);
        } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
            statusText != null && !statusText.equals(getString(R.string.no_track))) {
          nowPlayingText = "";
        }

        setTrackTitle(nowPlayingText);
      } else if ("com.ixlevan.usaflorida.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.ixlevan.usaflorida.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("com.ixlevan.usaflorida.extra.ERROR_MESSAGE");

        if (errorMessage != null)
          setTrackTitle(errorMessage);
      }
    }
  }

  private boolean isPlaylistPlaying() {
    // Despite its name this only checks that the service's playlist is the same as this one; it
    // does not look at whether sound is playing.
    return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
  }

  /**
   * Both buttons share one click listener, which tells them apart by the which value; a back press
   * or outside tap goes to the cancel listener.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  /**
   * Syncs the title, time and controls with the service when it plays this playlist; with no track
   * loaded the time shows "0:00".
   */
  private void updateNowPlayingUi() {
    if (audioService != null && isPlaylistPlaying()) {
      if (audioService.hasTrack()) {
        // The title is taken from the service only when the view reference was dropped, as after
        // onStop or playTrack.
        if (trackTitleView == null)
          setTrackTitle(audioService.getNowPlayingText());

        int position = audioService.getPosition();
        setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
        boolean playing = audioService.isPlaying();

        // Starts the once-per-second progress updates while playing; a pending update is removed
        // first so only one chain runs.
        if (playing && currentTimeView != null) {
          currentTimeView.removeCallbacks(progressUpdater);
          currentTimeView.postDelayed(progressUpdater, 1000);
        }
      } else {
        setTimeText("0:00");
      }

      updateControlVisibility(audioService.isPlaying());
    }
  }

  private void updateControlVisibility(boolean playing) {
    // Play and pause swap places: playing shows pause and hides play, anything else the reverse;
    // the stop button is left as it is.
    playing = playing && isPlaylistPlaying();

    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }

    if (playButton != null) {
      if (playing) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }

    if (pauseButton != null) {
      if (playing) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  // Toggles the time text on each tick to make it blink
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        if (timeBlinkVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }

        timeBlinkVisible = !timeBlinkVisible;
      }
    }
  });

  /**
   * Stopping leaves the time visible, so a blink that ended on a hidden tick does not keep it
   * hidden.
   */
  private void stopTimeBlink() {
    if (blinkTimer != null && currentTimeView != null) {
      blinkTimer.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  private void startTimeBlink() {
    if (blinkTimer != null)
      blinkTimer.start();
  }

  private void resetProgress() {
    if (seekBar == null)
      seekBar = (SeekBar)findViewById(R.id.seekbar);

    if (seekBar != null)
      seekBar.setProgress(0);

    setTimeText("0:00");
  }

  // Update once per second
  private Runnable progressUpdater = new Runnable() {
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          final int milliseconds = audioService.getPosition();

          if (milliseconds != -1) {
            seekBar.setProgress(milliseconds);
            setTimeText(TimeFormatter.format(milliseconds));
          } else {
            // Placeholder for unknown times
            seekBar.setProgress(milliseconds);
            setTimeText("0:00");
          }

          if (audioService.isPlaying())
            seekBar.postDelayed(progressUpdater, 1000);
        } else {
          final int milliseconds = audioService.getPosition();

          if (milliseconds != -1) {
            setTimeText(TimeFormatter.format(milliseconds));
          } else {
            // Placeholder for unknown times
            setTimeText("0:00");
          }

          if (audioService.isPlaying())
            currentTimeView.postDelayed(progressUpdater, 1000);
        }
      }
    }
  };

  /**
   * The time view is looked up on first use because it lives in the inflated controls layout.
   */
  private void setTimeText(String timeText) {
    if (currentTimeView == null)
      currentTimeView = (TextView)findViewById(R.id.time_current);

    if (currentTimeView != null)
      currentTimeView.setText(timeText);
  }

  private void setTrackTitle(String title) {
    // The text is stored even when no view is found, because onSaveInstanceState and the stop
    // checks read statusText.
    statusText = title;

    if (trackTitleView == null)
      trackTitleView = (TextView)findViewById(R.id.track_title);

    if (trackTitleView != null)
      trackTitleView.setText(title);
  }

  /**
   * Moves the playlist to the row, hands playlist and index to the service with auto-play off, and
   * binds if not yet bound. Without an adapter item or a connected service nothing is sent.
   */
  private void playTrack(int playlistIndex) {
    if (playlist != null)
      playlist.setCurrentIndex(playlistIndex);

    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem item = null;

    if (adapter != null)
      item = (AudioItem)adapter.getItem(playlistIndex);

    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoPlay(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.ixlevan.usaflorida.extra.TRACK_INDEX", playlistIndex);
      startService(intent);
      // Dropping the title view makes updateNowPlayingUi fetch the new track's title from the
      // service.
      trackTitleView = null;

      // While unbound the same play intent is used to bind, and the connection callback then
      // refreshes the UI; while bound the UI is refreshed now.
      if (!serviceBound) {
        serviceBinding = true;
        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      } else {
        updateNowPlayingUi();
      }
    }
  }

  @Override
  public void onItemClick(int position) {
    // A negative position, such as a row no longer in the adapter, is ignored.
    if (position < 0)
      return;

    playTrack(position);
    getEventTag();
    getActivityTitleForAnalytics();
  }

  /**
   * Applies the mode to the service and to the local playlist and stores its name under
   * "REPEAT_MODE" in the shared audio preferences; a non-empty message is toasted.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message) {
    if (audioService != null)
      audioService.setRepeatMode(mode);

    if (playlist != null)
      playlist.repeatMode = mode;

    SharedPreferences pref = getAudioPreferences();

    if (pref != null) {
      SharedPreferences.Editor editor = pref.edit();

      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0)
      showToast(message);

  }

  /**
   * Sets shuffle on both the local and the service playlist, which may be different objects, and
   * stores the name under "PLAYLIST_MODE".
   */
  private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
    if (playlist != null)
      playlist.shuffleMode = mode;

    Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;

    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
    }

    SharedPreferences pref = getAudioPreferences();

    if (pref != null) {
      SharedPreferences.Editor editor = pref.edit();

      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0)
      showToast(message);
  }

  /**
   * The mode starts as SEQUENTIAL, so that is the value returned and handed to new playlists and
   * expanders.
   */
  private Playlist.ShuffleMode getPlaylistMode() {
    Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;

    if (mode == null) {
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
   * Gives the manager a template playlist through its static setLoadedPlaylist, then asks it to
   * expand the four resource arrays and save the result to the json file. The answer arrives as
   * PLAYLIST_EXPANDED or ERROR, which stops the spinner started here.
   */
  private void expandPlaylist() {
    Intent expandIntent = new Intent("com.ixlevan.usaflorida.Radio97949.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Radio97949_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Radio97949/radio_playlist_34";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getPlaylistMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.ownerClassName = getClass().getName();
    Radio97949_PlaylistManager.setLoadedPlaylist(expander.build());

    expandIntent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILES_RES_ID", R.array.Radio97949_track_files);
    expandIntent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio97949_track_titles);
    expandIntent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio97949_track_descriptions);
    expandIntent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio97949_track_types);
    expandIntent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", "Radio97949_playlist.json");
    expandIntent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(expandIntent);

    startRefreshAnimation();
  }

  private void startRefreshAnimation() {
    // When the menu does not exist yet the request is remembered, and onCreateOptionsMenu starts
    // the spinner once the item is found.
    startProgressOnReady = (refreshMenuItem == null);

    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
    }
  }

  private void stopRefreshAnimation() {
    if (refreshMenuItem != null)
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

    startProgressOnReady = false;
  }

  private boolean isNewHtml(String url) {
    // A null url counts as not new, so no stream lookup is started for it.
    return url != null && !url.equals(lastBadUrl);
  }

  private static String getEventTag() {
    // Gives "radio_event".
    return "Radio".toLowerCase() + "_event";
  }

  private static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  private boolean hasCellularPhone() {
    TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE means no cellular
    // radio.
    return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * -1 takes the text colour from the toolbar theme, any other value is used as given. The accent
   * colour is kept in controlColorAlt, and play, pause, stop and both texts are tinted with
   * controlColor.
   */
  private void applyToolbarTheme(int textColor) {
    if (textColor == -1) {
      int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

      if (themeId != 0)
        controlColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
    } else {
      controlColor = textColor;
    }

    controlColorAlt = controlColor;
    int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

    if (themeId != 0)
      controlColorAlt = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), controlColor);

    ImageView imageView = (ImageView)findViewById(R.id.play);

    if (imageView != null)
      imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
    
    imageView = (ImageView)findViewById(R.id.pause);

    if (imageView != null)
      imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);

    TextView textView = (TextView)findViewById(R.id.track_title);

    if (textView != null)
      textView.setTextColor(controlColor);

    textView = (TextView)findViewById(R.id.time_current);

    if (textView != null)
      textView.setTextColor(controlColor);

    imageView = (ImageView)findViewById(R.id.stop);

    if (imageView != null)
      imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
  }

  private boolean canWriteSettings() {
    // Before Android M no runtime check exists, so writing settings is treated as allowed.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    } else {
      return true;
    }
  }

  /**
   * Stores the choice, then explains the need; OK opens the system WRITE_SETTINGS screen for this
   * package with request code 50, which onActivityResult handles, and any other answer clears the
   * choice.
   */
  private void showWriteSettingsDialog(int requestCode, int position) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = position;

    showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.ixlevan.usaflorida"));
            startActivityForResult(intent, 50);
            break;
          case DialogInterface.BUTTON_NEGATIVE:
          default:
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
            break;
        }
      }
    }, new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    });
  }

  /**
   * Checks in order for mounted external storage, a playlist, a valid row, a non-live item and,
   * for ringtones, a phone radio, with a toast for each failure; otherwise SetRingtoneService gets
   * the item, the folder and the type.
   */
  private void setItemAsSound(int position, int type) {
    if (isExternalStorageMounted()) {
      if (playlist != null) {
        AudioItem item = null;

        if (playlist.isValidIndex(position)) {
          item = playlist.getItem(position);
        }

        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
          }

          if (!hasCellularPhone() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }

          Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
          setRingtoneIntent.putExtra("com.ixlevan.usaflorida.SetRingtoneService.AUDIO_ITEM", item);
          setRingtoneIntent.putExtra("com.ixlevan.usaflorida.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          setRingtoneIntent.putExtra("com.ixlevan.usaflorida.SetRingtoneService.RINGTONE_TYPE", type);
          startService(setRingtoneIntent);
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Only the three RingtoneManager types have a name; any other value throws
   * IllegalArgumentException.
   */
  private String getSoundTypeName(int type) {
    int resId;

    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        resId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        resId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        resId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    return getString(resId);
  }

  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      if (toast == null)
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Clears the lookup state at once, but the dialog work is posted to the main handler because
   * callers may run on a task thread. The progress dialog is replaced by the info dialog scrolled
   * to the top.
   */
  void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
    gettingTrackInfoItem = null;
    infoTask = null;

    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(3);
          populateTrackInfo(item, info);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewHtml(item.uri);
        }
      });
    }
  }

  /**
   * With real info the title gains the song title after a blank line, for example "Station" and
   * "Song" give "Station", two line breaks, then "Song". The empty marker, compared by reference,
   * leaves only the item title. Artist, album and year are blanked, so their sections stay hidden.
   */
  private void populateTrackInfo(AudioItem item, TrackInfo2 info) {
    String lineSeparator = System.getProperty("line.separator");

    if (info != null && info != TrackInfo2.empty()) {
      trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
      // Five lines of stream status: online or offline (a non-zero online field means online),
      // current and unique listeners, peak, maximum and bitrate.
      trackInfoShoutcast = new StringBuilder()
          .append(getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
          .append(lineSeparator)
          .append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners))
          .append(lineSeparator)
          .append(getString(R.string.metadata_peak_listeners, info.peakListeners))
          .append(lineSeparator)
          .append(getString(R.string.metadata_max_listeners, info.maxListeners))
          .append(lineSeparator)
          .append(getString(R.string.metadata_bitrate, info.bitrate))
          .toString();
    } else {
      trackInfoTitle = item.title;
      trackInfoShoutcast = "";
    }

    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * Builds the share text. For example, title "T", album "A" and year "1999" give "T (A, 1999)",
   * followed by " " and the uri when the item is shareable, all wrapped in the listening_to
   * string. With an empty title only the uri is used. A null item, or one with neither a title
   * nor a uri, yields an empty text.
   */
  private String formatNowPlaying(AudioItem item) {
    String name = "";

    if (item != null) {
      String title = item.title;

      if (title != null && title.length() > 0) {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean hasAlbum = item != null && album != null && album.length() > 0;
        boolean hasArtist = item != null && artist != null && artist.length() > 0;
        boolean hasYear = item != null && year != null && year.length() > 0;

        if (hasAlbum || hasArtist || hasYear) {
          title += " (";

          if (hasAlbum) {
            title += album;

            if (hasArtist)
              title += ", " + artist;

            if (hasYear)
              title += ", " + year;
          } else if (hasArtist) {
            title += artist;

            if (hasYear)
              title += ", " + year;
          } else if (hasYear) {
            title += year;
          }

          title += ")";
        }

        if (item.isRemote()) {
          if (title.length() > 0)
            title += " ";

          title += item.uri;
        }

        name = title;
      } else {
        String uri = item.uri;

        if (uri != null && uri.length() > 0)
          name = item.uri;
      }
    }

    return (name.length() > 0) ? getString(R.string.listening_to, name) : "";
  }

  /**
   * Saves the first fully visible row, or 0 when none is fully visible, in the activity's private
   * preferences, along with the playlist's playback state and current index.
   */
  private void saveListState() {
    if (layoutManager != null) {
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();

      if (index == -1)
        index = 0;

      SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);

      if (pref != null) {
        SharedPreferences.Editor editor = pref.edit();

        if (editor != null) {
          editor.putInt("listIndex", index);

          if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }

          editor.commit();
        }
      }
    }
  }

  /**
   * Scrolls to the row saved by saveListState, or to the top when none was saved.
   */
  private void restoreListScroll() {
    SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);

    if (pref != null) {
      int index = pref.getInt("listIndex", 0);

      if (layoutManager != null)
        layoutManager.scrollToPosition(index);
    }
  }

  /**
   * Creates the adapter on first use, handing it the cache service, or swaps the playlist into the
   * existing one, then restores the scroll. A pending auto-play is run with the same rule as in
   * onServiceConnected, but only when a service is already connected.
   */
  private void refreshPlaylistAdapter() {
    if (recyclerView == null)
      return;

    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
          playlist, R.layout.audio_list_row_radio97949));
      ((PlaylistAdapter)recyclerView.getAdapter()).setCacheService(audioCacheService);
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

      if (adapter != null)
        adapter.setPlaylist(playlist);
    }

    restoreListScroll();

    if (playlist != null && audioService != null) {
      boolean isSamePlaylist = false;

      if (autoPlayTrackIndex >= 0) {
        isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

        if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
          playTrack(autoPlayTrackIndex);

        autoPlayTrackIndex = (-1);
      } else if (autoPlayOnStart) {
        isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

        if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
          playTrack(0);
      } else {
        // With no auto-play pending it returns here, leaving autoPlayOnStart as it was.
        return;
      }

      autoPlayOnStart = false;
    }
  }

  /**
   * The playlist is handed over through the manager's static slot before the SAVE intent, because
   * the intent itself carries only the file name.
   */
  private void savePlaylist() {
    Intent saveIntent = new Intent("com.ixlevan.usaflorida.Radio97949.PlaylistManager.action.SAVE", null, this,
        Radio97949_PlaylistManager.class);
    saveIntent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", "Radio97949_playlist.json");
    Radio97949_PlaylistManager.setLoadedPlaylist(playlist);
    startService(saveIntent);
  }

  private SharedPreferences getAudioPreferences() {
    return getSharedPreferences("com.ixlevan.usaflorida.AudioActivity", MODE_PRIVATE);
  }

  /**
   * Takes loaded or expanded playlists from the manager's static slot and makes them current; a
   * failed load starts an expansion instead.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Computed before the playlist is replaced: true when the service has no playlist or the
      // same one as the old local playlist, so the new one may be handed over.
      boolean isSameService = audioService != null &&
          (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

      if ("com.ixlevan.usaflorida.Radio97949.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode playlistMode = getPlaylistMode();
        Playlist loadedPlaylist = Radio97949_PlaylistManager.getLoadedPlaylist();

        if (loadedPlaylist != null) {
          // A loaded playlist gets repeat OFF and the shuffle mode, takes over the service's
          // current track, is shown, and is saved again.
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = playlistMode;
          syncPlaylistWithService(playlist);
          refreshPlaylistAdapter();
          savePlaylist();

          if (isSameService) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }

          updateNowPlayingUi();

          // Blink the time text while paused
          if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
            startTimeBlink();
        }
      } else if ("com.ixlevan.usaflorida.Radio97949.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // With no saved playlist to load, the resource arrays are expanded instead.
        expandPlaylist();
      } else if ("com.ixlevan.usaflorida.Radio97949.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // An expanded playlist is handled like a loaded one but is not saved here, because
        // expandPlaylist asked the manager to save it.
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode playlistMode = getPlaylistMode();
        Playlist loadedPlaylist = Radio97949_PlaylistManager.getLoadedPlaylist();

        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = playlistMode;
          syncPlaylistWithService(playlist);
          refreshPlaylistAdapter();

          if (isSameService) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }

        stopRefreshAnimation();
      } else if ("com.ixlevan.usaflorida.Radio97949.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("com.ixlevan.usaflorida.Radio97949.PlaylistManager.broadcast.ERROR".equals(action)) {
        String status = intent.getStringExtra("com.ixlevan.usaflorida.PlaylistManager.extra.STATUS");

        if (status != null) {
          // An unknown status name makes valueOf throw; only ERROR_EXPANDING has an effect, ending
          // the refresh spinner.
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

          switch (playlistStatus) {
            case ERROR_EXPANDING:
              stopRefreshAnimation();
              break;
          }
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.ixlevan.usaflorida.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.ixlevan.usaflorida.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Runs off the main thread and reads the owner's playlist and audio service once, at its start,
   * so owner must be set before execute(). It reconciles the cache service's per-track flags with the files on disk and with
   * the service's playback state, and returns whether anything changed.
   */
  final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
    /**
     * The activity whose playlist, audio service and cache service are read; it must be set before
     * execute.
     */
    Radio97949 owner;

    @Override
    protected Boolean doInBackground(Void... params) {
      boolean updated = false;

      // Synchronize the cache state of the tracks with the files on disk and the audio service
      Playlist playlist = owner.playlist;
      AudioService audioService = owner.audioService;

      // With no playlist or no cache service the task reports no change.
      if (playlist != null && owner.audioCacheService != null) {
        // Queued entries are only started when the network state allows downloads.
        boolean autoDownload = NetworkState.isDownloadAllowed();

        if (audioService != null) {
          AudioItem serviceItem;
          String uri;
          CacheItem.CacheState state;
          CacheItem cacheItem;
          boolean isCurrentTrack;
          boolean isPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());

          if (isPlaylistPlaying) {
            serviceItem = audioService.getCurrentItem();
          } else {
            // When the service plays another playlist an empty item is compared, so no row counts
            // as the current track.
            serviceItem = AudioItem.empty();
          }

          int total = playlist.size();

          // The loop checks for cancellation on each row, so a newer sync stops this one between
          // rows.
          for (int index = 0; index < total && !isCancelled(); index++) {
            AudioItem item = playlist.getItem(index);

            if (item != null) {
              uri = item.uri;
              isCurrentTrack = item.isSameAs(serviceItem);

              // Remove missing files and downloads that the OS has reclaimed
              if (owner.audioCacheService.isLoaded(uri)) {
                cacheItem = owner.audioCacheService.getCacheItem(uri);

                // A cached track loses its flag when its file is gone.
                if (cacheItem.pinned) {
                  if (!cacheFileExists(cacheItem.fileName)) {
                    owner.audioCacheService.setEntryFlag(uri, false);
                    updated = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  // A finished download becomes cached only if the file exists; otherwise it drops
                  // back to NONE.
                  if (cacheFileExists(cacheItem.fileName)) {
                    owner.audioCacheService.setEntryFlag(uri, true);
                  } else {
                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }

                  updated = true;
                }

                state = cacheItem.state;

                // Auto-queue downloads where appropriate
                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                  if (item.isRemote() && !item.type.isLiveStream()) {
                    owner.audioCacheService.download(item.uri);
                  }
                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                  if (!isPlaylistPlaying || !isCurrentTrack) {
                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                    updated = true;
                  }
                }
              }

              // Now handle the current playlist's media playback state
              if (isPlaylistPlaying) {
                if (isCurrentTrack) {
                  // The current row gets STREAMING when playing a stream, PLAYING when playing
                  // otherwise, and PAUSED when paused; in any other state it is left unchanged.
                  CacheItem.CacheState stateToSet = audioService.isPlaying() ?
                      ((audioService.isStreaming()) ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING)
                      : (audioService.isPaused() ? CacheItem.CacheState.PAUSED : null);

                  if (stateToSet != null) {
                    owner.audioCacheService.setStatus(uri, stateToSet);
                    updated = true;
                  }
                }
              }
            }
          }
        } else {
          // Without an audio service only the file checks run, and no playback states are touched.
          AudioItem item;
          String uri;
          CacheItem cacheItem;
          int total = playlist.size();

          for (int index = 0; index < total && !isCancelled(); index++) {
            item = playlist.getItem(index);

            if (item != null) {
              uri = item.uri;

              // Remove missing files and downloads that the OS has reclaimed
              if (owner.audioCacheService.isLoaded(uri)) {
                cacheItem = owner.audioCacheService.getCacheItem(uri);

                if (cacheItem.pinned) {
                  if (!cacheFileExists(cacheItem.fileName)) {
                    owner.audioCacheService.setEntryFlag(uri, false);
                    updated = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (cacheFileExists(cacheItem.fileName)) {
                    owner.audioCacheService.setEntryFlag(uri, true);
                  } else {
                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }

                  updated = true;
                }
              }
            }
          }
        }
      }

      return updated;
    }

    @Override
    protected void onPostExecute(Boolean updated) {
      // A cancelled task or one with no changes leaves the list as it is; otherwise the rows are
      // redrawn.
      if (!isCancelled() && updated && owner.recyclerView != null) {
        RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();

        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }

    @Override
    protected void onCancelled() {
    }

    private boolean cacheFileExists(String fileName) {
      // A null or empty file name counts as missing, as does a file absent from the cache
      // service's local path.
      return owner.audioCacheService != null && fileName != null &&
          fileName.length() > 0 && new File(owner.audioCacheService.getLocalPath(fileName)).exists();
    }
  }

  /**
   * Hands a new playlist object to the service while keeping the track it plays. A service
   * playlist that is a different list is left alone; one that is the same list has its current
   * index carried over.
   */
  private void syncPlaylistWithService(Playlist playlist) {
    if (audioService != null && playlist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();

      if (servicePlaylist != null) {
        if (!servicePlaylist.equals(this.playlist)) {
          if (!servicePlaylist.isSameAs(playlist))
            return;

          // Copy current track from old list to new list so playing resumes at the correct position
          int playingTrackOnService = servicePlaylist.getCurrentIndex();

          // The service's index is trusted only if its item matches the service's current item;
          // otherwise the item is looked up in the new playlist by item, then by uri. For example,
          // a current uri found at row 5 makes row 5 current, and -1 leaves the index as it was.
          if (playingTrackOnService == -1 ||
              !AudioItem.areSame(servicePlaylist.getItem(playingTrackOnService), audioService.getCurrentItem())) {
            AudioItem item = audioService.getCurrentItem();
            int newIndex = -1;

            if (item != null) {
              newIndex = playlist.indexOf(item);

              if (newIndex == -1)
                newIndex = playlist.indexOfUri(item.uri);
            }

            playingTrackOnService = newIndex;
          }

          if (playlist.isValidIndex(playingTrackOnService))
            playlist.setCurrentIndex(playingTrackOnService);
        }

        // The playlist takes over the service's playback state so the list shows the right row as
        // playing.
        playlist.playbackState = audioService.getState();
      }

      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
    }
  }

  /**
   * The listener holds the activity weakly, so a running task does not keep a destroyed activity
   * alive. Callbacks do nothing once it is gone.
   */
  final static class TrackInfoListener implements TrackInfoCallback {
    /**
     * Only a weak reference is kept, and item is the row the lookup is for.
     */
    WeakReference<Radio97949> parentActivityRef;
    AudioItem item;

    public TrackInfoListener(Radio97949 activity, AudioItem item) {
      parentActivityRef = new WeakReference<Radio97949>(activity);
      this.item = item;
    }

    /**
     * Clears the lookup state and removes the progress dialog if the activity still exists.
     */
    public void onCancelled() {
      Radio97949 activityRef = parentActivityRef.get();

      if (activityRef != null && item != null) {
        activityRef.infoTask = null;
        activityRef.gettingTrackInfoItem = null;
        activityRef.removeDialog(3);
      }
    }

    @Override
    public void onTrackInfo(final TrackInfo info) {
      final Radio97949 activityRef = parentActivityRef.get();

      if (info == null) {
        onError(null);
      } else if (activityRef != null && item != null) {
        activityRef.infoTask = null;
        activityRef.gettingTrackInfoItem = null;

        if (activityRef.handler != null) {
          activityRef.handler.post(new Runnable() {
            @Override
            public void run() {
              activityRef.removeDialog(3);
              // The title is the item's. The stream status text is cleared for files.
              activityRef.trackInfoTitle = item.title;
              activityRef.trackInfoAlbum = info.album;
              activityRef.trackInfoArtist = info.artist;
              activityRef.trackInfoYear = info.year;
              activityRef.trackInfoShoutcast = "";
              activityRef.trackInfoDescription = item.description;
              activityRef.trackInfoScrollY = 0;
              activityRef.showingTrackInfo = true;
              activityRef.showDialog(2);
            }
          });
        }
      }
    }

    /**
     * An error still opens the info dialog, with empty info, so the item's title and description
     * are shown.
     */
    public void onError(String error) {
      Radio97949 activityRef = parentActivityRef.get();

      if (activityRef != null && item != null)
        activityRef.showTrackInfo(item, TrackInfo2.empty());
    }
  }
}

/*
 * Shows a radio playlist and controls a bound AudioService by sending it intents for play, pause,
 * stop, previous and next. It mirrors the service's state in the title, the time display, the
 * buttons and the list rows. The playlist is built directly from resource arrays, or, when those
 * arrays are expandable, by Radio97937_PlaylistManager, which loads, expands and saves it in the
 * background and answers through local broadcasts that PlaylistManagerReceiver handles. Services
 * are bound and receivers registered in onStart and released in onStop, so the service fields are
 * null whenever the activity is not started. Context menu actions open track info dialogs, set
 * system sounds behind permission prompts, share tracks and manage AudioCacheService downloads,
 * and CacheSyncTask brings each row's cache state in line with the files on disk and the player.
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
import android.content.res.Resources;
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

public class Radio97937 extends AndromoActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener {

  @Override
  protected String getActivityTitleForAnalytics() {
    return this.getString(R.string.Radio97937_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  /**
   * Lowercases a fixed prefix, so the result is "radio_event". The call sites in this class ignore
   * the returned value.
   */
  private static String getEventName() {
    String prefix = "Radio";
    return prefix.toLowerCase() + "_event";
  }

  /**
   * Station whose name is used as the fallback share text. -1 means unset, and onCreate then
   * replaces it with StationNames.getDefaultId.
   */
  int stationId = -1;

  /**
   * True when the track arrays must be expanded by the playlist manager. It decides whether the
   * refresh menu item appears, whether onStop saves the list and whether onRestart reloads it, and
   * it is kept in the saved state.
   */
  private boolean playlistExpandable;
  /**
   * Set on a fresh launch that did not come from a notification. It asks for track 0 to start once
   * both the playlist and the service are present, and it is cleared the first time that check
   * runs.
   */
  private boolean autoPlayPending;

  /**
   * Filled in by audioConnection and cleared on disconnect or in onDestroy, so it is null until
   * the connection callback arrives.
   */
  private AudioService audioService;
  /**
   * Set by cacheConnection and also handed to PlaylistAdapter, so the rows read their cache state
   * from the same instance.
   */
  private AudioCacheService audioCacheService;

  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * At most one sync runs at a time: every STATE_CHANGED broadcast cancels the running task before
   * starting a new one, and onStop cancels it as well.
   */
  private CacheSyncTask cacheTask;

  /**
   * Content view of the track info dialog. onCreateDialog inflates it, and onPrepareDialog and
   * onSaveInstanceState read it.
   */
  private View trackInfoView;
  /**
   * Vertical offset of the dialog's scroll view. It is saved across recreation and applied again
   * after layout whenever a description is shown, and showTrackInfo resets it to 0 for each new
   * track.
   */
  int trackInfoScrollY;
  /**
   * Values shown by the track info dialog. showTrackInfo fills them, and they are put in the saved
   * state so a recreated screen can rebuild the dialog.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being fetched while the progress dialog is up. It is saved so a recreated
   * screen restarts the fetch, and it is cleared when the info arrives, when the asset fails to
   * open or when the dialog is cancelled.
   */
  AudioItem pendingItem = null;
  /**
   * Background fetch for pendingItem. It is cancelled when the progress dialog is cancelled or the
   * activity is destroyed.
   */
  TrackInfoTask pendingTask = null;
  /**
   * Url checked by differsFromLastFailed. When a live stream's url equals it, onPrepareDialog
   * shows empty info without querying the stream.
   */
  volatile String lastFailedUrl;
  // default colours until the toolbar theme provides its own
  private int textColor = 0xDFFFFFFF;
  private int controlColor = 0xDFFFFFFF;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /**
   * Refresh item of the options menu, kept only while needRefresh holds. It is null until the menu
   * is built, or when the menu has no refresh item.
   */
  private MenuItem refreshMenuItem;
  /**
   * Records a request to show refresh progress that came before the menu existed.
   * onCreateOptionsMenu replays it.
   */
  private boolean startProgressWhenReady;
  /**
   * True for expandable playlists; only then does the menu keep its refresh item.
   */
  private boolean needRefresh;

  /**
   * The list on screen. It is replaced as a whole when the manager reports a load or an expansion,
   * and by the service's own instance when both describe the same tracks.
   */
  private Playlist playlist;
  private CacheLoadState cacheLoadState;

  /**
   * True while the track info dialog is showing. The dialog's OK button and its cancel listener
   * clear it.
   */
  boolean showingTrackInfo;
  /**
   * Request code 1, 2 or 3 (ringtone, notification sound, alarm sound) that is waiting on a
   * permission step, with pendingTrackIndex naming the track. Both return to -1 once the request
   * is granted, refused or abandoned.
   */
  private int pendingPermissionRequest = -1;
  private int pendingTrackIndex = -1;

  private ImageButton playButton, pauseButton, stopButton;

  /**
   * serviceBound becomes true only when the connection arrives. serviceBindRequested covers the
   * time between bindService and the callback, so onStart does not bind twice. Either flag makes
   * onStop unbind.
   */
  private boolean serviceBound = false;
  private boolean serviceBindRequested = false;

  /**
   * Gates for the context menu entries: the three system sound options start off and sharing
   * starts on. shareVisible decides whether the toolbar share action exists.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationSoundAllowed = false;
  private boolean alarmSoundAllowed = false;
  private boolean shareAllowed = true;
  private boolean shareVisible = true;

  /**
   * Last text written to the title view. It is saved so the title survives recreation, and it is
   * compared with no_track to decide whether a stop blanks the title.
   */
  private String statusText;

  private static boolean enabled = true;
  /**
   * One checker shared by all instances; it decides whether the parent screen can be reached for
   * up navigation.
   */
  private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return Radio97937.sParentChecker.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
    Resources res = this.getResources();
    return res.getStringArray(R.array.activity_000_classes);
  }

  private int toolbarColor;

  @Override
  protected boolean isToolbarEnabled() {
     return true;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * Set when the framework retains state for a configuration change and cleared again in onPause.
   */
  private boolean retainingConfig;

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    this.retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
    // -1 means the swatch has no colour, so the control bar keeps its background. The text colour
    // is applied in either case.
    if (toolbarColor != -1) {
      this.toolbarColor = toolbarColor;
      LinearLayout layout = (LinearLayout) this.findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(this.toolbarColor);
      }
    }
    applyThemeColors(textColor);
  }

  private int displayRotation = -1;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Radio97937_activity_title);

    // The control bar starts as a stub and is replaced by radio_controls. NO_ID lets the inflated
    // layout keep its own id, and the stub is hidden if inflation returns nothing.
    ViewStub musicStub = (ViewStub) this.findViewById(R.id.music_controls);
    if (musicStub != null) {
      musicStub.setLayoutResource(R.layout.radio_controls);
      musicStub.setInflatedId(ViewStub.NO_ID);
      View inflated = musicStub.inflate();
      if (inflated == null) {
        musicStub.setVisibility(View.GONE);
      }
    }

    // Each button is looked up only if it is not already known, then routed to onClick.
    if (playButton == null) {
      playButton = (ImageButton) this.findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) this.findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    if (stopButton == null) {
      stopButton = (ImageButton) this.findViewById(R.id.stop);
    }
    if (stopButton != null) {
      stopButton.setOnClickListener(this);
    }

    this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);

    // An id that is already set is kept; -1 means none yet.
    if (this.stationId == -1) {
      this.stationId = StationNames.getDefaultId(this);
    }
    // This local flag also turns true when a track info fetch was in progress, and that changes
    // the max age of the playlist load below.
    boolean showingTrackInfo = false;
    if (savedInstanceState != null) {
      this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = this.showingTrackInfo;
      // Keys match those written in onSaveInstanceState. The saved status text goes back into the
      // title view right away.
      this.lastFailedUrl = savedInstanceState.getString("LastBad7Html");
      this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (this.pendingItem != null) {
        showingTrackInfo = true;
      }
      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      this.statusText = savedInstanceState.getString("StatusText");
      if (this.statusText != null) {
        this.setTrackTitle(this.statusText);
      }
      this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    // The auto-play index is read only on a fresh create, so recreating the screen does not
    // restart a track.
    boolean fromNotification = false;
    Intent intent = this.getIntent();
    if (intent != null) {
      if (savedInstanceState == null) {
        this.autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
      }
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    }
    // Example: a plain launch sets this to true, while a notification tap or a recreation leaves
    // it false.
    this.autoPlayPending = (savedInstanceState == null) && ! fromNotification;

    // When the manager is idle, the list is obtained here. Otherwise a load or an expansion is
    // already running, and its broadcast will deliver the list.
    if (!Radio97937_PlaylistManager.isLoadingOrExpanding(this)) {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio97937_track_types, R.array.Radio97937_track_files);
      if (this.playlistExpandable) {
        this.needRefresh = true;
        // Loads the saved copy if it is at most a day old. While the track info dialog is being
        // restored, a max age of 0 is passed instead.
        long maxAgeMS = (showingTrackInfo || this.showingTrackInfo) ? 0 : DateUtils.DAY_IN_MILLIS;
        this.loadPlaylist(maxAgeMS);
      }
      else {
        // Arrays that need no expansion become a playlist on the spot, with getPlaylistMode's
        // order and repeat off, so no round trip to the manager is needed.
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.path = "Radio97937/radio_playlist_22";
        Playlist.PlaylistExpander tracks = pe.addTracks(this, R.array.Radio97937_track_files,
            R.array.Radio97937_track_titles, R.array.Radio97937_track_descriptions,
            R.array.Radio97937_track_types);
        tracks.source = Playlist.PlaylistSource.AUTOMATIC;
        tracks.shuffleMode = getPlaylistMode();
        tracks.repeatMode = Playlist.RepeatMode.OFF;
        tracks.ownerClassName = this.getClass().getName();
        this.playlist = tracks.build();

        this.refreshAdapter();
      }
    }
    else {
      // A fresh create while the manager is busy recomputes the flags; a recreation keeps the
      // saved values.
      if (savedInstanceState == null) {
        this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio97937_track_types, R.array.Radio97937_track_files);
        this.needRefresh = this.playlistExpandable;
      }
      // Shows refresh progress, deferred until the menu exists if it is not built yet.
      if (Radio97937_PlaylistManager.isExpanding(this)) {
        this.expandRefreshAction();
      }
    }

    // The hardware volume keys adjust music volume while this screen is in front.
    this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout adLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
    AdManager.loadContentAd(this, adLayout);

    WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null) {
      this.displayRotation = display.getRotation();
    }
    // Applies the toolbar theme colours before any swatch arrives; onToolbarSwatchReady applies
    // them again later.
    applyThemeColors(-1);
  }

  // -1 takes the text colour from the toolbar theme
  private void applyThemeColors(int themeColor) {
    if (themeColor == -1) {
      int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
        this.textColor = themeColor;
      }
    }
    else {
      this.textColor = themeColor;
    }
    // The control colour starts as the text colour and takes the theme accent when a toolbar theme
    // exists. Only the text colour is applied to the views below.
    this.controlColor = this.textColor;
    int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      this.controlColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.textColor);
    }

    ImageView imageView = (ImageView) this.findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) this.findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
    }
    TextView textView = (TextView) this.findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(this.textColor);
    }
    textView = (TextView) this.findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(this.textColor);
    }
    imageView = (ImageView) this.findViewById(R.id.stop);
    if (imageView != null) {
      imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Without a TelephonyManager the device counts as having telephony; otherwise any phone type
   * except NONE counts. A false result blocks the ringtone entry and the ringtone action.
   */
  private boolean hasTelephony() {
    TelephonyManager manager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
    if (manager != null) {
      return manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    return true;
  }

  /**
   * Passes the list to the manager through its static setter, because the intent carries only the
   * file name, then asks it to write Radio97937_playlist.json.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.ixlevan.usaflorida.Radio97937.PlaylistManager.action.SAVE", null,
        this, Radio97937_PlaylistManager.class);
    intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", "Radio97937_playlist.json");
    Radio97937_PlaylistManager.setPlaylist(this.playlist);
    this.startService(intent);
  }

  /**
   * Asks the manager to read the saved json. The reply is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED,
   * which makes the receiver call expandPlaylist.
   */
  private void loadPlaylist(long maxAgeMS) {
    Intent intent = new Intent("com.ixlevan.usaflorida.Radio97937.PlaylistManager.action.LOAD", null,
        this, Radio97937_PlaylistManager.class);
    intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", "Radio97937_playlist.json");
    intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMS);
    this.startService(intent);
  }

  private void expandPlaylist() {
    Intent intent = new Intent("com.ixlevan.usaflorida.Radio97937.PlaylistManager.action.EXPAND", null,
        this.getApplicationContext(), Radio97937_PlaylistManager.class);

    // Expansion starts from an empty playlist holding only path, modes and owner. The manager
    // fills it from the four resource arrays named in the extras, saves it, and sends the result
    // back as PLAYLIST_EXPANDED.
    Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
    pe.path = "Radio97937/radio_playlist_22";
    pe.source = Playlist.PlaylistSource.AUTOMATIC;
    pe.shuffleMode = getPlaylistMode();
    pe.repeatMode = Playlist.RepeatMode.OFF;
    pe.ownerClassName = this.getClass().getName();
    Radio97937_PlaylistManager.setPlaylist(pe.build());

    intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILES_RES_ID", R.array.Radio97937_track_files);
    intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio97937_track_titles);
    intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio97937_track_descriptions);
    intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio97937_track_types);
    intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", "Radio97937_playlist.json");
    intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    this.startService(intent);

    // Progress stays visible until PLAYLIST_EXPANDED arrives or an ERROR_EXPANDING status
    // collapses it.
    this.expandRefreshAction();
  }

  private void expandRefreshAction() {
    // With no menu yet, the request is kept in startProgressWhenReady, and onCreateOptionsMenu
    // replays it.
    if (this.refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
      this.startProgressWhenReady = false;
    }
    else {
      this.startProgressWhenReady = true;
    }
  }

  private void collapseRefreshAction() {
    if (this.refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
    }
    // Also clears any deferred request, so a menu built later does not show progress.
    this.startProgressWhenReady = false;
  }

  @Override
  public void onStart() {
    super.onStart();

    this.streamMode = PodcastPreferences.getPlayerType(this);

    // The START intent carries player type 3, the value this activity gives the service
    // everywhere. serviceBindRequested is set before binding so a second onStart does not bind
    // again.
    if (! this.serviceBound && ! this.serviceBindRequested) {
      this.serviceBindRequested = true;
      Intent audioIntent = new Intent("com.ixlevan.usaflorida.audio.action.START", null,
          this, AudioService.class);
      audioIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 3);
      this.bindService(audioIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
    }
    if (! this.cacheServiceBound) {
      // bindService reports whether binding began, and that result becomes the bound flag, so
      // onStop unbinds only a connection that was actually made.
      this.cacheServiceBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
    }

    IntentFilter intentFilter;
    // Each receiver is registered at most once per start. onStop unregisters it and sets it to
    // null, so the next onStart registers a new one.
    if (this.audioServiceReceiver == null) {
      intentFilter = new IntentFilter("com.ixlevan.usaflorida.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.ixlevan.usaflorida.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.ixlevan.usaflorida.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.ixlevan.usaflorida.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.ixlevan.usaflorida.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
      }
    }

    if (this.setRingtoneReceiver == null) {
      intentFilter = new IntentFilter("com.ixlevan.usaflorida.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.ixlevan.usaflorida.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      this.setRingtoneReceiver = new SetRingtoneReceiver();
      if (this.setRingtoneReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
      }
    }

    if (this.playlistManagerReceiver == null) {
      intentFilter = new IntentFilter("com.ixlevan.usaflorida.Radio97937.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.ixlevan.usaflorida.Radio97937.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.ixlevan.usaflorida.Radio97937.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.ixlevan.usaflorida.Radio97937.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.ixlevan.usaflorida.Radio97937.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      this.playlistManagerReceiver = new PlaylistManagerReceiver();
      if (this.playlistManagerReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
      }
    }

    // Refreshes the title and time when the service connection is already up.
    this.updateNowPlaying();
  }

  @Override
  public void onStop() {
    super.onStop();
    // The list is saved only if it is expandable and the manager reports itself idle, so no SAVE
    // is queued behind a running save or expansion.
    if (this.playlistExpandable && ! Radio97937_PlaylistManager.isSavingOrExpanding(this)) {
      this.savePlaylist();
    }
    if (this.cacheTask != null) {
      this.cacheTask.cancel(true);
      this.cacheTask = null;
    }
    // Unbinds when bound or when only requested, because a bind that is still pending already
    // holds the connection.
    if (this.serviceBound || this.serviceBindRequested) {
      this.unbindService(this.audioConnection);
      this.serviceBound = false;
      this.serviceBindRequested = false;
    }
    if (this.cacheServiceBound) {
      this.unbindService(this.cacheConnection);
      this.cacheServiceBound = false;
    }
    if (this.audioServiceReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }
    if (this.setRingtoneReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
      this.setRingtoneReceiver = null;
    }
    if (this.playlistManagerReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
      this.playlistManagerReceiver = null;
    }
    // Stops the pause blink and the progress polling, and leaves the time view visible for the
    // next start.
    this.blinkRunner.stop();
    if (this.currentTimeView != null) {
      this.currentTimeView.removeCallbacks(this.progressRunner);
      this.currentTimeView.setVisibility(View.VISIBLE);
    }
    // Clearing the title view makes updateNowPlaying rewrite the title on the next start; the seek
    // bar is looked up again when it is needed.
    this.trackTitleView = null;
    this.seekBar = null;

    this.collapseRefreshAction();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // The pending item is saved so onCreate knows a fetch was running and the progress dialog can
    // start it again.
    if (this.pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", this.pendingItem);
    }
    outState.putString("LastBad7Html", this.lastFailedUrl);
    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    // The scroll offset is read from the live dialog only while it is shown; otherwise the last
    // stored value is saved.
    if (this.showingTrackInfo  && this.trackInfoView != null) {
      View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        this.trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", this.trackInfoTitle);
    outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    outState.putString("TrackInfoArtist", this.trackInfoArtist);
    outState.putString("TrackInfoYear", this.trackInfoYear);
    outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    outState.putString("TrackInfoDescription", this.trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", this.needRefresh);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    outState.putString("StatusText", this.statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // On return to an expandable list: after an expansion the list is expanded again, and after a
    // save it is reloaded if no older than a day. Other statuses change nothing.
    if (this.playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Radio97937_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        this.expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED) {
        this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
      }
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = this.getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);

    // The share action is pinned to the toolbar with its icon, or removed when sharing is hidden.
    if (this.shareVisible) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }
    // The refresh item stays only for expandable lists, and a progress request made before the
    // menu existed is replayed now. Otherwise the stored item is dropped so later expand and
    // collapse calls do nothing.
    if (this.needRefresh) {
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if (this.startProgressWhenReady) {
        this.expandRefreshAction();
      }
    }
    else {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    // Loads the content ad again once the delayed ad load fires.
    AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onPause() {
    super.onPause();
    // Stores the scroll position whenever the screen loses focus, so refreshAdapter can return to
    // it.
    this.saveScrollPosition();
    this.retainingConfig = false;
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    // Codes 1, 2 and 3 are the ones requestSystemSound uses as request codes. On a grant the
    // stored track becomes that sound; on a refusal nothing is set. The pending request is cleared
    // afterwards either way.
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          this.setSystemSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          this.setSystemSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          this.setSystemSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    this.pendingPermissionRequest = -1;
    this.pendingTrackIndex = -1;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // rc true means the item was handled here. false lets super see it too, as in the shuffle
    // cases.
    boolean rc = false;
    switch(item.getItemId()) {

      case R.id.refresh:
        // Saves the scroll position first so refreshAdapter can return to it when the expanded
        // list arrives.
        this.saveScrollPosition();
        this.expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        rc = true;
        break;

      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        rc = true;
        break;

      case R.id.shuffle_mode_on:
        this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        rc = false;
        break;

      case R.id.shuffle_mode_off:
        this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        rc = false;
        break;

      // Repeat changes apply only when a playlist exists; without one rc stays false and the item
      // goes on to super.
      case R.id.repeat_mode_off:
        if (this.playlist != null) {
          this.setRepeatMode(Playlist.RepeatMode.OFF, null);
          rc = true;
        }
        break;

      case R.id.repeat_mode_single:
        if (this.playlist != null) {
          this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          rc = true;
        }
        break;

      case R.id.repeat_mode_all:
        if (this.playlist != null) {
          this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          rc = true;
        }
        break;

      case R.id.stop:
        if (this.audioService != null) {
          Intent intent = new Intent(this.audioService.getStopAction(), null,
              this, this.audioService.getClass());
          this.startService(intent);
        }
        rc = true;
        break;

      case R.id.share:
        // Share text comes from the service's now playing text, unless it is empty or the no_track
        // placeholder, followed by the uri of a remote item. Without a track it comes from the
        // playlist's current item, and as a last resort from the station name.
        AudioItem audioItem = null;
        String text = "";
        if (audioService != null && audioService.hasTrack()) {
          String trackText = audioService.getNowPlayingText();
          if (trackText != null && trackText.length() > 0 &&
              !trackText.equals(this.getString(R.string.no_track))) {
            text = this.getString(R.string.listening_to, trackText);
          }
          audioItem = audioService.getCurrentItem();
          if (audioItem != null && audioItem.isRemote()) {
            if (text.length() > 0) {
              text += " ";
            }
            text += audioItem.uri;
          }
        }
        else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
          audioItem = this.playlist.getCurrentItem();
          text = buildListeningText(audioItem);
        }
        if (text.length() == 0) {
          text = this.getString(R.string.listening_to, StationNames.getName(this, this.stationId));
        }
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
        this.startActivity(shareIntent);

        rc = true;

        break;
    }
    rc = rc || super.onOptionsItemSelected(item);
    return rc;
  }

  private void refreshAdapter() {

    // Creates the adapter on the first call and swaps in the new playlist on later calls. It then
    // restores the scroll position and serves any pending auto-play.
    if (this.recyclerView == null) {
      return;
    }

    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
    if (adapter == null) {
      adapter = new PlaylistAdapter(
          this,
          this,
          this,
          this.playlist,
          R.layout.audio_list_row_radio97937);
      this.recyclerView.setAdapter(adapter);
      ((PlaylistAdapter) adapter).setCacheService(this.audioCacheService);
    }
    else {
      ((PlaylistAdapter) adapter).setPlaylist(this.playlist);
    }

    this.restoreScrollPosition();

    boolean playingMatchingPlaylist = false;
    if (this.playlist != null && this.audioService != null) {
      // An explicit index takes priority over autoPlayPending. Both requests are dropped even when
      // nothing starts, so each fires at most once. Playback starts only when the service is
      // stopped, or paused on a different list.
      if (autoPlayIndex >= 0) {
        playingMatchingPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
        if (this.audioService.isStopped() ||
            (this.audioService.isPaused() && ! playingMatchingPlaylist)) {
          this.playTrack(autoPlayIndex);
        }
        autoPlayIndex = -1;
        autoPlayPending = false;
      }
      else if (this.autoPlayPending) {
        playingMatchingPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
        if (this.audioService.isStopped() ||
            (this.audioService.isPaused() && ! playingMatchingPlaylist)) {
          this.playTrack(0);
        }
        autoPlayPending = false;
      }
    }
  }

  private void setPlaylistMode(Playlist.ShuffleMode mode, String msg) {
    // Applies the mode to this list and to the service's list, then stores its name under
    // PLAYLIST_MODE. A null or empty msg shows no toast.
    if (this.playlist != null) {
      this.playlist.shuffleMode = mode;
    }
    Playlist servicePlaylist = null;
    if (this.audioService != null) {
      servicePlaylist = this.audioService.getPlaylist();
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
    }
    SharedPreferences preferences = this.getAudioPreferences();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }

    if (msg != null && msg.length() > 0) {
      this.showToast(msg);
    }
  }

  private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
    // Tells the service first, then the local list, and stores the mode's name under REPEAT_MODE.
    if (this.audioService != null) {
      this.audioService.setRepeatMode(mode);
    }
    if (this.playlist != null) {
      this.playlist.repeatMode = mode;
    }
    SharedPreferences preferences = this.getAudioPreferences();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if (msg != null && msg.length() > 0) {
      this.showToast(msg);
    }
  }

  private void showToast(String msg) {
    if (msg != null && msg.length() > 0) {
      // A single Toast is reused, so quick toggles replace the message instead of queueing new
      // toasts.
      if (this.toast == null) {
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (this.toast != null) {
        this.toast.setText(msg);
        this.toast.show();
      }
    }
  }

  private SharedPreferences getAudioPreferences() {
    return this.getSharedPreferences(
        "com.ixlevan.usaflorida.AudioActivity", Context.MODE_PRIVATE);
  }

  private void restoreScrollPosition() {
    // Uses row 0 when no position was saved.
    SharedPreferences settings = this.getPreferences(Context.MODE_PRIVATE);
    if (settings != null) {
      int listIndex = settings.getInt("listIndex", 0);
      if (this.layoutManager != null) {
        this.layoutManager.scrollToPosition(listIndex);
      }
    }
  }

  private void saveScrollPosition() {
    if (this.layoutManager != null) {
      // If no row is fully visible, NO_POSITION is stored as 0. The playback state and the current
      // track index are saved alongside.
      int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == RecyclerView.NO_POSITION) {
        listIndex = 0;
      }
      SharedPreferences settings = this.getPreferences(Context.MODE_PRIVATE);
      if (settings != null) {
        SharedPreferences.Editor editor = settings.edit();
        if (editor != null) {
          editor.putInt("listIndex", listIndex);
          if (this.playlist != null) {
            editor.putString("playerState", this.playlist.playbackState.name());
            editor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  private Playlist.ShuffleMode getPlaylistMode() {
    // Callers receive SEQUENTIAL, because mode already holds that value when the null test runs,
    // so the fallback chain does not apply.
    Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
    if (mode == null) {
      if (this.playlist != null) {
        mode = this.playlist.shuffleMode;
      }
      else if (this.audioService != null) {
        mode = this.audioService.getShuffleMode();
      }
      else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }

  private boolean isPlaylistPlaying() {
    // True only when the service holds a list that isSameAs this one. Broadcast handling, the now
    // playing display and the button states depend on it.
    return this.audioService != null && this.playlist != null &&
        this.playlist.isSameAs(this.audioService.getPlaylist());
  }

  /**
   * Result is false; it is passed to the service's setAutoPlay when the connection arrives.
   */
  private static boolean isAudioCacheEnabled() {
    return false;
  }

  /**
   * Example: title "Song", artist "Band", year "1999" and no album give "Song (Band, 1999)". Album
   * "LP" with that year and no artist gives "Song (LP, 1999)". Remote items get a space and their
   * uri appended, and a blank title falls back to the uri alone. A non-empty result passes through
   * listening_to; an empty one is returned as it is.
   */
  private String buildListeningText(AudioItem item) {
    String text = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        if (hasArtist || hasAlbum || hasYear) {
          String details = title + " (";
          if (hasArtist) {
            details = details + artist;
            if (hasAlbum) {
              details = details + ", " + album;
            }
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          else if (! hasAlbum) {
            if (hasYear) {
              details = details + year;
            }
          }
          else {
            details = details + album;
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          title = details + ")";
        }
        if (item.isRemote()) {
          text = (title.length() > 0 ? title + " " : title) + item.uri;
        }
        else {
          text = title;
        }
      }
      else {
        String uri = item.uri;
        if (uri != null && uri.length() > 0) {
          text = item.uri;
        }
      }
    }
    return text.length() > 0 ? this.getString(R.string.listening_to, text) : "";
  }

  @Override
  public void onClick(View view) {
    if (view == null) {
      return;
    }
    int id = view.getId();
    // Play gives the service this list and starts the playlist's current index, or index 0 when
    // there is no playlist.
    if (id == R.id.play) {
      if (this.audioService != null) {
        this.audioService.setPlaylist(this.playlist);
        this.audioService.playerType = 3;
        Intent intent = new Intent(this.audioService.getPlayAction(), null,
            this, this.audioService.getClass());
        int index = 0;
        if (this.playlist != null) {
          index = this.playlist.getCurrentIndex();
        }
        intent.putExtra("com.ixlevan.usaflorida.extra.TRACK_INDEX", index);
        intent.putExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 3);
        this.startService(intent);

        getEventName();
        getActivityTitleForAnalytics();

      }
    }
    else if (id == R.id.pause) {
      if (this.audioService != null) {
        Intent intent = new Intent(this.audioService.getPauseAction(), null,
            this, this.audioService.getClass());
        this.startService(intent);
      }
    }
    else if (id == R.id.stop) {
      if (this.audioService != null) {
        Intent intent = new Intent(this.audioService.getStopAction(), null,
            this, this.audioService.getClass());
        this.startService(intent);
      }
    }
    else if (id == R.id.prev) {
      // When the service plays this list it moves the track itself. Otherwise only the local
      // cursor moves and the rows redraw, and nothing plays.
      if (isPlaylistPlaying()) {
        Intent intent = new Intent(this.audioService.getPreviousAction(), null,
            this, this.audioService.getClass());
        this.startService(intent);
      }
      else if (this.playlist != null) {
        this.playlist.previous();
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (id == R.id.next) {
      if (isPlaylistPlaying()) {
        Intent intent = new Intent(this.audioService.getNextAction(), null,
            this, this.audioService.getClass());
        this.startService(intent);

      }
      else if (this.playlist != null) {
        this.playlist.next(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (id == R.id.indicator_shuffle) {
      // Shuffle toggles between SEQUENTIAL and SHUFFLE, reading the current mode from the playlist
      // or from getPlaylistMode when there is none.
      Playlist.ShuffleMode mode = this.playlist != null ? this.playlist.shuffleMode : getPlaylistMode();
      if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
        this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
      }
      else {
        this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
      }
    }
    else if (id == R.id.indicator_repeat) {
      // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast at each step. No
      // playlist counts as OFF.
      Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
      switch (repeatMode) {
        case OFF:
          this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
          break;
        default:
          break;
      }
    }
  }

  @Override
  public void onItemClick(int index) {
    // Negative indices are ignored and start nothing.
    if (index < 0) {
      return;
    }
    this.playTrack(index);
    getEventName();
    getActivityTitleForAnalytics();

  }

  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int index) {
    // Each entry's id is the track index, and its group picks the action in onContextItemSelected:
    // 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share.
    if (this.playlist != null && this.playlist.isValidIndex(index)) {
      AudioItem item = this.playlist.getItem(index);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
      }
      else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (this.ringtoneAllowed) {
        if (this.hasTelephony()) {
          menu.add(1, index, Menu.NONE,
              R.string.audio_context_menu_ringtone);
        }
      }
      if (this.notificationSoundAllowed) {
        menu.add(2, index, Menu.NONE,
            R.string.audio_context_menu_notification_sound);
      }
      if (this.alarmSoundAllowed) {
        menu.add(3, index, Menu.NONE,
            R.string.audio_context_menu_alarm_sound);
      }
      if (this.shareAllowed) {
        menu.add(4, index, Menu.NONE,
            R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int which = item.getItemId();
    // The item id carries the track index; -1 goes straight to super.
    if (which != -1) {
      AudioItem audioItem;
      Intent intent;
      switch (item.getGroupId()) {
        case 6:
          if (this.playlist != null) {
            audioItem = this.playlist.getItem(which);
            if (audioItem != null) {
              // Preparing the progress dialog is the step that starts the fetch for pendingItem.
              this.pendingItem = audioItem;
              this.showDialog(3);
            }
          }
          break;
        case 1:
          if (this.ringtoneAllowed) {
            // Without the write-settings grant (API 23 and up), the user is sent to the system
            // page first, and onActivityResult carries on with the request afterwards.
            if (this.canWriteSettings()) {
              this.requestSystemSound(1, which);
            }
            else {
              this.requestWriteSettings(1, which);
            }
          }
          break;
        case 2:
          if (this.notificationSoundAllowed) {
            if (this.canWriteSettings()) {
              this.requestSystemSound(2, which);
            }
            else {
              this.requestWriteSettings(2, which);
            }
          }
          break;
        case 3:
          if (this.alarmSoundAllowed) {
            if (this.canWriteSettings()) {
              this.requestSystemSound(3, which);
            }
            else {
              this.requestWriteSettings(3, which);
            }
          }
          break;
        case 4:
          if (this.shareAllowed) {
            // messageId picks the error toast shown when no share intent could be built.
            int messageId = 0;
            intent = null;
            if (this.playlist != null) {
              audioItem = this.playlist.getItem(which);
              if (audioItem != null) {
                String text = buildListeningText(audioItem);
                if (text.length() == 0) {
                  text = this.getString(R.string.listening_to, StationNames.getName(this, this.stationId));
                }
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
              }
              else {
                messageId = R.string.error_could_not_get_selected_item;
              }
            }
            else {
              messageId = R.string.error_no_playlist;
            }
            if (intent == null) {
              Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
            }
            else {
              this.startActivity(intent);
            }
          }
          break;
        case 11:
          // download the track and play it once cached
          if (this.playlist != null) {
            audioItem = this.playlist.getItem(which);
            // Only remote items that are not live streams can be downloaded for caching.
            if (audioItem != null && audioItem.isRemote() && ! audioItem.type.isLiveStream()) {
              // A new request code keeps this PendingIntent apart from earlier ones, because
              // PendingIntents with equal intents and equal request codes are shared.
              int requestCode = IdGenerator.next();
              Playlist playlist = this.playlist;
              String title = audioItem.title;
              Intent playIntent = new Intent("com.ixlevan.usaflorida.audio.action.PLAY", null,
                  this, AudioService.class);
              playIntent.putExtra("com.ixlevan.usaflorida.extra.TRACK_INDEX", which);
              playIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 3);
              if (playlist != null) {
                playIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYLIST_ID", playlist.id);
              }
              playIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYLIST_MANAGER_PREFIX",
                  Radio97937_PlaylistManager.getActionPrefix());
              if (title != null && ! title.isEmpty()) {
                playIntent.putExtra("com.ixlevan.usaflorida.extra.TITLE", title);
              }
              // The service also receives a PendingIntent that reloads the saved playlist, with a
              // request code of its own.
              Intent loadIntent = Radio97937_PlaylistManager.buildLoadIntent(this, "Radio97937_playlist.json");
              playIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYLIST_LOAD_INTENT",
                  PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
              PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
              if (autoPlayIntent != null) {
                // A bound cache service gets the download directly. Otherwise a DOWNLOAD intent
                // carries the same auto-play PendingIntent to the service.
                if (this.audioCacheService != null) {
                  this.audioCacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
                }
                else {
                  intent =
                      new Intent("com.ixlevan.usaflorida.AudioCache.action.DOWNLOAD", null,
                          this.getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.ixlevan.usaflorida.extra.FROM_URI", audioItem.uri);
                  intent.putExtra("com.ixlevan.usaflorida.extra.AUTOPLAY", true);
                  intent.putExtra("com.ixlevan.usaflorida.extra.AUTOPLAY_INTENT", autoPlayIntent);
                  this.startService(intent);
                }
                getEventName();
                getActivityTitleForAnalytics();
              }
              else {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              }
            }
          }
          break;
        case 12:
          if (this.playlist != null) {
            audioItem = this.playlist.getItem(which);
            if (audioItem != null && audioItem.isRemote() && ! audioItem.type.isLiveStream()) {
              // Download only: like the case above but without auto-play, sent directly when the
              // cache service is bound.
              if (this.audioCacheService == null) {
                intent =
                    new Intent("com.ixlevan.usaflorida.AudioCache.action.DOWNLOAD", null,
                        this.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.ixlevan.usaflorida.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.ixlevan.usaflorida.extra.AUTOPLAY", false);
                this.startService(intent);
              }
              else {
                this.audioCacheService.download(audioItem.uri);
              }
            }
          }
          break;
        case 13:
          if (this.playlist != null && this.audioCacheService != null) {
            audioItem = this.playlist.getItem(which);
            if (audioItem != null) {
              this.audioCacheService.cancelDownload(audioItem.uri);
            }
          }
          break;
        case 14:
        // Both groups play the chosen track.
        case 15:
          this.playTrack(which);
          getEventName();
          getActivityTitleForAnalytics();
          break;
        case 16:
          // Pause and stop act only when the chosen row is the current track of the list the
          // service plays. Auto-play is turned off first.
          if (this.audioService != null && this.playlist != null
              && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(which)) {
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            intent = new Intent(this.audioService.getPauseAction(), null,
                this, this.audioService.getClass());
            this.startService(intent);
          }
          break;
        case 17:
          if (this.audioService != null && this.playlist != null
              && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(which)) {
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            intent = new Intent(this.audioService.getStopAction(), null,
                this, this.audioService.getClass());
            this.startService(intent);
          }
          break;
        case 18:
          if (this.audioService != null && this.playlist != null) {
            boolean changed = false;
            // For the current track of the playing list, the player is reset as well. In both
            // branches the cache's int for the uri is set to 0 and the rows redraw. Without a
            // cache service and a current match, nothing changes.
            if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(which)) {
              this.audioService.playerType = 3;
              this.audioService.setAutoPlay(false);
              this.audioService.reset();
              if (this.audioCacheService != null) {
                this.audioCacheService.setEntryInt(this.playlist.getUri(which), 0);
              }
              changed = true;
            }
            else if (this.audioCacheService != null) {
              this.audioCacheService.setEntryInt(this.playlist.getUri(which), 0);
              changed = true;
            }
            if (changed) {
              RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        case 19:
          if (this.playlist != null) {
            audioItem = this.playlist.getItem(which);
            if (audioItem != null) {
              // Removes the cached copy, directly or through a DELETE intent when the service is
              // not bound.
              if (this.audioCacheService == null) {
                intent =
                    new Intent("com.ixlevan.usaflorida.AudioCache.action.DELETE", null,
                        this.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.ixlevan.usaflorida.extra.FROM_URI", audioItem.uri);
                this.startService(intent);
              }
              else {
                this.audioCacheService.deleteEntry(audioItem.uri);
              }
            }
          }
          break;
        default:
          return super.onContextItemSelected(item);
      }
      // Every listed group counts as handled, even when its guard skipped the work.
      return true;
    }
    return super.onContextItemSelected(item);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    // Dialog 2 shows track info and dialog 3 shows progress while it is fetched.
    switch(id) {
      case 2:
        LayoutInflater factory = LayoutInflater.from(this);
        this.trackInfoView = factory.inflate(R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this)
          .setTitle(R.string.track_info_dialog_title)
          .setView(this.trackInfoView)
          .setPositiveButton(android.R.string.ok,
            new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialog, int whichButton) {
                Radio97937.this.showingTrackInfo = false;
              }
            })
          .setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface d) {
              Radio97937.this.showingTrackInfo = false;
            }
          })
          .create();
        break;

      case 3:
        ProgressDialog pd = new ProgressDialog(this);
        dialog = pd;
        pd.setMessage(this.getString(R.string.getting_track_info));
        pd.setIndeterminate(true);
        // Cancelling stops the fetch and discards the dialog with removeDialog, so a new one is
        // built next time. Without a pending task the cancel has no further effect.
        pd.setOnCancelListener(new DialogInterface.OnCancelListener(){
          @Override
          public final void onCancel(DialogInterface dialog) {
            if (Radio97937.this.pendingTask != null) {
              Radio97937.this.pendingTask.cancel(true);
              Radio97937.this.pendingTask = null;
              Radio97937.this.pendingItem = null;
              Radio97937.this.removeDialog(3);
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
    switch(id) {
      case 2:
        // Each section shows its heading, divider and text with the value, or hides all three when
        // the value is empty. A missing title shows track_has_no_title.
        if (this.showingTrackInfo && this.trackInfoView != null) {
          TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
          if (textView != null) {
            String value = this.trackInfoTitle;
            if (value == null || value.length() == 0) {
              value = this.getString(R.string.track_has_no_title);
            }
            textView.setText(value);
          }
          View headingView = this.trackInfoView.findViewById(R.id.artist_heading);
          View lineView = this.trackInfoView.findViewById(R.id.artist_line);
          textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
          if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
            if (headingView != null) {
              headingView.setVisibility(View.VISIBLE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(this.trackInfoArtist);
              textView.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (headingView != null) {
              headingView.setVisibility(View.GONE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }

          headingView = this.trackInfoView.findViewById(R.id.album_heading);
          lineView = this.trackInfoView.findViewById(R.id.album_line);
          textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
          if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
            if (headingView != null) {
              headingView.setVisibility(View.VISIBLE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(this.trackInfoAlbum);
              textView.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (headingView != null) {
              headingView.setVisibility(View.GONE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }

          headingView = this.trackInfoView.findViewById(R.id.year_heading);
          lineView = this.trackInfoView.findViewById(R.id.year_line);
          textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
          if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
            if (headingView != null) {
              headingView.setVisibility(View.VISIBLE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(this.trackInfoYear);
              textView.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (headingView != null) {
              headingView.setVisibility(View.GONE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }

          headingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
          lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
          textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
          if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
            if (headingView != null) {
              headingView.setVisibility(View.VISIBLE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(this.trackInfoShoutcast);
              textView.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (headingView != null) {
              headingView.setVisibility(View.GONE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }

          headingView = this.trackInfoView.findViewById(R.id.description_heading);
          lineView = this.trackInfoView.findViewById(R.id.description_line);
          textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
          if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
            if (headingView != null) {
              headingView.setVisibility(View.VISIBLE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(this.trackInfoDescription);
              textView.setVisibility(View.VISIBLE);

              // The saved offset is restored only in this branch, posted so it runs after the new
              // text has been laid out.
              final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                scrollView.post(new Runnable() {
                  @Override
                  public final void run() {
                    scrollView.scrollTo(0, Radio97937.this.trackInfoScrollY);
                  }
                });
              }
            }
          }
          else {
            if (headingView != null) {
              headingView.setVisibility(View.GONE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }
        }
        break;
      case 3:
        // Dialog 3 starts the fetch for pendingItem. A live stream uses StreamInfoTask unless its
        // url equals lastFailedUrl, in which case empty info is shown at once.
        final AudioItem item = this.pendingItem;
        if (item != null) {
          if (item.type.isLiveStream()) {
            if (this.differsFromLastFailed(item.uri)) {
              this.pendingItem = item;
              StreamInfoTask siTask = new StreamInfoTask(new Radio97937StreamInfoListener(this, item));
              this.pendingTask = siTask;
              siTask.execute(item.uri);
            }
            else {
              this.showTrackInfo(item, TrackInfo2.empty());
            }
          }
          else {
            this.pendingItem = item;
            final TrackInfoCallback infoHandler = new Radio97937TrackInfoCallback(this, item);
            // Assets are opened relative to the playlist folder when one is set: folder "radio"
            // with uri "a.mp3" opens "radio/a.mp3".
            if (item.isAsset()) {
              AssetMetadataTask assetTask = new AssetMetadataTask(infoHandler);
              this.pendingTask = assetTask;
              try {
                String path = item.uri;
                String folder = this.playlist != null ? this.playlist.folder : null;
                if (folder != null && ! "".equals(folder)) {
                  path = folder + "/" + path;
                }
                AssetFileDescriptor afd = this.getAssets().openFd(path);
                assetTask.execute(afd);
              }
              catch (IOException io) {
                // An asset that cannot be opened clears the fetch and posts the show-info runnable
                // for the item.
                io.printStackTrace();

                this.pendingTask = null;
                this.pendingItem = null;
                if (this.handler != null) {
                  this.handler.post(new Radio97937ShowInfoRunnable(this, item));
                }
              }
            }
            else {
              StreamMetadataTask task = new StreamMetadataTask(infoHandler);
              this.pendingTask = task;
              task.execute(item.uri);
            }
          }
        }
        else {
          // Without a pending item, the error runnable is posted.
          if (this.handler != null) {
            this.handler.post(new Radio97937ErrorRunnable(this));
          }
        }
        break;

    }
  }

  void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
    // Called when a fetch finishes. Pending state is cleared at once, and the dialog work is
    // posted through the handler.
    this.pendingTask = null;
    this.pendingItem = null;
    if (this.handler != null) {
      this.handler.post(new Runnable() {
        @Override
        public final void run() {
          // The progress dialog is removed before the info dialog is shown.
          Radio97937.this.removeDialog(3);
          String shoutcast;
          // Empty info keeps the item title and an empty stream block. Otherwise the song title
          // follows after a blank line, and the block lists online status, listeners, peak,
          // maximum and bitrate, one per line.
          if (info == null || info == TrackInfo2.empty()) {
            Radio97937.this.trackInfoTitle = item.title;
            shoutcast = "";
          }
          else {
            String eolStr = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
              Radio97937.this.trackInfoTitle = item.title + eolStr + eolStr +
                info.getSongTitle();
            }
            else {
              Radio97937.this.trackInfoTitle = item.title;
            }
            String online = Radio97937.this.getString(info.online != 0 ?
              R.string.metadata_status_online : R.string.metadata_status_offline);
            shoutcast = online + eolStr +
                Radio97937.this.getString(R.string.metadata_current_listeners,
                    info.currentListeners, info.uniqueListeners) + eolStr +
                Radio97937.this.getString(R.string.metadata_peak_listeners,
                    info.peakListeners) + eolStr +
                Radio97937.this.getString(R.string.metadata_max_listeners,
                    info.maxListeners) + eolStr +
                Radio97937.this.getString(R.string.metadata_bitrate,
                    info.bitrate);
          }
          Radio97937.this.trackInfoShoutcast = shoutcast;
          // Artist, album and year are blanked, so their sections stay hidden.
          Radio97937.this.trackInfoArtist = "";
          Radio97937.this.trackInfoAlbum = "";
          Radio97937.this.trackInfoYear = "";

          Radio97937.this.trackInfoDescription = item.description;
          Radio97937.this.trackInfoScrollY = 0;
          Radio97937.this.showingTrackInfo = true;
          Radio97937.this.showDialog(2);

          Radio97937.this.differsFromLastFailed(item.uri);
        }
      });
    }
  }

  private boolean differsFromLastFailed(String url) {
    // False for a null url, so a missing uri never starts a stream query.
    return url != null && ! url.equals(this.lastFailedUrl);
  }

  private void playTrack(int index) {
    // The local cursor moves first. The item is looked up through the adapter, and an index it
    // cannot resolve returns before any intent is sent.
    if (this.playlist != null) {
      this.playlist.setCurrentIndex(index);
    }
    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
    AudioItem item = null;
    if (adapter != null) {
      item = (AudioItem) ((PlaylistAdapter) adapter).getItem(index);
    }
    if (item == null) {
      return;
    }
    if (this.audioService != null) {
      this.audioService.setPlaylist(this.playlist);

      this.audioService.playerType = 3;
      this.audioService.setAutoPlay(false);

      Intent intent = new Intent(this.audioService.getPlayAction(), null,
          this, this.audioService.getClass());
      intent.putExtra("com.ixlevan.usaflorida.extra.TRACK_INDEX", index);
      this.startService(intent);

      // Clearing the title view makes updateNowPlaying rewrite the title for the new track.
      this.trackTitleView = null;

      // If the connection is not up yet, binding with the play intent lets onServiceConnected
      // refresh the display when it arrives.
      if (! this.serviceBound) {
        this.serviceBindRequested = true;
        this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
      }
      else {
        this.updateNowPlaying();
      }
    }
  }

  private void showPermissionDialog(String message,
      DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
    // The cancel button reuses okListener, whose non-positive branch clears the pending request,
    // as the cancel listener also does.
    new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, okListener)
        .setNegativeButton(android.R.string.cancel, okListener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  private void requestSystemSound(int which, int index) {
    // which (1, 2 or 3) doubles as the permission request code, so onRequestPermissionsResult can
    // map it back to a sound type. The storage permission is requested, with a rationale dialog
    // first when the system suggests one. If it is already granted, the sound is set right away
    // and the pending request is cleared.
    this.pendingPermissionRequest = which;
    this.pendingTrackIndex = index;
    int permission = ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE);
    if (permission != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        String message = this.getString(R.string.file_save_permission_request);
        DialogInterface.OnClickListener okListener =
            new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(Radio97937.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        Radio97937.this.pendingPermissionRequest);
                    break;
                  default:
                    Radio97937.this.pendingPermissionRequest = -1;
                    Radio97937.this.pendingTrackIndex = -1;
                    break;
                }
              }
            };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            Radio97937.this.pendingPermissionRequest = -1;
            Radio97937.this.pendingTrackIndex = -1;
          }
        };
        this.showPermissionDialog(message, okListener, cancelListener);
      }
      else {
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
             which);
      }
    }
    else {
      switch (which) {
        case 1:
          this.setSystemSound(index, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          this.setSystemSound(index, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          this.setSystemSound(index, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }
      this.pendingPermissionRequest = -1;
      this.pendingTrackIndex = -1;
    }

  }

  private static boolean isExternalStorageMounted() {
    return "mounted".equals(Environment.getExternalStorageState());
  }

  private boolean canWriteSettings() {
    // Before API 23, writing system settings needs no runtime grant, so this returns true.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
  }

  private void requestWriteSettings(int whichPermissionRequest, int index) {
    // Sends the user to the system write-settings page for this package with request code 50.
    // Declining clears the pending request.
    this.pendingPermissionRequest = whichPermissionRequest;
    this.pendingTrackIndex = index;
    String message = this.getString(R.string.write_settings_permission_request);
    DialogInterface.OnClickListener okListener =
        new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:com.ixlevan.usaflorida"));
                Radio97937.this.startActivityForResult(intent, 50);
                break;
              default:
                Radio97937.this.pendingPermissionRequest = -1;
                Radio97937.this.pendingTrackIndex = -1;
                break;
            }
          }
        };
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
      @Override
      public final void onCancel(DialogInterface dialog) {
        Radio97937.this.pendingPermissionRequest = -1;
        Radio97937.this.pendingTrackIndex = -1;
      }
    };
    this.showPermissionDialog(message, okListener, cancelListener);
  }

  // type: 1 ringtone, 2 notification sound, 4 alarm sound
  private void setSystemSound(int trackIndex, int type) {

    // Checks run in order: external storage mounted, a valid item, not a live stream, and
    // telephony for ringtones. Each failure shows a toast and returns. SetRingtoneService does the
    // work with the item, the playlist folder and the type.
    if (! isExternalStorageMounted()) {
      String msg = this.getString(R.string.unable_to_set_no_external_storage,
          this.getRingtoneTypeName(type));
      Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
      return;
    }
    AudioItem item = null;
    if (this.playlist != null) {
      if (this.playlist.isValidIndex(trackIndex)) {
        item = this.playlist.getItem(trackIndex);
      }
      if (item != null) {
        if (item.type.isLiveStream()) {
          String msg = this.getString(R.string.unable_to_set_live_stream,
              this.getRingtoneTypeName(type));
          Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
          return;
        }
        if (! this.hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
          Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
              Toast.LENGTH_LONG).show();
          return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.ixlevan.usaflorida.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.ixlevan.usaflorida.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
        intent.putExtra("com.ixlevan.usaflorida.SetRingtoneService.RINGTONE_TYPE", type);
        this.startService(intent);
      }
      else {
        Toast.makeText(this, R.string.error_could_not_get_selected_item,
            Toast.LENGTH_LONG).show();
      }
    }
    else {
      Toast.makeText(this, R.string.error_no_playlist,
          Toast.LENGTH_LONG).show();
    }
  }

  private String getRingtoneTypeName(int type) {
    int resId;
    // Any other type throws. The callers here pass only the three RingtoneManager constants.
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
        throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
    }
    return this.getString(resId);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      // Back from the write-settings page: if the grant was given and a request is pending, it
      // moves on to the storage permission step; otherwise the request is dropped.
      case 50:
        if (this.canWriteSettings()) {
          if (this.pendingPermissionRequest != -1 && this.pendingTrackIndex != -1) {
            this.requestSystemSound(this.pendingPermissionRequest, this.pendingTrackIndex);
          }
        }
        else {
          this.pendingPermissionRequest = -1;
          this.pendingTrackIndex = -1;
        }
        break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  // toggles the elapsed time while playback is paused
  private BlinkTimer blinkRunner = new BlinkTimer(
    new Runnable() {
      @Override
      public final void run() {
        // Each tick flips the time view between visible and invisible, and blinkVisible holds the
        // state for the next tick.
        if (Radio97937.this.currentTimeView != null) {
          Radio97937.this.currentTimeView.setVisibility(
            Radio97937.this.blinkVisible ? TextView.VISIBLE : TextView.INVISIBLE);
          Radio97937.this.blinkVisible = ! Radio97937.this.blinkVisible;
        }
      }
    });

  /**
   * Polls the position once a second while playing. It reposts itself on the seek bar if there is
   * one, or else on the time view, and stops reposting once playback stops. A position of -1 shows
   * "0:00".
   */
  private Runnable progressRunner = new Runnable() {
    @Override
    public final void run() {
      if (Radio97937.this.audioService != null) {
        int position;
        if (Radio97937.this.seekBar != null) {
          position = Radio97937.this.audioService.getPosition();
          if (position != -1) {
            Radio97937.this.seekBar.setProgress(position);
            Radio97937.this.setTimeText(TimeFormatter.format(position));
          }
          else {
            Radio97937.this.seekBar.setProgress(position);
            Radio97937.this.setTimeText("0:00");
          }
          if (Radio97937.this.audioService.isPlaying()) {
            Radio97937.this.seekBar.postDelayed(this, 1000);
          }
        }
        else {
          position = Radio97937.this.audioService.getPosition();
          if (position != -1) {
            Radio97937.this.setTimeText(TimeFormatter.format(position));
          }
          else {
            Radio97937.this.setTimeText("0:00");
          }
          if (Radio97937.this.audioService.isPlaying()) {
            Radio97937.this.currentTimeView.postDelayed(this, 1000);
          }
        }
      }
    }
  };

  /**
   * Created with the activity on the main thread, so posted runnables run there.
   */
  private final Handler handler = new Handler();

  private boolean blinkVisible = false;
  private PlayerType streamMode = PlayerType.STREAM;

  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
      Radio97937.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
      Radio97937.this.serviceBound = true;

      Radio97937.this.updateNowPlaying();

      // A pause on this list starts the blink again.
      if (Radio97937.this.audioService != null && Radio97937.this.isPlaylistPlaying()
          && Radio97937.this.audioService.getState() == AudioService.PlaybackState.Paused) {
        Radio97937.this.startBlinking();
      }

      // A service list with the same tracks replaces this one, so both share the same cursor and
      // state. A service with no list, or an empty one, receives this list. A different non-empty
      // list is left alone.
      if (Radio97937.this.playlist != null && Radio97937.this.audioService != null) {
        Playlist playlist = Radio97937.this.audioService.getPlaylist();
        if (playlist != null && playlist.size() != 0) {
          if (Radio97937.this.playlist.isSameAs(playlist)) {
            Radio97937.this.playlist = playlist;
            Radio97937.this.audioService.playerType = 3;
            Radio97937.this.audioService.setAutoPlay(isAudioCacheEnabled());
            PlaylistAdapter adapter = (PlaylistAdapter) Radio97937.this.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(playlist);
            }
          }
        }
        else {
          Radio97937.this.audioService.setPlaylist(Radio97937.this.playlist);
          Radio97937.this.audioService.playerType = 3;
          Radio97937.this.audioService.setAutoPlay(isAudioCacheEnabled());
        }
        // As in refreshAdapter, the track starts only when the service is stopped, or paused on
        // another list; the request is cleared either way.
        boolean canAutoPlay = Radio97937.this.audioService.isStopped()
            || (Radio97937.this.audioService.isPaused() && ! Radio97937.this.playlist.isSameAs(Radio97937.this.audioService.getPlaylist()));
        if (Radio97937.this.autoPlayIndex >= 0) {
          if (canAutoPlay) {
            Radio97937.this.playTrack(Radio97937.this.autoPlayIndex);
          }
          Radio97937.this.autoPlayIndex = -1;
          autoPlayPending = false;
        }
        else if (Radio97937.this.autoPlayPending) {
          if (canAutoPlay) {
            Radio97937.this.playTrack(0);
          }
          autoPlayPending = false;
        }
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      // Only the reference and the bound flag are cleared here.
      Radio97937.this.serviceBound = false;
      Radio97937.this.audioService = null;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
      // The cache service uses the shared audio_cache.dat as its current file and loads this
      // screen's cache file in the background. The adapter then receives the service so the rows
      // can show cache states.
      Radio97937.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      Radio97937.this.cacheServiceBound = true;
      Radio97937.this.audioCacheService.setCurrentFile("audio_cache.dat");
      Radio97937.this.audioCacheService.loadInBackground("Radio97937_cache.dat");
      PlaylistAdapter adapter = (PlaylistAdapter) Radio97937.this.recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setCacheService(Radio97937.this.audioCacheService);
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      Radio97937.this.cacheLoadState = null;
      Radio97937.this.audioCacheService = null;
    }
  };

  private Toast toast = null;

  private TextView trackTitleView;
  private TextView currentTimeView;

  private SeekBar seekBar;

  private void updateNowPlaying() {
    // Acts only when the service plays this list. The title is rewritten only when trackTitleView
    // is null. Polling restarts after any queued run is removed, so only one loop is active.
    if (this.audioService != null && this.isPlaylistPlaying()) {
      if (this.audioService.hasTrack()) {
        if (this.trackTitleView == null) {
          this.setTrackTitle(this.audioService.getNowPlayingText());
        }
        int currentTimeMsec = this.audioService.getPosition();
        if (currentTimeMsec != -1) {
          this.setTimeText(TimeFormatter.format(currentTimeMsec));
        }
        else {
          this.setTimeText("0:00");
        }
        if (this.audioService.isPlaying() && this.currentTimeView != null) {
          this.currentTimeView.removeCallbacks(this.progressRunner);
          this.currentTimeView.postDelayed(this.progressRunner, 1000);
        }
      }
      else {
        this.setTimeText("0:00");
      }

      this.updatePlayPauseButtons(this.audioService.isPlaying());
    }
  }

  private void setTrackTitle(String title) {
    // Also stores the text as statusText, which the saved state and the stop handling read.
    this.statusText = title;
    if (this.trackTitleView == null) {
      this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
    }
    if (this.trackTitleView != null) {
      this.trackTitleView.setText(title);
    }
  }

  private void setTimeText(String text) {
    if (this.currentTimeView == null) {
      this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
    }
    if (this.currentTimeView != null) {
      this.currentTimeView.setText(text);
    }
  }

  private void updatePlayPauseButtons(boolean isPlaying) {
    // Playing counts only for this list, so while the service plays another list the play button
    // shows and the pause button is hidden.
    isPlaying = isPlaying && this.isPlaylistPlaying();
    if (this.playButton == null) {
      this.playButton = (ImageButton) this.findViewById(R.id.play);
    }
    if (this.playButton != null) {

      if (isPlaying) {
        this.playButton.setVisibility(View.GONE);
      }
      else {
        this.playButton.setVisibility(View.VISIBLE);
      }
    }
    if (this.pauseButton == null) {
      this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
    }
    if (this.pauseButton != null) {
      if (isPlaying) {
        this.pauseButton.setVisibility(View.VISIBLE);
      }
      else {
        this.pauseButton.setVisibility(View.GONE);

      }
    }
  }

  private void startBlinking() {
    if (this.blinkRunner != null) {
      this.blinkRunner.start();
    }
  }

  private void stopBlinking() {
    // Acts only when the time view exists, and leaves the view visible.
    if (this.blinkRunner != null && this.currentTimeView != null) {
      this.blinkRunner.stop();
      this.currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  private void resetProgress() {
    if (this.seekBar == null) {
      this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
    }
    if (this.seekBar != null) {
      this.seekBar.setProgress(0);
    }
    this.setTimeText("0:00");
  }

  // hands the playlist to the audio service, keeping the current track if the service plays the same list
  private void syncServicePlaylist(Playlist playlist) {
    if (this.audioService != null && playlist != null) {
      Playlist servicePlaylist = this.audioService.getPlaylist();
      if (servicePlaylist != null) {
        // When the service list equals this activity's list, its cursor is kept as it is. A
        // service list with other tracks is left unchanged, and nothing is handed over.
        if (! servicePlaylist.equals(this.playlist)) {
          if (! servicePlaylist.isSameAs(playlist)) {
            return;
          }
          // The service cursor is trusted only when its item is the one actually playing.
          // Otherwise the playing item is searched for in the new list, first by item and then by
          // uri, giving -1 if it is absent. The index is applied only when valid.
          int currentTrack = servicePlaylist.getCurrentIndex();
          if (currentTrack == -1 || ! AudioItem.areSame(
              servicePlaylist.getItem(currentTrack), this.audioService.getCurrentItem())) {
            AudioItem currentItem = this.audioService.getCurrentItem();
            if (currentItem != null) {
              currentTrack = playlist.indexOf(currentItem);
              if (currentTrack == -1) {
                currentTrack = playlist.indexOfUri(currentItem.uri);
              }
            }
            else {
              currentTrack = -1;
            }
          }
          if (playlist.isValidIndex(currentTrack)) {
            playlist.setCurrentIndex(currentTrack);
          }
        }
        // The playback state is copied so the rows can show it.
        playlist.playbackState = this.audioService.getState();
      }
      this.audioService.setPlaylist(playlist);
      this.audioService.playerType = 3;
    }
  }

  /**
   * Track index from the AutoPlayTrack extra; -1 means none, and it is consumed at most once.
   */
  private int autoPlayIndex = -1;

  private boolean cacheServiceBound = false;

  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      // Broadcasts about other lists are ignored entirely.
      if (! Radio97937.this.isPlaylistPlaying()) {
        return;
      }
      if ("com.ixlevan.usaflorida.broadcast.STATE_CHANGED".equals(action)) {
        String stateText = intent.getStringExtra("com.ixlevan.usaflorida.extra.STATE");
        intent.getIntExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 0);
        AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateText);
        switch (playbackState) {
          // Preparing shows the pause button and clears the blink, the progress and the time.
          case Preparing:
            if (Radio97937.this.audioService != null) {
              Radio97937.this.setTrackTitle(Radio97937.this.audioService.getNowPlayingText());
            }
            Radio97937.this.updatePlayPauseButtons(true);
            Radio97937.this.stopBlinking();
            if (Radio97937.this.seekBar != null) {
              Radio97937.this.seekBar.setProgress(0);
            }
            Radio97937.this.setTimeText("0:00");
            break;

          // Stopped blanks the title unless it already shows no_track.
          case Stopped:
            Radio97937.this.resetProgress();
            Radio97937.this.updatePlayPauseButtons(false);
            Radio97937.this.stopBlinking();
            if (Radio97937.this.statusText != null && ! Radio97937.this.statusText.equals(
                Radio97937.this.getString(R.string.no_track))) {
              Radio97937.this.setTrackTitle("");
            }
            break;

          case Playing:
            Radio97937.this.updateNowPlaying();
            Radio97937.this.updatePlayPauseButtons(true);
            Radio97937.this.stopBlinking();
            break;

          case Paused:
            Radio97937.this.updatePlayPauseButtons(false);
            Radio97937.this.startBlinking();
            break;

          default:
            break;
        }
        // Each state change runs the cache sync again, replacing one that is still running.
        if (Radio97937.this.audioCacheService != null) {
          if (Radio97937.this.cacheTask != null) {
            Radio97937.this.cacheTask.cancel(true);
          }
          Radio97937.this.cacheTask = new CacheSyncTask();
          Radio97937.this.cacheTask.activity = Radio97937.this;
          Radio97937.this.cacheTask.execute();
        }
        RecyclerView.Adapter adapter = Radio97937.this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.ixlevan.usaflorida.broadcast.POSITION_CHANGED".equals(action)) {
        // The seek position extra sets the seek bar and the time, and defaults to 0 when absent.
        if (Radio97937.this.seekBar != null) {
          int position = intent.getIntExtra("com.ixlevan.usaflorida.extra.SEEK_POSITION", 0);
          Radio97937.this.seekBar.setProgress(position);
          Radio97937.this.setTimeText(TimeFormatter.format(position));
        }
        else {
          int position = intent.getIntExtra("com.ixlevan.usaflorida.extra.SEEK_POSITION", 0);
          Radio97937.this.setTimeText(TimeFormatter.format(position));
        }
      }
      else if ("com.ixlevan.usaflorida.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("com.ixlevan.usaflorida.extra.NOW_PLAYING_TEXT");
        // Empty text becomes no_track. New text that arrives while the service is stopped blanks
        // the title, unless the title already shows no_track.
        if (text == null || text.length() == 0) {
          text = Radio97937.this.getString(R.string.no_track);
        }
        else {
          if (Radio97937.this.audioService != null) {
            if (Radio97937.this.audioService.getState() == AudioService.PlaybackState.Stopped) {
              if (Radio97937.this.statusText != null && !Radio97937.this.statusText.equals(
                  Radio97937.this.getString(R.string.no_track))) {
                text = "";
              }
            }
          }
        }
        Radio97937.this.setTrackTitle(text);
      }
      else if ("com.ixlevan.usaflorida.broadcast.TRACK_CHANGED".equals(action)) {
      }
      else if ("com.ixlevan.usaflorida.broadcast.ERROR".equals(action)) {
        // An error message replaces the title text.
        String text = intent.getStringExtra("com.ixlevan.usaflorida.extra.ERROR_MESSAGE");
        if (text != null) {
          Radio97937.this.setTrackTitle(text);
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  private boolean cacheFileExists(String fileName) {
    // False without a service or a file name; otherwise checks the local path the service maps the
    // name to.
    return this.audioCacheService != null && fileName != null && fileName.length() > 0
        && new File(this.audioCacheService.getLocalPath(fileName)).exists();
  }

  // brings the cache states of the playlist items in line with the files and the player
  final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
    /**
     * Set before execute. The task reads the playlist and both services through this reference.
     */
    Radio97937 activity;

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final Boolean doInBackground(Object[] params) {
      Playlist playlist = this.activity.playlist;
      AudioCacheService cacheService = this.activity.audioCacheService;
      boolean changed = false;
      if (playlist != null && cacheService != null) {
        // Read once per run.
        boolean downloadAllowed = NetworkState.isDownloadAllowed();

        AudioService audioService = this.activity.audioService;
        if (audioService != null) {
          boolean isDerivedFromPlaylist =
              playlist.isSameAs(audioService.getPlaylist());
          // When the service plays another list, the empty item matches no row, so no row counts
          // as the current track.
          AudioItem currentItem = isDerivedFromPlaylist ?
              audioService.getCurrentItem() : AudioItem.empty();

          int len = playlist.size();
          for (int i = 0; i < len && ! isCancelled(); ++i) {
            AudioItem item = playlist.getItem(i);

            if (item == null) {
              continue;
            }
            String url = item.uri;
            boolean isSameTrack = item.isSameAs(currentItem);

            if (cacheService.isLoaded(url)) {
              CacheItem entry = cacheService.getCacheItem(url);
              if (entry.pinned) {
                // An entry stays marked cached only while its file still exists. Losing it clears
                // the flag and counts as a change.
                if (! this.activity.cacheFileExists(entry.fileName)) {
                  cacheService.setEntryFlag(url, false);
                  changed = true;
                }
              }
              else if (entry.state == CacheItem.CacheState.DOWNLOADED) {
                if (this.activity.cacheFileExists(entry.fileName)) {
                  cacheService.setEntryFlag(url, true);
                }
                else {
                  cacheService.setStatus(url, CacheItem.CacheState.NONE);
                }
                changed = true;
              }

              CacheItem.CacheState state = entry.state;
              // Queued downloads resume only when downloads are allowed, and never for
              // uncacheable items or live streams.
              if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                if (item.isRemote() && ! item.type.isLiveStream()) {
                  cacheService.download(item.uri);
                }
              }
              else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                  && (! isDerivedFromPlaylist || ! isSameTrack)) {
                cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                changed = true;
              }
            }

            // The current track takes the player's live state. A stopped player leaves the state
            // set above.
            if (isDerivedFromPlaylist && isSameTrack) {
              if (audioService.isPlaying()) {
                if (audioService.isStreaming()) {
                  cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                }
                else {
                  cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                }
                changed = true;
              }
              else if (audioService.isPaused()) {
                cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                changed = true;
              }
            }
          }
        }
        else {
          // With no audio service, only the file checks apply. Example: a pinned entry with its
          // file is skipped with no change; a pinned entry without its file loses the flag; a
          // DOWNLOADED entry with its file gains it.
          int len = playlist.size();
          for (int i = 0; i < len && ! isCancelled(); ++i) {
            AudioItem item = playlist.getItem(i);
            if (item == null) {
              continue;
            }
            String url = item.uri;
            if (cacheService.isLoaded(url)) {
              CacheItem entry = cacheService.getCacheItem(url);
              if (entry.pinned) {
                if (this.activity.cacheFileExists(entry.fileName)) {
                  continue;
                }
                cacheService.setEntryFlag(url, false);
              }
              else {
                if (entry.state != CacheItem.CacheState.DOWNLOADED) {
                  continue;
                }
                if (this.activity.cacheFileExists(entry.fileName)) {
                  cacheService.setEntryFlag(url, true);
                }
                else {
                  cacheService.setStatus(url, CacheItem.CacheState.NONE);
                }
              }
              changed = true;
            }
          }
        }
      }
      else if (this.activity.playlist != null) {
        AudioCacheService service = this.activity.audioCacheService;
      }
      return changed;
    }

    @Override
    protected final void onPostExecute(Boolean changed) {
      // Redraws only when something changed and the run was not cancelled.
      if (! isCancelled() && changed && this.activity.recyclerView != null) {
        RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  @Override
  public void onDestroy() {
    // Stops a track info fetch that is still running and drops the service reference.
    if (this.pendingTask != null) {
      this.pendingTask.cancel(true);
      this.pendingTask = null;

    }
    this.pendingItem = null;
    this.audioService = null;
    super.onDestroy();
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.ixlevan.usaflorida.SetRingtoneService.RINGTONE_SET".equals(action)) {
      }
      else if ("com.ixlevan.usaflorida.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.ixlevan.usaflorida.Radio97937.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed against the list held before the new one arrives. It is false with no service
        // or with a service list that differs, and true when the service holds no list.
        boolean playlistMatchesTrack = true;
        if (Radio97937.this.audioService == null ||
            (Radio97937.this.audioService.getPlaylist() != null &&
            ! Radio97937.this.audioService.getPlaylist().isSameAs(Radio97937.this.playlist))) {
          playlistMatchesTrack = false;
        }
        // A loaded list always starts with repeat off and with getPlaylistMode's shuffle mode.
        Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode playlistMode = Radio97937.this.getPlaylistMode();
        // Playlists pass between this activity and the manager through setPlaylist and
        // getPlaylist, not through intent extras.
        Playlist playlist = Radio97937_PlaylistManager.getPlaylist();
        if (playlist != null) {
          Radio97937.this.playlist = playlist;
          Radio97937.this.playlist.repeatMode = mode;
          Radio97937.this.playlist.shuffleMode = playlistMode;
          Radio97937.this.syncServicePlaylist(Radio97937.this.playlist);
          Radio97937.this.refreshAdapter();
          // The list is saved again right after it is adopted.
          Radio97937.this.savePlaylist();
          // A true playlistMatchesTrack implies a non-null service, so the reference can be used
          // here.
          if (playlistMatchesTrack) {
            Radio97937.this.audioService.setPlaylist(Radio97937.this.playlist);
            Radio97937.this.audioService.playerType = 3;
          }

          Radio97937.this.updateNowPlaying();

          if (Radio97937.this.audioService != null && Radio97937.this.isPlaylistPlaying()
              && Radio97937.this.audioService.getState() == AudioService.PlaybackState.Paused) {
            Radio97937.this.startBlinking();
          }
        }
      }
      else if ("com.ixlevan.usaflorida.Radio97937.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // With no saved list, the list is built from the arrays instead.
        Radio97937.this.expandPlaylist();
      }
      else if ("com.ixlevan.usaflorida.Radio97937.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean playlistMatchesTrack = true;
        if (Radio97937.this.audioService == null ||
            (Radio97937.this.audioService.getPlaylist() != null &&
            ! Radio97937.this.audioService.getPlaylist().isSameAs(Radio97937.this.playlist))) {
          playlistMatchesTrack = false;
        }
        Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode playlistMode = Radio97937.this.getPlaylistMode();
        Playlist playlist = Radio97937_PlaylistManager.getPlaylist();
        if (playlist != null) {
          Radio97937.this.playlist = playlist;
          Radio97937.this.playlist.repeatMode = mode;
          Radio97937.this.playlist.shuffleMode = playlistMode;
          Radio97937.this.syncServicePlaylist(Radio97937.this.playlist);
          Radio97937.this.refreshAdapter();
          if (playlistMatchesTrack) {
            Radio97937.this.audioService.setPlaylist(Radio97937.this.playlist);
            Radio97937.this.audioService.playerType = 3;
          }
        }
        // Progress collapses even when the manager hands back no list.
        Radio97937.this.collapseRefreshAction();
      }
      else if ("com.ixlevan.usaflorida.Radio97937.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      }
      else if ("com.ixlevan.usaflorida.Radio97937.PlaylistManager.broadcast.ERROR".equals(action)) {
        // Only an ERROR_EXPANDING status has an effect: it collapses the refresh progress.
        String statusName = intent.getStringExtra("com.ixlevan.usaflorida.PlaylistManager.extra.STATUS");
        if (statusName != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status) {
            case ERROR_EXPANDING:
              Radio97937.this.collapseRefreshAction();
              break;
            default:
              break;
          }
        }
      }

    }
  }
}

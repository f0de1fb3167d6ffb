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

/**
 * Listens for taps on the control buttons, and for the adapter's row taps and row context menus,
 * so all playback requests from the screen arrive through this class.
 */
public class Radio97947 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Static, so every instance shares one checker. isParentReachable asks it whether the
     * "material" parent can be reached from here.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * -1 means no station has been chosen yet. onCreate replaces it with
     * StationNames.getDefaultId, and the share actions use the station name as fallback text when
     * no track text can be built.
     */
    int stationId = -1;
    /**
     * Request code for the system write-settings screen. Its value is kept apart from 1 to 3 so
     * onActivityResult can tell it from the storage permission codes.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * These three values do two jobs: applySoundType switches on them as the sound type, and they
     * are also the requestCode given to requestPermissions. That lets onRequestPermissionsResult
     * map a grant straight back to a ringtone type.
     */
    private static final int REQUEST_WRITE_STORAGE_FOR_RINGTONE = 1;
    private static final int REQUEST_WRITE_STORAGE_FOR_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_STORAGE_FOR_ALARM = 3;
    /**
     * Together with pendingTrackPosition, holds the chosen sound action across the settings screen
     * and the permission dialogs. -1 means nothing is pending, and every path that ends or
     * declines the request sets both back to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackPosition = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True only on a fresh launch that did not come from the notification. The first place that
     * has both a playlist and a connected service consumes it and tries to play track 0.
     */
    private boolean autoPlayPending;
    private Playlist playlist;
    private boolean retainingInstance;
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private int toolbarColor;
    private Toast toast = null;
    /**
     * Tint for the play, pause and stop icons and for the title and time text. applyThemeColors
     * overwrites it from the toolbar theme or from the swatch colour.
     */
    private int accentColor = -536870913;
    private int dimmedAccentColor = -536870913;
    private AudioService audioService;
    /**
     * Set in onServiceConnected and cleared in onStop or onServiceDisconnected. Together with
     * bindPending it decides whether onStart binds again and whether onStop must unbind.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * Whether the track arrays must be expanded by the playlist manager rather than read directly.
     * It survives recreation through the saved state, makes onStop save the playlist, and lets
     * onRestart reload or re-expand it.
     */
    private boolean playlistExpandable;
    /**
     * Non-null only while the options menu holds the refresh item, which happens only when
     * refreshPending is set. startRefreshSpinner and stopRefreshSpinner expand and collapse its
     * action view.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshPending;
    /**
     * Records a spinner request made before the menu existed. onCreateOptionsMenu replays it, and
     * it is saved across recreation.
     */
    private boolean progressPending;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    /**
     * Whether the next blink tick shows the time. Each tick flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it from the metadata
     * tasks run on the UI thread and may touch dialogs and fields.
     */
    private final Handler handler = new Handler();
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only when there is no
     * saved state. -1 means no explicit request, and it is reset to -1 as soon as a start has been
     * attempted.
     */
    private int autoPlayTrack = -1;
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog. onSaveInstanceState stores it, and onPrepareDialog
     * posts a scrollTo with it so the offset is applied after the layout is done.
     */
    int trackInfoScrollY;
    /**
     * Item whose track info is being fetched, or null. It is parcelled into the saved state, so a
     * recreated activity reopens the progress dialog and restarts the lookup for the same item.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task. Cancelling the progress dialog or destroying the activity cancels
     * it, and showTrackInfo clears it once results arrive.
     */
    TrackInfoTask pendingTask;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private CacheLoadState cacheLoadState;
    /**
     * At most one sync runs at a time. Each state broadcast cancels the previous task before
     * starting a new one, and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * across recreation and checked against no_track on stop.
     */
    private String statusText;

    // Blinks the elapsed time while playback is paused.
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // The first tick after blinkVisible starts as false hides the time, the next shows
                // it, and so on. This gives a one-on, one-off blink at whatever rate BlinkTimer
                // ticks.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays. It reposts itself only while isPlaying is
     * true, so a pause or stop ends the loop on the next tick without explicit removal. A position
     * of -1 means the service has none and is shown as "0:00".
     */
    private Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                // With a seek bar the bar and the time move together, and the next tick is posted
                // on the bar. Without one, only the time text changes and the tick is posted on
                // the time view.
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTimeText(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressTask, 1000L);
                    }
                    return;
                }
                // This branch is the usual one, because onStop nulls seekBar and only a Stopped
                // broadcast looks it up again.
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(formatTimeText(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressTask, 1000L);
                }
            }
        }
    };

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio97947_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isParentReachable() {
        return Radio97947.parentChecker.isReachable(this, "material");
    }

    /**
     * Looks the time view up lazily and caches it. When the layout has no time_current view the
     * text is dropped quietly.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is updated before the view check so the saved state keeps the latest title even
     * when no title view exists.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * The gate for most service-driven UI updates. It is true only when both objects exist and the
     * service's playlist isSameAs this screen's playlist, so broadcasts about another station's
     * playback are ignored.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Builds the controls and list, restores the saved fields, and either builds the playlist at
     * once or asks the manager service for it. Binding is left to onStart, so audioService is
     * normally still null here and any auto-play waits for onServiceConnected.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio97947_activity_title);
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated root keeps whatever id the radio_controls layout gives it
            // instead of being renamed.
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        // Each button is looked up once and cached. A button the layout lacks is simply not wired.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (stationId == -1) {
            stationId = StationNames.getDefaultId(this);
        }
        boolean trackInfoRequested;
        // trackInfoRequested becomes true when the info dialog was showing or a lookup was under
        // way. It then decides the maximum playlist age passed to loadPlaylist below.
        if (savedInstanceState != null) {
            trackInfoRequested = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoRequested;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A parcelled pending item means a lookup was in progress, which counts as a track
            // info request even when the dialog flag was false.
            if (pendingItem != null) {
                trackInfoRequested = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the saved title back on screen. setTrackTitle stores the same value in
            // statusText again.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoRequested = false;
        }
        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            // Read only on a fresh creation. For example, an intent carrying AutoPlayTrack 4 sets
            // 4 the first time, but after a rotation the saved state is non-null and it becomes
            // -1, so the track is not restarted.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        autoPlayPending = savedInstanceState == null && !fromNotification;
        // When the manager is not already loading, an expandable list is requested with
        // loadPlaylist and a fixed list is built here. When a load is already under way, for
        // instance after recreation, the activity waits for its broadcast instead of starting
        // another.
        if (!Radio97947_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio97947_track_types,
                    R.array.Radio97947_track_files);
            if (playlistExpandable) {
                refreshPending = true;
                // DateUtils.DAY_IN_MILLIS is 86,400,000 ms. It is passed as the maximum age only
                // when no track info dialog was showing or pending. Otherwise 0 is passed.
                loadPlaylist(!showingTrackInfo && !trackInfoRequested ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // This path must match the one in expandPlaylist so both ways of building the
                // list describe the same playlist.
                expander.path = "Radio97947/radio_playlist_32";
                // addTracks reads the files, titles, descriptions and types arrays together, one
                // track per index.
                Playlist.PlaylistExpander loaded = expander.addTracks(this, R.array.Radio97947_track_files,
                        R.array.Radio97947_track_titles,
                        R.array.Radio97947_track_descriptions,
                        R.array.Radio97947_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.ownerClassName = getClass().getName();
                // The fixed list exists at once, so the adapter is created now. Playback still
                // waits for the service connection.
                playlist = loaded.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                // Only on a fresh creation. After recreation the flags restored from the bundle
                // are kept.
                refreshPending = playlistExpandable = Playlist.isExpandable(this, R.array.Radio97947_track_types,
                        R.array.Radio97947_track_files);
            }
            if (Radio97947_PlaylistManager.isExpanding(this)) {
                // Before the menu exists this only sets progressPending. onCreateOptionsMenu then
                // starts the spinner.
                startRefreshSpinner();
            }
        }
        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 asks applyThemeColors to take the colour from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * -1 as the background means no swatch colour, so the controls keep their background. The
     * foreground colour is always passed on, and a foreground of -1 again falls back to the theme
     * colour.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(foregroundColor);
    }

    /**
     * Share is pinned to the action bar with a share icon, or removed when sharing is off. The
     * refresh item is kept only while refreshPending is set, and a spinner request that came
     * before the menu existed is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshPending) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shuffle items leave handled false, so the base class also sees them after the mode has
     * changed. Repeat items count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                // The scroll position is saved before expanding, so the rebuilt list can return to
                // the same row through restoreListScroll.
                saveListState();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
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

            // This screen always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                        .show();
                handled = true;
                break;
            // Share text is chosen in order: the service's now-playing text (unless it is
            // no_track) plus a remote item's uri, then the playlist's current item, then the
            // station name. For example, now-playing "Song A" on a remote item gives the
            // listening_to text for "Song A", a space, and the item's uri.
            case R.id.share: {
                String linkText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        linkText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isRemote()) {
                        if (linkText.length() > 0) {
                            linkText += " ";
                        }
                        linkText += current.uri;
                    }
                } else {
                    if (playlist != null) {
                        int currentIndex = playlist.getCurrentIndex();
                        // buildListeningText already wraps its result in listening_to, so it is
                        // used as it stands.
                        if (currentIndex != -1) {
                            linkText = buildListeningText(playlist.getCurrentItem());
                        }
                    }
                }
                if (linkText.length() == 0) {
                    linkText = getString(R.string.listening_to, StationNames.getName(this, stationId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, linkText);
                startActivity(sendIntent);
            }
            handled = true;
            break;
            case R.id.stop:
                // Stop goes through startService with the service's own stop action rather than a
                // direct method call.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }
    /**
     * Runs each time the bind completes. It refreshes the UI, resumes the pause blink, reconciles
     * the two playlists, and then consumes any pending auto-play request.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder serviceBinder = (ServiceBinder) iBinder;
            // The binder carries a reference to the service object, so later calls go straight to
            // its methods.
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;
            syncPlayerUi();

            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTask != null) {
                    blinkTask.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty or missing service playlist is replaced with this screen's list,
                // without auto-play.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // When the service already holds an equal list, its instance is adopted so the
                    // activity, adapter and service all share one Playlist and its current index.
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit AutoPlayTrack from the launching intent wins over the first-launch
                // auto-play of track 0. Both are consumed here, so a later reconnect does not
                // start playback again. Playback starts only if the service is stopped, or paused
                // on another playlist.
                boolean canStart = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (canStart) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canStart) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
            audioService = null;
        }
    };
    /**
     * On connect it points the service at its current cache file, starts loading the station's
     * cache data in the background, and hands the service to the adapter so rows can show cache
     * state.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder serviceBinder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadInBackground("Radio97947_cache.dat");
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService(audioCacheService);
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCacheService = null;
            // cacheLoadState is dropped together with the connection.
            cacheLoadState = null;
        }
    };
    /**
     * Binds the playback service with its START action and player type extra, binds the cache
     * service, and registers the three local receivers. The receiver fields are null-checked, so a
     * repeated onStart without onStop does not register twice.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // bindPending stops a second bind while the first is still connecting. It is cleared in
        // onStop once the bind, completed or pending, is undone.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.ixlevan.usaflorida.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // Stores bindService's result, so a bind that could not start is tried again on the
            // next onStart.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            // Service broadcasts: state, now-playing text, position, track change and error.
            // AudioServiceReceiver sorts them by action.
            IntentFilter filter = new IntentFilter("com.ixlevan.usaflorida.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlevan.usaflorida.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlevan.usaflorida.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlevan.usaflorida.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlevan.usaflorida.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.usaflorida.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlevan.usaflorida.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        // Playlist manager results: loaded, not loaded, saved, expanded and error.
        // PlaylistManagerReceiver reacts to each one.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.usaflorida.Radio97947.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlevan.usaflorida.Radio97947.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlevan.usaflorida.Radio97947.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlevan.usaflorida.Radio97947.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlevan.usaflorida.Radio97947.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Refreshes the controls at once when the service is already known from an earlier
        // connection.
        syncPlayerUi();
    }

    /**
     * Undoes everything onStart set up and stops the timers. It also drops the cached title view
     * and seek bar so the next sync looks them up again and rewrites the title.
     */
    @Override
    public void onStop() {
        super.onStop();
        // An expandable list is saved on every stop unless the manager is already saving one.
        if (playlistExpandable && !Radio97947_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || bindPending) {
            // Unbinding also covers a bind that is still connecting, so the connection cannot
            // arrive after the activity has stopped.
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The progress updates and the blinking stop; onServiceConnected starts them again.
        if (blinkTask != null) {
            blinkTask.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressTask);
            // The time is left visible, so a blink stopped mid-cycle cannot leave it hidden.
            currentTimeView.setVisibility(View.VISIBLE);
        }
        // A null trackTitleView makes the next syncPlayerUi take the title from the service again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    /**
     * Does nothing unless the service is playing this playlist. The title is rewritten only when
     * trackTitleView is null, which is after onStop or playTrack cleared it.
     */
    private void syncPlayerUi() {
        if (audioService != null && isPlayingCurrentPlaylist()) {

            if (!audioService.hasTrack()) {
                setCurrentTimeText("0:00");
            } else {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(formatTimeText(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying() && currentTimeView != null) {
                    // Any queued tick is removed before a new one is posted, so repeated syncs
                    // keep a single one-second loop instead of stacking several.
                    currentTimeView.removeCallbacks(progressTask);
                    currentTimeView.postDelayed(progressTask, 1000L);
                }
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }
    /**
     * With no refresh item yet, the request is remembered in progressPending, and
     * onCreateOptionsMenu starts the spinner once the item exists.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }
    /**
     * Clears the pending flag even when the item is missing, so a later menu build does not start
     * a stale spinner.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Positions are in milliseconds and are formatted by TimeFormatter.
     */
    private static String formatTimeText(int milliseconds) {
        return TimeFormatter.format(milliseconds);
    }

    /**
     * Pause shows only when playing is true and the service is on this playlist. In every other
     * case play shows. For example, while the service plays another station's list, this screen
     * shows play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isCurrentPlaylist = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play gives this playlist to the service and starts at its current index, or 0 with no
     * playlist. Previous and next go to the service only when it is playing this list. Otherwise
     * they just move the local current index and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            Intent intent;
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int playTrack = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.ixlevan.usaflorida.extra.TRACK_INDEX", playTrack);
                    intent.putExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // With no playlist the default mode from getPlaylistMode decides which way the
                // toggle goes.
                if ((playlist != null ? playlist.shuffleMode : getPlaylistMode()) == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap moves the repeat mode one step: OFF to ONE_TRACK, ONE_TRACK to
                // ALL_TRACKS, ALL_TRACKS back to OFF. Each step shows its own toast.
                switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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
                }
            }
        }
    }

    /**
     * Negative positions, such as a row with no adapter position, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0)
            return;
        playTrack(position);
        getEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry stores the row position as its item id and the action as its group id, which
     * onContextItemSelected decodes. Only track info, ringtone, notification, alarm and share are
     * added here. Ringtone also needs telephony, and with the field defaults only track info and
     * share appear.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isPhoneAvailable()) {
                menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Group ids select the branch in onContextItemSelected, so they must stay distinct. Items
     * whose group is not listed fall through to the base class.
     */
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_CACHE = 11;
    private static final int MENU_GROUP_PIN = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_PLAY_IMMEDIATE = 15;
    private static final int MENU_GROUP_PAUSE_TRACK = 16;
    private static final int MENU_GROUP_STOP_TRACK = 17;
    private static final int MENU_GROUP_RESET_TRACK = 18;
    private static final int MENU_GROUP_DELETE_CACHED = 19;

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {

        // The item id holds the track position set in onCreateItemContextMenu, and the group id
        // selects the action. -1 is not a track, so it goes to the base class.
        int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            // Only the item is recorded here. onPrepareDialog for the progress dialog reads
            // pendingItem and starts the lookup that suits the item.
            case MENU_GROUP_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        pendingItem = item;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            }
            break;
            case MENU_GROUP_RINGTONE:
                // When settings can already be written, the storage check and the sound change
                // start at once. Otherwise the user is sent to the system screen first and
                // onActivityResult picks the action up again.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        applySoundType(REQUEST_WRITE_STORAGE_FOR_RINGTONE, position);
                    } else {
                        requestWriteSettingsAndApply(REQUEST_WRITE_STORAGE_FOR_RINGTONE, position);
                    }
                }
                break;

            case MENU_GROUP_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        applySoundType(REQUEST_WRITE_STORAGE_FOR_NOTIFICATION, position);
                    } else {
                        requestWriteSettingsAndApply(REQUEST_WRITE_STORAGE_FOR_NOTIFICATION, position);
                    }
                }
                break;

            case MENU_GROUP_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        applySoundType(REQUEST_WRITE_STORAGE_FOR_ALARM, position);
                    } else {
                        requestWriteSettingsAndApply(REQUEST_WRITE_STORAGE_FOR_ALARM, position);
                    }
                }
                break;
            // Downloads a remote, non-live track and starts playback when it finishes. A play
            // intent for this position is wrapped in a PendingIntent for the cache to fire,
            // together with a PendingIntent that reloads the saved playlist file.
            case MENU_GROUP_CACHE:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        if (item.isRemote() && !item.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from IdGenerator, so
                            // one built for another track does not match this one and take over
                            // its extras.
                            int pendingId = IdGenerator.next();
                            Playlist pendingPlaylist = playlist;
                            String pendingTitle = item.title;
                            Intent intent = new Intent("com.ixlevan.usaflorida.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.ixlevan.usaflorida.extra.TRACK_INDEX", position);
                            intent.putExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 3);
                            if (pendingPlaylist != null) {
                                intent.putExtra("com.ixlevan.usaflorida.extra.PLAYLIST_ID", pendingPlaylist.id);
                            }
                            intent.putExtra("com.ixlevan.usaflorida.extra.PLAYLIST_MANAGER_PREFIX", Radio97947_PlaylistManager.getActionPrefix());
                            if (pendingTitle != null && !pendingTitle.isEmpty()) {
                                intent.putExtra("com.ixlevan.usaflorida.extra.TITLE", pendingTitle);
                            }
                            Intent reloadIntent = Radio97947_PlaylistManager.createLoadIntent(this, "Radio97947_playlist.json");
                            PendingIntent pendingReloadIntent = PendingIntent.getService(this, IdGenerator.next(), reloadIntent, 0);
                            intent.putExtra("com.ixlevan.usaflorida.extra.PLAYLIST_LOAD_INTENT", pendingReloadIntent);
                            PendingIntent startPlaybackIntent = PendingIntent.getService(this, pendingId, intent, 0);
                            if (startPlaybackIntent != null) {
                                if (audioCacheService != null) {
                                    // When the cache service is bound it is called directly.
                                    // Otherwise a DOWNLOAD intent with the same uri and autoplay
                                    // extras starts it.
                                    audioCacheService.startDownload(item.uri, false, true, startPlaybackIntent);
                                } else {
                                    Intent cacheIntent = new Intent("com.ixlevan.usaflorida.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.ixlevan.usaflorida.extra.FROM_URI", item.uri);
                                    cacheIntent.putExtra("com.ixlevan.usaflorida.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.ixlevan.usaflorida.extra.AUTOPLAY_INTENT", startPlaybackIntent);
                                    startService(cacheIntent);
                                }
                                getEventKey();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            // Pin downloads the same kinds of tracks but without autoplay.
            case MENU_GROUP_PIN:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        if (item.isRemote() && !item.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri);
                            } else {
                                Intent intent = new Intent("com.ixlevan.usaflorida.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixlevan.usaflorida.extra.FROM_URI", item.uri);
                                intent.putExtra("com.ixlevan.usaflorida.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service. There is no intent fallback here.
            case MENU_GROUP_CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            case MENU_GROUP_DELETE_CACHED:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteEntry(item.uri);
                        } else {
                            Intent intent = new Intent("com.ixlevan.usaflorida.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlevan.usaflorida.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            case MENU_GROUP_PLAY:
            case MENU_GROUP_PLAY_IMMEDIATE:
                playTrack(position);
                getEventKey();
                getActivityTitleForAnalytics();
                break;
            case MENU_GROUP_PAUSE_TRACK:
                // Pause and stop are sent only when the service plays this playlist and the
                // position is its current one.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case MENU_GROUP_STOP_TRACK:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // For the service's current track in this playlist the player is reset and the cache
            // entry's number set to 0. For any other track only the cache entry is zeroed, which
            // needs the cache service. For example, resetting row 2 while the service plays row 2
            // of this list does both. The rows are redrawn only when something changed.
            case MENU_GROUP_RESET_TRACK:
                boolean needRefresh = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.reset();
                        if (audioCacheService != null) {
                            audioCacheService.setEntryInt(playlist.getUri(position), 0);
                        }
                        needRefresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setEntryInt(playlist.getUri(position), 0);
                        needRefresh = true;
                    }
                    if (needRefresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Share for a row uses the row's own text and falls back to the station name when the
            // item gives an empty text.
            case MENU_GROUP_SHARE:
                if (shareEnabled) {
                    String title = "";
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            title = buildListeningText(item);
                            if (title.length() == 0) {
                                title = getString(R.string.listening_to, StationNames.getName(this, stationId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, title);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        // Every branch that breaks counts as handled, even when its guards skipped the action.
        return true;
    }
    /**
     * The intent carries only the file name. The Playlist object itself goes to the manager
     * through the static setLoadedPlaylist before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ixlevan.usaflorida.Radio97947.PlaylistManager.action.SAVE", null, this, Radio97947_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", "Radio97947_playlist.json");
        Radio97947_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }
    /**
     * The maximum age is in milliseconds. The manager answers with PLAYLIST_LOADED, or with
     * PLAYLIST_NOT_LOADED, which makes the receiver expand the list from scratch.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.ixlevan.usaflorida.Radio97947.PlaylistManager.action.LOAD", null, this, Radio97947_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", "Radio97947_playlist.json");
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }
    /**
     * Asks the manager to build the list from the resource arrays and save it afterwards. The
     * answer is PLAYLIST_EXPANDED, or an ERROR broadcast whose ERROR_EXPANDING status stops the
     * spinner.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixlevan.usaflorida.Radio97947.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio97947_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio97947/radio_playlist_32";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        // The playlist is built with the same settings as the fixed list in onCreate but without
        // addTracks. The resource array ids travel in the intent instead.
        Radio97947_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILES_RES_ID", R.array.Radio97947_track_files);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio97947_track_titles);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio97947_track_descriptions);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio97947_track_types);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", "Radio97947_playlist.json");
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }
    /**
     * The adapter is created once and afterwards only gets the new playlist. The saved scroll row
     * is applied next, and then any pending auto-play runs if the service is already connected.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio97947));
            ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(audioCacheService);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();
        if (playlist != null && audioService != null) {
            // Auto-play here runs only when the service is stopped, or paused on another
            // playlist. The request is consumed either way, so it never fires twice.
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }
    /**
     * Produces "radio_event".
     */
    private static String getEventKey() {
        return "Radio".toLowerCase() + "_event";
    }
    /**
     * Gives the shuffle mode for new or reloaded playlists, which is SEQUENTIAL here.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    playlistMode = audioService.getShuffleMode();
                } else {
                    playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return playlistMode;
    }
    /**
     * Holds the PLAYLIST_MODE and REPEAT_MODE choices made on this screen.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.ixlevan.usaflorida.AudioActivity", MODE_PRIVATE);
    }
    /**
     * getPreferences is scoped to this activity class, so the saved row belongs to this station
     * screen alone. With no saved value the list starts at row 0.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }
    /**
     * Stores the first fully visible row, or 0 when no row is fully visible (-1), along with the
     * playlist's playback state name and current index. commit writes synchronously, so the values
     * are there before the activity goes.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * Before API 23 there is no runtime check for system settings, so the answer is true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * OK and Cancel share one listener and are told apart by the which argument. Dismissing the
     * dialog goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Records the action first, so the result of the system screen can resume it. Declining or
     * dismissing the dialog clears both pending values.
     */
    private void requestWriteSettingsAndApply(int permissionType, final int trackPosition) {
        pendingPermissionType = permissionType;
        pendingTrackPosition = trackPosition;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                // The package uri opens the settings page of this app rather than
                                // the general list.
                                intent.setData(Uri.parse("package:com.ixlevan.usaflorida"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackPosition = -1;
                    }
                });
    }

    /**
     * The result code is not used. Permission is checked again with canWriteSettings. When it is
     * granted and an action is pending, applySoundType continues, and it may still ask for storage
     * permission.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackPosition != -1) {
                    applySoundType(pendingPermissionType, pendingTrackPosition);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * A missing TelephonyManager counts as a phone, so only a device that reports PHONE_TYPE_NONE
     * is treated as having none.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
    private boolean isNewHtml(String uri) {
        // False for a null uri and for the last stream whose server had no status page.
        return uri != null && !uri.equals(lastBadUrl);
    }
    /**
     * The cache entry holds a file name, and the service turns it into the path that is checked on
     * disk. It needs the cache service and a non-empty name.
     */
    private boolean isCachedFileAvailable(String localPath) {
        return audioCacheService != null && localPath != null && localPath.length() > 0
                && new File(audioCacheService.getLocalPath(localPath)).exists();
    }
    /**
     * Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". A remote
     * item then adds a space and its uri, and the result is wrapped in listening_to. With no title
     * the uri is used alone.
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
                String faceted = title;
                if (hasArtist || hasAlbum || hasYear) {
                    faceted += " (";
                    if (hasArtist) {
                        faceted += artist;
                        if (hasAlbum) {
                            faceted += ", " + album;
                        }
                        if (hasYear) {
                            faceted += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            faceted += album;
                            if (hasYear) {
                                faceted += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                faceted += year;
                            }
                        }
                    }
                    faceted += ")";
                }
                title = faceted;
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                text = title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // The text is wrapped in the listening_to string only when it is not empty. A null item,
        // or one with no title or uri, gives an empty result.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }
    /**
     * -1 means use the text colour of the toolbar theme. When that theme attribute cannot be
     * resolved (0), the earlier colour is kept. The dimmed colour starts as the accent and is
     * replaced by the theme's accent colour when the theme resolves.
     */
    private void applyThemeColors(int accentColor) {
        if (accentColor == -1) {
            int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                this.accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
            }
        } else {
            this.accentColor = accentColor;
        }

        this.dimmedAccentColor = this.accentColor;
        int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            this.dimmedAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeRes), this.accentColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(this.accentColor);
        }
        TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(this.accentColor);
        }
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
    }
    /**
     * Sets the mode on both the activity's playlist and the service's, which may be the same
     * object, then stores it under PLAYLIST_MODE. The toast is shown only for a non-empty text, so
     * the menu path passes null to stay quiet.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String text) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }
    /**
     * Same pattern as shuffle, but the service gets the repeat mode through its setter, and the
     * choice is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }
    /**
     * One Toast is reused, so quick repeated taps replace its text instead of queuing several
     * toasts.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }
    /**
     * Only alarm, ringtone and notification have names. Any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameRes;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    nameRes = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    nameRes = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            nameRes = R.string.alarm_sound;
        }
        return getString(nameRes);
    }
    /**
     * Checks run in order: external storage mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and telephony is present when the target is the ringtone. Each
     * failure shows its own toast. SetRingtoneService then gets the item, the playlist folder and
     * the type.
     */
    private void startSetRingtoneService(int trackPosition, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackPosition)) {
                    item = playlist.getItem(trackPosition);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.ixlevan.usaflorida.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.ixlevan.usaflorida.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.ixlevan.usaflorida.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Moves the playlist's current index first, then reads the item through the adapter. Nothing
     * plays unless the adapter has the item and the service is connected. The cleared title view
     * makes the following sync rewrite the title. If the bind was lost, the same play intent is
     * used to bind again.
     */
    private void playTrack(int trackPosition) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackPosition);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackPosition);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.ixlevan.usaflorida.extra.TRACK_INDEX", trackPosition);
                startService(intent);
                trackTitleView = null;
                if (!serviceBound) {
                    bindPending = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    syncPlayerUi();
                }
            }
        }
    }
    /**
     * May be called from a metadata task's thread. The pending fields are cleared at once, and the
     * dialog work is posted to the main thread. TrackInfo2.empty() is compared by identity, and
     * when it matches only the item title is shown.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcast = "";
                    if (trackInfo == null || trackInfo == TrackInfo2.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        String eol = System.getProperty("line.separator");
                        trackInfoTitle = trackInfo.getSongTitle().length() > 0 ?
                                item.title + eol + eol + trackInfo.getSongTitle() : item.title;
                        // The server details join status, current and unique listeners, peak,
                        // maximum and bitrate, one per line.
                        shoutcast = getString(trackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol +
                                getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + eol +
                                getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + eol +
                                getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + eol +
                                getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }
    /**
     * The request codes equal the sound types, so each code chooses its ringtone type and reuses
     * the remembered row. The pending values are cleared afterwards whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_STORAGE_FOR_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_WRITE_STORAGE_FOR_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_WRITE_STORAGE_FOR_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionType = -1;
        pendingTrackPosition = -1;
    }

    /**
     * Stores the action, then checks storage permission. When a rationale is due, a dialog asks
     * first and OK requests the permission with pendingPermissionType as the code. Otherwise the
     * request is sent at once. Either way onRequestPermissionsResult finishes the job. With
     * permission already granted the sound is set immediately and the pending values are cleared.
     */
    private void applySoundType(int soundType, int trackPosition) {
        pendingPermissionType = soundType;
        pendingTrackPosition = trackPosition;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio97947.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingTrackPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackPosition = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    soundType);
            return;
        }
        switch (soundType) {
            case REQUEST_WRITE_STORAGE_FOR_RINGTONE:
                startSetRingtoneService(trackPosition, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_WRITE_STORAGE_FOR_NOTIFICATION:
                startSetRingtoneService(trackPosition, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_WRITE_STORAGE_FOR_ALARM:
                startSetRingtoneService(trackPosition, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackPosition = -1;
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the activity as being recreated for a configuration change. onPause clears the
        // mark again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    /**
     * Only expandable lists are refreshed on restart. A list left EXPANDED is expanded again, and
     * a SAVED one is reloaded if it is at most 24 × 60 × 60 × 1000 = 86,400,000 ms old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio97947_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24L * 60L * 60L * 1000L);
            }
        }
    }
    @Override
    public void onResume() {
        super.onResume();
    }
    @Override
    public void onPause() {
        super.onPause();
        // Saving the visible row here lets restoreListScroll return to it after a pause or a
        // recreation.
        saveListState();
        retainingInstance = false;
    }

    /**
     * A running metadata task is cancelled, so it cannot post results into a destroyed activity.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    /**
     * The keys match the ones onCreate reads back. The dialog scroll offset is saved only while
     * the info dialog is showing and its view exists.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshPending);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
    /**
     * Managed dialog ids for showDialog and removeDialog. The same ids are used by onCreateDialog
     * and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * The progress dialog's cancel stops the running lookup and drops the dialog so it is built
     * fresh next time. The info dialog keeps its inflated view in trackInfoView for
     * onPrepareDialog to fill, and OK or cancel clears showingTrackInfo so a recreation does not
     * reopen it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (pendingTask != null) {
                                    pendingTask.cancel(true);
                                    pendingTask = null;
                                    pendingItem = null;
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            }
                        });
            }
            break;
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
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
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }
    /**
     * Runs on every showDialog. For the info dialog, each heading, rule and text is shown only
     * when its text is non-empty. For the progress dialog it starts the lookup.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog has laid out the new
                        // text. Otherwise the saved offset could exceed the current height.
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Three lookup paths: live streams through StreamInfoTask, assets through
                // AssetMetadataTask, and everything else through StreamMetadataTask.
                final AudioItem audioItem = pendingItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // A stream whose metadata lookup already failed is not queried again.
                        if (!isNewHtml(audioItem.uri)) {
                            showTrackInfo(audioItem, TrackInfo2.empty());
                            break;
                        }
                        pendingItem = audioItem;
                        StreamInfoTask streamTask = new StreamInfoTask(new TrackInfoDataListener(this, audioItem));
                        pendingTask = streamTask;
                        streamTask.execute(new String[]{audioItem.uri});
                        break;
                    }
                    pendingItem = audioItem;
                    // Results from either metadata task come here. A null result falls back to
                    // showTrackInfo with the title alone. Otherwise artist, album and year fill
                    // the dialog and the server details stay empty.
                    TrackInfoCallback listener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(final TrackInfo info) {
                            if (info == null) {
                                showTrackInfo(audioItem, null);
                                return;
                            }
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        trackInfoTitle = audioItem.title;
                                        trackInfoShoutcast = "";
                                        trackInfoArtist = info.artist;
                                        trackInfoAlbum = info.album;
                                        trackInfoYear = info.year;
                                        trackInfoDescription = audioItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };
                    // An asset track is opened from the playlist folder when one is set, for
                    // example folder "f" with track "t.mp3" gives "f/t.mp3". An IOException shows
                    // the title-only dialog instead.
                    if (audioItem.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        pendingTask = assetTask;
                        try {
                            String track = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String filePath = folder != null && !"".equals(folder) ? folder + "/" + track : track;
                            assetTask.execute(new AssetFileDescriptor[]{
                                    getAssets().openFd(filePath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(audioItem, null);
                                    }
                                });
                            }
                        }
                        break;
                    }
                    StreamMetadataTask urlTask = new StreamMetadataTask(listener);
                    pendingTask = urlTask;
                    urlTask.execute(new String[]{audioItem.uri});
                } else {
                    // With no pending item, as after a restore, the progress dialog is removed and
                    // a toast says that no track info could be had.
                    if (handler != null) {
                        handler.post(new TrackInfoErrorRunnable(this));
                    }
                }
                break;
        }
    }
    @Override
    protected void onUserLeaveHint() {
    }

    // Hands the freshly loaded playlist to the service, keeping the track it is on.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands a freshly loaded playlist to the service. The service list is replaced only when
        // it matches either the activity's playlist or newPlaylist. When the receivers call this,
        // playlist already holds newPlaylist, so the equals test compares against the new list.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                if (!serviceList.equals(playlist)) {
                    if (!serviceList.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's recorded index is trusted only while its item is still the
                    // service's current item. Otherwise the current item is searched for in
                    // newPlaylist, first as an item and then by uri. For example, a current item
                    // now at index 5 sets newPlaylist's index to 5, and an item that is not found
                    // leaves the index unchanged.
                    int serviceIndex = serviceList.getCurrentIndex();
                    if (serviceIndex == -1 ||
                            !AudioItem.areSame(serviceList.getItem(serviceIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            serviceIndex = newPlaylist.indexOf(currentItem);
                            if (serviceIndex == -1) {
                                serviceIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            serviceIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(serviceIndex)) {
                        newPlaylist.setCurrentIndex(serviceIndex);
                    }
                }
                // The new list takes on the service's playback state, so the rows show the same
                // play or pause status.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Ignores every broadcast unless the service is playing this playlist. A state change updates
     * the buttons, blink and time, restarts the cache sync, and redraws the rows.
     * PlaybackState.valueOf throws on a null or unknown state string.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.ixlevan.usaflorida.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.ixlevan.usaflorida.extra.STATE");
                intent.getIntExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    case Playing:
                        syncPlayerUi();
                        updatePlayPauseButtons(true);
                        // Leaving the paused state stops the blink and forces the time visible, so
                        // it cannot stay hidden mid-blink.
                        if (blinkTask != null && currentTimeView != null) {
                            blinkTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTask != null && currentTimeView != null) {
                            blinkTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTask != null && currentTimeView != null) {
                            blinkTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // On stop the title is cleared, unless it already shows no_track.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                if (audioCacheService != null) {
                    if (cacheSyncTask != null) {
                        cacheSyncTask.cancel(true);
                    }
                    cacheSyncTask = new CacheSyncTask();
                    cacheSyncTask.activity = Radio97947.this;
                    cacheSyncTask.execute();
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // The time always follows the broadcast position. The seek bar moves only when it has
            // been looked up.
            if ("com.ixlevan.usaflorida.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.ixlevan.usaflorida.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTimeText(position));
                } else {
                    int position = intent.getIntExtra("com.ixlevan.usaflorida.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(formatTimeText(position));
                }
            } else if ("com.ixlevan.usaflorida.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newText = intent.getStringExtra("com.ixlevan.usaflorida.extra.NOW_PLAYING_TEXT");
                if (newText != null && newText.length() != 0) {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            newText = "";
                        }
                    }
                } else {
                    newText = getString(R.string.no_track);
                }
                setTrackTitle(newText);
            } else if (!"com.ixlevan.usaflorida.broadcast.TRACK_CHANGED".equals(action)
                    && "com.ixlevan.usaflorida.broadcast.ERROR".equals(action)) {
                String errorStr = intent.getStringExtra("com.ixlevan.usaflorida.extra.ERROR_MESSAGE");
                if (errorStr != null) {
                    setTrackTitle(errorStr);
                }
            }
        }
    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    /**
     * isSameService is computed before the playlist is replaced, so it compares the service's list
     * with the old one, and a missing service counts as different. LOADED and EXPANDED both adopt
     * the manager's list with repeat OFF and the default shuffle, but only LOADED saves it again.
     * NOT_LOADED starts an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isSameService = true;
            if ("com.ixlevan.usaflorida.Radio97947.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
                    isSameService = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio97947_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // The freshly loaded list is handed back to the manager and written out again
                    // under the same file name.
                    savePlaylist();
                    if (isSameService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncPlayerUi();
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                    }
                }
                return;
            }
            if ("com.ixlevan.usaflorida.Radio97947.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.ixlevan.usaflorida.Radio97947.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
                    isSameService = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio97947_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (isSameService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshSpinner();
                return;
            }
            if (!"com.ixlevan.usaflorida.Radio97947.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ixlevan.usaflorida.Radio97947.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.ixlevan.usaflorida.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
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
            if (!"com.ixlevan.usaflorida.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ixlevan.usaflorida.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    /**
     * Walks the playlist off the main thread, bringing cache entries in line with files on disk
     * and with the player's state, and returns whether any entry changed. onPostExecute redraws
     * the rows only for a true result from a task that was not cancelled. The loop checks
     * isCancelled on each pass, so a newer task can cut an older one short.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio97947 activity;
        @Override
        protected Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean allowDownloading = NetworkState.isDownloadAllowed();
                final AudioService playerService = activity.audioService;
                if (playerService != null) {
                    boolean isCurrent = currentPlaylist.isSameAs(playerService.getPlaylist());
                    // When the service is on another playlist, each item is compared with an empty
                    // item rather than the service's current one.
                    AudioItem current = isCurrent ? playerService.getCurrentItem() : AudioItem.empty();
                    int size = currentPlaylist.size();

                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String trackUri = item.uri;
                        boolean currentMatch = item.isSameAs(current);
                        if (activity.audioCacheService.isLoaded(trackUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackUri);
                            // A pinned entry is unpinned (flag set to false) once its file is
                            // gone.
                            if (cacheItem.pinned) {
                                if (!activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.audioCacheService.setEntryFlag(trackUri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A downloaded entry gets its flag set while the file exists.
                                // Otherwise it drops back to NONE. Either way
                                // the list needs a redraw.
                                if (activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.audioCacheService.setEntryFlag(trackUri, true);
                                } else {
                                    activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued entries start downloading only when the network allows it,
                            // and only for remote tracks that are not live streams.
                            if (allowDownloading && state == CacheItem.CacheState.QUEUED) {
                                if (item.isRemote() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.download(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!isCurrent || !currentMatch)) {
                                activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The service's current item gets STREAMING or PLAYING while it plays, or
                        // PAUSED while paused.
                        if (isCurrent && currentMatch) {
                            if (playerService.isPlaying()) {
                                activity.audioCacheService.setStatus(trackUri,
                                        playerService.isStreaming() ? CacheItem.CacheState.STREAMING :
                                                CacheItem.CacheState.PLAYING);
                                changed = true;
                            } else if (playerService.isPaused()) {
                                activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // With no player, only the pinned and downloaded checks run. Any loaded entry
                    // that reaches the end of the loop counts as changed.
                    int size = currentPlaylist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String trackUri = item.uri;
                        if (activity.audioCacheService.isLoaded(trackUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackUri);
                            if (cacheItem.pinned) {
                                if (activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setEntryFlag(trackUri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.audioCacheService.setEntryFlag(trackUri, true);
                                } else {
                                    activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }
        @Override
        protected void onPostExecute(Object resultObj) {
            Boolean result = (Boolean) resultObj;
            // The result is the Boolean from doInBackground. The recycler check guards against a
            // view that is no longer set.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        @Override
        protected void onCancelled() {
        }
    }
}

/*
 * Shows one radio playlist in a RecyclerView and plays it through a bound AudioService, while a
 * bound AudioCacheService tracks downloaded copies of its tracks. onCreate either builds the
 * playlist straight from array resources or asks Radio97966_PlaylistManager to load or expand it,
 * and the manager answers with local broadcasts that PlaylistManagerReceiver turns into a playlist
 * for the adapter and the service. onStart binds both services and registers three receivers;
 * onStop saves, unbinds and unregisters them, so the two must stay paired. Player commands go out
 * as startService intents built from action strings the service supplies, and state comes back as
 * broadcasts that refresh the controls and cache states.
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

public class Radio97966 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean loggingEnabled = true;

    /**
     * Static, so all instances share one checker; isParentReachable asks it whether the parent
     * activity can be reached under the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Reloaded from PodcastPreferences at the start of every onStart, so it reflects any
     * preference change made while the activity was stopped.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Last text handed to setTrackTitle, recorded even when the title view cannot be found. It
     * goes into the saved instance state and is compared against the no_track string when the
     * player stops.
     */
    private String statusText;

    /**
     * Created lazily by showToast and then reused, so a new message replaces the text of the toast
     * on screen instead of queuing a second one behind it.
     */
    private Toast toast = null;

    /**
     * Set by audioServiceConnection when the binder arrives and nulled on disconnect and in
     * onDestroy. Almost every player action checks it for null first and does nothing while it is
     * unset.
     */
    private AudioService audioService;
    /**
     * True from onServiceConnected until a disconnect or onStop; playTrack uses it to decide
     * whether it must bind again.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService is requested and cleared only in onStop, not on connection. Together
     * with serviceBound it stops onStart from issuing a second bind while one is pending or live.
     */
    private boolean serviceBinding = false;
    /**
     * Non-null exactly while the receiver is registered with localBroadcastManager; the null check
     * in onStart and the reset in onStop keep registration to a single instance.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Holds the boolean returned by bindService, so it becomes true as soon as the bind is
     * accepted, before the connection callback runs. onStop unbinds on the strength of this flag
     * alone.
     */
    private boolean cacheServiceBound;
    /**
     * Null until cacheServiceConnection connects. Download, delete and reset paths fall back to
     * startService intents, or skip the action, while it is null.
     */
    private AudioCacheService audioCacheService;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheLoadState cacheLoadState;
    /**
     * At most one sync runs at a time: each STATE_CHANGED broadcast cancels the previous task
     * before starting a fresh one, and onStop cancels whatever is left.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * These flags gate both the context menu entries built in onCreateItemContextMenu and their
     * handling in onContextItemSelected, so an entry that is not offered cannot act either.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Decides in onCreateOptionsMenu whether the toolbar share action is kept (pinned as an
     * always-shown icon) or removed.
     */
    private boolean shareMenuShown = true;

    /**
     * Whether the playlist is loaded and expanded by the playlist manager.
     */
    private boolean playlistExpandable;

    /**
     * Created with the activity, so runnables posted to it run on the thread that created the
     * activity; metadata callbacks use it to show and remove dialogs.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Control views are looked up lazily and every use is null-checked, because the inflated
     * controls layout may lack some of them.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Found on first use by setCurrentTimeText and kept for the activity's lifetime; the blink
     * timer and progress ticks act on this view.
     */
    private TextView currentTimeView;
    /**
     * Only resetProgress looks this up, so until a stop resets progress it can stay null and the
     * time text alone is updated.
     */
    private SeekBar seekBar;
    /**
     * Cleared in onStop and in playTrack; updateNowPlayingUi writes the title only while this is
     * null, so clearing it forces one refresh.
     */
    private TextView trackTitleView;

    /**
     * Filled by setTrackInfo and rendered by onPrepareDialog. All six are stored in the saved
     * instance state so an open track info dialog shows the same text after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Vertical scroll of the dialog's ScrollView. onSaveInstanceState captures it while the dialog
     * is up, onPrepareDialog reapplies it, and showTrackInfo resets it to 0 for new info.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * Bundle keys used by onSaveInstanceState and read back in onCreate; each name must match on
     * both sides or the value is silently lost.
     */
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_LAST_BAD7_HTML = "LastBad7Html";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_START_PROGRESS_PENDING ="StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION ="NeedRefreshAction";
    private static final String KEY_PLAYLIST_EXPANDABLE ="PlaylistIsExpandable";
    private static final String KEY_STATUS_TEXT = "StatusText";

    /**
     * True while the track info dialog is meant to be visible; the dialog's OK button and cancel
     * both clear it.
     */
    boolean showingTrackInfo;
    /**
     * The item whose metadata is being fetched. Non-null means the progress dialog is logically
     * open; it is saved as a Parcelable so a fetch interrupted by recreation can be resumed.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata fetch, if any. Cancelling the progress dialog and onDestroy both cancel
     * it; showTrackInfo drops the reference once results arrive.
     */
    TrackInfoTask metadataTask;
    /**
     * The last stream url whose metadata could not be read; isNewUrl skips a new query for it.
     * Declared volatile, so a write made on any thread is visible to the main thread.
     */
    volatile String lastFailedUrl;

    /**
     * -1 means the station name id has not been looked up yet.
     */
    int stationId = -1;

    /**
     * True when config is being retained and activity destroyed.
     */
    private boolean configRetained;

    /**
     * Stores the display rotation at creation time.
     */
    private int displayRotation = -1;

    /**
     * Managed dialog ids for showDialog and removeDialog: one for the indeterminate progress while
     * metadata loads, one for the finished track info.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static final int DIALOG_TRACK_INFO = 2;

    /**
     * Group ids for context menu items. The group id picks the action and the item id carries the
     * playlist row index, as decoded in onContextItemSelected.
     */
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_STREAM = 14;
    private static final int CONTEXT_MENU_STREAM_ONLY = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_RESET = 18;
    private static final int CONTEXT_MENU_DELETE = 19;

    /**
     * Request codes for the storage permission, also stored in pendingPermissionType; each maps to
     * one RingtoneManager type in requestStoragePermission and onRequestPermissionsResult.
     */
    private static final int PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE = 1;
    private static final int PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION = 2;
    private static final int PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_ALARM = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume the
     * pending ringtone action.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * 86400000 ms is 24 hours. Passed as the MAX_AGE_MILLISECS extra when loading the saved
     * playlist; onCreate passes 0 instead while track info is being shown or fetched.
     */
    private static final long DEFAULT_STALE_CHECK_MILLISECS = 86400000L;

    /**
     * Which ringtone action and which playlist row are waiting on a permission. They survive the
     * rationale dialog, the settings screen and the permission callback, and every way out of
     * those flows resets both to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionIndex = -1;

    /**
     * Shared preferences file for the shuffle and repeat mode names written by setPlaylistMode and
     * setRepeatMode; package-visible rather than private.
     */
    static final String PREFS_FILE_AUDIO = "com.ixlevan.usaflorida.AudioActivity";

    /**
     * Keys in the activity's own getPreferences file, which is separate from PREFS_FILE_AUDIO.
     */
    private static final String PREFS_LIST_INDEX = "listIndex";
    private static final String PREFS_PLAYER_STATE = "playerState";
    private static final String PREFS_CURRENT_TRACK = "currentTrack";

    /**
     * Found in onCreate; setupAdapter installs a PlaylistAdapter on it, and several methods cast
     * its adapter to PlaylistAdapter.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Track that will be played when service connects.
     */
    private int autoPlayTrack = -1;

    /**
     * Set in onCreateOptionsMenu if refresh action present.
     */
    private boolean refreshNeeded;
    /**
     * Held only when the menu keeps the refresh action; null otherwise, so start and stop of the
     * refresh progress become no-ops on the item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set to start progress animation the first time the action bar is ready.
     */
    private boolean progressPending;

    /**
     * Whether playlist auto-play (start playing immediately on load) is still pending.
     */
    private boolean autoPlayPending;

    /**
     * Starting tint for the player controls; applyThemeColors replaces it with the toolbar theme's
     * text color when the theme can be resolved.
     */
    private int primaryColor = 0xdfffffff;

    /**
     * Recomputed in applyThemeColors as the toolbar theme's accent, starting from primaryColor.
     */
    private int secondaryColor = 0xdfffffff;

    /**
     * Toolbar color notified by the swatch listener. Used as the controls background.
     */
    private int toolbarColor;

    /**
     * Flipped by every blink tick; it decides whether that tick shows or hides the time text.
     */
    private boolean textBlinkVisible = false;

    /**
     * The playlist this screen shows. onServiceConnected may swap it for the service's own
     * instance when the two are the same list, so later shuffle and repeat changes reach both.
     */
    private Playlist playlist;

    /**
     * Runs once the audio service is bound: it refreshes the controls, makes the service and this
     * screen share one playlist, and then fires any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Called before the playlists are reconciled, so at this point it only updates the UI
            // if the service already holds a list that isSameAs this one.
            updateNowPlayingUi();

            // A paused player on this list makes the current time blink, matching the Paused
            // branch of AudioServiceReceiver.
            if (audioService != null && isPlaylistActive()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Both must exist: the playlist may still be loading through the manager, in which
            // case PlaylistManagerReceiver does this hand-over later.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // isSameAs means the same list, not the same object; taking the service's
                    // instance keeps its current index and playback state.
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Reference the playlist held by the service, which may have other settings.
                        playlist = servicePlaylist;
                        // The player type 3 is the same value onStart sends in the PLAYER_TYPE
                        // extra; every hand-over in this class sets it.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no list or an empty one, so this screen's playlist becomes
                    // the service's.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // An explicit track from the launching intent wins over the generic auto-play of
                // track 0. As in setupAdapter, playback starts only when the service is
                // stopped, or paused on another list. Both flags are cleared so a later reconnect
                // does not restart playback.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // canAutoPlay example: service paused on list X while this screen shows list Y
                // gives true; paused on Y, or playing anything, gives false. An explicit track
                // wins and returns early, and both flags are cleared even when playback was not
                // started.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                // Generic auto-play always begins at track 0 and is consumed on the first
                // connection that has a playlist.
                if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // serviceBinding is left set, so onStart does not bind again until onStop has unbound.
            serviceBound = false;
            audioService = null;
        }
    };

    /**
     * Connects the cache service, points it at its data files, starts its background load and
     * hands it to the adapter.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            // The current file is set before the background load is started.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadInBackground("Radio97966_cache.dat");

            // The adapter may not exist yet; setupAdapter hands over audioCacheService when it
            // creates one, so whichever runs second leaves the adapter holding the service.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService(audioCacheService);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // cacheServiceBound is not cleared here, so onStop still unbinds.
            audioCacheService = null;
            cacheLoadState = null;
        }
    };

    /**
     * Each tick toggles the time text. With textBlinkVisible starting false, the first tick makes
     * it INVISIBLE and sets the flag true, the second makes it VISIBLE and sets it false, and so
     * on.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (textBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                textBlinkVisible = !textBlinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and time text from the service position, then reposts itself after
     * 1000 ms only while the service is playing, so ticks stop by themselves on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // A position of -1 means none is available; the bar receives -1 as is and the
                    // text shows "0:00".
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Posted on whichever view this branch has at hand: the seek bar here, the
                        // time view in the branch below.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                    return;
                }
                int pos = audioService.getPosition();
                if (pos != -1) {
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds "radio_event": "Radio" lower-cased plus the "_event" suffix.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio97966_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Sets up the controls and the list, restores track info state, and either builds the playlist
     * at once or starts or joins a manager load; the playlist then reaches the adapter through
     * setupAdapter.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio97966_activity_title);

        // The controls layout is inflated into the stub; with NO_ID as the inflated id, the
        // inflated root keeps the id given in its own layout.
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.radio_controls);
            controls.setInflatedId(View.NO_ID);
            if (controls.inflate() == null) {
                controls.setVisibility(View.GONE);
            }
        }
        // Each button is found only if not already set, and attached only if the layout contains
        // it.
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
        // Row changes never resize the RecyclerView itself, so it can skip relayout of its own
        // bounds.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the station id as not looked up; it is resolved once here and used later for
        // the fallback share text.
        if (stationId == -1) {
            stationId = StationNames.getDefaultId(this);
        }

        // This local shadows the field: the field keeps the saved dialog flag, while the local
        // also turns true when a fetch was in progress (a saved trackInfoItem). Either being true
        // makes loadPlaylist use a max age of 0.
        boolean showingTrackInfo;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            this.showingTrackInfo = showingTrackInfo;
            this.lastFailedUrl = savedInstanceState.getString(KEY_LAST_BAD7_HTML);
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (trackInfoItem != null) {
                showingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            // Restores the now-playing title straight away, before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean(KEY_START_PROGRESS_PENDING);
            refreshNeeded = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_EXPANDABLE);
        } else {
            showingTrackInfo = false;
        }

        Intent intent = getIntent();
        boolean launchedFromNotification = false;
        if (intent != null) {
            // The AutoPlayTrack extra counts only on a fresh start; after recreation it is -1, so
            // a rotation does not restart playback.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            launchedFromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play of track 0 is wanted only on a fresh launch that did not come from the
        // playback notification.
        autoPlayPending =
                savedInstanceState == null
                        && !launchedFromNotification;

        // When the manager is idle, this screen decides how to obtain the playlist; when it is
        // already loading or expanding, the result will arrive as a broadcast.
        if (!Radio97966_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this, R.array.Radio97966_track_types, R.array.Radio97966_track_files
            );

            // Expandable playlists are loaded by the manager and installed by
            // PlaylistManagerReceiver; refreshNeeded keeps the refresh action in the menu.
            if (playlistExpandable) {
                refreshNeeded = true;
                // Example: restored with a fetch in progress but no dialog showing gives a local
                // true and a max age of 0; a fresh start gives the 24-hour default.
                loadPlaylist(!this.showingTrackInfo && !showingTrackInfo ? DEFAULT_STALE_CHECK_MILLISECS : 0L);
            } else {
                // Nothing needs to be expanded, so just build the playlist here.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Builds the list from four parallel resource arrays (files, titles, descriptions,
                // types), so their entries must line up index by index.
                expander.path = "Radio97966/radio_playlist_49";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(
                        this,
                        R.array.Radio97966_track_files, R.array.Radio97966_track_titles,
                        R.array.Radio97966_track_descriptions, R.array.Radio97966_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();
                this.playlist = resourceExpander.build();

                // The playlist is ready now, but the service is probably not bound yet, so
                // setupAdapter leaves auto-play to onServiceConnected.
                setupAdapter();
            }
        } else {
            // On recreation these flags come from the saved state instead.
            if (savedInstanceState == null) {
                // Only needed on initial load; otherwise restored from saved instance state.
                refreshNeeded = playlistExpandable = Playlist.isExpandable(
                        this, R.array.Radio97966_track_types, R.array.Radio97966_track_files
                );
            }
            // While expanding, the refresh spinner is requested; if the menu does not exist yet
            // this only marks it pending.
            if (Radio97966_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        // The display rotation is recorded once, at creation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the color from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Binds both services and registers the three local receivers, each only if not already done,
     * then refreshes the controls from any service reference still held.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The bind carries the START action and player type 3; the binder arrives asynchronously
        // in audioServiceConnection.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.ixlevan.usaflorida.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // The bind result is stored so onStop knows whether to unbind.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Registered through LocalBroadcastManager, so only broadcasts sent inside this process
        // are delivered.
        if (audioServiceReceiver == null) {
            IntentFilter stateFilter =
                    new IntentFilter("com.ixlevan.usaflorida.broadcast.STATE_CHANGED");
            stateFilter.addAction("com.ixlevan.usaflorida.broadcast.NOW_PLAYING_TEXT_CHANGED");
            stateFilter.addAction("com.ixlevan.usaflorida.broadcast.POSITION_CHANGED");
            stateFilter.addAction("com.ixlevan.usaflorida.broadcast.TRACK_CHANGED");
            stateFilter.addAction("com.ixlevan.usaflorida.broadcast.ERROR");
            stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, stateFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter specificFilter = new IntentFilter("com.ixlevan.usaflorida.SetRingtoneService.RINGTONE_SET");
            specificFilter.addAction("com.ixlevan.usaflorida.SetRingtoneService.ERROR");
            specificFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, specificFilter);
            }
        }

        // Receives the outcome of load, expand and save requests sent by loadPlaylist,
        // expandPlaylist and savePlaylist.
        if (playlistManagerReceiver == null) {
            IntentFilter specificFilter = new IntentFilter("com.ixlevan.usaflorida.Radio97966.PlaylistManager.broadcast.PLAYLIST_LOADED");
            specificFilter.addAction("com.ixlevan.usaflorida.Radio97966.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            specificFilter.addAction("com.ixlevan.usaflorida.Radio97966.PlaylistManager.broadcast.PLAYLIST_SAVED");
            specificFilter.addAction("com.ixlevan.usaflorida.Radio97966.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            specificFilter.addAction("com.ixlevan.usaflorida.Radio97966.PlaylistManager.broadcast.ERROR");
            specificFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, specificFilter);
            }
        }

        updateNowPlayingUi();
    }

    /**
     * Acts only when the service is playing this screen's list. With a track it shows the position
     * and restarts the one-second ticks if playing; without one it shows "0:00". The buttons are
     * always refreshed.
     */
    void updateNowPlayingUi() {
        if (audioService != null && isPlaylistActive()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    // Runs only while trackTitleView is null (after onStop or playTrack cleared
                    // it); setTrackTitle finds the view again, so afterwards the NOW_PLAYING_TEXT
                    // broadcasts keep the title current.
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                setCurrentTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    // Removing first means repeated calls leave a single pending tick instead of
                    // stacking several.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Finds the time view on first use; if the layout lacks it, the text is dropped.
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
     * Saves an expandable playlist, cancels the cache sync, unbinds both services, unregisters the
     * receivers, and stops timers and the refresh spinner.
     */
    @Override
    public void onStop() {
        super.onStop();

        // The save is skipped while the manager reports that it is already saving or expanding.
        if (playlistExpandable && !Radio97966_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The task reads the service references being released below, so it is cancelled first.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A pending bind is unbound too. Unbinding also clears serviceBinding so the next onStart
        // binds again.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // Unbinding relies on the stored bindService result, whether or not the connection ever
        // arrived.
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Stopping the blink restores the time text to VISIBLE; the pending progress tick is
        // removed as well.
        stopBlinking();
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }

        // Cleared so the next start looks the views up again and updateNowPlayingUi rewrites the
        // title once.
        trackTitleView = null;
        seekBar = null;
        // Collapses the refresh spinner and clears progressPending, so a restart shows it again
        // only if a new expand is started.
        stopRefreshProgress();
    }

    /**
     * Cancels any metadata fetch and drops the item and service references before the base class
     * tears down.
     */
    @Override
    public void onDestroy()
    {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * True only when the service holds a list that isSameAs this screen's. Receivers and button
     * updates check it so playback from another screen does not change this one's controls.
     */
    boolean isPlaylistActive() {
        return
                audioService != null
                        && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Example: playing this list shows pause and hides play; playing another list, paused or
     * stopped shows play and hides pause.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showingPauseButton = playing && isPlaylistActive();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showingPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showingPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Starts the blink ticks; the runnable toggles the time text on each one.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Restores VISIBLE after stopping, so a stop between ticks does not leave the time hidden. It
     * does nothing until the time view has been found.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Puts the seek bar at 0, finding it first if needed, and shows "0:00".
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Before Android M (API 23) writing system settings needs no runtime grant, so it counts as
     * allowed; from M on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * statusText is recorded even when the title view is absent, so saved state and the stop check
     * still see the latest text.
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
     * Applies player broadcasts to this screen's controls; every broadcast is ignored unless the
     * service is playing this list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if (!isPlaylistActive()) {
                return;
            }

            if ("com.ixlevan.usaflorida.broadcast.STATE_CHANGED".equals(intentAction)) {
                String action = intent.getStringExtra("com.ixlevan.usaflorida.extra.STATE");
                intent.getIntExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant: Enum.valueOf throws
                // IllegalArgumentException for an unknown name and NullPointerException for null.
                AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(action);
                switch (state) {
                    // Preparing is shown as playing, so the pause button appears at once while
                    // position and time restart from zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Clears the title, except when it already shows the no_track text.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // A pause shows the play button and makes the time blink until playback
                    // resumes or stops.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }
                // Each state change reconciles cache states in the background, replacing any sync
                // still running.
                if (audioCacheService != null) {
                    if (cacheSyncTask != null) {
                        cacheSyncTask.cancel(true);
                    }
                    cacheSyncTask = new CacheSyncTask();
                    cacheSyncTask.radio = Radio97966.this;
                    cacheSyncTask.execute();
                }
                // Rows show per-track state, so the whole list is redrawn after each state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.ixlevan.usaflorida.broadcast.POSITION_CHANGED".equals(intentAction)) {
                // Example: SEEK_POSITION absent gives 0, so the bar goes to 0 and the text to the
                // formatted 0.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.ixlevan.usaflorida.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    int pos = intent.getIntExtra("com.ixlevan.usaflorida.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.ixlevan.usaflorida.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                // Empty text becomes no_track. Non-empty text while the service is stopped and the
                // title is not no_track becomes "", so a stale title is cleared instead of
                // replaced.
                String text = intent.getStringExtra("com.ixlevan.usaflorida.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    // No now-playing text while the service is stopped.
                    text = "";
                }

                setTrackTitle(text);

            } else if (!"com.ixlevan.usaflorida.broadcast.TRACK_CHANGED".equals(intentAction)
                    && "com.ixlevan.usaflorida.broadcast.ERROR".equals(intentAction)) {
                // The error message replaces the title; a broadcast without one leaves the title
                // as it was.
                String errorMessage = intent.getStringExtra("com.ixlevan.usaflorida.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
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
     * Maps the three RingtoneManager types to their display strings; any other value throws
     * IllegalArgumentException, and the callers pass only those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Handles manager replies: a loaded or expanded list replaces this screen's playlist,
     * NOT_LOADED triggers an expand, and ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            Playlist playlist;
            boolean foundRunningPlaylist;
            if ("com.ixlevan.usaflorida.Radio97966.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it compares the service's list with
                // the old playlist; true when the service has none or holds the same list.
                foundRunningPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(Radio97966.this.playlist));

                // Every loaded list starts with repeat OFF and the shuffle mode from
                // getPlaylistMode, whatever was stored with it.
                repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = getPlaylistMode();

                playlist = Radio97966_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio97966.this.playlist = playlist;
                    Radio97966.this.playlist.repeatMode = repeatMode;
                    Radio97966.this.playlist.shuffleMode = shuffleMode;

                    // Syncing first means setupAdapter's same-list check, and any auto-play it
                    // starts, sees the service already holding the new instance when it held a
                    // matching list. The list is then saved again with the modes just applied.
                    syncServicePlaylist(Radio97966.this.playlist);
                    setupAdapter();
                    savePlaylist();

                    if (foundRunningPlaylist) {
                        audioService.setPlaylist(Radio97966.this.playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlayingUi();

                    // Same blink rule as onServiceConnected, applied now that the new list may be
                    // the active one.
                    if (audioService != null
                            && isPlaylistActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.ixlevan.usaflorida.Radio97966.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list was usable, so the list is rebuilt from resources; the manager
                // answers later with PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.ixlevan.usaflorida.Radio97966.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same installation as the loaded case but without a save here, since
                // expandPlaylist asked the manager to save after expanding.
                foundRunningPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(Radio97966.this.playlist));

                repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = getPlaylistMode();

                playlist = Radio97966_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio97966.this.playlist = playlist;
                    Radio97966.this.playlist.repeatMode = repeatMode;
                    Radio97966.this.playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(Radio97966.this.playlist);
                    setupAdapter();

                    if (foundRunningPlaylist) {
                        audioService.setPlaylist(Radio97966.this.playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops even when the manager returned no playlist.
                stopRefreshProgress();
            } else if (!"com.ixlevan.usaflorida.Radio97966.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ixlevan.usaflorida.Radio97966.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING has
                // an effect.
                String statusName = intent.getStringExtra("com.ixlevan.usaflorida.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands the given playlist to the service, keeping the service's current track where it matches.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Callers set the playlist field to newPlaylist first, so the equals check below means the
        // service holds some other object; that object must be the same list or nothing is handed
        // over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Example: the service's list is at index 3 and its current item matches, so 3
                    // carries over. If the index is -1 or the items differ, the service's current
                    // item is looked up in the new list by identity, then by uri; if still not
                    // found (-1), the index is left unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        // The service's current item is more reliable; find it in the new playlist.
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state so saved state and row icons
                // match the player.
                newPlaylist.playbackState = audioService.getState();
            }
            // Reached when the service had no list, held this very object, or held a matching
            // list.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /** Called when a view has been clicked. */
    @Override
    public void onClick(View v) {
        // Routes control clicks: transport buttons become service intents, and the shuffle and
        // repeat indicators cycle modes.
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play always hands this screen's playlist to the service and starts at its
                // current index, or index 0 without a playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                String playAction = audioService.getPlayAction();
                Intent intent = new Intent(
                        playAction,
                        null,
                        this, audioService.getClass());
                int index =
                        playlist != null
                                ? playlist.getCurrentIndex()
                                : 0;
                intent.putExtra("com.ixlevan.usaflorida.extra.TRACK_INDEX", index);
                intent.putExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 3);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                String pauseAction = audioService.getPauseAction();
                Intent intent = new Intent(
                        pauseAction,
                        null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                String stopAction = audioService.getStopAction();
                Intent intent = new Intent(
                        stopAction,
                        null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // With the service on this list, the service moves back; otherwise only this screen's
            // list moves and the rows are redrawn, without playing. No playlist gives an error
            // toast.
            if (isPlaylistActive()) {
                String prevAction = audioService.getPreviousAction();
                Intent intent = new Intent(
                        prevAction,
                        null,
                        this, audioService.getClass());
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
            // Same routing as previous: service step when active, local step with MANUAL as the
            // reason otherwise.
            if (isPlaylistActive()) {
                String nextAction = audioService.getNextAction();
                Intent intent = new Intent(
                        nextAction,
                        null,
                        this, audioService.getClass());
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
        } else if (id == R.id.indicator_shuffle){
            // Toggles between SEQUENTIAL and SHUFFLE; without a playlist, the current mode comes
            // from getPlaylistMode.
            if ((playlist != null ? playlist.shuffleMode : getPlaylistMode()) == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat){
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting the new mode each
            // time; without a playlist it starts from OFF.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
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
    public boolean onContextItemSelected(MenuItem item) {
        // Context menu items encode the playlist index as the item id and the action as the group
        // id; see onCreateItemContextMenu. An id of -1 is not one of ours and goes to super.
        int index = item.getItemId();
        // Index and action are decoded from the menu item; each action below looks the row up
        // again in the current playlist.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // The fetch itself starts in onPrepareDialog when the progress dialog is shown.
        if (groupId == CONTEXT_MENU_TRACK_INFO) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    trackInfoItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        switch (groupId) {
            // Ringtone actions need write-settings access first (from API 23), then the storage
            // permission, and only then setRingtone; each step waits for the user when access is
            // missing.
            case CONTEXT_MENU_RINGTONE:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, index);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, index);
                    }
                }
                break;
            case CONTEXT_MENU_NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION, index);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION, index);
                    }
                }
                break;
            case CONTEXT_MENU_ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_ALARM, index);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_ALARM, index);
                    }
                }
                break;
            // describeItem returns "" for an item with neither title nor uri, and the station name
            // then fills in the share text.
            case CONTEXT_MENU_SHARE:
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String summary = describeItem(audioItem);
                            if (summary.length() == 0) {
                                summary = getString(R.string.listening_to, StationNames.getName(this, stationId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, summary);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Downloads a remote, non-live track and plays it afterwards. The play intent carries
            // the row, playlist id, manager prefix, optional title and a PendingIntent that
            // reloads the saved playlist. Two separate IdGenerator request codes keep the two
            // PendingIntents apart, since intents differing only in extras would otherwise match.
            case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.ixlevan.usaflorida.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.ixlevan.usaflorida.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio97966_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.ixlevan.usaflorida.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio97966_PlaylistManager.createLoadIntent(this,
                                "Radio97966_playlist.json");
                        playIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // A bound cache service is called directly; otherwise the service is
                            // started with a DOWNLOAD intent carrying the same autoplay
                            // PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.ixlevan.usaflorida.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ixlevan.usaflorida.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.ixlevan.usaflorida.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.ixlevan.usaflorida.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case CONTEXT_MENU_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    // Only remote, non-live tracks can be downloaded.
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.ixlevan.usaflorida.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.ixlevan.usaflorida.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.ixlevan.usaflorida.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.download(audioItem.uri);
                        }
                    }
                }
                break;
            case CONTEXT_MENU_CANCEL_DOWNLOAD:
                // Cancelling needs a bound cache service; there is no intent fallback here.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case CONTEXT_MENU_STREAM:
            case CONTEXT_MENU_STREAM_ONLY:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case CONTEXT_MENU_PAUSE:
                // Pause and stop apply only when this row is the current track of the list the
                // service is playing.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case CONTEXT_MENU_STOP:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case CONTEXT_MENU_RESET:
                // On the current row of the active list the player is reset and the cache entry
                // value set to 0; on any other row only the cache entry changes, and only with a
                // bound cache service.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.reset();
                        if (audioCacheService != null) {
                            audioCacheService.setEntryInt(playlist.getUri(index), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setEntryInt(playlist.getUri(index), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case CONTEXT_MENU_DELETE:
                // Deletes the cached copy, directly through a bound cache service or through a
                // DELETE intent.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.ixlevan.usaflorida.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.ixlevan.usaflorida.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteEntry(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Keeps share as an always-shown icon or removes it, and keeps refresh only when needed; a
     * spinner requested before the menu existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuShown) {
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
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Sets the mode on this screen's list and on the service's list, which may be a different one,
     * and stores the mode name under PLAYLIST_MODE with a synchronous commit. A null or empty
     * message shows no toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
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

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service gets the mode through its setter and this screen's list directly; the name is
     * stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_FILE_AUDIO, MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean prepared = super.onPrepareOptionsMenu(menu);
        return prepared;
    }

    /**
     * Shuffle items leave handled false, so the base class also sees them; repeat items count as
     * handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    String stopAction = audioService.getStopAction();
                    Intent intent = new Intent(
                            stopAction,
                            null,
                            this, audioService.getClass());

                    startService(intent);
                }
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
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

            case R.id.refresh:
                // The scroll position is saved before the list is rebuilt, so setupAdapter can
                // restore it afterwards.
                saveListIndex();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                String summary = "";
                // Example: now playing "Song" from a remote item gives listening_to formatted with
                // "Song", then a space and the item uri; a no_track title contributes only the
                // uri.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        summary = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (summary.length() > 0) {
                            summary += " ";
                        }
                        summary += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    summary = describeItem(playlist.getCurrentItem());
                }
                // With nothing else to say, the share text names the station.
                if (summary.length() == 0) {
                    summary = getString(R.string.listening_to, StationNames.getName(this, stationId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, summary);
                startActivity(shareIntent);

                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the list scroll position and the current track on every pause.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListIndex();
        configRetained = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * After a stop, an expanded list is rebuilt and a saved one reloaded with the 24-hour limit;
     * other statuses leave the list as is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio97966_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DEFAULT_STALE_CHECK_MILLISECS);
            }
        }
    }

    /**
     * Scrolls to the saved first row, 0 when nothing was saved.
     */
    private void restoreListIndex() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(PREFS_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, with -1 (none fully visible) stored as 0, plus the
     * playback state and current index when a playlist exists.
     */
    private void saveListIndex() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREFS_LIST_INDEX, index);
                    if (playlist != null) {
                        editor.putString(PREFS_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PREFS_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Negative positions, such as a row no longer bound to the adapter, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The current index moves even without a service, but the play intent is sent only with a
     * bound service and an adapter item at that position. If not yet bound, the same intent is
     * used to bind, so the connection callback refreshes the UI.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ixlevan.usaflorida.extra.TRACK_INDEX", position);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    /**
     * Builds the row menu with the item id set to the row index and the group id to the action.
     * Ringtone needs telephony; the other entries follow their allowed flags.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_TRACK_INFO, index, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(CONTEXT_MENU_RINGTONE, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(CONTEXT_MENU_NOTIFICATION, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(CONTEXT_MENU_ALARM, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(CONTEXT_MENU_SHARE, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Sets colors for views that are subject to light/dark theme.
     *
     * @param primary Color to use, or -1 to take it from the toolbar theme.
     */
    private void applyThemeColors(int primary) {
        // -1 means take the toolbar theme's text color; if that theme cannot be resolved,
        // primaryColor keeps its previous value.
        if (primary == -1) {
            int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                primary = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
                primaryColor = primary;
            }
        } else {
            primaryColor = primary;
        }
        // The secondary color starts as the primary and becomes the theme accent when the theme
        // resolves.
        secondaryColor = primaryColor;
        int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, resId), primaryColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * False without a cache service or with a null or empty path; otherwise checks that the file
     * exists at the local path the cache service reports.
     */
    private boolean isCachedFilePresent(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getLocalPath(path)).exists();
    }

    /**
     * Brings the cache states of the playlist items in line with the cached files and the player.
     */
    final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean> {
        /**
         * Must be set before execute; the background thread reads the activity's playlist and
         * service fields through it.
         */
        Radio97966 radio;

        @Override
        protected Boolean doInBackground(Void... params) {
            Playlist playlist = radio.playlist;
            AudioService audioService = radio.audioService;
            boolean changed = false;
            if (playlist != null && radio.audioCacheService != null) {
                // Read once per run, so a network change mid-run takes effect on the next sync.
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                AudioCacheService cacheService = radio.audioCacheService;
                if (audioService != null) {
                    boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                    // When the service plays another list, comparing against AudioItem.empty()
                    // means no row counts as current.
                    AudioItem audioServiceCurrentItem = sameList ? audioService.getCurrentItem() : AudioItem.empty();
                    int len = playlist.size();
                    // The loop checks for cancellation on each row, so a newer sync can stop this
                    // one early.
                    for (int i = 0; i < len && !isCancelled(); i++) {
                        AudioItem playlistItem = playlist.getItem(i);
                        if (playlistItem != null) {
                            String itemUrl = playlistItem.uri;
                            boolean isCurrentItem = playlistItem.isSameAs(audioServiceCurrentItem);
                            if (cacheService.isLoaded(itemUrl)) {
                                CacheItem item = cacheService.getCacheItem(itemUrl);
                                // A pinned entry keeps its flag only while its file exists;
                                // otherwise the flag is cleared.
                                if (item.pinned) {
                                    if (!radio.isCachedFilePresent(item.fileName)) {
                                        cacheService.setEntryFlag(itemUrl, false);
                                        changed = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded entry with its file present gets its flag set;
                                    // with the file gone it falls back to NONE. Both count as a
                                    // change.
                                    if (radio.isCachedFilePresent(item.fileName)) {
                                        cacheService.setEntryFlag(itemUrl, true);
                                    } else {
                                        // Downloaded file no longer present.
                                        cacheService.setStatus(itemUrl, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = item.state;
                                // Queued entries are downloaded only when downloads are allowed
                                // and the track is remote and not live.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isRemote() && !playlistItem.type.isLiveStream()) {
                                        cacheService.download(playlistItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!sameList || !isCurrentItem)) {
                                    // Example: a row still marked PLAYING after playback moved to
                                    // another row or list becomes STOPPED.
                                    cacheService.setStatus(itemUrl, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            if (sameList && isCurrentItem) {
                                CacheItem.CacheState state;
                                // The current row takes the player's state: STREAMING or PLAYING
                                // while playing, PAUSED while paused; in any other state it is
                                // left as is.
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                cacheService.setStatus(itemUrl, state);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound player only file presence is reconciled. Player states are
                    // left alone.
                    int len = playlist.size();
                    // Each row with a loaded cache entry counts as changed, except a pinned entry
                    // whose file is present or an unpinned entry not in DOWNLOADED.
                    for (int i = 0; i < len && !isCancelled(); i++) {
                        AudioItem playlistItem = playlist.getItem(i);
                        if (playlistItem != null) {
                            String itemUrl = playlistItem.uri;
                            if (cacheService.isLoaded(itemUrl)) {
                                CacheItem item = cacheService.getCacheItem(itemUrl);
                                if (item.pinned) {
                                    if (radio.isCachedFilePresent(item.fileName)) {
                                        continue;
                                    }
                                    cacheService.setEntryFlag(itemUrl, false);
                                } else {
                                    if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (radio.isCachedFilePresent(item.fileName)) {
                                        cacheService.setEntryFlag(itemUrl, true);
                                    } else {
                                        cacheService.setStatus(itemUrl, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService cacheService = radio.audioCacheService;
            }
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // Rows are redrawn only when the run changed something and was not cancelled.
            if (!isCancelled() && changed && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Builds the two managed dialogs; the base class creates each once per id until removeDialog,
     * so per-show content is filled in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept so onPrepareDialog can fill it and onSaveInstanceState can read its scroll
                // position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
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

            case DIALOG_GETTING_TRACK_INFO:
                // Cancelling stops the fetch and removes the dialog, so the next showDialog builds
                // a fresh one; without a running task, cancel only closes it.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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

    /**
     * Fills the track info dialog on each show and, for the progress dialog, starts the metadata
     * fetch for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case DIALOG_TRACK_INFO:
                // Each section's heading, rule and text are shown only when its text is non-empty
                // and hidden otherwise, so empty fields leave no blank rows.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;

                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // Example: a null or empty title shows the track_has_no_title string
                        // instead.
                        String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                        textView.setText(title);
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View horizontalRule = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (horizontalRule != null) {
                            horizontalRule.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (horizontalRule != null) {
                            horizontalRule.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    horizontalRule = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (horizontalRule != null) {
                            horizontalRule.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum );
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (horizontalRule != null) {
                            horizontalRule.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    horizontalRule = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (horizontalRule != null) {
                            horizontalRule.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (horizontalRule != null) {
                            horizontalRule.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    horizontalRule = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (horizontalRule != null) {
                            horizontalRule.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (horizontalRule != null) {
                            horizontalRule.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    horizontalRule = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (horizontalRule != null) {
                            horizontalRule.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll is applied after layout, once the
                                // description text has a height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (horizontalRule != null) {
                            horizontalRule.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Live streams use StreamInfoTask unless the url equals lastFailedUrl, in which
                // case empty info is shown at once.
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewUrl(item.uri)) {
                            trackInfoItem = item;
                            StreamInfoTask streamInfoTask = new StreamInfoTask(new Radio97966StreamInfoListener(this, item));
                            metadataTask = streamInfoTask;
                            streamInfoTask.execute(item.uri);
                        } else {
                            // Don't requery a page that is known not to be parsable.
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        TrackInfoCallback metadataListener = new Radio97966TrackInfoCallback(this, item);
                        // Assets are read through a file descriptor. Example: folder "music" and
                        // uri "a.mp3" open "music/a.mp3"; an empty or null folder opens "a.mp3".
                        if (item.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(metadataListener);
                            metadataTask = assetTask;
                            try {
                                String url = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                String filename = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                                assetTask.execute(getAssets().openFd(filename));
                            } catch (IOException e) {
                                e.printStackTrace();
                                metadataTask = null;
                                trackInfoItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, TrackInfo2.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            // Other items are read from their uri by StreamMetadataTask.
                            StreamMetadataTask streamTask = new StreamMetadataTask(metadataListener);
                            metadataTask = streamTask;
                            streamTask.execute(item.uri);
                        }
                    }
                } else {
                    // Without an item there is nothing to fetch, so an error runnable is posted
                    // instead.
                    if (mainHandler != null) {
                        mainHandler.post(new TrackInfoErrorRunnable(this));
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // The content ad is loaded again into the same layout once the delayed load point arrives.
        final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen: if access was granted and an action is pending, the
        // storage permission step follows; if not, the pending action is dropped.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionIndex != -1) {
                    requestStoragePermission(pendingPermissionType, pendingPermissionIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The scroll offset is captured only while the dialog is showing; otherwise the last
        // stored value is written.
        super.onSaveInstanceState(savedInstanceState);
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable(KEY_GETTING_TRACK_INFO, trackInfoItem);
        }
        savedInstanceState.putString(KEY_LAST_BAD7_HTML, lastFailedUrl);
        savedInstanceState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(KEY_START_PROGRESS_PENDING, progressPending);
        savedInstanceState.putBoolean(KEY_NEED_REFRESH_ACTION, refreshNeeded);
        savedInstanceState.putBoolean(KEY_PLAYLIST_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(KEY_STATUS_TEXT, statusText);
    }

    /**
     * Acts on pendingPermissionIndex, the row recorded when the request began. An empty result
     * array (request interrupted) does nothing, and the pending fields are reset in every case.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
    }

    @Override
    protected void onUserLeaveHint() {}

    /**
     * The playlist goes to the manager through setCurrentPlaylist before the service starts, so
     * the SAVE request finds it; the reply comes back as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent saveIntent =
                new Intent("com.ixlevan.usaflorida.Radio97966.PlaylistManager.action.SAVE", null, this, Radio97966_PlaylistManager.class);
        saveIntent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", "Radio97966_playlist.json");
        Radio97966_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter leads to
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent =
                new Intent("com.ixlevan.usaflorida.Radio97966.PlaylistManager.action.LOAD", null, this, Radio97966_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", "Radio97966_playlist.json");
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Seeds the manager with an empty playlist carrying the path, modes and owner, passes the four
     * resource arrays to fill it, asks for a save afterwards, and starts the spinner that the
     * EXPANDED or error reply stops.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixlevan.usaflorida.Radio97966.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio97966_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio97966/radio_playlist_49";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio97966_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio97966_track_files);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio97966_track_titles);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio97966_track_descriptions);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio97966_track_types);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", "Radio97966_playlist.json");
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Returns true if the url differs from the last one whose metadata could not be read.
     */
    private boolean isNewUrl(String url) {
        // A null url never counts as new.
        return url != null && !url.equals(lastFailedUrl);
    }

    /**
     * Clears the fetch references at once and posts the dialog swap to the main handler, so it may
     * be called from a task callback; the progress dialog is removed before the info dialog is
     * shown.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        metadataTask = null;
        trackInfoItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Example: title "Item" and song title "Tune" give "Item", two line separators, then "Tune".
     * Status and listener counts fill the trackInfoShoutcast text; null or empty info, compared by
     * reference, leaves only the title. Artist, album and year are always cleared and the
     * description comes from the item.
     */
    private void setTrackInfo(AudioItem item, TrackInfo2 info) {
        String listening;
        if (info != null && info != TrackInfo2.empty()) {
            String newLine = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            listening = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine
                    + getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + newLine
                    + getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + newLine
                    + getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + newLine
                    + getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
        } else {
            trackInfoTitle = item.title;
            listening = "";
        }
        trackInfoShoutcast = listening;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Builds the share text. For example, title "Song", album "A", year "1999" gives "Song (A,
     * 1999)", and artist "B" alone gives "Song (B)". A named item adds its url after a space. With
     * no title the url is used alone. A non-empty result is wrapped in listening_to.
     */
    private String describeItem(AudioItem item) {
        String title = "";
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // Example: album "A" and artist "B" give "Song (A, B)"; artist "B" with year
                // "1999" gives "Song (B, 1999)".
                if (haveAlbum || haveArtist || haveYear) {
                    String details = itemTitle + " (";
                    if (haveAlbum) {
                        details = details + album;
                        if (haveArtist) {
                            details = details + ", " + artist;
                        }
                        if (haveYear) {
                            details = details + ", " + year;
                        }
                    } else if (!haveArtist) {
                        // Year alone gives "Song (1999)".
                        if (haveYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + artist;
                        if (haveYear) {
                            details = details + ", " + year;
                        }
                    }
                    itemTitle = details + ")";
                }
                // Only remote items append their uri; local ones use the title text alone.
                if (item.isRemote()) {
                    title = (itemTitle.length() > 0 ? itemTitle + " " : itemTitle) + item.uri;
                } else {
                    title = itemTitle;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                title = item.uri;
            }
        }
        return title.length() > 0 ? getString(R.string.listening_to, title) : "";
    }

    /**
     * The same listener serves both buttons and tells them apart by the which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog dialog = builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * Checks if the app has permission to write to device storage, asking for it if not.
     */
    void requestStoragePermission(int requestCode, int index) {
        // The pending action is recorded before any prompt, so the dialog, the permission callback
        // and onActivityResult can all find it.
        pendingPermissionType = requestCode;
        pendingPermissionIndex = index;
        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (result != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, the request waits for OK in the confirmation dialog and
            // uses the stored pendingPermissionType.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio97966.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Already granted: the action runs at once and the pending fields are cleared.
            switch (requestCode) {
                case PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_ALARM:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionIndex = -1;
        }
    }

    /**
     * Sends the user to the system write-settings page for this package; onActivityResult
     * continues once they return.
     */
    void requestWriteSettingsPermission(int requestCode, int index) {
        pendingPermissionType = requestCode;
        pendingPermissionIndex = index;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ixlevan.usaflorida"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * A null TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as none.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Creates the adapter or swaps its playlist, restores the scroll position, then runs auto-play
     * when both playlist and service are ready. Without the service nothing is started and
     * onServiceConnected handles it later.
     */
    private void setupAdapter() {
        if (recyclerView == null) {
            return;
        }
        // A new adapter gets the cache service at once; if that is still null,
        // cacheServiceConnection supplies it later.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio97966));
            ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(audioCacheService);
        } else {
            PlaylistAdapter radioAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (radioAdapter != null) {
                radioAdapter.setPlaylist(playlist);
            }
        }

        restoreListIndex();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                // Playback starts only when the service is stopped, or is paused on a
                // different list. A track the user already has playing or paused in this list is
                // never interrupted.
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Without the menu item the start is deferred through progressPending until
     * onCreateOptionsMenu runs.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            // Started once the menu item exists.
            progressPending = true;
        }
    }

    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * A vibrant color of -1 keeps the controls' background; the primary color is passed on, with
     * -1 again meaning the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrant, int primary) {
        if (vibrant != -1) {
            toolbarColor = vibrant;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(primary);
    }

    /**
     * Empty or null text shows nothing.
     */
    protected void showToast(String text) {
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
     * Checks in order that storage is mounted, a playlist exists, the row is valid, the track is
     * not a live stream, and telephony exists for a ringtone; then SetRingtoneService gets the
     * item, folder and type.
     */
    private void setRingtone(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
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
     * Only MEDIA_MOUNTED counts; a read-only or missing volume does not.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

}

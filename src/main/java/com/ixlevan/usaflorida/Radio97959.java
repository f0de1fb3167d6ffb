/*
 * Shows one radio station's playlist in a list with play, pause and stop controls, and drives
 * playback through a bound AudioService and downloads through a bound AudioCacheService. The
 * playlist is either built at once from resource arrays or, when expandable, requested from
 * Radio97959_PlaylistManager. The manager's results arrive as local broadcasts, which
 * PlaylistManagerReceiver hands to the service and the adapter. AudioServiceReceiver follows
 * playback state, position and title, and launches CacheSyncTask to bring each row's cache entry
 * in line. Bindings and receivers live from onStart to onStop. Context menu actions add track info
 * dialogs, sharing, cache downloads and ringtone setting behind permission requests.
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

/**
 * The activity is its own listener for the control buttons and for the adapter's row clicks and
 * context menus, so every user action ends up in one of this class's handlers and works on the
 * shared playlist, audioService and audioCacheService fields.
 */
public class Radio97959 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    protected RecyclerView recyclerView;
    /**
     * A value of -1 means no station was chosen before onCreate, which then falls back to the
     * default id. The id only picks the station name used in share text when no track text can be
     * built.
     */
    int stationId = -1;
    private LocalBroadcastManager localBroadcastManager;
    protected LinearLayoutManager layoutManager;
    /**
     * autoPlayPending asks for track 0 to start on first show, and autoPlayTrack, taken from the
     * AutoPlayTrack extra, names a specific track (-1 for none). Whichever of refreshList or the
     * service connection callback first sees both a playlist and a service consumes them.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    /**
     * When true, the options menu keeps the refresh item. It is saved and restored across
     * recreation, and set in onCreate when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * Records that the refresh spinner should run but the menu item did not exist yet;
     * onCreateOptionsMenu starts it later. It is saved under StartProgressWhenActionReady.
     */
    private boolean refreshSpinning;
    private boolean playlistExpandable;
    /**
     * Set to true when a non-configuration instance is retained, and reset on every onPause.
     */
    private boolean retainingConfig;
    /**
     * serviceBinding marks a bindService call in flight and serviceBound a live connection.
     * onStart binds only when both are false, and onStop unbinds when either is true, then clears
     * both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These are initial values only; applyToolbarColors overwrites primaryColor from the swatch or
     * toolbar theme and derives secondaryColor from it.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    private int toolbarColor;
    private String statusText;
    /**
     * Created with the activity, so posted runnables run on the thread that built it. Track info
     * results are posted through it before they touch dialogs.
     */
    private final Handler uiHandler = new Handler();
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    private boolean timeBlinkOn = false;
    private CacheSyncTask cacheSyncTask;
    private MenuItem refreshMenuItem;
    /**
     * Blinks the elapsed-time text while paused by flipping visibility on each tick. For example,
     * with timeBlinkOn false the text turns invisible and the flag becomes true, so the next tick
     * shows it again. It is started on Paused and stopped on Preparing, Playing, Stopped and
     * onStop; on each state change the view is forced visible again.
     */
    private BlinkTimer blinkRunner = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (timeBlinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });
    /**
     * True while track info dialog 2 is up. The dialog's OK and cancel handlers clear it, and it
     * is saved so a recreated activity shows the dialog again.
     */
    boolean showingTrackInfo;
    /**
     * These flags gate both the context menu entries and their handlers. As initialised, only
     * sharing is on, so groups 1 to 3 are neither offered nor acted upon.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareActionVisible = true;
    private int pendingPermissionType = -1;
    private int pendingPermissionPosition = -1;
    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Polls the service once a second while playing. A position of -1 shows 0:00 and is also
     * passed to the seek bar. The runnable re-posts itself only while isPlaying() holds, so the
     * chain ends by itself on pause or stop. It posts on the seek bar when one is known, otherwise
     * on the time text view.
     */
    private Runnable progressRunner = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunner, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressRunner, 1000);
                    }
                }
            }
        }
    };
    /**
     * This is the activity's own playlist. When the service holds an equivalent list, this field
     * is swapped for the service's instance so that both share the current index and playback
     * state.
     */
    private Playlist playlist;
    private AudioService audioService;
    /**
     * The binder passed in carries a serviceRef whose target becomes audioService. Everything that
     * talks to the service directly checks audioService for null, because it stays null until this
     * connects and again after a disconnect.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Refreshes the control bar as soon as the service is reachable, and resumes the
            // paused-time blink if this playlist is paused in the service.
            updateNowPlaying();
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkRunner != null) {
                    blinkRunner.start();
                }
            }

            // If the service has no playlist or an empty one, it adopts this one. If it holds the
            // same list, the activity switches to the service's instance and repoints the adapter
            // so rows show the live state. A different non-empty service list is left untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    // recyclerView was set in onCreate, which always runs before onStart binds the
                    // service.
                    final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Pending autoplay runs here when the service connects after the playlist is
                // ready. An explicit track wins over track 0, and both flags are cleared so it
                // runs once. As in refreshList, playback starts only when the service is stopped,
                // or paused on another playlist.
                boolean canAutoPlay = audioService.isStopped() ||
                        (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Called when the connection is lost. serviceBinding keeps its value, and only onStop
            // resets both flags.
            serviceBound = false;
            audioService = null;
        }
    };
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * On connect, sets the cache's current file name and starts loading this station's cache data
     * in the background. It then hands the service to the adapter so rows can show download
     * states.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadInBackground("Radio97959_cache.dat");
            final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService(audioCacheService);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            audioCacheService = null;
            // cacheBound stays true, so onStop still unbinds this connection.
            cacheLoadState = null;
        }
    };
    private PlaylistManagerReceiver playlistManagerReceiver;
    private Toast toast = null;
    /**
     * Display rotation captured in onCreate, or -1 when no display was returned.
     */
    private int lastRotation = -1;

    /**
     * Track info dialog state. showTrackInfo fills these fields, onPrepareDialog renders them into
     * dialog 2, and onSaveInstanceState and onCreate carry them across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private CacheLoadState cacheLoadState;
    /**
     * The metadata lookup in progress, if any. Cancelling the progress dialog or destroying the
     * activity cancels it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The item whose info is being fetched. It is saved as GettingTrackInfo, so a recreated
     * activity reopens the lookup flow.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Saved and restored under the LastBad7Html key. isNewTrackInfoHtml compares live stream uris
     * against it.
     */
    volatile String lastBadUrl;
    private View trackInfoView;

    private static boolean isActive = true;
    /**
     * Static, so one checker is shared by all instances of this activity.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Receives the two set-ringtone result actions as local broadcasts. onStart registers it and
     * onStop unregisters it.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlevan.usaflorida.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.ixlevan.usaflorida.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio97959_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Builds the control bar and list, restores saved dialog and refresh state, chooses between
     * autoplay and restore, and then either asks the playlist manager for the list or builds it
     * directly.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The local broadcast manager must exist before onStart registers the receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio97959_activity_title);

        // The control bar is a ViewStub replaced by radio_controls. setInflatedId(View.NO_ID) lets
        // the inflated root keep its own id from that layout.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            View view = viewStub.inflate();
            if (view == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // The buttons may be missing from the layout, so each is null-checked.
        // updatePlayPauseButtons looks them up again if they are still null.
        playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Uses StationNames' default only when nothing set stationId before onCreate.
        if (stationId == -1) {
            stationId = StationNames.getDefaultId(this);
        }

        // This becomes true when a visible dialog or a pending lookup is restored, and it then
        // forces loadPlaylist with max age 0 instead of the usual day.
        boolean autoShowTrackInfo = false;

        // Only a recreated activity has saved state. A fresh launch leaves all track info fields
        // null and the refresh flags false.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            autoShowTrackInfo = showingTrackInfo;

            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                autoShowTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Reapplying the saved status text keeps the title line across a rotation before the
            // service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack is honoured only on a fresh launch. After recreation it is forced to
            // -1, so a rotation never restarts a track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay of track 0 is armed only on first creation and not when launched from the
        // notification. For example, tapping the playback notification sets fromNotification, so
        // nothing restarts.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // If the manager is already loading, this activity waits for its broadcast rather than
        // sending another request. Otherwise it decides from the resource arrays whether the
        // tracks need expansion.
        boolean loading = Radio97959_PlaylistManager.isLoading(this);
        if (!loading) {
            // For an expandable list the manager loads the saved file, and the list appears only
            // when PLAYLIST_LOADED or PLAYLIST_EXPANDED arrives. 86400000 ms is 24 hours.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio97959_track_types, R.array.Radio97959_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Reuse a fresh saved playlist unless track info is being restored.
                loadPlaylist(autoShowTrackInfo ? 0L : 86400000L);
            } else {
                // For a list that is not expandable, the playlist is built synchronously from the
                // four resource arrays with the same path, source, modes and owner that
                // expandPlaylist uses, and it is shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio97959/radio_playlist_43";
                Playlist.PlaylistExpander listSource = expander.addTracks(this, R.array.Radio97959_track_files,
                        R.array.Radio97959_track_titles, R.array.Radio97959_track_descriptions,
                        R.array.Radio97959_track_types);
                listSource.source = Playlist.PlaylistSource.AUTOMATIC;
                listSource.shuffleMode = getPlaylistMode();
                listSource.repeatMode = Playlist.RepeatMode.OFF;
                listSource.ownerClassName = getClass().getName();
                playlist = listSource.build();
                refreshList();
            }
        } else {
            // While a load is running, only a fresh launch recomputes the expandable flags; after
            // recreation the restored values stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio97959_track_types, R.array.Radio97959_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Keeps the spinner going when an expansion is still running from an earlier instance.
            if (Radio97959_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Makes the volume keys adjust music volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Passing -1 makes applyToolbarColors read the primary colour from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Saves the scroll position and the current track before leaving the screen, and clears the
     * retained-configuration flag.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Binds both services and registers three receivers. Each step is guarded, so a repeated
     * onStart without onStop does not double-bind or double-register.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The player type is reread on every start, so a preference changed elsewhere applies on
        // return.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // Binds with the START action and player type 3, the same type value this activity
            // writes into the service everywhere else.
            Intent playIntent = new Intent("com.ixlevan.usaflorida.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 3);
            bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBound takes bindService's return value, so a failed bind leaves it false and the
        // next onStart retries.
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), audioCacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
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
            IntentFilter intentFilter = new IntentFilter("com.ixlevan.usaflorida.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ixlevan.usaflorida.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.usaflorida.Radio97959.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlevan.usaflorida.Radio97959.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlevan.usaflorida.Radio97959.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlevan.usaflorida.Radio97959.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlevan.usaflorida.Radio97959.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // This has an effect only if the service is already connected; otherwise
        // onServiceConnected refreshes the controls.
        updateNowPlaying();
    }

    /**
     * When the user returns, the manager's last status decides what happens. EXPANDED starts a new
     * expansion, SAVED reloads the file if it is under a day old, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio97959_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Persists an expandable playlist unless the manager is already saving. It then tears down
     * everything onStart set up, plus the sync task, blink and progress polling.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Radio97959_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbound also while connecting; both flags reset so the next onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(audioCacheConnection);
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
        if (blinkRunner != null) {
            blinkRunner.stop();
        }
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressRunner);
        }
        // Clearing trackTitleView makes the next updateNowPlaying rewrite the title, since that
        // method sets the title only while the reference is null. The seek bar is looked up again
        // on the next Stopped broadcast.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A bgColor of -1 leaves the control bar background alone. primary is passed on, and -1 there
     * also means fall back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int primary) {
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(primary);
    }

    /**
     * Picks the control colours. Example: primary -1 with a toolbar theme present takes the
     * theme's text colour, while primary -1 with no theme keeps the previous primaryColor.
     * secondaryColor starts equal to primaryColor and is replaced by the theme's accent
     * computation when a theme exists.
     */
    private void applyToolbarColors(int primary) {
        if (primary == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                primary = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                primaryColor = primary;
            }
        } else {
            primaryColor = primary;
        }
        secondaryColor = primaryColor;

        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), primaryColor);
        }

        // SRC_IN tinting paints each icon's opaque pixels in primaryColor, so the play, pause and
        // stop glyphs keep their shape in the new colour.
        ImageView imageView = (ImageView)findViewById(R.id.play);

        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The checks run in order: external storage mounted, a playlist present, a valid index with an
     * item, not a live stream, and for the ringtone type only a phone device. Each failure shows
     * its own toast. On success SetRingtoneService receives the item, the playlist folder and the
     * type.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!isPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.ixlevan.usaflorida.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra("com.ixlevan.usaflorida.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.ixlevan.usaflorida.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A missing TelephonyManager counts as a phone. Only an explicit PHONE_TYPE_NONE returns
     * false, which hides the ringtone entry and blocks setting ringtones.
     */
    private boolean isPhoneDevice() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The dialog scroll offset is captured only while dialog 2 shows and has a scroll view.
     * Otherwise no TrackInfoScrollY is written and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        final int scrollY;

        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                scrollY = scrollview.getScrollY();
                trackInfoScrollY = scrollY;
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored before playback starts.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);

        buildEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Each entry uses the list position as its item id and a group number as its action, which is
     * how onContextItemSelected dispatches. Track info is added only for a non-null item. The
     * ringtone entry also requires a phone device.
     */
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

            if (ringtoneAllowed) {
                if (isPhoneDevice()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }

            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on group: 1 to 3 set sounds, 4 shares, 6 shows track info, 11 to 13 manage
     * downloads, 14 and 15 play, 16 to 18 pause, stop or reset the current track, and 19 deletes a
     * cache entry.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the list position set in onCreateItemContextMenu. NO_POSITION and unknown
        // groups go to super; handled groups return true.
        int position = item.getItemId();
        if (position != RecyclerView.NO_POSITION) {
            int groupId = item.getGroupId();
            switch (groupId) {
                // Sound setting first needs write-settings permission on API 23 and later, then
                // storage permission. The pending type and position carry the request through
                // onActivityResult and onRequestPermissionsResult.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                // Share text comes from getNowPlayingText. An empty result falls back to the
                // station name in the listening_to format, so the intent always carries text.
                case 4:
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(position);
                            if (trackItem != null) {
                                String title = getNowPlayingText(trackItem);
                                if (title.length() == 0) {
                                    String stationName = StationNames.getName(this, stationId);
                                    title = getString(R.string.listening_to, stationName);
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, title);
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
                // Stores the item and opens progress dialog 3. onPrepareDialog starts the actual
                // lookup.
                case 6:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            pendingTrackInfoItem = trackItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrack(position);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Only remote items that are not live streams qualify. A PLAY intent for the
                // service is wrapped in a PendingIntent, along with a second PendingIntent that
                // reloads the playlist file, so the cache can start playback once the download
                // finishes even after this activity has gone.
                case 11:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            if (trackItem.isRemote() && !trackItem.type.isLiveStream()) {
                                // Each PendingIntent gets a fresh IdGenerator request code.
                                // Otherwise PendingIntents with the same request code and equal
                                // intents would be treated as one, and extras alone do not tell
                                // them apart.
                                int requestCode = IdGenerator.next();
                                Playlist listRef = playlist;
                                String title = trackItem.title;
                                Intent autoPlayIntent = new Intent("com.ixlevan.usaflorida.audio.action.PLAY", null, this, AudioService.class);
                                autoPlayIntent.putExtra("com.ixlevan.usaflorida.extra.TRACK_INDEX", position);
                                autoPlayIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 3);
                                if (listRef != null) {
                                    autoPlayIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYLIST_ID", listRef.id);
                                }
                                autoPlayIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYLIST_MANAGER_PREFIX",
                                        Radio97959_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    autoPlayIntent.putExtra("com.ixlevan.usaflorida.extra.TITLE", title);
                                }
                                Intent loadIntent = Radio97959_PlaylistManager.createLoadIntent(this, "Radio97959_playlist.json");
                                PendingIntent pendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                                autoPlayIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
                                PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
                                if (autoplayIntent != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(trackItem.uri, false, true, autoplayIntent);
                                    } else {
                                        Intent intent = new Intent("com.ixlevan.usaflorida.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.ixlevan.usaflorida.extra.FROM_URI", trackItem.uri);
                                        intent.putExtra("com.ixlevan.usaflorida.extra.AUTOPLAY", true);
                                        intent.putExtra("com.ixlevan.usaflorida.extra.AUTOPLAY_INTENT", autoplayIntent);
                                        startService(intent);
                                    }
                                    buildEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                // Plain download without autoplay. It uses the bound cache when available,
                // otherwise a DOWNLOAD start intent with AUTOPLAY false.
                case 12:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            if (trackItem.isRemote() && !trackItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(trackItem.uri);
                                } else {
                                    Intent intent = new Intent("com.ixlevan.usaflorida.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.ixlevan.usaflorida.extra.FROM_URI", trackItem.uri);
                                    intent.putExtra("com.ixlevan.usaflorida.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                // Cancelling works only through a bound cache service; without one the selection
                // does nothing.
                case 13:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.cancelDownload(trackItem.uri);
                            }
                        }
                    }
                    break;
                // Pause and stop apply only when the row is the current index of the playlist the
                // service is playing. For example, pausing row 3 while row 1 plays does nothing.
                case 16:
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(position)) {
                            Intent svcIntent;
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            svcIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(svcIntent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(position)) {
                            Intent svcIntent;
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            svcIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(svcIntent);
                        }
                    }
                    break;
                // If the row is the service's current track, the service is reset and the cache
                // entry's int is zeroed. For any other row, only the entry is zeroed, and only
                // when the cache is bound. The list is redrawn only if something changed.
                case 18:
                    boolean remove = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.reset();
                            if (audioCacheService != null) {
                                audioCacheService.setEntryInt(playlist.getUri(position), 0);
                            }
                            remove = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setEntryInt(playlist.getUri(position), 0);
                                remove = true;
                            }
                        }
                        if (remove) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached entry through the bound service, or through a DELETE start
                // intent when it is not bound.
                case 19:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteEntry(trackItem.uri);
                            } else {
                                Intent intent = new Intent("com.ixlevan.usaflorida.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixlevan.usaflorida.extra.FROM_URI", trackItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Play pushes this playlist into the service and starts at its current index, or 0 without a
     * playlist. Previous and next go to the service only when it plays this playlist; otherwise
     * they just move the local cursor and redraw the list.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.ixlevan.usaflorida.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE. Any other mode counts as
                // shuffled and turns shuffling off.
                Playlist.ShuffleMode shuffleMode = playlist != null ? playlist.shuffleMode : getPlaylistMode();
                switch (shuffleMode) {
                    case SEQUENTIAL:
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        break;
                    case SHUFFLE:
                    default:
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                        break;
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. Without a
                // playlist the cycle starts from OFF.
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
    }

    /**
     * Acts only when the service plays this playlist, so another station's playback never
     * overwrites this screen. The title is written only while trackTitleView is null, which holds
     * after onStop, after playTrack, or before first lookup.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                String currentTitle = position != -1 ? TimeFormatter.format(position) : "0:00";
                setTimeText(currentTitle);
                // removeCallbacks before postDelayed keeps exactly one polling chain alive, even
                // when this runs several times in a row.
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        timeCurrentView.removeCallbacks(progressRunner);
                        timeCurrentView.postDelayed(progressRunner, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Pause replaces play only when the service is playing this playlist. Example: playing another
     * station gives playing false, so the play button shows.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = false;
        playing = isPlaying && isPlayingThisPlaylist();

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

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Cancels any running lookup and drops the service reference before the base teardown.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * The share item becomes an always-visible action or is removed. The refresh item is kept and
     * remembered only when needRefreshAction is set, and a deferred spinner request from
     * startRefreshAnimation is honoured here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareActionVisible) {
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
            if (refreshSpinning) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * consumed stays false for the shuffle items, and for the repeat items when there is no
     * playlist, so those selections also reach super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            // Prefers the service's now-playing text, unless it is empty or the no_track string,
            // and appends the item uri for remote items. Without a service track it uses the
            // playlist's current item. Example: text "Song X" on a remote item gives
            // listening_to("Song X") plus a space and the uri.
            case R.id.share:
                String title = "";
                if (audioService != null && audioService.hasTrack()) {
                    String currentTitle = audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, currentTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    title = getNowPlayingText(playlist.getCurrentItem());
                }
                if (title.length() == 0) {
                    String stationName = StationNames.getName(this, stationId);
                    title = getString(R.string.listening_to, stationName);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(shareIntent);
                consumed = true;
                break;
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            // Saves the scroll position first so that refreshList can restore it after the
            // expanded list arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                consumed = true;
                break;
            default:
                break;
        }
        return consumed || super.onOptionsItemSelected(item);
    }

    /**
     * Applies the mode to the service and to the local playlist, then persists REPEAT_MODE with
     * commit, which writes synchronously. A null or empty message, as from the options menu, shows
     * no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on both the local list and the service's list, since these can be different
     * objects, then persists PLAYLIST_MODE.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Returns SEQUENTIAL, the mode given to every playlist this activity builds or receives from
     * the manager.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Lowercases "Radio" and appends "_event", giving "radio_event".
     */
    private static String buildEventName() {
        String eventName = "Radio";
        eventName = eventName.toLowerCase() + "_event";
        return eventName;
    }

    /**
     * Stores a template playlist with the shared path and modes as the manager's current playlist,
     * then sends EXPAND with the four resource array ids and the file name, asking for a save
     * afterwards. The result arrives as PLAYLIST_EXPANDED or ERROR, both of which stop the spinner
     * started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixlevan.usaflorida.Radio97959.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio97959_PlaylistManager.class);
        Playlist.PlaylistExpander listSource = new Playlist.PlaylistExpander(this);
        listSource.path = "Radio97959/radio_playlist_43";
        listSource.source = Playlist.PlaylistSource.AUTOMATIC;
        listSource.shuffleMode = getPlaylistMode();
        listSource.repeatMode = Playlist.RepeatMode.OFF;
        listSource.ownerClassName = getClass().getName();
        Radio97959_PlaylistManager.setCurrentPlaylist(listSource.build());
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILES_RES_ID", R.array.Radio97959_track_files);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio97959_track_titles);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio97959_track_descriptions);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio97959_track_types);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", "Radio97959_playlist.json");
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Asks the manager to load the saved file only if it is younger than maxAgeMillis. Example: 0
     * always misses, 86400000 accepts a file saved within the last day. A miss arrives as
     * PLAYLIST_NOT_LOADED, which triggers an expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.ixlevan.usaflorida.Radio97959.PlaylistManager.action.LOAD", null,
                this, Radio97959_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", "Radio97959_playlist.json");
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The playlist passes to the manager through its static setter, not through the intent, so it
     * must be set before the SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ixlevan.usaflorida.Radio97959.PlaylistManager.action.SAVE", null,
                this, Radio97959_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", "Radio97959_playlist.json");
        Radio97959_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands a freshly loaded playlist to the audio service, keeping the service's current track.
    private void adoptPlaylist(Playlist newList) {
        if (audioService != null && newList != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service already holds the activity's own list object, no index
                // remapping is needed. Otherwise a service list unrelated to newList ends the
                // method early, so another station's playback is left alone.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSameAs(newList)) {
                        return;
                    }
                    // Finds where the playing item sits in the new list. The service list's index
                    // is kept if its item matches the service's current item; otherwise the item
                    // is looked up, then its uri. Example: playing item at 4 in the old list and
                    // found by uri at 6 gives 6.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newList.indexOf(currentItem);
                            if (index == -1) {
                                index = newList.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }
                // The new list inherits the service's playback state so rows show the right
                // indicator.
                newList.playbackState = audioService.getState();
            }
            // Reached whenever the early return did not fire, including when the service had no
            // list at all.
            audioService.setPlaylist(newList);
            audioService.playerType = 3;
        }
    }

    /**
     * Creates the adapter on first use with the station's row layout and the cache service, and
     * later only swaps the playlist in. It then restores the scroll position and runs any pending
     * autoplay.
     */
    private void refreshList() {
        boolean doAutoplay = false;
        boolean playlistChanged = false;

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio97959);
            adapter.setCacheService(audioCacheService);
            recyclerView.setAdapter(adapter);
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Runs after the adapter has its data, so the saved position refers to existing rows.
        restoreListPosition();

        if (playlist != null && audioService != null) {
            // Autoplay runs once. An explicit AutoPlayTrack wins over track 0, and playback starts
            // only when the service is stopped, or is paused on a different playlist. The flags are
            // cleared even when nothing was played, so a later refresh never replays.
            if (autoPlayTrack >= 0) {
                playlistChanged = !playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && playlistChanged)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                doAutoplay = true;
            } else if (autoPlayPending) {
                playlistChanged = !playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && playlistChanged)) {
                    playTrack(0);
                }
                doAutoplay = true;
            }
            if (doAutoplay) {
                autoPlayPending = false;
            }
        }
    }

    /**
     * Shows the refresh spinner by expanding the menu item's action view.
     */
    private void startRefreshAnimation() {
        boolean done = false;

        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            done = true;
        }
        // Without the menu item yet, spinning starts once the menu is created.
        refreshSpinning = !done;
    }

    /**
     * Also clears refreshSpinning, so a menu created later does not restart the spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Dialog 2 shows track info; its view is kept in trackInfoView for onPrepareDialog, and
     * closing it clears showingTrackInfo. Dialog 3 is the lookup progress dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                LayoutInflater li = LayoutInflater.from(this);
                trackInfoView = li.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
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
                ProgressDialog progressDlg = new ProgressDialog(this);
                dialog = progressDlg;
                progressDlg.setMessage(getString(R.string.getting_track_info));
                progressDlg.setIndeterminate(true);
                progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling removes dialog 3 entirely, so the next showDialog(3) builds a
                        // new one and onPrepareDialog starts a new lookup. This happens only while
                        // a task exists.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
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

    /**
     * Called on every showDialog. For dialog 2 it renders the stored fields, and for dialog 3 it
     * starts the lookup for pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Each optional section shows its heading, divider and text only for a non-empty
            // value, and hides all three otherwise. The title falls back to track_has_no_title.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollview = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollview != null) {

                            // Posting delays the scroll until after layout, when the description
                            // has its height; scrolling earlier would be clamped to zero.
                            scrollview.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollview.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Three lookup kinds exist: live streams use StreamInfoTask, asset items read metadata
            // from a file descriptor, and everything else uses StreamMetadataTask on the uri. Each
            // reports back through showTrackInfo.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                boolean isStream = item.type.isLiveStream();
                TrackInfoCallback listener;
                if (isStream) {
                    // A stream whose uri matches lastBadUrl gets empty info at once, with no new
                    // request.
                    if (!isNewTrackInfoHtml(item.uri)) {
                        showTrackInfo(item, TrackInfo2.empty());
                        return;
                    }
                    pendingTrackInfoItem = item;

                    StreamInfoTask streamInfoTask = new StreamInfoTask(new Radio97959StreamInfoListener(this, item));
                    trackInfoTask = streamInfoTask;
                    streamInfoTask.execute(item.uri);
                } else {
                    this.pendingTrackInfoItem = item;
                    listener = new Radio97959TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            // An asset path is prefixed by the playlist folder when one is set.
                            // Example: folder "tracks" and uri "a.mp3" open "tracks/a.mp3".
                            String path = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            assetTask.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, TrackInfo2.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        StreamMetadataTask metadataTask = new StreamMetadataTask(listener);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(item.uri);
                    }
                }
            } else {
                // Without a pending item, the progress dialog is closed with a toast.
                if (uiHandler != null) {
                    uiHandler.post(new Radio97959ErrorRunnable(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A null url returns false; any other url returns true unless it equals lastBadUrl. Example:
     * with lastBadUrl null, every non-null url returns true.
     */
    private boolean isNewTrackInfoHtml(String url) {
        return url == null ? false : !url.equals(lastBadUrl);
    }

    /**
     * Shared preferences file holding REPEAT_MODE and PLAYLIST_MODE, opened in private mode 0.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ixlevan.usaflorida.AudioActivity", 0);
    }

    /**
     * Reads listIndex from this activity's own preferences, defaulting to the top row 0.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            final LinearLayoutManager mgr = layoutManager;
            if (mgr != null) {
                mgr.scrollToPosition(position);
            }
        }
    }

    /**
     * Stores the first fully visible row, together with the playlist's playback state and current
     * index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            // No fully visible row, for instance when one tall row fills the screen, gives -1,
            // which is stored as 0.
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", position);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * The playlist's current index is set even if no item exists at that position. Playback starts
     * only when the adapter returns an item and the service is connected; the PLAY intent carries
     * the index.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.ixlevan.usaflorida.extra.TRACK_INDEX", position);
                startService(intent);

                // Forces updateNowPlaying to write the new track's title.
                trackTitleView = null;
                // If the connection is not live yet, it binds with the play intent, and
                // onServiceConnected refreshes the controls.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateNowPlaying();
                }
            }
        }
    }

    /**
     * True only when both service and playlist exist and the service's list is equivalent to this
     * one.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Builds title (artist, album, year), keeping only the parts present, and appends the uri for
     * remote items. Example: title "Song", artist "A", year "1999" gives "Song (A, 1999)". An item
     * without a title falls back to its uri, and an empty result returns "" rather than a
     * listening_to string.
     */
    private String getNowPlayingText(AudioItem item) {
        String text = "";
        String title;
        String artist;
        String album;
        String year;

        if (item != null) {
            title = item.title;
            if (title != null && title.length() > 0) {
                boolean hasArtist = false;
                boolean hasAlbum = false;
                boolean hasYear = false;

                artist = item.artist;
                album = item.album;
                year = item.year;
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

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

        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Maps the three ringtone types to display names and throws IllegalArgumentException for any
     * other type.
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
     * statusText is updated even when the view is missing, so saved state still carries the latest
     * title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Caches the time view on first use. Calls before the controls exist just do nothing.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Request code 50 is the return from the write-settings screen. If permission is now granted,
     * the flow continues to the storage permission with the remembered type and position;
     * otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionPosition != -1) {
                    requestStoragePermissionAndSet(pendingPermissionType, pendingPermissionPosition);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Before API 23 the permission comes with install, so it always reports true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Remembers the request, then asks for confirmation. OK opens the system write-settings page
     * for this package with request code 50; cancel, any other button or backing out clears the
     * pending request.
     */
    private void requestWriteSettingsPermission(
            final int type,
            final int position) {
        pendingPermissionType = type;
        pendingPermissionPosition = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ixlevan.usaflorida"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingPermissionPosition = -1;
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionPosition = -1;
                    }
                });
    }

    /**
     * With storage permission already held, the sound is set at once. Otherwise the system request
     * is sent, preceded by a rationale dialog when the platform suggests one.
     */
    private void requestStoragePermissionAndSet(
            final int type,
            final int position) {
        int code;
        boolean show;

        // pendingPermissionType holds the request type (1 ringtone, 2 notification, 3 alarm)
        // and pendingPermissionPosition holds the list position. Both stay set while a permission
        // request is open and go back to -1 once it ends.
        pendingPermissionType = type;
        pendingPermissionPosition = position;
        code = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (code != PackageManager.PERMISSION_GRANTED) {
            show = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (show) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request code is the pending type, 1 to 3, which
                                    // onRequestPermissionsResult uses to pick the sound kind.
                                    ActivityCompat.requestPermissions(Radio97959.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingPermissionType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingPermissionType = -1;
                                    pendingPermissionPosition = -1;
                                    break;
                                default:
                                    pendingPermissionType = -1;
                                    pendingPermissionPosition = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingPermissionType = -1;
                            pendingPermissionPosition = -1;
                        }
                    });
            } else {
                // Here type itself serves as the request code, matching the codes handled in
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Request types 1-3 map to ringtone types 1, 2 and 4.
            switch (type) {
                case 1:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionPosition = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Codes 1-3 are request types from requestStoragePermissionAndSet, and the list position
        // comes from pendingPermissionPosition. Example: code 3 with position 5 sets item 5 as the
        // alarm sound, ringtone type 4.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared whether the permission was granted or not, so a denial
        // needs a fresh menu selection.
        pendingPermissionType = -1;
        pendingPermissionPosition = -1;
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. Backing out
     * goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog dlg = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create();
        dlg.show();
    }

    /**
     * Reuses one Toast, so rapid shuffle or repeat toggles replace the text instead of queueing
     * several toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Lookup callbacks call this. Task and pending item are cleared first, and the dialog work is
     * posted to uiHandler so it runs on the handler's thread whatever thread the callback used.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String title = "";
                    String info = "";
                    if (trackInfo == null || trackInfo == TrackInfo2.empty()) {
                        title = item.title;
                    } else {
                        // With real info, the title line gets the song title after two line
                        // breaks. The info block lists online or offline status, current and
                        // unique listeners, peak, maximum and bitrate, one per line.
                        String newLine = System.getProperty("line.separator");
                        title = trackInfo.getSongTitle();
                        if (title.length() > 0) {
                            title = item.title + newLine + newLine + title;
                        } else {
                            title = item.title;
                        }
                        info = getString(trackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + newLine +
                                getString(R.string.metadata_current_listeners,
                                        trackInfo.currentListeners, trackInfo.uniqueListeners)
                                + newLine +
                                getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)
                                + newLine +
                                getString(R.string.metadata_max_listeners, trackInfo.maxListeners)
                                + newLine +
                                getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections
                    // and shows only title, the info block and the description.
                    trackInfoTitle = title;
                    trackInfoShoutcast = info;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewTrackInfoHtml(item.uri);
                }
            });
        }
    }

    /**
     * Swaps the progress dialog for the info dialog using whatever fields are already stored.
     */
    void showTrackInfo() {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(3);
                showDialog(2);
            }
        });
    }

    /**
     * Loads the content ad again into the same layout once the delayed ad load fires.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Brings cache entries in line with the playlist and playback on a background thread. The
     * radio field must be set before execute, and the result tells onPostExecute whether rows need
     * redrawing.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Radio97959 radio;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean updateNeeded = false;
            Playlist playlist = radio.playlist;
            // Fields are read once at the start, so changes made during the run are not seen.
            AudioService audioService = radio.audioService;

            if (playlist != null && radio.audioCacheService != null) {
                boolean serviceActive = audioService != null;
                AudioItem currentItem = null;
                String trackUri = null;
                int trackIndex;
                int trackCount;
                AudioItem item;
                CacheItem cacheItem;
                boolean cacheUsable = true;
                boolean autoDownload = NetworkState.isDownloadAllowed();
                CacheItem.CacheState itemState;
                boolean fileExists;
                boolean samePlaylist;
                boolean sameTrack;

                // With a service, only an item matching the service's current item counts as the
                // current track. On another playlist currentItem is AudioItem.empty(), so
                // sameTrack holds for no row.
                if (serviceActive) {
                    samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    currentItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                    trackCount = playlist.size();
                    for (trackIndex = 0; trackIndex < trackCount; ++trackIndex) {
                        if (isCancelled()) {
                            return updateNeeded;
                        }
                        item = playlist.getItem(trackIndex);
                        if (item != null) {
                            trackUri = item.uri;
                            sameTrack = item.isSameAs(currentItem);
                            // Only entries the cache has loaded get the pinned and downloaded file
                            // checks.
                            if (radio.audioCacheService.isLoaded(trackUri)) {
                                cacheItem = radio.audioCacheService.getCacheItem(trackUri);
                                // A pinned entry whose file is gone gets its flag cleared.
                                if (cacheItem.pinned) {
                                    fileExists = cacheUsable && radio.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(radio.audioCacheService.getLocalPath(cacheItem.fileName)).exists();
                                    if (!fileExists) {
                                        radio.audioCacheService.setEntryFlag(trackUri, false);
                                        updateNeeded = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    fileExists = cacheUsable && radio.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(radio.audioCacheService.getLocalPath(cacheItem.fileName)).exists();
                                    if (fileExists) {
                                        radio.audioCacheService.setEntryFlag(trackUri, true);
                                    } else {
                                        radio.audioCacheService.setStatus(trackUri, CacheItem.CacheState.NONE);
                                    }
                                    updateNeeded = true;
                                }
                                itemState = cacheItem.state;
                                // QUEUED entries start downloading when the network allows it, but
                                // only for remote non-stream items. A PLAYING or STREAMING mark
                                // left on an item that is no longer current becomes STOPPED.
                                if (autoDownload && itemState == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        radio.audioCacheService.download(item.uri);
                                    }
                                } else if (itemState == CacheItem.CacheState.PLAYING ||
                                        itemState == CacheItem.CacheState.STREAMING) {
                                    if (!samePlaylist || !sameTrack) {
                                        radio.audioCacheService.setStatus(trackUri, CacheItem.CacheState.STOPPED);
                                        updateNeeded = true;
                                    }
                                }
                            }
                            // The current track gets STREAMING or PLAYING while playing, or PAUSED
                            // while paused, even if the cache has not loaded its entry.
                            if (samePlaylist && sameTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        radio.audioCacheService.setStatus(trackUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        radio.audioCacheService.setStatus(trackUri, CacheItem.CacheState.PLAYING);
                                    }
                                    updateNeeded = true;
                                } else if (audioService.isPaused()) {
                                    radio.audioCacheService.setStatus(trackUri, CacheItem.CacheState.PAUSED);
                                    updateNeeded = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the file checks run; playing marks are left as they
                    // are.
                    trackCount = playlist.size();
                    for (trackIndex = 0; trackIndex < trackCount; ++trackIndex) {
                        if (isCancelled()) {
                            return updateNeeded;
                        }
                        item = playlist.getItem(trackIndex);
                        if (item != null) {
                            trackUri = item.uri;
                            if (radio.audioCacheService.isLoaded(trackUri)) {
                                cacheItem = radio.audioCacheService.getCacheItem(trackUri);
                                if (cacheItem.pinned) {
                                    fileExists = cacheUsable && radio.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(radio.audioCacheService.getLocalPath(cacheItem.fileName)).exists();
                                    if (!fileExists) {
                                        radio.audioCacheService.setEntryFlag(trackUri, false);
                                        updateNeeded = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    fileExists = cacheUsable && radio.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(radio.audioCacheService.getLocalPath(cacheItem.fileName)).exists();
                                    if (fileExists) {
                                        radio.audioCacheService.setEntryFlag(trackUri, true);
                                    } else {
                                        radio.audioCacheService.setStatus(trackUri, CacheItem.CacheState.NONE);
                                    }
                                    updateNeeded = true;
                                }
                            }
                        }
                    }
                }
            }
            return updateNeeded;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Redraws only for a run that finished uncancelled and changed something. A cancelled
         * run's result is ignored.
         */
        @Override
        protected void onPostExecute(Boolean updateNeeded) {
            if (!isCancelled()) {
                if (updateNeeded) {
                    if (radio.recyclerView != null) {
                        RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

    }

    /**
     * Follows broadcasts from the audio service. Every broadcast is dropped unless the service is
     * playing this playlist, so another station's events never touch this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean thisPlaylist = isPlayingThisPlaylist();
            if (!thisPlaylist) {
                return;
            }
            if ("com.ixlevan.usaflorida.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.ixlevan.usaflorida.extra.STATE");
                intent.getIntExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the pause button, puts the new title up, stops blinking and
                    // resets the seek bar and time to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkRunner != null) {
                            if (timeCurrentView != null) {
                                blinkRunner.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Stopped resets position and time and shows play. It clears the title unless
                    // the title is the no_track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkRunner != null) {
                            if (timeCurrentView != null) {
                                blinkRunner.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing refreshes title and time, which restarts progress polling, and stops
                    // the blink with the time left visible.
                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        if (blinkRunner != null) {
                            if (timeCurrentView != null) {
                                blinkRunner.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    // Paused shows play and starts blinking the frozen time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkRunner != null) {
                            blinkRunner.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change syncs the cache entries and redraws the list, so row
                // indicators follow the service.
                if (audioCacheService != null) {
                    // Cancels the previous sync first, so only the newest one can redraw the list.
                    if (cacheSyncTask != null) {
                        cacheSyncTask.cancel(true);
                    }
                    cacheSyncTask = new CacheSyncTask();
                    cacheSyncTask.radio = Radio97959.this;
                    cacheSyncTask.execute();
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlevan.usaflorida.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.ixlevan.usaflorida.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.ixlevan.usaflorida.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.ixlevan.usaflorida.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text shows no_track. Non-empty text is blanked while the service is
                // stopped and the title shows something other than no_track, so a late text
                // broadcast does not revive a stopped track's title.
                String nowPlayingText = intent.getStringExtra("com.ixlevan.usaflorida.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.ixlevan.usaflorida.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.ixlevan.usaflorida.broadcast.ERROR".equals(action)) {
                // Errors replace the title line; a broadcast without a message leaves it
                // unchanged.
                String message = intent.getStringExtra("com.ixlevan.usaflorida.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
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
     * Receives the manager's results. A load or an expansion replaces the playlist and hands it to
     * the service, a missing file triggers an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean shouldSync;

            if ("com.ixlevan.usaflorida.Radio97959.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                shouldSync = true;
                // shouldSync is false when there is no service, or when the service holds a list
                // different from the current one. Example: service playing another station gives
                // false, so its list is kept.
                if (audioService == null || audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSameAs(playlist)) {
                    shouldSync = false;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // The loaded list comes from the manager's static holder. A null value leaves the
                // current list and the UI unchanged.
                Playlist newList = Radio97959_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    adoptPlaylist(playlist);
                    refreshList();
                    // Written back at once through savePlaylist, so the file reflects the modes
                    // just applied.
                    savePlaylist();
                    if (shouldSync) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkRunner != null) {
                                blinkRunner.start();
                            }
                        }
                    }

                }
            } else if ("com.ixlevan.usaflorida.Radio97959.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is rebuilt from resources and saved after
                // expansion.
                expandPlaylist();
            } else if ("com.ixlevan.usaflorida.Radio97959.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-off as for a load, without saving here, since the EXPAND request
                // already asked for a save. The spinner always stops, even if no list was
                // delivered.
                shouldSync = true;
                if (audioService == null || audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSameAs(playlist)) {
                    shouldSync = false;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newList = Radio97959_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    adoptPlaylist(playlist);
                    refreshList();
                    if (shouldSync) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.ixlevan.usaflorida.Radio97959.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ixlevan.usaflorida.Radio97959.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only the ERROR_EXPANDING status has an effect. Other statuses and a missing
                // extra are ignored.
                String statusString = intent.getStringExtra("com.ixlevan.usaflorida.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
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

}

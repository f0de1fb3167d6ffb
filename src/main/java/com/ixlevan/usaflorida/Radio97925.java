/*
 * Shows one radio station's playlist in a RecyclerView with play, pause and stop controls, using a
 * bound AudioService for playback and an AudioCacheService for downloads. onCreate either builds
 * the playlist at once from resource arrays or asks Radio97925_PlaylistManager to load or expand
 * it; the manager's local broadcasts then set currentPlaylist and redraw the list. onStart binds
 * both services and registers three receivers, and onStop undoes each of these. Commands reach the
 * audio service as intents, and its state broadcasts update the title, the time, the buttons and a
 * background CacheSyncTask that repairs cache entries. The item context menu offers sharing, track
 * info dialogs, downloads and sound setting, which passes through a write-settings step and a
 * storage permission step held in pendingRequestCode and pendingPosition.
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

public class Radio97925 extends AndromoActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    // Dialog IDs
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Dialog IDs for the showDialog API. Showing DIALOG_GETTING_TRACK_INFO is what starts a
     * metadata fetch, because onPrepareDialog launches a task for pendingTrack each time that
     * dialog is shown. The fetch ends in showTrackInfo, which removes this dialog and shows
     * DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static boolean enabled = true;

    /**
     * Static, so every instance of the activity shares it; isParentReachable asks it whether the
     * "material" parent can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // Station ID
    int stationId = -1;

    // Background color of the music controls
    private int backgroundColor;
    // Text color
    private int textColor = -536870913;
    // Tint color
    private int tintColor = -536870913;

    // Whether the audio service is bound
    private boolean serviceBound = false;
    // Whether a request for binding the service has been sent
    private boolean bindRequested = false;

    // Connection to the audio service
    private AudioService audioService;
    // Receiver for audio service broadcasts
    private AudioServiceReceiver audioServiceReceiver;

    // Connection to the audio cache service
    private AudioCacheService audioCacheService;
    // Whether the audio cache service is bound
    private boolean audioCacheBound;

    // State of the audio cache load status
    private CacheLoadState cacheLoadState;

    // Background sync task to update the cache status of items in the list
    private CacheSyncTask cacheSyncTask;

    // Receiver for broadcasts from the SetRingtoneService
    private SetRingtoneReceiver setRingtoneReceiver;
    // Receiver for broadcasts from the playlist manager
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Set in onCreate before onStart runs. All three receivers are registered and unregistered
     * through this LocalBroadcastManager, so they only hear broadcasts sent inside the app's own
     * process.
     */
    private LocalBroadcastManager localBroadcastManager;

    // The current audio track playlist
    private Playlist currentPlaylist;

    // The audio item to get track info on
    AudioItem pendingTrack;

    // Current task for getting track information
    TrackInfoTask currentTask;

    /**
     * The trackInfo fields hold the text of the track information dialog. showTrackInfo fills
     * them, onPrepareDialog reads them, and onSaveInstanceState and onCreate carry them across
     * recreation so a dialog that was showing can be rebuilt with the same content. A null or
     * empty field hides its section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the dialog's scroll view. It is captured only while the dialog
     * shows, restored by a posted scrollTo in onPrepareDialog, and reset to 0 for every newly
     * fetched track.
     */
    int trackInfoScrollY;
    // View of the track information dialog
    private View trackInfoView;

    // URL compared against before fetching stream metadata
    volatile String lastBadUrl;
    // Whether the playlist can be expanded by the playlist manager
    private boolean playlistExpandable;
    // The track to automatically play
    private int autoPlayTrack = -1;
    // Whether the first track should be automatically played
    private boolean autoPlayFirst;
    // True while the instance is retained for a configuration change
    private boolean retainedInstance;
    // True if the track information dialog is showing
    boolean showingTrackInfo;
    // Indicates whether the refresh action is needed
    private boolean needRefresh;
    // True if the refresh progress animation should start when ready
    private boolean progressPending;
    // The status text
    private String statusText;

    // The refresh menu item
    private MenuItem refreshItem;

    // The timer that causes the time view to blink when paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick of the blink timer flips the elapsed-time view between visible and invisible,
        // so a paused track shows a blinking time. blinkOn records which state comes next. Every
        // place that stops the timer also forces the view back to visible, because a stop can land
        // on a hidden tick.
        @Override
        public final void run() {
            // timeCurrentView is looked up lazily by setTimeText, so it can still be null when the
            // timer first fires; the tick then does nothing.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility((blinkOn) ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });
    // True if the blink timer is on
    private boolean blinkOn = false;

    // Main handler used to post runnables
    private final Handler handler = new Handler();
    // Updater that updates the track time in the UI
    private Runnable timeUpdater = new Runnable() {
        // Refreshes the elapsed time once and, while the service reports playing, reposts itself
        // one second later. The loop therefore ends by itself on pause or stop, and
        // updateNowPlaying restarts it.
        @Override
        public final void run() {
            // Nothing happens while the audio service is unbound, and nothing is reposted, so the
            // loop also ends when the service disconnects.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 is shown as 0:00 rather than formatted. For example, 65000
                    // passes through TimeFormatter.format, while -1 gives the fixed text.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    // The repost goes through the seek bar here, and through the time view in the
                    // branch below, depending on which view is known; both post to the main
                    // thread.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Radio97925.this.timeUpdater, 1000L);
                    }
                    return;
                }
                // Same update without a seek bar. The seek bar is only looked up when a Stopped
                // broadcast arrives, and it is cleared again in onStop.
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(Radio97925.this.timeUpdater, 1000L);
                }
            }
        }
    };

    // TextView for the track title
    private TextView trackTitleView;
    // TextView for the elapsed play time
    private TextView timeCurrentView;
    // ImageButton for play button
    private ImageButton playButton;
    // ImageButton for pause button
    private ImageButton pauseButton;
    // ImageButton for stop button
    private ImageButton stopButton;
    // Seekbar for the track play time
    private SeekBar seekBar;

    // The view for displaying the playlist
    protected RecyclerView recyclerView;
    // The layout manager for the recycler view
    protected LinearLayoutManager layoutManager;

    // The display rotation at creation
    private int displayRotation = -1;

    // The player type from the preferences
    private PlayerType playerType = PlayerType.STREAM;

    // Toast reused for short messages
    private Toast toast = null;

    // Pending permission request code and playlist position
    private int pendingRequestCode = -1;
    /**
     * pendingRequestCode and pendingPosition remember which sound was asked for (1 ringtone, 2
     * notification, 3 alarm, matching the context menu groups) and which playlist position, while
     * a permission dialog or the write-settings screen is open. A value of -1 means nothing is
     * pending, and every outcome path resets both.
     */
    private int pendingPosition = -1;

    // Whether setting a ringtone is enabled
    private boolean ringtoneAllowed = false;
    // Whether setting a notification sound is enabled
    private boolean notificationAllowed = false;
    // Whether setting an alarm sound is enabled
    private boolean alarmAllowed = false;
    // Whether sharing is enabled
    private boolean shareAllowed = true;
    // Whether the share action menu item is shown
    private boolean showShareAction = true;

    /**
     * Builds the screen, restores the saved dialog and refresh state, and obtains a playlist. An
     * expandable playlist is requested from the playlist manager service; any other playlist is
     * built at once from resource arrays. Binding to the services and playback wait for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio97925_activity_title);

        // The stub is replaced by the radio_controls layout. With NO_ID, the inflated view keeps
        // the ID from its own layout instead of taking a new one.
        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.radio_controls);
            musicControlsStub.setInflatedId(View.NO_ID);

            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // The buttons are found once and wired to onClick; updatePlayButtons looks them up again
        // only if these lookups failed.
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

        // Create the recycler view
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Tells the RecyclerView that its own size does not depend on the adapter's content, so
        // item changes do not relayout the whole view.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The station ID is only used for the share fallback text, which names the station.
        if (stationId == -1) {
            stationId = StationNames.getDefaultId(this);
        }

        boolean fromNotification = false;
        boolean gettingInfo = false;

        // A non-null bundle means the activity is being recreated, for example after rotation. A
        // restored pendingTrack means a track info fetch was still running, so gettingInfo is set
        // and the playlist load below passes a maximum age of 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrack =
                    (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                gettingInfo = true;
            }
            // Restore track information
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Restore playlist status
            statusText = savedInstanceState.getString("StatusText");
            // The saved status text is shown right away, so the title is filled before the service
            // reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Restore action mode state
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // AutoPlayTrack names a playlist position to start, and a true fromNotification extra
        // turns autoplay off below.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Autoplay happens only on a fresh launch that is not from a notification. Example: a
        // fresh launch with AutoPlayTrack 2 keeps autoPlayFirst true and autoPlayTrack 2, and the
        // connected service later plays position 2. After rotation the bundle is non-null, so both
        // are off and the running track is left alone.
        autoPlayFirst = ((savedInstanceState == null) && (!fromNotification));
        if (!autoPlayFirst) {
            autoPlayTrack = -1;
        }

        // No need to load the playlist if it is loading
        if (!Radio97925_PlaylistManager.isLoading(this)) {
            // Expandability is decided from the track types and files arrays. An expandable
            // playlist arrives asynchronously from the manager through PlaylistManagerReceiver,
            // while the other kind is built synchronously in the else branch.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio97925_track_types,
                    R.array.Radio97925_track_files);
            if (playlistExpandable) {
                // Load the saved playlist, accepting one up to 24 hours old
                needRefresh = true;
                // While the track info dialog is showing or being fetched, the maximum age passed
                // is 0 instead of a day. Setting needRefresh keeps the refresh menu item for this
                // playlist.
                loadPlaylist((showingTrackInfo || gettingInfo) ? 0L : 86400000L);
            }
            else {
                // Build the playlist directly
                Playlist.PlaylistExpander playlistExpander =
                        new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Radio97925/radio_playlist_12";
                // addTracks reads files, titles, descriptions and types from four parallel
                // resource arrays and returns the expander that build() turns into the playlist.
                // Repeat starts OFF and shuffle comes from getPlaylistMode, the same settings the
                // load and expand handlers apply.
                Playlist.PlaylistExpander trackExpander = playlistExpander.addTracks(this,
                        R.array.Radio97925_track_files,
                        R.array.Radio97925_track_titles,
                        R.array.Radio97925_track_descriptions,
                        R.array.Radio97925_track_types);
                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                trackExpander.shuffleMode = getPlaylistMode();
                trackExpander.repeatMode = Playlist.RepeatMode.OFF;
                trackExpander.ownerClassName = getClass().getName();
                currentPlaylist = trackExpander.build();

                // refreshList attaches an adapter for the new playlist. If the service is not
                // bound yet, autoplay waits for onServiceConnected, which applies the same rule.
                refreshList();
            }
        }
        else {
            // On a fresh start during a load, the expandable flag is worked out here so that the
            // refresh item appears; on recreation the flag came from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio97925_track_types,
                        R.array.Radio97925_track_files);
                needRefresh = playlistExpandable;
            }
            // Start the refresh progress
            if (Radio97925_PlaylistManager.isExpanding(this)) {
                // If the menu does not exist yet, startRefreshAnimation only sets progressPending,
                // and onCreateOptionsMenu starts the animation later.
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the ad
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get the initial orientation
        WindowManager winMan = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display disp = winMan.getDefaultDisplay();

        if (disp != null) {
            displayRotation = disp.getRotation();
        }

        // Color the UI
        applyToolbarColor(-1);
    }

    /**
     * Binds both services, registers the three receivers and refreshes the now-playing views.
     * Everything done here is undone in onStop, and the null and flag checks keep a repeated start
     * from binding or registering twice.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested covers the gap between bindService and onServiceConnected, so a second
        // onStart in that gap does not bind again. The START intent carries the player type extra,
        // and the service object is delivered to playerConnection.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("com.ixlevan.usaflorida.audio.action.START",
                    null, this, AudioService.class);
            startIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 3);
            bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
        }
        if (!audioCacheBound) {
            // The flag takes bindService's return value, so a failed bind leaves it false and the
            // next onStart tries again.
            audioCacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Start listening for audio service broadcasts
        if (audioServiceReceiver == null) {
            // The five actions are told apart by name in AudioServiceReceiver; the default
            // category lets intents that carry it match.
            IntentFilter audioServiceFilter = new IntentFilter("com.ixlevan.usaflorida.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.ixlevan.usaflorida.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.ixlevan.usaflorida.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.ixlevan.usaflorida.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.ixlevan.usaflorida.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }
        // Start listening for ringtone setting broadcasts
        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.ixlevan.usaflorida.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.ixlevan.usaflorida.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }
        // Start receiver for playlist manager broadcasts
        if (playlistManagerReceiver == null) {
            // The playlist manager's results arrive here as local broadcasts, after loadPlaylist,
            // expandPlaylist or savePlaylist start the manager.
            IntentFilter playlistFilter =
                    new IntentFilter("com.ixlevan.usaflorida.Radio97925.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.ixlevan.usaflorida.Radio97925.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.ixlevan.usaflorida.Radio97925.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.ixlevan.usaflorida.Radio97925.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.ixlevan.usaflorida.Radio97925.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }

        // Update the state of the track
        updateNowPlaying();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The scroll position and playlist state go to this activity's preferences, so
        // restoreListIndex can scroll back after the list is rebuilt.
        saveListState();

        // Cleared here and set again by onRetainCustomNonConfigurationInstance.
        retainedInstance = false;
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist
        if (playlistExpandable) {
            if (!Radio97925_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        // Stop any running cache sync task
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the audio service
        if (serviceBound || bindRequested) {
            // unbindService throws IllegalArgumentException for a connection that is not bound, so
            // it runs only after a bind was made. Both flags are reset so that onStart binds
            // again.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioCacheBound) {
            unbindService(cacheConnection);
            audioCacheBound = false;
        }

        // Stop receiver for audio service broadcasts
        if (audioServiceReceiver != null) {
            // Each receiver is unregistered and nulled, so onStart registers a fresh one.
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Stop receiver for SetRingtoneService broadcasts
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Stop receiver for playlist manager broadcasts
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached title view is dropped so that setTrackTitle looks it up again. The time
        // updater and the blink timer stop, and the seek bar reference is cleared.
        trackTitleView = null;
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(timeUpdater);
        }
        blinkTimer.stop();
        seekBar = null;

        // Collapses the refresh item and clears progressPending, so no deferred animation starts
        // when the menu is next created.
        stopRefreshAnimation();
    }

    /**
     * When the activity returns from the background, an expandable playlist is refreshed based on
     * the manager's last status. EXPANDED leads to a new expand request and SAVED to a load that
     * accepts a day-old file; any other status leaves the list as it is. The ad is refreshed
     * first.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Radio97925_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Writes everything onCreate reads back. pendingTrack is written only when non-null, so a
     * missing key restores as null and gettingInfo stays false. The scroll offset is read from the
     * live dialog only while it shows; otherwise the key is left out and onCreate's default of 0
     * applies.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrack != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        savedInstanceState.putString("LastBad7Html", lastBadUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScrollView != null) {
                trackInfoScrollY = trackInfoScrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        // Save action mode state
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // Save player status
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onDestroy() {
        // A running metadata task is cancelled and cleared together with pendingTrack, and the
        // service reference is dropped; the unbind itself already happened in onStop.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }

        pendingTrack = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Receives the color from the toolbar swatch. A color of -1 leaves the controls' background as
     * it is. The text color is passed on, and there -1 again means the theme's color.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            backgroundColor = color;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(backgroundColor);
            }
        }

        applyToolbarColor(textColor);
    }

    // Applies the toolbar text color to the player controls; -1 uses the theme color
    private void applyToolbarColor(int textColor) {
        // With -1 the color comes from the toolbar theme's text color. If the theme attribute is
        // not set (resource ID 0), the field keeps its earlier value, which starts at its initial
        // value.
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                this.textColor = textColor;
            }
        } else {
            this.textColor = textColor;
        }
        // tintColor starts as the text color. When a toolbar theme is set, it becomes the theme's
        // accent color, with the text color passed as the fallback.
        this.tintColor = this.textColor;

        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.textColor);
        }

        // The play, pause and stop icons are tinted with SRC_IN so their shapes take the text
        // color, and the title and time text use the same color. Views that are not in the layout
        // are skipped.
        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleText = (TextView) findViewById(R.id.track_title);
        if (trackTitleText != null) {
            trackTitleText.setTextColor(this.textColor);
        }
        TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(this.textColor);
        }
        ImageView stopIcon = (ImageView)findViewById(R.id.stop);
        if (stopIcon != null) {
            stopIcon.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Handles the selected context menu item
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Menu items come from onCreateItemContextMenu: the item ID is the playlist position and
        // the group ID selects the action. An ID of -1 is left to the superclass. A recognised
        // group returns true without calling the superclass, while an unknown group sets success
        // to false so the superclass handles it.
        boolean success = true;
        int playlistPos = item.getItemId();
        if (playlistPos == -1) {
            return super.onContextItemSelected(item);
        }
        int menuGroup = item.getGroupId();
        switch (menuGroup) {
            // Ringtone
            case 1: {
                // Setting a sound needs two grants. Write access to system settings comes first
                // and is asked for through the settings screen when canWriteSettings is false;
                // storage permission follows inside setRingtoneWithPermission. Nothing happens
                // when the feature flag is false.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, playlistPos);
                    }
                    else {
                        requestWriteSettingsPermission(1, playlistPos);
                    }
                }
                break;
            }

            // Notification sound
            case 2: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, playlistPos);
                    }
                    else {
                        requestWriteSettingsPermission(2, playlistPos);
                    }
                }
                break;
            }

            // Alarm sound
            case 3: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, playlistPos);
                    }
                    else {
                        requestWriteSettingsPermission(3, playlistPos);
                    }
                }
                break;
            }

            // Share
            case 4: {
                if (shareAllowed) {
                    // The text comes from buildNowPlayingText and falls back to the station name
                    // when that is empty; it is sent with ACTION_SEND as plain text. A missing
                    // item or playlist shows a toast and sends nothing.
                    Intent shareIntent = null;
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(playlistPos);
                        if (audioItem != null) {
                            String shareText = buildNowPlayingText(audioItem);
                            // Fall back to the station name
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        StationNames.getName(this, stationId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            Toast.makeText(this,
                                    getString(R.string.error_could_not_get_selected_item),
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this,
                                getString(R.string.error_no_playlist),
                                Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }

            // Track info
            case 6: {
                // This only stores the item and shows the progress dialog. The fetch itself starts
                // in onPrepareDialog, which reads pendingTrack.
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(playlistPos);
                    if (audioItem != null) {
                        // Save the track to get info on
                        pendingTrack = audioItem;
                        // Show the progress dialog while getting the info
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }

            // Download and play
            case 11: {
                if (currentPlaylist != null) {
                    AudioItem downloadItem = currentPlaylist.getItem(playlistPos);
                    // Download the item if possible, then start playback through a pending intent
                    if ((downloadItem != null) && (downloadItem.isRemote()) &&
                            (!downloadItem.type.isLiveStream())) {
                        // Request codes come from IdGenerator so each PendingIntent stays
                        // distinct; PendingIntent.getService with flags 0 returns an existing
                        // pending intent when the request code and an equal intent match. The play
                        // intent carries the position, the playlist ID, the manager's action
                        // prefix, the title and a pending intent that loads the saved playlist.
                        int requestCode = IdGenerator.next();
                        Playlist playlist = currentPlaylist;
                        String title = downloadItem.title;
                        Intent playIntent = new Intent("com.ixlevan.usaflorida.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.ixlevan.usaflorida.extra.TRACK_INDEX", playlistPos);
                        playIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            playIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio97925_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.ixlevan.usaflorida.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio97925_PlaylistManager.createLoadIntent(this,
                                "Radio97925_playlist.json");
                        playIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // With the cache service bound, the download starts directly with
                            // playPendingIntent. Otherwise the same request goes to the service as
                            // a DOWNLOAD intent with AUTOPLAY set to true.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(downloadItem.uri, false, true, playPendingIntent);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.ixlevan.usaflorida.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ixlevan.usaflorida.extra.FROM_URI", downloadItem.uri);
                                downloadIntent.putExtra("com.ixlevan.usaflorida.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.ixlevan.usaflorida.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            // Resolve analytics names
                            getEventPrefix();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            // Download in background
            case 12: {
                if (currentPlaylist != null) {
                    String fromUri = null;
                    AudioItem audioItem = currentPlaylist.getItem(playlistPos);
                    if (audioItem != null) {
                        // Only remote items that are not live streams are downloaded. The item is
                        // cached without autoplay, either through the bound service or through a
                        // DOWNLOAD intent.
                        if (audioItem.isRemote() && (!audioItem.type.isLiveStream())) {
                            fromUri = audioItem.uri;
                            if (audioCacheService != null) {
                                audioCacheService.download(fromUri);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.ixlevan.usaflorida.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ixlevan.usaflorida.extra.FROM_URI", fromUri);
                                downloadIntent.putExtra("com.ixlevan.usaflorida.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                }
                break;
            }

            // Queue
            case 13: {
                // Queueing needs the bound cache service, and it sends the item's URI to download
                // without the remote and live stream checks used above.
                if ((currentPlaylist != null) && (audioCacheService != null)) {
                    AudioItem audioItem = currentPlaylist.getItem(playlistPos);
                    if (audioItem != null) {
                        audioCacheService.download(audioItem.uri);
                    }
                }
                break;
            }

            // Play
            case 14:
            // Both play groups start the item at this position through playTrack.
            case 15: {
                playTrack(playlistPos);

                // Resolve analytics names
                getEventPrefix();
                getActivityTitleForAnalytics();

                break;
            }

            // Pause
            case 16: {
                // Pause and stop act only when the service's playlist isSameAs this one and the
                // selected position is its current index; otherwise the choice is ignored.
                // Autoplay is turned off before the intent is sent.
                boolean isPlaylistPlaying = false;
                if (audioService != null) {
                    Playlist currentPlaying = audioService.getPlaylist();
                    if (currentPlaylist != null) {
                        isPlaylistPlaying = (currentPlaylist.isSameAs(currentPlaying) &&
                                (currentPlaylist.isCurrentIndex(playlistPos)));
                    }
                }
                if (isPlaylistPlaying) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                }
                break;
            }

            // Stop
            case 17: {
                boolean isPlaylistPlaying = false;
                if (audioService != null) {
                    Playlist currentPlaying = audioService.getPlaylist();
                    if (currentPlaylist != null) {
                        isPlaylistPlaying = (currentPlaylist.isSameAs(currentPlaying) &&
                                (currentPlaylist.isCurrentIndex(playlistPos)));
                    }
                }
                if (isPlaylistPlaying) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                break;
            }

            // Delete from cache
            case 18: {
                // This needs the audio service bound. When the selected item is the one playing,
                // the player is reset and the list is redrawn, and the cache entry is set to 0 if
                // the cache service is bound. When the item is not playing, the entry is cleared
                // and the list redrawn only when the cache service is bound.
                if ((audioService != null) && (currentPlaylist != null)) {
                    boolean cacheDeleted = false;
                    // Stop the selected item if it is playing
                    boolean isPlaylistPlaying = (currentPlaylist.isSameAs(audioService.getPlaylist()) &&
                            (currentPlaylist.isCurrentIndex(playlistPos)));
                    if (isPlaylistPlaying) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.reset();
                        if (audioCacheService != null) {
                            audioCacheService.setEntryInt(currentPlaylist.getUri(playlistPos), 0);
                        }
                        cacheDeleted = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setEntryInt(currentPlaylist.getUri(playlistPos), 0);
                        cacheDeleted = true;
                    }
                    if (cacheDeleted) {
                        RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                        if (listAdapter != null) {
                            listAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Delete from device
            case 19: {
                // Deleting from the device goes to the bound cache service, or to the service as a
                // DELETE intent when it is unbound.
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(playlistPos);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteEntry(audioItem.uri);
                        }
                        else {
                            // Delete the item without binding the service
                            Intent deleteIntent = new Intent("com.ixlevan.usaflorida.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.ixlevan.usaflorida.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            }

            default: {
                success = false;
                break;
            }
        }
        return success || super.onContextItemSelected(item);
    }

    /**
     * Handles clicks on the player controls
     */
    @Override
    public void onClick(View view) {
        // Play sends the whole playlist with its current index, or 0 without a playlist. Previous
        // and next go through the service only when it holds this playlist; otherwise they move
        // the local current index and redraw the list.
        if (view == null) {
            return;
        }
        int viewID = view.getId();
        if (viewID == R.id.play) {
            if (audioService != null) {
                // The service receives the playlist before the PLAY intent arrives, so the index
                // in the intent refers to this playlist.
                audioService.setPlaylist(currentPlaylist);
                audioService.playerType = 3;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                if (currentPlaylist != null) {
                    playIntent.putExtra("com.ixlevan.usaflorida.extra.TRACK_INDEX", currentPlaylist.getCurrentIndex());
                }
                else {
                    playIntent.putExtra("com.ixlevan.usaflorida.extra.TRACK_INDEX", 0);
                }
                playIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 3);
                startService(playIntent);

                // Resolve analytics names
                getEventPrefix();
                getActivityTitleForAnalytics();
            }
        }
        else if (viewID == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass()));
            }
        }
        else if (viewID == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass()));
            }
        }
        else if (viewID == R.id.prev) {
            if (isPlaylistPlaying()) {
                startService(new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass()));
            }
            else {
                if (currentPlaylist != null) {
                    // Go back one track
                    currentPlaylist.previous();
                    RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this,
                            getString(R.string.error_no_playlist),
                            Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (viewID == R.id.next) {
            if (isPlaylistPlaying()) {
                startService(new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass()));
            }
            else {
                if (currentPlaylist != null) {
                    // Go forward one track
                    currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this,
                            getString(R.string.error_no_playlist),
                            Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (viewID == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, and any mode other than SEQUENTIAL
            // switches to SEQUENTIAL. Without a playlist, the current mode is taken from
            // getPlaylistMode.
            if (((currentPlaylist != null) ? currentPlaylist.shuffleMode : getPlaylistMode()) == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (viewID == R.id.indicator_repeat) {
            // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Without a
            // playlist the cycle starts from OFF, so the first tap selects ONE_TRACK.
            Playlist.RepeatMode repeatMode = (currentPlaylist != null) ? currentPlaylist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                // Repeat current
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                // Repeat all
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                // No repeat
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Continues a pending sound setting after the write-settings screen
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request code 50 is the one requestWriteSettingsPermission uses to open the settings
        // screen. The result code is ignored, and canWriteSettings is asked again. If write access
        // is now granted, the stored request moves on to the storage permission step; otherwise
        // the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingPosition != -1)) {
                    setRingtoneWithPermission(pendingRequestCode, pendingPosition);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Handles results from a permission request
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Request codes 1 to 3 are the sound types that setRingtoneWithPermission passes to
        // requestPermissions, and the stored pendingPosition picks the item. An empty result
        // array, which the platform delivers when the request is interrupted, counts as denied.
        switch (requestCode) {
            case 1: {
                // Set the ringtone if permitted
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSoundFromItem(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                // Set the notification sound if permitted
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSoundFromItem(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                // Set the alarm sound if permitted
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSoundFromItem(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Reset the information
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * Sets up the share and refresh items of the action bar
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share action is either forced into the toolbar or removed entirely. The refresh item
        // is kept only when needRefresh is set, and it is remembered in refreshItem so the
        // animation can be started and stopped. A start requested before the menu existed
        // (progressPending) runs now.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            // Get the refresh menu item
            refreshItem = menu.findItem(R.id.refresh);
            // Start the refresh animation
            if (progressPending) {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles menu item selections
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for items handled here. The shuffle items, and the repeat items when there
        // is no playlist, set processed to false, so the superclass also sees them. Menu-driven
        // mode changes pass a null message, so no toast appears.
        final int itemID = item.getItemId();

        boolean processed = true;

        if (itemID == R.id.goto_current_track) {
            // This entry only shows the no-current-track message.
            Toast.makeText(this,
                    R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
        }

        else if (itemID == R.id.shuffle_mode_on) {
            processed = false;
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(shuffleMode, null);
        }

        else if (itemID == R.id.shuffle_mode_off) {
            processed = false;
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(shuffleMode, null);
        }

        else if (itemID == R.id.repeat_mode_single) {
            if (currentPlaylist != null) {
                Playlist.RepeatMode repeatMode =
                        Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
            }
            else {
                processed = false;
            }
        }

        else if (itemID == R.id.repeat_mode_all) {
            if (currentPlaylist != null) {
                Playlist.RepeatMode repeatMode =
                        Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
            }
            else {
                processed = false;
            }
        }

        else if (itemID == R.id.repeat_mode_off) {
            if (currentPlaylist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
            }
            else {
                processed = false;
            }
        }

        else if (itemID == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(stopIntent);
            }
        }

        else if (itemID == R.id.share) {
            // When the service has a track, the share text is its now-playing text unless that
            // equals the no_track string, and a remote item's URI is appended after a space.
            // Without a service track, the playlist's current item is formatted by
            // buildNowPlayingText. Example: now-playing text "Song" with a remote URI U gives
            // listening_to("Song") followed by " U".
            String sharingText = "";

            if (audioService != null && audioService.hasTrack()) {
                // Get the current track title
                String trackTitle = audioService.getNowPlayingText();
                if ((trackTitle != null) && (trackTitle.length() > 0) &&
                        (!trackTitle.equals(getString(R.string.no_track)))) {
                    sharingText = getString(R.string.listening_to, trackTitle);
                }
                AudioItem trackItem = audioService.getCurrentItem();
                if ((trackItem != null) && (trackItem.isRemote())) {
                    if (sharingText.length() > 0) {
                        sharingText += " ";
                    }
                    sharingText += trackItem.uri;
                }
            }
            else if (currentPlaylist != null) {
                int trackIndex = currentPlaylist.getCurrentIndex();
                if (trackIndex != -1) {
                    AudioItem audioItem = currentPlaylist.getCurrentItem();
                    sharingText = buildNowPlayingText(audioItem);
                }
            }

            // Fall back to the station name
            if (sharingText.length() == 0) {
                sharingText = getString(R.string.listening_to,
                        StationNames.getName(this, stationId));
            }

            final Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, sharingText);
            startActivity(sendIntent);
        }

        else if (itemID == R.id.refresh) {
            // Save the list position
            saveListState();

            // Re-expands the playlist from resources; the refresh animation runs until a
            // PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast stops it.
            expandPlaylist();

            // Resolve analytics names
            getEventPrefix();
            getActivityTitleForAnalytics();
        }

        else {
            processed = false;
        }

        return processed || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change; onPause clears the
        // flag again.
        retainedInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            // onPrepareDialog runs on every show, including the automatic reshow after recreation.
            // When showingTrackInfo is false, nothing is filled in.
            case DIALOG_TRACK_INFO: {
                if (!showingTrackInfo) {
                    break;
                }
                // Each section (artist, album, year, shoutcast, description) shows its heading,
                // divider line and text only when its field is non-empty, and hides all three
                // otherwise. Views absent from the layout are skipped, and the title falls back to
                // track_has_no_title.
                if (trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText((trackInfoTitle == null ||
                                trackInfoTitle.length() <= 0) ?
                                getString(R.string.track_has_no_title)
                                : trackInfoTitle);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView)
                                    trackInfoView.findViewById(R.id.scrollview);
                            // The scroll is posted so that it runs after the dialog has been laid
                            // out; before layout there is no content height to scroll in.
                            if (scrollView != null) {
                                // Scroll to the previous scroll position
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            // Because this case starts the fetch, every show of the progress dialog launches a new
            // task for pendingTrack. A null pendingTrack posts the error runnable and starts
            // nothing.
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem audioItem = pendingTrack;
                if (audioItem == null) {
                    if (handler != null) {
                        handler.post(new Radio97925ErrorRunnable(this));
                    }
                    break;
                }
                if (audioItem.type.isLiveStream()) {
                    // A live stream is queried only when its URI differs from lastBadUrl.
                    // Otherwise the dialog opens with empty info and no fetch.
                    if (isNewBadUrl(audioItem.uri)) {
                        pendingTrack = audioItem;

                        // The stream info task reports to Radio97925StreamInfoListener.
                        // currentTask is kept so the progress dialog's cancel listener can cancel
                        // it.
                        StreamInfoTask streamInfoTask = new StreamInfoTask(new Radio97925StreamInfoListener(this, audioItem));
                        currentTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{audioItem.uri});
                    }
                    else {
                        showTrackInfo(audioItem, TrackInfo2.empty());
                    }
                }
                else {
                    pendingTrack = audioItem;

                    // Items that are not streams report through Radio97925TrackInfoCallback,
                    // whichever task reads their metadata.
                    TrackInfoCallback infoHandler = new Radio97925TrackInfoCallback(this, audioItem);

                    // Get information on the selected track from an asset file
                    if (audioItem.isAsset()) {
                        String trackFile = null;
                        AssetMetadataTask assetInfoTask = new AssetMetadataTask(infoHandler);
                        currentTask = assetInfoTask;
                        try {
                            trackFile = audioItem.uri;
                            // Asset paths are relative to the playlist folder: folder "music" with
                            // uri "a.mp3" opens "music/a.mp3". A null or empty folder leaves the
                            // uri unchanged.
                            String folder = (currentPlaylist != null) ? currentPlaylist.folder : null;
                            // Prepend the playlist folder if needed
                            if ((folder != null) && (!"".equals(folder))) {
                                trackFile = folder + "/" + trackFile;
                            }

                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(trackFile)});
                        }
                        catch (IOException e) {
                            // If the asset cannot be opened the task never runs, so the task and
                            // the pending item are cleared here and the info dialog is built from
                            // the item's own title and description.
                            e.printStackTrace();
                            currentTask = null;
                            pendingTrack = null;
                            // Show the dialog with the track's title and description only
                            if (handler != null) {
                                handler.post(new Radio97925ShowInfoRunnable(this, audioItem));
                            }
                        }
                    }
                    else {
                        // Items that are neither live streams nor assets are read from their URI
                        // by a stream metadata task.
                        StreamMetadataTask mediaMetaTask = new StreamMetadataTask(infoHandler);
                        currentTask = mediaMetaTask;

                        mediaMetaTask.execute(new String[]{audioItem.uri});
                    }
                }
                break;
            }

            default:
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // The track info view is kept in trackInfoView because onPrepareDialog fills it and
            // onSaveInstanceState reads its scroll position. Both OK and cancel clear
            // showingTrackInfo, so a later recreation does not show the dialog again.
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                dialogBuilder.setTitle(R.string.track_info_dialog_title);
                dialogBuilder.setView(trackInfoView);
                dialogBuilder.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        }
                );
                dialogBuilder.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }
                );
                dialog = dialogBuilder.create();
                break;
            }

            case DIALOG_GETTING_TRACK_INFO: {
                // An indeterminate progress dialog. Cancelling it cancels the running task and
                // removes the dialog; if no task is running, the dialog just closes and
                // pendingTrack is kept.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                if (currentTask != null) {
                                    currentTask.cancel(true);
                                    currentTask = null;

                                    // removeDialog discards the dialog instance, so the next
                                    // showDialog creates a fresh one.
                                    pendingTrack = null;
                                    // Close the dialog
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            }
                        }
                );
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    // Sets a sound if the storage permission has been granted
    private void setRingtoneWithPermission(int requestCode, int position) {
        // The request is stored before any dialog so the later callbacks know what to set. If
        // WRITE_EXTERNAL_STORAGE is already granted, the sound is set at once and the pending
        // values are cleared. Otherwise the system request is made, and its answer arrives in
        // onRequestPermissionsResult with the same request code.
        pendingRequestCode = requestCode;
        pendingPosition = position;
        // Check for the permission to write external storage
        final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int resultCheck = ContextCompat.checkSelfPermission(this, permission);
        if (resultCheck != PackageManager.PERMISSION_GRANTED) {
            // Explain the request if the user has denied the permission before
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, final int buttonIndex) {
                                switch (buttonIndex) {
                                    // Proceed
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // pendingRequestCode is read when the button is pressed;
                                        // it holds the code stored at the top of this method
                                        // unless another request has replaced it.
                                        ActivityCompat.requestPermissions(Radio97925.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    }

                                    // Cancel
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        // Reset the information
                                        pendingRequestCode = -1;
                                        pendingPosition = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Reset the information
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                            }
                        }
                );
            }
            // No explanation needed, request the permission
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        // Permission already granted
        else {
            switch (requestCode) {
                case 1: {
                    setSoundFromItem(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2: {
                    setSoundFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3: {
                    setSoundFromItem(position, RingtoneManager.TYPE_ALARM);
                    break;
                }

                default: {
                    break;
                }
            }
            // Reset the information
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    // Builds the text to share
    private String buildNowPlayingText(AudioItem audioItem) {
        // Joins the title and its non-empty details as "title (artist, album, year)". Example:
        // title "Song", artist "A", no album and year "1999" give "Song (A, 1999)", and a remote
        // item then gets a space and its URI. With no title, the URI alone is used.
        String nowPlayingText = "";

        if (audioItem != null) {
            String trackTitle = audioItem.title;
            if ((trackTitle != null) && (trackTitle.length() > 0)) {
                String trackArtist = audioItem.artist;
                String trackAlbum = audioItem.album;
                String trackYear = audioItem.year;
                boolean hasArtist = ((trackArtist != null) && (trackArtist.length() > 0));
                boolean hasAlbum = ((trackAlbum != null) && (trackAlbum.length() > 0));
                boolean hasYear = ((trackYear != null) && (trackYear.length() > 0));
                // The parenthesis is added only when at least one detail exists, and commas appear
                // only between details that are present: album "B" and year "1999" without an
                // artist give "(B, 1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    trackTitle += " (";
                    if (hasArtist) {
                        trackTitle += trackArtist;
                        if (hasAlbum) {
                            trackTitle += ", " + trackAlbum;
                        }
                        if (hasYear) {
                            trackTitle += ", " + trackYear;
                        }
                    }
                    else if (hasAlbum) {
                        trackTitle += trackAlbum;
                        if (hasYear) {
                            trackTitle += ", " + trackYear;
                        }
                    }
                    else if (hasYear) {
                        trackTitle += trackYear;
                    }
                    trackTitle += ")";
                }
                // trackTitle cannot be empty here because this branch requires a title, so the
                // space is always added before the URI.
                if (audioItem.isRemote()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }

                    trackTitle += audioItem.uri;
                }

                nowPlayingText = trackTitle;
            }
            // No title available, so use the URI only
            else {
                String trackFile = audioItem.uri;
                if ((trackFile != null) && (trackFile.length() > 0)) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }

        // A non-empty result is wrapped in R.string.listening_to. An empty string is returned
        // when the item is null or has neither title nor URI.
        if (nowPlayingText.length() > 0) {
            nowPlayingText = getString(R.string.listening_to, nowPlayingText);
        }

        return nowPlayingText;
    }

    // Shows the track information dialog with the given metadata
    void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo) {
        // Clears the task and the pending item at once, then builds the dialog text in a runnable
        // posted to the handler created with the activity, so the dialog work runs on the main
        // thread whichever thread calls this.
        currentTask = null;
        pendingTrack = null;
        final Runnable infoUpdater = new Runnable() {
            @Override
            public final void run() {
                removeDialog(DIALOG_GETTING_TRACK_INFO);
                String shoutcast = "";
                // Metadata is formatted only for a real result. TrackInfo2.empty() is compared by
                // identity, so the empty result leaves the title as the item's title and the
                // shoutcast text empty, which hides that section.
                if ((trackInfo != null) && (trackInfo != TrackInfo2.empty())) {
                    String linefeed = System.getProperty("line.separator");
                    // A non-empty song title is placed under the item title after a blank line,
                    // made from two line separators.
                    if (trackInfo.getSongTitle().length() > 0) {
                        trackInfoTitle = audioItem.title + linefeed + linefeed + trackInfo.getSongTitle();
                    }
                    else {
                        trackInfoTitle = audioItem.title;
                    }

                    // The shoutcast section has five lines joined by the system line separator:
                    // online or offline status, current and unique listeners, peak listeners,
                    // maximum listeners and bitrate.
                    shoutcast = getString(trackInfo.online != 0 ?
                            R.string.metadata_status_online : R.string.metadata_status_offline);
                    shoutcast += linefeed;
                    shoutcast += getString(R.string.metadata_current_listeners,
                            trackInfo.currentListeners, trackInfo.uniqueListeners);
                    shoutcast += linefeed;
                    shoutcast += getString(R.string.metadata_peak_listeners,
                            trackInfo.peakListeners);
                    shoutcast += linefeed;
                    shoutcast += getString(R.string.metadata_max_listeners,
                            trackInfo.maxListeners);
                    shoutcast += linefeed;
                    shoutcast += getString(R.string.metadata_bitrate,
                            trackInfo.bitrate);
                }
                else {
                    trackInfoTitle = audioItem.title;
                }
                trackInfoShoutcast = shoutcast;
                // Set the information for the track
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = audioItem.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;

                showDialog(DIALOG_TRACK_INFO);

                isNewBadUrl(audioItem.uri);
            }
        };

        if (handler != null) {
            handler.post(infoUpdater);
        }
    }

    // Whether the URL differs from the last one compared against
    private boolean isNewBadUrl(String url) {
        // A null url is never new, and any non-null url counts as new while lastBadUrl is null.
        return url != null && !url.equals(lastBadUrl);
    }

    // Sets the shuffle mode for the playlist
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Applies the mode to the local playlist and to the service's playlist, which may be the
        // same object, then stores the enum's name under PLAYLIST_MODE. commit writes
        // synchronously on the calling thread.
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
        }
        Playlist playlist = null;
        if (audioService != null) {
            playlist = audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        // Save the shuffle mode preference
        SharedPreferences settingsPreferences = getPlayerPreferences();
        if (settingsPreferences != null) {
            SharedPreferences.Editor settingsEditor = settingsPreferences.edit();
            if (settingsEditor != null) {
                settingsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                settingsEditor.commit();
            }
        }

        // Show the message
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    // Sets the repeat mode
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The service applies the mode through its own setter, and the local playlist field and
        // the REPEAT_MODE preference are updated as well. A null or empty message shows no toast.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = repeatMode;
        }
        // Save the repeat mode preference
        SharedPreferences settingsPreferences = getPlayerPreferences();
        if (settingsPreferences != null) {
            SharedPreferences.Editor settingsEditor = settingsPreferences.edit();
            if (settingsEditor != null) {
                settingsEditor.putString("REPEAT_MODE", repeatMode.name());
                settingsEditor.commit();
            }
        }

        // Show the message
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    // Shows an OK/cancel dialog
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {

        // The same click listener receives both buttons and tells them apart by button index. The
        // cancel listener covers dismissal by back or by a touch outside, so callers can reset
        // their state on every way out.
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);
        final AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();
    }

    // Displays the play or pause button
    private void updatePlayButtons(boolean playing) {
        // Pause shows only when the service is playing and its playlist is this one; in every
        // other case play shows. Example: while the service plays a different playlist,
        // isPlaylistPlaying is false and play stays visible. Buttons not found earlier are looked
        // up again.
        boolean isPlaying = (playing && isPlaylistPlaying());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Displays a short text message
    private void showToast(String message) {
        // A single Toast is reused, so a new message replaces the text of the one on screen
        // instead of queuing another. Null or empty messages are ignored.
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // Sets the audio item as a ringtone, notification or alarm sound
    private void setSoundFromItem(int position, int ringtoneType) {
        // The checks run in order: external storage mounted, playlist present, valid position, not
        // a live stream, and, for ringtones only, a phone device. An item that passes is sent to
        // SetRingtoneService with its folder and the sound type, and each failure shows its own
        // toast.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (currentPlaylist != null) {
            AudioItem item = null;
            if (currentPlaylist.isValidIndex(position)) {
                item = currentPlaylist.getItem(position);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                }
                else if ((isPhoneDevice()) || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.ixlevan.usaflorida.SetRingtoneService.AUDIO_ITEM", item);
                    ringtoneIntent.putExtra("com.ixlevan.usaflorida.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                    ringtoneIntent.putExtra("com.ixlevan.usaflorida.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(ringtoneIntent);
                }
                else {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                }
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

    // Returns the display name of a sound type
    private String getSoundTypeName(int ringtoneType) {
        int nameId;
        // Maps the three RingtoneManager types to their display strings; any other type throws
        // IllegalArgumentException. setSoundFromItem's callers pass only these three.
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    nameId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    nameId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
            }
        }
        else {
            nameId = R.string.alarm_sound;
        }
        return getString(nameId);
    }

    // Asks the user to allow writing system settings
    private void requestWriteSettingsPermission(int requestCode, int position) {
        // Stores the request and asks for confirmation. OK opens the system page that manages this
        // package's write-settings permission with request code 50, which continues in
        // onActivityResult; cancel or dismissal clears the pending request.
        pendingRequestCode = requestCode;
        pendingPosition = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, final int buttonIndex) {
                        switch (buttonIndex) {
                            // Proceed
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Open the write settings page for this app
                                Intent manageIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                manageIntent.setData(Uri.parse("package:com.ixlevan.usaflorida"));
                                startActivityForResult(manageIntent, 50);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                // Reset the information
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Reset the information
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                }
        );
    }

    // Hands the loaded playlist to the audio service, keeping the playing track selected
    private void syncPlayingPlaylist(Playlist playlist) {
        // Hands a freshly loaded playlist to the service without losing the track it is playing.
        // If the service holds a playlist that is not the same as this one, nothing is handed
        // over. If it holds an equivalent but different object, the playing item's index is found
        // in the new list and copied over together with the playback state.
        if ((audioService != null) && (playlist != null)) {
            Playlist currentPlaying = audioService.getPlaylist();
            if (currentPlaying != null) {
                if (!currentPlaying.equals(currentPlaylist)) {
                    if (!currentPlaying.isSameAs(playlist)) {
                        return;
                    }
                    // The service's own index is kept when its item matches the playing item;
                    // otherwise the playing item is searched for by item, then by URI. Example:
                    // the service plays a track at index 3 of the old list that sits at index 5
                    // after the reload, so indexOf returns 5.
                    int currentTrack = currentPlaying.getCurrentIndex();
                    if ((currentTrack == -1) ||
                            !AudioItem.areSame(currentPlaying.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem playingTrack = audioService.getCurrentItem();
                        if (playingTrack != null) {
                            currentTrack = playlist.indexOf(playingTrack);
                            // Try matching the track by URI
                            if (currentTrack == -1) {
                                currentTrack = playlist.indexOfUri(playingTrack.uri);
                            }
                        }
                        else {
                            currentTrack = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new playlist's current index
                    // as it was built.
                    if (playlist.isValidIndex(currentTrack)) {
                        playlist.setCurrentIndex(currentTrack);
                    }
                }
                // The playback state is copied whenever the service has a playlist, so the adapter
                // can mark the playing row in the new list.
                playlist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }

    // Whether the cached file exists on the device
    private boolean cacheFileExists(String localFile) {
        // False when the cache service is unbound or the name is null or empty; otherwise it
        // checks whether the path that the cache service maps the name to exists.
        return audioCacheService != null && localFile != null && localFile.length() > 0
                && new File(audioCacheService.getLocalPath(localFile)).exists();
    }

    // Handler for playlist manager broadcasts
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // LOADED and EXPANDED both swap in the manager's playlist with repeat OFF and the
            // user's shuffle mode. isPlaying is worked out before the swap: it is true when the
            // service has no playlist, or one the same as the old current playlist, and in that
            // case the new playlist is handed to the service.
            if ("com.ixlevan.usaflorida.Radio97925.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isPlaying = false;
                if (audioService != null) {
                    if ((audioService.getPlaylist() == null) ||
                            audioService.getPlaylist().isSameAs(currentPlaylist)) {
                        isPlaying = true;
                    }
                }
                // Repeat is off on load
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Use the current user shuffle mode on load
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio97925_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    currentPlaylist = loadedPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncPlayingPlaylist(currentPlaylist);

                    // Update the view
                    refreshList();

                    // A loaded playlist is saved again right away. An expanded one is not, because
                    // expandPlaylist asks the manager to save after expanding.
                    savePlaylist();

                    if (isPlaying) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = 3;
                    }
                    // After the swap the now-playing views are refreshed, and the blink restarts
                    // if this playlist is paused in the service.
                    updateNowPlaying();

                    if (audioService != null && isPlaylistPlaying()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            }
            else if ("com.ixlevan.usaflorida.Radio97925.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The manager could not deliver a saved playlist, so the playlist is rebuilt from
                // resources.
                expandPlaylist();
            }
            else if ("com.ixlevan.usaflorida.Radio97925.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaying = false;
                if (audioService != null) {
                    if ((audioService.getPlaylist() == null) ||
                            audioService.getPlaylist().isSameAs(currentPlaylist)) {
                        isPlaying = true;
                    }
                }

                // Repeat is off on load
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Use the current user shuffle mode on load
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio97925_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    currentPlaylist = loadedPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncPlayingPlaylist(currentPlaylist);

                    // Update the view
                    refreshList();

                    if (isPlaying) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = 3;
                    }
                }

                // Expansion has finished, so the refresh animation started by expandPlaylist ends
                // here.
                stopRefreshAnimation();
            }
            else if ("com.ixlevan.usaflorida.Radio97925.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.ixlevan.usaflorida.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // PlaylistStatus.valueOf throws IllegalArgumentException for a name that is
                    // not one of its constants. Only ERROR_EXPANDING reacts, by stopping the
                    // refresh animation.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        // Expanding the playlist failed
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }

                        default:
                            break;
                    }
                }
            }
        }
    }

    // Handler for broadcasts sent by the cache service
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Handler for broadcasts sent by the audio service
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // isPlaylistPlaying is false while the service is unbound, so every broadcast is also
            // dropped until the connection is made.
            String action = intent.getAction();
            // Do not display changes if this playlist is not the active one
            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.ixlevan.usaflorida.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra must name an AudioService.PlaybackState constant; Enum.valueOf
                // throws on a null or unknown name.
                String information = intent.getStringExtra("com.ixlevan.usaflorida.extra.STATE");
                intent.getIntExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(information)) {
                    // Preparing shows the service's now-playing text, the pause button and a reset
                    // time of 0:00, and stops the blink with the time view forced visible.
                    case Preparing: {
                        // Set the track title to the same as the audio service
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayButtons(true);

                        // Stop blinking
                        if ((blinkTimer != null) && (timeCurrentView != null)) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        break;
                    }

                    case Playing: {
                        updateNowPlaying();

                        updatePlayButtons(true);

                        // Stop blinking
                        if ((blinkTimer != null) && (timeCurrentView != null)) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        break;
                    }

                    // Paused shows the play button and starts the time view blinking.
                    case Paused: {
                        updatePlayButtons(false);

                        // Make the time view blink
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }

                        break;
                    }

                    // Stopped resets the seek bar and the time and shows play. It clears the title
                    // unless the title already shows the no_track text.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        updatePlayButtons(false);

                        // Stop blinking
                        if ((blinkTimer != null) && (timeCurrentView != null)) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null) {
                            String noTrack = getString(R.string.no_track);
                            if (!statusText.equals(noTrack)) {
                                setTrackTitle("");
                            }
                        }

                        break;
                    }

                    default: {
                        break;
                    }
                }

                // After any state change the cache status is resynced. The old task is cancelled
                // and a new one started, so only the latest state is applied, and the list then
                // redraws its status indicators.
                if (audioCacheService != null) {
                    if (cacheSyncTask != null) {
                        cacheSyncTask.cancel(true);
                    }
                    cacheSyncTask = new CacheSyncTask();
                    cacheSyncTask.radio = Radio97925.this;
                    cacheSyncTask.execute();
                }

                // Change the track status indicator
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.ixlevan.usaflorida.broadcast.POSITION_CHANGED".equals(action)) {
                // The position defaults to 0 when the extra is missing.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.ixlevan.usaflorida.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    int position = intent.getIntExtra("com.ixlevan.usaflorida.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.ixlevan.usaflorida.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the no_track string. Non-empty text is replaced by "" while
                // the service is stopped, unless the title currently shows no_track, which matches
                // what the Stopped branch does.
                String nowPlayingText = intent.getStringExtra("com.ixlevan.usaflorida.extra.NOW_PLAYING_TEXT");
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else {
                    // Do not display the text if stopped
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                String noTrack = getString(R.string.no_track);
                                if (!statusText.equals(noTrack)) {
                                    nowPlayingText = "";
                                }
                            }
                        }
                    }
                }

                setTrackTitle(nowPlayingText);
            }

            else if ("com.ixlevan.usaflorida.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a null message leaves the title unchanged.
                String errorMessage = intent.getStringExtra("com.ixlevan.usaflorida.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Receiver that handles broadcasts from the SetRingtoneService
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlevan.usaflorida.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            }
            else if ("com.ixlevan.usaflorida.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }

    /**
     * Connection to the audio service
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Runs after bindService in onStart or playTrack. It takes the service from the binder,
        // refreshes the views and reconciles playlists. A service without tracks gets this
        // playlist without autoplay; an equivalent playlist replaces currentPlaylist so both sides
        // share one object, and the adapter shows it.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // serviceRef.get() can yield null. The checks below then skip every step that needs the
            // service.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();

            serviceBound = true;

            updateNowPlaying();

            // Blink if this playlist is paused
            if (audioService != null && isPlaylistPlaying()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            // Reconciliation and autoplay need a playlist. When the playlist arrives later,
            // refreshList applies the same autoplay rule.
            if (currentPlaylist != null) {
                if (audioService != null) {
                    Playlist playingPlaylist = audioService.getPlaylist();
                    if ((playingPlaylist == null) || (playingPlaylist.size() == 0)) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    }
                    else if (currentPlaylist.isSameAs(playingPlaylist)) {
                        currentPlaylist = playingPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        // Make sure the adapter shows the service's playlist
                        PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (listAdapter != null) {
                            listAdapter.setPlaylist(playingPlaylist);
                        }
                    }
                    // An explicit track from the intent wins over auto-playing the first one. Both
                    // are cleared after one play, so a later reconnect does not restart playback.
                    // Playback starts only when the service is stopped, or paused on another
                    // playlist.
                    boolean startPlayback = audioService.isStopped() ||
                            (audioService.isPaused() && !currentPlaylist.isSameAs(audioService.getPlaylist()));
                    // Example: a launch with AutoPlayTrack 4 while the service is stopped plays
                    // position 4. If the service was already playing, nothing starts, but both
                    // flags are still cleared.
                    if (autoPlayTrack >= 0) {
                        if (startPlayback) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlayFirst = false;
                    }
                    else if (autoPlayFirst) {
                        if (startPlayback) {
                            playTrack(0);
                        }
                        autoPlayFirst = false;
                    }
                }
            }
        }

        // bindRequested is left as it is, so onStop still unbinds this connection.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
            audioService = null;
        }
    };

    // Connection to the audio cache service
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder holds the service through serviceRef. The cache files are selected and
            // loading starts in the background. The adapter is given the service if it already
            // exists, and refreshList does the same for an adapter created later.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            audioCacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadInBackground("Radio97925_cache.dat");
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService(audioCacheService);
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // audioCacheBound stays true, so onStop still unbinds this connection.
            audioCacheService = null;
            cacheLoadState = null;
        }
    };

    // A background AsyncTask that syncs the cache status of the items in the playlist
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the creator before execute. The task reads the activity's playlist and services
         * from its background thread through this field.
         */
        Radio97925 radio;

        /**
         * Walks every playlist item whose URI the cache has loaded and repairs its entry. A pinned
         * entry whose file is gone is unpinned, and an unpinned DOWNLOADED entry is pinned when
         * its file exists or reset to NONE otherwise. Returns true if any entry changed; the loop
         * stops early when the task is cancelled.
         */
        @Override
        protected final Object doInBackground(Object[] objects) {
            Playlist playlist = radio.currentPlaylist;
            boolean updated = false;
            AudioCacheService cache = radio.audioCacheService;
            if ((playlist != null) && (cache != null)) {
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                int itemCount = 0;
                AudioItem playingItem = null;
                AudioService playerService = radio.audioService;

                if (playerService != null) {
                    // The service's current item counts as playing only when the service holds
                    // this playlist; otherwise AudioItem.empty() is used for the comparison.
                    boolean isCurrent = playlist.isSameAs(playerService.getPlaylist());
                    if (isCurrent) {
                        playingItem = playerService.getCurrentItem();
                    }
                    else {
                        playingItem = AudioItem.empty();
                    }
                    itemCount = playlist.size();
                    for (int playlistPos = 0; (playlistPos < itemCount) && (!isCancelled()); playlistPos++) {
                        AudioItem audioItem = playlist.getItem(playlistPos);
                        if (audioItem != null) {
                            String effectiveUri = audioItem.uri;
                            boolean isPlaying = audioItem.isSameAs(playingItem);
                            if (cache.isLoaded(effectiveUri)) {
                                CacheItem cacheItem = cache.getCacheItem(effectiveUri);
                                if (cacheItem.pinned) {
                                    // Clear the flag of items with missing cache files
                                    if (!radio.cacheFileExists(cacheItem.fileName)) {
                                        cache.setEntryFlag(effectiveUri, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (radio.cacheFileExists(cacheItem.fileName)) {
                                        cache.setEntryFlag(effectiveUri, true);
                                    }
                                    else {
                                        cache.setStatus(effectiveUri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheState itemState = cacheItem.state;
                                // A QUEUED entry is downloaded when the network state allows it
                                // and the item is remote and not a live stream. A PLAYING or
                                // STREAMING entry that is not the playing item of this playlist is
                                // set to STOPPED.
                                if (downloadAllowed && (itemState == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isRemote() && (!audioItem.type.isLiveStream())) {
                                        cache.download(audioItem.uri);
                                    }
                                }
                                else if (((itemState == CacheItem.CacheState.PLAYING) ||
                                        (itemState == CacheItem.CacheState.STREAMING)) &&
                                        ((!isCurrent) || (!isPlaying))) {
                                    cache.setStatus(effectiveUri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                            // Mirror the player state on the playing item
                            if (isCurrent && isPlaying) {
                                if (playerService.isPlaying()) {
                                    if (playerService.isStreaming()) {
                                        cache.setStatus(effectiveUri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        cache.setStatus(effectiveUri, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                }
                                else if (playerService.isPaused()) {
                                    cache.setStatus(effectiveUri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a bound player, only the pin and file checks run.
                    itemCount = playlist.size();
                    for (int playlistPos = 0; (playlistPos < itemCount) && (!isCancelled()); playlistPos++) {
                        AudioItem audioItem = playlist.getItem(playlistPos);
                        if (audioItem != null) {
                            String effectiveUri = audioItem.uri;
                            if (cache.isLoaded(effectiveUri)) {
                                CacheItem cacheItem = cache.getCacheItem(effectiveUri);
                                if (cacheItem.pinned) {
                                    // Clear the flag of items with missing cache files
                                    if (!radio.cacheFileExists(cacheItem.fileName)) {
                                        cache.setEntryFlag(effectiveUri, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (radio.cacheFileExists(cacheItem.fileName)) {
                                        cache.setEntryFlag(effectiveUri, true);
                                    }
                                    else {
                                        cache.setStatus(effectiveUri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (radio.currentPlaylist != null) {
                AudioCacheService service = radio.audioCacheService;
            }
            return updated;
        }

        @Override
        protected final void onCancelled() {
        }

        // Refreshes the list if any cache status changed
        @Override
        protected final void onPostExecute(Object result) {
            // The result is the Boolean from doInBackground; a redraw happens only when an entry
            // changed and the task was not cancelled.
            Boolean updated = (Boolean) result;
            if ((!isCancelled()) && (updated)) {
                if (radio.recyclerView != null) {
                    RecyclerView.Adapter listAdapter = radio.recyclerView.getAdapter();
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    // Plays the clicked audio item
    @Override
    public final void onItemClick(int playlistPos) {
        // A negative position is ignored; any other position is started by playTrack.
        if (playlistPos < 0) {
            return;
        }
        playTrack(playlistPos);

        // Resolve analytics names
        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    // Builds the context menu for an audio item
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int playlistPos) {
        // Builds the menu that onContextItemSelected reads: the group is the action (6 info, 1
        // ringtone, 2 notification, 3 alarm, 4 share) and the item ID is the position. No menu is
        // built for an invalid position, and the ringtone entry also requires a phone.
        if ((currentPlaylist == null) || (!currentPlaylist.isValidIndex(playlistPos))) {
            return;
        }
        AudioItem audioItem = currentPlaylist.getItem(playlistPos);
        if (audioItem != null) {
            contextMenu.setHeaderTitle(audioItem.title);
            contextMenu.add(6, playlistPos, 0, R.string.audio_context_menu_track_info);
        }
        else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Set ringtone item only on phones
        if (ringtoneAllowed && (isPhoneDevice())) {
            contextMenu.add(1, playlistPos, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            contextMenu.add(2, playlistPos, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            contextMenu.add(3, playlistPos, 0,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            contextMenu.add(4, playlistPos, 0,
                    R.string.audio_context_menu_share);
        }
    }

    // Returns the analytics event prefix
    private static String getEventPrefix() {
        // Lowercases "Radio" and appends "_event", giving "radio_event".
        String playerPackage = "Radio";

        return playerPackage.toLowerCase() + "_event";
    }

    // Asks the playlist manager to expand the playlist from resources
    private void expandPlaylist() {
        // Asks the manager service to rebuild the playlist from the four resource arrays and save
        // the result as Radio97925_playlist.json. The manager's current playlist is first set to
        // one built without tracks that carries the path, source, modes and owner. The result
        // comes back as PLAYLIST_EXPANDED or as an ERROR broadcast.
        Intent playlistIntent = new Intent("com.ixlevan.usaflorida.Radio97925.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio97925_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander =
                new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Radio97925/radio_playlist_12";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getPlaylistMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.ownerClassName = getClass().getName();

        Radio97925_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        // Pass the resource IDs to create the playlist
        playlistIntent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio97925_track_files);
        playlistIntent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio97925_track_titles);
        playlistIntent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio97925_track_descriptions);
        playlistIntent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio97925_track_types);
        playlistIntent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", "Radio97925_playlist.json");
        // Save the playlist after expanding
        playlistIntent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);

        startRefreshAnimation();
    }

    /**
     * Plays a track in the playlist
     *
     * @param position the index of the track in the playlist
     */
    private void playTrack(int position) {
        // Moves the current index, then needs both an adapter item at that position and a service
        // reference; without either, nothing plays. The service receives the playlist before the
        // PLAY intent, and the title view is dropped so the title can be set again.
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(position);
        }

        PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (listAdapter != null) {
            audioItem = (AudioItem) listAdapter.getItem(position);
        }

        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(currentPlaylist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                final Intent playIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                playIntent.putExtra("com.ixlevan.usaflorida.extra.TRACK_INDEX", position);

                startService(playIntent);

                trackTitleView = null;
                // Bind the service if needed
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
                }
                else {
                    updateNowPlaying();
                }
            }
        }
    }

    // Sets the list adapter's playlist and handles pending autoplay
    private void refreshList() {
        // Creates the adapter once, with the cache service if it is bound, and afterwards only
        // swaps its playlist. After restoring the scroll position it applies pending autoplay with
        // the same rule as onServiceConnected.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist,
                    R.layout.audio_list_row_radio97925));
            ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(audioCacheService);
        }
        else {
            PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (listAdapter != null) {
                listAdapter.setPlaylist(currentPlaylist);
            }
        }
        restoreListIndex();
        if (currentPlaylist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
                // Because && binds tighter than ||, playback starts when the service is stopped,
                // or when it is paused on a different playlist. Example: when paused on this same
                // playlist, nothing starts and the paused track keeps its place.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                if (!autoPlayFirst) {
                    // With autoPlayFirst already false there is nothing left to do.
                    return;
                }
                boolean samePlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * @return the SharedPreferences holding the player modes
     */
    private SharedPreferences getPlayerPreferences() {
        // A named preferences file, separate from the activity's own getPreferences file that
        // holds the list position; the shuffle and repeat modes are stored here.
        return getSharedPreferences("com.ixlevan.usaflorida.AudioActivity",
                        Context.MODE_PRIVATE);
    }

    /**
     * Returns the current shuffle mode; default if the playlist and player are not set
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        // The result seeds the shuffle mode of playlists built in onCreate and expandPlaylist and
        // of playlists received from the manager, and it is the current mode for the shuffle
        // button when there is no playlist.
        Playlist.ShuffleMode playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (playlistMode == null) {
            if (currentPlaylist != null) {
                playlistMode = currentPlaylist.shuffleMode;
            }
            else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            }
            else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return playlistMode;
    }

    // Sets the track title text
    private void setTrackTitle(String title) {
        // statusText keeps the last title so it survives recreation through the bundle, and so the
        // Stopped handling can compare it with no_track.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    // Saves the list position and the playlist state
    private void saveListState() {
        // Stores the first fully visible row; -1, returned when no row is fully visible, is stored
        // as 0. The playback state and current index are stored too when a playlist exists.
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences settingsPreferences = getPreferences(Context.MODE_PRIVATE);
            if (settingsPreferences != null) {
                SharedPreferences.Editor settingsEditor = settingsPreferences.edit();
                if (settingsEditor != null) {
                    settingsEditor.putInt("listIndex", listIndex);
                    if (currentPlaylist != null) {
                        settingsEditor.putString("playerState", currentPlaylist.playbackState.name());
                        settingsEditor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    settingsEditor.commit();
                }
            }
        }
    }

    // Scrolls the list to the saved position
    private void restoreListIndex() {
        // Scrolls to the stored row, or to row 0 when none was saved.
        SharedPreferences settingsPreferences = getPreferences(Context.MODE_PRIVATE);
        if (settingsPreferences != null) {
            int listIndex = settingsPreferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    // Sets the track time TextView's text
    private void setTimeText(String timeText) {
        // The time view is found lazily and cached, which is also how the blink timer and the time
        // updater get their view.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * Returns whether the audio service is using this playlist
     */
    private boolean isPlaylistPlaying() {
        // True when the service's playlist isSameAs this one, whether or not audio is playing;
        // false while the service is unbound or no playlist exists.
        boolean isPlaying = false;
        if ((audioService != null) && (currentPlaylist != null)) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (currentPlaylist.isSameAs(audioPlaylist)) {
                isPlaying = true;
            }
        }
        return isPlaying;
    }

    /**
     * Returns whether the app may write system settings
     */
    private boolean canWriteSettings() {
        // Always true before Marshmallow
        boolean canWrite = Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
        // From API level M onward, Settings.System.canWrite decides.
        if (!canWrite) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                canWrite = Settings.System.canWrite(this);
            }
        }

        return canWrite;
    }

    // Returns whether the device is a phone; true if the telephony service is unavailable
    private boolean isPhoneDevice() {
        // Phone type NONE marks a device without telephony, and a missing telephony service counts
        // as a phone.
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // Returns whether external storage is mounted
    private static boolean isExternalStorageMounted() {
        // "mounted" is the value of Environment.MEDIA_MOUNTED, so read-only or absent storage
        // returns false.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    // Starts the refresh progress animation, or defers it until the menu item exists
    private void startRefreshAnimation() {
        // Expands the refresh action view. Before the menu exists, progressPending defers the
        // start to onCreateOptionsMenu.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        }
        else {
            progressPending = true;
        }
    }

    // Stops the refresh progress animation
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        progressPending = false;
    }

    // Updates the now playing views
    private void updateNowPlaying() {
        // Acts only when the service is bound and holds this playlist. The title is set from the
        // service only when the title view is not cached, a state that playTrack and onStop create
        // by clearing it. A position of -1 shows 0:00.
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    String trackTitle = audioService.getNowPlayingText();
                    setTrackTitle(trackTitle);
                }

                int currentPosition = audioService.getPosition();
                String timeText;
                if (currentPosition != -1) {
                    timeText = TimeFormatter.format(currentPosition);
                } else {
                    timeText = "0:00";
                }
                setTimeText(timeText);

                // Keep updating the time while playing
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        // Starts the once-a-second time updates; timeUpdater keeps rescheduling
                        // itself while the service plays. A pending update is removed first, so
                        // only one loop runs.
                        timeCurrentView.removeCallbacks(timeUpdater);
                        timeCurrentView.postDelayed(timeUpdater, 1000L);
                    }
                }
            }
            else {
                setTimeText("0:00");
            }

            updatePlayButtons(audioService.isPlaying());
        }
    }

    // Saves the playlist
    private void savePlaylist() {
        // The manager takes the playlist from its static current playlist, so that is set before
        // the SAVE intent starts the service.
        final Intent saveIntent = new Intent("com.ixlevan.usaflorida.Radio97925.PlaylistManager.action.SAVE",
                null, this, Radio97925_PlaylistManager.class);
        saveIntent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", "Radio97925_playlist.json");
        // Hand the playlist to the manager
        Radio97925_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(saveIntent);
    }

    // Loads the playlist
    private void loadPlaylist(long maxAge) {
        // maxAge is in milliseconds. The manager answers with PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED, and the latter leads to expandPlaylist.
        final Intent loadIntent = new Intent("com.ixlevan.usaflorida.Radio97925.PlaylistManager.action.LOAD",
                null, this, Radio97925_PlaylistManager.class);
        loadIntent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", "Radio97925_playlist.json");
        // The maximum age of the saved playlist
        loadIntent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    @Override
    public void onDelayedAdLoad() {
        // Reloads the content ad into the same layout that onCreate used.
        super.onDelayedAdLoad();

        // Load the ad
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio97925_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Whether the default handling for custom window color should be enabled
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static parentChecker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Return whether a Toolbar is enabled for this activity
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        // audio_main must provide the views that onCreate looks up, including the recycler and the
        // music_controls stub.
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}

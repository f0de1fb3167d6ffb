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
 * The activity is its own click listener for the transport buttons, and it is passed three times
 * to PlaylistAdapter in refreshPlaylistAdapter, once for each of the row click, item click and
 * context menu callbacks.
 */
public class Radio97965 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * A single static checker is shared by every instance; isParentReachable asks it about this
     * activity with the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean enabled = true;

    /**
     * Holds the last text passed to setTrackTitle. It is saved under "StatusText" and shown again
     * in onCreate. The Stopped and NOW_PLAYING_TEXT_CHANGED handlers compare it with
     * R.string.no_track to decide whether to blank the title.
     */
    private String statusText;

    /**
     * The scroll offset of the track info dialog. onSaveInstanceState reads it from the live
     * dialog, onPrepareDialog scrolls back to it, and showTrackInfo resets it to 0 for each new
     * track.
     */
    int trackInfoScrollY;
    View trackInfoView;

    /**
     * -1 means no station chosen yet; onCreate replaces it with StationNames.getDefaultId, and the
     * share actions use it for the fallback "listening to" text.
     */
    int stationId = -1;

    private AudioService audioService;
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private Playlist playlist;
    private int toolbarColor;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * A track index to start once the playlist and the service are both ready, or -1 for none. It
     * is read from the "AutoPlayTrack" extra only on a fresh start and is cleared after one
     * attempt, whether or not playback started.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Together with pendingRingtonePosition, records which sound type (1 ringtone, 2 notification,
     * 3 alarm) and which playlist row are waiting on a permission result. Both fields go back to
     * -1 once the flow ends or is declined.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtonePosition = -1;
    private CacheLoadState cacheLoadState;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playMode = PlayerType.STREAM;

    /**
     * At most one cache sync runs at a time: each audio state change cancels the previous task
     * before it starts a new one, and onStop cancels the last one.
     */
    private CacheSyncTask cacheTask;
    /**
     * The running metadata fetch for the track info dialog. Cancelling the progress dialog or
     * destroying the activity cancels it and clears it.
     */
    TrackInfoTask metadataTask;

    private MenuItem refreshMenuItem;
    /**
     * True when a refresh spinner was asked for before the refresh menu item existed.
     * onCreateOptionsMenu then shows the spinner once the item is created, and the flag is saved
     * across recreation.
     */
    private boolean refreshSpinning;
    /**
     * Decides whether the refresh item is kept in the options menu. It is set only for playlists
     * that the playlist manager expands.
     */
    private boolean needRefresh;
    /**
     * True when the resource track list needs expanding by Radio97965_PlaylistManager instead of
     * being built directly. It makes onStop save the playlist and onRestart reload it.
     */
    private boolean playlistExpandable;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause, which clears it.
     */
    private boolean configRetained;
    /**
     * Set only on a fresh, non-notification start. It asks for track 0 to play once the playlist
     * and the service are both ready, unless an explicit autoPlayTrackIndex takes precedence.
     */
    private boolean autoPlayPending;
    /**
     * One Toast is created lazily and reused by showToast, so quick mode changes replace its text
     * instead of stacking new toasts.
     */
    private Toast toast = null;
    private int toolbarThemeColor = -536870913;
    private int toolbarAccentColor = -536870913;
    /**
     * The item whose info the "getting track info" dialog (id 3) is fetching. It is parcelled
     * under "GettingTrackInfo" so that a fetch in progress counts as pending after recreation.
     */
    AudioItem pendingTrack;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    // true when the audio service is connected and bound to this activity
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is issued, before the connection callback arrives, so a second
     * onStart or playTrack does not bind again. onStop unbinds whenever this or serviceBound is
     * set.
     */
    private boolean serviceBindRequested = false;
    /**
     * Holds the return value of bindService, so a failed bind leaves it false: onStop then skips
     * the unbind and the next onStart tries again.
     */
    private boolean cacheServiceBound;
    /**
     * The ringtone, notification and alarm flags start false, so onCreateItemContextMenu adds none
     * of groups 1 to 3 and onContextItemSelected ignores them. Sharing starts enabled.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * The next visibility that the blink runnable applies to the time view; it flips on every
     * tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity, which is the main thread, so everything
     * posted to it runs on the UI thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * The display rotation captured in onCreate, or -1 if no display was returned.
     */
    private int rotation = -1;

    // Defines callbacks for audio service binding, called when connection
    // to the service starts and ends
    private ServiceConnection playerConnection = new ServiceConnection() {

        // Called when the connection is made.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service whose get() may yield null, which is
            // why the steps below check audioService before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Update the UI if the service is already playing
            syncPlayerState();

            // A service paused on this same playlist makes the elapsed time blink, just as the
            // Paused broadcast does.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, adopts this activity's playlist
                // without starting playback.
                if (svcPlaylist == null || svcPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    audioService.setAutoPlay(false);
                }
                else {
                    // When the service already holds an equivalent playlist, the activity takes
                    // over the service's instance. Both sides then share one object with the
                    // service's current index and state, and the adapter is pointed at the same
                    // object so the rows match it.
                    if (playlist.isSameAs(svcPlaylist)) {
                        playlist = svcPlaylist;

                        audioService.playerType = 3;

                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
                }

                // An explicit track index from the intent wins over autoPlayPending. Each is used
                // at most once. If the playlist is still null, both stay pending for
                // refreshPlaylistAdapter.
                // As in refreshPlaylistAdapter, autoplay starts only while the service is stopped,
                // or is paused on another playlist.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // Example: the intent carried AutoPlayTrack=2 and the service is stopped, so track
                // 2 plays and both autoplay fields are cleared. If the service is playing, nothing
                // starts but both fields are still cleared.
                if (autoPlayTrackIndex >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only called on unexpected loss. audioService is dropped and serviceBound reports
            // the service as gone; serviceBindRequested stays set, so onStop still unbinds.
            serviceBound = false;
            audioService = null;
        }
    };

    // Defines callbacks for cache service binding, called when connection
    // to the service starts and ends
    private ServiceConnection cacheConnection = new ServiceConnection() {

        // Called when the connection is made.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // cacheServiceBound is set by the bind in onStart and cleared by the unbind in onStop.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            // The cache file name is set before the background load starts.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadInBackground("Radio97965_cache.dat");

            // The adapter exists only once a playlist has been attached. If it does not exist yet,
            // refreshPlaylistAdapter hands it the cache service when it creates it.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService(cacheService);
            }
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // cacheServiceBound stays set, so onStop still unbinds the connection after an
            // unexpected loss.
            cacheService = null;
            cacheLoadState = null;
        }

    };

    // Toggles the visibility of the current time while blinking
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        // Each run shows or hides the elapsed time view and flips blinkVisible, so two runs make
        // one full on/off cycle.
        @Override
        public final void run() {
            // Before setTimeText has found the time view, each tick does nothing.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    @Override
    protected boolean getHandleCustomWindowColor() {
        // The activity applies no custom window color of its own; its colors come through
        // applyToolbarColors and onToolbarSwatchReady.
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent screen is delegated to the shared static checker with the key
        // "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The candidate parent activity classes come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The analytics title is the same string resource as the toolbar title set in onCreate.
        return getString(R.string.Radio97965_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The setup order matters: the views and the recycler come first because
        // refreshPlaylistAdapter, which may run at the end of the playlist step, needs
        // recyclerView and layoutManager.
        super.onCreate(savedInstanceState);

        // Must exist before onStart registers the three receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio97965_activity_title);

        // The control bar is inflated from radio_controls into the stub. With NO_ID the inflated
        // root keeps the id from its own layout instead of taking one from the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);

            stub.setInflatedId(ViewStub.NO_ID);
            View infl = stub.inflate();
            if (infl == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each transport button is looked up once and routed to onClick, which tells them apart by
        // view id; a button missing from the layout is skipped.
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

        // The recycler view is required: later code calls recyclerView.getAdapter() without a null
        // check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only an unset station (-1) is replaced with the default id.
        if (stationId == -1) {
            stationId = StationNames.getDefaultId(this);
        }

        // True when the track info dialog was open, or its fetch was in progress, at save time. It
        // makes the saved-playlist load below ask for max age 0 instead of one day.
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // These keys mirror the ones written in onSaveInstanceState, so each restored field
            // has a saved value to match.
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title is shown again at once; the service may later replace it through
            // syncPlayerState or a broadcast.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // The spinner, refresh and expandable flags are restored, so a recreated activity
            // rebuilds the same menu and spinner state.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoPending = false;
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The extra is honoured only on a fresh start. After recreation, such as a rotation,
            // the index is -1, so the same track is not started again.
            autoPlayTrackIndex = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Only autoplay when the activity was started fresh and not from a notification.
        autoPlayPending = (savedInstanceState == null && !fromNotification);

        // There are three paths. If the manager is busy, its broadcast will deliver the playlist.
        // If the list must be expanded, the saved copy is loaded. Otherwise the playlist is built
        // synchronously from resource arrays.
        if (!Radio97965_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio97965_track_types, R.array.Radio97965_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // 86400000 ms is 24 hours (24 × 60 × 60 × 1000). When the track info dialog is
                // open or pending, 0 is passed instead.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            }
            else {
                // The non-expandable path builds the playlist in place from the resource arrays
                // and the path. refreshPlaylistAdapter then attaches it and may start autoplay if
                // the service is already bound.
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.path = "Radio97965/radio_playlist_48";
                Playlist.PlaylistExpander withResources = pe.addTracks(this,
                        R.array.Radio97965_track_files,
                        R.array.Radio97965_track_titles,
                        R.array.Radio97965_track_descriptions,
                        R.array.Radio97965_track_types);
                withResources.source = Playlist.PlaylistSource.AUTOMATIC;
                withResources.shuffleMode = getShuffleMode();
                withResources.repeatMode = Playlist.RepeatMode.OFF;
                withResources.ownerClassName = getClass().getName();
                playlist = withResources.build();
                refreshPlaylistAdapter();
            }
        }
        else {
            // PlaylistManager is either loading a file
            // or it is expanding a playlist.
            if (savedInstanceState == null) {
                // On a fresh start the flags are worked out from the resources; after recreation
                // the restored values are kept.
                needRefresh = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio97965_track_types, R.array.Radio97965_track_files);
            }

            // While expanding, the spinner is requested; if the menu is not created yet,
            // showRefreshSpinner leaves refreshSpinning set for onCreateOptionsMenu.
            if (Radio97965_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // The hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Only the current rotation is read here and stored in the rotation field.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 tells applyToolbarColors to take the text color from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen saves the first fully visible row and the playlist's state, so
        // restoreScrollPosition can return to that row.
        saveScrollPosition();
        configRetained = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress; the next onPause clears it again.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item is written only while a fetch is pending, and onCreate treats its presence as
        // pending track info.
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is open. If it is not
        // written, onCreate's getInt falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // The spinner request is saved so that a spinner asked for before the menu existed
        // survives recreation.
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * -1 means no color was given, so the text color of the toolbar theme is used (if that theme
     * attribute resolves). The chosen color then tints the play, pause and stop icons and colors
     * the title and time texts.
     */
    private void applyToolbarColors(int swatchColor) {
        if (swatchColor == -1) {
            int themeAttrId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeAttrId != 0) {
                toolbarThemeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeAttrId));
            }
        }
        else {
            toolbarThemeColor = swatchColor;
        }

        // The accent starts as the theme color and is replaced only when the toolbar theme
        // attribute resolves.
        toolbarAccentColor = toolbarThemeColor;

        int themeAttrId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeAttrId != 0) {
            toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeAttrId),
                    toolbarThemeColor);
        }

        ImageView ib = (ImageView) findViewById(R.id.play);
        if (ib != null) {
            ib.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        ib = (ImageView) findViewById(R.id.pause);
        if (ib != null) {
            ib.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(toolbarThemeColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(toolbarThemeColor);
        }
        ib = (ImageView) findViewById(R.id.stop);
        if (ib != null) {
            ib.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int themeColor) {
        // A swatch of -1 leaves the control bar background as it is; any other value becomes its
        // background color.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(toolbarColor);
            }
        }

        // The theme color comes last and may itself be -1, which falls back to the theme lookup.
        applyToolbarColors(themeColor);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type preference is read again on every start, so changes made elsewhere take
        // effect here.
        playMode = PodcastPreferences.getPlayerType(this);

        // Bind to the service
        if (!serviceBound && !serviceBindRequested) {
            // Set before bindService so that an overlapping start or playTrack does not issue a
            // second bind. The same intent carries PLAYER_TYPE 3, the value written to
            // audioService.playerType throughout.
            serviceBindRequested = true;

            Intent intent = new Intent("com.ixlevan.usaflorida.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 3);
            this.bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound) {
            // bindService's result is stored, so a failed bind is retried on the next onStart and
            // is never unbound.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null, and onStop
        // unregisters it and sets the field back to null, so each start/stop pair registers it
        // once.
        if (audioReceiver == null) {
            IntentFilter ifilter = new IntentFilter("com.ixlevan.usaflorida.broadcast.STATE_CHANGED");
            ifilter.addAction("com.ixlevan.usaflorida.broadcast.NOW_PLAYING_TEXT_CHANGED");
            ifilter.addAction("com.ixlevan.usaflorida.broadcast.POSITION_CHANGED");
            ifilter.addAction("com.ixlevan.usaflorida.broadcast.TRACK_CHANGED");
            ifilter.addAction("com.ixlevan.usaflorida.broadcast.ERROR");
            ifilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, ifilter);
            }
        }

        // Listens for the two ringtone service broadcasts, the success and the error action.
        if (ringtoneReceiver == null) {
            IntentFilter rfilter = new IntentFilter(
                    "com.ixlevan.usaflorida.SetRingtoneService.RINGTONE_SET");
            rfilter.addAction("com.ixlevan.usaflorida.SetRingtoneService.ERROR");
            rfilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, rfilter);
            }
        }

        // Listens for the loaded, not loaded, saved, expanded and error broadcasts from the
        // playlist manager.
        if (playlistReceiver == null) {
            IntentFilter ifilter = new IntentFilter(
                    "com.ixlevan.usaflorida.Radio97965.PlaylistManager.broadcast.PLAYLIST_LOADED");
            ifilter.addAction("com.ixlevan.usaflorida.Radio97965.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            ifilter.addAction("com.ixlevan.usaflorida.Radio97965.PlaylistManager.broadcast.PLAYLIST_SAVED");
            ifilter.addAction("com.ixlevan.usaflorida.Radio97965.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            ifilter.addAction("com.ixlevan.usaflorida.Radio97965.PlaylistManager.broadcast.ERROR");
            ifilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, ifilter);
            }
        }

        // If the service is already connected, this refreshes the controls at once; otherwise the
        // connection callback does it later.
        syncPlayerState();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding one.
        if (playlistExpandable
                && !Radio97965_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The cache task is cancelled so its onPostExecute skips the adapter refresh after the
        // activity has stopped.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A pending bind is unbound too. Resetting both flags lets the next onStart bind again.
        if (serviceBound || serviceBindRequested) {
            // Unbinding covers a connection that has not arrived yet, and both flags are reset so
            // the next onStart binds afresh.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Blinking stops, which restores the time view, and pending progress ticks posted on the
        // time view are removed.
        stopBlinking();
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }

        // Both views are looked up again on next use. With a null trackTitleView, syncPlayerState
        // also writes the title again.
        trackTitleView = null;
        seekBar = null;

        // The spinner is collapsed and its pending flag cleared, since the menu may be rebuilt
        // before the next expand.
        hideRefreshSpinner();
    }

    @Override
    public void onDestroy() {
        // A running metadata fetch is cancelled and its pending item dropped, so no track info
        // dialog is shown for a destroyed activity.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrack = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Clicks are routed by view id. Play, pause and stop go through the service's actions, while
     * prev and next move either the service or only the local index, depending on who is playing
     * this playlist.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // Play gives the service this playlist first, then starts at the playlist's
                    // current index, or at 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent play = new Intent(audioService.getPlayAction(), null, this, audioService
                            .getClass());
                    play.putExtra("com.ixlevan.usaflorida.extra.TRACK_INDEX", playlist != null
                            ? playlist.getCurrentIndex() : 0);
                    play.putExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 3);
                    startService(play);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // When the service is playing this playlist, the service moves to the previous
                // track. Otherwise only the local current index moves and the rows are redrawn to
                // show the new selection.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                // Next mirrors prev; the local move passes AdvanceReason.MANUAL.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE. It reads the playlist's mode, or the
                // default when there is no playlist, and the toast text reflects the new mode.
                if ((playlist != null ? playlist.shuffleMode : getShuffleMode()) == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Each click cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
                // Without a playlist the cycle starts from OFF, so the first click selects
                // ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When sharing is enabled the share item is pinned to the action bar with its icon;
        // otherwise it is removed from the menu.
        if (shareMenuEnabled) {
            MenuItem miShare = menu.findItem(R.id.share);
            if (miShare != null) {
                miShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (miShare != null) {
                    miShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    miShare.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for an expandable playlist, and a spinner requested before
        // the menu existed is shown now. Otherwise refreshMenuItem is null, so the spinner methods
        // only track the flag.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                showRefreshSpinner();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.ShuffleMode shuffleMode = null;
        Playlist.RepeatMode repeatMode = null;

        // Each case sets handled. Unhandled items, and the two shuffle items, whose handled stays
        // false after they run, are passed on to super.onOptionsItemSelected.
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // The scroll position is saved before expanding, because the expanded playlist
            // restores it when refreshPlaylistAdapter runs.
            case R.id.refresh: {
                saveScrollPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_off: {
                // The repeat items do nothing, and are passed to super, when there is no playlist.
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                else {
                    handled = false;
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            }
            case R.id.share: {
                // The share text is built in order of preference: the service's now-playing title
                // plus the URI of a remote current item, then the local current item's text, and
                // finally "listening to" with the station name.
                String nowPlayingText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a title.
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {

                        nowPlayingText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to,
                            StationNames.getName(Radio97965.this, stationId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        return handled ? true : super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the playlist position and the group id carries the action, as set up
        // in onCreateItemContextMenu.
        int position = item.getItemId();
        if (position == View.NO_ID) {
            return super.onContextItemSelected(item);
        }
        int group = item.getGroupId();
        Intent intent;
        int requestCode;
        PendingIntent autoPlayIntent;
        AudioItem audioItem;
        // The group id selects the action and the item id gives the row. Groups 1 to 3 first need
        // WRITE_SETTINGS on API 23 and later; when it is missing, the system settings screen is
        // opened and the request continues in onActivityResult.
        switch (group) {
            case 1: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, position);
                    }
                    else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            }
            case 2: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, position);
                    }
                    else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            }
            case 3: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, position);
                    }
                    else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            }

            case 4: {
                // The row's own text is used, falling back to the station name. A missing playlist
                // or row shows an error toast instead of a chooser.
                if (shareEnabled) {
                    intent = null;
                    String nowPlayingText = "";
                    if (playlist != null) {
                        AudioItem chosenItem = playlist.getItem(position);
                        if (chosenItem != null) {
                            nowPlayingText = buildNowPlayingText(chosenItem);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to,
                                        StationNames.getName(Radio97965.this, stationId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }

            case 6: {
                // The item is stashed and dialog 3 is shown; onPrepareDialog for id 3 starts the
                // fetch for pendingTrack.
                if (this.playlist != null) {
                    AudioItem chosenItem = this.playlist.getItem(position);
                    if (chosenItem != null) {
                        this.pendingTrack = chosenItem;
                        this.showDialog(3);
                    }
                }
                break;
            }

            // Only remote, non-live items can be downloaded. A PLAY intent for this row is wrapped
            // in a PendingIntent and handed to the cache download together with autoPlay true. The
            // intent also carries a second PendingIntent that loads the saved playlist file.
            case 11: {
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isRemote()
                            && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator, so it
                        // does not match one made earlier.
                        requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        boolean autoPlay = true;
                        String url = audioItem.uri;
                        String title = audioItem.title;
                        intent = new Intent("com.ixlevan.usaflorida.audio.action.PLAY", null, this,
                                AudioService.class);
                        intent.putExtra("com.ixlevan.usaflorida.extra.TRACK_INDEX", position);
                        intent.putExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            intent.putExtra("com.ixlevan.usaflorida.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        String playlistActionPrefix = Radio97965_PlaylistManager
                                .getActionPrefix();
                        intent.putExtra("com.ixlevan.usaflorida.extra.PLAYLIST_MANAGER_PREFIX",
                                playlistActionPrefix);

                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.ixlevan.usaflorida.extra.TITLE", title);
                        }

                        Intent requestIntent = Radio97965_PlaylistManager.createLoadIntent(this,
                                "Radio97965_playlist.json");
                        intent
                                .putExtra(
                                        "com.ixlevan.usaflorida.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent
                                                .getService(this, IdGenerator.next(),
                                                        requestIntent, 0));

                        autoPlayIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (autoPlayIntent != null) {
                            // With the cache service bound, the download is started directly.
                            // Otherwise a DOWNLOAD intent with the same URI, autoplay flag and
                            // PendingIntent starts the cache service.
                            if (cacheService != null) {
                                cacheService.startDownload(url, false, autoPlay,
                                        autoPlayIntent);
                            }
                            else {
                                intent = new Intent(
                                        "com.ixlevan.usaflorida.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);

                                intent.putExtra("com.ixlevan.usaflorida.extra.FROM_URI", url);
                                intent.putExtra("com.ixlevan.usaflorida.extra.AUTOPLAY", autoPlay);
                                intent.putExtra(
                                        "com.ixlevan.usaflorida.extra.AUTOPLAY_INTENT",
                                        autoPlayIntent);
                                startService(intent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            // Shown when PendingIntent.getService returned null.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            // A plain download with no autoplay, using the same remote, non-live filter as group
            // 11.
            case 12: {
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isRemote()
                            && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri);
                        }
                        else {
                            intent = new Intent(
                                    "com.ixlevan.usaflorida.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlevan.usaflorida.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.ixlevan.usaflorida.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            // Cancelling needs the cache service to be bound; otherwise nothing happens.
            case 13: {
                if (this.playlist != null && this.cacheService != null) {
                    audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        this.cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }

            case 14:
            case 15: {
                // Groups 14 and 15 both start the chosen row.
                playTrack(position);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case 16: {
                // Pausing applies only when this row is the service's current index on this same
                // playlist; other rows are left alone.
                if (audioService != null && this.playlist != null
                        && this.playlist.isSameAs(audioService.getPlaylist())
                        && this.playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;

                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                }
                break;
            }

            case 17: {
                if (audioService != null && this.playlist != null
                        && this.playlist.isSameAs(audioService.getPlaylist())
                        && this.playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;

                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                break;
            }

            // When the row is the service's current track on this playlist, the service is reset.
            // In every case where a cache service exists, the row's cache entry integer is set to
            // 0. Rows are redrawn only if something changed.
            case 18: {
                if (audioService != null && this.playlist != null) {
                    boolean needUpdate = false;
                    if (this.playlist.isSameAs(audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;

                        audioService.setAutoPlay(false);
                        audioService.reset();
                        if (cacheService != null) {
                            cacheService.setEntryInt(this.playlist.getUri(position), 0);
                        }
                        needUpdate = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setEntryInt(this.playlist.getUri(position), 0);
                        needUpdate = true;
                    }

                    if (needUpdate) {
                        RecyclerView.Adapter adapter = this.recyclerView
                                .getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Deletion goes through the bound cache service, or else through a DELETE intent that
            // starts it.
            case 19: {
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteEntry(audioItem.uri);
                        }
                        else {
                            intent = new Intent(
                                    "com.ixlevan.usaflorida.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlevan.usaflorida.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            default: {
                return super.onContextItemSelected(item);
            }
        }
        // Every handled group reports true, even when a guard skipped the action.
        return true;
    }

    /**
     * Each entry stores the row position as its item id and its action as the group id, which
     * onContextItemSelected reads back. Rows outside the playlist get no menu.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs telephony; notification and alarm depend only on their
        // flags.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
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

    /**
     * Acts only while the service is on this activity's playlist; broadcasts about any other
     * playlist are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.ixlevan.usaflorida.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must hold the name of a PlaybackState constant; valueOf throws
                // for a null or unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(intent
                        .getStringExtra("com.ixlevan.usaflorida.extra.STATE"));
                intent.getIntExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 0);
                switch (state) {
                    // Preparing shows the service's title and the pause button, stops blinking and
                    // resets the progress to 0:00.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }
                    // Playing resyncs the controls, which also restarts the one-second progress
                    // updates.
                    case Playing: {
                        syncPlayerState();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    // Paused shows the play button and makes the elapsed time blink.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }
                    // The seek bar is looked up again because onStop clears it. The title is
                    // blanked unless it already shows the no_track placeholder.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    default:
                        break;
                }
                // Rows are redrawn after every state change so they show the new state, and the
                // cache records follow it too.
                if (cacheService != null) {
                    // Each state change replaces any running cache sync with a new one that reads
                    // the latest service state.
                    if (cacheTask != null) {
                        cacheTask.cancel(true);
                    }
                    cacheTask = new CacheSyncTask();
                    cacheTask.radio = Radio97965.this;
                    cacheTask.execute();
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.ixlevan.usaflorida.broadcast.POSITION_CHANGED".equals(action)) {
                // The time text follows the position in both branches; the seek bar moves only if
                // it is present.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.ixlevan.usaflorida.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    int position = intent.getIntExtra("com.ixlevan.usaflorida.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.ixlevan.usaflorida.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the no_track placeholder. Real text is blanked while the
                // service is stopped and the title shows something other than no_track.
                String nowPlayingText = intent.getStringExtra("com.ixlevan.usaflorida.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {

                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.ixlevan.usaflorida.broadcast.TRACK_CHANGED".equals(action)) {

            }
            else if ("com.ixlevan.usaflorida.broadcast.ERROR".equals(action)) {
                // Error messages are shown in place of the track title.
                String error = intent.getStringExtra("com.ixlevan.usaflorida.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Applies playlists that the manager delivers. A loaded or expanded playlist replaces the
     * current one, a failed load falls back to expanding, and an expand error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            PlaylistStatus status;
            String statusString;
            if ("com.ixlevan.usaflorida.Radio97965.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Only hand the new playlist to the service if it was playing this one (or none).
                boolean playServicePlaylist = (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist)));

                // Every delivered playlist starts with repeat off and the current shuffle default.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio97965_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service's index is matched first so that the adapter shows the right
                    // current row. The playlist is then saved again and, if the service was on the
                    // old one, handed to the service.
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistAdapter();

                    savePlaylist();

                    // The flag was computed before the playlist field changed, so it compares the
                    // service with the old playlist.
                    if (playServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    syncPlayerState();
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            else if ("com.ixlevan.usaflorida.Radio97965.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so build one from the resources.
                expandPlaylist();
            }
            else if ("com.ixlevan.usaflorida.Radio97965.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // This uses the same hand-over rule as the loaded case. No save is issued here,
                // since expandPlaylist asks the manager to save after expanding.
                boolean playServicePlaylist = (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio97965_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistAdapter();

                    if (playServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner is hidden even when the manager returned no playlist.
                hideRefreshSpinner();
            }
            else if ("com.ixlevan.usaflorida.Radio97965.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            }
            else if ("com.ixlevan.usaflorida.Radio97965.PlaylistManager.broadcast.ERROR".equals(action)) {
                statusString = intent
                        .getStringExtra("com.ixlevan.usaflorida.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The STATUS extra must name a PlaylistStatus constant, otherwise valueOf
                    // throws; only ERROR_EXPANDING needs a response.
                    status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Runs the cache reconciliation off the UI thread, reading the activity's fields through
     * radio, and returns whether the rows need redrawing. onPostExecute then notifies the adapter
     * on the UI thread unless the task was cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio97965 radio;

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean requestRefresh = false;
            Playlist playlist = radio.playlist;
            AudioService audioService = radio.audioService;
            // Nothing is done, and false is returned, without both a playlist and a cache service.
            if (playlist != null && radio.cacheService != null) {
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (audioService != null) {
                    boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // The current item comes from the service only when it plays this playlist;
                    // otherwise each item is compared with AudioItem.empty().
                    AudioItem currentItem = (playingPlaylist
                            ? audioService.getCurrentItem() : AudioItem.empty());
                    String itemUri;
                    AudioItem item;
                    int itemCount = playlist.size();
                    boolean isCurrent;

                    for (int i = 0; i < itemCount; ++i) {
                        // Cancellation is checked at each row, so a newer task can stop the old
                        // one partway through.
                        if (isCancelled()) {
                            break;
                        }
                        item = playlist.getItem(i);
                        if (item != null) {
                            itemUri = item.uri;
                            isCurrent = item.isSameAs(currentItem);
                        }
                        else {
                            continue;
                        }
                        // Only entries known to the cache are checked. A pinned entry whose file
                        // is missing loses its flag. A DOWNLOADED entry has its flag set when the
                        // file exists, and otherwise goes back to NONE.
                        if (radio.cacheService.isLoaded(itemUri)) {
                            CacheItem cacheItem = radio.cacheService.getCacheItem(itemUri);
                            if (cacheItem.pinned) {
                                // radio.cacheService is read again at each check, since the
                                // service can be dropped while the loop runs.
                                boolean itemExists =
                                        (radio.cacheService != null
                                                && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0
                                                && new File(radio.cacheService.getLocalPath(
                                                cacheItem.fileName)).exists());
                                if (!itemExists) {
                                    radio.cacheService.setEntryFlag(itemUri, false);
                                    requestRefresh = true;
                                }

                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A file counts as present only with a non-empty local path that
                                // exists on disk.
                                boolean itemExists =
                                        (radio.cacheService != null
                                                && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0
                                                && new File(radio.cacheService.getLocalPath(
                                                cacheItem.fileName)).exists());
                                if (itemExists) {
                                    radio.cacheService.setEntryFlag(itemUri, true);
                                }
                                else {
                                    radio.cacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
                                }
                                requestRefresh = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // A QUEUED remote, non-live entry starts downloading only while
                            // NetworkState allows downloads.
                            if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                // Request background downloading through the cache service
                                if (item.isRemote() && !item.type.isLiveStream()) {
                                    radio.cacheService.download(item.uri);
                                }
                            }
                            else if (state == CacheItem.CacheState.PLAYING
                                    || state == CacheItem.CacheState.STREAMING) {
                                if (!playingPlaylist || !isCurrent) {
                                    radio.cacheService.setStatus(itemUri, CacheItem.CacheState.STOPPED);
                                    requestRefresh = true;
                                }
                            }
                        }

                        // The current item's status follows the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused, and unchanged otherwise.
                        if (playingPlaylist && isCurrent) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    radio.cacheService.setStatus(itemUri, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    radio.cacheService.setStatus(itemUri, CacheItem.CacheState.PLAYING);
                                }
                                requestRefresh = true;
                            }
                            else if (audioService.isPaused()) {
                                radio.cacheService.setStatus(itemUri, CacheItem.CacheState.PAUSED);
                                requestRefresh = true;
                            }
                        }
                    }
                }
                else {
                    // Without an audio service only the file checks run; playback states are left
                    // as they are.
                    String itemUri;
                    AudioItem item;
                    int itemCount = playlist.size();

                    for (int i = 0; i < itemCount; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        item = playlist.getItem(i);
                        if (item != null) {
                            itemUri = item.uri;
                        }
                        else {
                            continue;
                        }

                        if (radio.cacheService.isLoaded(itemUri)) {
                            CacheItem cacheItem = radio.cacheService.getCacheItem(itemUri);
                            if (cacheItem.pinned) {
                                boolean itemExists = (radio.cacheService != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0
                                        && new File(radio.cacheService
                                        .getLocalPath(cacheItem.fileName))
                                        .exists());
                                if (!itemExists) {
                                    radio.cacheService.setEntryFlag(itemUri, false);
                                    requestRefresh = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean itemExists = (radio.cacheService != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0
                                        && new File(radio.cacheService
                                        .getLocalPath(cacheItem.fileName))
                                        .exists());
                                if (itemExists) {
                                    radio.cacheService.setEntryFlag(itemUri, true);
                                }
                                else {
                                    radio.cacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
                                }
                                requestRefresh = true;
                            }
                        }
                    }
                }
            }
            else if (playlist != null) {
                AudioCacheService service = radio.cacheService;
            }
            return requestRefresh;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is the Boolean from doInBackground. A cancelled task, or one with nothing
            // to change, skips the redraw.
            boolean needRefresh = (Boolean) result;
            if (!isCancelled() && needRefresh && radio.recyclerView != null) {
                RecyclerView.Adapter adapter =
                        radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private static String getAnalyticsEventName() {
        // Produces "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Maps a RingtoneManager type to its label: TYPE_ALARM (4) gives alarm_sound, TYPE_RINGTONE
     * ringtone and TYPE_NOTIFICATION notification_sound. Any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        int msgId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    msgId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    msgId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException(
                            "Invalid type: ".concat(String.valueOf(ringtoneType)));
            }
        }
        else {
            msgId = R.string.alarm_sound;
        }

        return getString(msgId);
    }

    /**
     * Checks in order: external storage mounted, a valid row, not a live stream, and telephony for
     * the ringtone type. Only then is SetRingtoneService started with the item, the playlist
     * folder and the type; each failed check shows its own toast.
     */
    private void setRingtone(int position, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(Radio97965.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = (playlist.isValidIndex(position)
                    ? playlist.getItem(position) : null);
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(Radio97965.this,
                            getString(R.string.unable_to_set_live_stream,
                                    getRingtoneTypeLabel(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                }
                else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(Radio97965.this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                }
                else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.ixlevan.usaflorida.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.ixlevan.usaflorida.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.ixlevan.usaflorida.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
            }
            else {
                Toast.makeText(Radio97965.this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(Radio97965.this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    private boolean canWriteSettings() {
        boolean hasPermission = true;
        // Before API 23 the permission is granted at install, so the result is true.
        if (Build.VERSION.SDK_INT >= 23) {
            hasPermission = Settings.System.canWrite(this);
        }
        return hasPermission;
    }

    /**
     * The request code is 1, 2 or 3 (ringtone, notification, alarm). It is reused as the
     * permission request code so onRequestPermissionsResult can map the result back.
     */
    private void setRingtoneWithPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingRingtonePosition = position;
        // Without storage permission, either a rationale dialog runs first or the system request
        // is made at once. In both cases the pending fields stay set for
        // onRequestPermissionsResult, and the method returns without setting a sound.
        if (ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio97965.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRingtonePosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRingtonePosition = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Request codes 1, 2 and 3 map to ringtone types 1, 2 and 4
        switch (requestCode) {
            case 1: {
                setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                setRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            }
            default: {
                break;
            }
        }
        // The pending fields are cleared only on the path that set the sound directly.
        pendingRequestCode = -1;
        pendingRingtonePosition = -1;
    }

    /**
     * The pending fields are stored before the confirm dialog opens. OK opens the system
     * write-settings screen with request code 50, which onActivityResult handles; any other button
     * or a cancel clears them.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingRingtonePosition = position;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the write-settings page for this app.
                                intent.setData(Uri.parse("package:com.ixlevan.usaflorida"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            default:
                                pendingRequestCode = -1;
                                pendingRingtonePosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtonePosition = -1;
                    }
                });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        // Request codes 1, 2 and 3 become ringtone types 1, 2 and 4. The position comes from
        // pendingRingtonePosition as stored before the request.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtone(pendingRingtonePosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtone(pendingRingtonePosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtone(pendingRingtonePosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending fields are cleared for every result, including a denial.
        pendingRequestCode = -1;
        pendingRingtonePosition = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        // 50 is the request code of the write settings screen
        if (requestCode == 50) {
            // Example: after the user returns with write access for request 2 on row 5,
            // setRingtoneWithPermission(2, 5) runs again and goes on to the storage check. Without
            // access, the pending fields are dropped.
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtonePosition != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingRingtonePosition);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingRingtonePosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists reload on restart: EXPANDED asks for a new expansion and SAVED
        // loads the file with a one-day max age.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio97965_PlaylistManager
                    .readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Without a menu item, the request is remembered in refreshSpinning for onCreateOptionsMenu;
     * with one, the item expands at once.
     */
    private void showRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        }
        else {
            refreshSpinning = true;
        }
    }

    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    private void startBlinking() {
        if (blinkTask != null) {
            blinkTask.start();
        }
    }

    /**
     * Nothing happens until the time view exists; when blinking stops, the view is made visible so
     * it does not stay hidden.
     */
    private void stopBlinking() {
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Example: title T, artist R, year Y and a playable URI U give "T (R, Y) U", wrapped in
     * R.string.listening_to. With no title, only the URI is used, and with neither, the result is
     * empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                String text = title;
                // Parts are joined in the order album, artist, year. Example: no album, artist A
                // and year Y give "T (A, Y)"; with none of the three the text is just "T".
                if (hasAlbum || hasArtist || hasYear) {
                    text = title + " (";
                    if (hasAlbum) {
                        text += (album);
                        if (hasArtist) {
                            text += (", " + artist);
                        }
                        if (hasYear) {
                            text += (", " + year);
                        }
                    }
                    else if (hasArtist) {
                        text += (artist);
                        if (hasYear) {
                            text += (", " + year);
                        }
                    }
                    else if (hasYear) {
                        text += (year);
                    }
                    text += ")";
                }
                if (item.isRemote()) {
                    // Remote items get their URI appended after a space; local items use the text
                    // alone.
                    nowPlayingText = (text.length() > 0 ? text + " " : text) + item.uri;
                }
                else {
                    nowPlayingText = text;
                }
            }
            else {
                // Without a title only the URI is used, and an empty URI leaves the result empty.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }
        return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
    }

    /**
     * Null or empty text is ignored; otherwise the one reused toast gets the new text and is
     * shown.
     */
    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    private boolean hasTelephony() {
        TelephonyManager telMgr =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // A missing TelephonyManager counts as having telephony, so only a phone type of NONE
        // reports false.
        return (telMgr == null || (telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * The mode is written to both the local playlist and the service's playlist, so whichever is
     * playing follows it. It is also stored under "PLAYLIST_MODE", and an optional toast is shown.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service receives the mode through its setter, the local playlist through its field, and
     * the choice is stored under "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service holds this very object, no index repair is needed. When it
                // holds an unrelated playlist, the method returns and the service keeps it.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if its item matches the service's
                    // current item. Otherwise the current item is searched for in the new
                    // playlist, first by item and then by URI. Example: the item sits at index 4
                    // in the new list, so index 4 becomes current; a miss gives -1 and leaves the
                    // index unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist also takes over the service's playback state.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only while playing this playlist; in every other case the play
        // button shows.
        isPlaying = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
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

    /**
     * The index is set first, even without a service. Playback starts only when the adapter has an
     * item at that position and the service is connected.
     */
    private void playTrack(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;

            audioService.setAutoPlay(false);
            Intent play = new Intent(audioService.getPlayAction(), null, this, audioService
                    .getClass());
            play.putExtra("com.ixlevan.usaflorida.extra.TRACK_INDEX", position);
            startService(play);

            // The title view is cleared so that syncPlayerState writes the new title.
            trackTitleView = null;
            // If not yet bound, the play intent itself is bound, and the connection callback syncs
            // the controls once it arrives.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(play, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            // Update the UI if the service is already playing
            syncPlayerState();
        }
    }

    /**
     * The text is kept in statusText even when the view is not found, so it can be saved and
     * restored.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private void setTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Refreshes the controls only while the service is on this playlist. It writes the title only
     * when the title view has not been looked up. It then shows the position (or 0:00 for -1 or no
     * track) and starts the one-second updater if playing.
     */
    private void syncPlayerState() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        // Any earlier tick is removed before a new one is posted, so at most one
                        // updater is queued on this view.
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
            else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Each run shows the service's position and posts itself again after 1000 ms while the service
     * plays. It posts on the seek bar when that exists and on the time view otherwise, and the
     * chain stops once playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // re-run this Runnable to update the time
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // re-run this Runnable to update the time
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Asks the manager to load the saved playlist file, passing the max age. The outcome returns
     * as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        final Intent intent = new Intent("com.ixlevan.usaflorida.Radio97965.PlaylistManager.action.LOAD", null,
                this, Radio97965_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", "Radio97965_playlist.json");
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    private void savePlaylist() {
        final Intent intent = new Intent("com.ixlevan.usaflorida.Radio97965.PlaylistManager.action.SAVE", null,
                this, Radio97965_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", "Radio97965_playlist.json");
        // The playlist is handed over through the manager's static holder before the SAVE service
        // starts.
        Radio97965_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Seeds the manager with a playlist built from the path alone, then passes the resource array
     * ids for it to expand, with a request to save afterwards. The result returns as
     * PLAYLIST_EXPANDED, and the spinner shows meanwhile.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixlevan.usaflorida.Radio97965.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio97965_PlaylistManager.class);

        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.path = "Radio97965/radio_playlist_48";
        pe.source = Playlist.PlaylistSource.AUTOMATIC;
        pe.shuffleMode = getShuffleMode();
        pe.repeatMode = Playlist.RepeatMode.OFF;
        pe.ownerClassName = getClass().getName();
        Radio97965_PlaylistManager
                .setCurrentPlaylist(pe.build());

        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio97965_track_files);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio97965_track_titles);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio97965_track_descriptions);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio97965_track_types);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", "Radio97965_playlist.json");
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshSpinner();
    }

    /**
     * Creates the adapter on first use, or else points it at the current playlist. It then
     * restores the saved scroll row and, if the service is bound, consumes the pending autoplay
     * request.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio97965));
            ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(cacheService);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            // An explicit index beats autoPlayPending. Example: index 3 with the service paused on
            // another playlist plays track 3, while a service playing anything blocks it; either
            // way both fields are cleared.
            if (autoPlayTrackIndex >= 0) {
                boolean playServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Autoplay starts only while the service is stopped, or is paused on another
                // playlist.
                if (audioService.isStopped()
                        || (audioService.isPaused() && !playServicePlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }

                autoPlayTrackIndex = -1;
            }
            else {
                // With no autoplay pending, it returns at once; the flag is already false.
                if (!autoPlayPending) {
                    return;
                }
                boolean playServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !playServicePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private SharedPreferences getAudioPreferences() {
        // The audio preferences are stored under a fixed, private name shared by the shuffle and
        // repeat settings.
        return getSharedPreferences("com.ixlevan.usaflorida.AudioActivity",
                MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The local variable starts as SEQUENTIAL, so that is what the method returns.
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                }
                else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the row saved under "listIndex" in this activity's preferences, or to row 0 if
     * none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    private void saveScrollPosition() {
        if (layoutManager != null) {
            // With no fully visible row (NO_POSITION), row 0 is saved. The playlist's state and
            // current index are stored next to it.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // The comparison uses isSameAs, so an equivalent playlist counts as "this playlist" even
        // when it is a different object.
        return (audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist()));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {

            // Track info
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so the dialog is not
                                // restored after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            // Getting track info
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch, drops the pending item
                        // and removes the dialog, so the next showDialog(3) builds a new one.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        switch (dialogId) {
            case 2: {
                // Fills the title, using a placeholder when it is empty. Each of artist, album,
                // year, stream status and description is shown with its heading and rule only when
                // non-empty, and hidden otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv;
                    tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        tv.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0
                                ? this.trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View heading, hr;
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    hr = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (hr != null) {
                            hr.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(this.trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (hr != null) {
                            hr.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    hr = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (hr != null) {
                            hr.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(this.trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (hr != null) {
                            hr.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    hr = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (hr != null) {
                            hr.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(this.trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (hr != null) {
                            hr.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    hr = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (hr != null) {
                            hr.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(this.trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (hr != null) {
                            hr.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    hr = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (hr != null) {
                            hr.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(this.trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            // The saved offset is applied in a posted runnable, after the
                            // description has been laid out.
                            final ScrollView scrollView = (ScrollView) trackInfoView
                                    .findViewById(R.id.scrollview);
                            if (scrollView != null) {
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
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (hr != null) {
                            hr.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case 3: {
                // Picks a fetcher by item kind: a live stream uses StreamInfoTask, an asset uses
                // AssetMetadataTask, and anything else uses StreamMetadataTask. Each records
                // metadataTask so it can be cancelled.
                AudioItem audioItem = pendingTrack;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // A live stream is fetched only when its URL differs from lastBadUrl.
                        // Otherwise the dialog opens at once with empty info.
                        if (isNewMetadataUrl(audioItem.uri)) {
                            pendingTrack = audioItem;
                            TrackLoadCallback trackInfoSuccessCallback = new TrackLoadCallback(this, audioItem);
                            StreamInfoTask task = new StreamInfoTask(trackInfoSuccessCallback);
                            metadataTask = task;
                            task.execute(new String[]{audioItem.uri});
                        }
                        else {
                            showTrackInfo(audioItem, TrackInfo2.empty());
                        }
                    }
                    else {
                        pendingTrack = audioItem;
                        TrackInfoCallback trackInfoSuccessCallback =
                                new TrackInfoDialogCallback(this, audioItem);
                        if (audioItem.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(trackInfoSuccessCallback);
                            metadataTask = task;

                            try {
                                String assetPath = audioItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Example: folder "F" and uri "a.mp3" give "F/a.mp3"; a null or
                                // empty folder leaves the uri as it is.
                                String path = (folder != null && !"".equals(folder))
                                        ? folder + "/" + assetPath : assetPath;
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                metadataTask = null;
                                pendingTrack = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new TrackInfoFallbackRunnable(this, audioItem));
                                }
                            }
                        }
                        else {
                            StreamMetadataTask task = new StreamMetadataTask(trackInfoSuccessCallback);
                            metadataTask = task;
                            task.execute(new String[]{audioItem.uri});
                        }
                    }
                }
                else {
                    // With nothing pending, the progress dialog is removed, with a toast.
                    if (uiHandler != null) {
                        uiHandler.post(new TrackInfoErrorRunnable(this));
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Clears the fetch state at once, then posts to uiHandler to replace the progress dialog with
     * the filled info dialog, whatever thread called it.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        metadataTask = null;
        pendingTrack = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    // The new dialog starts at the top instead of at the previous track's offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewMetadataUrl(item.uri);
                }
            });
        }
    }

    private void fillTrackInfo(AudioItem item, TrackInfo2 info) {
        String liveStatus;
        // TrackInfo2.empty() is compared by identity.
        if (info != null && info != TrackInfo2.empty()) {
            String newLine = System.getProperty("line.separator");
            // Example: item title "S" and song title "N" give "S", two line separators, then "N".
            trackInfoTitle = (info.getSongTitle().length() > 0
                    ? item.title + newLine + newLine + info.getSongTitle()
                    : item.title);
            // Example: an online stream gives lines for the online status, current and unique
            // listeners, peak listeners, max listeners and bitrate, in that order, each separated
            // by the platform line separator.
            liveStatus = getString(info.online != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)
                    + newLine + getString(R.string.metadata_current_listeners,
                    Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))
                    + newLine + getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(info.peakListeners))
                    + newLine + getString(R.string.metadata_max_listeners,
                    Integer.valueOf(info.maxListeners))
                    + newLine + getString(R.string.metadata_bitrate,
                    Integer.valueOf(info.bitrate));
        }
        else {
            trackInfoTitle = item.title;
            liveStatus = "";
        }
        trackInfoShoutcast = liveStatus;
        // Artist, album and year are always blanked, so those sections stay hidden; the
        // description comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private boolean isNewMetadataUrl(String url) {
        // A null URL never counts as new; any other URL is new unless it equals lastBadUrl.
        return (url != null && !url.equals(this.lastBadUrl));
    }

    /**
     * Shows the info dialog with empty info when the metadata could not be read. The references
     * are dropped after one run, so the runnable holds on to nothing afterwards.
     */
    static final class TrackInfoFallbackRunnable implements Runnable {
        Radio97965 activity;
        AudioItem item;

        TrackInfoFallbackRunnable(Radio97965 _activity, AudioItem _item) {
            activity = _activity;
            item = _item;
        }

        @Override
        public final void run() {
            if (activity != null) {
                activity.removeDialog(3);
                activity.showTrackInfo(item, TrackInfo2.empty());
            }
            activity = null;
            item = null;
        }
    }

    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancListener) {
        // The same listener handles both buttons and tells them apart by its which argument; the
        // cancel listener covers dismissal by back or an outside touch.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancListener).create().show();
    }
}

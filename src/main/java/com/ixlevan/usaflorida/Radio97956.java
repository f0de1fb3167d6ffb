/*
 * Shows a radio station's track list in a RecyclerView and drives playback through a bound
 * AudioService, with per-track download state kept by a bound AudioCacheService. The playlist is
 * either built at once from four resource arrays or, when those arrays mark it as expandable,
 * loaded or expanded by the playlist manager service, whose result comes back as a local broadcast
 * to PlaylistManagerReceiver. onStart binds both services and registers three local receivers, and
 * onStop undoes each of those steps. Taps, control buttons and menus become intents to the
 * services, and the service's state broadcasts update the title, time text and buttons and restart
 * CacheSyncTask. Track info lookups go through two dialogs, and pendingItem plus the saved
 * instance state let a lookup resume after recreation.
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
 * Acts as the click listener for the control buttons and as the adapter's row click and context
 * menu listener, because the adapter is created with this activity passed for both roles, so every
 * user action on the screen ends up in a method of this class.
 */
public class Radio97956 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Holds the palette swatch color for the player controls background, and is only assigned when
     * onToolbarSwatchReady receives a swatch other than -1.
     */
    private int toolbarColor;
    /**
     * Stays -1 until onCreate asks StationNames for the default id; the share actions use it to
     * fall back to the station name when no track text can be built.
     */
    int stationId = -1;
    /**
     * Vertical scroll offset of the track info dialog. onSaveInstanceState stores it only while
     * the dialog is showing, onPrepareDialog applies it through a posted scrollTo, and
     * showTrackInfo resets it to 0 for new info.
     */
    int trackInfoScrollY;
    /**
     * pendingRequestCode and pendingPermissionIndex hold the context menu group id and playlist
     * index of a ringtone, notification or alarm request that is waiting on a permission. Both use
     * -1 for none and are reset together after each result, refusal or cancel.
     */
    private int pendingRequestCode = -1;
    private int pendingPermissionIndex = -1;
    /**
     * The playlist this screen shows. It can be swapped for the service's own instance in
     * onServiceConnected when both are the same playlist, or for the manager's freshly loaded one
     * in PlaylistManagerReceiver.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private View trackInfoView;
    /**
     * The three receivers are created and registered in onStart and unregistered and nulled in
     * onStop, so a null value means that receiver is not registered right now.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Reread from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Tint used for the play, pause and stop icons and for the title and time text;
     * applyToolbarColors overwrites it with the theme text color or a given action bar color.
     */
    private int currentColor = -536870913;
    private int filterColor = -536870913;

    /**
     * serviceBound turns true only in onServiceConnected, while bindingInProgress turns true as
     * soon as bindService is called. Together they keep onStart from binding twice and tell onStop
     * that there is a binding to undo.
     */
    private boolean serviceBound = false;
    private boolean bindingInProgress = false;

    /**
     * Set when the framework asks for the non-configuration instance, which happens during a
     * configuration change, and cleared again in every onPause.
     */
    private boolean configChanging;

    /**
     * True when the resource arrays say the playlist must be expanded by the manager service. In
     * that case the playlist is saved on stop, reloaded on restart and can be refreshed from the
     * menu. The value survives recreation through the saved state.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set together with
     * playlistExpandable.
     */
    private boolean needRefreshAction;
    /**
     * Records a request to show the refresh progress that arrived before the refresh menu item
     * existed; onCreateOptionsMenu applies it, and showing or hiding the progress clears it.
     */
    private boolean progressRefreshing;
    /**
     * Null until the options menu is created, and also while the refresh item has been removed
     * from that menu.
     */
    private MenuItem refreshMenuItem;
    /**
     * True only for a fresh launch that did not come from the notification. It is consumed once,
     * either in setupRecyclerAdapter or in onServiceConnected, whichever runs with both the
     * playlist and the service available.
     */
    private boolean autoPlayPending;

    /**
     * Both service references come from the binders in the ServiceConnection callbacks and are
     * null until connected or after a disconnect, so every use is guarded by a null check.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    private Toast toast = null;
    private CacheLoadState cacheLoadState;
    /**
     * At most one sync task is kept: each state broadcast cancels the previous task before
     * starting a new one, and onStop cancels the last one.
     */
    private CacheSyncTask cacheTask;

    /**
     * These views are looked up lazily. onStop nulls seekBar and trackTitleView, and a null
     * trackTitleView also tells updatePlaybackUi that the title must be read again from the
     * service.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Holds the return value of bindService, so a bind that the system refused is tried again on
     * the next onStart and is not unbound in onStop.
     */
    private boolean cacheBound;

    private static boolean enabledByDefault = true;
    /**
     * Shared by every instance and used only by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio97956_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Asks the shared checker whether the parent screen can be reached, passing the fixed string
     * "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * A swatch of -1 means none was found, so the controls keep their background; the action bar
     * color is passed on in every case, and applyToolbarColors treats -1 as a request to use the
     * theme text color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int actionBarColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            // The controls container may be missing from the layout, so the background is only set
            // when the lookup finds it.
            LinearLayout playerControlsContainer =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (playerControlsContainer != null) {
                playerControlsContainer.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(actionBarColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The order matters here: the views are found first, then the saved state is restored, and
     * only then is the playlist built or requested, because the restored track info flags decide
     * how old a saved playlist may be.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio97956_activity_title);

        // Replaces the stub with the radio control layout. NO_ID leaves the inflated root with the
        // id from its own layout instead of the stub's inflated id, and if inflation yields
        // nothing the stub is hidden.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(ViewStub.NO_ID);

            View controlsView = controlsStub.inflate();

            if (controlsView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if it is still null and gets a listener only if found, so
        // a control layout without one of the buttons still works.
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

        // The recycler is used without a null check from here on, for example when playTrack reads
        // its adapter, so the layout must contain it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // performance tweak: adapter changes don't change the size of the list
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only the -1 sentinel is replaced, so a station name id set earlier is kept.
        if (stationId == -1) {
            stationId = StationNames.getDefaultId(this);
        }

        boolean restoringTrackInfo;

        // restoringTrackInfo becomes true when the info dialog was showing or a lookup was still
        // pending, and in both cases onCreate later asks for the saved playlist with a maximum age
        // of 0 instead of 24 hours.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved status text is put back into the title view at once, so the last title
            // shows before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressRefreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent startIntent = getIntent();
        boolean fromNotification;
        if (startIntent != null) {
            // The requested track is read only on first creation; after a rotation autoPlayTrack
            // stays AUTO_PLAY_NONE so the track is not started a second time.
            autoPlayTrack = savedInstanceState == null ?
                    startIntent.getIntExtra("AutoPlayTrack", AUTO_PLAY_NONE) : AUTO_PLAY_NONE;
            fromNotification = startIntent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }

        // For example, a cold launch from the launcher sets this to true, while a launch from the
        // notification or any recreation with saved state sets it to false.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // When the manager service is idle the playlist is decided here; when it is already
        // loading or expanding, its broadcast will deliver the playlist later, so only the flags
        // and the progress indicator are set up.
        if (!Radio97956_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(Radio97956.this,
                    R.array.Radio97956_track_types,
                    R.array.Radio97956_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 24 * 60 * 60 * 1000 is 86,400,000 milliseconds. A maximum age of 0 is passed
                // instead when the track info dialog is showing or being restored.
                long maxAgeMs = !showingTrackInfo && !restoringTrackInfo ? (24L * 60L * 60L * 1000L) : 0L; // 24 hours
                loadPlaylist(maxAgeMs);
            } else {
                // The playlist is not expandable, so it is built at once from the files, titles,
                // descriptions and types arrays, with repeat off and the stored shuffle mode, and
                // attached to the list right away.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio97956/radio_playlist_40";
                Playlist.PlaylistExpander trackExpander = expander.addTracks(Radio97956.this,
                        R.array.Radio97956_track_files,
                        R.array.Radio97956_track_titles,
                        R.array.Radio97956_track_descriptions,
                        R.array.Radio97956_track_types);
                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                trackExpander.shuffleMode = getPlaylistMode();
                trackExpander.repeatMode = Playlist.RepeatMode.OFF;
                trackExpander.ownerClassName = getClass().getName();
                playlist = trackExpander.build();
                setupRecyclerAdapter();
            }
        } else {
            // On recreation the restored flags are kept as they are; on a cold start they are
            // recomputed from the resource arrays.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(Radio97956.this,
                        R.array.Radio97956_track_types,
                        R.array.Radio97956_track_files);
            }
            // An expansion that is still running shows the refresh progress again, which is
            // deferred through progressRefreshing if the menu does not exist yet.
            if (Radio97956_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Makes the volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation is stored only when a default display is available; otherwise
        // displayRotation stays -1.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Passing -1 makes applyToolbarColors take the text color from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Builds the two dialogs this screen manages. The inflated info view is kept in trackInfoView
     * so that onPrepareDialog can fill it and onSaveInstanceState can read its scroll offset.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_SHOW_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Both the OK button and a cancel clear showingTrackInfo, so a later
                            // recreation does not show the dialog again.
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
                // Indeterminate progress dialog shown while a lookup runs; onPrepareDialog starts
                // the lookup each time this dialog is shown.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch and drops pendingItem, so recreation will
                        // not start the lookup again.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Writes the same keys that onCreate reads back. The title, album, artist, year, status text
     * and description are saved even when no dialog is showing, so a dialog shown later after
     * recreation still has its data.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // After recreation, onPrepareDialog for the progress dialog reads pendingItem. Saving it
        // lets the lookup restart; without it the dialog is removed.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is only read while the dialog is showing and the view has its scroll
        // container, so otherwise the last stored value is saved.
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
        outState.putBoolean("StartProgressWhenActionReady", progressRefreshing);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Flags that a configuration change is under way before the base class supplies its retained
     * object.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds and registers in onStart because onStop releases all of it. The guards keep a second
     * onStart from binding or registering twice, and the bind intent carries the START action and
     * the radio player type.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindingInProgress) {
            bindingInProgress = true;
            Intent intent = new Intent("com.ixlevan.usaflorida.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // BIND_AUTO_CREATE creates the cache service if it is not running; cacheBound stays false
        // if the system refuses the bind.
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Registered with LocalBroadcastManager, so only broadcasts sent inside this process reach
        // it; the filter covers state, now playing text, position, track change and error actions.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.usaflorida.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlevan.usaflorida.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlevan.usaflorida.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlevan.usaflorida.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlevan.usaflorida.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Listens for the outcome of SetRingtoneService, which setAsRingtone starts.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.usaflorida.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlevan.usaflorida.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Receives the results of the load, expand and save requests sent to the playlist manager
        // service.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.usaflorida.Radio97956.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlevan.usaflorida.Radio97956.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlevan.usaflorida.Radio97956.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlevan.usaflorida.Radio97956.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlevan.usaflorida.Radio97956.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Returns early until the service has connected, so the real update usually comes from
        // onServiceConnected.
        updatePlaybackUi();
    }

    /**
     * Reverses onStart in this order: save an expandable playlist, cancel the cache sync, unbind
     * both services, unregister the receivers, stop the blinking, drop views and callbacks, and
     * hide the refresh progress.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Skipped while the manager is already saving or expanding, so a running job is not given
        // a second playlist.
        if (playlistExpandable && !Radio97956_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding also covers a bind that was requested but has not connected yet, which
        // bindingInProgress alone records.
        if (serviceBound || bindingInProgress) {
            unbindService(playerConnection);
            serviceBound = false;
            bindingInProgress = false;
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

        if (blinker != null) {
            blinker.stop();
        }

        // Nulling the title view forces the next updatePlaybackUi to read the now playing text
        // again, and removing progressUpdater from both views stops the once-a-second time updates
        // while the screen is not visible.
        trackTitleView = null;
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * For an expandable playlist the manager's last status decides what to do: EXPANDED starts a
     * fresh expansion, SAVED reloads the file if it is at most 24 hours old, and any other status
     * leaves the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus ps = Radio97956_PlaylistManager.readStatus(this);
            if (ps == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (ps == PlaylistStatus.SAVED) {
                loadPlaylist(24L * 60L * 60L * 1000L); // 24 hours
            }
        }
    }

    /**
     * Stores the list position on every pause, so restoreScrollPosition can return to it when the
     * adapter is next set up.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        configChanging = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any info lookup still running and clears pendingItem. onSaveInstanceState has
     * already run by this point, so a lookup saved there can still be resumed after recreation.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The share item is forced into the action bar when shareVisible is true and removed
     * otherwise. The refresh item is kept only when needRefreshAction is set, and a refresh
     * progress that was requested before the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareVisible) {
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
            if (progressRefreshing) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Refresh, go to current track, stop and share return true at once. The shuffle cases break
     * with handled still false, so those items also reach the base class; the repeat cases count
     * as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.refresh:
                // The list position is stored before the playlist is replaced by the expansion.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case R.id.goto_current_track:
                // This screen has no current track to jump to, so the item only shows a message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                return true;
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
            // Share text is taken from the first source that yields something: the service's now
            // playing text plus the URI of a remote current item, then the current item of this
            // screen's playlist, then the station name.
            case R.id.share: {
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder text is not shared as a title; a remote current
                    // item still adds its URI after a space.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            StationNames.getName(this, stationId));
                }

                // Plain text ACTION_SEND intent, so any app that handles text can receive the
                // share.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain"); // sharing, SMS
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                return true;
            }
        }
        if (handled) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Every entry uses the playlist index as its item id and the action as its group id, which
     * onContextItemSelected relies on. An invalid index adds nothing, and a null item only gets a
     * generic header with no track info entry.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }

        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(AUDIO_TRACK_INFO_GROUP_ID, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs telephony; with the flag values set at the end of this
        // class, the ringtone, notification and alarm entries are left out.
        if (ringtoneEnabled && hasTelephony()) {
            // Can we create ringtones?
            menu.add(AUDIO_CONTEXT_MENU_RINGTONE_GROUP_ID, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            // Can we create notification sounds?
            menu.add(AUDIO_CONTEXT_MENU_NOTIFICATION_GROUP_ID, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            // Can we create alarm tones?
            menu.add(AUDIO_CONTEXT_MENU_ALARM_GROUP_ID, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            // Can we share?
            menu.add(AUDIO_CONTEXT_MENU_SHARE_GROUP_ID, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context menu items carry the playlist index as their item id and the action as their
        // group id, as added in onCreateItemContextMenu. An id of -1 is passed to the parent.
        int index = item.getItemId();
        if (index != -1) { // otherwise parent handles this
            int groupId = item.getGroupId();
            switch (groupId) {
                // Ringtone, notification and alarm take the same two-step route: without
                // permission to write system settings the settings screen is offered first, and
                // onActivityResult then continues with the storage permission check in
                // requestRingtonePermission.
                case AUDIO_CONTEXT_MENU_RINGTONE_GROUP_ID:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(AUDIO_CONTEXT_MENU_RINGTONE_GROUP_ID, index);
                        } else {
                            requestWriteSettingsPermission(AUDIO_CONTEXT_MENU_RINGTONE_GROUP_ID, index);
                        }
                    }
                    break;
                case AUDIO_CONTEXT_MENU_NOTIFICATION_GROUP_ID:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(AUDIO_CONTEXT_MENU_NOTIFICATION_GROUP_ID, index);
                        } else {
                            requestWriteSettingsPermission(AUDIO_CONTEXT_MENU_NOTIFICATION_GROUP_ID, index);
                        }
                    }
                    break;
                case AUDIO_CONTEXT_MENU_ALARM_GROUP_ID:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(AUDIO_CONTEXT_MENU_ALARM_GROUP_ID, index);
                        } else {
                            requestWriteSettingsPermission(AUDIO_CONTEXT_MENU_ALARM_GROUP_ID, index);
                        }
                    }
                    break;
                // Sharing a row uses buildNowPlayingText for that item and falls back to the
                // station name; a missing playlist or item shows an error message instead.
                case AUDIO_CONTEXT_MENU_SHARE_GROUP_ID:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String shareText = buildNowPlayingText(audioItem);

                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                            StationNames.getName(this, stationId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain"); // sharing, SMS
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Setting pendingItem before showDialog matters because onPrepareDialog reads it
                // to start the lookup; a null item shows no dialog.
                case AUDIO_TRACK_INFO_GROUP_ID: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }
                case AUDIO_CONTEXT_MENU_STREAM_GROUP_ID:
                case AUDIO_CONTEXT_MENU_PLAYLIST_GROUP_ID:
                    // Both play groups start the chosen index through playTrack.
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case AUDIO_CONTEXT_MENU_PAUSE_GROUP_ID:
                    // Pause and stop act only when the service holds this playlist and the row is
                    // its current track, so a menu on any other row does nothing.
                    if (audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {

                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case AUDIO_CONTEXT_MENU_STOP_GROUP_ID:
                    if (audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {

                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                // For the current track the service is reset first; in every case the cache entry
                // integer for that URI is set to 0 and the list redrawn. Nothing changes when the
                // cache service is not connected and the row is not current.
                case AUDIO_CONTEXT_MENU_REFRESH_STATUS_GROUP_ID:
                    if (audioService != null && playlist != null) {
                        boolean needRefresh = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = PLAYER_TYPE_RADIO;
                            audioService.setAutoPlay(false);
                            audioService.reset();
                            if (audioCacheService != null) {
                                audioCacheService.setEntryInt(playlist.getUri(index), 0);
                            }
                            needRefresh = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setEntryInt(playlist.getUri(index), 0);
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
                case AUDIO_CONTEXT_MENU_CANCEL_DOWNLOAD_GROUP_ID:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Download and play is offered only for remote items that are not live streams.
                // The play intent is wrapped in a PendingIntent for the cache service to fire
                // after the download, and it carries a second PendingIntent that loads the saved
                // playlist.
                case AUDIO_CONTEXT_MENU_DOWNLOAD_AND_PLAY_GROUP_ID:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from IdGenerator, so
                            // this one and the load intent below are not taken as the same
                            // PendingIntent.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = this.playlist;

                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.ixlevan.usaflorida.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.ixlevan.usaflorida.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio97956_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.ixlevan.usaflorida.extra.TITLE", title);
                            }

                            Intent loadIntent = Radio97956_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);

                            playIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pendingIntent != null) {
                                // A connected cache service is called directly; otherwise the same
                                // request goes out as a DOWNLOAD intent with autoplay set, which
                                // starts the cache service.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.ixlevan.usaflorida.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.ixlevan.usaflorida.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.ixlevan.usaflorida.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.ixlevan.usaflorida.extra.AUTOPLAY_INTENT", pendingIntent);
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
                // Plain download without autoplay, again only for remote items that are not live
                // streams, through the connected service or a DOWNLOAD intent.
                case AUDIO_CONTEXT_MENU_DOWNLOAD_GROUP_ID:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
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
                // Deletes the cached entry for the row's URI through the service when connected,
                // or through a DELETE intent otherwise.
                case AUDIO_CONTEXT_MENU_DELETE_GROUP_ID:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService == null) {
                                Intent deleteIntent = new Intent("com.ixlevan.usaflorida.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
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
            // Every group handled above reports the item as consumed, including when its guards
            // made it do nothing.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Fills the info dialog from the trackInfo fields each time it is shown, or starts the lookup
     * when the progress dialog is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_SHOW_TRACK_INFO: {
                // Nothing is filled while showingTrackInfo is false or the view has not been
                // inflated.
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    // An empty or null title shows the no-title text instead of a blank line.
                    tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // The artist, album, year, status and description sections each consist of a
                // heading, a divider line and a text view; all three are hidden when the value is
                // null or empty and shown otherwise.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() == 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        // The scroll is posted so that it runs after the dialog has laid out its
                        // new text; scrolling at once could be limited by the old content height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                // A null pendingItem, for example after recreation without a saved lookup, posts
                // TrackInfoErrorRunnable instead of starting anything.
                final AudioItem audioItem = pendingItem;
                if (audioItem == null) {
                    if (handler != null) {
                        handler.post(new TrackInfoErrorRunnable(this));
                    }
                    return;
                }
                if (audioItem.type.isLiveStream()) {
                    // A URL equal to lastBadUrl skips the network lookup, and only the item's own
                    // title and description are shown.
                    if (isNewTrackInfo(audioItem.uri)) {
                        pendingItem = audioItem;
                        StreamInfoTask infoTask = new StreamInfoTask(new TrackInfoDataListener(this, audioItem));
                        this.infoTask = infoTask;
                        infoTask.execute(audioItem.uri);
                    } else {
                        showTrackInfo(audioItem, TrackInfo2.empty());
                    }
                } else {
                    // Local and non-live items go through a metadata task whose callback object
                    // receives the result; the task is stored in infoTask so cancelling the
                    // progress dialog can stop it.
                    pendingItem = audioItem;
                    TrackInfoCallback metaCallback = new TrackInfoLoadedCallback(this, audioItem);

                    if (audioItem.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(metaCallback);
                        infoTask = assetTask;
                        try {
                            // The asset path joins the playlist folder and the item URI with a
                            // slash, so folder "music" and URI "a.mp3" open "music/a.mp3", while a
                            // null or empty folder opens "a.mp3" as it is.
                            String fn = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String path = (folder != null && ! "".equals(folder)) ? (folder + "/" + fn) : fn;
                            assetTask.execute(getAssets().openFd(path));
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        showToast(audioItem.uri);
                                    }
                                });
                            }
                        }
                    } else {
                        StreamMetadataTask streamTask = new StreamMetadataTask(metaCallback);
                        infoTask = streamTask;
                        streamTask.execute(audioItem.uri);
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * The request code is the context menu group id passed to requestPermissions, and the index
     * comes from pendingPermissionIndex. The action runs only when the first result is granted,
     * and both pending values are reset afterwards in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case AUDIO_CONTEXT_MENU_RINGTONE_GROUP_ID:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case AUDIO_CONTEXT_MENU_NOTIFICATION_GROUP_ID:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case AUDIO_CONTEXT_MENU_ALARM_GROUP_ID:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingPermissionIndex = -1;
    }

    /**
     * The write settings screen gives no useful result code, so canWriteSettings is checked again.
     * If granted and a request is still pending, the flow continues with the storage permission;
     * otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_PERMISSION_FOR_RINGTONE:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingPermissionIndex != -1) {
                        requestRingtonePermission(pendingRequestCode, pendingPermissionIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingPermissionIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Negative indexes, such as a position the adapter no longer holds, are ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The control buttons send intents to the bound service and do nothing while it is not
     * connected; previous and next only move this screen's own playlist when the service holds a
     * different one.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        switch (v.getId()) {
            case R.id.play:
                // Play hands this playlist to the service and starts its current index, or index 0
                // when there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    int playIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.ixlevan.usaflorida.extra.TRACK_INDEX", playIndex);
                    intent.putExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.prev:
                if (isPlaylistInService()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlaylistInService()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
                // Shuffle toggles between SEQUENTIAL and SHUFFLE. Without a playlist the stored
                // mode from getPlaylistMode decides which way it toggles.
                if ((playlist != null ? playlist.shuffleMode : getPlaylistMode()) == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a playlist
                // it always moves to ONE_TRACK.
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
                    default:
                        break;
                }
                break;
        }
    }

    /**
     * Returns the lower-cased activity type followed by "_event", so "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the manager service to load the saved playlist file if it is not older than the given
     * age. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second one
     * starts an expansion.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.ixlevan.usaflorida.Radio97956.PlaylistManager.action.LOAD", null,
                this, Radio97956_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Hands the manager a playlist that carries the path, modes and owner class, without the
     * addTracks step used in onCreate, through its static slot. The intent names the four resource
     * arrays and asks for a save after expanding.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixlevan.usaflorida.Radio97956.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio97956_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio97956/radio_playlist_40";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio97956_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio97956_track_files);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio97956_track_titles);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio97956_track_descriptions);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio97956_track_types);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The refresh progress stays visible until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
        // arrives, or onStop hides it.
        showRefreshAction();
    }

    /**
     * The playlist goes to the manager through its static slot, set before the intent is sent;
     * only the file name travels in the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ixlevan.usaflorida.Radio97956.PlaylistManager.action.SAVE", null,
                this, Radio97956_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio97956_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the adapter once and later only swaps its playlist, then restores the list position
     * and consumes a pending auto-play. Without both a playlist and a connected service it stops
     * after the scroll, and onServiceConnected handles the auto-play instead.
     */
    private void setupRecyclerAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // The adapter gets this activity as context, click listener and context menu listener,
            // plus the row layout; the cache service is passed even while it is still null.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio97956));
            ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(audioCacheService);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if (playlist == null || audioService == null) {
            return;
        }

        // An explicit track from the start intent takes precedence over the default of track 0.
        // Playback starts only if the service is stopped, or paused on another playlist, so a
        // paused session of this playlist is left alone; the flags are cleared either way.
        if (autoPlayTrack >= 0) {
            boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() ||
                    (audioService.isPaused() && !samePlaylist)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = AUTO_PLAY_NONE;
            autoPlayPending = false;
        } else if (autoPlayPending) {
            boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() ||
                    (audioService.isPaused() && !samePlaylist)) {
                playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible, along with the
     * playback state name and current index when there is a playlist. commit writes synchronously,
     * so the values are on disk before onPause returns.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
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
     * A named preferences file, unlike the per-activity getPreferences, so any component that
     * opens the same name shares these playlist and repeat modes.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.ixlevan.usaflorida.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * The mode goes to this screen's playlist and to the service's playlist, whichever exist, and
     * is stored under PLAYLIST_MODE. The menu passes a null message, so only the shuffle button
     * shows a toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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
     * Same pattern as setPlaylistMode, but the service is changed through its setRepeatMode method
     * and the value is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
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

    /**
     * Scrolls to the stored row, or to row 0 when nothing was stored.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Without the menu item yet, the request is only recorded in progressRefreshing, and
     * onCreateOptionsMenu expands the action view once the item exists.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressRefreshing = false;
        } else {
            progressRefreshing = true;
        }
    }

    /**
     * Clears the deferred request as well, so a menu created later does not show the progress.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressRefreshing = false;
    }

    /**
     * The local current index is set first, even when the service is not connected. The item is
     * read from the adapter, and without an item or a service nothing is sent.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(index);
        }

        if (audioItem == null || audioService == null) {
            return;
        }

        // The service receives this playlist and the radio player type before the PLAY intent with
        // the index, so it plays from this playlist.
        audioService.setPlaylist(playlist);
        audioService.playerType = PLAYER_TYPE_RADIO;
        audioService.setAutoPlay(false);
        Intent intent = new Intent(audioService.getPlayAction(),
                null, this, audioService.getClass());
        intent.putExtra("com.ixlevan.usaflorida.extra.TRACK_INDEX", index);
        startService(intent);

        trackTitleView = null; // force an update

        // When not yet bound, the same PLAY intent is used to bind; otherwise the UI is refreshed
        // at once.
        if (!serviceBound) {
            bindingInProgress = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
            updatePlaybackUi();
        }
    }

    /**
     * True only when the service is connected and holds a playlist that isSameAs this one; most UI
     * updates and broadcast handling depend on it.
     */
    private boolean isPlaylistInService() {
        return (audioService != null) && (playlist != null) &&
                (playlist.isSameAs(audioService.getPlaylist()));
    }

    private boolean canWriteSettings() {
        // Write settings needs a user grant only from API 23 on; earlier versions always count as
        // allowed.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as
        // none.
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Updates only while the service plays this playlist. The title is read from the service only
     * when trackTitleView is null, and a position of -1 shows "0:00".
     */
    private void updatePlaybackUi() {
        if ((audioService == null) || !isPlaylistInService()) {
            return;
        }

        if (audioService.hasTrack()) {
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int position = audioService.getPosition();
            setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

            // removeCallbacks before postDelayed keeps a single pending progressUpdater, which
            // then reschedules itself every 1000 ms while playing.
            if (audioService.isPlaying() && currentTimeView != null) {
                final int delay = 1000;
                currentTimeView.removeCallbacks(progressUpdater);
                currentTimeView.postDelayed(progressUpdater, delay);
            }
        } else {
            setCurrentTimeText("0:00");
        }

        // The buttons are updated even when the service has no track, so a stopped service shows
        // the play button.
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * One Toast is reused, so a new message replaces the one on screen instead of queueing; null
     * or empty text shows nothing.
     */
    private void showToast(String s) {
        if (s != null) {
            if (s.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(s);
                    toast.show();
                }
            }
        }
    }

    /**
     * Clears the lookup state at once, then does the dialog work on the handler's thread. The
     * result may come from a background task's callback.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String sc;
                    // The empty placeholder is compared by identity, so only the shared empty
                    // instance counts as no server data.
                    if (info != null && info != TrackInfo2.empty()) {
                        String s = System.getProperty("line.separator");
                        String desc = info.getSongTitle();
                        // A song title from the server is added after two line separators, so item
                        // "Station" with song "Tune" gives "Station", a blank line, then "Tune".
                        if (desc.length() > 0) {
                            trackInfoTitle = item.title + s + s + desc;
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // The status block has one line each for online state, current and unique
                        // listeners, peak listeners, maximum listeners and bitrate, built from
                        // string resources with the server values.
                        String status = getString((info.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        sc = status + s + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + s +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + s + getString(R.string.metadata_max_listeners, info.maxListeners) + s +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        sc = "";
                    }

                    trackInfoShoutcast = sc;
                    // Artist, album and year are cleared, so onPrepareDialog hides those sections
                    // for this kind of info; the description always comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_SHOW_TRACK_INFO);
                    isNewTrackInfo(item.uri);
                }
            });
        }
    }

    /**
     * True for any non-null URL that differs from lastBadUrl.
     */
    private boolean isNewTrackInfo(String url) {
        return (url != null) && (!url.equals(lastBadUrl));
    }

    /**
     * Records the request first so the permission result can find it. Without storage permission
     * it either explains through a dialog or asks directly, using the group id as the request
     * code; with permission it runs the action and clears the pending values.
     */
    private void requestRingtonePermission(int type, int index) {
        this.pendingRequestCode = type;
        this.pendingPermissionIndex = index;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingPermissionIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio97956.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingPermissionIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingPermissionIndex = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            return;
        }

        switch (type) {
            case AUDIO_CONTEXT_MENU_RINGTONE_GROUP_ID:
                setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case AUDIO_CONTEXT_MENU_NOTIFICATION_GROUP_ID:
                setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case AUDIO_CONTEXT_MENU_ALARM_GROUP_ID:
                setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingRequestCode = -1;
        pendingPermissionIndex = -1;
    }

    /**
     * Explains first, then opens the system screen that manages write settings for this app
     * package. The result returns through onActivityResult with
     * REQUEST_WRITE_PERMISSION_FOR_RINGTONE, and a refusal or cancel drops the pending request.
     */
    private void requestWriteSettingsPermission(final int requestType, final int index) {
        pendingRequestCode = requestType;
        pendingPermissionIndex = index;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingPermissionIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ixlevan.usaflorida"));
                                startActivityForResult(intent, REQUEST_WRITE_PERMISSION_FOR_RINGTONE);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingPermissionIndex = -1;
                                break;
                        }
                    }
                },

                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPermissionIndex = -1;
                    }
                }
        );
    }

    /**
     * The same listener serves both buttons and tells them apart by the which value; the cancel
     * listener covers back presses and touches outside the dialog.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Checks in order for mounted external storage, a playlist, a valid index, an item that is not
     * a live stream, and telephony for the ringtone type; each failure shows its own message. The
     * item, folder and type go to SetRingtoneService, which reports through a broadcast.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(index) ?
                    playlist.getItem(index) : null;
            if (item != null) {
                if (!item.type.isLiveStream()) {
                    if (hasTelephony() ||
                            (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
                        Intent intent = new Intent(Radio97956.this, SetRingtoneService.class);
                        intent.putExtra("com.ixlevan.usaflorida.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.ixlevan.usaflorida.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.ixlevan.usaflorida.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names and throws for any other value;
     * setAsRingtone only passes those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(nameId);
    }

    /**
     * statusText is updated even when the view cannot be found, so the text is still saved and
     * restored across recreation.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * A color of -1 takes the text color of the toolbar theme, and if the theme attribute is
     * missing currentColor keeps its previous value. The result tints the three control icons and
     * colors the title and time text.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this,
                    R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                currentColor = color;
            }
        } else {
            currentColor = color;
        }
        filterColor = currentColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this,
                R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            filterColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), currentColor);
        }

        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(currentColor);
        }

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(currentColor);
        }

        iv = (ImageView) findViewById(R.id.stop);
        if (iv != null) {
            iv.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Looks the view up lazily and leaves the text unset when the layout has no time view.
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
     * Example: title "Song", album "LP", no artist, year "1999" gives "Song (LP, 1999)", then a
     * space and the URL if the item has one. Without a title only the URL is used, and with
     * neither the result is empty, so the callers fall back to the station name.
     */
    private String buildNowPlayingText(AudioItem item) {
        String trackTitle = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                String artist = item.artist;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                String year = item.year;
                boolean hasYear = (year != null) && (year.length() > 0);
                // Details go in a fixed order of album, artist and year, separated by commas, so
                // no album with artist "Band" and year "2001" gives "Song (Band, 2001)".
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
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
                trackTitle = title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    trackTitle = item.uri;
                }
            }
        }

        return trackTitle.length() > 0 ? getString(R.string.listening_to, trackTitle) : "";
    }

    /**
     * The pause button shows only while playing this screen's playlist and the play button shows
     * in every other case, so exactly one of them is visible when both exist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean forPlaying = playing && isPlaylistInService();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (forPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (forPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Brings a freshly loaded playlist in line with the one the service is playing.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Reconciles a freshly loaded or expanded playlist with the one AudioService holds. If the
        // service holds a different playlist (isSameAs false), it is left untouched and this
        // method returns early. If the service has no playlist at all, the new one is handed over
        // directly.
        if (audioService != null && newPlaylist != null) {
            // Both callers assign the new playlist to the field before calling, so an old playlist
            // equal to that field skips the index mapping and only copies the playback state.
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                if (!oldPlaylist.equals(playlist)) {
                    if (!oldPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if it still points at the service's
                    // current item; otherwise the item is searched by identity and then by URI, so
                    // an item at index 3 before a reload may come back as index 5.
                    int index = oldPlaylist.getCurrentIndex();
                    if (index == -1 ||
                            !AudioItem.areSame(oldPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(item.uri);
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied from the service; after this the service holds the
                // new playlist in every case that did not return early.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE_RADIO;
        }
    }

    /**
     * Runs one pass over the playlist that checks cache entries against files on disk and against
     * what the service is playing. The caller must set activity before execute, and the returned
     * flag tells onPostExecute whether to redraw the list.
     */
    final class CacheSyncTask extends AsyncTask <Void, Void, Boolean>
    {
        Radio97956 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean changed = false;
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            if ((playlist != null) && (activity.audioCacheService != null)) {
                boolean canCache = true;
                // Asks NetworkState whether downloads are currently allowed; queued entries are
                // only started when it says yes.
                boolean canDownload = NetworkState.isDownloadAllowed();

                if (audioService != null) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // When the service plays another playlist, the empty item is used as current,
                    // so no row matches it.
                    AudioItem currentItem = samePlaylist ?
                            audioService.getCurrentItem() : AudioItem.empty();

                    int size = playlist.size();
                    // The loop checks isCancelled on every item, so a newer task that cancels this
                    // one also stops its work early.
                    for (int i = 0; (i < size) && (! isCancelled()); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);

                            if (activity.audioCacheService.isLoaded(url)) {
                                CacheItem ci = activity.audioCacheService.getCacheItem(url);
                                // A pinned entry whose file is gone loses its flag. So does one
                                // whose fileName is empty, so its file cannot be checked.
                                if (ci.pinned) {
                                    boolean downloaded = false;
                                    if (canCache && activity.audioCacheService != null &&
                                            ci.fileName != null && ci.fileName.length() > 0) {
                                        File f = new File(activity.audioCacheService.getLocalPath(ci.fileName));
                                        downloaded = f.exists();
                                    }

                                    if (! downloaded) {
                                        activity.audioCacheService.setEntryFlag(url, false);
                                        changed = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean downloaded = false;
                                    if (canCache && activity.audioCacheService != null &&
                                            ci.fileName != null && ci.fileName.length() > 0) {
                                        File f = new File(activity.audioCacheService.getLocalPath(ci.fileName));
                                        downloaded = f.exists();
                                    }

                                    if (downloaded) {
                                        activity.audioCacheService.setEntryFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = ci.state;

                                // Queued remote items that are not live streams start downloading
                                // when allowed, while PLAYING or STREAMING entries that are no
                                // longer the current track are set to STOPPED.
                                if (canDownload && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isRemote() && ! item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING) ||
                                        (state == CacheItem.CacheState.STREAMING)) &&
                                        (! samePlaylist || ! isCurrent)){
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current row's entry mirrors the service: STREAMING or PLAYING
                            // while it plays, depending on isStreaming, PAUSED while paused, and
                            // no change when stopped.
                            if (samePlaylist && isCurrent) {
                                if (audioService.isPlaying()) {
                                    CacheItem.CacheState state = audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                    activity.audioCacheService.setStatus(url, state);
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a connected service only the pinned and downloaded file checks run,
                    // and no state is set from playback.
                    int size = playlist.size();
                    for (int i = 0; (i < size) && (! isCancelled()); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.isLoaded(url)) {
                                CacheItem ci = activity.audioCacheService.getCacheItem(url);
                                if (ci.pinned) {
                                    boolean downloaded = false;
                                    if (canCache && activity.audioCacheService != null &&
                                            ci.fileName != null && ci.fileName.length() > 0) {
                                        File f = new File(activity.audioCacheService.getLocalPath(ci.fileName));
                                        downloaded = f.exists();
                                    }

                                    if (! downloaded) {
                                        activity.audioCacheService.setEntryFlag(url, false);
                                        changed = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean downloaded = false;
                                    if (canCache && activity.audioCacheService != null &&
                                            ci.fileName != null && ci.fileName.length() > 0) {
                                        File f = new File(activity.audioCacheService.getLocalPath(ci.fileName));
                                        downloaded = f.exists();
                                    }

                                    if (downloaded) {
                                        activity.audioCacheService.setEntryFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // A cancelled task leaves the list alone, because the newer task that replaced it will
            // redraw the list itself.
            if (! isCancelled()) {
                if (changed && (activity.recyclerView != null)) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Ignores every broadcast unless the service holds this screen's playlist; before the service
     * connects isPlaylistInService is false, so nothing is handled.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistInService()) {
                return;
            }
            if ("com.ixlevan.usaflorida.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.ixlevan.usaflorida.extra.STATE");
                intent.getIntExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlaybackState constant, since valueOf throws for any
                // other name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the title and the pause button at once, stops any blinking
                    // and resets the seek bar and time to "0:00".
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if ((blinker != null) && (currentTimeView != null)) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Playing refreshes the whole playback UI, which also starts the once-a-second
                    // time updates.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);

                        if ((blinker != null) && (currentTimeView != null)) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows the play button and starts the blinker, which makes the time
                    // text flash.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    // Stopped resets position and buttons and clears the title, unless it already
                    // shows the no_track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        if ((blinker != null) && (currentTimeView != null)) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null) {
                            if (! statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    default:
                        break;
                }
                // Every state change restarts the cache sync, cancelling a pass still running, so
                // the row states follow the new playback state.
                if (audioCacheService != null) {
                    if (cacheTask != null) {
                        cacheTask.cancel(true);
                    }
                    cacheTask = new CacheSyncTask();
                    cacheTask.activity = Radio97956.this;
                    cacheTask.execute();
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlevan.usaflorida.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.ixlevan.usaflorida.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.ixlevan.usaflorida.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.ixlevan.usaflorida.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.ixlevan.usaflorida.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                if (! statusText.equals(getString(R.string.no_track))) {
                                    nowPlaying = "";
                                }
                            }
                        }
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.ixlevan.usaflorida.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.ixlevan.usaflorida.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.ixlevan.usaflorida.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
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
     * Turns the manager service's broadcasts into playlist updates: adopt a loaded or expanded
     * playlist, expand after a failed load, and hide the progress after an expansion error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlevan.usaflorida.Radio97956.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it compares the service's playlist
                // with the previous one; it is also true when the service has none and false while
                // the service is not connected.
                boolean samePlaylist = (audioService != null) && ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio97956_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Repeat is reset to OFF and shuffle reread from getPlaylistMode, so a loaded
                    // file does not bring back its own modes.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupRecyclerAdapter();
                    // The loaded playlist is saved right back; the expand path skips this because
                    // the expand intent already asks for a save.
                    savePlaylist();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }
                    updatePlaybackUi();
                    if ((audioService != null) && isPlaylistInService() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.ixlevan.usaflorida.Radio97956.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A load that found no usable file, for example one older than the given age,
                // falls back to building the playlist from the resource arrays.
                expandPlaylist();
            } else if ("com.ixlevan.usaflorida.Radio97956.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylist = (audioService != null) && ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio97956_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupRecyclerAdapter();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }
                }
                // The progress is hidden even when the manager returned no playlist.
                hideRefreshAction();
            } else if ("com.ixlevan.usaflorida.Radio97956.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ixlevan.usaflorida.Radio97956.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING is acted on; any other status name is parsed and ignored,
                // and valueOf throws for a name that is not a PlaylistStatus.
                String statusName = intent.getStringExtra("com.ixlevan.usaflorida.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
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
            if ("com.ixlevan.usaflorida.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.ixlevan.usaflorida.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * On connect it takes the service from the binder, refreshes the UI, blinks the time if paused
     * on this playlist, then merges playlists and runs a pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();
            if ((audioService != null) && isPlaylistInService()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null)
                        blinker.start();
                }
            }

            // A service with no playlist or an empty one gets this playlist; a service holding the
            // same playlist lends this screen its instance so both share index and state; a
            // different playlist is left alone.
            if (playlist != null) {
                if (audioService != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    if (audioPlaylist == null || audioPlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setAutoPlay(false);
                    } else {
                        boolean samePlaylist = playlist.isSameAs(audioPlaylist);
                        if (samePlaylist) {
                            playlist = audioPlaylist;
                            audioService.playerType = PLAYER_TYPE_RADIO;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(audioPlaylist);
                            }
                        }
                    }
                    // Auto-play happens at most once. An explicit track from the start intent wins
                    // over the fresh-launch default of track 0. As in setupRecyclerAdapter, it
                    // only starts when the service is stopped, or paused on another playlist.
                    // Both flags are cleared here so that setupRecyclerAdapter does not play again.
                    boolean canAutoPlay = audioService.isStopped() ||
                            (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                    if (autoPlayTrack >= 0) {
                        if (canAutoPlay) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = AUTO_PLAY_NONE;
                        autoPlayPending = false;
                        return;
                    } else if (autoPlayPending) {
                        if (canAutoPlay) {
                            playTrack(0);
                        }
                        autoPlayPending = false;
                        return;
                    }
                }
            }
        }

        // The reference is dropped, and bindingInProgress stays set, so onStop still unbinds the
        // binding the system keeps for a reconnect.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
            audioService = null;
        }
    };

    /**
     * Each tick shows or hides the time view and flips blinkState; without a time view the state
     * stays as it is.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * On connect it points the cache service at the shared cache file, starts loading this
     * screen's cache file in the background and gives the adapter the service so rows can show
     * cache state.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile(AUDIO_CACHE_FILENAME);
            audioCacheService.loadInBackground(CACHE_FILENAME);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService(audioCacheService);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Drops the service so the menu and play paths fall back to sending intents.
            audioCacheService = null;
            cacheLoadState = null;
        }
    };

    /**
     * With these values the ringtone, notification and alarm entries stay out of the context menu,
     * while row sharing and the share action item are enabled.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;
    private boolean blinkState = false;

    /**
     * Created with the thread that constructs the activity, so runnables posted from task
     * callbacks run on that thread's looper.
     */
    private final Handler handler = new Handler();
    private String statusText;
    private int displayRotation = -1;
    /**
     * Any value of 0 or more is a track index to play once; AUTO_PLAY_NONE means no explicit
     * request.
     */
    private int autoPlayTrack = AUTO_PLAY_NONE;

    /**
     * Updates position and time, with -1 shown as "0:00", then reposts itself after 1000 ms while
     * the service plays; once playback stops the loop ends until updatePlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        final int delay = 1000;
                        seekBar.postDelayed(progressUpdater, delay);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        final int delay = 1000;
                        currentTimeView.postDelayed(progressUpdater, delay);
                    }
                }
            }
        }
    };

    /**
     * The playlist file is what the manager loads and saves; the two cache files are handed to the
     * cache service when it connects.
     */
    public final static String PLAYLIST_FILENAME = "Radio97956_playlist.json";
    public final static String CACHE_FILENAME = "Radio97956_cache.dat";
    public final static String AUDIO_CACHE_FILENAME = "audio_cache.dat";

    /**
     * Group ids must differ from each other, because onContextItemSelected switches on them; the
     * ringtone, notification and alarm ids also serve as permission request codes.
     */
    public final static int AUDIO_TRACK_INFO_GROUP_ID = 6;
    public final static int AUDIO_CONTEXT_MENU_RINGTONE_GROUP_ID = 1;
    public final static int AUDIO_CONTEXT_MENU_NOTIFICATION_GROUP_ID = 2;
    public final static int AUDIO_CONTEXT_MENU_ALARM_GROUP_ID = 3;
    public final static int AUDIO_CONTEXT_MENU_SHARE_GROUP_ID = 4;
    public final static int AUDIO_CONTEXT_MENU_STREAM_GROUP_ID = 14;
    public final static int AUDIO_CONTEXT_MENU_PLAYLIST_GROUP_ID = 15;
    public final static int AUDIO_CONTEXT_MENU_PAUSE_GROUP_ID = 16;
    public final static int AUDIO_CONTEXT_MENU_STOP_GROUP_ID = 17;
    public final static int AUDIO_CONTEXT_MENU_REFRESH_STATUS_GROUP_ID = 18;
    public final static int AUDIO_CONTEXT_MENU_DOWNLOAD_AND_PLAY_GROUP_ID = 11;
    public final static int AUDIO_CONTEXT_MENU_DOWNLOAD_GROUP_ID = 12;
    public final static int AUDIO_CONTEXT_MENU_CANCEL_DOWNLOAD_GROUP_ID = 13;
    public final static int AUDIO_CONTEXT_MENU_DELETE_GROUP_ID = 19;

    /**
     * Only autoPlayTrack values of 0 or more start a track, so this sentinel must stay negative.
     */
    private final static int AUTO_PLAY_NONE = -1;

    // player type the audio service uses for this activity
    private final static int PLAYER_TYPE_RADIO = 3;

    /**
     * Ids passed to showDialog and removeDialog and switched on in onCreateDialog and
     * onPrepareDialog.
     */
    public static final int DIALOG_SHOW_TRACK_INFO = 2;
    public static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code that marks the return from the write settings screen in onActivityResult.
     */
    private final static int REQUEST_WRITE_PERMISSION_FOR_RINGTONE = 50;
}

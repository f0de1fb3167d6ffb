/*
 * Runs a radio station screen: a list of tracks held in a Playlist, play, pause and stop controls,
 * a track information dialog, and per-track actions for sounds, sharing and downloads. In onStart
 * the activity binds to AudioService for playback and to AudioCacheService for download state, and
 * it releases both in onStop. Local broadcasts from the player, the ringtone service and
 * Radio97930_PlaylistManager drive the screen updates in between. The playlist is either built at
 * once from resource arrays, or loaded and expanded by the manager in the background and passed
 * back through its static shared playlist. Auto-play requests from the launching intent wait in
 * autoPlayTrack and autoPlayFirst until both the playlist and the service exist, and whichever of
 * onServiceConnected or refreshPlaylistAdapter first sees both uses them up.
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

/**
 * Acts as the click listener for the transport buttons, as the adapter's row-tap listener, and as
 * the adapter's context menu builder, so every list and control event comes back to this activity.
 */
public class Radio97930 extends AndromoActivity
implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
           PlaylistAdapter.ContextMenuListener
{
    protected               RecyclerView         recyclerView;
    protected               LinearLayoutManager  layoutManager;

    /**
     * -1 means no station has been chosen yet, and onCreate then replaces it with
     * StationNames.getDefaultId. The station name is the share text of last resort when neither
     * the player nor the playlist gives a title.
     */
    int                     stationId = -1;

    /**
     * The list's playlist, which is null until it is built or loaded. The object can be swapped
     * for the service's own instance in onServiceConnected, or for the manager's shared playlist
     * after a broadcast, so references to it should not be kept across those events.
     */
    private                 Playlist             playlist;
    /**
     * Every receiver in this class is registered and unregistered through this manager, so only
     * broadcasts sent inside the app process reach them.
     */
    private                 LocalBroadcastManager localBroadcastManager;
    /**
     * At most one reconciliation task is referenced here. Each STATE_CHANGED broadcast cancels the
     * previous task before starting a new one, and onStop cancels it.
     */
    private                 CacheSyncTask        syncTask;
    /**
     * Holds 1, 2 or 3 for ringtone, notification sound or alarm while a permission round trip is
     * pending, and -1 otherwise. The same number is used as the storage permission request code,
     * so onRequestPermissionsResult can map it back to a RingtoneManager type.
     */
    private                 int                  pendingPermissionType = -1;
    /**
     * Playlist index of the track waiting for a sound assignment. It is kept with
     * pendingPermissionType and cleared together with it.
     */
    private                 int                  pendingItemIndex = -1;

    /**
     * Taken from the binder in onServiceConnected and nulled on disconnect or onDestroy. It can
     * outlive serviceBound, which onStop clears while this reference stays.
     */
    private                 AudioService         audioService;
    private                 AudioServiceReceiver audioServiceReceiver;
    private                 SetRingtoneReceiver  setRingtoneReceiver;
    private                 PlaylistManagerReceiver playlistManagerReceiver;
    private                 CacheLoadState       cacheTask;
    private                 AudioCacheService    audioCacheService;
    /**
     * Set from bindService's return value in onStart and again on connect, so a bind that fails is
     * tried again on the next onStart.
     */
    private                 boolean              cacheBound;
    /**
     * Views below are looked up lazily through findViewById. trackTitleView and seekBar are nulled
     * in onStop, so they are looked up again after the screen returns.
     */
    private                 TextView             timeCurrentView;
    /**
     * A null trackTitleView also signals updateNowPlaying to rewrite the title from the service.
     * playTrack and onStop null it on purpose for that reason.
     */
    private                 TextView             trackTitleView;
    private                 SeekBar              seekBar;
    private                 ImageButton          playButton;
    private                 ImageButton          pauseButton;
    private                 ImageButton          stopButton;

    /**
     * Static, so one checker instance is shared by every instance of this activity.
     */
    private static          ParentChecker        parentChecker = new ParentChecker();

    /**
     * The track info dialog's content view, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private                 View                 trackInfoView;

    /**
     * True only between onServiceConnected and either onServiceDisconnected or onStop.
     */
    private                 boolean              serviceBound = false;
    /**
     * Covers the gap between bindService and onServiceConnected, so onStart does not bind twice
     * and onStop still unbinds a bind that has not connected yet.
     */
    private                 boolean              serviceBindRequested = false;
    private                 int                  toolbarColor;
    private                 int                  textColor = -536870913;
    private                 int                  secondaryColor = -536870913;
    /**
     * Last text passed to setTrackTitle. It is saved across recreation and compared with the
     * no_track string by the player receiver.
     */
    private                 String               statusText;
    private static          boolean              enabledByDefault = true;
    /**
     * These flags control both which entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them.
     */
    private                 boolean              ringtoneEnabled = false;
    private                 boolean              notificationEnabled = false;
    private                 boolean              alarmEnabled = false;
    private                 boolean              shareEnabled = true;
    private                 boolean              showShareAction = true;
    /**
     * True when Playlist.isExpandable reports that the resource tracks need expanding. That sends
     * loading, the save in onStop and the reload in onRestart through the playlist manager.
     */
    private                 boolean              playlistExpandable;
    /**
     * Set only on a fresh launch that did not come from a notification. It is consumed once the
     * playlist and service are both present, and only then starts track 0 if nothing more specific
     * was asked for.
     */
    private                 boolean              autoPlayFirst;
    private                 boolean              retainingConfig;
    /**
     * Records that the refresh spinner was asked for before the menu item existed, so
     * onCreateOptionsMenu can start it later.
     */
    private                 boolean              refreshSpinning;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item at all. It is saved across
     * recreation.
     */
    private                 boolean              refreshNeeded;

    /**
     * Visibility that the next blink tick applies to the time view.
     */
    private                 boolean              blinkOn = false;
    /**
     * Created when the activity is constructed and used to post dialog changes from lookup results
     * onto the main loop.
     */
    private          final  Handler              mainHandler = new Handler();
    /**
     * Null until onCreateOptionsMenu keeps the refresh item. Null also when refreshNeeded is false
     * and the item was removed.
     */
    private                 MenuItem             refreshMenuItem;
    private                 int                  lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. It is kept only
     * when autoPlayFirst is true and takes priority over it.
     */
    private                 int                  autoPlayTrack = -1;

    private                 PlayerType           playerType = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast, so a new message replaces the text of the last one instead
     * of adding another toast.
     */
    private                 Toast                toast = null;

    /**
     * Vertical scroll of the track info dialog. It is saved in onSaveInstanceState, restored in
     * onCreate, applied after layout in onPrepareDialog, and reset to 0 whenever new info is
     * shown.
     */
    int trackInfoScrollY;

    /**
     * Connection to the player. On connect it joins the activity's playlist with the service's,
     * refreshes the controls, and uses any pending auto-play request.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder holds the service through serviceRef; get() is taken once and kept until
            // a disconnect or onDestroy.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            // serviceBound is set before updateNowPlaying and playTrack run, because playTrack
            // binds again whenever serviceBound is false.
            serviceBound = true;
            updateNowPlaying();
            // A service that is already paused on this playlist gets the blinking time display
            // straight away, as a Paused broadcast would.
            if ((audioService != null) && isPlaylistPlaying() && (audioService.getState() == AudioService.PlaybackState.Paused))
            {
                if (blinker != null)
                    blinker.start();
            }
            // Nothing is joined until both sides exist. If the playlist is still being loaded by
            // the manager, PlaylistManagerReceiver does the joining later.
            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A matching non-empty service playlist is adopted. A different non-empty one is
                // left alone, and a null or empty one is replaced by this activity's playlist.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
                {
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        // Adopting the service's instance means the current index and state the
                        // player changes are the ones the list shows.
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    // The service takes this playlist only because it had none or an empty one.
                    // Auto-play below then decides whether anything starts.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // An explicit track from the launching intent wins over autoPlayFirst. Both flags
                // are consumed here, so refreshPlaylistAdapter will not start playback a second
                // time. Playback starts only when the service is stopped, or paused on another
                // playlist.
                boolean canPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // Example: launched with AutoPlayTrack 4 while the service is stopped, track 4
                // plays and track 0 is never tried.
                if (autoPlayTrack >= 0)
                {
                    if (canPlay)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                    // Both flags are already cleared, so returning here only skips the
                    // autoPlayFirst branch.
                    return;
                }
                if (autoPlayFirst)
                {
                    if (canPlay)
                        playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        // serviceBindRequested stays true here, so onStop still unbinds the connection the system
        // keeps.
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
            audioService = null;
        }
    };

    /**
     * Connection to the download cache. On connect it names the cache file, starts a background
     * load of the station's cache data, and gives the service to the list adapter for row state.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // cacheBound is set again here although onStart already set it from bindService's
            // result.
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadInBackground("Radio97930_cache.dat");
            // If the adapter does not exist yet, refreshPlaylistAdapter passes audioCacheService
            // when it creates the adapter, so rows get the cache whichever comes first.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCacheService(audioCacheService);
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the references are dropped. cacheBound stays true, so onStop still unbinds.
            audioCacheService = null;
            cacheTask = null;
        }
    };

    // Toggles the time display while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
                                 {
                                     // Each tick flips the time view between visible and
                                     // invisible. Preparing, Stopped and Playing stop the blinker
                                     // and force the view visible again, so it never stays hidden.
                                     @Override
                                     public void run()
                                     {
                                         if (timeCurrentView != null)
                                         {
                                             timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                                             blinkOn = !blinkOn;
                                         }
                                     }
                                 });

    /**
     * Updates the seek bar and time once a second. It posts itself again only while the service
     * reports playing, so it stops by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable()
                              {
                                  @Override
                                  public void run()
                                  {
                                      // With no service the runnable does nothing and does not
                                      // post again, which ends the chain.
                                      if (audioService != null)
                                      {
                                          if (seekBar != null)
                                          {
                                              int pos = audioService.getPosition();
                                              // A position of -1 means the player has none, and
                                              // 0:00 is shown. Any other value is formatted by
                                              // TimeFormatter.
                                              if (pos != -1)
                                              {
                                                  seekBar.setProgress(pos);
                                                  setTimeText(TimeFormatter.format(pos));
                                              }
                                              else
                                              {
                                                  seekBar.setProgress(pos);
                                                  setTimeText("0:00");
                                              }
                                              // The next tick is posted on the seek bar in this
                                              // branch and on the time view in the other one.
                                              if (audioService.isPlaying())
                                                  seekBar.postDelayed(progressUpdater, 1000L);
                                              return;
                                          }
                                          // The time-only path, used while seekBar is null.
                                          // seekBar is found only when a Stopped broadcast
                                          // arrives.
                                          int pos = audioService.getPosition();
                                          if (pos != -1)
                                              setTimeText(TimeFormatter.format(pos));
                                          else
                                              setTimeText("0:00");
                                          if (audioService.isPlaying())
                                              timeCurrentView.postDelayed(progressUpdater, 1000L);
                                      }
                                  }
                              };

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio97930_activity_title);
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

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
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * The steps run in a fixed order: controls are wired, saved state is restored, the launch
     * intent is read, and then the playlist is built. The playlist must come after the auto-play
     * flags, because refreshPlaylistAdapter uses them up.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Fetched before any receiver registration or playlist work that uses it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Display toolbar with title
        setToolbarTitle(R.string.Radio97930_activity_title);

        // Inflate inner toolbar with audio buttons
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID lets the inflated layout keep the root id from radio_controls instead of
            // taking a new one.
            stub.setInflatedId(View.NO_ID);
            View v = stub.inflate();
            // If nothing is inflated, the stub is hidden so no empty bar takes space.
            if (v == null)
                stub.setVisibility(View.GONE);
        }

        // The buttons are looked up only if not already set and get listeners only when found, so
        // layouts without a button still work.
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

        // The list is required here. Unlike the buttons, a missing recycler view is not checked.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1)
            stationId = StationNames.getDefaultId(this);
        // True when a track info lookup was under way at save time. Like an open info dialog, it
        // makes the playlist load accept no cached file age.
        boolean pendingInfo = false;
        if (savedInstanceState != null)
        {
            // These keys mirror the ones written in onSaveInstanceState and must stay the same in
            // both places.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                pendingInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title is shown at once, before the player service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            // The spinner flag and refreshNeeded are restored so the recreated menu matches the
            // one before.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null)
        {
            // AutoPlayTrack defaults to -1, meaning no explicit track was asked for.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: after rotation savedInstanceState is non-null, so autoPlayFirst is false and
        // autoPlayTrack is reset to -1. A recreated activity, or a launch from the notification,
        // never starts playback by itself.
        autoPlayFirst = (savedInstanceState == null) && !fromNotification;
        if (!autoPlayFirst)
            autoPlayTrack = -1;

        // While the manager is not loading or expanding, an expandable playlist is loaded from its
        // file in the background. Otherwise it is built at once from the track resources.
        if (!Radio97930_PlaylistManager.isLoading(this))
        {
            // Expandable resources are loaded through the manager, and the playlist arrives later
            // through a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio97930_track_types, R.array.Radio97930_track_files);
            if (playlistExpandable)
            {
                refreshNeeded = true;
                // The maximum age is 86400000 ms, which is 24 hours, on a plain start, and 0 while
                // a track info dialog is open or pending.
                loadPlaylist(!showingTrackInfo && !pendingInfo ? 86400000L : 0L);
            }
            else
            {
                // A playlist that cannot be expanded is built at once from the four parallel
                // resource arrays: files, titles, descriptions and types.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio97930/radio_playlist_16";
                Playlist.PlaylistExpander withTracks = expander.addTracks(this, R.array.Radio97930_track_files,
                        R.array.Radio97930_track_titles, R.array.Radio97930_track_descriptions,
                        R.array.Radio97930_track_types);
                // Repeat always starts as OFF here. The saved REPEAT_MODE preference is not read
                // back in this class.
                withTracks.source = Playlist.PlaylistSource.AUTOMATIC;
                withTracks.shuffleMode = getPlaylistMode();
                withTracks.repeatMode = Playlist.RepeatMode.OFF;
                withTracks.ownerClassName = getClass().getName();
                playlist = withTracks.build();
                // Shows the new playlist. Auto-play happens here only if the service is already
                // connected, and otherwise onServiceConnected handles it.
                refreshPlaylistAdapter();
            }
        }
        else
        {
            // The manager is already busy, so no load is started. The playlist arrives by
            // broadcast.
            if (savedInstanceState == null)
            {
                // Expandability is worked out again only on a fresh start, because a restored
                // instance already has it from the saved state.
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio97930_track_types, R.array.Radio97930_track_files);
                refreshNeeded = playlistExpandable;
            }
            // If the manager is expanding, the spinner is asked for. Before the menu exists this
            // only sets refreshSpinning, and onCreateOptionsMenu acts on it later.
            if (Radio97930_PlaylistManager.isExpanding(this))
                showRefreshMenu();
        }

        // Volume keys then change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display d = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null)
            lastRotation = d.getRotation();

        // -1 makes applyThemeColor read the text color from the toolbar theme.
        // onToolbarSwatchReady later applies a color taken from the swatch.
        applyThemeColor(-1);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds both services and registers the three receivers. Each step checks its own flag or
     * field, so calling onStart again after onStop starts everything over without duplicates.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // Bind to the player service
        playerType = PodcastPreferences.getPlayerType(this);
        // The bind intent carries the START action and player type 3. BIND_AUTO_CREATE creates the
        // service if it is not running.
        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;
            Intent intent = new Intent("com.ixlevan.usaflorida.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // A failed bind leaves cacheBound false, and every user of the cache then falls back to
        // sending intents with startService.
        if (!cacheBound)
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Register to receive playback state broadcasts
        if (audioServiceReceiver == null)
        {
            // The player broadcasts here are handled by AudioServiceReceiver. It ignores all of
            // them while the service holds a different playlist.
            IntentFilter filter = new IntentFilter("com.ixlevan.usaflorida.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlevan.usaflorida.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlevan.usaflorida.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlevan.usaflorida.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlevan.usaflorida.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.ixlevan.usaflorida.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlevan.usaflorida.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null)
        {
            // The manager's load, save, expand and error results arrive here and are handled by
            // PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter("com.ixlevan.usaflorida.Radio97930.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlevan.usaflorida.Radio97930.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlevan.usaflorida.Radio97930.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlevan.usaflorida.Radio97930.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlevan.usaflorida.Radio97930.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // On a first start audioService is still null, so this does nothing. After a restart with
        // the service still referenced it refreshes the controls.
        updateNowPlaying();
    }

    /**
     * Saves the track info dialog state, the refresh menu state and the title, using the keys that
     * onCreate reads.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // A pending track info item is stored only when present, so on restore a null parcelable
        // means no lookup was running.
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the dialog only while it is showing. Otherwise the last
        // stored trackInfoScrollY is not written.
        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * For expandable playlists, the manager's last status decides what happens when the screen
     * returns. EXPANDED starts a fresh expansion and SAVED reloads the file with a 24-hour maximum
     * age. Any other status changes nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Radio97930_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    /**
     * Saves the playlist, then cancels the reconciliation task, releases both services and all
     * three receivers, and drops the cached views. Every step is guarded, so a partial start still
     * stops cleanly.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // Expandable playlists are written out before the activity leaves the screen, unless the
        // manager is already saving or expanding.
        if (playlistExpandable && !Radio97930_PlaylistManager.isSaving(this))
            savePlaylist();

        // Cancelling with interruption stops the loop at its next isCancelled check, and
        // onPostExecute then skips the list refresh.
        if (syncTask != null)
        {
            syncTask.cancel(true);
            syncTask = null;
        }

        // A pending bind is unbound as well as a completed one. Both flags are reset so the next
        // onStart binds again.
        if (serviceBound || serviceBindRequested)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        // The cache is unbound only when bindService succeeded in onStart.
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

        // Nulled so that updateNowPlaying rewrites the title after the next start.
        trackTitleView = null;
        if (timeCurrentView != null)
            timeCurrentView.removeCallbacks(progressUpdater);
        // The blinker is stopped, so no blink tick runs while the screen is stopped.
        blinker.stop();
        seekBar = null;
        // Also clears refreshSpinning, so a spinner still running is not asked for again on the
        // next menu creation unless expansion is still going on.
        hideRefreshMenu();
    }

    /**
     * Cancels any track info lookup and drops the pending item before base teardown, so no result
     * arrives for a destroyed activity.
     */
    @Override
    public void onDestroy()
    {
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The first fully visible row is saved on every pause, and refreshPlaylistAdapter restores it.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Share is always shown as an action when enabled. The refresh item is kept only for
     * expandable playlists, and it starts spinning at once if an expansion was started before the
     * menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);
        if (refreshNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // refreshSpinning was set by showRefreshMenu before the item existed. Calling it again
            // now expands the item and clears the flag.
            if (refreshSpinning)
                showRefreshMenu();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class's three-argument variant finishes the menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * handled stays false for unknown items and for the shuffle items, so they also reach the base
     * class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch(item.getItemId())
        {
            // This action always answers with the no_current_track toast and does not move the
            // list.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;

            // The list position is saved first, so it can be restored when the expanded playlist
            // replaces the adapter's data.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // Share text comes from the service's now-playing text when it has a track, from the
            // playlist's current item otherwise, and finally from the station name.
            case R.id.share:
                String text = "";
                if ((audioService != null) && audioService.hasTrack())
                {
                    String nowPlayingTitle = audioService.getNowPlayingText();
                    if ((nowPlayingTitle != null) && (nowPlayingTitle.length() > 0))
                    {
                        // The placeholder no_track text is never shared as a title.
                        String noTrackText = getString(R.string.no_track);
                        if (!nowPlayingTitle.equals(noTrackText))
                            text = getString(R.string.listening_to, nowPlayingTitle);
                    }
                    // For a remote current item the uri is added after a space. Example: title
                    // "Song" with a remote uri gives the listening_to text for "Song", then a
                    // space, then the uri.
                    AudioItem item2 = audioService.getCurrentItem();
                    if ((item2 != null) && item2.isRemote())
                    {
                        if (text.length() > 0)
                            text += " " + item2.uri;
                        else
                            text += item2.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                    text = formatNowPlaying(playlist.getCurrentItem());
                // Example: no service track and no current index leaves the text empty, so the
                // listening_to string wraps the station name.
                if (text.length() == 0)
                    text = getString(R.string.listening_to, StationNames.getName(this, stationId));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;

            // Repeat items change the mode silently, because the toast text is null. They count as
            // handled only when a playlist exists.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
        }
        return (handled || super.onOptionsItemSelected(item));
    }

    /**
     * Request codes 1, 2 and 3 are the sound types passed to requestPermissions in
     * setRingtoneWithPermission. A grant continues the saved sound assignment, and a denial drops
     * it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch(requestCode)
        {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending choice is cleared after every result, including codes handled by the base
        // class.
        pendingPermissionType = -1;
        pendingItemIndex = -1;
    }

    /**
     * A swatch of -1 means none was found. The controls bar keeps its color, but the title text
     * color is still applied.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int titleTextColor)
    {
        if (swatch != -1)
        {
            toolbarColor = swatch;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null)
                controlsLayout.setBackgroundColor(toolbarColor);
        }
        applyThemeColor(titleTextColor);
    }

    /**
     * Dialog 2 shows the collected track info and dialog 3 is the progress dialog while it is
     * fetched. Both are managed dialogs: the platform creates them once and calls onPrepareDialog
     * every time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        ProgressDialog pd;
        android.support.v7.app.AlertDialog.Builder builder;
        Dialog dialog;
        switch(id)
        {
            case 2:
            {
                // Inflated once for each creation of dialog 2 and kept in trackInfoView for
                // onPrepareDialog and onSaveInstanceState.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok,
                           new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton)
                                {
                                    // Both OK and cancel clear showingTrackInfo, so a later save
                                    // does not bring the dialog back.
                                    showingTrackInfo = false;
                                }
                            });

                builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                          {
                              @Override
                              public void onCancel(DialogInterface dialog)
                              {
                                  showingTrackInfo = false;
                              }
                          });
                dialog = builder.create();
                break;
            }

            case 3:
            {
                pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the progress dialog stops the lookup and removes the dialog, so the
                // next showDialog(3) creates a fresh one.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener()
                                       {
                                           @Override
                                           public void onCancel(DialogInterface dialog)
                                           {
                                               if (infoTask != null)
                                               {
                                                   infoTask.cancel(true);
                                                   infoTask = null;
                                                   pendingItem = null;
                                                   removeDialog(3);
                                               }
                                           }
                                       });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Dialog 3 starts a lookup each time it is shown, and dialog 2 fills its fields from the
     * trackInfo strings. The lookup results come back through showTrackInfo, which swaps the
     * progress dialog for dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case 2:
            {
                // The fields are filled only while showingTrackInfo is true, so a dialog restored
                // after being closed keeps its old contents.
                if (showingTrackInfo && (trackInfoView != null))
                {
                    // An empty title falls back to the track_has_no_title string. Every other
                    // section is hidden when empty.
                    TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (tv != null)
                        tv.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));

                    // Each section has a heading, a divider line and a text view. All three are
                    // shown together when the value is non-empty and all are set to GONE
                    // otherwise.
                    View headerView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                    {
                        if (headerView != null)
                            headerView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (tv != null)
                        {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headerView != null)
                            headerView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    headerView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                    {
                        if (headerView != null)
                            headerView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (tv != null)
                        {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headerView != null)
                            headerView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    headerView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                    {
                        if (headerView != null)
                            headerView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (tv != null)
                        {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headerView != null)
                            headerView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                    {
                        if (headerView != null)
                            headerView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (tv != null)
                        {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headerView != null)
                            headerView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    headerView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                    {
                        if (headerView != null)
                            headerView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (tv != null)
                        {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            // The scroll restore is posted so it runs after the dialog has laid
                            // out its text. It only runs when a description is present.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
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
                    else
                    {
                        if (headerView != null)
                            headerView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }
                }
                break;
            }

            // The lookup method depends on the item: live streams use StreamInfoTask, assets are
            // read from a file descriptor, and anything else uses StreamMetadataTask on its uri.
            case 3:
            {
                AudioItem audioItem = pendingItem;
                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        // Only query a stream address that has not failed before
                        if (isNewHtml(audioItem.uri))
                        {
                            // The stream address is queried only when it differs from lastBadUrl.
                            // An address equal to lastBadUrl goes straight to showTrackInfo with
                            // empty info.
                            pendingItem = audioItem;
                            TrackInfoListener listener = new TrackInfoListener(this, audioItem);
                            StreamInfoTask task = new StreamInfoTask(listener);
                            infoTask = task;
                            task.execute(audioItem.uri);
                        }
                        else
                            showTrackInfo(audioItem, TrackInfo2.empty());
                        // Returning skips the metadata path below, which is for recorded tracks
                        // only.
                        return;
                    }

                    pendingItem = audioItem;

                    // Both metadata tasks report to the same callback object, built around the
                    // item.
                    TrackInfoCallback listener = new TrackInfoReadyCallback(this, audioItem);
                    if (audioItem.isAsset())
                    {
                        AssetMetadataTask task = new AssetMetadataTask(listener);
                        infoTask = task;
                        try
                        {
                            String pathname = audioItem.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            // A non-empty playlist folder is prefixed to the asset path. Example:
                            // folder "a" and uri "b.mp3" open "a/b.mp3".
                            if ((folder != null) && !"".equals(folder))
                                pathname = folder + "/" + pathname;
                            AssetFileDescriptor afd = getAssets().openFd(pathname);
                            task.execute(afd);
                        }
                        catch (IOException e)
                        {
                            // On failure the task and pending item are dropped and the failure is
                            // posted. It then runs on the main loop after this preparation is
                            // finished, removes dialog 3 and shows a toast.
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (mainHandler != null)
                                mainHandler.post(new AssetLoadFailure(this, audioItem));
                        }
                        return;
                    }
                    StreamMetadataTask task = new StreamMetadataTask(listener);
                    infoTask = task;
                    task.execute(audioItem.uri);
                    return;
                }
                // With no pending item the dialog is removed in the same posted way, and the toast
                // shows "?" for the title.
                if (mainHandler != null)
                    mainHandler.post(new NoPendingItemRunnable(this));
                break;
            }
        }
    }

    /**
     * Request code 50 is the return from the system write-settings screen opened by
     * requestWriteSettingsPermission.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            // If writing is now allowed and a choice is still pending, the flow goes on to the
            // storage permission step. If not, the choice is dropped.
            if (canWriteSettings())
            {
                if ((pendingPermissionType != -1) && (pendingItemIndex != -1))
                    setRingtoneWithPermission(pendingPermissionType, pendingItemIndex);
            }
            else
            {
                pendingPermissionType = -1;
                pendingItemIndex = -1;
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
     * Each entry's group id is Menu.FIRST plus an action offset (0 ringtone, 1 notification, 2
     * alarm, 3 share, 5 info), and its item id is the playlist index. onContextItemSelected reads
     * both back.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int itemIndex)
    {
        if ((playlist != null) && playlist.isValidIndex(itemIndex))
        {
            AudioItem item = playlist.getItem(itemIndex);
            if (item != null)
            {
                // The info entry is added only when the item exists. An invalid index adds nothing
                // at all.
                menu.setHeaderTitle(item.title);
                menu.add(Menu.FIRST + 5, itemIndex, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // Ringtones are only offered on devices with telephony
            if (ringtoneEnabled && hasTelephony())
                menu.add(Menu.FIRST, itemIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
            // Notification and alarm entries are not limited to telephony devices, unlike the
            // ringtone entry.
            if (notificationEnabled)
                menu.add(Menu.FIRST + 1, itemIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(Menu.FIRST + 2, itemIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(Menu.FIRST + 3, itemIndex, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * Sends each entry to its action by group id. It returns true for every group listed below,
     * whether or not the action went ahead.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemIndex = item.getItemId();
        // Item id -1 cannot be one of the track menu entries built in onCreateItemContextMenu,
        // which use the track index as the item id. Such items go to the base class.
        if (itemIndex == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();
        // The group id selects the action as Menu.FIRST plus an offset, and the item id carries
        // the playlist index. Both must stay in step with onCreateItemContextMenu.
        switch (groupId)
        {
            // For sound entries, writable system settings go straight to the storage permission
            // step, and otherwise the user is first asked to allow writing settings. Types 1, 2
            // and 3 stand for ringtone, notification and alarm.
            case Menu.FIRST:
            {
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                        setRingtoneWithPermission(1, itemIndex);
                    else
                        requestWriteSettingsPermission(1, itemIndex);
                }
                break;
            }

            case Menu.FIRST + 1:
            {
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                        setRingtoneWithPermission(2, itemIndex);
                    else
                        requestWriteSettingsPermission(2, itemIndex);
                }
                break;
            }

            case Menu.FIRST + 2:
            {
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                        setRingtoneWithPermission(3, itemIndex);
                    else
                        requestWriteSettingsPermission(3, itemIndex);
                }
                break;
            }

            // Shares one row's text as built by formatNowPlaying, falling back to the station
            // name, and shows an error toast when the playlist or item is missing.
            case Menu.FIRST + 3:
            {
                if (shareEnabled)
                {
                    Intent intent = null;
                    if (playlist != null)
                    {
                        AudioItem item2 = playlist.getItem(itemIndex);
                        if (item2 != null)
                        {
                            String text = formatNowPlaying(item2);
                            if (text.length() == 0)
                                text = getString(R.string.listening_to, StationNames.getName(this, stationId));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (intent != null)
                        startActivity(intent);
                }
                break;
            }

            // The item is parked in pendingItem before showDialog(3), because onPrepareDialog
            // reads it from there to start the lookup.
            case Menu.FIRST + 5:
            {
                if (playlist != null)
                {
                    AudioItem item2 = playlist.getItem(itemIndex);
                    if (item2 != null)
                    {
                        pendingItem = item2;
                        showDialog(3);
                    }
                }
                break;
            }

            case Menu.FIRST + 10: // download and play
            {
                if (playlist != null)
                {
                    AudioItem item2 = playlist.getItem(itemIndex);
                    // Downloads apply only to remote items that are not live streams. Other items
                    // are silently ignored.
                    if ((item2 != null) && item2.isRemote() && !item2.type.isLiveStream())
                    {
                        // Each PendingIntent gets its own request code from IdGenerator, so the
                        // play and load intents do not match an earlier PendingIntent and take
                        // over its extras.
                        int code = IdGenerator.next();
                        String title = item2.title;
                        Intent playIntent = new Intent("com.ixlevan.usaflorida.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.ixlevan.usaflorida.extra.TRACK_INDEX", itemIndex);
                        playIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 3);
                        if (playlist != null)
                            playIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYLIST_ID", playlist.id);
                        // The play intent carries the manager prefix and a PendingIntent that
                        // reloads the saved playlist file, for use when playback starts after the
                        // download.
                        playIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYLIST_MANAGER_PREFIX", Radio97930_PlaylistManager.getPrefix());
                        if ((title != null) && !title.isEmpty())
                            playIntent.putExtra("com.ixlevan.usaflorida.extra.TITLE", title);
                        Intent loadIntent = Radio97930_PlaylistManager.createLoadIntent(this, "Radio97930_playlist.json");
                        playIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pi = PendingIntent.getService(this, code, playIntent, 0);
                        if (pi != null)
                        {
                            // A bound cache service takes the download directly. Otherwise an
                            // explicit DOWNLOAD intent with AUTOPLAY true goes through
                            // startService.
                            if (audioCacheService != null)
                                audioCacheService.startDownload(item2.uri, false, true, pi);
                            else
                            {
                                Intent downloadIntent = new Intent("com.ixlevan.usaflorida.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ixlevan.usaflorida.extra.FROM_URI", item2.uri);
                                downloadIntent.putExtra("com.ixlevan.usaflorida.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.ixlevan.usaflorida.extra.AUTOPLAY_INTENT", pi);
                                startService(downloadIntent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        }
                        else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }

            case Menu.FIRST + 11: // download
            {
                if (playlist != null)
                {
                    AudioItem item2 = playlist.getItem(itemIndex);
                    if ((item2 != null) && item2.isRemote() && !item2.type.isLiveStream())
                    {
                        // Same routing as download-and-play, but without an autoplay intent.
                        if (audioCacheService != null)
                            audioCacheService.download(item2.uri);
                        else
                        {
                            Intent downloadIntent = new Intent("com.ixlevan.usaflorida.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.ixlevan.usaflorida.extra.FROM_URI", item2.uri);
                            downloadIntent.putExtra("com.ixlevan.usaflorida.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            }

            case Menu.FIRST + 12: // cancel download
            {
                // Cancelling needs the bound cache service. There is no intent fallback for it.
                if ((playlist != null) && (audioCacheService != null))
                {
                    AudioItem item2 = playlist.getItem(itemIndex);
                    if (item2 != null)
                        audioCacheService.cancelDownload(item2.uri);
                }
                break;
            }

            case Menu.FIRST + 13:
            case Menu.FIRST + 14: // play
            {
                playTrack(itemIndex);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            }

            case Menu.FIRST + 15: // pause
            {
                // Pause and stop apply only to the row the service is playing from this playlist.
                if ((audioService != null) && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            }

            case Menu.FIRST + 16: // stop
            {
                if ((audioService != null) && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }

            // If the row is the current one in the service's playlist, the player is reset before
            // its cache entry value is set to 0. Any other row is changed only when the cache
            // service is bound.
            case Menu.FIRST + 17: // delete local file
            {
                if ((audioService != null) && (playlist != null))
                {
                    boolean needUpdate = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.reset();
                        if (audioCacheService != null)
                            audioCacheService.setEntryInt(playlist.getUri(itemIndex), 0);
                        needUpdate = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setEntryInt(playlist.getUri(itemIndex), 0);
                        needUpdate = true;
                    }
                    // The list is redrawn only after one of the two branches changed something.
                    if (needUpdate)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            }

            // Removes the cache entry through the bound service, or through a DELETE intent when
            // it is not bound.
            case Menu.FIRST + 18: // delete cache entry and local file
            {
                if (playlist != null)
                {
                    AudioItem item2 = playlist.getItem(itemIndex);
                    if (item2 != null)
                    {
                        if (audioCacheService != null)
                            audioCacheService.deleteEntry(item2.uri);
                        else
                        {
                            Intent deleteIntent = new Intent("com.ixlevan.usaflorida.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.ixlevan.usaflorida.extra.FROM_URI", item2.uri);
                            startService(deleteIntent);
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
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position < 0)
            return;
        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Routes the transport buttons. Play, pause and stop talk to the service, while previous and
     * next only move the local index when the service is not holding this playlist.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // Play hands this playlist to the service and starts the current index, or
                    // index 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.ixlevan.usaflorida.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEvent();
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
                // While the service holds this playlist the command goes to the service. Otherwise
                // only the highlighted row moves and nothing plays.
                if (isPlaylistPlaying())
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.next)
            {
                if (isPlaylistPlaying())
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast saying which mode
                // is now on.
                Playlist.ShuffleMode mode = (playlist != null) ? playlist.shuffleMode : getPlaylistMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat)
            {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again. With no
                // playlist the cycle starts from OFF.
                Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch(mode)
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
                }
            }
        }
    }

    /**
     * Means the service holds a playlist matching this one by isSameAs. It says nothing about
     * whether audio is actually running.
     */
    private boolean isPlaylistPlaying()
    {
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Refreshes the title, time, progress ticker and play/pause buttons from the service, and only
     * when the service holds this playlist.
     */
    private void updateNowPlaying()
    {
        if ((audioService != null) && isPlaylistPlaying())
        {
            if (audioService.hasTrack())
            {
                // The title is rewritten only when trackTitleView is null, which happens after
                // onStop or playTrack, so broadcast titles are not overwritten on every call.
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int pos = audioService.getPosition();
                if (pos != -1)
                    setTimeText(TimeFormatter.format(pos));
                else
                    setTimeText("0:00");
                if (audioService.isPlaying() && (timeCurrentView != null))
                {
                    // The progress callback is removed before it is posted again, so repeated
                    // calls leave only one ticker queued.
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
            else
                setTimeText("0:00");
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Returns false for a null uri or one equal to lastBadUrl, so an address that failed before is
     * not queried again.
     */
    private boolean isNewHtml(String url)
    {
        return (url != null) && (!url.equals(lastBadUrl));
    }

    /**
     * Posted to the main loop when an asset cannot be opened. It removes the progress dialog and
     * shows the track title in the failure toast.
     */
    class AssetLoadFailure implements Runnable
    {
        AssetLoadFailure(Radio97930 activity, AudioItem audioItem)
        {
            this.activity = activity;
            item = audioItem;
        }

        @Override
        public void run()
        {
            activity.removeDialog(3);
            Toast.makeText(activity, activity.getString(R.string.error_asset_load_unsuccessful, item.title), Toast.LENGTH_LONG).show();
        }

        Radio97930 activity;
        AudioItem item;
    }

    /**
     * Posted when dialog 3 is prepared with no pending item. It removes the dialog and reports the
     * failure with "?" as the title.
     */
    class NoPendingItemRunnable implements Runnable
    {
        NoPendingItemRunnable(Radio97930 activity)
        {
            this.activity = activity;
        }

        @Override
        public void run()
        {
            activity.removeDialog(3);
            Toast.makeText(activity, activity.getString(R.string.unable_to_get_track_info, "?"), Toast.LENGTH_LONG).show();
        }

        Radio97930 activity;
    }

    /**
     * Receives lookup results, and is also called directly for a stream address that already
     * failed. It clears the task and pending item at once, then swaps the progress dialog for the
     * filled info dialog on the main loop.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo)
    {
        infoTask = null;
        pendingItem = null;
        if (mainHandler != null)
            mainHandler.post(new Runnable()
                       {
                           @Override
                           public void run()
                           {
                               Radio97930.this.removeDialog(3);
                               Radio97930.setTrackInfoFields(Radio97930.this, audioItem, trackInfo);
                               // Scroll is reset so new info always opens at the top.
                               trackInfoScrollY = 0;
                               showingTrackInfo = true;
                               showDialog(2);
                               isNewHtml(audioItem.uri);
                           }
                       });
    }

    /**
     * Writes the dialog strings into the activity's fields. Stream details become a
     * listener-statistics block, while artist, album and year are always emptied, so their
     * sections stay hidden.
     */
    private static void setTrackInfoFields(Radio97930 activity, AudioItem audioItem, TrackInfo2 trackInfo)
    {
        // TrackInfo2.empty() is compared by identity, so only that exact instance counts as having
        // no info.
        if ((trackInfo != null) && (trackInfo != TrackInfo2.empty()))
        {
            String nl = System.getProperty("line.separator");
            // Example: item title "Station" and song title "Tune" give "Station", two line breaks,
            // then "Tune".
            if (trackInfo.getSongTitle().length() > 0)
                activity.trackInfoTitle = audioItem.title + nl + nl + trackInfo.getSongTitle();
            else
                activity.trackInfoTitle = audioItem.title;

            // The lines are status, current and unique listeners, peak, maximum and bitrate,
            // joined by the platform line separator.
            StringBuilder builder = new StringBuilder();
            builder.append(activity.getString(trackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
            builder.append(nl);
            builder.append(activity.getString(R.string.metadata_current_listeners, Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners)));
            builder.append(nl);
            builder.append(activity.getString(R.string.metadata_peak_listeners, Integer.valueOf(trackInfo.peakListeners)));
            builder.append(nl);
            builder.append(activity.getString(R.string.metadata_max_listeners, Integer.valueOf(trackInfo.maxListeners)));
            builder.append(nl);
            builder.append(activity.getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate)));
            activity.trackInfoShoutcast = builder.toString();
        }
        else
        {
            activity.trackInfoTitle = audioItem.title;
            activity.trackInfoShoutcast = "";
        }
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoDescription = audioItem.description;
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the file at the
     * service's local path exists.
     */
    static boolean hasLocalFile(Radio97930 activity, String uri)
    {
        return (activity.audioCacheService != null) && (uri != null) && (uri.length() > 0)
                && new File(activity.audioCacheService.getLocalPath(uri)).exists();
    }

    /**
     * Lower-cases "Radio" to give "radio_event".
     */
    private static String getAnalyticsEvent()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the manager to load the saved playlist file if it is no older than maxAge. The answer
     * comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts an expansion.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.ixlevan.usaflorida.Radio97930.PlaylistManager.action.LOAD", null, this, Radio97930_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", "Radio97930_playlist.json");
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays and to save it afterwards.
     * The spinner shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.ixlevan.usaflorida.Radio97930.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio97930_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio97930/radio_playlist_16";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        // The template playlist, built with no tracks added, goes through the manager's static
        // shared slot. The intent carries only resource ids and flags.
        Radio97930_PlaylistManager.setSharedPlaylist(expander.build());
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILES_RES_ID", R.array.Radio97930_track_files);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio97930_track_titles);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio97930_track_descriptions);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio97930_track_types);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", "Radio97930_playlist.json");
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshMenu();
    }

    /**
     * The current playlist, which may be null, is handed over through the shared slot, and the
     * intent names only the file.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.ixlevan.usaflorida.Radio97930.PlaylistManager.action.SAVE", null, this, Radio97930_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", "Radio97930_playlist.json");
        Radio97930_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text)
    {
        if ((text != null) && (text.length() > 0))
        {
	        if (toast == null)
	            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
	        if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * OK and Cancel report to the same listener, which tells them apart by the which argument.
     * Back or outside-touch cancels go to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Attaches or updates the adapter, restores the saved scroll position, and then uses any
     * pending auto-play request if the service is connected.
     */
    private void refreshPlaylistAdapter()
    {
        if (recyclerView == null)
            return;
        // The adapter is created once, with the row layout and the cache service, which may still
        // be null until the cache connects. Later calls only swap the playlist.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio97930));
            ((PlaylistAdapter)recyclerView.getAdapter()).setCacheService(audioCacheService);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreListPosition();

        // Without a connected service the flags are left untouched, so onServiceConnected uses
        // them later.
        if ((playlist != null) && (audioService != null))
        {
            // Example: AutoPlayTrack 2 with the service stopped plays track 2. With the service
            // paused on this same playlist nothing starts, but the request is still used up.
            if (autoPlayTrack >= 0)
            {
                boolean isPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistPlaying))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else if (autoPlayFirst)
            {
                boolean isPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistPlaying))
                    playTrack(0);
            }
            else
                return; // leave autoPlayFirst unchanged
            // Reached after either request branch, so neither request fires a second time.
            autoPlayFirst = false;
        }
    }

    /**
     * Mode 0 is MODE_PRIVATE. The file holds the REPEAT_MODE and PLAYLIST_MODE strings written
     * below.
     */
    private SharedPreferences getPlayerPreferences()
    {
        return getSharedPreferences("com.ixlevan.usaflorida.AudioActivity", 0);
    }

    private Playlist.ShuffleMode getPlaylistMode()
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
     * Sets the repeat mode on the service and the playlist and stores its enum name. commit writes
     * synchronously before the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        // Menu callers pass null and change the mode silently, while the repeat button passes a
        // message.
        if ((toastText != null) && (toastText.length() > 0))
            showToast(toastText);
    }

    /**
     * The mode is set on both playlist objects, which may be the same instance, so the player and
     * the list agree.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText)
    {
        if (playlist != null)
            playlist.shuffleMode = mode;
        Playlist playlistInUse = audioService != null ? audioService.getPlaylist() : null;
        if (playlistInUse != null)
            playlistInUse.shuffleMode = mode;
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0))
            showToast(toastText);
    }

    /**
     * Moves the current index, then asks the service to play that index. Without an adapter item
     * or a service reference only the highlighted index changes.
     */
    private void playTrack(int itemIndex)
    {
        if (playlist != null)
            playlist.setCurrentIndex(itemIndex);

        // The item is checked through the adapter, so an index the adapter cannot supply starts
        // nothing.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(itemIndex) : null;
        if ((item != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ixlevan.usaflorida.extra.TRACK_INDEX", itemIndex);
            startService(intent);
            // Nulled so updateNowPlaying rewrites the title for the new track.
            trackTitleView = null;
            // When the binding was released but the reference remains, the play intent is reused
            // to bind again, and onServiceConnected refreshes the controls.
            if (!serviceBound)
            {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateNowPlaying();
        }
    }

    /**
     * Second step for sound assignments: it checks storage permission and either asks for it or
     * sets the sound at once. The choice is kept in the pending fields until the result arrives.
     */
    private void setRingtoneWithPermission(int type, int index)
    {
        // Save these in case need to call back after user grants permission
        pendingPermissionType = type;
        pendingItemIndex = index;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
        {
            // When a rationale is due, a confirm dialog comes first, and only OK goes on to the
            // system request, with the pending type as the request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                                  new DialogInterface.OnClickListener()
                                   {
                                       @Override
                                       public void onClick(DialogInterface dialog, int which)
                                       {
                                           switch(which)
                                           {
                                               case DialogInterface.BUTTON_POSITIVE:
                                                   ActivityCompat.requestPermissions(
                                                           Radio97930.this,
                                                           new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                           pendingPermissionType);
                                                   break;

                                               default:
                                                   pendingPermissionType = -1;
                                                   pendingItemIndex = -1;
                                                   break;
                                           }
                                       }
                                   },
                                   new DialogInterface.OnCancelListener()
                                   {
                                       @Override
                                       public void onCancel(DialogInterface dialog)
                                       {
                                           pendingPermissionType = -1;
                                           pendingItemIndex = -1;
                                       }
                                   });
                return;
            }
            // The type doubles as the request code, which onRequestPermissionsResult matches
            // against cases 1 to 3.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }

        // Types 1, 2 and 3 become RingtoneManager's ringtone, notification and alarm types.
        switch(type)
        {
            case 1:
                setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingPermissionType = -1;
        pendingItemIndex = -1;
    }

    /**
     * First step when system settings cannot be written: it explains why, then opens the system
     * screen for this app with request code 50. Any answer other than OK clears the pending
     * choice.
     */
    private void requestWriteSettingsPermission(int type, int itemIndex)
    {
        pendingPermissionType = type;
        pendingItemIndex = itemIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                          new DialogInterface.OnClickListener()
                          {
                              @Override
                              public void onClick(DialogInterface dialog, int which)
                              {
                                  switch (which)
                                  {
                                      case DialogInterface.BUTTON_POSITIVE:
                                          Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                          intent.setData(Uri.parse("package:com.ixlevan.usaflorida"));
                                          startActivityForResult(intent, 50);
                                          break;

                                      default:
                                          pendingPermissionType = -1;
                                          pendingItemIndex = -1;
                                          break;
                                  }
                              }
                          },
                          new DialogInterface.OnCancelListener()
                          {
                              @Override
                              public void onCancel(DialogInterface dialog)
                              {
                                  pendingPermissionType = -1;
                                  pendingItemIndex = -1;
                              }
                          });
    }

    /**
     * Checks, in order, for mounted external storage, a playlist, a valid index, a recorded track
     * and telephony when the type is ringtone. It then hands the item, the playlist folder and the
     * type to SetRingtoneService.
     */
    private void setRingtone(int index, int type)
    {
        if (isExternalStorageMounted())
        {
            AudioItem audioItem = null;
            if (playlist != null)
            {
                if (playlist.isValidIndex(index))
                    audioItem = playlist.getItem(index);
                if (audioItem != null)
                {
                    // Live streams have no file to copy, so they are refused with a message naming
                    // the sound type.
                    if (audioItem.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    else
                    {
                        // Ringtones are only set on devices with telephony
                        if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE))
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        else
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.ixlevan.usaflorida.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.ixlevan.usaflorida.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.ixlevan.usaflorida.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other type throws
     * IllegalArgumentException, and the callers here pass only the three types handled.
     */
    private String getSoundTypeName(int type)
    {
        int resId;
        switch(type)
        {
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

    /**
     * Builds the share line from the title, with artist, album and year in brackets and
     * the uri appended for web links. For example, "Song" by "A" on "B" gives "Song (A, B)".
     * Without a title, the uri is used, and a non-empty result is wrapped in the listening_to
     * string.
     */
    private String formatNowPlaying(AudioItem audioItem)
    {
        String text = "";
        if (audioItem != null)
        {
            String nowPlayingText = audioItem.title;
            if ((nowPlayingText != null) && (nowPlayingText.length() > 0))
            {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // Example: title "Song" with only album "B" and year "1999" gives "Song (B,
                // 1999)". With year alone it gives "Song (1999)".
                if (hasArtist || hasAlbum || hasYear)
                {
                    nowPlayingText += " (";
                    if (hasArtist)
                    {
                        nowPlayingText += artist;
                        if (hasAlbum)
                            nowPlayingText += ", " + album;
                        if (hasYear)
                            nowPlayingText += ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        nowPlayingText += album;
                        if (hasYear)
                            nowPlayingText += ", " + year;
                    }
                    else if (hasYear)
                        nowPlayingText += year;
                    nowPlayingText += ")";
                }

                // A remote item's uri is appended after a space, so shared text includes where to
                // listen.
                if (audioItem.isRemote())
                {
                    if (nowPlayingText.length() > 0)
                        nowPlayingText += " ";
                    nowPlayingText += audioItem.uri;
                }
                text = nowPlayingText;
            }
            else
            {
                // Without a title the bare uri is used, without the bracket part.
                String uri = audioItem.uri;
                if ((uri != null) && (uri.length() > 0))
                    text = audioItem.uri;
            }
        }
        // An empty result stays empty rather than being wrapped, so callers can test its length
        // and fall back to the station name.
        return (text.length() > 0) ? getString(R.string.listening_to, text) : text;
    }

    private void setTrackTitle(String title)
    {
        // statusText is updated even if the view is missing, so saved state and the receivers'
        // comparisons still see the latest title.
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Shows pause while playing and play otherwise. A service playing some other playlist counts
     * as not playing here.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        isPlaying = isPlaying && isPlaylistPlaying();
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * The view is looked up on first use, and the call does nothing if the layout has no time
     * view.
     */
    private void setTimeText(String text)
    {
        if (timeCurrentView == null)
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    /**
     * -1 asks for the toolbar theme's text color, and any other value is used as given. The color
     * tints the play, pause and stop icons and colors the title and time text.
     */
    private void applyThemeColor(int color)
    {
        if (color == -1)
        {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            // With no toolbar theme (id 0) the earlier textColor stays in use.
            if (themeId != 0)
            {
                Context themedContext = ThemeUtils.getThemedContext(this, themeId);
                textColor = ThemeUtils.getTextColor(themedContext);
            }
        }
        else
            textColor = color;
        // The accent color is worked out from textColor but only stored here.
        secondaryColor = textColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0)
        {
            Context themedContext = ThemeUtils.getThemedContext(this, themeId);
            secondaryColor = ThemeUtils.getAccentColor(themedContext, textColor);
        }

        ImageView iv = (ImageView)findViewById(R.id.play);
        if (iv != null)
            iv.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        iv = (ImageView)findViewById(R.id.pause);
        if (iv != null)
            iv.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null)
            tv.setTextColor(textColor);
        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null)
            tv.setTextColor(textColor);
        iv = (ImageView)findViewById(R.id.stop);
        if (iv != null)
            iv.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Scrolls to the index saved by saveListPosition in the activity's own private preferences,
     * defaulting to the top row.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    /**
     * Saves the first fully visible row, treating -1 (no fully visible row) as 0, together with
     * the playlist's state name and current index.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);
                    if (playlist != null)
                    {
                        String playerStateName = playlist.playbackState.name();
                        editor.putString("playerState", playerStateName);
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Joins a newly loaded playlist with the service before handing it over. Matching content
     * takes the service's current index and playback state. A service playlist with different
     * content is left alone.
     */
    private static void syncPlaylistWithService(Radio97930 activity, Playlist intentPlaylist)
    {
        if ((activity.audioService != null) && (intentPlaylist != null))
        {
            Playlist servicePlaylist = activity.audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                // equals is checked first. If the service already has this same playlist, only the
                // playback state is copied.
                if (!servicePlaylist.equals(activity.playlist))
                {
                    // Unrelated content means the service is playing something else, so it is not
                    // disturbed.
                    if (!servicePlaylist.isSameAs(intentPlaylist))
                        return;
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only if its item is the one actually
                    // playing. Otherwise the playing item is looked up in the new playlist, first
                    // as an item and then by uri.
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), activity.audioService.getCurrentItem()))
                    {
                        AudioItem playingItem = activity.audioService.getCurrentItem();
                        if (playingItem != null)
                        {
                            index = intentPlaylist.indexOf(playingItem);
                            if (index == -1)
                                index = intentPlaylist.indexOfUri(playingItem.uri);
                        }
                        else
                            index = -1;
                    }
                    // Example: the service's index 4 holds the playing item, so the new playlist's
                    // current index becomes 4. A lookup miss leaves -1 and the index is not
                    // changed.
                    if (intentPlaylist.isValidIndex(index))
                        intentPlaylist.setCurrentIndex(index);
                }
                intentPlaylist.playbackState = activity.audioService.getState();
            }
            // Reached also when the service has no playlist, so the new one is handed over
            // directly.
            activity.audioService.setPlaylist(intentPlaylist);
            activity.audioService.playerType = 3;
        }
    }

    /**
     * Reacts to the playlist manager's results: it adopts loaded or expanded playlists, starts an
     * expansion when loading fails, and stops the spinner on expansion errors.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.ixlevan.usaflorida.Radio97930.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before the playlist is replaced. It is true when the service has no
                // playlist or holds one matching the old one.
                boolean isPlaylistPlaying = (audioService != null) && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // The new playlist arrives through the manager's static shared slot, not in the
                // intent.
                Playlist newPlaylist = Radio97930_PlaylistManager.getSharedPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    // Repeat is reset to OFF and shuffle is taken from getPlaylistMode, so
                    // settings inside the loaded file are replaced.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(Radio97930.this, playlist);
                    refreshPlaylistAdapter();
                    // The adopted playlist is written back through the manager after loading.
                    savePlaylist();
                    if (isPlaylistPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    // As on connect, a service paused on this playlist starts the blinking time
                    // display.
                    if ((audioService != null) && isPlaylistPlaying() && (audioService.getState() == AudioService.PlaybackState.Paused))
                    {
                        if (blinker != null)
                            blinker.start();
                    }
                }
            }
            else if ("com.ixlevan.usaflorida.Radio97930.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A missing or too old file triggers a full expansion from the resources.
                expandPlaylist();
            }
            else if ("com.ixlevan.usaflorida.Radio97930.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same adoption as a load, but without saving, because the expansion request
                // already asked the manager to save, and then the spinner is hidden.
                boolean isPlaylistPlaying = (audioService != null) && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio97930_PlaylistManager.getSharedPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(Radio97930.this, playlist);
                    refreshPlaylistAdapter();
                    if (isPlaylistPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshMenu();
            }
            else if (!"com.ixlevan.usaflorida.Radio97930.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ixlevan.usaflorida.Radio97930.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String text = intent.getStringExtra("com.ixlevan.usaflorida.PlaylistManager.extra.STATUS");
                if (text != null)
                {
                    // The STATUS extra is parsed as a PlaylistStatus name, and only
                    // ERROR_EXPANDING changes the screen.
                    PlaylistStatus code = PlaylistStatus.valueOf(text);
                    switch (code)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshMenu();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.ixlevan.usaflorida.SetRingtoneService.RINGTONE_SET".equals(action))
                "com.ixlevan.usaflorida.SetRingtoneService.ERROR".equals(action);
        }
    }

    /**
     * Reconciles each row's cache entry with the files on disk and with the player's current
     * state, off the main thread. It returns whether anything changed so onPostExecute can redraw
     * the list.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean>
    {
        /**
         * Must be set before execute, because doInBackground reads the playlist and both services
         * through it.
         */
        Radio97930 activity;

        @Override
        protected final Boolean doInBackground(Object... params)
        {
            // Snapshots of the activity's fields are taken once, so later replacements of the
            // playlist or services do not affect this run.
            Playlist playlist = activity.playlist;
            boolean changed = false;
            AudioCacheService cache = activity.audioCacheService;
            if ((playlist != null) && (cache != null))
            {
                // Whether downloads are allowed is read once per run, and it decides whether
                // queued entries start.
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                AudioService player = activity.audioService;
                if (player != null)
                {
                    boolean playlistIsPlaying = playlist.isSameAs(player.getPlaylist());
                    // AudioItem.empty() stands in for the current item when the service holds
                    // another playlist.
                    AudioItem currItem = playlistIsPlaying ? player.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    // The loop checks isCancelled on every row, so a cancel from onStop or a newer
                    // broadcast ends it early.
                    for (int i = 0; (i < count) && !isCancelled(); i++)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean audioItemIsPlaying = item.isSameAs(currItem);
                            if (cache.isLoaded(uri))
                            {
                                CacheItem cacheItem = cache.getCacheItem(uri);
                                // A downloaded entry whose file is gone loses its flag.
                                if (cacheItem.pinned)
                                {
                                    boolean local = Radio97930.hasLocalFile(activity, cacheItem.fileName);
                                    if (!local)
                                    {
                                        cache.setEntryFlag(uri, false); // local file has been deleted
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A downloaded entry that has not been pinned is pinned when
                                    // its file exists and reset to NONE when it is gone. Either
                                    // way it counts as a change.
                                    boolean local = Radio97930.hasLocalFile(activity, cacheItem.fileName);
                                    if (local)
                                        cache.setEntryFlag(uri, true);
                                    else
                                        cache.setStatus(uri, CacheItem.CacheState.NONE);
                                    changed = true;
                                }

                                // Do this after validating local files
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloads are started only while downloads are allowed,
                                // and never for live streams.
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isRemote() && !item.type.isLiveStream())
                                        cache.download(item.uri);
                                }
                                else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
                                        && (!playlistIsPlaying || !audioItemIsPlaying))
                                {
                                    // A PLAYING or STREAMING entry that is not the current item of
                                    // this playlist is set to STOPPED.
                                    cache.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row takes the player's state: STREAMING or PLAYING while
                            // it plays and PAUSED while paused. A stopped player leaves it
                            // unchanged.
                            if (playlistIsPlaying && audioItemIsPlaying)
                            {
                                // The current item takes the player's state
                                if (player.isPlaying())
                                {
                                    CacheItem.CacheState state = player.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                    cache.setStatus(uri, state);
                                    changed = true;
                                }
                                else if (player.isPaused())
                                {
                                    cache.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the player service only the local files are checked
                    int count = playlist.size();
                    // With no player reference only file checks run. A pinned entry whose file
                    // still exists is skipped, so it is not counted as a change.
                    for (int i = 0; (i < count) && !isCancelled(); i++)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (cache.isLoaded(uri))
                            {
                                CacheItem cacheItem = cache.getCacheItem(uri);
                                if (cacheItem.pinned)
                                {
                                    boolean local = Radio97930.hasLocalFile(activity, cacheItem.fileName);
                                    if (local)
                                        continue;
                                    cache.setEntryFlag(uri, false); // local file has been deleted
                                }
                                else
                                {
                                    // An unpinned entry that is not DOWNLOADED has nothing to
                                    // check on disk.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    boolean local = Radio97930.hasLocalFile(activity, cacheItem.fileName);
                                    if (local)
                                        cache.setEntryFlag(uri, true);
                                    else
                                        cache.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Boolean changed)
        {
            // The list is redrawn only for a run that finished without cancellation and changed
            // something.
            if (!isCancelled() && changed && (activity.recyclerView != null))
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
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
     * Updates the controls from player broadcasts. Everything is ignored while the service holds a
     * different playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlaylistPlaying())
                return;

            if ("com.ixlevan.usaflorida.broadcast.STATE_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.ixlevan.usaflorida.extra.STATE");
                intent.getIntExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState name, because valueOf rejects any
                // other string.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(text);
                switch (state)
                {
                    // Preparing shows the new title and the pause button, ends any blinking and
                    // resets the progress to 0:00.
                    case Preparing:
                    {
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if ((blinker != null) && (timeCurrentView != null))
                        {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    }

                    case Stopped:
                    {
                        // Stopped is the only state that looks up the seek bar, so progressUpdater
                        // uses the seek bar branch only after a stop.
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if ((blinker != null) && (timeCurrentView != null))
                        {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked on stop unless it already shows the no_track text.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    }

                    // updateNowPlaying starts the once-a-second progress ticker again.
                    case Playing:
                    {
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        if ((blinker != null) && (timeCurrentView != null))
                        {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }

                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                            blinker.start();
                        break;
                    }

                    default:
                        break;
                }

                // After any state change the cache entries are reconciled again, replacing any run
                // still going, and the list is redrawn at once.
                if (audioCacheService != null)
                {
                    if (syncTask != null)
                    {
                        syncTask.cancel(true);
                    }
                    syncTask = new CacheSyncTask();
                    syncTask.activity = Radio97930.this;
                    syncTask.execute();
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.ixlevan.usaflorida.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position extra defaults to 0 and is formatted as time text.
                    int pos = intent.getIntExtra("com.ixlevan.usaflorida.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                }
                else
                {
                    int pos = intent.getIntExtra("com.ixlevan.usaflorida.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(pos));
                }
            }
            else if ("com.ixlevan.usaflorida.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.ixlevan.usaflorida.extra.NOW_PLAYING_TEXT");
                // Null or empty text becomes no_track. Example: while stopped with title "Old",
                // new text "X" blanks the title instead of showing "X".
                if ((text != null) && (text.length() != 0))
                {
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
                            && (statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                }
                else
                    text = getString(R.string.no_track);
                setTrackTitle(text);
            }
            else if (!"com.ixlevan.usaflorida.broadcast.TRACK_CHANGED".equals(action)
                    && "com.ixlevan.usaflorida.broadcast.ERROR".equals(action))
            {
                // Error messages are shown in the title line.
                String text = intent.getStringExtra("com.ixlevan.usaflorida.extra.ERROR_MESSAGE");
                if (text != null)
                    setTrackTitle(text);
            }
        }
    }

    /**
     * Expands the refresh item's action view. If the menu has no such item yet, only
     * refreshSpinning is set, and onCreateOptionsMenu calls this again later.
     */
    private void showRefreshMenu()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        }
        else
            refreshSpinning = true;
    }

    /**
     * The flag is cleared whether or not an item exists, so a spinner that was asked for early is
     * dropped as well.
     */
    private void hideRefreshMenu()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshSpinning = false;
    }

    /**
     * Below API 23 the check always passes. From 23 on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as having telephony, and only PHONE_TYPE_NONE counts as
     * none.
     */
    private boolean hasTelephony()
    {
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Only MEDIA_MOUNTED passes. Read-only storage reports a different state and is refused.
     */
    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}

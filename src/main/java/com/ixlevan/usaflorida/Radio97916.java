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

import com.ixlevan.usaflorida.AudioService.PlaybackState;
import com.ixlevan.usaflorida.CacheItem.CacheState;
import com.ixlevan.usaflorida.Playlist.PlaylistExpander;
import com.ixlevan.usaflorida.Playlist.PlaylistSource;
import com.ixlevan.usaflorida.Playlist.RepeatMode;
import com.ixlevan.usaflorida.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the player buttons and its own item click and context
 * menu listener for the list adapter. The two services arrive later, in the ServiceConnection
 * callbacks, so code that runs from onCreate cannot rely on audioService or cacheService being
 * set.
 */
public class Radio97916 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean enabled = true;
    /**
     * Shared by every instance of this class; isParentReachable asks it, with the key "material",
     * whether navigating up to a parent activity is possible.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // Context menu groups
    private static final int GROUP_SET_RINGTONE = 1;
    /**
     * The group ID of a row context menu item picks the action in onContextItemSelected, while its
     * item ID carries the playlist index of the row. Groups must therefore stay distinct, because
     * two actions on the same row differ only by group.
     */
    private static final int GROUP_NOTIFICATION_SOUND = 2;
    private static final int GROUP_ALARM_SOUND = 3;
    private static final int GROUP_SHARE_TRACK = 4;
    private static final int GROUP_METADATA = 6;
    /**
     * Groups from here down are handled in onContextItemSelected for play, cache and removal
     * actions; any menu item that uses them must put the playlist index in its item ID, as the
     * groups above do.
     */
    private static final int GROUP_PLAY_AND_CACHE = 11;
    private static final int GROUP_CACHE_ONLY = 12;
    private static final int GROUP_RECACHE = 13;
    private static final int GROUP_OPEN = 14;
    private static final int GROUP_PLAY = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_FORGET = 18;
    private static final int GROUP_CLEAR_CACHE_FILE = 19;

    // Dialogs
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Managed dialog IDs: DIALOG_GET_TRACK_INFO is the spinner shown while metadata is fetched,
     * and its onPrepareDialog starts the fetch; DIALOG_TRACK_INFO shows the result that
     * showTrackInfo stored in the trackInfo fields.
     */
    private static final int DIALOG_GET_TRACK_INFO = 3;

    // Request codes
    private static final int REQ_PERMISSION_SET_RINGTONE = 1;
    /**
     * The three permission codes double as the pendingType value and as the requestPermissions
     * request code, so onRequestPermissionsResult can map a code straight back to a ringtone type.
     */
    private static final int REQ_PERMISSION_SET_NOTIFICATION_SOUND = 2;
    private static final int REQ_PERMISSION_SET_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen started with startActivityForResult; it is
     * kept apart from 1 to 3 so onActivityResult can tell it from the permission codes.
     */
    private static final int REQ_WRITE_SETTINGS_PERMISSION = 50;

    private static String getEventName()
    {
        // Lower-cases the activity type and adds a suffix, giving "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //	Created, started, restored
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void setContentView()
    {
        // Hook called by the base activity to set the screen layout; audio_main has to supply the
        // music_controls stub, the recycler and the contentAdLayout views looked up later.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        // Answers false to the base class hook; colours for this screen are applied by
        // applyToolbarColor and onToolbarSwatchReady.
        return false;
    }

    /**
     * Order matters here: the views and the broadcast manager are set up first, then saved state
     * is restored, then the launch intent decides on auto-play, and only then is the playlist
     * loaded or built, because refreshList may start auto-play using those flags.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Obtained here so onStart can register the three receivers and onStop can unregister them
        // with the same manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set app bar title
        setToolbarTitle(R.string.Radio97916_activity_title);

        // Inflate player controls below content
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        // The stub is absent in layouts that have no player controls, so every control lookup
        // below copes with missing views.
        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID as inflated ID, the inflated root keeps the ID given in radio_controls
            // instead of taking the stub's ID.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null)
            {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only when not already cached, and a missing button is skipped,
        // so a controls layout without one of them still works.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
        {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        // Create RecyclerView
        trackList = (RecyclerView)findViewById(R.id.recycler);
        // The list's size does not depend on its contents, which lets the RecyclerView skip a full
        // relayout when notifyDataSetChanged runs after each state broadcast.
        trackList.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        // Get the audio source ID
        if (stationId == -1)
        {
            // -1 means no station chosen yet; the station ID is used only for the station name in
            // share text when no track text is available.
            stationId = StationNames.getDefaultId(this);
        }

        ///////////////////////////////////////////////////////
        //
        //	Restore saved instance state
        //
        //////////////////////////////////////////////////////

        boolean autoPlayPlaylist = true;
        // Auto-play starts enabled and is turned off for a launch from the notification and for
        // any re-creation from saved state, so playback does not restart on rotation.
        boolean trackInfoRequested = false;
        if (savedInstanceState != null)
        {
            // trackInfoRequested ends up true when the info dialog was showing or a metadata fetch
            // was still running when the state was saved; it changes the max age used for the
            // playlist load below.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoRequested = showingTrackInfo;
            // The key "LastBad7Html" holds lastUrl, the stream URL isNewUrl compares against
            // before fetching stream info again.
            lastUrl = savedInstanceState.getString("LastBad7Html");
            // A non-null parcelled track means a metadata fetch was in flight; the track is kept
            // so onPrepareDialog has an item to work on.
            pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null)
            {
                trackInfoRequested = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // A missing scroll key gives 0, the top of the info dialog.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The last status line is shown again at once, before the player service reconnects
            // and sends fresh text.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            // Stored under the key "StartProgressWhenActionReady"; it restores the deferred
            // refresh spinner flag that onCreateOptionsMenu checks.
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        ///////////////////////////////////////////////////////
        //
        //	Handle intent
        //
        //////////////////////////////////////////////////////

        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 means the intent asks for no particular track; an index of 0 or more is played
            // once the service is bound, in place of track 0.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
            if (fromNotification)
            {
                autoPlayPlaylist = false;
            }
        }
        // Any restore from saved state cancels auto-play, even when the intent still carries
        // AutoPlayTrack.
        if (savedInstanceState != null)
        {
            autoPlayPlaylist = false;
        }
        // Example: a fresh launch with AutoPlayTrack 2 leaves autoPlayPending true and
        // autoPlayTrack 2; a launch from the notification leaves false and -1. refreshList or
        // onServiceConnected consumes these flags, whichever finds both the playlist and the
        // service first.
        autoPlayPending = autoPlayPlaylist;
        if (!autoPlayPending)
        {
            autoPlayTrack = -1;
        }

        ///////////////////////////////////////////////////////
        //
        //	Set up playlist
        //
        //////////////////////////////////////////////////////

        boolean managerBusy = Radio97916_PlaylistManager.isLoadingOrExpanding(this);
        // If the manager service is still loading or expanding from an earlier instance, no new
        // request is sent; its result reaches this instance through PlaylistManagerReceiver once
        // onStart registers it.
        if (!managerBusy)
        {
            // Decided from the track type and track file arrays; an expandable playlist goes
            // through the manager and its saved JSON file, any other is built synchronously below.
            playlistExpandable = Playlist.isExpandable(
                this,
                R.array.Radio97916_track_types,
                R.array.Radio97916_track_files);

            if (playlistExpandable)
            {
                // Only expandable playlists get the refresh menu item, which runs expandPlaylist.
                needRefreshAction = true;

                // 86400000 ms is 24 hours; this is the max age sent with the manager's LOAD
                // action.
                long maxAgeMillis = 86400000L;
                if (showingTrackInfo || trackInfoRequested)
                {
                    // When the info dialog was open or being fetched, the load is sent with a max
                    // age of 0 instead of 24 hours.
                    maxAgeMillis = 0;
                }
                loadPlaylist(maxAgeMillis);
            }
            else
            {
                PlaylistExpander expander = new PlaylistExpander(this);
                // Path given to the expander before tracks are added; expandPlaylist sets the same
                // path, so both ways of building the list produce playlists with the same path.
                expander.path = "Radio97916/radio_playlist_3";
                // addTracks returns the expander that receives the source, modes and owner below
                // and then builds the playlist; the four arrays supply the files, titles,
                // descriptions and types of the tracks.
                PlaylistExpander resExpander = expander.addTracks(
                    this,
                    R.array.Radio97916_track_files,
                    R.array.Radio97916_track_titles,
                    R.array.Radio97916_track_descriptions,
                    R.array.Radio97916_track_types);
                resExpander.source = PlaylistSource.AUTOMATIC;
                resExpander.shuffleMode = getPlaylistMode();
                // Repeat is always reset to OFF when a playlist is built; setRepeatMode stores a
                // chosen mode in preferences but nothing here reads it back.
                resExpander.repeatMode = RepeatMode.OFF;
                // The owner class name records this activity as the playlist's owner.
                resExpander.ownerClassName = getClass().getName();
                playlist = resExpander.build();

                // Populate list view
                refreshList();
            }
        }
        else
        {
            // With the manager busy and no saved state, expandability is worked out again only to
            // decide whether the refresh item is needed; after a restore, the flags from the
            // bundle are kept as they were.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Radio97916_track_types,
                    R.array.Radio97916_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion already running gets the spinner; if the menu is not built yet,
            // startRefreshAnimation only sets refreshAnimating, and onCreateOptionsMenu starts the
            // spinner later.
            if (Radio97916_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        ///////////////////////////////////////////////////////
        //
        //	Miscellaneous
        //
        //////////////////////////////////////////////////////

        // Volume buttons control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // 'Content' banner ad at bottom of layout
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Remember the current display rotation
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            rotation = display.getRotation();
        }

        // -1 means no swatch colour is known yet, so applyToolbarColor takes the foreground from
        // the toolbar theme.
        applyToolbarColor(-1);
    }

    /**
     * Coming back to a stopped activity refreshes the playlist from the manager: status EXPANDED
     * starts a new expansion, status SAVED a load with a 24-hour max age, and any other status
     * leaves the current list in place. Nothing here runs for playlists that are not expandable.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Radio97916_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else
            if (playlistStatus == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Binding and receiver registration are undone in onStop, so each onStart sets them up again;
     * the flags and null checks stop a second bind or registration when onStart runs while they
     * are still in place.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Request the player bind
        if (!serviceBound && !bindRequested)
        {
            // Set before bindService so a second onStart before onServiceConnected does not bind
            // twice; onStop unbinds when either flag is set, because the bind request is already
            // registered even if the connection has not arrived.
            bindRequested = true;
            // The START action and player type extra go in the bind intent; with BIND_AUTO_CREATE
            // the bind itself creates the service when it is not running.
            Intent intent = new Intent("com.ixlevan.usaflorida.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound)
        {
            // cacheBound takes bindService's return value; when the bind fails, cacheService stays
            // null and the cache menu actions fall back to startService intents.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register to receive AudioService status
        if (audioReceiver == null)
        {
            // The five AudioService broadcasts handled by AudioServiceReceiver: state, now-playing
            // text, position, track change and error.
            IntentFilter intentFilter = new IntentFilter("com.ixlevan.usaflorida.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ixlevan.usaflorida.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ixlevan.usaflorida.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ixlevan.usaflorida.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ixlevan.usaflorida.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        // Register to receive ringtone operation completion
        if (ringtoneReceiver == null)
        {
            // Completion and error broadcasts from SetRingtoneService, sent after startSetRingtone
            // starts it.
            IntentFilter intentFilter = new IntentFilter("com.ixlevan.usaflorida.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ixlevan.usaflorida.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Register to receive playlist operation completion (load, save, expand)
        if (playlistReceiver == null)
        {
            // Results of the manager's load, save and expand work; PLAYLIST_NOT_LOADED in turn
            // triggers an expansion, so a failed load falls back to building the list again.
            IntentFilter intentFilter = new IntentFilter("com.ixlevan.usaflorida.Radio97916.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ixlevan.usaflorida.Radio97916.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ixlevan.usaflorida.Radio97916.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ixlevan.usaflorida.Radio97916.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ixlevan.usaflorida.Radio97916.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Does nothing until the player service is known, so on a first start the player display
        // is filled by onServiceConnected instead.
        updateNowPlaying();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Called with colours picked for the toolbar; -1 for background leaves the controls background
     * unchanged, and -1 for foreground makes applyToolbarColor fall back to the theme's text
     * colour.
     */
    @Override
    protected void onToolbarSwatchReady(int background, int foreground)
    {
        if (background != -1)
        {
            toolbarColor = background;

            // The controls bar takes the toolbar's background colour so the two read as one band.
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null)
            {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(foreground);
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //	Options menu
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // shareShown forces the share item to always show as an action with its own icon; when it
        // is false the item is removed from the menu.
        if (shareShown)
        {
            // Mark "share" item as "always show"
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
        {
            menu.removeItem(R.id.share);
        }
        // refreshItem is the handle the spinner methods expand and collapse. When the refresh
        // action is not wanted it is set to null, so stopRefreshAnimation has nothing to collapse.
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshAnimating)
            {
                // Starts a spinner that was requested before the menu existed, for example by an
                // expansion already running in onCreate.
                startRefreshAnimation();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class variant receives the inflater and the menu as well, with false as third
        // argument.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items not handled here go to the base class. The repeat items count as handled only when a
     * playlist exists, and the shuffle items never set handled, so the base class is also called
     * for them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            case R.id.shuffle_mode_off:
            {
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            }

            // Stopping goes through a startService call with the service's own stop action rather
            // than a direct method call; without a bound service the menu item does nothing but
            // still counts as handled.
            case R.id.stop:
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }

            // Shows the no_current_track message whatever the playlist state.
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.refresh:
            {
                // The scroll position is saved before expanding because refreshList restores it
                // from preferences when the new playlist arrives.
                saveListState();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }

            // The share text is chosen in order: the service's now-playing text plus the URI of
            // its current item when that item is remote, else the text for the playlist's selected
            // item, else the station name. Example: the service reports title T for a remote item,
            // giving listening_to(T), a space and the item's URI.
            case R.id.share:
            {
                // Create the text message with a string
                String nowPlaying = "";

                // First check AudioService...
                if (audioService != null && audioService.hasTrack())
                {
                    String trackTitle = audioService.getNowPlayingText();
                    // The no_track placeholder and empty titles are skipped, so only a real title
                    // is shared.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                    {
                        nowPlaying = getString(R.string.listening_to, trackTitle);
                    }

                    // The URI is appended even when no title was found, so a remote track without
                    // a title is shared by address alone.
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.isRemote())
                    {
                        if (nowPlaying.length() > 0)
                        {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentTrack.uri;
                    }
                }
                else
                {
                    // ...then check playlist selection
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        // Reached only when the service has no track; nowPlayingText returns an
                        // empty string for a null item, which leads to the station fallback below.
                        AudioItem currentItem = playlist.getCurrentItem();
                        nowPlaying = nowPlayingText(currentItem);
                    }
                }

                // Default text if no track selected
                if (nowPlaying.length() == 0)
                {
                    // Fallback when neither the service nor the playlist gave any text.
                    nowPlaying = getString(R.string.listening_to, StationNames.getName(this, stationId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

                startActivity(sendIntent);
                handled = true;
                break;
            }
        }

        if (!handled)
        {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Saved on every pause, not only on stop, so the scroll position and current track survive
        // the process being killed while in the background.
        saveListState();

        // Reset here and set again by onRetainCustomNonConfigurationInstance, so it is true only
        // during a configuration change after the last pause.
        wasRetained = false;
    }

    /**
     * Teardown runs in this order: save the playlist, cancel the cache sync, unbind both services,
     * unregister all receivers, stop the progress updates, drop cached views, and stop the
     * spinner; every step can safely run again on a later start and stop.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // A save is skipped while the manager is saving or expanding; an expansion started by
        // expandPlaylist already asks for a save when it ends.
        if (playlistExpandable && !Radio97916_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        // A running sync would otherwise keep reading the activity's playlist and services after
        // they are unbound.
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || bindRequested)
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (timeView != null)
        {
            timeView.removeCallbacks(progressRunnable);
        }

        // Cleared so setTrackTitle and the Stopped handler look the views up again after the next
        // start; a null trackTitleView also makes updateNowPlaying refresh the title.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    public void onDestroy()
    {
        // Cancels any metadata fetch so its listener does not try to show a dialog after the
        // activity is gone.
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrack = null;

        audioService = null;
        // Stopped so its runnable stops toggling timeView after destruction.
        blinkTimer.stop();

        super.onDestroy();
    }

    /**
     * Everything written here is read back in onCreate under the same keys; a new key must be
     * added in both places.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // Only written when a fetch is pending; onCreate treats a non-null track under this key as
        // a fetch that was in progress.
        if (pendingTrack != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        savedInstanceState.putString("LastBad7Html", lastUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live dialog only while it is showing; otherwise the
        // last stored value is written as it is.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // Saved so a spinner that was deferred until the menu was built is started again after
        // re-creation.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the instance is being retained across a configuration change; onPause clears
        // the flag again.
        wasRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //	Called by navigation layer
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // The title string doubles as the name reported to analytics.
        return getString(R.string.Radio97916_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The class names of possible parent activities come from the activity_000_classes
        // resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared checker with the key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Loads the content banner into the same layout onCreate used, once the base class says
        // delayed ads may load.
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //	Callbacks
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Play hands this playlist to the service and starts it at the playlist's current index, or 0
     * with no playlist. Pause and stop only send the service's own actions. Previous and next move
     * the service only when it is playing this playlist, and otherwise just move the list's
     * selection without starting playback.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }

        int id = view.getId();
        if (id == R.id.play)
        {
            // Without a bound service, pressing play does nothing; there is no fallback start
            // intent here.
            if (audioService != null)
            {
                // The playlist is handed over before the play intent so the track index refers to
                // this playlist rather than to whatever the service held before.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.ixlevan.usaflorida.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 3);
                startService(playIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else
        if (id == R.id.pause)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else
        if (id == R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else
        if (id == R.id.prev)
        {
            // isPlayingThisPlaylist is true only with audioService non-null, so the service calls
            // in this branch cannot hit a null service.
            if (isPlayingThisPlaylist())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else
            if (playlist != null)
            {
                // Only the selection moves; notifyDataSetChanged redraws the rows so the
                // highlighted current item follows it.
                playlist.previous();
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        if (id == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else
            if (playlist != null)
            {
                // MANUAL tells the playlist the step was asked for by the user rather than by the
                // end of a track.
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        if (id == R.id.indicator_shuffle)
        {
            // The toggle reads the playlist's mode when there is a playlist and otherwise the
            // default from getPlaylistMode, then flips between SEQUENTIAL and SHUFFLE with a
            // toast.
            if ((playlist != null ? playlist.shuffleMode : getPlaylistMode()) == ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else
        if (id == R.id.indicator_repeat)
        {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist or no
            // mode set it counts as OFF, so the first press gives ONE_TRACK.
            RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : RepeatMode.OFF;
            switch (repeatMode)
            {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onItemClick(int index)
    {
        // A negative index, such as the -1 a RecyclerView reports for a row with no position, is
        // ignored.
        if (index < 0) return;

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        // The row index goes into every menu item's ID so onContextItemSelected knows the row; an
        // invalid index gives no menu at all.
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);
            if (item != null)
            {
                // With an item, the header shows its title and the track info entry is offered; a
                // null item gets a generic header and no info entry.
                menu.setHeaderTitle(item.title);
                menu.add(GROUP_METADATA, index, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone, notification and alarm entries are off unless their allowed flags are set;
            // the ringtone entry also needs the device to have phone service.
            if (ringtoneAllowed && hasPhoneService())
            {
                menu.add(GROUP_SET_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed)
            {
                menu.add(GROUP_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed)
            {
                menu.add(GROUP_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed)
            {
                menu.add(GROUP_SHARE_TRACK, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Items from onCreateItemContextMenu carry a row index of 0 or more as item ID, so -1 marks an
     * item from elsewhere that belongs to the base class. Handled groups return true, and unknown
     * groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        int index = menuItem.getItemId();

        // Check for 'action bar' menu item selected
        if (index == -1)
        {
            return super.onContextItemSelected(menuItem);
        }

        switch (menuItem.getGroupId())
        {
            case GROUP_METADATA:
            {
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(index);
                    if (item != null)
                    {
                        // showDialog triggers onPrepareDialog for DIALOG_GET_TRACK_INFO, which
                        // reads pendingTrack to start the fetch, so the track must be stored
                        // first.
                        pendingTrack = item;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;
            }

            case GROUP_SHARE_TRACK:
            {
                if (shareAllowed)
                {
                    Intent sendIntent = null;
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(index);
                        if (item != null)
                        {
                            // Create the text message with a string
                            String nowPlaying = nowPlayingText(item);
                            // A track that yields no text is shared with the station name instead.
                            if (nowPlaying.length() == 0)
                            {
                                nowPlaying = getString(R.string.listening_to, StationNames.getName(this, stationId));
                            }

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null)
                    {
                        startActivity(sendIntent);
                    }
                }
                break;
            }

            // The ringtone chain runs in order: on Android 6 and later the system write-settings
            // grant is checked first, then storage permission, and only then startSetRingtone.
            // Each step records the request type and row in pendingType and pendingPosition so a
            // callback can resume the chain.
            case GROUP_SET_RINGTONE:
            {
                if (ringtoneAllowed)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(REQ_PERMISSION_SET_RINGTONE, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQ_PERMISSION_SET_RINGTONE, index);
                    }
                }
                break;
            }

            case GROUP_NOTIFICATION_SOUND:
            {
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(REQ_PERMISSION_SET_NOTIFICATION_SOUND, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQ_PERMISSION_SET_NOTIFICATION_SOUND, index);
                    }
                }
                break;
            }

            case GROUP_ALARM_SOUND:
            {
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(REQ_PERMISSION_SET_ALARM_SOUND, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQ_PERMISSION_SET_ALARM_SOUND, index);
                    }
                }
                break;
            }

            // Only remote, non-live items can be downloaded then played. The play intent is
            // wrapped in a PendingIntent that the cache service receives to start playback once
            // the download is done.
            case GROUP_PLAY_AND_CACHE:
            {
                boolean reloadView = false;
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(index);
                    if (item != null && item.isRemote() && !item.type.isLiveStream())
                    {
                        // Each PendingIntent gets a fresh request code from IdGenerator, so the
                        // system does not treat two different requests with equal intents as the
                        // same PendingIntent.
                        int requestId = IdGenerator.next();
                        Playlist pl = playlist;
                        String title = item.title;

                        Intent playIntent = new Intent("com.ixlevan.usaflorida.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.ixlevan.usaflorida.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 3);

                        if (pl != null)
                        {
                            // The playlist ID and manager prefix go with the play intent, which
                            // carries no Playlist object itself.
                            playIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYLIST_ID", pl.id);
                        }
                        playIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYLIST_MANAGER_PREFIX", Radio97916_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.ixlevan.usaflorida.extra.TITLE", title);
                        }
                        // For PlaylistManager, when ready
                        Intent loadIntent = Radio97916_PlaylistManager.createLoadIntent(this, "Radio97916_playlist.json");
                        // A second PendingIntent that starts the manager's load of the saved
                        // playlist JSON is attached to the play intent.
                        PendingIntent loadPendingIntent = PendingIntent.getService(
                            this,
                            IdGenerator.next(),
                            loadIntent,
                            0);
                        playIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                        PendingIntent actionIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                        if (actionIntent != null)
                        {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent with AUTOPLAY true and the play PendingIntent does the same
                            // work through startService.
                            if (cacheService != null)
                            {
                                cacheService.startDownload(item.uri, false, true, actionIntent);
                            }
                            else
                            {
                                Intent cacheIntent = new Intent(
                                    "com.ixlevan.usaflorida.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                                cacheIntent.putExtra("com.ixlevan.usaflorida.extra.FROM_URI", item.uri);
                                cacheIntent.putExtra("com.ixlevan.usaflorida.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.ixlevan.usaflorida.extra.AUTOPLAY_INTENT", actionIntent);
                                startService(cacheIntent);
                            }

                            // reloadView here only decides whether the analytics calls below run;
                            // the list itself is not redrawn in this case.
                            reloadView = true;
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                if (reloadView)
                {
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            }

            case GROUP_CACHE_ONLY:
            {
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(index);
                    if (item != null)
                    {
                        // Live streams and local items are skipped, because only remote non-stream
                        // files can be cached.
                        if (item.isRemote() && !item.type.isLiveStream())
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(item.uri);
                            }
                            else
                            {
                                // Same download request as the bound call, sent with AUTOPLAY
                                // false so nothing plays afterwards.
                                Intent startIntent = new Intent(
                                    "com.ixlevan.usaflorida.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                                startIntent.putExtra("com.ixlevan.usaflorida.extra.FROM_URI", item.uri);
                                startIntent.putExtra("com.ixlevan.usaflorida.extra.AUTOPLAY", false);
                                startService(startIntent);
                            }
                        }
                    }
                }
                break;
            }

            case GROUP_RECACHE:
            {
                // Re-caching only works with a bound cache service; there is no intent fallback
                // here.
                if (playlist != null && cacheService != null)
                {
                    AudioItem item = playlist.getItem(index);
                    if (item != null)
                    {
                        cacheService.download(item.uri);
                    }
                }
                break;
            }

            case GROUP_PAUSE:
            {
                if (audioService != null && playlist != null)
                {
                    // Pause and stop act only when the service holds this playlist and the clicked
                    // row is its current track; for any other row the item does nothing.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.playerType = 3;
                        // Auto-play is turned off before pausing, so the service does not move on
                        // by itself.
                        audioService.setAutoPlay(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            }

            case GROUP_STOP:
            {
                if (audioService != null && playlist != null)
                {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            }

            // Open and play both start the clicked row, exactly as a plain item click does.
            case GROUP_OPEN:
            case GROUP_PLAY:
            {
                playTrack(index);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case GROUP_FORGET:
            {
                boolean reloadView = false;
                if (audioService != null && playlist != null)
                {
                    // When the row is the service's current track, playback is reset before its
                    // cache entry is set to 0; for any other row only the cache entry changes, and
                    // only with a bound cache service.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        // Stop playing, if necessary
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.reset();
                        if (cacheService != null)
                        {
                            cacheService.setEntryInt(playlist.getUri(index), 0);
                        }
                        reloadView = true;
                    }
                    else
                    if (cacheService != null)
                    {
                        cacheService.setEntryInt(playlist.getUri(index), 0);
                        reloadView = true;
                    }

                    // Rows are redrawn only when something was changed, so the cache status shown
                    // in the list matches the entry.
                    if (reloadView)
                    {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case GROUP_CLEAR_CACHE_FILE:
            {
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(index);
                    if (item != null)
                    {
                        // A bound cache service deletes the entry directly; otherwise a DELETE
                        // intent with the same URI goes to the cache service.
                        if (cacheService != null)
                        {
                            cacheService.deleteEntry(item.uri);
                        }
                        else
                        {
                            Intent startIntent = new Intent(
                                "com.ixlevan.usaflorida.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                            startIntent.putExtra("com.ixlevan.usaflorida.extra.FROM_URI", item.uri);
                            startService(startIntent);
                        }
                    }
                }
                break;
            }

            default:
            {
                return super.onContextItemSelected(menuItem);
            }
        }
        // Every handled group returns true, even when its checks led to no action.
        return true;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Fills the reused info view from the trackInfo fields each time the dialog is shown. The
        // title falls back to the track_has_no_title string, and each optional section shows its
        // heading, divider line and text only when its field is non-empty, and hides all three
        // otherwise.
        if (id == DIALOG_TRACK_INFO)
        {
            // Only filled while showingTrackInfo is set, which showTrackInfo sets before calling
            // showDialog and the dialog's OK and cancel handlers clear.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null)
                {
                    String trackTitle = trackInfoTitle;
                    if (trackTitle == null || trackTitle.length() == 0)
                    {
                        trackTitle = getString(R.string.track_has_no_title);
                    }
                    titleTextView.setText(trackTitle);
                }

                // Artist, album and year are set to empty strings by showTrackInfo, so after a
                // fetch those sections stay hidden; values restored from saved state are shown if
                // present.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null)
                    {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null)
                    {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null)
                    {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null)
                    {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null)
                    {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null)
                    {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                // The shoutcast section holds the status and listener lines built by showTrackInfo
                // for streams that reported them.
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null)
                    {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null)
                    {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null)
                    {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // Restore the scroll position (posted so it happens after text layout)
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posted so the scroll runs after the new description text has been
                            // laid out; scrolling at once could be clamped to the old content
                            // height.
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
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null)
                    {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else
        if (id == DIALOG_GET_TRACK_INFO)
        {
            // Fetches metadata for the track chosen in the context menu and keeps the running task
            // in pendingTask so cancelling the spinner or destroying the activity can stop it.
            // Each task reports to a listener that ends in showTrackInfo or an error runnable.
            AudioItem item = pendingTrack;
            if (item != null)
            {
                // Live streams get stream info, but only when isNewUrl says the URI differs from
                // lastUrl. For example, with lastUrl null any non-null URI counts as new; a repeat
                // of the same URI shows empty info at once without a request.
                if (item.type.isLiveStream())
                {
                    // Stream
                    if (isNewUrl(item.uri))
                    {
                        pendingTrack = item;
                        StreamInfoTask.DataListener listener = new Radio97916StreamInfoListener(this, item);
                        StreamInfoTask infoTask = new StreamInfoTask(listener);
                        pendingTask = infoTask;
                        infoTask.execute(item.uri);
                    }
                    else
                    {
                        TrackInfo2 trackInfo = TrackInfo2.empty();
                        showTrackInfo(item, trackInfo);
                    }
                }
                else
                {
                    pendingTrack = item;
                    TrackInfoCallback listener = new Radio97916TrackInfoCallback(this, item);
                    if (item.isAsset())
                    {
                        // Files bundled as assets are read through an AssetFileDescriptor, and
                        // other files through StreamMetadataTask on the item's URI.
                        AssetMetadataTask metadataTask = new AssetMetadataTask(listener);
                        pendingTask = metadataTask;
                        try
                        {
                            String track = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // The playlist folder is joined to the asset name. Example: folder
                            // "music" and item "a.mp3" give "music/a.mp3"; a null or empty folder
                            // leaves the name as it is.
                            if (folder != null && !"".equals(folder))
                            {
                                track = folder + "/" + track;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(track);
                            metadataTask.execute(afd);
                        }
                        catch (IOException e)
                        {
                            // When the asset cannot be opened, the pending state is cleared first
                            // so the spinner's cancel handler finds no task, and the info runnable
                            // is then posted for the item.
                            e.printStackTrace();

                            pendingTask = null;
                            pendingTrack = null;

                            if (handler != null)
                            {
                                handler.post(new Radio97916ShowInfoRunnable(this, item));
                            }
                        }
                    }
                    else
                    {
                        StreamMetadataTask metadataTask = new StreamMetadataTask(listener);
                        pendingTask = metadataTask;
                        metadataTask.execute(item.uri);
                    }
                }
            }
            else
            {
                // No pending track means there is nothing to fetch, so an error runnable is posted
                // instead.
                if (handler != null)
                {
                    handler.post(new Radio97916ErrorRunnable(this));
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            // The info view is kept in trackInfoView because onPrepareDialog and
            // onSaveInstanceState look up its children; it is created once per managed dialog.
            case DIALOG_TRACK_INFO:
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                // Both OK and cancel clear showingTrackInfo, so a closed dialog is not restored or
                // filled again.
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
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

            case DIALOG_GET_TRACK_INFO:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running fetch and removes the managed dialog so the next
                // showDialog builds a fresh spinner. Nothing is removed when no task is pending.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrack = null;

                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });

                dialog = progressDialog;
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

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //	Broadcasts
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Applies the manager's results to this activity. A loaded or expanded playlist replaces
         * the playlist field with the saved copy, resets repeat to OFF and shuffle to
         * getPlaylistMode, and is handed to the service through syncServicePlaylist before the
         * list is redrawn.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.ixlevan.usaflorida.Radio97916.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before the playlist field is replaced: true when the service is bound
                // and either holds no playlist or holds one that isSameAs the old local playlist.
                boolean autoPlay = false;
                if (audioService != null)
                {
                    autoPlay = true;
                    Playlist audioPlaylist = audioService.getPlaylist();
                    if (audioPlaylist != null)
                    {
                        autoPlay = audioPlaylist.isSameAs(playlist);
                    }
                }

                // Restore modes
                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = getPlaylistMode();

                // The manager leaves its result in a static slot; a null result leaves the current
                // list untouched.
                Playlist loadedList = Radio97916_PlaylistManager.getSavedPlaylist();
                if (loadedList != null)
                {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Must follow the assignment above, because syncServicePlaylist compares the
                    // service's playlist with the playlist field.
                    syncServicePlaylist(playlist);

                    // Need to refresh list even when called from onRestart()
                    refreshList();

                    // Save the modified playlist, now that it is up-to-date
                    savePlaylist();

                    // audioService is non-null here, because autoPlay can only be true when the
                    // service was bound when it was worked out.
                    if (autoPlay)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();
                    // When the service is paused on this playlist the time display starts
                    // blinking, as it does for a Paused broadcast.
                    if (audioService != null)
                    {
                        if (isPlayingThisPlaylist())
                        {
                            if (audioService.getState() == PlaybackState.Paused)
                            {
                                if (blinkTimer != null)
                                {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            }
            else
            if ("com.ixlevan.usaflorida.Radio97916.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else
            if ("com.ixlevan.usaflorida.Radio97916.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same steps as the loaded case, except that no save is sent, because the expand
                // request already asked for a save after expanding.
                boolean autoPlay = false;
                if (audioService != null)
                {
                    autoPlay = true;
                    Playlist audioPlaylist = audioService.getPlaylist();
                    if (audioPlaylist != null)
                    {
                        autoPlay = audioPlaylist.isSameAs(playlist);
                    }
                }

                // Restore modes
                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loadedList = Radio97916_PlaylistManager.getSavedPlaylist();
                if (loadedList != null)
                {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // Need to refresh list even when called from onRestart()
                    refreshList();

                    if (autoPlay)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner stops even when no playlist came back from the expansion.
                stopRefreshAnimation();
            }
            else
            if ("com.ixlevan.usaflorida.Radio97916.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else
            if ("com.ixlevan.usaflorida.Radio97916.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status name must match a PlaylistStatus constant, since valueOf throws for
                // any other name; of the error statuses, only ERROR_EXPANDING stops the spinner
                // here.
                String statusString = intent.getStringExtra("com.ixlevan.usaflorida.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
                    switch (playlistStatus)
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

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            boolean handled = false;
            String action = intent.getAction();
            if ("com.ixlevan.usaflorida.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                handled = true;
            }
            if (!handled)
            {
                if ("com.ixlevan.usaflorida.SetRingtoneService.ERROR".equals(action))
                {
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

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //	Service/Task/Timer/Runnable
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Every broadcast is dropped unless the service is playing this playlist, so a screen
         * whose playlist is not the playing one keeps its own display.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
            {
                return;
            }

            if ("com.ixlevan.usaflorida.broadcast.STATE_CHANGED".equals(action))
            {
                // The state extra must name a PlaybackState constant; valueOf throws for any other
                // string.
                String state = intent.getStringExtra("com.ixlevan.usaflorida.extra.STATE");
                intent.getIntExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 0);

                PlaybackState playerState = PlaybackState.valueOf(state);
                switch (playerState)
                {
                    // While preparing, the title comes from the service, the pause button shows,
                    // blinking stops with the time made visible again, and the position is reset
                    // to 0:00.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayButtons(true);
                        if (blinkTimer != null && timeView != null)
                        {
                            blinkTimer.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null)
                        {
                            // The seek bar is looked up again here because onStop drops the cached
                            // reference.
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        updatePlayButtons(false);
                        if (blinkTimer != null && timeView != null)
                        {
                            blinkTimer.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        // A stopped player clears the title unless it already shows the no_track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // updateNowPlaying restarts the once-a-second position updates.
                        updateNowPlaying();

                        updatePlayButtons(true);
                        if (blinkTimer != null && timeView != null)
                        {
                            blinkTimer.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // A paused player shows the play button and blinks the time display until
                    // another state arrives.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                        break;

                    default:
                        break;
                }

                // Each state change starts a new cache sync, cancelling one still running, so the
                // cache states in the list follow the player.
                if (cacheService != null)
                {
                    if (cacheTask != null)
                    {
                        cacheTask.cancel(true);
                    }
                    cacheTask = new CacheSyncTask();
                    cacheTask.activity = Radio97916.this;
                    cacheTask.execute();
                }

                // trackList must exist here; the rows are redrawn so play and pause marks follow
                // the new state.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            if ("com.ixlevan.usaflorida.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // Position broadcasts update the seek bar when it has been found, and the time
                    // text in either case.
                    int seekPosition = intent.getIntExtra("com.ixlevan.usaflorida.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
                else
                {
                    int seekPosition = intent.getIntExtra("com.ixlevan.usaflorida.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else
            if ("com.ixlevan.usaflorida.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Empty text shows the no_track placeholder; while the service is stopped, a real
                // title that was showing is cleared to an empty string instead.
                String text = intent.getStringExtra("com.ixlevan.usaflorida.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else
                if (audioService != null && audioService.getState() == PlaybackState.Stopped)
                {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        text = "";
                    }
                }
                setTrackTitle(text);
            }
            else
            if ("com.ixlevan.usaflorida.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else
            if ("com.ixlevan.usaflorida.broadcast.ERROR".equals(action))
            {
                // An error replaces the title line with the error message; a broadcast without a
                // message is ignored.
                String error = intent.getStringExtra("com.ixlevan.usaflorida.extra.ERROR_MESSAGE");
                if (error != null)
                {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Asks the manager to load the saved playlist JSON file no older than maxAgeMillis; the
     * outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent(
            "com.ixlevan.usaflorida.Radio97916.PlaylistManager.action.LOAD",
            null,
            this,
            Radio97916_PlaylistManager.class);

        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", "Radio97916_playlist.json");
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            // The checks below allow for serviceRef.get() returning null.
            audioService = (AudioService)((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;

            // Runs first so the controls show the service's current state even when no playlist is
            // loaded yet.
            updateNowPlaying();

            // Start blinking time, if necessary
            if (audioService != null)
            {
                if (isPlayingThisPlaylist())
                {
                    if (audioService.getState() == PlaybackState.Paused)
                    {
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                    }
                }
            }

            if (playlist != null)
            {
                if (audioService != null)
                {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    // An empty or missing service playlist counts as "nothing playing", so the
                    // service is handed this activity's playlist. A non-empty one is only taken
                    // over when isSameAs says it is this playlist; a different playlist is left in
                    // place.
                    if (audioPlaylist != null && audioPlaylist.size() != 0)
                    {
                        // If the loaded playlist and the currently playing one are the same,
                        // take over the service's playlist
                        if (playlist.isSameAs(audioPlaylist))
                        {
                            // The activity now uses the service's own playlist object, so later
                            // mode and index changes made here are seen by the service directly.
                            playlist = audioPlaylist;

                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            // The adapter must show the same object, or its current-row mark would
                            // follow the old list.
                            PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
                            if (adapter != null)
                            {
                                adapter.setPlaylist(audioPlaylist);
                            }
                        }
                    }
                    else
                    {
                        // If not, replace it with the selected playlist
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    }

                    // Auto-play waits until the service is bound, because playTrack needs
                    // audioService. An explicit AutoPlayTrack index from the intent wins over
                    // playing the first track. As in the refresh, it starts only when the service
                    // is stopped, or paused on a different playlist. Both markers are cleared so
                    // the play happens once per activity instance.
                    boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioPlaylist));
                    if (autoPlayTrack >= 0)
                    {
                        if (canAutoPlay)
                        {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    }
                    else
                    if (autoPlayPending)
                    {
                        if (canAutoPlay)
                        {
                            playTrack(0);
                        }
                        autoPlayPending = false;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            // Only the service reference is cleared; bindRequested stays as it was, and onStop
            // decides on unbinding.
            serviceBound = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            // Once connected, the cache service loads its data in the background and is handed to
            // the adapter so rows can show cache status.
            cacheService = (AudioCacheService)((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;

            cacheService.setCurrentFile("audio_cache.dat");

            cacheService.loadInBackground("Radio97916_cache.dat");

            // If the adapter does not exist yet, refreshList passes cacheService when it creates
            // one.
            PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
            if (adapter != null)
            {
                adapter.setCacheService(cacheService);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            cacheService = null;

            cacheLoadState = null;
        }
    };

    /**
     * Each tick flips timeView between visible and invisible, giving the blinking paused time.
     * Started for the Paused state and stopped, with the time made visible, for the others.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (timeView != null)
            {
                timeView.setVisibility(blinkState? View.VISIBLE: View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Polls the position once a second and reschedules itself only while the service is playing,
     * so the updates end on their own after a pause or stop. A position of -1 shows 0:00.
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
                    int seektime = audioService.getPosition();
                    if (seektime != -1)
                    {
                        seekBar.setProgress(seektime);
                        setTimeText(TimeFormatter.format(seektime));
                    }
                    else
                    {
                        seekBar.setProgress(seektime);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        // It is posted on the seek bar when one exists and on timeView otherwise;
                        // updateNowPlaying and onStop remove it through timeView.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else
                {
                    int seektime = audioService.getPosition();
                    if (seektime != -1)
                    {
                        setTimeText(TimeFormatter.format(seektime));
                    }
                    else
                    {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        timeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //	Private
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set by the caller before execute; doInBackground reads the playlist and both services
         * through it.
         */
        Radio97916 activity;

        @Override
        protected void onCancelled()
        {
            // Called instead of onPostExecute() when cancelled
        }

        /**
         * Reconciles each playlist item's cache entry with the files on disk and with the player,
         * and returns whether anything changed. The loop ends early when the task is cancelled.
         */
        @Override
        protected Object doInBackground(Object... params)
        {
            boolean changed = false;
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            AudioCacheService cacheService = activity.cacheService;
            if (playlist != null && cacheService != null)
            {
                // Queued items are downloaded only when NetworkState allows downloads.
                boolean downloadingAllowed = NetworkState.isDownloadAllowed();

                if (audioService != null)
                {
                    // The service's current item counts only when the service holds this playlist;
                    // otherwise AudioItem.empty() is used so no row matches as current.
                    boolean controllingService = playlist.isSameAs(audioService.getPlaylist());
                    AudioItem currentItem = controllingService?
                        audioService.getCurrentItem(): AudioItem.empty();
                    int count = playlist.size();

                    for (int i = 0; i < count && !isCancelled(); ++i)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String filenameAndUrl = item.uri;
                            // Checked once per item and used twice below: to keep the play state
                            // of the current item, and to set it from the player.
                            boolean currentItemMatchesThis = item.isSameAs(currentItem);

                            if (cacheService.isLoaded(filenameAndUrl))
                            {
                                CacheItem cacheItem = cacheService.getCacheItem(filenameAndUrl);
                                // Unless the cache file exists, the fully-cached flag is cleared.
                                if (cacheItem.pinned)
                                {
                                    if (!activity.isCacheFilePresent(cacheItem.fileName))
                                    {
                                        // Flagged as fully cached, but file is no longer in cache
                                        cacheService.setEntryFlag(filenameAndUrl, false);
                                        changed = true;
                                    }
                                }
                                else
                                if (cacheItem.state == CacheState.DOWNLOADED)
                                {
                                    if (activity.isCacheFilePresent(cacheItem.fileName))
                                    {
                                        // Downloaded and the file is in the cache
                                        cacheService.setEntryFlag(filenameAndUrl, true);
                                    }
                                    else
                                    {
                                        // Downloaded, but file is not in cache: return to initial "not cached" state
                                        cacheService.setStatus(filenameAndUrl, CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // Read after the file checks above, so an entry those checks
                                // changed is judged by the state held in the cacheItem object.
                                CacheState cacheItemState = cacheItem.state;

                                // Download any items that were queued, but not yet downloaded
                                if (downloadingAllowed && cacheItemState == CacheState.QUEUED)
                                {
                                    // Only remote, non-live items are downloaded; a queued local
                                    // or stream item stays queued.
                                    if (item.isRemote() && !item.type.isLiveStream())
                                    {
                                        cacheService.download(item.uri);
                                    }
                                }
                                else
                                if (cacheItemState == CacheState.PLAYING || cacheItemState == CacheState.STREAMING)
                                {
                                    // A row still marked playing or streaming that is not the
                                    // service's current item, or that is current while the service
                                    // holds another playlist, is set to STOPPED.
                                    if (!(controllingService && currentItemMatchesThis))
                                    {
                                        // Not current, or current but audio service died
                                        cacheService.setStatus(filenameAndUrl, CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // If current item, sync with shared audio service state
                            if (controllingService && currentItemMatchesThis)
                            {
                                // The current item takes its state from the player: STREAMING or
                                // PLAYING while playing, PAUSED when paused; a stopped player
                                // leaves the entry as it is.
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                    {
                                        cacheService.setStatus(filenameAndUrl, CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        cacheService.setStatus(filenameAndUrl, CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else
                                if (audioService.isPaused())
                                {
                                    cacheService.setStatus(filenameAndUrl, CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound player only the file checks run, so play states are not
                    // touched.
                    int count = playlist.size();

                    for (int i = 0; i < count && !isCancelled(); ++i)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String filenameAndUrl = item.uri;
                            if (cacheService.isLoaded(filenameAndUrl))
                            {
                                CacheItem cacheItem = cacheService.getCacheItem(filenameAndUrl);
                                if (cacheItem.pinned)
                                {
                                    if (!activity.isCacheFilePresent(cacheItem.fileName))
                                    {
                                        // Flag was set, but not actually in cache
                                        cacheService.setEntryFlag(filenameAndUrl, false);
                                        changed = true;
                                    }
                                }
                                else
                                if (cacheItem.state == CacheState.DOWNLOADED)
                                {
                                    if (activity.isCacheFilePresent(cacheItem.fileName))
                                    {
                                        cacheService.setEntryFlag(filenameAndUrl, true);
                                    }
                                    else
                                    {
                                        // No cache file is actually present: return to initial "not cached" state
                                        cacheService.setStatus(filenameAndUrl, CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            // Example: an entry marked DOWNLOADED whose file is present gets its flag set, changed
            // becomes true, and onPostExecute redraws the list.
            return changed;
        }

        @Override
        protected void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;
            // A cancelled task does not redraw the list, even if it changed entries before it was
            // cancelled.
            if (!isCancelled())
            {
                // If anything was changed, update view
                if (changed)
                {
                    if (activity.trackList != null)
                    {
                        RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    private boolean isCacheFilePresent(String fileName)
    {
        // A null or empty name counts as not present, and the check needs the cache service to
        // turn the name into a local path.
        return cacheService != null && fileName != null && fileName.length() > 0
            && new File(cacheService.getLocalPath(fileName)).exists();
    }

    // Hands the new playlist to the audio service, keeping the playing position where possible
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null)
            {
                // When the service already holds a matching playlist, only the player state below
                // is copied. When it holds some other playlist, leave it alone unless it isSameAs
                // the new one.
                if (!audioPlaylist.equals(playlist))
                {
                    // Both callers set the playlist field to newPlaylist just before, so this
                    // compares the service's playlist with the new one.
                    if (!audioPlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }
                    // The service's index is kept when the item at that index is the one it is
                    // playing. Otherwise the playing item is searched in the new list, first as an
                    // exact item and then by URI. Example: index 3 holding the playing item gives
                    // 3; if that track moved to 5 in the new list, the search finds 5.
                    int pos = audioPlaylist.getCurrentIndex();
                    if (pos == -1 || !AudioItem.areSame(audioPlaylist.getItem(pos), audioService.getCurrentItem()))
                    {
                        AudioItem curItem = audioService.getCurrentItem();
                        if (curItem != null)
                        {
                            // Look for exact match first
                            pos = newPlaylist.indexOf(curItem);
                            if (pos == -1)
                            {
                                // Then look for a source match
                                pos = newPlaylist.indexOfUri(curItem.uri);
                            }
                        }
                        else
                        {
                            pos = -1;
                        }
                    }

                    // An index of -1 or past the end leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(pos))
                    {
                        newPlaylist.setCurrentIndex(pos);
                    }
                }
                // The playback state is copied whenever the service had a playlist, so the list
                // shows the player's real state.
                newPlaylist.playbackState = audioService.getState();
            }

            // The service gets the new playlist even when it held none before.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void savePlaylist()
    {
        Intent intent = new Intent(
            "com.ixlevan.usaflorida.Radio97916.PlaylistManager.action.SAVE",
            null,
            this,
            Radio97916_PlaylistManager.class);

        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", "Radio97916_playlist.json");

        // The playlist is placed in the manager's static slot rather than in the intent, so it
        // must be set before the SAVE request starts.
        Radio97916_PlaylistManager.setSavedPlaylist(playlist);

        startService(intent);
    }

    private void expandPlaylist()
    {
        // Built with the application context, as is the intent given to the cache service
        // fallback.
        Intent intent = new Intent(
            "com.ixlevan.usaflorida.Radio97916.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Radio97916_PlaylistManager.class);

        // The expander holds only the path, source, modes and owner; the manager receives the
        // resource array IDs and builds the tracks itself.
        PlaylistExpander expander = new PlaylistExpander(this);
        expander.path = "Radio97916/radio_playlist_3";
        expander.source = PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = RepeatMode.OFF;

        expander.ownerClassName = getClass().getName();

        // This built playlist sits in the static slot until the manager finishes; the receiver
        // later reads the result from the same slot.
        Radio97916_PlaylistManager.setSavedPlaylist(expander.build());

        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILES_RES_ID", R.array.Radio97916_track_files);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio97916_track_titles);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio97916_track_descriptions);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio97916_track_types);

        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", "Radio97916_playlist.json");
        // Asks the manager to save the expanded list, which is why onStop and the EXPANDED handler
        // do not save again.
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Stopped by the EXPANDED or ERROR_EXPANDING broadcast, or by onStop.
        startRefreshAnimation();
    }

    /**
     * Shows the current playlist in the list and, if auto-play was requested, starts it. The
     * adapter is created on the first call and only given the new playlist afterwards, so its
     * cache service and scroll state are kept.
     */
    private void refreshList()
    {
        // Without a list view there is nothing to show, and auto-play is left for
        // onServiceConnected.
        if (trackList == null) return;

        // Create an adapter for the playlist items
        if (trackList.getAdapter() == null)
        {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio97916);
            adapter.setCacheService(cacheService);
            trackList.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // The scroll position comes from preferences after the data is set, so it lands on the
        // right row of the new list.
        restoreListPosition();

        if (playlist != null)
        {
            // Auto-play needs the bound service; without it the flags are left for
            // onServiceConnected to use.
            if (audioService != null)
            {
                if (autoPlayTrack >= 0)
                {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    boolean controllingService = playlist.isSameAs(audioPlaylist);
                    // Auto-play starts only when the service is stopped, or paused on another
                    // playlist, so a paused session of this playlist is not restarted. The flags
                    // are cleared either way.
                    if (audioService.isStopped() || (audioService.isPaused() && !controllingService))
                    {
                        playTrack(autoPlayTrack);
                    }
                    // The explicit track is used once; autoPlayPending is then cleared after the
                    // branches as well.
                    autoPlayTrack = -1;
                }
                else
                if (autoPlayPending)
                {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    boolean controllingService = playlist.isSameAs(audioPlaylist);
                    if (audioService.isStopped() || (audioService.isPaused() && !controllingService))
                    {
                        playTrack(0);
                    }
                }
                else
                {
                    // With no auto-play request there is nothing to clear.
                    return;
                }
                autoPlayPending = false;
            }
        }
    }

    private void restoreListPosition()
    {
        // Restore the position of the music list
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // Reads the saved first visible row, 0 when nothing was saved.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListState()
    {
        // Save the list position and player state
        if (layoutManager != null)
        {
            // -1 means no row is fully visible, for example during a layout change; 0 is saved
            // instead.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
            {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);

                    if (playlist != null)
                    {
                        // The playback state name and current index are saved next to the scroll
                        // position in the activity's own preferences.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes at once, so the values are on disk before the process can be
                    // killed after a pause.
                    editor.commit();
                }
            }
        }
    }

    private SharedPreferences getAudioPreferences()
    {
        // This preferences file holds the REPEAT_MODE and PLAYLIST_MODE values written by
        // setRepeatMode and setShuffleMode.
        return getSharedPreferences("com.ixlevan.usaflorida.AudioActivity", MODE_PRIVATE);
    }

    /**
     * True only while bound and the service's playlist isSameAs this one.
     */
    private boolean isPlayingThisPlaylist()
    {
        if (audioService != null && playlist != null)
        {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (playlist.isSameAs(audioPlaylist))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Applies the mode to the service and to the local playlist, each only when present, stores
     * its name in preferences and shows the optional message.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Shuffle is set on the local playlist and on the service's playlist object directly, with no
     * service call; when the two are the same object, it is set twice.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioPlaylist != null)
        {
            audioPlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Supplies the shuffle mode used when a playlist is built or reloaded; the local starts as
     * SEQUENTIAL, and that is the value returned.
     */
    private ShuffleMode getPlaylistMode()
    {
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else
            if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Colours the player icons and texts to match the toolbar. A foreground of -1 is replaced by
     * the toolbar theme's text colour, and when no toolbar theme is found the previous
     * toolbarForeground is kept.
     */
    private void applyToolbarColor(int foreground)
    {
        if (foreground == -1)
        {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                Context themedContext = ThemeUtils.getThemedContext(this, themeId);
                foreground = ThemeUtils.getTextColor(themedContext);
                toolbarForeground = foreground;
            }
        }
        else
        {
            toolbarForeground = foreground;
        }

        // The secondary colour starts equal to the foreground and becomes the theme's accent
        // colour when a toolbar theme exists.
        toolbarSecondary = toolbarForeground;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0)
        {
            Context themedContext = ThemeUtils.getThemedContext(this, themeId);
            int secondary = ThemeUtils.getAccentColor(themedContext, toolbarForeground);
            toolbarSecondary = secondary;
        }

        ImageView playImage = (ImageView)findViewById(R.id.play);
        if (playImage != null)
        {
            // SRC_IN paints the icon shapes in the foreground colour, keeping their transparency.
            playImage.setColorFilter(toolbarForeground, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null)
        {
            pauseImage.setColorFilter(toolbarForeground, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView)findViewById(R.id.track_title);
        if (titleText != null)
        {
            titleText.setTextColor(toolbarForeground);
        }

        TextView timeText = (TextView)findViewById(R.id.time_current);
        if (timeText != null)
        {
            timeText.setTextColor(toolbarForeground);
        }

        ImageView stopImage = (ImageView)findViewById(R.id.stop);
        if (stopImage != null)
        {
            stopImage.setColorFilter(toolbarForeground, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Starts playback of one row. The playlist's current index is set first so the service gets
     * the list positioned on the chosen track.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
        // The adapter item checks the index: with no adapter or no item at that row, nothing is
        // played.
        AudioItem item = (adapter != null)? (AudioItem)adapter.getItem(index): null;
        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.ixlevan.usaflorida.extra.TRACK_INDEX", index);
                startService(playIntent);
                // Clearing the cached title view makes updateNowPlaying fetch the title again for
                // the new track.
                trackTitleView = null;
                // When the service is not bound yet the play intent is also used to bind;
                // onServiceConnected then fills the display.
                if (!serviceBound)
                {
                    bindRequested = true;
                    bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updateNowPlaying();
                }
            }
        }
    }

    /**
     * Refreshes the title, time, progress updates and play buttons, but only while the service is
     * playing this playlist.
     */
    private void updateNowPlaying()
    {
        if (audioService != null && isPlayingThisPlaylist())
        {
            if (audioService.hasTrack())
            {
                // The title is fetched only when the title view is not cached, as after start or
                // after playTrack, so a title set from a broadcast is not overwritten.
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int seekpos = audioService.getPosition();
                String seekTime = (seekpos != -1) ? TimeFormatter.format(seekpos) : "0:00";
                setTimeText(seekTime);

                if (audioService.isPlaying() && timeView != null)
                {
                    // The runnable is removed before posting so only one copy is queued, whatever
                    // the number of calls.
                    timeView.removeCallbacks(progressRunnable);
                    timeView.postDelayed(progressRunnable, 1000);
                }
            }
            else
            {
                setTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * True for a non-null URL that differs from lastUrl. Example: lastUrl "a" and url "b" give
     * true; url "a" or null gives false.
     */
    private boolean isNewUrl(String url)
    {
        if (url != null)
        {
            if (!url.equals(lastUrl))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Shows fetched info for a track. The pending fields are cleared at once, and the dialog work
     * is posted to the handler, which was created with the activity on the main thread, so this
     * method can be called from a background task.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo2)
    {
        pendingTask = null;
        pendingTrack = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The spinner is removed before the info dialog is shown.
                    removeDialog(DIALOG_GET_TRACK_INFO);

                    String newLine = System.getProperty("line.separator");

                    // No info, or the empty info object itself, gives the item's title alone and
                    // an empty shoutcast section.
                    if (trackInfo2 == null || trackInfo2 == TrackInfo2.empty())
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        // A reported song title is added below the item's title after a blank
                        // line. Example: item "Station" and song "Tune" give "Station", a blank
                        // line, then "Tune".
                        trackInfoTitle = trackInfo2.getSongTitle().length() > 0 ? (item.title + newLine + newLine + trackInfo2.getSongTitle()) : item.title;
                        // Builds the status section from five resource strings, one per line:
                        // online or offline, current and unique listeners, peak listeners, max
                        // listeners and bitrate.
                        trackInfoShoutcast = getString(trackInfo2.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                            getString(R.string.metadata_current_listeners, trackInfo2.currentListeners, trackInfo2.uniqueListeners) + newLine +
                            getString(R.string.metadata_peak_listeners, trackInfo2.peakListeners) + newLine +
                            getString(R.string.metadata_max_listeners, trackInfo2.maxListeners) + newLine +
                            getString(R.string.metadata_bitrate, trackInfo2.bitrate);
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // Set before showDialog because onPrepareDialog fills the view only while this
                    // flag is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * The same listener gets both buttons, so each caller tells them apart by the which argument.
     */
    private void showOkCancelDialog(
        String message,
        DialogInterface.OnClickListener clickListener,
        DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid row, that the item is not a
     * live stream, and phone service for ringtones; each failure shows its own message. The result
     * comes back as a broadcast from SetRingtoneService.
     */
    private void startSetRingtone(int index, int ringtoneType)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(index)? playlist.getItem(index): null;
                if (item != null)
                {
                    if (!item.type.isLiveStream())
                    {
                        // Only the ringtone type needs phone service; notification and alarm
                        // sounds are allowed without it.
                        if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                        {
                            Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                            return;
                        }

                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.ixlevan.usaflorida.SetRingtoneService.AUDIO_ITEM", item);
                        // The playlist folder travels with the item, needed to locate its file, as
                        // the asset name is built in onPrepareDialog.
                        setRingtoneIntent.putExtra("com.ixlevan.usaflorida.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.ixlevan.usaflorida.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(setRingtoneIntent);
                    }
                    else
                    {
                        Toast.makeText(
                            Radio97916.this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(
                Radio97916.this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns the readable name for a RingtoneManager type and throws for any other type value.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int resId = R.string.ringtone;
        switch (ringtoneType)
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
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(resId);
    }

    /**
     * Stores the pending request, then explains and opens the system screen where the user lets
     * this package change system settings. The result comes back in onActivityResult.
     */
    private void requestWriteSettingsPermission(final int requestType, final int index)
    {
        pendingType = requestType;
        pendingPosition = index;

        showOkCancelDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent changeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package: URI makes the settings screen open on this
                            // application's entry.
                            changeSettingsIntent.setData(Uri.parse("package:com.ixlevan.usaflorida"));
                            startActivityForResult(changeSettingsIntent, REQ_WRITE_SETTINGS_PERMISSION);
                            break;
                        }

                        // default sits before BUTTON_NEGATIVE, so any button other than OK clears
                        // the pending request.
                        default:
                        case DialogInterface.BUTTON_NEGATIVE:
                        {
                            pendingType = -1;
                            pendingPosition = -1;
                            break;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingType = -1;
                    pendingPosition = -1;
                }
            });
    }

    /**
     * Checks storage permission for the pending ringtone request. If it is already granted the
     * ringtone is set at once; if not, the system request, shown after a rationale dialog when
     * Android asks for one, continues in onRequestPermissionsResult.
     */
    private void requestStoragePermission(final int requestType, final int index)
    {
        pendingType = requestType;
        pendingPosition = index;
        // pendingType and pendingPosition are set first because the permission callback gets only
        // the request code and must read the row from them.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showOkCancelDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                {
                                    ActivityCompat.requestPermissions(
                                        Radio97916.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                                    break;
                                }

                                default:
                                case DialogInterface.BUTTON_NEGATIVE:
                                {
                                    pendingType = -1;
                                    pendingPosition = -1;
                                    break;
                                }
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingType = -1;
                            pendingPosition = -1;
                        }
                    });
            }
            else
            {
                // The ringtone request type is used as the permission request code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
        }
        else
        {
            switch (requestType)
            {
                case REQ_PERMISSION_SET_RINGTONE:
                {
                    startSetRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case REQ_PERMISSION_SET_NOTIFICATION_SOUND:
                {
                    startSetRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case REQ_PERMISSION_SET_ALARM_SOUND:
                {
                    startSetRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            // The pending request is done once the ringtone was started.
            pendingType = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Continues the ringtone chain after the write-settings screen: if writing is now allowed and
     * a request is pending, the storage permission step runs; otherwise the pending request is
     * dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case REQ_WRITE_SETTINGS_PERMISSION:
            {
                if (canWriteSettings())
                {
                    if (pendingType != -1 && pendingPosition != -1)
                    {
                        requestStoragePermission(pendingType, pendingPosition);
                    }
                }
                else
                {
                    pendingType = -1;
                    pendingPosition = -1;
                }
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code picks the ringtone type and pendingPosition gives the row; a denied or
     * empty result does nothing. Pending values are cleared for every code, including those passed
     * to the base class.
     */
    @Override
    public void onRequestPermissionsResult(
        int requestCode,
        String permissionsRequested[],
        int[] grantResults)
    {
        switch (requestCode)
        {
            case REQ_PERMISSION_SET_RINGTONE:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQ_PERMISSION_SET_NOTIFICATION_SOUND:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQ_PERMISSION_SET_ALARM_SOUND:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissionsRequested, grantResults);
                break;
            }
        }
        pendingType = -1;
        pendingPosition = -1;
    }

    private boolean canWriteSettings()
    {
        // Android 6 and later need the explicit write-settings grant; earlier versions have it by
        // default, so the chain goes straight to storage permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        else
        {
            return true;
        }
    }

    private boolean hasPhoneService()
    {
        TelephonyManager tManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        // No TelephonyManager counts as having phone service; only PHONE_TYPE_NONE counts as none.
        return (tManager == null) || (tManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Only the MEDIA_MOUNTED state counts; read-only or removed storage does not.
     */
    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds share text for an item: the title with album, artist and year in brackets, followed
     * by the URI for remote items. The do-while(false) block lets each case break out to the
     * single return.
     */
    private String nowPlayingText(AudioItem item)
    {
        String trackInfo = "";

        do
        {
            if (item == null)
            {
                break;
            }
            String title = item.title;
            // With no title, the source alone is used, and no album, artist or year is added
            // even when present.
            if (title == null || title.length() == 0)
            {
                // Fallback to source if no title
                String filename = item.uri;
                if (filename != null && filename.length() > 0)
                {
                    trackInfo = item.uri;
                }
                break;
            }

            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            // Example: title "T", album "A", no artist, year "Y" and a remote item give "T (A,
            // Y)", a space and the URI, then wrapped in listening_to.
            if (hasAlbum || hasArtist || hasYear)
            {
                title += " (";
                if (hasAlbum)
                {
                    title += album;
                    if (hasArtist)
                    {
                        title += ", " + artist;
                    }
                    if (hasYear)
                    {
                        title += ", " + year;
                    }
                }
                else
                if (hasArtist)
                {
                    title += artist;
                    if (hasYear)
                    {
                        title += ", " + year;
                    }
                }
                else
                if (hasYear)
                {
                    title += year;
                }
                title += ")";
            }

            if (item.isRemote())
            {
                if (title.length() > 0)
                {
                    title += " ";
                }
                title += item.uri;
            }

            trackInfo = title;
        }
        while (false);

        // A non-empty result is wrapped in the listening_to string; an empty one is returned as is.
        return trackInfo.length() > 0 ? getString(R.string.listening_to, trackInfo) : "";
    }

    /**
     * One Toast object is kept and its text replaced, so a new message reuses the same toast.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Spins the refresh item by expanding its action view; when the item does not exist yet, only
     * refreshAnimating is set, and it stays false once the item is spinning.
     */
    private void startRefreshAnimation()
    {
        // Without a menu item yet, start once the menu is created
        boolean animateNow = true;
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            animateNow = false;
        }
        refreshAnimating = animateNow;
    }

    /**
     * Collapses the item when there is one, and clears the flag so a menu built later does not
     * start the spinner.
     */
    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshAnimating = false;
    }

    private void setTrackTitle(String title)
    {
        // Kept even without a view, because onSaveInstanceState saves it and the Stopped and text
        // handlers compare against it.
        statusText = title;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * The time view is looked up on first use and then reused by the blink timer and the progress
     * updates.
     */
    private void setTimeText(String timeText)
    {
        if (timeView == null)
        {
            timeView = (TextView)findViewById(R.id.time_current);
        }
        if (timeView != null)
        {
            timeView.setText(timeText);
        }
    }

    /**
     * Shows pause instead of play only when showPause is true and the service is playing this
     * playlist. Example: the service playing another playlist passes true, yet play stays visible.
     */
    private void updatePlayButtons(boolean showPause)
    {
        boolean isPlaying = false;
        if (showPause && isPlayingThisPlaylist())
        {
            isPlaying = true;
        }
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (isPlaying)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (isPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //	Private Variables
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    private int toolbarColor;

    /**
     * Created in onCreate and assumed present by the handlers that redraw it.
     */
    protected RecyclerView trackList;
    /**
     * -1 until onCreate picks the default station.
     */
    int stationId = -1;
    /**
     * The ringtone request type waiting for permission, and its row; -1 for both means nothing is
     * waiting.
     */
    private int pendingType = -1;
    private int pendingPosition = -1;

    private String statusText;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private TextView timeView;
    private TextView trackTitleView;
    private SeekBar seekBar;

    /**
     * Created with the activity on the main thread, so runnables posted to it run on that thread.
     */
    private final Handler handler = new Handler();
    private LocalBroadcastManager broadcastManager;

    private AudioService audioService;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * serviceBound is true between onServiceConnected and unbind or disconnect; bindRequested
     * covers a bind asked for but not yet connected.
     */
    private boolean serviceBound = false, bindRequested = false;
    /**
     * Index of a track to play once the playlist and service are ready; -1 means none.
     */
    private int autoPlayTrack = -1;

    /**
     * All three are false, so the ringtone, notification and alarm entries are not added to row
     * menus.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;

    /**
     * shareAllowed gates the row share action; shareShown keeps the share item in the options
     * menu.
     */
    private boolean shareAllowed = true;
    private boolean shareShown = true;

    /**
     * The playlist shown in the list; it may be replaced by a load, an expansion or the service's
     * own object, so other code must not keep an old reference.
     */
    private Playlist playlist;
    /**
     * Last stream URL whose info was fetched; isNewUrl compares against it and it is saved under
     * the key "LastBad7Html".
     */
    volatile String lastUrl;
    private boolean autoPlayPending;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Track waiting for metadata and the task fetching it; both are cleared by showTrackInfo, on
     * errors, by cancelling the spinner, and in onDestroy.
     */
    AudioItem pendingTrack;
    TrackInfoTask pendingTask;

    /**
     * The view of the info dialog, set when that dialog is created and filled by onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * Texts shown by the info dialog; they are saved and restored with the instance state so the
     * dialog can be shown again after re-creation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the info dialog is open; cleared by its OK and cancel handlers.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog, restored after the description is laid out.
     */
    int trackInfoScrollY;

    /**
     * Whether the playlist comes through the manager; it decides saving in onStop and reloading in
     * onRestart.
     */
    private boolean playlistExpandable;
    private boolean wasRetained;
    private CacheLoadState cacheLoadState;
    /**
     * The running cache sync, if any; replaced on each state broadcast and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * The menu's refresh item, null when the menu does not have it or is not built yet.
     */
    private MenuItem refreshItem;
    /**
     * True when the spinner was asked for before the menu existed, so onCreateOptionsMenu must
     * start it.
     */
    private boolean refreshAnimating;
    /**
     * Whether the options menu keeps the refresh item.
     */
    private boolean needRefreshAction;
    private int rotation = -1;

    /**
     * Initial colours, kept when no toolbar theme is found in applyToolbarColor.
     */
    private int toolbarForeground = -536870913;
    private int toolbarSecondary = -536870913;

    private Toast toast = null;

    /**
     * The visibility the next blink tick applies to the time view.
     */
    private boolean blinkState = false;

    /**
     * Used by saveListState and restoreListPosition to read and set the scroll position.
     */
    protected LinearLayoutManager layoutManager;
}

/*
 * Shows one radio station's track list with play, pause and stop controls, driving playback
 * through a bound AudioService and tracking downloaded copies through a bound AudioCacheService.
 * The list is built at once from resource arrays or, when those are expandable, loaded or expanded
 * by Radio97946_PlaylistManager, which returns it through a static field and a local broadcast.
 * onStart binds both services and registers the receivers, and onStop undoes all of it. The
 * receivers, service connections and timers share the playlist and audioService fields. Pending
 * auto-play runs in whichever of onServiceConnected and refreshList first has both a list and a
 * service.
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
 * The same instance is the button click listener, the row click listener and the row context menu
 * listener; refreshList passes it three times to the PlaylistAdapter constructor.
 */
public class Radio97946 extends AndromoActivity implements
        View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * One checker is shared by every instance of this activity; isParentReachable asks it about
     * the "material" parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Registered with LocalBroadcastManager in onStart for five service actions and unregistered
     * in onStop, so it only runs while the activity is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Every broadcast is dropped while the service holds a different playlist, errors and
            // position updates included, so another list's playback never changes these controls.
            if( !isPlayingThisPlaylist() )
                return;
            if( "com.ixlevan.usaflorida.broadcast.STATE_CHANGED".equals(action) )
            {
                String stateString = intent.getStringExtra("com.ixlevan.usaflorida.extra.STATE");
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                // Enum.valueOf throws if the extra is null or names no PlaybackState constant, so
                // the service must send the constant's exact name.
                switch( AudioService.PlaybackState.valueOf(stateString) )
                {
                    // Preparing shows the new title and the pause button early. It also stops the
                    // pause blink and makes the time visible, since a blink may have left it
                    // invisible, and the seek bar and time restart at zero.
                    case Preparing:
                        if( audioService != null )
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseVisibility(true);        // show pause if show at all
                        if( blinkTimer != null && timeCurrentView != null )
                        {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if( seekBar != null )
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        // The seek bar is looked up again here because onStop sets this field to
                        // null.
                        if( seekBar == null )
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if( seekBar != null )
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayPauseVisibility(false);   // show play
                        if( blinkTimer != null && timeCurrentView != null )
                        {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // The title is cleared unless it is the no-track placeholder, so that
                        // placeholder stays on screen after a stop.
                        if( statusText != null && !statusText.equals(getString(R.string.no_track)) )
                            setTrackTitle("");
                        break;
                    case Playing:
                        // updateNowPlaying also queues progressRunnable, which then moves the time
                        // and seek bar once a second while playback lasts.
                        updateNowPlaying();
                        updatePlayPauseVisibility(true);    // show pause if show at all
                        if( blinkTimer != null && timeCurrentView != null )
                        {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseVisibility(false);   // show play
                        // A blinking time label is how a pause is shown; Playing, Preparing and
                        // Stopped each stop the blink and make the label visible again.
                        if( blinkTimer != null )
                            blinkTimer.start();
                        break;
                    default:
                        break;

                }

                // Any state change can leave cache entries showing the wrong playback state, so a
                // sync runs in the background. An earlier run is cancelled first so only the
                // newest one redraws. The task reads the activity's fields, so activity is
                // assigned before execute.
                if( audioCacheService != null )
                {
                    if( cacheSyncTask != null )
                        cacheSyncTask.cancel(true);
                    cacheSyncTask = new CacheSyncTask();
                    cacheSyncTask.activity = Radio97946.this;
                    cacheSyncTask.execute();
                }
                // recyclerView is set in onCreate and assumed non-null here; redrawing every row
                // lets the adapter show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if( adapter != null )
                    adapter.notifyDataSetChanged();
            }
            else if( "com.ixlevan.usaflorida.broadcast.POSITION_CHANGED".equals(action) )
            {
                if( seekBar != null )
                {
                    // The seek bar and the time label show the same position value; without a seek
                    // bar only the label is updated.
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
            else if( "com.ixlevan.usaflorida.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) )
            {
                String trackTitle = intent.getStringExtra("com.ixlevan.usaflorida.extra.NOW_PLAYING_TEXT");
                // A null or empty title becomes the no-track text. A non-empty one is blanked
                // while the service is stopped, unless the placeholder is already shown; for
                // example, a title arriving after Stopped cleared the label to "" leaves it blank.
                if( trackTitle == null || trackTitle.length() == 0 )
                    trackTitle = getString(R.string.no_track);
                else if( audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped )
                {
                    if( statusText != null && !statusText.equals(getString(R.string.no_track)) )
                        trackTitle = "";
                }
                setTrackTitle(trackTitle);
            }
            else if( "com.ixlevan.usaflorida.broadcast.TRACK_CHANGED".equals(action) )
            {

            }
            else if( "com.ixlevan.usaflorida.broadcast.ERROR".equals(action) )
            {
                String errorMessage = intent.getStringExtra("com.ixlevan.usaflorida.extra.ERROR_MESSAGE");
                if( errorMessage != null )
                {
                    setTrackTitle(errorMessage);	// shows the error message in place of the track name
                }
            }
        }
    }

    /**
     * Receives the answers to the load, expand and save requests that loadPlaylist, expandPlaylist
     * and savePlaylist send to Radio97946_PlaylistManager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if( "com.ixlevan.usaflorida.Radio97946.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) )
            {
                // Computed before the field is replaced, so it compares against the list shown
                // until now. A service with no playlist counts as playing this one, so an idle
                // service is handed the new list.
                boolean playingThisPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                // A loaded list starts with repeat off, and its order comes from getOrderMode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode orderMode = getOrderMode();
                // The manager passes the list through a static field, not through the intent; null
                // means nothing is ready, and the broadcast then changes nothing.
                Playlist newList = Radio97946_PlaylistManager.getLoadedPlaylist();
                if( newList != null )
                {
                    playlist = newList;
                    playlist.repeatMode = (repeatMode);
                    playlist.shuffleMode = (orderMode);
                    // applyPlaylistToService carries the service's current track and playback
                    // state over to the new list before the service takes it.
                    applyPlaylistToService(playlist);
                    refreshList();
                    // Saving here writes the loaded list back through the manager, with the repeat
                    // and shuffle modes just set on it.
                    savePlaylist();
                    if( playingThisPlaylist )
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_STREAM;
                    }
                    updateNowPlaying();

                    // Force an update
                    if( audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused )
                    {
                        // The blink was started for the list that was just replaced, so a paused
                        // service gets its blink started again.
                        if( blinkTimer != null )
                            blinkTimer.start();
                    }
                }
            }
            else if( "com.ixlevan.usaflorida.Radio97946.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) )
            {
                // No usable saved list came back, so the list is expanded from the resource
                // arrays; expandPlaylist also starts the refresh spinner.
                expandPlaylist();
            }
            else if( "com.ixlevan.usaflorida.Radio97946.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) )
            {
                // Same steps as PLAYLIST_LOADED except for saving, because expandPlaylist already
                // asks the manager to save after expanding.
                boolean playingThisPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode orderMode = getOrderMode();
                Playlist newList = Radio97946_PlaylistManager.getLoadedPlaylist();
                if( newList != null )
                {
                    playlist = newList;
                    playlist.repeatMode = (repeatMode);
                    playlist.shuffleMode = (orderMode);
                    applyPlaylistToService(playlist);
                    refreshList();
                    if( playingThisPlaylist )
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_STREAM;
                    }
                }
                // The spinner stops even when no list was returned.
                stopRefreshAnimation();
            }
            else if( "com.ixlevan.usaflorida.Radio97946.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) )
            {

            }
            else if( "com.ixlevan.usaflorida.Radio97946.PlaylistManager.broadcast.ERROR".equals(action) )
            {
                // This local hides the statusText field of the activity. Only an expansion error
                // changes the screen, by stopping the refresh spinner; valueOf throws for a name
                // that is no PlaylistStatus constant.
                String statusText = intent.getStringExtra("com.ixlevan.usaflorida.PlaylistManager.extra.STATUS");
                if( statusText != null )
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch( status )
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

    /**
     * Registered in onStart for the two result actions of SetRingtoneService and unregistered in
     * onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if( "com.ixlevan.usaflorida.SetRingtoneService.RINGTONE_SET".equals(action) )
            {

            }
            else if( "com.ixlevan.usaflorida.SetRingtoneService.ERROR".equals(action) )
            {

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
     * Reconciles each playlist item's cache entry with the files on disk and with the service's
     * playback state, off the main thread. doInBackground returns whether any entry changed, so
     * onPostExecute redraws only then. activity must be assigned before execute, since every step
     * reads through it.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Object>
    {
        Radio97946 activity;

        @Override
        protected Object doInBackground(Object... args)
        {
            boolean changed = false;
            // The playlist and the service are read once, so a list swapped in during the run does
            // not affect this pass.
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            if( playlist != null && activity.audioCacheService != null )
            {
                // This network flag is read once per run and applies to every track in the pass.
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                // With a bound service the pass also starts queued downloads and writes playback
                // states; without one, the branch further down only checks files.
                if( audioService != null )
                {
                    // Sync with the audio service
                    boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // When another list is playing, the current item is AudioItem.empty(), and
                    // currentlyPlayingItem is computed against that.
                    AudioItem currentItem = (playingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty());
                    int count = playlist.size();
                    // isCancelled is checked before each item, so a run replaced by a newer one
                    // stops early.
                    for( int i = 0; i < count && !isCancelled(); i++ )
                    {
                        AudioItem item = playlist.getItem(i);
                        if( item == null )
                            continue;
                        String url = item.uri;
                        boolean currentlyPlayingItem = (item.isSameAs(currentItem));
                        // Only entries the cache already knows are corrected here; the
                        // playback-state block further down runs for the current item either way.
                        if( activity.audioCacheService.isLoaded(url) )
                        {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                            // A pinned entry whose local file cannot be found gets
                            // setEntryFlag(url, false), and the run counts as a change.
                            if( cacheItem.pinned )
                            {
                                boolean localFileAvailable = false;
                                // A null or empty fileName counts as no local file.
                                if( activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 )
                                {
                                    String cacheFilePath = activity.audioCacheService.getLocalPath(cacheItem.fileName);
                                    File cacheFile = new File(cacheFilePath);
                                    localFileAvailable = cacheFile.exists();
                                }
                                if( !localFileAvailable )
                                {
                                    // Cached item is reserved, but local file now not available
                                    activity.audioCacheService.setEntryFlag(url, false);
                                    changed = true;
                                }
                            }
                            else
                            {
                                // Check cache state for error correction
                                if( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
                                {
                                    // An unpinned DOWNLOADED entry gets setEntryFlag(url, true)
                                    // when its file exists and is reset to NONE when it does not.
                                    // Both outcomes count as a change, so such an entry makes
                                    // every run redraw.
                                    boolean localFileAvailable = false;
                                    if( activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 )
                                    {
                                        String cacheFilePath = activity.audioCacheService.getLocalPath(cacheItem.fileName);
                                        File cacheFile = new File(cacheFilePath);
                                        localFileAvailable = cacheFile.exists();
                                    }
                                    if( localFileAvailable )
                                        activity.audioCacheService.setEntryFlag(url, true);
                                    else
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                            }
                            // The state is read from the cacheItem fetched above.
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued entries are downloaded once the network check allows it,
                            // except local items and live streams.
                            if( downloadAllowed && (cacheState == CacheItem.CacheState.QUEUED) )
                            {
                                // If we're allowed to download, make sure we are
                                if( item.isRemote() && !item.type.isLiveStream() )
                                    activity.audioCacheService.download(item.uri);
                            }
                            else
                            {
                                // An entry still marked PLAYING or STREAMING for a track that is
                                // not the current one is set to STOPPED. For example, after the
                                // service moves from track 3 to track 4, track 3's entry goes to
                                // STOPPED and track 4's is set just below.
                                if( (cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING) )
                                {
                                    if( !playingThisPlaylist || !currentlyPlayingItem )
                                    {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                        }

                        // Sync the audio service state for the current track (if there is one)
                        if( playingThisPlaylist && currentlyPlayingItem )
                        {
                            // Sync the state of the currently playing or paused track
                            if( audioService.isPlaying() )
                            {
                                // STREAMING or PLAYING follows isStreaming; a paused service marks
                                // PAUSED, and a stopped one leaves the entry to the checks above.
                                // Each such write counts as a change, so a playing track makes
                                // every run redraw.
                                CacheItem.CacheState cacheState = (audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                activity.audioCacheService.setStatus(url, cacheState);
                                changed = true;
                            }
                            else if( audioService.isPaused() )
                            {
                                activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // The audio service is not started, so only check the cached items
                    int count = playlist.size();
                    // Without a service only the file checks run: no download is started and no
                    // playback state is written.
                    for( int i = 0; i < count && !isCancelled(); i++ )
                    {
                        AudioItem item = playlist.getItem(i);
                        if( item == null )
                            continue;
                        String url = item.uri;
                        if( activity.audioCacheService.isLoaded(url) )
                        {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                            if( cacheItem.pinned )
                            {
                                boolean localFileAvailable = false;
                                if( activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 )
                                {
                                    String cacheFilePath = activity.audioCacheService.getLocalPath(cacheItem.fileName);
                                    File cacheFile = new File(cacheFilePath);
                                    localFileAvailable = cacheFile.exists();
                                }
                                if( !localFileAvailable )
                                {
                                    // Cached item is reserved, but local file now not available
                                    activity.audioCacheService.setEntryFlag(url, false);
                                    changed = true;
                                }
                            }
                            else
                            {
                                // Check cache state for error correction
                                if( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
                                {
                                    boolean localFileAvailable = false;
                                    if( activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 )
                                    {
                                        String cacheFilePath = activity.audioCacheService.getLocalPath(cacheItem.fileName);
                                        File cacheFile = new File(cacheFilePath);
                                        localFileAvailable = cacheFile.exists();
                                    }
                                    if( localFileAvailable )
                                        activity.audioCacheService.setEntryFlag(url, true);
                                    else
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            // Autoboxed to Boolean, which onPostExecute unboxes.
            return changed;
        }

        @Override
        protected void onPostExecute(Object result)
        {
            boolean changed = (Boolean)result;
            // A cancelled run does not redraw, and the adapter is notified only when some entry
            // changed.
            if( !isCancelled() && changed && activity.recyclerView != null )
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if( adapter != null )
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }

    /**
     * Set from PodcastPreferences in onStart; the service calls in this class pass
     * PLAYER_TYPE_STREAM rather than this value.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The list on screen and, once pushed, the service's list. It is replaced by the manager's
     * results and, on connection, by the service's own instance when both hold the same tracks.
     */
    private Playlist playlist;
    /**
     * -1 until onCreate takes the default station; the station name is the share text of last
     * resort.
     */
    int stationId = -1;

    /**
     * Last swatch color from onToolbarSwatchReady, painted behind the music controls.
     */
    private int toolbarColor;

    // Fields for managing a pending ringtone request while a permission is requested
    private int pendingRingtoneType = -1;
    /**
     * Together with pendingRingtoneType, -1 means no ringtone request is waiting; every branch of
     * the permission dialogs and results resets both.
     */
    private int pendingItemIndex = -1;

    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    private LocalBroadcastManager localBroadcastManager;

    private CacheLoadState cacheLoadState;
    private AudioCacheService audioCacheService;
    /**
     * Holds the return value of bindService, so it is true once a bind is accepted, before the
     * connection arrives, and onStop unbinds on it.
     */
    private boolean cacheServiceBound;
    private AudioService audioService;
    /**
     * Turns true in onServiceConnected and false in onServiceDisconnected and onStop.
     */
    private boolean serviceBound = false;
    /**
     * True from the bindService call until onStop, so onStart never binds twice and onStop
     * releases a bind whose connection has not arrived.
     */
    private boolean bindRequested = false;

    private CacheSyncTask cacheSyncTask;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * View fields are looked up on first use and cached; onStop clears trackTitleView and seekBar
     * so they are found again on the next start.
     */
    private TextView timeCurrentView;
    private TextView trackTitleView;
    /**
     * Text last put in the track title, kept even when the view is missing so onSaveInstanceState
     * can restore it.
     */
    private String statusText;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * These gate the ringtone, notification, alarm and share entries of the row context menu and
     * their handlers; with these values only track info and share are offered.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;
    /**
     * Both are replaced by applyToolbarColor(-1) at the end of onCreate; textColor keeps this
     * value only when -1 is passed and the toolbar theme attribute resolves to 0.
     */
    private int textColor = -0x20000001;            // invalid color, just do the lookup now
    private int accentColor = -0x20000001;          // invalid color, just do the lookup now
    /**
     * Flipped on each blink tick; starting at false makes the first tick hide the time.
     */
    private boolean blinkVisible = false;
    /**
     * Built without a Looper argument, it posts to the thread that constructs the activity, the
     * main thread, so callbacks from background tasks can touch views through it.
     */
    private final Handler mainHandler = new android.os.Handler();
    private int displayRotation = -1;

    // Settings and variables for when a playlist expander is configured
    private boolean playlistIsExpandable;
    /**
     * Auto-play of track 0 requested at launch; it and autoPlayTrack are consumed once, by
     * onServiceConnected or refreshList.
     */
    private boolean autoPlayPending;
    /**
     * Keeps the refresh menu item; true only for expandable lists, and saved across rotation.
     */
    private boolean needRefreshAction;
    /**
     * Remembers a spinner request made before the menu existed, so onCreateOptionsMenu can start
     * it later.
     */
    private boolean startProgressWhenReady;
    private MenuItem refreshMenuItem;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * Track index from the launching intent; -1 means none, and a value of 0 or more wins over
     * autoPlayPending.
     */
    private int autoPlayTrack = -1;

    /**
     * Track info dialog state. These values survive rotation through onSaveInstanceState;
     * trackInfoItem is non-null while a lookup is running, and trackInfoTask holds that lookup so
     * it can be cancelled.
     */
    private View trackInfoView;
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * A live stream URI whose info is not fetched again; restored from saved state and checked by
     * isNewBadHtml.
     */
    volatile String lastBadUrl;

    /**
     * Ids for the managed dialogs handled by showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int PROGRESS_DIALOG_TRACK_INFO = 3;

    /**
     * Passed to the service both as the PLAYER_TYPE extra and as its playerType field.
     */
    private static final int PLAYER_TYPE_STREAM = 3;

    private static final String EXTRA_TRACK_INDEX = "com.ixlevan.usaflorida.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.ixlevan.usaflorida.extra.PLAYER_TYPE";

    /**
     * Keys for the values saved in onSaveInstanceState and read back in onCreate.
     */
    private static final String SAVED_INSTANCE_PROGRESSBAR_REQUEST = "StartProgressWhenActionReady";
    private static final String HAVE_REFRESH_ICON = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String LAST_BAD_7_HTML = "LastBad7Html";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    private static String eventName()
    {
        String eventName = "Radio_event";
        eventName = eventName.toLowerCase();
        return eventName;
    }

    /**
     * When the menu exists, the refresh item's action view is expanded at once; otherwise the
     * request is stored and onCreateOptionsMenu calls this again. For example, expandPlaylist from
     * onCreate runs before the menu exists, so it sets the flag, and the spinner appears once the
     * menu is built.
     */
    private void startRefreshAnimation()
    {
        boolean startWhenReady = true;
        if( refreshMenuItem != null )
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startWhenReady = false;
        }
        startProgressWhenReady = startWhenReady;
    }

    /**
     * Clearing the flag also drops a request still waiting for the menu.
     */
    private void stopRefreshAnimation()
    {
        if( refreshMenuItem != null )
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Returns at once unless the service is bound and playing this list. The title is set only
     * when trackTitleView is null, which is why playTrack and onStop clear that field; otherwise
     * broadcasts keep the title current.
     */
    private void updateNowPlaying()
    {
        if( audioService == null || !isPlayingThisPlaylist() )
            return;
        if( audioService.hasTrack() )
        {
            if( trackTitleView == null )
                setTrackTitle(audioService.getNowPlayingText());

            int seekPosition = audioService.getPosition();
            // -1 means no position is known, shown as 0:00.
            if( seekPosition != -1 )
            {
                setTimeText(TimeFormatter.format(seekPosition));
            }
            else
                setTimeText("0:00");
            if( audioService.isPlaying() )
            {
                if( timeCurrentView != null )
                {
                    // Removing before posting keeps a single chain of ticks; without it, each call
                    // would add another once-a-second update.
                    timeCurrentView.removeCallbacks(progressRunnable);
                    timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            }
        }
        else
            setTimeText("0:00");
        // Runs even without a track, so the play button shows for an empty service.
        updatePlayPauseVisibility(audioService.isPlaying());
    }

    /**
     * -1 selects the text color of the toolbar theme; any other value is used as given. SRC_IN
     * tints each icon's opaque pixels with that color and keeps the icon's shape.
     */
    private void applyToolbarColor(int myToolbarColor)
    {
        // Figure out what the text color is on top of the toolbar color.
        if( myToolbarColor == -1 )
        {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if( toolbarTheme != 0 )
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
        }
        else
            textColor = myToolbarColor;

        // Also look at the accent color from the toolbar theme.
        accentColor = textColor;
        // The accent color falls back to the text color when the theme gives none.
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if( toolbarTheme != 0 )
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), textColor);

        // Apply the text color to the controls.
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if( playButton != null )
            playButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if( pauseButton != null )
            pauseButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if( trackTitle != null )
            trackTitle.setTextColor(textColor);
        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if( timeCurrent != null )
            timeCurrent.setTextColor(textColor);
        ImageView stopButton = (ImageView)findViewById(R.id.stop);
        if( stopButton != null )
            stopButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * When both buttons exist exactly one is visible. A service playing another list counts as not
     * playing here, so the play button shows.
     */
    private void updatePlayPauseVisibility(boolean isPlaying)
    {
        isPlaying = isPlaying && isPlayingThisPlaylist();
        if( playButton == null )
            playButton = (ImageButton) findViewById(R.id.play);
        if( playButton != null )
        {
            if( isPlaying )
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if( pauseButton == null )
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if( pauseButton != null )
        {
            if( isPlaying )
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Compares playlist ids, not object identity, so a reloaded copy of the same list still
     * counts.
     */
    private boolean isPlayingThisPlaylist()
    {
        return (audioService != null && this.playlist != null && this.playlist.isSameAs(audioService.getPlaylist()));
    }

    private void setTimeText(String text)
    {
        if( timeCurrentView == null )
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if( timeCurrentView != null )
            timeCurrentView.setText(text);
    }

    private void setTrackTitle(String text)
    {
        // statusText is stored before the view lookup, so the title survives in saved state even
        // when the view is absent.
        statusText = text;
        if( trackTitleView == null )
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if( trackTitleView != null )
            trackTitleView.setText(text);
    }

    /**
     * Posted one second after playback is seen, it refreshes the time and seek bar and reposts
     * itself while the service plays, so the chain ends by itself on pause or stop. It reposts on
     * the seek bar when one is cached and on the time label otherwise.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if( audioService == null )
                return;
            if( seekBar != null )
            {
                int seekPosition = audioService.getPosition();
                if( seekPosition != -1 )
                {
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
                else
                {
                    seekBar.setProgress(seekPosition);
                    setTimeText("0:00");
                }
                if( audioService.isPlaying() )
                    seekBar.postDelayed(progressRunnable, 1000);
            }
            else
            {
                int seekPosition = audioService.getPosition();
                if( seekPosition != -1 )
                    setTimeText(TimeFormatter.format(seekPosition));
                else
                    setTimeText("0:00");
                if( audioService.isPlaying() )
                    timeCurrentView.postDelayed(progressRunnable, 1000);
            }
        }
    };

    /**
     * Runs when the bindService call in onStart or playTrack connects. It reconciles this
     * activity's list with the service's, then starts any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder hands out the service through serviceRef; the checks that follow allow
            // for get() returning null.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            updateNowPlaying();
            if( audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused )
            {
                if( blinkTimer != null )
                    blinkTimer.start();
            }
            if( playlist != null && audioService != null )
            {
                // If the service's playlist has the same tracks, use it; otherwise give the service this list.
                Playlist serviceList = audioService.getPlaylist();
                // A service with a non-empty list keeps it. If it holds the same tracks, this
                // activity adopts the service's instance so the current track and state are
                // shared; a different list is left playing. An empty or missing list is replaced
                // with this one.
                if( serviceList != null && serviceList.size() != 0 )
                {
                    boolean equal = playlist.isSameAs(serviceList);
                    if( equal  )
                    {
                        playlist = serviceList;
                        audioService.playerType = (PLAYER_TYPE_STREAM);

                        // Disable auto-play.
                        audioService.setAutoPlay(false);

                        // The adapter is given the adopted instance so the rows show the service's
                        // current track.
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if( adapter != null )
                            adapter.setPlaylist(serviceList);
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = (PLAYER_TYPE_STREAM);

                    // Disable auto-play.
                    audioService.setAutoPlay(false);
                }

                // An explicit track from the launching intent wins over the generic auto-play of
                // track 0. Both flags are cleared so the play request is sent only once, and it is
                // sent only if the service is stopped, or paused on a different list.
                boolean canStart = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // For example, launched with AutoPlayTrack 2 while the service is stopped: track 2
                // plays and track 0 is not played afterwards.
                if( autoPlayTrack >= 0 )
                {
                    if( canStart )
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if( autoPlayPending )
                {
                    if( canStart )
                        playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The reference is dropped; bindRequested stays set, so onStop still unbinds.
            serviceBound = false;
            audioService = null;
        }
    };

    /**
     * Connects the cache, starts loading its saved entries in the background, and gives the
     * adapter the service so the rows can reflect cache state; recyclerView is assumed to be set.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadInBackground("Radio97946_cache.dat");
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if( adapter != null )
                adapter.setCacheService(audioCacheService);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // cacheServiceBound is left true, so onStop still unbinds.
            audioCacheService = null;
            cacheLoadState = null;
        }
    };

    // Blinks the current time while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if( timeCurrentView != null )
            {
                // Each tick of BlinkTimer toggles the time label between visible and invisible.
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Builds the toolbar menu. Share is pinned to the toolbar when shown; the refresh item is kept
     * only for expandable lists, and a spinner request made earlier starts now that the item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        // Inflate the menu and setup the Toolbar.
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Set the share button visibility.
        if( shareVisible )
        {
            // Make sure the share item shows on the Toolbar regardless of the number of items.
            MenuItem shareItem = menu.findItem(R.id.share);
            if( shareItem != null )
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            // No share button, so remove the menu item.
            menu.removeItem(R.id.share);
        }

        // If the list is expandable, it will have a refresh button that will need to animate.
        if( needRefreshAction )
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Start any requested refresh animation, now that the menu items are displayed.
            if( startProgressWhenReady )
                startRefreshAnimation();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // AndromoActivity's three-argument form receives the inflater and the menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Returning true stops the item here. The shuffle cases leave handled false, so
     * super.onOptionsItemSelected also receives them, and the repeat items count as handled only
     * when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else
                    handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else
                    handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else
                    handled = false;
                break;
            case R.id.goto_current_track:
                // This entry only shows the no-current-track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share:
                // Share the text to a social network.
                String listeningToText = "";
                // Share text priority: the service's now-playing title plus the URI of a remote
                // current item; otherwise the selected playlist item; otherwise the station name.
                // For example, a title "Jazz" on a remote item gives the listening_to text, a
                // space, and the URI.
                if( audioService != null && audioService.hasTrack() )
                {
                    // Share what's playing
                    String title = audioService.getNowPlayingText();
                    // The no-track placeholder is never shared as a title.
                    if( title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)) )
                        listeningToText = getString(R.string.listening_to, title);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if( currentItem != null && currentItem.isRemote() )
                    {
                        if( listeningToText.length() > 0 )
                            listeningToText += " ";
                        listeningToText += currentItem.uri;
                    }
                }
                else if( playlist != null && playlist.getCurrentIndex() != -1 )
                {
                    // What's selected in the playlist
                    listeningToText = listeningToText(playlist.getCurrentItem());
                }
                // Reached when there is no title and no remote URI, or no selection.
                if( listeningToText.length() == 0 )
                    listeningToText = getString(R.string.listening_to, StationNames.getName(this, stationId));
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT,
                        listeningToText);
                startActivity(sendIntent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    // Stop is sent as a service start carrying the service's own stop action.
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shuffle and repeat choices are kept in this named file.
     */
    private SharedPreferences getAppPreferences()
    {
        return getSharedPreferences(preferencesName, MODE_PRIVATE);
    }

    /**
     * Supplies the order for each newly built, loaded or expanded list, and for the shuffle toggle
     * when there is no playlist; it starts from SEQUENTIAL.
     */
    private Playlist.ShuffleMode getOrderMode()
    {
        Playlist.ShuffleMode orderMode = Playlist.ShuffleMode.SEQUENTIAL;
        if( orderMode == null) {
            if( playlist != null )
                orderMode = playlist.shuffleMode;
            else if( audioService != null )
                orderMode = audioService.getShuffleMode();
            else
                orderMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return orderMode;
    }

    /**
     * Sets the mode on this list and on the service's list, which may be the same object after
     * onServiceConnected adopted it, then stores the mode name; commit writes synchronously. A
     * null or empty message shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode orderMode, String message)
    {
        if( playlist != null )
            playlist.shuffleMode = (orderMode);
        Playlist serviceList = (audioService != null ? audioService.getPlaylist() : null);
        if( serviceList != null )
            serviceList.shuffleMode = (orderMode);
        SharedPreferences prefs = getAppPreferences();
        if( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if( editor != null ) {
                editor.putString(PLAYLIST_MODE_KEY, orderMode.name());
                editor.commit();
            }
        }
        if( message != null && message.length() > 0 )
            showToast(message);
    }

    /**
     * Repeat goes through the service's setter, while shuffle is written straight into the lists.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if( audioService != null )
            audioService.setRepeatMode(repeatMode);
        if( playlist != null )
            playlist.repeatMode = (repeatMode);
        SharedPreferences prefs = getAppPreferences();
        if( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if( editor != null ) {
                editor.putString(REPEAT_MODE_KEY, repeatMode.name());
                editor.commit();
            }
        }
        if( message != null && message.length() > 0 )
            showToast(message);
    }

    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    /**
     * One Toast is kept and reused, so quick toggles replace the text instead of queuing several
     * toasts.
     */
    private Toast toast = null;
    /**
     * Named preferences file shared by setShuffleMode and setRepeatMode.
     */
    private final static String preferencesName = "com.ixlevan.usaflorida.AudioActivity";

    private void showToast(String text) {
        if( text != null && text.length() > 0 ) {
            if( toast == null )
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if( toast != null ) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * First step of a ringtone request when the app may not write system settings. The type and
     * row are stored, and OK opens the system write-settings screen; cancel, the negative button
     * or dismissing clears the pending values.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int position)
    {
        // Store the ringtone type and position for after the request is complete
        pendingRingtoneType = ringtoneType;
        pendingItemIndex = position;

        // Open a dialog to request permission
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch( which )
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the settings screen open on this app's own entry.
                        permissionIntent.setData(Uri.parse("package:com.ixlevan.usaflorida"));
                        // Request code 50 is what onActivityResult checks to resume the stored
                        // request.
                        startActivityForResult(permissionIntent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };

        // Ask the user for permission
        showConfirmDialog(getString(R.string.write_settings_permission_request), clickListener,
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                    }
                });
    }


    /**
     * OK and Cancel share one click listener, which tells them apart by the which argument;
     * dismissing the dialog calls cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Request codes are the AUDIO_*_TYPE values that prepareRingtone passes, mapped here to the
     * RINGTONE_TYPE_* values SetRingtoneService expects; AUDIO_ALARM_TYPE 3 becomes
     * RINGTONE_TYPE_ALARM 4. The pending values are cleared after every result, unrelated codes
     * included.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case AUDIO_RINGTONE_TYPE:
            {
                if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                    setMediaFromItem(pendingItemIndex, RINGTONE_TYPE_RINGTONE);
                break;
            }
            case AUDIO_NOTIFICATION_TYPE:
            {
                if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                    setMediaFromItem(pendingItemIndex, RINGTONE_TYPE_NOTIFICATION);
                break;
            }
            case AUDIO_ALARM_TYPE:
            {
                if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                    setMediaFromItem(pendingItemIndex, RINGTONE_TYPE_ALARM);
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Before Android 6.0 the permission is granted at install, so this is true; from 6.0
     * Settings.System.canWrite reports the current grant.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
            canWrite = Settings.System.canWrite(this);
        return canWrite;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Result of the write settings permission request.
        if( requestCode == 50 )
        {
            // The result code is not read; the grant is checked again, and the stored request
            // continues only when both pending values are still set.
            if( canWriteSettings() )
            {
                if( pendingRingtoneType != -1 && pendingItemIndex != -1 )
                    prepareRingtone(pendingRingtoneType, pendingItemIndex);
            }
            else
            {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Second step, once settings may be written: saving the file needs storage permission. If it
     * is granted the item is set at once; otherwise a rationale dialog or a direct request
     * follows, with the AUDIO type as the request code so onRequestPermissionsResult knows the
     * type.
     */
    private void prepareRingtone(int ringtoneType, int position)
    {
        // Saving the audio file requires the WRITE_EXTERNAL_STORAGE permission.
        pendingRingtoneType = ringtoneType;
        pendingItemIndex = position;
        if( ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED )
        {
            if( ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) )
            {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch( which )
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read from pendingRingtoneType when OK is
                                // pressed, which is the type stored above.
                                ActivityCompat.requestPermissions(Radio97946.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtoneType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };

                // Ask the user for permission
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, clickListener,
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                            }
                        });
            }
            else
            {
                // No rationale is needed, so the system prompt is shown directly.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        }
        else
        {
            // Only the three ringtone AUDIO types map to an action; any other value does nothing
            // except clear the pending values.
            switch( ringtoneType )
            {
                case AUDIO_RINGTONE_TYPE:
                    setMediaFromItem(position, RINGTONE_TYPE_RINGTONE);
                    break;
                case AUDIO_NOTIFICATION_TYPE:
                    setMediaFromItem(position, RINGTONE_TYPE_NOTIFICATION);
                    break;
                case AUDIO_ALARM_TYPE:
                    setMediaFromItem(position, RINGTONE_TYPE_ALARM);
                    break;
            }
            pendingRingtoneType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Checks run in order: storage mounted, playlist present, valid row, not a live stream, and
     * telephony for a ringtone; the first failure shows a message and returns. The work runs in
     * SetRingtoneService, whose result broadcasts reach SetRingtoneReceiver.
     */
    private void setMediaFromItem(int position, int ringtoneType)
    {
        if( !isExternalStorageMounted() )
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if( playlist == null )
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if( playlist.isValidIndex(position) )
            item = playlist.getItem(position);
        if( item == null )
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if( item.type.isLiveStream() )
        {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if( !hasTelephony() && ringtoneType == RINGTONE_TYPE_RINGTONE )
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.ixlevan.usaflorida.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.ixlevan.usaflorida.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.ixlevan.usaflorida.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Takes RINGTONE_TYPE_* values; an AUDIO type such as 3 for alarm matches no case and throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int resId;
        switch( ringtoneType )
        {
            case RINGTONE_TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RINGTONE_TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RINGTONE_TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
        }
        return getString(resId);
    }

    private static boolean isExternalStorageMounted()
    {
        // Any state other than MEDIA_MOUNTED, read-only included, counts as not mounted.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Makes newList the service's list without disturbing playback. When the service holds another
     * list with different tracks, nothing changes. Otherwise the service's current track is found
     * in newList, first by its old index, then by the item, then by URI, and the playback state is
     * copied over.
     */
    private void applyPlaylistToService(Playlist newList)
    {
        if( newList == null || audioService == null )
            return;

        // Replace the service's playlist.
        // If the service is playing a different list with the same tracks, keep its current track and state.
        Playlist serviceList = audioService.getPlaylist();
        if( serviceList != null )
        {
            // Both callers assign newList to the playlist field first, so this compares the
            // service's list with newList itself; when they are equal only the playback state is
            // copied.
            if( !serviceList.equals(this.playlist) )
            {
                boolean equal = serviceList.isSameAs(newList);
                if( !equal )
                    return;

                // Make the current track the one that's playing/paused (if any),
                // otherwise find the same track in the new list.
                int serviceIndex = serviceList.getCurrentIndex();
                // For example, if the service plays index 5 and item 5 of its list is still the
                // current item, 5 is kept; otherwise newList is searched, and an index newList
                // rejects as invalid leaves its current index unchanged.
                if( serviceIndex == -1 || !AudioItem.areSame(serviceList.getItem(serviceIndex), audioService.getCurrentItem()) )
                {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if( currentItem != null )
                    {
                        // Try the same item first, then a track with the same URI.
                        serviceIndex = newList.indexOf(currentItem);
                        if( serviceIndex == -1 )
                            serviceIndex = newList.indexOfUri(currentItem.uri);
                    }
                    else
                        serviceIndex = -1;
                }
                if( newList.isValidIndex(serviceIndex) )
                    newList.setCurrentIndex(serviceIndex);
            }
            newList.playbackState = audioService.getState();
        }

        // Update the service's playlist.
        audioService.setPlaylist(newList);
        audioService.playerType = PLAYER_TYPE_STREAM;

    }

    /**
     * The list reaches the manager through the static setLoadedPlaylist before the save request
     * starts, with Radio97946_playlist.json as the file name.
     */
    private void savePlaylist()
    {
        Intent startIntent = new Intent("com.ixlevan.usaflorida.Radio97946.PlaylistManager.action.SAVE", null, this, Radio97946_PlaylistManager.class);
        startIntent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", "Radio97946_playlist.json");
        Radio97946_PlaylistManager.setLoadedPlaylist(playlist);
        startService(startIntent);
    }

    /**
     * maxAgeMillisecs bounds how old a saved list may be; onCreate passes 0 or one day, 86,400,000
     * ms, and the answers arrive in PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillisecs)
    {
        Intent startIntent = null;
        startIntent = new Intent("com.ixlevan.usaflorida.Radio97946.PlaylistManager.action.LOAD", null, this, Radio97946_PlaylistManager.class);
        startIntent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", "Radio97946_playlist.json");
        startIntent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(startIntent);
    }

    /**
     * Builds a list from the expander's settings alone and hands it to the manager through the
     * static field, along with the resource array ids the manager uses to fill it; the result
     * comes back as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist()
    {
        Intent startIntent = new Intent("com.ixlevan.usaflorida.Radio97946.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio97946_PlaylistManager.class);

        // Set the configuration.
        Playlist.PlaylistExpander options = new Playlist.PlaylistExpander(this);
        options.path = ("Radio97946/radio_playlist_31");
        options.source = (Playlist.PlaylistSource.AUTOMATIC);
        options.shuffleMode = (getOrderMode());
        options.repeatMode = (Playlist.RepeatMode.OFF);
        options.ownerClassName = (getClass().getName());
        Playlist customPlaylist = options.build();
        Radio97946_PlaylistManager.setLoadedPlaylist(customPlaylist);
        startIntent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILES_RES_ID", R.array.Radio97946_track_files);
        startIntent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio97946_track_titles);
        startIntent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio97946_track_descriptions);
        startIntent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio97946_track_types);
        startIntent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", "Radio97946_playlist.json");
        startIntent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(startIntent);

        startRefreshAnimation();	// may start when visible, part way through, or immediately
    }

    /**
     * True for a non-null value that differs from lastBadUrl. Null is never treated as new.
     */
    private boolean isNewBadHtml(String url)
    {
        return (url != null && !url.equals(lastBadUrl));
    }

    /**
     * Callable from lookup callbacks on any thread, since the work is posted to mainHandler. The
     * lookup state is cleared first, so onSaveInstanceState stops saving an item still in flight.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info)
    {
        // clear the get track info state
        trackInfoTask = null;
        trackInfoItem = null;
        if( mainHandler != null )
        {
            mainHandler.post(new Runnable() {

                @Override
                public void run()
                {
                    // The progress dialog goes first; null info or the shared empty TrackInfo2
                    // means nothing was found, and only the playlist title is shown.
                    removeDialog(PROGRESS_DIALOG_TRACK_INFO);

                    // show the saved info
                    if( info == null || info == TrackInfo2.empty() )
                    {
                        // no info found
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        // Append the stream title if there is one
                        String newline = System.getProperty("line.separator");
                        // For example, title "Station" with song "Song" gives "Station", a blank
                        // line, then "Song"; the server block below has five lines: status,
                        // current and unique listeners, peak, maximum and bitrate.
                        trackInfoTitle = (info.getSongTitle().length() > 0 ?
                                item.title + newline + newline + info.getSongTitle() :
                                item.title);
                        trackInfoShoutcast =
                                getString(info.online != 0 ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline) + newline
                                        + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline
                                        + getString(R.string.metadata_peak_listeners, info.peakListeners) + newline
                                        + getString(R.string.metadata_max_listeners, info.maxListeners) + newline
                                        + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    // Artist, album and year are blanked here, so onPrepareDialog hides those
                    // sections, and the scroll position is reset so new info opens at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // show the track info
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }


    /**
     * Managed dialogs, created once per id. The info view is kept in trackInfoView so
     * onPrepareDialog and onSaveInstanceState can reach it.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch( id )
        {
            case PROGRESS_DIALOG_TRACK_INFO:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog cancels the running lookup and clears its
                        // state.
                        if( trackInfoTask != null )
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(PROGRESS_DIALOG_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            case DIALOG_TRACK_INFO:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // showingTrackInfo false ends saving and restoring the dialog contents.
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs on every showDialog. For the info dialog it fills each section and hides any whose text
     * is empty; for the progress dialog, showing it is what starts the lookup.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if( id == DIALOG_TRACK_INFO )
        {
            // A dialog restored without showingTrackInfo keeps whatever its views held.
            if( showingTrackInfo && trackInfoView != null )
            {
                TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                // A null or empty title shows the track_has_no_title text.
                if( titleTextView != null )
                    titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));

                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if( trackInfoArtist != null && trackInfoArtist.length() > 0 )
                {
                    if( artistHeadingView != null )
                        artistHeadingView.setVisibility(View.VISIBLE);
                    if( artistLineView != null )
                        artistLineView.setVisibility(View.VISIBLE);
                    if( artistTextView != null )
                    {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if( artistHeadingView != null )
                        artistHeadingView.setVisibility(View.GONE);
                    if( artistLineView != null )
                        artistLineView.setVisibility(View.GONE);
                    if( artistTextView != null )
                        artistTextView.setVisibility(View.GONE);
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if( trackInfoAlbum != null && trackInfoAlbum.length() > 0 )
                {
                    if( albumHeadingView != null )
                        albumHeadingView.setVisibility(View.VISIBLE);
                    if( albumLineView != null )
                        albumLineView.setVisibility(View.VISIBLE);
                    if( albumTextView != null )
                    {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if( albumHeadingView != null )
                        albumHeadingView.setVisibility(View.GONE);
                    if( albumLineView != null )
                        albumLineView.setVisibility(View.GONE);
                    if( albumTextView != null )
                        albumTextView.setVisibility(View.GONE);
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if( trackInfoYear != null && trackInfoYear.length() > 0 )
                {
                    if( yearHeadingView != null )
                        yearHeadingView.setVisibility(View.VISIBLE);
                    if( yearLineView != null )
                        yearLineView.setVisibility(View.VISIBLE);
                    if( yearTextView != null )
                    {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if( yearHeadingView != null )
                        yearHeadingView.setVisibility(View.GONE);
                    if( yearLineView != null )
                        yearLineView.setVisibility(View.GONE);
                    if( yearTextView != null )
                        yearTextView.setVisibility(View.GONE);
                }

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 )
                {
                    if( shoutcastHeadingView != null )
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    if( shoutcastLineView != null )
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    if( shoutcastTextView != null )
                    {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if( shoutcastHeadingView != null )
                        shoutcastHeadingView.setVisibility(View.GONE);
                    if( shoutcastLineView != null )
                        shoutcastLineView.setVisibility(View.GONE);
                    if( shoutcastTextView != null )
                        shoutcastTextView.setVisibility(View.GONE);
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if( trackInfoDescription != null && trackInfoDescription.length() > 0 )
                {
                    if( descriptionHeadingView != null )
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    if( descriptionLineView != null )
                        descriptionLineView.setVisibility(View.VISIBLE);
                    if( descriptionTextView != null )
                    {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // Post a message so the view scrolls after it's shown.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if( scrollView != null )
                        {
                            // Posting delays the scroll until after layout, when the text has a
                            // height to scroll through.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if( descriptionHeadingView != null )
                        descriptionHeadingView.setVisibility(View.GONE);
                    if( descriptionLineView != null )
                        descriptionLineView.setVisibility(View.GONE);
                    if( descriptionTextView != null )
                        descriptionTextView.setVisibility(View.GONE);
                }
            }
        }
        else if( id == PROGRESS_DIALOG_TRACK_INFO )
        {
            // Start getting the info for the selected item.
            final AudioItem item = trackInfoItem;
            // trackInfoItem is set by onContextItemSelected, or restored in onCreate, before the
            // progress dialog is shown.
            if( item != null )
            {
                if( item.type.isLiveStream() )
                {
                    // A live stream URI equal to lastBadUrl is not fetched again, and the title
                    // alone is shown.
                    if( isNewBadHtml(item.uri) )
                    {
                        trackInfoItem = item;
                        StreamInfoTask streamInfoTask = new StreamInfoTask(new Radio97946StreamInfoListener(this, item));
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(item.uri);
                    }
                    else
                    {
                        // don't retry bad 7 html
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                }
                else
                {
                    // Read the tags for the selected item and show them
                    trackInfoItem = item;
                    final TrackInfoCallback getterCallback = new Radio97946TrackInfoCallback(this, item);
                    // Assets are opened as file descriptors with the playlist folder prefixed; for
                    // example folder "music" and uri "a.mp3" open "music/a.mp3". An empty or null
                    // folder adds no prefix.
                    if( item.isAsset() )
                    {
                        AssetMetadataTask assetMetadataTask = new AssetMetadataTask(getterCallback);
                        trackInfoTask = assetMetadataTask;
                        try
                        {
                            String path = item.uri;
                            String folder = (playlist != null ? playlist.folder : null);
                            if( folder != null && !"".equals(folder) )
                                path = folder + "/" + path;
                            assetMetadataTask.execute(getAssets().openFd(path));
                        }
                        catch( IOException ex )
                        {
                            // If the asset cannot be opened, the dialog still appears with the
                            // title only.
                            ex.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if( mainHandler != null )
                            {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        showTrackInfo(item, TrackInfo2.empty());
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        // Other items are read by StreamMetadataTask from their URI.
                        StreamMetadataTask streamMetadataTask = new StreamMetadataTask(getterCallback);
                        trackInfoTask = streamMetadataTask;
                        streamMetadataTask.execute(item.uri);
                    }
                }
            }
            else
            {
                // Nothing to show, so remove the dialog.
                if( mainHandler != null )
                {
                    // Nothing to look up; the posted runnable runs after this preparation
                    // finishes.
                    mainHandler.post(new Radio97946ErrorRunnable(this));
                }
            }
        }
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions are ignored.
        if( position < 0 )
            return;
        playTrack(position);
        eventName();
        getActivityTitleForAnalytics();
    }

    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as
        // none.
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Each entry's group id names the action and its item id carries the row position;
     * onContextItemSelected reads both back. Track info is offered only when the row has an item.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Show the track title and the context menu options.
        if( playlist != null && playlist.isValidIndex(position) )
        {
            AudioItem item = playlist.getItem(position);
            if( item != null )
            {
                menu.setHeaderTitle(item.title);
                menu.add(AUDIO_TRACK_INFO_TYPE, position, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            if( ringtoneEnabled && hasTelephony() )
                menu.add(AUDIO_RINGTONE_TYPE, position, 0, R.string.audio_context_menu_ringtone);
            if( notificationEnabled )
                menu.add(AUDIO_NOTIFICATION_TYPE, position, 0, R.string.audio_context_menu_notification_sound);
            if( alarmEnabled )
                menu.add(AUDIO_ALARM_TYPE, position, 0, R.string.audio_context_menu_alarm_sound);
            if( shareEnabled )
                menu.add(AUDIO_SHARE_TYPE, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Context menu group ids, also used as permission request codes by prepareRingtone.
     */
    private static final int AUDIO_RINGTONE_TYPE = 1;
    private static final int AUDIO_NOTIFICATION_TYPE = 2;
    private static final int AUDIO_ALARM_TYPE = 3;
    private static final int AUDIO_SHARE_TYPE = 4;
    private static final int AUDIO_TRACK_INFO_TYPE = 6;

    /**
     * Values sent to SetRingtoneService; alarm is 4 here but 3 as a menu group, so the two sets
     * are mapped to each other, never mixed.
     */
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 4;

    /**
     * Builds share text from an item. A null item, or one with no title and no uri, gives an
     * empty text.
     */
    private String listeningToText(AudioItem item)
    {
        String trackName = "", artistName = "", collectionName = "", yearName = "";
        if( item != null )
        {
            if( item.title != null && item.title.length() > 0 )
            {
                // Have a track title, so add the artist, album and year if available.
                trackName = item.title;
                artistName = item.artist;
                collectionName = item.album;
                yearName = item.year;
                boolean hasArtistName = (artistName != null && artistName.length() > 0);
                boolean hasCollectionName = (collectionName != null && collectionName.length() > 0);
                boolean hasYearName = (yearName != null && yearName.length() > 0);
                // For example, title "Song", artist "A", no album and year "1999" give "Song (A,
                // 1999)"; with none of the three the parentheses are left out.
                if( hasArtistName || hasCollectionName || hasYearName )
                {
                    trackName += " (";
                    if( hasArtistName )
                    {
                        if( hasCollectionName )
                        {
                            trackName += artistName + ", " + collectionName;
                            if( hasYearName )
                                trackName += ", " + yearName;
                        }
                        else if( hasYearName )
                            trackName += artistName + ", " + yearName;
                        else
                            trackName += artistName;
                    }
                    else if( hasCollectionName )
                    {
                        trackName += collectionName;
                        if( hasYearName )
                            trackName += ", " + yearName;
                    }
                    else
                    {
                        if( hasYearName )
                            trackName += yearName;
                    }
                    trackName += ")";
                }
                // A remote item then gets a space and its URI appended.
                if( item.isRemote() )
                {
                    if( trackName.length() > 0 )
                        trackName += " ";
                    trackName += item.uri;
                }
            }
            else if( item.uri != null && item.uri.length() > 0 )
            {
                // No track title, so use the URI.
                trackName = item.uri;
            }
        }
        return (trackName.length() > 0 ? getString(R.string.listening_to, trackName) : "");
    }

    /**
     * Routes play, pause, stop, previous, next, shuffle and repeat by view id; a null view is
     * ignored.
     */
    @Override
    public void onClick(View view)
    {
        if( view == null )
            return;
        int id = view.getId();
        if( id == R.id.play )
        {
            if( audioService != null )
            {
                // The list is pushed before play so the track index refers to this list; with no
                // playlist index 0 is sent.
                audioService.setPlaylist(playlist);
                audioService.playerType = PLAYER_TYPE_STREAM;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_STREAM);
                startService(intent);
                eventName();
                getActivityTitleForAnalytics();
            }
        }
        else if( id == R.id.pause )
        {
            if( audioService != null )
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        else if( id == R.id.stop )
        {
            if( audioService != null )
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        else if( id == R.id.prev )
        {
            // When the service plays this list it moves the track; otherwise only the selection in
            // this list moves and the rows are redrawn.
            if( isPlayingThisPlaylist() )
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            else if( playlist != null )
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if( adapter != null )
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if( id == R.id.next )
        {
            if( isPlayingThisPlaylist() )
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            else if( playlist != null )
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if( adapter != null )
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if( id == R.id.indicator_shuffle )
        {
            // Toggles between SEQUENTIAL and SHUFFLE based on this list's current mode.
            if( (playlist != null ? playlist.shuffleMode : getOrderMode()) == Playlist.ShuffleMode.SEQUENTIAL )
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if( id == R.id.indicator_repeat )
        {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast on each step;
            // with no playlist the cycle starts from OFF.
            Playlist.RepeatMode repeatMode = (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
            switch( repeatMode )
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
                default:
                    break;
            }
        }
    }

    /**
     * The item id is the row position, and -1 goes to super. Groups matched below return true even
     * when nothing was done; the rest go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        Intent intent;
        int id = menuItem.getItemId();
        if( id == -1 )
            return super.onContextItemSelected(menuItem);
        switch( menuItem.getGroupId() )
        {
            case AUDIO_TRACK_INFO_TYPE:
                if( playlist != null )
                {
                    final AudioItem item = playlist.getItem(id);
                    if( item != null )
                    {
                        trackInfoItem = item;
                        // Showing the progress dialog starts the lookup in onPrepareDialog.
                        showDialog(PROGRESS_DIALOG_TRACK_INFO);
                    }
                }
                break;
            case AUDIO_RINGTONE_TYPE:
                if( ringtoneEnabled )
                {
                    // Ringtone requests take up to two permission steps: write-settings in
                    // requestWriteSettingsPermission, then storage in prepareRingtone.
                    if( canWriteSettings() )
                        prepareRingtone(AUDIO_RINGTONE_TYPE, id);
                    else
                        requestWriteSettingsPermission(AUDIO_RINGTONE_TYPE, id);
                }
                break;
            case AUDIO_NOTIFICATION_TYPE:
                if( notificationEnabled )
                {
                    if( canWriteSettings() )
                        prepareRingtone(AUDIO_NOTIFICATION_TYPE, id);
                    else
                        requestWriteSettingsPermission(AUDIO_NOTIFICATION_TYPE, id);
                }
                break;
            case AUDIO_ALARM_TYPE:
                if( alarmEnabled )
                {
                    if( canWriteSettings() )
                        prepareRingtone(AUDIO_ALARM_TYPE, id);
                    else
                        requestWriteSettingsPermission(AUDIO_ALARM_TYPE, id);
                }
                break;
            case AUDIO_SHARE_TYPE:
                if( shareEnabled )
                {
                    intent = null;
                    if( playlist != null )
                    {
                        AudioItem item = playlist.getItem(id);
                        if( item != null )
                        {
                            String listeningToText = listeningToText(item);
                            // An item with neither title nor URI falls back to the station name.
                            if( listeningToText.length() == 0 )
                                listeningToText = getString(R.string.listening_to, StationNames.getName(this, stationId));
                            intent = new Intent();
                            intent.setAction(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT,
                                    listeningToText);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if( intent != null )
                        startActivity(intent);
                }
                break;
            case CONTEXT_MENU_PLAY:
            case CONTEXT_MENU_PLAY_LIST_ITEM:
                playTrack(id);
                eventName();
                getActivityTitleForAnalytics();
                break;
            case CONTEXT_MENU_CACHE_PLAY:
                if( playlist != null )
                {
                    final AudioItem item = playlist.getItem(id);
                    if( item != null && item.isRemote() && !item.type.isLiveStream() )
                    {
                        // Distinct request codes keep these PendingIntents apart, since
                        // PendingIntent matching ignores extras; two downloads with the same code
                        // would share one intent.
                        int requestCode = IdGenerator.next();
                        final Playlist clickPlaylist = playlist;
                        final String clickTitle = item.title;

                        // Intent to play the item once it has been downloaded.
                        final Intent autoplayIntent = new Intent(AUDIO_ACTION_PLAY, null, this, AudioService.class);
                        autoplayIntent.putExtra(EXTRA_TRACK_INDEX, id);
                        autoplayIntent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_STREAM);
                        if( clickPlaylist != null )
                            autoplayIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYLIST_ID", clickPlaylist.id);
                        autoplayIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYLIST_MANAGER_PREFIX", Radio97946_PlaylistManager.getActionPrefix());
                        if( clickTitle != null && !clickTitle.isEmpty() )
                            autoplayIntent.putExtra("com.ixlevan.usaflorida.extra.TITLE", clickTitle);

                        // Tell the service how to load the playlist in case the app process is restarted.
                        Intent loadPlaylistIntent = Radio97946_PlaylistManager.createLoadIntent(this, "Radio97946_playlist.json");
                        autoplayIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));

                        // The PendingIntent plays the row once the download completes, carrying
                        // the playlist id, manager prefix and load intent so the service can
                        // rebuild the list.
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, autoplayIntent, 0);
                        if( pendingIntent != null )
                        {
                            // A bound cache service takes the download directly; otherwise the
                            // cache service is started with the same URI and the autoplay
                            // PendingIntent.
                            if( audioCacheService != null )
                                audioCacheService.startDownload(item.uri, false, true, pendingIntent);
                            else
                            {
                                Intent serviceIntent = new Intent(AUDIO_CACHE_ACTION_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.ixlevan.usaflorida.extra.FROM_URI", item.uri);
                                serviceIntent.putExtra("com.ixlevan.usaflorida.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.ixlevan.usaflorida.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(serviceIntent);
                            }
                            eventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case CONTEXT_MENU_CACHE_PREFETCH:
                if( playlist != null )
                {
                    final AudioItem item = playlist.getItem(id);
                    if( item != null && item.isRemote() && !item.type.isLiveStream() )
                    {
                        if( audioCacheService != null )
                            audioCacheService.download(item.uri);
                        else
                        {
                            intent = new Intent(AUDIO_CACHE_ACTION_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlevan.usaflorida.extra.FROM_URI", item.uri);
                            intent.putExtra("com.ixlevan.usaflorida.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case CONTEXT_MENU_CACHE_CANCEL_DOWNLOAD:
                if( playlist != null && audioCacheService != null )
                {
                    final AudioItem item = playlist.getItem(id);
                    if( item != null )
                        audioCacheService.cancelDownload(item.uri);
                }
                break;
            case CONTEXT_MENU_CACHE_PAUSE:
                // Pause and stop act only when the service plays this list and the row is its
                // current track.
                if( audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id) )
                {
                    audioService.playerType = PLAYER_TYPE_STREAM;
                    audioService.setAutoPlay(false);
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            case CONTEXT_MENU_CACHE_STOP:
                if( audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id) )
                {
                    audioService.playerType = PLAYER_TYPE_STREAM;
                    audioService.setAutoPlay(false);
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            case CONTEXT_MENU_CACHE_CANCEL:
            {
                if( audioService != null && playlist != null )
                {
                    boolean needUpdate = false;
                    if( playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id) )
                    {
                        audioService.playerType = PLAYER_TYPE_STREAM;
                        audioService.setAutoPlay(false);
                        // The current track is reset in the service and its cache entry's integer
                        // is set to 0; a row that is not playing only has its entry reset.
                        audioService.reset();
                        if( audioCacheService != null )
                            audioCacheService.setEntryInt(playlist.getUri(id), 0);
                        needUpdate = true;
                    }
                    else if( audioCacheService != null )
                    {
                        // This item is not playing, so just reset its cache entry.
                        audioCacheService.setEntryInt(playlist.getUri(id), 0);
                        needUpdate = true;
                    }
                    if( needUpdate )
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if( adapter != null )
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            case CONTEXT_MENU_CACHE_DELETE:
                if( playlist != null )
                {
                    final AudioItem item = playlist.getItem(id);
                    if( item != null )
                    {
                        if( audioCacheService != null )
                            audioCacheService.deleteEntry(item.uri);
                        else
                        {
                            Intent serviceIntent = new Intent(AUDIO_CACHE_ACTION_DELETE, null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.ixlevan.usaflorida.extra.FROM_URI", item.uri);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * The selection is set first, so it moves even when the service is missing. The item comes
     * from the adapter at the same index; with no item or no service nothing is sent.
     */
    private void playTrack(int index)
    {
        // Update the playlist's current track.
        if( playlist != null )
            playlist.setCurrentIndex(index);

        // Get the item corresponding to the index.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The adapter must hold this same playlist for the index to name the same track.
        AudioItem item = null;
        if( adapter != null )
            item = (AudioItem) adapter.getItem(index);
        if( item == null || audioService == null )
            return;

        audioService.setPlaylist(playlist);
        audioService.playerType = (PLAYER_TYPE_STREAM);

        // Disable auto-play, since the user has touched a track.
        audioService.setAutoPlay(false);

        // Now play the selected track.
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra(EXTRA_TRACK_INDEX, index);
        startService(intent);

        // Show that something's happening.
        trackTitleView = null;
        // trackTitleView was cleared just above so updateNowPlaying writes the new title.
        if( !serviceBound )
        {
            bindRequested = true;
            // When not yet bound, the play intent also serves for binding, and the connection then
            // runs onServiceConnected.
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        else
            updateNowPlaying();
    }

    /**
     * swatchColor -1 means there is no swatch color and the background is left unchanged. The
     * text color is applied either way, and -1 there selects the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        if( swatchColor != -1 )
        {
            toolbarColor = swatchColor;
            LinearLayout musicControlsView = (LinearLayout)findViewById(R.id.music_controls);
            if( musicControlsView != null )
                musicControlsView.setBackgroundColor(toolbarColor);
        }
        applyToolbarColor(textColor);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // The content ad is loaded into the same layout used in onCreate.
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    private static final String AUDIO_ACTION_PLAY = "com.ixlevan.usaflorida.audio.action.PLAY";
    private static final String AUDIO_CACHE_ACTION_DOWNLOAD = "com.ixlevan.usaflorida.AudioCache.action.DOWNLOAD";
    private static final String AUDIO_CACHE_ACTION_DELETE = "com.ixlevan.usaflorida.AudioCache.action.DELETE";

    private static final int CONTEXT_MENU_CACHE_PLAY = 11;
    private static final int CONTEXT_MENU_CACHE_PREFETCH = 12;
    private static final int CONTEXT_MENU_CACHE_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_PLAY = 14;
    private static final int CONTEXT_MENU_PLAY_LIST_ITEM = 15;
    private static final int CONTEXT_MENU_CACHE_PAUSE = 16;
    private static final int CONTEXT_MENU_CACHE_STOP = 17;
    private static final int CONTEXT_MENU_CACHE_CANCEL = 18;
    private static final int CONTEXT_MENU_CACHE_DELETE = 19;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio97946_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The shared checker decides whether the "material" parent activity can be reached.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Order matters: the controls stub is inflated before the buttons are looked up, the recycler
     * view exists before refreshList can run, and saved state is restored before the playlist
     * source is chosen, since showingTrackInfo and trackInfoItem pick the load age.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio97946_activity_title);

        // Inflate the radio controls into the music controls stub.
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if( controlsStub != null )
        {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID leaves the inflated root with the id it has in radio_controls instead of the
            // stub's id.
            controlsStub.setInflatedId(View.NO_ID);
            View controls = controlsStub.inflate();
            if( controls == null )
                controlsStub.setVisibility(View.GONE);
        }

        // Get references to the Play, Pause, and Stop buttons, and set their click handlers.
        if( playButton == null )
            playButton = (ImageButton) findViewById(R.id.play);
        if( playButton != null )
            playButton.setOnClickListener(this);
        if( pauseButton == null )
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if( pauseButton != null )
            pauseButton.setOnClickListener(this);
        if( stopButton == null )
            stopButton = (ImageButton) findViewById(R.id.stop);
        if( stopButton != null )
            stopButton.setOnClickListener(this);

        // Get a reference to the RecyclerView.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Set the fixed size property for performance.
        recyclerView.setHasFixedSize(true);

        // Add a layout manager to handle how views are laid out.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if( stationId == -1 )
            stationId = StationNames.getDefaultId(this);

        if( savedInstanceState != null )
        {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadUrl = savedInstanceState.getString(LAST_BAD_7_HTML);
            trackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT);
            if( statusText != null )
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean(SAVED_INSTANCE_PROGRESSBAR_REQUEST);
            needRefreshAction = savedInstanceState.getBoolean(HAVE_REFRESH_ICON);
            playlistIsExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if( intent != null )
        {
            // Read only on a fresh start, so rotation does not start the track again; -1 means
            // none.
            autoPlayTrack = (savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play track 0 on a fresh launch, but not when opened from the notification.
        autoPlayPending = (savedInstanceState == null && !fromNotification);

        // When the manager is idle, an expandable list is loaded through it and any other list is
        // built here from the resource arrays and shown at once. While the manager is busy its
        // broadcast brings the list; on a fresh start the flags are computed below, after rotation
        // they come from saved state, and an expansion shows the spinner.
        if( !Radio97946_PlaylistManager.isLoadingOrExpanding(this) )
        {
            playlistIsExpandable = Playlist.isExpandable(
                this, R.array.Radio97946_track_types, R.array.Radio97946_track_files);
            if( playlistIsExpandable )
            {
                needRefreshAction = true;
                // A day is 24 * 60 * 60 * 1000 = 86,400,000 ms; 0 asks for a fresh list.
                loadPlaylist(showingTrackInfo || trackInfoItem != null ? 0 : 24 * 60 * 60 * 1000);        // either up to a day old, or fresh if the track info is displayed
            }
            else
            {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio97946/radio_playlist_31";
                Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this, R.array.Radio97946_track_files,
                        R.array.Radio97946_track_titles,
                        R.array.Radio97946_track_descriptions,
                        R.array.Radio97946_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getOrderMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = this.getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        }
        else
        {
            // If the playlist is expanding, then show refresh animation until it is done
            if( savedInstanceState == null )
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(
                    this, R.array.Radio97946_track_types, R.array.Radio97946_track_files);
            if( Radio97946_PlaylistManager.isExpanding(this) )
                startRefreshAnimation();
        }

        // set the volume buttons to raise or lower the music stream volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContainer = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adContainer);

        // Remember the display rotation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if( display != null )
            displayRotation = display.getRotation();

        // -1 picks the toolbar theme's text color.
        applyToolbarColor(-1);
    }

    @Override
    public void onDestroy()
    {
        // Any running track info lookup is cancelled and its state dropped before the activity
        // goes away.
        if( trackInfoTask != null )
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Save the list position.
        saveListPosition();

        retainingInstance = false;
    }

    private void restoreListPosition()
    {
        // getPreferences is this activity's private file; with no saved value the list starts at
        // the top.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if( prefs != null )
        {
            final int listIndex = prefs.getInt("listIndex", 0);
            if( layoutManager != null )
                layoutManager.scrollToPosition(listIndex);
        }
    }

    private void saveListPosition()
    {
        // Save the first visible position in the preferences.
        if( this.layoutManager != null )
        {
            // NO_POSITION, as for an empty list, is saved as 0.
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if( position == RecyclerView.NO_POSITION )
                position = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if( prefs != null )
            {
                SharedPreferences.Editor editor = prefs.edit();
                if( editor != null )
                {
                    editor.putInt("listIndex", position);
                    if( playlist != null )
                    {
                        // The playback state name and current track index are stored next to the
                        // scroll position.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable lists are fetched again: EXPANDED triggers a new expansion, SAVED a load
        // of a list at most a day old, and other states change nothing.
        if( playlistIsExpandable )
        {
            AdManager.refresh();
            PlaylistStatus status = Radio97946_PlaylistManager.getStatus(this);
            if( status == PlaylistStatus.EXPANDED )
                expandPlaylist();
            else if( status == PlaylistStatus.SAVED )
                loadPlaylist(24*60*60*1000);
        }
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
    public Object onRetainCustomNonConfigurationInstance() {
        // retainingInstance is set here and cleared in onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if( trackInfoItem != null )
            outState.putParcelable(GETTING_TRACK_INFO, trackInfoItem);
        outState.putString(LAST_BAD_7_HTML, lastBadUrl);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll position is saved only while the dialog is shown; otherwise onCreate reads 0.
        if( showingTrackInfo && trackInfoView != null )
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if( scrollView != null )
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(SAVED_INSTANCE_PROGRESSBAR_REQUEST, startProgressWhenReady);
        outState.putBoolean(HAVE_REFRESH_ICON, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistIsExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Binds both services and registers the receivers; the bound and null checks keep a repeated
     * onStart without onStop from doing any of it twice.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if( !serviceBound && !bindRequested )
        {
            bindRequested = true;
            // BIND_AUTO_CREATE creates the service if it is not running; the START action and
            // stream player type travel in the bind intent.
            Intent intent = new Intent("com.ixlevan.usaflorida.audio.action.START", null, this, AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_STREAM);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        // Stores bindService's result, so a refused bind leaves the flag false and is tried again
        // on the next start.
        if( !cacheServiceBound )
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        // Each receiver is created only when its field is null; onStop clears the fields so the
        // next start registers them again.
        if( audioServiceReceiver == null )
        {
            IntentFilter filter = new IntentFilter("com.ixlevan.usaflorida.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlevan.usaflorida.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlevan.usaflorida.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlevan.usaflorida.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlevan.usaflorida.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if( audioServiceReceiver != null )
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if( setRingtoneReceiver == null )
        {
            IntentFilter filter = new IntentFilter("com.ixlevan.usaflorida.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlevan.usaflorida.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if( setRingtoneReceiver != null )
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        if( playlistManagerReceiver == null )
        {
            IntentFilter filter = new IntentFilter("com.ixlevan.usaflorida.Radio97946.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlevan.usaflorida.Radio97946.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlevan.usaflorida.Radio97946.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlevan.usaflorida.Radio97946.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlevan.usaflorida.Radio97946.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if( playlistManagerReceiver != null )
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        // onStop does not clear audioService, so on a restart this can refresh from the previous
        // service object before the new connection arrives; onServiceConnected refreshes again.
        updateNowPlaying();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable list is saved on stop unless the manager is already saving or expanding.
        if( playlistIsExpandable && !Radio97946_PlaylistManager.isSavingOrExpanding(this) )
            savePlaylist();
        if( cacheSyncTask != null )
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding on bindRequested too releases a bind whose connection never arrived.
        if( serviceBound || bindRequested )
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if( cacheServiceBound )
        {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        if( audioServiceReceiver != null )
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if( setRingtoneReceiver != null )
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if( playlistManagerReceiver != null )
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The progress updates and the blinking stop; onServiceConnected starts them again.
        if( blinkTimer != null )
            blinkTimer.stop();
        if( timeCurrentView != null )
        {
            timeCurrentView.removeCallbacks(progressRunnable);
            // Made visible in case a blink tick left the time hidden.
            timeCurrentView.setVisibility(View.VISIBLE);
        }
        // Cleared so the next start looks these views up again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Supplies audio_main as this screen's content layout.
        setContentView(R.layout.audio_main);
    }

    /**
     * Creates the adapter on the first call, with this activity as all three listeners, and
     * afterwards only swaps its playlist. It then restores the saved scroll position and starts
     * pending auto-play if the service is already connected.
     */
    private void refreshList()
    {
        if( recyclerView == null )
            return;

        // Refresh the list adapter
        PlaylistAdapter adapter;
        if( recyclerView.getAdapter() == null )
        {
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio97946);
            adapter.setCacheService(audioCacheService);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if( adapter != null )
                adapter.setPlaylist(playlist);
        }

        restoreListPosition();

        // Start any pending auto play
        if( playlist != null && audioService != null )
        {
            boolean isSame;
            // Covers a list that arrives after the service connected; onServiceConnected covers
            // the reverse. For example, if the service connects before PLAYLIST_LOADED,
            // onServiceConnected skips auto-play because playlist is null, and this call then
            // plays track 0. Play starts only when the service is stopped, or paused on another
            // list, and autoPlayPending stays set while no service is bound.
            if( autoPlayTrack >= 0 )
            {
                isSame = playlist.isSameAs(audioService.getPlaylist());
                if( audioService.isStopped() || (audioService.isPaused() && !isSame) )
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else if( autoPlayPending )
            {
                isSame = playlist.isSameAs(audioService.getPlaylist());
                if( audioService.isStopped() || (audioService.isPaused() && !isSame) )
                    playTrack(0);
            }
            else
                return;
            autoPlayPending = false;
        }
    }
}

/*
 * Drives a radio playlist screen. It builds or loads a playlist of tracks, shows it in a
 * RecyclerView, and hands playback to a bound AudioService and caching to a bound
 * AudioCacheService. onStart binds both services and registers three local broadcast receivers,
 * and onStop saves an expandable playlist, cancels the cache sync, unbinds and unregisters, so the
 * two run as a pair. Playlist loading and expansion run in Radio97939_PlaylistManager, whose
 * LOADED and EXPANDED broadcasts swap in its current playlist and push it into the service through
 * syncServicePlaylist. Service broadcasts drive the title, time, seek bar and play/pause buttons,
 * and each state change starts a CacheSyncTask that reconciles cache entries with disk and
 * playback.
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
 * Implements the adapter's click and context-menu callbacks itself, so the adapter created in
 * refreshPlaylistAdapter sends row taps to onItemClick and menu building to
 * onCreateItemContextMenu.
 */
public class Radio97939 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate. AUTO_PLAY_TRACK_KEY is
     * the exception: it is read from the launch intent's extras, not from saved state.
     * LAST_BAD7_HTML_KEY carries lastBadUrl.
     */
    private static final String AUTO_PLAY_TRACK_KEY = "AutoPlayTrack";
    private static final String NEED_REFRESH_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String START_PROGRESS_KEY = "StartProgressWhenActionReady";
    private static final String LAST_BAD7_HTML_KEY = "LastBad7Html";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String STATUS_TEXT_KEY = "StatusText";
    private static final String TRACKINFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACKINFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACKINFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACKINFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACKINFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACKINFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACKINFO_SCROLL_Y_KEY = "TrackInfoScrollY";

    /**
     * Request code for the system write-settings screen. onActivityResult matches on it to resume
     * a ringtone request that was waiting for that access.
     */
    private static final int REQUEST_ACTION_WRITE_SETTINGS = 50;

    /**
     * Ids for the managed dialogs. DIALOG_GET_INFO is a progress dialog whose preparation starts
     * the metadata fetch, and DIALOG_TRACK_INFO shows the fetched result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_INFO = 3;

    /**
     * Context menu group ids for per-track playback commands, handled in onContextItemSelected
     * next to the plain group numbers used there.
     */
    private static final int ACTION_PLAY = 14;
    private static final int ACTION_PAUSE = 16;
    private static final int ACTION_STOP = 17;
    private static final int ACTION_REWIND = 18;

    /**
     * Each value serves both as a context menu group id and as the runtime permission request
     * code. This lets onRequestPermissionsResult tell which sound type was being set from the code
     * alone.
     */
    private static final int REQUEST_PERMISSION_SET_RINGTONE = 1;
    private static final int REQUEST_PERMISSION_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_PERMISSION_SET_ALARM_SOUND = 3;

    /**
     * MILLIS_PER_DAY is 24 * 60 * 60 * 1000 and is passed as the maximum age to loadPlaylist.
     */
    private static final int MILLIS_PER_SECOND = 1000;
    private static final int MILLIS_PER_DAY = 86400000;
    /**
     * Delay between progress ticks. The progress updater reposts itself with this delay for as
     * long as the service reports playing.
     */
    private static final int PROGRESS_UPDATE_INTERVAL_MS = MILLIS_PER_SECOND;

    /**
     * Each flag gates both the context menu entry built in onCreateItemContextMenu and its handler
     * in onContextItemSelected. A group id that arrives while its flag is off does nothing.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareIconAllowed = true;
    private static boolean enabled = true;
    /**
     * Static, so every instance of this activity shares it. isParentReachable asks it whether the
     * parent is reachable under the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Last text given to setTitleText. It is saved across recreation and compared with the
     * no_track string, so a stop clears the title but keeps the no-track message.
     */
    private String statusText;
    /**
     * Set when the connection arrives and cleared on disconnect or in onDestroy. Binding is
     * asynchronous, so nearly every use is preceded by a null check.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set from bindService's return value in onStart and again on connect. onStop unbinds only
     * when it is set.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * At most one sync task is tracked. Each new state broadcast cancels the previous task before
     * starting a fresh one.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated in onCreateDialog. onPrepareDialog fills it, and onSaveInstanceState reads its
     * scroll offset.
     */
    private View trackInfoView;
    // Track info that gets cached after being fetched
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is saved under GETTING_TRACK_INFO_KEY, so onCreate
     * can tell that a fetch was under way and load the playlist with a zero age limit.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata task. The progress dialog's cancel listener and onDestroy cancel it,
     * and showTrackInfo clears it when a result arrives.
     */
    TrackInfoTask fetchTask;
    /**
     * Compared by hasNewTrackInfo: a live stream whose URI equals this value is not queried again,
     * and empty info is shown instead. The field is volatile, so a write from another thread is
     * visible here.
     */
    volatile String lastBadUrl;
    /**
     * Chooses between loading the saved JSON playlist through the manager and building the list in
     * place in onCreate. It also decides whether onStop saves and whether onRestart resyncs.
     */
    private boolean playlistExpandable;
    /**
     * True only for a fresh launch that did not come from a notification. It is cleared once an
     * auto-play attempt has been made with a bound service.
     */
    private boolean autoPlayOnStart;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh item whose action view is expanded while the playlist refreshes. It is null when
     * the menu has no refresh entry or has not been built yet.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a showRefreshAction call made before the menu existed. onCreateOptionsMenu replays
     * it once the refresh item is available.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps the refresh item. It is set for expandable playlists and
     * restored from saved state.
     */
    private boolean needRefresh;
    /**
     * True while the track info dialog is open. Its OK and cancel handlers clear it. The saved
     * value steers onCreate toward loading the playlist with a zero age limit.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheLoadState cacheLoadState;
    private SeekBar seekBar;
    private TextView timeView;
    private TextView titleView;
    private int toolbarBackgroundColor;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 until onCreate replaces it with the default station id. It is used for the "listening to"
     * fallback text in both share paths.
     */
    int stationId = -1;
    /**
     * Hold the sound type and playlist index across the asynchronous write-settings and storage
     * permission flows. -1 means nothing is pending, and both are reset when a flow completes, is
     * declined or is cancelled.
     */
    private int pendingPermissionType = -1;
    private int pendingItemIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Reused so that a new message replaces the one already showing instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * Tint for the play, pause and stop icons and for the title and time text. applyToolbarColors
     * recomputes it from the theme or from the swatch accent.
     */
    private int toolbarColor = 0xdfffffff;
    private int toolbarAccentColor = 0xdfffffff;
    /**
     * serviceBinding is set when bindService is called and cleared only in onStop. Together with
     * serviceBound it stops onStart from binding twice, and it lets onStop unbind a connection
     * that has not arrived yet.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Created on the main thread along with the activity, so runnables posted to it, such as the
     * track-info and error runnables, run on the UI thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index requested by the launch intent, or -1. It is read only on a fresh start and
     * reset to -1 after one auto-play attempt.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection for the playback service. On connect it refreshes the UI, reconciles the
     * activity's playlist with the service's, and makes the single auto-play attempt.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceRef.get(). audioService can therefore
            // still be null below, which is why the later steps check it.
            ServiceBinder tracksBinder = (ServiceBinder) service;
            audioService = (AudioService) tracksBinder.serviceRef.get();
            serviceBound = true;
            // Update UI
            updatePlaybackState();

            // A service paused on this playlist restarts the blinking time display, matching what
            // a Paused broadcast would do.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkHelper != null) {
                        blinkHelper.start();
                    }
                }
            }

            // A service with no playlist or an empty one adopts this list. A service on an
            // equivalent list hands its own instance to the activity and adapter, so both share
            // one object and one current index. A service on an unrelated list is left alone.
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
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Auto-play runs once. A track named by the launch intent wins over the
                // fresh-start default of track 0. Either starts only when the service is stopped,
                // or paused on a different playlist. Both flags are cleared so that later re-binds
                // from onStart do not restart playback.
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Example: with the service paused on this same list, samePlaylist is true and
                // canAutoPlay is false, so nothing restarts. With the service stopped, canAutoPlay
                // is true whatever the list.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
            audioService = null;
        }
    };
    /**
     * Connection for the cache service. On connect it starts loading the cache data in the
     * background and gives the service to the adapter.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder tracksBinder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) tracksBinder.serviceRef.get();
            cacheServiceBound = true;
            // The current file is set before the background load begins. These two calls use
            // different file names, so the order matters.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadInBackground("Radio97939_cache.dat");
            // An adapter that already exists gets the cache service here. An adapter created later
            // receives it in refreshPlaylistAdapter.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService(audioCacheService);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // cacheLoadState and audioCacheService are dropped together with the connection.
            cacheLoadState = null;
            audioCacheService = null;
        }
    };

    /**
     * Toggles the time view between visible and invisible on each tick, to show that playback is
     * paused. Every place that stops it (Preparing, Playing, Stopped and onStop) then forces the
     * view back to visible, so the time is not left hidden.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        // Starts false, so the first tick hides the time and the next one shows it.
        private boolean on = false;

        @Override
        public void run() {
            if (timeView != null) {
                if (on) {
                    timeView.setVisibility(View.VISIBLE);
                } else {
                    timeView.setVisibility(View.INVISIBLE);
                }
                on = !on;
            }
        }
    });

    /**
     * Reacts to the playlist manager's broadcasts: it adopts a loaded or expanded playlist, starts
     * an expansion when nothing was loaded, and clears the refresh spinner on expansion or error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isSamePlaylist;

            String action = intent.getAction();

            if ("com.ixlevan.usaflorida.Radio97939.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced. It is true when the service has no
                // playlist or holds one equivalent to the old list, so the service follows the new
                // list only if it was already on this one.
                isSamePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // The incoming list's modes are overwritten: repeat is reset to OFF and shuffle
                // comes from getPlaylistMode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // The manager exposes the loaded list through a static getter. A null result
                // leaves the current playlist and adapter unchanged.
                Playlist otherPlaylist = Radio97939_PlaylistManager.getCurrentPlaylist();
                if (otherPlaylist != null) {
                    playlist = otherPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Synced before the adapter refresh, so the new list already carries the
                    // service's current index and playback state when its rows are bound.
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    // Writes the list back through the manager with the modes applied above.
                    savePlaylist();

                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Same UI refresh and paused-blink restart as on service connect, now against
                    // the new list.
                    updatePlaybackState();
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkHelper != null) {
                                blinkHelper.start();
                            }
                        }
                    }
                }
                return;
            }

            if ("com.ixlevan.usaflorida.Radio97939.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist if there's no saved playlist
                expandPlaylist();
                return;
            }

            // Handled like a load, but not saved here, because expandPlaylist already asked the
            // manager to save after expanding. The refresh spinner is hidden even when no playlist
            // came back.
            if ("com.ixlevan.usaflorida.Radio97939.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                isSamePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist otherPlaylist = Radio97939_PlaylistManager.getCurrentPlaylist();
                if (otherPlaylist != null) {
                    playlist = otherPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                }

                hideRefreshAction();
                return;
            }

            // A finished save needs no UI change.
            if ("com.ixlevan.usaflorida.Radio97939.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }

            // The status extra must name a PlaylistStatus constant exactly, or valueOf throws.
            // Only ERROR_EXPANDING hides the refresh spinner; other errors leave the UI as it is.
            if ("com.ixlevan.usaflorida.Radio97939.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.ixlevan.usaflorida.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }

                return;
            }
        }
    }

    /**
     * Mirrors playback broadcasts into the controls: state changes adjust the buttons, blink, seek
     * bar and title and start a cache sync, position ticks update the time, and text and error
     * broadcasts set the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored entirely unless the service is bound and on this playlist.
            // This keeps the controls from showing another list's playback.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.ixlevan.usaflorida.broadcast.STATE_CHANGED".equals(action)) {
                // Get the player state and which player is sending the broadcast
                String stateName = intent.getStringExtra("com.ixlevan.usaflorida.extra.STATE");
                intent.getIntExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 0);
                // valueOf needs the exact constant name. A missing or unknown state extra throws.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                // Mostly, just update the UI so the buttons match the state
                switch (state) {
                    // A new track is loading: show its title, reset the seek bar and time to zero,
                    // and stop any pause blink.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkHelper != null && timeView != null) {
                            blinkHelper.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // updatePlaybackState restarts the one-second progress loop while playing.
                    case Playing:
                        updatePlaybackState();
                        updatePlayPauseButtons(true);
                        if (blinkHelper != null && timeView != null) {
                            blinkHelper.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Pausing starts the blink, which the Playing and Stopped branches later stop.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;
                    // seekBar is looked up again because onStop drops it. The title is cleared
                    // unless it already shows the no_track message, so that hint survives a stop.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null && timeView != null) {
                            blinkHelper.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    default:
                        break;
                }
                // Each state change re-runs the cache sync. The previous task is cancelled first,
                // so only the newest run can refresh the list.
                if (audioCacheService != null) {
                    if (cacheSyncTask != null) {
                        cacheSyncTask.cancel(true);
                    }
                    cacheSyncTask = new CacheSyncTask();
                    cacheSyncTask.activity = Radio97939.this;
                    cacheSyncTask.execute();
                }
                // Redraws every row so per-row playback state matches the new service state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            } else if ("com.ixlevan.usaflorida.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.ixlevan.usaflorida.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(getTimeText(position));
                } else {
                    int position = intent.getIntExtra("com.ixlevan.usaflorida.extra.SEEK_POSITION", 0);
                    setTimeText(getTimeText(position));
                }
                return;
            } else if ("com.ixlevan.usaflorida.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // If the service is stopped, clear the text unless the current text is the 'no track' message.
                String nowPlayingText = intent.getStringExtra("com.ixlevan.usaflorida.extra.NOW_PLAYING_TEXT");
                // Missing or empty text becomes no_track. That check runs before the stopped
                // check, so the no-track message is kept even when the service is stopped.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        // Clear it
                        nowPlayingText = "";
                    }
                }

                setTitleText(nowPlayingText);
                return;
            } else if ("com.ixlevan.usaflorida.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            } else if ("com.ixlevan.usaflorida.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.ixlevan.usaflorida.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
                return;
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlevan.usaflorida.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.ixlevan.usaflorida.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reconciles the cache entry of every playlist track with what is on disk and with the
     * service's playback, off the main thread. It returns whether anything changed, so the list is
     * redrawn only when needed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Object> {
        /**
         * Set by the creator before execute. The task reads the activity's fields through it.
         */
        Radio97939 activity;

        @Override
        protected Object doInBackground(Object... params) {
            boolean changed = false;
            // The fields are read once into locals, so a service disconnecting mid-run does not
            // turn them null inside the loop.
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            AudioCacheService cacheService = activity.audioCacheService;
            if (playlist != null && cacheService != null) {
                // The download policy is read once per run, not per track.
                boolean autoDownloadAllowed = NetworkState.isDownloadAllowed();
                if (audioService != null) {
                    // When the service is on another list, currentItem is the empty item and
                    // playlistPlaying is false. Every PLAYING or STREAMING entry is then set to
                    // STOPPED below.
                    boolean playlistPlaying = playlist.isSameAs(audioService.getPlaylist());
                    AudioItem currentItem;
                    if (playlistPlaying) {
                        currentItem = audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int size = playlist.size();
                    // Cancellation is checked before each track, so cancel(true) ends the loop at
                    // the next item.
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean matchesCurrent = item.isSameAs(currentItem);
                            if (cacheService.isLoaded(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                // A pinned entry is unpinned once its file is gone.
                                if (cacheItem.pinned) {
                                    if (!activity.isCacheFileAvailable(cacheItem.fileName)) {
                                        cacheService.setEntryFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.isCacheFileAvailable(cacheItem.fileName)) {
                                        cacheService.setEntryFlag(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading only when the policy read above
                                // allows it, and only for remote items that are not live streams.
                                if (autoDownloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        cacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playlistPlaying || !matchesCurrent)) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track is marked STREAMING or PLAYING,
                            // depending on how the service reports it, or PAUSED. A stopped
                            // service leaves the mark alone. This runs even when the track's URI
                            // has no loaded cache entry.
                            if (playlistPlaying && matchesCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the disk checks run. Pinned entries whose
                    // file exists, and unpinned entries that are not DOWNLOADED, are skipped. The
                    // rest are unpinned, pinned or reset to NONE, and each counts as a change.
                    int size = playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (cacheService.isLoaded(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    if (activity.isCacheFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    cacheService.setEntryFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (activity.isCacheFileAvailable(cacheItem.fileName)) {
                                        cacheService.setEntryFlag(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Boxed to match the task's Object result type and unboxed in onPostExecute.
            return Boolean.valueOf(changed);
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Runs on the main thread. A null result counts as no change, and a cancelled task leaves
         * the list alone.
         */
        @Override
        protected void onPostExecute(Object result) {
            boolean changed = false;
            if (result != null) {
                changed = ((Boolean) result).booleanValue();
            }
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio97939_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string array resource, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is decided by the shared static checker under the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * On return from the write-settings screen, the grant is read back through canWriteSettings
     * rather than resultCode. With access granted and a request pending, the flow continues to the
     * storage permission step; otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_ACTION_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Both fields must be set. A request already cleared by a cancel does not restart.
                if (pendingPermissionType != -1 && pendingItemIndex != -1) {
                    requestStoragePermission(pendingPermissionType, pendingItemIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Clicks without a view are ignored.
        if (view == null) {
            return;
        }

        int id = view.getId();

        if (id == R.id.play) {
            // Play hands this whole list to the service and starts it at the playlist's current
            // index, or 0 without a playlist. Before the service is bound the button does nothing.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                int index = 0;
                if (playlist != null) {
                    index = playlist.getCurrentIndex();
                }
                Intent intent = new Intent(audioService.getPlayAction(), null, Radio97939.this, audioService.getClass());
                intent.putExtra("com.ixlevan.usaflorida.extra.TRACK_INDEX", index);
                intent.putExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 3);

                startService(intent);

                getEventPrefix();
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
            // While the service plays this list, previous and next go to the service. Otherwise
            // only the playlist's current index moves and the list redraws, without starting
            // playback.
            if (isPlayingCurrentPlaylist()) {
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
            if (isPlayingCurrentPlaylist()) {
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
            // Toggles shuffle. The current mode comes from the playlist, or from getPlaylistMode
            // when there is none. The new mode is applied and stored by setPlaylistMode.
            if ((playlist != null ? playlist.shuffleMode : getPlaylistMode()) == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Without a playlist the cycle
            // starts from OFF, so the first tap selects ONE_TRACK.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

            switch (repeatMode) {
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
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The item id carries the playlist position, as onCreateItemContextMenu adds it, and the
        // group id selects the action.
        int index = item.getItemId();

        // Entries without a position belong to the superclass.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        AudioItem trackItem;
        int group = item.getGroupId();
        switch (group) {

            // The sound entries first secure write-settings access (a runtime check only from
            // Android 6.0), then storage permission, and only then set the sound. The pending type
            // and index carry the request through both asynchronous steps.
            case REQUEST_PERMISSION_SET_RINGTONE:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_PERMISSION_SET_RINGTONE, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_PERMISSION_SET_RINGTONE, index);
                    }
                }
                break;

            case REQUEST_PERMISSION_SET_NOTIFICATION_SOUND:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_PERMISSION_SET_NOTIFICATION_SOUND, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_PERMISSION_SET_NOTIFICATION_SOUND, index);
                    }
                }
                break;

            case REQUEST_PERMISSION_SET_ALARM_SOUND:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_PERMISSION_SET_ALARM_SOUND, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_PERMISSION_SET_ALARM_SOUND, index);
                    }
                }
                break;

            // Share text comes from buildNowPlayingText, falling back to listening_to with the
            // station name when that text is empty. A missing playlist or item shows a toast
            // instead of sharing.
            case 4: {
                // share
                if (shareAllowed) {
                    String shareText = "";
                    AudioItem shareItem = null;
                    Intent intent = null;
                    if (playlist != null) {
                        shareItem = playlist.getItem(index);
                        if (shareItem != null) {
                            shareText = buildNowPlayingText(shareItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, StationNames.getName(this, stationId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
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
            }

            // Only records the item and opens the progress dialog. The fetch itself starts when
            // the dialog is prepared.
            case 6:
                // show track info
                if (playlist != null) {
                    trackItem = playlist.getItem(index);
                    if (trackItem != null) {
                        pendingTrackItem = trackItem;
                        showDialog(DIALOG_GET_INFO);
                    }
                }
                break;

            // Downloads a remote, non-live track and plays it when the download finishes. A
            // PendingIntent for the service's PLAY action, carrying the index, playlist id,
            // manager prefix, optional title and a nested reload PendingIntent, goes to the cache
            // service directly when it is bound, or through a DOWNLOAD intent otherwise.
            case 11:
                if (playlist != null) {
                    trackItem = playlist.getItem(index);
                    if (trackItem != null &&
                            trackItem.isRemote()) {
                        if (!trackItem.type.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code. PendingIntents that
                            // differ only in extras match each other, so a reused code with flags
                            // 0 would hand back an earlier intent with its old extras.
                            int playIntentId = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String trackTitle = trackItem.title;
                            Intent playIntent = new Intent("com.ixlevan.usaflorida.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.ixlevan.usaflorida.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio97939_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                playIntent.putExtra("com.ixlevan.usaflorida.extra.TITLE", trackTitle);
                            }

                            // The nested load intent lets whoever fires the play intent reload the
                            // saved playlist file first.
                            Intent loadIntent = Radio97939_PlaylistManager.createLoadIntent(this,
                                    "Radio97939_playlist.json");
                            PendingIntent requestLoadIntent = PendingIntent.getService(this,
                                    IdGenerator.next(), loadIntent, 0);
                            playIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYLIST_LOAD_INTENT", requestLoadIntent);

                            PendingIntent startPlaybackIntent =
                                    PendingIntent.getService(this, playIntentId, playIntent, 0);

                            if (startPlaybackIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(trackItem.uri, false, true, startPlaybackIntent);
                                } else {
                                    Intent intent = new Intent("com.ixlevan.usaflorida.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.ixlevan.usaflorida.extra.FROM_URI", trackItem.uri);
                                    intent.putExtra("com.ixlevan.usaflorida.extra.AUTOPLAY", true);
                                    intent.putExtra("com.ixlevan.usaflorida.extra.AUTOPLAY_INTENT", startPlaybackIntent);
                                    startService(intent);
                                }

                                getEventPrefix();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;

            // Download only, with no autoplay. When the cache service is not bound, the download
            // goes through a DOWNLOAD intent instead.
            case 12:
                if (playlist != null) {
                    trackItem = playlist.getItem(index);
                    if (trackItem != null && trackItem.isRemote()) {
                        if (!trackItem.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.ixlevan.usaflorida.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixlevan.usaflorida.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.ixlevan.usaflorida.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                audioCacheService.download(trackItem.uri);
                            }
                        }
                    }
                }
                break;

            // Cancelling needs a bound cache service. Without one, the entry is ignored.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    trackItem = playlist.getItem(index);
                    if (trackItem != null) {
                        audioCacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;

            // ACTION_PLAY and group 15 both play the chosen row through playTrack.
            case ACTION_PLAY:
            case 15:
                playTrack(index);
                getEventPrefix();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when the service is on this playlist and the chosen row is
            // its current track. Other rows are ignored.
            case ACTION_PAUSE:
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case ACTION_STOP:
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            // On the service's current track, rewinding resets the player and zeroes the cache
            // entry's stored number for that track. On any other row only that stored number is
            // zeroed, which needs the cache service. The list redraws when something changed.
            case ACTION_REWIND: {
                boolean updateList = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.reset();
                        if (audioCacheService != null) {
                            audioCacheService.setEntryInt(playlist.getUri(index), 0);
                        }
                        updateList = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setEntryInt(playlist.getUri(index), 0);
                            updateList = true;
                        }
                    }
                    if (updateList) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Deletes the track's cache entry directly when the cache service is bound, or through
            // a DELETE intent otherwise.
            case 19:
                if (playlist != null) {
                    trackItem = playlist.getItem(index);
                    if (trackItem != null) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.ixlevan.usaflorida.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlevan.usaflorida.extra.FROM_URI", trackItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteEntry(trackItem.uri);
                        }
                    }
                }
                break;

            // Unknown groups go to the superclass and return its answer. Every group handled here
            // returns true.
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept for registering and unregistering the receivers in onStart and onStop.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio97939_activity_title);

        // The controls tray is inflated in place of the ViewStub. An inflated id of -1 lets the
        // inflated root keep the id from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View toolbarTrayView = stub.inflate();
            if (toolbarTrayView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Clicks on play, pause and stop all route to onClick. The references are also used later
        // to swap play and pause.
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
        // Tells the RecyclerView that content changes do not alter its own size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Keeps an id that is already set; the -1 default gets the app's default station.
        if (stationId == -1) {
            stationId = StationNames.getDefaultId(this);
        }

        Bundle savedState = savedInstanceState;
        boolean gettingTrackInfo = false;
        // Restores dialog, fetch, title and refresh state after recreation. gettingTrackInfo later
        // selects the zero-age playlist load.
        if (savedState != null) {
            showingTrackInfo = savedState.getBoolean(SHOWING_TRACK_INFO_KEY);
            lastBadUrl = savedState.getString(LAST_BAD7_HTML_KEY);
            pendingTrackItem = savedState.getParcelable(GETTING_TRACK_INFO_KEY);
            gettingTrackInfo = pendingTrackItem != null;
            trackInfoTitle = savedState.getString(TRACKINFO_TITLE_KEY);
            trackInfoAlbum = savedState.getString(TRACKINFO_ALBUM_KEY);
            trackInfoArtist = savedState.getString(TRACKINFO_ARTIST_KEY);
            trackInfoYear = savedState.getString(TRACKINFO_YEAR_KEY);
            trackInfoShoutcast = savedState.getString(TRACKINFO_SHOUTCAST_KEY);
            trackInfoDescription = savedState.getString(TRACKINFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedState.getInt(TRACKINFO_SCROLL_Y_KEY, 0);
            statusText = savedState.getString(STATUS_TEXT_KEY);
            // Re-shows the last title text at once, before any service broadcast arrives.
            if (statusText != null) {
                setTitleText(statusText);
            }
            progressPending = savedState.getBoolean(START_PROGRESS_KEY);
            needRefresh = savedState.getBoolean(NEED_REFRESH_KEY);
            playlistExpandable = savedState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // A launch track index is honoured only on a fresh start. A recreated activity gets
            // -1, so a rotation does not replay it.
            autoPlayTrack = savedState == null ? intent.getIntExtra(AUTO_PLAY_TRACK_KEY, -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // After the activity is recreated, we shouldn't autoplay again
        autoPlayOnStart = false;
        // Example: a fresh launch from a notification has fromNotification true, so
        // autoPlayOnStart stays false and reopening from the notification does not restart
        // playback.
        if (savedState == null && fromNotification == false) {
            autoPlayOnStart = true;
        }

        if (Radio97939_PlaylistManager.isLoadingOrExpanding(this)) {
            // If the service is already working, don't load the playlist here
            if (savedState == null) {
                // Only on a fresh start are these flags recomputed. A restored activity keeps the
                // flags it saved.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio97939_track_types,
                        R.array.Radio97939_track_files);
                needRefresh = playlistExpandable;
            }

            // When the manager is mid-expansion, the spinner is shown, or left pending until the
            // menu exists.
            if (Radio97939_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            // Expandable lists are loaded from Radio97939_playlist.json by the manager, with a
            // one-day maximum age. When a track-info dialog is open or pending, the maximum age is
            // 0 instead. The result arrives through PlaylistManagerReceiver.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio97939_track_types,
                    R.array.Radio97939_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                if (!showingTrackInfo && !gettingTrackInfo) {
                    loadPlaylist(MILLIS_PER_DAY);
                } else {
                    loadPlaylist(0);
                }
            } else {
                // Non-expandable lists are built at once from the track resource arrays and shown
                // without the manager. A shared current playlist then stays unset until
                // savePlaylist or expandPlaylist sets it.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio97939/radio_playlist_24";
                expander = expander.addTracks(this,
                        R.array.Radio97939_track_files,
                        R.array.Radio97939_track_titles,
                        R.array.Radio97939_track_descriptions,
                        R.array.Radio97939_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistAdapter();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads the content ad into its layout. onDelayedAdLoad repeats this later.
        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarColors use the toolbar theme's text colour until a swatch arrives.
        applyToolbarColors(-1);
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog is called.
     * onPrepareDialog fills them before each show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            default:
                dialog = super.onCreateDialog(id);
                break;

            case DIALOG_GET_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Backing out of the progress dialog cancels the fetch, drops the pending item and
                // removes the dialog, so the next request creates a fresh one. Without a fetch
                // task the cancel does nothing more.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (fetchTask != null) {
                            fetchTask.cancel(true);
                            fetchTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GET_INFO);
                        }
                    }
                });
                break;

            case DIALOG_TRACK_INFO:
                // Kept in trackInfoView so onPrepareDialog can fill it and onSaveInstanceState can
                // read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear the flag that onSaveInstanceState
                                // persists.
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
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share entry is pinned to the toolbar with its icon, or removed when sharing is off.
        if (shareIconAllowed) {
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

        // The refresh item exists only while needRefresh is set. A spinner requested before the
        // menu existed (progressPending) is shown now.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * A delayed ad load fills the same content ad layout as onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancels an unfinished metadata fetch and drops the pending item and the service
        // reference before the activity goes away.
        if (fetchTask != null) {
            fetchTask.cancel(true);
            fetchTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // The current-track entry only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Radio97939.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // The service's track comes first: listening_to with its now-playing title (unless
            // that is no_track), followed by the URI when the current item is remote. Example:
            // title "X" and remote URI "U" give listening_to("X") + " U". Without a service track,
            // the playlist's current item builds the text.
            case R.id.share:
                String nowPlayingText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }

                    String uri = null;
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        uri = currentItem.uri;
                    }
                    if (uri != null) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }

                // When both sources give nothing, the station name fills listening_to.
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, StationNames.getName(this, stationId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before the list is re-expanded, and
                // restoreScrollPosition reapplies it when the new list arrives.
                savePlaylistPosition();
                expandPlaylist();
                getEventPrefix();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // The shuffle entries leave handled false, so the call also reaches the superclass.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // The repeat entries count as handled only when a playlist exists.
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

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stores the first visible row, playback state and current track whenever the screen
        // leaves the foreground.
        savePlaylistPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Fills the info view from the trackInfo fields. Artist, album, year, shoutcast and
            // description each hide their heading, divider and text when empty, so missing parts
            // take no space.
            if (showingTrackInfo) {
                if (trackInfoView == null) {
                    return;
                }
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // A missing or empty title shows the track_has_no_title string.
                    textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                            trackInfoTitle :
                            getString(R.string.track_has_no_title));
                }

                // Heading, divider and text are found in turn, and each may be absent from the
                // layout, so each is null-checked.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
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
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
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
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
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

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the description is laid out;
                            // before layout there is nothing to scroll to.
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
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GET_INFO) {
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                // A live stream is queried only when hasNewTrackInfo reports that its URI differs
                // from lastBadUrl. Otherwise empty info is shown at once.
                if (item.type.isLiveStream()) {
                    String uri = item.uri;
                    if (hasNewTrackInfo(uri)) {
                        // Save this here in case the user cancels
                        pendingTrackItem = item;
                        StreamInfoTask streamInfoTask = new StreamInfoTask(new Radio97939StreamListener(this, item));
                        fetchTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{uri});
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    // Non-live items are fetched with an asset task for bundled files or a stream
                    // task for everything else. Both report through the same callback.
                    pendingTrackItem = item;
                    TrackInfoCallback callback = new Radio97939TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                        fetchTask = assetTask;
                        try {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Asset paths are prefixed with the playlist folder when it is
                            // non-empty. Example: folder "a" and uri "b.mp3" open "a/b.mp3".
                            if (folder != null && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            fetchTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, TrackInfo2.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        StreamMetadataTask metadataTask = new StreamMetadataTask(callback);
                        fetchTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no pending item there is nothing to fetch, so the error runnable is posted
                // instead.
                if (handler != null) {
                    handler.post(new Radio97939ErrorRunnable(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] granted) {
        // The request code is the sound type given to requestPermissions. On a grant the sound is
        // set for pendingItemIndex; a denial or an empty result array sets nothing.
        switch (requestCode) {
            case REQUEST_PERMISSION_SET_RINGTONE:
                if (granted.length > 0 && granted[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_PERMISSION_SET_NOTIFICATION_SOUND:
                if (granted.length > 0 && granted[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_PERMISSION_SET_ALARM_SOUND:
                if (granted.length > 0 && granted[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, granted);
                break;

        }

        // The pending pair is cleared whatever the outcome, including for request codes passed to
        // the superclass.
        pendingPermissionType = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Returning from the background resyncs an expandable list with the manager's status.
        // EXPANDED triggers a fresh expansion, SAVED a load with a one-day maximum age, and any
        // other status changes nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio97939_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(MILLIS_PER_DAY);
            }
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved only while a fetch is pending. Otherwise the key is absent and onCreate reads
        // null.
        if (pendingTrackItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingTrackItem);
        }
        outState.putString(LAST_BAD7_HTML_KEY, lastBadUrl);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        // The scroll offset is captured only while the info dialog shows. Otherwise the key is
        // absent and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt(TRACKINFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }
        outState.putString(TRACKINFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACKINFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACKINFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACKINFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACKINFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACKINFO_DESCRIPTION_KEY, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_KEY, progressPending);
        outState.putBoolean(NEED_REFRESH_KEY, needRefresh);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Reads the player type from preferences each time the screen starts.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds only once. serviceBinding stays set until onStop, so a connection that has not
        // arrived yet is not requested twice.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.ixlevan.usaflorida.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The return value becomes cacheServiceBound, so a bind that fails is tried again on the
        // next onStart.
        if (!cacheServiceBound) {
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when null. onStop unregisters and nulls it, so every
        // start registers afresh.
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
            IntentFilter filter = new IntentFilter("com.ixlevan.usaflorida.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlevan.usaflorida.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.usaflorida.Radio97939.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlevan.usaflorida.Radio97939.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlevan.usaflorida.Radio97939.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlevan.usaflorida.Radio97939.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlevan.usaflorida.Radio97939.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Refreshes from the current service. Right after binding, audioService may still be null,
        // and the connection callback then refreshes instead.
        updatePlaybackState();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saves the expandable list unless the manager is already saving or expanding it.
        if (playlistExpandable && !Radio97939_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds even when the connection has not arrived yet, so a pending bind does not outlive
        // the screen.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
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

        // Stops the blink and the progress loop posted on timeView and leaves the time visible.
        blinkHelper.stop();
        if (timeView != null) {
            timeView.removeCallbacks(progressUpdater);
            timeView.setVisibility(View.VISIBLE);
        }
        // Dropping titleView matters: updatePlaybackState writes the service title only when
        // titleView is null, so the next start re-reads it. seekBar is looked up again when
        // needed.
        titleView = null;
        seekBar = null;
        // Collapses the spinner and clears progressPending.
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int accentColor) {
        // -1 means no swatch colour, so the controls keep their background. The accent colour is
        // applied in either case.
        if (swatchColor != -1) {
            toolbarBackgroundColor = swatchColor;
            LinearLayout toolbarLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (toolbarLayout != null) {
                toolbarLayout.setBackgroundColor(toolbarBackgroundColor);
            }
        }

        applyToolbarColors(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * ItemClickListener method
     */
    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    /**
     * ContextMenuListener method
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Builds the per-row menu with the item id set to the position and the group id set to the
        // action, both read back in onContextItemSelected. An invalid position gets no entries at
        // all.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Group 6 is the track-info entry. It is added only when the row has an item.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also requires a phone service; notification and alarm sounds do not.
        if (ringtoneAllowed && hasPhoneService()) {
            menu.add(REQUEST_PERMISSION_SET_RINGTONE, position, 0,
                    R.string.audio_context_menu_ringtone);
        }

        if (notificationAllowed) {
            menu.add(REQUEST_PERMISSION_SET_NOTIFICATION_SOUND, position, 0,
                    R.string.audio_context_menu_notification_sound);
        }

        if (alarmAllowed) {
            menu.add(REQUEST_PERMISSION_SET_ALARM_SOUND, position, 0,
                    R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventPrefix() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Takes a fetch result or TrackInfo2.empty(). It clears the fetch state at once, then on the
     * main thread replaces the progress dialog with the info dialog built from the result.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 result) {
        fetchTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_INFO);
                    String title = null;
                    String info = "";
                    // The empty marker is recognised by identity, so it and null both show only
                    // the item title.
                    if (result != null && result != TrackInfo2.empty()) {
                        // Example: item title "Radio" and song title "Song" give "Radio", a blank
                        // line, then "Song". An empty song title leaves just the item title.
                        String separator = System.getProperty("line.separator");
                        title = result.getSongTitle().length() > 0 ?
                                item.title + separator + separator + result.getSongTitle() :
                                item.title;
                        // Builds one line each for online status, current and unique listeners,
                        // peak, maximum and bitrate, separated by the system line separator.
                        StringBuilder infoBuilder = new StringBuilder()
                                .append(getString(result.online != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline))
                                .append(separator)
                                .append(getString(R.string.metadata_current_listeners,
                                        Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)))
                                .append(separator)
                                .append(getString(R.string.metadata_peak_listeners,
                                        Integer.valueOf(result.peakListeners)))
                                .append(separator)
                                .append(getString(R.string.metadata_max_listeners,
                                        Integer.valueOf(result.maxListeners)))
                                .append(separator)
                                .append(getString(R.string.metadata_bitrate,
                                        Integer.valueOf(result.bitrate)));
                        info = infoBuilder.toString();
                    } else {
                        title = item.title;
                    }
                    // Artist, album and year are blanked, so onPrepareDialog hides them. The
                    // description comes from the item, and the scroll starts at the top.
                    trackInfoTitle = title;
                    trackInfoShoutcast = info;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    hasNewTrackInfo(item.uri);
                }
            });
        }
    }

    /**
     * accentColor -1 means the toolbar theme's text colour is used. Otherwise the swatch accent is
     * used. A theme id of 0 keeps the previous colour.
     */
    private void applyToolbarColors(int accentColor) {

        if (accentColor == -1) {
            int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        } else {
            toolbarColor = accentColor;
        }

        // The accent colour defaults to the toolbar colour and is derived from the toolbar theme
        // when one exists.
        toolbarAccentColor = toolbarColor;
        int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeId), toolbarColor);
        }

        ImageView v = (ImageView) findViewById(R.id.play);
        if (v != null) {
            v.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView) findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(toolbarColor);
        }

        TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(toolbarColor);
        }

        v = (ImageView) findViewById(R.id.stop);
        if (v != null) {
            v.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Exactly one of play and pause is shown: pause only when playing and the service is on this
     * playlist, play in every other case.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playingCurrent = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingCurrent) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingCurrent) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Does nothing unless the service is bound and on this playlist. Without a track, the time
     * shows 0:00.
     */
    private void updatePlaybackState() {
        if (audioService != null) {
            if (isPlayingCurrentPlaylist()) {
                if (audioService.hasTrack()) {
                    if (titleView == null) {
                        String title = audioService.getNowPlayingText();
                        setTitleText(title);
                    }

                    // A position of -1 is shown as 0:00.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        if (timeView != null) {
                            // Start the one-second progress loop. progressUpdater keeps
                            // rescheduling itself while playing.
                            timeView.removeCallbacks(progressUpdater);
                            timeView.postDelayed(progressUpdater, PROGRESS_UPDATE_INTERVAL_MS);
                        }
                    }
                } else {
                    setTimeText("0:00");
                }

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the text still gets saved.
     */
    private void setTitleText(String titleText) {
        statusText = titleText;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(titleText);
        }
    }

    private void setTimeText(String timeText) {
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(timeText);
        }
    }

    /**
     * Applies the mode to both the activity's playlist and the service's (possibly the same
     * object) and stores it under PLAYLIST_MODE.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        // commit writes synchronously, so the stored mode is on disk before the toast shows.
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                ed.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The service gets the mode through setRepeatMode and the playlist through its field. It is
     * stored under REPEAT_MODE in the same preferences file as the shuffle mode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Asks the manager service to load the JSON playlist, passing maxMillis as the maximum age.
     * Results arrive through PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxMillis) {
        Intent intent = new Intent("com.ixlevan.usaflorida.Radio97939.PlaylistManager.action.LOAD",
                null, this, Radio97939_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", "Radio97939_playlist.json");
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxMillis);
        startService(intent);
    }

    /**
     * The list reaches the manager through its static current playlist, which must be set before
     * the SAVE intent starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ixlevan.usaflorida.Radio97939.PlaylistManager.action.SAVE",
                null, this, Radio97939_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", "Radio97939_playlist.json");
        Radio97939_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Seeds the manager's current playlist from the same settings onCreate uses and passes the
     * resource array ids for the tracks. SAVE_AFTER_EXPANDING asks the manager to save the result,
     * and the spinner stays until EXPANDED or ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixlevan.usaflorida.Radio97939.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio97939_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio97939/radio_playlist_24";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio97939_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio97939_track_files);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio97939_track_titles);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio97939_track_descriptions);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio97939_track_types);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", "Radio97939_playlist.json");
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshAction();
    }

    /**
     * Ignores empty text. The one Toast is created lazily and its text replaced, so rapid mode
     * changes do not stack toasts.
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
     * The first call creates the adapter, with this activity as its click and context-menu
     * listener, and hands it the cache service if bound. Later calls only swap in the playlist.
     * Each call restores the saved scroll position.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio97939));
            ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(audioCacheService);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        // Without a bound service both auto-play flags stay set, and onServiceConnected makes the
        // attempt instead.
        if (playlist != null && audioService != null) {
            // Auto-play starts here only when the service reports itself stopped, or is paused on a
            // different playlist. A service paused on this same list stays paused. autoPlayTrack
            // is used up either way.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayOnStart) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                // With no auto-play pending, it returns before the flag reset below.
                return;
            }
            // Reached after either branch, so a fresh-start auto-play is used up even when the
            // service was not stopped.
            autoPlayOnStart = false;
        }
    }

    /**
     * Reads listIndex from this activity's private preferences, defaulting to 0, and scrolls
     * there.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible (RecyclerView.NO_POSITION), and it is stored as 0.
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", index);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    private String getTimeText(int millis) {
        return TimeFormatter.format(millis);
    }

    /**
     * Each tick reads the service position, updates the seek bar and time, and reposts itself one
     * second later while the service reports playing. The chain ends on the first tick after
     * playback stops.
     */
    private class ProgressUpdaterHelper implements Runnable {
        public ProgressUpdaterHelper() {
        }
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(getTimeText(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    // Reposted on the seek bar when one is present, otherwise on the time view.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, PROGRESS_UPDATE_INTERVAL_MS);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(getTimeText(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeView.postDelayed(progressUpdater, PROGRESS_UPDATE_INTERVAL_MS);
                    }
                }
            }
        }
    }
    /**
     * One shared instance, so removeCallbacks in onStop and updatePlaybackState can match the
     * runnable that was posted.
     */
    private Runnable progressUpdater = new ProgressUpdaterHelper();

    /**
     * Before Android 6.0 there is no runtime grant for system settings, so writing counts as
     * allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Stores the pending request and asks for confirmation. OK opens the system write-settings
     * screen for this package, and onActivityResult picks the flow up again. Cancel or dismissal
     * clears the pending pair.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingPermissionType = type;
        pendingItemIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Sends the user to the per-app write-settings screen. The result
                                // comes back with REQUEST_ACTION_WRITE_SETTINGS.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ixlevan.usaflorida"));
                                startActivityForResult(intent, REQUEST_ACTION_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                // No button clicked
                            default:
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Stores the pending request, then takes one of three paths. If storage access is already
     * granted, the sound is set at once and the pair cleared. If a rationale is due, a
     * confirmation comes first. Otherwise access is requested directly. The request code is always
     * the sound type.
     */
    private void requestStoragePermission(int type, int index) {
        pendingPermissionType = type;
        pendingItemIndex = index;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // On OK the request code is read from pendingPermissionType, which equals type
                // unless another request changed it meanwhile.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio97939.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // No button clicked
                                    default:
                                        pendingPermissionType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Maps the request type to the RingtoneManager constant. An unknown type sets nothing
            // but still clears the pending pair.
            switch (type) {
                case REQUEST_PERMISSION_SET_RINGTONE:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_PERMISSION_SET_NOTIFICATION_SOUND:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_PERMISSION_SET_ALARM_SOUND:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * The same click listener serves OK and Cancel and tells them apart through the which
     * argument. Dismissing the dialog goes to the separate cancel listener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Throws for any type other than the three RingtoneManager constants. This class passes only
     * those.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and, for ringtones, a phone service exists. Each failure shows
     * its own toast, and otherwise SetRingtoneService receives the item, folder and type.
     */
    private void setRingtoneFromItem(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ?
                        playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only ringtones need telephony. Notification and alarm sounds pass this check
                    // without it.
                    if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.ixlevan.usaflorida.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.ixlevan.usaflorida.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.ixlevan.usaflorida.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Artist, album and year are joined with commas in that order, and any of them may be missing.
     * Example: title "T" with only album "B" gives "T (B)", while title "T" with no details gives
     * just "T".
     */
    private String buildNowPlayingText(AudioItem item) {
        String title = null;

        boolean hasArtistInfo = false;
        boolean hasAlbumInfo = false;
        boolean hasYearInfo = false;

        String s = "";
        if (item != null) {
            title = item.title;
            if ((title != null && title.length() > 0)) {
                hasArtistInfo = item.artist != null && item.artist.length() > 0;
                hasAlbumInfo = item.album != null && item.album.length() > 0;
                hasYearInfo = item.year != null && item.year.length() > 0;
                s = title;
                // Example: title "T", artist "A", year "Y" and uri "U" give "T (A, Y) U", which is
                // then placed in listening_to. With no title, only the uri is used. With neither,
                // the text stays empty and is returned as it is.
                if (hasArtistInfo || hasAlbumInfo || hasYearInfo) {
                    s = title + " (";
                    if (hasArtistInfo) {
                        s += item.artist;
                        if (hasAlbumInfo) {
                            s += ", " + item.album;
                        }
                        if (hasYearInfo) {
                            s += ", " + item.year;
                        }
                    } else if (hasAlbumInfo) {
                        s += item.album;
                        if (hasYearInfo) {
                            s += ", " + item.year;
                        }
                    } else if (hasYearInfo) {
                        s += item.year;
                    }
                    s += ")";
                }
                // The URI is appended only for remote items, so local assets never expose their
                // path.
                if (item.isRemote()) {
                    if (s.length() > 0) {
                        s += " ";
                    }
                    s += item.uri;
                }
            } else {
                // Without a title, a non-empty URI is used whether the item is remote or local.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    s = item.uri;
                }
            }
        }
        // A non-empty result is wrapped in listening_to. Callers test for an empty string to pick
        // their own fallback.
        return s.length() > 0 ? getString(R.string.listening_to, s) : "";
    }

    /**
     * Moves the playlist's current index first, so it changes even when no service is bound.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // The item is read from the adapter. Without an adapter or a service, nothing is sent to
        // the service.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem trackItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (trackItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(),
                    null, Radio97939.this, audioService.getClass());
            serviceIntent.putExtra("com.ixlevan.usaflorida.extra.TRACK_INDEX", index);
            startService(serviceIntent);
            // Dropping titleView makes updatePlaybackState write the new track's title.
            titleView = null;
            // An unbound activity binds with the play intent, and the connection callback then
            // refreshes the UI. Otherwise the UI refreshes at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackState();
            }
        }
    }

    // Brings the service's playlist in line with a newly loaded or expanded playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        // A service with no playlist simply receives the new one. A service playlist equal to the
        // playlist field keeps its index. An equivalent list carries the current index across. An
        // unrelated list makes the method return without installing anything.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Callers set the playlist field to newPlaylist before calling, so this compares
                // the service's list with the new one.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service playlist's index is trusted only when it still points at the
                    // playing item. Otherwise the playing item is looked up in the new list with
                    // indexOf, then by URI. Example: an item at index 3 in the old list, found at
                    // 5 in the new one, makes 5 current.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        // Find the service's current track in the new playlist
                        AudioItem trackItem = audioService.getCurrentItem();
                        if (trackItem != null) {
                            index = newPlaylist.indexOf(trackItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(trackItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state whenever the service had a
                // playlist, equivalent or not.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * False without a cache service or with a null or empty file name. Otherwise the file must
     * exist at the service's local path.
     */
    private boolean isCacheFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getLocalPath(fileName)).exists();
    }

    /**
     * The shared preferences file that holds PLAYLIST_MODE and REPEAT_MODE. It is separate from
     * the per-activity preferences used for the scroll position.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.ixlevan.usaflorida.AudioActivity", Context.MODE_PRIVATE);
    }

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
     * A missing TelephonyManager counts as having phone service. Only PHONE_TYPE_NONE, as on
     * devices without telephony, counts as none.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Uses playlist equivalence (isSameAs), not identity, so an equivalent list loaded from file
     * still counts as current.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Expands the refresh action view when the menu item exists. Otherwise it marks the spinner as
     * pending, and onCreateOptionsMenu shows it.
     */
    private void showRefreshAction() {
        boolean pending = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        }
        progressPending = pending;
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * False for a null URI. Otherwise true unless the URI equals lastBadUrl. Example: "u1" with
     * lastBadUrl "u1" gives false, and "u2" gives true.
     */
    private boolean hasNewTrackInfo(String uri) {
        return uri != null && !uri.equals(lastBadUrl);
    }

}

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
 * Acts as click listener for the player buttons and as item click and context menu listener for
 * the PlaylistAdapter rows, so button presses and row actions all arrive in this class.
 */
public class Radio97944 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Context menu group ids. GROUP_RINGTONE, GROUP_NOTIFICATION and GROUP_ALARM also serve as
     * permission request codes for requestPermissions, so onRequestPermissionsResult switches on
     * the same values; they must stay distinct from each other and from the request code 50 used
     * for the write settings screen.
     */
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_PLAY_IMMEDIATE = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_RESET_TRACK = 18;
    private static final int GROUP_DOWNLOAD = 11;
    private static final int GROUP_ENQUEUE_DOWNLOAD = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_DELETE_CACHE_FILE = 19;

    /**
     * Ids for the managed dialogs: onCreateDialog builds each one once, and onPrepareDialog fills
     * it, or starts work for it, on every showDialog call.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;


    /**
     * Keys in this activity's own getPreferences file, written together by saveState.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";

    /**
     * Keys for the instance state bundle written in onSaveInstanceState and read back in onCreate;
     * BUNDLE_TRACK_INFO holds the pending AudioItem as a Parcelable, not a string.
     */
    private static final String BUNDLE_TRACK_INFO = "GettingTrackInfo";
    private static final String BUNDLE_LAST_BAD7 = "LastBad7Html";
    private static final String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String BUNDLE_PROGRESS_PENDING = "StartProgressWhenActionReady";
    private static final String BUNDLE_REFRESH_NEEDED = "NeedRefreshAction";
    private static final String BUNDLE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String BUNDLE_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String BUNDLE_STATUS_TEXT = "StatusText";

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * queries it with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean enabled = true;
    /**
     * Returns "radio_event": "Radio" is lowercased to "radio" and "_event" is appended.
     */
    private static String getEventName() {
        final String TOPIC = "Radio";
        String eventName = TOPIC;
        eventName = eventName.toLowerCase();
        eventName += "_event";
        return eventName;
    }

    // Toolbar
    private int toolbarColor;
    // End Toolbar

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Set from the binder in onServiceConnected and cleared on disconnect and in onDestroy, so
     * each use in this class first checks it for null.
     */
    private AudioService audioService;
    /**
     * -1 marks no station chosen yet; onCreate replaces it with StationNames.getDefaultId, and the
     * share paths pass it to StationNames.getName for the fallback text.
     */
    int stationId = -1;
    private Playlist playlist;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean configChanging;
    private String statusText;
    /**
     * Requests playback of track 0 once the playlist and the service are both available;
     * onServiceConnected or refreshAdapter clears it after the first attempt, whether or not a
     * track started.
     */
    private boolean autoPlay;
    /**
     * The sound type (one of the three ringtone group ids) and list position carried across the
     * asynchronous permission dialogs; -1 in either means no request is waiting.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheService cacheService;
    /**
     * At most one CacheSyncTask is kept: each STATE_CHANGED broadcast cancels the old one before
     * starting a new one, and onStop cancels it.
     */
    private CacheSyncTask cacheTask;

    private Toast toast = null;
    private int themeColor = -536870913;
    private int accentColor = -536870913;
    /**
     * True when the resource arrays need expansion by the playlist manager; then the playlist
     * arrives by broadcast, the refresh menu item is kept and onStop saves the playlist.
     */
    private boolean playlistExpandable;
    /**
     * Capability flags read by onCreateItemContextMenu and onContextItemSelected; while a flag is
     * false its menu entry is not added and its action is ignored.
     */
    private boolean canRingtone = false;
    private boolean canNotification = false;
    private boolean canAlarm = false;
    private boolean canShare = true;
    private boolean canShareMenu = true;
    /**
     * Holds the return value of bindService for the cache service, so a failed bind leaves it
     * false and the next onStart tries again.
     */
    private boolean cacheBound;
    /**
     * Set when bindService is called for playerConnection and cleared only in onStop; together
     * with serviceBound it keeps onStart from binding twice while a connection is pending, and
     * tells onStop to unbind even before onServiceConnected has run.
     */
    private boolean bindPending = false;
    /**
     * Phase of the blinker: the next tick shows the time when true and hides it when false.
     */
    private boolean blinkVisible = false;
    /**
     * The item whose details are being fetched for the track info dialog; it survives recreation
     * through the bundle and is cleared when the fetch ends or is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task; cancelled when the progress dialog is cancelled or the activity
     * is destroyed, and cleared by showTrackInfo.
     */
    TrackInfoTask activeTask;
    /**
     * refreshNeeded decides whether onCreateOptionsMenu keeps the refresh item; progressPending
     * remembers a showRefresh call made before that item existed.
     */
    private boolean refreshNeeded;
    private MenuItem refreshItem;
    private boolean progressPending;
    /**
     * Created with the activity on the main thread, so runnables posted here by task callbacks run
     * on that thread and may touch views and dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * A live stream uri equal to this value is not queried again; DIALOG_GET_TRACK_INFO then shows
     * empty info at once. The value is kept across recreation in the bundle.
     */
    volatile String lastBadUrl;
    /**
     * Whether the track info dialog is open; the trackInfo fields below hold its text and scroll
     * offset so onPrepareDialog can refill it after recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;


    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when none; it takes
     * precedence over autoPlay and is cleared after one attempt.
     */
    private int autoPlayTrack = -1;
    private LocalBroadcastManager broadcastManager;

    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private boolean serviceBound;
    /**
     * Binding to AudioService: on connect the activity and the service settle on one playlist
     * object, the paused blink starts if needed, and any autoplay request is carried out once.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Runs before the playlist handover; it does nothing unless the service already plays
            // a playlist the same as this one.
            updateNowPlaying();
            if (audioService != null && isPlayingThisPlaylist()) {
                AudioService.PlaybackState playbackState = audioService.getState();
                if (playbackState == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();

                // An empty service takes this activity's playlist; otherwise, when both describe
                // the same playlist, the activity adopts the service's object so index and state
                // changes made by the service show in the list. A different playlist in the
                // service is left alone.
                if (p == null || p.size() == 0) {
                    // The service has an empty playlist, so give it the one we have already
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSameAs(p)) {
                        // Use the service playlist instead
                        playlist = p;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                }

                // A track requested by the launching intent wins over the plain autoplay flag.
                // Both are cleared so a later reconnect does not start playback again. When
                // playlist is still null at connect time nothing plays here, and refreshAdapter
                // consumes the flags once the playlist arrives. A track starts only when the
                // service is stopped, or is paused on another playlist.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlay = false;
                } else if (autoPlay) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
            audioService = null;
        }
    };
    /**
     * Binding to AudioCacheService: on connect the service gets its current file and loads this
     * activity's own cache file in the background, and an existing adapter receives the service;
     * when no adapter exists yet, refreshAdapter passes the service on creation.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadInBackground("Radio97944_cache.dat");

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setCacheService(cacheService);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // cacheLoadState and cacheService are dropped together with the connection.
            cacheLoadState = null;
            cacheService = null;
        }
    };
    private CacheLoadState cacheLoadState;
    /**
     * Each tick flips currentTimeView between visible and invisible. The blinker is started on
     * Paused, and stopped on Stopped, Preparing and Playing.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    private TextView titleView;
    private TextView currentTimeView;
    /**
     * Refreshes the seek bar and elapsed time from the service position once, then posts itself
     * again after 1000 ms while the service reports playing, so the chain ends by itself on pause
     * or stop. A position of -1 shows "0:00". seekBar is looked up only by the Stopped broadcast
     * and cleared in onStop; while it is null only the time text is updated and the chain is
     * posted on currentTimeView.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (Radio97944.this.audioService != null) {
                if (seekBar != null) {
                    int milliSeconds = Radio97944.this.audioService.getPosition();

                    if (milliSeconds != -1) {
                        seekBar.setProgress(milliSeconds);
                        setCurrentTime(TimeFormatter.format(milliSeconds));
                    } else {
                        seekBar.setProgress(milliSeconds);
                        setCurrentTime("0:00");
                    }

                    if (Radio97944.this.audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int milliSeconds = Radio97944.this.audioService.getPosition();

                    if (milliSeconds != -1) {
                        setCurrentTime(TimeFormatter.format(milliSeconds));
                    } else {
                        setCurrentTime("0:00");
                    }

                    if (Radio97944.this.audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    /**
     * Refreshed from PodcastPreferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Supplies the layout for the base activity's content-view hook.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A toolbar color of -1 leaves the control bar background unchanged; the highlight color goes
     * to applyThemeColor, where -1 means the text color is taken from the toolbar theme instead.
     */
    @Override
    protected void onToolbarSwatchReady(int themeToolbarColor, int highlightColor) {
        if (themeToolbarColor != -1) {
            toolbarColor = themeToolbarColor;
            // Update color of player controls
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(highlightColor);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio97944_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * The share item is pinned to the toolbar when canShareMenu is set and removed otherwise. The
     * refresh item is kept only while refreshNeeded holds.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (canShareMenu == true) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The reference is stored so showRefresh and hideRefresh can expand and collapse its
        // action view later; a progress request made before the menu existed is shown now.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);

            if (progressPending) {
                showRefresh();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * A handled case returns true; anything left unhandled falls through to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {


            // Saves the scroll position before asking the playlist manager to rebuild the
            // playlist, because the rebuilt playlist goes through refreshAdapter, whose
            // restoreScroll reads that saved index back.
            case R.id.refresh: {
                saveState();
                expandPlaylist();
                handled = true;

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }


            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            // Share text fallback order: first the service's now-playing text, ignored when empty
            // or equal to R.string.no_track, plus the uri of a remote current item. Next comes this
            // playlist's current item via describeItem, then the station name.
            case R.id.share: {
                String text = "";

                if (audioService != null && audioService.hasTrack()) {
                    text = audioService.getNowPlayingText();

                    // A missing, empty or R.string.no_track text is dropped so the fallbacks below
                    // apply; otherwise it is wrapped in R.string.listening_to.
                    if (text == null || text.length() <= 0 || text.equals(getString(R.string.no_track))) {
                        text = "";
                    } else {
                        text = getString(R.string.listening_to, text);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }

                        text += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    text = describeItem(currentItem);
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, StationNames.getName(Radio97944.this, stationId));
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);

                handled = true;
                break;
            }

            // Stop goes through startService with the service's own stop action, the same path the
            // stop button uses.
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

                break;
            }

            // Repeat changes need a playlist; without one the item is left to the base class.
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);

                    handled = true;
                }

                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // onCreateItemContextMenu adds items with the playlist position as item id and the action
        // as group id, so id is a position here. Items with id -1 go to the base class.
        int id = item.getItemId();

        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        // The ringtone, notification and alarm entries first need the write settings permission:
        // without it the system settings page is opened and onActivityResult resumes the chain;
        // with it the storage permission is checked and the sound set.
        switch (item.getGroupId()) {
            case GROUP_RINGTONE: {
                if (canRingtone) {
                    if (canWriteSettings()) {
                        requestStorageAndSet(GROUP_RINGTONE, id);
                    } else {
                        requestWriteSettingsPermission(GROUP_RINGTONE, id);
                    }
                }
                break;
            }

            case GROUP_NOTIFICATION: {
                if (canNotification) {
                    if (canWriteSettings()) {
                        requestStorageAndSet(GROUP_NOTIFICATION, id);
                    } else {
                        requestWriteSettingsPermission(GROUP_NOTIFICATION, id);
                    }
                }
                break;
            }

            case GROUP_ALARM: {
                if (canAlarm) {
                    if (canWriteSettings()) {
                        requestStorageAndSet(GROUP_ALARM, id);
                    } else {
                        requestWriteSettingsPermission(GROUP_ALARM, id);
                    }
                }
                break;
            }

            // Shares describeItem's text for the chosen row, falling back to the station name when
            // the item has neither title nor uri.
            case GROUP_SHARE: {
                Intent intent = null;

                if (canShare) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);

                        if (audioItem != null) {
                            String text = describeItem(audioItem);

                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, StationNames.getName(this, stationId));
                            }

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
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

            case GROUP_PLAY:
            case GROUP_PLAY_IMMEDIATE: {
                playTrack(id);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // Download-and-play: the cache service downloads the remote file and is given a
            // PendingIntent that starts AudioService playing this row. The play intent carries the
            // track index, player type 3, playlist id, manager prefix, title when non-empty, and a
            // second PendingIntent that asks the playlist manager to load
            // Radio97944_playlist.json.
            case GROUP_DOWNLOAD: {
                int downloadRequestCode;
                PendingIntent then;

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);

                    // Only remote items that are not live streams can be downloaded; other rows
                    // are ignored without a message.
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator, because
                        // PendingIntents whose intents differ only in extras and share a request
                        // code resolve to the same object and would carry the earlier extras.
                        downloadRequestCode = IdGenerator.next();

                        Playlist pl = playlist;
                        String title = audioItem.title;

                        Intent playIntent = new Intent("com.ixlevan.usaflorida.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.ixlevan.usaflorida.extra.TRACK_INDEX", id);
                        playIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 3);

                        if (pl != null) {
                            playIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYLIST_ID", pl.id);
                        }

                        String prefix = Radio97944_PlaylistManager.getActionPrefix();
                        playIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYLIST_MANAGER_PREFIX", prefix);

                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.ixlevan.usaflorida.extra.TITLE", title);
                        }

                        Intent intent = Radio97944_PlaylistManager.createLoadIntent(this, "Radio97944_playlist.json");
                        PendingIntent playlistLoadIntent = PendingIntent.getService(this, IdGenerator.next(), intent, 0);
                        playIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYLIST_LOAD_INTENT", playlistLoadIntent);

                        then = PendingIntent.getService(this, downloadRequestCode, playIntent, 0);

                        boolean success = false;

                        if (then != null) {
                            // When the cache service is not bound, the DOWNLOAD intent starts it
                            // and passes the same uri, autoplay flag and PendingIntent as extras.
                            if (cacheService != null) {
                                // use service interface to initiate the play-when-done
                                cacheService.startDownload(audioItem.uri, false, true, then);
                                success = true;
                            } else {
                                // send intent to initiate the play-when-done (service may not be running yet)
                                Intent serviceIntent = new Intent(
                                        "com.ixlevan.usaflorida.AudioCache.action.DOWNLOAD",
                                        null,
                                        Radio97944.this.getApplicationContext(),
                                        AudioCacheService.class);
                                serviceIntent.putExtra("com.ixlevan.usaflorida.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.ixlevan.usaflorida.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.ixlevan.usaflorida.extra.AUTOPLAY_INTENT", then);
                                Radio97944.this.startService(serviceIntent);
                                success = true;
                            }
                        }

                        if (!success) {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                }

                break;
            }

            // Queues the download without autoplay, through the bound service or, when unbound, a
            // DOWNLOAD intent with AUTOPLAY false.
            case GROUP_ENQUEUE_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);

                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent serviceIntent = new Intent(
                                    "com.ixlevan.usaflorida.AudioCache.action.DOWNLOAD",
                                    null,
                                    Radio97944.this.getApplicationContext(),
                                    AudioCacheService.class);
                            serviceIntent.putExtra("com.ixlevan.usaflorida.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("com.ixlevan.usaflorida.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        } else {
                            cacheService.download(audioItem.uri);
                        }
                    }
                }

                break;
            }

            // For the row the service is currently playing from this playlist, the service is
            // reset and the cache entry's stored int for that uri is set to 0; for any other row
            // only the cache entry is reset, which needs the bound cache service. The list is
            // redrawn only when something changed.
            case GROUP_RESET_TRACK: {
                if (audioService != null && playlist != null) {
                    boolean changed = false;

                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.reset();

                        if (cacheService != null) {
                            cacheService.setEntryInt(playlist.getUri(id), 0);
                        }

                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setEntryInt(playlist.getUri(id), 0);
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
            }

            // Deletes the cached file for the row through the bound service, or through a DELETE
            // intent that starts it.
            case GROUP_DELETE_CACHE_FILE: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);

                    if (audioItem != null) {
                        if (cacheService == null) {
                            Intent serviceIntent = new Intent(
                                    "com.ixlevan.usaflorida.AudioCache.action.DELETE",
                                    null,
                                    Radio97944.this.getApplicationContext(),
                                    AudioCacheService.class);
                            serviceIntent.putExtra("com.ixlevan.usaflorida.extra.FROM_URI", audioItem.uri);
                            startService(serviceIntent);
                        } else {
                            cacheService.deleteEntry(audioItem.uri);
                        }
                    }
                }

                break;
            }

            // Cancelling needs the bound cache service; there is no intent fallback here.
            case GROUP_CANCEL_DOWNLOAD: {
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(id);

                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }

                break;
            }

            case GROUP_PAUSE: {
                // Pause and stop act only when the service plays this playlist and the position is
                // current.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                break;
            }

            case GROUP_STOP: {
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                break;
            }

            // Stores the item and opens the progress dialog; onPrepareDialog then starts the fetch
            // for pendingItem.
            case GROUP_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);

                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;
            }

            default: {
                return super.onContextItemSelected(item);
            }
        }

        // Every group handled above counts as consumed, even when its precondition failed and
        // nothing happened.
        return true;
    }

    /**
     * Negative positions are ignored; any other tap plays the row.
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

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();

        if (id == R.id.play) {
            // Play hands this activity's playlist to the service first, so pressing play switches
            // the service away from any other playlist, and starts the playlist's current index,
            // or 0 without a playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                int track = 0;

                if (playlist != null) {
                    track = playlist.getCurrentIndex();
                }

                intent.putExtra("com.ixlevan.usaflorida.extra.TRACK_INDEX", track);
                intent.putExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 3);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service plays this playlist it moves to the previous track itself;
            // otherwise only the local cursor moves and the list is redrawn, and nothing starts
            // playing.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null,
                        Radio97944.this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Radio97944.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            // Same split as for previous: the service advances, or the local cursor moves with
            // AdvanceReason.MANUAL.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null,
                        Radio97944.this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Radio97944.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE; with no playlist currentPlaylistMode gives
            // SEQUENTIAL, so the first press turns shuffle on.
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

            // Toggle shuffle/sequential play mode
            if ((playlist != null ? playlist.shuffleMode : currentPlaylistMode()) == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;

                setShuffleMode(shuffleMode, this.getString(R.string.audio_shuffle_is_on));
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

                setShuffleMode(shuffleMode, this.getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist counts as
            // OFF, and setRepeatMode still updates the service and the stored preference.
            Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

            switch (repeatMode) {
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;

                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Parent activity class names come from the R.array.activity_000_classes resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Loads the content ad into the same layout that onCreate already filled.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentLayout);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds the row menu only for a valid position; each entry uses the position as its item id
     * so onContextItemSelected knows the row. The ringtone entry also needs isPhone.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (canRingtone && isPhone()) {
                menu.add(GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (canNotification) {
                menu.add(GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (canAlarm) {
                menu.add(GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (canShare) {
                menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The pending fields are set first because both the rationale dialog and the system permission
     * request finish asynchronously and need the type and position later. With permission already
     * granted the sound is set at once and the pending fields cleared; otherwise a rationale
     * dialog or the system request follows, with the type as request code.
     */
    private void requestStorageAndSet(int type, int position) {
        pendingRequestCode = type;
        pendingTrackIndex = position;

        int permission = ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Check if the Storage permission is already available.
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // Storage permission has not been granted.
            // Provide an additional rationale to the user if the permission was not granted
            // and the user would benefit from additional context for the use of the permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses pendingRequestCode, the type stored above, as request code
                                // so onRequestPermissionsResult can pick the sound type.
                                ActivityCompat.requestPermissions(Radio97944.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            // Declining or dismissing drops the pending request so a later result
                            // cannot act on it.
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                String message = getString(R.string.file_save_permission_request);

                showConfirmDialog(message, onClickListener, onCancel);
            } else {
                // Request for it now.
                ActivityCompat.requestPermissions(this, new String[]{
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            switch (type) {
                case GROUP_RINGTONE: {
                    setAsRingtoneType(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case GROUP_NOTIFICATION: {
                    setAsRingtoneType(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case GROUP_ALARM: {
                    setAsRingtoneType(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Explains the need first; on OK the system write settings page opens with request code 50,
     * and cancel or dismiss clears the pending request.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        pendingRequestCode = type;
        pendingTrackIndex = position;
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri points the settings page at this app's own entry.
                        Uri uri = Uri.parse("package:com.ixlevan.usaflorida");
                        intent.setData(uri);

                        // The result is handled in onActivityResult()
                        startActivityForResult(intent, 50);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        String message = getString(R.string.write_settings_permission_request);

        showConfirmDialog(message, onClickListener, onCancel);
    }

    /**
     * The settings screen's resultCode is not used; the permission is checked again directly. When
     * granted and a request is pending, the storage permission step follows with the stored type
     * and position; when refused, the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            boolean canWrite = canWriteSettings();

            if (canWrite) {
                // If there is a pending ringtone request, continue with the storage
                // permission check and then set the sound.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStorageAndSet(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes equal the group ids passed by requestStorageAndSet, and the position comes
     * from pendingTrackIndex saved there. The pending fields are cleared after any result,
     * including codes handed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case GROUP_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case GROUP_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case GROUP_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Builds the controls and list, restores saved state, decides autoplay and obtains the
     * playlist. Services are bound later in onStart, so the playlist can be ready before or after
     * the service connects, and both refreshAdapter and onServiceConnected handle autoplay.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The local broadcast manager serves all three receivers registered in onStart.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio97944_activity_title);

        // The control bar is a stub replaced by R.layout.radio_controls; the buttons are looked up
        // after inflation.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            // Inflate ViewStub before get view
            stub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated layout keeps the id it declares instead of taking the
            // stub's.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();

            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if not already set, and registered with this activity as
        // click listener when found.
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
        // setHasFixedSize tells RecyclerView that adapter content changes do not alter its own
        // size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean fromNotification = false;

        // -1 means no station yet; StationNames.getDefaultId(this) supplies it.
        if (stationId == -1) {
            stationId = StationNames.getDefaultId(this);
        }

        boolean showingInfo = false;

        // On recreation the dialog state, status title and refresh flags come from the bundle.
        if (savedInstanceState != null) {
            showingInfo = savedInstanceState.getBoolean(BUNDLE_SHOWING_TRACK_INFO);
            showingTrackInfo = showingInfo;
            lastBadUrl = savedInstanceState.getString(BUNDLE_LAST_BAD7);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(BUNDLE_TRACK_INFO);

            // A saved pending item means a fetch was running, so the info dialog counts as
            // showing; this changes the playlist max age below.
            if (pendingItem != null) {
                showingInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(BUNDLE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(BUNDLE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(BUNDLE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(BUNDLE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(BUNDLE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(BUNDLE_TRACK_INFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(BUNDLE_STATUS_TEXT);

            if (statusText != null) {
                setTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean(BUNDLE_PROGRESS_PENDING);
            refreshNeeded = savedInstanceState.getBoolean(BUNDLE_REFRESH_NEEDED);
            playlistExpandable = savedInstanceState.getBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();

        if (intent != null) {
            // The intent's track applies only to a fresh launch, so rotation or other recreation
            // does not start it again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        autoPlay = false;

        // Autoplay of track 0 is wanted only on a fresh launch that did not come from the
        // notification.
        if (savedInstanceState == null && !fromNotification) {
            autoPlay = true;
        }

        // With the manager idle, an expandable playlist is requested from its saved file with a
        // one-day limit, 24 × 60 × 60 × 1000 = 86,400,000 ms, or 0 while the info dialog is
        // showing; a plain playlist is built here from the resource arrays and shown at once.
        if (!Radio97944_PlaylistManager.isLoading(this)) {
            int oneDayMillis = 24 * 60 * 60 * 1000;  // 24 hours

            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio97944_track_types, R.array.Radio97944_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;
                long maxPlaylistAge = oneDayMillis;

                if (showingTrackInfo || showingInfo) {
                    maxPlaylistAge = 0;
                }

                requestPlaylistLoad(maxPlaylistAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same path and builder settings are used by expandPlaylist.
                expander.path = "Radio97944/radio_playlist_29";

                expander = expander.addTracks(this,
                        R.array.Radio97944_track_files,
                        R.array.Radio97944_track_titles,
                        R.array.Radio97944_track_descriptions,
                        R.array.Radio97944_track_types);

                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = currentPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();

                refreshAdapter();
            }
        } else {
            // The manager is already loading, so its broadcast delivers the playlist; only the
            // flags are recomputed on a fresh launch and the spinner shown while it expands.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio97944_track_types, R.array.Radio97944_track_files);
                refreshNeeded = playlistExpandable;
            }

            if (Radio97944_PlaylistManager.isExpanding(this)) {
                showRefresh();
            }
        }

        // Tell the system to use the music stream for volume control.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentLayout);
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColor take the text color from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyThemeColor(-1);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves scroll position, playback state and current index each time the activity leaves
        // the foreground.
        saveState();
        configChanging = false;
    }

    /**
     * Binds AudioService with the START action and player type 3, binds AudioCacheService, and
     * registers the three local receivers. The null and bound checks keep a repeated onStart from
     * binding or registering twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.ixlevan.usaflorida.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.ixlevan.usaflorida.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ixlevan.usaflorida.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ixlevan.usaflorida.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ixlevan.usaflorida.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ixlevan.usaflorida.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);

            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.ixlevan.usaflorida.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ixlevan.usaflorida.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.ixlevan.usaflorida.Radio97944.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ixlevan.usaflorida.Radio97944.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ixlevan.usaflorida.Radio97944.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ixlevan.usaflorida.Radio97944.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ixlevan.usaflorida.Radio97944.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        updateNowPlaying();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Only an expandable playlist is saved, and not while the manager reports busy.
        if (playlistExpandable && !Radio97944_PlaylistManager.isBusy(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // bindPending also triggers the unbind, because a bind that has not yet connected still
        // has to be released.
        if (serviceBound || bindPending) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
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

        // The blinker may have left the time hidden, so it is stopped, the pending progress tick
        // removed and the view made visible; titleView and seekBar are then dropped so they are
        // looked up again after restart.
        blinker.stop();
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
            currentTimeView.setVisibility(View.VISIBLE);
        }

        titleView = null;
        seekBar = null;
        hideRefresh();
    }

    /**
     * Set here when the instance is retained for recreation; reset to false in onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Cancels a running info fetch and drops the item and service references.
     */
    @Override
    public void onDestroy() {
        if (activeTask != null) {
            activeTask.cancel(true);
            activeTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * The scroll offset is read from the live dialog view only while the dialog is showing;
     * otherwise the bundle holds no offset and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable(BUNDLE_TRACK_INFO, pendingItem);
        }

        outState.putString(BUNDLE_LAST_BAD7, lastBadUrl);
        outState.putBoolean(BUNDLE_SHOWING_TRACK_INFO, showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollview = (View) trackInfoView.findViewById(R.id.scrollview);

            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                outState.putInt(BUNDLE_TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }

        outState.putString(BUNDLE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(BUNDLE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(BUNDLE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(BUNDLE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(BUNDLE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(BUNDLE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(BUNDLE_PROGRESS_PENDING, progressPending);
        outState.putBoolean(BUNDLE_REFRESH_NEEDED, refreshNeeded);
        outState.putBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(BUNDLE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * On returning, an expandable playlist follows the manager's last status: EXPANDED triggers a
     * new expansion, SAVED a load with the one-day limit, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio97944_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                int oneDayMillis = 24 * 60 * 60 * 1000;     // 24 hours
                requestPlaylistLoad(oneDayMillis);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Fills the info dialog from the trackInfo fields, or starts the metadata fetch for the
     * progress dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each of the artist, album, year, stream and description sections is shown with its
        // heading and divider when its text is non-empty and set to GONE otherwise; an empty title
        // shows R.string.track_has_no_title.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (titleView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(R.string.track_has_no_title);
                    }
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
                } else {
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
                } else {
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
                } else {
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
                } else {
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
                        // The scroll is posted so it runs after the dialog has laid out the text
                        // and the content height is known.
                        ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollview != null) {
                            final ScrollView scrollView = scrollview;

                            scrollview.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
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
        } else if (id == DIALOG_GET_TRACK_INFO) {
            // Preparing the progress dialog starts the fetch: a live stream is queried with
            // StreamInfoTask unless it equals lastBadUrl, which shows empty info at once; a
            // packaged asset is read by AssetMetadataTask; any other item by StreamMetadataTask.
            if (pendingItem != null) {
                AudioItem item = pendingItem;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Run this in the background because of possible delay
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            StreamInfoTask streamInfoTask = new StreamInfoTask(new RadioTrackInfoListener(this, item));
                            activeTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        // Not streaming, so get metadata this way
                        pendingItem = item;
                        TrackInfoCallback metadataListener = new RadioTrackInfoCallback(this, item);

                        if (item.isAsset()) {
                            AssetMetadataTask assetMetadataTask = new AssetMetadataTask(metadataListener);
                            activeTask = assetMetadataTask;

                            try {
                                String uri = item.uri;
                                String folder = playlist != null ? playlist.folder : null;

                                // Asset paths are joined with the playlist folder, so folder
                                // "music" and uri "a.mp3" give "music/a.mp3"; a null or empty
                                // folder leaves the uri as is.
                                if (folder != null && !"".equals(folder)) {
                                    uri = folder + "/" + uri;
                                }

                                assetMetadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                            } catch (final IOException ex) {
                                // If the asset cannot be opened, the progress dialog is replaced
                                // by the info dialog showing the item's title and description,
                                // with the exception message in the stream section.
                                ex.printStackTrace();
                                activeTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    final AudioItem thisItem = item;

                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GET_TRACK_INFO);
                                            String description = "(Exception: " + ex.getMessage() + ")";

                                            trackInfoTitle = thisItem.title;
                                            trackInfoShoutcast = description;
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoDescription = thisItem.description;

                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamMetadataTask streamMetadataTask = new StreamMetadataTask(metadataListener);
                            activeTask = streamMetadataTask;
                            streamMetadataTask.execute(new String[]{item.uri});
                        }
                    }
                }
            } else if (handler != null) {
                // With no pending item, the progress dialog is removed in a posted runnable, after
                // this prepare call has returned, with a message.
                handler.post(new RadioErrorToast(this));
            }
        }
    }

    /**
     * Managed dialogs are created once and reused; trackInfoView is kept so onPrepareDialog and
     * onSaveInstanceState can reach its child views. Closing the info dialog by OK or cancel
     * clears showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        if (id == DIALOG_TRACK_INFO) {
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            // Returns the built dialog, which is shown
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();
            // Returns the progress dialog used while getting metadata
        } else if (id == DIALOG_GET_TRACK_INFO) {
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog stops the fetch and removes the dialog so the next
            // showDialog builds a fresh one; with no active task the dialog just closes.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    if (activeTask != null) {
                        activeTask.cancel(true);
                        activeTask = null;
                        pendingItem = null;
                        removeDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
            });
        } else {
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * If the menu has not been created yet, the request is remembered in progressPending and
     * onCreateOptionsMenu shows it later.
     */
    private void showRefresh() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Clears progressPending even when no refresh item exists, so a later menu creation does not
     * show an old spinner.
     */
    private void hideRefresh() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        progressPending = false;
    }

    /**
     * Acts only when the service plays this playlist. The title is taken from the service only
     * while titleView is unset, as after onStop or playTrack; the time is set and, while playing,
     * the progress chain restarted, with removeCallbacks first so repeated calls do not start a
     * second chain on that view.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (titleView == null) {
                    String text = audioService.getNowPlayingText();
                    setTitle(text);
                }
                int currentTime = audioService.getPosition();
                String positionText = "0:00";

                if (currentTime != -1) {
                    positionText = TimeFormatter.format(currentTime);
                }

                setCurrentTime(positionText);

                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                String positionText = "0:00";
                setCurrentTime(positionText);
            }

            updateControls(audioService.isPlaying());
        }
    }

    /**
     * The pause button replaces play only while the service plays this playlist; otherwise play is
     * shown, even when another playlist is playing.
     */
    private void updateControls(boolean isPlaying) {
        boolean showPause = false;

        if (isPlaying) {
            if (isPlayingThisPlaylist()) {
                showPause = true;
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The time view is found on first use and kept.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Moves the playlist cursor, then plays the row only if the adapter has an item at that index
     * and audioService is set. The service gets this playlist and a PLAY intent for the index;
     * when no connection is up, the same intent is used to bind again.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;

        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }

        if (item == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent startIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            startIntent.putExtra("com.ixlevan.usaflorida.extra.TRACK_INDEX", index);
            startService(startIntent);
            // Clearing titleView lets updateNowPlaying write the new now-playing text.
            titleView = null;

            if (!serviceBound) {
                bindPending = true;
                bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    /**
     * Updates this playlist and the service's playlist, which may be another object, stores the
     * mode name such as "SHUFFLE" under "PLAYLIST_MODE", and shows the text in a toast when given;
     * null text, as from the menu, shows nothing.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String notificationText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist p = null;

        if (audioService != null) {
            p = audioService.getPlaylist();
        }

        if (p != null) {
            p.shuffleMode = mode;
        }

        SharedPreferences sp = getPrefs();

        if (sp != null) {
            SharedPreferences.Editor prefsEditor = sp.edit();

            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the value is stored before the method returns.
                prefsEditor.commit();
            }
        }

        if (notificationText != null && notificationText.length() > 0) {
            showToast(notificationText);
        }
    }

    /**
     * The service is updated through setRepeatMode and this playlist directly; the name, for
     * example "ONE_TRACK", is stored under "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String notificationText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences sp = getPrefs();

        if (sp != null) {
            SharedPreferences.Editor prefsEditor = sp.edit();

            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        if (notificationText != null && notificationText.length() > 0) {
            showToast(notificationText);
        }
    }

    /**
     * One Toast object is reused, so quick repeated presses replace the text instead of queuing
     * several toasts.
     */
    private void showToast(String notificationText) {
        if (notificationText != null && notificationText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(notificationText);
                toast.show();
            }
        }
    }

    /**
     * Gives the manager a playlist carrying path, source, modes and owner but no tracks, and sends
     * the resource array ids of files, titles, descriptions and types with the file name and
     * SAVE_AFTER_EXPANDING. PlaylistManagerReceiver takes the PLAYLIST_EXPANDED broadcast and
     * hides the spinner shown here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixlevan.usaflorida.Radio97944.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio97944_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio97944/radio_playlist_29";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = currentPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio97944_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILES_RES_ID", R.array.Radio97944_track_files);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio97944_track_titles);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio97944_track_descriptions);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio97944_track_types);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", "Radio97944_playlist.json");
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefresh();
    }

    /**
     * Creates the adapter on the first call, passing the cache service if already bound, or swaps
     * the playlist into the existing one; then restores the saved scroll and carries out a waiting
     * autoplay once the service is connected.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // The activity serves as context, item click listener and context menu listener for
            // the adapter.
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_radio97944));
            ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(cacheService);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        restoreScroll();

        // The autoplay flags are cleared even when no track starts. A track starts only when the
        // service is stopped, or is paused on another playlist.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isThisPlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isThisPlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlay = false;
            } else {
                if (autoPlay) {
                    boolean isThisPlaylist = playlist.isSameAs(audioService.getPlaylist());

                    if (audioService.isStopped() || (audioService.isPaused() && !isThisPlaylist)) {
                        playTrack(0);
                    }

                    autoPlay = false;
                }
            }
        }
    }

    /**
     * Hands the given playlist to the audio service, keeping the current track and state.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist; a service holding no playlist just
        // receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist p = audioService.getPlaylist();

            if (p != null) {
                // If the service's playlist equals ours, nothing needs carrying over; a service
                // playlist with different content is left untouched and the method returns without
                // handing over.
                if (!p.equals(playlist)) {
                    if (!p.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The service's index is kept only if the item there is the one the service is
                    // playing; otherwise the playing item is searched in the new playlist by item
                    // and then by uri. Example: index 3 holds a different item and the playing
                    // item is found at 5, so the new playlist's current index becomes 5.
                    int oldTrackIndex = p.getCurrentIndex();
                    boolean isValidTrackIndex = (oldTrackIndex != -1 &&
                            AudioItem.areSame(p.getItem(oldTrackIndex), audioService.getCurrentItem()));

                    if (!isValidTrackIndex) {
                        oldTrackIndex = -1;
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null) {
                            oldTrackIndex = newPlaylist.indexOf(item);

                            if (oldTrackIndex == -1) {
                                oldTrackIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                    }

                    // An index of -1 or out of range leaves the new playlist's cursor as it was.
                    if (newPlaylist.isValidIndex(oldTrackIndex)) {
                        newPlaylist.setCurrentIndex(oldTrackIndex);
                    }
                }

                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * The file "com.ixlevan.usaflorida.AudioActivity" in private mode holds the shuffle and repeat
     * modes. Scroll and track state go to this activity's own getPreferences file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ixlevan.usaflorida.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A null uri is never new; any other uri is new unless it equals lastBadUrl.
     */
    private boolean isNewHtml(String url) {
        return (url != null && !url.equals(lastBadUrl));
    }

    /**
     * Returns SEQUENTIAL, the mode given to each playlist this activity builds or receives from
     * the manager.
     */
    private Playlist.ShuffleMode currentPlaylistMode() {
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
     * The playlist is placed in the manager's static current-playlist slot before the SAVE intent
     * for Radio97944_playlist.json is sent.
     */
    private void savePlaylist() {
        Intent intent =  new Intent("com.ixlevan.usaflorida.Radio97944.PlaylistManager.action.SAVE", null, this,
                Radio97944_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", "Radio97944_playlist.json");
        Radio97944_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * maxAge is passed in milliseconds as MAX_AGE_MILLISECS; PlaylistManagerReceiver handles
     * PLAYLIST_LOADED and, for PLAYLIST_NOT_LOADED, falls back to expandPlaylist.
     */
    private void requestPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.ixlevan.usaflorida.Radio97944.PlaylistManager.action.LOAD", null,
                this, Radio97944_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", "Radio97944_playlist.json");
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Scrolls to the index saveState stored, or 0 when nothing was saved.
     */
    private void restoreScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);

            if (layoutManager != null)  {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Uses the first fully visible row, or 0 when none is fully visible and the finder returns -1;
     * the playback state and current index are stored only when a playlist exists.
     */
    private void saveState() {
        if (layoutManager != null) {
            int firstCompletePosition =
                    layoutManager.findFirstCompletelyVisibleItemPosition();

            int position = (firstCompletePosition != -1 ? firstCompletePosition : 0);

            // save listIndex
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor prefsEdit = prefs.edit();

                if (prefsEdit != null) {
                    prefsEdit.putInt(PREF_LIST_INDEX, position);

                    if (playlist != null) {
                        // The playback state is stored by enum name, for example "Paused".
                        String stateText = playlist.playbackState.name();
                        prefsEdit.putString(PREF_PLAYER_STATE, stateText);
                        prefsEdit.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    prefsEdit.commit();
                }
            }
        }
    }

    /**
     * Each title change is also recorded in statusText, which survives recreation and is compared
     * with R.string.no_track by the broadcast handlers.
     */
    private void setTitle(String text) {
        statusText = text;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * themeColor comes from the highlight color, or with -1 from the toolbar theme's text color;
     * accentColor starts as themeColor and takes the theme's accent when a toolbar theme exists.
     * Play, pause, stop, title and time are tinted with themeColor.
     */
    private void applyThemeColor(int highlightColor) {
        if (highlightColor == -1) {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (theme != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            themeColor = highlightColor;
        }

        accentColor = themeColor;

        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (theme != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), themeColor);
        }

        // Apply color to mediacontrol buttons
        ImageView button = (ImageView) findViewById(R.id.play);

        if (button != null) {
            button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.pause);

        if (button != null) {
            button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        button = (ImageView) findViewById(R.id.stop);

        if (button != null) {
            button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Any phone type other than PHONE_TYPE_NONE counts as a phone, and so does a missing
     * TelephonyManager.
     */
    private boolean isPhone() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Before Android 6.0 the write settings permission is granted at install, so no runtime check
     * is needed.
     */
    private boolean canWriteSettings() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid index, not a live stream,
     * and for the ringtone type a phone; then SetRingtoneService receives the item, folder and
     * type. Each failed check shows its own toast.
     */
    private void setAsRingtoneType(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(index) ? playlist.getItem(index) : null);
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String typeName = ringtoneTypeName(type);
                        String text = this.getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                    } else if ((!isPhone() && type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.ixlevan.usaflorida.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.ixlevan.usaflorida.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        ringtoneIntent.putExtra("com.ixlevan.usaflorida.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(ringtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = ringtoneTypeName(type);
            String text = this.getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display strings; any other type throws
     * IllegalArgumentException, and the callers here pass only those three.
     */
    private String ringtoneTypeName(int type) {
        String name = null;

        switch (type) {
            case RingtoneManager.TYPE_ALARM: {
                name = getString(R.string.alarm_sound);
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                name = getString(R.string.notification_sound);
                break;
            }

            case RingtoneManager.TYPE_RINGTONE: {
                name = getString(R.string.ringtone);
                break;
            }

            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return name;
    }

    /**
     * True when both are present and the service's playlist describes the same playlist as this
     * one.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; back or an
     * outside touch goes to the cancel listener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    /**
     * Example: title "Song", artist "Band", no album and year "1999" give "Song (Band,
     * 1999)". A remote item also gets " " plus its uri. A non-empty result is wrapped in
     * R.string.listening_to. With no title the uri alone is used; with neither, the result is an
     * empty string.
     */
    private String describeItem(AudioItem item) {
        String text = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String subTitle = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    subTitle = title + " (";

                    if (hasArtist) {
                        subTitle += artist;
                        if (hasAlbum) {
                            subTitle += ", " + album;

                            if (hasYear) {
                                subTitle += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                subTitle += ", " + year;
                            }
                        }
                    } else {
                        // Without an artist, title "Song", album "LP" and year "2001" give "Song
                        // (LP, 2001)"; with only a year the result is "Song (2001)".
                        if (hasAlbum) {
                            subTitle += album;

                            if (hasYear) {
                                subTitle += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                subTitle += year;
                            }
                        }
                    }

                    subTitle += ")";
                }

                text = subTitle;

                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }

                    text += item.uri;
                }
            } else {
                String uri = item.uri;

                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        text = text.length() > 0 ? this.getString(R.string.listening_to, text) : "";
        return text;
    }

    /**
     * Called from the fetch task; the UI work is posted to handler. trackInfoYear is reset as well, so
     * an earlier track's year is not shown.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        // Cleared at once on the caller's thread; the dialog work waits for the handler.
        activeTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    String title = item.title;
                    String shoutcast = "";
                    StringBuilder sb = new StringBuilder();

                    // TrackInfo2.empty() is compared by reference, so only that instance counts as
                    // no data. With data the title gains a blank line and the song title, and the
                    // stream section lists online status, current and unique listeners, peak,
                    // maximum and bitrate, one per line.
                    if (info != null && info != TrackInfo2.empty()) {
                        String line = System.getProperty("line.separator");
                        String moreTitle = info.getSongTitle();

                        if (moreTitle.length() > 0) {
                            title += line + line + moreTitle;
                        }

                        sb.append(getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        sb.append(line);
                        sb.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
                        sb.append(line);
                        sb.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
                        sb.append(line);
                        sb.append(getString(R.string.metadata_max_listeners, info.maxListeners));
                        sb.append(line);
                        sb.append(getString(R.string.metadata_bitrate, info.bitrate));
                        shoutcast = sb.toString();
                    }

                    trackInfoTitle = title;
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
     * Reconciles the cache entries of the playlist items with the files on disk and the player state.
     */
    final class CacheSyncTask extends AsyncTask<String, Integer, Object> {

        /**
         * Must be set before execute; the background pass reads the playlist and both services
         * from it.
         */
        Radio97944 activity;

        /**
         * Walks the playlist off the main thread and checks isCancelled before each item. Kept
         * entries lose the keep flag when hasFile is false. Downloaded entries that are not kept
         * get the flag when the file exists, and fall back to NONE otherwise. hasFile is true only
         * with a non-empty local path and an existing file.
         */
        @Override
        protected final Object doInBackground(String... params) {
            boolean changed = false;

            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            AudioCacheService cacheService = activity.cacheService;

            if (playlist != null && cacheService != null) {
                boolean networkAllowed = NetworkState.isDownloadAllowed();

                if (audioService != null) {
                    boolean isThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // With another playlist playing, isThisPlaylist is false, so the current-row
                    // branches below do not mark any row of this playlist.
                    AudioItem currentItem = (isThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty());
                    CacheItem.CacheState state = null;
                    int size = playlist.size();

                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);

                            if (cacheService.isLoaded(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);

                                if (cacheItem.pinned) {
                                    boolean hasFile = cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(cacheService.getLocalPath(cacheItem.fileName)).exists();
                                    if (!hasFile) {
                                        cacheService.setEntryFlag(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean hasFile = cacheService != null &&
                                                cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                                new File(cacheService.getLocalPath(cacheItem.fileName)).exists();
                                        if (hasFile) {
                                            cacheService.setEntryFlag(uri, true);
                                        } else {
                                            cacheService.setStatus(uri,
                                                    CacheItem.CacheState.NONE);
                                        }

                                        changed = true;
                                    }
                                }

                                state = cacheItem.state;

                                // A queued entry starts downloading once the network allows it,
                                // and only for remote, non-live items.
                                if (networkAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        cacheService.download(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark on any row other than the one
                                    // now playing is outdated and becomes STOPPED.
                                    boolean isPlaying = (isThisPlaylist && isCurrent);

                                    if (!isPlaying) {
                                        cacheService.setStatus(uri,
                                                CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current row's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and untouched otherwise.
                            if (isThisPlaylist && isCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(uri,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setStatus(uri,
                                                CacheItem.CacheState.PLAYING);
                                    }

                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(uri,
                                            CacheItem.CacheState.PAUSED);

                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the file checks run; play states are left as
                    // they are.
                    int size = playlist.size();

                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;

                            if (cacheService.isLoaded(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);

                                if (cacheItem.pinned) {
                                    boolean hasFile =
                                            cacheService != null &&
                                                    cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                                    new File(cacheService.getLocalPath(cacheItem.fileName)).exists();
                                    if (!hasFile) {
                                        cacheService.setEntryFlag(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean hasFile =
                                                cacheService != null &&
                                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                                        new File(cacheService.getLocalPath(cacheItem.fileName)).exists();
                                        if (hasFile) {
                                            cacheService.setEntryFlag(uri, true);
                                        } else {
                                            cacheService.setStatus(uri,
                                                    CacheItem.CacheState.NONE);
                                        }

                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The list is redrawn only when the pass changed an entry and was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            boolean changed = (Boolean) result;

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

    /**
     * Ignores every broadcast while the service plays another playlist. STATE_CHANGED updates
     * controls, title, time and blinker, then starts a fresh cache sync and redraws the list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.ixlevan.usaflorida.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.ixlevan.usaflorida.extra.STATE");
                intent.getIntExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; valueOf throws for any other
                // name.
                AudioService.PlaybackState currentState = AudioService.PlaybackState.valueOf(stateName);

                switch (currentState) {
                    // Stopped resets the seek bar and time to 0:00, shows play and stops the
                    // blinker. The title is cleared unless it already shows R.string.no_track.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updateControls(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitle("");
                        }

                        break;
                    }

                    case Preparing: {
                        if (audioService != null) {
                            String text = audioService.getNowPlayingText();
                            setTitle(text);
                        }

                        // Preparing already shows the pause button, and the time restarts at 0:00
                        // for the new track.
                        updateControls(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;
                    }

                    case Playing: {
                        // Playing refreshes title and time and restarts the progress chain through
                        // updateNowPlaying.
                        updateNowPlaying();
                        updateControls(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        break;
                    }

                    // Paused shows play and starts blinking the frozen time.
                    case Paused: {
                        updateControls(false);
                        if (blinker != null) {
                            blinker.start();
                        }

                        break;
                    }

                    default: {
                        break;
                    }
                }

                // A new sync replaces any running one after each state change, so the cache marks
                // follow the latest state.
                if (cacheService != null) {
                    if (cacheTask != null) {
                        cacheTask.cancel(true);
                    }
                    cacheTask = new CacheSyncTask();
                    cacheTask.activity = Radio97944.this;
                    cacheTask.execute();
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlevan.usaflorida.broadcast.POSITION_CHANGED".equals(action)) {
                // Without a seek bar only the time text follows the position.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.ixlevan.usaflorida.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.ixlevan.usaflorida.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.ixlevan.usaflorida.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.ixlevan.usaflorida.extra.NOW_PLAYING_TEXT");

                // An empty text becomes R.string.no_track; while stopped, a title that is not
                // already that text is blanked instead.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }

                setTitle(text);
            } else if ("com.ixlevan.usaflorida.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.ixlevan.usaflorida.broadcast.ERROR".equals(action)) {
                // An error message, when present, replaces the title.
                String message = intent.getStringExtra("com.ixlevan.usaflorida.extra.ERROR_MESSAGE");

                if (message != null) {
                    setTitle(message);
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
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService.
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

    /**
     * Receives the manager's results. For a loaded playlist, isSyncNeeded is computed before the
     * field is replaced, so it compares against the previous playlist; the new playlist gets
     * repeat OFF and the current shuffle mode, is synced to the service, shown, saved back, and
     * handed to the service when that service held none or the same one.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlevan.usaflorida.Radio97944.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isSyncNeeded = (audioService != null)
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentPlaylistMode();
                Playlist loadedPlaylist = null;
                loadedPlaylist = Radio97944_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Synchronize player
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    // The loaded playlist is written back at once through savePlaylist.
                    savePlaylist();

                    if (isSyncNeeded) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // After the swap the now-playing views and the paused blink are brought up to
                    // date, as onServiceConnected does.
                    updateNowPlaying();

                    if (audioService != null && isPlayingThisPlaylist()) {
                        AudioService.PlaybackState playbackState = audioService.getState();
                        if (playbackState == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.ixlevan.usaflorida.Radio97944.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so the resource arrays are expanded instead.
                expandPlaylist();
            } else if ("com.ixlevan.usaflorida.Radio97944.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as PLAYLIST_LOADED without saving or the now-playing update, and
                // the refresh spinner is hidden even when no playlist came back.
                boolean isSyncNeeded = (audioService != null)
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentPlaylistMode();
                Playlist loadedPlaylist = null;
                loadedPlaylist = Radio97944_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    if (isSyncNeeded) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefresh();
            } else if ("com.ixlevan.usaflorida.Radio97944.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ixlevan.usaflorida.Radio97944.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING has
                // an effect, hiding the spinner.
                String statusText = intent.getStringExtra("com.ixlevan.usaflorida.PlaylistManager.extra.STATUS");

                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);

                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefresh();
                            break;
                        }

                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }
}

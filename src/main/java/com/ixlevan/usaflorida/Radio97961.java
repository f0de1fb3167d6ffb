/*
 * Shows one radio station's playlist in a list with play, pause and stop controls, and runs
 * playback through a bound AudioService and downloads through a bound AudioCacheService. The
 * playlist is either built straight from resource arrays or loaded and expanded by
 * Radio97961_PlaylistManager, whose results come back as local broadcasts. onStart binds both
 * services and registers the broadcast receivers, and onStop saves, unbinds and unregisters them,
 * so the service fields can be null at any time and each use checks them. The service reports
 * playback changes through broadcasts that update the controls, time label and title, and each
 * state change starts a CacheState task that reconciles the cached rows. Row menus share tracks,
 * fetch track info into two managed dialogs, or set a ringtone after a chain of permission steps.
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
 * PlaylistAdapter receives this activity as its click and context-menu listener when
 * refreshPlaylistAdapter creates the adapter, so row taps and long-presses arrive in onItemClick
 * and onCreateItemContextMenu.
 */
public class Radio97961 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    /**
     * Boolean launch extra. When it is true, onCreate leaves autoPlayPending false, so opening the
     * screen this way does not start track 0.
     */
    private static final String INTENT_ORIGIN = "fromNotification";

    /**
     * Bundle keys for state that survives recreation. onSaveInstanceState writes each one, and
     * onCreate reads it back when inState is not null.
     */
    private final static String LAST_HTML = "LastBad7Html";
    private final static String TRACK_INFO_TITLE = "TrackInfoTitle";
    private final static String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private final static String TRACK_INFO_ARTIST= "TrackInfoArtist";
    private final static String TRACK_INFO_YEAR= "TrackInfoYear";
    private final static String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private final static String TRACK_INFO_DESCRIPTION= "TrackInfoDescription";
    private final static String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private final static String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private final static String GETTING_TRACK_INFO = "GettingTrackInfo";
    private final static String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private final static String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private final static String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private final static String STATUS_TEXT_KEY = "StatusText";
    /**
     * Launch extra that names a track index to play once both the playlist and the service are
     * ready. onCreate reads it only on a fresh start, when inState is null.
     */
    private final static String AUTO_PLAY_LIST_TRACK = "AutoPlayTrack";

    /**
     * Keys in the activity's private preferences. saveListPosition writes the first fully visible
     * row, the playlist's playback state name and its current index, and restoreListPosition reads
     * the row back.
     */
    private final static String LIST_POSITION = "listIndex";
    private final static String PLAYER_STATE_KEY = "playerState";
    private final static String CURRENT_TRACK_KEY = "currentTrack";

    /**
     * Request code for the system write-settings screen. onActivityResult matches it to resume a
     * ringtone action that was waiting on that grant.
     */
    private final static int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Extra names on the play intents sent to AudioService, including the deferred play intent
     * that download-and-play hands to the cache service.
     */
    private final static String PLAYLIST_ID = "com.ixlevan.usaflorida.extra.PLAYLIST_ID";
    private final static String PLAYER_DATA_MODE = "com.ixlevan.usaflorida.extra.PLAYER_TYPE";
    private final static String TRACK_INDEX = "com.ixlevan.usaflorida.extra.TRACK_INDEX";
    private final static String PLAYLIST_MANAGER_PREFIX = "com.ixlevan.usaflorida.extra.PLAYLIST_MANAGER_PREFIX";

    private final static String TITLE = "com.ixlevan.usaflorida.extra.TITLE";

    /**
     * Ids of the managed dialogs. onCreateDialog builds each one once, and onPrepareDialog fills
     * or starts it each time it is shown.
     */
    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Keys in the shared audio preferences, where setPlaylistMode and setRepeatMode store the enum
     * name of the chosen mode.
     */
    private final static String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private final static String REPEAT_MODE_KEY = "REPEAT_MODE";

    protected RecyclerView recyclerView;
    private Playlist playlist;
    /**
     * True when a refresh spinner was requested before the options menu existed.
     * onCreateOptionsMenu then expands the refresh item, and hideRefreshAction clears the flag.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set for expandable
     * playlists and kept across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True when the track arrays must be expanded by the playlist manager. Such a playlist is
     * loaded from its saved file, saved again in onStop and reloaded or re-expanded in onRestart.
     */
    private boolean playlistExpandable;
    private MenuItem refreshMenuItem;
    /**
     * Content view of the track-info dialog. It is inflated once in onCreateDialog, then searched
     * by onPrepareDialog to fill the fields and by onSaveInstanceState to read the scroll offset.
     */
    private View trackInfoView;
    /**
     * Values shown by the track-info dialog. showTrackInfo fills them and onSaveInstanceState
     * saves them, so a dialog showing before recreation can be filled again afterwards at the same
     * scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is non-null while the progress dialog runs and is saved
     * in the bundle; on restore, onCreate passes max age 0 to the playlist load.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata task. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and showTrackInfo clears it when a result arrives.
     */
    TrackInfoTask pendingTask;
    /**
     * The latest CacheState task. Each state broadcast cancels the previous task before starting a
     * new one, so at most one sync is live, and onStop cancels whatever is left.
     */
    private CacheState pendingCacheSync;
    /**
     * The address that isNewHtml compares against when deciding whether a live stream's info is
     * fetched again. It is restored from the bundle in onCreate.
     */
    volatile String lastHtml;
    /**
     * Track index to play once, or -1. Whichever of onServiceConnected and refreshPlaylistAdapter
     * first runs with both a playlist and a connected service uses it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * True on a fresh launch that did not come from the notification. It plays track 0 once,
     * unless autoPlayTrack names a track, and is cleared after that single attempt.
     */
    private boolean autoPlayPending;
    /**
     * The last text that setTrackTitle put in the title view. It is saved in the bundle, and the
     * receiver compares it with the no_track string to decide whether to blank the title.
     */
    private String statusText;
    private CacheLoadState cacheLoadState;

    /**
     * Each receiver is registered in onStart and unregistered and nulled in onStop, so a non-null
     * field means the receiver is registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager localBroadcastManager;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Set when the service connects and cleared on disconnect and in onDestroy. Binding is
     * asynchronous, so every use checks for null.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView currentTimeView;
    private TextView trackTitleView;

    /**
     * Station whose name fills the share text when a track has no details. It is -1 until onCreate
     * takes the default id.
     */
    int stationId = -1;

    /**
     * The ringtone action waiting on a permission (1 ringtone, 2 notification, 3 alarm) and its
     * track index, both -1 when nothing is pending. The type is also used as the permission
     * request code.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * True while the track-info dialog is open. Its OK and cancel handlers clear it, and it is
     * saved across recreation so onPrepareDialog knows to fill the view.
     */
    boolean showingTrackInfo;

    /**
     * A single Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queuing behind it.
     */
    private Toast toast = null;

    /**
     * Colors taken from the toolbar swatch and theme. themeColor tints the play, pause and stop
     * icons and the title and time text, and applyToolbarTint recomputes it.
     */
    private int toolbarColor;
    private int themeColor = -536870913;
    private int themeColorAlt = -536870913;

    /**
     * serviceBound is true from connect to disconnect. bindRequested marks a bindService call made
     * before its connection arrives, so onStart does not bind twice and onStop still unbinds a
     * bind that is still pending.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Holds the value bindService returned, so it is true from the moment of the request and not
     * only after onServiceConnected.
     */
    private boolean cacheBound;


    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private SeekBar seekBar;
    private boolean timeLabelVisible = false;
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    private boolean configChanging;

    private static boolean enabled = true;

    /**
     * Shared by all instances. isParentReachable asks it about the "material" parent.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    private ServiceConnection playerConnection = new ServiceConnection() {
        // Runs on every bind, which includes each onStart. If the service holds a non-empty
        // playlist that isSameAs reports as this one, the activity adopts the service's
        // instance so its rows follow the service's current track. A non-empty different playlist
        // in the service is left alone, so playback started from another list keeps going. An
        // empty or missing one is replaced by this screen's playlist. Both hand-over paths turn
        // auto-play off on the service.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // syncPlayerState runs before the playlist hand-over below, so it compares this
            // activity's playlist with the one the service held at the moment of connection.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            syncPlayerState();
            // Reconnecting to a service that is paused on this playlist restarts the blinking time
            // label, which onStop had stopped.
            if (audioService != null && isPlaybackActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTask != null) {
                    blinkTask.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // Auto-play happens here only when the playlist already exists; otherwise
                // refreshPlaylistAdapter makes the attempt when the playlist arrives. An explicit
                // track from AUTO_PLAY_LIST_TRACK wins over the first track, and both flags are
                // cleared so playback starts only once. As in refreshPlaylistAdapter, a track
                // starts only when the service is stopped, or paused on another playlist.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    // Returning here skips the autoPlayPending branch below, whose flag has just
                    // been cleared anyway.
                    return;
                }
                if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // bindRequested stays true, so onStart does not bind again until onStop has unbound
            // and reset it.
            serviceBound = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // Points the service at the shared cache file, then asks it to load this screen's own
            // cache file.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadInBackground("Radio97961_cache.dat");
            // The adapter may not exist yet when the cache connects. In that case
            // refreshPlaylistAdapter hands the service to the adapter when it creates it.
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setCacheService(audioCacheService);
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // The service and the observer are dropped together with the connection.
            audioCacheService = null;
            cacheLoadState = null;
        }
    };

    // Toggles the time label on and off while playback is paused.
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // timeLabelVisible flips on every tick, so the label shows on one tick and hides
                // on the next while the timer runs.
                if (timeLabelVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeLabelVisible = !timeLabelVisible;
            }
        }
    });

    /**
     * Copies the service's position to the seek bar and time label about once a second. It posts
     * itself again only while isPlaying is true, so pausing or stopping ends the loop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has no position, and the label then shows
                    // 0:00 instead of a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                    return;
                }
                // Without a seek bar only the label is updated, and the next run is posted on the
                // label view, which is the view that onStop and syncPlayerState remove callbacks
                // from.
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };


    @Override
    public void onItemClick(final int index) {
        // Negative indexes are ignored. Any other index is passed to playTrack, which plays it
        // only when the adapter has an item there.
        if (index >= 0) {
            playTrack(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        AudioItem item;
        if ((playlist != null) && playlist.isValidIndex(index)) {
            item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isTelephonyAvailable()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio97961_activity_title);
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
        return (parentChecker.isReachable(this, "material"));
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen. If the grant is now held and an action is pending,
        // the flow moves on to the storage-permission step; if it was refused, the pending action
        // is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION){
            if (canWriteSettings()){
                if ((pendingPermissionType != -1) && (pendingPermissionIndex != -1)) {
                    requestRingtonePermission(pendingPermissionType, pendingPermissionIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionIndex = -1;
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
        // Play, pause and stop reach the service through startService intents. Prev and next drive
        // the service only while it holds this playlist; otherwise they just move this playlist's
        // current index and redraw the list.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play first installs this playlist on the service, replacing any list it was
                    // playing, then starts at the current index, or at 0 when there is no
                    // playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra(TRACK_INDEX, (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra(PLAYER_DATA_MODE, 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    // When the service is not connected, the tap falls through and does nothing.
                    return;
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return;
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return;
                }
            } else if (id == R.id.prev) {
                if (isPlaybackActive()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            } else if (id == R.id.next) {
                if (isPlaybackActive()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle toggle reads the live playlist's mode, or the default order when
                // there is no playlist, and switches between SEQUENTIAL and SHUFFLE.
                if (((playlist != null) ? playlist.shuffleMode : getPlaylistMode()) == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                return;
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no playlist it
                // reads as OFF, so the first tap sets ONE_TRACK.
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index from the row menu. Every known group returns true even
        // when its guard skips the action, so only unknown groups reach super.
        final int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // Ringtone, notification and alarm all check write-settings first. If the
                    // grant is missing, requestWriteSettingsPermission defers the action and
                    // onActivityResult later resumes it through requestRingtonePermission.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    return true;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    return true;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    return true;
                case 4:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                // describeTrack returns an empty string for an item with neither
                                // title nor URI. The share text then falls back to listening_to
                                // with the station name.
                                String description = describeTrack(audioItem);
                                if (description.length() == 0) {
                                    String stationName = StationNames.getName(this, stationId);
                                    description = this.getString(R.string.listening_to, stationName);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, description);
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
                    return true;
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        // Download and play applies only to remote items that are not live
                        // streams. A play intent for this index is wrapped in a PendingIntent and
                        // handed to the cache service along with the download.
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            // A fresh IdGenerator value is used as the request code.
                            // PendingIntents that differ only in their extras would otherwise
                            // match and replace each other.
                            int id = IdGenerator.next();

                            Playlist audioPlaylist = playlist;
                            String title = audioItem.title;

                            Intent serviceIntent = new Intent("com.ixlevan.usaflorida.audio.action.PLAY", null, this, AudioService.class);
                            serviceIntent.putExtra(TRACK_INDEX, index);
                            serviceIntent.putExtra(PLAYER_DATA_MODE, 3);
                            if (audioPlaylist != null) {
                                serviceIntent.putExtra(PLAYLIST_ID, audioPlaylist.id);
                            }
                            serviceIntent.putExtra(PLAYLIST_MANAGER_PREFIX, Radio97961_PlaylistManager.getActionPrefix());

                            if (title != null) {
                                if (!title.isEmpty()) {
                                    serviceIntent.putExtra(TITLE, title);
                                }
                            }

                            // The play intent also carries a second PendingIntent, built from the
                            // playlist manager's load intent for the saved playlist file.
                            Intent loadIntent = Radio97961_PlaylistManager.createLoadIntent(this, "Radio97961_playlist.json");
                            serviceIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent pending = PendingIntent.getService(this, id, serviceIntent, 0);
                            if (pending != null) {
                                // When the cache service is bound it is called directly. Otherwise
                                // the same request goes as a DOWNLOAD intent with autoplay on, and
                                // startService creates the service if it is not running.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, true, pending);
                                } else {
                                    Intent downloadIntent = new Intent("com.ixlevan.usaflorida.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.ixlevan.usaflorida.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.ixlevan.usaflorida.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.ixlevan.usaflorida.extra.AUTOPLAY_INTENT", pending);

                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    return true;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        // Download only uses the same remote, non-live rule, with autoplay off and
                        // no play intent.
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                Intent downloadIntent = new Intent("com.ixlevan.usaflorida.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ixlevan.usaflorida.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.ixlevan.usaflorida.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            } else {
                                audioCacheService.download(audioItem.uri);
                            }
                        }
                    }
                    return true;
                case 13:
                    // Cancelling needs the bound cache service, because there is no intent
                    // fallback for it.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    return true;
                case 14:
                case 15:
                    // Both groups play the chosen track, in the same way as a row tap.
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                case 16:
                    // Pause acts only on the row the service is currently playing from this
                    // playlist; for any other row nothing happens.
                    if (audioService != null) {
                        if (playlist != null) {
                            if (playlist.isSameAs(audioService.getPlaylist())) {
                                if (playlist.isCurrentIndex(index)) {
                                    audioService.playerType = 3;
                                    audioService.setAutoPlay(false);
                                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                                }
                            }
                        }
                    }
                    return true;
                case 17:
                    if (audioService != null) {
                        if (playlist != null) {
                            if (playlist.isSameAs(audioService.getPlaylist())) {
                                if (playlist.isCurrentIndex(index)) {
                                    audioService.playerType = 3;
                                    audioService.setAutoPlay(false);
                                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                                }
                            }
                        }
                    }
                    return true;
                case 18:
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean foundTrack = false;
                            // For the service's current track, the player is reset and the track's
                            // cache entry int is set to 0. For any other row only the cache entry
                            // is set, and only when the cache is bound. The list redraws if either
                            // happened.
                            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                audioService.reset();
                                if (audioCacheService != null) {
                                    audioCacheService.setEntryInt(playlist.getUri(index), 0);
                                }
                                foundTrack = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setEntryInt(playlist.getUri(index), 0);
                                foundTrack = true;
                            }
                            if (foundTrack) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    return true;
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Delete goes through the bound cache service, or otherwise through a
                            // DELETE intent with the item's URI.
                            if (audioCacheService == null) {
                                Intent deleteIntent = new Intent("com.ixlevan.usaflorida.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.ixlevan.usaflorida.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            } else {
                                audioCacheService.deleteEntry(audioItem.uri);
                            }
                        }
                    }
                    return true;
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Stores the item and shows the progress dialog. onPrepareDialog reads
                            // pendingTrackItem and starts the fetch.
                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    return true;
            }
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle inState) {
        super.onCreate(inState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Radio97961_activity_title);

        // The control bar is inflated into a stub. With an inflated id of -1 the inflated view
        // keeps the id it has in its own layout.
        ViewStub controlsStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(-1);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        // Buttons are looked up here and kept in fields; updateControls repeats the lookup for any
        // field that is still null.
        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) this.findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // stationId starts at -1, so each create takes the default station id.
        if (stationId == -1) {
            stationId = StationNames.getDefaultId(this);
        }

        // playback becomes true when a track-info fetch was running before recreation. It forces
        // the playlist load below to use max age 0.
        boolean playback = false;
        if (inState != null) {
            showingTrackInfo = inState.getBoolean(SHOWING_TRACK_INFO);
            this.lastHtml = inState.getString(LAST_HTML);
            this.pendingTrackItem = (AudioItem) inState.getParcelable(GETTING_TRACK_INFO);
            if (this.pendingTrackItem != null)
                playback = true;
            this.trackInfoTitle = inState.getString(TRACK_INFO_TITLE);
            this.trackInfoAlbum = inState.getString(TRACK_INFO_ALBUM);
            this.trackInfoArtist = inState.getString(TRACK_INFO_ARTIST);
            this.trackInfoYear = inState.getString(TRACK_INFO_YEAR);
            this.trackInfoShoutcast = inState.getString(TRACK_INFO_SHOUTCAST);
            this.trackInfoDescription = inState.getString(TRACK_INFO_DESCRIPTION);
            this.trackInfoScrollY = inState.getInt(TRACK_INFO_SCROLL_Y, 0);
            this.statusText = inState.getString(STATUS_TEXT_KEY);
            // Puts the saved title text back before the service reconnects and reports its own
            // text.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = inState.getBoolean(START_PROGRESS_WHEN_READY);
            needRefreshAction = inState.getBoolean(NEED_REFRESH_ACTION);
            this.playlistExpandable = inState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        boolean fromService = false;
        Intent intent = getIntent();
        if (intent != null) {
            // Auto-play requests count only on a fresh start. After recreation both autoPlayTrack
            // and autoPlayPending are off, so rotating the screen does not start playback again.
            this.autoPlayTrack = (inState == null) ? intent.getIntExtra(AUTO_PLAY_LIST_TRACK, -1) : -1;
            fromService = intent.getBooleanExtra(INTENT_ORIGIN, false);
        }
        this.autoPlayPending = ((inState == null) && !fromService);

        // When the manager is not already loading, expandable track arrays take the asynchronous
        // path, with the result arriving in PlaylistManagerReceiver. Otherwise the playlist is
        // built at once from the resource arrays.
        if (!Radio97961_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio97961_track_types,
                    R.array.Radio97961_track_files);
            if (this.playlistExpandable) {
                needRefreshAction = true;
                // Max age is 0 while track info is showing or being fetched, and otherwise
                // 86400000 ms, which is one day. The value goes to the manager as the saved file's
                // age limit.
                loadPlaylist((showingTrackInfo || playback) ? 0L : 86400000L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio97961/radio_playlist_45";
                Playlist.PlaylistExpander trackExpander = expander.addTracks(this,
                        R.array.Radio97961_track_files,
                        R.array.Radio97961_track_titles,
                        R.array.Radio97961_track_descriptions,
                        R.array.Radio97961_track_types);
                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                trackExpander.shuffleMode = getPlaylistMode();
                trackExpander.repeatMode = Playlist.RepeatMode.OFF;
                trackExpander.ownerClassName = getClass().getName();

                // A directly built playlist gets its adapter at once. If the service has not
                // connected yet, auto-play waits for onServiceConnected.
                this.playlist = trackExpander.build();
                refreshPlaylistAdapter();
            }
        } else {
            // A load is already running. Only a fresh start recomputes expandability, because a
            // recreated activity restored it from the bundle; the spinner shows if an expansion is
            // under way.
            if (inState == null) {
                this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio97961_track_types,
                        R.array.Radio97961_track_files);
                needRefreshAction = this.playlistExpandable;
            }
            if (Radio97961_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Passing -1 makes applyToolbarTint take its color from the toolbar theme.
        applyToolbarTint(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Managed dialogs are created once per id and reused. onPrepareDialog refills them each
        // time they are shown.
        switch (id) {
            case DIALOG_TRACK_INFO:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                .setView(this.trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int which) {
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlg) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlg) {
                        // Cancelling stops the fetch and removes the dialog, so the next request
                        // builds a new one. When no task is running, nothing is cleared.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // Share is forced into the toolbar when it is enabled and removed otherwise.
        if (this.shareMenuEnabled) {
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

        // The refresh item stays only when needRefreshAction is set. A spinner requested earlier
        // through progressWhenReady is shown now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // The service is not unbound here because onStop has already done it. Only the fetch task
        // and the references are dropped.
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * handled marks items dealt with here. The shuffle items leave it false, so they also reach super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode mode;
        Playlist.RepeatMode repeatMode;
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share:
                String message = "";
                // With no service track, the share text describes the playlist's current item.
                // Otherwise it is listening_to with the service's now-playing text, unless that
                // text is the no_track placeholder, followed by a space and the URI for a remote
                // item.
                if (audioService == null || !audioService.hasTrack()) {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        message = describeTrack(playlist.getCurrentItem());
                    }
                } else {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }
                        message = message + currentItem.uri;
                    }
                }
                // When nothing else produced text, the share falls back to listening_to with the
                // station name.
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, StationNames.getName(this, stationId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.refresh:
                // Refresh saves the scroll position first, so that restoreListPosition returns to
                // it when the expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(mode, null);
                break;
            case R.id.shuffle_mode_on:
                mode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(mode, null);
                break;
            case  R.id.repeat_mode_all:
                // The repeat items are handled only when a playlist exists; without one they fall
                // through to super.
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                // This item only reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }
        if (handled || super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved on every pause, so the next create or refresh scrolls back to
        // it.
        saveListPosition();
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // For the track-info dialog the view is filled from the trackInfo fields. For the progress
        // dialog the fetch starts here, because preparation runs each time the dialog is shown.
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (this.showingTrackInfo) {
                    if (this.trackInfoView != null) {
                        TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                        if (textView != null) {
                            String title = this.trackInfoTitle;
                            // A null or empty title shows track_has_no_title instead.
                            if (title == null) {
                                title = "";
                            }
                            if (title.length() == 0) {
                                title = getString(R.string.track_has_no_title);
                            }
                            textView.setText(title);
                        }

                        // Each section repeats one rule: heading, divider and text all show when
                        // the value is non-empty, and all three are hidden when it is null or
                        // empty.
                        View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                        TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                        String artist = this.trackInfoArtist;
                        if (artist == null) {
                            artist = "";
                        }
                        if (artist.length() > 0) {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.VISIBLE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.VISIBLE);
                            }
                            if (artistText != null) {
                                artistText.setText(artist);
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

                        View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                        TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                        String album = this.trackInfoAlbum;
                        if (album == null) {
                            album = "";
                        }
                        if (album.length() > 0) {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.VISIBLE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.VISIBLE);
                            }
                            if (albumText != null) {
                                albumText.setText(album);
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

                        View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                        TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                        String year = this.trackInfoYear;
                        if (year == null) {
                            year = "";
                        }
                        if (year.length() > 0) {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.VISIBLE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.VISIBLE);
                            }
                            if (yearText != null) {
                                yearText.setText(year);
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

                        View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                        String shoutcast = this.trackInfoShoutcast;
                        if (shoutcast == null) {
                            shoutcast = "";
                        }
                        if (shoutcast.length() > 0) {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastText != null) {
                                shoutcastText.setText(shoutcast);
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

                        View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                        String description = this.trackInfoDescription;
                        if (description == null) {
                            description = "";
                        }
                        if (description.length() > 0) {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (descriptionText != null) {
                                descriptionText.setText(description);
                                descriptionText.setVisibility(View.VISIBLE);

                                // The scroll is posted so that it runs after the new text has been
                                // laid out. The saved offset is restored only when a description
                                // is shown.
                                final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            scrollView.scrollTo(0, trackInfoScrollY);
                                                        }
                                                    }
                                    );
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
                }
                break;
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem item = this.pendingTrackItem;
                if (item != null) {
                    // A live stream's info is fetched only when its address differs from lastHtml.
                    // A repeated address shows the dialog with empty info at once.
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            this.pendingTrackItem = item;
                            StreamInfoTask streamTask = new StreamInfoTask(new Radio97961StreamInfoListener(this, item));
                            this.pendingTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        // Non-live items: an asset is opened through a file descriptor, with the
                        // playlist folder prefixed when it is set. For example, folder "music" and
                        // uri "a.mp3" open "music/a.mp3".
                        this.pendingTrackItem = item;
                        TrackInfoCallback handler = new Radio97961TrackInfoCallback(this, item);
                        if (item.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(handler);
                            this.pendingTask = assetTask;
                            try {
                                String fname = item.uri;
                                if (playlist != null && !((playlist.folder == null) || playlist.folder.equals(""))) {
                                    fname = playlist.folder + "/" + fname;
                                }
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fname)});
                                return;
                            } catch (IOException ex) {
                                // If the asset cannot be opened, the fetch is dropped and a posted
                                // runnable shows the dialog with empty info.
                                ex.printStackTrace();
                                this.pendingTask = null;
                                this.pendingTrackItem = null;
                                if (this.handler != null) {
                                    this.handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, TrackInfo2.empty());
                                        }
                                    });
                                    return;
                                }
                                return;
                            }
                        }
                        // Tracks that are neither live nor assets are read by StreamMetadataTask
                        // from their URI.
                        StreamMetadataTask fetchTask = new StreamMetadataTask(handler);
                        this.pendingTask = fetchTask;
                        fetchTask.execute(new String[]{item.uri});
                    }
                } else if (this.handler != null) {
                    this.handler.post(new Radio97961ErrorRunnable(this));
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the pending type, so 1, 2 and 3 map to the RingtoneManager types. A
        // grant sets the ringtone from the pending index; a denial or an empty result does
        // nothing.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(this.pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(this.pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(this.pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending fields are cleared for every request code, including codes passed on to
        // super.
        this.pendingPermissionType = -1;
        this.pendingPermissionIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable playlists the manager's saved status decides. EXPANDED starts a new
        // expansion, SAVED reloads with the one-day max age, and any other status leaves the list
        // as it is.
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio97961_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // On restore, the presence of this item makes onCreate load the playlist with max age 0.
        if (pendingTrackItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingTrackItem);
        }
        outState.putString(LAST_HTML, lastHtml);

        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the dialog only while it is showing. Otherwise the key is
        // absent and onCreate reads 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }

        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_READY, progressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, this.playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, this.statusText);
    }

    @Override
    public void onStart() {
        // Binding and registration happen here and are undone in onStop, so the activity hears the
        // service only between the two.
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested prevents a second bind while the first one is still connecting.
        if(!serviceBound) {
            if(!bindRequested) {
                bindRequested = true;
                Intent baseIntent = new Intent("com.ixlevan.usaflorida.audio.action.START", null, this, AudioService.class);
                baseIntent.putExtra(PLAYER_DATA_MODE, 3);
                bindService(baseIntent, playerConnection, BIND_AUTO_CREATE);
            }
        }
        if (!cacheBound) {
            // cacheBound takes the value bindService returns; if binding fails, it stays false and
            // the next onStart tries again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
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
            IntentFilter filter = new IntentFilter("com.ixlevan.usaflorida.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlevan.usaflorida.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.usaflorida.Radio97961.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlevan.usaflorida.Radio97961.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlevan.usaflorida.Radio97961.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlevan.usaflorida.Radio97961.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlevan.usaflorida.Radio97961.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // syncPlayerState acts only when audioService is set and holds this playlist.
        syncPlayerState();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved unless a save is already running.
        if (this.playlistExpandable && !Radio97961_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (pendingCacheSync != null) {
            pendingCacheSync.cancel(true);
            pendingCacheSync = null;
        }
        // bindRequested also covers a bind that has not connected yet, so that bind is unbound
        // too.
        if(serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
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
        if (blinkTask != null) {
            blinkTask.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressRunnable);
        }
        // Nulling trackTitleView makes syncPlayerState rewrite the title on the next start,
        // because it sets the title only while that field is null. The seek bar is looked up again
        // when it is next needed.
        trackTitleView = null;
        seekBar = null;
        // This also clears progressWhenReady, so the spinner does not come back on return unless a
        // new load asks for it.
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int bodyColor) {
        // A color of -1 leaves the control bar's background unchanged. The tint is still
        // recomputed from bodyColor, and a bodyColor of -1 falls back to the theme.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTint(bodyColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Acts only while the service holds this playlist. Broadcasts about any other list are
         * ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            AudioService.PlaybackState state;
            String action = intent.getAction();
            if (isPlaybackActive()) {
                if ("com.ixlevan.usaflorida.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.ixlevan.usaflorida.extra.STATE");
                    intent.getIntExtra(PLAYER_DATA_MODE, 0);

                    state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // Preparing shows the new title and the pause button, stops the blinking
                        // and resets the time to 0:00.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updateControls(true);
                            if (blinkTask != null) {
                                if (currentTimeView != null) {
                                    blinkTask.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;
                        // Stopped resets the bar and time, shows play, and blanks the title unless
                        // it reads no_track.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            updateControls(false);
                            if (blinkTask != null) {
                                if (currentTimeView != null) {
                                    blinkTask.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (statusText != null && !statusText.equals(Radio97961.this.getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        // Playing resyncs the position, restarts the once-a-second progress loop
                        // and shows a steady label.
                        case Playing:
                            syncPlayerState();
                            updateControls(true);
                            if (blinkTask != null) {
                                if (currentTimeView != null) {
                                    blinkTask.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        // Paused starts the blinking label, which Preparing, Stopped and Playing
                        // stop again.
                        case Paused:
                            updateControls(false);
                            if (blinkTask != null) {
                                blinkTask.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // Every state change syncs the cache entries and redraws the list so the rows
                    // reflect the new state.
                    if (audioCacheService != null) {
                        if (pendingCacheSync != null) {
                            pendingCacheSync.cancel(true);
                        }
                        pendingCacheSync = new CacheState();
                        pendingCacheSync.execute();
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.ixlevan.usaflorida.broadcast.POSITION_CHANGED".equals(action)) {
                    // The seek position goes to the bar when it exists and always to the time
                    // label.
                    int position;
                    if (seekBar != null) {
                        position = intent.getIntExtra("com.ixlevan.usaflorida.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        position = intent.getIntExtra("com.ixlevan.usaflorida.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.ixlevan.usaflorida.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty text becomes no_track. Non-empty text that arrives while the service
                    // is stopped blanks the title instead, unless the title currently reads
                    // no_track.
                    String text = intent.getStringExtra("com.ixlevan.usaflorida.extra.NOW_PLAYING_TEXT");
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null) {
                        AudioService.PlaybackState currentState = audioService.getState();
                        if (currentState == AudioService.PlaybackState.Stopped && statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                    setTrackTitle(text);
                } else if (!"com.ixlevan.usaflorida.broadcast.TRACK_CHANGED".equals(action)
                        && "com.ixlevan.usaflorida.broadcast.ERROR".equals(action)) {
                    // The error message replaces the title; a missing message leaves the title as
                    // it is.
                    String error = intent.getStringExtra("com.ixlevan.usaflorida.extra.ERROR_MESSAGE");
                    if (error != null) {
                        setTrackTitle(error);
                    }
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * LOADED and EXPANDED both install the manager's current playlist with repeat OFF and the
         * default order, pass it to the service and refresh the adapter. LOADED also saves it
         * again and resyncs the controls. NOT_LOADED starts an expansion instead.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String callbackBroadcast = intent.getAction();
            boolean handToService;
            if ("com.ixlevan.usaflorida.Radio97961.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(callbackBroadcast)) {
                // handToService is true when the service has no playlist or holds this one; only
                // then is the new playlist pushed to the service again. A service playing another
                // list is left alone.
                handToService = false;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    handToService = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode orderMode = Radio97961.this.getPlaylistMode();
                Playlist newPlaylist = Radio97961_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = orderMode;
                    // syncServicePlaylist runs first, so the new list carries the service's
                    // current track before the adapter redraws.
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    savePlaylist();
                    // handToService was decided before playlist was replaced, so it compares the
                    // service's list with the old playlist.
                    if (handToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    Radio97961.this.syncPlayerState();
                    if (audioService != null && isPlaybackActive() && audioService.getState() == AudioService.PlaybackState.Paused && blinkTask != null) {
                        blinkTask.start();
                    }
                }
            } else if ("com.ixlevan.usaflorida.Radio97961.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(callbackBroadcast)) {
                expandPlaylist();
            } else if ("com.ixlevan.usaflorida.Radio97961.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(callbackBroadcast)) {
                boolean handExpandedToService = false;
                // Decided against the old playlist, before the field is replaced, in the same way
                // as for LOADED.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    handExpandedToService = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode orderMode = Radio97961.this.getPlaylistMode();
                Playlist newPlaylist = Radio97961_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = orderMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    if (handExpandedToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner is hidden after an expansion, whether or not a playlist came back.
                hideRefreshAction();
            } else if (!"com.ixlevan.usaflorida.Radio97961.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(callbackBroadcast)
                    && "com.ixlevan.usaflorida.Radio97961.PlaylistManager.broadcast.ERROR".equals(callbackBroadcast)) {
                String statusString = intent.getStringExtra("com.ixlevan.usaflorida.PlaylistManager.extra.STATUS");
                // Only ERROR_EXPANDING acts, by hiding the spinner; other statuses are ignored.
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

    // Re-checks the cache state of every playlist track against the files on disk and the player.
    final class CacheState extends AsyncTask {
        /**
         * Runs off the main thread and calls the cache and audio services directly. With the
         * service bound, these rules apply. A cached entry whose file is gone becomes uncached.
         * A DOWNLOADED entry becomes cached when its file exists,
         * and otherwise returns to NONE. A QUEUED entry is downloaded again when downloads are
         * allowed and the track is cacheable and not live. A PLAYING or STREAMING entry that is
         * not the service's current track of this playlist becomes STOPPED. The current track then
         * takes STREAMING, PLAYING or PAUSED from the service, and a current track that is neither
         * playing nor paused is left as it is.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            // The playlist and service are read once into locals, so the loop works on one pair
            // even if the fields change on the main thread.
            Playlist list = playlist;
            AudioService service = audioService;
            boolean changed = false;
            if (list != null && audioCacheService != null) {
                boolean storageAvailable = true;
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (service != null) {
                    boolean active = list.isSameAs(service.getPlaylist());
                    // When the service plays a different list, no item counts as current.
                    AudioItem current = active ? service.getCurrentItem() : AudioItem.empty();
                    int count = list.size();
                    changed = false;
                    // The loop checks isCancelled on each step, so a newer sync started by the
                    // next broadcast ends this one early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = list.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent = track.isSameAs(current);
                            if (audioCacheService.isLoaded(uri)) {
                                CacheItem entry = audioCacheService.getCacheItem(uri);
                                if (entry.pinned) {
                                    if (!(storageAvailable && isCachedFileOnDisk(entry.fileName))) {
                                        audioCacheService.setEntryFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (entry.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && isCachedFileOnDisk(entry.fileName)) {
                                        audioCacheService.setEntryFlag(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // status comes from the entry read before the changes above. A
                                // DOWNLOADED entry that was just reset to NONE is therefore still
                                // judged here by its old state.
                                CacheItem.CacheState status = entry.state;
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (track.isRemote() && !track.type.isLiveStream()) {
                                        audioCacheService.download(track.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!active || !isCurrent)) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (active && isCurrent) {
                                CacheItem.CacheState newStatus;
                                if (service.isPlaying()) {
                                    if (service.isStreaming()) {
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!service.isPaused()) {
                                        // A current track that is neither playing nor paused keeps
                                        // its stored state.
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                audioCacheService.setStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the service only the file checks run; PLAYING, STREAMING and QUEUED
                    // entries are left untouched.
                    int count = list.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = list.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (audioCacheService.isLoaded(uri)) {
                                CacheItem entry = audioCacheService.getCacheItem(uri);
                                if (entry.pinned) {
                                    if (storageAvailable && isCachedFileOnDisk(entry.fileName)) {
                                        continue;
                                    }
                                    audioCacheService.setEntryFlag(uri, false);
                                } else {
                                    if (entry.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && isCachedFileOnDisk(entry.fileName)) {
                                        audioCacheService.setEntryFlag(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // changed tells onPostExecute whether the list needs redrawing.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Only a task that was not cancelled and found changes redraws the list.
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Builds the share line. The title is followed by the non-empty parts of artist, album and
     * year in parentheses; for example, title "Song", artist "Band" and year "1999" give "Song
     * (Band, 1999)". Remote items add a space and the URI, and with no title the URI alone is
     * used. A non-empty result is wrapped in the listening_to string; with neither it is empty.
     */
    private String describeTrack(AudioItem item) {
        String description = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    String details = trackTitle + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    trackTitle = details + ")";
                }
                if (item.isRemote()) {
                    description = (trackTitle.length() > 0 ? trackTitle + " " : trackTitle) + item.uri;
                } else {
                    description = trackTitle;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                description = item.uri;
            }
        }
        return (description.length() > 0) ? getString(R.string.listening_to, description) : "";
    }

    private void expandPlaylist() {
        // Seeds the manager with a playlist built from this screen's path and modes, then asks it
        // to expand the track arrays and save the result to the playlist file. The reply arrives
        // as PLAYLIST_EXPANDED, and the spinner shows until then.
        Intent intent = new Intent("com.ixlevan.usaflorida.Radio97961.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio97961_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio97961/radio_playlist_45";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        Playlist managerPlaylist = expander.build();
        Radio97961_PlaylistManager.setCurrentPlaylist(managerPlaylist);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILES_RES_ID", R.array.Radio97961_track_files);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio97961_track_titles);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio97961_track_descriptions);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio97961_track_types);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", "Radio97961_playlist.json");
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    private void refreshPlaylistAdapter() {
        // Creates the adapter on the first call and swaps in the new playlist after that, then
        // scrolls to the saved row. With the service connected, it uses an auto-play request: the
        // explicit track first, then track 0.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio97961));
            ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(audioCacheService);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if ((playlist != null) && (audioService != null)) {
            if (this.autoPlayTrack >= 0) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                // Playback starts only when the service is stopped or paused on another list. For
                // example, autoPlayTrack 3 with the service paused on this same list plays
                // nothing, but the request is still cleared.
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else if (this.autoPlayPending) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
            } else {
                // With no request pending, autoPlayPending is left as it is.
                return;
            }
            this.autoPlayPending = false;
        }
    }

    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.ixlevan.usaflorida.AudioActivity", 0);
    }

    /**
     * Default order for playlists built or loaded here, and for the shuffle toggle when no
     * playlist exists. The value returned is SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode orderMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (orderMode == null) {
            if (playlist != null) {
                orderMode = playlist.shuffleMode;
            } else if (audioService != null) {
                orderMode = audioService.getShuffleMode();
            } else {
                orderMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return orderMode;
    }

    private void restoreListPosition() {
        // Scrolls to the row saved by saveListPosition, or to row 0 when nothing was saved.
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            int index = preferences.getInt(LIST_POSITION, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, and
            // that is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(LIST_POSITION, index);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    // commit writes synchronously and adds the playlist's playback state and
                    // current index when a playlist exists.
                    editor.commit();
                }
            }
        }
    }

    private void setRingtoneFromItem(int index, int type) {
        // The checks run in order: storage mounted, playlist present, valid index and item, not a
        // live stream, and telephony when the type is ringtone. Each failure shows its own toast.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                } else if (!isTelephonyAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                } else {
                    // SetRingtoneService receives the item, the playlist folder and the
                    // RingtoneManager type.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.ixlevan.usaflorida.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.ixlevan.usaflorida.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.ixlevan.usaflorida.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
            }
            // Reached for an invalid index or a null item.
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }

    private void loadPlaylist(long maxAge) {
        // Asks the manager to load the saved playlist file with maxAge as its age limit. The reply
        // arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
        Intent intent = new Intent("com.ixlevan.usaflorida.Radio97961.PlaylistManager.action.LOAD", null, this, Radio97961_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", "Radio97961_playlist.json");
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private boolean isPlaybackActive() {
        // True only when the service holds a playlist that isSameAs reports as this one. The
        // receiver, controls and sync depend on this test.
        boolean active = false;
        if ((audioService != null) && (playlist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (playlist.isSameAs(servicePlaylist)) {
                active = true;
            }
        }
        return active;
    }

    private void savePlaylist() {
        // The SAVE intent carries only the file name. The playlist goes through the manager's
        // current-playlist slot, which is set just before.
        Intent intent = new Intent("com.ixlevan.usaflorida.Radio97961.PlaylistManager.action.SAVE", null, this, Radio97961_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", "Radio97961_playlist.json");
        Radio97961_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands a newly loaded playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                // If the service already holds this exact playlist object, the index step is
                // skipped and only the playback state is copied.
                if (!current.equals(playlist)) {
                    // A service playing an unrelated list is left untouched.
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    // The old index is kept while it still points at the service's current item.
                    // Otherwise the item is found in the new list by identity, then by URI; for
                    // example, index -1 with the service playing "b.mp3", which is at 4 in the new
                    // list, gives 4.
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is not valid in the new list, including -1, leaves the new
                    // list's current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Whenever the service had a list, the new list takes its playback state.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private boolean isCachedFileOnDisk(String fileName) {
        // False without the cache service or for a null or empty name; otherwise it reports
        // whether the file exists at the service's local path.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getLocalPath(fileName)).exists();
    }

    private void syncPlayerState() {
        // Acts only when the service holds this playlist. It sets the title (only while the view
        // field is null), the position as formatted time or 0:00, the progress loop while playing,
        // and the buttons.
        if (audioService != null) {
            if (isPlaybackActive()) {
                int position;
                if (audioService.hasTrack()) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    position = audioService.getPosition();
                    setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                    if (audioService.isPlaying()) {
                        if (currentTimeView != null) {
                            // Removing before posting keeps a single progress loop running, even
                            // when this is called repeatedly.
                            currentTimeView.removeCallbacks(progressRunnable);
                            currentTimeView.postDelayed(progressRunnable, 1000L);
                        }
                    }
                } else {
                    setTimeText("0:00");
                }
                updateControls(audioService.isPlaying());
            }
        }
    }

    private void applyToolbarTint(int tint) {
        // -1 takes the text color of the toolbar theme when one is set; any other value is used
        // directly.
        if (tint == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            themeColor = tint;
        }
        themeColorAlt = themeColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            themeColorAlt = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), themeColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            // SRC_IN recolors the icon's shape with the tint while keeping its alpha.
            playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(themeColor);
        }

        TextView timeViewLabel = (TextView) findViewById(R.id.time_current);
        if (timeViewLabel != null) {
            timeViewLabel.setTextColor(themeColor);
        }

        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setPlaylistMode(Playlist.ShuffleMode mode, String text) {
        // Applies the order to this playlist and to the service's list, which may be a different
        // list. It then stores the name and shows the text if it is non-empty; menu items pass
        // null to stay silent.
        Playlist browserList;
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        if (audioService != null) {
            browserList = audioService.getPlaylist();
        } else {
            browserList = null;
        }
        if (browserList != null) {
            browserList.shuffleMode = mode;
        }
        SharedPreferences preferences = this.getAudioPreferences();
        if(preferences != null){
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null){
                editor.putString(PLAYLIST_MODE_KEY, mode.name());
                editor.commit();
            }
        }
        if ((text != null) && (text.length() > 0)) {
            showToast(text);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String text) {
        // Follows the same pattern as setPlaylistMode, but the service is told through
        // setRepeatMode instead of by editing its list.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = this.getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, mode.name());
                editor.commit();
            }
        }
        if ((text != null) && (text.length() > 0)) {
            showToast(text);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is recorded even when the view is not found, so it still reaches the bundle.
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void playTrack(int index) {
        // The index becomes current first. Playback happens only when the adapter has an item
        // there and the service is connected; otherwise only the current index moves.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = ((adapter != null) ? (AudioItem) adapter.getItem(index) : null);
        if ((track != null) && (audioService != null)) {
            // This playlist replaces any list on the service, auto-play is turned off and PLAY is
            // sent with the index.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(TRACK_INDEX, index);
            startService(intent);
            // Nulling the view makes the next syncPlayerState rewrite the title for the new track.
            trackTitleView = null;

            // If the connection has dropped, a new bind is made with the play intent; otherwise
            // the state is synced now.
            if(!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            }else{
                syncPlayerState();
            }
        }
    }

    private void showRefreshAction() {
        // With the menu built, the refresh item's action view expands at once. Otherwise
        // progressWhenReady defers this to onCreateOptionsMenu.
        boolean pending = true;
        if (refreshMenuItem != null) {
            MenuItem menuItem = refreshMenuItem;
            MenuItemCompat.expandActionView(menuItem);
            pending = false;
        }
        progressWhenReady = pending;
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        // Called by the fetch callbacks. It clears the pending task and item at once and does the
        // dialog work in a runnable posted to the main handler.
        this.pendingTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    String listenerInfo;
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // Null or empty info shows only the item title and an empty statistics
                    // section.
                    if ((info == null) || (info == TrackInfo2.empty())) {
                        trackInfoTitle = item.title;
                        listenerInfo = "";
                    } else {
                        String sep = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            // For example, item title "Station" and song "Tune" give "Station",
                            // two line separators, then "Tune".
                            trackInfoTitle = item.title + sep + sep + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // online 0 reads as offline, and any other value as online.
                        listenerInfo = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + sep
                                + getString(R.string.metadata_current_listeners, new Object[]{info.currentListeners, info.uniqueListeners}) + sep
                                + getString(R.string.metadata_peak_listeners, new Object[]{info.peakListeners}) + sep
                                + getString(R.string.metadata_max_listeners, new Object[]{info.maxListeners}) + sep
                                + getString(R.string.metadata_bitrate, new Object[]{info.bitrate});
                    }
                    trackInfoShoutcast = listenerInfo;
                    // Artist, album and year are always cleared, so those sections stay hidden in
                    // this dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Fresh info starts at the top of the scroll view.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    private void showToast(String msg) {
        if ((msg != null) && (msg.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by its button argument;
        // dismissing with back goes to cancelListener.
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    private String getRingtoneTypeName(int type) {
        // Maps a RingtoneManager type to its display name. Other values throw
        // IllegalArgumentException, so callers pass only the three types.
        int id;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    private void updateControls(boolean playing) {
        // Pause shows only when playing is true and the service holds this playlist; otherwise
        // play shows. Stop is not touched.
        boolean nowPlaying = (playing && isPlaybackActive());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (nowPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (nowPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isNewHtml(String address) {
        // True for any non-null address that differs from lastHtml; a null address is never new.
        return ((address != null) && !address.equals(lastHtml));
    }

    private boolean canWriteSettings() {
        // Before API 23 true is returned without a check. From 23 on, the system reports whether
        // the user granted write-settings.
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    private void requestRingtonePermission(final int type, final int index) {
        // This is the second step after write-settings and ensures WRITE_EXTERNAL_STORAGE, with a
        // rationale dialog when the system advises one. The pending fields stay set until the
        // result or a dismissal clears them.
        this.pendingPermissionType = type;
        this.pendingPermissionIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int btn) {
                        switch (btn) {
                            case DialogInterface.BUTTON_POSITIVE:
                                String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                // The request code is the pending type, which
                                // onRequestPermissionsResult maps back to a ringtone type.
                                ActivityCompat.requestPermissions(Radio97961.this, permissions, pendingPermissionType);
                                return;
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                                return;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlg) {
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                    }
                };
                Radio97961.this.showConfirmDialog(message, listener, cancelListener);
                return;
            }
            String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
            ActivityCompat.requestPermissions(this, permissions, type);
            return;
        }

        // With the permission already held, types 1, 2 and 3 set the ringtone, notification or
        // alarm sound at once; any other type does nothing.
        switch (type) {
            case 1:
                setRingtoneFromItem(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneFromItem(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.pendingPermissionType = -1;
        this.pendingPermissionIndex = -1;
    }

    private void requestWriteSettingsPermission(final int type, final int index) {
        // Records the pending action and offers the system write-settings page for this app's
        // package. The answer returns through onActivityResult, and declining or cancelling clears
        // the pending action.
        this.pendingPermissionType = type;
        this.pendingPermissionIndex = index;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int btn) {
                        switch (btn) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.ixlevan.usaflorida"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                                return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlg) {
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                    }
                });
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean isTelephonyAvailable() {
        // Telephony is assumed when the manager is unavailable. Only PHONE_TYPE_NONE counts as
        // having no phone.
        boolean available = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                available = false;
            }
        }
        return available;
    }

    private static String getEventName() {
        // Gives "radio_event".
        return "Radio".toLowerCase() + "_event";
    }


}

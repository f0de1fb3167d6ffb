/*
 * Shows a radio playlist in a list with play, pause and stop controls, and hands playback to
 * AudioService and offline copies to AudioCacheService. onCreate either builds the playlist
 * straight from resource arrays or asks Radio97958_PlaylistManager to load or expand it, and the
 * answer comes back as a local broadcast to PlaylistManagerReceiver. onStart binds both services
 * and registers the receivers, and onStop undoes all of it and saves the playlist. The playlist,
 * audioService and audioCacheService fields are shared by the connections, receivers, context
 * menu, dialogs and CacheSyncTask. Most playback actions and status updates apply only while
 * isPlayingThisPlaylist reports that the service holds this activity's list.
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
 * Activity to display embedded audio.
 */
public class Radio97958 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    // Constants
    private static final String LAST_BAD_7HTML = "LastBad7Html";
    /**
     * Keys for onSaveInstanceState; onCreate reads them back so the track info dialog, its text
     * and scroll offset, the refresh spinner and the title text survive a configuration change.
     */
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Extra keys shared with the intents sent to AudioService and the broadcasts it sends back; a
     * changed string breaks that exchange on both sides.
     */
    private static final String PLAY_INDEX = "com.ixlevan.usaflorida.extra.TRACK_INDEX";
    private static final String PLAYLIST_ID = "com.ixlevan.usaflorida.extra.PLAYLIST_ID";
    private static final String PLAYER_TYPE = "com.ixlevan.usaflorida.extra.PLAYER_TYPE";
    private static final String STATE = "com.ixlevan.usaflorida.extra.STATE";
    private static final String SEEK_POSITION = "com.ixlevan.usaflorida.extra.SEEK_POSITION";
    private static final String NOW_PLAYING_TEXT = "com.ixlevan.usaflorida.extra.NOW_PLAYING_TEXT";
    private static final String ERROR = "com.ixlevan.usaflorida.extra.ERROR_MESSAGE";
    private static final String STATUS_TEXT = "StatusText";
    /**
     * Name of the saved playlist file, passed in every load, save and expand request to the
     * playlist manager and in the reload intent built for download-and-play.
     */
    private static final String PLAYLIST_FILENAME = "Radio97958_playlist.json";

    /**
     * Written into audioService.playerType and into the PLAYER_TYPE extra before play, pause, stop
     * and bind requests, so the service is told the same player type every time.
     */
    private static final int AUDIO_TYPE_STREAM = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult to resume a
     * pending ringtone request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog; DIALOG_GETTING_TRACK_INFO is
     * the progress dialog that starts the metadata fetch, DIALOG_TRACK_INFO shows its result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Context menu groups
    private static final int CONTEXT_MENU_GROUP_SETTINGS = 1;
    /**
     * Groups 1 to 3 also serve as runtime-permission request codes: requestRingtonePermission
     * passes the group as the code and onRequestPermissionsResult maps it back to a
     * RingtoneManager type.
     */
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_ADD_TO_CACHE = 11;
    private static final int CONTEXT_MENU_GROUP_CACHE = 12;
    private static final int CONTEXT_MENU_GROUP_CACHE_STOP = 13;
    /**
     * onContextItemSelected acts on these groups when a selected item carries one of them;
     * onCreateItemContextMenu in this class adds only the info, ringtone, notification, alarm and
     * share groups.
     */
    private static final int CONTEXT_MENU_GROUP_PLAY = 14;
    private static final int CONTEXT_MENU_GROUP_DETAIL = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_UNLOAD = 18;
    private static final int CONTEXT_MENU_GROUP_REMOVE = 19;

    // Related activites
    private static boolean enabled = true;
    /**
     * One checker for all instances, asked by isParentReachable whether the parent screen can be
     * reached.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    // Member Variables
    private int toolbarColor;
    /**
     * Text last given to setTrackTitle, kept even when the title view is missing so
     * onSaveInstanceState can store it; the receiver compares it with the no_track string to
     * decide whether to clear it.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Set from the bindService result in onStart and again on connection; onStop unbinds only
     * while it is true.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Track info dialog contents: filled by fillTrackInfo, shown by onPrepareDialog, and saved and
     * restored with the instance state so a rotated dialog shows the same text and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being fetched. Set by the info menu choice and read by
     * onPrepareDialog; cleared by showTrackInfo, by cancelling the progress dialog and in
     * onDestroy. A non-null value at save time makes onCreate treat the fetch as still in
     * progress.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * isNewBadHtml compares live stream URLs against this; a stream with this URL is not queried
     * and gets empty track info instead. Only restored state assigns it in this class.
     */
    volatile String lastBadUrl;
    private boolean playlistExpandable;
    /**
     * True on a fresh launch that did not come from the notification. refreshList or
     * onServiceConnected consumes it once to start track 0, whichever sees both playlist and
     * service first.
     */
    private boolean autoPlayPending;
    private boolean inBackground;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * True when the refresh spinner should run but the refresh menu item did not yet exist;
     * onCreateOptionsMenu starts it once the item is created.
     */
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps the refresh item; set for expandable playlists.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheLoadState cacheLoadState;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 until onCreate resolves the station name. StationNames uses it for the fallback share
     * text.
     */
    int stationId = -1;
    /**
     * The ringtone request (context menu group and list position) waiting on a permission screen;
     * -1 in both means nothing is pending. Both are cleared on grant, denial or cancel.
     */
    private int permissionType = -1;
    private int permissionIndex = -1;
    /**
     * Read from the podcast preferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int textColor = 0xDFFFFFFF;
    private int iconColor = 0xDFFFFFFF;
    /**
     * serviceBound turns true in onServiceConnected; serviceBinding marks a bindService call whose
     * connection has not arrived yet, so onStart does not bind twice and onStop still unbinds a
     * pending bind.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * Whether the context menu gets a share entry and whether the toolbar keeps its share item.
     */
    private boolean shareContextEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Phase of the elapsed-time blink; each BlinkTimer tick shows the time when true and hides it
     * when false, then flips it.
     */
    private boolean timeBlinkOn = false;
    private final Handler handler = new Handler();
    /**
     * Display rotation captured at creation.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, read only on a fresh start; -1
     * means none, and it is reset to -1 after its one use.
     */
    private int autoPlayTrack = -1;

    /**
     * Service connection for AudioService
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // audioService comes from the binder's serviceRef and can be null; the calls below
            // check for that.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();

            serviceBound = true;

            updateNowPlaying();

            // Reconnecting to a service that is paused on this list restarts the elapsed-time
            // blink, since the paused broadcast may have been missed while unbound.
            if ((audioService != null) && (isPlayingThisPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinkHandler != null) {
                    blinkHandler.start();
                }
            }

            // An empty service list is given the activity's list. A service list that isSameAs
            // this one replaces the activity's list so both share one current index and state. Any
            // other service list is left alone, and the flags below are then tested against it.
            if ((playlist != null) && (audioService != null)) {
                Playlist serviceList = audioService.getPlaylist();
                if ((serviceList == null) || (serviceList.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = AUDIO_TYPE_STREAM;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(serviceList)) {
                    // Activity list is same as service
                    playlist = serviceList;
                    audioService.playerType = AUDIO_TYPE_STREAM;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }

                // A track index from the launch intent wins over the generic autoplay of track 0.
                // As in refreshList, playback is only started when the service is stopped,
                // or paused on a different list. Both flags are cleared so a later rebind does not
                // start playback again.
                boolean canAutoPlay = (audioService.isStopped() ||
                        ((audioService.isPaused()) && (!playlist.isSameAs(audioService.getPlaylist()))));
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
            // serviceBinding is not reset here, so onStart will not rebind until onStop clears
            // both flags.
            serviceBound = false;
            audioService = null;
        }
    };

    /**
     * Service connection for AudioCacheService
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The cache service is pointed at its working file and loads this screen's cache data
            // in the background. An existing adapter gets the service now; an adapter created
            // later gets it from refreshList.
            audioCacheService = (AudioCacheService) binder.serviceRef.get();

            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadInBackground("Radio97958_cache.dat");

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService(audioCacheService);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            audioCacheService = null;
            // Only the references are cleared; cacheBound stays set so onStop still unbinds.
            cacheLoadState = null;
        }
    };

    /**
     * Toggles the visibility of the elapsed time display.
     */
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Started on Paused and stopped on Playing, Stopped, Preparing and in onStop; the
            // callers that stop it set the time view visible so it is not left hidden mid-blink.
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
     * Reposts itself every 1000 ms while the service reports playing and stops on its own when it
     * does not. seekBar is looked up only on a Stopped broadcast and dropped in onStop, so the
     * second branch is the usual one.
     */
    private Runnable timeUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // Update on-screen seek bar position
                    int currentMsec = audioService.getPosition();
                    // A position of -1 means the service has none; the text then reads "0:00".
                    if (currentMsec != -1) {
                        seekBar.setProgress(currentMsec);

                        setTimeText(TimeFormatter.format(currentMsec));
                    } else {
                        seekBar.setProgress(currentMsec);

                        setTimeText("0:00");
                    }

                    // If still playing, update again in one second
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(timeUpdater, 1000);
                    }
                } else {
                    int currentMsec = audioService.getPosition();
                    if (currentMsec != -1) {
                        setTimeText(TimeFormatter.format(currentMsec));
                    } else {
                        setTimeText("0:00");
                    }

                    // If still playing, update again in one second
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(timeUpdater, 1000);
                    }
                }

            }
        }
    };

    /**
     * Called when an item of the playlist is clicked.
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Fills the context menu of the playlist item at the given position.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry uses the list position as its item id, which onContextItemSelected reads back
        // to find the item. The ringtone entry also needs a phone radio, because a ringtone cannot
        // be used without one.
        if ((playlist != null) && (playlist.isValidIndex(position))) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_GROUP_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(CONTEXT_MENU_GROUP_SETTINGS, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(CONTEXT_MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(CONTEXT_MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareContextEnabled) {
                menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Get the friendly name of the Activity for use in analytics tracking events.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        // Title resource reported to analytics; the click handlers also call it.
        return getString(R.string.Radio97958_activity_title);
    }

    /**
     * Returns the prefix for the analytics activity type ("Audio", "Gallery", etc.).
     * Analytics event names will include this prefix.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Returns the analytics event name for this activity type.
     */
    private static String getAnalyticsEventName() {
        // Gives "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Get string array from resources containing list of parent class names.
     *
     * @return String array containing list of parent class names.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * @return true if this activity is a detailed view showing an item from its parent list.
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Determine whether the parent of this activity is reachable.
     */
    @Override
    protected boolean isParentReachable() {
        // The "material" argument is passed to the shared parent checker unchanged.
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Check if toolbar is enabled.
     *
     * @return True if this class is using a toolbar.
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Called at the end of the "Set as Ringtone" process after the user was asked for
     * permission to edit settings.
     *
     * @param requestCode Request code from function call
     * @param resultCode  Identifier for why the result arrived
     * @param data        Intent that it can search for an Extra value
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the system write-settings screen. If writing is now allowed, the saved
        // request continues to the storage-permission step; otherwise it is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Permission was granted. Resume the ringtone configuration process.
                if ((permissionType != -1) && (permissionIndex != -1)) {
                    requestRingtonePermission(permissionType, permissionIndex);
                }
            } else {
                // Permission not granted. Clear pending variables.
                permissionType = -1;
                permissionIndex = -1;
            }
        }

        // The base class also sees every result, including this one.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                // Play button pressed
                if (audioService != null) {
                    // The service gets the activity's list before the play intent, so play starts
                    // the row the activity shows as current, or index 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = AUDIO_TYPE_STREAM;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra(PLAY_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra(PLAYER_TYPE, AUDIO_TYPE_STREAM);

                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                // Pause/resume button pressed
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                // Stop button pressed
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // When the service is playing this list, prev and next are sent to it. Otherwise
                // only the activity's current index moves and the list is redrawn, so a later play
                // press starts from the new row.
                if (isPlayingThisPlaylist()) {
                    // Skip to previous track
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    // Skip to next track
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL switches back to SEQUENTIAL; with no playlist the
                // current mode comes from getPlaylistMode.
                if (((playlist != null) ? playlist.shuffleMode : getPlaylistMode()) == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS to OFF. With no playlist the cycle starts
                // from OFF, so the first press selects ONE_TRACK.
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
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

    /**
     * Respond to context menu selections.
     *
     * @param item Menu item that was selected.
     * @return True if the context menu selection was handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the list position set in onCreateItemContextMenu. An id of -1 skips every group
        // and goes straight to the base class.
        boolean handled = false;
        int position = item.getItemId();

        if (position != -1) {
            switch (item.getGroupId()) {
                case CONTEXT_MENU_GROUP_SETTINGS:
                    // With write-settings access the request goes straight to the
                    // storage-permission step; without it the system screen is requested first and
                    // onActivityResult resumes from the stored type and position.
                    if (ringtoneEnabled) {
                        // Set the selected audio as the ringtone.
                        if (canWriteSettings()) {
                            requestRingtonePermission(CONTEXT_MENU_GROUP_SETTINGS, position);
                        } else {
                            // Remember the request so that we can complete it after the user grants permission.
                            requestWriteSettingsPermission(CONTEXT_MENU_GROUP_SETTINGS, position);
                        }
                    }
                    // The group counts as handled even when the feature is off, so the base class
                    // never gets these ids.
                    handled = true;
                    break;
                case CONTEXT_MENU_GROUP_NOTIFICATION:
                    if (notificationEnabled) {
                        // Set the selected audio as the sound for notifications.
                        if (canWriteSettings()) {
                            requestRingtonePermission(CONTEXT_MENU_GROUP_NOTIFICATION, position);
                        } else {
                            // Remember the request so that we can complete it after the user grants permission.
                            requestWriteSettingsPermission(CONTEXT_MENU_GROUP_NOTIFICATION, position);
                        }
                    }
                    handled = true;
                    break;
                case CONTEXT_MENU_GROUP_ALARM:
                    if (alarmEnabled) {
                        // Set the selected audio as the sound for alarms.
                        if (canWriteSettings()) {
                            requestRingtonePermission(CONTEXT_MENU_GROUP_ALARM, position);
                        } else {
                            // Remember the request so that we can complete it after the user grants permission.
                            requestWriteSettingsPermission(CONTEXT_MENU_GROUP_ALARM, position);
                        }
                    }
                    handled = true;
                    break;
                case CONTEXT_MENU_GROUP_SHARE:
                    if (shareContextEnabled) {
                        // Share text comes from describeItem; an item with neither title nor URI
                        // gets the listening_to text with the station name.
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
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
                    handled = true;
                    break;
                case CONTEXT_MENU_GROUP_INFO: {
                    // Only the item is stored here; showDialog leads to onPrepareDialog, which
                    // starts the metadata fetch for pendingTrackItem.
                    AudioItem info = (playlist != null) ? playlist.getItem(position) : null;
                    if (info != null) {
                        pendingTrackItem = info;

                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                    handled = true;
                    break;
                }
                case CONTEXT_MENU_GROUP_PLAY:
                case CONTEXT_MENU_GROUP_DETAIL:
                    handled = true;
                    playTrack(position);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case CONTEXT_MENU_GROUP_PAUSE:
                    if ((audioService != null) && (playlist != null)) {
                        // Pause acts only when the chosen row is the current item of the list the
                        // service is playing.
                        boolean itemActionable = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
                        if (itemActionable) {
                            audioService.playerType = AUDIO_TYPE_STREAM;
                            audioService.setAutoPlay(false);

                            Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pause);
                        }
                    }
                    handled = true;
                    break;
                case CONTEXT_MENU_GROUP_STOP:
                    if ((audioService != null) && (playlist != null)) {
                        // Stop uses the same test as pause: the chosen row must be the service's
                        // current item on this list.
                        boolean itemActionable = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
                        if (itemActionable) {
                            audioService.playerType = AUDIO_TYPE_STREAM;
                            audioService.setAutoPlay(false);

                            Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stop);
                        }
                    }
                    handled = true;
                    break;
                case CONTEXT_MENU_GROUP_UNLOAD:
                    if ((audioService != null) && (playlist != null)) {
                        // If the row is the service's current item the player is reset and the
                        // cache entry is set to 0 with setEntryInt; any other row only has its
                        // cache entry set, which needs a bound cache service. The list is redrawn
                        // when either happened.
                        boolean actionNeeded = false;

                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = AUDIO_TYPE_STREAM;
                            audioService.setAutoPlay(false);
                            audioService.reset();
                            if (audioCacheService != null) {
                                audioCacheService.setEntryInt(playlist.getUri(position), 0);
                            }
                            actionNeeded = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setEntryInt(playlist.getUri(position), 0);
                            actionNeeded = true;
                        }

                        if (actionNeeded) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                case CONTEXT_MENU_GROUP_ADD_TO_CACHE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        // Only remote items that are not live streams can be downloaded. The play
                        // PendingIntent carries the position, playlist id, manager prefix, title
                        // and a nested PendingIntent that reloads the saved playlist file; each
                        // gets its own IdGenerator request code so the two PendingIntents stay
                        // distinct.
                        if ((audioItem != null) && (audioItem.isRemote()) && (!audioItem.type.isLiveStream())) {
                            int requestCode = IdGenerator.next();
                            Playlist mPlaylist = playlist;
                            String title = audioItem.title;

                            Intent playIntent = new Intent("com.ixlevan.usaflorida.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra(PLAY_INDEX, position);     // Index of item to be played
                            playIntent.putExtra(PLAYER_TYPE, AUDIO_TYPE_STREAM);
                            if (mPlaylist != null) {
                                playIntent.putExtra(PLAYLIST_ID, mPlaylist.id);
                            }
                            playIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYLIST_MANAGER_PREFIX", Radio97958_PlaylistManager.getActionPrefix());
                            if ((title != null) && (!title.isEmpty())) {
                                playIntent.putExtra("com.ixlevan.usaflorida.extra.TITLE", title);
                            }

                            Intent loadIntent = Radio97958_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            playIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent intent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (intent != null) {
                                // Download this audio and play it afterwards.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, true, intent);
                                } else {
                                    Intent download = new Intent("com.ixlevan.usaflorida.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    download.putExtra("com.ixlevan.usaflorida.extra.FROM_URI", audioItem.uri);
                                    download.putExtra("com.ixlevan.usaflorida.extra.AUTOPLAY", true);
                                    download.putExtra("com.ixlevan.usaflorida.extra.AUTOPLAY_INTENT", intent);
                                    startService(download);
                                }

                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                // Unable to create intent
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    handled = true;
                    break;
                case CONTEXT_MENU_GROUP_CACHE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        // Same filter as download-and-play, but the download is started without a
                        // play intent.
                        if ((audioItem != null) && (audioItem.isRemote()) && (!audioItem.type.isLiveStream())) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri);
                            } else {
                                Intent download = new Intent("com.ixlevan.usaflorida.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                download.putExtra("com.ixlevan.usaflorida.extra.FROM_URI", audioItem.uri);
                                download.putExtra("com.ixlevan.usaflorida.extra.AUTOPLAY", false);
                                startService(download);
                            }
                        }
                    }
                    handled = true;
                    break;
                case CONTEXT_MENU_GROUP_CACHE_STOP:
                    // Cancelling a download needs the bound cache service; without it nothing
                    // happens.
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    handled = true;
                    break;
                case CONTEXT_MENU_GROUP_REMOVE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Deleting works bound or unbound: directly through the service, or
                            // with a DELETE intent that starts it.
                            if (audioCacheService == null) {
                                Intent delete = new Intent("com.ixlevan.usaflorida.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                delete.putExtra("com.ixlevan.usaflorida.extra.FROM_URI", audioItem.uri);
                                startService(delete);
                            } else {
                                audioCacheService.deleteEntry(audioItem.uri);
                            }
                        }
                    }
                    handled = true;
                    break;
                default:
                    break;
            }
        }

        // Items outside these groups, or with id -1, go to the base class.
        if (!handled) {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Called when the activity is first created.
     *
     * @param savedInstanceState If the activity is being re-initialized after previously being shut down then this Bundle
     *                           contains the data it most recently supplied in onSaveInstanceState(Bundle). Otherwise it is null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers the receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio97958_activity_title);

        // The controls layout is inflated into the stub; if inflation gives no view the stub is
        // hidden.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(-1);

            View view = viewStub.inflate();
            if (view == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // The button fields start null, so these lookups run here; later code looks them up again
        // only if still null.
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

        // Initialize playlist
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The layout must contain R.id.recycler; later code calls recyclerView without a null
        // check.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // stationId starts at -1, so a fresh instance takes the default station id.
        if (stationId == -1) {
            stationId = StationNames.getDefaultId(this);
        }

        // Restore saved state
        boolean progressTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadUrl = savedInstanceState.getString(LAST_BAD_7HTML);
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            // True when a track info dialog was open or a metadata fetch was running before the
            // restart.
            progressTrackInfo = showingTrackInfo || (pendingTrackItem != null);
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            // The title text is restored before any service update arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        // Handle Intent data
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // A recreated activity ignores the extra, so a rotation does not start the track
            // again. Launches from the notification leave autoPlayPending false so the current
            // playback is not restarted.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = ((savedInstanceState == null) && (!fromNotification));

        // When the playlist manager is idle, an expandable playlist is loaded from its saved file
        // and arrives by broadcast; a fixed playlist is built from the resource arrays and shown
        // at once. When the manager is busy, its broadcast will deliver the list, and the spinner
        // is shown if it is expanding.
        if (!Radio97958_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio97958_track_types, R.array.Radio97958_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // One day, unless the track info dialog is being restored
                long maxAge = ((!showingTrackInfo) && (!progressTrackInfo)) ? 86400000L : 0L;

                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio97958/radio_playlist_42";
                // The tracks come from four parallel resource arrays: files, titles, descriptions
                // and types.
                Playlist.PlaylistExpander tracksExpander = expander.addTracks(this, R.array.Radio97958_track_files, R.array.Radio97958_track_titles, R.array.Radio97958_track_descriptions, R.array.Radio97958_track_types);
                tracksExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksExpander.shuffleMode = getPlaylistMode();
                tracksExpander.repeatMode = Playlist.RepeatMode.OFF;
                tracksExpander.ownerClassName = getClass().getName();

                playlist = tracksExpander.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio97958_track_types, R.array.Radio97958_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Set progress indicator if we're currently expanding playlist
            if (Radio97958_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Use media volume control to control volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show Ad
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Rotation of the default display at creation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 selects the toolbar theme's text color.
        applyToolbarColors(-1);
    }

    /**
     * OK and Cancel share one listener that switches on the button; dismissing with back or
     * outside goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Set the colors for the music controls.
     *
     * @param color The new color value, or -1 to use the default color from the theme.
     */
    private void applyToolbarColors(int color) {
        // color -1 takes the theme text color when a toolbar theme exists; with no theme,
        // textColor keeps its previous value (initially 0xDFFFFFFF). Any other color is used as
        // given.
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (color == -1) {
            if (toolbarTheme != 0) {
                // Use the default color for the primary theme.
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                textColor = color;
            }
        } else {
            textColor = color;
        }

        iconColor = textColor;
        if (toolbarTheme != 0) {
            iconColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), textColor);
        }

        // The play, pause and stop icons and the two text views all get textColor.
        ImageView view = (ImageView) this.findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) this.findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(textColor);
        }

        textView = (TextView) this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(textColor);
        }

        view = (ImageView) this.findViewById(R.id.stop);
        if (view != null) {
            view.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Set the ringtone having the specified index within the list.
     *
     * @param index        Index of the item within the list. Index of first item is 0.
     * @param ringtoneType Specifies what type of setting to change: a ringtone,
     *                     notification sound, or alarm. Allowed values are the RingtoneManager.TYPE_*
     *                     constants.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        // Checked in order: external storage mounted, playlist present, valid item, not a live
        // stream, and a phone radio when the type is a ringtone. Only then does SetRingtoneService
        // get the item, the asset folder and the RingtoneManager type.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if ((!hasTelephony()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.ixlevan.usaflorida.SetRingtoneService.AUDIO_ITEM", item);            // The audio
                        ringtoneIntent.putExtra("com.ixlevan.usaflorida.SetRingtoneService.AUDIO_FOLDER", playlist.folder); // The audio asset folder
                        ringtoneIntent.putExtra("com.ixlevan.usaflorida.SetRingtoneService.RINGTONE_TYPE", ringtoneType);   // The RingtoneManager.TYPE_*

                        startService(ringtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTimeText(String text) {
        // The view is looked up once and kept; onStop does not reset this field.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) this.findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even if the view is missing, so the saved state still holds the
        // latest text.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * The activity's current index moves first, so the row changes even without a service. A
     * pending bind uses the same play intent and returns; the title and time are then refreshed by
     * onServiceConnected. Clearing trackTitleView makes updateNowPlaying fetch the new now-playing
     * text.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = AUDIO_TYPE_STREAM;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra(PLAY_INDEX, index);     // Index of item to be played
            startService(playIntent);

            trackTitleView = null;

            if (!serviceBound) {
                serviceBinding = true;

                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updateNowPlaying();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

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
                // Takes RingtoneManager types only; context menu groups must be mapped first, as
                // requestRingtonePermission does.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(nameId);
    }

    private static boolean isExternalStorageMounted() {
        // True only in the MEDIA_MOUNTED state; read-only or removed storage count as unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds the share text for the given item.
     */
    private String describeItem(AudioItem item) {
        String text = "";

        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                // Missing parts are skipped in the brackets. Title "T" with artist "A" and year
                // "Y" gives "T (A, Y)"; album "B" and year "Y" give "T (B, Y)"; year alone gives
                // "T (Y)"; no artist, album or year leaves "T".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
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
                    title = details + ")";
                }

                if (item.isRemote()) {
                    // title is non-empty here, so a remote item gives "T (A, Y) " followed by its
                    // URI.
                    text = ((title.length() > 0) ? title + " " : title) + item.uri;
                } else {
                    text = title;
                }
            } else {
                String url = item.uri;
                if ((url != null) && (url.length() > 0)) {
                    text = item.uri;
                }
            }
        }

        // The result is wrapped in the listening_to format unless the text is empty.
        return (text.length() > 0) ? getString(R.string.listening_to, text) : text;
    }

    /**
     * Shows the track info dialog for the given item.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        // Can be called from a fetch callback. Task and pending item are cleared at once; the
        // dialog work is posted to the handler, created with the activity, which swaps the
        // progress dialog for the info dialog with the scroll at the top.
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Copies the item and stream details into the track info fields.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo2 info) {
        String shoutcastText;

        // Null or the shared TrackInfo2.empty() instance gives only the item title and an empty
        // server block, which hides that section. Otherwise the song title follows two line
        // separators, and the server block lists status, listeners, peak, maximum and bitrate one
        // per line.
        if ((info != null) && (info != TrackInfo2.empty())) {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = (info.getSongTitle().length() > 0) ? item.title + newline + newline + info.getSongTitle() : item.title;
            shoutcastText = getString((info.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + newline
                    + getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))
                    + newline
                    + getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))
                    + newline
                    + getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))
                    + newline
                    + getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }

        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are set empty, so onPrepareDialog hides those sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private boolean cachedFileExists(String fileName) {
        // Needs a bound cache service and a non-empty file name before checking the local file.
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getLocalPath(fileName)).exists();
    }

    /**
     * Hands the given playlist to the audio service, carrying over the service's current track.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // A service list that is another object and not isSameAs the new list is left alone.
        // Otherwise the service's current track is carried over: its current index if that still
        // points at the service's item, else the item's position by match and then by URI. The
        // playback state is copied, and the service gets the new list.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || (!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            index = newPlaylist.indexOf(serviceItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            // No current service item means no index to carry over, so the new
                            // list keeps its own.
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = AUDIO_TYPE_STREAM;
        }
    }

    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            // One Toast is reused, so quick repeated toggles replace the text instead of queuing
            // messages.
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
     * The mode goes to both the activity's list and the service's list, which may be separate
     * objects, and is stored under "PLAYLIST_MODE" in the shared audio preferences.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences preferences = getPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * The service gets the mode through setRepeatMode, and it is stored under "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences preferences = getPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause is shown only while playing and while the service holds this list; otherwise play
        // is shown, even if another list is playing.
        boolean showPause = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    private boolean canWriteSettings() {
        // Before API 23 no runtime grant is needed, so writing counts as allowed.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as
        // none.
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Restore the previously saved position of the list.
     */
    private void restoreListPosition() {
        // Uses the activity's private preferences; the default is the top of the list.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Save the current position of the list for later restoration.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // When no row is fully visible, position 0 is stored.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // The playback state name and current index are stored with the scroll
                        // position.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void updateNowPlaying() {
        // Does nothing unless the service holds this list. The title is read from the service only
        // when trackTitleView was cleared by playTrack or onStop. The updater is removed before it
        // is posted, so two one-second loops never run at once.
        if ((audioService != null) && (isPlayingThisPlaylist())) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int currentMsec = audioService.getPosition();
                if (currentMsec != -1) {
                    setTimeText(TimeFormatter.format(currentMsec));
                } else {
                    setTimeText("0:00");
                }

                if ((audioService.isPlaying()) && (timeCurrentView != null)) {
                    timeCurrentView.removeCallbacks(timeUpdater);
                    timeCurrentView.postDelayed(timeUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Handles receiving status updates from audio playback service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about a list other than the one shown are ignored.
            if (!isPlayingThisPlaylist()) {
                // Messages are not from the playlist currently being shown in this activity
                return;
            }

            if ("com.ixlevan.usaflorida.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra(STATE);
                intent.getIntExtra(PLAYER_TYPE, 0);

                // The state extra must name a PlaybackState constant, which valueOf requires.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);

                        if ((blinkHandler != null) && (timeCurrentView != null)) {
                            blinkHandler.stop();

                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        updatePlayPauseButtons(false);

                        if ((blinkHandler != null) && (timeCurrentView != null)) {
                            blinkHandler.stop();

                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // Stopped clears the title unless it already shows the no_track text.
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if ((blinkHandler != null) && (timeCurrentView != null)) {
                            blinkHandler.stop();

                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkHandler != null) {
                            blinkHandler.start();
                        }
                        break;
                    default:
                        break;
                }

                // Each state change starts a fresh CacheSyncTask and cancels the previous one, so
                // row cache states follow the playback state.
                if (audioCacheService != null) {
                    if (cacheSyncTask != null) {
                        cacheSyncTask.cancel(true);
                    }
                    cacheSyncTask = new CacheSyncTask();
                    cacheSyncTask.activity = Radio97958.this;
                    cacheSyncTask.execute();
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlevan.usaflorida.broadcast.POSITION_CHANGED".equals(action)) {
                // Update seek bar position and elapsed time display
                if (seekBar != null) {
                    int position = intent.getIntExtra(SEEK_POSITION, 0);
                    seekBar.setProgress(position);

                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra(SEEK_POSITION, 0);

                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.ixlevan.usaflorida.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra(NOW_PLAYING_TEXT);
                if ((text != null) && (text.length() != 0)) {
                    // Non-empty text is blanked while the service is stopped, unless the title
                    // shows no_track; empty or missing text becomes no_track.
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                        // Don't change stopped message
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            } else if (!"com.ixlevan.usaflorida.broadcast.TRACK_CHANGED".equals(action)
                    && "com.ixlevan.usaflorida.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra(ERROR);
                if (errorText != null) {
                    setTrackTitle(errorText);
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
     * Handles receiving broadcasts from ringtone service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.ixlevan.usaflorida.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ixlevan.usaflorida.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles receiving broadcasts from the playlist manager service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // setService is computed before the list is replaced, so it tests the service against
            // the old list. The loaded list gets repeat OFF and the getPlaylistMode order, is
            // synced, shown and saved, and then the blink is restored if the service is paused on
            // it.
            if ("com.ixlevan.usaflorida.Radio97958.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean setService = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode orderMode = getPlaylistMode();

                Playlist loaded = Radio97958_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = orderMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    savePlaylist();

                    if (setService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AUDIO_TYPE_STREAM;
                    }

                    updateNowPlaying();

                    if ((audioService != null) && (isPlayingThisPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinkHandler != null) {
                            blinkHandler.start();
                        }
                    }
                }
            } else if ("com.ixlevan.usaflorida.Radio97958.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist if the saved one was not found
                expandPlaylist();
            } else if ("com.ixlevan.usaflorida.Radio97958.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as the loaded case without the save, because the expand request asked
                // the manager to save afterwards; the spinner stops either way.
                boolean setService = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode orderMode = getPlaylistMode();

                Playlist loaded = Radio97958_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = orderMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    if (setService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AUDIO_TYPE_STREAM;
                    }
                }

                hideRefreshAction();
            } else if (!"com.ixlevan.usaflorida.Radio97958.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ixlevan.usaflorida.Radio97958.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an ERROR_EXPANDING status matters here, and it stops the spinner.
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

    /**
     * The adapter is created once, with the cache service, and later only gets the new list. The
     * autoplay rules match onServiceConnected; without a service both flags stay set and the
     * connection handles them. Example: service paused on this list, so nothing starts, but the
     * flags are still cleared.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio97958);
            adapter.setCacheService(audioCacheService);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean useNewList = playlist.isSameAs(audioService.getPlaylist());
                // Playback is only started when the service is stopped, or paused on a different
                // list. A service paused on this same list is left paused so the user's pause is
                // kept.
                if ((audioService.isStopped() || ((audioService.isPaused()) && (!useNewList)))) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Returning here leaves autoPlayPending false, as it already was.
                if (!autoPlayPending) {
                    return;
                }
                boolean useNewList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || ((audioService.isPaused()) && (!useNewList))) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling only acts while a fetch task exists; it stops the task and drops the
                // dialog so the next fetch builds a new one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is pinned to the toolbar with its share icon, or removed when sharing is
        // off.
        if (shareMenuEnabled) {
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

        // refreshMenuItem is only set here; if a spinner was requested before the menu existed, it
        // starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshSpinning) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class overload receives the inflater and the menu with false as its flag.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * With the menu item present the spinner starts and refreshSpinning becomes false; without it
     * refreshSpinning becomes true, so onCreateOptionsMenu starts it later.
     */
    private void showRefreshAction() {
        boolean itemUnavailable = false;

        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            // Remember to start the progress once the menu item exists
            itemUnavailable = true;
        }
        refreshSpinning = itemUnavailable;
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Also cancels a deferred start that was waiting for the menu item.
        refreshSpinning = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Show Ad
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Clean up track info dialog
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);

            trackInfoTask = null;
        }
        pendingTrackItem = null;

        // Cleared so no late callback calls a service through a destroyed activity.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.refresh:
                // Expand playlist
                saveListPosition();

                // The list position is saved first, so refreshList can scroll back to it after the
                // expanded list arrives.
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share: {
                String text = "";

                // A service track gives the listening_to text with its now-playing text, followed
                // by the URI for remote items. Otherwise the activity's current item is described.
                // An empty result falls back to the station name.
                if ((audioService != null) && (audioService.hasTrack())) {
                    String title = audioService.getNowPlayingText();

                    if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            if (text.length() > 0) {
                                text += " ";
                            }

                            text += currentItem.uri;
                        }
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    text = describeItem(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, StationNames.getName(this, stationId));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);

                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop:
                // Stop playback
                if (audioService != null) {
                    Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stop);
                }
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                // handled stays false for the shuffle items, so the base class also gets them.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // The repeat items are handled only with a playlist; without one they go to the
                // base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            default:
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onPause() {
        super.onPause();

        // The position is saved on every pause, so returning to the screen scrolls back to it.
        saveListPosition();

        inBackground = false;
    }

    /**
     * Requests permission to change system settings from the user.
     *
     * @param ringtoneType The type of sound to change: notification, ringtone, alarm, etc.
     * @param index        The index of the audio file in the list.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int index) {
        // The request is stored before asking; OK opens the system write-settings screen for this
        // package, and onActivityResult continues from there. Cancel, back or outside clears it.
        permissionType = ringtoneType;
        permissionIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        permissionIntent.setData(Uri.parse("package:com.ixlevan.usaflorida"));
                        Radio97958.this.startActivityForResult(permissionIntent, REQUEST_WRITE_SETTINGS);
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        // Clear request because user did not allow it
                        permissionType = -1;
                        permissionIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Clear request because user did not allow it
                permissionType = -1;
                permissionIndex = -1;
            }
        });
    }

    /**
     * Requests permission to save a ringtone from the user.
     *
     * @param ringtoneType The type of sound to change: notification, ringtone, alarm, etc.
     * @param index        The index of the audio file in the list.
     */
    private void requestRingtonePermission(int ringtoneType, int index) {
        // Without storage access a rationale dialog or the system prompt is shown, with the group
        // as request code, and onRequestPermissionsResult uses the stored position. With access
        // the group is mapped to its RingtoneManager type and the request is completed and
        // cleared.
        permissionType = ringtoneType;
        permissionIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio97958.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionType);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                // Clear request because user did not allow it
                                permissionType = -1;
                                permissionIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Clear request because user did not allow it
                        permissionType = -1;
                        permissionIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else {
            switch (ringtoneType) {
                case CONTEXT_MENU_GROUP_SETTINGS:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_MENU_GROUP_NOTIFICATION:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_MENU_GROUP_ALARM:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // Clear the completed request
            permissionType = -1;
            permissionIndex = -1;
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each section is shown only when its text is non-empty; an empty title shows the
        // track_has_no_title text instead.
        if (id == DIALOG_TRACK_INFO) {
            if ((showingTrackInfo) && (trackInfoView != null)) {
                TextView textView;
                View heading;
                View line;

                // Title
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // Artist
                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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

                // Album
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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

                // Year
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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

                // Shoutcast
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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

                // Description
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the new description text is laid
                        // out.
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
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Chooses the metadata source. Streams are queried over the network unless the URL
            // equals lastBadUrl. Packaged assets are read through a file descriptor. Other
            // on-demand items are fetched by URL.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        pendingTrackItem = item;

                        // The stream query's listener reports back for this item; its result is
                        // expected to come back through showTrackInfo.
                        StreamInfoTask task = new StreamInfoTask(new Radio97958StreamInfoListener(this, item));
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        // Server already reported as offline
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    // Metadata query for an on-demand item
                    pendingTrackItem = item;

                    TrackInfoCallback callback = new Radio97958TrackInfoCallback(this, item);

                    // Assets are opened under the playlist folder when one is set: folder "f" and
                    // URI "a.mp3" open "f/a.mp3".
                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(callback);
                        trackInfoTask = task;

                        try {
                            String url = item.uri;
                            String assetFolder = (playlist != null) ? playlist.folder : null;
                            String assetName;

                            if ((assetFolder != null) && (!"".equals(assetFolder))) {
                                assetName = assetFolder + "/" + url;
                            } else {
                                assetName = url;
                            }

                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                        } catch (IOException e) {
                            // A missing asset still ends in the info dialog, with empty track
                            // info.
                            e.printStackTrace();

                            trackInfoTask = null;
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
                        StreamMetadataTask task = new StreamMetadataTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // Nothing to query, close the progress dialog
                if (handler != null) {
                    // Without a pending item the error runnable closes the progress dialog.
                    handler.post(new Radio97958ErrorRunnable(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    private boolean isNewBadHtml(String url) {
        // A null URL is never new, so a live stream without a URL gets empty track info.
        boolean newBadHtml = ((url != null) && (!url.equals(lastBadUrl)));

        return newBadHtml;
    }

    private SharedPreferences getPreferences() {
        // A preferences file shared by name with other audio screens for the shuffle and repeat
        // modes, apart from the activity's own list-position preferences.
        return this.getSharedPreferences("com.ixlevan.usaflorida.AudioActivity", Context.MODE_PRIVATE);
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

    private void expandPlaylist() {
        // The manager is seeded with a playlist that has no tracks but holds the path, modes and
        // owner class, and the intent carries the resource ids for the tracks. It saves the result
        // itself and answers with PLAYLIST_EXPANDED.
        Intent intent = new Intent("com.ixlevan.usaflorida.Radio97958.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio97958_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio97958/radio_playlist_42";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        Radio97958_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILES_RES_ID", R.array.Radio97958_track_files);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio97958_track_titles);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio97958_track_descriptions);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio97958_track_types);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshAction();
    }

    /**
     * Only true when both exist and isSameAs reports equal lists. Most playback actions depend on
     * this check.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()));
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return to the screen, an expanded but unsaved list is expanded again and a saved one
        // is loaded with the one-day age limit.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio97958_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        inBackground = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // key is absent and onCreate restores 0.
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable(GETTING_TRACK_INFO, pendingTrackItem);
        }
        savedInstanceState.putString(LAST_BAD_7HTML, lastBadUrl);
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

        if ((showingTrackInfo) && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();

                savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        savedInstanceState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshSpinning);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Called with the result of the WRITE_EXTERNAL_STORAGE permission request.
     *
     * @param requestCode  The context menu group of the pending request.
     * @param permissions  A list of the permissions requested.
     * @param grantResults A list of the results for each permission requested.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes are context menu groups. A grant sets the stored position as that type of
        // sound; other codes go to the base class. The pending request is cleared either way.
        switch (requestCode) {
            case CONTEXT_MENU_GROUP_SETTINGS:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case CONTEXT_MENU_GROUP_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case CONTEXT_MENU_GROUP_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                // Pass result to the base class
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Clear the request
        permissionType = -1;
        permissionIndex = -1;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The audio service is bound only when neither bound nor binding, and the cache service
        // only when not bound, so a restart does not leave duplicate connections.
        playerType = PodcastPreferences.getPlayerType(this);

        if ((!serviceBound) && (!serviceBinding)) {
            serviceBinding = true;

            // Bind to audio playback service
            Intent bindIntent = new Intent("com.ixlevan.usaflorida.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra(PLAYER_TYPE, AUDIO_TYPE_STREAM);
            bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // BroadcastReceiver for audio service
        if (audioReceiver == null) {
            // Each receiver is created and registered only when its field is null, which onStop
            // restores, so every start pairs with one unregister.
            IntentFilter audioFilter = new IntentFilter("com.ixlevan.usaflorida.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.ixlevan.usaflorida.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.ixlevan.usaflorida.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.ixlevan.usaflorida.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.ixlevan.usaflorida.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }

        // BroadcastReceiver for ringtone service
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.ixlevan.usaflorida.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.ixlevan.usaflorida.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        // BroadcastReceiver for playlist service
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.ixlevan.usaflorida.Radio97958.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.ixlevan.usaflorida.Radio97958.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.ixlevan.usaflorida.Radio97958.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.ixlevan.usaflorida.Radio97958.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.ixlevan.usaflorida.Radio97958.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Shows the current state at once; a service that is not yet connected is handled again by
        // onServiceConnected.
        updateNowPlaying();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving or expanding it.
        if (playlistExpandable) {
            if (!Radio97958_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The connection is unbound once bound, also while the bind is still pending.
        // serviceBinding is reset with serviceBound here.
        if ((serviceBound) || (serviceBinding)) {
            unbindService(audioConnection);

            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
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

        if (blinkHandler != null) {
            blinkHandler.stop();
        }
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(timeUpdater);
        }

        // Views cached for the title and seek bar are dropped, so they are looked up again after
        // the next start.
        trackTitleView = null;

        seekBar = null;

        // Also clears a deferred spinner request.
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int titleColor) {
        // -1 means no background color, which leaves the controls unchanged; the title color goes
        // to applyToolbarColors, where -1 means the theme color.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent("com.ixlevan.usaflorida.Radio97958.PlaylistManager.action.SAVE", null, this, Radio97958_PlaylistManager.class);
        saveIntent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        // The list reaches the manager through its static current playlist, which is set before
        // the SAVE intent is sent.
        Radio97958_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void loadPlaylist(long maxAge) {
        // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
        // receiver expand the playlist.
        Intent intent = new Intent("com.ixlevan.usaflorida.Radio97958.PlaylistManager.action.LOAD", null, this, Radio97958_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    @Override
    protected void setContentView() {
        // The layout must hold the ids looked up in onCreate, such as recycler, music_controls and
        // contentAdLayout.
        setContentView(R.layout.audio_main);
    }

    /**
     * Brings the cache states of the playlist items in line with the files on disk and the
     * playback state of the audio service.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; the background pass reads the activity's playlist and
         * services through it.
         */
        Radio97958 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // With the audio service bound, cache flags are checked against the files on disk,
            // queued downloads are started, and the current item's status follows the player.
            // Without it only the flags and downloaded states are checked. The result says whether
            // anything changed.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            if ((currentPlaylist != null) && (activity.audioCacheService != null)) {
                boolean storageReady = true;
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                AudioService currentService = activity.audioService;

                if (currentService != null) {
                    boolean playingThisList = currentPlaylist.isSameAs(currentService.getPlaylist());
                    // When the service plays another list, the current item is AudioItem.empty(),
                    // so no row of this list counts as current.
                    AudioItem currentItem = playingThisList ? currentService.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();
                    changed = false;

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);

                            if (activity.audioCacheService.isLoaded(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // A keep-offline entry loses that flag when its file is gone. An
                                // entry that still has its file is left as is.
                                if (cacheItem.pinned) {
                                    if (!(storageReady && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setEntryFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setEntryFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;
                                // Queued remote, non-live items start downloading when the network
                                // allows it; a PLAYING or STREAMING entry that is not the current
                                // item of this list becomes STOPPED.
                                if (downloadAllowed && (status == CacheItem.CacheState.QUEUED)) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if (((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING))
                                        && (!playingThisList || !isCurrent)) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            if (playingThisList && isCurrent) {
                                CacheItem.CacheState newStatus;
                                // The current item becomes STREAMING or PLAYING while the player
                                // plays, or PAUSED while paused; any other player state skips it
                                // unchanged.
                                if (currentService.isPlaying()) {
                                    if (currentService.isStreaming()) {
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!currentService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setStatus(url, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int count = currentPlaylist.size();
                    changed = false;

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.isLoaded(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // Same file checks as the branch above, without the playback
                                // states.
                                if (cacheItem.pinned) {
                                    if (storageReady && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setEntryFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setEntryFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The list is redrawn only when the pass changed something and was not cancelled.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}

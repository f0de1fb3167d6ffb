/*
 * Shows a station's playlist and drives playback through a bound AudioService, with per-track
 * cache state from a bound AudioCacheService. The playlist is built from resource arrays in
 * onCreate or, when those arrays make it expandable, loaded, expanded and saved by
 * Radio97951_PlaylistManager, which reports back through local broadcasts. onStart binds both
 * services and registers three receivers; onStop saves, unbinds, unregisters and stops timers. The
 * playlist, audioService and audioCacheService fields are shared by the connections, receivers,
 * menu handlers and CacheSyncTask. Ringtone requests pass write-settings and storage-permission
 * checks before SetRingtoneService starts; track info loads behind dialog 3 and shows in dialog 2.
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
 * Acts as its own click listener for the transport buttons and as the item-click and context-menu
 * listener for PlaylistAdapter rows. In context menus the menu item id carries the track index and
 * the group id carries the action, so onCreateItemContextMenu and onContextItemSelected must agree
 * on the group numbers.
 */
public class Radio97951 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Returned as the analytics activity type; getEventName lowercases it and appends a suffix,
     * giving "radio_event".
     */
    private static final String ACTIVITY_TYPE = "Radio";

    /**
     * One file name is shared by the load, save and expand requests sent to the playlist manager,
     * so all three operate on the same stored playlist.
     */
    private static final String PLAYLIST_FILE = "Radio97951_playlist.json";
    /**
     * Passed to the cache service's background load once the cache connection is made.
     */
    private static final String AUDIO_CACHE_FILE = "Radio97951_cache.dat";
    /**
     * Set as the expander's path both when the playlist is built locally in onCreate and when
     * expandPlaylist asks the manager to expand it.
     */
    private static final String RESOURCE_PATH = "Radio97951/radio_playlist_36";
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, which fits easily in an int; it is sent as the
     * max-age extra of a scheduled load, except that onCreate sends 0 while track info is pending
     * or showing.
     */
    private static final int PLAYLIST_LIFETIME_MILLISECS = 1000 * 60 * 60 * 24;
    /**
     * Row layout handed to PlaylistAdapter when refreshList creates the adapter.
     */
    private static final int AUDIO_LIST_ROW_LAYOUT_ID = R.layout.audio_list_row_radio97951;

    private static boolean enabled = true;
    /**
     * True when Playlist.isExpandable reports that the track arrays need the manager service; it
     * decides between local building and manager loading, whether the playlist is saved on onStop,
     * and it survives recreation through the saved state.
     */
    private boolean playlistExpandable;
    /**
     * Static, so one checker serves every instance of this screen; isParentReachable delegates to
     * it.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private boolean retainingConfig;
    private int toolbarColor;
    /**
     * Starts at -1 and is replaced in onCreate by the default station id; share actions use it to
     * name the station when no track text is available.
     */
    int stationId = -1;
    /**
     * Mirror of the last text given to setTrackTitle, kept even when the view is missing so it can
     * be saved, restored and compared with the no_track string.
     */
    private String statusText;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set only while the options menu contains the refresh item; null means any refresh animation
     * request must wait in progressStartPending.
     */
    private MenuItem refreshMenuItem;
    /**
     * Whether the refresh action belongs in the options menu; true only for expandable playlists,
     * and restored from saved state.
     */
    private boolean refreshActionNeeded;
    /**
     * Records a refresh animation that was requested before the menu item existed;
     * onCreateOptionsMenu starts it once the item is found.
     */
    private boolean progressStartPending;
    /**
     * One-shot request to start track 0 on a fresh launch; consumed and cleared by whichever of
     * onServiceConnected or refreshList first sees both a playlist and a service.
     */
    private boolean initialAutoPlay;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent or when
     * recreated; takes priority over initialAutoPlay and is cleared after one attempt.
     */
    private int autoPlayTrack = -1;

    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;

    /**
     * Current playlist shown in the list; replaced by broadcasts from the playlist manager and
     * sometimes by the service's own copy when both describe the same list.
     */
    private Playlist playlist;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Only one sync runs at a time: a new state change cancels the previous task before starting
     * another, and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * ARGB colours with alpha 0xDF; applyToolbarColors replaces them from the toolbar theme or the
     * swatch accent colour.
     */
    private int textColor = 0xDFFFFFFF;
    private int tintColor = 0xDFFFFFFF;

    private PlayerType playerType = PlayerType.STREAM;
    private AudioService audioService;
    /**
     * On connect, the service reference is taken, the UI is refreshed, the service and activity
     * playlists are reconciled, and any pending autoplay is tried.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The reference taken through serviceRef may come back null, which is why each use
            // below checks audioService again.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            playerBound = true;

            // Acts only if the service already holds this screen's playlist; otherwise the buttons
            // and time are left unchanged.
            updatePlaybackUi();

            // onStop stopped the blinker, so a reconnect while paused on this playlist restarts
            // the blinking time display.
            if (audioService != null && isPlaybackActive()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Make sure playlist and audio service playlist match
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // The service doesn't have a playlist yet, so give it ours
                    audioService.setPlaylist(playlist);
                    // Each handoff of this playlist to the service sets the same player type and
                    // turns autoplay off, as playTrack and the play button also do.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // The service has the same playlist; use its copy.
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    // The adapter is switched to the service's copy so its rows reflect the
                    // service's current index and playback state.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                } // else not the correct playlist, leave it alone

                // A pending autoplay runs only inside this block, when a playlist already exists.
                // If the playlist arrives later, refreshList consumes autoPlayTrack or
                // initialAutoPlay instead. Clearing them here stops a second start there. A track
                // starts only if the service is stopped, or paused on another playlist.
                boolean canStart = audioService.isStopped() ||
                        (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // Example: launched with AutoPlayTrack 2 while the service is stopped gives
                // playTrack(2); if the service is already playing this playlist nothing starts,
                // yet both autoplay fields are still cleared.
                if (autoPlayTrack >= 0) {
                    if (canStart) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    initialAutoPlay = false;
                } else if (initialAutoPlay) {
                    if (canStart) {
                        playTrack(0);
                    }
                    initialAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The reference is dropped; playerBindPending stays set, so onStop still unbinds.
            playerBound = false;
            audioService = null;
        }
    };
    /**
     * playerBindPending stops onStart from binding a second time while a bind is still in flight.
     * onStop unbinds a made or pending connection and resets both flags.
     */
    private boolean playerBound = false;
    private boolean playerBindPending = false;

    /**
     * Bound cache service, or null before connection and after disconnection; the adapter and
     * CacheSyncTask read it for each row's download state.
     */
    private AudioCacheService audioCacheService;
    /**
     * Cleared when the cache connection drops; nothing else in this class assigns it.
     */
    private CacheLoadState cacheLoadState;
    private boolean cacheServiceBound;
    private boolean cacheBindPending = false;

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Loading starts as soon as the binding exists, and the adapter, if already created,
            // is given the service so rows can show cache state; refreshList passes it to adapters
            // created later.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadInBackground(AUDIO_CACHE_FILE);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService(audioCacheService);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // cacheLoadState and audioCacheService are dropped along with the binding;
            // cacheBindPending stays set, so onStop still unbinds.
            cacheServiceBound = false;
            cacheLoadState = null;
            audioCacheService = null;
        }
    };

    /**
     * Timer that toggles the time view's visibility while paused, giving a blinking clock; started
     * on Paused and stopped on other states and in onStop.
     */
    private BlinkTimer blinker;
    private boolean blinkOn;
    /**
     * Self-reposting one-second loop that shows the service position; it keeps going only while
     * the service reports playing, so a pause or stop ends it and updatePlaybackUi restarts it.
     */
    private Runnable progressUpdater;

    /**
     * These three gate the ringtone, notification and alarm entries of the row context menu; as
     * initialised here they are false while sharing is true.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    private View trackInfoView;

    /**
     * Pending ringtone request kept across the write-settings screen and the permission dialogs:
     * the code is 1, 2 or 3 for ringtone, notification or alarm, the index is the track, and -1 in
     * both means nothing is pending.
     */
    private int permissionRequestCode = -1;
    private int permissionRequestIndex = -1;

    /**
     * Volatile because it may be read off the main thread; hasNewBadHtml compares stream URLs
     * against it, and it is saved and restored under its own key.
     */
    volatile String lastBadUrl;
    /**
     * Track-info state used by dialogs 2 and 3; the item is set while a lookup is pending, and the
     * strings and scroll offset are saved so the result dialog can be rebuilt after recreation.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * Display rotation captured in onCreate; -1 until then or when no display is returned.
     */
    private int displayRotation = -1;
    /**
     * Created during construction on the main thread, so posted runnables run there and may touch
     * views and dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * A single reused toast, so quick mode changes replace the shown text instead of stacking
     * messages.
     */
    private Toast toast = null;

    /**
     * The runnables read fields such as currentTimeView, seekBar and audioService when they run,
     * not when built, so they pick up views looked up later.
     */
    public Radio97951() {
        blinker = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                // Each tick flips visibility and then the flag, so visible and invisible
                // alternate; with no time view the tick does nothing.
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                    blinkOn = !blinkOn;
                }
            }
        });

        progressUpdater = new Runnable() {
            @Override
            public void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int position = audioService.getPosition();
                        // A position of -1 means the service has none: the seek bar still receives
                        // -1 but the text falls back to "0:00".
                        if (position != -1) {
                            seekBar.setProgress(position);
                            setTimeText(TimeFormatter.format(position));
                        } else {
                            seekBar.setProgress(position);
                            setTimeText("0:00");
                        }
                        // Reposting only while playing makes the loop end on its own; it is posted
                        // on whichever view this branch uses.
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000);
                        }
                    } else {
                        int position = audioService.getPosition();
                        if (position != -1) {
                            setTimeText(TimeFormatter.format(position));
                        } else {
                            setTimeText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            currentTimeView.postDelayed(progressUpdater, 1000);
                        }
                    }
                }
            }
        };
    }

    /**
     * Looks up the time view lazily, so the text is applied once the controls exist; with no such
     * view the text is dropped.
     */
    private void setTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * statusText is updated before the view lookup so the title survives for saving even if the
     * view is not there.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Works only while the service holds this playlist. The title is re-read from the service only
     * when trackTitleView is null, which playTrack and onStop arrange so a rebind refreshes it.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlaybackActive()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    // Removing before posting keeps a single progress loop running instead of two
                    // after repeated calls.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Shows exactly one of play and pause. Example: the service is playing another playlist, so
     * playing becomes false and the play button appears.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlaybackActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist exists, the index is valid, the track
     * is not a live stream, and for ringtones the device has telephony; each failure shows its own
     * toast. Example: index -1 after a reset request gives the "could not get selected item"
     * toast.
     */
    private void setRingtoneForTrack(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Don't allow Ringtones on WiFi-only devices
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            // The actual file copy and system setting are left to
                            // SetRingtoneService, which receives the item, the playlist folder and
                            // the ringtone type.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.ixlevan.usaflorida.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.ixlevan.usaflorida.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.ixlevan.usaflorida.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Radio97951.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The current index is set before the service is told, so the adapter highlights the row at
     * once. The item is read from the adapter, so with no adapter or no bound service nothing
     * starts.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            String action = audioService.getPlayAction();
            // The service's own play action and class are used, with the index in TRACK_INDEX, so
            // the service picks the track out of the playlist just handed to it.
            Intent intent = new Intent(action, null, Radio97951.this, audioService.getClass());
            intent.putExtra("com.ixlevan.usaflorida.extra.TRACK_INDEX", index);
            startService(intent);
            // Need to reset the title so it shows up when we re-bind to the audio service
            trackTitleView = null;
            // Without a binding the same intent is also bound, and onServiceConnected later
            // refreshes the UI; when bound, the UI is refreshed now.
            if (!playerBound) {
                playerBindPending = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Negative indexes, such as a click landing on no row, are ignored.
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
     * Group ids 6, 1, 2, 3 and 4 mean track info, ringtone, notification sound, alarm and share;
     * the item id is the track index. Items without data get a generic header and no track-info
     * entry.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Ringtone is offered only on devices with telephony, matching the check in
        // setRingtoneForTrack.
        if (ringtoneEnabled && hasTelephony()) {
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

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio97951_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ACTIVITY_TYPE;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent class names come from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static checker, passing the activity and a fixed key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the one requestWriteSettingsPermission uses. On return, if settings can
     * now be written, the remembered request continues to the storage step; otherwise it is
     * dropped. super always sees the result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) { // WRITE_SETTINGS permission
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionRequestIndex != -1) {
                    requestStoragePermission(permissionRequestCode, permissionRequestIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionRequestIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Transport buttons, previous/next and the shuffle and repeat indicators all come through
     * here, dispatched by view id; a null view is ignored.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play hands the playlist to the service and resumes its current index, or index 0
                // when there is no playlist; nothing happens before the service is bound.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, Radio97951.this, audioService.getClass());
                    intent.putExtra("com.ixlevan.usaflorida.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    String action = audioService.getPauseAction();
                    Intent intent = new Intent(action, null, Radio97951.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    String action = audioService.getStopAction();
                    Intent intent = new Intent(action, null, Radio97951.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service is playing this playlist the service moves tracks; otherwise
                // only the playlist's current index moves and rows are redrawn, with no playback
                // started.
                if (isPlaybackActive()) {
                    String action = audioService.getPreviousAction();
                    Intent intent = new Intent(action, null, Radio97951.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Radio97951.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaybackActive()) {
                    String action = audioService.getNextAction();
                    Intent intent = new Intent(action, null, Radio97951.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Radio97951.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Two-state toggle between sequential and shuffle; with no playlist the mode comes
                // from getShuffleMode.
                Playlist.ShuffleMode mode = playlist != null ? playlist.shuffleMode : getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With no playlist
                // the mode read is OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id is the track index and the group id the action. Items with id -1 and unknown
     * groups go to super; every handled group returns true even when its checks skip the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index != -1) {
            int group = item.getGroupId();
            switch (group) {
                default:
                    return super.onContextItemSelected(item);

                // Sound requests pass two gates: write-settings first, through an external screen
                // on API 23 and up, then storage permission. The group number doubles as the
                // permission request code that onRequestPermissionsResult decodes.
                case 1: // audio_context_menu_ringtone
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;

                case 2: // audio_context_menu_notification_sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;

                case 3: // audio_context_menu_alarm_sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;

                // Share text comes from buildNowPlayingText; when it is empty the station name is
                // used, for example listening_to applied to the station name.
                case 4: // audio_context_menu_share
                    if (shareEnabled) {
                        Intent in;
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(index);
                            if (track != null) {
                                String text = buildNowPlayingText(track);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to,
                                            StationNames.getName(this, stationId));
                                }
                                in = new Intent(Intent.ACTION_SEND);
                                in.setType("text/plain");
                                in.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                in = null;
                                Toast.makeText(Radio97951.this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            in = null;
                            Toast.makeText(Radio97951.this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (in != null) {
                            startActivity(in);
                        }
                    }
                    break;

                // Only the item is stored and the progress dialog shown; onPrepareDialog for id 3
                // starts the actual lookup.
                case 6: // Track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                // Only remote, non-live tracks can be downloaded. A play intent is prepared and
                // wrapped in a PendingIntent that the cache service fires after the download,
                // carrying the playlist id, the manager prefix, the title and a second
                // PendingIntent that reloads the playlist file.
                case 11: // Download and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                int id = IdGenerator.next();
                                Playlist currentPlaylist = playlist;
                                String title = audioItem.title;
                                Intent serviceIntent = new Intent("com.ixlevan.usaflorida.audio.action.PLAY",
                                        null, Radio97951.this, AudioService.class);
                                serviceIntent.putExtra("com.ixlevan.usaflorida.extra.TRACK_INDEX", index);
                                serviceIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 3);
                                if (currentPlaylist != null) {
                                    serviceIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                serviceIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYLIST_MANAGER_PREFIX",
                                        Radio97951_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    serviceIntent.putExtra("com.ixlevan.usaflorida.extra.TITLE", title);
                                }
                                Intent startPlaylistLoadIntent =
                                        Radio97951_PlaylistManager.createLoadIntent(Radio97951.this,
                                                Radio97951.PLAYLIST_FILE);
                                // Each PendingIntent gets its own request code from
                                // IdGenerator.next(). PendingIntents whose intents differ only
                                // in extras count as the same one, and with flags 0 the existing
                                // one is returned with its old extras. Reusing a code could
                                // therefore hand back a stale load or play intent.
                                serviceIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(Radio97951.this, IdGenerator.next(),
                                                startPlaylistLoadIntent, 0));
                                PendingIntent servicePendingIntent =
                                        PendingIntent.getService(Radio97951.this, id, serviceIntent, 0);
                                // A bound cache service gets the download call directly; otherwise
                                // a DOWNLOAD intent starts it, with the same PendingIntent under
                                // AUTOPLAY_INTENT.
                                if (servicePendingIntent != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(audioItem.uri, false, true, servicePendingIntent);
                                    } else {
                                        Intent intent = new Intent("com.ixlevan.usaflorida.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.ixlevan.usaflorida.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.ixlevan.usaflorida.extra.AUTOPLAY", true);
                                        intent.putExtra("com.ixlevan.usaflorida.extra.AUTOPLAY_INTENT", servicePendingIntent);
                                        startService(intent);
                                    }

                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(Radio97951.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;

                // Same eligibility as download-and-play, but with autoplay off and no play intent.
                case 12: // Download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                if (audioCacheService == null) {
                                    Intent intent = new Intent("com.ixlevan.usaflorida.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.ixlevan.usaflorida.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.ixlevan.usaflorida.extra.AUTOPLAY", false);
                                    startService(intent);
                                } else {
                                    audioCacheService.download(audioItem.uri);
                                }
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound service; with no binding this group does nothing.
                case 13:
                    if (playlist != null) {
                        AudioCacheService service = audioCacheService;
                        if (service != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                service.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    break;

                // Both groups simply start the track, as a row click does.
                case 14: // Play
                case 15:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop act only on the service's current track in this playlist, so
                // choosing them on another row does nothing.
                case 16: // Pause
                    if (audioService != null) {
                        boolean playing = false;
                        if (playlist != null) {
                            Playlist servicePlaylist = audioService.getPlaylist();
                            if (playlist.isSameAs(servicePlaylist)) {
                                if (playlist.isCurrentIndex(index)) {
                                    playing = true;
                                }
                            }
                        }
                        if (playing) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            String action = audioService.getPauseAction();
                            Intent intent = new Intent(action, null, Radio97951.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 17: // Stop
                    if (audioService != null) {
                        boolean playing = false;
                        if (playlist != null) {
                            Playlist servicePlaylist = audioService.getPlaylist();
                            if (playlist.isSameAs(servicePlaylist)) {
                                if (playlist.isCurrentIndex(index)) {
                                    playing = true;
                                }
                            }
                        }
                        if (playing) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            String action = audioService.getStopAction();
                            Intent intent = new Intent(action, null, Radio97951.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 18:
                    if (audioService != null && playlist != null) {
                        RecyclerView.Adapter adapter;
                        boolean handled = false;
                        boolean playing = false;
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (playlist.isSameAs(servicePlaylist)) {
                            if (playlist.isCurrentIndex(index)) {
                                playing = true;
                            }
                        }

                        // For the service's current track, the player's track is reset
                        // before the entry is reset. Other rows are reset only when the cache
                        // service is bound.
                        if (playing) {
                            handled = true;
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            // reset is called before the cache entry is changed, so the player
                            // stops using the track first.
                            audioService.reset();
                            if (audioCacheService != null) {
                                audioCacheService.setEntryInt(playlist.getUri(index), 0);
                            }
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setEntryInt(playlist.getUri(index), 0);
                                handled = true;
                            }
                        }

                        if (handled) {
                            adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Delete goes straight to the bound service, or through a DELETE intent that
                // starts it when unbound.
                case 19: // Delete
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.ixlevan.usaflorida.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixlevan.usaflorida.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            } else {
                                audioCacheService.deleteEntry(audioItem.uri);
                            }
                        }
                    }
                    break;
            }
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Builds the controls and list, restores saved state, then obtains the playlist either locally
     * or from the manager, and finally sets up ads, rotation and colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio97951_activity_title);

        // The controls layout is inflated into the stub; if inflation yields nothing the stub is
        // hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View controls = stub.inflate();
            if (controls == null) {
                stub.setVisibility(View.GONE);
            }
        }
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

        // The recycler is required: later code calls recyclerView.getAdapter() without a null
        // check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1) {
            stationId = StationNames.getDefaultId(Radio97951.this);
        }

        // selectedTrackInfo becomes true if the info dialog was showing or a lookup was pending;
        // it makes the load below use max age 0 instead of one day.
        boolean selectedTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = selectedTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                selectedTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The AutoPlayTrack extra is honoured only on a fresh start, so recreation after
            // rotation does not restart a track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay only on a fresh start that didn't come from the notification
        initialAutoPlay = savedInstanceState == null && !fromNotification;

        // If the manager is not already loading: an expandable list is loaded through the manager,
        // while a plain list is built here from the four resource arrays and shown at once.
        if (!Radio97951_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio97951_track_types, R.array.Radio97951_track_files);
            if (playlistExpandable) {
                refreshActionNeeded = true;
                long millis = selectedTrackInfo || showingTrackInfo ?
                        0 : PLAYLIST_LIFETIME_MILLISECS;
                schedulePlaylistLoad(millis);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = RESOURCE_PATH;
                expander = expander.addTracks(this, R.array.Radio97951_track_files,
                        R.array.Radio97951_track_titles,
                        R.array.Radio97951_track_descriptions,
                        R.array.Radio97951_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // While the manager is loading, the playlist arrives later through PLAYLIST_LOADED or
            // PLAYLIST_EXPANDED; only the menu flags are set, and a running expansion keeps its
            // refresh animation.
            if (savedInstanceState == null) {
                // When restoring, these values come from the saved instance state.
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio97951_track_types, R.array.Radio97951_track_files);
                refreshActionNeeded = playlistExpandable;
            }
            if (Radio97951_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windows = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windows.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to take the text colour from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Managed dialogs: this runs once per id until removeDialog discards the cached instance,
     * while onPrepareDialog runs before every show and fills in the content.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: // Track Info
                View view =
                        LayoutInflater.from(Radio97951.this).inflate(R.layout.audio_track_info, null);
                // Kept so onPrepareDialog can fill the fields and onSaveInstanceState can read the
                // scroll offset.
                trackInfoView = view;
                AlertDialog.Builder builder = new AlertDialog.Builder(Radio97951.this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(view)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;

            case 3: // Getting Track Info
                final ProgressDialog progressDialog = new ProgressDialog(Radio97951.this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the lookup task, forgets the item and
                // removes the dialog so a later show builds a fresh one; if no task exists nothing
                // is cleared.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Share is forced into the toolbar when enabled; the refresh item is kept only for expandable
     * playlists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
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
        if (refreshActionNeeded) {
            MenuItem item = menu.findItem(R.id.refresh);
            // Once the refresh item exists, a refresh animation requested earlier is started now.
            refreshMenuItem = item;
            if (progressStartPending) {
                startRefreshAnimation();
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

    /**
     * A running lookup is cancelled so its result cannot arrive after the activity is gone.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Share text order: the service's now-playing text unless empty or the no_track
            // string, plus the current remote URI after a space; else the playlist's current item;
            // else the station name.
            case R.id.share: {
                String trackText;
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    trackText = audioService.getNowPlayingText();
                    if (trackText != null && trackText.length() > 0 &&
                            !trackText.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, trackText);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        String url = audioItem.uri;
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to,
                            StationNames.getName(this, stationId));
                }
                Intent in = new Intent(Intent.ACTION_SEND);
                in.setType("text/plain");
                in.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(in);
                handled = true;
                break;
            }

            // The list position is saved before re-expanding so refreshList can restore it when
            // the new list arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    String action = audioService.getStopAction();
                    Intent intent = new Intent(action, null, Radio97951.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // Shuffle items leave handled false, so super.onOptionsItemSelected also sees them.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat items count as handled only when a playlist exists; otherwise they fall
            // through to super.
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

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * The scroll position and playlist state are stored each time the screen leaves the
     * foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    /**
     * Fills the managed dialogs just before they show: id 2 displays stored track info, id 3
     * starts the lookup that will lead to id 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: // Track Info
                // Each section follows one rule: a non-empty value shows heading, divider line and
                // text, while null or empty hides all three. An empty title shows
                // track_has_no_title instead.
                if (showingTrackInfo && trackInfoView != null) {
                    String defaultTitle = trackInfoTitle;
                    if (defaultTitle == null || defaultTitle.length() == 0) {
                        defaultTitle = getString(R.string.track_has_no_title);
                    }
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        titleTextView.setText(defaultTitle);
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
                            // The scroll is posted so it runs after the dialog content has been
                            // laid out, restoring the saved offset.
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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

            case 3: // Getting Track Info
                final AudioItem trackInfoItem = this.trackInfoItem;
                if (trackInfoItem != null) {
                    // For live streams, a URL equal to lastBadUrl skips the network lookup and
                    // shows empty info straight away.
                    if (trackInfoItem.type.isLiveStream()) {
                        // Get track info for STREAM
                        if (hasNewBadHtml(trackInfoItem.uri)) {
                            this.trackInfoItem = trackInfoItem;
                            StreamInfoTask task = new StreamInfoTask(new Radio97951StreamInfoListener(this, trackInfoItem));
                            trackInfoTask = task;
                            task.execute(new String[] { trackInfoItem.uri });
                        } else {
                            showTrackInfo(trackInfoItem, TrackInfo2.empty());
                        }
                    } else {
                        // Get track info for LOCAL, ASSET, etc
                        this.trackInfoItem = trackInfoItem;
                        TrackInfoCallback listener = new Radio97951TrackInfoCallback(this, trackInfoItem);
                        if (trackInfoItem.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(listener);
                            trackInfoTask = task;
                            try {
                                String path = trackInfoItem.uri;
                                // Asset names are relative to the playlist folder. Example: folder
                                // "music" and uri "a.mp3" open "music/a.mp3"; an empty or null
                                // folder leaves the uri unchanged.
                                if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                    path = playlist.folder + "/" + path;
                                }
                                AssetFileDescriptor assetFile = getAssets().openFd(path);
                                task.execute(assetFile);
                            } catch (IOException e) {
                                // If the asset cannot be opened, the result dialog is still shown,
                                // through the handler, with null info, so only the title and
                                // description appear.
                                e.printStackTrace();
                                trackInfoTask = null;
                                this.trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            setTrackInfo(trackInfoItem, null);
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamMetadataTask task = new StreamMetadataTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{trackInfoItem.uri});
                        }
                    }
                } else {
                    // With no item to look up, the progress dialog is removed through the handler,
                    // after the current show has finished, with a toast.
                    if (handler != null) {
                        handler.post(new Radio97951ErrorRunnable(this));
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1, 2 and 3 match the types requestStoragePermission passed; a grant continues with the
     * remembered track index.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForTrack(permissionRequestIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForTrack(permissionRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForTrack(permissionRequestIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared for every code, granted or not, so a stale request cannot be replayed later.
        permissionRequestCode = -1;
        permissionRequestIndex = -1;
    }

    /**
     * After returning to the screen, an expandable playlist is refreshed by status: EXPANDED
     * triggers a new expansion, SAVED a load with a one-day max age, any other status nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio97951_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                schedulePlaylistLoad(PLAYLIST_LIFETIME_MILLISECS);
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

    /**
     * Marks that the instance is being kept for a configuration change; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info strings and flags so onCreate can rebuild dialog 2 and the playlist
     * menu state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the info dialog is showing, since the view is
        // otherwise not on screen.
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
        outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        outState.putBoolean("NeedRefreshAction", refreshActionNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * The pending flags stop a second bind while the first is still connecting; the receivers are
     * registered only when null, and onStop nulls them, so each start registers them again.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!playerBound && !playerBindPending) {
            playerBindPending = true;
            // Bind to this audio player
            Intent intent = new Intent("com.ixlevan.usaflorida.audio.action.START", null, Radio97951.this, AudioService.class);
            intent.putExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound && !cacheBindPending) {
            cacheBindPending = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlevan.usaflorida.broadcast.STATE_CHANGED");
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
            IntentFilter intentFilter = new IntentFilter("com.ixlevan.usaflorida.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ixlevan.usaflorida.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlevan.usaflorida.Radio97951.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ixlevan.usaflorida.Radio97951.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ixlevan.usaflorida.Radio97951.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ixlevan.usaflorida.Radio97951.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ixlevan.usaflorida.Radio97951.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Usually the service is not yet connected here, in which case this does nothing and
        // onServiceConnected repeats it.
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then drops
     * both bindings, all three receivers and the timers; onStart rebuilds them.
     */
    @Override
    public void onStop() {
        super.onStop();
        boolean playlistChanged = playlistExpandable &&
                !Radio97951_PlaylistManager.isSavingOrExpanding(this);
        if (playlistChanged) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (playerBound || playerBindPending) {
            unbindService(playerConnection);
            playerBound = false;
            playerBindPending = false;
        }
        if (cacheServiceBound || cacheBindPending) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheBindPending = false;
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
        // The progress updates and the blinking stop; onServiceConnected starts them again.
        if (blinker != null) {
            blinker.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
            currentTimeView.setVisibility(View.VISIBLE);
        }
        // Clearing the cached views makes the next lookup find them again and lets
        // updatePlaybackUi reload the title.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * -1 means no swatch colour; otherwise it tints the controls bar, and the accent colour
     * becomes the text colour.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controlsLayout =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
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
     * Broadcasts are ignored unless the service is playing this playlist, so another screen's
     * playback does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaybackActive()) {
                return;
            }
            if ("com.ixlevan.usaflorida.broadcast.STATE_CHANGED".equals(action)) {
                String play = intent.getStringExtra("com.ixlevan.usaflorida.extra.STATE");
                intent.getIntExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlaybackState constant; a missing or unknown value
                // makes valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(play);

                switch (state) {
                    // Preparing shows the new title and the pause button early and resets time and
                    // seek to zero before audio begins.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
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
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // After a stop the title is blanked, unless it already shows the no_track
                        // text.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // Any state change starts a fresh background cache sync, replacing a running one,
                // and the rows are redrawn so the current track's icon follows the state.
                if (audioCacheService != null) {
                    if (cacheSyncTask != null) {
                        cacheSyncTask.cancel(true);
                    }
                    cacheSyncTask = new CacheSyncTask();
                    cacheSyncTask.activity = Radio97951.this;
                    cacheSyncTask.execute();
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlevan.usaflorida.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(
                            "com.ixlevan.usaflorida.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra(
                            "com.ixlevan.usaflorida.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.ixlevan.usaflorida.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying =
                        intent.getStringExtra("com.ixlevan.usaflorida.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            // While stopped the text still reflects the previously playing track.
                            nowPlaying = "";
                        }
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.ixlevan.usaflorida.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.ixlevan.usaflorida.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.ixlevan.usaflorida.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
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

    /**
     * Receives the playlist manager's results: loaded and expanded playlists replace the current
     * one, a failed load triggers an expansion, and expansion errors stop the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist newPlaylist;
            if ("com.ixlevan.usaflorida.Radio97951.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when the service has no playlist
                // or holds the one being replaced, so the new list can take over playback.
                boolean playing = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                // The loaded list's modes are overwritten: repeat off and shuffle from
                // getShuffleMode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                newPlaylist = Radio97951_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    // The loaded playlist is written back through the manager right away.
                    savePlaylist();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlaybackActive() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.ixlevan.usaflorida.Radio97951.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A load that found nothing usable falls back to expanding from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.ixlevan.usaflorida.Radio97951.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playing = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                newPlaylist = Radio97951_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.ixlevan.usaflorida.Radio97951.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ixlevan.usaflorida.Radio97951.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.ixlevan.usaflorida.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status extra must name a PlaylistStatus constant or valueOf throws; only
                    // ERROR_EXPANDING needs handling here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * With -1 the text colour comes from the toolbar theme, when one is set; any other value is
     * used as the text colour directly. Play, pause and stop icons are tinted with it, and the
     * title and time texts take it as well.
     */
    private void applyToolbarColors(int accentColor) {
        if (accentColor == -1) {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
                textColor = accentColor;
            }
        } else {
            textColor = accentColor;
        }

        tintColor = textColor;
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), textColor);
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(textColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(textColor);
        }
        ImageView stopImage = (ImageView) findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Asks the manager to load the playlist file, passing the caller's max age; the answer arrives
     * as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void schedulePlaylistLoad(long maxAgeMillis) {
        Intent in = new Intent(
                "com.ixlevan.usaflorida.Radio97951.PlaylistManager.action.LOAD",
                null, Radio97951.this, Radio97951_PlaylistManager.class);
        in.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", Radio97951.PLAYLIST_FILE);
        in.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(in);
    }

    /**
     * Example: title "Song", artist "A", year "1999" gives "Song (A, 1999)". A shareable URL is
     * appended after a space. With no title, only the URI is used. The result is wrapped in the
     * listening_to string; with no title and no URI it is empty.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlaying = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", ";
                            title += album;
                        }
                        if (hasYear) {
                            title += ", ";
                            title += year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", ";
                            title += year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (audioItem.isRemote()) {
                    String url = audioItem.uri;
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += url;
                }
                nowPlaying = title;
            } else {
                // With no title, the URI alone is used, and an empty or null URI leaves the result
                // empty.
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    nowPlaying = audioItem.uri;
                }
            }
        }
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }

    /**
     * Clears the task and item at once, then on the handler swaps the progress dialog for the
     * result dialog with fresh contents and the scroll reset to the top.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * The TrackInfo2 parameter is compared with TrackInfo2.empty() by reference. Example: item
     * title "Station" and song title "Tune" give "Station", a blank line, then "Tune". Artist,
     * album and year are always cleared here, so those sections stay hidden.
     */
    private void setTrackInfo(AudioItem item, TrackInfo2 info) {
        String shoutcast;
        if (info != null && info != TrackInfo2.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(info.online != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    // Aligns the service's playlist state with a newly loaded playlist and hands it to the service.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // equals checks whether the service still holds this screen's old playlist;
                // isSameAs checks whether the new list describes the same tracks. A different,
                // unrelated list leaves the service untouched.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when it still points at the item the service is
                    // playing; otherwise that item is searched for in the new list, first by item,
                    // then by URI.
                    int serviceTrack = servicePlaylist.getCurrentIndex();
                    if (serviceTrack == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(serviceTrack),
                                    audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            serviceTrack = newPlaylist.indexOf(audioItem);
                            if (serviceTrack == -1) {
                                serviceTrack = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            serviceTrack = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(serviceTrack)) {
                        newPlaylist.setCurrentIndex(serviceTrack);
                    }
                }
                // The playback state is copied in every case where the service had a playlist, so
                // the new list shows the same playing or paused state.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Publishes a freshly built, unexpanded playlist as the manager's current list, then sends
     * EXPAND with the four resource-array ids and asks for a save afterwards; the refresh
     * animation runs until PLAYLIST_EXPANDED or an expansion error.
     */
    private void expandPlaylist() {
        Context context = Radio97951.this;
        Intent intent = new Intent(
                "com.ixlevan.usaflorida.Radio97951.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio97951_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(context);
        playlistExpander.path = RESOURCE_PATH;
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        playlistExpander.shuffleMode = shuffleMode;
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.ownerClassName = getClass().getName();
        Radio97951_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio97951_track_files);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio97951_track_titles);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio97951_track_descriptions);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio97951_track_types);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter once, with this activity as all three listeners, and later only swaps
     * its playlist. It restores the scroll position and then consumes any pending autoplay, as
     * onServiceConnected does.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(Radio97951.this,
                    Radio97951.this,
                    Radio97951.this,
                    playlist,
                    AUDIO_LIST_ROW_LAYOUT_ID);
            adapter.setCacheService(audioCacheService);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // A track starts only if the service is stopped, or paused on a different
                // playlist, so a running or paused session on this list is not restarted.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                initialAutoPlay = false;
            } else if (initialAutoPlay) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                initialAutoPlay = false;
            }
        }
    }

    /**
     * Preferences shared under one fixed name; mode 0 is private.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.ixlevan.usaflorida.AudioActivity", 0);
    }

    private Playlist.ShuffleMode getShuffleMode() {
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
     * Scrolls to the index saved by saveListPosition, defaulting to 0.
     */
    private void restoreListPosition() {
        int index = 0;
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible, plus the playlist's
     * playback state and current index; commit writes synchronously.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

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
     * True only when the bound service holds a playlist that isSameAs this one; most UI updates
     * from the service depend on it.
     */
    private boolean isPlaybackActive() {
        boolean active = audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
        return active;
    }

    /**
     * Always returns "radio_event".
     */
    private static String getEventName() {
        return ACTIVITY_TYPE.toLowerCase() + "_event";
    }

    /**
     * The manager reads the playlist from its static current-playlist slot, so it is set before
     * the SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ixlevan.usaflorida.Radio97951.PlaylistManager.action.SAVE", null,
                Radio97951.this, Radio97951_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", Radio97951.PLAYLIST_FILE);
        Radio97951_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The mode goes to the service, the playlist and the shared preferences under REPEAT_MODE; a
     * null or empty toastText shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Both the activity's and the service's playlist objects are updated, since they may be
     * different instances; the mode is stored under PLAYLIST_MODE.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = audioService != null ?
                audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * True when the URL is non-null and differs from lastBadUrl; while lastBadUrl is null, any
     * non-null URL passes.
     */
    private boolean hasNewBadHtml(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephony =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null ||
                telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String name = "?";
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * Without a menu item the request is remembered and started when onCreateOptionsMenu finds the
     * item.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressStartPending = false;
        } else {
            progressStartPending = true;
        }
    }

    private void stopRefreshAnimation() {
        // We also want to stop any progress that may not have started yet
        // because we didn't even have a menu item yet.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressStartPending = false;
    }

    /**
     * Empty or null text is ignored; otherwise the single toast is reused with the new text.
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
     * Below API 23 there is no runtime write-settings grant, so the check passes.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Remembers the request, then explains and offers the system write-settings screen; the result
     * comes back in onActivityResult with code 50, and declining or cancelling clears the request.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        permissionRequestCode = type;
        permissionRequestIndex = index;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener choiceListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ixlevan.usaflorida"));
                        startActivityForResult(intent, 50);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE: {
                        permissionRequestCode = -1;
                        permissionRequestIndex = -1;
                        break;
                    }

                    default: {
                        permissionRequestCode = -1;
                        permissionRequestIndex = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionRequestIndex = -1;
            }
        };

        showPermissionDialog(message, choiceListener, cancelListener);
    }

    /**
     * Already granted: the sound is set at once and the request cleared. Otherwise the permission
     * is requested with the type as request code, after an explanation dialog when the system says
     * one is due; the answer arrives in onRequestPermissionsResult.
     */
    private void requestStoragePermission(int type, int index) {
        permissionRequestCode = type;
        permissionRequestIndex = index;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain to the user first, then request the permission.
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener choiceListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // The stored code is used because this listener runs later, after the
                            // dialog is answered.
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Radio97951.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE: {
                                permissionRequestCode = -1;
                                permissionRequestIndex = -1;
                                break;
                            }

                            default: {
                                permissionRequestCode = -1;
                                permissionRequestIndex = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionRequestIndex = -1;
                    }
                };

                showPermissionDialog(message, choiceListener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission has already been granted
            switch (type) {
                case 1:
                    setRingtoneForTrack(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneForTrack(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneForTrack(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            permissionRequestIndex = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; a back-press
     * or outside tap goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener choiceListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, choiceListener)
                .setNegativeButton(android.R.string.cancel, choiceListener)
                .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Reconciles each playlist track's cache entry with the files on disk and the service's
     * playback state in the background, returning whether anything changed so onPostExecute can
     * redraw the list. It reads the activity's fields from the worker thread, and cancellation
     * ends the track loop early.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio97951 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            if (playlist != null && activity.audioCacheService != null) {
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (audioService != null) {
                    boolean playing = playlist.isSameAs(audioService.getPlaylist());
                    // When another playlist is playing, AudioItem.empty() is the comparison item,
                    // so no track here is treated as current.
                    AudioItem playingAudioItem = playing ?
                            audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = playlist.size();
                    for (int track = 0;
                            track < trackCount && !isCancelled();
                            ++track) {
                        AudioItem audioItem = playlist.getItem(track);
                        if (audioItem == null) {
                            continue;
                        }
                        String fromUri = audioItem.uri;
                        boolean isCurrent = audioItem.isSameAs(playingAudioItem);
                        if (activity.audioCacheService.isLoaded(fromUri)) {
                            CacheItem item = activity.audioCacheService.getCacheItem(fromUri);
                            // An entry marked available whose local file is missing is flagged
                            // unavailable.
                            if (item.pinned) {
                                boolean localFileFound = activity.audioCacheService != null &&
                                        item.fileName != null && item.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getLocalPath(item.fileName)).exists();
                                if (!localFileFound) {
                                    activity.audioCacheService.setEntryFlag(fromUri, false);
                                    changed = true;
                                }
                            } else {
                                // A downloaded, unflagged entry is flagged when its file exists,
                                // or reset to NONE when the file is gone; either way the list
                                // needs a redraw.
                                if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean localFileFound = activity.audioCacheService != null &&
                                            item.fileName != null && item.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getLocalPath(item.fileName)).exists();
                                    if (localFileFound) {
                                        activity.audioCacheService.setEntryFlag(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                            CacheItem.CacheState cacheState = item.state;
                            // Queued entries start downloading only when the network state allows
                            // it, and only for remote, non-live tracks.
                            if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                    activity.audioCacheService.download(audioItem.uri);
                                }
                            } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING) {
                                if (!playing || !isCurrent) {
                                    activity.audioCacheService.setStatus(fromUri,
                                            CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The current track's entry follows the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused, unchanged when stopped.
                        if (playing && isCurrent) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(fromUri,
                                            CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setStatus(fromUri,
                                            CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (audioService.isPaused()) {
                                activity.audioCacheService.setStatus(fromUri,
                                        CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // With no bound player only the file checks run; queued downloads and play
                    // states are left alone.
                    int trackCount = playlist.size();
                    for (int track = 0;
                         track < trackCount && !isCancelled();
                         ++track) {
                        AudioItem audioItem = playlist.getItem(track);
                        if (audioItem == null) {
                            continue;
                        }
                        String fromUri = audioItem.uri;
                        if (activity.audioCacheService.isLoaded(fromUri)) {
                            CacheItem item = activity.audioCacheService.getCacheItem(fromUri);
                            if (item.pinned) {
                                boolean localFileFound = activity.audioCacheService != null &&
                                        item.fileName != null && item.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getLocalPath(item.fileName)).exists();
                                if (!localFileFound) {
                                    activity.audioCacheService.setEntryFlag(fromUri, false);
                                    changed = true;
                                }
                            } else {
                                if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean localFileFound = activity.audioCacheService != null &&
                                            item.fileName != null && item.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getLocalPath(item.fileName)).exists();
                                    if (localFileFound) {
                                        activity.audioCacheService.setEntryFlag(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(fromUri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Redraws only if something changed and the task was not cancelled meanwhile.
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

        @Override
        protected final void onCancelled() {

        }
    }
}

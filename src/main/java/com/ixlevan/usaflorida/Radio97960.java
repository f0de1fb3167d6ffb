/*
 * Shows one radio station's track list in a RecyclerView with play, pause and stop controls, and
 * drives playback by sending intents to a bound AudioService. The playlist is either built in
 * place from resource arrays or, when Playlist.isExpandable says so, loaded or expanded from a
 * JSON file by Radio97960_PlaylistManager, whose result comes back as a local broadcast. onStart
 * binds AudioService and AudioCacheService and registers three receivers, and onStop saves,
 * unbinds and unregisters them, so the playlist, audioService and cacheService fields are only
 * live between those calls. When the service connects, the activity's playlist is reconciled with
 * the service's playlist and may start playing automatically. Context menu entries on each row
 * also fetch track info into a dialog, share text, manage cached downloads and set a track as
 * ringtone, notification or alarm after the needed permissions are granted.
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * Receives the control buttons' clicks through View.OnClickListener, and row taps and row context
 * menus from PlaylistAdapter through its two listener interfaces. Every playback action is an
 * intent sent to AudioService rather than a direct call, and the activity keeps its own Playlist
 * copy that may or may not be the instance the service plays.
 */
public class Radio97960 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    // Dialog identifiers
    private static final int TRACK_INFO_DIALOG = 2;
    /**
     * Dialog ids for showDialog. PLAYLIST_ITEM_TRACK_INFO is the indeterminate progress dialog
     * shown while metadata is fetched, and its onPrepareDialog branch starts the fetch.
     * TRACK_INFO_DIALOG is the result dialog that showTrackInfo opens after the progress dialog
     * has been removed.
     */
    private static final int PLAYLIST_ITEM_TRACK_INFO = 3;

    // Permission request codes
    private static final int WRITE_STORAGE_PERMISSION_RINGTONE = 1;
    /**
     * These request codes do double duty: they are the requestCode given to
     * ActivityCompat.requestPermissions, and they are stored in pendingRequestCode so that
     * setRingtoneWithPermission and onRequestPermissionsResult can map each one to a
     * RingtoneManager type (1 to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION, 3 to TYPE_ALARM).
     */
    private static final int WRITE_STORAGE_PERMISSION_NOTIFICATION = 2;
    private static final int WRITE_STORAGE_PERMISSION_ALARM = 3;
    /**
     * Request code for the system write-settings screen opened with startActivityForResult. It
     * must stay apart from 1 to 3, because onActivityResult switches only on this value and then
     * resumes whichever of those codes is held in pendingRequestCode.
     */
    private static final int WRITE_SETTINGS_PERMISSION = 50;

    // Context menu groups
    private static final int GROUP_SET_AS_RINGTONE = 1;
    /**
     * Used as MenuItem group ids. onCreateItemContextMenu adds each entry with its group id and
     * uses the row's track index as the item id, and onContextItemSelected switches on the group
     * and reads the index back from getItemId.
     */
    private static final int GROUP_SET_NOTIFICATION = 2;
    private static final int GROUP_SET_AS_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    /**
     * Cache-related group ids matched in onContextItemSelected. The download groups act only on
     * remote, non-live items, while the cancel, clear and remove groups act on any item found at
     * the index.
     */
    private static final int GROUP_CACHE_DOWNLOAD_AUTOPLAY = 11;
    private static final int GROUP_CACHE_DOWNLOAD = 12;
    private static final int GROUP_CACHE_CANCEL = 13;
    private static final int GROUP_RADIO = 14;
    private static final int GROUP_PLAYLIST = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_CACHE_CLEAR = 18;
    private static final int GROUP_CACHE_REMOVE = 19;

    // Player type passed to AudioService
    private static final int PLAYER_TYPE_RADIO = 3;

    private static boolean enabledByDefault = true;
    /**
     * Static, so one checker serves every instance of this activity. isParentReachable asks it
     * about this activity with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // Toolbar
    private int toolbarColor;

    // Station name id used for the fallback share text
    int stationId = -1;

    // Request code and track index for a pending permission request
    private int pendingRequestCode = -1;
    /**
     * Together with pendingRequestCode above, this holds a ringtone request that is waiting on a
     * permission answer; -1 in either field means nothing is pending. Both are set by
     * requestWriteSettingsPermission and setRingtoneWithPermission and cleared after the answer or
     * a cancel. onActivityResult resumes only when both fields are not -1.
     */
    private int pendingTrackIndex = -1;

    // Audio handling
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Kept so showToast can reuse one Toast and replace its text, rather than queuing a new toast
     * on each shuffle or repeat toggle.
     */
    private Toast toast = null;
    /**
     * Both colors are overwritten by applyToolbarTheme, which runs at the end of onCreate and
     * again when the toolbar swatch is ready.
     */
    private int textColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;

    /**
     * serviceBound is set in onServiceConnected. serviceBinding is set just before bindService in
     * onStart or playTrack. onStart binds only when both are false, which keeps a second bind from
     * being issued while the first is still pending. onStop unbinds if either flag is set and then
     * clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * These flags gate both the context menu entries that onCreateItemContextMenu adds and the
     * matching handlers in onContextItemSelected. With the values shown here, only Share appears
     * among those four actions.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;

    /**
     * Decides in onCreateOptionsMenu whether the Share action is pinned to the toolbar or removed
     * from the menu.
     */
    private boolean shareVisible = true;
    /**
     * Toggled on each blinker tick. The tick applies the current value and then flips it, so
     * successive ticks alternate the time display between visible and invisible.
     */
    private boolean blinkVisible = false;

    /**
     * Created when the activity is constructed, so posted runnables run on the main thread.
     * showTrackInfo and the metadata error paths post their dialog work through it.
     */
    private final Handler handler = new Handler();

    /**
     * Filled in onCreate from the default display's rotation; it stays -1 if no display is
     * returned.
     */
    private int rotation = -1;
    /**
     * Track index requested by the launching intent's "AutoPlayTrack" extra, or -1. It is read
     * only on a fresh creation, and it is reset to -1 by whichever of onServiceConnected or
     * refreshPlaylistAdapter consumes it first, so playback starts at most once.
     */
    private int autoPlayTrack = -1;

    // Broadcast receiving
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field is non-null only while registered: onStart creates and registers it when
     * null, and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * autoPlayOnStart asks for track 0 to be played once the service and playlist are both ready.
     * playlistExpandable records whether the playlist is managed by Radio97960_PlaylistManager
     * rather than built from resources, and it is saved across recreation.
     */
    private boolean autoPlayOnStart;
    private boolean playlistExpandable;

    // Activity lifecycle
    private boolean configRetained;

    // UI widgets
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * The toolbar refresh item, held only when the menu kept it (needRefresh). showRefreshAction
     * expands its action view, and when it is still null the request is remembered in
     * refreshStartPending and replayed in onCreateOptionsMenu.
     */
    private MenuItem refreshItem;

    // Refresh action state
    private boolean refreshStartPending, needRefresh;

    // Track info
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the track info dialog. It is captured in onSaveInstanceState and
     * applied in onPrepareDialog after layout, and showTrackInfo resets it to 0 for a newly
     * fetched track.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * The track fields hold the text last shown in TRACK_INFO_DIALOG. They are saved in the bundle
     * so the dialog can be rebuilt with the same content after recreation, and an empty or null
     * value hides that section of the dialog.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Non-null while a metadata fetch for this item is pending. onSaveInstanceState stores it as a
     * parcelable so a recreated activity knows a fetch was in progress.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata task; it is cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * URL compared by hasNewHtml: a live stream whose URL equals this value gets empty stream info
     * instead of a new query. It is volatile so that a write from any thread is seen by the main
     * thread's read.
     */
    volatile String lastBadUrl;

    /**
     * AudioCacheService components
     */
    // Audio cache
    private AudioCacheService cacheService;
    /**
     * At most one cache sync runs at a time: each STATE_CHANGED broadcast cancels the previous
     * task before starting a new one, and onStop cancels and drops it.
     */
    private CacheSyncTask syncTask;
    // Cache load state
    private CacheLoadState cacheLoadState;

    /**
     * Bound AudioService
     */
    private AudioService audioService;
    /**
     * Set from bindService's return value in onStart, and again in onServiceConnected. onStop
     * unbinds only when it is true.
     */
    private boolean cacheBound;

    /**
     * State variables
     */
    // Loaded playlist currently in adapter
    private Playlist playlist;

    /**
     * UI widgets for time display, current track
     */
    private SeekBar seekBar;
    /**
     * currentTimeView and trackTitleView are looked up lazily by setCurrentTimeText and
     * setTrackTitle. onStop clears trackTitleView and seekBar so they are found again after a
     * restart.
     */
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * The text last passed to setTrackTitle. It is saved as "StatusText" and compared with the
     * no_track string, so that a stop clears a real title but leaves the placeholder in place.
     */
    private String statusText;

    /**
     * Runs when the bind started in onStart or playTrack completes. It stores the service,
     * refreshes the controls, reconciles the two playlists, and finally performs any pending
     * auto-play. The reconcile step must run before playTrack, because playTrack hands the
     * activity's playlist to the service.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The binder exposes the service through serviceRef.get(). The code after this line
            // checks audioService for null before using it, because that get may return no
            // service.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Called before the playlists are reconciled. It changes the UI only if the service
            // already plays a playlist that isSameAs this one; otherwise it leaves the controls
            // untouched.
            updatePlaybackUi();

            // When this playlist is already loaded in the service and paused, the blinker is
            // restarted so the time display blinks just as it does when a Paused broadcast
            // arrives.
            if (audioService != null && isPlayingThisPlaylist()) {
                // Service is live and playing
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // Nothing can be reconciled until the activity has a playlist, and for a
            // manager-backed playlist that happens only after PLAYLIST_LOADED or
            // PLAYLIST_EXPANDED. In that case the later receiver call performs the sync instead.
            if (playlist != null && audioService != null) {
                // Synchronize playlist state
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service playlist that is null or empty is treated as no playlist, and the else
                // branch hands this activity's playlist over.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the service's playlist is the same playlist, the activity adopts the
                    // service's instance, so its current index and playback state are shared and
                    // the adapter shows the service's position. A different non-empty service
                    // playlist is left alone, so whatever the service plays keeps playing.
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Service has an active playlist, use it
                        playlist = servicePlaylist;
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        // Auto-play in the service is switched off each time the playlist is taken
                        // over or handed over. Any playback started from here then comes only from
                        // the explicit playTrack calls below.
                        audioService.setAutoPlay(false);

                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoPlay(false);
                }

                // An explicit track from the launching intent wins over autoplay of the first
                // track. As in refreshPlaylistAdapter, playback starts only when the service is
                // stopped, or paused on another playlist. Both flags are cleared so a later rebind
                // after onStop does not start playback again.
                boolean canAutoPlay = audioService.isStopped() ||
                        (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // Example: a notification launch carrying AutoPlayTrack=4 while the service is
                // stopped plays track 4. The same intent arriving while the service plays this
                // playlist only clears the flags, so the current playback continues.
                if (autoPlayTrack >= 0) {
                    // Start playing specified track number
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else {
                    if (autoPlayOnStart) {
                        // Start playing first track
                        if (canAutoPlay) {
                            playTrack(0);
                        }
                        autoPlayOnStart = false;
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Called on unexpected disconnection
            serviceBound = false;
            // serviceBinding is left as it is here, so onStart will not try to bind again while
            // this connection is still registered; Android may reconnect it on its own.
            audioService = null;
        }
    };
    /**
     * Connection to the cache service. Once it is bound, the service is pointed at its cache
     * files, a background load starts, and the adapter is given the service so rows can show cache
     * state.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // Set cache files to look in
            cacheService.setCurrentFile("audio_cache.dat");
            // Started after setCurrentFile, so the background load runs with the current file
            // already set.
            cacheService.loadInBackground("Radio97960_cache.dat");

            // The adapter may not exist yet, if the playlist has not loaded.
            // refreshPlaylistAdapter passes the cacheService field when it creates the adapter
            // later, so either order ends with the adapter holding the service.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService(cacheService);
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Called on unexpected disconnection
            cacheService = null;

            // Cache load state is tied to the connected service instance, so it is dropped along
            // with it.
            cacheLoadState = null;
        }
    };

    /**
     * Makes the elapsed-time text blink while playback is paused. The Paused state starts it.
     * Preparing, Playing and Stopped stop it and force the view visible, since stopping could
     * otherwise leave the view hidden.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                        (blinkVisible ? View.VISIBLE : View.INVISIBLE)
                );
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and time text once a second. It re-posts itself only while the
     * service reports isPlaying, so after a pause or stop the loop ends on its own. A position of
     * -1 means the service has no position, and "0:00" is shown instead of a formatted time.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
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
                        // The re-post goes through whichever view exists. With a seek bar present
                        // it is posted on the seek bar; without one it is posted on
                        // currentTimeView.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio97960_activity_title);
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
        // The "material" key is passed to the shared static parentChecker, which decides whether a
        // parent screen can be navigated to.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A color of -1 means no swatch color was produced, and the controls keep their background.
     * The text color still goes through applyToolbarTheme, which treats -1 as a request for the
     * theme's default text color.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int swatchColor) {
        // Use the swatch color for the controls background
        if (color != -1) {
            toolbarColor = color;

            // Looks up the controls bar by the R.id.music_controls id, the same id onCreate used
            // for the ViewStub. If no LinearLayout carries that id once inflation is done, the
            // lookup finds nothing and the background is simply not set.
            LinearLayout widget = (LinearLayout) findViewById(R.id.music_controls);
            if (widget != null) {
                widget.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(swatchColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Called when the user returns from the system write-settings screen. The code re-checks
     * canWriteSettings rather than trusting resultCode, because that screen's result code does not
     * reliably report the grant. If writing is now allowed, the stored ringtone request continues
     * with the storage-permission step; otherwise the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case WRITE_SETTINGS_PERMISSION:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        // super always runs after this switch, so results for other request codes still reach the
        // base activity.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // Every Play press hands this activity's playlist to the service, replacing
                    // whatever it was playing. The track index comes from the playlist's current
                    // index, or 0 when no playlist is loaded. For example, if the user stepped to
                    // track 2 with Next while the service was idle, Play starts track 2.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_RADIO;

                    // Send play intent
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    intent.putExtra("com.ixlevan.usaflorida.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    // Send pause intent
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    // Send stop intent
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service is already playing this playlist, Previous and Next go to the
                // service. Otherwise only the local cursor moves and the list is redrawn, so the
                // highlighted row changes without starting playback.
                if (isPlayingThisPlaylist()) {
                    // Send previous intent
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        // Move to previous track
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        // Not active, couldn't play
                        Toast toast = Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG);
                        toast.show();
                    }
                }

            } else if (id == R.id.next) {
                // Same split as for Previous. The local Next uses AdvanceReason.MANUAL, so the
                // step counts as a user action rather than the end of a track.
                if (isPlayingThisPlaylist()) {
                    // Send next intent
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        // Move to next track
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        // Not active, couldn't play
                        Toast toast = Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG);
                        toast.show();
                    }
                }

            } else if (id == R.id.indicator_shuffle) {
                // Show shuffle toast
                Playlist.ShuffleMode order = playlist != null ? playlist.shuffleMode : getPlaybackOrder();
                // Reads the playlist's own shuffle mode, or getPlaybackOrder when no playlist is
                // loaded, and flips it. setPlaybackOrder then applies the new mode to both
                // playlists, saves it, and shows the toast text passed here.
                if (order == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Show repeat toast
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Each tap cycles repeat as OFF, then ONE_TRACK, then ALL_TRACKS, then back to
                // OFF. Without a playlist the starting mode is taken as OFF, so the first tap
                // selects ONE_TRACK.
                switch (mode) {
                    case OFF:
                        // Repeat One
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        // Repeat All
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        // Normal playback
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The adapter's context menu stores the row's track index as the item id. An id of -1
        // means the item was not added per row, and the base class handles it.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            // Context menu item was not selected from an item position
            return super.onContextItemSelected(item);
        }

        Intent intent;
        switch (item.getGroupId()) {
            // Both groups simply play the chosen track. playTrack sets the index, hands the
            // playlist to the service and sends a play intent.
            case GROUP_RADIO:
            case GROUP_PLAYLIST:
                // Track number was passed in by the list adapter
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Only the item is recorded here before the progress dialog is shown. The actual fetch
            // starts in onPrepareDialog, which reads trackInfoItem.
            case GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        showDialog(PLAYLIST_ITEM_TRACK_INFO);
                    }
                }
                break;
            // Without permission to write system settings, the request is parked in the pending
            // fields and continued from onActivityResult. With it, the storage-permission check
            // follows. Every path in this case ends in break, so control never falls into the
            // notification case.
            case GROUP_SET_AS_RINGTONE:
                // Set track as ringtone if enabled and settings may be written
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(WRITE_STORAGE_PERMISSION_RINGTONE, trackIndex);
                        break;
                    } else {
                        requestWriteSettingsPermission(WRITE_STORAGE_PERMISSION_RINGTONE,
                                trackIndex);
                        break; // Wait for response
                    }
                } else {
                    break;
                }
            // Notification and alarm follow the same two-step permission path as the ringtone
            // case, differing only in the request code that later selects the RingtoneManager
            // type.
            case GROUP_SET_NOTIFICATION:
                // Set track as notification if enabled and settings may be written
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(WRITE_STORAGE_PERMISSION_NOTIFICATION,
                                trackIndex);
                        break;
                    } else {
                        requestWriteSettingsPermission(WRITE_STORAGE_PERMISSION_NOTIFICATION,
                                trackIndex);
                    }
                }
                break;
            case GROUP_SET_AS_ALARM:
                // Set track as alarm if enabled and settings may be written
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(WRITE_STORAGE_PERMISSION_ALARM, trackIndex);
                        break;
                    } else {
                        requestWriteSettingsPermission(WRITE_STORAGE_PERMISSION_ALARM, trackIndex);
                    }
                }
                break;
            case GROUP_SHARE:
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // Example: an item titled "Morning Show" with no artist, album or
                            // year, and a remote uri, gives the listening_to string wrapped around
                            // "Morning Show <uri>". An item with no title and an empty uri gives
                            // "", which selects the station-name fallback below.
                            String nowPlayingText = buildNowPlayingText(audioItem);
                            // An empty now-playing text falls back to the station name chosen by
                            // stationId.
                            String shareText = nowPlayingText.length() != 0 ? nowPlayingText :
                                    getString(R.string.listening_to,
                                            StationNames.getName(this, stationId));

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            // Track number not found
                            intent = null;

                            Toast toast = Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    } else {
                        // Playlist is missing or not loaded
                        intent = null;

                        Toast toast = Toast.makeText(this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }

                    // Open the share dialog
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Downloads the track and attaches a PendingIntent that plays it through AudioService.
            // That intent carries the track index, player type, playlist id, manager action
            // prefix, title, and a second PendingIntent that reloads the playlist JSON. Live
            // streams and non-remote items are skipped without any message.
            case GROUP_CACHE_DOWNLOAD_AUTOPLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // Play the track once it has been downloaded
                        int generatedId = IdGenerator.next();
                        // The playlist reference and title are captured now, so the play intent
                        // describes the playlist as it is at the moment the download is requested.
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.ixlevan.usaflorida.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.ixlevan.usaflorida.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio97960_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.ixlevan.usaflorida.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio97960_PlaylistManager.createLoadIntent(this,
                                "Radio97960_playlist.json");
                        // The load PendingIntent gets its own IdGenerator request code, separate
                        // from generatedId. With flags 0, an existing PendingIntent that matches
                        // on intent and request code would be returned unchanged, keeping its
                        // older extras.
                        playIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this,
                                generatedId, playIntent, 0);
                        if (pendingIntent != null) {
                            // The direct call needs a bound cache service. When it is not bound,
                            // the same request goes out as a DOWNLOAD intent, with the play
                            // PendingIntent in the AUTOPLAY_INTENT extra and AUTOPLAY set to true.
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                            } else {
                                intent = new Intent(
                                        "com.ixlevan.usaflorida.AudioCache.action.DOWNLOAD",
                                        null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class
                                );
                                intent.putExtra("com.ixlevan.usaflorida.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra("com.ixlevan.usaflorida.extra.AUTOPLAY", true);
                                intent.putExtra("com.ixlevan.usaflorida.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast toast = Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                }
                break;
            case GROUP_CACHE_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // Plain download without playback. It uses the bound service when
                        // available and otherwise a DOWNLOAD intent with AUTOPLAY set to false.
                        if (cacheService == null) {
                            intent = new Intent(
                                    "com.ixlevan.usaflorida.AudioCache.action.DOWNLOAD",
                                    null,
                                    this.getApplicationContext(),
                                    AudioCacheService.class
                            );
                            intent.putExtra("com.ixlevan.usaflorida.extra.FROM_URI",
                                    audioItem.uri);
                            intent.putExtra("com.ixlevan.usaflorida.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.download(audioItem.uri);
                        }
                    }
                }
                break;
            case GROUP_CACHE_CANCEL:
                // Cancelling has no intent fallback: without a bound cache service this entry does
                // nothing.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case GROUP_PAUSE:
                if (playlist != null &&
                        audioService != null) {
                    // Here autoPlay only records that the selected row is the current track of the
                    // playlist the service is playing. Only then is the pause intent sent, so
                    // pausing from another row's menu does nothing.
                    boolean autoPlay = false;
                    boolean isCurrentPlaylist =
                            playlist.isSameAs(audioService.getPlaylist());
                    if (isCurrentPlaylist &&
                            playlist.isCurrentIndex(trackIndex)) {
                        autoPlay = true;
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setAutoPlay(false);
                    }

                    if (autoPlay) {
                        // Send pause intent
                        Intent pauseIntent = new Intent(
                                audioService.getPauseAction(), null,
                                Radio97960.this,
                                audioService.getClass()
                        );
                        startService(pauseIntent);
                    }
                }
                break;
            case GROUP_STOP:
                if (playlist != null &&
                        audioService != null) {
                    // Same rule as the pause case: the stop intent is sent only when the row is
                    // the service's current track.
                    boolean autoPlay = false;
                    boolean isCurrentPlaylist =
                            playlist.isSameAs(audioService.getPlaylist());
                    if (isCurrentPlaylist &&
                            playlist.isCurrentIndex(trackIndex)) {
                        autoPlay = true;
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setAutoPlay(false);
                    }

                    if (autoPlay) {
                        // Send stop intent
                        Intent stopIntent = new Intent(
                                audioService.getStopAction(), null,
                                Radio97960.this,
                                audioService.getClass()
                        );
                        startService(stopIntent);
                    }
                }
                break;
            case GROUP_CACHE_CLEAR:
                // This whole case needs a bound AudioService, even when the row is not the current
                // track.
                if (playlist != null &&
                        audioService != null) {
                    boolean isCurrentPlaylist =
                            playlist.isSameAs(audioService.getPlaylist());
                    // The current track is reset in the service before its cache entry is zeroed,
                    // so the service stops using the cached file first. Other tracks only have
                    // their entry zeroed, and only when the cache service is bound. Either change
                    // redraws the list.
                    boolean isCurrentTrack = isCurrentPlaylist &&
                            playlist.isCurrentIndex(trackIndex);

                    boolean updateList = false;
                    if (isCurrentTrack) {
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setAutoPlay(false);
                        audioService.reset();

                        // Remove from cache
                        if (cacheService != null) {
                            cacheService.setEntryInt(playlist.getUri(trackIndex), 0);
                        }
                        updateList = true;
                    } else if (cacheService != null) {
                        // Remove from cache
                        cacheService.setEntryInt(playlist.getUri(trackIndex), 0);
                        updateList = true;
                    }

                    if (updateList) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached copy directly through the bound service, or otherwise through a
            // DELETE intent carrying the uri.
            case GROUP_CACHE_REMOVE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteEntry(audioItem.uri);
                        } else {
                            intent = new Intent("com.ixlevan.usaflorida.AudioCache.action.DELETE",
                                    null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlevan.usaflorida.extra.FROM_URI",
                                    audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            // Groups not handled here go to the base class; every handled group reports the item
            // as consumed by returning true.
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout must be set by super before any findViewById call below, and the local
        // broadcast manager is needed before onStart registers receivers.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set title in Toolbar
        setToolbarTitle(R.string.Radio97960_activity_title);

        // Control widgets
        ViewStub widgets = (ViewStub) findViewById(R.id.music_controls);
        if (widgets != null) {
            // The control bar is a ViewStub replaced with radio_controls. The play, pause and stop
            // buttons live in that layout, so they can only be found after inflate. With
            // View.NO_ID as the inflated id, the inflated root keeps whatever id radio_controls
            // gives it.
            widgets.setLayoutResource(R.layout.radio_controls);
            widgets.setInflatedId(View.NO_ID);
            if (widgets.inflate() == null) {
                // Could not inflate, hide the ViewStub
                widgets.setVisibility(View.GONE);
            }
        }

        // Associate control button listeners for play, pause and stop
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

        // Create a RecyclerView for the list and a linear layout manager for it
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The RecyclerView is assumed to exist: setHasFixedSize is called without a null check,
        // and later adapter calls dereference recyclerView directly.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The station name id is only needed for the share fallback text. When still -1, it is
        // resolved to StationNames' default id.
        if (stationId == -1) {
            stationId = StationNames.getDefaultId(this);
        }

        // Check for restored state
        boolean startProgress = false;
        // On recreation, startProgress becomes true when the result dialog was open or a fetch was
        // pending. It is used below to request the saved playlist with a maximum age of 0 instead
        // of one day (86,400,000 ms).
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Read with the same key string that onSaveInstanceState writes; the two keys must
            // stay identical.
            lastBadUrl = savedInstanceState.getString("LastBad7Html");

            startProgress = showingTrackInfo;
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                startProgress = true;
            }

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restores the now-playing line immediately, before the service connects and sends a
            // fresh value.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restores the refresh spinner request and whether the refresh item belongs in the
            // menu, so onCreateOptionsMenu can rebuild the toolbar the same way.
            refreshStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // If opened from a notification,
        // the track number to play may have been provided in the intent
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // Reading the extra only when savedInstanceState is null keeps a rotation from
            // replaying the launch request and restarting the track.
            autoPlayTrack = savedInstanceState == null ?
                    intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification",
                    false);
        }
        // Example: a launcher start gives true; a start from the playback notification, or any
        // recreation, gives false, so the screen never starts playback the user did not ask for.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // Load local playlist, update the list adapter and restore UI
        if (!Radio97960_PlaylistManager.isLoadingOrExpanding(this)) {
            // Playlist manager is not busy
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio97960_track_types,
                    R.array.Radio97960_track_files);
            // A manager-backed playlist is shown only once PLAYLIST_LOADED or PLAYLIST_EXPANDED
            // arrives; until then the adapter is not set. needRefresh is set so the refresh item
            // stays in the menu.
            if (playlistExpandable) {
                needRefresh = true;

                // Load the playlist from storage
                long maxAge = showingTrackInfo || startProgress ?
                        0 : DateUtils.DAY_IN_MILLIS;
                // The manager gets a maximum age in milliseconds. A missing or unusable file comes
                // back as PLAYLIST_NOT_LOADED, which makes the receiver expand a new playlist.
                loadPlaylist(maxAge);
            } else {
                // Expand local playlist
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Builds the playlist synchronously from four parallel resource arrays (files,
                // titles, descriptions, types). The modes are set on the returned builder before
                // build, so the playlist starts with repeat OFF and the stored playback order.
                expander.path = "Radio97960/radio_playlist_44";
                Playlist.PlaylistExpander tracks = expander.addTracks(this,
                        R.array.Radio97960_track_files,
                        R.array.Radio97960_track_titles,
                        R.array.Radio97960_track_descriptions,
                        R.array.Radio97960_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getPlaybackOrder();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();

                // audioService is still null here, because binding only starts in onStart. This
                // call therefore only creates the adapter, and any auto-play is done in
                // onServiceConnected.
                refreshPlaylistAdapter();
            }
        } else {
            // Playlist manager is busy
            if (savedInstanceState == null) {
                // While the manager is busy, a fresh creation recomputes whether the playlist is
                // manager-backed; a recreation keeps the value restored from the bundle. The
                // result will arrive through the playlist receiver once onStart registers it.
                needRefresh = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio97960_track_types,
                        R.array.Radio97960_track_files);
            }

            // When the manager is still expanding, the spinner is requested now. If the menu does
            // not exist yet, showRefreshAction only records the request.
            if (Radio97960_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show ads
        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get the current display to track the screen orientation
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // The display rotation is recorded only when a display is returned; otherwise rotation
        // stays -1.
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Apply the theme default
        applyToolbarTheme(-1);
    }

    /**
     * Managed dialogs: onCreateDialog runs once per id until removeDialog, while onPrepareDialog
     * runs on every showDialog. The result dialog keeps its inflated view in trackInfoView so
     * onPrepareDialog and onSaveInstanceState can reach its fields.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        ProgressDialog progressDialog;
        Dialog dialog;
        android.support.v7.app.AlertDialog.Builder builder;
        switch (id) {
            case TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing showingTrackInfo on OK or cancel keeps
                                // onSaveInstanceState from recording an open dialog, so it is not
                                // reopened after the next recreation.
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
            case PLAYLIST_ITEM_TRACK_INFO:
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the running fetch and forgets the
                        // item. removeDialog discards the managed instance, so the next request
                        // builds it again.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;

                            removeDialog(PLAYLIST_ITEM_TRACK_INFO);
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
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share action is either pinned to the toolbar with its icon or removed from the menu,
        // according to shareVisible.
        if (shareVisible) {
            // Set Share action appearance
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

        // The refresh item exists only for manager-backed playlists. If showRefreshAction ran
        // before the menu existed, refreshStartPending is set and the spinner is started now that
        // the item can be found.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshStartPending) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Show ads
        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Only the metadata task and references are released here. Unbinding and receiver removal
     * happen in onStop, which runs before this method.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;

        audioService = null;
        super.onDestroy();
    }

    /**
     * result records whether this method consumed the item; any item left false is also passed to
     * super.onOptionsItemSelected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        Intent intent;
        switch (item.getItemId()) {
            // The scroll position is saved before the expand request, so the list can return to
            // the same row when the expanded playlist is shown.
            case R.id.refresh:
                // Save scroll, status and start refreshing
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.share:
                // Share the listening status
                String nowPlayingText = "";
                // Prefers the service's live now-playing text whenever the service has a track,
                // even if that track belongs to another playlist. The no_track placeholder is
                // never shared as a title. A remote current item then has its uri appended after a
                // space, for example "<listening_to title> <uri>".
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingTitle = audioService.getNowPlayingText();
                    if (nowPlayingTitle != null && nowPlayingTitle.length() > 0) {
                        if (!nowPlayingTitle.equals(getString(R.string.no_track))) {
                            nowPlayingText = getString(R.string.listening_to, nowPlayingTitle);
                        }
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += currentItem.uri;
                    }
                } else if (playlist != null) {
                    // A current index of -1 means the playlist has no current track, and
                    // nowPlayingText stays empty.
                    int trackIndex = playlist.getCurrentIndex();
                    if (trackIndex != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();

                        nowPlayingText = buildNowPlayingText(currentItem);
                    }
                }
                // An empty text, for example when there is neither a service track nor a current
                // playlist track, falls back to listening_to with the station name.
                String shareText = nowPlayingText.length() != 0 ? nowPlayingText :
                        getString(R.string.listening_to,
                                StationNames.getName(this, stationId));

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);

                // Open the share dialog
                startActivity(intent);

                break;
            case R.id.stop:
                // Send stop intent
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            // The shuffle items are applied but leave result false, so super.onOptionsItemSelected
            // also receives them.
            case R.id.shuffle_mode_on:
                setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE,
                        null);
                result = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL,
                        null);
                result = false;
                break;
            // The repeat items need a loaded playlist; without one they are passed to the base
            // class unapplied.
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    result = false;
                }
                break;
            // This item always shows the no_current_track toast, whatever is playing.
            case R.id.goto_current_track:
                Toast.makeText(this,
                        R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            default:
                result = false;
                break;
        }

        if (result) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves the list position and playback cursor every time the screen leaves the foreground,
        // so restoreScrollPosition has a recent value.
        savePlaybackState();

        // Set true by onRetainCustomNonConfigurationInstance and cleared on each pause.
        configRetained = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Fills the result dialog from the track fields on every show, including a re-show after
        // recreation. Each of the five sections below shows its heading, divider and text only
        // when its value is non-empty, and hides all three otherwise.
        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo) {
                // Show track info on dialog open
                if (trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty or null title shows the track_has_no_title string instead of a
                        // blank line.
                        titleText.setText(trackTitle != null && trackTitle.length() > 0 ?
                                trackTitle :
                                getString(R.string.track_has_no_title));
                    }

                    // Artist
                    View headerView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Album
                    headerView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Year
                    headerView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Shoutcast
                    headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Description
                    headerView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Restore scroll position
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(
                                    R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog has been laid
                                // out, because scrollTo before layout has no content height to
                                // scroll within. It is restored only inside the description
                                // section, since that is the content expected to need scrolling.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == PLAYLIST_ITEM_TRACK_INFO) {
            // Starts the metadata fetch that matches the item. Live streams use StreamInfoTask,
            // unless hasNewHtml rejects the URL. Asset files use AssetMetadataTask on an asset
            // file descriptor. Any other item uses StreamMetadataTask on its uri. The listener
            // objects receive this activity together with the item.
            if (trackInfoItem != null) {
                final AudioItem item = trackInfoItem;
                if (item.type.isLiveStream()) {
                    // A stream whose URL equals lastBadUrl is not queried again. Its dialog opens
                    // with empty stream info.
                    if (hasNewHtml(item.uri)) {
                        trackInfoItem = item;
                        StreamInfoTask task = new StreamInfoTask(new Radio97960StreamInfoListener(this, item));
                        infoTask = task;
                        task.execute(item.uri);
                    } else {
                        // The empty TrackInfo2 singleton makes showTrackInfo fill only the title
                        // and description, leaving the stream status lines blank.
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    trackInfoItem = item;
                    final TrackInfoCallback listener = new Radio97960TrackInfoCallback(this, item);

                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(listener);
                        infoTask = task;
                        try {
                            String filename = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Assets live under the playlist's folder when it has one. For
                            // example, folder "tracks" and uri "song.mp3" open "tracks/song.mp3".
                            if (folder != null && !"".equals(folder)) {
                                filename = new StringBuilder()
                                        .append(folder)
                                        .append("/")
                                        .append(filename)
                                        .toString();
                            }
                            AssetFileDescriptor descriptor = getAssets().openFd(filename);
                            task.execute(descriptor);
                        } catch (IOException io) {
                            io.printStackTrace();
                            infoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                    } else {
                        StreamMetadataTask task = new StreamMetadataTask(listener);
                        infoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                // No item to fetch, for example after the pending item was cleared, so an error
                // runnable is posted instead of starting a task.
                if (handler != null) {
                    handler.post(new Radio97960ErrorRunnable(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The track index comes from pendingTrackIndex, because the permission callback carries only
     * the request code. An empty grantResults array means the request was interrupted, and nothing
     * is set.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case WRITE_STORAGE_PERMISSION_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case WRITE_STORAGE_PERMISSION_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case WRITE_STORAGE_PERMISSION_ALARM:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                // Let system handle permissions
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared on every path, including denial and the default case, so
        // a later answer cannot act on an old index.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // When the screen returns for a manager-backed playlist, the stored status is checked.
        // EXPANDED runs a new expansion, SAVED reloads the file with a one-day maximum age, and
        // any other status leaves the list as it is.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio97960_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    // Method to save the state of the activity (eg. rotation)
    @Override
    public void onSaveInstanceState(Bundle state) {
        // Each key written here is read back in onCreate under the same name.
        super.onSaveInstanceState(state);

        // The pending fetch item is stored only when one exists; onCreate treats its presence as a
        // reason to show progress again.
        if (trackInfoItem != null) {
            state.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        state.putString("LastBad7Html", lastBadUrl);

        // Save track info dialog state
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the dialog is showing.
        // Otherwise the key is not written, and onCreate reads the default 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    state.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        state.putString("TrackInfoTitle", trackTitle);
        state.putString("TrackInfoAlbum", trackAlbum);
        state.putString("TrackInfoArtist", trackArtist);
        state.putString("TrackInfoYear", trackYear);
        state.putString("TrackInfoShoutcast", trackShoutcast);
        state.putString("TrackInfoDescription", trackDescription);

        // Save refresh state
        state.putBoolean("StartProgressWhenActionReady", refreshStartPending);
        state.putBoolean("NeedRefreshAction", needRefresh);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save now playing status
        state.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type preference is re-read on each start, so a change made elsewhere takes
        // effect when the screen returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // Start and bind to AudioService if not already active
        if (!serviceBound && !serviceBinding) {
            // The flag is set before bindService, because onServiceConnected may arrive later and
            // onStart must not bind twice in between. The START action intent also carries the
            // radio player type.
            serviceBinding = true;

            Intent intent = new Intent("com.ixlevan.usaflorida.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            // bindService returns true when the bind request was accepted, and that value alone
            // marks the cache as bound until onServiceConnected confirms it.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Set up broadcast receiver for changes from AudioService
        if (audioReceiver == null) {
            // AudioService broadcasts state changes, position, now-playing text, track changes and
            // errors. These are delivered through LocalBroadcastManager, so only broadcasts from
            // inside this app arrive.
            IntentFilter intentFilter = new IntentFilter("com.ixlevan.usaflorida.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ixlevan.usaflorida.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ixlevan.usaflorida.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ixlevan.usaflorida.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ixlevan.usaflorida.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            // Listens for the outcome of a ringtone, notification or alarm assignment sent to
            // SetRingtoneService.
            IntentFilter intentFilter = new IntentFilter(
                    "com.ixlevan.usaflorida.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ixlevan.usaflorida.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Set up receiver for Radio playlist manager broadcasts
        if (playlistReceiver == null) {
            // Receives the playlist manager's results: loaded, not loaded, saved, expanded or
            // error.
            IntentFilter intentFilter = new IntentFilter(
                    "com.ixlevan.usaflorida.Radio97960.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ixlevan.usaflorida.Radio97960.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ixlevan.usaflorida.Radio97960.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ixlevan.usaflorida.Radio97960.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ixlevan.usaflorida.Radio97960.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Refreshes the controls with whatever service reference is held. The full update comes
        // again when onServiceConnected runs.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // A manager-backed playlist is written back to its JSON file on every stop, unless the
            // manager is already saving or expanding, since either of those will write the file
            // itself.
            if (!Radio97960_PlaylistManager.isSavingOrExpanding(this)) {
                // Write the current playlist to storage if there is no active save in progress
                savePlaylist();
            }
        }

        // The sync task reads activity fields from a background thread, so it is cancelled before
        // the service connections it uses are released.
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Unbinding is done even while the bind is still pending, and both flags are cleared so
        // the next onStart binds again.
        if (serviceBound || serviceBinding) {
            // Unbinding is done after any bind request, and both flags are reset so onStart
            // binds again.
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Stops the blink and the progress loop so neither keeps running while the screen is not
        // visible.
        if (blinker != null) {
            blinker.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }

        // Clear UI object references
        trackTitleView = null;
        // Clearing trackTitleView makes updatePlaybackUi reload the title from the service on the
        // next start, because it sets the title only when this view reference is null.
        seekBar = null;

        // Clear refresh action if displayed
        hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * A color of -1 selects the text color from the toolbar_theme attribute. Any other value is
     * used directly. The accent color is then derived from the theme using that text color. Play,
     * pause and stop are tinted with SRC_IN, which keeps each icon's shape and replaces its color.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            // Get the theme mapped for the toolbar
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            // A theme id of 0 means the attribute is not set, and textColor keeps its previous
            // value.
            if (toolbarTheme != 0) {
                Context themedContext = ThemeUtils.getThemedContext(this, toolbarTheme);
                textColor = ThemeUtils.getTextColor(themedContext);
            }
        } else {
            textColor = color;
        }

        accentColor = textColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context themedContext = ThemeUtils.getThemedContext(this, toolbarTheme);
            accentColor = ThemeUtils.getAccentColor(themedContext, textColor);
        }

        // Apply foreground color to "music_controls" buttons
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Builds the playlist settings in the manager's shared current-playlist slot, then sends
     * EXPAND with the four resource array ids and the JSON filename. SAVE_AFTER_EXPANDING makes
     * the manager write the file itself. The result arrives as PLAYLIST_EXPANDED, or as ERROR with
     * an expanding status, and both stop the spinner started at the end of this method.
     */
    private void expandPlaylist() {
        // Start the manager, which will expand the playlist and reload the list
        Intent intent = new Intent("com.ixlevan.usaflorida.Radio97960.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(), Radio97960_PlaylistManager.class);

        // Set all of the parameters for creating the playlist
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio97960/radio_playlist_44";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaybackOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio97960_PlaylistManager.setCurrentPlaylist(expander.build());

        // Set parameters as intent extras
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio97960_track_files);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio97960_track_titles);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio97960_track_descriptions);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio97960_track_types);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", "Radio97960_playlist.json");
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Start refresh action
        showRefreshAction();
    }

    /**
     * Builds the share or now-playing text. Example: title "Song", artist "A", no album, year
     * "1999" gives "Song (A, 1999)"; a remote item then gets " <uri>" appended. With no title, the
     * uri alone is used whether or not the item is remote. A non-empty result is wrapped in the
     * listening_to string, and an empty one is returned as "".
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";

        if (item != null) {
            String title = item.title;

            if (title == null || title.length() == 0) {
                // Fall back to the item's URL
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    nowPlayingText = item.uri;
                }
            } else {
                // Add artist, album and year when known
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesised part lists only the known fields, separated by ", ". Album
                // alone gives "(album)", and album with year gives "(album, year)".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                nowPlayingText = title;

                // Append the URL if the item has one
                if (item.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            }
        }

        return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
    }

    // Update playlist slot if changed and refresh list items
    private void refreshPlaylistAdapter() {
        // The adapter is created on first use with the radio row layout and given the cache
        // service, which may still be null; cacheConnection supplies it later. After that the
        // adapter only receives the new playlist.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // Playlist should be loaded at this point even if it is empty
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio97960));
            ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(cacheService);
        } else {
            // Update the adapter
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore last list position
        restoreScrollPosition();

        // Auto-play here follows the same rule as onServiceConnected: play only when the service
        // is stopped, or paused on a different playlist. Without a service nothing happens, and
        // onServiceConnected performs the auto-play when the bind completes.
        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    // Start specified track if playing an external playlist or stopped
                    boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            audioService.isPaused() && !playingThisPlaylist) {
                        playTrack(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                } else if (autoPlayOnStart) {
                    // Start playing first track if playlist is stopped
                    boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            audioService.isPaused() && !playingThisPlaylist) {
                        // Start playing the track
                        playTrack(0);
                    }
                } else {
                    // With neither an explicit track nor first-track auto-play pending, the method
                    // returns without touching autoPlayOnStart.
                    return;
                }

                autoPlayOnStart = false;
            }
        }
    }

    private SharedPreferences getPrefs() {
        // Shared preferences for the repeat and shuffle modes, under the "AudioActivity" file
        // name. The list position and playback cursor go to this activity's own getPreferences
        // store instead.
        return getSharedPreferences("com.ixlevan.usaflorida.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaybackOrder() {
        // The local starts as SEQUENTIAL, and the fallback through the playlist and then the
        // service is taken only when that local is null.
        Playlist.ShuffleMode order = Playlist.ShuffleMode.SEQUENTIAL;
        if (order == null) {
            order = playlist != null ? playlist.shuffleMode :
                    audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
        }
        return order;
    }

    /**
     * Asks the manager to read the JSON playlist, passing the maximum age in milliseconds. The
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED on the playlist receiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.ixlevan.usaflorida.Radio97960.PlaylistManager.action.LOAD", null,
                this, Radio97960_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", "Radio97960_playlist.json");
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void restoreScrollPosition() {
        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        if (pref != null) {
            // With no saved index the list scrolls to position 0.
            int listIndex = pref.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * The playlist must be placed in the manager's shared slot before SAVE is sent, because the
     * intent carries only the filename and the manager takes the playlist from that slot.
     */
    private void savePlaylist() {
        // Save the current playlist to storage
        Intent intent = new Intent("com.ixlevan.usaflorida.Radio97960.PlaylistManager.action.SAVE",
                null, this, Radio97960_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", "Radio97960_playlist.json");
        Radio97960_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void savePlaybackState() {
        if (layoutManager == null) {
            return;
        }

        // -1 means no row is fully visible, for example an empty list or one tall row, and
        // position 0 is stored instead.
        int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstVisiblePosition == -1) {
            // No item is completely visible
            firstVisiblePosition = 0;
        }

        // Save list position for restoring UI
        // Get the preference editor
        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        if (pref == null) {
            return;
        }
        SharedPreferences.Editor edit = pref.edit();
        if (edit == null) {
            return;
        }

        edit.putInt("listIndex", firstVisiblePosition);

        // The playback state name and current index are saved only when a playlist is loaded.
        // commit writes them synchronously before returning.
        if (playlist != null) {
            // Save the current playback state
            edit.putString("playerState", playlist.playbackState.name());
            edit.putInt("currentTrack", playlist.getCurrentIndex());
        }

        edit.commit();
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view cannot be found, so the saved state and the
        // Stopped checks still see the latest text.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private boolean hasNewHtml(String url) {
        // False for a null URL or for the URL last recorded in lastBadUrl.
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Clears the fetch state at once, then does all dialog work on the handler's thread: it
     * removes the progress dialog, fills the track fields, and shows the result dialog. Artist,
     * album and year are set to "" so those sections are hidden, and only a non-empty song title
     * from the info is added under the item title.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        infoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(PLAYLIST_ITEM_TRACK_INFO);

                    String shoutcast;
                    // Stream info is compared by identity with TrackInfo2.empty(), so only a real
                    // response fills the status lines.
                    if (info != null && info != TrackInfo2.empty()) {
                        String breakText = System.getProperty("line.separator");

                        // The item title and the stream's song title are separated by two line
                        // separators, which leaves one blank line between them in the dialog.
                        trackTitle = info.getSongTitle().length() > 0 ?
                                item.title + breakText + breakText + info.getSongTitle() :
                                item.title;
                        // info.online is treated as a flag: any non-zero value selects the online
                        // string. Each status value goes on its own line, in the order online
                        // state, current and unique listeners, peak, maximum and bitrate.
                        shoutcast = "" +
                                getString(info.online != 0 ? R.string.metadata_status_online :
                                        R.string.metadata_status_offline) +
                                breakText +
                                getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners) +
                                breakText +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                breakText +
                                getString(R.string.metadata_max_listeners, info.maxListeners) +
                                breakText +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackTitle = item.title;
                        shoutcast = "";
                    }
                    trackShoutcast = shoutcast;

                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * The request is recorded in the pending fields first, because the storage permission answer
     * comes back asynchronously. If the permission is already granted, the request code selects
     * the RingtoneManager type and the pending fields are cleared at once. Otherwise a rationale
     * dialog or a direct request follows, and the answer reaches onRequestPermissionsResult.
     */
    private void setRingtoneWithPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        // Check for WRITE_EXTERNAL_STORAGE permission
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED) {
            // Permission is granted
            switch (requestCode) {
                case WRITE_STORAGE_PERMISSION_RINGTONE:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case WRITE_STORAGE_PERMISSION_NOTIFICATION:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case WRITE_STORAGE_PERMISSION_ALARM:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
            return;
        } else {
            // Permission not granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* - don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request is sent with the pendingRequestCode stored
                                        // above, so onRequestPermissionsResult maps it to the same
                                        // ringtone type.
                                        ActivityCompat.requestPermissions(Radio97960.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Canceled dialog
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
                return;
            }
        }
    }

    /**
     * Save the AudioItem as a ringtone, notification or alarm.
     * Note: Must first request permission to write to device storage.
     */
    private void setAsRingtone(int index, int type) {
        // Checks in order: external storage mounted, playlist loaded, valid index, not a live
        // stream, and for TYPE_RINGTONE only, a telephone radio present. Each failure shows its
        // own toast. On success the item, playlist folder and type go to SetRingtoneService, and
        // its result arrives at SetRingtoneReceiver.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream,
                                ringtoneTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Example: on a device whose phone type is NONE, TYPE_NOTIFICATION and
                    // TYPE_ALARM still go through, while TYPE_RINGTONE shows
                    // unable_to_set_ringtone_on_wifi.
                    if (hasCellularPhone() ||
                            type != RingtoneManager.TYPE_RINGTONE) {
                        // Send an intent to the SetRingtoneService
                        Intent intent = new Intent(this,
                                SetRingtoneService.class);
                        intent.putExtra("com.ixlevan.usaflorida.SetRingtoneService.AUDIO_ITEM",
                                audioItem);
                        intent.putExtra("com.ixlevan.usaflorida.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.ixlevan.usaflorida.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                        return;
                    } else {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    // Track number not found
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                // Playlist is missing or not loaded
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private boolean canWriteSettings() {
        // Before API 23 (M) there is no per-app write-settings grant, so writing is always
        // allowed.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) : true);
    }

    private boolean hasCellularPhone() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as a phone being present; only an explicit
        // PHONE_TYPE_NONE counts as no phone.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Records the pending request, then asks for confirmation. OK opens the system write-settings
     * screen for this package, and its result returns to onActivityResult under
     * WRITE_SETTINGS_PERMISSION. The negative button and a cancel both clear the pending fields.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        String title = getString(R.string.write_settings_permission_request);
        showConfirmDialog(title,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:"
                                        + "com.ixlevan.usaflorida"));
                                startActivityForResult(intent,
                                        WRITE_SETTINGS_PERMISSION);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Canceled dialog
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private void showToast(String msg) {
        // Empty or null text shows nothing. Otherwise the one Toast is created on first use and
        // reused with new text.
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * The service, the local playlist and the preferences are each updated if available, so the
     * mode takes effect immediately and is remembered. The toast is shown only for the non-empty
     * text given by the control bar, so the menu items, which pass null, change the mode silently.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String noticeText) {
        // Set the current service repeat mode if initialized
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        // Set the playlist repeat mode for play
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Save in shared preferences
        SharedPreferences pref = getPrefs();
        if (pref != null) {
            SharedPreferences.Editor edit = pref.edit();
            if (edit != null) {
                // Save the repeat mode
                edit.putString("REPEAT_MODE", mode.name());

                edit.commit();
            }
        }

        // Show toast if requested
        if (noticeText != null && noticeText.length() > 0) {
            showToast(noticeText);
        }
    }

    private void setPlaybackOrder(Playlist.ShuffleMode order, String noticeText) {
        // Set the local playlist order if loaded
        if (playlist != null) {
            // When the service plays this same instance, the two assignments below set the same
            // object; otherwise both copies are updated so the order holds whichever one plays.
            playlist.shuffleMode = order;
        }
        // Set the current service playlist if initialized
        Playlist servicePlaylist =
                audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = order;
        }

        // Save in shared preferences
        SharedPreferences pref = getPrefs();
        if (pref != null) {
            SharedPreferences.Editor edit = pref.edit();
            if (edit != null) {
                // Save the playback order
                edit.putString("PLAYLIST_MODE", order.name());

                edit.commit();
            }
        }

        // Show toast if requested
        if (noticeText != null && noticeText.length() > 0) {
            showToast(noticeText);
        }
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // The same click listener serves both buttons and tells them apart by which, so the
        // negative button falls into its default branch.
        android.support.v7.app.AlertDialog.Builder builder =
                new android.support.v7.app.AlertDialog.Builder(this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, clickListener)
                        .setNegativeButton(android.R.string.cancel, clickListener)
                        .setOnCancelListener(cancelListener);
        Dialog alert = builder.create();
        alert.show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Example: the service is playing a different playlist, so playing is true but show is
        // false, and Play stays visible with Pause hidden. Pressing Play then switches the service
        // to this playlist.
        boolean show = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private void playTrack(int trackIndex) {
        // Set the new track index into the playlist
        if (playlist != null) {
            // The index is set in the playlist before the service receives it, so the service
            // starts from the chosen track.
            playlist.setCurrentIndex(trackIndex);
        }

        // Play the track from the playlist
        AudioItem audioItem = null;
        // The item comes from the adapter, so without an adapter nothing is played even when a
        // playlist exists.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(trackIndex);
        }

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_RADIO;
            audioService.setAutoPlay(false);

            // Send play intent
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            // The play intent carries the track index. When the service is not bound yet, the same
            // intent is also used for bindService, and onServiceConnected then refreshes the UI.
            intent.putExtra("com.ixlevan.usaflorida.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Clearing the cached title view makes the next updatePlaybackUi show the new track's
            // now-playing text.
            trackTitleView = null;
            if (!serviceBound) {
                // Bind to service
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                // Update UI state
                updatePlaybackUi();
            }
        }
    }

    /**
     * Expands the refresh item's action view when the item exists. Otherwise refreshStartPending
     * records the request, and onCreateOptionsMenu replays it once the item can be found.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshStartPending = false;
        } else {
            refreshStartPending = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        // Always clears the pending flag, so a spinner request that was never shown is not
        // replayed after it has been hidden.
        refreshStartPending = false;
    }

    private void updatePlaybackUi() {
        // Changes the UI only when the service plays this playlist. The title is set from the
        // service only when trackTitleView is null, and the one-second progress loop is restarted
        // while playing, with any queued run removed first so it never runs twice.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying() &&
                        currentTimeView != null) {
                    // Schedule the next progress update
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    // Match the loaded playlist to the service's current track and state, then hand it to the service
    private void syncServicePlaylist(Playlist loaded) {
        if (audioService != null && loaded != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service already holds the activity's current playlist, no index
                // matching is needed. A different playlist that is not the same as the loaded one
                // stops the sync without handing anything over.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSameAs(loaded)) {
                        // Neither a clone nor the same playlist, no more checking
                        return;
                    }

                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The service playlist's own index is kept when it still points at the
                    // service's current item. Otherwise the current item is searched for in the
                    // loaded playlist, first as an item and then by uri, and -1 means no match.
                    if (trackIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(trackIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            trackIndex = loaded.indexOf(audioItem);
                            if (trackIndex == -1) {
                                // Track match not found, try the URI instead
                                trackIndex = loaded.indexOfUri(audioItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    // The loaded playlist's cursor moves only to a valid index. Its playback state
                    // is then copied from the service, and the playlist is handed over in every
                    // case where the service has a playlist.
                    if (loaded.isValidIndex(trackIndex)) {
                        loaded.setCurrentIndex(trackIndex);
                    }
                }

                // Take over the service's playback state
                loaded.playbackState = audioService.getState();
            }
            audioService.setPlaylist(loaded);
            audioService.playerType = PLAYER_TYPE_RADIO;
        }
    }

    // Returns the specified ringtone type as a name
    private String ringtoneTypeName(int ringtoneType) {
        // Only the three RingtoneManager types have names; any other value throws
        // IllegalArgumentException. The callers in this class pass only those three types.
        int resId;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    private static String getEventName() {
        // Returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public final void onItemClick(int position) {
        // A negative position means the adapter could not resolve a row, and the tap is ignored.
        if (position < 0) {
            // No position passed in
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        // Entries are added only for a valid index, each using the track index as its item id for
        // onContextItemSelected. The ringtone entry also needs a telephone radio, matching the
        // check in setAsRingtone.
        if (playlist != null &&
                playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                String headerTitle = item.title;
                menu.setHeaderTitle(headerTitle);
                menu.add(GROUP_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasCellularPhone()) {
                menu.add(GROUP_SET_AS_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(GROUP_SET_NOTIFICATION, trackIndex, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(GROUP_SET_AS_ALARM, trackIndex, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(GROUP_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Applies the playlist manager's results to this screen. Loaded and expanded playlists replace
     * the activity's playlist and are synced with the service; a failed load triggers an
     * expansion. A saved playlist changes nothing, and only an expanding error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String extraStatus;
            boolean isPlayingSavedPlaylist;
            if ("com.ixlevan.usaflorida.Radio97960.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Playlist was loaded from storage
                // Hand it to the service if the service has no playlist or the same one
                isPlayingSavedPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist saved = Radio97960_PlaylistManager.getCurrentPlaylist();
                if (saved != null) {
                    // Update the current playlist with the saved playlist
                    playlist = saved;
                    // The loaded playlist's repeat mode is forced to OFF and its shuffle mode is
                    // replaced by getPlaybackOrder, rather than keeping the values read from the
                    // file.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Sync with service
                    syncServicePlaylist(playlist);

                    // Update the adapter
                    refreshPlaylistAdapter();

                    // Save any changes
                    savePlaylist();

                    // The playlist is handed to the service again only when the service had no
                    // playlist or was on this one, so a different station's playback is not
                    // interrupted.
                    if (isPlayingSavedPlaylist) {
                        // Hand the playlist to the service
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }
                    updatePlaybackUi();

                    // After a load, a paused service that holds this playlist restarts the blink,
                    // as onServiceConnected does.
                    if (audioService != null &&
                            isPlayingThisPlaylist()) {
                        // Service is live and playing
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.ixlevan.usaflorida.Radio97960.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Attempt to expand a new playlist if the saved playlist failed to load
                expandPlaylist();
            } else if ("com.ixlevan.usaflorida.Radio97960.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Playlist was expanded to storage
                // Hand it to the service if the service has no playlist or the same one
                isPlayingSavedPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));

                // The expanded result is handled like a load but is not saved again here, because
                // EXPAND was sent with SAVE_AFTER_EXPANDING.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist saved = Radio97960_PlaylistManager.getCurrentPlaylist();
                if (saved != null) {
                    // Update the current playlist with the saved playlist
                    playlist = saved;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Sync with service
                    syncServicePlaylist(playlist);

                    // Update the adapter
                    refreshPlaylistAdapter();

                    if (isPlayingSavedPlaylist) {
                        // Hand the playlist to the service
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }
                }

                // Stop the refresh animation
                hideRefreshAction();
            } else if ("com.ixlevan.usaflorida.Radio97960.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Playlist was saved to storage
            } else if ("com.ixlevan.usaflorida.Radio97960.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Handle error case if manager failed for any reason
                extraStatus = intent.getStringExtra("com.ixlevan.usaflorida.PlaylistManager.extra.STATUS");
                if (extraStatus != null) {
                    // The STATUS extra must be the name of a PlaylistStatus constant, because
                    // valueOf throws IllegalArgumentException for any other string.
                    PlaylistStatus status = PlaylistStatus.valueOf(extraStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            // Stop the refresh animation
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Turns AudioService broadcasts into UI updates, ignoring them unless the service plays this
     * playlist. STATE_CHANGED sets the title, buttons, blink and time, then resyncs the cache and
     * redraws the list. The other actions set the seek position, the now-playing text or an error
     * message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only respond if this playlist is the service's playlist
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }

            String extraState;
            if ("com.ixlevan.usaflorida.broadcast.STATE_CHANGED".equals(action)) {
                // State (preparing, playing, paused, stopped)
                extraState = intent.getStringExtra("com.ixlevan.usaflorida.extra.STATE");
                intent.getIntExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant, because valueOf throws for
                // anything else.
                switch (AudioService.PlaybackState.valueOf(extraState)) {
                    case Preparing:
                        // Show the now playing text
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Preparing already shows Pause, so the user can interrupt loading.
                        updatePlayPauseButtons(true);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Stopped:
                        // The seek bar is looked up again here because onStop cleared it. Stopping
                        // resets the time to "0:00" and clears a real title, while the no_track
                        // placeholder stays.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }

                // Every state change syncs the cache records and redraws the list so each row's
                // playback mark follows the service.
                if (cacheService != null) {
                    if (syncTask != null) {
                        syncTask.cancel(true);
                    }
                    syncTask = new CacheSyncTask();
                    syncTask.radio = Radio97960.this;
                    syncTask.execute();
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlevan.usaflorida.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The SEEK_POSITION extra defaults to 0, so a broadcast without it shows
                    // "0:00".
                    int seekPosition = intent.getIntExtra(
                            "com.ixlevan.usaflorida.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    // Show parsed time
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra(
                            "com.ixlevan.usaflorida.extra.SEEK_POSITION", 0);
                    // Show parsed time
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.ixlevan.usaflorida.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.ixlevan.usaflorida.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track string. A non-empty text that arrives while
                // the service is stopped is blanked, unless the current status already shows
                // no_track, so a stale title does not reappear after stop.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    // Substitute the no-track text if clearing track info
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.ixlevan.usaflorida.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.ixlevan.usaflorida.broadcast.ERROR".equals(action)) {
                // A service error message replaces the now-playing line; a broadcast with no
                // message leaves the title unchanged.
                String message =
                        intent.getStringExtra("com.ixlevan.usaflorida.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // React to broadcasts from SetRingtoneService
            String action = intent.getAction();
            if ("com.ixlevan.usaflorida.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.ixlevan.usaflorida.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reconciles cache records with files on disk and with the service's playback state for every
     * playlist item, on a background thread. It reads the activity's fields through radio, so
     * radio must be set before execute. doInBackground returns whether any record changed, and
     * onPostExecute redraws the list only in that case.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio97960 radio;
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updateList = false;

            Playlist playlist = radio.playlist;
            AudioService audioService = radio.audioService;
            if (playlist != null &&
                    radio.cacheService != null) {
                boolean useCache = true;
                // Queued items are started only when NetworkState allows downloads. Otherwise a
                // queued entry is left as it is.
                boolean autoDownload = NetworkState.isDownloadAllowed();

                if (audioService != null) {
                    // Get current playlist and audio item
                    boolean isPlaying = playlist.isSameAs(audioService
                            .getPlaylist());
                    // AudioItem.empty() stands in when another playlist is playing, so isSameAs
                    // never matches and no item here is treated as current.
                    AudioItem currentItem = isPlaying ?
                            audioService.getCurrentItem() : AudioItem.empty();

                    // The count is read once, and the cancellation check at the top of each pass
                    // ends the loop early after onStop or a newer state change.
                    final int count = playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            // Only items that already have a cache record are checked against
                            // disk. An item without one can still be marked below if it is the
                            // current track.
                            if (radio.cacheService.isLoaded(fromUri)) {
                                // Check for a deleted file
                                CacheItem cacheItem = radio.cacheService.getCacheItem(fromUri);
                                // A pinned entry whose file is missing, or has an empty name,
                                // loses its flag. A downloaded entry is flagged when its file
                                // exists and reset to NONE when it does not, and either outcome
                                // marks the list for a redraw.
                                if (cacheItem.pinned) {
                                    boolean fileExists = useCache &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(radio.cacheService.getLocalPath(
                                                    cacheItem.fileName))
                                                    .exists();
                                    if (!fileExists) {
                                        radio.cacheService.setEntryFlag(fromUri, false);

                                        updateList = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Check for downloaded file
                                    boolean fileExists = useCache &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(radio.cacheService.getLocalPath(
                                                    cacheItem.fileName))
                                                    .exists();
                                    if (fileExists) {
                                        radio.cacheService.setEntryFlag(fromUri, true);
                                    } else {
                                        radio.cacheService.setStatus(fromUri,
                                                CacheItem.CacheState.NONE);
                                    }

                                    updateList = true;
                                }

                                // Check for an interrupted state
                                CacheItem.CacheState state = cacheItem.state;
                                // Example: an entry left as PLAYING from an earlier session, whose
                                // item is not the service's current item, is set to STOPPED so its
                                // row no longer shows it as playing.
                                if (autoDownload &&
                                        state == CacheItem.CacheState.QUEUED) {
                                    // Process each queued item if in auto-download mode
                                    if (item.isRemote() &&
                                            !item.type.isLiveStream()) {
                                        radio.cacheService.download(item.uri);
                                    }
                                } else {
                                    // Reset the cached state if not playing
                                    if ((state == CacheItem.CacheState.PLAYING ||
                                            state == CacheItem.CacheState.STREAMING) &&
                                            (!isPlaying || !isCurrentItem)) {
                                        radio.cacheService.setStatus(item.uri,
                                                CacheItem.CacheState.STOPPED);

                                        updateList = true;
                                    }
                                }
                            }

                            // Make sure the currently playing track is flagged
                            if (isPlaying &&
                                    isCurrentItem) {
                                CacheItem.CacheState currentState;
                                if (audioService.isPlaying()) {
                                    currentState =
                                            audioService.isStreaming() ?
                                                    CacheItem.CacheState.STREAMING :
                                                    CacheItem.CacheState.PLAYING;
                                } else if (audioService.isPaused()) {
                                    currentState = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }

                                radio.cacheService.setStatus(item.uri, currentState);

                                updateList = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the file checks run. Queued downloads and playback
                    // marks are left unchanged until a service is available.
                    final int count = playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;

                            if (radio.cacheService.isLoaded(fromUri)) {
                                // Check for a deleted file
                                CacheItem cacheItem = radio.cacheService.getCacheItem(fromUri);
                                if (cacheItem.pinned) {
                                    boolean fileExists = useCache &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(radio.cacheService.getLocalPath(
                                                    cacheItem.fileName))
                                                    .exists();
                                    if (!fileExists) {
                                        radio.cacheService.setEntryFlag(fromUri, false);

                                        updateList = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Check for downloaded file
                                    boolean fileExists = useCache &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(radio.cacheService.getLocalPath(
                                                    cacheItem.fileName))
                                                    .exists();
                                    if (fileExists) {
                                        radio.cacheService.setEntryFlag(fromUri, true);
                                    } else {
                                        radio.cacheService.setStatus(fromUri,
                                                CacheItem.CacheState.NONE);
                                    }

                                    updateList = true;
                                }
                            }
                        }
                    }
                }
            } else if (radio.playlist != null) {
                AudioCacheService service = radio.cacheService;
            }

            return updateList;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled task never redraws, so a superseded sync cannot refresh the list after a
            // newer one has started or after onStop.
            Boolean updateList = (Boolean) result;
            if (!isCancelled() &&
                    updateList &&
                    radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

}

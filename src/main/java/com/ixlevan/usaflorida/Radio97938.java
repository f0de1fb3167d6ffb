/*
 * Shows a radio playlist in a RecyclerView and controls its playback through a bound AudioService,
 * with AudioCacheService tracking downloads and a playlist manager service that loads, expands and
 * saves the list as JSON. onStart binds both services and registers three local broadcast
 * receivers, and onStop undoes each of these. Commands go out as intents passed to startService,
 * and state, position and now-playing text come back as broadcasts that update the controls and
 * start CacheSyncTask. Context menu actions set ringtones, share, show track info and manage
 * downloads, carrying permission requests across callbacks in pending fields.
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
 * Acts as the click listener for the play, pause, stop, previous, next, shuffle and repeat
 * controls, and as the item-click and context-menu listener that PlaylistAdapter calls for each
 * row. Most state lives in fields shared by lifecycle callbacks, the two ServiceConnections, the
 * broadcast receivers and the dialog callbacks, most of which run on the main thread;
 * CacheSyncTask reads some of these fields from a worker thread.
 */
public class Radio97938 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean defaultEnabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether a parent screen can be reached,
     * passing the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Station whose name fills the share text when no track text is available. -1 means unset, and
     * onCreate then takes StationNames.getDefaultId.
     */
    int stationId = -1;
    /**
     * The trackInfo fields hold the text shown by the track info dialog (id 2) and the scroll
     * offset of its description. showTrackInfo or the asset error path writes them,
     * onPrepareDialog reads them, and they are saved and restored through the instance-state
     * Bundle so an open dialog reappears after recreation with the same content.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info lookup is in progress. A non-null value is what makes onPrepareDialog for
     * the progress dialog start a lookup; it is saved as the "GettingTrackInfo" parcelable so
     * onCreate can pick it up after recreation. Cleared when the lookup finishes, fails or is
     * cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * Running lookup task; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask pendingTask;
    /**
     * Compared with each stream URL by isNewBadHtml; a URL equal to it skips the network lookup.
     * Declared volatile, so a write from one thread is visible to reads on another.
     */
    volatile String lastBadUrl;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True while the track info dialog is meant to be visible. Set by showTrackInfo, cleared by
     * the dialog's OK button or cancel, and saved across recreation; onCreate also uses it to pick
     * a maximum age of 0 for the playlist load.
     */
    boolean showingTrackInfo;
    /**
     * Request code and list position of a ringtone action waiting on a permission; -1 in both
     * means nothing is pending. Codes 1, 2 and 3 select ringtone, notification and alarm, matching
     * the context menu group ids. They survive the settings screen round trip and are reset to -1
     * once the request ends.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    // Default player
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast so a new message replaces the text of the same toast instead
     * of queueing another.
     */
    private Toast toast = null;
    /**
     * Swatch color from onToolbarSwatchReady, used as the background of the controls bar.
     */
    private int toolbarColor;
    /**
     * Tint for the control icons and text color for the title and time; recomputed by
     * applyToolbarTheme.
     */
    private int primaryColor = 0xdfffffff;
    /**
     * Accent color derived from primaryColor and the toolbar theme in applyToolbarTheme.
     */
    private int secondaryColor = 0xdfffffff;
    /**
     * Set from the binder in onServiceConnected and cleared on disconnect and in onDestroy; each
     * use checks it for null because clicks and broadcasts can arrive before the bind completes.
     */
    private AudioService audioService;
    /**
     * serviceBound turns true once connected; serviceBinding is true from the bindService call
     * until onStop, so onStart does not bind twice and onStop unbinds a connection that is still
     * pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioCacheService cacheService;
    /**
     * Holds bindService's return value, so it is true once the bind was accepted, before
     * onServiceConnected runs.
     */
    private boolean cacheBound;
    /**
     * Each receiver is registered in onStart only when its field is null, and the field is nulled
     * after unregistering in onStop, so at most one instance of each is registered.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * These flags gate both the entries that onCreateItemContextMenu adds and the matching
     * handlers in onContextItemSelected for ringtone, notification sound, alarm sound and share.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Controls whether onCreateOptionsMenu keeps the share action in the toolbar or removes it.
     */
    private boolean shareVisible = true;
    /**
     * True when the track resources can be expanded by the playlist manager; then the playlist is
     * loaded from or saved to the JSON file and the refresh action is offered. Saved across
     * recreation.
     */
    private boolean playlistExpandable;
    /**
     * Set when the activity hands out a non-configuration instance and cleared in onPause.
     */
    private boolean retainingInstance;

    // Progress current time indicator
    private boolean blinkState = false;
    /**
     * Created while the activity is constructed, so posted Runnables run on the main thread;
     * showTrackInfo and the progress dialog paths post their dialog and field updates through it.
     */
    private final Handler handler = new Handler();
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private String statusText;
    /**
     * Whether the options menu keeps the refresh action; set when the playlist is expandable and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Refresh menu item whose action view is expanded while a playlist expansion runs; null when
     * the menu removed it or has not been built yet.
     */
    private MenuItem refreshItem;
    /**
     * Set when showRefreshMenuItem runs before the menu exists; onCreateOptionsMenu then shows the
     * progress once refreshItem is found.
     */
    private boolean startProgressWhenReady;
    private Playlist playlist;
    /**
     * Current cache reconciliation task; each playback state change cancels the previous one and
     * starts a new one, and onStop cancels it.
     */
    private CacheSyncTask syncTask;
    private CacheLoadState cacheLoadState;
    private SeekBar seekBar;
    /**
     * Display rotation captured near the end of onCreate; -1 until then.
     */
    private int initialRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. Whichever of
     * onServiceConnected and refreshPlaylistAdapter first sees both a playlist and a service
     * consumes it.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * True on a fresh launch not started from a notification; requests playing from track 0 when
     * no explicit index was given.
     */
    private boolean autoPlayPending;
    /**
     * Receives the playback service binding; the first call after binding syncs the controls,
     * shares the playlist with the service and runs any pending autoplay.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder wraps a reference to the service; the null checks on audioService below
            // allow for get() returning null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Sync UI to service state
            updatePlaybackState();
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    // Enable blinking current time indicator
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // When the service has no list, it is given this one. When it already holds an
            // equivalent list, the activity and adapter switch to the service's instance, so both
            // see the same current index and playback state. A different list is left alone.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSameAs(serviceList)) {
                        playlist = serviceList;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }

                // An explicit track index from the launching intent wins over the generic autoplay
                // flag. Both are cleared after use so a later reconnect does not restart playback.
                // Autoplay only runs once a playlist exists; if the list is still loading,
                // refreshPlaylistAdapter consumes the request instead. It starts only while the
                // service is stopped, or paused on another playlist.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                if (autoPlayTrackIndex >= 0) {
                    if (canAutoPlay) {
                        playTrackAt(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // serviceBinding keeps its value, so onStart does not rebind on its own; onStop still
            // unbinds the connection and resets both flags.
            serviceBound = false;
            audioService = null;
        }
    };
    /**
     * Receives the cache service binding and starts loading the saved download state.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The current file is set before loadInBackground reads this screen's cache file, and
            // the adapter gets the service here because it may already exist before the bind
            // completes.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadInBackground("Radio97938_cache.dat");
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService(cacheService);
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // cacheBound stays true, so onStop still unbinds this connection.
            cacheLoadState = null;
            cacheService = null;
        }
    };
    // Runs on UI thread
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // BlinkTimer repeatedly runs this toggle while playback is paused: it is started by
        // onServiceConnected, the playlist-loaded handler and the Paused broadcast, and stopped on
        // Preparing, Playing, Stopped and in onStop, each of which also makes the time visible
        // again.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    // Runs on UI thread
    private Runnable progressUpdater = new Runnable() {
        // Writes the service position to the seek bar and the time text, then reposts itself after
        // 1000 ms while the service is playing. A position of -1 is shown as 0:00, and the seek
        // bar gets the raw value in both branches.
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
                        // Reposting only while playing is what ends the loop once playback pauses
                        // or stops.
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
        return getString(R.string.Radio97938_activity_title);
    }

    /**
     * Class names of candidate parent screens come from the activity_000_classes array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Delegates to the shared ParentChecker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Builds the share text. Example: title "Song", artist "A", no album, year "1999" gives "Song
     * (A, 1999)", followed by a space and the URI if the item is shareable. Without a title, the
     * URI alone is used, whether shareable or not. A non-empty text goes into the listening_to
     * string; a null item, or one with no title and no URI, gives an empty text.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                nowPlaying = title;
                // Parts are joined with ", " only between present parts, so artist and year alone
                // give "(A, 1999)" and year alone gives "(1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying += " (";
                    if (hasArtist) {
                        nowPlaying += artist;
                        if (hasAlbum) {
                            nowPlaying += ", " + album;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlaying += album;
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                }

                if (item.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else {
                String mediaLocation = item.uri;
                if ((mediaLocation != null && mediaLocation.length() > 0)) {
                    nowPlaying = item.uri;
                }
            }
        }

        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }

    /**
     * Stores the request in the pending fields, then runs the ringtone action at once when writing
     * storage is already granted, or asks for the permission and returns;
     * onRequestPermissionsResult finishes the action using pendingItemIndex. Example: code 2 for
     * position 5 with the grant present calls setRingtoneForItem(5, TYPE_NOTIFICATION) and resets
     * both fields to -1.
     */
    private void requestStoragePermissionAndSet(final int requestCode, final int menuInfoPosition) {
        pendingRequestCode = requestCode;
        pendingItemIndex = menuInfoPosition;
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, the request is made only after the
            // user confirms the dialog; the negative button or a cancel resets the pending
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored pendingRequestCode, which equals
                                        // requestCode here, so the result callback maps it back to
                                        // the same sound type.
                                        ActivityCompat.requestPermissions(Radio97938.this,
                                                new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                // The answer comes back through onRequestPermissionsResult with the same request
                // code.
                ActivityCompat.requestPermissions(this,
                        new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
            return;
        }

        // Codes 1, 2 and 3 match the context menu groups for ringtone, notification sound and
        // alarm sound; any other code does nothing.
        switch (requestCode) {
            case 1:
                setRingtoneForItem(menuInfoPosition, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneForItem(menuInfoPosition, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneForItem(menuInfoPosition, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillis as
     * the MAX_AGE_MILLISECS extra: onCreate passes 0 while track info is shown or being restored
     * and 86400000 (24 × 60 × 60 × 1000, one day) otherwise, and onRestart passes one day. The
     * result arrives as a LOADED or NOT_LOADED broadcast, and NOT_LOADED leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.ixlevan.usaflorida.Radio97938.PlaylistManager.action.LOAD", null, this, Radio97938_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", "Radio97938_playlist.json");
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Builds the long-press menu for one row. Each entry's group id selects the action in
     * onContextItemSelected and its item id carries the row position. Entries appear only for a
     * valid index, and the track info entry only when the item exists.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry also needs a phone radio; notification and alarm entries do
                // not.
                if (ringtoneAllowed && hasPhoneService()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationAllowed) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Negative positions are ignored; otherwise the tapped row starts playing through playTrackAt.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrackAt(position);
        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    /**
     * Fills the track info fields from the item and the lookup result, closes the progress dialog
     * and opens the track info dialog. The pending fields are cleared before posting, so a cancel
     * of the progress dialog in the meantime finds no task to cancel, and the UI work runs inside
     * a Runnable posted to handler.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        pendingTask = null;
        pendingTrackItem = null;

        Handler handler;
        handler = this.handler;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3); // Removes progress dialog
                    String shoutcast = "";
                    // Compared by reference, so only the exact instance returned by
                    // TrackInfo2.empty() counts as "no stream data". In that case only the item
                    // title is shown.
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (trackInfo.getSongTitle().length() > 0) {
                            // With stream data that has a song title, the title becomes the item
                            // title, two line separators, then the song; for example "Station" and
                            // "Song" give "Station", a blank line, then "Song".
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // The stream status block has five lines: online or offline, current and
                        // unique listeners, peak, maximum and bitrate, joined with the platform
                        // line separator.
                        shoutcast = getString(trackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcast += lineSeparator;
                        shoutcast += getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
                        shoutcast += lineSeparator;
                        shoutcast += getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
                        shoutcast += lineSeparator;
                        shoutcast += getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
                        shoutcast += lineSeparator;
                        shoutcast += getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are blanked so onPrepareDialog hides those rows; an
                    // empty shoutcast string likewise hides that row when there is no stream data.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // showDialog creates dialog 2 on first use and runs onPrepareDialog each time,
                    // which copies these fields into the view.
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * The same click listener handles both buttons and tells them apart by the which argument; a
     * back press or outside touch goes to cancelListener.
     */
    private void showPermissionRationale(String permissionMessage, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(permissionMessage)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows one of play and pause: pause only while playing and the service holds this playlist.
     * Button views are looked up once and cached.
     */
    private void updateControlVisibility(boolean playing) {
        boolean showingPauseButton = (playing && isPlayingThisPlaylist());
        ImageButton playButton = this.playButton;
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
            this.playButton = playButton;
        }
        if (playButton != null) {
            if (showingPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        ImageButton pauseButton = this.pauseButton;
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
            this.pauseButton = pauseButton;
        }
        if (pauseButton != null) {
            if (!showingPauseButton) {
                pauseButton.setVisibility(View.GONE);
            } else {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    // Checks to see if it's a new bad html page
    private boolean isNewBadHtml(String url) {
        // Returns true for a non-null URL that differs from lastBadUrl, so a null URL, or the URL
        // recorded as bad, gives false.
        boolean isNew = false;
        if (url != null && !url.equals(lastBadUrl)) {
            isNew = true;
        }

        return isNew;
    }

    /**
     * On Android M and later, changing system sounds needs the write-settings grant, which is
     * given on a system settings screen instead of a runtime dialog. After the user confirms, that
     * screen opens for this package with request code 50, and onActivityResult resumes with the
     * storage step using the stored pending fields.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int menuInfoPosition) {
        pendingRequestCode = requestCode;
        pendingItemIndex = menuInfoPosition;
        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ixlevan.usaflorida"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Ignores null or empty text. The toast is created once and its text replaced, so repeated
     * mode changes update one toast.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Radio97938.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * A swatch color of -1 means none, leaving the controls background as it was; the toolbar
     * color is applied to the icons either way.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int toolbarColor) {
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarTheme(toolbarColor);
    }

    /**
     * Resolves primaryColor from the given color or, for -1, from the toolbar theme's text color,
     * then derives secondaryColor as the theme's accent, and tints the play, pause and stop icons
     * and colors the title and time text. If -1 is passed and no toolbar theme exists,
     * primaryColor keeps its previous value.
     */
    private void applyToolbarTheme(int toolbarColor) {
        if (toolbarColor == -1) {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                Context themedContext = ThemeUtils.getThemedContext(this, theme);
                toolbarColor = ThemeUtils.getTextColor(themedContext);
                primaryColor = toolbarColor;
            }
        } else {
            // Use the toolbar color passed in.
            primaryColor = toolbarColor;
        }
        // Use the color from the current theme if there is one
        // by default.
        secondaryColor = primaryColor;
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            Context themedContext = ThemeUtils.getThemedContext(this, theme);
            secondaryColor = ThemeUtils.getAccentColor(themedContext, primaryColor);
        }
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(primaryColor);
        }
        ImageView stopIcon = (ImageView) findViewById(R.id.stop);
        if (stopIcon != null) {
            stopIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, an item at the position, not a live
     * stream, and a phone radio when the type is ringtone. Each failed check shows a long toast;
     * otherwise SetRingtoneService gets the item, the playlist folder and the ringtone type.
     */
    private void setRingtoneForItem(int position, int ringtoneType) {
        boolean externalAvailable = isExternalStorageMounted();
        if (externalAvailable) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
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
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up on first use and cached; onStop does not drop this cache, unlike the
     * title and seek bar views.
     */
    private void setCurrentTimeText(String text) {
        TextView currentTimeView = this.currentTimeView;
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
            this.currentTimeView = currentTimeView;
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    // Sends an Intent to play the specified item.
    private void playTrackAt(int itemIndex) {
        // Marks the index as current in the activity's playlist, then asks the service to play it.
        // Nothing is sent when the adapter has no item there or the service is not bound yet. The
        // service gets this playlist, and the TRACK_INDEX extra tells it which item to start.
        if (playlist != null) {
            playlist.setCurrentIndex(itemIndex);
        }
        PlaylistAdapter adapter;
        adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item;
        item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(itemIndex);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.ixlevan.usaflorida.extra.TRACK_INDEX", itemIndex);
                startService(intent);

                // Dropping the cached view makes updatePlaybackState write the new now-playing
                // text, since it sets the title only when this field is null.
                trackTitleView = null;

                // Bind to the service if it isn't bound yet
                if (!serviceBound) {
                    // With no connection, the same play intent is used to bind; otherwise the
                    // controls are refreshed right away.
                    serviceBinding = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackState(); // Make sure UI is updated
                }
            }
        }
    }

    /**
     * statusText keeps the last title so it can be saved across recreation and compared with the
     * no_track text when playback stops.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        TextView trackTitleView = this.trackTitleView;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
            this.trackTitleView = trackTitleView;
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int typeStringId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeStringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeStringId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeStringId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(typeStringId);
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventPrefix() {
        return ("Radio".toLowerCase() + "_event");
    }

    /**
     * Builds the expanded playlist description and hands it to the playlist manager through its
     * static current playlist, set before the service starts. The intent names the four track
     * resource arrays and the JSON file and asks for a save after expanding; the refresh action
     * shows progress until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixlevan.usaflorida.Radio97938.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio97938_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio97938/radio_playlist_23";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio97938_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILES_RES_ID", R.array.Radio97938_track_files);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio97938_track_titles);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio97938_track_descriptions);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio97938_track_types);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", "Radio97938_playlist.json");
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshMenuItem();
    }

    /**
     * Creates the list adapter on the first call and afterwards swaps in the current playlist,
     * then restores the saved scroll position. It also consumes pending autoplay when both a
     * playlist and the service exist, with the same rule as onServiceConnected: play when the
     * service is stopped, or paused on a different list.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        RecyclerView.Adapter currentAdapter = recyclerView.getAdapter();
        if (currentAdapter == null) {
            // The activity serves as context, item click listener and context menu listener; the
            // cache service may still be null here and is set again once bound.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio97938));
            ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(cacheService);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                // Replaces data in adapter with newly loaded data copy
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                Playlist serviceList = audioService.getPlaylist();
                boolean matchingPlaylist = playlist.isSameAs(serviceList);
                if(audioService.isStopped() || (audioService.isPaused() && !matchingPlaylist)) {
                    playTrackAt(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                Playlist serviceList = audioService.getPlaylist();
                boolean matchingPlaylist = playlist.isSameAs(serviceList);
                if(audioService.isStopped() || (audioService.isPaused() && !matchingPlaylist)) {
                    playTrackAt(0); // Start at beginning
                }
                autoPlayPending = false;
            }
        }
    }

    // Hands the newly loaded playlist to the service, keeping the current track where possible
    private void applyPlaylistToService(Playlist newPlaylist) {
        // Does nothing without a service or a new list. When the service has no list, or holds the
        // activity's current list object, the new list goes to the service without copying an
        // index.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                // A service list that is not the activity's list and is not equivalent to the new
                // one belongs to other content, so the method returns and the service keeps it.
                if (!serviceList.equals(playlist)) {
                    if (!serviceList.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when it still names the service's current item;
                    // otherwise the item is searched in the new list by item and then by URI.
                    // Example: index 4 now holds another track and the playing track sits at 2 in
                    // the new list, so 2 is used; when not found, -1 fails isValidIndex and the
                    // new list keeps its own index.
                    int currentIndex = serviceList.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(serviceList.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Preference file named after the audio activity, holding PLAYLIST_MODE and REPEAT_MODE as
     * enum names; separate from the activity-private preferences that hold the list position.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.ixlevan.usaflorida.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the activity's list and to the service's list, which may be separate
     * objects, stores its enum name with a synchronous commit, and shows the message when one is
     * given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist serviceList;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        } else {
            serviceList = null;
        }
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
        }
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern as setShuffleMode, but the service is told through setRepeatMode instead of
     * through its list's field.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Starts from SEQUENTIAL; the playlist, service and default fallbacks are consulted only when
     * that starting value is null.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SEQUENTIAL;

        if (shuffle == null) {
            if (playlist != null) {
                shuffle = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffle = audioService.getShuffleMode();
            } else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffle;
    }

    /**
     * Scrolls to the first row saved by saveListPosition under "listIndex", or to row 0 when
     * nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int firstVisiblePosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisiblePosition);
            }
        }
    }

    /**
     * Saves the first fully visible row, using 0 when none is fully visible, plus the playlist's
     * playback state name and current index. Runs from onPause and before a refresh, and does
     * nothing without a layout manager.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", firstVisiblePosition);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * True only when the service and a playlist both exist and the service's list is equivalent to
     * this one by isSameAs; the receivers and control handlers use it to ignore playback of other
     * lists.
     */
    private boolean isPlayingThisPlaylist() {
        boolean result = false;
        if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
            result = true;
        }
        return result;
    }

    /**
     * Request code 50 is the return from the write-settings screen. If the grant is now present
     * and a ringtone action is pending, the flow continues to the storage permission step;
     * otherwise the pending action is dropped. The base class still receives every result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSystemSettings()) {
                    if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                        requestStoragePermissionAndSet(pendingRequestCode, pendingItemIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Before Android M there is no separate write-settings grant, so the check passes.
     */
    private boolean canWriteSystemSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * A device without a phone radio reports PHONE_TYPE_NONE; a missing TelephonyManager counts as
     * having one.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        boolean result = true;
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }

        return result;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // Starts the progress on the refresh action, or defers it until the action is ready
    private void showRefreshMenuItem() {
        // When the menu item does not exist yet, startProgressWhenReady makes onCreateOptionsMenu
        // expand it later; that flag is also saved across recreation.
        boolean startLater = true;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startLater = false;
        }
        startProgressWhenReady = startLater;
    }

    // Stops the progress on the refresh action
    private void hideRefreshMenuItem() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        // Clearing the flag keeps a later menu build from showing progress again.
        startProgressWhenReady = false;
    }

    /**
     * Sets up the controls and the list, restores saved state and reads autoplay instructions,
     * then obtains the playlist in one of three ways: asks the manager to load it when the track
     * resources are expandable, builds it in memory from resources otherwise, or, when the manager
     * is already busy, waits for its broadcast. Services are bound in onStart, not here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio97938_activity_title);

        // The controls layout is inflated into the stub; NO_ID as the inflated id lets the
        // inflated root keep the id from its own layout. If inflation yields nothing, the stub is
        // hidden.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(View.NO_ID);
            View inflated = musicControls.inflate();
            if (inflated == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = ((ImageButton) findViewById(R.id.play));
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = ((ImageButton) findViewById(R.id.pause));
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = ((ImageButton) findViewById(R.id.stop));
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // setHasFixedSize tells RecyclerView that adapter content changes do not change its own
        // size.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1) {
            stationId = StationNames.getDefaultId(this);
        }

        // Check if we're resuming a previous instance
        boolean restoringTrackInfo = false;
        // A saved pending lookup or an open track info dialog marks restoringTrackInfo, which
        // later sets the playlist load's maximum age to 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            // Set the lines of the TrackInfo Strings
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
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check for autoplay instruction
        boolean launchedFromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // Autoplay is read only on a fresh launch; after recreation the index is -1, so a
            // rotation does not restart playback.
            autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            launchedFromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // A launch from a notification does not autoplay, and neither does a recreation from saved
        // state.
        autoPlayPending = savedInstanceState == null && !launchedFromNotification;

        // When the playlist manager is not already loading or expanding, this instance decides how
        // to obtain the playlist.
        if (!Radio97938_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio97938_track_types, R.array.Radio97938_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                long maxAgeMillis = 0;
                // Example: a fresh launch passes 86400000, one day; recreation with the track info
                // dialog open, or with a lookup pending, passes 0.
                if (!showingTrackInfo && !restoringTrackInfo) {
                    maxAgeMillis = 86400000; // 1 day
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // Load it into memory
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio97938/radio_playlist_23";
                // Non-expandable playlists are built from the four track resource arrays with
                // sequential shuffle and repeat off, and shown immediately without the manager.
                Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this, R.array.Radio97938_track_files,
                        R.array.Radio97938_track_titles,
                        R.array.Radio97938_track_descriptions,
                        R.array.Radio97938_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();

                refreshPlaylistAdapter();
            }
        } else {
            // The manager is already busy: on a fresh start the expandable flags are recomputed,
            // after recreation they were restored, and an expansion in progress shows refresh
            // progress. The result arrives through the receiver registered in onStart.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio97938_track_types, R.array.Radio97938_track_files);
            }

            if (Radio97938_PlaylistManager.isExpanding(this)) {
                showRefreshMenuItem();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdContainer);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme take colors from the toolbar theme until onToolbarSwatchReady
        // supplies a swatch.
        applyToolbarTheme(-1);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Creates the two managed dialogs: 2 is track info, built around a view kept in trackInfoView,
     * and 3 is an indeterminate progress dialog for the lookup. The Activity caches each until
     * removeDialog, so per-show content is set in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: // Track info
                LayoutInflater inflater = LayoutInflater.from(Radio97938.this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // OK and cancel both clear showingTrackInfo, so the dialog is not marked
                        // as shown when state is saved.
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                })
                .create();
                break;
            case 3: // Progress
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the lookup and discards the dialog so the next lookup
                        // creates a new one; with no task the dialog is cancelled but stays
                        // cached.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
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

    /**
     * Runs on each showDialog. For 2 it copies the trackInfo fields into the cached view; for 3 it
     * starts a lookup for pendingTrackItem, so each show of the progress dialog starts the lookup
     * again.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: // Track info
                if (showingTrackInfo && trackInfoView != null) {
                    // Update metadata views
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String text;
                        // A missing or empty title shows the track_has_no_title text; the title
                        // row is not hidden here.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            text = trackInfoTitle;
                        } else {
                            text = getString(R.string.track_has_no_title);
                        }
                        textView.setText(text);
                    }
                    // Artist, album, year, stream status and description each have a heading, a
                    // divider line and a text view that are shown together when the field has text
                    // and hidden together otherwise; any view not found is skipped.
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
                            // Scrolling is posted so it runs after the new text is laid out,
                            // restoring trackInfoScrollY from before recreation; showTrackInfo
                            // sets it to 0 for a new item.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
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
                break;
            case 3: // Progress
                final AudioItem pendingTrackItem;

                // A final local copy, captured by the error Runnable below, keeps the item after
                // the field is cleared.
                pendingTrackItem = this.pendingTrackItem;
                if (pendingTrackItem != null) {
                    // Restart pending track info lookup
                    if (pendingTrackItem.type.isLiveStream()) {
                        // Stream
                        // Look up the stream info unless this URL previously
                        // returned bad HTML.
                        if (isNewBadHtml(pendingTrackItem.uri)) {
                            this.pendingTrackItem = pendingTrackItem; // Save track item

                            // The listener gets this activity and the item; the task receives the
                            // stream URL.
                            StreamInfoTask task = new StreamInfoTask(new Radio97938StreamInfoListener(this, pendingTrackItem));

                            pendingTask = task;
                            task.execute(pendingTrackItem.uri);
                        } else {
                            // Has previously failed, so just show the
                            // local info.
                            showTrackInfo(pendingTrackItem, TrackInfo2.empty());
                        }
                    } else {
                        this.pendingTrackItem = pendingTrackItem; // Save track item

                        // Non-stream items are read either from the app's assets or from their
                        // URI, and both paths report through the same callback.
                        TrackInfoCallback callback = new Radio97938TrackInfoCallback(this, pendingTrackItem);

                        if (pendingTrackItem.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(callback);
                            pendingTask = task;
                            try {
                                String folder;
                                String name = pendingTrackItem.uri;
                                // Asset names are prefixed with the playlist folder when it is
                                // set; for example folder "tracks" and URI "a.mp3" open
                                // "tracks/a.mp3".
                                if (playlist != null && (folder = playlist.folder) != null && !"".equals(folder)) {
                                    name = folder + '/' + name;
                                }
                                AssetFileDescriptor assetInfo = getAssets().openFd(name);
                                task.execute(assetInfo);
                             } catch (IOException e) {
                                e.printStackTrace();
                                 this.pendingTask = null;
                                 this.pendingTrackItem = null;
                                 if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3); // Removes progress dialog
                                            trackInfoTitle = pendingTrackItem.title;
                                            trackInfoShoutcast = "";
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoDescription = "";
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamMetadataTask task = new StreamMetadataTask(callback);
                            pendingTask = task;
                            task.execute(pendingTrackItem.uri);
                        }
                    }
                } else {
                    // With no pending item, for example after a restore that carried none, the
                    // progress dialog closes with a toast instead of track data.
                    if (handler != null) {
                        handler.post(new Radio97938ErrorToastRunnable(this));
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Content view of the track info dialog, created once in onCreateDialog and read by
     * onPrepareDialog and onSaveInstanceState; null until the dialog is first created.
     */
    private View trackInfoView;

    /**
     * Inflates the radio menu, keeps share as an always-shown action when shareVisible is set, and
     * keeps the refresh item only when needRefreshAction is set, starting its progress if a
     * refresh began before the menu existed.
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
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshMenuItem();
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
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a lookup still in flight and drops the service reference; unbinding already happened
     * in onStop.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Refresh saves the list position and expands the playlist again. Repeat items need a
     * playlist; shuffle items change the mode but leave handled false, so the base class also
     * receives them. Unmatched ids go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventPrefix();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_off:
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
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.share:
                // Share text comes from the first available source: the service's now-playing
                // text, ignoring the no_track text, with a remote item's URI appended; else the
                // playlist's current item; else the station name. Example: service text "Song" for
                // a remote item gives the listening_to text for "Song", a space, then the URI.
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem nowPlayingItem = audioService.getCurrentItem();
                    if (nowPlayingItem != null) {
                        if (nowPlayingItem.isRemote()) {
                            if (nowPlaying.length() > 0) {
                                nowPlaying += " ";
                            }
                            nowPlaying += nowPlayingItem.uri;
                        }
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to,
                            StationNames.getName(this, stationId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);

                handled = true;
                break;
            // Stop only reaches a bound service; the item counts as handled either way.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            // This screen only reports that there is no current track to jump to.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                break;
        }
        return (handled || super.onOptionsItemSelected(item));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The item id is the row position set in onCreateItemContextMenu and the group id selects the
     * action; -1 and unknown groups go to the base class. Groups 1 to 3 need the write-settings
     * grant first and then the storage grant, each possibly through a dialog, before
     * setRingtoneForItem runs.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        Intent intent;
        switch (groupId) {
            case 1: // Set ringtone
                if (ringtoneAllowed) {
                    if (canWriteSystemSettings()) {
                        requestStoragePermissionAndSet(1, id);
                    } else {
                        requestWriteSettingsPermission(1, id);
                    }
                }
                break;
            case 2: // Set notification sound
                if (notificationAllowed) {
                    if (canWriteSystemSettings()) {
                        requestStoragePermissionAndSet(2, id);
                    } else {
                        requestWriteSettingsPermission(2, id);
                    }
                }
                break;
            case 3: // Set alarm sound
                if (alarmAllowed) {
                    if (canWriteSystemSettings()) {
                        requestStoragePermissionAndSet(3, id);
                    } else {
                        requestWriteSettingsPermission(3, id);
                    }
                }
                break;
            // Share needs a playlist and an item at the position; empty text falls back to the
            // station name.
            case 4: // Share
                if (shareAllowed) {
                    intent = null;
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(id);
                        if (currentItem != null) {
                            String shareText = buildNowPlayingText(currentItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                            StationNames.getName(this, stationId));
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
            // Only records the item and shows the progress dialog; onPrepareDialog starts the
            // lookup from pendingTrackItem.
            case 6: // Get track info
                if (playlist != null) {
                    final AudioItem selectedItem = playlist.getItem(id);
                    if (selectedItem != null) {
                        pendingTrackItem = selectedItem;
                        showDialog(3); // Progress
                    }
                }
                break;
            // Applies only to remote items that are not live streams. A play intent for this row,
            // carrying a PendingIntent that reloads the playlist file, is wrapped in a
            // PendingIntent and handed to the cache service as the autoplay intent. Each
            // PendingIntent gets its own IdGenerator code, so a later request does not match and
            // reuse an earlier one.
            case 11: // Download and play
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(id);
                    if (selectedItem != null) {
                        if (selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = this.playlist;
                            String title = selectedItem.title;

                            intent = new Intent("com.ixlevan.usaflorida.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.ixlevan.usaflorida.extra.TRACK_INDEX", id);
                            intent.putExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                intent.putExtra("com.ixlevan.usaflorida.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            intent.putExtra("com.ixlevan.usaflorida.extra.PLAYLIST_MANAGER_PREFIX", Radio97938_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.ixlevan.usaflorida.extra.TITLE", title);
                            }

                            Intent loadIntent = Radio97938_PlaylistManager.createLoadIntent(this, "Radio97938_playlist.json");
                            intent.putExtra("com.ixlevan.usaflorida.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                            // Without a bound cache service the same request goes out as a
                            // DOWNLOAD intent with AUTOPLAY set.
                            if (pendingIntent != null) {
                                if (cacheService != null) {
                                    cacheService.startDownload(selectedItem.uri, false, true, pendingIntent);
                                } else {
                                    intent = new Intent("com.ixlevan.usaflorida.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.ixlevan.usaflorida.extra.FROM_URI", selectedItem.uri);
                                    intent.putExtra("com.ixlevan.usaflorida.extra.AUTOPLAY", true);
                                    intent.putExtra("com.ixlevan.usaflorida.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }

                                getEventPrefix();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            // Download without playback: through the bound cache service, or as a DOWNLOAD intent
            // with AUTOPLAY false when it is not bound.
            case 12: // Download
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(id);
                    if (selectedItem != null) {
                        if (selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
                            if (cacheService == null) {
                                intent = new Intent("com.ixlevan.usaflorida.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixlevan.usaflorida.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.ixlevan.usaflorida.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                cacheService.download(selectedItem.uri);
                            }
                        }
                    }
                }
                break;
            // Cancelling a download needs a bound cache service; otherwise nothing happens.
            case 13:
                if (playlist != null) {
                    if (cacheService != null) {
                        AudioItem selectedItem = playlist.getItem(id);
                        if (selectedItem != null) {
                            cacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                }
                break;
            // Deleting goes to the bound service directly, or through a DELETE intent when it is
            // not bound.
            case 19: // Delete download
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(id);
                    if (selectedItem != null) {
                        if (cacheService == null) {
                            intent = new Intent("com.ixlevan.usaflorida.AudioCache.action.DELETE", null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.ixlevan.usaflorida.extra.FROM_URI", selectedItem.uri);
                            startService(intent);
                        } else {
                            cacheService.deleteEntry(selectedItem.uri);
                        }
                    }
                }
                break;
            // Both groups play the row.
            case 14:
            case 15:
                playTrackAt(id);
                getEventPrefix();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only on the row that is current in the list the service holds;
            // other rows are ignored.
            case 16: // Pause
                if (audioService != null && playlist != null) {
                    final boolean matchingPlaylists = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id));
                    if (matchingPlaylists) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17: // Stop
                if (audioService != null && playlist != null) {
                    final boolean matchingPlaylists = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id));
                    if (matchingPlaylists) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // For the row currently playing, the service is reset and the cache entry's stored
            // value for that URI is set to 0; for other rows only the cache entry changes, and
            // only when the cache is bound. The list is redrawn whenever something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean needUpdate = false;
                    final boolean matchingPlaylists = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id));
                    if (matchingPlaylists) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.reset();
                        if (cacheService != null) {
                            cacheService.setEntryInt(playlist.getUri(id), 0);
                        }
                        needUpdate = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setEntryInt(playlist.getUri(id), 0);
                            needUpdate = true;
                        }
                    }
                    if (needUpdate) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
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
     * Saves the keys that onCreate reads back. The dialog's scroll offset is read from the live
     * view only while the dialog is shown; otherwise no TrackInfoScrollY is written and onCreate
     * falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // Save the lines of the TrackInfo Strings
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Handles the control bar. Play gives the service this playlist and starts its current index,
     * or 0 without a playlist. Previous and next go to the service while it plays this list;
     * otherwise they only move the selection in the local list and redraw it.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play: // Play
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.ixlevan.usaflorida.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 3);
                        startService(intent);

                        getEventPrefix();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause: // Pause
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop: // Stop
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev: // Previous track
                    if (isPlayingThisPlaylist()) {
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
                    break;
                case R.id.next: // Next track
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.next(Playlist.AdvanceReason.MANUAL);
                            // Refresh the list so the newly selected item is shown.

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Toggles between sequential and shuffle, taking the playlist's mode, or
                    // getPlaylistMode's result without a playlist, as the current one.
                    if ((playlist != null ? playlist.shuffleMode : getPlaylistMode()) == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat: // Repeat
                      // Each tap moves to the next mode in the cycle OFF, ONE_TRACK, ALL_TRACKS,
                      // then OFF; without a playlist the cycle starts from OFF.
                      switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * On return from the background, an expandable playlist is refreshed according to the
     * manager's stored status: EXPANDED starts a new expansion and SAVED a load with the one-day
     * maximum age. Other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Reload updated playlist (if any)
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio97938_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = 86400000; // 1 day
                loadPlaylist(maxAgeMillis);
            }
        }
    }

    /**
     * Binds the playback service with a START intent and the cache service, registers the three
     * local receivers and syncs the controls. serviceBinding is set before the playback bind;
     * onServiceConnected later sets serviceBound.
     */
    @Override
    public void onStart()  {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Checks both flags so an in-flight bind is not started a second time. serviceBinding is
        // reset only in onStop, which unbinds a pending bind too.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.ixlevan.usaflorida.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.usaflorida.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlevan.usaflorida.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlevan.usaflorida.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlevan.usaflorida.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlevan.usaflorida.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.usaflorida.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlevan.usaflorida.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.usaflorida.Radio97938.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlevan.usaflorida.Radio97938.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlevan.usaflorida.Radio97938.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlevan.usaflorida.Radio97938.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlevan.usaflorida.Radio97938.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        updatePlaybackState();
    }

    /**
     * Saves the list position so the next adapter refresh scrolls back to it.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        retainingInstance = false;
    }

    /**
     * Finishes a ringtone action when the matching grant arrived, using the row saved in
     * pendingItemIndex; a denial does nothing. Unknown codes go to the base class, and the pending
     * fields are reset afterwards on every path.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Syncs the controls with the service, only when it holds this playlist. With a track, it
     * writes the title if no title view is cached, sets the current time, and restarts the
     * progress loop while playing, removing a queued updater first so another is not added beside
     * it. Without a track the time resets to 0:00. The play or pause button is updated either way.
     */
    private void updatePlaybackState() {
        if (audioService != null && isPlayingThisPlaylist()) {
            final boolean hasTrack = audioService.hasTrack();
            if (hasTrack) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                boolean isPlaying = audioService.isPlaying();

                String timeString = "0:00";
                // Get track position
                int trackPos = audioService.getPosition();
                if (trackPos != -1) {
                    timeString = TimeFormatter.format(trackPos);
                }
                setCurrentTimeText(timeString);

                // Resume progress updates
                if (isPlaying && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }

            // Shows the correct control(s)
            updateControlVisibility(audioService.isPlaying());
        }
    }

    /**
     * Saves the playlist unless the manager is already saving or expanding, cancels the cache
     * sync, unbinds both services, unregisters the receivers and stops the time indicator, leaving
     * the time visible. The cached title and seek bar views are dropped and refresh progress is
     * hidden.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio97938_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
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

        blinker.stop();
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
            currentTimeView.setVisibility(View.VISIBLE);
        }
        // Dropping the cached title view makes the next updatePlaybackState write the title again.
        trackTitleView = null;
        seekBar = null;

        hideRefreshMenuItem();
    }

    /**
     * The playlist is handed to the manager through its static current playlist, set before the
     * SAVE intent starts the service.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ixlevan.usaflorida.Radio97938.PlaylistManager.action.SAVE", null, this, Radio97938_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", "Radio97938_playlist.json");
        Radio97938_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Reconciles each playlist item's cache entry with the files on disk and with the service's
     * playback state, off the main thread. It reads the activity's playlist and services directly
     * and returns TRUE when any entry changed, so onPostExecute can redraw the list. The loop
     * checks isCancelled between items, so a newer task started after a state change ends this one
     * early.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Radio97938 activity;

        @Override
        protected final Object doInBackground(Object... params) {
            boolean dataChanged = false;
            Playlist playlist = this.activity.playlist;
            AudioCacheService cacheService = this.activity.cacheService;

            if (playlist != null && cacheService != null) {
                // Queued items start downloading only when NetworkState allows downloads.
                boolean enableDownloads = NetworkState.isDownloadAllowed();

                int i, n;
                AudioService audioService = this.activity.audioService;
                if (audioService != null) {
                    boolean matchingPlaylists = playlist.isSameAs(audioService.getPlaylist());
                    // When the service plays another list, items are compared with
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem currentItem = matchingPlaylists ? audioService.getCurrentItem() : AudioItem.empty();
                    n = playlist.size();
                    for (i = 0; i < n; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem playlistItem = playlist.getItem(i);
                        if (playlistItem != null) {
                            String trackId = playlistItem.uri;
                            boolean matchingItems = playlistItem.isSameAs(currentItem);
                            if (cacheService.isLoaded(trackId)) {
                                CacheItem cacheItem = cacheService.getCacheItem(trackId);
                                // A pinned track is marked not downloaded when its local file
                                // name is empty, or the file is missing.
                                if (cacheItem.pinned) {
                                    // Pinned
                                    boolean validFileState = true;
                                    if (validFileState) {
                                        if (cacheService != null) {
                                            if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                                File cacheFile = new File(cacheService.getLocalPath(cacheItem.fileName));
                                                if (!cacheFile.exists()) {
                                                    validFileState = false;
                                                }
                                            } else {
                                                // Null local file reference
                                                validFileState = false;
                                            }
                                        } else {
                                            // Invalid session
                                            validFileState = false;
                                        }
                                    }
                                    if (!validFileState) {
                                        // Not downloaded
                                        cacheService.setEntryFlag(trackId, false);
                                        dataChanged = true;
                                    }
                                } else {
                                    // An unpinned entry marked DOWNLOADED is checked against its
                                    // local file: present sets the downloaded flag, missing or
                                    // unnamed puts its state back to NONE. Either way the list is
                                    // marked changed.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean validDownload = true;
                                        if (validDownload) {
                                            if (cacheService != null) {
                                                if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                                    File cacheFile = new File(cacheService.getLocalPath(cacheItem.fileName));
                                                    if (!cacheFile.exists()) {
                                                        validDownload = false;
                                                    }
                                                } else {
                                                    // Null local file reference
                                                    validDownload = false;
                                                }
                                            } else {
                                                // Invalid session
                                                validDownload = false;
                                            }
                                        }
                                        if (validDownload) {
                                            // Show Downloaded icon
                                            cacheService.setEntryFlag(trackId, true);
                                        } else {
                                            // Need to download again
                                            cacheService.setStatus(trackId, CacheItem.CacheState.NONE);
                                        }
                                        dataChanged = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A queued remote item that is not a live stream is handed to the
                                // cache service for download.
                                if (enableDownloads && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isRemote() && !playlistItem.type.isLiveStream()) {
                                        // Get queued item and download it
                                        cacheService.download(playlistItem.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    // An entry still marked PLAYING or STREAMING that is no longer
                                    // the service's current item of this list becomes STOPPED.
                                    if (!matchingPlaylists || !matchingItems) {
                                        // Previously playing and no longer playing
                                        cacheService.setStatus(trackId, CacheItem.CacheState.STOPPED);
                                        dataChanged = true;
                                    }
                                }
                            }

                            // The current item's entry follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; other service states leave it
                            // unchanged.
                            if (matchingPlaylists && matchingItems) {
                                // Set play state for current item
                                boolean stateChanged = false;

                                CacheItem.CacheState newState = null;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                    stateChanged = true;
                                } else if (audioService.isPaused()) {
                                    newState = CacheItem.CacheState.PAUSED;
                                    stateChanged = true;
                                }
                                if (stateChanged) {
                                    cacheService.setStatus(trackId, newState);
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Audio service (playback) is not bound
                    n = playlist.size();
                    // Without a service only the file checks run; play states are not touched.
                    for (i = 0; i < n; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem playlistItem = playlist.getItem(i);
                        if (playlistItem != null) {
                            String trackId = playlistItem.uri;
                            if (cacheService.isLoaded(trackId)) {
                                CacheItem cacheItem = cacheService.getCacheItem(trackId);
                                if (cacheItem.pinned) {
                                    // Pinned
                                    boolean validFileState = true;
                                    if (validFileState) {
                                        if (cacheService != null) {
                                            if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                                File cacheFile = new File(cacheService.getLocalPath(cacheItem.fileName));
                                                if (!cacheFile.exists()) {
                                                    validFileState = false;
                                                }
                                            } else {
                                                // Null local file reference
                                                validFileState = false;
                                            }
                                        } else {
                                            // Invalid session
                                            validFileState = false;
                                        }
                                    }
                                    if (!validFileState) {
                                        // Not downloaded
                                        cacheService.setEntryFlag(trackId, false);
                                        dataChanged = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean validDownload = true;
                                        if (validDownload) {
                                            if (cacheService != null) {
                                                if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                                    File cacheFile = new File(cacheService.getLocalPath(cacheItem.fileName));
                                                    if (!cacheFile.exists()) {
                                                        validDownload = false;
                                                    }
                                                } else {
                                                    // Null local file reference
                                                    validDownload = false;
                                                }
                                            } else {
                                                // Invalid session
                                                validDownload = false;
                                            }
                                        }
                                        if (validDownload) {
                                            // Show Downloaded icon
                                            cacheService.setEntryFlag(trackId, true);
                                        } else {
                                            // Not downloaded
                                            cacheService.setStatus(trackId, CacheItem.CacheState.NONE);
                                        }
                                        dataChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.cacheService;
            }

            return Boolean.valueOf(dataChanged);
        }

        /**
         * Runs on the main thread after a task that was not cancelled; redraws the list only when
         * an entry changed and the list view exists.
         */
        @Override
        protected final void onPostExecute(Object updated) {
            Boolean updatedFlag = (Boolean) updated;

            // Runs on the UI thread.
            if (!isCancelled() && updatedFlag.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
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
     * Applies the playlist manager's results: a loaded or expanded playlist replaces the
     * activity's list and goes to the service, a missing file triggers expansion, and an expansion
     * error stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlevan.usaflorida.Radio97938.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // wasPlayingThisPlaylist is computed against the old list, before it is replaced;
                // a service with no list also counts.
                boolean wasPlayingThisPlaylist = false;
                AudioService audioService = Radio97938.this.audioService;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSameAs(Radio97938.this.playlist)) {
                        wasPlayingThisPlaylist = true;
                    }
                }

                // Apply the repeat and shuffle modes to the loaded playlist.
                Playlist.RepeatMode playerMode = Playlist.RepeatMode.OFF;
                // Repeat resets to OFF and shuffle comes from getPlaylistMode, so the loaded
                // list's own modes are overwritten.
                Playlist.ShuffleMode shuffleMode = Radio97938.this.getPlaylistMode();

                Playlist playlist = Radio97938_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio97938.this.playlist = playlist;

                    Radio97938.this.playlist.repeatMode = playerMode;
                    Radio97938.this.playlist.shuffleMode = shuffleMode;

                    // The service first receives the list through applyPlaylistToService, which
                    // keeps its current track; the adapter refresh may then start pending
                    // autoplay, and the list is saved back to the JSON file.
                    Radio97938.this.applyPlaylistToService(Radio97938.this.playlist);
                    Radio97938.this.refreshPlaylistAdapter();

                    // Save the updated playlist
                    Radio97938.this.savePlaylist();

                    if (wasPlayingThisPlaylist) {
                        // wasPlayingThisPlaylist is only true when audioService was non-null when
                        // checked above.
                        Radio97938.this.audioService.setPlaylist(Radio97938.this.playlist);
                        Radio97938.this.audioService.playerType = 3;
                    }

                    Radio97938.this.updatePlaybackState();

                    // As in onServiceConnected, a paused service restarts the blinking time.
                    if (Radio97938.this.audioService != null && Radio97938.this.isPlayingThisPlaylist()) {
                        if (Radio97938.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                            // Enable blinking current time indicator
                            if (Radio97938.this.blinker != null) {
                                Radio97938.this.blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.ixlevan.usaflorida.Radio97938.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist was loaded, so it is built by expansion instead.
                Radio97938.this.expandPlaylist();
            } else if ("com.ixlevan.usaflorida.Radio97938.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as the loaded case, except the list is not saved here, since the expand
                // intent already asked for SAVE_AFTER_EXPANDING, and the refresh progress ends
                // even when no playlist came back.
                boolean wasPlayingThisPlaylist = false;
                AudioService audioService = Radio97938.this.audioService;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSameAs(Radio97938.this.playlist)) {
                        wasPlayingThisPlaylist = true;
                    }
                }

                // Apply the repeat and shuffle modes to the expanded playlist.
                Playlist.RepeatMode playerMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio97938.this.getPlaylistMode();

                Playlist playlist = Radio97938_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio97938.this.playlist = playlist;
                    Radio97938.this.playlist.repeatMode = playerMode;
                    Radio97938.this.playlist.shuffleMode = shuffleMode;

                    Radio97938.this.applyPlaylistToService(Radio97938.this.playlist);
                    Radio97938.this.refreshPlaylistAdapter();

                    if (wasPlayingThisPlaylist) {
                        Radio97938.this.audioService.setPlaylist(Radio97938.this.playlist);
                        Radio97938.this.audioService.playerType = 3;
                    }
                }

                Radio97938.this.hideRefreshMenuItem();
            } else if ("com.ixlevan.usaflorida.Radio97938.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.ixlevan.usaflorida.Radio97938.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an ERROR_EXPANDING status changes anything, stopping the refresh progress;
                // a missing status is ignored.
                String status = intent.getStringExtra("com.ixlevan.usaflorida.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            Radio97938.this.hideRefreshMenuItem();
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
     * Handles playback broadcasts and ignores all of them unless the service holds this screen's
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            final boolean processAction = Radio97938.this.isPlayingThisPlaylist();
            if (processAction) {
                if ("com.ixlevan.usaflorida.broadcast.STATE_CHANGED".equals(action)) {
                    // The state extra holds an AudioService.PlaybackState name.
                    String state = intent.getStringExtra("com.ixlevan.usaflorida.extra.STATE");
                    intent.getIntExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(state);
                    switch (playerState) {
                        // Preparing shows the new title and the pause button, stops blinking and
                        // resets the seek bar and time to the start.
                        case Preparing:
                            if (Radio97938.this.audioService != null) {
                                Radio97938.this.setTrackTitle(Radio97938.this.audioService.getNowPlayingText());
                            }

                            Radio97938.this.updateControlVisibility(true);

                            // Stop blinking the current time indicator
                            if (Radio97938.this.blinker != null && Radio97938.this.currentTimeView != null) {
                                Radio97938.this.blinker.stop();
                                // Show the current time indicator
                                Radio97938.this.currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // Reset seekbar to start
                            if (Radio97938.this.seekBar != null) {
                                Radio97938.this.seekBar.setProgress(0);
                            }
                            // Reset track position to 0
                            Radio97938.this.setCurrentTimeText("0:00");
                            break;
                        case Playing:
                            // Playing resyncs title, time and progress loop, shows pause and stops
                            // blinking.
                            Radio97938.this.updatePlaybackState();
                            Radio97938.this.updateControlVisibility(true);

                            // Stop blinking the current time indicator
                            if (Radio97938.this.blinker != null && Radio97938.this.currentTimeView != null) {
                                Radio97938.this.blinker.stop();
                                // Show the current time indicator
                                Radio97938.this.currentTimeView.setVisibility(View.VISIBLE);
                            }

                            break;
                        case Paused:
                            // Paused shows play and blinks the time.
                            Radio97938.this.updateControlVisibility(false);
                            // Start blinking the current time indicator
                            if (Radio97938.this.blinker != null) {
                                Radio97938.this.blinker.start();
                            }
                            break;
                        case Stopped:
                            // Reset seekbar to start
                            if (Radio97938.this.seekBar == null) {
                                Radio97938.this.seekBar = (SeekBar)Radio97938.this.findViewById(R.id.seekbar);
                            }
                            if (Radio97938.this.seekBar != null) {
                                Radio97938.this.seekBar.setProgress(0);
                            }
                            Radio97938.this.setCurrentTimeText("0:00");

                            Radio97938.this.updateControlVisibility(false);
                            // Stop blinking the current time indicator
                            if (Radio97938.this.blinker != null && Radio97938.this.currentTimeView != null) {
                                Radio97938.this.blinker.stop();
                                // Show the current time indicator
                                Radio97938.this.currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // The title is cleared after a stop unless it is the no_track text,
                            // which stays.
                            if (Radio97938.this.statusText != null) {
                                if (!Radio97938.this.statusText.equals(getString(R.string.no_track))) {
                                    Radio97938.this.setTrackTitle("");
                                }
                            }

                            break;
                        default:
                            break;
                    }

                    // Each state change restarts the cache sync, cancelling any previous task,
                    // then redraws the list so row icons follow the state.
                    if (Radio97938.this.cacheService != null) {
                        if (Radio97938.this.syncTask != null) {
                            Radio97938.this.syncTask.cancel(true);
                        }
                        Radio97938.this.syncTask = new CacheSyncTask();
                        Radio97938.this.syncTask.activity = Radio97938.this;
                        Radio97938.this.syncTask.execute();
                    }
                    RecyclerView.Adapter adapter = Radio97938.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.ixlevan.usaflorida.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position broadcasts carry the seek position; the time text follows it even
                    // without a seek bar.
                    if (Radio97938.this.seekBar != null) {
                        int seekPos = intent.getIntExtra("com.ixlevan.usaflorida.extra.SEEK_POSITION", 0);
                        Radio97938.this.seekBar.setProgress(seekPos);
                        // Update current track time indicator
                        Radio97938.this.setCurrentTimeText(TimeFormatter.format(seekPos));
                    } else {
                        int seekPos = intent.getIntExtra("com.ixlevan.usaflorida.extra.SEEK_POSITION", 0);
                        Radio97938.this.setCurrentTimeText(TimeFormatter.format(seekPos));
                    }
                } else if ("com.ixlevan.usaflorida.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty text becomes the no_track text. A non-empty text that arrives while
                    // the service is stopped blanks the title, unless the title already shows
                    // no_track. Example: stopped with title "Song" and new text "Song" gives an
                    // empty title.
                    String nowPlayingText = intent.getStringExtra("com.ixlevan.usaflorida.extra.NOW_PLAYING_TEXT");
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (Radio97938.this.audioService != null) {
                        AudioService.PlaybackState playbackState = Radio97938.this.audioService.getState();
                        if (playbackState == AudioService.PlaybackState.Stopped && Radio97938.this.statusText != null) {
                            if (!Radio97938.this.statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }

                    Radio97938.this.setTrackTitle(nowPlayingText);
                } else if ("com.ixlevan.usaflorida.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("com.ixlevan.usaflorida.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title; a broadcast without a message leaves it
                    // as it is.
                    String errorMessage = intent.getStringExtra("com.ixlevan.usaflorida.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Radio97938.this.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }
}

/*
 * Runs the radio playlist screen: a RecyclerView of audio items with play, pause and stop
 * controls, backed by a bound AudioService for playback and a bound AudioCacheService for
 * downloaded files. The playlist is either built from resource arrays in onCreate or requested
 * from Radio97945_PlaylistManager through intents, and it comes back through
 * PlaylistManagerReceiver, which installs it, hands it to the service and redraws the list through
 * refreshPlaylistView. Local broadcasts from the audio service drive the controls and the position
 * text, and they start a PlaylistCacheSyncTask that reconciles cache records with files on disk
 * and with the playback state. onStart binds both services and registers three receivers, and
 * onStop unbinds and unregisters them, so most uses of the service fields are guarded by null
 * checks. Context-menu groups route each row to ringtone setting, sharing, track info dialogs,
 * downloads and playback commands.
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
import java.lang.ref.WeakReference;

/**
 * Acts as its own listener for the control buttons, for row clicks and for row context menus, so
 * PlaylistAdapter and the buttons call straight back into this class. PlaylistCacheSyncTask reads
 * playlist, audioService and cacheService from a background thread while the main thread may
 * replace them.
 */
public class Radio97945 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Posted to the main-thread handler when an asset's file cannot be opened for metadata. The
     * activity is held through a WeakReference, so a queued runnable does not keep a finished
     * activity reachable, and run does nothing once the reference has been cleared.
     */
    final static class AssetErrorRunnable implements Runnable {
        WeakReference<Radio97945> radioRef;
        private final AudioItem errItem;
        AssetErrorRunnable(Radio97945 radio, AudioItem item) {
            radioRef = new WeakReference<Radio97945>(radio);
            this.errItem = item;
        }
        /**
         * Removes the progress dialog and shows a long toast with the no-metadata message, a line
         * separator, then the item's uri.
         */
        public void run() {
            Radio97945 radio = radioRef.get();
            if (radio != null) {
                radio.removeDialog(DIALOG_GET_INFO);
                String message = radio.getString(R.string.error_no_track_metadata) + System.getProperty("line.separator") + errItem.uri;
                Toast.makeText(radio, message, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Background pass that brings the cache service's per-item records in line with the files on
     * disk and with what the audio service is playing. The caller must set activity before
     * execute, as the audio state receiver does. doInBackground returns a Boolean telling whether
     * any record changed, and onPostExecute redraws the list only then. The receiver cancels any
     * previous run before starting a new one, and onStop cancels the current one.
     */
    final class PlaylistCacheSyncTask extends AsyncTask {
        Radio97945 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // Set whenever a record is rewritten; it becomes the task result that onPostExecute
            // uses to decide on a redraw.
            boolean changed = false;
            // playlist and audioService are copied once, so a replacement on the main thread
            // during the run does not switch lists midway; cacheService is read from the activity
            // on each use instead.
            Playlist list = activity.playlist;
            AudioService service = activity.audioService;
            if (list != null && activity.cacheService != null) {
                // The download rule is read once per run, so a change during the loop only
                // applies on the next run.
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                // With a bound audio service the loop also starts queued downloads and rewrites
                // playback marks; without one only the file checks in the branch below run.
                if (service != null) {
                    // liveItem is the service's current item only when the service holds this same
                    // playlist; otherwise it is AudioItem.empty(), and each row is compared
                    // against that.
                    boolean livePlaylist = list.isSameAs(service.getPlaylist());
                    AudioItem liveItem = livePlaylist ? service.getCurrentItem() : AudioItem.empty();
                    // The size is read once and cancellation is checked before each row, so a
                    // cancel from onStop or from a newer state change ends the run at the next row
                    // rather than after the whole list.
                    int len = list.size();
                    for (int j = 0; j < len; j++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = list.getItem(j);
                        if (item != null) {
                            String key = item.uri;
                            boolean sameItem = item.isSameAs(liveItem);
                            // Only records the cache service has loaded are examined; rows without
                            // one skip straight to the playback check further down.
                            if (activity.cacheService.isLoaded(key)) {
                                CacheItem info = activity.cacheService.getCacheItem(key);
                                // A pinned item keeps its flag only while its saved file still
                                // exists; otherwise the flag is cleared.
                                if (info.pinned) {
                                    // fileName holds a name that getLocalPath turns into the full
                                    // path. A null or empty name counts as no file.
                                    boolean savedExists = (activity.cacheService != null && info.fileName != null && info.fileName.length() > 0 && (new File(activity.cacheService.getLocalPath(info.fileName)).exists()));
                                    if (!savedExists) {
                                        activity.cacheService.setEntryFlag(key, false);
                                        changed = true;
                                    }
                                } else {
                                    // An unpinned DOWNLOADED item either has its flag set again
                                    // because the file is there, or drops back to NONE when the
                                    // file is gone. Both outcomes count
                                    // as a change.
                                    if (info.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean cachedExists = (activity.cacheService != null && info.fileName != null && info.fileName.length() > 0 && (new File(activity.cacheService.getLocalPath(info.fileName)).exists()));
                                        if (cachedExists) {
                                            activity.cacheService.setEntryFlag(key, true);
                                        } else {
                                            activity.cacheService.setStatus(key, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                // A QUEUED record starts downloading only when the network rule
                                // allows it and the item is remote and not a live stream. A record
                                // still marked PLAYING or STREAMING is reset to STOPPED unless it
                                // is the service's current item in this playlist: if the service
                                // moved from row 2 to row 5, row 2 is reset here and row 5 is
                                // marked just below.
                                CacheItem.CacheState state = info.state;
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!livePlaylist || !sameItem) {
                                        activity.cacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The service's current row is then marked from the live state:
                            // playing and streaming gives STREAMING, playing otherwise gives
                            // PLAYING, paused gives PAUSED, and any other state leaves the record
                            // as it is. This runs whether or not the row's record was loaded
                            // above.
                            if (livePlaylist && sameItem) {
                                if (service.isPlaying()) {
                                    if (service.isStreaming()) {
                                        activity.cacheService.setStatus(key, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(key, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (service.isPaused()) {
                                    activity.cacheService.setStatus(key, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the pinned-file and DOWNLOADED-file checks
                    // run, with the same outcomes as in the branch above; no download starts and
                    // no playback mark changes.
                    int len = list.size();
                    for (int j = 0; j < len; j++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = list.getItem(j);
                        if (item != null) {
                            String key = item.uri;
                            if (activity.cacheService.isLoaded(key)) {
                                CacheItem info = activity.cacheService.getCacheItem(key);
                                if (info.pinned) {
                                    boolean savedExists = (activity.cacheService != null && info.fileName != null && info.fileName.length() > 0 && (new File(activity.cacheService.getLocalPath(info.fileName)).exists()));
                                    if (!savedExists) {
                                        activity.cacheService.setEntryFlag(key, false);
                                        changed = true;
                                    }
                                } else {
                                    if (info.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean cachedExists = (activity.cacheService != null && info.fileName != null && info.fileName.length() > 0 && (new File(activity.cacheService.getLocalPath(info.fileName)).exists()));
                                        if (cachedExists) {
                                            activity.cacheService.setEntryFlag(key, true);
                                        } else {
                                            activity.cacheService.setStatus(key, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (list != null) {
                AudioCacheService cacheService = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Object obj) {
            // Runs on the main thread. A cancelled run never redraws, because a newer run or
            // onStop has taken over the list.
            Boolean changed = (Boolean) obj;
            if (!isCancelled()) {
                if (changed && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    private static boolean initialized = true;
    /**
     * Shared by all instances; isParentReachable passes it this activity and the key "material".
     */
    private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();

    /**
     * -1 until onCreate replaces it with StationNames.getDefaultId; the station name is the share
     * text of last resort when an item yields no text.
     */
    int 			   		stationId  = -1;
    /**
     * pendingRingtoneType and pendingItemIndex carry a ringtone request (type 1 to 3 and the row
     * index) across the write-settings screen and the storage permission prompt. -1 in either
     * means nothing is pending, and the branches that finish or abandon the request reset both.
     */
    private 				int pendingRingtoneType = -1;
    private                 int pendingItemIndex = -1;
    /**
     * Read from PodcastPreferences in onStart.
     */
    private PlayerType 		playbackMode = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a quick second message replaces the first text instead of
     * queuing another toast.
     */
    private Toast           toast = null;
    /**
     * Tints for the control icons and texts; applyToolbarColors recomputes both from the toolbar
     * theme or from the palette swatch.
     */
    private int             primaryColor = 0xDFFFFFFF;
    private int             secondaryColor = 0xDFFFFFFF;
    /**
     * Set by playerConnection when the service connects and cleared on disconnect and in
     * onDestroy.
     */
    private AudioService    audioService;
    /**
     * serviceBinding is true from a bindService call until onStop; serviceBound is true once
     * connected. onStop unbinds when either is set, so a bind still in flight is released too.
     */
    private boolean         serviceBinding = false;
    private boolean         serviceBound = false;
    /**
     * cacheBound holds the bindService result, so it is true before the connection arrives while
     * cacheService stays null until then.
     */
    private AudioCacheService cacheService;
    private boolean         cacheBound;
    /**
     * recyclerView and layoutManager are set in onCreate before anything reads them; the adapter
     * only appears on the first refreshPlaylistView.
     */
    protected RecyclerView  recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Switches for the context-menu entries; onCreateItemContextMenu adds an entry only when its
     * switch is on, and onContextItemSelected checks the switch again before acting.
     */
    private boolean         ringtoneAllowed = false;
    private boolean         notificationAllowed = false;
    private boolean         alarmAllowed = false;
    private boolean         shareAllowed = true;
    /**
     * When false, onCreateOptionsMenu removes the share action from the toolbar.
     */
    private boolean         shareVisible = true;
    /**
     * Inflated by onCreateDialog for the track info dialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View            trackInfoView;
    /**
     * seekBar, titleView and timeView are looked up lazily; onStop nulls seekBar and titleView, so
     * their next use looks them up again.
     */
    private SeekBar seekBar;
    private TextView titleView;
    /**
     * Last text passed to setTrackTitleText; saved in the bundle and compared against the no-track
     * text when playback stops.
     */
    private String statusText;
    private TextView timeView;
    /**
     * Next visibility the blinker applies to the time text; flipped on each tick.
     */
    private boolean blinkVisible = false;

    /**
     * The list this screen shows. After onServiceConnected adopts the service's copy it can be the
     * very object the service plays, so mode changes on it reach the service directly.
     */
    private Playlist playlist;

    /**
     * Created on the activity's thread, so the runnables posted for track info and asset errors
     * run on the main thread.
     */
    final private Handler handler = new Handler();
    /**
     * The receivers exist only between onStart and onStop; a null field means that receiver is not
     * registered.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Local broadcast manager for the three receivers, fetched in onCreate before onStart
     * registers anything.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * needRefresh keeps the refresh action in the menu and is true only for an expandable
     * playlist. refreshSpinning records a spinner request made while the menu item did not exist
     * yet. Both survive recreation through the bundle.
     */
    private boolean needRefresh;
    private boolean refreshSpinning;
    /**
     * The menu's refresh item, or null when the menu has not been built or has no refresh action.
     */
    private MenuItem refreshItem;
    /**
     * True when the playlist comes from the playlist manager (saved file or expansion) rather than
     * being built here from resource arrays.
     */
    private boolean playlistExpandable;
    /**
     * True on a fresh launch not opened from a notification; the first playlist load or service
     * connection starts row 0 if the service is stopped or paused on another list, and clears it
     * either way.
     */
    private boolean autoPlayPending;
    /**
     * displayRotation is read in onCreate; configChanging is set when the instance is retained for
     * a configuration change and cleared in onPause.
     */
    private int displayRotation = -1;
    private boolean configChanging;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Row requested through the AutoPlayTrack extra on a fresh launch, -1 when none; it takes
     * priority over autoPlayPending.
     */
    private int autoPlayTrack = -1;

    /**
     * Scroll offset of the track info text, kept across recreation and reset to 0 for each newly
     * shown dialog.
     */
    int trackInfoScrollY;

    private int toolbarColor;

    private CacheLoadState cacheLoadState;

    /**
     * File the playlist manager loads from and saves to; it goes into each load, save and expand
     * intent.
     */
    private final static String PLAYLIST_FILENAME  = "Radio97945_playlist.json";
    /**
     * Cache record file the cache service starts loading in the background once connected.
     */
    private final static String CACHE_FILENAME     = "Radio97945_cache.dat";
    private final static String FILE_FOLDER        = "Radio97945";
    /**
     * 24*60*60*1000 = 86,400,000 ms, one day; the maximum age passed when loading the saved
     * playlist file.
     */
    private final static long   MAX_PLAYLIST_AGE   = 24*60*60*1000;

    /**
     * Path given to each PlaylistExpander, whether the playlist is built here or handed to the
     * manager for expansion.
     */
    private final static String PLAYLIST_SOURCE    = FILE_FOLDER + "/radio_playlist_30";
    /**
     * The single cache sync run in flight, or null.
     */
    private PlaylistCacheSyncTask cacheTask;

    /**
     * Builds the share text for an item. Title "Song" with album "Live" and year "1999" but no
     * artist gives "Song (Live, 1999)", and a remote item gets a space and its uri appended. With
     * no title, the uri alone is used. The result goes through R.string.listening_to; an empty
     * text part gives an empty result.
     */
    private String buildNowPlayingText(AudioItem item) {
        String s = "";
        if (item != null) {
            String t = item.title;
            if (t != null && t.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Inside the parentheses the fields are joined with ", " in the order album,
                // artist, year, skipping empty ones: artist "Band" and year "1999" alone give
                // "Song (Band, 1999)".
                if (hasAlbum || hasArtist || hasYear) {
                    t += " (";
                    if (hasAlbum) {
                        t += album;
                        if (hasArtist) {
                            t += ", " + artist;
                        }
                        if (hasYear) {
                            t += ", " + year;
                        }
                    } else if (hasArtist) {
                        t += artist;
                        if (hasYear) {
                            t += ", " + year;
                        }
                    } else if (hasYear) {
                        t += year;
                    }
                    t += ")";
                }
                s = t;
                // Remote items add their uri so the shared text carries a link; the title is
                // non-empty here, so the separating space is always added.
                if (item.isRemote()) {
                    if (s.length() > 0) {
                        s += " ";
                    }
                    s += item.uri;
                }
            } else {
                // Without a title the uri alone is shared, for remote and local items alike; a
                // null or empty uri leaves s empty, so the method returns an empty string and both
                // callers fall back to the station name.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    s = item.uri;
                }
            }
        }
        return s.length() > 0 ? getString(R.string.listening_to, s) : "";
    }

    /**
     * Returns "radio_event", the lower-cased "Radio" with an "_event" suffix.
     */
    private final static String getEventName() {
        String eventName = "Radio".toLowerCase();
        return eventName + "_event";
    }

    /**
     * Runs when a bindService from onStart or playTrack connects. The binder's weak reference can
     * yield null, so audioService is checked before each use below.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder<AudioService> binder = (ServiceBinder<AudioService>) service;
            audioService = binder.serviceRef.get();
            serviceBound = true;
            // Controls are synced first, and a service paused on this playlist gets the blinking
            // time text back, since onStop stopped the blinker.
            syncPlayerUi();
            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            Playlist serviceList;
            // Playlist handshake: a service with no list or an empty one takes ours; a service
            // holding the same playlist keeps its own object, which this screen and the adapter
            // then adopt so both share one state. A service on a different playlist is left alone.
            if (playlist != null && audioService != null) {
                serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(serviceList)) {
                    playlist = serviceList;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
                // An explicit AutoPlayTrack wins over the plain auto-play flag. Both are cleared
                // so auto-play happens at most once per launch, and only if the service is
                // stopped, or paused on another playlist.
                boolean canStart = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (canStart) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canStart) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        // Not called by unbindService; onStop clears the binding flags itself in that case.
        // serviceBinding is left as it was here.
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
            audioService = null;
        }
    };

    /**
     * Connects to the cache service bound in onStart, points it at its current file, starts
     * loading CACHE_FILENAME in the background, then gives it to the adapter so rows can show
     * cache state. If the adapter does not exist yet, refreshPlaylistView passes the service in
     * when it creates one.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>) service;
            cacheService = binder.serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadInBackground(CACHE_FILENAME);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService(cacheService);
            }
        }

        // Clears the service and its load state; cacheBound stays set until onStop.
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
            cacheLoadState = null;
        }
    };

    /**
     * True only when the bound service holds this same playlist; receivers and controls use it to
     * ignore events about another list.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    @Override
    protected boolean isParentReachable() {
        return sParentChecker.isReachable(this, "material");
    }

    /**
     * Builds the toolbar menu: share is pinned as an action with its icon, or removed when
     * shareVisible is off; refresh stays only for expandable playlists, and a spinner requested
     * before the menu existed is started now. refreshItem is kept so showRefreshAction and
     * hideRefreshAction can reach it later.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareVisible) {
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
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The group id encodes the action and the item id the row, so onContextItemSelected needs no
     * other state. A long-press on row 3 with ringtones allowed and a phone present adds (group 1,
     * id 3). Rows outside the playlist get no entries; a row with a null item gets the generic
     * title and no info entry.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Refreshes the seek bar and time text from the service, then reposts itself after 1000 ms
     * while the service is playing, so the chain ends by itself on pause or stop. A position of -1
     * shows "0:00". Posts go to the seek bar when present, otherwise to the time view.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                int position;
                if (seekBar != null) {
                    position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Each tick shows or hides the time text in turn. It is started while paused and stopped on
     * stop, prepare, play and in onStop, each of which also makes the text visible again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override public void run() {
            if ((timeView != null)) {
                timeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes controls only when the service plays this playlist. The title is taken from the
     * service only when titleView is null, which happens after onStop or playTrack cleared it;
     * otherwise the now-playing broadcasts keep the title current.
     */
    private void syncPlayerUi() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasTrack()) {
                if (titleView == null) {
                    setTrackTitleText(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                if (pos != -1) {
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    setTimeText("0:00");
                }
                // Starts the once-a-second position updates; a pending update is removed first so
                // only one chain runs.
                if (audioService.isPlaying()) {
                    if (timeView != null) {
                        timeView.removeCallbacks(progressUpdater);
                        timeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseVisibility(audioService.isPlaying());
        }
    }

    /**
     * Pause shows only when playing is true and the service holds this playlist; in all other
     * cases play shows. If the service is playing another playlist, play stays visible even with
     * playing true.
     */
    private void updatePlayPauseVisibility(boolean playing) {
        boolean usingPlayer = (playing && isPlayingPlaylist());
        ImageButton button;
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        button = playButton;
        if (button != null) {
            if (!usingPlayer) {
                button.setVisibility(View.VISIBLE);
            } else {
                button.setVisibility(View.GONE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        button = pauseButton;
        if (button != null) {
            if (usingPlayer) {
                button.setVisibility(View.VISIBLE);
            } else {
                button.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A color of -1 means no palette color: the primary tint then comes from the toolbar theme's
     * text color, and stays unchanged if that theme is absent. The secondary tint is the theme's
     * accent for the primary, or the primary itself. Play, pause and stop icons get SRC_IN
     * filters, which keep each icon's shape and replace its colour; title and time text get the
     * primary colour.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                this.primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            this.primaryColor = color;
        }
        this.secondaryColor = this.primaryColor;
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            this.secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), this.primaryColor);
        }

        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(primaryColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(primaryColor);
        }
        view = (ImageView) findViewById(R.id.stop);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A toolbar swatch of -1 leaves the control strip's background as it is; a primary swatch of
     * -1 makes applyToolbarColors fall back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarSwatch, int primarySwatch) {
        if (toolbarSwatch != -1) {
            toolbarColor = toolbarSwatch;
            LinearLayout linearLayout = ((LinearLayout) findViewById(R.id.music_controls));
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(primarySwatch);
    }

    /**
     * Selects the row in the local playlist even with no service bound, so the highlight moves.
     * The item comes from the adapter; without an adapter or a service nothing is started.
     * startService keeps the service running beyond the binding, and the track index extra picks
     * the row.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.ixlevan.usaflorida.extra.TRACK_INDEX", trackIndex);
            startService(serviceIntent);

            // Clearing titleView makes the next syncPlayerUi rewrite the title from the service.
            titleView = null;

            // Binds here when not yet bound, and the connection callback then syncs and may
            // auto-play; otherwise the controls sync at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                syncPlayerUi();
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id carries the row index set when the menu was built; items with id -1 go to
        // the superclass.
        int track = menuItem.getItemId();
        if (track == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            // Ringtone, notification and alarm share one path: without WRITE_SETTINGS access the
            // system settings page is offered first, and the storage permission check follows once
            // access is granted.
            case 1: {
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        checkRingtonePermission(1, track);
                    } else {
                        checkWriteSettingsPermission(1, track);
                    }
                }
                break;
            }
            case 2: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        checkRingtonePermission(2, track);
                    } else {
                        checkWriteSettingsPermission(2, track);
                    }
                }
                break;
            }
            case 3: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        checkRingtonePermission(3, track);
                    } else {
                        checkWriteSettingsPermission(3, track);
                    }
                }
                break;
            }
            case 4: {
                // The share text comes from buildNowPlayingText, or from the station name when
                // that is empty; a missing playlist or item only shows a toast.
                if (shareAllowed) {
                    Intent shareIntent = null;
                    String text;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(track);
                        if (item != null) {
                            text = buildNowPlayingText(item);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, StationNames.getName(this, stationId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }
            case 6: {
                // Stores the item and shows the progress dialog; the metadata fetch itself starts
                // when onPrepareDialog runs for that dialog.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(track);
                    if (item != null) {
                        pendingItem = item;
                        showDialog(DIALOG_GET_INFO);
                    }
                }
                break;
            }
            case 11: {
                // Download then play: a PLAY intent with row, player type, playlist id, manager
                // prefix and optional title, plus a pending LOAD intent for the saved playlist, is
                // wrapped in a PendingIntent and handed to the cache service as the auto-play
                // action. Separate IdGenerator request codes keep the two PendingIntents distinct,
                // since matching ones created with flags 0 are reused with their old extras. When
                // unbound, the same request goes out as a DOWNLOAD intent with AUTOPLAY set.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(track);
                    if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                        int nextId = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String currentTitle = item.title;

                        Intent playIntent = new Intent("com.ixlevan.usaflorida.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.ixlevan.usaflorida.extra.TRACK_INDEX", track);
                        playIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYLIST_MANAGER_PREFIX", Radio97945_PlaylistManager.getPackagePrefix());
                        if (currentTitle != null && !currentTitle.isEmpty()) {
                            playIntent.putExtra("com.ixlevan.usaflorida.extra.TITLE", currentTitle);
                        }
                        Intent loadIntent = Radio97945_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent playPendingIntent = PendingIntent.getService(this, nextId, playIntent, 0);
                        if (playPendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.startDownload(item.uri, false, true, playPendingIntent);
                            } else {
                                Intent serviceIntent = new Intent("com.ixlevan.usaflorida.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.ixlevan.usaflorida.extra.FROM_URI", item.uri);
                                serviceIntent.putExtra("com.ixlevan.usaflorida.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.ixlevan.usaflorida.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(serviceIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: {
                // Queues a plain download of a remote, non-live item, directly when bound or
                // through a DOWNLOAD intent with AUTOPLAY false.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(track);
                    if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                        Intent serviceIntent;
                        if (cacheService != null) {
                            cacheService.download(item.uri);
                        } else {
                            serviceIntent = new Intent("com.ixlevan.usaflorida.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.ixlevan.usaflorida.extra.FROM_URI", item.uri);
                            serviceIntent.putExtra("com.ixlevan.usaflorida.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            }
            case 13: {
                // Cancelling needs the bound cache service; when unbound nothing happens.
                if (playlist != null) {
                    if (cacheService != null) {
                        AudioItem item = playlist.getItem(track);
                        if (item != null) {
                            cacheService.cancelDownload(item.uri);
                        }
                    }
                }
                break;
            }
            // Both play entries start the chosen row the same way a row tap does.
            case 14:
            case 15: {
                playTrack(track);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 16: {
                // Pause and stop apply only when the row is the service's current row in this same
                // playlist; any other row is ignored.
                if (audioService != null && playlist != null) {
                    boolean currentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    boolean currentTrack = currentPlaylist && playlist.isCurrentIndex(track);
                    if (currentTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        this.startService(serviceIntent);
                    }
                }
                break;
            }
            case 17: {
                if (audioService != null && playlist != null) {
                    boolean currentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    boolean currentTrack = currentPlaylist && playlist.isCurrentIndex(track);
                    if (currentTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        this.startService(serviceIntent);
                    }
                }
                break;
            }
            // Resets the service when the track is the current one, and resets the item's
            // cache integer to 0 whenever the cache service is bound. The list is redrawn after
            // either.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean currentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    boolean currentTrack = currentPlaylist && playlist.isCurrentIndex(track);
                    boolean changed = false;
                    if (currentTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.reset();
                        if (cacheService != null) {
                            cacheService.setEntryInt(playlist.getUri(track), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setEntryInt(playlist.getUri(track), 0);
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
            case 19: {
                // Deletes the item's cache entry, directly or through a DELETE intent when the
                // cache service is not bound.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(track);
                    if (item != null) {
                        if (cacheService != null) {
                            cacheService.deleteEntry(item.uri);
                        } else {
                            Intent serviceIntent = new Intent("com.ixlevan.usaflorida.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.ixlevan.usaflorida.extra.FROM_URI", item.uri);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            }
            // Unknown groups go to the superclass; each handled group falls through to return
            // true.
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        return true;
    }

    /**
     * True for a non-null value that differs from lastBadUrl; null always gives false.
     */
    private boolean isNewHtml(String url) {
        if (url != null) {
            if (!url.equals(lastBadUrl)) {
                return true;
            }
        }
        return false;
    }

    /**
     * May be called from a task callback, so all dialog and field work is posted to the
     * main-thread handler. infoTask and pendingItem are cleared first so a later prepare of
     * DIALOG_GET_INFO does not treat the fetch as still running.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_INFO);
                    String nl = System.getProperty("line.separator");
                    String shoutcast;
                    // info is compared by reference with TrackInfo2.empty(). With a song title, the
                    // dialog title is the item title, a blank line, then the song title.
                    if (info != null && info != TrackInfo2.empty()) {
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + nl + nl + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Five lines of station statistics joined by the line separator: online or
                        // offline (any non-zero online value counts as online), current and unique
                        // listeners, peak, maximum, then bitrate.
                        shoutcast = getString((info.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl
                                + getString(R.string.metadata_peak_listeners, info.peakListeners) + nl
                                + getString(R.string.metadata_max_listeners, info.maxListeners) + nl
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    // Artist, album and year are cleared, so their sections stay hidden in the
                    // dialog; the description comes from the item.
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new dialog starts scrolled to the top, and showingTrackInfo makes
                    // onPrepareDialog fill the view and onSaveInstanceState keep its state.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Records the pending request, then asks whether to open the system page that grants this
     * package WRITE_SETTINGS. OK opens it with request code 50, answered in onActivityResult;
     * Cancel, any other button or dismissing the dialog drops the request.
     */
    private void checkWriteSettingsPermission(int ringtoneType, int track) {
        pendingRingtoneType = ringtoneType;
        pendingItemIndex = track;

        showPermissionDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE: {
                            pendingRingtoneType = -1;
                            pendingItemIndex = -1;
                            break;
                        }
                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            settingsIntent.setData(Uri.parse("package:com.ixlevan.usaflorida"));
                            startActivityForResult(settingsIntent, 50);
                            break;
                        }
                        default: {
                            pendingRingtoneType = -1;
                            pendingItemIndex = -1;
                            break;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRingtoneType = -1;
                    pendingItemIndex = -1;
                }
            }
        );
    }

    /**
     * Request 50 returns from the write-settings page: with access now granted the pending request
     * moves on to the storage permission check, otherwise it is dropped. Every code, 50 included,
     * is also passed to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
                        checkRingtonePermission(pendingRingtoneType, pendingItemIndex);
                    }
                } else {
                    pendingRingtoneType = -1;
                    pendingItemIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    // Request codes 1, 2 and 3 stand for ringtone, notification and alarm; they map to ringtone types 1, 2 and 4.
    private void checkRingtonePermission(int ringtoneType, int track) {
        pendingRingtoneType = ringtoneType;
        pendingItemIndex = track;

        // Without storage permission the request is either explained first in a dialog or asked
        // for directly; the permission request code is the ringtone type 1 to 3, which
        // onRequestPermissionsResult maps back, and the pending fields stay set for it. With
        // permission held the sound is set at once and the pending fields are cleared.
        int permissionState = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionState != PackageManager.PERMISSION_GRANTED) {
            boolean shouldProvideRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (shouldProvideRationale) {
                showPermissionDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE: {
                                    pendingRingtoneType = -1;
                                    pendingItemIndex = -1;
                                    break;
                                }
                                case DialogInterface.BUTTON_POSITIVE: {
                                    ActivityCompat.requestPermissions(Radio97945.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                    break;
                                }
                                default: {
                                    pendingRingtoneType = -1;
                                    pendingItemIndex = -1;
                                    break;
                                }
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRingtoneType = -1;
                            pendingItemIndex = -1;
                        }
                    }
                );
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            return;
        }
        switch (ringtoneType) {
            case 1: {
                setRingtoneFor(track, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                setRingtoneFor(track, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                setRingtoneFor(track, RingtoneManager.TYPE_ALARM);
                break;
            }
            default:
                break;
        }
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument; the cancel
     * listener covers back presses and outside taps.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Codes 1 to 3 set the sound for pendingItemIndex when the first result is a grant; a denial
     * does nothing visible. The pending fields are cleared for every code, including ones passed
     * to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts; any other value throws
     * IllegalArgumentException. Callers in this class pass only the three ringtone, notification
     * and alarm types.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int typeId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                typeId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                typeId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                typeId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return getString(typeId);
    }

    /**
     * Checks in order: mounted external storage, a playlist, a valid row with an item, not a live
     * stream, and for ringtones a phone; each failure shows its own toast. Otherwise
     * SetRingtoneService gets the item, the playlist folder and the type, and its RINGTONE_SET and
     * ERROR broadcasts go to SetRingtoneReceiver.
     */
    private void setRingtoneFor(int track, int ringtoneType) {
        if (!isStorageMounted()) {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(track) ? playlist.getItem(track) : null;
            if (item != null) {
                if (!item.type.isLiveStream()) {
                    if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                    serviceIntent.putExtra("com.ixlevan.usaflorida.SetRingtoneService.AUDIO_ITEM", item);
                    serviceIntent.putExtra("com.ixlevan.usaflorida.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    serviceIntent.putExtra("com.ixlevan.usaflorida.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(serviceIntent);
                } else {
                    Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)),
                        Toast.LENGTH_LONG).show();
                }
            }  else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up once; if the layout has no time view the text is dropped.
     */
    private void setTimeText(String timeText) {
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(timeText);
        }
    }

    /**
     * statusText is stored before the view lookup, so the saved state holds the text even when the
     * layout has no title view.
     */
    private void setTrackTitleText(String titleText) {
        statusText  = titleText;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(titleText);
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Sets the mode on both the local and the service playlist, which may be the same object, and
     * persists its name under PLAYLIST_MODE in the shared audio preferences; a non-empty message
     * is toasted.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Repeat goes through the service's setter and onto the local playlist, and is persisted under
     * REPEAT_MODE in the same preferences file.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Hands a freshly loaded playlist to the audio service, keeping the playing track selected.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentList = audioService.getPlaylist();
            if (currentList != null) {
                // When the service already holds our current object, its index is left alone.
                // Otherwise the new list must be the same playlist as the service's, or nothing
                // changes. The service's index is kept if it still points at the service's current
                // item; otherwise that item is searched in the new list, first as an item, then by
                // uri. Example: index 2 no longer holds the current item, which sits at row 5 of
                // the new list, so row 5 is selected.
                if (!currentList.equals(playlist)) {
                    if (!currentList.isSameAs(newPlaylist)) {
                        return;
                    }
                    int track = currentList.getCurrentIndex();
                    if (track == -1 || !AudioItem.areSame(currentList.getItem(track), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            track = newPlaylist.indexOf(item);
                            if (track == -1) {
                                track = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            track = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(track)) {
                        newPlaylist.setCurrentIndex(track);
                    }
                }
                // The playback state is copied whenever the service has a list, then the new list
                // is handed over; a service with no list simply receives it.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Order matters: the controls stub is inflated before the buttons are looked up, the
     * RecyclerView and its layout manager exist before any playlist load can call
     * refreshPlaylistView, and saved state is read before the load so its flags choose the file
     * age.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio97945_activity_title);
        // The stub is replaced by the radio_controls layout, whose root keeps its own id because
        // the inflated id is NO_ID; if nothing is inflated the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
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
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // stationId starts at -1 on each new instance, so the default station id is looked up
        // here.
        if (stationId == -1) {
            stationId = StationNames.getDefaultId(this);
        }
        boolean restoringTrackInfo;
        // Recreation restores the dialog texts and flags; a saved pending item also counts as
        // track info being restored, so the load below then passes 0 as the maximum age instead of
        // one day.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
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
                setTrackTitleText(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            // AutoPlayTrack is honoured only on a fresh creation, never after recreation, and a
            // launch from a notification does not set autoPlayPending.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        autoPlayPending = savedInstanceState == null && !fromNotification;
        // With the manager idle, an expandable playlist is loaded from the saved
        // file in the background, and a fixed one is built from resources right away.
        if (!Radio97945_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio97945_track_types, R.array.Radio97945_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                loadPlaylistFile(!showingTrackInfo && !restoringTrackInfo ? MAX_PLAYLIST_AGE : 0L);
            } else {
                // A fixed playlist is built right here from the four resource arrays, with repeat
                // off and currentPlaylistMode's shuffle, and shown immediately through
                // refreshPlaylistView.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = PLAYLIST_SOURCE;
                Playlist.PlaylistExpander loaded = expander.addTracks(this, R.array.Radio97945_track_files,
                        R.array.Radio97945_track_titles, R.array.Radio97945_track_descriptions,
                        R.array.Radio97945_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = currentPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                refreshPlaylistView();
            }
        } else {
            // While the manager is busy its broadcast brings the playlist. A fresh start computes
            // the expandable flags here, a recreation already restored them from the bundle, and
            // an expansion in progress shows the spinner.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio97945_track_types,
                        R.array.Radio97945_track_files);
            }
            if (Radio97945_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The current display rotation is recorded once per creation.
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        applyToolbarColors(-1);
    }

    /**
     * Coming back from stop, an expandable playlist is refreshed: EXPANDED status starts a new
     * expansion, SAVED status loads the file with the one-day limit, and any other status changes
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus fileStatus = Radio97945_PlaylistManager.readStatus(this);
            if (fileStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (fileStatus == PlaylistStatus.SAVED) {
                loadPlaylistFile(MAX_PLAYLIST_AGE);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle instanceState) {
        super.onRestoreInstanceState(instanceState);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            // Play sends this playlist to the service with its current row, or row 0 when there is
            // no playlist, along with the player type.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int track = playlist != null ? playlist.getCurrentIndex() : 0;
                serviceIntent.putExtra("com.ixlevan.usaflorida.extra.TRACK_INDEX", track);
                serviceIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 3);
                startService(serviceIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (id == R.id.prev) {
            // Previous and next go to the service only when it plays this playlist; otherwise they
            // just move the local selection and redraw the list.
            if (isPlayingPlaylist()) {
                Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE, reading the mode from the playlist or,
            // without one, from currentPlaylistMode.
            if ((playlist != null ? playlist.shuffleMode : currentPlaylistMode()) == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Without a playlist the cycle starts from OFF.
            switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                case OFF: {
                    // Repeating is off, make it repeat one track.
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    // Repeating one track, make it repeat all tracks.
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    // Repeating all tracks, so turn repeat off.
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Saves the scroll row before expanding, so the refreshed list reopens at the same row
            // through restoreListPosition.
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // Always answers with the no-current-track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.share: {
                // Share text, in order: the service's now-playing text (skipped if it equals the
                // no-track text) plus the uri of a remote current item; else the playlist's
                // current item through buildNowPlayingText; else the station name.
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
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
                    text = buildNowPlayingText(currentItem);
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, StationNames.getName(this, stationId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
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
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                // The shuffle entries report not handled, so the superclass also receives them.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Called when the activity will start interacting with the user.
     * At this point your activity is at the top of the activity stack, with user input going to it.
     * Always followed by onPause().
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Current activity will be immediately followed by onResume() when the activity re-enters
     * the resumed state, or by onStop() if it becomes hidden.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll row, playback state and current row each time the screen leaves the
        // foreground.
        saveListPosition();
        configChanging = false;
    }

    /**
     * Current activity will be followed by either onCreate() if that activity is recreated,
     * onStart() if the activity will stay in the stack, or onDestroy() if this activity is
     * completely removed from the back stack.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Saves the playlist file unless the manager is already saving, then cancels the sync
        // task, unbinds both services, unregisters the three receivers and stops the timed UI
        // work; hideRefreshAction also clears refreshSpinning.
        if (playlistExpandable) {
            if (!Radio97945_PlaylistManager.isSaving(this)) {
                savePlaylistFile();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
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
        // The position updates and the blinking stop here; onServiceConnected starts them again.
        blinker.stop();
        if (timeView != null) {
            timeView.removeCallbacks(progressUpdater);
            timeView.setVisibility(View.VISIBLE);
        }
        // Dropping the cached title and seek views makes their next use look them up again.
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Last activity - release resources.
     */
    @Override
    public void onDestroy() {
        // A running info fetch is cancelled and cleared together with its pending item before the
        // activity goes away.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onStart() {
        // Reads the player type preference, binds the audio service with a START intent, binds the
        // cache service and registers the three local receivers; each step is skipped when already
        // done, so repeated starts bind and register once.
        super.onStart();
        playbackMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound) {
            if (!serviceBinding) {
                serviceBinding = true;
                Intent startIntent = new Intent("com.ixlevan.usaflorida.audio.action.START", null, this, AudioService.class);
                startIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 3);
                bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (!cacheBound) {
            // cacheBound takes the bindService result directly.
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
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.usaflorida.Radio97945.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlevan.usaflorida.Radio97945.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlevan.usaflorida.Radio97945.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlevan.usaflorida.Radio97945.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlevan.usaflorida.Radio97945.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Controls are synced with whatever service reference is held; the connection callback
        // syncs again once bound.
        syncPlayerUi();
    }


    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress; onPause clears it.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Each key written here is read back in onCreate. The scroll offset is captured only while
        // the info dialog is showing and its scroll view exists; otherwise onCreate falls back to
        // 0.
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            View scrollView;
            if (trackInfoView != null) {
                scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Saves the first fully visible list position and the playlist state in the activity preferences.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index;
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, for an empty or not yet laid out list, is stored as row 0. These values
            // go to the activity's own preferences, not the shared audio preferences of getPrefs.
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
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
     * Scrolls to the saved row, or row 0 when none was saved; runs after each adapter update.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Shared audio preferences that hold PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ixlevan.usaflorida.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Event receiver class for broadcasts from the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every action is ignored unless the service plays this playlist, so broadcasts about
            // another list leave this screen alone.
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.ixlevan.usaflorida.broadcast.STATE_CHANGED".equals(action)) {
                String data = intent.getStringExtra("com.ixlevan.usaflorida.extra.STATE");
                intent.getIntExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; a null or unknown name makes
                // valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(data);
                switch (state) {
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        updatePlayPauseVisibility(false);
                        if (blinker != null) {
                            if (timeView != null) {
                                blinker.stop();
                                timeView.setVisibility(View.VISIBLE);
                            }
                        }
                        // On stop the title is blanked unless it already shows the no-track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    }
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }

                        updatePlayPauseVisibility(true);
                        if (blinker != null) {
                            if (timeView != null) {
                                blinker.stop();
                                timeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        break;
                    }
                    case Playing: {
                        syncPlayerUi();
                        updatePlayPauseVisibility(true);
                        if (blinker != null) {
                            if (timeView != null) {
                                blinker.stop();
                                timeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    }
                    case Paused: {
                        updatePlayPauseVisibility(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }
                    default:
                        break;
                }

                // After each state change the cache sync restarts: a running task is cancelled and
                // a fresh one started, and the list is redrawn at once without waiting for it.
                if (cacheService != null) {
                    if (cacheTask != null) {
                        cacheTask.cancel(true);
                    }
                    cacheTask = new PlaylistCacheSyncTask();
                    cacheTask.activity = Radio97945.this;
                    cacheTask.execute();
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlevan.usaflorida.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing position extra counts as 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.ixlevan.usaflorida.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.ixlevan.usaflorida.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.ixlevan.usaflorida.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String data = intent.getStringExtra("com.ixlevan.usaflorida.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track text. With the service stopped and a real title
                // showing, the new text is replaced by an empty string: statusText "Song" plus new
                // text "Other" while stopped gives "".
                if (data == null || data.length() == 0) {
                    data = getString(R.string.no_track);
                } else if (audioService != null) {
                    AudioService.PlaybackState state = audioService.getState();
                    if (state == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            data = "";
                        }
                    }
                }
                setTrackTitleText(data);
            } else if ("com.ixlevan.usaflorida.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.ixlevan.usaflorida.broadcast.ERROR".equals(action)) {
                // Error messages take the title slot; a null message is ignored.
                String data = intent.getStringExtra("com.ixlevan.usaflorida.extra.ERROR_MESSAGE");
                if (data != null) {
                    setTrackTitleText(data);
                }
            }
        }
    }

    /**
     * Event receiver class for broadcasts from the audio cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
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
     * Event receiver class for broadcasts from the playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // sameList is decided before the playlist field is replaced: true when the service has
            // no list or holds the playlist this screen showed. Only then does the service receive
            // the new object, which is why audioService is known to be non-null there.
            if ("com.ixlevan.usaflorida.Radio97945.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean sameList = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) {
                        sameList = true;
                    }
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentPlaylistMode();
                // The loaded list gets repeat OFF and currentPlaylistMode's shuffle, is synced
                // into the service, shown, and written back to PLAYLIST_FILENAME; a null manager
                // playlist changes nothing.
                Playlist currentPlaylist = Radio97945_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    savePlaylistFile();

                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    syncPlayerUi();
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.ixlevan.usaflorida.Radio97945.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A playlist that could not be loaded is rebuilt by expansion.
                expandPlaylist();
            } else if ("com.ixlevan.usaflorida.Radio97945.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same install as for a loaded list minus the save, since expandPlaylist set
                // SAVE_AFTER_EXPANDING; the spinner stops whether or not a playlist was present.
                boolean sameList = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) {
                        sameList = true;
                    }
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentPlaylistMode();
                Playlist currentPlaylist = Radio97945_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            } else if ("com.ixlevan.usaflorida.Radio97945.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ixlevan.usaflorida.Radio97945.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING stops
                // the spinner.
                String data = intent.getStringExtra("com.ixlevan.usaflorida.PlaylistManager.extra.STATUS");
                if (data != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(data);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Creates the adapter on first use, with this activity as click and context-menu listener and
     * the cache service as it stands, possibly null; cacheConnection hands the service to an
     * adapter that already exists. Later calls only swap the playlist, and the saved scroll row is
     * applied after either.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio97945);
            adapter.setCacheService(cacheService);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        // Auto-play happens only if the service is stopped, or paused on another playlist. Both
        // flags are cleared either way, so only the first load can start playback. Without a bound
        // service the flags stay for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean matched = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !matched)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean matched = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !matched)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent screen class names, from the activity_000_classes array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio97945_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Before Android M no runtime grant is needed for system settings, so true is returned there.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * A telephony manager reporting PHONE_TYPE_NONE means no phone; if the manager is unavailable
     * a phone is assumed.
     */
    private boolean hasPhoneService() {
        boolean hasPhone = true;
        final TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasPhone = false;
            }
        }
        return hasPhone;
    }

    /**
     * True only for MEDIA_MOUNTED; read-only or missing storage counts as not mounted.
     */
    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private Playlist.ShuffleMode currentPlaylistMode() {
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

    /**
     * Builds a playlist from an expander with this screen's path, source, modes and owner and
     * makes it the manager's current playlist before starting EXPAND, then passes the four
     * resource array ids and the file name with SAVE_AFTER_EXPANDING. PlaylistManagerReceiver
     * stops the spinner on PLAYLIST_EXPANDED or on an ERROR with ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.ixlevan.usaflorida.Radio97945.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio97945_PlaylistManager.class);

        Playlist.PlaylistExpander expander;
        expander = new Playlist.PlaylistExpander(this);
        expander.path = PLAYLIST_SOURCE;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = currentPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Playlist currentPlaylist = expander.build();
        Radio97945_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        serviceIntent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILES_RES_ID", R.array.Radio97945_track_files);
        serviceIntent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio97945_track_titles);
        serviceIntent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio97945_track_descriptions);
        serviceIntent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio97945_track_types);
        serviceIntent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        serviceIntent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(serviceIntent);
        showRefreshAction();
    }

    /**
     * maxAgeMillis is passed as the saved file's maximum age in milliseconds.
     */
    private void loadPlaylistFile(long maxAgeMillis) {
        Intent serviceIntent = new Intent("com.ixlevan.usaflorida.Radio97945.PlaylistManager.action.LOAD", null, this, Radio97945_PlaylistManager.class);
        serviceIntent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        serviceIntent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(serviceIntent);
    }

    /**
     * The intent carries only the file name; the playlist itself is handed over through
     * setCurrentPlaylist before the service starts.
     */
    private void savePlaylistFile() {
        Intent serviceIntent = new Intent("com.ixlevan.usaflorida.Radio97945.PlaylistManager.action.SAVE", null, this, Radio97945_PlaylistManager.class);
        serviceIntent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio97945_PlaylistManager.setCurrentPlaylist(playlist);

        startService(serviceIntent);
    }

    /**
     * Expands the refresh action view when the menu item exists; otherwise records the request in
     * refreshSpinning for onCreateOptionsMenu to honour.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Clears the request flag in both cases, so a later menu build does not start the spinner.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }

    /**
     * Ids for the managed dialogs shown through showDialog and removed through removeDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GET_INFO = 3;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            // A new view is inflated each time the dialog is created; OK and cancel both clear
            // showingTrackInfo, so a closed dialog is not restored after recreation.
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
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
            case DIALOG_GET_INFO: {
                // Indeterminate progress while metadata loads. Cancelling aborts a running fetch,
                // clears the pending item and removes the dialog, so the next request creates and
                // prepares a new one; with no task running the cancel changes nothing here.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GET_INFO);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            // Fills the inflated view from the trackInfo fields each time the dialog is shown.
            // Each section (artist, album, year, station stats, description) shows its heading,
            // divider and text only when its value is non-empty and hides all three otherwise; the
            // title falls back to the no-title string.
            case DIALOG_TRACK_INFO: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView view;
                    View v;
                    view = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (view != null) {
                        String title = getString(R.string.track_has_no_title);
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title = trackInfoTitle;
                        }
                        view.setText(title);
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    v = trackInfoView.findViewById(R.id.artist_line);
                    view = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoArtist);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    v = trackInfoView.findViewById(R.id.album_line);
                    view = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoAlbum);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    v = trackInfoView.findViewById(R.id.year_line);
                    view = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoYear);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    v = trackInfoView.findViewById(R.id.shoutcast_line);
                    view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoShoutcast);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    v = trackInfoView.findViewById(R.id.description_line);
                    view = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoDescription);
                            view.setVisibility(View.VISIBLE);
                            // The scroll position is restored in a post so it applies after the
                            // text has been laid out.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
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
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case DIALOG_GET_INFO: {
                // Preparing this dialog is what starts the fetch. Every showDialog runs a new task
                // for pendingItem, including the one replayed after recreation.
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;
                    // Live streams fetch station info only when the uri differs from lastBadUrl;
                    // for the recorded uri an empty result is shown at once without a fetch.
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            TrackInfoDataListener listener = new TrackInfoDataListener(this, item);
                            StreamInfoTask siTask = new StreamInfoTask(listener);
                            infoTask = siTask;
                            siTask.execute(item.uri);
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoCallback listener = new TrackInfoReadyCallback(this, item);
                        // Assets are opened under the playlist folder when one is set: folder
                        // "music" and uri "a.mp3" open "music/a.mp3". If opening throws, the task
                        // and item are dropped and the posted error runnable removes the dialog
                        // and toasts.
                        if (item.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                            infoTask = assetTask;
                            try {
                                String filename = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    filename = folder + "/" + filename;
                                }
                                assetTask.execute(getAssets().openFd(filename));
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new AssetErrorRunnable(this, item));
                                }
                            }
                        } else {
                            // Non-asset items get their metadata from StreamMetadataTask by uri.
                            StreamMetadataTask mdTask = new StreamMetadataTask(listener);
                            infoTask = mdTask;
                            mdTask.execute(item.uri);
                        }
                    }
                } else {
                    // With no pending item an error toast is posted instead of starting a fetch.
                    if (handler != null) {
                        handler.post(new ToastErrorRunnable(this));
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
    }
}

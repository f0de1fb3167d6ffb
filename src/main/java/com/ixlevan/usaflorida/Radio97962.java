/*
 * Drives a screen that lists the tracks of one radio playlist and controls their playback through
 * a bound AudioService, while a bound AudioCacheService tracks the download state of each track.
 * onCreate builds the playlist from resource arrays or asks Radio97962_PlaylistManager to load or
 * expand it, and the manager's broadcasts then install the result in the list and in the service.
 * onStart binds both services and registers the local broadcast receivers, and onStop saves,
 * cancels, unbinds and unregisters them in turn, so callbacks outside that window may find a null
 * service. The playlist, audioService and audioCacheService fields are shared by the receivers,
 * the background CacheSyncTask and the menu handlers. Context menu items carry the row position as
 * their item id and pick their action by group id.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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
 * The activity is its own click listener for the play, pause and stop buttons, and the adapter's
 * row click and context menu listener, so user actions arrive in onClick, onItemClick,
 * onCreateItemContextMenu and onContextItemSelected. The list shown here counts as active only
 * while the audio service holds a playlist that isSameAs it, and most playback updates are gated
 * on that test.
 */
public class Radio97962 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered with the local broadcast manager in onStart and removed in onStop, for the state,
     * position, now playing text, track change and error actions of the audio service.
     * LocalBroadcastManager delivers on the main thread, so this receiver may touch views
     * directly.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts sent while the service plays some other playlist, or while no service is
            // bound, are dropped here. The controls and the title on this screen thus follow only
            // the playback of this screen's own list.
            if (!isPlaylistActive()) {
                return;
            }

            if ("com.ixlevan.usaflorida.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.ixlevan.usaflorida.extra.STATE");
                intent.getIntExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 0);

                // The state extra must hold the exact name of a PlaybackState constant:
                // Enum.valueOf throws IllegalArgumentException for any other text and
                // NullPointerException when the extra is missing.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    case Preparing:
                        // Preparing means a track is about to play, so the buttons already switch
                        // to the playing look, and the elapsed time is reset to zero before the
                        // first position update arrives.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlaybackButtons(true);
                        // The blink timer may have stopped with the time view hidden mid-blink, so
                        // the view is forced visible after stopping it. The same pair of steps
                        // recurs in the Stopped and Playing cases.
                        if (blinkTimer != null) {
                            if (timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrentText("0:00");
                        break;

                    case Stopped:
                        // onStop drops the seekBar reference, so it is looked up again here. The
                        // lookup can still return null when the layout has no seek bar, and the
                        // next check allows for that.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrentText("0:00");
                        updatePlaybackButtons(false);

                        if (blinkTimer != null) {
                            if (timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }

                        // A title that already reads the no_track text stays as it is. Any other
                        // text, such as the name of the track that just stopped, is cleared to an
                        // empty title.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Paused:
                        // Paused shows the play button again and starts blinking the elapsed time.
                        // The Preparing, Stopped and Playing cases stop the blinking.
                        updatePlaybackButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    case Playing:
                        // updateNowPlaying also restarts the once per second progressUpdater,
                        // which stops posting itself again whenever playback is not running.
                        updateNowPlaying();
                        updatePlaybackButtons(true);
                        if (blinkTimer != null) {
                            if (timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                    default:
                        break;
                }
                // Every state change redraws the rows, so the per-track play and pause marks
                // follow the service, and the cache records follow it too.
                if (audioCacheService != null) {
                    // A running sync is cancelled first, so at most one task writes cache records
                    // at a time. A new task is created each time because an AsyncTask instance can
                    // be executed only once.
                    if (cacheSyncTask != null) {
                        cacheSyncTask.cancel(true);
                    }
                    cacheSyncTask = new CacheSyncTask();
                    // owner must be set before execute, since doInBackground reads the playlist
                    // and both services through it.
                    cacheSyncTask.owner = Radio97962.this;
                    cacheSyncTask.execute();
                }
                // recyclerView is found in onCreate. The redraw runs even without a cache service,
                // so the per-row marks still follow the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.ixlevan.usaflorida.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position uses the unit that both TimeFormatter.format and the seek bar
                    // use. A missing extra reads as 0 and shows as the start of the track.
                    int position = intent.getIntExtra("com.ixlevan.usaflorida.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeCurrentText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.ixlevan.usaflorida.extra.SEEK_POSITION", 0);
                    setTimeCurrentText(TimeFormatter.format(position));
                }

            } else if ("com.ixlevan.usaflorida.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.ixlevan.usaflorida.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the no_track string. A non-empty text is blanked
                // when the service is already stopped and the title shows anything but no_track,
                // so a late text update cannot bring back the title of a stopped track.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if ((audioService != null)
                            && (audioService.getState() == AudioService.PlaybackState.Stopped)
                            && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);

            } else if ("com.ixlevan.usaflorida.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.ixlevan.usaflorida.broadcast.ERROR".equals(action)) {
                // A null message leaves the current title in place. Otherwise the error text
                // replaces the title until the next state or text change.
                String errorMessage = intent.getStringExtra("com.ixlevan.usaflorida.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Runs off the main thread and brings the cache service's record for each playlist track in
     * line with the files on disk and with what the service plays. It returns a Boolean that is
     * true when any record was written, and onPostExecute then redraws the list on the main
     * thread. The raw AsyncTask type makes the arguments and the result plain Objects.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio97962 owner;

        @Override
        protected final Object doInBackground(Object[] args) {
            // Turns true once any record was written, and becomes the task's result.
            boolean foundItem = false;
            // The playlist and the service are read once at the start. The rest of the pass works
            // on these references even if the activity swaps its own fields meanwhile.
            Playlist playlist = owner.playlist;
            AudioService audioService = owner.audioService;

            // With no playlist or no cache service there is nothing to check, and the false result
            // keeps onPostExecute from redrawing.
            if ((playlist == null) || (owner.audioCacheService == null)) {
                if (playlist != null) {
                    AudioCacheService unused = owner.audioCacheService;
                }
                return false;
            }

            // The network check is taken once per pass, so every track in one pass sees the same
            // answer.
            boolean canDownload = NetworkState.isDownloadAllowed();

            // With a bound audio service this first loop also fixes the play states of the
            // records. Without one, the second loop further down only checks files.
            if (audioService != null) {
                // current is the service's item only when the service plays this same playlist.
                // Otherwise the empty item stands in for it, and isSame being false keeps every
                // track from being treated as current below.
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                AudioItem current = isSame ? audioService.getCurrentItem() : AudioItem.empty();

                int count = playlist.size();
                // isCancelled is checked before each track, so a cancel from onStop or from a
                // newer sync ends the pass between two tracks.
                for (int index = 0; index < count && !isCancelled(); ++index) {
                    AudioItem item = playlist.getItem(index);
                    if (item == null) {
                        continue;
                    }

                    String uri = item.uri;
                    boolean isCurrent = item.isSameAs(current);
                    CacheItem cacheItem;
                    File file;
                    // Tracks without a loaded cache record skip the file and state checks below,
                    // but the current-item block at the end of the loop still runs for them.
                    if (owner.audioCacheService.isLoaded(uri)) {
                        cacheItem = owner.audioCacheService.getCacheItem(uri);
                        // A pinned record whose file is gone has its flag cleared with
                        // setEntryFlag false. A pinned record whose file is in place is left
                        // unchanged and does not count as a change.
                        if (cacheItem.pinned) {
                            boolean exists = false;

                            // A file counts as present only when the record names a non-empty file
                            // and a file exists at the cache service's local path for that name.
                            if ((owner.audioCacheService != null) && (cacheItem.fileName != null)
                                    && (cacheItem.fileName.length() > 0)) {
                                file = new File(owner.audioCacheService.getLocalPath(cacheItem.fileName));
                                if (file.exists()) {
                                    exists = true;
                                }
                            }

                            if (!exists) {
                                owner.audioCacheService.setEntryFlag(uri, false);
                                foundItem = true;
                            }
                        } else {
                            // Example: an unpinned DOWNLOADED record whose file exists gets its
                            // flag set to true, and if the file was deleted its status drops to
                            // NONE. Either way the pass reports a change.
                            if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean exists = false;

                                if ((owner.audioCacheService != null) && (cacheItem.fileName != null)
                                        && (cacheItem.fileName.length() > 0)) {
                                    file = new File(owner.audioCacheService.getLocalPath(cacheItem.fileName));
                                    if (file.exists()) {
                                        exists = true;
                                    }
                                }

                                if (exists) {
                                    owner.audioCacheService.setEntryFlag(uri, true);
                                } else {
                                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                foundItem = true;
                            }
                        }

                        // The state is read from the record fetched above, after the flag and
                        // status writes of this iteration have run.
                        CacheItem.CacheState state = cacheItem.state;
                        // A QUEUED track starts downloading only when the network check of this
                        // pass allows it, and only for remote tracks that are not live streams.
                        if (canDownload && state == CacheItem.CacheState.QUEUED) {
                            if (item.isRemote() && !item.type.isLiveStream()) {
                                owner.audioCacheService.download(item.uri);
                            }
                        } else if ((state == CacheItem.CacheState.PLAYING)
                                || (state == CacheItem.CacheState.STREAMING)) {
                            // A record still marked PLAYING or STREAMING that is not the service's
                            // current item is set to STOPPED. Example: after the service moves
                            // from track 2 to track 5, the PLAYING record of track 2 becomes
                            // STOPPED here, and track 5 takes its state from the block below.
                            if (!isSame || !isCurrent) {
                                owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                foundItem = true;
                            }
                        }
                    }

                    // The current item takes its state from the service: STREAMING or PLAYING
                    // while playing, chosen by isStreaming, and PAUSED while paused. A stopped
                    // service leaves the record as it is.
                    if (isSame && isCurrent) {
                        if (audioService.isPlaying()) {
                            if (audioService.isStreaming()) {
                                owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                            } else {
                                owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                            }
                            foundItem = true;
                        } else if (audioService.isPaused()) {
                            owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                            foundItem = true;
                        }
                    }
                }

                return foundItem;
            }

            // Reached only when no audio service is bound. Each loaded record is checked against
            // its file, and no play states are touched.
            int count = playlist.size();
            for (int index = 0; index < count && !isCancelled(); ++index) {
                AudioItem item = playlist.getItem(index);
                if (item == null) {
                    continue;
                }

                String uri = item.uri;
                if (!owner.audioCacheService.isLoaded(uri)) {
                    continue;
                }

                CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                // The continue statements skip the change mark below for records that needed no
                // write: pinned records whose file exists, and unpinned records in any state but
                // DOWNLOADED.
                if (cacheItem.pinned) {
                    boolean exists = false;

                    if ((owner.audioCacheService != null) && (cacheItem.fileName != null)
                            && (cacheItem.fileName.length() > 0)) {
                        File file = new File(owner.audioCacheService.getLocalPath(cacheItem.fileName));
                        if (file.exists()) {
                            exists = true;
                        }
                    }

                    if (!exists) {
                        owner.audioCacheService.setEntryFlag(uri, false);
                    } else {
                        continue;
                    }
                } else {
                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                        boolean exists = false;

                        if ((owner.audioCacheService != null) && (cacheItem.fileName != null)
                                && (cacheItem.fileName.length() > 0)) {
                            File file = new File(owner.audioCacheService.getLocalPath(cacheItem.fileName));
                            if (file.exists()) {
                                exists = true;
                            }
                        }

                        if (exists) {
                            owner.audioCacheService.setEntryFlag(uri, true);
                        } else {
                            owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                        }
                    } else {
                        continue;
                    }
                }
                // Reached only after a flag or status write for this track.
                foundItem = true;
            }

            return foundItem;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground returns a boolean on every path, boxed to Boolean, so this cast
            // holds.
            boolean changed = (Boolean) result;
            // A cancelled task, or a pass without changes, leaves the list as it is.
            if (!isCancelled() && changed && (owner.recyclerView != null)) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Registered in onStart for the loaded, not loaded, saved, expanded and error broadcasts of
     * Radio97962_PlaylistManager. Results come through the manager's static current playlist
     * holder rather than inside the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlevan.usaflorida.Radio97962.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The new list is given to the service only when the service holds no playlist, or
                // one that isSameAs the list shown here. A null service, or one busy with another
                // playlist, rules it out.
                boolean setPlaylistInService = true;
                if ((audioService == null)
                        || ((audioService.getPlaylist() != null)
                                && !audioService.getPlaylist().isSameAs(playlist))) {
                    setPlaylistInService = false;
                }

                // Each loaded list gets repeat OFF and the mode from getPlaylistMode, which is
                // SEQUENTIAL, whatever modes were stored with the list.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio97962_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist copies the service's current index and play state into
                    // the new list before it is shown, so the highlighted row matches what plays.
                    syncServicePlaylist(playlist);

                    setupRecyclerAdapter();

                    // The loaded list is written back through the manager under the same file name
                    // that loadPlaylistFromCache reads.
                    savePlaylist();

                    if (setPlaylistInService) {
                        audioService.setPlaylist(playlist);
                        // 3 is the same player type that the play intents send as their
                        // PLAYER_TYPE extra.
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();

                    // When this list is active and the service is paused, the elapsed time starts
                    // blinking again, as it does when the service connects.
                    if ((audioService != null) && isPlaylistActive()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.ixlevan.usaflorida.Radio97962.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable cached list exists, so the tracks are expanded from the resource
                // arrays. That request ends in a PLAYLIST_EXPANDED or an ERROR broadcast.
                expandPlaylist();

            } else if ("com.ixlevan.usaflorida.Radio97962.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like PLAYLIST_LOADED, except that nothing is saved here, since
                // expandPlaylist asks the manager to save after expanding, and the refresh
                // animation stops at the end.
                boolean setPlaylistInService = true;
                if ((audioService == null)
                        || ((audioService.getPlaylist() != null)
                                && !audioService.getPlaylist().isSameAs(playlist))) {
                    setPlaylistInService = false;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio97962_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    setupRecyclerAdapter();

                    if (setPlaylistInService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The animation stops even when the manager's holder is empty, so the refresh item
                // never keeps spinning after an expansion reply.
                stopRefreshAnimation();

            } else if ("com.ixlevan.usaflorida.Radio97962.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ixlevan.usaflorida.Radio97962.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.ixlevan.usaflorida.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status extra must name a PlaylistStatus constant or valueOf throws. Only
                    // ERROR_EXPANDING has an effect: it stops the refresh animation that
                    // expandPlaylist started.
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

    /**
     * Registered in onStart for the two result broadcasts of SetRingtoneService. Both actions are
     * received with no effect on this screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlevan.usaflorida.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.ixlevan.usaflorida.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    private static boolean enabledFlag = true;
    /**
     * Shared by all instances of the activity and read only by isParentReachable.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Holds the title color from onToolbarSwatchReady when it is not white, and that color paints
     * the music controls background.
     */
    private int toolbarColor;
    /**
     * Mirrors the text last shown in the title, so it can be saved in onSaveInstanceState and
     * compared with the no_track string by the receivers.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set from the result of bindService in onStart and cleared in onStop. It stays true after the
     * cache service disconnects, so onStop still unbinds.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * The last sync task started by the audio service receiver. It is cancelled before a new one
     * starts and in onStop.
     */
    private Radio97962.CacheSyncTask cacheSyncTask;
    /**
     * The body of the track info dialog, inflated in onCreateDialog. onPrepareDialog reads its
     * fields, and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * The track info fields are filled by showTrackInfo or restored in onCreate. onPrepareDialog
     * shows each text section only when its field is non-empty.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is set from the context menu before the loading
     * dialog opens, cleared when the info is shown or the fetch is cancelled, and saved so a
     * recreated activity can resume the fetch.
     */
    AudioItem pendingTrack;
    /**
     * The running info task, cancelled when the loading dialog is cancelled and in onDestroy.
     */
    TrackInfoTask metadataTask;
    /**
     * A url whose info is not fetched again, as tested by isNewHtml. volatile makes a write from
     * another thread visible to the main thread.
     */
    volatile String lastBadUrl;
    /**
     * True when the track resources need expanding. It selects loading from the cache file in
     * onCreate, saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True on a fresh launch that did not come from a notification. The first of
     * setupRecyclerAdapter and onServiceConnected that finds both a playlist and a service
     * consumes it.
     */
    private boolean autoPlayPending;
    private boolean configurationRetained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, or null before the menu exists and whenever the refresh action is
     * removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation asked for before the menu item existed. onCreateOptionsMenu
     * starts it once the item is there.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. onCreate sets it only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    /**
     * The list this screen shows. It can be replaced by the service's own instance when that
     * isSameAs it, so index changes made by the service show up directly in the rows.
     */
    private Playlist playlist;
    private CacheLoadState cacheLoadState;
    /**
     * The view references below are looked up lazily. onStop drops seekBar and trackTitleView so
     * the next lookups find the current views.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means no station. onCreate replaces it with StationNames.getDefaultId, and the share text
     * falls back on that station's name.
     */
    int stationId = -1;
    /**
     * The pending sound request: type 1, 2 or 3 for ringtone, notification or alarm, and the track
     * position. -1 in both means none. They outlive the permission dialogs and are cleared when
     * the request ends.
     */
    private int permissionRequestType = -1;
    private int permissionRequestTrack = -1;
    /**
     * Read again from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    private int themeColor = -536870913;
    private int accentColor = -536870913;
    /**
     * serviceBinding marks a bind that was asked for but has not connected yet, so onStart and
     * playTrack do not bind twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * The three sound flags start false and shareAllowed starts true, and nothing here changes
     * them. With these values the row context menu offers track info and share only.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    /**
     * The visibility that the next blink tick applies to the time view.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it, such as the one in
     * showTrackInfo, run on the main thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * The display rotation when the activity was created.
     */
    private int initialRotation = -1;
    /**
     * Row index from the AutoPlayTrack launch extra, read only on first creation. -1 means none.
     * When set, it wins over autoPlayPending.
     */
    private int autoPlayTrack = -1;

    /**
     * Bound in onStart and playTrack. On connect it adopts or hands over the playlist and runs any
     * pending autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder serviceBinder) {
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();
            serviceBound = true;

            // The title, time and buttons are brought up to date before the playlist is
            // reconciled.
            updateNowPlaying();
            if ((audioService != null) && isPlaylistActive()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            // When the service already holds a non-empty list that isSameAs this one, the screen
            // switches to the service's instance so both share index and state. When the service
            // holds nothing or an empty list, this list is handed to it. A different non-empty
            // list in the service is left alone.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // An explicit AutoPlayTrack index wins over the plain launch autoplay. As in
                // setupRecyclerAdapter, playback starts only when the service is stopped, or paused
                // on another playlist. Both flags are cleared so the autoplay runs once.
                boolean doAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // Example: launched with AutoPlayTrack 4 while the service is stopped, track 4
                // starts. Had the service been playing, nothing would start. Both flags are
                // cleared either way.
                if (autoPlayTrack >= 0) {
                    if (doAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (doAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // After a disconnect each handler sees a null service and skips its service calls
            // until the next connect.
            serviceBound = false;
            audioService = null;
        }
    };

    /**
     * Bound in onStart. On connect it opens the cache records and gives the service to the list
     * adapter.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder serviceBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();
            cacheBound = true;

            // The current file is set before the background load starts.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadInBackground("Radio97962_cache.dat");

            // Rows read cache state through the adapter. When the adapter does not exist yet,
            // setupRecyclerAdapter passes the service in when it creates it.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService(audioCacheService);
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // cacheBound is left as is, so onStop still unbinds.
            audioCacheService = null;
            cacheLoadState = null;
        }
    };

    // Toggles the elapsed time view on and off while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Example: starting with timeBlinkVisible false, the first tick hides the time and the
            // second shows it again, so the time flashes while playback is paused.
            if (timeCurrentView != null) {
                if (timeBlinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Shows the service's position and posts itself again after 1000 ms for as long as the service
     * plays. updateNowPlaying removes any earlier post before starting a new chain, and onStop
     * removes it from the time view.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none, and the time then reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeCurrentText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeCurrentText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Radio97962.this.progressUpdater, 1000L);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeCurrentText(TimeFormatter.format(position));
                    } else {
                        setTimeCurrentText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(Radio97962.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the shared text from the item. Example: title "Song", artist "A", no album, year
     * "1999" gives "Song (A, 1999)". If the item is playable, a space and the uri follow. Without
     * a title, only the uri is used. A non-empty text is passed through the listening_to string.
     */
    private String buildListeningText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if ((title != null) && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);
                // Parentheses are added only when artist, album or year is present. Example: title
                // "Song" with only year "1999" gives "Song (1999)", and with only album "B" gives
                // "Song (B)".
                if (haveArtist || haveAlbum || haveYear) {
                    title = title + " (";

                    if (haveArtist) {
                        title = title + artist;
                        if (haveAlbum) {
                            title = title + ", " + album;
                        }
                        if (haveYear) {
                            title = title + ", " + year;
                        }
                    } else if (haveAlbum) {
                        title = title + album;
                        if (haveYear) {
                            title = title + ", " + year;
                        }
                    } else {
                        if (haveYear) {
                            title = title + year;
                        }
                    }

                    title = title + ")";
                }

                // Example: a remote item "Song" with uri U gives "Song U". Local items never carry
                // their uri into the text.
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + audioItem.uri;
                }
                text = title;
            } else {
                // A null or empty uri leaves the text empty, and "" is returned.
                String uri = audioItem.uri;
                if ((uri != null) && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }

        // The text goes into the listening_to format string. An empty text returns "" so callers
        // can fall back to the station name.
        return (text.length() > 0) ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Stores the pending type and track, then either sets the sound at once when writing to
     * storage is already granted, or asks for that permission with the type as request code.
     * onRequestPermissionsResult then sets the sound and clears the pending values.
     */
    private void requestStorageThenSetRingtone(int type, int trackIndex) {
        permissionRequestType = type;
        permissionRequestTrack = trackIndex;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != android.content.pm.PackageManager.PERMISSION_GRANTED) {

            // The rationale dialog comes first when the system reports that the user refused this
            // permission before. The request is made only if the user accepts the dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                // The stored type is the request code here, so the answer lands in
                                // the matching case of onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Radio97962.this,
                                        new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        permissionRequestType);
                                break;

                            case Dialog.BUTTON_NEGATIVE:
                            default: {
                                permissionRequestType = -1;
                                permissionRequestTrack = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestType = -1;
                        permissionRequestTrack = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type);
            }
            // Returns before the clearing below, so the stored type and track stay available for
            // the permission answer.
            return;
        }

        // Request codes 1-3 map to ringtone types 1 (ringtone), 2 (notification) and 4 (alarm).
        switch (type) {
            case 1:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default: {
                break;
            }
        }
        // Only a completed or skipped attempt gets here, and it ends the pending request.
        permissionRequestType = -1;
        permissionRequestTrack = -1;
    }

    /**
     * Asks the playlist manager service to read the saved playlist file, passing the oldest age in
     * milliseconds it may accept. The answer comes back to PlaylistManagerReceiver as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistFromCache(long maxAgeInMillisecs) {
        Intent intent = new Intent(
                "com.ixlevan.usaflorida.Radio97962.PlaylistManager.action.LOAD",
                null,
                this,
                Radio97962_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", "Radio97962_playlist.json");
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillisecs);
        startService(intent);
    }

    /**
     * Called when an info fetch ends, possibly off the main thread, so the dialog work is posted
     * to uiHandler. The task and pending item are cleared first, so a later save does not resume
     * the finished fetch.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo) {
        metadataTask = null;
        pendingTrack = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // The loading dialog is removed before the info dialog opens, so the two never
                    // show together.
                    removeDialog(DIALOGID_TRACK_INFO_LOADING);

                    String stats;
                    // TrackInfo2.empty() is compared by identity, and only real info adds the
                    // stream stats. Example: item title "Jazz" with song title "Tune" shows
                    // "Jazz", a blank line and "Tune".
                    if ((trackInfo != null) && (trackInfo != TrackInfo2.empty())) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }

                        String status;
                        // Any non-zero online value shows as online.
                        if (trackInfo.online != 0) {
                            status = getString(R.string.metadata_status_online);
                        } else {
                            status = getString(R.string.metadata_status_offline);
                        }
                        // The stats text holds five lines: status, current and unique listeners,
                        // peak, max and bitrate, each from its own format string.
                        stats = status + lineSeparator +
                                getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        stats = "";
                    }
                    trackInfoShoutcast = stats;
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections
                    // for this dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    // A new dialog starts scrolled to the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // showDialog creates the dialog once and calls onPrepareDialog on every show,
                    // which reads the fields set above, so they must be set before this call.
                    showDialog(DIALOGID_TRACK_INFO);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Sets the mode on both this list and the service's list, saves its name under PLAYLIST_MODE
     * with a synchronous commit, and shows the message only when it is non-empty. The menu items
     * pass null to stay silent.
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

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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
     * The service is told through setRepeatMode, the local list gets the mode directly, and the
     * name is saved under REPEAT_MODE. A null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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
     * One listener serves both buttons and tells them apart by its which argument. The cancel
     * listener covers dismissal by back or by a touch outside.
     */
    private void showPermissionRationale(String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Play and pause swap places: pause shows only while playing and this list is active. Example:
     * the service plays another playlist, so isActive is false and play stays visible.
     */
    private void updatePlaybackButtons(boolean isPlaying) {
        boolean isActive = isPlaying && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isActive) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isActive) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A null url is never new. A url that equals lastBadUrl is not new either, so its stream info
     * is not fetched again.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Opens the system page where the user can let this app change system settings. The result
     * returns to onActivityResult with request code 50, which goes on to the storage step if the
     * setting was granted.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        permissionRequestType = type;
        permissionRequestTrack = trackIndex;

        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri limits the settings page to this app.
                        intent.setData(Uri.parse("package:com.ixlevan.usaflorida"));
                        startActivityForResult(intent, 50);
                        break;

                    case Dialog.BUTTON_NEGATIVE:
                    default: {
                        permissionRequestType = -1;
                        permissionRequestTrack = -1;
                        break;
                    }
                }
            }
        },
        new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                permissionRequestType = -1;
                permissionRequestTrack = -1;
            }
        });
    }

    // Brings the given playlist in line with the one held by the audio service.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no service or no new list, nothing changes and the service keeps its list.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Index matching is skipped when the service already holds the very list this
                // screen shows; the play state is still copied below.
                if (!servicePlaylist.equals(playlist)) {
                    // A service busy with a list that is not isSameAs the new one keeps its own
                    // list, and the new one is not handed over.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int serviceIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when it points at the service's current
                    // item. Otherwise that item is searched in the new list, by item first and
                    // then by uri. Example: the service plays item X at its index 3, but the new
                    // list holds X at 5, so 5 becomes the new current index.
                    if ((serviceIndex == -1)
                            || !AudioItem.areSame(servicePlaylist.getItem(serviceIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            serviceIndex = newPlaylist.indexOf(current);
                            if (serviceIndex == -1) {
                                serviceIndex = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            serviceIndex = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new list's own index unchanged.
                    if (newPlaylist.isValidIndex(serviceIndex)) {
                        newPlaylist.setCurrentIndex(serviceIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            // Also reached when the service held no playlist, and then the new list is handed over
            // as it is.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Null and empty texts show nothing.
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
     * White stands for no swatch color, so the toolbar theme's text color is used when the theme
     * defines one; any other color is used as given. The chosen color tints the play, pause and
     * stop icons and colors the title and time texts.
     */
    private void applyToolbarTheme(int titleTextColor) {
        if (titleTextColor == Color.WHITE) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                titleTextColor = themeColor;
            }
        } else {
            themeColor = titleTextColor;
        }

        accentColor = themeColor;
        int colorTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (colorTheme != 0) {
            // The accent color comes from the toolbar theme, falling back to the chosen text
            // color.
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, colorTheme), themeColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(themeColor);
        }

        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(themeColor);
        }

        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream and, for the ringtone type, that the device has telephony. Each
     * failure shows its own toast. The item, folder and type then go to SetRingtoneService.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type needs telephony; notification and alarm sounds pass
                    // on any device.
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.ixlevan.usaflorida.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.ixlevan.usaflorida.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.ixlevan.usaflorida.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    private void setTimeCurrentText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Sets the list's current index first, then hands the list to the service and sends the play
     * action with the index. If the service is not bound yet, binding the same intent makes
     * onServiceConnected refresh the screen; otherwise updateNowPlaying does it. Nothing is sent
     * when the adapter has no item at that index.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra("com.ixlevan.usaflorida.extra.TRACK_INDEX", index);
            startService(intent);

            // Dropping the title view reference makes updateNowPlaying write the new now playing
            // text, since it sets the title only while that reference is null.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    /**
     * statusText is kept with the title so it survives recreation and can be compared by the
     * receivers.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int stringId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;

            default: {
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
            }
        }

        return getString(stringId);
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventName() {
        String eventName = "Radio".toLowerCase() + "_event";
        return eventName;
    }

    /**
     * The empty playlist shell goes into the manager's static holder before the EXPAND request
     * starts, so the service finds it. The request names the four resource arrays to fill it from
     * and asks for a save afterwards. The reply comes as PLAYLIST_EXPANDED or ERROR, and the
     * refresh animation runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.ixlevan.usaflorida.Radio97962.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio97962_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio97962/radio_playlist_46";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();

        Radio97962_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILES_RES_ID", R.array.Radio97962_track_files);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio97962_track_titles);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio97962_track_descriptions);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio97962_track_types);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", "Radio97962_playlist.json");
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and otherwise swaps in the current list, then restores
     * the scroll position and runs a pending autoplay. Autoplay is consumed here only when both a
     * list and a service exist; before the service connects, onServiceConnected consumes it
     * instead.
     */
    private void setupRecyclerAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio97962);

            adapter.setCacheService(audioCacheService);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();
        if ((playlist != null) && (audioService != null)) {
            boolean doAutoPlay = false;
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isSame = playlist.isSameAs(servicePlaylist);

                // Plays only when the service is stopped, or is paused on some other
                // playlist. An ongoing playback, or a pause on this playlist, is never taken over.
                if (audioService.isStopped()) {
                    doAutoPlay = true;
                } else if (audioService.isPaused() && !isSame) {
                    doAutoPlay = true;
                }

                if (doAutoPlay) {
                    playTrack(autoPlayTrack);
                }
                // autoPlayTrack is cleared whether or not it played, and autoPlayPending just
                // below, so a later call never starts playback again.
                autoPlayTrack = -1;

            } else if (autoPlayPending) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isSame = playlist.isSameAs(servicePlaylist);

                if (audioService.isStopped()) {
                    doAutoPlay = true;
                } else if (audioService.isPaused() && !isSame) {
                    doAutoPlay = true;
                }

                if (doAutoPlay) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * The preferences file holding PLAYLIST_MODE and REPEAT_MODE; mode 0 is Context.MODE_PRIVATE.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.ixlevan.usaflorida.AudioActivity", 0);
    }

    /**
     * The mode starts as SEQUENTIAL and is returned as such, so every list built or loaded here
     * begins in SEQUENTIAL order.
     */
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

    /**
     * Reads listIndex from this activity's private preferences, 0 when absent, and scrolls the
     * list there. saveScrollPosition writes that key.
     */
    private void restoreScrollPosition() {
        int scrollPosition = 0;

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            scrollPosition = preferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollPosition);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, with the list's play
     * state and current index.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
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
     * True only when a service is bound, a list exists and the service's list isSameAs it.
     */
    private boolean isPlaylistActive() {
        boolean active = false;
        if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
            active = true;
        }
        return active;
    }

    /**
     * Before API 23 no grant was needed, so writing settings counts as allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE counts as none.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        boolean goodTelephony = manager == null
                || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return goodTelephony;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        boolean mounted = Environment.MEDIA_MOUNTED.equals(state);
        return mounted;
    }

    /**
     * If the menu item exists, its action view expands at once. Otherwise progressWhenReady stays
     * true and onCreateOptionsMenu starts the animation.
     */
    private void startRefreshAnimation() {
        boolean waiting = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            waiting = false;
        }
        progressWhenReady = waiting;
    }

    /**
     * Also clears progressWhenReady, so a menu created later does not start the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Refreshes the title, elapsed time and buttons from the service, and only while this list is
     * active. A playing service restarts the progressUpdater chain after removing any earlier
     * post, so only one chain runs at a time.
     */
    private void updateNowPlaying() {
        if ((audioService != null) && isPlaylistActive()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                setTimeCurrentText(position != -1
                                ? TimeFormatter.format(position)
                                : "0:00");
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        timeCurrentView.removeCallbacks(progressUpdater);
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            } else {
                setTimeCurrentText("0:00");
            }
            updatePlaybackButtons(audioService.isPlaying());
        }
    }

    /**
     * The list goes into the manager's static holder before the SAVE request starts, so the
     * service saves this list under the playlist file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.ixlevan.usaflorida.Radio97962.PlaylistManager.action.SAVE",
                null,
                this,
                Radio97962_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", "Radio97962_playlist.json");
        Radio97962_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Negative positions are ignored; any other row starts playing.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses the row position as its item id and the action as its group id, which
     * onContextItemSelected reads back. Without an item only the header is set; the other entries
     * follow the allowed flags.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(GROUPID_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasTelephony()) {
                menu.add(GROUPID_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(GROUPID_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(GROUPID_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(GROUPID_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio97962_activity_title);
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
        String[] parentList = getResources().getStringArray(R.array.activity_000_classes);
        return parentList;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write settings page from requestWriteSettingsPermission. With the
     * setting granted and a request pending, the flow goes on to the storage permission step; a
     * refusal drops the pending request.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestType != -1 && permissionRequestTrack != -1) {
                    requestStorageThenSetRingtone(permissionRequestType, permissionRequestTrack);
                }
            } else {
                permissionRequestType = -1;
                permissionRequestTrack = -1;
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
        if (view != null) {
            int viewId = view.getId();
            // Play hands this list to the service and plays its current index, or 0 without a
            // list. With no bound service the tap does nothing.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    int currentIndex = 0;
                    if (playlist != null) {
                        currentIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.ixlevan.usaflorida.extra.TRACK_INDEX", currentIndex);
                    intent.putExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // With this list active, previous and next go to the service. Otherwise only the
                // list's own index moves, and the rows redraw to show it.
                if (isPlaylistActive()) {
                    Intent intent = new Intent(
                            audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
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
                if (isPlaylistActive()) {
                    Intent intent = new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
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
                // The button toggles between SEQUENTIAL and SHUFFLE; any mode other than
                // SEQUENTIAL turns shuffle off.
                Playlist.ShuffleMode mode = (playlist != null) ? playlist.shuffleMode : getPlaylistMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Each tap moves the repeat mode one step, OFF to ONE_TRACK to ALL_TRACKS and back
                // to OFF, with a toast for each step.
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id holds the row position set in onCreateItemContextMenu. -1 marks an item not
        // built there, and it goes to the superclass.
        int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }

        int groupId = menuItem.getGroupId();

        switch (groupId) {
            case Radio97962.GROUPID_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // pendingTrack must be set before showDialog, since onPrepareDialog for
                        // the loading dialog starts the fetch from it.
                        pendingTrack = audioItem;
                        showDialog(DIALOGID_TRACK_INFO_LOADING);
                    }
                }
                break;

            case Radio97962.GROUPID_RINGTONE:
                // Each sound entry first needs the write settings grant, then storage. Request
                // types 1, 2 and 3 are passed on through both steps.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStorageThenSetRingtone(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;

            case Radio97962.GROUPID_NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStorageThenSetRingtone(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;

            case Radio97962.GROUPID_ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStorageThenSetRingtone(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;

            case Radio97962.GROUPID_SHARE: {
                if (shareAllowed) {
                    Intent sendIntent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // An item with neither title nor uri gives an empty text, and the
                            // share then falls back to the station name.
                            String text = buildListeningText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, StationNames.getName(this, stationId));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            }

            default:
                // The cache actions sit in a nested switch; any group unknown to it goes to the
                // superclass.
                switch (groupId) {
                    case Radio97962.GROUPID_CACHE_DELETE: {
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(position);
                            if (item != null) {
                                // With the cache service bound the entry is deleted directly;
                                // otherwise the service is started with a DELETE intent naming the
                                // uri.
                                if (audioCacheService != null) {
                                    audioCacheService.deleteEntry(item.uri);
                                } else {
                                    Intent startCacheIntent = new Intent(
                                            "com.ixlevan.usaflorida.AudioCache.action.DELETE",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    startCacheIntent.putExtra("com.ixlevan.usaflorida.extra.FROM_URI", item.uri);
                                    startService(startCacheIntent);
                                }
                            }
                        }
                        break;
                    }

                    case Radio97962.GROUPID_CACHE_DOWNLOAD: {
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(position);
                            // Only remote tracks that are not live streams can be downloaded.
                            if ((item != null) && item.isRemote() && !item.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(item.uri);
                                } else {
                                    Intent startCacheIntent = new Intent(
                                            "com.ixlevan.usaflorida.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    startCacheIntent.putExtra("com.ixlevan.usaflorida.extra.FROM_URI", item.uri);
                                    startCacheIntent.putExtra("com.ixlevan.usaflorida.extra.AUTOPLAY", false);
                                    startService(startCacheIntent);
                                }
                            }
                        }
                        break;
                    }

                    case Radio97962.GROUPID_CACHE_DOWNLOAD_AND_PLAY: {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if ((audioItem != null) && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                // Two request codes from IdGenerator keep the load and play
                                // PendingIntents apart from each other and from earlier ones, so
                                // neither replaces another.
                                int requestCode = IdGenerator.next();

                                Playlist currentPlaylist = playlist;
                                String title = audioItem.title;
                                // The play intent carries the row index, the player type, the
                                // playlist id, the manager's action prefix and the title, plus a
                                // pending intent that loads the saved playlist file.
                                Intent playIntent = new Intent(
                                        "com.ixlevan.usaflorida.audio.action.PLAY",
                                        null,
                                        this,
                                        AudioService.class);
                                playIntent.putExtra("com.ixlevan.usaflorida.extra.TRACK_INDEX", position);
                                playIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 3);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                playIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYLIST_MANAGER_PREFIX",
                                        Radio97962_PlaylistManager.getActionPrefix());
                                if ((title != null) && !title.isEmpty()) {
                                    playIntent.putExtra("com.ixlevan.usaflorida.extra.TITLE", title);
                                }
                                Intent loadIntent = Radio97962_PlaylistManager.createLoadIntent(this,
                                        "Radio97962_playlist.json");
                                playIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                                PendingIntent autoplayIntent = PendingIntent.getService(
                                        this,
                                        requestCode,
                                        playIntent,
                                        0);
                                if (autoplayIntent != null) {
                                    // The uri and the play PendingIntent go to the cache service
                                    // directly when it is bound, or in a DOWNLOAD intent with
                                    // AUTOPLAY true otherwise.
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(audioItem.uri, false,
                                                true, autoplayIntent);
                                    } else {
                                        Intent downloadIntent = new Intent(
                                                "com.ixlevan.usaflorida.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                        downloadIntent.putExtra("com.ixlevan.usaflorida.extra.FROM_URI",
                                                audioItem.uri);
                                        downloadIntent.putExtra("com.ixlevan.usaflorida.extra.AUTOPLAY",
                                                true);
                                        downloadIntent.putExtra(
                                                "com.ixlevan.usaflorida.extra.AUTOPLAY_INTENT",
                                                autoplayIntent);
                                        startService(downloadIntent);
                                    }

                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    }

                    case Radio97962.GROUPID_CACHE_CANCEL_DOWNLOAD: {
                        // Cancelling needs a bound cache service; without one this action does
                        // nothing.
                        if ((playlist != null) && (audioCacheService != null)) {
                            AudioItem item = playlist.getItem(position);
                            if (item != null) {
                                audioCacheService.cancelDownload(item.uri);
                            }
                        }
                        break;
                    }

                    case Radio97962.GROUPID_CACHE_PAUSE: {
                        // Pause, and stop below, act only on the row that is the current item of
                        // the active list.
                        if ((playlist != null) && (audioService != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            Intent startIntent = new Intent(
                                    audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(startIntent);
                        }
                        break;
                    }

                    case Radio97962.GROUPID_CACHE_PLAY:
                    case Radio97962.GROUPID_CACHE_PLAY_FILE:
                        playTrack(position);

                        getEventName();
                        getActivityTitleForAnalytics();
                        break;

                    case Radio97962.GROUPID_CACHE_STOP: {
                        if ((playlist != null) && (audioService != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            Intent startIntent = new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(startIntent);
                        }
                        break;
                    }

                    case Radio97962.GROUPID_CACHE_UNPIN: {
                        if ((playlist != null) && (audioService != null)) {
                            boolean didUpdate = false;

                            // For the playing row the service is reset before its cache entry is
                            // zeroed; for other rows only the entry changes. Without a cache
                            // service only the playing row's reset happens, and the list redraws
                            // only after a change.
                            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                audioService.reset();

                                if (audioCacheService != null) {
                                    String cacheKey = playlist.getUri(position);
                                    audioCacheService.setEntryInt(cacheKey, 0);
                                }
                                didUpdate = true;
                            } else if (audioCacheService != null) {
                                String cacheKey = playlist.getUri(position);
                                audioCacheService.setEntryInt(cacheKey, 0);
                                didUpdate = true;
                            }

                            if (didUpdate) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    }

                    default: {
                        return super.onContextItemSelected(menuItem);
                    }
                }
                break;
        }

        return true;
    }

    /**
     * Order here: broadcast manager, controls layout, button listeners, list view, saved state,
     * launch extras, playlist setup, then display and theme.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio97962_activity_title);
        // The controls stub is filled with the radio controls layout; NO_ID keeps that layout's
        // own id on the inflated view.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View mainView = controlsStub.inflate();
            if (mainView == null) {
                controlsStub.setVisibility(View.GONE);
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

        // setHasFixedSize tells RecyclerView that content changes do not resize it. Every row
        // handler reaches the list through this view.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1) {
            stationId = StationNames.getDefaultId(this);
        }

        boolean havePendingInfo = false;
        // A recreated activity restores the track info dialog data, the title and the refresh and
        // expand flags. A saved pendingTrack means a fetch was under way.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                havePendingInfo = true;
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

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean isFromNotification = false;
        if (intent != null) {
            // AutoPlayTrack is honored only on first creation, so a rotation does not restart the
            // track.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            isFromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // A fresh launch autoplays track 0 unless it came from a notification; an AutoPlayTrack
        // index takes its place when given.
        if (savedInstanceState != null || isFromNotification) {
            autoPlayPending = false;
        } else {
            autoPlayPending = true;
        }

        // While the manager is busy loading or expanding, no new request is made; its broadcast
        // will deliver the list.
        if (!Radio97962_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio97962_track_types,
                    R.array.Radio97962_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is one day, so a cached list up to a day old is accepted. A track
                // info dialog to restore sends 0 instead.
                long maxAge = showingTrackInfo || havePendingInfo ? 0L : 86400000L;
                loadPlaylistFromCache(maxAge);
            } else {
                // A list that needs no expanding is built straight from the resource arrays and
                // shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio97962/radio_playlist_46";
                Playlist.PlaylistExpander builderWithResources = builder.addTracks(this, R.array.Radio97962_track_files,
                        R.array.Radio97962_track_titles,
                        R.array.Radio97962_track_descriptions, R.array.Radio97962_track_types);
                builderWithResources.source = Playlist.PlaylistSource.AUTOMATIC;
                builderWithResources.shuffleMode = getPlaylistMode();
                builderWithResources.repeatMode = Playlist.RepeatMode.OFF;
                builderWithResources.ownerClassName = getClass().getName();

                playlist = builderWithResources.build();
                setupRecyclerAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio97962_track_types, R.array.Radio97962_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion in progress keeps the refresh animation on until its reply arrives.
            if (Radio97962_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }

        // White asks applyToolbarTheme to use the toolbar theme's text color until
        // onToolbarSwatchReady supplies one.
        applyToolbarTheme(Color.WHITE);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOGID_TRACK_INFO_LOADING: {
                ProgressDialog dialog = new ProgressDialog(this);

                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling stops the fetch and clears the pending item, but only when a task is
                // running.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOGID_TRACK_INFO_LOADING);
                        }
                    }
                });

                return dialog;
            }

            case DIALOGID_TRACK_INFO: {
                // The view is kept so onPrepareDialog and onSaveInstanceState can reach it.
                // Closing the dialog by OK or by cancel clears showingTrackInfo.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        });

                AlertDialog alertDialog = alertDialogBuilder.create();
                return alertDialog;
            }
        }

        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (!shareMenuVisible) {
            menu.removeItem(R.id.share);
        } else {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        // The refresh item is kept only when needRefreshAction is set, and a refresh animation
        // requested earlier starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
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

    @Override
    public void onDestroy() {
        // A running info task is cancelled and the pending item dropped before the service
        // reference is cleared.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrack = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemHandled;

        switch (item.getItemId()) {
            // This menu item answers with the no_current_track toast in every case.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                itemHandled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before the list is rebuilt by expanding.
                saveScrollPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                itemHandled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    itemHandled = true;
                    break;
                }
                itemHandled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    itemHandled = true;
                    break;
                }
                itemHandled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    itemHandled = true;
                    break;
                }
                itemHandled = false;
                break;

            case R.id.share:
                // Example: the service plays "Song" from remote uri U, giving the listening_to
                // text for "Song", a space and U. Without a service track the list's current item
                // is used, and with neither, the station name.
                String textToShare = "";

                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0)
                            && !title.equals(getString(R.string.no_track))) {
                        textToShare = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isRemote()) {
                        if (textToShare.length() > 0) {
                            textToShare = textToShare + " ";
                        }
                        textToShare = textToShare + currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    textToShare = buildListeningText(playlist.getCurrentItem());
                }

                if (textToShare.length() == 0) {
                    textToShare = getString(R.string.listening_to,
                            StationNames.getName(this, stationId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
                startActivity(sendIntent);
                itemHandled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // The shuffle items return false, so the superclass also sees them.
                itemHandled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                itemHandled = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                itemHandled = true;
                break;

            default:
                itemHandled = false;
                break;
        }

        return itemHandled ? true : super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position and play state are saved each time the screen leaves the foreground.
        saveScrollPosition();

        configurationRetained = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOGID_TRACK_INFO: {
                // Sections are filled only while showingTrackInfo is set and the view exists. A
                // missing title shows track_has_no_title.
                if ((showingTrackInfo) && (trackInfoView != null)) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        String title = trackInfoTitle;
                        if ((title == null) || (title.length() == 0)) {
                            title = getString(R.string.track_has_no_title);
                        }
                        titleView.setText(title);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // All five sections follow one rule: heading, line and text are visible with a
                    // non-empty field and gone otherwise.
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new text is laid out.
                                // trackInfoScrollY is 0 for new info, or the saved offset after
                                // recreation.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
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
            }

            case DIALOGID_TRACK_INFO_LOADING:
                // The loading dialog starts the fetch for pendingTrack. Live streams use
                // StreamInfoTask unless their url equals lastBadUrl, assets use AssetMetadataTask
                // on an opened file descriptor, and other items use StreamMetadataTask on the uri.
                if (pendingTrack != null) {
                    AudioItem item = pendingTrack;
                    // Live streams are queried only when their url is not lastBadUrl. Otherwise
                    // the dialog shows with empty stream info.
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingTrack = item;
                            Radio97962StreamInfoListener streamInfoListener = new Radio97962StreamInfoListener(this, item);
                            StreamInfoTask streamInfoTask = new StreamInfoTask(streamInfoListener);
                            metadataTask = streamInfoTask;

                            String[] streamArgs = new String[1];
                            streamArgs[0] = item.uri;
                            streamInfoTask.execute(streamArgs);
                        } else {
                            // A url equal to lastBadUrl skips the fetch and shows the dialog with
                            // empty stream info at once.
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        pendingTrack = item;

                        Radio97962TrackInfoCallback fileInfoListener = new Radio97962TrackInfoCallback(this, item);
                        if (item.isAsset()) {
                            AssetMetadataTask assetInfoTask = new AssetMetadataTask(fileInfoListener);
                            metadataTask = assetInfoTask;

                            try {
                                String uri = item.uri;
                                String folder = (playlist != null) ? playlist.folder : null;
                                String fullName;
                                // The asset path joins folder and uri: folder "music" and uri
                                // "a.mp3" give "music/a.mp3". A null or empty folder leaves the
                                // uri as is.
                                if (folder != null && !"".equals(folder)) {
                                    fullName = folder + "/" + uri;
                                } else {
                                    fullName = uri;
                                }

                                AssetFileDescriptor[] assetArgs = new AssetFileDescriptor[1];
                                assetArgs[0] = getAssets().openFd(fullName);
                                assetInfoTask.execute(assetArgs);
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                metadataTask = null;
                                pendingTrack = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Radio97962ShowInfoRunnable(this, item));
                                }
                            }
                        } else {
                            StreamMetadataTask fileInfoTask = new StreamMetadataTask(fileInfoListener);
                            metadataTask = fileInfoTask;

                            String[] fileArgs = new String[1];
                            fileArgs[0] = item.uri;
                            fileInfoTask.execute(fileArgs);
                        }
                    }
                } else {
                    // A loading dialog prepared with no pending item posts Radio97962ErrorRunnable
                    // to the main thread.
                    if (uiHandler != null) {
                        uiHandler.post(new Radio97962ErrorRunnable(this));
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Codes 1, 2 and 3 match the request types from the context menu and map to ringtone types
        // 1, 2 and 4. An empty result array counts as refused.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending request is cleared whatever the answer was.
        permissionRequestType = -1;
        permissionRequestTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are refreshed on return: an EXPANDED status re-expands, and a
        // SAVED one reloads the file if it is at most a day old.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio97962_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 86400000L;
                loadPlaylistFromCache(maxAge);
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
     * Marks a configuration change; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configurationRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is saved only when present, so onCreate can tell whether a fetch was
        // under way.
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }

        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows; otherwise no offset
        // is saved and onCreate reads 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View sv = trackInfoView.findViewById(R.id.scrollview);
                if (sv != null) {
                    trackInfoScrollY = sv.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binding is skipped while bound or while a bind is pending. The START action with player
        // type 3 creates the service if needed.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent(
                    "com.ixlevan.usaflorida.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            // cacheBound takes bindService's result, so a failed bind is tried again on the next
            // start.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null, and onStop unregisters and
        // nulls it, so a start never registers one twice.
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

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlevan.usaflorida.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ixlevan.usaflorida.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlevan.usaflorida.Radio97962.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ixlevan.usaflorida.Radio97962.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ixlevan.usaflorida.Radio97962.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ixlevan.usaflorida.Radio97962.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ixlevan.usaflorida.Radio97962.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Updates from the service reference if one is still held; onServiceConnected updates
        // again once the bind completes.
        updateNowPlaying();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable list is saved on stop unless the manager is already saving or expanding.
        if (playlistExpandable) {
            if (!Radio97962_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // The sync is cancelled before the cache service is unbound, so its result never redraws a
        // stopped screen.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A pending bind is unbound too. serviceBinding is reset together with serviceBound, so the
        // next onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Blinking and the progress chain stop with the screen; updateNowPlaying or the next
        // broadcast restarts them.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }

        // Dropping the view references makes the next updates look them up again, and a null
        // trackTitleView also makes updateNowPlaying rewrite the title.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int titleTextColor, int bodyTextColor) {
        // A white title color means no swatch color, so the controls keep their background; any
        // other color paints the music controls bar. The body text color then tints the controls.
        if (titleTextColor != Color.WHITE) {
            toolbarColor = titleTextColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(bodyTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOGID_TRACK_INFO_LOADING = 3;
    private static final int DIALOGID_TRACK_INFO = 2;

    /**
     * Context menu group ids pick the action in onContextItemSelected, while the item id carries
     * the row position. The cache group ids are handled in its nested switch.
     */
    private static final int GROUPID_SHARE = 4;

    private static final int GROUPID_ALARM = 3;

    private static final int GROUPID_NOTIFICATION = 2;

    private static final int GROUPID_RINGTONE = 1;

    private static final int GROUPID_TRACK_INFO = 6;

    private static final int GROUPID_CACHE_DOWNLOAD_AND_PLAY = 11;

    private static final int GROUPID_CACHE_DOWNLOAD = 12;

    private static final int GROUPID_CACHE_CANCEL_DOWNLOAD = 13;

    private static final int GROUPID_CACHE_PLAY_FILE = 14;

    private static final int GROUPID_CACHE_PLAY = 15;

    private static final int GROUPID_CACHE_PAUSE = 16;

    private static final int GROUPID_CACHE_STOP = 17;

    private static final int GROUPID_CACHE_UNPIN = 18;

    private static final int GROUPID_CACHE_DELETE = 19;
}

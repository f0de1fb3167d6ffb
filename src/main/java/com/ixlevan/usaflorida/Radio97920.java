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
 * Audio activity
 *
 */

public class Radio97920 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Each of these flags gates two things under the same condition: the matching entry that
     * onCreateItemContextMenu adds, and the matching case in onContextItemSelected. An action is
     * therefore both offered and carried out under one rule. The ringtone entry is offered only
     * when hasPhoneService() is also true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Read only by onCreateOptionsMenu. When true, the share item is pinned to the toolbar with
     * its icon; when false, the item is removed from the menu.
     */
    private boolean showShareAction = true;
    /**
     * Created together with the activity, so it posts to the thread that built it. showTrackInfo
     * and the asset error path in onPrepareDialog use it to run dialog work after a background
     * fetch reports back.
     */
    private final Handler handler = new Handler();
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * Text and scroll offset for the track info dialog (id 2). showTrackInfo fills these fields
     * and onPrepareDialog reads them. onSaveInstanceState and onCreate carry them across
     * recreation, so a reopened dialog shows the same content at the same scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched behind progress dialog 3. It is saved as a parcelable. A
     * non-null value on restore tells onCreate that a fetch was in flight, and onCreate then asks
     * the playlist manager for a load with a zero maximum age.
     */
    AudioItem pendingTrack;
    /**
     * The running fetch. Cancelling the progress dialog or destroying the activity cancels it, and
     * showTrackInfo clears it once a result arrives.
     */
    TrackInfoTask infoTask;
    /**
     * Volatile so that writes from other threads are visible here. isDifferentBadUrl compares a
     * URL against this value, and onPrepareDialog skips the network fetch for a live stream whose
     * URL equals it.
     */
    volatile String lastBadUrl;
    private View trackInfoView;
    private boolean timeVisible = false;
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It is consumed
     * once, by playerConnection or by refreshPlaylistAdapter, whichever first finds both the
     * playlist and the service ready. It is reset to -1 after use.
     */
    private int autoPlayTrack = -1;
    /**
     * playlistExpandable means the list comes through the playlist manager service rather than
     * being built inline. autoPlayOnStart asks for track 0 on a fresh launch. retainingConfig is
     * set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean playlistExpandable, autoPlayOnStart, retainingConfig;
    /**
     * Pending ringtone request carried across permission round trips. The code is 1 for ringtone,
     * 2 for notification sound and 3 for alarm sound, and the index is the playlist position. Both
     * are -1 when nothing is pending. They are reset on every denial, cancel or completion.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    private MenuItem refreshItem;
    /**
     * refreshPending records a request to show refresh progress made before the refresh menu item
     * existed, so onCreateOptionsMenu can replay it. needRefresh decides whether that item stays
     * in the menu at all.
     */
    private boolean refreshPending, needRefresh;
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheLoadState cacheLoadState;
    private ImageButton playButton, pauseButton, stopButton;
    private SeekBar seekBar;
    private TextView trackTitleView, currentTimeView;
    int stationId = -1;
    /**
     * Each tick flips the current-time label between visible and hidden, so the time blinks while
     * playback is paused. The audio receiver starts it on Paused. It stops it on the other states
     * and sets the label back to visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {

            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                // Toggled after the visibility is applied, so the next tick shows the opposite of
                // this one.
                timeVisible = !timeVisible;
            }
        }
    });
    private LocalBroadcastManager localBroadcastManager;
    /**
     * At most one sync runs at a time. Each STATE_CHANGED broadcast cancels the previous task
     * before starting a new one, and onStop cancels whatever is left.
     */
    private Radio97920.CacheSyncTask cacheSyncTask;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Last text passed to setTrackTitle. It is saved in the instance state so the title survives
     * rotation. The audio receiver compares it with the no_track string to decide whether a stop
     * should blank the title.
     */
    private String statusText;
    private static boolean enabled = true;
    /**
     * Static, so every instance of this screen shares one checker. isParentReachable asks it with
     * the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private int toolbarColor;
    /**
     * serviceBound becomes true in onServiceConnected, while serviceBinding becomes true as soon
     * as bindService is called. Checking both keeps onStart from binding twice while a connection
     * is still pending. It also lets onStop unbind a binding that never connected.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to ServiceBinder and the service is read from its serviceRef.
            // get() can yield null, which the null checks below and in updatePlaybackUi allow for.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Refreshes the title, time and buttons as soon as the service is reachable, before
            // any playlist syncing.
            updatePlaybackUi();

            // Reconnecting while the service is paused on this same list restarts the blinking
            // time display.
            if (audioService != null && isPlaylistPlaying() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A non-empty service list that matches ours replaces our instance. The activity
                // and the service then share one object, carrying the service's current index and
                // state. A non-empty service list that does not match is left alone, and ours
                // stays separate.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // The service has no list or an empty one, so it is given ours. playerType and
                    // auto-play are set the same way as in the matching branch.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // An explicit "AutoPlayTrack" from the launching intent wins over autoPlayOnStart.
                // Either starts only when the service is stopped, or paused on a different list.
                // Both are cleared so a later reconnect does not start playback again.
                boolean mayStart = audioService.isStopped() ||
                        (audioService.isPaused() && !playlist.isSameAs(servicePlaylist));

                // Worked case: launched with AutoPlayTrack 2 while the service is stopped,
                // mayStart is true and track 2 plays. The return then skips the autoPlayOnStart
                // branch entirely.
                if (autoPlayTrack >= 0) {
                    if (mayStart) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                    return;
                }

                if (autoPlayOnStart) {
                    if (mayStart) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // After a disconnect, every handler that checks audioService falls back to its
            // no-service path until a new connection arrives.
            serviceBound = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Points the cache service at a shared current file and starts loading this screen's
            // own cache file in the background. It then hands the service to the adapter so the
            // rows can reflect cache state.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadInBackground("Radio97920_cache.dat");

            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();

            if (adapter != null) {
                adapter.setCacheService(cacheService);
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Drops the cache service from both the activity and the adapter, so neither calls
            // into a connection that is gone.
            cacheLoadState = null;
            cacheService = null;

            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();

            if (adapter != null) {
                adapter.setCacheService(null);
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the system's write settings screen
        if (requestCode == 50) {
            // Request code 50 comes from requestWriteSettingsPermission. The outcome is taken from
            // canWriteSettings() rather than from resultCode. If access was granted and a ringtone
            // request is parked, the chain moves on to the storage permission step. Otherwise the
            // parked request is dropped.
            if (canWriteSettings()) {
                if (permissionRequestCode != -1  && pendingTrackIndex != -1) {
                    checkStoragePermissionThenSet(permissionRequestCode, pendingTrackIndex);
                }
            }
            else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        // Every request code, including 50, is also passed to the base activity.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        Intent intent;
        // The clicked view's id chooses the action. Play, pause and stop need a connected service
        // and do nothing without one.
        int id = v.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands this list to the service first, so the service plays our list even if
                // it was on another one. The start intent carries the list's current index, or 0
                // when there is no list.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.ixlevan.usaflorida.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                intent.putExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 3);

                // The action is delivered through startService, not the binding. A started service
                // keeps running after onStop unbinds.
                startService(intent);

                // Event name and title for analytics
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            // When the service is on this list, the service moves to the previous track itself.
            // Otherwise only the local cursor moves, and the list is redrawn so the highlighted
            // row follows; no playback starts.
            if (isPlaylistPlaying()) {
                intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = playlistView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isPlaylistPlaying()) {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                // Same split as for previous: with the service elsewhere, the local cursor
                // advances with a MANUAL reason and nothing plays.
                playlist.next(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = playlistView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Toggles between the two shuffle modes. With no playlist, the current mode comes from
            // getPlaylistMode().
            Playlist.ShuffleMode shuffleMode = (playlist != null ? playlist.shuffleMode : getPlaylistMode());

            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing list or mode
            // counts as OFF, so the first tap selects ONE_TRACK.
            Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null ?
                    playlist.repeatMode : Playlist.RepeatMode.OFF);

            switch (repeatMode) {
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // onCreateItemContextMenu creates the entries with the action as group id and the playlist
        // position as item id, so itemId here is a track index. An item id of -1 goes to the base
        // class untouched.
        int itemId = item.getItemId();

        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        Intent intent;
        AudioItem selectedItem;

        switch (groupId) {
            // The three ringtone-style cases share one chain. Without write-settings access, the
            // user is asked for it first and the answer returns in onActivityResult. With it, the
            // storage permission is checked, and only then does setTrackAsRingtone run. The group
            // id doubles as the request code for the whole chain.
            case 1: // Ringtone
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        checkStoragePermissionThenSet(1, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;

            case 2: // Notification sound
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        checkStoragePermissionThenSet(2, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;

            case 3: // Alarm sound
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        checkStoragePermissionThenSet(3, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;

            case 4: // Share
                // Shares the item's formatted now-playing text. When that text is empty, a
                // "listening to" line with the station name is sent instead.
                if (shareAllowed) {
                    intent = null;

                    if (playlist != null) {
                        selectedItem = playlist.getItem(itemId);

                        if (selectedItem != null) {
                            String text = buildNowPlayingText(selectedItem);

                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, StationNames.getName(this, stationId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case 6: // Track info
                if (this.playlist != null) {
                    selectedItem = playlist.getItem(itemId);

                    if (selectedItem != null) {
                        // Only records the item and shows progress dialog 3. The fetch itself
                        // starts in onPrepareDialog, so a recreated activity can restart it from
                        // the saved pendingTrack.
                        pendingTrack = selectedItem;

                        showDialog(3);
                    }
                }
                break;

            case 11: // Download and play when ready
                if (playlist != null) {
                    selectedItem = playlist.getItem(itemId);

                    // Only remote, non-live items are downloaded. The play intent built here is
                    // wrapped in a PendingIntent handed to the cache service. It targets
                    // AudioService on this track and carries the playlist id, the manager prefix,
                    // the title, and a nested PendingIntent that loads the playlist file.
                    if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator. The two
                        // created here therefore differ from each other and from those of earlier
                        // downloads, and none replaces another.
                        int requestId = IdGenerator.next();
                        Playlist parentList = playlist;
                        String title = selectedItem.title;
                        Intent playIntent = new Intent("com.ixlevan.usaflorida.audio.action.PLAY", null, this, AudioService.class);

                        playIntent.putExtra("com.ixlevan.usaflorida.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 3);

                        if (parentList != null) {
                            playIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYLIST_ID", parentList.id);
                        }

                        playIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio97920_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.ixlevan.usaflorida.extra.TITLE", title);
                        }

                        Intent loadPlaylistIntent = Radio97920_PlaylistManager.createLoadIntent(this, "Radio97920_playlist.json");
                        playIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);

                        if (pendingIntent != null) {
                            // A bound cache service takes the download directly. Otherwise the
                            // service is started with a DOWNLOAD intent carrying the same URI and
                            // PendingIntent, with AUTOPLAY set to true.
                            if (cacheService != null) {
                                cacheService.startDownload(selectedItem.uri, false, true, pendingIntent);
                            }
                            else {
                                intent = new Intent("com.ixlevan.usaflorida.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixlevan.usaflorida.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.ixlevan.usaflorida.extra.AUTOPLAY", true);
                                intent.putExtra("com.ixlevan.usaflorida.extra.AUTOPLAY_INTENT", pendingIntent);

                                startService(intent);
                            }

                            // Event name and title for analytics
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12: // Download
                if (this.playlist != null) {
                    selectedItem = playlist.getItem(itemId);

                    if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
                        // Download without auto-play. When the cache service is not bound, it is
                        // started with the AUTOPLAY extra set to false.
                        if (cacheService == null) {
                            intent = new Intent("com.ixlevan.usaflorida.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlevan.usaflorida.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.ixlevan.usaflorida.extra.AUTOPLAY", false);

                            startService(intent);
                        }
                        else {
                            cacheService.download(selectedItem.uri);
                        }
                    }
                }
                break;

            case 13: // Cancel download
                // Cancelling needs a bound cache service; without one, nothing happens.
                if (this.playlist != null && cacheService != null) {
                    selectedItem = playlist.getItem(itemId);

                    if (selectedItem != null) {
                        cacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;

            case 14:
            case 15: // Play
                // Groups 14 and 15 both start playback of the chosen index.
                playTrack(itemId);

                // Event name and title for analytics
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 16: // Pause
                // Pause and stop act only when the service is on this list and the chosen row is
                // its current track. Picking any other row does nothing.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 17: // Stop
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 18: // Clear resume point
                // If the chosen row is the service's current track, the service is reset and the
                // cache entry's integer is set to 0. For any other row only the cache entry
                // changes, and that requires the cache service. The list redraws only when
                // something changed.
                if (audioService != null && playlist != null) {
                    boolean listChanged = false;

                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.reset();

                        if (cacheService != null) {
                            cacheService.setEntryInt(playlist.getUri(itemId), 0);
                        }

                        listChanged = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setEntryInt(playlist.getUri(itemId), 0);

                        listChanged = true;
                    }

                    if (listChanged) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19: // Delete cached file
                if (this.playlist != null) {
                    selectedItem = playlist.getItem(itemId);

                    if (selectedItem != null) {
                        if (cacheService == null) {
                            intent = new Intent("com.ixlevan.usaflorida.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlevan.usaflorida.extra.FROM_URI", selectedItem.uri);

                            startService(intent);
                        }
                        else {
                            cacheService.deleteEntry(selectedItem.uri);
                        }
                    }
                }
                break;

            default:
                // Unknown groups go to the base class. Every handled group returns true, even when
                // its gate flag blocked the action.
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // After the base setup, this inflates the controls, wires the buttons, prepares the list,
        // restores saved state and settles auto-play. It then obtains the playlist by one of three
        // paths before applying the audio stream, the ad and the colors.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio97920_activity_title);

        // The stub is swapped for the radio controls layout. setInflatedId(NO_ID) lets the
        // inflated view keep the id from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();

            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        stopButton = (ImageButton) findViewById(R.id.stop);

        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The recycler view is required: it is used without a null check here and in several
        // handlers.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        playlistView.setLayoutManager(layoutManager);

        // stationId names the station in share text when no track text is available.
        if (stationId == -1) {
            stationId = StationNames.getDefaultId(this);
        }

        boolean startingTrackInfo = false;

        // Restores the fields written in onSaveInstanceState. A restored pendingTrack marks an
        // interrupted track info fetch, and a restored status text is put back on the title at
        // once.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrack != null) {
                startingTrackInfo = true;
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

            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();

        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play happens only on a fresh launch that did not come from a notification. Example:
        // opened from a notification with AutoPlayTrack 3, autoPlayOnStart is false and
        // autoPlayTrack is reset to -1, so nothing starts.
        autoPlayOnStart = (savedInstanceState == null && !fromNotification);

        if (!autoPlayOnStart) {
            autoPlayTrack = -1;
        }

        // While the manager service is already loading or expanding, no new request is made. An
        // expansion in progress only restarts the refresh spinner.
        boolean isLoadingOrExpanding = Radio97920_PlaylistManager.isLoadingOrExpanding(this);

        if (!isLoadingOrExpanding) {
            // Expandable lists are requested from the manager with a maximum age. That age is
            // 86400000 ms (24 hours) normally, or 0 when the track info dialog is showing or was
            // being fetched.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio97920_track_types,
                    R.array.Radio97920_track_files);

            if (playlistExpandable) {
                needRefresh = true;
                long freshnessCheck;

                if (!showingTrackInfo && !startingTrackInfo) {
                    freshnessCheck = 86400000L;
                }
                else {
                    freshnessCheck = 0L;
                }

                requestPlaylistLoad(freshnessCheck);
            }
            else {
                // Non-expandable lists are built directly from the resource arrays and attached to
                // the adapter here, with the shuffle mode from getPlaylistMode() and repeat set to
                // OFF.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.path = "Radio97920/radio_playlist_7";
                expander = expander.addTracks(this, R.array.Radio97920_track_files,
                        R.array.Radio97920_track_titles, R.array.Radio97920_track_descriptions, R.array.Radio97920_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();

                playlist = expander.build();
                refreshPlaylistAdapter();
            }
        }
        else {
            // Only a fresh start recomputes expandability. After recreation, the restored flags
            // are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio97920_track_types,
                        R.array.Radio97920_track_files);
                needRefresh = playlistExpandable;
            }

            if (Radio97920_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adContainer);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyToolbarColors take the primary color from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Builds "title (artist, album, year)" with only the parts present, adds the file name when
     * the item asks for it, and wraps a non-empty result in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem selectedItem) {
        String text = "";

        if (selectedItem != null) {
            String itemTitle = selectedItem.title;

            if (itemTitle != null && itemTitle.length() > 0) {
                String itemAlbum = selectedItem.album;
                String itemArtist = selectedItem.artist;
                String itemYear = selectedItem.year;
                boolean hasArtist = (itemArtist != null && itemArtist.length() > 0);
                boolean hasAlbum = (itemAlbum != null && itemAlbum.length() > 0);
                boolean hasYear = (itemYear != null && itemYear.length() > 0);

                // Worked example: title "Song", artist "A", no album and year "1999" give "Song
                // (A, 1999)". With only an album "B" the result is "Song (B)". With none of the
                // three it is just "Song".
                if (hasArtist || hasAlbum || hasYear) {
                    text = itemTitle + " (";

                    if (hasArtist) {
                        text = text + itemArtist;

                        if (hasAlbum) {
                            text = text + ", " + itemAlbum;
                        }

                        if (hasYear) {
                            text = text + ", " + itemYear;
                        }
                    }
                    else if (hasAlbum) {
                        text = text + itemAlbum;

                        if (hasYear) {
                            text = text + ", " + itemYear;
                        }
                    }
                    else if (hasYear) {
                        text = text + itemYear;
                    }

                    text = text + ")";
                }
                else {
                    text = itemTitle;
                }

                // A remote item also gets its URI appended after a space.
                if (selectedItem.isRemote()) {
                    text = (text.length() > 0 ? text + " " : text) + selectedItem.uri;
                }
            }
            else {
                // Without a title, the URI alone is used, whether or not the item is remote.
                itemTitle = selectedItem.uri;

                if (itemTitle != null && itemTitle.length() > 0) {
                    text = selectedItem.uri;
                }
            }
        }

        // Only a non-empty result is wrapped, so callers can test for an empty string and choose
        // their own fallback.
        if (text.length() > 0) {
            text = getString(R.string.listening_to, text);
        }
        return text;
    }

    private void checkStoragePermissionThenSet(int requestCode, int trackIndex) {
        // Setting a ringtone needs permission to write to external storage
        permissionRequestCode = requestCode;
        // Both values are stored before any prompt because the answer arrives later, in
        // onRequestPermissionsResult, which reads pendingTrackIndex back.
        pendingTrackIndex = trackIndex;

        // There are three outcomes. If not granted and a rationale is due, a confirm dialog comes
        // first. If not granted otherwise, the request is made at once. If granted, the sound is
        // set straight away. The request code passed to the system is the same 1, 2 or 3.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // OK and Cancel share this listener, so which tells them apart. Anything
                        // but OK drops the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                // User chose not to grant the permission, so do nothing
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                // User wants the permission, so request it
                                ActivityCompat.requestPermissions(Radio97920.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;

                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // Maps the request code to the RingtoneManager type. Unknown codes set nothing but
            // still clear the pending state below.
            switch (requestCode) {
                case 1:
                    setTrackAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setTrackAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setTrackAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void requestPlaylistLoad(long maxAgeMillis) {
        // Sends the playlist file name and a maximum age to the manager service.
        // PlaylistManagerReceiver handles the loaded and not-loaded broadcasts it listens for.
        Intent intent = new Intent("com.ixlevan.usaflorida.Radio97920.PlaylistManager.action.LOAD", null,
                this, Radio97920_PlaylistManager.class);

        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", "Radio97920_playlist.json");
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        // The task and the pending item are cleared first. A later progress-dialog cancel then
        // finds no task and does nothing, and a save no longer records a fetch in flight. The
        // dialog work is posted to the handler, so it runs on the handler's thread whichever
        // thread reported the result.
        infoTask = null;
        pendingTrack = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {

                    removeDialog(3);

                    String shoutcastInfo = "";

                    // trackInfo is compared by reference with TrackInfo2.empty(). Either that
                    // marker or null gives a title-only dialog with no stream section.
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        String newLine = System.getProperty("line.separator");

                        // With a song title, the dialog title becomes the item title, a blank
                        // line, then the song title; otherwise it is just the item title.
                        trackInfoTitle = (trackInfo.getSongTitle().length() > 0 ? item.title + newLine + newLine + trackInfo.getSongTitle() : item.title);
                        // The stream section lists online status, current and unique listeners,
                        // peak listeners, maximum listeners and bitrate, one per line, with no
                        // separator after the last line.
                        shoutcastInfo = getString(trackInfo.online != 0 ? R.string.metadata_status_online :
                                R.string.metadata_status_offline) + newLine;
                        shoutcastInfo += getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) +
                                newLine;
                        shoutcastInfo += getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + newLine;
                        shoutcastInfo += getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + newLine;
                        shoutcastInfo += getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are cleared, so onPrepareDialog hides those rows for
                    // every fetched result.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);

                    isDifferentBadUrl(item.uri);
                }
            });
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // The mode is applied to both this list and the service's list, because they can be
        // separate objects. The mode name is then stored under PLAYLIST_MODE, and commit() writes
        // synchronously.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        if (audioService != null) {
            Playlist list = audioService.getPlaylist();

            if (list != null) {
                list.shuffleMode = shuffleMode;
            }
        }

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The service gets the mode through its own setter rather than a field write, and the name
        // is stored under REPEAT_MODE.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel report to the same listener with BUTTON_POSITIVE or BUTTON_NEGATIVE. Back
        // or a touch outside reaches only the cancel listener, so callers clear their state in
        // both.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    private void updateControlButtons(boolean uiShouldBePlaying) {
        // The play and pause visibilities are always opposite. Example: if uiShouldBePlaying is
        // true but the service is on another list, isPlaying is false, so play shows and pause is
        // gone. Buttons not yet cached are looked up again on each call.
        boolean isPlaying = (uiShouldBePlaying && isPlaylistPlaying());
        int pauseVisibility = (!isPlaying ? View.GONE : View.VISIBLE);
        int playVisibility = (isPlaying ? View.GONE : View.VISIBLE);

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setVisibility(playVisibility);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(pauseVisibility);
        }
    }

    /**
     * True only for a non-null URL that differs from lastBadUrl. A null URL always gives false.
     */
    private boolean isDifferentBadUrl(String url) {
        boolean different = (url != null && !url.equals(lastBadUrl));

        return different;
    }

    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        // Ask the user to grant the WRITE_SETTINGS permission
        permissionRequestCode = requestCode;
        // Parks the request in the same way as checkStoragePermissionThenSet. On OK, the system
        // write-settings screen opens for this package, and the answer returns to onActivityResult
        // under request code 50.
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        // User chose not to grant the permission, so do nothing
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;

                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        // User wants the permission, so request it
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ixlevan.usaflorida"));

                        startActivityForResult(intent, 50);
                        break;

                    default:
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    private void showToast(String message) {
        if (message == null || message.length() <= 0) {
            return;
        }

        // One Toast is reused, so quick repeated toggles replace its text instead of queuing
        // several toasts.
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    private void applyToolbarColors(int primaryColor) {
        // -1 means take the text color of the toolbar theme; any other value is used as given.
        // onToolbarSwatchReady passes its text swatch here, so a swatch of -1 also lets the theme
        // decide.
        if (primaryColor == -1) {
            int compositeTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (compositeTheme != 0) {
                this.primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, compositeTheme));
            }
        }
        else {
            this.primaryColor = primaryColor;
        }

        // The secondary color starts as the primary color. It becomes the theme's accent color
        // when a toolbar theme exists, with the primary color as the accent's fallback argument.
        this.secondaryColor = this.primaryColor;

        int compositeTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (compositeTheme != 0) {
            this.secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, compositeTheme),
                    this.primaryColor);
        }

        // SRC_IN keeps each icon's shape but replaces its color with the primary color. The title
        // and time text take the same color.
        ImageView imageView = (ImageView) this.findViewById(R.id.play);

        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.pause);

        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) this.findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }

        textView = (TextView) this.findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }

        imageView = (ImageView) this.findViewById(R.id.stop);

        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setTrackAsRingtone(int index, int ringtoneType) {
        // Checks run in this order: storage mounted, playlist present, valid index, not a live
        // stream, and, for the ringtone type, a phone radio. The first failure shows its own toast
        // and stops. On success, SetRingtoneService receives the item, the playlist folder and the
        // type.
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem selectedItem = (playlist.isValidIndex(index) ? playlist.getItem(index) : null);

                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // hasPhoneService is false only when TelephonyManager reports PHONE_TYPE_NONE.
                    // Notification and alarm sounds skip this check.
                    if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);

                    intent.putExtra("com.ixlevan.usaflorida.SetRingtoneService.AUDIO_ITEM", selectedItem);
                    intent.putExtra("com.ixlevan.usaflorida.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.ixlevan.usaflorida.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                    startService(intent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTime(String timeString) {
        // The view is looked up lazily and cached. Unlike trackTitleView and seekBar, this cache
        // is not cleared in onStop.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    private void playTrack(int trackIndex) {
        // Moves the local cursor first, then reads the row's item through the adapter. Without an
        // adapter item or a connected service, nothing else happens.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem selectedItem = (adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null);

        if (selectedItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                intent.putExtra("com.ixlevan.usaflorida.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                // Nulling the cached title view makes the next updatePlaybackUi fetch the
                // service's now-playing text, because that method sets the title only when this
                // cache is empty.
                trackTitleView = null;

                // If the service is not bound, binding with the play intent brings the UI refresh
                // through onServiceConnected. Otherwise the UI is refreshed here.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updatePlaybackUi();
                }
            }
        }
    }

    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        // Only the three RingtoneManager types used in this class have names; any other value
        // throws IllegalArgumentException.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    private static String getEventName() {
        // Yields "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private void expandPlaylist() {
        // Builds a playlist with this screen's path, modes and owner without calling addTracks,
        // and publishes it through the manager's static setCurrentPlaylist. It then sends the
        // resource array ids so the manager can fill the list, with SAVE_AFTER_EXPANDING set to
        // true. The spinner starts now and stops when PlaylistManagerReceiver sees
        // PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
        Intent intent = new Intent("com.ixlevan.usaflorida.Radio97920.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio97920_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.path = "Radio97920/radio_playlist_7";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        Playlist saved = expander.build();
        Radio97920_PlaylistManager.setCurrentPlaylist(saved);

        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILES_RES_ID", R.array.Radio97920_track_files);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio97920_track_titles);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio97920_track_descriptions);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio97920_track_types);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", "Radio97920_playlist.json");
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshProgress();
    }

    private void refreshPlaylistAdapter() {
        if (playlistView == null) {
            return;
        }

        RecyclerView.Adapter adapter = playlistView.getAdapter();

        // The first call creates the adapter and gives it the cache service. Later calls only swap
        // in the current playlist. The saved scroll position is restored either way.
        if (adapter == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_radio97920));
            ((PlaylistAdapter) playlistView.getAdapter()).setCacheService(cacheService);
        }
        else {
            adapter = playlistView.getAdapter();

            if (adapter != null) {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
                playlistAdapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        // Consumes pending auto-play in the same way playerConnection does. When the service is
        // not yet connected, nothing is consumed, so the connection callback handles it later.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else if (autoPlayOnStart) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
            }
            else {
                // With nothing pending, the method returns early; autoPlayOnStart is already false
                // on this path.
                return;
            }

            autoPlayOnStart = false;
        }
    }

    private void setServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();

            if (current != null) {
                // Index carrying runs only when the service holds a different object from ours. If
                // that object is not the same list as newPlaylist, the service is left untouched.
                if (!current.equals(playlist)) {
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }

                    // Keep the track the service is on selected in the new list
                    int index = current.getCurrentIndex();

                    // Worked case: the service list's index is 4, but item 4 is not the service's
                    // current item X. X is then looked up in newPlaylist, first by identity and
                    // then by URI. If it is found at 5, newPlaylist's current index becomes 5. If
                    // X is absent, -1 fails isValidIndex and the index is left as is.
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);

                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Whenever the service had a list, its playback state is copied into the new list;
                // the service then takes the new list.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private SharedPreferences getPrefs() {
        // A private preferences file holding PLAYLIST_MODE and REPEAT_MODE. It is separate from
        // the activity's own preferences, which hold the list position.
        return getSharedPreferences("com.ixlevan.usaflorida.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private void restoreListPosition() {
        // Scrolls back to the position saved under listIndex, or to 0 when none is stored.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, and it is stored as 0. The playlist's state name
            // and current index are written alongside the scroll position.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private boolean isPlaylistPlaying() {
        // True when the service holds a list that is the same as ours, whether that list is
        // playing, paused or stopped. Most playback controls and the audio receiver use this as
        // their gate.
        return (audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    private boolean canWriteSettings() {
        // Before Android M there is no per-app write-settings grant, so the answer is true.
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    private boolean hasPhoneService() {
        // A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE gives
        // false.
        boolean hasService = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasService = false;
            }
        }

        return hasService;
    }

    private static boolean isStorageMounted() {
        // Only MEDIA_MOUNTED counts, so storage mounted read-only reports false.
        String state = Environment.getExternalStorageState();

        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private void startRefreshProgress() {
        // Until onCreateOptionsMenu has set refreshItem, the request is remembered in
        // refreshPending and replayed there. Expanding the action view shows the progress state.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        }
        else {
            refreshPending = true;
        }
    }


    private void stopRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        refreshPending = false;
    }

    private void updatePlaybackUi() {
        // Does nothing unless the service is on this list. The title is filled only when the
        // cached view is empty, and a position of -1 shows "0:00".
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();

                if (position != -1) {
                    setCurrentTime(TimeFormatter.format(position));
                }
                else {
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying() && currentTimeView != null) {
                    // Removing before posting keeps only one pending update, so repeated calls do
                    // not make the ticks come faster.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                setCurrentTime("0:00");
            }

            updateControlButtons(audioService.isPlaying());
        }
    }

    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {

            // Ticks once a second while the service is playing. It reposts itself on the seek bar
            // when one is cached, and on the time label otherwise. The first tick that finds
            // playback not playing ends the chain.
            if (audioService != null) {
                int position;

                if (seekBar != null) {
                    position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    position = audioService.getPosition();

                    if (position != -1) {
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private void savePlaylist() {
        // The playlist travels through the manager's static setCurrentPlaylist rather than through
        // the intent, which carries only the file name.
        Intent intent = new Intent("com.ixlevan.usaflorida.Radio97920.PlaylistManager.action.SAVE", null,
                this, Radio97920_PlaylistManager.class);

        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", "Radio97920_playlist.json");

        Radio97920_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /*
     * Implement PlaylistAdapter.ItemClickListener
     */

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored; any other position plays that row.
        if (position < 0) {
            return;
        }

        playTrack(position);

        // Event name and title for analytics
        getEventName();
        getActivityTitleForAnalytics();
    }

    /*
     * Implement PlaylistAdapter.ContextMenuListener
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {

        // The group ids here are the action codes handled in onContextItemSelected, and the item
        // id is the row position. The track info entry is offered only when the row has an item.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem selectedItem = playlist.getItem(position);

            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone radio, matching the check in
            // setTrackAsRingtone.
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

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio97920_activity_title);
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDelayedAdLoad() {
        // Reloads the content ad into the same container that onCreate used.
        super.onDelayedAdLoad();

        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdManager.loadContentAd(this, adContainer);
    }

    @Override
    public void onDestroy() {
        // cancel(true) asks the fetch to stop and may interrupt its thread. The blinker is stopped
        // so it no longer touches the time label.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingTrack = null;
        audioService = null;

        if (blinker != null) {
            blinker.stop();
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        // The shuffle cases leave handled false, so super.onOptionsItemSelected also sees them.
        // The repeat cases count as handled only when there is a playlist.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // No current track
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // Remember the scroll position before refreshing
                saveListPosition();
                // Expansion rebuilds the list from resources. The position saved just before is
                // what refreshPlaylistAdapter scrolls back to when the expanded list arrives.
                expandPlaylist();
                // Event name and title for analytics
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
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

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.share: {
                String text = "";

                // Share first uses the service's now-playing text, ignoring the no_track
                // placeholder, and adds a remote item's URI. Without a track in the service it
                // uses the playlist's current item, and with neither it falls back to the station
                // name.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isRemote()) {
                        text = (text.length() > 0 ? text + " " : "") + currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, StationNames.getName(this, stationId));
                }

                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(intent);

                handled = true;
                break;
            }

            // Stop counts as handled even when no service is connected.
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;

            default:
                break;
        }

        return (handled || super.onOptionsItemSelected(item));
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saving on every pause means a later restoreListPosition returns to where the user left
        // the list.
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 is refilled from the track info fields on every showing, so it matches whatever
        // showTrackInfo or a restore left there.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                final TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (titleTextView != null) {
                    titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // The artist, album, year, stream and description sections follow one pattern:
                // heading, divider and text are shown together when the text is non-empty, and all
                // three are hidden otherwise.
                View headerView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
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

                headerView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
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

                headerView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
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

                headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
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

                headerView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // Posting defers the scroll until the dialog's views have been laid
                            // out, so the saved offset applies to the filled description.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {

                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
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
        else if (id == 3) {
            // Dialog 3 starts the fetch for pendingTrack each time it is prepared.
            final AudioItem item = pendingTrack;

            if (item != null) {
                // A stream is fetched only when its URL differs from lastBadUrl. Otherwise
                // the dialog opens with empty stream info.
                if (item.type.isLiveStream()) {
                    if (isDifferentBadUrl(item.uri)) {
                        pendingTrack = item;

                        StreamInfoTask task = new StreamInfoTask(new Radio97920StreamInfoListener(this, item));

                        infoTask = task;
                        task.execute(item.uri);
                        return;
                    }

                    showTrackInfo(item, TrackInfo2.empty());
                }
                else {
                    pendingTrack = item;

                    TrackInfoCallback callback = new Radio97920TrackInfoCallback(this, item);

                    // Asset tracks are opened from the app's assets under the playlist folder. For
                    // example, folder "tracks" with uri "a.mp3" opens "tracks/a.mp3". An empty or
                    // missing folder leaves the uri as is.
                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(callback);

                        infoTask = task;

                        try {
                            String fileName = item.uri;
                            String tracksPrefix = (playlist != null ? playlist.folder : null);

                            if (tracksPrefix != null && !"".equals(tracksPrefix)) {
                                fileName = tracksPrefix + "/" + fileName;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(fileName);

                            task.execute(afd);
                        }
                        catch (IOException ex) {
                            // When the asset cannot be opened, the progress dialog is replaced by
                            // a dialog showing only the item's own title and description.
                            ex.printStackTrace();

                            infoTask = null;
                            pendingTrack = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {

                                        showTrackInfo(item, TrackInfo2.empty());
                                    }
                                });
                            }
                        }
                    }
                    else {
                        // Other non-stream items are read from their URI by StreamMetadataTask.
                        StreamMetadataTask task = new StreamMetadataTask(callback);

                        infoTask = task;
                        task.execute(item.uri);
                    }
                }
            }
            else {
                // With no pending item there is nothing to fetch, so an error runnable is posted
                // instead.
                if (handler != null) {
                    handler.post(new Radio97920ErrorRunnable(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Codes 1 to 3 belong to the ringtone chain. A grant sets the parked track; a
                // denial or an empty result does nothing. The parked request is cleared whatever
                // the outcome, and other codes go to the base class.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On returning to an expandable list, the ad refreshes and the manager's status decides
        // what happens. EXPANDED runs the expansion again, SAVED reloads with a 24-hour maximum
        // age, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio97920_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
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
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }

        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The live scroll offset of an open track info dialog is read here, so a recreated dialog
        // returns to the same place.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);

            if (view != null) {
                trackInfoScrollY = view.getScrollY();

                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Get default player type
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind the player service
        if (!serviceBound && !serviceBinding) {
            // The flag is set before bindService, so another onStart before the connection arrives
            // does not bind again.
            serviceBinding = true;
            Intent intent = new Intent("com.ixlevan.usaflorida.audio.action.START", null, this, AudioService.class);

            intent.putExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            // bindService reports whether the bind request succeeded, so a failed bind leaves
            // cacheBound false and the next onStart tries again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered once per start and unregistered in onStop. They use the
        // local broadcast manager, so only broadcasts sent within this app's process reach them.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.usaflorida.broadcast.STATE_CHANGED");

            filter.addAction("com.ixlevan.usaflorida.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlevan.usaflorida.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlevan.usaflorida.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlevan.usaflorida.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.usaflorida.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.ixlevan.usaflorida.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.usaflorida.Radio97920.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlevan.usaflorida.Radio97920.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlevan.usaflorida.Radio97920.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlevan.usaflorida.Radio97920.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlevan.usaflorida.Radio97920.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Refreshes the controls for a service that was already connected.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saves the list only when the manager is not already saving or expanding.
        if (playlistExpandable && !Radio97920_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds even a binding that never connected, then clears both flags so the next onStart
        // binds afresh.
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

        if (currentTimeView != null) {
            // Stops the once-a-second progress ticks posted on the time label.
            currentTimeView.removeCallbacks(progressUpdater);
        }

        // The cached views are dropped so they are looked up again after a restart.
        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int windowSwatch, int textSwatch) {
        // A window swatch of -1 leaves the controls' background alone. The text swatch is passed
        // on even when it is -1, which makes the colors come from the theme.
        if (windowSwatch != -1) {
            toolbarColor = windowSwatch;

            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);

            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(textSwatch);
    }

    /*
     * Additional AndromoActivity method overrides
     */

    @Override
    protected void setContentView() {

        setContentView(R.layout.audio_main);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2: // Track info
                LayoutInflater inflater = LayoutInflater.from(this);

                // The inflated view is kept in trackInfoView because onPrepareDialog and
                // onSaveInstanceState read it. Dismissing with OK or by cancelling clears
                // showingTrackInfo, so the dialog is not restored after recreation.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {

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

            case 3: // Progress while getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the fetch and removes dialog 3, so the next showDialog(3)
                // builds a fresh one. With no task running, the cancel changes nothing.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {

                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrack = null;

                            removeDialog(3);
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

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // refreshItem is kept only when a refresh is needed. A progress request made before this
        // point is replayed now that the item exists.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);

            if (refreshPending) {
                startRefreshProgress();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Hands off to the base class's three-argument overload.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean samePlaylist;

            if ("com.ixlevan.usaflorida.Radio97920.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // samePlaylist is computed before the list is replaced. It is true when the
                // service has no list or its list matches the old one, so a service on our list
                // moves to the new one.
                samePlaylist = (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loadedPlaylist = Radio97920_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    // A loaded list is given repeat OFF and the shuffle mode from
                    // getPlaylistMode(). It is then synced to the service, shown, and saved back
                    // through the manager.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    savePlaylist();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isPlaylistPlaying() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.ixlevan.usaflorida.Radio97920.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved list can be loaded, the list is rebuilt from resources.
                expandPlaylist();
            }
            else if ("com.ixlevan.usaflorida.Radio97920.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                samePlaylist = (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist expandedPlaylist = Radio97920_PlaylistManager.getCurrentPlaylist();

                // An expanded list is adopted the same way as a loaded one, minus the save. The
                // spinner stops whether or not a list arrived.
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setServicePlaylist(playlist);
                    refreshPlaylistAdapter();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshProgress();
            }
            else if (!"com.ixlevan.usaflorida.Radio97920.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ixlevan.usaflorida.Radio97920.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorStatus = intent.getStringExtra("com.ixlevan.usaflorida.PlaylistManager.extra.STATUS");

                if (errorStatus != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus. Only ERROR_EXPANDING changes anything, by stopping the
                    // spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Runs off the main thread against the activity's fields. It reconciles each playlist entry's
     * cache record with the files on disk and with the service's playback state, and reports
     * whether anything changed so the rows can redraw.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Set by the audio receiver right before execute().
         */
        Radio97920 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean changed = false;
            Playlist list = activity.playlist;
            AudioService audioService = activity.audioService;
            AudioCacheService cache = activity.cacheService;

            if (list != null && cache != null) {
                // Queued downloads are started only when NetworkState allows downloading.
                boolean useMobile = NetworkState.isDownloadAllowed();

                if (audioService != null) {
                    boolean samePlaylist = list.isSameAs(audioService.getPlaylist());
                    // When the service is on another list, the comparison item is
                    // AudioItem.empty() rather than the service's current item.
                    AudioItem selectedItem = (samePlaylist ? audioService.getCurrentItem() : AudioItem.empty());
                    int itemCount = list.size();
                    int i = 0;

                    while (i < itemCount && !isCancelled()) {
                        AudioItem item = list.getItem(i);

                        if (item != null) {
                            String fileName = item.uri;
                            boolean isCurrentItem = item.isSameAs(selectedItem);

                            if (cache.isLoaded(fileName)) {
                                CacheItem cacheItem = cache.getCacheItem(fileName);
                                boolean isAvailable = false;

                                // A kept entry stays kept only with its local file present.
                                // Otherwise the keep flag is cleared.
                                if (cacheItem.pinned) {
                                    // Make sure it is still available
                                    isAvailable = (cache != null && cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 && new File(cache.getLocalPath
                                            (cacheItem.fileName)).exists());

                                    if (!isAvailable) {
                                        cache.setEntryFlag(fileName, false);
                                        changed = true;
                                    }
                                }
                                else {
                                    // A downloaded but unpinned entry is pinned when its file
                                    // exists and reset to NONE when it does not. Either way,
                                    // changed is set.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        isAvailable = (cache != null && cacheItem.fileName
                                                != null && cacheItem.fileName.length() > 0 && new java.io.File
                                                (cache.getLocalPath(cacheItem.fileName)).exists());

                                        if (isAvailable) {
                                            cache.setEntryFlag(fileName, true);
                                        }
                                        else {
                                            cache.setStatus(fileName, CacheItem.CacheState.NONE);
                                        }

                                        changed = true;
                                    }
                                }

                                // Example: a QUEUED remote, non-live entry starts downloading
                                // here. A PLAYING or STREAMING entry is set to STOPPED unless it
                                // belongs to the service's current row on this list.
                                CacheItem.CacheState state = cacheItem.state;

                                // Start any queued downloads
                                if (useMobile && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        cache.download(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)) {
                                    if (!samePlaylist || !isCurrentItem) {
                                        cache.setStatus(fileName, CacheItem.CacheState.STOPPED);

                                        changed = true;
                                    }
                                }
                            }

                            // The current row then takes STREAMING, PLAYING or PAUSED from the
                            // service. Any other service state leaves the entry unchanged.
                            if (samePlaylist && isCurrentItem) {
                                CacheItem.CacheState state = null;

                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else if (audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                }

                                if (state != null) {
                                    cache.setStatus(fileName, state);

                                    changed = true;
                                }
                            }
                        }

                        i++;
                    }
                }
                else {
                    // Without a service, only the file checks run; there is no state reconciling
                    // and no queued downloads start.
                    int itemCount = list.size();
                    int i = 0;

                    while (i < itemCount && !isCancelled()) {
                        AudioItem item = list.getItem(i);

                        if (item != null) {
                            String fileName = item.uri;

                            if (cache.isLoaded(fileName)) {
                                CacheItem cacheItem = cache.getCacheItem(fileName);
                                boolean isAvailable = false;

                                if (cacheItem.pinned) {
                                    // Make sure it is still available
                                    isAvailable = (cache != null && cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 && new File(cache.getLocalPath
                                            (cacheItem.fileName)).exists());

                                    if (!isAvailable) {
                                        cache.setEntryFlag(fileName, false);
                                        changed = true;
                                    }
                                }
                                else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        isAvailable = (cache != null && cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0 &&
                                                new java.io.File(cache.getLocalPath(cacheItem.fileName)).exists());

                                        if (isAvailable) {
                                            cache.setEntryFlag(fileName, true);
                                        }
                                        else {
                                            cache.setStatus(fileName, CacheItem.CacheState.NONE);
                                        }

                                        changed = true;
                                    }
                                }

                            }
                        }

                        i++;
                    }
                }
            }
            else {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.cacheService;
                }
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // Runs on the main thread. A cancelled task, or one that changed nothing, leaves the
            // list as it is.
            if (!isCancelled() && changed.booleanValue()) {
                if (activity.playlistView != null) {
                    RecyclerView.Adapter adapter = activity.playlistView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service is on this list, so playback of another
            // list never changes these controls.
            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.ixlevan.usaflorida.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.ixlevan.usaflorida.extra.STATE");
                // valueOf throws for a state name that is missing or not a PlaybackState.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updateControlButtons(false);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // A stop blanks the title only when the title shows real text. A null or
                        // no_track title stays as it is.
                        if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                            break;
                        }

                        setTrackTitle("");
                        break;

                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updateControlButtons(true);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        updatePlaybackUi();

                        updateControlButtons(true);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        break;

                    case Paused:
                        updateControlButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }

                        break;

                    default:
                        break;
                }

                // Every state change restarts the cache sync, cancelling any task still running,
                // and redraws the rows.
                if (cacheService != null) {
                    if (cacheSyncTask != null) {
                        cacheSyncTask.cancel(true);
                    }
                    cacheSyncTask = new CacheSyncTask();
                    cacheSyncTask.activity = Radio97920.this;
                    cacheSyncTask.execute();
                }

                RecyclerView.Adapter adapter = playlistView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.ixlevan.usaflorida.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int position = intent.getIntExtra("com.ixlevan.usaflorida.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else {
                    int position = intent.getIntExtra("com.ixlevan.usaflorida.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(position));
                }

            }
            else if ("com.ixlevan.usaflorida.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.ixlevan.usaflorida.extra.NOW_PLAYING_TEXT");

                // Empty text shows no_track. While the service is stopped with a real title shown,
                // incoming text blanks the title instead.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }

                setTrackTitle(nowPlaying);
            }
            else if (!"com.ixlevan.usaflorida.broadcast.TRACK_CHANGED".equals(action)
                    && "com.ixlevan.usaflorida.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; without one, the title stays.
                String message = intent.getStringExtra("com.ixlevan.usaflorida.extra.ERROR_MESSAGE");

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
            String action = intent.getAction();

            if ("com.ixlevan.usaflorida.SetRingtoneService.RINGTONE_SET".equals(action)) {

            }
            else if ("com.ixlevan.usaflorida.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }
}

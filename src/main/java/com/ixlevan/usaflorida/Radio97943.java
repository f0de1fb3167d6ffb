/*
 * Shows a radio station's playlist in a RecyclerView with play, pause and stop controls, and
 * drives playback through a bound AudioService. It also binds an AudioCacheService for downloaded
 * copies of tracks, and listens for local broadcasts from the audio service, from
 * Radio97943_PlaylistManager and from the ringtone service. The playlist is built in onCreate
 * straight from resource arrays when it is not expandable. Otherwise Radio97943_PlaylistManager
 * loads, expands and saves it, and the receivers install the result in the adapter and hand it to
 * the service. onStart binds the services and registers the receivers, and onStop undoes both.
 * Track-info dialog state, status text and refresh-spinner state are kept in the instance bundle
 * so they survive recreation.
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
import android.support.v7.app.AlertDialog;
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
 * The activity listens for clicks on its own control buttons and for row clicks and row context
 * menus from PlaylistAdapter. The context menu passes the playlist position as the menu item id
 * and the action as the group id, and onContextItemSelected decodes both.
 */
public class Radio97943 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * The three storage codes serve twice: requestSetSound takes them as the sound type to set,
     * and ActivityCompat.requestPermissions gets them back as the request code, so
     * onRequestPermissionsResult can choose ringtone, notification or alarm from the code alone.
     */
    private static final int REQUEST_WRITE_STORAGE_RINGTONE = 1;
    private static final int REQUEST_WRITE_STORAGE_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_STORAGE_ALARM = 3;
    /**
     * Request code for the system write-settings screen, kept apart from 1 to 3 so
     * onActivityResult can tell its return apart from the storage permission flow.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * CACHE_FILENAME is handed to AudioCacheService.loadInBackground when the cache connects.
     * FILENAME is the playlist file that the playlist manager loads, saves and expands into.
     */
    private static final String CACHE_FILENAME = "Radio97943_cache.dat";
    private static final String FILENAME = "Radio97943_playlist.json";

    /**
     * Stays -1 until onCreate replaces it with StationNames.getDefaultId. The share actions use
     * the station name as their text when no track text can be built.
     */
    int stationId = -1;

    private static boolean enabled = true;
    /**
     * These two fields carry a pending "set as sound" request through the write-settings screen
     * and the permission dialogs. -1 means nothing is pending. Each ending path (cancel, negative
     * button, denial, completion) resets both.
     */
    private int permissionRequestCode = -1;
    private int permissionItemIndex = -1;
    private LocalBroadcastManager localBroadcastManager;
    private Playlist playlist;
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * Filled by showTrackInfo, shown by onPrepareDialog for dialog 2, and written to the instance
     * bundle so the track-info dialog can be rebuilt with the same text and scroll offset after
     * recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * The item whose info is being fetched. The context menu entry sets it just before
     * showDialog(3), and onPrepareDialog reads it to choose a fetch task. It is cleared when the
     * result arrives, when the progress dialog is cancelled, or when opening an asset fails.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata task. Cancelling the progress dialog or destroying the activity cancels
     * it.
     */
    TrackInfoTask pendingTask;
    /**
     * A live-stream URL equal to this value skips the network fetch in onPrepareDialog and shows
     * empty info instead. It is saved and restored under the "LastBad7Html" key.
     */
    volatile String lastBadUrl;
    /**
     * Shared by every instance, and used only by isParentReachable.
     */
    private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();
    /**
     * One Toast instance is created lazily and then reused through setText, so showToast changes
     * the text of a single toast instead of building a new one each time.
     */
    private Toast toast = null;
    /**
     * True while the track-info dialog should be shown. The dialog's OK button and its cancel both
     * clear it. When it is true at creation, the playlist load in onCreate passes a maximum age of
     * 0 instead of a day.
     */
    boolean showingTrackInfo;
    /**
     * Both colours are replaced by applyToolbarTheme, which onCreate calls and
     * onToolbarSwatchReady calls again. currentColor tints the controls, and accentColor is
     * derived from it through the toolbar theme.
     */
    private int currentColor = -536870913;
    private int accentColor = -536870913;
    private CacheLoadState cacheLoadState;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * serviceStarting is set before bindService so a second onStart does not bind again before
     * onServiceConnected arrives. onStop unbinds when either flag is set, because a bind call was
     * made in both cases.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * These flags decide both which context-menu entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them. With these starting values only sharing and track info
     * are offered.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    /**
     * Flipped by the blinker runnable on each tick, so the current time alternates between shown
     * and hidden while paused.
     */
    private boolean blinkVisible = false;
    private final Handler uiHandler = new Handler();
    private int toolbarColor;
    /**
     * The display rotation recorded at creation.
     */
    private int lastRotationIndex = -1;
    /**
     * A track to start once both the service and the playlist are ready. It comes from the
     * "AutoPlayTrack" intent extra on a fresh start only, and is reset to -1 after the first
     * attempt, whether or not playback began.
     */
    private int autoPlayIndex = -1;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;
    /**
     * True on a fresh launch that did not come from a notification. Track 0 then starts once
     * service and playlist are both ready, unless autoPlayIndex names another track. The flag is
     * cleared after the first attempt.
     */
    private boolean autoPlayPending;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * refreshMenuItem exists only after onCreateOptionsMenu has kept the refresh entry.
     * refreshSpinning remembers a spinner that was asked for before the item existed, and
     * onCreateOptionsMenu starts it then.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshSpinning;
    /**
     * True when the resource arrays describe tracks that the playlist manager must expand. This
     * chooses between the load/expand/save path and the playlist built directly in onCreate, and
     * decides whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    private CacheSyncTask cacheSyncTask;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh entry. It is set for expandable
     * playlists and restored from the bundle.
     */
    private boolean needRefresh;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private boolean cacheBound;
    private String statusText;

    /**
     * On connection the service is cached, the controls are refreshed, and the blinker restarts if
     * this playlist is paused. The playlists of activity and service are then reconciled, and any
     * pending autoplay runs.
     */
    private ServiceConnection playbackConnection =
            new ServiceConnection() {

                @Override
                public void onServiceConnected(ComponentName className,
                                               IBinder service) {
                    // The null checks below cover a null result from serviceRef.get().
                    audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
                    serviceBound = true;

                    refreshPlaybackUi();

                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            AudioService.PlaybackState playbackState = audioService.getState();
                            if (playbackState == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }

                    if (playlist != null) {
                        if (audioService != null) {
                            Playlist p = audioService.getPlaylist();

                            // Three cases. If the service holds no tracks it takes this playlist
                            // with autoplay off. If it holds an equivalent one (isSameAs), the
                            // activity adopts the service's instance so the list and the service
                            // share one object and its current index. If it holds another
                            // playlist, it is left playing that one.
                            if (p == null || p.size() == 0) {
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                            } else if (playlist.isSameAs(p)) {
                                playlist = p;

                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);

                                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.setPlaylist(p);
                                }
                            }

                            // && binds tighter than ||, so this reads "stopped, or paused on
                            // another playlist". Example: the service is paused on this same
                            // playlist, so the result is false and reopening the screen does not
                            // restart the paused track.
                            boolean canAutoPlay = audioService.isStopped() || audioService.isPaused()
                                    && !playlist.isSameAs(audioService.getPlaylist());
                            // An explicit index wins over the plain pending flag.
                            // updateListAdapter has the same rule and needs a bound service, while
                            // this path needs a loaded playlist, so whichever of the two arrives
                            // second starts the autoplay. Clearing the flags here keeps it to one
                            // attempt.
                            if (autoPlayIndex >= 0) {
                                if (canAutoPlay) {
                                    playTrack(autoPlayIndex);
                                }
                                autoPlayIndex = -1;
                                autoPlayPending = false;
                            } else if (autoPlayPending) {
                                if (canAutoPlay) {
                                    playTrack(0);
                                }
                                autoPlayPending = false;
                            }
                        }
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    serviceBound = false;
                    audioService = null;
                }
            };

    private ServiceConnection cacheConnection =
            new ServiceConnection() {

                @Override
                public void onServiceConnected(ComponentName className,
                                               IBinder service) {
                    // After connecting, the cache index is loaded from CACHE_FILENAME in the
                    // background, and the adapter receives the service so its rows can show
                    // download state. Adapters created later get it in updateListAdapter.
                    audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                    cacheBound = true;

                    audioCacheService.setCurrentFile("audio_cache.dat");
                    audioCacheService.loadInBackground(CACHE_FILENAME);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setCacheService(audioCacheService);
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    // Only the load state and the service reference are dropped here. Calls into
                    // the cache then fall back to intents or are skipped, depending on the null
                    // checks at each use.
                    cacheLoadState = null;
                    audioCacheService = null;
                }
            };

    // Toggles the visibility of the current time while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Runs on every blinker tick. It does nothing until setTimeText or refreshPlaybackUi
            // has looked up timeCurrentView.
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                // The flag flips after it is applied, so the first tick, with blinkVisible false,
                // hides the time, and the next tick shows it again.
                blinkVisible = !blinkVisible;
            }
        }
    });

    private Runnable progressUpdater;

    /**
     * The position poller is built here. It polls once and then posts itself again after 1000 ms
     * for as long as the service reports playing, so the loop ends on its own at pause or stop.
     * refreshPlaybackUi starts a new loop.
     */
    public Radio97943() {
        progressUpdater = new Runnable() {
            @Override
            public void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int pos = audioService.getPosition();
                        // A position of -1 shows "0:00". Otherwise TimeFormatter turns the
                        // position into text.
                        if (pos != -1) {
                            seekBar.setProgress(pos);
                            setTimeText(TimeFormatter.format(pos));
                        } else {
                            seekBar.setProgress(pos);
                            setTimeText("0:00");
                        }

                        // The repost goes to the seek bar when one exists and otherwise to the
                        // time view. onStop removes callbacks only from the time view.
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000);
                        }
                    } else {
                        int pos = audioService.getPosition();
                        if (pos != -1) {
                            setTimeText(TimeFormatter.format(pos));
                        } else {
                            setTimeText("0:00");
                        }

                        if (audioService.isPlaying()) {
                            timeCurrentView.postDelayed(progressUpdater, 1000);
                        }
                    }
                }
            }
        };
    }

    /**
     * Example: title "Song", artist "A" and year "1999" give "Song (A, 1999)". Without a title
     * only the URL is used. A non-empty text is then placed into the listening_to string.
     */
    private String buildListeningText(AudioItem audioItem) {
        // The text starts as the title. The null-or-empty test below chooses between "title plus
        // details" and "URI only".
        String text = "";

        if (audioItem != null) {
            text = audioItem.title;

            if (text != null && text.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;

                // Only non-empty parts go into the parentheses, separated by ", ". Example: with
                // artist empty, album "B" and year "2001" the text is "Song (B, 2001)". With all
                // three empty no parentheses are added.
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";

                    if (hasArtist) {
                        text += artist;

                        if (hasAlbum) {
                            text += ", " + album;
                        }

                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;

                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }

                    text += ")";
                }

                // Remote items also get their URI after a space, for example "Song (A) " followed
                // by the stream address. Local items never include it.
                if (audioItem.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }

                    text += audioItem.uri;
                }
            } else {
                text = "";
                String url = audioItem.uri;

                if (url != null && url.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }

        // An empty result stays empty rather than becoming a bare "listening to" string, so
        // callers can detect it and put in the station name.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio97943_activity_title);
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
        // The possible parent activities come from the activity_000_classes string array.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared ParentChecker with the "material" key.
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    // Handles the return from the system screen that grants permission to write settings.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only REQUEST_WRITE_SETTINGS is handled here. Every request code still reaches the
        // superclass afterwards.
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                // The user may return from the settings screen without granting. Then the stored
                // request is dropped. If access was granted it resumes at the storage-permission
                // step, provided a request is still pending.
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && permissionItemIndex != -1) {
                        requestSetSound(permissionRequestCode, permissionItemIndex);
                    }
                } else {
                    this.permissionRequestCode = -1;
                    this.permissionItemIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                // Play hands the service this playlist and starts it at the playlist's current
                // index, or at 0 when no playlist exists. Nothing happens before the service is
                // bound.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    intent.putExtra("com.ixlevan.usaflorida.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 3);

                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service holds this playlist the command goes to the service. Otherwise
                // only the local selection moves and the list is redrawn, and no playback starts.
                if (isPlayingThisPlaylist()) {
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
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // MANUAL tells the playlist that the user caused this advance rather than the
                    // end of a track.
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as "on", so a tap switches to SEQUENTIAL.
                // Without a playlist the default mode decides, and the first tap turns shuffle on.
                if ((playlist != null ? playlist.shuffleMode : getPlaylistMode()) == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Taps cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Without a playlist the
                // mode counts as OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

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
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist position that onCreateItemContextMenu passed. An id of -1 is
        // left to the superclass.
        int menuIndex = item.getItemId();

        if (menuIndex != -1) {
            int groupId = item.getGroupId();

            switch (groupId) {
                // Groups 1 to 3 start the "set as sound" chain. It runs: write-settings screen if
                // needed, then onActivityResult, requestSetSound, the storage permission prompt,
                // onRequestPermissionsResult, and finally setAsSound. The position is stored at
                // the first step so it survives the screen changes.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestSetSound(REQUEST_WRITE_STORAGE_RINGTONE, menuIndex);
                        } else {
                            requestWriteSettingsPermission(REQUEST_WRITE_STORAGE_RINGTONE, menuIndex);
                        }
                    }
                    break;

                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestSetSound(REQUEST_WRITE_STORAGE_NOTIFICATION, menuIndex);
                        } else {
                            requestWriteSettingsPermission(REQUEST_WRITE_STORAGE_NOTIFICATION, menuIndex);
                        }
                    }
                    break;

                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestSetSound(REQUEST_WRITE_STORAGE_ALARM, menuIndex);
                        } else {
                            requestWriteSettingsPermission(REQUEST_WRITE_STORAGE_ALARM, menuIndex);
                        }
                    }
                    break;

                // The text is built from the chosen row, not from the playing track. If
                // buildListeningText returns nothing, the station name fills in.
                case 4:
                    if (shareAllowed) {
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(menuIndex);
                            if (audioItem != null) {
                                String text = buildListeningText(audioItem);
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

                // Group 6 only records the item and opens progress dialog 3. onPrepareDialog then
                // starts the fetch that matches the item's type.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuIndex);
                        if (audioItem != null) {
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                // Download, then play. The play intent carries everything the audio service needs
                // to start this track later, including a PendingIntent that reloads the playlist
                // file. The whole intent is wrapped in a PendingIntent that the cache service
                // fires when the download completes. Each PendingIntent gets a fresh IdGenerator
                // request code, because Android matches PendingIntents without comparing extras,
                // and one with the same request code would be reused with its old extras.
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuIndex);
                        if (audioItem != null && audioItem.isRemote() &&
                                !audioItem.type.isLiveStream()) {
                            // Download and play when done.
                            int requestCode = IdGenerator.next();
                            String title = audioItem.title;

                            Intent playIntent = new Intent(
                                    "com.ixlevan.usaflorida.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class);
                            playIntent.putExtra("com.ixlevan.usaflorida.extra.TRACK_INDEX", menuIndex);
                            playIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 3);
                            if (playlist != null) {
                                playIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio97943_PlaylistManager.getPreferencesName());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.ixlevan.usaflorida.extra.TITLE", title);
                            }

                            Intent loadIntent = Radio97943_PlaylistManager.createLoadIntent(this, FILENAME);
                            playIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (playPendingIntent != null) {
                                // A bound cache service is called directly. Otherwise a DOWNLOAD
                                // intent starts the service with the same autoplay PendingIntent
                                // in its extras.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
                                } else {
                                    Intent audioCacheIntent =
                                            new Intent(
                                                    "com.ixlevan.usaflorida.AudioCache.action.DOWNLOAD",
                                                    null,
                                                    getApplicationContext(),
                                                    AudioCacheService.class);
                                    audioCacheIntent.putExtra("com.ixlevan.usaflorida.extra.FROM_URI", audioItem.uri);
                                    audioCacheIntent.putExtra("com.ixlevan.usaflorida.extra.AUTOPLAY", true);
                                    audioCacheIntent.putExtra("com.ixlevan.usaflorida.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(audioCacheIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;

                // Download only. Local items and live streams are ignored because they have no
                // downloadable file.
                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuIndex);
                        if (audioItem != null && audioItem.isRemote() &&
                                !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri);
                            } else {
                                Intent audioCacheIntent =
                                        new Intent(
                                                "com.ixlevan.usaflorida.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                audioCacheIntent.putExtra("com.ixlevan.usaflorida.extra.FROM_URI", audioItem.uri);
                                audioCacheIntent.putExtra("com.ixlevan.usaflorida.extra.AUTOPLAY", false);
                                startService(audioCacheIntent);
                            }
                        }
                    }
                }
                break;

                // Cancelling needs a bound cache service. There is no intent fallback here, unlike
                // download and delete.
                case 13: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(menuIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;

                case 14:
                case 15: {
                    playTrack(menuIndex);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

                // Pause acts only when the service holds this playlist and the row is its current
                // track. Pausing from any other row does nothing.
                case 16: {
                    if (audioService != null && playlist != null) {
                        boolean isSamePlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());

                        if (isSamePlaylistPlaying && playlist.isCurrentIndex(menuIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(
                                    audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;

                case 17: {
                    if (audioService != null && playlist != null) {
                        boolean isSamePlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());

                        if (isSamePlaylistPlaying && playlist.isCurrentIndex(menuIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;

                // The stored entry value for the row's URI is set to 0. For the current track of
                // this playlist the service is also reset. The list is redrawn only when something
                // was written.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        boolean isSamePlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());

                        if (isSamePlaylistPlaying && playlist.isCurrentIndex(menuIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.reset();
                            if (audioCacheService != null) {
                                audioCacheService.setEntryInt(playlist.getUri(menuIndex), 0);
                            }
                            changed = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setEntryInt(playlist.getUri(menuIndex), 0);
                                changed = true;
                            }
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;

                // Deleting works with the cache service bound or not: the fallback is a DELETE
                // intent that starts the service.
                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuIndex);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteEntry(audioItem.uri);
                            } else {
                                Intent deleteIntent =
                                        new Intent(
                                                "com.ixlevan.usaflorida.AudioCache.action.DELETE",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                deleteIntent.putExtra("com.ixlevan.usaflorida.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                }
                break;

                default:
                    return super.onContextItemSelected(item);
            }

            // Every handled group consumes the event, even when its guard stopped it from doing
            // anything.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(
            Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio97943_activity_title);

        // The controls layout is put into the music_controls stub. If inflation yields nothing,
        // the stub is hidden so it takes no space.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID); // don't keep the ViewStub id since
            // it's going away now

            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up only while still null. updatePlayButtons repeats the same lazy
        // lookup, so the references may also be filled from there.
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

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The station id is filled only when still -1, so a value already set is kept.
        if (stationId == -1) {
            stationId = StationNames.getDefaultId(this);
        }

        boolean restoringTrackInfo = false;

        // The keys read here must match those written in onSaveInstanceState. A pending track item
        // counts as "restoring track info" even when the dialog itself was not showing, so the
        // playlist load below uses age 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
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
            // The last status line goes back into the title view at once, before any service
            // broadcast arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // The autoplay extra counts only on a fresh start. After a rotation the saved bundle
            // exists, so the same track is not started again.
            autoPlayIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = savedInstanceState == null && !fromNotification;

        // If the manager is still loading for an earlier instance, no second load starts. Its
        // broadcast reaches this instance's receiver once onStart registers it. Expandability is
        // recomputed only on a fresh start, and a running expansion brings back the spinner.
        if (Radio97943_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Radio97943_track_types,
                        R.array.Radio97943_track_files);
                needRefresh = playlistExpandable;
            }

            if (Radio97943_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        } else {
            // An expandable playlist is loaded from FILENAME with a maximum age of one day, or 0
            // while track info is showing or being restored. The PLAYLIST_LOADED or
            // PLAYLIST_NOT_LOADED broadcast completes the setup.
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Radio97943_track_types,
                    R.array.Radio97943_track_files);

            if (playlistExpandable) {
                needRefresh = true;
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo
                        ? DateUtils.DAY_IN_MILLIS
                        : 0);
            } else {
                // A non-expandable playlist is built right away from the four resource arrays and
                // installed in the adapter. Playlist manager broadcasts are not awaited.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio97943/radio_playlist_28";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(
                        this,
                        R.array.Radio97943_track_files,
                        R.array.Radio97943_track_titles,
                        R.array.Radio97943_track_descriptions,
                        R.array.Radio97943_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = this.getClass().getName();
                playlist = resourceExpander.build();

                updateListAdapter();
            }
        }

        // Set the hardware buttons to control the music
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation is recorded only when a default display is returned.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotationIndex = display.getRotation();
        }

        // -1 makes applyToolbarTheme use the toolbar theme's text colour until
        // onToolbarSwatchReady supplies a swatch colour.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            // Dialog 2 keeps its inflated view in trackInfoView so onPrepareDialog can fill it
            // each time it is shown. Both OK and cancel clear showingTrackInfo, so it is not shown
            // again after recreation.
            case 2: {
                LayoutInflater layoutInflater =
                        LayoutInflater.from(this);
                trackInfoView =
                        layoutInflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            }
            break;

            // Dialog 3 is the "getting track info" spinner. Cancelling it cancels the task and
            // removes the dialog, so the next showDialog(3) builds a fresh one and onPrepareDialog
            // starts a new fetch. Without a running task the cancel changes nothing here.
            case 3: {
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);

                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });

                dialog = pd;
            }
            break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(
            Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When visible, Share is pinned to the action bar with its own icon. Otherwise it is taken
        // out of the menu.
        if (shareMenuVisible) {
            MenuItem menuPlayShare = menu.findItem(R.id.share);
            if (menuPlayShare != null) {
                menuPlayShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuPlayShare != null) {
                    menuPlayShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuPlayShare.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh entry stays only for expandable playlists. A spinner requested before the
        // menu existed is started now that refreshMenuItem can be expanded.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshSpinning) {
                showRefreshSpinner();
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
        // The pending task is cancelled, and the item and service references are dropped, so
        // nothing keeps pointing into this activity after it is destroyed.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // The service's now-playing text is preferred, unless it is the no_track placeholder.
            // A remote current item adds its URI. Without a service track, the playlist's current
            // item is described with buildListeningText. The station name is the final fallback.
            // Example: the service is stopped and the current item is "Song" by "A", so the text
            // is listening_to with "Song (A)".
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }

                        text += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildListeningText(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, StationNames.getName(this, stationId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
            }
            break;

            // The shuffle entries leave handled false, so after the mode changes the superclass
            // also receives the item.
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            }
            break;

            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            }
            break;

            // The repeat entries count as handled only when a playlist exists. Without one they
            // fall through to the superclass.
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
            }
            break;

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
            }
            break;

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
            }
            break;

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }

                handled = true;
            }
            break;

            // This entry always reports that there is no current track.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            handled = true;
            break;

            case R.id.refresh: {
                // The list position is saved first so that updateListAdapter, which runs when the
                // expanded playlist arrives, scrolls back to the same row.
                saveListPosition();
                refreshPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
            }
            handled = true;
            break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saving in onPause stores the scroll position, current track and playback state before
        // the activity may be stopped or killed.
        saveListPosition();

        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                // The text is filled only while showingTrackInfo is set and the view exists. Each
                // section below (artist, album, year, shoutcast, description) shows its heading,
                // divider line and text together when its value is non-empty, and hides all three
                // otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView trackInfoTitleTextView =
                            (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (trackInfoTitleTextView != null) {
                        // A track without a title shows the track_has_no_title string rather than
                        // an empty line.
                        String titleText =
                                trackInfoTitle != null && trackInfoTitle.length() > 0
                                        ? trackInfoTitle
                                        : getString(R.string.track_has_no_title);

                        trackInfoTitleTextView.setText(titleText);
                    }

                    View trackInfoArtistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View trackInfoArtistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView trackInfoArtistTextView =
                            (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (trackInfoArtistHeading != null) {
                            trackInfoArtistHeading.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoArtistLine != null) {
                            trackInfoArtistLine.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoArtistTextView != null) {
                            trackInfoArtistTextView.setText(trackInfoArtist);
                            trackInfoArtistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackInfoArtistHeading != null) {
                            trackInfoArtistHeading.setVisibility(View.GONE);
                        }
                        if (trackInfoArtistLine != null) {
                            trackInfoArtistLine.setVisibility(View.GONE);
                        }
                        if (trackInfoArtistTextView != null) {
                            trackInfoArtistTextView.setVisibility(View.GONE);
                        }
                    }

                    View trackInfoAlbumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View trackInfoAlbumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView trackInfoAlbumTextView =
                            (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (trackInfoAlbumHeading != null) {
                            trackInfoAlbumHeading.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoAlbumLine != null) {
                            trackInfoAlbumLine.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoAlbumTextView != null) {
                            trackInfoAlbumTextView.setText(trackInfoAlbum);
                            trackInfoAlbumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackInfoAlbumHeading != null) {
                            trackInfoAlbumHeading.setVisibility(View.GONE);
                        }
                        if (trackInfoAlbumLine != null) {
                            trackInfoAlbumLine.setVisibility(View.GONE);
                        }
                        if (trackInfoAlbumTextView != null) {
                            trackInfoAlbumTextView.setVisibility(View.GONE);
                        }
                    }

                    View trackInfoYearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View trackInfoYearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView trackInfoYearTextView =
                            (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (trackInfoYearHeading != null) {
                            trackInfoYearHeading.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoYearLine != null) {
                            trackInfoYearLine.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoYearTextView != null) {
                            trackInfoYearTextView.setText(trackInfoYear);
                            trackInfoYearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackInfoYearHeading != null) {
                            trackInfoYearHeading.setVisibility(View.GONE);
                        }
                        if (trackInfoYearLine != null) {
                            trackInfoYearLine.setVisibility(View.GONE);
                        }
                        if (trackInfoYearTextView != null) {
                            trackInfoYearTextView.setVisibility(View.GONE);
                        }
                    }

                    View trackInfoShoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View trackInfoShoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView trackInfoShoutcastTextView =
                            (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (trackInfoShoutcastHeading != null) {
                            trackInfoShoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoShoutcastLine != null) {
                            trackInfoShoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoShoutcastTextView != null) {
                            trackInfoShoutcastTextView.setText(trackInfoShoutcast);
                            trackInfoShoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackInfoShoutcastHeading != null) {
                            trackInfoShoutcastHeading.setVisibility(View.GONE);
                        }
                        if (trackInfoShoutcastLine != null) {
                            trackInfoShoutcastLine.setVisibility(View.GONE);
                        }
                        if (trackInfoShoutcastTextView != null) {
                            trackInfoShoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    View trackInfoDescriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View trackInfoDescriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView trackInfoDescriptionTextView =
                            (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (trackInfoDescriptionHeading != null) {
                            trackInfoDescriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoDescriptionLine != null) {
                            trackInfoDescriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoDescriptionTextView != null) {
                            trackInfoDescriptionTextView.setText(trackInfoDescription);
                            trackInfoDescriptionTextView.setVisibility(View.VISIBLE);

                            // The scroll restore is posted so it runs after the text has been laid
                            // out. Scrolling earlier would be limited by the old content height.
                            final ScrollView scrollview =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollview != null) {
                                scrollview.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollview.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (trackInfoDescriptionHeading != null) {
                            trackInfoDescriptionHeading.setVisibility(View.GONE);
                        }
                        if (trackInfoDescriptionLine != null) {
                            trackInfoDescriptionLine.setVisibility(View.GONE);
                        }
                        if (trackInfoDescriptionTextView != null) {
                            trackInfoDescriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;

            case 3: {
                // The fetch depends on the item: live streams use StreamInfoTask, assets use
                // AssetMetadataTask on an asset file descriptor, and anything else uses
                // StreamMetadataTask on the URI. Each task reports through a callback that ends in
                // showTrackInfo.
                if (pendingTrackItem != null) {
                    if (pendingTrackItem.type.isLiveStream()) {
                        String url = pendingTrackItem.uri;
                        final AudioItem item = pendingTrackItem;
                        // A live stream is fetched only when its URL differs from lastBadUrl.
                        // Otherwise the dialog opens with empty info.
                        if (isNewHtml(url)) {
                            pendingTrackItem = item;
                            StreamInfoTask task = new StreamInfoTask(new Radio97943StreamInfoListener(this, item));
                            pendingTask = task;
                            task.execute(url);
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        final AudioItem item = pendingTrackItem;
                        pendingTrackItem = item;
                        TrackInfoCallback callback = new Radio97943TrackInfoCallback(this, item);

                        // Asset paths are resolved against the playlist folder when it is set.
                        // Example: folder "music" and uri "a.mp3" open "music/a.mp3", while an
                        // empty folder opens "a.mp3".
                        if (item.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                            pendingTask = assetTask;

                            try {
                                String file = item.uri;
                                final String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    file = folder + "/" + file;
                                }

                                assetTask.execute(getAssets().openFd(file));
                            } catch (IOException ioe) {
                                ioe.printStackTrace();

                                pendingTask = null;
                                pendingTrackItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            showToast("Invalid audio file: " + item.uri);
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamMetadataTask metadataTask = new StreamMetadataTask(callback);
                            pendingTask = metadataTask;
                            metadataTask.execute(item.uri);
                        }
                    }
                } else {
                    // With nothing pending, for example after recreation once the fetch had
                    // finished, the progress dialog is removed on the next message, with a
                    // message of its own.
                    if (uiHandler != null) {
                        uiHandler.post(new Radio97943ErrorRunnable(this));
                    }
                }
            }
            break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(
            Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    // Callback from activity.requestPermissions().
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Each storage request code maps to its RingtoneManager type. The position comes from the
        // field stored by requestSetSound.
        switch (requestCode) {
            case REQUEST_WRITE_STORAGE_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case REQUEST_WRITE_STORAGE_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case REQUEST_WRITE_STORAGE_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionItemIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Both fields are reset after every result, denied or not, and even for codes passed to
        // the superclass, so a later result cannot act on a stale position.
        this.permissionRequestCode = -1;
        this.permissionItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists react when the activity comes back. EXPANDED means the manager
        // holds fresh tracks, so it expands again. SAVED reloads the file with a one-day age.
        // Other states leave the playlist as it is.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio97943_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
        // Marks that the activity is being recreated for a configuration change. onPause clears
        // the mark again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is stored only when a fetch is running. On restore, onCreate treats its
        // presence as a reason to load the playlist with age 0.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing. Otherwise the
        // key is left out, and onCreate's default of 0 applies.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type preference is read again on every start, since settings may have changed
        // while the activity was stopped.
        playbackMode = PodcastPreferences.getPlayerType(this);

        // The service is bound with a START action and player type 3. Binding is asynchronous:
        // audioService stays null until onServiceConnected, so most controls do nothing in the
        // meantime.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;

            Intent intent = new Intent(
                    "com.ixlevan.usaflorida.audio.action.START",
                    null, this,
                    AudioService.class);
            intent.putExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 3);

            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            // cacheBound takes the result of bindService, so when binding cannot be made the flag
            // stays false and the next onStart tries again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created and registered only when null. onStop unregisters and nulls them,
        // so each start registers exactly one instance of each.
        if (audioServiceReceiver == null) {
            final IntentFilter serviceReceiverFilter =
                    new IntentFilter("com.ixlevan.usaflorida.broadcast.STATE_CHANGED");
            serviceReceiverFilter.addAction("com.ixlevan.usaflorida.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceReceiverFilter.addAction("com.ixlevan.usaflorida.broadcast.POSITION_CHANGED");
            serviceReceiverFilter.addAction("com.ixlevan.usaflorida.broadcast.TRACK_CHANGED");
            serviceReceiverFilter.addAction("com.ixlevan.usaflorida.broadcast.ERROR");
            serviceReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(
                        audioServiceReceiver, serviceReceiverFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            final IntentFilter setRingtoneReceiverFilter =
                    new IntentFilter("com.ixlevan.usaflorida.SetRingtoneService.RINGTONE_SET");
            setRingtoneReceiverFilter.addAction("com.ixlevan.usaflorida.SetRingtoneService.ERROR");
            setRingtoneReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(
                        setRingtoneReceiver, setRingtoneReceiverFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            final IntentFilter serviceReceiverFilter =
                    new IntentFilter("com.ixlevan.usaflorida.Radio97943.PlaylistManager.broadcast.PLAYLIST_LOADED");
            serviceReceiverFilter.addAction("com.ixlevan.usaflorida.Radio97943.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            serviceReceiverFilter.addAction("com.ixlevan.usaflorida.Radio97943.PlaylistManager.broadcast.PLAYLIST_SAVED");
            serviceReceiverFilter.addAction("com.ixlevan.usaflorida.Radio97943.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            serviceReceiverFilter.addAction("com.ixlevan.usaflorida.Radio97943.PlaylistManager.broadcast.ERROR");
            serviceReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(
                        playlistManagerReceiver, serviceReceiverFilter);
            }
        }

        // Does nothing until the service is bound. The connection callback calls it again.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved when the activity leaves view, unless the manager is
        // already saving.
        if (playlistExpandable &&
                !Radio97943_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The unbind must match the earlier bind, so the unbind happens in onStop and the flags
        // are reset for the next onStart.
        if (serviceBound || serviceStarting) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceStarting = false;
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

        // The blinker and the progress loop are stopped and the time is left visible. Otherwise a
        // tick could leave the text hidden when the activity returns.
        blinker.stop();
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
            timeCurrentView.setVisibility(View.VISIBLE);
        }

        // Dropping the title view makes refreshPlaybackUi set the title from the service again on
        // the next start. It updates the title only while this reference is null.
        trackTitleView = null;
        seekBar = null;

        hideRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchVibrantColor, int swatchOtherColor) {
        // -1 means no vibrant swatch. Then only the theme is applied, using the other swatch
        // colour.
        if (swatchVibrantColor != -1) {
            toolbarColor = swatchVibrantColor;

            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(swatchOtherColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a row no longer bound to the adapter, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Menu ids carry the row position and group ids carry the action, which
        // onContextItemSelected decodes. Track info (6) is offered only when the row has an item.
        // The ringtone entry (1) also requires telephony.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);

                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasTelephony()) {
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

    private void applyToolbarTheme(int baseColorVibrant) {
        // With -1 the colour comes from the toolbar theme's text colour. If no toolbar theme is
        // found, currentColor keeps its previous value. The accent colour is then derived from
        // currentColor, and the play, pause and stop icons, the title and the time are tinted with
        // currentColor.
        if (baseColorVibrant == -1) {
            final int themeId = ThemeUtils.getThemeResId(
                    this, R.attr.toolbar_theme);
            if (themeId != 0) {
                final Context toolbarContext =
                        ThemeUtils.getThemedContext(this, themeId);

                baseColorVibrant =
                        ThemeUtils.getTextColor(toolbarContext);

                currentColor = baseColorVibrant;
            }
        } else {
            currentColor = baseColorVibrant;
        }

        accentColor = currentColor;

        final int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            final Context toolbarContext = ThemeUtils.getThemedContext(this, themeId);
            accentColor =
                    ThemeUtils.getAccentColor(toolbarContext, currentColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(currentColor);
        }

        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(currentColor);
        }

        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other type throws
     * IllegalArgumentException, and the callers here pass only the three handled types.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameResId;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameResId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                nameResId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                nameResId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(nameResId);
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * The current index is set first, so the playlist the service receives already points at the
     * chosen track. The item is read from the adapter, not from the playlist, so nothing plays
     * while no adapter exists. Nothing plays while the service is unbound either.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem selectedItem = null;

        if (adapter != null) {
            selectedItem = (AudioItem) adapter.getItem(position);
        }

        if (selectedItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);

                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null, this,
                        audioService.getClass());
                intent.putExtra("com.ixlevan.usaflorida.extra.TRACK_INDEX", position);
                startService(intent);

                // Clearing the title view makes refreshPlaybackUi copy the new now-playing text
                // into the title.
                trackTitleView = null;

                // If the connection is not live, the same play intent is used to bind again.
                // onServiceConnected then refreshes the controls. Otherwise they are refreshed at
                // once.
                if (!serviceBound) {
                    serviceStarting = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Asks the playlist manager to load FILENAME if it is no older than the given age. The answer
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers refreshPlaylist.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent loadFromFileIntent = new Intent(
                "com.ixlevan.usaflorida.Radio97943.PlaylistManager.action.LOAD",
                null,
                this,
                Radio97943_PlaylistManager.class);

        loadFromFileIntent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", FILENAME);
        loadFromFileIntent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);

        startService(loadFromFileIntent);
    }

    /**
     * Acts only when the service holds this playlist. Callbacks are removed before posting, so
     * repeated calls keep a single progress loop running instead of stacking several.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && this.isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int pos = audioService.getPosition();
                if (pos != -1) {
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * The expander is a template without tracks: it sets path, owner and modes, and becomes the
     * manager's current playlist. The EXPAND intent then names the resource arrays that provide
     * the tracks and asks for a save afterwards. The spinner stays until PLAYLIST_EXPANDED, an
     * ERROR_EXPANDING status, or onStop.
     */
    private void refreshPlaylist() {
        Intent expandIntent = new Intent(
                "com.ixlevan.usaflorida.Radio97943.PlaylistManager.action.EXPAND",
                null,
                this.getApplicationContext(),
                Radio97943_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio97943/radio_playlist_28";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();

        Radio97943_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILES_RES_ID", R.array.Radio97943_track_files);
        expandIntent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio97943_track_titles);
        expandIntent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio97943_track_descriptions);
        expandIntent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio97943_track_types);
        expandIntent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", FILENAME);
        expandIntent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        showRefreshSpinner();
    }

    private void requestSetSound(int ringtoneType, int position) {
        // The type and position are stored before any prompt, because the dialog callbacks and
        // onRequestPermissionsResult read them from the fields.
        permissionRequestCode = ringtoneType;
        permissionItemIndex = position;

        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When Android says a rationale should be shown, a confirm dialog explains the need
            // first, and only OK requests the permission. Otherwise the request goes out at once
            // with the sound type as its request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Radio97943.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        permissionItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionItemIndex = -1;
                            }
                        }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // With storage access already granted, the sound is set directly and the pending
            // fields are cleared, because no permission result will arrive.
            switch (ringtoneType) {
                case REQUEST_WRITE_STORAGE_RINGTONE:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_WRITE_STORAGE_NOTIFICATION:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_WRITE_STORAGE_ALARM:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            permissionRequestCode = -1;
            permissionItemIndex = -1;
        }
    }

    /**
     * Opens the system write-settings screen for this package. The stored code and position are
     * kept until onActivityResult decides whether to continue.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        this.permissionRequestCode = requestCode;
        this.permissionItemIndex = position;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ixlevan.usaflorida"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionItemIndex = -1;
                    }
                }
        );
    }

    /**
     * The playlist is placed in the manager's current-playlist slot before the SAVE intent starts,
     * so the service saves this instance.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent(
                "com.ixlevan.usaflorida.Radio97943.PlaylistManager.action.SAVE",
                null,
                this,
                Radio97943_PlaylistManager.class);

        saveIntent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", FILENAME);
        Radio97943_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

    /**
     * Checks run in order: external storage mounted, playlist present, index valid, not a live
     * stream, and telephony for ringtones. The first check that fails shows its own toast. Once
     * all pass, SetRingtoneService receives the item, its folder and the type.
     */
    private void setAsSound(int position, int ringtoneType) {
        AudioItem selectedItem = null;
        int finalIndex = position;

        if (isExternalStorageMounted()) {
            if (playlist != null) {
                if (playlist.isValidIndex(finalIndex)) {
                    selectedItem = playlist.getItem(finalIndex);
                }
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(
                                Radio97943.this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(
                                Radio97943.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.ixlevan.usaflorida.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        setRingtoneIntent.putExtra("com.ixlevan.usaflorida.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.ixlevan.usaflorida.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        startService(setRingtoneIntent);
                        return;
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets the shuffle mode on both the local playlist and the service's playlist, which may be
     * the same object. The mode's name is committed synchronously under "PLAYLIST_MODE". A null or
     * empty message means no toast.
     */
    private void setPlaylistMode(
            Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist p = null;
        if (audioService != null) {
            p = audioService.getPlaylist();
        }
        if (p != null) {
            p.shuffleMode = shuffleMode;
        }

        final SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The service gets the mode through its setter. The local playlist field is set directly. The
     * name is committed under "REPEAT_MODE" in the same preferences file as the shuffle mode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        final SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The time view is looked up lazily. If it is not in the layout the text is dropped.
     */
    private void setTimeText(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is kept even when no view exists, so it can be saved and shown again after
        // recreation.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the button id. Dismissing by back
     * or outside goes to the cancel listener.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener buttonListener,
            DialogInterface.OnCancelListener cancelListener) {

        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * When the refresh item exists its action view expands and refreshSpinning becomes false.
     * Otherwise refreshSpinning stays true, and onCreateOptionsMenu starts the spinner once the
     * item is created.
     */
    private void showRefreshSpinner() {
        boolean spinnerPending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            spinnerPending = false;
        } else {
            spinnerPending = true;
        }
        refreshSpinning = spinnerPending;
    }

    /**
     * refreshSpinning is cleared even without a menu item, so a spinner that was never shown is
     * not started later.
     */
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * The pending task and item are cleared at once, so a later cancel of the progress dialog no
     * longer cancels anything. The dialog work is posted to uiHandler and runs on its thread.
     */
    void showTrackInfo(
            final AudioItem audioItem, final TrackInfo2 trackInfo) {
        pendingTask = null;
        pendingTrackItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String text = "";

                    // TrackInfo2.empty() is compared by identity, so only that very object means
                    // "no info". Then only the title and the item description are shown.
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        final String lineSeparator = System.getProperty("line.separator");

                        // A song title from the stream goes under the item title after a blank
                        // line. Example: "Station" and "Song" become "Station", an empty line,
                        // then "Song".
                        trackInfoTitle =
                                trackInfo.getSongTitle().length() > 0
                                        ? audioItem.title + lineSeparator + lineSeparator + trackInfo.getSongTitle()
                                        : audioItem.title;

                        // The shoutcast block has five lines: online or offline status, current
                        // and unique listeners, peak, maximum, and bitrate. These come from the
                        // TrackInfo2 fields.
                        text = getString(trackInfo.online != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + lineSeparator;
                        text += getString(R.string.metadata_current_listeners,
                                trackInfo.currentListeners, trackInfo.uniqueListeners) + lineSeparator;
                        text += getString(R.string.metadata_peak_listeners,
                                trackInfo.peakListeners) + lineSeparator;
                        text += getString(R.string.metadata_max_listeners,
                                trackInfo.maxListeners) + lineSeparator;
                        text += getString(R.string.metadata_bitrate,
                                trackInfo.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                    }

                    trackInfoShoutcast = text;
                    // The artist, album and year sections are blanked, so onPrepareDialog hides
                    // them for info that came through this method.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    private void showToast(String toastText) {
        // Null or empty text is ignored, so callers may pass optional messages unchecked.
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * The preferences file named here holds the shuffle and repeat modes. The list position uses
     * the activity's own getPreferences file instead.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.ixlevan.usaflorida.AudioActivity", Context.MODE_PRIVATE);
    }

    private void updatePlayButtons(boolean playing) {
        // Pause shows only while playing and while the service holds this playlist. Play shows in
        // every other case. The stop button is never hidden.
        boolean isPlayingThisPlaylist = playing && this.isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlayingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlayingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Resolves the cache file name through the cache service's local path. An unbound service or
     * an empty name counts as missing.
     */
    private boolean cachedFileExists(String localPath) {
        return audioCacheService != null && localPath != null && localPath.length() > 0
                && new File(audioCacheService.getLocalPath(localPath)).exists();
    }

    /**
     * A null URL counts as not new, so onPrepareDialog then shows empty info.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    // Hands the loaded playlist to the audio service, keeping its current track where possible.
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Receivers assign the loaded playlist to the playlist field before calling this, so the
        // equals test asks whether the service already holds this very object. If it holds an
        // unrelated playlist, the method returns and leaves the service alone.
        if (audioService != null && loadedPlaylist != null) {
            Playlist p = audioService.getPlaylist();
            if (p != null) {
                if (!p.equals(playlist)) {
                    if (!p.isSameAs(loadedPlaylist)) {
                        return;
                    }

                    // The service's index is trusted only while it still points at the service's
                    // current item. Otherwise the item is searched in the loaded playlist, first
                    // as an item and then by URI. Example: the playing track sat at index 2 and is
                    // now at 3, so the loaded playlist selects 3.
                    int index = p.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(p.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loadedPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }

                // The service's playback state is copied whenever it holds a playlist, so the list
                // shows the right state after the swap.
                loadedPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        }
    }

    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls to the saved first visible row, or to row 0 when nothing has been saved.
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, for example during a layout change. It is stored
            // as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        // The playback state and current track are stored next to the scroll index
                        // in the same preferences.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds a playlist equivalent to this one, whether it is playing,
     * paused or stopped. Receivers and controls use it to ignore another playlist's state.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isPlayingThisPlaylist = false;

        if (audioService != null) {
            if (playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                isPlayingThisPlaylist = true;
            }
        }

        return isPlayingThisPlaylist;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A null TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE means no
        // telephony.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void updateListAdapter() {
        if (recyclerView != null) {
            // The adapter is created once. Later playlists are swapped into it, so scroll and
            // listeners are kept. New adapters also get the cache service if it is bound.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio97943));
                ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(audioCacheService);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            restoreListPosition();

            // The same autoplay rules as in onServiceConnected. This path needs a bound service,
            // so autoplay runs here only when the service connected before the playlist arrived.
            if (playlist != null && audioService != null) {
                if (autoPlayIndex >= 0) {
                    boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

                    // Playback starts only if the service is stopped, or is paused on another
                    // playlist. The flags are cleared either way.
                    if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                        playTrack(autoPlayIndex);
                    }

                    autoPlayIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

                    if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                        playTrack(0);
                    }

                    autoPlayPending = false;
                }
            }
        }
    }

    private boolean canWriteSettings() {
        // Before Android M there is no separate write-settings permission, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Gives the shuffle mode for playlists built or loaded here, and the fallback for the shuffle
     * toggle when there is no playlist.
     */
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Broadcasts are handled only while the service holds this playlist, so another screen's
     * playback does not move these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingThisPlaylist()) {
                if ("com.ixlevan.usaflorida.broadcast.STATE_CHANGED".equals(action)) {
                    String stateText = intent.getStringExtra("com.ixlevan.usaflorida.extra.STATE");
                    intent.getIntExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 0);

                    // Paused blinks the time. Preparing shows the new title and resets the time.
                    // Playing restarts the progress loop. Stopped resets the seek bar and time,
                    // and clears the title unless it already shows no_track.
                    switch (AudioService.PlaybackState.valueOf(stateText)) {
                        case Paused:
                            updatePlayButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;

                        case Preparing:
                            if (audioService != null) {
                                String title = audioService.getNowPlayingText();
                                setTrackTitle(title);
                            }

                            updatePlayButtons(true);
                            if (blinker != null && timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;

                        case Playing:
                            refreshPlaybackUi();
                            updatePlayButtons(true);
                            if (blinker != null && timeCurrentView != null) {
                                blinker.stop();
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
                            updatePlayButtons(false);
                            if (blinker != null && timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }

                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        default:
                            break;
                    }

                    // Each state change starts a fresh cache sync and cancels the previous one. A
                    // cancelled task redraws nothing in onPostExecute, so only the latest result
                    // reaches the list.
                    if (audioCacheService != null) {
                        if (cacheSyncTask != null) {
                            cacheSyncTask.cancel(true);
                        }
                        cacheSyncTask = new CacheSyncTask();
                        cacheSyncTask.activity = Radio97943.this;
                        cacheSyncTask.execute();
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.ixlevan.usaflorida.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPosition =
                                intent.getIntExtra(
                                        "com.ixlevan.usaflorida.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);

                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        int seekPosition =
                                intent.getIntExtra(
                                        "com.ixlevan.usaflorida.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.ixlevan.usaflorida.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text =
                            intent.getStringExtra(
                                    "com.ixlevan.usaflorida.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track. Text that arrives while the service reports
                    // Stopped clears the title instead, unless the title already shows no_track.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else {
                        if (audioService != null &&
                                audioService.getState() == AudioService.PlaybackState.Stopped &&
                                statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }

                    setTrackTitle(text);
                } else if ("com.ixlevan.usaflorida.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to do.
                } else if ("com.ixlevan.usaflorida.broadcast.ERROR".equals(action)) {
                    String errorMessage =
                            intent.getStringExtra(
                                    "com.ixlevan.usaflorida.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // isSameService is computed before the playlist is replaced, so it compares the
            // service with the old playlist. The loaded playlist gets repeat OFF and the default
            // shuffle mode. It is then synced, installed in the list and saved again. The blinker
            // restarts if this playlist is paused.
            if ("com.ixlevan.usaflorida.Radio97943.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isSameService =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist p = Radio97943_PlaylistManager.getCurrentPlaylist();

                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    updateListAdapter();
                    savePlaylist();

                    if (isSameService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();

                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            AudioService.PlaybackState playbackState = audioService.getState();
                            if (playbackState == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.ixlevan.usaflorida.Radio97943.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding from the resource arrays.
                refreshPlaylist();
            } else if ("com.ixlevan.usaflorida.Radio97943.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as PLAYLIST_LOADED without the save, because refreshPlaylist asked the
                // manager to save after expanding. The spinner is hidden even when no playlist
                // came back.
                boolean isSameService =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist p = Radio97943_PlaylistManager.getCurrentPlaylist();

                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    updateListAdapter();

                    if (isSameService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshSpinner();
            } else if ("com.ixlevan.usaflorida.Radio97943.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Do nothing.
            } else if ("com.ixlevan.usaflorida.Radio97943.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This local statusText hides the activity's field of the same name.
                String statusText = intent.getStringExtra("com.ixlevan.usaflorida.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // Only an expansion error needs handling, because it ends the spinner that
                    // refreshPlaylist started.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);

                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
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

            if ("com.ixlevan.usaflorida.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.ixlevan.usaflorida.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Runs in the background over every item and matches cache entries against files on disk and
     * against the service's current track. It returns whether any entry changed, and onPostExecute
     * then redraws the list.
     */
    final class CacheSyncTask extends
            AsyncTask<Object, Object, Object> {

        Radio97943 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            AudioCacheService cache = activity.audioCacheService;
            boolean changed = false;

            if (currentPlaylist != null && cache != null) {
                // Queued downloads are started only when NetworkState allows downloading at this
                // moment.
                boolean queueAllowed = NetworkState.isDownloadAllowed();

                AudioService audioService = activity.audioService;
                if (audioService != null) {
                    boolean isSamePlaylistPlaying = currentPlaylist.isSameAs(audioService.getPlaylist());
                    // The current item counts only while the service holds this playlist. Every
                    // later use also requires isSamePlaylistPlaying, so no row is treated as
                    // current while another playlist plays.
                    AudioItem currentItem = isSamePlaylistPlaying
                            ? audioService.getCurrentItem()
                            : AudioItem.empty();

                    final int count = currentPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            if (cache.isLoaded(url)) {
                                CacheItem cacheItem = cache.getCacheItem(url);

                                // A pinned entry loses its flag when the file is gone.
                                if (cacheItem.pinned) {
                                    if (!activity.cachedFileExists(cacheItem.fileName)) {
                                        cache.setEntryFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.cachedFileExists(cacheItem.fileName)) {
                                        cache.setEntryFlag(url, true);
                                    } else {
                                        cache.setStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Queued entries start downloading only for remote, non-live
                                // items. An entry left PLAYING or STREAMING on a track that is not
                                // current is set to STOPPED.
                                if (queueAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        cache.download(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!(isSamePlaylistPlaying && isCurrentItem)) {
                                        cache.setStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track's entry mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. A stopped service leaves it
                            // unchanged.
                            if (isSamePlaylistPlaying && isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cache.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cache.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }

                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    cache.setStatus(url, CacheItem.CacheState.PAUSED);

                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run, because there is no playing
                    // track to compare with.
                    final int count = currentPlaylist.size();
                    AudioItem item;
                    String url;
                    CacheItem cacheItem;

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        item = currentPlaylist.getItem(i);
                        if (item != null) {
                            url = item.uri;

                            if (cache.isLoaded(url)) {
                                cacheItem = cache.getCacheItem(url);

                                if (cacheItem.pinned) {
                                    if (!activity.cachedFileExists(cacheItem.fileName)) {
                                        cache.setEntryFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.cachedFileExists(cacheItem.fileName)) {
                                        cache.setEntryFlag(url, true);
                                    } else {
                                        cache.setStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean cacheListsChanged = (Boolean) result;

            // The result is a Boolean from doInBackground. The list is redrawn only when this task
            // was not replaced or cancelled and something changed.
            if (!isCancelled() && cacheListsChanged) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}

/*
 * Drives a radio playlist screen: a RecyclerView of tracks plus play, pause and stop controls that
 * send action intents to a bound AudioService, with local broadcasts from that service updating
 * the title, elapsed time and buttons. The playlist is built from resource arrays or, when
 * expandable, loaded, expanded and saved by Radio97934_PlaylistManager, which hands results back
 * through its static last-playlist slot and a broadcast. A bound AudioCacheService handles
 * downloads, and CacheSyncTask reconciles cache entries with files and playback. onStart binds
 * both services and registers three receivers; onStop undoes each, so those flags and fields must
 * stay paired.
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

public class Radio97934 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * Static, so one checker serves every instance of this activity; isParentReachable asks it
     * with the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Last palette swatch from onToolbarSwatchReady, painted as the background of the
     * music_controls bar; stays 0 until a swatch other than -1 arrives.
     */
    private int toolbarColor;
    /**
     * Text most recently passed to setTrackTitle, kept even when the title view is missing. It is
     * saved as "StatusText" and restored in onCreate, and the receivers compare it with the
     * no_track string before blanking the title.
     */
    private String statusText;
    /**
     * Station whose name fills share text when no track description exists; -1 until onCreate
     * replaces it with StationNames.getDefaultId.
     */
    int stationId = -1;
    /**
     * Pending ringtone request: 1 ringtone, 2 notification sound, 3 alarm, -1 none. It and
     * permissionItemId outlive the permission dialogs and the system settings round trip, and each
     * end of that flow resets both to -1.
     */
    private int permissionRequestCode = -1;
    /**
     * Playlist position the pending ringtone request applies to; it is the menu item id, which
     * onCreateItemContextMenu sets to the row position.
     */
    private int permissionItemId = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message updates the same toast rather than creating
     * another one.
     */
    private Toast toast = null;
    /**
     * Color used to tint the controls; applyThemeColor overwrites this default from the toolbar
     * theme or from the swatch text color.
     */
    private int textColor = -536870913;
    private int accentColorUnused = -536870913;
    /**
     * True between onServiceConnected and onStop or a lost connection.
     */
    private boolean serviceBound = false;
    /**
     * Set just before bindService so onStart and playTrackAt do not bind twice while a connection
     * is pending; onStop unbinds when either flag is set.
     */
    private boolean serviceBinding = false;
    private AudioService audioService;
    /**
     * Holds the result of bindService for the cache, so a refused bind leaves it false and onStop
     * skips unbinding.
     */
    private boolean cacheBound;
    /**
     * Receiver fields are null while unregistered; onStart creates and registers each only when
     * null, and onStop unregisters and nulls it.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Bound cache service, null until cacheConnection connects; the download and delete menu
     * actions fall back to intents for AudioCacheService while it is null.
     */
    private AudioCacheService cacheService;
    /**
     * Ringtone, notification and alarm entries stay off the context menu and are ignored in
     * onContextItemSelected while these are false.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * Controls the share entry of the row context menu; showShareAction separately controls the
     * toolbar share button.
     */
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    /**
     * In-process broadcast bus used for all three receivers; obtained first in onCreate because
     * onStart registers on it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Current phase of the paused-time blink; blinkTask shows the time when true and hides it when
     * false, then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it posts to the thread that built the activity; track-info
     * results use it to reach the dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Index from the launching intent's "AutoPlayTrack" extra, or -1; consumed once by
     * refreshPlaylistView or onServiceConnected.
     */
    private int autoPlayTrack = -1;
    /**
     * True when this launch should start playback from track 0 if no specific track was requested;
     * cleared once playback has been considered.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item from the options menu, or null before the menu is built or when the refresh
     * action is removed; showRefreshAction then defers through progressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when showRefreshAction ran before the refresh item existed, so onCreateOptionsMenu
     * expands it once the menu is built; saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; set from playlistExpandable in onCreate or
     * restored from the saved state.
     */
    private boolean needRefreshAction;
    /**
     * Whether the track arrays describe a playlist the manager must expand; decides between load
     * and direct build in onCreate, and gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Playlist shown in the list. It may be replaced by a manager broadcast, or by the service's
     * own instance when onServiceConnected finds the two isSameAs each other.
     */
    private Playlist playlist;
    private TextView trackTitleView;
    private CacheLoadState cacheLoadState;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * At most one sync runs: a new state change cancels the previous task before starting another,
     * and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * True while the track-info dialog (id 2) is meant to be up; set by showTrackInfo, cleared by
     * its OK and cancel handlers, and saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * Content view of dialog 2, kept so onPrepareDialog can fill it and onSaveInstanceState can
     * read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog, captured at save time and reapplied after the description
     * is set.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in dialog 2's sections; an empty or null one hides its heading, line and text
     * view.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 shows; saved as a parcelable under
     * "GettingTrackInfo" so it survives recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * Running fetch for pendingTrackItem, cancelled when dialog 3 is cancelled or the activity is
     * destroyed, and cleared by showTrackInfo.
     */
    TrackInfoTask metadataTask;
    /**
     * Live-stream source whose info is not fetched again; isNewHtml compares against it. Volatile
     * makes a write on one thread visible on others, and it is saved as "LastBad7Html".
     */
    volatile String lastBadUrl;

    /**
     * Builds the "listening to" share text for one item from its title, artist, album, year and,
     * for remote items, its uri. A null item, or one with neither title nor uri, yields an empty
     * string so callers can substitute the station name.
     */
    private String describeTrack(AudioItem item) {
        // Example: title "Song", artist "A", no album, year "1999", remote source "s1" gives
        // "Song (A, 1999) s1" inside the listening_to text. An empty description is returned
        // as is.
        String description = "";
        if ((item != null) && (item.title != null) && (item.title.length() > 0)) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean haveArtist = (artist != null) && (artist.length() > 0);
            boolean haveAlbum = (album != null) && (album.length() > 0);
            boolean haveYear = (year != null) && (year.length() > 0);
            description = item.title;
            // Parentheses appear only when at least one detail exists, and the details are joined
            // with ", " in the fixed order artist, album, year.
            if (haveArtist || haveAlbum || haveYear) {
                description += " (";
                if (haveArtist) {
                    description += artist;
                    if (haveAlbum) {
                        description += ", " + album;
                    }
                    if (haveYear) {
                        description += ", " + year;
                    }
                } else if (haveAlbum) {
                    description += album;
                    if (haveYear) {
                        description += ", " + year;
                    }
                } else if (haveYear) {
                    description += year;
                }
                description += ")";
            }
            // Only remote items append their source.
            if (item.isRemote()) {
                if (description.length() > 0) {
                    description += " ";
                }
                description += item.uri;
            }
        } else if ((item != null) && (item.uri != null) && (item.uri.length() > 0)) {
            description = item.uri;
        }
        // Only a non-empty description is wrapped, so an empty result stays empty and callers can
        // test it with length() == 0.
        return (description.length() > 0) ? getString(R.string.listening_to, description) : description;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Title and type strings feed the base activity's analytics.
        return getString(R.string.Radio97934_activity_title);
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
        // Names of the classes this activity may return to come from the activity_000_classes
        // array resource.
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

    /**
     * Runs the storage-permission step of setting a sound. The request is stored first so dialog
     * callbacks and onRequestPermissionsResult can find it. With WRITE_EXTERNAL_STORAGE already
     * granted the sound is set at once and the request cleared; otherwise the system request is
     * made, after a confirm dialog when a rationale should be shown. Example: requestCode 2 and
     * itemId 5, granted, calls setRingtoneFromItem(5, TYPE_NOTIFICATION).
     */
    private void requestRingtonePermission(int requestCode, int itemId) {
        permissionRequestCode = requestCode;
        permissionItemId = itemId;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Positive asks the system using the stored request code; any
                                // other button drops the request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Radio97934.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode
                                        );
                                    }
                                    break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        permissionRequestCode = -1;
                                        permissionItemId = -1;
                                    }
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionItemId = -1;
                            }
                        }
                );
            } else {
                // The outcome arrives in onRequestPermissionsResult with this requestCode.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode
                );
            }
        } else {
            // Codes map to types: 1 ringtone, 2 notification, 3 alarm; another code sets nothing
            // but is still cleared below.
            switch (requestCode) {
                case 1: {
                    setRingtoneFromItem(itemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
                case 2: {
                    setRingtoneFromItem(itemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
                case 3: {
                    setRingtoneFromItem(itemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            permissionRequestCode = -1;
            permissionItemId = -1;
        }
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * the permission is now held and a request is still pending, the flow resumes at the
     * storage-permission step; if not, the pending request is dropped. Every code also reaches
     * super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent results) {
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if ((permissionRequestCode != -1) && (permissionItemId != -1)) {
                        requestRingtonePermission(permissionRequestCode, permissionItemId);
                    }
                } else {
                    permissionRequestCode = -1;
                    permissionItemId = -1;
                }
            }
            break;
        }
        super.onActivityResult(requestCode, resultCode, results);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar and the shuffle and repeat indicators. Play, pause and stop need a
     * service reference and do nothing until it connects; prev and next fall back to moving the
     * local cursor.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Play hands this activity's playlist to the service and starts at its current
                // index, or 0 with no playlist; player type 3 is set on the service and also sent
                // as an extra.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    intent.putExtra("com.ixlevan.usaflorida.extra.TRACK_INDEX", ((playlist != null) ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass()
                    ));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()
                    ));
                }
            } else if (id == R.id.prev) {
                // When the service holds this playlist it skips tracks itself; otherwise only the
                // local cursor moves and the list redraws, without starting playback.
                // isCurrentPlaylistPlaying also guarantees audioService is non-null here.
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass()
                    ));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG
                    ).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass()
                    ));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG
                    ).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE: any mode other than SEQUENTIAL switches
                // to SEQUENTIAL.
                if (((playlist != null) ? playlist.shuffleMode : getPlaylistMode()) == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist the mode
                // reads as OFF, so a press moves to ONE_TRACK.
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    }
                    break;
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    }
                    break;
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    }
                    break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Dispatches context-menu actions by group id, with the item id carrying the playlist
     * position. Groups 1 to 4 and 6 come from onCreateItemContextMenu; 11 to 19 are handled too.
     * Any handled group returns true even when its checks stop it doing anything, while unknown
     * groups and an item id of -1 go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean consumed = false;
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();

            switch (groupId) {
                case 1: {
                    // Setting a sound needs write-settings access first and storage access second;
                    // without the first, the settings screen is offered and onActivityResult
                    // resumes from there.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, itemId);
                        } else {
                            requestWriteSettingsPermission(1, itemId);
                        }
                    }
                }
                break;
                case 2: {
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, itemId);
                        } else {
                            requestWriteSettingsPermission(2, itemId);
                        }
                    }
                }
                break;
                case 3: {
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, itemId);
                        } else {
                            requestWriteSettingsPermission(3, itemId);
                        }
                    }
                }
                break;
                case 4: {
                    if (shareAllowed) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem shareItem = playlist.getItem(itemId);
                            if (shareItem != null) {
                                // Example: an item titled "Song" with no details shares the
                                // listening_to text for "Song"; an item with neither title nor uri
                                // shares the station name instead.
                                String track = describeTrack(shareItem);
                                if (track.length() == 0) {
                                    track = getString(R.string.listening_to, StationNames.getName(this, stationId));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, track);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG
                                ).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                }
                break;
                case 6: {
                    if (playlist != null) {
                        AudioItem titleItem = playlist.getItem(itemId);
                        if (titleItem != null) {
                            // Only the item is recorded here; onPrepareDialog for id 3 starts the
                            // fetch.
                            pendingTrackItem = titleItem;
                            showDialog(3);
                        }
                    }
                }
                break;
                // Group 11 downloads a remote, non-live item and asks the cache to play it
                // afterwards. The callback is a PendingIntent to AudioService's PLAY action
                // carrying the track index, player type, playlist id, manager action prefix,
                // title, and a nested PendingIntent that loads the saved playlist file.
                case 11: {
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(itemId);
                        if ((downloadItem != null) && downloadItem.isRemote()) {
                            if (!downloadItem.type.isLiveStream()) {
                                // Each PendingIntent gets a fresh IdGenerator request code.
                                // PendingIntents whose intents match and share a request code are
                                // treated as one, and with flags 0 an existing one keeps its old
                                // extras, so a reused code could deliver another track's index.
                                int callbackRequestCode = IdGenerator.next();
                                Playlist callbackPlaylist = playlist;
                                String callbackTitle = downloadItem.title;
                                Intent callbackIntent = new Intent("com.ixlevan.usaflorida.audio.action.PLAY",
                                        null,
                                        this,
                                        AudioService.class
                                );
                                callbackIntent.putExtra("com.ixlevan.usaflorida.extra.TRACK_INDEX", itemId);
                                callbackIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 3);
                                if (callbackPlaylist != null) {
                                    callbackIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYLIST_ID", callbackPlaylist.id);
                                }
                                callbackIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYLIST_MANAGER_PREFIX", Radio97934_PlaylistManager.getActionPrefix());
                                // A title is sent only when non-empty.
                                if ((callbackTitle != null) && (!callbackTitle.isEmpty())) {
                                    callbackIntent.putExtra("com.ixlevan.usaflorida.extra.TITLE", callbackTitle);
                                }
                                Intent loadIntent = Radio97934_PlaylistManager.createLoadIntent(this, "Radio97934_playlist.json");
                                callbackIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(
                                        this,
                                        IdGenerator.next(),
                                        loadIntent,
                                        0
                                ));
                                PendingIntent callback = PendingIntent.getService(
                                        this,
                                        callbackRequestCode,
                                        callbackIntent,
                                        0
                                );
                                // With the cache bound it is called directly; otherwise the same
                                // download is requested through a DOWNLOAD intent with AUTOPLAY
                                // true and the callback attached.
                                if (callback != null) {
                                    if (cacheService != null) {
                                        cacheService.startDownload(downloadItem.uri,
                                                false,
                                                true,
                                                callback
                                        );
                                    } else {
                                        Intent intent = new Intent("com.ixlevan.usaflorida.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class
                                        );
                                        intent.putExtra("com.ixlevan.usaflorida.extra.FROM_URI", downloadItem.uri);
                                        intent.putExtra("com.ixlevan.usaflorida.extra.AUTOPLAY", true);
                                        intent.putExtra("com.ixlevan.usaflorida.extra.AUTOPLAY_INTENT", callback);
                                        startService(intent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG
                                    ).show();
                                }
                            }
                        }
                    }
                }
                break;
                // Group 12 queues the same download without autoplay, again through the bound
                // cache or a DOWNLOAD intent.
                case 12: {
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(itemId);
                        if ((downloadItem != null) && downloadItem.isRemote()) {
                            if (!downloadItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(downloadItem.uri);
                                } else {
                                    Intent intent = new Intent("com.ixlevan.usaflorida.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class
                                    );
                                    intent.putExtra("com.ixlevan.usaflorida.extra.FROM_URI", downloadItem.uri);
                                    intent.putExtra("com.ixlevan.usaflorida.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                }
                break;
                // Cancelling needs the bound cache; without it nothing is sent.
                case 13: {
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem cacheItem = playlist.getItem(itemId);
                        if (cacheItem != null) {
                            cacheService.cancelDownload(cacheItem.uri);
                        }
                    }
                }
                break;
                // Groups 14 and 15 both play the chosen position.
                case 14:
                case 15: {
                    playTrackAt(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
                // Pause and stop act only when the chosen row is the current track of the playlist
                // the service holds; autoplay is switched off before the intent is sent.
                case 16: {
                    if (audioService != null) {
                        boolean isCurrentTrack = (playlist != null)
                                && playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(itemId);
                        if (isCurrentTrack) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass()
                            );
                            startService(intent);
                        }
                    }
                }
                break;
                case 17: {
                    if (audioService != null) {
                        boolean isCurrentTrack = (playlist != null)
                                && playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(itemId);
                        if (isCurrentTrack) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass()
                            );
                            startService(intent);
                        }
                    }
                }
                break;
                // Group 18 writes 0 into the item's cache entry int. For the current track the
                // service is also reset, and the list redraws whenever something changed; without
                // a bound cache only the current-track reset happens.
                case 18: {
                    if ((audioService != null) && (playlist != null)) {
                        boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(itemId);
                        boolean shouldUpdate = false;
                        if (isCurrentTrack) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.reset();
                            if (cacheService != null) {
                                cacheService.setEntryInt(playlist.getUri(itemId), 0);
                            }
                            shouldUpdate = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setEntryInt(playlist.getUri(itemId), 0);
                                shouldUpdate = true;
                            }
                        }
                        if (shouldUpdate) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
                // Group 19 deletes the item's cache entry directly or through a DELETE intent.
                case 19: {
                    if (playlist != null) {
                        AudioItem deleteItem = playlist.getItem(itemId);
                        if (deleteItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteEntry(deleteItem.uri);
                            } else {
                                Intent intent = new Intent("com.ixlevan.usaflorida.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );
                                intent.putExtra("com.ixlevan.usaflorida.extra.FROM_URI", deleteItem.uri);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
                default: {
                    return super.onContextItemSelected(item);
                }
            }
            consumed = true;
        } else {
            return super.onContextItemSelected(item);
        }
        return consumed;
    }

    /**
     * Order matters: the controls stub is inflated before buttons are looked up, the recycler
     * exists before any playlist is shown, and saved state is read before the autoplay and load
     * decisions that depend on it. The playlist then comes from the manager's load for expandable
     * lists, from a later manager broadcast when it is already busy, or from a direct build of
     * resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio97934_activity_title);
        boolean showingInfo = false;
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // View.NO_ID keeps the id that the inflated root declares in radio_controls.
            stub.setInflatedId(View.NO_ID);
            // Inflation replaces the stub in the hierarchy, so the later findViewById calls for
            // the controls search the inflated layout.
            View stubbed = stub.inflate();
            if (stubbed == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Buttons are looked up once and each gets this activity as its click listener; a missing
        // one is skipped.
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
        // setHasFixedSize tells RecyclerView its own size does not depend on adapter contents.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1) {
            stationId = StationNames.getDefaultId(this);
        }

        // On recreation a pending info fetch counts as an info dialog being up, which sets maxAge
        // to 0 for the load below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingInfo = showingTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                showingInfo = true;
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
                // The restored title is shown at once, before any service connects.
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Autoplay is armed only on a fresh launch not flagged "fromNotification"; recreation or a
        // notification launch clears any requested track. Example: AutoPlayTrack 2 on a fresh
        // launch leaves autoPlayTrack 2 and autoPlayPending true; the same intent after rotation
        // gives -1 and false.
        boolean noAutoPlay = false;
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            noAutoPlay = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = (savedInstanceState == null) && (!noAutoPlay);
        if (!autoPlayPending) {
            autoPlayTrack = -1;
        }

        // While the manager is not busy this activity decides how to get the playlist; while it
        // is, the manager's broadcast will deliver it.
        if (!Radio97934_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio97934_track_types, R.array.Radio97934_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // maxAge sent to the manager is DAY_IN_MILLIS normally and 0 when an info dialog
                // was showing or being fetched; the manager answers with PLAYLIST_LOADED or
                // PLAYLIST_NOT_LOADED.
                long maxAge = ((!showingTrackInfo) && (!showingInfo)) ? DateUtils.DAY_IN_MILLIS : 0;
                startPlaylistLoad(maxAge);
            } else {
                // A non-expandable playlist is built synchronously from the four track arrays,
                // with getPlaylistMode's shuffle and repeat OFF, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio97934/radio_playlist_19";
                expander = expander.addTracks(this, R.array.Radio97934_track_files, R.array.Radio97934_track_titles, R.array.Radio97934_track_descriptions, R.array.Radio97934_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                expander.shuffleMode = shuffleMode;
                expander.repeatMode = repeatMode;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // After recreation the saved flags are kept; a fresh create recomputes them from the
            // track arrays.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio97934_track_types, R.array.Radio97934_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A running expansion expands the refresh action now, or defers it until the menu
            // exists.
            if (Radio97934_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 asks applyThemeColor to take the text color from the toolbar theme.
        applyThemeColor(-1);
    }

    /**
     * Builds the two managed dialogs. Id 2 is the track-info alert whose view is kept in
     * trackInfoView for onPrepareDialog to fill; closing it by OK or cancel clears
     * showingTrackInfo. Id 3 is an indeterminate progress dialog shown while track info loads.
     * Other ids go to super.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                (new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        showingTrackInfo = false;
                                    }
                                })
                        )
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            break;
            case 3: {
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                ((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // Cancelling the progress dialog stops the fetch and removes the dialog, so
                    // the next showDialog(3) builds it fresh and prepares a new fetch; with no
                    // fetch running, nothing is cleared.
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
            }
            break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * True for a non-null url other than lastBadUrl; null and the recorded url both give false, so
     * no fetch starts for them.
     */
    private boolean isNewHtml(String url) {
        return (url != null) && (!url.equals(lastBadUrl));
    }

    /**
     * Inflates the radio options menu. Share is pinned to the toolbar with a share icon, or
     * removed when showShareAction is false. The refresh item is kept and remembered only when
     * needRefreshAction is set, and a deferred expand request is applied now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base activity finishes the menu through its three-argument variant.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any info fetch and drops the service reference; unbinding already happened in
     * onStop.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Shuffle items report false so the base activity also receives them after the mode change;
     * repeat items are consumed only when a playlist exists. Anything unconsumed goes to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG
                ).show();
            }
            break;
            case R.id.share: {
                String what = "";
                // The service's text takes precedence when it has a track, but the no-track
                // placeholder is never shared. Remote items also append their source.
                if ((audioService != null) && (audioService.hasTrack())) {
                    String track = audioService.getNowPlayingText();
                    if ((track != null) && (track.length() > 0) && (!track.equals(getString(R.string.no_track)))) {
                        what = getString(R.string.listening_to, track);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if ((item2 != null) && (item2.isRemote())) {
                        if (what.length() > 0) {
                            what += " ";
                        }
                        what += item2.uri;
                    }
                } else {
                    // Without a service track the local current item is described; an index of -1
                    // leaves the text empty.
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        what = describeTrack(playlist.getCurrentItem());
                    }
                }
                // Example: with nothing playing and no current index, the listening_to text for
                // the station name is shared.
                if (what.length() == 0) {
                    what = getString(R.string.listening_to, StationNames.getName(this, stationId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, what);
                startActivity(sendIntent);
            }
            break;
            // The scroll position is saved before expanding, so the rebuilt list can restore it.
            case R.id.refresh: {
                saveListPosition();
                startPlaylistExpand();
                getEventName();
                getActivityTitleForAnalytics();
            }
            break;
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                consumed = false;
            }
            break;
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                consumed = false;
            }
            break;
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    consumed = false;
                }
            }
            break;
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    consumed = false;
                }
            }
            break;
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    consumed = false;
                }
            }
            break;
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()
                    ));
                }
            }
            break;
            default: {
                consumed = false;
            }
            break;
        }
        return consumed || super.onOptionsItemSelected(item);
    }

    /**
     * A swatch of -1 leaves the controls background as it was; the text color is applied in both
     * cases, with -1 meaning take it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout view = (LinearLayout) findViewById(R.id.music_controls);
            if (view != null) {
                view.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(textColor);
    }

    /**
     * Sets textColor from the argument, or for -1 from the toolbar theme's text color, keeping the
     * previous value when the theme attribute is missing. Play, pause and stop icons are then
     * tinted with SRC_IN, which keeps each icon's shape and replaces its colors, and the title and
     * time text take the same color.
     */
    private void applyThemeColor(int textColor) {
        if (textColor == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                int color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                this.textColor = color;
            }
        } else {
            this.textColor = textColor;
        }
        accentColorUnused = this.textColor;

        int accentId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (accentId != 0) {
            accentColorUnused = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, accentId), this.textColor);
        }
        ImageView controlView = (ImageView) findViewById(R.id.play);
        if (controlView != null) {
            controlView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        controlView = (ImageView) findViewById(R.id.pause);
        if (controlView != null) {
            controlView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }
        controlView = (ImageView) findViewById(R.id.stop);
        if (controlView != null) {
            controlView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Stores the scroll position on every pause so restoreListPosition can return to it.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Fills dialog 2 or starts dialog 3's fetch each time one is shown. For 2, the title falls
     * back to track_has_no_title and each optional section appears with its heading and line only
     * when its text is non-empty. For 3, live streams use StreamInfoTask, assets AssetMetadataTask
     * and other items StreamMetadataTask, each stored in metadataTask so it can be cancelled.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Nothing is filled unless the dialog is meant to be up and its view exists.
            if ((!showingTrackInfo) || (trackInfoView == null)) {
                return;
            }
            View separator;
            final ScrollView scroller;
            TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                    textView.setText(trackInfoTitle);
                } else {
                    textView.setText(getString(R.string.track_has_no_title));
                }
            }
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            separator = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (separator != null) {
                    separator.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (separator != null) {
                    separator.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.album_heading);
            separator = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (separator != null) {
                    separator.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (separator != null) {
                    separator.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.year_heading);
            separator = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (separator != null) {
                    separator.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (separator != null) {
                    separator.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            separator = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (separator != null) {
                    separator.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (separator != null) {
                    separator.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.description_heading);
            separator = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (separator != null) {
                    separator.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scroller != null) {
                        // Posting defers the scroll until the new text has been laid out, so the
                        // scroll range covers it; trackInfoScrollY is 0 for fresh info.
                        scroller.post(new Runnable() {
                            @Override
                            public void run() {
                                scroller.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (separator != null) {
                    separator.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live source equal to lastBadUrl (or a null one) skips the fetch and shows
                    // empty info at once.
                    if (isNewHtml(item.uri)) {
                        pendingTrackItem = item;
                        // The listener receives this activity and the item it reports on.
                        StreamInfoTask worker = new StreamInfoTask(new Radio97934StreamInfoListener(this, item));
                        metadataTask = worker;
                        worker.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    TrackInfoCallback nonStreamCompleted = new Radio97934TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetMetadataTask worker = new AssetMetadataTask(nonStreamCompleted);
                        metadataTask = worker;
                        try {
                            String fileName = item.uri;
                            String assetPath = fileName;
                            // Example: folder "music" and uri "a.mp3" open asset "music/a.mp3"; a
                            // null or empty folder opens "a.mp3".
                            if ((playlist != null) && (playlist.folder != null) && (!"".equals(playlist.folder))) {
                                assetPath = playlist.folder + "/" + fileName;
                            }
                            worker.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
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
                        StreamMetadataTask worker = new StreamMetadataTask(nonStreamCompleted);
                        metadataTask = worker;
                        worker.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no pending item the error runnable is posted instead of starting a fetch.
                if (handler != null) {
                    handler.post(new Radio97934ErrorRunnable(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes the storage-permission step for codes 1 to 3, setting the sound for the stored item
     * only when the first result is a grant; an empty result array counts as a denial. Pending
     * state is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(permissionItemId, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case 2: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(permissionItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case 3: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(permissionItemId, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            break;
        }
        permissionRequestCode = -1;
        permissionItemId = -1;
    }

    /**
     * For expandable playlists, refreshes ads and follows the manager's saved status: EXPANDED
     * expands again and SAVED loads with DAY_IN_MILLIS as maxAge; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio97934_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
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
        // Marks that the activity is being recreated for a configuration change.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves track-info and menu state for onCreate to read back. The dialog scroll offset is
     * captured only while the info dialog shows, so otherwise the restore reads its default 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with a START intent carrying player type 3 unless bound or binding,
     * binds the cache once, and registers the three local receivers. A null receiver field marks
     * it unregistered, so repeated starts never register twice. The progress UI is then refreshed
     * from whatever service reference is held.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if ((!serviceBound) && (!serviceBinding)) {
            serviceBinding = true;
            Intent bindIntent = new Intent("com.ixlevan.usaflorida.audio.action.START",
                    null,
                    this,
                    AudioService.class
            );
            bindIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 3);
            bindService(bindIntent,
                    playerConnection,
                    Context.BIND_AUTO_CREATE
            );
        }
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            // Audio service broadcasts: state, now-playing text, position, track change and error.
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
            // Results of SetRingtoneService.
            IntentFilter filter = new IntentFilter("com.ixlevan.usaflorida.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlevan.usaflorida.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            // Playlist manager results for load, save, expand and error.
            IntentFilter filter = new IntentFilter("com.ixlevan.usaflorida.Radio97934.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlevan.usaflorida.Radio97934.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlevan.usaflorida.Radio97934.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlevan.usaflorida.Radio97934.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlevan.usaflorida.Radio97934.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updateProgressUi();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding it, cancels the cache sync, unbinds both services, unregisters the receivers and
     * stops the timers. Cached title and seek views are dropped so they are looked up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        boolean save = playlistExpandable;
        if (save && (!Radio97934_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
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
        // With trackTitleView null, the next updateProgressUi sets the title from the service's
        // now-playing text.
        trackTitleView = null;
        if (currentTimeView != null) {
            // Removes a pending tick posted on the time view.
            currentTimeView.removeCallbacks(progressUpdater);
        }
        blinkTask.stop();
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Delivers fetched info for an item. Fetch state is cleared at once; the dialog work is posted
     * to the handler, where the progress dialog is removed, dialog 2's texts filled and dialog 2
     * shown. Artist, album and year are always blanked, so only the title, status block and
     * description can appear.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        metadataTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // Only a real result, not the shared empty instance compared by identity,
                    // produces the status block. Example: item title "Morning" and song title
                    // "News" give "Morning", a blank line, then "News".
                    if ((trackInfo != null) && (trackInfo != TrackInfo2.empty())) {
                        StringBuilder sbStatus = new StringBuilder();
                        String sep = System.getProperty("line.separator");
                        boolean hasDescription = (trackInfo.getSongTitle().length() > 0);
                        trackInfoTitle = hasDescription
                                ? (item.title + sep + sep + trackInfo.getSongTitle())
                                : item.title;
                        // Status lines in order: online or offline (online != 0 means online),
                        // current and unique listeners, peak, max, bitrate.
                        sbStatus.append(getString(trackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        sbStatus.append(sep);
                        sbStatus.append(getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners));
                        sbStatus.append(sep);
                        sbStatus.append(getString(R.string.metadata_peak_listeners, trackInfo.peakListeners));
                        sbStatus.append(sep);
                        sbStatus.append(getString(R.string.metadata_max_listeners, trackInfo.maxListeners));
                        sbStatus.append(sep);
                        sbStatus.append(getString(R.string.metadata_bitrate, trackInfo.bitrate));
                        trackInfoShoutcast = sbStatus.toString();
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Shows a two-button alert with one click listener for both buttons, which tells them apart by
     * the which argument; the cancel listener handles a cancelled dialog.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows pause instead of play only when isPlaying is true and the service holds this playlist;
     * exactly one of the two buttons is visible afterwards when both exist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean pauseVisible = (isPlaying && isCurrentPlaylistPlaying());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (pauseVisible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (pauseVisible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this,
                        "",
                        Toast.LENGTH_SHORT
                );
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Records the pending request and asks whether to open the system screen that grants this
     * package write-settings access. Positive starts it for result 50, where onActivityResult
     * resumes; any other button or a cancel clears the request.
     */
    private void requestWriteSettingsPermission(final int requestCode, int itemId) {
        permissionRequestCode = requestCode;
        permissionItemId = itemId;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI is written out, so it must equal the app's
                                // package for the screen to show this app.
                                settingsIntent.setData(Uri.parse("package:com.ixlevan.usaflorida"));
                                startActivityForResult(settingsIntent,
                                        50
                                );
                            }
                            break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                permissionRequestCode = -1;
                                permissionItemId = -1;
                            }
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionItemId = -1;
                    }
                }
        );
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid position, not a live stream,
     * and telephony when setting the phone ringtone; each failure shows its own toast. Passing
     * all, SetRingtoneService receives the item, the playlist folder and the type, and its
     * RINGTONE_SET or ERROR broadcast reaches SetRingtoneReceiver.
     */
    private void setRingtoneFromItem(int itemId, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem selectedItem = null;
                if (playlist.isValidIndex(itemId)) {
                    selectedItem = playlist.getItem(itemId);
                }
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG
                        ).show();
                    } else {
                        if ((!hasTelephony()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG
                            ).show();
                        } else {
                            Intent intent = new Intent(this,
                                    SetRingtoneService.class
                            );
                            intent.putExtra("com.ixlevan.usaflorida.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            intent.putExtra("com.ixlevan.usaflorida.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.ixlevan.usaflorida.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG
                    ).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG
                ).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names; any other type throws
     * IllegalArgumentException, so callers must pass one of them.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
            }
            break;
            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
            }
            break;
            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
            }
            break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Returns "radio_event", built from the lowercased activity type.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the manager to load the saved JSON playlist, passing maxAge as the MAX_AGE_MILLISECS
     * extra. The answer is a PLAYLIST_LOADED broadcast, read from the manager's last-playlist
     * slot, or PLAYLIST_NOT_LOADED, which starts an expansion.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.ixlevan.usaflorida.Radio97934.PlaylistManager.action.LOAD",
                null,
                this,
                Radio97934_PlaylistManager.class
        );
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", "Radio97934_playlist.json");
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Before the EXPAND intent is sent, a template playlist with this activity's path, source,
     * modes and owner, and no tracks added here, is stored in the manager's static slot; the
     * intent carries the four track-array resource ids and asks for a save afterwards. The result
     * arrives as PLAYLIST_EXPANDED.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent("com.ixlevan.usaflorida.Radio97934.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio97934_PlaylistManager.class
        );
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio97934/radio_playlist_19";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio97934_PlaylistManager.setLastPlaylist(expander.build());
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILES_RES_ID", R.array.Radio97934_track_files);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio97934_track_titles);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio97934_track_descriptions);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio97934_track_types);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", "Radio97934_playlist.json");
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Keeps the refresh action expanded until hideRefreshAction.
        showRefreshAction();
    }

    /**
     * The manager reads the playlist from its static slot, so it is stored before the SAVE intent
     * is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ixlevan.usaflorida.Radio97934.PlaylistManager.action.SAVE",
                null,
                this,
                Radio97934_PlaylistManager.class
        );
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", "Radio97934_playlist.json");
        Radio97934_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the adapter on first use, passing the cache service, which may still be null until
     * cacheConnection sets it; later calls swap in the current playlist. Then the scroll is
     * restored and a pending autoplay runs once a service reference exists; without one both
     * requests stay set for onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio97934
            );
            ((PlaylistAdapter) adapter).setCacheService(cacheService);
            recyclerView.setAdapter(adapter);
        } else {
            adapter = recyclerView.getAdapter();
            if (adapter != null) {
                PlaylistAdapter listAdapter = (PlaylistAdapter) adapter;
                listAdapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                // Playback starts only while the service is stopped, or is paused on a
                // different playlist. A pause on this same list is left alone.
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    // Example: autoPlayTrack 3 with the service stopped plays track 3; paused on
                    // this same list plays nothing; either way the request is cleared.
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    playTrackAt(0);
                }
            } else {
                // No request pending, so nothing to clear.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Private preferences file where setPlaylistMode and setRepeatMode record PLAYLIST_MODE and
     * REPEAT_MODE.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ixlevan.usaflorida.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns SEQUENTIAL: the local is set to it first, so the playlist and service modes are not
     * consulted, and new or reloaded playlists start sequential.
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

    /**
     * Applies the shuffle mode to the local playlist and to the service's playlist, records it
     * with commit, which writes synchronously, and toasts msg when one is given.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    /**
     * Repeat mode goes to the service through setRepeatMode and to the local playlist directly, is
     * recorded with commit, and msg is toasted when given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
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
        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    /**
     * Scrolls to the index saved by saveListPosition in this activity's own preferences, or to 0
     * when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int savedIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(savedIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, with -1 (no row fully visible) stored as 0, plus the
     * playlist's playback state name and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listItemIndex == -1) {
                listItemIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listItemIndex);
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
     * True whenever the service holds a playlist isSameAs this one, whatever the playback state;
     * false with no service or no playlist.
     */
    private boolean isCurrentPlaylistPlaying() {
        return (audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * The time view is looked up lazily and cached; a missing view drops the text.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * statusText is updated even when the title view cannot be found, so the text still survives
     * recreation.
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
     * Moves the cursor, then hands the playlist to the service with a PLAY intent for trackIndex.
     * Nothing starts without an adapter item at that index or without a service reference.
     * Clearing trackTitleView makes the following progress update refresh the title. When the
     * service is not bound it binds again and returns, leaving the UI update to
     * onServiceConnected.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            // setCurrentIndex runs first, so the playlist handed to the service already points at
            // trackIndex.
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.ixlevan.usaflorida.extra.TRACK_INDEX", trackIndex);
                startService(playIntent);
                trackTitleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                    return;
                }
                updateProgressUi();
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds a row's menu with group ids matching onContextItemSelected and the row position as
     * item id. Track info needs a non-null item, the ringtone entry also needs telephony, and an
     * invalid position leaves the menu empty.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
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

    /**
     * Write-settings access is implicit below API 23 (M); from there Settings.System.canWrite
     * decides.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * True unless the phone type is PHONE_TYPE_NONE; a missing TelephonyManager counts as
     * telephony present.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }
        return hasTelephony;
    }

    /**
     * Only MEDIA_MOUNTED counts; read-only storage fails this check.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Expands the refresh item's action view now when the item exists; otherwise sets
     * progressWhenReady so onCreateOptionsMenu does it later.
     */
    private void showRefreshAction() {
        boolean start = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            start = false;
        }
        progressWhenReady = start;
    }

    /**
     * Collapses the action view and drops any deferred request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Refreshes title, time and buttons only when the service holds this playlist. Without a track
     * the time reads 0:00. While playing, one progressUpdater tick is scheduled a second later;
     * removing the earlier one first keeps repeated calls from stacking ticks.
     */
    private void updateProgressUi() {
        if ((audioService != null) && (isCurrentPlaylistPlaying())) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    // The title is taken from the service only after trackTitleView was cleared or
                    // never looked up.
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                // A position of -1 means none and shows 0:00.
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }
            boolean playing = audioService.isPlaying();
            updatePlayPauseButtons(playing);
        }
    }

    // Adopts the newly loaded playlist in the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // The service ends up with newPlaylist in every case but one. If its current list neither
        // equals this activity's list nor isSameAs the new one, it returns early and keeps its
        // own. When the lists differ but isSameAs holds, the service's current track is carried
        // over into the new list before the hand-over.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                if (!audioPlaylist.equals(playlist)) {
                    if (!audioPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int newIndex = audioPlaylist.getCurrentIndex();
                    // The service list's index is trusted only if it still points at the service's
                    // current item; otherwise the new list is searched by item, then by uri, and
                    // -1 means not found.
                    if ((newIndex == -1) || (!AudioItem.areSame(audioPlaylist.getItem(newIndex), audioService.getCurrentItem()))) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            newIndex = newPlaylist.indexOf(serviceItem);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    // setCurrentIndex runs only for an index that is valid in the new list. A playing
                    // track missing from it leaves the new list's own position untouched.
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // The new list takes the service's playback state whenever the service held a
                // list.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Mirrors AudioService broadcasts in the UI, but only while the service holds this playlist;
     * other broadcasts are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.ixlevan.usaflorida.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.ixlevan.usaflorida.extra.STATE");
                intent.getIntExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlaybackState constant; valueOf throws for a null or
                // unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Playing and Preparing stop the blink and show the time; Paused starts it.
                    case Playing: {
                        updateProgressUi();
                        updatePlayPauseButtons(true);
                        if ((blinkTask != null) && (currentTimeView != null)) {
                            blinkTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                    }
                    break;
                    // Stopped resets the seek bar and time and blanks the title unless it already
                    // reads no_track.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if ((blinkTask != null) && (currentTimeView != null)) {
                            blinkTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                    }
                    break;
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if ((blinkTask != null) && (currentTimeView != null)) {
                            blinkTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                    }
                    break;
                    default:
                        break;
                }
                // Every state change restarts the cache sync so cache states follow playback, then
                // the list redraws.
                if (cacheService != null) {
                    if (cacheSyncTask != null) {
                        cacheSyncTask.cancel(true);
                    }
                    cacheSyncTask = new CacheSyncTask();
                    cacheSyncTask.owner = Radio97934.this;
                    cacheSyncTask.execute();
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlevan.usaflorida.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar moves only if an earlier lookup found it; the time text updates
                // either way.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.ixlevan.usaflorida.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.ixlevan.usaflorida.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.ixlevan.usaflorida.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty title shows no_track. While stopped, a real title is blanked unless
                // no_track is already shown. Example: stopped with statusText "Song" sets "";
                // stopped with statusText equal to no_track shows the new title.
                String title = intent.getStringExtra("com.ixlevan.usaflorida.extra.NOW_PLAYING_TEXT");
                if ((title == null) || (title.length() == 0)) {
                    title = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                    if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                        title = "";
                    }
                }
                setTrackTitle(title);
            } else if ("com.ixlevan.usaflorida.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.ixlevan.usaflorida.broadcast.ERROR".equals(action)) {
                // A service error message replaces the title text.
                String errorMessage = intent.getStringExtra("com.ixlevan.usaflorida.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Listens for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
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
     * Applies Radio97934_PlaylistManager results. Loaded and expanded playlists come from its
     * static slot, get repeat OFF and getPlaylistMode's shuffle, are synced with the service and
     * shown; a loaded one is also saved back. Not-loaded starts an expansion, and a finished or
     * failed expansion hides the refresh action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlevan.usaflorida.Radio97934.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service's list with the
                // previous one; it is also true when the service has no list.
                boolean playerSynced = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio97934_PlaylistManager.getLastPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    // When the service was following the old list, it receives the new one
                    // regardless of what syncServicePlaylist decided.
                    if (playerSynced) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateProgressUi();
                    // A paused service restarts the time blink for the new list.
                    if ((audioService != null) && (isCurrentPlaylistPlaying())) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinkTask != null) {
                                blinkTask.start();
                            }
                        }
                    }
                }
            } else if ("com.ixlevan.usaflorida.Radio97934.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list, so the playlist is expanded from the track arrays instead.
                startPlaylistExpand();
            } else if ("com.ixlevan.usaflorida.Radio97934.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playerSynced = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || (audioService.getPlaylist().isSameAs(playlist))
                );
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio97934_PlaylistManager.getLastPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (playerSynced) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            } else if ("com.ixlevan.usaflorida.Radio97934.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ixlevan.usaflorida.Radio97934.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.ixlevan.usaflorida.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // is acted on.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                        }
                        break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Makes the elapsed time text blink while playback is paused.
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips visibility; ticks while the time view is unknown change nothing.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * On connect, takes the service from the binder, refreshes the UI, restarts the blink if
     * paused, and reconciles playlists: an empty service list receives ours, a matching one is
     * adopted as ours so both share one instance, and a different one is left alone. Pending
     * autoplay then runs once.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updateProgressUi();
            if ((audioService != null) && (isCurrentPlaylistPlaying())) {
                AudioService.PlaybackState state = audioService.getState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (blinkTask != null) {
                        blinkTask.start();
                    }
                }
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if ((audioPlaylist == null) || (audioPlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(audioPlaylist)) {
                    // Adopting the service's instance lets its index and state changes show in the
                    // list directly.
                    playlist = audioPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        PlaylistAdapter listAdapter = (PlaylistAdapter) adapter;
                        listAdapter.setPlaylist(audioPlaylist);
                    }
                }
                // As in refreshPlaylistView, autoplay starts only when the service is stopped, or
                // paused on another playlist. Both requests are cleared so each fires once.
                boolean mayStart = (audioService.isStopped()) || ((audioService.isPaused()) && (!playlist.isSameAs(audioService.getPlaylist())));
                if (autoPlayTrack >= 0) {
                    if (mayStart) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (mayStart) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears the reference when the service connection is lost; serviceBinding is left
            // unchanged.
            serviceBound = false;
            audioService = null;
        }
    };

    /**
     * On connect, stores the cache service, sets its current file, loads this activity's cache
     * file in the background and hands it to an existing adapter; an adapter created later gets it
     * from the field in refreshPlaylistView.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadInBackground("Radio97934_cache.dat");
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService(cacheService);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
            cacheLoadState = null;
        }
    };

    /**
     * Ticks once a second while the service is playing, moving the seek bar when known and the
     * time text; it stops rescheduling itself once the service is not playing. A position of -1
     * shows 0:00, and the seek bar clamps it to its minimum.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background pass over the playlist that reconciles each loaded cache entry with its file and
     * with playback. Pinned entries whose file is gone lose the flag; DOWNLOADED entries get the
     * flag when the file exists or NONE when not; queued remote non-live items download when
     * NetworkState allows; PLAYING or STREAMING entries that are not the current item become
     * STOPPED; the current item gets STREAMING, PLAYING or PAUSED. Returns whether anything was
     * written.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Activity whose fields are read from the background thread; must be set before execute.
         */
        Radio97934 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updated = false;
            Playlist playlist = owner.playlist;
            AudioService audioService = owner.audioService;
            AudioCacheService cache = owner.cacheService;
            if ((playlist != null) && (cache != null)) {
                boolean allowDownloads = NetworkState.isDownloadAllowed();
                // Without a service only the file checks in the else branch run.
                if (audioService != null) {
                    boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    AudioItem currentItem;
                    if (isSamePlaylist) {
                        currentItem = audioService.getCurrentItem();
                    } else {
                        // When the service holds another playlist, the empty item makes no row
                        // current.
                        currentItem = AudioItem.empty();
                    }
                    int size = playlist.size();
                    // Cancellation is checked before each item, so cancel(true) ends the pass at
                    // the next item.
                    for (int i = 0; (i < size); i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem song = playlist.getItem(i);
                        if (song != null) {
                            String key = song.uri;
                            boolean isCurrent = song.isSameAs(currentItem);
                            if (cache.isLoaded(key)) {
                                CacheItem item = cache.getCacheItem(key);
                                if (item.pinned) {
                                    boolean isCached = false;
                                    if ((cache != null) && (item.fileName != null) && (item.fileName.length() > 0)) {
                                        File cacheFile = new File(cache.getLocalPath(item.fileName));
                                        if (cacheFile.exists()) {
                                            isCached = true;
                                        }
                                    }
                                    if (!isCached) {
                                        cache.setEntryFlag(key, false);
                                        updated = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isCached = false;
                                    if ((cache != null) && (item.fileName != null) && (item.fileName.length() > 0)) {
                                        File cacheFile = new File(cache.getLocalPath(item.fileName));
                                        if (cacheFile.exists()) {
                                            isCached = true;
                                        }
                                    }
                                    if (isCached) {
                                        cache.setEntryFlag(key, true);
                                    } else {
                                        cache.setStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheState state = item.state;
                                // Downloads start only for QUEUED entries of remote, non-live
                                // items.
                                if ((allowDownloads) && (state == CacheItem.CacheState.QUEUED)) {
                                    if (song.isRemote()) {
                                        if (!song.type.isLiveStream()) {
                                            cache.download(song.uri);
                                        }
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    if ((!isSamePlaylist) || (!isCurrent)) {
                                        cache.setStatus(key, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            if (isSamePlaylist) {
                                if (isCurrent) {
                                    CacheItem.CacheState cacheState;
                                    if (audioService.isPlaying()) {
                                        if (audioService.isStreaming()) {
                                            cacheState = CacheItem.CacheState.STREAMING;
                                        } else {
                                            cacheState = CacheItem.CacheState.PLAYING;
                                        }
                                    } else if (audioService.isPaused()) {
                                        cacheState = CacheItem.CacheState.PAUSED;
                                    } else {
                                        // A current track that is neither playing nor paused keeps
                                        // its cache status.
                                        continue;
                                    }
                                    cache.setStatus(key, cacheState);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Same file checks as above, without playback states or queued downloads.
                    int size = playlist.size();
                    for (int i = 0; (i < size); i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem song = playlist.getItem(i);
                        if (song != null) {
                            String key = song.uri;
                            if (cache.isLoaded(key)) {
                                CacheItem item = cache.getCacheItem(key);
                                if (item.pinned) {
                                    boolean isCached = false;
                                    if ((cache != null) && (item.fileName != null) && (item.fileName.length() > 0)) {
                                        File cacheFile = new File(cache.getLocalPath(item.fileName));
                                        if (cacheFile.exists()) {
                                            isCached = true;
                                        }
                                    }
                                    if (!isCached) {
                                        cache.setEntryFlag(key, false);
                                        updated = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isCached = false;
                                    if ((cache != null) && (item.fileName != null) && (item.fileName.length() > 0)) {
                                        File cacheFile = new File(cache.getLocalPath(item.fileName));
                                        if (cacheFile.exists()) {
                                            isCached = true;
                                        }
                                    }
                                    if (isCached) {
                                        cache.setEntryFlag(key, true);
                                    } else {
                                        cache.setStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService audioCacheService = owner.cacheService;
            }
            return updated;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Redraws only for an uncancelled pass that changed something.
            boolean updated = (Boolean) result;
            if ((!isCancelled()) && (updated)) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}

/*
 * Runs a radio screen that lists a playlist of streams and tracks in a RecyclerView, drives a
 * bound AudioService through start-service intents, and follows the service's state through local
 * broadcasts. The playlist is either built at once from resource arrays or, when expandable,
 * loaded, expanded and saved in the background by Radio97922_PlaylistManager, whose broadcasts
 * PlaylistManagerReceiver turns into a new list that adoptPlaylist shares with the service.
 * onStart binds the audio and cache services and registers three local receivers, and onStop saves
 * the list, unbinds and unregisters them. Row context menus offer track info, sharing and sound
 * settings; the sound settings pass through write-settings and storage permission steps whose
 * pending code and position live in fields across the system round trips. CacheSyncTask brings
 * cache entries in line with files on disk after each player state change, and view-posted
 * runnables tick the time display and blink it while paused.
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
 * Acts as its own click listener for the transport buttons and as the PlaylistAdapter's row-click
 * and row-context-menu listener, since refreshList passes this activity to the adapter for those
 * roles.
 */
public class Radio97922 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;

    /**
     * Dialog ids for the managed showDialog, onCreateDialog and onPrepareDialog cycle: the
     * progress dialog stays up while metadata is fetched, then showTrackInfo removes it and shows
     * the info dialog.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    // Context menu groups
    private static final int SET_RINGTONE = 1;
    /**
     * Each context entry carries one of these values as its group id and the row position as its
     * item id. The three sound groups also serve as runtime-permission request codes, so
     * onRequestPermissionsResult can tell which sound type to set; the code 50 used for the
     * write-settings screen differs from all of them.
     */
    private static final int SET_NOTIFICATION_SOUND = 2;
    private static final int SET_ALARM_SOUND = 3;
    private static final int SHARE_TITLE = 4;
    private static final int TRACK_INFO = 6;
    /**
     * The download and cache groups from here down are handled in onContextItemSelected, while
     * onCreateItemContextMenu adds only the track info, sound and share entries.
     */
    private static final int DOWNLOAD_AND_PLAY = 11;
    private static final int DOWNLOAD = 12;
    private static final int CANCEL_DOWNLOAD = 13;
    private static final int PLAY_BY_CLICK = 14;
    private static final int PLAY_BY_LONGPRESS = 15;
    private static final int PAUSE = 16;
    private static final int STOP = 17;
    private static final int REMOVE_FROM_CACHE = 18;
    private static final int DELETE = 19;

    // Shared preferences keys
    private static final String INDEX = "listIndex";

    /**
     * Static, so one checker is shared by every instance of the activity; isParentReachable asks
     * it with the "material" argument.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate under the same names,
     * so renaming a key on one side only silently drops that value after recreation.
     */
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLLY = "TrackInfoScrollY";

    /**
     * Key under which lastBadUrl is carried across recreation, so isNewUrl keeps skipping that
     * stream URI afterwards.
     */
    private static final String LAST_BAD_7HTML = "LastBad7Html";

    /**
     * The refresh-spinner flags, the expandable flag and the status text also survive recreation,
     * so the menu and title come back in the same state.
     */
    private static final String NEED_REFRESH = "NeedRefreshAction";
    private static final String START_PROGRESS = "StartProgressWhenActionReady";
    private static final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS = "StatusText";

    /**
     * Kept in a field so saveState can read the first fully visible row and restoreScroll can
     * scroll back to it.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    // Services
    private AudioService audioService;
    /**
     * serviceBinding is raised before bindService and serviceBound only in onServiceConnected.
     * onStart checks both so a pending bind is not repeated, and onStop unbinds when either is
     * set, because a bind must be undone even if the connection never arrived.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * A null receiver means it is not registered: onStart creates and registers it, and onStop
     * unregisters it and sets it back to null, keeping registrations balanced across start and
     * stop cycles.
     */
    private AudioServiceReceiver audioReceiver;
    private AudioCacheService audioCacheService;
    /**
     * Holds the return value of bindService, so a bind that fails leaves it false and the next
     * onStart tries again.
     */
    private boolean cacheBound;

    // UI components
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private TextView trackTitleView;

    // Menu items
    private MenuItem refreshItem;
    /**
     * Mirrors the last text passed to setTrackTitle; it is saved under STATUS and compared with
     * the no_track string when the player stops or the now-playing text changes.
     */
    private String statusText;

    /**
     * These flags decide which context entries appear and which selections act; with these
     * starting values only the track info and share entries are added to the menu.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;
    /**
     * Flipped on each blink tick, so the time text alternates between visible and invisible while
     * the player is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Default tint for the control icons and texts, replaced by applyToolbarTheme in onCreate and
     * again when a toolbar swatch arrives.
     */
    private int textColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;
    private int toolbarColor;
    private View trackInfoView;
    /**
     * -1 means unset; onCreate replaces it with the default station id, whose name fills the share
     * text when no track description is available.
     */
    int stationId = -1;
    /**
     * Row index from the AutoPlayTrack extra, or -1 for none; it is honoured only on a fresh
     * launch and reset to -1 once refreshList or onServiceConnected has acted on it.
     */
    private int autoPlayTrack = -1;
    /**
     * Item whose metadata is being fetched. It is non-null while the progress dialog is up, and it
     * is saved in the bundle so onPrepareDialog restarts the fetch after recreation.
     */
    AudioItem pendingItem;
    /**
     * Sound group and row awaiting a permission, with -1 meaning none. They live in fields because
     * the request leaves for the system settings screen or the permission dialog and comes back
     * through separate callbacks.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;
    /**
     * True when the track resources need expansion by the playlist manager; the list is then
     * loaded or expanded in the background instead of built in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * True only on a first launch not started from the notification. It asks for row 0 once both
     * the list and the service are ready, and it is cleared after that decision.
     */
    private boolean autoPlayPending;
    /**
     * Raised in onRetainCustomNonConfigurationInstance during a configuration change and lowered
     * again in onPause.
     */
    private boolean retainingInstance;
    /**
     * The running metadata task; cancelled when the progress dialog is cancelled or the activity
     * is destroyed, and cleared by showTrackInfo when a result arrives.
     */
    TrackInfoTask pendingTask;
    /**
     * Whether the info dialog is on screen, and how far its description is scrolled; both are
     * saved so the dialog reopens at the same offset.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;

    /**
     * Texts shown by the info dialog, filled by setTrackInfoFields or from the bundle;
     * onPrepareDialog hides any section whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Stream URI that isNewUrl refuses to fetch again; volatile makes a write on any thread
     * visible to the UI thread that reads it.
     */
    volatile String lastBadUrl;
    /**
     * One Toast is created lazily and reused by showToast, so a new message replaces the text of
     * the one on screen instead of queueing another.
     */
    private Toast toast = null;

    /**
     * startProgress records that the refresh spinner was asked for before the menu item existed;
     * needRefresh decides whether the refresh item stays in the menu at all.
     */
    private boolean startProgress;
    private boolean needRefresh;

    // Playlists
    private Playlist playlist;

    private CacheLoadState cacheLoadState;

    private PlaylistManagerReceiver playlistReceiver;

    // Sync cached files with playlist
    private Radio97922.CacheSyncTask syncTask;

    /**
     * Registered through LocalBroadcastManager like the other receivers, so only broadcasts sent
     * inside this process reach them.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Created during construction on the main thread, so runnables that showTrackInfo and
     * onPrepareDialog post from fetch callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;

    // How to play audio
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Asks the playlist manager service to read the saved list file, with an age limit in
     * milliseconds. onCreate passes 0 when an info dialog is showing or pending and 86,400,000
     * (one day) otherwise; onRestart passes one day. The answer arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.ixlevan.usaflorida.Radio97922.PlaylistManager.action.LOAD", null, this, Radio97922_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", "Radio97922_playlist.json");
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * A negative index returns before anything changes; otherwise playTrack marks the row current
     * and sends the play intent.
     */
    @Override public final void onItemClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }

        playTrack(trackIndex);

        String category = getEventName();
        String activity = getActivityTitleForAnalytics();
    }

    /**
     * The row position becomes each entry's item id and the action its group id, which
     * onContextItemSelected decodes. A null list or invalid position gives an empty menu; the info
     * entry needs a non-null item, and the ringtone entry also needs a phone radio.
     */
    @Override public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            // Header with the track title or text
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(SHARE_TITLE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio97922_activity_title);
    }

    @Override protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override protected boolean isDetailActivity() {
        return false;
    }

    @Override protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Code 50 is the one requestWriteSettings uses to open the system write-settings screen. The
     * result code is not consulted; canWriteSettings is checked again instead. On success the
     * storage-permission step continues with the saved group and row, otherwise both pending
     * fields are cleared. super always runs afterwards.
     */
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPosition != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingPosition);
                }
            } else {
                // Not granted
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Each view id maps to one action. Play hands the service this list and its current index, or
     * 0 when no list is loaded, and sets player type 3 both on the service field and as an intent
     * extra.
     */
    @Override public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.ixlevan.usaflorida.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    String category = getEventName();
                    String activity = getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    // Pause
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    // Stop
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // When the service plays this list, it moves to the neighbouring track itself.
                // Otherwise only the local current index moves and the list is redrawn so the
                // highlight follows, without starting playback.
                if (isCurrentPlaylist()) {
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
            } else if (viewId == R.id.next) {
                if (isCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // The mode is read from the list, or from getPlaylistMode when none is loaded, and
                // flipped between the two values, with the matching message shown as a toast.
                if ((playlist != null ? playlist.shuffleMode : getPlaylistMode()) == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycle through the repeat modes
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing list or a null mode
                // counts as OFF, so the first tap then selects ONE_TRACK.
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
    }

    /**
     * The item id is the row position set in onCreateItemContextMenu, and -1 goes to super
     * unhandled. TRACK_INFO is split off first because it opens a dialog instead of sending a
     * service request.
     */
    @Override public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        if (position != -1) {
            int groupId = menuItem.getGroupId();
            if (groupId != TRACK_INFO) {
                Intent serviceIntent = null;
                switch (groupId) {

                    // Each sound group acts only while its flag is set. With WRITE_SETTINGS
                    // already allowed it moves straight to the storage-permission step; otherwise
                    // it asks the user to open the settings screen and resumes in
                    // onActivityResult.
                    case SET_RINGTONE:
                        if (ringtoneEnabled) {
                            if (canWriteSettings()) {
                                setRingtoneWithPermission(SET_RINGTONE, position);
                            } else {
                                requestWriteSettings(SET_RINGTONE, position);
                            }
                        }
                        break;
                    case SET_NOTIFICATION_SOUND:
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                setRingtoneWithPermission(SET_NOTIFICATION_SOUND, position);
                            } else {
                                requestWriteSettings(SET_NOTIFICATION_SOUND, position);
                            }
                        }
                        break;
                    case SET_ALARM_SOUND:
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                setRingtoneWithPermission(SET_ALARM_SOUND, position);
                            } else {
                                requestWriteSettings(SET_ALARM_SOUND, position);
                            }
                        }
                        break;
                    case SHARE_TITLE: {
                        if (shareEnabled) {
                            // errId stays 0 when sharing can proceed; any other value is a string
                            // resource shown as an error toast, and no send activity is started.
                            int errId = 0;
                            Intent shareIntent = null;

                            if (playlist != null) {
                                AudioItem item = playlist.getItem(position);
                                if (item != null) {
                                    String itemText = describeItem(item);
                                    // describeItem returns an empty string for an item with
                                    // neither title nor URI, so the share text falls back to
                                    // listening_to with the station name.
                                    String yourRadio = itemText.length() == 0 ? getString(R.string.listening_to,
                                            StationNames.getName(this, stationId)) : itemText;

                                    // Set up Share intent
                                    shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, yourRadio);
                                } else {
                                    errId = R.string.error_could_not_get_selected_item;
                                }
                            } else {
                                errId = R.string.error_no_playlist;
                            }

                            if (errId != 0) {
                                // Error
                                Toast.makeText(this, errId, Toast.LENGTH_LONG).show();
                            }

                            if (shareIntent != null) {
                                startActivity(shareIntent);
                            }
                        }
                        break;
                    }
                    case DOWNLOAD_AND_PLAY: {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            // Only remote items that are not live streams are acted on; any other
                            // item leaves the selection with no effect.
                            if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                // A fresh id serves as the PendingIntent request code, so each
                                // download gets its own PendingIntent instead of matching, and
                                // reusing, an earlier one with the same action and component.
                                int downloadId = IdGenerator.next();
                                Playlist parentList = playlist;
                                String title = audioItem.title;
                                // Plays the track once the download completes
                                Intent intent = new Intent("com.ixlevan.usaflorida.audio.action.PLAY", null, this, AudioService.class);
                                intent.putExtra("com.ixlevan.usaflorida.extra.TRACK_INDEX", position);
                                intent.putExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 3);
                                if (parentList != null) {
                                    intent.putExtra("com.ixlevan.usaflorida.extra.PLAYLIST_ID", parentList.id);
                                }
                                // The playlist id, manager prefix, title and a reload
                                // PendingIntent travel inside the play intent, so it carries
                                // everything it needs when it fires later.
                                intent.putExtra("com.ixlevan.usaflorida.extra.PLAYLIST_MANAGER_PREFIX", Radio97922_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    intent.putExtra("com.ixlevan.usaflorida.extra.TITLE", title);
                                }
                                // Load intent for reloading the playlist
                                Intent loadIntent = Radio97922_PlaylistManager.createLoadIntent(this, "Radio97922_playlist.json");
                                PendingIntent pLoadIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                                intent.putExtra("com.ixlevan.usaflorida.extra.PLAYLIST_LOAD_INTENT", pLoadIntent);
                                PendingIntent pi = PendingIntent.getService(this, downloadId, intent, 0);
                                if (pi != null) {
                                    // With the cache service bound the download starts directly.
                                    // Otherwise the same request, with AUTOPLAY and the play
                                    // PendingIntent, goes out as a DOWNLOAD intent to the unbound
                                    // service.
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(audioItem.uri, false, true, pi);
                                    } else {
                                        Intent downloadIntent = new Intent("com.ixlevan.usaflorida.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.ixlevan.usaflorida.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("com.ixlevan.usaflorida.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.ixlevan.usaflorida.extra.AUTOPLAY_INTENT", pi);
                                        startService(downloadIntent);
                                    }
                                    String category = getEventName();
                                    String activity = getActivityTitleForAnalytics();
                                } else {
                                    // Error
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    }
                    case DOWNLOAD: {
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(position);
                            if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                                // An unbound cache service gets a DOWNLOAD intent without
                                // autoplay, which is started after the switch; a bound one is
                                // called directly and no intent is built.
                                if (audioCacheService == null) {
                                    serviceIntent = new Intent("com.ixlevan.usaflorida.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.ixlevan.usaflorida.extra.FROM_URI", item.uri);
                                    serviceIntent.putExtra("com.ixlevan.usaflorida.extra.AUTOPLAY", false);
                                } else {
                                    audioCacheService.download(item.uri);
                                }
                            }
                        }
                        break;
                    }
                    case CANCEL_DOWNLOAD:
                        // Cancelling needs the bound cache service; without it the selection does
                        // nothing.
                        if (playlist != null && audioCacheService != null) {
                            AudioItem item = playlist.getItem(position);
                            if (item != null) {
                                audioCacheService.cancelDownload(item.uri);
                            }
                        }
                        break;
                    case PLAY_BY_CLICK:
                    case PLAY_BY_LONGPRESS: {
                        playTrack(position);
                        String category = getEventName();
                        String activity = getActivityTitleForAnalytics();
                        break;
                    }
                    case PAUSE: {
                        // Pause and stop act only on the row the service is currently playing from
                        // this same list, and autoplay is switched off on the service before the
                        // intent is prepared; any other row leaves serviceIntent null.
                        if (audioService != null && playlist != null
                                && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        }
                        break;
                    }
                    case STOP:
                        if (audioService != null && playlist != null
                                && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            // Stop
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        }
                        break;
                    case REMOVE_FROM_CACHE:
                        // Requires the audio service. The row being played resets the service
                        // first; in both cases the entry for the row's URI is set to 0 through the
                        // cache service when bound. Any change redraws the list so rows re-read
                        // their state.
                        if (audioService != null && playlist != null) {
                            boolean changed = false;
                            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                audioService.reset();
                                if (audioCacheService != null) {
                                    audioCacheService.setEntryInt(playlist.getUri(position), 0);
                                }
                                changed = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setEntryInt(playlist.getUri(position), 0);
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
                    case DELETE: {
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(position);
                            if (item != null) {
                                if (audioCacheService == null) {
                                    serviceIntent = new Intent("com.ixlevan.usaflorida.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.ixlevan.usaflorida.extra.FROM_URI", item.uri);
                                } else {
                                    // Delete
                                    audioCacheService.deleteEntry(item.uri);
                                }
                            }
                        }
                        break;
                    }
                    default:
                        return super.onContextItemSelected(menuItem);
                }

                // serviceIntent is set only by branches that fall back to starting a service because
                // the cache service or an action intent is needed. Branches that called a bound
                // service directly leave it null, so nothing extra is started.
                if (serviceIntent != null) {
                    startService(serviceIntent);
                }
            } else {
                // The item is stored before showDialog because onPrepareDialog reads pendingItem
                // to choose and start the fetch task.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        pendingItem = item;
                        showDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
            }

            // Every position reaching this point returns true, even when a group's guard skipped
            // the action, so the menu counts as consumed.
            return true;
        }

        return super.onContextItemSelected(menuItem);
    }

    /**
     * Checks run in order: external storage mounted, list present, valid row, not a live stream,
     * and for ringtones a phone radio; the first failure shows its toast. On success
     * SetRingtoneService receives the item, the list folder and the RingtoneManager type.
     */
    private void setRingtone(int type, int position) {
        if (isStorageMounted()) {
            // Ensure we have a playlist
            if (playlist != null) {
                // Get the item
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Notification and alarm sounds are allowed on devices without telephony;
                        // only TYPE_RINGTONE requires it.
                        if (hasTelephony() || (type != RingtoneManager.TYPE_RINGTONE)) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.ixlevan.usaflorida.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.ixlevan.usaflorida.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.ixlevan.usaflorida.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            // No telephony on this device
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String errorMsg = getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type));
            Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * statusText is updated even when the view is missing, so the text is still saved and
     * restored. The view is looked up lazily because onStop and playTrack drop the cached
     * reference.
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
     * Same lazy lookup as setTrackTitle; without the view the call has no effect.
     */
    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Hands newPlaylist to the service while keeping the track being played. With no service list
     * the new one is set directly. samePlaylist compares against the playlist field, which both
     * receivers have already replaced with newPlaylist. A differing list that isSameAs rejects is
     * left alone; for a matching one the current index moves to where the playing item now sits.
     */
    private void adoptPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                // Is the audio service playing the same playlist as this activity?
                boolean samePlaylist = audioServicePlaylist.equals(playlist);
                // When the lists differ, the new list is adopted only if isSameAs still
                // matches it to the service list. Otherwise the method returns and the service
                // keeps playing its old list untouched.
                if (!samePlaylist) {
                    // If the playlists are still different, the updated playlist won't play either
                    if (!audioServicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // Is there a current item in the audio service playlist?
                    int currentPosition = audioServicePlaylist.getCurrentIndex();
                    // The stored index is trusted only if it still points at the service's current
                    // item. Otherwise the item is searched in the new list, first as an item, then
                    // by URI: an item at index 3 of the old list found at index 5 of the new one
                    // makes 5 current, and -1 skips setCurrentIndex.
                    if (currentPosition == -1
                            || !AudioItem.areSame(audioServicePlaylist.getItem(currentPosition), audioService.getCurrentItem())) {
                        // Find the item being played in the new playlist
                        currentPosition = -1;
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // Look for the item, then for its URI
                            currentPosition = newPlaylist.indexOf(currentItem);
                            if (currentPosition == -1) {
                                currentPosition = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                    }
                    if (newPlaylist.isValidIndex(currentPosition)) {
                        newPlaylist.setCurrentIndex(currentPosition);
                    }
                }
                // Preserve the player state
                newPlaylist.playbackState = audioService.getState();
            }

            // Switch the audio service to the same playlist
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Before Android M there is no runtime WRITE_SETTINGS check, so true is returned; from M on
     * the system's current grant decides.
     */
    private boolean canWriteSettings() {
        boolean granted = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            granted = Settings.System.canWrite(this);
        }

        return granted;
    }

    /**
     * Both buttons share one listener and are told apart by which; any value other than the
     * positive button clears the pending request. The positive button opens the system
     * write-settings page with request code 50, which onActivityResult picks up.
     */
    private void requestWriteSettings(final int requestCode, final int position) {
        // Save the code and position so they'll be available after onActivityResult()
        pendingRequestCode = requestCode;
        pendingPosition = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),

                new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Show the system settings window for write settings
                                Intent modifyIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the settings page for this app's own
                                // toggle.
                                Uri dataPath = Uri.parse("package:com.ixlevan.usaflorida");
                                modifyIntent.setData(dataPath);
                                startActivityForResult(modifyIntent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Clear the pending requests
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialog) {
                        // Clear the pending requests
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                });
    }

    /**
     * Second permission step. The pending fields are set first so the permission callbacks can
     * resume. Without storage permission, either a rationale dialog asks before requesting or the
     * request goes out at once, and both paths return early for onRequestPermissionsResult to
     * finish. With permission, the group maps to a RingtoneManager type and the pending fields are
     * cleared.
     */
    private void setRingtoneWithPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;

        // The sound file is written to external storage
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode is read when the button is pressed,
                                        // not captured, so it still carries the sound group set on
                                        // entry unless another request changed it meanwhile.
                                        ActivityCompat.requestPermissions(Radio97922.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Clear the pending requests
                                        pendingRequestCode = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override public void onCancel(DialogInterface dialog) {
                                // Clear the pending requests
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }

        switch (requestCode) {
            case SET_RINGTONE: {
                setRingtone(RingtoneManager.TYPE_RINGTONE, position);
                break;
            }
            case SET_NOTIFICATION_SOUND: {
                setRingtone(RingtoneManager.TYPE_NOTIFICATION, position);
                break;
            }
            case SET_ALARM_SOUND: {
                setRingtone(RingtoneManager.TYPE_ALARM, position);
                break;
            }
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * Order matters: the controls stub is inflated before the buttons are looked up, the recycler
     * view and layout manager exist before refreshList can run, and saved state is read before the
     * auto-play and playlist-loading decisions that depend on it.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio97922_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id declared in the radio_controls
            // layout.
            stub.setInflatedId(-1);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Set up UI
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

        // audio_main must contain the recycler view, because it is dereferenced straight away
        // without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Adapter changes do not alter the RecyclerView's own size, so it can skip measuring
        // itself again on each update.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1) {
            stationId = StationNames.getDefaultId(this);
        }

        boolean hasTrackInfo = false;

        // Restore the state if needed
        if (savedInstanceState != null) {
            // hasTrackInfo becomes true when the info dialog was showing or a fetch was pending,
            // and it then forces a zero age limit for loadPlaylist below.
            hasTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = hasTrackInfo;
            lastBadUrl = savedInstanceState.getString(LAST_BAD_7HTML);

            pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingItem != null) {
                hasTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);

            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY, 0);

            statusText = savedInstanceState.getString(STATUS);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgress = savedInstanceState.getBoolean(START_PROGRESS);

            needRefresh = savedInstanceState.getBoolean(NEED_REFRESH);

            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE);

        }

        // Get the track to play now or at auto-start time
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play is armed only on a fresh start not from the notification: a recreation (bundle
        // present) or a notification tap gives false and drops any AutoPlayTrack extra, so
        // playTrack is not called for it.
        autoPlayPending = savedInstanceState == null && !fromNotification;
        if (!autoPlayPending) {
            autoPlayTrack = -1;
        }

        // While the manager is already loading or expanding, no new request is sent and its coming
        // broadcast delivers the list. Otherwise an expandable list is loaded from file and a
        // plain one is built here.
        boolean loadingOrExpanding = Radio97922_PlaylistManager.isLoadingOrExpanding(this);
        if (!loadingOrExpanding) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio97922_track_types, R.array.Radio97922_track_files);
            if (playlistExpandable) {
                needRefresh = true;

                long maxAgeMillis = 0;
                if (!showingTrackInfo && !hasTrackInfo) {
                    maxAgeMillis = 24 * 60 * 60 * 1000;   // 1 day
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // Build the playlist from the resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // addTracks receives the file, title, description and type arrays, and its result
                // replaces the expander. The list is built at once and shown by refreshList, while
                // playback still waits for the service connection.
                expander.path = "Radio97922/radio_playlist_9";
                expander = expander.addTracks(this, R.array.Radio97922_track_files, R.array.Radio97922_track_titles, R.array.Radio97922_track_descriptions, R.array.Radio97922_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // Loading or expanding playlist
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio97922_track_types, R.array.Radio97922_track_files);
                needRefresh = playlistExpandable;
            }
            if (Radio97922_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Set up volume control to change stream volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        // rotation stays -1 when no default display is returned.
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 asks applyToolbarTheme to take the text colour from the toolbar theme attribute.
        applyToolbarTheme(-1);
    }

    /**
     * Managed dialogs are created once per id and reused, with onPrepareDialog refreshing them on
     * every show. The info dialog keeps its inflated view in trackInfoView for that refresh, and
     * both OK and cancel clear showingTrackInfo so it is not reopened after recreation.
     */
    @Override protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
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
                        }).create();
                break;
            case GETTING_TRACK_INFO_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the fetch with interruption and removes the dialog, so the next
                // request builds a fresh one; with no task pending the dialog simply closes.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel the metadata fetcher
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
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

    /**
     * The share action is forced into the toolbar or removed. The refresh item survives only while
     * needRefresh is set, and a spinner asked for earlier starts now that refreshItem exists. The
     * base class's three-argument variant gets the inflater and the menu.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareVisible) {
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

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgress) {
                startRefreshAnimation();
            }

        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running fetch and stops blinking; the service reference is dropped so callbacks
     * arriving later find no service.
     */
    @Override public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        blinkTask.stop();
        super.onDestroy();
    }

    /**
     * consumed is true only for items fully handled here; the result is OR-ed with super, so other
     * ids still reach the base activity.
     */
    @Override public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean consumed = false;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            }
            case R.id.refresh: {
                // Save the list position before the playlist is expanded
                saveState();
                // Starting the expansion also starts the spinner; the new list arrives as a
                // PLAYLIST_EXPANDED broadcast.
                expandPlaylist();

                String category = getEventName();
                String activity = getActivityTitleForAnalytics();
                consumed = true;
                break;
            }
            case R.id.stop: {
                consumed = true;
                // Stop
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    consumed = true;
                }
                // The menu item id carries the playlist position and the group id carries the
                // action, as set in onCreateItemContextMenu. Both this switch and the TRACK_INFO branch
                // depend on that pairing, so adding an item with another id scheme would send a
                // wrong index to the handlers below.
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    consumed = true;
                }
                break;
            // Prefers what the service is playing: listening_to wraps the now-playing text unless
            // it is empty or equals no_track, then a remote current item adds a space and its URI.
            // Without a track, the list's current item is described, and if everything is empty
            // the station name is used.
            case R.id.share: {
                String yourItem = "";
                AudioItem item = null;
                if (audioService != null && audioService.hasTrack()) {
                    // Add the station
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        yourItem = getString(R.string.listening_to, title);
                    }
                    item = audioService.getCurrentItem();
                    if (item != null && item.isRemote()) {
                        if (yourItem.length() > 0) {
                            yourItem += " ";
                        }
                        yourItem += item.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    yourItem = describeItem(playlist.getCurrentItem());
                }
                String yourRadio = yourItem.length() == 0 ? getString(R.string.listening_to,
                        StationNames.getName(this, stationId)) : yourItem;

                // Set up Share intent
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, yourRadio);

                startActivity(intent);
                consumed = true;
                break;
            }
            default:
                break;
        }

        return consumed || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Writes the scroll position and playback state to preferences each time the activity leaves
     * the foreground, and retainingInstance drops back to false.
     */
    @Override public void onPause() {
        super.onPause();
        saveState();
        retainingInstance = false;
    }

    /**
     * Runs before every show. For the info dialog the title always shows, using track_has_no_title
     * when empty, while artist, album, year, the trackInfoShoutcast section and description are
     * each a heading, line and text shown or hidden together. For the progress dialog it picks and
     * starts the fetch for pendingItem.
     */
    @Override protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String text = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                    textView.setText(text);
                }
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

                        // The restore is posted so it runs after the new text is laid out;
                        // scrolling earlier would be clamped against the old content height.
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
        } else if (id == GETTING_TRACK_INFO_DIALOG) {
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams get a StreamInfoTask reporting through
                // Radio97922StreamInfoListener; other items get a TrackInfoCallback and either an
                // asset or a stream metadata task. Each task is stored in pendingTask so it can be
                // cancelled.
                if (item.type.isLiveStream()) {
                    // A stream whose URI equals lastBadUrl is not fetched again. An empty
                    // TrackInfo2 is shown at once instead.
                    if (isNewUrl(item.uri)) {
                        pendingItem = item;
                        StreamInfoTask task = new StreamInfoTask(new Radio97922StreamInfoListener(this, item));
                        pendingTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    pendingItem = item;
                    TrackInfoCallback trackCallback = new Radio97922TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        // Asset metadata
                        AssetMetadataTask assetTask = new AssetMetadataTask(trackCallback);
                        pendingTask = assetTask;
                        try {
                            String localUri = item.uri;
                            String ref = playlist != null ? playlist.folder : null;
                            // An empty or missing folder leaves the URI as a path relative to the
                            // assets root; otherwise the folder is prefixed, so folder "x" and URI
                            // "a.mp3" open "x/a.mp3".
                            if (ref == null || "".equals(ref)) {
                                // Use the relative path as the file to open
                            } else {
                                // Use the playlist folder to adjust the relative path
                                localUri = ref + "/" + localUri;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(localUri);
                            assetTask.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new AssetErrorRunnable(item));
                            }
                        }
                    } else {
                        // Stream metadata
                        StreamMetadataTask streamTask = new StreamMetadataTask(trackCallback);
                        pendingTask = streamTask;
                        streamTask.execute(item.uri);
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Radio97922ErrorRunnable(this));
                }
            }
        }
    }

    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request codes are the sound groups used in setRingtoneWithPermission, so each maps back
     * to a RingtoneManager type, with the row taken from pendingPosition. Other codes go to super.
     * The pending fields are cleared whatever the outcome, so a denied request leaves nothing to
     * resume.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case SET_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(RingtoneManager.TYPE_RINGTONE, pendingPosition);
                }
                break;
            case SET_NOTIFICATION_SOUND:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(RingtoneManager.TYPE_NOTIFICATION, pendingPosition);
                }
                break;
            case SET_ALARM_SOUND:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(RingtoneManager.TYPE_ALARM, pendingPosition);
                }
                break;
            default:
                // Let super handle anything else
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * Only expandable lists are checked. An EXPANDED status starts a new expansion, a SAVED one
     * reloads the file with a one-day limit, and any other status leaves the list as it is.
     */
    @Override protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            // Check if the playlist is changing in the background
            PlaylistStatus playlistStatus = Radio97922_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                // Rely on the receiver to load the playlist and adjust the activity settings
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                // Rely on the receiver to load the playlist and adjust the activity settings
                loadPlaylist(24 * 60 * 60 * 1000);   // 1 day
            }
        }
    }

    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override public void onResume() {
        super.onResume();
    }

    @Override public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The pending item goes into the bundle so the recreated activity reruns its fetch. The scroll
     * offset is read from the live dialog only while it is shown, and the key is written only
     * then.
     */
    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Any metadata to fetch?
        if (pendingItem != null) {
            // Save the item for the dialog
            outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(LAST_BAD_7HTML, lastBadUrl);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }

        // Metadata text
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);

        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        // Actions
        outState.putBoolean(START_PROGRESS, startProgress);
        outState.putBoolean(NEED_REFRESH, needRefresh);
        outState.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS, statusText);
    }

    /**
     * Reads the preferred player type, binds both services, registers the three local receivers,
     * then calls updateFromService, which does nothing until the audio service connects;
     * onServiceConnected repeats the update.
     */
    @Override public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding blocks a second bind while the first is still connecting; the binding
        // intent carries player type 3.
        if ((!serviceBound) && (!serviceBinding)) {
            serviceBinding = true;
            Intent intent = new Intent("com.ixlevan.usaflorida.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Set up the receiver for the audio service (player)
        if (audioReceiver == null) {
            IntentFilter filterAR = new IntentFilter("com.ixlevan.usaflorida.broadcast.STATE_CHANGED");
            filterAR.addAction("com.ixlevan.usaflorida.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filterAR.addAction("com.ixlevan.usaflorida.broadcast.POSITION_CHANGED");
            filterAR.addAction("com.ixlevan.usaflorida.broadcast.TRACK_CHANGED");
            filterAR.addAction("com.ixlevan.usaflorida.broadcast.ERROR");
            filterAR.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filterAR);
            }
        }

        // Set up the receiver for setting the ringtone
        if (ringtoneReceiver == null) {
            IntentFilter filterRR = new IntentFilter("com.ixlevan.usaflorida.SetRingtoneService.RINGTONE_SET");
            filterRR.addAction("com.ixlevan.usaflorida.SetRingtoneService.ERROR");
            filterRR.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filterRR);
            }
        }

        // Set up the receiver for playlist management
        if (playlistReceiver == null) {
            IntentFilter filterPR = new IntentFilter(
                    "com.ixlevan.usaflorida.Radio97922.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filterPR.addAction("com.ixlevan.usaflorida.Radio97922.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filterPR.addAction("com.ixlevan.usaflorida.Radio97922.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filterPR.addAction("com.ixlevan.usaflorida.Radio97922.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filterPR.addAction("com.ixlevan.usaflorida.Radio97922.PlaylistManager.broadcast.ERROR");
            filterPR.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filterPR);
            }
        }

        updateFromService();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding one, cancels the
     * cache sync, unbinds both services and unregisters every receiver. The progress runnable is
     * removed from both views because it reposts itself on either. View references are dropped so
     * they are looked up again, and the spinner collapses with startProgress cleared.
     */
    @Override public void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio97922_PlaylistManager.isSavingOrExpanding(this)) {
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

        // release the resources
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressRunnable);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressRunnable);
        }
        trackTitleView = null;

        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * -1 means no swatch colour, so the controls background is left as it is; the body text colour
     * then tints the icons and texts.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int bodyTextColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(bodyTextColor);
    }

    @Override protected void onUserLeaveHint() {
    }

    @Override protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A null item gives an empty string, which callers replace with the station message.
     */
    private String describeItem(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                text = title;
                String album = item.album;
                String year = item.year;
                String artist = item.artist;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                if (haveAlbum || haveYear || haveArtist) {
                    text += " (";
                    if (haveAlbum) {
                        text += album;
                        if (haveYear) {
                            text += ", " + year;
                        }
                        if (haveArtist) {
                            text += ", " + artist;
                        }
                    } else if (haveYear) {
                        text += year;
                        if (haveArtist) {
                            text += ", " + artist;
                        }
                    } else if (haveArtist) {
                        text += artist;
                    }
                    text += ")";
                }
                // Add the location if available
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // A non-empty text is wrapped in listening_to; an empty one is returned as it is. Fields
        // join like "Song (Album, 1999, Artist)". Without an album this gives "Song (1999,
        // Artist)". A remote item adds its URI after a space. An item with no title shows only its
        // URI.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds a base list with path and modes but no tracks, hands it to the manager through the
     * static setLoadedPlaylist, and passes the resource ids the manager turns into tracks. With
     * SAVE_AFTER_EXPANDING the manager writes the file itself, and the EXPANDED branch of
     * PlaylistManagerReceiver does not call savePlaylist. The spinner runs until PLAYLIST_EXPANDED
     * or ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        // Expand the stations (make the action spin)
        Intent intent = new Intent("com.ixlevan.usaflorida.Radio97922.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Radio97922_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio97922/radio_playlist_9";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio97922_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra(
                "com.ixlevan.usaflorida.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio97922_track_files);
        intent.putExtra(
                "com.ixlevan.usaflorida.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio97922_track_titles);
        intent.putExtra(
                "com.ixlevan.usaflorida.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio97922_track_descriptions);
        intent.putExtra(
                "com.ixlevan.usaflorida.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio97922_track_types);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", "Radio97922_playlist.json");
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Expanding the refresh item's action view starts the animation; if the menu is not created
     * yet, startProgress tells onCreateOptionsMenu to start it later.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgress = false;
        } else {
            // Start once the menu item exists
            startProgress = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgress = false;
    }

    /**
     * Refresh the list.
     */
    private void refreshList() {
        // The first call creates the adapter with the cache service, which may still be null until
        // cacheConnection supplies it; later calls only swap the list. The scroll position is
        // restored before any auto-play is resolved.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio97922));
            ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(audioCacheService);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll the list so it is at the same scroll position it was when we backed out
        restoreScroll();

        // Check for an immediate playlist auto-start
        if (playlist != null && audioService != null) {
            // Auto-play fires when the service is stopped, or paused on a different list; && binds
            // tighter than ||, so a pause on this same list is left alone. autoPlayTrack wins over
            // autoPlayPending, which plays row 0. Without both a list and a service nothing is
            // decided and the flags wait for onServiceConnected.
            if (autoPlayTrack >= 0) {
                boolean playlistSameAsPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playlistSameAsPlaying) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean playlistSameAsPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playlistSameAsPlaying) {
                    playTrack(0);
                }
            } else {
                // Nothing pending: returns before autoPlayPending is cleared.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Named preference file holding PLAYLIST_MODE and REPEAT_MODE; the list scroll position goes
     * to the activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ixlevan.usaflorida.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns SEQUENTIAL; the value seeds the shuffle mode of newly built or loaded lists and is
     * the toggle base when no list is loaded.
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
     * Sets the mode on the local list and on the service's list, which may be the same object
     * after adoption, then stores it with commit, which writes before returning. A null or empty
     * message, as the menu items send, shows no toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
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
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service receives the mode through its setter and the local list directly; the value is
     * stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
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

    /**
     * Reads the row saved by saveState, 0 when none was saved, and scrolls it into view.
     */
    private void restoreScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Get the list view state
            int index = prefs.getInt(INDEX, 0);
            // Restore the previous position
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, as with an
     * empty list, and that is stored as 0. The current index and player state go into the same
     * per-activity file.
     */
    private void saveState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(INDEX, index);
                    if (playlist != null) {
                        // playbackState must be non-null here because name() is called on it.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Acts only when the time view exists; it is forced visible because blinking may have stopped
     * on an invisible tick.
     */
    private void stopBlink() {
        if (blinkTask != null && currentTimeView != null) {
            // Stop blinking and show the track time
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlink() {
        if (blinkTask != null) {
            // Blink the track time while paused
            blinkTask.start();
        }
    }

    /**
     * Only the three RingtoneManager types have labels; any other value throws
     * IllegalArgumentException, and every caller shown passes one of those three.
     */
    private String getTypeLabel(int type) {
        int labelId;
        switch (type) {

            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(labelId);
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports none.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Update controls from audio service.
     */
    private void updateFromService() {
        // Acts only when the service plays this list. The title is fetched only when
        // trackTitleView is null, as after onStop or playTrack; the time shows 0:00 for position
        // -1 or no track, and the tick chain starts one second later.
        if (audioService != null && isCurrentPlaylist()) {
            if (audioService.hasTrack()) {
                // Get the title if needed
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // Update the time and start updating it every second if needed
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    // The progress runnable reposts itself every 1000 ms while playing. Any
                    // pending tick is removed first so only one chain runs.
                    currentTimeView.removeCallbacks(progressRunnable);
                    currentTimeView.postDelayed(progressRunnable, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            // Set the play or pause button image
            updateControls(audioService.isPlaying());
        }
    }

    /**
     * Update the play/pause buttons.
     */
    private void updateControls(boolean start) {
        // The pause button replaces play only while playing with the service on this list; in
        // every other case play is shown.
        boolean pause = start && isCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (pause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (pause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Play a track.
     */
    private void playTrack(int trackIndex) {
        // Ensure the current track index is set
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // The item comes from the adapter, so a null item or a missing service ends the call here
        // with only the current index moved.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            // Tell the service which playlist to play
            audioService.setPlaylist(playlist);

            // Set up the player
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            // Start or resume playing
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.ixlevan.usaflorida.extra.TRACK_INDEX", trackIndex);
            startService(serviceIntent);

            // Clear the title for now as it might already be set
            trackTitleView = null;

            // If the service is not bound yet, the play intent doubles as the bind intent and the
            // method returns; onServiceConnected then runs updateFromService.
            if (!serviceBound) {
                // Bind to the audio service
                serviceBinding = true;
                bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateFromService();
        }
    }

    /**
     * Requires both the service and a local list; the match uses isSameAs, not object identity.
     */
    private boolean isCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * The list is handed over through the static setLoadedPlaylist before the SAVE intent is sent,
     * so the manager can find it when the intent is handled.
     */
    private void savePlaylist() {
        // Save the current playlist so it will be available if the activity is restarted
        Intent intent = new Intent("com.ixlevan.usaflorida.Radio97922.PlaylistManager.action.SAVE", null, this, Radio97922_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", "Radio97922_playlist.json");
        Radio97922_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * -1 takes the text colour from the toolbar_theme attribute, and if that theme is 0 the
     * previous textColor stays. The colour then tints the play, pause and stop icons with SRC_IN
     * and colours the title and time texts.
     */
    private void applyToolbarTheme(int themeColor) {
        if (themeColor == -1) {
            int navigationTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (navigationTheme != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, navigationTheme));
                textColor = themeColor;
            }
        } else {
            textColor = themeColor;
        }

        // Accent theme
        accentColor = textColor;
        int accentTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (accentTheme != 0) {
            Context accentContext = ThemeUtils.getThemedContext(this, accentTheme);
            accentColor = ThemeUtils.getAccentColor(accentContext, textColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(textColor);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(textColor);
        }

        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * One listener serves OK and Cancel, and the cancel listener covers Back, so callers clear the
     * pending request on every exit except OK.
     */
    private void showConfirmDialog(final String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String toastMessage) {
        if (toastMessage != null && toastMessage.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    /**
     * Clears the pending fetch at once, then posts the dialog work to the handler, so a callback
     * arriving on a worker thread still touches dialogs on the UI thread. The scroll offset resets
     * to 0 for the new content.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    setTrackInfoFields(item, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    private void setTrackInfoFields(AudioItem item, TrackInfo2 trackInfo) {
        String shoutcastInfo = "";

        // TrackInfo2.empty() is compared by identity and treated like null: the title is the
        // item's own and the trackInfoShoutcast section stays empty. With real info, a non-empty
        // song title follows after two line separators, giving the item title, a blank line, then
        // the song.
        if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // Title followed by the song title from the server
            trackInfoTitle = trackInfo.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + trackInfo.getSongTitle() : item
                    .title;

            // Assemble the shoutcast information for the metadata dialog
            String status = getString(trackInfo.online != 0 ? R.string.metadata_status_online :
                    R.string.metadata_status_offline);
            // online 0 reads as offline; the status, listener, peak, maximum and bitrate texts are
            // joined with the platform line separator.
            String currentListeners = getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
            String peakListeners = getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
            String maxListeners = getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
            String bitrate = getString(R.string.metadata_bitrate, trackInfo.bitrate);

            // Assemble the shoutcast strings
            shoutcastInfo = status + lineSeparator + currentListeners + lineSeparator + peakListeners +
                    lineSeparator + maxListeners + lineSeparator + bitrate;
        } else {
            trackInfoTitle = item.title;
        }

        trackInfoShoutcast = shoutcastInfo;

        // Artist, album and year are reset to empty, so onPrepareDialog always hides those
        // sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";

        trackInfoDescription = item.description;
    }

    /**
     * Needs a bound cache service and a non-empty path; the path is mapped to a local file that
     * must exist.
     */
    private boolean isCachedFile(String path) {
        if (audioCacheService != null) {
            if (path != null && path.length() > 0) {
                String localPath = audioCacheService.getLocalPath(path);
                File file = new File(localPath);
                return file.exists();
            }
        }
        return false;
    }

    /**
     * A null URL is never new; any other URL is new unless it equals lastBadUrl.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlevan.usaflorida.Radio97922.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // serviceSamePlaylist is computed before playlist is replaced, so it records
                // whether the service had no list or the old one; only then is the new list forced
                // onto it. A null service gives false, so those later service calls are skipped.
                // Repeat resets to OFF and shuffle to getPlaylistMode.
                boolean serviceSamePlaylist = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                // Get the state to preserve
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio97922_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // Ensure the state is preserved
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Switch the audio service to the new list
                    adoptPlaylist(playlist);
                    // After adoption the list is shown, written back to file and the controls
                    // refreshed; blinking resumes if the service is paused on this list.
                    refreshList();
                    savePlaylist();
                    if (serviceSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateFromService();
                    if (audioService != null && isCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            } else if ("com.ixlevan.usaflorida.Radio97922.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist so expand it
                expandPlaylist();
            } else if ("com.ixlevan.usaflorida.Radio97922.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceSamePlaylist = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                // Preserve some playlist settings when replacing an old playlist
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio97922_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // Ensure the state is preserved
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Switch the audio service to the new list
                    adoptPlaylist(playlist);
                    refreshList();

                    if (serviceSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops whether or not a list was delivered.
                stopRefreshAnimation();
            } else if ("com.ixlevan.usaflorida.Radio97922.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Do nothing
            } else if ("com.ixlevan.usaflorida.Radio97922.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.ixlevan.usaflorida.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws IllegalArgumentException for a name outside PlaylistStatus;
                    // only ERROR_EXPANDING has a reaction.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            // Nothing to do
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get the status
            String action = intent.getAction();

            // While the service plays another list every broadcast is ignored, so the controls
            // only follow this screen's own list.
            if (!isCurrentPlaylist()) {
                // Ignore broadcasts not for the current playlist
                return;
            }

            if ("com.ixlevan.usaflorida.broadcast.STATE_CHANGED".equals(action)) {
                // Update the UI
                String stateText = intent.getStringExtra("com.ixlevan.usaflorida.extra.STATE");
                int playerTypeOrdinal = intent.getIntExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 0);
                // valueOf needs a known, non-null state name; a missing extra makes it throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);

                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControls(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    // Stopped clears the title unless it already shows no_track or was never set.
                    case Stopped:
                        resetSeekBar();
                        updateControls(false);
                        stopBlink();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // Update the controls
                        updateFromService();
                        updateControls(true);
                        stopBlink();
                        break;

                    case Paused:
                        updateControls(false);
                        startBlink();
                        break;

                    default:
                        break;
                }
                // Each state change restarts the cache sync, cancelling any earlier run so one
                // task at a time updates entries; the list is redrawn now and again when the task
                // reports a change.
                if (audioCacheService != null) {
                    if (syncTask != null) {
                        syncTask.cancel(true);
                    }
                    syncTask = new CacheSyncTask();
                    syncTask.radio = Radio97922.this;
                    syncTask.execute();
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlevan.usaflorida.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the UI
                if (seekBar != null) {
                    // The seek bar moves only when it has been looked up; the time text updates
                    // either way.
                    int position = intent.getIntExtra("com.ixlevan.usaflorida.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int seekPosition = intent.getIntExtra("com.ixlevan.usaflorida.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.ixlevan.usaflorida.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Update the UI
                String title = intent.getStringExtra("com.ixlevan.usaflorida.extra.NOW_PLAYING_TEXT");
                // An empty title becomes no_track. A non-empty one is blanked while the service is
                // stopped, unless the status is already no_track or unset, matching the Stopped
                // branch.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                }
                setTrackTitle(title);
            } else if ("com.ixlevan.usaflorida.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.ixlevan.usaflorida.broadcast.ERROR".equals(action)) {
                // Display the error
                String message = intent.getStringExtra("com.ixlevan.usaflorida.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Passes null info, which setTrackInfoFields handles like the empty info.
     */
    final class AssetErrorRunnable implements Runnable {
        private final AudioItem item;

        AssetErrorRunnable(AudioItem item) {
            this.item = item;
        }

        @Override
        public void run() {
            // Show what the item itself provides
            showTrackInfo(item, null);
        }
    }

    /**
     * Brings the cache service's entries in line with files on disk and the player's current item
     * off the UI thread, reading the activity through radio, which must be set before execute. It
     * returns true when any entry changed, so onPostExecute redraws the list. Cancellation is
     * checked before each row.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Radio97922 radio;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean result = false;

            // Get the current playlist
            Playlist source = radio.playlist;
            AudioService audioService = radio.audioService;
            AudioCacheService audioCacheService = radio.audioCacheService;
            if (source != null) {
                if (audioCacheService != null) {
                    // Queued downloads start only while the network state allows downloads.
                    boolean earlyDownloadEnabled = NetworkState.isDownloadAllowed();

                    if (audioService != null) {
                        boolean currentPlaylist = source.isSameAs(audioService.getPlaylist());
                        // When the service plays another list, the empty item is compared instead
                        // of the service's item.
                        final AudioItem currentItem = currentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                        int count = source.size();
                        for (int i = 0; i < count; i++) {
                            if (isCancelled()) {
                                break;
                            }

                            AudioItem item = source.getItem(i);
                            if (item != null) {
                                String name = item.uri;

                                boolean isCurrentItem = item.isSameAs(currentItem);

                                // Entries not yet loaded by the cache service are skipped. For
                                // loaded ones, the "available" flag is brought in line with
                                // whether the cached file exists.
                                if (audioCacheService.isLoaded(name)) {
                                    CacheItem cacheEntry = audioCacheService.getCacheItem(name);
                                    // Pinned entries only lose their flag when the file is gone;
                                    // unpinned DOWNLOADED entries regain the flag if the file
                                    // exists or drop to NONE if not, and both outcomes count as a
                                    // change.
                                    if (cacheEntry.pinned) {
                                        boolean fileCached = radio.isCachedFile(cacheEntry.fileName);
                                        if (!fileCached) {
                                            audioCacheService.setEntryFlag(name, false);
                                            result = true;
                                        }
                                    } else {
                                        if (cacheEntry.state == CacheItem.CacheState.DOWNLOADED) {
                                            boolean fileCached = radio.isCachedFile(cacheEntry.fileName);
                                            if (fileCached) {
                                                audioCacheService.setEntryFlag(name, true);
                                            } else {
                                                audioCacheService.setStatus(name, CacheItem.CacheState.NONE);
                                            }
                                            result = true;
                                        }
                                    }

                                    CacheItem.CacheState state = cacheEntry.state;
                                    if (earlyDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                        // Start queued download
                                        if (item.isRemote() && (!item.type.isLiveStream())) {
                                            audioCacheService.download(item.uri);
                                        }
                                    } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)) {
                                        // Reset non-current item playing in the audio service
                                        if (!currentPlaylist || !isCurrentItem) {
                                            audioCacheService.setStatus(name, CacheItem.CacheState.STOPPED);
                                            result = true;
                                        }
                                    }
                                }

                                // Update current item status
                                if (currentPlaylist && isCurrentItem) {
                                    // The current row becomes STREAMING or PLAYING while playing
                                    // and PAUSED while paused; in any other state continue skips
                                    // it without marking a change.
                                    CacheItem.CacheState status;
                                    if (audioService.isPlaying()) {
                                        if (audioService.isStreaming()) {
                                            status = CacheItem.CacheState.STREAMING;
                                        } else {
                                            status = CacheItem.CacheState.PLAYING;
                                        }
                                    } else if (audioService.isPaused()) {
                                        status = CacheItem.CacheState.PAUSED;
                                    } else {
                                        continue;
                                    }
                                    audioCacheService.setStatus(name, status);
                                    result = true;
                                }
                            }
                        }
                    } else {
                        // Without an audio service only file presence is reconciled, and play
                        // states are left untouched.
                        int count = source.size();
                        for (int i = 0; i < count; i++) {
                            if (isCancelled()) {
                                break;
                            }

                            AudioItem item = source.getItem(i);
                            if (item != null) {
                                String name = item.uri;

                                if (audioCacheService.isLoaded(name)) {
                                    // Get the current cached state
                                    CacheItem cacheEntry = audioCacheService.getCacheItem(name);
                                    if (cacheEntry.pinned) {
                                        boolean fileCached = radio.isCachedFile(cacheEntry.fileName);
                                        if (!fileCached) {
                                            audioCacheService.setEntryFlag(name, false);
                                            result = true;
                                        }
                                    } else {
                                        if (cacheEntry.state == CacheItem.CacheState.DOWNLOADED) {
                                            boolean fileCached = radio.isCachedFile(cacheEntry.fileName);
                                            if (fileCached) {
                                                audioCacheService.setEntryFlag(name, true);
                                            } else {
                                                audioCacheService.setStatus(name, CacheItem.CacheState.NONE);
                                            }
                                            result = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    if (radio.playlist != null) {
                        AudioCacheService service = radio.audioCacheService;
                    }
                }
            }

            return result;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so the unboxing has a value; a cancelled
            // task redraws nothing.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed) {
                if (radio.recyclerView != null) {
                    RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

    }

    /**
     * Reposts itself every 1000 ms on the seek bar when present, otherwise on the time view, and
     * stops once the service is not playing. A position of -1 shows 0:00.
     */
    private final Runnable progressRunnable = new Runnable() {
        @Override public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setTimeText("0:00");
                    }
                    // Continue the timer
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                } else {
                    final int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        setTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        setTimeText("0:00");
                    }
                    // Continue the timer
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    // Toggles the track time visibility on each tick
    private final Runnable blinkRunnable = new Runnable() {
        @Override public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    };
    /**
     * BlinkTimer drives blinkRunnable; startBlink and stopBlink start and stop it, and onDestroy
     * stops it too.
     */
    private final BlinkTimer blinkTask = new BlinkTimer(blinkRunnable);

    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Called on the UI thread once the bind completes; serviceBound is raised here, not in
            // onStart.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Update the title, time, play button and seek bar
            updateFromService();
            if (audioService != null && isCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }

            // Set the current playlist
            if (playlist != null && audioService != null) {
                // A non-empty service list that matches the local one replaces it, so both share
                // one object with one index and state; an empty or missing service list receives
                // the local one. With no local list yet, refreshList makes the auto-play decision
                // once the list arrives.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Verify the playlist is the same that was previously played
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Adopt the existing playlist
                        playlist = servicePlaylist;

                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Pass the playlist to the audio service
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // Auto-play the specified track, only when the service is stopped or paused on
                // another playlist
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSameAs(servicePlaylist));
                // canAutoPlay compares with the list the service held on connection, before any
                // hand-over. Both flags are cleared even when playback was not allowed, so a later
                // reconnection does not try again.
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
        public void onServiceDisconnected(ComponentName name) {
            // Called when the service's process is lost, not on unbindService; serviceBinding is
            // left as it is.
            serviceBound = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // get the cache service
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // The file name is set before loading begins; loadInBackground then reads this
            // screen's cache file asynchronously, so CacheSyncTask skips entries until isLoaded
            // reports them.
            audioCacheService.setCurrentFile("audio_cache.dat");

            audioCacheService.loadInBackground("Radio97922_cache.dat");

            // The adapter may not exist yet, in which case refreshList hands it the service when
            // creating it.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService(audioCacheService);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCacheService = null;
            cacheLoadState = null;
        }
    };

}

/*
 * Shows a radio track list in a RecyclerView and controls playback through a bound AudioService,
 * with AudioCacheService bound alongside for download and cache state. The playlist is either
 * built at once from resource arrays or, when expandable, loaded or expanded by
 * Radio97952_PlaylistManager, whose results return as local broadcasts to PlaylistManagerReceiver.
 * AudioServiceReceiver turns playback broadcasts into title, time and button updates. Binding and
 * receiver registration happen in onStart and are undone in onStop, so service fields are null
 * outside that window. Track info is fetched by background tasks started from onPrepareDialog.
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
 * Acts as its own click listener for the play, pause and stop buttons, and as the adapter's
 * row-click and context-menu listener. Row clicks arrive in onItemClick, and context menus are
 * built in onCreateItemContextMenu and handled in onContextItemSelected.
 */
public class Radio97952 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Dialog ids for showDialog. TRACK_INFO_PROGRESS is shown first, and its onPrepareDialog
     * starts the fetch. The fetched result then replaces it with TRACK_INFO_DIALOG through
     * showTrackInfo.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int TRACK_INFO_PROGRESS = 3;

    /**
     * -1 means no station chosen yet; onCreate replaces it with the default id from StationNames.
     * The id is used only to name the station in share text when nothing better is available.
     */
    int stationId = -1;
    /**
     * Holds the request code of a ringtone request that is waiting on a permission dialog or on
     * the system settings screen. -1 means nothing is pending, and every completion, refusal or
     * cancel path resets it to -1.
     */
    private int permissionRequestCode = -1;
    /**
     * Index of the playlist track the pending ringtone request refers to. It is set and cleared
     * together with permissionRequestCode, and -1 means none.
     */
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Static, so one checker is shared by every instance of this activity and by
     * isParentReachable.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    private Toast toast = null;
    /**
     * Color applied to the play, pause and stop icons and to the title and time texts.
     * applyToolbarTheme overwrites it, except that the starting value stays when the toolbar theme
     * lookup returns 0 and no color is passed.
     */
    private int toolbarThemeColor = -536870913;
    private int toolbarAccentColor = -536870913;
    /**
     * Set from the vibrant swatch color and used as the background of the music controls bar.
     */
    private int toolbarColor;
    private ImageButton pauseButton;
    private ImageButton playButton;
    private ImageButton stopButton;
    /**
     * Looked up only in the Stopped branch of AudioServiceReceiver and cleared in onStop. Code
     * that updates the seek bar therefore checks for null first.
     */
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    /**
     * serviceBound turns true only in onServiceConnected, while serviceBinding marks a bindService
     * call that may not have connected yet. onStop unbinds when either flag is set, so a bind
     * still in progress is released too.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Holds the boolean returned by bindService for the cache service, so onStop unbinds only
     * after a bind that the system accepted.
     */
    private boolean cacheBound;
    /**
     * These three flags decide whether the ringtone, notification and alarm entries appear in a
     * row's context menu. onContextItemSelected checks them again, so a disabled type is never
     * acted on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * Controls the Share entry of the row context menu; shareMenuEnabled does the same for the
     * toolbar Share action.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Flipped on each blinkTimer tick to alternate the time display between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so it is bound to that thread's looper. Work
     * posted to it, such as the dialog changes in showTrackInfo, runs on that thread.
     */
    private final Handler handler = new Handler();
    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private CacheLoadState cacheLoadState;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheSyncTask;
    /**
     * Display rotation captured once in onCreate; -1 means it could not be read.
     */
    private int rotation = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Track index from the AutoPlayTrack extra, taken only on a fresh start. It is consumed once
     * by refreshPlaylistAdapter or onServiceConnected and then reset to -1.
     */
    private int autoPlayIndex = -1;
    /**
     * True on a fresh start not opened from a notification. It asks for track 0 to start once the
     * playlist and service are both ready, and like autoPlayIndex it is cleared after one attempt.
     */
    private boolean autoPlayOnStart;
    /**
     * True when the track types need expansion by the playlist manager instead of a direct build
     * from resources. It is saved and restored with the instance state.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether the refresh action stays in the options menu; onCreateOptionsMenu removes it
     * when this is false.
     */
    private boolean needRefreshAction;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * True while the track info dialog is open or should reopen after recreation. The dialog's OK
     * and cancel handlers clear it, and onSaveInstanceState stores it.
     */
    boolean showingTrackInfo;
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the refresh menu item existed, so onCreateOptionsMenu
     * can start the spinner when the item appears.
     */
    private boolean progressWhenReady;
    /**
     * Last text given to setTrackTitle. It is kept even when the view is missing, so it can be
     * saved and shown again after recreation.
     */
    private String statusText;

    // Track info dialog fields
    private View trackInfoView;
    /**
     * Item whose info is being fetched; non-null means a fetch is underway or was interrupted by
     * recreation. It is saved as GettingTrackInfo, and onCreate uses it to detect a restore.
     */
    AudioItem pendingTrackItem;
    /**
     * The trackInfo strings are filled by showTrackInfo and read by onPrepareDialog. A null or
     * empty string hides the matching row.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog. It is captured in onSaveInstanceState and
     * reapplied after the description text is set.
     */
    int trackInfoScrollY;
    /**
     * Background task running the current fetch. It is cancelled by the progress dialog's cancel
     * handler and by onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Path compared by isNewTrackHtml; live streams whose path equals it are not queried. It is
     * volatile, so a write from any thread is seen by the reads on the UI thread.
     */
    volatile String lastBadUrl;

    /**
     * Asks the playlist manager service to load the saved playlist file, passing the longest age
     * it may have in milliseconds. The answer comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver; the second case starts an
     * expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.ixlevan.usaflorida.Radio97952.PlaylistManager.action.LOAD", null, this,
                Radio97952_PlaylistManager.class);
        loadIntent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Receives a fetch result and shows it. The task and pending item are cleared at once, so
     * state reports no fetch in progress. The dialog work is posted to the handler, so it runs on
     * the handler's thread whatever thread calls this method.
     */
    void showTrackInfo(AudioItem item, TrackInfo2 info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        final TrackInfo2 useInfo = info;
        final AudioItem useItem = item;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removes the progress dialog before the info dialog is shown, so the two
                    // never stay on screen together.
                    removeDialog(TRACK_INFO_PROGRESS);
                    String infoText = "";
                    // The check compares references with the TrackInfo2.empty() sentinel. That
                    // sentinel, like null, gives a title-only dialog with no stream statistics.
                    if (useInfo != null && useInfo != TrackInfo2.empty()) {
                        String newline = System.getProperty("line.separator");
                        // With a song title, the title becomes, for example, "Live" + two
                        // newlines + "Jazz". With an empty song title, it is just "Live".
                        trackInfoTitle = useInfo.getSongTitle().length() > 0 ?
                                useItem.title + newline + newline + useInfo.getSongTitle() : useItem.title;
                        // The statistics become five lines: online or offline status, current with
                        // unique listeners, peak, maximum and bitrate, joined by the platform line
                        // separator. The text is stored as trackInfoShoutcast, which
                        // onPrepareDialog shows only when it is non-empty.
                        infoText = getString(useInfo.online != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) + newline +
                                getString(R.string.metadata_current_listeners,
                                        useInfo.currentListeners, useInfo.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners,
                                        useInfo.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners,
                                        useInfo.maxListeners) + newline +
                                getString(R.string.metadata_bitrate,
                                        useInfo.bitrate);
                    } else {
                        trackInfoTitle = useItem.title;
                    }
                    trackInfoShoutcast = infoText;
                    // Artist, album and year are always blanked for this path, so their rows are
                    // hidden. The scroll offset is reset so a fresh dialog opens at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = useItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // The fields must be set before this call, because onPrepareDialog runs inside
                    // showDialog and reads them to fill the views.
                    showDialog(TRACK_INFO_DIALOG);
                    isNewTrackHtml(useItem.uri);
                }
            });
        }
    }

    /**
     * This builds e.g. "Song (Album, Artist, 1999)". Empty parts are skipped, and the parentheses
     * are omitted when all three are empty. Streams get " " plus the path appended. With no title,
     * only the path is used. A null item, or one with no title and no path, gives an empty result;
     * any other description is wrapped in listening_to.
     */
    private String describeItem(AudioItem item) {
        String description = "";
        if (item != null) {
            String use = item.title;
            if (use != null && use.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // For example, with an empty album, artist "Ann" and year "1999", the title "Song"
                // becomes "Song (Ann, 1999)".
                if (haveAlbum || haveArtist || haveYear) {
                    use += " (";
                    if (haveAlbum) {
                        use += album;
                        if (haveArtist) {
                            use += ", " + artist;
                        }
                        if (haveYear) {
                            use += ", " + year;
                        }
                    } else if (haveArtist) {
                        use += artist;
                        if (haveYear) {
                            use += ", " + year;
                        }
                    } else if (haveYear) {
                        use += year;
                    }
                    use += ")";
                }
                if (item.isRemote()) {
                    if (use.length() > 0) {
                        use += " ";
                    }
                    use += item.uri;
                }
                description = use;
            } else {
                String path = item.uri;
                if (path != null && path.length() > 0) {
                    description = item.uri;
                }
            }
        }
        // getString formats the description into the listening_to string resource. An empty
        // description skips formatting and returns "".
        return description.length() > 0 ? getString(R.string.listening_to, description) : "";
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Return from the system write-settings screen. resultCode is not used; canWriteSettings
        // is checked again instead. When access is now granted and a request was pending, the flow
        // continues to the storage permission step; otherwise the pending request is dropped.
        if (requestCode == REQUEST_CODE_SYSTEM_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    requestRingtoneAccess(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        // The superclass still receives every result, including the settings one handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Maps the request code back to a ringtone type and sets the ringtone only if the single
        // requested permission was granted. The pending fields are cleared afterwards in every
        // branch, including request codes passed on to the superclass.
        int ringtoneType;
        switch (requestCode) {
            case REQUEST_CODE_RINGTONE:
                ringtoneType = RingtoneManager.TYPE_RINGTONE;
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, ringtoneType);
                }
                break;
            case REQUEST_CODE_NOTIFICATION:
                ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, ringtoneType);
                }
                break;
            case REQUEST_CODE_ALARM:
                ringtoneType = RingtoneManager.TYPE_ALARM;
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, ringtoneType);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Second step of a ringtone request, after write-settings access. Without storage permission
     * it either shows the rationale dialog or asks directly, and the answer arrives in
     * onRequestPermissionsResult. If the permission is already held, the ringtone is set at once
     * and the pending fields are cleared.
     */
    private void requestRingtoneAccess(int requestCode, int index) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = index;
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the permissionRequestCode field, which was stored
                                        // from requestCode at the start of the method and so holds
                                        // the same value.
                                        ActivityCompat.requestPermissions(Radio97952.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case REQUEST_CODE_RINGTONE:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_CODE_NOTIFICATION:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_CODE_ALARM:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * First step on systems that gate system settings. When the user agrees, the system screen for
     * this package opens, and the return is handled in onActivityResult under
     * REQUEST_CODE_SYSTEM_SETTINGS. Declining or cancelling drops the pending request.
     */
    private void requestWriteSettingsAccess(final int requestCode, final int index) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ixlevan.usaflorida"));
                                startActivityForResult(intent, REQUEST_CODE_SYSTEM_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument.
     * Dismissal without a button, such as the back key, goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Checks run in this order, and each failure shows a long toast and stops: storage not
     * mounted, no playlist, invalid index or null item, a live stream, or a ringtone on a device
     * without telephony. Notification and alarm sounds skip the telephony check. The work is then
     * handed to SetRingtoneService with the item, the playlist folder and the type.
     */
    private void setRingtone(int index, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.ixlevan.usaflorida.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.ixlevan.usaflorida.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.ixlevan.usaflorida.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Gives the display name used in the error toasts. Any type other than ringtone, notification
     * or alarm throws, for example 99 gives "Invalid type: 99".
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    nameId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    nameId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
            }
        } else {
            nameId = R.string.alarm_sound;
        }
        return getString(nameId);
    }

    /**
     * The view is looked up lazily and cached. onStop and playTrackAt null the cache so the next
     * call looks it up again. A missing view only skips the display, and statusText is still
     * updated.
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
     * Uses the same lazy lookup as setTrackTitle for the current time label.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean restoringTrackInfo = false;
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio97952_activity_title);
        // Inflates the radio controls into the music_controls stub. With the inflated id set to
        // View.NO_ID, the inflated root keeps the id from its own layout. If inflation returns
        // null the stub is hidden.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The buttons are looked up only after the stub is inflated, because they live in the
        // inflated layout.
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
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // Create the recycler view and initialize it
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // A LinearLayoutManager is required here; saveListState and restoreListIndex use it to
        // read and set the scroll position.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1) {
            stationId = StationNames.getDefaultId(this);
        }

        // Restores the fields written in onSaveInstanceState under the same keys. An interrupted
        // fetch, shown by a non-null GettingTrackInfo, also counts as restoring track info, which
        // later picks the unlimited load age.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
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
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The auto-play index is read only when there is no saved state, so a recreated
            // activity does not start the track again.
            autoPlayIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // When the manager is idle, an expandable list is requested through loadPlaylist, and the
        // result arrives later by broadcast. Otherwise the playlist is built here from the file,
        // title, description and type arrays and shown at once. While the manager is busy, nothing
        // is started; a fresh start only works out the flags, and the spinner runs if it is
        // expanding.
        if (!Radio97952_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio97952_track_types, R.array.Radio97952_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A load during a track info restore passes LOAD_MAX_AGE_UNLIMITED (0) instead of
                // one day (86,400,000 ms).
                loadPlaylist(showingTrackInfo || restoringTrackInfo ?
                        LOAD_MAX_AGE_UNLIMITED : LOAD_MAX_AGE_ONE_DAY);
            } else {
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.path = "Radio97952/" + PLAYLIST_KEY;
                Playlist.PlaylistExpander builder = pe.addTracks(this,
                        R.array.Radio97952_track_files, R.array.Radio97952_track_titles,
                        R.array.Radio97952_track_descriptions, R.array.Radio97952_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio97952_track_types, R.array.Radio97952_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio97952_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the ads
        LinearLayout ad_layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, ad_layout);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // Passing -1 makes applyToolbarTheme read the text color from the toolbar theme instead of
        // using a swatch color.
        applyToolbarTheme(-1);
    }

    @Override
    public void onStart() {
        // Binds the audio service with the START action, binds the cache service, and registers
        // three local receivers. Each step is guarded by its flag or a null check, so a repeated
        // onStart does not bind or register twice. audioService is usually still null here, so
        // updateNowPlaying does nothing until onServiceConnected calls it again.
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Bind to the audio service.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent audioIntent = new Intent(
                    "com.ixlevan.usaflorida.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 3);
            bindService(audioIntent, audioConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        // Register to receive broadcasts from the audio service.
        if (audioReceiver == null) {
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
            IntentFilter loaderFilter = new IntentFilter("com.ixlevan.usaflorida.SetRingtoneService.RINGTONE_SET");
            loaderFilter.addAction("com.ixlevan.usaflorida.SetRingtoneService.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, loaderFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.ixlevan.usaflorida.Radio97952.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.ixlevan.usaflorida.Radio97952.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.ixlevan.usaflorida.Radio97952.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.ixlevan.usaflorida.Radio97952.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.ixlevan.usaflorida.Radio97952.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        updateNowPlaying();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio97952_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(LOAD_MAX_AGE_ONE_DAY);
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
        // Marks that the instance is being retained across a configuration change; onPause clears
        // the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll position and playback state each time the activity leaves the
        // foreground.
        saveListState();
        retainingInstance = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saves an expandable playlist unless the manager is already saving or expanding. The
        // cache sync task is cancelled before unbinding, because it reads the services.
        if (playlistExpandable && !Radio97952_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding also resets both flags, so the next onStart binds again. The receivers are
        // unregistered and set to null for the same reason.
        if (serviceBound || serviceBinding) {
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
        // The tick and the blinking stop; onServiceConnected starts them again.
        stopBlinking();
        // Removes a pending one-second tick posted on the time view.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressRunnable);
        }
        // Cached views are dropped so they are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int vibrantDarkColor) {
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;
            LinearLayout llMusicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (llMusicControls != null) {
                llMusicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(vibrantDarkColor);
    }

    /**
     * A themeColor of -1 reads the text color from the toolbar theme; any other value is used
     * directly. The accent color starts equal to it and is replaced by the theme's accent when the
     * theme resolves. The same color then tints the three icons and the two texts.
     */
    private void applyToolbarTheme(int themeColor) {
        int theme;
        if (themeColor == -1) {
            theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                toolbarThemeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            toolbarThemeColor = themeColor;
        }
        toolbarAccentColor = toolbarThemeColor;
        theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), toolbarThemeColor);
        }

        // Set the color of Play icons
        ImageView viewPlay = (ImageView) findViewById(R.id.play);
        if (viewPlay != null) {
            viewPlay.setColorFilter(
                    toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView viewPause = (ImageView) findViewById(R.id.pause);
        if (viewPause != null) {
            viewPause.setColorFilter(
                    toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }

        // Set the color of texts
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(toolbarThemeColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(toolbarThemeColor);
        }

        // Set the color of the Stop icon
        ImageView imgStop = (ImageView) findViewById(R.id.stop);
        if (imgStop != null) {
            imgStop.setColorFilter(
                    toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // Builds share text from the service first. For a remote stream titled "Jazz" at uri
            // u, the result is the listening_to text for "Jazz", then a space, then u. Without a
            // track in the service it describes the playlist's current item. If the text is still
            // empty, it names the station.
            case R.id.share: {
                String listeningTo = "";
                AudioService service = audioService;
                if (service != null && service.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is excluded, so it never appears in shared text.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            if (listeningTo.length() > 0) {
                                listeningTo += " ";
                            }
                            listeningTo += currentItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningTo = describeItem(playlist.getCurrentItem());
                }
                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to, StationNames.getName(Radio97952.this, stationId));
                }
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(share);
                handled = true;
            } break;
            case R.id.refresh: {
                saveListState();
                startPlaylistExpand();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
            } break;
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
            } break;
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            Radio97952.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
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
    public void onDestroy() {
        // Cancels any running fetch so it does not deliver its result to a destroyed activity, and
        // drops the pending item.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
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
                        })
                        .create();
            } break;
            // Cancelling the progress dialog stops the fetch and removes the dialog. The next
            // request then builds a new one, and its onPrepareDialog starts a new fetch.
            case TRACK_INFO_PROGRESS: {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener(){
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(TRACK_INFO_PROGRESS);
                        }
                    }
                });
            } break;
            default: {
                dialog = super.onCreateDialog(id);
            } break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView t = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (t != null) {
                    // An empty title shows the track_has_no_title text instead of a blank line.
                    t.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // Show/hide the artist
                View h = trackInfoView.findViewById(R.id.artist_heading);
                View v = trackInfoView.findViewById(R.id.artist_line);
                t = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (h != null) h.setVisibility(View.VISIBLE);
                    if (v != null) v.setVisibility(View.VISIBLE);
                    if (t != null) {
                        t.setText(trackInfoArtist);
                        t.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (h != null) h.setVisibility(View.GONE);
                    if (v != null) v.setVisibility(View.GONE);
                    if (t != null) t.setVisibility(View.GONE);
                }

                // Show/hide the album
                h = trackInfoView.findViewById(R.id.album_heading);
                v = trackInfoView.findViewById(R.id.album_line);
                t = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (h != null) h.setVisibility(View.VISIBLE);
                    if (v != null) v.setVisibility(View.VISIBLE);
                    if (t != null) {
                        t.setText(trackInfoAlbum);
                        t.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (h != null) h.setVisibility(View.GONE);
                    if (v != null) v.setVisibility(View.GONE);
                    if (t != null) t.setVisibility(View.GONE);
                }

                // Show/hide the year
                h = trackInfoView.findViewById(R.id.year_heading);
                v = trackInfoView.findViewById(R.id.year_line);
                t = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (h != null) h.setVisibility(View.VISIBLE);
                    if (v != null) v.setVisibility(View.VISIBLE);
                    if (t != null) {
                        t.setText(trackInfoYear);
                        t.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (h != null) h.setVisibility(View.GONE);
                    if (v != null) v.setVisibility(View.GONE);
                    if (t != null) t.setVisibility(View.GONE);
                }

                // Show/hide Shoutcast metadata
                h = trackInfoView.findViewById(R.id.shoutcast_heading);
                v = trackInfoView.findViewById(R.id.shoutcast_line);
                t = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (h != null) h.setVisibility(View.VISIBLE);
                    if (v != null) v.setVisibility(View.VISIBLE);
                    if (t != null) {
                        t.setText(trackInfoShoutcast);
                        t.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (h != null) h.setVisibility(View.GONE);
                    if (v != null) v.setVisibility(View.GONE);
                    if (t != null) t.setVisibility(View.GONE);
                }

                // Show/hide description
                h = trackInfoView.findViewById(R.id.description_heading);
                v = trackInfoView.findViewById(R.id.description_line);
                t = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (h != null) h.setVisibility(View.VISIBLE);
                    if (v != null) v.setVisibility(View.VISIBLE);
                    if (t != null) {
                        t.setText(trackInfoDescription);
                        t.setVisibility(View.VISIBLE);
                        final ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            // The scroll is posted, so it runs after the new description has been
                            // laid out. Scrolling at once would act on the old height.
                            sv.post(new Runnable() {
                                @Override
                                public void run() {
                                    sv.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (h != null) h.setVisibility(View.GONE);
                    if (v != null) v.setVisibility(View.GONE);
                    if (t != null) t.setVisibility(View.GONE);
                }
            }
        } else if (id == TRACK_INFO_PROGRESS) {
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Live streams are queried only when the path is non-null and differs from
                    // lastBadUrl. Otherwise the dialog shows with no stream statistics.
                    if (isNewTrackHtml(item.uri)) {
                        pendingTrackItem = item;
                        // The listener receives this activity and the item. The task runs on the
                        // stream path passed as its only argument.
                        StreamInfoTask task = new StreamInfoTask(new Radio97952StreamInfoListener(this, item));
                        trackInfoTask = task;
                        String[] args = new String[] {item.uri};
                        task.execute(args);
                    } else {
                        // A live stream whose path is null or equals lastBadUrl opens the dialog
                        // without querying, showing only the title and description.
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    // Create a TrackInfoCallback once for both asset and stream metadata.
                    pendingTrackItem = item;
                    TrackInfoCallback listener = new Radio97952TrackInfoCallback(this, item);
                    // Bundled assets are opened through the AssetManager, with the playlist folder
                    // prefixed when set. For example, folder "music" and uri "a.mp3" give
                    // "music/a.mp3".
                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(listener);
                        trackInfoTask = task;
                        try {
                            String assetPath = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                assetPath = folder + "/" + assetPath;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(assetPath);
                            task.execute(new AssetFileDescriptor[] {afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(TRACK_INFO_PROGRESS);
                                        showTrackInfo(item, TrackInfo2.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Items that are neither live streams nor assets have their metadata read
                        // from their uri by StreamMetadataTask.
                        StreamMetadataTask task = new StreamMetadataTask(listener);
                        trackInfoTask = task;
                        String[] args = new String[] { item.uri };
                        task.execute(args);
                    }
                }
            } else {
                // Without a pending item there is nothing to fetch. The removal is posted so it
                // runs after showDialog has finished with this dialog, with a toast.
                if (handler != null) {
                    handler.post(new Radio97952ErrorRunnable(this));
                }
            }
        }
    }

    /**
     * Registers an empty playlist with the same path, source, modes and owner as the manager's
     * current playlist. It then sends EXPAND with the resource array ids and the file name, with
     * saving after expansion requested. The spinner runs until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status stops it.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent("com.ixlevan.usaflorida.Radio97952.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio97952_PlaylistManager.class);
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.path = "Radio97952/" + PLAYLIST_KEY;
        pe.source = Playlist.PlaylistSource.AUTOMATIC;
        pe.shuffleMode = getPlaylistMode();
        pe.repeatMode = Playlist.RepeatMode.OFF;
        pe.ownerClassName = getClass().getName();
        Radio97952_PlaylistManager.setCurrentPlaylist(pe.build());
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILES_RES_ID", R.array.Radio97952_track_files);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio97952_track_titles);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio97952_track_descriptions);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio97952_track_types);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * The first call creates the adapter with the current playlist and cache service, and later
     * calls only swap in the new playlist. The saved scroll position is then restored. Auto-play
     * runs only once both the playlist and the service exist.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // Create a new adapter and assign it to the recycler view.
            RecyclerView.Adapter mAdapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio97952);
            ((PlaylistAdapter) mAdapter).setCacheService(cacheService);
            recyclerView.setAdapter(mAdapter);
        } else {
            // Otherwise just reload the recycler view adapter with the new
            // playlist.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListIndex();
        if (playlist == null || audioService == null) {
            return;
        }
        // For example, a launch with AutoPlayTrack 2 while the service is stopped plays track 2.
        // Both flags are then cleared, so later refreshes do not replay it.
        if (autoPlayIndex >= 0) {
            Playlist servicePlaylist = audioService.getPlaylist();
            boolean sameAs = playlist.isSameAs(servicePlaylist);
            // Auto-play starts only when the service is stopped, or when it is paused on a
            // different playlist. A paused service already on this list is left paused.
            if (audioService.isStopped() ||
                    (audioService.isPaused() && !sameAs)) {
                playTrackAt(autoPlayIndex);
            }
            autoPlayIndex = -1;
            autoPlayOnStart = false;
        } else if (autoPlayOnStart) {
            Playlist servicePlaylist = audioService.getPlaylist();
            boolean sameAs = playlist.isSameAs(servicePlaylist);
            if (audioService.isStopped() ||
                    (audioService.isPaused() && !sameAs)) {
                playTrackAt(0);
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * Shuffle and repeat modes are kept in this named preferences file. The scroll position and
     * playback state go to the activity's own preferences from getPreferences.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ixlevan.usaflorida.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The shuffle mode given to built, loaded and expanded playlists, and used by the shuffle
     * toggle when no playlist exists.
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
     * Applies the mode to both the local playlist and the service's playlist, which may be the
     * same object. The mode name is stored with commit, which writes at once. A toast appears only
     * for a non-empty message, and the menu passes null.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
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
     * The service receives the mode through its setter, while the local playlist field is set
     * directly. The mode name is stored like the shuffle mode.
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
     * With no saved value the list scrolls to position 0.
     */
    private void restoreListIndex() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Restore list index.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /** Saves the list position and current playlist state **/
    private void saveListState() {
        int index = 0;
        if (layoutManager != null) {
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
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
     * True only when the service is bound and its playlist isSameAs the local one. Button updates,
     * broadcast handling and prev/next routing all depend on it.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Exactly one of play and pause is visible. A playing service on another playlist still shows
     * play, because playing is combined with isPlayingPlaylist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlaying = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * If the refresh item exists, its action view is expanded and the pending flag is cleared.
     * Otherwise the flag stays set until onCreateOptionsMenu finds the item.
     */
    private void startRefreshSpinner() {
        progressWhenReady = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
    }

    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Returns without change unless the bound service plays this playlist. A position of -1 shows
     * "0:00". The title is set from the service only when the title view has not been looked up
     * since onStop or playTrackAt.
     */
    private void updateNowPlaying() {
        if (audioService == null || !isPlayingPlaylist()) {
            return;
        }

        if (audioService.hasTrack()) {
             if (trackTitleView == null) {
                 setTrackTitle(audioService.getNowPlayingText());
             }
             int seekPosition = audioService.getPosition();
             setTimeText(seekPosition != -1 ? TimeFormatter.format(seekPosition) : "0:00");
             if (audioService.isPlaying() && timeCurrentView != null) {
                 // This starts the one-second tick. progressRunnable re-posts itself only while
                 // the service is playing; a pending tick is removed first so only one runs.
                 timeCurrentView.removeCallbacks(progressRunnable);
                 timeCurrentView.postDelayed(progressRunnable, 1000);
             }
        } else {
            setTimeText("0:00");
        }
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Each run reads the position and updates the seek bar if it is known, then the time text, and
     * posts itself again 1000 ms later only while the service is playing. The tick therefore ends
     * on its own after a pause or stop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    // Repeat every second as long as the audio is playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    // Repeat every second as long as the audio is playing.
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /** Blinks the time display when paused **/
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Settings.System.canWrite exists from Android M (API 23). Earlier versions report true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * PHONE_TYPE_NONE marks a device without a phone radio, where ringtones are refused. A missing
     * TelephonyManager counts as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            return phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }
        return true;
    }

    /**
     * Only the fully mounted state counts; a read-only mount returns false.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Reuses one Toast, so repeated messages replace its text instead of creating new toasts. Null
     * or empty messages are ignored.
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
     * Does nothing until the time view has been looked up, because visibility must be restored on
     * that view.
     */
    private void stopBlinking() {
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Resolves the cache's stored file name to a local path with getLocalPath and checks the file.
     * It returns false when the cache is unbound or the name is null or empty.
     */
    private boolean cacheFileExists(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getLocalPath(path)).exists();
    }

    /** Hands the given playlist to the audio service, keeping the current track and state. **/
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int playbackIndex = servicePlaylist.getCurrentIndex();
                    if (playbackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(playbackIndex),
                            audioService.getCurrentItem())) {
                        // Find the playing item in the new playlist.
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            playbackIndex = newPlaylist.indexOf(currentItem);
                            if (playbackIndex == -1) {
                                playbackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            playbackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(playbackIndex)) {
                        newPlaylist.setCurrentIndex(playbackIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, Radio97952.this, audioService.getClass());
                intent.putExtra("com.ixlevan.usaflorida.extra.TRACK_INDEX", playlist != null ?
                        playlist.getCurrentIndex() : 0);
                intent.putExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                        null, Radio97952.this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, Radio97952.this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (!isPlayingPlaylist()) {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else {
                Intent intent = new Intent(audioService.getPreviousAction(),
                        null, Radio97952.this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.next) {
            if (!isPlayingPlaylist()) {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else {
                Intent intent = new Intent(audioService.getNextAction(),
                        null, Radio97952.this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.indicator_shuffle) {
            // Without a playlist, the shuffle toggle bases its choice on getPlaylistMode.
            if ((playlist != null ? playlist.shuffleMode : getPlaylistMode()) == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = playlist != null ?
                    playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) {
                case OFF:
                    // Change to One-track
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    // Change to All
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    // Change to Off
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * The local current index is set first. If the adapter has no item at that index or the
     * service is unbound, the method returns with only the cursor moved. The play intent then
     * carries the index. If the service is not bound, the same intent is used to bind, and
     * onServiceConnected refreshes the display; otherwise it is refreshed at once.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        Object item = adapter != null ? adapter.getItem(index) : null;
        if (item == null ||
                audioService == null) {
            return;
        }
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);
        Intent intent = new Intent(audioService.getPlayAction(),
                null, Radio97952.this, audioService.getClass());
        intent.putExtra("com.ixlevan.usaflorida.extra.TRACK_INDEX", index);
        startService(intent);
        trackTitleView = null;

        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        } else {
            updateNowPlaying();
        }
    }

    /**
     * Permission request codes, one per ringtone type, so onRequestPermissionsResult knows which
     * type to set. 50 identifies the write-settings screen in onActivityResult.
     */
    private static final int REQUEST_CODE_RINGTONE = 1;
    private static final int REQUEST_CODE_NOTIFICATION = 2;
    private static final int REQUEST_CODE_ALARM = 3;
    private static final int REQUEST_CODE_SYSTEM_SETTINGS = 50;

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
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
    public boolean onContextItemSelected(MenuItem item) {
        // See whether they selected a context menu item.
        int trackIndex = item.getItemId();
        // An item id of -1 carries no track index and goes to the superclass; unknown group ids go
        // there too.
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        AudioItem audioItem;
        AudioCacheService service;
        AudioService player;
        switch (groupId) {
            case 1: // Ringtone
                // When write-settings access is already held, the flow goes straight to the
                // storage step; otherwise the settings screen is opened first.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestRingtoneAccess(REQUEST_CODE_RINGTONE, trackIndex);
                    } else {
                        requestWriteSettingsAccess(REQUEST_CODE_RINGTONE, trackIndex);
                    }
                }
                break;
            case 2: // Notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtoneAccess(REQUEST_CODE_NOTIFICATION, trackIndex);
                    } else {
                        requestWriteSettingsAccess(REQUEST_CODE_NOTIFICATION, trackIndex);
                    }
                }
                break;
            case 3: // Alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtoneAccess(REQUEST_CODE_ALARM, trackIndex);
                    } else {
                        requestWriteSettingsAccess(REQUEST_CODE_ALARM, trackIndex);
                    }
                }
                break;
            case 4: // Share
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // An item whose description is empty, because it has no title and no
                            // path, is shared as the station name.
                            String shareText = describeItem(audioItem);
                            if (shareText.length() == 0) {
                                String stationName = StationNames.getName(this, stationId);
                                shareText = getString(R.string.listening_to, stationName);
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 6: // Track info
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // Sets the item before showDialog, because onPrepareDialog reads
                        // pendingTrackItem to start the fetch.
                        pendingTrackItem = audioItem;
                        showDialog(TRACK_INFO_PROGRESS);
                    }
                }
                break;
            case 11: // Download and play
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isRemote()) {
                        if (!audioItem.type.isLiveStream()) {
                            // The play intent carries the index, playlist id, manager prefix,
                            // title, and a PendingIntent that reloads the playlist file. It is
                            // wrapped in a PendingIntent for the cache so playback starts after
                            // the download. Each PendingIntent gets a fresh IdGenerator request
                            // code so the system does not treat them as one. Live streams are
                            // skipped.
                            int requestCode = IdGenerator.next();
                            Playlist playlist = this.playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.ixlevan.usaflorida.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.ixlevan.usaflorida.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 3);
                            if (playlist != null) {
                                playIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio97952_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.ixlevan.usaflorida.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio97952_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            PendingIntent loadPending = PendingIntent.getService(this, IdGenerator.next(),
                                    loadIntent, 0);
                            playIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYLIST_LOAD_INTENT", loadPending);
                            PendingIntent playPending = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (playPending != null) {
                                AudioCacheService cache = cacheService;
                                if (cache != null) {
                                    cache.startDownload(audioItem.uri, false, true, playPending);
                                } else {
                                    Intent downloadIntent;
                                    downloadIntent = new Intent("com.ixlevan.usaflorida.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.ixlevan.usaflorida.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.ixlevan.usaflorida.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.ixlevan.usaflorida.extra.AUTOPLAY_INTENT", playPending);
                                    startService(downloadIntent);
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
            case 12: // Download
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isRemote()) {
                        if (!audioItem.type.isLiveStream()) {
                            Intent downloadIntent;
                            // Plain download, either through the bound cache or by DOWNLOAD intent
                            // with autoplay off.
                            if (cacheService == null) {
                                downloadIntent = new Intent("com.ixlevan.usaflorida.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ixlevan.usaflorida.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.ixlevan.usaflorida.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            } else {
                                cacheService.download(audioItem.uri);
                            }
                        }
                    }
                }
                break;
            case 13: // Cancel download
                // Cancelling needs a bound cache; otherwise the selection is ignored.
                service = cacheService;
                if (playlist != null && service != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        service.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15: // Play item
                playTrackAt(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16: // Pause
                player = audioService;
                // Pause and stop act only when the service is playing this playlist and the index
                // is its current one. Otherwise they do nothing.
                if (player != null && playlist != null &&
                        playlist.isSameAs(player.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    player.playerType = 3;
                    player.setAutoPlay(false);
                    Intent intent = new Intent(player.getPauseAction(),
                            null, Radio97952.this, player.getClass());
                    startService(intent);
                }
                break;
            case 17: // Stop
                player = audioService;
                if (player != null && playlist != null &&
                        playlist.isSameAs(player.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    player.playerType = 3;
                    player.setAutoPlay(false);
                    Intent intent = new Intent(player.getStopAction(),
                            null, Radio97952.this, player.getClass());
                    startService(intent);
                }
                break;
            case 18: // Stop and delete from cache
                // The service is reset only when it is playing this playlist at this index. In
                // either case, with the cache bound, setEntryInt(..., 0) is called for the track's
                // uri. The list is redrawn only if something was changed.
                player = audioService;
                service = cacheService;
                boolean updated = false;
                if (player != null && playlist != null) {
                    if (playlist.isSameAs(player.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        player.playerType = 3;
                        player.setAutoPlay(false);
                        player.reset();
                        if (service != null) {
                            service.setEntryInt(playlist.getUri(trackIndex), 0);
                        }
                        updated = true;
                    } else if (service != null) {
                        service.setEntryInt(playlist.getUri(trackIndex), 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19: // Delete from cache
                service = cacheService;
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // Deletes directly through the bound cache or sends a DELETE intent when
                        // it is unbound.
                        if (service != null) {
                            service.deleteEntry(audioItem.uri);
                        } else {
                            Intent deleteIntent;
                            deleteIntent = new Intent("com.ixlevan.usaflorida.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.ixlevan.usaflorida.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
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
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio97952_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker, with "material" as its argument.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * The playlist is handed to the manager through its static setter before the SAVE intent is
     * sent.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.ixlevan.usaflorida.Radio97952.PlaylistManager.action.SAVE", null,
                Radio97952.this, Radio97952_PlaylistManager.class);
        saveIntent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio97952_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Drops every broadcast unless the bound service plays this playlist. STATE_CHANGED updates
     * the seek bar, time, buttons and blinking per state, then restarts the cache sync and redraws
     * the list. A missing or unknown state name makes valueOf throw.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore broadcasts unless the service is playing this playlist.
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.ixlevan.usaflorida.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.ixlevan.usaflorida.extra.STATE");
                intent.getIntExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is cleared on stop unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                    } break;
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinking();
                    } break;
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                    } break;
                    case Playing: {
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                    } break;
                    default:
                        break;
                }
                // Any running sync is cancelled before a new one starts, so only the latest state
                // is applied to the cache entries.
                if (cacheService != null) {
                    if (cacheSyncTask != null) {
                        cacheSyncTask.cancel(true);
                    }
                    cacheSyncTask = new CacheSyncTask();
                    cacheSyncTask.activity = Radio97952.this;
                    cacheSyncTask.execute();
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlevan.usaflorida.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int seekPosition = intent.getIntExtra("com.ixlevan.usaflorida.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.ixlevan.usaflorida.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.ixlevan.usaflorida.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.ixlevan.usaflorida.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track string. A text arriving while the service is
                // stopped and the title is not no_track is blanked, so a stopped player shows no
                // stale title.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.ixlevan.usaflorida.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            } else if ("com.ixlevan.usaflorida.broadcast.ERROR".equals(action)) {
                // Errors are shown in the title line instead of a toast.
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

            } else if ("com.ixlevan.usaflorida.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // needSetPlaylist is computed against the previous playlist, before it is replaced.
            // With no service it is false. When the service has no playlist it is true. A service
            // on another playlist gives false, and one on the same playlist gives true. The loaded
            // list then takes OFF repeat and the shuffle mode from getPlaylistMode, is synced with
            // the service, shown, and saved.
            if ("com.ixlevan.usaflorida.Radio97952.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Determine if the service is already using this playlist.
                AudioService service = audioService;
                boolean needSetPlaylist = !(service == null ||
                        service.getPlaylist() != null && !service.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio97952_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    savePlaylist();
                    if (needSetPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    if (audioService != null && isPlayingPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.ixlevan.usaflorida.Radio97952.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so the list is built by expansion.
                startPlaylistExpand();
            } else if ("com.ixlevan.usaflorida.Radio97952.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Determine if the service is already using this playlist.
                AudioService service = audioService;
                boolean needSetPlaylist = !(service == null ||
                        service.getPlaylist() != null && !service.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist expanded = Radio97952_PlaylistManager.getCurrentPlaylist();
                // Handled like PLAYLIST_LOADED, but without savePlaylist, because the expand
                // request asked for saving after expanding. The spinner stops even when no
                // playlist came back.
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    if (needSetPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshSpinner();
            } else if ("com.ixlevan.usaflorida.Radio97952.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.ixlevan.usaflorida.Radio97952.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.ixlevan.usaflorida.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Only ERROR_EXPANDING stops the spinner; other statuses are ignored. A status
                    // name that is not a PlaylistStatus makes valueOf throw.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /** Brings the cache entries in line with the playlist and the playback state. **/
    final class CacheSyncTask extends AsyncTask {
        Radio97952 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (audioService != null) {
                    boolean playingThis = currentPlaylist.isSameAs(audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is used as the
                    // comparison item, and playingThis stays false for every track.
                    AudioItem currentItem = playingThis ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = currentPlaylist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem trackItem = currentPlaylist.getItem(i);
                        if (trackItem == null) {
                            continue;
                        }
                        String path = trackItem.uri;
                        boolean isCurrent = trackItem.isSameAs(currentItem);
                        if (activity.cacheService.isLoaded(path)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(path);
                            // A pinned entry whose file is gone loses its pin. An unpinned
                            // DOWNLOADED entry is pinned if its file exists, or reset to NONE if
                            // not.
                            if (cacheItem.pinned) {
                                // An entry marked cached loses the flag if its file is gone.
                                if (!activity.cacheFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setEntryFlag(path, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (activity.cacheFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setEntryFlag(path, true);
                                } else {
                                    activity.cacheService.setStatus(path, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued remote entries that are not live streams are downloaded only
                            // while NetworkState allows downloads. A PLAYING or STREAMING entry
                            // that is not the current track is set to STOPPED.
                            if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                if (trackItem.isRemote() && !trackItem.type.isLiveStream()) {
                                    activity.cacheService.download(trackItem.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!playingThis || !isCurrent)) {
                                activity.cacheService.setStatus(path, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current track gets STREAMING or PLAYING according to isStreaming, or
                        // PAUSED when paused. A stopped service leaves its status as set above.
                        if (playingThis && isCurrent) {
                            if (audioService.isPlaying()) {
                                activity.cacheService.setStatus(path, audioService.isStreaming()
                                        ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                changed = true;
                            } else if (audioService.isPaused()) {
                                activity.cacheService.setStatus(path, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only file presence is reconciled: pins are dropped for
                    // missing files, and downloaded entries are pinned or reset to NONE.
                    int size = currentPlaylist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem trackItem = currentPlaylist.getItem(i);
                        if (trackItem == null) {
                            continue;
                        }
                        String path = trackItem.uri;
                        if (!activity.cacheService.isLoaded(path)) {
                            continue;
                        }
                        CacheItem cacheItem = activity.cacheService.getCacheItem(path);
                        if (cacheItem.pinned) {
                            if (activity.cacheFileExists(cacheItem.fileName)) {
                                continue;
                            }
                            activity.cacheService.setEntryFlag(path, false);
                        } else {
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                continue;
                            }
                            if (activity.cacheFileExists(cacheItem.fileName)) {
                                activity.cacheService.setEntryFlag(path, true);
                            } else {
                                activity.cacheService.setStatus(path, CacheItem.CacheState.NONE);
                            }
                        }
                        changed = true;
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Redraws only for an uncancelled run that changed something, and only while the
            // recycler view exists.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private final ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The service comes from the binder's serviceRef; a null result leaves audioService
            // null, which the checks below handle.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateNowPlaying();
            if (audioService != null && isPlayingPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty or missing service playlist is replaced by ours. A matching one is
                // adopted by both the activity and the adapter, so the list shows the service's
                // play state.
                if (servicePlaylist == null ||
                        servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // Use the service's copy so the play state is right.
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;
                        playlistAdapter.setPlaylist(servicePlaylist);
                    }
                }
                // Auto-play runs here as well as in refreshPlaylistAdapter. Whichever of the two
                // runs second, with both a playlist and a service, starts the track and clears the
                // flags. A track starts only if the service is stopped, or paused on another
                // playlist.
                boolean canStart = audioService.isStopped() ||
                        (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                if (autoPlayIndex >= 0) {
                    if (canStart) {
                        playTrackAt(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (canStart) {
                        playTrackAt(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears the service, so later calls see an unbound state until the next connection.
            serviceBound = false;
            audioService = null;
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // After binding, the cache is told which files to use and starts loading in the
            // background. The adapter then receives the service so its rows can query it.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadInBackground("Radio97952_cache.dat");
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService(cacheService);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears the cache reference, so code that checks it stops using the cache until the
            // next connection.
            cacheService = null;
            cacheLoadState = null;
        }
    };

    /**
     * A null path is never new. Any other path is new unless it equals lastBadUrl.
     */
    private boolean isNewTrackHtml(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * File name shared by load, save, expand and the download-and-play reload intent.
     */
    private static final String PLAYLIST_FILENAME = "Radio97952_playlist.json";
    /**
     * Joined with "Radio97952/" to form the playlist path used by both the built and the expanded
     * playlists.
     */
    private static final String PLAYLIST_KEY = "radio_playlist_37";

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day. The L suffix makes the last multiplication
     * long.
     */
    private static final long LOAD_MAX_AGE_ONE_DAY = 24 * 60 * 60 * 1000L;
    /**
     * 0, the value passed for a load with no age limit.
     */
    private static final long LOAD_MAX_AGE_UNLIMITED = 0L;
}

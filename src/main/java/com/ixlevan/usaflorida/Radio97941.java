/*
 * Shows a radio playlist in a RecyclerView and controls playback by sending intents to a bound
 * AudioService, while a bound AudioCacheService tracks downloads for each row. An expandable
 * playlist comes from Radio97941_PlaylistManager: the activity sends LOAD, EXPAND or SAVE intents,
 * and the manager answers through local broadcasts that replace the playlist and hand it to the
 * playback service. A playlist that is not expandable is built straight from resource arrays in
 * onCreate. onStart binds both services and registers three local receivers, and onStop saves the
 * playlist, unbinds and unregisters them in turn. Each playback state broadcast updates the
 * controls and starts a CacheSyncTask, which reconciles cache entries with the files on disk and
 * with the current track. The long-press menu covers track info, sharing and ringtone setting, and
 * ringtone setting goes through the write-settings and storage permission steps.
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
 * The activity is its own click listener for the transport and mode controls. It is also passed to
 * PlaylistAdapter as both the item-click and the context-menu listener, so row taps arrive in
 * onItemClick and long-press menus are built by onCreateItemContextMenu and handled by
 * onContextItemSelected.
 */
public class Radio97941 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {


    /**
     * Assigned in onCreate before any playlist is shown. Several handlers call
     * recyclerView.getAdapter() without a null check, so it must exist before broadcasts or
     * service callbacks arrive.
     */
    protected RecyclerView recyclerView;
    /**
     * Used by restoreListPosition and saveListPosition to scroll to, and record, the first fully
     * visible row.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Default text and tint colors. applyToolbarColors replaces them with colors from the toolbar
     * theme or from the swatch passed to onToolbarSwatchReady.
     */
    private int textColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;

    /**
     * -1 means unset, and onCreate replaces it with StationNames.getDefaultId. Both share paths
     * use the station name for it when no track text can be built.
     */
    int stationId = -1;

    /**
     * serviceBound becomes true only in onServiceConnected. serviceBindPending is set as soon as
     * bindService is requested, so a second onStart or playTrack does not bind again. onStop
     * unbinds when either flag is set and then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;

    /**
     * Created once by showToast and reused, so quick toggles of shuffle or repeat replace the
     * visible text instead of queueing more toasts.
     */
    private Toast toast = null;
    private int toolbarColor;

    /**
     * When a flag is false, the matching long-press item is not added and its handler ignores the
     * action. shareVisible decides whether the toolbar share action is kept, and blinkVisible is
     * the next visibility the blink timer applies to the time text.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareVisible = true;
    private boolean blinkVisible = false;

    /**
     * Each receiver is created and registered in onStart only while null, and set back to null in
     * onStop after unregistering. A non-null value therefore means the receiver is registered.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected and onDestroy. Every use
     * checks it for null, because broadcasts and clicks can arrive before the binding completes.
     */
    private AudioService audioService;
    /**
     * Inflated each time onCreateDialog builds TRACK_INFO_DIALOG. onPrepareDialog fills it in, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Bound in onStart. While it is null, the cache and delete actions start AudioCacheService
     * with an intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    /**
     * This instance may be replaced by the service's own instance in onServiceConnected, or by the
     * manager's current playlist in PlaylistManagerReceiver. Comparisons with the service's
     * playlist therefore use isSameAs and not reference equality.
     */
    private Playlist playlist;
    /**
     * At most one sync runs at a time. Each STATE_CHANGED broadcast cancels the previous task
     * before starting a new one, and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * True when the resource arrays describe a playlist that needs expanding. The playlist then
     * comes from the manager service: it can be refreshed, it is reloaded in onRestart and it is
     * saved in onStop.
     */
    private boolean playlistExpandable;
    private int displayRotation = -1;
    /**
     * Holds the return value of bindService, so onStop only unbinds a connection the system
     * accepted.
     */
    private boolean cacheBound;
    /**
     * True only on a fresh launch that did not come from a notification. It is cleared after the
     * first auto-play attempt, whether or not playback starts.
     */
    private boolean autoPlayFirst;
    /**
     * Set when the activity is retained for a configuration change, and cleared in onPause.
     */
    private boolean configChanging;
    /**
     * Records a spinner request made while refreshMenuItem did not yet exist. onCreateOptionsMenu
     * starts the spinner once the item is found. The value is also saved across recreation.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true only for expandable
     * playlists.
     */
    private boolean needsRefresh;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The track index requested by the starting intent on a fresh launch, or -1. Whichever runs
     * second, onServiceConnected or refreshPlaylistView, plays it once and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * These carry the long-press menu group and the track index across the asynchronous permission
     * prompts. Despite its name, pendingRingtoneType holds the list index. Both are -1 when
     * nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;

    /**
     * Cleared together with the cache service reference when the cache connection is lost.
     */
    private CacheLoadState cacheLoadState;
    /**
     * Null until the options menu is created, and also null when the refresh item was removed. The
     * spinner methods check it before expanding or collapsing the action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * These views are looked up lazily. onStop drops titleView and seekBar, and playTrack drops
     * titleView, which makes updateNowPlaying set the title text again on its next call.
     */
    private TextView timeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    /**
     * The last text given to setTrackTitle, kept even when the title view is missing. It is saved
     * in the instance state and compared against the no_track string before the title is blanked.
     */
    private String statusText;
    /**
     * The scroll offset of the track info dialog. onPrepareDialog restores it after layout, and
     * showTrackInfo resets it to 0 for each new track.
     */
    int trackInfoScrollY;

    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean enabledFlag = true;

    /**
     * Created while the activity is constructed on the main thread. Runnables posted from
     * background metadata callbacks therefore run on the UI thread, where dialogs may be changed.
     */
    private final Handler handler = new Handler();


    /**
     * Example: title "Song", album "A", artist "B", no year and uri "u" give "Song (A, B) u",
     * wrapped in the listening_to string. Without a title only the URI is used. A null item, or one
     * with no title and no URI, gives an empty text.
     */
    private String describeTrack(AudioItem item) {
        // Stays empty unless one of the branches below finds text, which makes the final check
        // return "" instead of a wrapped empty string.
        String playingText = "";

        if (item != null) {
            String trackTitle = item.title;

            if (trackTitle != null && trackTitle.length()>0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length()>0;
                boolean hasArtist = artist != null && artist.length()>0;
                boolean hasYear = year != null && year.length()>0;

                // Append album, artist and year text, if any, enclosed in parentheses.
                if (hasAlbum || hasArtist || hasYear) {
                    // Parts are joined in the order album, artist, year, separated by ", ". For
                    // example, only artist "B" and year "Y" give "Song (B, Y)", and only album "A"
                    // gives "Song (A)".
                    trackTitle += " (";
                    if (hasAlbum) {
                        trackTitle += album;
                        if (hasArtist) {
                            trackTitle += ", " + artist;
                        }
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasArtist) {
                        trackTitle += artist;
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        trackTitle += year;
                    }
                    trackTitle += ")";
                }

                // Append the URI, if any
                if (item.isRemote()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += item.uri;
                }

                playingText = trackTitle;
            } // Item has no title

            else {
                // Show the URI instead.
                String uri = item.uri;
                // A title-less item with a URI shows the bare URI, e.g. "u" becomes the
                // listening_to text for "u".
                if (uri != null && uri.length() > 0) {
                    playingText = item.uri;
                }
            }
        }

        // Empty text is returned unwrapped, so callers can test for length 0 and fall back to the
        // station name.
        return playingText.length() > 0 ? getString(R.string.listening_to, playingText) : "";
    }


    /**
     * True for a non-null URI that differs from lastBadUrl. A null URI gives false, so the
     * progress dialog shows empty stream info without starting a query.
     */
    private boolean isDifferentFromLastHtml(String url) {
        return url != null && !url.equals(lastBadUrl);
    }


    /**
     * Reports telephony when TelephonyManager is unavailable. Only PHONE_TYPE_NONE gives false.
     * The result hides the ringtone menu item and refuses TYPE_RINGTONE in setRingtoneFromItem.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager tm = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }
        return hasTelephony;
    }


    /**
     * Below API 23 (M) there is no runtime check for writing system settings, so the method
     * returns true. From M on it asks Settings.System.canWrite for this context.
     */
    private boolean canWriteSettings() {
        boolean enabled = true;
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            enabled = Settings.System.canWrite(this);
        }
        return enabled;
    }


    /**
     * Only the MEDIA_MOUNTED state counts, so storage mounted read-only or not mounted reports
     * false.
     */
    private static boolean isExternalStorageReady() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }


    /**
     * Maps the three RingtoneManager types to user-facing names for the error toasts. Any other
     * value throws IllegalArgumentException, so callers pass only those three.
     */
    private String ringtoneTypeName(int ringtoneType) {
        String name;
        switch(ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return name;
    }


    /**
     * Stores the menu group and index first, because the permission answer arrives later in
     * onRequestPermissionsResult, which reads pendingRingtoneType. If storage write access is
     * already granted, it maps the group to a RingtoneManager type, calls setRingtoneFromItem at
     * once and clears the pending values. Otherwise it requests the permission, first explaining
     * why in a dialog when the platform asks for a rationale.
     */
    private void setRingtoneWithPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = index;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                switch (whichButton) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the stored menu group, 1 to 3, which
                                        // is what onRequestPermissionsResult switches on to pick
                                        // the ringtone type.
                                        ActivityCompat.requestPermissions(Radio97941.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining the rationale drops the pending action, so a
                                        // later permission result cannot act on an old index.
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // A request code other than the three menu groups sets nothing, but the pending values
            // are still cleared below.
            switch (requestCode) {
                case RINGTONE_MENU_INDEX:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case NOTIFICATION_MENU_INDEX:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case ALARM_MENU_INDEX:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }


    /**
     * Used when canWriteSettings is false. The OK button opens the system write-settings screen
     * for this package with request code 50. onActivityResult for that code then resumes through
     * setRingtoneWithPermission, so the storage permission is checked only after settings access
     * is granted.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    switch (whichButton) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The "package:" URI makes the settings screen open for this package,
                            // so the string must match the installed package name.
                            intent.setData(Uri.parse("package:com.ixlevan.usaflorida"));
                            startActivityForResult(intent, 50);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                }
            });
    }


    /**
     * Both buttons share one click listener, which tells them apart by whichButton. Back or a tap
     * outside the dialog runs the cancel listener instead.
     */
    private void showPermissionDialog(String permissionMessage,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(permissionMessage)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }


    /**
     * Checks run in order: storage mounted, a playlist present, a valid index, not a live stream,
     * and telephony for TYPE_RINGTONE. Each failure shows a long toast and stops. On success the
     * work goes to SetRingtoneService, and its outcome comes back as a local broadcast to
     * SetRingtoneReceiver.
     */
    private void setRingtoneFromItem(int position, int ringtoneType) {
        if (isExternalStorageReady()) {
            if (playlist != null) {

                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    // A live stream has no finite file to copy, so it is refused with a toast that
                    // names the sound type.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        ringtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG)
                                .show();
                        return;
                    }

                    // Only TYPE_RINGTONE needs telephony. Notification and alarm sounds are still
                    // allowed on devices without a phone.
                    if (!hasTelephony()
                            && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG)
                                .show();
                        return;
                    }

                    // The extra keys must match those SetRingtoneService reads. The folder is
                    // passed because item URIs can be relative to the playlist folder.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.ixlevan.usaflorida.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.ixlevan.usaflorida.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.ixlevan.usaflorida.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG)
                        .show();
            }

        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            ringtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters in this method. The controls stub is inflated before the buttons are
        // looked up. The RecyclerView and layout manager exist before any playlist is shown. Saved
        // state is read before the playlist load, because it changes the max age passed to
        // loadPlaylist.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio97941_activity_title);

        // The music_controls stub is replaced by the radio_controls layout. With NO_ID, the
        // inflated root keeps the id from its own layout instead of being given a new one.
        ViewStub stub = ((ViewStub)findViewById(R.id.music_controls));
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);

            if (stub.inflate() == null) {
                // An error occurred while inflating the layout.
                stub.setVisibility(View.GONE);
            }
        }

        // These lookups only find buttons after the stub above has been inflated. Buttons that are
        // missing stay null and get no listener.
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Adapter changes never resize the RecyclerView itself, so it can skip measuring itself
        // again when rows change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1) {
            stationId = StationNames.getDefaultId(this);
        }

        // Set when a metadata fetch was running when the activity was destroyed. pendingItem is
        // restored, so onPrepareDialog for PROGRESS_DIALOG can start the fetch again.
        boolean fetchPending = false;
        if (savedInstanceState != null) {
            // These keys must match those written in onSaveInstanceState. Missing strings come
            // back as null, which onPrepareDialog treats as empty sections.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo", false);
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                fetchPending = true;
            }

            // Get the track info
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Puts the last title text back in the controls right after recreation, before the
            // service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Get the info from the starting intent, if any
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The requested track is read only on a fresh launch, so a rotation does not start the
            // track again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // A launch from a notification returns to a session already under way, so it never starts
        // track 0 by itself.
        autoPlayFirst = savedInstanceState == null && !fromNotification;

        // If the playlist manager isn't busy, load the saved playlist or build the default one.
        if (!Radio97941_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio97941_track_types,
                    R.array.Radio97941_track_files);
            if (playlistExpandable) {
                needsRefresh = true;

                // The saved playlist file is requested with a max age of 0 when a track info
                // dialog is showing or being fetched, and otherwise with one day's 86,400,000 ms.
                // The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
                loadPlaylist(showingTrackInfo || fetchPending ? 0 : DAY_IN_MS);
            } else {
                // Not expandable: just create the default playlist
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same path string is used by expandPlaylist, so both ways of building the
                // playlist describe it the same way.
                expander.path = "Radio97941/radio_playlist_26";
                Playlist.PlaylistExpander tracksExpander = expander.addTracks(this,
                        R.array.Radio97941_track_files,
                        R.array.Radio97941_track_titles,
                        R.array.Radio97941_track_descriptions,
                        R.array.Radio97941_track_types);
                tracksExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksExpander.shuffleMode = getPlaylistMode();
                tracksExpander.repeatMode = Playlist.RepeatMode.OFF;
                tracksExpander.ownerClassName = getClass().getName();
                playlist = tracksExpander.build();
                refreshPlaylistView();
            }
        } // Playlist manager is busy

        else {
            // On a fresh launch while the manager is busy, expandability is worked out here. After
            // recreation the saved PlaylistIsExpandable value is kept instead.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio97941_track_types,
                        R.array.Radio97941_track_files);
                needsRefresh = playlistExpandable;
            }

            // After configuration changes, etc.
            if (Radio97941_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Handle hardware audio button
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The current rotation is recorded when the activity is created.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Apply the toolbar text color from the theme.
        applyToolbarColors(-1);
    }


    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onPause() {
        super.onPause();

        // The list position is saved on every pause, so it can be restored on resume or
        // recreation.
        saveListPosition();

        // Any configuration-change flag set by the retain callback is cleared here.
        configChanging = false;
    }


    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus opStatus = Radio97941_PlaylistManager.readStatus(this);
            if (opStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (opStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DAY_IN_MS);
            }
        }
    }

    @Override
    public void onStart() {
        // Binds the playback service with the START action, binds the cache service, and registers
        // the receivers for the five audio, two ringtone and five playlist actions.
        // updateNowPlaying does nothing until audioService has been set by the connection.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindPending) {
            serviceBindPending = true;
            Intent intent = new Intent("com.ixlevan.usaflorida.audio.action.START", null,
                    this, AudioService.class);
            // The player type value 3 sent here is the same value this class assigns to
            // audioService.playerType each time it hands the service a playlist.
            intent.putExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // bindService returns false when the service cannot be found, and cacheBound then
            // stays false, so onStop does not unbind.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Registered through LocalBroadcastManager, so only broadcasts sent inside this process
        // reach these receivers.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.ixlevan.usaflorida.broadcast.STATE_CHANGED");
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
            IntentFilter intentFilter = new IntentFilter(
                    "com.ixlevan.usaflorida.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ixlevan.usaflorida.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.ixlevan.usaflorida.Radio97941.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ixlevan.usaflorida.Radio97941.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ixlevan.usaflorida.Radio97941.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ixlevan.usaflorida.Radio97941.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ixlevan.usaflorida.Radio97941.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        updateNowPlaying();
    }


    @Override
    public void onStop() {
        // Saves first, then tears down in the reverse order of onStart. Unbinding also covers a
        // bind still pending, because a connection requested but not yet delivered must be
        // released too. Receivers are set to null so the next onStart registers them again.
        super.onStop();

        // The playlist is saved only when it is expandable and the manager is not already saving
        // or expanding, so a save cannot run alongside an expansion that is writing the same file.
        if (playlistExpandable
                && !Radio97941_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        // A running cache sync is cancelled before the cache service is unbound. onPostExecute
        // then skips the list refresh.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBindPending) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindPending = false;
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

        // Stopping the blink partway through can leave the time text invisible, so it is made
        // visible again.
        blinkTimer.stop();
        if (timeView != null) {
            timeView.removeCallbacks(progressUpdater);
            timeView.setVisibility(View.VISIBLE);
        }
        // Don't hold references to the music controls
        titleView = null;
        seekBar = null;

        // Collapses any spinner still running and clears progressPending.
        stopRefreshSpinner();
    }


    /**
     * Runs off the UI thread and walks the whole playlist against the cache service. Stale pins
     * and states are corrected, and queued downloads start when the network allows. The result is
     * a Boolean that is true when anything changed. The activity field must be set before execute,
     * because doInBackground reads the playlist and services through it.
     */
    final class CacheSyncTask
            extends AsyncTask {
        Radio97941 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            // The references are copied once, so a service disconnect that sets the activity
            // fields to null during the run does not affect it.
            Playlist currentPlaylist = activity.playlist;
            AudioCacheService cacheService = activity.audioCacheService;
            boolean result = false;
            if (currentPlaylist != null && cacheService != null) {
                // The network flag is read once per run; a change during the loop applies on the
                // next run.
                boolean allowDownloads = NetworkState.isDownloadAllowed();

                AudioService audioService = activity.audioService;
                if (audioService != null) {
                    // When the service plays another playlist, an empty AudioItem stands in as the
                    // current item for the isSameAs checks below.
                    boolean playlistActive = currentPlaylist.isSameAs(audioService.getPlaylist());
                    AudioItem currentItem = playlistActive
                            ? audioService.getCurrentItem()
                            : AudioItem.empty();
                    // The cancel flag is checked before each item, so a newer sync or onStop ends
                    // this loop early.
                    for (int i = 0, count = currentPlaylist.size(); i < count && !isCancelled(); i++) {
                        AudioItem ai = currentPlaylist.getItem(i);
                        if (ai == null) {
                            continue;
                        }

                        String uri = ai.uri;
                        boolean isCurrentTrack = ai.isSameAs(currentItem);

                        // Only URIs the cache service already knows are reconciled. Unknown items
                        // are skipped except for the current-track update further down.
                        if (cacheService.isLoaded(uri)) {
                            CacheItem entry = cacheService.getCacheItem(uri);
                            // A pinned entry stays pinned only while its local file is present;
                            // otherwise the pin is cleared.
                            if (entry.pinned) {
                                // An entry counts as downloaded only when its file name is
                                // non-empty and the file exists at the service's local path.
                                boolean downloaded = cacheService != null
                                        && entry.fileName != null
                                        && entry.fileName.length() > 0
                                        && new File(cacheService.getLocalPath(entry.fileName)).exists();
                                if (!downloaded) {
                                    cacheService.setEntryFlag(uri, false);
                                    result = true;
                                }
                            } else if (entry.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean downloaded = cacheService != null
                                        && entry.fileName != null
                                        && entry.fileName.length() > 0
                                        && new File(cacheService.getLocalPath(entry.fileName)).exists();
                                if (downloaded) {
                                    cacheService.setEntryFlag(uri, true);
                                } else {
                                    cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                result = true;
                            }

                            CacheItem.CacheState state = entry.state;
                            // A QUEUED entry starts downloading only when downloads are allowed,
                            // and only for remote, non-live items, since a live stream cannot be
                            // cached.
                            if (allowDownloads && state == CacheItem.CacheState.QUEUED) {
                                if (ai.isRemote() && !ai.type.isLiveStream()) {
                                    cacheService.download(ai.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING
                                            || state == CacheItem.CacheState.STREAMING)
                                    && (!playlistActive || !isCurrentTrack)) {
                                // A PLAYING or STREAMING badge left on a row that is not the
                                // service's current track in this playlist is cleared by marking
                                // the entry STOPPED.
                                cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                result = true;
                            }
                        }

                        // The current track's state follows the service: STREAMING or PLAYING
                        // while playing, depending on isStreaming, and PAUSED while paused. A
                        // stopped service leaves the entry unchanged.
                        if (playlistActive && isCurrentTrack) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                result = true;
                            } else if (audioService.isPaused()) {
                                cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                result = true;
                            }
                        }
                    }
                } else {
                    // Without the playback service only pins are reconciled. Each continue skips
                    // setting result, so an entry with its file present, or one neither pinned nor
                    // DOWNLOADED, does not by itself trigger a redraw.
                    for (int i = 0, count = currentPlaylist.size(); i < count && !isCancelled(); i++) {
                        AudioItem ai = currentPlaylist.getItem(i);
                        if (ai == null) {
                            continue;
                        }

                        String uri = ai.uri;
                        if (cacheService.isLoaded(uri)) {
                            CacheItem entry = cacheService.getCacheItem(uri);
                            if (entry.pinned) {
                                boolean downloaded = cacheService != null
                                        && entry.fileName != null
                                        && entry.fileName.length() > 0
                                        && new File(cacheService.getLocalPath(entry.fileName)).exists();
                                if (downloaded) {
                                    continue;
                                } else {
                                    cacheService.setEntryFlag(uri, false);
                                }
                            } else if (entry.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean downloaded = cacheService != null
                                        && entry.fileName != null
                                        && entry.fileName.length() > 0
                                        && new File(cacheService.getLocalPath(entry.fileName)).exists();
                                if (downloaded) {
                                    cacheService.setEntryFlag(uri, true);
                                } else {
                                    cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                            } else {
                                continue;
                            }
                            result = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return Boolean.valueOf(result);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object isUpdatedObj) {
            // onPostExecute runs on the UI thread. The whole list is redrawn only when the sync
            // changed something and was not cancelled in the meantime.
            boolean isUpdated = ((Boolean) isUpdatedObj).booleanValue();

            if (!isCancelled() && isUpdated) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }


    @Override
    public void onDestroy() {
        // Cancelling the metadata task and dropping pendingItem leaves no fetch running for an
        // activity that is going away.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu m) {
        // The share action is pinned to the toolbar with its icon while shareVisible is true, and
        // removed otherwise. The refresh item is kept only when needsRefresh is true. A spinner
        // requested before the menu existed is started here from progressPending.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, m);

        if (shareVisible) {
            MenuItem action = m.findItem(R.id.share);
            if (action != null) {
                action.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (action != null) {
                    action.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    action.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            m.removeItem(R.id.share);
        }

        if (needsRefresh) {
            refreshMenuItem = m.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            m.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, m, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.refresh:
                // The list position is saved before expanding, so refreshPlaylistView can scroll
                // back to it when the expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.share:
                String trackTitle = "";
                // The share text starts from the service's now-playing text, wrapped in
                // listening_to unless it is empty or equals no_track. The URI of a remote item is
                // then appended: text "X" with URI "u" gives listening_to("X") + " u". Without a
                // service track, describeTrack of the playlist's current item is used, and the
                // station name is used as a last resort.
                if (audioService != null && audioService.hasTrack()) {
                    trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        trackTitle = getString(R.string.listening_to, trackTitle);
                    } else {
                        trackTitle = "";
                    }

                    AudioItem ai = audioService.getCurrentItem();
                    if (ai != null && ai.isRemote()) {
                        if (trackTitle.length() > 0) {
                            trackTitle += " ";
                        }
                        trackTitle += ai.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        trackTitle = describeTrack(playlist.getCurrentItem());
                    }
                }

                if (trackTitle.length() == 0) {
                    trackTitle = getString(R.string.listening_to,
                            StationNames.getName(this, stationId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                startActivity(intent);
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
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

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                // This action only ever shows the no_current_track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    // Stop goes to the service as a start-service intent carrying the service's
                    // own stop action, so the service handles it in its usual command path.
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 matches the startActivityForResult call in requestWriteSettingsPermission. The
        // result code is not consulted. canWriteSettings is checked again, and on success the flow
        // moves on to the storage permission with the stored group and index.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Request codes 1 to 3 are the ringtone, notification and alarm menu groups set by
        // setRingtoneWithPermission. An empty or denied result does nothing. Other codes go to the
        // superclass, and the pending values are cleared in every case.
        switch (requestCode) {
            case Radio97941.RINGTONE_MENU_INDEX: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case Radio97941.NOTIFICATION_MENU_INDEX: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case Radio97941.ALARM_MENU_INDEX: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }


    /**
     * Gives "radio_event", because "Radio" is lower-cased before the suffix is added.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }


    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio97941_activity_title);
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
        // The possible parent activity classes come from the activity_000_classes string array.
        return  getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }


    @Override
    protected boolean isDetailActivity() {
        return false;
    }


    @Override
    public void onItemClick(int index) {
        // A negative index is ignored, so no invalid position reaches playTrack.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }


    /**
     * Invoked when one of the context menu actions is selected.
     * @return true if the selection was handled; otherwise, the result of the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem action) {

        // onCreateItemContextMenu adds each item with the action as its group id and the track
        // index as its item id. The id is read back as the index and the group as the action.
        int index = action.getItemId();

        if (index == -1) {
            return super.onContextItemSelected(action);
        }

        int menuIndex = action.getGroupId();
        switch (menuIndex) {
            case PLAY_MENU_INDEX:
            case PLAY_SELECTED_MENU_INDEX:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case PAUSE_MENU_INDEX:
                // Pause and stop act only when the service plays this playlist and the
                // long-pressed row is its current track. Auto-play is switched off first so the
                // service does not move on by itself.
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;

            case STOP_MENU_INDEX:
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;

            case CLEAR_MENU_INDEX:
                // For the service's current track, the service is reset and then the cache entry's
                // value is set to 0. For any other track only the entry is changed, which needs
                // the cache service. The list is redrawn whenever something was cleared.
                if (audioService != null && playlist != null) {
                    boolean cleared = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.reset();
                        if (audioCacheService != null) {
                            audioCacheService.setEntryInt(playlist.getUri(index), 0);
                        }
                        cleared = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setEntryInt(playlist.getUri(index), 0);
                        cleared = true;
                    }

                    if (cleared) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case CACHE_MENU_INDEX:
                // Only remote, non-live items can be cached. Without a bound cache service, the
                // service is started with a DOWNLOAD intent and auto-play off. Otherwise the
                // download is requested directly.
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(index);
                    if (ai != null && ai.isRemote() && !ai.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.ixlevan.usaflorida.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlevan.usaflorida.extra.FROM_URI", ai.uri);
                            intent.putExtra("com.ixlevan.usaflorida.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.download(ai.uri);
                        }
                    }
                }
                break;

            case DELETE_MENU_INDEX:
                // Delete works on any item and follows the same pattern as cache: a DELETE intent
                // when the cache service is not bound, a direct call when it is.
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(index);
                    if (ai != null) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.ixlevan.usaflorida.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlevan.usaflorida.extra.FROM_URI", ai.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteEntry(ai.uri);
                        }
                    }
                }
                break;

            case CANCEL_MENU_INDEX:
                // Cancelling needs the bound cache service. There is no intent path for this
                // action.
                if (playlist != null && audioCacheService != null) {
                    AudioItem ai = playlist.getItem(index);
                    if (ai != null) {
                        audioCacheService.cancelDownload(ai.uri);
                    }
                }
                break;

            case AUTOPLAY_MENU_INDEX:
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(index);
                    if (ai != null && ai.isRemote() && !ai.type.isLiveStream()) {
                        // Each PendingIntent gets a new request code from IdGenerator. Intents
                        // that differ only in extras compare as equal, so a shared code would make
                        // a later request reuse an earlier one.
                        int requestCode = IdGenerator.next();

                        Playlist pl = playlist;
                        String title = ai.title;

                        Intent intent = new Intent("com.ixlevan.usaflorida.audio.action.PLAY", null,
                                this, AudioService.class);
                        intent.putExtra("com.ixlevan.usaflorida.extra.TRACK_INDEX", index);
                        intent.putExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 3);
                        if (pl != null) {
                            intent.putExtra("com.ixlevan.usaflorida.extra.PLAYLIST_ID", pl.id);
                        }
                        intent.putExtra("com.ixlevan.usaflorida.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio97941_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.ixlevan.usaflorida.extra.TITLE", title);
                        }
                        // Also add the intent for reloading the playlist, in case playback
                        // is started directly from a cache download notification.
                        Intent managerIntent = Radio97941_PlaylistManager
                                .createLoadIntent(this, "Radio97941_playlist.json");
                        intent.putExtra("com.ixlevan.usaflorida.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                        IdGenerator.next(),
                                        managerIntent,
                                        0));
                        // The PLAY intent travels inside this PendingIntent with the download. The
                        // direct call passes it to startDownload, and the intent path passes it as
                        // AUTOPLAY_INTENT with AUTOPLAY set to true.
                        PendingIntent pendingIntent = PendingIntent.getService(this,
                                requestCode,
                                intent,
                                0);

                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(ai.uri,
                                        false, true, pendingIntent);
                            } else {
                                Intent startIntent = new Intent("com.ixlevan.usaflorida.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                startIntent.putExtra("com.ixlevan.usaflorida.extra.FROM_URI", ai.uri);
                                startIntent.putExtra("com.ixlevan.usaflorida.extra.AUTOPLAY", true);
                                startIntent.putExtra("com.ixlevan.usaflorida.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(startIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                }
                break;

            case RINGTONE_MENU_INDEX: {
                // Each ringtone-type action needs its enabled flag. When settings cannot be
                // written, the write-settings step runs first, and the storage permission step
                // follows in onActivityResult.
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(RINGTONE_MENU_INDEX, index);
                    } else {
                        requestWriteSettingsPermission(RINGTONE_MENU_INDEX, index);
                    }
                }
                break;
            }

            case NOTIFICATION_MENU_INDEX: {
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(NOTIFICATION_MENU_INDEX, index);
                    } else {
                        requestWriteSettingsPermission(NOTIFICATION_MENU_INDEX, index);
                    }
                }
                break;
            }

            case ALARM_MENU_INDEX: {
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(ALARM_MENU_INDEX, index);
                    } else {
                        requestWriteSettingsPermission(ALARM_MENU_INDEX, index);
                    }
                }
                break;
            }

            case TRACK_INFO_MENU_INDEX:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        // pendingItem is read by onPrepareDialog for PROGRESS_DIALOG to choose
                        // how the metadata is fetched.
                        pendingItem = item;
                        // showDialog calls onPrepareDialog for PROGRESS_DIALOG, which starts the
                        // metadata task for pendingItem.
                        showDialog(PROGRESS_DIALOG);
                    }
                }
                break;

            case SHARE_MENU_INDEX:
                // The text is built the same way as describeTrack, falling back to the station
                // name. An error toast replaces the share sheet when there is no playlist or no
                // item at that index.
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String playingText = describeTrack(item);
                            if (playingText.length() == 0) {
                                playingText = getString(R.string.listening_to,
                                        StationNames.getName(this, stationId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, playingText);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(action);
        }

        return true;
    }


    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // An invalid index adds nothing, so the menu stays empty. A null item gets the generic
        // header and no track info entry. The ringtone entry also needs telephony, which
        // setRingtoneFromItem checks again.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO_MENU_INDEX, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(RINGTONE_MENU_INDEX, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(NOTIFICATION_MENU_INDEX, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(ALARM_MENU_INDEX, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(SHARE_MENU_INDEX, index, 0, R.string.audio_context_menu_share);
            }
        }
    }


    /**
     * Applies the manager's results. LOADED and EXPANDED adopt the manager's current playlist,
     * reset repeat to OFF and shuffle from getPlaylistMode, align it with the service and redraw
     * the list. NOT_LOADED falls back to expanding from resources. ERROR_EXPANDING stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String intentAction = intent.getAction();
            if ("com.ixlevan.usaflorida.Radio97941.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {

                // This is worked out before playlist is replaced: the new playlist is handed to
                // the service only if the service holds none or was playing the old one.
                boolean playlistActive = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode mode = getPlaylistMode();

                Playlist p = Radio97941_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = mode;

                    applyPlaylistFromService(playlist);

                    refreshPlaylistView();

                    // Only the loaded path saves again here. Expansion is requested with
                    // SAVE_AFTER_EXPANDING set, so the manager saves that result itself.
                    savePlaylistFile();

                    if (playlistActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();

                    // If the service is paused on this playlist, the blink starts so the time text
                    // shows the paused state right after the reload.
                    if (audioService != null && isPlaylistActive()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }

            } else if ("com.ixlevan.usaflorida.Radio97941.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
                // With no usable saved file, the playlist is rebuilt from the resource arrays, and
                // the result arrives as PLAYLIST_EXPANDED.
                expandPlaylist();

            } else if ("com.ixlevan.usaflorida.Radio97941.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {

                boolean playlistActive = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode mode = getPlaylistMode();

                Playlist p = Radio97941_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = mode;

                    applyPlaylistFromService(playlist);

                    refreshPlaylistView();

                    if (playlistActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner stops whether or not the manager returned a playlist.
                stopRefreshSpinner();

            } else if (!"com.ixlevan.usaflorida.Radio97941.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)
                    && "com.ixlevan.usaflorida.Radio97941.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                // Only the ERROR action reaches this branch, and PLAYLIST_SAVED is ignored.
                // valueOf throws for a status name that is not a PlaylistStatus constant.
                String playlistStatusText = intent.getStringExtra("com.ixlevan.usaflorida.PlaylistManager.extra.STATUS");
                if (playlistStatusText != null) {
                    PlaylistStatus opStatus = PlaylistStatus.valueOf(playlistStatusText);
                    switch (opStatus) {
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.ixlevan.usaflorida.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
            } else if ("com.ixlevan.usaflorida.SetRingtoneService.ERROR".equals(intentAction)) {
            }
        }
    }
    
    
    /**
     * Updates the controls from playback broadcasts. Broadcasts are ignored while the service
     * plays another playlist, so another playlist's state never shows here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if (!isPlaylistActive()) {
                return;
            }

            if ("com.ixlevan.usaflorida.broadcast.STATE_CHANGED".equals(intentAction)) {
                String playbackStateText = intent.getStringExtra("com.ixlevan.usaflorida.extra.STATE");
                intent.getIntExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playbackStateText);

                switch (state) {
                    // Playing shows the pause button and stops the blink. Paused shows play and
                    // blinks the time. Preparing sets the title and resets progress to 0:00.
                    // Stopped resets progress and blanks the title unless it already reads
                    // no_track.
                    case Playing:
                        updateNowPlaying();
                        updatePlayButtons(true);
                        if (blinkTimer != null) {
                            if (timeView != null) {
                                blinkTimer.stop();
                                timeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                    case Paused:
                        updatePlayButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        if (blinkTimer != null) {
                            if (timeView != null) {
                                blinkTimer.stop();
                                timeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Stopped:
                        // The seek bar may have been dropped in onStop, so it is looked up again
                        // before the reset.
                        if (seekBar == null) {
                            seekBar = ((SeekBar) findViewById(R.id.seekbar));
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayButtons(false);
                        if (blinkTimer != null) {
                            if (timeView != null) {
                                blinkTimer.stop();
                                timeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // Every state change reconciles the cache. Any older sync is cancelled, so only
                // the latest state is applied to the rows.
                if (audioCacheService != null) {
                    if (cacheSyncTask != null) {
                        cacheSyncTask.cancel(true);
                    }
                    cacheSyncTask = new CacheSyncTask();
                    cacheSyncTask.activity = Radio97941.this;
                    cacheSyncTask.execute();
                }
                // The list is redrawn straight away, so the row badges change without waiting for
                // the sync to finish.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlevan.usaflorida.broadcast.POSITION_CHANGED"
                    .equals(intentAction)) {
                // The seek bar and the time text both come from the SEEK_POSITION extra, which
                // defaults to 0. Without a seek bar only the text changes.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.ixlevan.usaflorida.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.ixlevan.usaflorida.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.ixlevan.usaflorida.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(intentAction)) {
                String streamingMessage = intent.getStringExtra("com.ixlevan.usaflorida.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. While the service is stopped, stream
                // text is blanked unless the title already reads no_track.
                if (streamingMessage == null || streamingMessage.length() == 0) {
                    streamingMessage = getString(R.string.no_track);
                } else {
                    // If the audio service is stopped, don't show the streaming message
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            streamingMessage = "";
                        }
                    }
                }
                setTrackTitle(streamingMessage);
            } else if (!"com.ixlevan.usaflorida.broadcast.TRACK_CHANGED".equals(intentAction)
                    && "com.ixlevan.usaflorida.broadcast.ERROR".equals(intentAction)) {
                String errorText = intent.getStringExtra("com.ixlevan.usaflorida.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }


    private void updatePlayButtons(boolean playing) {
        // Playing counts only while the service plays this playlist, so another playlist's
        // playback leaves the play button showing. Exactly one of play and pause is visible.
        playing = playing && isPlaylistActive();

        if (playButton == null) {
            playButton = ((ImageButton) findViewById(R.id.play));
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = ((ImageButton) findViewById(R.id.pause));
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
     * True only when both the service and the playlist exist and the playlist isSameAs the
     * service's. Most service-driven display updates depend on this check.
     */
    private boolean isPlaylistActive() {
        return audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }


    /**
     * Each tick applies blinkVisible to the time text and then flips it, so the text alternates
     * between visible and invisible while paused.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeView != null) {
                timeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });


    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // audioService is taken from the binder's serviceRef, so it may be null even after
            // connecting. Each use below checks it.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Get the current audio service state
            updateNowPlaying();
            // Resuming into a paused session on this playlist starts the blink at once, since no
            // state broadcast arrives on reconnect.
            if (audioService != null && isPlaylistActive()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            // Link the activity to an existing playlist, or if there is none, set the
            // playlist in the service.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service has no tracks, it gets this playlist with auto-play off. If it
                // holds the same playlist, the activity and adapter switch to the service's
                // instance, so both share one current index and state.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    // Restore the service playlist in case of a configuration change
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // An explicit track from the starting intent wins over playing the first track.
                // Either starts only while the service is stopped, or paused on another playlist.
                // Both are cleared so the auto-play happens once per launch.
                boolean playlistActive = playlist.isSameAs(audioService.getPlaylist());
                // Precedence makes this isStopped() || (isPaused() && !playlistActive). For
                // example, a service paused on this playlist gives false, so a relaunch does not
                // override the paused session.
                boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !playlistActive;
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // serviceBindPending is left unchanged, so onStop still unbinds the connection it
            // requested.
            serviceBound = false;
            audioService = null;
        }
    };


    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The cache service is set to the shared AUDIO_CACHE_FILENAME, then this activity's
            // cache file loads in the background. The adapter, if it exists, gets the service for
            // its row badges. An adapter created later gets it in refreshPlaylistView.
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile(AUDIO_CACHE_FILENAME);
            audioCacheService.loadInBackground("Radio97941_cache.dat");
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService(audioCacheService);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // A lost connection drops any pending cache request and the service reference.
            cacheLoadState = null;
            audioCacheService = null;
        }
    };


    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play: {
                    // Play hands the service this playlist and sends the play action with the
                    // playlist's current index. Without a playlist the index sent is 0.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
                                this, audioService.getClass());
                        int index = playlist != null ? playlist.getCurrentIndex() : 0;
                        serviceIntent.putExtra("com.ixlevan.usaflorida.extra.TRACK_INDEX", index);
                        serviceIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 3);
                        startService(serviceIntent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }

                case R.id.pause: {
                    if (audioService != null) {
                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;
                }

                case R.id.stop: {
                    if (audioService != null) {
                        Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;
                }

                case R.id.prev: {
                    // While the service plays this playlist, prev and next go to the service.
                    // Otherwise only the local cursor moves and the list is redrawn, so a
                    // highlighted row changes without playback starting.
                    if (isPlaylistActive()) {
                        Intent serviceIntent = new Intent(audioService.getPreviousAction(), null,
                                Radio97941.this, audioService.getClass());
                        startService(serviceIntent);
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
                }

                case R.id.next: {
                    if (isPlaylistActive()) {
                        Intent serviceIntent = new Intent(audioService.getNextAction(), null,
                                Radio97941.this, audioService.getClass());
                        startService(serviceIntent);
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
                    break;
                }

                case R.id.indicator_shuffle: {
                    // Shuffle toggles between SEQUENTIAL and SHUFFLE, and any mode other than
                    // SEQUENTIAL turns it off. Without a playlist the mode comes from
                    // getPlaylistMode.
                    Playlist.ShuffleMode mode = playlist != null ? playlist.shuffleMode : getPlaylistMode();
                    if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }

                case R.id.indicator_repeat: {
                    // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF, with a toast
                    // for each. Without a playlist the cycle starts from OFF.
                    Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (mode) {
                        case OFF:
                            mode = Playlist.RepeatMode.ONE_TRACK;
                            setRepeatMode(mode,
                                    getString(R.string.repeating_current_song));
                            break;

                        case ONE_TRACK:
                            mode = Playlist.RepeatMode.ALL_TRACKS;
                            setRepeatMode(mode,
                                    getString(R.string.repeating_all_songs));
                            break;

                        case ALL_TRACKS:
                            mode = Playlist.RepeatMode.OFF;
                            setRepeatMode(mode,
                                    getString(R.string.repeat_is_off));
                            break;

                        default:
                            break;
                    }
                    break;
                }
            }
        }
    }


    /**
     * Called from metadata task callbacks, which may run off the UI thread. The task and pending
     * item are cleared at once, and the dialog work is posted to the main-thread handler, where
     * the progress dialog is removed and TRACK_INFO_DIALOG is shown.
     */
    void showTrackInfo (final AudioItem item, final TrackInfo2 info) {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(PROGRESS_DIALOG);

                    String trackInfoText = "";

                    // TrackInfo2.empty() is compared by reference. An empty result keeps the plain
                    // title and shows no stream statistics.
                    if (info != null && info != TrackInfo2.empty()) {
                        // Update values for the track info dialog
                        final String newLine = System.getProperty("line.separator");
                        // When the stream reports a song, it goes below the item title after two
                        // line separators: "Station", a blank line, then "Song".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine
                                    + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A non-zero online value selects the online status string. The listener
                        // counts, peak, maximum and bitrate lines follow, each on its own line.
                        trackInfoText = getString(info.online != 0
                                ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine;
                        trackInfoText +=
                                getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners) + newLine;
                        trackInfoText += getString(
                                R.string.metadata_peak_listeners,
                                info.peakListeners) + newLine;
                        trackInfoText += getString(
                                R.string.metadata_max_listeners,
                                info.maxListeners) + newLine;
                        trackInfoText += getString(
                                R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    // Artist, album and year are cleared, so onPrepareDialog hides those sections
                    // for stream info. The description comes from the item and scrolling starts at
                    // the top.
                    trackInfoShoutcast = trackInfoText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }


    /**
     * Stores an empty playlist with fixed path, source and modes as the manager's current
     * playlist, then sends EXPAND with the ids of the files, titles, descriptions and types
     * arrays. The manager expands it, saves it to Radio97941_playlist.json and broadcasts
     * PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {

        Intent managerIntent = new Intent("com.ixlevan.usaflorida.Radio97941.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio97941_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio97941/radio_playlist_26";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        Radio97941_PlaylistManager.setCurrentPlaylist(expander.build());

        managerIntent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio97941_track_files);
        managerIntent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio97941_track_titles);
        managerIntent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio97941_track_descriptions);
        managerIntent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio97941_track_types);
        managerIntent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME",
                "Radio97941_playlist.json");
        managerIntent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(managerIntent);

        // The spinner runs until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives in
        // PlaylistManagerReceiver.
        startRefreshSpinner();
    }


    /**
     * The manager saves whatever its current playlist holds, so setCurrentPlaylist is called in
     * the same step before the intent is handled.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.ixlevan.usaflorida.Radio97941.PlaylistManager.action.SAVE", null,
                Radio97941.this, Radio97941_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME",
                "Radio97941_playlist.json");
        Radio97941_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }


    /**
     * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. The max age limits how old
     * a saved file it accepts, for example 86,400,000 ms for one day.
     */
    private void loadPlaylist(long freshnessMillisecs) {
        Intent managerIntent = new Intent("com.ixlevan.usaflorida.Radio97941.PlaylistManager.action.LOAD", null,
                Radio97941.this, Radio97941_PlaylistManager.class);
        managerIntent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME",
                "Radio97941_playlist.json");
        managerIntent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.MAX_AGE_MILLISECS", freshnessMillisecs);
        startService(managerIntent);
    }


    /**
     * The first call creates the adapter with this activity as all three listeners and hooks in
     * the cache service, which may still be null. Later calls only swap the playlist. The saved
     * scroll position is restored each time.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio97941));
            ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(audioCacheService);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        // Start the requested track, unless this playlist is already playing or paused.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistActive = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playlistActive) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayFirst) {
                    return;
                }
                boolean playlistActive = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playlistActive) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }


    private SharedPreferences getSettingsPrefs() {
        // Shuffle and repeat modes are stored in this named preferences file under
        // PLAYLIST_MODE_KEY and REPEAT_MODE_KEY.
        return getSharedPreferences("com.ixlevan.usaflorida.AudioActivity", Context.MODE_PRIVATE);
    }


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


    private void restoreListPosition() {
        // getPreferences is private to this activity. With nothing saved, the list scrolls to row
        // 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }


    private void saveListPosition() {
        if (layoutManager != null) {
            // No fully visible row, as with an empty list or a row taller than the screen, gives
            // -1, which is stored as 0. The playback state name and current index are saved
            // alongside, and commit writes them synchronously.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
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


    private void setTrackTitle(String s) {
        // The text is kept even when no title view exists yet, so it can be saved and shown after
        // recreation.
        statusText = s;
        if (titleView == null) {
            titleView = ((TextView) findViewById(R.id.track_title));
        }
        if (titleView != null) {
            titleView.setText(s);
        }
    }

    private void setTimeText(String s) {
        if (timeView == null) {
            timeView = ((TextView) findViewById(R.id.time_current));
        }
        if (timeView != null) {
            timeView.setText(s);
        }
    }


    /**
     * Moves the playlist cursor first, then takes the item from the adapter. With no adapter or no
     * item nothing is sent. The service gets the playlist and a play intent with the index.
     * titleView is dropped so the title is refreshed. If the service is not bound yet, it is bound
     * with the same intent.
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
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            serviceIntent.putExtra("com.ixlevan.usaflorida.extra.TRACK_INDEX", index);
            startService(serviceIntent);

            titleView = null;

            if (!serviceBound) {
                serviceBindPending = true;
                bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }


    /**
     * Null or empty messages are ignored. One Toast is reused, and its text is replaced each time.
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
     * Shows the spinner by expanding the refresh item's action view. When the item does not exist
     * yet, progressPending stays true for onCreateOptionsMenu to act on.
     */
    private void startRefreshSpinner() {
        progressPending = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        }
    }

    /**
     * progressPending is cleared even without a menu item, so a spinner that was never shown is
     * not started later.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }


    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys must match those read in onCreate. The scroll offset is saved only while the track
        // info dialog is showing, and onCreate defaults it to 0 otherwise.
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        // Save the track info strings
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }


    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the activity is about to be recreated for a configuration change. onPause
        // clears it.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // TRACK_INFO_DIALOG fills the view from the trackInfo fields. Artist, album, year, stream
        // statistics and description are each shown with their heading and divider when the text
        // is non-empty, and hidden otherwise. A missing title shows track_has_no_title.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG:
                if (showingTrackInfo && trackInfoView != null) {
                    // Update the dialog
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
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

                            ScrollView scrollView = (ScrollView)
                                    trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                final ScrollView scrollViewFinal = scrollView;
                                // The scroll is posted so it runs after the new description has
                                // been laid out. Called at once, it would be clamped to the old
                                // content height.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollViewFinal.scrollTo(0, trackInfoScrollY);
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

            case PROGRESS_DIALOG:

                // Picks the metadata source. A live stream is queried unless its URI equals
                // lastBadUrl. An asset is opened from the playlist folder. Anything else is read
                // as a stream. With no pending track the progress dialog closes with a message.
                final AudioItem ai = pendingItem;
                if (ai != null) {
                    if (ai.type.isLiveStream()) {
                        if (isDifferentFromLastHtml(ai.uri)) {
                            pendingItem = ai;
                            StreamInfoTask infoTask = new StreamInfoTask(
                                    new TrackInfoDataListener(this, ai));
                            this.infoTask = infoTask;
                            infoTask.execute(new String[]{ai.uri});
                        } else {
                            showTrackInfo(ai, TrackInfo2.empty());
                        }
                    } // Not a live stream: read the metadata from the asset or the stream.
                    else {

                        pendingItem = ai;
                        TrackInfoCallback completionHandler =
                                new TrackInfoLoadedCallback(this, ai);

                        if (ai.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(completionHandler);
                            infoTask = assetTask;

                            try {
                                String path = ai.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    // Asset URIs are relative to the playlist folder: folder "f"
                                    // and URI "a.mp3" open "f/a.mp3". An empty or missing folder
                                    // opens the URI as given.
                                    path = folder + "/" + path;
                                }

                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                // If the asset cannot be opened, the fetch is dropped and the
                                // dialog shows the item with null info, which keeps just its title
                                // and description.
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(PROGRESS_DIALOG);
                                            showTrackInfo(ai, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamMetadataTask streamTask = new StreamMetadataTask(completionHandler);
                            infoTask = streamTask;
                            streamTask.execute(new String[]{ai.uri});
                        }
                    }
                } else {
                    if (handler != null) {
                        // With no pending track, TrackInfoErrorRunnable runs on the main thread
                        // instead of a fetch.
                        handler.post(new TrackInfoErrorRunnable(this));
                    }
                }
                break;
        }
    }


    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {

            case TRACK_INFO_DIALOG:

                LayoutInflater inflater = LayoutInflater.from(this);

                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case PROGRESS_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the running fetch and removes the
                        // dialog, so the next showDialog rebuilds it and starts a fresh fetch.
                        // Without a running task, the listener does nothing.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(PROGRESS_DIALOG);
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
     * The mode goes to the service and the playlist and is persisted by name under
     * REPEAT_MODE_KEY. The toolbar menu passes null, so no toast appears. The repeat indicator
     * passes a message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
            if (audioService != null) {
                audioService.setRepeatMode(mode);
            }
            if (playlist != null) {
                playlist.repeatMode = mode;
            }
            SharedPreferences settings = getSettingsPrefs();
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putString(REPEAT_MODE_KEY, mode.name());
                    editor.commit();
                }
            }
            if (toastText != null && toastText.length() > 0) {
                showToast(toastText);
            }
    }


    /**
     * The mode is written to both the activity's playlist and the service's playlist, since they
     * can be separate instances. It is then persisted under PLAYLIST_MODE_KEY.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences settings = getSettingsPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }


    /**
     * -1 takes the text color from the toolbar theme. Any other value is used as the text color
     * directly. The tint comes from the theme's accent color, with the text color as fallback.
     * Play, pause and stop icons are recolored with SRC_IN, and the title and time text get the
     * text color.
     */
    private void applyToolbarColors(int overrideColor) {
        if (overrideColor == -1) {
            int  resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
            }
        } else {
            textColor = overrideColor;
        }

        tintColor = textColor;
        int  resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, resId), textColor);
        }

        ImageView playButtonTemp = (ImageView) findViewById(R.id.play);
        if (playButtonTemp != null) {
            playButtonTemp.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        playButtonTemp = (ImageView) findViewById(R.id.pause);
        if (playButtonTemp != null) {
            playButtonTemp.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView  v = (TextView) findViewById(R.id.track_title);
        if (v != null) {
            v.setTextColor(textColor);
        }
        v = (TextView) findViewById(R.id.time_current);
        if (v != null) {
            v.setTextColor(textColor);
        }

        ImageView v1 = (ImageView) findViewById(R.id.stop);
        if (v1 != null) {
            v1.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }


    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {

        // -1 means no background color was found, so the controls keep their background. The
        // swatch's text color is always passed to applyToolbarColors as an override.
        if (bgColor != -1) {
            toolbarColor = bgColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(textColor);
    }


    /**
     * Before the service gets the new playlist, its current track is carried over when the
     * service's playlist isSameAs the new one. The index comes from the service playlist if it
     * still matches the playing item, and is otherwise found in the new playlist by item, then by
     * URI. If the playlists differ, the method returns without giving the service anything.
     */
    private void applyPlaylistFromService(Playlist servicePlaylist) {
        if (audioService != null && servicePlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                if (!currentPlaylist.equals(playlist)) {
                    // Only carry over the service's current track when the playlists match.
                    if (!currentPlaylist.isSameAs(servicePlaylist)) {
                        return;
                    }
                    int index = currentPlaylist.getCurrentIndex();
                    // For example, if the service plays the item at index 4 of the old instance,
                    // index 4 is used. If that index now holds another item, indexOf finds the
                    // playing item, and indexOfUri covers copies that compare unequal.
                    if (index == -1 || !AudioItem.areSame(
                            currentPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem itemPlaying = audioService.getCurrentItem();
                        if (itemPlaying != null) {
                            index = servicePlaylist.indexOf(itemPlaying);
                            if (index == -1) {
                                index = servicePlaylist.indexOfUri(itemPlaying.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (servicePlaylist.isValidIndex(index)) {
                        servicePlaylist.setCurrentIndex(index);
                    }
                }

                // The service's playback state is copied whenever the service holds a playlist, so
                // the adapter can mark the row as playing or paused.
                servicePlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(servicePlaylist);
            audioService.playerType = 3;
        }
    }


    private void updateNowPlaying() {
        // Runs only while the service plays this playlist. The title is set only when titleView is
        // null, which playTrack and onStop arrange. A position of -1 shows 0:00.
        if (audioService != null && isPlaylistActive()) {
            if (audioService.hasTrack()) {
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int seekPosition = audioService.getPosition();
                setTimeText(seekPosition != -1 ? TimeFormatter.format(seekPosition) : "0:00");

                if (audioService.isPlaying() && timeView != null) {
                    // Any earlier callback is removed before posting, so only one one-second
                    // update chain runs.
                    timeView.removeCallbacks(progressUpdater);
                    timeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayButtons(audioService.isPlaying());
        }
    }


    /**
     * Reposts itself every 1000 ms while the service is playing, on the seek bar if it exists and
     * on the time view otherwise. The chain ends on the first tick after playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        setTimeText(TimeFormatter.format(seekPosition));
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
     * The shared cache file name the cache service is switched to on connect. The per-activity
     * cache data is loaded from "Radio97941_cache.dat".
     */
    protected static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";

    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";


    /**
     * DAY_IN_MS = 60,000 × 60 × 24 = 86,400,000 ms, the max age used for ordinary playlist loads.
     */
    private static final long MINUTE_IN_MS = 60L * 1000L;
    private static final long HOUR_IN_MS = MINUTE_IN_MS * 60L;
    private static final long DAY_IN_MS = HOUR_IN_MS * 24L;


    /**
     * Long-press menu group ids, read back in onContextItemSelected. Values 1 to 3 also serve as
     * the storage permission request codes, so they must not clash with request codes the
     * superclass uses.
     */
    private static final int RINGTONE_MENU_INDEX = 1;
    private static final int NOTIFICATION_MENU_INDEX = 2;
    private static final int ALARM_MENU_INDEX = 3;
    private static final int SHARE_MENU_INDEX = 4;
    private static final int TRACK_INFO_MENU_INDEX = 6;

    private static final int AUTOPLAY_MENU_INDEX = 11;
    private static final int CACHE_MENU_INDEX = 12;
    private static final int CANCEL_MENU_INDEX = 13;
    private static final int PLAY_MENU_INDEX = 14;
    private static final int PLAY_SELECTED_MENU_INDEX = 15;
    private static final int PAUSE_MENU_INDEX = 16;
    private static final int STOP_MENU_INDEX = 17;
    private static final int CLEAR_MENU_INDEX = 18;
    private static final int DELETE_MENU_INDEX = 19;

    /**
     * Dialog ids for showDialog, removeDialog, onCreateDialog and onPrepareDialog. PROGRESS_DIALOG
     * is removed after each fetch, so it is rebuilt every time it is shown.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int PROGRESS_DIALOG = 3;


}

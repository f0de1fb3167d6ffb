/*
 * Shows a radio playlist as a list with play, pause and stop controls and an elapsed-time display,
 * driving playback through a bound AudioService and cached files through a bound
 * AudioCacheService. onCreate builds the playlist directly from resource arrays, or asks the
 * Radio97940_PlaylistManager service to load or expand it; that result arrives later through
 * PlaylistManagerReceiver and replaces the playlist field. onStart binds both services and
 * registers three local broadcast receivers, and onStop saves an expandable playlist, unbinds the
 * services and unregisters the receivers. The activity and the service may hold separate Playlist
 * objects, so isPlaybackActive compares them with isSameAs, and AudioServiceReceiver and
 * updatePlaybackUi do nothing when they differ. Track info dialog state and the refresh flags are
 * written to the saved instance Bundle and read back in onCreate.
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
 * Rows of the list call back into this activity through the two PlaylistAdapter listener
 * interfaces, one for taps and one for long-press menus, and every control button shares the
 * single onClick handler, which dispatches by view id.
 */
public class Radio97940
        extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean defaultEnabled = true;


    /**
     * Starts at -1 and is replaced in onCreate by StationNames.getDefaultId; both share actions
     * use it to name the station when no text can be built from a track.
     */
    int stationId = -1;

    /**
     * Request codes for the storage permission prompt. onRequestPermissionsResult maps each one
     * back to a RingtoneManager sound type, and requestStoragePermission does the same mapping
     * when the permission is already held.
     */
    private static final int PERMISSION_REQUEST_WRITE_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_WRITE_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_WRITE_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen. onActivityResult checks canWriteSettings
     * again when this code returns, because the result code of that screen is not read.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Ids for the managed dialogs: onCreateDialog builds each one once, and onPrepareDialog fills
     * it every time showDialog is called.
     */
    private static final int DIALOG_SHOW_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Group ids for context menu entries. Each entry's item id carries the playlist position of
     * the row, which onContextItemSelected reads back with getItemId to know which track the
     * choice applies to.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_AUTOPLAY_FROM_CACHE = 11;
    private static final int MENU_GROUP_ADD_TO_CACHE = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD_FROM_CACHE = 13;
    private static final int MENU_GROUP_PLAY_TRACK = 14;
    private static final int MENU_GROUP_RESUME_AUDIO = 15;
    private static final int MENU_GROUP_PAUSE_AUDIO = 16;
    private static final int MENU_GROUP_STOP_AUDIO = 17;
    private static final int MENU_GROUP_REMOVE_FROM_CACHE = 18;
    private static final int MENU_GROUP_DELETE_FROM_CACHE = 19;

    /**
     * Preferences file for the shuffle and repeat modes; it is separate from
     * getPreferences(MODE_PRIVATE), which holds the scroll position and player state for this
     * activity only.
     */
    private static final String PREFS_NAME = "com.ixlevan.usaflorida.AudioActivity";
    /**
     * Values stored under these keys are enum constant names written by setShuffleMode and
     * setRepeatMode.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * A single checker held in a static field, shared by every instance of this activity and used
     * by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Request code of a sound assignment that is waiting on a permission, or -1. It is set and
     * cleared together with pendingItemIndex.
     */
    private int pendingPermissionRequest = -1;
    /**
     * The playlist position the sound should come from. setAsSound receives it as its position
     * argument. -1 means nothing is pending.
     */
    private int pendingItemIndex = -1;

    /**
     * Last non -1 swatch passed to onToolbarSwatchReady; it is applied as the background of the
     * music controls layout.
     */
    private int swatchColor;

    /**
     * Re-read from PodcastPreferences in each onStart.
     */
    private PlayerType playbackType = PlayerType.STREAM;

    /**
     * Created lazily by showToast and then reused, so repeated messages update one toast instead
     * of creating a new one per message.
     */
    private Toast toast = null;

    /**
     * Overwritten by applyToolbarColors from the toolbar theme or from the swatch callback;
     * defaultColor tints the control icons, the title and the elapsed time.
     */
    private int defaultColor = 0xDFFFFFFF;
    private int tintColor = 0xDFFFFFFF;
    /**
     * Inflated in onCreateDialog for DIALOG_SHOW_TRACK_INFO and looked up again by onPrepareDialog
     * and onSaveInstanceState; it stays null until that dialog is first created.
     */
    private View trackInfoView;




    /**
     * bindRequested is set as soon as bindService is called, serviceBound only when
     * onServiceConnected runs. onStart checks both so a bind still in flight is not repeated, and
     * onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Taken from the binder in onServiceConnected; null before connection, after disconnection and
     * after onDestroy. Most uses check it directly or go through isPlaybackActive, which returns
     * false when it is null.
     */
    private AudioService audioService;
    /**
     * Track index from the AutoPlayTrack launch extra, or -1. It is read only on a fresh start and
     * reset to -1 by whichever of onServiceConnected and refreshPlaylistAdapter first runs with
     * both the playlist and the service available.
     */
    private int autoPlayTrack = -1;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set when startRefreshProgress runs before the options menu exists; onCreateOptionsMenu
     * replays the progress once refreshItem is found. It is kept across restarts in the instance
     * state.
     */
    private boolean startProgressPending;
    /**
     * True when the playlist is expandable; onCreateOptionsMenu keeps the refresh item only while
     * it is set.
     */
    private boolean refreshNeeded;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The refresh menu item, held only while refreshNeeded is true; its action view is expanded
     * while an expansion runs and collapsed when it ends.
     */
    private MenuItem refreshItem;
    /**
     * True only on a fresh launch that did not come from a notification; it asks for track 0 to
     * start once the playlist and the service are both ready.
     */
    private boolean autoPlayPending;
    /**
     * Whether the playlist has to be built by Radio97940_PlaylistManager instead of directly in
     * onCreate. When true, onStop saves the playlist and onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;
    /**
     * At most one sync is meant to run: each STATE_CHANGED broadcast cancels the previous task
     * before starting a new one, and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Fixed switches read by onCreateItemContextMenu to decide which entries to add, and checked
     * again in onContextItemSelected before acting.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;

    /**
     * When true the share action is always shown in the toolbar with its icon; when false
     * onCreateOptionsMenu removes it.
     */
    private boolean shareMenuVisible = true;

    /**
     * Flipped on each blinker tick, so the elapsed-time view alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkVisible = false;

    /**
     * Created when the activity object is constructed on the main thread, so runnables posted to
     * it from the track info code run on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation at onCreate; it stays -1 when no display is returned.
     */
    private int rotation = -1;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * The activity's playlist. It is replaced by the service's object when both match in
     * onServiceConnected, and by the manager's object when a load or expansion broadcast arrives.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private CacheLoadState cacheLoadState;
    /**
     * Last text put into the track title view. It is saved in the instance state and compared with
     * R.string.no_track to decide when a stop or a text change clears the title.
     */
    private String statusText;






    /**
     * Runs when the AudioService bind completes: takes the service, refreshes the controls,
     * reconciles the two playlists and then handles any pending auto-play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder hands over the service through its serviceRef; when get() returns null
            // the later blocks guarded by audioService != null are skipped and updatePlaybackUi
            // returns early.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            isTimeDisplayEnabled();
            updatePlaybackUi();

            if (audioService != null) {
                // A paused session on this playlist restarts the blinking time display, as a
                // Paused broadcast would.
                if (isPlaybackActive()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, receives this activity's list
                // without starting playback; auto-play is set from isCacheEnabled, which returns
                // false here.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isCacheEnabled());
                }
                else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;

                    audioService.playerType = 3;
                    audioService.setAutoPlay(isCacheEnabled());
                    isCacheEnabled();

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                isCacheEnabled();

                // A track requested through the "AutoPlayTrack" extra takes precedence over
                // default auto-play from track 0. Either starts only while the service is stopped,
                // or paused on another playlist. Both flags are cleared so auto-play happens at
                // most once per launch.
                boolean canAutoPlay = audioService.isStopped() ||
                        audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist());
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        // Android calls this when the connection is lost, not after unbindService. The binding
        // itself stays registered, and bindRequested is left set, so onStop still unbinds.
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
            audioService = null;
        }
    };

    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * Binds the cache service; on connection it names the shared current-track file, starts
     * loading this playlist's cache file in the background and passes the service to the adapter.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;


            // Shared file for the currently playing track.
            audioCacheService.setCurrentFile("audio_cache.dat");

            // Cache file for this activity's playlist.
            audioCacheService.loadInBackground("Radio97940_cache.dat");
            isCacheEnabled();
            // The adapter may not exist yet; in that case refreshPlaylistAdapter passes
            // audioCacheService when it creates the adapter.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService(audioCacheService);
            }
        }

        // Only the references are dropped; cacheBound stays true, so onStop still unbinds the
        // connection.
        public void onServiceDisconnected(ComponentName className) {
            cacheLoadState = null;
            audioCacheService = null;
            isCacheEnabled();
        }
    };

    /**
     * Shows expansion progress on the refresh item, or records the request in startProgressPending
     * when the menu has not been created yet, as happens when onCreate starts an expansion before
     * the options menu is built.
     */
    void startRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressPending = false;
        }
        else {
            startProgressPending = true;
        }
    }

    /**
     * Collapses the action view when the item exists and always clears a pending start, so a menu
     * created later does not show progress for an expansion that already ended.
     */
    void stopRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressPending = false;
    }

    /**
     * Each tick flips the elapsed-time view. It is started on pause and stopped, with the view
     * forced visible, on prepare, play, stop and in onStop.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the elapsed time and reposts itself every 1000 ms while the service reports playing.
     * Once playback stops it is not reposted, so updatePlaybackUi has to post it again to resume
     * updates.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                // getPosition returns -1 when there is no position; in that case the seek bar
                // receives -1 and the text shows 0:00.
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
            else {
                isTimeDisplayEnabled();
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(this, 1000);
                }
            }
        }
    };

    // Fixed feature switches of this activity.
    private static boolean isSeekEnabled() {
        return false;
    }

    private static boolean isTimeDisplayEnabled() {
        return true;
    }

    private static boolean isNowPlayingEnabled() {
        return true;
    }

    private static boolean isCacheEnabled() {
        return false;
    }

    /**
     * Example: title "News", album "A", artist "B", no year gives "News (A, B)", followed by
     * " " and the uri when item.isRemote(). With no title only the uri is used, and a null item
     * gives an empty text. A non-empty text is wrapped in R.string.listening_to.
     */
    private String buildListeningText(AudioItem item) {

        String listeningTo = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Album, artist and year are joined in that order with commas, skipping empty
                // ones; for example no album, artist B and year 1999 gives "Title (B, 1999)", and
                // all three empty leave the title unchanged.
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                listeningTo = title;

                // For remote items the uri follows the text after one space, matching what the
                // toolbar share action does for the item the service is playing.
                if (item.isRemote()) {
                    if (listeningTo.length() > 0) {
                        listeningTo += " ";
                    }
                    listeningTo += item.uri;
                }
            }
            else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    listeningTo = item.uri;
                }
            }
        }

        // An empty result stays empty instead of becoming the bare listening_to template, so
        // callers can detect it and substitute the station name.
        return listeningTo.length() > 0 ? getString(R.string.listening_to, listeningTo) : "";
    }

    /**
     * Records the request before asking, because onRequestPermissionsResult receives only the
     * request code and must find the row in pendingItemIndex. When the permission is already held,
     * the sound is set right away and both pending fields are cleared.
     */
    private void requestStoragePermission(int requestCode, int itemIndex) {
        pendingPermissionRequest = requestCode;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // The rationale dialog's OK button asks for the permission with
                // pendingPermissionRequest, which holds requestCode at this point; its cancel
                // button and a back press clear both pending fields.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio97940.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        return;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingItemIndex = -1;
                                        return;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingPermissionRequest = -1;
                                pendingItemIndex = -1;
                            }
                        });
            }
            else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // Codes other than the three sound codes set nothing here; the pending fields are
            // cleared either way.
            switch (requestCode) {
                case PERMISSION_REQUEST_WRITE_RINGTONE:
                    setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_WRITE_NOTIFICATION_SOUND:
                    setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_WRITE_ALARM_SOUND:
                    setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Starts Radio97940_PlaylistManager as a service to read the saved JSON playlist. The outcome
     * arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
     * PlaylistManagerReceiver; maxAgeMillis is passed through as the maximum age extra.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // Load the saved playlist.
        Intent intent = new Intent("com.ixlevan.usaflorida.Radio97940.PlaylistManager.action.LOAD", null,
                this, Radio97940_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", "Radio97940_playlist.json");
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Called with fetched or empty info. It clears the running task and pending item at once, then
     * posts the dialog work to handler so it runs on the handler's thread whatever thread the
     * caller is on.
     */
    void showTrackInfo(AudioItem item, TrackInfo2 info) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            final AudioItem i = item;
            final TrackInfo2 inf = info;
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcast;
                    // Emptiness is tested by reference with ==, against TrackInfo2.empty(). With
                    // info present, for example online set to 1, the text is the online status
                    // line followed by listener counts, peak, maximum and bitrate, one per line.
                    if (inf != null && inf != TrackInfo2.empty()) {
                        String newline = System.getProperty("line.separator");
                        // A non-empty song title is placed under the item title after two line
                        // separators.
                        if (inf.getSongTitle().length() > 0) {
                            trackInfoTitle = i.title + newline + newline + inf.getSongTitle();
                        }
                        else {
                            trackInfoTitle = i.title;
                        }

                        shoutcast = getString(inf.online != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline) + newline;
                        shoutcast += getString(R.string.metadata_current_listeners, inf.currentListeners, inf.uniqueListeners) + newline;
                        shoutcast += getString(R.string.metadata_peak_listeners, inf.peakListeners) + newline;
                        shoutcast += getString(R.string.metadata_max_listeners, inf.maxListeners) + newline;
                        shoutcast += getString(R.string.metadata_bitrate, inf.bitrate);
                    }
                    else {
                        trackInfoTitle = i.title;
                        shoutcast = "";
                    }

                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are set to empty strings here, so onPrepareDialog
                    // hides those sections for this dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = i.description;
                    // Fresh info starts scrolled to the top; only a restore in onCreate brings
                    // back a saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog calls onPrepareDialog, which copies the trackInfo fields into the
                    // view, so those fields have to be assigned before this call.
                    showDialog(DIALOG_SHOW_TRACK_INFO);

                    isNewHtml(i.uri);
                }};
            handler.post(r);
        }
    }

    /**
     * The activity's list and the service's list may be separate objects, so both are updated. The
     * mode is saved by enum name; renaming a ShuffleMode constant would leave old saved values
     * unreadable.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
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
        SharedPreferences sharedPref = getAudioPreferences();
        if (sharedPref != null) {
            SharedPreferences.Editor prefsEdit = sharedPref.edit();
            if (prefsEdit != null) {
                prefsEdit.putString(PREF_PLAYLIST_MODE, mode.name());
                // commit writes the preference synchronously on the calling thread.
                prefsEdit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Unlike setShuffleMode, the service is updated through its own setRepeatMode call instead of
     * by editing its playlist object; the activity's list is set directly and the enum name is
     * stored under PREF_REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences sharedPref = getAudioPreferences();
        if (sharedPref != null) {
            SharedPreferences.Editor prefsEdit = sharedPref.edit();
            if (prefsEdit != null) {
                prefsEdit.putString(PREF_REPEAT_MODE, mode.name());
                prefsEdit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share onClickListener, which tells them apart by the which argument; the cancel
     * listener runs on back presses and touches outside the dialog.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Shows exactly one of play and pause. Pause appears only when playing is true and the service
     * holds this activity's playlist; a different list playing in the service still shows play
     * here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        final boolean playingFinal = playing && isPlaybackActive();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingFinal) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingFinal) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Item whose track info is being fetched. It is set before
     * showDialog(DIALOG_GETTING_TRACK_INFO) and parcelled into the instance state so a restart can
     * run the fetch again.
     */
    AudioItem pendingItem;
    /**
     * The running metadata fetch; it is cancelled by the progress dialog's cancel listener and by
     * onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * Read by isNewHtml: a live stream whose uri equals this value gets empty info without a
     * fetch. It is saved and restored under the key LastBad7Html.
     */
    volatile String lastBadUrl;
    /**
     * Vertical scroll of the info dialog, captured from the view in onSaveInstanceState and
     * reapplied by onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    /**
     * Contents of the track info dialog, held in fields and saved in the instance state so the
     * dialog can be filled again after a configuration change.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from the moment the info dialog is shown until its OK button or a cancel;
     * onPrepareDialog fills the view only while it is set.
     */
    boolean showingTrackInfo;

    /**
     * Returns true for a non-null url that differs from lastBadUrl; while lastBadUrl is null every
     * non-null url counts as new, and a null url never does.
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
     * False when the cache service is not bound or the name is null or empty; otherwise checks
     * that a file exists at the service's local path for that name. CacheSyncTask calls it from
     * its background thread.
     */
    private boolean isCachedFileAvailable(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getLocalPath(path)).exists();
    }

    /**
     * Before API 23 the write-settings permission is granted at install, so true is returned; from
     * API 23 on it needs a grant the user gives on a system settings screen.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * Stores the pending request before the user leaves for the system screen; onActivityResult
     * with REQUEST_WRITE_SETTINGS_PERMISSION picks it up and continues with the storage permission
     * step.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int itemIndex) {
        pendingPermissionRequest = requestCode;
        pendingItemIndex = itemIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: uri makes the settings screen open on this
                                // application's own entry.
                                intent.setData(Uri.parse("package:com.ixlevan.usaflorida"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                                return;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingItemIndex = -1;
                                return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionRequest = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Hands a newly loaded or expanded playlist to the service while keeping the track it is
     * playing. The current index is carried over, or found again first by item and then by uri
     * when the service's index no longer points at its playing item.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service's list equals the activity's playlist field, the index mapping
                // is skipped and only the playback state is copied before the handover.
                if (!servicePlaylist.equals(playlist)) {
                    // A service list with different content belongs to another playlist, so the
                    // method returns without handing anything over and that playback is left
                    // alone.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    // For example, if the service's index is 2 but its playing item is now at
                    // index 5 of newPlaylist, indexOf gives 5 and that index is set; an item found
                    // by neither lookup gives -1, and an index failing isValidIndex is not
                    // applied.
                    if (currentTrack == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(currentTrack),
                                    audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrack = newPlaylist.indexOf(currentItem);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            currentTrack = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The new list takes on the service's playback state even when no index was
                // mapped.
                newPlaylist.playbackState = audioService.getState();
            }
            // Also reached when the service had no playlist at all, so an idle service receives
            // the new list too.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * True only when the service is bound and holds a playlist isSameAs this activity's. Controls
     * and service broadcasts use it to decide whether the service's playback belongs to this
     * screen.
     */
    private boolean isPlaybackActive() {
        if (audioService == null || playlist == null) {
            return false;
        }
        if (playlist.isSameAs(audioService.getPlaylist())) {
            return true;
        }
        return false;
    }

    /**
     * Named preferences file, unlike getPreferences, which keys its file by activity class.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistModeOrDefault() {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Null or empty text shows nothing.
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
     * The view is looked up lazily because the controls come from a ViewStub inflated in onCreate.
     */
    private void setTimeText(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * Scrolls to the row index saved by saveScrollPosition in this activity's preferences, or to
     * row 0 when none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences sharedPref = getPreferences(MODE_PRIVATE);
        if (sharedPref != null) {
            int listIndex = sharedPref.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, together with the
     * playlist's playback state name and current index. onPause calls it, and the refresh action
     * calls it before the list is rebuilt so refreshPlaylistAdapter can scroll back.
     */
    void saveScrollPosition() {
        if (layoutManager == null) {
            return;
        }
        int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstVisible == RecyclerView.NO_POSITION) {
            firstVisible = 0;
        }
        SharedPreferences sharedPref = getPreferences(MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor prefsEdit = sharedPref.edit();
            if (prefsEdit != null) {
                prefsEdit.putInt("listIndex", firstVisible);
                if (playlist != null) {
                    prefsEdit.putString("playerState", playlist.playbackState.name());
                    prefsEdit.putInt("currentTrack", playlist.getCurrentIndex());
                }
                prefsEdit.commit();
            }
        }
    }

    /**
     * Builds the long-press menu for one row; each entry's item id is the row position, so
     * onContextItemSelected knows which track to act on. An invalid position leaves the menu
     * empty.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        int currentTrackIndex = position;

        if (playlist != null && playlist.isValidIndex(currentTrackIndex)) {
            AudioItem item = playlist.getItem(currentTrackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, currentTrackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtones need telephony, so devices whose phone type is none do not get the
            // ringtone entry.
            if (ringtoneMenuEnabled && isPhoneAvailable()) {
                menu.add(MENU_GROUP_RINGTONE, currentTrackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION, currentTrackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(MENU_GROUP_ALARM, currentTrackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(MENU_GROUP_SHARE, currentTrackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE gives false.
     */
    private boolean isPhoneAvailable() {
        boolean phoneAvailable = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            phoneAvailable = false;
        }
        return phoneAvailable;
    }

    /**
     * Moves the playlist's current index, then asks the service to play that index with a start
     * intent, which keeps the service running on its own after unbinding. The index is moved
     * before the item check, so it changes even when nothing is sent because the adapter has no
     * item there or the service is not bound.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }
        if (item == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("com.ixlevan.usaflorida.extra.TRACK_INDEX", trackIndex);
            startService(startIntent);

            // Dropping the cached title view makes the next updatePlaybackUi take the title from
            // the service again.
            trackTitleView = null;

            // When not marked bound, a bind is requested with the same start intent and
            // onServiceConnected refreshes the controls; otherwise they are refreshed at once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(startIntent, serviceConnection, BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException, so callers pass only the three types used by the sound menus.
     */
    private String getSoundTypeName(int ringtoneType) {
        int textId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                textId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                textId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                textId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(textId);
    }

    /**
     * Lowercases with the default locale and appends the suffix, giving radio_event.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * A tap plays the tapped row; negative positions, such as RecyclerView.NO_POSITION, are
     * ignored.
     */
    @Override
    public final void onItemClick(int position) {

        int index = position;
        if (index < 0) {
            return;
        }

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a playlist from an expander that, unlike the one in onCreate, has no tracks added,
     * and publishes it through setCurrentPlaylist. The manager service is then asked to expand it
     * from the four resource arrays and save it to the JSON file, and refresh progress starts;
     * PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixlevan.usaflorida.Radio97940.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio97940_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio97940/radio_playlist_25";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistModeOrDefault();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        // The playlist travels to the manager through setCurrentPlaylist instead of the intent,
        // and is set before startService.
        Radio97940_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILES_RES_ID", R.array.Radio97940_track_files);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio97940_track_titles);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio97940_track_descriptions);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio97940_track_types);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", "Radio97940_playlist.json");
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshProgress();
    }

    /**
     * Creates the adapter on the first call and otherwise swaps in the current playlist, then
     * restores the saved scroll position and handles pending auto-play. That auto-play mirrors
     * onServiceConnected, so whichever of the two first runs with both the playlist and the
     * service present starts the track.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            RecyclerView.Adapter adapter =
                    new PlaylistAdapter(this, this, this, playlist,
                            R.layout.audio_list_row_radio97940);
            recyclerView.setAdapter(adapter);
            ((PlaylistAdapter) adapter).setCacheService(audioCacheService);
        }
        else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean audioServiceMatchesPlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        audioService.isPaused() && !audioServiceMatchesPlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                if (!autoPlayPending) {
                    return;
                }

                boolean audioServiceMatchesPlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        audioService.isPaused() && !audioServiceMatchesPlaylist) {
                    playTrack(0);
                }
            }
            // autoPlayPending is cleared in both branches, so a requested track also cancels the
            // default start of track 0.
            autoPlayPending = false;
        }
    }

    /**
     * Publishes the current playlist through setCurrentPlaylist and asks the manager to write it
     * to the same JSON file loadPlaylist reads; the PLAYLIST_SAVED broadcast that follows needs no
     * action.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ixlevan.usaflorida.Radio97940.PlaylistManager.action.SAVE", null,
                this, Radio97940_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", "Radio97940_playlist.json");
        Radio97940_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The activity title string is what the analytics hooks report as this screen's name.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio97940_activity_title);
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

    /**
     * Only the write-settings screen is handled here. Its result code is not read;
     * canWriteSettings is checked again instead, and a grant continues to the storage permission
     * step with the saved request while a refusal clears it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS_PERMISSION:
                if (canWriteSettings()) {
                    // Both pending fields must still be set; a request cleared earlier by a dialog
                    // cancel does not continue.
                    if (pendingPermissionRequest != -1 && pendingItemIndex != -1) {
                        requestStoragePermission(pendingPermissionRequest, pendingItemIndex);
                    }
                }
                else {
                    pendingPermissionRequest = -1;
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
     * Dispatches the control buttons by view id. Play, pause and stop go to the service as start
     * intents; previous and next go to the service only while it plays this playlist, and
     * otherwise move this playlist's own index and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                // Play first makes this activity's playlist the service's, then starts it at the
                // playlist's current index, or 0 without a playlist, with player type 3 in the
                // extras.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                startIntent.putExtra("com.ixlevan.usaflorida.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                startIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 3);
                startService(startIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            if (isPlaybackActive()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlaybackActive()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between the two shuffle modes, using getPlaylistModeOrDefault when there is
            // no playlist.
            if ((playlist != null ? playlist.shuffleMode : getPlaylistModeOrDefault()) == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a playlist it
            // starts from OFF and moves to ONE_TRACK.
            Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) {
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

    /**
     * The item id carries the row position set in onCreateItemContextMenu; -1 marks an entry not
     * built from a row and goes to the superclass. Groups that act on playback or the cache check
     * for the playlist and the needed service, and do nothing but return true when one is missing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        switch (groupId) {
            // A sound needs two permissions in order, write settings first and external storage
            // second; requestWriteSettingsPermission leads back to requestStoragePermission
            // through onActivityResult.
            case MENU_GROUP_RINGTONE:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(PERMISSION_REQUEST_WRITE_RINGTONE, position);
                    }
                    else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_WRITE_RINGTONE, position);
                    }
                }
                return true;

            case MENU_GROUP_NOTIFICATION:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(PERMISSION_REQUEST_WRITE_NOTIFICATION_SOUND, position);
                    }
                    else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_WRITE_NOTIFICATION_SOUND, position);
                    }
                }
                return true;

            case MENU_GROUP_ALARM:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(PERMISSION_REQUEST_WRITE_ALARM_SOUND, position);
                    }
                    else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_WRITE_ALARM_SOUND, position);
                    }
                }
                return true;

            case MENU_GROUP_SHARE:
            // Shares the long-pressed row, not the track the service is playing, unlike the
            // toolbar share action.
            if (shareMenuEnabled) {
                Intent shareIntent = null;
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(position);
                    if (currentItem != null) {
                        String shareBody = buildListeningText(currentItem);
                        // If the built text is empty, the station name from stationId is shared
                        // instead.
                        if (shareBody.length() == 0) {
                            shareBody = getString(R.string.listening_to, StationNames.getName(this, stationId));
                        }

                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                    }
                    else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
            }
            return true;

            case MENU_GROUP_TRACK_INFO:
            // Showing the progress dialog starts the fetch, because onPrepareDialog reads
            // pendingItem and launches the matching task.
            if (playlist != null) {
                AudioItem currentItem = playlist.getItem(position);
                if (currentItem != null) {
                    pendingItem = currentItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;

            case MENU_GROUP_ADD_TO_CACHE:
            if (playlist != null) {
                AudioItem currentItem = playlist.getItem(position);
                if (currentItem != null) {
                    // Only remote, non-live items are cached. Without a bound cache service the
                    // request is sent to it as a DOWNLOAD start intent with autoplay off.
                    if (currentItem.isRemote() && !currentItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent startIntent = new Intent("com.ixlevan.usaflorida.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            startIntent.putExtra("com.ixlevan.usaflorida.extra.FROM_URI", currentItem.uri);
                            startIntent.putExtra("com.ixlevan.usaflorida.extra.AUTOPLAY", false);
                            startService(startIntent);
                        }
                        else {
                            audioCacheService.download(currentItem.uri);
                        }
                    }
                }
            }
            return true;

            // Downloads a remote, non-live item and gives the cache service a PendingIntent that
            // starts AudioService on this row of this playlist. The play intent also carries a
            // second PendingIntent for the manager's load action on the playlist JSON, built by
            // createLoadIntent.
            case MENU_GROUP_AUTOPLAY_FROM_CACHE:
            if (playlist != null) {
                AudioItem currentItem = playlist.getItem(position);
                if (currentItem != null) {
                    if (currentItem.isRemote() && !currentItem.type.isLiveStream()) {
                        // Separate request codes from IdGenerator keep the PendingIntents
                        // distinct; with flags 0, an equal intent under a reused code would make
                        // getService return the existing PendingIntent with its old extras.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = currentItem.title;
                        Intent intent = new Intent("com.ixlevan.usaflorida.audio.action.PLAY",
                                null, this, AudioService.class);
                        intent.putExtra("com.ixlevan.usaflorida.extra.TRACK_INDEX", position);
                        intent.putExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            intent.putExtra("com.ixlevan.usaflorida.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        intent.putExtra("com.ixlevan.usaflorida.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio97940_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.ixlevan.usaflorida.extra.TITLE", title);
                        }

                        Intent loadIntent = Radio97940_PlaylistManager.createLoadIntent(this, "Radio97940_playlist.json");
                        PendingIntent loadPendingIntent = PendingIntent.getService(this,
                                IdGenerator.next(), loadIntent, 0);
                        intent.putExtra("com.ixlevan.usaflorida.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                        PendingIntent pendingIntent = PendingIntent.getService(this,
                                requestCode, intent, 0);
                        if (pendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                        else {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(currentItem.uri, false, true, pendingIntent);
                            }
                            else {
                                Intent startIntent = new Intent("com.ixlevan.usaflorida.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                startIntent.putExtra("com.ixlevan.usaflorida.extra.FROM_URI", currentItem.uri);
                                startIntent.putExtra("com.ixlevan.usaflorida.extra.AUTOPLAY", true);
                                startIntent.putExtra("com.ixlevan.usaflorida.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(startIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
            }
            return true;

            case MENU_GROUP_REMOVE_FROM_CACHE:
            // For the row this playlist is playing in the service, the service is reset before
            // setEntryInt stores 0 for the uri, and the list is redrawn even if the cache service
            // is not bound; for any other row the entry changes only when the cache service is
            // bound.
            boolean updated = false;
            if (audioService != null && playlist != null) {
                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.reset();
                    if (audioCacheService != null) {
                        audioCacheService.setEntryInt(playlist.getUri(position), 0);
                    }
                    updated = true;
                }
                else if (audioCacheService != null) {
                    audioCacheService.setEntryInt(playlist.getUri(position), 0);
                    updated = true;
                }
                if (updated) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            return true;

            case MENU_GROUP_CANCEL_DOWNLOAD_FROM_CACHE:
            if (playlist != null && audioCacheService != null) {
                AudioItem currentItem = playlist.getItem(position);
                if (currentItem != null) {
                    audioCacheService.cancelDownload(currentItem.uri);
                }
            }
            return true;

            case MENU_GROUP_DELETE_FROM_CACHE:
            if (playlist != null) {
                AudioItem currentItem = playlist.getItem(position);
                if (currentItem != null) {
                    if (audioCacheService == null) {
                        Intent startIntent = new Intent("com.ixlevan.usaflorida.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        startIntent.putExtra("com.ixlevan.usaflorida.extra.FROM_URI", currentItem.uri);
                        startService(startIntent);
                    }
                    else {
                        audioCacheService.deleteEntry(currentItem.uri);
                    }
                }
            }
            return true;

            // Pause and stop act only on the row the service is playing from this playlist; other
            // rows are ignored.
            case MENU_GROUP_PAUSE_AUDIO:
            if (audioService != null && playlist != null) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (samePlaylist && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent startIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(startIntent);
                }
            }
            return true;

            case MENU_GROUP_STOP_AUDIO:
            if (audioService != null && playlist != null) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (samePlaylist && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(startIntent);
                }
            }
            return true;

            // Play and resume share one path: playTrack sends the play action for the row's index.
            case MENU_GROUP_PLAY_TRACK:
            case MENU_GROUP_RESUME_AUDIO:
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
            return true;

            default:
        return super.onContextItemSelected(item);
    }
}

    /**
     * Sets up the controls, the list and the restored state, then obtains the playlist: directly
     * from resource arrays when it is not expandable, otherwise through the manager service, whose
     * broadcast finishes the setup later. Services are bound in onStart, not here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio97940_activity_title);

        // The control bar is a ViewStub replaced by radio_controls; setInflatedId(-1) leaves the
        // inflated root with the id from its own layout.
        ViewStub stubMedia = (ViewStub)findViewById(R.id.music_controls);
        if (stubMedia != null) {
            stubMedia.setLayoutResource(R.layout.radio_controls);
            stubMedia.setInflatedId(-1);
            View inflated = stubMedia.inflate();
            if (inflated == null) {
                stubMedia.setVisibility(View.GONE);
            }
        }
        // The buttons are looked up after the stub is inflated so views from the inflated layout
        // are found.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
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

        // recyclerView is used without a null check here and in several handlers, so audio_main
        // must contain R.id.recycler.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // A station id set earlier is kept; otherwise the default from StationNames is used.
        if (stationId == -1) {
            stationId = StationNames.getDefaultId(this);
        }

        // Set when the track info dialog was showing or still being prepared.
        boolean trackInfoPending = false;

        // A restore brings back the info dialog contents, a pending fetch and the refresh state; a
        // saved pendingItem means the progress dialog was up, so it also counts as pending track
        // info.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingItem != null) {
                trackInfoPending = true;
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
                // The saved status text goes back into the title view before any broadcast
                // arrives.
                setTrackTitle(statusText);
            }

            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // The launch extra counts only on a fresh start, so a rotation does not start the
            // track again; a launch from a notification also skips the default auto-play.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // When the manager is already loading or expanding, its broadcast will deliver the
        // playlist, so no new request is made; only the refresh flags and the progress are
        // restored.
        if (!Radio97940_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(this, R.array.Radio97940_track_types, R.array.Radio97940_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // The maximum age is 86400000 ms, which is 24 hours, except when track info is
                // showing or pending, when 0 is passed.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            }
            else {
                // A non-expandable playlist is built at once from the four track arrays, and the
                // list is filled immediately.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio97940/radio_playlist_25";
                Playlist.PlaylistExpander trackExpander = expander.addTracks(this,
                        R.array.Radio97940_track_files, R.array.Radio97940_track_titles,
                        R.array.Radio97940_track_descriptions, R.array.Radio97940_track_types);
                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                trackExpander.shuffleMode = getPlaylistModeOrDefault();
                trackExpander.repeatMode = Playlist.RepeatMode.OFF;
                trackExpander.ownerClassName = getClass().getName();
                playlist = trackExpander.build();

                refreshPlaylistAdapter();
            }
        }
        else {
            if (savedInstanceState == null) {
                // Only on a fresh start, because a restore already brought playlistExpandable and
                // refreshNeeded back from the Bundle.
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio97940_track_types, R.array.Radio97940_track_files);
                refreshNeeded = playlistExpandable;
            }

            if (Radio97940_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adViewLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adViewLayout);

        // The rotation stays -1 if getDefaultDisplay returns null.
        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 makes applyToolbarColors take the text color from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Creates each managed dialog once; showDialog reuses it until removeDialog is called, and
     * onPrepareDialog fills it on each show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_SHOW_TRACK_INFO:
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its children.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog =
                        new AlertDialog.Builder(this)
                                .setTitle(R.string.track_info_dialog_title)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // OK and cancel both clear showingTrackInfo, so a later
                                        // restore does not reopen the dialog.
                                        showingTrackInfo = false;
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialogInterface) {
                                        showingTrackInfo = false;
                                    }
                                })
                                .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch with interruption and removes the
                // dialog, but only when a task is running.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem menuShare = menu.findItem(R.id.share);
            if (menuShare != null) {
                menuShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuShare != null) {
                    menuShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuShare.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // refreshItem is kept so startRefreshProgress can expand it, and a progress request made
        // before the menu existed is replayed now.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                startRefreshProgress();
            }

        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Loads the content ad again into the same layout once the superclass has handled the delayed
     * load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adViewLayout =
                (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adViewLayout);
    }

    /**
     * Cancels a running metadata fetch with interruption and forgets the pending item; the service
     * reference is dropped too, since unbinding already happened in onStop.
     */
    @Override
    public void onDestroy() {

        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Shuffle items leave handled false, so the superclass also receives them; repeat items count
     * as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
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

            // The scroll position is saved before the expansion replaces the list, and
            // refreshPlaylistAdapter scrolls back to it.
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                handled = true;

                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Shares the service's now-playing text while it has a track, with the uri added for
            // remote items; otherwise the playlist's current item through buildListeningText;
            // otherwise the station name. A now-playing text equal to no_track is not shared.
            case R.id.share: {
                String listeningTo = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            listeningTo = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (listeningTo.length() > 0) {
                            listeningTo += " ";
                        }
                        listeningTo += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningTo = buildListeningText(playlist.getCurrentItem());
                }

                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to, StationNames.getName(this, stationId));
                }

                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, listeningTo);
                startActivity(sharingIntent);
                handled = true;
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            default:
                break;
        }

        // Items not handled here fall through to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // The scroll position and playback state are written on every pause.
        saveScrollPosition();

        retainingInstance = false;
    }

    /**
     * Fills the info dialog from the trackInfo fields, hiding each section whose text is empty,
     * and for the progress dialog starts the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_SHOW_TRACK_INFO:
                // The view is filled only while showingTrackInfo is set and the view exists.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView)trackInfoView
                            .findViewById(R.id.title_text);
                    if (titleText != null) {
                        // A missing or empty title shows track_has_no_title.
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView
                            .findViewById(R.id.artist_text);
                    // Each optional section, artist, album, year, stream stats and description,
                    // has a heading, a line view and a text; the three are shown or hidden
                    // together.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView
                            .findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView
                            .findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView
                            .findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descText = (TextView)trackInfoView
                            .findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descHeadingView != null) {
                            descHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descLineView != null) {
                            descLineView.setVisibility(View.VISIBLE);
                        }
                        if (descText != null) {
                            descText.setText(trackInfoDescription);
                            descText.setVisibility(View.VISIBLE);

                            // The saved offset is applied in a posted runnable, so it runs after
                            // the new description text has been laid out.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descHeadingView != null) {
                            descHeadingView.setVisibility(View.GONE);
                        }
                        if (descLineView != null) {
                            descLineView.setVisibility(View.GONE);
                        }
                        if (descText != null) {
                            descText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // A live stream gets a stream info fetch; other items read metadata from the asset
                // file or from the stream, each through a listener built with this activity and
                // the item.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A live stream gets a stream info fetch unless its uri matches
                        // lastBadUrl, in which case empty info is shown right away.
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            StreamInfoTask task = new StreamInfoTask(new Radio97940StreamInfoListener(this, item));
                            infoTask = task;
                            task.execute(item.uri);
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    }
                    else {
                        pendingItem = item;
                        TrackInfoCallback listener = new Radio97940TrackInfoCallback(this, item);

                        if (item.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(listener);
                            infoTask = task;
                            try {
                                String assetPath = item.uri;
                                // Asset tracks live under the playlist's folder when one is
                                // set, for example "audio" + "/" + "a.mp3".
                                String audioFolder = playlist != null ? playlist.folder : null;
                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    assetPath = audioFolder + "/" + assetPath;
                                }

                                AssetFileDescriptor afd;
                                // openFd throws IOException when the asset is missing or stored
                                // compressed; the catch then clears the task and shows empty info.
                                afd = getAssets().openFd(assetPath);
                                task.execute(afd);
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                // The posted runnable removes the progress dialog and shows empty
                                // info on the handler's thread; break skips the rest of this case.
                                if (handler != null) {
                                    final AudioItem i = item;
                                    Runnable r = new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            showTrackInfo(i, TrackInfo2.empty());
                                        }};
                                    handler.post(r);
                                }
                                break;
                            }
                        }
                        else {
                            StreamMetadataTask task = new StreamMetadataTask(listener);
                            infoTask = task;
                            task.execute(item.uri);
                        }
                    }
                }
                else {
                    // Without a pending item there is nothing to fetch, so Radio97940ErrorRunnable
                    // is posted instead.
                    if (handler != null) {
                        handler.post(new Radio97940ErrorRunnable(this));
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Sets the pending row as a sound only when the first result is a grant; an empty result,
     * which Android delivers when the request is interrupted, sets nothing. The pending fields are
     * cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_WRITE_RINGTONE: {

                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);

                }
                break;
            }
            case PERMISSION_REQUEST_WRITE_NOTIFICATION_SOUND: {

                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);

                }
                break;
            }
            case PERMISSION_REQUEST_WRITE_ALARM_SOUND: {

                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);

                }
                break;
            }
            default:
                // Codes not raised by this activity go to the superclass.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingItemIndex = -1;
    }

    /**
     * On return from the background an expandable playlist is refreshed from the manager's status:
     * expanded again if the last result was EXPANDED, or reloaded with the 24-hour maximum age if
     * it was SAVED; other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio97940_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate reads back: the info dialog state, the pending fetch item and the
     * refresh flags. The scroll offset is stored only while the dialog is showing; otherwise the
     * key is left out and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The offset is read from the live scroll view, overwriting trackInfoScrollY with where
        // the user left it.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services, registers the receivers dropped in onStop, then refreshes the controls;
     * each step is guarded so a repeated onStart does not bind or register twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        playbackType = PodcastPreferences.getPlayerType(this);

        // The bind intent carries the START action and player type 3; BIND_AUTO_CREATE creates the
        // service if needed, but binding alone does not deliver the intent to onStartCommand.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("com.ixlevan.usaflorida.audio.action.START", null,
                    this, AudioService.class);
            startIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 3);
            bindService(startIntent, serviceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound holds bindService's result, so onStop unbinds only a bind that was
            // accepted.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // All three receivers go through LocalBroadcastManager, so only broadcasts sent within
        // this process reach them.
        if (audioServiceReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.ixlevan.usaflorida.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlevan.usaflorida.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlevan.usaflorida.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlevan.usaflorida.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlevan.usaflorida.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.ixlevan.usaflorida.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlevan.usaflorida.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.ixlevan.usaflorida.Radio97940.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlevan.usaflorida.Radio97940.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlevan.usaflorida.Radio97940.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlevan.usaflorida.Radio97940.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlevan.usaflorida.Radio97940.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Does nothing until the service is bound; onServiceConnected calls it again once it is.
        updatePlaybackUi();
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheEnabled();
        }
    }

    /**
     * Turns service broadcasts into control updates. Every broadcast is dropped while the service
     * plays another playlist, so this screen only reflects its own list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if (!isPlaybackActive()) {
                return;
            }

            if ("com.ixlevan.usaflorida.broadcast.STATE_CHANGED".equals(action)) {

                String stateName = intent.getStringExtra("com.ixlevan.usaflorida.extra.STATE");
                intent.getIntExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException for an unknown name and
                // NullPointerException when the STATE extra is missing, so a state broadcast must
                // carry a valid PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // Preparing shows the new title, the pause button and a steady 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    // Paused starts the blinking of the elapsed time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    case Playing:
                        isSeekEnabled();
                        isTimeDisplayEnabled();
                        // Playing runs updatePlaybackUi, which also restarts the once-a-second
                        // time updates.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Stopped resets the time to 0:00 and shows the play button.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // Stopping clears the title unless it already shows the no_track text.
                        if (Radio97940.this.statusText != null &&
                                !Radio97940.this.statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // Each state change runs the cache sync again; a sync still running is cancelled
                // first so only the newest state is applied.
                if (audioCacheService != null) {
                    if (cacheSyncTask != null) {
                        cacheSyncTask.cancel(true);
                    }
                    cacheSyncTask = new CacheSyncTask();
                    cacheSyncTask.activity = Radio97940.this;
                    cacheSyncTask.execute();
                }
                // The list is redrawn right away, and the sync redraws it again if it changed any
                // entry.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.ixlevan.usaflorida.broadcast.POSITION_CHANGED".equals(action)) {

                // The position comes from the SEEK_POSITION extra, 0 when missing.
                if (seekBar != null) {
                    int position = intent
                            .getIntExtra("com.ixlevan.usaflorida.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    isTimeDisplayEnabled();
                    int position = intent
                            .getIntExtra("com.ixlevan.usaflorida.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.ixlevan.usaflorida.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                isNowPlayingEnabled();
                String text = intent.getStringExtra("com.ixlevan.usaflorida.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; non-empty text becomes an empty string while the
                // service is stopped and the title shows something other than no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (Radio97940.this.statusText != null &&
                            !Radio97940.this.statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.ixlevan.usaflorida.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.ixlevan.usaflorida.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message leaves it unchanged.
                String errorText = intent.getStringExtra("com.ixlevan.usaflorida.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }


    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding it, cancels the cache sync, unbinds both services, unregisters the receivers and
     * stops the time updates. The title view and seek bar are dropped, so they are looked up again
     * later.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio97940_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // bindRequested also covers a bind that has not connected yet, which needs unbindService
        // as well.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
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

        blinker.stop();
        if (timeCurrentView != null) {
            // Removing progressRunnable ends the once-a-second reposting while the screen is
            // hidden.
            timeCurrentView.removeCallbacks(progressRunnable);
            timeCurrentView.setVisibility(View.VISIBLE);
        }
        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    /**
     * -1 means take the text color from the toolbar theme attribute; any other value is used as
     * is. If that attribute resolves to 0, defaultColor keeps its previous value, at first
     * 0xDFFFFFFF. The result tints the play, pause and stop icons and colors the title and elapsed
     * time.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this,
                    R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                defaultColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else {
            defaultColor = color;
        }

        // tintColor starts as defaultColor and becomes the theme's accent color when the toolbar
        // theme exists, with defaultColor passed as the fallback.
        tintColor = defaultColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this,
                R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), defaultColor);
        }
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            // SRC_IN keeps each icon's shape and replaces its colors with defaultColor.
            playButton.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(defaultColor);
        }
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(defaultColor);
        }
        ImageView stopButton = (ImageView)findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
    }

    }

    /**
     * A swatch of -1 leaves the control bar background unchanged; defaultColor goes to
     * applyToolbarColors, where -1 would again mean the theme's text color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int defaultColor) {

        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.swatchColor);
            }
        }
        applyToolbarColors(defaultColor);
    }

    /**
     * The empty body replaces the superclass behaviour when the user leaves the activity.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * audio_main supplies the ViewStub, the recycler and the ad layout that onCreate looks up.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            if (!"com.ixlevan.usaflorida.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ixlevan.usaflorida.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Hands one playlist item to SetRingtoneService after checks that each end with a toast:
     * external storage must be mounted, the item must exist and not be a live stream, and a
     * ringtone also needs telephony. The service receives the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setAsSound(int position, int ringtoneType) {

        int index = position;

        // Storage is checked first, so that message appears even when there is no playlist.
        if (!isExternalStorageMounted()) {
            Toast.makeText(Radio97940.this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {

            AudioItem item = null;
            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            }
            if (item != null) {

                if (item.type.isLiveStream()) {
                    Toast.makeText(Radio97940.this,
                            getString(R.string.unable_to_set_live_stream,
                                    getSoundTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    return;
                }

                if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(Radio97940.this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }


                Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);

                ringtoneIntent.putExtra("com.ixlevan.usaflorida.SetRingtoneService.AUDIO_ITEM", item);

                ringtoneIntent.putExtra("com.ixlevan.usaflorida.SetRingtoneService.AUDIO_FOLDER", playlist.folder);

                ringtoneIntent.putExtra("com.ixlevan.usaflorida.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                startService(ringtoneIntent);
            }
            else {
                Toast.makeText(Radio97940.this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(Radio97940.this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * statusText is updated even when the view is missing, so the text still reaches the instance
     * state.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Read-only media reports MEDIA_MOUNTED_READ_ONLY, which gives false.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Refreshes the title, elapsed time and buttons from the service, only while it plays this
     * playlist. The title is taken from the service only when trackTitleView is null, which
     * playTrack and onStop arrange; otherwise the broadcasts keep it current.
     */
    private void updatePlaybackUi() {

        if (audioService == null || !isPlaybackActive()) {
            return;
        }

        if (audioService.hasTrack()) {

            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int position = audioService.getPosition();
            String timeText = "0:00";
            if (position != -1) {
                timeText = TimeFormatter.format(position);
            }
            setTimeText(timeText);

            if (audioService.isPlaying()) {
                if (timeCurrentView != null) {
                    // removeCallbacks before postDelayed keeps a single update chain when this
                    // runs repeatedly, for example on each Playing broadcast.
                    timeCurrentView.removeCallbacks(progressRunnable);
                    timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            }
        }
        else {
            setTimeText("0:00");
        }

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Applies the manager's results. A load or expansion replaces the playlist with the manager's,
     * resets repeat to OFF and shuffle to getPlaylistModeOrDefault, syncs the service and rebuilds
     * the list; a failed load falls back to expanding from the resource arrays.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            boolean isAlreadyPlaying;

            if ("com.ixlevan.usaflorida.Radio97940.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // isAlreadyPlaying is true when the service has no playlist or one with the same
                // content as the old playlist field; it is computed before that field is replaced.
                if (audioService != null) {
                    isAlreadyPlaying = true;
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && !servicePlaylist.isSameAs(playlist)) {
                        isAlreadyPlaying = false;
                    }
                }
                else {
                    isAlreadyPlaying = false;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playlistMode = getPlaylistModeOrDefault();

                Playlist managerPlaylist = Radio97940_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                }
                else {
                    // Without a manager playlist the load broadcast is ignored.
                    return;
                }

                syncServicePlaylist(playlist);

                refreshPlaylistAdapter();

                // A loaded list is saved back at once, unlike an expanded one, which the manager
                // saves itself because of SAVE_AFTER_EXPANDING.
                savePlaylist();

                // A matching service is given the new list object, so the service and the activity
                // hold the same instance.
                if (isAlreadyPlaying) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                }

                isSeekEnabled();
                isTimeDisplayEnabled();
                updatePlaybackUi();


                if (audioService != null) {
                    if (isPlaybackActive()) {
                        // A paused session on this list restarts the blink, as in
                        // onServiceConnected.
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
                isCacheEnabled();
            } else if ("com.ixlevan.usaflorida.Radio97940.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // There is no saved playlist, so it is built again from the resource arrays.
                expandPlaylist();
            } else if ("com.ixlevan.usaflorida.Radio97940.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null) {
                    isAlreadyPlaying = true;
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && !servicePlaylist.isSameAs(playlist)) {
                        isAlreadyPlaying = false;
                    }
                }
                else {
                    isAlreadyPlaying = false;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playlistMode = getPlaylistModeOrDefault();

                Playlist managerPlaylist = Radio97940_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    if (isAlreadyPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isCacheEnabled();
                }

                // Progress stops after any expansion broadcast, even when the manager had no
                // playlist.
                stopRefreshProgress();

            } else if ("com.ixlevan.usaflorida.Radio97940.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.ixlevan.usaflorida.Radio97940.PlaylistManager.broadcast.ERROR".equals(action)) {

                String result = intent
                        .getStringExtra("com.ixlevan.usaflorida.PlaylistManager.extra.STATUS");
                if (result != null) {
                    // The STATUS extra must be a PlaylistStatus name, since valueOf throws
                    // otherwise; only ERROR_EXPANDING needs handling here, ending the progress
                    // started by expandPlaylist.
                    PlaylistStatus status = PlaylistStatus.valueOf(result);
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

    // Brings the cache entries of the playlist in line with the playback state.
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Must be set before execute; the task reads this activity's fields from its background
         * thread.
         */
        Radio97940 activity;

        /**
         * Walks each playlist item once, stopping early on cancel. Pinned entries whose file is
         * gone get setEntryFlag false, downloaded entries get the flag or drop to NONE, queued
         * downloads resume when the network allows, and the playing item is marked STREAMING,
         * PLAYING or PAUSED. Returns whether any entry changed.
         */
        @Override
        protected final Boolean doInBackground(Void... params) {
            Playlist currentPlaylist = activity.playlist;
            AudioCacheService cacheService = activity.audioCacheService;
            boolean changed = false;
            if (currentPlaylist != null && cacheService != null) {
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                AudioService audioService = activity.audioService;
                if (audioService != null) {
                    boolean isActive = currentPlaylist.isSameAs(audioService.getPlaylist());
                    // When the service plays another list, isCurrent is compared against
                    // AudioItem.empty(); isActive is false there, so no entry is marked as playing
                    // and every PLAYING or STREAMING mark becomes STOPPED.
                    AudioItem currentItem = isActive ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (cacheService.isLoaded(uri)) {
                                CacheItem entry = cacheService.getCacheItem(uri);
                                // A cached flag without a readable file is cleared.
                                if (entry.pinned) {
                                    if (!activity.isCachedFileAvailable(entry.fileName)) {
                                        cacheService.setEntryFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (entry.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.isCachedFileAvailable(entry.fileName)) {
                                        cacheService.setEntryFlag(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = entry.state;
                                // Queued downloads are retried only while downloads are allowed,
                                // and only for cacheable, non-live items.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        cacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isActive || !isCurrent)) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (isActive && isCurrent) {
                                CacheItem.CacheState newState;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // A current item that is neither playing nor paused keeps its
                                    // status; continue skips the update.
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                cacheService.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound AudioService only the file checks run; no download is
                    // resumed and no playback mark is changed.
                    int count = currentPlaylist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (cacheService.isLoaded(uri)) {
                                CacheItem entry = cacheService.getCacheItem(uri);
                                if (entry.pinned) {
                                    if (activity.isCachedFileAvailable(entry.fileName)) {
                                        continue;
                                    }
                                    cacheService.setEntryFlag(uri, false);
                                } else {
                                    if (entry.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (activity.isCachedFileAvailable(entry.fileName)) {
                                        cacheService.setEntryFlag(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // The list is redrawn only when the run finished without being cancelled and changed
            // something; onPostExecute runs on the main thread.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}

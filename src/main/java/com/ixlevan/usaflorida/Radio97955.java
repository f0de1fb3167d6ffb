/*
 * Runs a radio playlist screen that drives a bound playback service and an audio cache service.
 * onCreate either builds the playlist from resource arrays or asks the playlist manager service to
 * load or expand it. The answer arrives in PlaylistManagerReceiver, which adopts the playlist,
 * carries over the service's play state and current track, and hands it to the service. onStart
 * binds both services and registers three local receivers, and onStop saves, unbinds and
 * unregisters, so the service fields are live only between those calls. Playback broadcasts drive
 * the title, time, buttons and a background cache reconciliation.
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
import android.support.v4.view.MenuItemCompat;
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

public class Radio97955 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean flagEnabled = true;
    /**
     * Static, so one checker serves every instance; isParentReachable passes it this activity and
     * the "material" tag.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Context menu group ids. onCreateItemContextMenu uses the track index as the item id, so
     * onContextItemSelected switches on the group and reads the track from getItemId. This class
     * itself adds only the info, ringtone, notification, alarm and share groups; the playback and
     * cache groups are handled whenever a menu item carries them.
     */
    private static final int CONTEXT_ITEM_RINGTONE = 1;
    private static final int CONTEXT_ITEM_NOTIFICATION = 2;
    private static final int CONTEXT_ITEM_ALARM = 3;
    private static final int CONTEXT_ITEM_SHARE = 4;
    private static final int CONTEXT_ITEM_INFO = 6;
    private static final int CONTEXT_ITEM_PLAY_FROM_CACHE = 11;
    private static final int CONTEXT_ITEM_SAVE_FOR_OFFLINE = 12;
    private static final int CONTEXT_ITEM_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_ITEM_PLAY = 14;
    private static final int CONTEXT_ITEM_PLAY_CACHED = 15;
    private static final int CONTEXT_ITEM_PAUSE = 16;
    private static final int CONTEXT_ITEM_STOP = 17;
    private static final int CONTEXT_ITEM_RESET = 18;
    private static final int CONTEXT_ITEM_REMOVE_FROM_OFFLINE = 19;
    /**
     * Codes 1 to 3 serve both as permission request codes and as the selector of the ringtone type
     * in setRingtoneWithPermission and onRequestPermissionsResult, so each must stay distinct from
     * the others.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_FOR_RINGTONE = 1;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_FOR_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_FOR_ALARM = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it and resumes
     * the pending ringtone request.
     */
    private static final int REQUEST_MANAGE_WRITE_PERMISSION = 50;

    /**
     * Ids for the showDialog mechanism: the track info dialog, and the progress dialog shown while
     * its data is fetched, which onPrepareDialog turns into a background task.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * Maximum age handed to loadPlaylist; 86400000 ms is 24 hours. onCreate passes 0 instead while
     * a track info dialog is being restored.
     */
    private static final long PLAYLIST_MAX_AGE_MILLIS = 86400000L;

    /**
     * Path given to each playlist this class builds, both in onCreate and in expandPlaylist.
     */
    private static final String PLAYLIST_NAME = "Radio97955/radio_playlist_39";
    /**
     * Intent extra naming a track index to play; onCreate reads it only on a fresh start, not on
     * recreation.
     */
    private static final String AUTOPLAY_TRACK_EXTRA = "AutoPlayTrack";
    /**
     * Keys for the instance-state Bundle written by onSaveInstanceState and read back in onCreate.
     */
    private static final String SHOWING_TRACK_INFO_PREF = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO_PREF = "GettingTrackInfo";
    private static final String LAST_BAD_HTML_PREF = "LastBad7Html";
    private static final String TRACK_INFO_SHOUTCAST_PREF = "TrackInfoShoutcast";
    private static final String TRACK_INFO_ARTIST_PREF = "TrackInfoArtist";
    private static final String TRACK_INFO_TITLE_PREF = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_PREF = "TrackInfoAlbum";
    private static final String TRACK_INFO_YEAR_PREF = "TrackInfoYear";
    private static final String TRACK_INFO_DESCRIPTION_PREF = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_PREF = "TrackInfoScrollY";
    private static final String START_PROGRESS_WHEN_ACTION_READY_PREF = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_PREF = "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE_PREF = "PlaylistIsExpandable";
    private static final String STATUS_TEXT_PREF = "StatusText";

    /**
     * Background colour from onToolbarSwatchReady, also applied to the controls bar.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. It is saved in the Bundle so onCreate can show it again
     * before the service reconnects, and it is compared with the no_track string when playback
     * stops.
     */
    private String statusText;
    /**
     * Set in onServiceConnected and cleared on disconnect and in onDestroy, so any code reaching
     * it must allow for null.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * onStart stores the bindService result here, so a refused bind leaves it false and is retried
     * on the next start; onStop unbinds only when it is true.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * The running cache reconciliation, if any. A new state broadcast cancels it before starting
     * another, and onStop cancels it.
     */
    private CacheSyncTask cacheTask;
    /**
     * Content view of the track info dialog, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Texts for the track info dialog, filled by showTrackInfo, saved across recreation and read
     * by onPrepareDialog; the scroll offset is put back into the dialog's scroll view.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is non-null from choosing the info entry until
     * showTrackInfo or a cancel, and it is saved so a recreated activity restarts the fetch.
     */
    AudioItem selectedItem;
    /**
     * Background metadata task for selectedItem, cancelled by the progress dialog's cancel and in
     * onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * Compared in isNewBadHtml; a live stream whose uri equals it gets empty info instead of a new
     * fetch.
     */
    volatile String lastBadUrl;
    /**
     * True when the resource arrays need expanding by the playlist manager; only then is the
     * playlist loaded, saved and refreshed through that service.
     */
    private boolean playlistExpandable;
    /**
     * Start the first track once both the playlist and the service are available. It starts true
     * only on a fresh start not opened from a notification.
     */
    private boolean autoPlayOnStart;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action, kept only when needRefreshAction holds; it is expanded while the manager
     * is expanding the playlist.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when showRefreshAction runs before the menu exists, so onCreateOptionsMenu expands the
     * action once it is built.
     */
    private boolean progressWhenReady;
    private boolean needRefreshAction;
    /**
     * True while the track info dialog should be showing; onPrepareDialog fills it only then, and
     * the dialog's OK and cancel clear it.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheLoadState cacheLoadState;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Station whose name is shared when no track text is available; -1 until onCreate picks the
     * default.
     */
    int stationId = -1;
    /**
     * Ringtone request waiting on a permission answer: the request code 1 to 3 and the playlist
     * index, both -1 when nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int textColor = -536870913;
    private int iconColor = -536870913;
    /**
     * audioBinding is set when bindService is called and audioBound when the connection arrives;
     * onStop unbinds if either is true, and onStart binds only when both are false.
     */
    private boolean audioBound = false;
    private boolean audioBinding = false;
    /**
     * With these defaults the ringtone, notification and alarm entries are left out of the context
     * menu and their selections do nothing, while sharing is offered.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    /**
     * Visibility the next blink tick applies to the time view.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity, so runnables posted to it run on the main
     * thread.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Track index from AUTOPLAY_TRACK_EXTRA, or -1. Whichever of onServiceConnected and
     * refreshPlaylistView first sees both playlist and service uses it once and clears it.
     */
    private int autoPlayTrack = -1;

    /**
     * Receives the playback service. Because the playlist can arrive before or after the binding,
     * this and refreshPlaylistView share the same autoplay logic, and both clear the flags after
     * use.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service; audioService is checked for null
            // before the playlist work below.
            ServiceBinder b = (ServiceBinder) binder;
            audioService = (AudioService) b.serviceRef.get();
            audioBound = true;
            // Draws the title, time and buttons for the state the service already has.
            updatePlaybackUi();

            // A service left paused on this playlist resumes the blinking time display.
            if ((audioService != null)
                    && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Three cases follow: the service holds this playlist, so its copy is adopted; it
            // holds another non-empty one, which is left alone; or it holds none or an empty one,
            // so ours is given to it.
            if ((playlist != null) && (audioService != null)) {
                Playlist p = audioService.getPlaylist();

                if (p != null && p.size() != 0) {
                    // Adopt the service's playlist when it is the same one.
                    if (playlist.isSameAs(p)) {
                        playlist = p;
                        // Every path that hands the service a playlist in this class also sets
                        // playerType to 3 and, when starting playback here, turns off auto-play.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        // The adapter is pointed at the adopted copy, so the list shows the
                        // service's current index.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(p);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // Playback may start only if the service is stopped, or paused on a different
                // playlist; a pause on this playlist is kept. For example, paused on another
                // playlist gives true, paused on this one gives false.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // An explicit track from the intent wins over autoPlayOnStart; both flags are
                // cleared whether or not playback started, so it is tried only once.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                    return;
                }
                if (autoPlayOnStart) {
                    if (canAutoPlay)
                        playTrack(0);
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Later code paths that check audioService skip their service work until a new
            // connection arrives.
            audioBound = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder b = (ServiceBinder) binder;
            // The cache service is told which data file to use and loads its entries in the
            // background before the adapter receives it.
            audioCacheService = (AudioCacheService) b.serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadInBackground("Radio97955_cache.dat");
            // The adapter may not exist yet; refreshPlaylistView hands the cache service to it
            // when it creates it.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService(audioCacheService);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCacheService = null;
            // The cache entries belong to the connection, so they are dropped with it.
            cacheLoadState = null;
        }
    };

    // Toggles the visibility of the current time while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick applies blinkVisible and then flips it, so the time alternates between shown
        // and hidden; with blinkVisible false, the first tick hides the text.
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and time once a second while the service is playing, reposting itself
     * on the seek bar or the time view. Once playback stops, the next run does not repost, which
     * ends the chain.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    // A position of -1 means no position yet, shown as 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    int position = audioService.getPosition();

                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds the share text. Title "Song", album "A", artist "B", year "1999" gives "Song (A, B,
     * 1999)". Without an album it gives "Song (B, 1999)", and with only a year "Song (1999)". With
     * no title the uri is used alone. The result goes through listening_to; an empty description
     * gives an empty result.
     */
    private String describeTrack(AudioItem audioItem) {
        String desc = "";

        if (audioItem != null) {
            String trackTitle = audioItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String albumName = audioItem.album;
                String artistName = audioItem.artist;
                String trackYear = audioItem.year;

                boolean hasAlbum = ((albumName != null) && (albumName.length() > 0));
                boolean hasArtist = ((artistName != null) && (artistName.length() > 0));
                boolean hasYear = ((trackYear != null) && (trackYear.length() > 0));

                desc = trackTitle;
                if (hasAlbum || hasArtist || hasYear) {
                    desc += " (";
                    if (hasAlbum) {
                        desc += albumName;
                        if (hasArtist) {
                            desc += ", " + artistName;
                        }
                        if (hasYear) {
                            desc += ", " + trackYear;
                        }
                    } else if (hasArtist) {
                        desc += artistName;
                        if (hasYear) {
                            desc += ", " + trackYear;
                        }
                    } else if (hasYear) {
                        desc += trackYear;
                    }
                    desc += ")";
                }
                // A remote item gets a space and its uri appended, so "Song (B)" becomes "Song (B)
                // " followed by the uri.
                if (audioItem.isRemote()) {
                    if (desc.length() > 0)
                        desc += " ";
                    desc += audioItem.uri;
                }
            } else {
                String trackSrc = audioItem.uri;
                if (trackSrc != null && trackSrc.length() > 0)
                    desc = audioItem.uri;
            }
        }
        // Callers treat the empty result as the cue to share the station name instead.
        return (desc.length() > 0) ? getString(R.string.listening_to, desc) : "";
    }

    /**
     * trackIndex is a playlist index. The pending fields are set first because the rationale dialog
     * and onRequestPermissionsResult read them later, not the arguments.
     */
    private void setRingtoneWithPermission(int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // WRITE_EXTERNAL_STORAGE is required before the ringtone service is started. When it is
        // granted the work runs now; otherwise the system answer arrives in
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            final String[] permissionNames = new String[] {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };

            // When the user has declined before, a confirm dialog explains first; OK asks the
            // system, while cancel or back clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int whichButton) {
                                switch (whichButton) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Radio97955.this,
                                                permissionNames, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        permissionNames, requestCode);
            }
        } else {
            // The permission is already held, so the request code picks the ringtone type and the
            // pending fields are cleared at once.
            switch (requestCode) {
                case REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_FOR_RINGTONE:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_FOR_NOTIFICATION:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_FOR_ALARM:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to read the saved playlist file, passing the maximum age.
     * The outcome arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver
     * expand the playlist from resources instead.
     */
    private void loadPlaylist(long spanInMilliseconds) {
        Intent intent = new Intent(
                "com.ixlevan.usaflorida.Radio97955.PlaylistManager.action.LOAD", null, this,
                Radio97955_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME",
                "Radio97955_playlist.json");
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.MAX_AGE_MILLISECS",
                spanInMilliseconds);
        startService(intent);
    }

    /**
     * Posts the dialog change to the handler, so it runs on the main thread even when called from
     * another thread. infoTask and selectedItem are cleared at once, so onSaveInstanceState no
     * longer saves the item and a recreated activity does not restart the fetch.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        infoTask = null;
        selectedItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed, so onCreateDialog
                    // builds it afresh next time.
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    // TrackInfo2.empty() is compared by identity, so only that exact object counts
                    // as no data, as null does.
                    if ((trackInfo != null) && (trackInfo != TrackInfo2.empty())) {
                        String lineSeparator = System.getProperty("line.separator");
                        // With item title "Jazz" and song title "Blue", the title becomes "Jazz",
                        // two line separators, then "Blue"; an empty song title leaves just
                        // "Jazz".
                        if (trackInfo.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + trackInfo.getSongTitle();
                        else
                            trackInfoTitle = item.title;
                        // The stream statistics block has one line each for online or offline,
                        // current and unique listeners, peak, maximum and bitrate.
                        trackInfoShoutcast = "";
                        trackInfoShoutcast += getString(trackInfo.online != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline);
                        trackInfoShoutcast += lineSeparator + getString(
                                R.string.metadata_current_listeners, trackInfo.currentListeners,
                                        trackInfo.uniqueListeners);
                        trackInfoShoutcast += lineSeparator + getString(
                                R.string.metadata_peak_listeners, trackInfo.peakListeners);
                        trackInfoShoutcast += lineSeparator + getString(
                                R.string.metadata_max_listeners, trackInfo.maxListeners);
                        trackInfoShoutcast += lineSeparator + getString(
                                R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are emptied here, so onPrepareDialog hides those
                    // sections; the description comes from the playlist item itself, and the
                    // scroll offset starts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // Must be set before showDialog, because onPrepareDialog leaves the views
                    // untouched while it is false.
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Writes the mode to the local playlist, the service's playlist and the PLAYLIST_MODE
     * preference, then shows the message if one is given. The service's copy may be a different
     * object, so both are set.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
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
        // commit writes synchronously, so the value is stored before this returns.
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same order as setShuffleMode, but the service gets the mode through its setRepeatMode and
     * the preference key is REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share clickListener, which tells them apart by the which argument;
     * cancelListener covers back presses and outside touches.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Pause is shown only when the service plays this playlist, so another playlist playing still
     * shows play here. The buttons are looked up lazily because the controls come from a view
     * stub.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlaying = playing && isPlayingThisPlaylist();

        if (playButton == null)
            playButton =
                    (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton =
                    (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null) {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False without a bound cache service or a file name; otherwise checks that the service's
     * local path for the name exists on disk.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getLocalPath(fileName)).exists();
    }

    /**
     * A null url is never new; with lastBadUrl null, every non-null url counts as new.
     */
    private boolean isNewBadHtml(String url) {
        return (url != null && !url.equals(lastBadUrl));
    }

    /**
     * Stores the pending ringtone request and asks to open the system write-settings screen for
     * this package. When that screen returns, onActivityResult re-enters setRingtoneWithPermission
     * with the stored values, which then checks the storage permission.
     */
    private void requestWriteSettingsPermission(int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ixlevan.usaflorida"));
                                startActivityForResult(intent, REQUEST_MANAGE_WRITE_PERMISSION);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    // Carries the play state and current track of the service's playlist over to the new one.
    private void updateFromServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist. Otherwise the service ends up holding
        // newPlaylist, unless the early return below fires.
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();

            if (audioServicePlaylist != null) {
                // When the service holds exactly our current playlist object, no index is carried
                // over and only the playback state is copied.
                if (!audioServicePlaylist.equals(playlist)) {
                    // A service playing an unrelated playlist keeps it; returning here skips both
                    // the state copy and setPlaylist.
                    if (!audioServicePlaylist.isSameAs(newPlaylist))
                        return;

                    // The service's index is trusted only if its item matches the service's
                    // current item; otherwise the current item is searched in newPlaylist by item,
                    // then by uri. For example, index 4 holding a different item falls back to
                    // indexOf, and -1 there falls back to indexOfUri.
                    int currentTrack = audioServicePlaylist.getCurrentIndex();
                    if (currentTrack == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(currentTrack),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrack = newPlaylist.indexOf(currentItem);
                            if (currentTrack == -1)
                                currentTrack = newPlaylist.indexOfUri(currentItem.uri);
                        } else {
                            currentTrack = -1;
                        }
                    }
                    // An index not found in newPlaylist leaves its current index unchanged.
                    if (newPlaylist.isValidIndex(currentTrack))
                        newPlaylist.setCurrentIndex(currentTrack);
                }
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * One Toast is reused, so a new message replaces the one on screen instead of queueing behind
     * it. Null or empty messages show nothing.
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
     * A color of -1 means none was given, so the text color comes from the toolbar theme; with no
     * theme, textColor keeps its previous value. The play, pause, stop, title and time views all
     * get textColor.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                textColor = color;
            }
        } else {
            textColor = color;
        }
        iconColor = textColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            iconColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), textColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(textColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(textColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in order, and the first failure shows a long toast and stops: no mounted storage,
     * no playlist, bad index, live stream, or a ringtone on a device without telephony. Only then
     * is the work passed to SetRingtoneService.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (! isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
                    .show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist.isValidIndex(trackIndex))
            item = playlist.getItem(trackIndex);

        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                    .show();
            return;
        }

        if (item.type.isLiveStream()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
                    .show();
            return;
        }

        // A ringtone can't be set on a device without telephony.
        if (! hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                    .show();
            return;
        }

        // The item, its folder and the ringtone type travel as extras; the service reports back
        // through the broadcasts SetRingtoneReceiver is registered for.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.ixlevan.usaflorida.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.ixlevan.usaflorida.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.ixlevan.usaflorida.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Looks the time view up on first use and ignores the call if the layout has none.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Marks the track current, then, only when the adapter has the item and the service is known,
     * gives the service this playlist and sends its play action with the index.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.ixlevan.usaflorida.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Dropping the cached title view makes updatePlaybackUi set the title again, since it
            // only writes the title when that field is null.
            trackTitleView = null;
            // If the connection is not up yet, the play intent also binds, and onServiceConnected
            // draws the UI instead.
            if (!audioBound) {
                audioBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * statusText keeps the text for onSaveInstanceState and the stop checks; the view is found
     * lazily.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Maps a RingtoneManager type to its label for the error toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int stringId;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(stringId);
    }

    /**
     * Gives "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Registers an empty playlist shell with the manager, carrying path, shuffle mode and owner,
     * and sends EXPAND with the four resource arrays. The manager is asked to save after expanding
     * and answers with PLAYLIST_EXPANDED or ERROR; the refresh action stays expanded until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.ixlevan.usaflorida.Radio97955.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Radio97955_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = PLAYLIST_NAME;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        Radio97955_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio97955_track_files);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio97955_track_titles);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio97955_track_descriptions);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio97955_track_types);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME",
                "Radio97955_playlist.json");
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on the first call and otherwise swaps in the playlist, restores the
     * saved scroll position, then runs the same one-time autoplay check as onServiceConnected when
     * the service is already bound.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                                                            R.layout.audio_list_row_radio97955);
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
            // Same rule as onServiceConnected: play only if stopped, or paused on another
            // playlist; autoPlayTrack is cleared even if nothing played.
            if (autoPlayTrack >= 0) {
                boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist))
                    playTrack(autoPlayTrack);

                autoPlayTrack = -1;
            } else {
                // Returning early leaves autoPlayOnStart untouched.
                if (!autoPlayOnStart)
                    return;

                boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist))
                    playTrack(0);
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * Holds PLAYLIST_MODE and REPEAT_MODE as written by the mode setters, opened in private mode.
     */
    private SharedPreferences getAudioPreferences() {
        return (getSharedPreferences("com.ixlevan.usaflorida.AudioActivity",
                Context.MODE_PRIVATE));
    }

    /**
     * Used as the shuffle mode for each playlist this class builds or adopts; it yields
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return (shuffleMode);
    }

    /**
     * Scrolls the list to the index saved by saveListPosition in this activity's own preferences,
     * or to the top when none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible, together with the
     * playlist's playback state and current index. Called on pause and before a refresh, so
     * restoreScrollPosition can return to the same row.
     */
    private void saveListPosition() {
        if (layoutManager == null)
            return;

        int topVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (topVisibleItem == -1)
            topVisibleItem = 0;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs == null)
            return;

        SharedPreferences.Editor edit = prefs.edit();
        if (edit == null)
            return;

        edit.putInt("listIndex", topVisibleItem);
        if (playlist != null) {
            edit.putString("playerState", playlist.playbackState.name());
            edit.putInt("currentTrack", playlist.getCurrentIndex());
        }
        edit.commit();
    }

    /**
     * The time view is forced visible, so stopping mid-blink never leaves it hidden.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * False when the service or the playlist is missing; otherwise whether the service's playlist
     * matches ours by isSameAs.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isPlayingThisPlaylist =
                (audioService != null)
                        && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist());
        return (isPlayingThisPlaylist);
    }

    /**
     * Below API level M, writing system settings needs no runtime grant, so this returns true
     * there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Puts the seek bar and the time text back to zero, looking the seek bar up if needed.
     */
    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * A missing TelephonyManager counts as having phone service, so only a reported
     * PHONE_TYPE_NONE blocks ringtones.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasPhoneService = (tm == null)
                || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return (hasPhoneService);
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return (Environment.MEDIA_MOUNTED.equals(state));
    }

    /**
     * Expands the refresh action now if the menu exists; otherwise progressWhenReady makes
     * onCreateOptionsMenu do it later.
     */
    private void showRefreshAction() {
        boolean showProgressAction = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            showProgressAction = false;
        }
        progressWhenReady = showProgressAction;
    }

    /**
     * Collapses the action and clears the deferred request, so a later menu build does not show it
     * again.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    private void startBlinking() {
        if (blinkTimer != null)
            blinkTimer.start();
    }

    /**
     * Does nothing unless the service plays this playlist. The title is written only when the
     * title view field is null, which playTrack and onStop arrange; the progress chain is removed
     * before being posted, so repeated calls do not start a second chain.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Publishes the current playlist through the manager's static slot and sends SAVE with the
     * file name; the manager answers with PLAYLIST_SAVED, which needs no action here.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.ixlevan.usaflorida.Radio97955.PlaylistManager.action.SAVE", null, this,
                Radio97955_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME",
                "Radio97955_playlist.json");

        Radio97955_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Tapping a row plays it; negative positions such as RecyclerView.NO_POSITION are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0)
            return;

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * id is the playlist index and becomes each entry's item id. The info entry needs a real item;
     * the ringtone entry also needs telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int id) {
        if (playlist == null || !playlist.isValidIndex(id))
            return;

        AudioItem item = playlist.getItem(id);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(CONTEXT_ITEM_INFO, id, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneAllowed && hasPhoneService())
            menu.add(CONTEXT_ITEM_RINGTONE, id, 0, R.string.audio_context_menu_ringtone);
        if (notificationAllowed)
            menu.add(CONTEXT_ITEM_NOTIFICATION, id, 0, R.string.audio_context_menu_notification_sound);
        if (alarmAllowed)
            menu.add(CONTEXT_ITEM_ALARM, id, 0, R.string.audio_context_menu_alarm_sound);
        if (shareAllowed)
            menu.add(CONTEXT_ITEM_SHARE, id, 0, R.string.audio_context_menu_share);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio97955_activity_title);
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
        return (getResources().getStringArray(R.array.activity_000_classes));
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return (parentChecker.isReachable(this, "material"));
    }

    @Override
    protected boolean isToolbarEnabled() {
        return(true);
    }

    /**
     * Only the write-settings screen is handled here. Its result code is not consulted;
     * canWriteSettings is read again, and if the grant is now present the stored ringtone request
     * resumes, otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_MANAGE_WRITE_PERMISSION:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                        setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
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
     * Handles the control bar and the shuffle and repeat indicators. Play, pause and stop go to
     * the service as intents; prev and next move the service when it plays this playlist, and
     * otherwise move only the local current index and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view == null)
            return;

        int viewId = view.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                // The play request carries the playlist's current index, or 0 without a playlist,
                // so playback starts where the list points.
                intent.putExtra("com.ixlevan.usaflorida.extra.TRACK_INDEX", (playlist != null ?
                        playlist.getCurrentIndex() : 0));
                intent.putExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            // Without this playlist in the service, previous only moves the highlighted track and
            // redraws the list.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Toggles between sequential and shuffle, using getPlaylistShuffleMode when there is
            // no playlist.
            if (((playlist != null) ? playlist.shuffleMode : getPlaylistShuffleMode()) == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF; with no playlist it
            // starts from OFF.
            Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The item id is the playlist index set in onCreateItemContextMenu, and the group id picks the
     * action; an id of -1 or an unknown group goes to the superclass. Handled groups return true
     * even when their checks fail and nothing happens.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int current = item.getItemId();
        if (current != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case CONTEXT_ITEM_RINGTONE:
                    // Write access to settings is asked for first when missing; the storage
                    // permission is then checked inside setRingtoneWithPermission.
                    if (ringtoneAllowed) {
                        if (canWriteSettings())
                            setRingtoneWithPermission(
                                    REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_FOR_RINGTONE,
                                    current);
                        else
                            requestWriteSettingsPermission(
                                    REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_FOR_RINGTONE,
                                    current);
                    }
                    break;
                case CONTEXT_ITEM_NOTIFICATION:
                    if (notificationAllowed) {
                        if (canWriteSettings())
                            setRingtoneWithPermission(
                                    REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_FOR_NOTIFICATION,
                                    current);
                        else
                            requestWriteSettingsPermission(
                                    REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_FOR_NOTIFICATION,
                                    current);
                    }
                    break;
                case CONTEXT_ITEM_ALARM:
                    if (alarmAllowed) {
                        if (canWriteSettings())
                            setRingtoneWithPermission(
                                    REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_FOR_ALARM,
                                    current);
                        else
                            requestWriteSettingsPermission(
                                    REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_FOR_ALARM,
                                    current);
                    }
                    break;
                // Shares describeTrack's text, or the station name when that is empty, as plain
                // text; a missing playlist or item shows an error toast instead.
                case CONTEXT_ITEM_SHARE:
                    Intent intent = null;
                    if (shareAllowed) {
                        int errorResId = -1;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(current);
                            if (audioItem != null) {
                                String shareText = describeTrack(audioItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                            StationNames.getName(this, stationId));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                            } else {
                                errorResId = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            errorResId = R.string.error_no_playlist;
                        }
                        if (errorResId != -1) {
                            Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null)
                            startActivity(intent);
                    }
                    break;
                case CONTEXT_ITEM_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(current);
                        if (audioItem != null) {
                            // selectedItem must be set before showDialog, because onPrepareDialog
                            // reads it to start the fetch.
                            selectedItem = audioItem;
                            showDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                    break;
                // Only remote, non-live tracks can be fetched. The play request is wrapped in a
                // PendingIntent and passed with the download with autoplay set, so the cache side
                // can start playback afterwards.
                case CONTEXT_ITEM_PLAY_FROM_CACHE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(current);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            // Fresh request codes keep each PendingIntent distinct; with an equal
                            // intent and code, getService would return the earlier one with its
                            // old extras.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String trackTitle = audioItem.title;
                            Intent playIntent = new Intent("com.ixlevan.usaflorida.audio.action.PLAY",
                                    null, this,
                                    AudioService.class);
                            playIntent.putExtra("com.ixlevan.usaflorida.extra.TRACK_INDEX", current);
                            playIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            playIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio97955_PlaylistManager.getPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                playIntent.putExtra("com.ixlevan.usaflorida.extra.TITLE", trackTitle);
                            }
                            // The playlist load request is packaged too, under its own fresh code.
                            Intent loadIntent = Radio97955_PlaylistManager.createLoadIntent(
                                    this, "Radio97955_playlist.json");
                            playIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent playPendingIntent = PendingIntent.getService(
                                    this, requestCode, playIntent, 0);
                            if (playPendingIntent != null) {
                                // A bound cache service takes the call directly; otherwise the
                                // same request goes out as a DOWNLOAD intent.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
                                } else {
                                    Intent serviceIntent = new Intent(
                                            "com.ixlevan.usaflorida.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra(
                                            "com.ixlevan.usaflorida.extra.FROM_URI",
                                            audioItem.uri);
                                    serviceIntent.putExtra(
                                            "com.ixlevan.usaflorida.extra.AUTOPLAY",
                                            true);
                                    serviceIntent.putExtra(
                                            "com.ixlevan.usaflorida.extra.AUTOPLAY_INTENT",
                                            playPendingIntent);
                                    startService(serviceIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Same tests as play-from-cache, but the download starts without autoplay.
                case CONTEXT_ITEM_SAVE_FOR_OFFLINE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(current);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri);
                            } else {
                                Intent serviceIntent = new Intent(
                                        "com.ixlevan.usaflorida.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra(
                                        "com.ixlevan.usaflorida.extra.FROM_URI",
                                        audioItem.uri);
                                serviceIntent.putExtra(
                                        "com.ixlevan.usaflorida.extra.AUTOPLAY",
                                        false);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                // Needs the bound cache service; nothing is sent otherwise.
                case CONTEXT_ITEM_CANCEL_DOWNLOAD:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(current);
                        if (audioItem != null)
                            audioCacheService.cancelDownload(audioItem.uri);
                    }
                    break;
                // Both play entries go through playTrack.
                case CONTEXT_ITEM_PLAY:
                case CONTEXT_ITEM_PLAY_CACHED:
                    playTrack(current);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the chosen row is the current track of the playlist
                // the service is playing.
                case CONTEXT_ITEM_PAUSE:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(current)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass()));
                    }
                    break;
                case CONTEXT_ITEM_STOP:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(current)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass()));
                    }
                    break;
                // Reset clears the service when the row is the playing track, and zeroes the row's
                // cache entry value when the cache service is bound; the list redraws only if
                // something was done.
                case CONTEXT_ITEM_RESET:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(current)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.reset();
                            if (audioCacheService != null) {
                                audioCacheService.setEntryInt(playlist.getUri(current), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setEntryInt(playlist.getUri(current), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                // Removes the downloaded copy through the bound service or through a DELETE
                // intent.
                case CONTEXT_ITEM_REMOVE_FROM_OFFLINE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(current);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteEntry(audioItem.uri);
                            } else {
                                Intent serviceIntent = new Intent(
                                        "com.ixlevan.usaflorida.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra(
                                        "com.ixlevan.usaflorida.extra.FROM_URI",
                                        audioItem.uri);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                default:
                    return (super.onContextItemSelected(item));
            }

            return (true);
        }

        return (super.onContextItemSelected(item));
    }

    /**
     * Sets up the controls, list and restored state, then gets the playlist by one of three
     * routes: load through the manager, build from resources, or wait for a manager that is
     * already busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio97955_activity_title);

        // The controls layout is swapped into the stub before the buttons are looked up; an
        // inflate returning null hides the stub.
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(ViewStub.NO_ID);
            if (controlsStub.inflate() == null)
                controlsStub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton =
                    (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton =
                    (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton =
                    (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // The layout must contain the list; the adapter is added later by refreshPlaylistView.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1) {
            stationId = StationNames.getDefaultId(this);
        }

        // gettingTrackInfo is true when a dialog was showing or a fetch was under way before
        // recreation; it selects the zero max age below.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_PREF);
            gettingTrackInfo = showingTrackInfo;
            lastBadUrl = savedInstanceState.getString(LAST_BAD_HTML_PREF);
            selectedItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_PREF);
            if (selectedItem != null)
                gettingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_PREF);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_PREF);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_PREF);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_PREF);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_PREF);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_PREF);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_PREF, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_PREF);
            if (statusText != null)
                setTrackTitle(statusText);
            progressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY_PREF);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_PREF);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_PREF);
        }
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // Extras are read only on a fresh start, so recreation after rotation does not replay
            // a track.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra(AUTOPLAY_TRACK_EXTRA, -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Opening from a notification does not start playback.
        autoPlayOnStart = (savedInstanceState == null) && !fromNotification;

        // With the manager idle: an expandable one is loaded from the saved file (max
        // age 0 while a track-info dialog is being restored), otherwise it is built directly from
        // the resource arrays.
        if (! Radio97955_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio97955_track_types, R.array.Radio97955_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMillis = (! showingTrackInfo && ! gettingTrackInfo) ?
                        PLAYLIST_MAX_AGE_MILLIS : 0L;
                loadPlaylist(maxAgeMillis);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = PLAYLIST_NAME;
                expander = expander.addTracks(this, R.array.Radio97955_track_files,
                        R.array.Radio97955_track_titles,
                        R.array.Radio97955_track_descriptions,
                        R.array.Radio97955_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // While the manager is busy, a fresh start only works out whether the playlist is
            // expandable, and a recreation keeps the restored flags; the manager's broadcast later
            // delivers the playlist.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio97955_track_types, R.array.Radio97955_track_files);
            }
            if (Radio97955_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }

        // Hardware volume keys control music volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The display rotation is recorded at creation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();

        // -1 makes applyToolbarColors take the text color from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Builds the two dialog types; showDialog keeps each one until removeDialog, which
     * showTrackInfo and the progress cancel call for the progress dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG: {
                LayoutInflater factory = LayoutInflater.from(this);
                // Kept for onPrepareDialog and onSaveInstanceState.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Closing the dialog either way clears the flag, so it is
                                        // not restored after recreation.
                                        showingTrackInfo = false;
                                    }
                                }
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
            case GETTING_TRACK_INFO_DIALOG: {
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch and forgets the item, then removes the dialog
                        // so the next request builds a new one.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            selectedItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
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
     * Share is pinned to the bar when shareMenuVisible; the refresh item is kept only when
     * needRefreshAction holds, and a refresh deferred by showRefreshAction is applied here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible) {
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
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
                showRefreshAction();

        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any track info fetch and drops the references to the item and the service.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        selectedItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Go-to-current always shows a no-track toast, and refresh saves the list position before
     * re-expanding. The shuffle entries leave handled false, so they also reach the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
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
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share:
                // Share text comes from the service's now-playing text when it has a track,
                // skipping the no_track placeholder, with a remote uri appended; otherwise from
                // describeTrack on the current item; as a last resort, the station name.
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 &&
                            !trackName.equals(getString(R.string.no_track)))
                        shareText = getString(R.string.listening_to, trackName);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0)
                            shareText += " ";
                        shareText += currentItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        shareText = describeTrack(playlist.getCurrentItem());
                    }
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            StationNames.getName(this, stationId));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The list position is saved whenever the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Fills the dialogs each time they are shown. The info dialog shows or hides each section as a
     * group of heading, divider and text; the progress dialog starts the fetch for selectedItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG: {
                // Nothing is filled unless showingTrackInfo is set and the view exists.
                if ((! showingTrackInfo) || (trackInfoView == null))
                    break;

                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                View SCHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View SCLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView SCText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (SCHeading != null)
                        SCHeading.setVisibility(View.VISIBLE);
                    if (SCLine != null)
                        SCLine.setVisibility(View.VISIBLE);
                    if (SCText != null) {
                        SCText.setText(trackInfoShoutcast);
                        SCText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (SCHeading != null)
                        SCHeading.setVisibility(View.GONE);
                    if (SCLine != null)
                        SCLine.setVisibility(View.GONE);
                    if (SCText != null)
                        SCText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted so it runs after the new text has been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
            break;
            case GETTING_TRACK_INFO_DIALOG: {
                // Live streams use StreamInfoTask unless the uri equals lastBadUrl, in which case
                // empty info is shown at once; other tracks read metadata from an asset file or
                // from the stream.
                final AudioItem item = selectedItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            selectedItem = item;
                            StreamInfoTask streamInfoTask = new StreamInfoTask(new Radio97955TrackInfoListener(this, item));
                            infoTask = streamInfoTask;
                            streamInfoTask.execute(item.uri);
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        selectedItem = item;
                        TrackInfoCallback metadataListener = new Radio97955TrackInfoCallback(this, item);
                        if (item.isAsset()) {
                            AssetMetadataTask metadataTask = new AssetMetadataTask(metadataListener);
                            infoTask = metadataTask;

                            try {
                                String urlString = item.uri;
                                String folderString = (playlist != null) ? playlist.folder : null;

                                // The asset path is the playlist folder plus the uri, so folder
                                // "tracks" and uri "a.mp3" give "tracks/a.mp3"; an empty folder
                                // leaves the uri alone.
                                if (folderString != null && !"".equals(folderString))
                                    urlString = folderString + "/" + urlString;

                                AssetFileDescriptor afd = getAssets().openFd(urlString);
                                metadataTask.execute(afd);
                            } catch (IOException ioException) {
                                ioException.printStackTrace();
                                infoTask = null;
                                selectedItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                                            showToast(getString(R.string.error_could_not_get_selected_item));
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamMetadataTask metadataTask = new StreamMetadataTask(metadataListener);
                            infoTask = metadataTask;
                            metadataTask.execute(item.uri);
                        }
                    }
                } else {
                    // Without a selected item the progress dialog is closed with a toast. This is
                    // posted because the dialog is still being prepared.
                    if (handler != null) {
                        handler.post(new Radio97955UnableToast(this));
                    }
                }
            }
            break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return (super.onPrepareOptionsMenu(menu));
    }

    /**
     * Answers to the storage request: a grant runs setRingtone for the stored index and type. An
     * empty result array means the request was interrupted and counts as a denial. The pending
     * fields are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_FOR_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_FOR_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_FOR_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On returning to a stopped screen with an expandable playlist, the manager's last status
     * decides: an expanded one is expanded again and a saved one is loaded with the 24-hour age;
     * any other status leaves the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Radio97955_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being retained for a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return (super.onRetainCustomNonConfigurationInstance());
    }

    /**
     * Saves the fetch item, the dialog texts, the dialog's scroll offset while shown, the refresh
     * flags and the status text for onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (selectedItem != null)
            savedInstanceState.putParcelable(GETTING_TRACK_INFO_PREF, selectedItem);
        savedInstanceState.putString(LAST_BAD_HTML_PREF,lastBadUrl);

        savedInstanceState.putBoolean(SHOWING_TRACK_INFO_PREF, showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLL_Y_PREF, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(TRACK_INFO_TITLE_PREF, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM_PREF, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST_PREF, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR_PREF, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST_PREF, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION_PREF, trackInfoDescription);
        savedInstanceState.putBoolean(START_PROGRESS_WHEN_ACTION_READY_PREF, progressWhenReady);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION_PREF, needRefreshAction);
        savedInstanceState.putBoolean(PLAYLIST_EXPANDABLE_PREF, playlistExpandable);
        savedInstanceState.putString(STATUS_TEXT_PREF, statusText);
    }

    /**
     * Binds the playback service with a START intent unless a binding exists or is pending, binds
     * the cache service, registers each of the three local receivers whose field is null, and
     * redraws the playback UI. onStop nulls the receiver fields, so every start registers them
     * again.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if ((! audioBound) && (! audioBinding)) {
            audioBinding = true;
            Intent intent = new Intent("com.ixlevan.usaflorida.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (! cacheBound) {
            // bindService's result is stored, so a refused bind leaves cacheBound false and is
            // tried again on the next start.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.ixlevan.usaflorida.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.ixlevan.usaflorida.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.ixlevan.usaflorida.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.ixlevan.usaflorida.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.ixlevan.usaflorida.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(
                        audioServiceReceiver, audioFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.ixlevan.usaflorida.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.ixlevan.usaflorida.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(
                        setRingtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.ixlevan.usaflorida.Radio97955.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.ixlevan.usaflorida.Radio97955.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.ixlevan.usaflorida.Radio97955.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.ixlevan.usaflorida.Radio97955.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.ixlevan.usaflorida.Radio97955.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(
                        playlistManagerReceiver, playlistFilter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Reverses onStart: saves an expandable playlist, cancels cache sync, unbinds both services,
     * unregisters the receivers and stops the time updates.
     */
    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is written out before leaving unless the manager is saving.
        if (playlistExpandable && ! Radio97955_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        cancelSync();

        // A binding still pending is unbound too, since bindService has already been called.
        if (audioBound || audioBinding) {
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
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

        // The progress updates and the blinking stop; onServiceConnected starts them again.
        stopBlinking();
        if (currentTimeView != null)
            currentTimeView.removeCallbacks(progressUpdater);

        // The cached views are looked up again later; a null title view also makes
        // updatePlaybackUi rewrite the title.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * A background of -1 means no swatch, so only the foreground colors are applied.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Cancels the running reconciliation; its loop checks isCancelled on each pass, and the list
     * redraw is skipped.
     */
    private void cancelSync() {
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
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
     * Handles playlist manager broadcasts: LOADED and EXPANDED adopt the manager's playlist,
     * NOT_LOADED falls back to expanding from resources, and an expansion error hides the refresh
     * action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlevan.usaflorida.Radio97955.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Compute this before the playlist field is replaced below, because isSameAs
                // has to compare the service's playlist with the one shown until now. The service
                // is updated only when it has no playlist or is already playing this one; a
                // service playing another playlist is left alone.
                boolean updateAudioService = !((audioService == null)
                        || ((audioService.getPlaylist() != null)
                        && !audioService.getPlaylist().isSameAs(playlist)));

                // Repeat resets to OFF on every adoption, and shuffle comes from
                // getPlaylistShuffleMode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
                Playlist p = Radio97955_PlaylistManager.getCurrentPlaylist();

                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service's state is copied into the new playlist before the list is
                    // rebuilt, so the adapter shows the right current track.
                    updateFromServicePlaylist(playlist);
                    refreshPlaylistView();
                    // A loaded playlist is saved again right away through the manager.
                    savePlaylist();
                    if (updateAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // Redraws the controls and restarts the blinking if the service is paused on
                    // this playlist.
                    updatePlaybackUi();
                    if (audioService != null
                            && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused)
                        startBlinking();
                }
            } else if ("com.ixlevan.usaflorida.Radio97955.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is built from the resource arrays instead.
                expandPlaylist();
            } else if ("com.ixlevan.usaflorida.Radio97955.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same test as for LOADED; no save follows here, since expandPlaylist asks the
                // manager to save after expanding.
                boolean updateAudioService = !((audioService == null)
                        || ((audioService.getPlaylist() != null)
                        && !audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
                Playlist p = Radio97955_PlaylistManager.getCurrentPlaylist();

                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateFromServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (updateAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Expansion is finished, so the refresh action collapses.
                hideRefreshAction();
            } else if ("com.ixlevan.usaflorida.Radio97955.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ixlevan.usaflorida.Radio97955.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.ixlevan.usaflorida.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name the enum lacks;
                    // only ERROR_EXPANDING causes any action.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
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
     * Reacts to playback broadcasts only while the service plays this playlist. State changes
     * update the title, time, buttons and blinking, then restart the cache reconciliation and
     * redraw the list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (! isPlayingThisPlaylist())
                return;

            if ("com.ixlevan.usaflorida.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.ixlevan.usaflorida.extra.STATE");
                intent.getIntExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 0);

                // valueOf throws when the STATE extra is missing or names no known state.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the pause button at once and zeroes the time before playback
                    // really starts.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped blanks the title unless it already shows the no_track text.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null &&
                                ! statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows the play button and blinks the time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // A sync already running is cancelled before the new one starts, so the older run
                // stops at its next check and skips its redraw.
                if (audioCacheService != null) {
                    cancelSync();
                    cacheTask = new CacheSyncTask();
                    cacheTask.activity = Radio97955.this;
                    cacheTask.execute();
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.ixlevan.usaflorida.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0; it goes to the seek bar if one was found
                    // and always to the time text.
                    int position = intent.getIntExtra("com.ixlevan.usaflorida.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.ixlevan.usaflorida.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.ixlevan.usaflorida.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes no_track. A non-empty one is blanked while the service is
                // stopped and the title is not no_track, matching the Stopped case above.
                String text = intent.getStringExtra("com.ixlevan.usaflorida.extra.NOW_PLAYING_TEXT");
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else {
                    if ((audioService != null)
                            && (audioService.getState() == AudioService.PlaybackState.Stopped)
                            && (statusText != null)
                            && ! statusText.equals(getString(
                                    R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.ixlevan.usaflorida.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.ixlevan.usaflorida.broadcast.ERROR".equals(action)) {
                // The error message replaces the title; a missing message changes nothing.
                String errMsg = intent.getStringExtra("com.ixlevan.usaflorida.extra.ERROR_MESSAGE");
                if (errMsg != null) {
                    setTrackTitle(errMsg);
                }
            }
        }
    }

    /**
     * Reconciles cache entries with the playlist off the main thread; activity must be set before
     * execute. It returns whether any entry changed, and onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio97955 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean result = false;
            // The activity's playlist and service are read once into locals at the start.
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;

            if ((playlist != null) && (activity.audioCacheService != null)) {
                // Read once per run, so a change in whether downloads are allowed takes effect on
                // the next run.
                boolean downloadAllowed = NetworkState.isDownloadAllowed();

                if (audioService != null) {
                    boolean thisPlaylist =
                            playlist.isSameAs(audioService.getPlaylist());
                    AudioItem currentItem;
                    // When another playlist is playing, AudioItem.empty() is the comparison target
                    // for the current track.
                    if (thisPlaylist) {
                        currentItem = audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    int count = playlist.size();
                    // isCancelled is checked on each pass, so cancelSync ends the loop early.
                    for (int i = 0; (i < count) && !isCancelled(); ++i) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String trackUrl = audioItem.uri;
                            boolean currentTrack = audioItem.isSameAs(currentItem);
                            if (activity.audioCacheService.isLoaded(trackUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackUrl);
                                // A saved item keeps its flag only when its file exists. A
                                // downloaded item becomes saved under the same test, or returns
                                // to NONE otherwise.
                                if (cacheItem.pinned) {
                                    boolean cached = activity.isCachedFileAvailable(cacheItem.fileName);

                                    if (! cached) {
                                        activity.audioCacheService.setEntryFlag(trackUrl, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cached = activity.isCachedFileAvailable(cacheItem.fileName);

                                    if (cached) {
                                        activity.audioCacheService.setEntryFlag(trackUrl, true);
                                    } else {
                                        activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloads start only while downloading is allowed, and only
                                // for cacheable, non-live items.
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (! thisPlaylist || ! currentTrack)) {
                                    // A row still marked playing or streaming that is no longer
                                    // the service's current track is set to STOPPED.
                                    activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }

                            // The current track's entry then follows the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused; a stopped service leaves
                            // it as it is.
                            if (thisPlaylist && currentTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.PLAYING);
                                    }
                                    result = true;
                                } else if (audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service, only the saved and downloaded flags are reconciled;
                    // play states are left as they are.
                    int count = playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); ++i) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String trackUrl = audioItem.uri;
                            if (activity.audioCacheService.isLoaded(trackUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackUrl);
                                if (cacheItem.pinned) {
                                    boolean cached = activity.isCachedFileAvailable(cacheItem.fileName);

                                    if (! cached) {
                                        activity.audioCacheService.setEntryFlag(trackUrl, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cached = activity.isCachedFileAvailable(cacheItem.fileName);

                                    if (cached) {
                                        activity.audioCacheService.setEntryFlag(trackUrl, true);
                                    } else {
                                        activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(result);
        }

        /**
         * Redraws only for a run that finished uncancelled and changed something.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            if (! isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

    }

}

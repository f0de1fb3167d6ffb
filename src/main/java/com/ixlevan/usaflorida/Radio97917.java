/*
 * Runs a radio station list screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * sends play, pause, stop, next and previous requests to a bound AudioService as action intents.
 * onStart binds AudioService and AudioCacheService and registers three local broadcast receivers,
 * and onStop undoes each of these, so the service fields and receivers are live only between those
 * two calls. Service state changes, playlist manager results and CacheSyncTask checks come back as
 * broadcasts or callbacks that refresh the title, time text, play/pause buttons and list rows.
 * Context menu actions set system sounds after permission checks, share now-playing text, manage
 * cached downloads, and fetch track info that is shown in two managed dialogs.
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
 * Implements the list's click and context menu callbacks itself; updatePlaylistAdapter passes this
 * activity to PlaylistAdapter as context, click listener and context menu listener.
 */
public class Radio97917 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    //
    // Static fields
    //

    private static boolean enabled = true;

    // Decides whether the parent activity can be reached
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    //
    // Private fields
    //

    private AudioService audioService;
    /**
     * Non-null exactly while registered with localBroadcastManager: onStart creates and registers
     * it, and onStop unregisters it and sets it back to null, so a second onStart registers a
     * fresh one.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Holds the result of bindService for the cache service and is set again when cacheConnection
     * connects; onStop unbinds only while it is true, and a failed bind leaves it false so the
     * next onStart tries again.
     */
    private boolean cacheServiceBound;
    /**
     * Set when cacheConnection connects and cleared on disconnect. Every user checks it for null,
     * and the download, delete and auto-download menu actions fall back to starting
     * AudioCacheService with an intent when it is missing.
     */
    private AudioCacheService audioCacheService;
    /**
     * Looked up only in the Stopped branch of AudioServiceReceiver and cleared in onStop, so until
     * a Stopped state arrives progressUpdater and the position broadcast take their branch without
     * a seek bar.
     */
    private SeekBar seekBar;
    /**
     * Tint for the control bar's icons and texts; applyThemeColors replaces this starting value
     * with the toolbar theme's text color or a swatch color.
     */
    private int themeColor = -536870913;
    /**
     * serviceBinding is set when bindService is called and serviceBound when playerConnection
     * connects; onStart skips binding while either is true, and onStop unbinds when either is true
     * and then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Both receivers follow the audioServiceReceiver pattern: non-null only between registration
     * in onStart and unregistration in onStop.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Last text given to setTrackTitle. It is saved in the instance state so onCreate can show it
     * again, and it is compared with the no_track string to decide whether a stop or a new title
     * blanks the title view.
     */
    private String statusText;
    /**
     * The transport buttons are looked up lazily, in onCreate and again in updatePlayPauseButtons
     * when still null, so a missing button is tolerated everywhere.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Found lazily by setCurrentTimeText. It also carries progressUpdater's delayed posts from
     * syncPlayerState, which is why onStop removes callbacks from this view.
     */
    private TextView currentTimeView;
    /**
     * Setting this to null forces a title refresh: syncPlayerState rewrites the title only while
     * it is null, and setTrackTitle then looks the view up again. playTrack and onStop clear it.
     */
    private TextView trackTitleView;
    /**
     * The list shown on screen. When the service already holds the same list, the activity adopts
     * the service's instance, so the current index and playback state the service changes also
     * show in the rows.
     */
    private Playlist playlist;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it from
     * task callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Receives the AudioService through ServiceBinder, syncs the controls, hands over or adopts
     * the playlist, and performs any pending auto-play once.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is the app's ServiceBinder, whose serviceRef reference gives the
            // AudioService instance; audioService is checked for null before use below.
            ServiceBinder playerBinder = (ServiceBinder)binder;
            audioService = (AudioService)playerBinder.serviceRef.get();
            serviceBound = true;

            // Update our UI from the service's state
            syncPlayerState();

            // If this list is already paused in the service, the time display starts blinking at
            // once, as a Paused broadcast would make it do.
            if (audioService != null
                && isPlayingThisPlaylist()
                && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (timeBlinker != null) {
                    timeBlinker.start();
                }
            }

            // An empty service takes this playlist with auto-play off. If the service already
            // holds the same list, the activity switches to the service's instance so both share
            // one current index, and the adapter is pointed at that instance.
            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();

                if (svcPlaylist == null || svcPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(svcPlaylist)) {
                    playlist = svcPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    // Update the UI for the playing status
                    PlaylistAdapter adapter =
                        (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(svcPlaylist);
                    }
                }

                // A requested track wins over the generic first-track auto-play. Both are reset
                // after one attempt, so rebinding later does not restart playback. As in
                // updatePlaylistAdapter, it starts only when the service is stopped, or paused on
                // a different playlist.
                boolean canAutoPlay = audioService.isStopped()
                    || (audioService.isPaused() && !playlist.isSameAs(svcPlaylist));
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
        public void onServiceDisconnected(ComponentName className) {
            // The receivers stay registered, but isPlayingThisPlaylist now returns false, so
            // AudioServiceReceiver ignores service broadcasts until the service binds again.
            serviceBound = false;
            audioService = null;
        }
    };

    /**
     * Gives the list adapter the cache service so rows can show download state, and starts a
     * background load of the cache data.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder cacheBinder = (ServiceBinder)binder;
            audioCacheService = (AudioCacheService)cacheBinder.serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");

            // Get the info for whatever is in the cache already
            audioCacheService.loadInBackground("Radio97917_cache.dat");

            // An adapter that already exists gets the service here; an adapter created later gets
            // it in updatePlaylistAdapter, so both orders of playlist load and cache bind end the
            // same way.
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService(audioCacheService);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            audioCacheService = null;
            // cacheServiceBound is left as it was, so onStop still calls unbindService for this
            // connection.
            cacheLoadState = null;
        }
    };

    // Blinks the time display while playback is paused
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Visibility is applied before timeVisible flips, so successive runs alternate
            // between shown and hidden.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible
                    ? View.VISIBLE : View.INVISIBLE);

                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * At most one check runs at a time: each STATE_CHANGED broadcast cancels the running task
     * before starting a new one, and onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated in onCreateDialog for the track info dialog and filled in onPrepareDialog;
     * onSaveInstanceState reads the scroll position of its scroll view.
     */
    private View trackInfoView;

    /**
     * Scroll offset of the track info dialog. It is saved while the dialog shows, reset to 0 when
     * fresh info arrives, and reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * The trackInfo strings are filled by setTrackInfo and saved in the instance state;
     * onPrepareDialog hides the heading, line and text of any section whose string is null or
     * empty.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    /**
     * Status and listener lines built by setTrackInfo from stream metadata, or empty when no
     * metadata was found.
     */
    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * Item whose track info is being fetched. A non-null value means the fetch is in progress,
     * which onCreate counts as track info being in use; it is saved as a Parcelable across
     * recreation.
     */
    AudioItem pendingItem;

    /**
     * The running info task; it is cancelled when the fetch dialog is cancelled or the activity is
     * destroyed, and cleared by showTrackInfo when results arrive.
     */
    TrackInfoTask pendingTask;

    /**
     * URL of the last stream whose info fetch failed; isNewBadHtml compares against it so the same
     * failing URL is not fetched again. Being volatile, a write from any thread is seen by the UI
     * thread.
     */
    volatile String lastBadUrl;

    /**
     * True when the track resource arrays describe a list that the playlist manager must expand;
     * then loading, refreshing and saving all go through that service, and the refresh menu item
     * is kept.
     */
    private boolean playlistExpandable;

    /**
     * True only for a fresh launch that did not come from a notification; the first chance after
     * binding or loading plays track 0 when nothing else is playing, and then the flag is cleared.
     */
    private boolean autoPlayPending;

    private boolean retainingInstance;

    /**
     * Set in onCreate. playTrack, onClick and the receivers use it without a null check, so they
     * depend on onCreate having run first.
     */
    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * The refresh menu item, or null before the menu is built or when the refresh action was
     * removed from it.
     */
    private MenuItem refreshItem;

    /**
     * Remembers a progress request made before the refresh item existed; onCreateOptionsMenu
     * replays it, and it is saved across recreation under the StartProgressWhenActionReady key.
     */
    private boolean refreshProgressShown;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Keeps the refresh item in the options menu; onCreate sets it whenever the playlist is
     * expandable.
     */
    private boolean needRefreshAction;

    /**
     * True while the track info dialog is shown; the dialog's OK and cancel handlers clear it, and
     * onCreate uses it to pick the playlist's max age.
     */
    boolean showingTrackInfo;

    private CacheLoadState cacheLoadState;

    /**
     * Copies the service position to the seek bar and time text once, then reposts itself after
     * 1000 ms while the service is playing, so the chain ends by itself after playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null)
                return;

            if (seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 is shown as 0:00 rather than formatted.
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
    };

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    //
    // Inherited methods
    //

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored, so a row without a valid adapter position does nothing.
        if (position < 0)
            return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each added item uses its group id as the action and its item id as the row, which
        // onContextItemSelected decodes. An invalid row gets no items at all.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            // Track info is offered only for a row with an item; otherwise the header falls back
            // to the generic menu title.
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone option also needs a device with telephony, as reported by hasTelephony.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0,
                    R.string.audio_context_menu_ringtone);
            }

            if (notificationSoundEnabled) {
                menu.add(2, position, 0,
                    R.string.audio_context_menu_notification_sound);
            }

            if (alarmSoundEnabled) {
                menu.add(3, position, 0,
                    R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0,
                    R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the playlist row and the group id carries the action, as set in
        // onCreateItemContextMenu. An id of -1 is not ours and goes to super.
        int position = item.getItemId();
        if (position != -1) {
            int menuGroup = item.getGroupId();
            boolean refreshList = false;
            // Groups 1 to 3 set a system sound. With WRITE_SETTINGS allowed they go straight to
            // setSystemSoundWithPermission; otherwise requestWriteSettingsPermission asks the
            // user, and onActivityResult retries with the stored type and row.
            switch (menuGroup) {
                case 1: {
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setSystemSoundWithPermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                }

                case 2: {
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            setSystemSoundWithPermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                }

                case 3: {
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            setSystemSoundWithPermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                }

                // Shares the row's now-playing text as plain text through the system chooser; a
                // missing playlist or item shows an error toast and nothing is sent.
                case 4: {
                    if (shareEnabled) {
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);

                            if (audioItem != null) {
                                String text = getNowPlayingText(audioItem);
                                // An empty now-playing text falls back to "listening to" plus the
                                // station name for stationId.
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to,
                                        StationNames.getName(this, stationId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }

                // Only records the item and shows the progress dialog; onPrepareDialog for that
                // dialog starts the actual fetch.
                case 6: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            // Show the "Getting track info..." dialog, which
                            // starts fetching the track info.
                            pendingItem = audioItem;
                            showDialog(CONTEXT_MENU_DIALOG_GET_TRACK_INFO);
                        }
                    }
                    break;
                }

                // Downloads a remote, non-live track and plays it when done: the PLAY intent is
                // wrapped in a PendingIntent and handed to the cache service, either directly or
                // through a DOWNLOAD intent when the service is not bound.
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null && audioItem.isRemote()
                            && !audioItem.type.isLiveStream()) {
                            // A fresh request code keeps this PendingIntent from matching, and so
                            // reusing, one created for an earlier download.
                            int autoDownloadRequestCode = IdGenerator.next();

                            Playlist list = playlist;
                            String titleForNotification = audioItem.title;
                            Intent playIntent =
                                new Intent("com.ixlevan.usaflorida.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.ixlevan.usaflorida.extra.TRACK_INDEX",
                                    position);
                            // Player type 3 and the playlist id and manager prefix let the service
                            // find and play this list even if the activity is gone by then.
                            playIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 3);
                            if (list != null) {
                                playIntent.putExtra(
                                        "com.ixlevan.usaflorida.extra.PLAYLIST_ID", list.id);
                            }
                            playIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio97917_PlaylistManager.actionPrefix());

                            if (titleForNotification != null && !titleForNotification.isEmpty()) {
                                playIntent.putExtra("com.ixlevan.usaflorida.extra.TITLE",
                                        titleForNotification);
                            }

                            // Send along the intent we can use to load the playlist
                            // in case the player starts us while the playlist is not loaded
                            Intent refreshIntent = Radio97917_PlaylistManager.createLoadIntent(this,
                                    "Radio97917_playlist.json");

                            PendingIntent pendingRefreshIntent =
                                PendingIntent.getService(this, IdGenerator.next(),
                                    refreshIntent, 0);

                            playIntent.putExtra(
                                "com.ixlevan.usaflorida.extra.PLAYLIST_LOAD_INTENT",
                                pendingRefreshIntent);

                            PendingIntent playPendingIntent =
                                PendingIntent.getService(this, autoDownloadRequestCode,
                                    playIntent, 0);

                            // A null PendingIntent is reported with a toast and no download
                            // starts.
                            if (playPendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri,
                                        false, true, playPendingIntent);
                                } else {
                                    Intent i = new Intent(
                                        "com.ixlevan.usaflorida.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                    i.putExtra("com.ixlevan.usaflorida.extra.FROM_URI",
                                        audioItem.uri);
                                    i.putExtra("com.ixlevan.usaflorida.extra.AUTOPLAY", true);
                                    i.putExtra("com.ixlevan.usaflorida.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);

                                    startService(i);
                                }

                                // The event name and title are computed for analytics here, as
                                // after other play requests.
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

                // Same download as group 11 but without auto-play; the cache service is called
                // directly when bound, otherwise started with AUTOPLAY false.
                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null && audioItem.isRemote()
                            && !audioItem.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                Intent i = new Intent(
                                    "com.ixlevan.usaflorida.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                                i.putExtra("com.ixlevan.usaflorida.extra.FROM_URI",
                                    audioItem.uri);
                                i.putExtra("com.ixlevan.usaflorida.extra.AUTOPLAY", false);

                                startService(i);
                            } else {
                                audioCacheService.download(audioItem.uri);
                            }
                        }
                    }
                    break;
                }

                // Cancelling needs a bound cache service; without one this does nothing.
                case 13: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }

                // Both groups simply play the row, like a tap on it.
                case 14:
                case 15: {
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                // Pause, and stop in group 17, act only when the row is the current track of the
                // list the service holds; auto-play is turned off first.
                case 16: {
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            startService(new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass()));
                        }
                    }
                    break;
                }

                case 17: {
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            startService(new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass()));
                        }
                    }
                    break;
                }

                // Writes 0 into the row's cache entry int. On the service's current track it also
                // resets the service; the rows are redrawn only when something changed, which
                // needs the cache service in the second branch.
                case 18: {
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.reset();
                            if (audioCacheService != null) {
                                audioCacheService.setEntryInt(
                                    playlist.getUri(position), 0);
                            }
                            refreshList = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setEntryInt(
                                    playlist.getUri(position), 0);
                                refreshList = true;
                            }
                        }

                        if (refreshList) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                // Deletes the row's cached entry, through the bound cache service or a DELETE
                // intent to AudioCacheService.
                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteEntry(audioItem.uri);
                            } else {
                                Intent i = new Intent(
                                    "com.ixlevan.usaflorida.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                                i.putExtra("com.ixlevan.usaflorida.extra.FROM_URI",
                                    audioItem.uri);

                                startService(i);
                            }
                        }
                    }
                    break;
                }

                // Unknown groups go to the base class; every known group consumes the event even
                // when its checks made it do nothing.
                default: {
                    return super.onContextItemSelected(item);
                }
            }

            // Consume the event
            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio97917_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves the track info dialog state, the refresh flags and the status text; onCreate reads the
     * same keys back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // pendingItem is stored only when a fetch is running, so onCreate's getParcelable returns
        // null otherwise.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The live scroll offset is read only while the dialog shows, so the saved value matches
        // what the user sees; otherwise the last stored offset is saved.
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
        outState.putBoolean("StartProgressWhenActionReady", refreshProgressShown);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // The content ad is reloaded into the same container that onCreate filled.
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * A primary color of -1 means no swatch color, so only the text color is applied; otherwise
     * the control bar also takes the primary color.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout controlLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    /**
     * Builds the controls, restores saved state, decides whether to auto-play, and gets a playlist
     * either built at once from resource arrays or loaded through the playlist manager.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio97917_activity_title);

        // The control bar is a ViewStub swapped for the radio_controls layout; with NO_ID the
        // inflated root keeps the id set in its own layout.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are null on a new activity, so each is looked up once and routed to onClick
        // when present.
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

        // Fixed size lets the RecyclerView skip relayout of itself when the adapter's contents
        // change.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means no station name is set yet. The value picks the station name used in share
        // texts.
        if (stationId == -1) {
            stationId = StationNames.getDefaultId(this);
        }

        // True when the track info dialog was showing or being fetched
        boolean trackInfoActive;
        if (savedInstanceState != null) {
            trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoActive;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending fetch also counts, so the playlist load below is asked for max age 0
            // instead of one day.
            if (pendingItem != null) {
                trackInfoActive = true;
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
            refreshProgressShown = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoActive = false;
        }

        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            // -1 means no track was requested by the launch intent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Auto-play applies only to a fresh start not opened from a notification; otherwise a
        // requested track is dropped too. Example: a restart after rotation has saved state, so
        // autoPlayPending is false and autoPlayTrack becomes -1.
        autoPlayPending = savedInstanceState == null && !fromNotification;
        if (!autoPlayPending) {
            autoPlayTrack = -1;
        }

        // When the manager is already loading or expanding, the result arrives later through
        // PlaylistManagerReceiver; otherwise expandable lists are loaded and plain ones are built
        // here at once.
        if (!Radio97917_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio97917_track_types,
                    R.array.Radio97917_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: a cold start passes 86400000 ms, one day, as the maximum age of the
                // saved list; with track info showing or being fetched, 0 is passed instead.
                loadPlaylist(!showingTrackInfo && !trackInfoActive ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // The cache key, modes and ownerClassName match those in expandPlaylist, so both
                // builders describe the same list.
                builder.path = "Radio97917/radio_playlist_4";
                Playlist.PlaylistExpander trackBuilder = builder.addTracks(this, R.array.Radio97917_track_files,
                        R.array.Radio97917_track_titles,
                        R.array.Radio97917_track_descriptions,
                        R.array.Radio97917_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getPlaylistMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();
                updatePlaylistAdapter();
            }
        } else {
            // A recreated activity already restored both flags from saved state, so they are
            // worked out only on a fresh start.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio97917_track_types, R.array.Radio97917_track_files);
            }
            // Shows progress only for an expansion, not for a plain load in progress.
            if (Radio97917_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // The volume keys adjust media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            rotation = defaultDisplay.getRotation();
        }

        // -1 makes applyThemeColors take the text color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Transport buttons need a bound service; previous and next fall back to moving this list's
     * own index when the service holds another list or none.
     */
    @Override
    public void onClick(View view) {
        if (view == null)
            return;

        int id = view.getId();
        if (id == R.id.play) {
            // Play hands this list to the service and asks for its current index, or 0 with no
            // list.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
                intent.putExtra("com.ixlevan.usaflorida.extra.TRACK_INDEX",
                    playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this,
                    audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this,
                    audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service holds this list it changes the track itself; otherwise only the
            // highlighted index moves and the rows are redrawn.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this,
                    audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this,
                    audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE, based on the playlist's current mode.
            if ((playlist != null ? playlist.shuffleMode : getPlaylistMode()) == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing list or mode
            // counts as OFF, so the first tap gives ONE_TRACK.
            Playlist.RepeatMode repeatMode =
                (playlist != null && playlist.repeatMode != null)
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
     * Example: title T, album A, artist R and year Y give "T (A, R, Y)", then a space and the URL
     * if the item has one. Missing parts are skipped with their commas. Without a title, only the
     * URL is used. A non-empty result is wrapped in the listening_to string; an empty one is
     * returned as it is.
     */
    private String getNowPlayingText(AudioItem item) {
        String text = "";

        if (item != null && item.title != null && item.title.length() > 0) {
            text = item.title;
            String album = item.album;
            String artist = item.artist;
            String year = item.year;

            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);

            if (hasAlbum || hasArtist || hasYear) {
                text += " (";

                if (hasAlbum) {
                    text += album;
                    if (hasArtist) {
                        text += ", " + artist;
                    }
                    if (hasYear) {
                        text += ", " + year;
                    }
                } else if (hasArtist) {
                    text += artist;
                    if (hasYear) {
                        text += ", " + year;
                    }
                } else if (hasYear) {
                    text += year;
                }

                text += ")";
            }

            // With a title, the URI is appended only for remote items; without a title, the URI is
            // used whatever the item's kind.
            if (item.isRemote()) {
                if (text.length() > 0) {
                    text += " ";
                }

                text += item.uri;
            }
        } else {
            if (item != null && item.uri != null && item.uri.length() > 0) {
                text = item.uri;
            }
        }

        // Only non-empty text is wrapped, so callers can test for length 0 and use their own
        // fallback.
        if (text.length() > 0) {
            text = getString(R.string.listening_to, text);
        }

        return text;
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int resId = -1;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone; break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound; break;
            }
            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound; break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        String text = getString(resId);

        return text;
    }

    private static String getEventName() {
        // Lower-casing the activity type gives radio_event.
        String eventName = "Radio".toLowerCase() + "_event";
        return eventName;
    }

    /**
     * Stores a builder's list with no tracks added, this screen's path and its modes in the
     * manager, then asks the manager to expand the track arrays into it and save the result.
     * Progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent refreshIntent =
            new Intent("com.ixlevan.usaflorida.Radio97917.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio97917_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        // Path, source, modes and owner match the builder in onCreate, so a built and an expanded
        // list describe the same playlist.
        builder.path = "Radio97917/radio_playlist_4";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();

        // The base list is handed to the manager before the EXPAND intent is started.
        Radio97917_PlaylistManager.setLoadedPlaylist(builder.build());

        refreshIntent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio97917_track_files);
        refreshIntent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio97917_track_titles);
        refreshIntent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio97917_track_descriptions);
        refreshIntent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio97917_track_types);
        refreshIntent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME",
                "Radio97917_playlist.json");
        refreshIntent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(refreshIntent);

        showRefreshProgress();
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then restores the saved
     * scroll row and, with a bound service, runs any pending auto-play.
     */
    private void updatePlaylistAdapter() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            // The adapter gets whatever cache service is bound now, possibly null; cacheConnection
            // sets it later if the service connects after this.
            recyclerView.setAdapter(new PlaylistAdapter(
                this, this, this, playlist,
                R.layout.audio_list_row_radio97917));
            ((PlaylistAdapter)recyclerView.getAdapter()).setCacheService(audioCacheService);
        } else {
            // Refresh the existing adapter with the current playlist
            // instead of replacing it.
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if (playlist != null) {
            // Without a bound service the request stays pending and playerConnection handles it
            // when the service connects.
            if (audioService != null) {
                // Same rule as in playerConnection: playback starts only when the service is
                // stopped, or paused on another list. Example: the service is paused on this same
                // list, so nothing plays, but the request is still cleared.
                if (autoPlayTrack >= 0) {
                    boolean playlistsSame =
                        playlist.isSameAs(audioService.getPlaylist());

                    if (audioService.isStopped()
                            || (audioService.isPaused() && !playlistsSame)) {
                        playTrack(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                } else if (autoPlayPending) {
                    boolean playlistsSame =
                        playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !playlistsSame)) {
                        playTrack(0);
                    }
                } else {
                    // Nothing was requested, so the flag clearing below is skipped.
                    return;
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON list if it is no older than
     * maxAgeMillisecs; the outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, the
     * second leading to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent loadIntent =
            new Intent("com.ixlevan.usaflorida.Radio97917.PlaylistManager.action.LOAD", null, this,
                Radio97917_PlaylistManager.class);

        loadIntent.putExtra(
            "com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME",
            "Radio97917_playlist.json");
        loadIntent.putExtra(
            "com.ixlevan.usaflorida.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);

        startService(loadIntent);
    }

    /**
     * Private preferences under REG_KEY_PREFERENCES, where setRepeatMode and setShuffleMode store
     * the chosen modes.
     */
    private SharedPreferences getAppPreferences() {
        SharedPreferences prefs =
            getSharedPreferences(REG_KEY_PREFERENCES, Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * Second stage after WRITE_SETTINGS: checks the storage permission and asks for it when
     * missing, using the sound type as request code; with it granted, the sound is set and the
     * pending type and row are cleared.
     */
    private void setSystemSoundWithPermission(int type, int position) {
        // Stored first so the dialog and permission callbacks know which sound and row to set.
        permissionType = type;
        permissionPosition = position;

        // Writing the sound file needs the external storage permission
        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {

            if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            } else {
                // Explain why we want this permission
                showConfirmDialog(getString(
                    R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The stored permissionType is used as request code, which
                                    // onRequestPermissionsResult maps back to a sound type.
                                    ActivityCompat.requestPermissions(Radio97917.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    permissionType = -1;
                                    permissionPosition = -1;
                                    break;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            permissionType = -1;
                            permissionPosition = -1;
                        }
                    });
            }
        } else {
            // We have permission, so set the ringtone or notification sound or alarm sound
            switch (type) {
                // Types 1, 2 and 3 match the context menu groups and map to the RingtoneManager
                // ringtone, notification and alarm types.
                case 1: {
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            // We have handled the permission
            permissionType = -1;
            permissionPosition = -1;
        }
    }

    /**
     * False without a service or a playlist; otherwise whether the service holds the same list by
     * isSameAs, whether or not it is actually playing.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService == null)
            return false;

        if (playlist == null)
            return false;

        Playlist svcPlaylist = audioService.getPlaylist();

        return (playlist.isSameAs(svcPlaylist));
    }

    /**
     * Gives the shuffle mode for new playlists and for the toggle's fallback; with the value set
     * at the start, the result is SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode orderMode = Playlist.ShuffleMode.SEQUENTIAL;

        if (orderMode == null) {
            if (playlist != null) {
                orderMode = playlist.shuffleMode;
            } else if (audioService != null) {
                orderMode = audioService.getShuffleMode();
            } else {
                orderMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return orderMode;
    }

    /**
     * Explains the need, then opens the system screen for changing settings for this package;
     * onActivityResult with PERMISSION_RESULT retries with the stored type and row, and cancel or
     * the negative button clears them.
     */
    private void requestWriteSettingsPermission(
        final int type, int position) {
        permissionType = type;
        permissionPosition = position;

        // Explain why we want this permission
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent =
                                new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.ixlevan.usaflorida"));
                            startActivityForResult(intent, PERMISSION_RESULT);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            permissionType = -1;
                            permissionPosition = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    permissionType = -1;
                    permissionPosition = -1;
                }
            });
    }

    /**
     * -1 takes the text color from the toolbar theme when its attribute resolves to a nonzero
     * resource; any other value is used as given. The accent color is derived from it, then the
     * play, pause and stop icons and the title and time texts are tinted.
     */
    private void applyThemeColors(int swatchHex) {
        if (swatchHex == -1) {
            int themeAttribute = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeAttribute != 0) {
                themeColor = ThemeUtils.getTextColor(
                    ThemeUtils.getThemedContext(this, themeAttribute));
            }
        } else {
            themeColor = swatchHex;
        }

        toolbarThemeColor = themeColor;
        int themeAttribute = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeAttribute != 0) {
            toolbarThemeColor = ThemeUtils.getAccentColor(
                ThemeUtils.getThemedContext(this, themeAttribute), themeColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            // SRC_IN replaces the icon's colors with themeColor while keeping its shape.
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(themeColor);
        }

        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Checks storage, row, live stream and telephony in turn and passes the item, the playlist
     * folder and the type to SetRingtoneService; each failed check shows its own toast instead.
     */
    private void setRingtone(int position, int type) {
        // Can't do this if there is no external storage. Tell the user.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = null;

            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }

            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                } else {
                    // Only the ringtone needs telephony; notification and alarm sounds are allowed
                    // on devices without it.
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent =
                            new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.ixlevan.usaflorida.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.ixlevan.usaflorida.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                        intent.putExtra("com.ixlevan.usaflorida.SetRingtoneService.RINGTONE_TYPE",
                            type);

                        startService(intent);
                    }
                }
            } else {
                Toast.makeText(this,
                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A missing TelephonyManager counts as having telephony; only a phone type of PHONE_TYPE_NONE
     * gives false.
     */
    private boolean hasTelephony() {
        TelephonyManager telMgr =
            (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);

        // Do we have telephony at all?
        boolean res = (telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);

        return res;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Before Android 6.0 no runtime grant exists for writing settings, so true is returned.
     */
    private boolean canWriteSettings() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            return (Settings.System.canWrite(this));
        }else{
            return true;
        }
    }

    /**
     * Back from the system settings screen: with the grant, the stored request is retried if both
     * type and row are still set; without it, both are cleared. The base class always sees the
     * result too.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PERMISSION_RESULT) {
            if (canWriteSettings()) {
                // We have permission, so try again whatever we were doing
                if (permissionType != -1 && permissionPosition != -1) {
                    setSystemSoundWithPermission(permissionType, permissionPosition);
                }
            } else {
                permissionType = -1;
                permissionPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
        String[] permissions, int[] grantResults) {
        // The request code is the menu's sound type (1 ringtone, 2 notification, 3 alarm)
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Cleared after every result, granted or not, so a later callback cannot reuse an old
        // request.
        permissionType = -1;
        permissionPosition = -1;
    }

    /**
     * Builds the two managed dialogs: an indeterminate progress dialog shown while info is
     * fetched, and the track info dialog, whose view is kept in trackInfoView.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case CONTEXT_MENU_DIALOG_GET_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog  = progressDialog;
                progressDialog.setMessage(
                    getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the task and removes the dialog, so the next showDialog
                        // builds a fresh one and onPrepareDialog starts a new fetch.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(CONTEXT_MENU_DIALOG_GET_TRACK_INFO);
                        }
                    }
                });

                break;
            }

            case CONTEXT_MENU_DIALOG_TRACK_INFO: {
                // Inflated without a parent because the dialog supplies its own frame.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        // Both exits clear the flag, so saved state and onPrepareDialog no longer
                        // treat the dialog as shown.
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

                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
            }
        }

        return dialog;
    }

    /**
     * Runs before each showing of a managed dialog: it fills the info dialog from the trackInfo
     * fields and, for the progress dialog, starts the fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case CONTEXT_MENU_DIALOG_TRACK_INFO: {
                // The title falls back to track_has_no_title; the artist, album, year, shoutcast
                // and description sections each show heading, line and text only when their field
                // is non-empty.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    boolean hasScrollableInfo = false;

                    if (textView != null) {
                        String text = (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title);
                        textView.setText(text);
                    }

                    View textHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View textLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (textHeading != null) {
                            textHeading.setVisibility(View.VISIBLE);
                        }
                        if (textLine != null) {
                            textLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (textHeading != null) {
                            textHeading.setVisibility(View.GONE);
                        }
                        if (textLine != null) {
                            textLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    textHeading = trackInfoView.findViewById(R.id.album_heading);
                    textLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (textHeading != null) {
                            textHeading.setVisibility(View.VISIBLE);
                        }
                        if (textLine != null) {
                            textLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (textHeading != null) {
                            textHeading.setVisibility(View.GONE);
                        }
                        if (textLine != null) {
                            textLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    textHeading = trackInfoView.findViewById(R.id.year_heading);
                    textLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (textHeading != null) {
                            textHeading.setVisibility(View.VISIBLE);
                        }
                        if (textLine != null) {
                            textLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (textHeading != null) {
                            textHeading.setVisibility(View.GONE);
                        }
                        if (textLine != null) {
                            textLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    textHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    textLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (textHeading != null) {
                            textHeading.setVisibility(View.VISIBLE);
                        }
                        if (textLine != null) {
                            textLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (textHeading != null) {
                            textHeading.setVisibility(View.GONE);
                        }
                        if (textLine != null) {
                            textLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    textHeading = trackInfoView.findViewById(R.id.description_heading);
                    textLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null
                            && trackInfoDescription.length() > 0) {
                        if (textHeading != null) {
                            textHeading.setVisibility(View.VISIBLE);
                        }
                        if (textLine != null) {
                            textLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // Only the description counts as scrollable, so the saved offset is
                            // reapplied only when it is shown.
                            hasScrollableInfo = true;
                        }
                    } else {
                        if (textHeading != null) {
                            textHeading.setVisibility(View.GONE);
                        }
                        if (textLine != null) {
                            textLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    if (hasScrollableInfo) {
                        final ScrollView scrollView =
                            (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // Posted so the scroll runs after layout has given the scroll view its
                            // content size.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }

                break;
            }

            // Preparing the progress dialog starts the fetch. A stream uses StreamInfoTask unless
            // its URL is the last one that failed. An asset uses AssetMetadataTask on a descriptor.
            // Anything else uses StreamMetadataTask.
            case CONTEXT_MENU_DIALOG_GET_TRACK_INFO: {
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            // Kept set while the task runs, so onSaveInstanceState stores it and
                            // the cancel handler can clear it.
                            this.pendingItem = item;

                            StreamInfoTask.DataListener listener = new Radio97917StreamInfoListener(this, item);

                            StreamInfoTask task = new StreamInfoTask(listener);
                            pendingTask = task;
                            task.execute(new String[]{item.uri});

                        } else {
                            // The last attempt for this URL failed, so don't
                            // make the network call again.
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        this.pendingItem = item;

                        TrackInfoCallback listener = new Radio97917TrackInfoCallback(this, item);

                        // Example: folder d and file t give the asset path d/t; a null or empty
                        // folder uses the file name alone.
                        if (item.isAsset()) {
                            AssetMetadataTask infoTask = new AssetMetadataTask(listener);
                            pendingTask = infoTask;
                            try {
                                String assetPath;
                                String filename = item.uri;
                                String folder = playlist != null ? playlist.folder : null;

                                if (folder != null && !"".equals(folder)) {
                                    assetPath = folder + "/" + filename;
                                } else {
                                    assetPath = filename;
                                }

                                AssetFileDescriptor assetInfo =
                                    getAssets().openFd(assetPath);

                                infoTask.execute(new AssetFileDescriptor[]{assetInfo});
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Radio97917ShowInfoRunnable(this, item));
                                }
                            }
                        } else {
                            StreamMetadataTask infoTask = new StreamMetadataTask(listener);
                            pendingTask = infoTask;
                            infoTask.execute(new String[]{item.uri});
                        }

                    }
                } else {
                    // With no item to fetch, Radio97917ErrorRunnable is posted.
                    if (handler != null) {
                        handler.post(new Radio97917ErrorRunnable(this));
                    }
                }

                break;
            }
        }
    }

    /**
     * Cancels any info fetch and drops the item and service reference, and stops the blinker,
     * before the base class tears down.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;
        timeBlinker.stop();

        super.onDestroy();
    }

    /**
     * Scrolls to the first fully visible row saved by savePlaylistState, or row 0; getPreferences
     * gives a file private to this activity class.
     */
    private void restoreScrollPosition() {
        SharedPreferences settings = getPreferences(MODE_PRIVATE);

        if (settings != null) {
            int firstPos = settings.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstPos);
            }
        }
    }

    /**
     * Called from onPause and before a refresh. Also records the playlist's playback state name
     * and current index.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstPos =
                layoutManager.findFirstCompletelyVisibleItemPosition();

            // Never save -1 as the list position
            if (firstPos == -1) {
                firstPos = 0;
            }

            SharedPreferences settings = getPreferences(MODE_PRIVATE);

            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();

                if (editor != null) {
                    editor.putInt("listIndex", firstPos);

                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes at once, so the values are stored before onPause returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * On return from the background an expandable list is refreshed from the manager: an EXPANDED
     * status expands again, a SAVED one reloads a list up to one day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status =
                Radio97917_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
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
     * Saves the list position on every pause so restoreScrollPosition can return to it.
     */
    @Override
    public void onPause() {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * Share is pinned to the toolbar when visible, otherwise removed. The refresh item is kept
     * only when needRefreshAction is set, and a progress request made before the menu existed is
     * replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        MenuItem item;

        if (shareVisible) {
            item = menu.findItem(R.id.share);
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
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshProgressShown) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handled items return true; the shuffle items leave processed false, so the base class sees
     * them as well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;

        Playlist.ShuffleMode orderMode;
        Playlist.RepeatMode repeatMode;

        switch (item.getItemId()) {
            // This screen has no current-track jump, so the item only shows a toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
                processed = true;
                break;
            }

            case R.id.refresh: {
                savePlaylistState();

                // Refresh the station list
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                processed = true;
                break;
            }

            case R.id.shuffle_mode_on: {
                orderMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(orderMode, null);
                processed = false;
                break;
            }

            case R.id.shuffle_mode_off: {
                orderMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(orderMode, null);
                processed = false;
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    processed = true;
                } else {
                    processed = false;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    processed = true;
                } else {
                    processed = false;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    processed = true;
                } else {
                    processed = false;
                }
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass()));
                }
                processed = true;
                break;
            }

            // Prefers the service's now-playing text plus the current remote URL; otherwise the
            // highlighted row's text; an empty result falls back to listening_to with the station
            // name for stationId.
            case R.id.share: {
                String text = "";

                if (audioService != null && audioService.hasTrack()) {
                    String songTitle = audioService.getNowPlayingText();
                    if (songTitle != null) {
                        if (songTitle.length() > 0
                                && !songTitle.equals(
                                    getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, songTitle);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            // Add a space and then the URL.
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else if (playlist != null
                        && playlist.getCurrentIndex() != -1) {
                    text = getNowPlayingText(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                        StationNames.getName(this, stationId));
                }

                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");

                share.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(share);

                processed = true;
                break;
            }

            default: {
                processed = false;
            }
        }

        return processed || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Binds both services, registers the three receivers and syncs the controls; each step is
     * skipped when already done, so repeated starts don't bind or register twice.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The START intent with player type 3 is only used to bind here; playback requests go
            // out later through startService.
            Intent intent = new Intent("com.ixlevan.usaflorida.audio.action.START", null, this,
                AudioService.class);
            intent.putExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound) {
            // The bindService result records whether a binding is in place, so a failed bind is
            // retried on the next start.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.usaflorida.broadcast.STATE_CHANGED");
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
            IntentFilter filter = new IntentFilter("com.ixlevan.usaflorida.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlevan.usaflorida.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.ixlevan.usaflorida.Radio97917.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlevan.usaflorida.Radio97917.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlevan.usaflorida.Radio97917.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlevan.usaflorida.Radio97917.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlevan.usaflorida.Radio97917.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // With no service yet this returns at once; playerConnection syncs again when it connects.
        syncPlayerState();
    }

    /**
     * Saves an expandable list, cancels the cache check, unbinds, unregisters the receivers and
     * stops the progress updates; the title view and seek bar are dropped so they are looked up
     * again later.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save an expanded playlist unless the manager is already saving or expanding it
        if (playlistExpandable) {
            // Skipped while the manager is already saving or expanding, so two saves don't
            // overlap.
            if (!Radio97917_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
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

        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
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

        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }

        trackTitleView = null;
        seekBar = null;

        // Also clears a remembered progress request, so the next menu build does not show it
        // again.
        hideRefreshProgress();
    }

    //
    // Local methods
    //

    private void showRefreshProgress() {
        // Expanding the refresh item's action view shows the progress; with no item yet the
        // request is remembered and replayed by onCreateOptionsMenu.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshProgressShown = false;
        } else {
            // Show the progress once the menu item exists
            refreshProgressShown = true;
        }
    }

    private void hideRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshProgressShown = false;
    }

    /**
     * Does nothing unless the service holds this list; then it refreshes the title only when the
     * view is unresolved, the time and the buttons, and restarts the 1000 ms updater while
     * playing.
     */
    private void syncPlayerState() {
        if (audioService == null)
            return;

        if (isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    String currentTitle = audioService.getNowPlayingText();
                    setTrackTitle(currentTitle);
                }

                int pos = audioService.getPosition();
                setCurrentTimeText((pos != -1) ? TimeFormatter.format(pos) : "0:00");

                // Start the progress updates if the player is playing.
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        // Removing first keeps a single updater chain when this runs again while
                        // playing.
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }

            boolean isPlaying = audioService.isPlaying();
            updatePlayPauseButtons(isPlaying);
        }
    }

    // Hands the loaded playlist to the service, keeping the current track position
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service holds another object that isSameAs newPlaylist, the new copy takes over
        // the service's current track. Example: index 4 no longer names the service's current
        // item, so the item is looked up in the new list by identity, then by URI; -1 keeps the
        // new list's index.
        if (audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();

            if (svcPlaylist != null) {
                if (!svcPlaylist.equals(playlist)) {
                    // A service list unrelated to newPlaylist is left alone and the service keeps
                    // it.
                    if (!svcPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    int index = svcPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(svcPlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The playback state is copied whenever the service has a list, so rows can show
                // it.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * True only with a bound cache service and a non-empty name whose local file exists; it
     * touches the disk, and CacheSyncTask calls it from its background thread.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
            && new File(audioCacheService.getLocalPath(fileName)).exists();
    }

    //
    // Inner classes
    //

    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Acts only while the service holds this playlist, which is checked first for every
         * action.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // We have nothing to do if we're not playing this playlist.
            if (!isPlayingThisPlaylist())
                return;

            if ("com.ixlevan.usaflorida.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr =
                    intent.getStringExtra("com.ixlevan.usaflorida.extra.STATE");
                intent.getIntExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 0);
                // valueOf throws when the state string is null or not a PlaybackState name.
                AudioService.PlaybackState newState =
                    AudioService.PlaybackState.valueOf(stateStr);
                switch (newState) {
                    // Preparing shows the pause button, the new title and 0:00, with the blinker
                    // stopped and the time visible.
                    case Preparing: {
                        if (audioService != null) {
                            String newTitle = audioService.getNowPlayingText();
                            setTrackTitle(newTitle);
                        }

                        updatePlayPauseButtons(true);

                        if (timeBlinker != null && currentTimeView != null) {
                            timeBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }

                    case Playing: {
                        syncPlayerState();
                        updatePlayPauseButtons(true);

                        if (timeBlinker != null && currentTimeView != null) {
                            timeBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }

                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                        break;
                    }

                    case Stopped: {
                        // The seek bar is looked up only here, so it stays null until the first
                        // stop.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        } else {
                            setCurrentTimeText("0:00");
                        }

                        updatePlayPauseButtons(false);

                        if (timeBlinker != null && currentTimeView != null) {
                            timeBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // A stop blanks the title unless it already shows no_track.
                        if (statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    default:
                        break;
                }

                // Each state change starts a fresh cache check, cancelling the previous one, and
                // redraws the rows.
                if (audioCacheService != null) {
                    if (cacheSyncTask != null) {
                        cacheSyncTask.cancel(true);
                    }
                    cacheSyncTask = new CacheSyncTask();
                    // The activity must be set before execute, because doInBackground reads its
                    // fields.
                    cacheSyncTask.activity = Radio97917.this;
                    cacheSyncTask.execute();
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlevan.usaflorida.broadcast.POSITION_CHANGED".equals(action)) {
                int pos = 0;

                // Both branches show the broadcast position, with 0 when the extra is missing;
                // only the seek bar update differs.
                if (seekBar != null) {
                    pos =
                        intent.getIntExtra("com.ixlevan.usaflorida.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    pos =
                        intent.getIntExtra("com.ixlevan.usaflorida.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.ixlevan.usaflorida.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newTitle =
                    intent.getStringExtra("com.ixlevan.usaflorida.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While stopped, any title other than no_track already
                // on screen blanks the new text; otherwise the new text is shown.
                if (newTitle == null || newTitle.length() == 0) {
                    newTitle = getString(R.string.no_track);

                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    newTitle =
                        (statusText != null
                            && !statusText.equals(getString(R.string.no_track)))
                            ? ""
                            : newTitle;
                }

                setTrackTitle(newTitle);
            } else if ("com.ixlevan.usaflorida.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.ixlevan.usaflorida.broadcast.ERROR".equals(action)) {
                // Error messages replace the title; a broadcast without a message changes nothing.
                String message =
                    intent.getStringExtra("com.ixlevan.usaflorida.extra.ERROR_MESSAGE");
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

    /**
     * OK and Cancel share one click listener, which tells them apart by its which argument;
     * dismissal by back or outside touch goes to cancelListener.
     */
    private void showConfirmDialog(String text,
        DialogInterface.OnClickListener clickListener,
        DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(text)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * LOADED and EXPANDED both adopt the manager's list with repeat OFF and the default shuffle
     * mode, then sync the service and the adapter; LOADED also saves the list back and restarts
     * blinking when paused. NOT_LOADED leads to expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlevan.usaflorida.Radio97917.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service should be switched to the loaded playlist
                boolean setOnService = true;

                // Worked out before playlist is replaced: the service is switched only if it holds
                // no list or one that isSameAs the old list.
                if (audioService == null
                    || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)) {
                    setOnService = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode orderMode = getPlaylistMode();

                Playlist loadedPlaylist
                    = Radio97917_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = orderMode;

                    // syncServicePlaylist runs first so the new list gets the service's current
                    // track before the adapter shows it.
                    syncServicePlaylist(playlist);

                    updatePlaylistAdapter();
                    savePlaylist();

                    if (setOnService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    syncPlayerState();

                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (timeBlinker != null) {
                                timeBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.ixlevan.usaflorida.Radio97917.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list was usable, so one is built by expanding the track arrays.
                expandPlaylist();
            } else if ("com.ixlevan.usaflorida.Radio97917.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean setOnService = true;

                if (audioService == null
                    || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)) {
                    setOnService = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode orderMode = getPlaylistMode();

                Playlist expandedPlaylist =
                    Radio97917_PlaylistManager.getLoadedPlaylist();

                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = orderMode;

                    syncServicePlaylist(playlist);

                    updatePlaylistAdapter();

                    if (setOnService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Progress is hidden even when the manager returned no list.
                hideRefreshProgress();

            } else if ("com.ixlevan.usaflorida.Radio97917.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing for now
            } else if ("com.ixlevan.usaflorida.Radio97917.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra(
                    "com.ixlevan.usaflorida.PlaylistManager.extra.STATUS");

                if (statusStr == null)
                    return;

                // valueOf throws when the status is not a PlaylistStatus name; only
                // ERROR_EXPANDING needs handling, to end the progress.
                PlaylistStatus status = PlaylistStatus.valueOf(statusStr);

                switch (status) {
                    case ERROR_EXPANDING:
                        hideRefreshProgress();
                        break;
                    default:
                        break;
                }
            }
        }

    }

    /**
     * Moves the index first so adapter and service agree, then sends PLAY with the row; without a
     * service or an item at that row, only the index changes.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // A row beyond the adapter's items gives no item, and no playback request is sent.
        AudioItem item = (adapter != null ? (AudioItem)adapter.getItem(position) : null);

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                final Intent intent =
                    new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.ixlevan.usaflorida.extra.TRACK_INDEX", position);

                startService(intent);

                // Make sure we update the music controls
                trackTitleView = null;

                // If the service is not bound yet, binding with the same PLAY intent lets
                // playerConnection sync the controls once connected.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    syncPlayerState();
                }
            }
        }
    }

    /**
     * Ends a fetch: clears the pending state and posts the dialog swap to handler, so it runs on
     * the main thread whatever thread calls this.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not just dismissed, so a later fetch builds
                    // and prepares it again.
                    removeDialog(CONTEXT_MENU_DIALOG_GET_TRACK_INFO);
                    setTrackInfo(item, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(CONTEXT_MENU_DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * TrackInfo2.empty() is compared by identity and means no metadata. With metadata and a
     * song title, title T and song title S give "T", two line breaks, then "S". Artist, album
     * and year are cleared, so onPrepareDialog hides those sections.
     */
    private void setTrackInfo(AudioItem item, TrackInfo2 trackInfo) {
        String shoutcastText;
        if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
            String lineBreak = System.getProperty("line.separator");

            String songTitle = trackInfo.getSongTitle();
            if (songTitle.length() > 0) {
                trackInfoTitle = item.title + lineBreak + lineBreak + songTitle;
            } else {
                trackInfoTitle = item.title;
            }

            // Five lines joined with the platform line separator: online status, current and
            // unique listeners, peak, maximum and bitrate.
            shoutcastText =
                getString(trackInfo.online != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)
                + lineBreak
                + getString(R.string.metadata_current_listeners,
                    trackInfo.currentListeners, trackInfo.uniqueListeners)
                + lineBreak
                + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)
                + lineBreak
                + getString(R.string.metadata_max_listeners, trackInfo.maxListeners)
                + lineBreak
                + getString(R.string.metadata_bitrate, trackInfo.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }

        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * True for a non-null URI other than lastBadUrl; a null URI counts as already known to fail.
     */
    private boolean isNewBadHtml(String uri) {
        boolean result = uri != null && !uri.equals(lastBadUrl);
        return result;
    }

    /**
     * Walks the whole list in the background and corrects cache entries against the files on disk
     * and the service's current track; returns true when an entry changed, and onPostExecute then
     * redraws the rows.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        Radio97917 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            Playlist list = activity.playlist;
            AudioService audioService = activity.audioService;
            AudioCacheService audioCacheService = activity.audioCacheService;
            boolean result = false;

            if (list != null && audioCacheService != null) {
                boolean autoDownload = NetworkState.isDownloadAllowed();

                if (audioService != null) {
                    boolean isCurrentPlaylist =
                        list.isSameAs(
                            audioService.getPlaylist());

                    AudioItem currentItem = isCurrentPlaylist
                        ? audioService.getCurrentItem()
                        : AudioItem.empty();

                    int entryCount = list.size();

                    // The loop also checks isCancelled, so a newer broadcast or onStop ends it
                    // early.
                    for (int i = 0; i < entryCount && !isCancelled(); ++i) {
                        // Make sure each item's offline/download status is still current
                        AudioItem entry = list.getItem(i);

                        if (entry != null) {
                            String url = entry.uri;
                            boolean active = entry.isSameAs(currentItem);

                            if (audioCacheService.isLoaded(url)) {
                                CacheItem item = audioCacheService.getCacheItem(url);

                                // A persistent entry loses its flag when its file is gone. A
                                // non-persistent DOWNLOADED entry becomes persistent if its file
                                // exists; otherwise it is reset to NONE.
                                if (item.pinned) {
                                    if (!activity.cachedFileExists(item.fileName)) {
                                        audioCacheService.setEntryFlag(url, false);
                                        result = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.cachedFileExists(item.fileName)) {
                                        audioCacheService.setEntryFlag(url, true);
                                    } else {
                                        audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }

                                CacheItem.CacheState state = item.state;

                                // Example: with downloads allowed, a QUEUED remote non-live row
                                // starts downloading; a PLAYING or STREAMING row that is not the
                                // current track becomes STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (entry.isRemote() && !entry.type.isLiveStream()) {
                                        audioCacheService.download(entry.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !active)) {
                                    audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }

                            // The current track's entry then gets STREAMING, PLAYING or PAUSED
                            // from the service; in any other service state it is left unchanged.
                            if (isCurrentPlaylist && active) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                }
                                result = true;
                            }
                        }
                    }

                } else {
                    // Without the audio service, only check that the
                    // offline files are still available.
                    int entryCount = list.size();
                    // Same file checks as above, without the download and playback state updates.
                    for (int i = 0; i < entryCount && !isCancelled(); ++i) {
                        AudioItem entry = list.getItem(i);
                        if (entry != null) {
                            String url = entry.uri;
                            if (audioCacheService.isLoaded(url)) {
                                CacheItem item = audioCacheService.getCacheItem(url);

                                if (item.pinned) {
                                    if (activity.cachedFileExists(item.fileName)) {
                                        continue;
                                    }
                                    audioCacheService.setEntryFlag(url, false);
                                } else {
                                    if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (activity.cachedFileExists(item.fileName)) {
                                        audioCacheService.setEntryFlag(url, true);
                                    } else {
                                        audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                result = true;
                            }
                        }
                    }
                }

            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean needRefresh) {
            // A cancelled task or a run with no changes skips the redraw.
            if (!isCancelled() && needRefresh && activity.recyclerView != null) {
                RecyclerView.Adapter adapter =
                    activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }

    }

    /**
     * Hands playlist to the manager, then starts its SAVE action for the playlist JSON file.
     */
    private void savePlaylist() {
        Intent saveIntent =
            new Intent("com.ixlevan.usaflorida.Radio97917.PlaylistManager.action.SAVE", null,
                this, Radio97917_PlaylistManager.class);

        saveIntent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME",
                "Radio97917_playlist.json");

        Radio97917_PlaylistManager.setLoadedPlaylist(playlist);

        startService(saveIntent);
    }

    /**
     * Applies the mode to the service and the playlist and stores its name under REPEAT_MODE; a
     * null or empty toast text shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Applies to both lists, since the service may hold a different instance of the playlist, then
     * stores the name under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode orderMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = orderMode;
        }

        Playlist svcPlaylist;
        if (audioService != null) {
            svcPlaylist = audioService.getPlaylist();
        } else {
            svcPlaylist = null;
        }
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = orderMode;
        }

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", orderMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // Reuse one toast so messages replace each other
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
     * statusText is updated even when the view is missing, so saved state still holds the latest
     * title.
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

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Pause shows only when play is true and the service holds this list; in every other case play
     * shows.
     */
    private void updatePlayPauseButtons(boolean play) {
        boolean visible = play && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Managed dialog ids for showDialog; showTrackInfo replaces the progress dialog with the info
     * dialog.
     */
    private static final int CONTEXT_MENU_DIALOG_GET_TRACK_INFO = 3;
    private static final int CONTEXT_MENU_DIALOG_TRACK_INFO = 2;

    /**
     * Request code for the system settings screen; kept apart from 1 to 3, which
     * onRequestPermissionsResult reads as sound types.
     */
    private static final int PERMISSION_RESULT = 50;

    private static final String REG_KEY_PREFERENCES =
        "com.ixlevan.usaflorida.AudioActivity";

    private int toolbarColor;
    private int toolbarThemeColor = -536870913;
    /**
     * With these three false, the sound options are not added to the context menu and groups 1 to
     * 3 do nothing.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;

    /**
     * Flipped on each blinker run; the next run shows the time if this is true.
     */
    private boolean timeVisible = false;
    /**
     * Created once by showToast and reused, so a new message replaces the one on screen.
     */
    private Toast toast = null;
    int stationId = -1;

    private int rotation = -1;
    /**
     * Track requested through the launch intent's AutoPlayTrack extra, or -1 for none; cleared
     * after one attempt.
     */
    private int autoPlayTrack = -1;

    /**
     * -1 means no sound request is pending; set by the permission helpers and cleared after each
     * outcome.
     */
    private int permissionType = -1;
    private int permissionPosition = -1;
}

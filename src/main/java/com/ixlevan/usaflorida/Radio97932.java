/*
 * Runs a radio playlist screen that shows the station list in a RecyclerView and sends play,
 * pause, stop, skip, shuffle and repeat actions to a bound AudioService. onStart binds the
 * playback and cache services and registers three local broadcast receivers, and onStop undoes
 * these steps, so the service fields and receivers are live only between those two calls. Playback
 * changes come back through AudioServiceReceiver broadcasts and the once-a-second progressRunnable
 * poll, which update the title, time, seek bar, play/pause buttons and blinking pause indicator.
 * Each state change also starts a PlaylistCacheTask that checks cache records against files on
 * disk. Loading, expanding and saving the list go through Radio97932_PlaylistManager as service
 * intents, and the results return as broadcasts to PlaylistManagerReceiver. Context menu actions
 * set ringtones after permission checks, share text, manage cached downloads and show a track info
 * dialog filled by background metadata tasks.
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

public class Radio97932 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Name of the SharedPreferences file opened by getPrefs. setPlaylistMode and setRepeatMode
     * write the PLAYLIST_MODE and REPEAT_MODE keys here. saveListIndex uses getPreferences
     * instead, which is the activity's own file, so scroll and track keys are kept apart from
     * these.
     */
    private static final String PREFS = "com.ixlevan.usaflorida.AudioActivity";

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     * TRACK_INFO_PROGRESS_ID is also passed to removeDialog when a metadata fetch ends or is
     * cancelled, so the next showDialog builds a new spinner.
     */
    private static final int TRACK_INFO_ID = 2;
    private static final int TRACK_INFO_PROGRESS_ID = 3;
    /**
     * Twenty-four hours in milliseconds (24 × 60 × 60 × 1000 = 86,400,000). Passed as the maximum
     * age to loadPlaylist from onCreate and onRestart.
     */
    private static final long ONE_DAY = 86400000L;
    /**
     * Path set on each PlaylistExpander built here, in expandPlaylist and in the non-expandable
     * branch of onCreate, so both ways of building the list use the same key.
     */
    private static final String PLAYLIST_KEY = "Radio97932/radio_playlist_18";

    private LocalBroadcastManager localBroadcastManager;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * File name sent to the playlist manager with the load, save and expand intents and to
     * createLoadIntent, so the list that gets saved is the same one that is loaded again later.
     */
    private static final String PLAYLIST_FILE = "Radio97932_playlist.json";
    /**
     * CACHE_FILE becomes the cache service's current file when it connects, and CACHE_STAGING_FILE
     * is the file it loads in the background at the same moment.
     */
    private static final String CACHE_FILE = "audio_cache.dat";
    private static final String CACHE_STAGING_FILE = "Radio97932_cache.dat";

    /**
     * Background pass that checks each playlist entry's cache record against disk and playback.
     * The activity field must be set before execute, as AudioServiceReceiver does, because
     * doInBackground reads the playlist and both services through it. At most one runs at a time:
     * a new state change cancels the old task, and onStop cancels it too.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Radio97932 activity;

        @Override
        protected final void onCancelled() {
        }

        /**
         * Reconciles each playlist entry's cache record with the files on disk and, when bound,
         * the service's playback. Returns true if any record was flagged or had
         * its status set, so the list can be redrawn.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean playlistChanged = false;
            // Copies the three activity fields into locals, so the loop keeps using the same
            // objects even if the main thread resets the fields while the task runs, for example
            // when the cache service disconnects.
            Playlist list = activity.playlist;
            AudioService service = activity.audioService;
            AudioCacheService cache = activity.audioCacheService;
            if (list != null && cache != null)
                {
                // Network permission is read once per pass, so every queued entry in this pass
                // follows the same answer.
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (service != null) {
                    // When the service is playing a different list, later checks require both
                    // isSame and isCurrent. So no entry of this list is treated as the current
                    // one.
                    boolean isSame = list.isSameAs(service.getPlaylist());
                    AudioItem currentAudio = isSame ? service.getCurrentItem() : AudioItem.empty();
                    // The loop also stops as soon as the task is cancelled, which lets a newer
                    // task from the next state change take over quickly.
                    for (int i = 0, n = list.size(); i < n && !isCancelled(); i++) {
                        AudioItem audio = list.getItem(i);
                        if (audio != null) {
                            String cacheKey = audio.uri;
                            boolean isCurrent = audio.isSameAs(currentAudio);
                            if (cache.isLoaded(cacheKey)) {
                                CacheItem item = cache.getCacheItem(cacheKey);
                                // A pinned entry loses its flag when its cached file is gone.
                                if (item.pinned) {
                                    if (!activity.isCachedFile(item.fileName)) {
                                        cache.setEntryFlag(cacheKey, false);
                                        playlistChanged = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    // An unpinned entry marked DOWNLOADED is flagged when its file
                                    // exists and reset to NONE when it does not. Either outcome
                                    // counts as a change, so the row is redrawn.
                                    if (activity.isCachedFile(item.fileName)) {
                                        cache.setEntryFlag(cacheKey, true);
                                    } else {
                                        cache.setStatus(cacheKey, CacheItem.CacheState.NONE);
                                    }
                                    playlistChanged = true;
                                }
                                CacheItem.CacheState state = item.state;
                                // A queued entry starts downloading only when the network allows
                                // it and the item is remote and not a live stream. Local files and
                                // streams stay queued.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (audio.isRemote() && !audio.type.isLiveStream())
                                        cache.download(audio.uri);
                                } else if (state == CacheItem.CacheState.PLAYING
                                    || state == CacheItem.CacheState.STREAMING) {
                                    // A record still marked playing or streaming is set to STOPPED
                                    // unless it is the service's current item on this same list.
                                    // This clears stale state left after the service moved to
                                    // another track or list.
                                    if (!isSame || !isCurrent) {
                                        cache.setStatus(cacheKey, CacheItem.CacheState.STOPPED);
                                        playlistChanged = true;
                                    }
                                }
                            }
                            // The service's current item gets its live state: STREAMING or PLAYING
                            // while playing, PAUSED while paused. In any other state, continue
                            // skips the write and keeps whatever the checks above set.
                            if (isSame && isCurrent) {
                                CacheItem.CacheState state;
                                if (service.isPlaying()) {
                                    state = service.isStreaming()
                                        ? CacheItem.CacheState.STREAMING
                                        : CacheItem.CacheState.PLAYING;
                                } else if (service.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                cache.setStatus(cacheKey, state);
                                playlistChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a bound service only the file checks run. No download starts and no
                    // playback state is written, because there is nothing to compare against.
                    for (int i = 0, n = list.size(); i < n && !isCancelled(); i++) {
                        AudioItem audio = list.getItem(i);
                        if (audio != null) {
                            String cacheKey = audio.uri;
                            if (cache.isLoaded(cacheKey)) {
                                CacheItem item = cache.getCacheItem(cacheKey);
                                if (item.pinned) {
                                    if (!activity.isCachedFile(item.fileName)) {
                                        cache.setEntryFlag(cacheKey, false);
                                        playlistChanged = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.isCachedFile(item.fileName)) {
                                        cache.setEntryFlag(cacheKey, true);
                                    } else {
                                        cache.setStatus(cacheKey, CacheItem.CacheState.NONE);
                                    }
                                    playlistChanged = true;
                                }
                            }
                        }
                    }
                }
                }
            // Boxed because the task is a raw AsyncTask whose result type is Object. onPostExecute
            // unboxes it.
            return Boolean.valueOf(playlistChanged);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread. A null result or a cancelled task counts as no change, so
            // the list is redrawn only after a finished pass that changed something.
            boolean playlistChanged = false;
            if (!isCancelled()) {
                Boolean b = ((Boolean)result);
                if (b != null) {
                    playlistChanged = b.booleanValue();
                }
            }
            if (!isCancelled() && playlistChanged && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The most recent cache pass. It is replaced on each STATE_CHANGED broadcast, after the
     * previous one is cancelled, and it is cancelled and cleared in onStop.
     */
    private PlaylistCacheTask cacheTask;

    /**
     * Last swatch colour from onToolbarSwatchReady, used as the background of the controls layout.
     */
    private int toolbarColor;
    /**
     * These start values are overwritten by applyToolbarColor. They stay as they are only when no
     * toolbar theme resource is found and no explicit colour is given.
     */
    private int toolbarThemeColor = -536870913;
    private int toolbarAccentColor = -536870913;
    /**
     * Set when the refresh spinner is requested before the options menu exists.
     * onCreateOptionsMenu then starts it once refreshMenuItem is found. It is kept across
     * recreation through START_PROGRESS_WHEN_ACTION_READY.
     */
    private boolean progressWhenReady;

    /**
     * Lowercases "Radio" and appends "_event", giving "radio_event". The click handlers call it
     * without using the result.
     */
    private static String getEventName () { return "Radio".toLowerCase() + "_event"; }

    @Override
    protected String getActivityTitleForAnalytics () {
        return getString(R.string.Radio97932_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics () { return "Radio"; }

    /**
     * Maps a RingtoneManager type to its localized label for error toasts. Any other value throws
     * IllegalArgumentException. setRingtone only receives TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM, from setRingtoneWithPermission and onRequestPermissionsResult.
     */
    private String getRingtoneTypeName (int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }
        return getString(resId);
    }

    @Override
    protected boolean isToolbarEnabled () { return true; }

    @Override
    protected boolean getHandleCustomWindowColor () { return false; }

    @Override
    protected boolean isDetailActivity () { return false; }

    @Override
    public String[] getParentClassNamesArray () {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Stays -1 until onCreate asks StationNames for the default. The share code uses it as a
     * fallback when no track text can be built.
     */
    int stationId = -1;
    /**
     * Created when the activity is constructed on the main thread. Task callbacks post dialog
     * updates through it, so those updates run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * A single Toast reused by showToast. Rapid shuffle or repeat taps replace its text instead of
     * queueing several toasts.
     */
    private Toast toast = null;

    /**
     * Flipped on every blink tick, so the time text alternates between visible and invisible while
     * playback is paused.
     */
    private boolean timeVisible = false;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * Ticks only between startBlinking and stopBlinking. It does nothing until the time view has
     * been looked up by setTimeText.
     */
    private BlinkTimer blinkRunnable = new BlinkTimer(new Runnable() {
        @Override
        public final void run () {
            if (timeCurrentView != null) {
                int visibility = timeVisible ? View.VISIBLE : View.INVISIBLE;
                timeCurrentView.setVisibility(visibility);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Last text passed to setTrackTitle, kept even when the view is missing. It is compared with
     * the no_track string to decide whether to blank the title, and saved under STATUS_TEXT.
     */
    private String statusText;

    private TextView trackTitleView;
    private TextView timeCurrentView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private SeekBar seekBar;

    private Playlist playlist;
    /**
     * -1 in both fields means no ringtone request is waiting. The type here is the menu group (1
     * ringtone, 2 notification, 3 alarm), not a RingtoneManager constant. Both are set before a
     * permission prompt and cleared on every outcome.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Scroll position of the track info text. It is captured in onSaveInstanceState and applied
     * again by onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Not null while a metadata fetch is in progress. It is saved as a parcelable, and in onCreate
     * a restored value makes the playlist load use a maximum age of 0.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;

    /**
     * True when the service is bound and holds a list that isSameAs this screen's list, whether or
     * not it is playing. It controls whether broadcasts reach the UI and whether the skip buttons
     * go to the service.
     */
    private boolean isPlaylistPlaying () {
        boolean playing;
        if (audioService != null && playlist != null) {
            Playlist serviceList = audioService.getPlaylist();
            playing = playlist.isSameAs(serviceList);
        } else {
            playing = false;
        }
        return playing;
    }

    /**
     * Before API 23 the write-settings permission is granted at install, so true is returned. From
     * API 23 on, Settings.System.canWrite gives the answer.
     */
    private boolean canWriteSettings () {
        boolean permissionGranted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permissionGranted = Settings.System.canWrite(this);
        }
        return permissionGranted;
    }

    /**
     * Returns true when the TelephonyManager cannot be obtained. It returns false only when the
     * phone type is PHONE_TYPE_NONE, which setRingtone and the context menu use to refuse a phone
     * ringtone.
     */
    private boolean hasTelephony () {
        boolean hasTelephony = true;
        TelephonyManager telephonyManager =
            (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int telephonyType = telephonyManager.getPhoneType();
            hasTelephony = (telephonyType != TelephonyManager.PHONE_TYPE_NONE);
        }
        return hasTelephony;
    }

    /**
     * Only MEDIA_MOUNTED counts. A read-only or removed card makes setRingtone show its no-storage
     * toast.
     */
    private static boolean isExternalStorageMounted () {
        boolean isMounted;
        String state = Environment.getExternalStorageState();
        isMounted = Environment.MEDIA_MOUNTED.equals(state);
        return isMounted;
    }

    /**
     * True when the track resources say the list must be expanded by the playlist manager. This
     * selects the load and expand path in onCreate and onRestart and the save in onStop. It is
     * kept across recreation.
     */
    private boolean playlistExpandable;

    /**
     * One-shot request to start from track 0 on a fresh launch that did not come from a
     * notification. It is cleared by whichever of onServiceConnected or refreshPlaylistAdapter
     * first runs with both a playlist and a service.
     */
    private boolean startPlaylistOnLaunch;

    // display rotation when the activity was created
    private int rotation = -1;

    private boolean retainingInstance; // true while the instance is retained across a configuration change

    /**
     * Shared by all instances. isParentReachable asks it whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean enabled = true;

    private AudioCacheService audioCacheService;
    /**
     * Set from the return value of bindService in onStart, so onStop unbinds only a bind that
     * succeeded.
     */
    private boolean cacheBound;
    private AudioService audioService;
    /**
     * Runs when the playback service connects. It unwraps the service from the ServiceBinder,
     * refreshes the controls, then hands over or adopts a list and runs any pending auto-play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected (ComponentName name, IBinder service) {
                // The cast assumes the binder is a ServiceBinder whose serviceRef points to an
                // AudioService.
                audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
                serviceBound = true;
                // The UI is refreshed as soon as the service exists. Blinking resumes if the
                // service is paused on this list, because no STATE_CHANGED broadcast repeats that
                // state.
                updateNowPlaying();
                if (audioService != null && isPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // An empty service gets this list without auto-play, so binding alone never
                    // starts playback.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    } else {
                        // When the service already holds an equivalent list, this screen adopts
                        // the service's instance, and so its index and state, and points the
                        // adapter at it. A different, non-empty list on the service is left alone.
                        if (playlist.isSameAs(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
                            if (adapter != null) adapter.setPlaylist(servicePlaylist);
                        }
                    }
                    // A track requested by the launch intent wins over the start-on-launch
                    // default. Both are cleared so the request runs only once. Playback starts only
                    // when the service is stopped, or paused on another list.
                    boolean canPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                    // Example: the intent asked for track 3 while the service is stopped, so track
                    // 3 plays. If the service were paused on this same list, nothing would play
                    // and the request would still be dropped.
                    if (autoPlayTrack >= 0) {
                        if (canPlay) playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        startPlaylistOnLaunch = false;
                    } else if (startPlaylistOnLaunch) {
                        if (canPlay) playTrack(0);
                        startPlaylistOnLaunch = false;
                    }
                }
            }

            @Override
            public final void onServiceDisconnected (ComponentName name) {
                // serviceBinding is left as it is, so onStop still unbinds after an unexpected
                // disconnect.
                serviceBound = false;
                audioService = null;
            }
        };

    /**
     * Runs when the cache service connects. It sets the current and staging cache files, starts
     * the background load, and gives the adapter the service so rows can show cache state.
     * playlistView must already exist, which onCreate ensures before onStart binds.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected (ComponentName name, IBinder service) {
                audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
                cacheBound = true;
                audioCacheService.setCurrentFile(CACHE_FILE);
                audioCacheService.loadInBackground(CACHE_STAGING_FILE);
                PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
                if (adapter != null) adapter.setCacheService(audioCacheService);
            }

            @Override
            public final void onServiceDisconnected (ComponentName name) {
                // cacheBound is not cleared here, so onStop still unbinds the connection.
                audioCacheService = null;
                cacheLoadState = null;
            }
        };

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * Track index from the launch intent's "AutoPlayTrack" extra. -1 means none. It is forced to
     * -1 when the activity is recreated or opened from a notification.
     */
    int autoPlayTrack = -1;

    private CacheLoadState cacheLoadState;

    /**
     * Inflated in onCreateDialog and reused by onPrepareDialog and onSaveInstanceState to find the
     * dialog's text and scroll views.
     */
    private View trackInfoView;

    /**
     * True only for a non-null location that differs from the last one recorded in lastBadUrl.
     */
    private boolean isNewHtml (String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Handles the playlist manager's result broadcasts: a loaded or expanded list replaces the
     * current one, a missing list triggers expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlevan.usaflorida.Radio97932.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the list is replaced, against the old list. The service
                // receives the new list only if it had none or was on this screen's list, so
                // another screen's playback is not taken over.
                boolean playlistInUse = (audioService != null)
                    && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSameAs(playlist));
                // The loaded list's own shuffle and repeat settings are replaced with this
                // screen's defaults.
                Playlist.RepeatMode repeatMode = getRepeatModeDefault();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio97932_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    // Only the loaded path saves here. Expansion is started with
                    // SAVE_AFTER_EXPANDING, so the manager saves that result itself.
                    savePlaylist();
                    if (playlistInUse) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    if (audioService != null && isPlaylistPlaying()
                        && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.ixlevan.usaflorida.Radio97932.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list, so the list is rebuilt from the track resources. The
                // answer returns later as PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("com.ixlevan.usaflorida.Radio97932.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistInUse = (audioService != null)
                    && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatModeDefault();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio97932_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    if (playlistInUse) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops whether or not the expansion produced a list.
                stopRefreshAnimation();
            } else if ("com.ixlevan.usaflorida.Radio97932.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ixlevan.usaflorida.Radio97932.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra carries a PlaylistStatus name, and valueOf throws on any other
                // string. Only ERROR_EXPANDING has an effect: it stops the spinner.
                String statusString = intent.getStringExtra("com.ixlevan.usaflorida.PlaylistManager.extra.STATUS");
                if (statusString != null) {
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
     * serviceBinding becomes true when a bind is requested and serviceBound when it connects.
     * Together they stop onStart from binding twice and tell onStop whether to unbind.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Returns false when the cache service is missing or the key is null or empty. Otherwise it
     * checks that a file exists at the service's local path for that key.
     */
    private boolean isCachedFile (String key) {
        return audioCacheService != null && key != null && key.length() > 0
            && new File(audioCacheService.getLocalPath(key)).exists();
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist (Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // The index is adjusted only when the service holds a list that is not this
                // screen's current list object. If that list is not even equivalent to the new
                // one, the method returns without handing anything over.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service list's own index is kept if it still points at the service's
                    // current item. Otherwise the current item is looked up in the new list, first
                    // as an item and then by uri. Example: index 4 no longer matches, the current
                    // item's uri is found at 2, so the new list is set to 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's own selection
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the service state lets rows in the new list show playing or paused
                // correctly.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Both buttons report to the same click listener, which tells them apart by the which
     * argument. Dismissing with back or a tap outside goes to the cancel listener instead.
     */
    private void showConfirmDialog (String message,
                                    DialogInterface.OnClickListener clickListener,
                                    DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(
            android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(
            cancelListener).create().show();
    }

    @Override
    protected boolean isParentReachable () {
        // Asks the shared checker whether the parent screen can be reached, passing "material".
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Colours the playback controls to match the toolbar. A color of -1 means the text colour of
     * the toolbar theme is used. If there is no toolbar theme resource, toolbarThemeColor keeps
     * its previous value.
     */
    private void applyToolbarColor (int color) {
        if (color == -1) {
            int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
                this.toolbarThemeColor = color;
            }
        } else {
            this.toolbarThemeColor = color;
        }
        // The accent defaults to the text colour, and it is replaced by the theme's accent only
        // when a toolbar theme exists.
        this.toolbarAccentColor = this.toolbarThemeColor;
        int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            this.toolbarAccentColor =
                ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeId), this.toolbarThemeColor);
        }
        // Play, pause and stop are tinted with SRC_IN, so their shapes keep their alpha but take
        // the theme colour. The title and time text use the same colour.
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) play.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) pause.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        TextView title = (TextView)findViewById(R.id.track_title);
        if (title != null) title.setTextColor(toolbarThemeColor);
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) currentTime.setTextColor(toolbarThemeColor);
        ImageView stop = (ImageView)findViewById(R.id.stop);
        if (stop != null) stop.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);

    }

    @Override
    protected void onToolbarSwatchReady (int swatchColor, int textColor) {
        // A swatch colour of -1 leaves the control background alone. The text colour is passed
        // on, where -1 also means the theme colour is used.
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) layout.setBackgroundColor(toolbarColor);
        }
        applyToolbarColor(textColor);
    }

    @Override
    protected void onUserLeaveHint () {
    }

    /**
     * Receives playback broadcasts from the audio service. They are all ignored while the service
     * holds another list, so this screen never shows another screen's playback.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            int seekPosition;
            String action = intent.getAction();
            boolean matched = isPlaylistPlaying();
            if (!matched) {
                return;
            }
            if ("com.ixlevan.usaflorida.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.ixlevan.usaflorida.extra.STATE");
                intent.getIntExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 0);
                // The state extra must be a PlaybackState constant name, because valueOf throws
                // for anything else.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);
                switch (playbackState) {
                    // Preparing shows the new title, switches to the pause button and resets the
                    // bar and time to 0:00 before any position arrives.
                    case Preparing:
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    // Stopped blanks the title unless it is already the no_track text, so a stale
                    // track name is not left after stopping.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused shows play and makes the time blink. Playing and Preparing stop the
                    // blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }
                // Every state change starts a new cache pass and cancels the previous one, so
                // records never come from two passes at once.
                if (audioCacheService != null) {
                    if (cacheTask != null) {
                        cacheTask.cancel(true);
                    }
                    cacheTask = new PlaylistCacheTask();
                    cacheTask.activity = Radio97932.this;
                    cacheTask.execute();
                }
                // The whole list is redrawn so the row markers follow the new state, even before
                // the cache pass finishes.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                } 
            } else if ("com.ixlevan.usaflorida.broadcast.POSITION_CHANGED".equals(action)) {
                // Position extras default to 0. The same value sets the seek bar progress and is
                // formatted by TimeFormatter for the time text.
                if (seekBar != null) {
                    seekPosition = intent.getIntExtra("com.ixlevan.usaflorida.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    seekPosition = intent.getIntExtra("com.ixlevan.usaflorida.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.ixlevan.usaflorida.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.ixlevan.usaflorida.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. Real text received while the service is
                // stopped is blanked instead, which matches the Stopped handling above.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null
                    && audioService.getState() == AudioService.PlaybackState.Stopped
                    && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.ixlevan.usaflorida.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.ixlevan.usaflorida.broadcast.ERROR".equals(action)) {
                // A service error replaces the title. A broadcast without a message leaves the
                // title as it is.
                String errorMessage = intent.getStringExtra("com.ixlevan.usaflorida.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Builds the "listening to" text for an item. For example, title "Song", artist "Band", year
     * "1999" and no album gives "Song (Band, 1999)", with the location appended after a space when
     * present. With no title, the location alone is used. An empty name is returned unwrapped.
     */
    private String formatListeningTo (AudioItem audio) {
        String itemName = "";
        if (audio != null) {
            if (audio.title != null && audio.title.length() > 0) {
                String info = audio.title;
                String album = audio.album;
                String artist = audio.artist;
                String year = audio.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    info += " (";
                    // The album comes first, then the artist, then the year, each joined with ",
                    // ". Example: title "Song", album "A", year "2001" gives "Song (A, 2001)".
                    if (hasAlbum) {
                        info += album;
                        if (hasArtist) {
                            info += ", " + artist;
                        }
                        if (hasYear) {
                            info += ", " + year;
                        }
                    } else if (hasArtist) {
                        info += artist;
                        if (hasYear) {
                            info += ", " + year;
                        }
                    } else if (hasYear) {
                        info += year;
                    }
                    info += ")";
                }
                // Remote items append their uri after a space, so shared text includes where to
                // listen.
                if (audio.isRemote()) {
                    if (info.length() > 0) {
                        info += " ";
                    }
                    info += audio.uri;
                }
                itemName = info;
            } else {
                if (audio.uri != null && audio.uri.length() > 0) {
                    itemName = audio.uri;
                }
            }
        }
        // A non-empty name is wrapped in the listening_to format. An empty name is returned as is,
        // so callers can test the length and fall back to the station name.
        String listeningText = itemName.length() > 0 ? getString(R.string.listening_to, itemName) : itemName;
        return listeningText;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
        }
    }

    /**
     * Request code 50 is the system write-settings screen opened by
     * requestWriteSettingsPermission. The permission is checked again instead of relying on
     * resultCode. If granted, the saved request goes on to the storage permission step; if not, it
     * is dropped.
     */
    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                        setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
                    }
                } else {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * requestCode is the menu group: 1 ringtone, 2 notification, 3 alarm. The pending pair is
     * stored first so the permission callbacks know what to apply. With storage permission already
     * granted the ringtone is set at once and the pair is cleared.
     */
    private void setRingtoneWithPermission (int requestCode, int itemIndex) {
        this.pendingRingtoneType = requestCode;
        this.pendingTrackIndex = itemIndex;
        boolean permissionGranted = ActivityCompat.checkSelfPermission(
            this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (permissionGranted) {
            switch (requestCode) {
                case 1:
                    setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            this.pendingRingtoneType = -1;
            this.pendingTrackIndex = -1;
        } else {
            // When a rationale is due, the dialog explains it before asking. Otherwise the system
            // prompt appears directly, using the group number as the request code so
            // onRequestPermissionsResult can map it back.
            boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (shouldShowRationale) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                                  new DialogInterface.OnClickListener() {
                                  @Override
                                  public final void onClick (DialogInterface dialog, int which) {
                                      switch (which) {
                                      case DialogInterface.BUTTON_POSITIVE:
                                          // pendingRingtoneType still holds 1, 2 or 3 here,
                                          // matching the cases in onRequestPermissionsResult.
                                          ActivityCompat.requestPermissions(Radio97932.this,
                                          new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                          pendingRingtoneType);
                                          break;
                                      case DialogInterface.BUTTON_NEGATIVE:
                                          pendingRingtoneType = -1;
                                          pendingTrackIndex = -1;
                                          break;
                                      default:
                                          pendingRingtoneType = -1;
                                          pendingTrackIndex = -1;
                                          break;
                                      }
                                  }
                },
                                  new DialogInterface.OnCancelListener() {
                                  @Override
                                  public final void onCancel (DialogInterface dialog) {
                                      pendingRingtoneType = -1;
                                      pendingTrackIndex = -1;
                                  }
                });
            } else {
                ActivityCompat.requestPermissions(
                        this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
    }

    /**
     * Null or empty messages are ignored. The single Toast is created on first use and then only
     * has its text replaced.
     */
    private void showToast (String toastMessage) {
        if (toastMessage != null && toastMessage.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) { 
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    /**
     * Stores the request, then asks the user to open the system write-settings screen for this
     * package. The result comes back to onActivityResult with code 50. Declining or cancelling
     * clears the pending pair.
     */
    private void requestWriteSettingsPermission (int type, int itemIndex) {
        this.pendingRingtoneType = type;
        this.pendingTrackIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                          new DialogInterface.OnClickListener() {
                      @Override
                      public final void onClick (DialogInterface dialog, int which) {
                          switch (which) {
                          case DialogInterface.BUTTON_POSITIVE:
                              Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                              intent.setData(Uri.parse("package:com.ixlevan.usaflorida"));
                              startActivityForResult(intent, 50);
                              break;
                          case DialogInterface.BUTTON_NEGATIVE:
                              pendingRingtoneType = -1;
                              pendingTrackIndex = -1;
                              break;
                          default:
                              pendingRingtoneType = -1;
                              pendingTrackIndex = -1;
                              break;
                          }
                      }
                },
                          new DialogInterface.OnCancelListener() {
                      @Override
                      public final void onCancel (DialogInterface dialog) {
                          pendingRingtoneType = -1;
                          pendingTrackIndex = -1;
                      }
                });
    }

    private void setTrackTitle (String title) {
        statusText = title;
        // The view is looked up lazily because onStop and playTrack clear trackTitleView.
        if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(title);
    }

    /**
     * Starts a track by position. The local list's index is moved first. The item is taken through
     * the adapter, so nothing happens without an adapter or a bound service.
     */
    private void playTrack (int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            // The list is handed to the service before the play intent, so TRACK_INDEX points into
            // this list.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                                       Radio97932.this, audioService.getClass());
            intent.putExtra("com.ixlevan.usaflorida.extra.TRACK_INDEX", index);
            // startService keeps the service playing after this screen unbinds in onStop.
            startService(intent);
            // Clearing the cached view makes the next updateNowPlaying set the title again, since
            // it writes the title only when trackTitleView is null.
            trackTitleView = null;
            // If the service is not bound yet, it is bound with the same intent, and
            // onServiceConnected then refreshes the UI.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    @Override
    public final void onItemClick (int position) {
        // Negative positions, such as a row that is no longer in the adapter, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each menu entry uses its group id as the action and its item id as the row position, which
     * onContextItemSelected reads back. An invalid position adds nothing.
     */
    @Override
    public final void onCreateItemContextMenu (ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // A phone ringtone is offered only when its switch is on and the device has a phone
            // radio.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onClick (View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Play hands over this list and sends its current index, or 0 without a list, together
        // with the player type.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.ixlevan.usaflorida.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service holds this list, skipping is done by the service. Otherwise only
            // the local selection moves and the list is redrawn, and with no list a toast is
            // shown.
            if (isPlaylistPlaying()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (isPlaylistPlaying()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            // The current mode comes from the list, or from the default when there is no list.
            // SEQUENTIAL switches to SHUFFLE and any other mode switches to SEQUENTIAL.
            if ((playlist != null ? playlist.shuffleMode : getPlaylistMode()) == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
            // step.
            switch (playlist != null ? playlist.repeatMode : getRepeatModeDefault()) {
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
     * Switches for the context menu entries. onCreateItemContextMenu reads them when building the
     * menu, and onContextItemSelected reads them again before acting. showShareAction decides
     * whether the share item stays in the options menu.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    /**
     * Creates the adapter on first use, with this activity as both listener types, and later only
     * swaps its list. After that it restores the scroll position and runs the same one-shot
     * auto-play rule as onServiceConnected when both a list and a service exist.
     */
    private void refreshPlaylistAdapter () {
        if (playlistView == null) return;
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(
                new PlaylistAdapter(this,
                                                 this,
                                                 this,
                                                 playlist,
                                                 R.layout.audio_list_row_radio97932));
            ((PlaylistAdapter)playlistView.getAdapter()).setCacheService(audioCacheService);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListIndex();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistInUse =  playlist.isSameAs(audioService.getPlaylist());
                // Reads as isStopped() || (isPaused() && !playlistInUse). The track starts if the
                // service is stopped, or is paused on a different list; a service playing anything
                // is not interrupted. The one-shot flags are cleared either way.
                if (audioService.isStopped() || audioService.isPaused() && !playlistInUse) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                startPlaylistOnLaunch = false;
            } else if (startPlaylistOnLaunch) {
                boolean playlistInUse =  playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playlistInUse) {
                    playTrack(0);
                }
                startPlaylistOnLaunch = false;
            }
        }
    }

    private SharedPreferences getPrefs () {
        return getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static Playlist.RepeatMode getRepeatModeDefault () {
        return Playlist.RepeatMode.OFF;
    }

    private Playlist.ShuffleMode getPlaylistMode () {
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
     * Scrolls back to the first row saved by saveListIndex, or to row 0 if nothing has been saved.
     */
    private void restoreListIndex () {
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int index = 0;
            index = settings.getInt("listIndex", index);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    /**
     * Saves the first fully visible row, where NO_POSITION (-1) becomes 0, together with the
     * list's playback state name and current index. commit writes synchronously before the
     * activity goes to the background.
     */
    private void saveListIndex () {
        if (layoutManager != null) {
            int visiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (visiblePosition == RecyclerView.NO_POSITION) {
                visiblePosition = 0;
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", visiblePosition);
                    if (playlist != null) {
                        editor.putString(
                            "playerState", playlist.playbackState.name());
                        editor.putInt(
                            "currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void expandPlaylist () {
        Intent intent = new Intent("com.ixlevan.usaflorida.Radio97932.PlaylistManager.action.EXPAND",
                                   null, getApplicationContext(), Radio97932_PlaylistManager.class);
        // The expander here adds no tracks. It only publishes a list shell with this screen's key,
        // modes and owner, which the manager fills from the four resource arrays sent in the
        // intent.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = PLAYLIST_KEY;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio97932_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILES_RES_ID", R.array.Radio97932_track_files);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.TITLES_RES_ID", 
                        R.array.Radio97932_track_titles);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
                        R.array.Radio97932_track_descriptions);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
                        R.array.Radio97932_track_types);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        // The manager saves after expanding, which is why the PLAYLIST_EXPANDED handler does not
        // call savePlaylist.
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner keeps running until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        startRefreshAnimation();
    }

    /**
     * Writes the shuffle mode to both the local list and the service's list, so the change applies
     * at once, and stores its name under PLAYLIST_MODE. A null message, as the options menu
     * passes, means no toast.
     */
    private void setPlaylistMode (Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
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
     * The service's repeat mode is changed through its setter and the local list's through its
     * field. The mode name is stored under REPEAT_MODE.
     */
    private void setRepeatMode (Playlist.RepeatMode repeatMode, String message) {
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

    private void updatePlayPauseButtons (boolean isPlaySelected) {
        // The pause button is shown only when playback was reported and the service holds this
        // list. Exactly one of play and pause stays visible.
        isPlaySelected = isPlaySelected && isPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaySelected) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaySelected) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void startBlinking () {
        if (blinkRunnable != null) {
            blinkRunnable.start();
        }
    }

    /**
     * After stopping, the time view is made visible so it is not left hidden halfway through a
     * blink.
     */
    private void stopBlinking () {
        if (blinkRunnable != null && timeCurrentView != null) {
            blinkRunnable.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress () {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * If the menu item does not exist yet, progressWhenReady stays true and onCreateOptionsMenu
     * calls this again once the item is found.
     */
    private void startRefreshAnimation () {
        progressWhenReady = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
    }

    private void stopRefreshAnimation () {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * The time view is looked up lazily, because startBlinking and the blink runnable depend on it
     * being set here first.
     */
    private void setTimeText (String time) {
        if ((timeCurrentView == null)) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * Polls the service position once a second and reposts itself only while the service is
     * playing, so the chain ends on pause or stop. A position of -1 means none is known: the text
     * shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run () {
            if (audioService == null) {
                return;
            }
            int seekPosition;
            if (seekBar != null) {
                seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                    
                } else {
                    seekBar.setProgress(seekPosition);
                    setTimeText("0:00");
                }
                // The repost uses whichever view exists. onStop removes callbacks only from
                // timeCurrentView.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000L);
                }
            } else {
                seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(this, 1000L);
                }
            }
        }
    };

    private MenuItem refreshMenuItem;
    private boolean needRefreshAction;

    private void updateNowPlaying () {
        if (audioService != null && isPlaylistPlaying()) {
            int seekPosition;
            if (audioService.hasTrack()) {
                // The title is written only when the view reference is null, which happens after
                // onStop or playTrack. Otherwise broadcasts keep it current.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        // Pending callbacks are removed first so repeated calls keep just one poll
                        // chain running.
                        timeCurrentView.removeCallbacks(progressRunnable);
                        timeCurrentView.postDelayed(progressRunnable, 1000L);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void savePlaylist () {
        Intent intent = new Intent("com.ixlevan.usaflorida.Radio97932.PlaylistManager.action.SAVE",
                                   null,
                                   this,
                                   Radio97932_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        // The list is published to the manager before the service starts, so the SAVE action
        // writes this exact list object.
        Radio97932_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * A maximum age of 0 is used while track info is being restored, and ONE_DAY otherwise.
     */
    private void loadPlaylist (long ageInMilliseconds) {
        Intent intent = new Intent("com.ixlevan.usaflorida.Radio97932.PlaylistManager.action.LOAD",
                                   null,
                                   this,
                                   Radio97932_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.MAX_AGE_MILLISECS", ageInMilliseconds);
        startService(intent);
    }

    @Override
    protected void onRestart () {
        super.onRestart();
        // Only expandable lists are refreshed on restart. Status EXPANDED expands again, SAVED
        // reloads with a one-day limit, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio97932_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(ONE_DAY);
            }
        }
    }

    @Override
    protected void setContentView () {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio97932_activity_title);

        // The placeholder stub is replaced with the radio controls layout. NO_ID keeps the id that
        // the inflated layout's root declares.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play, pause and stop are wired to onClick. Skip, shuffle and repeat are handled there as
        // well when their views are wired elsewhere.
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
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
            if (stopButton != null) stopButton.setOnClickListener(this);

        // The list view and its layout manager must exist before anything calls
        // refreshPlaylistAdapter or the service connections.
        playlistView = (RecyclerView)findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (stationId == -1) {
            stationId = StationNames.getDefaultId(this);
        }

        boolean trackInfoPending = false;

        // Restores the track info dialog state, the status title and the menu flags from the saved
        // state.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadUrl = savedInstanceState.getString(LAST_BAD_7_HTML);
            trackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            trackInfoPending = trackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) setTrackTitle(statusText);
            progressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        final Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: a fresh launch with AutoPlayTrack 3 keeps 3 and sets startPlaylistOnLaunch.
        // After rotation or a notification tap both are off, so playback is not restarted.
        startPlaylistOnLaunch = (savedInstanceState == null && !fromNotification);
        if (!startPlaylistOnLaunch) {
            autoPlayTrack = -1;
        }

        // If a previous instance left the manager loading or expanding, no new request is sent.
        // Its broadcast will arrive here, and only the flags and spinner are restored.
        boolean isLoadingOrExpanding = Radio97932_PlaylistManager.isLoadingOrExpanding(this);
        if (!isLoadingOrExpanding) {
            playlistExpandable = Playlist.isExpandable(
                this, R.array.Radio97932_track_types, R.array.Radio97932_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge;
                if (showingTrackInfo || trackInfoPending) {
                    maxAge = 0L;
                } else {
                    maxAge = ONE_DAY;
                }
                loadPlaylist(maxAge);
            } else {
                // A list that needs no expanding is built directly from the four parallel resource
                // arrays and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = PLAYLIST_KEY;
                expander = expander.addTracks(
                    this, R.array.Radio97932_track_files, R.array.Radio97932_track_titles,
                    R.array.Radio97932_track_descriptions, R.array.Radio97932_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistAdapter();
            }
        } else {
            // The flags are recomputed only on a fresh start, because a recreated activity already
            // restored them from its saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                    this, R.array.Radio97932_track_types, R.array.Radio97932_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio97932_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust music volume while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }
        // -1 means the toolbar theme's text colour is used for the controls until a swatch
        // arrives.
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog (int id) {
        Dialog result;
        switch (id) {
        // OK or cancel clears showingTrackInfo, so the dialog is not shown again after recreation.
        case TRACK_INFO_ID:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            result = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).
                setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick (DialogInterface dialog, int which) {
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel (DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            }).create();
            break;
        case TRACK_INFO_PROGRESS_ID:
            ProgressDialog dialog = new ProgressDialog(this);
            result = dialog;
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            // Cancelling the spinner stops the fetch and forgets the item. removeDialog discards
            // the cached dialog so the next request builds it fresh.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel (DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(TRACK_INFO_PROGRESS_ID);
                        }
                    }
                });
            break;
        default:
            result = super.onCreateDialog(id);
            break;
        }
        return result;
    }

    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is always shown as an action with its icon, or removed when sharing is
        // off.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable lists. A spinner requested before the menu
        // existed starts now.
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
    public void onDelayedAdLoad () {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy () {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed () {
        super.onBackPressed();
    }

    /**
     * Request codes 1 to 3 come from setRingtoneWithPermission. When access is granted the waiting
     * row is applied with its matching RingtoneManager type. The pending pair is cleared after any
     * result, including a denial.
     */
    @Override
    public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public boolean onContextItemSelected (MenuItem menuItem) {
        // The item id holds the row position put there by onCreateItemContextMenu, and -1 goes to
        // the superclass.
        int selectedIndex = menuItem.getItemId();
        if (selectedIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            // Track info stores the item and shows the spinner. onPrepareDialog then starts the
            // fetch.
            case 6:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(selectedIndex);
                    if (trackItem != null) {
                        this.trackInfoItem = trackItem;
                        showDialog(TRACK_INFO_PROGRESS_ID);
                    }
                }
                break;

            // The ringtone, notification and alarm groups each need the write-settings permission
            // first. Without it, the settings screen flow saves the request and continues through
            // onActivityResult.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, selectedIndex);
                    } else {
                        requestWriteSettingsPermission(1, selectedIndex);
                    }
                }
                break;

            case 2:
                if(notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, selectedIndex);
                    } else {
                        requestWriteSettingsPermission(2, selectedIndex);
                    }
                }
                break;

            case 3:
                if(alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, selectedIndex);
                    } else {
                        requestWriteSettingsPermission(3, selectedIndex);
                    }
                }
                break;

            case 4:
                if(shareEnabled) {
                    Intent trackIntent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(selectedIndex);
                        if (item != null) {
                            String shareBody = formatListeningTo(item);
                            // With no usable item text, the share falls back to "listening to"
                            // plus the station name.
                            if (shareBody.length() == 0) {
                                shareBody = getString(R.string.listening_to, 
                                              StationNames.getName(Radio97932.this, stationId));
                            }
                            trackIntent = new Intent(Intent.ACTION_SEND);
                            trackIntent.setType("text/plain");
                            trackIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (trackIntent != null) {
                        startActivity(trackIntent);
                    }
                }
                break;

            // Download-then-play for a remote, non-live item. It builds a play intent for the
            // service, adds a PendingIntent that reloads this playlist, and wraps the whole thing
            // in a PendingIntent given to the cache download.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(selectedIndex);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator.next(), so
                        // it is not matched with an earlier pending intent of the same action.
                        int id = IdGenerator.next();
                        Playlist itemPlaylist = playlist;
                        String title = audioItem.title;
                        Intent launchIntent = new Intent("com.ixlevan.usaflorida.audio.action.PLAY", null,
                                                         this, AudioService.class);
                        launchIntent.putExtra("com.ixlevan.usaflorida.extra.TRACK_INDEX", selectedIndex);
                        launchIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 3);
                        if (itemPlaylist != null) {
                            launchIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYLIST_ID", itemPlaylist.id);
                        }
                        launchIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYLIST_MANAGER_PREFIX",
                                              Radio97932_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            launchIntent.putExtra("com.ixlevan.usaflorida.extra.TITLE", title);
                        }
                        Intent serviceIntent = Radio97932_PlaylistManager.createLoadIntent(
                            this, PLAYLIST_FILE);
                        launchIntent.putExtra(
                            "com.ixlevan.usaflorida.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), serviceIntent, 0));
                        PendingIntent pendingLaunchIntent = PendingIntent.getService(
                            this, id, launchIntent, 0);
                        if (pendingLaunchIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        } else {
                            processCacheMenuItem(audioItem, pendingLaunchIntent);
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
                break;

            // Plain download without auto-play. It calls the bound cache service directly, or
            // sends a DOWNLOAD intent when the service is not bound.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(selectedIndex);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        } else {
                            Intent intent2 = new Intent("com.ixlevan.usaflorida.AudioCache.action.DOWNLOAD",
                                                        null,
                                                        getApplicationContext(),
                                                        AudioCacheService.class);
                            intent2.putExtra("com.ixlevan.usaflorida.extra.FROM_URI",
                                             audioItem.uri);
                            intent2.putExtra("com.ixlevan.usaflorida.extra.AUTOPLAY", false);
                            startService(intent2);
                        }
                    }
                }
                break;

            // Cancelling works only through a bound cache service.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(selectedIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case 14:
            case 15:
                playTrack(selectedIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when the row is the service's current track on this same
            // list, so tapping another row never interrupts playback.
            case 16:
                if (audioService != null && playlist != null) {
                    boolean playlistInUse = playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(selectedIndex);
                    if (playlistInUse) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
                                                   this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;

            case 17:
                if (audioService != null && playlist != null) {
                    boolean playlistInUse = playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(selectedIndex);
                    if (playlistInUse) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                                                   this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;

            // Sets the entry's stored int to 0. When the row is the current track on this list,
            // the service is reset as well. The list is redrawn if either step ran.
            case 18:
                boolean updated = false;
                if (audioService != null && playlist != null) {
                    boolean playlistInUse = playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(selectedIndex);
                    if (playlistInUse) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.reset();
                        if (audioCacheService != null) {
                            audioCacheService.setEntryInt(playlist.getUri(selectedIndex), 0);
                        }
                        updated = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setEntryInt(playlist.getUri(selectedIndex), 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the row's cache entry, directly when bound or through a DELETE intent
            // otherwise.
            case 19:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(selectedIndex);
                    if (item != null) {
                        if (audioCacheService == null) {
                            Intent serviceIntent = new Intent(
                                "com.ixlevan.usaflorida.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra(
                                "com.ixlevan.usaflorida.extra.FROM_URI",
                                item.uri);
                            startService(serviceIntent);
                        } else {
                            audioCacheService.deleteEntry(item.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }
        // Every listed group returns true even when its conditions stopped any action.
        return true;
    }
    
    /**
     * Starts a download that plays when done. A bound service gets the call directly, otherwise a
     * DOWNLOAD intent carries AUTOPLAY true and the pending play intent. A null intent does
     * nothing.
     */
    private void processCacheMenuItem (AudioItem audioItem, PendingIntent intent) {
        if (intent != null) {
            if (audioCacheService != null) {
                audioCacheService.startDownload(audioItem.uri, false, true, intent);
            } else {
                Intent serviceIntent = new Intent("com.ixlevan.usaflorida.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                serviceIntent.putExtra("com.ixlevan.usaflorida.extra.FROM_URI", audioItem.uri);
                serviceIntent.putExtra("com.ixlevan.usaflorida.extra.AUTOPLAY", true);
                serviceIntent.putExtra("com.ixlevan.usaflorida.extra.AUTOPLAY_INTENT", intent);
                startService(serviceIntent);
            }
        }
    }

    /**
     * Checks in order: storage mounted, list present, valid row, not a live stream, and a phone
     * radio for a phone ringtone. Each failure shows a toast. On success the item, folder and type
     * go to SetRingtoneService.
     */
    private void setRingtone (int itemIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(itemIndex)) {
                    audioItem = playlist.getItem(itemIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    } else if (!(hasTelephony())
                        && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ixlevan.usaflorida.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.ixlevan.usaflorida.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.ixlevan.usaflorida.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private String onShareItemSelected () {
        String shareBody = "";
        // The service's track comes first: its now-playing text in the listening_to format, with a
        // remote item's uri added after a space. Example: text "X" and uri u give
        // listening_to("X") followed by " u".
        if (audioService != null && audioService.hasTrack()) {
            String trackTitle =  audioService.getNowPlayingText();
            if (trackTitle != null && trackTitle.length() > 0
                && !trackTitle.equals(getString(R.string.no_track))) {
                shareBody = getString(R.string.listening_to, trackTitle);
            }
            AudioItem item = audioService.getCurrentItem();
            if (item != null && item.isRemote()) {
                if (shareBody.length() > 0) {
                    shareBody += " ";
                }
                shareBody += item.uri;
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            // Without a service track, the list's selected item is formatted instead.
            shareBody = formatListeningTo(playlist.getCurrentItem());
        }
        // If neither source produced text, the station name is used, so the share always has text.
        if (shareBody.length() == 0) {
            shareBody = getString(R.string.listening_to, 
                                  StationNames.getName(this, stationId));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, shareBody);
        startActivity(intent);
        return shareBody;
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        case R.id.goto_current_track:
            handled = true;
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
        case R.id.refresh:
            handled = true;
            saveListIndex();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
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
            handled = true;
            onShareItemSelected();
            break;
        // The shuffle cases leave handled false, so the superclass also receives these items.
        case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.stop:
            handled = true;
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio97932.this, audioService.getClass());
                startService(stopIntent);
            }
            break;
        default:
            break;
        }
        if (handled || super.onOptionsItemSelected(item)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Saving the scroll position on pause means restoreListIndex finds it even if the process is
     * later killed.
     */
    @Override
    public void onPause () {
        super.onPause();
        saveListIndex();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog (int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Fills the info dialog. Each empty section hides its heading, divider line and text
        // together, and an empty title shows track_has_no_title.
        if (id == TRACK_INFO_ID) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText((trackInfoTitle == null || trackInfoTitle.length() == 0)
                        ? getString(R.string.track_has_no_title) : trackInfoTitle);
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }
                View descHeading = trackInfoView.findViewById(R.id.description_heading);
                View descLine = trackInfoView.findViewById(R.id.description_line);
                TextView descText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descHeading != null) descHeading.setVisibility(View.VISIBLE);
                    if (descLine != null) descLine.setVisibility(View.VISIBLE);
                    if (descText != null) {
                        descText.setText(trackInfoDescription);
                        descText.setVisibility(View.VISIBLE);
                        // Scrolling is posted so it runs after the description has been laid out.
                        // Otherwise the saved offset could be clamped.
                        final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            scroll.post(new Runnable() { 
                                    @Override
                                    public final void run() { 
                                        scroll.scrollTo(0, trackInfoScrollY); 
                                    } 
                                });
                        }
                    }
                } else {
                    if (descHeading != null) descHeading.setVisibility(View.GONE);
                    if (descLine != null) descLine.setVisibility(View.GONE);
                    if (descText != null) descText.setVisibility(View.GONE);
                }
            }
        } else if (id == TRACK_INFO_PROGRESS_ID) {
            // Chooses the fetch by item type. Live streams use StreamInfoTask, assets use
            // AssetMetadataTask on an asset file descriptor, and other items use
            // StreamMetadataTask. A missing item posts the failure runnable.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // lastBadUrl stays unchanged here; only a different location triggers a new
                    // fetch.
                    if (isNewHtml(item.uri)) {
                        trackInfoItem = item;
                        StreamInfoTask infoTask = new StreamInfoTask(new StreamInfoListener(this, item));
                        trackInfoTask = infoTask;
                        infoTask.execute(new String[] {item.uri});
                    } else {
                        // A live stream whose uri equals lastBadUrl shows empty info without
                        // fetching again.
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    trackInfoItem = item;
                    TrackInfoCallback listener = new TrackInfoCallbackImpl(this, item);
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String fileName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // The list folder is prefixed when present. Example: folder "audio"
                            // and uri "a.mp3" open "audio/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }
                            assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(fileName)});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the fetch state is cleared and the
                            // spinner is swapped for the info dialog with empty info, posted so it
                            // runs after this prepare call.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run(){
                                            removeDialog(TRACK_INFO_PROGRESS_ID);
                                            showTrackInfo(item, TrackInfo2.empty());
                                        }
                                    });
                                }
                        }
                    } else {
                        StreamMetadataTask streamTask = new StreamMetadataTask(listener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[] {item.uri});
                    }
                }
            } else {
                 if (handler != null) {
                        handler.post(new TrackInfoFailureRunnable(this));
                }
            }
        }
    }

    /**
     * Clears the fetch state at once, then posts the dialog work to the main thread because task
     * callbacks may call this from elsewhere. The title gets the song title after two line breaks,
     * for example "Station", a blank line, then "Song".
     */
    void showTrackInfo (final AudioItem item, final TrackInfo2 trackInfo) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run(){
                    removeDialog(TRACK_INFO_PROGRESS_ID);
                    // Compared by identity with the shared empty instance. That instance, or null,
                    // gives the plain title and an empty statistics block.
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        String newline = System.getProperty("line.separator");
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Builds five lines: online or offline, current and unique listeners,
                        // peak, maximum, and bitrate.
                        trackInfoShoutcast = getString(trackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                            getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + newline + 
                            getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + newline + 
                            getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + newline + 
                            getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are cleared, so onPrepareDialog hides those sections.
                    // The description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_ID);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    @Override
    protected void onRestoreInstanceState (Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume () {
        super.onResume();
    }

    /**
     * Marks that the instance is being kept across a configuration change. onPause clears the flag
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance () {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Bundle keys used by onSaveInstanceState and read back in onCreate.
     */
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String LAST_BAD_7_HTML = "LastBad7Html";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

    private static final String STATUS_TEXT = "StatusText";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    @Override
    public void onSaveInstanceState (Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item of an unfinished fetch is saved so onCreate can see that track info is pending.
        if (trackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, trackInfoItem);
        }
        outState.putString(LAST_BAD_7_HTML, lastBadUrl);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing. Otherwise
        // the last stored value is not saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    public void onStart () {
        super.onStart();
        playerMode = PodcastPreferences.getPlayerType(this);
        // A bind is requested only when none is connected or pending. The START intent carries the
        // player type.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent(
                "com.ixlevan.usaflorida.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // A failed bind leaves cacheBound false, so onStop does not try to unbind it.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The receivers are registered with LocalBroadcastManager, so they get only broadcasts
        // sent inside this app's process. Each one is registered once per start.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlevan.usaflorida.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ixlevan.usaflorida.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ixlevan.usaflorida.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ixlevan.usaflorida.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ixlevan.usaflorida.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlevan.usaflorida.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ixlevan.usaflorida.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                "com.ixlevan.usaflorida.Radio97932.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ixlevan.usaflorida.Radio97932.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ixlevan.usaflorida.Radio97932.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ixlevan.usaflorida.Radio97932.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ixlevan.usaflorida.Radio97932.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }
        // The service may not be connected yet. onServiceConnected calls this again once it is.
        updateNowPlaying();
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            String broadcastAction = intent.getAction();
            if ("com.ixlevan.usaflorida.SetRingtoneService.RINGTONE_SET".equals(broadcastAction)) {
            } else if ("com.ixlevan.usaflorida.SetRingtoneService.ERROR".equals(broadcastAction)) {
            }
        }
    }

    @Override
    public void onStop () {
        super.onStop();
        // The playlist is saved unless the manager is already saving or expanding, to avoid
        // overlapping writes to the same file.
        if (playlistExpandable && !Radio97932_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinds whether the bind completed or is still pending, and resets both flags so the
        // next onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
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
        // Cached views are dropped and the poll and blink are stopped, so nothing updates the UI
        // while the screen is stopped. The spinner is collapsed last.
        trackTitleView = null;
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressRunnable);
        }
        blinkRunnable.stop();
        seekBar = null;
        stopRefreshAnimation();
    }
}

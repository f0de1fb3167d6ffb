/*
 * Shows a list of audio items, built from resource arrays or a saved JSON list, and controls
 * playback through a bound AudioService that is kept in step with that list. onStart binds the
 * playback and cache services and registers three local broadcast receivers; onStop undoes each,
 * so service updates reach the screen only while it is started. When the service holds the same
 * list, its instance replaces the local one, so the current index and playback state are shared.
 * Context-menu groups drive ringtone setting behind permission steps, sharing, track info fetches
 * and cache downloads, while CacheSyncTask reconciles cache entries with files on disk.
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

public class Radio97927 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;
    private static boolean enabled = true;
    /**
     * Static, so one checker serves every instance; isParentReachable asks it about the "material"
     * parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private int toolbarColor;
    private String statusText;
    /**
     * Set in onServiceConnected and cleared on disconnect and in onDestroy. It is null whenever
     * the playback service is not bound, which is why the code checks it before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True once bindService for the cache service succeeds in onStart, so that onStop knows to
     * unbind; onServiceConnected also sets it.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * At most one reconciliation task is kept. Each STATE_CHANGED broadcast cancels the previous
     * task before starting a new one, and onStop cancels it.
     */
    private Radio97927.CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog's scroll view. It is saved while the dialog is open
     * and reapplied after the description is laid out.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the contents of dialog 2. They are written by showTrackInfo or by
     * the asset-failure path, read by onPrepareDialog, and round-trip through the saved instance
     * state so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is up. It is parcelled into the
     * saved state so a recreated activity knows a fetch was under way, and onPrepareDialog for
     * dialog 3 starts the fetch for it.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info fetch, if any. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and it is cleared whenever showTrackInfo is called.
     */
    TrackInfoTask metadataTask;
    /**
     * A source whose info is not fetched again, so live-stream lookups for it go straight to an
     * empty result. Because the field is volatile, a write from another thread is seen by the main
     * thread without locking.
     */
    volatile String lastBadUrl;
    /**
     * True when the track resource arrays must be expanded through the playlist manager. It then
     * drives loading in onCreate, saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification. It is consumed once, by
     * refreshAdapter or onServiceConnected, whichever first has both a playlist and a service.
     */
    private boolean autoPlayOnStart;
    private boolean retainedForConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * True only while a refresh spinner start is waiting for the refresh menu item to exist.
     * onCreateOptionsMenu replays the start, and stopRefreshAnimation clears the flag.
     */
    private boolean refreshAnimating;
    /**
     * Whether the options menu keeps the refresh item; it is set when the playlist is expandable.
     */
    private boolean needRefresh;
    /**
     * True while track info dialog 2 is shown or about to be shown. OK or cancel clears it, and
     * onPrepareDialog fills the dialog only when it is set.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheLoadState cacheLoadState;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Holds -1 until onCreate picks the default station id. The id is used as the fallback for
     * share text.
     */
    int stationId = -1;
    /**
     * pendingRequestCode (1 ringtone, 2 notification, 3 alarm) and pendingItemIndex keep a
     * ringtone request alive across the rationale dialog, the system write-settings screen and the
     * permission prompt. A value of -1 means nothing is pending, and the handlers reset both when
     * a request ends.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * One Toast object is made on first use and reused by showToast, so each message updates the
     * same toast.
     */
    private Toast toast = null;
    /**
     * Replaced by applyColorTheme when a colour is passed or the toolbar theme supplies one.
     * applyColorTheme runs at the end of onCreate and again from onToolbarSwatchReady.
     */
    private int textColor = -536870913;
    private int accentColor = -536870913;
    /**
     * serviceBound is true only from onServiceConnected until disconnect or onStop. bindRequested
     * is true from the bindService call until onStop. Checking both prevents a second bind before
     * the first one connects, and onStop unbinds if either is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags gate the context-menu entries and handlers for groups 1 to 4; as initialised,
     * only sharing is offered.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Keeps the share action pinned in the toolbar; when it is false, onCreateOptionsMenu removes
     * the action.
     */
    private boolean shareActionVisible = true;
    /**
     * Phase of the blinking time display. Each BlinkTimer tick shows or hides the time view and
     * then flips this flag.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the no-argument constructor while the activity is built, so it posts to the
     * main thread's looper. Fetch results and error handling are routed through it.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Row index from the AutoPlayTrack intent extra, or -1 for none. It wins over autoPlayOnStart
     * and is cleared once used.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Connection for AudioService. Both the START bind in onStart and the play bind in playTrackAt
     * use it, and onStop unbinds it.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The service is read through the binder's serviceRef; later steps check audioService
            // for null before using it.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            // The UI is synced before the playlist handoff; syncPlaybackUi does nothing unless the
            // service is already playing this screen's list.
            syncPlaybackUi();
            // Reconnecting while this list is paused restarts the blinking time display, in the
            // same way as the Paused broadcast handling.
            if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused && blinkController != null) {
                blinkController.start();
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    // When the service already plays a matching list, its instance replaces the
                    // local one and the adapter's, so the current index and playback state are
                    // read from one object. A non-empty service list that differs is left alone.
                    if (playlist.isSameAs(serviceList)) {
                        playlist = serviceList;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    // A service with no list, or an empty one, receives this screen's list without
                    // starting playback.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // An explicit AutoPlayTrack index takes priority over the plain start flag. Both
                // are cleared after use so a later reconnect does not restart playback. Playback
                // starts only when the service is stopped, or paused on another playlist.
                boolean canStart = audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist());
                if (autoPlayTrackIndex >= 0) {
                    if (canStart) {
                        playTrackAt(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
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
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared. bindRequested stays set, so onStart will not bind
            // again until onStop has run.
            serviceBound = false;
            audioService = null;
        }
    };
    /**
     * Connection for AudioCacheService, bound in onStart and unbound in onStop.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            // Once the cache service connects, it is pointed at its current file and asked to load
            // this screen's cache file in the background.
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadInBackground("Radio97927_cache.dat");
            // If the adapter does not exist yet, refreshAdapter passes the cache service when it
            // creates the adapter.
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService(audioCacheService);
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // cacheBound is left true here, so onStop still unbinds.
            audioCacheService = null;
            cacheLoadState = null;
        }
    };
    /**
     * Blinking time display: each tick shows or hides timeCurrentView and flips blinkVisible. It
     * starts when this list is paused, and it stops on Preparing, Stopped, Playing and in onStop.
     * The tick rate is set inside BlinkTimer.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        public final void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }

        }
    });
    /**
     * Self-rescheduling one-second loop. It reads the position, updates the seek bar and the time
     * text, and posts itself again only while the service is playing, so the loop ends on pause or
     * stop. A position of -1 shows "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        public final void run() {
            if (audioService != null) {
                // With a seek bar, the loop repeats on the seek bar; otherwise it repeats on the
                // time view.
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    // A stopped or paused service ends the loop here; syncPlaybackUi starts a new
                    // loop when playback resumes.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(this, 1000L);
                    }
                }
            }

        }
    };

    /**
     * For example, a title "Song" with artist "A" and year "1999" and no album gives "Song (A,
     * 1999)". Remote items append uri after a space. Without a title, uri alone is used. A
     * non-empty result is passed through R.string.listening_to; an empty one is returned as is.
     */
    private String buildNowPlayingText(AudioItem item) {
        // The text stays empty when item is null, or when it has neither a title nor a uri, and an
        // empty result skips the listening_to wrapper.
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Only the parts present go inside the parentheses, joined by ", ". For example,
                // no artist, album "B" and year "2000" give "Song (B, 2000)"; with all three
                // absent the text is just "Song".
                if (hasArtist || hasAlbum || hasYear) {
                    text = title + " (";
                    if (hasArtist) {
                        text = text + artist;
                        if (hasAlbum) {
                            text = text + ", " + album;
                        }

                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasAlbum) {
                        text = text + album;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasYear) {
                        text = text + year;
                    }

                    text = text + ")";
                } else {
                    text = title;
                }

                // The uri is appended only on the titled path. For a remote item titled "Song"
                // with uri u, the text becomes "Song u".
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }

                    text = text + item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return text.length() > 0 ? this.getString(R.string.listening_to, text) : text;
    }

    /**
     * Sets a ringtone once storage write access is held. Without that access, either a rationale
     * dialog or the system prompt is shown, and the stored pending pair lets
     * onRequestPermissionsResult finish the job; the request code doubles as the ringtone kind.
     * With access, codes 1, 2 and 3 map to ringtone, notification and alarm, any other code does
     * nothing, and the pending pair is cleared.
     */
    private void setRingtoneWithPermission(int requestCode, int index) {
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = index;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        // OK asks for the permission with the stored code. Cancel, any other
                        // button and dismissal all drop the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio97927.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                // No rationale is needed, so the permission is requested directly. The result
                // arrives in onRequestPermissionsResult under the same code.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    this.setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setAsRingtone(index, RingtoneManager.TYPE_ALARM);
            }

            this.pendingRequestCode = -1;
            this.pendingItemIndex = -1;
        }

    }

    /**
     * Asks the playlist manager service to load the saved JSON list and passes maxAge through
     * unchanged, in milliseconds. onCreate uses 86400000 (one day) or 0, and onRestart uses one
     * day. Replies arrive as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcasts to
     * PlaylistManagerReceiver, which falls back to expandPlaylist on the latter.
     */
    private void requestPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.ixlevan.usaflorida.Radio97927.PlaylistManager.action.LOAD", null, this, Radio97927_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", "Radio97927_playlist.json");
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * Shows the fetched info for item in dialog 2. The fetch state is cleared at once, and the UI
     * work is posted to the main-thread handler, so a caller on another thread can use this
     * method. A null info, or the object that TrackInfo2.empty() returns (compared by reference),
     * yields the item's title and no statistics.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        this.metadataTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                public final void run() {
                    removeDialog(3);
                    String infoDescription;
                    if (info != null && info != TrackInfo2.empty()) {
                        // With info, the title becomes the item title, a blank line, and then the
                        // song title. For example, "Station A", a blank line, "Some Song". The
                        // statistics text has one line each for online status, current and unique
                        // listeners, peak, maximum and bitrate.
                        String systemSeparator = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + systemSeparator + systemSeparator + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        infoDescription = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + systemSeparator + getString(R.string.metadata_current_listeners, new Object[]{info.currentListeners, info.uniqueListeners}) + systemSeparator + getString(R.string.metadata_peak_listeners, new Object[]{info.peakListeners}) + systemSeparator + getString(R.string.metadata_max_listeners, new Object[]{info.maxListeners}) + systemSeparator + getString(R.string.metadata_bitrate, new Object[]{info.bitrate});
                    } else {
                        trackInfoTitle = item.title;
                        infoDescription = "";
                    }

                    // Artist, album and year are blanked because this path takes none of them from
                    // info. The scroll offset is reset so the dialog starts at the top, and
                    // showDialog(2) triggers onPrepareDialog, which hides empty sections.
                    trackInfoShoutcast = infoDescription;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewTrackInfo(item.uri);
                }
            });
        }

    }

    /**
     * Writes mode to the local playlist and to the service's list (possibly the same object), then
     * stores its name under PLAYLIST_MODE with a synchronous commit. The toast shows only for
     * non-empty text, so menu items pass null to stay silent, while the shuffle button passes a
     * message.
     */
    private void setPlaybackOrder(Playlist.ShuffleMode mode, String toastText) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }

        Playlist serviceList = null;
        if (this.audioService != null) {
            serviceList = this.audioService.getPlaylist();
        }

        if (serviceList != null) {
            serviceList.shuffleMode = mode;
        }

        SharedPreferences preferences = this.getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }

    }

    /**
     * Follows the same pattern as setPlaybackOrder, for repeat: the service is updated first
     * through its setter, then the local list, then REPEAT_MODE in preferences. For example, the
     * repeat button on OFF stores "ONE_TRACK".
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        SharedPreferences preferences = this.getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }

    }

    /**
     * One listener serves both buttons and tells them apart by the which argument (BUTTON_POSITIVE
     * or BUTTON_NEGATIVE). The cancel listener covers back presses and outside taps.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Play and pause are mutually exclusive. Pause shows only when playing is true and the service
     * plays this screen's list, so playback of another list leaves play visible. Each view is
     * looked up again if its cached reference is null.
     */
    private void updateControlButtons(boolean playing) {
        boolean showPause = playing && this.isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * False for a null source or one equal to lastBadUrl, so that source is not fetched again.
     */
    private boolean isNewTrackInfo(String url) {
        return url != null && !url.equals(this.lastBadUrl);
    }

    /**
     * Explains why write-settings access is needed. OK opens the system screen for this package
     * with request code 50, and onActivityResult then resumes the ringtone request from the stored
     * pending pair. Cancel or dismissal clears that pair.
     */
    private void requestSettingsWithPermission(int requestCode, int index) {
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = index;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.ixlevan.usaflorida"));
                        startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        });
    }

    // Hands the loaded playlist to the service, keeping the current track if the service plays the same list.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = this.audioService.getPlaylist();
            if (currentPlaylist != null) {
                // When the service's list is not the screen's current list, it must at least match
                // newPlaylist for the handoff to go ahead; otherwise the method returns without
                // touching the service.
                if (!currentPlaylist.equals(this.playlist)) {
                    if (!currentPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    int currentIndex = currentPlaylist.getCurrentIndex();
                    // The old index is kept only if it still points at the item the service is
                    // playing. Otherwise the playing item is looked up in the new list, first by
                    // item and then by its uri value. For example, if the service plays index 3
                    // and that row still holds the playing item, the new list is set to 3. If the
                    // row has moved to 5, the lookup finds 5. If the item is not found, the index
                    // stays -1 and setCurrentIndex is skipped.
                    if (currentIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(currentIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // Whenever the service had a list, its playback state is copied onto the new list,
                // so rows show playing or paused correctly.
                newPlaylist.playbackState = this.audioService.getState();
            }

            // When reached, whether the service had no list or a matching one, the new list
            // becomes the service's list.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Empty or null messages are ignored. The toast is made once with empty text and then reused.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }

    }

    /**
     * A color of -1 means the text colour is taken from the toolbar theme attribute; if that
     * attribute is absent, the previous textColor stays. The accent colour is derived from the
     * same theme and seeded with textColor. The play, pause and stop icons are tinted with SRC_IN,
     * which keeps each icon's shape and replaces its colour.
     */
    private void applyColorTheme(int color) {
        if (color == -1) {
            int attr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (attr != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attr));
                this.textColor = color;
            }
        } else {
            this.textColor = color;
        }

        this.accentColor = this.textColor;
        int colorAttrs = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (colorAttrs != 0) {
            color = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, colorAttrs), this.textColor);
            this.accentColor = color;
        }

        ImageView playView = (ImageView)this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView)this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.textColor);
        }

        TextView currentView = (TextView)this.findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(this.textColor);
        }

        ImageView stopView = (ImageView)this.findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Checks run in this order: storage mounted, playlist present, valid index, item exists, not a
     * live stream, and telephony only for type 1. The work is done by SetRingtoneService.
     */
    private void setAsRingtone(int index, int type) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                }

                if (item != null) {
                    // Live streams are refused with a message that names the ringtone kind, for
                    // example the alarm_sound string for TYPE_ALARM.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getRingtoneTypeName(type)}), Toast.LENGTH_LONG).show();
                    } else if (!this.hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The work is handed off with the item, the playlist folder and the type.
                        // SetRingtoneReceiver listens for the RINGTONE_SET and ERROR actions of
                        // that service.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ixlevan.usaflorida.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.ixlevan.usaflorida.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.ixlevan.usaflorida.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getRingtoneTypeName(type)}), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Finds the time view on first use; if the view is absent, this call does nothing.
     */
    private void setTimeText(String timeText) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(timeText);
        }

    }

    /**
     * Plays row currentIndex. The local list's index is moved first and the item is read from the
     * adapter. Only with both an item and a service is the list handed over and the play action
     * sent with TRACK_INDEX. startService keeps the service running beyond the binding. The index
     * moves even when nothing plays, and recyclerView must already exist.
     */
    private void playTrackAt(int currentIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(currentIndex);
        }

        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        AudioItem currentItem = null;
        if (adapter != null) {
            currentItem = (AudioItem)((PlaylistAdapter)adapter).getItem(currentIndex);
        }

        if (currentItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent startIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            startIntent.putExtra("com.ixlevan.usaflorida.extra.TRACK_INDEX", currentIndex);
            this.startService(startIntent);
            // Clearing the cached title view makes the next syncPlaybackUi look the view up again
            // and so refresh the title, because that method sets the title only when this
            // reference is null.
            this.trackTitleView = null;
            // If the service is not bound yet, it is bound with the same intent and
            // onServiceConnected syncs the UI; otherwise the UI is synced now.
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(startIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.syncPlaybackUi();
            }
        }

    }

    /**
     * The text is also kept in statusText, which is saved in the instance state and compared
     * against no_track by the broadcast handlers.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }

    }

    /**
     * Maps a RingtoneManager type to its display name. Callers pass only the three supported
     * types, and any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return this.getString(resId);
    }

    /**
     * Builds "radio_event" from the activity type string.
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the list from the track resource arrays through the playlist manager. A base list
     * with no tracks added, carrying this screen's path, order and owner, is placed in the
     * manager's static slot. The EXPAND action then carries the four array ids and the JSON file
     * name, with SAVE_AFTER_EXPANDING set. The spinner runs until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixlevan.usaflorida.Radio97927.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio97927_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio97927/radio_playlist_14";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getPlaybackOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        Radio97927_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILES_RES_ID", R.array.Radio97927_track_files);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio97927_track_titles);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio97927_track_descriptions);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio97927_track_types);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", "Radio97927_playlist.json");
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then restores
     * the saved scroll position. Auto-play from here starts only when the service is stopped, or
     * is paused on a different list, so a list the service is already playing is not restarted.
     * The auto-play flags are cleared whether or not playback started, so this runs at most once
     * per launch.
     */
    private void refreshAdapter() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                // This activity is passed three times, once for each listener role the adapter
                // takes, along with the current list and the row layout. The cache service may
                // still be null here; it is set again when it connects.
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio97927);
                adapter.setCacheService(this.audioCacheService);
                this.recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            // The saved scroll position is applied after the adapter is set or updated.
            this.restoreListPosition();
            // Without a bound service the auto-play flags are kept, and onServiceConnected runs
            // the same logic later.
            if (this.playlist != null && this.audioService != null) {
                if (this.autoPlayTrackIndex >= 0) {
                    boolean isSame = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !isSame) {
                        this.playTrackAt(this.autoPlayTrackIndex);
                    }

                    this.autoPlayTrackIndex = -1;
                } else {
                    // With no auto-play request pending, the method returns before the flag reset.
                    if (!this.autoPlayOnStart) {
                        return;
                    }

                    boolean isSame = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !isSame) {
                        this.playTrackAt(0);
                    }
                }

                this.autoPlayOnStart = false;
            }

        }
    }

    /**
     * Private preferences (mode 0) opened by name. PLAYLIST_MODE and REPEAT_MODE are stored here,
     * while the list position uses this activity's own getPreferences file.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.ixlevan.usaflorida.AudioActivity", 0);
    }

    private Playlist.ShuffleMode getPlaybackOrder() {
        Playlist.ShuffleMode order = Playlist.ShuffleMode.SEQUENTIAL;
        if (order == null) {
            if (this.playlist != null) {
                order = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                order = this.audioService.getShuffleMode();
            } else {
                order = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return order;
    }

    /**
     * Scrolls to the first fully visible row saved by saveListPosition; with no saved value, the
     * list starts at row 0.
     */
    private void restoreListPosition() {
        SharedPreferences sp = this.getPreferences(0);
        if (sp != null) {
            int listIndex = sp.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

    }

    /**
     * Stores the first fully visible row, plus the playlist's playback state name and current
     * index, in this activity's own preferences with a synchronous commit. Nothing is written
     * until the layout manager exists.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int listIndex = this.getListIndex();
            SharedPreferences sp = this.getPreferences(0);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    /**
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for example
     * with an empty list; that case maps to row 0.
     */
    private int getListIndex() {
        int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1) {
            listIndex = 0;
        }

        return listIndex;
    }

    /**
     * True only when the service's list matches this screen's list by isSameAs. Broadcast
     * handling, button state and next/previous routing all depend on it.
     */
    private boolean isPlaylistActive() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Before API 23, write-settings access comes from the manifest and so counts as granted; from
     * API 23 on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * A phone type of 0 (PHONE_TYPE_NONE) means no telephony, as on a Wi-Fi-only tablet. An absent
     * TelephonyManager is treated as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) this.getSystemService("phone");
        return tm == null || tm.getPhoneType() != 0;
    }

    /**
     * Only the exact "mounted" state passes; read-only media ("mounted_ro") or removed storage
     * fails.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh action view to show progress. If the menu item does not exist yet,
     * refreshAnimating is set so that onCreateOptionsMenu starts the spinner later; once the
     * spinner has started, the flag is cleared.
     */
    private void startRefreshAnimation() {
        boolean pending = true;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            pending = false;
        }

        this.refreshAnimating = pending;
    }

    /**
     * Collapses the refresh action view if present and drops any deferred start.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.refreshAnimating = false;
    }

    /**
     * Brings the title, time and buttons in line with the service, but only when the service plays
     * this screen's list. The title is fetched only if the cached title view is null, which
     * playTrackAt and onStop arrange.
     */
    private void syncPlaybackUi() {
        if (audioService != null && isPlaylistActive()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    this.setTrackTitle(audioService.getNowPlayingText());
                }

                int seek = audioService.getPosition();
                this.setTimeText(seek != -1 ? TimeFormatter.format(seek) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    // Pending runs are removed before posting, so repeated syncs keep a single
                    // one-second progress loop instead of stacking several.
                    timeCurrentView.removeCallbacks(progressRunnable);
                    timeCurrentView.postDelayed(progressRunnable, 1000L);
                }
            } else {
                this.setTimeText("0:00");
            }

            this.updateControlButtons(audioService.isPlaying());
        }

    }

    /**
     * Puts the current list in the manager's static slot and asks the manager to save it to the
     * JSON file. onStop calls this only when the manager is not already saving or expanding.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ixlevan.usaflorida.Radio97927.PlaylistManager.action.SAVE", null, this, Radio97927_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", "Radio97927_playlist.json");
        Radio97927_PlaylistManager.setLoadedPlaylist(playlist);
        this.startService(intent);
    }

    /**
     * The analytics title comes from a string resource, and the analytics type is the fixed
     * "Radio".
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio97927_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Candidate parent class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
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
     * A row tap plays that row; negative positions such as RecyclerView.NO_POSITION (-1) are
     * ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            this.playTrackAt(position);
            getAnalyticsEvent();
            this.getActivityTitleForAnalytics();
        }

    }

    /**
     * Builds the long-press menu for a valid row. Each entry's group id selects the action in
     * onContextItemSelected, and its item id carries the row; for example, long-pressing row 7
     * adds share as group 4 with item id 7. Info (group 6) needs a non-null item, the ringtone
     * entry also needs telephony, and the other entries follow their flags.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneEnabled && this.hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationSoundEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }

    }

    /**
     * Request code 50 returns from the system write-settings screen. If access is now granted and
     * a request is pending, it continues to the storage permission step; otherwise the pending
     * pair is cleared. The superclass sees every result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingItemIndex != -1) {
                    this.setRingtoneWithPermission(this.pendingRequestCode, this.pendingItemIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar buttons and the shuffle and repeat indicators by view id.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // Play hands over this list and starts at its current index, or at 0 with no
                    // list, passing the player type as an extra.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent startIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    startIntent.putExtra("com.ixlevan.usaflorida.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    startIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 3);
                    this.startService(startIntent);
                    getAnalyticsEvent();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service when it plays this list; otherwise only the
                // local index moves and the rows redraw.
                if (this.isPlaylistActive()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlaylistActive()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast; without a list,
                // getPlaybackOrder supplies the starting mode.
                if ((this.playlist != null ? this.playlist.shuffleMode : this.getPlaybackOrder()) == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. For example, a list on
                // ONE_TRACK moves to ALL_TRACKS with the repeating_all_songs toast. With no list,
                // the cycle starts from OFF.
                switch (this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        return;
                }
            }
        }

    }

    /**
     * The group id picks the action and the item id holds the row position. Groups 1 to 3 need
     * write-settings access first and then storage access. Groups 11 and 12 skip live and
     * non-downloadable items. 16 and 17 act only when the service plays this list and the row is
     * the current one. Every handled group returns true even when it did nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position; -1 means the entry is not tied to a row, so the
        // superclass handles it.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        } else {
            switch (item.getGroupId()) {
                case 1:
                    if (this.ringtoneEnabled) {
                        // Write-settings access is checked first; setRingtoneWithPermission then
                        // checks storage access.
                        if (this.canWriteSettings()) {
                            this.setRingtoneWithPermission(1, position);
                        } else {
                            this.requestSettingsWithPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (this.notificationSoundEnabled) {
                        if (this.canWriteSettings()) {
                            this.setRingtoneWithPermission(2, position);
                        } else {
                            this.requestSettingsWithPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (this.alarmSoundEnabled) {
                        if (this.canWriteSettings()) {
                            this.setRingtoneWithPermission(3, position);
                        } else {
                            this.requestSettingsWithPermission(3, position);
                        }
                    }
                    break;
                case 4:
                    if (this.shareEnabled) {
                        int messageId = 0;
                        Intent shareIntent = null;
                        String message = "";
                        // Share text is built like the now-playing text, and an item without a
                        // title or uri falls back to the station name. A missing playlist or item
                        // gives an error toast instead of the share sheet.
                        if (this.playlist != null) {
                            AudioItem shareItem = this.playlist.getItem(position);
                            if (shareItem != null) {
                                message = this.buildNowPlayingText(shareItem);
                                if (message.length() == 0) {
                                    message = this.getString(R.string.listening_to, new Object[]{StationNames.getName(this, this.stationId)});
                                }

                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", message);
                            } else {
                                messageId = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            messageId = R.string.error_no_playlist;
                        }

                        if (shareIntent != null) {
                            this.startActivity(shareIntent);
                        } else {
                            Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case 6:
                    if (this.playlist != null) {
                        AudioItem trackItem = this.playlist.getItem(position);
                        if (trackItem != null) {
                            // Stores the row's item and shows progress dialog 3; onPrepareDialog
                            // for that dialog starts the fetch.
                            this.pendingTrackItem = trackItem;
                            this.showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (this.playlist != null) {
                        AudioItem playItem = this.playlist.getItem(position);
                        if (playItem != null && playItem.isRemote() && !playItem.type.isLiveStream()) {
                            // Download-then-play for remote, non-live items. Each PendingIntent
                            // gets a fresh request code from IdGenerator, so two PendingIntents
                            // built from equal intents are not merged into one.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = this.playlist;
                            String title = playItem.title;
                            // The play intent names the row, player type, playlist id, manager
                            // prefix and title, and it carries a second PendingIntent that reloads
                            // the saved JSON list.
                            Intent playIntent = new Intent("com.ixlevan.usaflorida.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.ixlevan.usaflorida.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            playIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYLIST_MANAGER_PREFIX", Radio97927_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.ixlevan.usaflorida.extra.TITLE", title);
                            }

                            Intent loadIntent = Radio97927_PlaylistManager.createLoadIntent(this, "Radio97927_playlist.json");
                            playIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent pi = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pi != null) {
                                // With the cache service bound, the download is started directly
                                // with the play intent. Otherwise a DOWNLOAD intent with AUTOPLAY
                                // true and the play intent is sent to the cache service.
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.startDownload(playItem.uri, false, true, pi);
                                } else {
                                    Intent intent = new Intent("com.ixlevan.usaflorida.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.ixlevan.usaflorida.extra.FROM_URI", playItem.uri);
                                    intent.putExtra("com.ixlevan.usaflorida.extra.AUTOPLAY", true);
                                    intent.putExtra("com.ixlevan.usaflorida.extra.AUTOPLAY_INTENT", pi);
                                    this.startService(intent);
                                }

                                getAnalyticsEvent();
                                this.getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    if (this.playlist != null) {
                        AudioItem downloadItem = this.playlist.getItem(position);
                        if (downloadItem != null && downloadItem.isRemote() && !downloadItem.type.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                // A plain download without playback, using the same split between
                                // the bound service and an intent.
                                this.audioCacheService.download(downloadItem.uri);
                            } else {
                                Intent intent = new Intent("com.ixlevan.usaflorida.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixlevan.usaflorida.extra.FROM_URI", downloadItem.uri);
                                intent.putExtra("com.ixlevan.usaflorida.extra.AUTOPLAY", false);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; no intent is sent when it is
                    // unbound.
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem cancelItem = this.playlist.getItem(position);
                        if (cancelItem != null) {
                            this.audioCacheService.cancelDownload(cancelItem.uri);
                        }
                    }
                    break;
                case 14:
                // Groups 14 and 15 play the row, as a tap does.
                case 15:
                    this.playTrackAt(position);
                    getAnalyticsEvent();
                    this.getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause applies only when the service plays this list and the row is the
                    // current one; for other rows, nothing happens.
                    if (this.audioService != null && this.playlist != null) {
                        boolean isSame = this.playlist.isSameAs(this.audioService.getPlaylist());
                        if (isSame && this.playlist.isCurrentIndex(position)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                            this.startService(pauseIntent);
                        }
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null) {
                        boolean isSame = this.playlist.isSameAs(this.audioService.getPlaylist());
                        if (isSame && this.playlist.isCurrentIndex(position)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                            this.startService(stopIntent);
                        }
                    }
                    break;
                case 18:
                    // For the current row of this list, the service is reset and the row's cache
                    // entry value is set to 0. Other rows get only the entry reset, and only with
                    // a bound cache. The rows redraw when something changed.
                    if (this.audioService != null && this.playlist != null) {
                        boolean isSame = this.playlist.isSameAs(this.audioService.getPlaylist());
                        boolean cacheUpdated = false;
                        if (isSame && this.playlist.isCurrentIndex(position)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            this.audioService.reset();
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setEntryInt(this.playlist.getUri(position), 0);
                            }

                            cacheUpdated = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setEntryInt(this.playlist.getUri(position), 0);
                            cacheUpdated = true;
                        }

                        if (cacheUpdated) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (this.playlist != null) {
                        // Deletes the row's cache entry directly, or through a DELETE intent when
                        // the cache service is not bound.
                        AudioItem cancelItem = this.playlist.getItem(position);
                        if (cancelItem != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteEntry(cancelItem.uri);
                            } else {
                                Intent intent = new Intent("com.ixlevan.usaflorida.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixlevan.usaflorida.extra.FROM_URI", cancelItem.uri);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }
    }

    /**
     * Sets up the screen in this order: toolbar title, control bar, button listeners, list view,
     * default station, restored state, intent extras, the auto-play decision, then loading or
     * building the playlist, volume stream, ad, rotation and colours. Playlist setup depends on
     * the restored flags, so the saved state is read first.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio97927_activity_title);
        // The music_controls stub is replaced by the radio_controls layout; if inflation returns
        // null, the stub is hidden.
        ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // View.NO_ID keeps the inflated layout's own id instead of taking one from the stub.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if (this.stopButton == null) {
            this.stopButton = (ImageButton) this.findViewById(R.id.stop);
        }

        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        // Later code reads recyclerView without null checks, so this view must exist.
        // setHasFixedSize tells RecyclerView that adapter changes do not resize the view itself.
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.stationId == -1) {
            this.stationId = StationNames.getDefaultId(this);
        }

        boolean trackInfoPending;
        if (savedInstanceState != null) {
            // trackInfoPending becomes true when the track info dialog was open or a fetch was
            // pending at save time. In that case the load below passes a max age of 0 instead of a
            // day.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            // These keys, including "LastBad7Html", must match onSaveInstanceState exactly, or the
            // values are lost on recreation.
            this.lastBadUrl = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                trackInfoPending = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            // The restored refresh and expansion flags feed onCreateOptionsMenu and the branch
            // below that handles a busy manager.
            this.refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = this.getIntent();
        boolean fromNotification;
        if (intent != null) {
            // AutoPlayTrack selects a row to play once the service and the list are ready;
            // fromNotification marks a launch that must not auto-play.
            this.autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }

        // Auto-play happens only on a fresh launch that is not from a notification. For example, a
        // launcher start gives true, while a notification tap or a rotation gives false and also
        // drops any AutoPlayTrack index.
        this.autoPlayOnStart = savedInstanceState == null && !fromNotification;
        if (!this.autoPlayOnStart) {
            this.autoPlayTrackIndex = -1;
        }
        // If the manager is idle, an expandable list is loaded from JSON with the reply arriving
        // by broadcast, while a fixed list is built here from the four resource arrays and shown
        // at once. If the manager is busy, its broadcast brings the list; only a fresh start
        // recomputes the flags, and the spinner resumes if the manager is expanding.
        if (!Radio97927_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio97927_track_types, R.array.Radio97927_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                // For example, a normal start passes 86400000 (one day), while returning with the
                // info dialog open or a fetch pending passes 0.
                this.requestPlaylistLoad(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio97927/radio_playlist_14";
                expander = expander.addTracks(this, R.array.Radio97927_track_files, R.array.Radio97927_track_titles, R.array.Radio97927_track_descriptions, R.array.Radio97927_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = this.getPlaybackOrder();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = this.getClass().getName();
                this.playlist = expander.build();
                this.refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio97927_track_types, R.array.Radio97927_track_files);
                this.needRefresh = this.playlistExpandable;
            }

            if (Radio97927_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        // The hardware volume keys adjust music volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Loads a content ad into contentAdLayout; onDelayedAdLoad repeats this.
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager)this.getSystemService("window");
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }

        // A value of -1 asks applyColorTheme for the toolbar theme's text colour until the toolbar
        // swatch arrives.
        this.applyColorTheme(-1);
    }

    /**
     * Dialog 2 is the track info dialog and dialog 3 is the indeterminate progress shown while
     * info is fetched; other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields and scroll position.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = (new android.support.v7.app.AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and removes the cached dialog, so
                // the next lookup builds a fresh one. With no task running, cancel only dismisses
                // the dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }

                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * The share item is pinned to the toolbar with an icon, or removed when hidden. The refresh
     * item is kept only when needRefresh is set, and a deferred spinner start is replayed now that
     * the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.shareActionVisible) {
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

        if (this.needRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshAnimating) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Reloads the content ad when the base class signals a delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any info fetch and drops the pending item and the service reference before the
     * activity goes away.
     */
    @Override
    public void onDestroy() {
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }

        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Share text is chosen in this order: the service's current title (unless it is the no-track
     * text) plus the uri value for remote items, then the local list's current item, then the
     * station name. Repeat entries need a playlist and otherwise go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = true;
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // The list position is saved before expanding, so refreshAdapter can scroll the
                // rebuilt list back to it.
                this.saveListPosition();
                this.expandPlaylist();
                getAnalyticsEvent();
                this.getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    processed = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    processed = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    processed = false;
                }
                break;
            case R.id.share:
                String text = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    // The service's no_track text is not shared as a title.
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }

                        text = text + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }

                // The fallback text names the station, formatted through listening_to.
                if (text.length() == 0) {
                    text = this.getString(R.string.listening_to, new Object[]{StationNames.getName(this, this.stationId)});
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(shareIntent);
                break;
            case R.id.shuffle_mode_off:
                this.setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
                processed = false;
                break;
            case R.id.shuffle_mode_on:
                this.setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, null);
                processed = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            default:
                processed = false;
        }

        // Items marked unprocessed fall through to the superclass.
        return processed || super.onOptionsItemSelected(item);
    }

    /**
     * The list position and playback state are saved whenever the screen pauses.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveListPosition();
        this.retainedForConfig = false;
    }

    /**
     * Runs on each showDialog. For dialog 2, it fills the title, falling back to
     * track_has_no_title, then five sections (artist, album, year, stream statistics,
     * description), each showing its heading, divider and text only when its value is non-empty.
     * For dialog 3, it starts the fetch for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Skipped when the dialog is not meant to be shown or its view has not been built yet.
            if (!this.showingTrackInfo || this.trackInfoView == null) {
                return;
            }

            TextView titleTextView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if (titleTextView != null) {
                String titleText = this.getString(R.string.track_has_no_title);
                if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                    titleText = this.trackInfoTitle;
                }

                titleTextView.setText(titleText);
            }

            String value = this.trackInfoArtist;
            View heading = this.trackInfoView.findViewById(R.id.artist_heading);
            View line = this.trackInfoView.findViewById(R.id.artist_line);
            TextView text = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            if (value != null && value.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }

                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if (text != null) {
                    text.setText(value);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }

                if (line != null) {
                    line.setVisibility(View.GONE);
                }

                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }

            value = this.trackInfoAlbum;
            heading = this.trackInfoView.findViewById(R.id.album_heading);
            line = this.trackInfoView.findViewById(R.id.album_line);
            text = (TextView)this.trackInfoView.findViewById(R.id.album_text);
            if (value != null && value.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }

                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if (text != null) {
                    text.setText(value);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }

                if (line != null) {
                    line.setVisibility(View.GONE);
                }

                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }

            value = this.trackInfoYear;
            heading = this.trackInfoView.findViewById(R.id.year_heading);
            line = this.trackInfoView.findViewById(R.id.year_line);
            text = (TextView)this.trackInfoView.findViewById(R.id.year_text);
            if (value != null && value.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }

                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if (text != null) {
                    text.setText(value);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }

                if (line != null) {
                    line.setVisibility(View.GONE);
                }

                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }

            value = this.trackInfoShoutcast;
            heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            line = this.trackInfoView.findViewById(R.id.shoutcast_line);
            text = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (value != null && value.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }

                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if (text != null) {
                    text.setText(value);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }

                if (line != null) {
                    line.setVisibility(View.GONE);
                }

                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }

            value = this.trackInfoDescription;
            heading = this.trackInfoView.findViewById(R.id.description_heading);
            line = this.trackInfoView.findViewById(R.id.description_line);
            text = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if (value != null && value.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }

                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if (text != null) {
                    text.setText(value);
                    text.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posted so the saved scroll offset is applied after the new description
                        // has been laid out, rather than against the layout from before the text
                        // changed.
                        scrollView.post(new Runnable() {
                            public final void run() {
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

                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            final AudioItem item = this.pendingTrackItem;
            if (item != null) {
                // Live streams use StreamInfoTask unless the source is lastBadUrl; in that case
                // the dialog shows with empty info right away.
                if (item.type.isLiveStream()) {
                    if (this.isNewTrackInfo(item.uri)) {
                        this.pendingTrackItem = item;
                        Radio97927StreamInfoListener streamListener = new Radio97927StreamInfoListener(this, item);
                        StreamInfoTask streamTask = new StreamInfoTask(streamListener);
                        this.metadataTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    } else {
                        this.showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    // Other items use metadata tasks: assets are read through a file descriptor,
                    // and everything else is read by its uri with StreamMetadataTask.
                    this.pendingTrackItem = item;
                    Radio97927TrackInfoCallback metadataListener = new Radio97927TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(metadataListener);
                        this.metadataTask = assetTask;

                        try {
                            String fileName = item.uri;
                            String fullPath = this.playlist != null ? this.playlist.folder : null;
                            // The asset path joins the playlist folder and the uri value; for
                            // example, folder "music" and "a.mp3" give "music/a.mp3". A null or
                            // empty folder uses the uri alone.
                            if (fullPath != null && !"".equals(fullPath)) {
                                fullPath = fullPath + "/" + fileName;
                            } else {
                                fullPath = fileName;
                            }

                            AssetFileDescriptor afd = this.getAssets().openFd(fullPath);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the fetch is dropped and dialog 2
                            // shows the title and description only.
                            e.printStackTrace();
                            this.metadataTask = null;
                            this.pendingTrackItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    public final void run() {
                                        trackInfoTitle = item.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        removeDialog(3);
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    } else {
                        StreamMetadataTask fetchTask = new StreamMetadataTask(metadataListener);
                        this.metadataTask = fetchTask;
                        fetchTask.execute(new String[]{item.uri});
                    }
                }
            } else if (this.handler != null) {
                // With no item to look up, an error runnable is posted instead.
                this.handler.post(new Radio97927ErrorRunnable(this));
            }
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 match the ringtone kinds used in setRingtoneWithPermission. Only a
     * granted first result continues with the stored row; an empty result array, as when the
     * prompt is interrupted, does nothing. The pending pair is cleared afterwards for every code,
     * including codes handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * On return from the background, an expandable list is refreshed according to the manager's
     * last status. EXPANDED re-expands from resources, SAVED reloads the JSON list with a one-day
     * limit, and any other status does nothing. The ad is refreshed first.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio97927_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.requestPlaylistLoad(86400000L);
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

    /**
     * Marks that the instance is being kept for a configuration change; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainedForConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate restores, under the same keys. The dialog scroll offset is captured and
     * written only while the track info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }

        outState.putString("LastBad7Html", this.lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View layout = this.trackInfoView.findViewById(R.id.scrollview);
            if (layout != null) {
                this.trackInfoScrollY = layout.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshAnimating);
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Re-reads the player mode preference, binds the playback service with the START action and
     * the cache service, registers each of the three local receivers once, and then syncs the
     * controls.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerMode = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindRequested) {
            // bindRequested is set before binding, so another onStart does not bind again before
            // the connection arrives.
            this.bindRequested = true;
            Intent intent = new Intent("com.ixlevan.usaflorida.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!this.cacheBound) {
            // cacheBound records whether bindService succeeded, so a failed bind is retried on the
            // next start and is not unbound in onStop.
            this.cacheBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter filter;
        if (this.audioServiceReceiver == null) {
            // Playback broadcasts for state, now-playing text, position, track change and errors,
            // handled by AudioServiceReceiver.
            filter = new IntentFilter("com.ixlevan.usaflorida.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlevan.usaflorida.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlevan.usaflorida.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlevan.usaflorida.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlevan.usaflorida.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            filter = new IntentFilter("com.ixlevan.usaflorida.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlevan.usaflorida.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null) {
            // Playlist manager replies for loaded, not loaded, saved, expanded and error.
            filter = new IntentFilter("com.ixlevan.usaflorida.Radio97927.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlevan.usaflorida.Radio97927.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlevan.usaflorida.Radio97927.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlevan.usaflorida.Radio97927.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlevan.usaflorida.Radio97927.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        this.syncPlaybackUi();
    }

    /**
     * Undoes onStart. An expandable list is saved unless the manager is busy saving or expanding,
     * the cache task is cancelled, both services are unbound, the receivers are unregistered and
     * the UI loops stop.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio97927_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Unbinds whenever a bind was made, even if it never connected, and resets both flags so
        // that onStart binds again.
        if (this.serviceBound || this.bindRequested) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }

        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }

        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Clearing the title view reference makes the next sync refresh the title.
        this.trackTitleView = null;
        // Stops the progress loop and the blinking, and drops the seek bar reference so the next
        // Stopped broadcast looks it up again.
        if (this.timeCurrentView != null) {
            this.timeCurrentView.removeCallbacks(this.progressRunnable);
        }
        this.blinkController.stop();
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    /**
     * A swatch of -1 leaves the control bar background unchanged; the text colour is always
     * applied, with -1 meaning the theme default.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout view = (LinearLayout) this.findViewById(R.id.music_controls);
            if (view != null) {
                view.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyColorTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Reconciles the cache entry for each row with the files on disk and, when the service is
     * bound, with its playback state. doInBackground reads the owner's fields from the worker
     * thread and returns whether any entry changed, and onPostExecute then redraws the list on the
     * main thread. Each row checks isCancelled, so a newer task or onStop ends the loop early.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio97927 owner;

        @Override
        protected final Object doInBackground(Object[] ignore) {
            boolean changed = false;
            int i;
            Playlist playlist = this.owner.playlist;
            AudioService audioService = this.owner.audioService;
            AudioCacheService cache = this.owner.audioCacheService;
            // Without both a playlist and a cache service, nothing is checked and the result is
            // false.
            if (playlist != null && cache != null) {
                // Queued entries are downloaded only when NetworkState allows it.
                boolean autoDownloadEnabled = NetworkState.isDownloadAllowed();
                AudioItem currentItem;
                int count;
                if (audioService != null) {
                    boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (isCurrentPlaylist) {
                        currentItem = audioService.getCurrentItem();
                    } else {
                        // The empty item makes isSameAs() false for every row, so while another
                        // list plays, no row here is marked as playing.
                        currentItem = AudioItem.empty();
                    }

                    count = playlist.size();

                    for (i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean matchesCurrent = item.isSameAs(currentItem);
                            CacheItem.CacheState status;
                            // Entries not loaded into the cache skip the file checks, but the
                            // current row still gets its playback status below.
                            if (cache.isLoaded(uri)) {
                                CacheItem cacheItem = cache.getCacheItem(uri);
                                boolean localExists;
                                // A pinned entry whose local file is gone loses its flag. A
                                // DOWNLOADED entry gets the flag if its file exists and is reset
                                // to NONE if not. Both checks need a non-empty file name.
                                if (cacheItem.pinned) {
                                    localExists = false;
                                    if (cache != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        localExists = (new File(cache.getLocalPath(cacheItem.fileName))).exists();
                                    }

                                    if (!localExists) {
                                        cache.setEntryFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    localExists = false;
                                    if (cache != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        localExists = (new File(cache.getLocalPath(cacheItem.fileName))).exists();
                                    }

                                    if (localExists) {
                                        cache.setEntryFlag(uri, true);
                                    } else {
                                        cache.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                // status is read from the cache item after the updates above. A
                                // QUEUED remote, non-live row starts downloading, and a PLAYING or
                                // STREAMING mark on a row that is not the service's current one
                                // becomes STOPPED. For example, after playback moves from row 2 to
                                // row 5, row 2 is set to STOPPED here.
                                status = cacheItem.state;
                                if (autoDownloadEnabled && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        cache.download(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !matchesCurrent)) {
                                    cache.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current row of this list gets STREAMING or PLAYING while the
                            // service plays, depending on isStreaming, or PAUSED when the service
                            // is paused; a stopped service leaves the row unchanged here.
                            if (isCurrentPlaylist && matchesCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        status = CacheItem.CacheState.STREAMING;
                                        cache.setStatus(uri, status);
                                        changed = true;
                                    } else {
                                        status = CacheItem.CacheState.PLAYING;
                                        cache.setStatus(uri, status);
                                        changed = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    status = CacheItem.CacheState.PAUSED;
                                    cache.setStatus(uri, status);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no service, only the file checks run, with no play marks and no
                    // downloads.
                    count = playlist.size();

                    for (i = 0; i < count && !this.isCancelled(); ++i) {
                        currentItem = playlist.getItem(i);
                        if (currentItem != null) {
                            String uri = currentItem.uri;
                            if (cache.isLoaded(uri)) {
                                CacheItem cacheItem = cache.getCacheItem(uri);
                                boolean localExists;
                                if (cacheItem.pinned) {
                                    localExists = false;
                                    if (cache != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        localExists = (new File(cache.getLocalPath(cacheItem.fileName))).exists();
                                    }

                                    if (!localExists) {
                                        cache.setEntryFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    localExists = false;
                                    if (cache != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        localExists = (new File(cache.getLocalPath(cacheItem.fileName))).exists();
                                    }

                                    if (localExists) {
                                        cache.setEntryFlag(uri, true);
                                    } else {
                                        cache.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (this.owner.playlist != null) {
                if (this.owner.audioCacheService == null) {
                    ;
                }
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws only for an uncancelled task that changed something.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean)result;
            if (!this.isCancelled() && updated && this.owner.recyclerView != null) {
                RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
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
     * Applies playlist manager replies. PLAYLIST_LOADED and PLAYLIST_EXPANDED adopt the manager's
     * list with repeat OFF and the current order, sync the service and refresh the adapter; the
     * loaded case also saves the list and updates the controls. PLAYLIST_NOT_LOADED falls back to
     * expanding from resources, and an ERROR carrying ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Playlist loaded = null;
            String action = intent.getAction();
            boolean syncServiceToPlaylist;
            if ("com.ixlevan.usaflorida.Radio97927.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the list is replaced, because it compares the service's list
                // with the old one. It is true when the service has no list or was playing the old
                // list, so the new list replaces it in the service too.
                syncServiceToPlaylist = Radio97927.this.audioService != null && (Radio97927.this.audioService.getPlaylist() == null || Radio97927.this.audioService.getPlaylist().isSameAs(Radio97927.this.playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode orderMode = Radio97927.this.getPlaybackOrder();
                loaded = Radio97927_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    Radio97927.this.playlist = loaded;
                    Radio97927.this.playlist.repeatMode = repeatMode;
                    Radio97927.this.playlist.shuffleMode = orderMode;
                    Radio97927.this.syncServicePlaylist(Radio97927.this.playlist);
                    Radio97927.this.refreshAdapter();
                    Radio97927.this.savePlaylist();
                    if (syncServiceToPlaylist) {
                        Radio97927.this.audioService.setPlaylist(Radio97927.this.playlist);
                        Radio97927.this.audioService.playerType = 3;
                    }
                    Radio97927.this.syncPlaybackUi();
                    if (Radio97927.this.audioService != null && Radio97927.this.isPlaylistActive() && Radio97927.this.audioService.getState() == AudioService.PlaybackState.Paused && Radio97927.this.blinkController != null) {
                        Radio97927.this.blinkController.start();
                    }
                }
            } else if ("com.ixlevan.usaflorida.Radio97927.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio97927.this.expandPlaylist();
            } else if ("com.ixlevan.usaflorida.Radio97927.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                syncServiceToPlaylist = Radio97927.this.audioService != null && (Radio97927.this.audioService.getPlaylist() == null || Radio97927.this.audioService.getPlaylist().isSameAs(Radio97927.this.playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode orderMode = Radio97927.this.getPlaybackOrder();
                loaded = Radio97927_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    Radio97927.this.playlist = loaded;
                    Radio97927.this.playlist.repeatMode = repeatMode;
                    Radio97927.this.playlist.shuffleMode = orderMode;
                    Radio97927.this.syncServicePlaylist(Radio97927.this.playlist);
                    Radio97927.this.refreshAdapter();
                    if (syncServiceToPlaylist) {
                        Radio97927.this.audioService.setPlaylist(Radio97927.this.playlist);
                        Radio97927.this.audioService.playerType = 3;
                    }
                }
                Radio97927.this.stopRefreshAnimation();
            } else if (!"com.ixlevan.usaflorida.Radio97927.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.ixlevan.usaflorida.Radio97927.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorStatus = intent.getStringExtra("com.ixlevan.usaflorida.PlaylistManager.extra.STATUS");
                if (errorStatus != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Radio97927.this.stopRefreshAnimation();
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
                ;
            } else if ("com.ixlevan.usaflorida.SetRingtoneService.ERROR".equals(action)) {
                ;
            }

        }
    }

    /**
     * Mirrors playback broadcasts onto the screen, ignoring every one of them unless the service
     * plays this screen's list. State changes set the title, buttons, time and blinking, then
     * start a fresh CacheSyncTask and redraw the rows. Position, text and error broadcasts update
     * the time or the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Radio97927.this.isPlaylistActive()) {
                if ("com.ixlevan.usaflorida.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.ixlevan.usaflorida.extra.STATE");
                    intent.getIntExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 0);
                    // The STATE extra must hold the name of a PlaybackState constant; valueOf
                    // throws for any other value, null included.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                    switch (playbackState) {
                        // Preparing shows pause early, stops the blinking and zeros the time, so
                        // the bar reflects the pending start.
                        case Preparing:
                            if (Radio97927.this.audioService != null) {
                                Radio97927.this.setTrackTitle(Radio97927.this.audioService.getNowPlayingText());
                            }

                            Radio97927.this.updateControlButtons(true);
                            if (Radio97927.this.blinkController != null && Radio97927.this.timeCurrentView != null) {
                                Radio97927.this.blinkController.stop();
                                Radio97927.this.timeCurrentView.setVisibility(View.VISIBLE);
                            }

                            if (Radio97927.this.seekBar != null) {
                                Radio97927.this.seekBar.setProgress(0);
                            }

                            Radio97927.this.setTimeText("0:00");
                            break;
                        case Stopped:
                            if (Radio97927.this.seekBar == null) {
                                Radio97927.this.seekBar = (SeekBar) Radio97927.this.findViewById(R.id.seekbar);
                            }

                            if (Radio97927.this.seekBar != null) {
                                Radio97927.this.seekBar.setProgress(0);
                            }

                            Radio97927.this.setTimeText("0:00");
                            Radio97927.this.updateControlButtons(false);
                            if (Radio97927.this.blinkController != null && Radio97927.this.timeCurrentView != null) {
                                Radio97927.this.blinkController.stop();
                                Radio97927.this.timeCurrentView.setVisibility(View.VISIBLE);
                            }

                            // The title is cleared on stop unless it already shows the no_track
                            // text.
                            if (Radio97927.this.statusText != null && !Radio97927.this.statusText.equals(Radio97927.this.getString(R.string.no_track))) {
                                Radio97927.this.setTrackTitle("");
                            }
                            break;
                        case Playing:
                            Radio97927.this.syncPlaybackUi();
                            Radio97927.this.updateControlButtons(true);
                            if (Radio97927.this.blinkController != null && Radio97927.this.timeCurrentView != null) {
                                Radio97927.this.blinkController.stop();
                                Radio97927.this.timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            // Paused shows play and starts blinking the time.
                            Radio97927.this.updateControlButtons(false);
                            if (Radio97927.this.blinkController != null) {
                                Radio97927.this.blinkController.start();
                            }
                            break;
                        default:
                            break;
                    }

                    // A newer state supersedes any running reconciliation, so the old task is
                    // cancelled before a new one starts.
                    if (Radio97927.this.audioCacheService != null) {
                        if (Radio97927.this.cacheSyncTask != null) {
                            Radio97927.this.cacheSyncTask.cancel(true);
                        }
                        Radio97927.this.cacheSyncTask = new CacheSyncTask();
                        Radio97927.this.cacheSyncTask.owner = Radio97927.this;
                        Radio97927.this.cacheSyncTask.execute();
                    }

                    RecyclerView.Adapter adapter = Radio97927.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.ixlevan.usaflorida.broadcast.POSITION_CHANGED".equals(action)) {
                    int seek;
                    if (Radio97927.this.seekBar != null) {
                        // SEEK_POSITION defaults to 0 when absent.
                        seek = intent.getIntExtra("com.ixlevan.usaflorida.extra.SEEK_POSITION", 0);
                        Radio97927.this.seekBar.setProgress(seek);
                        Radio97927.this.setTimeText(TimeFormatter.format(seek));
                    } else {
                        seek = intent.getIntExtra("com.ixlevan.usaflorida.extra.SEEK_POSITION", 0);
                        Radio97927.this.setTimeText(TimeFormatter.format(seek));
                    }
                } else if ("com.ixlevan.usaflorida.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.ixlevan.usaflorida.extra.NOW_PLAYING_TEXT");
                    // Empty text shows no_track. Non-empty text is blanked while the service is
                    // stopped and the title is not no_track; for example, after a stop has cleared
                    // the title to "", a later "Song" update still leaves the title at "".
                    if (text != null && text.length() != 0) {
                        if (Radio97927.this.audioService != null && Radio97927.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio97927.this.statusText != null && !Radio97927.this.statusText.equals(Radio97927.this.getString(R.string.no_track))) {
                            text = "";
                        }
                    } else {
                        text = Radio97927.this.getString(R.string.no_track);
                    }

                    Radio97927.this.setTrackTitle(text);
                } else if (!"com.ixlevan.usaflorida.broadcast.TRACK_CHANGED".equals(action)) {
                    if ("com.ixlevan.usaflorida.broadcast.ERROR".equals(action)) {
                        String error = intent.getStringExtra("com.ixlevan.usaflorida.extra.ERROR_MESSAGE");
                        if (error != null) {
                            Radio97927.this.setTrackTitle(error);
                        }
                    }
                }
            }

        }
    }
}

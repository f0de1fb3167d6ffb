/*
 * Runs a single radio playlist screen: a RecyclerView of tracks with play, pause and stop
 * controls, bound to AudioService for playback and to AudioCacheService for downloaded copies. The
 * playlist is either built at once from resource arrays or loaded and expanded by the
 * Radio97957_PlaylistManager service, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. onStart binds both services and registers three receivers, and onStop
 * undoes each step and saves an expandable playlist to its json file. State broadcasts from the
 * player drive the buttons, the blinking elapsed time while paused, and a CacheSyncTask that
 * brings cache entries in line with files on disk. Row context menus lead through permission
 * prompts to SetRingtoneService, to sharing, to cache downloads, or to a track info dialog filled
 * by background metadata tasks.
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
import android.support.v4.view.MenuItemCompat;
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
 * Serves as the click listener for the control buttons and as both the row click and row context
 * menu listener of its PlaylistAdapter, so every user action comes back into this one activity.
 */
public class Radio97957 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    /**
     * Managed dialog ids for showDialog and removeDialog: DIALOG_GETTING_TRACK_INFO shows a
     * spinner while onPrepareDialog starts a metadata fetch, and DIALOG_TRACK_INFO shows the
     * result assembled by showTrackInfo.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static boolean enabled = true;
    /**
     * Static, so all instances of this activity share one checker; isParentReachable asks it with
     * the key "material".
     */
    private static AndromoActivity.ParentChecker parentReachability = new AndromoActivity.ParentChecker();

    /**
     * Set from the toolbar swatch in onToolbarSwatchReady and used as the background of the music
     * controls bar.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved as
     * StatusText, restored in onCreate, and compared with R.string.no_track before the title is
     * cleared on stop.
     */
    private String statusText;
    /**
     * Set in onServiceConnected from the binder and cleared on disconnect and in onDestroy; nearly
     * every use is guarded by a null check because bind results arrive asynchronously.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Holds the return value of bindService, so onStop unbinds the cache connection only when a
     * bind was actually accepted.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * At most one sync runs at a time: a new STATE_CHANGED broadcast cancels the previous task
     * before starting another, and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated once in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info description, saved as TrackInfoScrollY and reapplied when
     * the dialog is prepared; showTrackInfo resets it to 0 for new results.
     */
    int trackInfoScrollY;
    /**
     * The trackTitle through trackDescription strings are the contents of the track info dialog;
     * showTrackInfo sets them, onPrepareDialog shows each non-empty one, and they survive
     * recreation through the instance state bundle.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * The item whose info is being fetched. It is set before DIALOG_GETTING_TRACK_INFO is shown
     * because onPrepareDialog reads it, is saved as a parcelable, and is cleared when results
     * arrive or the fetch is cancelled.
     */
    AudioItem pendingTrack;
    /**
     * The running metadata task; cancelling the progress dialog or destroying the activity cancels
     * it.
     */
    TrackInfoTask infoTask;
    /**
     * Compared by isNewHtml; a live-stream item whose uri equals this value opens the info dialog
     * without querying the stream. It is saved and restored under the key LastBad7Html.
     */
    volatile String lastBadUrl;
    /**
     * True when the track resource arrays must be expanded by the playlist manager; it decides
     * whether the playlist is loaded and saved as json, whether onRestart reloads, and whether the
     * refresh action exists.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification; the first point where
     * both a playlist and a bound service exist consumes it and may start track 0.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when that item is
     * removed from the menu.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show refresh progress made while refreshMenuItem was still null;
     * onCreateOptionsMenu replays it and the bundle keeps it as StartProgressWhenActionReady.
     */
    private boolean progressPending;
    /**
     * Keeps the refresh item in the options menu; set for expandable playlists and saved as
     * NeedRefreshAction.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is open; the dialog's OK and cancel handlers clear it, and
     * a restored true value makes onCreate load the playlist with a zero max age.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheLoadState cacheLoadState;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 until onCreate replaces it with StationNames.getDefaultId; the share actions use it to
     * name the station when no track text exists.
     */
    int stationId = -1;
    /**
     * -1 means no sound request is pending; it is always set together with permissionTrackIndex.
     */
    private int permissionRequest = -1;
    /**
     * Track index that the pending sound request will be applied to; onRequestPermissionsResult
     * and onActivityResult read it back.
     */
    private int permissionTrackIndex = -1;
    /**
     * Overwritten in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on first use by showToast and reused afterwards; each message only replaces its text
     * before show is called.
     */
    private Toast toast = null;
    /**
     * Starting text colour; applyThemeColors replaces it, and onCreate calls that method at its
     * end.
     */
    private int textColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound becomes true in onServiceConnected, while serviceBinding is set as soon as
     * bindService is called. onStart binds only when both are false, and onStop unbinds when
     * either is true, so a bind that never connected is still undone.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These three flags gate both the context menu entries added in onCreateItemContextMenu and
     * the matching handlers in onContextItemSelected.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    /**
     * canShare gates the per-row share entry and handler; showShareAction decides whether the
     * toolbar share item is shown or removed.
     */
    private boolean canShare = true;
    private boolean showShareAction = true;
    /**
     * Toggled on every blinker tick, so the elapsed time alternates between visible and invisible
     * while paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it posts to the main looper; showTrackInfo and the info error
     * paths post dialog work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, read once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Index of a track requested by the launching intent's AutoPlayTrack extra; -1 means none, and
     * it is read only when there is no saved instance state.
     */
    private int autoPlayTrack = -1;

    /**
     * Receives the AudioService binding. On connect it reconciles the activity's playlist with the
     * one the service already holds, refreshes the now-playing display, and handles any pending
     * auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder exposes the service through serviceRef; the null checks below allow for
            // get returning null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Refreshes title, elapsed time and buttons at once, since broadcasts sent before the
            // bind were not seen.
            updateNowPlaying();

            // If the service is already paused on this playlist, the elapsed time starts blinking
            // just as a Paused broadcast would make it.
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinker != null)
                {
                    blinker.start();
                }
            }

            // When the service already holds a non-empty playlist that isSameAs this one, the
            // activity adopts the service's instance; when the service holds none or an empty one,
            // it gets this activity's playlist.
            if (playlist != null && audioService != null)
            {
                Playlist p = audioService.getPlaylist();

                if (p != null && p.size() != 0)
                {
                    if (playlist.isSameAs(p))
                    {
                        // Replacing the local playlist with the service's object means both read
                        // the same current index and playback state from then on.
                        playlist = p;
                        // Player type 3 is the same value every play request from this activity
                        // sends; auto-play in the service is switched off so only the logic below
                        // can start a track.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.setPlaylist(p);
                        }
                    }
                }
                else
                {
                    // The service has no usable playlist, so it takes this activity's one; a
                    // different non-empty playlist in the service is left untouched.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // A track named by the launching intent ("AutoPlayTrack") wins over the generic
                // first-track auto-play. As in refreshPlaylistView, a track starts only when the
                // service is stopped, or paused on a different playlist. Both flags are cleared so
                // track 0 is not started afterwards.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));

                if (autoPlayTrack >= 0)
                {
                    if (canAutoPlay)
                    {
                        playTrack(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }

                if (autoPlayPending)
                {
                    if (canAutoPlay)
                    {
                        playTrack(0);
                    }

                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // serviceBinding is left as it was, so onStart does not start another bind until
            // onStop has reset both flags.
            serviceBound = false;
            audioService = null;
        }
    };

    /**
     * Receives the AudioCacheService binding and hands the service to the playlist adapter so rows
     * can show cache state.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // The service's current file is set before the background load of this activity's
            // cache file is started.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadInBackground("Radio97957_cache.dat");

            // The adapter may not exist yet; refreshPlaylistView passes cacheService when it
            // creates the adapter, so the service reaches the adapter in either order.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.setCacheService(cacheService);
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Dropping the reference makes the download, cancel and delete menu actions fall back
            // to sending intents to AudioCacheService.
            cacheService = null;
            cacheLoadState = null;
        }
    };

    // Toggles the elapsed time on and off while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            // Each tick applies the current blinkVisible and then flips it; with blinkVisible
            // false the first tick hides the time and the next one shows it.
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and elapsed time once a second from the service position. It posts
     * itself again only while the service reports playing, so pausing or stopping ends the loop
     * without explicit removal.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();

                    // A position of -1 means the service has no position, so the text shows 0:00;
                    // a known position goes through TimeFormatter.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    // Without a seek bar only the elapsed time text is updated, and the next tick
                    // is posted on that text view instead.
                    int position = audioService.getPosition();

                    if (position != -1)
                    {
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text. For example, title "Song", album "A" and year "1999" give "Song (A,
     * 1999)", and a playable item gets a space and its uri appended. Without a title only the uri
     * is used. A non-empty result goes through R.string.listening_to; with neither it is empty.
     */
    private String formatNowPlaying(AudioItem item)
    {
        String nameAlbumYear = "";

        if (item != null)
        {
            String title = item.title;

            if (title != null && title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                String label = title;

                // The parentheses hold whichever of album, artist and year exist, comma separated
                // in that order; title "Song" with only artist "B" gives "Song (B)".
                if (hasAlbum || hasArtist || hasYear)
                {
                    label = title + " (";

                    if (hasAlbum)
                    {
                        label += album;

                        if (hasArtist)
                        {
                            label += ", " + artist;
                        }

                        if (hasYear)
                        {
                            label += ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        label += artist;

                        if (hasYear)
                        {
                            label += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        label += year;
                    }

                    label += ")";
                }

                // Only remote items get their uri appended, so a local asset shares just its title
                // text.
                if (!item.isRemote())
                {
                    nameAlbumYear = label;
                }
                else
                {
                    nameAlbumYear = label.length() > 0 ? label + " " : label;
                    nameAlbumYear += item.uri;
                }
            }
            else
            {
                // With no title the uri alone is used; with neither title nor uri nameAlbumYear
                // stays empty and the method returns "".
                String uri = item.uri;

                if (uri != null && uri.length() > 0)
                {
                    nameAlbumYear = item.uri;
                }
            }
        }

        return nameAlbumYear.length() > 0 ? getString(R.string.listening_to, nameAlbumYear) : "";
    }

    /**
     * Records the request, then checks WRITE_EXTERNAL_STORAGE. If it is granted the sound is set
     * at once and the pending state cleared; if not, either a rationale dialog or the system
     * prompt is shown and the pending state stays set until onRequestPermissionsResult clears it.
     * Request codes 1, 2 and 3 stand for ringtone, notification and alarm.
     */
    private void requestSoundPermission(final int requestCode, final int trackIndex)
    {
        permissionRequest = requestCode;
        permissionTrackIndex = trackIndex;

        int permissionCheck = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission
                    .WRITE_EXTERNAL_STORAGE))
            {
                // One listener serves both dialog buttons: OK asks the system for the permission
                // with the stored request code, while cancel or any other button drops the pending
                // request.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:

                                permissionRequest = -1;
                                permissionTrackIndex = -1;

                                break;

                            case DialogInterface.BUTTON_POSITIVE:

                                // Uses the stored permissionRequest, which holds the requestCode
                                // recorded at the start of this method.
                                ActivityCompat.requestPermissions(Radio97957.this,
                                        new String[]
                                                {
                                                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                }, permissionRequest);

                                break;

                            default:

                                permissionRequest = -1;
                                permissionTrackIndex = -1;

                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        permissionRequest = -1;
                        permissionTrackIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
                return;
            }

            // No rationale is needed, so the system prompt is shown directly; its answer arrives
            // in onRequestPermissionsResult with the same request code.
            ActivityCompat.requestPermissions(this,
                    new String[]
                            {
                                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                            }, requestCode);
            return;
        }

        // Permission is already held. Codes 1, 2 and 3 map to TYPE_RINGTONE, TYPE_NOTIFICATION and
        // TYPE_ALARM, the same mapping onRequestPermissionsResult uses; any other code does
        // nothing.
        switch (requestCode)
        {
            case 1:

                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);

                break;

            case 2:

                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);

                break;

            case 3:

                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);

                break;

            default:

                break;
        }

        // Clearing here ends the request, because no system callback will follow when the
        // permission was already granted.
        permissionRequest = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load Radio97957_playlist.json, passing maxAgeMillis as
     * the allowed age. The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast; the latter makes the receiver expand the playlist from resources instead.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent loadIntent = new Intent("com.ixlevan.usaflorida.Radio97957.PlaylistManager.action.LOAD", null, this,
                Radio97957_PlaylistManager.class);

        loadIntent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", "Radio97957_playlist.json");
        loadIntent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Receives the outcome of a metadata fetch. The task and pending fields are cleared at once,
     * and the dialog work is posted to the main handler where the progress dialog is removed and
     * DIALOG_TRACK_INFO is shown.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info)
    {
        infoTask = null;
        pendingTrack = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcastValue;

                    // TrackInfo2.empty() is compared by reference, and together with null it means
                    // no statistics: only the item title is shown and the statistics text stays
                    // empty.
                    if (info != null && info != TrackInfo2.empty())
                    {
                        final String newline = System.getProperty("line.separator");

                        // A non-empty song title goes under the item title after a blank line;
                        // item title "Station" and song "Tune" give "Station", an empty line, then
                        // "Tune".
                        trackTitle = info.getSongTitle().length() > 0
                                ? item.title + newline + newline + info.getSongTitle()
                                : item.title;

                        // The statistics text stacks five formatted lines: online or offline
                        // status, current and unique listeners, peak listeners, maximum listeners
                        // and bitrate.
                        shoutcastValue = new StringBuilder()
                                .append(getString(info.online != 0 ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline)).append(newline)
                                .append(getString(R.string.metadata_current_listeners,
                                        Integer.valueOf(info.currentListeners),
                                        Integer.valueOf(info.uniqueListeners))).append(newline)
                                .append(getString(R.string.metadata_peak_listeners,
                                        Integer.valueOf(info.peakListeners))).append(newline)
                                .append(getString(R.string.metadata_max_listeners,
                                        Integer.valueOf(info.maxListeners))).append(newline)
                                .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                                .toString();
                    }
                    else
                    {
                        trackTitle = item.title;
                        shoutcastValue = "";
                    }

                    trackShoutcast = shoutcastValue;
                    // Artist, album and year are emptied, so onPrepareDialog hides those sections
                    // and shows only title, statistics and description.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    // A new result starts the description at the top rather than at a scroll
                    // offset left from an earlier dialog.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Writes the shuffle mode to the local playlist, to the service's playlist object when it has
     * one, and to the PLAYLIST_MODE preference. A null or empty message changes the mode silently,
     * which the options menu relies on.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist;

        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        else
        {
            servicePlaylist = null;
        }

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences preferences = getAudioPreferences();

        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes the preference synchronously before returning.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Applies a repeat mode to the service through its setter, to the local playlist field and to
     * the REPEAT_MODE preference; a toast appears only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences preferences = getAudioPreferences();

        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Both buttons share one click listener, so callers tell OK from cancel by the which argument;
     * back or an outside touch goes to the separate cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface
            .OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Shows exactly one of play and pause. Pause appears only when playing is true and the service
     * is on this playlist, so playback of another playlist still shows play here; the button views
     * are looked up lazily and cached.
     */
    private void updatePlayPauseButtons(final boolean playing)
    {
        final boolean showPause = playing && isPlayingPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (showPause)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False when the cache service is unbound or the name is null or empty; otherwise the file at
     * the service's local path for that name must exist.
     */
    private boolean cachedFileExists(String fileName)
    {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getLocalPath(fileName)).exists();
    }

    /**
     * True for any non-null url that differs from lastBadUrl; while lastBadUrl is null every
     * non-null url counts as new, and a null url never does.
     */
    private boolean isNewHtml(String url)
    {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Records the pending request and asks the user to allow changing system settings. OK opens
     * the system write-settings screen for this package with request code 50, and onActivityResult
     * continues to the storage permission step when access was granted.
     */
    private void requestWriteSettingsPermission(final int requestCode, int trackIndex)
    {
        permissionRequest = requestCode;
        permissionTrackIndex = trackIndex;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_NEGATIVE:

                        permissionRequest = -1;
                        permissionTrackIndex = -1;

                        break;

                    case DialogInterface.BUTTON_POSITIVE:

                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri makes the system settings screen open on this app's own
                        // entry.
                        intent.setData(Uri.parse("package:com.ixlevan.usaflorida"));

                        startActivityForResult(intent, 50);

                        break;

                    default:

                        permissionRequest = -1;
                        permissionTrackIndex = -1;

                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                permissionRequest = -1;
                permissionTrackIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    // Hands a newly loaded playlist to the audio service, keeping the track that is currently selected there.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Nothing happens without a bound service or a new playlist; with no current service
        // playlist the new one is simply handed over below.
        if (audioService != null && newPlaylist != null)
        {
            Playlist current = audioService.getPlaylist();

            if (current != null)
            {
                // When the service's playlist equals the activity's current one no index matching
                // is needed. Otherwise the handover happens only if it isSameAs the new playlist,
                // and returns early when not, leaving the service on its other playlist.
                if (!current.equals(playlist))
                {
                    if (!current.isSameAs(newPlaylist))
                    {
                        return;
                    }

                    int index = current.getCurrentIndex();

                    // If the service's index is -1 or no longer points at the item it is playing,
                    // the playing item is looked up in the new playlist, first as an item and then
                    // by uri; an item that moved from index 3 to 5 yields 5.
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null)
                        {
                            index = newPlaylist.indexOf(item);

                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An index that is -1 or out of range leaves the new playlist's own current
                    // index untouched.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Copying the service state keeps the playback state that saveListState stores in
                // line with the player.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(final String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A baseColor of -1 means no swatch colour, so the toolbar theme's text colour is used when
     * the theme attribute resolves; otherwise the earlier textColor is kept. The chosen colour
     * tints the play, pause and stop icons and colours the title and elapsed time.
     */
    private void applyThemeColors(int baseColor)
    {
        if (baseColor == -1)
        {
            int attr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (attr != 0)
            {
                baseColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attr));
                textColor = baseColor;
            }
        }
        else
        {
            textColor = baseColor;
        }

        // secondaryColor starts equal to textColor and is replaced by the themed accent colour
        // when a toolbar theme exists, with textColor passed as the second argument.
        secondaryColor = textColor;

        int toolbarThemeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (toolbarThemeAttr != 0)
        {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeAttr),
                    textColor);
        }

        ImageView icon = (ImageView) findViewById(R.id.play);

        if (icon != null)
        {
            icon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView icon2 = (ImageView) findViewById(R.id.pause);

        if (icon2 != null)
        {
            icon2.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);

        if (trackTitle != null)
        {
            trackTitle.setTextColor(textColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);

        if (currentTime != null)
        {
            currentTime.setTextColor(textColor);
        }

        ImageView icon3 = (ImageView) findViewById(R.id.stop);

        if (icon3 != null)
        {
            icon3.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the index
     * gives an item, that the item is not a live stream, and that a ringtone is only set on a
     * device with telephony. Only then does SetRingtoneService receive the item, the playlist
     * folder and the sound type; each failed check shows its own long toast.
     */
    private void setRingtone(int trackIndex, int type)
    {
        if (!isExternalStorageMounted())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
        else
        {
            if (playlist != null)
            {
                AudioItem audioItem = null;

                if (playlist.isValidIndex(trackIndex))
                {
                    audioItem = playlist.getItem(trackIndex);
                }

                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ixlevan.usaflorida.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.ixlevan.usaflorida.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.ixlevan.usaflorida.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * The time view is looked up lazily and cached; a layout without it makes the call do nothing.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * Moves the local playlist to the track, hands the playlist to the service and starts its play
     * action with the index. The item is read from the adapter, so an index the adapter cannot
     * resolve, or a missing service, leaves only the local index changed.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem item = null;

        if (adapter != null)
        {
            item = (AudioItem) adapter.getItem(trackIndex);
        }

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService
                    .getClass());
            playIntent.putExtra("com.ixlevan.usaflorida.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            // Clearing the cached title view makes the next updateNowPlaying look it up again and
            // write the service's now-playing text.
            trackTitleView = null;

            // The play intent was already sent with startService; when the bind is not in place it
            // is bound with the same intent, and onServiceConnected then refreshes the display
            // instead of the call below.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updateNowPlaying();
        }
    }

    /**
     * statusText is set before the view check so the text survives recreation even when the title
     * view is absent.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names for toasts; any other value
     * throws IllegalArgumentException, so callers pass only those constants.
     */
    private String getRingtoneTypeName(int type)
    {
        int resourceId;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:

                resourceId = R.string.ringtone;

                break;

            case RingtoneManager.TYPE_NOTIFICATION:

                resourceId = R.string.notification_sound;

                break;

            case RingtoneManager.TYPE_ALARM:

                resourceId = R.string.alarm_sound;

                break;

            default:

                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return getString(resourceId);
    }

    /**
     * Lower-cases "Radio" and appends "_event", giving "radio_event".
     */
    private static String getEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from resource arrays through the manager service. A bare playlist
     * built by the expander, without addTracks, is stored as the manager's loaded playlist before
     * the intent carries the array ids, the json filename and the save flag, and refresh progress
     * stays shown until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent("com.ixlevan.usaflorida.Radio97957.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio97957_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio97957/radio_playlist_41";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getCurrentPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        // This must happen before startService so the manager finds the expander's settings when
        // it starts expanding.
        Radio97957_PlaylistManager.setLoadedPlaylist(expander.build());

        expandIntent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILES_RES_ID", R.array.Radio97957_track_files);
        expandIntent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio97957_track_titles);
        expandIntent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio97957_track_descriptions);
        expandIntent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio97957_track_types);
        expandIntent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", "Radio97957_playlist.json");
        expandIntent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        showRefreshAction();
    }

    /**
     * Creates the adapter on first call with this activity as item, click and context menu
     * listener, and later just swaps in the current playlist. It then restores the saved scroll
     * and handles a pending auto-play, so it is called after every new playlist arrives.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout
                    .audio_list_row_radio97957));
            ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(cacheService);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null)
        {
            // Auto-play starts a track only when the service is stopped, or paused on a
            // different playlist. A service already playing or paused on this playlist is not
            // interrupted. The requested index is dropped either way.
            if (autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else
            {
                // With neither a requested track nor a pending auto-play nothing is started and
                // the flag stays as it is.
                if (!autoPlayPending)
                {
                    return;
                }

                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                {
                    playTrack(0);
                }
            }

            // Both auto-play requests are consumed here once a playlist and a service exist,
            // whether or not a track was started.
            autoPlayPending = false;
        }
    }

    /**
     * Private preferences file that holds the PLAYLIST_MODE and REPEAT_MODE values written by
     * setPlaylistMode and setRepeatMode.
     */
    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences("com.ixlevan.usaflorida.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Gives the shuffle mode for newly built or loaded playlists; the local variable begins as
     * SEQUENTIAL and that is the value returned.
     */
    private Playlist.ShuffleMode getCurrentPlaylistMode()
    {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Scrolls to the row index that saveListState stored in the activity's private preferences, or
     * to row 0 when none was stored.
     */
    private void restoreScrollPosition()
    {
        SharedPreferences appPreferences = getPreferences(Context.MODE_PRIVATE);

        if (appPreferences != null)
        {
            int listIndex = appPreferences.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, with -1 (no row fully visible) stored as 0, plus the
     * playlist's playback state name and current index when a playlist exists.
     */
    private void saveListState()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == -1)
            {
                listIndex = 0;
            }

            SharedPreferences appPreferences = getPreferences(Context.MODE_PRIVATE);

            if (appPreferences != null)
            {
                SharedPreferences.Editor prefEditor = appPreferences.edit();

                if (prefEditor != null)
                {
                    prefEditor.putInt("listIndex", listIndex);

                    if (playlist != null)
                    {
                        prefEditor.putString("playerState", playlist.playbackState.name());
                        prefEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    prefEditor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound and its playlist isSameAs this activity's playlist; most
     * display updates and every player broadcast are gated on it.
     */
    private boolean isPlayingPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before API level 23 there is no runtime settings grant, so writing is treated as allowed.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A null TelephonyManager counts as telephony present; only PHONE_TYPE_NONE makes the device
     * count as having no phone, which blocks setting a ringtone.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view to show progress; if the menu is not built yet the
     * request is kept in progressPending for onCreateOptionsMenu.
     */
    private void showRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        }
        else
        {
            progressPending = true;
        }
    }

    /**
     * Collapses the progress view when the item exists and always drops any pending request.
     */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressPending = false;
    }

    /**
     * Only acts while the service plays this playlist. The title is written only when
     * trackTitleView is null, that is after playTrack or onStop cleared it, so otherwise
     * NOW_PLAYING_TEXT broadcasts own the title.
     */
    private void updateNowPlaying()
    {
        if (audioService != null && isPlayingPlaylist())
        {
            if (audioService.hasTrack())
            {
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();

                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

                if (audioService.isPlaying() && currentTimeView != null)
                {
                    // Removing before posting keeps a single progress loop even when this runs
                    // several times while playing.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
            else
            {
                setCurrentTimeText("0:00");
            }

            // Play and pause visibility follow the service on every refresh, including when it has
            // no track.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The manager service takes the playlist through its static setter, which is filled before the
     * SAVE intent is sent so the service writes the current playlist to the json file.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.ixlevan.usaflorida.Radio97957.PlaylistManager.action.SAVE", null, this,
                Radio97957_PlaylistManager.class);

        saveIntent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", "Radio97957_playlist.json");

        Radio97957_PlaylistManager.setLoadedPlaylist(playlist);

        startService(saveIntent);
    }

    /**
     * Negative indexes are ignored; any other index plays that track through playTrack.
     */
    @Override
    public final void onItemClick(int trackIndex)
    {
        if (trackIndex < 0)
        {
            return;
        }

        playTrack(trackIndex);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry puts the track index in the item id and the action in the group id, which
     * onContextItemSelected reads back: 6 track info, 1 ringtone, 2 notification sound, 3 alarm
     * sound and 4 share. Only indexes valid for the playlist get entries at all.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex)
    {
        if (playlist != null && playlist.isValidIndex(trackIndex))
        {
            AudioItem item = playlist.getItem(trackIndex);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the index gives a real item; a null item just
                // gets a generic header.
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires telephony, matching the check in setRingtone.
            if (canSetRingtone && hasTelephony())
            {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (canSetNotificationSound)
            {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (canSetAlarmSound)
            {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (canShare)
            {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio97957_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Delegates to the shared static checker with the key "material".
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * access is now granted and a request is pending, it continues to the storage permission step;
     * otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                // The index check skips continuation when the request was already cleared, for
                // example by a cancel in the confirm dialog.
                if (permissionRequest != -1 && permissionTrackIndex != -1)
                {
                    requestSoundPermission(permissionRequest, permissionTrackIndex);
                }
            }
            else
            {
                permissionRequest = -1;
                permissionTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            switch (view.getId())
            {
                case R.id.play:

                    // Play hands the local playlist to the service and starts its play action at
                    // the playlist's current index, or 0 without a playlist; nothing happens until
                    // the service is bound.
                    if (audioService != null)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService
                                .getClass());
                        playIntent.putExtra("com.ixlevan.usaflorida.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        playIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 3);
                        startService(playIntent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }

                    break;

                case R.id.pause:

                    if (audioService != null)
                    {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }

                    break;

                case R.id.stop:

                    if (audioService != null)
                    {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }

                    break;

                // When the service plays this playlist it moves itself and its broadcasts update
                // the rows. Otherwise only the local current index moves and the rows are redrawn,
                // so the next play starts from the new position.
                case R.id.prev:

                    if (isPlayingPlaylist())
                    {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService
                                .getClass()));
                    }
                    else if (playlist != null)
                    {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    break;

                case R.id.next:

                    if (isPlayingPlaylist())
                    {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService
                                .getClass()));
                    }
                    else if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    break;

                case R.id.indicator_shuffle:

                    // Without a playlist the default mode is compared; SEQUENTIAL switches to
                    // SHUFFLE and any other mode switches back to SEQUENTIAL, each with a toast.
                    if ((playlist != null ? playlist.shuffleMode : getCurrentPlaylistMode()) == Playlist.ShuffleMode.SEQUENTIAL)
                    {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else
                    {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }

                    break;

                case R.id.indicator_repeat:

                    // The repeat mode cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF;
                    // without a playlist the cycle starts from OFF, giving ONE_TRACK.
                    Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                    switch (repeatMode)
                    {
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

                    break;

                default:

                    break;
            }
        }
    }

    /**
     * The item id carries the track index and the group id carries the action, as set in
     * onCreateItemContextMenu. Groups 1 to 3 double as the request codes of requestSoundPermission.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        final int trackIndex = item.getItemId();
        Intent intent = null;

        // An item id of -1 carries no track index and goes straight to the base class.
        if (trackIndex != -1)
        {
            final int groupId = item.getGroupId();

            switch (groupId)
            {
                // Track info
                case 6:

                    // pendingTrack is set before showDialog because onPrepareDialog reads it to
                    // start the metadata fetch.
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null)
                        {
                            pendingTrack = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }

                    break;

                // Ringtone
                case 1:

                    // The ringtone, notification and alarm cases share one path: if system
                    // settings are not yet writable that grant is asked for first, otherwise
                    // requestSoundPermission checks storage access and then sets the sound.
                    if (canSetRingtone)
                    {
                        if (canWriteSettings())
                        {
                            requestSoundPermission(1, trackIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }

                    break;

                // Notification sound
                case 2:

                    if (canSetNotificationSound)
                    {
                        if (canWriteSettings())
                        {
                            requestSoundPermission(2, trackIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }

                    break;

                // Alarm sound
                case 3:

                    if (canSetAlarmSound)
                    {
                        if (canWriteSettings())
                        {
                            requestSoundPermission(3, trackIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }

                    break;

                // Share
                case 4:

                    if (canShare)
                    {
                        if (playlist != null)
                        {
                            final AudioItem audioItem = playlist.getItem(trackIndex);

                            if (audioItem != null)
                            {
                                String nowPlaying = formatNowPlaying(audioItem);

                                // An item with neither title nor uri gives an empty text, so the
                                // station name is shared instead.
                                if (nowPlaying.length() == 0)
                                {
                                    nowPlaying = getString(R.string.listening_to,
                                            StationNames.getName(this, stationId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                        .show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        // The share chooser opens only when an intent was built; the error paths
                        // above have already shown a toast.
                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }

                    break;

                // Download, then play
                case 11:

                    // Only remote items that are not live streams can be downloaded. A
                    // PendingIntent for the service's PLAY action carries the index, player type
                    // 3, playlist id, manager prefix, title and a nested PendingIntent that
                    // reloads the playlist json, and the cache starts it once the download is
                    // done.
                    if (playlist != null)
                    {
                        final AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
                        {
                            // Each PendingIntent gets its own request code from IdGenerator,
                            // because PendingIntents with the same code and an equal intent
                            // ignoring extras are reused by the platform.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String name = audioItem.title;
                            final Intent playerIntent = new Intent("com.ixlevan.usaflorida.audio.action.PLAY", null, this,
                                    AudioService.class);
                            playerIntent.putExtra("com.ixlevan.usaflorida.extra.TRACK_INDEX", trackIndex);
                            playerIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 3);

                            if (currentPlaylist != null)
                            {
                                playerIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            playerIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio97957_PlaylistManager.getActionPrefix());

                            if (name != null && !name.isEmpty())
                            {
                                playerIntent.putExtra("com.ixlevan.usaflorida.extra.TITLE", name);
                            }

                            Intent loadIntent = Radio97957_PlaylistManager.createLoadIntent(this,
                                    "Radio97957_playlist.json");
                            playerIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent play = PendingIntent.getService(this, requestCode, playerIntent, 0);

                            if (play != null)
                            {
                                // A bound cache service takes the download directly; otherwise a
                                // DOWNLOAD intent with AUTOPLAY true and the play PendingIntent
                                // starts AudioCacheService.
                                if (cacheService != null)
                                {
                                    cacheService.startDownload(audioItem.uri, false, true, play);
                                }
                                else
                                {
                                    Intent downloadIntent = new Intent("com.ixlevan.usaflorida.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.ixlevan.usaflorida.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.ixlevan.usaflorida.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.ixlevan.usaflorida.extra.AUTOPLAY_INTENT", play);
                                    startService(downloadIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast
                                        .LENGTH_LONG)
                                        .show();
                            }
                        }
                    }

                    break;

                // Download
                case 12:

                    // Same download rules without playback afterwards: a direct call when the
                    // cache is bound, else a DOWNLOAD intent with AUTOPLAY false.
                    if (playlist != null)
                    {
                        final AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
                        {
                            if (cacheService == null)
                            {
                                intent = new Intent("com.ixlevan.usaflorida.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixlevan.usaflorida.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.ixlevan.usaflorida.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            else
                            {
                                cacheService.download(audioItem.uri);
                            }
                        }
                    }

                    break;

                // Cancel download
                case 13:

                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (playlist != null && cacheService != null)
                    {
                        final AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null)
                        {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }

                    break;

                // Play
                case 14:
                // Both play groups start the selected track through playTrack.
                case 15:

                    playTrack(trackIndex);

                    getEventName();
                    getActivityTitleForAnalytics();

                    break;

                // Pause
                case 16:

                    // Pause and stop act only when the selected row is the service's current track
                    // on this playlist, so they never affect other playback.
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }

                    break;

                // Stop
                case 17:

                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }

                    break;

                // Reset
                case 18:

                    // For the service's current track the player is reset and the cache entry's
                    // integer set to 0; for any other track only the cache entry is changed, which
                    // needs the bound cache service. The rows are redrawn only when something was
                    // reset.
                    if (audioService != null && playlist != null)
                    {
                        boolean didReset = false;

                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.reset();

                            if (cacheService != null)
                            {
                                cacheService.setEntryInt(playlist.getUri(trackIndex), 0);
                            }

                            didReset = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setEntryInt(playlist.getUri(trackIndex), 0);
                            didReset = true;
                        }

                        if (didReset)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;

                // Delete cached file
                case 19:

                    // Deletes the item's cached copy, directly through the bound service or
                    // otherwise with a DELETE intent to AudioCacheService.
                    if (playlist != null)
                    {
                        final AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null)
                        {
                            if (cacheService == null)
                            {
                                intent = new Intent("com.ixlevan.usaflorida.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixlevan.usaflorida.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                            else
                            {
                                cacheService.deleteEntry(audioItem.uri);
                            }
                        }
                    }

                    break;

                default:

                    // Unknown groups go to the base class, while every handled group returns true
                    // below even when its guards made it do nothing.
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Sets up views and the control buttons, restores saved dialog and menu state, reads the
     * launch extras, and then either starts a playlist load, builds the playlist at once, or waits
     * for a load already running in the manager. Theme colours are applied last, after the
     * controls stub has been inflated.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio97957_activity_title);

        ViewStub vs = (ViewStub) findViewById(R.id.music_controls);

        if (vs != null)
        {
            vs.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated controls keep the id from their own layout.
            vs.setInflatedId(View.NO_ID);

            if (vs.inflate() == null)
            {
                vs.setVisibility(View.GONE);
            }
        }

        // Each button is found once and wired to onClick; buttons absent from the inflated layout
        // are skipped.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Rows do not change the RecyclerView's own size, which setHasFixedSize declares.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the station name resource as not yet looked up.
        if (stationId == -1)
        {
            stationId = StationNames.getDefaultId(this);
        }

        boolean restoredTrackInfo;

        if (savedInstanceState != null)
        {
            // restoredTrackInfo is true when the info dialog was open or a fetch was pending;
            // either case makes the playlist load below use a zero max age.
            restoredTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoredTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");

            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrack != null)
            {
                restoredTrackInfo = true;
            }

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            // A restored title is pushed to the view now, before any service broadcast arrives.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            restoredTrackInfo = false;
        }

        final Intent currentIntent = getIntent();

        boolean fromNotification = false;

        if (currentIntent != null)
        {
            // The AutoPlayTrack extra is honoured only on a fresh launch, so recreating the
            // activity does not restart the requested track.
            autoPlayTrack = savedInstanceState == null ? currentIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = currentIntent.getBooleanExtra("fromNotification", false);
        }

        // Launches from a notification never auto-play the first track.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // If the manager is already loading or expanding, no second request is sent; the result
        // reaches the receiver registered in onStart.
        if (!Radio97957_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio97957_track_types,
                    R.array.Radio97957_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;
                // A normal start loads with a one-day max age; restoring the info dialog passes 0
                // instead.
                loadPlaylist(!showingTrackInfo && !restoredTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else
            {
                // A non-expandable playlist is built at once from the four resource arrays, with
                // repeat OFF, and shown without the manager service.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio97957/radio_playlist_41";
                Playlist.PlaylistExpander withTracks = expander.addTracks(this, R.array.Radio97957_track_files,
                        R.array.Radio97957_track_titles, R.array.Radio97957_track_descriptions,
                        R.array.Radio97957_track_types);
                withTracks.source = Playlist.PlaylistSource.AUTOMATIC;
                withTracks.shuffleMode = getCurrentPlaylistMode();
                withTracks.repeatMode = Playlist.RepeatMode.OFF;
                withTracks.ownerClassName = getClass().getName();
                playlist = withTracks.build();

                refreshPlaylistView();
            }
        }
        else
        {
            // A fresh launch has no saved flags, so expandability is computed here; a recreated
            // activity keeps the restored values.
            if (savedInstanceState == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio97957_track_types, R.array.Radio97957_track_files);
            }

            // A running expansion shows refresh progress; since the menu may not exist yet,
            // showRefreshAction may only record the request.
            if (Radio97957_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }

        // Makes the hardware volume keys control the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the text colour from the toolbar theme until a swatch
        // arrives.
        applyThemeColors(-1);
    }

    /**
     * Builds the two managed dialogs: the track info dialog whose view is kept in trackInfoView
     * for later filling, and an indeterminate progress dialog shown while info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case DIALOG_TRACK_INFO:

                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which)
                            {
                                // OK and cancel both clear showingTrackInfo, so the dialog is not
                                // reopened after the activity is recreated.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                break;

            case DIALOG_GETTING_TRACK_INFO:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling cancels the fetch task with interruption and removes the dialog, so
                // the next request builds a fresh one; with no task running the cancel changes
                // nothing here.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
     * Inflates the options menu, shows the share item as an action or removes it, and keeps the
     * refresh item only when a refresh action is needed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Replays a progress request made before the menu existed.
            if (progressPending)
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running metadata fetch and drops the pending item and the service reference before
     * the base class tears down.
     */
    @Override
    public void onDestroy()
    {
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingTrack = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles the options menu; the result is true only for handled items, and anything else,
     * including the shuffle items, is also passed to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean consumed;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;

                break;

            case R.id.refresh:

                // The scroll position is saved before expansion so refreshPlaylistView can restore
                // it once the new playlist arrives.
                saveListState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                consumed = true;

                break;

            case R.id.repeat_mode_all:

                // Each repeat item needs a playlist; without one it is reported as not consumed.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                    break;
                }

                consumed = false;

                break;

            case R.id.repeat_mode_off:

                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                    break;
                }

                consumed = false;

                break;

            case R.id.repeat_mode_single:

                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                    break;
                }

                consumed = false;

                break;

            case R.id.share:
            {
                String nowPlaying = "";

                // With a track in the service, its now-playing text is used unless it equals
                // R.string.no_track, and a remote current item's uri is appended after a space.
                if (audioService != null && audioService.hasTrack())
                {
                    String trackNowPlaying = audioService.getNowPlayingText();

                    if (trackNowPlaying != null && trackNowPlaying.length() > 0
                            && !trackNowPlaying.equals(getString(R.string.no_track)))
                    {
                        nowPlaying = getString(R.string.listening_to, trackNowPlaying);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null && audioItem.isRemote())
                    {
                        if (nowPlaying.length() > 0)
                        {
                            nowPlaying += " ";
                        }

                        nowPlaying += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    nowPlaying = formatNowPlaying(playlist.getCurrentItem());
                }

                // Any empty result shares the station name so the share text is never blank.
                if (nowPlaying.length() == 0)
                {
                    nowPlaying = getString(R.string.listening_to, StationNames.getName(this, stationId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

                startActivity(intent);

                consumed = true;

                break;
            }

            case R.id.shuffle_mode_off:

                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // The shuffle items report not consumed, so the base class also receives them.
                consumed = false;

                break;

            case R.id.shuffle_mode_on:

                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                consumed = false;

                break;

            case R.id.stop:

                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                consumed = true;

                break;

            default:

                consumed = false;

                break;
        }

        // The base class is asked only when this method did not handle the item.
        return consumed || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Saving on every pause keeps the scroll position and playback state current for the next
        // start.
        saveListState();

        retainingInstance = false;
    }

    /**
     * Fills the dialogs just before each showing. For track info every section is shown only with
     * non-empty text and hidden with its heading and line otherwise; for the progress dialog it
     * starts the fetch chosen by the pending item's source.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (titleText != null)
                {
                    // An empty title shows R.string.track_has_no_title instead.
                    titleText.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackArtist != null && trackArtist.length() > 0)
                {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);

                    if (artistText != null)
                    {
                        artistText.setText(trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackAlbum != null && trackAlbum.length() > 0)
                {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);

                    if (albumText != null)
                    {
                        albumText.setText(trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackYear != null && trackYear.length() > 0)
                {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);

                    if (yearText != null)
                    {
                        yearText.setText(trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackShoutcast != null && trackShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);

                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackDescription != null && trackDescription.length() > 0)
                {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);

                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null)
                        {
                            // The scroll is posted to the view's queue rather than applied at
                            // once, using the offset restored from the bundle or reset by
                            // showTrackInfo.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO)
        {
            // Reads the pending item captured by onContextItemSelected or restored from the
            // bundle.
            final AudioItem item = pendingTrack;

            if (item != null)
            {
                // Live sources ask the stream server for listener statistics. If the uri equals
                // lastBadUrl, the dialog opens at once with no statistics.
                if (item.type.isLiveStream())
                {
                    if (isNewHtml(item.uri))
                    {
                        pendingTrack = item;

                        StreamInfoTask shoutcastTask = new StreamInfoTask(new Radio97957StreamInfoListener(this, item));
                        infoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }

                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }

                // Non-live items read embedded tags: assets through a file descriptor, anything
                // else by streaming the uri.
                pendingTrack = item;

                TrackInfoCallback metadataListener = new Radio97957TrackInfoCallback(this, item);

                if (item.isAsset())
                {
                    AssetMetadataTask assetTask = new AssetMetadataTask(metadataListener);
                    infoTask = assetTask;

                    try
                    {
                        String fileName = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // The asset path joins the playlist folder and the item uri: folder
                        // "tracks" and uri "a.mp3" give "tracks/a.mp3". A null or empty folder,
                        // or a playlist that is still loading, uses the uri alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        infoTask = null;
                        pendingTrack = null;

                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    showTrackInfo(item, TrackInfo2.empty());
                                }
                            });
                        }

                        return;
                    }
                }

                StreamMetadataTask streamTask = new StreamMetadataTask(metadataListener);
                infoTask = streamTask;
                streamTask.execute(new String[]{item.uri});
                return;
            }

            // With no pending item the dialog has nothing to fetch, so a toast runnable is posted
            // instead.
            if (handler != null)
            {
                handler.post(new Radio97957ToastRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 apply the matching sound to permissionTrackIndex when the first
     * result is a grant; a denial does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);

                break;
            }
        }

        // The pending request is cleared for every request code, including codes handed to the
        // base class.
        permissionRequest = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Only expandable playlists are refreshed here. An EXPANDED status from the manager triggers a
     * new expansion and a SAVED status reloads the json with a one-day max age; other statuses do
     * nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Radio97957_PlaylistManager.readStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }

            if (playlistStatus == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Marks that the instance is being retained; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves every value onCreate reads back under the same keys. The dialog scroll offset is
     * captured only while the info dialog is showing, and the pending item only when one exists.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingTrack != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }

        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Refreshes the player type preference, binds both services and registers the three local
     * receivers. Each step is skipped when already done, so a repeated call without onStop binds
     * or registers nothing twice.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;

            // The bind uses the START action with player type 3, and BIND_AUTO_CREATE creates the
            // service when needed.
            Intent startIntent = new Intent("com.ixlevan.usaflorida.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 3);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound)
        {
            // Only a successful bindService call marks the cache as bound, so onStop does not
            // unbind a connection that was refused.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.ixlevan.usaflorida.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlevan.usaflorida.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlevan.usaflorida.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlevan.usaflorida.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlevan.usaflorida.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.ixlevan.usaflorida.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlevan.usaflorida.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "com.ixlevan.usaflorida.Radio97957.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlevan.usaflorida.Radio97957.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlevan.usaflorida.Radio97957.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlevan.usaflorida.Radio97957.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlevan.usaflorida.Radio97957.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // If the service connection survived from an earlier start, this refreshes the display at
        // once; otherwise onServiceConnected does it.
        updateNowPlaying();
    }

    /**
     * The playlist is saved only when it is expandable and the manager is not busy. A pending bind
     * is unbound as well as a completed one.
     */
    @Override
    public void onStop()
    {
        // Undoes onStart in turn: saves the playlist, cancels cache syncing, unbinds both
        // services, unregisters the receivers, stops the blinking and progress updates, and hides
        // refresh progress.
        super.onStop();

        if (playlistExpandable && !Radio97957_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            // A sync left running would write cache state and refresh rows of a screen that is no
            // longer started.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (blinker != null)
        {
            blinker.stop();
        }

        if (currentTimeView != null)
        {
            // Removes a queued progress tick so no time updates run while stopped.
            currentTimeView.removeCallbacks(progressUpdater);
        }

        // Clearing the cached title view makes the next updateNowPlaying rewrite the title; the
        // seek bar is looked up again on the next Stopped broadcast.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * A colour of -1 means no swatch, so the controls bar keeps its background; the title colour
     * is always passed on, with -1 making applyThemeColors use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int titleTextColor)
    {
        if (color != -1)
        {
            toolbarColor = color;
            LinearLayout llControls = (LinearLayout) findViewById(R.id.music_controls);
            if (llControls != null)
            {
                llControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(titleTextColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if (!"com.ixlevan.usaflorida.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.ixlevan.usaflorida.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's broadcasts: a loaded or expanded playlist replaces the local
     * one, a missing playlist triggers expansion, and an expansion error hides refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.ixlevan.usaflorida.Radio97957.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the local playlist is replaced: true when the service is bound
                // and holds either no playlist or one that isSameAs the previous local playlist,
                // so a service playing some other playlist is not switched.
                final boolean updatingService = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
                // A loaded playlist always starts with repeat OFF and the default shuffle mode,
                // whatever its file held.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getCurrentPlaylistMode();
                Playlist newPlaylist = Radio97957_PlaylistManager.getLoadedPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The order matters: the service first gets the new playlist with its current
                    // track kept, then the list is redrawn and may auto-play, then the playlist is
                    // written back to json.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();

                    if (updatingService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();

                    // A service paused on this playlist makes the elapsed time blink, as on
                    // connect.
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.ixlevan.usaflorida.Radio97957.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved playlist exists, so it is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.ixlevan.usaflorida.Radio97957.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same handover as a load, without saving again, since expandPlaylist asked the
                // manager to save after expanding.
                final boolean updatingService = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getCurrentPlaylistMode();
                Playlist newPlaylist = Radio97957_PlaylistManager.getLoadedPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    if (updatingService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshAction();
            }
            else if (!"com.ixlevan.usaflorida.Radio97957.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ixlevan.usaflorida.Radio97957.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra is parsed as a PlaylistStatus; valueOf throws
                // IllegalArgumentException for a name that is not one of its constants, and only
                // ERROR_EXPANDING changes anything here.
                String status = intent.getStringExtra("com.ixlevan.usaflorida.PlaylistManager.extra.STATUS");

                if (status != null)
                {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus)
                    {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Turns player broadcasts into display updates, ignoring all of them unless the service is
     * playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if (!isPlayingPlaylist())
            {
                return;
            }

            if ("com.ixlevan.usaflorida.broadcast.STATE_CHANGED".equals(action))
            {
                // The state extra is parsed with PlaybackState.valueOf, which throws when the name
                // is missing or unknown.
                final String name = intent.getStringExtra("com.ixlevan.usaflorida.extra.STATE");
                intent.getIntExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(name))
                {
                    // Preparing writes the new track's title, shows pause, stops blinking with the
                    // time visible, and zeroes the progress.
                    case Preparing:

                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if (blinker != null && currentTimeView != null)
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        break;

                    // Stopped is the only state that looks up the seek bar. The title is cleared
                    // unless it already shows R.string.no_track.
                    case Stopped:

                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        if (blinker != null && currentTimeView != null)
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }

                        break;

                    // Playing refreshes the title and time, which restarts the one-second progress
                    // loop, and stops any blinking.
                    case Playing:

                        updateNowPlaying();
                        updatePlayPauseButtons(true);

                        if (blinker != null && currentTimeView != null)
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        break;

                    // Paused shows play and starts the blinking elapsed time.
                    case Paused:

                        updatePlayPauseButtons(false);

                        if (blinker != null)
                        {
                            blinker.start();
                        }

                        break;

                    default:

                        break;
                }

                // Every state change syncs the cache records and redraws the list so the rows
                // follow the player.
                if (cacheService != null)
                {
                    if (cacheSyncTask != null)
                    {
                        cacheSyncTask.cancel(true);
                    }
                    cacheSyncTask = new CacheSyncTask();
                    cacheSyncTask.activity = Radio97957.this;
                    cacheSyncTask.execute();
                }

                // The rows are redrawn for every state change, even when no cache sync runs.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.ixlevan.usaflorida.broadcast.POSITION_CHANGED".equals(action))
            {
                // A missing position extra counts as 0.
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.ixlevan.usaflorida.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
                else
                {
                    int seekPosition = intent.getIntExtra("com.ixlevan.usaflorida.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.ixlevan.usaflorida.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // An empty text shows R.string.no_track. While the service is stopped and the
                // title is not already no_track, any new text blanks the title instead.
                String nowPlayingText = intent.getStringExtra("com.ixlevan.usaflorida.extra.NOW_PLAYING_TEXT");

                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track)))
                {
                    nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);
            }
            else if (!"com.ixlevan.usaflorida.broadcast.TRACK_CHANGED".equals(action)
                    && "com.ixlevan.usaflorida.broadcast.ERROR".equals(action))
            {
                // An error message replaces the title; a TRACK_CHANGED broadcast does nothing
                // here.
                String error = intent.getStringExtra("com.ixlevan.usaflorida.extra.ERROR_MESSAGE");

                if (error != null)
                {
                    setTrackTitle(error);
                }
            }
        }
    }

    // Brings the cache state of every playlist item in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set by the caller before execute; the background work reads the activity's playlist,
         * services and helper methods through it.
         */
        Radio97957 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // The playlist and service are read once at the start, so a replacement during the run
            // affects only the next sync.
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean changedCache = false;

            if (playlist != null && activity.cacheService != null)
            {
                // Queued entries are downloaded only when NetworkState allows downloading at this
                // time.
                boolean autoDownload = NetworkState.isDownloadAllowed();

                if (audioService != null)
                {
                    final boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // When the service is on another playlist, AudioItem.empty() is used as the
                    // current item, and playingPlaylist is false, so no row gets a playing or
                    // paused state.
                    AudioItem currentItem = playingPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                    int numberOfItems = playlist.size();

                    // The loop checks isCancelled on each item, so a newer sync or onStop ends
                    // this one early.
                    for (int i = 0; i < numberOfItems && !isCancelled(); i++)
                    {
                        AudioItem item = playlist.getItem(i);

                        if (item != null)
                        {
                            final String itemUri = item.uri;
                            final boolean isCurrentTrack = item.isSameAs(currentItem);

                            if (activity.cacheService.isLoaded(itemUri))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(itemUri);

                                // A pinned entry keeps its flag only with its file on disk;
                                // otherwise setEntryFlag(false) is applied.
                                if (cacheItem.pinned)
                                {
                                    if (!activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        activity.cacheService.setEntryFlag(itemUri, false);
                                        changedCache = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // An unpinned, downloaded entry gets the flag when its file
                                    // exists, and is reset to NONE otherwise.
                                    if (activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        activity.cacheService.setEntryFlag(itemUri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
                                    }

                                    changedCache = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // Only remote items that are not live streams are downloaded from
                                // the queue.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isRemote() && !item.type.isLiveStream())
                                    {
                                        activity.cacheService.download(item.uri);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!playingPlaylist || !isCurrentTrack))
                                {
                                    activity.cacheService.setStatus(itemUri, CacheItem.CacheState.STOPPED);
                                    changedCache = true;
                                }
                            }

                            // The current track mirrors the service: STREAMING or PLAYING while
                            // playing, PAUSED while paused; when the service is stopped the entry
                            // is left as it is.
                            if (playingPlaylist && isCurrentTrack)
                            {
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                    {
                                        activity.cacheService.setStatus(itemUri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(itemUri, CacheItem.CacheState.PLAYING);
                                    }

                                    changedCache = true;
                                }
                                else if (audioService.isPaused())
                                {
                                    activity.cacheService.setStatus(itemUri, CacheItem.CacheState.PAUSED);
                                    changedCache = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound player only files are checked; the continue statements skip
                    // entries that need no write, so changedCache becomes true only when something
                    // was written.
                    int numberOfItems = playlist.size();

                    for (int index = 0; index < numberOfItems && !isCancelled(); index++)
                    {
                        AudioItem item = playlist.getItem(index);

                        if (item != null)
                        {
                            final String itemUri = item.uri;

                            if (activity.cacheService.isLoaded(itemUri))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(itemUri);

                                if (cacheItem.pinned)
                                {
                                    if (activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        continue;
                                    }

                                    activity.cacheService.setEntryFlag(itemUri, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }

                                    if (activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        activity.cacheService.setEntryFlag(itemUri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                }

                                changedCache = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }

            // Boxed as a Boolean for onPostExecute.
            return changedCache;
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the main thread after the background work and redraws the rows only when the
         * task was not cancelled and some entry changed.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            final Boolean changedCache = (Boolean) result;

            if (!isCancelled() && changedCache && activity.recyclerView != null)
            {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}

/*
 * Drives a radio station screen that shows a playlist in a RecyclerView, plays it through a bound
 * AudioService and shows download state from a bound AudioCacheService. onCreate either builds the
 * playlist directly from resource arrays or asks Radio97935_PlaylistManager to load or expand it.
 * PlaylistManagerReceiver then installs the result, passes it to the service through syncQueue and
 * redraws the rows. onStart binds both services and registers three local receivers, and onStop
 * undoes each of these, so the service fields are only live between the two calls. Setting a track
 * as a sound goes through a WRITE_SETTINGS step, then a storage permission step, with
 * pendingRequestCode and pendingPosition carrying the request across the callbacks.
 */
package com.ixlevan.usaflorida;

import android.annotation.SuppressLint;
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
 * The activity is itself the adapter's click and context-menu listener, which is why refreshList
 * passes this three times when it creates the PlaylistAdapter.
 */
public class Radio97935 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Set only in audioConnection.onServiceConnected and cleared on disconnect and in onDestroy.
     * Clicks, menu items and broadcasts can arrive before the bind completes, so every use is
     * guarded by a null check.
     */
    private AudioService audioService;
    /**
     * Stays -1 until onCreate replaces it with StationNames.getDefaultId. It is used only to name
     * the station in share text when no track text can be built.
     */
    int stationId = -1;


    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;



    private CacheLoadState cacheLoadState;


    /**
     * True only on a fresh launch that did not come from a notification. Whichever of
     * onServiceConnected and refreshList first sees both a playlist and a service consumes it,
     * starting track 0 if the service is free, and then clears it.
     */
    private boolean autoPlayPending;
    /**
     * The AutoPlayTrack extra of a fresh launch, or -1. It takes priority over autoPlayPending and
     * is cleared together with it, so a requested track is played at most once.
     */
    private int autoPlayTrack = -1;


    /**
     * True when the track-type and file arrays describe a playlist the manager has to expand. It
     * is kept across recreation, makes onStop save the list and makes onRestart reload or
     * re-expand it.
     */
    private boolean playlistExpandable;


    /**
     * Set when startRefreshProgress runs before the options menu has created refreshItem.
     * onCreateOptionsMenu then starts the spinner once the item exists.
     */
    private boolean refreshProgressWhenReady;
    /**
     * Decides whether the menu keeps its refresh item. Only the expandable-playlist paths in
     * onCreate set it to true.
     */
    private boolean refreshNeeded;



    /**
     * The list shown in the rows. After onServiceConnected or syncQueue it can be the very object
     * the service holds, otherwise it is a separate object that isSameAs compares with the
     * service's list.
     */
    private Playlist playlist;

    private LocalBroadcastManager broadcastManager;
    /**
     * At most one sync is meant to run at a time. Each STATE_CHANGED broadcast cancels the
     * previous task before starting a new one, and onStop cancels whatever is left.
     */
    private CacheSyncTask cacheSyncTask;
    private PlayerType playMode = PlayerType.STREAM;


    /**
     * Sets the manager's static current playlist before starting the SAVE action, so the list is
     * in place when the intent is sent. The file name is the same one the load and expand requests
     * use.
     */
    private void savePlaylist() {
        Intent i = new Intent("com.ixlevan.usaflorida.Radio97935.PlaylistManager.action.SAVE",
                null, Radio97935.this, Radio97935_PlaylistManager.class);
        i.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", "Radio97935_playlist.json");
        Radio97935_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    /**
     * The first connection adopts or installs the playlist and resolves any pending autoplay. A
     * later reconnect runs the same steps again, but by then both autoplay flags are already
     * cleared.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be a ServiceBinder, because any other type fails the cast. If
            // serviceRef.get() yields null, the null checks below skip the rest of the work.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Brings the title, time and play/pause buttons up to date at once instead of waiting
            // for the next state broadcast.
            syncPlaybackState();
            if (audioService != null && isPlayingCurrentPlaylist()) {
                // A track of this playlist that is already paused makes the elapsed time blink,
                // just as a Paused broadcast would.
                if (audioService.getState() == AudioService.PlaybackState.Paused)
                    startBlinking();
            }
            // If the service has no queue, this playlist is installed without autoplay. If the
            // service already holds a list isSameAs this one, the activity adopts the service's
            // object so both share one current index and playback state, and the adapter is
            // pointed at it.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Autoplay runs only once a playlist and a service both exist, and only while the
                // service is stopped, or paused on another playlist. A requested track wins over
                // track 0. Both flags are cleared here so that refreshList does not start playback
                // a second time.
                boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist());
                // Example: an AutoPlayTrack of 3 with the service stopped plays row 3. With the
                // service already paused on this same list, nothing plays, and the flags are still
                // cleared.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay)
                        playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the fields are cleared here. The binding itself stays registered until onStop
            // unbinds it, and serviceBindPending is left unchanged.
            serviceBound = false;
            audioService = null;
        }

    };

    private AudioCacheService audioCacheService;
    private boolean cacheBound;


    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Points the cache service at its working file, starts its background load of this
            // screen's cache file, and hands the service to an existing adapter so rows can show
            // download state. If the adapter does not exist yet, refreshList passes the service
            // when it creates the adapter.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadInBackground("Radio97935_cache.dat");
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService(audioCacheService);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // cacheBound is not cleared here, so onStop still calls unbindService for this
            // connection.
            cacheLoadState = null;
            audioCacheService = null;
        }

    };


    private AudioServiceReceiver audioServiceReceiver;


    private SetRingtoneReceiver ringtoneReceiver;


    private PlaylistManagerReceiver playlistReceiver;


    private static boolean enabled = true;


    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * The first tick hides the elapsed time, because timeVisible starts as false. After that each
     * tick flips it. stopBlinking leaves the time visible.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        /**
         * Toggles the visibility of the elapsed time each time the blinker wakes up.
         */
        @Override
        public void run() {
            // The time view exists only after setTimeText has looked it up. Until then each tick
            // does nothing and timeVisible does not flip.
            if (timeCurrent != null) {
                if (timeVisible) {
                    timeCurrent.setVisibility(View.VISIBLE);
                } else {
                    timeCurrent.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Shows the service position and reposts itself every 1000 ms, but only while the service
     * reports playing, so the loop ends on its own after a pause or stop. A position of -1 means
     * there is no position: the text shows 0:00 and the seek bar, when present, is given the -1 as
     * it is.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Once the service field is cleared, the loop stops here without reposting.
            if (audioService == null)
                return;
            if (seekBar != null) {
                int progress = audioService.getPosition();
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    setTimeText(TimeFormatter.format(progress));
                } else {
                    seekBar.setProgress(progress);
                    setTimeText("0:00");
                }
                // The seek bar carries the repost when it has been looked up, and the time view
                // does otherwise. syncPlaybackState restarts the loop after it ends.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            } else {
                int progress = audioService.getPosition();
                if (progress != -1) {
                    setTimeText(TimeFormatter.format(progress));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying())
                    timeCurrent.postDelayed(progressUpdater, 1000);
            }
        }
    };


    private boolean timeVisible = false;

    /**
     * The last text given to the title, kept even when no title view was found. It is saved in the
     * instance state, and the Stopped and now-playing handlers compare it with no_track.
     */
    private String statusText;

    /**
     * Negative positions are ignored. Any other position starts that row through playTrack, which
     * also checks that the adapter has an item there.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0)
            return;
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the playlist's current index first, so the service receives a list already on the
     * chosen row, and then sends the play action with TRACK_INDEX. Nothing is sent when the
     * adapter has no item at that position or the service is not connected. The playlist index is
     * still moved in those cases.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ?
                (AudioItem)adapter.getItem(position) :
                null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, Radio97935.this, audioService.getClass());
            playIntent.putExtra("com.ixlevan.usaflorida.extra.TRACK_INDEX", position);
            startService(playIntent);
            // syncPlaybackState sets the title only while this field is null, so clearing it lets
            // the next sync write the new now-playing text.
            trackTitleView = null;

            // The play intent is also used to bind when no connection is registered, so the
            // service both runs and reports back through audioConnection.
            if (!serviceBound) {
                serviceBindPending = true;
                bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
            } else {
                syncPlaybackState();
            }
        }
    }


    /**
     * Sets the text in the title, usually to show what is now playing.
     * @param text the text to be displayed in the title.
     */
    private void setTitleText(String text) {
        // The text is stored before the view lookup, so it survives into onSaveInstanceState even
        // when the layout has no title view.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * Views are looked up lazily and cached. onStop clears trackTitleView and seekBar so that they
     * are looked up again after a restart.
     */
    private TextView trackTitleView;
    private TextView timeCurrent;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;




    /**
     * Inflated by onCreateDialog for dialog 2 and filled by onPrepareDialog. onSaveInstanceState
     * reads the scroll offset of its scroll view.
     */
    private View trackInfoView;
    /**
     * The vertical scroll offset of the track info text. onPrepareDialog restores it,
     * showTrackInfo resets it to 0 for a new item, and it is kept in the instance state.
     */
    int trackInfoScrollY;


    /**
     * Looked up only when a Stopped broadcast arrives. Until then, position updates go to the time
     * text alone.
     */
    private SeekBar seekBar;



    /**
     * The refresh item while refreshNeeded holds, otherwise null. startRefreshProgress and
     * stopRefreshProgress expand and collapse its action view.
     */
    private MenuItem refreshItem;

    private int toolbarColor;
    /**
     * pendingPosition holds the track position of the pending request. Both fields
     * are -1 when nothing is pending, and every outcome path resets them.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;
    /**
     * A single Toast reused by showToast, so each new mode message replaces the previous one
     * instead of queuing behind it.
     */
    private Toast toast = null;
    private int primaryColor = -536870913;
    private int accentColor = -536870913;
    /**
     * serviceBindPending is set as soon as bindService is called, and serviceBound once the
     * connection arrives. onStop unbinds if either one is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;
    /**
     * As initialised, only sharing is switched on. The ringtone, notification and alarm entries
     * are therefore not added to the context menu, and their groups are ignored in
     * onContextItemSelected.
     */
    private boolean showRingtoneItem = false;
    private boolean showNotificationItem = false;
    private boolean showAlarmItem = false;
    private boolean showShareItem = true;
    private boolean showShareAction = true;


    private boolean configChanging;
    private final Handler handler = new Handler();
    private int displayRotation = -1;

    /**
     * The group id of each entry selects the action in onContextItemSelected, and the item id
     * carries the row position, so that method reads the position back with getItemId. Example:
     * long-pressing row 4 with sharing on adds Track info (group 6, id 4) and Share (group 4, id
     * 4).
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        // Invalid positions and a missing playlist add no entries at all, not even a header.
        if (playlist == null || !playlist.isValidIndex(position))
            return;
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (showRingtoneItem) {
            // The ringtone entry is also left out on devices without a phone radio, which matches
            // the check in setAsSound.
            if (hasPhoneService())
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (showNotificationItem) {
            contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (showAlarmItem){
            contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (showShareItem) {
            contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Stores the request first so that the dialog and permission callbacks can finish it. If
     * storage write permission is already granted, the sound is applied at once and the pending
     * pair is cleared. Otherwise the user is asked, with a rationale dialog first when the system
     * calls for one, and onRequestPermissionsResult finishes the request with the stored position.
     */
    private void checkPermissionAndSet(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;
        // Request codes 1, 2 and 3 stand for ringtone, notification and alarm throughout this
        // chain, both as group ids and as permission request codes.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user asynchronously
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and Cancel share this listener, so which tells them apart.
                                // Anything other than OK drops the pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Prompt the user once explanation has been shown
                                        ActivityCompat.requestPermissions(Radio97935.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                            }
                        }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Example: code 2 with the permission already granted calls setAsSound with
            // TYPE_NOTIFICATION for the stored row. An unknown code applies nothing but still
            // clears the pending pair.
            switch (requestCode) {
                case 1:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    /**
     * A back press or a touch outside the dialog goes to cancelListener rather than the button
     * listener, so callers clear the pending state in both.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Asks the user to allow WRITE_SETTINGS by opening the system settings screen.
     * @param requestCode the requestCode passed to this function.
     * @param position the position of the track to be set.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        // The pending pair is stored before the dialog, because the settings screen is started for
        // result and onActivityResult resumes the chain from these fields.
        pendingRequestCode = requestCode;
        pendingPosition = position;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                @SuppressLint("InlinedApi")
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri opens the system screen at this app's own
                                // WRITE_SETTINGS entry.
                                intent.setData(Uri.parse("package:com.ixlevan.usaflorida"));
                                // Request code 50 is the value onActivityResult checks to
                                // recognise the return from this screen.
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                }
        );
    }

    /**
     * The result code is not used. canWriteSettings is asked again instead. If the setting is now
     * allowed and a request is pending, the chain continues to the storage permission check, and
     * otherwise the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPosition != -1)
                    checkPermissionAndSet(pendingRequestCode, pendingPosition);
            } else {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A grant applies the stored pendingPosition with the sound type for the request code. An
     * empty grantResults array, which the system gives for a cancelled prompt, applies nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending pair is reset after every outcome, including codes handled by the
        // superclass.
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * Before API 23 (Marshmallow), WRITE_SETTINGS is granted at install time, so only newer
     * releases need the runtime Settings.System.canWrite check.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                Settings.System.canWrite(this);
    }

    /**
     * The item id is the row position and the group id is the action. Handled groups return true,
     * while unknown groups and items with id -1 are passed to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1: // Set Ringtone
                // Each sound action first checks WRITE_SETTINGS, then the storage permission. If
                // WRITE_SETTINGS is missing, the settings screen is opened and the storage step
                // waits for onActivityResult.
                if (!showRingtoneItem)
                    break;
                if (canWriteSettings()) {
                    checkPermissionAndSet(1, position);
                } else {
                    requestWriteSettingsPermission(1, position);
                }
                break;
            case 2: // Set Notification Sound
                if (!showNotificationItem)
                    break;
                if (canWriteSettings())
                    checkPermissionAndSet(2, position);
                else
                    requestWriteSettingsPermission(2, position);
                break;
            case 3: // Set Alarm Sound
                if (!showAlarmItem)
                    break;
                if (canWriteSettings()) {
                    checkPermissionAndSet(3, position);
                } else {
                    requestWriteSettingsPermission(3, position);
                }
                break;
            case 4: // Share this Track
                if (!showShareItem)
                    break;
                // Share sends the row's now-playing text, or the station name when that text is
                // empty. A missing playlist or item shows an error toast and nothing is shared.
                Intent shareIntent = null;
                if (playlist != null) {
                    AudioItem shareItem = playlist.getItem(position);
                    if (shareItem != null) {
                        String nowPlaying = buildNowPlayingText(shareItem);
                        if (nowPlaying.length() == 0) {
                            nowPlaying = getString(R.string.listening_to, StationNames.getName(this, stationId));
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
                break;
            case 6: // Track Info
                if (playlist != null) {
                    AudioItem infoItem = playlist.getItem(position);
                    if (infoItem != null) {
                        // pendingItem must be set before showDialog(3), because onPrepareDialog
                        // reads it to start the metadata fetch.
                        pendingItem = infoItem;
                        showDialog(3);
                    }
                }
                break;
            case 11: // Download and play
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(position);
                    // Only remote items that are not live streams can be downloaded. Local and
                    // live items fall through and nothing happens.
                    if (downloadItem != null && downloadItem.isRemote() && !downloadItem.type.isLiveStream()) {
                        // A fresh request code keeps this PendingIntent apart from others for the
                        // same service, because PendingIntents with equal intents and request
                        // codes are reused by the system.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String itemTitle = downloadItem.title;
                        // The play intent is complete in itself: track index, player type,
                        // playlist id, manager prefix, an optional title, and a PendingIntent that
                        // loads the saved playlist file.
                        Intent playIntent = new Intent("com.ixlevan.usaflorida.audio.action.PLAY", null, Radio97935.this, AudioService.class);
                        playIntent.putExtra("com.ixlevan.usaflorida.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYLIST_MANAGER_PREFIX", Radio97935_PlaylistManager.getActionPrefix());
                        if (itemTitle != null && !itemTitle.isEmpty()) {
                            playIntent.putExtra("com.ixlevan.usaflorida.extra.TITLE", itemTitle);
                        }
                        Intent loadIntent = Radio97935_PlaylistManager.createLoadIntent(this, "Radio97935_playlist.json");
                        // The load PendingIntent gets its own generated request code, separate
                        // from the play one.
                        playIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // With the cache service bound, the download is started directly with
                            // the play PendingIntent. Otherwise a DOWNLOAD intent with AUTOPLAY
                            // true starts the service and carries the same PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(downloadItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent intent = new Intent("com.ixlevan.usaflorida.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixlevan.usaflorida.extra.FROM_URI", downloadItem.uri);
                                intent.putExtra("com.ixlevan.usaflorida.extra.AUTOPLAY", true);
                                intent.putExtra("com.ixlevan.usaflorida.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12: // Download Without Playing
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(position);
                    if (downloadItem != null && downloadItem.isRemote() && !downloadItem.type.isLiveStream()) {
                        Intent downloadIntent;
                        // Without a bound cache service, the download is requested through an
                        // intent with AUTOPLAY false. With one, it is started directly and no
                        // intent is sent.
                        if (audioCacheService == null) {
                            downloadIntent = new Intent("com.ixlevan.usaflorida.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.ixlevan.usaflorida.extra.FROM_URI", downloadItem.uri);
                            downloadIntent.putExtra("com.ixlevan.usaflorida.extra.AUTOPLAY", false);
                        } else {
                            audioCacheService.download(downloadItem.uri);
                            downloadIntent = null;
                        }
                        if (downloadIntent != null) {
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case 13: // Cancel Downloading
                // Cancelling needs the bound cache service, and nothing happens without it.
                if (playlist != null && audioCacheService != null) {
                    AudioItem downloadItem = playlist.getItem(position);
                    if (downloadItem != null) {
                        audioCacheService.cancelDownload(downloadItem.uri);
                    }
                }
                break;
            // Both groups play from the chosen row in the same way as a tap on the row.
            case 14: // Play from here
            case 15: // Play from here
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 16: // Pause
                if (audioService != null && playlist != null) {
                    // Pause and stop act only when the row is the current track of the list the
                    // service holds. Any other row is ignored, and the item still counts as
                    // handled.
                    boolean canContinue = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (canContinue) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, Radio97935.this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17: // Stop
                if (audioService != null && playlist != null) {
                    boolean canContinue = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (canContinue) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, Radio97935.this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 18: // Remove from cache
                if (audioService != null && playlist != null) {
                    // If the row is the service's current track, the player is reset before the
                    // cache entry's int value is set to 0. For other rows, only the entry is
                    // changed, and only when the cache service is bound. Rows are redrawn only if
                    // something changed.
                    boolean needUpdate = false;
                    boolean canContinue = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (canContinue) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.reset();
                        if (audioCacheService != null) {
                            audioCacheService.setEntryInt(playlist.getUri(position), 0);
                        }
                        needUpdate = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setEntryInt(playlist.getUri(position), 0);
                        needUpdate = true;
                    }
                    if (needUpdate) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19: // Delete downloaded file
                // Deletion goes straight to the bound cache service, or through a DELETE intent
                // when the service is not bound.
                if (playlist != null) {
                    AudioItem deleteItem = playlist.getItem(position);
                    if (deleteItem != null) {
                        Intent removeIntent;
                        if (audioCacheService == null) {
                            removeIntent = new Intent("com.ixlevan.usaflorida.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            removeIntent.putExtra("com.ixlevan.usaflorida.extra.FROM_URI", deleteItem.uri);
                        } else {
                            audioCacheService.deleteEntry(deleteItem.uri);
                            removeIntent = null;
                        }
                        if (removeIntent != null)
                            startService(removeIntent);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Only the play, pause, stop, prev, next, shuffle and repeat views are handled. Any other view
     * id does nothing.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, Radio97935.this, audioService.getClass());
                    // Play always sends the playlist's current index, or 0 without a playlist, so
                    // pressing play after moving with prev or next starts the selected row.
                    playIntent.putExtra("com.ixlevan.usaflorida.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Radio97935.this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio97935.this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // When the service is playing this list, prev goes to the service. Otherwise only
                // the local selection moves, and a later play uses it.
                if (isPlayingCurrentPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, Radio97935.this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, Radio97935.this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between sequential and shuffle order. Without a playlist, the
                // current mode comes from getPlaylistMode.
                if ((playlist != null ? playlist.shuffleMode : getPlaylistMode()) == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. For example, one tap
                // from OFF sets ONE_TRACK and shows the repeating_current_song toast.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : getRepeatModeOff();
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
                }
            }
        }
    }

    // This activity always starts with repeat turned off.
    private static Playlist.RepeatMode getRepeatModeOff() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Handles the manager's replies. LOADED and EXPANDED both install the manager's current
     * playlist with repeat off and the stored shuffle mode, push it to the service and redraw the
     * rows. LOADED also saves the list and resyncs the controls, and EXPANDED stops the refresh
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlevan.usaflorida.Radio97935.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before playlist is replaced. The service is updated only if it is
                // connected and holds either no list or one isSameAs the old on-screen list, so a
                // service playing a different list is left as it is.
                boolean needsUpdate = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    needsUpdate = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatModeOff();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio97935_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncQueue runs before refreshList, so the new list already has the service's
                    // current index when the rows are drawn.
                    syncQueue(playlist);
                    refreshList();
                    // Saving right after a load writes the list back with the repeat and shuffle
                    // modes just applied.
                    savePlaylist();
                    if (needsUpdate) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncPlaybackState();

                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                            startBlinking();
                    }
                }
            } else if ("com.ixlevan.usaflorida.Radio97935.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager reports that nothing was loaded, the playlist is rebuilt from
                // the resource arrays through an expansion.
                requestPlaylistExpand();
            } else if ("com.ixlevan.usaflorida.Radio97935.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean needsUpdate = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    needsUpdate = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatModeOff();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio97935_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncQueue(playlist);
                    refreshList();
                    if (needsUpdate) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops even when the manager returned no playlist.
                stopRefreshProgress();
            } else if ("com.ixlevan.usaflorida.Radio97935.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist has been saved.
            } else if ("com.ixlevan.usaflorida.Radio97935.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.ixlevan.usaflorida.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The STATUS extra must name a PlaylistStatus constant, and valueOf throws for
                    // any other string. Only ERROR_EXPANDING is acted on, by stopping the spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Asks the manager to load the saved playlist file, giving it maxAge. The replies are handled
     * in PlaylistManagerReceiver.
     */
    private void requestPlaylistLoad(long maxAge) {
        Intent i = new Intent("com.ixlevan.usaflorida.Radio97935.PlaylistManager.action.LOAD",
                null, Radio97935.this, Radio97935_PlaylistManager.class);
        i.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", "Radio97935_playlist.json");
        i.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(i);
    }

    /**
     * Builds a playlist with this screen's path, modes and owner but no added tracks, and makes it
     * the manager's current playlist. It then sends the ids of the resource arrays for the manager
     * to expand.
     */
    private void requestPlaylistExpand() {
        Intent i = new Intent("com.ixlevan.usaflorida.Radio97935.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio97935_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio97935/radio_playlist_20";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        Playlist expandPlaylist = expander.build();
        Radio97935_PlaylistManager.setCurrentPlaylist(expandPlaylist);

        // The four array ids must describe the same tracks in the same order as the ones onCreate
        // reads for a non-expandable list.
        i.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILES_RES_ID", R.array.Radio97935_track_files);
        i.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio97935_track_titles);
        i.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio97935_track_descriptions);
        i.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio97935_track_types);
        i.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", "Radio97935_playlist.json");
        // SAVE_AFTER_EXPANDING names the same file that requestPlaylistLoad reads, so a later load
        // can find the expanded list.
        i.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);
        // The spinner started here is stopped by PLAYLIST_EXPANDED or by an ERROR broadcast with
        // the ERROR_EXPANDING status.
        startRefreshProgress();
    }

    /**
     * Despite the name, this is true whenever the service holds a list isSameAs this one, whether
     * it is playing, paused or stopped. AudioServiceReceiver drops every broadcast while this is
     * false.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Hands a freshly loaded playlist to the audio service without moving it off the track it is
     * on. If the service has no playlist yet, the new one is simply installed. If the service
     * already holds this activity's own object, only the playback state is copied across. If it
     * holds a different object, the new playlist is taken over only when isSameAs says it is
     * a version of the same list, and the service's current item is looked up in it first.
     */
    private void syncQueue(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist curPlaylist = audioService.getPlaylist();
            if (curPlaylist != null) {
                // equals here tests whether the service already holds the on-screen object. If it
                // does, the index search is skipped and only the playback state is copied.
                if (!curPlaylist.equals(playlist)) {
                    // Only an updated version of the service's playlist is taken over.
                    if (!curPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Find the item the service is on in the new version of the playlist.
                    int itemIndex = curPlaylist.getCurrentIndex();
                    // The stored index is trusted only if the service's current item is really at
                    // it. Otherwise the item is searched for, first as an item and then by uri.
                    // Example: the service is at index 2 on item X, X sits at 5 in the new list,
                    // so the new list's index becomes 5.
                    if (itemIndex == -1 || !AudioItem.areSame(curPlaylist.getItem(itemIndex), audioService.getCurrentItem())) {
                        AudioItem curItem = audioService.getCurrentItem();
                        if (curItem != null) {
                            itemIndex = newPlaylist.indexOf(curItem);
                            if (itemIndex == -1) {
                                // Not found as an item; try its uri.
                                itemIndex = newPlaylist.indexOfUri(curItem.uri);
                            }
                        } else {
                            itemIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(itemIndex)) {
                        newPlaylist.setCurrentIndex(itemIndex);
                    }
                }
                // The new list takes the service's playback state, so the rows can show the
                // current track as playing or paused.
                newPlaylist.playbackState = audioService.getState();
            }
            // Replace the service's queue with the new playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }


    /**
     * The item whose track info is being fetched.
     */
    AudioItem pendingItem;

    /**
     * The running metadata task, kept so that the progress dialog's cancel and onDestroy can
     * cancel it. It is cleared when a result arrives.
     */
    TrackInfoTask pendingTask;

    /**
     * Clears the pending fetch at once. The dialog work is then posted to the handler, which was
     * created with the activity, so it runs on the main thread whatever thread calls this.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3); // Dismiss the "getting info" dialog if there is one.

                    // The != test compares references with what TrackInfo2.empty() returns. Only
                    // other, non-null info fills the Shoutcast status, listener and bitrate lines.
                    if (info != null && info != TrackInfo2.empty()) {
                        String endl = System.getProperty("line.separator");
                        String temp = info.getSongTitle();
                        // When a song title is present, the dialog title becomes the item title, a
                        // blank line, and then the song title. Otherwise it is the item title
                        // alone.
                        if (temp.length() > 0) {
                            temp = item.title + endl + endl + info.getSongTitle();
                            trackInfoTitle = temp;
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Example: online non-zero, 12 current and 10 unique listeners gives the
                        // online status, then a line built from metadata_current_listeners with 12
                        // and 10, then the peak, max and bitrate lines.
                        trackInfoShoutcast = getString(info.online != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline);
                        trackInfoShoutcast += endl + getString(
                                R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        trackInfoShoutcast += endl + getString(R.string.metadata_peak_listeners, info.peakListeners);
                        trackInfoShoutcast += endl + getString(R.string.metadata_max_listeners, info.maxListeners);
                        trackInfoShoutcast += endl + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A new item starts its description at the top, unlike a restored dialog,
                    // which keeps its saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Worked example: a title "Song" with artist "A" and year "1999" gives "Song (A, 1999)". With
     * only an album it gives "Song (Album)". A remote item gets its uri appended after a space.
     * With no title, the uri alone is used. The result is wrapped in the listening_to string
     * unless it is empty, as it is for a null item or one with no title and no uri.
     */
    private String buildNowPlayingText(AudioItem item) {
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
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        // With no artist and no album, only the year goes inside the parentheses,
                        // for example "Song (1999)". An album without an artist becomes "Song
                        // (Album, 1999)".
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // An empty result stays empty rather than being wrapped, so callers can test its length
        // and fall back to the station name.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * The share action is forced into the toolbar with its icon, or removed when showShareAction
     * is off. The refresh item is kept only while refreshNeeded holds, and a spinner requested
     * before the menu existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        int resId = R.menu.radio_list_options_menu;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(resId, menu);

        if (showShareAction) {
            MenuItem actionItem = menu.findItem(R.id.share);
            if (actionItem != null) {
                actionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (actionItem != null) {
                    actionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    actionItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshItem is captured here, so spinner requests made earlier in onCreate have to wait
        // for this point through refreshProgressWhenReady.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshProgressWhenReady)
                startRefreshProgress();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // retVal false also hands the item to the superclass. Shuffle choices always do this, and
        // repeat choices do it when there is no playlist.
        boolean retVal = true;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.shuffle_mode_off: // Off
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                retVal = false;
                break;
            case R.id.shuffle_mode_on: // On
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                retVal = false;
                break;
            case R.id.repeat_mode_off: // Off
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    retVal = false;
                }
                break;
            case R.id.repeat_mode_all: // All songs
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    retVal = false;
                }
                break;
            case R.id.repeat_mode_single: // One song
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    retVal = false;
                }
                break;
            case R.id.refresh: {
                // The scroll position is saved before the expansion, so refreshList can restore it
                // when the new list arrives.
                saveListPosition();
                requestPlaylistExpand();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            } break;
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Radio97935.this, audioService.getClass());
                    startService(intent);
                }
            } break;

            // The text comes from the service when it has a track, with a remote item's uri
            // appended after a space. Otherwise it comes from the playlist's current item. As a
            // last resort it names the station. The no_track placeholder is never shared as a
            // title.
            case R.id.share:
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    // Example: a now-playing text "Jazz Hour" for a remote item gives the
                    // listening_to text for "Jazz Hour", a space, and then the item's uri.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (nowPlaying.length() > 0)
                            nowPlaying += " ";
                        nowPlaying += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // This branch runs only when the service has no track and the playlist has a
                    // current index other than -1.
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, StationNames.getName(this, stationId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                break;
            default:
                retVal = false;
        }
        return retVal || super.onOptionsItemSelected(item);
    }

    /**
     * Dialog 3 starts the fetch for pendingItem. A live stream is queried over Shoutcast only when
     * its uri differs from lastBadUrl; a repeat gets empty info at once. An asset goes through
     * AssetMetadataTask and anything else through StreamMetadataTask. pendingTask is kept so the
     * dialog's cancel can stop the fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 3:
                // pendingItem is read once into a final local, so the callbacks below keep that
                // item even after the field is cleared.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            // First time looking at this live stream.
                            pendingItem = item;
                            // The stream info fetch runs as a task on the item's uri, and
                            // pendingTask keeps it so the progress dialog's cancel can stop it.
                            StreamInfoTask task = new StreamInfoTask(new StreamInfoListener(this, item));
                            pendingTask = task;
                            task.execute(new String[] { item.uri });
                            break;
                        } else {
                            // We've seen this before, don't bother going back for more.
                            TrackInfo2 info = TrackInfo2.empty();
                            showTrackInfo(item, info);
                        }
                    } else {
                        pendingItem = item;
                        // Runs when a metadata task finishes. It clears the pending fetch, closes
                        // the progress dialog and opens dialog 2. The artist, album and year are
                        // filled from info, or set to blank when info is null. Shoutcast text is
                        // always cleared for these items.
                        TrackInfoCallback listener = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                pendingTask = null;
                                pendingItem = null;
                                removeDialog(3); // Dismiss the "getting info" dialog if there is one.

                                if (info != null) {
                                    trackInfoTitle = item.title;
                                    trackInfoArtist = info.artist;
                                    trackInfoAlbum = info.album;
                                    trackInfoYear = info.year;
                                } else {
                                    trackInfoTitle = item.title;
                                    trackInfoArtist = "";
                                    trackInfoAlbum = "";
                                    trackInfoYear = "";
                                }
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        };
                        // An asset is opened through AssetManager and read with AssetMetadataTask.
                        // Any other non-live item is read from its uri with StreamMetadataTask.
                        if (item.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(listener);
                            pendingTask = task;
                            AssetFileDescriptor fileDescriptor;
                            try {
                                String path = item.uri;
                                // An asset uri is relative to the playlist's folder when one is
                                // set. For example, folder "radio" and uri "a.mp3" open
                                // "radio/a.mp3".
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                fileDescriptor = getAssets().openFd(path);
                                task.execute(new AssetFileDescriptor[] { fileDescriptor });
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler == null)
                                    return;
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, TrackInfo2.empty());
                                    }
                                });
                            }
                        } else {
                            StreamMetadataTask task = new StreamMetadataTask(listener);
                            pendingTask = task;
                            task.execute(new String[] { item.uri });
                        }
                    }
                } else {
                    // With no pending item, TrackInfoErrorRunnable is posted instead of starting a
                    // fetch.
                    if (handler == null)
                        return;
                    handler.post(new TrackInfoErrorRunnable(this));
                }
                break;
            // Fills dialog 2 from the trackInfo fields. A missing title shows track_has_no_title.
            // Each of artist, album, year, Shoutcast and description shows its heading, rule and
            // text only when it is non-empty, and otherwise all three are set to GONE so no empty
            // section remains.
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    // Populate the track info view.
                    TextView temp = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (temp != null) {
                        temp.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }
                    // Item may be missing metadata, so make each field disappear if it has no value.
                    // Artist
                    View tempView1 = trackInfoView.findViewById(R.id.artist_heading);
                    View tempView2 = trackInfoView.findViewById(R.id.artist_line);
                    TextView tempText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (!(trackInfoArtist == null || trackInfoArtist.length() == 0)) {
                        if (tempView1 != null)
                            tempView1.setVisibility(View.VISIBLE);
                        if (tempView2 != null)
                            tempView2.setVisibility(View.VISIBLE);
                        if (tempText != null) {
                            tempText.setText(trackInfoArtist);
                            tempText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (tempView1 != null)
                            tempView1.setVisibility(View.GONE);
                        if (tempView2 != null)
                            tempView2.setVisibility(View.GONE);
                        if (tempText != null)
                            tempText.setVisibility(View.GONE);
                    }
                    // Album
                    tempView1 = trackInfoView.findViewById(R.id.album_heading);
                    tempView2 = trackInfoView.findViewById(R.id.album_line);
                    tempText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (!(trackInfoAlbum == null || trackInfoAlbum.length() == 0)) {
                        if (tempView1 != null)
                            tempView1.setVisibility(View.VISIBLE);
                        if (tempView2 != null)
                            tempView2.setVisibility(View.VISIBLE);
                        if (tempText != null) {
                            tempText.setText(trackInfoAlbum);
                            tempText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (tempView1 != null)
                            tempView1.setVisibility(View.GONE);
                        if (tempView2 != null)
                            tempView2.setVisibility(View.GONE);
                        if (tempText != null)
                            tempText.setVisibility(View.GONE);
                    }
                    // Year
                    tempView1 = trackInfoView.findViewById(R.id.year_heading);
                    tempView2 = trackInfoView.findViewById(R.id.year_line);
                    tempText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (!(trackInfoYear == null || trackInfoYear.length() == 0)) {
                        if (tempView1 != null)
                            tempView1.setVisibility(View.VISIBLE);
                        if (tempView2 != null)
                            tempView2.setVisibility(View.VISIBLE);
                        if (tempText != null) {
                            tempText.setText(trackInfoYear);
                            tempText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (tempView1 != null)
                            tempView1.setVisibility(View.GONE);
                        if (tempView2 != null)
                            tempView2.setVisibility(View.GONE);
                        if (tempText != null)
                            tempText.setVisibility(View.GONE);
                    }
                    // Shoutcast
                    tempView1 = trackInfoView.findViewById(R.id.shoutcast_heading);
                    tempView2 = trackInfoView.findViewById(R.id.shoutcast_line);
                    tempText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (!(trackInfoShoutcast == null || trackInfoShoutcast.length() == 0)) {
                        if (tempView1 != null)
                            tempView1.setVisibility(View.VISIBLE);
                        if (tempView2 != null)
                            tempView2.setVisibility(View.VISIBLE);
                        if (tempText != null) {
                            tempText.setText(trackInfoShoutcast);
                            tempText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (tempView1 != null)
                            tempView1.setVisibility(View.GONE);
                        if (tempView2 != null)
                            tempView2.setVisibility(View.GONE);
                        if (tempText != null)
                            tempText.setVisibility(View.GONE);
                    }
                    // Description (song description, etc.)
                    tempView1 = trackInfoView.findViewById(R.id.description_heading);
                    tempView2 = trackInfoView.findViewById(R.id.description_line);
                    tempText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (!(trackInfoDescription == null || trackInfoDescription.length() == 0)) {
                        if (tempView1 != null)
                            tempView1.setVisibility(View.VISIBLE);
                        if (tempView2 != null)
                            tempView2.setVisibility(View.VISIBLE);
                        if (tempText != null) {
                            tempText.setText(trackInfoDescription);
                            tempText.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the dialog has been laid out,
                            // because scrolling before layout would have no content height to
                            // scroll within.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (tempView1 != null)
                            tempView1.setVisibility(View.GONE);
                        if (tempView2 != null)
                            tempView2.setVisibility(View.GONE);
                        if (tempText != null)
                            tempText.setVisibility(View.GONE);
                    }
                }
                break;
        }
    }

    /**
     * Null or empty messages are ignored. The single Toast is created lazily with empty text and
     * given new text each time.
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
     * Dialog 2 shows track info, and both OK and cancel clear showingTrackInfo so the dialog is
     * not brought back after recreation. Dialog 3 is an indeterminate progress dialog whose cancel
     * stops the pending task.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // The inflated view is kept in trackInfoView, because onPrepareDialog fills it
                // each time dialog 2 is shown.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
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
                break;
            case 3: {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            // removeDialog discards the cached dialog instead of just hiding it,
                            // so the next showDialog(3) builds a new one.
                            removeDialog(3);
                        }
                    }
                });
            }
            break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * setAsSound goes on only when this returns true, and shows the no-external-storage toast
     * otherwise.
     */
    private static boolean isExternalStorageMounted()
    {
        String status = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(status)) {
            return true;
        }
        return false;
    }

    /**
     * Maps the three RingtoneManager types used here to display names for error toasts. Any other
     * value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(nameId);
    }

    private boolean hasPhoneService() {
        boolean retVal;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having phone service. Only a device reporting
        // PHONE_TYPE_NONE is treated as having none.
        retVal = telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return retVal;
    }

    /**
     * Checks run in order: storage mounted, playlist present, valid position, not a live stream,
     * and a phone radio for ringtones. Each failure shows a toast and stops, and success hands the
     * item, folder and type to SetRingtoneService.
     */
    private void setAsSound(int position, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            String type = getRingtoneTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, type), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            // Example: position 7 on a five-track list fails isValidIndex, so item is null and the
            // could-not-get-item toast is shown.
            AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    String type = getRingtoneTypeName(ringtoneType);
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, type), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    // A device without phone service can't use a ringtone.
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                // The playlist folder is sent along with the item, because asset uris are relative
                // to that folder.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.ixlevan.usaflorida.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.ixlevan.usaflorida.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.ixlevan.usaflorida.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the time view up on first use and caches it, which also gives the blinker and progress
     * loop a view to work on.
     */
    private void setTimeText(String text) {
        if (timeCurrent == null) {
            timeCurrent = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrent != null) {
            timeCurrent.setText(text);
        }
    }

    /**
     * A color of -1 means the text color of the toolbar theme is used. If no toolbar theme is set,
     * primaryColor keeps its earlier value. The play, pause, stop, title and time views are then
     * tinted with primaryColor.
     */
    private void applyThemeColors(int color) {
        int themeId;
        if (color == -1) {
            themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }

        // The accent starts as the primary color and is replaced only when a toolbar theme exists.
        accentColor = primaryColor;

        themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);
        }

        View view = findViewById(R.id.play);
        if (view != null) {
            ImageView imageView = (ImageView)view;
            // SRC_IN keeps each icon's shape and replaces its colour with primaryColor.
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.pause);
        if (view != null) {
            ImageView imageView = (ImageView)view;
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.track_title);
        if (view != null) {
            TextView textView = (TextView)view;
            textView.setTextColor(primaryColor);
        }
        view = findViewById(R.id.time_current);
        if (view != null) {
            TextView textView = (TextView)view;
            textView.setTextColor(primaryColor);
        }
        view = findViewById(R.id.stop);
        if (view != null) {
            ImageView imageView = (ImageView)view;
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }


    /**
     * A swatch color of -1 leaves the control bar's background as it is.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout buttonLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (buttonLayout != null) {
                buttonLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Does nothing unless the service holds this playlist. It writes the title only while the
     * title view is not cached, shows the position or 0:00, restarts the one-second progress loop
     * while playing, and sets the play and pause buttons.
     */
    private void syncPlaybackState() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null)
                    setTitleText(audioService.getNowPlayingText());
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && timeCurrent != null) {
                    // Removing any queued updater first keeps a single loop running. Without this,
                    // each call while playing would start another loop.
                    timeCurrent.removeCallbacks(progressUpdater);
                    timeCurrent.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Pause is shown only while this very playlist is playing, and play is shown otherwise, so the
     * two buttons always take opposite visibility.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean shouldShowPause = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (shouldShowPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (shouldShowPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null uri that differs from lastBadUrl. A null uri counts as already seen.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    private void startBlinking() {
        if (progressBlinker != null) {
            progressBlinker.start();
        }
    }

    /**
     * Also forces the time visible, in case the last blink left it hidden. Nothing happens while
     * the time view has not been looked up.
     */
    private void stopBlinking() {
        if (progressBlinker != null && timeCurrent != null) {
            progressBlinker.stop();
            timeCurrent.setVisibility(View.VISIBLE);
        }
    }

    private void startRefreshProgress() {
        boolean pending;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        } else {
            // The menu isn't ready yet; start once it is.
            pending = true;
        }
        // The flag records whether the spinner is still owed to onCreateOptionsMenu. Once it has
        // been started, the flag is cleared.
        refreshProgressWhenReady = pending;
    }

    /**
     * Also clears the owed flag, so a menu built later does not start a spinner for a request that
     * has already finished.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshProgressWhenReady = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }



    /**
     * Creates the adapter on the first call, otherwise swaps the new playlist into the existing
     * adapter. It then restores the saved scroll position and consumes any pending autoplay with
     * the same rules as onServiceConnected. It returns early before onCreate has found the
     * RecyclerView.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio97935
            );
            // The cache service may still be null here. cacheConnection passes it to the adapter
            // once it connects.
            adapter.setCacheService(audioCacheService);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The scroll restore runs on every refresh, so the position saved by saveListPosition
        // comes back after a new list is installed.
        restoreListPosition();

        // Play the track requested when the activity was started.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean currentPlaylistOnService = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so this reads as: stopped, or paused on a different
                // playlist.
                if (audioService.isStopped() || (audioService.isPaused()) && !currentPlaylistOnService) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1; // We used it, or didn't need it, drop it.
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean currentPlaylistOnService = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused()) && !currentPlaylistOnService) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }



    /**
     * Holds the PLAYLIST_MODE and REPEAT_MODE choices written by setPlaylistMode and
     * setRepeatMode. It is separate from the per-activity preferences used for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ixlevan.usaflorida.AudioActivity", MODE_PRIVATE);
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

    /**
     * Sets the mode on both the on-screen list and the service's list, because they can be
     * different objects, and then stores the enum name.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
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
                // commit writes synchronously on the calling thread and returns only after the
                // write.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Repeat goes through the service's setter, while shuffle is written straight into the
     * service's playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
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
     * Reads the activity's own preferences written by saveListPosition. It scrolls to 0 when
     * nothing was saved and does nothing before the layout manager exists.
     */
    private void restoreListPosition() {
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int position = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }

    }

    /**
     * Saves the first fully visible row, along with the playlist's state name and current index.
     * Example: with rows 3 to 9 fully visible it stores 3, and with no fully visible row it stores
     * 0.
     */
    private void saveListPosition() {
        if (layoutManager == null) {
            return;
        }
        int position = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (position == -1) {
            position = 0;
        }
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putInt("listIndex", position);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio97935_activity_title);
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

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Order matters here. The controls stub is inflated before the buttons are looked up, and the
     * RecyclerView and layout manager are set up before anything can call refreshList. Saved state
     * restores the track info fields, the spinner flags and the title, and a fresh launch reads
     * the autoplay extra.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio97935_activity_title);
        // The stub is replaced by the radio_controls layout. If inflation yields nothing, the stub
        // is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID, the inflated root keeps the id from its own layout rather than taking a
            // new one.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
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
        // setHasFixedSize tells RecyclerView that content changes do not change its own size, so
        // it can skip relayout of itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (stationId == -1) {
            stationId = StationNames.getDefaultId(this);
        }
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch in flight at save time counts as restoring track info. Below, this makes an
            // expandable list load with a maximum age of 0.
            if (pendingItem != null) {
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
                setTitleText(statusText);
            }
            refreshProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            // The AutoPlayTrack extra is honoured only on a fresh launch, so a rotation does not
            // start playback again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // A launch from a notification skips the default autoplay of track 0.
        autoPlayPending = savedInstanceState == null && !fromNotification;
        // While the manager is not loading or expanding, an expandable playlist is loaded from its
        // saved file. The maximum age is one day, or 0 while track info is being restored. A
        // non-expandable playlist is built directly from the resource arrays.
        if (!Radio97935_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio97935_track_types,
                    R.array.Radio97935_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day.
                requestPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio97935/radio_playlist_20";
                Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Radio97935_track_files,
                        R.array.Radio97935_track_titles,
                        R.array.Radio97935_track_descriptions,
                        R.array.Radio97935_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getPlaylistMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                refreshList();
            }
        } else {
            // While the manager is busy, the activity waits for its broadcast. On a fresh launch
            // it still works out expandability, and the spinner starts if an expansion is running.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio97935_track_types,
                        R.array.Radio97935_track_files);
            }
            if (Radio97935_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 makes applyThemeColors take the text color of the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a metadata task still running, so it does not report into this destroyed activity.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved on every pause, so it survives both a restart and the refresh
        // path.
        saveListPosition();
        configChanging = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * For expandable playlists, reads the manager's last status. EXPANDED starts a new expansion
     * and SAVED starts a load with a one-day age. Any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio97935_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                requestPlaylistExpand();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that a configuration change is under way, and onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys written here must match the ones onCreate reads. The scroll offset is written only
     * while the info dialog is showing, so otherwise onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        outState.putBoolean("StartProgressWhenActionReady", refreshProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with a START intent, binds the cache service, registers three
     * receivers on the LocalBroadcastManager, and then syncs the controls. Each step checks its
     * own flag or field, so a repeated start neither binds twice nor registers twice, and onStop
     * undoes each step.
     */
    @Override
    public void onStart() {
        super.onStart();
        playMode = PodcastPreferences.getPlayerType(this);
        // The pending flag prevents a second bind while the first connection has not arrived yet.
        if (!serviceBound && !serviceBindPending) {
            serviceBindPending = true;
            Intent intent = new Intent("com.ixlevan.usaflorida.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound holds the result of bindService, so a failed bind is tried again on the
            // next start.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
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
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.usaflorida.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlevan.usaflorida.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.usaflorida.Radio97935.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlevan.usaflorida.Radio97935.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlevan.usaflorida.Radio97935.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlevan.usaflorida.Radio97935.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlevan.usaflorida.Radio97935.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // The sync does nothing until the audio service is connected, and the connection callback
        // calls it again.
        syncPlaybackState();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding. It then cancels
     * the cache sync, unbinds, unregisters the receivers, and stops the blinker and the progress
     * loop.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio97935_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A bind that is only pending is unbound as well, because bindService registers the
        // connection as soon as it returns true.
        if (serviceBound || serviceBindPending) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The time is made visible again in case the blinker or a paused state had hidden it.
        progressBlinker.stop();
        if (timeCurrent != null) {
            timeCurrent.removeCallbacks(progressUpdater);
            timeCurrent.setVisibility(View.VISIBLE);
        }
        // Cached views are dropped so that they are looked up again in the current layout after a
        // restart.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


    /**
     * Receives the results of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlevan.usaflorida.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do.
            } else if ("com.ixlevan.usaflorida.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do.
            }
        }

    }

    /**
     * Walks every playlist item in the background and reconciles cache entries with files on disk
     * and with the player. Queued items start downloading when the network allows it, and the
     * current item's state follows the service. The task returns whether anything changed, and
     * onPostExecute then redraws the rows unless the task was cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the creator before execute. The task reads the activity's playlist and both
         * services through it when it starts.
         */
        Radio97935 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean needUpdate = false;
            Playlist syncPlaylist = activity.playlist;
            AudioCacheService syncCache = activity.audioCacheService;
            if (syncPlaylist != null && syncCache != null) {
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                AudioItem curItem = null;
                AudioService syncService = activity.audioService;
                if (syncService != null) {
                    // onCurrentPlaylist decides whether any row can be the current one, and rows
                    // that can't are treated as not playing.
                    boolean onCurrentPlaylist = syncPlaylist.isSameAs(syncService.getPlaylist());
                    if (onCurrentPlaylist) {
                        curItem = syncService.getCurrentItem();
                    } else {
                        // With the service on a different list, an empty item is used so that no
                        // row matches as current.
                        curItem = AudioItem.empty(); // An empty item.
                    }
                    int count = syncPlaylist.size();
                    // isCancelled is checked on each pass, so a newer sync started by the next
                    // state change can stop this one early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = syncPlaylist.getItem(i);
                        if (item != null) {
                            String from = item.uri;
                            // isItem marks the row the service is on. Only this row may keep a
                            // PLAYING or STREAMING state or receive the player's state below.
                            boolean isItem = item.isSameAs(curItem);
                            if (syncCache.isLoaded(from)) {
                                CacheItem entry = syncCache.getCacheItem(from);
                                // A downloaded flag is kept only with a non-empty file name whose
                                // file exists. An entry in the DOWNLOADED state
                                // without the flag is promoted under the same test, and otherwise
                                // reset to NONE.
                                if (entry.pinned) {
                                    if (!(syncCache != null &&
                                            entry.fileName != null && entry.fileName.length() > 0 &&
                                            new File(syncCache.getLocalPath(entry.fileName)).exists())) {
                                        syncCache.setEntryFlag(from, false);
                                        needUpdate = true;
                                    }
                                } else if (entry.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (syncCache != null &&
                                            entry.fileName != null && entry.fileName.length() > 0 &&
                                            new File(syncCache.getLocalPath(entry.fileName)).exists()) {
                                        syncCache.setEntryFlag(from, true);
                                    } else {
                                        syncCache.setStatus(from, CacheItem.CacheState.NONE);
                                    }
                                    needUpdate = true;
                                }
                                CacheItem.CacheState status = entry.state;
                                // Queued entries start downloading only when allowed, and only
                                // if the item is downloadable and not a live stream. Rows left as
                                // playing or streaming but no longer current are set to STOPPED.
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        syncCache.download(item.uri);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING ||
                                        status == CacheItem.CacheState.STREAMING) {
                                    if (!onCurrentPlaylist || !isItem) {
                                        syncCache.setStatus(from, CacheItem.CacheState.STOPPED);
                                        needUpdate = true;
                                    }
                                }
                            }
                            // The current row's cache state follows the player: STREAMING or
                            // PLAYING while playing, and PAUSED while paused. A stopped player
                            // leaves the state as it is.
                            if (onCurrentPlaylist && isItem) {
                                if (syncService.isPlaying()) {
                                    if (syncService.isStreaming()) {
                                        syncCache.setStatus(from, CacheItem.CacheState.STREAMING);
                                    } else {
                                        syncCache.setStatus(from, CacheItem.CacheState.PLAYING);
                                    }
                                    needUpdate = true;
                                } else if (syncService.isPaused()) {
                                    syncCache.setStatus(from, CacheItem.CacheState.PAUSED);
                                    needUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service, only sync what's in the cache with the playlist.
                    int count = syncPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = syncPlaylist.getItem(i);
                        if (item != null) {
                            String from = item.uri;
                            if (syncCache.isLoaded(from)) {
                                CacheItem entry = syncCache.getCacheItem(from);
                                if (entry.pinned) {
                                    if (!(syncCache != null &&
                                            entry.fileName != null && entry.fileName.length() > 0 &&
                                            new File(syncCache.getLocalPath(entry.fileName)).exists())) {
                                        syncCache.setEntryFlag(from, false);
                                        needUpdate = true;
                                    }
                                } else if (entry.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (syncCache != null &&
                                            entry.fileName != null && entry.fileName.length() > 0 &&
                                            new File(syncCache.getLocalPath(entry.fileName)).exists()) {
                                        syncCache.setEntryFlag(from, true);
                                    } else {
                                        syncCache.setStatus(from, CacheItem.CacheState.NONE);
                                    }
                                    needUpdate = true;
                                }
                            }
                        }
                    }
                }
            }
            // The Boolean result reaches onPostExecute, which redraws only when the task was not
            // cancelled and something changed.
            return Boolean.valueOf(needUpdate);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            boolean needUpdate = ((Boolean)result).booleanValue();
            if (!isCancelled() && needUpdate) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Receives broadcasts from AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Receives broadcasts from AudioService and updates the player controls and the list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored entirely unless the service holds this playlist, so another
            // screen's playback leaves these controls untouched.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.ixlevan.usaflorida.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.ixlevan.usaflorida.extra.STATE");
                int playerType = intent.getIntExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant. valueOf throws for any other
                // string and for a missing extra.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    case Preparing:
                        if (audioService != null)
                            setTitleText(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    // On stop, the seek bar is looked up if needed and reset, the time shows 0:00
                    // and play is shown.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    // Playing resyncs the title, time and progress loop, and clears any blink left
                    // from a pause.
                    case Playing:
                        syncPlaybackState();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows play and makes the elapsed time blink until the next state
                    // change.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change restarts the cache sync so that the row states follow the
                // player, and the previous task is cancelled first.
                if (audioCacheService != null) {
                    if (cacheSyncTask != null) {
                        cacheSyncTask.cancel(true);
                    }
                    cacheSyncTask = new CacheSyncTask();
                    cacheSyncTask.activity = Radio97935.this;
                    cacheSyncTask.execute();
                }
                // The rows are redrawn at once, before the sync finishes, so the playing-row
                // highlight changes without waiting for the task.
                RecyclerView.Adapter adapter = Radio97935.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlevan.usaflorida.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing SEEK_POSITION extra shows 0.
                if (Radio97935.this.seekBar != null) {
                    int position = intent.getIntExtra("com.ixlevan.usaflorida.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.ixlevan.usaflorida.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.ixlevan.usaflorida.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.ixlevan.usaflorida.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Non-empty text that arrives while the service is
                // stopped is blanked if the title currently shows anything other than no_track.
                if (text == null || text.length() == 0) {
                    text = Radio97935.this.getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTitleText(text);
            } else if ("com.ixlevan.usaflorida.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            } else if ("com.ixlevan.usaflorida.broadcast.ERROR".equals(action)) {
                // Error messages replace the title text, and a broadcast without a message changes
                // nothing.
                String errorMessage = intent.getStringExtra("com.ixlevan.usaflorida.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }

    }

}

package com.ixlevan.usaflorida;

import android.app.Activity;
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
import android.content.res.AssetManager;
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
 * Receives its own button clicks in onClick and row taps and row context menus through the
 * PlaylistAdapter listener interfaces; refreshAdapter builds the adapter with this activity passed
 * in.
 */
public class Radio97923 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener{

    private static boolean enabled = true;
    /**
     * Static, so every instance of this screen shares it; isParentReachable asks it, with the
     * "material" key, whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Applies a ringtone, notification or alarm request (codes 1, 2 and 3) once
     * WRITE_EXTERNAL_STORAGE is held. The code and track index are first stored in
     * pendingRequestCode and pendingRequestValue so onRequestPermissionsResult can finish the job
     * after the system prompt. Both go back to -1 once the action runs or the user refuses, so a
     * later result never acts on an old track.
     */
    private void requestStoragePermissionFor(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingRequestValue = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, 
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, a confirm dialog explains the
            // request first, and only its OK button leads to the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, 
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                 // OK asks with pendingRequestCode, which still equals requestCode here. Cancel,
                 // any other button and dismissing the dialog all clear the pending pair, so no
                 // later permission result can reuse it.
                 showConfirmDialog(getString(R.string.file_save_permission_request), 
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, 
                                    int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(
                                        Radio97923.this, 
                                        new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, 
                                        pendingRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingRequestValue = -1;
                                    break;
                            }
                        }
                    }, 
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingRequestValue = -1;
                        }
                    } );
            } else {
                // No rationale needed: the system prompt appears at once, and its answer arrives
                // in onRequestPermissionsResult under this same request code.
                ActivityCompat.requestPermissions(this, 
                    new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, 
                    requestCode);
            }
        } else {
            // Permission already held, so the action runs now. Example: code 2 with track 4 sets
            // track 4 as the notification sound; any code other than 1, 2 or 3 does nothing.
            switch (requestCode) {
                case 1: 
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2: 
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3: 
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default: 
                    break;
            }
            // Cleared here as well because no asynchronous result will follow in this branch.
            pendingRequestCode = -1;
            pendingRequestValue = -1;
        }
    }


    /**
     * -1 means not set yet; onCreate fills it only in that case.
     */
    int stationId = -1;



    /**
     * Gives the shuffle mode for each playlist built in onCreate or expandPlaylist or installed by
     * PlaylistManagerReceiver. mode is set to SEQUENTIAL before the null test, so SEQUENTIAL is
     * the value returned.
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
     * Starts Radio97923_PlaylistManager with a LOAD action for Radio97923_playlist.json and passes
     * maxAgeMillis as the max-age extra: 86400000 ms (24 hours) from onRestart, and from onCreate
     * either that or 0 while track info is showing. The answer comes back as a PLAYLIST_LOADED
     * broadcast, or as PLAYLIST_NOT_LOADED, which makes PlaylistManagerReceiver call
     * expandPlaylist instead.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.ixlevan.usaflorida.Radio97923.PlaylistManager.action.LOAD", null, this, 
            Radio97923_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", "Radio97923_playlist.json");
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The SAVE intent names only the file; the playlist itself goes through the manager's static
     * setCurrentPlaylist slot, which must be filled before startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ixlevan.usaflorida.Radio97923.PlaylistManager.action.SAVE", null, this, 
            Radio97923_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", "Radio97923_playlist.json");
        Radio97923_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }


    /**
     * Each receiver field is non-null only between its registration in onStart and its removal in
     * onStop, so the null checks there keep registration to one per start.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Set in onCreate before onStart can use it; every receiver in this class is registered and
     * unregistered through it, so they only hear broadcasts sent inside this app process.
     */
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Dark muted swatch colour from onToolbarSwatchReady, used as the background of the music
     * controls bar.
     */
    private int toolbarColor;
    /**
     * At most one scan is kept here: AudioServiceReceiver cancels the previous task before
     * starting a new one, and onStop cancels it too.
     */
    private PlaylistCacheTask cacheTask;
    /**
     * The list shown in the RecyclerView. onServiceConnected may replace it with the service's own
     * instance when isSameAs matches, after which changes made here reach the service's list as
     * well.
     */
    private Playlist playlist;

    /**
     * -1 in both pending fields means no permission flow is running. Otherwise they hold the
     * action code (1 ringtone, 2 notification, 3 alarm) and the row index to apply once the
     * permissions arrive.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestValue = -1;
    /**
     * The refresh menu item, or null before the menu exists or when needRefreshAction removed it;
     * showRefreshItem expands its action view to show progress.
     */
    private MenuItem refreshItem;
    /**
     * Records a progress request made while refreshItem was null, so onCreateOptionsMenu can show
     * it once the item exists; it is also saved across recreation.
     */
    private boolean progressRunning;
    /**
     * Keeps the refresh item in the options menu; onCreate sets it for an expandable playlist or
     * restores it from saved state.
     */
    private boolean needRefreshAction;
    /**
     * True when the resource arrays call for the playlist manager; it gates saving in onStop and
     * reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * shareAllowed adds the share entry to row context menus and enables group 4; showShareAction
     * keeps the share item in the options menu.
     */
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    private int rotation = -1;
    /**
     * Set only on a fresh launch that did not come from the notification. The first place where
     * both the playlist and the service are ready, refreshAdapter or onServiceConnected, plays
     * track 0 (or autoPlayTrack) and clears it.
     */
    private boolean autoPlayPending;
    /**
     * Row index from the AutoPlayTrack launch extra, or -1; when set it takes the place of the
     * default track 0.
     */
    private int autoPlayTrack = -1;
    /**
     * All three start false, which keeps the matching context-menu entries out and makes groups 1,
     * 2 and 3 in onContextItemSelected do nothing.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;


    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio97923_activity_title);
    }

    /**
     * Passes this activity and the "material" key to the shared parentChecker.
     */
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }



    /**
     * Vertical offset of the track info scroll view. onSaveInstanceState stores it,
     * onPrepareDialog scrolls back to it, and showTrackInfo resets it to 0 for each new track.
     */
    int infoScrollY;
    /**
     * Content of dialog 2, created in onCreateDialog; onPrepareDialog fills its fields and
     * onSaveInstanceState reads its scroll position.
     */
    private View infoView;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;


    /**
     * Last text given to setTrackTitle. It is saved across recreation and compared with the
     * no_track string to decide whether a stop or a now-playing change blanks the title.
     */
    private String statusText;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    public String[] getParentClassNamesArray(){
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * -1 stands for a missing swatch colour. A muted colour paints the music controls bar; the
     * vibrant colour, or -1, goes to applyToolbarColors, which falls back to the theme's text
     * colour on -1.
     */
    @Override
    protected void onToolbarSwatchReady(int darkMutedColor, int darkVibrantColor) {
        if (darkMutedColor != -1) {
            toolbarColor = darkMutedColor;
            LinearLayout layout = null;
            layout = (LinearLayout)findViewById(R.id.music_controls);

            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }

        }
        applyToolbarColors(darkVibrantColor);
    }

    /**
     * One Toast is created on first use and then reused, so a new message replaces the text of the
     * one on screen. Null and empty messages are ignored.
     */
    private Toast toast = null;
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Radio97923.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }


    /**
     * Defaults until applyToolbarColors replaces them.
     */
    private int toolbarTint = 0xdfffffff;
    private int toolbarTintAlt = 0xdfffffff;
    /**
     * With -1 the tint is the text colour of the theme's toolbar_theme, and stays at its previous
     * value when the theme has no such attribute; any other value is used as it is. toolbarTintAlt
     * starts as that tint and becomes the themed accent colour when a toolbar theme exists. The
     * play, pause and stop icons and the title and time texts are then tinted, skipping any view
     * missing from the layout.
     */
    private void applyToolbarColors(int toolbarColor) {
        if (toolbarColor == -1) {
            int attributeResId = 0;
            attributeResId = ThemeUtils.getThemeResId(Radio97923.this, 
                R.attr.toolbar_theme);
            if (attributeResId != 0) {
                toolbarTint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(
                    this, attributeResId));
            }
        } else {
            toolbarTint = toolbarColor;
        }
        // Reset from the tint before the accent lookup, so without a toolbar theme both values end
        // up equal.
        toolbarTintAlt = toolbarTint;
        int attributeResId = 0;
        attributeResId = ThemeUtils.getThemeResId(Radio97923.this, R.attr.toolbar_theme);
        if (attributeResId != 0) {
            toolbarTintAlt = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, attributeResId), 
                toolbarTint);
        }
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(toolbarTint);
        }
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(toolbarTint);
        }
        ImageView stopButton = (ImageView)findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Inflates the radio controls into the music_controls stub, wires the buttons, restores saved
     * state, decides auto-play, then either asks the manager for the playlist or builds it from
     * resource arrays. recyclerView and layoutManager must be set up before the non-expandable
     * branch calls refreshAdapter, which uses both.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be ready before onStart registers any receiver.
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio97923_activity_title);
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // View.NO_ID is -1. With that inflated id, the inflated root keeps
            // whatever id the radio_controls layout gives it.
            stub.setInflatedId(View.NO_ID);
            View stubView = stub.inflate();
            if (stubView == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Each button is looked up once and gets this activity as its listener; onClick tells them
        // apart by view id.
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
        // recyclerView is expected in audio_main, since it is used without a null check.
        // setHasFixedSize tells RecyclerView that adapter changes do not change its own size.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // stationId holds the id from StationNames.getDefaultId. The share actions later use it
        // to name the station.
        if (stationId == -1) {
            stationId = StationNames.getDefaultId(this);
        }
        boolean showingInfo = false;
        // Reads back the keys onSaveInstanceState writes. A saved pendingItem means track info was
        // still being fetched, which also counts as showing info for the max-age choice below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingInfo = showingTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // setTrackTitle puts the text back into statusText and into the title view.
                setTrackTitle(statusText);
            }
            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Auto-play happens only on a fresh launch: not after recreation, and not when opened from
        // the playback notification. Example: a first launch with AutoPlayTrack 3 keeps
        // autoPlayTrack at 3, while a rotation resets it to -1.
        boolean fromNotification = false;
        if (getIntent() != null) {
            Intent intent = getIntent();
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = savedInstanceState == null && !fromNotification;
        if (!autoPlayPending) {
            autoPlayTrack = -1;
        }
        // While the manager is idle, an expandable playlist is requested through loadPlaylist;
        // otherwise the list is built from the resource arrays and shown at once.
        if (!Radio97923_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, 
                R.array.Radio97923_track_types, 
                R.array.Radio97923_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 0 is sent while track info is showing or was being fetched, otherwise 86400000
                // ms, which is 24 hours.
                long maxAgeMillis = ((showingTrackInfo || showingInfo) ? 0L : 86400000L);
                loadPlaylist(maxAgeMillis);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Same path string as in expandPlaylist. Keep the two in step.
                expander.path = "Radio97923/radio_playlist_10";
                expander = expander.addTracks(
                    this, 
                    R.array.Radio97923_track_files, 
                    R.array.Radio97923_track_titles, 
                    R.array.Radio97923_track_descriptions, 
                    R.array.Radio97923_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                // refreshAdapter creates or updates the adapter and may start auto-play if the
                // service is already connected.
                playlist = expander.build();
                refreshAdapter();
            }
        } else {
            // The manager is already busy: only the flags are derived here, and progress is shown
            // while it is expanding. The playlist then arrives through a PlaylistManagerReceiver
            // broadcast.
            if (savedInstanceState == null) {
                // On recreation the flags restored from savedInstanceState are kept instead.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(
                    this, 
                    R.array.Radio97923_track_types, 
                    R.array.Radio97923_track_files);
            }
            if (Radio97923_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }
        // Hardware volume keys then change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 takes the tint from the theme until onToolbarSwatchReady supplies a colour.
        applyToolbarColors(-1);
    }

    /**
     * Builds the options menu from radio_list_options_menu and then trims it to the current flags.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // showShareAction pins the share item to the action bar with its icon, or removes it.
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
        // The refresh item stays only while needRefreshAction holds. It is kept in refreshItem,
        // and a progress request that arrived before the menu existed (progressRunning) is shown
        // now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                showRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles options menu items. retVal true marks an item as handled; otherwise
     * AndromoActivity's onOptionsItemSelected gets it.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode mode;
        boolean retVal = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                retVal = true;
                // The scroll position is stored first, so the refreshAdapter call that follows the
                // expansion can scroll back to it.
                saveListState();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.goto_current_track:
                retVal = true;
                // Shows the no_current_track message in every case.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.share:
                // The share text is chosen in order: the service's now-playing text unless it
                // equals no_track, plus the item's URI for a remote item; else the text built for
                // the playlist's current item; else the station name. Example: with no service
                // track and no current index, the text is listening_to filled with
                // StationNames.getName for stationId.
                String nowPlayingText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem =  audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isRemote()) {
                            if (nowPlayingText.length() > 0) {
                                nowPlayingText = nowPlayingText + " ";
                            }
                            nowPlayingText = nowPlayingText + audioItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem =  playlist.getCurrentItem();
                    nowPlayingText = buildNowPlayingText(audioItem);
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, StationNames.getName(this, stationId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);
                retVal = true;
                break;

            // Shuffle items change the mode without a toast, because setPlaylistMode gets a null
            // message.
            case R.id.shuffle_mode_on:
                mode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(mode, null);
                break;
            case R.id.shuffle_mode_off:
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(mode, null);
                break;
            // The repeat items need a playlist; without one they fall through to super.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    retVal = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    retVal = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    retVal = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;

            // Sends the service's own stop action to the service's class, the same route as the
            // stop button.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, 
                        this, audioService.getClass());
                    startService(stopIntent);
                }
                retVal = true;
                break;
        }
        return retVal || super.onOptionsItemSelected(item);
    }

    /**
     * Expands the refresh item's action view to show progress. With no item yet, progressRunning
     * stores the request for onCreateOptionsMenu, and it is cleared once the progress is shown.
     */
    private void showRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressRunning = false;
        } else {
            progressRunning = true;
        }
    }

    /**
     * progressRunning is cleared even without a menu, so a later onCreateOptionsMenu does not
     * bring progress back.
     */
    private void hideRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressRunning = false;
    }

    /**
     * Request 50 is the write-settings screen opened by requestWriteSettingsPermission. If the
     * permission was granted there and a request is pending, it moves on to the storage step;
     * otherwise the pending pair is cleared.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50: 
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestValue != -1) {
                    requestStoragePermissionFor(pendingRequestCode, pendingRequestValue);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestValue = -1;
            }
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Codes 1 to 3 come from requestStoragePermissionFor and use the row index kept in
     * pendingRequestValue. An empty or denied result does nothing. The pending pair is cleared for
     * every code, including codes handed to super.
     */
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: 
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestValue, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2: 
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestValue, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3: 
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestValue, RingtoneManager.TYPE_ALARM);
                }
                break;
            default: 
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestValue = -1;
    }

    /**
     * Reloads the content ad into the same layout onCreate filled.
     */
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Binds the player with a START intent and player type 3, binds the cache service, and
     * registers the three local receivers. serviceBinding prevents a second bind while the first
     * connection is still pending.
     */
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.ixlevan.usaflorida.audio.action.START", null, this, AudioService.class);
            // 3 is the player type this screen sends in every intent and writes to
            // audioService.playerType.
            intent.putExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // bindService's return value is stored, and onStop unbinds the cache only when it is
            // true.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceIntentFilter = new IntentFilter("com.ixlevan.usaflorida.broadcast.STATE_CHANGED");
            audioServiceIntentFilter.addAction("com.ixlevan.usaflorida.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceIntentFilter.addAction("com.ixlevan.usaflorida.broadcast.POSITION_CHANGED");
            audioServiceIntentFilter.addAction("com.ixlevan.usaflorida.broadcast.TRACK_CHANGED");
            audioServiceIntentFilter.addAction("com.ixlevan.usaflorida.broadcast.ERROR");
            audioServiceIntentFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceIntentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringToneReceiverIntentFilter = new IntentFilter("com.ixlevan.usaflorida.SetRingtoneService.RINGTONE_SET");
            ringToneReceiverIntentFilter.addAction("com.ixlevan.usaflorida.SetRingtoneService.ERROR");
            ringToneReceiverIntentFilter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringToneReceiverIntentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerReceiverIntentFilter = new IntentFilter("com.ixlevan.usaflorida.Radio97923.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerReceiverIntentFilter.addAction("com.ixlevan.usaflorida.Radio97923.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerReceiverIntentFilter.addAction("com.ixlevan.usaflorida.Radio97923.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerReceiverIntentFilter.addAction("com.ixlevan.usaflorida.Radio97923.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerReceiverIntentFilter.addAction("com.ixlevan.usaflorida.Radio97923.PlaylistManager.broadcast.ERROR");
            playlistManagerReceiverIntentFilter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerReceiverIntentFilter);
            }
        }
        // Brings the title, time and buttons up to date if the service is already connected;
        // otherwise onServiceConnected does this.
        updateNowPlayingUi();
    }

    /**
     * Acts only when the bound service plays this screen's playlist. The title is filled only
     * while trackTitleView has not been looked up, which playTrackAt forces by clearing it. A
     * position of -1 means none and shows 0:00; with no track the time shows 0:00 and no progress
     * loop starts.
     */
    private void updateNowPlayingUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentPosition = audioService.getPosition();
                String time = currentPosition != -1 ? TimeFormatter.format(currentPosition) : "0:00";
                setCurrentTimeText(time);
                if (audioService.isPlaying() && currentTimeView != null) {
                    // Starts the one-second progress loop; progressUpdater re-posts itself only
                    // while playback continues. A pending tick is removed first, so one loop runs.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlevan.usaflorida.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.ixlevan.usaflorida.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the manager's broadcasts. LOADED and EXPANDED install getCurrentPlaylist as the
     * shown list, NOT_LOADED rebuilds through expandPlaylist, and an ERROR with ERROR_EXPANDING
     * hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlevan.usaflorida.Radio97923.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service with the list
                // shown before the load. A service holding no playlist counts as a match.
                boolean playingThis = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Repeat is reset to OFF and shuffle taken from getPlaylistMode, whatever modes
                // the loaded list carried.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio97923_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    // The list goes back to the manager for saving, now carrying the reset modes.
                    savePlaylist();
                    if (playingThis) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlayingUi();
                    // A service paused on this list starts the blinking time display.
                    if (audioService != null && isPlayingThisPlaylist() && 
                        audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.ixlevan.usaflorida.Radio97923.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to rebuilding from the resource arrays.
                expandPlaylist();
            } else if ("com.ixlevan.usaflorida.Radio97923.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same pre-replacement comparison as in the LOADED branch.
                boolean sameAsPlaylist = audioService != null && 
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio97923_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    if (sameAsPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Progress is hidden even when no playlist came back.
                hideRefreshItem();
            } else if ("com.ixlevan.usaflorida.Radio97923.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ixlevan.usaflorida.Radio97923.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.ixlevan.usaflorida.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws on a name that is not a PlaylistStatus constant, so the
                    // STATUS extra must hold one.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands a newly loaded playlist to the service, keeping the current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Callers have already assigned newPlaylist to playlist, so both comparisons below test
        // the service's list against the new list.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                // When the service's list equals the shown one, the index mapping is skipped and
                // only the playback state is copied.
                if (!serviceList.equals(playlist)) {
                    if (!serviceList.isSameAs(newPlaylist)) {
                        // The service is playing some other list, so it keeps it; the service's
                        // list is replaced only when it is null, equal to the shown list, or
                        // isSameAs the new one.
                        return;
                    }
                    // The service's index is kept when it still points at the service's current
                    // item. Otherwise the item is looked for in the new list by item, then by URI;
                    // example: a track that moved from row 2 to row 5 gives index 5. No match
                    // leaves -1.
                    int index = serviceList.getCurrentIndex();
                    if (index != -1 && AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                    } else {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            index = newPlaylist.indexOf(audioItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An invalid index, such as -1, leaves the new list's current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state, so its rows show the right
                // state.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the four resource arrays and, through
     * SAVE_AFTER_EXPANDING, to save it to Radio97923_playlist.json. An empty builder with the same
     * path, source, modes and owner as onCreate's is placed in the manager's static slot before
     * the service starts. Progress stays visible until a PLAYLIST_EXPANDED or ERROR_EXPANDING
     * broadcast hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixlevan.usaflorida.Radio97923.PlaylistManager.action.EXPAND", null, getApplicationContext(), 
            Radio97923_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio97923/radio_playlist_10";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio97923_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILES_RES_ID", 
            R.array.Radio97923_track_files);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.TITLES_RES_ID", 
            R.array.Radio97923_track_titles);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
            R.array.Radio97923_track_descriptions);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
            R.array.Radio97923_track_types);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", "Radio97923_playlist.json");
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshItem();
    }

    /**
     * The playlist is saved only when it came from the manager and the manager is not saving or
     * expanding. Fixed resource playlists are rebuilt on each create.
     */
    public void onStop() {
        super.onStop();
        // Saves only when playlistExpandable is set and the manager reports no save in progress.
        if (playlistExpandable && !Radio97923_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        // Cancelled so that onPostExecute, which checks isCancelled, leaves the adapter alone.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // A bind still pending (serviceBinding) is undone as well as a completed one.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cleared views are looked up again on next use, so after a restart updateNowPlayingUi
        // fills the title once more.
        trackTitleView = null;
        // Removes the pending progress tick; progressUpdater would otherwise keep re-posting while
        // playback continues.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        blinker.stop();
        seekBar = null;
        hideRefreshItem();
    }

    /**
     * Cancels a running track info fetch and drops its item. audioService is only set to null
     * here, since the unbind already happened in onStop.
     */
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        if (audioService != null) {
            audioService = null;
        }
        super.onDestroy();
    }

    /**
     * On return from the stopped state with an expandable playlist, the manager's last status
     * picks the next step: EXPANDED runs the expansion again and SAVED reloads with a 24-hour max
     * age. Any other status keeps the current list.
     */
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio97923_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = 86400000L;
                loadPlaylist(maxAgeMillis);
            }
        }
    }

    protected void onUserLeaveHint() {
    }

    /**
     * Stores the scroll position and current track each time the screen leaves the foreground.
     */
    public void onPause() {
        super.onPause();
        saveListState();
        retainingConfig = false;
    }

    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    public void onResume() {
        super.onResume();
    }

    /**
     * Writes the keys onCreate reads back. The scroll offset is taken from the live dialog only
     * while track info is showing; otherwise the key is left out and onCreate falls back to 0.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        // The LastBad7Html key holds lastBadUrl, which isNewUrl compares stream URLs against.
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (infoView != null) {
                View scrollView = infoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    infoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", infoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressRunning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Dialog 2 shows track info and dialog 3 is an indeterminate progress dialog shown while info
     * is fetched. Any id other than 2 or 3 goes to super.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog retVal = null;
        switch (id) {
            case 2:
                Activity activity = this;
                LayoutInflater inflater = LayoutInflater.from(activity);
                // Kept in infoView so onPrepareDialog and onSaveInstanceState can reach its
                // children.
                infoView = inflater.inflate(R.layout.audio_track_info, null);
                retVal = new android.support.v7.app.AlertDialog.Builder(activity).setTitle(R.string.track_info_dialog_title).setView(infoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Both OK and cancel clear showingTrackInfo, which onPrepareDialog and
                            // onSaveInstanceState check.
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                retVal = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Only a running fetch is stopped; removeDialog makes the next
                        // showDialog(3) build a fresh dialog, and clearing pendingItem keeps
                        // onSaveInstanceState from storing it.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                retVal = super.onCreateDialog(id);
                break;
        }
        return retVal;
    }

    /**
     * Runs before each showing. For dialog 2 it fills five sections from the trackInfo fields,
     * hiding the heading, line and text of any empty one. For dialog 3 it starts a fetch for
     * pendingItem, and the error paths shown here hand a basic result to showTrackInfo.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Nothing to fill once the info dialog has been closed.
                if (!showingTrackInfo) {
                    break;
                }
                if (infoView == null) {
                    return;
                }
                TextView textView = (TextView)infoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // A null or empty title shows track_has_no_title.
                    textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? 
                        trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = infoView.findViewById(R.id.artist_heading);
                View artistLine = infoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)infoView.findViewById(R.id.artist_text);
                // Example: artist "A" shows the heading, line and text; null or "" hides all
                // three. Album, year, trackInfoShoutcast and description follow the same rule.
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
                View albumHeading = infoView.findViewById(R.id.album_heading);
                View albumLine = infoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)infoView.findViewById(R.id.album_text);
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
                View yearHeading = infoView.findViewById(R.id.year_heading);
                View yearLine = infoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)infoView.findViewById(R.id.year_text);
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
                View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)infoView.findViewById(R.id.shoutcast_text);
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
                View descriptionHeading = 
                    infoView.findViewById(R.id.description_heading);
                View descriptionLine = infoView.findViewById(R.id.description_line);
                TextView descriptionText = 
                    (TextView)infoView.findViewById(R.id.description_text);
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
                        // Posted so the scroll runs after the new text has been laid out;
                        // infoScrollY is the restored or reset offset.
                        final ScrollView scrollView = (ScrollView)
                        infoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, infoScrollY);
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
                break;
            case 3:
                // No item to look up: TrackInfoErrorRunnable is posted instead of a fetch.
                if (pendingItem == null) {
                    if (handler != null) {
                        handler.post(new TrackInfoErrorRunnable(this));
                    }
                    break;
                }
                final AudioItem track = pendingItem;
                TrackInfoCallback listener;
                if (track.type.isLiveStream()) {
                    // A stream is queried only if its URL differs from lastBadUrl.
                    // Otherwise the basic info is shown without a fetch.
                    if (isNewUrl(track.uri)) {
                        pendingItem = track;
                        infoTask = new StreamInfoTask(new StreamInfoListener(this, track));
                        ((StreamInfoTask)infoTask).execute(new String[] {track.uri});
                        break;
                    }
                    // The URL matches lastBadUrl, so the info is built from the item alone with an
                    // empty TrackInfo2.
                    showTrackInfo(track, TrackInfo2.empty());
                } else {
                    pendingItem = track;
                    listener = new TrackInfoLoadedCallback(this, track);
                    // An asset is opened inside the playlist folder when it has one. Example:
                    // folder "songs" and uri "a.mp3" open "songs/a.mp3"; a null or empty folder
                    // opens "a.mp3".
                    if (track.isAsset()) {
                        infoTask = new AssetMetadataTask(listener);
                        try {
                            final AssetManager assetManager = getAssets();
                            String folderAssetPath = playlist != null ? playlist.folder : null;
                            final String assetRelativePath = track.uri;
                            String resourcePath = assetRelativePath;
                            if (folderAssetPath != null && ! "".equals(folderAssetPath)) {
                                resourcePath = folderAssetPath + "/" + assetRelativePath;
                            }
                            // openFd throws IOException when the asset cannot be opened; the catch
                            // clears the fetch state and posts basic info instead.
                            final AssetFileDescriptor assetFileDescriptor = 
                                assetManager.openFd(resourcePath);
                            ((AssetMetadataTask)infoTask)
                                .execute(new AssetFileDescriptor[] {assetFileDescriptor});
                        } catch (final IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        showTrackInfo(track, TrackInfo2.empty());
                                    }
                                });
                            }
                            break;
                        }
                    } else {
                        // Tracks that are neither live streams nor assets are read by
                        // StreamMetadataTask from their URI.
                        infoTask = new StreamMetadataTask(listener);
                        ((StreamMetadataTask)infoTask).execute(new String[] {track.uri});
                    }
                }
                break;
        }
    }

    /**
     * True only for a non-null URL that differs from lastBadUrl.
     */
    private boolean isNewUrl(final String url) {
        return (url != null && (!url.equals(lastBadUrl)));
    }

    /**
     * Receives fetched info or TrackInfo2.empty(). The fetch state is cleared at once, then the UI
     * work is posted to the handler: dialog 3 is removed, the trackInfo fields are filled, and
     * dialog 2 is shown.
     */
    void showTrackInfo(AudioItem track, TrackInfo2 trackInfo2) {
        infoTask = null;
        pendingItem = null;
        final AudioItem fTrack = track;
        final TrackInfo2 fTrackInfo = trackInfo2;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // Compared by identity with the shared empty instance: only real info adds the
                    // song title and the listener block.
                    if (fTrackInfo != null && (fTrackInfo != TrackInfo2.empty())) {
                        String fTitle;
                        // Example: track title "Radio" and song "Tune" give "Radio", two line
                        // separators, then "Tune".
                        if (fTrackInfo.getSongTitle().length() > 0) {
                            String separator = System.getProperty("line.separator");
                            fTitle = fTrack.title + separator + separator + fTrackInfo.getSongTitle();
                        } else {
                            fTitle = fTrack.title;
                        }
                        trackInfoTitle = fTitle;
                        String statusText;
                        int fListeners = fTrackInfo.currentListeners;
                        int fPeakListeners = fTrackInfo.peakListeners;
                        int fMaxListeners = fTrackInfo.maxListeners;
                        int fUniqueListeners = fTrackInfo.uniqueListeners;
                        // online is an int field; any non-zero value counts as online.
                        boolean fOnline = (fTrackInfo.online != 0);
                        String separator = System.getProperty("line.separator");
                        // The status block has five lines: online or offline, current with unique
                        // listeners, peak, maximum and bitrate, each built from its string
                        // resource.
                        statusText = getString(fOnline ? 
                            R.string.metadata_status_online : 
                            R.string.metadata_status_offline);
                        statusText += separator;
                        statusText += getString(R.string.metadata_current_listeners, 
                            fListeners, fUniqueListeners);
                        statusText += separator;
                        statusText += getString(R.string.metadata_peak_listeners, 
                            fPeakListeners);
                        statusText += separator;
                        statusText += getString(R.string.metadata_max_listeners, 
                            fMaxListeners);
                        statusText += separator;
                        statusText += getString(R.string.metadata_bitrate, 
                            fTrackInfo.bitrate);
                        trackInfoShoutcast = statusText;
                    } else {
                        trackInfoTitle = fTrack.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always emptied on this path, so their sections
                    // stay hidden in dialog 2.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = fTrack.description;
                    // New info starts at the top of the scroll view.
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUrl(fTrack.uri);
                }
            });
        }
    }

    /**
     * Sets the shuffle mode on the shown list, on the service's list (possibly the same object)
     * and in the PLAYLIST_MODE preference under the enum name. The toast appears only for a
     * non-empty message.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Set by playerConnection from binder.serviceRef; null before connection and after a
     * disconnect or onDestroy.
     */
    private AudioService audioService;
    /**
     * serviceBinding is set when bindService is called and cleared only in onStop; serviceBound is
     * set in onServiceConnected and cleared by onStop or a disconnect.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * On connect, refreshes the now-playing UI, starts the blink if the service is paused on this
     * list, reconciles the playlists, then decides auto-play once.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            updateNowPlayingUi();
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSameAs(serviceList)) {
                        // A matching non-empty service list replaces the local one, so the screen
                        // and the service share one object and the rows show the service's index
                        // and state.
                        playlist = serviceList;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    // An empty or missing service list receives the local one, with auto-play
                    // turned off in the service.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // An explicit track from the launch intent wins over the default of track 0. It
                // starts only when the service is stopped, or paused on another playlist. Both
                // flags are cleared so auto-play happens only once.
                boolean startPlaying = audioService.isStopped() ||
                    (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (startPlaying) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (startPlaying) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
        // Called when the connection is lost; serviceBinding is left set, so onStop still unbinds.
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
            audioService = null;
        }
    };

    /**
     * Drops every broadcast unless the service plays this screen's list. A state change also
     * restarts the cache scan and redraws the rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.ixlevan.usaflorida.broadcast.STATE_CHANGED".equals(action)) {
                // valueOf throws if the STATE extra is missing or not a PlaybackState name.
                String stateName = intent.getStringExtra("com.ixlevan.usaflorida.extra.STATE");
                intent.getIntExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // A new track is being prepared: title from the service, pause button shown,
                    // blink stopped with the time visible, progress set back to 0.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // Looked up again because onStop clears the seekBar field.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        // The title is blanked unless it already reads no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // updateNowPlayingUi also restarts the one-second progress loop.
                    case Playing:
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // A fresh PlaylistCacheTask replaces any running one, so only the newest scan can
                // redraw the list.
                if (audioCacheService != null) {
                    if (cacheTask != null) {
                        cacheTask.cancel(true);
                    }
                    cacheTask = new PlaylistCacheTask();
                    cacheTask.owner = Radio97923.this;
                    cacheTask.execute();
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlevan.usaflorida.broadcast.POSITION_CHANGED".equals(action)) {
                // SEEK_POSITION defaults to 0 when missing; the seek bar is updated only while the
                // field holds a view.
                if (seekBar != null) {
                    int currentPosition = intent.getIntExtra(
                        "com.ixlevan.usaflorida.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    String text_time = TimeFormatter.format(currentPosition);
                    setCurrentTimeText(text_time);
                } else {
                    int currentPosition = intent.getIntExtra(
                        "com.ixlevan.usaflorida.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(
                        TimeFormatter.format(currentPosition));
                }
            } else if ("com.ixlevan.usaflorida.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text shows no_track. Non-empty text is blanked when the service is stopped
                // and the title does not already read no_track, matching the Stopped case above.
                String nowPlayingText = intent.getStringExtra("com.ixlevan.usaflorida.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.ixlevan.usaflorida.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.ixlevan.usaflorida.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing one changes nothing.
                String errorMessage = intent.getStringExtra("com.ixlevan.usaflorida.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Gates most UI updates. It needs both a connected service and a local list, and compares them
     * with isSameAs rather than by identity.
     */
    private boolean isPlayingThisPlaylist() {
        return ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()));
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
        }
    }
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * On connect, sets the cache service's current file to audio_cache.dat, starts loading
     * Radio97923_cache.dat in the background, and gives the service to an existing adapter. When
     * there is no adapter yet, refreshAdapter passes the service while creating it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadInBackground("Radio97923_cache.dat");
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService(audioCacheService);
            }
        }

        public void onServiceDisconnected(ComponentName name) {
            audioCacheService = null;
            cacheLoadState = null;
        }
    };

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView's -1 for no position, are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        buildEventName();
        getActivityTitleForAnalytics();
    }

    private CacheLoadState cacheLoadState;
    /**
     * View fields filled lazily by the setters and updatePlayPauseButtons; onStop nulls
     * trackTitleView and seekBar so they are found again later.
     */
    private TextView currentTimeView;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Each tick copies the service position into the time text, and into the seek bar if there is
     * one, then posts itself again after 1000 ms while the service is playing. A position of -1
     * shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int currentPosition = audioService.getPosition();
                    final String text_time;
                    if (currentPosition != -1) {
                        text_time = TimeFormatter.format(currentPosition);
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(text_time);
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    final int currentPosition = audioService.getPosition();
                    final String text_time;
                    if (currentPosition != -1) {
                        text_time = TimeFormatter.format(currentPosition);
                        setCurrentTimeText(text_time);
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    // Toggles the time display on each tick while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
                // Flipping after each tick alternates visible and invisible; the Preparing,
                // Stopped and Playing cases stop the blink and force the time visible.
                timeBlinkOn = ! timeBlinkOn;
            }
        }
    });

    private boolean timeBlinkOn = false;
    /**
     * Created together with the activity on the UI thread, so runnables posted from task callbacks
     * run on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Exactly one of play and pause is visible. The playing flag counts only for this screen's
     * list; example: the service playing another list still shows play here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingThisPlaylist();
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

    @Override
    public void onClick(View view) {
        // Play hands this playlist to the service and starts it at the list's current index, or 0
        // without a list. Next and previous go to the service only while it plays this list;
        // otherwise they move the local index and redraw the rows.
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent intent = new Intent(audioService.getPlayAction(), 
                            null, this, audioService.getClass());
                        intent.putExtra("com.ixlevan.usaflorida.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 3);
                        startService(intent);
                        buildEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, 
                            this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), 
                            null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), 
                            null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), 
                            null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                // Shuffle toggles: SEQUENTIAL becomes SHUFFLE and any other mode becomes
                // SEQUENTIAL, each with a toast.
                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode shuffleMode = playlist != null ? playlist.shuffleMode : getPlaylistMode(); 
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                        setPlaylistMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                    } else {
                        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                        setPlaylistMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
                // the new mode; without a playlist the cycle starts from OFF.
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The service gets the mode through its setter, the local list directly, and the choice is
     * stored under REPEAT_MODE as the enum name.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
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
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Looks the view up on first use; a layout without time_current makes this a no-op.
     */
    private void setCurrentTimeText(String currentTimeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeText);
        }
    }

    /**
     * statusText is always updated, even without a view, so onSaveInstanceState keeps the latest
     * title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Moves the local index, then plays only when the adapter has an item at that row and the
     * service is connected. The service gets the playlist first, then a PLAY intent with the row
     * index. trackTitleView is cleared so updateNowPlayingUi fills the title again.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioItem track = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            track = (AudioItem)adapter.getItem(position);
        }
        if (track != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.ixlevan.usaflorida.extra.TRACK_INDEX", position);
                startService(intent);
                trackTitleView = null;
                // When serviceBound is false, the same PLAY intent is also used to bind; otherwise
                // the UI is refreshed at once.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, BIND_AUTO_CREATE);
                } else {
                    updateNowPlayingUi();
                }
            }
        }
    }

    /**
     * Menu item ids carry the row and group ids carry the action: 6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share; onContextItemSelected reads both back. Invalid rows get no
     * menu at all.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        AudioItem track;
        if ((playlist != null) && playlist.isValidIndex(position)) {
            track = playlist.getItem(position);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // A ringtone also needs a phone radio, as hasTelephony reports.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Example: title "Song", artist "A", year "1999" gives "Song (A, 1999)", and a remote item
     * appends " " plus its file name. With no title, the file name alone is used. A non-empty
     * result is wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String titleText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artistText = audioItem.artist;
                String albumText = audioItem.album;
                String yearText = audioItem.year;
                boolean hasArtist = artistText != null && artistText.length() > 0;
                boolean hasAlbum = albumText != null && albumText.length() > 0;
                boolean hasYear = yearText != null && yearText.length() > 0;
                // Example with album and year only: "Song (B, 2001)"; with year alone: "Song
                // (2001)".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artistText;
                        if (hasAlbum) {
                            title += ", " + albumText;
                        }
                        if (hasYear) {
                            title += ", " + yearText;
                        }
                    } else if (hasAlbum) {
                        title += albumText;
                        if (hasYear) {
                            title += ", " + yearText;
                        }
                    } else if (hasYear) {
                        title += yearText;
                    }
                    title += ")";
                }
                // A remote item's URI follows the text after a space.
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + audioItem.uri;
                }
                titleText = title;
            } else {
                String fileName = audioItem.uri;
                if (fileName != null && fileName.length() > 0) {
                    titleText = audioItem.uri;
                }
            }
        }
        // An empty result is returned unwrapped, so callers can test for length 0 and fall back to
        // the station name.
        return titleText.length() > 0 ? getString(R.string.listening_to, titleText) : titleText;
    }

    /**
     * The row comes from the item id and the action from the group id. Handled groups return true
     * even when their checks did nothing; an id of -1 and unknown groups go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AudioItem track;
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                // Stores the item and opens dialog 3, whose onPrepareDialog starts the fetch.
                case 6:
                    if (playlist != null) {
                        track = playlist.getItem(position);
                        if (track != null) {
                            pendingItem = track;
                            showDialog(3);
                        }
                    }
                    break;
                case 1:
                    if (ringtoneAllowed) {
                        // Write-settings comes first, through the system screen and result 50 when
                        // not granted; the storage permission comes next. Both steps keep the
                        // request in the pending pair.
                        if (canWriteSettings()) {
                            int requestCode = 1;
                            int trackIndex = position;
                            requestStoragePermissionFor(requestCode, trackIndex);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            int requestCode = 2;
                            int trackIndex = position;
                            requestStoragePermissionFor(requestCode, trackIndex);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            int requestCode = 3;
                            int trackIndex = position;
                            requestStoragePermissionFor(requestCode, trackIndex);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                // Shares the chosen row's text, or the station name when that text is empty; a
                // missing row or playlist shows an error toast and nothing is sent.
                case 4:
                    if (shareAllowed) {
                        Intent intent = null;
                        if (playlist != null) {
                            track = playlist.getItem(position);
                            if (track != null) {
                                String title = buildNowPlayingText(track);
                                // buildNowPlayingText returns "" only for an item with neither
                                // title nor URI.
                                if (title.length() == 0) {
                                    title = getString(R.string.listening_to, StationNames.getName(this, stationId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, title);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, 
                                    Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Only remote, non-live tracks are handled. Group 11 downloads and then plays: a
                // PLAY intent with the row, player type, playlist id, manager prefix, title and a
                // pending LOAD intent is wrapped in a PendingIntent and given to the cache as its
                // autoplay intent. Group 12 only downloads.
                case 11:
                case 12:
                    if (playlist != null) {
                        track = playlist.getItem(position);
                        if (track != null && track.isRemote() && !track.type.isLiveStream()) {
                            if (item.getGroupId() == 11){
                                // Each PendingIntent gets its own request code from IdGenerator,
                                // so it does not match, and reuse, an earlier one with the same
                                // intent.
                                int playIndex = IdGenerator.next();
                                String title = track.title;
                                int playlistIndex = position;
                                Intent playIntent = new Intent(
                                    "com.ixlevan.usaflorida.audio.action.PLAY", 
                                    null, 
                                    this, 
                                    AudioService.class);
                                playIntent.putExtra(
                                    "com.ixlevan.usaflorida.extra.TRACK_INDEX", 
                                    playlistIndex);
                                playIntent.putExtra(
                                    "com.ixlevan.usaflorida.extra.PLAYER_TYPE", 
                                    3);
                                if (playlist != null) {
                                    playIntent.putExtra(
                                        "com.ixlevan.usaflorida.extra.PLAYLIST_ID", 
                                        playlist.id);
                                }
                                playIntent.putExtra(
                                    "com.ixlevan.usaflorida.extra.PLAYLIST_MANAGER_PREFIX", 
                                    Radio97923_PlaylistManager.getActionPrefix());
                                if (title != null && ! title.isEmpty()) {
                                    playIntent.putExtra("com.ixlevan.usaflorida.extra.TITLE", title);
                                }
                                Intent loadIntent = Radio97923_PlaylistManager.createLoadIntent(
                                    this, "Radio97923_playlist.json");
                                PendingIntent loadPendingIntent = 
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                                playIntent.putExtra(
                                    "com.ixlevan.usaflorida.extra.PLAYLIST_LOAD_INTENT", 
                                    loadPendingIntent);
                                PendingIntent playPendingIntent = PendingIntent.getService(
                                    this, playIndex, playIntent, 0);
                                if (playPendingIntent != null) {
                                    // With the cache bound the call is direct; otherwise the same
                                    // request goes to AudioCacheService as a DOWNLOAD intent.
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(
                                            track.uri, false, true, playPendingIntent);
                                    } else {
                                        Intent cacheIntent = new Intent(
                                            "com.ixlevan.usaflorida.AudioCache.action.DOWNLOAD", 
                                            null, getApplicationContext(), 
                                            AudioCacheService.class);
                                        cacheIntent.putExtra(
                                            "com.ixlevan.usaflorida.extra.FROM_URI",  
                                            track.uri);
                                        cacheIntent.putExtra(
                                            "com.ixlevan.usaflorida.extra.AUTOPLAY",  true);
                                        cacheIntent.putExtra(
                                            "com.ixlevan.usaflorida.extra.AUTOPLAY_INTENT",  
                                            playPendingIntent);
                                        startService(cacheIntent);
                                    }
                                    buildEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, 
                                        R.string.error_unable_to_start_audio_service, 
                                        Toast.LENGTH_LONG).show();
                                }
                            } else {
                                if (audioCacheService != null) {
                                    audioCacheService.download(track.uri);
                                } else {
                                    Intent intent = new Intent("com.ixlevan.usaflorida.AudioCache.action.DOWNLOAD", null, 
                                        getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.ixlevan.usaflorida.extra.FROM_URI",  
                                        track.uri);
                                    intent.putExtra("com.ixlevan.usaflorida.extra.AUTOPLAY",  
                                        false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                // Cancels a download by the row's URI, and only while the cache service is bound.
                case 13:
                    if ((playlist != null) && (audioCacheService != null)) {
                        track = playlist.getItem(position);
                        if (track != null) {
                            audioCacheService.cancelDownload(track.uri);
                        }
                    }
                    break;
                // Both groups play the row like a tap on it.
                case 14:
                case 15:
                    playTrackAt(position);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the row is the current track of the list the
                // service is playing.
                case 16:
                    if (audioService != null && (playlist != null) && playlist.isSameAs(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && (playlist != null) && playlist.isSameAs(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, 
                                this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // For the current row of the playing list the player is also reset; in both cases
                // the cache entry int for the row's URI is set to 0 when the cache is bound, and
                // the rows are redrawn.
                case 18:
                    if ((audioService != null) && (playlist != null)) {
                        boolean cacheChanged = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.reset();
                            if (audioCacheService != null) {
                                audioCacheService.setEntryInt(playlist.getUri(position), 0);
                            }
                            cacheChanged = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setEntryInt(playlist.getUri(position), 0);
                            cacheChanged = true;
                        }
                        if (cacheChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cache entry for the row's URI, directly or through a DELETE intent
                // when the cache is not bound.
                case 19:
                    if (playlist != null) {
                        track = playlist.getItem(position);
                        if (track != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteEntry(track.uri);
                            } else {
                                Intent intent = new Intent("com.ixlevan.usaflorida.AudioCache.action.DELETE", 
                                    null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixlevan.usaflorida.extra.FROM_URI",  
                                    track.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Always returns "radio_event".
     */
    private static String buildEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Background scan that brings cache entries in line with the files on disk and with the
     * player's state, then redraws the rows if any entry changed. owner must be set before
     * execute, and its fields are read from the worker thread.
     */
    final class PlaylistCacheTask extends AsyncTask {

        Radio97923 owner;

        @Override
        protected Object doInBackground(Object[] args) {
            boolean updateUi = false;
            Playlist list = owner.playlist;
            AudioCacheService cache = owner.audioCacheService;
            if (list != null && cache != null) {
                // Read once per scan, so a network change during the scan is not seen.
                boolean downloadEnabled = NetworkState.isDownloadAllowed();
                AudioService player = owner.audioService;
                if (player != null) {
                    boolean playingThis = list.isSameAs(player.getPlaylist());
                    // When another list is playing, AudioItem.empty() is used so no row counts as
                    // current.
                    AudioItem serviceItem = playingThis ?
                            player.getCurrentItem() :
                                AudioItem.empty();
                    int trackCount = list.size();
                    // isCancelled is checked on each row, so a replaced scan stops early.
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem track = list.getItem(i);
                        if (track != null) {
                            String id = track.uri;
                            boolean currentItem = track.isSameAs(serviceItem);
                            if (cache.isLoaded(id)) {
                                CacheItem item = cache.getCacheItem(id);
                                if (item.pinned) {
                                    // A record marked cached is cleared when the cache file name is
                                    // empty, or the file no longer exists.
                                    boolean cacheFileExists = 
                                        cache != null &&
                                        item.fileName != null && item.fileName.length() > 0 &&
                                        (new File(cache.getLocalPath(item.fileName))).exists();
                                    if (! cacheFileExists) {
                                        cache.setEntryFlag(id, false);
                                        updateUi = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheFileExists =
                                           cache != null &&
                                           item.fileName != null && item.fileName.length() > 0 &&
                                           (new File(cache.getLocalPath(item.fileName))).exists();
                                    if (cacheFileExists) {
                                        cache.setEntryFlag(id, true);
                                    } else {
                                        cache.setStatus(id, CacheItem.CacheState.NONE);
                                    }
                                    updateUi = true;
                                }
                                CacheItem.CacheState cacheState = item.state;
                                // Queued remote non-live tracks start downloading only when
                                // NetworkState allows. Otherwise a PLAYING or STREAMING mark on a
                                // row that is not the current one in the playing list becomes
                                // STOPPED.
                                if (downloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (track.isRemote() && ! track.type.isLiveStream()) {
                                        cache.download(track.uri);
                                    }
                                } else {
                                    if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                        if (! playingThis || ! currentItem) {
                                            cache.setStatus(id, CacheItem.CacheState.STOPPED);
                                            updateUi = true;
                                        }
                                    }
                                }
                            }
                            // The current row then takes its state from the player: STREAMING or
                            // PLAYING while playing, PAUSED while paused. Example: row 2 playing
                            // from the network becomes STREAMING.
                            if (playingThis) {
                                if (currentItem) {
                                    if (player.isPlaying()) {
                                        if (player.isStreaming()) {
                                            cache.setStatus(id, CacheItem.CacheState.STREAMING);
                                            updateUi = true;
                                        } else {
                                            cache.setStatus(id, CacheItem.CacheState.PLAYING);
                                            updateUi = true;
                                        }
                                    } else if (player.isPaused()) {
                                        cache.setStatus(id, CacheItem.CacheState.PAUSED);
                                        updateUi = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a connected player only the file checks run.
                    int trackCount = list.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem track = list.getItem(i);
                        if (track != null) {
                            String id = track.uri;
                            if (cache.isLoaded(id)) {
                                CacheItem item = cache.getCacheItem(id);
                                if (item.pinned) {
                                    boolean cacheFileExists = 
                                        cache != null &&
                                        item.fileName != null && item.fileName.length() > 0 &&
                                        (new File(cache.getLocalPath(item.fileName))).exists();
                                    if (! cacheFileExists) {
                                        cache.setEntryFlag(id, false);
                                        updateUi = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheFileExists =
                                           cache != null &&
                                           item.fileName != null && item.fileName.length() > 0 &&
                                           (new File(cache.getLocalPath(item.fileName))).exists();

                                    if (cacheFileExists) {
                                        cache.setEntryFlag(id, true);
                                    } else {
                                        cache.setStatus(id, CacheItem.CacheState.NONE);
                                    }
                                    updateUi = true;
                                }
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.audioCacheService;
            }
            // Returned boxed as the AsyncTask result; onPostExecute unboxes it.
            return updateUi;
        }

        @Override
        protected void onPostExecute(Object arg) {
            Boolean result = (Boolean)arg;
            // Runs on the UI thread; a cancelled scan leaves the rows as they are.
            if (! isCancelled() && result) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled(){
        }

    }

    /**
     * Stores in this activity's own preferences the first fully visible row, 0 when none is fully
     * visible, plus the playlist's playback state name and current index when there is a list.
     * Example: rows 3 to 9 fully shown store listIndex 3.
     */
    private void saveListState(){
        if (layoutManager != null) {
            int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleIndex == -1) {
                firstVisibleIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleIndex);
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
     * Scrolls to the stored row, or to 0 when nothing was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Creates the adapter on first use, handing it the cache service, which may still be null
     * until cacheConnection supplies it, or swaps the new playlist into the existing adapter. Then
     * it restores the scroll and, once both list and service are ready, runs the one-time
     * auto-play: a row plays only when the service is stopped or paused on another list.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio97923));
            ((PlaylistAdapter)recyclerView.getAdapter()).setCacheService(audioCacheService);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending){
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                boolean playing = audioService.isStopped() || (audioService.isPaused() && !sameList);
                if (playing) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Before Android M (API 23), WRITE_SETTINGS needs no runtime grant, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean retVal = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            retVal = Settings.System.canWrite(this);
        } else {
            retVal = true;
        }
        return retVal;
    }

    /**
     * OK and Cancel share one listener, which tells them apart by its which argument; dismissing
     * goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Stores the request, then on OK opens the system screen for this package's write-settings
     * permission; onActivityResult resumes under code 50. Cancel or dismissal clears the pending
     * pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingRequestValue = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), 
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.ixlevan.usaflorida"));
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingRequestValue = -1;
                            break;
                    }
                }
            }, 
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingRequestValue = -1;
                }
            } );
    }

    /**
     * True unless the phone type is NONE; a missing TelephonyManager also gives true.
     */
    private boolean hasTelephony() {
        boolean retVal = false;
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            retVal = false;
        } else {
            retVal = true;
        }
        return retVal;
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid row, not a live stream, and a
     * phone radio for ringtones. When all pass, SetRingtoneService gets the item, the playlist
     * folder and the type; each failure shows a toast, naming the sound type where it applies.
     */
    private void setAsRingtone(int listIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(listIndex)) {
                    item = playlist.getItem(listIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
                        String message = getString(R.string.unable_to_set_live_stream, ringtoneTypeName);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 
                            Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ixlevan.usaflorida.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.ixlevan.usaflorida.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.ixlevan.usaflorida.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, 
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
            String message = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }
    
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String retVal = "";
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                retVal = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                retVal = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                retVal = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return retVal;
    }

    /**
     * A named preferences file shared by every place that opens this name, unlike the per-activity
     * preferences used by saveListState.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ixlevan.usaflorida.AudioActivity", Context.MODE_PRIVATE);
    }


}

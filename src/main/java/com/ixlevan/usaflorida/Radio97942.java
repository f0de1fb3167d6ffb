/*
 * Runs one radio station's playlist screen: it builds or loads the playlist, shows it in a list,
 * and drives the bound AudioService and AudioCacheService from buttons, the options menu and
 * per-row context menus. In onCreate the playlist is built directly from resource arrays, or, when
 * it is expandable, loaded or expanded by Radio97942_PlaylistManager, whose PLAYLIST_* local
 * broadcasts carry the result back into the playlist field. Between onStart and onStop the
 * activity binds both services and registers three local receivers, and it unbinds and unregisters
 * them again in onStop. The bound service reports state, position, title and errors as broadcasts,
 * and these redraw the controls only while the service holds this activity's playlist, which
 * isPlaylistPlaying checks. Pending autoplay requests run once, either when the playback service
 * connects or when the playlist view is refreshed with a service already bound.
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
 * Serves as the click listener for the transport buttons and as the row click and row context-menu
 * listener of the PlaylistAdapter it creates in refreshPlaylistView.
 */
public class Radio97942 extends AndromoActivity implements View.OnClickListener, 
PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Stays -1 until onCreate replaces it with StationNames.getDefaultId; share texts fall back to
	 * the name for this id.
	 */
	int stationId = -1;
    /**
     * Ringtone kind waiting on a permission answer (1 ringtone, 2 notification, 3 alarm), or -1
     * when nothing is pending; it doubles as the permission request code.
     */
    private int pendingRingtoneType = -1;
    /**
     * Playlist row that the pending ringtone request applies to, or -1; it is set and cleared
     * together with pendingRingtoneType.
     */
    private int pendingItemIndex = -1;
	/**
	 * Reloaded from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
    private Playlist playlist;
    private Toast toast = null;
    private int themeColor = -536870913;
    private int accentColor = -536870913;
    /**
     * Set once onServiceConnected runs and cleared in onStop or on disconnect; with serviceBinding
     * it keeps onStart from binding a second time.
     */
    private boolean serviceBound = false;
    /**
     * True from the bindService call until onStop, so a bind that has not connected yet still
     * counts as bound.
     */
    private boolean serviceBinding = false;
    /**
     * These flags gate both the context-menu entries that are added and the groups that are acted
     * on; with these starting values only sharing is offered.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    /**
     * Flips on every blink tick; the visibility applied is the value from before the flip.
     */
    private boolean blinkVisible = false;
    /**
     * Created during construction on the main thread, so posted runnables run there and may touch
     * views and dialogs.
     */
    private final Handler handler = new Handler();
    private CacheLoadState cacheLoadState;
    private AudioCacheService audioCacheService;
    private AudioService audioService;
    private boolean cacheBound;
    /**
     * The three receivers are non-null exactly while they are registered with broadcastManager,
     * from onStart until onStop.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, saved across recreation; it is compared with the no_track
     * string to decide whether a stopped player clears the title.
     */
    private String statusText;
    /**
     * trackTitleView and seekBar are found lazily and dropped in onStop; playTrack also drops
     * trackTitleView so the next updatePlaybackUi writes the service's title again.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private int lastRotation = -1;
    /**
     * Track index taken from the "AutoPlayTrack" extra on a fresh start only; -1 means no explicit
     * request.
     */
    private int autoPlayIndex = -1;
    /**
     * True on a fresh start not opened from a notification; it asks for track 0 to play once a
     * service and a playlist are both present.
     */
    private boolean autoPlayPending;
    /**
     * Set when a configuration change retains the instance and cleared again in onPause.
     */
    private boolean retainedConfig;
    /**
     * Whether the playlist comes through Radio97942_PlaylistManager rather than straight from
     * resources; it also decides whether onStop saves the playlist.
     */
    private boolean playlistExpandable;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item, or null when the menu is not built yet or the refresh entry was removed.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a showRefreshAction call made before the menu existed, so onCreateOptionsMenu can
     * expand the action view afterwards.
     */
    private boolean progressWhenReady;
    /**
     * Keeps the refresh entry in the options menu; it is set for expandable playlists.
     */
    private boolean needRefresh;
    /**
     * The trackInfo fields hold the content of dialog 2 and are saved and restored so the dialog
     * can be rebuilt after recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoShoutcast;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoDescription;
    /**
     * Track whose information dialog 3 is fetching; it is saved as "GettingTrackInfo" and cleared
     * once the lookup ends or is cancelled.
     */
    AudioItem pendingTrack;
    /**
     * Running lookup task for dialog 3, kept so that cancelling the dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask infoTask;
	/**
	 * URL of the last track whose info lookup failed with code -3 or -1. Lookups for that URL
	 * are skipped. Saved under "LastBad7Html".
	 */
	volatile String lastBadUrl;
    /**
     * Shared by every instance; isParentReachable asks it with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean enabled = true;
    /**
     * Latest cache reconciliation task; starting a new one cancels the previous one, and onStop
     * cancels it as well.
     */
    private CacheSyncTask cacheTask;

    /**
     * Blinks the time label while paused: blinkVisible starts false, so the first tick hides the
     * label and the second shows it again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (timeCurrentView != null)
            {
				int visibility = blinkVisible ? View.VISIBLE : View.INVISIBLE;
                timeCurrentView.setVisibility(visibility);
	            blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the position once a second and reposts itself only while the service reports
     * playing, so the loop ends on its own after a pause or stop. A position of -1 is written to
     * the seek bar as is and the label shows "0:00". Without a seek bar the time label carries the
     * repost.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        String timeString = TimeFormatter.format(position);
                        setTimeText(timeString);
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(this, 1000);
                }
                else
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        String timeString = TimeFormatter.format(position);
                        setTimeText(timeString);
                    }
                    else setTimeText("0:00");
                    if (audioService.isPlaying())
                        timeCurrentView.postDelayed(this, 1000);
                }
            }
        }
    };

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio97942_activity_title);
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

    /**
     * Gives "radio_event", since "Radio" is lower-cased before "_event" is appended.
     */
    private static String getAnalyticsEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * After the base delayed load, fills the contentAdLayout container with the content ad.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Shows progress by expanding the refresh item's action view; when the menu is not built yet,
     * progressWhenReady is set and onCreateOptionsMenu calls back here.
     */
    private void showRefreshAction()
    {
        boolean startLater;
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startLater = false;
        }
        else startLater = true;
        progressWhenReady = startLater;
    }

    /**
     * Collapses the progress view when the item exists and always cancels any deferred request.
     */
    private void hideRefreshAction()
    {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        progressWhenReady = false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * A swatch of -1 leaves the controls background as it is; the accent is always passed on, and
     * an accent of -1 makes applyThemeColor read the color from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int accent)
    {
        int toolbarColor = swatch;
        if (toolbarColor != -1)
        {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(this.toolbarColor);
        }
        applyThemeColor(accent);
    }

    /**
     * Redraws the controls only while the bound service holds this playlist. The title is written
     * only when trackTitleView was dropped, and the position shows as "0:00" when the service has
     * no track or returns -1. Any pending progressRunnable is removed before reposting, so only
     * one one-second loop runs.
     */
    private void updatePlaybackUi()
    {
        if ((audioService != null) && isPlaylistPlaying())
        {
            if (audioService.hasTrack())
            {
                if (trackTitleView == null)
                {
                    String title = audioService.getNowPlayingText();
                    setTrackTitle(title);
                }

                int position = audioService.getPosition();
                if (position != -1)
                {
                    String timeString = TimeFormatter.format(position);
                    setTimeText(timeString);
                }
                else setTimeText("0:00");

                if (audioService.isPlaying() && (timeCurrentView != null))
                {
                    timeCurrentView.removeCallbacks(progressRunnable);
                    timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            }
            else setTimeText("0:00");
            boolean isPlaying = audioService.isPlaying();
            updatePlayPauseButtons(isPlaying);
        }
    }

    /**
     * Request code 50 is the return from the system write-settings screen opened by
     * requestWriteSettingsPermission. If the grant is now present the saved ringtone request is
     * retried; otherwise it is dropped. Every result still reaches the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case 50:
                if (canWriteSettings())
                {
                    if ((pendingRingtoneType != -1) && (pendingItemIndex != -1))
                        requestRingtoneSet(pendingRingtoneType, pendingItemIndex);
                }
                else
                {
                    pendingRingtoneType = -1;
                    pendingItemIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Both ringtone service actions are received, and neither changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String intentName = intent.getAction();
            if ("com.ixlevan.usaflorida.SetRingtoneService.RINGTONE_SET".equals(intentName))
            {
            }
            else if ("com.ixlevan.usaflorida.SetRingtoneService.ERROR".equals(intentName))
            {
            }
        }
    }

    /**
     * Applies playlist manager results: a loaded or expanded playlist replaces the field, a
     * missing saved playlist starts an expansion, and an expansion error stops the progress
     * display.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String intentName = intent.getAction();
            if ("com.ixlevan.usaflorida.Radio97942.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentName))
            {
                // Computed before the field is replaced, so it compares the service's list with
                // the old playlist; it is also true when the service holds no playlist.
                boolean isSameAsServicePlaylist = (audioService != null) && 
                	((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                // Repeat is forced OFF and shuffle comes from getPlaylistShuffleMode, whatever the
                // loaded file contained.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
                Playlist tempPlaylist = Radio97942_PlaylistManager.getLoadedPlaylist();
                if (tempPlaylist != null)
                {
                	playlist = tempPlaylist;
                	playlist.repeatMode = repeatMode;
                	playlist.shuffleMode = shuffleMode;
                	// Syncing first copies the service's current track and state into the new
                	// list, and then the list is shown and written back to the playlist file.
                	syncWithService(playlist);
                    refreshPlaylistView();
                    savePlaylistToFile();
                    if (isSameAsServicePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
    	            // When the service is already paused on this playlist the blinking is started
    	            // at once, because no Paused broadcast will arrive for it.
    	            if ((audioService != null) && isPlaylistPlaying())
    	            {
    	                if (audioService.getState() == AudioService.PlaybackState.Paused)
    	                    if (blinkTimer != null) blinkTimer.start();
    	            }
                }
            }
            else if ("com.ixlevan.usaflorida.Radio97942.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentName))
            {
            	// No usable saved playlist, so the playlist is expanded from the resource arrays
            	// instead.
            	expandPlaylist();
            }
            else if ("com.ixlevan.usaflorida.Radio97942.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentName))
            {
                // Same handling as PLAYLIST_LOADED without writing the file again, since
                // expandPlaylist asks the manager to save after expanding; the progress display is
                // hidden even when no playlist was delivered.
                boolean isSameAsServicePlaylist = (audioService != null) && 
                	((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
                Playlist tempPlaylist = Radio97942_PlaylistManager.getLoadedPlaylist();
                if (tempPlaylist != null)
                {
                	playlist = tempPlaylist;
                	playlist.repeatMode = repeatMode;
                	playlist.shuffleMode = shuffleMode;
                	syncWithService(playlist);
                    refreshPlaylistView();
                    if (isSameAsServicePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            }
            else if ("com.ixlevan.usaflorida.Radio97942.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentName))
            {
            }
            else if ("com.ixlevan.usaflorida.Radio97942.PlaylistManager.broadcast.ERROR".equals(intentName))
            {
                // The STATUS extra carries a PlaylistStatus name; valueOf throws
                // IllegalArgumentException for any other text, and only ERROR_EXPANDING stops the
                // progress display.
                String statusString = intent.getStringExtra("com.ixlevan.usaflorida.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                	PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                	switch (status)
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
     * Turns AudioService broadcasts into control updates; every broadcast is ignored while the
     * service holds another playlist or none.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String intentName = intent.getAction();
            if (!isPlaylistPlaying()) return;
            if ("com.ixlevan.usaflorida.broadcast.STATE_CHANGED".equals(intentName))
            {
                // The STATE extra is the name of an AudioService.PlaybackState value and is parsed
                // with valueOf.
                String stateValue = intent.getStringExtra("com.ixlevan.usaflorida.extra.STATE");
                intent.getIntExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateValue))
                {
                    // Preparing shows the new title, switches to the pause button, stops any
                    // blinking and resets the position to zero.
                    case Preparing:
                        if (audioService != null)
                        {
                            String trackTitle = audioService.getNowPlayingText();
                            setTrackTitle(trackTitle);
                        }
                        updatePlayPauseButtons(true);
                        if ((blinkTimer != null) && (timeCurrentView != null))
                        {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    // Playing restarts the position loop through updatePlaybackUi and makes sure
                    // the time label is visible and steady.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if ((blinkTimer != null) && (timeCurrentView != null))
                        {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused leaves the last position on screen and starts the blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;
                    // The seek bar may have been dropped in onStop, so it is looked up again
                    // before being reset.
                    case Stopped:
                        if (seekBar == null)
                        	seekBar = (SeekBar) Radio97942.this.findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        // After a stop the time label stops blinking and shows 0:00. Only Paused
                        // starts the blink timer.
                        if ((blinkTimer != null) && (timeCurrentView != null))
                        {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // Example: a stopped player whose title shows "Song A" gets an empty
                        // title, while one showing the no_track text keeps it.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    default:
                        break;
                }
            	// After every state change a new CacheSyncTask replaces any running one, so the
            	// cache flags follow the new playback state.
            	if (audioCacheService != null)
            	{
            		if (cacheTask != null)
            		{
            			cacheTask.cancel(true);
            		}
            		cacheTask = new CacheSyncTask();
            		cacheTask.owner = Radio97942.this;
            		cacheTask.execute();
            	}
            	// The list is redrawn after every state change so rows show the new play state;
            	// recyclerView is assigned in onCreate.
            	RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                	adapter.notifyDataSetChanged();
            	
            }
            else if ("com.ixlevan.usaflorida.broadcast.POSITION_CHANGED".equals(intentName))
            {
                if (seekBar != null)
                {
                    int trackPos = intent.getIntExtra("com.ixlevan.usaflorida.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(trackPos);
                    String timeString = TimeFormatter.format(trackPos);
                    setTimeText(timeString);
                }
                else
                {
                    int trackPos = intent.getIntExtra("com.ixlevan.usaflorida.extra.SEEK_POSITION", 0);
                    String timeString = TimeFormatter.format(trackPos);
                    setTimeText(timeString);
                }
            }
            else if ("com.ixlevan.usaflorida.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentName))
            {
                // Example: an empty text shows the no_track string, and "Song B" arriving while
                // the service is stopped and the title is not no_track is replaced with an empty
                // title.
                String text = intent.getStringExtra("com.ixlevan.usaflorida.extra.NOW_PLAYING_TEXT");
                if ((text == null) || (text.length() == 0))
                    text = getString(R.string.no_track);
                else if ((audioService != null) && (audioService.getState() == 
                	AudioService.PlaybackState.Stopped) && (statusText != null) && 
                	!statusText.equals(getString(R.string.no_track)))
                    text = "";
                setTrackTitle(text);
            }
            else if ("com.ixlevan.usaflorida.broadcast.TRACK_CHANGED".equals(intentName))
            {
            }
            else if ("com.ixlevan.usaflorida.broadcast.ERROR".equals(intentName))
            {
                // A service error message takes the title line; a broadcast without a message
                // changes nothing.
                String error = intent.getStringExtra("com.ixlevan.usaflorida.extra.ERROR_MESSAGE");
                if (error != null)
                    setTrackTitle(error);
            }
        }
    }

    /**
     * Share is pinned as an action or removed by shareMenuVisible, and refresh is kept only when
     * needRefresh is set. A refresh progress requested before the menu existed is shown here once
     * refreshItem is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuVisible)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                	shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                	shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        	menu.removeItem(R.id.share);
        if (needRefresh)
        {
        	refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
            	showRefreshAction();
        }
        else
        {
        	refreshItem = null;
        	menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items that set handled return true; every other item, including the two shuffle entries,
     * also goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Saves the list's scroll state before re-expanding, because the rebuilt list restores
            // its position from those preferences.
            case R.id.refresh:
            	saveListState();
            	expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
            	break;
            case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
            	break;
            }
            case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
            	break;
            }
            // The three repeat entries act only when a playlist exists; without one they fall
            // through to the base class.
            case R.id.repeat_mode_single:
            	if (playlist != null)
            	{
                	Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                	setRepeatMode(repeatMode, null);
                	handled = true;
            	}
            	break;
            case R.id.repeat_mode_all:
            	if (playlist != null)
            	{
                	Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                	setRepeatMode(repeatMode, null);
                	handled = true;
            	}
            	break;
            case R.id.repeat_mode_off:
            	if (playlist != null)
            	{
                	Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                	setRepeatMode(repeatMode, null);
                	handled = true;
            	}
            	break;
            case R.id.share:
                // Share text comes from the first source that yields text: the service's
                // now-playing title with a remote item's URI, then the playlist's current item
                // through describeTrack, then the station name. Example: title "Song" and remote
                // URI "u" give listening_to("Song") followed by " u".
                String title = "";
                if ((audioService != null) && audioService.hasTrack())
                {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) &&
                            !trackTitle.equals(getString(R.string.no_track)))
                        title = getString(R.string.listening_to, trackTitle);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isRemote())
                    {
                        if (title.length() > 0) title += " ";
                        title += currentItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                	title = describeTrack(playlist.getCurrentItem());
                if (title.length() == 0)
                    title = getString(R.string.listening_to, StationNames.getName(this, stationId));
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(shareIntent);
                handled = true;
                break;
            // The stop intent targets the bound service's own class with its stop action.
            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Builds share text for one item. Example: title "Song", artist "A", year "1999" and
     * displayable URL "u" give "Song (A, 1999) u", which is passed through listening_to. Without a
     * title only the URL is used. A null item, or one with no title and no URL, yields an empty
     * string.
     */
    private String describeTrack(AudioItem item)
    {
        // A null item leaves the text empty, so the empty string is returned.
        String text = "";
        if (item != null)
        {
        	String mainTitle = item.title;
            if ((mainTitle != null) && (mainTitle.length() > 0))
            {
                text = mainTitle;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // Example without an artist: title "Song", album "B" and year "2001" give "Song
                // (B, 2001)"; with nothing besides the title no parentheses are added.
                if (hasArtist || hasAlbum || hasYear)
                {
                    text += " (";
                    if (hasArtist)
                    {
                        text += artist;
                        if (hasAlbum)
                            text += ", " + album;
                        if (hasYear)
                            text += ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        text += album;
                        if (hasYear)
                            text += ", " + year;
                    }
                    else if (hasYear)
                        text += year;
                    text += ")";
                }
                // Only remote items get their URI appended after the title.
                if (item.isRemote())
                {
                    if (text.length() > 0) text += " ";
                    text += item.uri;
                }
            }
            else
            {
                String url = item.uri;
                if ((url != null) && (url.length() > 0))
                	text = item.uri;
            }
        }
    	// Non-empty text is wrapped in the listening_to resource string; an empty result lets
    	// callers fall back to the station name.
    	return (text.length() > 0) ? getString(R.string.listening_to, text) : "";
    }

    /**
     * From API 23 on, changing system sounds needs the WRITE_SETTINGS grant, which canWrite
     * reports; earlier versions always allow it.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        else return true;
    }

    /**
     * Each context item uses the row position as its item id and the action as its group id; an id
     * of -1 goes to the base class. Groups 1 to 3 pass the ringtone kind 1, 2 or 3 on, through the
     * write-settings screen first when that grant is missing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();
        if (position == -1) return super.onContextItemSelected(item);
        int groupId = item.getGroupId();
        switch (groupId)
        {
            case 1:
                if (ringtoneAllowed)
                {
                    if (canWriteSettings())
                        requestRingtoneSet(1, position);
                    else requestWriteSettingsPermission(1, position);
                }
                break;
            case 2:
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                        requestRingtoneSet(2, position);
                    else requestWriteSettingsPermission(2, position);
                }
                break;
            case 3:
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                        requestRingtoneSet(3, position);
                    else requestWriteSettingsPermission(3, position);
                }
                break;
            // Builds a plain-text share for the chosen row, falling back to the station name when
            // describeTrack yields nothing; a missing row or playlist gives an error toast
            // instead.
            case 4:
            {
                Intent intent = null;
                if (shareAllowed)
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                        	String title = describeTrack(audioItem);
                            if (title.length() == 0)
                                title = getString(R.string.listening_to, StationNames.getName(this, stationId));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, title);
                        }
                        else Toast.makeText(this, R.string.error_could_not_get_selected_item, 
                        	Toast.LENGTH_LONG).show();
                    }
                    else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (intent != null) startActivity(intent);
                }
                break;
            }
            // Stores the track and opens progress dialog 3; onPrepareDialog then starts the lookup
            // for pendingTrack.
            case 6:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        pendingTrack = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Downloads a remote, non-live track and then plays it. The PLAY intent carries the
            // index, player type 3, playlist id, manager prefix, title and a PendingIntent that
            // reloads the playlist file. Request codes come from IdGenerator, because
            // PendingIntents whose intents differ only in extras would otherwise be matched as the
            // same one.
            case 11:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if ((audioItem != null) && audioItem.isRemote() && !audioItem.type.isLiveStream())
                    {
                        int id = IdGenerator.next();
                        Playlist playlist = this.playlist;
                        String title = audioItem.title;
                        Intent autoPlayIntent = new Intent("com.ixlevan.usaflorida.audio.action.PLAY", null, this, AudioService.class);
                        autoPlayIntent.putExtra("com.ixlevan.usaflorida.extra.TRACK_INDEX", position);
                        autoPlayIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 3);
                        if (playlist != null)
                            autoPlayIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYLIST_ID", playlist.id);
                        autoPlayIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYLIST_MANAGER_PREFIX",
                        	Radio97942_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                        	autoPlayIntent.putExtra("com.ixlevan.usaflorida.extra.TITLE", title);
                        Intent loadPlaylistIntent = Radio97942_PlaylistManager.createLoadIntent(this, "Radio97942_playlist.json");
                        int loadId = IdGenerator.next();
                        PendingIntent loadPlaylistPendingIntent = 
                        	PendingIntent.getService(this, loadId, loadPlaylistIntent, 0);
                        autoPlayIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYLIST_LOAD_INTENT", 
                        	loadPlaylistPendingIntent);
                    	PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, id, autoPlayIntent, 0);
                    	if (autoPlayPendingIntent != null)
                    	{
                            // With a bound cache service the download is queued there and autoplays once finished.
                            if (audioCacheService != null)
                            {
                        		audioCacheService.startDownload(audioItem.uri, false, true, autoPlayPendingIntent);
                            }
                            else
                            {
                            	Intent playIntent = new Intent("com.ixlevan.usaflorida.AudioCache.action.DOWNLOAD", 
                            		null, getApplicationContext(), AudioCacheService.class);
                                playIntent.putExtra("com.ixlevan.usaflorida.extra.FROM_URI", audioItem.uri);
                            	playIntent.putExtra("com.ixlevan.usaflorida.extra.AUTOPLAY", true);
                            	playIntent.putExtra("com.ixlevan.usaflorida.extra.AUTOPLAY_INTENT", 
                            		autoPlayPendingIntent);
                            	startService(playIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                    	}
                    	else Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // Same download without autoplay; the bound cache service is called directly, and
            // otherwise a DOWNLOAD intent starts the service.
            case 12:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if ((audioItem != null) && audioItem.isRemote() && !audioItem.type.isLiveStream())
                    {
                        Intent downloadIntent = null;
                    	if (audioCacheService != null)
                    	{
                    		audioCacheService.download(audioItem.uri);
                    	}
                    	else
                    	{
                    		downloadIntent = new Intent("com.ixlevan.usaflorida.AudioCache.action.DOWNLOAD", 
                    			null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.ixlevan.usaflorida.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.ixlevan.usaflorida.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                    	}
                    }
                }
                break;
            // Cancelling needs a bound cache service, because it is only called directly.
            case 13:
                if ((playlist != null) && (audioCacheService != null))
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    	audioCacheService.cancelDownload(audioItem.uri);
                }
                break;
            // Groups 14 and 15 both play the chosen row.
            case 14:
            case 15:
            {
            	playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            	break;
            }
            // Pauses only when the service holds this playlist and the row is its current track.
            case 16:
            {
            	if ((audioService != null) && (playlist != null))
            	{
            		boolean sameAsCurrent = playlist.isSameAs(audioService.getPlaylist());
            		// Pause is sent only when the service holds this playlist and the position is
            		// current.
            		boolean validIndex = sameAsCurrent && playlist.isCurrentIndex(position);
            		if (sameAsCurrent && validIndex)
            		{
                		// playerType 3 and setAutoPlay(false) are set before this activity
                		// sends a command for its own playlist.
                		audioService.playerType = 3;
                		audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
            		}
            	}
            	break;
            }
            case 17:
            {
            	if ((audioService != null) && (playlist != null))
            	{
            		boolean sameAsCurrent = playlist.isSameAs(audioService.getPlaylist());
            		// Same precondition as pause: this playlist in the service and a current
            		// position.
            		boolean validIndex = sameAsCurrent && playlist.isCurrentIndex(position);
            		if (sameAsCurrent && validIndex)
            		{
                		audioService.playerType = 3;
                		audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
            		}
            	}
            	break;
            }
            // Resets the service when the row is its current track, sets the row's cache entry
            // value to 0 when the cache service is bound, and redraws the list only when one of
            // these happened.
            case 18:
            {
            	if ((audioService != null) && (playlist != null))
            	{
            		boolean changed = false;
            		boolean sameAsCurrent = playlist.isSameAs(audioService.getPlaylist());
            		boolean validIndex = sameAsCurrent && playlist.isCurrentIndex(position);
            		if (sameAsCurrent && validIndex)
            		{
                		audioService.playerType = 3;
                		audioService.setAutoPlay(false);
            			audioService.reset();
            			if (audioCacheService != null)
                			audioCacheService.setEntryInt(playlist.getUri(position), 0);
            			changed = true;
            		}
            		else if (audioCacheService != null)
            		{
            			audioCacheService.setEntryInt(playlist.getUri(position), 0);
            			changed = true;
            		}
            		if (changed)
            		{
            			RecyclerView.Adapter adapter = recyclerView.getAdapter();
            			if (adapter != null) adapter.notifyDataSetChanged();
            		}
            	}
            	break;
            }
            // Deletes the cached file, directly through the bound cache service or with a DELETE
            // intent otherwise.
            case 19:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        if (audioCacheService == null)
                        {
                        	Intent clearIntent = new Intent("com.ixlevan.usaflorida.AudioCache.action.DELETE", 
                        		null, getApplicationContext(), AudioCacheService.class);
                            clearIntent.putExtra("com.ixlevan.usaflorida.extra.FROM_URI", audioItem.uri);
                        	startService(clearIntent);
                        }
                        else
                        {
                        	audioCacheService.deleteEntry(audioItem.uri);
                        }
                    }
                }
            	break;
            }
            default:
            	return super.onContextItemSelected(item);
        }
    	// Every known group reports the item as handled, even when its guards skipped the action.
    	return true;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // True only when playing and the service holds this playlist. Then the pause
        // button shows and play hides; in every other case play shows.
        boolean showPause = !(!playing || !isPlaylistPlaying());
        // Buttons are looked up lazily, so the call works before onCreate has cached them and
        // after the layout has changed.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            switch (v.getId())
            {
                // Play hands this playlist to the service and starts at its current index, or
                // index 0 without a playlist.
                case R.id.play:
                    if (audioService != null)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                        playIntent.putExtra("com.ixlevan.usaflorida.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 3);
                        startService(playIntent);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null)
                    {
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null)
                    {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                // While the service holds this playlist the command goes to the service; otherwise
                // only the local cursor moves and the list is redrawn so the highlight follows.
                case R.id.prev:
                    if (isPlaylistPlaying())
                    {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        	adapter.notifyDataSetChanged();
                    }
                    else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    break;
                case R.id.next:
                    if (isPlaylistPlaying())
                    {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                    else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    break;
                // Toggles between SEQUENTIAL and SHUFFLE, reading the playlist's mode or, without
                // a playlist, the default mode.
                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode shuffleMode = (playlist != null) ? playlist.shuffleMode : getPlaylistShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    else setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    break;
                case R.id.indicator_repeat:
                    // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                    // naming the new mode.
                    Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (repeatMode)
                    {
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
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // broadcastManager has to exist before onStart registers the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio97942_activity_title);
        // Inflates the radio controls into the stub; an id of -1 keeps the inflated layout's own
        // id, and a failed inflation hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        	playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        	pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
        	stopButton.setOnClickListener(this);
        // The list is set up before any playlist is built, because refreshPlaylistView needs
        // recyclerView to attach its adapter.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
    	if (stationId == -1)
    		stationId = StationNames.getDefaultId(this);
        boolean trackInfoPending = false;
        // Restores the track-info dialog content, the last status text and the refresh-action
        // flags after recreation.
        if (savedInstanceState != null)
        {
        	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        	lastBadUrl = savedInstanceState.getString("LastBad7Html");
        	pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) trackInfoPending = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
        	statusText = savedInstanceState.getString("StatusText");
        	if (statusText != null)
        		setTrackTitle(statusText);
	    	progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
	    	needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
	    	playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null)
        {
        	// Autoplay requests come only on a fresh start; after recreation both stay cleared so
        	// playback is not restarted.
        	autoPlayIndex = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = ((savedInstanceState == null) && !fromNotification) ? true : false;
        // When the manager is idle, an expandable playlist is loaded from its saved file with a
        // maximum age of one day (86,400,000 ms), or 0 while the track info dialog is open or
        // pending; otherwise the playlist is built right here.
        if (!Radio97942_PlaylistManager.isLoadingOrExpanding(this))
        {
        	playlistExpandable = Playlist.isExpandable(this, 
        		R.array.Radio97942_track_types, R.array.Radio97942_track_files);
        	if (playlistExpandable)
        	{
            	needRefresh = true;
            	loadPlaylist(showingTrackInfo || trackInfoPending ? 0L : 86400000L);
        	}
        	else
        	{
            	// Builds the fixed playlist from the track file, title, description and type
            	// arrays and shows it at once.
            	Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        		expander.path = "Radio97942/radio_playlist_27";
        		expander = expander.addTracks(this, R.array.Radio97942_track_files, R.array.Radio97942_track_titles, 
                	R.array.Radio97942_track_descriptions, R.array.Radio97942_track_types);
            	expander.source = Playlist.PlaylistSource.AUTOMATIC;
            	expander.shuffleMode = getPlaylistShuffleMode();
            	expander.repeatMode = Playlist.RepeatMode.OFF;
            	expander.ownerClassName = getClass().getName();
            	playlist = expander.build();
        		refreshPlaylistView();
        	}
        }
        else
        {
        	// The manager is already busy; on a fresh start the flags are computed here, and the
        	// result reaches the receiver once onStart registers it.
        	if (savedInstanceState == null)
        		needRefresh = playlistExpandable = Playlist.isExpandable(this, 
        			R.array.Radio97942_track_types, R.array.Radio97942_track_files);
            if (Radio97942_PlaylistManager.isExpanding(this))
            	showRefreshAction();
        }
        // Volume keys on this screen control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) lastRotation = display.getRotation();
        // Passing -1 makes applyThemeColor take the toolbar theme's text color.
        applyThemeColor(-1);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            case 2:
                // Dialog 2 shows track info. Its view is kept so onPrepareDialog and
                // onSaveInstanceState can reach it. OK and cancel both clear showingTrackInfo.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, 
					null);
                // Dialog 2 gets an OK button and a cancel listener; its content is filled in
                // onPrepareDialog.
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int button)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                		{
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                		}).create();
                break;
            case 3:
                // Dialog 3 is an indeterminate progress dialog. Cancelling it cancels the lookup
                // and removes the dialog, so the next request builds and prepares a fresh one.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrack = null;
                            removeDialog(3);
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
     * False for a null URL and for the URL stored as the last failed lookup, so such streams skip
     * the network lookup.
     */
    private boolean isDifferentFromLastBad(String url)
    {
        return (url != null) && !url.equals(lastBadUrl);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case 2:
                // Fills the view only while showingTrackInfo is set. Each section's heading, line
                // and text show or hide together depending on whether its value is empty.
                if (showingTrackInfo && (trackInfoView != null))
                {
                    // The same pattern repeats for artist, album, year, shoutcast and description;
                    // only the title is always shown, with track_has_no_title when it is empty.
                    TextView textView;
                    View headingView;
                    View lineView;
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                    	textView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? 
                    		trackInfoTitle : getString(R.string.track_has_no_title));
                    headingView = trackInfoView.findViewById(R.id.artist_heading);
                    lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) 
                            	trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // The saved scroll offset is applied in a post so it runs after
                                // the dialog has laid out its text.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
                break;
            case 3:
                // Picks the lookup for the pending track: live streams use StreamInfoTask, unless
                // the URL last failed, in which case empty info is shown at once. Packaged assets
                // use AssetMetadataTask and other URLs use StreamMetadataTask.
                final AudioItem track = pendingTrack;
                if (track != null)
                {
                    if (track.type.isLiveStream())
                    {
                        if (isDifferentFromLastBad(track.uri))
                        {
                            pendingTrack = track;
                            StreamInfoTask streamInfoTask = new StreamInfoTask(new Radio97942StreamInfoListener(this, track));
                            infoTask = streamInfoTask;
                            streamInfoTask.execute(track.uri);
                        }
                        else showTrackInfo(track, TrackInfo2.empty());
                    }
                    else
                    {
                        pendingTrack = track;
                        TrackInfoCallback infoCallback = new Radio97942TrackInfoCallback(this, track);
                        if (track.isAsset())
                        {
                            AssetMetadataTask assetTask = new AssetMetadataTask(infoCallback);
                            infoTask = assetTask;
                            try
                            {
                                // Example: folder "music" and URI "a.mp3" open the asset
                                // "music/a.mp3"; a null or empty folder uses the URI alone.
                                String url = track.uri;
                                String folder = (playlist != null) ? playlist.folder : null;
                                String assetName = ((folder != null) && !"".equals(folder)) ?
                                	folder + "/" + url : url;
                                AssetFileDescriptor afd = getAssets().openFd(assetName);
                                assetTask.execute(afd);
                            }
                            catch (IOException ex)
                            {
                                // When the asset cannot be opened, the dialog still appears with
                                // the item's own title and description, because showTrackInfo is
                                // called with null info.
                                ex.printStackTrace();
                                infoTask = null;
                                pendingTrack = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            showTrackInfo(track, null);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            StreamMetadataTask streamTask = new StreamMetadataTask(infoCallback);
                            infoTask = streamTask;
                            streamTask.execute(track.uri);
                        }
                    }
                }
                else if (handler != null)
                {
                    // With no pending track the progress dialog is removed without a lookup, with
                    // a message.
                    handler.post(new Radio97942ErrorRunnable(this));
                }
                break;
            default:
                break;
        }
    }

	/**
	 * Adds entries whose group ids are the action codes that onContextItemSelected switches on,
	 * with the row position as the item id; the ringtone entry also needs a telephony-capable
	 * device.
	 */
	@Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if ((playlist != null) && playlist.isValidIndex(position))
        {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, 
                	R.string.audio_context_menu_track_info);
            }
            else menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (ringtoneAllowed && hasCellularPhone())
                menu.add(1, position, 0, 
                	R.string.audio_context_menu_ringtone);
            if (notificationAllowed)
                menu.add(2, position, 0, 
                	R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                menu.add(3, position, 0, 
                	R.string.audio_context_menu_alarm_sound);
            if (shareAllowed)
                menu.add(4, position, 0, 
                	R.string.audio_context_menu_share);
        }
	}

    /**
     * Runs as the lookup's result and clears the task state at once; the dialog work is posted to
     * the main-thread handler. Example: track title "Station" with song title "Song" gives
     * "Station", two line separators and then "Song". Null info, or the shared empty instance,
     * shows the track title alone without listener figures.
     */
    void showTrackInfo(final AudioItem track, final TrackInfo2 info)
    {
        infoTask = null;
        pendingTrack = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);
                    String shoutcastString = "";
                    if ((info != null) && (info != TrackInfo2.empty()))
                    {
                        String lineFeed = System.getProperty("line.separator");
                        trackInfoTitle = (info.getSongTitle().length() > 0) ? track.title + 
	                    	lineFeed + lineFeed + info.getSongTitle() : track.title;
                        // The shoutcast block lists online status, current and unique listeners,
                        // peak, maximum and bitrate, one per line.
                        shoutcastString = getString((info.online != 0) ? 
                        	R.string.metadata_status_online : R.string.metadata_status_offline) + 
                            lineFeed +
                            getString(R.string.metadata_current_listeners, info.currentListeners, 
                            	info.uniqueListeners) + lineFeed +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) +
                            lineFeed +
                            getString(R.string.metadata_max_listeners, info.maxListeners) +
                            lineFeed +
                            getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = track.title;
                    }
                    trackInfoShoutcast = shoutcastString;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastBad(track.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the local and the service playlists and stores its name under
     * PLAYLIST_MODE; commit writes synchronously, and an empty message shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
    {
    	if (playlist != null)
    		playlist.shuffleMode = shuffleMode;
    	Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
    	if (servicePlaylist != null)
    		servicePlaylist.shuffleMode = shuffleMode;
    	SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor prefEditor = prefs.edit();
            if (prefEditor != null)
            {
            	prefEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefEditor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0))
            showToast(toastMessage);
    }

    /**
     * The repeat mode goes to the service, the local playlist and REPEAT_MODE in the shared
     * preferences.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
    	if (audioService != null)
    		audioService.setRepeatMode(repeatMode);
    	if (playlist != null)
    		playlist.repeatMode = repeatMode;
    	SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor prefEditor = prefs.edit();
            if (prefEditor != null)
            {
            	prefEditor.putString("REPEAT_MODE", repeatMode.name());
                prefEditor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0))
            showToast(toastMessage);
    }

	/**
	 * Records the request, then checks the storage permission. When it is missing, a rationale
	 * dialog or a direct request follows, with the ringtone kind 1, 2 or 3 as the request code.
	 * When it is granted, the kind maps to the matching RingtoneManager type and the pending
	 * request is cleared.
	 */
	private void requestRingtoneSet(int ringtoneType, int itemIndex)
	{
		pendingRingtoneType = ringtoneType;
		pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) 
        	!= PackageManager.PERMISSION_GRANTED)
        {
        	if (ActivityCompat.shouldShowRequestPermissionRationale(this, 
            	Manifest.permission.WRITE_EXTERNAL_STORAGE))
        	{
        		String title = getString(R.string.file_save_permission_request);
        		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        		{
					@Override
					public void onCancel(DialogInterface dialog)
					{
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
					}
        		};
        		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
        		{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_NEGATIVE:
			                    pendingRingtoneType = -1;
			                    pendingItemIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
			                    // The request code is read from pendingRingtoneType when OK is
			                    // pressed, which still holds the kind set on entry.
			                    ActivityCompat.requestPermissions(Radio97942.this, 
		                    		new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 
		                    		pendingRingtoneType);
								break;
								default:
				                    pendingRingtoneType = -1;
				                    pendingItemIndex = -1;
				                    break;
						}
					}
        		};
        		showPermissionDialog(title, clickListener, cancelListener);
        	}
        	else 
        		ActivityCompat.requestPermissions(this, 
        			new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 
    				ringtoneType);
        }
        else
        {
        	switch (ringtoneType)
        	{
        	case 1:
        		setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
        		break;
        	case 2:
        		setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
        		break;
        	case 3:
        		setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
        		break;
        	default:
        		break;
        	}
            pendingRingtoneType = -1;
            pendingItemIndex = -1;
        }
	}

	/**
	 * Codes 1, 2 and 3 are the ringtone kinds used as request codes; a grant applies
	 * pendingItemIndex with the matching type. The pending request is cleared afterwards in every
	 * case, granted or not.
	 */
	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
		switch (requestCode)
		{
			case 1:
			{
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
			case 2:
			{
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
            break;
			case 3:
			{
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
			}
            break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRingtoneType = -1;
		pendingItemIndex = -1;
    }

    /**
     * Keeps the request and asks the user to open the system write-settings screen for this
     * package; the answer returns to onActivityResult with code 50.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int itemIndex)
    {
    	pendingRingtoneType = ringtoneType;
    	pendingItemIndex = itemIndex;
		String title = getString(R.string.write_settings_permission_request);
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRingtoneType = -1;
				pendingItemIndex = -1;
			}
		};
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_NEGATIVE:
	                    pendingRingtoneType = -1;
	                    pendingItemIndex = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ixlevan.usaflorida"));
                        startActivityForResult(intent, 50);
						break;
						default:
		                    pendingRingtoneType = -1;
		                    pendingItemIndex = -1;
		                    break;
				}
			}
		};
		showPermissionDialog(title, clickListener, cancelListener);
    }

    private void showPermissionDialog(String title, DialogInterface.OnClickListener clickListener, 
    	DialogInterface.OnCancelListener cancelListener)
    {
        // OK and Cancel share one click listener that tells them apart by the button value; a back
        // press goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this)
        	.setMessage(title)
	        .setPositiveButton(android.R.string.ok, clickListener)
	        .setNegativeButton(android.R.string.cancel, clickListener)
    		.setOnCancelListener(cancelListener).create().show();
    }

	/**
	 * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE reports no phone.
	 */
	private boolean hasCellularPhone()
	{
		TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (mgr == null) || mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * One Toast is reused, so quick mode toggles replace the shown text instead of queueing
	 * toasts; null or empty text is ignored.
	 */
	private void showToast(String text)
    {
		if ((text != null) && (text.length() > 0))
		{
			if (toast == null)
	            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
	        if (toast != null)
	        {
	            toast.setText(text);
	            toast.show();
	        }
		}
    }

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private void setRingtoneFromItem(int itemIndex, int ringtoneType)
	{
        // Do some checks first
        if (isExternalStorageMounted())
        {
            // Each failed check ends with its own toast: no playlist, a missing row, a live
            // stream, or a ringtone asked for on a device without a phone.
            if (playlist != null)
            {
                AudioItem audioItem = playlist.isValidIndex(itemIndex) ? 
                	playlist.getItem(itemIndex) : null;
                if (audioItem != null)
                {
                	if (audioItem.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                        	getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
	                	if (!hasCellularPhone() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
	                	{
	                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 
	                        	Toast.LENGTH_LONG).show();
	                	}
	                	else
		                {
		                    // The ringtone service receives the item, the playlist folder and the
		                    // RingtoneManager type, and reports back through the
		                    // SetRingtoneService broadcasts.
		                    Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
		                    setRingtoneIntent.putExtra("com.ixlevan.usaflorida.SetRingtoneService.AUDIO_ITEM", audioItem);
		                    setRingtoneIntent.putExtra("com.ixlevan.usaflorida.SetRingtoneService.AUDIO_FOLDER", 
		                    	playlist.folder);
		                    setRingtoneIntent.putExtra("com.ixlevan.usaflorida.SetRingtoneService.RINGTONE_TYPE", 
		                    	ringtoneType);
		                    startService(setRingtoneIntent);
		                }
                    }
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
		}
        else
        {
        	Toast.makeText(this, 
	        	getString(R.string.unable_to_set_no_external_storage, 
	        	getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
	}

	/**
	 * Accepts only the three RingtoneManager types used above and throws IllegalArgumentException
	 * for any other value.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		int resId;
		switch (ringtoneType)
		{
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
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}

    private void applyThemeColor(int color)
    {
        // With -1 the color comes from the toolbar theme's text color; when the theme attribute is
        // missing, themeColor keeps its previous value.
        if (color == -1)
        {
            int attr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (attr != 0)
            {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attr));
                themeColor = color;
            }
        }
        else themeColor = color;
        // The accent starts as the theme color and is replaced by the theme's accent when the
        // toolbar theme exists; play, pause, stop, title and time are then tinted with themeColor.
        accentColor = themeColor;
        int attr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (attr != 0)
        {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, attr), themeColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(themeColor);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(themeColor);
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null)
        {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setTimeText(String text)
    {
        // The label is looked up lazily, and a layout without it makes the call do nothing.
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    private void playTrack(int index)
    {
        // Moves the playlist cursor first, then reads the item from the adapter; without an
        // adapter item or a bound service nothing plays.
        if (playlist != null)
        	playlist.setCurrentIndex(index);
    	PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    	AudioItem audioItem = (adapter != null) ? 
    		(AudioItem) adapter.getItem(index) : null;
        if (audioItem != null)
        {
        	if (audioService != null)
	        {
                audioService.setPlaylist(playlist);
        		audioService.playerType = 3;
		        audioService.setAutoPlay(false);
		        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		        playIntent.putExtra("com.ixlevan.usaflorida.extra.TRACK_INDEX", index);
		        startService(playIntent);
		        // Dropping the cached title view makes updatePlaybackUi write the new track's
		        // title.
		        trackTitleView = null;
	            if (!serviceBound)
	            {
	                serviceBinding = true;
	                // If not yet bound, the play intent is also used to bind, and
	                // onServiceConnected redraws the controls once the connection is made.
	                bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
	            }
	            else updatePlaybackUi();
	        }
        }
    }

    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            // The service reference can still be null here, which the later null check covers;
            // updatePlaybackUi returns early without a service.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null)
            {
	            if (isPlaylistPlaying())
	            {
	                // A paused service starts the blink, so the paused time flashes.
	                if (audioService.getState() == AudioService.PlaybackState.Paused)
	                    if (blinkTimer != null) blinkTimer.start();
	            }
	            if (playlist != null)
	            {
		            Playlist servicePlaylist = audioService.getPlaylist();
		            // An empty service gets this playlist; a matching one replaces the member.
		            if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
		            {
			    		audioService.setPlaylist(playlist);
			    		audioService.playerType = 3;
			    		audioService.setAutoPlay(false);
		            }
		            else if (playlist.isSameAs(servicePlaylist))
		            {
		            	playlist = servicePlaylist;
			    		audioService.playerType = 3;
			    		audioService.setAutoPlay(false);
			    		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			            if (adapter != null)
			            	adapter.setPlaylist(servicePlaylist);
		            }
		            // Autoplay runs after binding. An explicit index wins over the pending
		            // first-track play, and whichever runs is cleared so it happens once. It starts
		            // only while the service is stopped, or paused on another playlist.
		            boolean canAutoPlay = audioService.isStopped()
		            	|| (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
		            if (autoPlayIndex >= 0)
		            {
	                    if (canAutoPlay)
	                    	playTrack(autoPlayIndex);
	                    autoPlayIndex = -1;
	                    autoPlayPending = false;
		            }
		            else if (autoPlayPending)
		            {
	                    if (canAutoPlay)
	                    	playTrack(0);
	                    autoPlayPending = false;
		            }
	            }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the reference and the bound flag are cleared here; serviceBinding stays set, so
            // onStart does not bind again until onStop resets it.
            serviceBound = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
        	ServiceBinder binder = (ServiceBinder) service;
            // The cache service is pointed at its data files and starts loading them in the
            // background; the adapter receives it so rows can show cache states.
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
    		audioCacheService.setCurrentFile("audio_cache.dat");
    		audioCacheService.loadInBackground("Radio97942_cache.dat");
    		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    		if (adapter != null)
    			adapter.setCacheService(audioCacheService);
        }
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // The loader and service references are dropped once the cache service disconnects.
            cacheLoadState = null;
            audioCacheService = null;
        }
    };

	@Override
	protected void onUserLeaveHint()
	{
		// Intentionally empty: skips the base implementation.
	}

	/**
	 * A named preferences file keyed by the AudioActivity name holds the shuffle and repeat modes,
	 * while the list position goes to this activity's own getPreferences file.
	 */
	private SharedPreferences getPrefs()
    {
    	return getSharedPreferences("com.ixlevan.usaflorida.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistShuffleMode()
    {
    	// The result starts as SEQUENTIAL and is not null, so the fallbacks below are skipped and
    	// SEQUENTIAL is returned.
    	Playlist.ShuffleMode result = Playlist.ShuffleMode.SEQUENTIAL;
    	if (result == null)
        	if (playlist != null)
        		result = playlist.shuffleMode;
        	else if (audioService != null)
            	result = audioService.getShuffleMode();
            else result = Playlist.ShuffleMode.SEQUENTIAL;
    	return result;
    }

	private void restoreListIndex()
	{
        // Scrolls to the saved "listIndex", or to the top when none was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
    		int index = prefs.getInt("listIndex", 0);
    		if (layoutManager != null)
    			layoutManager.scrollToPosition(index);
        }
	}

	private void saveListState()
	{
		if (layoutManager != null)
		{
			// The first fully visible row is saved, or 0 when no row is fully visible (-1); the
			// playlist's playback state name and current track are stored alongside it.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1)
				index = 0;
	        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
	        if (prefs != null)
	        {
	            SharedPreferences.Editor prefEditor = prefs.edit();
	            if (prefEditor != null)
	            {
	                prefEditor.putInt("listIndex", index);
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

	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
	    super.onRestoreInstanceState(state);
	}

	@Override
	public void onResume()
    {
		super.onResume();
    }
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks the instance as carried across a configuration change; onPause clears it again.
		retainedConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

	@Override
	public void onSaveInstanceState(Bundle outBundle)
    {
        super.onSaveInstanceState(outBundle);
        // The pending track is saved so a lookup cut off by recreation is started again in
        // onCreate and onPrepareDialog.
        if (pendingTrack != null)
        	outBundle.putParcelable("GettingTrackInfo", pendingTrack);
        outBundle.putString("LastBad7Html", lastBadUrl);
    	outBundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is read from the live view only while it is showing;
        // otherwise the last stored value is saved.
        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
            	trackInfoScrollY = scrollView.getScrollY();
            	outBundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
    	outBundle.putString("TrackInfoTitle", trackInfoTitle);
    	outBundle.putString("TrackInfoAlbum", trackInfoAlbum);
    	outBundle.putString("TrackInfoArtist", trackInfoArtist);
    	outBundle.putString("TrackInfoYear", trackInfoYear);
    	outBundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
    	outBundle.putString("TrackInfoDescription", trackInfoDescription);
        outBundle.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outBundle.putBoolean("NeedRefreshAction", needRefresh);
        outBundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outBundle.putString("StatusText", statusText);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Binds the playback service with a START intent for player type 3 unless it is bound or
        // binding. The cache bind result is kept, so a failed bind is retried on the next onStart.
        // Receivers are registered only when absent, and the controls are redrawn with whatever
        // service is already connected.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent startIntent = new Intent("com.ixlevan.usaflorida.audio.action.START", 
            	null, this, AudioService.class);
			startIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 3);
            bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
        {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.ixlevan.usaflorida.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ixlevan.usaflorida.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ixlevan.usaflorida.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ixlevan.usaflorida.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ixlevan.usaflorida.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.ixlevan.usaflorida.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ixlevan.usaflorida.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }
        if (playlistReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.ixlevan.usaflorida.Radio97942.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ixlevan.usaflorida.Radio97942.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ixlevan.usaflorida.Radio97942.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ixlevan.usaflorida.Radio97942.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ixlevan.usaflorida.Radio97942.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }
        updatePlaybackUi();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Saves the scroll position so refreshPlaylistView can restore it later.
        saveListState();
        retainedConfig = false;
    }

    @Override
    protected void onRestart()
    {
    	super.onRestart();
        // Only an expandable playlist is reloaded on return: an EXPANDED status expands it again
        // and a SAVED status loads the file with a one-day maximum age.
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Radio97942_PlaylistManager.getStatus(this);
        	if (status == PlaylistStatus.EXPANDED)
        	{
        		expandPlaylist();
        	}
        	else if (status == PlaylistStatus.SAVED)
        	{
            	loadPlaylist(86400000L);
        	}
        }
    }

	/**
	 * Asks the manager to load the saved playlist file if it is not older than maxAge
	 * milliseconds; the result returns as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAge)
	{
    	Intent intent = new Intent("com.ixlevan.usaflorida.Radio97942.PlaylistManager.action.LOAD", null, this, 
    		Radio97942_PlaylistManager.class);
    	intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", "Radio97942_playlist.json");
    	intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    	startService(intent);
	}

    // True when the cached file is present on disk.
    private boolean cacheFileExists(String fileName)
    {
        // False without a bound cache service or a non-empty file name; otherwise it checks the
        // service's local path on disk.
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
            && new File(audioCacheService.getLocalPath(fileName)).exists();
    }

	/**
	 * Reconciles cache entries with the files on disk and with the service's playback state in the
	 * background, and returns a Boolean telling whether any entry changed. The playlist and the
	 * services are read once at the start, so later replacements do not affect a running pass.
	 * Cancellation is checked before each item.
	 */
	final class CacheSyncTask extends AsyncTask
    {
        @Override
        protected Object doInBackground(Object... params)
        {
        	boolean changed = false;
        	Playlist playlist = Radio97942.this.playlist;
        	AudioService audioService = Radio97942.this.audioService;
        	AudioCacheService cacheService = Radio97942.this.audioCacheService;
            if ((playlist != null) && (cacheService != null))
            {
            	// Queued downloads are restarted only when NetworkState allows downloading.
            	boolean allowCellular = NetworkState.isDownloadAllowed();
            	if (audioService != null)
            	{
            		boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // The current item matters only when the service holds this same playlist;
                    // otherwise a placeholder item is used and the isCurrent results are not acted
                    // on.
                    AudioItem current = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
            		int numItems = playlist.size();
            		changed = false;
                    for (int i = 0; (i < numItems) && !isCancelled(); i++)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(current);
                            if (cacheService.isLoaded(url))
                            {
                                CacheItem entry = cacheService.getCacheItem(url);
                                // Check for same state as file system, update if not same
                                if (entry.pinned)
                                {
									// A pinned entry stays pinned only with its file present.
									if (!cacheFileExists(entry.fileName))
									{
                                        cacheService.setEntryFlag(url, false);
                                        changed = true;
									}
                                }
                                else if (entry.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                	// An unpinned DOWNLOADED entry is pinned again when its file
                                	// is present, or reset to NONE otherwise.
                                	if (cacheFileExists(entry.fileName))
                                        cacheService.setEntryFlag(url, true);
                                	else
                                        cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                                // Example: a QUEUED remote, non-live item is downloaded again when
                                // downloading is allowed, and a PLAYING entry that is not the
                                // service's current track becomes STOPPED.
                                CacheItem.CacheState cacheState = entry.state;
                                if (allowCellular && (cacheState == CacheItem.CacheState.QUEUED))
                                {
                                	// Restart queued items
                                	if (item.isRemote() && !item.type.isLiveStream())
                                		cacheService.download(item.uri);
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
                                {
                                	if (!samePlaylist || !isCurrent)
                                	{
	                                	// Make sure playing state is not carried over from last use.
                                		cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                	}
                                }
                            }
                        	// The current track gets STREAMING, PLAYING or PAUSED from the
                        	// service; a stopped service skips the item through continue without
                        	// marking a change.
                        	if (samePlaylist && isCurrent)
                        	{
                                CacheItem.CacheState playState;
                                if (audioService.isPlaying())
                                    playState = audioService.isStreaming() ? CacheItem.CacheState.STREAMING : 
                                		CacheItem.CacheState.PLAYING;
                                else if (audioService.isPaused())
                                    playState = CacheItem.CacheState.PAUSED;
                                else continue;
                                cacheService.setStatus(url, playState);
                                changed = true;
                        	}
                        }
                    }
            	}
            	else
            	{
            		// Without a playback service only the pinned and downloaded flags are checked
            		// against the files.
            		int numItems = playlist.size();
            		changed = false;
                    for (int i = 0; (i < numItems) && !isCancelled(); i++)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.uri;
                            if (cacheService.isLoaded(url))
                            {
                                CacheItem entry = cacheService.getCacheItem(url);
                                // Check for same state as file system, update if not same
                                if (entry.pinned)
                                {
									if (!cacheFileExists(entry.fileName))
									{
                                        cacheService.setEntryFlag(url, false);
                                        changed = true;
									}
                                }
                                else if (entry.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                	if (cacheFileExists(entry.fileName))
                                        cacheService.setEntryFlag(url, true);
                                	else
                                        cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                            }
                        }
                    }
            	}
            }
            else if (playlist != null)
            {
            }
            return changed;
        }
        @Override
        protected void onPostExecute(Object result)
        {
            // The list is redrawn only when the pass finished uncancelled and reported a change.
            Boolean updated = (Boolean) result;
            if (!isCancelled() && updated && (recyclerView != null))
            {
            	RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
        @Override
        protected void onCancelled()
        {
        }
        Radio97942 owner;
    }

	private void expandPlaylist()
	{
    	// Hands the manager an unexpanded playlist through the static setLoadedPlaylist holder and
    	// the resource array ids, and asks it to save after expanding. The result arrives as
    	// PLAYLIST_EXPANDED, and progress shows until then.
    	Intent mgrIntent = new Intent("com.ixlevan.usaflorida.Radio97942.PlaylistManager.action.EXPAND", 
    		null, getApplicationContext(), Radio97942_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio97942/radio_playlist_27";
    	expander.source = Playlist.PlaylistSource.AUTOMATIC;
    	expander.shuffleMode = getPlaylistShuffleMode();
    	expander.repeatMode = Playlist.RepeatMode.OFF;
    	expander.ownerClassName = getClass().getName();
    	Playlist unexpandedPlaylist = expander.build();
    	Radio97942_PlaylistManager.setLoadedPlaylist(unexpandedPlaylist);
    	mgrIntent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILES_RES_ID", R.array.Radio97942_track_files);
    	mgrIntent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio97942_track_titles);
    	mgrIntent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio97942_track_descriptions);
    	mgrIntent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio97942_track_types);
    	mgrIntent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", "Radio97942_playlist.json");
    	mgrIntent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    	startService(mgrIntent);
    	showRefreshAction();
	}

	private void refreshPlaylistView()
	{
        // The adapter is created once with the cache service and receives each later playlist
        // through setPlaylist; the saved scroll position is then restored.
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio97942));
            ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(audioCacheService);
        }
        else
        {
        	PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            	adapter.setPlaylist(playlist);
        }
        restoreListIndex();
        if ((playlist != null) && (audioService != null))
        {
		    if (autoPlayIndex >= 0)
		    {
		    	// Autoplay from a refresh happens only while the service is stopped, or while it
		    	// is paused on another playlist. The request is consumed either way, so it is
		    	// tried once.
		    	if (audioService.isStopped() || 
		    		(audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
		    	{
	                playTrack(autoPlayIndex);
		    	}
                autoPlayIndex = -1;
                autoPlayPending = false;
        	}
            else if (autoPlayPending)
        	{
		    	if (audioService.isStopped() || 
		    		(audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
		    	{
	                playTrack(0);
		    	}
                autoPlayPending = false;
	       	}
        }
	}

	/**
	 * The playlist is published through the static holder before the SAVE intent starts, because
	 * the intent carries only the file name.
	 */
	private void savePlaylistToFile()
	{
    	Intent mgrIntent = new Intent("com.ixlevan.usaflorida.Radio97942.PlaylistManager.action.SAVE", 
    		null, this, Radio97942_PlaylistManager.class);
    	mgrIntent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", "Radio97942_playlist.json");
		Radio97942_PlaylistManager.setLoadedPlaylist(playlist);
    	startService(mgrIntent);
	}

	/**
	 * Makes the service and the new list agree on the current track. When the service holds an
	 * equivalent but different playlist object, the service's current item is looked up in the new
	 * list, first as an item and then by URI, since the order may differ. The playback state is
	 * copied, and the service is given the new list; a service playing an unrelated playlist is
	 * left alone.
	 */
	private void syncWithService(Playlist listToSync)
	{
		if ((audioService != null) && (listToSync != null))
        {
        	Playlist servicePlaylist = audioService.getPlaylist();
        	if (servicePlaylist != null)
            {
                if (!servicePlaylist.equals(playlist))
                {
                    if (!servicePlaylist.isSameAs(listToSync))
                        return;
                	// Example: the service is at index 2 on item X, but the new list has X at
                	// index 5, so index 5 becomes current; when X is absent the index stays -1 and
                	// the current index is left unchanged.
                	int trackIndex = servicePlaylist.getCurrentIndex();
                	// Make sure that the current track matches the service's in case the order
                	// of the playlist changed.
                	if ((trackIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
                	{
                		AudioItem current = audioService.getCurrentItem();
                        if (current != null)
                        {
                			trackIndex = listToSync.indexOf(current);
                			if (trackIndex == -1)
                				trackIndex = listToSync.indexOfUri(current.uri);
                        }
                        else trackIndex = -1;
                	}
                	if (listToSync.isValidIndex(trackIndex))
                		listToSync.setCurrentIndex(trackIndex);
                }
                listToSync.playbackState = audioService.getState();
            }
            audioService.setPlaylist(listToSync);
            audioService.playerType = 3;
        }
	}

    /**
     * True whenever the bound service holds an equivalent playlist, whatever its playback state,
     * so paused or stopped sessions also count.
     */
    private boolean isPlaylistPlaying()
    {
    	return (audioService != null) && (playlist != null) && 
    		playlist.isSameAs(audioService.getPlaylist());
    }

    private void setTrackTitle(String title)
    {
    	// The text is stored even when the view is missing, so it is saved and restored with the
    	// activity state.
    	statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    @Override
    public void onDestroy()
    {
        // Cancels a running info lookup so its callback does not show a dialog after destruction.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // An expandable playlist is saved when the manager is neither saving nor expanding, so a
        // running job is not overwritten.
        if (playlistExpandable && !Radio97942_PlaylistManager.isSavingOrExpanding(this))
        	savePlaylistToFile();
        if (cacheTask != null)
        {
        	cacheTask.cancel(true);
        	cacheTask = null;
        }
        // Both service bindings and all three receivers are released, because onStart sets them up
        // again.
        if (serviceBound || serviceBinding)
        {
        	unbindService(playbackConnection);
        	serviceBound = false;
        	serviceBinding = false;
        }
        if (cacheBound)
        {
        	unbindService(cacheConnection);
        	cacheBound = false;
        }
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Blinking and the position loop stop, the time label is left visible, and cached views
        // are dropped so they are looked up again on return.
        blinkTimer.stop();
        if (timeCurrentView != null)
        {
            timeCurrentView.removeCallbacks(progressRunnable);
            timeCurrentView.setVisibility(View.VISIBLE);
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

	@Override
    public final void onItemClick(int position)
    {
		// Negative positions are ignored; any other row is played at once.
		if (position < 0) return;
		playTrack(position);
	    getAnalyticsEventName();
	    getActivityTitleForAnalytics();
    }
}

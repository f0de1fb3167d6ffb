/*
 * Runs a radio screen that lists a playlist in a RecyclerView, with play, pause and stop controls,
 * and drives a bound AudioService and AudioCacheService. onStart binds both services and registers
 * three local broadcast receivers, and onStop undoes each step. The receivers push playback state,
 * position and now-playing text into the views, and they swap in playlists that
 * Radio97936_PlaylistManager loads or expands. mPlaylist is the shared state among the UI, the
 * receivers, the background PlaylistCacheTask and the service. isPlayingOurPlaylist() decides, by
 * comparing contents, whether the service is playing this playlist, and most controls behave
 * differently on that answer.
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

public class Radio97936 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

	/**
	 * Turns AudioService broadcasts into UI updates. onStart registers it for the five actions
	 * handled below and onStop unregisters it, so it only runs while the activity is started.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(final Context context, final Intent intent) {
	        final String action = intent.getAction();

	        // Broadcasts about any other playlist are ignored, so the controls keep showing this
	        // screen's playlist. This also returns early while the service is unbound or mPlaylist
	        // is null, because isPlayingOurPlaylist() is then false.
	        if (!isPlayingOurPlaylist()) {
                return;
            }

	        if ("com.ixlevan.usaflorida.broadcast.STATE_CHANGED".equals(action)) {
	            final String stateStr = intent.getStringExtra("com.ixlevan.usaflorida.extra.STATE");
                intent.getIntExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 0);
	            // valueOf throws IllegalArgumentException for an unknown name and
	            // NullPointerException when the STATE extra is missing, so a sender must include a
	            // valid PlaybackState name.
	            final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
	            
	            switch (state) {
	            // Paused shows the play button and starts mBlinker, which makes the time text
	            // flash.
	            case Paused:
	                updatePlayPauseButtons(false);
	                startBlinking();
	                break;
	            // A new track is starting. The title comes from the service's now-playing text,
	            // the pause button is shown, and the seek bar and time restart at 0:00.
	            case Preparing:
	            	if (mAudioService != null) {
	            		setTrackTitle(mAudioService.getNowPlayingText());
	            	}
	            	updatePlayPauseButtons(true);
	            	stopBlinking();
	            	if (mSeekBar != null) {
	            		mSeekBar.setProgress(0);
	            	}
	            	setCurrentTimeText("0:00");
	            	break;
	            // updateNowPlayingUi() restarts progressRunnable, which moves the time text once a
	            // second for as long as the service reports playing.
	            case Playing:
	                updateNowPlayingUi();
	                updatePlayPauseButtons(true);
	                stopBlinking();
	                break;
	            // A stop blanks the title unless it already shows the no_track string, so that
	            // placeholder survives the stop.
	            case Stopped:
	                resetProgress();
	                updatePlayPauseButtons(false);
	                stopBlinking();
	                if (mStatusText != null && !mStatusText.equals(getString(R.string.no_track))) {
	                	setTrackTitle("");
	                }
	                break;
                default:
                    break;
	            }  // switch (state)
	            
                // Each state change cancels the previous PlaylistCacheTask and starts a new one,
                // so row cache states such as PLAYING, PAUSED, STREAMING and STOPPED follow the
                // new playback state. The task only runs while the cache service is bound, because
                // doInBackground does nothing without it.
                if (mAudioCacheService != null) {
                    if (mPlaylistCacheTask != null) {
                        mPlaylistCacheTask.cancel(true);
                    }
                    mPlaylistCacheTask = new PlaylistCacheTask();
                    // The task reads activity fields through this reference, so it has to be set
                    // before execute().
                    mPlaylistCacheTask.activity = Radio97936.this;
                    mPlaylistCacheTask.execute();
                }
                // The rows are redrawn even when no cache task runs, so now-playing markers still
                // update.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
	        } else if ("com.ixlevan.usaflorida.broadcast.POSITION_CHANGED".equals(action)) {
	            // SEEK_POSITION is a position in milliseconds and defaults to 0 when it is absent.
	            // mSeekBar is only looked up in resetProgress() and is cleared in onStop, so when
	            // it is null only the time text moves.
	            if (mSeekBar != null) {
	                final int seekPosition = intent.getIntExtra("com.ixlevan.usaflorida.extra.SEEK_POSITION", 0);
	                mSeekBar.setProgress(seekPosition);
	                setCurrentTimeText(getTimeText(seekPosition));
	            } else {
	                final int seekPosition = intent.getIntExtra("com.ixlevan.usaflorida.extra.SEEK_POSITION", 0);
	                setCurrentTimeText(getTimeText(seekPosition));
	            }
	        } else if ("com.ixlevan.usaflorida.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
	        	String s = intent.getStringExtra("com.ixlevan.usaflorida.extra.NOW_PLAYING_TEXT");
	        	// A missing or empty text falls back to the no_track string.
	        	if (s == null || s.length() == 0) {
	        		s = getString(R.string.no_track);
	        	}
	        	else if (mAudioService != null && mAudioService.getState() == AudioService.PlaybackState.Stopped) {
	        		// While the service is stopped, a real title is replaced by an empty string
	        		// unless the placeholder is already showing. This matches the Stopped handling
	        		// above.
	        		if (mStatusText != null && !mStatusText.equals(getString(R.string.no_track))) {
	                	s = "";
	                }
	        	}
	        	
	        	setTrackTitle(s);
	        } else if ("com.ixlevan.usaflorida.broadcast.TRACK_CHANGED".equals(action)) {
	        } else if ("com.ixlevan.usaflorida.broadcast.ERROR".equals(action)) {
	            // An ERROR broadcast shows its message in the title line. A missing message leaves
	            // the title unchanged.
	            final String errorMessage = intent.getStringExtra("com.ixlevan.usaflorida.extra.ERROR_MESSAGE");

	            if (errorMessage != null) {
	                setTrackTitle(errorMessage);
	            }
	        }
	    }
	}  // public class AudioServiceReceiver extends BroadcastReceiver

	public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            if ("com.ixlevan.usaflorida.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.ixlevan.usaflorida.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }  // public class SetRingtoneReceiver extends BroadcastReceiver
	
	/**
	 * Handles the results of the LOAD, EXPAND and SAVE requests sent to
	 * Radio97936_PlaylistManager. The new playlist is not carried in the intent; it is read from
	 * the manager's static getCurrentPlaylist() slot.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Computed before any branch runs because a successful load replaces mPlaylist, and
            // isSameAs() has to compare the service against the old playlist. It is also true when
            // the service holds no playlist at all, so the new one is handed straight to the
            // service.
            final boolean wasPlayingOurPlaylist = mAudioService != null
                    && (mAudioService.getPlaylist() == null || mAudioService.getPlaylist().isSameAs(mPlaylist));

            // After a load, the repeat mode is forced to OFF and the shuffle mode is taken from
            // getPlaylistMode(). Both replace whatever the stored playlist held.
            if ("com.ixlevan.usaflorida.Radio97936.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            	final Playlist.RepeatMode oldRepeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode oldShuffleMode = getPlaylistMode();
                final Playlist loadedPlaylist = Radio97936_PlaylistManager.getCurrentPlaylist();
                
                // A null result leaves mPlaylist and the list view untouched.
                if (loadedPlaylist != null) {
                    mPlaylist = loadedPlaylist;
                    mPlaylist.repeatMode = oldRepeatMode;
                    mPlaylist.shuffleMode = oldShuffleMode;
                    // syncServicePlaylist copies the service's current index and playback state
                    // into the loaded playlist when both hold the same tracks, and then hands the
                    // playlist to the service.
                    syncServicePlaylist(mPlaylist);
                    
                    refreshPlaylistView();
                    // Saving straight after the load writes the reapplied modes back to
                    // Radio97936_playlist.json through the manager.
                    savePlaylist();
                    
                    if (wasPlayingOurPlaylist) {
                    	mAudioService.setPlaylist(mPlaylist);
                    	mAudioService.playerType = 3;
                    }
                    
                    updateNowPlayingUi();
                    
                    // Brings back the blinking time display when the reloaded playlist is the one
                    // the service has paused.
                    if (mAudioService != null && isPlayingOurPlaylist() && mAudioService.getState() == AudioService.PlaybackState.Paused) {
                		startBlinking();
                	}
                } // if (loadedPlaylist != null)
            } else if ("com.ixlevan.usaflorida.Radio97936.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The manager reports that no playlist was loaded, so the playlist is rebuilt from
                // resources. That request ends in a PLAYLIST_EXPANDED broadcast or an ERROR
                // broadcast.
                expandPlaylist();
            } else if ("com.ixlevan.usaflorida.Radio97936.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            	// Applies the same modes as after a load but skips savePlaylist(), because
            	// expandPlaylist() already asked the manager to save through SAVE_AFTER_EXPANDING.
            	final Playlist.RepeatMode oldRepeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode oldShuffleMode = getPlaylistMode();
                final Playlist loadedPlaylist = Radio97936_PlaylistManager.getCurrentPlaylist();
                
                if (loadedPlaylist != null) {
                    mPlaylist = loadedPlaylist;
                    mPlaylist.repeatMode = oldRepeatMode;
                    mPlaylist.shuffleMode = oldShuffleMode;
                    syncServicePlaylist(mPlaylist);
                    
                    refreshPlaylistView();
                    
                    if (wasPlayingOurPlaylist) {
                    	mAudioService.setPlaylist(mPlaylist);
                    	mAudioService.playerType = 3;
                    }
                }
                // Stops the refresh spinner that expandPlaylist() started, even when the expanded
                // playlist is null.
                stopRefreshProgress();
            } else if ("com.ixlevan.usaflorida.Radio97936.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ixlevan.usaflorida.Radio97936.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS carries a PlaylistStatus name, and valueOf throws for names it does not
                // know. Only ERROR_EXPANDING changes the UI, by stopping the spinner.
                final String statusStr = intent.getStringExtra("com.ixlevan.usaflorida.PlaylistManager.extra.STATUS");

                if (statusStr != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusStr);

                    switch (status) {
                    case ERROR_EXPANDING:
                        stopRefreshProgress();
                        break;
                    default:
                        break;
                    }
                }
            }
        } // public void onReceive(final Context context, final Intent intent)
    }  // public class PlaylistManagerReceiver extends BroadcastReceiver

    private static boolean sShowProgressBars = true;
    /**
     * Shared by all instances. isParentReachable() queries it with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Set from the binder in onServiceConnected and cleared on disconnect and in onDestroy.
     * Broadcasts and clicks can arrive before binding completes, so every use is null-checked.
     */
    private AudioService mAudioService;
    private AudioCacheService mAudioCacheService;
    /**
     * mServiceBinding is set when bindService is requested and mServiceBound when the connection
     * arrives. onStart binds only when both are false and onStop unbinds when either is true,
     * which pairs each bind with one unbind.
     */
    private boolean mServiceBinding = false;
    private boolean mServiceBound = false;
    /**
     * Holds the return value of bindService, so it is true from the moment of the request, before
     * the connection callback runs.
     */
    private boolean mCacheBound;
    private android.support.v4.content.LocalBroadcastManager mBroadcastManager;
    private AudioServiceReceiver mAudioReceiver;
    private PlaylistManagerReceiver mPlaylistReceiver;
    private SetRingtoneReceiver mRingtoneReceiver;
    /**
     * Set when the activity is kept across a configuration change and cleared again in onPause.
     */
    private boolean mConfigChanging;
    private PlaylistCacheTask mPlaylistCacheTask;
    /**
     * True when the track resources have to be expanded through the playlist manager. It chooses
     * between loading and building in onCreate, saving in onStop and reloading in onRestart, and
     * it is kept across recreation in the saved state.
     */
    private boolean mPlaylistExpandable;
    /**
     * One-shot request to play track 0, made only on a fresh launch that did not come from the
     * notification. Whichever of onServiceConnected and refreshPlaylistView first runs with both a
     * playlist and a service consumes it.
     */
    private boolean mStartupAutoPlay;
    /**
     * Last text passed to setTrackTitle. It is kept even while the title view is missing and is
     * saved as StatusText.
     */
    private String mStatusText;
    /**
     * Stays -1 until onCreate sets it from StationNames.getDefaultId. Share actions use the
     * station name as a fallback text.
     */
    int stationId = -1;
    private int toolbarColor;
    boolean showingTrackInfo;
    /**
     * Together with pendingPermissionItem, this holds the context menu group (1 ringtone, 2
     * notification, 3 alarm) and the row that wait on a permission result. -1 means nothing is
     * pending, and both fields return to -1 after every outcome.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionItem = -1;
    private CacheLoadState cacheLoadState;
    /**
     * Read again from PodcastPreferences on each onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private View mTrackInfoView;
    private Toast mFeedbackToast = null;
    /**
     * applyToolbarColor replaces this starting value once the toolbar theme resolves, or when it
     * is passed an explicit colour.
     */
    private int mToolbarColor = -536870913;
    private int mSecondaryColor = -536870913;
    private boolean mRingtoneEnabled = false;
    private boolean mNotificationEnabled = false;
    private boolean mAlarmEnabled = false;
    private boolean mShareEnabled = true;
    private boolean mShowShareAction = true;
    private TextView mTrackTitleView;
    private TextView mCurrentTimeView;
    private SeekBar mSeekBar;
    private ImageButton mPlayButton;
    private ImageButton mPauseButton;
    private ImageButton mStopButton;
    private MenuItem mRefreshMenuItem;
    /**
     * Remembers a spinner request made before the options menu has created mRefreshMenuItem.
     * onCreateOptionsMenu applies it, and it survives recreation as StartProgressWhenActionReady.
     */
    private boolean mRefreshProgressPending;
    /**
     * The refresh menu item is kept only while this is true. Otherwise onCreateOptionsMenu removes
     * it.
     */
    private boolean mNeedRefreshAction;
    private boolean mBlinkState = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it can
     * touch dialogs and views.
     */
    private final Handler mHandler = new Handler();
    private int mDisplayRotation = -1;
    /**
     * Track index from the AutoPlayTrack launch extra, read only on a fresh start; -1 means none.
     * It takes precedence over mStartupAutoPlay and is reset to -1 once used.
     */
    private int mAutoPlayTrack = -1;
    
    /**
     * The data set managed by {@link #recyclerView}.
     */
    private Playlist mPlaylist;
    
    /**
     * Reconciles the activity's playlist with whatever the service already holds once the binding
     * completes, and then runs any pending auto-play.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName componentName, final IBinder iBinder) {
            mAudioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            mServiceBound = true;

            updateNowPlayingUi();
            // Repeats the blinking a Paused broadcast would have started, for a service that was
            // already paused on our playlist when this binding arrived.
            if (mAudioService != null && isPlayingOurPlaylist() && 
            		mAudioService.getState() == AudioService.PlaybackState.Paused) {
            	startBlinking();
            }
            
            if (mPlaylist != null && mAudioService != null) {
                final Playlist playingPlaylist = mAudioService.getPlaylist();
                
                // When the service holds the same tracks, its playlist instance is adopted, so the
                // current index and state are shared rather than copied.
                if (playingPlaylist != null && playingPlaylist.size() != 0) {
                    if (mPlaylist.isSameAs(playingPlaylist)) {
                        mPlaylist = playingPlaylist;
                        mAudioService.playerType = 3;
                        mAudioService.setAutoPlay(false);
                        
                        // The adapter switches to the adopted instance, so the rows show the
                        // service's current index.
                        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playingPlaylist);
                        }
                    }
                } else {
                    // A service with no playlist, or an empty one, gets ours, with auto-play
                    // turned off.
                    mAudioService.setPlaylist(mPlaylist);
                    mAudioService.playerType = 3;
                    mAudioService.setAutoPlay(false);
                }
                
                // An explicit AutoPlayTrack extra wins over startup auto-play. Both are one-shot
                // and are cleared here, so a later reconnect does not restart playback. Either
                // starts only when the service is stopped, or paused on some other playlist.
                final boolean fCanAutoPlay = mAudioService.isStopped() || (mAudioService.isPaused() && !mPlaylist.isSameAs(mAudioService.getPlaylist()));
                if (mAutoPlayTrack >= 0) {
	            	if (fCanAutoPlay)
	            		playTrack(mAutoPlayTrack);
	            	mAutoPlayTrack = -1;
	            	mStartupAutoPlay = false;
	            	return;
            	}
                
                if (mStartupAutoPlay) {
                	if (fCanAutoPlay)
                		playTrack(0);
                	mStartupAutoPlay = false;
                }
            }
        }

        // Android calls this only when the connection to the service is lost, not on
        // unbindService. mServiceBinding keeps its value, so onStop still unbinds.
        @Override
        public void onServiceDisconnected(final ComponentName componentName) {
            mServiceBound = false;
            mAudioService = null;
        }
    };
    
    /**
     * On connect, the cache service is pointed at audio_cache.dat and asked to load
     * Radio97936_cache.dat in the background. The adapter then receives the service so the rows
     * can show cache states.
     */
    private ServiceConnection mCacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName componentName, final IBinder iBinder) {
            mAudioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            mCacheBound = true;

            mAudioCacheService.setCurrentFile("audio_cache.dat");
            mAudioCacheService.loadInBackground("Radio97936_cache.dat");
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService(mAudioCacheService);
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName componentName) {
            // cacheLoadState is dropped together with the service. mCacheBound stays true, so
            // onStop still calls unbindService.
            cacheLoadState = null;
            mAudioCacheService = null;
        }
    };
    
    /**
     * Each tick switches the time text between visible and invisible and flips mBlinkState.
     * BlinkTimer sets the interval. A tick does nothing while mCurrentTimeView is null.
     */
    private BlinkTimer mBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (mCurrentTimeView != null) {
            	mCurrentTimeView.setVisibility(mBlinkState ? View.VISIBLE : View.INVISIBLE);
                mBlinkState = !mBlinkState;
            }
        }
    });
    
    /**
     * Polls the service position and posts itself again after 1000 ms, but only while the service
     * reports playing, so the loop ends by itself after a pause or stop. updateNowPlayingUi
     * removes any pending copy before posting, so only one chain runs.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (mAudioService != null) {
                if (mSeekBar != null) {
                    int currentProgress = mAudioService.getPosition();
                    
                    // getPosition() gives -1 when no position is known. The time text then shows
                    // 0:00, while the seek bar is still handed -1.
                    if (currentProgress != -1) {
                    	mSeekBar.setProgress(currentProgress);
                        setCurrentTimeText(getTimeText(currentProgress));
                    } else {
                        mSeekBar.setProgress(currentProgress);
                        setCurrentTimeText("0:00");
                    }
                    if (mAudioService.isPlaying()) {
                    	mSeekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {  // if mSeekBar != null
                    int currentProgress = mAudioService.getPosition();
                    
                    if (currentProgress != -1) {
                        setCurrentTimeText(getTimeText(currentProgress));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    
                    if (mAudioService.isPlaying()) { 
                    	mCurrentTimeView.postDelayed(progressRunnable, 1000);
                    }
                } // if mSeekBar != null
            }
        }
    };
    
    /**
     * Off the main thread, checks each playlist row's cache entry against the files on disk and
     * against the service's playback state. It returns Boolean true when any entry changed, and
     * only then does onPostExecute redraw the list.
     */
    final class PlaylistCacheTask extends AsyncTask {
    	Radio97936 activity;
    	
        @Override
        protected final Object doInBackground(Object[] params) {
            // Works on local copies of the fields, so the loop keeps its own playlist and services
            // even if the activity replaces them meanwhile.
            final Playlist playlist = activity.mPlaylist;
            final AudioCacheService cacheService = activity.mAudioCacheService;

            boolean changed = false;
            
            if (playlist != null && cacheService != null) {
                // Queued items are only downloaded when NetworkState allows downloads.
                final boolean fAllowDownload = NetworkState.isDownloadAllowed();
                
                final AudioService service = activity.mAudioService;
                if (service != null) {
	                final boolean fServiceHasOurPlaylist = playlist.isSameAs(service.getPlaylist());
	                // When the service plays some other playlist, rows are compared with
	                // AudioItem.empty() instead of the service's current item.
	                AudioItem pendingAudioItem = fServiceHasOurPlaylist ? service.getCurrentItem() : AudioItem.empty();
	                
	                final int count = playlist.size();
	                
	                // isCancelled() is checked for every item, so cancel(true) from a newer task
	                // or from onStop ends the loop early.
	                for (int i = 0; i < count && !isCancelled(); i++) {
	                    final AudioItem item = playlist.getItem(i);
	                    
	                    if (item != null) {
	                        final String fromUri = item.uri;
	                        final boolean fIsThisTheOne = item.isSameAs(pendingAudioItem);
	                        
	                        if (cacheService.isLoaded(fromUri)) {
	                            final CacheItem cacheItem = cacheService.getCacheItem(fromUri);
	                            
	                            // A pinned entry whose file has disappeared is unpinned with
	                            // setEntryFlag(false).
	                            if (cacheItem.pinned) {
	                                boolean fileExists = activity.isCachedFilePresent(cacheItem.fileName);
	                                
	                                if (!fileExists) {
	                                	cacheService.setEntryFlag(fromUri, false);
	                                    changed = true;
	                                }
	                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
	                                boolean fileExists = activity.isCachedFilePresent(cacheItem.fileName);

	                                if (fileExists) {
	                                	cacheService.setEntryFlag(fromUri, true);
	                                } else {
	                                	cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
	                                }
	                                
	                                changed = true;
	                            }
	                            
	                            final CacheItem.CacheState state = cacheItem.state;
	                            
	                            // Queued entries start downloading only for remote items that are
	                            // not live streams.
	                            if (fAllowDownload && state == CacheItem.CacheState.QUEUED) {
	                                if (item.isRemote() && !item.type.isLiveStream()) {
	                                	cacheService.download(item.uri);
	                                }
	                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
	                            	if (!fServiceHasOurPlaylist || !fIsThisTheOne) {
	                                	cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
	                                	changed = true;
	                                }
	                            }
	                        }  // if (hasEntry(fromUri))
	                        
	                        // The current item's status follows the service: STREAMING or PLAYING
	                        // while playing, PAUSED while paused. This also runs for an item that
	                        // has no cache entry.
	                        if (fServiceHasOurPlaylist && fIsThisTheOne) {
	                            if (service.isPlaying()) {
	                            	if (service.isStreaming()) {
	                            		cacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
	                            	} else {
	                            		cacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
	                            	}
	                            	changed = true;
	                            } else if (service.isPaused()) {
	                            	cacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
	                                changed = true;
	                            }
	                        }
	                    }  // if (item != null)
	                }  // for Playlist items
                } else {  // if (mAudioService == null)
	                // Without a bound AudioService only the file checks run, and play markers are
	                // left as they are.
	                final int count = playlist.size();
	                
	                for (int i = 0; i < count && !isCancelled(); i++) {
	                    final AudioItem item = playlist.getItem(i);
	                    
	                    if (item != null) {
	                        final String fromUri = item.uri;
	                        
	                        if (cacheService.isLoaded(fromUri)) {
	                        	final CacheItem cacheItem = cacheService.getCacheItem(fromUri);
	                        	
	                            if (cacheItem.pinned) {
	                                boolean fileExists = activity.isCachedFilePresent(cacheItem.fileName);
	                                
	                                if (!fileExists) {
	                                	cacheService.setEntryFlag(fromUri, false);
	                                    changed = true;
	                                }
	                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
	                                boolean fileExists = activity.isCachedFilePresent(cacheItem.fileName);

	                                if (fileExists) {
	                                	cacheService.setEntryFlag(fromUri, true);
	                                } else {
	                                	cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
	                                }
	                                changed = true;
	                            }
	                        }  // if (hasEntry(fromUri))
	                    }  // if (item != null)
	                }  // for Playlist items
                }  // if (mAudioService == null)
            }
            
            return changed;
        }
        
        @Override
        protected final void onCancelled() {
        }
        
        @Override
        protected final void onPostExecute(final Object result) {
            // doInBackground always returns a Boolean, so the cast holds. A cancelled task does
            // not redraw.
            final Boolean changed = (Boolean)result;
            
            if (!isCancelled() && changed && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    
    /**
     * Pause is shown only when fPlaying is true and the service is playing our playlist; otherwise
     * play is shown. The two buttons are never visible at the same time.
     */
    private void updatePlayPauseButtons(final boolean fPlaying) {
        final boolean fPlayingOurPlaylist = fPlaying && isPlayingOurPlaylist();
        
        if (mPlayButton == null) {
            mPlayButton = (ImageButton)findViewById(R.id.play);
        }
        if (mPlayButton != null) {
            if (fPlayingOurPlaylist) {
                mPlayButton.setVisibility(View.GONE);
            } else {
            	mPlayButton.setVisibility(View.VISIBLE);
            }
        }
        
        if (mPauseButton == null) {
            mPauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (mPauseButton != null) {
            if (fPlayingOurPlaylist) {
            	mPauseButton.setVisibility(View.VISIBLE);
            } else {
            	mPauseButton.setVisibility(View.GONE);
            }
        }
    }

	/**
	 * Callback when an item in a RecyclerView is clicked.
	 * @param position The position of the item that was clicked 
	 */
	@Override
    public void onItemClick(final int position) {
    	// Negative positions are ignored, for example RecyclerView.NO_POSITION, which is -1.
    	if (position < 0) {
    		return;
    	}
    	
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }
    
    /**
     * Builds the share text for an item. A title with extras becomes "Title (artist, year,
     * album)", leaving out empty parts; for example "Song", "A", "" and "C" give "Song (A,
     * C)". A linked item gets " " plus its URI appended. With no title the URI alone is used. A
     * non-empty result is wrapped in listening_to; an empty one is returned as it is.
     */
    private String getTrackDisplayText(final AudioItem item) {
        String msg = "";
            
        if (item != null) {
            final String recordingName = item.title;
            
            if (recordingName != null && recordingName.length() > 0) {
                final String artist = item.artist, year = item.year, album = item.album;
                boolean fArtist = artist != null && artist.length() > 0;
                boolean fYear = year != null && year.length() > 0;
                boolean fAlbum = album != null && album.length() > 0;
                
                msg = recordingName;
    
                if (fArtist || fYear || fAlbum) {
                    msg += " (";
                    
                    if (fArtist) {
                        msg += artist;
                        
                        if (fYear) {
                            msg += ", " + year;
                        }
                        
                        if (fAlbum) {
                            msg += ", " + album;
                        }
                    } else {
                        if (fYear) {
                            msg += year;
                        
                            if (fAlbum) {
                                msg += ", " + album;
                            }
                        } else {
                            if (fAlbum) {
                                msg += album;
                            }
                        }
                    }
                    
                    msg += ")";
                }  // if (fArtist || fYear || fAlbum)
                
                if (item.isRemote()) {
                    if (msg.length() > 0) {
                        msg += " ";
                    }
                    
                    msg +=  item.uri;
                }
            } else {  // if (recordingName != null && recordingName.length() > 0)
                final String uri = item.uri;
                
                if (uri != null && uri.length() > 0) {
                    msg = item.uri;
                }
            }  // if (recordingName != null && recordingName.length() > 0)
        }  // if (item != null)
            
        return msg.length() > 0 ? getString(R.string.listening_to, msg) : "";
    }

	/**
	 * Builds the row menu. column is the row index and becomes each entry's item id, and the group
	 * id tells onContextItemSelected which action was picked: 6 track info, 1 ringtone, 2
	 * notification, 3 alarm, 4 share.
	 */
	@Override
    public void onCreateItemContextMenu(final ContextMenu menu, final int column) {
        if (mPlaylist != null) {
            if (mPlaylist.isValidIndex(column)) {
                final AudioItem audioItem = mPlaylist.getItem(column);
                final String recordingName;
                
                // A null item gets the generic menu title and no track info entry, but the sound
                // and share entries are still added.
                if (audioItem != null) {
                    recordingName = audioItem.title;
                    
                    menu.setHeaderTitle(recordingName);
                    menu.add(6, column, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry appears only when hasTelephony() reports a phone radio.
                if (mRingtoneEnabled && hasTelephony()) {
                    menu.add(1, column, 0, R.string.audio_context_menu_ringtone);
                }
                if (mNotificationEnabled) {
                    menu.add(2, column, 0, R.string.audio_context_menu_notification_sound);
                }
                if (mAlarmEnabled) {
                    menu.add(3, column, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (mShareEnabled) {
                    menu.add(4, column, 0, R.string.audio_context_menu_share);
                }
            }  // if (mPlaylist.isValidIndex(column))
        } // if (mPlaylist != null)
    }
	
	/**
	 * Looks the view up on first use and keeps it. onStop does not clear this view, unlike the
	 * title view and the seek bar.
	 */
	private void setCurrentTimeText(final String timeStr) {
		if (mCurrentTimeView == null) {
			mCurrentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (mCurrentTimeView != null) {
			mCurrentTimeView.setText(timeStr);
		}
	}
	
	/**
	 * The position is in milliseconds, as returned by AudioService.getPosition() or carried in the
	 * SEEK_POSITION extra.
	 */
	private static String getTimeText(int positionInMilliseconds) {
		return TimeFormatter.format(positionInMilliseconds);
	}
	
	/**
	 * Sets the shuffle mode on mPlaylist and on the service's playlist, which may be a different
	 * object, and stores it as PLAYLIST_MODE. commit() writes synchronously. The toast only
	 * appears for a non-empty text, and the options menu passes null.
	 */
	private void setCurrentPlaylistMode(final Playlist.ShuffleMode newMode, final String confirmationText) {
		if (mPlaylist != null) {
			mPlaylist.shuffleMode = newMode;
		}
		
		Playlist servicePlaylist =  null;
        if (mAudioService != null) {
            servicePlaylist = mAudioService.getPlaylist();
        }
        if (servicePlaylist != null) {
        	servicePlaylist.shuffleMode = newMode;
        }
        
        final SharedPreferences sp = getAudioPreferences();
        if (sp != null) {
            final SharedPreferences.Editor edit = sp.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", newMode.name());
                edit.commit();
            }
        }
        
        if (confirmationText != null && confirmationText.length() > 0) {
        	showToast(confirmationText);
        }
	}
	
	/**
	 * Sends the repeat mode to the service, sets it on mPlaylist directly and stores it as
	 * REPEAT_MODE. A null confirmation text, as the options menu passes, shows no toast.
	 */
	private void setRepeatMode(final Playlist.RepeatMode newMode, final String confirmationText) {
		if (mAudioService != null) {
			mAudioService.setRepeatMode(newMode);
		}
		
		if (mPlaylist != null) {
			mPlaylist.repeatMode = newMode;
		}
        
        final SharedPreferences sp = getAudioPreferences();
        if (sp != null) {
            final SharedPreferences.Editor edit = sp.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", newMode.name());
                edit.commit();
            }
        }
        
        if (confirmationText != null && confirmationText.length() > 0) {
        	showToast(confirmationText);
        }
	}
	
    /**
     * Settings.System.canWrite exists from API 23 (M) on. Older versions make no runtime check
     * here and get true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }
    
    /**
     * A missing TelephonyManager counts as telephony being present. Only PHONE_TYPE_NONE gives
     * false.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    
    /**
     * Returns false for a null or empty name or an unbound cache service; otherwise it checks
     * whether the file at getLocalPath exists. PlaylistCacheTask calls this from its worker
     * thread.
     */
    private boolean isCachedFilePresent(final String fileName) {
        return mAudioCacheService != null && fileName != null && fileName.length() > 0
                && new File(mAudioCacheService.getLocalPath(fileName)).exists();
    }
    
    /**
     * One Toast is reused, so repeated feedback replaces the text of the same toast instead of
     * queueing new ones.
     */
    private void showToast(final String s) {
    	if (s != null && s.length() > 0) {
    		if (mFeedbackToast == null) {
    			mFeedbackToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    		}
    		if (mFeedbackToast != null) {
                mFeedbackToast.setText(s);
    			mFeedbackToast.show();
    		}
    	}
    }
    
    private void startBlinking() {
        if (mBlinker != null) {
            mBlinker.start();
        }
    }
    
    /**
     * Restores visibility because the blinker may stop on an invisible tick. Nothing happens until
     * the time view has been looked up.
     */
    private void stopBlinking() {
        if (mBlinker != null && mCurrentTimeView != null) {
            mBlinker.stop();
            mCurrentTimeView.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Looks up the seek bar on first use, because onStop clears it, and returns both the bar and
     * the time text to zero.
     */
    private void resetProgress() {
        if (mSeekBar == null) {
            mSeekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (mSeekBar != null) {
            mSeekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }
    
    /**
     * A colour of -1 means take the toolbar theme's text colour; any other value is used as given.
     * The secondary colour becomes the theme's accent colour, with mToolbarColor as its fallback.
     * The play, pause and stop icons and the title and time texts are then tinted with
     * mToolbarColor.
     */
    private void applyToolbarColor(int color) {
    	if (color == -1) {
    		color = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme); 
            // If the theme attribute does not resolve, mToolbarColor keeps its previous value.
            if (color != 0) {
            	color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, color));
            	mToolbarColor = color;
            }
    	}
    	else {
            mToolbarColor = color;
    	}
    	
        // image colors
        
        mSecondaryColor = mToolbarColor;
        
        int themeResourceId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResourceId != 0) {
            mSecondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResourceId), mToolbarColor);
        }
        
		final ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
        	// SRC_IN keeps the icon's shape and replaces its colour with the given one.
        	playView.setColorFilter(mToolbarColor, PorterDuff.Mode.SRC_IN);
        }
		final ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
        	pauseView.setColorFilter(mToolbarColor, PorterDuff.Mode.SRC_IN);
        }
		
		final TextView trackView = (TextView)findViewById(R.id.track_title);
        if (trackView != null) {
        	trackView.setTextColor(mToolbarColor);
        }
		final TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null) {
        	timeView.setTextColor(mToolbarColor);
        }
        
		final ImageView stopView = (ImageView)findViewById(R.id.stop);
        if (stopView != null) {
        	stopView.setColorFilter(mToolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

	/**
	 * Checks storage, playlist, index and item type, then hands the item, the playlist folder and
	 * the RingtoneManager type to SetRingtoneService. Each failed check shows its own long toast
	 * instead. The outcome arrives later as a SetRingtoneService broadcast.
	 */
	private void setRingtoneOrSound(final int currentTrackIndex, final int ringtoneType) {
        if (isExternalStorageMounted()) {
            final Playlist playlist = mPlaylist;
            
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(currentTrackIndex) ? playlist.getItem(currentTrackIndex) : null;
                
                if (item != null) {
                    // A live stream has no file that could be set as a sound.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, 
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        // A ringtone is refused without telephony, while notification and alarm
                        // sounds are still allowed.
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            final Intent intent = new Intent(this, SetRingtoneService.class);
                            
                            intent.putExtra("com.ixlevan.usaflorida.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.ixlevan.usaflorida.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.ixlevan.usaflorida.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }  // if (item != null)
            } else {  // if (playlist != null)
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }  // if (playlist != null)
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, 
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Accepts only the three RingtoneManager types used in this class. Any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(final int type) {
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
        return getString(resId);
    }
	
    /**
     * A named preferences file for the shuffle and repeat modes, separate from the
     * getPreferences() file that holds the list position.
     */
    private SharedPreferences getAudioPreferences() {
        return this.getSharedPreferences("com.ixlevan.usaflorida.AudioActivity", MODE_PRIVATE);
    }
    
    /**
     * Starts from SEQUENTIAL and returns it. The fallback to the playlist's or the service's mode
     * is entered only when that starting value is null.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        
        if (shuffleMode == null) {
            if (mPlaylist != null) {
            	shuffleMode = mPlaylist.shuffleMode;
            } else if (mAudioService != null) {
                shuffleMode = mAudioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        
        return shuffleMode;
    }
    
    /**
     * Scrolls to the row saved by saveListPosition, or to row 0 when nothing was saved.
     */
    private void restoreListPosition() {
        final SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
        
        if (sp != null) {
            final int listIndex = sp.getInt("listIndex", 0);
        
            if (layoutManager != null) {
            	layoutManager.scrollToPosition(listIndex);
            }
        }
    }
    
    /**
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, and that is
     * stored as 0. The playlist's playback state and current index are written in the same commit.
     */
    private void saveListPosition() {
    	if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            
            if (listIndex == -1) {
                listIndex = 0;
            }
    		
            final SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
            
            if (sp != null) {
                final SharedPreferences.Editor edit = sp.edit();
                
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);
                    
                    if (mPlaylist != null) {
                        edit.putString("playerState", mPlaylist.playbackState.name());
                        edit.putInt("currentTrack", mPlaylist.getCurrentIndex());
                    }
                    edit.commit();
                } // if (edit != null)
            } // if (sp != null)
    	} // if (layoutManager != null)
    }
    
    private boolean isPlayingOurPlaylist() {
        // isSameAs() compares contents rather than identity, so a reloaded copy of the same
        // playlist still counts as ours.
        return mAudioService != null && mPlaylist != null && mPlaylist.isSameAs(mAudioService.getPlaylist());
    }
    
    /**
     * Prepares playlist to replace the service's playlist without losing its place. If the service
     * holds a different object with the same tracks, the current index is carried over: the
     * service playlist's own index if it still points at the service's current item, else that
     * item's position found by identity and then by URI. Example: index 4 matches the current
     * item, so setCurrentIndex(4).
     */
    private void syncServicePlaylist(final Playlist playlist) {
        if (mAudioService != null && playlist != null) {
            final Playlist playingPlaylist = mAudioService.getPlaylist();
            
            if (playingPlaylist != null) {
                // The same object needs no index transfer. A different object with other tracks
                // returns at once, so the service keeps its own playlist.
                if (!playingPlaylist.equals(mPlaylist)) {
                    if (!playingPlaylist.isSameAs(playlist)) {
                        return;
                    }
                    
                    int currentTrackIndex = playingPlaylist.getCurrentIndex();
                    if (currentTrackIndex == -1 || !AudioItem.areSame(playingPlaylist.getItem(currentTrackIndex), mAudioService.getCurrentItem())) {
                        final AudioItem audioItem = mAudioService.getCurrentItem();
                        
                        if (audioItem != null) {
                            currentTrackIndex = playlist.indexOf(audioItem);
                            
                            if (currentTrackIndex == -1) {
                                currentTrackIndex = playlist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            currentTrackIndex = -1;
                        }
                    }
                    
                    if (playlist.isValidIndex(currentTrackIndex)) {
                        playlist.setCurrentIndex(currentTrackIndex);
                    }
                }
                
                // The playback state is copied even when the service's playlist is the very same
                // object.
                playlist.playbackState = mAudioService.getState();
            }  // if (playingPlaylist != null)
            
            mAudioService.setPlaylist(playlist);
            mAudioService.playerType = 3;
        }
    }
    
    /**
     * The manager reads the playlist from its static setCurrentPlaylist slot, so that slot has to
     * be filled before startService. The intent only carries the file name.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.ixlevan.usaflorida.Radio97936.PlaylistManager.action.SAVE", null, this, Radio97936_PlaylistManager.class);

        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", "Radio97936_playlist.json");
        Radio97936_PlaylistManager.setCurrentPlaylist(mPlaylist);
        
        startService(intent);
    }

    /**
     * maxAge is in milliseconds. onCreate passes 0 when fForce is set and otherwise 86400000,
     * which is 24 × 60 × 60 × 1000, one day. The answer comes as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge) {
        final Intent intent = new Intent("com.ixlevan.usaflorida.Radio97936.PlaylistManager.action.LOAD", null, this, Radio97936_PlaylistManager.class);

        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", "Radio97936_playlist.json");
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        
        startService(intent);
    }
    
    /**
     * Text for the track info dialog, id 2. fillTrackInfo fills these fields, onPrepareDialog
     * reads them, and the saved state carries them across recreation.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    int trackInfoScrollY;
    /**
     * The item whose info is being fetched while the progress dialog, id 3, is showing. It is
     * saved as GettingTrackInfo, so after recreation onPrepareDialog can start the fetch again.
     */
    AudioItem pendingItem;
    /**
     * volatile, so a write from any thread is visible to the reads onPrepareDialog makes on the
     * main thread. An item whose URI equals this value gets empty info without a fetch.
     */
    volatile String lastBadUrl;
	/**
	 * The running metadata task, kept so that cancelling the progress dialog, or onDestroy, can
	 * cancel it.
	 */
	TrackInfoTask infoTask;
    
    /**
     * True only for a non-null value that differs from lastBadUrl; callers pass the item
     * URI.
     */
    private boolean isNewTrackInfoHtml(final String url) {
        boolean fLoading = false;
        
        if (url != null && !url.equals(lastBadUrl)) {
            fLoading = true;
        }
        
        return fLoading;
    }
    
    /**
     * Called with a fetch result. infoTask and pendingItem are cleared at once, so a later save
     * does not restart the fetch. The dialog work is posted to mHandler so it runs on the main
     * thread: close the progress dialog, fill the fields, show dialog 2.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo) {
    	infoTask = null;
    	pendingItem = null;
    	Handler handler = mHandler;
    	
    	if (handler != null) {
        	handler.post(new Runnable() {
            	@Override
            	public void run() {
            		// removeDialog destroys the managed progress dialog rather than hiding it, so
            		// the next fetch gets a new one.
            		removeDialog(3);
            		
            		fillTrackInfo(audioItem, trackInfo);
                	// New info starts scrolled to the top. onSaveInstanceState updates the scroll
                	// only while the dialog is showing.
                	trackInfoScrollY = 0;
                	
            		showingTrackInfo = true;
            		showDialog(2);
            		
                	isNewTrackInfoHtml(audioItem.uri);
            	}
            });
    	}
    }
    
    /**
     * With no info, only the item title is used and the status block stays empty. Otherwise the
     * song title follows the item title after a blank line, and trackInfoShoutcast lists online
     * state, listeners, peak, maximum and bitrate, one per line. Artist, album and year are set
     * empty, so their rows are hidden in the dialog.
     */
    private void fillTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo) {
		String shoutcastInfo = "";
    	
    	// Compared by reference, so only the object returned by TrackInfo2.empty() counts as empty
    	// here.
    	if (trackInfo == null || trackInfo == TrackInfo2.empty()) {
    		trackInfoTitle = audioItem.title;
		} else {
    		final String lineEnd = System.getProperty("line.separator");
    		
    		trackInfoTitle = trackInfo.getSongTitle().length() > 0 ? audioItem.title + lineEnd +
    				lineEnd + trackInfo.getSongTitle() : audioItem.title;
    		
    		shoutcastInfo += getString(trackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + 
    			lineEnd + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) +
    			lineEnd + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) +
    			lineEnd + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) +
    			lineEnd + getString(R.string.metadata_bitrate, trackInfo.bitrate);
    	}

    	trackInfoShoutcast = shoutcastInfo;
    	trackInfoArtist = "";
    	trackInfoAlbum = "";
    	trackInfoYear = "";
    	trackInfoDescription = audioItem.description;
    }
    
    /**
     * Both buttons share one listener, which tells them apart by its which argument. Back or a
     * touch outside the dialog goes to cancelListener instead.
     */
    private void showConfirmDialog(final String s, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        (new android.support.v7.app.AlertDialog.Builder(this))
                .setMessage(s)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

	/**
	 * Dispatches the control bar buttons by view id.
	 */
	@Override
	public void onClick(final View v) {
		if (v != null) {
			final int id = v.getId();
			
			if (id == R.id.play) {
			    // Play first hands mPlaylist to the service and then starts at the playlist's
			    // current index, or at 0 when there is no playlist.
			    if (mAudioService != null) {
			        mAudioService.setPlaylist(mPlaylist);
	                mAudioService.playerType = 3;
	                
					final Intent intent = new Intent(mAudioService.getPlayAction(), null, this, mAudioService.getClass());
					intent.putExtra("com.ixlevan.usaflorida.extra.TRACK_INDEX", mPlaylist != null ? mPlaylist.getCurrentIndex() : 0);
					intent.putExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 3);
		        	startService(intent);
		        	
		        	getAnalyticsEventName();
		        	getActivityTitleForAnalytics();
			    }
			} else if (id == R.id.pause) {
				// Pause and stop are plain service actions, so they act on whatever the service is
				// playing, even another playlist.
				if (mAudioService != null) {
					final Intent intent = new Intent(mAudioService.getPauseAction(), null, this, mAudioService.getClass());
		        	startService(intent);
			    }
			} else if (id == R.id.stop) {
				if (mAudioService != null) {
					final Intent intent = new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass());
		        	startService(intent);
			    }
			} else if (id == R.id.prev) {
                // While our playlist plays, previous and next go to the service. Otherwise only
                // the local current index moves and the list is redrawn, and no playback starts.
                if (isPlayingOurPlaylist()) {
                    final Intent intent = new Intent(mAudioService.getPreviousAction(), null, this, mAudioService.getClass());
                    startService(intent);
                } else {
                    if (mPlaylist != null) {
                        mPlaylist.previous();
                        
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingOurPlaylist()) {
                    final Intent intent = new Intent(mAudioService.getNextAction(), null, this, mAudioService.getClass());
                    startService(intent);
                } else {
                    if (mPlaylist != null) {
                        mPlaylist.next(Playlist.AdvanceReason.MANUAL);
                        
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Switches between SEQUENTIAL and SHUFFLE. Any mode other than SEQUENTIAL switches
                // to SEQUENTIAL.
                if ((mPlaylist != null ? mPlaylist.shuffleMode : getPlaylistMode()) == Playlist.ShuffleMode.SEQUENTIAL) {
                	setCurrentPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                	setCurrentPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            	}
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, with a toast at
                // each step. Without a playlist the cycle starts from OFF.
                Playlist.RepeatMode repeatMode = mPlaylist != null ? mPlaylist.repeatMode : Playlist.RepeatMode.OFF;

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
                default:
                    break;
                }
            }
		}
	}
	
	/**
	 * Stores the pending request, then offers the system screen that manages write settings for
	 * this package. The result comes back to onActivityResult with request code 50, which retries
	 * setRingtoneWithPermission. Declining or cancelling clears the pending request.
	 */
	private void showWriteSettingsDialog(int type, int itemIndex) {
        pendingPermissionType = type;
        pendingPermissionItem = itemIndex;
        
        showConfirmDialog(getString(R.string.write_settings_permission_request), 
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case Dialog.BUTTON_POSITIVE:
                            final Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.ixlevan.usaflorida"));
                            startActivityForResult(intent, 50);
                            break;
                        case Dialog.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionType = -1;
                            pendingPermissionItem = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                    }
                });
    }
	
	/**
	 * The second gate, after WRITE_SETTINGS, checks WRITE_EXTERNAL_STORAGE. When that is missing,
	 * the type (1, 2 or 3) becomes the permission request code, so onRequestPermissionsResult can
	 * map it back to a sound type. When it is granted, the sound is set at once.
	 */
	private void setRingtoneWithPermission(final int type, final int itemIndex) {
	    pendingPermissionType = type;
        pendingPermissionItem = itemIndex;
        
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // shouldShowRequestPermissionRationale is true after an earlier denial, so an
            // explanation dialog comes before the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), 
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                case Dialog.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Radio97936.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
                                        pendingPermissionType);
                                    break;
                                case Dialog.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionType = -1;
                                    pendingPermissionItem = -1;
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // menu groups 1..3 map to ringtone, notification and alarm types
            switch (type) {
            case 1:
            	setRingtoneOrSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneOrSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneOrSound(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }
            pendingPermissionType = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * The item id is the row index set in onCreateItemContextMenu, and the group id is the action.
     * An id of -1 and unknown groups go to the superclass. Each handled group returns true, even
     * when its feature flag is off and nothing happens.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        String message = "";
        int resId = -1;
        Intent intent = null;
        final int column = item.getItemId();
        
        if (column == -1) {
            return super.onContextItemSelected(item);
        }
        
        final int groupId = item.getGroupId();
        
        // Stores the item and opens dialog 3. onPrepareDialog then starts the metadata fetch for
        // pendingItem.
        if (groupId == 6) {  // track info
            final Playlist playlist = mPlaylist;
            
            if (playlist != null) {
                final AudioItem selectedItem = playlist.getItem(column);
                
                if (selectedItem != null) {
    				this.pendingItem = selectedItem;
                    
                    showDialog(3);
                }
            }
            return true;
        }
        
        switch (groupId) {
        // Each sound type first needs WRITE_SETTINGS, checked from API 23 on, and then storage
        // permission.
        case 1:  // ringtone
            if (mRingtoneEnabled) {
                if (canWriteSettings()) {
                    setRingtoneWithPermission(1, column);
                } else {
                    showWriteSettingsDialog(1, column);
                }
            }
            break;
        case 2:  // notification sound
            if (mNotificationEnabled) {
                if (canWriteSettings()) {
                    setRingtoneWithPermission(2, column);
                } else {
                    showWriteSettingsDialog(2, column);
                }
            }
            break;
        case 3:  // alarm sound
            if (mAlarmEnabled) {
                if (canWriteSettings()) {
                    setRingtoneWithPermission(3, column);
                } else {
                    showWriteSettingsDialog(3, column);
                }
            }
            break;
        case 4:  // share
            if (mShareEnabled) {
                if (mPlaylist != null) {
                    final AudioItem selectedItem = mPlaylist.getItem(column);
                    if (selectedItem != null) {
                        message = getTrackDisplayText(selectedItem);
                        if (message.length() == 0) {
                            // An item with neither a title nor a URI gives an empty text, so the
                            // station name is shared instead.
                            message = getString(R.string.listening_to, StationNames.getName(this, stationId));
                        }
                        intent = new Intent(android.content.Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                    } else {
                        resId = R.string.error_could_not_get_selected_item;
                        Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                    }
                } else {
                    resId = R.string.error_no_playlist;
                    Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                }
                
                if (intent != null) {
                    startActivity(intent);
                }
            }
            break;
        // Builds a PendingIntent that plays this row with PLAYER_TYPE 3 and passes it to the cache
        // download as the autoplay intent. A second PendingIntent, for loading the saved playlist,
        // travels inside it. Each one gets its own IdGenerator request code.
        case 11:  // download, then play
            if (mPlaylist != null) {
                final AudioItem selectedItem = mPlaylist.getItem(column);
                if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
                    final int intentId = IdGenerator.next();
                    final Playlist playlist = mPlaylist;
                    final String title = selectedItem.title;
                    final Intent playIntent = new Intent("com.ixlevan.usaflorida.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.ixlevan.usaflorida.extra.TRACK_INDEX", column);
                    playIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 3);
                    if (playlist != null) {
                        playIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYLIST_ID", playlist.id);
                    }
                    playIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYLIST_MANAGER_PREFIX", Radio97936_PlaylistManager.getActionPrefix());

                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.ixlevan.usaflorida.extra.TITLE", title);
                    }
                    
                    final Intent loadIntent = Radio97936_PlaylistManager.createLoadIntent(this, "Radio97936_playlist.json");
                    playIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                    
                    final PendingIntent pendingIntent = PendingIntent.getService(this, intentId, playIntent, 0);
                    
                    if (pendingIntent != null) {
                        // A bound cache service is called directly. Otherwise a DOWNLOAD intent
                        // with the same URI and PendingIntent starts the service.
                        if (mAudioCacheService != null) {
                        	mAudioCacheService.startDownload(selectedItem.uri, false, true, pendingIntent);
                        } else {
                            intent = new Intent("com.ixlevan.usaflorida.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlevan.usaflorida.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.ixlevan.usaflorida.extra.AUTOPLAY", true);
                            intent.putExtra("com.ixlevan.usaflorida.extra.AUTOPLAY_INTENT", pendingIntent);
                            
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
        // Like group 11, this downloads only remote items that are not live streams, but without
        // autoplay.
        case 12:  // download
            if (mPlaylist != null) {
                final AudioItem selectedItem = mPlaylist.getItem(column);
                if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
                    if (mAudioCacheService == null) {
                        intent = new Intent("com.ixlevan.usaflorida.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.ixlevan.usaflorida.extra.FROM_URI", selectedItem.uri);
                        intent.putExtra("com.ixlevan.usaflorida.extra.AUTOPLAY", false);
                        startService(intent);
                    } else {
                    	mAudioCacheService.download(selectedItem.uri);
                    }
                }
            }
            break;
        // Cancelling needs a bound cache service. Without one, nothing happens.
        case 13:  // cancel download
            if (mPlaylist != null && mAudioCacheService != null) {
                final AudioItem selectedItem = mPlaylist.getItem(column);
                if (selectedItem != null) {
                	mAudioCacheService.cancelDownload(selectedItem.uri);
                }
            }
            break;
        case 14:
        case 15:  // play
            playTrack(column);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            break;
        // Pause and stop from a row act only when that row is the current track of the playlist
        // the service is playing.
        case 16:  // pause
            if (mAudioService != null && mPlaylist != null
                    && mPlaylist.isSameAs(mAudioService.getPlaylist()) && mPlaylist.isCurrentIndex(column)) {
                mAudioService.playerType = 3;
                mAudioService.setAutoPlay(false);
                intent = new Intent(mAudioService.getPauseAction(), null, this, mAudioService.getClass());
                startService(intent);
            }
            break;
        case 17:  // stop
            if (mAudioService != null && mPlaylist != null
                    && mPlaylist.isSameAs(mAudioService.getPlaylist()) && mPlaylist.isCurrentIndex(column)) {
                mAudioService.playerType = 3;
                mAudioService.setAutoPlay(false);
                intent = new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass());
                startService(intent);
            }
            break;
        // When this row is the service's current track, the service is reset. Whenever the cache
        // service is bound, the row's cached int is set to 0, and the list is redrawn if anything
        // changed.
        case 18:  // stop and reset cached position
            if (mAudioService != null && mPlaylist != null) {
                boolean changed = false;
                
                if (mPlaylist.isSameAs(mAudioService.getPlaylist()) && mPlaylist.isCurrentIndex(column)) {
                    mAudioService.playerType = 3;
                    mAudioService.setAutoPlay(false);
                    mAudioService.reset();
                    
                    if (mAudioCacheService != null) {
                    	mAudioCacheService.setEntryInt(mPlaylist.getUri(column), 0);
                    }
                    changed = true;
                } else if (mAudioCacheService != null) {
                	mAudioCacheService.setEntryInt(mPlaylist.getUri(column), 0);
                	changed = true;
                }
                
                if (changed) {
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        // Deletes the row's cache entry, directly on a bound cache service or through a DELETE
        // intent that starts it.
        case 19:  // delete
            if (mPlaylist != null) {
                final AudioItem selectedItem = mPlaylist.getItem(column);
                if (selectedItem != null) {
                    if (mAudioCacheService == null) {
                        intent = new Intent("com.ixlevan.usaflorida.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.ixlevan.usaflorida.extra.FROM_URI", selectedItem.uri);
                        startService(intent);
                    } else {
                    	mAudioCacheService.deleteEntry(selectedItem.uri);
                    }
                }
            }
            break;
        default:
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Request 50 is the write-settings screen opened by showWriteSettingsDialog. If the permission
     * is now granted and a request is pending, the flow continues with the storage check;
     * otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionItem != -1) {
                	setRingtoneWithPermission(pendingPermissionType, pendingPermissionItem);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
            }
        }
    	
    	super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * Expanding the refresh item's action view shows the progress. Before the menu exists, the
     * request is remembered in mRefreshProgressPending instead.
     */
    private void startRefreshProgress() {
        if (mRefreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(mRefreshMenuItem);
            mRefreshProgressPending = false;
        } else {
        	mRefreshProgressPending = true;
        }
    }
    
    /**
     * Clears the deferred flag as well, so a menu built later does not start the spinner again.
     */
    private void stopRefreshProgress() {
        if (mRefreshMenuItem != null) {
        	android.support.v4.view.MenuItemCompat.collapseActionView(mRefreshMenuItem);
        }
        mRefreshProgressPending = false;
    }
    
    /**
     * Asks the playlist manager to rebuild the playlist from the four track resource arrays and to
     * save it afterwards. A template with path, source, shuffle mode, repeat OFF and owner class
     * goes into the manager's static slot first. A PLAYLIST_EXPANDED broadcast or an ERROR with
     * ERROR_EXPANDING reports completion, and both stop the spinner started here.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.ixlevan.usaflorida.Radio97936.PlaylistManager.action.EXPAND", 
                null, getApplicationContext(), Radio97936_PlaylistManager.class);

        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        
        playlistExpander.path = "Radio97936/radio_playlist_21";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getPlaylistMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.ownerClassName = this.getClass().getName();
        
        Radio97936_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILES_RES_ID", R.array.Radio97936_track_files);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio97936_track_titles);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio97936_track_descriptions);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio97936_track_types);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", "Radio97936_playlist.json");
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        
        startService(intent);
        startRefreshProgress();
    }
	
	/**
	 * Acts only while the service plays our playlist. The title is taken from the service only
	 * when mTrackTitleView is null, which playTrack and onStop arrange. The time text gets the
	 * current position, and the progress loop restarts while the service plays.
	 */
	private void updateNowPlayingUi() {
		// this is to sync up the UI with what the player is playing
		//
		if (mAudioService != null && isPlayingOurPlaylist()) {
			if (mAudioService.hasTrack()) {
				if (mTrackTitleView == null) {
					setTrackTitle(mAudioService.getNowPlayingText());
				}
				
				int initialTime = mAudioService.getPosition();
				setCurrentTimeText(initialTime != -1 ? TimeFormatter.format(initialTime) : "0:00");
				
				if (mAudioService.isPlaying()) {
					if (mCurrentTimeView != null) {
						mCurrentTimeView.removeCallbacks(progressRunnable);
						mCurrentTimeView.postDelayed(progressRunnable, 1000);
					}
				}
			} else {  // if (mAudioService.hasTrack())
				setCurrentTimeText("0:00");
			}
						
			updatePlayPauseButtons(mAudioService.isPlaying());
		}
	}

	/**
	 * Creates the adapter on first use and otherwise gives it mPlaylist, then restores the scroll
	 * position. With the service already bound, it also consumes a pending auto-play; if the
	 * service is not bound yet, onServiceConnected consumes it later.
	 */
	private void refreshPlaylistView() {
        final RecyclerView recycler = recyclerView;
        if (recycler == null) {
            return;
        }
        
        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new PlaylistAdapter(this, this, this, mPlaylist, R.layout.audio_list_row_radio97936));
            ((PlaylistAdapter) recycler.getAdapter()).setCacheService(mAudioCacheService);
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(mPlaylist);
            }
        }
        restoreListPosition();
        
        if (mPlaylist != null && mAudioService != null) {
        	// Uses the same rule as onServiceConnected: start only when the service is stopped, or
        	// paused on another playlist.
        	if (mAutoPlayTrack >= 0) {
        		final boolean fPlayingOurPlaylist = mPlaylist.isSameAs(mAudioService.getPlaylist());
        		
				if (mAudioService.isStopped() || (mAudioService.isPaused() && !fPlayingOurPlaylist)) {
            		playTrack(mAutoPlayTrack);
            	}
            	mAutoPlayTrack = -1;
        	}
        	else if (mStartupAutoPlay) {
				final boolean fPlayingOurPlaylist = mPlaylist.isSameAs(mAudioService.getPlaylist());
				
				if (mAudioService.isStopped() || (mAudioService.isPaused() && !fPlayingOurPlaylist)) {
            		playTrack(0);
            	}
        	} else {
        		return;
        	}
			mStartupAutoPlay = false;
        }
	}
	
	/**
	 * Moves the playlist's current index first, so the service starts at the right item after
	 * setPlaylist. The PLAY intent is sent with startService, so playback can go on after
	 * unbinding. If the service is not bound yet, the same intent is used to bind, and the UI
	 * updates when the connection arrives.
	 */
	private void playTrack(final int position) {
		if (mPlaylist != null) {
			mPlaylist.setCurrentIndex(position);
		}
		
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        
        if (adapter != null) {
        	// A null item or an unbound service means nothing is started, although the current
        	// index has already moved.
        	audioItem = (AudioItem)adapter.getItem(position);
        }
        if (audioItem != null && mAudioService != null) {
            mAudioService.setPlaylist(mPlaylist);
            mAudioService.playerType = 3;
            mAudioService.setAutoPlay(false);
            
    		final Intent intent = new Intent(mAudioService.getPlayAction(), null, this, mAudioService.getClass());
        	intent.putExtra("com.ixlevan.usaflorida.extra.TRACK_INDEX", position);
        	startService(intent);
        	
        	// Clearing the cached view makes updateNowPlayingUi take the title from the service
        	// again.
        	mTrackTitleView = null;
        	if (!mServiceBound) {
            	mServiceBinding = true;
            	bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
            	return;
        	}
        	updateNowPlayingUi();
        }
	}
	
	/**
	 * Stores the text in mStatusText even when no title view exists, so it can still be saved and
	 * restored.
	 */
	private void setTrackTitle(final String title) {
		mStatusText = title;
		if (mTrackTitleView == null) {
			mTrackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (mTrackTitleView != null) {
			mTrackTitleView.setText(title);
		}
	}
	
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio97936_activity_title);
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Lower-casing "Radio" and adding "_event" gives "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Marks that the activity is being kept across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
    	mConfigChanging = true;
    	
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Sets up the controls and the list, restores dialog and status state, decides on auto-play,
     * and then either builds the playlist at once or asks the manager to load it.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        
        setToolbarTitle(R.string.Radio97936_activity_title);
        
        final ViewStub audioStub = (ViewStub)findViewById(R.id.music_controls);
        
        if (audioStub != null) {
           	audioStub.setLayoutResource(R.layout.radio_controls);
           	// View.NO_ID lets the inflated layout keep its own root id instead of taking a new one
           	// from the stub.
           	audioStub.setInflatedId(View.NO_ID);
            View root = audioStub.inflate();
            
            if (root == null) {
            	audioStub.setVisibility(View.GONE);
            }
        } // if (audioStub != null)
        
        if (mPlayButton == null) {
            mPlayButton = ((ImageButton)findViewById(R.id.play));
        }
        if (mPlayButton != null) {
            mPlayButton.setOnClickListener(this);
        }
        
        if (mPauseButton == null) {
            mPauseButton = ((ImageButton)findViewById(R.id.pause));
        }
        if (mPauseButton != null) {
            mPauseButton.setOnClickListener(this);
        }
        
		if (mStopButton == null) {
			mStopButton = ((ImageButton)findViewById(R.id.stop));
		}
		if (mStopButton != null) {
			mStopButton.setOnClickListener(this);
		}
		
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1) {
            stationId = StationNames.getDefaultId(this);
        }
        
        boolean fMaybeShowDescription = false;
    	
        if (savedInstanceState != null) {
        	// fMaybeShowDescription records that a track info dialog was showing or a fetch was
        	// running, which later forces a load with max age 0.
        	fMaybeShowDescription = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        	lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
            	fMaybeShowDescription = true;
        	}
        	
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            mStatusText = savedInstanceState.getString("StatusText");
            if (mStatusText != null) {
            	setTrackTitle(mStatusText);
            }
            mRefreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            mNeedRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            mPlaylistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        boolean fResume = false;
        final Intent intent = getIntent();
        if (intent != null) {
        	// AutoPlayTrack is honoured only on a fresh start, so recreating the activity does not
        	// play the track again.
        	mAutoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
        	fResume = intent.getBooleanExtra("fromNotification", false);
        }
        // Startup auto-play is off after recreation and when the screen was opened from the
        // notification.
        mStartupAutoPlay = savedInstanceState == null && !fResume;
        
        // While the manager is busy loading or expanding, its broadcast will deliver the playlist,
        // so only the flags and the spinner are set in the else branch.
        if (!Radio97936_PlaylistManager.isLoadingOrExpanding(this)) {
            mPlaylistExpandable = Playlist.isExpandable(this, R.array.Radio97936_track_types, R.array.Radio97936_track_files);
            
            // A playlist that needs no expansion is built straight from the resource arrays and
            // shown, and no manager request is made.
            if (!mPlaylistExpandable) {
                final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        		
                playlistExpander.path = "Radio97936/radio_playlist_21";
                final Playlist.PlaylistExpander resourceExpander = playlistExpander.addTracks(this, R.array.Radio97936_track_files, R.array.Radio97936_track_titles, 
                        R.array.Radio97936_track_descriptions, R.array.Radio97936_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = this.getClass().getName();
                mPlaylist = resourceExpander.build();
                
                refreshPlaylistView();
            } else {
            	mNeedRefreshAction = true;
            	
            	// Max age 0 when a track info dialog or fetch is being restored; otherwise one
            	// day, 86400000 ms.
            	boolean fForce = !showingTrackInfo && !fMaybeShowDescription ? false : true;
            	loadPlaylist(fForce ? 0 : 86400000);
            }
        } else {
        	if (savedInstanceState == null) {
            	// After recreation the restored flags are kept; only a fresh start computes them
            	// again.
            	mNeedRefreshAction = mPlaylistExpandable = Playlist.isExpandable(this, R.array.Radio97936_track_types, R.array.Radio97936_track_files);
            }
            
            if (Radio97936_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        
        // The hardware volume keys adjust the music stream while this screen is showing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
        	mDisplayRotation = display.getRotation();
        }
        
        applyToolbarColor(-1);
    }
    
    /**
     * Dialog 3 is an indeterminate progress dialog shown while metadata loads; cancelling it
     * cancels infoTask, if there is one, and removes the dialog. Dialog 2 wraps the inflated track
     * info view in mTrackInfoView, and both OK and cancel clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog;
    	
        switch (id) {
            case 3:  // waiting for track info
                dialog = new ProgressDialog(this);
                final ProgressDialog progressDialog = (ProgressDialog)dialog;
                
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
    				@Override
    				public void onCancel(DialogInterface dialog) {
    					if (infoTask != null) {
    						infoTask.cancel(true);
    						infoTask = null;
    						pendingItem = null;
                            removeDialog(3);
        				}
    				}
                });
                break;
            case 2:  // track info
                mTrackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(mTrackInfoView).setPositiveButton(android.R.string.ok, 
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(
                            new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    showingTrackInfo = false;
                                }
                            }).create();
                break;
            default:
            	dialog = super.onCreateDialog(id);
            	break;
        }
        
        return dialog;
    }

    /**
     * Runs before every showing of a managed dialog. For dialog 2 it fills the title and shows or
     * hides each heading, line and text trio according to whether its field is empty. For dialog 3
     * it starts the fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        
        if (id == 2) {
            TextView textView;
            View headingView;
            View lineView;
            
            if (showingTrackInfo && mTrackInfoView != null) {
            	textView = (TextView)mTrackInfoView.findViewById(R.id.title_text);
        		if (textView != null) {
        			// An empty or missing title shows the track_has_no_title string instead.
        			textView.setText((trackInfoTitle == null || trackInfoTitle.length() == 0) ? getString(R.string.track_has_no_title) : trackInfoTitle);
        		}
        		
            	headingView = mTrackInfoView.findViewById(R.id.artist_heading);
        		lineView = mTrackInfoView.findViewById(R.id.artist_line);
        		textView = (TextView)mTrackInfoView.findViewById(R.id.artist_text);
        		
        		if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
        			if (headingView != null) {
        				headingView.setVisibility(View.GONE);
        			}
        			if (lineView != null) {
        				lineView.setVisibility(View.GONE);
        			}
        			if (textView != null) {
        				textView.setVisibility(View.GONE);
        			}
        		} else {
        			if (headingView != null) {
        				headingView.setVisibility(View.VISIBLE);
        			}
        			if (lineView != null) {
        				lineView.setVisibility(View.VISIBLE);
        			}
        			if (textView != null) {
        				textView.setText(trackInfoArtist);
        				textView.setVisibility(View.VISIBLE);
        			}
        		}

            	headingView = mTrackInfoView.findViewById(R.id.album_heading);
        		lineView = mTrackInfoView.findViewById(R.id.album_line);
        		textView = (TextView)mTrackInfoView.findViewById(R.id.album_text);
        		
        		if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
        			if (headingView != null) {
        				headingView.setVisibility(View.GONE);
        			}
        			if (lineView != null) {
        				lineView.setVisibility(View.GONE);
        			}
        			if (textView != null) {
        				textView.setVisibility(View.GONE);
        			}
        		} else {
        			if (headingView != null) {
        				headingView.setVisibility(View.VISIBLE);
        			}
        			if (lineView != null) {
        				lineView.setVisibility(View.VISIBLE);
        			}
        			if (textView != null) {
        				textView.setText(trackInfoAlbum);
        				textView.setVisibility(View.VISIBLE);
        			}
        		}
        		
            	headingView = mTrackInfoView.findViewById(R.id.year_heading);
        		lineView = mTrackInfoView.findViewById(R.id.year_line);
        		textView = (TextView)mTrackInfoView.findViewById(R.id.year_text);
        		
        		if (trackInfoYear == null || trackInfoYear.length() == 0) {
        			if (headingView != null) {
        				headingView.setVisibility(View.GONE);
        			}
        			if (lineView != null) {
        				lineView.setVisibility(View.GONE);
        			}
        			if (textView != null) {
        				textView.setVisibility(View.GONE);
        			}
        		} else {
        			if (headingView != null) {
        				headingView.setVisibility(View.VISIBLE);
        			}
        			if (lineView != null) {
        				lineView.setVisibility(View.VISIBLE);
        			}
        			if (textView != null) {
        				textView.setText(trackInfoYear);
        				textView.setVisibility(View.VISIBLE);
        			}
        		}
            		
            	headingView = mTrackInfoView.findViewById(R.id.shoutcast_heading);
        		lineView = mTrackInfoView.findViewById(R.id.shoutcast_line);
        		textView = (TextView)mTrackInfoView.findViewById(R.id.shoutcast_text);
        	
        		if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
        			if (headingView != null) {
        				headingView.setVisibility(View.GONE);
        			}
        			if (lineView != null) {
        				lineView.setVisibility(View.GONE);
        			}
        			if (textView != null) {
        				textView.setVisibility(View.GONE);
        			}
        		} else {
        			if (headingView != null) {
        				headingView.setVisibility(View.VISIBLE);
        			}
        			if (lineView != null) {
        				lineView.setVisibility(View.VISIBLE);
        			}
        			if (textView != null) {
        				textView.setText(trackInfoShoutcast);
        				textView.setVisibility(View.VISIBLE);
        			}
        		}
            		
            	headingView = mTrackInfoView.findViewById(R.id.description_heading);
        		lineView = mTrackInfoView.findViewById(R.id.description_line);
        		textView = (TextView)mTrackInfoView.findViewById(R.id.description_text);
        	
        		if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
        			if (headingView != null) {
        				headingView.setVisibility(View.GONE);
        			}
        			if (lineView != null) {
        				lineView.setVisibility(View.GONE);
        			}
        			if (textView != null) {
        				textView.setVisibility(View.GONE);
        			}
        		} else {
        			if (headingView != null) {
        				headingView.setVisibility(View.VISIBLE);
        			}
        			if (lineView != null) {
        				lineView.setVisibility(View.VISIBLE);
        			}
        			if (textView != null) {
        				textView.setText(trackInfoDescription);
        				textView.setVisibility(View.VISIBLE);
            			
            			// The scroll is posted so it runs after the new text has been laid out,
            			// restoring the position saved in trackInfoScrollY.
            			final ScrollView scrollView = (ScrollView)mTrackInfoView.findViewById(R.id.scrollview);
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
        	}
        } else if (id == 3) {
        	// Starts the metadata fetch. Streams use StreamInfoTask, or show empty info at once
        	// when the URI equals lastBadUrl. Assets are read from the APK, and other files
        	// use StreamMetadataTask.
        	final AudioItem item = pendingItem;
			
			if (item != null) {
				if (item.type.isLiveStream()) {
					// isNewTrackInfoHtml is false for the URI held in lastBadUrl, and that case
					// goes straight to the empty info.
					if (isNewTrackInfoHtml(item.uri)) {
    					pendingItem = item;
    					final StreamInfoTask streamInfoTask = new StreamInfoTask(new Radio97936DataListener(this, item));
    					infoTask = streamInfoTask;
    					streamInfoTask.execute(new String[] { item.uri });
    				} else {
    					showTrackInfo(item, TrackInfo2.empty());
    				}
    			} else {
    				pendingItem = item;
    				final TrackInfoCallback callback = new Radio97936TrackInfoCallback(this, item);
    				
    				// Asset paths are taken relative to the playlist folder when one is set. For
    				// example, folder "a" and URI "b.mp3" open "a/b.mp3".
    				if (item.isAsset()) {
    					final AssetMetadataTask assetTask = new AssetMetadataTask(callback);
    					infoTask = assetTask;
    					
            			try {
            				String path = item.uri;
            				final String folderStr = mPlaylist != null ? mPlaylist.folder : null;
            				
            				if (folderStr != null && !"".equals(folderStr)) {
            					path = folderStr + "/" + path; 
            				}
        					// openFd throws IOException when the asset cannot be opened as a file
        					// descriptor; the catch below handles that.
        					assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
            				
    					} catch (IOException e) {
    						// On failure, the fetch state is cleared and empty info is shown
    						// through the handler, which also closes the progress dialog.
    						e.printStackTrace();
    						
                        	infoTask = null;
                        	pendingItem = null;
                        	Handler handler = mHandler;
                        	
                        	if (handler != null) {
    	                        handler.post(new Runnable() {
    	                        	@Override
    	                        	public void run() {
                                        removeDialog(3);
                                        showTrackInfo(item, TrackInfo2.empty());
    	                        	}
                        		});
                        	}
    					}
    				} else {
    					final StreamMetadataTask metadataTask = new StreamMetadataTask(callback);
    					infoTask = metadataTask;
    					metadataTask.execute(new String[] { item.uri });
    				}
    			}
			} else {  // if (item != null)
                // No item to look up: the progress dialog closes with unable_to_get_track_info.
                Handler handler = mHandler;
            	
            	if (handler != null) {
	                handler.post(new Radio97936ErrorRunnable(this));
            	}
			}
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Share is pinned to the toolbar with its icon when mShowShareAction is set, and removed
     * otherwise. The refresh item is kept only when mNeedRefreshAction is set, and a deferred
     * spinner request is applied now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu (final Menu menu) {
    	final MenuInflater menuInflater = getMenuInflater();
    	
    	menuInflater.inflate(R.menu.radio_list_options_menu, menu);
    	
    	if (mShowShareAction) {
    	    final MenuItem shareMenuItem = menu.findItem(R.id.share);
    	    
    	    if (shareMenuItem != null) {
    	        shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
    	    }
    	} else {
    	    menu.removeItem(R.id.share);
    	}
    	
    	if (mNeedRefreshAction) {
    	    mRefreshMenuItem = menu.findItem(R.id.refresh);
            if (mRefreshProgressPending) {
            	startRefreshProgress();
            }
    	} else {
        	mRefreshMenuItem = null;
        	menu.removeItem(R.id.refresh);
    	}
    	
    	return super.onCreateOptionsMenu(menuInflater, menu, false);
    }
    
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    
    /**
     * Repeat entries pick a mode that is applied only when a playlist exists. Handled items return
     * true, and all others fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean fResult = false;
    	
    	Playlist.RepeatMode mode = null;
        
        switch (item.getItemId()) {
        case R.id.repeat_mode_off:
            mode = Playlist.RepeatMode.OFF;
            break;
        case R.id.repeat_mode_all:
            mode = Playlist.RepeatMode.ALL_TRACKS;
            break;
        case R.id.repeat_mode_single:
            mode = Playlist.RepeatMode.ONE_TRACK;
            break;
        case R.id.refresh:
            fResult = true;
            // The scroll position is saved before rebuilding, so refreshPlaylistView can restore
            // it after PLAYLIST_EXPANDED.
            saveListPosition();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            break;
        case R.id.share:
        	String message = "";
        	
        	// Shares the service's now-playing text, followed by a space and the URI of a remote
        	// item; here the URI goes after the listening_to text, not inside it. With no track in
        	// the service, the playlist's current item is used, and the station name is the last
        	// fallback.
        	if (mAudioService != null && mAudioService.hasTrack()) {
        		final String title = mAudioService.getNowPlayingText();
        		
            	if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
            		message = getString(R.string.listening_to, title);
            	}
            	
        		final AudioItem audioItem = mAudioService.getCurrentItem();
        		
        	    if (audioItem != null && audioItem.isRemote()) {
        	        if (message.length() > 0) {
        	            message += " ";
        	        }
        	        
        	        message +=  audioItem.uri;
        	    }
        	} else {
        		if (mPlaylist != null && mPlaylist.getCurrentIndex() != -1) {
        		    message = getTrackDisplayText(mPlaylist.getCurrentItem());
        		}
        	}
        	
            if (message.length() == 0) {
                message = getString(R.string.listening_to, StationNames.getName(this, stationId));
            }
            
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
            
            startActivity(intent);
           	fResult = true;
            break;
        case R.id.shuffle_mode_off:
            setCurrentPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            setCurrentPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.goto_current_track:
        	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        	fResult = true;
            break;
        case R.id.stop:
            if (mAudioService != null) {
                startService(new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass()));
            }
            fResult = true;
            break;
        default:
            break;
        }
        
        if (mode != null) {
        	if (mPlaylist != null) {
        		setRepeatMode(mode, null);
        		fResult = true;
        	}
        }
        
        return fResult || super.onOptionsItemSelected(item);
    }
    
    @Override
    public boolean onPrepareOptionsMenu (final Menu menu) {
     	return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    /**
     * Saves what onCreate reads back: the pending fetch item, lastBadUrl, the dialog flag and
     * scroll, the dialog texts, the spinner and refresh flags, and the status text. The scroll is
     * written only while dialog 2 is showing.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        
        final AudioItem audioItem = pendingItem;
        
        if (audioItem != null) {
        	outState.putParcelable("GettingTrackInfo", audioItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        
        if (showingTrackInfo && mTrackInfoView != null) {
        	final View scrollView = mTrackInfoView.findViewById(R.id.scrollview);
        	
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
        outState.putBoolean("StartProgressWhenActionReady", mRefreshProgressPending);
        outState.putBoolean("NeedRefreshAction", mNeedRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", mPlaylistExpandable);
        outState.putString("StatusText", mStatusText);
    }
    
    /**
     * Binds the audio service with a START intent and binds the cache service, then registers the
     * three local receivers. Each step checks its own flag or field first, so a repeated onStart
     * does not bind or register twice. onStop undoes every step.
     */
    @Override
    public void onStart() {
        super.onStart();
        
        streamMode = PodcastPreferences.getPlayerType(this);
        
        if (!mServiceBound && !mServiceBinding) {
            mServiceBinding = true;
            
            final Intent intent = new Intent("com.ixlevan.usaflorida.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 3);
            
            bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!mCacheBound) {
            mCacheBound = bindService(new Intent(this, AudioCacheService.class), mCacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        
        if (mAudioReceiver == null) {
            final IntentFilter audioIntentFilter = new IntentFilter("com.ixlevan.usaflorida.broadcast.STATE_CHANGED");
            
            audioIntentFilter.addAction("com.ixlevan.usaflorida.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("com.ixlevan.usaflorida.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("com.ixlevan.usaflorida.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("com.ixlevan.usaflorida.broadcast.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            
            mAudioReceiver = new AudioServiceReceiver();
            if (mAudioReceiver != null) {
            	mBroadcastManager.registerReceiver(mAudioReceiver, audioIntentFilter);
            }
        }
        
        if (mRingtoneReceiver == null) {
        	final IntentFilter intentFilter = new IntentFilter("com.ixlevan.usaflorida.SetRingtoneService.RINGTONE_SET");
            
            intentFilter.addAction("com.ixlevan.usaflorida.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            
            mRingtoneReceiver = new SetRingtoneReceiver();
            if (mRingtoneReceiver != null) {
            	mBroadcastManager.registerReceiver(mRingtoneReceiver, intentFilter);
            }
        }
        
        if (mPlaylistReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.ixlevan.usaflorida.Radio97936.PlaylistManager.broadcast.PLAYLIST_LOADED");
         
            intentFilter.addAction("com.ixlevan.usaflorida.Radio97936.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ixlevan.usaflorida.Radio97936.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ixlevan.usaflorida.Radio97936.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ixlevan.usaflorida.Radio97936.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            
            mPlaylistReceiver = new PlaylistManagerReceiver();
            if (mPlaylistReceiver != null) {
            	mBroadcastManager.registerReceiver(mPlaylistReceiver, intentFilter);
            }
        }
        
        updateNowPlayingUi();
    }
    
    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the cache task, unbinds both services and unregisters the receivers. It also stops
     * the blinking and the progress loop and drops the stored title and seek bar views, so they
     * are looked up again on the next start.
     */
    @Override
    public void onStop() {
        super.onStop();
        
        if (mPlaylistExpandable && !Radio97936_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        
        if (mPlaylistCacheTask != null) {
            mPlaylistCacheTask.cancel(true);
            mPlaylistCacheTask = null;
        }
        
        if (mServiceBound || mServiceBinding) {
            unbindService(mServiceConnection);
        	
            mServiceBound = false;
            mServiceBinding = false;
        }
        if (mCacheBound) {
            unbindService(mCacheServiceConnection);
            mCacheBound = false;
        }
        
        if (mAudioReceiver != null) {
        	mBroadcastManager.unregisterReceiver(mAudioReceiver);
        	mAudioReceiver = null;
        }
        
        if (mRingtoneReceiver != null) {
        	mBroadcastManager.unregisterReceiver(mRingtoneReceiver);
        	mRingtoneReceiver = null;
        }
        
        if (mPlaylistReceiver != null) {
        	mBroadcastManager.unregisterReceiver(mPlaylistReceiver);
        	mPlaylistReceiver = null;
        }
        
        mBlinker.stop();
        if (mCurrentTimeView != null) {
        	mCurrentTimeView.removeCallbacks(progressRunnable);
        	mCurrentTimeView.setVisibility(View.VISIBLE);
        }
        mTrackTitleView = null;
		mSeekBar = null;
		
		stopRefreshProgress();
    }

    /**
     * Saves the list position on every pause, so refreshPlaylistView and a later launch can scroll
     * back to it.
     */
    @Override
    public void onPause() {
        super.onPause();
        
        saveListPosition();
        
        mConfigChanging = false;
    }
	
	/**
	 * Cancels any metadata fetch so its callback does not act on a destroyed activity.
	 */
	@Override
    public void onDestroy() {
        if (infoTask != null) {
        	infoTask.cancel(true);
        	infoTask = null;
        }
        pendingItem = null;
        mAudioService = null;

        super.onDestroy();
    }
	
	/**
	 * On return from the stopped state, an expandable playlist is refreshed according to the
	 * manager's stored status: EXPANDED leads to a new expansion, SAVED to a load with a one-day
	 * max age. Other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
	    super.onRestart();
	    
	    if (mPlaylistExpandable) {
	        AdManager.refresh();
	    	PlaylistStatus status = Radio97936_PlaylistManager.readStatus(this);
	    	
	        if (status == PlaylistStatus.EXPANDED) {
	            expandPlaylist();
	        } else if (status == PlaylistStatus.SAVED) {
	            loadPlaylist(86400000);
	        }
	    }
	}
	
    @Override
    public void onResume() {
        super.onResume();
    }
	
    /**
     * Request codes 1 to 3 are the sound types that setRingtoneWithPermission passed, and each
     * maps to its RingtoneManager type for the pending row. The pending state is cleared
     * afterwards whatever the result.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String permissions[], final int[] grantResults) {
    	switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
                
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
                
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
                
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
    	}
        pendingPermissionType = -1;
        pendingPermissionItem = -1;
    }
    
    /**
     * An imageColor of -1 leaves the controls' background unchanged. backgroundColor goes to
     * applyToolbarColor, where -1 again means the theme colour.
     */
    @Override
	protected void onToolbarSwatchReady(final int imageColor, final int backgroundColor) {
		if (imageColor != -1) {
			toolbarColor = imageColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(backgroundColor);
	}
	 
    /**
     * Delegates to the shared static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }
    
	 @Override
	 public String[] getParentClassNamesArray() {
		 return getResources().getStringArray(R.array.activity_000_classes);
	 }
	 
	 @Override
	 protected boolean getHandleCustomWindowColor() {
		 return false;
	 }
	 
	 @Override
	 protected boolean isDetailActivity() {
		 return false;
	 }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}

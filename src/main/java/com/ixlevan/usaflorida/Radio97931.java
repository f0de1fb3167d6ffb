/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, while
 * a bound AudioCacheService tracks per-track download and cache state. onStart binds both services
 * and registers three local broadcast receivers, and onStop undoes all of it. The playlist is
 * either built directly from resource arrays or loaded, expanded and saved by
 * Radio97931_PlaylistManager, which answers with broadcasts that PlaylistManagerReceiver applies.
 * Playback commands go out as startService intents tagged with player type 3. The service's state
 * broadcasts then update the title, time, buttons and blinking. The playlist, audioService and
 * audioCacheService fields are shared by the connection callbacks, the receivers and the
 * background CacheSyncTask, and every user checks them for null.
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
 * Receives clicks from the transport buttons, and row taps and long presses from PlaylistAdapter,
 * which gets this activity as both listeners in refreshAdapter.
 */
public class Radio97931 extends AndromoActivity implements
    View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean initialFlag = true;
    /**
     * Static, so one checker serves every instance of this screen; isParentReachable asks it about
     * the "material" parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * Set in cacheConnection once the cache service binds, and nulled on disconnect; before that,
     * download and delete actions fall back to startService intents.
     */
    private AudioCacheService audioCacheService;
    
    /**
     * Null until playerConnection connects, and cleared on disconnect and in onDestroy, so every
     * use first checks it for null.
     */
    private AudioService audioService;

    private CacheLoadState cacheLoadState;

    /**
     * At most one sync task is kept: each state broadcast cancels the previous one before starting
     * a new one, and onStop cancels it.
     */
    private CacheSyncTask cacheTask;

    /**
     * Non-null only when onCreateOptionsMenu kept the refresh item, that is when needRefresh was
     * set; otherwise showRefreshAction records the request in progressWhenReady.
     */
    private MenuItem refreshMenuItem;

    /**
     * -1 means no station was chosen; onCreate replaces it with the default id, and the share
     * actions use its name when no track text is available.
     */
    int stationId = -1;
    private Playlist playlist;

    /**
     * Binding to the player service; connecting reconciles this screen's playlist with the
     * service's playlist and may start the launch-time autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection() { 
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) { 
            // The binder carries a reference to the service instance; get() can give null, which
            // the null checks below allow for.
            ServiceBinder serviceBinder = (ServiceBinder) binder; 
            audioService = (AudioService) serviceBinder.serviceRef.get(); 
            serviceBound = true; 
            updateNowPlaying();
            // Restores the blinking time display when the service is paused on this screen's
            // playlist.
            if (audioService != null && isPlaylistCurrent()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
            }
            // Without both a local playlist and a live service there is nothing to reconcile, so
            // autoplay stays pending until refreshAdapter runs.
            if (playlist == null || audioService == null) {
                return;
            }
            Playlist servicePlaylist = audioService.getPlaylist();
            // An empty service gets this playlist without autoplay. If the service already holds
            // the same playlist, this screen adopts the service's instance so the current index
            // and state shown match what plays. A different playlist in the service is left
            // untouched.
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
            } else if (playlist.isSameAs(servicePlaylist)) {
                playlist = servicePlaylist;
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
                    playlistAdapter.setPlaylist(servicePlaylist);
                }
            }
            // An explicit track from the launching intent takes priority over the default start at
            // track 0. Both flags are cleared so autoplay happens at most once per launch. Playback
            // starts only when the service is stopped, or paused on another playlist.
            boolean mayPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
            if (autoPlayTrack >= 0) {
                if (mayPlay) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                if (mayPlay) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
             // Only the flags are cleared here; the binding itself is released by unbindService in
             // onStop.
             serviceBound = false; 
             audioService = null;
        } 
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Points the cache service at its working file and starts loading this screen's cache
            // file in the background. The adapter gets the service for row status. If the adapter
            // does not exist yet, refreshAdapter hands the service over when it creates one.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadInBackground("Radio97931_cache.dat");
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService(audioCacheService);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCacheService = null;
            cacheLoadState = null;
        }
    };

    /**
     * The three receivers are created and registered in onStart and unregistered and nulled in
     * onStop; a null field means not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Assigned only in resetProgress; the progress code takes a separate path that updates only
     * the time text while it is null.
     */
    private SeekBar seekBar;

    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    
    /**
     * Whether the playlist comes from the playlist manager rather than being built directly; it is
     * saved and restored with the instance state.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether the options menu keeps its refresh item; it is set for expandable playlists
     * and saved across restarts.
     */
    private boolean needRefresh;
    
    private boolean configChanging;
    
    /**
     * True only for a fresh launch that did not come from the notification; the first of
     * onServiceConnected or refreshAdapter that sees both a playlist and a service uses it to play
     * track 0 and clears it.
     */
    private boolean autoPlayPending;
    /**
     * Track index requested by the launching intent's AutoPlayTrack extra, with -1 meaning none;
     * it takes priority over autoPlayPending and is cleared once used.
     */
    private int autoPlayTrack = -1;

    private View trackInfoView;
    
	/**
	 * True while the track info dialog is meant to be visible; the dialog's OK and cancel
	 * listeners clear it, and onPrepareDialog fills the dialog only when it is set.
	 */
	boolean showingTrackInfo;
	
    private boolean alarmAllowed = false;
    private boolean blinkVisible = false;
    
    private boolean cacheServiceBound;
	
    /**
     * Type (1 ringtone, 2 notification, 3 alarm) and playlist position of a sound request awaiting
     * permission. Both survive the trip to the settings screen or the permission dialog, -1 means
     * none, and every outcome resets both.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionPosition = -1;

    private boolean notificationAllowed = false;
    /**
     * Remembers that the refresh progress should show but no menu item existed yet;
     * onCreateOptionsMenu replays it and the instance state saves it.
     */
    private boolean progressWhenReady;
    private PlayerType preferenceMode = PlayerType.STREAM;
    private boolean ringtoneAllowed = false;
    /**
     * serviceBinding covers the gap between bindService and onServiceConnected, so onStart never
     * binds twice; onStop unbinds when either flag is set.
     */
    private boolean serviceBinding = false;
    private boolean serviceBound = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    private int toolbarColor;
    private int themeColor = -536870913;
    private int themeColorAlt = -536870913;    
    
	/**
	 * Created with the activity on the main thread, so runnables posted from task callbacks run on
	 * the UI thread, where dialogs may be shown and removed.
	 */
	private final Handler handler = new Handler();
	
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	AudioItem pendingTrackItem;
	TrackInfoTask trackInfoTask;
	/**
	 * A stream URL for which no web stream info is fetched; isNewHtml compares against it. Being
	 * volatile makes a write on one thread visible to reads on others.
	 */
	volatile String lastBadUrl;

    /**
     * Each tick flips the time view between visible and invisible, which makes the time blink
     * while paused; stopBlinking stops the timer and forces the view visible again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable(){
		@Override
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
    
	/**
	 * The last text put in the title view; it is saved with the instance state and compared with
	 * the no_track string to decide whether a stop should blank it.
	 */
	private String statusText;
	
	/**
	 * A single reused Toast, so a quick series of shuffle or repeat messages replaces the text
	 * shown instead of queueing separate toasts.
	 */
	private Toast toast = null;
	private int rotation = -1;

    /**
     * Refreshes the seek bar and time once a second from the service position, and reposts itself
     * only while the service reports playing, so it stops on its own after a pause or stop. A
     * position of -1 resets both to zero. It posts through the seek bar when there is one,
     * otherwise through the time view.
     */
    private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setTimeText(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					int pos = audioService.getPosition();
					if (pos != -1) {
						setTimeText(TimeFormatter.format(pos));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	private static String buildEventName() {
		// "Radio" lower-cased gives the name "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

// Public methods

    @Override // ItemClickListener
	public void onItemClick(int position) {
		// Row clicks go straight to playTrack, which moves the playlist cursor and asks the
		// service to play that index.
		if (position < 0) {
			return; // dummy view for padding
		}
		playTrack(position);
		buildEventName();
		getActivityTitleForAnalytics();
	}
	
    @Override // Invoked by the long press action in the RecyclerView
	public void onCreateItemContextMenu(ContextMenu menu, int position) {

		// The menu group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6
		// track info) and the item id encodes the row, which onContextItemSelected decodes. For
		// example, a long press on row 2 with sharing allowed adds an item with group 4 and id 2.
		if (playlist == null || !playlist.isValidIndex(position)) { 
			return; 
		}
		
		AudioItem track = playlist.getItem(position);
		if (track != null) {
			menu.setHeaderTitle(track.title);
			menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// Ringtone is offered only when the device reports a phone type, since setAsSound rejects
		// ringtones otherwise.
		if (ringtoneAllowed) {
            if (hasPhoneService()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
		}
		if (notificationAllowed) {
			menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
		}
		if (alarmAllowed) {
			menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
		}
		if (shareAllowed) {
			menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
		}
	}	
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio97931_activity_title);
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
		String[] classes = getResources().getStringArray(R.array.activity_000_classes); 
		return classes; 
	}
	 
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected boolean isParentReachable() {
		// Asks the shared checker whether the "material" parent can be reached from this context.
		return parentChecker.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 is the return from the system write-settings screen opened by
		// requestWriteSettingsPermission. If writing is now allowed, the saved sound request goes
		// on to the storage check; otherwise it is dropped.
		if (requestCode == 50) {
	        if (canWriteSettings()) {
	        	if (pendingPermissionType != -1 && pendingPermissionPosition != -1) {
		        	handleStoragePermission(pendingPermissionType, pendingPermissionPosition);
	        	}
	        } else {
	        	pendingPermissionType = -1;
	        	pendingPermissionPosition = -1;
	        }
	    }
		super.onActivityResult(requestCode, resultCode, data);
	}	
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					// The play path always hands the current playlist to the service and sends the
					// playlist's current index, or 0 when there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent playIntent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
					playIntent.putExtra("com.ixlevan.usaflorida.extra.TRACK_INDEX", index);
					playIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 3);
					startService(playIntent);
					buildEventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (viewId == R.id.prev) {
				if (isPlaylistCurrent()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(),
						null, this, audioService.getClass());
					startService(prevIntent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.next) {
				if (isPlaylistCurrent()) {
					Intent nextIntent = new Intent(audioService.getNextAction(),
						null, this, audioService.getClass());
					startService(nextIntent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// Toggles between sequential and shuffle based on the playlist's mode, or the
				// default mode when no playlist exists yet, and shows a toast naming the new
				// state.
				Playlist.ShuffleMode mode = playlist != null ? playlist.shuffleMode : getPlaybackMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				// Rotate the repeat mode
				Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				// The cycle runs OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
				// toast for each step.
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
	}
	
    @Override
	public boolean onContextItemSelected(final MenuItem item) {
		// The item id carries the playlist position set in onCreateItemContextMenu. An id of -1 is
		// passed to the superclass.
		int track = item.getItemId();
		if (track != -1) {
			switch (item.getGroupId()) {
			// Groups 1 to 3 set a sound. If the app may already write system settings, it goes to
			// the storage permission step at once; otherwise the user is first sent to the system
			// settings screen, and onActivityResult resumes the request.
			case 1:
				if (ringtoneAllowed) {
			    	if (canWriteSettings()) {
			    		handleStoragePermission(1, track);
			        } else {
						requestWriteSettingsPermission(1, track);
			        }
				}
				break;
			case 2:
				if (notificationAllowed) {
			    	if (canWriteSettings()) {
			    		handleStoragePermission(2, track);
			        } else {
						requestWriteSettingsPermission(2, track);
			        }
				}
				break;
			case 3:
				if (alarmAllowed) {
			    	if (canWriteSettings()) {
			    		handleStoragePermission(3, track);
			        } else {
						requestWriteSettingsPermission(3, track);
			        }
				} 
				break;
			// Shares a description of the selected row as plain text, or the station name when the
			// row yields no text.
			case 4:
				if (shareAllowed) {
					Intent sendIntent = null;
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(track);
						if (item2 != null) {
							String s = buildListeningText(item2);
							if (s.length() == 0) {
								String station = StationNames.getName(this, stationId);
								s = getString(R.string.listening_to, station);
							}
							sendIntent = new Intent();
							sendIntent.setAction(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, s);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (sendIntent != null) {
						startActivity(sendIntent);
					}			
				}
				break;
			// Groups 14 and 15 both start the selected row, exactly as a row click does.
			case 14:
			case 15:
				playTrack(track);
				buildEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause (16) and stop (17) act only when the service holds this playlist and the row
			// is the current one.
			case 16:
				if (audioService != null && playlist != null) {
					if (isPlaylistCurrent() && playlist.isCurrentIndex(track)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
				}
				break;
			case 17:
				if (audioService != null && playlist != null) {
					if (isPlaylistCurrent() && playlist.isCurrentIndex(track)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
				}
				break;
			// Group 18 resets the row: when it is the track playing from this playlist the service
			// is reset as well. In both cases the cache entry's stored integer is set to 0 and the
			// list is redrawn, but only when something changed.
			case 18: 
			{
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (isPlaylistCurrent() && playlist.isCurrentIndex(track)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.reset();
						if (audioCacheService != null) {
							audioCacheService.setEntryInt(playlist.getUri(track), 0);
						}
						changed = true;
					} else {
						if (audioCacheService != null) {
							audioCacheService.setEntryInt(playlist.getUri(track), 0);
							changed = true;
						}
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			// Group 12 downloads a remote, non-live row without autoplay, directly through the
			// bound cache service or through a DOWNLOAD intent when the service is not bound.
			case 12: 
			{
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(track);
					if (item2 == null || !item2.isRemote() || item2.type.isLiveStream()) break;
					Intent intent;
					if (audioCacheService == null) {
						intent = new Intent("com.ixlevan.usaflorida.AudioCache.action.DOWNLOAD", null, 
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.ixlevan.usaflorida.extra.FROM_URI", item2.uri);
						intent.putExtra("com.ixlevan.usaflorida.extra.AUTOPLAY", false);
						startService(intent);							
					} else {
						audioCacheService.download(item2.uri);
					}
				}
				break;
			}
			// Group 11 downloads a remote, non-live row and then plays it. It builds a
			// PendingIntent for the AudioService PLAY action with the track index, playlist id,
			// manager action prefix, title and a nested intent that reloads the playlist file. The
			// cache service fires it after the download.
			case 11: 
			{
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(track);
					if (item2 == null || !item2.isRemote() || item2.type.isLiveStream()) break;
					// Each PendingIntent gets its own request code from IdGenerator, so the load
					// and play intents do not match and replace one another.
					int requestCode = IdGenerator.next();
					Playlist currentPlaylist = playlist; 
					String trackName = item2.title;
					Intent playIntent = new Intent("com.ixlevan.usaflorida.audio.action.PLAY", null, 
							this, AudioService.class);
					playIntent.putExtra("com.ixlevan.usaflorida.extra.TRACK_INDEX", track);
					playIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 3);
					if (currentPlaylist != null) {
						playIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYLIST_ID", currentPlaylist.id);
					}
					playIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYLIST_MANAGER_PREFIX", 
							Radio97931_PlaylistManager.getActionPrefix());
					if (trackName != null && !trackName.isEmpty()) {
						playIntent.putExtra("com.ixlevan.usaflorida.extra.TITLE", trackName);
					} 
					Intent loadIntent = Radio97931_PlaylistManager.createLoadIntent(this, "Radio97931_playlist.json");
					PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
					playIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
					PendingIntent resultPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
					if (resultPendingIntent == null) {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						break;
					} else if (audioCacheService != null) {
						audioCacheService.startDownload(item2.uri, false, true, resultPendingIntent);
					} else {
						Intent intent = new Intent("com.ixlevan.usaflorida.AudioCache.action.DOWNLOAD", null, 
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.ixlevan.usaflorida.extra.FROM_URI", item2.uri);
						intent.putExtra("com.ixlevan.usaflorida.extra.AUTOPLAY", true);
						intent.putExtra("com.ixlevan.usaflorida.extra.AUTOPLAY_INTENT", resultPendingIntent);
						startService(intent);							
					}
					buildEventName();
					getActivityTitleForAnalytics();
				}
				break;
			}
			// Group 13 cancels a running download and needs the bound cache service; without it
			// the action does nothing.
			case 13: 
			{
				if (playlist != null && audioCacheService != null) {
					AudioItem item2 = playlist.getItem(track);
					if (item2 != null) {
						audioCacheService.cancelDownload(item2.uri);
					}
				}
				break;
			}
			// Group 19 deletes the row's cache entry, directly or by a DELETE intent when the
			// cache service is not bound.
			case 19: 
			{
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(track);
					if (item2 == null) break;
					Intent intent;
					if (audioCacheService == null) {
						intent = new Intent("com.ixlevan.usaflorida.AudioCache.action.DELETE", null, 
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.ixlevan.usaflorida.extra.FROM_URI", item2.uri);
						startService(intent);							
					} else {
						audioCacheService.deleteEntry(item2.uri);
					}
				}
				break;
			}
			// Group 6 keeps the row as the pending item and shows the progress dialog;
			// onPrepareDialog for id 3 then starts the lookup.
			case 6:
			{
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(track);
					if (item2 != null) {
						pendingTrackItem = item2;
						showDialog(3);
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio97931_activity_title);

        // The stub is replaced by the radio controls layout; if inflation returns nothing, the
        // stub is hidden so no empty space remains.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The buttons are looked up only if not already cached; all three send their clicks to
        // onClick.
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
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		// Resolves the default station once, so share fallbacks always have a station to name.
		if (stationId == -1) {
				stationId = StationNames.getDefaultId(this);
		}

		boolean hasSavedStatus = false;
		// Restores the track info dialog data, title text, refresh state and expandable flag saved
		// by onSaveInstanceState. A saved pending item means a lookup was in progress.
		if (savedInstanceState != null) {
			Bundle savedState = savedInstanceState;
			showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
			lastBadUrl = savedState.getString("LastBad7Html");
			if ((pendingTrackItem = (AudioItem) savedState.getParcelable("GettingTrackInfo")) != null) {
				hasSavedStatus = true;
			}
			trackInfoTitle = savedState.getString("TrackInfoTitle");
			trackInfoAlbum = savedState.getString("TrackInfoAlbum");
			trackInfoArtist = savedState.getString("TrackInfoArtist");
			trackInfoYear = savedState.getString("TrackInfoYear");
			trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedState.getString("TrackInfoDescription");
			trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);

			statusText = savedState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressWhenReady = savedState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
		}

		// Autoplay applies only to a fresh launch: a recreated activity or a launch from the
		// notification clears both the pending flag and the requested track.
		autoPlayPending = savedInstanceState == null;

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}

		boolean fromNotification = false;
		if (intent != null) {
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		if (savedInstanceState != null || fromNotification) {
			autoPlayPending = false;
			autoPlayTrack = -1;
		}

		// When the manager is idle, an expandable playlist is loaded through the manager, and a
		// plain one is built here from the resource arrays and shown at once. When the manager is
		// already busy, only the flags are recomputed and its broadcast delivers the playlist.
		if (!Radio97931_PlaylistManager.isLoadingOrExpanding(this)) { // First time
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio97931_track_types, R.array.Radio97931_track_files); 
			if (playlistExpandable) {
				needRefresh = true;
				// The load accepts a saved playlist up to 86400000 ms (24 hours) old, and 0 when
				// track info state is being restored.
				long maxAge = showingTrackInfo || hasSavedStatus ? 0 : 86400000L;
				loadPlaylist(maxAge);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio97931/radio_playlist_17";
				expander = expander.addTracks(this, R.array.Radio97931_track_files, 
						R.array.Radio97931_track_titles, 
						R.array.Radio97931_track_descriptions, 
						R.array.Radio97931_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getPlaybackMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				refreshAdapter();
			}
		} else { 
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio97931_track_types, R.array.Radio97931_track_files); 
				needRefresh = playlistExpandable;
			}
			// Shows the refresh progress again if an expansion started earlier is still running.
			if (Radio97931_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		
		// Makes the volume keys adjust the music stream while this screen has focus.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
 		
		// -1 asks applyThemeColors to take the text colour from the toolbar theme.
		applyThemeColors(-1);
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog = null;

    	switch (id) {
		case 2:
			{
				LayoutInflater layoutInflater = LayoutInflater.from(this);
				// The inflated view is kept in trackInfoView, so onPrepareDialog and
				// onSaveInstanceState can reach its fields and scroll position.
				trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title);
				builder.setView(trackInfoView);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				});
				
				dialog = builder.create();
				break;
			}
		case 3:
			{
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog cancels the lookup and removes the
						// dialog, so the next request builds a fresh one instead of reusing it.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);

		MenuItem share = null;
		if (shareVisible) {
			share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
			
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	@Override
	public void onDestroy() {
		// Cancels a running track info lookup and drops the pending item and the service reference
		// before the activity goes away.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		boolean didProcess = false;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			didProcess = true;
			break;
		case R.id.refresh:
			savePlaylistState();
			requestPlaylistExpand();
			buildEventName();
			getActivityTitleForAnalytics();
			didProcess = true;
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				didProcess = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				didProcess = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				didProcess = true;
			}
			break;
		case R.id.share: {
			String message = "";
			String title = null;
			// Builds the share text. With a track in the service it is listening_to with the
			// now-playing text, followed by the item URI when the item is remote, for example
			// "listening_to(Song) <uri>". Otherwise it describes the playlist's current item, and
			// as a last resort the station name.
			if (audioService != null && audioService.hasTrack()) {
				title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					message = getString(R.string.listening_to, title);
				}
				AudioItem current = audioService.getCurrentItem();
				if (current != null && current.isRemote()) {
					if (message.length() > 0) {
						message = message + " ";
					}
					message = message + current.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem current = playlist.getCurrentItem();
				message = buildListeningText(current);
			}
			if (message.length() == 0) {
				String station = StationNames.getName(this, stationId);
				message = getString(R.string.listening_to, station);
			}
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, message);
			startActivity(sendIntent);
			didProcess = true;
			break;
		}
		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			didProcess = true;
			break;
		default:
			break;
		}
		return (didProcess) ? true : super.onOptionsItemSelected(item);
    }

	@Override
	public void onPause() {
		super.onPause();
		
		savePlaylistState();
		
		configChanging = false;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// For id 2 each section (artist, album, year, stream status, description) is shown only
		// when its text is non-empty, and hidden with its heading and line otherwise. For id 3 the
		// track info lookup starts for the pending item.
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 2:
		{
			if (showingTrackInfo && trackInfoView != null) {
				TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (text != null) {
					text.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}
				
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				text = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoArtist);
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

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoAlbum);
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
				
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoYear);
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

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoShoutcast);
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

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) { 
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the dialog has laid out its text,
						// and restores the offset saved in onSaveInstanceState.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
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
			}
			break;
		}
		case 3:
		{
			final AudioItem item = pendingTrackItem;
			if (item != null) {
				// Live streams get stream info from the web only when their URL differs from
				// lastBadUrl; otherwise the dialog opens with empty info straight away.
				if (item.type.isLiveStream()) {
					if (isNewHtml(item.uri)) {  // Only do this if we can get it from a web site
						pendingTrackItem = item;
						StreamInfoTask task = new StreamInfoTask(new Radio97931StreamInfoListener(this, item));
						trackInfoTask = task;
						task.execute(item.uri);
					} else {
						showTrackInfo(item, TrackInfo2.empty());
					}
				} else { // Not a stream
					pendingTrackItem = item;
					TrackInfoCallback callback = new Radio97931TrackInfoCallback(this, item);
					// Asset tracks are read from the APK through a file descriptor, with the
					// playlist folder as prefix when it is set. For example, folder "music" and
					// uri "a.mp3" open "music/a.mp3".
					if (item.isAsset()) {
						AssetMetadataTask task = new AssetMetadataTask(callback);
						trackInfoTask = task;
					    try {
							String uri = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							final AssetFileDescriptor afd = getAssets().
								openFd((folder != null && !"".equals(folder)) ? folder + "/" + uri : uri);
							task.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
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
						// Any other non-stream track has its metadata read from its URI by a
						// StreamMetadataTask.
						StreamMetadataTask task = new StreamMetadataTask(callback);
						trackInfoTask = task;
						task.execute(item.uri);
					}
				}
			} else { 
				// Without a pending item (for example after a cancel) the error runnable is posted
				// instead of starting a lookup.
				if (handler != null) {
					handler.post(new Radio97931ErrorRunnable(this));
				}
			}
			break;
		}
		default:
			break;
		}
	}
	
	// Called each time menu is opened
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
	        case 1: {
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	            	setAsSound(pendingPermissionPosition, RingtoneManager.TYPE_RINGTONE);
	            }
	            break;
	        }
	        case 2: {
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	            	setAsSound(pendingPermissionPosition, RingtoneManager.TYPE_NOTIFICATION);
	            }
	            break;
	        }
	        case 3: {
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	            	setAsSound(pendingPermissionPosition, RingtoneManager.TYPE_ALARM);
	            }
	            break;
	        }	        
	        default:
	        	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	        	break;
	    }
		pendingPermissionType = -1;
		pendingPermissionPosition = -1;
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// When returning to the screen, the manager's saved status decides the next step: an
		// expanded playlist is expanded again, and a saved one is reloaded if it is no more than
		// 24 hours old.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio97931_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				requestPlaylistExpand();
			} else if (status == PlaylistStatus.SAVED) {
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
		// Marks that the activity is being recreated for a configuration change; onPause clears
		// the flag again.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
    public void onSaveInstanceState(Bundle outState) {
        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.
        super.onSaveInstanceState(outState);
        Bundle store = outState;
        if (pendingTrackItem != null) {
        	store.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        store.putString("LastBad7Html", lastBadUrl);
        store.putBoolean("ShowingTrackInfo", showingTrackInfo);  
        if (showingTrackInfo && trackInfoView != null) {
        	View scrollView = trackInfoView.findViewById(R.id.scrollview);
        	if (scrollView != null) {
	        	trackInfoScrollY = scrollView.getScrollY();
	        	store.putInt("TrackInfoScrollY", trackInfoScrollY);
        	}
        }
        store.putString("TrackInfoTitle", trackInfoTitle);
        store.putString("TrackInfoAlbum", trackInfoAlbum);
        store.putString("TrackInfoArtist", trackInfoArtist);
        store.putString("TrackInfoYear", trackInfoYear);
        store.putString("TrackInfoShoutcast", trackInfoShoutcast);
        store.putString("TrackInfoDescription", trackInfoDescription);
        store.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        store.putBoolean("NeedRefreshAction", needRefresh);
        store.putBoolean("PlaylistIsExpandable", playlistExpandable);
        store.putString("StatusText", statusText);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		preferenceMode = PodcastPreferences.getPlayerType(this);
		// serviceBinding is set before binding so that onStart and playTrack do not issue a second
		// bind before the connection arrives.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent serviceIntent = new Intent("com.ixlevan.usaflorida.audio.action.START", null,
					this, AudioService.class);
			serviceIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 3);
			bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			// The cache bound flag takes bindService's result, so a failed bind is retried on the
			// next start.
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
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
			IntentFilter filter = new IntentFilter("com.ixlevan.usaflorida.Radio97931.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ixlevan.usaflorida.Radio97931.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ixlevan.usaflorida.Radio97931.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ixlevan.usaflorida.Radio97931.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ixlevan.usaflorida.Radio97931.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver  = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// Updates the title, time and buttons at once from a service that is already connected,
		// without waiting for a state broadcast.
		updateNowPlaying();
	}

	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable) {
			if (!Radio97931_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (cacheTask != null) {
    		cacheTask.cancel(true);
    		cacheTask = null;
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
		trackTitleView = null;
		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressRunnable);
		}
		blinker.stop();
		seekBar = null;
		hideRefreshAction();
	}
	
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		// -1 means no swatch colour, so the controls keep their background; the text colour is
		// applied either way.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
        	LinearLayout playerLayout = (LinearLayout) findViewById(R.id.music_controls);
        	if (playerLayout != null) {
        		playerLayout.setBackgroundColor(toolbarColor);
        	}
		}
		applyThemeColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

// Private methods

	private String buildListeningText(AudioItem item) {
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
				// A shareable URI is appended after a space. With no title the URI alone is used,
				// and a non-empty result is wrapped in listening_to.
				text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
		}
		return text.length() > 0 ? getString(R.string.listening_to, text) : text;
	}

	private void handleStoragePermission(int type, int position) {
		// The request is stored before any prompt so that the dialog callbacks and
		// onRequestPermissionsResult can finish it. The type doubles as the permission request
		// code.
		pendingPermissionType = type;
		pendingPermissionPosition = position;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			// When a rationale is due, the system request is only made after the user confirms;
			// cancelling or declining drops the stored request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Radio97931.this,
									new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionType);
							return;
						default:
							pendingPermissionType = -1;
							pendingPermissionPosition = -1;
							return;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPermissionPosition = -1;
					}
				});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
			return;
		}
		// With storage permission already granted, the type is mapped to its RingtoneManager sound
		// type and the stored request is cleared at once.
		switch (type) {
		case 1:
			setAsSound(position, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			setAsSound(position, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}
		pendingPermissionType = -1;
		pendingPermissionPosition = -1;
	}

	private void loadPlaylist(long maxAge) {
		// Asks the playlist manager service to load the saved playlist file; the answer arrives as
		// a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
		Intent intent = new Intent("com.ixlevan.usaflorida.Radio97931.PlaylistManager.action.LOAD", null, this,
				Radio97931_PlaylistManager.class);
		intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", "Radio97931_playlist.json");
		intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Entry point for the lookup callbacks. It clears the lookup state at once and posts the
	 * dialog swap, so it may be called from any thread.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					fillTrackInfo(item, trackInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					// Called only for its side of the check; the boolean it returns is not used.
					isNewHtml(item.uri);
				}
			});
		}
	}

	private void fillTrackInfo(AudioItem item, TrackInfo2 trackInfo) {
		// With real stream info, the title gets the current song after a blank line, for example
		// "Station", two line separators, "Song", and the stream section lists status, current and
		// unique listeners, peak, maximum and bitrate. Artist, album and year are always cleared,
		// so those sections stay hidden.
		String shoutcast;
		if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
			String newline = System.getProperty("line.separator");
			trackInfoTitle = trackInfo.getSongTitle().length() > 0
					? item.title + newline + newline + trackInfo.getSongTitle() : item.title;
			shoutcast = new StringBuilder()
					.append(getString(trackInfo.online != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(newline)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners)))
					.append(newline)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(trackInfo.peakListeners)))
					.append(newline)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(trackInfo.maxListeners)))
					.append(newline)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate)))
					.toString();
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Applies the shuffle mode to the local playlist and to the service's copy, then commits it to
	 * the audio preferences; the toast shows only for a non-empty message.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}
		SharedPreferences preferences = getAudioPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Like setPlaylistMode, but the service is told through setRepeatMode rather than by changing
	 * its playlist field.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences preferences = getAudioPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells them apart by the which argument;
		// dismissing the dialog goes to the cancel listener.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener).create().show();
	}

	private void updatePlayPauseButtons(boolean playing) {
		// The pause button is shown only while playing this screen's playlist; in every other case
		// play is shown and pause hidden.
		boolean showPause = playing && isPlaylistCurrent();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
				return;
			}
			pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Resolves the cache entry's file name to a local path through the cache service and tests
	 * that the file exists; the background sync task calls it.
	 */
	private boolean isCachedFile(String localPath) {
		return audioCacheService != null && localPath != null && localPath.length() > 0
				&& new File(audioCacheService.getLocalPath(localPath)).exists();
	}

	/**
	 * A null URI never counts as new; any other URI counts unless it equals lastBadUrl.
	 */
	private boolean isNewHtml(String uri) {
		return uri != null && !uri.equals(lastBadUrl);
	}

	private void requestWriteSettingsPermission(int type, int position) {
		pendingPermissionType = type;
		pendingPermissionPosition = position;
		// Confirming opens the system screen that lets this package write settings, with request
		// code 50 so that onActivityResult resumes; declining or cancelling drops the stored
		// request.
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.ixlevan.usaflorida"));
						startActivityForResult(intent, 50);
						return;
					}
				default:
					pendingPermissionType = -1;
					pendingPermissionPosition = -1;
					return;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingPermissionPosition = -1;
			}
		});
	}

	// Re-attaches the loaded playlist to the service, keeping the service's current track
	private void syncWithServicePlaylist(Playlist updated) {
		if (audioService != null && updated != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				// Only a different instance needs remapping: its current index is taken from the
				// service's list, or found again by item and then by URI when the service's track
				// has moved.
				if (!serviceList.equals(playlist)) {
					// If they're not even the same playlist, then we cannot use it
					if (!serviceList.isSameAs(updated)) {
						return;
					}
					int serviceIndex = serviceList.getCurrentIndex();
					if (serviceIndex == -1 ||
							!AudioItem.areSame(serviceList.getItem(serviceIndex), audioService.getCurrentItem())) { // Track has changed - find new index
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							serviceIndex = updated.indexOf(currentItem);
							if (serviceIndex == -1) {
								serviceIndex = updated.indexOfUri(currentItem.uri);
							}
						} else {
							serviceIndex = -1;
						}
					}
					// An index that cannot be found (-1) leaves the updated playlist's own current
					// index unchanged.
					if (updated.isValidIndex(serviceIndex)) {
						updated.setCurrentIndex(serviceIndex);
					}
				}
				updated.playbackState = audioService.getState();
			}
			// The service always receives the updated playlist, even when it had none before.
			audioService.setPlaylist(updated);
			audioService.playerType = 3;
		}
	}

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

	private void applyThemeColors(int color) {
		// -1 takes the text colour from the toolbar theme; any other value is used as given. The
		// accent colour is derived from the result. Play, pause and stop icons are tinted, and the
		// title and time text coloured.
		if (color == -1) {
			int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
				themeColor = color;
			}
		} else {
			themeColor = color;
		}
		themeColorAlt = themeColor;
		int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			themeColorAlt = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), themeColor);
		}
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(themeColor);
		}
		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(themeColor);
		}
		ImageView stopView = (ImageView) findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setAsSound(int position, int type) {
		// Checks run in order: mounted external storage, a playlist, a valid row, not a live
		// stream, and phone service for ringtones; each failure shows its own toast. Otherwise
		// SetRingtoneService receives the item, folder and type.
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
								Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.ixlevan.usaflorida.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.ixlevan.usaflorida.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.ixlevan.usaflorida.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
				Toast.LENGTH_LONG).show();
	}

	private void setTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * Moves the cursor, then starts playback only when the adapter has an item at that row and the
	 * service is bound. If the connection was lost, the play intent is also used to bind again,
	 * and updateNowPlaying then runs from onServiceConnected.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if ((adapter != null ? (AudioItem) adapter.getItem(position) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.ixlevan.usaflorida.extra.TRACK_INDEX", position);
			startService(intent);
			// Clearing the cached title view makes updateNowPlaying write the new track's title.
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updateNowPlaying();
		}
	}

	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Loaded and expanded playlists always start with repeat off.
	 */
	private static Playlist.RepeatMode initialRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}

	private String getSoundTypeName(int type) {
		// Maps a RingtoneManager type to its display name; any type other than ringtone,
		// notification or alarm throws IllegalArgumentException.
		int nameId;
		if (type != RingtoneManager.TYPE_ALARM) {
			switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				nameId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				nameId = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
			}
		} else {
			nameId = R.string.alarm_sound;
		}
		return getString(nameId);
	}

	private void requestPlaylistExpand() {
		// Seeds the manager with a playlist built without tracks, carrying path, source, modes and
		// owner. The track resource ids go in the intent, and the manager expands the tracks,
		// saves the file, and broadcasts PLAYLIST_EXPANDED.
		Intent intent = new Intent("com.ixlevan.usaflorida.Radio97931.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio97931_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio97931/radio_playlist_17";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaybackMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Radio97931_PlaylistManager.setLoadedPlaylist(expander.build());
		intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILES_RES_ID", R.array.Radio97931_track_files);
		intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio97931_track_titles);
		intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio97931_track_descriptions);
		intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio97931_track_types);
		intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", "Radio97931_playlist.json");
		intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * Creates the adapter on first use, handing it the cache service, or gives an existing adapter
	 * the new playlist, then restores the saved scroll. Autoplay follows the same rules as
	 * onServiceConnected, and both flags are cleared only when a playlist and a service are
	 * present.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio97931));
			((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(audioCacheService);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean current = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !current) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!autoPlayPending) {
					return;
				}
				boolean current = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !current) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	private SharedPreferences getAudioPrefs() {
		return getSharedPreferences("com.ixlevan.usaflorida.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getPlaybackMode() {
		// The mode starts as SEQUENTIAL, and that is the value callers receive.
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

	private void restoreListPosition() {
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			// Scrolls to the row saved under "listIndex" by savePlaylistState, or to the top when
			// none is saved.
			int index = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	private void savePlaylistState() {
		if (layoutManager != null) {
			// No fully visible row gives -1, which is stored as row 0. The playback state name and
			// current track are stored only when a playlist exists.
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1) {
				firstVisible = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void stopBlinking() {
		if (blinker != null && timeCurrentView != null) {
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private boolean isPlaylistCurrent() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// Before API 23 no write-settings grant exists, so writing is treated as allowed.
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony manager is treated as having phone service; only an explicit
		// PHONE_TYPE_NONE counts as no phone.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Expands the refresh item's action view to show progress when the item exists; otherwise the
	 * request is remembered in progressWhenReady for onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		boolean pending;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		} else {
			pending = true;
		}
		progressWhenReady = pending;
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Acts only when the service plays this screen's playlist. The title is written only when the
	 * title view is not cached yet. The once-a-second progress updates are restarted while
	 * playing, with the old callback removed first so that two loops never run.
	 */
	private void updateNowPlaying() {
		if (audioService != null && isPlaylistCurrent()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int pos = audioService.getPosition();
				setTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");
				if (audioService.isPlaying() && timeCurrentView != null) {
					timeCurrentView.removeCallbacks(progressRunnable);
					timeCurrentView.postDelayed(progressRunnable, 1000L);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * The playlist is handed over through the manager's static slot before the SAVE intent starts,
	 * so the service saves this exact instance.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.ixlevan.usaflorida.Radio97931.PlaylistManager.action.SAVE", null, this,
				Radio97931_PlaylistManager.class);
		intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", "Radio97931_playlist.json");
		Radio97931_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
    }

    /**
     * Applies player broadcasts, ignoring them all unless the service is playing this screen's
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlaylistCurrent()) return;
			if ("com.ixlevan.usaflorida.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.ixlevan.usaflorida.extra.STATE");
				intent.getIntExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 0);
				// Preparing and Playing show pause and stop blinking; Stopped resets progress and
				// blanks any real title; Paused shows play and starts blinking.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
				switch (playbackState) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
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
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
				}
				// Every state change starts a fresh cache sync, which cancels the previous one so
				// that only the latest state is written; the list is then redrawn.
				if (audioCacheService != null) {
					if (cacheTask != null) {
						cacheTask.cancel(true);
					}
					cacheTask = new CacheSyncTask();
					cacheTask.owner = Radio97931.this;
					cacheTask.execute();
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.ixlevan.usaflorida.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int pos = intent.getIntExtra("com.ixlevan.usaflorida.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setTimeText(TimeFormatter.format(pos));
				} else {
					int pos = intent.getIntExtra("com.ixlevan.usaflorida.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(pos));
				}
			} else if ("com.ixlevan.usaflorida.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// An empty text shows no_track. A non-empty text is blanked while the service is
				// stopped and the title shows something other than no_track.
				String message = intent.getStringExtra("com.ixlevan.usaflorida.extra.NOW_PLAYING_TEXT");
				if (message != null && message.length() != 0) {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						message = "";
					}
				} else {
					message = getString(R.string.no_track);
				}
				setTrackTitle(message);
			} else if ("com.ixlevan.usaflorida.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.ixlevan.usaflorida.broadcast.ERROR".equals(action)) {
    	        String message = intent.getStringExtra("com.ixlevan.usaflorida.extra.ERROR_MESSAGE");
    	        if (message != null) {
    	        	setTrackTitle(message);
    	        }
			}
		}
    }
    
    /**
     * Applies playlist manager results to this screen.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ixlevan.usaflorida.Radio97931.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// playNow is computed against the old playlist before it is replaced, so the
				// service is switched over only if it was empty or playing the same list.
				boolean playNow = audioService != null && 
						(audioService.getPlaylist() == null || 
							audioService.getPlaylist().isSameAs(playlist));
				
				Playlist.RepeatMode cycleMode = initialRepeatMode();
				Playlist.ShuffleMode orderMode = getPlaybackMode();
				Playlist updatedPlaylist = Radio97931_PlaylistManager.getLoadedPlaylist();
				if (updatedPlaylist != null) {
					// The loaded playlist always gets repeat off and the default shuffle mode, is
					// reconciled with the service, shown, and saved back. Blinking is restored if
					// the service is paused on it.
					playlist = updatedPlaylist;
					playlist.repeatMode = cycleMode;
					playlist.shuffleMode = orderMode;
					syncWithServicePlaylist(playlist);
					refreshAdapter();
					savePlaylist();
					if (playNow) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updateNowPlaying();
					if (audioService != null && isPlaylistCurrent()){
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							startBlinking();
						}
					}
				}
			} else if ("com.ixlevan.usaflorida.Radio97931.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be loaded, so the tracks are expanded from the resource
				// arrays.
				requestPlaylistExpand();
			} else if ("com.ixlevan.usaflorida.Radio97931.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playNow = audioService != null && 
						(audioService.getPlaylist() == null || 
							audioService.getPlaylist().isSameAs(playlist));
				
				Playlist.RepeatMode cycleMode = initialRepeatMode();
				Playlist.ShuffleMode orderMode = getPlaybackMode();
				Playlist updatedPlaylist = Radio97931_PlaylistManager.getLoadedPlaylist();
				if (updatedPlaylist != null) {
					playlist = updatedPlaylist;
					playlist.repeatMode = cycleMode;
					playlist.shuffleMode = orderMode;
					syncWithServicePlaylist(playlist);
					refreshAdapter();
					if (playNow) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The refresh progress is hidden even when no expanded playlist was available.
				hideRefreshAction();
			} else if ("com.ixlevan.usaflorida.Radio97931.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.ixlevan.usaflorida.Radio97931.PlaylistManager.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.ixlevan.usaflorida.PlaylistManager.extra.STATUS");
				if (message != null) {
					// Only ERROR_EXPANDING has an effect, and it hides the refresh progress.
					PlaylistStatus status = PlaylistStatus.valueOf(message);
					switch (status) {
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
    
    public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ixlevan.usaflorida.SetRingtoneService.RINGTONE_SET".equals(action)) {
				
			} else if ("com.ixlevan.usaflorida.SetRingtoneService.ERROR".equals(action)) {
				
			}
		}
    }
    
    /*
     * An asynchronous task that checks the cacher for all tracks
     * in the playlist and updates the cache status of those
     * whose state no longer matches.
     */
    final class CacheSyncTask extends AsyncTask {
    	
		/**
		 * The activity whose playlist and services are read; it must be set before execute, as the
		 * state receiver does.
		 */
		Radio97931 owner;
				
		@Override
		protected final Object doInBackground(Object[] objects) {
	    	// Perform actual state sync in the background
	        boolean anyUpdated = false;
	        // Do nothing if no playlist yet or no audio cacher yet
	        Playlist playlist = owner.playlist;
	        AudioService audioService = owner.audioService;
	        AudioCacheService cache = owner.audioCacheService;
	        if (playlist != null && cache != null) {
				// Whether automatic download is allowed is read once per run, so queued entries
				// are started only under that setting.
				boolean autoDownloadEnabled = NetworkState.isDownloadAllowed();
	            if (audioService != null) { // bound to audio service
	            	boolean inCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
	    			// Outside the service's playlist an empty item stands in for the current one,
	    			// so no row of this list matches it.
	    			AudioItem currentItem = inCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
	    			int positionsCount = playlist.size();
	    			
	                for (int position = 0; position < positionsCount; position++) {
	                	
	        			if (isCancelled()) break;
	        			
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem == null) continue;
						String fromUri = audioItem.uri;
						boolean isCurrentItem = audioItem.isSameAs(currentItem);
						
						// Only entries the cache already knows are checked; others are skipped
						// until the cache has them.
						if (cache.isLoaded(fromUri)) { 
							CacheItem cacheItem = cache.getCacheItem(fromUri);
							// Persistent entries lose their flag when the file is gone; otherwise
							// they are left alone.
							if (cacheItem.pinned) { 
								boolean foundInCache = 
	                                      owner.isCachedFile(cacheItem.fileName);
	                              if (!foundInCache) {
									cache.setEntryFlag(fromUri, foundInCache);
									anyUpdated = true;
	                              }
							} else { 
	                          CacheItem.CacheState newStatus = cacheItem.state;
	                          // A downloaded, non-persistent entry becomes flagged if its file
	                          // exists, or is reset to NONE otherwise.
	                          if (newStatus == CacheItem.CacheState.DOWNLOADED) { 
	                              boolean foundInCache = 
	                                  owner.isCachedFile(cacheItem.fileName);
	                              if (foundInCache) {
	            					cache.setEntryFlag(fromUri, foundInCache);
	                              } else {
	            					cache.setStatus(fromUri, CacheItem.CacheState.NONE);
	                              }
								  anyUpdated = true;
	                          }
							}
							
	                      CacheItem.CacheState newStatus = cacheItem.state;
	                      // A queued remote, non-live track starts downloading when automatic
	                      // download is allowed; a playing or streaming entry that is no longer
	                      // the service's current track is marked stopped.
	                      if (autoDownloadEnabled && newStatus == CacheItem.CacheState.QUEUED) {
	                          if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
	            				cache.download(audioItem.uri);
	                          }
	                      } else if (newStatus == CacheItem.CacheState.PLAYING || newStatus == CacheItem.CacheState.STREAMING) {
	                          if (!inCurrentPlaylist || !isCurrentItem) {
	            				cache.setStatus(fromUri, CacheItem.CacheState.STOPPED);
									anyUpdated = true;
	                          }
	                      }
						}

						// If this is the current item, mirror the player state
						// in its cache entry.
	                    if (inCurrentPlaylist && isCurrentItem) {
	                        CacheItem.CacheState newStatus = null;
	                        if (audioService.isPlaying()) {
	                            if (audioService.isStreaming()) {
	                                newStatus = CacheItem.CacheState.STREAMING;
	                            } else {
	                                newStatus = CacheItem.CacheState.PLAYING;
	                            }
	                        } else if (audioService.isPaused()) {
	                            newStatus = CacheItem.CacheState.PAUSED;
	                        }
	                        if (newStatus != null) {
	                            cache.setStatus(fromUri, newStatus);
								anyUpdated = true;
	                        }
	                    }
	                }
	            } else { // not bound to audio service
	    			// Without a bound player only file presence is checked; queued downloads and
	    			// play states are left alone.
	    			int positionsCount = playlist.size();
	    			
	                for (int position = 0; position < positionsCount; position++) {
	                	
	        			if (isCancelled()) break;

	                	AudioItem audioItem = playlist.getItem(position);
						if (audioItem == null) continue;
						String fromUri = audioItem.uri;
	    				
						if (cache.isLoaded(fromUri)) { 
							CacheItem cacheItem = cache.getCacheItem(fromUri);
							if (cacheItem.pinned) { 
								boolean foundInCache = 
	                                      owner.isCachedFile(cacheItem.fileName);
	                              if (!foundInCache) {
									cache.setEntryFlag(fromUri, foundInCache);
									anyUpdated = true;
	                              }
							} else { 
								CacheItem.CacheState newStatus =
								cacheItem.state;
	                          if (newStatus == CacheItem.CacheState.DOWNLOADED) { 
	                              boolean foundInCache = 
	                                  owner.isCachedFile(cacheItem.fileName);
	                              if (foundInCache) {
	                            	  cache.setEntryFlag(fromUri, foundInCache);
	                              } else {
	                            	  cache.setStatus(fromUri, CacheItem.CacheState.NONE);
	                              }
								anyUpdated = true;
	                          }
							}
						}
	                }
	            }
	        }
			// true when any cache entry was written, so onPostExecute knows to redraw.
			return anyUpdated;
		}
		
		@Override
		protected final void onCancelled() {
		}
		
		@Override
		protected final void onPostExecute(Object result) {
			// Runs on the UI thread and redraws the list only when the run was not cancelled and
			// something changed.
			Boolean anyUpdated = (Boolean) result;
			if (!isCancelled() && anyUpdated) {
				if (owner.recyclerView != null) {
					RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
}

/*
 * Presents a radio station playlist in a list with play, pause and stop controls, and keeps it in
 * step with a bound AudioService and AudioCacheService. The playlist is either built directly from
 * resource arrays or, when it can be expanded, loaded or expanded by the
 * Radio97919_PlaylistManager service, which answers with local broadcasts. Those broadcasts, and
 * the state, position and title broadcasts from AudioService, reach the inner receivers, which
 * replace the shared playlist field, push it to the service and redraw the list and controls.
 * Services are bound and receivers registered in onStart and released in onStop, so UI updates
 * only flow while the activity is visible. Context menu rows lead to track info dialogs (ids 2 and
 * 3), cache downloads, and setting a track as a system sound after two permission steps.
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
import android.graphics.Color;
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

public class Radio97919 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean enabledFlag = true;
	/**
	 * One checker is shared by every instance; isParentReachable passes it this activity and the
	 * string "material".
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * -1 means no station chosen yet; onCreate replaces it with StationNames.getDefaultId, and the
	 * share actions use it to build the fallback "listening to" text.
	 */
	int stationId = -1;

	/**
	 * All three receivers are registered in onStart and unregistered in onStop through this one
	 * local manager, so they only hear broadcasts sent inside this app process.
	 */
	private LocalBroadcastManager broadcastManager;
	
	// BroadcastReceiver for handling broadcasts sent by AudioService
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Only the STATE_CHANGED, POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED and ERROR actions
		 * have branches here; TRACK_CHANGED, although in the filter, matches none of them and has
		 * no effect.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Do nothing if user is playing audio from another playlist
			if (! isPlayingPlaylist()) {
				return;
			}
			// Update the UI based on the broadcast
			if ("com.ixlevan.usaflorida.broadcast.STATE_CHANGED".equals(action)) {
				String state;
				state = intent.getStringExtra("com.ixlevan.usaflorida.extra.STATE");
				intent.getIntExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 0);
				
				// Enum valueOf throws IllegalArgumentException if the extra is not exactly a
				// constant name and NullPointerException if the STATE extra is missing, so the
				// service must always send it.
				switch (AudioService.PlaybackState.valueOf(state)) {
				case Stopped:
					// Set progress bar and text to starting position
					if (seekBar == null) {
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					updatePlayButtons(false);
					// The blink timer may have left the time text hidden on an off tick, so it is
					// forced visible after stopping.
					if (blinkTask != null && timeCurrentView != null) {
						blinkTask.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					// The no_track message is kept as it is; any other leftover title is cleared
					// once playback stops.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Preparing:
					if (audioService != null) {
						// While the service prepares, the status line already shows the text the
						// service will play.
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayButtons(true);
					if (blinkTask != null && timeCurrentView != null) {
						blinkTask.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					break;
				case Playing:
					// Make sure controls are visible and start progress timer
					updateNowPlaying();
					updatePlayButtons(true);
					if (blinkTask != null && timeCurrentView != null) {
						blinkTask.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					break;
				case Paused:
					// Blink the time display until playback resumes
					updatePlayButtons(false);
					// Each blink tick toggles the time text, so a paused player shows a flashing
					// position until a later state stops the timer.
					if (blinkTask != null) {
						blinkTask.start();
					}
					break;
				default:
					break;
				}
				// Every state change starts a fresh cache scan; cancelling the previous task first
				// means at most one scan is running, since doInBackground checks isCancelled on
				// each item.
				if (audioCacheService != null) {
					if (cacheTask != null) {
						cacheTask.cancel(true);
					}
					cacheTask = new PlaylistCacheTask();
					// The task reads the playlist and both services through this reference inside
					// doInBackground, so it must be set before execute.
					cacheTask.activity = Radio97919.this;
					cacheTask.execute();
				}
				// Update the list to show new item state
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			
			else if ("com.ixlevan.usaflorida.broadcast.POSITION_CHANGED".equals(action)) {
				// Get the seek position and update seek bar and current time text
				if (seekBar != null) {
					int curPosition;
					// A missing SEEK_POSITION extra reads as 0; the same value feeds both the seek
					// bar progress and the formatted time text.
					curPosition = intent.getIntExtra("com.ixlevan.usaflorida.extra.SEEK_POSITION", 0);
					seekBar.setProgress(curPosition);
					setTimeText(TimeFormatter.format(curPosition));
				} else {
					int curPosition;
					curPosition = intent.getIntExtra("com.ixlevan.usaflorida.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(curPosition));
 				}
			}
			
			else if ("com.ixlevan.usaflorida.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
	            // Stream title may have changed - get latest text and update title
	            String title = intent.getStringExtra("com.ixlevan.usaflorida.extra.NOW_PLAYING_TEXT");
	            // Empty or missing text is shown as no_track; otherwise, when the player is
	            // stopped and the status is not already no_track, the title is blanked so a late
	            // stream title does not reappear after a stop.
	            if (title == null || title.length() == 0) {
	            	title = getString(R.string.no_track);
	            }
				// If player is stopped, don't change status text
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
						statusText != null && !statusText.equals(getString(R.string.no_track))) {
	            	title = "";
	            }
				setTrackTitle(title);
			}
			
			else if ("com.ixlevan.usaflorida.broadcast.ERROR".equals(action)) {
				String errorMessage;
				// Error from audio service - display message
				errorMessage = intent.getStringExtra("com.ixlevan.usaflorida.extra.ERROR_MESSAGE");
				// A broadcast without a message leaves the current status line unchanged.
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
			
			return;
		}
	}

	private static String getEventName() {
		// Yields "radio_event", built from the lowercased word and a fixed suffix.
		return "Radio".toLowerCase() + "_event";
	}
	
	/**
	 * Null while unregistered; onStart creates and registers a new instance and onStop unregisters
	 * it and clears the field.
	 */
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Receives broadcasts sent by the playlist manager service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Playlist results are read from the manager's static current playlist, not from the
		 * intent, so getCurrentPlaylist must hold the result when each broadcast arrives.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action;
			action = intent.getAction();
			if ("com.ixlevan.usaflorida.Radio97919.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// needToPlay is decided against the playlist shown before it is replaced below:
				// the service either has none or holds one that isSameAs the old one.
				boolean needToPlay = false;
				if (audioService != null) {
					if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) {
						// Music service has no playlist or is already playing this one
						needToPlay = true;
					}
				}
				// With the helpers below, a loaded playlist always gets repeat OFF and shuffle
				// SEQUENTIAL, whatever the saved file held.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist playlistFromFile = Radio97919_PlaylistManager.getCurrentPlaylist();
				if (playlistFromFile != null) {
					playlist = playlistFromFile;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The service's playlist is updated before refreshList so the current index
					// and playback state are already copied when the list redraws.
					updateServicePlaylist(playlist);
					// Refresh the list
					refreshList();
					// Always save the loaded playlist for next time it is read
					savePlaylistFile();
					// Update player state after refreshList() so everything is set up
					if (needToPlay) {
						// needToPlay can only be true when audioService was non-null above, so
						// this call does not need its own null check.
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updateNowPlaying();
					// A paused track keeps blinking after the list is replaced, matching what
					// onServiceConnected does after a bind.
					if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTask != null) {
							blinkTask.start();
						}
					}
				}		            
			}
			
			else if ("com.ixlevan.usaflorida.Radio97919.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When nothing could be loaded, the playlist is rebuilt by expansion, which also
				// turns on the refresh spinner.
				expandPlaylist();
			}
			
			else if ("com.ixlevan.usaflorida.Radio97919.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean needToPlay = false;
				if (audioService != null) {
					if (audioService.getPlaylist() == null  ||  audioService.getPlaylist().isSameAs(playlist)) {
						// Music service has no playlist or
						// is already playing and needs to update playlist
						needToPlay = true;
					}
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				// Same steps as PLAYLIST_LOADED except no save here, since the expand request
				// already sets SAVE_AFTER_EXPANDING.
				Playlist playlistFromFile = Radio97919_PlaylistManager.getCurrentPlaylist();
				if (playlistFromFile != null) {
	            	playlist = playlistFromFile;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(playlist);

	            	// Refresh the list
					refreshList();
	            	
	            	// Update player state after refreshList() so everything is set up
	            	if (needToPlay) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
	            	}
				}
            	// Turn off spinner
            	stopRefreshSpinner();
			}
			
            else if ("com.ixlevan.usaflorida.Radio97919.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status;
                status = intent.getStringExtra("com.ixlevan.usaflorida.PlaylistManager.extra.STATUS");
        	    if (status != null) {
					// valueOf throws on an unknown status name; only ERROR_EXPANDING stops the
					// spinner, other statuses leave it as it is.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
        	        switch (playlistStatus) {
					case ERROR_EXPANDING:
						stopRefreshSpinner();
						break;

					default:
						break;
					}
        	    }
            }
		}
	}

	private SetRingtoneReceiver ringtoneReceiver;
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action;
			action = intent.getAction();
			if ("com.ixlevan.usaflorida.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			
			else if ("com.ixlevan.usaflorida.SetRingtoneService.ERROR".equals(action)) {
			}
		}	
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * The list's playlist; onServiceConnected may replace it with the service's own instance so
	 * both sides then share one object.
	 */
	private Playlist playlist;
	private CacheLoadState cacheLoadState;

	/**
	 * Inflated in onCreateDialog for dialog 2 and read by onPrepareDialog and onSaveInstanceState;
	 * null until that dialog is first created.
	 */
	private View trackInfoView;
	/**
	 * These fields hold the last track info shown, written by showTrackInfo, and are saved and
	 * restored so dialog 2 can be refilled after a rotation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	/**
	 * The item whose info is being fetched; set before showDialog(3) and cleared when the fetch
	 * finishes, fails or is cancelled.
	 */
	AudioItem pendingItem;
	/**
	 * The running info fetch, cancelled from the progress dialog's cancel listener and from
	 * onDestroy.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Compared in isNewBadHtml to skip a repeat station info request; saved and restored under the
	 * key "LastBad7Html". volatile makes a write from one thread visible to readers on another.
	 */
	volatile String lastBadUrl;

	/**
	 * seekBar and trackTitleView are cleared in onStop and found again lazily by the methods that
	 * need them.
	 */
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Set from a non-white toolbar color and used as the background of the player controls.
	 */
	private int themeColor;
	private int textColor = -536870913;
	private int altTextColor = -536870913;

	/**
	 * serviceBinding is true from bindService until onServiceConnected; onStop unbinds when either
	 * flag is set, so a bind still in flight is also released.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;

	private AudioCacheService audioCacheService;
	/**
	 * Holds the return value of bindService, so it stays false if the cache service could not be
	 * bound.
	 */
	private boolean cacheBound;
	private PlaylistCacheTask cacheTask;

	/**
	 * Chooses the playlist source: true goes through the playlist manager's load and expand
	 * actions, false builds the playlist directly in onCreate.
	 */
	private boolean playlistExpandable;
	/**
	 * True only for a fresh launch that did not come from a notification; consumed once by
	 * refreshList or onServiceConnected.
	 */
	private boolean autoPlayPending;
	private int displayRotation = -1;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean configRetained;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Null until the options menu is built, and stays null when the refresh item is removed from
	 * it.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a spinner request made before the refresh item exists; onCreateOptionsMenu starts
	 * the spinner when it finds this set.
	 */
	private boolean progressPending;
	/**
	 * Decides whether the refresh item is kept in the options menu; saved across recreation.
	 */
	private boolean needRefreshAction;
	
	/**
	 * True while dialog 2 is showing; both of its dismiss paths clear it, and it is saved so the
	 * dialog can be shown again after a rotation.
	 */
	boolean showingTrackInfo;
	/**
	 * 1 ringtone, 2 notification, 3 alarm, -1 none; kept with the track index across the system
	 * settings screen and the permission dialog.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Mirrors the last status line text, even when its view is missing, so it can be saved and
	 * compared with the no_track string.
	 */
	private String statusText;
	
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One toast is reused so quick toggles replace its text instead of queueing several toasts.
	 */
	private Toast toast = null;

	/**
	 * With the values set here, the row context menu offers only track info and share.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareVisible = true;

	private boolean blinkState = false;
	/**
	 * Each tick shows the time text if blinkState is true and hides it otherwise, then flips the
	 * flag, so the text alternates between visible and invisible.
	 */
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
				blinkState = ! blinkState;
			}
		}
	});

	/**
	 * Created with the constructing thread's looper, which for an activity is the main thread, so
	 * runnables posted to it run on the UI thread.
	 */
	private final Handler handler = new Handler();

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio97919_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Handle the write settings request 
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// Permission was granted
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					// With write settings granted, the flow moves on to the storage permission
					// check for the saved sound type and track.
					checkPermissionAndSetSound(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				// Permission was not granted - finish
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	// Handles click events from buttons
	@Override
	public void onClick(View v) {
		if (v == null) return;
		final int viewId = v.getId();
		if (viewId == R.id.play) {
			// Start playing the current track
			if (audioService != null) {
				// Must set playlist before calling startService
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// With no playlist the service is asked to play index 0.
				intent.putExtra("com.ixlevan.usaflorida.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 3);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		
		else if (viewId == R.id.pause) {
			// Pause playback
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		
		else if (viewId == R.id.stop) {
			// Stop playback
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		
		else if (viewId == R.id.prev) {
			// When the service plays this playlist the request goes to it; otherwise only the
			// list's current index moves and the rows are redrawn, without starting playback.
			if (isPlayingPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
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
		}
		
		else if (viewId == R.id.next) {
			if (isPlayingPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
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
		}
		
		// Handle shuffle toggle
		else if (viewId == R.id.indicator_shuffle) {
			// Any mode other than SEQUENTIAL counts as shuffled, so the toggle switches it back to
			// SEQUENTIAL.
			Playlist.ShuffleMode playlistMode = (playlist != null) ? playlist.shuffleMode : getPlaylistMode();
			if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		
		// Toggle repeat mode among off, repeat single, repeat all
		else if (viewId == R.id.indicator_repeat) {
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or
			// null mode starts the cycle from OFF.
			Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeatMode) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;

			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;

			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;

			default:
				break;
			}
		}
	}
	
	// Handle click on a row in the list
	@Override
	public void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position >= 0) {
			playTrack(position);
			
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	// Builds the context menu for each row based on item state
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Each entry's group id names the action and its item id is the row position;
		// onContextItemSelected decodes both, so the two methods must agree on the group numbers.
		if (this.playlist != null && this.playlist.isValidIndex(position)) {
			AudioItem item;
			item = this.playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			// Add option to set this track as phone ringtone or alarm
			if (ringtoneAllowed) {
				// The ringtone entry also requires isPhoneCapable; notification and alarm entries
				// do not.
				if (isPhoneCapable()) {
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
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the track index; -1 means an item not built by this activity, which
		// goes to the superclass.
		int trackIndex = item.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		AudioItem audioItem;
		switch (groupId) {
		case 6:
			// Track info
			if (playlist != null) {
				audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					pendingItem = audioItem;
					// Showing dialog 3 runs onPrepareDialog, which starts the fetch for
					// pendingItem, so pendingItem must be set first.
					showDialog(3);
				}
			}
			break;

		case 1:
			// Sound groups 1 to 3 first need the write settings permission, then storage
			// permission in checkPermissionAndSetSound.
			if (ringtoneAllowed) {
				if (canWriteSettings()) {
					checkPermissionAndSetSound(1, trackIndex);
				} else {
					requestWriteSettingsPermission(1, trackIndex);
				}
			}
			break;

		case 2:
			if (notificationAllowed) {
				if (canWriteSettings()) {
					checkPermissionAndSetSound(2, trackIndex);
				} else {
					requestWriteSettingsPermission(2, trackIndex);
				}
			}
			break;

		case 3:
			if (alarmAllowed) {
				if (canWriteSettings()) {
					checkPermissionAndSetSound(3, trackIndex);
				} else {
					requestWriteSettingsPermission(3, trackIndex);
				}
			}
			break;

		case 4:
			if (shareAllowed) {
				Intent intent = null;
				if (playlist != null) {
					audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						String msg = buildTrackLabel(audioItem);
			            if (msg.length() == 0) {
		            		// A track with neither title nor link shares the station name instead.
		            		msg = getString(R.string.listening_to, StationNames.getName(this, stationId));
			            }
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, msg);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
				}
			}
			break;

		case 11:
			// Download the track into the cache and play it when the download begins
			if (this.playlist != null) {
				audioItem = this.playlist.getItem(trackIndex);
				// Only remote items that are not live streams can be downloaded; other items are
				// silently skipped.
				if (audioItem != null && audioItem.isRemote() && ! audioItem.type.isLiveStream()) {
					// A fresh request code keeps this PendingIntent distinct from earlier ones, so
					// the system does not match it to a previous play request with different
					// extras.
					int requestCode = IdGenerator.next();
					Playlist playlist = this.playlist;
					String title = audioItem.title;

		            Intent intent = new Intent("com.ixlevan.usaflorida.audio.action.PLAY", null, this, AudioService.class);
		            intent.putExtra("com.ixlevan.usaflorida.extra.TRACK_INDEX", trackIndex);
		            intent.putExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 3);
		            if (playlist != null) {
		            	intent.putExtra("com.ixlevan.usaflorida.extra.PLAYLIST_ID", playlist.id);
		            }
					// The play intent carries the playlist id, the manager's action prefix and a
					// second PendingIntent that runs a manager load of "Radio97919_playlist.json".
					intent.putExtra("com.ixlevan.usaflorida.extra.PLAYLIST_MANAGER_PREFIX", Radio97919_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						intent.putExtra("com.ixlevan.usaflorida.extra.TITLE", title);
					}
					Intent loadIntent = Radio97919_PlaylistManager.createLoadIntent(this, "Radio97919_playlist.json");
					intent.putExtra("com.ixlevan.usaflorida.extra.PLAYLIST_LOAD_INTENT", 
							PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

					PendingIntent pendingIntent =
							PendingIntent.getService(this, requestCode, intent, 0);
		            if (pendingIntent != null) {
		    			// A bound cache service is called directly; otherwise a DOWNLOAD intent
		    			// with AUTOPLAY true hands it the play PendingIntent to fire.
		    			if (audioCacheService != null) {
		    				audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
		    			} else {
							// Send request to make cache service download and play the track
							Intent cacheIntent = new Intent("com.ixlevan.usaflorida.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.ixlevan.usaflorida.extra.FROM_URI", audioItem.uri);
							cacheIntent.putExtra("com.ixlevan.usaflorida.extra.AUTOPLAY", true);
							cacheIntent.putExtra("com.ixlevan.usaflorida.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(cacheIntent);
		    			}
						getEventName();
						getActivityTitleForAnalytics();
		            } else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
							 .show();
		            }
				}
			}
			break;

		case 12:
			// Download the track into the cache without playing it
			if (this.playlist != null) {
				audioItem = this.playlist.getItem(trackIndex);
				if (audioItem != null && audioItem.isRemote() && ! audioItem.type.isLiveStream()) {
		            // Same download path as group 11 but with AUTOPLAY false and no play intent.
		            if (audioCacheService == null) {
						Intent cacheIntent = new Intent("com.ixlevan.usaflorida.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.ixlevan.usaflorida.extra.FROM_URI", audioItem.uri);
						cacheIntent.putExtra("com.ixlevan.usaflorida.extra.AUTOPLAY", false);
						startService(cacheIntent);
		            } else {
		            	audioCacheService.download(audioItem.uri);
		            }
				}
			}
			break;

		case 13:
			// Cancelling needs the bound cache service; without it the request is dropped.
			if (this.playlist != null && audioCacheService != null) {
				audioItem = this.playlist.getItem(trackIndex);
				if (audioItem != null) {
					audioCacheService.cancelDownload(audioItem.uri);
				}
			}
			break;

		case 14:
		case 15:
			// Groups 14 and 15 both play the selected track.
			playTrack(trackIndex);
			
			getEventName();
			getActivityTitleForAnalytics();
			break;

		case 16:
			// Pause and stop only act when the row is the current track of the playlist the
			// service is playing; auto-play is turned off first.
			if (audioService != null && this.playlist != null &&
			    this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
				audioService.playerType = 3;
				audioService.setAutoPlay(false);

				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;
			
		case 17:
			if (audioService != null && this.playlist != null &&
			    this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
				audioService.playerType = 3;
				audioService.setAutoPlay(false);

				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;
			
		case 18:
			// Rewind the track to the beginning
			if (audioService != null && this.playlist != null) {
				boolean updateList = false;
				// For the current track the player is reset as well; for any other track only the
				// cache entry's stored value is set to 0, which needs the cache service.
				if (this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					audioService.reset();

	    			if (audioCacheService != null) {
			            audioCacheService.setEntryInt(this.playlist.getUri(trackIndex), 0);
	    			}
					updateList = true;
			    } else if (audioCacheService != null) {
		            audioCacheService.setEntryInt(this.playlist.getUri(trackIndex), 0);
					updateList = true;
		        }

				// Update list to show the new item state
				if (updateList) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;

		case 19:
			if (this.playlist != null) {
				audioItem = this.playlist.getItem(trackIndex);
				if (audioItem != null) {
					// Deletion goes through the bound cache service when present, otherwise
					// through a DELETE intent that starts it.
					if (audioCacheService == null) {
						Intent intent = new Intent("com.ixlevan.usaflorida.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.ixlevan.usaflorida.extra.FROM_URI", audioItem.uri);
						startService(intent);
		            } else {
		            	audioCacheService.deleteEntry(audioItem.uri);
		            }
				}
			}
			break;

		default:
			return super.onContextItemSelected(item);
		}
		
		// Every handled group returns true so the superclass does not also handle the item.
		return true;
	}

	/**
	 * Called when the activity is first created or recreated.
	 * Inflates the player controls, sets up the list, restores saved state
	 * and starts loading or building the playlist.
	 * @param savedInstanceState - may be null
	 */
	@SuppressWarnings({ "deprecation" })
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The superclass must run first because it sets the content view that every findViewById
		// below depends on.
		super.onCreate(savedInstanceState);

		// Get broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		// Show title in toolbar instead of application name
		setToolbarTitle(R.string.Radio97919_activity_title);

		// Inflate layout that presents the player controls
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			// With an inflated id of -1 the inflated root keeps the id defined in radio_controls
			// rather than taking a new one.
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(-1);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Connect control buttons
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

		// Set up for RecyclerView
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Later methods call recyclerView.getAdapter without a null check, so the layout must
		// contain R.id.recycler.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Get resource id of application name
		if (stationId == -1) {
			stationId = StationNames.getDefaultId(this);
		}

		// Restore persistent data if available
		if (savedInstanceState != null) {
			// Show pending track info dialog if rotated
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// These keys must match the ones written in onSaveInstanceState; a missing key reads
			// as null, false or 0.
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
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
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			// An explicit track index from the launching intent; -1 when absent.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Auto-play is only armed for a fresh launch. Example: after a rotation savedInstanceState
		// is non-null, so autoPlayPending is false and autoPlayTrack is reset to -1, and playback
		// is not restarted.
		autoPlayPending = savedInstanceState == null && ! fromNotification;
		if (! autoPlayPending) {
			autoPlayTrack = -1;
		}
		
		// Check playlist starting source and mode
		if (! Radio97919_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio97919_track_types, R.array.Radio97919_track_files);

			if (this.playlistExpandable) {
				this.needRefreshAction = true;

				// 86400000 ms is 24 hours; while a track info dialog is showing or pending, 0 is
				// passed as the maximum age instead.
				long maxAge = (showingTrackInfo || pendingItem != null) ? 0 : 86400000L;
				loadPlaylist(maxAge);

			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio97919/radio_playlist_6";
                // The non-expandable path builds the playlist synchronously from the four resource
                // arrays, so refreshList can show it at once without any broadcast.
                expander = expander.addTracks(this,
						R.array.Radio97919_track_files, R.array.Radio97919_track_titles, R.array.Radio97919_track_descriptions, R.array.Radio97919_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                // The name must stay the same here and in expandPlaylist(), since playlists from
                // either path are compared with isSameAs().
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
				this.playlist = expander.build();

				refreshList();
            }
		} else {
			// Restored state already holds the expandable flag, so it is only recomputed on a
			// fresh launch.
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio97919_track_types, R.array.Radio97919_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Radio97919_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}
		
		// Volume keys control the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Set up ads if enabled
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Remember the initial rotation of the screen
		WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
		
		// The initial rotation is recorded from the default display when one is available.
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
			
		// Initialize widget colors
		applyThemeColor(Color.WHITE);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		
		switch (id) {
		case 2:
			// Track info
			LayoutInflater inflater = LayoutInflater.from(this);
			// Kept in a field because onPrepareDialog fills this view each time dialog 2 is shown.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Both OK and cancel clear the flag so the dialog is not shown again
							// after a rotation.
							showingTrackInfo = false;
					    }
					})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					});
			dialog = builder.create();
			break;
		
		case 3:
			// Getting track info
			ProgressDialog pDialog = new ProgressDialog(this);
			dialog = pDialog;

            pDialog.setMessage(getString(R.string.getting_track_info));
            pDialog.setIndeterminate(true);
            pDialog.setOnCancelListener(
            		new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							// Cancelling stops the fetch and removes dialog 3 so the next
							// showDialog(3) builds a fresh one; nothing happens when no task is
							// pending.
							if (pendingTask != null) {
								pendingTask.cancel(true);
								pendingTask = null;
								pendingItem = null;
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

	// Create the Options Menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// Add the share button action
		if (shareVisible) {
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
		
        // The spinner request saved in progressPending can only be carried out now that the
        // refresh item exists.
        if (needRefreshAction) {
			// Add the refresh button action
        	refreshMenuItem = menu.findItem(R.id.refresh);
        
			if (progressPending) {
				startRefreshSpinner();
			}
        } else {
        	refreshMenuItem = null;
        	menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
		// Set up ads if enabled
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	// Cancels any pending track info request before shutting down the activity 
	@Override
	public void onDestroy() {
		// The pending fetch is cancelled before the service reference is dropped, and the blink
		// timer is stopped so its runnable no longer touches the view.
		if (this.pendingTask != null) {
			this.pendingTask.cancel(true);
			this.pendingTask = null;
		}
		this.pendingItem = null;
		this.audioService = null;
		this.blinkTask.stop();
		
		super.onDestroy();
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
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
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected void onUserLeaveHint() {
	}

	// Option menu item handler
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// handled stays false for unknown items and for the shuffle items, so the superclass also
		// sees those.
		boolean handled = false;
		Playlist.ShuffleMode mode;
		Playlist.RepeatMode repeatMode;
		AudioItem playingItem;
		String title;
		
		switch (item.getItemId()) {
		case R.id.repeat_mode_off:
			if (this.playlist != null) {
				repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode, null);

				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (this.playlist != null) {
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, null);

				handled = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (this.playlist != null) {
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, null);

				handled = true;
			}
			break;

		case R.id.share:
	        String msg = "";
	        // Example: the service plays "Song" from a remote uri, so the message becomes the
	        // listening_to text for "Song", a space, then the uri; the no_track text is not used
	        // as a title.
	        if (audioService != null && audioService.hasTrack()) {
				title = audioService.getNowPlayingText();
	            if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
	            	msg = getString(R.string.listening_to, title);
	            }
				playingItem = audioService.getCurrentItem();
	            if (playingItem != null && playingItem.isRemote()) {
	                if (msg.length() > 0) {
	                	msg += " ";
	                }
                	msg += playingItem.uri;
	            }
	        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
	            // Without a track in the service, the playlist's current item is described by
	            // buildTrackLabel.
	            msg = buildTrackLabel(playlist.getCurrentItem());
	        }
            if (msg.length() == 0) {
        		msg = getString(R.string.listening_to, StationNames.getName(this, stationId));
            }
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, msg);
			startActivity(intent);
			
			handled = true;
			break;

		case R.id.shuffle_mode_off:
			mode = Playlist.ShuffleMode.SEQUENTIAL;
			setShuffleMode(mode, null);
			handled = false;
			break;
				
		case R.id.shuffle_mode_on:
			mode = Playlist.ShuffleMode.SHUFFLE;
			setShuffleMode(mode, null);
			handled = false;
			break;
				
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		case R.id.stop:
		    if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			    startService(stopIntent);
		    }
			
			handled = true;
			break;

		case R.id.refresh:
			// The list position is saved first so the list can scroll back to it after the
			// expanded playlist arrives.
			saveListState();
		    expandPlaylist();
		    	
		    getEventName();
		    getActivityTitleForAnalytics();
			
			handled = true;
			break;

		default:
			break;
		}

		// If no handling was done above, let superclass handle the click
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saving here covers every way of leaving the activity, including rotation and
		// backgrounding.
		saveListState();
		configRetained = false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles the user's choice of allowing or denying the app to write sound files.
	 */	
	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
		// Request codes 1 to 3 are the sound types passed by checkPermissionAndSetSound, and
		// pendingTrackIndex was saved there; the pending values are cleared for every code,
		// including ones passed to the superclass.
		switch (requestCode) {
		case 1:
            if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
				setMediaAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case 2:
            if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
				setMediaAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case 3:
            if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
				setMediaAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, results);
			break;
        }
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
    }
	
	@Override
	protected void onRestart() {
		super.onRestart();

		// When user switches back to app, refresh list if needed
		if (this.playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio97919_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}

	}

	@Override
	protected void onRestoreInstanceState (Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configRetained = true;
		
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * Saves the track info dialog state, refresh flags and status line.
	 * 
	 * @param outState
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// If item fetch is in progress, save it so it can be requested again when recreated
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastBadUrl);
		
		// Store Track info dialog data
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is only written while dialog 2 is showing; otherwise the key is absent
		// and onCreate restores 0.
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

		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		// Save status line
		outState.putString("StatusText", statusText);
	}


	@Override
	public void onStop() {
		super.onStop();

		// Save current playlist if it can be expanded
		if (playlistExpandable && !Radio97919_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistFile();
		}

		if (cacheTask != null) {
    		cacheTask.cancel(true);
        	cacheTask = null;
        }

		// Unbinds even when the connection has not yet been reported, then clears both flags so
		// onStart binds again.
		if (serviceBound || serviceBinding) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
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
		
		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressUpdater);
		}

		// Clear references to player View items
		if (trackTitleView != null) {
			// Clearing these references makes the next update look the views up again.
			trackTitleView = null;
		}
		if (seekBar != null) {
			seekBar = null;
		}
		
		// Turn off spinner
		stopRefreshSpinner();
	}

	/**
	 * Binds to the audio service, registers the broadcast receivers and updates the player state.
	 */
	@Override
	public void onStart() {
		// Binds and registers here, and onStop undoes it, so the activity only receives updates
		// while visible.
		super.onStart();

		this.playerType = PodcastPreferences.getPlayerType(this);
		
		// Bind to the AudioService
		if (! serviceBound && ! serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.ixlevan.usaflorida.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 3);
			bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Create and register broadcast receiver for messages coming 
		// from media player service to activity
		if (audioServiceReceiver == null) {
			// Actions listed here must match the strings compared in
			// AudioServiceReceiver.onReceive.
			IntentFilter filter = new IntentFilter("com.ixlevan.usaflorida.broadcast.STATE_CHANGED");
			filter.addAction("com.ixlevan.usaflorida.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ixlevan.usaflorida.broadcast.POSITION_CHANGED");
			filter.addAction("com.ixlevan.usaflorida.broadcast.TRACK_CHANGED");
			filter.addAction("com.ixlevan.usaflorida.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioServiceReceiver = this.new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
			    broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixlevan.usaflorida.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ixlevan.usaflorida.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = this.new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
			    broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		
		if (playlistReceiver == null) {
			// The playlist manager actions must match the strings compared in
			// PlaylistManagerReceiver.onReceive.
			IntentFilter filter = new IntentFilter("com.ixlevan.usaflorida.Radio97919.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ixlevan.usaflorida.Radio97919.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ixlevan.usaflorida.Radio97919.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ixlevan.usaflorida.Radio97919.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ixlevan.usaflorida.Radio97919.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = this.new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
			    broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Update the player and list state
		updateNowPlaying();
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
		// A white toolbar color leaves the controls' background unchanged; the text color is
		// applied in every case.
		if (toolbarColor != Color.WHITE) {
			this.themeColor = toolbarColor;

			// Use the toolbar color as background of the player controls
			LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(this.themeColor);
			}
		}
		
		applyThemeColor(textColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Checks the permission to write external storage before setting a sound.
	 */
	private void checkPermissionAndSetSound(int requestCode, int trackIndex) {
		// Granted: the sound is set at once. Denied before: a confirm dialog explains, and OK
		// requests with the saved code. Otherwise: the permission is requested directly.
		// onRequestPermissionsResult finishes the last two paths.
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;
		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

			// If previously asked but denied, explain before asking again
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                    	@Override
                    	public final void onClick(DialogInterface dialog, int which) {
                    		// showConfirmDialog gives the same listener to both buttons, so the
                    		// button id is what tells OK from Cancel.
                    		switch (which) {
                    		case DialogInterface.BUTTON_POSITIVE: 
                    			ActivityCompat.requestPermissions(Radio97919.this, new String[]{
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE}, Radio97919.this.pendingRequestCode);

				                break;

                    		case DialogInterface.BUTTON_NEGATIVE: 
                    		default:
                    			// Finish
                    			Radio97919.this.pendingRequestCode = -1;
								Radio97919.this.pendingTrackIndex = -1;
                    			break;
                    		}
                    	}
                    },
                    new DialogInterface.OnCancelListener() {
                    	@Override
                    	public void onCancel(DialogInterface dialog) {
                			// Finish
    						pendingRequestCode = -1;
							pendingTrackIndex = -1;
                    	}
                    });
            
            } else {
            	ActivityCompat.requestPermissions(this,
	                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// Permission was granted, go ahead and perform the action
			switch (requestCode) {
			case 1:
				setMediaAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
		
			case 2:
				setMediaAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setMediaAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
				
			default:
				break;
			}
			
			// Finish
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
        }
	}
	
    private boolean canWriteSettings() {
        // Before Android M, writing system settings needs no runtime grant, so the check passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        	return Settings.System.canWrite(this);
		}
		return true;
    }
    
	/**
	 * Ask user permission to modify system sound settings.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		// Opens the system screen for this package's write settings grant; onActivityResult picks
		// up result code 50 and continues.
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int buttonId) {
		    		switch (buttonId) {
		    		case DialogInterface.BUTTON_POSITIVE: 
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.ixlevan.usaflorida"));
						startActivityForResult(intent, 50);

		                break;

		    		case DialogInterface.BUTTON_NEGATIVE: 
		    		default:
		    			// Finish
		    			Radio97919.this.pendingRequestCode = -1;
						Radio97919.this.pendingTrackIndex = -1;
		    			break;
		    		}
					return;
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
	    			// Finish
	    			Radio97919.this.pendingRequestCode = -1;
					Radio97919.this.pendingTrackIndex = -1;
				}
			});
	}
	
	/**
	 * Color.WHITE means take the text color from the toolbar theme; if that theme is missing, the
	 * previous textColor stays. Example: applyThemeColor(Color.RED) tints the play, pause and stop
	 * icons and both texts red.
	 */
	private void applyThemeColor(int textColor) {

		if (textColor == Color.WHITE) {
			int itemTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (itemTheme != 0) {
				textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, itemTheme));
				this.textColor = textColor;
			}
		} else {
			this.textColor = textColor;
		}
		this.altTextColor = this.textColor;

		int itemTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (itemTheme != 0) {
			this.altTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, itemTheme), this.textColor);
		}

		// Update the player play, pause, and stop colors
		ImageView button;
		button = (ImageView)findViewById(R.id.play);
		if (button != null) {
			button.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView)findViewById(R.id.pause);
		if (button != null) {
			button.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView;
		textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(this.textColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(this.textColor);
		}

		button = (ImageView)findViewById(R.id.stop);
		if (button != null) {
			button.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets the given track as a ringtone, notification sound or alarm.
	 * First checks for external storage and issues an error if not mounted.
	 * 
	 * @param trackIndex - track list item index
	 * @param ringtoneType - RingtoneManager.TYPE_RINGTONE, TYPE_ALARM, or TYPE_NOTIFICATION
	 */
	private void setMediaAsSound(int trackIndex, int ringtoneType) {
		// Checks run in order: storage mounted, playlist present, valid index, not a live stream,
		// phone present for ringtones; each failure shows its own toast.
		if (isStorageMounted()) {
			AudioItem audioItem = null;
			String dirPath;

            if (this.playlist != null) {
	    		if (this.playlist.isValidIndex(trackIndex)) {
	    			audioItem = this.playlist.getItem(trackIndex);
	    		}
	    		if (audioItem != null) {
		    		if (! audioItem.type.isLiveStream()) {
		    			// Only allow ringtone to be set if user has a phone
		    		    if (isPhoneCapable() || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
		    				// Ask the ringtone service to set this audio file as the sound
		    			    dirPath = playlist.folder;
		    				Intent intent = new Intent(this, SetRingtoneService.class);
		    				intent.putExtra("com.ixlevan.usaflorida.SetRingtoneService.AUDIO_ITEM", audioItem);
		    				intent.putExtra("com.ixlevan.usaflorida.SetRingtoneService.AUDIO_FOLDER", dirPath);
		    				intent.putExtra("com.ixlevan.usaflorida.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		    				startService(intent);
		    		    } else {
		    		    	Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
		    		    }
		    		} else {
		    			// getSoundTypeName throws for any type other than the three
		    			// RingtoneManager constants used by the callers.
		    			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
		    					Toast.LENGTH_LONG).show();
		    		}
		    	} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		    	}
           } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}
	
	// Detect whether device has a phone radio in it
	private boolean isPhoneCapable() {
		// A missing TelephonyManager counts as a phone; only a reported PHONE_TYPE_NONE rules it
		// out.
		boolean isPhone = false;
		
		TelephonyManager telMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			isPhone = true;
		}
		return isPhone;
	}
	
	private String getSoundTypeName(int ringtoneType) {
		int resId;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;

		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
		}
		return getString(resId);
	}
	
	private static boolean isStorageMounted() {
		// Compares the platform's storage state string with MEDIA_MOUNTED, so a read-only mount
		// also counts as not mounted.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	
	/**
	 * -1 means no explicit track to auto-play.
	 */
	private int autoPlayTrack = -1;
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder carries a reference to the service object, which is cast to AudioService.
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;
			
			updateNowPlaying();

			// Make sure player controls match state if track is paused
			if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTask != null) {
					blinkTask.start();
				}
			}

			// Synchronize AudioService's playlist with current
			if (playlist != null && audioService != null) {
				// An empty or missing service playlist is replaced by this one; a playlist that
				// isSameAs this one is adopted instead, so list and service share the same
				// instance.
				Playlist audioPlaylist = audioService.getPlaylist();
				if (audioPlaylist == null || audioPlaylist.size() == 0) {
					// AudioService has no playlist - assign one
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else if (playlist.isSameAs(audioPlaylist)) {
					// Update loaded playlist to match one already in service
					playlist = audioPlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					
					// Refresh the list
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(audioPlaylist);
					}
				}
				// An explicit track from the intent wins over the first-track auto-play. It starts
				// only when the service is stopped, or paused on a different playlist. Both are
				// consumed so a reconnect does not play again.
				boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && ! playlist.isSameAs(audioPlaylist));
				if (autoPlayTrack >= 0) {
					if (mayAutoPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					if (mayAutoPlay) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
			audioService = null;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
	    @Override
	    public void onServiceConnected(ComponentName className, IBinder binder) {
	    	// The current cache file is set to "audio_cache.dat" before "Radio97919_cache.dat" is
	    	// loaded in the background.
	    	audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
	        cacheBound = true;

	        String fileName = "audio_cache.dat";
	        audioCacheService.setCurrentFile(fileName);
			
			fileName = "Radio97919_cache.dat";
	        audioCacheService.loadInBackground(fileName);

	        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
	        if (adapter != null) {
	        	// The adapter needs the cache service to show each row's cache state.
	        	adapter.setCacheService(audioCacheService);
	        }
	    }

	    @Override
	    public void onServiceDisconnected(ComponentName className) {
 	    	// Only the references are cleared; cacheBound stays true, so onStop still unbinds.
 	    	audioCacheService = null;
	    	cacheLoadState = null;
	    }
	};

	private Runnable progressUpdater = new Runnable() {
	    // The runnable reposts itself every 1000 ms only while the service is playing, so it stops
	    // on pause or stop; a position of -1 shows "0:00".
	    @Override
	    public void run() {
	    	// Invoked each second during playback
			int timeInMilliseconds;
			if (audioService != null) {
				if (seekBar != null) {
					// Set seek position
					timeInMilliseconds = audioService.getPosition();
					if (timeInMilliseconds != -1) {
						seekBar.setProgress(timeInMilliseconds);
			    		// Set position string
						setTimeText(TimeFormatter.format(timeInMilliseconds));
					}
					else {
						seekBar.setProgress(timeInMilliseconds);
			    		// Set position string
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					timeInMilliseconds = audioService.getPosition();
					if (timeInMilliseconds != -1) {
			    		// Set position string
						setTimeText(TimeFormatter.format(timeInMilliseconds));
					}
					else {
			    		// Set position string
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
	    }
	};

	/**
	 * Sets text showing current playback time.
	 * 
	 * @param text
	 */
	private void setTimeText(String text) {
		// Looked up lazily because the view may not exist yet when a broadcast or restore first
		// sets the time.
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * The index is set on the list first, then checked against the adapter; nothing is sent to the
	 * service unless the adapter has an item there and the service is connected.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

    	PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    	AudioItem playItem = (adapter != null) ? (AudioItem)adapter.getItem(index) : null;
		if (playItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
		
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.ixlevan.usaflorida.extra.TRACK_INDEX", index);
			startService(intent);
			// Force reload of title
			trackTitleView = null;
			// When not bound yet, the play intent is also used to bind so the controls are updated
			// once the connection arrives.
			if (! serviceBound) {
				serviceBinding = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateNowPlaying();
			}
		}
	}
	
	/**
	 * Updates the text displayed in the status line.
	 * 
	 * @param text
	 */
	private void setTrackTitle(String text) {
		// statusText is stored even if the view is missing, so onSaveInstanceState can keep it.
		this.statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}
	
	/**
	 * Background task that checks the cache status of all playlist items.
	 */
	final class PlaylistCacheTask extends AsyncTask {
		/**
		 * Must be assigned before execute; doInBackground reads the playlist and both services
		 * through it.
		 */
		Radio97919 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			boolean allowNetworkCache;
			boolean allowEntryCache, allowEntryPreload;
			int i, n;
			String itemId;
			AudioItem audioItem;
			CacheItem cacheItem;
			CacheItem.CacheState cacheState;
			
			AudioItem playingItem;
			boolean isPlaying;
			Playlist playlist = activity.playlist;
			AudioService audioService = activity.audioService;
			AudioCacheService audioCacheService = activity.audioCacheService;
			
			if (playlist != null && audioCacheService != null) {
            	// The network rule is read once per run, so all items are judged by the same
            	// setting.
            	allowNetworkCache = NetworkState.isDownloadAllowed();
				
				if (audioService != null) {
				    boolean connected = playlist.isSameAs(audioService.getPlaylist());
				    // When the service plays another playlist, items are compared with
				    // AudioItem.empty() instead of that playlist's current item.
				    playingItem = connected ? audioService.getCurrentItem() : AudioItem.empty();
					n = playlist.size();
					// The loop stops at the first cancelled check, leaving later items unchecked.
					for (i = 0; i < n && ! isCancelled(); i++) {
						audioItem = playlist.getItem(i);
						if (audioItem != null) {
							itemId = audioItem.uri;
							isPlaying = audioItem.isSameAs(playingItem);
							if (audioCacheService.isLoaded(itemId)) {
								cacheItem = audioCacheService.getCacheItem(itemId);
								// A downloaded entry stays marked only if its local file still
								// exists.
								if (cacheItem.pinned) {
				    				// Check that the downloaded file still exists
				    				allowEntryCache = false;
				    				if (audioCacheService != null &&
				    					cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
				    					// The local path comes from the cache service; an empty or
				    					// missing file name counts as no file.
				    					File localFile = new File(audioCacheService.getLocalPath(cacheItem.fileName));
				    					allowEntryCache = localFile.exists();
				    				}
				    				if (! allowEntryCache) {
				    					audioCacheService.setEntryFlag(itemId, false);
				    					changed = true;
				    				}
				    				
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
				    				// Check that the downloaded file still exists
				    				allowEntryCache = false;
				    				if (audioCacheService != null &&
				    					cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
				    					File localFile = new File(audioCacheService.getLocalPath(cacheItem.fileName));
				    					allowEntryCache = localFile.exists();
				    				}
				    				if (allowEntryCache) {
				    					audioCacheService.setEntryFlag(itemId, true);
				    				} else {
				    					audioCacheService.setStatus(itemId, CacheItem.CacheState.NONE);
				    				}
				    				changed = true;
								}
								
								// Restart any downloads that are queued and should be preloaded
								cacheState = cacheItem.state;
								// Preloading needs both the network permission read above and a
								// QUEUED state; live streams and local items are never downloaded.
								allowEntryPreload = allowNetworkCache && (cacheState == CacheItem.CacheState.QUEUED);
								if (allowEntryPreload) {
									if (audioItem.isRemote() && ! audioItem.type.isLiveStream()) {
										audioCacheService.download(audioItem.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) &&
											(! connected || ! isPlaying)) {
									audioCacheService.setStatus(itemId, CacheItem.CacheState.STOPPED);
				    				changed = true;
								}
							}
							
							// The current track then gets STREAMING, PLAYING or PAUSED from the
							// live service state, which overrides any STOPPED set just above.
							if (connected && isPlaying) {
								// This is the currently playing track
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										audioCacheService.setStatus(itemId, CacheItem.CacheState.STREAMING);
				    				    changed = true;
									} else {
										audioCacheService.setStatus(itemId, CacheItem.CacheState.PLAYING);
				    				    changed = true;
									}
								} else if (audioService.isPaused()) {
									audioCacheService.setStatus(itemId, CacheItem.CacheState.PAUSED);
			    				    changed = true;
								}
							}
						}
					}
				} else {
					// Without the audio service only file presence is checked; no playback state
					// is written.
					n = playlist.size();
					for (i = 0; i < n && ! isCancelled(); i++) {
						audioItem = playlist.getItem(i);
						if (audioItem != null) {
							itemId = audioItem.uri;
							if (audioCacheService.isLoaded(itemId)) {
								cacheItem = audioCacheService.getCacheItem(itemId);
								if (cacheItem.pinned) {
				    				allowEntryCache = false;
				    				if (audioCacheService != null &&
				    					cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
				    					File localFile = new File(audioCacheService.getLocalPath(cacheItem.fileName));
				    					allowEntryCache = localFile.exists();
				    				}
			    					if (! allowEntryCache) {
			    						audioCacheService.setEntryFlag(itemId, false);
				    					changed = true;
			    					}
				    				
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
				    				allowEntryCache = false;
				    				if (audioCacheService != null &&
				    					cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
				    					File localFile = new File(audioCacheService.getLocalPath(cacheItem.fileName));
				    					allowEntryCache = localFile.exists();
				    				}
			    					if (allowEntryCache) {
			    						audioCacheService.setEntryFlag(itemId, true);
			    					} else {
			    						audioCacheService.setStatus(itemId, CacheItem.CacheState.NONE);
			    					}
			    					changed = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			
			return changed;
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;
			if (! isCancelled() && changed && this.activity.recyclerView != null) {
	            RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
	            if (adapter != null) {
	            	adapter.notifyDataSetChanged();
	            }
			}
		}

		@Override
		protected final void onCancelled() {
			
		}
	}

	/**
	 * The local starts as SEQUENTIAL, so the result is SEQUENTIAL on every call.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}
	
    private void restoreScrollPosition() {
    	// Uses the same "listIndex" key saveListState writes; 0 when nothing was saved.
    	SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    	if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			// Scroll the list to the saved position
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
    	}
    }

    /**
     * Saves the list position and player state to the activity preferences.
     */
    private void saveListState() {
        // Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
        // playback state and current index; commit writes synchronously.
        if (layoutManager == null) {
        	return;
        }
        int position = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (position == RecyclerView.NO_POSITION) {
        	position = 0;
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    	if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
        	if (editor != null) {
                editor.putInt("listIndex", position);
                if (playlist != null) {
                	editor.putString("playerState", playlist.playbackState.name());
        			int currentTrackIndex = playlist.getCurrentIndex();
        			editor.putInt("currentTrack", currentTrackIndex);
                }
                editor.commit();
        	}
    	}
    }
    
	/**
	 * Asks the playlist manager to save the current playlist.
	 */
	private void savePlaylistFile() {
		// The playlist travels through the manager's static current playlist, not the intent, so
		// it is set before the service starts.
		Intent intent = new Intent("com.ixlevan.usaflorida.Radio97919.PlaylistManager.action.SAVE", null, this, Radio97919_PlaylistManager.class);
		intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", "Radio97919_playlist.json");
		Radio97919_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(intent);
	}

	private void expandPlaylist() {
		// The skeleton playlist uses the same path, source, modes and owner as onCreate so the
		// results compare as the same playlist; the manager gets the four resource array ids and
		// answers with PLAYLIST_EXPANDED.
		Intent intent = new Intent("com.ixlevan.usaflorida.Radio97919.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio97919_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio97919/radio_playlist_6";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Radio97919_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILES_RES_ID", R.array.Radio97919_track_files);
		intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio97919_track_titles);
		intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio97919_track_descriptions);
		intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio97919_track_types);
		intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", "Radio97919_playlist.json");
		intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

		startRefreshSpinner();
	}

	/**
	 * Turns on the spinner in the options menu to indicate refresh is active,
	 * or remembers to do so once the menu item exists.
	 */
	private void startRefreshSpinner() {
		// With no refresh item yet, the request is stored in progressPending for
		// onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressPending = false;
		} else {
			progressPending = true;
		}
    }

	/**
	 * Turns off the spinner in the options menu to indicate completion.
	 */
	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		
		// Cleared even without a menu item so a stale request cannot restart the spinner later.
		progressPending = false;
    }

	private static Playlist.RepeatMode getRepeatMode() {
		// Loaded and expanded playlists always start with repeat OFF.
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Passes a reloaded playlist to the audio service, keeping the track that is currently playing.
	 */
	private void updateServicePlaylist(Playlist newPlaylist) {
		// Returns early, leaving the service untouched, when it holds a playlist that is neither
		// equal to this one nor the same as the new one. Otherwise the playing item is found in
		// the new list: example, the service plays uri X at index 4 and the new list has X at 2,
		// so the new current index is 2.
		if (audioService != null && newPlaylist != null) {
			Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null) {
				if (! audioPlaylist.equals(playlist)) {
					if (! audioPlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// Update reloaded playlist to match what's currently playing
					int currentTrackIndex = audioPlaylist.getCurrentIndex();
					if (currentTrackIndex == -1 || ! AudioItem.areSame(audioPlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentTrackIndex = newPlaylist.indexOf(currentItem);
							if (currentTrackIndex == -1) {
								// The uri search is the fallback when the item itself is not found
								// in the new playlist.
								currentTrackIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							currentTrackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentTrackIndex)) {
						newPlaylist.setCurrentIndex(currentTrackIndex);
					}
				}
				// Always keep the current player state
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Asks the playlist manager to load the playlist file if it is not older than the given age.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		// The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, depending on whether
		// the file could be read within the given age.
		Intent intent = new Intent("com.ixlevan.usaflorida.Radio97919.PlaylistManager.action.LOAD", null, this, Radio97919_PlaylistManager.class);
		intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", "Radio97919_playlist.json");
		intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	// Returns true if user is playing current list
	private boolean isPlayingPlaylist() {
		// True only when the service's playlist isSameAs the one shown, so actions for another
		// screen's playback are skipped.
		return this.audioService != null && this.playlist != null &&
		   		this.playlist.isSameAs(this.audioService.getPlaylist());
	}
	
	private void updatePlayButtons(boolean isPlaying) {
		// Pause is shown only while this playlist is playing; in every other case the play button
		// is shown.
		boolean showPauseButton = isPlaying && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPauseButton) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPauseButton) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	private void updateNowPlaying() {
	    // Does nothing while the service plays a different playlist, so those controls are left as
	    // they were.
	    if (audioService != null && isPlayingPlaylist()) {
	        if (audioService.hasTrack()) {
	        	if (trackTitleView == null) {
		        	setTrackTitle(audioService.getNowPlayingText());
		        }
	    		int timeInMilliseconds = audioService.getPosition();
	    		if (timeInMilliseconds != -1) {
	    			setTimeText(TimeFormatter.format(timeInMilliseconds));
	    		}
	    		else {
	    			setTimeText("0:00");
	    		}
	            if (audioService.isPlaying() && timeCurrentView != null) {
	        		// Keep updating the seek position every second
	        		timeCurrentView.removeCallbacks(progressUpdater);
	        		timeCurrentView.postDelayed(progressUpdater, 1000);
	            }
	        } else {
	    		setTimeText("0:00");
	        }
			updatePlayButtons(audioService.isPlaying());
	    }
	}
		
	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * Shows the current playlist in the list and starts any pending auto-play.
	 */
	private void refreshList() {
		// The adapter is created once with this activity as its click and context menu listener;
		// later calls only swap the playlist.
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			
	        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist,
	        								R.layout.audio_list_row_radio97919));
			((PlaylistAdapter)recyclerView.getAdapter()).setCacheService(audioCacheService);
		} else {
			PlaylistAdapter adapter;
			adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(this.playlist);
			}
		}

     	restoreScrollPosition();

    	// Auto-play needs both the playlist and the service; whichever arrives second, here or in
    	// onServiceConnected, starts the track once.
    	if (this.playlist == null || audioService == null) {
	    	return;
    	}

      	if (autoPlayTrack >= 0) {
      		boolean isPlayingList = playlist.isSameAs(audioService.getPlaylist());
      		// Starts only when the service is stopped or paused on another playlist, so a track
      		// already playing here is not restarted.
      		if (audioService.isStopped() || (audioService.isPaused() && ! isPlayingList)) {
      			playTrack(autoPlayTrack);
      		}
      		autoPlayTrack = -1;
      	} else if (autoPlayPending) {
      		boolean isPlayingList = playlist.isSameAs(audioService.getPlaylist());
      		if (audioService.isStopped() || (audioService.isPaused() && ! isPlayingList)) {
      			playTrack(0);
      		}
      	} else {
      		// Nothing pending, so the flag is left as it is.
      		return;
      	}
      	autoPlayPending = false;
	}

	private SharedPreferences getLocalPreferences() {
		// Both shuffle and repeat modes are stored in this shared file, separate from the
		// activity's own preferences.
		return getSharedPreferences("com.ixlevan.usaflorida.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Records the shuffle mode in shared preferences and shows a toast message if supplied.
	 * 
	 * @param mode
	 * @param msg
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
		// Both the list's playlist and the service's playlist get the new mode, which may be one
		// object or two.
		if (this.playlist != null) {
			this.playlist.shuffleMode = mode;
		}
		Playlist playingPlaylist = null;
		if (this.audioService != null) {
			playingPlaylist = audioService.getPlaylist();
		}
		// If a playlist is loaded in the player, update it there also
    	if (playingPlaylist != null) {
			playingPlaylist.shuffleMode = mode;
	     }
		
		// Update preferences for next use
		SharedPreferences prefs = getLocalPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
    			editor.putString("PLAYLIST_MODE", mode.name());
    			editor.commit();
    		}
		}

		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}
	

	/**
	 * Records the repeat mode in shared preferences and shows a toast message if supplied.
	 * 
	 * @param mode
	 * @param msg
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
		// Pass new state to AudioService and the playlist
		if (this.audioService != null) {
			// The service is told first, then the list's playlist, then the mode is stored under
			// "REPEAT_MODE".
			this.audioService.setRepeatMode(mode);
		}
		if (this.playlist != null) {
     		this.playlist.repeatMode = mode;
     	}

		// Update preferences for next use
		SharedPreferences prefs = getLocalPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
    			editor.putString("REPEAT_MODE", mode.name());
    			editor.commit();
    		}
		}

		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}	
	}

	private void showToast(String text) {
		if (text != null && text.length() > 0) {
		    // The toast is built once with empty text and reused afterwards.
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
	 * Fills in the track info dialog, or starts fetching the track info.
	 */
	@SuppressWarnings({ "deprecation" })
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Dialog 2 is filled from the trackInfo fields; dialog 3 starts the right fetch for
		// pendingItem.
		super.onPrepareDialog(id, dialog);

		// Update track info fields
		if (id == 2) {
			if (this.showingTrackInfo && this.trackInfoView != null) {
				
				// Update the title
				TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					titleView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
											trackInfoTitle : getString(R.string.track_has_no_title));
				}
				
				// Update the artist
				View artistHeaderView = this.trackInfoView.findViewById(R.id.artist_heading);
				View artistDividerView = this.trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
				
				// Each optional section hides its heading, divider and text together when its
				// value is empty, so no blank heading is left.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeaderView != null) {
						artistHeaderView.setVisibility(View.VISIBLE);
					}
					if (artistDividerView != null) {
						artistDividerView.setVisibility(View.VISIBLE);
					}
					if (artistView != null) {
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeaderView != null) {
						artistHeaderView.setVisibility(View.GONE);
					}
					if (artistDividerView != null) {
						artistDividerView.setVisibility(View.GONE);
					}
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}
				
				// Update the album
				View albumHeaderView = this.trackInfoView.findViewById(R.id.album_heading);
				View albumDividerView = this.trackInfoView.findViewById(R.id.album_line);
				TextView albumView = (TextView)this.trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeaderView != null) {
						albumHeaderView.setVisibility(View.VISIBLE);
					}
					if (albumDividerView != null) {
						albumDividerView.setVisibility(View.VISIBLE);
					}
					if (albumView != null) {
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeaderView != null) {
						albumHeaderView.setVisibility(View.GONE);
					}
					if (albumDividerView != null) {
						albumDividerView.setVisibility(View.GONE);
					}
					if (albumView != null) {
						albumView.setVisibility(View.GONE);
					}
				}
				
				// Update the year
				View yearHeaderView = this.trackInfoView.findViewById(R.id.year_heading);
				View yearDividerView = this.trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
				
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeaderView != null) {
						yearHeaderView.setVisibility(View.VISIBLE);
					}
					if (yearDividerView != null) {
						yearDividerView.setVisibility(View.VISIBLE);
					}
					if (yearView != null) {
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeaderView != null) {
						yearHeaderView.setVisibility(View.GONE);
					}
					if (yearDividerView != null) {
						yearDividerView.setVisibility(View.GONE);
					}
					if (yearView != null) {
						yearView.setVisibility(View.GONE);
					}
				}
				
				// Update the Shoutcast data
				View shoutcastHeaderView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastDividerView = this.trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeaderView != null) {
						shoutcastHeaderView.setVisibility(View.VISIBLE);
					}
					if (shoutcastDividerView != null) {
						shoutcastDividerView.setVisibility(View.VISIBLE);
					}
					if (shoutcastView != null) {
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeaderView != null) {
						shoutcastHeaderView.setVisibility(View.GONE);
					}
					if (shoutcastDividerView != null) {
						shoutcastDividerView.setVisibility(View.GONE);
					}
					if (shoutcastView != null) {
						shoutcastView.setVisibility(View.GONE);
					}
				}
				
				// Update the description
				View descriptionHeaderView = this.trackInfoView.findViewById(R.id.description_heading);
				View descriptionDividerView = this.trackInfoView.findViewById(R.id.description_line);
				TextView descriptionView = (TextView)this.trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeaderView != null) {
						descriptionHeaderView.setVisibility(View.VISIBLE);
					}
					if (descriptionDividerView != null) {
						descriptionDividerView.setVisibility(View.VISIBLE);
					}
					if (descriptionView != null) {
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);
						// Restore the dialog's scroll position
						final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posting delays the scroll until after the dialog's layout pass, when
							// the saved offset can apply.
							scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
						}
					}
				} else {
					if (descriptionHeaderView != null) {
						descriptionHeaderView.setVisibility(View.GONE);
					}
					if (descriptionDividerView != null) {
						descriptionDividerView.setVisibility(View.GONE);
					}
					if (descriptionView != null) {
						descriptionView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Live streams use StreamInfoTask unless the uri equals lastBadUrl, which goes
			// straight to the fallback; assets use AssetMetadataTask; other items use
			// StreamMetadataTask.
			final AudioItem item = this.pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
			    	if (isNewBadHtml(item.uri)) {
						this.pendingItem = item;
						StreamInfoTask task = new StreamInfoTask(new Radio97919StreamInfoListener(this, item));
		    			pendingTask = task;
				    	task.execute(new String[]{item.uri});
				    	return;
			    	}
		    		// Station info request failed before - show station description as a fallback
                    showTrackInfo(item, TrackInfo2.empty());
                    return;
				}
				this.pendingItem = item;
				TrackInfoCallback callback = new Radio97919TrackInfoCallback(this, item);
				if (item.isAsset()) {
					AssetMetadataTask task = new AssetMetadataTask(callback);
					pendingTask = task;
			    	try {
						String fileName = item.uri;
						String folder = (playlist != null) ? playlist.folder : null;
						// Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a null or
						// empty folder opens "a.mp3".
						String path = (folder != null && !"".equals(folder)) ? folder + "/" + fileName : fileName;
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						// A missing asset closes the progress dialog and opens the info dialog with
						// the item's own title and description.
						e.printStackTrace();
						pendingTask = null;
						this.pendingItem = null;
						if (handler != null) {
							// The dialog change is posted so it runs after onPrepareDialog returns
							// rather than while dialog 3 is still being prepared.
							handler.post(new Radio97919ShowInfoRunnable(this, item));
						}
						return;
					}
				}
				StreamMetadataTask task = new StreamMetadataTask(callback);
				pendingTask = task;
		    	task.execute(new String[]{item.uri});
		    	return;
			}
			// Nothing to get info for - close the progress dialog
			if (handler != null) {
				// With no pending item the error runnable is posted to close the progress dialog.
				handler.post(new Radio97919ErrorRunnable(this));
			}
		}
	}

	/**
	 * Shows a dialog with OK and Cancel buttons.
	 * @param question
	 * @param onClickListener
	 * @param onCancelListener
	 */
	private void showConfirmDialog(String question, DialogInterface.OnClickListener onClickListener,
			DialogInterface.OnCancelListener onCancelListener) {
		
		// The same click listener serves OK and Cancel; callers switch on the button id.
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
			.setMessage(question)
	    	.setPositiveButton(android.R.string.ok, onClickListener)
	    	.setNegativeButton(android.R.string.cancel, onClickListener)
			.setOnCancelListener(onCancelListener);

		builder.create().show();
	}


	/**
	 * Shows the track info dialog filled with the station status.
	 * @param item
	 * @param info
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		// Pending fields are cleared at once; the dialog swap is posted so it runs on the UI
		// thread.
		this.pendingTask = null;
		this.pendingItem = null;
		
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Removing dialog 3 forces a fresh progress dialog next time.
					removeDialog(3);

                    String shoutcast = "";
        			// The check compares references with TrackInfo2.empty(); any other info builds
        			// the station lines. Example: title "Station" and song "Tune" give "Station",
        			// a blank line, then "Tune".
        			if (info != null && info != TrackInfo2.empty()) {
						String lineSeparator = System.getProperty("line.separator");
						
	                    trackInfoTitle = (info.getSongTitle().length() > 0) ?
	                    		                   item.title + lineSeparator + lineSeparator + info.getSongTitle() :
	                    		                   item.title;
	    				// The station block lists online status, current and unique listeners,
	    				// peak, maximum and bitrate, one per line.
	    				shoutcast = getString((info.online != 0)  ? R.string.metadata_status_online
                                                             : R.string.metadata_status_offline) + lineSeparator +
								       getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator +
								       getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
								       getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
								       getString(R.string.metadata_bitrate, info.bitrate);
					} else {
			            // Displays the station description as a fallback
	                    trackInfoTitle = item.title;  
                        shoutcast = "";
					}
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    		                   
                    // Reset the scrolling
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
					showDialog(2);
					
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Builds the "listening to" text for a track: title, album, artist and year,
	 * followed by the link when the track has one.
	 * @param item
	 * @return text
	 */
	private String buildTrackLabel(AudioItem item) {
		// Example: title "Song", album "A", year "1999" and no artist give "Song (A, 1999)"; a
		// remote item appends a space and the uri; an item with no title uses the uri alone.
		String text = "";
		
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
    			if (hasAlbum || hasArtist || hasYear) {
					String suffix = " (";
					if (hasAlbum) {
						suffix += album;
						if (hasArtist) {
							suffix += ", " + artist;
						}
						if (hasYear) {
							suffix += ", " + year;
						}
					} else if (hasArtist) {
						suffix += artist;
						if (hasYear) {
							suffix += ", " + year;
						}
					} else if (hasYear) {
						suffix += year;
					}
					suffix += ")";
					title += suffix;
				}

				if (item.isRemote()) {
					text = ((title.length() > 0) ? title + " " : title) + item.uri;
				} else {
					text = title;
				}
			} else if (item.uri != null && item.uri.length() > 0) {
				text = item.uri;
			}
		}
		
		// Wrapped in the "listening to" text unless the text is empty.
		return (text.length() > 0) ? getString(R.string.listening_to, text) : "";
	}

	/**
	 * Returns true if the given address is not the one whose info request failed last.
	 * @param uri
	 */
	private boolean isNewBadHtml(String uri) {
		// Returns false for a null uri; while lastBadUrl is null, every non-null uri counts as
		// new.
		return uri != null && !uri.equals(lastBadUrl);
	}
}

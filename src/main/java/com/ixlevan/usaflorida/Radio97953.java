/*
 * Runs a radio station screen that lists a playlist in a RecyclerView and drives playback through
 * a bound AudioService, with AudioCacheService holding download state for each track. The playlist
 * is built directly from resource arrays, or, when those arrays need expanding, it is loaded,
 * expanded and saved by Radio97953_PlaylistManager, which hands the result back through a static
 * slot and a local broadcast. onStart binds both services and registers three local-broadcast
 * receivers, and onStop undoes all of it. Broadcasts from the audio service update the controls,
 * and each one restarts a CacheSyncTask that reconciles cache entries with files on disk and with
 * the service's current track. Track details and ringtone setting each pass through a short chain
 * of dialogs, permission requests or background tasks, with state kept in fields between the
 * steps.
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
 * Acts as the click listener for the player buttons and as the adapter's row-click and
 * context-menu listener, so every row and control action comes back through methods of this class.
 */
public class Radio97953 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Shared by every instance; isParentReachable asks it whether the parent screen can be reached
	 * under the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * Name of the playlist file the playlist manager loads and saves; it is passed as an extra on
	 * the LOAD, EXPAND and SAVE requests and to createLoadIntent.
	 */
	private static final String PLAYLIST_FILENAME = "Radio97953_playlist.json";
	/**
	 * setCurrentFile and loadInBackground receive these two names as soon as the cache service
	 * connects.
	 */
	private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
	private static final String AUDIO_CACHE_NAMESPACE = "Radio97953_cache.dat";
	/**
	 * One day in milliseconds: 1000 * 60 * 60 * 24 = 86,400,000. It is the max-age extra for a
	 * normal load in onCreate and for the reload in onRestart.
	 */
	private static final long MAX_PLAYLIST_AGE_MILLISECS = 1000L * 60 * 60 * 24;

	/**
	 * Keys in this activity's own preferences, written by saveListState; restoreListScroll reads
	 * back only the scroll index.
	 */
	private static final String KEY_LAST_SCROLL_INDEX = "listIndex";
	private static final String KEY_CURRENT_TRACK_INDEX = "currentTrack";
	private static final String KEY_PLAYER_STATE = "playerState";

	/**
	 * These codes serve three purposes: they are the type argument of requestRingtoneSet, the
	 * permission request code, and the case labels onRequestPermissionsResult maps to
	 * RingtoneManager types.
	 */
	private static final int FILE_PERMISSION_REQUEST_RINGTONE = 1;
	private static final int FILE_PERMISSION_REQUEST_NOTIFICATION = 2;
	private static final int FILE_PERMISSION_REQUEST_ALARM = 3;

	/**
	 * onActivityResult checks for this request code when the system write-settings screen returns.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	/**
	 * Dialog ids passed to showDialog; onCreateDialog builds each dialog once and onPrepareDialog
	 * refills it on every showing.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Group ids for context-menu entries. Each entry's item id is the row's playlist position,
	 * which onContextItemSelected uses to find the track again.
	 */
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION = 2;
	private static final int MENU_GROUP_ALARM = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;

	/**
	 * Written to audioService.playerType and sent as the PLAYER_TYPE extra on start and play
	 * requests.
	 */
	private static final int PLAYER_TYPE = 3;

	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing so
	 * onSaveInstanceState can carry it across recreation.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Holds the return value of bindService, so it becomes true when the bind is requested, before
	 * cacheConnection reports the connection.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * At most one sync runs at a time; starting a new one cancels the previous one, and onStop
	 * cancels whatever is left.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Inflated once by onCreateDialog for the track info dialog; onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Text shown by the track info dialog. setTrackInfo fills these values, and they are saved and
	 * restored with instance state so a recreated dialog shows the same content.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose details are being fetched; a non-null value means a fetch is under way, and it
	 * is saved as a parcelable so onCreate can restart the fetch after recreation.
	 */
	AudioItem trackInfoItem;
	/**
	 * Fetch task now running; the progress dialog's cancel and onDestroy cancel it.
	 */
	TrackInfoTask metadataTask;
	/**
	 * Address whose metadata fetch last failed; shouldFetch refuses it. Declared volatile so a
	 * write from any thread is seen by reads on others.
	 */
	volatile String lastBadUrl;
	/**
	 * When true, the playlist comes from the playlist manager; onStop saves it and onRestart
	 * reloads or re-expands it.
	 */
	private boolean playlistExpandable;
	/**
	 * True only on a fresh creation that did not come from a notification; whichever of
	 * onServiceConnected or refreshList first sees both a playlist and the service uses it once
	 * and clears it.
	 */
	private boolean autoPlayOnStart;
	private boolean retainingConfig;

	// RecyclerView objects
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Null until onCreateOptionsMenu finds the refresh item, and set back to null when that item
	 * is removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a refresh animation requested before the menu existed; onCreateOptionsMenu starts it
	 * once the item is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh item in the options menu. It is set when the playlist is expandable and is
	 * saved with instance state.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;

	private Playlist playlist;
	private CacheLoadState cacheLoadState;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * -1 means not resolved yet. onCreate fills it from StationNames.getDefaultId.
	 */
	int stationId = -1;
	/**
	 * -1 means no request is pending. These two values carry the chosen ringtone type and row
	 * across the write-settings screen and the permission dialog, and every end of that flow sets
	 * them back to -1.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * A single toast is reused so that a new message replaces the one on screen instead of queuing
	 * behind it.
	 */
	private Toast toast = null;

	private int textColor = 0xDFFFFFFF;
	private int tintColor = 0xDFFFFFFF;

	/**
	 * serviceBound turns true in onServiceConnected. serviceBindPending turns true as soon as
	 * bindService is called, so onStart does not bind a second time while a connection is
	 * outstanding. onStop clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindPending = false;

	/**
	 * These flags gate both the context-menu entries and their handlers. Nothing else in this
	 * class assigns them, so share is the only one of the four that is offered.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;

	/**
	 * Flipped on every blink tick to alternate the time display between shown and hidden.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity on the main thread, so runnables posted to it, such as the dialog
	 * steps in showTrackInfo, run on the UI thread.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track requested through the "AutoPlayTrack" intent extra on a fresh creation, with -1
	 * meaning none. It takes precedence over autoPlayOnStart and is consumed once.
	 */
	private int autoPlayTrackIndex = -1;

	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder carries a reference to the service; after this point, updateNowPlaying
			// and isPlaybackActive can act.
			Radio97953.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			Radio97953.this.serviceBound = true;

			// update our UI

			updateNowPlaying();

			// blink the time display while playback is paused

			if (audioService != null && isPlaybackActive()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			// check if we need to set or update the audio service playlist

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// If the service holds no tracks, it is given this playlist. If it holds the same
				// content, this activity adopts the service's object, so index and state changes
				// the service makes show up in the list. Any other playlist in the service is left
				// alone.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE;
					audioService.setAutoPlay(false);
				} else if (playlist.isSameAs(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.playerType = PLAYER_TYPE;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// do we need to start playback?

				boolean canStart = audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(servicePlaylist);
				// Both autoplay requests are cleared whether or not playback started, so a later
				// reconnect does not start a track again.
				if (autoPlayTrackIndex >= 0) {
					if (canStart) {
						playTrack(autoPlayTrackIndex);
					}
					autoPlayTrackIndex = -1;
					autoPlayOnStart = false;
				} else if (autoPlayOnStart) {
					if (canStart) {
						playTrack(0);
					}
					autoPlayOnStart = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Called only when the connection is lost unexpectedly; onStop unbinds without going
			// through here.
			Radio97953.this.serviceBound = false;
			Radio97953.this.audioService = null;
		}
	};
	private ServiceConnection cacheConnection = new ServiceConnection() {
		// Called when the connection with the service is established
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			Radio97953.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			Radio97953.this.cacheServiceBound = true;
			// The cache file and namespace are set before loading starts, so the load reads the
			// right cache.
			audioCacheService.setCurrentFile(AUDIO_CACHE_FILENAME);
			audioCacheService.loadInBackground(AUDIO_CACHE_NAMESPACE);
			// The adapter may not exist yet; in that case refreshList gives it the cache service
			// when it creates it.
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheService(audioCacheService);
			}
		}

		// Called when the connection with the service disconnects unexpectedly
		@Override
		public void onServiceDisconnected(ComponentName className) {
			// cacheServiceBound stays true here, so onStart does not bind again until onStop has
			// unbound.
			Radio97953.this.audioCacheService = null;
			Radio97953.this.cacheLoadState = null;
		}
	};

	/**
	 * Each tick swaps the visibility of the time display. stopBlinking stops the timer and forces
	 * the display visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Redraws position and time, then posts itself again in 1000 ms for as long as the service
	 * reports playing, so the updates end on their own when playback stops. A position of -1 means
	 * unknown and shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {

					// get the current position and update the progress bar and time display
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");		// show that we don't know the current position
					}

					// post the next update, if needed
					if (audioService.isPlaying()) {
						// With a seek bar present the next tick is posted on it; otherwise it is
						// posted on the time view. updateNowPlaying and onStop remove pending
						// ticks through the time view.
						seekBar.postDelayed(progressUpdater, 1000);
					}

				} else {

					// get the current position and display it
					int position = audioService.getPosition();
					if (position != -1) {
						setCurrentTime(TimeFormatter.format(position));
					} else {
						setCurrentTime("0:00");	// show that we don't know the current position
					}

					// post the next update, if needed
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Builds share text from a track. For example, title "Song", artist "A", no album and year
	 * "1999" give "Song (A, 1999)". A remote track gets its address appended after a space. A
	 * track without a title falls back to its address. The text is wrapped in the listening_to
	 * string, or an empty string is returned when nothing is known.
	 */
	private String getListeningText(AudioItem item) {
		String listeningText = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				// Details go in one bracket, separated by commas, in the order artist, album,
				// year, and only the non-empty ones are included.
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details += artist;
						if (hasAlbum) {
							details += ", " + album;
						}
						if (hasYear) {
							details += ", " + year;
						}
					} else if (hasAlbum) {
						details += album;
						if (hasYear) {
							details += ", " + year;
						}
					} else if (hasYear) {
						details += year;
					}
					title = details + ")";
				}
				if (item.isRemote()) {
					// title is never empty at this point, so the result is always the title, a
					// space, and the address.
					listeningText = (title.length() > 0 ? title + " " : title) + item.uri;
				} else {
					listeningText = title;
				}
			} else if (item.uri != null && item.uri.length() > 0) {
				listeningText = item.uri;
			}
		}
		String fullText = (listeningText.length() > 0 ? getString(R.string.listening_to, listeningText) : "");
		return fullText;
	}

	/**
	 * type is one of the FILE_PERMISSION_REQUEST codes. Without storage permission, the request
	 * goes either through a rationale dialog or straight to the system prompt, and the answer
	 * arrives in onRequestPermissionsResult, which uses pendingTrackIndex. With permission already
	 * granted, the ringtone is set immediately.
	 */
	private void requestRingtoneSet(int type, int position) {
		// this method should be called after checking if the user has allowed us to write settings

		pendingRingtoneType = type;
		pendingTrackIndex = position;

		int writePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (writePermission != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
							// Negative and every other button except positive share this case, so
							// only OK goes on to the permission request.
							default: {
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
							}
							case DialogInterface.BUTTON_POSITIVE: {
								// The request code is the pending type, so
								// onRequestPermissionsResult can tell which kind of sound to set.
								ActivityCompat.requestPermissions(Radio97953.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				});
				// Returns with the pending values still set; the permission result handler uses
				// them and then clears them.
				return;
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
				return;
			}
		}

		// permission has been granted, set the ringtone

		switch (type) {
			case FILE_PERMISSION_REQUEST_RINGTONE: {
				setRingtone(position, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case FILE_PERMISSION_REQUEST_NOTIFICATION: {
				setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case FILE_PERMISSION_REQUEST_ALARM: {
				setRingtone(position, RingtoneManager.TYPE_ALARM);
				break;
			}
		}
		// clear the pending ringtone type and track
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Asks the playlist manager to read PLAYLIST_FILENAME no older than maxAge. The outcome
	 * arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.ixlevan.usaflorida.Radio97953.PlaylistManager.action.LOAD", null, this, Radio97953_PlaylistManager.class);
		intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Clears the fetch fields first, so a recreation no longer restarts the fetch. The dialog swap
	 * is posted to handler, so it runs on the UI thread: the progress dialog is removed before the
	 * info dialog is shown.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		metadataTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					setTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					shouldFetch(item.uri);
				}
			});
		}
	}

	/**
	 * The mode is applied to the activity's playlist and to the service's playlist, which may be
	 * the same object, and it is stored under PLAYLIST_MODE in the shared audio preferences.
	 * commit writes synchronously.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}

		Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}

		// save the playlist shuffle mode if we have one

		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		// show the toast

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * The service receives the mode through setRepeatMode rather than by a field write, so its own
	 * handling of the change runs. The mode is also stored under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		// tell the audio service to set the repeat mode

		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		// update the playlist

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		// update the audio preferences, if we have any

		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		// show the toast, if we got one

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * TrackInfo2.empty() is compared by reference and treated like null. Artist, album and year
	 * are blanked so those sections are hidden for stream info. Example: title "Radio" and current
	 * song "Tune" give "Radio", a blank line, then "Tune".
	 */
	private void setTrackInfo(AudioItem item, TrackInfo2 info) {
		String shoutcastText;
		if (info != null && info != TrackInfo2.empty()) {
			String newline = System.getProperty("line.separator");
			trackInfoTitle = info.getSongTitle().length() > 0
					? item.title + newline + newline + info.getSongTitle() : item.title;
			// Fills the stats block from the info: online status from online != 0, then current
			// and unique listeners, peak, maximum and bitrate, one per line.
			shoutcastText = new StringBuilder()
					.append(getString(info.online != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(newline)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(newline)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
					.append(newline)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
					.append(newline)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
					.toString();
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
	 * Both buttons call the same listener, so callers switch on which. Back or a touch outside the
	 * dialog goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * A playing report counts only while this activity's playlist is the one in the service.
	 * Exactly one of play and pause is visible, and views missing from the layout are skipped.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		if (playing && isPlaybackActive()) {
			playing = true;
		} else {
			playing = false;
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// checks whether a cached file exists for the given local path
	private boolean hasCachedFile(String localPath) {
		// Resolves the stored file name to a path through the cache service. The result is false
		// when the service is not connected or the name is empty.
		return audioCacheService != null && localPath != null && localPath.length() > 0
				&& new File(audioCacheService.getLocalPath(localPath)).exists();
	}

	// true if the given address differs from the last one that failed to return metadata
	private boolean shouldFetch(String address) {
		// A null address is never fetched. Any other address is fetched unless it equals the last
		// failed one, so while lastBadUrl is null every non-null address passes.
		return address != null && !address.equals(lastBadUrl);
	}

	/**
	 * Opens the system screen that lets this package change system settings. onActivityResult
	 * picks up from there and continues to requestRingtoneSet if the grant was given.
	 */
	private void requestWriteSettings(int type, int position) {
		pendingRingtoneType = type;
		pendingTrackIndex = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
					default: {
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
						break;
					}
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.ixlevan.usaflorida"));
						startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Hands newPlaylist to the service. If the service holds a different object with the same
	 * content, the service's current track is carried over into newPlaylist first. If the content
	 * differs, the service is left untouched. The service's playback state is copied across in
	 * both of the cases that continue.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				if (!servicePlaylist.equals(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}

					// find the track the service is on in the new playlist

					int index = servicePlaylist.getCurrentIndex();
					// If the service's index is -1 or points at a different item than the one it
					// is playing, the index is looked up in newPlaylist, first by item and then by
					// address, ending at -1 if neither matches.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
					// An index of -1 or one out of range keeps newPlaylist's own current index.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = PLAYER_TYPE;
		}
	}

	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			// The toast is created empty once and then only has its text replaced.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void applyThemeColor(int color) {
		// -1 means no color was supplied, so the text color is taken from the toolbar theme when
		// one is set. The tint is that theme's accent, based on the text color.
		if (color == -1) {
			int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			textColor = color;
		}
		tintColor = textColor;
		int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), textColor);
		}

		// set the text color for the buttons and track display

		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			// SRC_IN keeps the icon's shape and alpha and replaces its color with the text color.
			playButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(textColor);
		}

		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(textColor);
		}

		ImageView stopButton = (ImageView) findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks run in this order: external storage mounted, playlist present, item found, not a live
	 * stream, and, for a ringtone only, the device has a phone radio. Each failed check shows its
	 * own toast. On success SetRingtoneService does the work, and its result comes back as a local
	 * broadcast.
	 */
	private void setRingtone(int position, int type) {
		if (!isExternalStorageMounted()) {
			String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneLabel(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem item = (playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null);
		if (playlist != null) {
			if (item != null) {
				if (!item.type.isLiveStream()) {
					// Notification and alarm sounds are allowed on devices without a phone radio;
					// only the ringtone needs one.
					if (hasCellularPhone() || type != RingtoneManager.TYPE_RINGTONE) {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.ixlevan.usaflorida.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.ixlevan.usaflorida.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.ixlevan.usaflorida.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					} else {
						int message = R.string.unable_to_set_ringtone_on_wifi;
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
				} else {
					String message = getString(R.string.unable_to_set_live_stream, getRingtoneLabel(type));
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				}
			} else {
				int message = R.string.error_could_not_get_selected_item;
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			}

		} else {
			int message = R.string.error_no_playlist;
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Moves the playlist to index and sends the service a play request for that index. It needs
	 * both an adapter item and a connected service. trackTitleView is cleared so the next
	 * updateNowPlaying looks the view up and sets the title again.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null ? (AudioItem)adapter.getItem(index) : null);
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = PLAYER_TYPE;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.ixlevan.usaflorida.extra.TRACK_INDEX", index);
			startService(intent);
			trackTitleView = null;
			if (serviceBound) {
				updateNowPlaying();
			} else {
				// Binding with the same play intent; onServiceConnected refreshes the display once
				// the connection arrives.
				serviceBindPending = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private static Playlist.RepeatMode getRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Callers pass RingtoneManager types; any other value throws IllegalArgumentException.
	 */
	private String getRingtoneLabel(int type) {
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: {
				return getString(R.string.ringtone);
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				return getString(R.string.notification_sound);
			}
			case RingtoneManager.TYPE_ALARM: {
				return getString(R.string.alarm_sound);
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
	}

	private static String getEventName() {
		// Returns "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * A playlist with path, modes and owner set, but no tracks added here, is placed in the
	 * manager's static slot. The manager then expands it from the four resource arrays and saves
	 * it to PLAYLIST_FILENAME. The refresh animation runs until the PLAYLIST_EXPANDED or ERROR
	 * broadcast stops it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.ixlevan.usaflorida.Radio97953.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio97953_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Radio97953/radio_playlist_38";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		Radio97953_PlaylistManager.setLoadedPlaylist(builder.build());
		intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILES_RES_ID", R.array.Radio97953_track_files);
		intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio97953_track_titles);
		intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio97953_track_descriptions);
		intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio97953_track_types);
		intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on the first call, giving it the cache service, and on later calls swaps
	 * the playlist in. It then scrolls back to the saved row and, if both playlist and service
	 * exist, carries out any pending autoplay.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}

		// set the list adapter before we save or restore the scroll position

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio97953));
			((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(audioCacheService);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// restore the list scroll position

		restoreListScroll();

		// start playback if it was requested

		if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean samePlaylist = playlist.isSameAs(servicePlaylist);
				// The && binds tighter than ||, so this reads "service stopped, or (paused and on
				// a different playlist)". A service paused on this same playlist is left paused
				// rather than restarted.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			} else if (autoPlayOnStart) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean samePlaylist = playlist.isSameAs(servicePlaylist);
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
			} else {
				// With no autoplay pending, autoPlayOnStart is left as it is.
				return;
			}
			// Cleared after an attempt whether or not playTrack ran, so each request plays at most
			// once.
			autoPlayOnStart = false;
		}
	}

	private SharedPreferences getAudioPreferences() {
		// A fixed name, so the shuffle and repeat modes are stored in the same file regardless of
		// which screen writes them.
		return getSharedPreferences("com.ixlevan.usaflorida.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
		if (playlistMode == null) {
			if (playlist != null) {
				playlistMode = playlist.shuffleMode;
			} else if (audioService != null) {
				playlistMode = audioService.getShuffleMode();
			} else {
				playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return playlistMode;
	}

	/**
	 * Defaults to row 0 when nothing was saved.
	 */
	private void restoreListScroll() {
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int index = preferences.getInt(KEY_LAST_SCROLL_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Saves the first fully visible row. NO_POSITION, which comes back for an empty list or when
	 * no row is fully visible, is stored as 0. The playlist's playback state and current index are
	 * stored with it.
	 */
	private void saveListState() {
		// save the current list scroll position so we can return to the same spot later

		if (layoutManager != null) {

			// get the first visible row position and save it as the scroll position

			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt(KEY_LAST_SCROLL_INDEX, index);
					if (playlist != null) {
						editor.putString(KEY_PLAYER_STATE, playlist.playbackState.name());
						editor.putInt(KEY_CURRENT_TRACK_INDEX, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void stopBlinking() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The shared gate for this screen: the service is connected, this activity has a playlist, and
	 * the service holds a playlist with the same content.
	 */
	private boolean isPlaybackActive() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// Before Android 6.0 (API 23) apps needed no runtime grant to write system settings, so
		// the check passes.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private boolean hasCellularPhone() {
		// A missing telephony service is treated as a phone. Otherwise only PHONE_TYPE_NONE counts
		// as having no phone radio.
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			int phoneType = telephonyManager.getPhoneType();
			if (phoneType != TelephonyManager.PHONE_TYPE_NONE) {
				return true;
			}
		} else {
			return true;
		}
		return false;
	}

	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Expands the refresh item's action view, or, if the menu is not built yet, records the
	 * request so onCreateOptionsMenu can start it.
	 */
	private void startRefreshAnimation() {
		boolean pending;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		} else {
			// start it once the menu item is available
			pending = true;
		}
		startProgressWhenReady = pending;
	}

	/**
	 * Also clears the pending flag, so a menu built later does not start an animation that has
	 * already been stopped.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * The title is fetched from the service only when trackTitleView is null, which is on first
	 * use, after playTrack, or after onStop. Any pending progress tick is removed before a new one
	 * is posted, so only one chain of updates runs.
	 */
	private void updateNowPlaying() {
		if (audioService != null && isPlaybackActive()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				if (position != -1) {
					setCurrentTime(TimeFormatter.format(position));
				} else {
					setCurrentTime("0:00");	// show that we don't know the current position
				}
				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setCurrentTime("0:00");	// show that we don't know the current position
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * The manager takes the playlist from its static slot, so the slot is filled before the
	 * service starts.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.ixlevan.usaflorida.Radio97953.PlaylistManager.action.SAVE", null, this, Radio97953_PlaylistManager.class);
		intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Radio97953_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, which arrive for rows with no position, are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			final AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasCellularPhone()) {
				menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio97953_activity_title);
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
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// The result code is not used; the grant is checked again directly, and a refusal drops
		// the pending request.
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
					requestRingtoneSet(pendingRingtoneType, pendingTrackIndex);
				}
			} else  {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		// Play gives the service this playlist and the current index, or 0 without a playlist, and
		// sends the play action rather than calling the service directly.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = PLAYER_TYPE;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.ixlevan.usaflorida.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", PLAYER_TYPE);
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
			// While the service is playing this playlist, the service moves to the previous track.
			// Otherwise only the playlist's index moves and the list is redrawn. Without a
			// playlist, a toast is shown.
			if (isPlaybackActive()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
			if (isPlaybackActive()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
			// Toggles between SEQUENTIAL and SHUFFLE. Without a playlist, the current mode comes
			// from getPlaylistMode.
			if ((playlist != null ? playlist.shuffleMode : getPlaylistMode()) == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				return;
			}
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		} else if (id == R.id.indicator_repeat) {
			// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for each
			// step.
			Playlist.RepeatMode mode = (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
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

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// An item id of -1 is not a row position, so the framework handles it.
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		if (groupId == MENU_GROUP_TRACK_INFO) {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					// The track is stored before showDialog, because onPrepareDialog reads
					// trackInfoItem to start the fetch.
					trackInfoItem = audioItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			return true;
		}
		switch (groupId) {
			case MENU_GROUP_RINGTONE:
				if (ringtoneEnabled) {
					// When writing settings is already allowed, the flow goes straight to the
					// storage permission step. Otherwise the system settings screen comes first,
					// and onActivityResult resumes from there.
					if (canWriteSettings()) {
						requestRingtoneSet(FILE_PERMISSION_REQUEST_RINGTONE, itemId);
					} else {
						requestWriteSettings(FILE_PERMISSION_REQUEST_RINGTONE, itemId);
					}
				}
				break;
			case MENU_GROUP_NOTIFICATION:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestRingtoneSet(FILE_PERMISSION_REQUEST_NOTIFICATION, itemId);
					} else {
						requestWriteSettings(FILE_PERMISSION_REQUEST_NOTIFICATION, itemId);
					}
				}
				break;
			case MENU_GROUP_ALARM:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestRingtoneSet(FILE_PERMISSION_REQUEST_ALARM, itemId);
					} else {
						requestWriteSettings(FILE_PERMISSION_REQUEST_ALARM, itemId);
					}
				}
				break;
			case MENU_GROUP_SHARE:
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							String listeningText = getListeningText(audioItem);
							// Falls back to the station name that stationId names.
							if (listeningText.length() == 0) {
								listeningText = getString(R.string.listening_to, StationNames.getName(this, stationId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, listeningText);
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
			case 11: {
				// download the track and play it when done
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
						// Each PendingIntent gets its own request code from IdGenerator, because
						// Android reuses a pending intent whose request code and intent match an
						// existing one.
						int requestCode = IdGenerator.next();
						String title = audioItem.title;
						Intent playIntent = new Intent("com.ixlevan.usaflorida.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.ixlevan.usaflorida.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", PLAYER_TYPE);
						if (playlist != null) {
							playIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYLIST_ID", playlist.id);
						}
						playIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYLIST_MANAGER_PREFIX", Radio97953_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.ixlevan.usaflorida.extra.TITLE", title);
						}
						// The play request also carries a pending intent for loading
						// PLAYLIST_FILENAME, along with the playlist id and the manager's action
						// prefix.
						Intent loadIntent = Radio97953_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
						playIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (playPendingIntent != null) {
							// If the cache service is connected, it is called directly. Otherwise
							// the same download is requested by starting the service with the
							// DOWNLOAD action and the autoplay extras.
							if (audioCacheService != null) {
								audioCacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
							} else {
								Intent downloadIntent = new Intent("com.ixlevan.usaflorida.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.ixlevan.usaflorida.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.ixlevan.usaflorida.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.ixlevan.usaflorida.extra.AUTOPLAY_INTENT", playPendingIntent);
								startService(downloadIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			case 12: {
				// download the track
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
						// Without a connected cache service, the download is requested by starting
						// the service with autoplay off.
						if (audioCacheService == null) {
							Intent downloadIntent = new Intent("com.ixlevan.usaflorida.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.ixlevan.usaflorida.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.ixlevan.usaflorida.extra.AUTOPLAY", false);
							startService(downloadIntent);
						} else {
							audioCacheService.download(audioItem.uri);
						}
					}
				}
				break;
			}
			case 13: {
				// cancel the download
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}
			case 14:
			case 15:
				playTrack(itemId);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 16:
				// pause the current track
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.playerType = PLAYER_TYPE;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case 17:
				// stop the current track
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.playerType = PLAYER_TYPE;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case 18: {
				// reset the cached entry, resetting the player first if it is playing
				if (audioService != null && playlist != null) {
					boolean changed = false;
					// When the entry is the track now playing, the player is reset before its
					// cached entry is set back to 0.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.playerType = PLAYER_TYPE;
						audioService.setAutoPlay(false);
						audioService.reset();
						if (audioCacheService != null) {
							audioCacheService.setEntryInt(playlist.getUri(itemId), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setEntryInt(playlist.getUri(itemId), 0);
						changed = true;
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
			case 19: {
				// delete the downloaded file
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						// Without a connected cache service, the deletion is requested through the
						// DELETE action instead.
						if (audioCacheService == null) {
							Intent deleteIntent = new Intent("com.ixlevan.usaflorida.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.ixlevan.usaflorida.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						} else {
							audioCacheService.deleteEntry(audioItem.uri);
						}
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Setup runs in this order: player controls, list, station id, saved state, autoplay
		// decisions, playlist, ads, then theme colors.
		super.onCreate(savedInstanceState);

		// set up the Local Broadcast Manager

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio97953_activity_title);

		// inflate the player controls

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			// If the stub inflates nothing, it is hidden so it takes no space.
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

		// set up the list

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (stationId == -1) {
			stationId = StationNames.getDefaultId(this);
		}

		// restore the saved state

		boolean gettingTrackInfo;
		// gettingTrackInfo becomes true if the info dialog was showing or a fetch was under way;
		// either way, the playlist load below passes a max age of 0.
		if (savedInstanceState != null) {
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				gettingTrackInfo = true;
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
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			gettingTrackInfo = false;
		}

		// check if we were asked to start playback

		Intent intent = getIntent();
		boolean fromNotification;
		if (intent != null) {
			// The autoplay extra is honored only on a fresh creation; after recreation, the saved
			// state stands.
			autoPlayTrackIndex = (savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		} else {
			fromNotification = false;
		}
		// A launch from a notification returns to existing playback, so it does not autoplay the
		// first track.
		autoPlayOnStart = savedInstanceState == null && !fromNotification;

		// load or build the playlist

		if (!Radio97953_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio97953_track_types, R.array.Radio97953_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? MAX_PLAYLIST_AGE_MILLISECS : 0L);
			} else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Radio97953/radio_playlist_38";
				Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this, R.array.Radio97953_track_files,
						R.array.Radio97953_track_titles, R.array.Radio97953_track_descriptions,
						R.array.Radio97953_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getPlaylistMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();
				refreshList();
			}
		} else {
			// When the manager is already busy, its broadcast will deliver the playlist. A fresh
			// creation only recomputes the flags, and the animation is restarted if an expansion
			// is running.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio97953_track_types,
						R.array.Radio97953_track_files);
			}
			if (Radio97953_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// Hardware volume keys adjust the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// load the ad(s)

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			// The rotation is recorded when the screen is created.
			displayRotation = display.getRotation();
		}
		applyThemeColor(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO:
				// The dialog is built once per id; onPrepareDialog fills its views each time it is
				// shown.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog stops the running fetch and clears trackInfoItem,
				// so a recreation does not restart it.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							trackInfoItem = null;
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// inflate the menu and check for additional menu tasks

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// The share item is forced onto the toolbar with its icon; otherwise it is removed.
		if (showShareAction) {
			MenuItem shareAction = menu.findItem(R.id.share);
			if (shareAction != null) {
				shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareAction != null) {
					shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareAction.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item exists only for expandable playlists. An animation requested earlier
		// starts here, once the item can be found.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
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

		// load the ad(s)

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// Cancels the fetch so its result does not arrive after the activity is gone.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;

		// handle item selection
		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
			}
			case R.id.refresh: {
				// The scroll position is saved before expanding, so refreshList can return to it
				// when the new playlist arrives.
				saveListState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				result = true;
				break;
			}

			// repeat listeners

			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				} else {
					result = false;
				}
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				} else {
					result = false;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				} else {
					result = false;
				}
				break;
			}
			case R.id.share: {
				String listeningText = "";
				// The text is built from the service's now-playing title, skipped when it is the
				// no_track text, with a remote track's address appended. Otherwise it comes from
				// the playlist's current item. The station name is the last fallback.
				if ((audioService != null) && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						listeningText = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (listeningText.length() > 0) {
							listeningText += " ";
						}
						listeningText += currentItem.uri;
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					listeningText = getListeningText(playlist.getCurrentItem());
				}
				if (listeningText.length() == 0) {
					listeningText = getString(R.string.listening_to, StationNames.getName(this, stationId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, listeningText);
				startActivity(intent);
				result = true;
				break;
			}

			// shuffle listeners

			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				// The shuffle items return false, so the superclass also receives the selection.
				result = false;
				break;
			}
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				result = false;
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				result = true;
				break;
			}
			default: {
				result = false;
				break;
			}
		}

		// The superclass is consulted only for items not handled here.
		return result || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();

		// save our list state

		saveListState();

		retainingConfig = false;
	}

	// shows or hides one section of the track info dialog, returning its text view if shown
	private TextView setTrackInfoSection(int headingId, int lineId, int textId, String value) {
		View heading = trackInfoView.findViewById(headingId);
		View line = trackInfoView.findViewById(lineId);
		TextView text = (TextView) trackInfoView.findViewById(textId);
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
			return text;
		}
		if (heading != null) {
			heading.setVisibility(View.GONE);
		}
		if (line != null) {
			line.setVisibility(View.GONE);
		}
		if (text != null) {
			text.setVisibility(View.GONE);
		}
		return null;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			// The dialog shows the track_has_no_title text when the title is empty. Sections with
			// empty values are hidden, and because setTrackInfo blanks artist, album and year,
			// only the stats and description can appear for them.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}
				setTrackInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
				setTrackInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
				setTrackInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
				setTrackInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
				TextView descriptionText = setTrackInfoSection(R.id.description_heading, R.id.description_line,
						R.id.description_text, trackInfoDescription);
				if (descriptionText != null) {

					// restore the scroll position

					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// Posted so the scroll runs after the dialog has laid out its content; an
						// earlier scrollTo would have no height to scroll into.
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			final AudioItem item = trackInfoItem;
			if (item != null) {
				// A live stream gets StreamInfoTask unless its address last failed; in that case
				// TrackInfo2.empty() is shown right away, which setTrackInfo treats like no info.
				if (item.type.isLiveStream()) {
					if (shouldFetch(item.uri)) {
						trackInfoItem = item;
						StreamInfoTask task = new StreamInfoTask(new Radio97953StreamInfoListener(this, item));
						metadataTask = task;
						task.execute(new String[]{item.uri});
						return;
					}
					showTrackInfo(item, TrackInfo2.empty());
					return;
				}
				trackInfoItem = item;
				TrackInfoCallback listener = new Radio97953TrackInfoCallback(this, item);
				if (item.isAsset()) {
					AssetMetadataTask task = new AssetMetadataTask(listener);
					metadataTask = task;
					try {
						String uri = item.uri;
						String folder = (playlist != null ? playlist.folder : null);
						// Asset paths are relative to the playlist folder: folder "music" and
						// address "a.mp3" give "music/a.mp3". With no folder, the address is used
						// as it is.
						String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						metadataTask = null;
						trackInfoItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									// show what we know about the track
									removeDialog(DIALOG_GETTING_TRACK_INFO);
									setTrackInfo(item, null);
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(DIALOG_TRACK_INFO);
								}
							});
						}
						return;
					}
				}
				// Any other track has its metadata read from its address.
				StreamMetadataTask task = new StreamMetadataTask(listener);
				metadataTask = task;
				task.execute(new String[]{item.uri});
				return;
			}
			// With no track to look up, an error runnable is posted instead.
			if (handler != null) {
				handler.post(new Radio97953ErrorRunnable(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case FILE_PERMISSION_REQUEST_RINGTONE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case FILE_PERMISSION_REQUEST_NOTIFICATION: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case FILE_PERMISSION_REQUEST_ALARM: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		// clear the pending ringtone type and track
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// refresh the playlist, if needed

		if (playlistExpandable) {
			// A stored status of EXPANDED expands from resources again, and SAVED reloads the file
			// with the one-day max age. Any other status leaves the current playlist.
			AdManager.refresh();
			PlaylistStatus status = Radio97953_PlaylistManager.getStoredStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();

			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(MAX_PLAYLIST_AGE_MILLISECS);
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
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// save the track info task and dialog state, if we have any and they're active

		if (trackInfoItem != null) {
			// Saved only while a fetch is running; onCreate treats its presence as a fetch to
			// restart.
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read only while the info dialog is showing; otherwise the last
		// known value is saved.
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

		// save the refresh state

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		// The player type comes from stored preferences each time the screen starts.
		playerType = PodcastPreferences.getPlayerType(this);

		// bind to the audio service if we don't have any pending bind requests

		if (!serviceBound && !serviceBindPending) {
			// The START intent creates the service if needed and tells it the player type. The
			// pending flag blocks a second bind until the connection arrives or onStop unbinds.
			serviceBindPending = true;
			Intent intent = new Intent("com.ixlevan.usaflorida.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", PLAYER_TYPE);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			// Stores bindService's result, so a failed bind is retried on the next start.
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// register for updates from the audio service

		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ixlevan.usaflorida.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.ixlevan.usaflorida.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.ixlevan.usaflorida.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.ixlevan.usaflorida.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.ixlevan.usaflorida.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		// register for updates from the ringtone service

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ixlevan.usaflorida.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.ixlevan.usaflorida.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		// register for updates from the playlist manager service

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ixlevan.usaflorida.Radio97953.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.ixlevan.usaflorida.Radio97953.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.ixlevan.usaflorida.Radio97953.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.ixlevan.usaflorida.Radio97953.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.ixlevan.usaflorida.Radio97953.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// update the display

		updateNowPlaying();
	}

	@Override
	public void onStop() {
		super.onStop();

		// save the playlist, if needed

		if (playlistExpandable && !Radio97953_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// clear the cache sync task, if we have one

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// unbind from the audio service, if we are bound or a bind is pending

		if (serviceBound || serviceBindPending) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindPending = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}

		// unregister for updates from the audio service

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// unregister for updates from the ringtone service

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		// unregister for updates from the playlist manager service

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// stop the progress updates and the blinking; onServiceConnected starts them again

		stopBlinking();
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
		}

		// Cached views are dropped, so the next start looks them up again and refetches the title.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarBackgroundColor, int toolbarTextColor) {
		// -1 means no background color was picked, so only the text colors are applied.
		if (toolbarBackgroundColor != -1) {
			toolbarColor = toolbarBackgroundColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);

			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColor(toolbarTextColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.ixlevan.usaflorida.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.ixlevan.usaflorida.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ixlevan.usaflorida.Radio97953.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Evaluated before playlist is replaced: true when a service exists and holds no
				// playlist or one with the same content as the old playlist. Example: the service
				// playing a different station gives false, and its playlist is kept.
				boolean updateService = !(audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio97953_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					// The loaded playlist gets getRepeatMode and getPlaylistMode, which return OFF
					// and SEQUENTIAL.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					// Saving right after a load writes the playlist with these modes and its
					// current position back to the file.
					savePlaylist();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE;
					}
					updateNowPlaying();
					if (audioService != null && isPlaybackActive()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
				return;
			}
			if ("com.ixlevan.usaflorida.Radio97953.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be loaded, so it is built again from the resource
				// arrays.
				expandPlaylist();
				return;
			}
			// The same hand-over as a load, except nothing is saved here; the expand request asked
			// the manager to save after expanding.
			if ("com.ixlevan.usaflorida.Radio97953.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updateService = !(audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio97953_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE;
					}
				}
				stopRefreshAnimation();
				return;
			}
			// Only the ERROR action gets past this test, and only the ERROR_EXPANDING status acts,
			// by stopping the refresh animation.
			if (!"com.ixlevan.usaflorida.Radio97953.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.ixlevan.usaflorida.Radio97953.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.ixlevan.usaflorida.PlaylistManager.extra.STATUS");
				if (status != null) {
					switch (PlaylistStatus.valueOf(status)) {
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts about a playlist other than this activity's are ignored, so this screen
			// never shows another screen's playback.
			if (!isPlaybackActive()) {
				return;
			}
			if ("com.ixlevan.usaflorida.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.ixlevan.usaflorida.extra.STATE");
				intent.getIntExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(state)) {
					// Preparing shows the new title and the pause button and resets the progress.
					// Stopped resets the progress and clears the title unless it shows no_track.
					// Playing and Paused only switch buttons, with Paused starting the blink.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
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
				// Every state change restarts the cache sync, so row badges follow the playback
				// state.
				if (audioCacheService != null) {
					if (cacheSyncTask != null) {
						cacheSyncTask.cancel(true);
					}
					cacheSyncTask = new CacheSyncTask();
					cacheSyncTask.activity = Radio97953.this;
					cacheSyncTask.execute();
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.ixlevan.usaflorida.broadcast.POSITION_CHANGED".equals(action)) {
				int position = intent.getIntExtra("com.ixlevan.usaflorida.extra.SEEK_POSITION", 0);
				if (seekBar != null) {
					seekBar.setProgress(position);
				}
				setCurrentTime(TimeFormatter.format(position));
				return;
			}
			if ("com.ixlevan.usaflorida.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.ixlevan.usaflorida.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. Non-empty text is blanked while the service is
				// stopped and the title is not no_track, so a stopped player does not show a stale
				// title.
				if (nowPlayingText != null && nowPlayingText.length() != 0) {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				} else {
					nowPlayingText = getString(R.string.no_track);
				}
				setTrackTitle(nowPlayingText);
				return;
			}
			// Only ERROR passes this test; its message replaces the title, and TRACK_CHANGED does
			// nothing here.
			if (!"com.ixlevan.usaflorida.broadcast.TRACK_CHANGED".equals(action)
					&& "com.ixlevan.usaflorida.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.ixlevan.usaflorida.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Walks the activity's playlist in the background, reading the activity's fields through
	 * activity, which the caller sets before execute. It fixes cache entries whose files are gone
	 * and updates the play status of entries from the service. It returns whether anything
	 * changed, so onPostExecute redraws only when needed.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

		Radio97953 activity;

		@Override
		protected Boolean doInBackground(Void... args) {
			boolean changed = false;
			Playlist playlist = activity.playlist;
			if (playlist != null && activity.audioCacheService != null) {
				AudioCacheService audioCacheService = activity.audioCacheService;
				boolean downloadAllowed = NetworkState.isDownloadAllowed();
				if (activity.audioService != null) {
					AudioService audioService = activity.audioService;
					boolean playing = playlist.isSameAs(audioService.getPlaylist());
					// When the service is playing a different playlist, AudioItem.empty() is used
					// as the comparison item, so no row counts as current.
					AudioItem current = (playing ? audioService.getCurrentItem() : AudioItem.empty());
					int count = playlist.size();
					// The loop checks isCancelled on each pass, so a newer sync or onStop ends it
					// early.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String key = item.uri;
							boolean currentItem = item.isSameAs(current);

							// cleanup any downloads that are missing

							if (audioCacheService.isLoaded(key)) {
								CacheItem cacheItem = audioCacheService.getCacheItem(key);
								// An entry marked keep stays marked only while its local file
								// exists. Otherwise the flag is dropped.
								if (cacheItem.pinned) {
									if (!activity.hasCachedFile(cacheItem.fileName)) {
										audioCacheService.setEntryFlag(key, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (activity.hasCachedFile(cacheItem.fileName)) {
										audioCacheService.setEntryFlag(key, true);
									} else {
										audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								// un-defer any cached files that are waiting for network access

								CacheItem.CacheState state = cacheItem.state;
								// Queued entries are started only while downloads are allowed,
								// and only for cacheable, non-live items.
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
									if (item.isRemote() && !item.type.isLiveStream()) {
										audioCacheService.download(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!playing || !currentItem)) {
									audioCacheService.setStatus(key, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// also update the current item in the active playlist, if any

							if (playing && currentItem) {
								// The current track's status follows the service: STREAMING or
								// PLAYING while it plays, PAUSED while it is paused, and unchanged
								// when it is stopped.
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										audioCacheService.setStatus(key, CacheItem.CacheState.STREAMING);
									} else {
										audioCacheService.setStatus(key, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (audioService.isPaused()) {
									audioCacheService.setStatus(key, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a service only the file checks run: a pinned entry with no file
					// loses its pin, and a downloaded one is pinned or reset to NONE.
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String key = item.uri;

							// cleanup any downloads that are missing

							if (audioCacheService.isLoaded(key)) {
								CacheItem cacheItem = audioCacheService.getCacheItem(key);
								if (cacheItem.pinned) {
									if (activity.hasCachedFile(cacheItem.fileName)) {
										continue;
									}
									audioCacheService.setEntryFlag(key, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (activity.hasCachedFile(cacheItem.fileName)) {
										audioCacheService.setEntryFlag(key, true);
									} else {
										audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected void onPostExecute(Boolean changed) {
			// A cancelled run does not touch the list, and neither does a run without changes.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}
}

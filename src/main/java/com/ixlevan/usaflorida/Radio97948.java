/*
 * Drives a radio station screen that shows a playlist in a RecyclerView and controls playback by
 * sending play, pause, stop, next and previous intents to a bound AudioService. onStart binds the
 * audio and cache services and registers local broadcast receivers, and onStop unbinds and
 * unregisters them after saving the playlist and the list scroll position.
 * Radio97948_PlaylistManager loads, expands and saves the playlist in the background and answers
 * with broadcasts; the receiver swaps the activity's playlist, hands it to the service and
 * refreshes the adapter. Audio service broadcasts update the title, the time text, the play/pause
 * buttons and a blinking time display while paused, and start a CacheSyncTask that reconciles
 * cache entries with files on disk. Context menu actions set ringtones through a chain of
 * permission prompts, manage downloads, share text, or fetch track info into a dialog whose
 * contents survive recreation through the saved-instance bundle.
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
 * The activity is its own click listener for the play, pause and stop buttons and the playlist
 * adapter's item-click and context-menu listener, so onClick, onItemClick and
 * onCreateItemContextMenu receive those events directly.
 */
@SuppressWarnings("deprecation")
public class Radio97948 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	// My intent strings
	private static final String INTENT_ACTION_BASE = "com.ixlevan.usaflorida";
	/**
	 * Prefix for the two file names below, giving "Radio97948_playlist.json" for the playlist and
	 * "Radio97948_cache.dat" for the cache.
	 */
	private static final String STATION_ID = "Radio97948";
	/**
	 * Extras are named "com.ixlevan.usaflorida.extra." plus a key, e.g.
	 * "com.ixlevan.usaflorida.extra.TRACK_INDEX".
	 */
	private static final String EXTRA_BASE = INTENT_ACTION_BASE + ".extra.";

	// Dialog IDs
	private static final int TRACK_INFO_DIALOG_ID = 2;
	/**
	 * Passed to showDialog and removeDialog; onCreateDialog builds and onPrepareDialog fills the
	 * dialog for each of these two IDs.
	 */
	private static final int TRACK_METADATA_DIALOG_ID = 3;

	// Menu group IDs
	private static final int SET_RINGTONE_GROUP_ID = 1;
	/**
	 * With SET_RINGTONE_GROUP_ID above, these also serve as runtime permission request codes:
	 * requestRingtonePermission passes the group ID to requestPermissions and
	 * onRequestPermissionsResult switches on it, so they must stay distinct from
	 * WRITE_SETTINGS_PERMISSION_REQUEST_CODE (50).
	 */
	private static final int SET_NOTIFICATION_SOUND_GROUP_ID = 2;
	private static final int SET_ALARM_SOUND_GROUP_ID = 3;
	private static final int SHARE_GROUP_ID = 4;
	private static final int TRACK_INFO_GROUP_ID = 6;
	/**
	 * Context menu items carry the track index as their item ID, and onContextItemSelected picks
	 * the action by these group IDs.
	 */
	private static final int CACHE_DOWNLOAD_GROUP_ID = 11;
	private static final int CACHE_QUEUE_DOWNLOAD_GROUP_ID = 12;
	private static final int CANCEL_DOWNLOAD_GROUP_ID = 13;
	private static final int PLAY_GROUP_ID = 14;
	private static final int PLAY_IMMEDIATE_GROUP_ID = 15;
	private static final int PAUSE_GROUP_ID = 16;
	private static final int STOP_GROUP_ID = 17;
	private static final int RESET_TRACK_GROUP_ID = 18;
	private static final int DELETE_CACHE_GROUP_ID = 19;

	private static boolean enabled = true;
	/**
	 * Shared by every instance; isParentReachable asks it whether the parent screen can be
	 * reached.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Background colour from onToolbarSwatchReady, applied to the music controls layout.
	 */
	private int toolbarColor;
	/**
	 * -1 means not yet chosen; onCreate replaces it with StationNames.getDefaultId, and the share
	 * actions use it for the fallback station name.
	 */
	int stationId = -1;

	/**
	 * Replaced in onStart by PodcastPreferences.getPlayerType.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Semi-transparent white until applyThemeColor replaces it with a theme or toolbar colour.
	 */
	private int themeColor = 0xDFFFFFFF;
	private int accentColor = 0xDFFFFFFF;
	/**
	 * Set in onServiceConnected and cleared on disconnect and in onDestroy; most playback actions
	 * do nothing while it is null.
	 */
	private AudioService audioService;
	/**
	 * serviceBound is true between connection and onStop; bindingPending is set before bindService
	 * so onStart and playTrack do not bind twice, and onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindingPending = false;
	private AudioCacheService cacheService;
	/**
	 * Holds the result of bindService, so it is true as soon as the bind request succeeds, before
	 * cacheService is set.
	 */
	private boolean cacheBound;
	private CacheLoadState cacheLoadState;
	/**
	 * One Toast is reused so a new message replaces the one on screen instead of queueing behind
	 * it.
	 */
	private Toast toast = null;

	/**
	 * Null until built in onCreate or delivered by the playlist manager; onServiceConnected may
	 * replace it with the service's own copy of the same playlist.
	 */
	private Playlist playlist;

	/**
	 * The three receivers are non-null only between onStart and onStop, which register and
	 * unregister them on broadcastManager.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * At most one sync task is kept: a new STATE_CHANGED broadcast cancels the previous one, and
	 * onStop cancels it too.
	 */
	private CacheSyncTask cacheTask;
	
	/**
	 * Looked up lazily with findViewById wherever null, so they survive the controls being
	 * inflated late.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	private TextView currentTimeView;
	private TextView trackTitleView;
	/**
	 * Found on the first Stopped broadcast and cleared in onStop; the position code falls back to
	 * updating only the time text while it is null.
	 */
	private SeekBar progressBar;


	/**
	 * The last text given to setTrackTitle; it is saved in the bundle and compared with the
	 * no_track string to decide whether a stopped player may show new titles.
	 */
	private String statusText;

	/**
	 * Resolves to "com.ixlevan.usaflorida.extra.TRACK_INDEX" and carries the track position in
	 * play intents.
	 */
	private static final String INDEX_EXTRA = EXTRA_BASE + "TRACK_INDEX";
	/**
	 * A ringtone request waiting on a permission prompt or the system settings screen, as a group
	 * ID and track index; -1 in both means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	// Saved track-info dialogs in the bundle
	private static final String LAST_HTML_EXTRA = "LastBad7Html";

	// Saved (from a dialog) track-info items
	private static final String TRACK_INFO_TITLE_EXTRA = "TrackInfoTitle";
	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate.
	 */
	private static final String TRACK_INFO_ALBUM_EXTRA = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST_EXTRA = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR_EXTRA = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST_EXTRA = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION_EXTRA = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_EXTRA = "TrackInfoScrollY";
	/**
	 * Contents of the track-info dialog: filled by showTrackInfo, shown by onPrepareDialog, saved
	 * and restored through the bundle.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the dialog's ScrollView, captured in onSaveInstanceState and reapplied in
	 * onPrepareDialog after layout.
	 */
	int trackInfoScrollY;
	/**
	 * True from showTrackInfo until the dialog's OK button or cancel; while true,
	 * onSaveInstanceState captures the scroll and onCreate treats the state as saved.
	 */
	boolean showingTrackInfo;

	/**
	 * A live stream whose URI equals this value skips the network lookup and shows the empty info
	 * form; volatile so a value written on another thread is seen on the main thread.
	 */
	volatile String lastBadUrl;
	/**
	 * The item whose info is being fetched: set by the Track info menu item, read by
	 * onPrepareDialog, cleared by showTrackInfo, and kept across recreation under
	 * "GettingTrackInfo".
	 */
	AudioItem pendingItem;
	/**
	 * The running lookup task, cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask infoTask;

	/**
	 * Which optional context menu items are offered; onContextItemSelected checks the same flag
	 * again before acting.
	 */
	private boolean contextRingtone = false;
	private boolean contextNotification = false;
	private boolean contextAlarm = false;
	private boolean contextShare = true;

	private boolean showShareAction = true;

	/**
	 * Set in onRetainCustomNonConfigurationInstance before recreation, and reset in onPause.
	 */
	private boolean configChanging;

	// Progress "blinker"
	private boolean blinkVisible = false;
	/**
	 * Each tick flips the time text between visible and invisible; with blinkVisible starting
	 * false, the first tick hides it. It runs while paused, and the Stopped, Preparing and Playing
	 * states and onStop stop it and leave the text visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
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
	 * Created while the activity is constructed on the main thread, so posted runnables run there;
	 * track-info callbacks post through it to touch the UI.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Inflated in onCreateDialog; onPrepareDialog fills its rows and onSaveInstanceState reads its
	 * scroll position.
	 */
	private View trackInfoView;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// Refresh...
	private MenuItem refreshMenuItem;
	/**
	 * Set when refresh progress is requested before the options menu exists, so
	 * onCreateOptionsMenu can show it once the refresh item is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * True when the resource playlist must be expanded by the playlist manager; it makes onStop
	 * save the playlist and onRestart reload or re-expand it.
	 */
	private boolean playlistExpandable;
	/**
	 * Keeps the refresh menu item; when false, onCreateOptionsMenu removes it.
	 */
	private boolean needRefreshAction;

	private int lastRotation = -1;

	/**
	 * One-shot auto-start requests from onCreate, consumed by whichever runs first with both a
	 * playlist and a bound service: onServiceConnected or refreshPlaylistAdapter.
	 */
	private boolean autoPlay;
	private int autoPlayTrack = -1;

	/**
	 * Reads the service position and shows it, then re-posts itself one second later while the
	 * service reports playing, so the loop ends by itself on pause or stop; updatePlaybackUi
	 * starts it.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService != null) {
				if (progressBar != null) {
					int milliseconds = audioService.getPosition();
					// A position of -1 means the service has none, so the text shows "0:00" while
					// the seek bar is set to -1.
					if (milliseconds != -1) {
						progressBar.setProgress(milliseconds);
						setCurrentTimeText(TimeFormatter.format(milliseconds));
					} else {
						progressBar.setProgress(milliseconds);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						progressBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					// Without a seek bar only the time text is updated, and the loop is posted on
					// currentTimeView instead.
					int milliseconds = audioService.getPosition();
					if (milliseconds != -1) {
						setCurrentTimeText(TimeFormatter.format(milliseconds));
					} else {
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Builds the share text, e.g. title "Song", artist "A", year "1999" gives "Song (A, 1999)". A
	 * linked item appends " " plus its URI. With no title, the URI alone is used; a null item
	 * or one with neither gives an empty result. Other text is wrapped in the listening_to string.
	 */
	private String describeNowPlaying(AudioItem item) {
		String nowPlayingText = "";
		if (item != null) {			
			String name = item.title;
			if (name != null && name.length() > 0) {
				// Audio metadata
				String artist = item.artist;
				boolean hasArtist = artist != null && artist.length() > 0;
				String album = item.album;
				boolean hasAlbum = album != null && album.length() > 0;
				String year = item.year;	// Year or date
				boolean hasYear = year != null && year.length() > 0;
				// Only the non-empty parts go inside the brackets, comma-separated, e.g. no
				// artist, album "B", year "1999" gives "Song (B, 1999)".
				if (hasArtist || hasAlbum || hasYear) {
					name += " (";
					if (hasArtist) {
						name += artist;
						if (hasAlbum) {
							name += ", " + album;
						}
						if (hasYear) {
							name += ", " + year;
						}
					} else if (hasAlbum) {
						name += album;
						if (hasYear) {
							name += ", " + year;
						}
					} else if (hasYear) {
						name += year;
					}
					name += ")";
				}
				
				// Linked items also share their URI
				if (item.isRemote()) {
					nowPlayingText = name;
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += item.uri;
				} else {
					nowPlayingText = name;
				}
			} else {
				// With an empty title the URI stands alone, and the remote check above does not
				// apply.
				String filename = item.uri;
				if (filename != null && filename.length() > 0) {
					nowPlayingText = item.uri;
				}
			}
		}
		// listening_to is formatted with the built text as its one argument.
		return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
	}

	/**
	 * Called after the settings-write check has passed; needs WRITE_EXTERNAL_STORAGE before
	 * setRingtone. The group ID doubles as the permission request code, and the pending pair lets
	 * onRequestPermissionsResult finish the job with the same track.
	 */
	private void requestRingtonePermission(int type, int trackIndex) {
		this.pendingRequestCode = type;
		this.pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// We've been denied once before.  Explain why we need the
				// permission, then ask again.
                String message = getString(R.string.file_save_permission_request);
				// OK repeats the system request with the stored code; Cancel, other buttons or
				// dismissing the dialog clear the pending pair so a later result is not acted on.
				this.showConfirmDialog(message, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(
										Radio97948.this,
										new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
										Radio97948.this.pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								Radio97948.this.pendingRequestCode = -1;
								Radio97948.this.pendingTrackIndex = -1;
								break;
							default:
								Radio97948.this.pendingRequestCode = -1;
								Radio97948.this.pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						Radio97948.this.pendingRequestCode = -1;
						Radio97948.this.pendingTrackIndex = -1;
					}
				});
			} else {
				// Either this is the first request for permission or the user
				// has denied the request previously and checked "Never ask
				// again", so make the request.
				ActivityCompat.requestPermissions(this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		} else {
			// Maps the group ID to a RingtoneManager type; other values fall through, and the
			// pending pair is cleared in every case.
			switch (type) {
				case SET_RINGTONE_GROUP_ID:
					setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case SET_NOTIFICATION_SOUND_GROUP_ID:
					setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case SET_ALARM_SOUND_GROUP_ID:
					setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			this.pendingRequestCode = -1;
			this.pendingTrackIndex = -1;
		}
	}

	private static final String PLAYLIST_FILENAME = STATION_ID + "_playlist.json";

	/**
	 * Asks the playlist manager service to load the saved playlist file; onCreate passes a day in
	 * milliseconds, or 0 when restoring dialog state. The answer comes back as a PLAYLIST_LOADED
	 * or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver, and the latter starts
	 * expansion.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.ixlevan.usaflorida.Radio97948.PlaylistManager.action.LOAD", null,
				this, Radio97948_PlaylistManager.class);
		intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Entry point for the lookup callbacks and the no-info paths; it clears the task and pending
	 * item at once, then posts the UI work to the main thread so callers on other threads do not
	 * touch views.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					// The progress dialog is removed, not just dismissed, so the next lookup
					// builds a fresh one through onCreateDialog.
					removeDialog(TRACK_METADATA_DIALOG_ID);

					String statusInfo;
					// TrackInfo2.empty() is compared by reference, so only that shared instance is
					// taken as "no info".
					if (info != null && info != TrackInfo2.empty()) {
						String newline = System.getProperty("line.separator");
						// The song title goes under the item title after a blank line, e.g.
						// "Station", a line break twice, then "Song"; an empty song title leaves
						// just the item title.
						trackInfoTitle = (info.getSongTitle().length() > 0) ? (item.title + newline + newline + info.getSongTitle()) : item.title;

						// Five lines: online or offline status, current and unique listeners,
						// peak, maximum and bitrate.
						statusInfo =
								getString((info.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
								getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
								getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
								getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
								getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = item.title;
						statusInfo = "";
					}
					trackInfoShoutcast = statusInfo;

					// Cleared so onPrepareDialog hides the artist, album and year rows, which this
					// path does not fill.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// showDialog triggers onPrepareDialog, which copies the fields above into the
					// dialog's views.
					showDialog(TRACK_INFO_DIALOG_ID);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Updates the activity's playlist, the service's playlist (which may be the same object) and
	 * the PLAYLIST_MODE preference; a null or empty message shows no toast, as the options menu
	 * passes.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}

		Playlist servicePlaylist =
				audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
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
	 * The service is told through setRepeatMode rather than by writing its playlist field; the
	 * mode name is stored under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Both buttons share one click listener that tells them apart by the which argument; the
	 * cancel listener covers back presses and taps outside.
	 */
	private void showConfirmDialog(String text,
								   DialogInterface.OnClickListener onClickListener,
								   DialogInterface.OnCancelListener onCancelListener) {
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setMessage(text)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create();
		dialog.show();
	}

	/**
	 * With active true the pause button shows whenever the service holds this playlist, not only
	 * while audio sounds, so Preparing already shows pause; active false shows play.
	 */
	private void updatePlayButtons(boolean active) {
		boolean playing = false;
		if (active) {
			playing = isPlayingCurrentPlaylist();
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

	/**
	 * A null URL counts as not new, so a live stream with no URI skips the lookup and gets the
	 * empty info form.
	 */
	private boolean isNewHtml(String url) {
		if (url == null) return false;
		return !url.equals(lastBadUrl);
	}


	/**
	 * From API 23 changing system sounds needs the WRITE_SETTINGS special grant, which the user
	 * gives on a settings screen, not through a runtime prompt.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			// No special permission required for Settings.System.canWrite()
			return true;
		}
	}

	/**
	 * Request code for the settings screen; onActivityResult checks the grant again when it
	 * returns.
	 */
	private static final int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;
	/**
	 * First step of the ringtone chain when writing settings is not allowed: OK opens this
	 * package's WRITE_SETTINGS screen, and on return onActivityResult calls
	 * requestRingtonePermission with the stored pair, which then asks for storage permission.
	 */
	private void requestWriteSettingsPermission(int type, int trackIndex) {
		this.pendingRequestCode = type;
		this.pendingTrackIndex = trackIndex;
		String message = getString(R.string.write_settings_permission_request);
		this.showConfirmDialog(message, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.ixlevan.usaflorida"));
						startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						Radio97948.this.pendingRequestCode = -1;
						Radio97948.this.pendingTrackIndex = -1;
						break;
					default:
						Radio97948.this.pendingRequestCode = -1;
						Radio97948.this.pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				Radio97948.this.pendingRequestCode = -1;
				Radio97948.this.pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Empty or null text is ignored so a blank toast never appears.
	 */
	private void showToast(String text) {
		if (text == null || text.length() == 0) {
			return;
		}

		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(text);
			toast.show();
		}
	}

	/**
	 * -1 picks the toolbar theme's text colour; if the theme attribute is missing, themeColor
	 * keeps its earlier value. The accent colour is then derived from themeColor under the toolbar
	 * theme, and the controls are tinted with themeColor.
	 */
	private void applyThemeColor(int opaqueColor) {
		if (opaqueColor == -1) {
			// Default theme color, from our theme
			final int baseTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (baseTheme != 0) {
				opaqueColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, baseTheme));
				themeColor = opaqueColor;
			}
		} else {
			themeColor = opaqueColor;
		}

		// If the toolbar has a known theme, compensate the accent color for it...
		accentColor = themeColor;
		final int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), themeColor);
		}

		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(themeColor);
		}

		TextView currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(themeColor);
		}

		ImageView stopButton = (ImageView)findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks in order: external storage mounted, playlist present, valid index, not a live stream,
	 * and telephony for ringtones; the first failure shows a toast and returns. The work runs in
	 * SetRingtoneService, which reports back with RINGTONE_SET or ERROR broadcasts.
	 */
	private void setRingtone(int index, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						// Can't set a stream!
						String typeName = getRingtoneTypeName(ringtoneType);
						String message = getString(R.string.unable_to_set_live_stream, typeName);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
						return;
					}
					else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.ixlevan.usaflorida.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.ixlevan.usaflorida.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.ixlevan.usaflorida.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String typeName = getRingtoneTypeName(ringtoneType);
			String message = getString(R.string.unable_to_set_no_external_storage, typeName);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * A missing TelephonyManager counts as telephony present, so only a device reporting
	 * PHONE_TYPE_NONE is treated as lacking it.
	 */
	private boolean hasTelephony() {
		TelephonyManager telMgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Looked up lazily because the controls come from a ViewStub and onStop does not keep this
	 * view's contents.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * The adapter's item, not the playlist's, decides whether play starts, so the list must have
	 * an adapter. The play intent starts the service; trackTitleView is nulled so updatePlaybackUi
	 * rewrites the title; binding uses the same intent when not yet connected.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			// The service-side player type 3 and setAutoPlay(false) are set together wherever this
			// screen hands the service a playlist.
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			// Start playing the audio file right away - that'll set the button state,
			// blink the time, and load and display the current time...
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra(INDEX_EXTRA, position);
			startService(intent);

			// Clear the trackTitleView, so we'll refresh that when
			// the service and this activity are bound/rebound...
			trackTitleView = null;

			if (!serviceBound) {
				bindingPending = true;
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
				// And rendering occurs when the service is first bound...
			} else {
				// If the service is already bound, trigger the UI update...
				updatePlaybackUi();
			}
		}
	}

	/**
	 * statusText is stored even when the view is missing, so onSaveInstanceState still saves the
	 * text.
	 */
	private void setTrackTitle(String trackTitle) {
		statusText = trackTitle;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}

	/**
	 * Throws IllegalArgumentException for other types; setRingtone passes only the three
	 * RingtoneManager types handled here.
	 */
	private String getRingtoneTypeName(int type) {
		int res;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				res = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				res = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				res = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(res);
	}

	private static boolean isExternalStorageMounted() {
		String storageState = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(storageState);
	}

	/**
	 * Connection for the audio service, bound from onStart and from playTrack.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			// The binder exposes the service through serviceRef.get(), whose result may be null,
			// hence the null checks below.
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;

			updatePlaybackUi();

			// Resume the blinker, if the player is paused
			if (audioService != null && isPlayingCurrentPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}

			// Same non-empty playlist in the service: adopt the service's copy so its current
			// index and state show. Empty or missing service list: give it ours. A different
			// non-empty list is left alone.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						// Use the service's copy of this playlist...
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						// Replace the adapter's playlist with this new, so the
						// display will be correct...
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				// An explicit track from the launching intent takes precedence over plain
				// auto-play. Both flags are cleared so playback starts at most once per
				// connection, and only if the service is stopped, or paused on another playlist.
				boolean canStart = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
				if (autoPlayTrack >= 0) {
					if (canStart) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlay = false;
					return;
				}
				if (autoPlay) {
					if (canStart) {
						playTrack(0);
					}
					autoPlay = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the connection fields are reset; bindingPending and the registered receivers
			// are handled in onStop.
			serviceBound = false;
			audioService = null;
		}
	};

	/**
	 * Connection for the cache service; once connected it loads the cache file in the background
	 * and hands the service to the adapter so rows can show cache state.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService)binder.serviceRef.get();
			cacheBound = true;

			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.loadInBackground(CACHE_FILENAME);

			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheService(cacheService);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// cacheBound is left as is, so onStop still unbinds.
			cacheService = null;
			cacheLoadState = null;
		}
	};

	/**
	 * Each item's ID is the track position, which onContextItemSelected reads back as the track
	 * index; the ringtone item also needs telephony. An invalid position builds no items.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {

			// Set the track title as the primary part of the display.
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(TRACK_INFO_GROUP_ID, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Create each menu item, with the index of the track as the itemId...
			if (contextRingtone && hasTelephony()) {
				menu.add(SET_RINGTONE_GROUP_ID, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (contextNotification) {
				menu.add(SET_NOTIFICATION_SOUND_GROUP_ID, position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (contextAlarm) {
				menu.add(SET_ALARM_SOUND_GROUP_ID, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (contextShare) {
				menu.add(SHARE_GROUP_ID, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION (-1) for a row no longer in the list,
	 * are ignored.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0) {
			return;
		}

		playTrack(position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio97948_activity_title);
	}
	
	/**
	 * Returns "radio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override protected String getActivityTypeForAnalytics() { return "Radio"; }

    @Override
	public String[] getParentClassNamesArray() {
		// Parent class names come from the activity_000_classes string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override protected boolean isDetailActivity() { return false; }

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Return from the WRITE_SETTINGS screen: if the grant is now present and a request is pending,
	 * the chain continues with the storage permission step; otherwise the pending pair is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case WRITE_SETTINGS_PERMISSION_REQUEST_CODE:
				if (canWriteSettings()) {
					if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
						this.requestRingtonePermission(this.pendingRequestCode, this.pendingTrackIndex);
					}
				} else {
					this.pendingRequestCode = -1;
					this.pendingTrackIndex = -1;
				}
				break;

			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Buttons act on the service only when it is bound; prev and next move the service when it is
	 * on this playlist, else they move the local cursor and redraw the highlight.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) return;

		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// With no playlist, track 0 is requested.
				int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra(INDEX_EXTRA, trackIndex);
				intent.putExtra(EXTRA_BASE + "PLAYER_TYPE", 3);
				startService(intent);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		}

		else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}

		else if (id == R.id.prev) {
			if (isPlayingCurrentPlaylist()) {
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

		else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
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

		else if (id == R.id.indicator_shuffle) {
			// The shuffle button toggles between SEQUENTIAL and SHUFFLE, reading the playlist's
			// mode or the default when there is no playlist.
			Playlist.ShuffleMode mode = playlist != null ? playlist.shuffleMode : getPlaylistMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}

		else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist the mode
			// reads as OFF, so the first tap selects ONE_TRACK.
			Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			String message;
			switch (mode) {
				case OFF:
					message = getString(R.string.repeating_current_song);
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
					break;
				case ONE_TRACK:
					message = getString(R.string.repeating_all_songs);
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
					break;
				case ALL_TRACKS:
					message = getString(R.string.repeat_is_off);
					setRepeatMode(Playlist.RepeatMode.OFF, message);
					break;
			}
		}
	}	

	/**
	 * The item ID is the track index set in onCreateItemContextMenu; -1 means an item not built
	 * for a track, which goes to the superclass. Handled groups return true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
		int trackIndex = item.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
			case SET_RINGTONE_GROUP_ID:
				// Settings-write grant first, then storage permission; each step stores the
				// pending pair so it can resume after the prompt.
				if (contextRingtone) {
					if (canWriteSettings()) {
						requestRingtonePermission(SET_RINGTONE_GROUP_ID, trackIndex);
					} else {
						requestWriteSettingsPermission(SET_RINGTONE_GROUP_ID, trackIndex);
					}
				}
				break;

			case SET_NOTIFICATION_SOUND_GROUP_ID:
				if (contextNotification) {
					if (canWriteSettings()) {
						requestRingtonePermission(SET_NOTIFICATION_SOUND_GROUP_ID, trackIndex);
					} else {
						requestWriteSettingsPermission(SET_NOTIFICATION_SOUND_GROUP_ID, trackIndex);
					}
				}
				break;

			case SET_ALARM_SOUND_GROUP_ID:
				if (contextAlarm) {
					if (canWriteSettings()) {
						requestRingtonePermission(SET_ALARM_SOUND_GROUP_ID, trackIndex);
					} else {
						requestWriteSettingsPermission(SET_ALARM_SOUND_GROUP_ID, trackIndex);
					}
				}
				break;

			case PLAY_GROUP_ID:
			case PLAY_IMMEDIATE_GROUP_ID:
				playTrack(trackIndex);
				break;

			case PAUSE_GROUP_ID:
				if (audioService != null && playlist != null) {
					// Pause, stop and reset act only when the chosen row is the current track of
					// the playlist the service is on.
					boolean isPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
					if (isPlaying) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;

			case STOP_GROUP_ID:
				if (audioService != null && playlist != null) {
					boolean isPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
					if (isPlaying) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;

			case RESET_TRACK_GROUP_ID:
				if (audioService != null && playlist != null) {
					boolean isPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
					boolean changed = false;
					if (isPlaying) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.reset();
						if (cacheService != null) {
							// The cache entry's int for this URI is set to 0, and the list is
							// redrawn if anything changed.
							cacheService.setEntryInt(playlist.getUri(trackIndex), 0);
						}
						changed = true;
					} else if (cacheService != null){
						cacheService.setEntryInt(playlist.getUri(trackIndex), 0);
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

			case CACHE_DOWNLOAD_GROUP_ID:
				{
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(trackIndex);
						// Only remote, non-live items can be downloaded.
						if (trackItem != null && trackItem.isRemote() && !trackItem.type.isLiveStream()) {
							// Separate request codes from IdGenerator keep each PendingIntent
							// distinct, since PendingIntents with matching intents and request
							// code are shared.
							int requestCode = IdGenerator.next();
							String title = trackItem.title;
							Intent playIntent = new Intent("com.ixlevan.usaflorida.audio.action.PLAY", null,
									this, AudioService.class);
							playIntent.putExtra(INDEX_EXTRA, trackIndex);
							playIntent.putExtra(EXTRA_BASE + "PLAYER_TYPE", 3);
							if (playlist != null) {
								playIntent.putExtra(EXTRA_BASE + "PLAYLIST_ID", playlist.id);
							}
							playIntent.putExtra(EXTRA_BASE + "PLAYLIST_MANAGER_PREFIX",
									Radio97948_PlaylistManager.getPrefix());
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra(EXTRA_BASE + "TITLE", title);
							}
							// The load intent travels as its own PendingIntent, along with the
							// playlist ID, manager prefix and title, so the service can rebuild
							// the playlist when the download finishes and plays.
							Intent loadIntent = Radio97948_PlaylistManager.newLoadIntent(this, PLAYLIST_FILENAME);
							playIntent.putExtra(EXTRA_BASE + "PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
							PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (playPendingIntent != null) {
								// Bound: ask the cache service directly. Not bound: start it with
								// a DOWNLOAD intent carrying the URI and the auto-play
								// PendingIntent.
								if (cacheService != null) {
									cacheService.startDownload(trackItem.uri, false, true, playPendingIntent);
								} else {
									Intent downloadIntent = new Intent("com.ixlevan.usaflorida.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra(EXTRA_BASE + "FROM_URI", trackItem.uri);
									downloadIntent.putExtra(EXTRA_BASE + "AUTOPLAY", true);
									downloadIntent.putExtra(EXTRA_BASE + "AUTOPLAY_INTENT", playPendingIntent);
									startService(downloadIntent);
								}
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				break;

			case CACHE_QUEUE_DOWNLOAD_GROUP_ID:
				{
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(trackIndex);
						if (trackItem != null && trackItem.isRemote() && !trackItem.type.isLiveStream()) {
							// Queued downloads carry AUTOPLAY false and no play intent.
							if (cacheService != null) {
								cacheService.download(trackItem.uri);
							} else {
								Intent intent = new Intent("com.ixlevan.usaflorida.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra(EXTRA_BASE + "FROM_URI", trackItem.uri);
								intent.putExtra(EXTRA_BASE + "AUTOPLAY", false);
								startService(intent);
							}
						}
					}
				}
				break;

			case CANCEL_DOWNLOAD_GROUP_ID:
				// Cancelling needs the bound cache service; without it nothing happens.
				if (playlist != null && cacheService != null) {
					AudioItem trackItem = playlist.getItem(trackIndex);
					if (trackItem != null) {
						cacheService.cancelDownload(trackItem.uri);
					}
				}
				break;

			case DELETE_CACHE_GROUP_ID:
				{
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(trackIndex);
						if (trackItem != null) {
							if (cacheService != null) {
								cacheService.deleteEntry(trackItem.uri);
							} else {
								Intent deleteIntent = new Intent("com.ixlevan.usaflorida.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra(EXTRA_BASE + "FROM_URI", trackItem.uri);
								startService(deleteIntent);
							}
						}
					}
				}
				break;

			case TRACK_INFO_GROUP_ID:
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(trackIndex);
					if (trackItem != null) {
						// The progress dialog's onPrepareDialog reads pendingItem and starts the
						// lookup.
						pendingItem = trackItem;
						showDialog(TRACK_METADATA_DIALOG_ID);
					}
				}
				break;

			case SHARE_GROUP_ID:
				if (contextShare) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(trackIndex);
						if (selectedItem != null) {
							String nowPlayingText = describeNowPlaying(selectedItem);
							// With nothing to describe, the text falls back to "listening to" plus
							// the station name.
							if (nowPlayingText.length() == 0) {
								String station = StationNames.getName(this, stationId);
								nowPlayingText = getString(R.string.listening_to, station);
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
				
			default:
				return super.onContextItemSelected(item);
		}

		getAnalyticsEventName();
		getActivityTitleForAnalytics();

		return true;
	}

	/**
	 * Sets up the controls and list, restores dialog and progress state from the bundle, then
	 * either builds the playlist from resources or asks the playlist manager to load it, unless a
	 * load is already running.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio97948_activity_title);

		// Inflate the station-specific controls, so the buttons are available...
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.radio_controls);
			// With View.NO_ID the inflated controls keep the id their own layout gives them instead
			// of taking the stub's.
			viewStub.setInflatedId(View.NO_ID);
			View controls = viewStub.inflate();
			// A null inflate result hides the stub so no empty space stays in the layout.
			if (controls == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		// Hook up buttons...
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

		this.recyclerView = (RecyclerView)findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);

		if (this.stationId == -1) {
			this.stationId = StationNames.getDefaultId(this);
		}

		boolean haveSavedState = false;
		if (savedInstanceState != null) {
			Bundle bundle = savedInstanceState;

			// Get the saved track-info dialog state...
			showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			// True when the info dialog was showing or a lookup was pending; it makes the load
			// below pass 0 instead of a day.
			haveSavedState = showingTrackInfo;

			lastBadUrl = bundle.getString(LAST_HTML_EXTRA);

			// If the track-info was pending, reconnect it to this new activity and
			// show the dialog...
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				haveSavedState = true;
			}

			// If the track-info dialog was present, reconnect it to the new activity...
			trackInfoTitle = bundle.getString(TRACK_INFO_TITLE_EXTRA);
			trackInfoAlbum = bundle.getString(TRACK_INFO_ALBUM_EXTRA);
			trackInfoArtist = bundle.getString(TRACK_INFO_ARTIST_EXTRA);
			trackInfoYear = bundle.getString(TRACK_INFO_YEAR_EXTRA);
			trackInfoShoutcast = bundle.getString(TRACK_INFO_SHOUTCAST_EXTRA);
			trackInfoDescription = bundle.getString(TRACK_INFO_DESCRIPTION_EXTRA);
			trackInfoScrollY = bundle.getInt(TRACK_INFO_SCROLL_EXTRA, 0);

			// And, of course, the progress...
			statusText = bundle.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = bundle.getBoolean("NeedRefreshAction");
			playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			// The auto-play track comes from the launching intent only on a fresh start, not on
			// recreation.
			this.autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Auto-play of the first track is off after recreation and when opened from a
		// notification.
		autoPlay = savedInstanceState == null && !fromNotification;

		if (!Radio97948_PlaylistManager.isLoading(this)) {
			// Expandable playlists go through the manager; otherwise the playlist is built here
			// from the four resource arrays and loaded into the adapter at once.
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio97948_track_types, R.array.Radio97948_track_files);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				if (!showingTrackInfo && !haveSavedState) {
					loadPlaylist(MILLISECONDS_PER_DAY);
				} else {
					loadPlaylist(0);
				}
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio97948/radio_playlist_33";
				expander = expander.addTracks(this, R.array.Radio97948_track_files,
						R.array.Radio97948_track_titles, R.array.Radio97948_track_descriptions,
						R.array.Radio97948_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				refreshPlaylistAdapter(); // Loads the items into the adapter...
			}
		} else {
			// If this was from savedInstanceState, then there's no way to know if the playlist
			// is new, or saved, or expanded already.  So, set the flag, since it would have been
			// set if the playlist was previously expanded...
			if (savedInstanceState == null) {
				// On a fresh start the flags are recomputed from the resources; after recreation
				// the restored values are kept.
				this.needRefreshAction = this.playlistExpandable =
						Playlist.isExpandable(this, R.array.Radio97948_track_types, R.array.Radio97948_track_files);
			}
			if (Radio97948_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Hardware volume keys control the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Records the display rotation at creation.
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// Apply the player theme color, for the controls in the middle...
		applyThemeColor(-1);
	}

	/**
	 * Runs once per dialog ID until removeDialog; later showDialog calls reuse the dialog and go
	 * through onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog (int id) {
		Dialog dialog;
		switch (id) {
			case TRACK_INFO_DIALOG_ID:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Clearing the flag on OK or cancel stops onSaveInstanceState from
								// treating the dialog as open.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						});
				dialog = builder.create();
				break;

			case TRACK_METADATA_DIALOG_ID:
				{
					ProgressDialog progressDialog = new ProgressDialog(this);
					progressDialog.setMessage(getString(R.string.getting_track_info));
					progressDialog.setIndeterminate(true);
					// Cancelling stops a running lookup and removes the dialog so a later request
					// builds a new one.
					progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							if (infoTask != null) {
								infoTask.cancel(true);
								infoTask = null;
								pendingItem = null;
								removeDialog(TRACK_METADATA_DIALOG_ID);
							}
						}
					});
					dialog = progressDialog;
				}
				break;

			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * Share becomes a toolbar action with an icon; the refresh item stays only when
	 * needRefreshAction is set, and refresh progress requested earlier is shown now that the item
	 * exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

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

		if (needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Reloads the content ad into its layout after the superclass's delayed load.
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// The lookup is cancelled and references dropped so no callback works on the destroyed
		// activity.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.refresh:
				// Refresh saves the scroll position before expanding, so refreshPlaylistAdapter
				// can restore it when the new list arrives.
				saveListState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.repeat_mode_off:
				// Repeat items act only with a playlist present.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;

			case R.id.share:
				{
					String nowPlayingText = "";
					// The service's now-playing text is used unless it is empty or equals
					// no_track; a remote current item adds its URI after a space. Without a track,
					// the local current item is described instead.
					if (audioService != null && audioService.hasTrack()) {
						String trackTitle = audioService.getNowPlayingText();
						if (trackTitle != null && trackTitle.length() > 0 &&
								!trackTitle.equals(getString(R.string.no_track))) {
							nowPlayingText = getString(R.string.listening_to, trackTitle);
						}
						AudioItem item2 = audioService.getCurrentItem();
						if (item2 != null && item2.isRemote()) {
							if (nowPlayingText.length() > 0) {
								nowPlayingText += " ";
							}
							nowPlayingText += item2.uri;
						}
					} else if (playlist != null && playlist.getCurrentIndex() != -1) {
						nowPlayingText = describeNowPlaying(playlist.getCurrentItem());
					}
					// With nothing else, the station name is shared.
					if (nowPlayingText.length() == 0) {
						String station = StationNames.getName(this, stationId);
						nowPlayingText = getString(R.string.listening_to, station);
					}
					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
					startActivity(shareIntent);
				}
				handled = true;
				break;
		}
		
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Saves the list scroll position, playback state and current index to the activity's own
		// preferences.
		saveListState();

		this.configChanging = false;
	}

	/**
	 * Fills the info dialog from the trackInfo fields, or starts the lookup for pendingItem when
	 * the progress dialog appears.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case TRACK_INFO_DIALOG_ID:

				// Populate the dialog with any pending data...
				if (showingTrackInfo && trackInfoView != null) {

					TextView contentTextView;
					View headingView, dividerView;

					contentTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (contentTextView != null) {
						// An empty title shows the track_has_no_title string.
						contentTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					headingView = trackInfoView.findViewById(R.id.artist_heading);
					dividerView = trackInfoView.findViewById(R.id.artist_line);
					contentTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					// Each optional row's heading, divider and text show only when its value is
					// non-empty, else all three are GONE.
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (dividerView != null) {
							dividerView.setVisibility(View.VISIBLE);
						}
						if (contentTextView != null) {
							contentTextView.setText(trackInfoArtist);
							contentTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (dividerView != null) {
							dividerView.setVisibility(View.GONE);
						}
						if (contentTextView != null) {
							contentTextView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.album_heading);
					dividerView = trackInfoView.findViewById(R.id.album_line);
					contentTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (dividerView != null) {
							dividerView.setVisibility(View.VISIBLE);
						}
						if (contentTextView != null) {
							contentTextView.setText(trackInfoAlbum);
							contentTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (dividerView != null) {
							dividerView.setVisibility(View.GONE);
						}
						if (contentTextView != null) {
							contentTextView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.year_heading);
					dividerView = trackInfoView.findViewById(R.id.year_line);
					contentTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (dividerView != null) {
							dividerView.setVisibility(View.VISIBLE);
						}
						if (contentTextView != null) {
							contentTextView.setText(trackInfoYear);
							contentTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (dividerView != null) {
							dividerView.setVisibility(View.GONE);
						}
						if (contentTextView != null) {
							contentTextView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					dividerView = trackInfoView.findViewById(R.id.shoutcast_line);
					contentTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (dividerView != null) {
							dividerView.setVisibility(View.VISIBLE);
						}
						if (contentTextView != null) {
							contentTextView.setText(trackInfoShoutcast);
							contentTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (dividerView != null) {
							dividerView.setVisibility(View.GONE);
						}
						if (contentTextView != null) {
							contentTextView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.description_heading);
					dividerView = trackInfoView.findViewById(R.id.description_line);
					contentTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (dividerView != null) {
							dividerView.setVisibility(View.VISIBLE);
						}
						if (contentTextView != null) {
							contentTextView.setText(trackInfoDescription);
							contentTextView.setVisibility(View.VISIBLE);

							// The scroll is posted so it runs after the dialog lays out; scrolling
							// earlier would be clipped to the not-yet-measured content.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, Radio97948.this.trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (dividerView != null) {
							dividerView.setVisibility(View.GONE);
						}
						if (contentTextView != null) {
							contentTextView.setVisibility(View.GONE);
						}
					}
				}
				break;

			// The task is chosen by item type. Streams are looked up only when the URI differs
			// from lastBadUrl. Assets are opened from the playlist folder. Everything else goes
			// through StreamMetadataTask.
			case TRACK_METADATA_DIALOG_ID:
				// See if we can get track info...
				if (pendingItem != null) {
					// Kept final for the error runnable below, which runs after pendingItem is
					// cleared.
					final AudioItem trackItem = pendingItem;
					if (trackItem.type.isLiveStream()) {
						if (isNewHtml(trackItem.uri)) {
							pendingItem = trackItem;
							StreamInfoTask streamInfoTask = new StreamInfoTask(new Radio97948StreamInfoListener(this, trackItem));
							infoTask = streamInfoTask;
							streamInfoTask.execute(trackItem.uri);
						} else {
							showTrackInfo(trackItem, TrackInfo2.empty());
						}
					} else {
						pendingItem = trackItem;
						TrackInfoCallback metadataListener = new Radio97948TrackInfoCallback(this, trackItem);
						if (trackItem.isAsset()) {
							AssetMetadataTask assetTask = new AssetMetadataTask(metadataListener);
							infoTask = assetTask;
							try {
								String fileName = trackItem.uri;
								String folder = playlist != null ? playlist.folder : null;
								// Asset paths are relative to the playlist folder, e.g. folder
								// "music" and URI "a.mp3" open "music/a.mp3".
								if (folder != null && !"".equals(folder)) {
									fileName = folder + "/" + fileName;
								}
								AssetFileDescriptor afd = getAssets().openFd(fileName);
								assetTask.execute(afd);
							} catch (IOException e) {
								e.printStackTrace();
								infoTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										public void run() {
											// Show the track-info dialog in the "no info" form...
											showTrackInfo(trackItem, TrackInfo2.empty());
										}
									});
								}
							}
						} else {
							StreamMetadataTask metadataTask = new StreamMetadataTask(metadataListener);
							infoTask = metadataTask;
							metadataTask.execute(trackItem.uri);
						}
					}
				} else if (handler != null) {
					// Posted so the dialog is removed after onPrepareDialog has returned, not
					// while it is being prepared.
					// Nothing to look up; close the progress dialog and say so...
					handler.post(new Radio97948ErrorRunnable(this));
				}
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Results for the three ringtone request codes run setRingtone for the stored track when the
	 * first grant is given; an empty result array, as on a cancelled prompt, does nothing. The
	 * pending pair is cleared afterwards in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions,
										   int[] grantResults) {
		// If request is cancelled, the result arrays are empty.
		switch (requestCode) {
			case SET_RINGTONE_GROUP_ID: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case SET_NOTIFICATION_SOUND_GROUP_ID: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case SET_ALARM_SOUND_GROUP_ID: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		this.pendingRequestCode = -1;
		this.pendingTrackIndex = -1;
	}

	/**
	 * For expandable playlists the ad is refreshed and the manager's status picks the next step:
	 * EXPANDED re-expands, SAVED reloads with a day's maximum age, others do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio97948_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(MILLISECONDS_PER_DAY);
			}
		}
	}

	@Override protected void onUserLeaveHint() {
	}

	@Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration change before recreation; onPause resets it.
		this.configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the keys that onCreate reads back, including the pending lookup item and the dialog
	 * contents.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Keep a pending track-info request across recreation...
		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString(LAST_HTML_EXTRA, lastBadUrl);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll is read from the live view only while the dialog shows; otherwise the last
		// stored value is not written.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt(TRACK_INFO_SCROLL_EXTRA, this.trackInfoScrollY);
			}
		}
		savedInstanceState.putString(TRACK_INFO_TITLE_EXTRA, trackInfoTitle);
		savedInstanceState.putString(TRACK_INFO_ALBUM_EXTRA, trackInfoAlbum);
		savedInstanceState.putString(TRACK_INFO_ARTIST_EXTRA, trackInfoArtist);
		savedInstanceState.putString(TRACK_INFO_YEAR_EXTRA, trackInfoYear);
		savedInstanceState.putString(TRACK_INFO_SHOUTCAST_EXTRA, trackInfoShoutcast);
		savedInstanceState.putString(TRACK_INFO_DESCRIPTION_EXTRA, trackInfoDescription);

		// Save the progress...
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio and cache services, registers the three local receivers, and refreshes the
	 * playback UI, which does nothing until the audio service connects.
	 */
	@Override
	public void onStart() {
		super.onStart();

		this.playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindingPending) {
			bindingPending = true;
			// Binding with the START action also names player type 3 as an extra.
			Intent intent = new Intent("com.ixlevan.usaflorida.audio.action.START", null, this, AudioService.class);
			intent.putExtra(EXTRA_BASE + "PLAYER_TYPE", 3);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			// The audio filter covers state, now-playing text, position, track and error
			// broadcasts, all handled by AudioServiceReceiver.
			IntentFilter audioFilter =  new IntentFilter("com.ixlevan.usaflorida.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.ixlevan.usaflorida.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.ixlevan.usaflorida.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.ixlevan.usaflorida.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.ixlevan.usaflorida.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, audioFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.ixlevan.usaflorida.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.ixlevan.usaflorida.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistReceiver == null) {
			// Playlist manager results: loaded, not loaded, saved, expanded and error.
			IntentFilter playlistManagerFilter = new IntentFilter("com.ixlevan.usaflorida.Radio97948.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction("com.ixlevan.usaflorida.Radio97948.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction("com.ixlevan.usaflorida.Radio97948.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction("com.ixlevan.usaflorida.Radio97948.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction("com.ixlevan.usaflorida.Radio97948.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, playlistManagerFilter);
			}
		}

		updatePlaybackUi();
	}

	/**
	 * Saves the playlist when the manager is idle, cancels the cache sync, unbinds both services,
	 * unregisters the receivers and resets the time display; cached views are nulled so they are
	 * looked up again on the next start.
	 */
	@Override
	public void onStop() {
		super.onStop();

		// Saving is skipped while the manager is busy so it does not act on a playlist in the
		// middle of a load or expand.
		if (playlistExpandable && !Radio97948_PlaylistManager.isBusy(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// bindingPending also triggers the unbind, since bindService was already called even if
		// the connection never arrived.
		if (serviceBound || bindingPending) {
			unbindService(playerConnection);
			serviceBound = false;
			bindingPending = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The progress loop and the blinking stop; onServiceConnected starts them again.
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
			currentTimeView.setVisibility(View.VISIBLE);
		}

		this.trackTitleView = null;
		this.progressBar = null;

		hideRefreshAction();
	}

	/**
	 * -1 for the background means no swatch colour, leaving the controls' background unchanged.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int titleTextColor) {
		if (backgroundColor != -1) {
			this.toolbarColor = backgroundColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(this.toolbarColor);
			}
		}

		applyThemeColor(titleTextColor);
	}

	@Override
	protected void setContentView() {
		// Uses the shared audio_main layout; the station controls are inflated into its ViewStub
		// in onCreate.
		setContentView(R.layout.audio_main);
	}

	/**
	 * Gives the manager an empty starting playlist with this screen's path, modes and owner, then
	 * sends EXPAND with the resource IDs; SAVE_AFTER_EXPANDING makes it save the result.
	 * PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING later hides the refresh progress.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.ixlevan.usaflorida.Radio97948.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio97948_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio97948/radio_playlist_33";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Playlist playlist = expander.build();
		Radio97948_PlaylistManager.setLoadedPlaylist(playlist);

		intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio97948_track_files);
		intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio97948_track_titles);
		intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio97948_track_descriptions);
		intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio97948_track_types);

		intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		showRefreshAction();
	}

	/**
	 * Without the menu item the request is remembered in startProgressWhenReady and shown by
	 * onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			// Show the progress once the menu item exists...
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Creates the adapter on the first call and swaps its playlist later, restores the saved
	 * scroll, then consumes the auto-play request if the service is bound and idle.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) return;

		if (this.recyclerView.getAdapter() == null) {
			// Initialize and set the adapter...
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_radio97948);
			adapter.setCacheService(cacheService);
			this.recyclerView.setAdapter(adapter);
		} else {
			// Load the playlist into the adapter...
			PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListScroll();

		// After that, start the requested (or first) track if the service is idle...
		if (playlist != null && audioService != null) {
			if (this.autoPlayTrack >= 0) {
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// Starting needs the service stopped, or paused on a different playlist, so a
				// paused track on this playlist is not restarted.
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					// Play...
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!autoPlay) {
					return;
				}
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					// Play...
					playTrack(0);
				}
			}
			autoPlay = false;
		}
	}

	/**
	 * 86,400,000 ms, which fits an int.
	 */
	private static final int MILLISECONDS_PER_DAY = 24 * 60 * 60 * 1000;

	/**
	 * Named preferences file "com.ixlevan.usaflorida.AudioActivity", holding the shuffle and
	 * repeat modes.
	 */
	private SharedPreferences getAudioPreferences() {
		// Shared among the app's activities
		return getSharedPreferences("com.ixlevan.usaflorida.AudioActivity", Context.MODE_PRIVATE);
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


	private static final String LIST_INDEX_EXTRA = "listIndex";

	/**
	 * Reads the first visible row stored by saveListState, defaulting to 0.
	 */
	private void restoreListScroll() {
		SharedPreferences state = getPreferences(Context.MODE_PRIVATE);
		if (state != null) {
			int firstVisibleItem = state.getInt(LIST_INDEX_EXTRA, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstVisibleItem);
			}
		}
	}

	/**
	 * findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, stored as 0.
	 */
	private void saveListState() {
		// save the list's scroll position...
		if (layoutManager != null) {
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItem == -1) firstVisibleItem = 0;

			SharedPreferences state = getPreferences(Context.MODE_PRIVATE);
			if (state != null) {
				SharedPreferences.Editor editor = state.edit();
				if (editor != null) {
					editor.putInt(LIST_INDEX_EXTRA, firstVisibleItem);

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
	 * True when this screen's playlist is the one the service holds; it says nothing about whether
	 * audio is sounding.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return this.audioService != null && this.playlist != null &&
				this.playlist.isSameAs(this.audioService.getPlaylist());
	}

	/**
	 * False with no cache service or an empty name; otherwise checks the file at the cache
	 * service's local path.
	 */
	private boolean cacheFileExists(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getLocalPath(fileName)).exists();
	}

	// Hands the given playlist to the service, keeping the service's current track where possible
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				if (!serviceList.equals(playlist)) {
					if (!serviceList.isSameAs(newPlaylist)) {
						return;
					}
					int i = serviceList.getCurrentIndex();
					// The service's own index is kept if its item still matches the current item;
					// e.g. index 4 pointing at another item triggers a search of the new list.
					if (i == -1 || !AudioItem.areSame(serviceList.getItem(i), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							i = newPlaylist.indexOf(currentItem);
							if (i == -1) {
								i = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							i = -1;
						}
					}
					if (newPlaylist.isValidIndex(i)) {
						newPlaylist.setCurrentIndex(i);
					}
				}
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Receives the manager's broadcasts and installs loaded or expanded playlists.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ixlevan.usaflorida.Radio97948.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				final AudioService service = audioService;
				// Computed before the swap: true when the service has no playlist or the same one
				// as the old playlist, so it is given the new one below.
				boolean isSameService = service != null && (service.getPlaylist() == null ||
						service.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist loadedPlaylist = Radio97948_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					// A loaded playlist starts with repeat OFF and the default shuffle mode.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Synchronize the service with this new playlist...
					syncServicePlaylist(playlist);
					// Must follow syncServicePlaylist so the adapter and any auto-play see the
					// service's current index.
					refreshPlaylistAdapter();

					savePlaylist();

					if (isSameService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();

					// Resume the blinker, if the player is paused
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			}

			else if ("com.ixlevan.usaflorida.Radio97948.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist to load, so it is rebuilt by expansion.
				expandPlaylist();
			}

			else if ("com.ixlevan.usaflorida.Radio97948.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				final AudioService service = audioService;
				boolean isSameService = service != null && (service.getPlaylist() == null ||
						service.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist loadedPlaylist = Radio97948_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Synchronize the service with this new playlist...
					syncServicePlaylist(playlist);
					// The manager already saved the expanded playlist, so no savePlaylist call
					// here.
					refreshPlaylistAdapter();

					if (isSameService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				hideRefreshAction();
			}

			else if ("com.ixlevan.usaflorida.Radio97948.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}

			else if ("com.ixlevan.usaflorida.Radio97948.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.ixlevan.usaflorida.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf requires the extra to name a PlaylistStatus constant;
					// ERROR_EXPANDING hides the refresh progress and other statuses do nothing.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshAction();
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

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored unless the service is bound and on this playlist, so another
			// station's playback does not change this screen.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.ixlevan.usaflorida.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.ixlevan.usaflorida.extra.STATE");
				intent.getIntExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 0);

				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
				switch (playbackState) {
					// Stopped resets the seek bar and time, shows play, stops blinking, and blanks
					// the title unless it reads no_track.
					case Stopped:
						if (progressBar == null) {
							progressBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (progressBar != null) {
							progressBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayButtons(false);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					// Preparing shows the service's title and the pause button and resets the time
					// to "0:00".
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayButtons(true);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (progressBar != null) {
							progressBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					// Playing restarts the once-a-second update loop through updatePlaybackUi and
					// stops blinking.
					case Playing:
						updatePlaybackUi();

						updatePlayButtons(true);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;

					case Paused:
						updatePlayButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
				}
				// A state change restarts the cache sync so row states match the new playback
				// state.
				if (cacheService != null) {
					if (cacheTask != null) {
						cacheTask.cancel(true);
					}
					cacheTask = new CacheSyncTask();
					cacheTask.execute();
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged(); // highlight the current (or not-so-current!)
				}
			}

			else if ("com.ixlevan.usaflorida.broadcast.POSITION_CHANGED".equals(action)) {
				if (progressBar != null) {
					// SEEK_POSITION defaults to 0 when the extra is missing.
					int milliseconds = intent.getIntExtra("com.ixlevan.usaflorida.extra.SEEK_POSITION", 0);
					progressBar.setProgress(milliseconds);
					setCurrentTimeText(TimeFormatter.format(milliseconds));
				} else {
					int milliseconds = intent.getIntExtra("com.ixlevan.usaflorida.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(milliseconds));
				}
			}

			else if ("com.ixlevan.usaflorida.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.ixlevan.usaflorida.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. While stopped with other text in statusText, the
				// incoming title becomes empty, e.g. statusText "Error X" and "Song" arriving sets
				// "".
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					// Suppress new title values WHEN STOPPED, if there is already known error text
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						nowPlayingText = statusText != null && !statusText.equals(getString(R.string.no_track)) ? "" : nowPlayingText;
					}
				}
				setTrackTitle(nowPlayingText);
			}

			else if ("com.ixlevan.usaflorida.broadcast.ERROR".equals(action)) {
				// The error message replaces the title, and statusText then holds it for the
				// stopped-state checks above.
				String msg = intent.getStringExtra("com.ixlevan.usaflorida.extra.ERROR_MESSAGE");
				if (msg != null) {
					setTrackTitle(msg);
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
	 * Does nothing unless the service is bound and on this playlist; the title is rewritten only
	 * when trackTitleView is null, as after playTrack or onStop.
	 */
	private void updatePlaybackUi() {
		if (audioService == null) return;

		if (isPlayingCurrentPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int milliseconds = audioService.getPosition();
				setCurrentTimeText(milliseconds != -1 ? TimeFormatter.format(milliseconds) : "0:00");
				if (audioService.isPlaying() && currentTimeView != null) {
					// Starts the one-second loop in progressUpdater, which keeps re-posting while
					// playing. A pending run is removed first, so only one loop runs.
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setCurrentTimeText("0:00");
			}
			updatePlayButtons(audioService.isPlaying());
		}
	}

	/**
	 * Loaded into the cache service when it connects.
	 */
	private final static String CACHE_FILENAME = STATION_ID + "_cache.dat";


	/**
	 * The manager reads the playlist from its static holder, so setLoadedPlaylist must come before
	 * startService; it replies with PLAYLIST_SAVED.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.ixlevan.usaflorida.Radio97948.PlaylistManager.action.SAVE", null,
				this, Radio97948_PlaylistManager.class);
		intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Radio97948_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}


	/**
	 * doInBackground runs off the main thread and reads the activity's fields once, at its start.
	 * onPostExecute redraws on the main thread only if something changed.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Object> {

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			final Playlist playlist = Radio97948.this.playlist;
			final AudioCacheService cacheService = Radio97948.this.cacheService;
			final AudioService audioService = Radio97948.this.audioService;
			if (playlist != null && cacheService != null) {
				// Queued items are downloaded only when NetworkState allows it.
				boolean downloadEnabled = NetworkState.isDownloadAllowed();

				if (audioService != null) {
					boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
					// Off the service's playlist, AudioItem.empty() stands in for the playing item
					// so no row matches.
					AudioItem playingItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

					int count = playlist.size();
					// Cancellation is checked on every pass so onStop or a newer broadcast ends
					// the scan early.
					for (int i = 0 ; i < count && !isCancelled() ; ++i) {
						AudioItem item = playlist.getItem(i);
						if (item == null) continue;

						String fromUri = item.uri;
						boolean isPlayingItem = item.isSameAs(playingItem);

						if (cacheService.isLoaded(fromUri)) {
							CacheItem cacheItem = cacheService.getCacheItem(fromUri);

							// A flagged entry whose file is gone has its entry flag cleared; a
							// downloaded, unflagged entry is flagged if its file exists, or reset
							// to NONE if not.
							if (cacheItem.pinned) {
								// Pinned entries whose file is gone are no longer cached...
								if (!cacheFileExists(cacheItem.fileName)) {
									cacheService.setEntryFlag(fromUri, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (cacheFileExists(cacheItem.fileName)) {
									cacheService.setEntryFlag(fromUri, true);
								} else {
									cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
							CacheItem.CacheState state = cacheItem.state;

							// Handle state of queued items...
							if (downloadEnabled && state == CacheItem.CacheState.QUEUED) {
								if (item.isRemote() && !item.type.isLiveStream()) {
									cacheService.download(item.uri);
								}
							} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
									&& (!isCurrentPlaylist || !isPlayingItem)) {
								// Stop items that are no longer the one playing...
								cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}

						// Reflect the running state of the current item...
						if (isCurrentPlaylist && isPlayingItem) {
							if (audioService.isPlaying()) {
								if (audioService.isStreaming()) {
									cacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
								} else {
									cacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
								}
								changed = true;
							} else if (audioService.isPaused()) {
								cacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				} else {
					// If the service isn't available, just update the cache file status...
					int count = playlist.size();
					for (int i = 0 ; i < count && !isCancelled() ; ++i) {
						AudioItem item = playlist.getItem(i);
						if (item == null) continue;

						String fromUri = item.uri;
						if (!cacheService.isLoaded(fromUri)) {
							continue;
						}
						CacheItem cacheItem = cacheService.getCacheItem(fromUri);

						if (cacheItem.pinned) {
							if (cacheFileExists(cacheItem.fileName)) {
								continue;
							}
							cacheService.setEntryFlag(fromUri, false);
						} else {
							if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
								continue;
							}
							if (cacheFileExists(cacheItem.fileName)) {
								cacheService.setEntryFlag(fromUri, true);
							} else {
								cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
							}
						}
						changed = true;
					}
				}
			} else if (playlist != null) {
				AudioCacheService service = cacheService;
			}
			// The result is a Boolean saying whether any entry changed, which onPostExecute uses
			// to decide on a redraw.
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;
			// A cancelled task does not redraw, even if it changed entries before stopping.
			if (!isCancelled() && changed && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

	}

}
